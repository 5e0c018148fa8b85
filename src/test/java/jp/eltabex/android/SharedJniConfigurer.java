package jp.eltabex.android;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Loads the native-lib wrappers jp.eltabex.android.a.a/b/c/d (pure Java) through the normal class
 * loader instead of each Robolectric sandbox's, so libnative-lib.so is loaded once per JVM and
 * usable from every sandbox: a JNI library belongs to one class loader. Robolectric finds this
 * class through META-INF/services/org.robolectric.config.AndroidConfigurer, so it applies to
 * every test run by the plain RobolectricTestRunner.
 */
public class SharedJniConfigurer extends AndroidConfigurer {
    public SharedJniConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // Robolectric's default rules are kept; these exceptions are added on top.
        super.configure(builder, interceptors);
        // The names must match the wrapper classes exactly. A class left out would be loaded by
        // each sandbox, which one JNI library cannot serve.
        builder.doNotAcquireClass("jp.eltabex.android.a.a")
                .doNotAcquireClass("jp.eltabex.android.a.b")
                .doNotAcquireClass("jp.eltabex.android.a.c")
                .doNotAcquireClass("jp.eltabex.android.a.d");
    }
}
