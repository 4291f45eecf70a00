import javax.microedition.lcdui.Canvas;

public final class GameCanvas
extends Canvas implements Runnable {
    private static int gameState;
    private static boolean dirty;
    static Sprite[] spriteSheets;
    private static short[] shortBuffer = new short[10];
    private static boolean busy2 = false;
    private static int[] flagMasks = new int[]{524288, 2, 512, 128, 512};
    private static int[] altFlagMasks = new int[]{524288, 2, 512, 128, 256};
    private static int dirtyCount;
    private static int[] masks = new int[]{524288, 2};
    private static int[] valueTable;
    private static int cursorX3;
    private static int cursorY;
    private static int cursorFrame;
    static int scrollOffset2;
    private static int cursorZ;
    private static boolean dirty4 = false;
    private static byte[] recordBuffer = new byte[1];
    private static int lineHeight;
    private static Entity activeEntity = null;
    static short[][] animationTable;
    private static int[][] remapTable = null;
    static Position cameraTarget = null;
    static byte[][] itemStates = null;
    private static byte[][] itemFlags = null;
    private static byte[][][] paletteA = new byte[3][1][16];
    private static byte[][][] paletteB = new byte[3][1][16];
    static int[] speeds = new int[]{200, 200, 200};
    private static byte[][][] mapFlags;
    private static byte[] flagBytes;
    /**
     * -1 means the list is rebuilt on the next backward step.
     */
    private static int pathStatus;
    private static int[] pathNodes;
    private static int pathCount;
    private static int pathIndex;
    private static boolean nextWeaponPending;
    static Entity[][][] backSprites;
    private static Entity[][][] entryListsD;
    private static Entity[][][] doors;
    private static Entity[][][] buildingMap;
    static Entity[][][] entityGrid;
    private static Entity[][][] entityGridCopy;
    static Entity player;
    static Entity[] activeEntities;
    static int playerIndex;
    private static Entity[][][] backgroundEntities;
    private static byte[][][] eventBytes;
    private static int[][] eventCounts;
    private static byte[] auxBytes;
    static int[][] actionTable;
    static int currentX;
    static int currentY;
    private static boolean enemyAlive;
    private static boolean hasWeapon;
    private static int enemyIndex;
    private static int loadMode;
    private static int variant;
    private static int[][][] enemyPaths;
    private static int keyCount;
    private static byte[][] keyEntries;
    private static byte[] script;
    private static boolean[] toggles;
    private static long[] timers2;
    private static byte[][] cellKeys;
    static int[] buttonTargets;
    static boolean eventRepeat;
    static int[][] collisionMap;
    private static int[] dropTable;
    static int heldKeys;

    /**
     * Rebuilds the compacted list only while pathStatus is -1. Entries of the player's itemStates
     * row that are -1, or for which findObjectByType returns -1, are skipped. pathIndex starts at
     * the entry equal to column 18 of the buttonTargets[1] row, or 0 if there is none.
     */
    private static void buildPathList() {
        if (pathStatus == -1) {
            byte[] arrby;
            int n2;
            byte by;
            pathStatus = 0;
            pathIndex = -1;
            pathCount = 0;
            nextWeaponPending = false;
            if (pathNodes == null) {
                // Sized once from the dropTable row count and reused afterwards.
                pathNodes = new int[dropTable.length / 28];
            }
            int defaultId = GameCanvas.getCell(buttonTargets[1], 18);
            arrby = itemStates[playerIndex];
            pathCount = 0;
            pathIndex = 0;
            for (n2 = 0; n2 < arrby.length; ++n2) {
                if (arrby[n2] == -1 || GameCanvas.findObjectByType(by = arrby[n2], true) == -1) continue;
                if (defaultId == arrby[n2]) {
                    pathIndex = pathCount;
                }
                pathNodes[pathCount++] = arrby[n2];
            }
            // Unused tail slots are -1, which stepPathBackward skips when it wraps.
            for (n2 = pathCount; n2 < pathNodes.length; ++n2) {
                GameCanvas.pathNodes[n2] = -1;
            }
            // An empty list leaves pathStatus at -1, so the next call tries again.
            if (pathCount == 0) {
                pathStatus = -1;
            }
        }
    }

    /**
     * Steps backward while key bit 262144 is held. Wrapping goes to the last slot and then back
     * past -1 tail slots to the last real entry. The loop ends because pathCount above 0 means at
     * least one real entry exists. Releasing the bit resets pathStatus, so the next press rebuilds
     * the list.
     */
    static void stepPathBackward() {
        if ((heldKeys & 262144) != 0) {
            GameCanvas.buildPathList();
            if (pathCount != 0) {
                do {
                    if (--pathIndex >= 0) continue;
                    pathIndex = GameCanvas.pathNodes.length - 1;
                } while (pathNodes[pathIndex] == -1);
                nextWeaponPending = true;
                eventRepeat = true;
            }
        } else {
            pathStatus = -1;
        }
    }

    /**
     * Returns the index of the last matching entry. When nothing matches it returns 0, the same as
     * a match at index 0.
     */
    static int findKeyIndex(int keyA, int keyB) {
        int index = 0;
        for (int i2 = 0; i2 < keyCount; ++i2) {
            if (keyEntries[i2][0] != keyA || keyEntries[i2][1] != keyB) continue;
            index = i2;
        }
        return index;
    }

    /**
     * Returns the third byte of the first match, or 0 when none matches. restoreSpriteState uses
     * the result as a slot, so stored values must be 0 to 2.
     */
    static int getKeyValue(int keyA, int keyB) {
        for (int i2 = 0; i2 < keyCount; ++i2) {
            if (keyEntries[i2][0] != keyA || keyEntries[i2][1] != keyB) continue;
            return keyEntries[i2][2];
        }
        return 0;
    }

    static void saveSpriteState(int slot) {
        // Slot rule: attributes[1] of 0 gives slot 0, 9 gives slot 1, anything else gives slot 2,
        // the same rule restoreSpriteState uses.
        int n = player.attributes[1] == 0 ? 0 : (player.attributes[1] == 9 ? 1 : 2);
        // The live rows are stored by reference, so later writes to the player's itemStates or
        // itemFlags row show up in the saved slot.
        paletteA[n][0] = itemStates[playerIndex];
        paletteB[n][0] = itemFlags[playerIndex];
        speeds[n] = activeEntities[playerIndex].attributes[7];
        GameCanvas.transferSlotData(mapFlags[n][0], 0, true);
        // Narrowed to byte; the -1 and -2 markers survive the cast.
        flagBytes[n] = (byte)player.attributes[28];
    }

    /**
     * The empty state uses item ids -1 (skipped by buildPathList), flags 0, map flags 0, a flag
     * byte of -1, and speed 200 as in the speeds initializer.
     */
    private static void resetSavedStates() {
        int n2;
        int n3;
        for (n3 = 0; n3 < 3; ++n3) {
            for (n2 = 0; n2 < 16; ++n2) {
                GameCanvas.paletteA[n3][0][n2] = -1;
                GameCanvas.paletteB[n3][0][n2] = 0;
            }
        }
        for (n3 = 0; n3 < 3; ++n3) {
            for (n2 = 0; n2 < 100; ++n2) {
                GameCanvas.mapFlags[n3][0][n2] = 0;
            }
        }
        for (n3 = 0; n3 < 3; ++n3) {
            GameCanvas.flagBytes[n3] = -1;
        }
        for (n3 = 0; n3 < 3; ++n3) {
            GameCanvas.speeds[n3] = 200;
        }
    }

    private static void restoreSpriteState() {
        int n;
        // loadMode 1 with a player uses the same attribute rule as saveSpriteState; otherwise the
        // key table for the current cell picks the slot.
        if (loadMode == 1 && player != null) {
            n = player.attributes[1] == 0 ? 0 : (player.attributes[1] == 9 ? 1 : 2);
        } else {
            n = GameCanvas.getKeyValue(currentX, currentY);
        }
        itemStates[playerIndex] = paletteA[n][0];
        itemFlags[playerIndex] = paletteB[n][0];
        activeEntities[playerIndex].attributes[7] = speeds[n];
        // Map flags and attributes[28] are restored only when none of enemyAlive, hasWeapon or
        // dirty4 is set. transferSlotData gets false here, where saveSpriteState passes true.
        if (!enemyAlive && !hasWeapon && !dirty4) {
            GameCanvas.activeEntities[playerIndex].attributes[7] = speeds[n];
            GameCanvas.transferSlotData(mapFlags[n][0], 0, false);
            GameCanvas.activeEntities[playerIndex].attributes[28] = flagBytes[n];
        }
    }

    private static void changeLevel(int targetX, int targetY) {
        int n;
        // In state 6 the level is unloaded and state 5 entered; otherwise only the coordinates and
        // the levelScripts[7] entries change.
        if (GameCanvas.gameState == 6) {
            int n2 = -1;
            GameCanvas.pauseTimers();
            GameCanvas.enemyIndex = -1;
            int n3 = GameCanvas.eventBytes[GameCanvas.currentX][GameCanvas.currentY][0] & 255;
            int n4 = GameCanvas.eventBytes[targetX][targetY][0] & 255;
            int n5 = GameCanvas.eventBytes[targetX][targetY][2 + variant] & 255;
            // A reload is needed when byte 0 differs between the two cells, or when the target's
            // tile (byte 2 + variant) is not loaded in spriteSheets[5].
            boolean reload = n3 != n4 || !GameCanvas.isTileLoaded(GameCanvas.spriteSheets[5], n5);
            // unloadLevel runs while currentX and currentY still name the cell being left; they
            // are updated after it.
            GameCanvas.unloadLevel(reload, false, false, targetX, targetY);
            GameCanvas.stopSound();
            GameCanvas.currentX = targetX;
            GameCanvas.currentY = targetY;
            // attributes 26 and 27 hold the entity's cell, which selectSprite compares against
            // currentX and currentY.
            GameCanvas.player.attributes[26] = targetX;
            GameCanvas.player.attributes[27] = targetY;
            n = 5;
            GameCanvas.changeState(5, 0);
        } else {
            GameCanvas.currentX = targetX;
            GameCanvas.currentY = targetY;
            int[][] arrn;
            (arrn = levelScripts[7])[8][1] = GameCanvas.eventBytes[GameCanvas.currentX][GameCanvas.currentY][1] & 255;
            arrn[8][2] = GameCanvas.currentX;
            arrn[9][1] = GameCanvas.eventBytes[GameCanvas.currentX][GameCanvas.currentY][0] & 255;
        }
    }

    private static Entity findSpriteById(int id) {
        // -1 stands for the current player. Ids are matched against attributes[4], and null is
        // returned when none matches.
        if (id == -1) {
            return player;
        }
        for (int i2 = 0; i2 < activeEntities.length; ++i2) {
            if (id != activeEntities[i2].attributes[4]) continue;
            return activeEntities[i2];
        }
        return null;
    }

    /**
     * Returns -1 when no entity has this id.
     */
    private static int indexOfSpriteId(int id) {
        int index = -1;
        for (int i2 = 0; i2 < activeEntities.length; ++i2) {
            if (activeEntities[i2].attributes[4] != id) continue;
            return i2;
        }
        return index;
    }

    /**
     * index is matched against attributes[4], not used as an array index. With resetOnStart,
     * entity 0 is the fallback; otherwise the current player stays when nothing matches.
     */
    private static void selectSprite(int index, boolean resetOnStart) {
        if (resetOnStart) {
            GameCanvas.player = activeEntities[0];
            GameCanvas.playerIndex = 0;
        }
        int n2 = GameCanvas.playerIndex;
        for (int i2 = 0; i2 < activeEntities.length; ++i2) {
            if (index != activeEntities[i2].attributes[4]) continue;
            player = activeEntities[i2];
            playerIndex = i2;
            break;
        }
        GameCanvas.buttonTargets[1] = -1;
        // -2 in attributes[28] is replaced by buttonTargets[1], which was just set to -1 unless
        // resetWeapon changes it.
        if (GameCanvas.player.attributes[28] == -2) {
            if (cellKeys == null) {
                GameCanvas.resetWeapon();
            }
            GameCanvas.player.attributes[28] = GameCanvas.buttonTargets[1];
        } else {
            GameCanvas.equipWeapon(GameCanvas.player.attributes[28]);
        }
        if (!resetOnStart) {
            int n3;
            int n4;
            // The previous player's state is cleared only if it stands in the current cell.
            if (GameCanvas.activeEntities[n2].attributes[26] == GameCanvas.currentX && GameCanvas.activeEntities[n2].attributes[27] == GameCanvas.currentY) {
                Entity.clearState(activeEntities[n2]);
            }
            // The non-short-circuit | makes both assignments run, so n3 and n4 are always set
            // before changeLevel reads them. With || the second comparison could be skipped, n3
            // would not be definitely assigned, and the call would not compile.
            if (GameCanvas.currentX != (n4 = GameCanvas.player.attributes[26]) | GameCanvas.currentY != (n3 = GameCanvas.player.attributes[27])) {
                GameCanvas.changeLevel(n4, n3);
                // Returns before startMoveTo when the new player is in another cell.
                GameCanvas.activeEntity = null;
                return;
            }
            GameCanvas.startMoveTo(GameCanvas.player, 1000);
        }
    }

    // Rewrites stored frame, script and item indices through the loaded remap tables, then frees them.
    private static void remapTables() {
        // Needs remapTable and enemyPaths set on entry, and both are nulled at the end. A second
        // call would fail on remapTable.length. Column 11 of each dropTable row is squared, so a
        // repeat pass would change it again (3 becomes 9, then 81).
        int n;
        int n2;
        int n3;
        int n4;
        int n5;
        for (n5 = 0; n5 < GameCanvas.eventBytes.length; ++n5) {
            if (GameCanvas.eventBytes[n5] == null) continue;
            for (int i2 = 0; i2 < GameCanvas.eventBytes[n5].length; ++i2) {
                // Only the current cell is remapped, even though the loops visit every non-null
                // column of eventBytes.
                if (n5 != GameCanvas.currentX || i2 != GameCanvas.currentY) continue;
                GameCanvas.remapSpriteFrames(entryListsD[n5][i2], enemyPaths, n5);
                GameCanvas.remapSpriteFrames(buildingMap[n5][i2], enemyPaths, n5);
                GameCanvas.remapSpriteFrames(GameCanvas.entityGrid[n5][i2], enemyPaths, n5);
                GameCanvas.remapSpriteFrames(backgroundEntities[n5][i2], enemyPaths, n5);
                GameCanvas.remapSpriteFrames(doors[n5][i2], enemyPaths, n5);
                GameCanvas.remapSpriteFrames(entityGridCopy[n5][i2], enemyPaths, n5);
                Entity[] arrentity2 = entityGridCopy[n5][i2];
                if (arrentity2 != null) {
                    for (n4 = 0; n4 < arrentity2.length; ++n4) {
                        // For kind 16, attributes 9 to 11 and 21 to 23 are mapped through
                        // remapTable; other kinds keep their values.
                        switch (arrentity2[n4].kind) {
                            case 16: {
                                arrentity2[n4].attributes[9] = GameCanvas.mapValue(remapTable, arrentity2[n4].attributes[9]);
                                arrentity2[n4].attributes[10] = GameCanvas.mapValue(remapTable, arrentity2[n4].attributes[10]);
                                arrentity2[n4].attributes[11] = GameCanvas.mapValue(remapTable, arrentity2[n4].attributes[11]);
                                arrentity2[n4].attributes[21] = GameCanvas.mapValue(remapTable, arrentity2[n4].attributes[21]);
                                arrentity2[n4].attributes[22] = GameCanvas.mapValue(remapTable, arrentity2[n4].attributes[22]);
                                arrentity2[n4].attributes[23] = GameCanvas.mapValue(remapTable, arrentity2[n4].attributes[23]);
                            }
                        }
                    }
                }
                n4 = GameCanvas.getAnimFrame(2, n5, 0);
                eventCounts[n5][i2] = GameCanvas.mapValue(enemyPaths[n4], eventCounts[n5][i2]);
            }
        }
        GameCanvas.remapSpriteFrames(activeEntities, enemyPaths, 0);
        for (n5 = 0; n5 < activeEntities.length; ++n5) {
            int n6 = GameCanvas.getAnimFrame(0, 0, 0);
            int[][] arrn2 = enemyPaths[n6];
            activeEntities[n5].attributes[10] = GameCanvas.mapValue(arrn2, activeEntities[n5].attributes[10]);
        }
        for (n5 = 0; n5 < actionTable.length; ++n5) {
            n4 = GameCanvas.getAnimFrame(0, 0, 0);
            int[][] arrn2 = enemyPaths[n4];
            actionTable[n5][7] = GameCanvas.mapValue(arrn2, actionTable[n5][7]);
        }
        n4 = 0;
        int[][][] arrn = enemyPaths;
        // This is the same array as script, not a copy, so every writeShort below edits the stored
        // script in place.
        byte[] scriptCopy = GameCanvas.script;
        int op = 0;
        while (n4 < scriptCopy.length) {
            op = scriptCopy[n4++] & 255;
            n3 = scriptCopy[n4++] & 255;
            switch (op) {
                case 148: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 2), GameCanvas.readShort(scriptCopy, n4 + 4), 2)], n2));
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 18);
                    GameCanvas.writeShort(scriptCopy, n4 + 18, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 12), GameCanvas.readShort(scriptCopy, n4 + 14), 2)], n2));
                    break;
                }
                case 155: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 2), GameCanvas.readShort(scriptCopy, n4 + 4), 2)], n2));
                    break;
                }
                case 118: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 2), GameCanvas.readShort(scriptCopy, n4 + 4), 2)], n2));
                    break;
                }
                case 116: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 6);
                    GameCanvas.writeShort(scriptCopy, n4 + 6, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4), GameCanvas.readShort(scriptCopy, n4 + 2), 2)], n2));
                    break;
                }
                case 115: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 6);
                    GameCanvas.writeShort(scriptCopy, n4 + 6, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4), GameCanvas.readShort(scriptCopy, n4 + 2), 2)], n2));
                    break;
                }
                case 114: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 6);
                    GameCanvas.writeShort(scriptCopy, n4 + 6, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4), GameCanvas.readShort(scriptCopy, n4 + 2), 2)], n2));
                    break;
                }
                case 113: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 6);
                    GameCanvas.writeShort(scriptCopy, n4 + 6, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4), GameCanvas.readShort(scriptCopy, n4 + 2), 2)], n2));
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 12);
                    GameCanvas.writeShort(scriptCopy, n4 + 12, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 8), GameCanvas.readShort(scriptCopy, n4 + 10), 0)], n2));
                    break;
                }
                case 112: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 2), GameCanvas.readShort(scriptCopy, n4 + 4), 2)], n2));
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 14);
                    GameCanvas.writeShort(scriptCopy, n4 + 14, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 10), GameCanvas.readShort(scriptCopy, n4 + 12), 1)], n2));
                    break;
                }
                case 110: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 2), GameCanvas.readShort(scriptCopy, n4 + 4), 2)], n2));
                    break;
                }
                case 154: {
                    GameCanvas.writeShort(scriptCopy, n4, (short)GameCanvas.findScriptIndex(GameCanvas.readShort(scriptCopy, n4)));
                    break;
                }
                case 151: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 16);
                    GameCanvas.writeShort(scriptCopy, n4 + 16, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 12), GameCanvas.readShort(scriptCopy, n4 + 14), 2)], n2));
                    break;
                }
                case 150: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 2), GameCanvas.readShort(scriptCopy, n4 + 4), 2)], n2));
                    break;
                }
                case 142: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    n = GameCanvas.readShort(scriptCopy, n4 + 2);
                    int n9 = GameCanvas.readShort(scriptCopy, n4 + 6);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(n9, n, 2)], n2));
                    break;
                }
                case 119: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 2), GameCanvas.readShort(scriptCopy, n4 + 4), 2)], n2));
                    break;
                }
                case 130: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 8);
                    GameCanvas.writeShort(scriptCopy, n4 + 8, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 2), GameCanvas.readShort(scriptCopy, n4 + 4), 2)], n2));
                    break;
                }
                case 124: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 14);
                    GameCanvas.writeShort(scriptCopy, n4 + 14, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4 + 8), GameCanvas.readShort(scriptCopy, n4 + 10), 2)], n2));
                    break;
                }
                case 123: {
                    n2 = GameCanvas.readShort(scriptCopy, n4 + 4);
                    GameCanvas.writeShort(scriptCopy, n4 + 4, (short)GameCanvas.mapValue(arrn[GameCanvas.getAnimFrame(GameCanvas.readShort(scriptCopy, n4), GameCanvas.readShort(scriptCopy, n4 + 2), 0)], n2));
                    break;
                }
                case 133: {
                    GameCanvas.writeShort(scriptCopy, n4, (short)GameCanvas.findScriptIndex(GameCanvas.readShort(scriptCopy, n4)));
                }
            }
            // Each script record is an opcode byte, a count byte, then count 16-bit operands, so
            // the walk skips count*2 bytes. For example, a count of 4 moves past 8 operand bytes
            // to the next opcode. The offsets in the cases above are relative to the first
            // operand.
            n4 += n3 << 1;
        }
        arrn = enemyPaths;
        n = GameCanvas.getAnimFrame(0, 0, 0);
        int[][] frameTable = arrn[n];
        for (n5 = 0; n5 < animationTable.length; ++n5) {
            short s1;
            // A negative value in column 1 is kept as it is; columns 11 and 12 are mapped
            // unconditionally.
            if ((s1 = animationTable[n5][1]) >= 0) {
                GameCanvas.animationTable[n5][1] = (short)GameCanvas.mapValue(frameTable, s1);
            }
            GameCanvas.animationTable[n5][11] = (short)GameCanvas.mapValue(remapTable, animationTable[n5][11]);
            GameCanvas.animationTable[n5][12] = (short)GameCanvas.mapValue(remapTable, animationTable[n5][12]);
        }
        Entity[][][] arrentity = doors;
        for (n5 = 0; n5 < arrentity.length; ++n5) {
            if (arrentity[n5] == null) continue;
            for (int i3 = 0; i3 < arrentity[n5].length; ++i3) {
                if (arrentity[n5][i3] == null) continue;
                for (n3 = 0; n3 < arrentity[n5][i3].length; ++n3) {
                    int n7;
                    // A door's attributes[1] is turned from a backSprites id into the index of
                    // that sprite in the current cell's backSprites list, or -1 when no id
                    // matches. Negative values are left alone.
                    if (n5 != currentX || i3 != currentY || (n7 = arrentity[n5][i3][n3].attributes[1]) < 0) continue;
                    int newIndex = -1;
                    if (n5 == currentX && i3 == currentY) {
                        for (int i4 = 0; i4 < backSprites[n5][i3].length; ++i4) {
                            if (GameCanvas.backSprites[n5][i3][i4].id != n7) continue;
                            newIndex = i4;
                            break;
                        }
                    }
                    arrentity[n5][i3][n3].attributes[1] = newIndex;
                }
            }
        }
        // The row count is dropTable.length / 28, as in buildPathList, so 280 entries give 10
        // rows.
        n4 = dropTable.length / 28;
        for (n5 = 0; n5 < n4; ++n5) {
            n3 = GameCanvas.getCell(n5, 12);
            GameCanvas.setCell(n5, 12, GameCanvas.mapValue(remapTable, n3));
            n2 = GameCanvas.getCell(n5, 18);
            GameCanvas.setCell(n5, 18, GameCanvas.mapValue(remapTable, n2));
            n2 = GameCanvas.getCell(n5, 11);
            GameCanvas.setCell(n5, 11, n2 * n2);
        }
        // Units are re-added only when none of enemyAlive, hasWeapon or dirty4 was set, or when
        // busy2 forces it. The three flags are cleared right after, so they affect only this one
        // load.
        n5 = 0;
        if (!enemyAlive && !hasWeapon && !dirty4) {
            n5 = 1;
        }
        if (busy2) {
            n5 = 1;
        }
        enemyAlive = false;
        hasWeapon = false;
        dirty4 = false;
        for (int i5 = 0; i5 < activeEntities.length; ++i5) {
            for (int i6 = 0; i6 <= 3; ++i6) {
                GameCanvas.activeEntities[i5].attributes[i6 + 12] = GameCanvas.mapValue(remapTable, GameCanvas.activeEntities[i5].attributes[i6 + 12]);
                if (n5 == 0 || activeEntities[i5].attributes[i6 + 12] < 0) continue;
                // Each entity is made the player for the tryAddUnit call, with buttonTargets[1]
                // cleared first. The previous player and index are put back afterwards.
                Entity savedPlayer = player;
                n2 = playerIndex;
                player = activeEntities[i5];
                GameCanvas.playerIndex = i5;
                GameCanvas.buttonTargets[1] = -1;
                GameCanvas.tryAddUnit(GameCanvas.activeEntities[i5].attributes[i6 + 12], true, true, -1);
                GameCanvas.player = savedPlayer;
                GameCanvas.playerIndex = n2;
            }
        }
        // The tables are freed only after the last mapValue call. selectSprite below runs with
        // remapTable already null, while enemyPaths stays set until the loop after it.
        for (n5 = 0; n5 < remapTable.length; ++n5) {
            GameCanvas.remapTable[n5] = null;
        }
        remapTable = null;
        // With resetOnStart true, entity 0 becomes the player when no attributes[4] equals
        // playerIndex, and the move and level-change steps are skipped.
        GameCanvas.selectSprite(playerIndex, true);
        for (n5 = 0; n5 < enemyPaths.length; ++n5) {
            GameCanvas.enemyPaths[n5] = null;
        }
        enemyPaths = null;
        collisionMap = null;
        remapTable = null;
    }

}
