/*
 * Holds a box given by left, top, width and height, plus rotation, alpha, an int flag and two
 * extra floats, value and param. It converts between that box and a RectF using a scale and a
 * translation. Group extends it, and Piece and Layers hold several instances.
 */
package jp.eltabex.android.draw.shape;

import android.graphics.PointF;
import android.graphics.RectF;

public class Rect {
    public float alpha;
    public float angle;
    public int flag;
    public float height;
    public float left;
    public float param;
    public float top;
    public float value;
    public float width;

    public Rect() {
        this.value = 0;
        this.alpha = 0;
        this.left = 0;
        this.top = 0;
        this.width = 0;
        this.height = 0;
        this.angle = 0;
        this.flag = 0;
        this.param = 0;
    }

    /**
     * Multiplies position and size by baseScale, then adds translate to the position only. For
     * left 10, width 20, scale 2 and translate.x 5, the result spans 25 to 65.
     */
    public final RectF scaledRect(float baseScale, PointF translate) {
        float l = this.left * baseScale;
        float t = this.top * baseScale;
        float w = this.width * baseScale;
        float h = this.height * baseScale;
        
        float sx = l + translate.x;
        float sy = t + translate.y;

        RectF rect = new RectF();
        rect.left = sx;
        rect.top = sy;
        rect.right = sx + w;
        rect.bottom = sy + h;
        return rect;
    }

    public final void set(float alpha, float value, float left, float top, float width, float height, float param) {
        this.alpha = alpha;
        this.value = value;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.angle = 0;
        this.flag = 0;
        this.param = param;
    }

    /**
     * Subtracts translate before scaling, and stores width and height as absolute differences, so
     * a flipped RectF still yields a non-negative size while left and top keep the raw edge
     * values. Angle, alpha, flag, value and param are left unchanged.
     */
    public final void setFromRect(RectF rect, float baseScale, PointF translate) {
        float L = (rect.left - translate.x) * baseScale;
        float T = (rect.top - translate.y) * baseScale;
        float R = (rect.right - translate.x) * baseScale;
        float B = (rect.bottom - translate.y) * baseScale;
        this.left = L;
        this.top = T;
        this.width = Math.abs(R - L);
        this.height = Math.abs(B - T);
    }

    public final void copyTo(Rect dst) {
        dst.alpha = this.alpha;
        dst.value = this.value;
        dst.left = this.left;
        dst.top = this.top;
        dst.width = this.width;
        dst.height = this.height;
        dst.angle = this.angle;
        dst.flag = this.flag;
        dst.param = this.param;
    }
}
