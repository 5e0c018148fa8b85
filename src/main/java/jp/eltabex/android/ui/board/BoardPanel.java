/*
 * A vertical panel that stacks a piece strip, a scrolling gradient palette, a row of three sliding
 * cells, a swatch bar and a tab strip, and reports what the user picks through Callback. Picking a
 * piece rebuilds the palette from hue math or PieceLayout, restores the value last stored for that
 * piece in valueBuffer, and recolours the second cell. setMode detaches every section and
 * reattaches the set for the chosen mode, while refreshState collapses the cell row to one cell
 * for some selections. Horizontal drags on the cell frame move the row with edge resistance and
 * snap it to a cell, but only after slideTo has made the row wider than its frame.
 */
package jp.eltabex.android.ui.board;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.a.b;
import jp.eltabex.android.draw.shape.PatternStyle;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.PieceLayout;
import jp.eltabex.android.layout.CellData;
import jp.eltabex.android.layout.ClickableLinear;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceSelectorView;
import jp.eltabex.android.layout.ScrollSelector;
import jp.eltabex.android.layout.SlidingPanel;
import jp.eltabex.android.layout.TabScrollView;
import jp.eltabex.android.settings.MathUtils;

/**
 * Listens to its own children: cells report drags and releases, the palette selector and piece
 * strip report picks, and the tab strip reports side changes; each is turned into state changes
 * here and forwarded to listener.
 */
public final class BoardPanel extends LinearLayout implements View.OnClickListener, View.OnTouchListener,
        ScrollSelector.SelectionListener, TabScrollView.TabSelectionListener, SlidingPanel.SlidingPanelListener,
        PieceSelectorView.SelectionListener, PieceSlider.SelectionListener {

    /**
     * Each method has a single call site in this class, listed on the method.
     */
    public interface Callback {
        /**
         * Called from onSelect for action 3, with the swatch bar's selectedIndex as index and the
         * index the bar reported as value.
         */
        void onValueChanged(int index, int value, boolean fromUser);

        /**
         * Fired from onDismiss after every view except the touched cell has been set INVISIBLE.
         */
        void onPanelOpened();

        /**
         * Forwarded from each cell's onValueChanged with the cell's Integer tag, 0 to 2.
         */
        void onCellDragged(int cellIndex, int value);

        /**
         * Fired from onRelease after the other views are visible again and the cell layout has
         * been refreshed.
         */
        void onCellReleased(int cellIndex, int value);

        /**
         * Reached through notifyValue: eventType 1 comes from onConfirm with a cell index, and
         * eventType 2 comes from onTabSelected with a side of 0 or 1 in the index slot.
         */
        void onPaletteChanged(int index, int eventType);

        /**
         * Fired from applyValue only when its caller asks for notification, so selectValue and the
         * delayed call in setMode stay silent.
         */
        void onColorChosen(int paletteType, int selectedValue);
    }

    /**
     * Every use is null-checked, so leaving it unset silences all events.
     */
    public Callback listener = null;
    /**
     * Index of the current piece, -1 until one is chosen; pieces 0 to 4 keep their own stored
     * value, and all pieces above 4 share one.
     */
    private int selectedIndex2 = -1;
    /**
     * Position in the current palette; setSelectedIndex clamps it to colorMap.length - 1.
     */
    private int selectedValue = -1;
    private FrameLayout clipFrame = null;
    /**
     * Three cells tagged 0, 1 and 2 in buildLayout; cell 1 is the one refreshState detaches and
     * updateCellColors recolours.
     */
    public final ArrayList<SlidingPanel> cells = new ArrayList<SlidingPanel>();
    public PieceSlider palettePanel = null;
    public ScrollSelector paletteView = null;
    private ClickableLinear mainColumn;
    private LinearLayout cellRow;
    private LinearLayout footerRow;
    /**
     * One stored palette position per piece index; indices 0 to 4 have their own slot, and every
     * slot from 5 on holds the same value, written with Arrays.fill.
     */
    private int[] valueBuffer = EffectTables.getZeros();
    public PieceSelectorView swatchBar = null;
    public TabScrollView scrollStrip = null;
    /**
     * First colour of each palette entry, index-aligned with the entries handed to paletteView;
     * colorAt reads it, and setSelectedIndex clamps against its length.
     */
    private int[] colorMap = null;
    /**
     * Replaced by setStyle; setPanelVisible reads its background when it restores the panel.
     */
    ColorScheme colorScheme = new ColorScheme();
    /**
     * -1 until setMode runs; refreshState and updateCellColors test only for 0, and setMode tests
     * only for 1.
     */
    public int mode = -1;
    /**
     * Set by slideTo when the requested row width exceeds the frame width; only while it is true
     * does onTouch translate and snap the cell row.
     */
    private boolean swiping = false;
    private float lastX = 0.0F;
    private float lastY = 0.0F;
    /**
     * Horizontal movement of the last move event; it is doubled on release to push the snap in the
     * drag direction.
     */
    private float dragDeltaX = 0.0F;
    private float accumulatedY = 0.0F;
    private float downX = 0.0F;
    private float downY = 0.0F;
    /**
     * Compared in trackTouch against distances already multiplied by Dimens.getTouchScale().
     */
    private float touchSlop = 10.0F;
    /**
     * Becomes true once trackTouch sees the pointer leave the slop; only an ACTION_DOWN resets it.
     */
    private boolean dragging = false;

    public BoardPanel(Context context) {
        super(context);
        // All child views are created here, so the methods below can use those fields without null
        // checks.
        buildLayout(context);
    }

    /**
     * Side used for palette building and refreshState, taken from the tab strip's current tab.
     */
    private int currentSide() {
        return sideOf(scrollStrip.selectedIndex);
    }

    /**
     * Tab 1 maps to side 1, and every other tab, including -1, maps to side 0; tabOf applies the
     * same mapping in reverse.
     */
    private static int sideOf(int sideTab) {
        if (sideTab == 1) {
            return 1;
        }
        return 0;
    }

    private static int tabOf(int side) {
        return side != 1 ? 0 : 1;
    }

    /**
     * Creates each child, wires this panel as its listener and adds the children in a fixed order;
     * setMode later detaches them all and adds only the ones its mode uses.
     */
    private void buildLayout(Context context) {
        int swatchBarHeight = Dimens.scale((float) PieceSelectorView.getRowHeight());
        int cellHeight = Dimens.getCellHeight();
        setOrientation(LinearLayout.VERTICAL);

        // When the lengths differ, a fresh array replaces the table's zeros so valueBuffer has one
        // slot per count entry; the new slots start at 0.
        if (valueBuffer.length != EffectTables.getCountsLength()) {
            valueBuffer = new int[EffectTables.getCountsLength()];
        }

        mainColumn = new ClickableLinear(context);
        mainColumn.setOrientation(LinearLayout.VERTICAL);
        mainColumn.setOnTouchListener(this);

        footerRow = new LinearLayout(context);
        footerRow.setOrientation(LinearLayout.HORIZONTAL);

        clipFrame = new FrameLayout(context);
        clipFrame.setOnTouchListener(this);

        cellRow = new LinearLayout(context);
        cellRow.setOrientation(LinearLayout.HORIZONTAL);

        // Each cell's Integer tag is its index in cells; the callbacks below unbox it to tell the
        // cells apart.
        for (int idx = 0; idx < 3; idx++) {
            SlidingPanel slidingPanel = new SlidingPanel(context);
            slidingPanel.setTag(idx);
            slidingPanel.setGradientColors(Dimens.getDefaultGradientColors());
            slidingPanel.setMaxValue(100);
            slidingPanel.setValue(0, false);
            slidingPanel.listener = this;
            slidingPanel.slider.touchLocked = true;
            cells.add(slidingPanel);
            cellRow.addView(slidingPanel, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // One height shared by palettePanel, paletteView and scrollStrip.
        int paletteHeight = EffectTables.getSizeSmall();


        palettePanel = new PieceSlider(context);
        palettePanel.listener = this;
        // Runs before pieceModes and pieceStyles are assigned, so the strip starts with preset
        // palette 0.
        applyPalette(0);
        int[] shapeAnimationMode = EffectTables.getLevelTypes();
        PatternStyle[] animationDuration = EffectTables.getShapeParamsAll();
        palettePanel.strip.pieceModes = shapeAnimationMode;
        palettePanel.strip.pieceStyles = animationDuration;
        palettePanel.applyStyle(2);

        paletteView = new ScrollSelector(context);
        paletteView.listener = this;
        // Starts with the variant used for pieces 0, 5 and 10 on side 0, so colorMap is filled
        // before any piece is picked.
        int[][] initialPaletteVariant = PieceLayout.buildPaletteVariant(0, false);
        paletteView.setItemColors(initialPaletteVariant);
        colorMap = PieceLayout.firstColors(initialPaletteVariant);

        swatchBar = new PieceSelectorView(context);
        swatchBar.listener = this;
        swatchBar.setOnTouchListener(this);
        swatchBar.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        scrollStrip = new TabScrollView(context);
        scrollStrip.listener3 = this;
        scrollStrip.setHorizontalScrollBarEnabled(false);
        int sideTabCount = Dimens.getLabelWidth();
        int activeStripColor = Dimens.getLabelHeight();
        String[] blendNames = EffectTables.getBlendNames(context);
        scrollStrip.tabRow.setLabels(blendNames, sideTabCount, activeStripColor);

        // The cell row starts at one cell height inside the frame; layoutCells resizes both later.
        clipFrame.addView(cellRow, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, cellHeight));

        palettePanel.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, paletteHeight));
        paletteView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, paletteHeight));
        clipFrame.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, cellHeight));
        // Replaces the FrameLayout parameters given to swatchBar above, because the later
        // setLayoutParams call wins.
        swatchBar.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, swatchBarHeight));
        scrollStrip.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, paletteHeight));
        mainColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        footerRow.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Initial order is piece strip, palette, cells, swatch bar, footer, tabs; setMode rebuilds
        // the column with a different set.
        LayoutHelper.addViewSafely(this, mainColumn);
        LayoutHelper.addViewSafely(mainColumn, palettePanel);
        LayoutHelper.addViewSafely(mainColumn, paletteView);
        LayoutHelper.addViewSafely(mainColumn, clipFrame);
        LayoutHelper.addViewSafely((ViewGroup) mainColumn, (View) swatchBar);
        LayoutHelper.addViewSafely(mainColumn, footerRow);
        LayoutHelper.addViewSafely(mainColumn, scrollStrip);
    }

    /**
     * Each branch acts only when cell 1's attachment differs from the request, so repeated calls
     * do nothing. Collapsing detaches cell 1 and centres cell 0 at capLimit(1, row width).
     * Expanding puts cell 1 back at position 1 and gives cell 0 capLimit(2, row width) with no
     * left margin. Cell 2 is not touched.
     */
    private void slideCells(boolean swipeToSingle) {
        if (swipeToSingle) {
            SlidingPanel slidingPanel = cells.get(1);
            if (LayoutHelper.hasParent(slidingPanel)) {
                LayoutHelper.detachFromParent(slidingPanel);
                SlidingPanel slidingPanel2 = cells.get(0);
                int availableWidth = LayoutHelper.getViewWidth(cellRow);
                getContext();
                int cellWidth = LayoutHelper.capLimit(1, availableWidth);
                int totalTravel = Dimens.getCellHeight();
                LayoutHelper.setCenteredWidth(slidingPanel2, cellWidth, availableWidth);
                slidingPanel2.layoutSlider(cellWidth, totalTravel);
                // Re-applies the slider's current progress after layoutSlider has changed the cell
                // width.
                slidingPanel2.setValue(slidingPanel2.slider.progress, false);
            }
            return;
        }
        SlidingPanel slidingPanel = cells.get(1);
        if (!LayoutHelper.hasParent(slidingPanel)) {
            LayoutHelper.addViewAt(cellRow, slidingPanel, 1);
            SlidingPanel slidingPanel2 = cells.get(0);
            int availableWidth = LayoutHelper.getViewWidth(cellRow);
            getContext();
            int cellWidth = LayoutHelper.capLimit(2, availableWidth);
            int totalTravel = Dimens.getCellHeight();
            LayoutHelper.setLeftMarginAndWidth(slidingPanel2, 0, cellWidth);
            slidingPanel2.layoutSlider(cellWidth, totalTravel);
            // Same re-apply of the current progress at the narrower two-cell width.
            slidingPanel2.setValue(slidingPanel2.slider.progress, false);
        }
    }

    /**
     * The flag acts inversely on visibility. true sets every other view INVISIBLE and clears the
     * backgrounds, and false sets them VISIBLE again. The focused cell keeps its visibility in
     * both cases.
     */
    private void setPanelVisible(boolean visible, int focusedIndex) {
        int visibility = visible ? View.INVISIBLE : View.VISIBLE;
        if (visible) {
            setBackgroundColor(Color.TRANSPARENT);
            mainColumn.setBackgroundColor(Color.TRANSPARENT);
        } else if (mode == 0 && (selectedIndex2 == 0 || selectedIndex2 == 5 || selectedIndex2 == 10)) {
            setBackgroundColor(Color.TRANSPARENT);
            mainColumn.setBackgroundColor(colorScheme.background);
        } else {
            setBackgroundColor(colorScheme.background);
            mainColumn.setBackgroundColor(colorScheme.background);
        }
        swatchBar.setVisibility(visibility);
        palettePanel.setVisibility(visibility);
        paletteView.setVisibility(visibility);
        scrollStrip.setVisibility(visibility);
        for (int idx = 0; idx < cells.size(); idx++) {
            if (focusedIndex != idx) {
                cells.get(idx).setVisibility(visibility);
            }
        }
        // refreshState may detach cell 1, so it is skipped when cell 1 is the cell being released.
        if (!visible && focusedIndex != 1) {
            refreshState(currentSide());
        }
    }

    /**
     * Shows or hides the second cell depending on the current selection;
     * returns false when the second cell was hidden.
     */
    private boolean refreshState(int sideTab) {
        // Example in mode 0 with piece 0: value 0 always collapses the row, and value 1 keeps both
        // cells on side 1 but collapses on side 0. Any other piece or value expands the row. Modes
        // other than 0 leave the row as it is and return true.
        if (mode == 0) {
            if (selectedIndex2 == 0) {
                switch (selectedValue) {
                    case 0:
                        slideCells(true);
                        return false;
                    case 1:
                        if (sideTab != 1) {
                            slideCells(true);
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            slideCells(false);
        }
        return true;
    }

    /**
     * The parameters arrive as (eventType, cellIndex) but reach the listener the other way round,
     * index first.
     */
    private void notifyValue(int eventType, int cellIndex) {
        if (listener != null) {
            listener.onPaletteChanged(cellIndex, eventType);
        }
    }

    /**
     * -1 for an out-of-range index is also the int for opaque white, so a white first colour and a
     * missing one both lead updateCellColors to a black start.
     */
    private int colorAt(int index) {
        if (index >= 0 && index < colorMap.length) {
            return colorMap[index];
        }
        return -1;
    }

    /**
     * Pieces fall into five groups by index modulo 5 (0/5/10, 1/6/11, and so on). Only the first
     * group depends on side, through PieceLayout; the other four build twelve base hues and
     * combine them into multi-stop gradients. Each case replaces both the selector's entries and
     * colorMap. An index outside 0 to 14 leaves them as they were but still restyles the selector.
     */
    private void buildPalette(int selectedIndex, int side) {

        switch (selectedIndex) {
            case 0:
            case 5:
            case 10: {
                int[][] paletteVariant = PieceLayout.buildPaletteVariant(side, EffectTables.isGroupTwo(selectedIndex));
                paletteView.setItemColors(paletteVariant);
                colorMap = PieceLayout.firstColors(paletteVariant);
                break;
            }
            case 1:
            case 6:
            case 11: {
                // Must be at least 36, the number of entries the three loops write; slots beyond
                // that stay null and get 0 in colorMap.
                int paletteSize = EffectTables.getCount(1);
                int[] hueColors = new int[12];
                float[] hsvColorBuffer = new float[36];
                byte[] rgbColorBuffer = new byte[36];
                int bufferPosition = 0;
                float startingHueStep = 0.0F;
                // twelve pale hues, 30 degrees apart
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    // Hues run 0, 330, 300 and on down to 30, so hueColors[k] holds hue (360 -
                    // 30k) mod 360, and index k + 6 lies 180 degrees from index k.
                    hsvColorBuffer[bufferPosition] = startingHueStep;
                    hsvColorBuffer[bufferPosition + 1] = 0.2F;
                    hsvColorBuffer[bufferPosition + 2] = 1.0F;
                    bufferPosition += 3;
                    startingHueStep -= 30.0F;
                    if (startingHueStep < 0.0F) {
                        startingHueStep += 360.0F;
                    }
                }
                // b.a receives the byte buffer, the 36 HSV floats and the count 12; the loop below
                // reads the buffer back three bytes per hue.
                b.a(rgbColorBuffer, hsvColorBuffer, 12);
                int colorIndex = 0;
                bufferPosition = 0;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    // Masking with 0xff undoes Java's signed bytes before shifting, and alpha is
                    // forced to 0xff; for example, bytes -1, 51, 51 give 0xFFFF3333.
                    hueColors[colorIndex] = (rgbColorBuffer[bufferPosition] & 0xff) << 16 | 0xff000000
                            | (rgbColorBuffer[bufferPosition + 1] & 0xff) << 8 | rgbColorBuffer[bufferPosition + 2] & 0xff;
                    bufferPosition += 3;
                    colorIndex++;
                }
                int[][] gradientPairs = new int[paletteSize][];
                int paletteIndex = 0;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    int hueColor = hueColors[hueIndex];
                    gradientPairs[paletteIndex] = new int[2];
                    // The first twelve entries run from -1, opaque white, to each hue.
                    gradientPairs[paletteIndex][0] = -1;
                    gradientPairs[paletteIndex][1] = hueColor;
                    paletteIndex++;
                }
                // hueColors[10] is hue 60 (360 - 300) and serves as the shared start colour of the
                // second twelve entries.
                int accentColor = hueColors[10];
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    int hueColor = hueColors[hueIndex];
                    gradientPairs[paletteIndex] = new int[2];
                    gradientPairs[paletteIndex][0] = accentColor;
                    gradientPairs[paletteIndex][1] = hueColor;
                    paletteIndex++;
                }
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    // The third twelve pair each hue with the hue six steps away; for hue 9, 15
                    // wraps to 3.
                    int oppositeIndex = hueIndex + 6;
                    if (oppositeIndex >= 12) {
                        oppositeIndex -= 12;
                    }
                    gradientPairs[paletteIndex] = new int[2];
                    gradientPairs[paletteIndex][0] = hueColors[hueIndex];
                    gradientPairs[paletteIndex][1] = hueColors[oppositeIndex];
                    paletteIndex++;
                }
                paletteView.setItemColors(gradientPairs);
                // colorMap keeps each entry's first stop, which is the colour colorAt hands to
                // updateCellColors.
                int[] firstColors = new int[gradientPairs.length];
                int length = gradientPairs.length;
                for (int pairIndex = 0; pairIndex < length; pairIndex++) {
                    if (gradientPairs[pairIndex] != null && gradientPairs[pairIndex].length > 0) {
                        firstColors[pairIndex] = gradientPairs[pairIndex][0];
                    }
                }
                colorMap = firstColors;
                break;
            }
            case 2:
            case 7:
            case 12: {
                // Must be at least 48: four loops of twelve three-stop entries, namely
                // hue/white/hue, hue/white/opposite, hue/accent/hue and hue/accent/opposite.
                int paletteSize = EffectTables.getCount(2);
                int[] hueColors = new int[12];
                float[] hsvColorBuffer = new float[36];
                byte[] rgbColorBuffer = new byte[36];
                int bufferPosition = 0;
                float startingHueStep = 0.0F;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    hsvColorBuffer[bufferPosition] = startingHueStep;
                    hsvColorBuffer[bufferPosition + 1] = 0.2F;
                    hsvColorBuffer[bufferPosition + 2] = 1.0F;
                    bufferPosition += 3;
                    startingHueStep -= 30.0F;
                    if (startingHueStep < 0.0F) {
                        startingHueStep += 360.0F;
                    }
                }
                b.a(rgbColorBuffer, hsvColorBuffer, 12);
                int colorIndex = 0;
                bufferPosition = 0;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    hueColors[colorIndex] = (rgbColorBuffer[bufferPosition] & 0xff) << 16 | 0xff000000
                            | (rgbColorBuffer[bufferPosition + 1] & 0xff) << 8 | rgbColorBuffer[bufferPosition + 2] & 0xff;
                    bufferPosition += 3;
                    colorIndex++;
                }
                int[][] gradientPairs = new int[paletteSize][];
                int paletteIndex = 0;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    int hueColor = hueColors[hueIndex];
                    gradientPairs[paletteIndex] = new int[3];
                    gradientPairs[paletteIndex][0] = hueColor;
                    gradientPairs[paletteIndex][1] = -1;
                    gradientPairs[paletteIndex][2] = hueColor;
                    paletteIndex++;
                }
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    int oppositeIndex = hueIndex + 6;
                    if (oppositeIndex >= 12) {
                        oppositeIndex -= 12;
                    }
                    gradientPairs[paletteIndex] = new int[3];
                    gradientPairs[paletteIndex][0] = hueColors[hueIndex];
                    gradientPairs[paletteIndex][1] = -1;
                    gradientPairs[paletteIndex][2] = hueColors[oppositeIndex];
                    paletteIndex++;
                }
                int accentColor = hueColors[10];
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    int hueColor = hueColors[hueIndex];
                    gradientPairs[paletteIndex] = new int[3];
                    gradientPairs[paletteIndex][0] = hueColor;
                    gradientPairs[paletteIndex][1] = accentColor;
                    gradientPairs[paletteIndex][2] = hueColor;
                    paletteIndex++;
                }
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    int oppositeIndex = hueIndex + 6;
                    if (oppositeIndex >= 12) {
                        oppositeIndex -= 12;
                    }
                    gradientPairs[paletteIndex] = new int[3];
                    gradientPairs[paletteIndex][0] = hueColors[hueIndex];
                    gradientPairs[paletteIndex][1] = accentColor;
                    gradientPairs[paletteIndex][2] = hueColors[oppositeIndex];
                    paletteIndex++;
                }
                paletteView.setItemColors(gradientPairs);
                int[] firstColors = new int[gradientPairs.length];
                int length = gradientPairs.length;
                for (int pairIndex = 0; pairIndex < length; pairIndex++) {
                    if (gradientPairs[pairIndex] != null && gradientPairs[pairIndex].length > 0) {
                        firstColors[pairIndex] = gradientPairs[pairIndex][0];
                    }
                }
                colorMap = firstColors;
                break;
            }
            case 3:
            case 8:
            case 13: {
                // Must be at least 24: twelve triads and twelve entries built around each hue's
                // opposite.
                int paletteSize = EffectTables.getCount(3);
                int[] hueColors = new int[12];
                float[] hsvColorBuffer = new float[36];
                byte[] rgbColorBuffer = new byte[36];
                int bufferPosition = 0;
                float startingHueStep = 0.0F;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    hsvColorBuffer[bufferPosition] = startingHueStep;
                    hsvColorBuffer[bufferPosition + 1] = 0.2F;
                    hsvColorBuffer[bufferPosition + 2] = 1.0F;
                    bufferPosition += 3;
                    startingHueStep -= 30.0F;
                    if (startingHueStep < 0.0F) {
                        startingHueStep += 360.0F;
                    }
                }
                b.a(rgbColorBuffer, hsvColorBuffer, 12);
                int colorIndex = 0;
                bufferPosition = 0;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    hueColors[colorIndex] = (rgbColorBuffer[bufferPosition] & 0xff) << 16 | 0xff000000
                            | (rgbColorBuffer[bufferPosition + 1] & 0xff) << 8 | rgbColorBuffer[bufferPosition + 2] & 0xff;
                    bufferPosition += 3;
                    colorIndex++;
                }
                int[][] gradientPairs = new int[paletteSize][];
                int paletteIndex = 0;
                // triads
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    // For hueIndex 9, 13 wraps to 1 and 17 wraps to 5, giving hues 9, 1, 5; one
                    // subtraction is enough because the offsets stay below 24.
                    int triadOffset1 = hueIndex + 4;
                    int triadOffset2 = triadOffset1 + 4;
                    if (triadOffset1 >= 12) {
                        triadOffset1 -= 12;
                    }
                    if (triadOffset2 >= 12) {
                        triadOffset2 -= 12;
                    }
                    gradientPairs[paletteIndex] = new int[3];
                    gradientPairs[paletteIndex][0] = hueColors[hueIndex];
                    gradientPairs[paletteIndex][1] = hueColors[triadOffset1];
                    gradientPairs[paletteIndex][2] = hueColors[triadOffset2];
                    paletteIndex++;
                }
                // neighbours of the opposite hue
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    // The offsets are hue + 5 and hue + 7, each wrapped once; for hueIndex 8, 13
                    // becomes 1 and 15 becomes 3, giving hues 1, 8, 3.
                    int oppositeIndex = hueIndex + 6;
                    int triadOffset1 = oppositeIndex - 1;
                    int triadOffset2 = oppositeIndex + 1;
                    if (triadOffset1 >= 12) {
                        triadOffset1 -= 12;
                    }
                    if (triadOffset2 >= 12) {
                        triadOffset2 -= 12;
                    }
                    gradientPairs[paletteIndex] = new int[3];
                    gradientPairs[paletteIndex][0] = hueColors[triadOffset1];
                    gradientPairs[paletteIndex][1] = hueColors[hueIndex];
                    gradientPairs[paletteIndex][2] = hueColors[triadOffset2];
                    paletteIndex++;
                }
                paletteView.setItemColors(gradientPairs);
                int[] firstColors = new int[gradientPairs.length];
                int length = gradientPairs.length;
                for (int pairIndex = 0; pairIndex < length; pairIndex++) {
                    if (gradientPairs[pairIndex] != null && gradientPairs[pairIndex].length > 0) {
                        firstColors[pairIndex] = gradientPairs[pairIndex][0];
                    }
                }
                colorMap = firstColors;
                break;
            }
            case 4:
            case 9:
            case 14: {
                // Must be at least 36: twelve four-stop, twelve five-stop and twelve six-stop
                // entries.
                int paletteSize = EffectTables.getCount(4);
                int[] hueColors = new int[12];
                float[] hsvColorBuffer = new float[36];
                byte[] rgbColorBuffer = new byte[36];
                int bufferPosition = 0;
                float startingHueStep = 0.0F;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    hsvColorBuffer[bufferPosition] = startingHueStep;
                    hsvColorBuffer[bufferPosition + 1] = 0.2F;
                    hsvColorBuffer[bufferPosition + 2] = 1.0F;
                    bufferPosition += 3;
                    startingHueStep -= 30.0F;
                    if (startingHueStep < 0.0F) {
                        startingHueStep += 360.0F;
                    }
                }
                b.a(rgbColorBuffer, hsvColorBuffer, 12);
                int colorIndex = 0;
                bufferPosition = 0;
                for (int hueIndex = 0; hueIndex < 12; hueIndex++) {
                    hueColors[colorIndex] = (rgbColorBuffer[bufferPosition] & 0xff) << 16 | 0xff000000
                            | (rgbColorBuffer[bufferPosition + 1] & 0xff) << 8 | rgbColorBuffer[bufferPosition + 2] & 0xff;
                    bufferPosition += 3;
                    colorIndex++;
                }
                int[][] gradientPairs6 = new int[paletteSize][];
                int itemIdx6 = 0;
                for (int i = 0; i < 12; ++i) {
                    // For i = 10, 13, 16 and 19 wrap to 1, 4 and 7, giving hues 10, 1, 4, 7.
                    int quadOffset1 = i + 3;
                    int quadOffset2 = quadOffset1 + 3;
                    int quadOffset3 = quadOffset2 + 3;
                    if (quadOffset1 >= 12) {
                        quadOffset1 -= 12;
                    }
                    if (quadOffset2 >= 12) {
                        quadOffset2 -= 12;
                    }
                    if (quadOffset3 >= 12) {
                        quadOffset3 -= 12;
                    }
                    gradientPairs6[itemIdx6] = new int[4];
                    gradientPairs6[itemIdx6][0] = hueColors[i];
                    gradientPairs6[itemIdx6][1] = hueColors[quadOffset1];
                    gradientPairs6[itemIdx6][2] = hueColors[quadOffset2];
                    gradientPairs6[itemIdx6][3] = hueColors[quadOffset3];
                    ++itemIdx6;
                }
                // Each offset below is wrapped by a single subtraction of 12, so this spacing must
                // stay at most 3 to keep i + 4 * pentaSpacing under 24.
                int pentaSpacing = MathUtils.roundToInt(2.4F);
                for (int i = 0; i < 12; ++i) {
                    int quadOffset1 = i + pentaSpacing;
                    int quadOffset2 = quadOffset1 + pentaSpacing;
                    int quadOffset3 = quadOffset2 + pentaSpacing;
                    int quadOffset4 = quadOffset3 + pentaSpacing;
                    if (quadOffset1 >= 12) {
                        quadOffset1 -= 12;
                    }
                    if (quadOffset2 >= 12) {
                        quadOffset2 -= 12;
                    }
                    if (quadOffset3 >= 12) {
                        quadOffset3 -= 12;
                    }
                    if (quadOffset4 >= 12) {
                        quadOffset4 -= 12;
                    }
                    gradientPairs6[itemIdx6] = new int[5];
                    gradientPairs6[itemIdx6][0] = hueColors[i];
                    gradientPairs6[itemIdx6][1] = hueColors[quadOffset1];
                    gradientPairs6[itemIdx6][2] = hueColors[quadOffset2];
                    gradientPairs6[itemIdx6][3] = hueColors[quadOffset3];
                    gradientPairs6[itemIdx6][4] = hueColors[quadOffset4];
                    ++itemIdx6;
                }
                for (int i = 0; i < 12; ++i) {
                    // Steps of 2 visit six hues; for i = 9 they are 9, 11, 1, 3, 5, 7.
                    int quadOffset1 = i + 2;
                    int quadOffset2 = quadOffset1 + 2;
                    int quadOffset3 = quadOffset2 + 2;
                    int quadOffset4 = quadOffset3 + 2;
                    int quadOffset5 = quadOffset4 + 2;
                    if (quadOffset1 >= 12) {
                        quadOffset1 -= 12;
                    }
                    if (quadOffset2 >= 12) {
                        quadOffset2 -= 12;
                    }
                    if (quadOffset3 >= 12) {
                        quadOffset3 -= 12;
                    }
                    if (quadOffset4 >= 12) {
                        quadOffset4 -= 12;
                    }
                    if (quadOffset5 >= 12) {
                        quadOffset5 -= 12;
                    }
                    gradientPairs6[itemIdx6] = new int[6];
                    gradientPairs6[itemIdx6][0] = hueColors[i];
                    gradientPairs6[itemIdx6][1] = hueColors[quadOffset1];
                    gradientPairs6[itemIdx6][2] = hueColors[quadOffset2];
                    gradientPairs6[itemIdx6][3] = hueColors[quadOffset3];
                    gradientPairs6[itemIdx6][4] = hueColors[quadOffset4];
                    gradientPairs6[itemIdx6][5] = hueColors[quadOffset5];
                    ++itemIdx6;
                }
                paletteView.setItemColors(gradientPairs6);
                int[] firstColors = new int[gradientPairs6.length];
                int length = gradientPairs6.length;
                for (int pairIndex = 0; pairIndex < length; pairIndex++) {
                    if (gradientPairs6[pairIndex] != null && gradientPairs6[pairIndex].length > 0) {
                        firstColors[pairIndex] = gradientPairs6[pairIndex][0];
                    }
                }
                colorMap = firstColors;
                break;
            }
            default:
                break;
        }

        // Runs for every index, including ones the switch ignores, with weight and shape taken
        // from EffectTables by the same index.
        paletteView.setItemStyle(EffectTables.getWeight(selectedIndex), EffectTables.getShapeParam(selectedIndex));
    }

    /**
     * On a new index, the palette is rebuilt for the current side before the stored value is read
     * back, so the clamp below measures against the new colorMap. The index must fit valueBuffer
     * whenever it differs from the current one.
     */
    private void setSelectedIndex(int index, boolean shouldNotify) {
        if (selectedIndex2 != index) {
            selectedIndex2 = index;
            buildPalette(selectedIndex2, currentSide());
            selectedValue = valueBuffer[selectedIndex2];
        }
        // Example: a stored value of 40 with a 36-entry palette becomes 35; an empty colorMap
        // would leave -1.
        if (colorMap.length <= selectedValue) {
            selectedValue = colorMap.length - 1;
        }
        applyValue(selectedIndex2, selectedValue, shouldNotify);
        paletteView.setSelectedIndex(selectedValue, false);
    }

    /**
     * The value is stored in valueBuffer under the field selectedIndex2, not the index argument,
     * which only goes to the listener; a negative selectedIndex2 stores nothing.
     */
    private void applyValue(int index, int selectedValue2, boolean shouldNotify) {
        selectedValue = selectedValue2;
        if (selectedIndex2 >= 0 && selectedIndex2 <= 4) {
            valueBuffer[selectedIndex2] = selectedValue2;
        } else if (selectedIndex2 > 4) {
            // Picking 40 for piece 7 also sets every slot from 5 on, so each piece from 5 up
            // reopens at 40.
            int fillValue = selectedValue2;
            Arrays.fill(valueBuffer, 5, valueBuffer.length, fillValue);
        }
        // Cell 1 is recoloured only when refreshState leaves it attached.
        if (refreshState(currentSide())) {
            updateCellColors(selectedValue);
        }
        if (listener != null && shouldNotify) {
            listener.onColorChosen(index, selectedValue2);
        }
    }

    /**
     * In mode 0, cell 1 fades from white to the palette colour at colorIndex; an index outside
     * colorMap yields -1, and the pair becomes black to white. Other modes clear its gradient with
     * null.
     */
    private void updateCellColors(int colorIndex) {
        if (mode == 0) {
            int mainColor = colorAt(colorIndex);
            int startColor = mainColor == -1 ? Color.BLACK : -1;
            cells.get(1).setGradientColors(new int[]{startColor, mainColor});
        } else {
            cells.get(1).setGradientColors((int[]) null);
        }
    }

    /**
     * PieceLayout builds the preset by index, and the strip takes it as its pieces.
     */
    public final void applyPalette(int index) {
        int[][] palette = PieceLayout.buildPresetPalette(index);
        palettePanel.setPieces(palette);
    }

    /**
     * Sums the heights of whichever selector, swatch and tab views are attached, and lays out up
     * to three cells from cellData. It then detaches the remaining cells and sizes the frame,
     * column and panel to the total. cellData needs an entry for each cell laid out, and cellCount
     * must not be negative, since the detach loop would then call cells.get(-1).
     */
    public final int layoutCells(int cellCount, CellData[] cellData, int width) {
        boolean hasPalettePanel = LayoutHelper.hasParent(palettePanel);
        int cellHeight = 0;
        int selectorHeight;
        if (hasPalettePanel) {
            selectorHeight = LayoutHelper.getViewHeight(palettePanel);
        } else {
            selectorHeight = 0;
        }
        if (LayoutHelper.hasParent(paletteView)) {
            selectorHeight += LayoutHelper.getViewHeight(paletteView);
        }
        int stripHeight;
        if (LayoutHelper.hasParent(swatchBar)) {
            stripHeight = LayoutHelper.getViewHeight(swatchBar);
        } else {
            stripHeight = 0;
        }
        // footerRow is not measured itself; in mode 0 it holds palettePanel, whose height was
        // already counted above.
        int fixedHeight = (LayoutHelper.hasParent(scrollStrip)
                ? stripHeight + LayoutHelper.getViewHeight(scrollStrip) : stripHeight) + selectorHeight;
        getContext();
        int cappedWidth = LayoutHelper.capLimit(cellCount, width);
        SlidingPanel lastCell = null;
        if (cellCount > 0) {
            cellHeight = Dimens.getCellHeight();
            for (int i = 0; i < cellCount && i < 3; ++i) {
                lastCell = cells.get(i);
                lastCell.layoutSlider(cappedWidth, cellHeight);
                lastCell.setTitle(cellData[i].title);
                lastCell.setMaxValue(cellData[i].max);
                lastCell.setValue(cellData[i].value, false);
                LayoutHelper.setBounds(lastCell, 0, 0, cappedWidth, cellHeight);
                LayoutHelper.addViewSafely((ViewGroup) cellRow, (View) lastCell);
            }
        }
        for (int i = cellCount; i < 3; ++i) {
            LayoutHelper.detachFromParent(cells.get(i));
        }
        // A single cell is centred across the full width instead of sitting at the left.
        if (cellCount == 1 && lastCell != null) {
            LayoutHelper.setCenteredWidth(lastCell, cappedWidth, width);
        }
        // Example: selectors 200, tab strip 80 and two cells of height 120 give 400; with no
        // cells, cellHeight stays 0 and the panel shrinks to the fixed 280.
        int totalHeight = fixedHeight + cellHeight;
        LayoutHelper.setSize(cellRow, width, cellHeight);
        LayoutHelper.setSize(clipFrame, width, cellHeight);
        LayoutHelper.setSize(mainColumn, width, totalHeight);
        LayoutHelper.setSize(this, width, totalHeight);
        // Runs after the cells are attached, so it can detach cell 1 again when the current
        // selection wants a single cell.
        refreshState(currentSide());
        return totalHeight;
    }

    public final void setCellLabel(int cellIndex, String label) {
        if (cellIndex >= 0 && cellIndex < cells.size()) {
            cells.get(cellIndex).setTitle(label);
        }
    }

    public final void setCellText(int cellIndex, String value) {
        if (cellIndex >= 0 && cellIndex < cells.size()) {
            cells.get(cellIndex).setSubtitle(value);
        }
    }

    /**
     * Gives every cell the span from start to end as its maximum.
     */
    public final void setRange(int start, int end) {
        // start is not kept: setRange(20, 80) gives every cell a maximum of 60, and an end below
        // start passes a negative maximum through.
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).setMaxValue(end - start);
        }
    }

    /**
     * The value is stored before setSelectedIndex runs, because that method reloads selectedValue
     * from valueBuffer when the index changes and would otherwise bring back the old value. An
     * index outside the buffer skips the store, and the Arrays.fill rule applies above 4.
     * setSelectedIndex is called with notification off.
     */
    public final void selectValue(int bufferIndex, int value) {
        selectedValue = value;
        if (bufferIndex >= 0 && bufferIndex < valueBuffer.length) {
            if (bufferIndex <= 4) {
                valueBuffer[bufferIndex] = selectedValue;
            } else {
                int fillValue = value;
                Arrays.fill(valueBuffer, 5, valueBuffer.length, fillValue);
            }
        }
        setSelectedIndex(bufferIndex, false);
        palettePanel.jumpToIndex(bufferIndex);
        paletteView.setSelectedIndex(value, false);
        int side = currentSide();
        // Unlike in applyValue, this recolour runs whether or not refreshState keeps cell 1
        // attached.
        updateCellColors(selectedValue);
        refreshState(side);
    }

    /**
     * The bar's selectedIndexes array is written in place when its length equals the number of
     * pieces. Otherwise a new array of zeros is used and earlier entries are lost. index must be
     * below pieces.length.
     */
    public final void setSwatch(int index, int color) {
        int[] swatchSelectedIndexes = swatchBar.selectedIndexes;
        if (swatchSelectedIndexes == null || swatchSelectedIndexes.length != swatchBar.pieces.length) {
            swatchSelectedIndexes = new int[swatchBar.pieces.length];
        }
        swatchSelectedIndexes[index] = color;
        swatchBar.setSelectedIndexes(index, swatchSelectedIndexes);
    }

    /**
     * Example: if capLimit(2, 1000) gives 500, target 3 asks for 1500, which exceeds 1000, so
     * swiping turns on and the row widens to 1500. Target 2 gives exactly 1000, so swiping stays
     * off and the width is unchanged. The translation resets to 0 each time.
     */
    public final void slideTo(int targetPos) {
        int travelDistance = LayoutHelper.getViewWidth(cellRow);
        getContext();
        int swipeDistance = LayoutHelper.capLimit(2, travelDistance);
        int maxOffset = targetPos * swipeDistance;
        boolean beyondFinalTarget = maxOffset > travelDistance;
        swiping = beyondFinalTarget;
        cellRow.setTranslationX(0.0F);
        if (maxOffset < travelDistance) {
            LayoutHelper.setWidth(cellRow, travelDistance);
        } else {
            LayoutHelper.setWidth(cellRow, maxOffset);
        }
    }

    public final void selectAt(int sideTab) {
        // Side 1 selects tab 1, and anything else selects tab 0.
        scrollStrip.selectTab(tabOf(sideTab), false);
    }

    /**
     * Every section is detached first, so each mode starts from an empty column. Mode 1 shows only
     * the cell frame and the swatch bar. Every other value shows the tab strip, the cells, a
     * footer holding the piece strip, and then the palette.
     */
    public final void setMode(int newMode) {
        mode = newMode;
        LayoutHelper.detachFromParent(palettePanel);
        LayoutHelper.detachFromParent(paletteView);
        LayoutHelper.detachFromParent(clipFrame);
        LayoutHelper.detachFromParent(mainColumn);
        LayoutHelper.detachFromParent(swatchBar);
        LayoutHelper.detachFromParent(scrollStrip);
        LayoutHelper.detachFromParent(footerRow);
        if (newMode == 1) {
            updateCellColors(selectedValue);
            LayoutHelper.addViewSafely(mainColumn, clipFrame);
            LayoutHelper.addViewSafely((ViewGroup) mainColumn, (View) swatchBar);
            LayoutHelper.addViewSafely(this, mainColumn);
            refreshState(currentSide());
            return;
        }
        // Cell 1's gradient is cleared here and rebuilt by the delayed selectValue.
        cells.get(1).setGradientColors((int[]) null);
        LayoutHelper.addViewSafely(mainColumn, scrollStrip);
        LayoutHelper.addViewSafely(mainColumn, clipFrame);
        LayoutHelper.addViewSafely(footerRow, palettePanel);
        LayoutHelper.addViewSafely(mainColumn, footerRow);
        LayoutHelper.addViewSafely(mainColumn, paletteView);
        LayoutHelper.addViewSafely(this, mainColumn);
        // If the looper refuses the post, postDelayed returns false and the same call runs at
        // once, so the selection is reapplied either way. With nothing chosen yet, the index -1
        // and value -1 pass through without touching valueBuffer.
        Handler handler = new Handler(Looper.getMainLooper());
        if (!handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectValue(selectedIndex2, selectedValue);
            }
        }, 10L)) {
            selectValue(selectedIndex2, selectedValue);
        }
    }

    @Override
    public final void onClick(View v) {
        // The clicked view's tag must be an Integer piece index; the selection is applied with
        // notification on.
        int index = ((Integer) v.getTag()).intValue();
        setSelectedIndex(index, true);
    }

    @Override
    public final void onSelectionChanged(ScrollSelector selector, int prevIndex, boolean isReset) {
        if (selector == paletteView) {
            applyValue(selectedIndex2, prevIndex, true);
        }
    }

    @Override
    public final void onTabSelected(int whichStrip) {
        int side = sideOf(whichStrip);
        switch (palettePanel.selectedIndex) {
            case 0:
            case 5:
            case 10:
                buildPalette(selectedIndex2, side);
                updateCellColors(selectedValue);
                break;
            default:
                break;
        }
        notifyValue(2, side);
    }

    @Override
    public final void onStateChanged(int whichStrip) {
    }

    @Override
    public final void onDismiss(SlidingPanel cell) {
        // The tag is unboxed again for setPanelVisible, which hides every other section and clears
        // the backgrounds before the listener is told.
        int cellIndex = ((Integer) cell.getTag()).intValue();
        setPanelVisible(true, ((Integer) cell.getTag()).intValue());
        if (listener != null) {
            listener.onPanelOpened();
        }
    }

    @Override
    public final void onRelease(SlidingPanel cell, int value) {
        int cellIndex = (Integer) cell.getTag();
        // Restores the panel first, which re-runs refreshState unless the released cell is cell 1,
        // and then reports the final value.
        setPanelVisible(false, ((Integer) cell.getTag()).intValue());
        if (listener != null) {
            listener.onCellReleased(cellIndex, value);
        }
    }

    @Override
    public final void onConfirm(SlidingPanel cell) {
        int cellIndex = (Integer) cell.getTag();
        // Reported as palette event 1 with the cell index.
        notifyValue(1, cellIndex);
    }

    @Override
    public final void onValueChanged(SlidingPanel cell, int value) {
        // Mid-drag values go straight to the listener with no local state change.
        int cellIndex = (Integer) cell.getTag();
        if (listener != null) {
            listener.onCellDragged(cellIndex, value);
        }
    }

    @Override
    public final void onSelect(PieceSelectorView listView, int index, int action, boolean refresh) {
        // Actions 1 and 2 pass true and false to LayoutHelper.setInvisible for the cell frame,
        // action 3 forwards the selection, and other actions are ignored.
        switch (action) {
            case 1:
                LayoutHelper.setInvisible(clipFrame, true);
                break;
            case 2:
                LayoutHelper.setInvisible(clipFrame, false);
                break;
            case 3:
                // The callback's index arrives as the value, and the bar's own selectedIndex
                // arrives as the index.
                int position = listView.selectedIndex;
                if (listener != null) {
                    listener.onValueChanged(position, index, refresh);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onSelectionChanged(PieceSlider strip, int index, boolean refresh) {
        // Calls from any other strip, and calls flagged refresh, are ignored, so only ordinary
        // changes on palettePanel pick a piece.
        if (strip == palettePanel && !refresh) {
            setSelectedIndex(index, true);
        }
    }

    /**
     * Stores the scheme for setPanelVisible, paints the panel, column and frame with its
     * background, and resets every cell to the default gradient. Cell 1 keeps that default until
     * updateCellColors runs again.
     */
    public final void setStyle(ColorScheme color) {
        colorScheme = color;
        setBackgroundColor(color.background);
        mainColumn.setBackgroundColor(color.background);
        for (int i = 0; i < cells.size(); ++i) {
            cells.get(i).setGradientColors(Dimens.getDefaultGradientColors());
        }
        // The default piece mode is applied and then overridden at once by the scheme's primary
        // value.
        swatchBar.setPieceMode(Dimens.getDefaultPieceMode());
        swatchBar.setPieceMode(color.primary);
        palettePanel.setPieceData(color);
        paletteView.setStyle(color);
        scrollStrip.onItemClick(Dimens.getDefaultPieceMode());
        clipFrame.setBackgroundColor(color.background);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (v != clipFrame) {
            int action = event.getAction();
            if (action == 1 && !v.hasOnClickListeners()) {
                v.performClick();
            }
            return true;
        }
        if (this.swiping) {
            // The panel's own onTouchEvent also receives each frame event before the row is moved.
            super.onTouchEvent(event);
            // Masking with 255, MotionEvent's action mask, leaves 0 for ACTION_DOWN and 2 for
            // ACTION_MOVE; everything else, including ACTION_UP and ACTION_CANCEL, takes the
            // release path.
            int action = event.getAction() & 255;
            if (action != 0) {
                if (action != 2) {
                    lastX = event.getX(0);
                    lastY = event.getY(0);
                    if (dragging) {
                        FrameLayout container = clipFrame;
                        LinearLayout cellRow2 = cellRow;
                        // The last move delta is doubled as a push. Example: translation -400,
                        // last delta -30 and cells 300 wide give offset -460 and travel about
                        // -1.53; -travel + 0.5 is 2.03, which truncates to 2, so the target is
                        // 600. With a 1000-wide frame and a 1500-wide row, 600 + 1000 reaches
                        // 1500, so the target is clamped to 500 and the row animates to -500.
                        float offset = cellRow.getTranslationX() + this.dragDeltaX * 2.0F;
                        float containerWidth = (float) LayoutHelper.getViewWidth(container);
                        float rowWidth = (float) LayoutHelper.getViewWidth(cellRow2);
                        if (containerWidth != rowWidth) {
                            // snap to the nearest cell, never past the end of the row
                            int cellWidth = LayoutHelper.getViewWidth(this.cells.get(0));
                            float travel = MathUtils.safeDivide(offset, cellWidth);
                            // The cast comes before the multiply and truncates toward zero, so any
                            // offset from half a cell left to one and a half cells right of the
                            // start snaps to 0.
                            int snappedTarget = (int) (-travel + 0.5F) * cellWidth;
                            int clampedTarget = snappedTarget + containerWidth >= rowWidth ? (int) (rowWidth - containerWidth) : snappedTarget;
                            ObjectAnimator animator = ObjectAnimator.ofFloat(cellRow2, "translationX",
                                    new float[]{-clampedTarget});
                            animator.setDuration(200L);
                            animator.start();
                        }
                    }
                    trackTouch(lastX, lastY);
                } else {
                    LinearLayout cellRow2 = cellRow;
                    float containerWidth = (float) LayoutHelper.getViewWidth(clipFrame);
                    float rowWidth = (float) LayoutHelper.getViewWidth(cellRow2);
                    float pointerX = event.getX(0);
                    // The delta is measured from the previous event, not from the down point;
                    // lastX is updated before trackTouch, so the slop is checked at the new point.
                    float deltaX = pointerX - lastX;
                    lastX = event.getX(0);
                    lastY = event.getY(0);
                    trackTouch(lastX, lastY);
                    if (dragging) {
                        dragDeltaX = deltaX;
                        float offset = cellRow2.getTranslationX() + deltaX;
                        float boosted;
                        // Inside the row's range, the delta applies in full. Past the right end,
                        // the step becomes delta / overshoot * 10 and is kept only when it is
                        // greater than delta. Dragging left by 20 with 40 already past gives -5;
                        // with 5 past it gives -40, so the full -20 is used.
                        if (offset <= 0.0F) {
                            float travelPast = -offset;
                            float overflow = rowWidth - containerWidth;
                            if (travelPast > overflow) {
                                // resist dragging beyond the right end
                                travelPast = -cellRow2.getTranslationX() - overflow;
                                if (travelPast > 0.0F) {
                                    boosted = MathUtils.safeDivide(deltaX, travelPast) * 10.0F;
                                    if (!(boosted > deltaX)) {
                                        boosted = deltaX;
                                    }
                                } else {
                                    boosted = deltaX;
                                }
                                offset = cellRow2.getTranslationX() + boosted;
                            }
                        } else {
                            // resist dragging beyond the left end
                            if (cellRow2.getTranslationX() > 0.0F) {
                                // Past the left end, the step is min(delta * 10 / translation,
                                // delta). Pulling right by 20 at translation 40 moves 5, while
                                // pulling left by 20 gives -5 against -20, so the full -20 is
                                // used.
                                float resistance = MathUtils.safeDivide(deltaX, cellRow2.getTranslationX()) * 10.0F;
                                offset = resistance < deltaX ? resistance : deltaX;
                            } else {
                                offset = deltaX;
                            }
                            offset = cellRow2.getTranslationX() + offset;
                        }
                        cellRow2.setTranslationX(offset);
                    }
                }
            } else {
                // Down resets the reference point and clears dragging and the pending push, so
                // each gesture starts fresh.
                lastX = event.getX(0);
                lastY = event.getY(0);
                downX = lastX;
                downY = lastY;
                dragDeltaX = 0.0F;
                accumulatedY = 0.0F;
                dragging = false;
            }
            return true;
        }
        // Without swiping, the frame only records positions and lets trackTouch set dragging; the
        // row never moves.
        int action = event.getAction() & 255;
        if (action != 0) {
            lastX = event.getX(0);
            lastY = event.getY(0);
            trackTouch(lastX, lastY);
        } else {
            lastX = event.getX(0);
            lastY = event.getY(0);
            downX = lastX;
            downY = lastY;
            dragging = false;
        }
        return true;
    }

    /**
     * Each axis is measured separately from the down point and scaled by Dimens.getTouchScale().
     * With scale 1, moving 8 right and 11 down passes the slop of 10 on Y and sets dragging. The
     * flag is never cleared here.
     */
    private void trackTouch(float currentX, float currentY) {
        float xDelta = Math.abs(currentX - downX) * Dimens.getTouchScale();
        float yDelta = Math.abs(currentY - downY) * Dimens.getTouchScale();
        if (xDelta > touchSlop || yDelta > touchSlop) {
            dragging = true;
        }
    }

}
