/*
 * Shows a stack of buttons anchored to the panel's bottom edge and reports taps and finished
 * transitions to an ActionListener as integer codes. A tap on the panel's own background gives -1,
 * and a tap on another view that routes its clicks here gives that view's Integer tag.
 * animateTransition reports -3 after its entering branch finishes and -2 after its leaving branch.
 * Callers fill buttons, then call layoutButtons with the panel's size. animateTransition needs the
 * panel attached to a parent.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.settings.ViewAnimator;

public final class ActionPanel extends FrameLayout
        implements View.OnClickListener
{

    public interface ActionListener{
        void onAction(ActionPanel actionPanel, int actionCode);
    }

    public ActionListener listener = null;
    private View anchorView = null;
    /**
     * Buttons are laid out top to bottom in list order.
     */
    public final ArrayList<Button> buttons = new ArrayList<>();
    public int pendingId = -1;

    public ActionPanel(Context context)
    {
        super(context);

        // The panel registers itself, so background taps reach onClick with view == this.
        LayoutHelper.setClickListenerSilent(this, this);

        return;
    }

    // MARK: Accessors

    public final void layoutButtons(int width, int height)
    {
        int				buttonHeight;
        int				y;
        int				i;
        Button			button;

        // Stacks the buttons upward from the bottom. With height 600, three buttons and a scaled
        // height of 80, y starts at 360 and the buttons cover 360–440, 440–520 and 520–600. If the
        // buttons need more than height, y starts negative and the first ones extend above the
        // top.
        buttonHeight = Dimens.scale(80f);
        y = height - this.buttons.size() * buttonHeight;

        for (i = 0; i < this.buttons.size(); i++)
        {
            button = this.buttons.get(i);
            LayoutHelper.setBounds(button, 0, y, width, buttonHeight);
            y += buttonHeight;
        }

        return;
    }

    public final void animateTransition(boolean fromCircleImport)
    {
        ViewGroup		container;
        ViewAnimator	animator,completionHandler;
        Point			size;
        int				i;

        // The parent is the view animated around the panel, so the panel must already be attached
        // when this runs.
        container = (ViewGroup) this.getParent();

        size = new Point();
        size.x = LayoutHelper.getViewWidth(this);
        size.y = LayoutHelper.getViewHeight(this);

        // In the entering branch the panel runs into its parent with effect 2 over 100 ms, and its
        // buttons run with effect 0 over 200 ms. Only the buttons' completion handler notifies the
        // listener, with -3.
        if (fromCircleImport)
        {
            // コンテナと出現ビューの移動
            View[] inViews = {
                    this
            };
            int[] inEffects = {
                    2
            };

            this.setAlpha(0f);

            ViewAnimator.animateViews(container, null, size, true, 100,
                    inViews, inEffects, null, null, new ViewAnimator() {
                @Override
                public void onFinished() {

                }
            });

            View[] fadeinViews = new View[this.buttons.size()];
            int[] fadeinEffects = new int[this.buttons.size()];

            for (i = 0; i < this.buttons.size(); i++)
            {
                fadeinViews[i] = this.buttons.get(i);
                fadeinEffects[i] = 0;
            }

            this.setAlpha(0f);

            // 完了動作の設定
            animator = new ViewAnimator() {
                @Override
                public void onFinished() {
                    if(listener != null){
                        listener.onAction(ActionPanel.this, -3);
                    }
                }
            };

            ViewAnimator.animateViews(this, null, size, true, 200,
                    fadeinViews, fadeinEffects, null, null, animator);
        }
        else
        {
            // The leaving branch makes the same two calls with the views in the second argument
            // pair, both over 200 ms, and sends -2 when the buttons' animation finishes.
            View[] inViews = {
                    this
            };
            int[] inEffects = {
                    2
            };

            ViewAnimator.animateViews(container, null, size, true, 200,
                    null, null, inViews, inEffects, new ViewAnimator() {
                @Override
                public void onFinished() {

                }
            });

            View[] fadeoutViews = new View[this.buttons.size()];
            int[] fadeoutEffects = new int[this.buttons.size()];

            for (i = 0; i < this.buttons.size(); i++)
            {
                fadeoutViews[i] = this.buttons.get(i);
                fadeoutEffects[i] = 0;
            }

            this.setAlpha(0f);

            // 完了動作の設定
            completionHandler = new ViewAnimator() {
                @Override
                public void onFinished() {
                    if(listener != null){
                        listener.onAction(ActionPanel.this, -2);
                    }
                }
            };

            ViewAnimator.animateViews(this, null, size, true, 200,
                    null, null, fadeoutViews, fadeoutEffects, completionHandler);
        }


        return;
    }


    // MARK: Callbacks


    @Override
    public final void onClick(View view)
    {
        // A disabled panel drops every tap, including button taps routed through it.
        if (!this.isEnabled())
            return;

        if (view == this)
        {
            if (this.listener != null)
                this.listener.onAction(this, -1);
        }
        else
        {
            if (this.listener != null)
                this.listener.onAction(this, (Integer) view.getTag());
        }

        return;
    }

}
