/*
 * Loads native-lib when the class is first initialized and exposes static native functions over
 * byte, int and float arrays. The Java side holds no state and checks nothing, so each argument
 * goes straight to the native code.
 */
package jp.eltabex.android.a;

/** native-lib のバイト列処理関数 */
public class b {
    static {
        // Because the load runs in the static initializer, the first use of any member triggers
        // it. A missing library fails class initialization with UnsatisfiedLinkError, and later
        // uses of the class then fail as well.
        System.loadLibrary("native-lib");
    }

    public static native int a(byte[] bytes, float[] out, int length);

    public static native int c(byte[] bytes, int[] out, int length, int flags);

    public static native int d(byte[] bytes, int width, int height, float factor);

    public static native int e(byte[] bytes, int width, int height);

    public static native int f(byte[] bytes, int width, int height, float factor);

    public static native int g(byte[] src, byte[] dst, int length, int flags);

    public static native int h(int[] src, byte[] dst, int length, int flags);

    public static native int j(byte[] src, byte[] dst, int x, int y);

    public static native int k(byte[] src, byte[] dst, int x, int y);

    public static native int l(byte[] src, byte[] dst, int x, int y);

    public static native int m(byte[] bytes, int width, int height, int fillValue);

    public static native int n(byte[] src, byte[] dst, int sw, int sh, int dw, int dh, int length, int flags);

    public static native int o(byte[] src, byte[] dst, int width, int height, float mix);

    public static native int p(byte[] src, byte[] dst, int x, int y);

    public static native int q(byte[] src, byte[] dst, int x, int y, float gamma);

    public static native int r(byte[] bytes, int width, int height);

    public static native int s(byte[] src, int width, int x, int y, int length);

    public static native int t(byte[] src, byte[] dst, int a, int b, float factor);

    public static native int u(byte[] bytes, int width, int height, float factor);

    public static native int z(int a, int b, int[] src, int[] dst, int width, int height, int length, int flags);
}
