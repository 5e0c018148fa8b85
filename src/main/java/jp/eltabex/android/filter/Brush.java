package jp.eltabex.android.filter;

public final class Brush {
    public int primaryId = -1;
    public int secondaryId = -1;
    public float level = 0.0f;
    public float levelAlt = 0.0f;
    public float scale = 0.0f;
    public float offset = 0.0f;
    public float angle = 0.0f;
    public int mode = 0;

    /**
     * Mode 1 reads and writes the alternate level; every other mode uses the main one.
     */
    public final float getLevel() {
        return this.mode != 1 ? this.level : this.levelAlt;
    }

    public final void setLevel(float value) {
        if (this.mode != 1) {
            this.level = value;
        } else {
            this.levelAlt = value;
        }
    }

    public final void copyTo(Brush dst) {
        dst.primaryId = this.primaryId;
        dst.secondaryId = this.secondaryId;
        dst.level = this.level;
        dst.levelAlt = this.levelAlt;
        dst.scale = this.scale;
        dst.mode = this.mode;
        dst.offset = this.offset;
        dst.angle = this.angle;
    }
}
