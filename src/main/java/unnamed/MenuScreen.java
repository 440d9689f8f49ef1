/*
 * Runs a card-comparison screen as a state machine: onFrame copies the incoming mode and data
 * bytes into size, buffer and cells and picks a state through changeState, onEvent advances that
 * state once per tick, and onPaint draws it. Moving elements live in the 16 int arrays of nodes,
 * which the enterFrom, exit, setTarget and startMotion helpers prime and stepNode advances, while
 * hasElapsed reads a node's tick counter as a timer for the state logic. In state 11 the size
 * value picks one of four sub-games: updateQuiz, updateSteal, updateCollect or updatePick. The
 * showdown is a timeline keyed by sequenceStep in updateShowdown and drawShowdown. Results leave
 * through slots and board.setData just before changeState(4), and layout must already hold a table
 * because almost every coordinate is read from it.
 */
package unnamed;

public class MenuScreen extends ActorState
{
    /**
     * Step counter shared by the showdown timeline and by the roulette in state 10. It is static,
     * so every instance shares it. enterState and onReset set it back to 0.
     */
    private static int sequenceStep;
    /**
     * Encoded bytes of the last text passed to setText. drawCard's text mode draws them with
     * drawBytesBox.
     */
    private static byte[] textBytes;
    /**
     * Wrapped line count from setText. It is the upper bound for listOffset when the card text is
     * scrolled.
     */
    private static int textLines;
    /**
     * True while a touch drag that began inside the category list is in progress. It is only set
     * by the touch branch of handleListInput, which runs under AppSettings.debug.
     */
    private static boolean dragging;
    /**
     * Pointer y where the current drag began. On release, a movement shorter than one row pitch
     * from here counts as a tap on a row.
     */
    private static int dragStartY;
    /**
     * Cleared at the start of every onFrame. updateSteal and updateCollect set it when ready is
     * false, and state 3 assigns it from node 3's timer.
     */
    public static boolean finished;
    public static int messageId;
    public static int secondaryMessageId;
    public static int countdown;
    public static int hintId;
    /**
     * Active coordinate table, read by fixed index everywhere: for example layout[37], [39] and
     * [43] are the y positions of the message, secondary message and hint buttons. It stays null
     * until selectLayout(2) runs. centerImageX writes into whichever table is active, so those
     * edits persist in the static array.
     */
    static short[] layout;
    /**
     * Loaded into pauseTimer on leaving the showdown for state 6 or state 11/3. State 6 waits
     * until onEvent has counted pauseTimer down to 0.
     */
    public static int pauseFrames = 40;
    public static int holdFrames = 40;
    public static int stepSize = 5;
    /**
     * Global frame counter, incremented once per onEvent. It drives the background scroll and the
     * cursor animation frame in drawCard.
     */
    private static int tickCount = 0;
    /**
     * Set from getElapsedTime on every state entry.
     */
    static long startTime = 0L;
    /**
     * Two-entry picture cache used by drawCardPicture in fullscreen mode. Slots line up with
     * cachedIds by index.
     */
    private static GameImage[] cachedImages = new GameImage[2];
    /**
     * Non-fullscreen counterpart of cachedImages, holding the loaded sprite for each cached card.
     */
    private static Sprite[] cachedSprites = new Sprite[2];
    /**
     * Card id held in each cache slot, where -1 marks an empty slot after onReset.
     */
    private static int[] cachedIds = new int[2];
    /**
     * Slot to overwrite on the next cache miss. It flips between 0 and 1 on each miss, so the
     * older of the two loads is replaced.
     */
    private static int cacheNext = 0;
    /**
     * Extra pixels added to layout[23] to get the row pitch. countVisibleRows, drawCard and the
     * drag code all use layout[23] + rowSpacing, so changing it moves rows and touch rows
     * together.
     */
    public static int rowSpacing = 20;
    /**
     * The code reads these entries by index, up to layout[94]. layoutLarge has the same length and
     * index meaning and differs in only a few entries.
     */
    static short[] layoutNormal = {33, 48, 10, 10, 151, 122, 5, 128, 0, 130, 9, 145, 22, 146, 108, 146, 12, -2, 140, -2, 16, 163,
            0, 15, 210, 2, 225, 19, 182, 2, 2, 2, 15, 19, 34, 2, 0, 32, 0, 54, 0, 69, 0, 142, 0, 75, 0, 100, 52, 85, 9,
            6, 6, 43, 9, 97, 101, 44, 71, 7, 70, 97, 18, 76, 43, 34, 92, 32, 117, 77, 92, 120, 42, 118, 7, 242, 7, 53,
            30, 10, 18, 0, 46, 42, 148, 50, 0, 127, 91, 133, 0, 0, 0, -1, 142, 0};
    static short[] layoutLarge = {33, 60, 10, 10, 151, 122, 6, 128, 1, 130, 9, 145, 22, 146, 108, 146, 12, -2, 140, -2, 16, 163,
            0, 22, 210, 2, 225, 19, 182, 2, 2, 2, 15, 19, 34, 2, 0, 32, 0, 54, 0, 69, 0, 142, 0, 75, 0, 100, 52, 90, 9,
            6, 6, 43, 9, 97, 101, 44, 71, 7, 70, 97, 18, 76, 43, 34, 92, 32, 117, 77, 92, 120, 42, 118, 7, 257, 7, 53,
            23, 10, 20, 0, 46, 42, 148, 50, 0, 127, 91, 133, 0, 0, 0, -1, 142, 0};
    /**
     * Mode that was active before the latest change to size. onPaint state 4 switches on it
     * because enterState(4) overwrites size with 120.
     */
    private int previousMode;
    /**
     * Set when onFrame gets mode 3. State 5 then goes to state 7 instead of 6 once the showdown
     * timeline ends.
     */
    private boolean skipped;
    /**
     * Outcome of the latest quiz comparison in setPhase 13/15. It picks hint 85 or 86 in phase 16.
     */
    private boolean correct;
    /**
     * Number of correct quiz answers. It selects the phase 16 message and is written to slots[2]
     * on exit.
     */
    private int choiceCount;
    /**
     * Which choice button is focused: 0 for node 13, 1 for node 14. In phase 13/15, focus 0 wins
     * when the next value is greater or equal, and focus 1 wins when it is less or equal.
     */
    private int focusIndex;
    /**
     * Quiz rounds played, incremented each time phase 13 or 15 is entered. Paint uses it as the
     * index into cells for the card shown.
     */
    private int roundsPlayed;
    /**
     * Selected category value padded with a space on each side, drawn as a free-text button in
     * quiz phase 11.
     */
    private String title;
    private boolean sequenceDone;
    /**
     * Number of category rows on screen, from countVisibleRows in onReset, between 1 and 5 once
     * sprites are loaded. listTop and listBottom keep a window of this size.
     */
    private int visibleRows;
    /**
     * Passed as showValues to drawCard in the pick sub-game. It stays false while the player
     * chooses, so the values stay hidden.
     */
    private boolean valuesShown;
    /**
     * True when the card shows the category list, false when it shows the scrolling artist text.
     * onFrame sets it true, and handleListInput toggles it through enter and leave.
     */
    private boolean inList;
    /**
     * Animated y of the selection cursor, eased toward the selected row by drawCard. It is -1
     * until drawCard first runs after onReset.
     */
    private int cursorY;
    /**
     * x of the drawn cursor. It stays -1 until drawCard has drawn the cursor sprite, which keeps
     * isConfirmed's tap box disabled.
     */
    private int cursorX;
    /**
     * First category index in the visible window. It stays equal to listBottom - visibleRows + 1
     * after each scroll.
     */
    private int listTop;
    private int listBottom;
    /**
     * Text scroll position in lines for the artist box, between 0 and textLines - visibleRows.
     */
    private int listOffset;
    private int step;
    /**
     * Ticks left before the roulette advances one symbol. It is reloaded from tickInterval
     * whenever it hits 0.
     */
    private int countdownTicks;
    /**
     * Roulette ticks per symbol. It starts at 1 and grows as the spin slows, and reaching 12 stops
     * the spin.
     */
    private int tickInterval;
    /**
     * Target symbol for the roulette, or -1 before one is chosen. It comes from modeIndex once
     * node 9 has run tapThreshold ticks.
     */
    private int pendingChoice;
    /**
     * Roulette symbol shown, 0 to 5, which is step % 6. drawRoulette maps it to an image and an
     * offset pair.
     */
    private int animIndex;
    private int round;
    private int tieCount;
    /**
     * True when the current steal round actually moved a token. Paint draws the moving token only
     * then.
     */
    private boolean tokenTaken;
    /**
     * Grows by 50 in every onEvent, so getElapsedTime is fifty times the number of ticks handled.
     */
    private long elapsedTime = 0L;
    /**
     * Zero point passed as both base and offset when the background image 6 is drawn at the
     * origin.
     */
    private int[] currentPos = {0, 0};
    /**
     * Countdown in ticks, decremented once per onEvent down to 0. State 6 and the state 8 exits
     * load it from pauseFrames.
     */
    public int pauseTimer = 0;
    /**
     * Right-cap x returned by drawTextButton for the two quiz buttons in each paint. handleChoice
     * uses it as the right edge of each touch box.
     */
    private int[] buttonPos = new int[2];
    /**
     * Screen position of the quiz selection marker. -999 in x hides it in paint, and setPhase(10)
     * sets both coordinates to -999.
     */
    private int[] selectionPos = new int[2];
    /**
     * Category index currently selected on the card. It wraps over TrackPack.getCount() in
     * handleListInput.
     */
    private int selectedIndex = 0;
    // per node: x, y, target x, target y, vel x, vel y, accel x, accel y, ticks, duration, motion mode
    private int[][] nodes = new int[16][];
    /**
     * Ticks node 8 must run in quiz phase 16 before the result is sent.
     */
    private int timeout = 100;
    /**
     * Tick waits read through hasElapsed against a node's counter. These four values are the only
     * delays used, from 10 ticks up to the 50 of moveThreshold.
     */
    private int moveThreshold = 50;
    private int holdThreshold = 25;
    private int tapThreshold = 10;

    /**
     * Allocates every node with all fields 0. Each node starts at (0,0) in mode 0 with target
     * (0,0) and no duration, so it stays still until it is primed.
     */
    public MenuScreen() {
        for (int i = 0; i < 16; i++) {
            nodes[i] = new int[11];
        }
    }

    /**
     * Draws a button from three frames of sprite 5: a left cap at x - frameW, middle frames across
     * the text width, and a right cap. The width is the smallest multiple of frameW strictly above
     * the text width. For example, text 45 wide with frameW 10 gives totalW 50 and margin 2.
     * Middle frames are drawn at x, x+10, …, x+40, the cap at x+50, and x+50 is returned.
     */
    private int drawButton(CanvasGraphics g, String text, int x, int y) {
        Sprite sprite = GameTables.images[5];
        int halfH = sprite.getHeight() / 2;
        int frameW = sprite.getFrameWidth(0);
        int textW = GameTables.sprites[2].measureBytes(GameTables.sprites[2].encodeText(text));
        int totalW = (textW + frameW) / frameW * frameW;
        int margin = (totalW - textW) >> 1;
        int i = -frameW;
        sprite.drawFrame(g, x + i, y + halfH, 0, 2);
        for (i += frameW; i < totalW; i += frameW) {
            sprite.drawFrame(g, x + i, y + halfH, 1, 2);
        }
        sprite.drawFrame(g, x + i, y + halfH, 2, 2);
        int textY = halfH + layout[93];
        GameTables.sprites[2].drawText(g, text, x + margin, y + textY, 2);
        return x + i;
    }

    /**
     * Same width rule as drawButton without drawing. The two caps are not included, so the drawn
     * button extends frameW beyond each side.
     */
    private int buttonWidth(String text) {
        int frameW = GameTables.images[5].getFrameWidth(0);
        int textW = GameTables.sprites[2].measureBytes(GameTables.sprites[2].encodeText(text));
        return (textW + frameW) / frameW * frameW;
    }

    /**
     * Moves a node at once without touching its target, mode or counter.
     */
    private void setPosition(int idx, int x, int y) {
        nodes[idx][0] = x;
        nodes[idx][1] = y;
    }

    /**
     * Switches the node to mode 2, where stepNode adds acceleration to velocity and then velocity
     * to position each tick. The counter is zeroed so hasElapsed and isMotionDone measure from
     * this call.
     */
    private void startMotion(int idx, int accelX, int accelY, int velX, int velY, int duration) {
        int[] node = nodes[idx];
        node[8] = 0;
        node[9] = duration;
        node[10] = 2;
        node[4] = velX;
        node[5] = velY;
        node[6] = accelX;
        node[7] = accelY;
    }

    /**
     * Teleports a node to a two-element position array; the motion fields are left as they are.
     */
    private void copyPosition(int idx, int[] pos) {
        nodes[idx][0] = pos[0];
        nodes[idx][1] = pos[1];
    }

    /**
     * Shared layout for message screens: header with findFreeCell() and round, the selected card
     * at node 0, and a text button at node 3.
     */
    private void drawCardScreen(CanvasGraphics g, int textId) {
        drawHeader(g, findFreeCell(), round);
        drawCard(g, cells[0], selectedIndex, nodes[0][0], nodes[0][1], true, true, false, true);
        drawTextButton(g, textId, nodes[3][0], nodes[3][1]);
    }

    /**
     * Draws the roulette frame at node 9 and the symbol for animIndex on top. With blink set, the
     * symbol is hidden when node 9's counter mod 4 is 2 or 3. If the symbol's image is not loaded,
     * image 11 is drawn with anchor 3 at layout[62 + 2*animIndex] instead; for animIndex 4 that is
     * layout[70], layout[71].
     */
    private void drawRoulette(CanvasGraphics g, boolean blink) {
        int[] offset = new int[2];
        int imageId = -1;
        int x = nodes[9][0];
        int y = nodes[9][1];
        GameTables.images[34].draw(g, x, y, 0);
        if (!(blink && nodes[9][8] % 4 > 1)) {
            if (animIndex == 0) {
                imageId = 28;
                offset[0] = layout[52];
                offset[1] = layout[53];
            } else if (animIndex == 1) {
                imageId = 32;
                offset[0] = layout[50];
                offset[1] = layout[51];
            } else if (animIndex == 2) {
                imageId = 31;
                offset[0] = layout[58];
                offset[1] = layout[59];
            } else if (animIndex == 3) {
                imageId = 30;
                offset[0] = layout[56];
                offset[1] = layout[57];
            } else if (animIndex == 4) {
                imageId = 29;
                offset[0] = layout[60];
                offset[1] = layout[61];
            } else if (animIndex == 5) {
                imageId = 33;
                offset[0] = layout[54];
                offset[1] = layout[55];
            }
            int anchor;
            if (GameTables.images[imageId] == null) {
                offset[0] = layout[animIndex * 2 + 62 + 0];
                offset[1] = layout[animIndex * 2 + 62 + 1];
                imageId = 11;
                anchor = 3;
            } else {
                anchor = 0;
            }
            GameTables.images[imageId].draw(g, x + offset[0], offset[1] + y, anchor);
        }
    }

    /**
     * textLines receives the number of lines the encoded text takes at the given width, not a
     * pixel width. handleListInput() uses it as the scroll limit.
     */
    public static void setText(String text, int width, int fontIndex) {
        // wrapBytes wraps the encoded bytes at the given pixel width. drawCard calls this on every
        // text-mode paint, so textBytes and textLines always follow the card being drawn.
        textBytes = GameTables.sprites[fontIndex].encodeText(text);
        textLines = GameTables.sprites[fontIndex].wrapBytes(textBytes, width);
    }

    /**
     * Quiz sub-phase switch for size 31, where each case primes the nodes the phase shows and
     * paint picks its layout from phase. Phase 10 resets the counters and hides the marker. Phase
     * 11 shows the value, and phase 12 brings in the two choice buttons at nodes 13 and 14. Phases
     * 13 and 15 judge an answer, phase 14 starts the second question, and phase 16 shows the
     * result.
     */
    private void setPhase(int newPhase) {
        int oldPhase = phase;
        phase = (byte) newPhase;
        switch (newPhase) {
            case 10: {
                choiceCount = 0;
                focusIndex = 0;
                roundsPlayed = 0;
                selectionPos[1] = -999;
                selectionPos[0] = -999;
                messageId = 69;
                exitLeft(9);
                exitLeft(10);
                enterFromRight(0, 0, 0);
                enterFromRight(3, centeredTextX(messageId), layout[37]);
                SoundManager.playSound(11);
                break;
            }

            case 11:
                exitLeft(3);
                countdown = 100;
                title = " " + TrackPack.formatValue(cells[0], selectedIndex) + " ";
                enterFromTop(5, centeredNumberX(countdown), layout[41]);
                enterFromBottom(8, centeredTitleX(title), layout[43]);
                SoundManager.playSound(11);
                break;

            case 12:
                messageId = 101;
                secondaryMessageId = modeIndex() + 76;
                exitLeft(5);
                exitLeft(8);
                enterFromRight(3, centeredTextX(messageId), layout[37]);
                enterFromRight(4, centeredTextX(secondaryMessageId), layout[39]);
                enterFromRight(13, TrumpsGame.centerX / 2, layout[45]);
                enterFromRight(14, TrumpsGame.centerX / 2, layout[47]);
                SoundManager.playSound(11);
                break;

            case 13:
            case 15: {
                timer = 0;
                // Phase 13 compares cells 1 and 0, and phase 15 compares cells 2 and 1, always in
                // the selected category. roundsPlayed counts the rounds, and phase 16 paint
                // uses it to pick the card shown.
                int card = newPhase == 13 ? 0 : 1;
                correct = false;
                roundsPlayed++;

                // Equal values count as correct for either button, since one test uses <= and the
                // other >=. For example, values 40 then 55 make focus 0 correct and focus 1 wrong.
                if (focusIndex == 1 && TrackPack.readValue(cells[card + 1], selectedIndex) <= TrackPack.readValue(cells[card], selectedIndex)) {
                    correct = true;
                } else if (focusIndex == 0 && TrackPack.readValue(cells[card + 1], selectedIndex) >= TrackPack.readValue(cells[card], selectedIndex)) {
                    correct = true;
                }

                if (correct) {
                    choiceCount++;
                    hintId = 85;
                    // On a correct answer, the hint, a new counter at node 10 and the card's exit
                    // are set up, and updateQuiz then animates a token into the counter.
                    enterFromRight(8, centeredTextX(hintId), layout[43]);
                    exitLeft(0);
                    exitLeft(3);
                    exitLeft(4);
                    enterFromLeft(10, layout[74], layout[75]);
                    SoundManager.playSound(11);
                    break;
                }
                // A wrong answer jumps straight to the result. phase becomes 16 inside this call,
                // so updateQuiz never runs the 13/15 token steps.
                setPhase(16);
                break;
            }

            case 14:
                // delay is the count shown by node 10's counter. The token animated in phase 13
                // was aimed at slot delay, so the increment here makes the drawn count include it.
                delay++;
                secondaryMessageId = modeIndex() + 76;
                enterFromRight(4, centeredTextX(secondaryMessageId), layout[39]);
                exitRight(8);
                break;

            case 16:
                // One correct answer gives text 105, two give 106, and any other count gives 104.
                if (choiceCount == 1) {
                    messageId = 105;
                } else if (choiceCount == 2) {
                    messageId = 106;
                } else {
                    messageId = 104;
                }
                hintId = (correct) ? 85 : 86;
                exitLeft(4);
                exitLeft(13);
                exitLeft(14);
                enterFromRight(3, centeredTextX(messageId), layout[37]);
                enterFromRight(8, centeredTextX(hintId), layout[43]);
                enterFromRight(0, 0, 0);
                SoundManager.playSound(11);
                break;

            default:
                break;
        }
    }

    /**
     * The target is (x, y), and the start is straight below: y plus twice the screen height plus a
     * random extra, so nodes entering together arrive at different moments.
     */
    private void enterFromBottom(int idx, int x, int y) {
        setTarget(idx, x, y);
        nodes[idx][0] = x;
        nodes[idx][1] = TrumpsGame.screenHeight * 2 + y + TrumpsGame.randomInt(TrumpsGame.screenHeight * 2);
    }

    /**
     * A node primed by setTarget has duration 0, so this is true at once. Only nodes started with
     * startMotion make it wait.
     */
    private boolean isMotionDone(int idx) {
        return nodes[idx][8] >= nodes[idx][9];
    }

    /**
     * A negative id draws nothing and returns -1, which is how hintId = -1 or an unknown
     * resultTextId hides a button.
     */
    private int drawTextButton(CanvasGraphics g, int textId, int x, int y) {
        return textId < 0 ? -1 : drawButton(g, TrumpsGame.getText(textId), x, y);
    }

    /**
     * Centres the text span without caps. For example, screen 240 and span 50 give 95, with the
     * caps drawn from 85 to 155.
     */
    private int centeredButtonX(String text) {
        return (TrumpsGame.screenWidth - buttonWidth(text)) >> 1;
    }

    /**
     * Only id 2 assigns a table; any other id leaves layout as it was.
     */
    public static void selectLayout(int layoutId) {
        switch (layoutId) {
            case 2:
                layout = layoutNormal;
                layout = layoutLarge;
                break;
            default:
                break;
        }
    }

    /**
     * Puts the node in easing mode toward (x, y), leaving its current position as the start. The
     * counter and duration are zeroed so later waits count from here.
     */
    private void setTarget(int idx, int x, int y) {
        nodes[idx][2] = x;
        nodes[idx][3] = y;
        nodes[idx][10] = 0;
        nodes[idx][9] = 0;
        nodes[idx][8] = 0;
    }

    /**
     * Draws two score boxes of image 20 over image 19: the right one with label 82 to its left and
     * the round number, the left one with label 81 and the score.
     */
    private void drawHeader(CanvasGraphics g, int score, int round) {
        TextRenderer font = GameTables.sprites[2];
        int[] origin = {0, 0};
        int[] offset = new int[2];
        int labelW = font.measureBytes(font.encodeText(TrumpsGame.getText(82)));
        drawImage(g, 19, origin, origin);
        int rightX = offset[0] = TrumpsGame.screenWidth - GameTables.images[20].getWidth();
        offset[1] = 1;
        drawImage(g, 20, origin, offset);
        offset[0] = offset[0] - labelW - 3;
        offset[1] = layout[29];
        drawLabel(g, 82, 2, origin, offset, 0);
        if (TrumpsGame.screenWidth > 240) {
            offset[0] = TrumpsGame.screenWidth - GameTables.images[20].getWidth() / 2 - 2;
        } else {
            offset[0] = layout[26];
        }
        // This x wins, so the round number is centred on the right box with anchor 3. The values
        // assigned to offset[0] just above are replaced.
        offset[0] = GameTables.images[20].getWidth() / 2 + rightX;
        offset[1] = layout[27];
        drawString(g, "" + round, 2, origin, offset, 3);
        offset[1] = 1;
        offset[0] = 1;
        drawImage(g, 20, origin, offset);
        offset[0] = layout[34];
        offset[1] = layout[35];
        drawLabel(g, 81, 2, origin, offset, 0);
        offset[0] = layout[32];
        offset[1] = layout[33];
        drawString(g, "" + score, 2, origin, offset, 3);
    }

    /**
     * x is ignored; the button is always centred horizontally.
     */
    private int drawCenteredTextButton(CanvasGraphics g, int textId, int x, int y) {
        TrumpsGame.getText(textId);
        return drawTextButton(g, textId, centeredTextX(textId), y);
    }

    private int centeredTitleX(String text) {
        return centeredButtonX(text);
    }

    /**
     * Target (x, y), with the start between two and four screen widths to the left of x.
     */
    private void enterFromLeft(int idx, int x, int y) {
        setTarget(idx, x, y);
        nodes[idx][0] = x - TrumpsGame.screenWidth * 2 - TrumpsGame.randomInt(TrumpsGame.screenWidth * 2);
        nodes[idx][1] = y;
    }

    private void drawMessageScreen(CanvasGraphics g) {
        drawCardScreen(g, messageId);
    }

    /**
     * Draws image 25 at the node and count tokens of image 24 on it, token i at counterOffsetX(i)
     * and y offset layout[79]. A count of 0 draws only the base.
     */
    private void drawCounter(CanvasGraphics g, int idx, int count) {
        GameTables.images[25].draw(g, nodes[idx][0], nodes[idx][1], 0);
        for (int i = 0; i < count; i++) {
            GameTables.images[24].draw(g, nodes[idx][0] + counterOffsetX(i), nodes[idx][1] + layout[79], 0);
        }
    }

    /**
     * Quiz update, run each tick from onEvent in state 11 with size 31. Nodes 13 and 14, the two
     * choice buttons, are stepped here rather than in onEvent.
     */
    private void updateQuiz() {
        stepNode(13);
        stepNode(14);
        switch (phase) {
            case 10: {
                // Read before handleListInput: a confirm clears key state, so the list code cannot
                // also act on the same press.
                boolean confirmed = isConfirmed();
                handleListInput();
                if (confirmed) setPhase(11);
                break;
            }

            case 11:
                // Waits until the value node 5, which entered from the top in phase 11, has run 50
                // ticks.
                if (hasElapsed(5, moveThreshold)) setPhase(12);
                break;

            case 12:
                if (hasElapsed(3, holdThreshold) && handleChoice()) setPhase(13);
                break;

            case 13:
            case 15:
                // Three timed sub-steps keyed by timer, which setPhase zeroed. Node 10's counter
                // started with enterFromLeft(10) on a correct answer.
                stepNode(12);
                switch (timer) {
                    case 0:
                        if (hasElapsed(10, holdThreshold)) {
                            // After 25 ticks the card slides back in from the left, now showing
                            // the next card because paint switches cells on timer > 0.
                            enterFromLeft(0, 0, 0);
                            timer++;
                        }
                        return;
                    case 1:
                        if (hasElapsed(10, moveThreshold)) {
                            // The token node 12 starts at the marker's place and eases to the next
                            // free slot of counter 10, at index delay.
                            copyPosition(12, selectionPos);
                            setTarget(12, nodes[10][0] + counterOffsetX(delay), nodes[10][1] + layout[79]);
                            timer++;
                        }
                        return;
                    case 2:
                        // The marker follows the token, so it looks like one object flying into
                        // the counter.
                        selectionPos[0] = nodes[12][0];
                        selectionPos[1] = nodes[12][1];
                        if (hasElapsed(12, moveThreshold)) {
                            exitLeft(10);
                            exitLeft(12);
                            // 13 becomes 14, the next question, and 15 becomes 16, the result.
                            // timer goes to 3 so none of these steps run again.
                            setPhase(phase + 1);
                            timer++;
                        }
                        return;
                    default:
                        return;
                }

            case 14:
                if (hasElapsed(3, holdThreshold) && handleChoice()) setPhase(15);
                break;

            case 16:
                // After node 8 has run timeout ticks, state, category and score go out through
                // slots before state 4.
                if (hasElapsed(8, timeout)) {
                    TrumpsGame.clearKeyState();
                    clearSlots();
                    slots[0] = state;
                    slots[1] = (byte) selectedIndex;
                    slots[2] = (byte) choiceCount;
                    board.setData(slots);
                    changeState(4);
                }
                break;

            default:
                break;
        }
    }

    private void exitLeft(int idx) {
        // Starts moving right with speed 10 plus randomInt(5) and accelerates left by 5 plus
        // randomInt(4) per tick for 30 ticks. With both random parts 0, the net shift after 30
        // ticks is 30·10 − 5·(1+…+30) = −2025 pixels.
        startMotion(idx, -5 - TrumpsGame.randomInt(4), 0, TrumpsGame.randomInt(5) + 10, 0, 30);
    }

    /**
     * Token steal for size 41 in state 11 (or 42 in state 3). Each step waits holdThreshold ticks
     * on node 11's counter and zeroes it, so the three waits are measured one after another.
     */
    private void updateSteal() {
        switch (timer) {
            case 0:
                if (hasElapsed(11, holdThreshold)) {
                    tokenTaken = false;
                    // When ready, one token moves from the speed counter (layout[76]/[77]) to the
                    // delay counter (layout[74]/[75]). Otherwise the reverse happens. Nothing
                    // moves if the giving counter is empty.
                    if (ready && speed > 0) {
                        setPosition(12, layout[76] + counterOffsetX(speed), layout[77] + layout[79]);
                        // The target is the receiving counter's next free slot, index delay, which
                        // the increment in the next step fills.
                        setTarget(12, layout[74] + counterOffsetX(delay), layout[75] + layout[79]);
                        speed--;
                        tokenTaken = true;
                    } else if (!ready && delay > 0) {
                        setPosition(12, layout[74] + counterOffsetX(delay), layout[75] + layout[79]);
                        setTarget(12, layout[76] + counterOffsetX(speed), layout[77] + layout[79]);
                        delay--;
                        tokenTaken = true;
                    }
                    nodes[11][8] = 0;
                    timer++;
                }
                break;

            case 1:
                if (ready && tokenTaken)
                    stepNode(12);
                else if (!ready && tokenTaken)
                    stepNode(12);
                if (hasElapsed(11, holdThreshold)) {
                    if (ready && tokenTaken) {
                        // The receiving count grows only after the flight, so paint does not show
                        // the token twice. If nothing moved, hint 107 appears instead.
                        delay++;
                    } else if (!ready && tokenTaken) {
                        speed++;
                    } else {
                        hintId = 107;
                        enterFromRight(8, centeredTextX(hintId), layout[43]);
                    }
                    exitRight(11);
                    nodes[11][8] = 0;
                    timer++;
                }
                break;

            case 2:
                if (hasElapsed(11, holdThreshold)) {
                    // When ready, the result goes out through slots; otherwise finished is set.
                    // Both paths then go to state 4.
                    if (ready) {
                        clearSlots();
                        slots[0] = state;
                        board.setData(slots);
                    } else {
                        finished = true;
                    }
                    changeState(4);
                }
                break;

            default:
                break;
        }
    }

    private void exitRight(int idx) {
        // Mirror of exitLeft: a short move left, then acceleration to the right for 30 ticks.
        startMotion(idx, TrumpsGame.randomInt(4) + 5, 0, -10 - TrumpsGame.randomInt(5), 0, 30);
    }

    /**
     * Maps a result code from buffer[6] to a message id: 3 to 67, and 21, 31, 41, 51, 61, 71 to 70
     * plus an offset. Any other code gives -1, which hides the button.
     */
    private int resultTextId(int id) {
        int textId;
        switch (id) {
            case 3:
                textId = 67;
                break;
            case 21:
                textId = 70 + 0;
                break;
            case 31:
                textId = 70 + 2;
                break;
            case 41:
                textId = 70 + 4;
                break;
            case 51:
                textId = 70 + 1;
                break;
            case 61:
                textId = 70 + 5;
                break;
            case 71:
                textId = 70 + 3;
                break;
            default:
                textId = -1;
                break;
        }
        return textId;
    }

    /**
     * Showdown timeline. Each sequenceStep waits on node 15's tick counter and zeroes it before
     * moving on, so every wait is measured from the previous step.
     */
    private void updateShowdown() {
        // Nodes 0 and 1 are the two cards and node 3 the message. Node 15 is only a clock whose
        // counter every step reads.
        stepNode(15);
        stepNode(0);
        stepNode(1);
        stepNode(3);
        switch (sequenceStep) {
            case 0:
                setPosition(0, 0, 0);
                // stepNode increments before this check, and enterState(5) zeroed the counter, so
                // the sound plays on the first tick only.
                if (nodes[15][8] == 1) SoundManager.playSound(7);
                if (!hasElapsed(15, 15)) break;
                nodes[15][8] = 0;
                sequenceStep++;
                break;

            case 1:
                if (!hasElapsed(15, 30)) break;
                nodes[15][8] = 0;
                // Node 15 now has a duration of 20, and drawShowdown flashes white once its ticks
                // exceed 20 - 5 in step 2.
                nodes[15][9] = 20;
                exitLeft(0);
                // Fixes the leftward acceleration at 5, dropping the random part exitLeft chose;
                // the random start speed is kept.
                nodes[0][6] = -5;
                sequenceStep++;
                break;

            case 2:
                if (!hasElapsed(15, 20)) break;
                nodes[15][8] = 0;
                sequenceStep++;
                break;

            case 3:
                if (!hasElapsed(15, 10)) break;
                nodes[15][8] = 0;
                sequenceStep++;
                // After 75 ticks in all, the opponent card enters from the right.
                enterFromRight(1, 0, 0);
                SoundManager.playSound(11);
                break;

            case 4:
                if (!hasElapsed(15, 40)) break;
                nodes[15][8] = 0;
                sequenceStep++;
                exitRight(1);
                nodes[1][6] = 5;
                break;

            case 5:
                if (!hasElapsed(15, 10)) break;
                nodes[15][8] = 0;
                sequenceStep++;
                break;

            case 6: {
                if (!hasElapsed(15, 10)) break;
                // Both cards are placed one and a half screen widths out on each side and fall
                // inward from rest at 15 px per tick² for 40 ticks.
                int[] leftStart = new int[]{-(TrumpsGame.screenWidth * 3) / 2, 0};
                int[] rightStart = new int[]{TrumpsGame.screenWidth * 3 / 2, 0};
                copyPosition(0, leftStart);
                copyPosition(1, rightStart);
                startMotion(0, 15, 0, 0, 0, 40);
                startMotion(1, -15, 0, 0, 0, 40);
                // Message 90 when threshold matches state, 92 when threshold is 2, 91 otherwise.
                if (threshold == state) {
                    messageId = 90;
                } else if (threshold == 2) {
                    messageId = 92;
                } else {
                    messageId = 91;
                }
                enterFromBottom(3, centeredTextX(messageId), layout[37]);
                sequenceStep++;
                SoundManager.playSound(11);
                break;
            }

            case 7:
                // Waits on position rather than time. For example, with screen width 240, node 1
                // starts at 360 and is at 360 − 15·k(k+1)/2 after k ticks, so it passes 0 on tick
                // 7 (−60).
                if (nodes[1][0] < 0) {
                    nodes[15][8] = 0;
                    sequenceStep++;
                    SoundManager.playSound(7);
                }
                break;

            case 8:
                if (!hasElapsed(15, 50)) break;
                nodes[15][8] = 0;
                // Sound 9 when threshold matches state, otherwise sound 10, on the tick the
                // 50-tick wait ends.
                if (threshold == state)
                    SoundManager.playSound(9);
                else {
                    SoundManager.playSound(10);
                }
                sequenceStep++;
                break;

            case 9:
                if (!hasElapsed(15, 20)) break;
                // Stays at this step; onEvent reads sequenceDone and leaves the state.
                sequenceDone = true;
                break;

            default:
                break;
        }
    }

    /**
     * Left offset that centres text in font 1 within the first frame width of image 8.
     */
    private int centeredInCard(String text) {
        TextRenderer font = GameTables.sprites[1];
        int w = font.measureBytes(font.encodeText(text));
        return (GameTables.images[8].getFrameWidth(0) - w) >> 1;
    }

    /**
     * Writes the x that centres the image on screen into layout[layoutIndex] of the active table.
     * Nothing is written when the image is not loaded. onPaint calls it every frame.
     */
    public static void centerImageX(int imageId, int layoutIndex) {
        if (GameTables.images[imageId] != null) {
            layout[layoutIndex + 0] = (short) ((TrumpsGame.screenWidth - GameTables.images[imageId].getWidth()) >> 1);
        }
    }

    /**
     * Target (x, y), with the start between two and four screen widths to the right of x.
     */
    private void enterFromRight(int idx, int x, int y) {
        setTarget(idx, x, y);
        nodes[idx][0] = TrumpsGame.screenWidth * 2 + x + TrumpsGame.randomInt(TrumpsGame.screenWidth * 2);
        nodes[idx][1] = y;
    }

    /**
     * Renders the showdown step chosen by sequenceStep, using node 15's tick counter for blinks and
     * delays.
     */
    private void drawShowdown(CanvasGraphics g) {
        byte playerCard;
        byte enemyCard;
        // buffer[2] and buffer[3] hold the two cards; state 0 owns buffer[2], and any other state
        // owns buffer[3].
        if (state == 0) {
            playerCard = buffer[2];
            enemyCard = buffer[3];
        } else {
            playerCard = buffer[3];
            enemyCard = buffer[2];
        }
        // buffer[1] is the category, used for both the value text and drawCard.
        String line1 = TrackPack.getAlbum(buffer[1]) + " " + TrackPack.formatValue(playerCard, buffer[1]);
        String line2 = TrackPack.getAlbum(buffer[1]) + " " + TrackPack.formatValue(enemyCard, buffer[1]);
        int[] panelBase = new int[]{0, 0};
        int[] panelOffset = new int[]{0, 0};
        if (GameTables.images[27] != null) {
            GameTables.images[27].getWidth();
        } else {
            short fallbackWidth = layout[84];
        }

        drawImage(g, 6, currentPos, currentPos);
        int ticks = nodes[15][8];
        switch (sequenceStep) {
            case 0:
            case 1:
            case 2:
                // The selected value blinks by passing ticks % 4 < 2 as showSelectedValue, so it
                // is on for two ticks and off for two.
                drawCard(g, playerCard, buffer[1], nodes[0][0], nodes[0][1], true, ticks % 4 < 2, true, true);
                if (sequenceStep > 0) {
                    int width = GameTables.images[26] != null ? GameTables.images[26].getWidth() : layout[84];
                    panelBase[0] = nodes[0][0];
                    panelBase[1] = nodes[0][1];
                    panelOffset[0] = (GameTables.images[8].getWidth() - width) / 2 + layout[0];
                    panelOffset[1] = layout[1] + layout[21];
                    panelOffset[1] += layout[91];
                    drawPanel(g, ticks, 26, TrumpsGame.getText(112), line1, panelBase, panelOffset);
                }
                // White flash for the last ticks of step 2: with the duration of 20 set in step 1,
                // ticks above 15.
                if (sequenceStep == 2 && ticks > nodes[15][9] - 5) {
                    g.setRgb(255, 255, 255);
                    g.fillRect(0, 0, TrumpsGame.screenWidth, TrumpsGame.screenHeight);
                }
                break;

            case 3: {
                if (GameTables.images[35] != null) {
                    GameTables.images[35].draw(g, layout[86], layout[87], 0);
                }
                drawBackground(g);
                int frameIdx;
                // Animation of image 36: nothing up to tick 4, then frames 0 to 3 at two ticks
                // each, holding frame 3 from tick 11.
                if (ticks > 10) {
                    frameIdx = 3;
                } else if (ticks > 8) {
                    frameIdx = 2;
                } else if (ticks > 6) {
                    frameIdx = 1;
                } else if (ticks > 4) {
                    frameIdx = 0;
                } else {
                    frameIdx = -1;
                }
                if (frameIdx >= 0 && GameTables.images[36] != null)
                    GameTables.images[36].drawFrame(g, layout[88], layout[89], frameIdx, 0);
                break;
            }

            case 4:
            case 5: {
                int width = GameTables.images[27] != null ? GameTables.images[27].getWidth() : layout[84];
                panelBase[0] = nodes[1][0];
                panelBase[1] = nodes[1][1];
                panelOffset[0] = (GameTables.images[8].getWidth() - width) / 2 + layout[0];
                panelOffset[1] = layout[1] + layout[21];
                panelOffset[1] += layout[91];
                drawBackground(g);
                if (GameTables.images[35] != null)
                    GameTables.images[35].draw(g, layout[86], layout[87], 0);
                drawCard(g, enemyCard, buffer[1], nodes[1][0], nodes[1][1], false, false, false, true);
                drawPanel(g, ticks, 27, TrumpsGame.getText(113), line2, panelBase, panelOffset);
                break;
            }

            case 6:
            case 7:
                drawBackground(g);
                if (GameTables.images[35] != null)
                    GameTables.images[35].draw(g, layout[86], layout[87], 0);
                // The card drawn second is on top; the player's card is on top when threshold
                // matches state.
                if (threshold == state) {
                    drawCard(g, enemyCard, buffer[1], nodes[1][0], nodes[1][1], false, false, false, true);
                    drawCard(g, playerCard, buffer[1], nodes[0][0], nodes[0][1], false, false, false, true);
                    break;
                }
                drawCard(g, playerCard, buffer[1], nodes[0][0], nodes[0][1], false, false, false, true);
                drawCard(g, enemyCard, buffer[1], nodes[1][0], nodes[1][1], false, false, false, true);
                break;

            case 8:
            case 9:
                // The first three ticks of steps 8 and 9 fill the screen: white on screens up to
                // 240×320, colour 0 on larger ones.
                if (ticks < 3) {
                    if ((TrumpsGame.screenWidth <= 240) && (TrumpsGame.screenHeight <= 320))
                        g.setRgb(255, 255, 255);
                    else
                        g.setColor(0);
                    g.fillRect(0, 0, TrumpsGame.screenWidth, TrumpsGame.screenHeight);
                    break;
                }
                if (GameTables.images[35] != null) {
                    GameTables.images[35].draw(g, layout[86], layout[87], 0);
                }
                if (threshold == state) {
                    // Only the card matching the outcome is drawn, full size at the origin.
                    drawCard(g, playerCard, buffer[1], 0, 0, true, true, true, true);
                } else {
                    drawCard(g, enemyCard, buffer[1], 0, 0, true, true, true, true);
                }
                // The result panel blinks on node 3's counter, visible when it is 4 to 8 mod 9.
                if (nodes[3][8] % 9 > 3) {
                    int width = GameTables.images[27] != null ? GameTables.images[27].getWidth() : layout[84];
                    panelBase[1] = 0;
                    panelBase[0] = 0;
                    panelOffset[0] = TrumpsGame.centerX - width / 2;
                    panelOffset[1] = nodes[3][1];
                    drawPanel(g, ticks, 27, TrumpsGame.getText(messageId), null, panelBase, panelOffset);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Counts rows of pitch layout[23] + rowSpacing from the list top while the next row stays
     * above both the screen limit and the card's bottom limit. The count is at least 1 and capped
     * at 5. For example, top 100, pitch 40 and limits 260 and 300 give 140, 180, 220 and 260; the
     * loop stops at 260, so 4 rows.
     */
    public static int countVisibleRows() {
        if (GameTables.sprites != null) {
            int ty = layout[1] + layout[21];
            int bottom = TrumpsGame.screenHeight - GameTables.sprites[TrumpsGame.fontIndex()].getLineHeight()
                    - GameTables.frameSizes[8] - layout[23] * 3 / 2;
            int cardBottom = layout[1] + GameTables.images[8].getHeight();
            int limit = bottom - rowSpacing;
            int cardLimit = cardBottom - (layout[23] + rowSpacing);
            int count = 0;
            do {
                count++;
                // The count also stops at TrackPack.getCount(), so a short category list never
                // gets empty rows.
                ty += layout[23] + rowSpacing;
            } while (ty < limit && ty < cardLimit && count < TrackPack.getCount());
            return count > 5 ? 5 : count;
        }
        // 0 means the sprites are not loaded yet.
        return 0;
    }

    private void enterFromTop(int idx, int x, int y) {
        setTarget(idx, x, y);
        nodes[idx][0] = x;
        // Target (x, y), with the start between two and four screen heights above y.
        nodes[idx][1] = y - TrumpsGame.screenHeight * 2 - TrumpsGame.randomInt(TrumpsGame.screenHeight * 2);
    }

    /**
     * The counter rises on every call, even after a positive duration is passed. From then on the
     * node no longer moves, so it freezes where its motion ended.
     */
    private boolean stepNode(int idx) {
        int[] node = nodes[idx];
        node[8]++;
        if (node[9] > 0 && node[8] > node[9]) {
            return true;
        }

        switch (node[10]) {
            case 0: {
                // ease halfway towards the target each tick
                int aimX = node[2] + (node[0] < node[2] ? 1 : -1);
                int aimY = node[3] + (node[1] < node[3] ? 1 : -1);
                node[0] += (aimX - node[0]) / 2;
                node[1] += (aimY - node[1]) / 2;
                return Math.abs(node[0] - node[2]) <= 1 && Math.abs(node[1] - node[1]) <= 1;
            }

            case 2:
                // Velocity is updated before position, so the first tick already moves by velocity
                // plus acceleration.
                node[4] += node[6];
                node[5] += node[7];
                node[0] += node[4];
                node[1] += node[5];
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Token collection for size 51 in state 11 (or 52 in state 3), timed by node 9's counter,
     * which each step zeroes. When ready, tokens rise from below into the delay counter; otherwise
     * they drop from above into the speed counter.
     */
    private void updateCollect() {
        switch (timer) {
            case 0:
                if (hasElapsed(9, holdThreshold)) {
                    if (ready) {
                        enterFromBottom(12, layout[74] + counterOffsetX(delay), layout[75] + layout[79]);
                    } else {
                        enterFromTop(12, layout[76] + counterOffsetX(speed), layout[77] + layout[79]);
                    }
                    nodes[9][8] = 0;
                    timer++;
                }
                break;

            case 1:
                stepNode(12);
                if (hasElapsed(9, holdThreshold)) {
                    if (ready) {
                        delay++;
                        enterFromBottom(12, layout[74] + counterOffsetX(delay), layout[75] + layout[79]);
                    } else {
                        speed++;
                        enterFromTop(12, layout[76] + counterOffsetX(speed), layout[77] + layout[79]);
                    }
                    nodes[9][8] = 0;
                    // A round adds two tokens unless either count reaches 9 after the first. For
                    // example, delay 7 goes to 8 here and 9 in step 2, while delay 8 reaches 9
                    // here and skips straight to the finish.
                    if (delay != 9 && speed != 9) {
                        timer++;
                        break;
                    }
                    timer = 3;
                }
                break;

            case 2:
                stepNode(12);
                if (hasElapsed(9, holdThreshold)) {
                    if (ready) {
                        delay++;
                    } else {
                        speed++;
                    }
                    nodes[9][8] = 0;
                    timer++;
                }
                break;

            case 3:
                if (hasElapsed(9, holdThreshold)) {
                    // When ready, the result goes out through slots; otherwise finished is set.
                    // Both paths then go to state 4.
                    if (ready) {
                        clearSlots();
                        slots[0] = state;
                        board.setData(slots);
                    } else {
                        finished = true;
                    }
                    changeState(4);
                }
                break;

            default:
                break;
        }
    }

    private void exitDown(int idx) {
        // Starts moving up at 10 plus randomInt(5) and accelerates downward by 5 plus randomInt(4)
        // per tick for 30 ticks.
        startMotion(idx, 0, TrumpsGame.randomInt(4) + 5, 0, -10 - TrumpsGame.randomInt(5), 30);
    }

    private int textButtonWidth(int textId) {
        return buttonWidth(TrumpsGame.getText(textId));
    }

    /**
     * Category pick for size 61 in state 11, with each timed step waiting tapThreshold ticks on
     * node 9's counter, which it zeroes.
     */
    private void updatePick() {
        switch (timer) {
            case 0:
                if (hasElapsed(9, tapThreshold)) {
                    exitLeft(9);
                    exitLeft(10);
                    exitLeft(3);
                    // The card is parked three screen widths to the right, and its target is set
                    // to the same point so easing keeps it there until it enters.
                    setPosition(0, TrumpsGame.screenWidth * 3, 0);
                    setTarget(0, TrumpsGame.screenWidth * 3, 0);
                    nodes[9][8] = 0;
                    timer++;
                }
                break;

            case 1:
                if (hasElapsed(9, tapThreshold)) {
                    enterFromRight(0, 0, 0);
                    messageId = 109;
                    enterFromRight(3, centeredTextX(messageId), layout[37]);
                    nodes[9][8] = 0;
                    timer++;
                    // Values stay hidden while the player chooses.
                    valuesShown = false;
                }
                break;

            case 2: {
                boolean confirmed = isConfirmed();
                // When buffer[0] is 2 the category is taken from buffer[1] and list input is
                // ignored, though a confirm still advances.
                if (buffer[0] == 2) {
                    selectedIndex = buffer[1];
                } else {
                    handleListInput();
                }
                if (confirmed) {
                    valuesShown = true;
                    nodes[9][8] = 0;
                    timer++;
                }
                break;
            }

            case 3:
                if (hasElapsed(9, tapThreshold)) {
                    clearSlots();
                    slots[0] = state;
                    slots[1] = (byte) selectedIndex;
                    board.setData(slots);
                    changeState(4);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Centres the button span of a text id. For example, screen 240 and span 60 give 90.
     */
    private int centeredTextX(int textId) {
        return (TrumpsGame.screenWidth - textButtonWidth(textId)) >> 1;
    }

    /**
     * Returns true once a choice is confirmed, moving focusIndex in the meantime. With
     * AppSettings.debug set, a tap on an unfocused button focuses it and a tap on the focused one
     * confirms.
     */
    private boolean handleChoice() {
        if (AppSettings.debug) {
            boolean[] hits = new boolean[2];
            for (int i = 0; i < 2; i++) {
                hits[i] = false;
                int x = nodes[i + 13][0];
                int y = nodes[i + 13][1];
                int frameW = GameTables.images[5].getFrameWidth(0);
                int buttonH = GameTables.images[5].getHeight();
                // The box runs from the left cap at x - frameW to buttonPos[i] + frameW, the end
                // of the right cap drawn in the last paint.
                if (TrumpsGame.hitTest(x - frameW, y, frameW + buttonPos[i], buttonH + y)) {
                    if (focusIndex == i) return true;
                    focusIndex = i;
                }
            }
        }

        if (TrumpsGame.isBitSet(1) || TrumpsGame.isBitSet(6)) {
            TrumpsGame.clearKeyState();
            // Keys 1 and 6 toggle the focus between the two buttons.
            focusIndex = (focusIndex + 1) % 2;
            SoundManager.playSound(4);
        }

        // Recomputed on every call, so the marker tracks the buttons while they slide. It sits two
        // and a half token widths left of node 14, centred vertically on the focused button.
        selectionPos[0] = nodes[14][0] - GameTables.images[24].getWidth() * 5 / 2;

        if (focusIndex == 0)
            selectionPos[1] = nodes[13][1] + (GameTables.images[5].getHeight() - GameTables.images[24].getHeight()) / 2;
        else
            selectionPos[1] = nodes[14][1] + (GameTables.images[5].getHeight() - GameTables.images[24].getHeight()) / 2;

        if (TrumpsGame.isBitSet(8)) {
            TrumpsGame.clearKeyState();
            SoundManager.playSound(3);
            return true;
        }

        return false;
    }

    /**
     * The number is used as a text id, just as paint draws it with drawTextButton.
     */
    private int centeredNumberX(int textId) {
        return centeredTextX(textId);
    }

    /**
     * Turns touch and keys into four intents (next, previous, enter, leave) plus an optional
     * tapped row, then applies them: in list mode they move the selection, and in text mode they
     * scroll the artist text. It does nothing in states 5 and 8.
     */
    private void handleListInput() {
        boolean next = false;
        boolean previous = false;
        boolean enter = false;

        if (flags != 5 && flags != 8) {
            int row;
            boolean leave;

            if (AppSettings.debug) {
                int iconHalfW = GameTables.images[17].getWidth() / 2;
                int iconH = GameTables.images[17].getHeight();

                int x = layout[10] + layout[0];
                int y = layout[11] + layout[1];

                // In list mode the toggle icon's box starts half an icon further right, and the
                // text scroll arrows are ignored.
                if (inList) {
                    next = false;
                    x += iconHalfW;
                } else {
                    // drawCard sets these arrow centres only in text mode and resets them to -1
                    // otherwise, so -1 disables the test.
                    if (GameScreen.bottomHitBox[0] != -1) {
                        next = TrumpsGame.hitTest(GameScreen.bottomHitBox[0] - GameScreen.touchHalfW,
                                GameScreen.bottomHitBox[1] - GameScreen.touchHalfH,
                                GameScreen.bottomHitBox[0] + GameScreen.touchHalfW,
                                GameScreen.bottomHitBox[1] + GameScreen.touchHalfH);
                    }
                    if (GameScreen.topHitBox[0] != -1) {
                        previous = TrumpsGame.hitTest(GameScreen.topHitBox[0] - GameScreen.touchHalfW,
                                GameScreen.topHitBox[1] - GameScreen.touchHalfH,
                                GameScreen.topHitBox[0] + GameScreen.touchHalfW,
                                GameScreen.topHitBox[1] + GameScreen.touchHalfH);
                    }
                }

                // A tap on the mode icon sets both intents; only the one that fits the current
                // mode is acted on.
                if (TrumpsGame.hitTest(x, y - iconH * 2, iconHalfW + x, iconH + y)) {
                    leave = true;
                    enter = true;
                } else {
                    leave = false;
                }

                if (dragging) {
                    if (TrumpsGame.dragging) {
                        int rowH = layout[23] + rowSpacing;
                        // Each full row pitch of accumulated drag gives one step, and dragTotalY
                        // is zeroed so the next step needs another full pitch. The direction is
                        // reversed between list and text mode.
                        if (TrumpsGame.dragTotalY > rowH) {
                            if (inList) {
                                next = true;
                            } else {
                                previous = true;
                            }
                        } else if (TrumpsGame.dragTotalY < -rowH) {
                            if (inList) {
                                previous = true;
                            } else {
                                next = true;
                            }
                        }
                        if (previous || next) TrumpsGame.dragTotalY = 0;
                        row = -1;
                    } else {
                        dragging = false;
                        int top = layout[21] + layout[1];
                        int rowH = layout[23] + rowSpacing;
                        // On release, a movement shorter than one row counts as a tap. For
                        // example, top 100, pitch 40 and release y 185 give row 2, counted from
                        // listTop.
                        if (Math.abs(dragStartY - TrumpsGame.pointerY) < rowH) {
                            row = (TrumpsGame.pointerY - top) / rowH;
                        } else {
                            row = -1;
                        }
                    }
                } else {
                    int listW = GameTables.images[15].getWidth();
                    int listH = GameTables.images[15].getHeight() * visibleRows;
                    int listX = layout[20] + layout[0];
                    int listY = layout[21] + layout[1];
                    // A drag can only start inside the list area, the width of image 15 by
                    // visibleRows of its height.
                    if (TrumpsGame.hitTest(listX, listY, listW + listX, listH + listY)) {
                        dragging = true;
                        dragStartY = TrumpsGame.pointerY;
                    }
                    row = -1;
                }
            } else {
                next = false;
                row = -1;
                leave = false;
                previous = false;
            }

            // Key 6 means next and key 1 previous. Key 5 leaves the list, and key 2 enters it from
            // text mode.
            if (TrumpsGame.isBitSet(6)) {
                next = true;
            } else if (TrumpsGame.isBitSet(1)) {
                previous = true;
            }
            if (inList) {
                if (TrumpsGame.isBitSet(5)) {
                    leave = true;
                }
            } else if (TrumpsGame.isBitSet(2)) {
                enter = true;
            }

            // Clears the keys so the same press is not applied again on the next tick.
            if (previous || next || enter || leave) TrumpsGame.clearKeyState();

            if (inList) {
                if (leave) {
                    inList = false;
                    listOffset = 0;
                    SoundManager.playSound(5);
                } else {
                    if (previous) { // scroll up
                        TrumpsGame.clearKeyState();
                        // Wraps backward. For example, with 10 categories and 5 rows, index 0 goes
                        // to 9, and since 9 lies past listBottom the window jumps to 5..9.
                        selectedIndex = (selectedIndex + TrackPack.getCount() - 1) % TrackPack.getCount();
                        if (selectedIndex < listTop) {
                            listTop--;
                            listBottom--;
                        }
                        if (selectedIndex > listBottom) {
                            listBottom = selectedIndex;
                            listTop = listBottom - visibleRows + 1;
                        }
                        SoundManager.playSound(4);
                    }
                    if (next) { // scroll down
                        TrumpsGame.clearKeyState();
                        // Wraps forward; going from the last index to 0 puts 0 above listTop, so
                        // the window returns to 0..visibleRows-1.
                        selectedIndex = (selectedIndex + 1) % TrackPack.getCount();
                        if (selectedIndex > listBottom) {
                            listTop++;
                            listBottom++;
                        }
                        if (selectedIndex < listTop) {
                            listTop = 0;
                            listBottom = visibleRows - 1;
                        }
                        SoundManager.playSound(4);
                    }
                    if (row != -1) {
                        selectedIndex = row + listTop;
                        SoundManager.playSound(4);
                    }
                }
            } else if (enter) {
                inList = true;
                SoundManager.playSound(5);
            } else if (next) { // scroll the card text
                // listOffset stays between 0 and textLines - visibleRows. textLines holds the line
                // count set by setText().
                if (listOffset < textLines - visibleRows)
                    listOffset++;
                SoundManager.playSound(4);
            } else if (previous) {
                if (listOffset > 0)
                    listOffset--;
                SoundManager.playSound(4);
            }
        }
    }

    /**
     * Maps a mode pair, x1 or x2, to a roulette symbol from 0 to 5, or -1 for any other size. For
     * example, size 42 gives 1, so secondaryMessageId becomes 77.
     */
    private int modeIndex() {
        switch (size) {
            case 11:
            case 12:
                return 0;
            case 21:
            case 22:
                return 2;
            case 31:
            case 32:
                return 4;
            case 41:
            case 42:
                return 1;
            case 51:
            case 52:
                return 5;
            case 61:
            case 62:
                return 3;
        }
        return -1;
    }

    /**
     * x of token slot step within a counter. For example, if layout[80] is 18 and layout[78] is
     * 30, slot 3 is at 84.
     */
    private int counterOffsetX(int step) {
        return layout[80] * step + layout[78];
    }

    /**
     * Same mapping as modeIndex, used as an offset from text id 70.
     */
    private int modeTextIndex() {
        switch (size) {
            case 11:
            case 12:
                return 0;
            case 21:
            case 22:
                return 2;
            case 31:
            case 32:
                return 4;
            case 41:
            case 42:
                return 1;
            case 51:
            case 52:
                return 5;
            case 61:
            case 62:
                return 3;
        }
        return -1;
    }

    /**
     * Confirms on key 8 or, with AppSettings.debug, on a tap over the cursor row at cursorX,
     * cursorY, one row image in size. It is always false outside list mode or while cursorX is -1.
     */
    private boolean isConfirmed() {
        if (!inList) return false;

        boolean touched;
        if (AppSettings.debug) {
            int rowW = GameTables.images[15].getWidth();
            int rowH = GameTables.images[15].getHeight();
            int x = cursorX;
            int y = cursorY;
            touched = x != -1 && TrumpsGame.hitTest(x, y, rowW + x, rowH + y);
        } else {
            touched = false;
        }

        if (TrumpsGame.isBitSet(8) || touched) {
            TrumpsGame.clearKeyState();
            return true;
        }
        return false;
    }

    /**
     * Returns list, cursor, timeline, counters, drag and key state to their starting values.
     * Clearing the picture cache to ids -1 forces drawCardPicture to load again. visibleRows is
     * recomputed here, so layout must already be set.
     */
    @Override
    public void onReset() {
        focusIndex = 0;
        tickCount = 0;
        selectedIndex = 0;
        listTop = 0;
        cursorX = -1;
        cursorY = -1;
        visibleRows = countVisibleRows();
        listBottom = visibleRows - 1;
        listOffset = 0;
        sequenceStep = 0;
        startTime = 0L;
        tieCount = 0;
        speed = 0;
        delay = 0;
        timer = 0;
        speed = 0;
        delay = 0;
        sequenceDone = false;
        GameImage[] images = cachedImages;
        cachedImages[1] = null;
        images[0] = null;
        Sprite[] sprites = cachedSprites;
        cachedSprites[1] = null;
        sprites[0] = null;
        int[] ids = cachedIds;
        cachedIds[1] = -1;
        ids[0] = -1;
        cacheNext = 0;
        dragging = false;
        dragStartY = -1;
        skipped = false;
        previousMode = size;

        TrumpsGame.clearKeyState();
        TrumpsGame.dragStartY = -1;
        TrumpsGame.dragStartX = -1;
    }

    /**
     * One tick: the state logic keyed by flags runs first, then list input keyed by size. A
     * changeState in the first part therefore affects which input the second part handles.
     */
    @Override
    public void onEvent(int ticks) {
        elapsedTime += 50L;
        tickCount++;
        if (pauseTimer > 0) pauseTimer--;

        switch (flags) {
            case 0:
                // State 0 only hands over to state 1 on the first tick.
                changeState(1);
                break;

            case 1:
                stepNode(8);
                break;

            case 2:
                stepNode(0);
                stepNode(3);
                break;

            case 3:
                stepNode(0);
                stepNode(3);
                stepNode(8);
                stepNode(9);
                stepNode(11);
                stepNode(10);
                if (size == 42)
                    updateSteal();
                if (size == 52) {
                    updateCollect();
                    break;
                }
                // Outside size 52, state 3 reports finished once node 3 has run moveThreshold
                // ticks.
                finished = hasElapsed(3, moveThreshold);
                break;

            case 4:
                stepNode(3);
                stepNode(0);
                stepNode(8);
                // Node 2 rises only after the card at node 0 has left past the right edge. Beyond
                // two screen widths node 8 is stepped twice per tick, which doubles the blink rate
                // in paint.
                if (nodes[0][0] > TrumpsGame.screenWidth) {
                    stepNode(2);
                }
                if (nodes[0][0] > TrumpsGame.screenWidth * 2) {
                    stepNode(8);
                }
                break;

            case 5:
                updateShowdown();
                if (sequenceDone) {
                    // After the timeline, a skipped showdown goes to state 7; otherwise state 6
                    // with a pause of pauseFrames ticks.
                    if (skipped) {
                        changeState(7);
                        break;
                    }
                    changeState(6);
                    pauseTimer = pauseFrames;
                }
                break;

            case 6:
                stepNode(3);
                stepNode(4);
                stepNode(8);
                stepNode(15);
                if (pauseTimer != 0) break;
                // After the pause, ready goes to state 2, otherwise state 3.
                if (ready)
                    changeState(2);
                else
                    changeState(3);
                break;

            case 7:
                stepNode(3);
                stepNode(4);
                stepNode(5);
                stepNode(8);
                // Once node 4 has run tapThreshold ticks, node 8 advances twice per tick.
                if (!hasElapsed(4, tapThreshold)) break;
                stepNode(8);
                break;

            case 8:
                // Result codes 21, 31 and 71 play the showdown first, and 41, 51 and 61 go
                // straight to the result screen. Any other code waits here.
                switch (buffer[6]) {
                    case 21:
                    case 31:
                    case 71:
                        updateShowdown();
                        if (sequenceDone) {
                            // buffer[9] equal to 1 ends in the result screen. Otherwise play
                            // continues in state 11 when ready, or in state 3, after a pause.
                            if (buffer[9] == 1) {
                                changeState(12);
                            } else {
                                if (ready)
                                    changeState(11);
                                else
                                    changeState(3);
                                pauseTimer = pauseFrames;
                            }
                        }
                        break;
                    case 41:
                    case 51:
                    case 61:
                        changeState(12);
                        break;
                    default:
                        break;
                }
                break;

            case 9:
                stepNode(3);
                stepNode(4);
                stepNode(10);
                stepNode(11);
                if (!hasElapsed(3, moveThreshold)) break;
                // After the counters settle, buffer[10] equal to 127 starts the roulette (state
                // 10); otherwise state 7.
                if (buffer[10] == 127)
                    changeState(10);
                else
                    changeState(7);
                break;

            case 10:
                stepNode(3);
                stepNode(4);
                stepNode(9);
                stepNode(10);
                switch (sequenceStep) {
                    case 0:
                        // Advances one symbol every tickInterval ticks; the new interval only
                        // takes effect at the next reload.
                        countdownTicks--;
                        if (countdownTicks == 0) {
                            countdownTicks = tickInterval;
                            step++;
                        }
                        animIndex = step % 6;
                        // If modeIndex() is -1, pendingChoice stays negative, so this branch runs
                        // again every tick and resets tickInterval to 2. sequenceStep then does not
                        // advance.
                        if (hasElapsed(9, tapThreshold) && pendingChoice < 0) {
                            tickInterval = 2;
                            pendingChoice = modeIndex();
                        }
                        // The interval grows by one for each tick the target symbol is shown, so
                        // every lap lingers longer on it. Because the growth only happens on the
                        // target, the spin stops with animIndex on pendingChoice once the interval
                        // reaches 12.
                        if (pendingChoice >= 0 && animIndex == pendingChoice) tickInterval++;
                        if (tickInterval >= 12) {
                            sequenceStep++;
                            exitDown(3);
                            exitDown(4);
                        }
                        break;

                    case 1:
                        // Waits for the 30-tick exitDown of node 3 to finish.
                        if (!isMotionDone(3)) break;
                        sequenceStep++;
                        messageId = modeTextIndex() + 70;
                        // setTarget inside this call zeroes node 3's counter, so the 50-tick wait
                        // in step 2 starts as the message begins to enter.
                        enterFromRight(3, centeredTextX(messageId), layout[37]);
                        break;

                    case 2:
                        if (!hasElapsed(3, moveThreshold)) break;
                        if (ready)
                            changeState(11);
                        else
                            changeState(3);
                        break;

                    default:
                        break;
                }
                break;

            case 11:
                stepNode(3);
                stepNode(4);
                stepNode(5);
                stepNode(8);
                stepNode(9);
                stepNode(10);
                stepNode(11);
                stepNode(0);
                // Each x1 mode runs its own sub-game here; other sizes only animate.
                switch (size) {
                    case 31:
                        updateQuiz();
                        break;
                    case 41:
                        updateSteal();
                        break;
                    case 51:
                        updateCollect();
                        break;
                    case 61:
                        updatePick();
                        break;
                    default:
                        break;
                }
                break;

            case 12:
                stepNode(3);
                stepNode(4);
                stepNode(8);
                // The result screen holds for moveThreshold ticks, then shows the counters in
                // state 9.
                if (!hasElapsed(3, moveThreshold)) break;
                changeState(9);
                break;

            default:
                break;
        }

        switch (size) {
            // Mode 1 browses the list in any state, but a confirm submits the category only in
            // state 2. isConfirmed runs first so its key clear hides that press from
            // handleListInput.
            case 1: {
                boolean confirmed = isConfirmed();
                handleListInput();
                if (flags == 2 && confirmed) {
                    clearSlots();
                    slots[0] = state;
                    slots[1] = (byte) selectedIndex;
                    board.setData(slots);
                    changeState(4);
                }
                break;
            }
            case 2:
            case 12:
            case 22:
                handleListInput();
                break;
            case 11: {
                boolean confirmed = isConfirmed();
                // As in updatePick, buffer[0] equal to 2 fixes the category to buffer[1];
                // submission happens only in state 11.
                if (buffer[0] == 2) {
                    selectedIndex = buffer[1];
                } else {
                    handleListInput();
                }
                if (flags == 11 && confirmed) {
                    clearSlots();
                    slots[0] = state;
                    slots[1] = (byte) selectedIndex;
                    board.setData(slots);
                    changeState(4);
                }
                break;
            }
            case 21: {
                boolean confirmed = isConfirmed();
                if (buffer[0] == 2) {
                    selectedIndex = buffer[1];
                } else {
                    handleListInput();
                }
                if (flags == 11 && confirmed) {
                    clearSlots();
                    slots[0] = state;
                    slots[1] = (byte) selectedIndex;
                    board.setData(slots);
                    changeState(4);
                }
                break;
            }
            // Size 120 is set by enterState(4), so the list can be browsed while state 4 runs.
            case 120:
                handleListInput();
                break;
            default:
                break;
        }
    }

    /**
     * Every state entry restarts timer and sequenceStep and records the start time before the
     * per-state setup.
     */
    final void enterState(int newFlags, int oldFlags) {
        // changeState passes the old flags before this assignment; timer and sequenceStep restart
        // for every state.
        this.flags = newFlags;
        timer = 0;
        sequenceStep = 0;
        startTime = getElapsedTime();
        switch (newFlags) {
            case 1:
                // The list window goes back to the first visibleRows categories, and hint 95 drops
                // in from the top.
                listTop = 0;
                listBottom = visibleRows - 1;
                hintId = 95;
                enterFromTop(8, centeredTextX(hintId), layout[43]);
                break;

            case 2:
                enterFromLeft(0, 0, 0);
                messageId = 69;
                enterFromRight(3, centeredTextX(messageId), layout[37]);
                SoundManager.playSound(6);
                break;

            case 3:
                enterFromLeft(0, 0, 0);
                messageId = modeTextIndex() + 70;
                // The message is 70 plus the mode's text offset, next to the roulette at node 9
                // and both counters.
                enterFromTop(3, centeredTextX(messageId), layout[37]);
                hintId = 98;
                enterFromTop(8, centeredTextX(hintId), layout[43]);
                enterFromLeft(9, layout[48], layout[49]);
                enterFromRight(10, layout[74], layout[75]);
                enterFromRight(11, layout[76], layout[77]);
                nodes[9][8] = 0;
                SoundManager.playSound(11);
                break;

            case 4:
                if (size != 1 && size != 11 && size != 21) {
                    // Modes 1, 11 and 21 keep the card on screen because paint shows it beside the
                    // panel; other modes send it off to the right.
                    exitRight(0);
                }
                previousMode = size;
                // Size 120 routes update() to plain list input while state 4 runs. previousMode
                // keeps the old mode for paint().
                size = 120;
                exitLeft(3);
                // Both go to y 0; paint adds nodes[2][1] and nodes[8][1] as vertical offsets, so
                // the panel and prompt rise into place.
                enterFromBottom(2, 0, 0);
                enterFromBottom(8, 0, 0);
                break;

            case 5:
                // Restarts the showdown clock; sequenceStep was already zeroed above.
                sequenceDone = false;
                nodes[15][8] = 0;
                break;

            case 6:
                // Text 88 when ready, 89 otherwise, with the score box at node 15 one and a half
                // button heights below the hint.
                if (ready)
                    secondaryMessageId = 88;
                else
                    secondaryMessageId = 89;
                messageId = 96;
                hintId = 81;
                enterFromRight(3, centeredTextX(messageId), layout[37]);
                enterFromBottom(4, centeredTextX(secondaryMessageId), layout[39]);
                enterFromTop(8, centeredTextX(hintId), layout[43]);
                enterFromTop(15, TrumpsGame.centerX, layout[43] + GameTables.images[5].getHeight() * 3 / 2);
                break;

            case 7:
                // Message 90 when threshold matches state, otherwise 91. Paint uses messageId 90
                // to choose between the effect and the sprite animation.
                if (threshold == state) {
                    messageId = 90;
                } else {
                    messageId = 91;
                }
                enterFromTop(3, centeredTextX(messageId), layout[37]);
                enterFromTop(8, TrumpsGame.centerX, TrumpsGame.centerY * 3 / 2);
                TrumpsGame.changeState(12);
                SoundManager.playTrack(1, true);
                break;

            case 8:
                sequenceDone = false;
                nodes[15][8] = 0;
                break;

            case 9:
                messageId = 113;
                enterFromRight(3, centeredTextX(messageId), layout[77] + GameTables.images[25].getHeight() * 2);
                enterFromRight(11, layout[76], layout[77]);
                secondaryMessageId = 112;
                enterFromLeft(4, centeredTextX(secondaryMessageId), layout[75] - GameTables.images[25].getHeight() * 1);
                enterFromLeft(10, layout[74], layout[75]);
                SoundManager.playSound(11);
                break;

            case 10:
                messageId = 94;
                secondaryMessageId = ready ? 112 : 113;
                enterFromRight(3, centeredTextX(messageId), 2);
                // The secondary message sits 120 percent of a button height from the top, text 112
                // when ready, 113 otherwise.
                enterFromLeft(4, centeredTextX(secondaryMessageId), GameTables.images[5].getHeight() * 120 / 100 + 0);
                enterFromLeft(9, layout[48], layout[49]);
                enterFromRight(10, layout[74], layout[75]);
                step = 0;
                // With the interval and countdown both 1, the roulette moves on every tick until a
                // target is chosen.
                tickInterval = 1;
                countdownTicks = tickInterval;
                pendingChoice = -1;
                SoundManager.playSound(8);
                break;

            case 11:
                switch (size) {
                    case 1:
                    case 11:
                    case 21:
                        exitDown(10);
                        exitDown(11);
                        enterFromRight(0, 0, 0);
                        messageId = modeTextIndex() + 70;
                        enterFromLeft(3, centeredTextX(messageId), layout[37]);
                        break;
                    case 31:
                        setPhase(10);
                        break;
                    case 41:
                        enterFromRight(11, layout[76], layout[77]);
                        hintId = -1;
                        break;
                    case 51:
                        nodes[9][8] = 0;
                        timer = 0;
                        break;
                    case 61:
                        timer = 0;
                        nodes[9][8] = 0;
                        break;
                    default:
                        break;
                }
                break;

            case 12:
                // Text 114 when buffer[0] matches state, otherwise 115. The hint id is buffer[7]
                // offset from 104.
                messageId = buffer[0] == state ? 114 : 115;
                secondaryMessageId = resultTextId(buffer[6]);
                hintId = buffer[7] + 104;
                enterFromBottom(3, centeredTextX(messageId), layout[37]);
                enterFromBottom(4, centeredTextX(secondaryMessageId), layout[39]);
                enterFromTop(8, centeredTextX(hintId), layout[43]);
                if (threshold == state) {
                    SoundManager.playSound(9);
                    break;
                }
                SoundManager.playSound(10);
                break;

            default:
                break;
        }
    }

    /**
     * Takes a new round: the first 11 bytes of data go into buffer and TrackPack.getSize()+1 bytes
     * of cardsData into cells. delay and speed come from data[4] and data[5], swapped when state
     * is not 0. The x1 modes set ready and fall through into default, which with threshold 126
     * resets and starts a round. Otherwise it starts the showdown (buffer[6] 3) or the result
     * path.
     */
    @Override
    public void onFrame(int mode, byte[] data, byte[] cardsData) {
        finished = false;
        previousMode = size;
        size = mode;

        for (int i = 0; i < 11; i++)
            buffer[i] = data[i];

        if (cardsData != null) {
            for (int i = 0; i < TrackPack.getSize() + 1; i++) {
                cells[i] = cardsData[i];
            }
            findFreeCell();
        }

        valuesShown = true;
        inList = true;
        roundsPlayed = 0;
        threshold = data[0];
        round = data[8];
        if (state == 0) {
            delay = data[4];
            speed = data[5];
        } else {
            delay = data[5];
            speed = data[4];
        }
        ready = false;

        switch (mode) {
            case 1:
            case 11:
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
                ready = true;
            default:
                if (threshold == 126) {
                    onReset();
                    if (ready) {
                        // Ready mode 1 goes to state 2 and the other ready modes to state 9. Mode
                        // 2 goes to state 3, and everything else to state 9.
                        if (mode == 1)
                            changeState(2);
                        else
                            changeState(9);
                    } else if (mode == 2) {
                        changeState(3);
                    } else {
                        changeState(9);
                    }
                } else if (buffer[6] == 3) {
                    changeState(5);
                } else {
                    changeState(8);
                }
                break;
            case 3:
                // Mode 3 runs the showdown but then goes to state 7 instead of the pause in state
                // 6.
                skipped = true;
                changeState(5);
                break;
            case 7:
                changeState(8);
                break;
        }
    }

    /**
     * Recentres four layout entries from loaded image widths on every frame, then draws the scene
     * for flags. The node positions and counters it reads were advanced by onEvent.
     */
    @Override
    public void onPaint(CanvasGraphics g) {
        centerImageX(8, 0);
        centerImageX(25, 74);
        centerImageX(25, 76);
        centerImageX(34, 48);
        switch (flags) {
            case 0:
                drawImage(g, 6, currentPos, currentPos);
                break;
            case 1:
                drawImage(g, 6, currentPos, currentPos);
                drawTextButton(g, hintId, nodes[8][0], nodes[8][1]);
                break;
            case 2:
                drawImage(g, 6, currentPos, currentPos);
                drawMessageScreen(g);
                break;
            case 3:
                drawImage(g, 6, currentPos, currentPos);
                switch (size) {
                    case 2:
                    case 12:
                    case 22:
                    case 62:
                        drawHeader(g, findFreeCell(), round);
                        drawCard(g, cells[0], selectedIndex, nodes[0][0], nodes[0][1], true, true, false, true);
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        break;
                    case 32:
                        if (GameTables.images[37] != null) {
                            Sprite sprite = GameTables.images[37];
                            int centerX = TrumpsGame.centerX;
                            int y = nodes[8][1];
                            // Node 8's counter picks one of 12 animation frames.
                            sprite.drawFrame(g, centerX, TrumpsGame.centerY / 2 + y, nodes[8][8] % 12, 0);
                        }
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        break;
                    case 42:
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        drawRoulette(g, true);
                        drawCounter(g, 10, delay);
                        drawCounter(g, 11, speed);
                        if (tokenTaken && timer == 1)
                            GameTables.images[24].draw(g, nodes[12][0], nodes[12][1], 0);
                        break;
                    case 52:
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        drawRoulette(g, true);
                        drawCounter(g, 11, speed);
                        if (timer > 0)
                            GameTables.images[24].draw(g, nodes[12][0], nodes[12][1], 0);
                        break;
                    default:
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        break;
                }
                // The hint blinks: it is drawn when node 8's counter mod 10 is 6 to 9.
                if (nodes[8][8] % 10 > 5)
                    drawTextButton(g, hintId, nodes[8][0], nodes[8][1]);
                break;
            case 4:
                drawImage(g, 6, currentPos, currentPos);
                switch (previousMode) {
                    case 1:
                    case 11:
                    case 21: {
                        String name = TrackPack.getAlbum(selectedIndex) + " : " + TrackPack.formatValue(cells[0], selectedIndex);
                        int[] base = new int[2];
                        int[] offset = {0, 0};
                        offset[1] = nodes[2][1];
                        // cells[roundsPlayed] is the last card the quiz reached; roundsPlayed is 0
                        // outside the quiz.
                        drawCard(g, cells[roundsPlayed], selectedIndex, nodes[0][0], nodes[0][1], true, true, false, true);
                        base[0] = layout[82];
                        base[1] = layout[83];
                        drawPanel(g, nodes[8][8] % 10, 26, TrumpsGame.getText(110), name, base, offset);
                        break;
                    }
                    case 31:
                        drawCard(g, cells[roundsPlayed], selectedIndex, nodes[0][0], nodes[0][1], true, true, false, true);
                        break;
                    default:
                        break;
                }
                // Prompt 99 is visible for 15 of every 23 counts of node 8, mod 23 from 8 to 22.
                if (nodes[8][8] % 23 > 7)
                    drawCenteredTextButton(g, 99, 0, layout[43] + nodes[8][1]);
                break;
            case 5:
                drawShowdown(g);
                break;
            case 6:
                drawImage(g, 6, currentPos, currentPos);
                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                if (nodes[4][8] % 8 > 3)
                    drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                drawTextButton(g, hintId, nodes[8][0], nodes[8][1]);
                drawScoreBox(g, nodes[15][0], nodes[15][1]);
                break;
            case 7:
                // Stepping here as well as in onEvent makes nodes 3 and 8 advance once per paint
                // on top of the tick rate.
                stepNode(3);
                stepNode(8);
                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                if (messageId == 90) {
                    // On the 90 message an effect spawns whenever node 3's counter is a multiple
                    // of 7. Otherwise image 37 animates at node 8.
                    if (nodes[3][8] % 7 == 0 && GameTables.images[37] != null)
                        EffectManager.createEffect(1, TrumpsGame.centerX, -20, 0, 0);
                    break;
                }
                if (GameTables.images[37] != null)
                    GameTables.images[37].drawFrame(g, nodes[8][0], nodes[8][1], nodes[8][8] % 12, 0);
                break;
            case 8:
                switch (buffer[6]) {
                    case 21:
                    case 31:
                    case 71:
                        drawShowdown(g);
                        break;
                    case 41:
                    case 51:
                    case 61:
                        drawImage(g, 6, currentPos, currentPos);
                        drawBackground(g);
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                        drawTextButton(g, hintId, nodes[8][0], nodes[8][1]);
                        break;
                    default:
                        break;
                }
                break;
            case 9: {
                boolean blink = nodes[3][8] % 8 > 3;
                drawImage(g, 6, currentPos, currentPos);
                byte enemyCount = speed;
                byte myCount = delay;
                int shownEnemy;
                int shownMine;
                // Every other pair of ticks, the count for the side named by buffer[0] is shown
                // reduced by buffer[7]. For example, delay 6 with buffer[7] 2 flickers between 4
                // and 6.
                if (nodes[3][8] % 4 > 1) {
                    if (buffer[0] == state) {
                        shownMine = myCount - buffer[7];
                        shownEnemy = enemyCount;
                    } else {
                        shownEnemy = enemyCount - buffer[7];
                        shownMine = myCount;
                    }
                } else {
                    shownEnemy = enemyCount;
                    shownMine = myCount;
                }
                drawCounter(g, 10, shownMine);
                drawCounter(g, 11, shownEnemy);
                if (ready) {
                    drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                    if (blink)
                        drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                    break;
                }
                if (blink)
                    drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                break;
            }
            case 10:
                drawImage(g, 6, currentPos, currentPos);
                drawCounter(g, 10, delay);
                if (sequenceStep >= 1) {
                    drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                    drawRoulette(g, true);
                } else {
                    drawRoulette(g, false);
                }
                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                if (nodes[4][8] % 8 > 3)
                    drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                break;
            case 11:
                drawImage(g, 6, currentPos, currentPos);
                switch (size) {
                    case 11:
                    case 21:
                        drawMessageScreen(g);
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        break;
                    case 31: {
                        boolean showSelected = nodes[3][8] % 8 > 2;
                        switch (phase) {
                            case 10:
                                drawCard(g, cells[0], selectedIndex, nodes[0][0], nodes[0][1], true, true, false, true);
                                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                                drawRoulette(g, true);
                                drawCounter(g, 10, delay);
                                break;
                            case 11:
                                drawCard(g, cells[0], selectedIndex, nodes[0][0], nodes[0][1], true, true, true, true);
                                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                                // Phase 11 rebuilds the same value and title that setPhase(11)
                                // prepared.
                                countdown = 100;
                                title = " " + TrackPack.formatValue(cells[0], selectedIndex) + " ";
                                drawTextButton(g, countdown, nodes[5][0], nodes[5][1]);
                                drawButton(g, title, nodes[8][0], nodes[8][1]);
                                break;
                            case 12:
                            case 13:
                            case 14:
                            case 15: {
                                byte card = cells[0];
                                // Phase 12 and phase 13 at timer 0 show cells[0], and phase 13
                                // from timer 1 shows cells[1]. Phases 14 and 15 step likewise from
                                // cells[1] to cells[2].
                                if (phase == 13 && timer > 0) card = cells[1];
                                else if (phase == 12 || phase == 13) card = cells[0];
                                if (phase == 15 && timer > 0) card = cells[2];
                                else if (phase == 14 || phase == 15) card = cells[1];
                                drawCard(g, card, selectedIndex, nodes[0][0], nodes[0][1], true, showSelected, true, true);
                                // The returned right-cap positions feed the touch boxes in
                                // handleChoice.
                                buttonPos[0] = drawTextButton(g, 102, nodes[13][0], nodes[13][1]);
                                buttonPos[1] = drawTextButton(g, 103, nodes[14][0], nodes[14][1]);
                                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                                drawTextButton(g, hintId, nodes[8][0], nodes[8][1]);
                                if (phase == 13 || phase == 15)
                                    drawCounter(g, 10, delay);
                                if (selectionPos[0] != -999)
                                    GameTables.images[24].draw(g, selectionPos[0], selectionPos[1], 0);
                                break;
                            }
                            case 16:
                                drawCard(g, cells[roundsPlayed], selectedIndex, nodes[0][0], nodes[0][1], true, showSelected, true, true);
                                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                                drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                                if (nodes[8][8] % 9 < 6)
                                    drawTextButton(g, hintId, nodes[8][0], nodes[8][1]);
                                drawTextButton(g, 102, nodes[13][0], nodes[13][1]);
                                drawTextButton(g, 103, nodes[14][0], nodes[14][1]);
                                break;
                            default:
                                break;
                        }
                        drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                        break;
                    }
                    case 41:
                        drawRoulette(g, true);
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                        drawTextButton(g, hintId, nodes[8][0], nodes[8][1]);
                        drawCounter(g, 10, delay);
                        drawCounter(g, 11, speed);
                        if (tokenTaken && timer == 1)
                            GameTables.images[24].draw(g, nodes[12][0], nodes[12][1], 0);
                        break;
                    case 51:
                        drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                        drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                        drawRoulette(g, true);
                        drawCounter(g, 10, delay);
                        if (timer > 0)
                            GameTables.images[24].draw(g, nodes[12][0], nodes[12][1], 0);
                        break;
                    case 61:
                        switch (timer) {
                            case 0:
                                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                                drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                                drawRoulette(g, true);
                                drawCounter(g, 10, delay);
                                break;
                            case 1:
                                drawRoulette(g, true);
                                drawCounter(g, 10, delay);
                                // The card slides in with values hidden, while the roulette and
                                // counter are still drawn as they leave.
                                drawCard(g, cells[0], selectedIndex, nodes[0][0], nodes[0][1], valuesShown, true, true, true);
                                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                                drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                                break;
                            case 2:
                            case 3:
                                drawCard(g, cells[0], selectedIndex, nodes[0][0], nodes[0][1], valuesShown, true, false, true);
                                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                                drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                drawImage(g, 6, currentPos, currentPos);
                drawTextButton(g, messageId, nodes[3][0], nodes[3][1]);
                drawTextButton(g, secondaryMessageId, nodes[4][0], nodes[4][1]);
                drawTextButton(g, hintId, nodes[8][0], nodes[8][1]);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a card at (x, y) offset by layout[0] and layout[1]: frame, picture, name, mode icon
     * and two labels. It then draws either the category rows listTop..listBottom or the artist
     * text with scroll arrows. The arrow hit boxes are reset to -1 first, so list mode and card
     * 127, which draws nothing else, leave touch scrolling off.
     */
    public final void drawCard(CanvasGraphics g, byte card, int category, int x, int y, boolean showValues,
            boolean showSelectedValue, boolean hideCursor, boolean showPicture) {
        int[] base = new int[2];
        int[] pos = {x, y};
        int[] origin = {0, 0};
        int[] offset = new int[2];
        Sprite arrows = GameTables.images[2];
        GameScreen.topHitBox[1] = -1;
        GameScreen.topHitBox[0] = -1;
        GameScreen.bottomHitBox[1] = -1;
        GameScreen.bottomHitBox[0] = -1;
        if (card != 127) {
            base[0] = layout[0] + pos[0];
            base[1] = pos[1] + layout[1];
            drawImage(g, 8, base, origin);
            offset[0] = layout[2];
            offset[1] = layout[3];
            if (showPicture) {
                drawCardPicture(g, card, base, offset);
            }
            offset[0] = layout[6];
            offset[1] = layout[7];
            drawImage(g, 9, base, offset);
            String name = TrackPack.getTitle(card);
            drawString(g, name, 1, base, new int[]{centeredInCard(name) + layout[8], layout[9] + 0}, 0);
            offset[0] = layout[10];
            offset[1] = layout[11];
            // Image 17 is shown in list mode and image 18 in text mode; handleListInput's icon box
            // sits on the same layout[10], layout[11] spot.
            drawImage(g, inList ? 17 : 18, base, offset);
            offset[0] = layout[12];
            offset[1] = layout[13];
            drawLabel(g, 83, 0, base, offset, 0);
            offset[0] = layout[14];
            offset[1] = layout[15];
            drawLabel(g, 84, 0, base, offset, 0);
            int markY;
            int markX;
            boolean drawMark;
            if (inList) {
                int[] rowPos = {layout[20], layout[21]};
                int row = this.listTop;
                markY = 0;
                markX = 0;
                drawMark = false;
                for (; row < listBottom + 1; row++) {
                    // Rows alternate between images 15 and 16 by even and odd index, stepping by
                    // layout[22] across and the row pitch down.
                    drawImage(g, row % 2 == 0 ? 15 : 16, base, rowPos);
                    offset[0] = rowPos[0] + layout[16];
                    offset[1] = rowPos[1] + layout[17] + rowSpacing / 2;
                    drawString(g, TrackPack.getAlbum(row), 0, base, offset, 0);
                    offset[0] = rowPos[0] + layout[18];
                    offset[1] = rowPos[1] + layout[19] + rowSpacing / 2;
                    // showValues false hides every value; showSelectedValue false hides only the
                    // selected category's value.
                    if ((showSelectedValue || row != category) && showValues) {
                        drawString(g, TrackPack.formatValue(card, row), 0, base, offset, 8);
                    }
                    if (row == category) {
                        int rowX = base[0] + rowPos[0];
                        int rowY = base[1] + rowPos[1];
                        // the cursor slides a third of the way towards the selected row each frame
                        if (cursorY == -1) {
                            cursorY = rowY;
                        } else {
                            if (cursorY < rowY) {
                                // The three-pixel bias works like the one in stepNode. Cursor 100
                                // toward row 160 goes to 100 + 63/3 = 121, and from 158 it goes to
                                // 159 and then 160, where it stops.
                                rowY += 3;
                            } else if (cursorY > rowY) {
                                rowY -= 3;
                            }
                            int oldY = cursorY;
                            cursorY = (rowY - cursorY) / 3 + oldY;
                        }
                        if (!hideCursor && GameTables.images[10] != null) {
                            cursorX = rowX;
                            // The cursor frame changes every 4 ticks and cycles through 4 frames.
                            GameTables.images[10].drawFrame(g, rowX, cursorY, (tickCount >> 2) % 4, 0);
                        } else {
                            // If the cursor is hidden or its image is missing, mark 11 is placed a
                            // quarter of its size into the row and drawn after the loop, on top of
                            // all rows.
                            markX = GameTables.images[11].getWidth() / 4 + rowX;
                            markY = cursorY + GameTables.images[11].getHeight() / 4;
                            drawMark = true;
                        }
                    }
                    rowPos[0] += layout[22];
                    rowPos[1] += layout[23] + rowSpacing;
                }
            } else {
                int lineH = GameTables.sprites[0].getLineHeight();
                int boxH = lineH * 5;
                int scrollY = lineH * listOffset;
                int arrowFrame;
                // Arrows use frame 0 for 6 of every 23 frames and are drawn after the text so they
                // show on top. The rest of the time frame 2 is drawn before the text.
                if (TrumpsGame.frameCounter % 23 > 16) {
                    arrowFrame = 0;
                } else {
                    arrowFrame = 2;
                }
                int arrowW = arrows.getFrameWidth(0);
                int arrowH = arrows.getFrameHeight(0);
                int textW;
                int arrowX;
                if (GameTables.images[10] != null) {
                    // The wrap width is 80 percent of image 10's width, or 70 percent of the card
                    // frame when image 10 is missing, with the arrows placed by the same width.
                    textW = GameTables.images[10].getWidth() * 80 / 100;
                    arrowX = GameTables.images[10].getWidth();
                } else {
                    textW = GameTables.images[8].getWidth() * 70 / 100;
                    arrowX = layout[94];
                }
                setText(TrackPack.getArtist(card), textW, 0);
                offset[0] = layout[20];
                offset[1] = layout[21];
                int textX = offset[0] + base[0] + TrumpsGame.screenWidth / 32;
                int textY = offset[1] + base[1];
                int boxX = base[0] + layout[20];
                int boxY = base[1] + layout[21];
                GameScreen.topHitBox[0] = boxX + arrowX - arrowW / 2;
                GameScreen.topHitBox[1] = arrowH / 2 + boxY;
                GameScreen.bottomHitBox[0] = arrowX + boxX - arrowW / 2;
                GameScreen.bottomHitBox[1] = boxY + boxH - arrowH / 2;
                if (arrowFrame != 0) {
                    // Frames arrowFrame+4 and arrowFrame+5 are the up and down arrows, so frames
                    // 4/5 or 6/7.
                    arrows.drawFrame(g, GameScreen.topHitBox[0], GameScreen.topHitBox[1], arrowFrame + 4, 0);
                    arrows.drawFrame(g, GameScreen.bottomHitBox[0], GameScreen.bottomHitBox[1], arrowFrame + 5, 0);
                }
                // A box five lines tall, scrolled by listOffset whole lines; the clip is then
                // reset to the full screen.
                GameTables.sprites[0].drawBytesBox(g, textBytes, textX, textY, 0, boxH, scrollY, 0);
                g.setClip(0, 0, TrumpsGame.screenWidth, TrumpsGame.screenHeight);
                if (arrowFrame == 0) {
                    arrows.drawFrame(g, GameScreen.topHitBox[0], GameScreen.topHitBox[1], arrowFrame + 4, 0);
                    arrows.drawFrame(g, GameScreen.bottomHitBox[0], GameScreen.bottomHitBox[1], arrowFrame + 5, 0);
                }
                markY = 0;
                markX = 0;
                drawMark = false;
            }
            if (drawMark) {
                GameTables.images[11].draw(g, markX, markY, 3);
            }
        }
    }

    /**
     * Shows two counts: findFreeCell() for this side, and the rest of the deck size rounded down
     * to even for the other. For example, size 31 and 12 give 12 and 18.
     */
    public final void drawScoreBox(CanvasGraphics g, int x, int y) {
        int boxW;
        if (GameTables.images[26] != null) {
            boxW = GameTables.images[26].getWidth();
        } else {
            boxW = layout[84];
        }
        short boxH = layout[85];
        int total = TrackPack.getSize() / 2 * 2;
        String mine = TrumpsGame.getText(112) + " : " + findFreeCell();
        String theirs = TrumpsGame.getText(113) + " : " + (total - findFreeCell());
        int left = x - boxW / 2;
        if (GameTables.images[26] != null) {
            GameTables.images[26].draw(g, left, y, 0);
        } else {
            // Without image 26 the box is drawn as a black rectangle with a 2-pixel grey border,
            // sized from layout[84] and layout[85].
            g.setRgb(80, 80, 80);
            g.fillRect(left - 2, y - 2, boxW + 4, boxH + 4);
            g.setRgb(0, 0, 0);
            g.fillRect(left, y, boxW, boxH);
        }
        int lineH = GameTables.sprites[2].getLineHeight();
        int mineW = GameTables.sprites[2].stringWidth(mine);
        GameTables.sprites[2].drawText(g, mine, boxW / 2 + left - mineW / 2, y + lineH / 2, 0);
        int theirsW = GameTables.sprites[2].stringWidth(theirs);
        GameTables.sprites[2].drawText(g, theirs, boxW / 2 + left - theirsW / 2, y + lineH * 3 / 2, 0);
    }

    public final void drawScrollingImage(CanvasGraphics g, int imageId, int x, int y) {
        // Anything starting right of the screen is skipped; a missing image draws a 30×5 bar.
        if (x <= TrumpsGame.screenWidth) {
            if (GameTables.images[imageId] != null) {
                GameTables.images[imageId].draw(g, x, y, 0);
            } else {
                g.setColor(11579568);
                g.fillRect(x, y, 30, 5);
            }
        }
    }

    /**
     * Draws a panel of image imageId, or a bordered rectangle of layout[84]×layout[85]. With text,
     * the title goes on the first line and the text on the second once ticks exceeds 5; without
     * text, the title is centred vertically. Nothing is drawn more than one screen off any edge.
     */
    public final void drawPanel(CanvasGraphics g, int ticks, int imageId, String title, String text, int[] base, int[] offset) {
        int x = base[0] + offset[0];
        int y = base[1] + offset[1];
        if (!isOffScreen(x, y)) {
            int height;
            int width;
            if (GameTables.images[imageId] != null) {
                GameTables.images[imageId].draw(g, x, y, 0);
                width = GameTables.images[imageId].getWidth();
                height = GameTables.images[imageId].getHeight();
            } else {
                short panelH = layout[85];
                short panelW = layout[84];
                g.setRgb(80, 80, 80);
                g.fillRect(x - 2, y - 2, panelW + 4, panelH + 4);
                g.setRgb(0, 0, 0);
                g.fillRect(x, y, panelW, panelH);
                width = panelW;
                height = panelH;
            }
            if (text != null) {
                int lineH = GameTables.sprites[2].getLineHeight();
                int titleW = GameTables.sprites[2].stringWidth(title);
                GameTables.sprites[2].drawText(g, title, width / 2 + x - titleW / 2, y + lineH / 2, 0);
                int textW = GameTables.sprites[1].stringWidth(text);
                if (ticks > 5) {
                    GameTables.sprites[1].drawText(g, text, width / 2 + x - textW / 2, y + lineH * 3 / 2, 0);
                }
            } else {
                int lineH = GameTables.sprites[1].getLineHeight();
                int titleW = GameTables.sprites[1].stringWidth(title);
                GameTables.sprites[1].drawText(g, title, width / 2 + x - titleW / 2, height / 2 + y - lineH / 2, 0);
            }
        }
    }

    public final void drawLabel(CanvasGraphics g, int textId, int fontIndex, int[] base, int[] offset, int anchor) {
        String text = TrumpsGame.getText(textId);
        TextRenderer font = GameTables.sprites[fontIndex];
        int x = offset[0] + base[0];
        font.drawText(g, text, x, offset[1] + base[1], anchor);
    }

    public final void drawImage(CanvasGraphics g, int imageId, int[] base, int[] offset) {
        if (GameTables.images[imageId] != null) {
            // Image 6 is the backdrop, replaced by solid black on screens taller than 320 or when
            // it is not loaded.
            if (imageId == 6 && TrumpsGame.screenHeight > 320) {
                g.setRgb(0, 0, 0);
                g.fillRect(0, 0, TrumpsGame.screenWidth, TrumpsGame.screenHeight);
            } else {
                GameTables.images[imageId].draw(g, base[0] + offset[0], base[1] + offset[1], 0);
            }
        } else if (imageId == 6) {
            g.setRgb(0, 0, 0);
            g.fillRect(0, 0, TrumpsGame.screenWidth, TrumpsGame.screenHeight);
        }
    }

    public final void drawString(CanvasGraphics g, String text, int fontIndex, int[] base, int[] offset, int anchor) {
        GameTables.sprites[fontIndex].drawText(g, text, base[0] + offset[0], base[1] + offset[1], anchor);
    }

    /**
     * Sends a message with state, 0 and a 1 in slots[3] after the key-confirm sound, then returns
     * to state 1.
     */
    public final void quit() {
        SoundManager.playSound(3);
        TrumpsGame.clearKeyState();
        clearSlots();
        slots[0] = state;
        slots[1] = 0;
        slots[3] = 1;
        board.setData(slots);
        changeState(1);
    }

    final long getElapsedTime() {
        return elapsedTime;
    }

    public final void drawBackground(CanvasGraphics g) {
        int width = TrumpsGame.screenWidth;
        // Three layers scroll left at 31, 23 and 11 pixels per tick. Java's % keeps the sign of
        // tickCount·-31, so farX lies between width - farSpan and width. For example, width 240
        // with image 23 30 wide gives span 270, and tick 10 gives −310 % 270 = −40, so farX is
        // 200.
        int farSpan = (GameTables.images[23] != null ? GameTables.images[23].getWidth() : 30) * 1 + TrumpsGame.screenWidth;
        int farX = tickCount * -31 % farSpan + width;
        drawScrollingImage(g, 23, farX, TrumpsGame.centerY - TrumpsGame.screenHeight / 32);
        drawScrollingImage(g, 23, farX, TrumpsGame.centerY + TrumpsGame.screenHeight / 32);
        int midW;
        if (GameTables.images[22] != null) {
            midW = GameTables.images[22].getWidth();
        } else {
            midW = 25;
        }
        int midSpan = TrumpsGame.screenWidth + midW * 3;
        int midX = tickCount * -23 % midSpan + width;
        drawScrollingImage(g, 22, midX, TrumpsGame.centerY - TrumpsGame.screenHeight / 6);
        drawScrollingImage(g, 22, midW * 1 + midX, TrumpsGame.centerY - TrumpsGame.screenHeight / 10);
        drawScrollingImage(g, 22, midW * 2 + midX, TrumpsGame.centerY - TrumpsGame.screenHeight / 6);
        drawScrollingImage(g, 22, midW * 2 + midX, TrumpsGame.centerY + TrumpsGame.screenHeight / 6);
        drawScrollingImage(g, 22, midW * 1 + midX, TrumpsGame.centerY + TrumpsGame.screenHeight / 10);
        drawScrollingImage(g, 22, midX, TrumpsGame.centerY + TrumpsGame.screenHeight / 6);
        int nearW;
        if (GameTables.images[21] != null) {
            nearW = GameTables.images[21].getWidth();
        } else {
            nearW = 15;
        }
        int nearSpan = TrumpsGame.screenWidth + nearW * 3;
        int nearX = width + tickCount * -11 % nearSpan;
        drawScrollingImage(g, 21, nearX, TrumpsGame.centerY - TrumpsGame.screenHeight / 3);
        drawScrollingImage(g, 21, nearW * 1 + nearX, TrumpsGame.centerY - TrumpsGame.screenHeight / 4);
        drawScrollingImage(g, 21, nearW * 2 + nearX, TrumpsGame.centerY - TrumpsGame.screenHeight / 3);
        drawScrollingImage(g, 21, nearW * 2 + nearX, TrumpsGame.centerY + TrumpsGame.screenHeight / 3);
        drawScrollingImage(g, 21, nearW * 1 + nearX, TrumpsGame.centerY + TrumpsGame.screenHeight / 4);
        drawScrollingImage(g, 21, nearX, TrumpsGame.centerY + TrumpsGame.screenHeight / 3);
    }

    /**
     * In fullscreen the card bytes are decoded and scaled to layout[4] square; otherwise sprite
     * card+38 is loaded after the evicted card's sprite is unloaded. A cache hit does not change
     * cacheNext, so misses replace the slots in turn. For example, with A and B cached and
     * cacheNext 0, C replaces A.
     */
    public final void drawCardPicture(CanvasGraphics g, int card, int[] base, int[] offset) {
        // keeps the two most recent card pictures cached
        if (TrumpsGame.fullscreen) {
            GameImage image;
            if (card == cachedIds[0]) {
                image = cachedImages[0];
            } else if (card == cachedIds[1]) {
                image = cachedImages[1];
            } else {
                GameImage raw = GameImage.fromBytes(TrackPack.cardImages[card], 0, TrackPack.cardImages[card].length);
                GameImage[] images = cachedImages;
                int slot = cacheNext;
                image = TrumpsGame.scaleImage(raw, layout[4], layout[4]);
                images[slot] = image;
                cachedIds[cacheNext] = card;
                cacheNext = cacheNext == 0 ? 1 : 0;
            }
            g.drawImage(image, base[0] + offset[0], base[1] + offset[1], 20);
        } else {
            if (card == cachedIds[0]) {
                Sprite sprite = cachedSprites[0];
            } else if (card == cachedIds[1]) {
                Sprite sprite = cachedSprites[1];
            } else {
                int slot;
                if (cacheNext == 0) {
                    slot = 0;
                } else {
                    slot = 1;
                }
                if (cachedIds[slot] != -1) {
                    GameTables.unloadIfIdle(cachedIds[slot] + 38);
                }
                GameTables.loadImage(card + 38);
                cachedSprites[cacheNext] = GameTables.images[card + 38];
                cachedIds[cacheNext] = card;
                cacheNext = cacheNext == 0 ? 1 : 0;
            }
            drawImage(g, card + 38, base, offset);
        }
    }

    /**
     * True once the node has counted at least ticks calls to stepNode since its counter was last
     * zeroed by setTarget, startMotion or direct assignment.
     */
    public final boolean hasElapsed(int idx, int ticks) {
        return nodes[idx][8] >= ticks;
    }

    /**
     * leaveState runs first with the old flags, then enterState sets flags to the new value.
     */
    final void changeState(int newFlags) {
        leaveState(flags);
        enterState(newFlags, flags);
    }

    /**
     * True only more than one screen width or height beyond an edge, so elements sliding in just
     * off screen are still drawn.
     */
    public final boolean isOffScreen(int x, int y) {
        return x < -TrumpsGame.screenWidth || x > TrumpsGame.screenWidth * 2 || y < -TrumpsGame.screenHeight || y > TrumpsGame.screenHeight * 2;
    }

    /**
     * No state needs exit work; every value returns straight away.
     */
    final void leaveState(int oldFlags) {
        switch (oldFlags) {
            default:
                return;
        }
    }
}
