import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The one canvas of the game. All state is static, and every paint runs one whole frame: it
 * latches input, updates the current state, draws it, and then starts any queued sound. The run
 * thread only paces frames and asks for repaints.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static Graphics screenGraphics;
    /**
     * state selects which screen paint updates and draws, and subState is the step within that
     * screen. The run loop ends when state becomes 99.
     */
    private static int state;
    static int subState;
    private static boolean needsRedraw;
    static int frameCounter;
    private static boolean resumePending = false;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static Position[] positions;
    private static short[] shortValues = new short[10];
    static int paintCount;
    private static boolean titleMusicPending = true;
    private static boolean auxFlag = false;
    private static boolean loading = false;
    private static boolean loadingDone = false;
    private static boolean optionFlag = false;
    private static int auxCount;
    private static boolean showPauseScreen;
    // key sequences for the hidden menu
    private static int[] cheatKeys = {524288, 2, 512, 128, 512};
    private static int[] altCheatKeys = {524288, 2, 512, 128, 256};
    private static boolean cheatActive = false;
    private static int cheatProgress;
    private static int[] shortCheatKeys = {524288, 2};
    private static boolean drawingTitle;
    private static Image mapBuffer;
    static Graphics mapGraphics;
    private static int mapBufferWidth;
    private static int mapBufferHeight;
    private static byte[] dataBytes;
    private static Sprite[] spareSprites = new Sprite[40];
    private static Entity[] entities = new Entity[50];
    private static boolean[] boolFlags;
    private static int[] intValues;
    private static int[] moreIntValues;
    private static boolean toggleFlag = false;
    private static int auxIndex;
    private static int auxTimer;
    private static boolean waitingForKey = true;
    private static int[][] intGrid;
    static int pendingValue;
    // per style: item font, item palette, text font, text palette, width, line spacing, behaviour
    private static int[][] menuStyles = {{0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 80, 5, 0},
            {0, 0, 0, 0, 80, 5, 1}};
    private static int currentMenu;
    private static int selectedItem;
    private static int menuStyle;
    private static int menuMode;
    private static boolean highlightWithFirstFont;
    private static boolean keepCheckpoint = false;
    /**
     * -128 is the value that means the marquee has not started, and the menu drawing code replaces
     * it with the start position.
     */
    private static int marqueeX = -128;
    private static byte[][] soundData;
    private static int currentSound;
    private static Player soundPlayer;
    /**
     * Holds the sound index and the loop count for the next sound start. -1 in the first slot
     * means nothing is queued.
     */
    private static int[] pendingSound = {-1, -1};
    private static boolean soundPending = false;
    private static int drawFlags;
    private static int textCursor;
    private static int[] intSlots = new int[10];
    private static int menuExtra;
    private static int viewWidth;
    private static int viewHeight;
    private static int lastTileX;
    private static int lastTileY;
    /**
     * Camera coordinates keep 14 fractional bits, so shifting right by 14 gives whole pixels.
     */
    static int cameraX;
    static int cameraY;
    private static byte[][][] slotData = new byte[3][1][16];
    private static byte[] slotIds;
    private static byte[] progressFlags;
    static boolean fading;
    private static int hudOffset;
    private static int fadeCountdown;
    private static int textPage;
    private static boolean lastPage;
    private static int textGroup;
    private static int textId;
    private static boolean keepBackground;
    static int hudTop;
    private static int dialogType;
    private static short[] shortTable;
    static int sessionCounter;
    static int sessionTotal;
    private static int displayNumber;
    static int checkpointX;
    static int checkpointY;
    private static boolean continuing;
    static int sessionProgress;
    private static boolean continuingLoad;
    private static byte[] scriptData;
    private static int scriptPos;
    static Entity focusEntity;
    private static int transitionX;
    private static int transitionY;
    private static Entity cutsceneEntity;
    private static int cutsceneTime;
    private static int cutsceneFrameTime;
    private static int cutsceneStep;
    private static int pageTimer;
    private static int endDelay;
    static int unlockState;
    private static byte[][] savedData;
    /**
     * Set while a paint is running, so a paint that arrives during another one is dropped.
     */
    private static volatile boolean painting;
    private static boolean suspended;
    private static long lastFrameTime;
    /**
     * Milliseconds since the previous frame, clamped by run to the range 1 to 166.
     */
    static long frameDelta;
    /**
     * keysHeld, keysPressed and keysReleased are bit masks latched once per paint and kept the
     * same for the rest of that frame.
     */
    static int keysHeld;
    static int keysPressed;
    private static int keysReleased;
    private static int inputDelay;
    private static int pendingPressed;
    private static int pendingReleased;
    private static int heldState;
    private static long paintStartTime;
    private static Graphics paintGraphics;

    /**
     * Runs a whole frame: input latching, resume handling, the update for the current state,
     * drawing, a short sleep, and any queued sound start.
     */
    public final void paint(Graphics graphics) {
        // While sound is off, queued sounds are thrown away at the start of every paint, so
        // nothing queued in that time plays later.
        if (!soundEnabled()) {
            pendingSound[0] = -1;
            pendingSound[1] = -1;
        }
        // The painting flag is cleared on every way out of this method, including the early return
        // while suspended.
        if (painting) {
            return;
        }
        paintGraphics = graphics;
        painting = true;
        if (suspended) {
            painting = false;
            return;
        }
        System.currentTimeMillis();
        paintStartTime = System.currentTimeMillis();
        // While inputDelay is positive no input is latched, and the pending bits keep building up.
        // inputDelay is also counted down in run, so one frame can use up two counts.
        if (inputDelay > 0) {
            inputDelay--;
        } else {
            // keysHeld takes the held state from before this frame's presses. heldState then adds
            // the presses and removes the releases, so a key pressed and released in the same
            // frame does not stay held.
            keysHeld = heldState;
            keysPressed = pendingPressed;
            keysReleased = pendingReleased;
            pendingPressed = 0;
            pendingReleased = 0;
            heldState = (heldState | keysPressed) & ~keysReleased;
        }
        screenGraphics = graphics;
        Sprite.setGraphics(graphics);
        // fadeCountdown drops by one on each paint. The settings update and the sound fire once,
        // on the paint where it reaches 3; from 5 that is the second paint.
        if (fadeCountdown > 0) {
            fading = true;
            if (fadeCountdown > 0) {
                fadeCountdown--;
            }
            if (fadeCountdown == 3) {
                updateSetting(unlockState == 0, 0);
                refreshSettings();
                playSound(8, 1);
            }
        }
        paintCount++;
        // After a resume, each state rebuilds what it needs. States 0, 1, 2 and 17 need nothing,
        // and any state not listed stops its sound and restarts.
        if (resumePending) {
            resumePending = false;
            notifyEvent(5);
            needsRedraw = true;
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 17:
                    break;
                case 3:
                    if (subState == 0) {
                        stopSound();
                    }
                    if (subState == 9) {
                        activateMenu(1);
                    }
                    refreshMenu();
                    break;
                case 6:
                    if (hasDialog()) {
                        refreshView();
                        setActive(false);
                        resumeGame();
                    }
                    break;
                case 7:
                    cutsceneStep = 0;
                    stopSound();
                    restartState();
                    break;
                case 12:
                    refreshView();
                    break;
                case 13:
                    refreshView();
                    break;
                default:
                    stopSound();
                    restartState();
                    break;
            }
        }
        // key masks: 0x4020 confirm, 0x404 up, 0x900 down, 0x1010 left, 0x2040 right,
        // 0x8000 left soft key, 0x10000 right soft key
        switch (state) {
            // Every save slot byte and every slot id is set to -1, the value used for empty,
            // before initSlots runs.
            case 0:
                for (int slot = 0; slot < 3; slot++) {
                    for (int row = 0; row < 1; row++) {
                        for (int index = 0; index < 16; index++) {
                            slotData[slot][0][index] = -1;
                        }
                    }
                }
                for (int slot = 0; slot < 3; slot++) {
                    slotIds[slot] = -1;
                }
                progressFlags = new byte[14];
                initSlots();
                setState(1, 1);
                break;
            case 1:
                {
                    boolean minimumTimeElapsed = false;
                    switch (subState) {
                        case 1:
                            {
                                sprites = new Sprite[40];
                                fonts = new Sprite[1];
                                positions = new Position[19];
                                // The old map buffer is released and collected before the new one
                                // is made, so two buffers never have to fit in memory together.
                                if (mapBuffer != null) {
                                    mapBuffer = null;
                                    mapGraphics = null;
                                    System.gc();
                                }
                                viewWidth = 128;
                                viewHeight = 160;
                                lastTileX = -1;
                                lastTileY = -1;
                                int bufferHeight = 168;
                                // The buffer is 8 pixels larger than the 128x160 view in each
                                // direction. The wrap-around drawing in state 6 uses these sizes
                                // through mapBufferWidth and mapBufferHeight.
                                int bufferWidth = 136;
                                mapGraphics = (mapBuffer = Image.createImage(136, bufferHeight)).getGraphics();
                                mapBufferWidth = bufferWidth;
                                mapBufferHeight = bufferHeight;
                                resetBuffer(0);
                                loadResource(0, false);
                                setState(state, 2);
                                break;
                            }
                        case 2:
                            loading = true;
                            // This paint blocks until loadStep reports that loading is complete.
                            while (!loadStep()) {}
                            positions[0].init(0, 0);
                            break;
                        case 3:
                            {
                                loadResource(1, false);
                                System.currentTimeMillis();
                                setState(state, 4);
                                break;
                            }
                        case 4:
                            loadingDone = loadStep();
                            // frameCounter grows in 62 ms ticks, so the splash stays up for at
                            // least 46 ticks, about 2.85 s, even when loading ends sooner.
                            if (frameCounter > 45) {
                                minimumTimeElapsed = true;
                            }
                            if (loadingDone && minimumTimeElapsed) {
                                resetBuffer(0);
                                loading = false;
                                openMenu(4, 3, true);
                            }
                            break;
                        case 5:
                            loadResource(2, false);
                            while (!loadStep()) {}
                            resetBuffer(0);
                            loadResource(3, true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                switch (subState) {
                    case 0:
                        {
                            loadStep();
                            break;
                        }
                    case 1:
                        if ((keysPressed & 0x4020) != 0) {
                            waitingForKey = false;
                            setState(2, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                {
                    getMenuHeight();
                    switch (menuMode) {
                        case 1:
                            {
                                // Menu row layout: index 0 is the text group, 1 is the title text
                                // id, 2 to length-3 are item ids, and the last two slots are the
                                // left and right soft key actions.
                                int[] menu = menus[currentMenu];
                                if ((keysPressed & 0x404) != 0) {
                                    // Moving up skips items of -1 or less and wraps from index 2
                                    // to the last item. At least one item must be non-negative, or
                                    // this loop never ends.
                                    do {
                                        if (--selectedItem < 2) {
                                            selectedItem = menu.length - 3;
                                        }
                                    } while (menu[selectedItem] <= -1);
                                    needsRedraw = true;
                                } else if ((keysPressed & 0x900) != 0) {
                                    // Moving down skips items of -1 or less and wraps from the
                                    // last item back to index 2. The same rule applies: at least
                                    // one item must be non-negative.
                                    do {
                                        if (++selectedItem > menu.length - 3) {
                                            selectedItem = 2;
                                        }
                                    } while (menu[selectedItem] <= -1);
                                    needsRedraw = true;
                                } else if ((keysPressed & 0x8000) != 0) {
                                    if (menu[menu.length - 2] > -1) {
                                        handleSoftKey(menu[menu.length - 2]);
                                    }
                                    playSound(8, 1);
                                } else if ((keysPressed & 0x10000) != 0) {
                                    if (menu[menu.length - 1] > -1) {
                                        handleSoftKey(menu[menu.length - 1]);
                                    }
                                } else if ((keysPressed & 0x4020) != 0) {
                                    if (isToggleItem()) {
                                        toggleItem();
                                    } else if (isCycleItem()) {
                                        cycleItem();
                                    } else if (isSliderItem()) {
                                        adjustSlider(true);
                                    } else if (isChoiceItem()) {
                                        selectChoice(true);
                                    } else if (menus[currentMenu][selectedItem] != 31 || unlockState != 0) {
                                        activateMenu(2);
                                        playSound(8, 1);
                                    }
                                }
                                if (currentMenu == 8 && updateOptionAnim()) {
                                    needsRedraw = true;
                                }
                                // The hidden sequence is read only on menus 0 and 11, and only on
                                // frames with a key press.
                                if (currentMenu != 0 && currentMenu != 11 || keysPressed == 0) {
                                    break;
                                }
                                // entering the key sequence toggles the hidden menu
                                int keys = keysPressed;
                                // When the menu is hidden, a wrong key restarts the sequence, and
                                // all five steps in order open menu 11. When it is shown, the same
                                // five steps go back to menu 0. In both cases a wrong key or a
                                // finished sequence ends at the reset below.
                                if (!cheatActive) {
                                    if ((keys & cheatKeys[cheatProgress]) == 0) {
                                        cheatProgress = 0;
                                        break;
                                    }
                                    if (++cheatProgress < cheatKeys.length) {
                                        break;
                                    }
                                    cheatActive = true;
                                    applyCheat();
                                    openMenu(11, 0, true);
                                    needsRedraw = true;
                                    playSound(10, 1);
                                } else if ((keys & cheatKeys[cheatProgress]) != 0) {
                                    if (++cheatProgress < cheatKeys.length) {
                                        break;
                                    }
                                    cheatActive = false;
                                    applyCheat();
                                    openMenu(0, 0, true);
                                    needsRedraw = true;
                                    playSound(10, 1);
                                }
                                cheatProgress = 0;
                                break;
                            }
                        case 2:
                            // Column 6 of the style sets the behaviour: 0 and 1 force a redraw
                            // after the item is handled, while 2 and 3 leave redrawing to
                            // handleItem.
                            switch (menuStyles[menuStyle][6]) {
                                case 0:
                                case 1:
                                    handleItem(menus[currentMenu][selectedItem]);
                                    needsRedraw = true;
                                    break;
                                case 2:
                                case 3:
                                    handleItem(menus[currentMenu][selectedItem]);
                                    break;
                                default:
                                    break;
                            }
                            if (currentMenu == 8 && updateOptionAnim()) {
                                needsRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 4:
                updateTransition();
                break;
            case 5:
                updateTransition();
                break;
            case 6:
                updateGame();
                break;
            case 7:
                switch (subState) {
                    case 0:
                        {
                            boolean finished = true;
                            if (cutsceneEntity != null) {
                                finished = cutsceneEntity.position.isFinished();
                            }
                            // Animation frames advance at most once per 80 ms. The time is added
                            // after this check, so the first advance comes on the frame after 80
                            // ms have built up.
                            if (cutsceneFrameTime >= 80) {
                                cutsceneFrameTime = 0;
                                if (cutsceneEntity != null && !finished) {
                                    cutsceneEntity.position.advance();
                                }
                                needsRedraw = true;
                            }
                            cutsceneFrameTime += (int) frameDelta;
                            // The cutscene ends only after at least 80 ms and once the entity's
                            // animation has finished. With no entity it counts as finished.
                            if ((cutsceneTime += (int) frameDelta) >= 80 && finished) {
                                loadResource(20, false);
                                setState(state, 1);
                            }
                            break;
                        }
                    case 1:
                        {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 160, 128, 0);
                            drawBuffer(screenGraphics);
                            mapGraphics.setClip(0, 0, 1, 1);
                            if (loadStep()) {
                                finishLoading();
                                setState(state, 2);
                            }
                            break;
                        }
                    case 2:
                    case 3:
                        needsRedraw = true;
                        // Substates 2 and 3 last 50 ms each and then move on to 4.
                        if ((pageTimer += (int) frameDelta) >= 50) {
                            pageTimer = 0;
                            subState++;
                        }
                        break;
                    case 4:
                        needsRedraw = true;
                        // endDelay counts paints, not milliseconds, so the game starts 20 paints
                        // after substate 4 begins.
                        if (endDelay >= 20) {
                            endDelay = 0;
                            transitionY = 0;
                            transitionX = 0;
                            Entity.activeCount = 0;
                            resetBuffer(0);
                            // A saved game is continued. Otherwise all session values,
                            // checkpoints, saved data and progress flags are cleared before a new
                            // game starts.
                            if (hasSavedGame()) {
                                continuing = true;
                                continuingLoad = true;
                                startGame(1);
                                break;
                            }
                            sessionCounter = 0;
                            sessionTotal = 0;
                            checkpointX = 0;
                            checkpointY = 0;
                            sessionProgress = 0;
                            resetProgress();
                            savedData = null;
                            for (int index = 0; index < progressFlags.length; index++) {
                                progressFlags[index] = 0;
                            }
                            // fullRedraw is true only around this one drawLevel call.
                            Entity.fullRedraw = true;
                            drawLevel(mapGraphics);
                            Entity.fullRedraw = false;
                            startGame(0);
                            break;
                        }
                        endDelay++;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                if ((keysPressed & 0x4020) != 0) {
                    if (InputScreen.isAvailable()) {
                        titleMusicPending = false;
                        setOverlay(false);
                        setState(19, 0);
                        InputScreen.open("", 0);
                        break;
                    }
                    setOverlay(true);
                }
                break;
            case 15:
                if ((keysPressed & 0x4020) != 0) {
                    setOverlay(false);
                    openMenu(6, menuStyle, true);
                    needsRedraw = true;
                }
                break;
            case 16:
                if ((keysPressed & 0x4020) != 0) {
                    drawLevel(mapGraphics);
                    if (sprites[8] != null) {
                        int[] bounds = getFrameBounds(sprites[8], 0);
                        // The frame is aligned to the bottom: its height, bounds[3] minus
                        // bounds[1], is taken from the 160-pixel screen height.
                        int frameY = 160 - (bounds[3] - bounds[1]);
                        sprites[8].drawFrame(0, 0, frameY, 0);
                    }
                    sessionProgress = 0;
                    pendingValue = 0;
                    startGame(0);
                    Entity.activeCount = 0;
                    // -1 in both checkpoint values means no checkpoint unless keepCheckpoint is
                    // set.
                    if (!keepCheckpoint) {
                        checkpointX = -1;
                        checkpointY = -1;
                    }
                }
                break;
            case 17:
                {
                    int savedKeys = keysPressed;
                    // the left soft key acts as confirm on this screen
                    if ((keysPressed & 0x8000) != 0) {
                        keysPressed |= 0x4020;
                    }
                    switch (subState) {
                        case 0:
                            // lastPage comes from the most recent draw of the page, so paging
                            // forward uses what was shown on the last frame.
                            if ((keysPressed & 0x2040) != 0 && !lastPage) {
                                textPage++;
                                needsRedraw = true;
                            }
                            if ((keysPressed & 0x1010) != 0 && textPage - 1 >= 0) {
                                textPage--;
                                needsRedraw = true;
                            }
                            break;
                        case 1:
                            {
                                scrollText(true);
                                break;
                            }
                        default:
                            break;
                    }
                    if ((keysPressed & 0x10000) != 0) {
                        handleSoftKey(0);
                        needsRedraw = true;
                    }
                    // keysPressed is restored so the confirm bits added for the left soft key
                    // affect only this state's handling.
                    keysPressed = savedKeys;
                    break;
                }
            case 18:
                switch (subState) {
                    case 0:
                        {
                            boolean done = scrollText(true);
                            if ((keysPressed & 0x8000) != 0) {
                                done = true;
                                needsRedraw = true;
                            }
                            if (done) {
                                setState(state, 1);
                            }
                            break;
                        }
                    case 1:
                        loadResource(4, true);
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                {
                    int key = 0;
                    // The first match wins, so with several keys pressed, up beats down and the
                    // right soft key beats confirm. 0xc020 takes the left soft key as confirm as
                    // well.
                    if ((keysPressed & 0x404) != 0) {
                        key = 21;
                    } else if ((keysPressed & 0x900) != 0) {
                        key = 32;
                    } else if ((keysPressed & 0x1010) != 0) {
                        key = 23;
                    } else if ((keysPressed & 0x2040) != 0) {
                        key = 24;
                    } else if ((keysPressed & 0x10000) != 0) {
                        key = 26;
                    } else if ((keysPressed & 0xc020) != 0) {
                        key = 25;
                    }
                    // A status of 0 sends event 3 and swallows the key for this frame.
                    if (InputScreen.getStatus() == 0) {
                        notifyEvent(3);
                        key = 0;
                    }
                    if (InputScreen.handleKey(key)) {
                        setOverlay(false);
                        openMenu(0, menuStyle, true);
                        needsRedraw = true;
                        playSound(0, 1);
                        restoreMenu();
                    }
                    break;
                }
            case 21:
                {
                    // The title music starts once, on the first paint of this state.
                    if (titleMusicPending) {
                        titleMusicPending = false;
                        playSound(0, 1);
                    }
                    Graphics screen = screenGraphics;
                    switch (subState) {
                        case 0:
                            if (sprites[1] != null) {
                                screen.setColor(0);
                                screen.fillRect(0, 0, 128, 160);
                                sprites[1].drawFrame(13, 64, 80, 0);
                            }
                            setState(state, 1);
                            break;
                        case 1:
                            if ((keysPressed & 0x4020) != 0) {
                                setState(3, 0);
                                setOverlay(false);
                            }
                            break;
                        default:
                            break;
                    }
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 160);
                    sprites[1].drawFrame(13, 64, 80, 0);
                    if (frameCounter % 8 < 4) {
                        drawText(screen, fonts, null, 0, 10, 0, 64, 107, 1);
                    }
                    try {
                        String notice = "? 2010 ACME GAMES";
                        byte[] chars;
                        // the first two bytes are the UTF-8 encoding of the copyright sign
                        (chars = new byte["? 2010 ACME GAMES".length() + 1])[0] = -62;
                        chars[1] = -87;
                        // The notice's first character is replaced by the two bytes, so its 17
                        // characters become 18 bytes and every later character moves one place
                        // right. The byte cast keeps only the low 8 bits.
                        for (int index = 2; index < chars.length; index++) {
                            chars[index] = (byte) notice.charAt(index - 1);
                        }
                        drawChars(screen, fonts, fonts[0], chars, 0, chars.length, 64, 145, 3);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 22:
                if ((keysPressed & 0x4020) != 0) {
                    startGame(0);
                }
                break;
            default:
                break;
        }
        frameCounter += Position.ticks;
        draw: switch (state) {
            case 0:
                {
                    Graphics screen = screenGraphics;
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 160);
                    break;
                }
            case 1:
                {
                    Graphics screen;
                    (screen = screenGraphics).setColor(16777215);
                    screen.fillRect(0, 0, 128, 160);
                    if (subState >= 3 && sprites != null && sprites[0] != null) {
                        screen.setColor(0);
                        screen.fillRect(0, 0, 128, 160);
                        sprites[0].drawFrame(0, 64, 80, 0);
                    }
                    break;
                }
            case 2:
                {
                    Graphics screen = screenGraphics;
                    switch (subState) {
                        case 0:
                            drawingTitle = true;
                            drawProgress(screenGraphics, false);
                            break;
                        case 1:
                            {
                                drawingTitle = true;
                                // The title buffer is redrawn on a forced redraw or during the off
                                // half of the blink. The prompt shows while frameCounter % 8 is
                                // below 4, about 250 ms on and 250 ms off.
                                if (needsRedraw || frameCounter % 8 >= 4) {
                                    drawBuffer(screen);
                                    needsRedraw = false;
                                    screen.setColor(0);
                                    screen.fillRect(0, 160, 128, 0);
                                }
                                if (frameCounter % 8 < 4) {
                                    fonts[0].setPalette(0);
                                    drawText(screen, fonts, null, 0, 10, 0, 64, 143, 1);
                                }
                                break;
                            }
                        default:
                            break draw;
                    }
                    drawingTitle = false;
                    break;
                }
            case 3:
                {
                    Graphics screen = screenGraphics;
                    switch (menuMode) {
                        case 1:
                        case 2:
                            {
                                screen.setColor(0);
                                screen.fillRect(0, 0, 128, 160);
                                if (sprites[1] != null) {
                                    sprites[1].drawFrame(13, 64, 80, 0);
                                }
                                if (currentMenu == 9 || menuStyle == 2 || currentMenu == 6 || currentMenu == 5) {
                                    screen.setColor(0);
                                    screen.fillRect(0, 0, 128, 160);
                                    screen.setColor(0);
                                    screen.fillRect(0, 0, 128, 160);
                                    int color = screen.getColor();
                                    screen.setColor(0);
                                    screen.drawLine(0, 0, 128, 0);
                                    screen.drawLine(0, 160, 128, 160);
                                    screen.setColor(color);
                                }
                                if (currentMenu == 6) {
                                    // The left soft key of menu 6 is hidden while item 31 is
                                    // selected and still locked, and shown otherwise.
                                    menus[currentMenu][menus[currentMenu].length - 2] =
                                            menus[currentMenu][selectedItem] == 31 && unlockState == 0 ? -1 : 1;
                                }
                                Sprite itemFont = fonts[menuStyles[menuStyle][0]];
                                Sprite textFont = fonts[menuStyles[menuStyle][2]];
                                int[] menu = menus[currentMenu];
                                int itemFontSpacing = itemFont.getLineSpacing();
                                int textFontSpacing = textFont.getLineSpacing();
                                int styleSpacing = menuStyles[menuStyle][5];
                                // Fonts are shared, so the style's line spacing is applied here
                                // and each font's own spacing is put back at the end of this
                                // block.
                                itemFont.setLineSpacing(styleSpacing);
                                textFont.setLineSpacing(styleSpacing);
                                int menuHeight = getMenuHeight();
                                int top;
                                if (currentMenu == 9) {
                                    top = 33;
                                } else {
                                    // The list is centred on y 80. Menus 0 and 7 sit 15 pixels
                                    // lower, and menu 9 starts at 33. For example, a 60-pixel menu
                                    // starts at 50, or at 65 on menu 0.
                                    top = 80 - menuHeight / 2 + (currentMenu != 0 && currentMenu != 7 ? 0 : 15);
                                }
                                int titleY = top;
                                int[] titleMenu = menus[currentMenu];
                                Sprite titleFont;
                                int titleFontSpacing = (titleFont = fonts[menuStyles[menuStyle][2]]).getLineSpacing();
                                titleFont.setLineSpacing(menuStyles[menuStyle][5]);
                                int titleTextId;
                                if ((titleTextId = titleMenu[1]) > -1) {
                                    titleFont.setPalette(menuStyles[menuStyle][3]);
                                    drawTextBox(screen, fonts, null, titleMenu[0], titleTextId, menuStyles[menuStyle][2],
                                            10, titleY, 108, menuHeight, 0, 17);
                                    Sprite measureFont = fonts[menuStyles[menuStyle][2]];
                                    int[] measureMenu;
                                    int measureTextId = (measureMenu = menus[currentMenu])[1];
                                    int measureSpacing = menuStyles[menuStyle][5];
                                    int savedSpacing = measureFont.getLineSpacing();
                                    int titleHeight = 0;
                                    if (measureTextId > -1) {
                                        titleHeight = measureTextBoxHeight(fonts, null, measureMenu[0], measureTextId,
                                                menuStyles[menuStyle][2], 108, 160, 0) + measureSpacing;
                                    }
                                    measureFont.setLineSpacing(savedSpacing);
                                    // Items start below the title box, whose height is measured
                                    // with the style spacing added once.
                                    titleY = titleY + titleHeight;
                                }
                                titleFont.setLineSpacing(titleFontSpacing);
                                int nextY = titleY;
                                int[] items;
                                // Items of -1 draw nothing but still take a row, while -2 or less
                                // take no space.
                                for (int item = 2; item < (items = menus[currentMenu]).length - 2; item++) {
                                    int rowY = nextY;
                                    Sprite normalFont = fonts[menuStyles[menuStyle][0]];
                                    Sprite otherFont = fonts[menuStyles[menuStyle][2]];
                                    int normalHeight = getLineHeight(normalFont);
                                    int otherHeight = getLineHeight(otherFont);
                                    // Text width is measured with whichever font has the taller
                                    // character, so the width covers either font used for the row.
                                    int measureFontIndex = getCharHeight(normalFont, 0) >= getCharHeight(otherFont, 0)
                                            ? menuStyles[menuStyle][0] : menuStyles[menuStyle][2];
                                    int savedNormalSpacing = normalFont.getLineSpacing();
                                    int savedOtherSpacing = otherFont.getLineSpacing();
                                    // The row height is the taller of the two fonts, so selected
                                    // rows and plain rows keep the same pitch.
                                    int rowHeight = normalHeight >= otherHeight ? normalHeight : otherHeight;
                                    int spacing = menuStyles[menuStyle][5];
                                    normalFont.setLineSpacing(spacing);
                                    otherFont.setLineSpacing(spacing);
                                    drawFlags &= ~0x10;
                                    int textWidth = 128;
                                    if (items[item] > -1) {
                                        textWidth = measureTextWidth(fonts, null, items[0], items[item], measureFontIndex,
                                                108, menuHeight, 0);
                                    }
                                    int fontIndex;
                                    if (item == selectedItem) {
                                        if (highlightWithFirstFont) {
                                            fontIndex = menuStyles[menuStyle][0];
                                            normalFont.setPalette(menuStyles[menuStyle][1]);
                                        } else {
                                            drawFlags |= 0x10;
                                            fontIndex = menuStyles[menuStyle][2];
                                            otherFont.setPalette(menuStyles[menuStyle][3]);
                                        }
                                        // selection bar behind the highlighted item
                                        int barHeight = rowHeight + spacing + 2;
                                        int barY = rowY - (spacing >> 1) - 2;
                                        int clipX = screen.getClipX();
                                        int clipY = screen.getClipY();
                                        int clipWidth = screen.getClipWidth();
                                        int clipHeight = screen.getClipHeight();
                                        screen.clipRect(0, barY, 128, barHeight);
                                        screen.setColor(8060928);
                                        screen.fillRect(0, barY, 128, barHeight);
                                        screen.setColor(9633792);
                                        screen.drawLine(0, barY, 128, barY);
                                        screen.drawLine(0, barY + barHeight - 1, 128, barY + barHeight - 1);
                                        sprites[4].paintFrame(screen, 5, 15, barY + 9, 0);
                                        screen.setClip(clipX, clipY, clipWidth, clipHeight);
                                    } else {
                                        fontIndex = menuStyles[menuStyle][2];
                                        otherFont.setPalette(menuStyles[menuStyle][3]);
                                    }
                                    if (item == 7 && currentMenu == 0) {
                                        normalFont.setPalette(1);
                                        otherFont.setPalette(1);
                                    }
                                    if (items[item] == 13) {
                                        // The number is shown counting from 1.
                                        setNumberArg(0, displayNumber + 1);
                                    } else if (items[item] == 31 && unlockState == 0 && normalFont.paletteCount >= 3) {
                                        normalFont.setPalette(2);
                                        otherFont.setPalette(2);
                                    }
                                    if (items[item] > -1) {
                                        if (currentMenu == 0 && item == 7) {
                                            // scrolls a text that is wider than its box
                                            int startX = 64 + (textWidth <= 79 ? 0 : (textWidth - 79) / 2 + 20);
                                            if (marqueeX == -128) {
                                                marqueeX = startX;
                                            }
                                            screen.setClip(22, rowY - 8, 79, 18);
                                            drawText(screen, fonts, null, items[0], items[item], fontIndex, marqueeX--, rowY,
                                                    17);
                                            // The full screen clip is put back after the marquee.
                                            screen.setClip(0, 0, 128, 160);
                                            if (marqueeX < startX - (textWidth - 79 << 1) - 40) {
                                                marqueeX = startX;
                                            }
                                        } else {
                                            drawText(screen, fonts, null, items[0], items[item], fontIndex, 64, rowY, 17);
                                        }
                                    }
                                    if (currentMenu == 0 && item == 7 && InputScreen.isAvailable()) {
                                        InputScreen.drawImage(screen, sprites[22].images[0][0], 96, rowY, 20);
                                    }
                                    // The row position only moves for items above -2, matching the
                                    // rule for items that take no space.
                                    if (items[item] > -2) {
                                        rowY += rowHeight + spacing;
                                    }
                                    normalFont.setLineSpacing(savedNormalSpacing);
                                    otherFont.setLineSpacing(savedOtherSpacing);
                                    nextY = rowY;
                                }
                                textFont.setPalette(menuStyles[menuStyle][3]);
                                if (menuMode != 2) {
                                    if (menu[menu.length - 1] > -1) {
                                        drawSoftKey(screen, menu[menu.length - 1], 8, -1, -1);
                                    }
                                    if (menu[menu.length - 2] > -1) {
                                        drawSoftKey(screen, menu[menu.length - 2], 4, -1, -1);
                                    }
                                }
                                // drawFlags and menuExtra apply to one draw only.
                                drawFlags = 0;
                                menuExtra = 0;
                                if (currentMenu == 8) {
                                    drawOptionExtras(screen);
                                }
                                itemFont.setLineSpacing(itemFontSpacing);
                                textFont.setLineSpacing(textFontSpacing);
                                break;
                            }
                        default:
                            break;
                    }
                    if (currentMenu == 0) {
                        try {
                            String notice = "? 2010 ACME GAMES";
                            byte[] chars;
                            // the first two bytes are the UTF-8 encoding of the copyright sign
                            (chars = new byte["? 2010 ACME GAMES".length() + 1])[0] = -62;
                            chars[1] = -87;
                            for (int index = 2; index < chars.length; index++) {
                                chars[index] = (byte) notice.charAt(index - 1);
                            }
                            drawChars(screen, fonts, fonts[0], chars, 0, chars.length, 64, 152, 3);
                        } catch (Exception e) {}
                    }
                    break;
                }
            case 4:
            case 5:
                drawBuffer(screenGraphics);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 160, 128, 0);
                break;
            case 6:
                {
                    Graphics screen = screenGraphics;
                    if (showPauseScreen) {
                        int color = screen.getColor();
                        screen.setColor(0);
                        screen.fillRect(0, 0, 128, 160);
                        int palette = fonts[0].getPalette();
                        fonts[0].setPalette(0);
                        drawText(screen, fonts, null, 1, 57, 0, 64, 80, 3);
                        if (frameCounter % 8 < 4) {
                            drawText(screen, fonts, null, 0, 10, 0, 64, 140, 1);
                        }
                        screen.setColor(color);
                        fonts[0].setPalette(palette);
                        break;
                    }
                    int bottomMargin = 0;
                    // The & 0xff mask reads the script byte as unsigned, so values above 127
                    // compare as written.
                    if (subState == 1 && (scriptData[scriptPos] & 0xff) == 151) {
                        bottomMargin = hudOffset + 12 + (1 + abs(getFrameHeight(sprites[4], 2, 0)))
                                + (hasExtraLine() ? 18 : 0);
                    }
                    if (hudTop > bottomMargin) {
                        bottomMargin = hudTop;
                    }
                    int topAdjust = 0;
                    // A negative hudTop pushes the clip start down by the same amount, so the clip
                    // never starts above the screen.
                    if (hudTop < 0) {
                        topAdjust = 0 - hudTop;
                    }
                    screen.setClip(0, hudTop + topAdjust, 128, 160 - hudTop - bottomMargin - topAdjust);
                    screen.setClip(0, 22, 128, 115);
                    // the map buffer wraps around, so it is drawn in up to four pieces
                    int scrollX = cameraX >> 14;
                    int scrollY = cameraY >> 14;
                    int offsetX = scrollX % mapBufferWidth;
                    int offsetY = scrollY % mapBufferHeight;
                    int remainingWidth;
                    int firstWidth = (remainingWidth = mapBufferWidth - offsetX) > viewWidth ? viewWidth : remainingWidth;
                    int secondWidth = viewWidth - firstWidth;
                    int remainingHeight;
                    int firstHeight = (remainingHeight = mapBufferHeight - offsetY) > viewHeight ? viewHeight
                            : remainingHeight;
                    int secondHeight = viewHeight - firstHeight;
                    // The play area is clipped to rows 22 through 136. The top pieces are drawn
                    // only when the buffer below offsetY reaches past row 22 on screen.
                    if (mapBufferHeight - offsetY > 22) {
                        screen.setClip(0, 0, firstWidth, firstHeight);
                        screen.clipRect(0, 22, 128, 115);
                        screen.drawImage(mapBuffer, 0 - offsetX, 0 - offsetY, 20);
                        if (secondWidth > 0) {
                            screen.setClip(0, 22, 128, 115);
                            screen.clipRect(firstWidth, 0, secondWidth, firstHeight);
                            screen.drawImage(mapBuffer, firstWidth, 0 - offsetY, 20);
                        }
                    }
                    // The bottom pieces start at the wrap seam, and they are drawn only when that
                    // seam is at or above row 137, the bottom of the play area.
                    if (firstHeight <= 137) {
                        screen.setClip(0, 22, 128, 115);
                        screen.clipRect(0, firstHeight, firstWidth, secondHeight);
                        screen.drawImage(mapBuffer, 0 - offsetX, firstHeight, 20);
                        if (secondWidth > 0) {
                            screen.setClip(0, 22, 128, 115);
                            screen.clipRect(firstWidth, firstHeight, secondWidth, secondHeight);
                            screen.drawImage(mapBuffer, firstWidth, firstHeight, 20);
                        }
                    }
                    screen.setClip(0, 22, 128, 115);
                    // The HUD flag depends on whether hudTop has reached 26.
                    if (hudTop >= 26) {
                        drawHud(screen, false);
                    } else {
                        drawHud(screen, true);
                    }
                    if (hasDialog()) {
                        drawSoftKey(screen, 2, 4, 0, 36);
                    }
                    if (subState == 1 && dialogType == 3) {
                        drawSoftKey(screen, 2, 8, -1, -1);
                    }
                    break;
                }
            case 7:
                {
                    Graphics screen = screenGraphics;
                    switch (subState) {
                        case 0:
                            {
                                if (needsRedraw) {
                                    needsRedraw = false;
                                    screen.setColor(0);
                                    screen.setClip(0, 0, 128, 160);
                                    screen.fillRect(0, 0, 128, 160);
                                    resetBuffer(0);
                                    renderArea(mapGraphics, 0, 0, 128, 160);
                                    if (cutsceneEntity != null) {
                                        cutsceneEntity.position.draw(mapGraphics);
                                    }
                                    drawBuffer(screen);
                                }
                                break;
                            }
                        case 1:
                            screen.setClip(0, 136, 128, 24);
                            drawProgress(screen, false);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            {
                                if (needsRedraw) {
                                    screen.setColor(0);
                                    screen.setClip(0, 0, 128, 160);
                                    screen.fillRect(0, 0, 128, 160);
                                    drawBuffer(screen);
                                    drawTextBox(screen, fonts, null, 0, 44, 0, 0, 0, 128, 80, 0, 3);
                                    needsRedraw = false;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 14:
                {
                    Graphics screen;
                    (screen = screenGraphics).setClip(0, 0, 128, 160);
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 160);
                    int palette = fonts[0].getPalette();
                    fonts[0].setPalette(0);
                    drawTextBox(screen, fonts, null, 0, 99, 0, 8, 5, 112, 80, 0, 3);
                    if (frameCounter % 8 < 5) {
                        drawText(screen, fonts, null, 0, 10, 0, 64, 128, 1);
                    }
                    fonts[0].setPalette(palette);
                    break;
                }
            case 15:
                {
                    Graphics screen;
                    (screen = screenGraphics).setClip(0, 0, 128, 160);
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 160);
                    drawTextBox(screen, fonts, null, 1, 108, 0, 8, 5, 112, 80, 0, 3);
                    if (frameCounter % 8 < 5) {
                        drawText(screen, fonts, null, 0, 10, 0, 64, 128, 1);
                    }
                    break;
                }
            case 16:
                drawLevel(screenGraphics);
                break;
            case 17:
                {
                    Graphics screen = screenGraphics;
                    if (needsRedraw) {
                        screen.setColor(0);
                        screen.fillRect(0, 0, 128, 160);
                        switch (subState) {
                            case 0:
                                {
                                    if (!keepBackground) {
                                        screen.setColor(0);
                                        screen.fillRect(0, 0, 128, 160);
                                    }
                                    int[] bounds = getFrameBounds(sprites[4], 0);
                                    textCursor = -1;
                                    lastPage = drawTextBox(screen, fonts, null, textGroup, textId, 0, 10, 10, 108,
                                            140 - (bounds[3] - bounds[1]), textPage, 3);
                                    setNumberArg(0, textPage + 1);
                                    // The footer sits one line height plus the line spacing above
                                    // the bottom of the screen.
                                    int footerY = 160 - (getLineHeight(fonts[0]) + fonts[0].getLineSpacing());
                                    int footerWidth = getTextWidth(fonts[0], 0, 82);
                                    // The page footer is hidden only for text that fits on one
                                    // page. The back arrow shows after the first page, and the
                                    // forward arrow shows before the last page.
                                    if (!lastPage || textPage != 0) {
                                        drawText(screen, fonts, null, 0, 82, 0, 64, footerY, 17);
                                    }
                                    if (textPage > 0) {
                                        sprites[4].paintFrame(screen, 3, 64 - (footerWidth >> 1), footerY, 0);
                                    }
                                    if (!lastPage) {
                                        sprites[4].paintFrame(screen, 4, 64 + (footerWidth >> 1), footerY, 0);
                                    }
                                    break;
                                }
                            case 1:
                                drawTextPage(screen, true);
                                break;
                            default:
                                break;
                        }
                        drawSoftKey(screen, 0, 8, -1, -1);
                        needsRedraw = false;
                    }
                    break;
                }
            case 18:
                {
                    Graphics screen = screenGraphics;
                    if (needsRedraw) {
                        drawBuffer(screen);
                        switch (subState) {
                            case 0:
                                {
                                    drawTextPage(screen, true);
                                    drawSoftKey(screen, 1, 4, -1, -1);
                                    break;
                                }
                            default:
                                break;
                        }
                        needsRedraw = false;
                    }
                    break;
                }
            case 19:
                {
                    InputScreen.draw(screenGraphics);
                    break;
                }
            case 22:
                {
                    Graphics target;
                    int color = (target = paintGraphics).getColor();
                    target.setColor(0);
                    target.fillRect(0, 0, 128, 160);
                    int palette = fonts[0].getPalette();
                    fonts[0].setPalette(0);
                    drawText(target, fonts, null, 17, 6, 0, 64, 80, 3);
                    if (frameCounter % 8 < 4) {
                        drawText(target, fonts, null, 0, 10, 0, 64, 140, 1);
                    }
                    target.setColor(color);
                    fonts[0].setPalette(palette);
                    break;
                }
            default:
                break;
        }
        try {
            // The short sleep and the yield let other threads run before the sound work.
            Thread.sleep(10L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread.yield();
        // Sounds start only at the end of a paint, after drawing, and only when soundPending is
        // set. An index from 0 to 28 stops the old player and creates a new one.
        if (pendingSound[0] != -1 && soundPending) {
            if (soundPlayer != null) {
                stopSound();
            }
            int sound;
            if ((sound = pendingSound[0]) >= 0 && sound < 29) {
                try {
                    // pick the content type from the header bytes
                    if (soundData[sound][0] == 77 && soundData[sound][1] == 84 && soundData[sound][2] == 104
                            && soundData[sound][3] == 100) {
                        soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/midi");
                    } else if (soundData[sound][0] == 82 && soundData[sound][1] == 73 && soundData[sound][2] == 70
                            && soundData[sound][3] == 70) {
                        soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/x-wav");
                    } else if (soundData[sound][0] == -1 && (byte) (soundData[sound][1] & 0xf0) == -16) {
                        soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/mpeg");
                    } else {
                        soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/amr");
                    }
                    // The player is realized here, then prefetched and started below with the
                    // requested loop count. Exceptions are printed and not passed on, so the paint
                    // always finishes.
                    soundPlayer.realize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            currentSound = pendingSound[0];
            try {
                soundPlayer.setLoopCount(pendingSound[1]);
                soundPlayer.prefetch();
                soundPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // soundPending is cleared even when starting failed, so a sound that fails is not
            // tried again every frame.
            soundPending = false;
        }
        painting = false;
    }

    /**
     * True when the entity has a position within 50 pixels outside any screen edge. A null entity
     * or a null position gives false.
     */
    static boolean isOnScreen(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.position == null) {
            return false;
        }
        // The view is 128x160, so its centre is the camera plus 64 and 80. The limits 114 and 130
        // are those halves plus 50.
        int centerX = (cameraX >> 14) + 64;
        int centerY = (cameraY >> 14) + 80;
        if (abs((entity.position.x >> 14) - centerX) < 114 && abs((entity.position.y >> 14) - centerY) < 130) {
            return true;
        }
        return false;
    }

    /**
     * Frame pacing thread: it measures the time since the last frame, turns it into 62 ms ticks,
     * and asks for a paint unless suspended.
     */
    public final void run() {
        do {
            long now;
            // frameDelta is clamped to 166 ms, so a stall or a clock that goes backwards cannot
            // feed a huge or non-positive step into the game.
            if ((frameDelta = (now = System.currentTimeMillis()) - lastFrameTime) > 166L) {
                frameDelta = 166L;
            } else if (frameDelta <= 0L) {
                frameDelta = 166L;
            }
            lastFrameTime = now;
            int elapsedMillis = (int) frameDelta;
            Position.tickAccumulator += elapsedMillis;
            Position.ticks = 0;
            // Time becomes whole 62 ms ticks and the remainder carries over. For example, 130 ms
            // with an empty accumulator gives 2 ticks and leaves 6.
            while (Position.tickAccumulator >= 62) {
                Position.tickAccumulator -= 62;
                Position.ticks++;
            }
            if (!suspended) {
                if (inputDelay > 0) {
                    inputDelay--;
                }
                repaint();
                // serviceRepaints makes this thread wait until the paint has run.
                serviceRepaints();
            }
            long sinceFrame;
            // Waits until 66 ms have passed since the frame began, which keeps the loop to about
            // 15 frames a second. A negative difference from a clock step ends the wait at once.
            do {
                sinceFrame = System.currentTimeMillis() - lastFrameTime;
                Thread.yield();
            } while (sinceFrame >= 0L && sinceFrame < 66L);
        } while (state != 99);
        // The application is destroyed only after the loop sees state 99.
        GloftZOM2.instance.destroyApp(true);
    }
}
