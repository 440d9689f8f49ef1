/*
 * Turns integer family, style and size codes into an Android Typeface and a text size, and keeps
 * the font metrics from the last Paint it was applied to. Family 0 or 32 picks monospace and any
 * other family picks sans serif. Style bit 1 adds bold and bit 2 adds italic.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextStyle {
    private Typeface typeface;
    private Paint.FontMetrics metrics;
    private Paint paint;
    private int family;
    private int style;
    private int size;

    public TextStyle(int size, int family, int style) {
        this.size = size;
        this.family = family;
        this.style = style;

        Typeface base = Typeface.SANS_SERIF;
        switch (family) {
            case 32:
            case 0:
                base = Typeface.MONOSPACE;
                break;
        }
        int typefaceStyle = Typeface.NORMAL;
        if ((style & 1) > 0)
            typefaceStyle |= Typeface.BOLD;
        if ((style & 2) > 0)
            typefaceStyle |= Typeface.ITALIC;
        typeface = Typeface.create(base, typefaceStyle);
        applyTo(new Paint(0));
    }

    public static TextStyle createDefault() {
        return create(64, 0, 0);
    }

    /**
     * Takes arguments as family, style, size, while the constructor takes size first.
     * createDefault therefore means family 64, style 0 and size 0, which gives sans serif at 18.
     */
    public static TextStyle create(int family, int style, int size) {
        return new TextStyle(size, family, style);
    }


    public void applyTo(Paint paint) {
        paint.setTypeface(typeface);

        // Sizes other than 8, 0 and 16 keep the Paint's current text size.
        switch (size) {
            case 8:
                paint.setTextSize(14);
                break;
            case 0:
                paint.setTextSize(18);
                break;
            case 16:
                paint.setTextSize(20);
                break;
        }

        metrics = paint.getFontMetrics();
        this.paint = paint;
    }

    public int getLineHeight() {
        return Math.round(
                (metrics.bottom - metrics.top + metrics.leading) * 1.5f) + 1;
    }
}
