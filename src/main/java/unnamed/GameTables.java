/*
 * Static per-level tables that map image slots to resource names and track, for each slot, whether
 * it is needed, locked or loaded. loadLevel must run first, because it allocates 98 slots, each
 * with a name short and a mode short in tileMap. Callers mark slots with markVisible or markActive
 * and call loadNext until it returns false. They then use releaseTemp with clearUnused or
 * unloadIfIdle to drop images that are no longer needed. drawScene and drawOverlay paint the
 * background and a progress bar.
 */
package unnamed;

public class GameTables {
	final static int FLAG_ALLOC = 1;
	final static int FLAG_NEEDED = 2;
	final static int FLAG_LOCKED = 4;

	final static int FLAG_FILTER = 0x200;
	final static int FLAG_MIPMAP = 0x400;
	final static int FLAG_RECOLOR = 0x800;

	final static int FLAG_SEQUENCE = 0x100;
	final static int FLAG_FRAME = 0xFF;

	static short[] frameSizes;
	static int spriteCount;
	static Sprite[] images;
	static int[] flags;
	static int tileCount;
	static short[] tileMap;
	static TextRenderer[] sprites;
	static int baseIndex;

	static int[] spriteTable = new int[] {
	/*
	 * info, texture, w, h, mode, flags per entry
	 */
	0, 1, 0, 0xFFFFFF, -6, 0, 2, 3, 0, 0xFFFFFF, -2, 0, 4, 5, 0, 0xFFFFFF, -2, 0,

	};

	static short[] frameTable = new short[] {
	4, -2, -3, 29, 4, 4, 4, 3, -6, 4,
	};

	static short[] defaultMap = new short[] {
	6, 7, 15, 8, 9, 16, 10, 11, 17, 18, 19, 20, 12, 13, 14, 21, 22, 23,
			24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
			40, 41, 42, 43, };

	GameTables() {
	}

	public static void initIndices() {
		// Fills the slots that follow the 38 defaultMap entries: with baseIndex 44, slot 38 gets
		// name 44 and slot 39 gets name 45. tileCount leaves room for 60 such slots.
		for (int m = 0; m < TrackPack.getSize(); m++)
			tileMap[(38 + m) * 2 + 0] = (short) (baseIndex + m);
	}

	public static void loadLevel(int level) {
		tileCount = 60 + 38;

		images = new Sprite[tileCount];
		flags = new int[tileCount];
		tileMap = new short[tileCount * 2];
		for (int n = 0; n < tileMap.length; n++)
			tileMap[n] = 0;

		// Only level 2 fills in names. Mode entries stay 0, so applyFrames and the load options in
		// loadImage find no bits set for its slots.
		switch (level) {
		case 2:
			short[] indices = defaultMap;
			frameSizes = frameTable;
			baseIndex = 44;
			for (int k = 0; k < indices.length; k++) {
				tileMap[k * 2 + 0] = indices[k];
			}
			break;
		}

		MenuScreen.selectLayout(level);
	}

	static void onStep(int dt, int idle) {

	}

	static void drawScene(CanvasGraphics g) {
		final int tileRes = 25600;

		if (GameTables.isVisible(0)) {
			g.setColor(0);
			images[0].advance();
			images[0].resetFrame();
			images[0].draw(g, TrumpsGame.centerX, TrumpsGame.centerY, 3);

		} else {
			// The gradient uses 8.8 fixed point, so 25600 is channel value 100. With screenHeight
			// 320 each step is 44, so the gray runs from 100 at the bottom row to (25600 + 320 *
			// 44) >> 8 = 155 at the top row.
			int red = tileRes;
			int green = tileRes;
			int blue = tileRes;

			int redStep = 14080 / TrumpsGame.screenHeight;
			int greenStep = 14080 / TrumpsGame.screenHeight;
			int blueStep = 14080 / TrumpsGame.screenHeight;

			if (BoxALMidlet.debugDraw) {
				g.setClip(0, 0, 240, 320);
				g.setRgb(0, 0, 0);
				g.fillRect(0, 0, 240, 320);
			}

			for (int y = TrumpsGame.screenHeight; y >= 0; y--) {
				g.setRgb(red >> 8, green >> 8, blue >> 8);
				g.fillRect(0, y, TrumpsGame.screenWidth, 1);

				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}
	}

	static void drawFrame(CanvasGraphics g, int progress) {
		drawScene(g);
		drawOverlay(g, progress, false);
	}

	static void drawOverlay(CanvasGraphics g, int progress, boolean indeterminate) {
		Sprite bar = images[7];

		if (bar != null) {
			int barWidth = bar.getFrameWidth(0);
			// For example, screenHeight 320, progress 128 and barWidth 16 give barOnScreen 160 and
			// visibleWidth 10, so the loop draws 11 copies at y values from 144 up to -16.
			int barOnScreen = (TrumpsGame.screenHeight * progress) / 256;
			int visibleWidth = (TrumpsGame.screenHeight * progress)
					/ (barWidth << 8);

			bar.drawFrame(g, 0, barOnScreen, 1, 0);

			for (int f = visibleWidth; f >= 0; f--)
				bar.draw(g, 0, barOnScreen - barWidth * f - barWidth, 0);

		} else {
			// Fallback bar without sprite 7. It needs frameSizes, which only level 2 sets. It is
			// inset screenWidth/8 on each side, so width 240 gives barLeft 30 and w 180, and progress
			// 128 fills 90 pixels.
			final int height = frameSizes[0];
			int barTop = !indeterminate ? (TrumpsGame.screenHeight - height * 4)
					: height;
			int barLeft = TrumpsGame.screenWidth >> 3;

			int w = TrumpsGame.screenWidth - (barLeft << 1);
			int barOnPixels = (progress * w) >> 8;

			g.setRgb(60, 90, 0);
			g.drawRect(barLeft - 2, barTop - 1, w + 3, height * 2 + 1);
			g.setRgb(120, 180, 0);
			g.fillRect(barLeft - 1, barTop, barOnPixels + 2, height);

			// draw shadow
			g.setRgb(90, 135, 0);
			g.fillRect(barLeft - 1, barTop + height, barOnPixels + 2, height);
		}
	}

	static void markVisible(short vs[], int screenFlag) {
		for (int i = 0; i < vs.length; i++) {
			flags[vs[i]] |= (FLAG_NEEDED | screenFlag);
		}
	}

	static void clearUnused() {
		for (int i = 0; i < flags.length; i++) {
			// releaseTemp clears FLAG_NEEDED first, so a slot keeps its image here only if it is
			// locked or has been marked again since.
			if ((flags[i] & (FLAG_NEEDED | FLAG_LOCKED)) == 0) {
				flags[i] &= ~FLAG_ALLOC;

				images[i] = null;

				if (tileMap[(i << 1) + 0] != -1) {
				}
			}
		}
	}

	static void onReset() {
	}

	/**
	 * Reports FLAG_ALLOC, which means the slot's image is loaded. Indices at or past tileCount
	 * give false.
	 */
	public static boolean isVisible(int i) {
		return (i < tileCount) ? (flags[i] & FLAG_ALLOC) != 0 : false;
	}

	static void applyFrames() {
		for (int i = 0; i < tileCount; i++) {
			if ((flags[i] & FLAG_ALLOC) != 0) {
				short s = tileMap[(i << 1) + 1];
				// A FLAG_SEQUENCE bit in the mode short sets a fixed frame taken from its low
				// byte; for example, mode 0x105 sets frame 5.
				if ((s & FLAG_SEQUENCE) != 0) {
					images[i].setFrame(s & FLAG_FRAME);
				}
			}
		}
	}

	public static void loadSprites(int level) {
		int[] table;

		switch (level) {
		case 0:
		case 1:
			table = null;
			break;

		case 2:
			table = spriteTable;
			break;

		default:
			table = null;
			break;
		}

		// Each entry is six ints, so the 18 values in spriteTable give three renderers. An entry
		// with a negative texture leaves its slot null.
		spriteCount = table.length / 6;
		sprites = new TextRenderer[spriteCount];

		for (int m = 0; m < spriteCount; m++) {
			int j = m * 6;

			int info = table[j + 0];
			int texture = table[j + 1];
			int w = table[j + 2];
			int h = table[j + 3];
			int mode = table[j + 4];
			int flags = table[j + 5];

			if (texture < 0)
				continue;

			// TextRenderer takes h before w, which differs from the column order in the table.
			sprites[m] = new TextRenderer(texture, info, h, w,
					BoxALMidlet.spriteLayer);
			sprites[m].setFlags(flags);
			sprites[m].setStyle(mode);
		}
	}

	static void releaseTemp() {
		for (int t = 0; t < flags.length; t++) {
			if ((flags[t] & GameTables.FLAG_LOCKED) == 0) {
				flags[t] &= ~GameTables.FLAG_NEEDED;
			}
		}
	}

	static void markActive(int image) {
		flags[image] |= GameTables.FLAG_NEEDED;
	}

	static int countActive() {
		int len = 0;
		for (int j = 0; j < flags.length; j++) {
			if ((flags[j] & (FLAG_NEEDED | FLAG_ALLOC)) == FLAG_NEEDED) {
				len++;
			}
		}
		return len;
	}

	static boolean loadImage(int imageId) {
		int index = imageId << 1;
		short name = tileMap[index];
		short mode = tileMap[index + 1];
		boolean status = false;

		if (name == -1)
			return false;

		// Only entry type 1 is loaded. Any other type leaves status false.
		int type = GameCore.getEntryType(name);
		switch (type) {
		case 1: // SPRITE
			int flg = 0;

			// Mode bits become Sprite.create flags: FLAG_FILTER maps to 0x2000 and FLAG_MIPMAP
			// maps to 0x4000.
			if ((mode & FLAG_FILTER) != 0)
				flg |= 0x2000;
			if ((mode & FLAG_MIPMAP) != 0)
				flg |= 0x4000;

			boolean recol = (mode & FLAG_RECOLOR) != 0;

			try {
				images[imageId] = Sprite.create(name, flg);
				if (recol)
					images[imageId].setColor(256, 256, 256, 0x80);
				images[imageId].resetFrame();
				status = true;

			} catch (Throwable e) {
				// Any Throwable is logged and leaves the slot null. loadNext then zeroes that
				// slot's flags.
				GameCore.logMessage(6, "LoadGFX(): " + e);
				status = false;
				images[imageId] = null;
			}
			break;
		}
		return status;
	}

	static void unloadIfIdle(int tex) {
		if ((flags[tex] & (FLAG_LOCKED | FLAG_NEEDED)) == 0) {
			flags[tex] &= ~GameTables.FLAG_ALLOC;

			images[tex] = null;

			if (tileMap[(tex << 1) + 0] != -1) {
			}
		}
	}

	static boolean loadNext() {
		for (int j = 0; j < flags.length; j++) {
			// Tries at most one needed-but-unloaded slot per call and returns true after the
			// attempt, so callers loop until it returns false; countActive gives the number of
			// slots still waiting. A failed load zeroes every flag, so the slot is not retried and
			// also loses FLAG_LOCKED.
			if ((flags[j] & (FLAG_NEEDED | FLAG_ALLOC)) != FLAG_NEEDED) {
				continue;
			} else {
				if (GameTables.loadImage(j)) {
					flags[j] |= GameTables.FLAG_ALLOC;
				} else {
					flags[j] = 0;
				}

				return true;
			}
		}
		return false;
	}

}
