/*
 * Draws game text with an Android Paint set up from a font entry, and measures and wraps it into
 * lines. Byte text is UTF-8 and is decoded on each call. wrapBytes records the width a given array
 * was wrapped to, so drawBytesBox can reuse it. Every draw ends in drawText, which turns the
 * vertical anchor into a top-based y and draws on the baseline.
 */
package unnamed;

import android.graphics.Paint;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The game's text, drawn in the system font through TextStyle. A font entry of the resource
 * container gives the J2ME size code (info) and style (texture). Encoded text is UTF-8, so every
 * language keeps its letters. '|' and line feeds break lines.
 */
public class TextRenderer {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private final TextStyle style;
	private final Paint paint = new Paint();
	private final int color;
	private final int ascent;
	private final int height;
	/** The width each encoded text was last wrapped to, for boxes drawn with width 0. */
	private final Map<byte[], Integer> wrapWidths = new WeakHashMap<byte[], Integer>();

	TextRenderer(int texture, int info, int color, int outline, boolean layer) {
		byte[] data = GameCore.loadSlotData(info);
		// Takes the byte at GameCore.readPos of each entry's data: the size from info, the style
		// from texture.
		int size = data[GameCore.readPos];
		data = GameCore.loadSlotData(texture);
		style = TextStyle.create(64, data[GameCore.readPos], size);
		style.applyTo(paint);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Android reports ascent as negative; an ascent of -11.2 and a descent of 2.9 give ascent
		// 12 and height 15.
		ascent = (int) Math.ceil(-metrics.ascent);
		height = ascent + (int) Math.ceil(metrics.descent);
		this.color = color;
	}

	static String substring(String text, int begin, int end) {
		return text.substring(begin, end);
	}

	/**
	 * Bitmap-font settings; the system font keeps its own spacing.
	 */
	void setFlags(int flags) {
	}

	void setStyle(int spacing) {
	}

	byte[] encodeText(String text) {
		return text.getBytes(UTF8);
	}

	int measureBytes(byte[] text) {
		return stringWidth(new String(text, UTF8));
	}

	int stringWidth(String text) {
		return (int) Math.ceil(paint.measureText(text));
	}

	int getHeight() {
		return height;
	}

	int getLineHeight() {
		// Adds two pixels of leading between wrapped lines.
		return height + 2;
	}

	/**
	 * Returns the number of lines the text takes at this width, and keeps the width for drawing.
	 */
	int wrapBytes(byte[] text, int width) {
		// byte[] keys compare by identity, so drawBytesBox finds this width only for the same
		// array object.
		wrapWidths.put(text, width);
		return wrap(new String(text, UTF8), width).size();
	}

	private List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<String>();
		// The -1 limit keeps trailing empty paragraphs, so "A|" yields "A" and an empty line, 2
		// lines in all. A word wider than width still gets a line of its own, because a break is
		// made only after a non-empty line.
		for (String paragraph : text.split("[|\n]", -1)) {
			String line = "";
			for (String word : paragraph.trim().split(" +")) {
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && stringWidth(joined) > width) {
					lines.add(line);
					line = word;
				} else {
					line = joined;
				}
			}
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Anchors are J2ME's: 1 centres and 8 right-aligns on x; 2 centres and 32 bottom-aligns on
	 * y, which is otherwise the top of the text.
	 */
	void drawText(CanvasGraphics g, String text, int x, int y, int anchor) {
		if ((anchor & 2) != 0) {
			y -= height / 2;
		} else if ((anchor & 32) != 0) {
			y -= height;
		}
		g.setFont(style);
		g.setColor(color);
		// Adding ascent moves y from the text's top to its baseline. Only 64 plus bits 1 and 8 of
		// the anchor are passed on, since vertical placement is done above.
		g.drawString(text, x, y + ascent, 64 | anchor & 9);
	}

	/**
	 * Null text, such as an empty soft-key label, draws nothing.
	 */
	void drawBytes(CanvasGraphics g, byte[] text, int x, int y, int anchor, boolean outline) {
		if (text != null) {
			drawText(g, new String(text, UTF8), x, y, anchor);
		}
	}

	/**
	 * Draws the wrapped text inside a box of height boxHeight, scrolled up by scrollY. A width of
	 * 0 takes the width the text was last wrapped to. With anchor 2 the text is centred on y.
	 */
	void drawBytesBox(CanvasGraphics g, byte[] text, int x, int y, int width, int boxHeight, int scrollY, int anchor) {
		if (width == 0) {
			width = wrapWidths.get(text);
		}
		List<String> lines = wrap(new String(text, UTF8), width);
		if ((anchor & 2) != 0) {
			// Example: 3 lines of height 20 in a 100-high box move y up by 30; more lines than fit
			// move it by half the box.
			y -= Math.min(boxHeight, lines.size() * getLineHeight()) / 2;
		}
		// With anchor bit 1 set, x is the centre, so the clip starts half a width to the left.
		g.clipRect((anchor & 1) != 0 ? x - width / 2 : x, y, width, boxHeight);
		drawLines(g, lines, x, y - scrollY, anchor);
	}

	void drawTextBox(CanvasGraphics g, String text, int x, int y, int width, int anchor) {
		drawLines(g, wrap(text, width), x, y, anchor);
	}

	private void drawLines(CanvasGraphics g, List<String> lines, int x, int y, int anchor) {
		for (String line : lines) {
			// Only the horizontal bits pass, so each line is placed by its top at y.
			drawText(g, line, x, y, anchor & 9);
			y += getLineHeight();
		}
	}
}
