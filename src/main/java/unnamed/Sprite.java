/*
 * Loads a frame strip from the resource container through GameCore and draws one frame by cutting
 * a frameWidth-wide region out of the image. The current frame is kept here and moved by setFrame,
 * advance and resetFrame. setColor tints the sprite by replacing the image with a recoloured copy.
 */
package unnamed;

/**
 * An image of the resource container cut into frames of equal width, drawn one frame at a time at
 * J2ME anchors. A sprite entry is a frame count byte, a 3-byte little-endian length and that many
 * bytes of an image file whose frames stand side by side.
 */
public class Sprite {
	private GameImage image;
	private int frameCount;
	private int frameWidth;
	private int frame;

	private Sprite(GameImage image, int frameCount) {
		this.image = image;
		this.frameCount = frameCount;
		// Integer division: a 100-pixel-wide image with 3 frames gives 33, and the last pixel
		// column is never drawn.
		this.frameWidth = image.getWidth() / frameCount;
	}

	/**
	 * Reads container entry resId. The flags (filtering, mipmaps) do not change a drawn image.
	 */
	static Sprite create(int resId, int flags) {
		GameCore.advanceBuffer(GameCore.entryOffsets[resId]);
		short[] header = GameCore.readShortArray(4);
		// A header of {4, 0x10, 0x27, 0} gives 4 frames and 0x10 + 0x27 * 256 = 10000 data bytes.
		byte[] data = GameCore.readBytes(new byte[header[1] + (header[2] << 8) + (header[3] << 16)]);
		GameCore.ensureStream();
		return new Sprite(GameImage.fromBytes(data, 0, data.length), header[0]);
	}

	/**
	 * The art is made for the screen it is shown on, so no scale is kept.
	 */
	static void setScreenSize(int width, int height) {
	}

	static void init() {
	}

	/**
	 * Nearest-neighbour scaling of ARGB pixels.
	 */
	static int[] resizePixels(int newWidth, int newHeight, int srcWidth, int srcHeight, int[] src) {
		int[] out = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++) {
			for (int x = 0; x < newWidth; x++) {
				// Each target pixel takes the source pixel at the scaled position; halving width 4
				// to 2 maps x = 1 to source x = 2.
				out[y * newWidth + x] = src[(y * srcHeight / newHeight) * srcWidth + x * srcWidth / newWidth];
			}
		}
		return out;
	}

	/**
	 * Multiplies each channel by red, green and blue in 8.8 fixed point and the alpha by
	 * alpha/255.
	 */
	void setColor(int red, int green, int blue, int alpha) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.readPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Example: a red channel of 200 with red 128 gives 200 * 128 >> 8 = 100, while red 512
			// would give 400, clamped to 255. Alpha 128 halves opacity. Calls compound, since each
			// starts from the already tinted image.
			pixels[i] = ((p >>> 24) * alpha / 255) << 24 | Math.min(255, (p >> 16 & 255) * red >> 8) << 16
					| Math.min(255, (p >> 8 & 255) * green >> 8) << 8 | Math.min(255, (p & 255) * blue >> 8);
		}
		image = GameImage.fromPixels(pixels, width, height, true);
	}

	int getFrameCount() {
		return frameCount;
	}

	void setFrame(int frame) {
		this.frame = frame;
	}

	void advance() {
		// Wraps around: with 4 frames, frame 3 advances to 0.
		frame = (frame + 1) % frameCount;
	}

	void resetFrame() {
		frame = 0;
	}

	int getWidth() {
		return frameWidth;
	}

	int getHeight() {
		return image.getHeight();
	}

	int getFrameWidth(int frame) {
		return frameWidth;
	}

	int getFrameHeight(int frame) {
		return image.getHeight();
	}

	void draw(CanvasGraphics g, int x, int y, int anchor) {
		drawFrame(g, x, y, frame, anchor);
	}

	void drawFrame(CanvasGraphics g, int x, int y, int frame, int anchor) {
		g.drawRegion(image, frame * frameWidth, 0, frameWidth, image.getHeight(), 0, x, y, anchor);
	}
}
