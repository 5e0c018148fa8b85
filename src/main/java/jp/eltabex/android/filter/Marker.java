/*
 * Stroke settings tagged with a grid row and column; the full constructor passes the fixed values
 * 0.8 and 2 to StrokeSettings along with the caller's arguments.
 */
package jp.eltabex.android.filter;

import jp.eltabex.android.drawing.StrokeSettings;

public final class Marker extends StrokeSettings {
    public int row;
    public int column;

    public Marker() {
    }

    public Marker(int x, int y, int color, int style, float scale, float angle, float hx, float hy, int row, int column) {
        super(x, y, 0.8f, color, style, scale, angle, hx, hy, 2);
        this.row = row;
        this.column = column;
    }
}
