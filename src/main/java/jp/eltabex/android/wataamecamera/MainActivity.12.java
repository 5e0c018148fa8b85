package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.google.android.gms.ads.AdView;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.TimeSource;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.MenuPanel;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PieceLayout;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolMenu;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.imaging.ColorMath;
import jp.eltabex.android.codec.NativeScan;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.IconView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.settings.ColorUtils;
import jp.eltabex.android.settings.ImageUtil;

/**
 * Hosts the editor: one PieceView (held as camera) plus the panels, bars and lists layered over
 * it. The fields below stay null until their views are built, and every caller checks for null
 * before using them.
 */
public class MainActivity extends Activity implements View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener, SwatchPalette.SwatchListener, ActionCellView.ActionCellListener, SliderBar.Listener, ResetBar.Listener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener, HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener, BoardPanel.Callback, MenuSlider.PanelListener, ToolMenu.ToolListener {
    private PieceView camera;
    private AdView adView = null;
    private boolean bannerLoading = true;
    private final Point displaySize = new Point();
    private final Point realDisplaySize = new Point();
    private final AppSettings effectConfig = new AppSettings();
    private int state = 0;
    private boolean busy = false;
    private final Semaphore busySemaphore = new Semaphore(1);
    private final PieceSet pieceSet = new PieceSet();
    private Uri captureUri = null;
    StepperButtons stepperButtons = null;
    PieceListView colorList = null;
    PieceListView toolList = null;
    private PieceBoardView filterBar = null;
    private HandView frameBar = null;
    private BoardPanel boardPanel = null;
    private PieceListView optionList = null;
    private ResetBar resetBar = null;
    private SliderBar sliderBar = null;
    private ColorScheme currentPalette = new ColorScheme();

    /**
     * Restores a saved session off the main thread and then calls onSessionRestored back on it.
     * The activity is held weakly, so a running task never keeps a finished activity alive.
     */
    static final class RestoreTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        RestoreTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.restoreSession();
                }
            }
            // Returned when the reference is null or the activity has already been collected.
            // Callers that cast the result to Integer get -1 in that case.
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // If the activity is gone by now, the completion callback is skipped without any
            // notice.
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.onSessionRestored();
                }
            }
        }
    }

    /**
     * Same weak-reference pattern as RestoreTask. It runs prepareImage in the background and then
     * onImagePrepared.
     */
    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.prepareImage();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.onImagePrepared();
                }
            }
        }
    }

    /**
     * Runs countTiles in the background and passes its status to handleTileCount. The result must
     * be an Integer for the cast in onPostExecute to succeed.
     */
    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.countTiles();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The cast runs before the activity check, so it applies even when the callback is
            // then skipped.
            Integer status = (Integer) result;
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.handleTileCount(status);
                }
            }
        }
    }

    /**
     * Runs prepareEdits in the background, then applyEditsAndRedraw on the main thread.
     */
    static final class ApplyEditsTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyEditsTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.prepareEdits();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.applyEditsAndRedraw();
                }
            }
        }
    }

    /**
     * Runs loadImage in the background, then finishLoad.
     */
    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.loadImage();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    /**
     * Runs loadSession in the background and passes its Integer status to handleSession.
     */
    static final class SessionTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SessionTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.loadSession();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Integer status = (Integer) result;
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.handleSession(status);
                }
            }
        }
    }

    /**
     * Runs countPhotos in the background and passes its Integer status to handlePhotoCount.
     */
    static final class PhotoCountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PhotoCountTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(final Object[] vargs) {
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    return activity.countPhotos();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Integer status = (Integer) result;
            if (this.activityRef != null) {
                MainActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.handlePhotoCount(status);
                }
            }
        }
    }

    /**
     * Pushes a main/sub color pair into the shared schemes in Dimens and repaints every view that
     * already exists. It can be called before or after buildViews, because each view is
     * null-checked.
     */
    public final void applyColorScheme(final int mainColor, final int subColor) {
        // the frame color is lighter only for the mid-gray main color
        int frameColor = -5592406;
        // The frame color is reset to the default first, so the previous call's choice never
        // carries over.
        Dimens.setFrameColor(-5592406);
        if (mainColor == -5592406) {
            frameColor = -1118482;
            Dimens.setFrameColor(frameColor);
        } else if (mainColor == -11184811) {
            Dimens.setFrameColor(frameColor);
        }
        // Each contrast color is -1, except when its own color is itself -1; then the other color
        // of the pair is used instead.
        int mainContrast = mainColor == -1 ? subColor : -1;
        int subContrast = subColor == -1 ? mainColor : -1;
        ColorScheme scheme = Dimens.getMainScheme();
        scheme.baseColor = -1;
        scheme.mainColor = mainColor;
        scheme.mainContrastColor = mainContrast;
        scheme.subColor = subColor;
        scheme.subContrastColor = subContrast;
        this.currentPalette = scheme;
        ColorScheme panelScheme = Dimens.getPanelScheme();
        // The panel and dim schemes are copies of the main scheme that differ only in their base
        // color. The dim base color is blended at 0.5.
        scheme.copyTo(panelScheme);
        panelScheme.baseColor = -1;
        ColorScheme dimScheme = Dimens.getDimScheme();
        scheme.copyTo(dimScheme);
        dimScheme.baseColor = ColorMath.blend(dimScheme.baseColor, 0.5F);
        if (this.stepperButtons != null) {
            this.stepperButtons.setColors(mainColor, -1);
        }
        if (this.colorList != null) {
            // The list gets its own copy, so setting its transparent base color (0) leaves the
            // shared main scheme unchanged.
            ColorScheme listScheme = Dimens.getMainScheme().copy();
            listScheme.baseColor = 0;
            this.colorList.setItemBackground(LayoutHelper.createBackground(Dimens.getItemColor(), Dimens.getItemPressedColor()));
            this.colorList.setColorScheme(listScheme);
        }
        if (this.toolList != null) {
            this.toolList.setColorScheme(panelScheme);
        }
        if (this.filterBar != null) {
            this.filterBar.applyColors(this.currentPalette, EffectTables.getStyle());
        }
        if (this.frameBar != null) {
            this.frameBar.applyColors(scheme, dimScheme);
        }
        if (this.boardPanel != null) {
            this.boardPanel.applyColors(Dimens.getPanelScheme());
            this.boardPanel.setToolColor(this.effectConfig.toolColorItem);
        }
        if (this.optionList != null) {
            this.optionList.setBackgroundColor(-1);
        }
        if (this.resetBar != null) {
            this.resetBar.setBackgroundColor(0);
            new ImageUtil();
            // reset icon tinted with the sub color's RGB
            Bitmap bitmap = ImageUtil.tint(BitmapFactory.decodeResource(getResources(), R.mipmap.reset),
                    subColor >> 16 & 0xff, subColor >> 8 & 0xff, subColor & 0xff);
            ResetBar resetBar = this.resetBar;
            // Only the first reset item is re-tinted, and only when it is an IconView. Its old
            // bitmap is released before the new one is set.
            if (resetBar.items.size() > 0) {
                View view = resetBar.items.get(0).view;
                if (view instanceof IconView) {
                    IconView icon = (IconView) view;
                    ImageUtil.releaseBitmap(icon);
                    icon.setImageBitmap(bitmap);
                }
            }
        }
        if (this.sliderBar != null) {
            this.sliderBar.setColorScheme(panelScheme);
            this.sliderBar.setDimScheme(dimScheme);
        }
        if (this.camera != null) {
            float[] rgba = new float[4];
            // The GL clear color comes from the effect tables, not from the scheme passed in.
            ColorUtils.toRgba(rgba, EffectTables.getBackgroundColor());
            this.camera.setClearColor(rgba[0], rgba[1], rgba[2], rgba[3]);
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
                    // Cleared after loading, so a later result cannot load the same uri again.
                    this.captureUri = null;
                } else {
                    handleLoadFailure(true);
                }
            }
        } else if (requestCode == 1001) {
            handleLoadFailure(false);
        }
        // On any path that did not start a load, the views are re-enabled to match whether the
        // page is wide.
        if (this.stepperButtons != null && !ok) {
            setViewsEnabled(this.camera.isPageWide());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        // displaySize excludes system bars and realDisplaySize includes them. The visibility
        // listener below caps the back view at displaySize.y.
        display.getSize(this.displaySize);
        display.getRealSize(this.realDisplaySize);
        setContentView(R.layout.activity_main);
        TimeSource.reset();
        Dimens.init(this);
        EffectTables.initResources(this);
        NativeScan.init();
        // Every flag bit is cleared except bit 8.
        this.flags &= 8;
        int versionCode = Dimens.getVersionCode(this);
        // Settings saved with a version below 12 get imageResolution forced to 2. The version is
        // then overwritten and saved, so this upgrade happens only once.
        if (this.effectConfig.load(this, EffectTables.getFileDirName(0)) && this.effectConfig.version < 12) {
            this.effectConfig.imageResolution = 2;
        }
        this.effectConfig.version = versionCode;
        this.effectConfig.save(this, EffectTables.getFileDirName(0));
        Point display2 = new Point();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            windowManager = getWindowManager();
        }
        windowManager.getDefaultDisplay().getSize(display2);
        this.screenSize.x = display2.x;
        // screenSize is the usable area below the status bar. relayout runs whenever the root
        // layout's size stops matching it.
        this.screenSize.y = display2.y - Dimens.getStatusBarHeight();
        this.backView = (LinearLayout) findViewById(R.id.appMainBackView);
        this.rootLayout = (FrameLayout) findViewById(R.id.mainView);
        this.bannerContainer = (LinearLayout) findViewById(R.id.adLinearLayout);
        this.updateBannerHeight();
        this.requestConsent();
        this.rootLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(final int visibility) {
                // bit 2 is SYSTEM_UI_FLAG_HIDE_NAVIGATION
                if ((visibility & 2) != 0) {
                    LayoutHelper.setHeight(MainActivity.this.backView, -1);
                } else if (MainActivity.this.backView.getHeight() > MainActivity.this.displaySize.y) {
                    LayoutHelper.setHeight(MainActivity.this.backView, MainActivity.this.displaySize.y);
                }
                // The size check is repeated 100 ms later, after the layout settles. If the post
                // cannot be queued, the check runs right away instead.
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
        new ToolPanels();
        float[] rgba = new float[4];
        ColorUtils.toRgba(rgba, EffectTables.getBackgroundColor());
        PieceView pieceView = new PieceView(this);
        pieceView.setClearColor(rgba[0], rgba[1], rgba[2], rgba[3]);
        pieceView.setRenderMode(0);
        pieceView.setBackgroundColor(0);
        pieceView.listener = this;
        pieceView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // The order in which pages are stacked or drawn. Page indices 0 to 4 are used throughout
        // onResume.
        pieceView.setPageOrder(new int[]{0, 2, 1, 3, 4});
        this.camera = pieceView;
        this.camera.interactive = false;
        this.camera.pinching = true;
        LayoutHelper.addChild(this.rootLayout, this.camera);
        this.deleteDataFiles();
        new PieceLayout();
        this.pieceLayout = PieceLayout.createTints();
        // filterStates and savedStates are filled in pairs, so both arrays must be the same
        // length.
        for (int i = 0; i < this.filterStates.length; ++i) {
            this.filterStates[i] = new Segment();
            this.savedStates[i] = new Segment();
        }
        this.buildViews();
        new ToolPanels();
        ToolPanels.applyThemeColors(this, this.effectConfig.toolColorItem);
        Uri streamUri = null;
        // A malformed or unreadable share extra leaves pendingUri null instead of crashing
        // onCreate.
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                Object streamExtra = intent.getExtras().get("android.intent.extra.STREAM");
                if (streamExtra != null) {
                    // The extra's string form is parsed as a uri, whatever its type.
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
        // Only the back key is handled here. It closes the topmost open layer in priority order
        // and always consumes the event.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        ActionPanel cropHandler = this.cropHandler;
        boolean handled = false;
        // While cropHandler exists, back is consumed even if the handler is disabled
        // mid-animation.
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
                if (LayoutHelper.hasParent(dialog.subPanel)) {
                    MenuPanel subPanel = dialog.subPanel;
                    // An open popup is dismissed first, and touch is paused briefly. With no
                    // popup, the sub panel slides closed and state 7 is dispatched.
                    if (subPanel.popup != null) {
                        subPanel.popup.dismiss(true);
                        subPanel.popup = null;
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
                // Reached only when no sub panel is attached.
                updateDialog(true);
            }
            return true;
        }
        if (LayoutHelper.hasParent(this.popupPanel)) {
            if (this.popupPanel.isEnabled()) {
                closePopupPanel();
            }
            return true;
        }
        // A disabled tool or option list is still animating, so back is swallowed until it
        // settles.
        if (LayoutHelper.hasParent(this.toolList) && !this.toolList.isEnabled()) {
            return true;
        }
        if (LayoutHelper.hasParent(this.optionList) && !this.optionList.isEnabled()) {
            return true;
        }
        if (LayoutHelper.hasParent(this.sliderBar)) {
            if (this.sliderBar.isEnabled()) {
                closeSliderBar();
            }
            return true;
        }
        if (LayoutHelper.hasParent(this.filterBar)) {
            if (this.filterBar.isEnabled()) {
                closeFilterBar();
            }
            return true;
        }
        if (LayoutHelper.hasParent(this.optionList)) {
            if (this.optionList.isEnabled()) {
                // Leaving the option list ends the active mode; only modes 5 and 6 have an exit
                // step.
                switch (this.activeMode) {
                    case 5:
                        finishEditMode();
                        break;
                    case 6:
                        finishBoardMode();
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        if (this.overlayPanel != null) {
            if (this.overlayPanel.isEnabled()) {
                this.overlayPanel.setEnabled(false);
                animateOverlay(true);
            }
            return true;
        }
        if (this.startPanel != null) {
            if (this.startPanel.isEnabled()) {
                this.startPanel.setEnabled(false);
                resetState();
            }
            return true;
        }
        // With nothing open, back asks the user to confirm closing. The negative button just
        // dismisses the dialog.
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
        // -1 and -2 are the positive and negative buttons.
        alertDialog.getButton(-1).setSoundEffectsEnabled(false);
        alertDialog.getButton(-2).setSoundEffectsEnabled(false);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
        if (this.camera != null) {
            this.camera.onPause();
            if (this.camera.isPageWide()) {
                // Helper resources are released only in modes 0, 1 and 4, and only while page 0
                // has a bitmap. Mode 7 skips this step.
                if (this.camera.getPage(0).layer.bitmap != null) {
                    int mode = this.activeMode;
                    if (mode != 7) {
                        switch (mode) {
                            case 0:
                            case 1:
                            case 4:
                                releaseHelpers();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The three working files and the blur resources are removed only when bit 8 is
                // clear and bit 2 is set. onResume uses the same test to decide whether to reload.
                if ((this.flags & 8) == 0 && (this.flags & 2) != 0) {
                    deleteFile(EffectTables.getFileName(1));
                    deleteFile(EffectTables.getFileName(2));
                    deleteFile(EffectTables.getFileName(3));
                    BlurUtils.release();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An empty grantResults array means the request was interrupted, so nothing happens.
        if (grantResults.length <= 0) {
            return;
        }
        switch (requestCode) {
            case 1002:
                // 0 is PackageManager.PERMISSION_GRANTED. Each request code repeats the action
                // that asked for the permission.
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
                    saveImage();
                } else {
                    showPermissionDialog();
                }
                break;
            case 1006:
                if (grantResults[0] == 0) {
                    consumePendingUri();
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
        // The keys match onSaveInstanceState. The flags are masked the same way as in onCreate, so
        // only bit 8 survives recreation.
        this.captureUri = (Uri) bundle.get("ss01");
        this.flags = (Integer) bundle.get("ss02");
        this.flags &= 8;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adStatus 1 resumes the ads, 2 releases them, and any other value asks for consent again.
        // If any of the three ad objects is missing, everything is torn down and rebuilt.
        switch (this.adStatus) {
            case 1:
                if (this.adView != null && this.interstitialAd != null && this.secondInterstitialAd != null) {
                    this.adView.resume();
                    // The banner is reloaded unless its tag is Boolean true or a load is already
                    // in flight.
                    if ((this.adView.getTag() == null || !(this.adView.getTag() instanceof Boolean) || !((Boolean) this.adView.getTag()).booleanValue()) && !this.bannerLoading) {
                        this.bannerLoading = true;
                        loadBannerAd();
                    }
                    if (!this.interstitialAd.isLoading() && !this.interstitialLoading) {
                        this.interstitialLoading = true;
                        loadInterstitialAd();
                    }
                    if (!this.secondInterstitialAd.isLoading() && !this.secondInterstitialLoading) {
                        this.secondInterstitialLoading = true;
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
                // The same condition that deleted the working files in onPause.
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
                                setAdjustVisible(true, false);
                                break;
                            case 5:
                                clearEditBuffers();
                                clearEditBitmaps();
                                animateToolbars(true, false, false);
                                setAdjustVisible(true, false);
                                break;
                            case 6:
                                clearBoardBuffers();
                                clearBoardBitmaps();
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
                    // A matching session is restored in the background; the page setup below still
                    // runs.
                    startRestoreTask();
                }
                this.camera.clearPageFlags();
                // Modes 3 and 4 show page 0. Modes 5 and 6 leave their pages alone. Every other
                // mode shows page 2.
                switch (this.activeMode) {
                    case 3:
                    case 4:
                        this.camera.setPageVisible(2, false);
                        this.camera.setPageVisible(0, true);
                        setEditState(false, this.cursor.index, this.filterStates[this.cursor.index]);
                        switchCamera(EffectTables.getIdMap(this.cursor.effectId));
                        this.camera.setPageVisible(4, true);
                        this.camera.setPageParams(4, 0, 1.0f);
                        this.camera.setPageOffset(0.0f);
                        break;
                    case 5:
                    case 6:
                        break;
                    default:
                        this.camera.setPageVisible(2, true);
                        this.camera.setPageVisible(0, false);
                        setEditState(false, this.cursor.index, this.filterStates[this.cursor.index]);
                        switchCamera(EffectTables.getIdMap(this.cursor.effectId));
                        this.camera.setPageVisible(4, true);
                        this.camera.setPageParams(4, 0, 1.0f);
                        this.camera.setPageOffset(0.0f);
                        break;
                }
                // Flags on pages 0 to 3 are set, then a redraw is requested.
                this.camera.setPageFlag(2, 1);
                this.camera.setPageFlag(0, 1);
                this.camera.setPageFlag(1, 1);
                this.camera.setPageFlag(3, 1);
                this.camera.markDirty();
                return;
            }
            // The camera button is updated only when the page is not wide; 4 hides it.
            if (this.cameraButton != null) {
                boolean usable = canUseCamera();
                this.cameraButton.setVisibilityState(usable ? 0 : 4);
            }
        } catch (Exception e) {
            // Any failure during resume resets the editor, but only while an image is open.
            if (this.camera.isPageWide()) {
                resetEditor();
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
        // Working data files are removed on every stop, not only when the activity is finishing.
        deleteDataFiles();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // An ACTION_UP on a view without click listeners is reported as a click. Every touch is
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_UP && !view.hasOnClickListeners()) {
            view.performClick();
        }
        return true;
    }

    @Override
    public void onUserLeaveHint() {
    }
}
