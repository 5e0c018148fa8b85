package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.lang.ref.WeakReference;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.filter.Brush;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ImagePair;
import jp.eltabex.android.filter.LayoutCalculator;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.ui.board.PieceSlider;
import jp.eltabex.android.ui.board.StepperButtons;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;

public class MainActivity extends Activity implements View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener, ActionPanel.ActionListener, SwatchPalette.SwatchListener, ActionCellView.ActionCellListener, SliderBar.SliderListener, ResetBar.ResetListener, SelectionFrame.SelectionListener, PieceListView.ItemClickListener, HandView.HandListener, PieceBoardView.BoardListener, StepperButtons.RepeatListener, BoardPanel.Callback, MenuSlider.PanelListener, ToolPanel.ToolListener {

    private PieceView camera;
    private AdView adView = null;
    private InterstitialAd interstitialAd2 = null;
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;
    private boolean active = true;
    private ConsentForm consentForm = null;
    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();
    private final LayoutCalculator layoutInfo = new LayoutCalculator();
    private int mode = 0;
    private boolean busy = false;
    private boolean paused = false;
    private final Segment[] filterStates = new Segment[21];
    private final Layers previewBuffer = new Layers();
    private float scale = 0.0f;
    private final Brush cropRegion = new Brush();
    private Gradient[] effectSettings = null;
    private Uri pendingUri = null;
    private int flags = 0;
    FrameLayout rootLayout = null;
    StepperButtons bottomBar2 = null;
    PieceListView bottomBar3 = null;
    PieceListView bottomBar4 = null;
    private PieceBoardView filterBar = null;
    private HandView frameBar = null;
    private BoardPanel activeView = null;
    private PieceListView bottomBar5 = null;
    private ResetBar pickerView = null;
    private SliderBar bannerPanel = null;
    private SelectionFrame historyPanel = null;
    private CropView overlay = null;
    private final PanelState cursor = new PanelState();
    private ProgressDialog progressDialog = null;

    /**
     * Only the first focus change does the full layout pass; it sets bit 2 of flags so later calls
     * only re-check the root size and call relayout() when it differs from the size stored in
     * screenSize.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ((flags & 2) != 0) {
            // The size is checked again 100 ms later because the root layout can still be resizing
            // when focus arrives. If postDelayed returns false the Runnable will not run, so the
            // same check is made at once instead.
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
            // The flag is set before any layout work, so a second focus change during this pass
            // goes to the re-check branch and does not lay out a second time.
            flags |= 2;
            // screenSize holds the root size used for this layout and is what the re-check branch
            // compares against; every width and top below is taken from it.
            screenSize.x = rootLayout.getWidth();
            screenSize.y = rootLayout.getHeight();
            int toolHeight = Dimens.getTopBarHeight();
            int statusHeight = Dimens.getBottomBarHeight();
            int tabHeight = Dimens.getTabHeight();
            int cellSize = Dimens.getButtonSize();
            layoutInfo.setScreenSize(screenSize.x, screenSize.y);
            LayoutHelper.setWidth(adView, screenSize.x);
            new ToolPanels();
            StepperButtons stepperButtons = bottomBar2;
            // Half a button size is used as the top offset for both the stepper bar and the reset
            // bar (with a 100 px button, 50).
            int i = (int) (((float) cellSize) * 0.5f);
            int i2 = screenSize.x;
            // The item height for the stepper buttons and the list row is 95% of the tab height; a
            // 60 px tab gives (int) 57.0 = 57.
            int i3 = (int) (((float) tabHeight) * 0.95f);
            stepperButtons.setLayoutParams(LayoutHelper.frameParams(0, i, i2, toolHeight));
            stepperButtons.layoutButtons(i2, cellSize, cellSize, i3);
            PieceListView desktopHandView = this.bottomBar3;
            // bottomBar3 is placed directly below bottomBar4, so its top comes from bottomBar4's
            // measured height.
            int viewHeight = LayoutHelper.getViewHeight(this.bottomBar4);
            int i4 = this.screenSize.x;
            desktopHandView.setLayoutParams(LayoutHelper.frameParams(0, viewHeight, i4, i3));
            // The width for arranging items leaves room for one item height and one button; with
            // width 1080, i3 57 and button 100, 1080 - 57 - 100 = 923.
            desktopHandView.arrangeItems(i4, i4 - i3 - cellSize, cellSize, i3);
            // bottomBar4 must be laid out before the next lines, which read its height to place
            // the slider bar and the board just above it.
            ToolPanels.layoutTool(bottomBar4, screenSize.y - statusHeight, screenSize.x, statusHeight, tabHeight);
            SliderBar sliderBar = bannerPanel;
            int i5 = screenSize.y - statusHeight - LayoutHelper.getViewHeight(bottomBar4);
            int i6 = screenSize.x;
            sliderBar.setLayoutParams(LayoutHelper.frameParams(0, i5, i6, statusHeight));
            sliderBar.setSliderWidth(i6);
            int maxImages = EffectTables.getSizeLarge();
            PieceBoardView pieceBoard = this.filterBar;
            int boardTop = screenSize.y - statusHeight - LayoutHelper.getViewHeight(bottomBar4);
            int i7 = this.screenSize.x;
            // These layout params are replaced two lines later by a plain width-by-height
            // FrameLayout params, so the top position set here does not stay in effect.
            pieceBoard.setLayoutParams(LayoutHelper.frameParams(0, boardTop, i7, maxImages));
            // The piece board content is centred when the screen is wider than 21 cells. With a 40
            // px cell (840) on a 1080 px screen, the left margin is (1080 - 840) * 0.5 = 120. On
            // narrower screens no margin is set.
            int thumbHeight = Dimens.getCellSize() * 21;
            pieceBoard.setLayoutParams(new FrameLayout.LayoutParams(i7, maxImages));
            FrameLayout frameLayout = pieceBoard.pieceContainer;
            if (i7 > thumbHeight) {
                LayoutHelper.setLeftMargin(frameLayout, (int) (((float) (i7 - thumbHeight)) * 0.5f));
            }
            pieceBoard.pieceBoard.setWidth(i7);
            LayoutHelper.setWidth(pieceBoard.pieceBoard, i7);
            LayoutHelper.setWidth(pieceBoard.panel, i7);
            HandView handView = this.frameBar;
            // The hand view and the board panel sit above bottomBar5, not bottomBar4, so their
            // tops use bottomBar5's height.
            int handTop = screenSize.y - statusHeight - LayoutHelper.getViewHeight(bottomBar5);
            int i8 = this.screenSize.x;
            handView.setLayoutParams(LayoutHelper.frameParams(0, handTop, i8, statusHeight));
            // The hand tiles are centred in the same way as the board, but over 7 cells.
            int thumbHeight2 = Dimens.getCellSize() * 7;
            PieceListView pieceListView = handView.scrollView.tiles;
            if (i8 > thumbHeight2) {
                LayoutHelper.setLeftMargin(pieceListView, (int) (((float) (i8 - thumbHeight2)) * 0.5f));
            }
            BoardPanel boardPanel = this.activeView;
            int i9 = screenSize.y - statusHeight - LayoutHelper.getViewHeight(bottomBar5);
            int i10 = screenSize.x;
            boardPanel.setLayoutParams(LayoutHelper.frameParams(0, i9, i10, statusHeight));
            Dimens.getCellSize();
            PieceSlider pieceSlider = boardPanel.palettePanel;
            // Snapping is forced on right here, so in this pass only the snapping branch below is
            // taken; the other branch is used only when snapEnabled is false.
            pieceSlider.snapEnabled = true;
            int thumbSize = Dimens.getPieceCellSize();
            int i11 = pieceSlider.strip.count();
            // With no thumbnails, the strip's size and leftOffset are left unchanged, and the
            // thumb is placed at the strip's current offset.
            if (i11 > 0) {
                float f2 = 0.0f;
                FrameLayout.LayoutParams layoutParams = null;
                if (pieceSlider.snapEnabled) {
                    pieceSlider.scroller.owner = pieceSlider;
                    // When snapping, the strip gets one panel width plus one thumb step for each
                    // item after the first, and starts half a panel minus half a thumb in, so each
                    // item can be scrolled to the centre. With 5 thumbs of 80 px on 1080 px, the
                    // width is 4*80 + 1080 = 1400 and the offset is (1080 - 80) * 0.5 = 500.
                    layoutParams = new FrameLayout.LayoutParams(((i11 - 1) * thumbSize) + i10, thumbSize);
                    f2 = ((float) (i10 - thumbSize)) * 0.5f;
                } else {
                    pieceSlider.scroller.owner = null;
                    // Without snapping, a row narrower than the panel is widened to the full panel
                    // width and centred. 5 * 80 = 400 on 1080 gives an offset of 340.
                    int i12 = i11 * thumbSize;
                    if (i12 < i10) {
                        f2 = ((float) (i10 - i12)) * 0.5f;
                        i12 = i10;
                    }
                    layoutParams = new FrameLayout.LayoutParams(i12, thumbSize);
                }
                pieceSlider.strip.setLayoutParams(layoutParams);
                pieceSlider.strip.leftOffset = f2;
            }
            // Adding 0.5 before the int cast rounds the offset to the nearest pixel for positive
            // values, so 500.4 becomes 500 and 500.6 becomes 501.
            pieceSlider.thumb.setLayoutParams(LayoutHelper.frameParams((int) (pieceSlider.strip.leftOffset + 0.5f), 0, thumbSize, thumbSize));
            LayoutHelper.setWidth(boardPanel.palettePanel, i10);
            boardPanel.paletteView.setPaletteWidth(i10);
            LayoutHelper.setWidth(boardPanel.paletteView, i10);
            // The swatch bar decides its own height from the width and the status height, and is
            // given exactly the height it returns.
            int tmpHeight = boardPanel.swatchBar.measure(i10, statusHeight);
            LayoutHelper.setBounds(boardPanel.swatchBar, 0, 0, i10, tmpHeight);
            // The scroll strip content is at most twice the spacing wide and never wider than the
            // panel, and it is centred; so the margin is never negative.
            int tmpWidth = Dimens.getSpacing() * 2;
            if (i10 < tmpWidth) {
                tmpWidth = i10;
            }
            LayoutHelper.setLeftMarginAndWidth(boardPanel.scrollStrip.content, (int) (((float) (i10 - tmpWidth)) * 0.5f), tmpWidth);
            ToolPanels.layoutToolWithMargins(bottomBar5, screenSize.y - statusHeight, screenSize.x, statusHeight, tabHeight, cellSize, cellSize);
            ResetBar resetBar = pickerView;
            int i13 = screenSize.x;
            resetBar.setLayoutParams(LayoutHelper.frameParams(0, i, i13, tabHeight));
            resetBar.setBounds(i13, cellSize, cellSize, tabHeight);
            // overlay can be null here, in which case it is not laid out.
            if (overlay != null) {
                overlay.layoutViews(rootLayout.getWidth(), rootLayout.getHeight());
            }
            // The two bars are added only after their layout params are set; they go in this
            // order, so bottomBar2 ends up above bottomBar4 in drawing order.
            LayoutHelper.addViewSafely(rootLayout, bottomBar4);
            LayoutHelper.addViewSafely(rootLayout, bottomBar2);
            showOverlay(camera);
            // The effect settings are given to the board only after layout. If effectSettings is
            // still null, the board gets null.
            filterBar.tileSlots = effectSettings;
            boolean z = true;
            // A pending Uri wins over starting the camera. On API 23 and later, loading goes
            // through the permission path (request 1006). Earlier versions consume the Uri
            // straight away.
            if (pendingUri != null) {
                boolean loadNow;
                if (Build.VERSION.SDK_INT >= 23) {
                    onPermissionResult(1006);
                    loadNow = false;
                } else {
                    // On this path consumePendingUri() is called here and then again through
                    // loadNow just below, so it runs twice in a row.
                    consumePendingUri();
                    loadNow = true;
                }
                if (loadNow) {
                    consumePendingUri();
                    z = false;
                }
            }
            // The camera is started only when no Uri was loaded right away, bit 8 of flags is
            // clear, and page 1 has no pixels yet (width or height is 0). An image that is already
            // loaded is left alone.
            if (z && (flags & 8) == 0) {
                PixelBuffer pixelBuffer = camera.getPage(1).pixelBuffer;
                if (pixelBuffer.width == 0 || pixelBuffer.height == 0) {
                    initCamera();
                }
            }
        }
    }

    // Background tasks hold the activity weakly so that a running task does not keep it alive.
    static final class CountPagesTask extends AsyncTask {
        /**
         * Every task below holds the activity only weakly and checks it in both phases. If the
         * activity has been collected, doInBackground returns -1 (or null for the Bitmap tasks)
         * and onPostExecute does nothing.
         */
        private WeakReference<MainActivity> activityRef = null;
        CountPagesTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countPages();
                }
            }
            return -1;
        }

        /**
         * get() is called twice here. The second call can in principle return null if the activity
         * is collected between the two calls.
         */
        protected final void onPostExecute(Object obj) { if (activityRef != null && ((MainActivity) activityRef.get()) != null) {
            MainActivity.onPagesCounted(activityRef.get());
        } }
    }

    static final class RedrawTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        RedrawTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareRedraw(activity);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.applyEditsAndRedraw();
                }
            }
        }
    }

    static final class EditResultTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        EditResultTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareEditResult(activity);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.applyEditResult();
                }
            }
        }
    }

    static final class ComputeLayoutTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        ComputeLayoutTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.computeLayout();
                }
            }
            return -1;
        }

        /**
         * The Integer-typed tasks cast the result without checking. The -1 fallback is an Integer,
         * so the cast holds, and it is delivered only if the activity is still reachable at that
         * point.
         */
        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onLayoutComputed(activity, num);
                }
            }
        }
    }

    static final class CountTilesTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        CountTilesTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countTiles();
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onTilesCounted(activity);
                }
            }
        }
    }

    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        PrepareTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareHideLoading(activity);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.hideLoading();
                }
            }
        }
    }

    static final class FinishLoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        FinishLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return MainActivity.prepareFinishLoad(activity);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    static final class LoadSessionTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        LoadSessionTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.loadSession();
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onSessionLoaded(activity, num);
                }
            }
        }
    }

    static final class CountPhotosTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        CountPhotosTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countPhotos();
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onPhotosCounted(activity, num);
                }
            }
        }
    }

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

        /**
         * The result may be null when the activity was gone during the background phase, but in
         * that case the activity is also gone here and the callback is skipped.
         */
        protected final void onPostExecute(Object obj) { Bitmap bitmap = (Bitmap) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onOutputRendered(activity, bitmap);
                }
            }
        }
    }

    static final class RenderTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        RenderTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Only the first ImagePair is decoded; execute() must be given at least one, or the index
         * throws.
         */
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
                    MainActivity.onImageDecoded(activity, bitmap);
                }
            }
        }
    }

    static final class UriLoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        UriLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Only the first Uri passed to execute() is used; calling it with none throws
         * ArrayIndexOutOfBoundsException on the background thread.
         */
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
                    MainActivity.onPhotoFromUriLoaded(activity, num);
                }
            }
        }
    }

    static final class UriCountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        UriCountTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) { Uri[] uris = (Uri[]) objArr;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    return activity.countUri(uris[0]);
                }
            }
            return -1;
        }

        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onUriCounted(activity, num);
                }
            }
        }
    }

    static final class CountTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;
        CountTask2(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected final Object doInBackground(Object[] objArr) {
            MainActivity activity;
            int count;
            if (activityRef != null && (activity = activityRef.get()) != null) {
                count = activity.countItems();
            } else {
                count = -1;
            }
            return count;
        }

        protected final void onPostExecute(Object obj) { Integer num = (Integer) obj;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onItemsCounted(activity, num);
                }
            }
        }
    }
}
