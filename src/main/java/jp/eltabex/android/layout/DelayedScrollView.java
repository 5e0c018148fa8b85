/*
 * Tracks a horizontal scroll as idle, drag or fling and turns scroll and touch events into two
 * listener calls. onDirectionChanged fires on every scroll change while not idle, and onScrolled
 * fires once the scroll has settled. A touch-up switches to fling and posts an idle task 100 ms
 * later on the main thread. Each scroll change during the fling cancels and reposts that task, so
 * onScrolled fires 100 ms after the last movement and the state returns to idle. A touch-down
 * cancels any pending task.
 */
package jp.eltabex.android.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 *
 * スクロール状態に応じたリスナーを持つ HorizontalScrollView の実装
 */
public class DelayedScrollView extends HorizontalScrollView
        implements View.OnTouchListener
{

    public ScrollListener listener = null;
    /**
     * Used as the horizontal overscroll distance in overScrollBy; vertical overscroll is left as
     * passed in.
     */
    int overscrollLimit = 100;

    // スクロールの検出のためのフィールド
    private final Handler handler = new android.os.Handler(Looper.getMainLooper());
    /**
     * At most one idle task is pending; it is cleared when it runs or is cancelled.
     */
    private Runnable idleTask = null;
    private int scrollState = 0; // 0: idle, 1: drag, 2: fling


    public interface ScrollListener {
        void onScrolled(DelayedScrollView view, int left);
        void onDirectionChanged(DelayedScrollView view, int scrollX, boolean scrolledByUser);
    }


    public DelayedScrollView(Context context){
        super(context, null);

        setOnTouchListener(this);

        return;
    }

    public DelayedScrollView(Context context, byte unused){
        super(context, null);

        setOnTouchListener(this);
    }

    /**
     * スクロール状態の変化を遅延通知
     */
    private void cancelIdleTask(){
        if (idleTask != null){
            handler.removeCallbacks(idleTask);
            idleTask = null;
        }
    }

    /**
     * Callers cancel before scheduling, so a new task never leaves an older one pending. The task
     * reports the scroll position at the moment it runs.
     */
    private void scheduleIdleTask() {
        idleTask = new Runnable() {
            @Override public void run() {
                if(listener != null)
                    listener.onScrolled(DelayedScrollView.this, getScrollX());
                scrollState = 0;
                idleTask = null;
            }
        };
        handler.postDelayed(idleTask, 100); // post delayed
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // onDirectionChanged のコールバックタイミング
        if (listener != null && scrollState != 0) {
            boolean isDragging = scrollState == 1;
            listener.onDirectionChanged(this, l, isDragging);
        }

        if (scrollState == 2) // drag でない => fling
        {
            // NOTE: 100ms 以上経たなければ呼び出されない
            cancelIdleTask();
            scheduleIdleTask();
        }
    }

    /**
     * 端まで来たときに制限を設ける
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // Only maxOverScrollX is replaced, with overscrollLimit.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, overscrollLimit, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * スクロール遷移を実現するため, まず触れるイベントが発生したあとの状態遷移を処理する
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Runs the scroll view's own touch handling and returns its result. When that result is
        // true the framework skips onTouchEvent, so the event is not handled twice.
        boolean handled = super.onTouchEvent(ev);

        // どの状態に移行するか
        switch(ev.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                // drag を開始する直前に呼ばれる
                // drag  = スクロール中の onTouchEvent で ACTION_DOWN 以外のみが続いている状態
                // fling = カーソルを離した後の状態  100 ms 経つまで onScrollChanged のタイミングで cancel/schedule している
                cancelIdleTask();
                scrollState = 1;   // 意図的な操作
                break;
            case MotionEvent.ACTION_MOVE:
                scrollState = 1;
                break;
            // UP, CANCEL and pointer changes end the drag; the idle task is rescheduled from here
            // and from each later scroll change.
            default:
                // drag の終わり
                cancelIdleTask();
                scrollState = 2;
                scheduleIdleTask();
                break;
        }

        return handled;
    }
}
