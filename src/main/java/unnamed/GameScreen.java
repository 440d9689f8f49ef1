/*
 * Runs a scripted menu. Each screen id picks a byte script, and its opcodes fill the index-aligned
 * lists lineList, flagList and itemRects with text lines, option rows and selectable items; a
 * selectable item's flag is its target screen id. changeScreen is the hub: it clears state, runs
 * the script or a built-in case, restores the saved cursor, calls layoutItems, then starts a
 * message or sets soft keys. handleInput moves the cursor, cycles options or puts a target into
 * pendingItem, and calls changeScreen with it when waitTicks runs out. paint draws the list and a
 * sliding message box that updateScroll animates.
 */
package unnamed;

public class GameScreen
{
    /**
     * pendingTextId and pendingKind are stored by opcode 20 and used only when changeScreen opens
     * the message. leftSoftKey and rightSoftKey are what setSoftKeyLabels shows once a screen is
     * built. repeatCountdown is the one key-repeat counter that up and down share.
     */
    static int centerY, touchHalfW, screenHeight, fontHeight, pendingTextId, pendingKind, leftSoftKey, rightSoftKey, rowHeight, repeatCountdown;
    /**
     * Confirm and back targets: confirm sends actionA to changeScreen and back sends actionB, but
     * only when the value is above zero. resetState sets both back to zero for every new screen.
     */
    static int actionA, actionB;
    static byte titleBytes[];
    /**
     * lineList, flagList and itemRects hold one entry per list line at the same index. layoutItems
     * clears and refills itemRects, but the other two lists are cleared only in resetState.
     */
    static ByteArrayList lineList;
    static IntList flagList;
    static IntArrayList itemRects;
    static int touchHalfH;
    /**
     * Per option (index 0 or 1): optionValues is the current choice, counted from 0. optionBases
     * is the text id of choice 0, so the text shown is optionBases + optionValues.
     */
    static int optionValues[], optionBases[];
    static int screenWidth;
    /**
     * Encoded text of each option's current choice. cycleOption rebuilds it, and paintList draws
     * it in place of the option row's own line.
     */
    static byte optionImages[][];
    static int hoverIndex;
    /**
     * Last cursor of each screen id below 14. handleInput saves it before leaving a screen, and
     * changeScreen puts it back when the screen is entered again.
     */
    static int savedCursors[];
    static int centerX, contentTop;
    static int bottomY, bottomImageH, menuScroll, hintX, iconW, iconX, footerH, lineCount, pageIndex, scrollPos;
    static long startTime;
    /**
     * msgState is 0 when no message box is shown, 1 while one is shown or sliding in, and 2 while
     * it slides out.
     */
    static int textLineH, msgState, msgKind;
    static boolean msgDone;
    /**
     * scrollFixed is the box's x offset in fixed point with 10 fraction bits; paintMarquee shifts
     * it right by 10 to get pixels. msgScroll is the pixel offset into the text, and
     * msgScrollTarget is where the eased scroll is heading.
     */
    static int textX, scrollFixed, msgLeftKey, msgRightKey, msgScroll, msgScrollTarget, panelY, animTick, animLimit;
    /**
     * setCursorHold sets these to 5 and tickTimers counts them down once per tick. While
     * upCooldown or downCooldown is nonzero, paintList draws focusItem's option arrow in its
     * pressed frame.
     */
    static int leftCooldown, rightCooldown, upCooldown, downCooldown, focusItem;
    public static int prevScreen;
    /**
     * listTop and listStartY are the screen y values that item rects and text rects are relative
     * to. visibleHeight is maxVisible text rows in pixels.
     */
    static int screen, cursor, itemCount, highlightCount, listTop, listStartY, listHeight, visibleHeight;
    static boolean paged, scrollingList;
    /**
     * pendingItem is the screen id to enter when waitTicks counts down to zero. firstVisible is
     * the first item drawn, and visibleStart is the first text line drawn.
     */
    static int pendingAction, firstVisible, visibleStart, visibleCount, maxVisible, rowSpacing, waitTicks, pendingItem, blinkTick, itemH;
    public static int scrollStep;
    static byte soundRepeat, musicRepeat;
    static int altListTop;
    private static int tickCount;
    static byte pendingBytes[];
    static int drawCount;
    static ByteArrayList outList;
    static int outFont, outCount;
    protected static byte marqueeBytes[];
    static int bottomLimit, layoutTop, contentHeight, scrollBaseY, scrollRange, scrollPerItem;
    static boolean dragging;
    static int wrapWidth;
    static boolean layoutDirty, bottomAligned, titleShown, pageBreak, wrapAround, skipIntro, awaitingText, compactLayout;
    static boolean pendingCmdA, pendingCmdB, pendingCmdE, pendingCmdC, pendingCmdD, messagePending;
    /**
     * Number of choices per option. Option 0 has 12. Option 1 has 3, cut to 2 by enterScreen when
     * sound is not supported or is limited.
     */
    private static byte optionLimits[] = {12, 3};
    /**
     * Makes the first enterScreen call allocate the option and cursor arrays. firstLoad sends the
     * first default entry to screen 21 rather than screen 1.
     */
    static boolean firstRun = true;
    static boolean firstLoad = true;
    /**
     * Point where the up and down scroll arrows were last drawn, as x then y, or -1 when none was
     * drawn. paintList writes them and handleInput hit-tests around them with touchHalfW and
     * touchHalfH.
     */
    static int topHitBox[] = new int[2];
    static int bottomHitBox[] = new int[2];
    static short orderTable[] = {0, 7, 2, 2, 12, 14, 13, 1, 3, 4};
    static short unused1[] = new short[0];

    // Menu scripts: opcodes above 6 take one argument, above 14 two; opcode 2 ends the script
    private static byte scriptScreen1[] = {1, 12, 2, 21, 67, 74, 12, 2, 21, 68, 75, 12, 1, 21, 59, 102, 12, 3,
            21, 67, 98, 12, 3, 21, 68, 99, 21, 17, 3, 21, 18, 5, 21, 20, 6, 25, 21, 24, 26, 22, 24, 15, -1, 0, 16,
            -1, 0, 12, 6, 21, 23, 57, 2};
    /**
     * Worked trace of screen 8. Opcode 1 sets bottomAligned. Then come items with text 66 to
     * screen 100, text 58 to 101 and text 59 to 102; the guards 12,2 and 12,1 skip nothing because
     * options 2 and 1 are enabled. Next, setPendingAction(-1, 0) and queueAltAction(3, 1), then
     * stop.
     */
    private static byte scriptScreen8[] = {1, 21, 66, 100, 12, 2, 21, 58, 101, 12, 1, 21, 59, 102, 15, -1, 0, 16, 3, 1, 2};
    private static byte scriptScreen7[] = {9, 63, 16, 3, 1, 2};
    private static byte scriptScreen2[] = {1, 12, 7, 21, 4, 60, 21, 18, 5, 21, 17, 4, 15, 1, 0, 21, 47, 25, 13, 7, 16, 4, 60, 2};
    /**
     * Opcode 21 with operands 93 and 56 adds a line with text 93 and flag 56. That flag has
     * neither bit 0x10000 nor bit 0x80000, so it is a selectable item that leads to screen 56.
     */
    private static byte scriptScreen9[] = {21, 93, 56, 21, 47, 13, 15, -1, 0, 2};
    private static byte scriptScreen10[] = {2};
    /**
     * Opcode 22 with 28 and 1 makes option 1 an option row whose choice 0 is text 28. The paired
     * 12,4 and 13,4 guards let only one of the two option rows through, depending on
     * isOptionEnabled(4).
     */
    private static byte scriptScreen3[] = {9, 17, 12, 4, 22, 28, 1, 13, 4, 22, 25, 1, 16, 3, 1, 2};
    private static byte scriptScreen4[] = {9, 17, 12, 4, 22, 28, 1, 13, 4, 22, 25, 1, 16, 3, 1, 2};
    private static byte scriptScreen5[] = {1, 21, 67, 17, 21, 68, 18, 21, 39, 30, 21, 40, 31, 15, -1, 0, 16, 3, 1, 2};
    private static byte scriptScreen6[] = {9, 20, 5, 10, 35, 10, 36, 10, 37, 16, 3, 1, 2};
    /**
     * Trace: opcode 1 sets bottomAligned. 20,30,2 calls setPendingMessage(30, 2). 15,7,57 calls
     * setPendingAction(7, 57). 16,6,1 calls queueAltAction(6, 1). 4 sets compactLayout, and 2
     * stops the script.
     */
    private static byte scriptScreen20[] = {1, 20, 30, 2, 15, 7, 57, 16, 6, 1, 4, 2};
    private static byte scriptScreen21[] = {1, 20, 24, 2, 15, 7, 65, 16, 6, 66, 4, 2};
    private static byte scriptScreen23[] = {9, 22, 12, 5, 10, 33, 13, 5, 10, 34, 12, 5, 15, 5, 58, 16, 2, 57, 4, 2};
    private static byte scriptScreen24[] = {1, 20, 32, 2, 15, 7, 58, 16, 6, 1, 4, 2};
    private static byte scriptScreen25[] = {1, 20, 31, 2, 15, 7, 63, 16, 6, 1, 4, 2};
    private static byte scriptScreen13[] = {20, 31, 2, 15, 7, 63, 16, 6, 9, 4, 2};
    // Indexed by screen id
    public static byte screenScripts[][] = {null, scriptScreen1, scriptScreen2, scriptScreen3, scriptScreen4,
            scriptScreen5, scriptScreen6, scriptScreen7, scriptScreen8, scriptScreen9, scriptScreen10, null, null,
            scriptScreen13, null, null, null, null, null, null, scriptScreen20, scriptScreen21, null, scriptScreen23,
            scriptScreen24, scriptScreen25};
    static final char fontChars[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '!', '?', 'a', 'b',
            'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
            'x', 'y', 'z', '@', ' '};
    static boolean spareFlag = false;
    static boolean spareToggle = false;
    private static boolean scrollLocked = false;
    static int lastIndex = -1;
    static boolean streaming = false;
    static short lastId = -1;
    /**
     * Twelve rows of six ints, allocated in initState.
     */
    private static int itemStates[][] = new int[12][];
    static int RATE_RIGHT_INITIAL = 500, RATE_RIGHT_REPEAT = 500, RATE_LEFT_INITIAL = 500, RATE_LEFT_REPEAT = 50, RATE_DOWN_INITIAL = 50;
    static int frameCount = 0;

    GameScreen()
    { }

    /**
     * Width in pixels of the part of str that TextRenderer.substring cuts out with ioff and len,
     * measured in the given font sprite. wrapText passes a start index and an end index.
     */
    public static int measureText(int font, String str, int ioff, int len)
    {
        return GameTables.sprites[font].stringWidth(TextRenderer.substring(str, ioff, len));
    }

    /**
     * Derives every screen-relative size from the current screen and sprite sizes, and clears
     * layoutDirty. It must run before layoutItems, which reads contentTop, altListTop,
     * bottomLimit, rowHeight and itemH.
     */
    static void layoutScreen()
    {
        screenWidth=TrumpsGame.screenWidth;
        screenHeight=TrumpsGame.screenHeight;
        centerX=screenWidth>>1;
        centerY=screenHeight>>1;
        // Wrap width for showMessage text is three quarters of the screen; a 240-pixel screen
        // gives 180.
        wrapWidth=screenWidth*3/4;
        layoutHeader();
        if(GameTables.images[2]!=null)
        {
            // The arrow image's full width and height are used as half extents, so the touch box
            // around a scroll arrow is twice the image size.
            touchHalfW=GameTables.images[2].getWidth()*4/4;
            touchHalfH=GameTables.images[2].getHeight()*4/4;
        }
        fontHeight=GameTables.sprites[2].getHeight();
        rowHeight=GameTables.sprites[2].getHeight();
        int i=fontHeight/2;
        // Top of the text area: header y, then one text line for the title, then the header bar
        // height, then half a font height.
        contentTop=GameTables.frameSizes[6]+textLineH+GameTables.frameSizes[7]+i;
        int j;
        // altListTop sits under the optional logo image. For example, an image 20 high with font
        // 10 gives j = 32, then 36 after the 4-pixel pad, and altListTop = 36 + 5 + 5 = 46.
        if(GameTables.images[1]!=null)
            j=GameTables.images[1].getHeight()+fontHeight+2;
        else
            j=2;
        j+=4;
        altListTop=j+i+i;
        bottomLimit=screenHeight-fontHeight-i;
        // itemH comes from images[3], so that sprite must be loaded before this runs.
        itemH=GameTables.images[3].getHeight();
        layoutDirty=false;
    }

    /**
     * Turns an entry id into the first menu screen id, does the first-run setup and per-entry
     * loading or music, then lays out and switches. Entry ids 2, 3, 4, 5, 6 and 7 have fixed
     * targets; any other id goes to 21 on the first call and to 1 after that.
     */
    public static void enterScreen(int screenId)
    {
        lineList=new ByteArrayList();
        flagList=new IntList();
        itemRects=new IntArrayList();
        skipIntro=false;
        bottomAligned=false;
        if(firstRun)
        {
            layoutDirty=true;
            if(!BoxALMidlet.soundSupported || BoxALMidlet.soundLimited)
                optionLimits[1]=2;
            savedCursors=new int[14];
            optionValues=new int[2];
            optionBases=new int[2];
            optionImages=new byte[2][];
            // Seeds option 1 from the stored musicFlag. A flag of 2 against a limit of 2 is turned
            // into choice 1 by cycleOption's delta-0 case.
            optionValues[1]=TrumpsGame.musicFlag;
            firstRun=false;
        }
        int nextScreen;
        switch(screenId)
        {
        case 4:
            if(BoxALMidlet.soundLimited)
                TrumpsGame.introEnabled=false;
            nextScreen=40;
            break;

        case 2:
            skipIntro=true;
            nextScreen=2;
            break;

        case 6:
            skipIntro=true;
            if(AppSettings.isDemo)
                nextScreen=10;
            else
                nextScreen=9;
            break;

        case 3:
            // Frees and resets the tables, then calls loadNext until it returns false, so every
            // pending asset is loaded before the menu appears.
            GameTables.releaseTemp();
            GameTables.onReset();
            GameTables.clearUnused();
            GameCore.streamLocked=true;
            while(GameTables.loadNext());
            if(AppSettings.isDemo)
                nextScreen=23;
            else
            {
                SoundManager.playTrack(0, true);
                nextScreen=1;
            }
            break;

        case 5:
            nextScreen=7;
            break;

        case 7:
            nextScreen=8;
            break;

        default:
            if(firstLoad)
            {
                TrumpsGame.introEnabled=false;
                nextScreen=21;
                firstLoad=false;
            } else
            {
                SoundManager.playTrack(0, true);
                nextScreen=1;
            }
            break;
        }
        // Drops keys pressed before the switch so the new screen's first handleInput call does not
        // act on them.
        TrumpsGame.pressedKeys=0;
        // Layout must come before changeScreen because changeScreen ends with layoutItems, which
        // reads these sizes.
        layoutScreen();
        changeScreen(nextScreen);
    }

    /**
     * Keys 1, 4 and 7 go to the queue methods only when both debug and strictMode are set.
     * Otherwise key becomes leftSoftKey for setSoftKeyLabels and value becomes the actionA target.
     */
    public static void setPendingAction(int key, int value)
    {
        // The two nested ifs act as debug && strictMode guarding the switch.
        if(AppSettings.debug)
        if(AppSettings.strictMode)
        switch(key)
        {
        case 1:
            queueActionD(value);
            return;

        case 4:
            queueActionE(value);
            return;

        case 7:
            queueActionA(value);
            return;
        }
        leftSoftKey = key;
        actionA = value;
    }

    /**
     * The three ints reach startMessage as its leftKey, rightKey and kind. changeScreen passes
     * leftSoftKey, rightSoftKey and pendingKind.
     */
    public static void drawTextId(int key, int x, int y, int w)
    {
        startMessage(TrumpsGame.getText(key), x, y, w);
    }

    /**
     * Carries out an option's current value. With show false it returns at once, which is how
     * addOptionItem builds a row without side effects. Option 0 starts loading with the chosen
     * value. Option 1 sets music and saves.
     */
    static void applyOption(int index, boolean show)
    {
        if(!show)
        {
            return;
        }
        int value=optionValues[index];
        // changed is taken before any doubling, so sound is enabled for any nonzero choice.
        boolean changed=value!=0;
        boolean saveFlag=false;
        switch(index)
        {
        case 0:
            TrumpsGame.startLoading(value, 0);
            TrumpsGame.loader.start();
            break;

        case 1:
            if(!BoxALMidlet.soundSupported || BoxALMidlet.soundLimited)
                value<<=1;
            if(TrumpsGame.musicFlag!=(byte)value)
            {
                TrumpsGame.musicFlag=(byte)value;
                SoundManager.setEnabled(changed);
                if(value==2)
                {
                    if(skipIntro)
                        SoundManager.playTrack(1, true);
                    else
                        SoundManager.playTrack(0, true);
                } else
                    SoundManager.stop();
                // The save record is written only when musicFlag actually changed.
                saveFlag=true;
            }
            break;
        }
        if(saveFlag)
            TrumpsGame.writeSaveRecord();
    }

    /**
     * Draws in layers: scene, optional centred logo, blinking demo label, header and title, the
     * list, and last the message box on top.
     */
    public static void paint(CanvasGraphics canvasgraphics)
    {
        frameCount++;
        GameTables.drawScene(canvasgraphics);
        if(bottomAligned)
        {
            // Subtraction binds tighter than the shift, so this is (screen width - logo width) /
            // 2, the centred x.
            int j = TrumpsGame.screenWidth - GameTables.images[1].getFrameWidth(0) >> 1;
            GameTables.images[1].draw(canvasgraphics, j, 4 + 2, 0);
        }
        // frameCounter & 4 blinks the demo label: drawn for 4 frames, hidden for 4.
        if(AppSettings.isDemo && screen==1 && (TrumpsGame.frameCounter & 4) == 0)
        {
            GameTables.sprites[2].drawText(canvasgraphics, TrumpsGame.getText(14).toLowerCase(), TrumpsGame.screenWidth - GameTables.frameSizes[5], GameTables.frameSizes[6], 8);
        }
        if(titleShown)
        {
            paintHeader(canvasgraphics);
            drawBytes(canvasgraphics, titleBytes, GameTables.frameSizes[5], GameTables.frameSizes[6], 0, 2);
        }
        // Any Throwable from paintList is caught here, so drawCount still advances and the message
        // box is still drawn.
        try
        {
            paintList(canvasgraphics);
        }
        catch(Throwable _ex) { }
        drawCount++;
        if(msgState!=0)
            paintMarquee(canvasgraphics);
    }

    /**
     * The last parameter is the index of the font sprite that draws the bytes.
     */
    public static void drawBytes(CanvasGraphics canvasgraphics, byte data[], int x, int y, int a, int bytes)
    {
        GameTables.sprites[bytes].drawBytes(canvasgraphics, data, x, y, a, false);
    }

    /**
     * Wraps s into lineList and gives each line it produced flag 0x10000 (65536), which marks it
     * as plain text; outCount is the number of lines wrapText added.
     */
    static void showMessage(String s)
    {
        awaitingText=true;
        wrapText(s, wrapWidth, lineList, 2);
        for(int i = 0; i < outCount; i++)
        {
            flagList.add(65536);
        }
    }

    /**
     * The text is lowercased before encoding in font 2. size becomes the line's flag, which for
     * script items is a target screen id.
     */
    static void addLine(String text, int size)
    {
        lineList.add(GameTables.sprites[2].encodeText(text.toLowerCase()));
        flagList.add(size);
    }

    /**
     * Encodes the text and keeps wrapBytes' result in lineCount, the line count that the paging
     * and scroll limits use.
     */
    public static void setMarquee(String text,  int width, int font)
    {
        marqueeBytes=GameTables.sprites[font].encodeText(text);
        lineCount=GameTables.sprites[font].wrapBytes(marqueeBytes, width);
    }

    /**
     * Opens the message box with state 1, scroll and page at 0. The caller's soft keys are used
     * only when the text fits in scrollStep lines; longer text gets soft keys 4 and -1.
     */
    private static void startMessage(String text, int leftKey, int rightKey, int kind)
    {
        setMarquee(text, textX, 2);
        msgState=1;
        pageIndex=0;
        msgScroll=0;
        msgScrollTarget=0;
        msgDone=false;
        msgKind=kind;
        if(lineCount > scrollStep)
        {
            msgLeftKey=4;
            msgRightKey=-1;
        } else
        {
            msgLeftKey=leftKey;
            msgRightKey=rightKey;
        }
        TrumpsGame.clearKeyState();
    }

    /**
     * Greedy word wrap into list, with a line added through addSubstring at each space, control
     * char or '|'. A space lets the line grow; a control char or '|' forces a break. For example,
     * with "ab cd|ef" and room for "ab cd", the '|' gives "ab cd" and the tail gives "ef". With
     * "aaaa bbbb" and room for four letters, the tail check gives "aaaa" and then "bbbb".
     */
    public static void wrapText(String text, int width, ByteArrayList list, int font)
    {
       outList=list;
       outFont=font;
       outCount = 0;
       boolean breakLine = false;

       int lineStart = 0;
       int lastSpace = 0;

       int i = 0;
       while(i < text.length())
       {
          char ch = text.charAt(i);
          if(ch <= ' ' || ch == '|')
          {
              if(ch >= ' ' && ch != '|')
              {
                  // skip leading spaces of a line
                  if(i == lineStart)
                  {
                      lineStart=i+1;
                      i++;
                      lastSpace=lineStart;
                      continue;
                  }
              } else
                  breakLine=true;
              // The width runs from lineStart up to the delimiter, not including it.
              int width_1 = measureText(font, text, lineStart, i);
              while(width_1 > width)
              {
                  // A single word wider than the limit is added whole, because there is no earlier
                  // space to break at.
                  if(lineStart == lastSpace)
                      lastSpace=i;
                  addSubstring(text, lineStart, lastSpace);
                  // Steps past the space the line broke at, so the next line does not start with
                  // it.
                  if(text.charAt(lastSpace) == ' ')
                      lastSpace++;
                  if(i > lastSpace)
                      width_1=measureText(font, text, lastSpace, i);
                  else
                      width_1=0;
                  // When nothing is left between the new start and i, breakLine is cleared so the
                  // branch below does not add an empty line for the delimiter.
                  if(width_1 == 0)
                  {
                      breakLine=false;
                      lineStart=lastSpace;
                      lastSpace=i;
                  } else
                  {
                      lineStart=lastSpace;
                      lastSpace=i;
                  }
              }
              if(breakLine)
              {
                  addSubstring(text, lineStart, i);
                  lineStart=i+1;
                  lastSpace=i+1;
                  breakLine=false;
              } else
              {
                  lastSpace=i;
              }
          }
          i++;
       }
       // Adds the tail after the last delimiter. It is split once at lastSpace if it is too wide,
       // and its second part is added without another width check.
       if(i > lineStart)
       {
           if(measureText(font, text, lineStart, i) > width && lineStart < lastSpace)
           {
               addSubstring(text, lineStart, lastSpace);
               lineStart=lastSpace+1;
           }
           if(lineStart < i)
               addSubstring(text, lineStart, i);
       }
    }

    /**
     * With state nonzero, redoes screen metrics. With tick, it redoes the item layout, scrolls the
     * cursor into view and re-sends the queued commands so strict-mode slots are marked again.
     */
    public static void updateScreen(boolean tick)
    {
        if(TrumpsGame.state != 0)
            layoutScreen();
        if(tick)
        {
            layoutItems();
            firstVisible=0;
            // Finds the smallest firstVisible that shows the cursor; cursor 5 with visibleCount 3
            // gives 3.
            for(; cursor >= firstVisible + visibleCount; firstVisible++);
            if(pendingCmdA)
                queueActionA(actionA);
            if(pendingCmdB)
                queueActionB(actionB);
            if(pendingCmdE)
                queueActionE(actionA);
            if(pendingCmdC)
                queueActionC(actionB);
            if(pendingCmdD)
                queueActionD(actionA);
        }
    }

    /**
     * Runs a screen script byte by byte. Opcodes above 6 read one operand into arg1, and opcodes
     * above 14 read a second into arg2. So {9, 63, 16, 3, 1, 2} calls setTitle(63), then
     * queueAltAction(3, 1), then stops at 2. An operand an opcode does not read keeps its value
     * from the previous instruction.
     */
    static void runScript(byte scriptScreen[])
    {
        boolean skip=false;
        byte arg2;
        arg2=0;
        byte arg1;
        arg1=0;
        int ip=0;
        do
        {
          int j=ip+1;
          byte opcode=scriptScreen[ip];
          if(opcode>6)
          {
            arg1=scriptScreen[j];
            j++;
          }
          if(opcode>14)
          {
            arg2=scriptScreen[j];
            j++;
          }
          // A skipped instruction still has its operands read, so skipping never misaligns ip.
          if(skip)
          {
            skip=false;
          } else
          {
            switch(opcode)
            {
            default:
              break;

            case 20:
                setPendingMessage(arg1, arg2);
                break;

            case 3:
                pageBreak=true;
                wrapAround=true;
                break;

            case 21:
                showOptionText(arg1, arg2);
                break;

            case 22:
                addOptionItem(arg1, arg2);
                break;

            case 5:
                // Three wrapped messages: the app name, then the version (with "Demo " in front in
                // demo builds). The trailing newlines force breaks that add blank lines after it.
                showMessage(AppSettings.appName);
                if(AppSettings.isDemo)
                    showMessage("Demo " + AppSettings.appVersion + "\n\n");
                else
                    showMessage(AppSettings.appVersion + "\n\n");
                break;

            // Opcodes 26 and 25 add the app label as a line whose flag is arg2. Opcode 26 applies
            // only in demo builds with the menu enabled; 25 applies only in non-demo builds with
            // the menu shown.
            case 26:
                if(AppSettings.isDemo && AppSettings.menuEnabled)
                    addLine(AppSettings.label, arg2);
                break;

            case 9:
                setTitle(arg1);
                break;

            case 7:
                pendingAction=arg1;
                break;

            case 1:
                bottomAligned=true;
                break;

            case 25:
                if(!AppSettings.isDemo && AppSettings.menuShown)
                    addLine(AppSettings.label, arg2);
                break;

            case 10:
                showTextId(arg1);
                break;

            case 4:
                compactLayout=true;
                break;

            case 13:
                // Opcode 13 skips the next instruction when the option is enabled, and opcode 12
                // skips it when the option is disabled.
                skip=isOptionEnabled(arg1);
                break;

            case 12:
                skip=!isOptionEnabled(arg1);
                break;

            case 16:
                queueAltAction(arg1, arg2);
                break;

            case 15:
                setPendingAction(arg1, arg2);
                break;
            }
          }
          // Opcode 2 reads no operands and has no case, so each script must end with it; running
          // past the array end throws ArrayIndexOutOfBoundsException.
          if(opcode==2)
              return;
          ip=j;
        } while(true);
    }

    /**
     * Handles one tick of menu input. During a wait it only counts down. Otherwise it checks
     * strict-mode slots, then debug touch, then back, then confirm, then up/down with key repeat,
     * then option left/right, then cursor or text scrolling.
     */
    static void handleInput()
    {
        int keys=TrumpsGame.pressedKeys;
        int held=TrumpsGame.lastKeys;
        // In debug builds, extra key bits from the unusedCounter fields are merged into the
        // pressed and held masks and then cleared, so each is used once.
        if(AppSettings.debug)
        {
            keys|=TrumpsGame.unusedCounterC;
            TrumpsGame.unusedCounterC= 0;
            held|= TrumpsGame.unusedCounterD;
            TrumpsGame.unusedCounterD=0;
        }
        if(waitTicks>0)
        {
            waitTicks--;
            if(waitTicks==0)
            {
                TrumpsGame.pressedKeys=0;
                // Saves the cursor of screens below 14 before leaving, and blinkTick starts at 1
                // so that tickScreen counts it up to 8 and resets it.
                if(cursor>=0 && screen<14)
                    savedCursors[screen]=cursor;
                blinkTick=1;
                changeScreen(pendingItem);
            }
        } else
        {
            if(AppSettings.strictMode)
            {
                // Strict-mode slots 3 and 1 pick actionB with sound 5, and slot 0 picks actionA
                // with sound 3. Slot 0 is checked last, so it wins when several slots are consumed
                // in one tick.
                int snd=0;
                if(TrumpsGame.consumeSlot(3))
                {
                    pendingItem=actionB;
                    waitTicks=1;
                    snd=5;
                }
                if(TrumpsGame.consumeSlot(1))
                {
                    pendingItem=actionB;
                    waitTicks=1;
                    snd=5;
                }
                if(TrumpsGame.consumeSlot(0))
                {
                    pendingItem=actionA;
                    waitTicks=1;
                    snd=3;
                }
                if(pendingItem!=0)
                {
                    SoundManager.playSound(snd);
                    return;
                }
                // Slot 2 confirms: actionA if one is set, otherwise the flag of the row under the
                // cursor.
                if(TrumpsGame.consumeSlot(2))
                {
                    if(actionA>0)
                    {
                        waitTicks=1;
                        pendingItem=actionA;
                        SoundManager.playSound(3);
                        return;
                    }
                    if(cursor>=0 && flagList!=null && cursor<flagList.size())
                    {
                        int flag=flagList.get(cursor);
                        // Mask 0x90000 covers option rows (0x80000) and text lines (0x10000),
                        // which cannot be entered; any other flag is used directly as the screen
                        // id. waitTicks 3 makes paintList, which draws the cursor bar only on even
                        // waitTicks, flash it once before the switch.
                        if((0x90000 & flag)==0)
                        {
                            waitTicks=3;
                            pendingItem=flag;
                            SoundManager.playSound(3);
                        }
                    }
                    return;
                }
            }
            hoverIndex=-1;
            boolean dragDown=false;
            boolean dragUp=false;
            if(AppSettings.debug)
            {
                // Same list origin as paintList, including the extra row down when only one item
                // is visible, so touch positions match the drawn bars.
                int listY=listTop-firstVisible*rowSpacing;
                if(visibleCount==1)
                    listY+=rowSpacing;
                for(int item=firstVisible;item<firstVisible+visibleCount && item<itemCount;item++)
                {
                    int r[]=itemRects.get(item);
                    int flag=flagList.get(item);
                    if(TrumpsGame.unusedHit(0, r[1]+listY, r[2], r[3]+listY))
                        hoverIndex=item;
                    int barH=GameTables.images[3].getFrameHeight(0);
                    int barTop=(r[1]+listY)-barH/2;
                    int barBottom=(r[1]+listY)+barH/2;
                    int barW=GameTables.images[3].getFrameWidth(0)+GameTables.images[2].getFrameWidth(0)*2;
                    // On an option row, the left half of the bar steps the choice back and the
                    // right half steps it forward. A tap on a row other than the cursor only moves
                    // the cursor there.
                    if((0x80000 & flag)!=0)
                    {
                        int option=flag & 0xff;
                        if(TrumpsGame.hitTest(centerX-barW/2, barTop, centerX, barBottom))
                        {
                            if(cursor==item)
                            {
                                cycleOption(option, -1);
                                applyOption(option, true);
                                setCursorHold(3, item);
                                SoundManager.playSound(4);
                            } else
                            {
                                cursor=item;
                                animTick=0;
                            }
                        } else
                        if(TrumpsGame.hitTest(centerX, barTop, barW/2+centerX, barBottom))
                        {
                            if(cursor==item)
                            {
                                cycleOption(option, 1);
                                applyOption(option, true);
                                setCursorHold(4, item);
                                SoundManager.playSound(4);
                            } else
                            {
                                cursor=item;
                                animTick=0;
                            }
                        }
                    } else
                    if(TrumpsGame.hitTest(centerX-(barW>>1), barTop, (barW>>1)+centerX, barBottom))
                    {
                        cursor=item;
                        if(actionA>0)
                        {
                            pendingItem=actionA;
                            waitTicks=3;
                            SoundManager.playSound(3);
                            return;
                        }
                        if((0x90000 & flag)==0)
                        {
                            pendingItem=flag;
                            waitTicks=3;
                            SoundManager.playSound(3);
                        }
                        return;
                    }
                }

                if(bottomHitBox[0]!=-1 && TrumpsGame.hitTest(bottomHitBox[0]-touchHalfW, bottomHitBox[1]-touchHalfH, bottomHitBox[0]+touchHalfW, bottomHitBox[1]+touchHalfH))
                    dragDown=true;
                if(topHitBox[0]!=-1 && TrumpsGame.hitTest(topHitBox[0]-touchHalfW, topHitBox[1]-touchHalfH, topHitBox[0]+touchHalfW, topHitBox[1]+touchHalfH))
                    dragUp=true;
                // Text scrolling by drag starts only with a press between the two arrow y values.
                // After that, each total drag of more than one font height turns into one up or
                // down step, and the running total is reset.
                if(highlightCount>0)
                {
                    if(dragging)
                    {
                        if(!TrumpsGame.dragging)
                            dragging=false;
                        else
                        if(highlightCount>0)
                        {
                            int drag=GameTables.sprites[2].getHeight();
                            if(TrumpsGame.dragTotalY>drag)
                                dragUp=true;
                            else
                            if(TrumpsGame.dragTotalY<-drag)
                                dragDown=true;
                            if(dragUp || dragDown)
                                TrumpsGame.dragTotalY=0;
                        }
                    } else
                    if(TrumpsGame.hitTest(0, topHitBox[1], screenWidth, bottomHitBox[1]))
                        dragging=true;
                }
            }
            // Back key: leaves for actionB when one is set. The back press is consumed either way.
            if((TrumpsGame.pressedKeys & 0x400)!=0)
            {
                if(actionB>0)
                {
                    pendingItem=actionB;
                    waitTicks=1;
                    SoundManager.playSound(5);
                }
                return;
            }
            // compactLayout narrows the confirm keys to mask 512 alone.
            int confirm=compactLayout ? 512 : 131600;
            if((TrumpsGame.pressedKeys & confirm)!=0 || TrumpsGame.isKeyFlagSet(8))
            {
                if(actionA>0)
                {
                    waitTicks=1;
                    pendingItem=actionA;
                    SoundManager.playSound(3);
                } else
                if(cursor>=0 && flagList!=null && cursor<flagList.size())
                {
                    int flag=flagList.get(cursor);
                    if((0x90000 & flag)==0)
                    {
                        waitTicks=3;
                        pendingItem=flag;
                        SoundManager.playSound(3);
                    }
                }
                return;
            }
            dragUp|=(keys & 0x4004)!=0;
            // flag2 means down is held and flag3 means up is held; these drive key repeat after
            // the first press.
            boolean flag2=(held & 0x100008)!=0;
            boolean flag3=(held & 0x4004)!=0;
            dragDown|=(keys & 0x100008)!=0;
            dragDown|= TrumpsGame.isKeyFlagSet(6);
            dragUp |= TrumpsGame.isKeyFlagSet(1);
            boolean flag1=dragDown;
            // held keys repeat after a short delay
            if(dragDown)
            {
                // A fresh press sets the counter to 5. Held down, the key fires on the 5th frame
                // and then every 2nd frame. Up and down share repeatCountdown.
                repeatCountdown=5;
            } else
            if(flag2)
                if(--repeatCountdown<=0)
                {
                    repeatCountdown=2;
                    flag1=true;
                }
            dragDown=flag1;
            // Up uses the same counter as down, so holding both keys repeats at the shared rate.
            if(dragUp)
                repeatCountdown=5;
            else
            if(flag3)
                if(--repeatCountdown<=0)
                {
                    repeatCountdown=2;
                    dragUp=true;
                }
            int row=cursor;
            // With a single item, its row is read whatever the cursor holds.
            if(itemCount==1)
                row=0;
            if(flagList!=null && row>=0 && row < flagList.size())
            {
                int flag = flagList.get(row);
                if((0x80000 & flag)!=0)
                {
                    // On an option row, right adds 1 and left subtracts 1, so pressing both in one
                    // tick cancels out and nothing is applied.
                    int dir =0;
                    if((0x40002 & keys)!=0 || TrumpsGame.isKeyFlagSet(5))
                    {
                        setCursorHold(4, row);
                        dir++;
                    }
                    if((keys & 0x10001)!=0 || TrumpsGame.isKeyFlagSet(2))
                    {
                        setCursorHold(3, row);
                        dir--;
                    }
                    if(dir!=0)
                    {
                        cycleOption(flag & 0xff, dir);
                        applyOption(flag & 0xff, true);
                        SoundManager.playSound(4);
                    }
                }
            }
            if(TrumpsGame.isKeyFlagSet(6) || TrumpsGame.isKeyFlagSet(1) || TrumpsGame.isKeyFlagSet(2) || TrumpsGame.isKeyFlagSet(5) || TrumpsGame.isKeyFlagSet(8))
                TrumpsGame.clearKeyState();
            // In a scrolling text screen, up/down move visibleStart, kept between 0 and
            // highlightCount - maxVisible; 10 lines with 6 visible allow 0 to 4.
            if(scrollingList)
            {
                if(dragDown && visibleStart<highlightCount-maxVisible)
                    visibleStart++;
                if(dragUp && visibleStart>0)
                    visibleStart--;
            } else
            if(itemCount>0)
            {
                int oldCursor=cursor;
                int holdDir=0;
                // Moving down past the view advances firstVisible. With itemCount 5 and
                // visibleCount 3, cursor 2 to 3 gives firstVisible 1. At the last item it wraps to
                // 0 only when wrapAround is set.
                if(dragDown)
                    if(cursor < itemCount - 1)
                    {
                        cursor++;
                        if(cursor > firstVisible + visibleCount - 1)
                        {
                            firstVisible=(cursor - visibleCount) + 1;
                            holdDir=2;
                        } else
                        {
                            holdDir=2;
                        }
                    } else
                    {
                        if(wrapAround)
                        {
                            cursor=0;
                            firstVisible=0;
                        }
                        holdDir=2;
                    }
                if(dragUp)
                    if(cursor > 0)
                    {
                        cursor--;
                        if(cursor < firstVisible)
                        {
                            firstVisible=cursor;
                            holdDir=1;
                        } else
                        {
                            holdDir=1;
                        }
                    } else
                    {
                        // Moving up from item 0 with wrapAround goes to the last item and scrolls
                        // so it is visible; itemCount 5 with 3 visible gives firstVisible 2.
                        if(wrapAround)
                        {
                            cursor=itemCount-1;
                            if(firstVisible < itemCount - visibleCount)
                                firstVisible=itemCount - visibleCount;
                        }
                        holdDir=1;
                    }
                if(cursor!=oldCursor)
                {
                    setCursorHold(holdDir, cursor);
                    SoundManager.playSound(4);
                    // On screen 40 each row's flag is a language index, so moving the cursor
                    // switches langIdx at once and refreshes the soft-key labels.
                    if(screen==40)
                    {
                        TrumpsGame.langIdx=(byte)flagList.get(cursor);
                        TrumpsGame.setSoftKeyLabels(0, 0);
                    }
                }
            }
        }
    }

    /**
     * Sets a command flag that updateScreen re-sends on ticks. In strict mode it also stores the
     * target: A and E put it in actionA and mark slot 0, D puts it in actionA and marks slot 2, B
     * puts it in actionB and marks slot 1, and C puts it in actionB and marks slot 3.
     */
    static void queueActionA(int i)
    {
        pendingCmdA=true;
        if(AppSettings.strictMode)
        {
            actionA=i;
            TrumpsGame.markSlot(0);
        }
    }

    /**
     * The second argument becomes the line's flag: a target screen id in scripts, or a language
     * index on screen 40.
     */
    static void showOptionText(int key, int index)
    {
        addLine(TrumpsGame.getText(key), index);
    }

    static void onHide()
    {
    }

    static void queueActionB(int i)
    {
        pendingCmdB=true;
        if(AppSettings.strictMode)
        {
            actionB=i;
            TrumpsGame.markSlot(1);
        }
    }

    /**
     * Directions 1 and 2 follow cursor moves up and down, using leftCooldown and rightCooldown and
     * restarting animTick. Directions 3 and 4 follow option left and right, using upCooldown and
     * downCooldown. Any other value only records focusItem.
     */
    public static void setCursorHold(int dir, int index)
    {
        switch(dir)
        {
        default:
            break;

        case 1:
            leftCooldown=5;
            rightCooldown=0;
            animTick=0;
            break;

        case 2:
            rightCooldown=5;
            leftCooldown=0;
            animTick=0;
            break;

        case 3:
            upCooldown=5;
            downCooldown=0;
            break;

        case 4:
            downCooldown=5;
            upCooldown=0;
            break;
        }
        focusItem=index;
    }

    /**
     * resetState runs first because it clears lineList and flagList, which are null after this.
     */
    public static void releaseResources()
    {
        resetState();
        lineList=null;
        flagList=null;
        itemRects=null;
    }

    /**
     * Builds screen id. The old cursor's flag is read first because resetState clears flagList.
     * Cases that return hand control to another game state and skip the layout tail.
     */
    static void changeScreen(int id)
    {
        // The flag of the row under the cursor is kept for case 50. On screen 40 it is the chosen
        // language index, and it becomes startupDelay.
        int selected=cursor>=0 && cursor <flagList.size() ? flagList.get(cursor):0;
        resetState();
        beginScreen();
        prevScreen=screen;
        screen=id;
        switch(screen)
        {
        default:
            runScript(screenScripts[screen]);
            break;

        // Screen 1 becomes screen 2 when skipIntro is set. Otherwise it shuts down any deck,
        // reloads the track pack, drops the cache and both menus, and clears Engine.started before
        // running its script.
        case 1:
            if(skipIntro)
            {
                screen=2;
            } else
            {
                if(TrumpsGame.deck!=null)
                {
                    TrumpsGame.deck.shutdown();
                    TrumpsGame.deck=null;
                }
                TrackPack.loadFromStream();
                if(TrumpsGame.cache !=null)
                    TrumpsGame.cache =null;
                if(TrumpsGame.menuLeft !=null)
                    TrumpsGame.menuLeft =null;
                if(TrumpsGame.menuRight !=null)
                    TrumpsGame.menuRight =null;
                Engine.started=false;
            }
            runScript(screenScripts[screen]);
            break;

        case 3:
            // With skipIntro, screen 3 runs screen 4's script instead.
            if(skipIntro)
                screen = 4;
            runScript(screenScripts[screen]);
            break;

        case 7:
            screen=7;
            runScript(screenScripts[screen]);
            break;

        case 9:
            runScript(screenScripts[screen]);
            break;

        case 10:
            break;

        // Text-only help screens: a title, wrapped text, and back going to screen 5 under soft key
        // 3.
        case 17:
            setTitle(67);
            showTextId(48);
            queueAltAction(3, 5);
            break;

        case 18:
            setTitle(68);
            showTextId(49);
            queueAltAction(3, 5);
            break;

        case 30:
            setTitle(39);
            if(AppSettings.debug)
            {
                showTextId(51);
                showTextId(52);
                showTextId(50);
            } else
            {
                showTextId(50);
            }
            queueAltAction(3, 5);
            break;

        case 31:
            setTitle(40);
            showTextId(53);
            if(AppSettings.menuShown && !AppSettings.isDemo)
                showMessage("\n- " + AppSettings.label + TrumpsGame.getText(42));
            if(AppSettings.isDemo)
                showMessage("\n- " + AppSettings.label + TrumpsGame.getText(43));
            showTextId(44);
            showTextId(56);
            queueAltAction(3, 5);
            break;

        // Lists every available language, with flag i holding its index. langIdx is set to each
        // index just before showOptionText reads text 0. There must be at least one available
        // language, since flagList.get(0) follows.
        case 40:
        {
            boolean available[] = TrumpsGame.langAvailable;
            for(int i = 0; i < available.length; i++)
                if(available[i])
                {
                    TrumpsGame.langIdx = (byte)i;
                    showOptionText(0, i);
                }

            cursor=0;
            TrumpsGame.langIdx=(byte)flagList.get(cursor);
            // Confirm goes to screen 50, which passes the selected flag on as startupDelay.
            setPendingAction(-1, 50);
            bottomAligned=true;
            break;
        }

        case 49:
            queueAltAction(3, 12);
            break;

        case 50:
            TrumpsGame.startupDelay=selected;
            TrumpsGame.changeState(3);
            return;

        case 56:
            ((MenuScreen)TrumpsGame.menuLeft).quit();
            TrumpsGame.changeState(9);
            SoundManager.playTrack(0, true);
            break;

        case 57:
            TrumpsGame.changeState(1);
            SoundManager.stop();
            return;

        case 58:
            TrumpsGame.changeState(11);
            SoundManager.stop();
            return;

        case 60:
            TrumpsGame.changeState(9);
            return;

        case 61:
            TrumpsGame.changeState(9);
            return;

        case 62:
            TrumpsGame.changeState(9);
            return;

        case 63:
            TrumpsGame.changeState(4);
            return;

        case 64:
            TrumpsGame.loader.onPause();
            flushInput();
            TrumpsGame.changeState(4);
            return;

        // Turns music on: a musicFlag of 0 becomes 2 and is mirrored in option 1. Track 0 starts,
        // then screen 1 is shown in place.
        case 65:
            if(TrumpsGame.musicFlag==0)
            {
                TrumpsGame.musicFlag=2;
                optionValues[1]=TrumpsGame.musicFlag;
            }
            SoundManager.setEnabled(true);
            SoundManager.playTrack(0, true);
            screen=1;
            runScript(screenScripts[1]);
            break;

        // Turns music off, mirrors it in option 1, then shows screen 1 in place.
        case 66:
            TrumpsGame.musicFlag=0;
            optionValues[1]=0;
            SoundManager.setEnabled(false);
            screen=1;
            runScript(screenScripts[1]);
            break;

        case 69:
            TrumpsGame.changeState(9);
            return;

        // Cases 74 and 75 set Engine.version 1 or 2. Demo builds start loading at once with option
        // 0's value; other builds go to screen 8 to choose how to play.
        case 74:
            if(AppSettings.isDemo)
            {
                Engine.version=1;
                TrumpsGame.seedRandom(TrumpsGame.nextRandom());
                TrumpsGame.soundOn=false;
                TrumpsGame.startLoading(optionValues[0], 1);
            } else
            {
                Engine.version=1;
                screen=8;
                runScript(screenScripts[screen]);
            }
            break;

        case 75:
            if(AppSettings.isDemo)
            {
                Engine.version=2;
                TrumpsGame.seedRandom(TrumpsGame.nextRandom());
                TrumpsGame.soundOn=false;
                TrumpsGame.startLoading(optionValues[0], 1);
            } else
            {
                Engine.version=2;
                screen=8;
                runScript(screenScripts[screen]);
            }
            break;

        case 98:
            Engine.version=1;
            TrumpsGame.seedRandom(TrumpsGame.nextRandom());
            TrumpsGame.soundOn=false;
            TrumpsGame.startLoading(optionValues[0], 1);
            return;

        case 99:
            Engine.version=2;
            TrumpsGame.seedRandom(TrumpsGame.nextRandom());
            TrumpsGame.soundOn=false;
            TrumpsGame.startLoading(optionValues[0], 1);
            return;

        case 100:
            TrumpsGame.seedRandom(TrumpsGame.nextRandom());
            TrumpsGame.soundOn=false;
            TrumpsGame.startLoading(optionValues[0], 1);
            return;

        // Shuts down any existing deck and waits 500 ms before creating a new BluetoothComms in
        // mode 1. A state of -1 leads to game state 6, anything else to 7.
        case 101:
            TrumpsGame.seedRandom(TrumpsGame.nextRandom());
            if(TrumpsGame.deck!=null)
            {
                TrumpsGame.deck.shutdown();
                try
                {
                    Thread.sleep(500L);
                }
                catch(Throwable _ex) { }
            }
            TrumpsGame.vibrateOn=false;
            TrumpsGame.deck = new BluetoothComms((byte)1);
            if(TrumpsGame.deck.getState()==-1)
            {
                TrumpsGame.changeState(6);
            } else
            {
                TrumpsGame.changeState(7);
            }
            TrumpsGame.soundOn=true;
            return;

        // Same reset as case 101, but in mode 2 with vibrateOn set, always going to game state 8.
        case 102:
            TrumpsGame.seedRandom(TrumpsGame.nextRandom());
            TrumpsGame.soundOn=true;
            if(TrumpsGame.deck!=null)
            {
                TrumpsGame.deck.shutdown();
                try
                {
                    Thread.sleep(500L);
                }
                catch(Throwable _ex) { }
            }
            TrumpsGame.vibrateOn=true;
            TrumpsGame.deck = new BluetoothComms((byte)2);
            TrumpsGame.changeState(8);
            return;
        }

        // A pending action (opcode 7) loads all tables first. With skipIntro only the loadNext
        // loop runs, without the release and reset.
        if(pendingAction!=0)
        {
            if(!skipIntro)
            {
                GameTables.releaseTemp();
                GameTables.onReset();
            }
            if(!skipIntro)
                GameTables.clearUnused();
            while(GameTables.loadNext());
        }
        cursor=0;
        // Screens below 14 reopen with their saved cursor; others start at 0.
        if(screen<14)
            cursor=savedCursors[screen];
        layoutItems();
        // Opcode 20 shows a message instead: text id pendingTextId, soft-key values leftSoftKey and
        // rightSoftKey, and kind pendingKind.
        if(messagePending)
        {
            drawTextId(pendingTextId, leftSoftKey, rightSoftKey, pendingKind);
        } else
        {
            // visibleStart starts at itemCount, which is the first text line when every selectable
            // item was added before any text.
            firstVisible=0;
            for(; cursor >= firstVisible+visibleCount; firstVisible++);
            visibleStart=itemCount;
            if(AppSettings.debug)
                TrumpsGame.unusedCounterD=0;
            TrumpsGame.pressedKeys=0;
            TrumpsGame.setSoftKeyLabels(leftSoftKey, rightSoftKey);
        }
    }

    /**
     * Same routing as setPendingAction, for keys 3 and 6. Otherwise key becomes rightSoftKey and
     * value becomes the actionB target.
     */
    static void queueAltAction(int key, int value)
    {
        if(AppSettings.debug && AppSettings.strictMode)
        {
            switch(key)
            {
            case 3:
                queueActionC(value);
                return;
            case 6:
                queueActionB(value);
                return;
            default:
                break;
            }
        }
        rightSoftKey=key;
        actionB=value;
    }

    /**
     * Paints selectable items first, from itemRects offset by listTop, with option arrows and list
     * scroll arrows. Then it paints text lines from visibleStart inside a filled band with its own
     * scroll arrows. The hit boxes are rewritten every frame.
     */
    public static void paintList(CanvasGraphics canvasgraphics)
    {
        int itemY=0;
        int l=listTop-firstVisible*rowSpacing;
        int max=lineList.size();
        int textOffsetY=(GameTables.images[3].getHeight() - GameTables.sprites[2].getHeight()) / 2 + GameTables.frameSizes[2];
        int arrowFrame;
        // Scroll arrows use frame 0 for 6 frames out of every 57 and frame 2 otherwise, so up
        // shows frame 4 or 6 and down shows frame 5 or 7.
        if(TrumpsGame.frameCounter%57>50)
            arrowFrame = 0;
        else
            arrowFrame = 2;
        Sprite s = GameTables.images[2];
        // When only one item is visible it is drawn one row lower, matching handleInput's touch
        // origin.
        int top = visibleCount==1 ? l+rowSpacing : l;
        // Cleared first so that an arrow not drawn this frame cannot be tapped.
        topHitBox[1]=-1;
        topHitBox[0]=-1;
        bottomHitBox[1]=-1;
        bottomHitBox[0]=-1;
        for(int m=firstVisible; m<firstVisible+visibleCount && m<itemCount; m++)
        {
            byte label[] = lineList.get(m);
            int r[]=itemRects.get(m);
            int flag=flagList.get(m);
            boolean isOption=false;
            if((0x80000 & flag)!=0)
            {
                isOption = true;
                label = optionImages[flag & 0xff];
            }
            int obx=0;
            if(m==cursor || m == hoverIndex)
                obx=1;
            itemY=r[1]+top;
            int midX=screenWidth/2;
            // The highlight bar under the cursor or hover row is drawn only on even waitTicks,
            // which makes it flash during a selection wait.
            if(obx!=0)
            {
                if(waitTicks%2==0)
                    GameTables.images[3].draw(canvasgraphics, midX, itemY, 3);
            } else
            {
                GameTables.images[4].draw(canvasgraphics, midX, itemY, 3);
            }
            if(isOption)
            {
                Sprite arrows = GameTables.images[2];
                int arrowW=arrows.getFrameWidth(0);
                int arrowH=arrows.getFrameHeight(0);
                // Option arrows use the pressed frames 0 and 1 while their cooldown is live on
                // this row, and the plain frames 2 and 3 otherwise.
                int rightFrame=downCooldown!=0 && focusItem==m ? 1 : 1+2;
                int leftFrame=upCooldown!=0 && focusItem==m ? 0 : 0+2;
                int left=midX-GameTables.images[3].getWidth()/2;
                arrows.drawFrame(canvasgraphics, arrowW/2+left, itemY+arrowH/2, leftFrame, 3);
                int right=GameTables.images[3].getWidth()/2+midX;
                arrows.drawFrame(canvasgraphics, arrowW/2+right, itemY+arrowH/2, rightFrame, 3);
            }
            GameTables.sprites[2].drawBytes(canvasgraphics, label, 0+midX, itemY+textOffsetY, 3, false);
            // The up arrow sits one bar height above the first visible item, and the down arrow
            // one bar height below the last one drawn, only when not all items fit.
            if(itemCount > visibleCount && m==firstVisible)
            {
                topHitBox[0]=centerX;
                topHitBox[1]=itemY-GameTables.images[3].getHeight()*1;
                s.drawFrame(canvasgraphics, topHitBox[0], topHitBox[1], arrowFrame+4, 0);
            }
        }

        if(itemCount > visibleCount)
        {
            bottomHitBox[0]=centerX;
            bottomHitBox[1]=itemY+GameTables.images[3].getHeight()*1;
            s.drawFrame(canvasgraphics, bottomHitBox[0], bottomHitBox[1], arrowFrame+5, 0);
        }
        // Text rects are relative to their own stack, so subtracting visibleStart rows puts line
        // visibleStart at listStartY. When scrolling, text moves left by a sixteenth of the screen
        // to make room for the arrows.
        int textTop=listStartY-visibleStart*rowHeight;
        int xoff=scrollingList ? -(screenWidth>>4) : 0;
        int scrollArrowH=s.getHeight();
        canvasgraphics.setRgb(20, 20, 20);
        int line=visibleStart;
        int flag;
        // lines flagged 0x20000 share their row with the next line
        for(int row=0; row<maxVisible && line<max; row=(0x20000 & flag) == 0 ? row+1 : row, line++)
        {
            // The band is filled once, at the first drawn line, tall enough for maxVisible rows
            // plus 4 pixels. Its arrows replace any item arrow hit boxes set above.
            if(line==visibleStart)
            {
                int bandY=itemRects.get(line)[1]+textTop-2;
                int bandH=GameTables.sprites[2].getHeight() * maxVisible + 4;
                canvasgraphics.fillRect(0, bandY, screenWidth, bandH);
                topHitBox[0]=screenWidth-s.getWidth()-2;
                topHitBox[1]=scrollArrowH/2+bandY;
                s.drawFrame(canvasgraphics, topHitBox[0], topHitBox[1], arrowFrame+4, 0);
                bottomHitBox[0]=screenWidth-s.getWidth()-2;
                bottomHitBox[1]=bandY+bandH-scrollArrowH/2-2;
                s.drawFrame(canvasgraphics, bottomHitBox[0], bottomHitBox[1], arrowFrame+5, 0);
            }
            byte lineBytes[] = lineList.get(line);
            int lineRect[]=itemRects.get(line);
            flag=flagList.get(line);
            GameTables.sprites[2].drawBytes(canvasgraphics, lineBytes, lineRect[0]+xoff, lineRect[1]+textTop, 0, false);
        }
    }

    /**
     * Adds one wrapped line: trimmed, encoded in outFont, appended to outList. outCount is
     * incremented so that showMessage can add a matching flag.
     */
    private static void addSubstring(String text, int first, int last)
    {
        String sub = TextRenderer.substring(text, first, last);
        outList.add(GameTables.sprites[outFont].encodeText(sub.trim()));
        outCount++;
    }

    /**
     * Lays out lines in two separate stacks. Plain text lines (flag 0x10000) step by rowHeight
     * from textY. Selectable items step by itemH plus the gap from itemY. Each r holds left, top,
     * right and bottom relative to its stack; listTop or listStartY is added when painting. itemCount
     * and highlightCount are counted again here.
     */
    static void layoutItems()
    {
        short h = GameTables.frameSizes[4];
        // Items are laid out one itemH apart plus the frameSizes[4] gap.
        rowSpacing = itemH + h;
        int l;
        // Items start at altListTop under the logo, or one row above screen centre; with centerY
        // 160, itemH 30 and gap 6 that is 124.
        if(bottomAligned)
            l=altListTop + rowSpacing * 0;
        else
            l=centerY - rowSpacing * 1;
        int a=bottomLimit - l;
        int c=l;
        layoutTop=c;
        int size=lineList.size();
        itemRects.clear();
        itemCount=0;
        highlightCount=0;
        int prevFlag=0;
        int textY=0;
        int itemY=0;
        for(int line=0;line<size;line++)
        {
            byte lineBytes[] = lineList.get(line);
            int flag = flagList.get(line);
            int lineH = itemH;
            short gapBelow;
            // 0x10000: plain text line, otherwise a selectable item
            if((0x10000 & flag) != 0)
            {
                lineH = rowHeight;
                highlightCount++;
                gapBelow=0;
            } else
            {
                itemCount++;
                gapBelow=h;
            }
            int w=GameTables.sprites[2].measureBytes(lineBytes);
            int x;
            // Flag 0x20000 aligns left at an eighth of the width, flag 0x40000 aligns right with a
            // sixteenth margin, and anything else is centred.
            if((0x20000 & flag) != 0)
                x = screenWidth>>3;
            else
            if((0x40000 & flag) != 0)
            {
                // right-aligned line shares the row of a preceding left-aligned one
                if((prevFlag&0x20000) != 0)
                {
                    textY -= lineH;
                    highlightCount--;
                }
                x=screenWidth - (screenWidth>>4) - w;
            } else
            {
                x = centerX - (w >> 1);
            }
            int r[]=new int[4];
            r[0] = x;
            r[2] = x + w;
            if((0x10000 & flag) != 0)
            {
                r[1] = textY;
                r[3] = textY + lineH;
                textY += lineH;
            } else
            {
                r[1] = itemY;
                r[3] = itemY + lineH;
                itemY = lineH + gapBelow + itemY;
            }
            itemRects.add(r);
            prevFlag=flag;
        }

        paged=false;
        scrollingList=false;
        if(highlightCount==0)
        {
            if(itemCount > 0)
            {
                // Rows that fit in the space a, with no gap after the last, capped at 3. For
                // example, a 200, gap 6 and itemH 30 give 206 / 36 = 5, capped to 3; five items
                // then page with visibleCount 3 and listHeight 6*2 + 3*30 = 102.
                int fitItems=(a + h) / (itemH + h);
                if(fitItems>3)
                    fitItems=3;
                if(itemCount > fitItems)
                {
                    paged=true;
                    visibleCount=fitItems;
                } else
                {
                    visibleCount=itemCount;
                }
                listHeight=h * (visibleCount - 1) + visibleCount * itemH;
                listTop=c;
            }
        } else
        {
            if(itemCount > 0)
            {
                listTop=c;
            }
            int textTop;
            if(bottomAligned)
                textTop=altListTop;
            else
                textTop=contentTop;
            // Text rows that fit down to bottomLimit; bottomLimit 300, top 46 and rowHeight 12
            // give 21. More text lines than that make the text scroll.
            int fitRows=(bottomLimit - textTop) / rowHeight;
            if(highlightCount > fitRows)
            {
                scrollingList=true;
                maxVisible=fitRows;
            } else
            {
                maxVisible=highlightCount;
            }
            visibleHeight=maxVisible * rowHeight;
            if(itemCount > 0)
                listStartY=textTop;
            else
                listStartY=bottomAligned ? altListTop : contentTop;
        }
        // Bottom edge of the content: the item list's bottom when there is no text, otherwise the
        // text area's bottom.
        contentHeight=highlightCount==0 ? listTop+listHeight : listStartY+visibleHeight;
        if(scrollingList)
        {
            scrollBaseY=listStartY;
            scrollRange=visibleHeight;
            // Share of the range that one visible row stands for: range times visible count over
            // total count.
            scrollPerItem=(scrollRange * maxVisible) / highlightCount;
        } else
        if(paged)
        {
            scrollBaseY=listTop;
            scrollRange=listHeight;
            scrollPerItem=(scrollRange * visibleCount) / itemCount;
        }
        dragging=false;
    }

    static void queueActionC(int i)
    {
        pendingCmdC=true;
        if(AppSettings.strictMode)
        {
            actionB=i;
            TrumpsGame.markSlot(3);
        }
    }

    /**
     * firstTextId is the text id of choice 0. The flag 0x80000 marks an option row, and its low
     * byte is the option index that paintList and handleInput read.
     */
    static void addOptionItem(int firstTextId, int index)
    {
        // cycleOption with delta 0 clamps the stored choice and builds its text before the row is
        // added, so optionImages[index] is never stale. applyOption with false changes nothing.
        optionBases[index]=firstTextId;
        cycleOption(index, 0);
        applyOption(index, false);
        lineList.add(optionImages[index]);
        flagList.add(0x80000 | index);
    }

    /**
     * Fills the bar under the title row, from frameSizes[6] plus one text line down, frameSizes[7]
     * tall, across the full width.
     */
    public static void paintHeader(CanvasGraphics canvasgraphics)
    {
        short y = GameTables.frameSizes[6];
        short height = GameTables.frameSizes[7];
        canvasgraphics.setColor(-9408400);
        canvasgraphics.fillRect(0, y + textLineH, TrumpsGame.screenWidth, height);
    }

    /**
     * Sets header, footer and icon sizes from the screen and font. textX, 80 percent of the width
     * (192 on a 240-pixel screen), is also the wrap width of message box text.
     */
    public static void layoutHeader()
    {
        textLineH=GameTables.sprites[2].getHeight();
        footerH=GameTables.frameSizes[3];
        iconW=TrumpsGame.screenWidth >> 4;
        bottomY=TrumpsGame.screenHeight-footerH;
        if(GameTables.isVisible(1))
            bottomImageH= GameTables.images[1].getFrameHeight(0);
        else
            bottomImageH=0;
        bottomY -= bottomImageH;
        menuScroll=0;
        hintX=TrumpsGame.screenWidth-(iconW>>1);
        textX=(TrumpsGame.screenWidth*80)/100;
        iconX=TrumpsGame.screenWidth - iconW - 4;
        panelY=TrumpsGame.screenHeight - panelY + ((panelY - textLineH) >> 1) + 3;
    }

    static void showTextId(int key)
    {
        showMessage(TrumpsGame.getText(key));
    }

    public static void tickTimers()
    {
        if(leftCooldown>0)
            leftCooldown--;
        if(rightCooldown>0)
            rightCooldown--;
        if(upCooldown>0)
            upCooldown--;
        if(downCooldown>0)
            downCooldown--;
    }

    /**
     * Conditions for opcodes 12 and 13. Options 1, 6 and 8 are always true, 2 follows 1, 7 follows
     * strictMode, 5 follows exitShown, and 3 and any unlisted value are false. Option 4 is true
     * only when sound is not supported or is limited, since the break falls through to false.
     */
    private static boolean isOptionEnabled(int option)
    {
        switch(option)
        {
        case 1:
            return true;

        case 6:
            return true;

        case 8:
            return true;

        case 7:
            return AppSettings.strictMode;

        case 2:
            return isOptionEnabled(1);

        case 5:
            return AppSettings.exitShown;

        case 4:
            if(BoxALMidlet.soundSupported && !BoxALMidlet.soundLimited)
                break;
            return true;

        case 3:
            return false;
        }
        return false;
    }

    /**
     * Allocates the twelve item state rows and closes any message. scrollStep, the number of
     * message lines shown per page, is 5, or 4 when showInfo is off.
     */
    public static void initState()
    {
        for(int i = 0; i < 12; i++)
            itemStates[i]=new int[6];

        msgState=0;
        scrollStep=5;
        if(!AppSettings.showInfo)
            scrollStep=4;
        iconX=TrumpsGame.screenWidth - 4;
    }

    static void setTitle(int i)
    {
        titleShown=true;
        // Title ids 21 and 22 show the app label instead of a text table entry.
        String t = i != 22 && i != 21 ? TrumpsGame.getText(i) : AppSettings.label;
        titleBytes=GameTables.sprites[2].encodeText(t.toLowerCase());
    }

    /**
     * Puts every per-screen field back to its default before a script runs. wrapAround goes back
     * to true, so lists wrap unless a script turns it off; the lists are emptied, not replaced.
     */
    static void resetState()
    {
        bottomAligned=false;
        titleShown=false;
        awaitingText=false;
        pageBreak=false;
        wrapAround=true;
        compactLayout=false;
        messagePending=false;
        pendingAction=0;
        leftSoftKey=0;
        rightSoftKey=0;
        actionA=0;
        actionB=0;
        titleBytes=null;
        lineList.clear();
        flagList.clear();
        itemCount=0;
        highlightCount=0;
        cursor=0;
        waitTicks=0;
        pendingItem=0;
        pendingCmdA=false;
        pendingCmdB=false;
        pendingCmdE=false;
        pendingCmdC=false;
        pendingCmdD=false;
        EffectManager.clearAll();
        pendingBytes=null;
        if(AppSettings.strictMode)
            TrumpsGame.resetSlots();
    }

    static void queueActionD(int i)
    {
        pendingCmdD=true;
        if(AppSettings.strictMode)
        {
            actionA=i;
            TrumpsGame.markSlot(2);
        }
    }

    /**
     * Steps an option with wrap-around: with limit 3, 2 + 1 becomes 0 and 0 - 1 becomes 2. The
     * delta-0 case turns a value of 2 against a limit of 2 into 1, so a stored musicFlag of 2
     * shows as choice 1. The shown text is base + value: base 28 with value 2 reads text 30.
     */
    static void cycleOption(int index, int delta)
    {
        int value=optionValues[index]+delta;
        byte limit=optionLimits[index];
        if(value < 0)
            value=limit - 1;
        if(value >= limit)
        {
            if(value==2 && limit==2 && delta==0)
                value = 1;
            else
                value = 0;
        }
        optionValues[index]=value;
        String text=TrumpsGame.getText(value + optionBases[index]);
        optionImages[index]=GameTables.sprites[2].encodeText(text.toLowerCase());
    }

    public static void paintMarquee(CanvasGraphics canvasgraphics)
    {
        // The box is one row taller than its text. With textLineH 12 and 5 rows, h is 72, so on a
        // 320-pixel screen boxY is 124, raised if it would cover the footer.
        int rows = lineCount <= scrollStep ? lineCount: scrollStep;
        int h = textLineH * (rows + 1);
        int k = h / 1;
        if(h % 1 != 0)
            k++;
        int boxY = TrumpsGame.screenHeight / 2 - (h >> 1);
        if(boxY + h > TrumpsGame.screenHeight - footerH)
            boxY = TrumpsGame.screenHeight - footerH - h;
        // Pixel slide of the box, taken from the fixed-point scrollFixed.
        int slideX = scrollFixed >> 10;
        int hiddenH = (lineCount - scrollStep) * textLineH;
        // Scroll arrows are drawn only when lines overflow. The lower one disappears once
        // msgScroll reaches hiddenH - 1, the furthest that key scrolling goes.
        if(hiddenH > 0)
        {
            if(msgScroll > 0)
            {
                GameTables.images[2].drawFrame(canvasgraphics, textX - (1 >> 1) - slideX, boxY + h - 1 - 1, 0, 0);
            }
            if(msgScroll < hiddenH - 1)
            {
                GameTables.images[2].drawFrame(canvasgraphics, textX - (1 >> 1) - slideX, boxY + h - 1 + 1, 2, 0);
            }
        }
        // Centres the rows in the box; (72 - 60) >> 1 adds 6 pixels in the example above.
        int textY = boxY + (1 * k - textLineH * rows >> 1);
        canvasgraphics.setRgb(48, 32, 32);
        canvasgraphics.fillRect(-slideX, textY - GameTables.sprites[2].getHeight(), screenWidth, GameTables.sprites[2].getHeight() * (lineCount+2));
        TextRenderer renderer = GameTables.sprites[2];
        // Draws the text clipped to scrollStep rows and offset by msgScroll, centred on centerX
        // and slid by slideX.
        renderer.drawBytesBox(canvasgraphics, marqueeBytes, centerX - slideX, textY, 0, textLineH * scrollStep, msgScroll, 1);
        clearScreen(canvasgraphics);
    }

    /**
     * Per-tick order: timers and message scroll, the selection blink counter (1 to 7, then 0),
     * then input. In the listed game states, soft keys come from the message while msgState is 1
     * and from the screen otherwise.
     */
    static void tickScreen()
    {
        if(!skipIntro)
            onHide();
        updateTick();
        if(blinkTick!=0 && ++blinkTick==8)
            blinkTick=0;
        handleInput();
        if(TrumpsGame.state == 4 || TrumpsGame.state == 10 || TrumpsGame.state == 2 || TrumpsGame.state == 12)
            if(msgState==1)
                TrumpsGame.setSoftKeyLabels(msgLeftKey, msgRightKey);
            else
                TrumpsGame.setSoftKeyLabels(leftSoftKey, rightSoftKey);
    }

    static void queueActionE(int i)
    {
        pendingCmdE=true;
        if(AppSettings.strictMode)
        {
            actionA=i;
            TrumpsGame.markSlot(0);
        }
    }

    /**
     * Set by opcode 20. It makes changeScreen open a message box rather than set soft keys, and
     * puts the layout under the logo.
     */
    static void setPendingMessage(int textId, int kind)
    {
        bottomAligned=true;
        messagePending=true;
        pendingTextId=textId;
        pendingKind=kind;
    }

    static void clearScreen(CanvasGraphics canvasgraphics)
    {
        canvasgraphics.setClip(0, 0, TrumpsGame.screenWidth, TrumpsGame.screenHeight);
        canvasgraphics.clipRect(0, 0, TrumpsGame.screenWidth, TrumpsGame.screenHeight);
    }

    /**
     * Runs once per tick before input: cooldowns, then message box movement, then the tick
     * counter.
     */
    public static void updateTick()
    {
        tickTimers();
        updateScroll();
        tickCount++;
    }

    /**
     * State 2 slides the box right by half the remaining gap each tick, ending within a pixel of
     * the screen width. State 1 halves scrollFixed to slide it in, eases toward msgScrollTarget,
     * lets held up/down keys scroll, and pages or closes on confirm.
     */
    public static void updateScroll()
    {
        if(msgState!=0)
            if(msgState==2)
            {
                int x = (screenWidth << 10) - scrollFixed;
                scrollFixed += x >> 1;
                if((scrollFixed >> 10) >= screenWidth - 1)
                    msgState=0;
            } else
            {
                scrollFixed = scrollFixed >> 1;
                int hiddenH = ((lineCount - scrollStep) * textLineH);
                // While a pending message is shown and its text is scrolled to the end, nothing
                // below runs.
                if(!messagePending || msgScroll < hiddenH)
                    if(msgDone)
                    {
                        updateMessage();
                    } else
                    if(!scrollLocked)
                    {
                        if(msgScrollTarget>msgScroll)
                        {
                            // Eased scroll: half the remaining gap, at most 16, snapping when
                            // under 2. A target of 60 from 0 goes 16, 32, 46, 53, 56, 58, 59, 60.
                            int step=(msgScrollTarget - msgScroll) >> 1;
                            if(step > 16)
                                step = 16;
                            msgScroll += step;
                            if(msgScrollTarget - msgScroll < 2)
                                msgScroll=msgScrollTarget;
                        } else
                        {
                            if (hiddenH > 0)
                            {
                                if(TrumpsGame.isBitSet(6))//Down
                                {
                                    // Held down scrolls 2 pixels per tick, stopping one pixel
                                    // short of hiddenH, the point where the lower arrow
                                    // disappears.
                                    msgScroll += 2;
                                    if(msgScroll >= hiddenH)
                                        msgScroll = hiddenH - 1;
                                    pageIndex=msgScroll / textLineH;
                                } else
                                if(TrumpsGame.isBitSet(1))//Up
                                {
                                    msgScroll -= 2;
                                    if(msgScroll < 0)
                                        msgScroll = 0;
                                    msgScrollTarget=msgScroll;
                                    pageIndex=msgScroll / textLineH;
                                }
                            }
                            boolean confirm=isConfirmPressed();
                            if(AppSettings.debug)
                                if(TrumpsGame.hitTest(0, 0, TrumpsGame.screenWidth, TrumpsGame.screenHeight))
                                    confirm=true;
                            // Confirm scrolls a page of scrollStep lines, capped at hiddenH (5
                            // lines of 12 pixels give 60). At the end it starts the slide-out.
                            if(confirm)
                                if(msgScroll < hiddenH)
                                {
                                    msgScrollTarget=msgScroll + (scrollStep * textLineH);
                                    if(msgScrollTarget > hiddenH)
                                        msgScrollTarget=hiddenH;
                                } else
                                {
                                    msgState=2;
                                    TrumpsGame.clearKeyState();
                                }
                        }
                    }
            }
    }

    public static boolean isConfirmPressed()
    {
        if(TrumpsGame.isKeyFlagSet(8))
            return true;
        return TrumpsGame.consumeFlag();
    }

    /**
     * Starts a screen's animation state. An open message is sent sliding out; otherwise
     * scrollFixed is set fully off-screen right, so the next message slides in from there.
     */
    static void beginScreen()
    {
        scrollPos=0;
        if(msgState!=0)
            msgState=2;
        else
            scrollFixed = screenWidth << 10;
        scrollLocked=false;
        animLimit=TrumpsGame.screenWidth << 5;
        animTick=animLimit;
        TrumpsGame.clearKeyState();
        startTime=TrumpsGame.nextRandom();
    }

    public static void onShow()
    {
    }

    public static void resetPlayback()
    {
        soundRepeat=0;
        musicRepeat=0;
    }

    public static void flushInput()
    {
    }

    /**
     * Paged mode: each confirm advances scrollStep lines, and soft keys become 7 and 6 on the last
     * page. With 12 lines and a step of 5, pageIndex goes 0, 5, 10, then the box closes.
     */
    private static void updateMessage()
    {
        if(TrumpsGame.consumeFlag())
        {
            if(pageIndex + scrollStep < lineCount)
            {
                pageIndex += scrollStep;
                if(pageIndex + scrollStep >= lineCount)
                {
                    msgLeftKey=7;
                    msgRightKey=6;
                }
            } else
            {
                msgState=2;
                TrumpsGame.clearKeyState();
            }
        } else
        if(TrumpsGame.consumeSelectPressed())
        {
            msgState=2;
            if(pageIndex + scrollStep >= lineCount)
                TrumpsGame.clearKeyState();
        }
    }
}
