import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int NUM_SPRITES = 19;

    private static boolean loaded = false;
    static SpriteSheet[] spriteSheets;
    static SpriteSheet[] tileSets;
    static Sprite[] sprites;

    private static boolean running = true;
    private static boolean gameOver = false;
    private static boolean inGame = false;
    private static boolean busy2 = false;

    private static int gameState;
    static int subState;

    private static boolean dirty;

    static int stateParam;

    private static int[] flagMasks = {524288, 2, 512, 128, 512};

    private static int[] altLimits = {524288, 2, 512, 128, 256};

    private static boolean active = false;

    private static int[] masks = {524288, 2};

    static Graphics screenGraphics;

    private static byte[] tileData;

    private static SpriteSheet[] blocks = new SpriteSheet[40];

    private static Entity[] entities = new Entity[50];

    private static short[] animFrames;

    private static int[] indexTable;

    private static boolean busy3 = false;

    private static int cursorY;

    private static boolean menuVisible = true;

    private static int screenId;

    private static int currentSlot;

    private static int currentCol;

    private static boolean commandIssued;

    private static boolean dirty4 = false;

    private static boolean initialized = false;

    private static boolean drewFrame = false;

    private static boolean inMenu = false;

    private static boolean needsReset = false;

    private static int[] resourceOffsets;
    private static int resourceCount;
    private static int lastInputState;
    private static String resourceName;
    private static InputStream resourceStream;

    private static boolean firstRun = true;

    private static boolean debugMode = false;

    private static byte[][] levelData;

    private static int currentSoundIndex;

    private static Player musicPlayer;

    private static int[] lastSelected = {-1, -1};

    private static boolean loadFailed = false;

    private static byte[][] imageData = new byte[NUM_SPRITES][];

    private static short[][] cellData = new short[NUM_SPRITES][];

    private static int drawFlags;

    private static int animCounter;
    private static int animPhase;

    private static int[] cellState = new int[10];

    private static int[] argValues = new int[10];

    private static byte[] colorBuffer;

    static boolean dirtyFlag;

    static int hitPoints;
    static int hitPointsMax;

    private static boolean enemyAlive;

    static int checkpoint;

    static int difficulty2;

    private static byte[][] keyEntries;

    private static boolean gateFlag;

    /**
     * Out-of-range positions from 10 upward are ignored, but the animation counters are reset
     * either way. A negative pos throws.
     */
    static void setCell(int pos, int field) {
        if (pos < 10) {
            argValues[pos] = field;
        }
        animPhase = animCounter = -1;
    }

    private static byte[] backupBytes;

    private static byte gateLevel;

    static int coins;

    private static byte[][] cellKeys;

    /**
     * Sums the height of the text lines of the current screen's entries at positions 1 to length -
     * 3. Position 0 is passed to every measurement, and the last two entries are never counted.
     */
    private static int estimateCost() {
        setCell(0, 0);

        SpriteSheet fontPath1 = tileSets[levelConfigs[currentCol][0]];
        SpriteSheet fontPath2 = tileSets[levelConfigs[currentCol][2]];

        final int[] pages = moveTable[screenId];
        int w = GameCanvas.charAdvance(fontPath1, 0);
        int h = GameCanvas.charAdvance(fontPath2, 0);

        // Measures with whichever of the two fonts has the wider first character.
        int path = (w >= h) ? levelConfigs[currentCol][0] : levelConfigs[currentCol][2];
        int p1Height = GameCanvas.getLineHeight(fontPath1);
        int p2Height = GameCanvas.getLineHeight(fontPath2);

        int pageHeight = (p1Height >= p2Height) ? p1Height : p2Height;
        int totalHeight = 0;
        final int margin = levelConfigs[currentCol][5];

        int field = fontPath1.getSpacing();
        int field2 = fontPath2.getSpacing();

        // Both fonts use the config's margin (column 5) for measuring. Their own spacing is put
        // back afterwards, and an exception in between would leave it changed.
        fontPath1.setSpacing(margin);
        fontPath2.setSpacing(margin);

        for (int i = 1; i < pages.length - 2; i++) {
            // -1 is a blank line of the taller font's height, except at position 1, where it adds
            // nothing. Values of -2 and below are skipped. Example: margin 5, pageHeight 12,
            // entries {id, -1, 3, -1, -2, a, b} give measure(3) + 5 + 17.
            if (i != 1 || pages[i] != -1) {
                if (pages[i] > -2) {
                    totalHeight += (pages[i] == -1) ?
                            pageHeight + margin :
                            GameCanvas.measureLineHeight(
                                    tileSets, null, pages[0], pages[i], path, 108, 160, 0
                            ) + margin;
                }
            }
        }

        fontPath1.setSpacing(field);
        fontPath2.setSpacing(field2);

        return totalHeight;
    }

    /**
     * Rows are chosen by currentCol. Columns 0 and 2 index tileSets and column 5 is the line
     * margin.
     */
    private static int[][] levelConfigs = {
            {0, 0, 0, 0, 130, 5, 1},
            {0, 0, 0, 0, 130, 5, 1},
            {0, 0, 0, 0, 80, 5, 0},
            {0, 0, 0, 0, 80, 5, 1}
    };

    private static void drawCell(Graphics g, int ix, int iy, int color, int font) {
        int[] bounds = getTileBounds(spriteSheets[4], 2);
        int textX = 0;
        // Example: bounds[1] = 10 and bounds[3] = 30 give a 20 high text box starting at y 167.
        int textY = 160 + bounds[1] - 3;
        int textWidth = 0;
        int textHeight = bounds[3] - bounds[1];

        // Bit 4 of iy picks the variant. With it set, the text starts after the frame's right
        // bound and fills the rest of the 64 width. Otherwise the text takes the 64 wide area from
        // x 64, and frame 2 is not drawn.
        if ((iy & 4) != 0) {
            spriteSheets[4].drawFrame(g, ix, 0, 160, 0);
            if (font != -1) {
                textX = bounds[2];
                textWidth = 64 - textX;
            }
        } else {
            if (ix != 2) {
                spriteSheets[4].drawFrame(g, ix, 128, 160, 1);
            }
            if (font != -1) {
                textX = 64;
                textWidth = 64;
            }
        }

        if (font != -1 && color != -1) {
            SpriteSheet highlight = null;
            if (font == 35) {
                highlight = spriteSheets[3];
            }
            drawPage(g, tileSets, highlight, color, font, 0, textX, textY, textWidth, textHeight, 0, iy | 0x10);
        }
    }

    private static void handleCommand(int command) {
        commandIssued = true;
        setPhase(1);
        switch (screenId) {
            case 0:
            case 1:
            case 6:
            case 11:
                switch (command) {
                    case 5:
                        setState(0);
                        break;
                    case 6:
                        setState(1);
                        break;
                    case 4:
                        setMenuState(6, 1, true);
                        break;
                    case 7:
                        setMenuState(2, 1, true);
                        dirty = true;
                        break;
                    case 8:
                        setMenuState(1, 1, true);
                        changeState(8, 0);
                        break;
                    case 44:
                    case 69:
                    case 70:
                        changeState(19, 0);
                        stopSound();
                        AudioManager.load("", 0);
                        break;
                    case 31:
                        setMenuState(5, 1, true);
                        break;
                    case 45:
                        difficulty2 = 2;
                        gateFlag = true;
                        inMenu = true;
                        checkpoint = 0;
                        Entity.counter = 0;
                        hitPoints = hitPointsMax = 0;
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        clearScreen(0);
                        if (spriteSheets[8] != null) {
                            int[] bounds = getTileBounds(spriteSheets[8], 0);
                            // Puts the frame's bottom at y 160. Example: bounds 10 to 50 is 40
                            // high, so it starts at 120.
                            int sy1 = 160 - (bounds[3] - bounds[1]);
                            spriteSheets[8].renderFrame(0, 0, sy1, 0);
                            drawFlags = 8;
                            tileSets[0].selectFrame(0);
                        }
                        resetLevel(0);
                        break;
                    case 0:
                        // Runs the command of the selected entry as if it had been issued
                        // directly.
                        handleCommand(moveTable[screenId][currentSlot]);
                        break;
                    case 1:
                        dirty = true;
                        break;
                    case 3:
                        cellKeys = null;
                        if (isDemo()) {
                            setMenuState(3, 1, true);
                            dirty = true;
                        } else
                            setMenuState(7, 1, true);
                        break;
                    case 13:
                        enemyAlive = true;
                        clearScreen(0);
                        if (spriteSheets[8] != null) {
                            int[] bounds = getTileBounds(spriteSheets[8], 0);
                            int sy1 = 160 - (bounds[3] - bounds[1]);
                            // Unlike command 45, this path binds the screen graphics before
                            // rendering, so the frame is drawn to the screen at once.
                            SpriteSheet.bindGraphics(screenGraphics);
                            spriteSheets[8].renderFrame(0, 0, sy1, 0);
                            drawLoading(screenGraphics, 0);
                            drewFrame = true;
                        }
                        resetLevel(1);
                        break;
                    case 94:
                        setMenuState(12, 1, true);
                        break;
                }
                break;

            case 2:
                switch (command) {
                    case 24:
                        stopSound();
                        changeState(99, 0);
                        break;
                    case 25:
                        if (currentCol == 2) {
                            popState();
                            setMenuState(9, 2, false);
                        } else
                            redrawMenu(false);
                        break;
                }
                break;

            case 3:
                switch (command) {
                    case 24:
                        coins = 0;
                        resetSavedStates();
                        Entity.counter = 0;
                        backupBytes = null;
                        for (int i = 0; i < colorBuffer.length; i++)
                            colorBuffer[i] = 0;
                        saveState();
                        setMenuState(7, 1, true);
                        popState();
                        break;
                    case 25:
                        redrawMenu(false);
                        break;
                }
                break;

            case 5:
                switch (command) {
                    case 24:
                        resetSavedStates();
                        coins = 0;
                        backupBytes = null;
                        active = false;
                        for (int color = 0; color < colorBuffer.length; color++)
                            colorBuffer[color] = 0;
                        saveState();
                        needsReset = true;
                        changeState(15, 0);
                        break;
                    case 25:
                        handleSelect(0);
                        break;
                }
                break;

            case 7:
                inMenu = false;
                // Commands 47 to 50 set difficulty 0 to 3 with the same reset.
                switch (command) {
                    case 47:
                        difficulty2 = 0;
                        resetSavedStates();
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        // needsReset is set by the reset on screen 5, so that one save happens
                        // here only once.
                        if (needsReset) {
                            needsReset = false;
                            saveState();
                        }
                        changeState(16, 0);
                        sprites[1].setAnimation(2);
                        break;

                    case 48:
                        difficulty2 = 1;
                        resetSavedStates();
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        if (needsReset) {
                            needsReset = false;
                            saveState();
                        }
                        changeState(16, 0);
                        sprites[1].setAnimation(2);
                        break;

                    case 49:
                        difficulty2 = 2;
                        resetSavedStates();
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        if (needsReset) {
                            needsReset = false;
                            saveState();
                        }
                        changeState(16, 0);
                        sprites[1].setAnimation(2);
                        break;

                    case 50:
                        difficulty2 = 3;
                        resetSavedStates();
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        if (needsReset) {
                            needsReset = false;
                            saveState();
                        }
                        changeState(16, 0);
                        sprites[1].setAnimation(2);
                        break;
                }
                break;

            case 4:
                switch (command) {
                    case 24:
                        firstRun = true;
                        break;
                    case 25:
                        firstRun = false;
                        break;
                }
                // Runs for every command on this screen, including ones other than 24 and 25.
                startScript(3, true);
                break;

            case 8:
                switch (command) {
                    case 26:
                        buildSave(coins == 0, 0);
                        startTransition();
                        break;
                    case 28:
                        break;
                }
                break;

            case 9:
                switch (command) {
                    case 4:
                        setMenuState(6, 1, true);
                        break;
                    case 7:
                        pushState();
                        setMenuState(2, 2, false);
                        dirty = true;
                        break;
                    case 5:
                        setState(0);
                        break;
                    case 12:
                        pushState();
                        setMenuState(10, 2, false);
                        dirty = true;
                        break;
                    case 11:
                        returnToMenu();
                        break;
                }
                break;

            case 10:
                switch (command) {
                    case 24:
                        clearScreen(0);
                        startScript(5, true);
                        initialized = false;
                        break;
                    case 25:
                        popState();
                        setMenuState(9, 2, false);
                        break;
                }
                break;

            case 12:
                // Commands on this screen start at 95. Command - 95 picks the keyEntries row that
                // supplies hitPoints and hitPointsMax.
                hitPoints = keyEntries[command - 95][0];
                hitPointsMax = keyEntries[command - 95][1];
                changeState(16, 0);
                dirty4 = true;
                sprites[1].setAnimation(2);
                break;
        }
    }

    private static void handleSelect(int command) {
        switch (command) {
            case 0:
                // Read before popState, so the test sees the subState from before the pop.
                int previousSubState = subState;
                popState();

                switch (gameState) {
                    case 6:
                        if (previousSubState == 9)
                            returnToMenu();
                        else {
                            dirtyFlag = true;
                            stopSound();
                            restartScene();
                        }
                        break;
                    case 3:
                        if (subState == 0)
                            redrawMenu(false);
                        else
                            setMenuState(subState, currentCol, false);
                        dirty = true;
                        break;
                }

                break;

            case 1:
                if (isSoundItem()) {
                    toggleSound();
                    break;
                }

                if (isVibrateItem()) {
                    toggleVibrate();
                    break;
                }

                if (isOptionAItem()) {
                    toggleOptionA(true);
                    break;
                }

                if (isOptionBItem()) {
                    toggleOptionB(true);
                    break;
                }

                // Entry 31 does nothing while coins is 0.
                if (moveTable[screenId][currentSlot] == 31 && coins == 0) {
                    break;
                }

                setPhase(2);
                break;
        }
    }

    /**
     * The sound entry is slot 2 on screen 6 and slot 3 on screen 9.
     */
    private static boolean isSoundItem() {
        if (screenId != 9) {
            if (screenId == 6 && currentSlot == 2)
                return true;
            else
                return false;
        } else if (screenId == 9 && currentSlot == 3)
            return true;
        else
            return false;
    }

    private static boolean isOptionAItem() {
        if (screenId == 6 && currentSlot == 5)
            return true;
        return false;
    }

    private static boolean isOptionBItem() {
        if (screenId == 6 && currentSlot == 6)
            return true;
        return false;
    }

    private static void toggleOptionA(boolean writeBack) {
        gateLevel ^= 1;
        // The entry is replaced by its label id: 71 while bit 0 is set, 72 while it is clear.
        moveTable[screenId][currentSlot] = 71 + ((gateLevel & 1) == 0 ? 1 : 0);
        dirty = true;
    }

    private static void toggleOptionB(boolean writeBack) {
        gateLevel ^= 2;
        // Label 73 while bit 1 is set, 74 while it is clear.
        moveTable[screenId][currentSlot] = 73 + ((gateLevel & 2) == 0 ? 1 : 0);
        dirty = true;
    }

    private static void toggleSound() {
        firstRun = !firstRun;
        // Label 29 means sound on and 30 means off. resetOptions writes the same ids.
        moveTable[screenId][currentSlot] = 29 + (firstRun ? 0 : 1);
        if (firstRun)
            queueSound(8, 1);
        else
            stopSound();
        dirty = true;
    }

    private static boolean isVibrateItem() {
        if (screenId == 6 && currentSlot == 4)
            return true;
        return false;
    }

    private static void toggleVibrate() {
        debugMode = !debugMode;
        // Label 33 while debugMode is on, 34 while it is off.
        moveTable[screenId][currentSlot] = 33 + (debugMode ? 0 : 1);
        dirty = true;
    }

    private static void resetOptions() {
        // 31 - 2 is 29, the same sound label that toggleSound uses.
        moveTable[9][3] = 31 - 2 + (firstRun ? 0 : 1);
        initialized = true;
        stopSound();
        setMenuState(9, 2, true);
    }

    private static void returnToMenu() {
        initialized = false;
        restartScene();
        while (gameState != 6)
            popState();
        selectPlayer(0);
        dirtyFlag = true;
    }

    private static void loadResource(String path) {
        // While gameOver is set, a request for the already open file reuses its stream and read
        // position, and closeResource does nothing.
        if (gameOver) {
            if (path.equals(resourceName))
                return;
        } else
            closeResource();

        resourceName = path;
        try {
            // header: entry count, then little-endian 32-bit offsets
            resourceStream = path.getClass().getResourceAsStream(path);
            // The count is a single byte, so a file holds at most 255 offsets. Once the header is
            // read, the stream sits where offset 0 points, which is why lastInputState starts at
            // 0. Example: offset bytes 10 02 00 00 give 0x0210 = 528.
            resourceCount = resourceStream.read();
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xFF;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 8;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 16;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 24;
            }
            lastInputState = 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    private static byte[] readResource(int index) {
        return readResourceBytes(index);
    }

    /**
     * Reads entry index from the open stream, which can only move forward. It needs 0 <= index <
     * resourceCount - 1, because the last offset only marks where the previous entry ends. An
     * index below lastInputState has already been passed and returns null, as does an empty entry.
     * So callers must ask for entries in ascending order, or call loadResource again to start
     * over.
     */
    private static byte[] readResourceBytes(int index) {
        if (index < 0 || index >= resourceCount - 1)
            return null;

        int size = resourceOffsets[index + 1] - resourceOffsets[index];
        if (size == 0)
            return null;

        byte[] data = null;
        try {
            if (index < lastInputState)
                return null;

            // The stream is assumed to sit at resourceOffsets[lastInputState], so the gap is
            // skipped in a loop because skip may skip fewer bytes than asked. Example: offsets {0,
            // 10, 25, 40}, entry 0 already read (lastInputState 1), reading entry 2 skips 25 - 10
            // = 15 bytes and reads 40 - 25 = 15.
            int remainingSkip = resourceOffsets[index] - resourceOffsets[lastInputState];
            while (remainingSkip > 0) {
                long skipped = resourceStream.skip(remainingSkip);

                remainingSkip -= skipped;
            }
            data = new byte[size];
            resourceStream.read(data);
            // Marks where the stream now stands, so the next read skips from here.
            lastInputState = index + 1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return data;
    }

    private static void closeResource() {
        if (gameOver)
            return;

        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        resourceName = null;
        resourceOffsets = null;
        resourceCount = 0;
    }

    private static byte[] loadRecord(int index) {
        byte[] data = null;
        RecordStore store = null;

        try {
            // The store is created if it is absent and closed on every path. RMS record IDs start
            // at 1. A missing ID throws, which is caught, and null is returned.
            store = RecordStore.openRecordStore("a", true);
            data = store.getRecord(index);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    private static void saveRecord(int index, byte[] data) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("a", true);
            // setRecord only replaces an existing record. A missing ID or null data is caught and
            // nothing is written.
            store.setRecord(index, data, 0, data.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isPlayerReady() {
        if (musicPlayer != null) {
            try {
                // True only while the player is STARTED. A missing player or a failed state query
                // counts as not ready.
                if (musicPlayer.getState() != Player.STARTED)
                    return false;
                else
                    return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    static void playSound(int sound) {
        queueSound(sound, 1);
    }

    /**
     * Only records a request; nothing is played here. Sound must be 0..28 and firstRun must be
     * set, since firstRun is the sound on/off setting that toggleSound flips. A sound that is
     * already playing is not restarted, and while 1, 15 or 19 is playing no request is taken.
     */
    static void queueSound(int sound, int delay) {
        if (!firstRun || sound < 0 || sound >= 29)
            return;
        if (levelData == null || levelData[sound] == null)
            return;
        if (musicPlayer != null && sound == currentSoundIndex && musicPlayer.getState() == Player.STARTED)
            return;
        if (currentSoundIndex == 1 || currentSoundIndex == 19 || currentSoundIndex == 15) {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED)
                return;
        }
        // the pending sound with the lower table value wins
        if (lastSelected[0] != -1)
            lastSelected[0] = (SoundTable.priorities[lastSelected[0]] > SoundTable.priorities[sound]) ? sound
                    : lastSelected[0];
        else
            lastSelected[0] = sound;
        // The delay is stored and loadFailed is set only when this call's sound became the pending
        // one. On equal table values the earlier request stays.
        if (lastSelected[0] == sound) {
            lastSelected[1] = delay;
            loadFailed = true;
        }
    }

    /**
     * currentSoundIndex is cleared even when there is no player, so the same sound can be queued
     * again afterwards.
     */
    static void stopSound() {
        currentSoundIndex = -1;
        try {
            if (musicPlayer == null)
                return;
            if (musicPlayer.getState() == Player.STARTED)
                musicPlayer.stop();
            // The state is read again after stop, so a player that was just stopped is also
            // deallocated before it is closed.
            if (musicPlayer.getState() == Player.PREFETCHED)
                musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout: a count, then count cumulative end offsets, then the image bytes. The entries are
     * kept as unsigned 16-bit values, so offsets above 65535 wrap. A count of 0 fails on the size
     * - 1 lookup.
     */
    private static void loadTiles(int index, byte[] data) {
        if (data == null)
            return;
        int ptr = 0;
        int size = readInt(data, ptr);
        ptr += 4;
        cellData[index] = new short[size];
        for (int i = 0; i < size; i++) {
            cellData[index][i] = (short) readInt(data, ptr);
            ptr += 4;
        }
        // The last end offset is the total image length. Example: ends {4, 9, 15} give 15 image
        // bytes.
        imageData[index] = new byte[cellData[index][size - 1] & 0xFFFF];
        for (int i = 0; i < imageData[index].length; i++) {
            imageData[index][i] = data[ptr++];
        }
    }

    /**
     * Returns the start of entry offset, which is the end of the previous entry, or 0 for the
     * first. Returns -1 when the index, offset or data is out of range.
     */
    private static int getTileLength(int index, int offset) {
        if (index < 0 || index >= NUM_SPRITES || imageData[index] == null || cellData[index] == null || offset < 0
                || offset >= cellData[index].length)
            return -1;
        if (offset == 0)
            return 0;
        return cellData[index][offset - 1] & 0xFFFF;
    }

    /**
     * Returns the end of entry offset minus arg. Together with getTileLength this brackets one
     * entry: for ends {4, 9, 15} and offset 1, the entry runs from 4 to 9.
     */
    private static int getTileValue(int index, int offset, int arg) {
        if (index < 0 || index >= NUM_SPRITES || imageData[index] == null || cellData[index] == null || offset < 0
                || offset >= cellData[index].length || arg < 0)
            return -1;
        return (cellData[index][offset] & 0xFFFF) - arg;
    }
}
