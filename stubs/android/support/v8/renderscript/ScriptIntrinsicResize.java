// Stand-in for the RenderScript support library's ScriptIntrinsicResize: a bicubic resize in
// plain Java (Catmull-Rom weights, pixel centres aligned, edges clamped) from the input to the
// output allocation's size, each byte channel on its own.
package android.support.v8.renderscript;

public class ScriptIntrinsicResize {
    private Allocation input;

    private ScriptIntrinsicResize() {
    }

    public static ScriptIntrinsicResize create(RenderScript rs) {
        return new ScriptIntrinsicResize();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach_bicubic(Allocation output) {
        int inW = input.type.x;
        int inH = input.type.y;
        int outW = output.type.x;
        int outH = output.type.y;
        int c = output.type.element.bytes;
        if (input.type.element.bytes != c) {
            throw new IllegalArgumentException("resize input and output must have the same element");
        }
        byte[] src = input.data;
        byte[] dst = output.data;
        float[] wx = new float[4];
        float[] wy = new float[4];
        for (int y = 0; y < outH; y++) {
            float fy = (y + 0.5f) * inH / outH - 0.5f;
            int y0 = (int) Math.floor(fy);
            weights(fy - y0, wy);
            for (int x = 0; x < outW; x++) {
                float fx = (x + 0.5f) * inW / outW - 0.5f;
                int x0 = (int) Math.floor(fx);
                weights(fx - x0, wx);
                for (int k = 0; k < c; k++) {
                    float v = 0f;
                    for (int j = 0; j < 4; j++) {
                        int sy = Math.min(inH - 1, Math.max(0, y0 - 1 + j));
                        float r = 0f;
                        for (int i = 0; i < 4; i++) {
                            int sx = Math.min(inW - 1, Math.max(0, x0 - 1 + i));
                            r += wx[i] * (src[(sy * inW + sx) * c + k] & 0xff);
                        }
                        v += wy[j] * r;
                    }
                    dst[(y * outW + x) * c + k] = (byte) Math.min(255, Math.max(0, Math.round(v)));
                }
            }
        }
    }

    /** Catmull-Rom weights of the four taps at -1, 0, 1 and 2 for a fraction t in [0, 1). */
    private static void weights(float t, float[] w) {
        float t2 = t * t;
        float t3 = t2 * t;
        w[0] = (-t3 + 2f * t2 - t) * 0.5f;
        w[1] = (3f * t3 - 5f * t2 + 2f) * 0.5f;
        w[2] = (-3f * t3 + 4f * t2 + t) * 0.5f;
        w[3] = (t3 - t2) * 0.5f;
    }
}
