// Stand-in for the RenderScript support library's ScriptIntrinsicBlur: a separable Gaussian blur
// in plain Java, each byte channel on its own, edges clamped. The Gaussian's sigma is half the
// radius and its taps reach three sigmas either side.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private final Element element;
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur(Element element) {
        this.element = element;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur(element);
    }

    /**
     * Any radius is stored here, unlike RenderScript, which throws for a radius outside (0, 25].
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.type.x;
        int h = input.type.y;
        int c = element.bytes;
        if (output.type.x != w || output.type.y != h || input.type.element.bytes != c || output.type.element.bytes != c) {
            throw new IllegalArgumentException("blur input and output must have the same size and element");
        }
        float sigma = radius / 2f;
        int reach = (int) Math.ceil(sigma * 3f);
        float[] kernel = new float[reach * 2 + 1];
        float sum = 0f;
        for (int i = -reach; i <= reach; i++) {
            kernel[i + reach] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += kernel[i + reach];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        byte[] src = input.data;
        float[] rows = new float[w * h * c];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int k = 0; k < c; k++) {
                    float v = 0f;
                    for (int i = -reach; i <= reach; i++) {
                        int sx = Math.min(w - 1, Math.max(0, x + i));
                        v += kernel[i + reach] * (src[(y * w + sx) * c + k] & 0xff);
                    }
                    rows[(y * w + x) * c + k] = v;
                }
            }
        }
        byte[] dst = output.data;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int k = 0; k < c; k++) {
                    float v = 0f;
                    for (int i = -reach; i <= reach; i++) {
                        int sy = Math.min(h - 1, Math.max(0, y + i));
                        v += kernel[i + reach] * rows[(sy * w + x) * c + k];
                    }
                    dst[(y * w + x) * c + k] = (byte) Math.min(255, Math.max(0, Math.round(v)));
                }
            }
        }
    }
}
