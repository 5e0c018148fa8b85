/*
 * Holds nine shape records, seven Rects plus a Circle and an Oval, each created once in a final
 * field. copyTo writes every one into the matching field of another Layers, so the two sets stay
 * separate objects.
 */
package jp.eltabex.android.draw.shape;

public final class Layers {
    public final Rect frame = new Rect();
    public final Rect clip = new Rect();
    public final Rect bounds;
    public final Circle circle;
    public final Oval oval;
    public final Rect rect = new Rect();
    public final Rect group = new Rect();
    public final Rect fill = new Rect();
    public final Rect extra = new Rect();

    public Layers() {
        Rect rect2 = new Rect();
        this.bounds = rect2;
        this.circle = new Circle();
        this.oval = new Oval();
    }

    public final void copyTo(Layers dst) {
        this.frame.copyTo(dst.frame);
        this.clip.copyTo(dst.clip);
        this.bounds.copyTo(dst.bounds);
        this.circle.copyTo(dst.circle);
        this.oval.copyTo(dst.oval);
        this.rect.copyTo(dst.rect);
        this.group.copyTo(dst.group);
        this.fill.copyTo(dst.fill);
        this.extra.copyTo(dst.extra);
    }
}
