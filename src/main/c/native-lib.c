/*
 * native-lib: the image functions declared in jp/eltabex/android/a/{a,b,c,d}.java.
 *
 * Buffers: RGBA4 = byte[4*w*h] (R,G,B,A, row-major, unpremultiplied); G1 = byte[w*h];
 * ARGBi = int[w*h] as Bitmap.getPixels/setPixels use it (0xAARRGGBB).
 * Layer operations write the A byte only; the layer's mask lives there.
 * Every function returns 0 when done and -1 for bad arguments (null array, size <= 0, an array
 * shorter than the sizes say). No function writes past an array. There is no mutable static
 * state: the functions are called from several threads at once. dst and src may be one array.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNIEXPORT jint JNICALL Java_jp_eltabex_android_a_##cls##_##name
#define KAPPA 0.5522848f
#define PI_F 3.14159265f

/* ---- array access: inputs are released with JNI_ABORT, outputs with 0 ---- */

typedef struct { jarray arr; void *p; jsize n; int kind; } arr_t;

enum { K_BYTE, K_INT, K_FLOAT };

static int get(JNIEnv *env, jarray a, int kind, arr_t *r) {
    r->arr = a;
    r->p = NULL;
    r->n = 0;
    r->kind = kind;
    if (a == NULL) return 0;
    r->n = (*env)->GetArrayLength(env, a);
    switch (kind) {
    case K_BYTE: r->p = (*env)->GetByteArrayElements(env, (jbyteArray) a, NULL); break;
    case K_INT: r->p = (*env)->GetIntArrayElements(env, (jintArray) a, NULL); break;
    default: r->p = (*env)->GetFloatArrayElements(env, (jfloatArray) a, NULL); break;
    }
    return r->p != NULL;
}

static void put(JNIEnv *env, arr_t *r, int write) {
    if (r->p == NULL) return;
    jint mode = write ? 0 : JNI_ABORT;
    switch (r->kind) {
    case K_BYTE: (*env)->ReleaseByteArrayElements(env, (jbyteArray) r->arr, r->p, mode); break;
    case K_INT: (*env)->ReleaseIntArrayElements(env, (jintArray) r->arr, r->p, mode); break;
    default: (*env)->ReleaseFloatArrayElements(env, (jfloatArray) r->arr, r->p, mode); break;
    }
    r->p = NULL;
}

#define B(r) ((uint8_t *) (r).p)
#define I(r) ((jint *) (r).p)
#define F(r) ((jfloat *) (r).p)

/* pixel count w*h when both are positive and bpp*w*h fits an int, else -1 */
static long pixels(jint w, jint h) {
    if (w <= 0 || h <= 0) return -1;
    long long n = (long long) w * h;
    if (n * 4 > 0x7fffffffLL) return -1;
    return (long) n;
}

static inline int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
static inline float clampf(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
static inline uint8_t u8(float v) { return (uint8_t) clampi((int) lrintf(v), 0, 255); }
static inline int luma(const uint8_t *p) { return (77 * p[0] + 150 * p[1] + 29 * p[2]) >> 8; }

/* hue in degrees (any value), s and v in [0,1] -> r,g,b in [0,1] */
static void hsv2rgb(float hue, float s, float v, float *out) {
    hue = fmodf(hue, 360.f);
    if (hue < 0.f) hue += 360.f;
    float ch = v * s, hp = hue / 60.f;
    float x = ch * (1.f - fabsf(fmodf(hp, 2.f) - 1.f)), m = v - ch;
    float r = 0, g = 0, b = 0;
    switch ((int) hp) {
    case 0: r = ch; g = x; break;
    case 1: r = x; g = ch; break;
    case 2: g = ch; b = x; break;
    case 3: g = x; b = ch; break;
    case 4: r = x; b = ch; break;
    default: r = ch; b = x; break;
    }
    out[0] = r + m; out[1] = g + m; out[2] = b + m;
}

/* ===================================================================================== */
/* shared pixel operations (also reached under the callers' names, see the aliases below) */
/* ===================================================================================== */

/* one RGBA4 buffer of n pixels, in place */
typedef void (*op1_t)(uint8_t *px, long n, jint w, jint h, float k);
/* dst RGBA4 and src RGBA4 (or G1 when src_bpp is 1), both n pixels */
typedef void (*op2_t)(uint8_t *dst, const uint8_t *src, long n, float k);

static jint run1(JNIEnv *env, jbyteArray a, jint w, jint h, float k, op1_t op) {
    long n = pixels(w, h);
    arr_t px;
    if (n < 0 || !get(env, a, K_BYTE, &px)) return -1;
    if (px.n < 4 * n) { put(env, &px, 0); return -1; }
    op(B(px), n, w, h, k);
    put(env, &px, 1);
    return 0;
}

static jint run2(JNIEnv *env, jbyteArray d, jbyteArray s, int src_bpp, jint w, jint h, float k, op2_t op) {
    long n = pixels(w, h);
    arr_t dst, src;
    if (n < 0) return -1;
    int ok = get(env, d, K_BYTE, &dst);
    ok = get(env, s, K_BYTE, &src) && ok;
    if (!ok || dst.n < 4 * n || src.n < src_bpp * n) { put(env, &src, 0); put(env, &dst, 0); return -1; }
    op(B(dst), B(src), n, k);
    put(env, &src, 0);
    put(env, &dst, 1);
    return 0;
}

static void op_invert_alpha(uint8_t *px, long n, jint w, jint h, float k) {
    for (long i = 0; i < n; i++) px[4 * i + 3] = (uint8_t) (255 - px[4 * i + 3]);
}

static void op_fill_alpha(uint8_t *px, long n, jint w, jint h, float k) {
    uint8_t a = (uint8_t) clampi((int) k, 0, 255);
    for (long i = 0; i < n; i++) px[4 * i + 3] = a;
}

static void op_scale_alpha(uint8_t *px, long n, jint w, jint h, float k) {
    for (long i = 0; i < n; i++) px[4 * i + 3] = u8(px[4 * i + 3] * k);
}

static void op_gray(uint8_t *px, long n, jint w, jint h, float k) {
    for (long i = 0; i < n; i++) {
        uint8_t *p = px + 4 * i;
        p[0] = p[1] = p[2] = (uint8_t) luma(p);
    }
}

/* moves R,G,B towards their grey by k */
static void op_desaturate(uint8_t *px, long n, jint w, jint h, float k) {
    for (long i = 0; i < n; i++) {
        uint8_t *p = px + 4 * i;
        int y = luma(p);
        for (int c = 0; c < 3; c++) p[c] = u8(p[c] + (y - p[c]) * k);
    }
}

/* soft glow: R,G,B move by k in [0,1] towards screen(c, blur) = 255 - (255 - c)(255 - blur)/255,
 * blur a box blur of radius max(1, max(w,h)/200); it softens edges and lightens (whitens) flat areas */
static void op_soft(uint8_t *px, long n, jint w, jint h, float k) {
    k = clampf(k, 0.f, 1.f);
    if (k <= 0.f) return;
    int r = (int) lrintf((w > h ? w : h) / 200.f);
    if (r < 1) r = 1;
    int *tmp = malloc(sizeof(int) * 3 * (size_t) n);
    if (tmp == NULL) return;
    /* horizontal running sums into tmp (sum over the clamped window, divided by its size) */
    for (int y = 0; y < h; y++) {
        const uint8_t *row = px + 4L * y * w;
        for (int c = 0; c < 3; c++) {
            int sum = 0;
            for (int x = -r; x <= r; x++) sum += row[4 * clampi(x, 0, w - 1) + c];
            for (int x = 0; x < w; x++) {
                tmp[3 * ((long) y * w + x) + c] = sum;
                sum += row[4 * clampi(x + r + 1, 0, w - 1) + c] - row[4 * clampi(x - r, 0, w - 1) + c];
            }
        }
    }
    int *col = malloc(sizeof(int) * (size_t) h);
    if (col == NULL) { free(tmp); return; }
    float div = (float) (2 * r + 1) * (2 * r + 1);
    for (int x = 0; x < w; x++) {
        for (int c = 0; c < 3; c++) {
            for (int y = 0; y < h; y++) col[y] = tmp[3 * ((long) y * w + x) + c];
            int sum = 0;
            for (int y = -r; y <= r; y++) sum += col[clampi(y, 0, h - 1)];
            for (int y = 0; y < h; y++) {
                uint8_t *p = px + 4 * ((long) y * w + x) + c;
                float glow = 255.f - (255 - *p) * (255.f - sum / div) / 255.f;
                *p = u8(*p + (glow - *p) * k);
                sum += col[clampi(y + r + 1, 0, h - 1)] - col[clampi(y - r, 0, h - 1)];
            }
        }
    }
    free(col);
    free(tmp);
}

/* src-over of src's colour by src.A (times k); dst.A unchanged */
static void op_mix(uint8_t *d, const uint8_t *s, long n, float k) {
    for (long i = 0; i < n; i++) {
        uint8_t *p = d + 4 * i;
        const uint8_t *q = s + 4 * i;
        float f = k * q[3] / 255.f;
        for (int c = 0; c < 3; c++) p[c] = u8(p[c] + (q[c] - p[c]) * f);
    }
}

static void op_merge(uint8_t *d, const uint8_t *s, long n, float k) { op_mix(d, s, n, 1.f); }

/* screen blend, weighted by k and src.A; dst.A unchanged */
static void op_screen(uint8_t *d, const uint8_t *s, long n, float k) {
    for (long i = 0; i < n; i++) {
        uint8_t *p = d + 4 * i;
        const uint8_t *q = s + 4 * i;
        float f = k * q[3] / 255.f;
        for (int c = 0; c < 3; c++) {
            float o = 255.f - (255.f - p[c]) * (255.f - q[c]) / 255.f;
            p[c] = u8(p[c] + (o - p[c]) * f);
        }
    }
}

/* overlay blend, weighted by k and src.A; dst.A unchanged */
static void op_overlay(uint8_t *d, const uint8_t *s, long n, float k) {
    for (long i = 0; i < n; i++) {
        uint8_t *p = d + 4 * i;
        const uint8_t *q = s + 4 * i;
        float f = k * q[3] / 255.f;
        for (int c = 0; c < 3; c++) {
            float o = p[c] < 128 ? 2.f * p[c] * q[c] / 255.f : 255.f - 2.f * (255.f - p[c]) * (255.f - q[c]) / 255.f;
            p[c] = u8(p[c] + (o - p[c]) * f);
        }
    }
}

static void op_alpha_mul(uint8_t *d, const uint8_t *s, long n, float k) {
    for (long i = 0; i < n; i++) d[4 * i + 3] = (uint8_t) ((d[4 * i + 3] * s[4 * i + 3] + 127) / 255);
}

static void op_alpha_copy(uint8_t *d, const uint8_t *s, long n, float k) {
    for (long i = 0; i < n; i++) d[4 * i + 3] = s[4 * i + 3];
}

/* G1 mask into A: k = 0 gives A = mask, k = 1 gives A = 255 - mask */
static void op_mask_alpha(uint8_t *d, const uint8_t *m, long n, float k) {
    for (long i = 0; i < n; i++) d[4 * i + 3] = k != 0.f ? (uint8_t) (255 - m[i]) : m[i];
}

static void op_mask_mul_alpha(uint8_t *d, const uint8_t *m, long n, float k) {
    for (long i = 0; i < n; i++) d[4 * i + 3] = (uint8_t) ((d[4 * i + 3] * m[i] + 127) / 255);
}

static void op_mask_mul_rgb(uint8_t *d, const uint8_t *m, long n, float k) {
    for (long i = 0; i < n; i++)
        for (int c = 0; c < 3; c++) d[4 * i + c] = (uint8_t) ((d[4 * i + c] * m[i] + 127) / 255);
}

/* copies the dw x dh window at (x, y) of src into dst, bpp bytes a pixel, clamping at the edges */
static jint crop(JNIEnv *env, jint x, jint y, jbyteArray d, jbyteArray s, jint dw, jint dh, jint sw, jint sh, int bpp) {
    long dn = pixels(dw, dh), sn = pixels(sw, sh);
    arr_t dst, src;
    if (dn < 0 || sn < 0) return -1;
    int ok = get(env, d, K_BYTE, &dst);
    ok = get(env, s, K_BYTE, &src) && ok;
    if (!ok || dst.n < bpp * dn || src.n < bpp * sn) { put(env, &src, 0); put(env, &dst, 0); return -1; }
    for (int j = 0; j < dh; j++) {
        int sy = clampi(y + j, 0, sh - 1);
        for (int i = 0; i < dw; i++) {
            int sx = clampi(x + i, 0, sw - 1);
            memcpy(B(dst) + bpp * ((long) j * dw + i), B(src) + bpp * ((long) sy * sw + sx), bpp);
        }
    }
    put(env, &src, 0);
    put(env, &dst, 1);
    return 0;
}

/* ============================== a.a: gradient layers ============================== */

/* A = 255 at (x0,y0) falling to 0 at (x1,y1): linear along the axis, or radial by distance.
 * v is the softness in [-1,1]: the fall-off is (1-t)^(2^v). R,G,B are untouched. */
static jint gradient(JNIEnv *env, jbyteArray a, jint w, jint h, jint x0, jint y0, jint x1, jint y1, jfloat v, int radial) {
    long n = pixels(w, h);
    arr_t px;
    if (n < 0 || !get(env, a, K_BYTE, &px)) return -1;
    if (px.n < 4 * n) { put(env, &px, 0); return -1; }
    float dx = (float) (x1 - x0), dy = (float) (y1 - y0);
    float len2 = dx * dx + dy * dy;
    float e = exp2f(clampf(v, -8.f, 8.f));
    if (!(e > 0.f)) e = 1.f;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            float t = 0.f;
            if (len2 > 0.f) {
                float px0 = (float) (x - x0), py0 = (float) (y - y0);
                t = radial ? sqrtf((px0 * px0 + py0 * py0) / len2) : (px0 * dx + py0 * dy) / len2;
            }
            t = clampf(t, 0.f, 1.f);
            B(px)[4 * ((long) y * w + x) + 3] = u8(255.f * powf(1.f - t, e));
        }
    }
    put(env, &px, 1);
    return 0;
}

FN(a, a)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h, jint x0, jint y0, jint x1, jint y1, jfloat v) {
    return gradient(env, px, w, h, x0, y0, x1, y1, v, 0);
}

FN(a, b)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h, jint x0, jint y0, jint x1, jint y1, jfloat v) {
    return gradient(env, px, w, h, x0, y0, x1, y1, v, 1);
}

/* ============================== a.b: image operations ============================== */

/* hsvToRgb: hsv[3k..3k+2] = (hue degrees, s, v) -> rgb[3k..3k+2] */
FN(b, a)(JNIEnv *env, jclass c, jbyteArray rgbArr, jfloatArray hsvArr, jint n) {
    arr_t rgb, hsv;
    if (n < 0) return -1;
    int ok = get(env, rgbArr, K_BYTE, &rgb);
    ok = get(env, hsvArr, K_FLOAT, &hsv) && ok;
    if (!ok || rgb.n < 3L * n || hsv.n < 3L * n) { put(env, &hsv, 0); put(env, &rgb, 0); return -1; }
    for (int k = 0; k < n; k++) {
        float out[3];
        hsv2rgb(F(hsv)[3 * k], clampf(F(hsv)[3 * k + 1], 0.f, 1.f), clampf(F(hsv)[3 * k + 2], 0.f, 1.f), out);
        for (int i = 0; i < 3; i++) B(rgb)[3 * k + i] = u8(out[i] * 255.f);
    }
    put(env, &hsv, 0);
    put(env, &rgb, 1);
    return 0;
}

/* unpackPixels: ARGBi -> RGBA4 */
FN(b, c)(JNIEnv *env, jclass c, jbyteArray rgbaArr, jintArray argbArr, jint w, jint h) {
    long n = pixels(w, h);
    arr_t rgba, argb;
    if (n < 0) return -1;
    int ok = get(env, rgbaArr, K_BYTE, &rgba);
    ok = get(env, argbArr, K_INT, &argb) && ok;
    if (!ok || rgba.n < 4 * n || argb.n < n) { put(env, &argb, 0); put(env, &rgba, 0); return -1; }
    for (long i = 0; i < n; i++) {
        uint32_t p = (uint32_t) I(argb)[i];
        uint8_t *q = B(rgba) + 4 * i;
        q[0] = (uint8_t) (p >> 16);
        q[1] = (uint8_t) (p >> 8);
        q[2] = (uint8_t) p;
        q[3] = (uint8_t) (p >> 24);
    }
    put(env, &argb, 0);
    put(env, &rgba, 1);
    return 0;
}

/* adjustLevel: A = A * k (the opacity of a glow layer) */
FN(b, d)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h, jfloat k) {
    return run1(env, px, w, h, k, op_scale_alpha);
}

/* invert: A = 255 - A */
FN(b, e)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h) {
    return run1(env, px, w, h, 0.f, op_invert_alpha);
}

/* soft glow by amount: the soft focus of filters 4, 5 and 12 and the tint bar's whitening */
FN(b, f)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h, jfloat k) {
    return run1(env, px, w, h, k, op_soft);
}

/* mergeBuffers: src-over by src.A */
FN(b, g)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray s, jint w, jint h) {
    return run2(env, d, s, 4, w, h, 1.f, op_merge);
}

/* packPixels / toArgb: RGBA4 -> ARGBi */
FN(b, h)(JNIEnv *env, jclass c, jintArray argbArr, jbyteArray rgbaArr, jint w, jint h) {
    long n = pixels(w, h);
    arr_t rgba, argb;
    if (n < 0) return -1;
    int ok = get(env, argbArr, K_INT, &argb);
    ok = get(env, rgbaArr, K_BYTE, &rgba) && ok;
    if (!ok || rgba.n < 4 * n || argb.n < n) { put(env, &rgba, 0); put(env, &argb, 0); return -1; }
    for (long i = 0; i < n; i++) {
        const uint8_t *q = B(rgba) + 4 * i;
        I(argb)[i] = (jint) ((uint32_t) q[3] << 24 | (uint32_t) q[0] << 16 | (uint32_t) q[1] << 8 | q[2]);
    }
    put(env, &rgba, 0);
    put(env, &argb, 1);
    return 0;
}

/* G1 mask into the layer's alpha: j keeps it, k inverts it */
FN(b, j)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray m, jint w, jint h) {
    return run2(env, d, m, 1, w, h, 0.f, op_mask_alpha);
}

FN(b, k)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray m, jint w, jint h) {
    return run2(env, d, m, 1, w, h, 1.f, op_mask_alpha);
}

/* copyMasked: dst.A = src.A */
FN(b, l)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray s, jint w, jint h) {
    return run2(env, d, s, 4, w, h, 1.f, op_alpha_copy);
}

/* fill(rgba, value, w, h): A = value */
FN(b, m)(JNIEnv *env, jclass c, jbyteArray px, jint value, jint w, jint h) {
    return run1(env, px, w, h, (float) value, op_fill_alpha);
}

/* n(rgba, row, w, h, r, g, b, a): every pixel becomes (r,g,b,a); row (4w bytes) is scratch */
FN(b, n)(JNIEnv *env, jclass c, jbyteArray pxArr, jbyteArray rowArr, jint w, jint h, jint r, jint g, jint b, jint a) {
    long n = pixels(w, h);
    arr_t px, row;
    if (n < 0) return -1;
    int ok = get(env, pxArr, K_BYTE, &px);
    ok = get(env, rowArr, K_BYTE, &row) && ok;
    if (!ok || px.n < 4 * n || row.n < 4L * w) { put(env, &row, 0); put(env, &px, 0); return -1; }
    for (int x = 0; x < w; x++) {
        uint8_t *p = B(row) + 4 * x;
        p[0] = (uint8_t) r; p[1] = (uint8_t) g; p[2] = (uint8_t) b; p[3] = (uint8_t) a;
    }
    for (int y = 0; y < h; y++) memcpy(B(px) + 4L * y * w, B(row), 4 * (size_t) w);
    put(env, &row, 1);
    put(env, &px, 1);
    return 0;
}

/* mix src into dst by k * src.A */
FN(b, o)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray s, jint w, jint h, jfloat k) {
    return run2(env, d, s, 4, w, h, k, op_mix);
}

/* blendPixels: dst.A = dst.A * layer.A / 255 */
FN(b, p)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray s, jint w, jint h) {
    return run2(env, d, s, 4, w, h, 1.f, op_alpha_mul);
}

/* blendBuffers: screen by k * src.A */
FN(b, q)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray s, jint w, jint h, jfloat k) {
    return run2(env, d, s, 4, w, h, k, op_screen);
}

/* convertTone: grey */
FN(b, r)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h) {
    return run1(env, px, w, h, 0.f, op_gray);
}

/* applyThreshold(rgba, w, h, mode, thr), the noise filter: mode 1 thresholds R,G,B at a
 * per-pixel threshold scattered over 0..2*thr (mean thr), so flat areas turn into grain that
 * keeps their mean level. A is unchanged. Other modes are not defined. */
FN(b, s)(JNIEnv *env, jclass c, jbyteArray pxArr, jint w, jint h, jint mode, jint thr) {
    long n = pixels(w, h);
    arr_t px;
    if (n < 0 || mode != 1 || !get(env, pxArr, K_BYTE, &px)) return -1;
    if (px.n < 4 * n) { put(env, &px, 0); return -1; }
    thr = clampi(thr, 0, 255);
    for (long i = 0; i < n; i++) {
        uint32_t z = (uint32_t) i * 2654435761u;
        z ^= z >> 15; z *= 0x2c1b3c6dU; z ^= z >> 12;
        int t = (int) ((z & 255) * (2 * thr + 1)) >> 8;
        uint8_t *p = B(px) + 4 * i;
        for (int k = 0; k < 3; k++) p[k] = p[k] > t ? 255 : 0;
    }
    put(env, &px, 1);
    return 0;
}

/* overlayBuffers: overlay by k * src.A */
FN(b, t)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray s, jint w, jint h, jfloat k) {
    return run2(env, d, s, 4, w, h, k, op_overlay);
}

/* adjustStrength: R,G,B move towards their grey by k (declared beside the others as b.u) */
FN(b, u)(JNIEnv *env, jclass c, jbyteArray px, jint w, jint h, jfloat k) {
    return run1(env, px, w, h, k, op_desaturate);
}

/* cropPixels(x, y, dst, src, dw, dh, sw, sh) on ARGBi, clamped at the source's edges */
FN(b, z)(JNIEnv *env, jclass c, jint x, jint y, jintArray dArr, jintArray sArr, jint dw, jint dh, jint sw, jint sh) {
    long dn = pixels(dw, dh), sn = pixels(sw, sh);
    arr_t dst, src;
    if (dn < 0 || sn < 0) return -1;
    int ok = get(env, dArr, K_INT, &dst);
    ok = get(env, sArr, K_INT, &src) && ok;
    if (!ok || dst.n < dn || src.n < sn) { put(env, &src, 0); put(env, &dst, 0); return -1; }
    for (int j = 0; j < dh; j++)
        for (int i = 0; i < dw; i++)
            I(dst)[(long) j * dw + i] = I(src)[(long) clampi(y + j, 0, sh - 1) * sw + clampi(x + i, 0, sw - 1)];
    put(env, &src, 0);
    put(env, &dst, 1);
    return 0;
}

/* ============================== a.c: shape generators ============================== */

typedef struct { float l, t, r, b, cx, cy, rx, ry; } box_t;

static box_t mkbox(float l, float t, float r, float b) {
    box_t x;
    x.l = l < r ? l : r; x.r = l < r ? r : l;
    x.t = t < b ? t : b; x.b = t < b ? b : t;
    x.cx = 0.5f * (x.l + x.r); x.cy = 0.5f * (x.t + x.b);
    x.rx = 0.5f * (x.r - x.l); x.ry = 0.5f * (x.b - x.t);
    return x;
}

/* point at angle th (radians) on the box's ellipse scaled by rho, kept inside the box */
static void ell(const box_t *bx, float th, float rho, float *x, float *y) {
    *x = clampf(bx->cx + bx->rx * rho * cosf(th), bx->l, bx->r);
    *y = clampf(bx->cy + bx->ry * rho * sinf(th), bx->t, bx->b);
}

/* ring of 2n points from the top: even points on the ellipse, odd ones scaled by rho
 * (0 < rho < 1), else by cos(pi/n), which makes them edge midpoints of a plain n-gon */
static int ring(float *xs, float *ys, long cap, const box_t *bx, int n, float rho) {
    if (n <= 2 || cap < 2L * n) return 0;
    if (!(rho > 0.f && rho < 1.f)) rho = cosf(PI_F / n);
    for (int k = 0; k < 2 * n; k++) ell(bx, -0.5f * PI_F + k * PI_F / n, (k & 1) ? rho : 1.f, xs + k, ys + k);
    return 2 * n;
}

/* closed ellipse as a start point plus 4 cubic triples (13 points) */
static int oval_cubics(float *xs, float *ys, long cap, const box_t *b) {
    if (cap < 13) return 0;
    float kx = KAPPA * b->rx, ky = KAPPA * b->ry;
    float p[13][2] = {
        {b->cx, b->t},
        {b->cx + kx, b->t}, {b->r, b->cy - ky}, {b->r, b->cy},
        {b->r, b->cy + ky}, {b->cx + kx, b->b}, {b->cx, b->b},
        {b->cx - kx, b->b}, {b->l, b->cy + ky}, {b->l, b->cy},
        {b->l, b->cy - ky}, {b->cx - kx, b->t}, {b->cx, b->t}};
    for (int i = 0; i < 13; i++) { xs[i] = p[i][0]; ys[i] = p[i][1]; }
    return 13;
}

/* closed ellipse polyline of m points from the top */
static int oval_points(float *xs, float *ys, long cap, const box_t *b, int m) {
    if (cap < m) return 0;
    for (int i = 0; i < m; i++) ell(b, -0.5f * PI_F + 2.f * PI_F * i / m, 1.f, xs + i, ys + i);
    return m;
}

/* the point arrays xs, ys and one int output array; cap = the room in xs and ys */
typedef struct { arr_t xs, ys, out; long cap; } shape_t;

static int shape_get(JNIEnv *env, shape_t *s, jfloatArray xs, jfloatArray ys, jintArray out, long need_out) {
    int ok = get(env, xs, K_FLOAT, &s->xs);
    ok = get(env, ys, K_FLOAT, &s->ys) && ok;
    ok = get(env, out, K_INT, &s->out) && ok;
    s->cap = s->xs.n < s->ys.n ? s->xs.n : s->ys.n;
    if (ok && s->out.n >= need_out) return 1;
    put(env, &s->out, 0); put(env, &s->ys, 0); put(env, &s->xs, 0);
    return 0;
}

static jint shape_put(JNIEnv *env, shape_t *s) {
    put(env, &s->out, 1); put(env, &s->ys, 1); put(env, &s->xs, 1);
    return 0;
}

/* a: a ring of 2n points (closed polyline, or pairs of cubic controls) */
FN(c, a)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat l, jfloat t, jfloat r, jfloat b, jint n, jfloat p1, jfloat p2) {
    shape_t s;
    if (!shape_get(env, &s, xs, ys, cnt, 1)) return -1;
    box_t bx = mkbox(l, t, r, b);
    I(s.out)[0] = ring(F(s.xs), F(s.ys), s.cap, &bx, n, p1);
    return shape_put(env, &s);
}

/* b: an n-gon on the box's ellipse, each corner rounded by radius (fraction of the half
 * edges it eats, 0 = sharp) with 8 points of a quadratic curve; a closed polyline */
FN(c, b)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat l, jfloat t, jfloat r, jfloat b, jint n, jfloat radius) {
    shape_t s;
    if (!shape_get(env, &s, xs, ys, cnt, 1)) return -1;
    box_t bx = mkbox(l, t, r, b);
    float *X = F(s.xs), *Y = F(s.ys);
    int m = 0;
    float rad = clampf(radius, 0.f, 1.f) * 0.5f;
    int per = rad > 0.f ? 8 : 1;
    if (n > 2 && s.cap >= (long) per * n) {
        for (int k = 0; k < n; k++) {
            float vx, vy, ax, ay, bx2, by2;
            ell(&bx, -0.5f * PI_F + 2.f * PI_F * k / n, 1.f, &vx, &vy);
            if (per == 1) { X[m] = vx; Y[m++] = vy; continue; }
            ell(&bx, -0.5f * PI_F + 2.f * PI_F * (k - 1) / n, 1.f, &ax, &ay);
            ell(&bx, -0.5f * PI_F + 2.f * PI_F * (k + 1) / n, 1.f, &bx2, &by2);
            float sx = vx + (ax - vx) * rad, sy = vy + (ay - vy) * rad;
            float ex = vx + (bx2 - vx) * rad, ey = vy + (by2 - vy) * rad;
            for (int i = 0; i < per; i++) {
                float u = (float) i / (per - 1), v = 1.f - u;
                X[m] = v * v * sx + 2 * u * v * vx + u * u * ex;
                Y[m++] = v * v * sy + 2 * u * v * vy + u * u * ey;
            }
        }
    }
    I(s.out)[0] = m;
    return shape_put(env, &s);
}

/* c, d, e: the box's ellipse as a start point and 4 cubic triples */
static jint cubic_oval(JNIEnv *env, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat l, jfloat t, jfloat r, jfloat b) {
    shape_t s;
    if (!shape_get(env, &s, xs, ys, cnt, 1)) return -1;
    box_t bx = mkbox(l, t, r, b);
    I(s.out)[0] = oval_cubics(F(s.xs), F(s.ys), s.cap, &bx);
    return shape_put(env, &s);
}

FN(c, c)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat l, jfloat t, jfloat r, jfloat b, jint type, jfloat p1, jfloat p2) {
    return cubic_oval(env, xs, ys, cnt, l, t, r, b);
}

FN(c, d)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat l, jfloat t, jfloat r, jfloat b, jint type, jfloat p1, jfloat p2) {
    return cubic_oval(env, xs, ys, cnt, l, t, r, b);
}

FN(c, e)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat l, jfloat t, jfloat r, jfloat b, jint type, jfloat p1, jfloat p2) {
    return cubic_oval(env, xs, ys, cnt, l, t, r, b);
}

/* f: rounded rectangle, corner radius = radius * min(w,h) (at most half of it): a start point,
 * then per corner a line end and a cubic triple (17 points) */
FN(c, f)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat l, jfloat t, jfloat r, jfloat b, jint type, jfloat radius, jfloat p2) {
    shape_t s;
    if (!shape_get(env, &s, xs, ys, cnt, 1)) return -1;
    box_t x = mkbox(l, t, r, b);
    float mn = 2.f * (x.rx < x.ry ? x.rx : x.ry);
    float rr = clampf(radius * mn, 0.f, 0.5f * mn), k = KAPPA * rr;
    float p[17][2] = {
        {x.l + rr, x.t},
        {x.r - rr, x.t}, {x.r - rr + k, x.t}, {x.r, x.t + rr - k}, {x.r, x.t + rr},
        {x.r, x.b - rr}, {x.r, x.b - rr + k}, {x.r - rr + k, x.b}, {x.r - rr, x.b},
        {x.l + rr, x.b}, {x.l + rr - k, x.b}, {x.l, x.b - rr + k}, {x.l, x.b - rr},
        {x.l, x.t + rr}, {x.l, x.t + rr - k}, {x.l + rr - k, x.t}, {x.l + rr, x.t}};
    int m = 0;
    if (s.cap >= 17) {
        for (; m < 17; m++) { F(s.xs)[m] = p[m][0]; F(s.ys)[m] = p[m][1]; }
    }
    I(s.out)[0] = m;
    return shape_put(env, &s);
}

/* g: the box's ellipse, 360 points of a closed polyline */
FN(c, g)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat l, jfloat t, jfloat r, jfloat b, jfloat radius, jfloat hardness) {
    shape_t s;
    if (!shape_get(env, &s, xs, ys, cnt, 1)) return -1;
    box_t bx = mkbox(l, t, r, b);
    I(s.out)[0] = oval_points(F(s.xs), F(s.ys), s.cap, &bx, 360);
    return shape_put(env, &s);
}

/* h: typed shapes. 28002: xs/ys[0] = pivot, then an 8-point ring (read like a's pairs) laid out
 * a quarter turn ahead, so that the reader's -90 degree turn brings it onto the box; no ovals.
 * 28004: one oval, the box (2 corner values); no circles. Other types: nothing. */
FN(c, h)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jfloatArray cxs, jfloatArray cys, jfloatArray angles, jintArray len,
         jfloat l, jfloat t, jfloat r, jfloat b, jint type, jfloat rotation) {
    shape_t s;
    if (!shape_get(env, &s, xs, ys, len, 2)) return -1;
    box_t bx = mkbox(l, t, r, b);
    float *X = F(s.xs), *Y = F(s.ys);
    int n0 = 0;
    if (type == 28002 && s.cap >= 9) {
        X[0] = bx.cx; Y[0] = bx.cy;
        float qx[8], qy[8];
        ring(qx, qy, 8, &bx, 4, 0.f);
        for (int k = 0; k < 8; k++) {
            X[k + 1] = bx.cx - (qy[k] - bx.cy);
            Y[k + 1] = bx.cy + (qx[k] - bx.cx);
        }
        n0 = 9;
    } else if (type == 28004 && s.cap >= 2) {
        X[0] = bx.l; Y[0] = bx.t; X[1] = bx.r; Y[1] = bx.b;
        n0 = 2;
    }
    I(s.out)[0] = n0;
    I(s.out)[1] = 0;
    return shape_put(env, &s);
}

/* i: segments ended by a 0 in ends; one filled 36-point ellipse around (cx, cy) with half sizes
 * (hw, hh) */
FN(c, i)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray endsArr, jintArray stylesArr, jfloatArray widthsArr,
         jfloat cx, jfloat cy, jfloat hw, jfloat hh, jfloat scale, jint type) {
    shape_t s;
    arr_t styles, widths;
    if (!shape_get(env, &s, xs, ys, endsArr, 2)) return -1;
    int ok = get(env, stylesArr, K_INT, &styles);
    ok = get(env, widthsArr, K_FLOAT, &widths) && ok;
    box_t bx = mkbox(cx - hw, cy - hh, cx + hw, cy + hh);
    int m = ok && styles.n >= 1 && widths.n >= 1 ? oval_points(F(s.xs), F(s.ys), s.cap, &bx, 36) : 0;
    I(s.out)[0] = m;
    I(s.out)[1] = 0;
    if (m > 0) { I(styles)[0] = 0; F(widths)[0] = 1.f; }
    put(env, &widths, 1);
    put(env, &styles, 1);
    return shape_put(env, &s);
}

/* j: drawPathSegments records; every code gives one filled circle (type 31) inscribed in the box:
 * centre, then the radius in the next x */
FN(c, j)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray endsArr, jintArray typesArr, jintArray lenArr, jint code,
         jfloat l, jfloat t, jfloat r, jfloat b, jfloat p) {
    shape_t s;
    arr_t ends, types;
    if (!shape_get(env, &s, xs, ys, lenArr, 1)) return -1;
    int ok = get(env, endsArr, K_INT, &ends);
    ok = get(env, typesArr, K_INT, &types) && ok;
    box_t bx = mkbox(l, t, r, b);
    int segs = 0;
    if (ok && ends.n >= 1 && types.n >= 1 && s.cap >= 2) {
        F(s.xs)[0] = bx.cx; F(s.ys)[0] = bx.cy;
        F(s.xs)[1] = bx.rx < bx.ry ? bx.rx : bx.ry; F(s.ys)[1] = 0.f;
        I(ends)[0] = 2;
        I(types)[0] = 31;
        segs = 1;
    }
    I(s.out)[0] = segs;
    put(env, &types, 1);
    put(env, &ends, 1);
    return shape_put(env, &s);
}

/* k: format 1 (ends[0] = 1, ends[1] = points): the ring of a with n and rho = variation */
FN(c, k)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray ends, jfloat l, jfloat t, jfloat r, jfloat b, jint n, jfloat p1, jfloat variation) {
    shape_t s;
    if (!shape_get(env, &s, xs, ys, ends, 2)) return -1;
    box_t bx = mkbox(l, t, r, b);
    int m = ring(F(s.xs), F(s.ys), s.cap, &bx, n, variation);
    I(s.out)[0] = m > 0 ? 1 : 0;
    I(s.out)[1] = m;
    return shape_put(env, &s);
}

/* l: the box's ellipse as an open polyline of 720 points plus the closing point (at most cap) */
FN(c, l)(JNIEnv *env, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt, jint cap, jfloat l, jfloat t, jfloat r, jfloat b, jfloat p1, jfloat p2) {
    shape_t s;
    if (!shape_get(env, &s, xs, ys, cnt, 1)) return -1;
    box_t bx = mkbox(l, t, r, b);
    long room = cap < s.cap ? cap : s.cap;
    int m = 0;
    if (room >= 721) {
        oval_points(F(s.xs), F(s.ys), room, &bx, 720);
        F(s.xs)[720] = F(s.xs)[0];
        F(s.ys)[720] = F(s.ys)[0];
        m = 721;
    }
    I(s.out)[0] = m;
    return shape_put(env, &s);
}

/* ============================== a.d: scans and corrections ============================== */

/* init: nothing to prepare */
FN(d, a)(JNIEnv *env, jclass c) {
    return 0;
}

/* applyThreshold(dst, src, hist, w, h, lo, hi, mode) on G1: hist = histogram of src;
 * dst = 255 where lo <= src <= hi; mode 2 keeps dst elsewhere, other modes write 0 there */
FN(d, aa)(JNIEnv *env, jclass c, jbyteArray dArr, jbyteArray sArr, jintArray hArr, jint w, jint h, jint lo, jint hi, jint mode) {
    long n = pixels(w, h);
    arr_t dst, src, hist;
    if (n < 0) return -1;
    int ok = get(env, dArr, K_BYTE, &dst);
    ok = get(env, sArr, K_BYTE, &src) && ok;
    ok = get(env, hArr, K_INT, &hist) && ok;
    if (!ok || dst.n < n || src.n < n || hist.n < 256) {
        put(env, &hist, 0); put(env, &src, 0); put(env, &dst, 0);
        return -1;
    }
    memset(I(hist), 0, 256 * sizeof(jint));
    for (long i = 0; i < n; i++) {
        uint8_t v = B(src)[i];
        I(hist)[v]++;
        if (v >= lo && v <= hi) B(dst)[i] = 255;
        else if (mode != 2) B(dst)[i] = 0;
    }
    put(env, &hist, 1);
    put(env, &src, 0);
    put(env, &dst, 1);
    return 0;
}

/* colour adjustment. The tint bar's sliders write the slots their labels name (getFxNames order):
 * params[0] contrast (0..1, neutral 0.5), [1] brightness (0..1, neutral 0.5), [2] saturation
 * (0..2, neutral 1), [3] shadows, [4] temperature, [5] whitening (a.b.f does it, not this),
 * [6..8] R, G, B of the first colour, [9] brush level, [10] white balance (0..0.02, neutral 0).
 * Each flag bit applies its step to R,G,B in bit order, an identity at its neutral value; A is
 * untouched: 0x01 contrast about 128 by 2*p, 0x02 brightness + (p-0.5)*255, 0x04 saturation about
 * the luma, 0x08 shadows lift, 0x10 temperature (R up, B down), 0x40 grey-world white balance
 * (each channel's mean over the image scaled to the mean of the three) mixed in by p/0.02,
 * 0x800 grey. */
FN(d, d)(JNIEnv *env, jclass c, jbyteArray pxArr, jint w, jint h, jint flags, jfloatArray pArr) {
    long n = pixels(w, h);
    arr_t px, par;
    if (n < 0) return -1;
    int ok = get(env, pxArr, K_BYTE, &px);
    ok = get(env, pArr, K_FLOAT, &par) && ok;
    if (!ok || px.n < 4 * n || par.n < 11) { put(env, &par, 0); put(env, &px, 0); return -1; }
    const float *P = F(par);
    float contrast = 2.f * P[0], bright = (P[1] - 0.5f) * 255.f, sat = P[2], shadows = P[3], temp = P[4] * 255.f;
    float balance = (flags & 0x40) ? clampf(P[10] / 0.02f, 0.f, 1.f) : 0.f;
    double sum[3] = {0, 0, 0};
    for (long i = 0; i < n; i++) {
        uint8_t *p = B(px) + 4 * i;
        float v[3] = {p[0], p[1], p[2]};
        if (flags & 0x01)
            for (int k = 0; k < 3; k++) v[k] = clampf((v[k] - 128.f) * contrast + 128.f, 0.f, 255.f);
        if (flags & 0x02)
            for (int k = 0; k < 3; k++) v[k] = clampf(v[k] + bright, 0.f, 255.f);
        if (flags & 0x04) {
            float yl = 0.299f * v[0] + 0.587f * v[1] + 0.114f * v[2];
            for (int k = 0; k < 3; k++) v[k] = clampf(yl + (v[k] - yl) * sat, 0.f, 255.f);
        }
        if (flags & 0x08) {
            float yl = (0.299f * v[0] + 0.587f * v[1] + 0.114f * v[2]) / 255.f;
            for (int k = 0; k < 3; k++) v[k] = clampf(v[k] + shadows * (255.f - v[k]) * (1.f - yl), 0.f, 255.f);
        }
        if (flags & 0x10) {
            v[0] = clampf(v[0] + temp, 0.f, 255.f);
            v[2] = clampf(v[2] - temp, 0.f, 255.f);
        }
        for (int k = 0; k < 3; k++) p[k] = u8(v[k]);
        if (balance > 0.f)
            for (int k = 0; k < 3; k++) sum[k] += p[k];
    }
    float gain[3] = {1.f, 1.f, 1.f};
    double mean = (sum[0] + sum[1] + sum[2]) / 3.0;
    for (int k = 0; k < 3; k++)
        if (balance > 0.f && sum[k] > 0) gain[k] = 1.f + balance * (float) (mean / sum[k] - 1.0);
    if (balance > 0.f || (flags & 0x800)) {
        for (long i = 0; i < n; i++) {
            uint8_t *p = B(px) + 4 * i;
            float v[3];
            for (int k = 0; k < 3; k++) v[k] = clampf(p[k] * gain[k], 0.f, 255.f);
            if (flags & 0x800) v[0] = v[1] = v[2] = (77.f * v[0] + 150.f * v[1] + 29.f * v[2]) / 256.f;
            for (int k = 0; k < 3; k++) p[k] = u8(v[k]);
        }
    }
    put(env, &par, 0);
    put(env, &px, 1);
    return 0;
}

/* thumbnail crop on RGBA4 */
FN(d, h)(JNIEnv *env, jclass c, jint x, jint y, jbyteArray d, jbyteArray s, jint dw, jint dh, jint sw, jint sh) {
    return crop(env, x, y, d, s, dw, dh, sw, sh, 4);
}

/* fillRgba(rgba, w, h, r, g, b, a): recolours and keeps the shape: R,G,B = r,g,b; A = A*a/255 */
FN(d, l)(JNIEnv *env, jclass c, jbyteArray pxArr, jint w, jint h, jint r, jint g, jint b, jint a) {
    long n = pixels(w, h);
    arr_t px;
    if (n < 0 || !get(env, pxArr, K_BYTE, &px)) return -1;
    if (px.n < 4 * n) { put(env, &px, 0); return -1; }
    a = clampi(a, 0, 255);
    for (long i = 0; i < n; i++) {
        uint8_t *p = B(px) + 4 * i;
        p[0] = (uint8_t) r; p[1] = (uint8_t) g; p[2] = (uint8_t) b;
        p[3] = (uint8_t) ((p[3] * a + 127) / 255);
    }
    put(env, &px, 1);
    return 0;
}

/* m(rgba, overlay, w, h, flags, params, level): R,G,B move towards the overlay's by
 * level * overlay.A; flags and params are not needed */
FN(d, m)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray s, jint w, jint h, jint flags, jfloatArray params, jfloat level) {
    return run2(env, d, s, 4, w, h, clampf(level, 0.f, 1.f), op_mix);
}

/* noise(g1, w, h, lo, hi, mode): adds a pseudo-random value in [lo, hi] to every byte, clamped.
 * BitmapFilter runs it on zeroed buffers, which gives the grain its textures are made from. */
FN(d, n)(JNIEnv *env, jclass c, jbyteArray pxArr, jint w, jint h, jint lo, jint hi, jint mode) {
    long n = pixels(w, h);
    arr_t px;
    if (n < 0 || hi < lo || !get(env, pxArr, K_BYTE, &px)) return -1;
    if (px.n < n) { put(env, &px, 0); return -1; }
    uint32_t z = 0x9e3779b9u;
    for (long i = 0; i < n; i++) {
        z ^= z << 13; z ^= z >> 17; z ^= z << 5;
        B(px)[i] = u8(B(px)[i] + lo + (float) ((double) z / 4294967296.0 * ((double) hi - lo + 1)));
    }
    put(env, &px, 1);
    return 0;
}

/* resampleInto(dst, dw, dh, src, sw, sh) on G1: the largest centred region of src with the
 * aspect dw:dh, scaled to dw x dh (nearest) */
FN(d, p)(JNIEnv *env, jclass c, jbyteArray dArr, jint dw, jint dh, jbyteArray sArr, jint sw, jint sh) {
    long dn = pixels(dw, dh), sn = pixels(sw, sh);
    arr_t dst, src;
    if (dn < 0 || sn < 0) return -1;
    int ok = get(env, dArr, K_BYTE, &dst);
    ok = get(env, sArr, K_BYTE, &src) && ok;
    if (!ok || dst.n < dn || src.n < sn) { put(env, &src, 0); put(env, &dst, 0); return -1; }
    double cw = sw, ch = sh;
    if ((double) sw * dh > (double) sh * dw) cw = (double) sh * dw / dh;
    else ch = (double) sw * dh / dw;
    double ox = 0.5 * (sw - cw), oy = 0.5 * (sh - ch);
    for (int j = 0; j < dh; j++) {
        int sy = clampi((int) (oy + (j + 0.5) * ch / dh), 0, sh - 1);
        for (int i = 0; i < dw; i++) {
            int sx = clampi((int) (ox + (i + 0.5) * cw / dw), 0, sw - 1);
            B(dst)[(long) j * dw + i] = B(src)[(long) sy * sw + sx];
        }
    }
    put(env, &src, 0);
    put(env, &dst, 1);
    return 0;
}

/* grayscale(buf, w, h): grey for RGBA4, nothing to do for G1 (bytes a pixel = length / (w*h)) */
FN(d, q)(JNIEnv *env, jclass c, jbyteArray pxArr, jint w, jint h) {
    long n = pixels(w, h);
    arr_t px;
    if (n < 0 || !get(env, pxArr, K_BYTE, &px)) return -1;
    if (px.n < n) { put(env, &px, 0); return -1; }
    if (px.n / n >= 4) {
        op_gray(B(px), n, w, h, 0.f);
        put(env, &px, 1);
    } else {
        put(env, &px, 0);
    }
    return 0;
}

/* multiplyInto(rgba, mask, w, h): R,G,B = c * mask / 255 */
FN(d, r)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray m, jint w, jint h) {
    return run2(env, d, m, 1, w, h, 0.f, op_mask_mul_rgb);
}

/* blendPixels(dst, src, w, h, num, den) on G1: dst = clamp(dst + src * num / den) */
FN(d, s)(JNIEnv *env, jclass c, jbyteArray dArr, jbyteArray sArr, jint w, jint h, jint num, jint den) {
    long n = pixels(w, h);
    arr_t dst, src;
    if (n < 0 || den == 0) return -1;
    int ok = get(env, dArr, K_BYTE, &dst);
    ok = get(env, sArr, K_BYTE, &src) && ok;
    if (!ok || dst.n < n || src.n < n) { put(env, &src, 0); put(env, &dst, 0); return -1; }
    float f = (float) num / den;
    for (long i = 0; i < n; i++) B(dst)[i] = u8(B(dst)[i] + B(src)[i] * f);
    put(env, &src, 0);
    put(env, &dst, 1);
    return 0;
}

/* t(rgba, shape, table, w, h, r, g, b, a): highlight (light colour) or shadow (dark colour)
 * layer. table = luma histogram of shape. The buffer becomes the colour (r,g,b) with
 * A = a*Y/255 for a light colour and a*(255-Y)/255 for a dark one, Y being its own luma. */
FN(d, t)(JNIEnv *env, jclass c, jbyteArray pxArr, jbyteArray sArr, jintArray tArr, jint w, jint h, jint r, jint g, jint b, jint a) {
    long n = pixels(w, h);
    arr_t px, shape, table;
    if (n < 0) return -1;
    int ok = get(env, pxArr, K_BYTE, &px);
    ok = get(env, sArr, K_BYTE, &shape) && ok;
    ok = get(env, tArr, K_INT, &table) && ok;
    if (!ok || px.n < 4 * n || shape.n < 4 * n || table.n < 256) {
        put(env, &table, 0); put(env, &shape, 0); put(env, &px, 0);
        return -1;
    }
    memset(I(table), 0, 256 * sizeof(jint));
    for (long i = 0; i < n; i++) I(table)[luma(B(shape) + 4 * i)]++;
    int light = r + g + b >= 384;
    a = clampi(a, 0, 255);
    for (long i = 0; i < n; i++) {
        uint8_t *p = B(px) + 4 * i;
        int y = luma(p);
        p[3] = (uint8_t) ((a * (light ? y : 255 - y) + 127) / 255);
        p[0] = (uint8_t) r; p[1] = (uint8_t) g; p[2] = (uint8_t) b;
    }
    put(env, &table, 1);
    put(env, &shape, 0);
    put(env, &px, 1);
    return 0;
}

/* copyRegion on G1 */
FN(d, u)(JNIEnv *env, jclass c, jint x, jint y, jbyteArray d, jbyteArray s, jint dw, jint dh, jint sw, jint sh) {
    return crop(env, x, y, d, s, dw, dh, sw, sh, 1);
}

/* z(rgba, mask, w, h): A = A * mask / 255 */
FN(d, z)(JNIEnv *env, jclass c, jbyteArray d, jbyteArray m, jint w, jint h) {
    return run2(env, d, m, 1, w, h, 0.f, op_mask_mul_alpha);
}
