/*
 * Holds one drawable image for the renderer: a pixel frame, its texture name and power-of-two
 * texture size, a crop rectangle, a tint color and a window position, with scale and alpha
 * together sizing it on screen.
 */
package jp.eltabex.android.gesture;

import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.settings.ArrayUtils;
import jp.eltabex.android.settings.MathUtils;

/**
 * OpenGL描画に必要な情報を集めたクラス
 */
public final class Sprite {

    /** テクスチャ転送状態 (1:再構成して転送, 2:転送のみ) */
    public int uploadState;
    /** 描画モード */
    public int drawMode;
    /**
     * Power-of-two size of the allocated texture storage; 0 means no storage exists in the current
     * context.
     */
    int textureWidth;
    int textureHeight;
    public PixelBuffer frame;
    public float alpha;
    /** テクスチャID */
    int textureId;
    /**
     * 切り出し座標と大きさ
     */
    int[] crop;
    float[] color;
    float x;
    /** 座標 */
    float y;
    /** 拡大率 */
    float scale;
    public boolean hidden;

    public Sprite() {
        textureId = 0;
        uploadState = 0;
        drawMode = 0;
        x = 0.0f;
        y = 0.0f;
        scale = 0.0f;
        alpha = 1.0f;
        textureWidth = 0;
        textureHeight = 0;
        hidden = false;
        frame = new PixelBuffer();
        crop = new int[4];
        color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    }

    public final float getWidth() {
        // Screen width is frame width times scale times alpha, so alpha acts here as a second size
        // factor; for example, 640 px at scale 1.5 and alpha 0.5 gives 480.
        return (float) frame.width * this.scale * this.alpha;
    }

    /** テクスチャの大きさを設定する 2,4,8...のサイズへ変更する. */
    public final boolean updateTextureSize(int preTw, int preTh) {

        // A non-positive dimension zeroes both sizes, so the next valid frame always counts as a
        // size change.
        if (preTw <= 0 || preTh <= 0) {
            textureWidth = 0;
            textureHeight = 0;
            return false;
        }

        MathUtils mu = new MathUtils();
        final int newTw = 1 << mu.log2Ceil(preTw);
        final int newTh = 1 << mu.log2Ceil(preTh);
        // Returns false when the rounded sizes match the stored ones, so the caller reallocates
        // storage only when they change.
        if (textureWidth == newTw && textureHeight == newTh) {
            return false;
        }

        textureWidth = newTw;
        textureHeight = newTh;
        return true;
    }

    public final float getHeight() {
        return (float) frame.height * this.scale * this.alpha;
    }

    public final void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void setCrop(int[] image) { // 切り取り位置を image へ複製する
        ArrayUtils.copyInts(this.crop, image, this.crop.length);
    }
}
