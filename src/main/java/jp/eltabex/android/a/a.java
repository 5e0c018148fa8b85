/*
 * Loads native-lib on class initialization and declares two native functions that take a
 * byte-array region plus four ints and a float.
 */
package jp.eltabex.android.a;

/** native-lib の画像処理関数 */
public class a {
    static {
        System.loadLibrary("native-lib");
    }

    public static native int a(byte[] input, int inOffset, int inLength, int a, int b, int c, int d, float e);

    public static native int b(byte[] input, int inOffset, int inLength, int a, int b, int c, int d, float e);
}
