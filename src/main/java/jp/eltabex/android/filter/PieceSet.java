/*
 * Splits indexed access to piece state between the parent Piece and a local array of 22 Groups,
 * all created in the constructor so none is null. Each accessor maps idx through
 * EffectTables.getIdMap. Any result other than 9 is forwarded to the parent with the mapped index,
 * while 9 uses cells[idx] with the unmapped index. For such indices at or past 22, getters return
 * defaults and setters do nothing.
 */
package jp.eltabex.android.filter;

import android.graphics.PointF;
import android.graphics.RectF;
import jp.eltabex.android.draw.shape.Group;
import jp.eltabex.android.draw.shape.Piece;

public final class PieceSet extends Piece {
    public Group[] cells = new Group[22];

    public PieceSet() {
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Group();
        }
    }

    @Override
    public final float getAlpha(int idx) {
        int mapped = EffectTables.getIdMap(idx);
        if (mapped != 9) {
            return super.getAlpha(mapped);
        }
        // An index past the cell array reports full alpha, 1.0.
        return (idx < this.cells.length) ? this.cells[idx].alpha : 1.0f;
    }

    @Override
    public final void setAlpha(int idx, float alpha) {
        int mapped = EffectTables.getIdMap(idx);
        if (mapped != 9) {
            super.setAlpha(mapped, alpha);
            return;
        }
        if (idx < this.cells.length) {
            this.cells[idx].alpha = alpha;
        }
    }

    @Override
    public final void setBounds(int idx, float scale, PointF velocity, RectF rect, float angle) {
        int mapped = EffectTables.getIdMap(idx);
        if (mapped != 9) {
            super.setBounds(mapped, scale, velocity, rect, angle);
            return;
        }
        if (idx < this.cells.length) {
            this.cells[idx].setFromRect(rect, scale, velocity);
            this.cells[idx].angle = angle;
        }
    }

    @Override
    public final void setFlag(int flag, int idx) {
        int mapped = EffectTables.getIdMap(idx);
        if (mapped != 9) {
            super.setFlag(flag, mapped);
            return;
        }
        if (idx < this.cells.length) {
            this.cells[idx].flag = flag;
        }
    }

    /**
     * Always copies the parent state to target first; the cell's group goes into target.shape only
     * when the index maps to 9 and has a cell.
     */
    public final void copyHandleFrom(int idx, Piece target) {
        super.copyTo(target);
        if (EffectTables.getIdMap(idx) == 9 && idx < this.cells.length) {
            this.cells[idx].copyGroupTo(target.shape);
        }
    }

    public final void copyFrom(PieceSet source) {
        // Both the parent state and the cells flow from source into this object.
        source.copyTo(this);
        Group.copyAll(this.cells, source.cells);
    }

    public final void applyVertices(Marker[] markers) {
        // Copies only as many markers as both arrays can hold, so a shorter or longer markers
        // array is accepted; cell i takes markers[i].
        int count = this.cells.length < markers.length ? this.cells.length : markers.length;
        for (int i = 0; i < count; i++) {
            this.cells[i].effect.copyFrom(markers[i]);
        }
    }

    @Override
    public final int getFlag(int idx) {
        int mapped = EffectTables.getIdMap(idx);
        if (mapped != 9) {
            return super.getFlag(mapped);
        }
        // An index past the cell array reports flag -1.
        return (idx < this.cells.length) ? this.cells[idx].flag : -1;
    }

    public final Group getCell(int idx) {
        return (idx < this.cells.length) ? this.cells[idx] : null;
    }
}
