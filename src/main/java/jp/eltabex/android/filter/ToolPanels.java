package jp.eltabex.android.filter;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.a.b;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.layout.CaptionedLayout;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.wataamecamera.MainActivity;
import jp.eltabex.android.wataamecamera.R;

/**
 * Builders and layout helpers for the tool panels.
 */
public final class ToolPanels {

    /** Builds the slider panel with seven stroke items and their labels. */
    public static HandView createSliderPanel(MainActivity activity, int childW, int childH, int depth) {
        HandView v = new HandView(activity);
        v.listener = activity;
        v.setLayoutParams(LayoutHelper.frameParams(0, childW, childH, depth));
        // The array length fixes how many items addItems receives, so getGradationNames must
        // return at least seven labels to pair with them.
        StrokeSettings[] items = new StrokeSettings[7];
        float m = Dimens.getLineWidth();
        for (int i = 0; i < items.length; i++) {
            items[i] = new StrokeSettings(1, 11, 0.8F, Dimens.pieceColor(), Dimens.pieceColor(), m, 0.0F, 0.0F, 0.0F, 2);
        }
        int itemW = Dimens.itemWidth();
        int itemH = Dimens.getItemHeight();
        String[] labels = EffectTables.getGradationNames(activity);
        v.scrollView.itemList.addItems(items, labels, itemW, itemH);
        // Both views are taken out of their current parent before being added again, since a view
        // can have only one parent and addView throws otherwise.
        LayoutHelper.detachFromParent(v.rowContainer);
        LayoutHelper.detachFromParent(v.scrollView);
        // Both views are added back here, rowContainer first and scrollView after it.
        v.addView(v.rowContainer, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.addView(v.scrollView, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The range is set last, after the items and the row are in place.
        v.setRange(Dimens.sliderRangeStart(), Dimens.sliderRangeEnd());
        return v;
    }

    /** Builds the panel with the load buttons; the session button is shown
     *  only when hasSession is set. */
    public static ToolPanel createIconPanel(MainActivity activity, int childW, int childH, boolean hasSession) {
        ToolPanel p = new ToolPanel(activity);
        p.listener = activity;
        p.setBackgroundColor(EffectTables.getDimColor());
        p.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String load_photo_icon = activity.getString(R.string.tool_load_photo_icon);
        String load_album_icon = activity.getString(R.string.tool_load_album_icon);
        String load_session_icon = activity.getString(R.string.tool_load_session_icon);
        p.populate(new String[] { load_photo_icon, load_album_icon, load_session_icon });
        // INVISIBLE rather than GONE keeps the space of the session button, so the other buttons
        // do not shift when there is no session.
        p.setSessionVisible(hasSession ? View.VISIBLE : View.INVISIBLE);
        // Buttons are laid out after populate and the visibility change, so they are sized for the
        // final set.
        p.layoutButtons(childW, childH);
        Dimens.getIconWidth();
        Dimens.getIconHeight();
        p.resetButtons();
        return p;
    }

    /** Positions the tool list, passes each item to getViewWidth and then
     *  arranges the items without margins. */
    public static void layoutTool(PieceListView v, int childW, int childH, int depth, int space) {
        v.setLayoutParams(LayoutHelper.frameParams(0, childW, childH, depth));
        java.util.ArrayList<CaptionedLayout> list = v.items;
        int n = list.size();
        for (int i = 0; i < n; i++) {
            LayoutHelper.getViewWidth(list.get(i));
        }
        // Zero margins on both sides, so the first item starts at the panel edge.
        v.arrangeItems(childH, 0, 0, space);
    }

    /** Positions the tool list and arranges its items with the given margins. */
    public static void layoutToolWithMargins(PieceListView v, int childW, int childH, int depth, int space, int marginLeft, int marginTop) {
        v.setLayoutParams(LayoutHelper.frameParams(0, childW, childH, depth));
        v.arrangeItems(childH, marginLeft, marginTop, space);
    }

    /** Sets the theme colors: below 24 two colors are derived from the hue
     *  for that step, otherwise a fixed gray and black are used. */
    public static void applyThemeColors(MainActivity activity, int hueIndex) {
        // Three HSV triples go in and three RGB triples come out, so both arrays hold nine values.
        float[] hsv = new float[9];
        byte[] rgb = new byte[9];
        int mainColor = 0xFF555555;
        int subColor = 0xFF000000;
        // Negative indices also pass this test and give h above 360, since the wrap adds 360 only
        // once.
        if (hueIndex < 24) {
            float h = -15.0F * hueIndex;
            if (h < 0.0F) h += 360.0F;
            // Indices 13 to 22 (hues 165 to 30 going down) get value 0.8 instead of 1.0.
            float v = (hueIndex >= 13 && hueIndex <= 22) ? 0.8F : 1.0F;
            hsv[0] = h; hsv[1] = 0.5F; hsv[2] = v;
            hsv[3] = h; hsv[4] = 0.8F; hsv[5] = v;
            hsv[6] = h; hsv[7] = 0.9F; hsv[8] = v;
            // The third triple (saturation 0.9) is converted but not used; only the first two
            // become colors.
            b.a(rgb, hsv, 3);
            // Each byte is masked with 0xFF because Java bytes are signed; without the mask a
            // value above 127 would spread ones over the alpha and other channels.
            mainColor = 0xFF000000 | ((rgb[0] & 0xFF) << 16) | ((rgb[1] & 0xFF) << 8) | (rgb[2] & 0xFF);
            subColor = 0xFF000000 | ((rgb[3] & 0xFF) << 16) | ((rgb[4] & 0xFF) << 8) | (rgb[5] & 0xFF);
        }
        activity.applyColorScheme(mainColor, subColor);
    }

    /** Fills the tool list for the picked tool (5: blur, 6: shape) and lays
     *  it out along the bottom of the canvas. Other tools leave it as is. */
    public static void buildToolMenu(MainActivity activity, PieceListView v, int tool, int color, Point canvasSize) {
        // The same scale value is passed as the stroke scale for both tools' labeled piece.
        int hover = Dimens.getLineWidth();
        switch (tool) {
            case 5: {
                v.clearItems();
                v.showItem(0);
                v.showItem(1);
                v.showItem(3);
                v.setLabeledPiece(new StrokeSettings(0, 24000, 0.85F, color, color, hover, 180.0F, 0.5F, 0.0F, 2), activity.getString(R.string.tool_blur_detail_blur));
                int sh = Dimens.toolMenuHeight();
                int xr = Dimens.toolMenuSpacing();
                int yr = Dimens.toolMenuMargin();
                // The arguments sit in the order width, height, depth of layoutToolWithMargins, so
                // canvasSize.y - sh and canvasSize.x go into its childW and childH; the menu sits
                // sh pixels above the bottom with equal left and top margins.
                layoutToolWithMargins(v, canvasSize.y - sh, canvasSize.x, sh, xr, yr, yr);
                break;
            }
            case 6: {
                v.clearItems();
                v.showItem(0);
                v.showItem(1);
                v.showItem(2);
                v.showItem(3);
                v.setLabeledPiece(new StrokeSettings(0, 5, 0.85F, color, color, hover, -90.0F, 0.0F, 0.0F, 2), activity.getString(R.string.tool_shape_detail_shape));
                int sh = Dimens.toolMenuHeight();
                int xr = Dimens.toolMenuSpacing();
                int yr = Dimens.toolMenuMargin();
                layoutToolWithMargins(v, canvasSize.y - sh, canvasSize.x, sh, xr, yr, yr);
                break;
            }
            default:
                break;
        }
    }
}
