import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int gameState;
    private static boolean loaded = false;
    static Sprite[] spriteSheets;
    private static int[] flagCodes = {524288, 2, 512, 128, 512};
    private static int[] masks = {524288, 2};
    static int scrollOffset2;
    private static boolean initialized = false;
    private static int animCounter;
    static int cameraX;
    static int cameraY;
    static short[][] animationTable;
    private static int[][] remapTable = null;
    static byte[][] itemStates = null;
    private static byte[][] itemFlags = null;
    private static byte[][][] paletteA = new byte[3][1][16];
    private static byte[][][] paletteB = new byte[3][1][16];
    static int[] speeds = {200, 200, 200};
    private static byte[][][] mapFlags;
    private static byte[] flagBytes;
    static byte[][] blockStates;
    static Entity[][][] backSprites;
    private static Entity[][][] doors;
    private static Entity[][][] buildingMap;
    static Entity[][][] entityGrid;
    private static Entity[][][] entityGridCopy;
    static Entity player;
    static Entity[] activeEntities;
    static int playerIndex;
    private static Entity[][][] backgroundEntities;
    private static Entity[][][] effectUnits;
    private static short[][] collisionMap2;
    static int currentX;
    static int currentY;
    static int checkpoint;
    private static long[] timers2;
    static Entity focusEntity;
    private static int hitCount2;
    private static int moveCount;
    private static byte[] cellFlags;
    private static int baseX;
    private static byte[] backupBytes;
    static int coins;
    private static boolean bufferDirty;
    private static int baseSize;
    static int entityCount;
    static Entity[] activeEntities2;
    private static byte[][] cellKeys;
    private static boolean autoMove;
    private static int[] layerSizes;
    private static byte[][][] mapData;
    
    /**
     * Saves the game into backupBytes in two passes: a sizing pass that computes the record
     * length, then a write pass. Each size term has to match what the write pass emits, because
     * every section is written at the running offset with no length prefix.
     */
    static void buildSave(final boolean regenerate, int mode) {
        // The sizing pass runs only when the buffer must be rebuilt or checked: on regenerate,
        // with no buffer, in mode 2, or after bufferDirty was set.
        if (regenerate || GameCanvas.backupBytes == null || mode == 2 || GameCanvas.bufferDirty) {
            // A dirty buffer is dropped here. In mode 2 that makes the next check return without
            // saving.
            if (GameCanvas.bufferDirty) {
                GameCanvas.backupBytes = null;
                GameCanvas.bufferDirty = false;
            }
            // Mode 2 only refreshes an existing buffer. It never allocates one.
            if (mode == 2) {
                if (regenerate || GameCanvas.backupBytes == null) {
                    return;
                }
            }
            // 初始化 "doors" 相关字节大小
            int totalDoorBits = 0;
            for (int i = 0; i < GameCanvas.doors.length; ++i) {
                if (GameCanvas.doors[i] != null) {
                    for (int j = 0; j < GameCanvas.doors[i].length; ++j) {
                        if (GameCanvas.doors[i][j] != null) {
                            totalDoorBits += GameCanvas.doors[i][j].length;
                        }
                    }
                }
            }
            // Doors take one bit each, rounded up to whole bytes. For example, 13 doors need 13/8
            // = 1 byte plus 1 for the remainder, so 2 bytes.
            final int size6 = totalDoorBits / 8 + ((totalDoorBits % 8 > 0) ? 1 : 0);

            // 初始化 "itemStates" 和 "itemFlags" 相关字节大小
            int size7 = 0;
            for (int i = 0; i < GameCanvas.itemStates.length; ++i) {
                size7 += GameCanvas.itemStates[i].length;
                size7 += GameCanvas.itemFlags[i].length;
            }

            // 初始化 "backgroundEntities" 相关字节大小
            int totalBackgroundBits = 0;
            for (int i = 0; i < GameCanvas.backgroundEntities.length; ++i) {
                if (GameCanvas.backgroundEntities[i] != null) {
                    for (int j = 0; j < GameCanvas.backgroundEntities[i].length; ++j) {
                        if (GameCanvas.backgroundEntities[i][j] != null) {
                            totalBackgroundBits += GameCanvas.backgroundEntities[i][j].length;
                        }
                    }
                }
            }
            final int size8 = totalBackgroundBits / 8 + ((totalBackgroundBits % 8 > 0) ? 1 : 0);

            // 初始化 "effectUnits" 相关字节大小
            int totalEffectBytes = 0;
            for (int i = 0; i < GameCanvas.effectUnits.length; ++i) {
                if (GameCanvas.effectUnits[i] != null) {
                    for (int j = 0; j < GameCanvas.effectUnits[i].length; ++j) {
                        if (GameCanvas.effectUnits[i][j] != null) {
                            totalEffectBytes += GameCanvas.effectUnits[i][j].length;
                        }
                    }
                }
            }
            // Each effect unit is written as two shorts, so it takes 4 bytes.
            final int size9 = totalEffectBytes << 2;

            // 初始化 "entityGridCopy" 相关字节大小
            int totalEntity2Bytes = 0;
            for (int i = 0; i < GameCanvas.entityGridCopy.length; ++i) {
                if (GameCanvas.entityGridCopy[i] != null) {
                    for (int j = 0; j < GameCanvas.entityGridCopy[i].length; ++j) {
                        if (GameCanvas.entityGridCopy[i][j] != null) {
                            totalEntity2Bytes += GameCanvas.entityGridCopy[i][j].length;
                        }
                    }
                }
            }
            final int size10 = totalEntity2Bytes * 1;

            // 初始化 "buildingMap" 相关字节大小
            int totalBuildingBits = 0;
            for (int i = 0; i < GameCanvas.buildingMap.length; ++i) {
                if (GameCanvas.buildingMap[i] != null) {
                    for (int j = 0; j < GameCanvas.buildingMap[i].length; ++j) {
                        if (GameCanvas.buildingMap[i][j] != null) {
                            for (int k = 0; k < GameCanvas.buildingMap[i][j].length; ++k) {
                                if (i == GameCanvas.currentX && j == GameCanvas.currentY
                                    && GameCanvas.buildingMap[i][j][k].attributes[21] == 1) {
                                    ++totalBuildingBits;
                                }
                            }
                        }
                    }
                }
            }
            // Each building with attributes[21] == 1 in the current cell takes 7 bytes: two shorts
            // for x and y, then two nibble-packed bytes and one plain byte.
            final int size11 = totalBuildingBits * 7;

            // 初始化 "entityGrid" 相关字节大小
            int totalGridBits = 0;
            for (int i = 0; i < GameCanvas.entityGrid.length; ++i) {
                if (GameCanvas.entityGrid[i] != null) {
                    for (int j = 0; j < GameCanvas.entityGrid[i].length; ++j) {
                        if (GameCanvas.entityGrid[i][j] != null) {
                            for (int k = 0; k < GameCanvas.entityGrid[i][j].length; ++k) {
                                // In the current cell, a type 25 entry reserves 1 byte and a type
                                // 20 entry reserves 2. Every other entry reserves nothing, which
                                // matches the entityGrid write loop below.
                                if (i != GameCanvas.currentX || j != GameCanvas.currentY
                                    || GameCanvas.entityGrid[i][j][k].type != 25) {
                                    if (i == GameCanvas.currentX && j == GameCanvas.currentY
                                        && GameCanvas.entityGrid[i][j][k].type == 20) {
                                        ++totalGridBits;
                                        ++totalGridBits;
                                    }
                                }
                                else {
                                    ++totalGridBits;
                                }
                            }
                        }
                    }
                }
            }
            final int size12 = totalGridBits;

            // 总字节数
            int combinedSize = GameCanvas.baseSize + 13 + 11 * GameCanvas.activeEntities.length + (GameCanvas.animationTable.length << 1)
                + size6 + size7;
            // The combinedSize line reserves 11 bytes per active entity (five single bytes plus
            // three shorts, as written below) and 2 bytes per animation-table row.
            int sizeLayers = 0;
            // The first layer counts 4 bytes and each later layer counts 2.
            for (int i = 0; i < GameCanvas.layerSizes.length; ++i) {
                switch (i) {
                    case 0: {
                        sizeLayers += 4;
                        break;
                    }
                    default: {
                        sizeLayers += 2;
                        break;
                    }
                }
            }
            combinedSize += sizeLayers + size8 + size9 + GameCanvas.cellFlags.length + size10 + size11 + size12;

            // 统计符合条件的动画表返回的字节数
            int refCount = 0;
            // Counts, for each animation row of kind 9, the rows whose column 17 matches the left
            // or right reference's group and that resolve through findObjectByType. The result is
            // reserved once per mapData entry.
            for (int i = 0; i < GameCanvas.animationTable.length; ++i) {
                if (GameCanvas.animationTable[i][0] == 9) {
                    int leftRef = GameCanvas.animationTable[i][11];
                    int rightRef = GameCanvas.animationTable[i][12];
                    if (GameCanvas.remapTable != null) {
                        leftRef = mapValue(GameCanvas.remapTable, leftRef);
                        rightRef = mapValue(GameCanvas.remapTable, rightRef);
                    }
                    if (leftRef != -1 || rightRef != -1) {
                        for (int j = 0; j < GameCanvas.animationTable.length; ++j) {
                            int refIndex = -1;
                            if ((leftRef != -1 && GameCanvas.animationTable[j][17] == GameCanvas.animationTable[leftRef][17])
                                || (rightRef != -1 && GameCanvas.animationTable[j][17] == GameCanvas.animationTable[rightRef][17])) {
                                int tableIndex = j;
                                if (GameCanvas.remapTable != null) {
                                    tableIndex = GameCanvas.remapTable[tableIndex][0];
                                }
                                refIndex = findObjectByType(tableIndex, GameCanvas.remapTable == null);
                            }
                            if (refIndex != -1) {
                                ++refCount;
                            }
                        }
                    }
                }
            }
            final int size13 = refCount;
            combinedSize += size13 * GameCanvas.mapData.length;

            // 最终的字节数
            final int finalSize = combinedSize + (0 / 4 + ((0 % 4 > 0) ? 1 : 0))
                + ((GameCanvas.cellKeys.length * GameCanvas.cellKeys[0].length) + 2);

            // 分配内存
            if (mode == 2 && GameCanvas.backupBytes != null && finalSize > GameCanvas.backupBytes.length) {
                // In mode 2, an existing buffer smaller than the computed size is left alone and
                // nothing is saved.
                return;
            }
            // A new array is made only on regenerate or when there is no buffer. Otherwise the
            // existing array is reused.
            if (regenerate || GameCanvas.backupBytes == null) {
                GameCanvas.backupBytes = new byte[finalSize];
            }
        }
        
        // Mode 2 loads level 1 first and is then saved as mode 0, so the cell sections below are
        // written as well.
        if (mode == 2) {
            loadLevel(1);
            mode = 0;
        }
        // From here on, the order of writes is the record format. Moving or resizing any section
        // shifts every later one.
        int size14 = 0;
        
        // 写入调色板A
        for (int i = 0; i < 3; ++i)
            for (int j = 0; j < 16; ++j)
                GameCanvas.backupBytes[size14++] = GameCanvas.paletteA[i][0][j];
        
        // 写入调色板B
        for (int i = 0; i < 3; ++i)
            for (int j = 0; j < 16; ++j)
                GameCanvas.backupBytes[size14++] = GameCanvas.paletteB[i][0][j];
        
        // 写入speeds
        for (int i = 0; i < 3; ++i)
            size14 = writeShort(GameCanvas.backupBytes, size14, (short)GameCanvas.speeds[i]);
        
        // 写入mapFlags
        for (int i = 0; i < 3; ++i)
            for (int j = 0; j < 100; ++j)
                GameCanvas.backupBytes[size14++] = GameCanvas.mapFlags[i][0][j];
        
        // 写入flagBytes
        for (int i = 0; i < 3; ++i)
            GameCanvas.backupBytes[size14++] = GameCanvas.flagBytes[i];
        
        // 写入Entity.globalState
        GameCanvas.backupBytes[size14++] = (byte)Entity.globalState;
        
        // 写入模式
        GameCanvas.backupBytes[size14++] = (byte)mode;
        
        // 写入checkpoint
        GameCanvas.backupBytes[size14++] = (byte)GameCanvas.checkpoint;
        
        // 写入scrollOffset2
        GameCanvas.backupBytes[size14++] = (byte)GameCanvas.scrollOffset2;
        
        // 写入playerIndex
        GameCanvas.backupBytes[size14++] = (byte)GameCanvas.playerIndex;
        
        // 写入baseX
        GameCanvas.backupBytes[size14++] = (byte)GameCanvas.baseX;
        
        // 写入0
        final int size17 = writeInt(GameCanvas.backupBytes, size14, 0);
        
        // 写入Entity.globalValue
        final int size18 = writeInt(GameCanvas.backupBytes, size17, Entity.globalValue);

        // 写入活动实体信息
        int size19 = size18;
        // Each active entity takes 11 bytes: attributes 26, 27, 28, 29 and 11 as single bytes,
        // then x, y and attributes[7] as shorts.
        for (int i = 0; i < GameCanvas.activeEntities.length; ++i) {
            GameCanvas.backupBytes[size19++] = (byte)GameCanvas.activeEntities[i].attributes[26];
            GameCanvas.backupBytes[size19++] = (byte)GameCanvas.activeEntities[i].attributes[27];
            GameCanvas.backupBytes[size19++] = (byte)GameCanvas.activeEntities[i].attributes[28];
            GameCanvas.backupBytes[size19++] = (byte)GameCanvas.activeEntities[i].attributes[29];
            GameCanvas.backupBytes[size19++] = (byte)GameCanvas.activeEntities[i].attributes[11];
            // 暂时加上偏移量，写入后再减回
            if (GameCanvas.activeEntities[i].attributes[7] <= 0) {
                final int hitCount2 = GameCanvas.hitCount2;
                final int moveCount = GameCanvas.moveCount;
                final Entity entity = GameCanvas.activeEntities[i];
                entity.position.x += hitCount2;
                final Entity entity2 = GameCanvas.activeEntities[i];
                entity2.position.y += moveCount;
            }
            // Positions are fixed point with 14 fractional bits, so only whole pixels are stored.
            // For example, x = 81920 is saved as 5.
            size19 = writeShort(GameCanvas.backupBytes, size19, (short)(GameCanvas.activeEntities[i].position.x >> 14));
            size19 = writeShort(GameCanvas.backupBytes, size19, (short)(GameCanvas.activeEntities[i].position.y >> 14));
            size19 = writeShort(GameCanvas.backupBytes, size19, (short)GameCanvas.activeEntities[i].attributes[7]);
            // This uses the same test as the offset step above, and attributes[7] does not change
            // in between. That pairing puts the position back to its in-memory value, and it must
            // be kept if either test is edited.
            if (GameCanvas.activeEntities[i].attributes[7] <= 0) {
                final int hitCount3 = GameCanvas.hitCount2;
                final int moveCount2 = GameCanvas.moveCount;
                final Entity entity3 = GameCanvas.activeEntities[i];
                entity3.position.x -= hitCount3;
                final Entity entity4 = GameCanvas.activeEntities[i];
                entity4.position.y -= moveCount2;
            }
        }
        
        // 写入物品状态
        for (int i = 0; i < GameCanvas.itemStates.length; ++i) {
            // Each index writes its itemStates row and then its itemFlags row, matching size7.
            System.arraycopy(GameCanvas.itemStates[i], 0, GameCanvas.backupBytes, size19, GameCanvas.itemStates[i].length);
            size19 += GameCanvas.itemStates[i].length;
            System.arraycopy(GameCanvas.itemFlags[i], 0, GameCanvas.backupBytes, size19, GameCanvas.itemFlags[i].length);
            size19 += GameCanvas.itemFlags[i].length;
        }
        
        // 写入animationTable相关信息
        for (int i = 0; i < GameCanvas.animationTable.length; ++i) {
            // Two bytes per animation row: column 16 truncated to a byte, then 1 if column 1 is
            // negative, else 0.
            GameCanvas.backupBytes[size19++] = (byte)GameCanvas.animationTable[i][16];
            GameCanvas.backupBytes[size19++] = (byte)((GameCanvas.animationTable[i][1] < 0) ? 1 : 0);
        }

        // Both helpers take the offset and return the next one. Each must advance it by exactly
        // the amount the sizing pass reserved.
        size19 = unpackMapData(GameCanvas.backupBytes, size19, true);

        size19 = transferSlotData(GameCanvas.backupBytes, size19, true);

        // The mode byte written above tells a reader whether these cell sections follow.
        if (mode == 0) {
            // 将 cellFlags 的数据写入备份字节数组
            System.arraycopy(GameCanvas.cellFlags, 0, GameCanvas.backupBytes, size19, GameCanvas.cellFlags.length);
            size19 += GameCanvas.cellFlags.length;
            int n26 = 0;

            // doors 位数据处理
            for (int i = 0; i < GameCanvas.doors.length; ++i) {
                if (GameCanvas.doors[i] != null) {
                    for (int j = 0; j < GameCanvas.doors[i].length; ++j) {
                        // Only the current cell (currentX, currentY) is written here.
                        if (i == GameCanvas.currentX && j == GameCanvas.currentY && GameCanvas.doors[i][j] != null) {
                            for (int k = 0; k < GameCanvas.doors[i][j].length; ++k) {
                                // Bits are packed starting from the lowest bit. Each bit is
                                // explicitly set or cleared, because a reused buffer still holds
                                // the previous save's bits.
                                if (GameCanvas.doors[i][j][k].attributes[8] != 0) {
                                    final byte[] backupBytes = GameCanvas.backupBytes;
                                    final int n27 = size19;
                                    backupBytes[n27] |= (byte)(1 << n26);
                                }
                                else {
                                    final byte[] backupBytes2 = GameCanvas.backupBytes;
                                    final int n28 = size19;
                                    backupBytes2[n28] &= (byte)~(1 << n26);
                                }
                                if (++n26 >= 8) {
                                    n26 = 0;
                                    ++size19;
                                }
                            }
                        }
                    }
                }
            }
            // 未满一字节的剩余位也占一个字节
            if (n26 > 0) {
                ++size19;
            }
            n26 = 0;

            // backgroundEntities 数据处理
            for (int i = 0; i < GameCanvas.backgroundEntities.length; ++i) {
                if (GameCanvas.backgroundEntities[i] != null) {
                    for (int j = 0; j < GameCanvas.backgroundEntities[i].length; ++j) {
                        if (i == GameCanvas.currentX && j == GameCanvas.currentY && GameCanvas.backgroundEntities[i][j] != null) {
                            for (int k = 0; k < GameCanvas.backgroundEntities[i][j].length; ++k) {
                                final int n29 = GameCanvas.backgroundEntities[i][j][k].attributes[16];
                                // The bit is set when flag 0x40 is clear, so the stored sense is
                                // inverted.
                                if ((n29 & 0x40) == 0x0) {
                                    final byte[] backupBytes3 = GameCanvas.backupBytes;
                                    final int n30 = size19;
                                    backupBytes3[n30] |= (byte)(1 << n26);
                                }
                                else {
                                    final byte[] backupBytes4 = GameCanvas.backupBytes;
                                    final int n31 = size19;
                                    backupBytes4[n31] &= (byte)~(1 << n26);
                                }
                                if (++n26 >= 8) {
                                    n26 = 0;
                                    ++size19;
                                }
                            }
                        }
                    }
                }
            }
            // 未满一字节的剩余位也占一个字节
            if (n26 > 0) {
                ++size19;
            }

            // entityGridCopy 数据处理
            for (int i = 0; i < GameCanvas.entityGridCopy.length; ++i) {
                if (GameCanvas.entityGridCopy[i] != null) {
                    for (int j = 0; j < GameCanvas.entityGridCopy[i].length; ++j) {
                        if (i == GameCanvas.currentX && j == GameCanvas.currentY && GameCanvas.entityGridCopy[i][j] != null) {
                            for (int k = 0; k < GameCanvas.entityGridCopy[i][j].length; ++k) {
                                // The byte is zeroed first. The top bit then holds attributes[20]
                                // == 1 and the low 7 bits hold n34.
                                GameCanvas.backupBytes[size19] = 0;
                                final Entity entity5 = GameCanvas.entityGridCopy[i][j][k];
                                if (entity5.attributes[20] == 1) {
                                    final byte[] backupBytes5 = GameCanvas.backupBytes;
                                    final int n32 = size19;
                                    backupBytes5[n32] |= -128;
                                }
                                else {
                                    final byte[] backupBytes6 = GameCanvas.backupBytes;
                                    final int n33 = size19;
                                    backupBytes6[n33] &= 127;
                                }
                                int n34 = 0;
                                // n34 counts consecutive set bits of attributes[28] starting at
                                // bit 3, capped at 6. For example, 0x18 (bits 3 and 4 set) gives
                                // 2, and 0x10 gives 0.
                                while (n34 < 6 && (entity5.attributes[28] & 8 << n34) != 0x0) {
                                    ++n34;
                                }
                                GameCanvas.backupBytes[size19] = (byte)insertBits(GameCanvas.backupBytes[size19], 127, n34);
                                ++size19;
                            }
                        }
                    }
                }
            }

            // effectUnits 位置数据处理
            for (int i = 0; i < GameCanvas.effectUnits.length; ++i) {
                if (GameCanvas.effectUnits[i] != null) {
                    for (int j = 0; j < GameCanvas.effectUnits[i].length; ++j) {
                        if (GameCanvas.effectUnits[i][j] != null) {
                            for (int k = 0; k < GameCanvas.effectUnits[i][j].length; ++k) {
                                final Entity entity6 = GameCanvas.effectUnits[i][j][k];
                                // Stored as 8-pixel tile coordinates. For example, pixel 13 gives
                                // tile 1.
                                int n36 = (entity6.position.x >> 14) / 8;
                                int n38 = (entity6.position.y >> 14) / 8;
                                // In gameState 2 the position is rounded to the nearest tile: (13
                                // + 4) / 8 = 2.
                                if (GameCanvas.gameState == 2) {
                                    n36 = ((entity6.position.x >> 14) + 4) / 8;
                                    n38 = ((entity6.position.y >> 14) + 4) / 8;
                                }
                                // The tile x is shifted left one bit, and the low bit is 1 when
                                // attributes[4] != 3. For example, tile 5 with type 3 is stored as
                                // 10, and otherwise as 11.
                                int n35 = n36 << 1;
                                if (entity6.attributes[4] != 3) {
                                    n35 |= 0x1;
                                }
                                final int size20 = writeShort(GameCanvas.backupBytes, size19, (short)n35);
                                size19 = writeShort(GameCanvas.backupBytes, size20, (short)n38);
                            }
                        }
                    }
                }
            }

            // buildingMap 数据处理
            for (int i = 0; i < GameCanvas.buildingMap.length; ++i) {
                if (GameCanvas.buildingMap[i] != null) {
                    for (int j = 0; j < GameCanvas.buildingMap[i].length; ++j) {
                        if (GameCanvas.buildingMap[i][j] != null) {
                            for (int k = 0; k < GameCanvas.buildingMap[i][j].length; ++k) {
                                if (i == GameCanvas.currentX && j == GameCanvas.currentY) {
                                    final Entity entity7 = GameCanvas.buildingMap[i][j][k];
                                    if (entity7.attributes[21] == 1) {
                                        final int size20 = writeShort(GameCanvas.backupBytes, size19, (short)(entity7.position.x >> 14));
                                        size19 = writeShort(GameCanvas.backupBytes, size20, (short)(entity7.position.y >> 14));
                                        // Masks 15 and 240 place attributes[23] and [9] in the low
                                        // nibble and [24] and [17] in the high nibble of their
                                        // bytes.
                                        GameCanvas.backupBytes[size19] = (byte)insertBits(GameCanvas.backupBytes[size19], 15, entity7.attributes[23]);
                                        GameCanvas.backupBytes[size19] = (byte)insertBits(GameCanvas.backupBytes[size19], 240, entity7.attributes[24]);
                                        ++size19;
                                        GameCanvas.backupBytes[size19] = (byte)insertBits(GameCanvas.backupBytes[size19], 15, entity7.attributes[9]);
                                        GameCanvas.backupBytes[size19] = (byte)insertBits(GameCanvas.backupBytes[size19], 240, entity7.attributes[17]);
                                        ++size19;
                                        // attributes[8] is truncated to one byte.
                                        GameCanvas.backupBytes[size19] = (byte)entity7.attributes[8];
                                        ++size19;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // entityGrid 数据处理
            for (int i = 0; i < GameCanvas.entityGrid.length; ++i) {
                if (GameCanvas.entityGrid[i] != null) {
                    for (int j = 0; j < GameCanvas.entityGrid[i].length; ++j) {
                        if (GameCanvas.entityGrid[i][j] != null) {
                            for (int k = 0; k < GameCanvas.entityGrid[i][j].length; ++k) {
                                // A type 25 entry in the current cell skips its reserved byte
                                // without writing it.
                                if (i != GameCanvas.currentX || j != GameCanvas.currentY || GameCanvas.entityGrid[i][j][k].type != 25) {
                                    if (i == GameCanvas.currentX && j == GameCanvas.currentY
                                        && GameCanvas.entityGrid[i][j][k].type == 20) {

                                        GameCanvas.backupBytes[size19] = (byte)GameCanvas.entityGrid[i][j][k].attributes[0];
                                        ++size19;
                                        GameCanvas.backupBytes[size19] = (byte)GameCanvas.entityGrid[i][j][k].attributes[4];
                                        ++size19;
                                    }
                                }
                                else {
                                    ++size19;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // 保存记录
        saveRecord(2, GameCanvas.backupBytes);

        // These run only after the record has been handed to saveRecord.
        GameCanvas.coins = 1;
        saveState();
    }
    
    /**
     * Empties the draw queue. With b set, it also nulls every slot so no stale references remain.
     */
    private static void resetQueue(final boolean b) {
        GameCanvas.entityCount = 0;
        GameCanvas.autoMove = false;
        if (b) {
            for (int i = 0; i < GameCanvas.activeEntities2.length; ++i) {
                GameCanvas.activeEntities2[i] = null;
            }
        }
    }
    
    /**
     * Adds an entity to the draw queue and computes its sortKey first. Type 3 with attributes[12]
     * == 101 is never queued.
     */
    private static void queueEntity(final Entity entity) {
        if (entity.type == 3 && entity.attributes[12] == 101) {
            return;
        }
        // The queue holds at most 30 entities. Any beyond that are dropped silently, so
        // activeEntities2 needs at least 30 slots.
        if (GameCanvas.entityCount < 30) {
            if (entity == GameCanvas.player) {
                Entity.computePlayerSortKey(entity);
            }
            else if (entity.type == 10 && entity.attributes[7] == 1) {
                // Adding 160 rows and 128 pixels sorts this entity after anything up to 160 rows
                // below it.
                entity.sortKey = ((entity.position.y >> 14) + 160 << 8) + (entity.position.x >> 14) + 128;
            }
            else if (entity.type != -100) {
                if (entity.type == 14 && entity.attributes[1] >= 0) {
                    // Sorts directly after the back sprite it refers to, using that sprite's key
                    // plus 1.
                    entity.sortKey = (GameCanvas.backSprites[GameCanvas.currentX][GameCanvas.currentY][entity.attributes[1]].position.y >> 14 << 8) + (GameCanvas.backSprites[GameCanvas.currentX][GameCanvas.currentY][entity.attributes[1]].position.x >> 14) + 1;
                }
                else if (entity.type == -200 && entity.attributes[1] == 3) {
                    // Key 0 puts this entity before everything else with a non-negative key.
                    entity.sortKey = 0;
                }
                else if (entity.type == 3) {
                    Entity.computeType3SortKey(entity);
                }
                else if (entity.type != 18) {
                    if (entity.type == 9) {
                        Entity.prepareType9SortKey(entity);
                        Entity.computeType9SortKey(entity);
                    }
                    else {
                        // Row in the high bits, column in the low 8 bits, so drawing goes by y and
                        // then x. For example, y = 10 and x = 40 give 2600. The ordering holds
                        // while x stays below 256.
                        entity.sortKey = (entity.position.y >> 14 << 8) + (entity.position.x >> 14);
                    }
                }
            }
            GameCanvas.activeEntities2[GameCanvas.entityCount++] = entity;
            // autoMove is set if any queued entity is a selectable building.
            if (isSelectableBuilding(entity)) {
                GameCanvas.autoMove = true;
            }
        }
    }
    
    // 按 sortKey 快速排序
    private static void sortByKey(final Entity[] array, int i, final int j) {
        // Quicksort by ascending sortKey over the inclusive range i..j, with the middle element as
        // pivot. Every slot in the range must be non-null.
        while (true) {
            int k = i;
            int l = j;
            int n = array[i + j >> 1].sortKey;
            while (true) {
                if (k < j && array[k].sortKey < n) {
                    ++k;
                }
                else {
                    while (l > i && array[l].sortKey > n) {
                        --l;
                    }
                    if (k <= l) {
                        final Entity entity = array[k];
                        array[k] = array[l];
                        array[l] = entity;
                        ++k;
                        --l;
                    }
                    if (k >= l) {
                        break;
                    }
                    continue;
                }
            }
            // It recurses into the left part and loops on the right part, which limits recursion
            // depth.
            if (i < l) {
                sortByKey(array, i, l);
            }
            if (j <= k) {
                break;
            }
            i = k;
        }
    }
    
    /**
     * With b false, type 3 entities fail the last filter clause and are never queued through this
     * call.
     */
    private static void sortEntities(final Entity[] array, final int n) {
        processEntities(array, n, false);
    }
    
    /**
     * Queues the first n entries of array that pass the filter. A null array queues nothing.
     */
    private static void processEntities(final Entity[] array, final int n, final boolean b) {
        if (array != null) {
            for (int i = 0; i < n; ++i) {
                if (isUnitOnScreen(array[i])) {
                    // To pass, an entry must be on screen, and either have status other than -100
                    // and be visible, or be type 3 in cell (0, 3) or (0, 6). Types 1, 0 and 14
                    // must also belong to the current cell, and type 14 needs attributes[8] != 0.
                    if (((array[i].status != -100 && isVisible(array[i])) || (array[i].type == 3 && (GameCanvas.currentY == 6 || GameCanvas.currentY == 3) && GameCanvas.currentX == 0)) && (!(array[i].type == 1 && (array[i].attributes[23] != GameCanvas.currentX || array[i].attributes[24] != GameCanvas.currentY)) && !(array[i].type == 0 && (array[i].attributes[26] != GameCanvas.currentX || array[i].attributes[27] != GameCanvas.currentY)) && (array[i].type != 14 || (array[i].attributes[8] != 0 && array[i].attributes[14] == GameCanvas.currentX && array[i].attributes[15] == GameCanvas.currentY)) && (array[i].type != 3 || (b && array[i].attributes[12] != -1)))) {
                        queueEntity(array[i]);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the tiles inside the pixel rectangle array = {x0, y0, x1, y1}. When b is set, tiles
     * whose bit 0x1 is set are also drawn, limited by a cutoff row derived from n.
     */
    static void drawTileLayer(final Graphics graphics, final int[] array, final int n, final boolean b) {
        if (array != null)  {
            // Pixel bounds become 8-pixel tile indices. For example, 16..47 covers tiles 2..5.
            final int n2 = array[0] / 8;
            final int n3 = array[1] / 8;
            final int n4 = array[2] / 8;
            final int n5 = array[3] / 8;
            int n6 = -1;
            // Finds the cutoff row n6 by scanning outward from the center column on row n/8 for
            // occupancy bit 0x1. If nothing is found it defaults to n/8 + 1, and it moves one row
            // lower if the next row is also occupied.
            if (b) {
                n6 = n / 8 + 1;
                // Half the width in tiles, rounded up. For example, a span of 5 gives 3.
                final int n7 = (n4 - n2 >> 1) + (((n4 - n2) % 2 == 0) ? 0 : 1);
                final int n8 = n2 + n7;
                final int n9 = n / 8;
                int i = 0;
                while (i <= n7) {
                    if ((getOccupancy(n8 - i, n9) & 0x1) == 0x0 && (getOccupancy(n8 + i, n9) & 0x1) == 0x0) {
                        ++i;
                    }
                    else {
                        n6 = n9;
                        if ((getOccupancy(n8 - i, n6 + 1) & 0x1) != 0x0 || (getOccupancy(n8 + i, n6 + 1) & 0x1) != 0x0) {
                            ++n6;
                            break;
                        }
                        break;
                    }
                }
            }

            // Rows are drawn from bottom to top.
            int j = n5;
            while ( j >= n3) {
                for (int k = n2; k <= n4; ++k) {
                    // The rectangle may extend past the map, so out-of-range tiles are skipped.
                    if (k >= 0 && k < GameCanvas.blockStates.length && j >= 0 && j < GameCanvas.blockStates[k].length) {

                        int n10 = -1;
                        if (b) {
                            n10 = j;
                            // n10 ends at the first row at or below j in this column without bit
                            // 0x1.
                            while ( j <= n5 && n10 < GameCanvas.blockStates[k].length && ( GameCanvas.blockStates[k][n10] & 0x1) != 0x0) {
                                ++n10;
                            }
                        }
                        // A tile is drawn if bit 0x2 is set. With b, it is also drawn if it has
                        // bit 0x1, is not marked 0x44, its run reaches n6, and n is above row n6.
                        if (( GameCanvas.blockStates[k][j] & 0x2) == 0x0 && (!b || ( GameCanvas.blockStates[k][j] & 0x1) == 0x0 || ( GameCanvas.blockStates[k][j] & 0x44) == 0x44 || n10 < n6 || n >= n6 << 3)) {
                            continue;
                        }
                        // The clip is saved, narrowed to the rectangle in screen pixels, and
                        // restored for each tile, so the caller's clip is unchanged afterwards.
                        final int clipX = graphics.getClipX();
                        final int clipY = graphics.getClipY();
                        final int clipWidth = graphics.getClipWidth();
                        final int clipHeight = graphics.getClipHeight();
                        graphics.clipRect(-( GameCanvas.cameraX >> 14) + array[0], -( GameCanvas.cameraY >> 14) + array[1], array[2] - array[0], array[3] - array[1]);
                        // The mask reads the short as unsigned, so a stored -1 selects frame
                        // 65535.
                        GameCanvas.spriteSheets[5].drawFrame(graphics,  GameCanvas.collisionMap2[k][j] & 0xFFFF, -( GameCanvas.cameraX >> 14) + (k << 3), -( GameCanvas.cameraY >> 14) + (j << 3), 0);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
                --j;
            }
        }
    }
}
