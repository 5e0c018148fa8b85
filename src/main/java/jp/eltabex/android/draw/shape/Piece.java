/*
 * Holds one record per layer type and dispatches on an int type from 2 to 9 to read or write the
 * matching record: 2 background, 3 oval, 4 circle, 5 frame, 6 clip, 7 path, 8 group, 9 shape.
 * LayerRenderer.applyEffect uses the same numbering to choose which record to render. Every record
 * is created once in a final field, so the setters and copyTo write into the records in place.
 */
package jp.eltabex.android.draw.shape;

import android.graphics.PointF;
import android.graphics.RectF;

public class Piece {
    public final Rect background = new Rect();
    public final Circle circle;
    public final Oval oval;
    public int layer;
    public final Rect frame = new Rect();
    public final Rect clip = new Rect();
    public final Rect path = new Rect();
    public final Rect group = new Rect();
    public final Group shape = new Group();
    public int flags;

    public Piece() {
        this.oval = new Oval();
        this.circle = new Circle();
        this.layer = 0;
        this.flags = 0;
    }

    /**
     * Types outside 2 to 9 return 1 rather than failing.
     */
    public float getAlpha(int layerType) {
        switch (layerType) {
            case 2:
                return this.background.alpha;
            case 3:
                return this.oval.alpha;
            case 4:
                return this.circle.alpha;
            case 5:
                return this.frame.alpha;
            case 6:
                return this.clip.alpha;
            case 7:
                return this.path.alpha;
            case 8:
                return this.group.alpha;
            case 9:
                return this.shape.alpha;
            default:
                return 1;
        }
    }

    /**
     * Unknown types are ignored without error, so setAlpha(1, x) followed by getAlpha(1) still
     * returns 1.
     */
    public void setAlpha(int layerType, float alpha) {
        switch (layerType) {
            case 2:
                this.background.alpha = alpha;
                return;
            case 3:
                this.oval.alpha = alpha;
                return;
            case 4:
                this.circle.alpha = alpha;
                return;
            case 5:
                this.frame.alpha = alpha;
                return;
            case 6:
                this.clip.alpha = alpha;
                return;
            case 7:
                this.path.alpha = alpha;
                return;
            case 8:
                this.group.alpha = alpha;
                return;
            case 9:
                this.shape.alpha = alpha;
                return;
            default:
                return;
        }
    }

    /**
     * Maps a RectF into stored coordinates by subtracting translate and then multiplying by
     * baseScale, and records rotation. Type 2 has no case, so the background record is never
     * changed here.
     */
    public void setBounds(int layerType, float baseScale, PointF translate, RectF rect, float rotation) {
        switch (layerType) {
            case 3:
                {
                    Oval oval = this.oval;
                    // Each radius is half the absolute span, and the centre is left or top plus
                    // that radius. For left 0, right 10 and scale 2, radiusX is 10 and centerX is
                    // 10.
                    float left = (rect.left - translate.x) * baseScale;
                    float top = (rect.top - translate.y) * baseScale;
                    float right = (rect.right - translate.x) * baseScale;
                    float bottom = (rect.bottom - translate.y) * baseScale;
                    oval.radiusX = Math.abs(right - left) * 0.5f;
                    oval.radiusY = Math.abs(bottom - top) * 0.5f;
                    oval.centerX = left + oval.radiusX;
                    oval.centerY = top + oval.radiusY;
                    this.oval.angle = rotation;
                    return;
                }
            case 4:
                {
                    Circle circle = this.circle;
                    float left = (rect.left - translate.x) * baseScale;
                    float top = (rect.top - translate.y) * baseScale;
                    // The radius follows the width only.
                    circle.radius = Math.abs((rect.right - translate.x) * baseScale - left) * 0.5f;
                    circle.centerX = left + circle.radius;
                    // centerY also uses the width-derived radius. For a 10 by 40 rect at top 0
                    // with scale 1, the centre sits at y 5.
                    circle.centerY = top + circle.radius;
                    this.circle.angle = rotation;
                    return;
                }
            case 5:
                this.frame.setFromRect(rect, baseScale, translate);
                this.frame.angle = rotation;
                return;
            case 6:
                this.clip.setFromRect(rect, baseScale, translate);
                this.clip.angle = rotation;
                return;
            case 7:
                this.path.setFromRect(rect, baseScale, translate);
                this.path.angle = rotation;
                return;
            case 8:
                this.group.setFromRect(rect, baseScale, translate);
                this.group.angle = rotation;
                return;
            case 9:
                this.shape.setFromRect(rect, baseScale, translate);
                this.shape.angle = rotation;
                return;
            default:
                return;
        }
    }

    /**
     * The argument order is flag first, then layer type, the reverse of setAlpha. Each type writes
     * a differently named int field: hidden for the oval, mode for the circle, flag for the
     * Rect-based records. Type 2 has no flag field.
     */
    public void setFlag(int flag, int layerType) {
        switch (layerType) {
            case 3:
                this.oval.hidden = flag;
                return;
            case 4:
                this.circle.mode = flag;
                return;
            case 5:
                this.frame.flag = flag;
                return;
            case 6:
                this.clip.flag = flag;
                return;
            case 7:
                this.path.flag = flag;
                return;
            case 8:
                this.group.flag = flag;
                return;
            case 9:
                this.shape.flag = flag;
                return;
            default:
                return;
        }
    }

    /**
     * Copies both ints and every record into other's existing objects. shape goes through
     * copyGroupTo so its StrokeSettings is copied as well; Rect.copyTo alone would leave it out.
     */
    public final void copyTo(Piece other) {
        other.layer = this.layer;
        other.flags = this.flags;

        this.background.copyTo(other.background);
        this.circle.copyTo(other.circle);
        this.oval.copyTo(other.oval);
        this.frame.copyTo(other.frame);
        this.clip.copyTo(other.clip);
        this.path.copyTo(other.path);
        this.group.copyTo(other.group);
        this.shape.copyGroupTo(other.shape);
    }

    /**
     * -1 is returned both for the background type, which has no flag, and for types outside 2 to
     * 9.
     */
    public int getFlag(int layerType) {
        switch (layerType) {
            case 2:
                return -1;
            case 3:
                return this.oval.hidden;
            case 4:
                return this.circle.mode;
            case 5:
                return this.frame.flag;
            case 6:
                return this.clip.flag;
            case 7:
                return this.path.flag;
            case 8:
                return this.group.flag;
            case 9:
                return this.shape.flag;
            default:
                return -1;
        }
    }
}
