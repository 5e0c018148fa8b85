/*
 * Builds a vertical hand of four sliding tiles stacked above a scrolling tray, and relays their
 * gestures to one HandListener. Each tile is tagged with its row index when built, and every
 * callback casts that tag back to name the row. Dismissing a tile hides the other tiles and the
 * tray and clears the background. The matching release restores them with the last scheme given to
 * applyTheme, or a default ColorScheme. layoutTiles resizes and refills the first tileCount tiles
 * from cell data and detaches the rest.
 */
package jp.eltabex.android.ui.board;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.layout.CellData;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.TrackScrollView;
import jp.eltabex.android.layout.SlidingPanel;

public final class HandView extends LinearLayout implements SlidingPanel.SlidingPanelListener, TrackScrollView.IndexListener {
    /**
     * Holds four tiles, created once in buildViews and reused. layoutTiles only detaches and
     * reattaches them, so list indices stay stable as row numbers.
     */
    public final ArrayList<SlidingPanel> tiles = new ArrayList<>();
    public HandListener listener = null;
    public LinearLayout rowContainer;
    public TrackScrollView scrollView;
    /**
     * Supplies the background that updateVisibility restores; applyTheme replaces it.
     */
    ColorScheme theme = new ColorScheme();

    public HandView(Context context) {
        super(context);
        buildViews(context);
    }

    private void buildViews(Context context) {
        setOrientation(VERTICAL);
        scrollView = new TrackScrollView(context);
        scrollView.selectionListener = this;
        scrollView.setHorizontalScrollBarEnabled(false);
        rowContainer = new LinearLayout(context);
        rowContainer.setOrientation(VERTICAL);
        // The count of four is fixed; layoutTiles caps its loops at the same number.
        for (int i = 0; i < 4; i++) {
            SlidingPanel tile = new SlidingPanel(context);
            // The tag is the row index that every SlidingPanel callback casts back to int.
            tile.setTag(i);
            tile.setGradientColors(Dimens.getDefaultGradientColors());
            tile.setMaxValue(100);
            tile.setValue(0, false);
            tile.listener = this;
            tiles.add(tile);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowContainer.addView(tile, params);
        }
        LayoutParams containerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(rowContainer, containerParams);
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Hides or shows the tray and every tile except activeIndex, so the tile being dragged stays
     * on screen while the rest of the hand goes invisible. Example: activeIndex 2 with dimmed true
     * leaves tile 2 visible and hides tiles 0, 1 and 3 and the tray.
     */
    private void updateVisibility(boolean dimmed, int activeIndex) {
        int visibility;
        if (dimmed) {
            visibility = INVISIBLE;
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(theme.background);
            visibility = VISIBLE;
        }
        scrollView.setVisibility(visibility);
        for (int i = 0; i < tiles.size(); i++) {
            if (activeIndex != i) {
                tiles.get(i).setVisibility(visibility);
            }
        }
    }

    /**
     * Precondition: cells holds at least min(tileCount, 4) entries. Returns the height it sets on
     * this view, which is the sum of the attached tiles' heights plus the tray's height.
     */
    public final int layoutTiles(int tileCount, CellData[] cells, int parentWidth) {
        int width = Dimens.getMaxWidth();
        int height = Dimens.getCellHeight();
        // The width is the smaller of the configured maximum and parentWidth.
        if (width > parentWidth) {
            width = parentWidth;
        }
        int totalHeight = 0;
        for (int i = 0; i < tileCount && i < 4; i++) {
            SlidingPanel tile = tiles.get(i);
            // Detaching first lets the same tile be added to rowContainer again without already
            // having a parent.
            LayoutHelper.detachFromParent(tile);
            tile.layoutSlider(width, height);
            tile.setGradientColors(cells[i].gradientColors);
            tile.setMaxValue(cells[i].max);
            tile.setValue(cells[i].value, false);
            // Centers the tile horizontally. Example: parentWidth 500 and width 400 give x 50;
            // when width was clamped to parentWidth, x is 0.
            int x = (int) (0.5f * (parentWidth - width));
            LayoutHelper.setBounds(tile, x, 0, width, height);
            rowContainer.addView(tile);
            totalHeight += height;
        }
        // Tiles past tileCount stay detached, so they take no room in the hand.
        for (int i = tileCount; i < 4; i++) {
            LayoutHelper.detachFromParent(tiles.get(i));
        }
        // The tray's height is added below the sliders.
        int total = totalHeight + LayoutHelper.getViewHeight(scrollView);
        LayoutHelper.setHeight(this, total);
        return total;
    }

    @Override
    public final void onIndexSelected(int index) {
        if (listener != null) {
            listener.onTileMoved(index, 0);
        }
    }

    /**
     * Gives every slider the span from start to end as its maximum.
     */
    public final void setRange(int start, int end) {
        for (int i = 0; i < tiles.size(); i++) {
            tiles.get(i).setMaxValue(end - start);
        }
    }

    public final void setTileText(int index, String text) {
        if (index < 0 || index >= tiles.size()) {
            return;
        }
        tiles.get(index).setTitle(text);
    }

    @Override
    public final void onDismiss(SlidingPanel tile) {
        int tag = (int) tile.getTag();
        updateVisibility(true, tag);
        if (listener != null) {
            listener.onRowEmpty();
        }
    }

    @Override
    public final void onValueChanged(SlidingPanel tile, int value) {
        if (listener != null) {
            listener.onTileSelected((int) tile.getTag(), value);
        }
    }

    /**
     * Stores the new scheme for later background restores. The tiles themselves receive
     * tileScheme, not the new one.
     */
    public final void applyTheme(ColorScheme scheme, ColorScheme tileScheme) {
        theme = scheme;
        setBackgroundColor(scheme.background);
        for (int i = 0; i < tiles.size(); i++) {
            tiles.get(i).applyColorScheme(tileScheme);
        }
        scrollView.setColors(scheme);
    }

    public final void setTileSubtext(int index, String text) {
        if (index < 0 || index >= tiles.size()) {
            return;
        }
        tiles.get(index).setSubtitle(text);
    }

    @Override
    public final void onConfirm(SlidingPanel tile) {
        if (listener != null) {
            listener.onTileMoved((int) tile.getTag(), 1);
        }
    }

    @Override
    public final void onRelease(SlidingPanel tile, int value) {
        int tag = (int) tile.getTag();
        updateVisibility(false, tag);
        if (listener != null) {
            listener.onTileSwapped((int) tile.getTag(), value);
        }
    }

    /**
     * Row arguments are tile tags 0 to 3, except for onTileMoved from onIndexSelected, which
     * receives the tray index.
     */
    public interface HandListener {
        void onRowEmpty();

        void onTileSelected(int row, int value);

        void onTileSwapped(int row, int value);

        void onTileMoved(int row, int action);
    }
}
