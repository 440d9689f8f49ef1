/*
 * Wraps an Android Bitmap that can be built blank, from encoded bytes, from a stream, from a named
 * resource or from an ARGB pixel array. Only mutable bitmaps get a CanvasGraphics, so getCanvas
 * works for blank images and throws for the others. getRotated builds transformed copies on demand
 * and caches them by transform index.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import c2ma.android.J2MEProxy;

import java.io.InputStream;

public class GameImage {
    private Bitmap bitmap;
    private CanvasGraphics canvas;
    private Bitmap[] rotatedBitmaps;

    public GameImage(){}

    private GameImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap.isMutable()) {
            this.canvas = new CanvasGraphics(bitmap);
        }

    }

    /**
     * createBitmap with only a size and a config returns a mutable bitmap, so a blank image can be
     * drawn on. RGB_565 keeps no alpha.
     */
    public static GameImage createBlank(int width, int height) {
        Bitmap bitmap = Bitmap
                .createBitmap(width, height, Bitmap.Config.RGB_565);
        return new GameImage(bitmap);
    }

    public static GameImage fromStream(InputStream stream) {
        byte[] bytes = J2MEProxy.readBytes(stream, 8192);
        return fromBytes(bytes, 0, bytes.length);
    }

    public static GameImage fromResource(String name) {
        InputStream stream = J2MEProxy.E(name);
        return fromStream(stream);
    }

    /**
     * BitmapFactory returns null for data it cannot decode. The constructor then fails on
     * isMutable, and that failure, like any other exception, surfaces as IllegalArgumentException
     * without its cause.
     */
    public static GameImage fromBytes(byte[] buffer, int offset, int length) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, offset,
                    length);
            return new GameImage(bitmap);
        } catch (Exception exception) {
            throw new IllegalArgumentException();
        }
    }

    public static GameImage fromPixels(int[] pixels, int width, int height,
                                       boolean alpha) {
        try {
            // A true alpha only requests a scan. It stays true once any pixel's top byte is not
            // 0xff: for example 0x80FF0000 selects ARGB_4444, while all-opaque pixels fall back to
            // RGB_565.
            if (alpha) {
                alpha = false;
                for (int k = pixels.length - 1; k >= 0; k--) {
                    if ((pixels[k] >> 24 & 255) != 0xff) {
                        alpha = true;
                        break;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, alpha
                    ? Bitmap.Config.ARGB_4444
                    : Bitmap.Config.RGB_565);
            return new GameImage(bitmap);
        } catch (Exception exception1) {
            throw new IllegalArgumentException();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getRotated(int transform) {
        // Slot 0 holds the original bitmap, so transform 0 never builds a copy. Other slots are
        // filled on first request and then reused, and only indices 0 to 7 fit the array.
        if (this.rotatedBitmaps == null) {
            this.rotatedBitmaps = new Bitmap[8];
            this.rotatedBitmaps[0] = this.bitmap;
        }

        if (this.rotatedBitmaps[transform] == null) {
            Matrix matrix = ImageTransforms.getTransform(transform);
            Bitmap rotated = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), matrix, false);
            this.rotatedBitmaps[transform] = rotated;
        }

        return this.rotatedBitmaps[transform];
    }

    public void readPixels(int[] pixels, int offset, int stride, int x, int y, int w, int h) {
        this.bitmap.getPixels(pixels, offset, stride, x, y, w, h);
    }

    public CanvasGraphics getCanvas() {
        if (!bitmap.isMutable()) {
            throw new IllegalStateException();
        }

        return this.canvas;
    }

    public int getWidth() {
        return this.bitmap.getWidth();
    }

    public int getHeight() {
        return this.bitmap.getHeight();
    }
}
