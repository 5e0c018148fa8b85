/*
 * Shows 21 image-effect previews in a horizontal strip, a ScrollSelector above it and a row of up
 * to two sliding tiles, and forwards taps, selector changes and slider gestures to a
 * BoardListener. renderImage derives several processed buffers from one bitmap and gives each cell
 * the buffer its label picks, keeping the bitmaps so clearPieces can recycle them. Cell tags hold
 * order-map values rather than positions, so selectPiece maps them back with indexOfValue.
 * onStateChanged gates selection, and a slider drag dims the panel until release.
 */
package jp.eltabex.android.ui.board;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.a.b;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.draw.shape.PatternStyle;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.Gradient;
import jp.eltabex.android.filter.ImageEffects;
import jp.eltabex.android.filter.PieceLayout;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.DelayedScrollView;
import jp.eltabex.android.layout.DrawGuardView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.ScrollSelector;
import jp.eltabex.android.layout.ShapeView;
import jp.eltabex.android.layout.SlidingPanel;
import jp.eltabex.android.layout.TextCell;
import jp.eltabex.android.settings.BitmapUtils;

public final class PieceBoardView extends FrameLayout implements View.OnClickListener, ScrollSelector.SelectionListener, SlidingPanel.SlidingPanelListener {
    /**
     * Finds the slot whose order-map entry equals target by linear scan. An unmatched value falls
     * back to slot 0, so it selects the first cell rather than none.
     */
    private static int indexOfValue(int target) {
        int[] map = EffectTables.getOrderMap();
        for (int i = 0; i < map.length; i++) {
            if (target == map[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns a 4-channel buffer with a shape drawn at its center using style, or null when the
     * pixel array was not allocated. On null, renderImage skips the patterned pass.
     */
    private static PixelBuffer createDiffuse(int width, int height, PatternStyle style) {
        PixelBuffer buffer = new PixelBuffer();
        buffer.allocate(width, height, 4);
        if (buffer.pixels != null) {
            int[] colors = {33554431, Integer.MAX_VALUE};
            float cx = buffer.width * 0.5f;
            float cy = buffer.height * 0.5f;
            ImageEffects.drawShape(buffer, 2, colors, cx, cy, 45.0f, 1.0f, style);
            return buffer;
        }
        return null;
    }

    /**
     * Second label color for unselected cells, paired with cellWidth in setLabelColors. The
     * constructor sets it first, then applyTheme replaces it with its parameter.
     */
    private int cellHeight;
    /**
     * Bitmaps created by renderImage. This view recycles them in clearPieces.
     */
    private final ArrayList<Bitmap> bitmaps = new ArrayList<>();
    public BoardListener hand = null;
    public DelayedScrollView boardScroll = null;
    public FrameLayout pieceContainer = null;
    public LinearLayout tileRow = null;
    public ScrollSelector pieceBoard = null;
    public final ArrayList<SlidingPanel> tiles = new ArrayList<>();
    public final ArrayList<TextCell> pieces = new ArrayList<>();
    private ShapeView preview = null;
    public LinearLayout panel = null;
    ColorScheme theme = new ColorScheme();
    /**
     * First label color for unselected cells; applyTheme sets it to the background at 0.75 alpha.
     */
    private int cellWidth;
    /**
     * onStateChanged(1) clears it and onStateChanged(2) sets it; while it is false, selectPiece
     * returns at once.
     */
    private boolean enabled;
    public Gradient[] tileSlots;
    /**
     * Flattened selector palette, indexed by selector position in onSelectionChanged.
     */
    public int[] positions = null;
    /**
     * Slot of the highlighted cell, or -1 when none is highlighted.
     */
    public int selectedIndex = -1;

    public PieceBoardView(Context context) {
        super(context);
        this.cellWidth = Dimens.getPrimaryBaseColor();
        this.cellHeight = Dimens.getPrimaryTextColor();
        this.enabled = true;
        this.selectedIndex = -1;
        buildViews(context);
    }

    private void buildViews(Context context) {
        int width;
        int height;
        int tileHeight;
        int spacing;
        int textH;
        TextCell cell;
        Space closeSpace;

        setBackgroundColor(Color.TRANSPARENT);
        width = Dimens.getCellWidth();
        height = Dimens.getCellHeight();
        tileHeight = Dimens.getCellHeight();
        spacing = Dimens.getGapSize();
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        tileRow = new LinearLayout(context);
        tileRow.setOrientation(LinearLayout.HORIZONTAL);
        // Two tiles tagged 0 and 1; scrollTiles can later detach and reinsert tile 1.
        for (int i = 0; i < 2; i++) {
            SlidingPanel panel = new SlidingPanel(context);
            panel.setTag(i);
            panel.setGradientColors(Dimens.getDefaultGradientColors());
            panel.setMaxValue(100);
            panel.setValue(0, false);
            panel.listener = this;
            panel.indicator.setVisibility(View.VISIBLE);
            tiles.add(panel);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tileRow.addView(panel, params);
        }
        boardScroll = new DelayedScrollView(context);
        boardScroll.setHorizontalScrollBarEnabled(false);
        pieceContainer = new FrameLayout(context);
        int[] order = EffectTables.getOrderMap();
        // Needs at least 21 entries in the order map. Each cell's tag is the order value, not the
        // slot. x is width*i plus spacing*(i+1): with width 100 and spacing 10, slot 0 sits at 10,
        // slot 1 at 120 and slot 20 at 2210, ending at 2310.
        for (int i = 0; i < 21; i++) {
            int value = order[i];
            cell = new TextCell(context);
            cell.setTag(value);
            cell.setLayoutParams(LayoutHelper.frameParams(width * i + spacing * (i + 1), 0, width, height));
            LayoutHelper.setClickListenerSilent(cell, this);
            pieces.add(cell);
            pieceContainer.addView(cell);
        }
        // Trailing spacer so the last cell can scroll fully into view
        closeSpace = new Space(context);
        // With the same numbers the spacer starts at 2310, exactly where slot 20 ends, and is
        // spacing wide.
        closeSpace.setLayoutParams(LayoutHelper.frameParams(width * 21 + spacing * 21, 0, spacing, height));
        pieceContainer.addView(closeSpace);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        boardScroll.addView(pieceContainer, containerParams);
        textH = EffectTables.getSizeSmall();
        pieceBoard = new ScrollSelector(context);
        pieceBoard.listener = this;
        int[][] palette = PieceLayout.buildGradientPalette(0.2f);
        pieceBoard.setItemStyle(1, null);
        pieceBoard.setItemStyle(0, new PatternStyle(0.0f, 0.0f, 0.0f, (byte) 0));
        pieceBoard.setItemColors(palette);
        // positions comes from the same palette the selector draws, so a selector index can look
        // up its color.
        positions = PieceLayout.flattenColors(palette);
        ViewGroup.MarginLayoutParams panelParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel stacks tileRow, pieceBoard and boardScroll top to bottom; relayout later
        // removes or restores pieceBoard.
        addView(panel, panelParams);
        ViewGroup.MarginLayoutParams rowParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileHeight);
        panel.addView(tileRow, rowParams);
        ViewGroup.MarginLayoutParams selectorParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textH);
        panel.addView(pieceBoard, selectorParams);
        ViewGroup.MarginLayoutParams scrollParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        panel.addView(boardScroll, scrollParams);
        StrokeSettings settings = new StrokeSettings(1, 14, 0.75f, Dimens.getPrimaryTextColor(), Dimens.getPrimaryTextColor(), Dimens.getStrokeSmall(), 0.0f, 0.0f, 0.0f, 2);
        // The preview is not attached here; selectPiece inserts it into whichever cell becomes
        // selected.
        preview = new ShapeView(context);
        preview.setState(settings);
        preview.setBackgroundColor(EffectTables.getNoneValue());
        // The preview also reports clicks to onClick, using the tag that selectPiece copies from
        // its cell.
        LayoutHelper.setClickListenerSilent(preview, this);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(width, height);
        preview.setLayoutParams(previewParams);
    }

    /**
     * The dragged tile stays visible while the selector, the strip and the other tile turn
     * invisible and the panel background clears. Undimming restores theme.background.
     */
    private void updateVisibility(boolean dimmed, int activeIndex) {
        int visibility;
        if (dimmed) {
            visibility = INVISIBLE;
            panel.setBackgroundColor(Color.TRANSPARENT);
        } else {
            panel.setBackgroundColor(theme.background);
            visibility = VISIBLE;
        }
        boardScroll.setVisibility(visibility);
        pieceBoard.setVisibility(visibility);
        for (int i = 0; i < tiles.size(); i++) {
            if (activeIndex != i) {
                tiles.get(i).setVisibility(visibility);
            }
        }
    }

    /**
     * Clears each cell's image before recycling the bitmaps, so no view keeps drawing a recycled
     * bitmap. Cells whose content view is null are skipped.
     */
    public final void clearPieces() {
        for (int i = pieces.size() - 1; i >= 0; i--) {
            DrawGuardView imageView = (DrawGuardView) pieces.get(i).contentView;
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
        }
        for (int i = bitmaps.size() - 1; i >= 0; i--) {
            BitmapUtils.recycleBitmap(bitmaps.get(i));
        }
        bitmaps.clear();
    }

    public final void setTileText(int index, String text) {
        if (index < 0 || index >= tiles.size()) {
            return;
        }
        tiles.get(index).setSubtitle(text);
    }

    /**
     * value is an order-map value; indexOfValue turns it into a slot, falling back to 0. The old
     * cell gets its normal colors and content back before the new one is highlighted, so at most
     * one cell shows the accent.
     */
    public final void selectPiece(int value, boolean animate) {
        int index;

        if (!enabled) {
            return;
        }
        index = indexOfValue(value);
        if (selectedIndex >= 0 && selectedIndex < pieces.size()) {
            TextCell oldCell = pieces.get(selectedIndex);
            View content = oldCell.contentView;
            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }
            oldCell.setLabelColors(cellWidth, cellHeight);
            selectedIndex = -1;
        }
        if (index >= 0 && index < pieces.size()) {
            TextCell cell = pieces.get(index);
            View content = cell.contentView;
            if (content != null) {
                content.setVisibility(View.INVISIBLE);
            }
            cell.setLabelColors(cellWidth, theme.accent);
            selectedIndex = index;
            // The selector's item style follows the chosen value's gradation type and shape
            // parameters.
            pieceBoard.setItemStyle(EffectTables.getGradationType(value), EffectTables.getShapeParams(value));
            int labelHeight = LayoutHelper.getViewHeight(cell.label);
            // The preview fills the cell above its label. Example: a cell 120 tall with a 20-tall
            // label gives a preview 100 tall and as wide as the cell.
            int previewHeight = LayoutHelper.getViewHeight(cell) - labelHeight;
            int previewWidth = LayoutHelper.getViewWidth(cell);
            LayoutHelper.setSize(preview, previewWidth, previewHeight);
            LayoutHelper.addViewAt(cell, preview, 0);
            preview.setTag(cell.getTag());
            // Both axes scale from 0 to 1 over 200 ms together, growing the preview in place.
            preview.setScaleX(0.0f);
            preview.setScaleY(0.0f);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(preview, "scaleX", 1.0f);
            scaleX.setDuration(200L);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(preview, "scaleY", 1.0f);
            scaleY.setDuration(200L);
            List<Animator> anims = new ArrayList<>();
            anims.add(scaleX);
            anims.add(scaleY);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(anims);
            set.start();
            // animate reaches only the scroll; the scale animation plays on every selection that
            // finds a cell.
            LayoutHelper.scrollToView(boardScroll, pieceContainer, cell, animate);
        }
    }

    /**
     * A null source is ignored. The old previews are cleared before any allocation, so if a buffer
     * fails to allocate, the method returns with the cell images cleared.
     */
    public final void renderImage(Bitmap source) {
        if (source == null) {
            return;
        }
        clearPieces();
        // pixelArray holds the source pixels for b.c, and later serves as scratch for each cell's
        // output before setPixels.
        int[] pixelArray = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixelArray, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        PixelBuffer diffuse = new PixelBuffer();
        PixelBuffer output = new PixelBuffer();
        PixelBuffer smallBlur = new PixelBuffer();
        PixelBuffer largeBlur = new PixelBuffer();
        PixelBuffer patterned = new PixelBuffer();
        PixelBuffer buffer = new PixelBuffer();
        PixelBuffer topSmooth = new PixelBuffer();
        PixelBuffer blurBuffer = new PixelBuffer();
        diffuse.allocate(source.getWidth(), source.getHeight(), 4);
        output.allocate(source.getWidth(), source.getHeight(), 4);
        smallBlur.allocate(source.getWidth(), source.getHeight(), 4);
        largeBlur.allocate(source.getWidth(), source.getHeight(), 4);
        patterned.allocate(source.getWidth(), source.getHeight(), 4);
        buffer.allocate(source.getWidth(), source.getHeight(), 4);
        topSmooth.allocate(source.getWidth(), source.getHeight(), 4);
        blurBuffer.allocate(source.getWidth(), source.getHeight(), 4);
        if (diffuse.pixels == null || output.pixels == null || smallBlur.pixels == null || largeBlur.pixels == null || patterned.pixels == null || buffer.pixels == null || topSmooth.pixels == null || blurBuffer.pixels == null) {
            return;
        }
        b.c(diffuse.pixels, pixelArray, diffuse.width, diffuse.height);

        float blurRadius;
        // Every working buffer starts as a copy of diffuse, so each later pass begins from the
        // same base image.
        smallBlur.copyPixelsIfSameSize(diffuse);
        largeBlur.copyPixelsIfSameSize(diffuse);
        patterned.copyPixelsIfSameSize(diffuse);
        buffer.copyPixelsIfSameSize(diffuse);
        topSmooth.copyPixelsIfSameSize(diffuse);
        blurBuffer.copyPixelsIfSameSize(diffuse);
        PixelBuffer smallBuffer = new PixelBuffer();
        PixelBuffer largeBuffer = new PixelBuffer();
        // If the copy yields no pixels, smallBuffer aliases diffuse and the blur is skipped. A
        // failing blendBlurred is swallowed, and the unblurred copy goes on to b.d.
        smallBuffer.copyFrom(diffuse);
        if (smallBuffer.pixels == null) {
            smallBuffer = diffuse;
        } else {
            try {
                blurRadius = 5.0f;
                ImageEffects.blendBlurred(getContext(), smallBuffer, diffuse, blurRadius, 1.0f);
            } catch (Exception exception) {
                // ignore
            }
            b.d(smallBuffer.pixels, smallBuffer.width, smallBuffer.height, 0.5f);
        }
        // largeBuffer starts from smallBuffer, so its radius-10 blend stacks on the radius-5 one
        // instead of starting from the plain image.
        largeBuffer.copyFrom(smallBuffer);
        if (largeBuffer.pixels == null) {
            largeBuffer = diffuse;
        } else {
            try {
                blurRadius = 10.0f;
                ImageEffects.blendBlurred(getContext(), largeBuffer, diffuse, blurRadius, 1.0f);
            } catch (Exception exception) {
                // ignore
            }
            b.d(largeBuffer.pixels, largeBuffer.width, largeBuffer.height, 0.75f);
        }
        // smallBlur and largeBlur each go through b.g with their blurred buffer and then b.u.
        // buffer and topSmooth copy those results before b.r, and they serve labels 10 to 13.
        b.g(smallBlur.pixels, smallBuffer.pixels, smallBlur.width, smallBlur.height);
        b.u(smallBlur.pixels, smallBlur.width, smallBlur.height, 0.75f);
        b.g(largeBlur.pixels, largeBuffer.pixels, largeBlur.width, largeBlur.height);
        b.u(largeBlur.pixels, largeBlur.width, largeBlur.height, 0.75f);
        buffer.copyPixelsIfSameSize(smallBlur);
        b.r(buffer.pixels, buffer.width, buffer.height);
        topSmooth.copyPixelsIfSameSize(largeBlur);
        b.r(topSmooth.pixels, topSmooth.width, topSmooth.height);

        // The style's first parameter scales with width at 2.5 percent, so 400 pixels wide gives
        // 10. When createDiffuse returns null, patterned stays a plain copy of diffuse.
        PatternStyle shapeStyle = new PatternStyle(output.width * 0.025f, 2.0f, 0.0f);
        PixelBuffer shapeBuffer = createDiffuse(output.width, output.height, shapeStyle);
        if (shapeBuffer != null) {
            b.g(patterned.pixels, shapeBuffer.pixels, patterned.width, patterned.height);
        }
        // blurBuffer derives from largeBlur and serves labels 17 to 20.
        blurBuffer.copyPixelsIfSameSize(largeBlur);
        b.s(blurBuffer.pixels, blurBuffer.width, blurBuffer.height, 1, 127);
        int[] labels = EffectTables.getOrderMap();
        // Tags are reset to the order values, matching buildViews. Cells without a content view
        // get no bitmap.
        for (int slot = 0; slot < pieces.size(); slot++) {
            int label = labels[slot];
            TextCell cell = pieces.get(slot);
            cell.setTag(label);
            DrawGuardView imageView = (DrawGuardView) cell.contentView;
            if (imageView != null) {
                // Each label picks one of the prepared buffers and optionally applies a final pass
                switch (label) {
                    case 0:
                    case 7:
                        output.copyPixelsIfSameSize(diffuse);
                        break;
                    case 1:
                        output.copyPixelsIfSameSize(smallBlur);
                        break;
                    case 2:
                        output.copyPixelsIfSameSize(smallBlur);
                        b.u(output.pixels, output.width, output.height, 0.75f);
                        break;
                    case 3:
                        output.copyPixelsIfSameSize(diffuse);
                        b.q(output.pixels, smallBlur.pixels, output.width, output.height, 0.75f);
                        break;
                    case 4:
                        output.copyPixelsIfSameSize(largeBlur);
                        break;
                    case 5:
                        output.copyPixelsIfSameSize(largeBlur);
                        b.u(output.pixels, output.width, output.height, 0.75f);
                        break;
                    case 6:
                        output.copyPixelsIfSameSize(largeBlur);
                        b.q(output.pixels, output.pixels, output.width, output.height, 0.75f);
                        break;
                    case 8:
                        output.copyPixelsIfSameSize(diffuse);
                        b.u(output.pixels, output.width, output.height, 0.75f);
                        break;
                    case 9:
                        output.copyPixelsIfSameSize(diffuse);
                        b.q(output.pixels, output.pixels, output.width, output.height, 0.75f);
                        break;
                    case 10:
                        output.copyPixelsIfSameSize(buffer);
                        b.t(output.pixels, output.pixels, output.width, output.height, 1.0f);
                        break;
                    case 11:
                        output.copyPixelsIfSameSize(buffer);
                        b.q(output.pixels, output.pixels, output.width, output.height, 1.0f);
                        break;
                    case 12:
                        output.copyPixelsIfSameSize(topSmooth);
                        b.t(output.pixels, output.pixels, output.width, output.height, 1.0f);
                        break;
                    case 13:
                        output.copyPixelsIfSameSize(topSmooth);
                        b.q(output.pixels, output.pixels, output.width, output.height, 1.0f);
                        break;
                    case 14:
                        output.copyPixelsIfSameSize(patterned);
                        break;
                    case 15:
                        output.copyPixelsIfSameSize(patterned);
                        b.t(output.pixels, output.pixels, output.width, output.height, 1.0f);
                        break;
                    case 16:
                        output.copyPixelsIfSameSize(patterned);
                        b.q(output.pixels, output.pixels, output.width, output.height, 1.0f);
                        break;
                    case 17:
                        output.copyPixelsIfSameSize(blurBuffer);
                        break;
                    case 18:
                        output.copyPixelsIfSameSize(blurBuffer);
                        b.u(output.pixels, output.width, output.height, 1.0f);
                        break;
                    case 19:
                        output.copyPixelsIfSameSize(blurBuffer);
                        b.q(output.pixels, output.pixels, output.width, output.height, 1.0f);
                        break;
                    case 20:
                        output.copyPixelsIfSameSize(blurBuffer);
                        b.r(output.pixels, output.width, output.height);
                        break;
                    // An unlisted label leaves output holding what the previous cell wrote.
                    default:
                        break;
                }
                // A new ARGB_8888 bitmap for each cell; it goes into bitmaps so the next
                // renderImage or clearPieces recycles it.
                Bitmap target = Bitmap.createBitmap(output.width, output.height, Bitmap.Config.ARGB_8888);
                b.h(pixelArray, output.pixels, output.width, output.height);
                target.setPixels(pixelArray, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());
                imageView.setImageBitmap(target);
                bitmaps.add(target);
            }
        }
    }

    @Override
    public final void onSelectionChanged(ScrollSelector selector, int index, boolean animate) {
        if (hand != null) {
            int color = index < positions.length ? positions[index] : -1;
            tiles.get(1).setGradientColors(new int[]{-1, color});
            hand.onPieceSelected(index, animate);
        }
    }

    @Override
    public final void onDismiss(SlidingPanel panel) {
        int tag = (int) panel.getTag();
        updateVisibility(true, tag);
        if (hand != null) {
            hand.onTileRelease();
        }
    }

    @Override
    public final void onValueChanged(SlidingPanel panel, int value) {
        if (hand != null) {
            hand.onTileScrolled((int) panel.getTag(), value);
        }
    }

    /**
     * The cellHeight argument becomes the second label color and is stored so selectPiece restores
     * deselected cells with it. The first color is the background at 0.75 alpha.
     */
    public final void applyTheme(ColorScheme scheme, int cellHeight) {
        theme = scheme;
        for (int i = 0; i < 2; i++) {
            // Resets both tile gradients to the defaults, dropping any color set by
            // onSelectionChanged.
            tiles.get(i).setGradientColors(Dimens.getDefaultGradientColors());
        }
        int count = pieces.size();
        int color = theme.background;
        int tint = ColorUtils.withAlpha(color, 0.75f);
        cellWidth = tint;
        this.cellHeight = cellHeight;
        for (int i = 0; i < count; i++) {
            pieces.get(i).setLabelColors(tint, this.cellHeight);
        }
        preview.setColors(-1, theme.accent);
        pieceBoard.setStyle(theme);
        panel.setBackgroundColor(theme.background);
    }

    // Switches the tile row between one full-width tile and two side-by-side tiles
    public final void scrollTiles(boolean animate) {
        // true removes tile 1 and widens tile 0 to the one-tile cap, centered. false reinserts
        // tile 1 at position 1 and narrows tile 0 to the two-tile cap at the left edge. Each
        // branch acts only when tile 1's attachment differs, so repeated calls change nothing.
        if (animate) {
            SlidingPanel tile = tiles.get(1);
            if (LayoutHelper.hasParent(tile)) {
                LayoutHelper.detachFromParent(tile);
                SlidingPanel tile0 = tiles.get(0);
                int width = LayoutHelper.getViewWidth(this);
                getContext();
                int tileWidth = LayoutHelper.capLimit(1, width);
                int height = Dimens.getCellHeight();
                LayoutHelper.setCenteredWidth(tile0, tileWidth, width);
                tile0.layoutSlider(tileWidth, height);
                // Re-applies the slider's current progress after layoutSlider has resized it.
                tile0.setValue(tile0.slider.progress, false);
            }
            return;
        }
        SlidingPanel tile = tiles.get(1);
        if (!LayoutHelper.hasParent(tile)) {
            LayoutHelper.addViewAt(tileRow, tile, 1);
            SlidingPanel tile0 = tiles.get(0);
            int width = LayoutHelper.getViewWidth(this);
            getContext();
            int tileWidth = LayoutHelper.capLimit(2, width);
            int height = Dimens.getCellHeight();
            LayoutHelper.setLeftMarginAndWidth(tile0, 0, tileWidth);
            tile0.layoutSlider(tileWidth, height);
            tile0.setValue(tile0.slider.progress, false);
        }
    }

    public final void hideExtraTile() {
        if (1 < tiles.size()) {
            LayoutHelper.setInvisible(tiles.get(1), false);
        }
    }

    @Override
    public final void onStateChanged(int state) {
        // Only states 1 and 2 change whether selection is allowed; other states leave it as it is.
        switch (state) {
            case 1:
                enabled = false;
                break;
            case 2:
                enabled = true;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onRelease(SlidingPanel panel, int value) {
        int tag = (int) panel.getTag();
        updateVisibility(false, tag);
        if (hand != null) {
            hand.onTileDropped((int) panel.getTag(), value);
        }
    }

    @Override
    public final void onConfirm(SlidingPanel panel) {
        if (hand != null) {
            hand.onTileHighlight((int) panel.getTag());
        }
    }

    /**
     * Drawing mode removes the selector and pushes the panel down by its height, so the strip
     * keeps its place. Example: tileRow 60, pieceBoard 40 and boardScroll 100 give margin 40 and
     * height 160 in drawing mode, and margin 0 and height 200 otherwise; either way the strip
     * spans 100 to 200.
     */
    public final void relayout(boolean drawingMode) {
        int topMargin;
        int rowsHeight;
        if (drawingMode) {
            LayoutHelper.detachFromParent(pieceBoard);
            LayoutHelper.addViewSafely(panel, tileRow);
            LayoutHelper.addViewSafely(panel, boardScroll);
            topMargin = LayoutHelper.getViewHeight(pieceBoard);
            rowsHeight = LayoutHelper.getViewHeight(tileRow);
        } else {
            LayoutHelper.addViewSafely(panel, tileRow);
            LayoutHelper.addViewSafely(panel, pieceBoard);
            LayoutHelper.addViewSafely(panel, boardScroll);
            topMargin = 0;
            rowsHeight = LayoutHelper.getViewHeight(tileRow) + LayoutHelper.getViewHeight(pieceBoard);
        }
        LayoutHelper.setTopMarginAndHeight(panel, topMargin, rowsHeight + LayoutHelper.getViewHeight(boardScroll));
    }

    @Override
    public final void onClick(View view) {
        int tag = (int) view.getTag();
        selectPiece(tag, true);
        if (hand != null) {
            hand.onPieceTapped(tag);
        }
    }

    /**
     * Row arguments are tile tags 0 and 1; onPieceTapped receives an order value and
     * onPieceSelected a selector index.
     */
    public interface BoardListener {
        void onPieceSelected(int index, boolean animate);

        void onTileScrolled(int row, int action);

        void onTileRelease();

        void onTileDropped(int row, int value);

        void onTileHighlight(int row);

        void onPieceTapped(int position);
    }
}
