package android.support.v4.widget;

import android.content.Context;
import android.view.View;

/**
 * Empty spacer view that LayoutHelper puts between laid-out views; it draws nothing.
 */
public final class k extends View {
    /**
     * The char argument is ignored. It only sets this constructor apart from the View(Context)
     * one.
     */
    public k(Context context, char unused) {
        super(context);
    }
}
