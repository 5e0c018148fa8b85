/*
 * Binds static native functions from native-lib that work on byte arrays with width, height, step
 * and flag arguments, some of them filling float or int arrays. There is no Java-side state or
 * validation.
 */
package jp.eltabex.android.a;

/** native-lib の解析関数 */
public class d {
    static {
        // Loading in the static initializer ties this class's usability to the native library; a
        // failed load leaves every method here unusable.
        System.loadLibrary("native-lib");
    }

    public static native int a();

    public static native int aa(byte[] a, byte[] b, int[] c, int size, int blockSize, int blockHeight, int flags, int step);

    public static native int d(byte[] data, int width, int height, int step, float[] out);

    public static native int h(int a, int b, byte[] data1, byte[] data2, int x, int y, int width, int height);

    public static native int l(byte[] data, int width, int height, int step, int flags, int start, int end);

    public static native int m(byte[] a, byte[] b, int width, int height, int size, float[] scores, float threshold);

    public static native int n(byte[] data, int width, int height, int step, int min, int flags);

    public static native int p(byte[] a, int i, int j, byte[] b, int k, int len);

    public static native int q(byte[] data, int offset, int length);

    public static native int r(byte[] a, byte[] b, int i, int j);

    public static native int s(byte[] data, byte[] out, int width, int height, int step, int flags);

    public static native int t(byte[] data, byte[] out, int[] bins, int width, int height, int offset, int length, int step, int flags);

    public static native int u(int a, int b, byte[] data1, byte[] data2, int x, int y, int w, int h);

    public static native int z(byte[] a, byte[] b, int width, int height);
}
