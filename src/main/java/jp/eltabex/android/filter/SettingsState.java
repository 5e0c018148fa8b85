/*
 * Holds one PixelBuffer with a float position and integer mode and level; construction and reset()
 * give a fresh buffer and zero the rest.
 */
package jp.eltabex.android.filter;

import jp.eltabex.android.drawing.PixelBuffer;

public final class SettingsState {
    public PixelBuffer value;
    public float posX;
    public float posY;
    public int mode;
    public int level;

    public SettingsState() {
        reset();
    }

    public final void reset() {
        value = new PixelBuffer();
        posX = 0.0f;
        posY = 0.0f;
        mode = 0;
        level = 0;
    }
}
