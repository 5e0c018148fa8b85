/*
 * Drives a slide-out side menu. The content layer slides right to uncover a ToolMenuView placed
 * beneath it, and a blurred ShadowView strip follows the content's left edge, always kept
 * buttonOffset pixels left of the content translation. Drags on the shadow strip, or on a
 * full-size touch overlay added to the content layer, move the content with rubber-band
 * resistance; on release the content either snaps open or is handed to toggleMenu. Menu taps and
 * settings-panel options become integer state codes sent to the PanelListener. touchEnabled is
 * shared state: animations and item taps clear it, and animation ends, clearViews or a delayed
 * task restore it.
 */
package jp.eltabex.android.filter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.ShapeView;
import jp.eltabex.android.settings.BitmapUtils;

public final class MenuSlider implements View.OnTouchListener, SettingsView.OnOptionSelectedListener, ToolMenuView.ItemClickListener {

    public PanelListener listener = null;
    public FrameLayout parent = null;
    public FrameLayout contentLayout = null;
    public ToolMenuView menuView = null;
    public ShadowView shadowView = null;
    public SettingsView subMenu = null;
    /**
     * Gate checked by onTouch and onItemClick; it is cleared while a slide animates and for one
     * second after a menu tap.
     */
    public boolean touchEnabled = true;
    public int buttonOffset = 30;
    /**
     * Open position of the content layer's translationX; the constructor replaces these initial
     * values with density-scaled ones.
     */
    private int slideWidth = 260;
    /**
     * A release below this translation goes to toggleMenu instead of snapping open, and dragging
     * below it is damped.
     */
    private int closeThreshold = 130;
    /**
     * Width of the shadow strip; ShadowView shades only the right half of it.
     */
    private int buttonWidth = 60;
    private AppSettings config = null;
    /**
     * Position and time of the last ACTION_DOWN; moves measure the drag from here, and release
     * uses the time to detect a quick tap.
     */
    private float touchDownX = 0.0f;
    private float touchDownY = 0.0f;
    private long touchDownTime = 0L;
    private Context context = null;
    View touchOverlay = null;
    /**
     * Parent size taken at construction; it caps the drag translation and sets the settings panel
     * width.
     */
    private final Point screenSize = new Point();
    /**
     * toolColorItem as it was when the settings panel opened, compared again when the panel
     * closes.
     */
    private int savedMode = -1;

    /**
     * isOpen decides whether toggleMenu opens or closes; with no listener the menu is treated as
     * closed.
     */
    public interface PanelListener {
        void onStateChanged(int state);

        boolean isOpen();
    }

    /**
     * Draws a soft vertical shadow: the right half of its own area is filled with translucent
     * black, then blurred so it fades towards the left.
     */
    public static final class ShadowView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(1);

        public ShadowView(Context context) {
            super(context);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Clears to transparent so nothing from the previous frame remains under the shadow.
            canvas.drawColor(0);
            this.path.reset();

            int width = canvas.getWidth();
            int halfWidth = (int) (width * 0.5f);
            int height = canvas.getHeight();

            // A new offscreen bitmap is made on every draw and recycled at the end, so the blur
            // works on it and not on the view's canvas.
            Bitmap bitmap = Bitmap.createBitmap(width, canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);

            int shadowColor = Color.argb(170, 0, 0, 0);
            this.paint.setColor(shadowColor);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setAntiAlias(true);

            this.path.addRect(halfWidth, 0.0f, width, height, Path.Direction.CW);
            bitmapCanvas.drawPath(this.path, this.paint);

            // If blurring throws, the exception is dropped and the unblurred hard-edged rectangle
            // is drawn instead.
            try {
                BlurUtils.blurBitmapInPlace(getContext(), bitmap, width, height, Dimens.getDensity() * 30.0f);
            } catch (Exception e) {
            }

            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            BitmapUtils.recycleBitmap(bitmap);
        }

        @Override
        public final boolean performClick() {
            return super.performClick();
        }
    }

    /**
     * Builds three views in a fixed stacking order. The menu goes to index 0 of parent so it sits
     * behind the content, and the shadow is inserted after the menu. The overlay goes on top of
     * contentLayer, so it moves with the content and catches touches on it. The shadow and the
     * overlay both send their touches to onTouch.
     */
    public MenuSlider(Context context, FrameLayout parent, FrameLayout contentLayer, AppSettings config) {
        this.parent = parent;
        this.contentLayout = contentLayer;
        this.config = config;
        this.context = context;

        // Every size comes from Dimens.scale, so it tracks screen density; closeThreshold is half
        // of slideWidth.
        this.slideWidth = Dimens.scale(260.0f);
        this.closeThreshold = Dimens.scale(130.0f);
        this.buttonOffset = Dimens.scale(30.0f);
        this.buttonWidth = Dimens.scale(60.0f);

        int viewWidth = LayoutHelper.getViewWidth(this.parent);
        int viewHeight = LayoutHelper.getViewHeight(this.parent);

        this.screenSize.x = viewWidth;
        this.screenSize.y = viewHeight;

        ToolMenuView menu = new ToolMenuView(context);
        menu.listener = this;
        menu.setBackgroundColor(0xffffffff);
        menu.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
        this.menuView = menu;
        LayoutHelper.addViewAt(this.parent, this.menuView, 0);

        ShadowView shadow = new ShadowView(context);
        shadow.setOnTouchListener(this);
        shadow.setLayoutParams(new FrameLayout.LayoutParams(this.buttonWidth, viewHeight));
        this.shadowView = shadow;
        LayoutHelper.addViewAfter(this.parent, this.shadowView, this.menuView);

        View overlay = new View(context);
        overlay.setOnTouchListener(this);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
        this.touchOverlay = overlay;
        LayoutHelper.addViewSafely(this.contentLayout, this.touchOverlay);
    }

    /**
     * When the listener reports closed, or is absent, this sends state 1 and animates from the
     * current translation to slideWidth, so a half-dragged menu finishes from where it is.
     * Otherwise it closes through slideMenu, which tears the views down. The opening branch does
     * not change touchEnabled.
     */
    private void toggleMenu() {
        boolean isOpen = this.listener != null && this.listener.isOpen();
        if (!isOpen) {
            dispatchState(1);
            float currentX = this.contentLayout.getTranslationX();
            float targetX = this.slideWidth;
            ObjectAnimator menuAnimX = ObjectAnimator.ofFloat(this.contentLayout, "translationX", currentX, targetX);
            menuAnimX.setDuration(200L);
            // The shadow moves over the same distance, minus buttonOffset, so it stays on the
            // content edge.
            ObjectAnimator shadowAnimX = ObjectAnimator.ofFloat(this.shadowView, "translationX", currentX - this.buttonOffset, targetX - this.buttonOffset);
            shadowAnimX.setDuration(200L);
            List<Animator> animators = new ArrayList<Animator>();
            animators.add(menuAnimX);
            animators.add(shadowAnimX);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.start();
        } else {
            slideMenu(true, true);
        }
    }

    /**
     * Teardown after closing: detaches the menu, overlay and shadow, frees the icon bitmaps, drops
     * the references, re-enables touch and sends state 0. recycleIcons runs before menuView is
     * nulled, because afterwards the menu can no longer be reached. After this call, menuView,
     * shadowView and touchOverlay are null.
     */
    public final void clearViews() {
        LayoutHelper.detachFromParent(this.menuView);
        LayoutHelper.detachFromParent(this.touchOverlay);
        LayoutHelper.detachFromParent(this.shadowView);
        if (this.menuView != null) {
            this.menuView.recycleIcons();
        }
        this.menuView = null;
        this.touchOverlay = null;
        this.shadowView = null;
        this.touchEnabled = true;
        dispatchState(0);
    }

    /**
     * Debounce: touch stays off for 1000 ms, then a task on the main looper turns it back on.
     */
    public final void pauseTouchBriefly() {
        this.touchEnabled = false;
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable resetTask = new Runnable() {
            @Override
            public void run() {
                touchEnabled = true;
            }
        };
        boolean posted = handler.postDelayed(resetTask, 1000L);
        // postDelayed returns false when the queue is quitting; touch is then restored at once so
        // it is not left off.
        if (!posted) {
            this.touchEnabled = true;
        }
    }

    @Override
    public final void onOptionSelected(int item) {
        switch (item) {
            case 1:
                slideSubPanel(true);
                dispatchState(7);
                break;
            case 2:
            case 4:
            case 6:
                break;
            case 5:
                dispatchState(8);
                break;
            case 7:
                dispatchState(9);
                break;
            default:
                break;
        }
    }

    /**
     * Only heights follow a resize, and the widths of the menu, shadow and overlay stay as set in
     * the constructor. An open settings panel also gets the new width.
     */
    public final void updateLayout(int width, int height) {
        LayoutHelper.setHeight(this.menuView, height);
        LayoutHelper.setHeight(this.shadowView, height);
        LayoutHelper.setHeight(this.touchOverlay, height);
        if (this.subMenu != null) {
            this.subMenu.applyWidth(width);
        }
    }

    /**
     * Slides the settings panel in from below (closing false) or back out (closing true), each
     * over 200 ms; subMenu must be set before either call. Opening adds it to parent and animates
     * translationY from the parent height to 0. Closing does the reverse and, when the animation
     * ends or is cancelled, detaches and clears subMenu, which lets onItemClick open a new panel.
     */
    public final void slideSubPanel(boolean closing) {
        List<Animator> animators;
        AnimatorSet animatorSet;
        if (!closing) {
            // Snapshot taken so that closing can tell whether the color item changed while the
            // panel was open.
            this.savedMode = this.config.toolColorItem;
            LayoutHelper.addViewSafely(this.parent, this.subMenu);
            this.subMenu.syncColorWheel();
            int parentHeight = LayoutHelper.getViewHeight(this.parent);
            animators = new ArrayList<Animator>();
            ObjectAnimator subMenuAnim = ObjectAnimator.ofFloat(this.subMenu, "translationY", parentHeight, 0.0f);
            subMenuAnim.setDuration(200L);
            animators.add(subMenuAnim);
            animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animatorSet.playTogether(animators);
            animatorSet.start();
        } else {
            // State 13 is sent only when the color item differs from the snapshot, for example
            // toolColorItem 2 on open and 3 on close.
            if (this.savedMode != this.config.toolColorItem) {
                dispatchState(13);
            }
            int parentHeight = LayoutHelper.getViewHeight(this.parent);
            animators = new ArrayList<Animator>();
            ObjectAnimator subMenuAnim = ObjectAnimator.ofFloat(this.subMenu, "translationY", 0.0f, parentHeight);
            subMenuAnim.setDuration(200L);
            animators.add(subMenuAnim);
            animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    LayoutHelper.detachFromParent(subMenu);
                    subMenu = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    LayoutHelper.detachFromParent(subMenu);
                    subMenu = null;
                }
            });
            animatorSet.playTogether(animators);
            animatorSet.start();
        }
    }

    /**
     * Moves the content layer to closed (closing true) or to slideWidth (closing false). Touch is
     * disabled first. On closing it comes back through clearViews; on opening it comes back when
     * the animation ends or is cancelled. The opening branch starts from 0, unlike toggleMenu,
     * which starts from the current translation.
     */
    public final void slideMenu(boolean closing, boolean animate) {
        this.touchEnabled = false;

        if (closing) {
            if (animate) {
                float currentX = this.contentLayout.getTranslationX();
                float targetX = -this.buttonOffset;
                ObjectAnimator menuAnimX = ObjectAnimator.ofFloat(this.contentLayout, "translationX", currentX, 0.0f);
                menuAnimX.setDuration(200L);
                // The shadow target is -buttonOffset, that is content translation 0 minus the
                // offset, which keeps the pair aligned.
                ObjectAnimator shadowAnimX = ObjectAnimator.ofFloat(this.shadowView, "translationX", currentX - this.buttonOffset, targetX);
                shadowAnimX.setDuration(200L);
                List<Animator> animators = new ArrayList<Animator>();
                animators.add(menuAnimX);
                animators.add(shadowAnimX);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Teardown runs on cancel too, so the views are released even when the
                        // close is interrupted.
                        clearViews();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        clearViews();
                    }
                });
                animatorSet.playTogether(animators);
                animatorSet.start();
            } else {
                // Closing without animation snaps the translation to 0 and tears down at once.
                this.contentLayout.setTranslationX(0.0f);
                clearViews();
            }
        } else {
            float targetX = this.slideWidth;
            ObjectAnimator menuAnimX = ObjectAnimator.ofFloat(this.contentLayout, "translationX", 0.0f, targetX);
            menuAnimX.setDuration(200L);
            ObjectAnimator shadowAnimX = ObjectAnimator.ofFloat(this.shadowView, "translationX", -this.buttonOffset, targetX - this.buttonOffset);
            shadowAnimX.setDuration(200L);
            List<Animator> animators = new ArrayList<Animator>();
            animators.add(menuAnimX);
            animators.add(shadowAnimX);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    touchEnabled = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    touchEnabled = true;
                }
            });
            animatorSet.playTogether(animators);
            animatorSet.start();
        }
    }

    @Override
    public final void onItemClick(int item) {
        if (!this.touchEnabled) {
            return;
        }
        pauseTouchBriefly();
        switch (item) {
            case 1:
                dispatchState(1);
                break;
            case 2:
                dispatchState(2);
                break;
            case 3:
                dispatchState(3);
                break;
            case 4:
                // Only one settings panel exists at a time, so a tap while one is open does
                // nothing.
                if (this.subMenu != null) {
                    return;
                }
                SettingsView settingsView = new SettingsView(this.context);
                settingsView.state = this.config;
                settingsView.setOptionOne(this.config.hintShown);
                settingsView.setOptionTwo(this.config.undoRecordBlur);
                // Swatch tags 8 to 10 stand for imageResolution 0 to 2; with imageResolution 1,
                // only the tag-9 swatch is marked selected.
                for (int tag = 8; tag <= 10; ++tag) {
                    ShapeView swatch = settingsView.getSwatch(tag);
                    SettingsView.setSwatchSelected(swatch, settingsView.state.imageResolution == tag - 8);
                }
                settingsView.listener = this;
                settingsView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The width comes from the parent size stored at construction, and updateLayout
                // can change it later.
                settingsView.applyWidth(this.screenSize.x);
                this.subMenu = settingsView;
                slideSubPanel(false);
                break;
            case 5:
                dispatchState(5);
                break;
            case 6:
                dispatchState(10);
                break;
            case 7:
                dispatchState(11);
                break;
            case 8:
                dispatchState(12);
                break;
        }
    }

    /**
     * Every state code passes through here, and without a listener the code is dropped.
     */
    public final void dispatchState(int state) {
        if (this.listener != null) {
            this.listener.onStateChanged(state);
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (!this.touchEnabled) {
            return true;
        }
        if (event.getPointerCount() != 1) {
            return true;
        }
        float x = event.getX(0);
        float y = event.getY(0);
        // Action codes 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; cancel and any other
        // action leave the position unchanged.
        switch (event.getAction()) {
            case 0:
                this.touchDownX = x;
                this.touchDownY = y;
                this.touchDownTime = System.currentTimeMillis();
                break;
            case 2: {
                // On each move, the offset from the down point is added to the current
                // translation.
                float delta = x - this.touchDownX;
                float newX = this.contentLayout.getTranslationX() + delta;
                // Past slideWidth only half the excess counts, so with slideWidth 260 a value of
                // 300 becomes 260 + 40 * 0.5 = 280, capped at the screen width.
                if (newX >= this.slideWidth) {
                    newX += (this.slideWidth - newX) * 0.5f;
                    if (newX >= this.screenSize.x) {
                        newX = this.screenSize.x;
                    }
                } else if (newX < this.closeThreshold) {
                    // Below closeThreshold the shortfall is halved the same way: with threshold
                    // 130, 100 becomes 115, and the result never goes below 0.
                    newX += (this.closeThreshold - newX) * 0.5f;
                    if (newX < 0.0f) {
                        newX = 0.0f;
                    }
                }
                this.contentLayout.setTranslationX(newX);
                this.shadowView.setTranslationX(newX - this.buttonOffset);
                // The menu shrinks as the content closes: with slideWidth 260 px and scale(20) as 20
                // px, newX 130 gives factor 10 and scale 250/260, about 0.96.
                float scaleFactor = (this.slideWidth - newX) * Dimens.scale(20.0f) / this.slideWidth;
                float scale = (this.slideWidth - scaleFactor) / this.slideWidth;
                this.menuView.setScaleX(scale);
                this.menuView.setScaleY(scale);
                break;
            }
            case 1: {
                // performClick is called only when the view has no click listener, so no listener
                // is run from here.
                if (!view.hasOnClickListeners()) {
                    view.performClick();
                }
                // A tap under 200 ms, or a release left of closeThreshold, goes to toggleMenu,
                // which opens or closes according to the listener; a slower release past the
                // threshold snaps open.
                if (System.currentTimeMillis() - this.touchDownTime < 200L || this.contentLayout.getTranslationX() < this.closeThreshold) {
                    toggleMenu();
                } else {
                    // Snapping open also animates the menu scale from its dragged value back to 1,
                    // alongside the slide.
                    float currentScale = this.menuView.getScaleX();
                    float currentX = this.contentLayout.getTranslationX();
                    float targetX = this.slideWidth;
                    ObjectAnimator transAnimX = ObjectAnimator.ofFloat(this.contentLayout, "translationX", currentX, targetX);
                    transAnimX.setDuration(200L);
                    ObjectAnimator transAnimShadowX = ObjectAnimator.ofFloat(this.shadowView, "translationX", currentX - this.buttonOffset, targetX - this.buttonOffset);
                    transAnimShadowX.setDuration(200L);
                    ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(this.menuView, "scaleX", currentScale, 1.0f);
                    scaleAnimX.setDuration(200L);
                    ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(this.menuView, "scaleY", currentScale, 1.0f);
                    scaleAnimY.setDuration(200L);
                    List<Animator> animators = new ArrayList<Animator>();
                    animators.add(transAnimX);
                    animators.add(transAnimShadowX);
                    animators.add(scaleAnimX);
                    animators.add(scaleAnimY);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animators);
                    animatorSet.start();
                }
                break;
            }
        }
        return true;
    }
}
