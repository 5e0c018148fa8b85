/*
 * Draws six sprites with OpenGL ES 1.x through the OES draw_texture extension, while callers feed
 * pixel frames and move or scale sprites. uploadFrame copies a frame into a sprite and marks it,
 * under a one-permit semaphore. onDrawFrame takes the same semaphore and sends marked frames to
 * textures only while needsTextureUpload is true; it then clears the screen and draws the sprites
 * in drawOrder. Positions are stored with a bottom-left origin, and the getters convert them to
 * top-left coordinates using the view height from onSurfaceChanged.
 */
package jp.eltabex.android.gesture;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.settings.ArrayUtils;

public final class SpriteRenderer implements GLSurfaceView.Renderer {

    /**
     * Shared by all instances; it holds 2048 until onSurfaceCreated reads GL_MAX_TEXTURE_SIZE from
     * the current context.
     */
    private static int maxTextureSize = 2048;
    /**
     * Maps each draw position to a sprite index. The identity order draws sprite 0 first, so it
     * sits beneath the others.
     */
    final int[] drawOrder;
    final Sprite[] sprites;
    public final float[] clearColor;
    /**
     * Marked sprites are uploaded only while this is true, and onDrawFrame clears it after one
     * pass.
     */
    public boolean needsTextureUpload;
    int viewWidth;
    int viewHeight;
    /**
     * Used as a mutex so onDrawFrame never reads a sprite's frame while uploadFrame is replacing
     * it.
     */
    private final Semaphore lock;

    public SpriteRenderer() {
        this.viewWidth = 1;
        this.viewHeight = 1;
        this.needsTextureUpload = false;
        this.sprites = new Sprite[6];
        this.drawOrder = new int[]{0, 1, 2, 3, 4, 5};
        this.lock = new Semaphore(1);
        this.clearColor = new float[4];
        setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        for (int i = 0; i < 6; i++) {
            this.sprites[i] = new Sprite();
        }
    }

    public static int getMaxTextureSize() {
        return maxTextureSize;
    }

    /**
     * A zero width or height, as with the default scale of 0, skips the draw. Otherwise the crop
     * is applied as GL_TEXTURE_CROP_RECT_OES, and glDrawTexfOES draws it at the sprite's position
     * and scaled size.
     */
    private static void drawSprite(GL10 gl, Sprite sprite) {
        if (!(sprite.getWidth() > 0.0f && sprite.getHeight() > 0.0f)) {
            return;
        }

        int[] cropRect = new int[4];
        sprite.setCrop(cropRect);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureId);
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
        ((GL11Ext) gl).glDrawTexfOES(sprite.x, sprite.y, 0.0f, sprite.getWidth(), sprite.getHeight());
    }

    public final Sprite getSprite(int i) {
        return (i < 0 || i >= this.sprites.length) ? null : this.sprites[i];
    }

    /**
     * Places every sprite with its left edge at x and its top edge y pixels below the view top,
     * converting to the bottom-left origin. For example, view height 800, sprite height 200 and y
     * 50 give sprite.y 550.
     */
    public final void offsetAll(float x, float y) {
        if (this.sprites.length > 0) {
            Sprite sprite = this.sprites[0];
            sprite.setPosition(x, this.viewHeight - (sprite.getHeight() + y));
        }
        for (int i = 0; i < 6; i++) {
            Sprite sprite = this.sprites[i];
            sprite.setPosition(x, this.viewHeight - (sprite.getHeight() + y));
        }
    }

    public final void setClearColor(float r, float g, float b, float a) {
        this.clearColor[0] = r;
        this.clearColor[1] = g;
        this.clearColor[2] = b;
        this.clearColor[3] = a;
    }

    /**
     * Scale multiplies the frame size in getWidth and getHeight. A scale of 0 makes drawSprite
     * skip the sprite and makes fillSpritePosition report the origin.
     */
    public final void setSpriteScale(int i, float f) {
        if (i >= 0 && i < this.sprites.length) {
            this.sprites[i].scale = f;
        }
        for (int i1 = 0; i1 < 6; i1++) {
            this.sprites[i1].scale = f;
        }
    }

    /**
     * Inverse of offsetAll: it turns the stored bottom-left y into a top-down y. For example, view
     * height 800, sprite.y 550 and height 200 give 50. A bad index or a non-positive scale gives
     * (0, 0).
     */
    public final void fillSpritePosition(int i, PointF pointF) {
        float y;
        if (i < 0 || i >= this.sprites.length) {
            pointF.x = 0.0f;
            y = 0.0f;
        } else {
            Sprite sprite = this.sprites[i];
            if (sprite.scale > 0.0f) {
                pointF.x = sprite.x;
                y = (this.viewHeight - sprite.y) - sprite.getHeight();
            } else {
                pointF.x = 0.0f;
                y = 0.0f;
            }
        }
        pointF.y = y;
    }

    /**
     * A bad index leaves rectF unchanged. Otherwise right and bottom add the scaled size to the
     * top-left corner.
     */
    public final void fillSpriteRect(int i, RectF rectF) {
        if (i >= 0 && i < this.sprites.length) {
            Sprite sprite = this.sprites[i];
            rectF.left = sprite.x;
            rectF.top = (this.viewHeight - sprite.y) - sprite.getHeight();
            rectF.right = rectF.left + sprite.getWidth();
            rectF.bottom = rectF.top + sprite.getHeight();
        }
    }

    /**
     * Empty buffers and bad indexes return without locking. Inside the lock the frame is taken
     * over, alpha is set as a size factor and uploadState is set to 1. The pixels reach GL only on
     * a later onDrawFrame pass while needsTextureUpload is true.
     */
    public final void uploadFrame(int i, PixelBuffer pixelBuffer, float f) {
        if (pixelBuffer.pixels == null || pixelBuffer.width <= 0 || pixelBuffer.height <= 0) {
            return;
        }
        if (i < 0 || i >= this.sprites.length) {
            return;
        }

        Sprite sprite = this.sprites[i];
        try {
            this.lock.acquire();
            sprite.frame.assignFrom(pixelBuffer);
            sprite.alpha = f;
            // The crop rectangle is (u, v, width, height). Starting at row height with a negative
            // height flips the image vertically; a 640x480 frame gives {0, 480, 640, -480}.
            sprite.crop[0] = 0;
            sprite.crop[1] = sprite.frame.height;
            sprite.crop[2] = sprite.frame.width;
            sprite.crop[3] = -sprite.frame.height;
            sprite.uploadState = 1;
        } catch (InterruptedException ignored) {
        } finally {
            this.lock.release();
        }
    }

    public final float getSpriteScale(int i) {
        return (i < 0 || i >= this.sprites.length) ? 0.0f : this.sprites[i].scale * this.sprites[i].alpha;
    }

    /**
     * Starts from the top-left corner given by fillSpritePosition and adds half of each dimension.
     * Because y grows downward here, adding half the height reaches the center.
     */
    public final void fillSpriteCenter(int i, PointF pointF) {
        if (i < 0 || i >= this.sprites.length) {
            return;
        }
        Sprite sprite = this.sprites[i];
        fillSpritePosition(i, pointF);
        pointF.x = sprite.getWidth() * 0.5f + pointF.x;
        pointF.y += 0.5f * sprite.getHeight();
    }

    /**
     * A bad index leaves the new RectF at all zeros.
     */
    public final RectF getSpriteRect(int i) {
        RectF rectF = new RectF();
        fillSpriteRect(i, rectF);
        return rectF;
    }

    public final PointF getSpriteCenter(int i) {
        PointF pointF = new PointF();
        fillSpriteCenter(i, pointF);
        return pointF;
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        try {
            this.lock.acquire();

            if (this.needsTextureUpload) {
                for (int i = 0; i < 6; i++) {
                    Sprite sprite = this.sprites[i];
                    // Sprites without pixels are skipped, but their uploadState is still cleared
                    // below.
                    if (sprite.frame.byteLength() > 0 && sprite.frame.width > 0 && sprite.frame.height > 0) {
                        switch (sprite.uploadState) {
                            // Names the texture once, reallocates storage when the rounded size
                            // changed, then copies the frame into the texture's lower-left corner.
                            case 1:
                                gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                                if (sprite.textureId == 0) {
                                    int[] textures = new int[1];
                                    // A texture name is created once per sprite per GL context and
                                    // reused after that.
                                    gl.glGenTextures(1, textures, 0);
                                    sprite.textureId = textures[0];
                                }
                                gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureId);
                                PixelBuffer pixelBuffer = sprite.frame;
                                // Reallocation uses zeroed storage of 4 bytes per texel; for
                                // example, a 512x256 texture takes 524288 bytes.
                                if (sprite.updateTextureSize(pixelBuffer.width, pixelBuffer.height)) { // テクスチャサイズが変わっているならglTexImage2D() で再構成する.
                                    final int tw = sprite.textureWidth;
                                    final int th = sprite.textureHeight;
                                    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, tw, th, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[4 * tw * th]));
                                }

                                // Only the frame's own width and height are written, so texels
                                // beyond them stay zero, and the crop rectangle keeps them out of
                                // view.
                                gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, pixelBuffer.width, pixelBuffer.height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixelBuffer.pixels));

                                // Clamping and linear filtering are stored with the texture
                                // object, so they also cover later case 2 refreshes.
                                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                                break;
                            // Refreshes pixels only, relying on the texture name and storage left
                            // by an earlier case 1 pass.
                            case 2:
                                gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureId);
                                PixelBuffer pixelBuffer2 = sprite.frame;
                                gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, pixelBuffer2.width, pixelBuffer2.height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixelBuffer2.pixels));
                                break;
                            default:
                                break;
                        }
                    }
                    // Cleared for every sprite, so each request uploads once.
                    sprite.uploadState = 0;
                }
                this.needsTextureUpload = false;
            }

            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glEnable(GL10.GL_BLEND);

            gl.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2],
                    this.clearColor[3]);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            float[] colors = new float[4];
            for (int i = 0; i < 6; i++) {
                int drawOrder = this.drawOrder[i];
                Sprite sprite = this.sprites[drawOrder];
                // A textureId of 0 means no texture exists in the current context yet.
                if (sprite.textureId != 0 && !sprite.hidden) {
                    // colors is reused across the loop, so a color array of another length keeps
                    // the previous sprite's tint, or zeros for the first sprite.
                    if (4 == sprite.color.length) {
                        ArrayUtils.copyFloats(sprite.color, colors, sprite.color.length);
                    }
                    // Modes 0 and 3 draw sprite 0 with blending off and the others with alpha
                    // blending, tinted through GL_MODULATE. Mode 1 adds the texture with
                    // ONE_MINUS_DST_COLOR, ONE at a gray level equal to the color's alpha. Mode 2
                    // draws normally, then repeats the mode 1 pass. Any other mode draws nothing.
                    switch (sprite.drawMode) {
                    case 0:
                    case 3:
                        if (drawOrder == 0) {
                            gl.glDisable(GL10.GL_BLEND);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                        } else {
                            gl.glEnable(GL10.GL_BLEND);
                            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        }
                        gl.glColor4f(colors[0], colors[1], colors[2], colors[3]);
                        drawSprite(gl, sprite);
                        break;
                    case 1:
                        gl.glEnable(GL10.GL_BLEND);
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureId);
                        gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ONE);
                        gl.glColor4f(colors[3] * 1.0f, colors[3] * 1.0f, colors[3] * 1.0f, 1.0f);
                        drawSprite(gl, sprite);
                        break;
                    case 2:
                        gl.glEnable(GL10.GL_BLEND);
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureId);
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        drawSprite(gl, sprite);
                        gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ONE);
                        gl.glColor4f(colors[3] * 1.0f, colors[3] * 1.0f, colors[3] * 1.0f, 1.0f);
                        drawSprite(gl, sprite);
                        break;
                    }
                }
            }

            gl.glDisable(GL10.GL_ALPHA_TEST);
            gl.glDisable(GL10.GL_BLEND);
        } catch (InterruptedException | NullPointerException ignored) {
        } finally {
            this.lock.release();
        }

    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;

        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        GLU.gluOrtho2D(gl, 0.0f, width, 0.0f, height);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        gl.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2],
                this.clearColor[3]);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_ALPHA_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        int[] maxSize = new int[1];
        // The value is stored for getMaxTextureSize.
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];
        for (int i = 0; i < 6; i++) {
            // A new GL context holds none of the old textures, so each is named and sized again.
            this.sprites[i].textureId = 0;
            this.sprites[i].textureWidth = 0;
            this.sprites[i].textureHeight = 0;
            this.sprites[i].uploadState = 1;
        }
        // The next onDrawFrame rebuilds each texture from the pixels the sprites still hold, so
        // frames uploaded before the context change appear again.
        this.needsTextureUpload = true;
    }
}
