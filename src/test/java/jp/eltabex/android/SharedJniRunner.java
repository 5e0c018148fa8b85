package jp.eltabex.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that loads the native-lib wrappers jp.eltabex.android.a.a/b/c/d (pure Java)
 * through the normal class loader instead of each sandbox's, so libnative-lib.so is loaded once
 * per JVM and usable from every sandbox: a JNI library belongs to one class loader. Every test
 * whose code reaches a native uses {@code @RunWith(SharedJniRunner.class)}.
 */
public class SharedJniRunner extends RobolectricTestRunner {
    public SharedJniRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("jp.eltabex.android.a.a")
                .doNotAcquireClass("jp.eltabex.android.a.b")
                .doNotAcquireClass("jp.eltabex.android.a.c")
                .doNotAcquireClass("jp.eltabex.android.a.d")
                .build();
    }
}
