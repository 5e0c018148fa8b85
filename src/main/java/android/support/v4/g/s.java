package android.support.v4.g;

import android.view.View;

/**
 * Listener for r: a on start, b on end, c on cancel.
 */
public interface s {
    /**
     * The method names are a, b and c as they stand; the class comment gives when each is called.
     */
    void a(View view);

    void b(View view);

    void c(View view);
}
