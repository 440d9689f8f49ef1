/*
 * Draws onto an Android Canvas, either one created over a Bitmap or one passed in, using integer
 * coordinates, anchor bit flags and RGB colours. Logical coordinates are multiplied by the static
 * scaleX and scaleY into the shared dstRect before a draw; identityScale skips the multiply. A
 * single Paint carries colour, style, font and text alignment between calls, so each draw method
 * sets the style it needs. Clip changes go to the canvas first, and updateClip then reads them
 * back into the logical clip fields and the translation values.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class CanvasGraphics {

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private int width;
    private int height;
    private int translateX;
    private int translateY;
    private int offset;
    private Matrix matrix;
    /**
     * Scratch array for the nine canvas matrix values read in updateClip.
     */
    private float[] matrixValues = new float[9];
    private Rect clipBounds;
    private Rect srcRect;
    private Rect dstRect;
    private int clipWidth;
    private int clipHeight;
    private int clipX;
    private int clipY;

    private TextStyle font;

    /**
     * Static, so one logical-to-device scale applies to every instance.
     */
    private static float scaleX = 1.0f;
    private static float scaleY = 1.0f;
    private static boolean identityScale = true;

    /**
     * Sets the clip to the whole width by height surface with Region.Op.REPLACE and zeroes the
     * translation fields. The canvas matrix itself is left unchanged.
     */
    public void resetClip() {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
        translateX = 0;
        translateY = 0;
        clipBounds = new Rect(0, 0, clipWidth, clipHeight);
        canvas.clipRect(clipBounds, Region.Op.REPLACE);
    }

    /**
     * Owns a new Canvas over the bitmap, which is also what lets drawRGB write pixels. The Paint
     * starts with no flags.
     */
    public CanvasGraphics(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint = new Paint(0);
        canvas = new Canvas(this.bitmap);
        width = this.bitmap.getWidth();
        height = this.bitmap.getHeight();
        srcRect = new Rect();
        dstRect = new Rect();

        matrix = this.canvas.getMatrix();

        offset = 0;
        setFont(TextStyle.createDefault());
        resetClip();
    }

    public CanvasGraphics(Canvas canvas) {
        this(canvas, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * bitmap stays null here, so drawRGB draws nothing for this instance. The clip read from the
     * canvas is replaced at once by resetClip.
     */
    public CanvasGraphics(Canvas canvas, int width, int height) {
        paint = new Paint();
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        srcRect = new Rect();
        dstRect = new Rect();

        matrix = this.canvas.getMatrix();
        clipBounds = this.canvas.getClipBounds();

        offset = 0;
        setFont(TextStyle.createDefault());
        resetClip();
    }

    /**
     * Writes into the given rect rather than allocating one. With scale 2.0, x 3 and width 4 give
     * left 6 and right 14, truncated toward zero.
     */
    private Rect scaleRect(Rect rect, int x, int y, int width, int height, float scaleX, float scaleY) {
        if (identityScale) {
            rect.left = x;
            rect.right = x + width;
        } else {
            rect.left = (int) (x * scaleX);
            rect.right = (int) ((x + width) * scaleX);
        }
        if (identityScale) {
            rect.top = y;
            rect.bottom = y + height;
        } else {
            rect.top = (int) (y * scaleY);
            rect.bottom = (int) ((y + height) * scaleY);
        }

        return rect;
    }

    /**
     * Fills the shared dstRect, which the caller must draw from before any other draw call
     * overwrites it.
     */
    private Rect toDeviceRect(int x, int y, int width, int height) {
        return scaleRect(dstRect, x, y, width, height, CanvasGraphics.scaleX, CanvasGraphics.scaleY);
    }

    public void setColor(int rgb) {
        // Alpha is forced to opaque, so any alpha bits in rgb are ignored.
        paint.setColor(0xFF000000 | rgb);
    }

    public void setRgb(int red, int green, int blue) {
        // Each channel is masked to eight bits, so (255, 128, 0) gives 0xFF8000 and out-of-range
        // values wrap.
        int rgb = ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
        setColor(rgb);
    }

    public void clipRect(int x, int y, int width, int height) {
        // INTERSECT can only narrow the current clip; updateClip then reads back the result.
        canvas.clipRect(x * CanvasGraphics.scaleX, y * CanvasGraphics.scaleY, (x + width) * CanvasGraphics.scaleX, (y + height) * CanvasGraphics.scaleY, Region.Op.INTERSECT);
        updateClip();
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        toDeviceRect(x, y, width, height);

        RectF arcRect = new RectF(dstRect);
        paint.setStyle(Paint.Style.FILL);
        // Angles are negated because the canvas sweeps clockwise, so a positive arcAngle here
        // sweeps counterclockwise. useCenter true fills a pie slice.
        canvas.drawArc(arcRect, -startAngle, -arcAngle, true, paint);
    }

    public void drawImage(GameImage image, int x, int y, int anchor) {
        drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    public void drawRegion(GameImage image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {

        if (image != null) {
            
            Bitmap bitmap;


            // For transforms 1 to 3 the source origin is mirrored inside the rotated bitmap; other
            // transforms keep it. With bitmap width 100, x_src 10 and width 20, transform 2 gives
            // x_src 70.
            if (transform != 0) {
                bitmap = image.getRotated(transform);

                switch (transform) {
                    case 1:
                        y_src = bitmap.getHeight() - y_src - height;
                        break;
                    case 2:
                        x_src = bitmap.getWidth() - x_src - width;
                        break;
                    case 3:
                        x_src = bitmap.getWidth() - x_src - width;
                        y_src = bitmap.getHeight() - y_src - height;
                        break;
                }
            } else {
                bitmap = image.getBitmap();
            }

            // Anchor 20 needs no shift. Otherwise bit 1 centres and bit 8 right-aligns
            // horizontally, and bit 2 centres and bit 32 bottom-aligns vertically. Anchor 3 with a
            // 40 by 30 region at (100, 100) draws from (80, 85).
            if (anchor != 20) {
                if ((anchor & 1) > 0) {
                    x_dest -= width >> 1;
                } else if ((anchor & 8) > 0) {
                    x_dest -= width;
                }

                if ((anchor & 2) > 0) {
                    y_dest -= height >> 1;
                } else if ((anchor & 32) > 0) {
                    y_dest -= height;
                }
            }

            srcRect.left = x_src;
            srcRect.right = x_src + width;
            srcRect.top = y_src;
            srcRect.bottom = y_src + height;

            if (identityScale) {
                dstRect.left = x_dest;
                dstRect.right = x_dest + width;
                dstRect.top = y_dest;
                dstRect.bottom = y_dest + height;
            } else {
                dstRect.left = (int) (x_dest * CanvasGraphics.scaleX);
                dstRect.right = (int) ((x_dest + width) * CanvasGraphics.scaleX);
                dstRect.top = (int) (y_dest * CanvasGraphics.scaleY);
                dstRect.bottom = (int) ((y_dest + height) * CanvasGraphics.scaleY);
            }

            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }
    }

    public void drawString(String string, int x, int y, int anchor) {
        if (font == null) {
            setFont(TextStyle.createDefault());
        }
        Paint.Align align;
        // Bit 1 maps to centre and bit 8 to right alignment, both measured from x.
        if ((anchor & 1) > 0) {
            align = Paint.Align.CENTER;
        } else if ((anchor & 8) > 0) {
            align = Paint.Align.RIGHT;
        } else {
            align = Paint.Align.LEFT;
        }
        int height = getFont().getLineHeight();
        // y is treated as the top edge and moved down half a line. Bit 32 then lifts it a full
        // line, and bit 2 or 64 lifts it half a line. With line height 20 and y 100, this gives
        // 110 for top, 90 for bottom and 100 for bit 2.
        y += height >> 1;
        if ((anchor & 32) > 0) {
            y -= height;
        } else if ((anchor & 66) > 0) {
            y -= height >> 1;
        }
        paint.setTextAlign(align);
        // Anti-aliasing and subpixel text are on only for this call and turned off afterwards, so
        // shapes and bitmaps drawn later use the plain paint.
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);

        canvas.drawText(string, x, y, paint);
        paint.setAntiAlias(false);
        paint.setSubpixelText(false);
    }

    public void setFont(TextStyle font) {
        this.font = font;
        font.applyTo(paint);
    }

    /**
     * Writes pixels straight into the bitmap, bypassing the canvas, so clip, translation and scale
     * do not apply. The source index is offset + column + row * scanlength, and without argb every
     * pixel is made opaque.
     */
    public void drawRGB(int[] aRgb, int offset, int scanlength, int x, int y, int w, int h, boolean argb) {
        if (bitmap != null) {
            for (int ipx = x; ipx < x + w; ipx++) {
                for (int jpx = y; jpx < y + h; jpx++) {
                    int pixel = aRgb[ipx - x + offset + ((jpx - y) * scanlength)];
                    if (!argb) {
                        pixel |= 0xFF000000;
                    }
                    bitmap.setPixel(ipx, jpx, pixel);
                }
            }
        }
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    /**
     * Converts the device clip back to logical units by dividing by the scale. The translation is
     * taken from the canvas matrix and converted the same way.
     */
    public void updateClip() {
        canvas.getClipBounds(clipBounds);
        clipX = (int) (clipBounds.left / scaleX);
        clipY = (int) (clipBounds.top / scaleY);
        clipHeight = (int) (((clipBounds.bottom - clipBounds.top) / scaleX));
        clipWidth = (int) ((clipBounds.right - clipBounds.left) / scaleY);

        canvas.getMatrix(matrix);

        matrix.getValues(matrixValues);
        translateX = (int) (matrixValues[Matrix.MTRANS_X] / CanvasGraphics.scaleX);
        translateY = (int) (matrixValues[Matrix.MTRANS_Y] / CanvasGraphics.scaleY);
    }

    public void setClip(int x, int y, int width, int height) {
        // REPLACE discards the previous clip, unlike clipRect.
        canvas.clipRect(x * CanvasGraphics.scaleX, y * CanvasGraphics.scaleY, (x + width) * CanvasGraphics.scaleX, (y + height) * CanvasGraphics.scaleY, Region.Op.REPLACE);
        updateClip();
    }

    public TextStyle getFont() {
        if (font == null) {
            setFont(TextStyle.createDefault());
        }
        return font;
    }

    public void fillRect(int x, int y, int width, int height) {
        // A negative width or height draws nothing; a zero size is still passed to the canvas.
        if ((width >= 0) && (height >= 0)) {
            paint.setStyle(Paint.Style.FILL);
            toDeviceRect(x, y, width, height);
            canvas.drawRect(dstRect, paint);
        }
    }

    public int getClipX() {
        return clipX;
    }

    public void drawRect(int x, int y, int width, int height) {
        if ((width >= 0) && (height >= 0)) {
            paint.setStyle(Paint.Style.STROKE);
            toDeviceRect(x, y, width, height);
            canvas.drawRect(dstRect, paint);
        }
    }

    public int getClipY() {
        return clipY;
    }
}
