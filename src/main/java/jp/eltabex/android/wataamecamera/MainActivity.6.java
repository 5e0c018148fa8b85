package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicResize;
import android.view.View;

import com.google.ads.consent.ConsentForm;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.DeviceInfo;
import jp.eltabex.android.StorageDirs;
import jp.eltabex.android.codec.NativeImageOps;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.crop.ImageSlot;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.drawing.RenderScriptUtils;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.ColorAdjustment;
import jp.eltabex.android.filter.EffectApplier;
import jp.eltabex.android.filter.EffectBinder;
import jp.eltabex.android.filter.EffectCache;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ImagePair;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolParams;
import jp.eltabex.android.filter.Vec3;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.gesture.ScreenInfo;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.layout.TextCell;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.MathUtils;
import jp.eltabex.android.settings.UriUtils;

public class MainActivity extends Activity implements View.OnTouchListener, PieceView.Listener,
        CropView.Listener, ActionPanel.ActionListener, SwatchPalette.Listener, ActionCellView.Listener,
        SliderBar.Listener, PieceListView.Listener, SelectionFrame.Listener, TextCell.Listener,
        HandView.Listener, PieceBoardView.Listener, StepperButtons.Listener, BoardPanel.Callback,
        MenuSlider.PanelListener, ToolPanel.Listener {
    private PieceView camera;
    private boolean active = true;
    private ConsentForm consentForm = null;
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private final AppSettings effectConfig = new AppSettings();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();
    private ImageSlot imageSlot = null;
    private int dirtyFlags = 0;
    private int pendingState = 0;
    private boolean busy = false;
    private final Semaphore busySemaphore = new Semaphore(1);
    private final ColorAdjustment currentState = new ColorAdjustment();
    private final Segment[] filterStates = new Segment[21];
    private final Layers previewBuffer = new Layers();
    private final Brush handleA = new Brush();
    private final Brush handleC = new Brush();
    private final PieceSet cropState = new PieceSet();
    private final PieceSet cropStateAlt = new PieceSet();
    private Gradient[] effectSettings = null;
    private PieceListView pickerView = null;
    private final PanelState cursor = new PanelState();
    Vec3[] slots = new Vec3[3];
    private EffectCache primaryCache = new EffectCache();
    private EffectCache secondaryCache = new EffectCache();

    /**
     * Holds only a weak reference so a pending task does not keep a finished activity alive.
     */
    static final class InitTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        InitTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.entrySetup(activity);
                }
            }
            return -1;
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

    static final class SaveTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SaveTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.saveResult(activity);
                }
            }
            return -1;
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

    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countTiles();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // The result is cast back to Integer for updateOverlay. doInBackground returns either
            // countTiles() or -1.
            Integer result = (Integer) arg;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.updateOverlay(activity, result);
                }
            }
        }
    }

    static final class ProgressTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProgressTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.checkProgress(activity);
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

    static final class UpdateTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.detectItem(activity);
                }
            }
            return -1;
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

    static final class SessionLoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SessionLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.loadSession();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // As in CountTask, the background result, or -1, is passed through as an Integer.
            Integer result = (Integer) arg;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.initLoad(activity, result);
                }
            }
        }
    }

    /**
     * Decodes the pending image, applies orientation and crop, scales it to the working sizes and
     * starts rendering. Returns 0 on success, -1 on a general error, -2 for an unsupported bitmap
     * format and -3 when memory ran out.
     */
    private Integer loadBitmap(Uri uri) {
        Integer result = 0;
        // The pending slot is taken and cleared first, so a second call with the same slot finds
        // null and does nothing. Whatever the outcome, the slot is released at the end.
        ImageSlot slot = imageSlot;
        imageSlot = null;
        Bitmap bitmap = null;
        if (uri != null && slot != null) {
            try {
                float scale;
                layoutInfo.mode = slot.layoutMode;
                layoutInfo.configure(DeviceInfo.getMemorySize(), ScreenInfo.getCurrent(),
                        effectConfig.imageResolution);
                scale = -1.0F;
                new BitmapUtils();
                if (slot.bitmap == null) {
                    new UriUtils();
                    String path = UriUtils.getPath(this, uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // The bounds-only pass above gives the decoder a chance to read the header.
                    // The sample size comes from the slot's stored width and height, not from
                    // options.outWidth/outHeight. floor of each side's ratio to maxSize, taking
                    // the larger, so a 4000x3000 image with maxSize 2048 gives max(1, 1) = 1.
                    int sampleSize = Math.max((int) Math.floor(MathUtils.ratio(slot.width, layoutInfo.maxSize)),
                            (int) Math.floor(MathUtils.ratio(slot.height, layoutInfo.maxSize)));
                    // On low-memory devices decode one step smaller when the result would still be large
                    if (sampleSize > 0 && DeviceInfo.getMemorySize() < 1200000000L) {
                        int longSide = Math.max(slot.width, slot.height);
                        int shift = sampleSize - 1;
                        // The estimate uses the sample size actually chosen: shifting each side by
                        // sampleSize - 1 divides it by 2^(sampleSize - 1), and 4 bytes per
                        // ARGB_8888 pixel gives the decoded byte count. For example, 4000x3000 at
                        // sampleSize 2 gives 2000*1500*4 = 12,000,000 bytes, which stays under the
                        // limit, so the sample size is kept.
                        if ((slot.width >> shift) * (slot.height >> shift) * 4 > 42614784L) {
                            sampleSize++;
                            if (longSide > 0 && layoutInfo.maxSize < longSide) {
                                // Decoding is one halving smaller than the target, so the later
                                // transform has to scale by more than maxSize / longSide. For
                                // example, maxSize 2048 with longSide 4000 at the new sampleSize 3
                                // gives 2048 / (4000 >> 2) = 2048 / 1000 = 2.048. The shift binds
                                // as longSide >> (sampleSize - 1) because subtraction takes
                                // precedence.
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
                    // A bitmap handed over in the slot is taken over here and cleared from the
                    // slot so that slot.release() below cannot free it. Its orientation is reset
                    // to 1 because such a bitmap is already upright.
                    bitmap = slot.bitmap;
                    slot.bitmap = null;
                    slot.orientation = 1;
                }

                if (bitmap == null) {
                    result = -1;
                } else if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    result = -2;
                } else if (slot.cropEnabled) {
                    boolean transposed;
                    // EXIF orientations 5 to 8 swap width and height. The crop rectangle is given
                    // in upright coordinates, so the bitmap is rotated before cropping and
                    // orientation becomes 1, which keeps the later transform from rotating again.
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
                        Bitmap rotated = BitmapUtils.transform(bitmap, slot.orientation, 1.0F);
                        if (rotated != bitmap) {
                            BitmapUtils.recycle(bitmap);
                        }
                        slot.orientation = 1;
                        bitmap = rotated;
                    }

                    // The crop rectangle is in baseSize coordinates. Multiplying by bitmap width /
                    // baseSize.x maps it onto the decoded pixels, which may have been subsampled.
                    // For example, baseSize.x 1000 and a bitmap 500 wide halve every edge.
                    float factor = MathUtils.ratio(bitmap.getWidth(), slot.baseSize.x);
                    int left = Math.round(slot.cropRect.left * factor);
                    int right = Math.round(slot.cropRect.right * factor);
                    int top = Math.round(slot.cropRect.top * factor);
                    int bottom = Math.round(slot.cropRect.bottom * factor);
                    int cropWidth = right - left;
                    int cropHeight = bottom - top;
                    // Any rectangle that falls outside the bitmap or is empty is turned into an
                    // exception, so the load reports -1 instead of reading out of range in the
                    // native crop.
                    if (left < 0 || bitmap.getWidth() < left || top < 0 || bitmap.getHeight() < top
                            || cropWidth <= 0 || bitmap.getWidth() < cropWidth || cropHeight <= 0
                            || bitmap.getHeight() < cropHeight) {
                        throw new Exception();
                    }
                    int[] cropped = new int[cropWidth * cropHeight];
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    NativeImageOps.cropPixels(left, top, cropped, pixels, cropWidth, cropHeight,
                            bitmap.getWidth(), bitmap.getHeight());
                    BitmapUtils.recycle(bitmap);
                    bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(cropped, 0, cropWidth, 0, 0, cropWidth, cropHeight);
                }

                if (result.intValue() == 0) {
                    int orientation = slot.orientation;
                    File saveDir = StorageDirs.getSaveDir(this);
                    boolean exists = saveDir.exists();
                    boolean created = false;
                    try {
                        // If the directory already exists it counts as created. A
                        // SecurityException leaves created false, so the load then fails with -1.
                        created = !exists ? saveDir.mkdirs() : true;
                    } catch (SecurityException e) {
                        // treated as a missing save directory
                    }
                    if (!created) {
                        throw new Exception("Error");
                    }

                    PixelBuffer fullBuffer = new PixelBuffer();
                    PixelBuffer editBuffer = new PixelBuffer();
                    PixelBuffer previewPixels = new PixelBuffer();
                    PixelBuffer outputBuffer = new PixelBuffer();
                    PixelBuffer maskBuffer = new PixelBuffer();
                    PixelBuffer overlayBuffer = new PixelBuffer();
                    new BitmapUtils();
                    // A scale above zero means the low-memory branch already set it from the
                    // sampled size. Otherwise fit the long side into maxSize. For example, 3000 px
                    // with maxSize 2048 gives about 0.683, and images already within maxSize keep
                    // 1.0.
                    if (scale <= 0.0F) {
                        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                        if (longSide > 0 && layoutInfo.maxSize < longSide) {
                            scale = (float) layoutInfo.maxSize / longSide;
                        } else {
                            scale = 1.0F;
                        }
                    }
                    Bitmap scaled = BitmapUtils.transform(bitmap, orientation, scale);
                    if (scaled != bitmap) {
                        BitmapUtils.recycle(bitmap);
                    }
                    layoutInfo.setImageSize(scaled.getWidth(), scaled.getHeight(), ScreenInfo.getCurrent());
                    resetLayoutValues();
                    int previewWidth = layoutInfo.previewSize.x;
                    int previewHeight = layoutInfo.previewSize.y;
                    int outputWidth = layoutInfo.outputSize.x;
                    int outputHeight = layoutInfo.outputSize.y;
                    int width = scaled.getWidth();
                    int height = scaled.getHeight();
                    int[] pixels;
                    // If this array cannot be allocated, the scaled bitmap is freed before the
                    // error propagates, because the outer handler only recycles the variable
                    // bitmap, which may already point to a recycled object.
                    try {
                        pixels = new int[width * height];
                    } catch (OutOfMemoryError e) {
                        BitmapUtils.recycle(scaled);
                        throw e;
                    }
                    scaled.getPixels(pixels, 0, width, 0, 0, width, height);
                    BitmapUtils.recycle(scaled);
                    fullBuffer.allocate(width, height, 4);
                    NativeImageOps.packPixels(fullBuffer.data, pixels, width, height);
                    RenderScript script = RenderScriptUtils.getRenderScript(this);
                    ScriptIntrinsicResize resize = RenderScriptUtils.createResize(script);

                    Allocation input = RenderScriptUtils.createAllocation(script, Element.RGBA_8888(script),
                            width, height);
                    input.copyFrom(fullBuffer.data);
                    resize.setInput(input);
                    Allocation previewAllocation = RenderScriptUtils.createAllocation(script,
                            Element.RGBA_8888(script), previewWidth, previewHeight);
                    // One resize input feeds two bicubic passes: the preview size used for editing
                    // and the output size. Both sizes come from setImageSize above, so that call
                    // must run before these allocations.
                    resize.forEach_bicubic(previewAllocation);
                    RenderScriptUtils.copyToBuffer(previewPixels, previewAllocation, previewWidth, previewHeight, 4);
                    Allocation outputAllocation = RenderScriptUtils.createAllocation(script,
                            Element.RGBA_8888(script), outputWidth, outputHeight);
                    resize.forEach_bicubic(outputAllocation);
                    RenderScriptUtils.copyToBuffer(outputBuffer, outputAllocation, outputWidth, outputHeight, 4);

                    new ToolParams();
                    editBuffer.copyFrom(previewPixels);
                    maskBuffer.width = layoutInfo.outputSize.x;
                    maskBuffer.height = layoutInfo.outputSize.y;
                    overlayBuffer.width = layoutInfo.outputSize.x;
                    overlayBuffer.height = layoutInfo.outputSize.y;
                    // Bit 0x8000 is always set and bit 0x20 is always cleared for this first
                    // render, whatever the current state or the effect flags contain.
                    int effectFlags = (currentState.getFlags() | effectSettings[cursor.mode].flags | 0x8000) & ~0x20;
                    int[] effectParams = ToolParams.fromEffect(cropState, effectSettings[cursor.mode]);
                    int[] styleParams = ToolParams.fromStyle(cropStateAlt);
                    int level = EffectTables.getStyleLevel(cropStateAlt.type);
                    EffectApplier.apply(this, editBuffer, maskBuffer, overlayBuffer, cursor.mode,
                            effectFlags, currentState, filterStates[cursor.mode], effectSettings[cursor.mode],
                            cropState, effectParams, cursor.style, handleA,
                            styleParams, cropStateAlt, EffectTables.getModeValue(cursor.mode),
                            EffectTables.getModeLimit(cursor.mode),
                            EffectTables.getStyleValue(cropStateAlt.type),
                            EffectTables.getStyleLimit(cropStateAlt.type), level, pickItem(level, slots),
                            layoutInfo.scale, layoutInfo.scale, primaryCache, secondaryCache);
                    setBuffers(editBuffer, maskBuffer, overlayBuffer);
                    EffectBinder.bindEffect(camera, 0, effectSettings[cursor.mode], currentState,
                            filterStates[cursor.mode]);
                    EffectBinder.bindStyle(camera, cursor.style, handleA, cropStateAlt);
                    applyStyleIndex(EffectTables.select(cursor.style));
                    ImagePair pair = new ImagePair();
                    pair.preview = previewPixels;
                    pair.source = fullBuffer;
                    // Rendering continues asynchronously from the preview and the full-size
                    // buffer. The null second and third entries mean no extra images are supplied.
                    new RenderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new ImagePair[]{pair, null, null});
                    refreshViews();
                }
            } catch (OutOfMemoryError e) {
                result = -3;
            } catch (Exception e) {
                result = -1;
            }
        }
        // On failure the current bitmap is recycled. On success it was already recycled or handed
        // on as pixel buffers.
        if (result.intValue() != 0) {
            BitmapUtils.recycle(bitmap);
        }
        if (slot != null) {
            slot.release();
        }
        return result;
    }

    /**
     * Command 5 clears the selection only for button 1. Command 6 selects the given value. Any
     * other command reports -1 to the picker, and handled commands report 0.
     */
    private void applyCommand(int command, int buttonId, int value) {
        int result = 0;
        switch (command) {
            case 5:
                if (buttonId == 1) {
                    EffectTables.clearSelection();
                }
                break;
            case 6:
                EffectTables.select(value);
                break;
            default:
                result = -1;
                break;
        }
        pickerView.setResult(result);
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
                    // Waits at most 50 * 100 ms = 5 s for a pending texture upload, then continues
                    // whether or not the upload finished.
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
                    activity.setLoadState(2);
                    activity.finishSession();
                    activity.effectConfig.reviewDateCount = 0;
                } catch (Exception e) {
                    // a failure while enabling the views is not reported as a load error
                }
            }
        } finally {
            // Bit 8 is cleared in every outcome, including failure, so the loading flag never
            // stays set.
            activity.flags &= ~8;
        }
        // On failure the editor is reset and the camera re-initialised before the alert is shown.
        // Codes -3 and -2 get specific messages, and every other nonzero code gets the generic
        // one.
        if (failed) {
            activity.setLoadState(4);
            activity.resetEditor();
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
}
