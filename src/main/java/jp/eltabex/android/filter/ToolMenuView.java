/*
 * Builds the slide-out menu as a fixed column inside this FrameLayout: one grey, non-clickable
 * header row and four tappable rows, each a TextOverlayLayout with an icon and a label, placed by
 * absolute top offsets. A touch reaches onTouch first, which recolors the pressed row and forwards
 * the event so the row's own click handling calls onClick. onClick then passes the row's integer
 * tag to the ItemClickListener. Only one row can be pressed at a time, and MenuSlider calls
 * recycleIcons when it removes the menu.
 */
package jp.eltabex.android.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.layout.ColorScheme;
import jp.eltabex.android.layout.DrawGuardView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.ShapeView;
import jp.eltabex.android.layout.TextOverlayLayout;
import jp.eltabex.android.settings.BitmapUtils;
import jp.eltabex.android.settings.ColorUtils;
import jp.eltabex.android.wataamecamera.R;

public final class ToolMenuView extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Row colors; buildMenu overwrites most of them, and onTouch uses primary, accent, secondary
     * and highlight for pressed and released rows.
     */
    private final ColorScheme colors = new ColorScheme();
    /**
     * Every row in build order, header first; recycleIcons walks this list.
     */
    private final ArrayList<View> items = new ArrayList<View>();
    ItemClickListener listener = null;
    /**
     * Row currently held down, or null; while it is set, touches on other rows are swallowed.
     */
    private View pressedView = null;

    public interface ItemClickListener {
        void onItemClick(int tag);
    }

    public ToolMenuView(Context context) {
        super(context);
        buildMenu(context);
    }

    private void buildMenu(Context context) {
        int iconSize = Dimens.getIconHeight();
        int viewWidth = Dimens.scale(320.0f);
        int heightBig = Dimens.scale(60.0f);
        // Header height is 37.5% of a tall row, so with scale(60) mapping to 60 px it is 22 px after
        // truncation.
        int heightSmall = (int) (heightBig * 0.375f);

        // The scheme's initial primary color is saved before it is overwritten and becomes the
        // rows' starting background; once a press ends, a row takes the white primary set below.
        int backgroundColor = colors.primary;
        colors.primary = 0xffffffff;
        colors.accent = 0xff007aff;
        colors.secondary = 0xff444444;
        colors.highlight = 0xffffffff;
        int spacing = Dimens.getScaledSmallMargin();

        TextOverlayLayout item;

        // Header row: tag -1, no click or touch listener, and icon type -1, which falls to the
        // blank spacer in createItem.
        item = createItem(context, 0, viewWidth, heightSmall, context.getString(R.string.tool_load_photo_setting), spacing, 0, -1);
        item.setTag(-1);
        item.setBackgroundColor(0xffeeeeee);
        this.items.add(item);

        // Tags 1, 2, 4 and 5 are the codes passed to the listener's onItemClick, and each also
        // serves as the row's icon type.
        item = createItem(context, heightSmall, viewWidth, heightBig, context.getString(R.string.tool_load_photo), spacing, iconSize, 1);
        item.setTag(1);
        LayoutHelper.setClickListenerSilent(item, this);
        item.setOnTouchListener(this);
        item.setBackgroundColor(backgroundColor);
        this.items.add(item);

        // Each tappable row starts one tall row lower: with heightSmall 22 and heightBig 60 the
        // tops are 22, 82, 142 and 202.
        item = createItem(context, heightSmall + (heightBig * 1), viewWidth, heightBig, context.getString(R.string.tool_load_album), spacing, iconSize, 2);
        item.setTag(2);
        LayoutHelper.setClickListenerSilent(item, this);
        item.setOnTouchListener(this);
        item.setBackgroundColor(backgroundColor);
        this.items.add(item);

        item = createItem(context, heightSmall + (heightBig * 2), viewWidth, heightBig, context.getString(R.string.tool_load_favorite_setting), spacing, iconSize, 4);
        item.setTag(4);
        LayoutHelper.setClickListenerSilent(item, this);
        item.setOnTouchListener(this);
        item.setBackgroundColor(backgroundColor);
        this.items.add(item);

        item = createItem(context, heightSmall + (heightBig * 3), viewWidth, heightBig, context.getString(R.string.tool_main_list_back_to_top), spacing, iconSize, 5);
        item.setTag(5);
        LayoutHelper.setClickListenerSilent(item, this);
        item.setOnTouchListener(this);
        item.setBackgroundColor(backgroundColor);
        this.items.add(item);

        // Rows are added to the layout only after all of them are built, in list order.
        int itemCount = this.items.size();
        for (int index = 0; index < itemCount; ++index) {
            LayoutHelper.addViewSafely(this, (TextOverlayLayout) this.items.get(index));
        }
    }

    // region Factory

    private TextOverlayLayout createItem(Context context, int top, int width, int height, String labelText, int spacing, int iconSize, int iconType) {
        // Makes one row at the given top. iconType picks the icon, and layoutWithLabel places it
        // with the label indented by spacing plus iconSize.
        float density = Dimens.getDensity();
        TextOverlayLayout item = new TextOverlayLayout(context);
        item.setLayoutParams(LayoutHelper.frameParams(0, top, width, height));

        View icon;

        switch (iconType) {
            case 1: {
                // Types 1 and 2 decode the photo icon, tint it with the secondary color and show
                // it at 75% of iconSize, so 48 becomes 36. These are the only DrawGuardView icons,
                // which recycleIcons frees.
                Bitmap photoBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.photo_icon);
                byte[] rgb = new byte[3];
                ColorUtils.writeRgb(rgb, this.colors.secondary);
                Bitmap recolored = BitmapUtils.tintBitmap(photoBitmap, rgb[0], rgb[1], rgb[2]);
                DrawGuardView imageView = new DrawGuardView(context);
                imageView.setImageBitmap(recolored);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams((int) (iconSize * 0.75f), (int) (iconSize * 0.75f));
                imageView.setLayoutParams(imgParams);
                icon = imageView;
                break;
            }
            case 2: {
                Bitmap photoBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.photo_icon);
                byte[] rgb = new byte[3];
                ColorUtils.writeRgb(rgb, this.colors.secondary);
                Bitmap recolored = BitmapUtils.tintBitmap(photoBitmap, rgb[0], rgb[1], rgb[2]);
                DrawGuardView imageView = new DrawGuardView(context);
                imageView.setImageBitmap(recolored);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams((int) (iconSize * 0.75f), (int) (iconSize * 0.75f));
                imageView.setLayoutParams(imgParams);
                icon = imageView;
                break;
            }
            case 3: {
                // Types 3 to 8 draw shapes through ShapeView at the full iconSize, each configured
                // by its own StrokeSettings.
                StrokeSettings shapeConfig = new StrokeSettings(1, 4, 0.75f, this.colors.secondary, this.colors.primary, density, 0.0f, 0.0f, 0.0f, 2);
                ShapeView shapeView = new ShapeView(context);
                shapeView.setState(shapeConfig);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                shapeView.setLayoutParams(viewParams);
                icon = shapeView;
                break;
            }
            case 4: {
                StrokeSettings shapeConfig = new StrokeSettings(0, 5, 0.75f, this.colors.secondary, this.colors.primary, density, -90.0f, 0.25f, 0.0f, 2);
                ShapeView shapeView = new ShapeView(context);
                shapeView.setState(shapeConfig);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                shapeView.setLayoutParams(viewParams);
                icon = shapeView;
                break;
            }
            case 5: {
                StrokeSettings shapeConfig = new StrokeSettings(1, 39, 0.75f, this.colors.secondary, this.colors.primary, density, -270.0f, 0.25f, 0.0f, 2);
                ShapeView shapeView = new ShapeView(context);
                shapeView.setState(shapeConfig);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                shapeView.setLayoutParams(viewParams);
                icon = shapeView;
                break;
            }
            case 6:
            case 7:
            case 8: {
                StrokeSettings shapeConfig = new StrokeSettings(0, 4, 0.75f, this.colors.secondary, this.colors.secondary, density, -45.0f, 0.0f, 0.0f, 0);
                ShapeView shapeView = new ShapeView(context);
                shapeView.setState(shapeConfig);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                shapeView.setLayoutParams(viewParams);
                icon = shapeView;
                break;
            }
            default: {
                // Any other type, such as the header's -1, gets an empty view of icon size so the
                // labels still line up.
                icon = new View(context);
                icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
                break;
            }
        }

        item.layoutWithLabel(icon, spacing + iconSize, labelText);

        TextView label = item.label;
        label.setTextColor(this.colors.secondary);
        Dimens.getLabelTextSize();
        // setTextSize(float) takes sp, so the label is always 14 sp.
        label.setTextSize(14.0f);

        return item;
    }

    // endregion

    // region Resource Release

    public final void recycleIcons() {
        // Each row is cast to LinearLayout and child 0 is taken as its icon; a row of any other
        // type would throw ClassCastException.
        for (View view : this.items) {
            View icon = ((LinearLayout) view).getChildAt(0);
            if (icon instanceof DrawGuardView) {
                BitmapUtils.recycleImageView((DrawGuardView) icon);
            }
        }
    }

    // endregion

    // region Events

    @Override
    public final void onClick(View v) {
        // The tag is unboxed from Integer, so every clickable row needs an integer tag; rows
        // tagged -1 are ignored, and so is any click when no listener is set.
        int tag = (Integer) v.getTag();
        if (tag != -1 && this.listener != null) {
            this.listener.onItemClick(tag);
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Block secondary touches while a pressed item exists
        if (this.pressedView != null && this.pressedView != view) {
            return true;
        }
        // The event still goes to the row's own onTouchEvent, which produces the click that
        // reaches onClick.
        view.onTouchEvent(event);
        switch (event.getAction()) {
            // ACTION_DOWN: this row becomes the pressed one and switches to the accent background
            // with highlight text.
            case 0: {
                this.pressedView = view;
                TextOverlayLayout textLayout = (TextOverlayLayout) view;
                textLayout.setLabelColor(this.colors.highlight);
                view.setBackgroundColor(this.colors.accent);
                return true;
            }
            // ACTION_MOVE keeps the pressed look.
            case 2: {
                break;
            }
            default: {
                // Up, cancel and any other action release the row and restore secondary text on
                // the primary background.
                this.pressedView = null;
                TextOverlayLayout textLayout = (TextOverlayLayout) view;
                textLayout.setLabelColor(this.colors.secondary);
                view.setBackgroundColor(this.colors.primary);
                return true;
            }
        }
        return true;
    }

    // endregion
}
