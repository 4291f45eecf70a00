import javax.microedition.lcdui.Canvas;

// Core game canvas
public final class GameCanvas extends Canvas implements Runnable {
    private static short[] shortBuffer = new short[10];
    private static int[] flagMasks = {524288, 2, 512, 128, 512};
    private static Sprite[] blocks = new Sprite[40];
    private static int mapHeight;
    static int scrollOffset2;
    private static boolean backupDataEnabled = false;
    private static String resourceName;
    static short[][] animationTable;
    static byte[][] itemStates = null;
    private static byte[][] itemFlags = null;
    private static byte[][][] paletteA = new byte[3][1][16];
    private static byte[][][] paletteB = new byte[3][1][16];
    static int[] speeds = new int[]{200, 200, 200};
    private static byte[][][] mapFlags;
    private static byte[] flagBytes;
    private static Entity[][][] doors;
    private static Entity[][][] buildingMap;
    static Entity[][][] entityGrid;
    private static Entity[][][] entityGridCopy;
    static Entity[] activeEntities;
    static int playerIndex;
    private static Entity[][][] backgroundEntities;
    private static Entity[][][] effectUnits;
    private static byte[] extraData;
    static int currentX;
    static int currentY;
    static int checkpoint;
    private static byte[] cellFlags;
    private static int baseX;
    private static int baseY;
    /**
     * This keeps the last bytes read from record 2 after loadLevel returns.
     */
    private static byte[] backupBytes;
    private static short[] frameTimers;
    /**
     * A mode 2 load sets this flag to true.
     */
    private static boolean bufferDirty = false;

    // Restores the saved game state from record 2; mode 1 and 2 skip parts of it
    private static void loadLevel(int mode) {
        // With no record 2 the method returns and leaves all state untouched.
        if ((backupBytes = loadRecord(2)) == null) {
            return;
        } else {
            // Every read advances pos in a fixed order. Each skip exists so later fields stay
            // aligned, and a missing skip shifts everything after it.
            int pos = 0;

            for (int p = 0; p < 3; ++p) {
                for (int q = 0; q < 16; ++q) {
                    paletteA[p][0][q] = backupBytes[pos++];
                }
            }

            for (int p = 0; p < 3; ++p) {
                for (int q = 0; q < 16; ++q) {
                    paletteB[p][0][q] = backupBytes[pos++];
                }
            }

            for (int p = 0; p < 3; ++p) {
                speeds[p] = readShort(backupBytes, pos);
                pos += 2;
            }

            int slot;

            for (int p = 0; p < 3; ++p) {
                for (slot = 0; slot < 100; ++slot) {
                    mapFlags[p][0][slot] = backupBytes[pos++];
                }
            }

            for (int p = 0; p < 3; ++p) {
                flagBytes[p] = backupBytes[pos++];
            }

            Entity.flags = backupBytes[pos++];
            // A nonzero value selects the shorter entity layout and, at the end, a rebuild through
            // buildSave instead of reading cell data.
            int fullLoad = backupBytes[pos++] & 255;
            if (mode != 2) {
                checkpoint = backupBytes[pos++] & 255;
            } else {
                // Mode 2 keeps the current checkpoint but must still step over its byte.
                ++pos;
            }

            if (mode != 1) {
                scrollOffset2 = backupBytes[pos] & 255;
            }

            // The scroll byte is consumed in every mode, even when mode 1 ignores it.
            ++pos;
            int n;
            if (fullLoad == 0 && mode != 2) {
                baseY = backupBytes[pos++] & 255;
                baseX = backupBytes[pos++] & 255;
                // These four bytes are not used by this path.
                pos += 4;
                Entity.count = readInt(backupBytes, pos);
                pos += 4;

                for (slot = 0; slot < activeEntities.length; ++slot) {
                    activeEntities[slot].attributes[26] = backupBytes[pos++] & 255;
                    // currentX and currentY end up holding the last active entity's values, and
                    // they choose the only map cell whose doors, background entities, grid
                    // entities and buildings are read below.
                    currentX = activeEntities[slot].attributes[26];
                    activeEntities[slot].attributes[27] = backupBytes[pos++] & 255;
                    currentY = activeEntities[slot].attributes[27];
                    activeEntities[slot].attributes[28] = backupBytes[pos++];
                    activeEntities[slot].attributes[29] = backupBytes[pos++];
                    activeEntities[slot].attributes[11] = backupBytes[pos++] & 255;
                    activeEntities[slot].position.setX(readShort(backupBytes, pos));
                    pos += 2;
                    activeEntities[slot].position.setY(readShort(backupBytes, pos));
                    pos += 2;
                    if (mode != 1) {
                        activeEntities[slot].attributes[7] = readShort(backupBytes, pos);
                        // attributes[7] is never restored below 20.
                        if (activeEntities[slot].attributes[7] < 20) {
                            activeEntities[slot].attributes[7] = 20;
                        }

                        pos += 2;
                    } else {
                        // Mode 1 keeps the current attributes[7] but still skips its two bytes.
                        pos += 2;
                    }
                }
            } else {
                // A mapHeight of 1 is raised to 2 only on this path.
                if (mapHeight == 1) {
                    mapHeight = 2;
                }

                // These two bytes hold baseY and baseX in the other layout and are not applied
                // here.
                pos += 2;
                pos += 4;
                Entity.count = readInt(backupBytes, pos);
                pos += 4;

                for (slot = 0; slot < activeEntities.length; ++slot) {
                    // These skipped bytes are the cell and position fields, which this layout
                    // leaves unchanged. attributes[7] is read in every mode here, with no lower
                    // bound.
                    pos += 2;
                    activeEntities[slot].attributes[28] = backupBytes[pos++];
                    activeEntities[slot].attributes[29] = backupBytes[pos++];
                    activeEntities[slot].attributes[11] = backupBytes[pos++] & 255;
                    pos += 2;
                    pos += 2;
                    activeEntities[slot].attributes[7] = readShort(backupBytes, pos);
                    pos += 2;
                }
            }

            for (n = 0; n < itemStates.length; ++n) {
                // States and flags alternate per row, and each copy's length comes from the array
                // already allocated.
                System.arraycopy(backupBytes, pos, itemStates[n], 0, itemStates[n].length);
                pos += itemStates[n].length;
                System.arraycopy(backupBytes, pos, itemFlags[n], 0, itemFlags[n].length);
                pos += itemFlags[n].length;
            }

            for (n = 0; n < animationTable.length; ++n) {
                if (fullLoad == 0 && mode != 1) {
                    animationTable[n][16] = (short)(backupBytes[pos++] & 255);
                } else {
                    ++pos;
                }

                // A flag of 1 sets entry 1 to -1. Any other value leaves it as it was.
                if (mode != 1 && backupBytes[pos] == 1) {
                    animationTable[n][1] = -1;
                }

                ++pos;
            }

            // Both helpers take the current offset and return the offset after their data.
            pos = unpackMapData(backupBytes, pos, false);
            pos = transferSlotData(backupBytes, pos, false);
            if (mode == 2) {
                bufferDirty = true;

                int p;
                // This assumes frameTimers is no longer than activeEntities.
                for (p = 0; p < frameTimers.length; ++p) {
                    activeEntities[p].attributes[7] = frameTimers[p];
                }

            } else if (fullLoad != 0) {
                // playerIndex is swapped only for the buildSave call and restored afterwards.
                n = playerIndex;
                if (mode != 1) {
                    playerIndex = indexOfSpriteId(n);
                }

                buildSave(true, 0);
                playerIndex = n;
            } else {
                System.arraycopy(backupBytes, pos, cellFlags, 0, cellFlags.length);
                pos += cellFlags.length;
                slot = 0;

                int p;
                int q;
                // one bit per door in the current cell
                for (p = 0; p < doors.length; ++p) {
                    if (doors[p] != null) {
                        for (q = 0; q < doors[p].length; ++q) {
                            if (p == currentX && q == currentY && doors[p][q] != null) {
                                for (n = 0; n < doors[p][q].length; ++n) {
                                    if (p == currentX && q == currentY) {
                                        // Door bits are read lowest bit first, one bit per door of
                                        // the current cell, eight to a byte. For example, 11 doors
                                        // use bits 0 to 7 of one byte and bits 0 to 2 of the next.
                                        if ((backupBytes[pos] & 1 << slot) != 0) {
                                            doors[p][q][n].attributes[8] = 1;
                                        } else {
                                            doors[p][q][n].attributes[8] = 0;
                                        }
                                    }

                                    ++slot;
                                    if (slot >= 8) {
                                        slot = 0;
                                        ++pos;
                                    }
                                }
                            }
                        }
                    }
                }

                // A partly used byte is still consumed, so the next bit list starts on a fresh
                // byte.
                if (slot > 0) {
                    ++pos;
                }

                slot = 0;

                // a cleared bit marks a background entity as gone
                for (p = 0; p < backgroundEntities.length; ++p) {
                    if (backgroundEntities[p] != null) {
                        for (q = 0; q < backgroundEntities[p].length; ++q) {
                            if (p == currentX && q == currentY && backgroundEntities[p][q] != null) {
                                for (n = 0; n < backgroundEntities[p][q].length; ++n) {
                                    if (p == currentX && q == currentY && (backupBytes[pos] & 1 << slot) == 0) {
                                        backgroundEntities[p][q][n].attributes[16] |= 1024;
                                        // attributes[9] is held at -1 only for the state 101
                                        // change and is restored before initEntity runs.
                                        int savedState = backgroundEntities[p][q][n].attributes[9];
                                        backgroundEntities[p][q][n].attributes[9] = -1;
                                        Entity.setState(backgroundEntities[p][q][n], 101);
                                        backgroundEntities[p][q][n].attributes[9] = savedState;
                                        Entity.initEntity(backgroundEntities[p][q][n]);
                                        Entity.refreshEntity(backgroundEntities[p][q][n]);
                                        Entity.setState(backgroundEntities[p][q][n], -1);
                                    }

                                    ++slot;
                                    if (slot >= 8) {
                                        slot = 0;
                                        ++pos;
                                    }
                                }
                            }
                        }
                    }
                }

                if (slot > 0) {
                    ++pos;
                }

                for (p = 0; p < entityGridCopy.length; ++p) {
                    if (entityGridCopy[p] != null) {
                        for (q = 0; q < entityGridCopy[p].length; ++q) {
                            if (p == currentX && q == currentY && entityGridCopy[p][q] != null) {
                                for (n = 0; n < entityGridCopy[p][q].length; ++n) {
                                    if (p == currentX && q == currentY) {
                                        Entity gridEntity;
                                        (gridEntity = entityGridCopy[p][q][n]).attributes[28] = 0;
                                        // Each grid entity takes exactly one byte. The top bit
                                        // sets attributes[20], and the low seven bits give a
                                        // count.
                                        if ((backupBytes[pos] & 128) != 0) {
                                            gridEntity.attributes[20] = 1;
                                        } else {
                                            gridEntity.attributes[20] = 0;
                                            entityGridCopy[p][q][n].position.setDirection(entityGridCopy[p][q][n].attributes[4]);
                                            gridEntity.attributes[28] = 7;
                                        }

                                        byte count = (byte)extractBits(backupBytes[pos], 127);
                                        // Each counted step sets one more bit from bit 3 upward.
                                        // For example, a count of 3 ORs in 56, so with the top bit
                                        // clear attributes[28] becomes 63.
                                        for (int bitIndex = 0; bitIndex < count; bitIndex++) {
                                            gridEntity.attributes[28] |= (8 << bitIndex);
                                        }
                                    }
                                    ++pos;
                                }
                            }
                        }
                    }
                }

                // lowest bit of the x value clear means the unit was removed
                for (p = 0; p < effectUnits.length; ++p) {
                    if (effectUnits[p] != null) {
                        for (q = 0; q < effectUnits[p].length; ++q) {
                            if (effectUnits[p][q] != null) {
                                for (n = 0; n < effectUnits[p][q].length; ++n) {
                                    Entity unit = effectUnits[p][q][n];
                                    short rawX = readShort(backupBytes, pos);
                                    pos += 2;
                                    short rawY = readShort(backupBytes, pos);
                                    pos += 2;
                                    boolean state = (rawX & 1) == 0;
                                    int cellX = rawX >> 1;
                                    if (state) {
                                        Entity.removeEntity(unit);
                                    }

                                    unit.position.setPosition(cellX * 8, rawY * 8);
                                }
                            }
                        }
                    }
                }

                for (p = 0; p < buildingMap.length; ++p) {
                    if (buildingMap[p] != null) {
                        for (q = 0; q < buildingMap[p].length; ++q) {
                            if (p == currentX && q == currentY && buildingMap[p][q] != null) {
                                for (n = 0; n < buildingMap[p][q].length; ++n) {
                                    Entity building;
                                    // Only buildings whose attributes[21] is 1 consume 7 bytes.
                                    // Setting it to 255 afterwards means a later load skips them.
                                    if (p == currentX && q == currentY && (building = buildingMap[p][q][n]).attributes[21] == 1) {
                                        building.position.setX(readShort(backupBytes, pos));
                                        pos += 2;
                                        building.position.setY(readShort(backupBytes, pos));
                                        pos += 2;
                                        building.attributes[23] = extractBits(backupBytes[pos], 15);
                                        // Masks 15 and 240 split one byte between two attributes.
                                        building.attributes[24] = extractBits(backupBytes[pos], 240);
                                        ++pos;
                                        building.attributes[9] = extractBits(backupBytes[pos], 15);
                                        building.attributes[17] = extractBits(backupBytes[pos], 240);
                                        ++pos;
                                        building.attributes[8] = backupBytes[pos];
                                        ++pos;
                                        building.attributes[21] = 255;
                                    }
                                }
                            }
                        }
                    }
                }

                for (p = 0; p < entityGrid.length; ++p) {
                    if (entityGrid[p] != null) {
                        for (q = 0; q < entityGrid[p].length; ++q) {
                            if (p == currentX && q == currentY && entityGrid[p][q] != null) {
                                for (n = 0; n < entityGrid[p][q].length; ++n) {
                                    if (p == currentX && q == currentY) {
                                        // Type 25 skips one byte, type 20 reads two, and other
                                        // types read none, so the stream depends on the entity
                                        // types present.
                                        if (entityGrid[p][q][n].type == 25) {
                                            ++pos;
                                        } else if (entityGrid[p][q][n].type == 20) {
                                            entityGrid[p][q][n].attributes[0] = backupBytes[pos];
                                            ++pos;
                                            entityGrid[p][q][n].attributes[4] = backupBytes[pos];
                                            ++pos;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}
