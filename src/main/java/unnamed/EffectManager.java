/*
 * Effects are int[9] records in one shared list: 0 frame, 1 and 2 position in 1/256 pixel, 3 and 4
 * velocity, 5 image index, 6 frame count or remaining time, 7 flag bits, 8 type. createEffect adds
 * a record, updateAll advances every record and then removes those flagged 256, and drawAll draws
 * them relative to a camera position. The flags used are 1 to hold the frame, 2 to move and be
 * culled off screen, 4 to add 64 to dy each update, 8 to draw as a burst with falling time, 16 to
 * loop, 32 to play backward, and 256 to mark for removal. init must run before createEffect.
 */
package unnamed;

import java.util.Random;

/**
 * Manages particle-effect instances: spawning, animating and rendering them.
 */
public class EffectManager {
    static IntArrayList activeEffects;
    /**
     * Camera position from the last drawAll, subtracted from each effect's pixel position.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Indexed by effect type 0 or 1: the image index in effectImages and the initial flag bits in
     * effectFlags.
     */
    static int[] effectImages = new int[]{37, 37};
    static int[] effectFlags = new int[]{2, 22};
    static Random random = new Random();
    /**
     * Sine over a quarter wave in 32 steps of 32 angle units, scaled so that 1024 means 1.0; it is
     * read through interpolateSine.
     */
    static int[] sineTable = new int[]{0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688, 724, 759, 792, 822, 851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024};

    /**
     * Returns a random value in [0, limit) using the game's random generator.
     */
    static int randomScaled(int limit) {
        // Takes the low 10 bits of a random int and scales them by limit; with limit 256, a raw
        // value of 512 gives 128.
        return (random.nextInt() & 1023) * limit >> 10;
    }

    /**
     * Returns the larger of two integers' absolute values.
     */
    static int maxAbs(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        return a > b ? a : b;
    }

    public static void init() {
        activeEffects = new IntArrayList();
    }

    /**
     * The position is stored shifted left 8 bits, so (10, 20) becomes 2560 and 5120. Both types
     * start with speed 500 and a one-in-two chance of playing backward, and type 1 also starts on
     * a random frame. type must be 0 or 1 to index the tables.
     */
    static void createEffect(int type, int x, int y, int param1, int param2) {
        GameCore.logMessage(6, "Create Effect: " + type);
        int[] effectData = new int[9];
        activeEffects.add(effectData);
        effectData[8] = type;
        effectData[1] = x << 8;
        effectData[2] = y << 8;
        effectData[7] = effectFlags[type];
        effectData[5] = effectImages[type];
        // The sprite's frame count becomes the loop length in effectData[6].
        int totalFrames = GameTables.images[effectData[5]].getFrameCount();
        effectData[0] = 0;
        effectData[6] = totalFrames;
        int speed = 0;
        switch (type) {
            case 0:
                speed = 500;
                if (randomScaled(2) == 0) {
                    effectData[7] |= 32;
                }
                break;
            case 1:
                effectData[0] = randomScaled(totalFrames);
                speed = 500;
                if (randomScaled(2) == 0) {
                    effectData[7] |= 0x20;
                }
        }

        // Picks a random direction of up to about 128 per axis and scales it by powers of two
        // until its larger component lies between speed/2 and speed. Example with speed 500: dx
        // 100 and dy -30 double twice to 400 and -120.
        if (speed > 0) {
            int dx = 128 - randomScaled(256);
            int dy = 128 - randomScaled(256);

            int dist;
            for (dist = maxAbs(dx, dy); dist > speed; dist >>= 1) {
                dx >>= 1;
                dy >>= 1;
            }

            // A zero direction stays zero, so it is left as it is.
            for (; dist > 0 && dist < speed / 2; dist <<= 1) {
                dx <<= 1;
                dy <<= 1;
            }

            effectData[3] = dx;
            effectData[4] = dy;
        }

    }

    /**
     * Stores the camera position before drawing so that renderEffect can convert positions; does
     * nothing before init.
     */
    static void drawAll(CanvasGraphics g, int x, int y) {
        cameraX = x;
        cameraY = y;
        if (activeEffects != null) {
            for (int i = 0; i < activeEffects.size(); ++i) {
                renderEffect(g, activeEffects.get(i));
            }
        }

    }

    /**
     * Scatters density copies of the sprite at random angles around (x, y). spread grows as
     * duration falls from 1024, and density peaks at duration 512, where interpolateSine(1024) >>
     * 2 gives 256 copies. The third drawFrame argument is built from dist, a second random value
     * and frame.
     */
    static void drawBurst(CanvasGraphics g, int x, int y, int imgIndex, int frame, int duration) {
        int spread = interpolateSine(1024 - duration) * TrumpsGame.screenWidth >> 12;
        int density = interpolateSine((duration > 512 ? 1024 - duration : duration) * 2) >> 2;
        Sprite sprite = GameTables.images[imgIndex];
        if (sprite != null) {
            for (int i = 0; i < density; ++i) {
                // The 12-bit angle uses its low 10 bits to index the quarter wave; bit 1024 flips
                // the x sign and bit 2048 flips the y sign.
                int angle = randomScaled(4096);
                int cos = interpolateSine(angle & 1023);
                int sin = interpolateSine(1024 - (angle & 1023));
                if ((angle & 1024) != 0) {
                    cos = -cos;
                }

                if ((angle & 2048) != 0) {
                    sin = -sin;
                }

                int dist = randomScaled(1024);
                int radius = interpolateSine(dist) * spread >> 10;
                int drawX = x + (cos * radius >> 10);
                int drawY = y + (sin * radius >> 10);
                int size = (dist + randomScaled(1024)) * frame >> 11;
                sprite.drawFrame(g, drawX, drawY, size, 0);
            }
        }

    }

    /**
     * Skips records already marked 256. A moving effect (flag 2) that lies more than 40 pixels
     * left of, right of or below the screen is marked for removal; the top edge is not checked.
     */
    static void renderEffect(CanvasGraphics g, int[] effectData) {
        if ((effectData[7] & 256) == 0) {
            int screenX = (effectData[1] >> 8) - cameraX;
            int screenY = (effectData[2] >> 8) - cameraY;
            if ((effectData[7] & 8) != 0) {
                drawBurst(g, screenX, screenY, effectData[5], effectData[0], effectData[6]);
            } else if (GameTables.images[effectData[5]] != null) {
                GameTables.images[effectData[5]].drawFrame(g, screenX, screenY, effectData[0], 0);
            }

            if ((effectData[7] & 2) != 0 && (screenX < -40 || screenX > TrumpsGame.screenWidth + 40 || screenY > TrumpsGame.screenHeight + 40)) {
                effectData[7] |= 256;
            }
        }

    }

    /**
     * Works from the flags read on entry, so a mark set during this call does not change the later
     * steps. Forward frames wrap to 0 with flag 16 and otherwise mark the record done; backward
     * frames wrap from -1 to the last frame. With flag 8, [6] drops by 32 per update, so a value
     * of 1024 lasts 32 updates.
     */
    static void updateEffect(int[] effectData) {
        int flags = effectData[7];
        if ((flags & 1) == 0) {
            if ((flags & 32) == 0) {
                if (++effectData[0] >= effectData[6]) {
                    if ((flags & 16) != 0) {
                        effectData[0] = 0;
                    } else {
                        effectData[7] |= 256;
                    }
                }
            } else if (--effectData[0] < 0) {
                effectData[0] = effectData[6] - 1;
            }
        }

        if ((flags & 8) != 0) {
            effectData[6] -= 32;
            if (effectData[6] <= 0) {
                effectData[7] |= 256;
            }
        }

        if ((flags & 2) != 0) {
            effectData[1] += effectData[3];
            effectData[2] += effectData[4];
            // Flag 4 adds a quarter pixel per update to the vertical speed.
            if ((flags & 4) != 0) {
                effectData[4] += 64;
            }
        }

    }

    /**
     * Quarter-wave sine interpolation using the pre-calculated table (scale = 1024).
     *
     * @param angle angle in [0, 1024]
     */
    static int interpolateSine(int angle) {
        int index = angle >> 5;
        int fract = angle & 31;
        int baseVal = sineTable[index];
        if (fract > 0) {
            baseVal += (sineTable[index + 1] - baseVal) * fract >> 5;
        }
        return baseVal;
    }

    /**
     * Advances every effect first, then removes the marked ones from the end backwards so that
     * removeAt never shifts an index not yet visited.
     */
    static void updateAll() {
        if (activeEffects != null) {
            for (int i = 0; i < activeEffects.size(); ++i) {
                updateEffect(activeEffects.get(i));
            }

            for (int i = activeEffects.size() - 1; i >= 0; --i) {
                if ((activeEffects.get(i)[7] & 256) != 0) {
                    activeEffects.removeAt(i);
                }
            }
        }

    }

    /**
     * Empties the list but keeps the list object.
     */
    static void clearAll() {
        if (activeEffects != null) {
            activeEffects.clear();
        }

    }
}
