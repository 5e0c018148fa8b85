/*
 * Resolves color state lists and drawables by resource id for a context. Below API 23, inflated
 * color state lists are cached per context, keyed by resource id and tagged with the configuration
 * in force at inflation. d looks entries up, c inflates from XML, and a ties them together,
 * falling back to ContextCompat when inflation yields nothing. The cache map holds its contexts
 * weakly, and each cache access locks on the one shared object c.
 */
package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {
    /**
     * Per-thread scratch TypedValue that c reuses, so each lookup avoids an allocation and threads
     * never share one instance.
     */
    private static final ThreadLocal<TypedValue> a_4 = new ThreadLocal<>();
    private static final WeakHashMap<Context, SparseArray<a>> b = new WeakHashMap<>(0);
    private static final Object c = new Object();

    /**
     * Cache entry pairing an inflated list with the configuration it was built under. d treats it
     * as stale once the context's configuration no longer equals that one.
     */
    static final class a {
        final ColorStateList a;
        final Configuration b;

        a(ColorStateList colorStateList, Configuration configuration)
        {
            this.a = colorStateList;
            this.b = configuration;
        }
    }

    public static ColorStateList a(Context context, int resId)
    {
        // Context.getColorStateList exists from API 23, so this path skips the cache entirely.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        } else {
            ColorStateList cached = d(context, resId);
            if (cached != null) {
                return cached;
            } else {
                ColorStateList inflated = c(context, resId);
                if (inflated != null) {
                    synchronized (c) {
                        SparseArray<a> entries = b.get(context);
                        if (entries == null) {
                            entries = new SparseArray<>();
                            b.put(context, entries);
                        }
                        // The entry records the configuration at store time, which lets d detect a
                        // later configuration change and drop it.
                        entries.append(resId, new a(inflated, context.getResources().getConfiguration()));
                        return inflated;
                    }
                } else {
                    return ContextCompat.getColorStateList(context, resId);
                }
            }
        }
    }

    public static Drawable b(Context context, int resId)
    {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList c(Context context, int resId)
    {
        Resources resources = context.getResources();
        TypedValue value = a_4.get();
        if (value == null) {
            value = new TypedValue();
            a_4.set(value);
        }
        resources.getValue(resId, value, true);
        // Plain color values cannot be inflated as a color state list.
        int isColor;
        // Types 28 through 31 are TypedValue's color-int range, and getValue was called with
        // resolveRefs true, so references were followed before this check.
        if ((value.type < 28) || (value.type > 31)) {
            isColor = 0;
        } else {
            isColor = 1;
        }
        if (isColor != 0) {
            return null;
        } else {
            Resources xmlResources = context.getResources();
            XmlResourceParser parser = xmlResources.getXml(resId);
            ColorStateList result;
            try {
                result = ColorStateListInflaterCompat.createFromXml(xmlResources, parser, context.getTheme());
            } catch (Exception e) {
                result = null;
            }
            return result;
        }
    }

    private static ColorStateList d(Context context, int resId)
    {
        synchronized (c) {
            SparseArray<a> entries = b.get(context);
            if ((entries != null) && (entries.size() > 0)) {
                a entry = entries.get(resId);
                if (entry != null) {
                    // A stale entry is removed before returning null, so the caller re-inflates
                    // and stores a fresh entry under the current configuration.
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        return entry.a;
                    }
                    entries.remove(resId);
                }
            }
            return null;
        }
    }
}
