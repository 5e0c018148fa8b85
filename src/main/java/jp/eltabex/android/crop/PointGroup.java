/*
 * A plain holder for one gesture or transform: points, a rotation and a scale, with every PointF
 * created up front so none starts null.
 */
package jp.eltabex.android.crop;

import android.graphics.PointF;

public final class PointGroup {
    public PointF origin = new PointF();
    public PointF start = new PointF();
    public PointF end = new PointF();
    public float rotation = 0.0f;
    public PointF pivot = new PointF();
    public PointF anchor = new PointF();
    public PointF topLeft = new PointF();
    public PointF bottomRight = new PointF();
    public float scale = 0.0f;
    public PointF translate = new PointF();
    public PointF offset = new PointF();
}
