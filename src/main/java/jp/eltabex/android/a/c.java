/*
 * Declares static native functions bound to native-lib that take float source and destination
 * arrays, int index arrays and float parameters. The class keeps no Java state, so each call
 * stands alone and any array sizing or bounds rule lives in the native code.
 */
package jp.eltabex.android.a;

/** native-lib の座標変換関数 */
public class c {
    static {
        // The library loads during class initialization. System.loadLibrary ignores repeat calls
        // for the same library name, so the other wrapper classes that load native-lib as well do
        // not load it a second time.
        System.loadLibrary("native-lib");
    }

    public static native int a(float[] src, float[] dst, int[] indices, float a, float b, float c, float d, int length, float e, float f);

    public static native int b(float[] src, float[] dst, int[] indices, float a, float b, float c, float d, int length, float e);

    public static native int c(float[] src, float[] dst, int[] indices, float a, float b, float c, float d, int length, float e, float f);

    public static native int d(float[] src, float[] dst, int[] indices, float a, float b, float c, float d, int length, float e, float f);

    public static native int e(float[] src, float[] dst, int[] indices, float a, float b, float c, float d, int length, float e, float f);

    public static native int f(float[] src, float[] dst, int[] indices, float a, float b, float c, float d, int length, float e, float f);

    public static native int g(float[] src, float[] dst, int[] indices, float a, float b, float c, float d, float e, float f);

    public static native int h(float[] a, float[] b, float[] c, float[] d, float[] e, int[] indices, float x, float y, float width, float height, int length, float scale);

    public static native int i(float[] a, float[] b, int[] c, int[] d, float[] e, float x, float y, float width, float height, float scale, int length);

    public static native int j(float[] src, float[] dst, int[] a, int[] b, int[] c, int length, float x, float y, float width, float height, float scale);

    public static native int k(float[] src, float[] dst, int[] indices, float a, float b, float c, float d, int length, float e, float f);

    public static native int l(float[] src, float[] dst, int[] indices, int length, float a, float b, float c, float d, float e, float f);
}
