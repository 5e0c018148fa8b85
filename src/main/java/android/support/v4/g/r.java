package android.support.v4.g;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

public final class r {
    Runnable a = null;

    Runnable b = null;

    int c = -1;

    private WeakReference<View> d;

    static final class a implements s {
        boolean b;

        r a;

        a(r animator) {
            super();
            this.a = animator;
        }

        @Override
        public final void a(View view) {
            this.b = false;
            if (this.a.c >= 0) {
                view.setLayerType(2, null);
            }
            if (this.a.a != null) {
                Runnable startAction = this.a.a;
                this.a.a = null;
                startAction.run();
            }
            Object tag = view.getTag(2113929216);
            s listener = null;
            if (tag instanceof s) {
                listener = (s) tag;
            }
            if (listener != null) {
                listener.a(view);
            }
        }

        @Override
        public final void b(View view) {
            if (this.a.c >= 0) {
                view.setLayerType(this.a.c, null);
                this.a.c = -1;
            }
            if (Build.VERSION.SDK_INT >= 16 || !this.b) {
                if (this.a.b != null) {
                    Runnable endAction = this.a.b;
                    this.a.b = null;
                    endAction.run();
                }
                Object tag = view.getTag(2113929216);
                s listener = null;
                if (tag instanceof s) {
                    listener = (s) tag;
                }
                if (listener != null) {
                    listener.b(view);
                }
                this.b = true;
            }
        }

        @Override
        public final void c(View view) {
            Object tag = view.getTag(2113929216);
            s listener;
            if (tag instanceof s) {
                listener = (s) tag;
            } else {
                listener = null;
            }
            if (listener != null) {
                listener.c(view);
            }
        }
    }

    r(View view) {
        this.d = new WeakReference<>(view);
    }

    private void a(View view, s listener) {
        if (listener != null) {
            view.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationCancel(Animator animation) {
                    listener.c(view);
                }

                @Override
                public final void onAnimationEnd(Animator animation) {
                    listener.b(view);
                }

                @Override
                public final void onAnimationStart(Animator animation) {
                    listener.a(view);
                }
            });
        } else {
            view.animate().setListener(null);
        }
    }

    public final long a() {
        View view = this.d.get();
        if (view != null) {
            return view.animate().getDuration();
        } else {
            return 0L;
        }
    }

    public final r a(float value) {
        View view = this.d.get();
        if (view != null) {
            view.animate().alpha(value);
        }
        return this;
    }

    public final r a(long duration) {
        View view = this.d.get();
        if (view != null) {
            view.animate().setDuration(duration);
        }
        return this;
    }

    public final r a(u listener) {
        View view = this.d.get();
        if ((view != null) && (Build.VERSION.SDK_INT >= 19)) {
            ValueAnimator.AnimatorUpdateListener updateListener = null;
            if (listener != null) {
                updateListener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator animation) {
                        listener.a();
                    }
                };
            }
            view.animate().setUpdateListener(updateListener);
        }
        return this;
    }

    public final r a(s listener) {
        View view = this.d.get();
        if (view != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                this.a(view, listener);
            } else {
                // Older platforms keep the real listener in a view tag and dispatch through a wrapper.
                view.setTag(2113929216, listener);
                this.a(view, new a(this));
            }
        }
        return this;
    }

    public final r a(Interpolator interpolator) {
        View view = this.d.get();
        if (view != null) {
            view.animate().setInterpolator(interpolator);
        }
        return this;
    }

    public final r b(float value) {
        View view = this.d.get();
        if (view != null) {
            view.animate().translationY(value);
        }
        return this;
    }

    public final r b(long delay) {
        View view = this.d.get();
        if (view != null) {
            view.animate().setStartDelay(delay);
        }
        return this;
    }

    public final void b() {
        View view = this.d.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public final void c() {
        View view = this.d.get();
        if (view != null) {
            view.animate().start();
        }
    }
}
