/*
 * Runs the mosaic editing screen as an activity. onCreate reads the launch extras and orders the
 * mosaic mode ids. It then loads the saved colour list, builds the GL canvas, bottom bar, toolbar
 * and pickers, and derives a colour scheme from the effect chain's modes. That scheme is pushed
 * into every panel and into the GL clear colour. onDestroy stops executors, deletes the
 * per-identifier work files when an input path was given, and frees bitmaps and caches; onKeyDown
 * asks for confirmation instead of handling a key while work is queued or running, and
 * startSaveTask saves on a background thread.
 */
package jp.eltabex.android.image.view;

import cursor.CursorState;

import gl.CanvasGLView;
import gl.ControllerListener;
import gl.Layer;

import editor.ColorPicker;
import editor.ImageEditor;

import settings.ImageSettings;

import mosaic.BottomBar;
import mosaic.ClipState;
import mosaic.MosaicUtils;
import mosaic.MosaicView;
import mosaic.TileLayout;
import mosaic.TileLoader;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import base.BaseActivity;

import render.DrawState;
import render.TileQueue;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.eltabex.android.R;
import jp.eltabex.android.core.AppRuntime;
import jp.eltabex.android.core.ColorMath;

import widget.ColorScheme;
import widget.ControlPanelView;
import widget.MosaicBitmapHolder;
import widget.PhotoHolder;
import widget.PhotoItem;
import widget.TextItem;
import widget.ToolItem;

import media.ImageTarget;
import media.TaskRunner;

import bitmap.BitmapUtils;
import buffer.MosaicPair;
import cache.ImageCache;
import config.Environment;
import config.UiConfig;
import dispatch.DispatchConfig;
import dispatch.PackageDispatcher;
import exec.ExecutorHolder;
import factory.ViewFactory;
import image.ImageBuffer;
import image.TileInfo;
import layout.LayoutUtils;
import loader.LoadTask;
import picker.ImageHolder;
import save.SaveTask;
import selection.SelectionRegion;
import store.CacheIndex;
import task.TaskRunnable;
import zoom.ZoomState;

public class XPAMosaicViewController extends BaseActivity implements View.OnTouchListener, ControllerListener {

    /**
     * GL canvas built in onCreate with layers 0 and 1; its layer 1 buffer is shared by both
     * selection regions, and onDestroy clears it.
     */
    public CanvasGLView mosaicModel;
    /**
     * True only when the identifier, input and output extras are all present; onCreate then hides
     * the effect chain's menu.
     */
    public boolean busy3 = false;
    /**
     * Input path extra; when non-null it enables touch, shows the first two bottom bar slots,
     * makes onDestroy delete work files and makes onKeyDown check for unfinished work.
     */
    public String imagePath = null;
    public String outputPath = null;
    public final Semaphore loadLock = new Semaphore(1);
    /**
     * Bit 0 is set by startSaveTask.
     */
    public int taskFlags = 0;
    /**
     * Its pendingCount and runningCount decide whether onKeyDown asks for confirmation before
     * passing a key on.
     */
    public final TileQueue gestureState = new TileQueue();
    public final ClipState imageBuffer = new ClipState();
    public final ClipState previewLayers = new ClipState();
    public final MosaicPair bitmapCallback;
    /**
     * Its values array receives the colours read by TileLoader in onCreate and is also used to
     * filter the mode ids shown in the picker.
     */
    public final MosaicPair colorBuffer;
    /**
     * Parsed from the EXTRA_STREAM extra at the end of onCreate; null when that extra is absent or
     * parsing throws.
     */
    public Uri imageUri;
    public int busyFlags;
    /**
     * Its lutMode, splitMode and borderSize decide the colour scheme built at the end of onCreate.
     */
    public final TileLayout effectChain;
    public LinearLayout controlPanel;
    public FrameLayout rootLayout;
    public BottomBar bottomBarView;
    public MosaicView controlPanel2;
    public FrameLayout bottomLayout1;
    public ImageHolder bottomBar;
    public MosaicBitmapHolder canvasView;
    public ImageCache imageCache;
    public TaskRunner taskRunner;
    public ImageEditor canvasView2;
    public ColorPicker colorPanel;
    public int brushSize;
    public final CursorState brushOffset;
    public final ZoomState mosaicParams;
    public SelectionRegion normalFilter;
    public SelectionRegion gestureHandler;
    public final DrawState brushState;
    public float baseScale;
    public boolean isDirty;
    public ImageBuffer activeTool;
    public final ImageBuffer cropRect;
    public final ImageBuffer backgroundLut;
    public final ImageBuffer gestureRect;
    public LoadTask loadTask;
    public int brushShape;
    public Bitmap previewBitmap;
    public boolean flagY;
    public boolean finished;
    public String basePath;
    public int lastTouchIndex;
    public final AtomicBoolean busy;
    public ExecutorHolder executorHolder;
    /**
     * Held for the life of the process, so it is filled only by the first onCreate.
     */
    private static int[] sortKeys;

    /**
     * Rebuilds the text of one editor item from the cursor index, the clip state and the draw
     * state, and always resets lastTouchIndex to -1, even when no text is set.
     */
    public final void updateMosaicPreview(int index, float targetScale) {
        CursorState cursor = brushOffset;
        // With at most one entry for the cursor index the caller's index is used as the label
        // index; otherwise it is fixed at 1. For example, countOf giving 3 means labelIndex 1
        // whatever index was passed.
        int labelIndex = 1 >= MosaicUtils.countOf(cursor.index) ? index : 1;
        String previewText = MosaicUtils.buildLabel(cursor.index, imageBuffer, brushState, labelIndex, targetScale);
        if (previewText != null) {
            ImageEditor imageEditor = canvasView2;
            // A negative index or one past the end of the editor's item list leaves every item
            // untouched.
            if (index >= 0) {
                ArrayList items = imageEditor.items;
                if (index < items.size()) {
                    ((TextItem) items.get(index)).setText(previewText);
                }
            }
        }
        lastTouchIndex = -1;
    }

    public final void startSaveTask() {
        // Marks a save as started before the task is queued.
        taskFlags |= 1;
        SaveTask saveTask = new SaveTask();
        // A weak reference does not keep the activity alive, so the task must cope with get()
        // returning null once the activity is gone.
        saveTask.owner = new WeakReference<>(this);
        // Each call creates a new single-thread executor, so two saves started back to back run on
        // separate threads.
        Executors.newSingleThreadExecutor().submit(new TaskRunnable(saveTask, (byte) 0));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Environment.init();
        UiConfig.register(this);
        // Static setting, so it applies to every ColorScheme user in the process, not only this
        // screen.
        ColorScheme.mode = 1;

        // Thirteen tool names, indexed by tool id elsewhere through MosaicUtils.
        MosaicUtils.toolNames = new String[] {
            getString(R.string.mosaic_tool_normal),
            getString(R.string.mosaic_tool_artistic),
            getString(R.string.mosaic_tool_block),
            getString(R.string.mosaic_tool_mirror),
            getString(R.string.mosaic_tool_custom),
            getString(R.string.mosaic_tool_rotate),
            getString(R.string.mosaic_tool_ribbon),
            getString(R.string.mosaic_tool_brightness),
            getString(R.string.mosaic_tool_tone),
            getString(R.string.mosaic_tool_anim),
            getString(R.string.mosaic_tool_tilt),
            getString(R.string.mosaic_tool_text),
            getString(R.string.mosaic_tool_brush)
        };

        // Eleven menu labels; entry 0 becomes the effect chain's current label and is the label
        // passed to applyColors below.
        MosaicUtils.menuLabels = new String[] {
            getString(R.string.mosaic_menu_edit),
            getString(R.string.mosaic_menu_selection),
            getString(R.string.mosaic_menu_palette),
            getString(R.string.mosaic_menu_paint),
            getString(R.string.mosaic_menu_erase),
            getString(R.string.mosaic_menu_smudge),
            getString(R.string.mosaic_menu_layer),
            getString(R.string.mosaic_menu_adjust),
            getString(R.string.mosaic_menu_filter),
            getString(R.string.mosaic_menu_transform),
            getString(R.string.mosaic_menu_view)
        };

        // order the mode ids by their sort keys and store that order back
        int[] indices = new int[62];
        // Starts as the identity order 0..61, one slot per mode id.
        for (int i = 0; i < 62; i++) {
            indices[i] = i;
        }
        int[] sortOrder = MosaicUtils.sortOrder;
        if (sortKeys == null) {
            sortKeys = sortOrder.clone();
        }
        int[] keys = sortKeys;
        // Bubble sort: each outer pass carries the smallest remaining key down to position i.
        // Equal keys are never swapped, so ids with equal keys keep ascending id order. For
        // example, keys {5, 2, 2} for ids 0..2 give the order {1, 2, 0}.
        for (int i = 0; i < 61; i++) {
            for (int j = 61; j > i; j--) {
                int v0 = indices[j - 1];
                int v1 = indices[j];
                if (keys[v0] > keys[v1]) {
                    indices[j] = v0;
                    indices[j - 1] = v1;
                }
            }
        }
        try {
            // The sorted ids overwrite the key array itself, so afterwards it holds ids, not keys.
            // The original keys are kept in sortKeys, so a second run in the same process still
            // sorts by keys.
            System.arraycopy(indices, 0, sortOrder, 0, 62);
        } catch (Exception ex) {
            // On failure the sort order array keeps its previous contents and onCreate continues.
            ex.printStackTrace(System.err);
        }

        if (Environment.threshold < 1500000000L) {
            TileLayout.defaultFlag = android.support.v4.media.session.b_2.X(0, 0);
        } else {
            TileLayout.defaultFlag = android.support.v4.media.session.b_2.X(1, 0);
        }

        AppRuntime.init(0);

        // Each extra is read through the same helper; a missing one yields null and selects the
        // branch below.
        Bundle args = getIntent().getExtras();
        String identifier = (String) android.support.v4.media.session.b_2.Y(args, "extra_identifier_string");
        String inputPath = (String) android.support.v4.media.session.b_2.Y(args, "extra_input_path_string");
        String outputPathArg = (String) android.support.v4.media.session.b_2.Y(args, "extra_output_path_string");

        imagePath = inputPath;
        outputPath = outputPathArg;

        // Without all three extras the screen runs in dispatcher mode: a new PackageDispatcher is
        // tied to this activity and the effect chain becomes the shared tile layout. imagePath may
        // still be non-null here if only the identifier or output path was missing.
        if (identifier == null || inputPath == null || outputPathArg == null) {
            (PackageDispatcher.instance = new PackageDispatcher(0)).activity = this;
            DispatchConfig.tileLayout = effectChain;
            effectChain.currentLabel = MosaicUtils.menuLabels[0];
        } else {
            // basePath names every work file built by MosaicUtils.fileName and tempName in this
            // class.
            basePath = identifier;
            busy3 = true;

            File workDir = new File(workDirPath());
            if (!workDir.exists()) {
                try {
                    // A failed mkdirs is not checked; only a SecurityException is caught and
                    // printed.
                    workDir.mkdirs();
                } catch (SecurityException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        }

        setContentView(R.layout.mosaic);
        // Clears every bit of busyFlags except bit 3 (value 8).
        busyFlags &= 8;
        UiConfig.refresh(this);
        effectChain.applyColors(this, MosaicUtils.menuLabels[0]);

        if (imagePath != null) {
            effectChain.selectionId = 2;
        }
        // Must follow the extras branch, since busy3 is only set there.
        effectChain.menuVisible = !busy3;

        TileLoader loader = new TileLoader();
        // The colour file for this base path is created when it does not exist, so the loaded
        // colours below always come from a file that exists at that point.
        if (!loader.exists(this, MosaicUtils.fileName(8, basePath))) {
            loader.create(this, MosaicUtils.fileName(8, basePath));
        }
        int[] loadedColors = loader.loadedColors;
        int[] colorArr = (int[]) colorBuffer.values;
        // Copies only the shorter length, e.g. 40 loaded colours into a 62-entry array fill
        // entries 0..39 and leave the rest as they were.
        int lenColors = loadedColors.length < colorArr.length ? loadedColors.length : colorArr.length;
        try {
            System.arraycopy(loadedColors, 0, colorArr, 0, lenColors);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }

        brushOffset.index = loader.index;

        normalFilter = new SelectionRegion(0);
        gestureHandler = new SelectionRegion(1);

        controlPanel = (LinearLayout) findViewById(R.id.layout_base);
        rootLayout = (FrameLayout) findViewById(R.id.layout_mosaic);
        toolbarLayout = (LinearLayout) findViewById(R.id.layout_toolbar);

        initLayout();
        initMenus();

        panelsReady = true;
        menusReady = true;

        bindPanel(controlPanel);

        CanvasGLView glView = new CanvasGLView(this);
        // With RENDERMODE_WHEN_DIRTY the canvas redraws only on requestRender, which is why the
        // clear colour set later in onCreate is followed by an explicit requestRender.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setBackgroundColor(Color.TRANSPARENT);
        glView.listener = this;
        glView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        glView.setLayers(new int[]{0, 1});
        mosaicModel = glView;
        glView.zoomState = mosaicParams;

        Layer layer = glView.layer(1);
        ImageBuffer layerBuffer = layer.buffer;

        // flag 2 is set only while a layer buffer is present
        normalFilter.buffer = layerBuffer;
        normalFilter.backBuffer = cropRect;
        normalFilter.flags &= ~2;
        if (layerBuffer != null) {
            normalFilter.flags |= 2;
        }

        // Both regions draw into the same layer buffer but keep separate back buffers: cropRect
        // for the normal filter, backgroundLut for the gesture handler.
        gestureHandler.buffer = layerBuffer;
        gestureHandler.backBuffer = backgroundLut;
        gestureHandler.flags &= ~2;
        if (layerBuffer != null) {
            gestureHandler.flags |= 2;
        }

        LayoutUtils.attach(rootLayout, mosaicModel);

        setBounds();

        int panelHeight = UiConfig.panelHeight;
        int unitSize = UiConfig.unitSize;
        int pad = UiConfig.pad;

        Point s = screenSize;
        float screenWidth = s.x;
        float screenHeight = s.y;
        // The screen width and height are passed as floats; the integer sizes are still used below
        // for panel widths and the brush size.
        screenMetrics.setScreenSize(screenWidth, screenHeight);

        int barWidth = s.x;
        // Each panel is built only while its field is null, so a panel that already exists is kept
        // and only recoloured further down.
        if (bottomBarView == null) {
            BottomBar bar = new BottomBar(this);
            bar.listener = null;
            bar.slotA = null;
            bar.slotB = null;
            bar.slotC = null;

            bar.slotA = ViewFactory.createSlot(bar.getContext(), 0, bar, 12);
            bar.slotB = ViewFactory.createSlot(bar.getContext(), 1, bar, 13);
            bar.slotC = ViewFactory.createSlot(bar.getContext(), 2, bar, 130);

            // The listener is attached only after all three slots exist.
            bar.listener = this;
            bar.setBackgroundColor(Color.TRANSPARENT);
            bar.setLayoutParams(LayoutUtils.layoutParams(0, 0, barWidth, panelHeight));
            bar.updateLayout(barWidth, pad, pad, unitSize);
            bottomBarView = bar;

            LayoutUtils.setGravity(bar, gravityFor(bar));
        }

        if (controlPanel2 == null) {
            int panelWidth = s.x;
            MosaicView mosaicView = new MosaicView(this, 0);

            mosaicView.listener = null;
            mosaicView.firstButton = null;
            mosaicView.secondButton = null;
            mosaicView.toolbar = null;
            mosaicView.dirty = false;

            // Worked example: unitSize 100 gives padi 95 and each of the five items a width of
            // (int) 142.5 = 142, so totalWidth is 710.
            int padi = (int) (UiConfig.unitSize * 0.95F);

            ControlPanelView toolbar = new ControlPanelView(this);
            toolbar.owner = mosaicView;
            toolbar.setBackgroundColor(UiConfig.colorScheme.base);
            toolbar.setLayoutParams(LayoutUtils.layoutParams(0, 0, 0, 0));

            int[] widths = new int[5];
            int[] iconIndices = {18, 3, 4, 5, 21};
            TileInfo[] tileInfos = ViewFactory.tileInfos(5, iconIndices);
            String[] texts = ViewFactory.labels(this, 5, iconIndices);
            int totalWidth = 0;
            for (int i = 0; i < 5; i++) {
                widths[i] = (int) (padi * 1.5F);
                totalWidth += widths[i];
            }
            toolbar.setItems(tileInfos, texts, widths, UiConfig.fontSize);

            // Half the total width, negated: 710 gives an offset of -355, used on both sides.
            int offset = (int) ((0 - totalWidth) * 0.5F);
            toolbar.setOffsets(0, offset, offset, padi);

            toolbar.bindButton(1, mosaicView);
            toolbar.bindButton(2, mosaicView);

            mosaicView.toolbar = toolbar;
            // firstButton and secondButton are the same buttons bound to mosaicView just above, so
            // both lookups must come after bindButton.
            mosaicView.firstButton = toolbar.findButton(1);
            mosaicView.secondButton = mosaicView.toolbar.findButton(2);

            mosaicView.listener = this;
            mosaicView.setBackgroundColor(Color.TRANSPARENT);
            mosaicView.setLayoutParams(LayoutUtils.layoutParams(0, 0, panelWidth, panelHeight));
            mosaicView.updateLayout(panelWidth, pad, pad, unitSize);
            controlPanel2 = mosaicView;

            mosaicView.setOnTouchListener(this);

            LayoutUtils.setGravity(controlPanel2, gravityFor(controlPanel2));
        }

        bottomLayout1 = new FrameLayout(this);
        bottomLayout1.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        bottomLayout1.setBackgroundColor(Color.BLACK);
        float minSide = Math.min(s.x, s.y);
        // The brush size base is the shorter screen side, e.g. 1080 for a 1080 x 2340 screen.
        brushState.setSize(minSide);

        if (bottomBar == null) {
            // Picker height scales with UiConfig.scale: 140 at scale 1.0, 420 at scale 3.0.
            int pickerHeight = (int) (140 * UiConfig.scale);
            int pickerWidth = s.x;

            ImageHolder imageHolder = new ImageHolder(this);
            imageHolder.listener = this;

            ColorScheme defaultScheme = UiConfig.colorScheme;
            imageHolder.setBackgroundColor(defaultScheme.base);
            imageHolder.applyColors(defaultScheme, UiConfig.highlightScheme);

            imageHolder.setLayoutParams(LayoutUtils.layoutParams(0, 0, pickerWidth, pickerHeight));
            bottomBar = imageHolder;

            ArrayList<Integer> modeIds = imageHolder.modeIds;
            modeIds.clear();

            // sortOrder now holds ids in key order, so modeIds follows that order; an id is added
            // only when the check against the loaded colours passes.
            for (int i = 0; i < 62; i++) {
                int mosaicMode;
                if (i >= 0 && i < 62) {
                    mosaicMode = sortOrder[i];
                } else {
                    mosaicMode = -1;
                }
                if (android.support.v4.media.session.b_2.E(mosaicMode, colorArr)) {
                    modeIds.add(Integer.valueOf(mosaicMode));
                }
            }
            LayoutUtils.setGravity(bottomBar, gravityFor(bottomBar));
            // Called after each picker is created, so the layout is redone once per new picker.
            layoutPicker(false);
        }

        if (canvasView == null) {
            MosaicBitmapHolder tile = new MosaicBitmapHolder(this);
            tile.setBackgroundColor(Color.TRANSPARENT);
            tile.setInfo(new TileInfo());
            tile.setLayoutParams(LayoutUtils.layoutParams(0, 0, 0, 0));
            tile.setColor(-12583105, false);
            canvasView = tile;
        }

        if (canvasView2 == null) {
            int pickerHeight = (int) (140 * UiConfig.scale);
            int pickerWidth = s.x;

            ImageEditor imageEditor = new ImageEditor(this);
            imageEditor.listener = this;

            ColorScheme defaultScheme = UiConfig.colorScheme;
            imageEditor.setBackgroundColor(defaultScheme.base);
            imageEditor.applyColors(defaultScheme, UiConfig.highlightScheme);

            imageEditor.setLayoutParams(LayoutUtils.layoutParams(0, 0, pickerWidth, pickerHeight));
            canvasView2 = imageEditor;

            LayoutUtils.setGravity(imageEditor, gravityFor(imageEditor));
            layoutPicker(false);
        }

        if (colorPanel == null) {
            int pickerHeight = (int) (140 * UiConfig.scale);
            int pickerWidth = s.x;

            ColorPicker colorPicker = new ColorPicker(this);
            colorPicker.listener = this;

            ColorScheme defaultScheme = UiConfig.colorScheme;
            colorPicker.setBackgroundColor(defaultScheme.base);
            colorPicker.applyColors(defaultScheme, UiConfig.highlightScheme);

            colorPicker.setLayoutParams(LayoutUtils.layoutParams(0, 0, pickerWidth, pickerHeight));
            colorPanel = colorPicker;

            LayoutUtils.setGravity(colorPicker, gravityFor(colorPicker));
            layoutPicker(false);
        }

        // With an input image the first two bottom bar slots are shown; without one, toolbar tools
        // 0 and 4 are shown and the panel is laid out again.
        if (imagePath != null) {
            BottomBar bar = bottomBarView;

            MosaicBitmapHolder tile0 = (MosaicBitmapHolder) bar.slotA;
            MosaicBitmapHolder tile1 = (MosaicBitmapHolder) bar.slotB;

            LayoutUtils.setVisible(tile0, true);
            LayoutUtils.setVisible(tile1, true);
        } else {
            ToolItem item0 = controlPanel2.toolbar.toolAt(0);
            ToolItem item1 = controlPanel2.toolbar.toolAt(4);

            LayoutUtils.setVisible(item0, true);
            LayoutUtils.setVisible(item1, true);

            controlPanel2.updateLayout(s.x, pad, pad, panelHeight);
        }

        // Applied before the colour scheme is built and again after it.
        setCaptureMode(brushSize);
        setTouchEnabled(imagePath != null);

        int lutMode = effectChain.lutMode;
        int splitMode = effectChain.splitMode;
        int borderSize = effectChain.borderSize;

        int background;
        int fill;
        // lutMode 1 gives white background and black fill; any other value gives black background
        // and white fill. border starts equal to this fill.
        if (lutMode != 1) {
            background = Color.BLACK;
            fill = Color.WHITE;
        } else {
            fill = Color.BLACK;
            background = Color.WHITE;
        }
        int border = fill;

        // splitMode 1 and 2 pick fixed fill colours; 3..26 pick a hue step. splitMode 0 picks
        // white or black from lutMode, and any other value keeps the lutMode fill.
        if (splitMode != 0) {
            if (splitMode != 1) {
                if (splitMode != 2) {
                    if (splitMode > 1 && splitMode < 27) {
                        // splitMode 5 gives hueIndex 2 and a hue of -30, wrapped to 330. Steps
                        // 13..22 use a value of 0.8 instead of 1.0.
                        int hueIndex = splitMode - 3;
                        byte[] rgb = new byte[9];
                        float hue = hueIndex * -15.0F;
                        if (hue < 0.0F) {
                            hue += 360.0F;
                        }
                        float value;
                        if (13 <= hueIndex && hueIndex <= 22) {
                            value = 0.8F;
                        } else {
                            value = 1.0F;
                        }
                        ColorMath.fillHues(rgb, new float[]{hue, 0.5F, value, hue, 0.8F, value, hue, 0.9F, value}, 3);
                        // The first of the three colours, bytes 0..2, is packed as opaque ARGB.
                        // Masking with 0xff turns a negative byte such as -1 into 255 before
                        // shifting.
                        fill = (rgb[0] & 0xff) << 16 | 0xff000000 | (rgb[1] & 0xff) << 8 | rgb[2] & 0xff;
                    }
                } else {
                    fill = -5592406;
                }
            } else {
                fill = -11184811;
            }
        } else if (lutMode != 0) {
            if (lutMode == 1) {
                fill = Color.BLACK;
            }
        } else {
            fill = Color.WHITE;
        }

        // Only borderSize 1..26 changes the border; otherwise it stays the lutMode colour chosen
        // before any splitMode change to fill.
        if (borderSize != 0 && borderSize > 0 && borderSize < 27) {
            int hueIndex = borderSize - 1;
            byte[] rgb = new byte[9];
            float hue = hueIndex * -15.0F;
            if (hue < 0.0F) {
                hue += 360.0F;
            }
            float lightness = 1.0F;
            if (13 <= hueIndex && hueIndex <= 22) {
                lightness = 0.8F;
            }
            ColorMath.fillHues(rgb, new float[]{hue, 0.5F, lightness, hue, 0.9F, lightness, hue, 0.9F, lightness}, 3);
            // Uses the second colour, bytes 3..5, from an array whose second triple has saturation
            // 0.9. borderSize 3 gives hueIndex 2, hue 330 and value 1.0.
            border = (rgb[3] & 0xff) << 16 | 0xff000000 | (rgb[4] & 0xff) << 8 | rgb[5] & 0xff;
        }

        // When fill is white its contrast colour becomes the border, otherwise white;
        // borderContrast follows the same rule with fill.
        int fillContrast = fill == Color.WHITE ? border : Color.WHITE;
        int borderContrast = border == Color.WHITE ? fill : Color.WHITE;

        ColorScheme scheme = new ColorScheme();
        scheme.base = background;
        scheme.fill = fill;
        scheme.fillContrast = fillContrast;
        scheme.border = border;
        scheme.borderContrast = borderContrast;
        colorScheme = scheme;

        BottomBar bar0 = bottomBarView;
        if (bar0 != null) {
            bar0.setBackgroundColor(Color.TRANSPARENT);

            MosaicBitmapHolder[] tiles0 = new MosaicBitmapHolder[] {
                (MosaicBitmapHolder) bar0.slotA,
                (MosaicBitmapHolder) bar0.slotB,
                (MosaicBitmapHolder) bar0.slotC
            };

            // Every bar slot gets the fill colour for both of its colours on a solid black
            // background.
            for (MosaicBitmapHolder tile : tiles0) {
                tile.setColors(fill, fill);
                tile.setBackground(LayoutUtils.solidDrawable(Color.BLACK));
            }
        }

        MosaicView mosaicView = controlPanel2;
        if (mosaicView != null) {
            int fillColor = colorScheme.fill;

            mosaicView.toolbar.setTint(Color.BLACK, fillColor);
            // Tools 0 and 4 get fixed colours; they are the tools made visible above when there is
            // no input image.
            mosaicView.toolbar.setSlot(0, -32897, -32897, -32897);
            mosaicView.toolbar.setSlot(4, -16745729, -16745729, -16745729);
        }

        ImageHolder picker = bottomBar;
        if (picker != null) {
            ColorScheme scheme2 = colorScheme;

            picker.applyColors(scheme2, scheme2);
        }

        ImageEditor imageEditor = canvasView2;
        if (imageEditor != null) {
            ColorScheme scheme3 = colorScheme;

            imageEditor.applyColors(scheme3, scheme3);
        }

        ColorPicker panel = colorPanel;
        if (panel != null) {
            ColorScheme scheme4 = colorScheme;

            panel.applyColors(scheme4, scheme4);
        }

        setCaptureMode(brushSize);

        if (mosaicModel != null) {
            // The base colour is split into four floats and copied into the renderer, then a
            // render is requested so the new clear colour shows under RENDERMODE_WHEN_DIRTY.
            float[] components = new float[4];
            ViewFactory.toComponents(components, colorScheme.base);

            CanvasGLView view1 = mosaicModel;
            float[] values = view1.renderer.values;
            values[0] = components[0];
            values[1] = components[1];
            values[2] = components[2];
            values[3] = components[3];

            view1.requestRender();
        }

        Uri data;
        {
            data = null;
            try {
                Intent intent = getIntent();

                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The stream extra is converted with toString before parsing; any
                        // exception while reading or parsing leaves imageUri null.
                        Object stream = android.support.v4.media.session.b_2.Y(extras, Intent.EXTRA_STREAM);
                        if (stream != null) {
                            Uri uri = Uri.parse(stream.toString());

                            data = uri;
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace(System.err);
                data = null;
            }
        }

        imageUri = data;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        ExecutorHolder holder = executorHolder;
        if (holder != null) {
            // Waits up to timeout seconds for queued work, then cancels and waits once more, so
            // destruction can block for up to twice the timeout, e.g. 10 s for a timeout of 5.
            long timeout = holder.timeout;
            ExecutorService executor = holder.executor;
            executor.shutdown();
            try {
                TimeUnit unit = TimeUnit.SECONDS;
                if (!executor.awaitTermination(timeout, unit)) {
                    executor.shutdownNow();
                    executor.awaitTermination(timeout, unit);
                }
            } catch (InterruptedException ex) {
                executor.shutdownNow();
                // Restores the interrupt status that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            executorHolder = null;
        }

        if (imagePath != null) {
            // fileName(8, basePath), which onCreate reads or creates for colours, is not deleted,
            // so it remains for the next launch with the same identifier.
            deleteFile(MosaicUtils.fileName(3, basePath));
            deleteFile(MosaicUtils.fileName(4, basePath));

            deleteFile(MosaicUtils.fileName(6, basePath));
            deleteFile(MosaicUtils.fileName(7, basePath));

            deleteFile(MosaicUtils.tempName(0, basePath));
            deleteFile(MosaicUtils.tempName(1, basePath));
            deleteFile(MosaicUtils.tempName(3, basePath));
            deleteFile(MosaicUtils.tempName(4, basePath));
            deleteFile(MosaicUtils.tempName(5, basePath));
            deleteFile(MosaicUtils.tempName(6, basePath));
            deleteFile(MosaicUtils.tempName(8, basePath));
        }

        try {
            {
                ImageHolder imageHolder = bottomBar;
                ArrayList<PhotoItem> items = imageHolder.items;

                // Image views drop their bitmaps before any bitmap is recycled; drawing a recycled
                // bitmap would throw.
                for (int i = items.size() - 1; i >= 0; i--) {
                    ImageTarget tile = (PhotoHolder) items.get(i).view;

                    if (tile != null) {
                        tile.setImageBitmap(null);
                    }
                }

                ArrayList<Bitmap> recycleBin = imageHolder.bitmaps;

                for (int i = recycleBin.size() - 1; i >= 0; i--) {
                    BitmapUtils.recycle(recycleBin.get(i));
                }

                // Emptied after recycling so no recycled bitmap stays reachable from the holder.
                recycleBin.clear();
            }

            ImageCache cache = imageCache;
            cache.source = null;
            ((ImageSettings) cache.entries).clear();
            // A fresh CacheIndex replaces the old one rather than emptying it.
            cache.index = new CacheIndex();

            TaskRunner runner = taskRunner;
            BitmapUtils.recycle((Bitmap) runner.bitmap);
            runner.bitmap = null;
            runner.result = null;
            ExecutorService runnerExecutor = (ExecutorService) runner.executor;
            // The runner's executor is shut down without waiting, so a running task may still
            // finish after this point.
            if (runnerExecutor != null) {
                runnerExecutor.shutdown();
                runner.executor = null;
            }

            ImageEditor imageEditor = canvasView2;
            imageEditor.release();
            BitmapUtils.recycle(imageEditor.bitmap);
            imageEditor.bitmap = null;

            mosaicModel.clear();

            resetState();
        }
        catch (Exception exc) {
            // Any failure, such as a null bottomBar, skips every remaining cleanup step in this
            // block; the exception is only printed.
            exc.printStackTrace(System.err);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (imagePath != null) {
            TileQueue state0 = gestureState;

            // For any key code, unfinished queued or running work shows the exit confirmation and
            // returns false without calling the superclass, so the key is not handled further.
            if (state0.pendingCount > 0 || state0.runningCount > 0) {
                confirmExit();
                return false;
            }
        }

        // Without an input path, or with no unfinished work, keys go straight to the superclass.
        return super.onKeyDown(keyCode, event);
    }
}
