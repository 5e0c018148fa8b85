/*
 * Runs the whole photo editor. An image from a picker, the camera or a shared stream is cropped,
 * decoded into cached sizes, edited in panels tracked by activeMode (3 tint, 4 filter board, 5
 * filter detail, 6 shape, 7 preview) and saved as a JPEG. Heavy work runs in nested AsyncTasks
 * that hold the activity weakly and call back in onPostExecute. Panels edit working copies of
 * committed state: they copy one way on opening and the other way on confirming. Edits set
 * dirtyFlags, and runPendingTask runs one InitTask at a time under busySemaphore, while openers
 * poll mode or busyFlags every 100 ms.
 */
package jp.eltabex.android.wataamecamera;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.ScriptIntrinsicResize;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.ColorAdjustment;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ImageEffects;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.Marker;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.SettingsState;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.Vec3;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.PieceState2;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.gesture.Sprite;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.crop.ImageSlot;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.FileOutputStream;
import java.io.IOException;
import jp.eltabex.android.matrix.Matrix3;
import jp.eltabex.android.settings.DelayUtils;
import jp.eltabex.android.settings.TimestampBuilder;
import jp.eltabex.android.layout.CellData;
import jp.eltabex.android.layout.PanelData;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.SlidingPanel;
import jp.eltabex.android.filter.EffectApplier;
import jp.eltabex.android.filter.ImagePair;
import jp.eltabex.android.filter.PieceColors;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.filter.ToolParams;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.ViewGroup;
import jp.eltabex.android.crop.PointGroup;
import jp.eltabex.android.drawing.ScaleUtils;
import jp.eltabex.android.layout.TextCell;
import jp.eltabex.android.settings.MathUtils;
import jp.eltabex.android.settings.ViewAnimator;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import jp.eltabex.android.draw.shape.LayerRenderer;
import jp.eltabex.android.gesture.SpriteRenderer;
import jp.eltabex.android.a.b;
import android.widget.TextView;
import android.widget.Toast;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.layout.CaptionedLayout;
import android.graphics.drawable.Drawable;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import jp.eltabex.android.filter.PieceLayout;
import jp.eltabex.android.layout.DrawGuardView;
import jp.eltabex.android.layout.ResetItem;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import java.util.ArrayList;
import java.util.List;
import android.widget.Button;
import android.media.MediaScannerConnection;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import jp.eltabex.android.TimeSource;
import jp.eltabex.android.filter.SettingsView;
import jp.eltabex.android.a.d;
import jp.eltabex.android.ui.board.PieceSlider;

public class MainActivity extends Activity implements
        View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener,
        SwatchPalette.SwatchListener, ActionCellView.ActionCellListener, SliderBar.Listener,
        ResetBar.Listener, PieceState2.SelectionListener, PieceListView.ItemClickListener,
        HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener,
        BoardPanel.Callback, MenuSlider.PanelListener, ToolPanel.ToolListener {

    /**
     * Rendering view with five pages. renderFinalBitmap reads page 1 as the filtered photo and
     * page 3 as the shape layer. setEditMode puts its compare image on page 4, and pages 0 and 2
     * are switched with setPageSelected as panels open and close. Most methods assume this field
     * is non-null, which holds from onCreate on.
     */
    private PieceView camera;
    /**
     * Banner created by initAds once consent allows ads. releaseAds destroys it and sets the field
     * back to null, so every use checks for null first. Its tag holds a Boolean set by the
     * listener that records whether the last load succeeded, and onResume reads it to decide
     * whether to reload.
     */
    private AdView adView = null;
    /**
     * Interstitial shown after a successful save in onSaveFinished when no review prompt appeared;
     * its listener loads a new one each time it is closed.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Second interstitial, shown from menu state 7 in onStateChanged. Its listener retries failed
     * loads after 30 seconds.
     */
    private InterstitialAd interstitialAd2 = null;
    /**
     * Selects the kind of request buildAdRequest makes. In this class the field is only set by its
     * initializer, so requests are built on the PERSONALIZED branch.
     */
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;
    /**
     * Retry switch for the banner. It is cleared after five failed reloads in a row, which stops
     * the retries, and set again by onAdLoaded or by onResume when the last banner load failed.
     */
    private boolean active = true;
    /**
     * Retry switch for the first interstitial. It is cleared after five failed loads and set again
     * by a successful load, by onResume or by a save that finds no ad ready.
     */
    private boolean adsEnabled = true;
    /**
     * Retry switch for the second interstitial, with the same five-attempt rule as adsEnabled;
     * onStateChanged 7 and onResume turn it back on.
     */
    private boolean consentGiven = true;
    /**
     * Ad consent stage: 3 while a consent update is in flight (it also guards against a second
     * request), 1 after initAds, 2 when ads were released for a request in the EEA or of unknown
     * location, and 0 after a failed update. onResume resumes, releases or asks again according to
     * this value.
     */
    private int adLoadCount = 0;
    private ConsentForm consentForm = null;
    /**
     * Size the panels are laid out for. onCreate fills it from the display minus a scaled margin.
     * onWindowFocusChanged and relayout replace it with the root layout's real size, and size
     * changes are detected by comparing it with rootLayout.
     */
    private final Point screenSize = new Point(0, 0);

    private final Point screenSize2 = new Point();

    /**
     * Real display size including system bars, set in onCreate and passed to each CropView as its
     * custom aspect.
     */
    private final Point downPoint = new Point();
    /**
     * Persisted settings stored under getFileDirName(0): image resolution choice, review counters,
     * tool colors, hint flag and sessionDateTime. onResume compares sessionDateTime with the
     * stored copy to tell whether the cached session still belongs to this edit.
     */
    private final AppSettings effectConfig = new AppSettings();
    /**
     * Working geometry of the loaded image: fit sizes, the 1024 and 512 buffer sizes with their
     * Alt variants, scale factors, ratios between the sizes and layoutState, which holds the
     * anchors and zoom values the panels move the camera to. updateSizes must run before
     * initDefaults, which reads size1024Alt.
     */
    private final LayoutCalculator layoutInfo = new LayoutCalculator();
    /**
     * Records whether the last pickImage(boolean) used the document picker (true) or the
     * media-store picker (false).
     */
    private boolean gridVisible = true;
    /**
     * Slot for the image shown in the trimming view: URI, decoded preview bitmap, orientation and,
     * after onPageClick, the crop bounds and whether a crop was chosen. loadBitmap takes the slot
     * and clears this field before decoding, so a finished load leaves it null.
     */
    private ImageSlot adController = null;
    /**
     * Render state bits. Value 1 marks a runPendingTask retry that is already posted. Values 2, 4
     * and 8 are render requests moved in from dirtyFlags and cleared with ~0xe when a pass ends,
     * and openTintAction also sets 2 until onTilesCounted. Openers wait for the whole field to
     * reach 0.
     */
    private int mode = 0;
    /**
     * Render requests gathered while a pass may be running: 2 asks for the photo or brush layer
     * and 4 for the piece layer. runPendingTask ORs them into mode and zeroes this field as it
     * starts a pass, so many edits during one pass lead to a single follow-up pass.
     */
    private int dirtyFlags = 0;

    /**
     * Resolution switch read by the render pass: in renderFrame and in the shape branch of
     * countPages, true and false select different buffer sets and ratios. Each edit callback sets
     * it before it requests a pass.
     */
    private boolean busy = false;
    /**
     * Set while a save runs, so continueWithStorage ignores a second save request; onSaveFinished
     * clears it.
     */
    private boolean paused = false;
    /**
     * One permit, held from runPendingTask until the finally block of countPages, so at most one
     * InitTask preview pass is in flight.
     */
    private final Semaphore busySemaphore = new Semaphore(1);

    /**
     * Background work bits. Value 1 is set while cached sizes and the thumbnail are produced
     * (startBackgroundTask, onPageClick) and blocks list clicks and the tint and filter openers.
     * Value 2, set together with it in onPageClick, is cleared by decodeImage once the full-size
     * cache is written, and it blocks starting a preview.
     */
    private int busyFlags = 0;

    /**
     * Open panel: 0 none, 1 menu slider, 3 tint sliders, 4 filter board, 5 filter detail, 6 shape
     * editor, 7 preview. Bar clicks, the back key, the render inputs in countPages and the page
     * setup in onResume all switch on it.
     */
    int activeMode = 0;

    /**
     * Action to run once the current panel has closed: 2 menu, 3 tint, 4 filter board, 6 shape, 7
     * preview. runPendingAction reads it and clears it.
     */
    private int pendingAction = 0;
    /**
     * Committed color adjustment of the photo. mSecondaryState is the copy the tint sliders edit,
     * and finishTint compares the two to decide whether the photo must be rendered again.
     */
    private final ColorAdjustment currentState = new ColorAdjustment();
    private final ColorAdjustment mSecondaryState = new ColorAdjustment();
    /**
     * Committed filter parameters, one Segment per filter, indexed by cursor.mode. onCreate fills
     * all 21 entries before anything reads them.
     */
    private final Segment[] filterStates = new Segment[21];
    /**
     * Working filter Segment used by the detail panel and the tint preview.
     */
    private final Segment baseState = new Segment();
    /**
     * Per-filter values that copySegmentParam reads when a tile is reset in onTileHighlight and
     * onTileMoved.
     */
    private final Segment[] filterBackup = new Segment[21];
    /**
     * Detail panel sub-state: 1 while the parameter tiles (frameBar) are open and -1 when they are
     * closed; handleModeChange toggles it.
     */
    private int currentStep = 1;
    /**
     * Last opened sub-state of the detail panel, passed to updateLayoutForMode when the panel
     * opens.
     */
    private int previousStep = currentStep;
    private float zoomRatio = 0.0F;
    /**
     * Committed layer shape that renderPhoto and prepareDisplayImage apply over the preset;
     * rectFirst is the detail panel's working copy.
     */
    private final Layers previewBuffer = new Layers();
    private final Layers rectFirst = new Layers();
    private final Layers outputBuffer = new Layers();
    /**
     * Shape panel tab: 1 pieces, 2 brush colors, -1 none open. openShapeAction resets it to 1 when
     * no shape is chosen, and handleModeChange toggles it.
     */
    private int filterIndex = 1;
    /**
     * Last opened shape tab, used when the panel opens and in onDragEnd to decide whether the tab
     * views come back.
     */
    private int previousFilterIndex = filterIndex;
    /**
     * Swatch group icons; itemGrid holds the markers of each group. Both are built in buildViews
     * for the shape panel's swatch bar.
     */
    private StrokeSettings[] effectList = null;
    private Marker[][] itemGrid = null;
    private float scale = 0.0F;
    /**
     * Committed piece set drawn on page 3. pieceSet is the shape panel's working copy and
     * defaultPieces the reset source.
     */
    private final PieceSet cropState = new PieceSet();
    private final PieceSet cropStateBackup = new PieceSet();
    private final PieceSet pieceSet = new PieceSet();
    /**
     * Committed brush of the filter layer (source, target, center, rotation, levels); handleB is
     * the working copy used in the detail panel.
     */
    private final Brush handleA = new Brush();
    private final Brush handleB = new Brush();
    /**
     * Committed brush of the shape layer; cropRegion below is the shape panel's working copy.
     */
    private final Brush handleC = new Brush();

    private final Brush cropRegion = new Brush();
    /**
     * One Gradient per filter, created by PieceLayout.createTints in onCreate and indexed by
     * cursor.mode.
     */
    private Gradient[] effectSettings = null;
    /**
     * File URI the camera was asked to write to. It is kept across recreation in
     * onSaveInstanceState, so onActivityResult can still find the shot when the activity was
     * rebuilt meanwhile.
     */
    private Uri captureUri = null;
    /**
     * Image URI received through the share intent's stream extra, loaded on the first window focus
     * and then cleared.
     */
    private Uri pendingUri = null;
    /**
     * Activity flags: 2 once the first window-focus layout has run, 8 while a picker, the camera
     * or an image load is in flight. onPause and onResume only touch the size caches when 8 is
     * clear and 2 is set.
     */
    private int flags = 0;
    /**
     * Outer container whose height the system UI visibility listener in onCreate adjusts.
     */
    private LinearLayout bottomBar = null;
    FrameLayout rootLayout = null;
    private LinearLayout bannerContainer = null;
    /**
     * Top button row; its repeat events open the menu (1) or toggle the comparison view (3).
     */
    StepperButtons bottomBar2 = null;
    /**
     * Hint row, shown by showOverlay only while the hint setting is on and no tint or filter panel
     * is open.
     */
    PieceListView bottomBar3 = null;
    /**
     * Bottom bar of the main screen; in onItemClick its items 0 to 3 open tint, filter board,
     * shape and preview.
     */
    PieceListView bottomBar4 = null;
    /**
     * Filter board with up to two slider tiles and the filter thumbnails, shown while activeMode
     * is 4.
     */
    private PieceBoardView filterBar = null;
    /**
     * Parameter tiles of the filter detail panel (mode 5).
     */
    private HandView frameBar = null;
    /**
     * Shape panel (mode 6); its own mode 0 edits the brush and mode 1 the pieces.
     */
    private BoardPanel activeView = null;
    /**
     * Bottom bar of the detail and shape panels: item 0 applies, item 3 discards and items 1 and 2
     * switch tabs.
     */
    private PieceListView bottomBar5 = null;
    /**
     * Reset row above the detail and shape panels; item 0 resets values and item 1 acts per panel.
     */
    private ResetBar pickerView = null;
    /**
     * Tint slider panel, shown while activeMode is 3.
     */
    private SliderBar bannerPanel = null;
    /**
     * Full-screen handle overlay for dragging the brush or piece rectangle. setupSelectionFrame
     * creates it lazily, so code that can run earlier checks it for null.
     */
    private PieceState2 historyPanel = null;
    /**
     * Preview card created in onPreviewCreated and removed when the preview closes.
     */
    ActionCellView dialogHost = null;
    /**
     * After-save overlay built in onSaveFinished with its three choices.
     */
    SwatchPalette zoomHelper = null;
    /**
     * Start panel with the image source buttons; it is null while an image is being edited.
     */
    private ToolPanel cameraFragment = null;
    /**
     * Menu slider, non-null only while it is open.
     */
    private MenuSlider dialog = null;
    /**
     * Cover placed over the camera while an image loads; updateOverlay creates it, fades it and
     * removes it.
     */
    private View overlayView = null;
    /**
     * Session panel (load, remove, cancel) opened from the start panel; while it exists the back
     * key only closes it.
     */
    private ActionPanel cropHandler = null;
    /**
     * Trimming view of the image being loaded.
     */
    private CropView overlay = null;
    /**
     * Final composed bitmap, set by renderFinalBitmap and recycled when the preview closes.
     */
    Bitmap bitmapToSave = null;
    private ColorScheme currentPalette = new ColorScheme();
    /**
     * Committed selection: mode is the filter index, level the shape index and flags the detail
     * variant. colorState is the panels' working copy.
     */
    private final PanelState cursor = new PanelState();
    private final PanelState colorState = new PanelState();
    /**
     * Three per-category shape parameters. pickItem chooses one by EffectTables.getCategory of the
     * shape source, and backupSlots is the second set the shape panel reads while editing.
     */
    Vec3[] slots = new Vec3[3];
    Vec3[] backupSlots = new Vec3[3];
    /**
     * 読み込み中ダイアログ
     */
    private ProgressDialog progressDialog = null;
    /**
     * bgImage and currentPreset are the images finishLoad and onTintFinished put on pages 0 and 1,
     * and pendingPreset is the snapshot restored when a panel closes without changes. The
     * remaining buffers are scratch images of the preview renders, allocated per panel and dropped
     * again by the clear methods.
     */
    private PixelBuffer bgImage = null;
    private PixelBuffer currentPreset = null;
    private PixelBuffer resultA = null;
    private PixelBuffer resultB = null;
    private PixelBuffer primaryLayer = null;
    private PixelBuffer scratchB = null;
    private PixelBuffer maskA = null;
    private PixelBuffer maskB = null;
    private PixelBuffer pendingPreset = null;
    private PixelBuffer tileJ = null;
    /**
     * Caches passed through to the style renderers.
     */
    private SettingsState cacheA = new SettingsState();
    private SettingsState cacheB = new SettingsState();
    /**
     * Default sizes of the layer shape and of the pieces, set in initDefaults to the image's long
     * side divided by 2.5.
     */
    private float layerSize = 0.0F;
    private float pieceSize = 0.0F;
    /**
     * Per-filter defaults paired with filterStates in initDefaults.
     */
    private final Segment[] frameDefaults = new Segment[21];
    private int sceneType = 0;


    /**
     * Reset source of the layer shape, laid out in initDefaults and read by applyModeChange.
     */
    private final jp.eltabex.android.draw.shape.Layers defaultState =
            new jp.eltabex.android.draw.shape.Layers();

    private final PieceSet defaultPieces = new PieceSet();

    /* ========================================================================
     * Background image processing
     * ======================================================================== */

    /**
     * Composes the photo layer and the piece layer into the final bitmap and
     * stores it in {@link #bitmapToSave}.
     *
     * @return 0 on success, -3 when out of memory, -1 on any other failure
     */
    private int renderFinalBitmap() {
        int result = 0;
        Bitmap bitmap;
        try {
            
            
            Sprite photoLayer = camera.getPage(1);
            Sprite pieceLayer = camera.getPage(3);
            // Bit 0x20 is forced on here, while renderFrame, renderPhoto and loadBitmap clear it
            // and set 0x8000 instead; this is the only render that asks for it.
            int effectFlags = currentState.getChangedFlags() | effectSettings[cursor.mode].colors | 0x20;
            int fitWidth = layoutInfo.fitSize.x;
            int fitWidthAlt = layoutInfo.fitSizeAlt.x;
            PixelBuffer photoImage;
            PixelBuffer pieceImage;
            // When the final output size equals the on-screen layer size, the page frames are used
            // directly; otherwise empty buffers of fitSizeAlt are made, which get their pixels
            // below.
            if (layoutInfo.fitSizeAlt.x == layoutInfo.size1024Alt.x && layoutInfo.fitSizeAlt.y == layoutInfo.size1024Alt.y) {
                // Same size as the layers on screen: reuse their buffers
                photoImage = photoLayer.frame;
                // A piece layer is only composed when PieceLayout.isPlaceable accepts the chosen
                // shape; a null pieceImage skips the whole piece step.
                if (!PieceLayout.isPlaceable(cursor.level, cropState)) {
                    pieceImage = null;
                } else {
                    pieceImage = pieceLayer.frame;
                }
            } else {
                // The buffers made here have sizes but no pixels yet, which the pixels == null
                // checks below use to tell that they must be rendered and released here.
                photoImage = new PixelBuffer();
                photoImage.width = layoutInfo.fitSizeAlt.x;
                photoImage.height = layoutInfo.fitSizeAlt.y;
                if (!PieceLayout.isPlaceable(cursor.level, cropState)) {
                    pieceImage = null;
                } else {
                    pieceImage = new PixelBuffer();
                    pieceImage.width = layoutInfo.fitSizeAlt.x;
                    pieceImage.height = layoutInfo.fitSizeAlt.y;
                }
            }
            int[] photoParams = PieceColors.resolveColorsFor(handleA, effectSettings[cursor.mode]);
            int[] pieceParams = PieceColors.resolveColors(handleC);
            int slotIndex = EffectTables.getCategory(handleC.source);
            String baseName = EffectTables.getSaveDirName(0);
            int effectMode = cursor.mode;
            ColorAdjustment adjustment = currentState;
            Gradient gradient = effectSettings[cursor.mode];
            int pieceIndex = cursor.level;
            PieceSet pieceSet = cropState;
            Segment segment = filterStates[cursor.mode];
            Brush photoBrush = handleA;
            Brush pieceBrush = handleC;
            // Horizontal scale of the effect relative to the fitted size. For example, fitSize.x
            // 2048, fitSizeAlt.x 1024 and ratioC 0.5 give 2048 / 1024 * 0.5 = 1.0.
            float scaleX = (float) layoutInfo.fitSize.x / layoutInfo.fitSizeAlt.x * layoutInfo.ratioC;
            float ratio = layoutInfo.ratioC;
            int effectType = EffectTables.getGradationIcon(cursor.mode);
            jp.eltabex.android.draw.shape.PatternStyle effectTexture = EffectTables.getDefaultParams(cursor.mode);
            int pieceType = EffectTables.getLevelType(handleC.source);
            jp.eltabex.android.draw.shape.PatternStyle pieceTexture = EffectTables.getExtraParams(handleC.source);
            // pickItem returns a fresh Vec3 when the category index is outside slots, so the
            // renderer always gets an object.
            Vec3 slot = pickItem(slotIndex, slots);
            int pieceWidth = layoutInfo.sizeSmall;
            int pieceHeight = layoutInfo.sizeSmall;
            SettingsState firstCache = this.cacheA;
            SettingsState secondCache = this.cacheB;
            // The base image is the full-resolution cache written by decodeImage
            // (getSaveDirName(0)), so the saved image is built at source size rather than screen
            // size.
            PixelBuffer output = BitmapUtils.loadCacheData(this, baseName);
            boolean ownsPhotoImage;
            PixelBuffer photoTarget;
            // A target buffer is passed to applyEffect only when the photo buffer still lacks
            // pixels; when the on-screen frame is reused, null is passed and ownsPhotoImage stays
            // false.
            if (photoImage != null && photoImage.pixels == null) {
                photoImage.allocate(photoImage.width, photoImage.height, 4);
                ownsPhotoImage = true;
                photoTarget = photoImage;
            } else {
                ownsPhotoImage = false;
                photoTarget = null;
            }
            ImageEffects.applyEffect(this, output, photoTarget, effectMode, effectFlags, adjustment, segment, gradient,
                    photoBrush, photoParams, effectType, effectTexture, scaleX, ratio);
            int width = output.width;
            int height = output.height;
            RenderScript script;
            ScriptIntrinsicResize resize;
            ScriptIntrinsicBlur blur;
            Allocation allocation;
            // The photo layer is scaled to the output size with a bicubic RenderScript resize
            // before it is combined into output using segment.alpha.
            if (photoImage != null) {
                script = BlurUtils.getRenderScript(this);
                resize = BlurUtils.createResize(script);
                blur = BlurUtils.createRgbaBlur(script);
                allocation = BlurUtils.createAllocation(script, Element.RGBA_8888(script), width, height);
                PixelBuffer scaled = new PixelBuffer();
                Allocation input = BlurUtils.createAllocation(script, Element.RGBA_8888(script), photoImage.width, photoImage.height);
                input.copyFrom(photoImage.pixels);
                resize.setInput(input);
                resize.forEach_bicubic(allocation);
                BlurUtils.copyFromAllocation(scaled, allocation, width, height, 4);
                if (gradient.method == 1) {
                    jp.eltabex.android.a.b.o(output.pixels, scaled.pixels, width, height, segment.alpha);
                } else {
                    jp.eltabex.android.a.b.o(output.pixels, scaled.pixels, width, height, segment.alpha);
                }
                // Only a buffer allocated here is reset; an on-screen frame that was reused keeps
                // its pixels.
                if (ownsPhotoImage) {
                    photoImage.reset();
                }
            } else {
                script = null;
                resize = null;
                blur = null;
                allocation = null;
            }
            if (pieceImage != null) {
                boolean ownsPieceImage;
                boolean rendered;
                // The piece layer is rendered here only when its buffer has no pixels yet;
                // rendered records that, and it later decides whether full alpha may be used.
                if (pieceImage.pixels == null) {
                    pieceImage.allocate(pieceImage.width, pieceImage.height, 4);
                    ImageEffects.renderStyled(this, pieceImage, pieceIndex, pieceSet, pieceParams, pieceBrush, pieceType,
                            pieceTexture, ratio, slotIndex, slot, pieceWidth, pieceHeight, firstCache, secondCache);
                    ownsPieceImage = true;
                    rendered = true;
                } else {
                    ownsPieceImage = false;
                    rendered = false;
                }
                // RenderScript objects from the photo step are reused when that step ran;
                // otherwise they are created here.
                RenderScript pieceScript = script == null ? BlurUtils.getRenderScript(this) : script;
                ScriptIntrinsicResize pieceResize = resize == null ? BlurUtils.createResize(pieceScript) : resize;
                if (blur == null) {
                    BlurUtils.createRgbaBlur(pieceScript);
                }
                if (allocation == null) {
                    allocation = BlurUtils.createAllocation(pieceScript, Element.RGBA_8888(pieceScript), width, height);
                }
                PixelBuffer scaled = new PixelBuffer();
                PixelBuffer copy = new PixelBuffer();
                // The piece pixels reach the input allocation through a temporary copy, which is
                // reset right after the upload to free its memory early.
                copy.copyFrom(pieceImage);
                Allocation input = BlurUtils.createAllocation(pieceScript, Element.RGBA_8888(pieceScript), copy.width,
                        copy.height);
                input.copyFrom(copy.pixels);
                copy.reset();
                pieceResize.setInput(input);
                pieceResize.forEach_bicubic(allocation);
                BlurUtils.copyFromAllocation(scaled, allocation, width, height, 4);
                if (pieceBrush.mode != 1) {
                    // A layer rendered in this method whose shape maps to 2 in getIdMap is
                    // combined at alpha 1.0; any other case uses the piece alpha stored in
                    // pieceSet.
                    int blendMode = EffectTables.getIdMap(pieceIndex);
                    if (rendered && blendMode == 2) {
                        jp.eltabex.android.a.b.o(output.pixels, scaled.pixels, width, height, 1.0F);
                    } else {
                        jp.eltabex.android.a.b.o(output.pixels, scaled.pixels, width, height, pieceSet.getAlpha(pieceIndex));
                    }
                } else {
                    int blendMode = EffectTables.getIdMap(pieceIndex);
                    if (rendered && blendMode == 2) {
                        jp.eltabex.android.a.b.o(output.pixels, scaled.pixels, width, height, 1.0F);
                    } else {
                        jp.eltabex.android.a.b.o(output.pixels, scaled.pixels, width, height, pieceSet.getAlpha(pieceIndex));
                    }
                }
                if (ownsPieceImage) {
                    pieceImage.reset();
                }
            }
            // The output pixels are converted into an ARGB int array and set into a new ARGB_8888
            // bitmap; output is reset before that to release its buffer.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] argb = new int[width * height];
            jp.eltabex.android.a.b.h(argb, output.pixels, width, height);
            output.reset();
            bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        } catch (OutOfMemoryError e) {
            result = -3;
            bitmap = null;
        } catch (Exception e) {
            result = -1;
            bitmap = null;
        }
        // bitmapToSave is assigned on every path and is null after a failure, which
        // onPreviewCreated checks together with the result code.
        bitmapToSave = bitmap;
        return result;
    }

    /**
     * Closes the menu slider without animation and marks the camera for redraw.
     */
    private void resetViews() {
        updateDialog(false);
        refreshViews(this);
    }

    /**
     * Returns true when a shared image URI was waiting. The field is cleared after
     * loadTrimmingImage starts, so a second call right after does nothing and returns false.
     */
    private boolean loadPendingImage() {
        if (pendingUri != null) {
            loadTrimmingImage(pendingUri);
            pendingUri = null;
            return true;
        }
        return false;
    }

    private void launchCamera() {
        updateDialog(false);
        String timestamp = TimestampBuilder.buildTimestamp(this);
        String fileName = getString(R.string.app_save_file_name) + timestamp + ".jpg";
        // This keeps the URI of the capture target so it can be read when the result returns with
        // request code 1001.
        // The shot goes into the app's save folder (app_save_dir_name in the shared pictures
        // folder), made here so the camera app can write into it.
        File saveDir = jp.eltabex.android.util.SaveDirs.getSaveDir(this);
        saveDir.mkdirs();
        captureUri = Uri.fromFile(new File(saveDir, fileName));
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", captureUri);
        // Bit 8 marks an outside activity in flight. While it is set, onPause and onResume keep
        // the size caches. onActivityResult, finishPick and the load callbacks clear it.
        flags |= 8;
        // Request code 1001 is shared with the pickers. onActivityResult prefers data.getData()
        // and falls back to captureUri, which is the case when the camera returns no data.
        startActivityForResult(intent, 1001);
    }

    // On API 23+ the action continues once the permission request returns
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= 23) {
            // onPermissionResult runs the action at once when storage permission is already
            // granted; otherwise it requests the permission with this code, and
            // onRequestPermissionsResult completes the action.
            onPermissionResult(1002);
            return;
        }
        pickImage(true);
    }

    /**
     * Variant of pickImage that opens the media-store picker (pickImage(false)) instead of the
     * document picker.
     */
    private void pickImageAlternate() {
        if (Build.VERSION.SDK_INT >= 23) {
            onPermissionResult(1003);
            return;
        }
        pickImage(false);
    }

    /**
     * Camera variant: on API 23 and later it goes through the permission check with code 1004
     * before launchCamera runs.
     */
    private void takePhoto() {
        if (Build.VERSION.SDK_INT >= 23) {
            onPermissionResult(1004);
            return;
        }
        launchCamera();
    }

    /**
     * Save path started from the preview card; code 1005 leads to continueWithStorage once storage
     * permission is available.
     */
    private void checkStorageAndContinue() {
        if (Build.VERSION.SDK_INT >= 23) {
            onPermissionResult(1005);
            return;
        }
        continueWithStorage();
    }

    /**
     * Returns the editor to having no image: background bits are cleared, all pages are reset and
     * pages 0, 2 and 3 get neutral parameters, with page 2 selected. The cached files of the
     * session are then deleted.
     */
    private void resetSession() {
        busyFlags = 0;
        camera.resetPages();
        camera.setPageParams(0, 0, 1.0F);
        camera.setPageParams(2, 0, 1.0F);
        camera.setPageSelected(2, true);
        camera.setPageParams(3, 0, 1.0F);
        deleteTempFiles();
    }

    /**
     * The session is marked as gone by storing "-" as sessionDateTime before the files are
     * deleted, so onResume will not treat leftover settings as a matching session.
     */
    private void deleteTempFiles() {
        effectConfig.sessionDateTime = "-";
        effectConfig.save(this, EffectTables.getFileDirName(0));
        deleteFile(EffectTables.getFileDirName(3));
        deleteFile(EffectTables.getFileDirName(4));
        deleteFile(EffectTables.getFileDirName(6));
        deleteFile(EffectTables.getFileDirName(7));
        deleteFile(EffectTables.getSaveDirName(0));
        deleteFile(EffectTables.getSaveDirName(1));
        deleteFile(EffectTables.getSaveDirName(2));
        deleteFile(EffectTables.getSaveDirName(3));
    }

    /**
     * Deletes every regular file ending in .dat in the app's files directory. listFiles returns
     * null when the directory cannot be listed, in which case nothing happens. Called in onCreate,
     * onStop and when the app closes.
     */
    private void deleteDataFiles() {
        File[] files = Dimens.getFilesDir(this).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".dat")) {
                    deleteFile(file.getName());
                }
            }
        }
    }

    private void startBackgroundTask() {
        // Bit 1 of busyFlags blocks list clicks and the tint and filter openers until renderOutput
        // clears it.
        busyFlags = busyFlags | 1;
        new PreviewTask(this).execute(new PixelBuffer[]{null, null, null});
    }

    /**
     * Worker of PreviewTask: it rebuilds the three reduced caches (1 to 3) from the full-size
     * cache 0 and returns a thumbnail for the filter bar. Any exception leaves b null, which
     * applyFilterBitmap treats as a load failure.
     */
    private Bitmap renderOutput() {
        Bitmap b = null;
        try {
            Context context = getApplicationContext();
            PixelBuffer bitmap0 = BitmapUtils.loadCacheData(context, EffectTables.getSaveDirName(0));
            PixelBuffer bitmap1 = new PixelBuffer();
            PixelBuffer bitmap2 = new PixelBuffer();
            PixelBuffer bitmap3 = new PixelBuffer();
            bitmap1.width = layoutInfo.size1024.x;
            bitmap1.height = layoutInfo.size1024.y;
            bitmap2.width = layoutInfo.size512.x;
            bitmap2.height = layoutInfo.size512.y;
            bitmap3.width = layoutInfo.size512Alt.x;
            bitmap3.height = layoutInfo.size512Alt.y;
            BlurUtils.scaleEach(context, bitmap0, new PixelBuffer[]{bitmap1, bitmap2, bitmap3});
            // The full-size pixels are released as soon as the three scaled copies exist, since
            // they are the largest buffer here.
            bitmap0.reset();
            BitmapUtils.saveCacheData(context, EffectTables.getSaveDirName(1), bitmap1);
            BitmapUtils.saveCacheData(context, EffectTables.getSaveDirName(2), bitmap2);
            BitmapUtils.saveCacheData(context, EffectTables.getSaveDirName(3), bitmap3);
            // ついでにListViewに乗せるサムネイル画像を作る
            b = ImageEffects.createThumbnail(context, bitmap1, Dimens.getThumbSize(), Dimens.getThumbSize());
        } catch (Exception e) {
        }
        // Bit 1 is cleared whether or not the work succeeded, so a failure does not block the UI.
        busyFlags = busyFlags & ~1;
        return b;
    }

    /**
     * Writes bitmapToSave as a JPEG at quality 100 into the save directory and registers it with
     * MediaStore. Returns 0 on success or when there is nothing to save, and -1 on any exception
     * (creating the directory, writing the file or registering it).
     */
    private Integer countPhotos() {
        Integer result = 0;
        try {

            final String dirName = this
                    .getString(R.string.app_save_dir_name);
            final Bitmap ext = this.bitmapToSave;
            final String t = this
                    .getString(R.string.app_save_file_name);
            if (ext != null) {
                try {
                    new jp.eltabex.android.util.SaveDirs();
                    final String date = TimestampBuilder.buildTimestamp(this);
                    final String dir = jp.eltabex.android.util.SaveDirs.ensureDir(dirName);
                    final String name = t + date + ".jpg";
                    // The directory path comes from SaveDirs.ensureDir, and the name combines the
                    // save file prefix with the current timestamp.
                    final String filepath = dir + "/" + name;
                    FileOutputStream stream = null;
                    try {
                        stream = new FileOutputStream(filepath);
                        ext.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        // JPEG quality 100 keeps the most detail; the stream is flushed here and
                        // closed in finally even when compress throws.
                        stream.flush();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (final IOException ignored) {
                            }
                        }
                    }
                    ContentValues values = new ContentValues();
                    long time = System.currentTimeMillis();
                    final File file = new File(filepath);
                    values.put(MediaStore.Images.Media.TITLE,
                            date);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    // These values are inserted only on API levels below 29; from 29 on the file
                    // is registered by the media scanner instead.
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                    values.put(MediaStore.Images.Media.DATA, filepath);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, time);

                    // The size column is set only when the file exists after writing.
                    if (file.exists()) {
                        long sz = file.length();
                        values.put(MediaStore.Images.Media.SIZE, sz);
                    }
                    ContentResolver prov = this
                            .getContentResolver();
                    // From API 29 the media store takes no file path (_data): the media scanner
                    // registers the written file instead.
                    if (Build.VERSION.SDK_INT >= 29) {
                        MediaScannerConnection.scanFile(this, new String[]{filepath}, new String[]{"image/jpeg"}, null);
                    } else {
                        prov.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values);
                    }
                } catch (final IOException ignored) {
                    result = -1;
                }
            }
        } catch (final Exception ignored) {
            result = -1;
        }
        return result;
    }

    /**
     * Rebuilds a saved session: it covers the screen with the load overlay, sets pages for
     * editing, shows progress and runs LoadSessionTask, which calls loadSession on a worker and
     * onSessionLoaded afterwards.
     */
    private void startLoadTask() {
        this.updateOverlay(1);
        LayoutHelper.addViewSafely(rootLayout, overlayView);
        camera.setPageSelected(0, true);
        this.setEditState(true, cursor.mode, this.filterStates[cursor.mode]);
        camera.setPageSelected(2, true);
        this.showProgress(false,
                this.getString(R.string.msg_load_image_2));
        LoadSessionTask task = new LoadSessionTask(this);
        task.execute(new Void[] { null, null, null });
    }

    /**
     * Any exception from loadState(), or a false result, is reported as -1, never thrown.
     */
    private Integer loadSession() {
        Integer result = 0;

        try {
            if (!loadState()) {
                result = -1;
            }
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * Removes the start panel and releases the images of its buttons. Bars 4, 3 and 2 are then
     * added back in that order, which sets their stacking in rootLayout.
     */
    private void closeSession() {
        if (cameraFragment != null) {
            LayoutHelper.detachFromParent(cameraFragment);
            for (ToolPanel.ToolButton btn : cameraFragment.buttons) {
                btn.content.release();
                BitmapUtils.recycleImageView(btn.icon);
                BitmapUtils.recycleImageView(btn.highlight);
            }
            cameraFragment = null;
            LayoutHelper.addViewSafely(rootLayout, bottomBar4);
            LayoutHelper.addViewSafely(rootLayout, bottomBar3);
            LayoutHelper.addViewSafely(rootLayout, bottomBar2);
        }
    }

    /**
     * Returns the cursor, the current state and every filter slot to defaults. Each slot gets a
     * new Matrix3 and alpha 1.0. The loop assumes all 21 entries of filterStates have already
     * been filled, because a null entry throws here.
     */
    private void resetAll() {
        PanelState cursor = this.cursor;
        cursor.mode = 0;
        cursor.flags = 0;
        cursor.level = 0;

        this.currentState.reset();
        // A fresh Matrix3 per slot keeps the slots from sharing one mutable object.
        for (Segment state : this.filterStates) {
            state.state = new Matrix3();
            state.alpha = 1.0f;
        }

        // initCamera only builds a new start panel when cameraFragment is null; it always detaches
        // the three main bars.
        this.initCamera();

        if (cameraFragment != null) {
            cameraFragment.fadeOutSession();
            cameraFragment.layoutButtons(LayoutHelper.getViewWidth(rootLayout), LayoutHelper.getViewHeight(rootLayout));
        }

        this.camera.markDirty();
    }

    // Clears the deferred action code and runs the step it stands for.
    static void runPendingAction(MainActivity activity) {
        int action = activity.pendingAction;
        activity.pendingAction = 0;
        // Codes 2, 3, 4, 6 and 7 open their panel. Any other value, including 0, does nothing, so
        // a second call after the field was cleared is harmless.
        switch (action) {
            case 2:
                activity.openMenuSlider();
                break;
            case 3:
                activity.openTintAction();
                return;
            case 4:
                activity.finishSession();
                return;
            case 6:
                activity.openShapeAction();
                break;
            case 7:
                activity.startCapture();
                return;
            default:
                break;
        }
    }

    private void finishSession() {
        // The loop only runs while an image is loaded (isPageWide). Without an image the method
        // returns at once, and the loop repeats only when a delayed retry could not be posted and
        // pauseBriefly allows another try.
        while (this.camera.isPageWide()) {
            this.setViewsEnabled(false);
            // Bit 1 of busyFlags means the cached sizes are still being built; the method posts
            // itself again in 100 ms and leaves the views disabled meanwhile.
            if ((this.busyFlags & 1) != 0) {
                this.showProgress(false, this.getString(R.string.msg_processing));
                Handler mHandler = new Handler(Looper.getMainLooper());
                boolean result = mHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.finishSession();
                    }
                }, 100L);
                if (!result) {
                    if (DelayUtils.pauseBriefly()) {
                        continue;
                    }
                    this.setViewsEnabled(true);
                    this.showProgress(true, null);
                }
                return;
            }
            try {
                // pendingPreset is cleared first and set again only after finishEditing(), so a
                // failure partway through leaves handleCaptureError() to copy page 1 instead of
                // using a stale backup.
                this.pendingPreset = null;
                this.activeMode = 4;

                Sprite page = this.camera.getPage(1);
                PixelBuffer frame = page.frame;
                PixelBuffer captured = new PixelBuffer();
                captured.copyFrom(frame);
                // The page's alpha value is stored as the buffer scale, which is how finishLoad
                // and the error paths install it again.
                captured.scale = page.alpha;

                this.showOverlay(this.camera);
                this.loadOverlays(false);

                // The committed adjustment is copied into the working copy, so the working copy
                // matches the photo while the board is open.
                this.currentState.copyTo(this.mSecondaryState);

                // Page 0 receives the frame of page 0 at scale 1 and page 2 the current
                // adjustments before pages 0 and 2 are swapped, so the board shows the adjusted
                // image.
                PixelBuffer matte = this.camera.getPage(0).frame;
                EffectApplier.applyImageWithScale(this.camera, 2, matte, 1.0F);
                EffectApplier.applyAdjustments(this.camera, 2, this.currentState);

                this.camera.setPageSelected(0, true);
                this.camera.setPageSelected(2, false);

                PointF offset = new PointF();
                this.camera.setOffset(offset);
                this.camera.centerOn(offset.x, offset.y);
                this.camera.setPivot(this.layoutInfo.layoutState.offset.x, this.layoutInfo.layoutState.offset.y,
                        this.layoutInfo.layoutState.scale);

                // A nonzero nMode in finishEditing requests a render pass and clears
                // pendingPreset, which is why the snapshot is assigned only after this call.
                this.finishEditing(-1, false);
                this.pendingPreset = captured;

                bottomBar4.setItemColor(1, this.currentPalette.accent);
                // layoutViews returns the board height. The board is placed so that it ends at the
                // top of bottomBar4, for example 1920 - 600 - 150 = 1170 for a 600-pixel board and
                // a 150-pixel bar.
                int barHeight = this.layoutViews();
                int top = screenSize.y - barHeight
                        - LayoutHelper.getViewHeight(bottomBar4);
                LayoutHelper.setTopMarginAndHeight(this.filterBar, top, barHeight);
                this.filterBar.selectPiece(this.cursor.mode, false);
            } catch (Exception e) {
                handleCaptureError();
                return;
            }
            // Passing false slides the filter board in; the finishing callback scrolls to the
            // selected filter.
            this.setTrimmingVisible(false, true);
            return;
        }
    }

    /**
     * Leaves mode 4. It restores the preset from pendingPreset when one was captured, or else from
     * the current content of page 1. It then reloads the pages and shows an error alert.
     */
    private void handleCaptureError() {
        this.activeMode = 0;
        this.showProgress(true, null);
        if (this.pendingPreset != null) {
            this.currentPreset = this.pendingPreset;
        } else {
            Sprite page = this.camera.getPage(1);
            this.currentPreset = new PixelBuffer();
            this.currentPreset.copyFrom(page.frame);
            this.currentPreset.scale = page.alpha;
        }
        this.clearRenderBuffers();
        this.finishLoad();

        this.showAlert(this.getString(R.string.error),
                this.getString(R.string.msg_open_soft_action_error));
    }

    /**
     * Closes the filter board once no render pass is running (mode 0), checking again every 100
     * ms. When a preview is queued (pendingAction 7) the progress text is the finishing message.
     */
    private void waitForFinish() {
        while (this.mode != 0) {
            if (this.pendingAction == 7) {
                this.showProgress(false, this.getString(R.string.msg_finishing));
            } else {
                this.showProgress(false, this.getString(R.string.msg_processing));
            }

            Handler mHandler = new Handler(Looper.getMainLooper());
            boolean result = mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public final void run() {
                            MainActivity.this.waitForFinish();
                        }
                    },
                    100L);
            if (!result) {
                result = DelayUtils.pauseBriefly();
                if (result)
                    continue;

                this.showProgress(true, null);
            }
            return;
        }
        this.finishCapture();
    }

    private void finishCapture() {
        this.setViewsEnabled(false);
        this.clearRenderBuffers();
        // Any edit after the board opened goes through finishEditing with a nonzero nMode and
        // clears pendingPreset. A null value therefore means something changed, and UpdateTask
        // renders the photo again from cache; otherwise the snapshot taken on opening is put back
        // without a render.
        if (this.pendingPreset == null) {
            if (this.pendingAction == 7) {
                this.showProgress(false, this.getString(R.string.msg_finishing));
            } else {
                this.showProgress(false, this.getString(R.string.msg_processing));
            }
            UpdateTask task = new UpdateTask(this);
            task.execute(new Void[] { null, null, null });
        } else {
            this.currentPreset = this.pendingPreset;
            this.finishLoad();
        }
    }

    /**
     * Puts bgImage on page 0 at scale 1 and currentPreset on page 1 at scale1024 when they exist,
     * selects page 2, reapplies the effect layer and recenters. The image references are then
     * dropped, progress is dismissed and the filter board slides out.
     */
    private void finishLoad() {
        if (this.bgImage != null) {
            this.camera.setPageBitmap(0, this.bgImage, 1f);
        }
        if (this.currentPreset != null) {
            float scale = this.layoutInfo.scale1024;
            this.camera.setPageBitmap(1, this.currentPreset, scale);
        }

        this.camera.setPageSelected(0, false);
        this.camera.setPageSelected(2, true);
        this.camera.setPageFlag(0, 1);
        this.camera.setPageFlag(1, 1);

        EffectApplier.applyEffectLayer(this.camera, 0, this.effectSettings[this.cursor.mode],
                this.currentState, this.filterStates[this.cursor.mode]);

        PointF offset = new PointF();
        this.camera.setOffset(offset);
        this.camera.centerOn(offset.x, offset.y);

        this.camera.markDirty();

        this.clearCachedBitmaps();

        this.initHelpers();

        this.setTrimmingVisible(true, true);
    }

    /**
     * Builds the stripe items of the current filter for the board. At most two slider tiles are
     * shown, tiles beyond the item count are detached, and the returned height is the tile height
     * plus the board's scroll row and piece board.
     */
    private int layoutViews() {
        PanelData itemSet = ToolParams.buildStripeItems(this,
                EffectTables.getFilterOrder(this.cursor.mode), this.handleA, this.filterStates[this.cursor.mode],
                false);

        PieceBoardView board = this.filterBar;
        int count = itemSet.count;

        CellData[] cells = itemSet.items;

        int screenWidth = screenSize.x;
        board.getContext();
        // capLimit derives the tile width from the item count and screen width; with a single item
        // that tile is also centered below.
        int layoutWidth = LayoutHelper.capLimit(count, screenWidth);
        int tileHeight = Dimens.getPanelHeight();
        int layoutHeight = tileHeight;

        SlidingPanel tile = null;

        for (int index = 0; index < count && index < 2; ++index) {
            tile = board.tiles.get(index);
            tile.layoutSlider(layoutWidth, tileHeight);
            tile.setMaxValue(cells[index].max);
            tile.setValue(cells[index].value, false);
            LayoutHelper.setBounds(tile, 0, 0, layoutWidth, tileHeight);
            LayoutHelper.addViewSafely(board.tileRow, tile);
        }

        for (int index = count; index < 2; ++index) {
            LayoutHelper.detachFromParent(board.tiles.get(index));
        }

        if (count == 1 && tile != null) {
            LayoutHelper.setCenteredWidth(tile, layoutWidth, screenWidth);
        }

        layoutHeight += LayoutHelper.getViewHeight(board.boardScroll) + LayoutHelper.getViewHeight(board.pieceBoard);
        LayoutHelper.setHeight(board.panel, layoutHeight);

        for (int index = 0; index < itemSet.count; ++index) {
            PieceBoardView bar = this.filterBar;
            String title = itemSet.titles[index];
            // The bounds check guards against itemSet.count being larger than the number of tiles.
            // setTileText below is called for every index regardless.
            if (index >= 0 && index < bar.tiles.size()) {
                bar.tiles.get(index).setTitle(title);
            }

            this.filterBar.setTileText(index, itemSet.subtitles[index]);
        }

        // Filters with order 0 relayout the board with true, all others with false.
        if (EffectTables.getFilterOrder(this.cursor.mode) != 0) {
            this.filterBar.relayout(false);
        } else {
            this.filterBar.relayout(true);
        }

        this.updateButtons();
        return layoutHeight;
    }

    /**
     * Filter orders 7, 8 and 9 scroll the tiles only when the brush source and target are both 0.
     * Order 0 always scrolls, and any other order hides the extra tile and does not scroll.
     */
    private void updateButtons() {
        switch (EffectTables.getFilterOrder(this.cursor.mode)) {
            case 7:
            case 8:
            case 9:
                if (this.handleA.source == 0 && this.handleA.target == 0) {
                    this.filterBar.scrollTiles(true);
                } else {
                    this.filterBar.scrollTiles(false);
                }
                break;
            case 0:
                this.filterBar.scrollTiles(true);
                break;
            default:
                this.filterBar.hideExtraTile();
                this.filterBar.scrollTiles(false);
        }

    }

    /**
     * Opens the filter detail panel (activeMode 5). Unlike finishSession, which waits on
     * busyFlags, it waits for the render bits in mode to clear, retrying every 100 ms.
     */
    private void startBlurProcess() {
        while (true) {
            this.setViewsEnabled(false);
            if (this.mode == 0) {
                break;
            }
            this.showProgress(false, this.getString(R.string.msg_processing));
            Handler mHandler = new Handler(Looper.getMainLooper());
            boolean isSuccess = mHandler
                    .postDelayed(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    MainActivity.this.startBlurProcess();
                                }
                            }, 100L);
            if (isSuccess) {
                return;
            }
            if (!DelayUtils.pauseBriefly()) {
                this.setViewsEnabled(true);
                this.showProgress(true, null);
                return;
            }
        }
        this.initHelpers();

        try {
            this.pendingPreset = null;
            this.activeMode = 5;
            // The working copies are synced with the committed ones in the direction opposite to
            // prepareDisplayImage, which syncs them back when the detail panel is applied.
            this.cursor.copyTo(this.colorState);

            this.filterStates[this.cursor.mode].copyFrom(baseState);
            this.previewBuffer.copyTo(this.rectFirst);
            this.handleA.copyTo(this.handleB);
            this.currentState.copyTo(this.mSecondaryState);
            // The parameter tiles start open: currentStep 1 shows frameBar in updateLayoutForMode.
            this.currentStep = 1;

            this.previousStep = this.currentStep;

            ToolPanels.buildToolMenu(this, this.bottomBar5, this.activeMode,
                    this.currentPalette.accent, this.screenSize);

            this.updateLayoutForMode(this.activeMode, this.previousStep);
            this.showOverlay(this.camera);

            Sprite page = this.camera.getPage(1);
            PixelBuffer frame = page.frame;

            // Snapshot of page 1 restored by beginProcessing(false) when the panel is discarded,
            // or by the catch block below.
            this.pendingPreset = new PixelBuffer();
            this.pendingPreset.copyFrom(frame);
            this.pendingPreset.scale = page.alpha;
            // Two preview buffers are prepared: resultB at layout size and maskA at the
            // alternative size, both resized bicubically from page 1 with one input allocation.
            this.resultB = this.layoutInfo.createLayoutBuffer();
            this.maskA = this.layoutInfo.createAltBuffer();

            PixelBuffer fullSize = this.resultB;
            PixelBuffer minSize = this.maskA;
            RenderScript rs = BlurUtils.getRenderScript(this);
            ScriptIntrinsicResize resizer = BlurUtils.createResize(rs);

            Allocation input = BlurUtils.createAllocation(rs, Element.RGBA_8888(rs),
                    frame.width, frame.height);
            Allocation smallAlloc = BlurUtils.createAllocation(rs, Element.RGBA_8888(rs),
                    fullSize.width, fullSize.height);
            Allocation largeAlloc = BlurUtils.createAllocation(rs, Element.RGBA_8888(rs),
                    minSize.width, minSize.height);
            input.copyFrom(frame.pixels);
            resizer.setInput(input);
            resizer.forEach_bicubic(smallAlloc);
            BlurUtils.copyFromAllocation(fullSize, smallAlloc, fullSize.width, fullSize.height, 4);
            resizer.forEach_bicubic(largeAlloc);
            BlurUtils.copyFromAllocation(minSize, largeAlloc, minSize.width, minSize.height, 4);

            this.setupSelectionFrame();

            HandView hand = this.frameBar;
            int selected = this.colorState.flags;
            hand.scrollView.setSelection(selected, false);
            this.applySelectionAndGetStatus();

            // setFirstMode applies the selected variant, moves the handles and requests the first
            // render pass.
            this.setFirstMode(this.colorState.flags);

            int height = LayoutHelper.getViewHeight(this.frameBar);
            int top = this.screenSize.y - height
                    - LayoutHelper.getViewHeight(this.bottomBar5);
            // frameBar is placed so it ends at the top of bottomBar5.
            LayoutHelper.setTopMarginAndHeight(this.frameBar, top, height);
        } catch (Exception e) {
            if (this.pendingPreset != null)
                this.currentPreset = this.pendingPreset;
            else {
                Sprite page = this.camera.getPage(1);
                this.currentPreset = new PixelBuffer();
                this.currentPreset.copyFrom(page.frame);
                this.currentPreset.scale = page.alpha;
            }

            // On failure the current camera offset and zoom are recorded and applyEditsAndRedraw
            // puts the editor back in the filter state before the alert.
            this.camera.setOffset(this.layoutInfo.offset);
            this.layoutInfo.padding = this.camera.getZoom();

            this.applyEditsAndRedraw();
            this.showAlert(this.getString(R.string.error),
                    this.getString(R.string.msg_open_blur_detail_action_error));
            return;
        }

        // Passing false to animateToolbars swaps the filter board and main bars for the detail
        // bars.
        this.animateToolbars(false, true, true);
    }

    /**
     * Renders piece form form into asset at the given ratio. getIdMap returns -1 when no shape is
     * chosen; page 3 is then hidden by switchCamera and nothing is drawn. Returns 0, or -1 on an
     * exception.
     */
    private int applyFilter(int form,
                            PieceSet params, PixelBuffer asset, float spacing) {
        Integer success = 0;
        try {
            int mapped = EffectTables.getIdMap(form);
            this.switchCamera(mapped);
            if (mapped != -1) {
                // The pieces are rendered from a copy whose background alpha is 1.0, so the
                // working piece set keeps its own alpha.
                final PieceSet colors = new PieceSet();
                params.copyTo(colors);
                colors.background.alpha = 1.0f;

                ImageEffects.renderLayer(this, form, colors, asset, spacing);
            }
        } catch (final Exception ex) {
            success = -1;
        }
        return success;
    }

    private int renderFrame(ColorAdjustment adjustment, Brush brush, Gradient gradient,
                            Segment segment) {
        Integer result = 0;
        // busy selects scratchB at ratioB; otherwise resultA at ratioA. Both are filled by
        // loadOverlays before the tint preview runs.
        PixelBuffer scratchB = this.scratchB;
        float effectScale = this.layoutInfo.ratioB;
        if (!this.busy) {
            scratchB = this.resultA;
            effectScale = this.layoutInfo.ratioA;
        }

        PixelBuffer bufferA = new PixelBuffer();
        PixelBuffer bufferB = new PixelBuffer();
        // The effect works on a copy and a fresh buffer of the same size, so the cached source
        // stays unchanged for the next pass.
        bufferA.copyFrom(scratchB);
        bufferB.allocate(bufferA.width, bufferA.height, 4);
        bufferB.scale = bufferA.scale;
        try {
            Context ctx = this.getApplicationContext();
            // 0x8000 is set and 0x20 cleared, the same flag handling as renderPhoto.
            int flags = (adjustment.getChangedFlags() | gradient.colors | 0x8000) & ~0x20;
            int[] colorArray = PieceColors.resolveColorsFor(brush, gradient);

            ImageEffects.applyEffect(
                    ctx,
                    bufferA, bufferB,
                    this.cursor.mode, flags,
                    adjustment,
                    segment, gradient, brush, colorArray,
                    EffectTables.getGradationIcon(this.cursor.mode),
                    EffectTables.getDefaultParams(this.cursor.mode),
                    effectScale,
                    effectScale);

            // Page 2 receives the effect layer and the copied source, and page 1 the rendered
            // result; scheduleRender then redraws.
            EffectApplier.applyEffectLayer(this.camera, 2, this.effectSettings[this.cursor.mode], adjustment,
                    segment);
            EffectApplier.applyImage(this.camera, 2, bufferA);
            EffectApplier.applyImage(this.camera, 1, bufferB);
            this.camera.scheduleRender();
        } catch (Exception ex) {
            result = -1;
        }

        return result;
    }

    /**
     * Worker of RenderTask after loadBitmap. It writes the full-size image to cache 0 and the
     * preview image to cache 1, scales the preview into the two 512 sizes for caches 2 and 3, and
     * returns a thumbnail. Exceptions are swallowed, so a null result means failure.
     */
    private android.graphics.Bitmap decodeImage(ImagePair images) {
        Bitmap resultPicture = null;
        try {
            Context ctx = this.getApplicationContext();
            if (images != null) {

                if (images.target != null) {
                    PixelBuffer snap = images.target;
                    BitmapUtils.saveCacheData(ctx, EffectTables.getSaveDirName(0), snap);
                    // The full-size buffer reference is dropped once written, so it can be
                    // collected while the remaining scaling runs.
                    images.target = null;
                }

                // Bit 2 is cleared as soon as cache 0 exists, because renderFinalBitmap reads the
                // full-size image from it; from here on a preview may start.
                this.busyFlags &= ~2;

                PixelBuffer source = images.source;
                BitmapUtils.saveCacheData(ctx, EffectTables.getSaveDirName(1),
                        source);

                PixelBuffer archive = images.source;

                PixelBuffer asset = new PixelBuffer();
                PixelBuffer snap = new PixelBuffer();
                asset.width = this.layoutInfo.size512.x;
                asset.height = this.layoutInfo.size512.y;
                snap.width = this.layoutInfo.size512Alt.x;
                snap.height = this.layoutInfo.size512Alt.y;

                BlurUtils.scaleEach(ctx, archive, new PixelBuffer[] { asset, snap });

                BitmapUtils.saveCacheData(ctx, EffectTables.getSaveDirName(2),
                        asset);
                BitmapUtils.saveCacheData(ctx, EffectTables.getSaveDirName(3),
                        snap);
                resultPicture = ImageEffects.createThumbnail(ctx,
                        archive, Dimens.getThumbSize(),
                        Dimens.getThumbSize());
            }

        } catch (final Exception ignored) {}
        // Bit 1 is cleared on every path, so a failure does not leave the clicks blocked.
        this.busyFlags &= ~1;
        return resultPicture;
    }

    private static Vec3 pickItem(int selected,
                                 Vec3[] data) {
        // An out-of-range index returns a new Vec3 that is not stored: with three slots, index 3
        // or -1 gives a fresh default object and the array stays unchanged.
        if ((selected >= 0) && (selected < data.length)) {
            return data[selected];
        }
        return new Vec3();
    }

    /**
     * Refreshes the text of one cell in the shape panel after a value change; a null label leaves
     * the cell as it is.
     */
    private void updateLabel(int id, int style, int value) {
        int iconIndex = EffectTables.getCategory(cropRegion.source);
        String label = ToolParams.formatAmountText(id, cropRegion, colorState.level, pieceSet,
                style,
                value, this.scale,
                pickItem(iconIndex,
                        backupSlots));
        if (label != null) {
            activeView.setCellText(style, label);
        }
    }

    /**
     * Converts a handle rectangle from screen to image coordinates and stores its center and
     * angle. For example, zoom 2 and scale1024 0.5 give inverseScale 1; with position.x 100,
     * rect.left 300 and rect.right 500 this gives left 200 and half (400 - 200) * 0.5 = 100, so
     * the center x is 300.
     */
    private void applyCropRect(int kind, RectF rect, float degrees) {
        switch (kind) {
            case 5: {
                float inverseScale = 1.0F / camera.getZoom() / layoutInfo.scale1024;
                PointF position = camera.getPosition();
                float left = (rect.left - position.x) * inverseScale;
                float top = (rect.top - position.y) * inverseScale;
                // The half-width is added to both left and top, so the stored center assumes a
                // square rectangle.
                float half = Math.abs((rect.right - position.x) * inverseScale - left) * 0.5F;
                handleB.offset = left + half;
                handleB.spread = top + half;
                handleB.scale = MathUtils.normalizeDegrees(degrees);
                break;
            }
            case 6:
                // Case 6 follows the shape panel's own mode: 0 moves the brush (cropRegion), 1
                // places the selected piece through PieceSet.setBounds with the same inverse
                // scale.
                switch (activeView.mode) {
                    case 0: {
                        float inverseScale = 1.0F / camera.getZoom() / layoutInfo.scale1024;
                        PointF position = camera.getPosition();
                        float left = (rect.left - position.x) * inverseScale;
                        float top = (rect.top - position.y) * inverseScale;
                        float half = Math.abs((rect.right - position.x) * inverseScale - left) * 0.5F;
                        cropRegion.offset = left + half;
                        cropRegion.spread = top + half;
                        cropRegion.scale = MathUtils.normalizeDegrees(degrees);
                        return;
                    }
                    case 1:
                        pieceSet.setBounds(colorState.level, 1.0F / camera.getZoom() / layoutInfo.scale1024,
                                camera.getPosition(), rect, degrees);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Opens the trimming view for uri: it drops a previous view, stores the URI in a new slot,
     * builds a CropView at root size and starts UriLoadTask to decode the preview. On an exception
     * the load bit is cleared, the cover is removed and finishPick reports the error.
     */
    private void loadTrimmingImage(Uri uri) {
        if (progressDialog == null) {
            showProgress(false, getString(R.string.msg_load_image_2));
        }
        try {
            releaseOverlay();
            adController = new ImageSlot();
            adController.uri = uri;
            CropView cropView = new CropView(this);
            cropView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cropView.listener = this;
            cropView.layoutViews(rootLayout.getWidth(), rootLayout.getHeight());
            cropView.applyTheme(currentPalette);
            cropView.setTitle(getString(R.string.title_trimming_view));
            cropView.setRightLabel(getString(R.string.done));
            cropView.setLeftLabel(getString(R.string.back));
            cropView.setPageTexts(EffectTables.getImageLayoutNames(this));
            cropView.setCustomAspect(downPoint);
            overlay = cropView;
            LayoutHelper.addViewSafely(findViewById(R.id.mainBackView), overlay);
            new UriLoadTask(this).execute(new Uri[]{uri, null, null});
        } catch (Exception e1) {
            flags &= -9;
            updateOverlay(4);
            showProgress(true, null);
            finishPick(true);
            // When no start panel is present, the views are enabled only if an image is already
            // loaded.
            if (cameraFragment == null) {
                setViewsEnabled(camera.isPageWide());
            }
        }
    }

    private void showOverlay(View view) {
        // The hint row stays only while the hint setting is on; in tint and filter modes it is
        // always removed, and otherwise it is placed just after view in rootLayout's child order.
        if (effectConfig.hintShown) {
            switch (activeMode) {
                case 3:
                case 4:
                    LayoutHelper.detachFromParent(bottomBar3);
                    return;
                default:
                    LayoutHelper.addViewAfter(rootLayout, bottomBar3, view);
                    return;
            }
        } else {
            LayoutHelper.detachFromParent(bottomBar3);
        }
    }

    /**
     * Single-button alert; -1 and -2 are the positive and negative button ids, whose click sounds
     * are turned off.
     */
    private void showAlert(String title, String message) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this,
                R.style.XPAAlertDialogStyle).setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {}
        }).show();
        dialog.getButton(-1).setSoundEffectsEnabled(false);
        dialog.getButton(-2).setSoundEffectsEnabled(false);
    }

    /**
     * Two-button dialog used for the remove, close and reset confirmations; the listeners run on
     * the main thread when a button is pressed.
     */
    private void showConfirmDialog(String title, String message, String positiveText,
                                   DialogInterface.OnClickListener positiveListener,
                                   String negativeText, DialogInterface.OnClickListener negativeListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this,
                R.style.XPAAlertDialogStyle).setTitle(title).setMessage(message).setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText, positiveListener).show();
        dialog.getButton(-1).setSoundEffectsEnabled(false);
        dialog.getButton(-2).setSoundEffectsEnabled(false);
    }

    /**
     * Puts the three edit layers on pages 0, 1 and 3 and sets the camera's zoom limits for the new
     * image. baseScale fits size1024 into the origin area minus the top inset, at 98 percent.
     */
    private void configureTrimming(PixelBuffer first, PixelBuffer second, PixelBuffer third) {
        layoutInfo.setScreenSize(screenSize.x, screenSize.y);
        camera.setPageBitmap(0, first, 1.0F);
        camera.setPageBitmap(1, second, layoutInfo.scale1024);
        camera.setPageBitmap(3, third, layoutInfo.scale1024);
        int topInset = EffectTables.getSizeLarge();
        int bottomInset = Dimens.getInsetLarge();
        double scaleFactor = ScaleUtils.fitScale(layoutInfo.size1024.x, layoutInfo.size1024.y,
                (int) layoutInfo.layoutState.origin.x, (int) layoutInfo.layoutState.origin.y - topInset);
        float baseScale = (float) (scaleFactor * 0.98D);
        float softScale = 0.8F * baseScale;
        camera.markDirty();
        float invScale = 1.0F / baseScale * 4.0F;
        // Zoom limits: the lower limit is 0.8 * baseScale. The upper one is 4 / baseScale unless
        // that is below twice baseScale, when it becomes 6 * baseScale. For baseScale 0.5 that
        // gives 8; for baseScale 2 it gives 2, which is below 4, so 12.
        float maxScale = invScale < baseScale * 2.0F ? baseScale * 3.0F * 2.0F : invScale;
        float pivotRange = 3.0F * baseScale;
        float pivotX = layoutInfo.layoutState.bottomRight.x;
        float pivotY = layoutInfo.layoutState.bottomRight.y;
        layoutInfo.zoom = baseScale;
        camera.setZoom(baseScale);
        camera.centerOn(pivotX, pivotY);
        camera.setEdges(pivotX, pivotY, baseScale, pivotRange);
        camera.setScaleRange(maxScale, softScale);
        camera.setTouchEnabled(true);
        // A second fit scale for the panel layout uses the translate area minus two bottom insets,
        // again at 98 percent, and setPivot uses it.
        layoutInfo.layoutState.scale = ScaleUtils.fitScale(layoutInfo.size1024.x, layoutInfo.size1024.y,
                (int) layoutInfo.layoutState.translate.x,
                (int) layoutInfo.layoutState.translate.y - (bottomInset + bottomInset));
        PointGroup group = layoutInfo.layoutState;
        double scaleD = group.scale;
        group.scale = (float) (scaleD * 0.98D);
        camera.setPivot(layoutInfo.layoutState.offset.x, layoutInfo.layoutState.offset.y, layoutInfo.layoutState.scale);
        // rotation keeps baseScale; animateToolbars and transitionViews zoom to this value when a
        // panel opens.
        layoutInfo.layoutState.rotation = baseScale;
        camera.setPageSelected(0, false);
        setEditState(false, cursor.mode, filterStates[cursor.mode]);
        camera.setPageSelected(2, true);
        camera.markDirty();
    }

    /**
     * Shared onPostExecute body of PreviewTask and RenderTask. A usable thumbnail is drawn into
     * the filter board and then recycled; a null or recycled bitmap means the caches could not be
     * built, so the session is reset with an alert.
     */
    static void applyFilterBitmap(MainActivity activity, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            activity.filterBar.renderImage(bitmap);
            BitmapUtils.recycleBitmap(bitmap);
            return;
        }
        activity.showProgress(true, null);
        activity.updateOverlay(4);
        activity.showAlert(activity.getString(R.string.error),
                activity.getString(R.string.msg_load_bitmap_unknown_error));
        activity.resetSession();
    }

    /**
     * Result of PreviewCreateTask. On success it builds the preview card around bitmapToSave, sets
     * activeMode 7 and slides the main bars out; on failure it re-enables the views and shows the
     * error, with the memory message for -3.
     */
    static void onPreviewCreated(MainActivity activity, Integer result) {
        activity.showProgress(true, null);
        if (result.intValue() == 0 && activity.bitmapToSave != null) {
            Bitmap preview = activity.bitmapToSave;
            activity.activeMode = 7;
            LayoutHelper.detachFromParent(activity.dialogHost);
            ColorScheme palette = activity.currentPalette;
            Point size = activity.screenSize;
            int titleColor = palette.primary;
            ColorScheme scheme = palette.copy();
            // On a black background the preview uses light text and a dark gray button
            if (scheme.background == Color.BLACK) {
                scheme.accent = -1;
                scheme.tertiary = -1;
                scheme.primary = -15000805;
                if (scheme.secondary == -1) {
                    scheme.accent = -3355444;
                    scheme.tertiary = -3355444;
                }
                titleColor = -1;
            }
            ActionCellView cell = new ActionCellView(activity);
            cell.layoutContent(size.x, size.y);
            cell.setBackgroundColor(palette.background);
            cell.colorScheme = scheme;
            cell.titleView.setTextColor(titleColor);
            cell.subtitleView.setTextColor(titleColor);
            cell.actionButton.setTextColor(cell.colorScheme.accent);
            cell.actionButton.setBackgroundColor(cell.colorScheme.primary);
            cell.container.setBackgroundColor(cell.colorScheme.background);
            String title = activity.getString(R.string.title_preview);
            String buttonText = activity.getString(R.string.tool_save_photo);
            cell.titleView.setText(title);
            cell.subtitleView.setText("");
            cell.actionButton.setText(buttonText);
            if ("".compareTo("") == 0) {
                int margin = Dimens.getMargin();
                cell.titleView.setGravity(Gravity.CENTER);
                LayoutHelper.setHeight(cell.titleView, margin);
            } else {
                int margin = Dimens.getMargin();
                int subtitleHeight = (int) (margin * 0.4F);
                cell.titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                LayoutHelper.setHeight(cell.titleView, margin - subtitleHeight);
                LayoutHelper.setHeight(cell.subtitleView, subtitleHeight);
            }
            cell.listener = activity;
            cell.setIcon(preview);
            activity.dialogHost = cell;
            LayoutHelper.addViewSafely((ViewGroup) activity.rootLayout, (View) activity.dialogHost);
            activity.setPreviewVisible(false, true, true);
            return;
        }
        activity.setViewsEnabled(true);
        LayoutHelper.setEnabledState(activity.camera, true);
        String title = activity.getString(R.string.error);
        String message = activity.getString(R.string.msg_create_preview_unknown_error);
        activity.showAlert(title,
                result.intValue() == -3
                ? activity.getString(R.string.msg_create_preview_outofmemory_error)
                : message);
    }

    /**
     * Enables or disables every control bar and camera touch at once; historyPanel is skipped
     * while it does not exist yet.
     */
    private void setViewsEnabled(boolean enabled) {
        bottomBar2.setActive(enabled);
        bottomBar3.setItemsEnabled(enabled);
        bottomBar4.setItemsEnabled(enabled);
        bottomBar5.setEnabled(enabled);
        camera.setTouchEnabled(enabled);
        LayoutHelper.setEnabledState(filterBar, enabled);
        pickerView.setEnabled(enabled);
        LayoutHelper.setEnabledState(frameBar, enabled);
        LayoutHelper.setEnabledState(activeView, enabled);
        bannerPanel.setEnabled(enabled);
        if (historyPanel != null) {
            historyPanel.setInteractive(enabled);
        }
    }

    /**
     * Editing selects page 1. Otherwise page 1 is deselected only when a valid filter index and
     * segment are given; with -1 or null nothing changes.
     */
    private void setEditState(boolean editing, int index, Segment segment) {
        if (editing) {
            camera.setPageSelected(1, true);
        } else if (index != -1 && segment != null) {
            camera.setPageSelected(1, false);
        }
    }

    /**
     * show == true dismisses the dialog and show == false opens one. An open dialog is left as it
     * is, so its message is not updated by a later call.
     */
    private void showProgress(boolean show, String message) {
        ProgressDialog dialog;
        if (show) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            return;
        }
        if (progressDialog == null) {
            // The dialog style follows the palette background.
            if (currentPalette.background == Color.BLACK) {
                dialog = new ProgressDialog(this, R.style.XPAProgressDialogStyle);
            } else {
                dialog = new ProgressDialog(this, R.style.XPAProgressDialogWhiteStyle);
            }
            dialog.setTitle(null);
            dialog.setMessage(message);
            dialog.setProgressStyle(0);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            progressDialog = dialog;
        }
    }

    /**
     * false slides the filter board in, and its callback scrolls to the selected filter and colors
     * the second tile. true slides it out; the callback detaches it, sets activeMode 0 and runs
     * any queued action.
     */
    private void setTrimmingVisible(boolean visible, boolean animate) {
        if (!visible) {
            View[] views = {filterBar};
            int[] offsets = {0};
            int[] offsets1 = {0};
            ViewAnimator.animateViews(rootLayout, camera, screenSize, animate, 200L, views, offsets, null, offsets1,
                    new ViewAnimator() {
                @Override
                public final void onFinished() {
                    PieceBoardView board = filterBar;
                    if (board.selectedIndex >= 0 && board.selectedIndex < board.pieces.size()) {
                        TextCell cell = board.pieces.get(board.selectedIndex);
                        LayoutHelper.scrollToView(board.boardScroll, board.pieceContainer, cell, true);
                    }

                    PieceBoardView board2 = filterBar;
                    int target = handleA.target;
                    board2.pieceBoard.setSelectedIndex(target, true);
                    int value;
                    // The position table is indexed by the brush target; a target beyond it uses
                    // -1 as the second gradient color.
                    if (target < board2.positions.length) {
                        value = board2.positions[target];
                    } else {
                        value = -1;
                    }

                    board2.tiles.get(1).setGradientColors(new int[]{-1, value});
                    MainActivity.refreshControls(MainActivity.this);
                    MainActivity.refreshViews(MainActivity.this);
                }
            });
        } else {
            View[] views = {filterBar};
            int[] offsets = {0};
            ViewAnimator.animateViews(rootLayout, camera, screenSize, animate, 200L, null, null, views, offsets,
                    new ViewAnimator() {
                @Override
                public final void onFinished() {
                    LayoutHelper.detachFromParent(filterBar);
                    activeMode = 0;
                    camera.setPivot(layoutInfo.layoutState.offset.x, layoutInfo.layoutState.offset.y,
                            layoutInfo.layoutState.scale);
                    bottomBar4.setItemColor(1, currentPalette.primary);
                    showOverlay(camera);
                    // When a preview is queued, refreshControls is skipped here. onFilterBarClosed
                    // below runs the queued action, and because runPendingAction clears
                    // pendingAction first, the two calls never start it twice.
                    if (pendingAction != 7) {
                        refreshControls(MainActivity.this);
                    }

                    MainActivity.refreshViews(MainActivity.this);
                    MainActivity.onFilterBarClosed(MainActivity.this);
                }
            });
        }
    }

    /**
     * false shows the preview card: the main bars slide away over 400 ms and the camera zooms so
     * the image fits between margins, after storing the current offset and zoom. true reverses it
     * in 200 ms, recycles bitmapToSave, sets activeMode 0 and, if restore is set, returns to the
     * stored zoom.
     */
    private void setPreviewVisible(boolean visible, boolean animate, boolean restore) {
        if (!visible) {
            View[] views = {bottomBar4, bottomBar3, bottomBar2};
            int[] offsets = {2, 2, 2};
            ViewAnimator.animateViews(rootLayout, camera, screenSize, animate, 400L, null, null, views, offsets,
                    new ViewAnimator() {
                @Override
                public final void onFinished() {
                    LayoutHelper.detachFromParent(bottomBar2);
                    LayoutHelper.detachFromParent(bottomBar3);
                    LayoutHelper.detachFromParent(bottomBar4);
                    dialogHost.setBackgroundColor(EffectTables.getNoneValue());
                    dialogHost.setIconVisibility(0);
                    MainActivity.refreshViews(MainActivity.this);
                }
            });
            dialogHost.setBackgroundColor(0);
            dialogHost.setIconVisibility(4);
            dialogHost.animateVisibility(false);
            camera.setOffset(layoutInfo.offset);
            layoutInfo.padding = camera.getZoom();
            int margin = Dimens.getMargin();
            float width = LayoutHelper.getViewWidth(camera);
            // The fit area is the camera height minus a margin at top and bottom. For a 1080 by
            // 1920 view with a 100 margin it is 1080 by 1720, centered at y 960.
            float height = LayoutHelper.getViewHeight(camera) - (margin * 2);
            float fitted = ScaleUtils.fitScale(layoutInfo.size1024.x, layoutInfo.size1024.y, (int) width, (int) height);
            PointF center = new PointF(width * 0.5F, height * 0.5F + margin);
            camera.zoomTo(fitted, center);
        } else {
            dialogHost.setBackgroundColor(0);
            dialogHost.setIconVisibility(4);
            dialogHost.animateVisibility(true);
            View[] views = {bottomBar4, bottomBar3, bottomBar2};
            int[] offsets = {2, 2, 2};
            ViewAnimator.animateViews(rootLayout, camera, screenSize, animate, 200L, views, offsets, null, null,
                    new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            LayoutHelper.detachFromParent(dialogHost);
                            dialogHost.setIcon(null);
                            dialogHost.listener = null;
                            dialogHost = null;
                            BitmapUtils.recycleBitmap(bitmapToSave);
                            bitmapToSave = null;
                            activeMode = 0;
                            LayoutHelper.setEnabledState(camera, true);
                            MainActivity.refreshViews(MainActivity.this);
                        }
                    });
            showOverlay(camera);
            camera.setVisibility(View.VISIBLE);
            if (restore) {
                camera.zoomTo(layoutInfo.padding, layoutInfo.offset);
            }
        }
    }

    /**
     * Element-wise copy; targets must be at least as long as sources, and both must already hold
     * objects.
     */
    private static void copyWidgets(Vec3[] sources, Vec3[] targets) {
        for (int i = 0; i < sources.length; i++) {
            targets[i].copyFrom(sources[i]);
        }
    }

    private static int[] computeValues(int i, int j, float f, int k) {
        return PieceColors.getColors(i, j, f, k);
    }

    // 編集モード別にプレビューを描画します
    private Integer countPages() {
        Integer integer = 0;
        try {
            jp.eltabex.android.filter.ColorAdjustment adjustment;
            jp.eltabex.android.filter.Brush brush;
            Gradient gradient;
            jp.eltabex.android.filter.Segment segment;
            switch (activeMode) {
                case 3:
                    adjustment = mSecondaryState;
                    brush = handleA;
                    gradient = effectSettings[cursor.mode];
                    segment = baseState;
                    break;
                case 4:
                    adjustment = currentState;
                    brush = handleA;
                    gradient = effectSettings[cursor.mode];
                    segment = filterStates[cursor.mode];
                    break;
                case 5:
                    if ((mode & 2) != 0) {
                        adjustment = currentState;
                        brush = handleB;
                        gradient = effectSettings[cursor.mode];
                        segment = baseState;
                        break;
                    }
                    // Detail mode without bit 2 has nothing to redraw; the return still releases
                    // the semaphore in finally.
                    return integer;
                case 6:
                    {
                        int currentMode = mode;
                        Integer stepResult = 0;
                        // With busy set, the work goes straight into the small buffers maskB and
                        // maskA at ratioA. Otherwise it renders at ratioB into primaryLayer and
                        // resultB, then scales those into maskB, maskA and scratchB.
                        if (busy) {
                            int[] levels = computeValues(cropRegion.source, cropRegion.target, cropRegion.getLevel(), cropRegion.mode);
                            if ((currentMode & 2) != 0) {
                                int category = EffectTables.getCategory(cropRegion.source);
                                jp.eltabex.android.filter.ImageEffects.renderByMode(this, maskB, EffectTables.getLevelType(cropRegion.source), levels,
                                        cropRegion.offset * layoutInfo.ratioA, cropRegion.spread * layoutInfo.ratioA, cropRegion.scale,
                                        layoutInfo.ratioA, EffectTables.getExtraParams(cropRegion.source), cropRegion, category,
                                        pickItem(category, backupSlots), layoutInfo.sizeSmall, layoutInfo.sizeSmall, cacheA, cacheB);
                            }
                            if ((currentMode & 4) != 0) {
                                // Bit 4 redraws the pieces of the selected shape into maskA at
                                // ratioA.
                                applyFilter(colorState.level, pieceSet, maskA, layoutInfo.ratioA);
                            }
                            jp.eltabex.android.drawing.PixelBuffer buffer = new jp.eltabex.android.drawing.PixelBuffer();
                            buffer.copyFrom(maskB);
                            if (jp.eltabex.android.drawing.ColorUtils.isSentinel(levels)) {
                                jp.eltabex.android.a.b.l(buffer.pixels, maskA.pixels, maskA.width, maskA.height);
                            } else {
                                jp.eltabex.android.a.b.p(buffer.pixels, maskA.pixels, buffer.width, buffer.height);
                            }
                            if (cropRegion.mode == 1) {
                                jp.eltabex.android.a.d.l(buffer.pixels, buffer.width, buffer.height, 0, 0, 0, 255);
                            }
                            // The merged layout-size image becomes page 3, and the piece material
                            // is applied to the camera first.
                            scratchB.assignFrom(buffer);
                            jp.eltabex.android.filter.EffectApplier.applyMaterial(camera, colorState.level, pieceSet, cropRegion);
                            jp.eltabex.android.filter.EffectApplier.applyImage(camera, 3, scratchB);
                        } else {
                            int[] levels = computeValues(cropRegion.source, cropRegion.target, cropRegion.getLevel(), cropRegion.mode);
                            if ((currentMode & 2) != 0) {
                                int category = EffectTables.getCategory(cropRegion.source);
                                jp.eltabex.android.filter.ImageEffects.renderByMode(this, primaryLayer, EffectTables.getLevelType(cropRegion.source), levels,
                                        cropRegion.offset * layoutInfo.ratioB, cropRegion.spread * layoutInfo.ratioB, cropRegion.scale,
                                        layoutInfo.ratioB, EffectTables.getExtraParams(cropRegion.source), cropRegion, category,
                                        pickItem(category, backupSlots), layoutInfo.sizeSmall, layoutInfo.sizeSmall, cacheA, cacheB);
                                // The full-size render is scaled down into maskB, so a later pass
                                // with busy set can reuse it.
                                jp.eltabex.android.drawing.BlurUtils.scaleInto(getApplicationContext(), maskB, primaryLayer);
                            }
                            if ((currentMode & 4) != 0) {
                                applyFilter(colorState.level, pieceSet, resultB, layoutInfo.ratioB);
                                jp.eltabex.android.drawing.BlurUtils.scaleInto(getApplicationContext(), maskA, resultB);
                            }
                            jp.eltabex.android.drawing.PixelBuffer buffer = new jp.eltabex.android.drawing.PixelBuffer();
                            buffer.copyFrom(primaryLayer);
                            if (jp.eltabex.android.drawing.ColorUtils.isSentinel(levels)) {
                                jp.eltabex.android.a.b.l(buffer.pixels, resultB.pixels, resultB.width, resultB.height);
                            } else {
                                jp.eltabex.android.a.b.p(buffer.pixels, resultB.pixels, buffer.width, buffer.height);
                            }
                            if (cropRegion.mode == 1) {
                                jp.eltabex.android.a.d.l(buffer.pixels, buffer.width, buffer.height, 0, 0, 0, 255);
                            }
                            // The full-size result goes to resultA for page 3, and a scaled copy
                            // to scratchB so a following busy pass starts from the same image.
                            resultA.assignFrom(buffer);
                            jp.eltabex.android.drawing.BlurUtils.scaleInto(getApplicationContext(), scratchB, buffer);
                            jp.eltabex.android.filter.EffectApplier.applyMaterial(camera, colorState.level, pieceSet, cropRegion);
                            jp.eltabex.android.filter.EffectApplier.applyImage(camera, 3, resultA);
                        }
                        stepResult.intValue();
                        return integer;
                    }
                default:
                    return integer;
            }
            // Modes 3, 4 and 5 share renderFrame, which writes pages 1 and 2.
            renderFrame(adjustment, brush, gradient, segment);
        } catch (Exception ex) {
            integer = -1;
        } finally {
            busySemaphore.release(); // セマフォ解除
            mode &= ~0xe;
        }
        return integer;
    }

    /**
     * Worker of ApplyEffectsTask when the detail panel is applied. It decides whether the filter
     * segment or the brush geometry (scale, offset, spread) changed, syncs the working copies back
     * into the committed ones, and rebuilds currentPreset only when needed. Returns 0, or -1 on an
     * exception.
     */
    private int prepareDisplayImage() {
        int redrawLayer = 0;
        Integer integer = 0;
        try {
            Context applicationContext = getApplicationContext();
            // The comparison runs before colorState is copied into cursor, so it uses the index
            // chosen in the panel.
            boolean flag = baseState.differsFrom(filterStates[colorState.mode]);
            if (!flag) {
                jp.eltabex.android.filter.Brush brushB = handleB;
                jp.eltabex.android.filter.Brush brushA = handleA;
                if (brushB.scale == brushA.scale && brushB.offset == brushA.offset && brushB.spread == brushA.spread) {
                    flag = false;
                } else {
                    flag = true;
                }
            }
            colorState.copyTo(cursor);
            baseState.copyFrom(filterStates[cursor.mode]);
            rectFirst.copyTo(previewBuffer);
            handleB.copyTo(handleA);
            // Filters 14 to 16 always rebuild the preset and skip the layer alpha; the others
            // leave flag as computed and set redrawLayer.
            switch (cursor.mode) {
                case 14:
                case 15:
                case 16:
                    flag = true;
                    break;
                default:
                    redrawLayer = 1;
                    break;
            }
            /* フィルタ対象画像を抽出 */
            if (flag) {
                // The rebuilt preset is page 1 scaled into size1024Alt at scale1024; without
                // changes the snapshot taken on opening is reused.
                this.currentPreset = new jp.eltabex.android.drawing.PixelBuffer();
                this.currentPreset.allocate(layoutInfo.size1024Alt.x, layoutInfo.size1024Alt.y, 4);
                jp.eltabex.android.drawing.PixelBuffer frame = camera.getPage(1).frame;
                jp.eltabex.android.drawing.BlurUtils.scaleInto(applicationContext, this.currentPreset, frame);
                this.currentPreset.scale = layoutInfo.scale1024;
            } else {
                this.currentPreset = pendingPreset;
            }
            if (redrawLayer != 0) {
                jp.eltabex.android.draw.shape.Layers rect = new jp.eltabex.android.draw.shape.Layers();
                previewBuffer.copyTo(rect);
                // The layer alpha is applied at full bounds alpha from a copy, so the committed
                // layer keeps its own alpha.
                rect.bounds.alpha = 1.0F;
                jp.eltabex.android.drawing.PixelBuffer preset = this.currentPreset;
                int width = layoutInfo.size1024Alt.x;
                jp.eltabex.android.draw.shape.LayerRenderer.applyLayerAlpha(rect, preset);
            }
        } catch (Exception ex) {
            integer = -1;
        }
        return integer;
    }

    /**
     * Worker of ApplyTask when the shape panel is applied. It copies the working shape state into
     * the committed fields and renders the shape layer into a new preset at size1024Alt for
     * applyEditResult to show. Returns 0, or -1 on an exception.
     */
    private int renderPreview() {
        Integer integer = 0;
        try {
            colorState.copyTo(cursor);
            cropRegion.copyTo(handleC);
            pieceSet.copyTo(cropState);
            // The slot values move from slots to backupSlots here; openShapeAction copies in the
            // other direction.
            copyWidgets(slots, backupSlots);
            currentPreset = new jp.eltabex.android.drawing.PixelBuffer();
            currentPreset.allocate(layoutInfo.size1024Alt.x, layoutInfo.size1024Alt.y, 4);
            currentPreset.scale = layoutInfo.scale1024;
            new jp.eltabex.android.filter.PieceColors();
            int[] pieceColors = jp.eltabex.android.filter.PieceColors.resolveColors(handleC);
            // プレビューなので透過度を考慮しない
            float alpha = cropState.background.alpha;
            cropState.background.alpha = 1.0F;
            int flags = EffectTables.getCategory(handleC.source);
            jp.eltabex.android.filter.ImageEffects.renderStyled(this, currentPreset, cursor.level, cropState, pieceColors, handleC,
                    EffectTables.getLevelType(handleC.source), EffectTables.getExtraParams(handleC.source), 1.0F, flags,
                    pickItem(flags, slots), layoutInfo.sizeSmall, layoutInfo.sizeSmall, cacheA, cacheB);
            cropState.background.alpha = alpha;
        } catch (Exception ex) {
            integer = -1;
        }
        return integer;
    }

    /**
     * Creates the handle overlay on first use and sizes it to the screen each time; its shape
     * starts at -1 with the full screen as bounds.
     */
    private void setupSelectionFrame() {
        if (historyPanel == null) {
            historyPanel = new PieceState2(this);
            historyPanel.listener = this;
        }
        historyPanel.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, screenSize.y));
        historyPanel.setShape(-1, 0.0F, 0.0F, screenSize.x, screenSize.y, 0.0F);
        historyPanel.invalidate();
        historyPanel.setBackgroundColor(0);
        historyPanel.setPalette(currentPalette);
    }

    /**
     * Hides the cover at once and removes the after-save overlay 100 ms later. If the delay cannot
     * be posted, the calling thread sleeps 100 ms instead.
     */
    private void hideOverlayDelayed() {
        hideView(overlayView);
        if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.removeOverlay();
            }
        }, 100L)) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {}
            removeOverlay();
        }
    }

    /**
     * Detaches the after-save overlay and clears its listener so it keeps no reference to the
     * activity.
     */
    private void removeOverlay() {
        if (zoomHelper != null) {
            zoomHelper.listener = null;
            LayoutHelper.detachFromParent(zoomHelper);
            zoomHelper = null;
        }
    }

    // 処理中なら 100ms 後に再試行します
    private void startEditEnabledWhenIdle() {
        while (mode != 0) {
            showProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startEditEnabledWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.DelayUtils.pauseBriefly()) {
                showProgress(true, null);
                return;
            }
        }
        // true renders the change with ApplyEffectsTask; startEditDisabledWhenIdle passes false,
        // which restores the snapshot.
        beginProcessing(true);
    }

    private void startEditDisabledWhenIdle() {
        while (mode != 0) {
            showProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startEditDisabledWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.DelayUtils.pauseBriefly()) {
                showProgress(true, null);
                return;
            }
        }
        beginProcessing(false);
    }

    /**
     * End of the detail panel: page 1 shows currentPreset at its own scale, the effect layer is
     * reapplied, the view recenters and animateToolbars(true) brings the filter board back.
     */
    private void applyEditsAndRedraw() {
        if (currentPreset != null) {
            camera.setPageBitmap(1, currentPreset, currentPreset.scale);
        }
        camera.setPageFlag(1, 1);
        jp.eltabex.android.filter.EffectApplier.applyEffectLayer(camera, 0, effectSettings[cursor.mode], currentState, filterStates[cursor.mode]);
        setEditState(false, cursor.mode, filterStates[cursor.mode]);
        PointF center = new PointF();
        camera.setOffset(center);
        camera.centerOn(center.x, center.y);
        camera.markDirty();
        initHelpers();
        animateToolbars(true, true, true);
    }

    // 形状編集を開きます
    private void openShapeAction() {
        // The shape panel waits on the render bits in mode, like startBlurProcess, and only opens
        // while an image is loaded.
        while (camera.isPageWide()) {
            setViewsEnabled(false);
            if (mode != 0) {
                showProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
                if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.openShapeAction();
                    }
                }, 100L)) {
                    if (jp.eltabex.android.settings.DelayUtils.pauseBriefly()) {
                        continue;
                    }
                    setViewsEnabled(true);
                    showProgress(true, null);
                }
                return;
            }
            initHelpers();
            try {
                pendingPreset = null;
                activeMode = 6;
                // With no shape chosen the pieces tab is forced, since the brush tab needs a shape
                // (bottomBar5 item 2 refuses it too).
                if (EffectTables.getIdMap(cursor.level) == -1) {
                    filterIndex = 1;
                }
                previousFilterIndex = filterIndex;
                ToolPanels.buildToolMenu(this, bottomBar5, activeMode, currentPalette.accent, screenSize);
                updateLayoutForMode(activeMode, previousFilterIndex);
                showOverlay(camera);
                cursor.copyTo(colorState);
                cropState.copyTo(pieceSet);
                handleC.copyTo(cropRegion);
                copyWidgets(backupSlots, slots);
                // prepareEditSession copies page 3 into pendingPreset and allocates the six shape
                // buffers before ShapePrepareTask runs.
                prepareEditSession();
                new ShapePrepareTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
                int index;
                // filterIndex 1 maps to panel mode 1 (pieces) and any other value to mode 0
                // (brush).
                if (filterIndex != 1) {
                    index = 0;
                } else {
                    index = 1;
                }
                activeView.setMode(index);
                setupSelectionFrame();
                activeView.setRange(pieceSet.layer, pieceSet.flags);
                setSecondMode(colorState.level);
                activeView.selectAt(cropRegion.mode);
                int panelHeight = LayoutHelper.getViewHeight(activeView);
                LayoutHelper.setTopMarginAndHeight(activeView, screenSize.y - panelHeight - LayoutHelper.getViewHeight(bottomBar5), panelHeight);
            } catch (Exception ex) {
                onShapeActionError();
                return;
            }
            transitionViews(false, true, true);
            return;
        }
    }

    /**
     * Like the other open errors, but it restores from page 3, the shape layer, and drops the
     * shape buffers.
     */
    private void onShapeActionError() {
        if (pendingPreset != null) {
            currentPreset = pendingPreset;
        } else {
            jp.eltabex.android.gesture.Sprite page = camera.getPage(3);
            currentPreset = new jp.eltabex.android.drawing.PixelBuffer();
            currentPreset.copyFrom(page.frame);
            currentPreset.scale = page.alpha;
        }
        camera.setOffset(layoutInfo.offset);
        layoutInfo.padding = camera.getZoom();
        clearEditBuffers();
        finishLoad();
        showAlert(getString(jp.eltabex.android.wataamecamera.R.string.error),
                getString(jp.eltabex.android.wataamecamera.R.string.msg_open_shape_action_error));
    }

    /**
     * Worker of ShapePrepareTask. It only sets request bits; the drawing happens in the next
     * runPendingTask pass.
     */
    private Integer requestRefresh() {
        Integer integer = 0;
        try {
            // Sets bits 1 and 2 of dirtyFlags before rebuilding the preview.
            dirtyFlags |= 6;
        } catch (Exception ex) {
            integer = -1;
        }
        return integer;
    }

    /**
     * onPostExecute of ShapePrepareTask: it applies the piece material of the chosen shape and
     * clears the render bits of mode.
     */
    static void applyMaterialAndRedraw(MainActivity activity) {
        jp.eltabex.android.filter.EffectApplier.applyMaterial(activity.camera, activity.colorState.level, activity.pieceSet, activity.cropRegion);
        activity.camera.markDirty();
        activity.mode &= ~0xe;
    }

    private void startAdjustDisabledWhenIdle() {
        while (mode != 0) {
            showProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startAdjustDisabledWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.DelayUtils.pauseBriefly()) {
                showProgress(true, null);
                return;
            }
        }
        // false restores the page 3 snapshot; startAdjustEnabledWhenIdle passes true, which
        // renders the shape layer.
        applyPreset(false);
    }

    private void startAdjustEnabledWhenIdle() {
        while (mode != 0) {
            showProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startAdjustEnabledWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.DelayUtils.pauseBriefly()) {
                showProgress(true, null);
                return;
            }
        }
        applyPreset(true);
    }

    // 色調編集を開きます
    private void openTintAction() {
        // The tint panel waits on busyFlags bit 1, like finishSession, because it reads the
        // reduced caches that the background task writes.
        while (camera.isPageWide()) {
            setViewsEnabled(false);
            if ((busyFlags & 1) != 0) {
                showProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_processing));
                if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.openTintAction();
                    }
                }, 100L)) {
                    if (jp.eltabex.android.settings.DelayUtils.pauseBriefly()) {
                        continue;
                    }
                    setViewsEnabled(true);
                    showProgress(true, null);
                }
                return;
            }
            initHelpers();
            try {
                pendingPreset = null;
                activeMode = 3;
                bottomBar4.setItemColor(0, currentPalette.accent);
                showOverlay(camera);
                currentState.copyTo(mSecondaryState);
                filterStates[cursor.mode].copyFrom(baseState);
                // positionPreview binds the slider values of the working adjustment and places
                // bannerPanel above bottomBar5.
                positionPreview();
                camera.zoomTo(layoutInfo.zoom, layoutInfo.layoutState.bottomRight);
                bottomBar4.setItemColor(0, currentPalette.accent);
                positionPreview();
                int panelHeight = LayoutHelper.getViewHeight(bannerPanel);
                LayoutHelper.setTopMargin(bannerPanel, screenSize.y - panelHeight - LayoutHelper.getViewHeight(bottomBar5));
                // Bit 2 makes the other openers wait until onTilesCounted clears it after the
                // first tint preview.
                mode |= 2;
                new TintPrepareTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
            } catch (Exception ex) {
                onTintActionError();
                return;
            }
            // Passing false slides the tint panel in.
            animateBottomBar(false, true);
            return;
        }
    }

    /**
     * Restores page 1 from the snapshot, or from the page itself when no snapshot exists, then
     * closes the panel with an alert.
     */
    private void onTintActionError() {
        if (pendingPreset != null) {
            currentPreset = pendingPreset;
        } else {
            jp.eltabex.android.gesture.Sprite page = camera.getPage(1);
            currentPreset = new jp.eltabex.android.drawing.PixelBuffer();
            currentPreset.copyFrom(page.frame);
            currentPreset.scale = page.alpha;
        }
        clearRenderBuffers();
        onTintFinished();
        showAlert(getString(jp.eltabex.android.wataamecamera.R.string.error),
                getString(jp.eltabex.android.wataamecamera.R.string.msg_open_tint_action_error));
    }

    /**
     * Runs on a worker thread. busy is cleared so that later passes in countPages take the
     * full-size path.
     */
    private Integer prepareTintInBackground() {
        Integer integer = 0;
        try {
            loadOverlays(true);
            busy = false;
            renderFrame(mSecondaryState, handleA, effectSettings[cursor.mode], baseState);
        } catch (Exception ex) {
            integer = -1;
        }
        return integer;
    }

    /**
     * Waits for mode to reach zero using the same retry pattern. pendingAction 7 shows the finishing
     * message instead of the processing message.
     */
    private void finishTintWhenIdle() {
        while (mode != 0) {
            showProgress(false, getString(pendingAction == 7 ? jp.eltabex.android.wataamecamera.R.string.msg_finishing
                    : jp.eltabex.android.wataamecamera.R.string.msg_processing));
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.finishTintWhenIdle();
                }
            }, 100L)) {
                return;
            }
            if (!jp.eltabex.android.settings.DelayUtils.pauseBriefly()) {
                showProgress(true, null);
                return;
            }
        }
        finishTint();
    }

    private void finishTint() {
        setViewsEnabled(false);
        clearRenderBuffers();
        // 色調が変わった場合だけ背景で適用します
        if (jp.eltabex.android.filter.ColorAdjustment.differs(currentState, mSecondaryState)
                || currentState.sharpness != mSecondaryState.sharpness) {
            showProgress(false, getString(pendingAction == 7 ? jp.eltabex.android.wataamecamera.R.string.msg_finishing
                    : jp.eltabex.android.wataamecamera.R.string.msg_processing));
            new TintApplyTask(this).execute(new Void[]{null, null, null});
            return;
        }
        // Without a change the snapshot from loadOverlays goes back on page 1 and no render runs.
        currentPreset = pendingPreset;
        onTintFinished();
    }

    /**
     * Like finishLoad, but page 1 keeps currentPreset's own scale and the tint panel slides out
     * instead of the filter board.
     */
    private void onTintFinished() {
        if (bgImage != null) {
            camera.setPageBitmap(0, bgImage, 1.0F);
        }
        if (currentPreset != null) {
            camera.setPageBitmap(1, currentPreset, currentPreset.scale);
        }
        camera.setPageSelected(0, false);
        camera.setPageSelected(2, true);
        camera.setPageFlag(0, 1);
        camera.setPageFlag(1, 1);
        jp.eltabex.android.filter.EffectApplier.applyEffectLayer(camera, 0, effectSettings[cursor.mode], currentState, filterStates[cursor.mode]);
        PointF center = new PointF();
        camera.setOffset(center);
        camera.centerOn(center.x, center.y);
        camera.markDirty();
        clearCachedBitmaps();
        initHelpers();
        animateBottomBar(true, true);
    }

    /**
     * Worker of TintApplyTask: the working adjustment becomes the committed one, and the photo is
     * rendered again from cache through renderPhoto.
     */
    static Integer renderSelectedFilter(MainActivity activity) {
        activity.mSecondaryState.copyTo(activity.currentState);
        activity.baseState.copyFrom(activity.filterStates[activity.cursor.mode]);
        return activity.renderPhoto(
                activity.currentState,
                activity.handleA,
                activity.effectSettings[activity.cursor.mode],
                activity.filterStates[activity.cursor.mode]);
    }

    /**
     * Binds the working adjustment to the slider panel and places it above bottomBar5. With a 1920
     * screen, a 300-pixel panel and a 150-pixel bar, the top margin is 1470.
     */
    private void positionPreview() {
        PanelData sResult = ToolParams.buildSliderItems(this, mSecondaryState);
        final int nHeight = bannerPanel.bindItems(sResult.items, sResult.titles, sResult.subtitles);
        final int nFrameBarHeight = LayoutHelper.getViewHeight(bottomBar5);
        final int nMainRight = screenSize.y - nHeight - nFrameBarHeight;
        LayoutHelper.setTopMarginAndHeight(bannerPanel, nMainRight, nHeight);
    }

    /**
     * Review prompt. Declining after 20 or more counted save days sets reviewEnabled to -1, which
     * ends the prompts because onSaveFinished only asks while it is 0. Accepting sets it to 1,
     * resets the counters and opens the store page of this package with a view intent.
     */
    private void showReviewDialog() {
        AlertDialog xSystemDialog = new AlertDialog.Builder(this,
                R.style.XPAAlertDialogStyle)
                .setTitle(getString(R.string.title_review))
                .setMessage(getString(R.string.msg_review))
                .setNegativeButton(getString(R.string.msg_review_refuse),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                if (MainActivity.this.effectConfig.reviewDateSaveCount >= 20) {
                                    MainActivity.this.effectConfig.reviewEnabled = -1;
                                }
                                MainActivity.this.effectConfig.save(MainActivity.this,
                                        EffectTables.getFileDirName(0));
                            }
                        })
                .setPositiveButton(
                        getString(R.string.msg_review_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                MainActivity.this.effectConfig.reviewEnabled = 1;
                                MainActivity.this.effectConfig.reviewAfterCount = 0;
                                MainActivity.this.effectConfig.reviewDateSaveCount = 0;
                                MainActivity.this.effectConfig.save(MainActivity.this,
                                        EffectTables.getFileDirName(0));
                                Uri uri = Uri
                                        .parse("market://details?id=" + MainActivity.this.getPackageName());
                                Intent it = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                MainActivity.this.startActivity(it);
                            }
                        }).show();
        xSystemDialog.setCanceledOnTouchOutside(false);
        xSystemDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setSoundEffectsEnabled(false);
        xSystemDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setSoundEffectsEnabled(false);
    }

    /**
     * Dropping these references lets the preview buffers be collected once a panel closes.
     */
    private void clearRenderBuffers() {
        resultA = null;
        scratchB = null;
        resultB = null;
        maskA = null;
    }

    private void clearCachedBitmaps() {
        bgImage = null;
        currentPreset = null;
        pendingPreset = null;
        tileJ = null;
    }

    /**
     * Builds the detail tiles from the working brush and segment, sets their texts, and returns
     * the height frameBar needs.
     */
    private int applySelectionAndGetStatus() {
        int nFilterOrder = EffectTables.getFilterOrder(cursor.mode);
        Brush xBrush = handleB;
        Segment xSegment = baseState;
        EffectTables.getDefaultLevel();
        PanelData sRet = ToolParams.buildStripeItems(this, nFilterOrder, xBrush, xSegment, true);

        int nMainRight = frameBar.layoutTiles(sRet.count, sRet.items,
                screenSize.x);
        for (int ii = 0; ii < sRet.count; ii++) {
            frameBar.setTileText(ii, sRet.titles[ii]);
            frameBar.setTileSubtext(ii, sRet.subtitles[ii]);
        }

        return nMainRight;
    }

    private void clearSecondaryBuffers() {
        resultB = null;
        maskA = null;
    }

    private void clearPrimaryBitmaps() {
        bgImage = null;
        currentPreset = null;
        pendingPreset = null;
    }

    /**
     * Shape panel setup. pendingPreset keeps page 3 for discarding. Three alternative-size buffers
     * (resultB, resultA, primaryLayer) and three layout-size ones (scratchB, maskA, maskB) are
     * filled from page 3, matching the two paths of countPages.
     */
    private void prepareEditSession() {
        Sprite quadInfo = camera.getPage(3);
        PixelBuffer xBitmap = quadInfo.frame;

        pendingPreset = new PixelBuffer();
        pendingPreset.copyFrom(xBitmap);
        pendingPreset.scale = quadInfo.alpha;
        resultB = layoutInfo.createAltBuffer();
        resultA = layoutInfo.createAltBuffer();
        primaryLayer = layoutInfo.createAltBuffer();

        scratchB = layoutInfo.createLayoutBuffer();
        maskA = layoutInfo.createLayoutBuffer();
        maskB = layoutInfo.createLayoutBuffer();

        ImageEffects.prepareBuffers(this, resultA, scratchB, resultB, maskA, primaryLayer, maskB,
                xBitmap);
    }

    static Integer runPreviewRender(MainActivity activity) {
        return activity.renderPreview();
    }

    private void clearEditBuffers() {
        resultB = null;
        primaryLayer = null;

        maskA = null;
        maskB = null;
    }

    private void clearTempBitmaps() {
        bgImage = null;
        currentPreset = null;
        pendingPreset = null;
    }

    /**
     * End of the shape panel: page 3 shows currentPreset, its visibility follows the chosen shape,
     * the committed material is applied and transitionViews(true) brings the main bars back.
     */
    private void applyEditResult() {
        if (currentPreset != null) {
            camera.setPageBitmap(3, currentPreset, currentPreset.scale);
        }
        camera.setPageFlag(3, 1);
        this.switchCamera(EffectTables.getIdMap(cursor.level));
        EffectApplier.applyMaterial(camera, cursor.level, cropState, handleC);
        PointF point = new PointF();
        camera.setOffset(point);
        camera.centerOn(point.x, point.y);
        camera.markDirty();

        this.clearTempBitmaps();
        this.initHelpers();
        transitionViews(true, true, true);
    }

    private void runPendingTask() {
        // Bit 1 of mode marks a retry already queued on the main looper.
        while (this.busySemaphore.availablePermits() == 0) {
            if ((this.mode & 1) != 0) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            boolean bSuccess = handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.mode = MainActivity.this.mode & ~1;
                    MainActivity.this.runPendingTask();
                }
            }, 100L);
            if (bSuccess) {
                this.mode = this.mode | 1;
                return;
            }
            else {
                // When posting fails, pauseBriefly decides between trying again at once and
                // dropping the request. dirtyFlags keeps the changes, so the next call still picks
                // them up.
                this.mode = this.mode & ~1;
                if (!DelayUtils.pauseBriefly()) {
                    return;
                }
            }
        }

        try {
            // The permit was seen as free on the main thread, and only a release can change it
            // meanwhile, so this acquire does not block.
            this.busySemaphore.acquire();
            this.mode = this.mode | this.dirtyFlags;
            this.dirtyFlags = 0;
            // The pass runs on the thread pool; InitTask's onPostExecute calls finishInit, which
            // starts another pass if edits arrived meanwhile.
            new InitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{
                    null,
                    null,
                    null
            });
        } catch (InterruptedException e) {
            this.busySemaphore.release();

            this.mode = this.mode & ~0xe;
        }
    }

    /**
     * Renders the whole photo from the preview cache (1) into a new size1024Alt preset. bgImage
     * and currentPreset are set before the effect runs, so the caller installs them even when the
     * effect throws and -1 is returned.
     */
    private int renderPhoto(
            ColorAdjustment xDrawingConfig,
            Brush xEffectConfig,
            Gradient xSampleColors,
            Segment floatConfig
    ) {
        int nRet = 0;
        Context context = this.getApplicationContext();

        PixelBuffer xBitmap = BitmapUtils.loadCacheData(context,
                EffectTables.getSaveDirName(1));

        PixelBuffer xConvertBitmap = new PixelBuffer();
        xConvertBitmap.allocate(layoutInfo.size1024Alt.x, layoutInfo.size1024Alt.y, 4);

        xBitmap.scale = 1.0f;
        xConvertBitmap.scale = layoutInfo.scale1024;

        this.bgImage = xBitmap;
        this.currentPreset = xConvertBitmap;

        try {
            float fFloat = 1.0f;
            int flag = xDrawingConfig.getChangedFlags()
                    | xSampleColors.colors
                    | 0x8000;
            flag = flag & ~0x20;

            int[] gradColors = PieceColors.resolveColorsFor(xEffectConfig, xSampleColors);
            ImageEffects.applyEffect(context, xBitmap, xConvertBitmap,
                    this.cursor.mode, flag, xDrawingConfig, floatConfig, xSampleColors,
                    xEffectConfig, gradColors,
                    EffectTables.getGradationIcon(this.cursor.mode),
                    EffectTables.getDefaultParams(this.cursor.mode),
                    fFloat, fFloat);

            boolean bEnable = true;
            // Filters 14 to 16 skip the layer alpha, as in prepareDisplayImage.
            switch (this.cursor.mode) {
                case 14:
                case 15:
                case 16:
                    bEnable = false;
                    break;
                default:
                    break;
            }

            if (bEnable) {
                EffectTables.getDefaultLevel();

                Layers layer = new Layers();
                this.previewBuffer.copyTo(layer);
                layer.bounds.alpha = 1.0f;

                LayerRenderer.applyLayerAlpha(layer, this.currentPreset);
                EffectTables.getDefaultLevel();
            }
        } catch (Exception ex) {
            nRet = -1;
        }

        return nRet;
    }

    /**
     * Worker of UriLoadTask: it decodes a preview for the trimming view. The sample size is
     * floor(side / maxSize) of the larger side; a 8000 by 6000 photo with maxSize 2048 gives
     * max(3, 2) = 3, which the platform decoder rounds to a power of two. Results are 0, -1 on
     * error, -2 for a non-ARGB_8888 bitmap and -3 out of memory.
     */
    private Integer loadPhotoFromUri(Uri xUri) {
        Integer rc = 0;
        if (xUri != null) {
            try {
                LayoutCalculator xSize = new LayoutCalculator();
                new jp.eltabex.android.settings.UriUtils();
                String szFilePath = jp.eltabex.android.settings.UriUtils.getPath(this, xUri);
                adController.orientation = BitmapUtils.readOrientation(szFilePath);
                adController.originalOrientation = adController.orientation;

                xSize.configureForDevice(
                        TimeSource.getTotalMemory(),
                        SpriteRenderer.getMaxTextureSize(),
                        effectConfig.imageResolution);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(szFilePath, options);
                adController.width = options.outWidth;
                adController.height = options.outHeight;

                float maxSize = adController.maxSize;
                // Resolution setting 2 uses the slot's own limit; other settings use the limit
                // derived from device memory and texture size.
                if (effectConfig.imageResolution != 2) {
                    maxSize = xSize.maxSize;
                }

                int widthScale = (int) (Math.floor(MathUtils.safeDivide((float) (options.outWidth), maxSize)));
                int heightScale = (int) Math.floor(MathUtils.safeDivide((float) (options.outHeight), maxSize));
                int nSamplers = Math.max(widthScale, heightScale);

                options.inJustDecodeBounds = false;
                options.inMutable = true;

                options.inSampleSize = nSamplers;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(szFilePath, options);

                float newScale = 1.0f;
                int nWidth = Math.max(bitmap.getWidth(), bitmap.getHeight());

                // The decoded bitmap is scaled further when its long side still exceeds maxSize:
                // 3000 with maxSize 2048 gives 2048 / 3000, about 0.68.
                if ((nWidth > 0) && (maxSize < nWidth)) {
                    newScale = MathUtils.safeDivide(maxSize, nWidth);
                }

                // Rotation and scaling happen in one step, and the original is recycled when a new
                // bitmap was returned.
                if (newScale != 1.0f || adController.orientation != 1) {
                    Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bitmap, adController.orientation, newScale);

                    if (rotateBitmap != bitmap) {
                        BitmapUtils.recycleBitmap(bitmap);
                    }

                    bitmap = rotateBitmap;
                }

                xSize.updateSizes(bitmap.getWidth(), bitmap.getHeight(),
                        SpriteRenderer.getMaxTextureSize());

                // The fit size becomes the crop view's origin; onPageClick copies it into the
                // slot, and loadBitmap uses it to map the crop back to pixels.
                overlay.origin.x = xSize.fitSize.x;
                overlay.origin.y = xSize.fitSize.y;

                if (bitmap == null) {
                    rc = -1;
                } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    adController.bitmap = bitmap;
                } else {
                    rc = -2;
                }
            } catch (OutOfMemoryError e) {
                rc = -3;
            } catch (Exception e) {
                rc = -1;
            }
        }

        return rc;
    }

    private void finishEditing(
            int nMode,
            boolean bClearData
    ) {
        if (nMode != 0) {
            this.busy = bClearData;
            this.pendingPreset = null;
            this.busy = bClearData;

            this.dirtyFlags = 2;
            this.runPendingTask();
        } else {
            camera.setPageAlpha(filterStates[cursor.mode].alpha);
            camera.setPageFlag(1, 2);
            camera.scheduleRender();
        }
    }

    /**
     * flags bit 8 is cleared in every outcome, including exceptions. On failure the photo is
     * dropped, and -3 and -2 map to their own messages, with any other code using the generic
     * error.
     */
    static void onPhotoLoaded(MainActivity activity, Integer nResult) {
        boolean bFailed;
        try {
            if (nResult.intValue() == 0) {
                bFailed = false;
                activity.overlay.setImage(activity.adController.bitmap);
                // The loading progress is dismissed 200 ms after the image is set, through
                // MainActivityDelayedRunnable and handleDelayedUpdate; if posting fails it is
                // dismissed at once.
                if (!new Handler(Looper.getMainLooper()).postDelayed(new MainActivityDelayedRunnable(activity), 200L)) {
                    activity.showProgress(true, null);
                }
            } else {
                bFailed = true;
            }
        } catch (Exception e) {
            bFailed = true;
        } finally {
            activity.flags &= ~8;
        }
        if (bFailed) {
            activity.adController.releaseBitmap();
            activity.adController = null;
            activity.scheduleCleanup();
            String szTitle = activity.getString(R.string.error);
            String szMessage = activity.getString(R.string.msg_load_bitmap_unknown_error);
            switch (nResult) {
                case -3:
                    szMessage = activity.getString(R.string.msg_load_bitmap_outofmemory_error);
                    break;
                case -2:
                    szMessage = activity.getString(R.string.msg_load_bitmap_format_error);
                    break;
                default:
                    break;
            }
            activity.showAlert(szTitle, szMessage);
            activity.showProgress(true, null);
        }
    }

    /**
     * Comparison toggle from the top row. true shows the preview-size image of cache 1 on page 4,
     * hides the bars and blocks touch, but only when that cache holds pixels. false restores the
     * pages for the current panel and shows the bars again.
     */
    private void setEditMode(boolean bEdit) {
        if (bEdit) {
            PixelBuffer xBitmap = BitmapUtils.loadCacheData(this, EffectTables.getSaveDirName(1));
            boolean bRet = true;
            if (xBitmap.width > 0 && xBitmap.height > 0
                    && xBitmap.pixels != null) {
                bRet = true;
            } else {
                bRet = false;
            }
            if (!bRet) {
                return;
            }
            xBitmap.scale = 1f;
            camera.setPageBitmap(4, xBitmap, xBitmap.scale);

            camera.setPageParams(4, 0, 1f);
            camera.setPageSelected(2, true);
            camera.setPageSelected(0, true);
            setEditState(true, -1, null);
            camera.setPageSelected(3, true);
            camera.setPageSelected(4, false);

            PointF point = new PointF();
            camera.setOffset(point);
            camera.centerOn(point.x, point.y);
            camera.setPageFlag(4, 1);
            camera.markDirty();

            setBarsVisibility(4);
            camera.setTouchEnabled(false);
        } else {
            // Tint and filter panels keep page 2 deselected, and the other states select it.
            switch (this.activeMode) {
                case 3:
                case 4:
                    camera.setPageSelected(2, false);
                    break;

                default:
                    camera.setPageSelected(2, true);
                    break;
            }
            camera.setPageSelected(0, false);

            setEditState(false, cursor.mode, filterStates[cursor.mode]);

            this.switchCamera(EffectTables.getIdMap(cursor.level));
            camera.setPageSelected(4, true);
            camera.setPageParams(4, 0, 1f);
            camera.addPage(4.0f);
            camera.markDirty();

            setBarsVisibility(0);
            camera.setTouchEnabled(true);
        }
    }

    /**
     * false slides the tint panel in; true slides it out, sets activeMode 0 and returns the camera
     * to the stored pivot and zoom.
     */
    private void animateBottomBar(
            boolean bShow,
            boolean bAnimate) {
        if (!bShow) {
            View[] showView = {
                    bannerPanel
            };
            int[] nShowType = {
                    0
            };

            ViewAnimator.animateViews(rootLayout, camera, screenSize, bAnimate, 200L, showView,
                    nShowType, null, null, new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            MainActivity.refreshControls(MainActivity.this);
                            MainActivity.refreshViews(MainActivity.this);
                        }
                    });

            return;
        }
        View[] hideView = {
                bannerPanel
        };
        int[] nHideType = {
                0
        };

        ViewAnimator.animateViews(rootLayout, camera, screenSize, bAnimate, 200L, null, null,
                hideView, nHideType, new ViewAnimator() {
                    @Override
                    public final void onFinished() {
                        LayoutHelper.detachFromParent(MainActivity.this.bannerPanel);
                        MainActivity.this.activeMode = 0;
                        MainActivity.this.bottomBar4.setItemColor(0, MainActivity.this.currentPalette.primary);
                        MainActivity.this.showOverlay(MainActivity.this.camera);
                        if (MainActivity.this.pendingAction != 7) {
                            MainActivity.refreshControls(MainActivity.this);
                        }

                        MainActivity.this.camera.setPivot(
                                MainActivity.this.layoutInfo.layoutState.pivot.x,
                                MainActivity.this.layoutInfo.layoutState.pivot.y,
                                MainActivity.this.layoutInfo.layoutState.rotation);
                        MainActivity.refreshViews(MainActivity.this);
                        MainActivity.onFilterBarClosed(MainActivity.this);
                    }
                });
    }

    /**
     * false swaps the filter board and main bars for the detail bars, shows the handle overlay
     * after the animation and zooms to the panel zoom. true reverses it, returns to activeMode 4
     * and, if bScroll is set, to the stored zoom.
     */
    private void animateToolbars(
            boolean bRtL,
            boolean bAnimate,
            boolean bScroll
    ) {
        if (!bRtL) {

            View[] showView = {
                    this.frameBar,
                    this.bottomBar5,
                    this.pickerView
            };
            int[] nShowType = {
                    0,
                    0,
                    1
            };
            View[] hideView = {
                    this.filterBar,
                    this.bottomBar2,
                    this.bottomBar4
            };
            int[] nHideType = {
                    2,
                    2,
                    2
            };
            ViewAnimator.animateViews(rootLayout, camera, screenSize, bAnimate, 300L, showView,
                    nShowType, hideView, nHideType, new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            LayoutHelper.detachFromParent(MainActivity.this.bottomBar2);
                            LayoutHelper.detachFromParent(MainActivity.this.filterBar);
                            LayoutHelper.detachFromParent(MainActivity.this.bottomBar4);

                            int nPrev = MainActivity.this.previousStep;
                            MainActivity.this.refreshMode(MainActivity.this.activeMode);

                            MainActivity.this.historyPanel.setVisibility(View.VISIBLE);
                            MainActivity.this.historyPanel.setAlpha(1.0f);

                            MainActivity.this.historyPanel.showHandlesDelayed(300);
                            MainActivity.refreshControls(MainActivity.this);
                            MainActivity.refreshViews(MainActivity.this);
                        }
                    });


            // The overlay is added directly after the camera and kept invisible until the
            // animation ends, so its handles do not show during the slide.
            LayoutHelper.addViewAfter(this.rootLayout, this.historyPanel, this.camera);
            this.historyPanel.setVisibility(View.INVISIBLE);

            float fBottom = LayoutHelper.getViewHeight(this.camera)
                    - LayoutHelper.getViewHeight(this.frameBar)
                    - LayoutHelper.getViewHeight(this.bottomBar5);

            // The vertical zoom center depends on whether the zoomed image fits above the bars.
            // With 1200 free pixels, start.y 100 and a zoomed height 1000, 1200 is not below 1100,
            // so the center is 600; with height 1300 it is (1300 + 100) / 2 = 700.
            float fDragTop = this.layoutInfo.size1024.y * this.layoutInfo.layoutState.rotation;
            PointF xOffset = new PointF(this.layoutInfo.layoutState.end.x,
                    this.layoutInfo.layoutState.end.y);
            if (fBottom < this.layoutInfo.layoutState.start.y + fDragTop) {
                xOffset.y = (fDragTop + this.layoutInfo.layoutState.start.y) * 0.5f;
            } else {
                xOffset.y = fBottom * 0.5f;
            }

            // Offset and zoom are stored first, so the true branch and the discard paths can
            // return to them.
            this.camera.setOffset(this.layoutInfo.offset);
            this.layoutInfo.padding = this.camera.getZoom();
            this.camera.zoomTo(this.layoutInfo.layoutState.rotation, xOffset);

            return;
        }
        View[] showView = {
                this.filterBar,
                this.bottomBar4,
                this.bottomBar2
        };
        int[] nShowType = {
                2,
                2,
                2
        };
        View[] hideView = {
                this.historyPanel,
                this.frameBar,
                this.bottomBar5,
                this.pickerView
        };
        int[] nHideType = {
                2,
                0,
                0,
                1
        };
        ViewAnimator.animateViews(rootLayout, camera, screenSize, bAnimate, 200L, showView,
                nShowType, hideView, nHideType, new ViewAnimator() {
                    @Override
                    public final void onFinished() {
                        LayoutHelper.detachFromParent(MainActivity.this.pickerView);
                        LayoutHelper.detachFromParent(MainActivity.this.frameBar);
                        LayoutHelper.detachFromParent(MainActivity.this.bottomBar5);
                        LayoutHelper.detachFromParent(MainActivity.this.historyPanel);
                        MainActivity.this.activeMode = 4;
                        MainActivity.this.showOverlay(MainActivity.this.camera);
                        MainActivity.refreshControls(MainActivity.this);
                        MainActivity.refreshViews(MainActivity.this);
                    }
                });

        if (bScroll) {
            this.camera.zoomTo(this.layoutInfo.padding, this.layoutInfo.offset);
        }
    }

    /**
     * Decodes the pending image, applies orientation and crop, scales it to the working sizes and
     * starts rendering. Returns 0 on success, -1 on a general error, -2 for an unsupported bitmap
     * format and -3 when memory ran out.
     */
    private Integer loadBitmap(Uri uri) {
        Integer result = 0;
        ImageSlot slot = adController;
        // The slot is taken out of the field first and released on every path at the end, so its
        // bitmap cannot be used twice.
        adController = null;
        Bitmap bitmap = null;
        if (uri != null && slot != null) {
            try {
                float scale;
                layoutInfo.baseWidth = slot.originalOrientation;
                layoutInfo.configureForDevice(TimeSource.getTotalMemory(), SpriteRenderer.getMaxTextureSize(),
                        effectConfig.imageResolution);
                // -1 means no scale has been chosen yet; a positive value chosen for the decoder
                // below is used later instead of a fresh fit.
                scale = -1.0F;
                if (slot.bitmap == null) {
                    new jp.eltabex.android.settings.UriUtils();
                    String path = jp.eltabex.android.settings.UriUtils.getPath(this, uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // Sample size from the stored image size: 6000 by 4000 with maxSize 2048 gives
                    // max(2, 1) = 2.
                    int sampleSize = Math.max((int) Math.floor(MathUtils.safeDivide(slot.width, layoutInfo.maxSize)),
                            (int) Math.floor(MathUtils.safeDivide(slot.height, layoutInfo.maxSize)));
                    // On low-memory devices decode one step smaller when the result would still be large
                    if (sampleSize > 0 && TimeSource.getTotalMemory() < 1200000000L) {
                        int longSide = Math.max(slot.width, slot.height);
                        int shift = sampleSize - 1;
                        // Byte estimate at the current sample size: 8000 by 6000 at sample 2 gives
                        // 4000 * 3000 * 4 = 48,000,000, above the threshold, so the sample becomes
                        // 3 and the scale is maxSize / (8000 >> 2) = maxSize / 2000.
                        if ((slot.width >> shift) * (slot.height >> shift) * 4 > 42614784L) {
                            sampleSize++;
                            if (longSide > 0 && layoutInfo.maxSize < longSide) {
                                scale = (float) layoutInfo.maxSize / (longSide >> sampleSize - 1);
                            }
                        }
                    }
                    options.inJustDecodeBounds = false;
                    options.inMutable = true;
                    options.inSampleSize = sampleSize;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(path, options);
                } else {
                    // The bitmap decoded for the trimming view is reused. It was already rotated
                    // there, so its orientation is reset to 1.
                    bitmap = slot.bitmap;
                    slot.bitmap = null;
                    slot.orientation = 1;
                }

                if (bitmap == null) {
                    result = -1;
                } else if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    result = -2;
                } else if (slot.selected) {
                    boolean transposed;
                    // EXIF orientations 5 to 8 swap width and height, so the image is turned
                    // upright before the crop, which was drawn on the upright view.
                    switch (slot.orientation) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            transposed = true;
                            break;
                        default:
                            transposed = false;
                            break;
                    }
                    if (transposed) {
                        Bitmap rotated = BitmapUtils.rotateBitmap(bitmap, slot.orientation, 1.0F);
                        if (rotated != bitmap) {
                            BitmapUtils.recycleBitmap(bitmap);
                        }
                        slot.orientation = 1;
                        bitmap = rotated;
                    }

                    // Crop bounds are in trimming-view coordinates and are scaled by the bitmap
                    // width over the view's image width. With width 4000 and a view width 2000,
                    // factor 2 turns a left bound of 100 into 200.
                    float factor = MathUtils.safeDivide(bitmap.getWidth(), slot.size.x);
                    int left = Math.round(slot.bounds.left * factor);
                    int right = Math.round(slot.bounds.right * factor);
                    int top = Math.round(slot.bounds.top * factor);
                    int bottom = Math.round(slot.bounds.bottom * factor);
                    int cropWidth = right - left;
                    int cropHeight = bottom - top;
                    // A crop outside the bitmap throws, which the outer catch turns into -1.
                    if (left < 0 || bitmap.getWidth() < left || top < 0 || bitmap.getHeight() < top
                            || cropWidth <= 0 || bitmap.getWidth() < cropWidth || cropHeight <= 0
                            || bitmap.getHeight() < cropHeight) {
                        throw new Exception();
                    }
                    int[] cropped = new int[cropWidth * cropHeight];
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    jp.eltabex.android.a.b.z(left, top, cropped, pixels, cropWidth, cropHeight,
                            bitmap.getWidth(), bitmap.getHeight());
                    BitmapUtils.recycleBitmap(bitmap);
                    bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(cropped, 0, cropWidth, 0, 0, cropWidth, cropHeight);
                }

                if (result.intValue() == 0) {
                    int orientation = slot.orientation;
                    File saveDir = jp.eltabex.android.util.SaveDirs.getSaveDir(this);
                    boolean exists = saveDir.exists();
                    boolean created = false;
                    try {
                        created = !exists ? saveDir.mkdirs() : true;
                    } catch (SecurityException e) {
                        // treated as a missing save directory
                    }
                    // The save folder must exist or be creatable; otherwise the load fails with -1
                    // before any buffer is built.
                    if (!created) {
                        throw new Exception("Error");
                    }

                    PixelBuffer fullBuffer = new PixelBuffer();
                    PixelBuffer editBuffer = new PixelBuffer();
                    PixelBuffer previewPixels = new PixelBuffer();
                    PixelBuffer outputBuffer = new PixelBuffer();
                    PixelBuffer maskBuffer = new PixelBuffer();
                    PixelBuffer overlayBuffer = new PixelBuffer();
                    // Without a chosen scale, the long side is fitted to maxSize: 4000 with
                    // maxSize 2048 gives 0.512, and images within the limit keep scale 1.
                    if (scale <= 0.0F) {
                        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                        if (longSide > 0 && layoutInfo.maxSize < longSide) {
                            scale = (float) layoutInfo.maxSize / longSide;
                        } else {
                            scale = 1.0F;
                        }
                    }
                    Bitmap scaled = BitmapUtils.rotateBitmap(bitmap, orientation, scale);
                    if (scaled != bitmap) {
                        BitmapUtils.recycleBitmap(bitmap);
                    }
                    layoutInfo.updateSizes(scaled.getWidth(), scaled.getHeight(), SpriteRenderer.getMaxTextureSize());
                    // initDefaults resets every edit setting to the new image and reads
                    // size1024Alt, so it must follow updateSizes.
                    initDefaults();
                    int previewWidth = layoutInfo.size1024.x;
                    int previewHeight = layoutInfo.size1024.y;
                    int outputWidth = layoutInfo.size1024Alt.x;
                    int outputHeight = layoutInfo.size1024Alt.y;
                    int width = scaled.getWidth();
                    int height = scaled.getHeight();
                    int[] pixels;
                    try {
                        pixels = new int[width * height];
                    } catch (OutOfMemoryError e) {
                        BitmapUtils.recycleBitmap(scaled);
                        throw e;
                    }
                    scaled.getPixels(pixels, 0, width, 0, 0, width, height);
                    BitmapUtils.recycleBitmap(scaled);
                    fullBuffer.allocate(width, height, 4);
                    jp.eltabex.android.a.b.c(fullBuffer.pixels, pixels, width, height);
                    // One bicubic resize input feeds both the preview size (size1024) and the
                    // output size (size1024Alt).
                    RenderScript script = BlurUtils.getRenderScript(this);
                    ScriptIntrinsicResize resize = BlurUtils.createResize(script);

                    Allocation input = BlurUtils.createAllocation(script, Element.RGBA_8888(script),
                            width, height);
                    input.copyFrom(fullBuffer.pixels);
                    resize.setInput(input);
                    Allocation previewAllocation = BlurUtils.createAllocation(script,
                            Element.RGBA_8888(script), previewWidth, previewHeight);
                    resize.forEach_bicubic(previewAllocation);
                    BlurUtils.copyFromAllocation(previewPixels, previewAllocation, previewWidth, previewHeight, 4);
                    Allocation outputAllocation = BlurUtils.createAllocation(script,
                            Element.RGBA_8888(script), outputWidth, outputHeight);
                    resize.forEach_bicubic(outputAllocation);
                    BlurUtils.copyFromAllocation(outputBuffer, outputAllocation, outputWidth, outputHeight, 4);

                    editBuffer.copyFrom(previewPixels);
                    maskBuffer.width = layoutInfo.size1024Alt.x;
                    maskBuffer.height = layoutInfo.size1024Alt.y;
                    overlayBuffer.width = layoutInfo.size1024Alt.x;
                    overlayBuffer.height = layoutInfo.size1024Alt.y;
                    int effectFlags = (currentState.getChangedFlags() | effectSettings[cursor.mode].colors | 0x8000) & ~0x20;
                    int[] effectParams = jp.eltabex.android.filter.PieceColors.resolveColorsFor(handleA, effectSettings[cursor.mode]);
                    int[] styleParams = jp.eltabex.android.filter.PieceColors.resolveColors(handleC);
                    int level = EffectTables.getCategory(handleC.source);
                    // Renders the first edit layers from the committed state into the buffers that
                    // configureTrimming puts on the camera.
                    jp.eltabex.android.filter.ImageEffects.renderTwoLayers(this, editBuffer, maskBuffer, overlayBuffer, cursor.mode,
                            effectFlags, currentState, filterStates[cursor.mode], effectSettings[cursor.mode],
                            handleA, effectParams, cursor.level, cropState,
                            styleParams, handleC, EffectTables.getGradationIcon(cursor.mode),
                            EffectTables.getDefaultParams(cursor.mode),
                            EffectTables.getLevelType(handleC.source),
                            EffectTables.getExtraParams(handleC.source), level, pickItem(level, slots),
                            layoutInfo.sizeSmall, layoutInfo.sizeSmall, cacheA, cacheB);
                    configureTrimming(editBuffer, maskBuffer, overlayBuffer);
                    EffectApplier.applyEffectLayer(camera, 0, effectSettings[cursor.mode], currentState,
                            filterStates[cursor.mode]);
                    EffectApplier.applyMaterial(camera, cursor.level, cropState, handleC);
                    switchCamera(EffectTables.getIdMap(cursor.level));
                    ImagePair pair = new ImagePair();
                    pair.target = fullBuffer;
                    pair.source = previewPixels;
                    // RenderTask writes the caches from the full image and the preview, then
                    // delivers the filter thumbnail.
                    new RenderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new ImagePair[]{pair, null, null});
                    refreshViews(this);
                }
            } catch (OutOfMemoryError e) {
                result = -3;
            } catch (Exception e) {
                result = -1;
            }
        }
        // On failure the decoded bitmap is recycled here; on success it was already recycled or
        // replaced inside the try.
        if (result.intValue() != 0) {
            BitmapUtils.recycleBitmap(bitmap);
        }
        if (slot != null) {
            slot.releaseBitmap();
        }
        return result;
    }

    /**
     * Commands 5 and 6 report 0 to the picker; any other command reports -1.
     */
    private void handleActionResult(int command, int buttonId, int value) {
        int result = 0;
        switch (command) {
            case 5:
                break;
            case 6:
                break;
            default:
                result = -1;
                break;
        }
        pickerView.setItemsEnabled(result == 0);
    }

    /**
     * Handles the result of {@link #loadBitmap(Uri)}: waits briefly for a pending texture upload,
     * then either enables the editor or shows the matching error message.
     */
    static void onBitmapLoaded(MainActivity activity, Integer result) {
        boolean failed = false;
        try {
            try {
                if (activity.camera.renderer.needsTextureUpload) {
                    // Waits on the main thread for at most 50 times 100 ms, about five seconds,
                    // while the renderer still has a texture upload pending.
                    for (int i = 0; i < 50 && activity.camera.renderer.needsTextureUpload; i++) {
                        Thread.sleep(100L);
                    }
                }
                if (result.intValue() != 0) {
                    failed = true;
                }
            } catch (Exception e) {
                failed = true;
            }
            if (!failed) {
                try {
                    activity.setViewsEnabled(true);
                    LayoutHelper.setEnabledState(activity.camera, true);
                    activity.updateOverlay(2);
                    activity.finishSession();
                    // Resetting the counter makes the next save count as a new review day in
                    // onSaveFinished.
                    activity.effectConfig.reviewDateCount = 0;
                } catch (Exception e) {
                    // a failure while enabling the views is not reported as a load error
                }
            }
        } finally {
            activity.flags &= ~8;
        }
        if (failed) {
            activity.updateOverlay(4);
            activity.resetSession();
            activity.initCamera();
            String title = activity.getString(R.string.error);
            String message = activity.getString(R.string.msg_load_bitmap_unknown_error);
            switch (result) {
                case -3:
                    message = activity.getString(R.string.msg_load_bitmap_outofmemory_error);
                    break;
                case -2:
                    message = activity.getString(R.string.msg_load_bitmap_format_error);
                    break;
                default:
                    break;
            }
            activity.showAlert(title, message);
            activity.showProgress(true, null);
        }
    }

    /**
     * Shows the start panel again when no image is loaded, the first layout has run and no menu is
     * open; the load bit is cleared in any case.
     */
    private void finishPick(boolean failed) {
        if (!camera.isPageWide() && (flags & 2) != 0 && (flags & 4) == 0 && dialog == null) {
            initCamera();
        }
        if (failed) {
            showAlert(getString(R.string.error), getString(R.string.msg_load_bitmap_unknown_error));
        }
        flags &= ~8;
    }

    /**
     * false shows the shape panel, reset row and detail bar in place of the main bars and zooms to
     * the panel zoom around the anchor. true reverses it, sets activeMode 0 and, if animated is
     * set, returns to the stored zoom.
     */
    private void transitionViews(final boolean reverse, boolean showConfirm, boolean animated) {
        if (!reverse) {
            View[] buff = new View[] { activeView, bottomBar5, pickerView };
            View[] buff2 = new View[] { bottomBar2, bottomBar4 };
            int[] visible = new int[] { 0, 0, 1 };
            int[] visible2 = new int[] { 2, 2 };
            ViewAnimator.animateViews(rootLayout, camera, screenSize, showConfirm, 300L, buff,
                    visible, buff2, visible2, new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            LayoutHelper.detachFromParent(bottomBar2);
                            LayoutHelper.detachFromParent(bottomBar4);
                            // アクティブになるViewにセットするデータ群
                            activeView.setSwatch(pieceSet.layer, pieceSet.flags);
                            activeView.selectValue(cropRegion.source, cropRegion.target);
                            refreshMode(activeMode);

                            historyPanel.setVisibility(View.VISIBLE);
                            historyPanel.setAlpha(1f);
                            historyPanel.showHandlesDelayed(300);

                            MainActivity.refreshControls(MainActivity.this);
                            MainActivity.refreshViews(MainActivity.this);
                        }
                    });

            LayoutHelper.addViewAfter(rootLayout, historyPanel, camera);
            historyPanel.setVisibility(View.INVISIBLE);
            PointF offset = new PointF(layoutInfo.layoutState.anchor.x, layoutInfo.layoutState.anchor.y);
            camera.setOffset(layoutInfo.offset);
            layoutInfo.padding = camera.getZoom();
            camera.zoomTo(layoutInfo.layoutState.rotation, offset);
            return;
        } else {
            View[] buff = new View[] { bottomBar4, bottomBar2 };
            View[] buff2 = new View[] { historyPanel, activeView, bottomBar5, pickerView };
            int[] visible = new int[] { 2, 2 };
            int[] visible2 = new int[] { 2, 0, 0, 1 };
            ViewAnimator.animateViews(rootLayout, camera, screenSize, showConfirm, 200L, buff,
                    visible, buff2, visible2, new ViewAnimator() {
                        @Override
                        public final void onFinished() {
                            LayoutHelper.detachFromParent(pickerView);
                            LayoutHelper.detachFromParent(activeView);
                            LayoutHelper.detachFromParent(bottomBar5);
                            LayoutHelper.detachFromParent(historyPanel);
                            activeMode = 0;
                            showOverlay(camera);
                            MainActivity.refreshControls(MainActivity.this);
                            MainActivity.refreshViews(MainActivity.this);
                        }
                    });

            if (animated) {
                camera.zoomTo(layoutInfo.padding, layoutInfo.offset);
            }
        }
    }

    /**
     * Result of SaveTask. On success it builds the after-save overlay, counts the review day,
     * maybe asks for a review and otherwise shows the first interstitial; on failure it shows a
     * toast. paused is cleared either way, so saving works again.
     */
    static void onSaveFinished(MainActivity act, Integer res) {
        act.showProgress(true, null);
        if (res.intValue() == 0) {
            LayoutHelper.detachFromParent(act.zoomHelper);

            ColorScheme colorPalette = act.currentPalette;
            Point sSize = act.screenSize;
            String msg = act.getString(R.string.msg_save_bitmap_success);
            ColorScheme scheme = colorPalette.copy();
            String[] titles = new String[] { act.getString(R.string.preview_title_back_to_preview),
                    act.getString(R.string.preview_title_back_to_top),
                    act.getString(R.string.preview_title_close_app) };
            String[] subtitles = new String[] { act.getString(R.string.preview_sub_title_back_to_preview),
                    act.getString(R.string.preview_sub_title_back_to_top),
                    act.getString(R.string.preview_sub_title_close_app) };
            SwatchPalette enhancedHelpOverlay = new SwatchPalette(act);
            Context context = enhancedHelpOverlay.getContext();
            int mHelpSize = Dimens.scale(120.0f);
            int helpIconSize = Dimens.scale(120.0f);
            TextView textView = new TextView(context);
            textView.setTextColor(enhancedHelpOverlay.selectedColor);
            textView.setBackgroundColor(0);
            Dimens.getTitleTextSize();
            textView.setTextSize(18.0f);
            textView.setGravity(Gravity.CENTER);
            textView.setText(msg);
            textView.setLayoutParams(new LinearLayout.LayoutParams(mHelpSize, helpIconSize));
            textView.setBackgroundColor(0);
            enhancedHelpOverlay.titleView = textView;
            LayoutHelper.addViewSafely(enhancedHelpOverlay, enhancedHelpOverlay.titleView);

            // Three choice cells are laid out two above and one below.
            for (int i = 0; i < 3; i++) {
                CaptionedLayout cell = new CaptionedLayout(context);
                cell.setTag(Integer.valueOf(i));
                cell.setBackgroundColor(-15000805);
                cell.setLabelColor(enhancedHelpOverlay.selectedColor);
                TextView textView2 = cell.label;
                Dimens.getLabelTextSize();
                textView2.setTextSize(14.0f);
                cell.label.setText(subtitles[0]);
                LayoutHelper.setClickListenerSilent(cell, enhancedHelpOverlay);
                cell.setOnTouchListener(enhancedHelpOverlay);
                cell.setLayoutParams(new FrameLayout.LayoutParams(mHelpSize, helpIconSize));
                cell.setBackgroundColor(0);

                TextView textView2_ = new TextView(context);
                textView2_.setTextColor(enhancedHelpOverlay.selectedColor);
                textView2_.setBackgroundColor(0);
                Dimens.getTitleTextSize();
                textView2_.setTextSize(18.0f);
                textView2_.setGravity(Gravity.CENTER);
                textView2_.setText(titles[i]);
                textView2_.setLayoutParams(new LinearLayout.LayoutParams(mHelpSize, helpIconSize));
                textView2_.setBackground(LayoutHelper.createStrokeDrawable(enhancedHelpOverlay.selectedColor));
                cell.setContent(textView2_, subtitles[i], (int) (mHelpSize * 0.4f));

                int size = (int) (0.6f * mHelpSize);
                textView2_.setLayoutParams(LayoutHelper.linearParams((int) ((mHelpSize - size) * 0.5f),
                        (int) ((mHelpSize * 0.675f - size) * 0.5f), size, size));
                enhancedHelpOverlay.items.add(cell);
                enhancedHelpOverlay.labels.add(textView2_);
                LayoutHelper.addViewSafely(enhancedHelpOverlay, cell);
            }
            int sx = sSize.x;
            int sy = sSize.y;

            int cellWidth = Dimens.scale(120.0f);
            int cellHeight = Dimens.scale(120.0f);
            int maxCellWidth = (int) (sx * 0.8f);
            if (cellWidth > maxCellWidth) {
                cellWidth = maxCellWidth;
            }
            int titleHeight = (int) (0.25f * sy);
            LayoutHelper.setBounds(enhancedHelpOverlay.titleView, 0, 0, sx, titleHeight);
            int margin = (int) (cellHeight * 0.5f);
            // 全体の高さのバランスがよくなるようにY方向の位置を設定
            int y = (int) ((sy - cellHeight * 2.0f - margin) * 0.5f);
            // 画面の横方向の中心になるように横のマージン
            int x = (int) ((sx - (cellWidth * 2 + margin)) * 0.5f);
            // 二行目のセルのY位置
            int margin2 = y + cellWidth + margin;
            // 一つ目の項目の配置
            if (enhancedHelpOverlay.items.size() > 0) {
                LayoutHelper.setMargins((View) enhancedHelpOverlay.items.get(0), x, y);
            }
            // 二つ目の項目の配置
            if (enhancedHelpOverlay.items.size() > 1) {
                LayoutHelper.setMargins((View) enhancedHelpOverlay.items.get(1), cellWidth + margin + x, y);
            }
            // 三つ目の項目の配置
            if (enhancedHelpOverlay.items.size() > 2) {
                LayoutHelper.setMargins((View) enhancedHelpOverlay.items.get(2), x, margin2);
            }

            enhancedHelpOverlay.setBackgroundColor(ColorUtils.multiplyAlpha(-1, 0.8f));
            enhancedHelpOverlay.setSwatchColor(scheme.accent);
            enhancedHelpOverlay.listener = act;

            act.zoomHelper = enhancedHelpOverlay;

            LayoutHelper.addViewSafely(act.rootLayout, act.zoomHelper);

            act.animateOverlay(false);

            boolean showInt2 = false;
            if (act.effectConfig.reviewEnabled == 0) {
                boolean showInt = false;
                // Only the first save after a load counts, because reviewDateCount becomes 1; the
                // prompt comes on counts 2, 5 and 20 and on every multiple of 15 above 20.
                if (act.effectConfig.reviewDateCount == 0) {
                    showInt = true;
                    act.effectConfig.reviewDateCount = 1;
                    act.effectConfig.reviewDateSaveCount++;
                    if (act.effectConfig.reviewDateSaveCount == 2 || act.effectConfig.reviewDateSaveCount == 5 || act.effectConfig.reviewDateSaveCount == 20
                            || (act.effectConfig.reviewDateSaveCount > 20 && (act.effectConfig.reviewDateSaveCount % 15 == 0))) {
                        showInt2 = true;
                        act.showReviewDialog();
                    }
                }
                if (showInt) {
                    act.effectConfig.save(act, EffectTables.getFileDirName(0));
                }
            }
            // The interstitial is skipped when the review dialog was shown. When no ad is ready
            // and retries had stopped, loading starts again.
            if (!showInt2) {
                if (act.interstitialAd != null) {
                    if (act.interstitialAd.isLoaded()) {
                        act.interstitialAd.show();
                    } else if (!act.adsEnabled) {
                        act.adsEnabled = true;
                        act.loadFirstInterstitialAd();
                    }
                }
            }
        } else {
            Toast.makeText(act, act.getString(R.string.msg_save_bitmap_error), Toast.LENGTH_LONG).show();
        }
        act.paused = false;
    }

    private void pickImage(boolean gallery) {
        // true opens the document picker (ACTION_OPEN_DOCUMENT from API 19, GET_CONTENT before);
        // false opens ACTION_PICK on the media store.
        gridVisible = gallery;

        // 画像をギャラリーから読み込む
        setViewsEnabled(false);
        Intent i = null;
        if (gridVisible) {
            if(Build.VERSION.SDK_INT < 19){
                i = new Intent(Intent.ACTION_GET_CONTENT);
            }else{
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
            }
            // タイプを設定
            i.setType("image/*");

        } else {
            i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        boolean showInt = false;
        // Bit 8 keeps the caches while the picker is in front; onActivityResult and finishPick
        // clear it.
        flags |= 8;
        try{
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(i, 1001);
                showInt = true;
            }
        }catch(Exception e){

        }
        // 対応するアプリがない場合はドキュメント選択で開く
        if (!showInt) {
            if(Build.VERSION.SDK_INT < 19){
                i = new Intent(Intent.ACTION_GET_CONTENT);
            }else{
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
            }
            // タイプを設定
            i.setType("image/*");
            startActivityForResult(i, 1001);
        }
    }

    /**
     * Result of LoadSessionTask. It waits up to five seconds for the texture upload, then on
     * success removes the start panel, sets the pages and opens the filter board. A failure closes
     * the session with an alert.
     */
    static void onSessionLoaded(MainActivity act, Integer res) {
        boolean error = false;
        try {
            if (act.camera.renderer.needsTextureUpload) {
                for (int i = 0; i < 50; i++) {
                    if (!act.camera.renderer.needsTextureUpload) {
                        break;
                    }
                    Thread.sleep(100);
                }
            }
            if (res == 0) {
                act.closeSession();
                act.setViewsEnabled(true);
                LayoutHelper.setEnabledState(act.camera, true);
                act.updateOverlay(2);
                act.camera.setPageSelected(0, false);
                act.setEditState(false, act.cursor.mode, act.filterStates[act.cursor.mode]);
                act.camera.setPageSelected(2, true);
                act.camera.markDirty();
                act.finishSession();
                // Setting the counter to 1 keeps a restored session from counting as a new review
                // day.
                act.effectConfig.reviewDateCount = 1;
            } else {
                error = true;
            }
        } catch (Exception e) {
            error = true;
        }
        if (error) {
            act.showProgress(true, null);
            act.updateOverlay(4);
            act.closeSession();
            act.showAlert(act.getString(R.string.error), act.getString(R.string.msg_load_session_error));
        }
    }

    /**
     * Closes the menu slider and blocks its touch input until it has gone; show chooses the
     * animation.
     */
    private void updateDialog(boolean show) {
        if (dialog != null) {
            dialog.touchEnabled = false;
            dialog.slideMenu(true, show);
        }
    }

    /**
     * Result of TintPrepareTask. Success shows page 0 with the committed adjustments; any other
     * value undoes the opening through onTintActionError. The render bits, including the 2 set by
     * openTintAction, are cleared either way.
     */
    static void onTilesCounted(MainActivity act, Integer ret) {
        if (ret == 0) {
            act.camera.setPageSelected(0, true);
            act.camera.setPageSelected(2, false);
            EffectApplier.applyAdjustments(act.camera, 0, act.currentState);
            PointF f = new PointF();
            act.camera.setOffset(f);
            act.camera.centerOn(f.x, f.y);
            act.camera.markDirty();
        } else {
            act.onTintActionError();
        }
        act.mode &= ~0xe;
    }

    /**
     * Leaves the detail panel: true renders the change with ApplyEffectsTask, false puts the page
     * 1 snapshot back and redraws directly.
     */
    private void beginProcessing(boolean requiresProcessing) {
        setViewsEnabled(false);

        clearSecondaryBuffers();

        if (requiresProcessing) {
            tileJ = null;
            showProgress(false, getString(R.string.msg_processing));

            new ApplyEffectsTask(this).execute(new Void[] { null, null, null });
        } else {
            this.currentPreset = this.pendingPreset;
            applyEditsAndRedraw();
        }
    }

    private void loadOverlays(boolean separate) {
        // 表示用ビットマップ
        resultA = BitmapUtils.loadCacheData(this, EffectTables.getSaveDirName(2));
        resultA.scale = layoutInfo.scale512;
        // イメージマップ
        scratchB = BitmapUtils.loadCacheData(this, EffectTables.getSaveDirName(3));
        scratchB.scale = layoutInfo.scale512Alt;

        final Sprite recentCameraView = camera.getPage(1);
        final PixelBuffer recentBitmap = recentCameraView.frame;
        // The tint panel passes true to take its own page 1 snapshot; finishSession passes false
        // because it keeps one already.
        if (separate) {
            pendingPreset = new PixelBuffer();
            pendingPreset.copyFrom(recentBitmap);
            pendingPreset.scale = recentCameraView.alpha;
        }
        // 中間処理ビットマップ
        resultB = layoutInfo.createLayoutBuffer();
        maskA = layoutInfo.createAltBuffer();

        // Both intermediate buffers are resized from the current page 1 in one call.
        ImageEffects.resizeIntoBoth(this, resultB, maskA, recentBitmap);
    }

    /**
     * Builds each bar once; later calls only update the screen size and the banner width. Bars are
     * bottom-anchored: bottomBar4 at the screen bottom and the panels directly above it.
     */
    private void buildViews() {
        int stepperSize = Dimens.getHeaderHeight();
        int barSize = Dimens.getPanelHeight();
        int thumbSize = Dimens.getTabHeight();
        int spacing = Dimens.getButtonSize();

        layoutInfo.setScreenSize((float) screenSize.x, (float) screenSize.y);
        LayoutHelper.setWidth(adView, screenSize.x);

        if (bottomBar2 == null) {
            int w = screenSize.x;
            StepperButtons view = new StepperButtons(this);
            view.listener = this;
            view.applyColors(EffectTables.getDimColor(), EffectTables.getNoneValue());
            view.setLayoutParams(LayoutHelper.frameParams(0, (int) (spacing * 0.5f), w, stepperSize));
            view.layoutButtons(w, spacing, spacing, thumbSize);
            bottomBar2 = view;
        }
        if (bottomBar3 == null) {
            int y = LayoutHelper.getViewHeight(bottomBar2);
            int w = screenSize.x;
            int h = (int) (thumbSize * 0.95f);
            PieceListView v = new PieceListView(this);
            v.listener = this;
            v.setBackgroundColor(Color.TRANSPARENT);
            v.setLayoutParams(LayoutHelper.frameParams(0, y, w, h));
            int dim = EffectTables.getDimColor();
            v.addItems(
                    new StrokeSettings[]{new StrokeSettings(1, 28, 0.725f, dim, dim, Dimens.getStrokeSmall(), 0, 1f, 0, 2)},
                    new String[]{null}, h, h);
            v.setFirstItemBackground(LayoutHelper.createRoundedDrawable(Dimens.getMarginSmall(), Dimens.getSecondaryBaseColor()));
            bottomBar3 = v;
        }
        if (bottomBar4 == null) {
            int y = screenSize.y - barSize;
            int w = screenSize.x;
            int bs = Dimens.getStrokeSmall();
            PieceListView v = new PieceListView(this);
            v.listener = this;
            v.setBackgroundColor(EffectTables.getNoneIndex());
            v.setLayoutParams(LayoutHelper.frameParams(0, y, w, barSize));
            int dim = EffectTables.getDimColor();
            // Each bottom item is a thumb plus two spacings wide.
            int cellSize = thumbSize + spacing * 2;
            v.addItems(
                    new StrokeSettings[]{
                            new StrokeSettings(1, 0, 0.85f, dim, dim, bs, 180, 0.5f, 0, 0),
                            new StrokeSettings(0, 22005, 0.85f, dim, dim, bs, -90, 0.5f, 0, 0x2),
                            new StrokeSettings(0, 5, 0.8f, dim, dim, bs, -90, 0f, 0, 0x2),
                            new StrokeSettings(1, 5, 0.85f, dim, dim, bs, 0, 0.5f, 0, 0x2)},
                    new String[]{getString(R.string.tool_bottom_tint), getString(R.string.tool_bottom_filter), getString(R.string.tool_bottom_shape), getString(R.string.tool_bottom_preview)},
                    new int[]{cellSize, cellSize, cellSize, cellSize}, Dimens.getLabelTextSize());
            v.arrangeItems(w, 0, 0, cellSize);
            bottomBar4 = v;
            bottomBar4.setOnTouchListener(this);
        }
        if (bannerPanel == null) {
            int y = screenSize.y - barSize - LayoutHelper.getViewHeight(bottomBar4);
            int w = screenSize.x;
            SliderBar s = new SliderBar(this);
            s.listener = this;
            s.setTheme(Dimens.getPrimaryTheme());
            s.setLayoutParams(LayoutHelper.frameParams(0, y, w, barSize));
            s.setItemWidth(w);
            bannerPanel = s;
            bannerPanel.setOnTouchListener(this);
        }
        if (filterBar == null) {
            int h = EffectTables.getSizeLarge();
            int y = screenSize.y - barSize - LayoutHelper.getViewHeight(bottomBar4);
            int w = screenSize.x;
            PieceBoardView b = new PieceBoardView(this);
            b.hand = this;
            b.setBackgroundColor(Color.TRANSPARENT);
            b.applyTheme(Dimens.getPrimaryTheme(), EffectTables.getGrayColor());
            b.setLayoutParams(LayoutHelper.frameParams(0, y, w, h));

            String[] names = EffectTables.getFilterNames(this);
            b.clearPieces();
            // At most 21 filter cells get a thumbnail view and label
            int count = 21;
            if (count > b.pieces.size()) count = b.pieces.size();
            int[] map = EffectTables.getOrderMap();
            for (int i = 0; i < count; i++) {
                int index = map[i];
                TextCell cell = b.pieces.get(i);
                DrawGuardView content = (DrawGuardView) cell.contentView;
                if (content == null) {
                    content = new DrawGuardView(cell.getContext());
                    content.setImageBitmap(null);
                    String label = names[index];
                    cell.contentView = content;
                    cell.label.setText(label);
                    cell.contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    LayoutHelper.addViewSafely(cell, cell.contentView);
                    int labelH = Dimens.getLabelHeight();
                    cell.label.setLayoutParams(LayoutHelper.frameParams(0, LayoutHelper.getViewHeight(cell) - labelH, -1, labelH));
                    LayoutHelper.addViewSafely(cell, cell.label);
                } else {
                    content.setImageBitmap(null);
                }
            }
            filterBar = b;
        }
        if (frameBar == null) {
            int y = screenSize.y - barSize - LayoutHelper.getViewHeight(bottomBar4);
            int w = screenSize.x;
            frameBar = ToolPanels.createSliderPanel(this, y, w, barSize);
        }
        if (activeView == null) {
            int y = screenSize.y - barSize - LayoutHelper.getViewHeight(bottomBar4);
            int w = screenSize.x;
            BoardPanel b = new BoardPanel(this);
            b.listener = this;
            b.setLayoutParams(LayoutHelper.frameParams(0, y, w, barSize));
            activeView = b;
            b.setStyle(Dimens.getPrimaryTheme());

            int dim = EffectTables.getNoColor();
            int bs = Dimens.getStrokeSmall();
            effectList = new StrokeSettings[EffectTables.getGroupCount()];
            effectList[0] = new StrokeSettings(1, 11, 0.8f, dim, dim, bs, 0, 0.8f, 0, 0x2);
            bs = Dimens.getStrokeSmall();
            itemGrid = new Marker[effectList.length][];
            itemGrid[0] = new Marker[EffectTables.getGroupValue(0)];
            // The first group needs 22 markers, so EffectTables.getGroupValue(0) must be at least
            // 22.
            itemGrid[0][0] = new Marker(1, 36, dim, dim, bs, 0, 0, 0, 1, 0);
            itemGrid[0][1] = new Marker(1, 11, dim, dim, bs, 0, 1f, 0, 0x2, 0x1);
            itemGrid[0][2] = new Marker(0, 27003, dim, dim, bs, 0, 0.2f, 0, 0x3, 0x2);
            itemGrid[0][3] = new Marker(0, 27001, dim, dim, bs, 0, 0.2f, 0, 0x4, 0x3);
            itemGrid[0][4] = new Marker(0, 26001, dim, dim, bs, 0, 1f, 0, 0x5, 0x4);
            itemGrid[0][5] = new Marker(0, 26000, dim, dim, bs, 0, 1f, 0, 0x6, 0x5);
            itemGrid[0][6] = new Marker(1, 12, dim, dim, bs, 0, 1f, 0, 0x7, 0x6);
            itemGrid[0][7] = new Marker(1, 13, dim, dim, bs, 0, 1f, 0, 0x8, 0x7);
            itemGrid[0][8] = new Marker(0, 1102, dim, dim, bs, 180, 0, 0, 0x9, 0x8);
            itemGrid[0][9] = new Marker(0, 1050, dim, dim, bs, 180, 0, 0, 0xa, 0x8);
            itemGrid[0][10] = new Marker(0, 1000, dim, dim, bs, 180, 0, 0, 0xb, 0x8);
            itemGrid[0][11] = new Marker(0, 1051, dim, dim, bs, 180, 0, 0, 0xc, 0x8);
            itemGrid[0][12] = new Marker(0, 1001, dim, dim, bs, 180, 0, 0, 0xd, 0x8);
            itemGrid[0][13] = new Marker(0, 30000, dim, dim, bs, 135, 0.55f, 0.5f, 0xe, 0x8);
            itemGrid[0][14] = new Marker(0, 30000, dim, dim, bs, 135, 0.7f, 0.5f, 0xf, 0x8);
            itemGrid[0][15] = new Marker(0, 5, dim, dim, bs, -90, 0.25f, 0, 0x10, 0x8);
            itemGrid[0][16] = new Marker(0, 14, dim, dim, bs, -90, 0.25f, 0, 0x11, 0x8);
            itemGrid[0][17] = new Marker(0, 5000, dim, dim, bs, 180, 0.25f, 0, 0x12, 0x8);
            itemGrid[0][18] = new Marker(0, 3, dim, dim, bs, -90, 0, 0, 0x13, 0x8);
            itemGrid[0][19] = new Marker(0, 5, dim, dim, bs, -90, 0, 0, 0x14, 0x8);
            itemGrid[0][20] = new Marker(0, 6, dim, dim, bs, -90, 0, 0, 0x15, 0x8);
            itemGrid[0][21] = new Marker(0, 8, dim, dim, bs, -90, 0, 0, 0x16, 0x8);
            b.swatchBar.setData(effectList, itemGrid);
            cropState.applyVertices(itemGrid[0]);
            cropStateBackup.applyVertices(itemGrid[0]);
            pieceSet.applyVertices(itemGrid[0]);

            // The slot objects are created here, before initDefaults writes into them.
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Vec3();
            }
            for (int i = 0; i < backupSlots.length; i++) {
                backupSlots[i] = new Vec3();
            }
        }
        if (bottomBar5 == null) {
            int y = screenSize.y - barSize;
            int w = screenSize.x;
            PieceListView v = new PieceListView(this);
            v.listener = this;
            v.setBackgroundColor(Dimens.getSecondaryBaseColor());
            v.setLayoutParams(LayoutHelper.frameParams(0, y, w, barSize));
            int bs = Dimens.getStrokeSmall();
            int dim = EffectTables.getDimColor();
            v.addItems(
                    new StrokeSettings[]{
                            new StrokeSettings(1, 16, 0.65f, -32897, -32897, bs, 0, 0.5f, 0, 0x2),
                            new StrokeSettings(0, 5, 0.85f, dim, dim, bs, -90, 0, 0, 0x2),
                            new StrokeSettings(1, 21, 0.85f, dim, dim, bs, 0, 0.5f, 0, 0x0),
                            new StrokeSettings(1, 15, 0.65f, -16745729, -16745729, bs, 0, 0.5f, 0, 0x2)},
                    new String[]{null, getString(R.string.tool_shape_detail_shape), getString(R.string.tool_shape_detail_color), null},
                    new int[]{thumbSize, (int) (thumbSize * 1.75f), (int) (thumbSize * 1.75f), thumbSize}, Dimens.getLabelTextSize());
            v.setBackgroundColor(EffectTables.getNoneIndex());
            v.arrangeItems(w, spacing, spacing, thumbSize);
            bottomBar5 = v;
            bottomBar5.setOnTouchListener(this);
        }
        if (pickerView == null) {
            int w = screenSize.x;
            ResetBar p = new ResetBar(this);
            p.listener = this;
            p.setBackgroundColor(Color.TRANSPARENT);
            p.setLayoutParams(LayoutHelper.frameParams(0, (int) (spacing * 0.5f), w, thumbSize));
            int da = EffectTables.getDimColor();
            ResetItem resetItem = new ResetItem();
            resetItem.image = BitmapFactory.decodeResource(getResources(), R.mipmap.reset);
            p.setItems(
                    new ResetItem[]{resetItem, new ResetItem(da, da, Dimens.getStrokeSmall())},
                    new String[]{null, null}, new int[]{thumbSize, thumbSize}, (int) (thumbSize * 0.95f));
            pickerView = p;
            Drawable d = LayoutHelper.createShapeDrawable(currentPalette.background);
            if (pickerView.items.size() > 0) {
                pickerView.items.get(0).content.setBackground(d);
            }
        }

        // Every bar starts disabled; the load callbacks enable them once an image is ready.
        setViewsEnabled(false);
    }

    /**
     * true renders the shape layer with ApplyTask; false restores the page 3 snapshot and closes
     * the panel.
     */
    private void applyPreset(boolean animate) {
        setViewsEnabled(false);
        clearEditBuffers();

        if (animate) {
            new ApplyTask(this).execute(new Void[]{null, null, null});
        } else {
            currentPreset = pendingPreset;
            applyEditResult();
        }
    }

    /**
     * Reads the new root size and moves every bottom-anchored bar. The panels sit above
     * bottomBar5, the preview card and menu re-lay out, and the handle overlay is resized and its
     * handles are placed again.
     */
    private void relayout() {
        screenSize.x = rootLayout.getWidth();
        screenSize.y = rootLayout.getHeight();
        layoutInfo.setScreenSize((float) screenSize.x, (float) screenSize.y);
        if (bottomBar4 != null) {
            LayoutHelper.setTopMargin(bottomBar4, screenSize.y - LayoutHelper.getViewHeight(bottomBar4));
        }
        if (bottomBar5 != null) {
            LayoutHelper.setTopMargin(bottomBar5, screenSize.y - LayoutHelper.getViewHeight(bottomBar5));
        }
        if (bannerPanel != null) {
            LayoutHelper.setTopMargin(bannerPanel, screenSize.y - LayoutHelper.getViewHeight(bottomBar5) - LayoutHelper.getViewHeight(bannerPanel));
        }
        if (filterBar != null) {
            LayoutHelper.setTopMargin(filterBar, screenSize.y - LayoutHelper.getViewHeight(bottomBar5) - LayoutHelper.getViewHeight(filterBar));
        }
        if (frameBar != null) {
            LayoutHelper.setTopMargin(frameBar, screenSize.y - LayoutHelper.getViewHeight(bottomBar5) - LayoutHelper.getViewHeight(frameBar));
        }
        if (activeView != null) {
            LayoutHelper.setTopMargin(activeView, screenSize.y - LayoutHelper.getViewHeight(bottomBar5) - LayoutHelper.getViewHeight(activeView));
        }
        if (dialogHost != null) {
            dialogHost.layoutContent(screenSize.x, screenSize.y);
        }
        if (dialog != null) {
            dialog.updateLayout(screenSize.x, screenSize.y);
        }
        if (historyPanel != null) {
            LayoutHelper.setSize(historyPanel, screenSize.x, screenSize.y);
            refreshMode(activeMode);
        }
    }

    /**
     * Requests a photo or brush pass, replacing the pending bits with 2.
     */
    private void setPendingMode(boolean dirty) {
        busy = dirty;
        dirtyFlags = 2;
        runPendingTask();
    }

    private void requestConsent() {
        // Value 3 means a request is already pending or has been made, so repeated calls do
        // nothing until a callback changes the value.
        if (adLoadCount == 3) {
            return;
        }
        adLoadCount = 3;
        String[] publisherIds = {getResources().getString(R.string.AdMob_pub_id)};
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Requests located in the EEA or of unknown location get no ads at all, and
                // everything is released; other locations initialise the ads.
                if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                    releaseAds();
                    adLoadCount = 2;
                } else {
                    initAds();
                    adLoadCount = 1;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                releaseAds();
                adLoadCount = 0;
            }
        });
    }

    /**
     * Shows or hides the main bars, slider panel and filter board together for the comparison
     * view.
     */
    private void setBarsVisibility(int visibility) {
        bottomBar2.setVisibility(visibility);
        bottomBar3.setVisibility(visibility);
        bottomBar4.setVisibility(visibility);
        bannerPanel.setVisibility(visibility);

        filterBar.setVisibility(visibility);
    }

    /**
     * Requests a pass for whatever bits are pending, without adding one.
     */
    private void setDirty(boolean dirty) {
        busy = dirty;
        runPendingTask();
    }

    /**
     * Creates the banner and both interstitials and starts their first loads. The banner retries
     * up to five times with delays of 1000, 1500, 2000, 2500 and 3000 ms; the delay wraps back to
     * 1000 after reaching 10000.
     */
    private void initAds() {
        MobileAds.initialize(this, getResources().getString(
            R.string.banner_ad_unit_id));
        AdView lv_adView = new AdView(this);
        lv_adView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        lv_adView.setAdSize(AdSize.SMART_BANNER);
        lv_adView.setAdListener(new AdListener() {
            private int retryDelay = 1000;
            private int maxRetryDelay = 10000;
            private int retryCount = 0;
            private boolean loaded = false;

            @Override
            public final void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
                adView.setTag(false);
                if(active) {

                    if(retryCount < 5) {
                        boolean b = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                loadBannerAd();
                            }
                        }, retryDelay);
                        if(!b) {
                            loadBannerAd();
                        }
                        retryCount++;
                        retryDelay += 500;
                        if(retryDelay >= maxRetryDelay) {
                            retryDelay = 1000;
                        }
                    } else {
                        active = false;
                        retryCount = 0;
                    }
                }
            }

            @Override
            public final void onAdLoaded() {

                super.onAdLoaded();
                retryDelay = 1000;
                retryCount = 0;
                active = true;
                adView.setTag(true);
                // Only the first successful load adjusts the container to the real ad height,
                // given in dp and multiplied by density, and re-lays out the panels 10 ms later.
                if (!loaded) {
                    loaded = true;
                    if (EffectTables.getPanelHeight(MainActivity.this) != adView
                            .getAdSize().getHeight()) {

                        int lv_h = adView.getAdSize().getHeight();
                        if (lv_h > 0) {
                            LayoutHelper.setHeight(bannerContainer, (int) (lv_h * Dimens.getDensity()));
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (LayoutHelper.hasParent(cameraFragment)) {
                                        cameraFragment.layoutButtons(
                                            LayoutHelper.getViewWidth(cameraFragment),
                                            LayoutHelper.getViewHeight(cameraFragment));
                                    } else {
                                        relayout();
                                    }
                                }
                            }, 10);

                        }
                    }
                }
            }

            @Override
            public final void onAdOpened() {
                super.onAdOpened();
            }
        });
        adView = lv_adView;
        LayoutHelper.addViewSafely(bannerContainer, adView);
        updateBannerHeight();

        loadBannerAd();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id_01));
        // The first interstitial retries every 5 seconds up to five times and reloads itself after
        // each close.
        interstitialAd.setAdListener(new AdListener() {
            private int delay = 5000;
            private int maxDelay = 10000;
            private int retryCount = 0;

            @Override
            public final void onAdClosed() {

                super.onAdClosed();
                loadFirstInterstitialAd();
            }

            @Override
            public final void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
                if(adsEnabled) {

                    if(retryCount < 5) {
                        boolean b = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                loadFirstInterstitialAd();
                            }
                        }, delay);
                        if(!b) {
                            loadFirstInterstitialAd();
                        }
                        retryCount++;
                    } else {
                        adsEnabled = false;
                        retryCount = 0;
                    }
                }
            }

            @Override
            public final void onAdLoaded() {

                super.onAdLoaded();
                delay = 5000;
                retryCount = 0;
                adsEnabled = true;
            }
        });
        loadFirstInterstitialAd();
        interstitialAd2 = new InterstitialAd(this);
        interstitialAd2.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id_02));
        interstitialAd2.setAdListener(new AdListener() {
            private int delay = 30000;
            private int maxDelay = 10000;
            private int retryCount = 0;

            @Override
            public final void onAdClosed() {
                super.onAdClosed();
                loadSecondInterstitialAd();
            }

            @Override
            public final void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
                if(consentGiven) {

                    if (retryCount < 5) {
                        boolean b = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                loadSecondInterstitialAd();
                            }
                        }, delay);
                        if(!b) {
                            loadSecondInterstitialAd();
                        }
                        retryCount++;
                    } else {
                        consentGiven = false;
                        retryCount = 0;
                    }
                }
            }

            @Override
            public final void onAdLoaded() {
                super.onAdLoaded();
                delay = 30000;
                retryCount = 0;
                consentGiven = true;
            }
        });
        loadSecondInterstitialAd();
    }

    /**
     * Bit 4 removes the cover and stops. Bit 1 creates a new cover directly after the camera, and
     * bit 2 fades it out over 600 ms and removes it. For example, 2 alone fades an existing cover
     * and 3 creates one and fades it right away.
     */
    private void updateOverlay(final int ovId) {
        if((ovId & 4) != 0) {
            LayoutHelper.detachFromParent(overlayView);
            overlayView = null;
            return;
        }

        if((ovId & 1) != 0) {
            LayoutHelper.detachFromParent(overlayView);
            overlayView = new View(this);
            FrameLayout.LayoutParams x = new FrameLayout.LayoutParams(screenSize.x,screenSize.y);
            overlayView.setLayoutParams(x);
            overlayView.setBackgroundColor(EffectTables.getNoneValue());
            LayoutHelper.addViewAfter(rootLayout, overlayView, camera);
        }

        if ((ovId & 2) != 0 && overlayView != null) {
            List<Animator> anims = new ArrayList<Animator>();
            anims.add(ObjectAnimator.ofFloat(overlayView, "alpha",
                                             new float[] { 0.f }));
            AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(600);
            animSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationCancel(Animator animation) {
                    LayoutHelper.detachFromParent(overlayView);
                    onOverlayFaded();
                }

                @Override
                public final void onAnimationEnd(Animator animation) {
                    LayoutHelper.detachFromParent(overlayView);
                    onOverlayFaded();
                }
            });
            animSet.playTogether(anims);
            animSet.start();
        }
    }

    private void setRefreshPending(boolean pending) {
        busy = pending;
        dirtyFlags |= 0x2;
        runPendingTask();
    }

    /**
     * The panel height is in dp; multiplying by density gives pixels.
     */
    private void updateBannerHeight() {
        int height = EffectTables.getPanelHeight(this);
        LayoutHelper.setHeight(bannerContainer, (int) (height * Dimens.getDensity()));
    }

    /**
     * Only write permission is checked. When granted, the request code selects the action;
     * otherwise the permission is requested with the same code.
     */
    private void onPermissionResult(int id) {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {

            switch (id) {
                case 1002:
                    pickImage(true);
                    break;
                case 1003:
                    pickImage(false);
                    break;
                case 1004:
                    launchCamera();
                    break;
                case 1005:
                    continueWithStorage();
                    break;
                case 1006:
                    loadPendingImage();
                    break;
            }
        } else {
            requestStoragePermission(id);
        }
    }

    /**
     * false shows the after-save overlay, starting from alpha 0; true hides it and removes it when
     * the animation ends.
     */
    private void animateOverlay(boolean in) {
        if(!in) {
            View[] viewsToHide = new View[] { zoomHelper };
            int[] colorsToHide = new int[] { 0x2 };
            zoomHelper.setAlpha(0.f);
            ViewAnimator
                .animateViews(rootLayout, dialogHost, screenSize, true, 200, viewsToHide, colorsToHide, null, null, new ViewAnimator() {
                    @Override
                    public final void onFinished() {
                    }
                });

        } else {
            View[] viewsToHide = new View[] { zoomHelper };
            int[] colorsToHide = new int[] { 0x2 };
            ViewAnimator
                .animateViews(rootLayout, dialogHost, screenSize, true, 200, null, null,viewsToHide, colorsToHide, new ViewAnimator() {
                    @Override
                    public final void onFinished() {
                        if (zoomHelper != null) {
                            LayoutHelper.detachFromParent(zoomHelper);
                            zoomHelper.listener = null;
                            removeOverlay();
                        }
                    }
                });
        }
    }

    /**
     * Clears the listeners before dropping the ads, so no callbacks reach the activity later.
     */
    private void releaseAds() {
        if(adView != null) {
            LayoutHelper.detachFromParent(adView);
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
        if(interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        if(interstitialAd2 != null) {
            interstitialAd2.setAdListener(null);
            interstitialAd2 = null;
        }
    }

    private void requestStoragePermission(int id) {

        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                id);
    }

    /**
     * Requests carry a G content rating and register test devices. NON_PERSONALIZED adds the npa
     * extra, and any other status returns null, which the load methods skip.
     */
    private AdRequest buildAdRequest() {
        AdRequest lv_adReq = null;
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        switch(consentStatus) {

            case PERSONALIZED: {
                    lv_adReq = new AdRequest.Builder().
                        addNetworkExtrasBundle(AdMobAdapter.class, extras).
                        addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").
                        addTestDevice("FC3DBAB8428B3BB008E579F5C8028307").
                        addTestDevice("FC9D94FDE03DD3AF1BB03B2C965FFC87").
                        addTestDevice("055A913F4A06D2FE7112A4E103E508D0").
                        addTestDevice("30D97822D8608E43A50DDB952EE57FC8").
                        addTestDevice("17E6B263D09A8D359FC1AA24ACB78D68").
                        addTestDevice("6CF91C9694719E91731C714C53D7AAB0").
                        addTestDevice("17E6B263D09A8D359FC1AA24ACB78D68").
                        addTestDevice("BCB17060EA1169383A9A656F4B38C3E0").
                        addTestDevice("35D1DAE91CF5527B26233663D26264AD").
                        build();
                }
                break;
            case NON_PERSONALIZED: {
                    Bundle extras2 = new Bundle();
                    extras2.putString("npa", "1");
                    lv_adReq = new AdRequest.Builder().
                        addNetworkExtrasBundle(AdMobAdapter.class, extras).
                        addNetworkExtrasBundle(AdMobAdapter.class, extras2).
                        addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").
                        addTestDevice("35D1DAE91CF5527B26233663D26264AD").
                        build();
                }
                break;

            default:
                break;
        }
        return lv_adReq;
    }

    /**
     * Selects a detail variant: it updates the reset row, moves the handles and requests a pass.
     */
    private void setFirstMode(int v) {
        colorState.flags = v;
        handleActionResult(activeMode, currentStep, colorState.flags);
        transitionLayers(activeMode, currentStep, colorState.flags);
        refreshMode(activeMode);
        setRefreshPending(false);
    }

    /**
     * Applies a tile value to the committed filter and shows the formatted value on the board
     * tile.
     */
    private void notifyStatus(int idx, int base) {
        ToolParams togType = new ToolParams();
        String s = togType.applyParamAndFormat(handleA, filterStates[cursor.mode],
            EffectTables.getFilterOrder(cursor.mode), idx, base, false);
        if(s != null) {
            filterBar.setTileText(idx, s);
        }
    }

    private void loadBannerAd() {
        if(adView != null) {
            AdRequest adReq = buildAdRequest();
            if(adReq != null) {
                adView.loadAd(adReq);
            }
        }
    }

    /**
     * Follows each handleActionResult: in the shape mode the shape layer (page 3) shows only while
     * a shape is chosen.
     */
    private void transitionLayers(int mode, int step, int value) {
        if (mode == 6) {
            switchCamera(EffectTables.getIdMap(value));
        }
    }

    private void switchCamera(final int i) {

        // Page 3, the shape layer, is hidden only while no shape is chosen (-1).
        camera.setPageSelected(3,  i == -1);
    }

    private void sendCommand(int idx, int base) {
        ToolParams togType = new ToolParams();
        String s = togType.formatSliderValue(mSecondaryState, idx,base);
        if(s != null) {
            bannerPanel.setItemText(idx, s);
        }
    }

    private void loadFirstInterstitialAd() {
        if(interstitialAd != null) {
            AdRequest adReq = buildAdRequest();
            if(adReq != null) {
                interstitialAd.loadAd(adReq);
            }
        }
    }

    /**
     * Selects a shape in the working state, updates page 3 visibility and moves the handles,
     * without rendering.
     */
    private void setSecondMode(int v) {
        colorState.level = v;
        handleActionResult(activeMode, previousFilterIndex, colorState.level);
        transitionLayers(activeMode, previousFilterIndex, colorState.level);
        refreshMode(activeMode);
    }

    /**
     * Same as notifyStatus, but it edits the working brush and segment of the detail panel and
     * writes to frameBar.
     */
    private void notifyResult(int idx, int base) {
        ToolParams togType = new ToolParams();
        int order = EffectTables.getFilterOrder(cursor.mode);
        String s = togType.applyParamAndFormat(handleB, baseState,
            order,
            idx,base,true);
        if(s != null) {
            frameBar.setTileSubtext(idx,s);
        }
    }

    /**
     * Builds the shape panel's cells for tab itemId and returns the panel height used to place it
     * above bottomBar5.
     */
    private int layoutItems(int itemId) {
        ToolParams togType = new ToolParams();
        int k = EffectTables.getCategory(cropRegion.source);
        PanelData wrapper = togType.buildToolItems(this,
            itemId, cropRegion, colorState.level, pieceSet, scale, k, pickItem(k, backupSlots));
        int j = activeView.layoutCells(wrapper.count, wrapper.items, screenSize.x);
        for(int i = 0; i < wrapper.count; i++) {
            activeView.setCellLabel(i, wrapper.titles[i]);
            activeView.setCellText(i, wrapper.subtitles[i]);
        }
        activeView.slideTo(wrapper.count);
        return j;
    }

    private void loadSecondInterstitialAd() {
        if(interstitialAd2 != null) {
            AdRequest adReq = buildAdRequest();
            if(adReq != null) {
                interstitialAd2.loadAd(adReq);
            }
        }
    }

    /**
     * Mode 5 shows frameBar only for state 1. Mode 6 highlights item 1 for state 1 and item 2 for
     * state 2, and any other state hides the panel. Both then refresh the reset row and page 3.
     */
    private void updateLayoutForMode(int mode, int state) {
        switch (mode) {
            case 5:
                LayoutHelper.addViewAfter(rootLayout, pickerView,
                        historyPanel);
                LayoutHelper.addViewAfter(rootLayout, frameBar, historyPanel);
                if (state != 1) {
                    bottomBar5.setItemColor(1, currentPalette.primary);
                    frameBar.setVisibility(View.INVISIBLE);

                    LayoutHelper.detachFromParent(pickerView);
                    LayoutHelper.detachFromParent(frameBar);
                } else {
                    bottomBar5.setItemColor(1, currentPalette.accent);
                    frameBar.setVisibility(View.VISIBLE);
                }
                handleActionResult(activeMode, currentStep, colorState.flags);
                transitionLayers(activeMode, currentStep, colorState.flags);
                break;
            case 6:
                LayoutHelper.addViewAfter(rootLayout, pickerView, historyPanel);
                LayoutHelper.addViewAfter(rootLayout, activeView, historyPanel);
                switch(state) {
                    default:
                        bottomBar5.setItemColor(2, currentPalette.primary);
                        bottomBar5.setItemColor(1, currentPalette.primary);
                        activeView.setVisibility(View.INVISIBLE);
                        LayoutHelper.detachFromParent(pickerView);
                        LayoutHelper.detachFromParent(activeView);
                        break;
                    case 1:
                        bottomBar5.setItemColor(2, currentPalette.primary);
                        bottomBar5.setItemColor(1, currentPalette.accent);
                        activeView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        bottomBar5.setItemColor(2, currentPalette.accent);
                        bottomBar5.setItemColor(1, currentPalette.primary);
                        activeView.setVisibility(View.VISIBLE);
                        break;
                }
                handleActionResult(activeMode, previousFilterIndex, colorState.level);
                transitionLayers(activeMode, previousFilterIndex, colorState.level);
                break;
        }
    }

    /**
     * Shown when a permission is refused; its button opens this app's system settings page.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this,R.style.XPAAlertDialogStyle);
        AlertDialog alertDialog = builder.setTitle(getString(R.string.title_permissions_setting)).
            setMessage(getString(R.string.msg_permissions_setting)).
            setPositiveButton(getString(R.string.button_setting), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(final DialogInterface dialogInterface, final int i) {


                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                    intent.setData(uri);
                    MainActivity.this.startActivity(intent);

                }
            }).
            setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(final DialogInterface dialogInterface, final int i) {

                    /* Nothing to do here, just let the dialog be dismissed. */
                }
            }).
            show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
    }

    /**
     * Places the overlay handles for the current panel, converting image to screen units with zoom
     * * scale1024. Mode 5 uses state 1001 for filters 14 to 16 or when the brush source's level is
     * above 1, and -1 otherwise.
     */
    private void refreshMode(int mode) {
        ToolParams togType = new ToolParams();
        switch (mode) {
            case 5:
                int state = -1;
                switch (cursor.mode) {
                    case 14:
                    case 15:
                    case 16:
                        state = 1001;
                        break;
                    default:
                        if (1 >= EffectTables.getLevelForValue(handleB.source)) {
                            break;
                        }

                        state = 1001;
                        break;
                }
                togType.updateBrushRectForType(historyPanel, handleB, camera.getZoom() * layoutInfo.scale1024,
                    camera.getPosition(), state);
                break;
            case 6:
                switch (activeView.mode) {
                    case 0:
                        togType.updateBrushRect(
                            historyPanel,
                            cropRegion,
                            camera.getZoom() * layoutInfo.scale1024, camera.getPosition());
                        break;
                    case 1:
                        togType.updateHighlightRect(
                            historyPanel,
                            colorState.level,
                            pieceSet,
                            camera.getZoom() * layoutInfo.scale1024, camera.getPosition());
                        break;
                }
                break;
        }
    }

    private void handleModeChange(int mode, int value) {
        switch(mode) {
            default:
                break;
            case 5:
                int lv_newVal = -1;
                // Tapping the open tab closes it: with currentStep 1, value 1 gives -1; with
                // currentStep -1, value 1 opens it again.
                if(value == 1 && currentStep != 1) {
                    previousStep = 1;
                    lv_newVal = 1;
                }
                currentStep = lv_newVal;
                updateLayoutForMode(mode,currentStep);
                refreshMode(activeMode);
                historyPanel.showHandlesDelayed(300);
                break;
            case 6:
                lv_newVal = -1;
                switch(value) {
                    default:
                        break;
                    case 1:
                        if(filterIndex != 1) {
                            previousFilterIndex = 1;
                            lv_newVal = 1;
                        }
                        break;
                    case 2:
                        if(filterIndex != 2) {
                            previousFilterIndex = 2;
                            lv_newVal = 2;
                        }
                        break;
                }
                // The shape tabs toggle the same way: tapping tab 2 while it is open sets
                // filterIndex to -1.
                filterIndex = lv_newVal;
                updateLayoutForMode(mode,filterIndex);
                refreshMode(mode);
                historyPanel.showHandlesDelayed(300);
                break;
        }
    }

    /**
     * Creates the start panel when none exists; restoreState decides whether a saved session is
     * offered. The main bars are removed in any case.
     */
    private void initCamera() {
        if (cameraFragment == null) {
            camera.resetPages();
            setViewsEnabled(false);
            ToolPanels togType = new ToolPanels();
            boolean isSel = restoreState();
            cameraFragment = togType.createIconPanel(this, LayoutHelper.getViewWidth(rootLayout), LayoutHelper.getViewHeight(rootLayout), isSel);
            LayoutHelper.addViewSafely(rootLayout, cameraFragment);
        }
        LayoutHelper.detachFromParent(bottomBar2);
        LayoutHelper.detachFromParent(bottomBar3);
        LayoutHelper.detachFromParent(bottomBar4);
    }

    private void applyModeChange(int newMode) {
        switch (newMode) {
            case 5:
                // Layer defaults are copied at the default level from defaultState into
                // previewBuffer before the mode refresh, so the refreshed views show the reset
                // values.
                ToolParams.copyShapeParams(EffectTables.getDefaultLevel(), previewBuffer, defaultState);
                refreshMode(newMode);
                setRefreshPending(false);
                break;
            case 6:
                if (activeView.mode != 1) {
                    break;
                }
                ToolParams.copyShapeRectParams(colorState.level, pieceSet, defaultPieces);
                refreshMode(newMode);
                // Bit 4 of dirtyFlags marks a piece change, the same bit set by the other piece
                // edits in onPieceChosen, onResetBarClick and onChanged.
                dirtyFlags |= 4;
                setDirty(false);
                break;
            default:
                break;
        }
    }

    /**
     * Saves the editing state, a version file and the settings, so restoreState and loadState can
     * rebuild the session later.
     */
    private void saveState() {
        jp.eltabex.android.filter.StateFile.saveState(this, EffectTables.getFileDirName(3), layoutInfo, cursor,
                currentState, filterStates, cropState, handleA, handleC, slots);
        jp.eltabex.android.filter.StateFile.writeVersion(this, EffectTables.getFileDirName(1));
        effectConfig.save(this, EffectTables.getFileDirName(0));
    }

    /**
     * -1 and 0 apply the flags of the working segment; only 0 also re-renders page 1.
     */
    private void applyCameraSettings(int result) {
        switch (result) {
            case -1:
            case 0:
                jp.eltabex.android.filter.EffectApplier.applyFlags(camera, baseState);
                if (result == 0) {
                    camera.setPageFlag(1, 2);
                    camera.scheduleRender();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the start panel. It is inserted at index 0 of the back view, below the editor.
     * source 1 slides the editor and preview card out to the right; source 0 slides the menu out
     * instead. Both end in resetAfterAnimation.
     */
    private void showPreview(int source) {
        setViewsEnabled(false);
        
        boolean restored = restoreState();
        cameraFragment = ToolPanels.createIconPanel(this, LayoutHelper.getViewWidth(rootLayout), LayoutHelper.getViewHeight(rootLayout),
                restored);
        LayoutHelper.addViewAt((FrameLayout) findViewById(jp.eltabex.android.wataamecamera.R.id.mainBackView),
                cameraFragment, 0);
        LayoutHelper.detachFromParent(bottomBar2);
        LayoutHelper.detachFromParent(bottomBar3);
        LayoutHelper.detachFromParent(bottomBar4);
        if (source != 0) {
            LayoutHelper.setEnabledState(camera, false);
            setViewsEnabled(false);
            float width = LayoutHelper.getViewWidth(rootLayout);
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootLayout, "translationX", new float[]{0.0F, width});
            animator.setDuration(300L);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(dialogHost, "translationX", new float[]{0.0F, width});
            animator2.setDuration(300L);
            List<Animator> list = new ArrayList<>();
            list.add(animator);
            list.add(animator2);
            AnimatorSet set = new AnimatorSet();
            set.addListener(new MainActivityAnimatorListener(this));
            set.playTogether(list);
            set.start();
            return;
        }
        jp.eltabex.android.filter.MenuSlider slider = this.dialog;
        float translationX = slider.contentLayout.getTranslationX();
        float width = LayoutHelper.getViewWidth(slider.parent);
        ObjectAnimator animator = ObjectAnimator.ofFloat(slider.contentLayout, "translationX",
                new float[]{translationX, width});
        animator.setDuration(300L);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(slider.shadowView, "translationX",
                new float[]{translationX - slider.buttonOffset, width - slider.buttonOffset});
        animator2.setDuration(300L);
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(slider.menuView, "translationX", new float[]{0.0F, width});
        animator4.setDuration(250L);
        List<Animator> list = new ArrayList<>();
        list.add(animator);
        list.add(animator2);
        list.add(animator4);
        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slider.clearViews();
                resetAfterAnimation(MainActivity.this);
            }
        });
        set.playTogether(list);
        set.start();
    }

    /**
     * Checks the saved session file and deletes it when it does not verify, so the start panel
     * does not offer a broken session.
     */
    private boolean restoreState() {
        boolean restored = false;
        try {
            restored = jp.eltabex.android.filter.StateFile.saveAndVerify(this, EffectTables.getFileDirName(3), null,
                    layoutInfo, cursor, currentState, filterStates, cropState, handleA, handleC, slots);
        } catch (Exception e) {}
        if (!restored) {
            deleteFile(EffectTables.getFileDirName(3));
        }
        return restored;
    }

    private boolean loadState() {
        jp.eltabex.android.drawing.PixelBuffer sourceSize = new jp.eltabex.android.drawing.PixelBuffer();
        jp.eltabex.android.drawing.PixelBuffer imageSize = new jp.eltabex.android.drawing.PixelBuffer();
        jp.eltabex.android.drawing.PixelBuffer outputSize = new jp.eltabex.android.drawing.PixelBuffer();
        // Defaults are set first, so fields not present in the saved state start from defaults of
        // the loaded sizes.
        initDefaults();
        jp.eltabex.android.drawing.PixelBuffer savedSize = new jp.eltabex.android.drawing.PixelBuffer();
        boolean loaded = jp.eltabex.android.filter.StateFile.saveAndVerify(this, EffectTables.getFileDirName(3), savedSize,
                layoutInfo, cursor, currentState, filterStates, cropState, handleA, handleC, slots);
        if (loaded) {
            // The saved image is scaled into a size1024 buffer, and the two other layers get
            // size1024Alt dimensions for the renderer.
            sourceSize.allocate(layoutInfo.size1024.x, layoutInfo.size1024.y, 4);
            imageSize.width = layoutInfo.size1024Alt.x;
            imageSize.height = layoutInfo.size1024Alt.y;
            outputSize.width = layoutInfo.size1024Alt.x;
            outputSize.height = layoutInfo.size1024Alt.y;
            jp.eltabex.android.drawing.BlurUtils.scaleInto(this, sourceSize, savedSize);
            new jp.eltabex.android.filter.PieceColors();
            PieceSet pieces;
            PieceSet copy = pieces = new PieceSet();
            cropState.copyTo(copy);
            // The working copy is reset to scale 1.0 so the render setup does not apply the saved
            // piece scale a second time; cropState itself keeps its scale.
            copy.background.alpha = 1.0F;
            int flags = (currentState.getChangedFlags() | effectSettings[cursor.mode].colors | 0x8000) & ~0x20;
            int[] frameColors = jp.eltabex.android.filter.PieceColors.resolveColorsFor(handleA,
                    effectSettings[cursor.mode]);
            int[] shapeColors = jp.eltabex.android.filter.PieceColors.resolveColors(handleC);
            int shapeType;
            int type = shapeType = EffectTables.getCategory(handleC.source);
            // The same layoutInfo.scale value is passed for both the horizontal and
            // vertical scale, so rendering keeps the aspect ratio.
            jp.eltabex.android.filter.ImageEffects.renderTwoLayers(this, sourceSize, imageSize, outputSize, cursor.mode,
                    flags, currentState, filterStates[cursor.mode], effectSettings[cursor.mode], handleA,
                    frameColors, cursor.level, pieces, shapeColors, handleC,
                    EffectTables.getGradationIcon(cursor.mode),
                    EffectTables.getDefaultParams(cursor.mode),
                    EffectTables.getLevelType(handleC.source), EffectTables.getExtraParams(handleC.source),
                    shapeType, pickItem(type, slots), layoutInfo.sizeSmall, layoutInfo.sizeSmall,
                    cacheA, cacheB);
            configureTrimming(sourceSize, imageSize, outputSize);
            // The camera is bound after configureTrimming, so it receives the new sizes. Frame and
            // color state are bound on slot 0, and the pieces on the selected shape slot.
            jp.eltabex.android.filter.EffectApplier.applyEffectLayer(camera, 0, effectSettings[cursor.mode], currentState,
                    filterStates[cursor.mode]);
            jp.eltabex.android.filter.EffectApplier.applyMaterial(camera, cursor.level, cropState, handleC);
            switchCamera(EffectTables.getIdMap(cursor.level));
        }
        return loaded;
    }

    /**
     * Resets every edit setting for the current sizes. With a 1024 by 768 output, layerSize and
     * pieceSize are 1024 / 2.5 = 409.6, and both brushes are centered at (512, 384).
     */
    private void initDefaults() {
        new jp.eltabex.android.filter.PieceLayout();
        cursor.flags = 0;
        int width = layoutInfo.size1024Alt.x;
        int height = layoutInfo.size1024Alt.y;
        Math.max(layoutInfo.size1024Alt.x, layoutInfo.size1024Alt.y);
        float longSide = Math.max(width, height);
        Math.max(layoutInfo.size512.x, layoutInfo.size512.y);
        Math.max(layoutInfo.size512Alt.x, layoutInfo.size512Alt.y);
        layerSize = longSide / 2.5F;
        pieceSize = layerSize;
        jp.eltabex.android.filter.PieceLayout.layoutBoard(defaultState, width, height, layerSize);
        defaultState.copyTo(previewBuffer);
        jp.eltabex.android.filter.PieceLayout.layoutPieces(defaultPieces, width, height, pieceSize);
        defaultPieces.copyTo(cropState);
        jp.eltabex.android.filter.PieceLayout.applyTileShading(frameDefaults, longSide);
        for (int i = 0; i < filterStates.length; i++) {
            frameDefaults[i].copyFrom(filterStates[i]);
        }
        jp.eltabex.android.filter.PieceLayout.resetTint(currentState);
        // All three slots start at the center, 0.5 by 0.5 in relative coordinates.
        for (int i = 0; i < 3; i++) {
            slots[i].first = 0.5F;
            slots[i].second = 0.5F;
        }
        handleA.level = 0.3F;
        handleA.levelAlt = 0.8F;
        float centerX = handleA.offset = width * 0.5F;
        float centerY = handleA.spread = height * 0.5F;
        handleC.level = 0.2F;
        handleC.levelAlt = 0.8F;
        handleC.offset = centerX;
        handleC.spread = centerY;
        cursor.level = 0;
        handleC.source = 0;
        handleC.target = 5;
        handleC.scale = 45.0F;
        handleC.mode = 0;
        cursor.mode = EffectTables.findFilterIndex();
        handleA.source = 0;
        handleA.target = 4;
        handleA.scale = 45.0F;
        handleC.mode = 0;
    }

    /**
     * Only the tint and filter panels are closed here; the detail and shape panels close through
     * their own bars, and the queued action waits until then.
     */
    private void closeCurrentPanel() {
        switch (activeMode) {
            case 3:
                finishTintWhenIdle();
                break;
            case 4:
                waitForFinish();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the menu slider over the back view and marks activeMode 1.
     */
    private void openMenuSlider() {
        activeMode = 1;
        FrameLayout layout = (FrameLayout) findViewById(jp.eltabex.android.wataamecamera.R.id.mainBackView);
        dialog = new jp.eltabex.android.filter.MenuSlider(this, layout, rootLayout, effectConfig);
        dialog.listener = this;
        dialog.slideMenu(false, true);
    }

    /**
     * Waits for running passes, then saves the state and finishes the activity with all controls
     * disabled.
     */
    private void finishWhenIdle() {
        while (true) {
            showProgress(false, getString(jp.eltabex.android.wataamecamera.R.string.msg_finishing));
            // 処理中なら100ms後に再確認
            if (mode != 0) {
                if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity.this.finishWhenIdle();
                    }
                }, 100L)) {
                    // If the retry could not be posted, the loop continues only when DelayUtils
                    // allows it; otherwise the views are enabled again and finishing is abandoned.
                    if (jp.eltabex.android.settings.DelayUtils.pauseBriefly()) {
                        continue;
                    }
                    showProgress(true, null);
                }
                return;
            }
            setViewsEnabled(false);
            LayoutHelper.setEnabledState(camera, false);
            saveState();
            finish();
            return;
        }
    }

    @Override
    public final void onItemPicked() {
        LayoutHelper.detachFromParent(bottomBar2);
        LayoutHelper.detachFromParent(bottomBar4);
        camera.setTouchEnabled(false);
    }

    @Override
    public final void onItemChanged(int group, int item) {
        sendCommand(group, item);
        finishEditing(activeMode, true);
    }

    @Override
    public final void onValueChanged(int group, int item, boolean completed) {
        // Only a valid group and item of the swatch table are accepted; they select the shape and
        // refresh the panel height.
        if (group >= 0 && group < EffectTables.getGroupCount() && item >= 0 && item < EffectTables.getGroupValue(group)) {
            pieceSet.layer = group;
            pieceSet.flags = item;
            setSecondMode(item);
            int panelHeight = layoutItems(activeView.mode);
            LayoutHelper.setTopMarginAndHeight(activeView, screenSize.y - panelHeight - LayoutHelper.getViewHeight(bottomBar5),
                    panelHeight);
            if (!completed) {
                historyPanel.showHandlesDelayed(500);
            }
            dirtyFlags |= 4;
            setDirty(completed);
        }
    }

    @Override
    public final void onPieceSelected(int index, boolean isDoubleTap) {
        // A double tap on the variant that is already selected is ignored; any other cursor is
        // applied and editing finishes.
        if (index != handleA.target || !isDoubleTap) {
            handleA.target = index;
            updateButtons();
            finishEditing(-1, isDoubleTap);
        }
    }

    /**
     * Session panel callbacks, identified by tag 1. -3 re-enables the panel and -2 arrives after
     * it closed, when choice 0 (load) starts the session load. Other values record the choice and
     * close the panel; choice 1 first asks for confirmation.
     */
    @Override
    public final void onAction(jp.eltabex.android.layout.ActionPanel panel, int result) {
        if (cropHandler == null) {
            return;
        }
        switch (result) {
            case -3:
                panel.setEnabled(true);
                return;
            case -2:
                {
                    int previous = panel.pendingId;
                    LayoutHelper.detachFromParent(cropHandler);
                    cropHandler.listener = null;
                    cropHandler = null;
                    if (((Integer) panel.getTag()).intValue() == 1 && previous == 0) {
                        startLoadTask();
                    }
                    return;
                }
            default:
                if (((Integer) panel.getTag()).intValue() == 1) {
                    panel.pendingId = result;
                    switch (result) {
                        case -1:
                        case 0:
                        case 2:
                            cropHandler.setEnabled(false);
                            cropHandler.animateTransition(false);
                            break;
                        case 1:
                            showConfirmDialog(getResources()
                                    .getString(jp.eltabex.android.wataamecamera.R.string.session_msg_remove_title),
                                    getResources()
                                    .getString(jp.eltabex.android.wataamecamera.R.string.session_msg_remove),
                                    getResources()
                                    .getString(jp.eltabex.android.wataamecamera.R.string.session_title_remove),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.clearSessionState();
                                    MainActivity.this.camera.resetPages();
                                    if (MainActivity.this.cameraFragment != null) {
                                        MainActivity.this.cameraFragment.fadeOutSession();
                                    }
                                    MainActivity.this.cropHandler.setEnabled(false);
                                    MainActivity.this.cropHandler.animateTransition(false);
                                }
                            }, getResources().getString(jp.eltabex.android.wataamecamera.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {}
                            });
                            break;
                        default:
                            break;
                    }
                }
                return;
        }
    }

    @Override
    public final void onItemClick(ResetBar bar, int index) {
        if (bar == pickerView) {
            switch (activeMode) {
                case 5:
                    switch (index) {
                        case 0:
                            applyModeChange(activeMode);
                            return;
                        case 1:
                            {
                                EffectTables.getDefaultLevel();
                                EffectTables.getDefaultLevel();
                                handleActionResult(activeMode, currentStep, colorState.flags);
                                setRefreshPending(false);
                                return;
                            }
                        default:
                            return;
                    }
                case 6:
                    switch (index) {
                        case 0:
                            applyModeChange(activeMode);
                            return;
                        case 1:
                            {
                                // 表示状態を切り替え
                                int state = pieceSet.getFlag(colorState.level) != 0 ? 0 : 1;
                                pieceSet.setFlag(state, colorState.level);
                                handleActionResult(activeMode, previousFilterIndex, colorState.level);
                                dirtyFlags |= 4;
                                setDirty(false);
                                return;
                            }
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public final void onChanged(PieceState2 bar, boolean completed) {
        switch (activeMode) {
            case 5:
                applyCropRect(activeMode, bar.bounds, bar.rotation);
                setRefreshPending(completed);
                break;
            case 6:
                switch (activeView.mode) {
                    case 0:
                        applyCropRect(activeMode, bar.bounds, bar.rotation);
                        dirtyFlags |= 2;
                        setDirty(completed);
                        return;
                    case 1:
                        applyCropRect(activeMode, bar.bounds, bar.rotation);
                        dirtyFlags |= 4;
                        setDirty(completed);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public final void onItemClick(PieceListView bar, int index) {
        // Bit 1 of busyFlags blocks all list clicks while a task is running.
        if ((busyFlags & 1) != 0) {
            return;
        }
        if (bar == bottomBar4) {
            switch (index) {
                case 0:
                    {
                        int current = this.activeMode;
                        // Opening a different panel while another is open only records pendingAction
                        // and closes the current one; the new panel is opened later from that
                        // pending value.
                        if (current != 0 && current != 3) {
                            pendingAction = 3;
                            closeCurrentPanel();
                            return;
                        }
                        if (bannerPanel.getParent() == null) {
                            openTintAction();
                            return;
                        }
                        finishTintWhenIdle();
                        break;
                    }
                case 1:
                    {
                        int current = this.activeMode;
                        if (current != 0 && current != 4) {
                            pendingAction = 4;
                            closeCurrentPanel();
                            return;
                        }
                        if (filterBar.getParent() == null) {
                            finishSession();
                            return;
                        }
                        waitForFinish();
                        return;
                    }
                case 2:
                    {
                        int current = this.activeMode;
                        if (current != 0 && current != 6) {
                            pendingAction = 6;
                            closeCurrentPanel();
                            break;
                        }
                        if (bannerPanel.getParent() == null) {
                            openShapeAction();
                            return;
                        }
                        break;
                    }
                case 3:
                    // Bit 2 of busyFlags blocks starting a capture on its own, without blocking
                    // other clicks.
                    if ((busyFlags & 2) != 0) {
                        return;
                    }
                    if (this.activeMode != 0) {
                        pendingAction = 7;
                        closeCurrentPanel();
                        return;
                    }
                    startCapture();
                    return;
                default:
                    break;
            }
            return;
        }
        // Detail panel: item 0 applies, item 3 discards and item 1 toggles the tiles. Shape panel:
        // item 0 applies, item 3 discards, and items 1 and 2 switch tabs.
        if (bar == bottomBar5) {
            switch (this.activeMode) {
                case 5:
                    if (index != 3) {
                        switch (index) {
                            case 0:
                                startEditEnabledWhenIdle();
                                return;
                            case 1:
                                {
                                    EffectTables.getDefaultLevel();
                                    handleModeChange(this.activeMode, index);
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                    startEditDisabledWhenIdle();
                    break;
                case 6:
                    switch (index) {
                        case 0:
                            startAdjustEnabledWhenIdle();
                            return;
                        case 1:
                            {
                                activeView.setMode(1);
                                int panelHeight = layoutItems(1);
                                LayoutHelper.setTopMarginAndHeight(activeView,
                                        screenSize.y - panelHeight - LayoutHelper.getViewHeight(bottomBar5), panelHeight);
                                handleModeChange(this.activeMode, index);
                                return;
                            }
                        case 2:
                            if (EffectTables.getIdMap(colorState.level) != -1) {
                                activeView.setMode(0);
                                int panelHeight = layoutItems(0);
                                LayoutHelper.setTopMarginAndHeight(activeView,
                                        screenSize.y - panelHeight - LayoutHelper.getViewHeight(bottomBar5), panelHeight);
                                handleModeChange(this.activeMode, index);
                                return;
                            }
                            Toast.makeText(this,
                                    getString(jp.eltabex.android.wataamecamera.R.string.msg_shape_detail_shape_none_cannot_use_color),
                                    0).show();
                            return;
                        case 3:
                            startAdjustDisabledWhenIdle();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean onEvent(int command) {
        switch (command) {
            case 2:
                {
                    int current = this.activeMode;
                    break;
                }
            case 3:
                finishEditing(0, false);
                break;
            case 6:
                switch (this.activeMode) {
                    case 3:
                        finishTintWhenIdle();
                        return true;
                    case 4:
                        waitForFinish();
                        return true;
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    @Override
    public final void onDragStart() {
        LayoutHelper.detachFromParent(bottomBar5);
        LayoutHelper.detachFromParent(pickerView);
        LayoutHelper.detachFromParent(bottomBar3);
        switch (activeMode) {
            case 5:
                LayoutHelper.detachFromParent(frameBar);
                break;
            case 6:
                LayoutHelper.detachFromParent(activeView);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onPageClick(final int i)
    {
        if(i==1){
            try {
                ImageSlot slot = this.adController;

                CropView view = this.overlay;

                RectF rect = view.cropOverlay.getCropRect();
                RectF rect2 = view.cropOverlay.getBounds();

                // true when the crop rectangle is not the whole image
                slot.selected = rect.left != rect2.left || rect.top != rect2.top || rect.right != rect2.right || rect.bottom != rect2.bottom;

                slot.size.set(this.overlay.origin.x, this.overlay.origin.y);

                rect2 = slot.bounds;

                // crop rectangle converted into image coordinates
                CropView view2 = this.overlay;
                rect = view2.cropOverlay.getCropRect();
                RectF rect3 = view2.cropOverlay.getBounds();
                rect.left = MathUtils.safeDivide(rect.left - rect3.left, view2.zoom);
                rect.right = MathUtils.safeDivide(rect.right - rect3.left, view2.zoom);
                rect.top = MathUtils.safeDivide(rect.top - rect3.top, view2.zoom);
                rect.bottom = MathUtils.safeDivide(rect.bottom - rect3.top, view2.zoom);
                rect2.set(rect);

                int j=this.effectConfig.imageResolution;

                // Resolution setting 2 drops the preview bitmap, so loadBitmap decodes the file
                // again at full size. Other settings keep it, with recycleImages turned off so the
                // view does not recycle it.
                if(j==2)
                    slot.bitmap = null;
                else{
                    this.overlay.recycleImages = false;
                    this.overlay.setImage((Bitmap)null);
                }

                releaseOverlay();

                if(overlayView==null) {

                    closeSession();
                    updateDialog(false);
                    updateOverlay(1);

                    if (this.progressDialog == null)
                        showProgress(false, getString(R.string.msg_load_image_1));

                }

                if(this.progressDialog!=null)
                    this.progressDialog.setMessage(getString(R.string.msg_load_image_2));

                resetSession();

                BlurUtils.release();

                // Both background bits stay set until decodeImage clears them after the caches
                // exist.
                this.busyFlags |= 3;
                this.camera.clearPageFlags();

                // UriCountTask runs loadBitmap on a worker and onBitmapLoaded afterwards.
                new UriCountTask(this).execute(new Uri[]{slot.uri,null,null});

                slot.uri=null;

            }catch (Exception e){

                updateOverlay(4);
                resetSession();

                ToolPanel fragment1 = this.cameraFragment;

                if(fragment1!=null){

                    fragment1.fadeOutSession();
                    fragment1.layoutButtons(LayoutHelper.getViewWidth(this.rootLayout),LayoutHelper.getViewHeight(this.rootLayout));

                }

                showAlert(getString(R.string.error), getString(R.string.msg_load_trim_unknown_error));
                showProgress(true, null);
                releaseOverlay();

                if (adController != null)
                {
                    adController.releaseBitmap();
                    adController = null;
                }

            }

        }else if(i==2)
            scheduleCleanup();

    }

    @Override
    public final void onItemValueChanged(final int i, final int j)
    {
        sendCommand(i, j);
        setPendingMode(false);
        showOverlay(this.bannerPanel);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar2, this.bannerPanel);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar4, this.bannerPanel);
        this.camera.setTouchEnabled(true);

    }

    @Override
    public final void onDragEnd(){

        showOverlay(this.historyPanel);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar5, this.historyPanel);

        switch (this.activeMode)
        {
            case 5:

                if(filterIndex!=-1) {

                    LayoutHelper.addViewAfter(this.rootLayout, this.pickerView, this.historyPanel);
                    LayoutHelper.addViewAfter(this.rootLayout, this.frameBar, this.historyPanel);
                }
                break;
            case 6:

                if(previousFilterIndex!=-1) {

                    LayoutHelper.addViewAfter(this.rootLayout, this.pickerView, this.historyPanel);
                    LayoutHelper.addViewAfter(this.rootLayout, this.activeView, this.historyPanel);
                }
                break;
            default:
                break;
        }


    }

    @Override
    public final void onColorSelected(final int i)
    {

        switch (i)
        {
            case 0:
                this.zoomHelper.setEnabled(false);
                animateOverlay(true);
                break;
            case 1:
                this.zoomHelper.setEnabled(false);
                showPreview(1);
                break;
            case 2:

                showConfirmDialog(getResources().getString(R.string.title_close_app) , getResources().getString(R.string.preview_msg_close_app), getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        releaseEverything();
                        finish();
                    }
                },getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                });

                break;
            default:
                break;
        }

    }

    @Override
    public final void onRepeat(int eventType, int value){

        if((busyFlags & 1)!=0)
            return;

        switch (eventType){

            case 1:

                if(this.mode!=0){

                    this.pendingAction=2;
                    runPendingAction(this);

                }else
                    openMenuSlider();

                break;

            case 3:
                if (value == 0)
                    setEditMode(true);
                else
                    setEditMode(false);
                break;

            default:
                break;
        }

    }

    @Override
    public final void onActionClick(int position){

        switch (position)
        {
            case 0:
                resetState();
                break;
            case 1:
                checkStorageAndContinue();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTileScrolled(int value, int itemIndex)
    {
        notifyStatus(value,itemIndex);
        finishEditing(value,true);
    }

    @Override
    public final boolean isOpen()
    {
        return this.camera.isPageWide();
    }

    @Override
    public final void onTileRelease()
    {

        setViewsEnabled(false);
        LayoutHelper.detachFromParent(this.bottomBar2);
        LayoutHelper.detachFromParent(this.bottomBar3);
        LayoutHelper.detachFromParent(this.bottomBar4);
    }

    @Override
    public final void onResetClicked(int editorIndex)
    {

        ToolParams settings = new ToolParams();
        int value = ToolParams.getSliderRange(editorIndex);
        this.bannerPanel.items.get(editorIndex).setValue(value, true);

        sendCommand(editorIndex,value);
        setPendingMode(false);

    }

    @Override
    public final void onTileDropped(int action, int itemIndex)
    {
        notifyStatus(action,itemIndex);
        finishEditing(action,false);

        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar2, this.filterBar);
        showOverlay(this.camera);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar4, this.filterBar);
        setViewsEnabled(true);

    }

    @Override
    public final void onRowEmpty()
    {
        showOverlay(this.bannerPanel);
        LayoutHelper.detachFromParent(this.pickerView);
        LayoutHelper.detachFromParent(this.bottomBar5);
        LayoutHelper.detachFromParent(this.historyPanel);
        this.camera.setTouchEnabled(false);

    }

    @Override
    public final void onToolSelected(int toolId){
        switch (toolId)
        {
            case 0:
                pickImage();
                break;
            case 1:
                pickImageAlternate();
                return;
            case 2:
            {
                if (this.cropHandler != null) {
                    LayoutHelper.detachFromParent(this.cropHandler);
                    this.cropHandler = null;
                }

                // session menu: load, remove, cancel
                String[] titles = {getResources().getString(R.string.session_title_load),
                        getResources().getString(R.string.session_title_remove),
                        getResources().getString(R.string.cancel)};

                ActionPanel panel = new ActionPanel(this);
                panel.setTag(Integer.valueOf(1));
                panel.setEnabled(false);
                panel.listener = this;

                Context context = panel.getContext();
                int width = Dimens.scale(250.0F);
                int height = Dimens.scale(80.0F);

                for (int index = 0; index < 3; index++) {
                    Button button = new Button(context);
                    button.setTag(Integer.valueOf(index));
                    button.setTextColor(-8404993);
                    button.setBackgroundColor(0);
                    Dimens.getTitleTextSize();
                    button.setTextSize(18.0F);
                    button.setGravity(Gravity.CENTER);
                    button.setText(titles[index]);
                    button.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    button.setBackgroundColor(-1);
                    LayoutHelper.setClickListenerSilent(button, panel);
                    button.setLayoutParams(LayoutHelper.frameParams(0, 0, width, height));
                    panel.buttons.add(button);
                    LayoutHelper.addViewSafely(panel, button);
                }

                if (2 < panel.buttons.size()) {
                    Button button = panel.buttons.get(2);
                    button.setTextColor(-32897);
                    button.setBackgroundColor(-1);
                }

                panel.setBackgroundColor(ColorUtils.withAlpha(Color.BLACK, 0.2F));
                LayoutHelper.setBounds(panel, 0, 0, LayoutHelper.getViewWidth(this.rootLayout), LayoutHelper.getViewHeight(this.rootLayout));
                panel.layoutButtons(LayoutHelper.getViewWidth(this.rootLayout), LayoutHelper.getViewHeight(this.rootLayout));
                LayoutHelper.addViewSafely(findViewById(R.id.mainBackView), panel);
                panel.animateTransition(true);
                this.cropHandler = panel;
                break;
            }
            case 3:
                takePhoto();
                return;
            default:
                break;
        }
    }

    @Override
    public final void onTileSelected(int result, int imageIndex)
    {
        Segment state = new Segment();
        this.baseState.copyFrom(state);
        notifyResult(result,imageIndex);
        ToolParams settings = new ToolParams();

        if(ToolParams.isParamEnabled(EffectTables.getDefaultLevel(),result))
        {
            if(state.differsFrom(this.baseState))
                setRefreshPending(true);
            return;
        }
        handleResult(result);

    }

    @Override
    public final void onPanelOpened()
    {
        showOverlay(this.bannerPanel);
        LayoutHelper.detachFromParent(this.pickerView);
        LayoutHelper.detachFromParent(this.bottomBar5);
        LayoutHelper.detachFromParent(this.historyPanel);
        this.camera.setTouchEnabled(false);

    }

    @Override
    public final void onStateChanged(int transform){

        switch (transform){

            case 0:
                this.activeMode=0;
                this.dialog=null;
                this.effectConfig.save(this,EffectTables.getFileDirName(0));
                break;

            case 1:
                pickImage();
                return;

            case 2:
                pickImageAlternate();
                return;

            case 3:
                takePhoto();
                return;

            case 5:
                showConfirmDialog(getResources().getString(R.string.tool_main_list_back_to_top_alert_title),getResources().getString(R.string.tool_main_list_back_to_top_alert)
                        , getResources().getString(R.string.tool_main_list_back_to_top),new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                initHelpers();
                                showPreview(0);
                            }
                        }
                , getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
                        {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {

                            }
                        }
                );
                return;

            case 6:
                return;

            case 7:
                showOverlay(this.camera);

                if(this.interstitialAd2!=null){

                    if(this.interstitialAd2.isLoaded()) {
                        this.interstitialAd2.show();
                        return;
                    }
                    if (!this.consentGiven) {
                        this.consentGiven = true;
                        loadSecondInterstitialAd();
                        return;
                    }
                }

                break;

            case 8:
            {
                android.support.v7.app.AlertDialog alert=new android.support.v7.app.AlertDialog.Builder(this, R.style.XPAAlertDialogStyle)
                .setTitle(getString(R.string.title_reset_photo))
                .setMessage(getString(R.string.msg_reset_photo_1))
                .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {}
                }).setPositiveButton(getString(R.string.reset),new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {

                        deleteFile(EffectTables.getFileDirName(1));
                        deleteFile(EffectTables.getFileDirName(2));
                        deleteDataFiles();

                        resetSession();
                        BlurUtils.release();

                        Toast.makeText(getApplicationContext(),getString(R.string.msg_reset_photo_3),Toast.LENGTH_SHORT).show();
                    }
                }).show();

                alert.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
                return;
            }

            case 9:
            case 10:
            case 11:
            case 12:
                return;

            case 13:
                ToolPanels.applyThemeColors(this,effectConfig.toolColorItem);
                break;

            default:
                break;
        }


    }

    @Override
    public final void onTileSwapped(int direction, int i)
    {
        notifyResult(direction,i);
        ToolParams settings = new ToolParams();
        if(ToolParams.isParamEnabled(EffectTables.getDefaultLevel(),direction))
            setRefreshPending(false);
        else handleResult(direction);

        showOverlay(this.frameBar);
        LayoutHelper.addViewAfter(this.rootLayout, this.pickerView, this.frameBar);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar5, this.frameBar);
        LayoutHelper.addViewAfter(this.rootLayout, this.historyPanel, this.camera);
        this.camera.setTouchEnabled(true);

    }

    @Override
    public final void onTileHighlight(int implementation_index)
    {
        ToolParams settings = new ToolParams();
        int offset=ToolParams.copySegmentParam(EffectTables.getFilterOrder(this.cursor.mode),this.filterStates[this.cursor.mode],this.filterBackup[this.cursor.mode],implementation_index);
        PieceBoardView board = this.filterBar;
        if (implementation_index >= 0 && implementation_index < board.tiles.size())
            board.tiles.get(implementation_index).setValue(offset, true);
        notifyStatus(implementation_index,offset);
        finishEditing(implementation_index,false);

    }

    @Override
    public final void onTileMoved(int index, int layoutType)
    {
        switch (layoutType)
        {
            case 0:
            {
                if (this.sceneType != 1)
                    EffectTables.getDefaultLevel();
                setFirstMode(index);
                int height = applySelectionAndGetStatus();
                LayoutHelper.setTopMarginAndHeight(this.frameBar, this.screenSize.y - height - LayoutHelper.getViewHeight(this.bottomBar5), height);
                this.historyPanel.showHandlesDelayed(500);
                break;
            }

            case 1:
            {
                ToolParams settings2 = new ToolParams();
                // Unlike onTileHighlight, this uses baseState and the backup at colorState.mode.
                int weight = ToolParams.copySegmentParam(EffectTables.getFilterOrder(this.cursor.mode), this.baseState,this.filterBackup[this.colorState.mode], index);
                HandView hand = this.frameBar;
                if (index >= 0 && index < hand.tiles.size())
                    hand.tiles.get(index).setValue(weight, true);

                notifyResult(index, weight);

                ToolParams settings3 = new ToolParams();
                if(ToolParams.isParamEnabled(EffectTables.getDefaultLevel(), index))
                {
                    setRefreshPending(false);
                    return;
                }
                handleResult(index);

                break;
            }

            default:
                break;
        }

    }

    @Override
    public final void onPieceTapped(int index)
    {
        if (this.cursor.mode == index) {
            if (this.filterBar.isEnabled()) {
                startBlurProcess();
                return;
            }
        } else {
            this.cursor.mode = index;
            layoutViews();
            finishEditing(-1, false);
        }
    }

    @Override
    public final void onCellDragged(int action, int radius)
    {
        updateLabel(this.activeView.mode,action, radius);

        switch(this.filterIndex){

            case 1:
                this.dirtyFlags |= 4;
                setDirty(true);
                break;
            case 2:
                this.dirtyFlags |= 2;
                setDirty(true);
                break;
            default:
                break;
        }


    }

    @Override
    public final void onCellReleased(int f, int f2)
    {
        updateLabel(this.activeView.mode, f, f2);

        switch (this.filterIndex)
        {
            case 1:
                this.dirtyFlags |= 4;
                setDirty(false);
                break;
            case 2:
                this.dirtyFlags |= 2;
                setDirty(false);
                break;
            default:
                break;
        }

        showOverlay(this.activeView);
        LayoutHelper.addViewAfter(this.rootLayout, this.pickerView, this.activeView);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar5, this.activeView);
        LayoutHelper.addViewAfter(this.rootLayout, this.historyPanel, this.camera);
        this.camera.setTouchEnabled(true);

    }

    @Override
    public final void onPaletteChanged(int position, int radius)
    {
        switch (radius)
        {

            case 0:
            {
                setSecondMode(position);
                int p2=layoutItems(this.activeView.mode);
                LayoutHelper.setTopMarginAndHeight(this.activeView, this.screenSize.y - p2 - LayoutHelper.getViewHeight(this.bottomBar5), p2);
                this.historyPanel.showHandlesDelayed(500);
                break;
            }

            case 1:
            {
                int index=this.activeView.mode;
                ToolParams settings = new ToolParams();
                int offset= ToolParams.getPercentOffset(index,EffectTables.getIdMap(this.colorState.level),this.cropRegion,position);
                BoardPanel slider = this.activeView;
                if (position >= 0 && position < slider.cells.size())
                    slider.cells.get(position).setValue(offset, true);
                updateLabel(this.activeView.mode,position,offset);

                switch (this.filterIndex){

                    case 1:
                        this.dirtyFlags |= 4;
                        break;
                    case 2:
                        this.dirtyFlags |= 2;
                        break;
                    default:
                        break;
                }

                setDirty(false);
                return;
            }

            case 2:
            {
                this.cropRegion.mode=position;
                layoutItems(0);

                switch(this.filterIndex)
                {
                    case 1:
                        this.dirtyFlags |= 4;
                        setDirty(false);
                        return;
                    case 2:
                        this.dirtyFlags |= 2;
                        setDirty(false);
                        return;
                    default:
                        setDirty(false);
                        return;
                }
            }

            default:
                return;
        }

        this.dirtyFlags |= 4;
        setDirty(false);

    }

    @Override
    public final void onColorChosen(int hueRotation, int saturationMultiplier)
    {

        boolean flag=false;

        if(hueRotation!=this.cropRegion.source)
            flag=true;

        if(flag || saturationMultiplier!=this.cropRegion.target) {

            int i=this.cropRegion.source;

            this.cropRegion.source=hueRotation;
            this.cropRegion.target=saturationMultiplier;

            this.dirtyFlags |= 2;
            setDirty(false);

            if(flag){

                refreshMode(this.activeMode);

                this.historyPanel.showHandlesDelayed(300);

                // crossing the value 4 changes the item layout
                if((i<=4 && 4<hueRotation) || (4<i && hueRotation<=4))
                    layoutItems(0);

            }
        }

    }

    /**
     * Builds the app palette from the two theme colors and pushes it into every existing bar and
     * the camera background.
     */
    public final void applyColorScheme(final int mainColor, final int subColor) {
        // the frame color is lighter only for the mid-gray main color
        int frameColor = -5592406;
        Dimens.setDividerColor(-5592406);
        if (mainColor == -5592406) {
            frameColor = -1118482;
            Dimens.setDividerColor(frameColor);
        } else if (mainColor == -11184811) {
            Dimens.setDividerColor(frameColor);
        }
        // A main color of -1 gets the sub color as contrast, and any other main color gets -1; the
        // sub color follows the same rule.
        int mainContrast = mainColor == -1 ? subColor : -1;
        int subContrast = subColor == -1 ? mainColor : -1;
        ColorScheme scheme = Dimens.getPrimaryTheme();
        scheme.background = -1;
        scheme.primary = mainColor;
        scheme.secondary = mainContrast;
        scheme.accent = subColor;
        scheme.highlight = subContrast;
        this.currentPalette = scheme;
        ColorScheme panelScheme = Dimens.getSecondaryTheme();
        scheme.copyTo(panelScheme);
        panelScheme.background = -1;
        ColorScheme dimScheme = Dimens.getTertiaryTheme();
        scheme.copyTo(dimScheme);
        dimScheme.background = ColorUtils.multiplyAlpha(dimScheme.background, 0.5F);
        if (this.bottomBar2 != null) {
            this.bottomBar2.applyColors(mainColor, -1);
        }
        if (this.bottomBar3 != null) {
            ColorScheme listScheme = Dimens.getPrimaryTheme().copy();
            listScheme.background = 0;
            this.bottomBar3.setFirstItemBackground(LayoutHelper.createBackground(Dimens.getPrimaryBaseColor(), Dimens.getPrimaryPressedColor()));
            this.bottomBar3.applyColors(listScheme);
        }
        if (this.bottomBar4 != null) {
            this.bottomBar4.applyColors(panelScheme);
        }
        if (this.filterBar != null) {
            this.filterBar.applyTheme(this.currentPalette, EffectTables.getGrayColor());
        }
        if (this.frameBar != null) {
            this.frameBar.applyTheme(scheme, dimScheme);
        }
        if (this.activeView != null) {
            this.activeView.setStyle(Dimens.getSecondaryTheme());
            this.activeView.applyPalette(this.effectConfig.toolColorItem);
        }
        if (this.bottomBar5 != null) {
            this.bottomBar5.setBackgroundColor(-1);
        }
        if (this.pickerView != null) {
            this.pickerView.setBackgroundColor(0);
            // reset icon tinted with the sub color's RGB
            Bitmap bitmap = BitmapUtils.tintBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.reset),
                    subColor >> 16 & 0xff, subColor >> 8 & 0xff, subColor & 0xff);
            ResetBar pickerView = this.pickerView;
            // Only the first reset item is re-tinted, and only when it is an DrawGuardView. Its old
            // bitmap is released before the new one is set.
            if (pickerView.items.size() > 0) {
                View view = pickerView.items.get(0).content;
                if (view instanceof DrawGuardView) {
                    DrawGuardView icon = (DrawGuardView) view;
                    BitmapUtils.recycleImageView(icon);
                    icon.setImageBitmap(bitmap);
                }
            }
        }
        if (this.bannerPanel != null) {
            this.bannerPanel.setTheme(panelScheme);
            this.bannerPanel.applyThemeToItems(dimScheme);
        }
        if (this.camera != null) {
            float[] rgba = new float[4];
            jp.eltabex.android.settings.ColorUtils.colorToFloats(rgba, EffectTables.getDimColor());
            this.camera.setLayout(rgba[0], rgba[1], rgba[2], rgba[3]);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        boolean ok = false;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                if (data != null) {
                    this.captureUri = data.getData();
                }
                if (this.captureUri != null) {
                    ok = true;
                    MediaScannerConnection.scanFile(this, new String[]{this.captureUri.getPath()}, new String[]{"image/*"}, null);
                    loadTrimmingImage(this.captureUri);
                    this.captureUri = null;
                } else {
                    finishPick(true);
                }
            }
        } else if (requestCode == 1001) {
            finishPick(false);
        }
        // Unless a trimming load began, the views are re-enabled as far as an image is loaded.
        if (this.bottomBar2 != null && !ok) {
            setViewsEnabled(this.camera.isPageWide());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        // screenSize2 excludes system bars and downPoint includes them. The visibility
        // listener below caps the back view at screenSize2.y.
        display.getSize(this.screenSize2);
        display.getRealSize(this.downPoint);
        setContentView(R.layout.activity_main);
        TimeSource.refreshTotalMemory();
        Dimens.init(this);
        EffectTables.initResources(this);
        jp.eltabex.android.a.d.a();
        // Only bit 8 survives, so the first window focus runs the full layout.
        this.flags &= 8;
        int versionCode = Dimens.getVersionCode(this);
        // Settings saved by version codes below 12 are switched to resolution setting 2 once, and
        // the current version code is stored.
        if (this.effectConfig.load(this, EffectTables.getFileDirName(0)) && this.effectConfig.versionCode < 12) {
            this.effectConfig.imageResolution = 2;
        }
        this.effectConfig.versionCode = versionCode;
        this.effectConfig.save(this, EffectTables.getFileDirName(0));
        Point display2 = new Point();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            windowManager = getWindowManager();
        }
        windowManager.getDefaultDisplay().getSize(display2);
        this.screenSize.x = display2.x;
        // The initial screen height excludes a scaled margin until onWindowFocusChanged reads the
        // real root size.
        this.screenSize.y = display2.y - Dimens.getScaledSmallMargin();
        this.bottomBar = (LinearLayout) findViewById(R.id.appMainBackView);
        this.rootLayout = (FrameLayout) findViewById(R.id.mainView);
        this.bannerContainer = (LinearLayout) findViewById(R.id.adLinearLayout);
        this.updateBannerHeight();
        this.requestConsent();
        this.rootLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(final int visibility) {
                // bit 2 is SYSTEM_UI_FLAG_HIDE_NAVIGATION
                if ((visibility & 2) != 0) {
                    LayoutHelper.setHeight(MainActivity.this.bottomBar, -1);
                } else if (MainActivity.this.bottomBar.getHeight() > MainActivity.this.screenSize2.y) {
                    LayoutHelper.setHeight(MainActivity.this.bottomBar, MainActivity.this.screenSize2.y);
                }
                boolean posted = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.this.screenSize.x != MainActivity.this.rootLayout.getWidth() || MainActivity.this.screenSize.y != MainActivity.this.rootLayout.getHeight()) {
                            MainActivity.this.relayout();
                        }
                    }
                }, 100L);
                if (!posted && (MainActivity.this.screenSize.x != MainActivity.this.rootLayout.getWidth() || MainActivity.this.screenSize.y != MainActivity.this.rootLayout.getHeight())) {
                    MainActivity.this.relayout();
                }
            }
        });
        float[] rgba = new float[4];
        jp.eltabex.android.settings.ColorUtils.colorToFloats(rgba, EffectTables.getDimColor());
        PieceView pieceView = new PieceView(this);
        pieceView.setLayout(rgba[0], rgba[1], rgba[2], rgba[3]);
        pieceView.setRenderMode(0);
        pieceView.setBackgroundColor(0);
        pieceView.listener = this;
        pieceView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Page id order given to the view.
        pieceView.copyPageIds(new int[]{0, 2, 1, 3, 4});
        this.camera = pieceView;
        this.camera.interactive = false;
        this.camera.pinching = true;
        LayoutHelper.addViewSafely(this.rootLayout, this.camera);
        // Leftover .dat files from an earlier run are removed before the session starts.
        this.deleteDataFiles();
        this.effectSettings = PieceLayout.createTints();
        // filterStates and filterBackup are filled in pairs, so both arrays must be the same
        // length.
        for (int i = 0; i < this.filterStates.length; ++i) {
            this.filterStates[i] = new Segment();
            this.filterBackup[i] = new Segment();
            this.frameDefaults[i] = new Segment();
        }
        // The bars are built before the theme is applied, so applyThemeColors finds them.
        this.buildViews();
        ToolPanels.applyThemeColors(this, this.effectConfig.toolColorItem);
        Uri streamUri = null;
        try {
            Intent intent = getIntent();
            // A shared stream extra becomes the pending URI; parsing errors leave it null.
            if (intent != null && intent.getExtras() != null) {
                Object streamExtra = intent.getExtras().get("android.intent.extra.STREAM");
                if (streamExtra != null) {
                    streamUri = Uri.parse(streamExtra.toString());
                }
            }
        } catch (Exception e) {
            streamUri = null;
        }
        this.pendingUri = streamUri;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        ActionPanel cropHandler = this.cropHandler;
        boolean handled = false;
        if (cropHandler != null) {
            if (this.cropHandler.isEnabled()) {
                this.cropHandler.setEnabled(false);
                this.cropHandler.animateTransition(false);
            }
            return true;
        }
        if (this.dialog != null) {
            if (this.dialog.touchEnabled) {
                MenuSlider dialog = this.dialog;
                if (LayoutHelper.hasParent(dialog.subMenu)) {
                    SettingsView subPanel = dialog.subMenu;
                    if (subPanel.troubleshootingView != null) {
                        subPanel.troubleshootingView.animateSlide(true);
                        subPanel.troubleshootingView = null;
                        handled = true;
                    }
                    if (handled) {
                        dialog.pauseTouchBriefly();
                    } else {
                        dialog.slideSubPanel(true);
                        dialog.dispatchState(7);
                    }
                    handled = true;
                }
                if (handled) {
                    return true;
                }
                updateDialog(true);
            }
            return true;
        }
        if (LayoutHelper.hasParent(this.overlay)) {
            if (this.overlay.isEnabled()) {
                scheduleCleanup();
            }
            return true;
        }
        if (LayoutHelper.hasParent(this.bottomBar4) && !this.bottomBar4.isEnabled()) {
            return true;
        }
        if (LayoutHelper.hasParent(this.bottomBar5) && !this.bottomBar5.isEnabled()) {
            return true;
        }
        if (LayoutHelper.hasParent(this.bannerPanel)) {
            if (this.bannerPanel.isEnabled()) {
                finishTintWhenIdle();
            }
            return true;
        }
        if (LayoutHelper.hasParent(this.filterBar)) {
            if (this.filterBar.isEnabled()) {
                waitForFinish();
            }
            return true;
        }
        if (LayoutHelper.hasParent(this.bottomBar5)) {
            if (this.bottomBar5.isEnabled()) {
                switch (this.activeMode) {
                    case 5:
                        startEditDisabledWhenIdle();
                        break;
                    case 6:
                        startAdjustDisabledWhenIdle();
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        if (this.zoomHelper != null) {
            if (this.zoomHelper.isEnabled()) {
                this.zoomHelper.setEnabled(false);
                animateOverlay(true);
            }
            return true;
        }
        if (this.dialogHost != null) {
            if (this.dialogHost.isEnabled()) {
                this.dialogHost.setEnabled(false);
                resetState();
            }
            return true;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle)
                .setTitle(getString(R.string.title_close_app))
                .setMessage(getString(R.string.msg_close_app))
                .setNegativeButton(getString(R.string.button_return_edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).setPositiveButton(getString(R.string.button_close_app), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        MainActivity.this.releaseEverything();
                        MainActivity.this.finish();
                    }
                }).show();
        alertDialog.getButton(-1).setSoundEffectsEnabled(false);
        alertDialog.getButton(-2).setSoundEffectsEnabled(false);
        return true;
    }

    /**
     * Pauses the banner and the camera. When an image is open, no outside activity is pending and
     * the first layout ran, the reduced caches are deleted to free storage; onResume rebuilds
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
        if (this.camera != null) {
            this.camera.onPause();
            if (this.camera.isPageWide()) {
                if (this.camera.getPage(0).frame.pixels != null) {
                    int mode = this.activeMode;
                    if (mode != 7) {
                        switch (mode) {
                            case 0:
                            case 1:
                            case 4:
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((this.flags & 8) == 0 && (this.flags & 2) != 0) {
                    deleteFile(EffectTables.getSaveDirName(1));
                    deleteFile(EffectTables.getSaveDirName(2));
                    deleteFile(EffectTables.getSaveDirName(3));
                    BlurUtils.release();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An empty result means the request was interrupted and nothing happens. Result 0 is
        // PERMISSION_GRANTED and runs the action for the code; a refusal offers the settings page.
        if (grantResults.length <= 0) {
            return;
        }
        switch (requestCode) {
            case 1002:
                if (grantResults[0] == 0) {
                    pickImage(true);
                } else {
                    showPermissionDialog();
                }
                break;
            case 1003:
                if (grantResults[0] == 0) {
                    pickImage(false);
                } else {
                    showPermissionDialog();
                }
                break;
            case 1004:
                if (grantResults[0] == 0) {
                    launchCamera();
                } else {
                    showPermissionDialog();
                }
                break;
            case 1005:
                if (grantResults[0] == 0) {
                    continueWithStorage();
                } else {
                    showPermissionDialog();
                }
                break;
            case 1006:
                if (grantResults[0] == 0) {
                    loadPendingImage();
                } else {
                    showPermissionDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.captureUri = (Uri) bundle.get("ss01");
        // Only bit 8 is kept from the saved flags, so the layout runs again on the next window
        // focus.
        this.flags = (Integer) bundle.get("ss02");
        this.flags &= 8;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adLoadCount 1 resumes the ads, 2 releases them, and any other value asks for consent again.
        // If any of the three ad objects is missing, everything is torn down and rebuilt.
        switch (this.adLoadCount) {
            case 1:
                if (this.adView != null && this.interstitialAd != null && this.interstitialAd2 != null) {
                    this.adView.resume();
                    if ((this.adView.getTag() == null || !(this.adView.getTag() instanceof Boolean) || !((Boolean) this.adView.getTag()).booleanValue()) && !this.active) {
                        this.active = true;
                        loadBannerAd();
                    }
                    if (!this.interstitialAd.isLoading() && !this.adsEnabled) {
                        this.adsEnabled = true;
                        loadFirstInterstitialAd();
                    }
                    if (!this.interstitialAd2.isLoading() && !this.consentGiven) {
                        this.consentGiven = true;
                        loadSecondInterstitialAd();
                    }
                    break;
                }
                releaseAds();
                initAds();
                break;
            case 2:
                releaseAds();
                break;
            default:
                requestConsent();
                break;
        }
        try {
            this.camera.onResume();
            if (this.camera.isPageWide()) {
                // Matches the deletion in onPause: caches are only rebuilt when they were deleted
                // there.
                if ((this.flags & 8) == 0 && (this.flags & 2) != 0) {
                    AppSettings stored = new AppSettings();
                    boolean loaded = stored.load(this, EffectTables.getFileDirName(0));
                    // the saved session belongs to another edit: rebuild the current mode
                    if (!loaded || this.effectConfig.sessionDateTime.compareTo(stored.sessionDateTime) != 0) {
                        switch (this.activeMode) {
                            case 3:
                                clearRenderBuffers();
                                clearCachedBitmaps();
                                setTrimmingVisible(true, false);
                                break;
                            case 4:
                                clearRenderBuffers();
                                clearCachedBitmaps();
                                setTrimmingVisible(true, false);
                                break;
                            case 5:
                                clearEditBuffers();
                                clearTempBitmaps();
                                animateToolbars(true, false, false);
                                setTrimmingVisible(true, false);
                                break;
                            case 6:
                                clearEditBuffers();
                                clearTempBitmaps();
                                transitionViews(true, false, false);
                                break;
                            case 7:
                                setPreviewVisible(true, false, false);
                                break;
                            default:
                                break;
                        }
                        this.camera.resetPages();
                        startLoadTask();
                        return;
                    }
                    // Same session: PreviewTask rebuilds the reduced caches from cache 0.
                    startBackgroundTask();
                }
                this.camera.clearPageFlags();
                // Pages are reselected for the open panel; the detail and shape panels keep their
                // pages.
                switch (this.activeMode) {
                    case 3:
                    case 4:
                        this.camera.setPageSelected(2, false);
                        this.camera.setPageSelected(0, true);
                        setEditState(false, this.cursor.mode, this.filterStates[this.cursor.mode]);
                        switchCamera(EffectTables.getIdMap(this.cursor.level));
                        this.camera.setPageSelected(4, true);
                        this.camera.setPageParams(4, 0, 1.0f);
                        this.camera.addPage(0.0f);
                        break;
                    case 5:
                    case 6:
                        break;
                    default:
                        this.camera.setPageSelected(2, true);
                        this.camera.setPageSelected(0, false);
                        setEditState(false, this.cursor.mode, this.filterStates[this.cursor.mode]);
                        switchCamera(EffectTables.getIdMap(this.cursor.level));
                        this.camera.setPageSelected(4, true);
                        this.camera.setPageParams(4, 0, 1.0f);
                        this.camera.addPage(0.0f);
                        break;
                }
                this.camera.setPageFlag(2, 1);
                this.camera.setPageFlag(0, 1);
                this.camera.setPageFlag(1, 1);
                this.camera.setPageFlag(3, 1);
                this.camera.markDirty();
                return;
            }
        } catch (Exception e) {
            // Any failure while resuming with an image resets the session rather than leaving it
            // half restored.
            if (this.camera.isPageWide()) {
                resetSession();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("ss01", this.captureUri);
        bundle.putInt("ss02", this.flags);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Deletes the .dat files whenever the activity stops.
        deleteDataFiles();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !view.hasOnClickListeners()) {
            view.performClick();
        }
        return true;
    }

    @Override
    public void onUserLeaveHint() {
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // The first focus (bit 2 clear) lays out every bar with the real root size and loads a
        // shared image or shows the start panel. Later focus changes only re-lay out when the size
        // changed.
        super.onWindowFocusChanged(hasFocus);
        if ((flags & 2) != 0) {
            if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public final void run() {
                    if (MainActivity.this.screenSize.x != MainActivity.this.rootLayout.getWidth() || MainActivity.this.screenSize.y != MainActivity.this.rootLayout.getHeight()) {
                        MainActivity.this.relayout();
                    }
                }
            }, 100L) && (screenSize.x != rootLayout.getWidth() || screenSize.y != rootLayout.getHeight())) {
                relayout();
            }
        } else {
            flags |= 2;
            screenSize.x = rootLayout.getWidth();
            screenSize.y = rootLayout.getHeight();
            int toolHeight = Dimens.getHeaderHeight();
            int statusHeight = Dimens.getPanelHeight();
            int tabHeight = Dimens.getTabHeight();
            int cellSize = Dimens.getButtonSize();
            layoutInfo.setScreenSize(screenSize.x, screenSize.y);
            LayoutHelper.setWidth(adView, screenSize.x);
            StepperButtons stepperButtons = bottomBar2;
            int i = (int) (((float) cellSize) * 0.5f);
            int i2 = screenSize.x;
            int i3 = (int) (((float) tabHeight) * 0.95f);
            stepperButtons.setLayoutParams(LayoutHelper.frameParams(0, i, i2, toolHeight));
            stepperButtons.layoutButtons(i2, cellSize, cellSize, i3);
            PieceListView desktopHandView = this.bottomBar3;
            int viewHeight = LayoutHelper.getViewHeight(this.bottomBar4);
            int i4 = this.screenSize.x;
            desktopHandView.setLayoutParams(LayoutHelper.frameParams(0, viewHeight, i4, i3));
            desktopHandView.arrangeItems(i4, i4 - i3 - cellSize, cellSize, i3);
            ToolPanels.layoutTool(bottomBar4, screenSize.y - statusHeight, screenSize.x, statusHeight, tabHeight);
            SliderBar sliderBar = bannerPanel;
            int i5 = screenSize.y - statusHeight - LayoutHelper.getViewHeight(bottomBar4);
            int i6 = screenSize.x;
            sliderBar.setLayoutParams(LayoutHelper.frameParams(0, i5, i6, statusHeight));
            sliderBar.setItemWidth(i6);
            int maxImages = EffectTables.getSizeLarge();
            PieceBoardView pieceBoard = this.filterBar;
            int boardTop = screenSize.y - statusHeight - LayoutHelper.getViewHeight(bottomBar4);
            int i7 = this.screenSize.x;
            pieceBoard.setLayoutParams(LayoutHelper.frameParams(0, boardTop, i7, maxImages));
            // The filter thumbnails are 21 cells wide and centered when the screen is wider.
            int thumbHeight = Dimens.getCellWidth() * 21;
            pieceBoard.setLayoutParams(new FrameLayout.LayoutParams(i7, maxImages));
            FrameLayout frameLayout = pieceBoard.pieceContainer;
            if (i7 > thumbHeight) {
                LayoutHelper.setLeftMargin(frameLayout, (int) (((float) (i7 - thumbHeight)) * 0.5f));
            }
            pieceBoard.pieceBoard.onTabSelected(i7);
            LayoutHelper.setWidth(pieceBoard.pieceBoard, i7);
            LayoutHelper.setWidth(pieceBoard.panel, i7);
            HandView handView = this.frameBar;
            int handTop = screenSize.y - statusHeight - LayoutHelper.getViewHeight(bottomBar5);
            int i8 = this.screenSize.x;
            handView.setLayoutParams(LayoutHelper.frameParams(0, handTop, i8, statusHeight));
            int thumbHeight2 = Dimens.getCellWidth() * 7;
            PieceListView pieceListView = handView.scrollView.itemList;
            if (i8 > thumbHeight2) {
                LayoutHelper.setLeftMargin(pieceListView, (int) (((float) (i8 - thumbHeight2)) * 0.5f));
            }
            BoardPanel boardPanel = this.activeView;
            int i9 = screenSize.y - statusHeight - LayoutHelper.getViewHeight(bottomBar5);
            int i10 = screenSize.x;
            boardPanel.setLayoutParams(LayoutHelper.frameParams(0, i9, i10, statusHeight));
            Dimens.getCellWidth();
            PieceSlider pieceSlider = boardPanel.palettePanel;
            pieceSlider.snapEnabled = true;
            int thumbSize = Dimens.getCellHeight();
            int i11 = pieceSlider.strip.countPieces();
            if (i11 > 0) {
                float f2 = 0.0f;
                FrameLayout.LayoutParams layoutParams = null;
                if (pieceSlider.snapEnabled) {
                    pieceSlider.scroller.listener = pieceSlider;
                    // With snapping, the strip is one screen plus n - 1 thumbs wide and offset to
                    // center the first thumb. For 1080 pixels, 120-pixel thumbs and 10 pieces that
                    // is 2160 wide with offset 480.
                    layoutParams = new FrameLayout.LayoutParams(((i11 - 1) * thumbSize) + i10, thumbSize);
                    f2 = ((float) (i10 - thumbSize)) * 0.5f;
                } else {
                    pieceSlider.scroller.listener = null;
                    int i12 = i11 * thumbSize;
                    if (i12 < i10) {
                        f2 = ((float) (i10 - i12)) * 0.5f;
                        i12 = i10;
                    }
                    layoutParams = new FrameLayout.LayoutParams(i12, thumbSize);
                }
                pieceSlider.strip.setLayoutParams(layoutParams);
                pieceSlider.strip.offset = f2;
            }
            pieceSlider.thumb.setLayoutParams(LayoutHelper.frameParams((int) (pieceSlider.strip.offset + 0.5f), 0, thumbSize, thumbSize));
            LayoutHelper.setWidth(boardPanel.palettePanel, i10);
            boardPanel.paletteView.onTabSelected(i10);
            LayoutHelper.setWidth(boardPanel.paletteView, i10);
            int tmpHeight = boardPanel.swatchBar.measureHeight(i10, statusHeight);
            LayoutHelper.setBounds(boardPanel.swatchBar, 0, 0, i10, tmpHeight);
            // The tab row is two panel widths wide, capped at the screen width, and centered.
            int tmpWidth = Dimens.getPanelWidth() * 2;
            if (i10 < tmpWidth) {
                tmpWidth = i10;
            }
            LayoutHelper.setLeftMarginAndWidth(boardPanel.scrollStrip.tabRow, (int) (((float) (i10 - tmpWidth)) * 0.5f), tmpWidth);
            ToolPanels.layoutToolWithMargins(bottomBar5, screenSize.y - statusHeight, screenSize.x, statusHeight, tabHeight, cellSize, cellSize);
            ResetBar resetBar = pickerView;
            int i13 = screenSize.x;
            resetBar.setLayoutParams(LayoutHelper.frameParams(0, i, i13, tabHeight));
            resetBar.layoutItems(i13, cellSize, cellSize, tabHeight);
            if (overlay != null) {
                overlay.layoutViews(rootLayout.getWidth(), rootLayout.getHeight());
            }
            LayoutHelper.addViewSafely(rootLayout, bottomBar4);
            LayoutHelper.addViewSafely(rootLayout, bottomBar2);
            showOverlay(camera);
            filterBar.tileSlots = effectSettings;
            boolean z = true;
            if (pendingUri != null) {
                boolean loadNow;
                if (Build.VERSION.SDK_INT >= 23) {
                    onPermissionResult(1006);
                    loadNow = false;
                } else {
                    // On this path loadPendingImage() is called here and then again through
                    // loadNow just below, so it runs twice in a row.
                    loadPendingImage();
                    loadNow = true;
                }
                if (loadNow) {
                    loadPendingImage();
                    z = false;
                }
            }
            // With no image loaded and no outside activity pending, the start panel appears.
            if (z && (flags & 8) == 0) {
                PixelBuffer pixelBuffer = camera.getPage(1).frame;
                if (pixelBuffer.width == 0 || pixelBuffer.height == 0) {
                    initCamera();
                }
            }
        }
    }

    /**
     * Runs one preview pass (countPages) on the thread pool and calls finishInit afterwards. The
     * WeakReference lets a finished activity be collected; if it is gone, the worker returns -1
     * and the post step does nothing.
     */
    static final class InitTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        InitTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.countPages();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().finishInit();
            }
        }

    }

    /**
     * Renders the photo from cache with the committed state, then finishLoad installs it on pages
     * 0 and 1.
     */
    static final class UpdateTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.renderPhoto(activity.currentState,
                            activity.handleA,
                            activity.effectSettings[activity.cursor.mode],
                            activity.filterStates[activity.cursor.mode]);
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }

    }

    /**
     * Composes the final bitmap with renderFinalBitmap, then onPreviewCreated shows it or reports
     * the error.
     */
    static final class PreviewCreateTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        PreviewCreateTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.renderFinalBitmap();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onPreviewCreated(activity, (Integer) result);
                }
            }
        }
    }

    /**
     * Renders the applied shape layer (renderPreview), then applyEditResult shows it on page 3.
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(
                MainActivity activity
        ) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Integer nRet = -1;
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    nRet = MainActivity.runPreviewRender(self);
                }
            }
            return nRet;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity self = activityRef.get();
                if (self != null) {
                    self.applyEditResult();
                }
            }
        }
    }

    /**
     * Commits the tint and renders the photo again, then onTintFinished installs it.
     */
    static final class TintApplyTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        TintApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.renderSelectedFilter(activity);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onTintFinished();
                }
            }
        }
    }

    /**
     * Loads the tint buffers and renders the first tint preview, then onTilesCounted shows it or
     * undoes the opening.
     */
    static final class TintPrepareTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        TintPrepareTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.prepareTintInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onTilesCounted(activity, result);
                }
            }
        }
    }

    /**
     * Rebuilds the preset after the detail panel is applied, then applyEditsAndRedraw shows it.
     */
    static final class ApplyEffectsTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        ApplyEffectsTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.prepareDisplayImage();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.applyEditsAndRedraw();
                }
            }
        }
    }

    /**
     * Restores a saved session with loadSession, then onSessionLoaded opens the editor or reports
     * the error.
     */
    final static class LoadSessionTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        LoadSessionTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return act.loadSession();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    MainActivity.onSessionLoaded(act, res);
                }
            }
        }

    }

    /**
     * Writes the JPEG with countPhotos, then onSaveFinished shows the after-save overlay or a
     * toast.
     */
    final static class SaveTask extends AsyncTask<Object, Void, Object> {

        private WeakReference<MainActivity> activityRef = null;

        @SuppressWarnings("unchecked")
        SaveTask(MainActivity reference) {
            this.activityRef = new WeakReference<>(reference);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    return act.countPhotos();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer res = (Integer) result;
            if (activityRef != null) {
                MainActivity act = activityRef.get();
                if (act != null) {
                    MainActivity.onSaveFinished(act, res);
                }
            }
        }

    }

    /**
     * Rebuilds the reduced caches from cache 0 and delivers the filter thumbnail to
     * applyFilterBitmap.
     */
    static final class PreviewTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        PreviewTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.renderOutput();
                }
            }
            return null;
        }

        protected final void onPostExecute(Object obj) { Bitmap bitmap = (Bitmap) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.applyFilterBitmap(activity, bitmap);
                }
            }
        }
    }

    /**
     * Writes the caches of a newly loaded image (decodeImage) and delivers the filter thumbnail;
     * it runs on the thread pool.
     */
    static final class RenderTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        RenderTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) { ImagePair[] pairs = (ImagePair[]) objArr;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.decodeImage(pairs[0]);
                }
            }
            return null;
        }

        protected final void onPostExecute(Object obj) { Bitmap bitmap = (Bitmap) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.applyFilterBitmap(activity, bitmap);
                }
            }
        }
    }

    /**
     * Decodes the trimming preview from the first URI, then onPhotoLoaded shows it or reports the
     * error.
     */
    static final class UriLoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        UriLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) { Uri[] uris = (Uri[]) objArr;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.loadPhotoFromUri(uris[0]);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onPhotoLoaded(activity, num);
                }
            }
        }
    }

    /**
     * Decodes, crops and scales the chosen image with loadBitmap, then onBitmapLoaded opens the
     * editor or reports the error.
     */
    static final class UriCountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        UriCountTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) { Uri[] uris = (Uri[]) objArr;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.loadBitmap(uris[0]);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onBitmapLoaded(activity, num);
                }
            }
        }
    }

    /**
     * Runs after a bar transition: turns the controls back on, ends the progress the opener kept
     * up while it waited (the first render after a load), and, once no mode is open, starts the
     * action that was queued while the previous mode closed.
     */
    static void refreshControls(MainActivity activity) {
        activity.setViewsEnabled(true);
        activity.showProgress(true, null);
        if (activity.activeMode == 0) {
            runPendingAction(activity);
        }
    }

    /**
     * Only marks the camera for redraw; panel transitions call it when their animation ends.
     */
    static void refreshViews(MainActivity activity) {
        activity.camera.markDirty();
    }

    /**
     * Runs after the tint or filter bar closed; a pending preview (7) skips refreshControls and
     * starts from here.
     */
    static void onFilterBarClosed(MainActivity activity) {
        runPendingAction(activity);
    }

    /**
     * Only dismisses the progress dialog.
     */
    private void initHelpers() {
        showProgress(true, null);
    }

    private void releaseOverlay() {
        LayoutHelper.detachFromParent(overlay);
        overlay = null;
    }

    /**
     * The trimming view's back button: drops the crop view and its slot, which shows the start
     * panel again.
     */
    private void scheduleCleanup() {
        releaseOverlay();
        if (adController != null) {
            adController.releaseBitmap();
            adController = null;
        }
    }

    /**
     * Closes the preview card and returns to the stored zoom.
     */
    private void resetState() {
        setPreviewVisible(true, true, true);
    }

    /**
     * The index is ignored: any result requests a pass for the open panel with busy set.
     */
    private void handleResult(int index) {
        finishEditing(activeMode, true);
    }

    /**
     * Called when the cover's fade ends or is cancelled, after it has been detached.
     */
    private void onOverlayFaded() {
        overlayView = null;
    }

    /**
     * Saves the preview once the storage permission (request 1005) is granted.
     */
    private void continueWithStorage() {
        if(!this.paused) {

            this.paused = true;

            showProgress(false, getString(R.string.msg_saving));
            new SaveTask(this).execute(new Void[]{null, null, null});
        }
    }

    private void releaseEverything() {
        // Leaving the editor keeps its session: the state is saved while an image is open.
        if (camera.isPageWide()) {
            saveState();
        }
        releaseAds();
        deleteDataFiles();
    }

    /**
     * Starts the preview: the final image is composed in the background (renderFinalBitmap) and
     * shown by onPreviewCreated.
     */
    private void startCapture() {
        setViewsEnabled(false);
        showProgress(false, getString(R.string.msg_processing));
        new PreviewCreateTask(this).execute(new Void[]{null, null, null});
    }

    /**
     * After a render pass, changes that arrived while it ran start the next one.
     */
    private void finishInit() {
        if (dirtyFlags != 0) {
            runPendingTask();
        }
    }

    /**
     * Deleting the state file and clearing sessionDateTime makes the start panel stop offering the
     * saved session.
     */
    private void clearSessionState() {
        deleteFile(EffectTables.getFileDirName(3));
        effectConfig.sessionDateTime = "";
        effectConfig.save(this, EffectTables.getFileDirName(0));
    }

    private boolean canUseCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Hides the view but keeps it in the layout.
     */
    private void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Called by MainActivityAnimatorListener when the editor has slid out after "back to top":
     * the preview and the after-save overlay are dropped, the start panel takes the root layout
     * again and the editor state is reset.
     */
    static void resetAfterAnimation(MainActivity activity) {
        activity.rootLayout.setTranslationX(0.0F);
        if (activity.dialogHost != null) {
            activity.dialogHost.setTranslationX(0.0F);
            LayoutHelper.detachFromParent(activity.dialogHost);
            activity.dialogHost.setIcon(null);
            activity.dialogHost.listener = null;
            activity.dialogHost = null;
        }
        BitmapUtils.recycleBitmap(activity.bitmapToSave);
        activity.bitmapToSave = null;
        activity.removeOverlay();
        activity.activeMode = 0;
        LayoutHelper.detachFromParent(activity.cameraFragment);
        LayoutHelper.addViewSafely(activity.rootLayout, activity.cameraFragment);
        activity.resetAll();
        LayoutHelper.setEnabledState(activity.camera, true);
    }

    /**
     * Called by MainActivityDelayedRunnable 200 ms after the trimming image was set: ends the
     * loading progress.
     */
    static void handleDelayedUpdate(MainActivity activity) {
        activity.showProgress(true, null);
    }

    /**
     * Prepares the shape mode (mode 6) in the background: requestRefresh, then
     * applyMaterialAndRedraw.
     */
    static final class ShapePrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        ShapePrepareTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.requestRefresh();
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.applyMaterialAndRedraw(activity);
                }
            }
        }
    }

}
