/*
 * Wraps MainActivity.handleDelayedUpdate for the activity given at construction as a Runnable, so
 * the call can be scheduled.
 */
package jp.eltabex.android.wataamecamera;

final class MainActivityDelayedRunnable
  implements Runnable
{
  final MainActivity activity;
  
  MainActivityDelayedRunnable(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    MainActivity.handleDelayedUpdate(this.activity);
  }
}
