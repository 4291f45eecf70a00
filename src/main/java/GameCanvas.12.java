import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static int gameState;
    static Sprite[] spriteSheets;
    private static boolean dirty1;
    private static int[] flagMasks = {
                                          1 << 19,
                                          1 << 1,
                                          1 << 9,
                                          1 << 7,
                                          1 << 9,
                                        };
    private static boolean active = false;
    private static int[] masks = {1 << 19, 1 << 1};
    private static int fadeState;
    private static boolean introFlag;
    private static byte[] tileData;
    private static int dataOffset;
    private static short[] scriptOffsets;
    private static byte[] dataBuffer;
    private static int frameTicks;
    private static short[] animFrames;
    private static boolean[] boolFlags;
    private static short[] entryLengths;
    private static int[] indexTable;
    private static byte[] byteTable;
    private static int[] counters2;
    private static int[] entryEntityIndex;
    private static int[] entryPcs;
    private static int[] entryDx;
    private static int[] entryDy;
    private static boolean busy3 = false;
    private static int[][] glyphMetrics;
    private static int noneKey = -128;
    private static int difficulty;
    private static short[][] frameTables = new short[19][];
    private static byte currentLayer;
    private static Entity activeEntity = null;
    static short[][] animationTable;
    static Position cameraTarget = null;
    static byte[][] itemStates = null;
    private static byte[][] itemFlags = null;
    private static byte[][][] paletteA = new byte[3][1][16];
    private static byte[] buffer;
    static byte[][] blockStates;
    private static short[][] blockIds;
    private static boolean doorOpen;
    private static int cursorX4;
    private static int cursorY2;
    private static int cursorZ;
    static Entity[][][] backSprites;
    private static Entity[][][] effectSprites;
    private static Entity[][][] entryListsD;
    private static Entity[][][] doors;
    private static Entity[][][] buildingMap;
    static Entity[][][] entityGrid;
    private static Entity[][][] entityGridCopy;
    private static Entity[][][] entryListsH;
    private static int[][][][] cellCosts;
    static Entity player;
    static Entity[] activeEntities;
    static int playerIndex;
    private static Entity[][][] backgroundEntities;
    private static Entity[][][] effectUnits;
    private static short[][] collisionMap2;
    private static byte[][][] eventBytes;
    private static int[][] eventCounts;
    private static byte[] extraData;
    private static byte[][][] slotIndexGrid;
    static int[][] actionTable;
    static int currentX;
    static int currentY;
    private static int variant;
    private static byte[] keyCodesA;
    private static byte[] keyCodesB;
    private static byte[] scratchBytes;
    private static int[] itemArray;
    private static byte[] script;
    private static int[] entryOffsets;
    private static boolean[] entryFlags;
    private static byte[] entryCounts;
    private static long[] timers2;
    private static int queueCount;
    static Entity focusEntity;
    private static short[] animFrames2;
    private static byte[] entryLayers;
    private static boolean[] pendingFlags;
    static Entity dragSprite;
    private static byte[][][] mapData;
    private static int[] dropTable;

    /**
     * Frees all level state. Per-area entity lists are released only for the current area, so the
     * other areas' entries must hold no loaded data when this runs.
     */
    private static void reset() {

        if (actionTable != null) {
            for (int i = 0; i < actionTable.length; i++) {
                actionTable[i] = null;
            }
            actionTable = null;
        }

        // resetAllEntries and clearQueue run only while tileData is set, so a second reset skips
        // them.
        if (tileData != null) {

            resetAllEntries();

            clearQueue();
            frameTicks = 0;
            tileData = null;
            animFrames = null;
            boolFlags = null;
            entryLengths = null;
            indexTable = null;
            byteTable = null;
            counters2 = null;
            entryEntityIndex = null;
            entryPcs = null;
            entryDx = null;
            entryDy = null;
            scriptOffsets = null;
            dataBuffer = null;
        }

        if (eventBytes != null) {
            for (int i = 0; i < eventBytes.length; i++) {
                if (eventBytes[i] != null) {
                    for (int j = 0; j < eventBytes[i].length; j++) {
                        // only the current area holds loaded entities
                        if (i == currentX && j == currentY) {

                            if (backSprites != null && backSprites[i] != null && backSprites[i][j] != null) {
                                // Every element of these per-area arrays must be non-null; release
                                // is called without a check.
                                for (int k = 0; k < backSprites[i][j].length; k++) {
                                    backSprites[i][j][k].release();
                                }
                            }

                            if (entityGridCopy != null && entityGridCopy[i] != null && entityGridCopy[i][j] != null) {
                                for (int k = 0; k < entityGridCopy[i][j].length; k++) {
                                    entityGridCopy[i][j][k].release();
                                }
                            }

                            if (effectSprites != null && effectSprites[i] != null && effectSprites[i][j] != null) {
                                for (int k = 0; k < effectSprites[i][j].length; k++) {
                                    // Effect sprites and doors are not released; only their sprite
                                    // and props are dropped. Effect props are kept when there is
                                    // no sprite, door props never.
                                    if (effectSprites[i][j][k].sprite != null) {
                                        effectSprites[i][j][k].sprite.data = null;
                                        effectSprites[i][j][k].sprite = null;
                                        effectSprites[i][j][k].props = null;
                                    }
                                }
                            }

                            if (entryListsD != null && entryListsD[i] != null && entryListsD[i][j] != null) {
                                for (int k = 0; k < entryListsD[i][j].length; k++) {
                                    entryListsD[i][j][k].release();
                                }
                            }

                            if (doors != null && doors[i] != null && doors[i][j] != null) {
                                for (int k = 0; k < doors[i][j].length; k++) {
                                    if (doors[i][j][k].sprite != null) {
                                        doors[i][j][k].sprite.data = null;
                                        doors[i][j][k].sprite = null;
                                    }
                                    doors[i][j][k].props = null;
                                }
                            }

                            if (backgroundEntities != null && backgroundEntities[i] != null && backgroundEntities[i][j] != null) {
                                for (int k = 0; k < backgroundEntities[i][j].length; k++) {
                                    backgroundEntities[i][j][k].release();
                                }
                            }

                            if (effectUnits != null && effectUnits[i] != null && effectUnits[i][j] != null) {
                                for (int k = 0; k < effectUnits[i][j].length; k++) {
                                    effectUnits[i][j][k].release();
                                }
                            }

                            if (buildingMap != null && buildingMap[i] != null && buildingMap[i][j] != null) {
                                for (int k = 0; k < buildingMap[i][j].length; k++) {
                                    buildingMap[i][j][k].release();
                                }
                            }

                            if (entityGrid != null && entityGrid[i] != null && entityGrid[i][j] != null) {
                                for (int k = 0; k < entityGrid[i][j].length; k++) {
                                    entityGrid[i][j][k].release();
                                }
                            }

                            if (cellCosts != null && cellCosts[i] != null && cellCosts[i][j] != null) {
                                for (int k = 0; k < cellCosts[i][j].length; k++) {
                                    cellCosts[i][j][k] = null;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unlike the per-area arrays, activeEntities may hold null elements.
        if (activeEntities != null) {
            for (int i = 0; i < activeEntities.length; i++) {
                if (activeEntities[i] != null) {
                    activeEntities[i].release();
                    activeEntities[i] = null;
                }
            }
        }
        activeEntities = null;
        player = null;
        backSprites = null;
        entityGridCopy = null;
        entryListsH = null;
        effectSprites = null;
        entryListsD = null;
        doors = null;
        buildingMap = null;
        backgroundEntities = null;
        effectUnits = null;
        entityGrid = null;
        cellCosts = null;
        player = null;
        slotIndexGrid = null;
        extraData = null;

        if (collisionMap2 != null) {
            for (int i = 0; i < collisionMap2.length; i++) {
                collisionMap2[i] = null;
            }
            collisionMap2 = null;
        }
        eventBytes = null;
        eventCounts = null;
        blockStates = null;
        blockIds = null;
        scratchBytes = null;
        itemArray = null;
        script = null;
        entryOffsets = null;
        entryFlags = null;
        entryCounts = null;
        timers2 = null;
        focusEntity = null;
        resetQueue(true);
        activeEntity = null;
        animFrames2 = null;
        entryLayers = null;
        dropTable = null;
        mapData = null;
        // planLevel hands out sheet slots from index 23 upward, so this loop drops exactly the
        // per-level sheets and keeps the shared ones below.
        for (int i = 23; i < spriteSheets.length; i++) {//nur sprites bis index 22 behalten
            if (spriteSheets[i] != null) {
                spriteSheets[i].unload();
                spriteSheets[i] = null;
            }
        }
        queueCount = 0;
        animationTable = null;
        cameraTarget = null;
        itemFlags = null;
        itemStates = null;
        buffer = null;
        resetTimers(0);
        Entity.selectedIndex = -1;
        cursorX4 = -1;
        doorOpen = false;
        cursorZ = 0;
        cursorX4 = -1;
        cursorY2 = -1;
        Entity.lastSlot = -1;
        clearScreen(0);
        dragSprite = null;
        collectGarbage();
    }

    /**
     * Sheet 6 is always unloaded, sheet 5 only with unloadMapSprite. With save every active entity
     * loses its sprite data; without it, entities at (x, y), the player and those in stage 2 or 4
     * keep theirs.
     */
    static void unloadLevel(boolean unloadMapSprite, boolean unloadEntityTiles, boolean save, int x, int y) {
        int getX, getY;// player position, restored after the entries are walked

        // widen the player sprite to the whole map while the entries are walked
        getX = player.sprite.x;
        getY = player.sprite.y;
        // Eight units per map cell: a map 40 cells wide gives a width of 320.
        player.sprite.setWidth(collisionMap2.length << 3);
        player.sprite.setHeight(collisionMap2[0].length << 3);
        int i = 0;
        // i only advances when isPathClear(i) is true; otherwise refreshTiles runs again and the
        // same entry is checked again.
        while (i < dataOffset) {
            refreshTiles();
            if (isPathClear(i)) {
                i++;
            }
        }
        player.sprite.x = getX;
        player.sprite.y = getY;

        resetAllEntries();

        for (i = 0; i < backSprites[currentX][currentY].length; i++) {
            backSprites[currentX][currentY][i].sprite.data = null;
        }
        for (i = 0; i < entryListsD[currentX][currentY].length; i++) {
            entryListsD[currentX][currentY][i].sprite.data = null;
        }
        for (i = 0; i < buildingMap[currentX][currentY].length; i++) {
            buildingMap[currentX][currentY][i].sprite.data = null;
        }
        for (i = 0; i < backgroundEntities[currentX][currentY].length; i++) {
            backgroundEntities[currentX][currentY][i].sprite.data = null;
        }
        for (i = 0; i < effectUnits[currentX][currentY].length; i++) {
            effectUnits[currentX][currentY][i].sprite.data = null;
        }
        for (i = 0; i < entityGridCopy[currentX][currentY].length; i++) {
            entityGridCopy[currentX][currentY][i].sprite.data = null;
        }
        if (unloadMapSprite) {
            spriteSheets[5].unload();
            spriteSheets[5] = null;
        }
        if (unloadEntityTiles) {
            // An index is reset to -1 only when its sheet was loaded; an index whose sheet is
            // already null keeps its value.
            for (i = 0; i < extraData.length; i++) {
                if (extraData[i] >= 0) {
                    if (spriteSheets[extraData[i]] != null) {
                        spriteSheets[extraData[i]].unload();
                        spriteSheets[extraData[i]] = null;
                        extraData[i] = -1;
                    }
                }
            }
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 10; k++) {
                    byte b = -1;
                    // All four layers of each cell are emptied, and only the last non-negative one
                    // decides which sheet's tile k is cleared.
                    for (int x2 = 0; x2 < 4; x2++) {
                        if (slotIndexGrid[j][k][x2] >= 0) {
                            b = slotIndexGrid[j][k][x2];
                        }
                        slotIndexGrid[j][k][x2] = -1;
                    }
                    if (b >= 0) {
                        if (spriteSheets[b] != null) {
                            clearLayerTile(spriteSheets[b], k);
                        }
                    }
                }
            }
        }
        for (i = 0; i < activeEntities.length; i++) {
            boolean close;
            // props[26] and props[27] hold the entity's area, compared here with the given x and y
            // as assignSlot compares them with currentX and currentY.
            close = activeEntities[i].props[26] == x && activeEntities[i].props[27] == y;
            boolean combat;
            combat = Entity.getStage(activeEntities[i]) == 2 || Entity.getStage(activeEntities[i]) == 4;
            if (save || (!close && i != playerIndex && !combat)) {
                if (activeEntities[i].sprite.data != null) {
                    activeEntities[i].sprite.data = null;
                }
            }
        }
        if (spriteSheets[6] != null) {
            spriteSheets[6].unload();
            spriteSheets[6] = null;
        }
        clearScreen(0);
        System.gc();
    }

    /**
     * Builds and starts a loading script for the current area. In gameState 5 the script comes
     * from levelScripts[9] and starts at 0; otherwise from levelScripts[8], starting at 50.
     */
    private static void planLevel() {
        resetAllEntries();
        int getKey = gameState == 5 ? 1 : 0;
        // Indexed by (key - 4) * 10 + sub, so keys 4 to 6 and subs 0 to 9 fit in 30 entries.
        byte[] getSlots = new byte[30];
        byte[] alreadyAdded = new byte[30];
        byte[][][] slotGrid2 = new byte[10][10][4];
        boolean[][][] clearLayers = new boolean[10][10][4];
        for (int i = 0; i < getSlots.length; i++) {
            getSlots[i] = -1;
            alreadyAdded[i] = -1;
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 4; k++) {
                    slotGrid2[i][j][k] = -1;
                    clearLayers[i][j][k] = false;
                }
            }
        }
        pendingFlags = null;
        // first pass: collect the sheet slots the current area still needs
        assignSlots(getSlots, 23, slotGrid2, backSprites[currentX][currentY]);
        assignSlots(getSlots, 23, slotGrid2, entryListsD[currentX][currentY]);
        for (int i = 0; i < buildingMap.length; i++) {
            if (buildingMap[i] != null) {
                for (int j = 0; j < buildingMap[i].length; j++) {
                    if (buildingMap[i][j] != null) {
                        for (int k = 0; k < buildingMap[i][j].length; k++) {
                            Entity le;
                            if ((le = buildingMap[i][j][k]) != null) {
                                // && binds tighter than ||: kind 1 counts when props[23] and
                                // props[24] name the current area, kind 3 when it sits in the
                                // current cell.
                                if (le.kind == 1 && le.props[23] == currentX && le.props[24] == currentY
                                        || le.kind == 3 && i == currentX
                                        && j == currentY) {
                                    assignSlot(getSlots, 23, slotGrid2, le);
                                }
                            }
                        }
                    }
                }
            }
        }
        assignSlots(getSlots, 23, slotGrid2, activeEntities);
        assignSlots(getSlots, 23, slotGrid2, backgroundEntities[currentX][currentY]);
        assignSlots(getSlots, 23, slotGrid2, effectUnits[currentX][currentY]);
        assignSlots(getSlots, 23, slotGrid2, entityGridCopy[currentX][currentY]);
        int ugh2 = 0;
        // Sheets whose key the area no longer needs are unloaded now; ugh2 counts the keys still
        // needed. extraData must have at least 30 entries.
        for (int j = 0; j < getSlots.length; j++) {
            if (extraData[j] >= 0 && getSlots[j] < 0) {
                spriteSheets[extraData[j]].unload();
                spriteSheets[extraData[j]] = null;
                extraData[j] = -1;
            } else if (getSlots[j] >= 0) {
                ugh2++;
            }
        }
        int ugh3 = 0;
        int ugh4 = 0;
        for (int j = 0; j < 10; j++) {
            for (int k = 0; k < 10; k++) {
                boolean batch = true;
                boolean strict = false;
                byte temp = 0;
                for (int x2 = 0; x2 < 4; x2++) {
                    boolean verbose;
                    // A layer that is loaded but not needed by the current area is stale; it is
                    // set to -2, which stays negative, so the second pass may give it a new sheet.
                    if (slotIndexGrid[j][k][x2] >= 0 && slotGrid2[j][k][x2] < 0) {
                        verbose = true;
                        temp = slotIndexGrid[j][k][x2];
                    } else {
                        verbose = false;
                    }
                    batch = batch && (verbose || slotIndexGrid[j][k][x2] < 0 && slotGrid2[j][k][x2] < 0);
                    strict = strict || verbose;
                    if (verbose) {
                        slotIndexGrid[j][k][x2] = -2;
                    }
                }
                // When at least one layer is stale and every other layer is stale or empty, tile k
                // is cleared once from the last stale sheet. Otherwise each layer whose tile is
                // missing, or that is newly needed, is marked for a reload.
                if (strict && batch) {
                    if (spriteSheets[temp] != null) {
                        clearLayerTile(spriteSheets[temp], k);
                    }
                } else {
                    for (int x2 = 0; x2 < 4; x2++) {
                        if (slotIndexGrid[j][k][x2] >= 0 && !hasLayerTile(spriteSheets[slotIndexGrid[j][k][x2]], k) || slotIndexGrid[j][k][x2] < 0 && slotGrid2[j][k][x2] >= 0) {
                            clearLayers[j][k][x2] = true;
                            ugh3++;
                            // alreadyAdded is indexed by the row j, so each row's sheet is queued
                            // for reloading at most once; ugh4 counts those rows.
                            if (extraData[j] >= 0 && alreadyAdded[j] < 0) {
                                alreadyAdded[j] = extraData[j];
                                ugh4++;
                            }
                        }
                    }
                }
            }
        }
        // first free sheet slot after the fixed ones
        int index = 23;
        while (index < spriteSheets.length) {
            if (spriteSheets[index] == null) {
                break;
            }
            index++;
        }
        pendingFlags = null;
        // second pass: give the current area's entities their sheet slots
        int getSlots2 = index;
        getSlots2 = assignSlots(extraData, getSlots2, slotIndexGrid, backSprites[currentX][currentY]);
        getSlots2 = assignSlots(extraData, getSlots2, slotIndexGrid, entryListsD[currentX][currentY]);
        for (int ix = 0; ix < buildingMap.length; ix++) {
            if (buildingMap[ix] != null) {
                for (int jx = 0; jx < buildingMap[ix].length; jx++) {
                    if (buildingMap[ix][jx] != null) {
                        for (int kx = 0; kx < buildingMap[ix][jx].length; kx++) {
                            Entity le;
                            if ((le = buildingMap[ix][jx][kx]) != null) {
                                if (le.kind == 1 && le.props[23] == currentX && le.props[24] == currentY
                                        || le.kind == 3 && ix == currentX
                                        && jx == currentY) {
                                    getSlots2 = assignSlot(extraData, getSlots2, slotIndexGrid, le);
                                }
                            }
                        }
                    }
                }
            }
        }
        getSlots2 = assignSlots(extraData, getSlots2, slotIndexGrid, activeEntities);
        getSlots2 = assignSlots(extraData, getSlots2, slotIndexGrid, backgroundEntities[currentX][currentY]);
        getSlots2 = assignSlots(extraData, getSlots2, slotIndexGrid, entityGridCopy[currentX][currentY]);
        assignSlots(extraData, getSlots2, slotIndexGrid, effectUnits[currentX][currentY]);
        int[][] getScript = getKey != 0 ? levelScripts[9] : levelScripts[8];
        int maxTimers = getScript.length;
        // The array must hold every entry added below: sheet loads, layer entries, the single
        // opcode 17 entry and the level script. Unused tail slots stay null.
        int[][] getScript2 = new int[ugh2 + ugh4 + ugh3 + maxTimers + 1][];
        index = 0;
        for (int j = 0; j < 10; j++) {
            if (extraData[j] >= 0) {
                if (spriteSheets[extraData[j]] == null || alreadyAdded[j] >= 0) {
                    getScript2[index] = new int[6];
                    getScript2[index][0] = 3;
                    // This inverts the (key - 4) * 10 + sub index used by assignSlot: j = 13 gives
                    // 5 and 3.
                    getScript2[index][1] = 4 + j / 10;
                    getScript2[index][2] = j % 10;
                    getScript2[index][3] = extraData[j];
                    getScript2[index][4] = 0;
                    getScript2[index][5] = 9;
                    index++;
                }
            }
        }
        int getSlot = -1;
        for (int j = 0; j < 10; j++) {
            for (int k = 0; k < 10; k++) {
                for (int l = 0; l < 4; l++) {
                    // Layer 1 never gets a layer entry, even when marked for a reload.
                    if (slotIndexGrid[j][k][l] >= 0 && clearLayers[j][k][l] && l != 1) {
                        getScript2[index] = new int[7];
                        getScript2[index][0] = 9;
                        getScript2[index][1] = 7 + j;
                        getScript2[index][2] = k;
                        getScript2[index][3] = slotIndexGrid[j][k][l];
                        getScript2[index][4] = k;
                        getScript2[index][5] = l;
                        getScript2[index][6] = 0;
                        getSlot = index;
                        index++;
                    }
                }
            }
            // flag the last entry of each group
            if (getSlot >= 0) {
                // getSlot is reset for every row j, so bit 0 of field 6 marks the last layer entry
                // of that row.
                getScript2[getSlot][6] |= 1;
                getSlot = -1;
            }
        }
        getScript2[index] = new int[2];
        getScript2[index][0] = 17;
        getScript2[index][1] = 12;
        index++;
        for (int j = 10; j < 30; j++) {
            if (extraData[j] >= 0) {
                getScript2[index] = new int[5];
                getScript2[index][0] = 15;
                getScript2[index][1] = 4 + j / 10;
                getScript2[index][2] = j % 10;
                getScript2[index][3] = extraData[j];
                getScript2[index][4] = 0;
                index++;
            }
        }
        // The level script rows are shared, not copied, so the writes below change the rows of
        // levelScripts[8] or [9] as well.
        for (int j = 0; j < getScript.length; j++) {
            getScript2[index + j] = getScript[j];
        }
        // The byte is read unsigned and doubled: a stored -56 becomes 200, then 400.
        getScript2[index][2] = (eventBytes[currentX][currentY][0] & 0xff) << 1;
        // variant picks which of the bytes from index 2 on is used, so eventBytes rows must be at
        // least 3 + variant long.
        getScript2[index][4] = eventBytes[currentX][currentY][2 + variant] & 0xff;
        if (getKey != 0) {
            getScript2[index + 1][1] = eventBytes[currentX][currentY][1] & 0xff;
            getScript2[index + 1][2] = currentX;
            getScript2[index + 2][1] = eventBytes[currentX][currentY][0] & 0xff;
        }
        if (getKey != 0) {
            setScript(getScript2, true, 0, 100);
        } else {
            setScript(getScript2, true, 50, 100);
        }
        pendingFlags = null;
        collectGarbage();
    }

    private static int assignSlots(byte[] array, int newIndex, byte[][][] array2, Entity[] list) {
        for (int i = 0; i < list.length; i++) {
            newIndex = assignSlot(array, newIndex, array2, list[i]);
        }
        return newIndex;
    }

    /**
     * Returns the next sheet slot to hand out, unchanged when the entity needs no new sheet.
     */
    private static int assignSlot(byte[] array, int newIndex, byte[][][] array2, Entity sp) {
        int cr;
        int getIndex;
        // Kind 3 needs its own layer and, when node value 10 is 0, 3, 5 or 7, layer 2 as well.
        if (sp.kind == 3) {
            newIndex = assignTileIndex(sp.props[0], sp.props[1], sp.props[2], array, newIndex, array2);
            if ((cr = getNodeValue(sp.props[0], 10)) == 0 || cr == 3 || cr == 5 || cr == 7) {
                newIndex = assignTileIndex(sp.props[0], sp.props[1], 2, array, newIndex, array2);
            }
        } else if (sp.kind != 0 || sp.props[26] == currentX && sp.props[27] == currentY) {
            int ugh = sp.props[0];
            int ugh2 = sp.props[1];
            // Kind 9 takes its sheet key and sub from its unit template instead of its props.
            if (sp.kind == 9) {
                ugh = getUnitTemplate(sp.props[0], 0);
                ugh2 = getUnitTemplate(sp.props[0], 1);
            }
            // A negative sub means the entity needs no sheet.
            if (ugh2 >= 0) {
                getIndex = (ugh - 4) * 10 + ugh2;
                if (array[getIndex] < 0) {
                    array[getIndex] = (byte) newIndex++;
                    // skip to the next free sheet slot
                    while (newIndex < 40) {
                        if (spriteSheets[newIndex] == null) {
                            break;
                        }
                        newIndex++;
                    }
                }
                if (sp.kind == 0 || sp.kind == 1) {
                    int layer = sp.props[2];
                    int subtype = getSubtype(sp);
                    // The first entity to claim a cell layer keeps it; later ones only share the
                    // sheet.
                    if (array2[ugh2][layer][subtype] < 0) {
                        array2[ugh2][layer][subtype] = array[getIndex];
                    }
                    // Kind 1 with a keyCodesA entry also needs that sheet; keyCodesB remaps the
                    // layer unless its entry is -1.
                    if (sp.kind == 1 && keyCodesA[ugh2] != -1) {
                        if (keyCodesB[layer] != -1) {
                            layer = keyCodesB[layer];
                        }
                        newIndex = assignTileIndex(keyCodesA[ugh2], layer, subtype, array, newIndex, array2);
                        if ((cr = getNodeValue(keyCodesA[ugh2], 10)) == 0 || cr == 3 || cr == 5 || cr == 7) {
                            newIndex = assignTileIndex(keyCodesA[ugh2], layer, 2, array, newIndex, array2);
                        }
                    }
                }
            }
        }
        return newIndex;
    }

    // the props slot that holds the subtype depends on the entity kind
    static int getSubtype(Entity sp) {
        int index = -1;
        switch (sp.kind) {
            case 0:
                index = 3;
                break;
            case 1:
                index = 14;
                break;
            case 2:
                index = 6;
                break;
            case 3:
                index = 2;
                break;
            default:
                break;
        }
        if (index >= 0) {
            return sp.props[index];
        }
        return 0;
    }

    static Entity lookupEntry(int x, int y) {
        int node = getTerrain(x, y);
        int index = getTileIndex(x, y);
        return getEntity(node, index);
    }

}
