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
import jp.eltabex.android.filter.MaskRules;
import jp.eltabex.android.filter.Marker;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.ParamPacker;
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
import jp.eltabex.android.image.layer.TextureSpec;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetButton;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.pixel.PixelBlend;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.storage.FileNames;
import jp.eltabex.android.view.PieceLayer;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.crop.ImageSlot;

public class MainActivity extends Activity implements
        View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener,
        SwatchPalette.SwatchListener, ActionCellView.Listener, SliderBar.Listener,
        ResetButton.ResetListener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener,
        HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener,
        BoardPanel.Callback, MenuSlider.PanelListener, ToolPanel.ToolListener {

    private PieceView camera;
    private AdView adView = null;
    private InterstitialAd interstitialAd = null;
    private InterstitialAd interstitialAd2 = null;
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;
    private boolean active = true;
    private boolean adsEnabled = true;
    private boolean consentGiven = true;
    private int adLoadCount = 0;
    private ConsentForm consentForm = null;
    private final Point screenSize = new Point(0, 0);

    private final Point screenSize2 = new Point();

    private final Point downPoint = new Point();
    private final AppSettings effectConfig = new AppSettings();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();
    private boolean gridVisible = true;
    private ImageSlot adController = null;
    private int mode = 0;
    private int dirtyFlags = 0;

    private boolean busy = false;
    private boolean paused = false;
    private final Semaphore busySemaphore = new Semaphore(1);

    private int busyFlags = 0;

    int activeMode = 0;

    private int zoomLevel = 0;
    private final ColorAdjustment currentState = new ColorAdjustment();
    private final ColorAdjustment mSecondaryState = new ColorAdjustment();
    private final Segment[] filterStates = new Segment[21];
    private final Segment baseState = new Segment();
    private final Segment[] filterBackup = new Segment[21];
    private int currentStep = 1;
    private int previousStep = currentStep;
    private float zoomRatio = 0.0F;
    private final Layers previewBuffer = new Layers();
    private final Layers rectFirst = new Layers();
    private final Layers outputBuffer = new Layers();
    private int filterIndex = 1;
    private int previousFilterIndex = filterIndex;
    private StrokeSettings[] effectList = null;
    private Marker[][] itemGrid = null;
    private float scale = 0.0F;
    private final PieceSet cropState = new PieceSet();
    private final PieceSet cropStateBackup = new PieceSet();
    private final PieceSet historyC = new PieceSet();
    private final Brush handleA = new Brush();
    private final Brush handleB = new Brush();
    private final Brush handleC = new Brush();

    private final Brush cropRegion = new Brush();
    private Gradient[] effectSettings = null;
    private Uri captureUri = null;
    private Uri pendingUri = null;
    private int flags = 0;
    private LinearLayout bottomBar = null;
    FrameLayout rootLayout = null;
    private LinearLayout bannerContainer = null;
    StepperButtons bottomBar2 = null;
    PieceListView bottomBar3 = null;
    PieceListView bottomBar4 = null;
    private PieceBoardView filterBar = null;
    private HandView frameBar = null;
    private BoardPanel activeView = null;
    private PieceListView bottomBar5 = null;
    private ResetButton pickerView = null;
    private SliderBar bannerPanel = null;
    private SelectionFrame historyPanel = null;
    ActionCellView dialogHost = null;
    SwatchPalette zoomHelper = null;
    private ToolPanel cameraFragment = null;
    private MenuSlider dialog = null;
    private View overlayView = null;
    private ActionPanel cropHandler = null;
    private CropView overlay = null;
    Bitmap bitmapToSave = null;
    private ColorScheme currentPalette = new ColorScheme();
    private final PanelState cursor = new PanelState();
    private final PanelState colorState = new PanelState();
    Vec3[] slots = new Vec3[3];
    Vec3[] backupSlots = new Vec3[3];
    /**
     * 読み込み中ダイアログ
     */
    private ProgressDialog progressDialog = null;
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
    private SettingsState cacheA = new SettingsState();
    private SettingsState cacheB = new SettingsState();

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
        // Returns 0 on success, -3 on OutOfMemoryError and -1 on any other exception. bitmapToSave
        // is always overwritten, with null on either failure, so callers must check the return
        // value before reading it.
        int result = 0;
        Bitmap bitmap;
        try {
            new MaskRules();
            new ParamPacker();
            PieceLayer photoLayer = camera.getLayer(1);
            PieceLayer pieceLayer = camera.getLayer(3);
            // Bit 0x20 is always added on top of the adjustment flags and the current mode's
            // gradient flags, so this path never renders with that bit clear.
            int effectFlags = currentState.getFlags() | effectSettings[cursor.mode].flags | 0x20;
            int fitWidth = layoutInfo.fitSize.x;
            int fitWidthAlt = layoutInfo.fitSizeAlt.x;
            PixelBuffer photoImage;
            PixelBuffer pieceImage;
            // Only an exact match of both width and height reuses the on-screen layer buffers. Any
            // other size gets fresh buffers whose pixels are allocated further down.
            if (layoutInfo.fitSizeAlt.x == layoutInfo.sourceSize.x && layoutInfo.fitSizeAlt.y == layoutInfo.sourceSize.y) {
                // Same size as the layers on screen: reuse their buffers
                photoImage = photoLayer.image;
                // Without a mask for the selected piece, pieceImage stays null and the whole piece
                // pass below is skipped.
                if (!MaskRules.hasMask(cursor.pieceIndex, cropState)) {
                    pieceImage = null;
                } else {
                    pieceImage = pieceLayer.image;
                }
            } else {
                photoImage = new PixelBuffer();
                photoImage.width = layoutInfo.fitSizeAlt.x;
                photoImage.height = layoutInfo.fitSizeAlt.y;
                if (!MaskRules.hasMask(cursor.pieceIndex, cropState)) {
                    pieceImage = null;
                } else {
                    pieceImage = new PixelBuffer();
                    pieceImage.width = layoutInfo.fitSizeAlt.x;
                    pieceImage.height = layoutInfo.fitSizeAlt.y;
                }
            }
            int[] photoParams = ParamPacker.pack(handleA, effectSettings[cursor.mode]);
            int[] pieceParams = ParamPacker.pack(handleC);
            int slotIndex = EffectTables.getSlotIndex(handleC.type);
            String baseName = EffectTables.getSaveDirName(0);
            int effectMode = cursor.mode;
            ColorAdjustment adjustment = currentState;
            Gradient gradient = effectSettings[cursor.mode];
            EffectTables.ensureLoaded();
            int pieceIndex = cursor.pieceIndex;
            PieceSet pieceSet = cropState;
            Segment segment = filterStates[cursor.mode];
            Brush photoBrush = handleA;
            Brush pieceBrush = handleC;
            // This is the horizontal fit ratio times ratioC. For example, with fitSize.x 1080,
            // fitSizeAlt.x 2160 and ratioC 1.0 it gives 0.5.
            float scaleX = (float) layoutInfo.fitSize.x / layoutInfo.fitSizeAlt.x * layoutInfo.ratioC;
            float ratio = layoutInfo.ratioC;
            int effectType = EffectTables.getEffectType(cursor.mode);
            TextureSpec effectTexture = EffectTables.getEffectTexture(cursor.mode);
            int pieceType = EffectTables.getPieceType(handleC.type);
            TextureSpec pieceTexture = EffectTables.getPieceTexture(handleC.type);
            Vec3 slot = selectSlot(slotIndex, slots);
            int pieceWidth = layoutInfo.sizeSmall;
            int pieceHeight = layoutInfo.sizeSmall;
            SettingsState firstCache = this.cacheA;
            SettingsState secondCache = this.cacheB;
            // The cached save-dir-0 image is the base the photo and piece layers are blended into.
            // Its size decides the final bitmap's width and height.
            PixelBuffer output = BitmapUtils.loadCacheData(this, baseName);
            boolean ownsPhotoImage;
            PixelBuffer photoTarget;
            // Only a buffer without pixels is allocated and handed to applyLayer as the render
            // target. A reused on-screen buffer is passed as null, so its existing pixels are
            // blended as they are.
            if (photoImage != null && photoImage.pixels == null) {
                photoImage.allocate(photoImage.width, photoImage.height, 4);
                // A buffer allocated here is owned by this method and is reset after blending. A
                // reused layer buffer must never be reset here.
                ownsPhotoImage = true;
                photoTarget = photoImage;
            } else {
                ownsPhotoImage = false;
                photoTarget = null;
            }
            ImageEffects.applyLayer(this, output, photoTarget, effectMode, effectFlags, adjustment, segment, gradient,
                    photoBrush, photoParams, effectType, effectTexture, scaleX, ratio);
            // Width and height are read only after applyLayer has run on output.
            int width = output.width;
            int height = output.height;
            RenderScript script;
            ScriptIntrinsicResize resize;
            ScriptIntrinsicBlur blur;
            Allocation allocation;
            if (photoImage != null) {
                script = BlurUtils.createRenderScript(this);
                resize = BlurUtils.createResize(script);
                blur = BlurUtils.createBlur(script);
                // This allocation has the output's size and receives the resized photo. The piece
                // pass below reuses it, since that pass resizes to the same size.
                allocation = BlurUtils.createAllocation(script, Element.RGBA_8888(script), width, height);
                PixelBuffer scaled = new PixelBuffer();
                Allocation input = BlurUtils.createAllocation(script, Element.RGBA_8888(script), photoImage.width, photoImage.height);
                input.copyFrom(photoImage.pixels);
                resize.setInput(input);
                // Bicubic resize brings the photo from fitSizeAlt to the output size before
                // blending.
                resize.forEach_bicubic(allocation);
                BlurUtils.copyToBuffer(scaled, allocation, width, height, 4);
                // Gradient type 1 composites the photo with blendOver. Every other type uses
                // blendMix. Both take segment.strength as the weight.
                if (gradient.type == 1) {
                    PixelBlend.blendOver(output.pixels, scaled.pixels, width, height, segment.strength);
                } else {
                    PixelBlend.blendMix(output.pixels, scaled.pixels, width, height, segment.strength);
                }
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
                // A reused layer buffer already holds rendered pieces, so applyPieces runs only on
                // a newly allocated buffer. The rendered flag records which case occurred.
                if (pieceImage.pixels == null) {
                    pieceImage.allocate(pieceImage.width, pieceImage.height, 4);
                    ImageEffects.applyPieces(this, pieceImage, pieceIndex, pieceSet, pieceParams, pieceBrush, pieceType,
                            pieceTexture, ratio, slotIndex, slot, pieceWidth, pieceHeight, firstCache, secondCache);
                    ownsPieceImage = true;
                    rendered = true;
                } else {
                    ownsPieceImage = false;
                    rendered = false;
                }
                // These reuse the RenderScript objects from the photo pass when it ran. Otherwise
                // they are created here, because the photo may have been skipped.
                RenderScript pieceScript = script == null ? BlurUtils.createRenderScript(this) : script;
                ScriptIntrinsicResize pieceResize = resize == null ? BlurUtils.createResize(pieceScript) : resize;
                // The blur created here is not assigned or used afterwards.
                if (blur == null) {
                    BlurUtils.createBlur(pieceScript);
                }
                if (allocation == null) {
                    allocation = BlurUtils.createAllocation(pieceScript, Element.RGBA_8888(pieceScript), width, height);
                }
                PixelBuffer scaled = new PixelBuffer();
                PixelBuffer copy = new PixelBuffer();
                // The pixels are copied into the input allocation through a temporary copy, which
                // is reset right away. The piece buffer itself is only read here.
                copy.copyFrom(pieceImage);
                Allocation input = BlurUtils.createAllocation(pieceScript, Element.RGBA_8888(pieceScript), copy.width,
                        copy.height);
                input.copyFrom(copy.pixels);
                copy.reset();
                pieceResize.setInput(input);
                pieceResize.forEach_bicubic(allocation);
                BlurUtils.copyToBuffer(scaled, allocation, width, height, 4);
                // Only a freshly rendered piece whose blend mode is 2 takes the special case: a
                // replace when blendType is not 1, or blendOver at full alpha when it is. A reused
                // buffer, or any other blend mode, is weighted by the piece set's alpha.
                if (pieceBrush.blendType != 1) {
                    int blendMode = EffectTables.getPieceBlendMode(pieceIndex);
                    if (rendered && blendMode == 2) {
                        PixelBlend.blendReplace(output.pixels, scaled.pixels, width, height);
                    } else {
                        PixelBlend.blendMix(output.pixels, scaled.pixels, width, height, pieceSet.getAlpha(pieceIndex));
                    }
                } else {
                    int blendMode = EffectTables.getPieceBlendMode(pieceIndex);
                    if (rendered && blendMode == 2) {
                        PixelBlend.blendOver(output.pixels, scaled.pixels, width, height, 1.0F);
                    } else {
                        PixelBlend.blendOver(output.pixels, scaled.pixels, width, height, pieceSet.getAlpha(pieceIndex));
                    }
                }
                if (ownsPieceImage) {
                    pieceImage.reset();
                }
            }
            // The bitmap uses the output's size, not fitSize. toArgb converts the buffer before
            // setPixels.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] argb = new int[width * height];
            PixelBlend.toArgb(argb, output.pixels, width, height);
            // The output buffer is released before setPixels to lower peak memory, since argb
            // already holds the pixels.
            output.reset();
            bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        } catch (OutOfMemoryError e) {
            result = -3;
            bitmap = null;
        } catch (Exception e) {
            result = -1;
            bitmap = null;
        }
        bitmapToSave = bitmap;
        return result;
    }

    private void resetViews() {
        setMenuVisible(false);
        refreshViews(true, true, true);
    }

    /**
     * This loads the pending URI at most once, then clears it. It returns whether a load was
     * started.
     */
    private boolean loadPendingImage() {
        if (pendingUri != null) {
            loadImage(pendingUri);
            pendingUri = null;
            return true;
        }
        return false;
    }

    private void launchCamera() {
        setMenuVisible(false);
        new FileNames();
        String timestamp = FileNames.timestamp(this);
        String dirName = getString(R.string.app_save_dir_name);
        String fileName = getString(R.string.app_save_file_name) + timestamp + ".jpg";
        // This keeps the URI of the capture target so it can be read when the result returns with
        // request code 1001.
        captureUri = Uri.fromFile(new File(dirName, fileName));
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", captureUri);
        // Flag bit 8 is set before the camera intent starts.
        flags |= 8;
        startActivityForResult(intent, 1001);
    }

    // On API 23+ the action continues once the permission request returns
    private void pickImage() {
        // On API 23 and above, each of these entry points only sends a permission request with its
        // own request code, 1002 to 1005. The real action runs after the request returns.
        if (Build.VERSION.SDK_INT >= 23) {
            requestAppPermissions(1002);
            return;
        }
        openImagePicker(true);
    }

    private void pickImageAlternate() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestAppPermissions(1003);
            return;
        }
        openImagePicker(false);
    }

    private void takePhoto() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestAppPermissions(1004);
            return;
        }
        launchCamera();
    }

    private void checkStorageAndContinue() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestAppPermissions(1005);
            return;
        }
        continueWithStorage();
    }

    /**
     * This clears busyFlags, resets the pages, and restores pages 0, 2 and 3 to their default
     * parameters, with page 2 selected. The session's temporary files are then deleted.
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

    private void deleteTempFiles() {
        // The session date is stored as "-" and saved before the cached files are deleted.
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

    private void deleteDataFiles() {
        // listFiles returns null when the directory cannot be listed, so that case deletes
        // nothing. Only regular files ending in ".dat" are removed.
        File[] files = Dimens.getDataDir(this).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".dat")) {
                    deleteFile(file.getName());
                }
            }
        }
    }

    private void startBackgroundTask() {
        // Bit 1 of busyFlags marks this task as running. renderOutput clears it even when
        // rendering fails.
        busyFlags = busyFlags | 1;
        new PreviewTask(this).execute(new PixelBuffer[]{null, null, null});
    }

    private Bitmap renderOutput() {
        Bitmap b = null;
        try {
            Context context = getApplicationContext();
            PixelBuffer bitmap0 = BitmapUtils.loadCacheData(context, EffectTables.getSaveDirName(0));
            PixelBuffer bitmap1 = new PixelBuffer();
            PixelBuffer bitmap2 = new PixelBuffer();
            PixelBuffer bitmap3 = new PixelBuffer();
            // These scale the cached base image into three sizes: 1024, 512 and the alternate 512.
            // Each is saved to save dirs 1 to 3.
            bitmap1.width = layoutInfo.size1024.x;
            bitmap1.height = layoutInfo.size1024.y;
            bitmap2.width = layoutInfo.size512.x;
            bitmap2.height = layoutInfo.size512.y;
            bitmap3.width = layoutInfo.size512Alt.x;
            bitmap3.height = layoutInfo.size512Alt.y;
            BlurUtils.scaleEach(context, bitmap0, new PixelBuffer[]{bitmap1, bitmap2, bitmap3});
            bitmap0.reset();
            BitmapUtils.saveCacheData(context, EffectTables.getSaveDirName(1), bitmap1);
            BitmapUtils.saveCacheData(context, EffectTables.getSaveDirName(2), bitmap2);
            BitmapUtils.saveCacheData(context, EffectTables.getSaveDirName(3), bitmap3);
            // ついでにListViewに乗せるサムネイル画像を作る
            b = ImageEffects.createThumbnail(context, bitmap1, Dimens.getThumbWidth(), Dimens.getThumbHeight());
        } catch (Exception e) {
        }
        // The busy bit is cleared whether or not an exception was swallowed above. On failure the
        // return value is null.
        busyFlags = busyFlags & ~1;
        return b;
    }

    /* ========================================================================
     * AsyncTask inner classes
     * ======================================================================== */

    static final class RedrawTask extends AsyncTask {

        /**
         * Each task holds the activity through a WeakReference, so a running task does not keep a
         * finished activity alive. A collected activity leaves the result at -1, and onPostExecute
         * then does nothing.
         */
        private WeakReference<MainActivity> activityRef = null;

        RedrawTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.applyEditsAndRedraw();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.applyEditResult();
                }
            }
        }
    }

    static final class AdTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        AdTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.loadAd();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.hideLoading();
                }
            }
        }

    }

    static final class ApplyTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.applyImageEffects();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishApplyEffects();
                }
            }
        }
    }

    static final class PhotoCountTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        PhotoCountTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.countPhotos();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed as an Integer, so the called method must return an
            // int-compatible value.
            Integer b = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.processEditResult(b);
                }
            }
        }

    }

    static final class SessionLoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SessionLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.loadSession();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer b = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.processBackgroundResult(b);
                }
            }
        }

    }

    static final class CountTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.countTiles();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer b = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.checkInvalidateResult(b);
                }
            }
        }

    }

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
                    // The current mode indexes both effectSettings and filterStates, and it is
                    // read on the background thread at the moment the task runs.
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
                    activity.finishUpdatePreview();
                }
            }
        }

    }

}
