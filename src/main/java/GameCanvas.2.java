import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int counter;

    static int subState;

    private static boolean active;

    static Sprite[] spriteSheets;

    static Sprite[] tileSets;

    static Position[] sprites;

    private static short[] shortBuffer = new short[10];

    private static boolean busy = false;

    private static boolean gameOver = false;

    private static boolean busy2 = false;

    private static boolean dirty2;

    private static int[] flagMasks = {524288, 2, 512, 128, 512};

    private static int elapsed;

    private static int[] masks = {524288, 2};

    static Graphics screenGraphics;

    private static byte[] tileData;

    private static int dataOffset;

    private static int actorCount;

    private static int[] indexTable;

    private static int cursorY;

    private static int cursorFrame;

    private static boolean dirty4 = false;

    private static boolean initialized = false;

    private static boolean drewFrame = false;

    private static byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    private static int anchorX;

    private static int anchorY;

    static int cameraX;

    static int cameraY;

    static short[][] animationTable;

    private static int[][] remapTable = null;

    static Position cameraTarget = null;

    static byte[][] itemStates = null;

    private static byte[][] itemFlags = null;

    private static byte[] buffer;

    static boolean optimized;

    static Entity[][][] backSprites;

    private static Entity[][][] effectSprites;

    private static int[][][][] spriteData;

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

    private static short[] commandData;

    private static short[][] collisionMap2;

    private static byte[][][] eventBytes;

    private static int[][] eventCounts;

    private static int[][] blockOffsets;

    private static byte[] extraData;

    private static byte[][][] slotIndexGrid;

    static int[][] actionTable;

    static int currentX;

    static int currentY;

    static int hitPoints;

    static int hitPointsMax;

    private static boolean enemyAlive;

    private static boolean enemyHit;

    static int checkpoint;

    private static int loadMode;

    private static int variant;

    private static int[][][] enemyPaths;

    private static boolean enemyFlag;

    private static int initStage;

    private static int[] keyCounts;

    private static byte[] scratchBytes;

    private static int[] itemArray;

    private static byte[] script;

    private static int[] entryOffsets;

    private static boolean[] entryFlags;

    private static byte[] entryCounts;

    private static long[] timers2;

    private static int lastIndex;

    private static short[] animFrames2;

    private static boolean[] blocked;

    private static byte[] cellFlags;

    private static int logLen;

    private static byte[] entryLayers;

    private static int baseX;

    private static byte[] backupBytes;

    private static short[] frameTimers;

    private static byte[][] cellKeys;

    static int[] buttonTargets;

    static int[][] commandTable;

    private static int[] nodeOffsets;

    private static int[] dataA;

    private static int[] dataB;

    private static int[] dataC;

    static int[][] collisionMap;

    private static int[] musicNotes;

    private static Position[] monsters;

    private static byte[][][] mapData;

    private static int[] dropTable;

    /**
     * Loads a level across two calls. It parses the node, drop, note and animation resources and
     * the level script in two passes, counting first and then filling, and builds entities for the
     * start room only.
     */
    private static void loadGameState() {
        // With a live or hit enemy, the saved location replaces hitPoints and hitPointsMax. The
        // pair -1, -1 means nothing was saved and resets both, and the checkpoint, to 0.
        if (enemyAlive || enemyHit) {
            int[] rawResult = savedLocation(0);
            hitPoints = rawResult[0];
            hitPointsMax = rawResult[1];
        }
        if (hitPoints == -1 && hitPointsMax == -1) {
            hitPoints = 0;
            hitPointsMax = 0;
            checkpoint = 0;
        } else if ((hitPoints == 2 && hitPointsMax == 2) || (hitPoints == 1 && hitPointsMax == 2) || (hitPoints == 1 && hitPointsMax == 4) || (hitPoints == 0 && hitPointsMax == 6)) {
            checkpoint = 1;
        }
        busy2 = dirty4;
        if (hitPoints == 2 && hitPointsMax == 5) {
            hitPoints = 2;
            hitPointsMax = 5;
            checkpoint = 2;
        } else if (hitPoints == 1 && hitPointsMax == 1) {
            hitPoints = 1;
            hitPointsMax = 1;
            checkpoint = 1;
        } else if (hitPoints == 3 && hitPointsMax == 4) {
            hitPoints = 3;
            hitPointsMax = 4;
            checkpoint = 3;
        }
        checkpoint = hitPoints;
        Entity.reloaded = true;
        int cp = checkpoint;
        // The first call only draws the splash and advances initStage; the level is loaded on the
        // next call.
        if (initStage == 0) {
            loadResource("/m9");
            if (spriteSheets[8] != null) {
                int[] pos = getTileBounds(spriteSheets[8], 0);
                // The splash is placed with its bottom edge at y 160, so a 40-pixel-tall image
                // starts at 120.
                int top = 160 - (pos[3] - pos[1]);
                Sprite.setGraphics(screenGraphics);
                spriteSheets[8].draw(0, 0, top, 0);
            }
            initStage++;
        } else {
            byte[] data = readResource(1);
            byte[] data1 = readResource(2);
            byte[] ssi = readResource(3);
            int offset = 0;
            byte rowLength = ssi[1];
            // Each actionTable row is stored as a 2-byte header followed by rowLength shorts, and
            // rowLength comes from the second byte of the first header. With rowLength 4 a row
            // takes 10 bytes, so 50 bytes give 5 rows; every row must use the same length.
            actionTable = new int[ssi.length / (2 + (rowLength << 1))][rowLength];
            int row = 0;
            while (offset < ssi.length) {
                offset += 2;
                for (int col = 0; col < rowLength; col++) {
                    actionTable[row][col] = readShort(ssi, offset);
                    offset += 2;
                }
                row++;
            }
            Entity.resetTables();
            byte[] buf = readResource(4);
            // first pass: count nodes, links and points
            int linkCount = 0;
            int nodeCount = 0;
            int pointCount = 0;
            int step3;
            // Sizing pass only. Each record is an op byte followed by step3 shorts, and op 6 has a
            // 2-byte id before them. So op 6 takes 67 bytes, op 7 takes 19, ops 8 and 9 take 5 and
            // op 10 takes 31. Any other op advances a single byte.
            for (int k = 0; k < buf.length; k += step3 << 1) {
                int op = buf[k++] & 0xff;
                step3 = 0;
                switch (op) {
                    case 6:
                        nodeCount++;
                        step3 = 32;
                        k += 2;
                        break;
                    case 7:
                        linkCount++;
                        step3 = 9;
                        break;
                    case 8:
                        pointCount++;
                        step3 = 2;
                        break;
                    case 9:
                        step3 = 2;
                        break;
                    case 10:
                        step3 = 15;
                        break;
                    default:
                        break;
                }
            }
            commandTable = new int[nodeCount][2];
            nodeOffsets = new int[nodeCount];
            // Each node gets 35 ints: its 32 shorts, then the start of its links in dataB, its
            // link count and a -1. Each link gets 12 ints: 9 shorts, the start of its points in
            // dataC, its point count and a -1. Each point gets 2 ints.
            dataA = new int[nodeCount * 35];
            dataB = new int[linkCount * 12];
            dataC = new int[pointCount << 1];
            int node = 0;
            int index1 = 0;
            int cursor = 0;
            int nodeEnd = 0;
            int linkEnd = 0;
            int index2 = 0;
            while (cursor < buf.length) {
                switch (buf[cursor++] & 0xff) {
                    case 6: {
                        short short1 = readShort(buf, cursor);
                        cursor += 2;
                        commandTable[node][0] = short1;
                        commandTable[node][1] = node;
                        nodeOffsets[node] = nodeEnd;
                        for (int q = 0; q < 32; q++) {
                            dataA[nodeEnd++] = readShort(buf, cursor);
                            cursor += 2;
                        }
                        dataA[nodeEnd++] = linkEnd;
                        dataA[nodeEnd++] = 0;
                        dataA[nodeEnd++] = -1;
                        node++;
                        break;
                    }
                    case 7:
                        for (int q = 0; q < 9; q++) {
                            dataB[linkEnd++] = readShort(buf, cursor);
                            cursor += 2;
                        }
                        dataB[linkEnd++] = index2;
                        dataB[linkEnd++] = 0;
                        dataB[linkEnd++] = -1;
                        // A link belongs to the node read last, and a point at 341 belongs to the
                        // link read last. The stream must therefore open with a node and put a
                        // link before any point; otherwise the index becomes -1 and the lookup
                        // throws.
                        dataA[nodeOffsets[node - 1] + 33]++;
                        index1++;
                        break;
                    case 8:
                        for (int q = 0; q < 2; q++) {
                            dataC[index2++] = readShort(buf, cursor);
                            cursor += 2;
                        }
                        dataB[(index1 - 1) * 12 + 10]++;
                        break;
                    default:
                        break;
                }
            }
            for (int j = 0; j < nodeOffsets.length; j++) {
                // Fields 16 and 17 of every node are replaced by their squares, so a stored 12
                // becomes 144; code reading them gets the squared values.
                dataA[nodeOffsets[j] + 16] = dataA[nodeOffsets[j] + 16] * dataA[nodeOffsets[j] + 16];
                dataA[nodeOffsets[j] + 17] = dataA[nodeOffsets[j] + 17] * dataA[nodeOffsets[j] + 17];
                int linkTotal = getNodeValue(j, 33);
                int baseIndex = getNodeValue(j, 32);
                for (int q = 0; q < linkTotal; q++) {
                    // Fields 1 and 8 of each link hold node ids in the stream and are translated
                    // through commandTable, whose rows pair each node's id with its position.
                    dataB[baseIndex + q * 12 + 1] = mapValue(commandTable, dataB[baseIndex + q * 12 + 1]);
                    dataB[baseIndex + q * 12 + 8] = mapValue(commandTable, dataB[baseIndex + q * 12 + 8]);
                    int neighborCountA;
                    // Field 7 of a link that has points becomes the bitwise OR of the second value
                    // of each of its points. A link without points keeps the value read from the
                    // stream.
                    if ((neighborCountA = getNeighbor(j, q, 10)) != 0) {
                        int value = 0;
                        for (int r = 0; r < neighborCountA; r++) {
                            int neighborCountB = 1;
                            int neighborCountC = r;
                            int idxIn = q;
                            int idxOut = j;
                            neighborCountB = getNeighbor(j, idxIn, 10);
                            int neighborIndexA = getNeighbor(idxOut, idxIn, 9);
                            value |= (neighborCountB > 0 ? dataC[neighborIndexA + (neighborCountC << 1) + 1] : 0);
                        }
                        dataB[baseIndex + q * 12 + 7] = value;
                    }
                }
            }
            byte[] dropBytes = readResource(5);
            int size = 0;
            int entryCount = 0;
            int dropStep;
            // Each drop record is an op byte and a 2-byte id. Op 0 adds 28 shorts, so it spans 59
            // bytes, and op 1 ends the table. The terminator is counted too, so index has a row
            // for it.
            for (int k = 0; k < dropBytes.length; k += dropStep << 1) {
                int op2 = dropBytes[k++] & 0xff;
                k += 2;
                dropStep = 0;
                switch (op2) {
                    case 0:
                        size += 28;
                        dropStep = 28;
                        break;
                    case 1:
                        k = dropBytes.length;
                        break;
                    default:
                        break;
                }
                entryCount++;
            }
            dropTable = new int[size];
            int[][] index = new int[entryCount][2];
            int dropEnd = 0;
            int dropPos = 0;
            int entry = 0;
            int m2 = 0;
            while (dropPos < dropBytes.length) {
                int op3 = dropBytes[dropPos++] & 0xff;
                short short2 = readShort(dropBytes, dropPos);
                dropPos += 2;
                index[entry][0] = short2;
                switch (op3) {
                    case 0:
                        index[entry][1] = m2++;
                        for (int q = 0; q < 28; q++) {
                            dropTable[dropEnd++] = readShort(dropBytes, dropPos);
                            dropPos += 2;
                        }
                        break;
                    case 1:
                        dropPos = dropBytes.length;
                        break;
                    default:
                        break;
                }
                entry++;
            }
            byte[] noteBytes = readResource(8);
            int noteCount = 0;
            // Each note record is 33 bytes: an op byte that is not checked, a 2-byte id and 15
            // shorts. A 99-byte resource therefore gives 3 records.
            for (int k = 0; k < noteBytes.length; k += 2, k += 30) {
                k++;
                noteCount++;
            }
            musicNotes = new int[noteCount * 15];
            collisionMap = new int[noteCount][2];
            monsters = new Position[noteCount];
            int notePos = 0;
            int noteIndex = 0;
            int noteEnd = 0;
            while (notePos < noteBytes.length) {
                notePos++;
                short short3 = readShort(noteBytes, notePos);
                notePos += 2;
                collisionMap[noteIndex][0] = short3;
                collisionMap[noteIndex][1] = noteIndex;
                for (int q = 0; q < 15; q++) {
                    if (q == 10) {
                        // Field 10 is kept squared, like node fields 16 and 17: a stored 7 becomes
                        // 49.
                        musicNotes[noteEnd++] = readShort(noteBytes, notePos) * readShort(noteBytes, notePos);
                    } else {
                        musicNotes[noteEnd++] = readShort(noteBytes, notePos);
                    }
                    notePos += 2;
                }
                noteIndex++;
            }
            for (int m = 0; m < monsters.length; m++) {
                int val;
                // Only records whose field 13 is non-negative get a monster sprite; the others
                // leave a null entry in monsters.
                if ((val = getUnitTemplate(m, 13)) >= 0) {
                    monsters[m] = new Position(spriteSheets[14], 0, 0, null);
                    monsters[m].setAnimation(val);
                }
            }
            byte[] animBytes = readResource(9);
            int size2 = 0;
            int animCount = 0;
            int animPos = 0;
            // Animation records are op 14, a 2-byte id, a count byte and that many shorts; any
            // other op byte ends the table. size2 ends up as the count of the last record and
            // sizes every row.
            while (animPos < animBytes.length) {
                if ((animBytes[animPos] & 0xff) == 14) {
                    animPos++;
                    animPos += 2;
                    size2 = animBytes[animPos++] & 0xff;
                    animPos += size2 << 1;
                    animCount++;
                    continue;
                }
                animPos = animBytes.length;
            }
            animationTable = new short[animCount][size2 + 2];
            remapTable = new int[animCount][2];
            int anim = 0;
            int animRead = 0;
            while (animRead < animBytes.length) {
                if ((animBytes[animRead] & 0xff) == 14) {
                    animRead++;
                    short animId = readShort(animBytes, animRead);
                    animRead += 2;
                    remapTable[anim][0] = animId;
                    remapTable[anim][1] = anim;
                    int fieldCount = animBytes[animRead++] & 0xff;
                    for (int q = 0; q < fieldCount; q++) {
                        animationTable[anim][q] = readShort(animBytes, animRead);
                        animRead += 2;
                    }
                    // Rows are size2 + 2 long and slots 16 and 17 are written here and below. So
                    // the last record must carry at least 16 fields, and no earlier record may
                    // carry more fields than the last one.
                    animationTable[anim][16] = 0;
                    anim++;
                    continue;
                }
                animRead = animBytes.length;
            }
            cameraTarget = new Position(spriteSheets[9], 0, 0, null);
            // group animations sharing the same key (field 5)
            byte[] buffer1 = new byte[animationTable.length];
            int groupCount = 0;
            for (int k = 0; k < animationTable.length; k++) {
                int m3 = -1;
                for (int q = 0; q < k; q++) {
                    if (animationTable[k][5] == animationTable[q][5]) {
                        m3 = q;
                        break;
                    }
                }
                int group;
                if (m3 != -1) {
                    group = animationTable[m3][17];
                } else {
                    group = groupCount++;
                    buffer1[group] = (byte) animationTable[k][13];
                }
                animationTable[k][17] = (short) group;
            }
            buffer = new byte[groupCount];
            // buffer1 was sized for the worst case of one group per animation; buffer keeps only
            // the groups actually used.
            System.arraycopy(buffer1, 0, buffer, 0, buffer.length);
            // The level script for checkpoint cp is resource cp + 10.
            byte[] startPos = readResource(cp + 10);
            closeResource();
            byte[][] fxPos = new byte[6][];
            byte[] dataBuf = startPos;
            int lastArea = -1;
            int returnPos = 0;
            int readPos = 0;
            boolean[] areaUsed = new boolean[6];
            boolean[][] roomUsed = new boolean[6][9];
            int[][] backCounts = new int[6][9];
            int[][] entryHCounts = new int[6][9];
            int[][] effectCounts = new int[6][9];
            int[][] spareCounts = new int[6][9];
            int[][] spriteDataCounts = new int[6][9];
            int[][] gridCopyCounts = new int[6][9];
            int[][] entryDCounts = new int[6][9];
            int[][] doorCounts = new int[6][9];
            int[][] buildingCounts = new int[6][9];
            int[][] backgroundCounts = new int[6][9];
            int[][] effectUnitCounts = new int[6][9];
            int[][] gridCounts = new int[6][9];
            int[][] cellCostCounts = new int[6][9];
            int[] util = new int[25];
            int[] areaCommandCounts = new int[6];
            int globalCount = 0;
            int commandCount = 0;
            int actorTotal = 0;
            if (data != null) {
                countCommands(data, 0, util, 0, false, 0);
            }
            if (data1 != null) {
                countCommands(data1, 0, util, 0, false, 0);
            }
            // Header bytes: 0 is the header length, 1 and 2 the start area and room, 3 baseX, 4
            // variant and 5 playerIndex. The area and room are replaced right after, from
            // hitPoints and hitPointsMax or from the saved location.
            readPos++;
            int headerLength = startPos[0] & 0xff;
            keyCounts[0] = startPos[1] & 0xff;
            readPos++;
            currentX = startPos[1] & 0xff;
            readPos++;
            currentY = startPos[2] & 0xff;
            if (!enemyAlive && !enemyHit) {
                currentX = hitPoints;
                currentY = hitPointsMax;
            } else {
                int[] result = savedLocation(0);
                currentX = result[0];
                currentY = result[1];
            }
            // With loadMode 2 or a pending enemyFlag, baseX keeps its previous value and the flag
            // is consumed.
            if (loadMode != 2 && !enemyFlag) {
                readPos++;
                baseX = startPos[3] & 0xff;
            } else {
                enemyFlag = false;
                readPos++;
            }
            readPos++;
            variant = startPos[4] & 0xff;
            readPos++;
            playerIndex = startPos[5] & 0xff;
            boolean inRoom = false;
            int area = 0;
            int room = 0;
            int roomEnd = 0;
            // first pass over the level script: count the entries of each room
            while (readPos < dataBuf.length) {
                int command;
                // Command 99 enters a room: a skipped byte, the area, the room, and 2 more bytes
                // that the second pass reads as the room's event count. Reading then continues in
                // the area's own data at that room's block until roomEnd, and then returns here.
                if ((command = dataBuf[readPos++] & 0xff) == 99) {
                    readPos++;
                    area = dataBuf[readPos] & 0xff;
                    if (!areaUsed[area]) {
                        areaUsed[area] = true;
                    }
                    readPos++;
                    room = dataBuf[readPos] & 0xff;
                    roomUsed[area][room] = true;
                    readPos++;
                    readPos += 2;
                    // The "/m8" pack is reopened on the first room entry and whenever the area
                    // number goes back down; increasing areas read from the pack already open.
                    if (area < lastArea || lastArea < 0) {
                        loadResource("/m8");
                    }
                    if (fxPos[area] == null) {
                        fxPos[area] = readResource(area);
                    }
                    byte[] areaBytes = fxPos[area];
                    if (blockOffsets == null) {
                        blockOffsets = new int[6][];
                    }
                    // Index pass over an area's data. Code 200 opens a room block and is followed
                    // by a header length byte and the header. Any other record is a code byte, 6
                    // bytes of id, x and y, an argument count byte and that many shorts.
                    if (blockOffsets[area] == null && areaBytes != null) {
                        int roomCount = 0;
                        int scan = 0;
                        while (scan < areaBytes.length) {
                            int code;
                            if ((code = areaBytes[scan++] & 0xff) == 200) {
                                roomCount++;
                                int headerSize = areaBytes[scan++] & 0xff;
                                scan += headerSize;
                                continue;
                            }
                            scan += 6;
                            int argCount = areaBytes[scan++] & 0xff;
                            scan += argCount << 1;
                            switch (code) {
                                case 100:
                                    // Code 100 records are only 4 bytes long, so the full-record
                                    // skip above is undone down to 3 bytes past the code.
                                    scan -= (argCount << 1) + 4;
                                    break;
                                case 101:
                                case 102:
                                    // scan - 2 * argCount - 8 is the position of the code byte
                                    // itself, so countCommands reparses the whole record and
                                    // returns the offset after it.
                                    scan = countCommands(areaBytes, scan - (argCount << 1) - 8, null, 1, false, area);
                                    break;
                                default:
                                    break;
                            }
                        }
                        blockOffsets[area] = new int[roomCount];
                        int roomIndex = 0;
                        scan = 0;
                        while (scan < areaBytes.length) {
                            int code;
                            if ((code = areaBytes[scan++] & 0xff) == 200) {
                                // Rooms are numbered by the order of their 200 markers; each entry
                                // holds the offset of the marker byte itself.
                                blockOffsets[area][roomIndex] = scan - 1;
                                roomIndex++;
                                int headerSize = areaBytes[scan++] & 0xff;
                                scan += headerSize;
                                continue;
                            }
                            scan += 6;
                            int argCount = areaBytes[scan++] & 0xff;
                            scan += argCount << 1;
                            switch (code) {
                                case 100:
                                    scan -= (argCount << 1) + 4;
                                    break;
                                case 101:
                                case 102:
                                    scan = countCommands(areaBytes, scan - (argCount << 1) - 8, null, 1, false, area);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    lastArea = area;
                    if (fxPos[area] != null) {
                        returnPos = readPos;
                        dataBuf = fxPos[area];
                        // The room number from the script must be below the number of blocks in
                        // the area, or this lookup throws.
                        int start = blockOffsets[area][room];
                        if (room < blockOffsets[area].length - 1) {
                            roomEnd = blockOffsets[area][room + 1];
                        } else {
                            roomEnd = dataBuf.length;
                        }
                        start++;
                        int headerSize = dataBuf[start] & 0xff;
                        start++;
                        readPos = start + headerSize;
                        inRoom = true;
                    }
                } else {
                    readPos += 6;
                    int argCount = dataBuf[readPos++] & 0xff;
                    readPos += argCount << 1;
                    // Commands below 100 each need one slot in a path list: the area's list when
                    // read inside a room, the global list otherwise.
                    if (command < 100) {
                        if (inRoom) {
                            areaCommandCounts[area]++;
                        } else {
                            globalCount++;
                        }
                    }
                    switch (command) {
                        case 0:
                            // Actors are counted only for the room being started, since only those
                            // become entities.
                            if (area == currentX && room == currentY) {
                                actorTotal++;
                            }
                            break;
                        case 1:
                        case 2:
                            buildingCounts[area][room]++;
                            break;
                        case 3:
                            backgroundCounts[area][room]++;
                            break;
                        case 9:
                            effectUnitCounts[area][room]++;
                            break;
                        case 10:
                            backCounts[area][room]++;
                            break;
                        case 11:
                            entryDCounts[area][room]++;
                            break;
                        case 13:
                            commandCount++;
                            break;
                        case 14:
                            doorCounts[area][room]++;
                            break;
                        case 15:
                            effectCounts[area][room]++;
                            break;
                        case 16:
                            gridCopyCounts[area][room]++;
                            break;
                        case 17:
                            cellCostCounts[area][room]++;
                            break;
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            gridCounts[area][room]++;
                            break;
                        case 23:
                            backCounts[area][room]++;
                            gridCounts[area][room]++;
                            break;
                        case 101:
                        case 102:
                            readPos = countCommands(dataBuf, readPos - (argCount << 1) - 8, util, inRoom ? 1 : 2, false, area);
                            break;
                        default:
                            break;
                    }
                }
                // Checked after every command: once the room block is used up, reading resumes in
                // the level script right after the 99 command.
                if (readPos >= roomEnd && inRoom) {
                    readPos = returnPos;
                    dataBuf = startPos;
                    inRoom = false;
                }
            }
            closeResource();
            // Per-template buffers get one layer per actor in the start room, plus one more.
            mapData = new byte[actorTotal + 1][templateCount()][];
            for (int k = 0; k < animationTable.length; k++) {
                // An animation of type 9 names up to two others in fields 11 and 12, with -1
                // meaning none. Every animation in the same group as either one gets a 28-byte
                // buffer in every layer, allocated only once per slot.
                if (animationTable[k][0] == 9) {
                    int first = animationTable[k][11];
                    int second = animationTable[k][12];
                    if (remapTable != null) {
                        first = mapValue(remapTable, first);
                        second = mapValue(remapTable, second);
                    }
                    if (first != -1 || second != -1) {
                        for (int other = 0; other < animationTable.length; other++) {
                            int slot = -1;
                            if (first != -1 && animationTable[other][17] == animationTable[first][17]
                                    || second != -1 && animationTable[other][17] == animationTable[second][17]) {
                                int id = other;
                                if (remapTable != null) {
                                    id = remapTable[id][0];
                                }
                                slot = templateSlot(id, remapTable == null);
                            }
                            if (slot != -1) {
                                for (int layer = 0; layer < mapData.length; layer++) {
                                    if (mapData[layer][slot] == null) {
                                        mapData[layer][slot] = new byte[28];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Each actor layer starts with every template's field 13.
            cellKeys = new byte[actorTotal + 1][templateCount()];
            for (int k = 0; k < cellKeys.length; k++) {
                for (int q = 0; q < cellKeys[k].length; q++) {
                    cellKeys[k][q] = (byte) getTemplateField(q, 13);
                }
            }
            buttonTargets[1] = -1;
            buttonTargets[4] = 45000;
            backSprites = new Entity[blockOffsets.length][][];
            entryListsH = new Entity[blockOffsets.length][][];
            effectSprites = new Entity[blockOffsets.length][][];
            spriteData = new int[blockOffsets.length][][][];
            activeEntities = new Entity[actorTotal];
            if (frameTimers == null) {
                frameTimers = new short[actorTotal];
            }
            entryListsD = new Entity[blockOffsets.length][][];
            doors = new Entity[blockOffsets.length][][];
            buildingMap = new Entity[blockOffsets.length][][];
            backgroundEntities = new Entity[blockOffsets.length][][];
            effectUnits = new Entity[blockOffsets.length][][];
            entityGrid = new Entity[blockOffsets.length][][];
            entityGridCopy = new Entity[blockOffsets.length][][];
            cellCosts = new int[blockOffsets.length][][][];
            eventBytes = new byte[blockOffsets.length][][];
            eventCounts = new int[blockOffsets.length][];
            commandData = new short[commandCount * 3];
            for (int k = 0; k < blockOffsets.length; k++) {
                if (blockOffsets[k] != null) {
                    backSprites[k] = new Entity[blockOffsets[k].length][];
                    entryListsH[k] = new Entity[blockOffsets[k].length][];
                    effectSprites[k] = new Entity[blockOffsets[k].length][];
                    spriteData[k] = new int[blockOffsets[k].length][][];
                    eventBytes[k] = new byte[blockOffsets[k].length][];
                    entryListsD[k] = new Entity[blockOffsets[k].length][];
                    doors[k] = new Entity[blockOffsets[k].length][];
                    buildingMap[k] = new Entity[blockOffsets[k].length][];
                    backgroundEntities[k] = new Entity[blockOffsets[k].length][];
                    effectUnits[k] = new Entity[blockOffsets[k].length][];
                    entityGrid[k] = new Entity[blockOffsets[k].length][];
                    entityGridCopy[k] = new Entity[blockOffsets[k].length][];
                    cellCosts[k] = new int[blockOffsets[k].length][][];
                    eventCounts[k] = new int[blockOffsets[k].length];
                    for (int q = 0; q < blockOffsets[k].length; q++) {
                        eventBytes[k][q] = new byte[10];
                        if (roomUsed[k][q]) {
                            backSprites[k][q] = new Entity[backCounts[k][q]];
                            entryListsH[k][q] = new Entity[entryHCounts[k][q]];
                            effectSprites[k][q] = new Entity[effectCounts[k][q]];
                            spriteData[k][q] = new int[spriteDataCounts[k][q]][];
                            entryListsD[k][q] = new Entity[entryDCounts[k][q]];
                            doors[k][q] = new Entity[doorCounts[k][q]];
                            buildingMap[k][q] = new Entity[buildingCounts[k][q]];
                            backgroundEntities[k][q] = new Entity[backgroundCounts[k][q]];
                            effectUnits[k][q] = new Entity[effectUnitCounts[k][q]];
                            entityGrid[k][q] = new Entity[gridCounts[k][q]];
                            entityGridCopy[k][q] = new Entity[gridCopyCounts[k][q]];
                            cellCosts[k][q] = new int[cellCostCounts[k][q]][];
                        }
                        // These counters were needed only to size the arrays above. Zeroing them
                        // here lets the second pass reuse each one as the fill cursor for its
                        // room, so the slot a command lands in matches the order it was counted.
                        backCounts[k][q] = 0;
                        entryDCounts[k][q] = 0;
                        doorCounts[k][q] = 0;
                        buildingCounts[k][q] = 0;
                        gridCounts[k][q] = 0;
                        backgroundCounts[k][q] = 0;
                        effectUnitCounts[k][q] = 0;
                        effectCounts[k][q] = 0;
                        gridCopyCounts[k][q] = 0;
                        cellCostCounts[k][q] = 0;
                        spareCounts[k][q] = 0;
                        spriteDataCounts[k][q] = 0;
                        entryHCounts[k][q] = 0;
                    }
                }
            }
            int commandEnd = 0;
            int actorIndex = 0;
            // Slots 0 to 4 are fixed lists, and each area adds three more placed by pathListIndex.
            // Each list row pairs an id with the index of the object it produced.
            int[][][] lists = new int[5 + blockOffsets.length * 3][][];
            lists[0] = new int[util[9]][2];
            for (int k = 0; k < blockOffsets.length; k++) {
                lists[pathListIndex(1, k, 0)] = new int[util[13 + (k << 1)]][2];
            }
            lists[3] = new int[util[11]][2];
            lists[1] = new int[util[10]][2];
            for (int k = 0; k < blockOffsets.length; k++) {
                lists[pathListIndex(1, k, 1)] = new int[util[14 + (k << 1)]][2];
            }
            lists[2] = new int[util[12]][2];
            lists[4] = new int[globalCount][2];
            int globalIndex = 0;
            for (int k = 0; k < blockOffsets.length; k++) {
                lists[pathListIndex(1, k, 2)] = new int[areaCommandCounts[k]][2];
                areaCommandCounts[k] = 0;
            }
            int length = blockOffsets.length;
            scratchBytes = new byte[util[2] * 7];
            itemArray = new int[util[1]];
            script = new byte[util[4]];
            entryOffsets = new int[util[0]];
            entryFlags = new boolean[util[0]];
            entryCounts = new byte[util[0]];
            timers2 = new long[10];
            lastIndex = -1;
            int frameCount = util[5];
            int entryTotal = util[0];
            animFrames2 = new short[frameCount];
            entryLayers = new byte[frameCount];
            for (int k = 0; k < frameCount; k++) {
                animFrames2[k] = -1;
            }
            logLen = 0;
            cellFlags = new byte[entryTotal];
            for (int k = 0; k < cellFlags.length; k++) {
                cellFlags[k] = -1;
            }
            blocked = new boolean[entryTotal];
            // Clears util[0] through util[12 + 2 * areas], every counter the loadCommands pass
            // reuses as a cursor. With 6 areas that is 13 + 12 = 25 entries, the full length of
            // util, so more than 6 areas would run past its end.
            for (int k = 0; k < 13 + (length << 1); k++) {
                util[k] = 0;
            }
            extraData = new byte[30];
            for (int k = 0; k < 30; k++) {
                extraData[k] = -1;
            }
            slotIndexGrid = new byte[10][10][4];
            for (int k = 0; k < 10; k++) {
                for (int q = 0; q < 10; q++) {
                    for (int r = 0; r < 4; r++) {
                        slotIndexGrid[k][q][r] = -1;
                    }
                }
            }
            // The second pass starts after the header, at headerLength + 1.
            int pos = headerLength + 1;
            loadCommands(data, 0, util, 0, lists, 0);
            loadCommands(data1, 0, util, 0, lists, 0);
            int limit = dataBuf.length;
            int savedArea = 0;
            int savedRoom = 0;
            // second pass: create the entities of each room
            while (pos < dataBuf.length) {
                parse: {
                    int command;
                    if ((command = dataBuf[pos++] & 0xff) == 99) {
                        pos++;
                        savedArea = dataBuf[pos] & 0xff;
                        pos++;
                        savedRoom = dataBuf[pos] & 0xff;
                        pos++;
                        area = savedArea;
                        room = savedRoom;
                        if (fxPos[area] != null) {
                            // The 2 bytes skipped in the first pass hold the room's event count.
                            // The header bytes are copied into a 10-byte array, so a room header
                            // longer than 10 bytes throws.
                            eventCounts[area][room] = readShort(dataBuf, pos);
                            pos += 2;
                            returnPos = pos;
                            dataBuf = fxPos[area];
                            if (room < blockOffsets[area].length - 1) {
                                limit = blockOffsets[area][room + 1];
                            } else {
                                limit = dataBuf.length;
                            }
                            pos = blockOffsets[area][room];
                            pos++;
                            inRoom = true;
                            int headerSize = dataBuf[pos++] & 0xff;
                            for (int k = 0; k < headerSize; k++) {
                                eventBytes[area][room][k] = dataBuf[pos++];
                            }
                        } else {
                            pos += 2;
                        }
                    } else if (command >= 101) {
                        pos = loadCommands(dataBuf, pos - 1, util, inRoom ? 1 : 2, lists, area);
                    } else {
                        short id = readShort(dataBuf, pos);
                        pos += 2;
                        int x = readShort(dataBuf, pos);
                        pos += 2;
                        int y = readShort(dataBuf, pos);
                        pos += 2;
                        int argCount = dataBuf[pos++] & 0xff;
                        int list;
                        int slot;
                        if (inRoom) {
                            list = pathListIndex(1, area, 2);
                            slot = areaCommandCounts[area]++;
                        } else {
                            list = pathListIndex(2, area, 2);
                            slot = globalIndex++;
                        }
                        int[] args = new int[argCount];
                        for (int k = 0; k < args.length; k++) {
                            args[k] = readShort(dataBuf, pos);
                            pos += 2;
                        }
                        switch (command) {
                            case 0:
                                // Only actors of the start room are created and listed; commands
                                // for other rooms consume their slot but leave its row zeroed.
                                if (area == currentX && room == currentY) {
                                    lists[list][slot][0] = id;
                                    lists[list][slot][1] = actorIndex;
                                    activeEntities[actorIndex] = new Entity(id, command, x, y, Entity.actorArgs(args, area, room));
                                    actorIndex++;
                                }
                                break parse;
                            case 1:
                            case 2:
                                if (command == 1) {
                                    // Kind 1 buildings get an args array of at least 28 +
                                    // extraSize() ints, and at least 18 more than were read: 12
                                    // arguments with extraSize 0 give 30. Slots 23 and 24 then
                                    // hold the area and room.
                                    int minSize = 28 + extraSize();
                                    int needed;
                                    int[] expanded = new int[(needed = args.length + 3 + 15) >= minSize ? needed : minSize];
                                    System.arraycopy(args, 0, expanded, 0, args.length);
                                    Entity.initBuildingArgs(expanded);
                                    args = expanded;
                                    expanded[23] = area;
                                    args[24] = room;
                                }
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = buildingCounts[area][room];
                                if (area == currentX && room == currentY) {
                                    buildingMap[area][room][buildingCounts[area][room]++] = new Entity(id, command, x, y, args);
                                }
                                break parse;
                            case 3: {
                                // The animation frame is read from the raw args before conversion
                                // replaces them.
                                int frame = args[13];
                                int[] converted = Entity.backgroundArgs(args);
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = backgroundCounts[area][room];
                                if (area == currentX && room == currentY) {
                                    backgroundEntities[area][room][backgroundCounts[area][room]] = new Entity(id, command, x, y, converted);
                                }
                                // Converted kinds 0 and 2 keep the sprite's default animation.
                                if (converted[10] != 0 && converted[10] != 2 && area == currentX && room == currentY) {
                                    backgroundEntities[area][room][backgroundCounts[area][room]].sprite.setAnimation(frame);
                                }
                                backgroundCounts[area][room]++;
                                break parse;
                            }
                            case 9: {
                                int[] converted = Entity.effectArgs(args);
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = effectUnitCounts[area][room];
                                // Effect units are created for every room, not only the start
                                // room, so their array is sized for every used room.
                                effectUnits[area][room][effectUnitCounts[area][room]++] = new Entity(id, command, x, y, converted);
                                break parse;
                            }
                            case 10:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = backCounts[area][room];
                                if (area == currentX && room == currentY) {
                                    backSprites[area][room][backCounts[area][room]++] = new Entity(id, command, x, y, args);
                                }
                                break parse;
                            case 11: {
                                int[] extended = new int[args.length + 4];
                                System.arraycopy(args, 0, extended, 0, args.length);
                                extended[13] = -1;
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = entryDCounts[area][room];
                                if (area == currentX && room == currentY) {
                                    entryListsD[area][room][entryDCounts[area][room]++] = new Entity(id, command, x, y, extended);
                                }
                                break parse;
                            }
                            case 13:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = commandEnd;
                                // Each command 13 entry stores x, y and its arguments. commandData
                                // reserves 3 shorts per command, so each such command may carry at
                                // most one argument.
                                commandData[commandEnd++] = (short) x;
                                commandData[commandEnd++] = (short) y;
                                for (int k = 0; k < args.length; k++) {
                                    commandData[commandEnd++] = (short) args[k];
                                }
                                break parse;
                            case 14:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = doorCounts[area][room];
                                if (area == currentX && room == currentY) {
                                    Entity[] doorList = doors[area][room];
                                    int doorIndex = doorCounts[area][room]++;
                                    // The door's first argument is turned from an animation id
                                    // into a row of animationTable; -1 means no animation.
                                    args[0] = mapValue(remapTable, args[0]);
                                    Position doorSprite = new Position(spriteSheets[9], x, y, null);
                                    // Nine slots are added after the arguments, and slots 8 to 16
                                    // are written below, so a door needs at least 8 arguments.
                                    // Slots 9 to 12 hold the sprite's left, top, width and height,
                                    // and 14 and 15 hold its area and room.
                                    int[] doorArgs = new int[args.length + 9];
                                    System.arraycopy(args, 0, doorArgs, 0, args.length);
                                    Entity door = new Entity(doorSprite, id, 14, doorArgs);
                                    Position doorAnim = door.sprite;
                                    if (door.data[0] != -1 && animationTable[door.data[0]][2] >= 0) {
                                        doorAnim.setAnimation(animationTable[door.data[0]][2]);
                                    }
                                    door.data[8] = 1;
                                    int[] bounds = doorAnim.getBounds();
                                    door.data[9] = bounds[0];
                                    door.data[10] = bounds[1];
                                    door.data[11] = bounds[2] - bounds[0];
                                    door.data[12] = bounds[3] - bounds[1];
                                    door.data[16] = -1;
                                    door.data[14] = area;
                                    door.data[15] = room;
                                    doorList[doorIndex] = door;
                                }
                                break parse;
                            case 15:
                                effectSprites[area][room][effectCounts[area][room]] = new Entity(id, command, x, y, args);
                                effectCounts[area][room]++;
                                break parse;
                            case 16:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = gridCopyCounts[area][room];
                                if (area == currentX && room == currentY) {
                                    Entity[] copyList = entityGridCopy[area][room];
                                    int copyIndex = gridCopyCounts[area][room]++;
                                    int[] withFlag = new int[args.length + 1];
                                    System.arraycopy(args, 0, withFlag, 0, args.length);
                                    // Writing slot 28 needs at least 28 arguments; with exactly 28
                                    // it is the appended slot.
                                    withFlag[28] = 0;
                                    copyList[copyIndex] = new Entity(id, command, x, y, withFlag);
                                }
                                break parse;
                            case 17:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = cellCostCounts[area][room];
                                // Each cell-cost entry is x, y and then the arguments.
                                cellCosts[area][room][cellCostCounts[area][room]] = new int[args.length + 2];
                                System.arraycopy(args, 0, cellCosts[area][room][cellCostCounts[area][room]], 2, args.length);
                                cellCosts[area][room][cellCostCounts[area][room]][0] = x;
                                cellCosts[area][room][cellCostCounts[area][room]][1] = y;
                                cellCostCounts[area][room]++;
                                break parse;
                            case 20:
                            case 21:
                            case 22:
                            case 24:
                            case 25:
                                // These kinds leave the switch with a plain break and so reach the
                                // shared grid code below, unlike the others.
                                break;
                            case 23:
                                if (area == currentX && room == currentY) {
                                    backSprites[area][room][backCounts[area][room]] = Entity.createTile(x, y, args, gridCounts[area][room]);
                                }
                                // The grid entity records its backSprites index in args[4];
                                // args[5] is set to 1.
                                args[4] = backCounts[area][room]++;
                                args[5] = 1;
                                x = toWorldUnits(toTileUnits(x));
                                y = toWorldUnits(toTileUnits(y));
                                // Width and height in args 2 and 3 round up one step whenever they
                                // are not a multiple of 8; for example 13 % 8 = 5, so a width of
                                // 13 gains one step.
                                args[2] = toWorldUnits(toTileUnits(args[2]) + (args[2] % 8 > 0 ? 1 : 0));
                                args[3] = toWorldUnits(toTileUnits(args[3]) + (args[3] % 8 > 0 ? 1 : 0));
                                break;
                            default:
                                break parse;
                        }
                        lists[list][slot][0] = id;
                        lists[list][slot][1] = gridCounts[area][room];
                        if (area == currentX && room == currentY) {
                            entityGrid[area][room][gridCounts[area][room]++] = new Entity(id, command, x, y, args);
                        }
                        if (command == 20) {
                            // Triggers are registered for every room, not only the start room.
                            Entity.registerTrigger(args);
                        }
                    }
                }
                // Reaching the end of the level script outside a room re-enters the last room's
                // block once. When that block ends, pos goes back to the script end and the loop
                // stops.
                if (pos >= limit) {
                    if (inRoom) {
                        pos = returnPos;
                        dataBuf = startPos;
                        area = savedArea;
                        room = savedRoom;
                        inRoom = false;
                        limit = dataBuf.length;
                        continue;
                    }
                    if (fxPos[area] != null) {
                        returnPos = pos;
                        dataBuf = fxPos[area];
                        pos = blockOffsets[area][room];
                        if (room < blockOffsets[area].length - 1) {
                            limit = blockOffsets[area][room + 1];
                        } else {
                            limit = dataBuf.length;
                        }
                        pos++;
                        inRoom = true;
                        int headerSize = dataBuf[pos++] & 0xff;
                        for (int k = 0; k < headerSize; k++) {
                            eventBytes[area][room][k] = dataBuf[pos++];
                        }
                    }
                }
            }
            // buildings of kind 2 share the data of the building they refer to
            for (int k = 0; k < buildingMap.length; k++) {
                if (buildingMap[k] != null) {
                    for (int q = 0; q < buildingMap[k].length; q++) {
                        if (buildingMap[k][q] != null) {
                            for (int r = 0; r < buildingMap[k][q].length; r++) {
                                if (area == currentX && room == currentY && buildingMap[k][q][r].kind == 2) {
                                    int sourceArea = buildingMap[k][q][r].data[3];
                                    int sourceIndex = buildingMap[k][q][r].data[4];
                                    buildingMap[k][q][r].data = buildingMap[sourceArea][q][sourceIndex].data;
                                    buildingMap[k][q][r].kind = 1;
                                }
                            }
                        }
                    }
                }
            }
            enemyPaths = lists;
            // The actor count is taken before setupActors runs, and it sizes the item tables.
            int actorSlots = activeEntities.length;
            setupActors();
            itemStates = new byte[actorSlots][16];
            itemFlags = new byte[actorSlots][16];
            for (int k = 0; k < itemStates.length; k++) {
                for (int q = 0; q < itemStates[k].length; q++) {
                    // -1 marks an empty item slot.
                    itemStates[k][q] = -1;
                    itemFlags[k][q] = 0;
                }
            }
            backupBytes = null;
            // loadMode 1 restores saved state and then draws a frame; loadMode 3 only draws. A
            // frame already drawn is not drawn again, and the flag is cleared for the next load.
            if (loadMode == 1 || loadMode == 3) {
                if (loadMode == 1) {
                    loadSavedState(0);
                }
                if (!drewFrame) {
                    resetView(0);
                    renderFrame(screenGraphics, 0);
                }
            }
            drewFrame = false;
            int[][] menu = menuData[7];
            // The menu shows bytes 1 and 0 of the start room's header.
            menu[8][1] = eventBytes[currentX][currentY][1] & 0xff;
            menu[8][2] = currentX;
            menu[9][1] = eventBytes[currentX][currentY][0] & 0xff;
            menu[2][2] = cp + 0;
            menu[4][1] = 4;
            menu[4][2] = 4;
            openMenu(7, true, 0, 50);
            sprites[1].setAnimation(0);
            startLevel();
            updateState(0);
            Entity.finishLoad();
            refreshHud();
        }
        // Requests collection of the temporary buffers built during loading before play begins.
        System.gc();
        finishLoading();
    }

    private static void redrawMap() {
        prepareDraw();
        anchorX = -1;
        anchorY = -1;
        // Camera coordinates carry 14 fractional bits, so a cameraX of 49152 gives 3.
        drawScrolledMap(collisionMap2, spriteSheets[5], cameraX >> 14, cameraY >> 14, 0, 0);
        flushScreen();
    }
}
