// Stand-in for the RenderScript support library's Element: only the byte size of one cell.
package android.support.v8.renderscript;

public class Element {
    private static final Element U8 = new Element(1);
    private static final Element RGBA_8888 = new Element(4);

    final int bytes;

    private Element(int bytes) {
        this.bytes = bytes;
    }

    public static Element U8(RenderScript rs) {
        return U8;
    }

    public static Element RGBA_8888(RenderScript rs) {
        return RGBA_8888;
    }
}
