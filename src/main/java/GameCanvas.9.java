import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    static int subState;

    private static boolean dirty;
    static Sprite[] spriteSheets;
    static Sprite[] tileSets;
    static Position[] sprites;
    private static int[] flagMasks = new int[] { 524288, 2, 512, 128, 512 };
    private static byte[] tileData;
    private static byte[] dataBuffer;
    private static int frameTicks;
    private static int[] indexTable;
    private static boolean busy3 = false;
    private static int[][] glyphMetrics;
    private static byte[][] levelData;
    private static boolean canDraw = true;
    private static byte colorB;

    /**
     * Twenty timer slots; hudSlot indexes into these.
     */
    private static long[] timers = new long[20];
    static int[] boundsBuffer = new int[4];
    // ---- Camera ----
    static int cameraX;
    static int cameraY;
    static short[][] animationTable;
    private static byte[][][] paletteA = new byte[3][1][16];

    private static byte[] flagBytes;
    static byte[][] blockStates;
    private static short[][] blockIds;
    private static boolean menuOpen;
    private static int spriteX;
    private static int scrollLimit;
    private static int[] columnWidths;

    private static int mode;

    private static int selX;
    private static int selY;
    private static Sprite[] menuSprites;

    private static int counterA;
    private static Sprite cursorSprite;

    private static int animTick;
    private static boolean actionPending;
    private static int hoverRow;
    private static int frameCounter;
    private static Entity aimEntity;
    private static int hudSlot;
    private static int hudLevel;
    private static boolean clickLatched;
    private static boolean confirmPending;
    private static int hudTimer;
    private static boolean confirmed;
    private static int cooldown;
    static boolean dirtyFlag;
    private static int baseOffset;
    private static int bonusCount;
    private static boolean bonusActive;
    private static int bonusValue;

    private static int bonusMax;
    private static boolean bonusLocked;
    static Entity[][][] entityGrid;
    private static short[] commandData;
    static int[][] actionTable;
    static int currentX;
    static int currentY;
    private static int activeEntityIndex;
    private static long currentTime;
    static long frameDelta;
    private static int[] scores;
    static int pressedKeys;
    static int heldKeys;

    /**
     * Clears the grid cells under the entity's footprint; a type 3 that is not flagged and is not
     * the registered entry at its tile is left alone.
     */
    static void clearBlocking(Entity ent) {
        if(blockIds == null) {
            return;
        }
        // Positions are fixed point (14 fraction bits); a tile is 8 pixels wide.
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        int sizeX = 1;
        int sizeY = 1;
        // Type 9 sizes come from its unit template, type 16 sizes are in pixels, other types from
        // 9 up give tile counts in params 2 and 3, and lower types cover one tile.
        switch(ent.type) {
            case 9:
                startX = (ent.position.x >> 14) + 4;
                startY = (ent.position.y >> 14) + 4;
                startX = startX / 8;
                startY = startY / 8;

                sizeX = getUnitTemplate(ent.params[0], 6);
                sizeY = getUnitTemplate(ent.params[0], 7);
                break;
            case 16:
                sizeX = ent.params[5] / 8;
                sizeY = ent.params[6] / 8;
                break;
            default:
                if(ent.type >= 9) {
                    sizeX = ent.params[2];
                    sizeY = ent.params[3];
                } else if(ent.type == 3 && !Entity.checkFlag(ent) && lookupEntry(startX, startY) != ent) {
                    return;
                }
        }
        for(int i = startX; i < startX + sizeX; i++) {
            for(int j = startY; j < startY + sizeY; j++) {
                if(i >= 0 && i < blockIds.length && j >= 0 && j < blockIds[i].length) {
                    // -65536 keeps only bits above the low 16, so after the cast back to short
                    // every covered cell becomes 0, terrain and tile index included.
                    blockIds[i][j] = (short)(blockIds[i][j] & -65536);
                }
            }
        }
    }

    static int getTerrain(int x, int y) {
        if(blockIds != null && x >= 0 && x < blockIds.length && y >= 0 && y < blockIds[x].length) {
            // The low 3 bits of a cell hold the terrain; out-of-range cells read as 0.
            return blockIds[x][y] & 7;
        }
        return 0;
    }

    static int getTileIndex(int x, int y) {
        if(blockIds != null && x >= 0 && x < blockIds.length && y >= 0 && y < blockIds[x].length) {
            // Bits 3 to 15 hold the tile index; the mask drops the short's sign extension, so the
            // result is 0..8191. A raw value of 83 gives terrain 3 and tile index 10.
            return (blockIds[x][y] & '\uFFF8') >> 3;
        }
        return -1;
    }

    static boolean hasBlockingFlags(int x, int y) {
        if(blockStates == null || x >= blockStates.length || x < 0 || y >= blockStates[x].length || y < 0) {
            return false;
        }
        // Mask 13 covers bits 1, 4 and 8.
        if((blockStates[x][y] & 13) != 0) {
            return true;
        }
        return false;
    }

    static boolean hasFlagAt(int x, int y, int flag) {
        if(blockStates == null || x >= blockStates.length || x < 0 || y >= blockStates[x].length || y < 0) {
            return false;
        }
        if((blockStates[x][y] & flag) != 0) {
            return true;
        }
        return false;
    }

    static int getOccupancy(int x, int y) {
        if(blockStates == null || x >= blockStates.length || x < 0 || y >= blockStates[x].length || y < 0) {
            return 0;
        }
        // Returned sign-extended from a byte, so a tile with bit 7 set reads as negative.
        return blockStates[x][y];
    }

    static boolean hasFlags(int x, int y, int flag) {
        if(blockStates == null || x >= blockStates.length || x < 0 || y >= blockStates[x].length || y < 0) {
            return false;
        }
        if((blockStates[x][y] & flag) != 0) {
            return true;
        }
        return false;
    }

    static boolean sweepLine(int x1, int y1, int x2, int y2, int[] hit, boolean project, int flag) {
        // Coordinates must already be fixed point; only the centre line is sampled.
        return sweepLineCheck(x1, y1, x2, y2, hit, false, flag, 0, 0, 0, null);
    }

    static boolean sweepLineOffset(int x1, int y1, int x2, int y2, int[] hit, boolean project, int flag, int mask1, int mask2) {
        // Samples a five-tile band, mask 13 on the centre line and 136 on the sides; hit is also
        // passed as altValues, so after a side hit it holds the offset point.
        return sweepLineCheck(x1, y1, x2, y2, hit, false, 13, 0, 2, 136, hit);
    }

    private static boolean sweepLineCheck(int x1, int y1, int x2, int y2, int[] hit, boolean project, int flag, int useAlt, int spread, int altFlag, int[] altValues) {
        if(project) {
            x1 = (x1 << 14);
            y1 = (y1 << 14);
            x2 = (x2 << 14);
            y2 = (y2 << 14);
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Length of the sweep in whole tiles along the longer axis; sweeps under 2 tiles report no
        // hit and leave hit and altValues untouched.
        int tileTravel = Math.max(absValue(dx >> 14) / 8, absValue(dy >> 14) / 8);
        if(tileTravel < 2) {
            return false;
        }
        // Two samples per tile plus two, so no tile on the path is stepped over. For a 40-pixel
        // run tileTravel is 5, steps is 12 and each step is about 3.3 pixels. The start point
        // itself is never tested, because the position advances before the first sample.
        int steps = (tileTravel << 1) + 2;
        int curX = x1;
        int curY = y1;
        if(hit != null) {
            hit[0] = x1;
            hit[1] = y1;
        }
        if(altValues != null) {
            altValues[0] = x1;
            altValues[1] = y1;
        }
        int stepX = dx / steps;
        int stepY = dy / steps;
        // Side samples are taken across the main direction of travel.
        for(int i = 0; i < steps; i++) {
            curX += stepX;
            curY += stepY;
            for(int j = -spread; j < spread + 1; j++) {
                int sampleFlag = altFlag;
                if(j == 0) {
                    sampleFlag = flag;
                }
                int tileOffX = 0;
                int tileOffY = 0;
                // Side samples go along the minor axis, so a mostly horizontal sweep widens
                // vertically.
                if(absValue(dx) > absValue(dy)) {
                    tileOffY = j;
                } else {
                    tileOffX = j;
                }
                int tx = (curX >> 14) / 8 + tileOffX;
                int ty = (curY >> 14) / 8 + tileOffY;
                if(hasFlags(tx, ty, sampleFlag)) {
                    if(hit != null) {
                        hit[0] = curX;
                        hit[1] = curY;
                        if(altValues != null) {
                            // Shifts the reported point by the side tile's offset, converted to
                            // fixed-point pixels (8 pixels per tile, then 14 fraction bits).
                            altValues[0] = curX + (tileOffX << 3 << 14);
                            altValues[1] = curY + (tileOffY << 3 << 14);
                        }
                    }
                    return true;
                }
            }
        }
        // With no hit, both outputs end at the target point.
        if(hit != null) {
            hit[0] = x2;
            hit[1] = y2;
        }
        if(altValues != null) {
            altValues[0] = x2;
            altValues[1] = y2;
        }
        return false;
    }

    /**
     * A null list is ignored; null entries are passed on and occupyEntity skips them.
     */
    private static void markAllOccupied(Entity[] list) {
        if(list != null) {
            for(int i = 0; i < list.length; i++) {
                occupyEntity(list[i], true);
            }
            return;
        }
    }

    private static void clearOccupied(Entity[] list, int count, int paramCount, boolean deepScan) {
        // count must not exceed list.length.
        for(int i = 0; i < count; i++) {
            setOccupancy(list[i], 0, false);
        }
    }

    static void setOccupancy(Entity ent, int action, boolean deepScan) {
        // Proceeds only for type 0 under deepScan, a type 1 anchored at currentX/currentY through
        // params 23 and 24, or a type 3 that is a blocker or is being released with action 1.
        if(ent == null || blockStates == null || (!(deepScan && ent.type == 0) && (ent.type != 1 || ent.params[23] != currentX || ent.params[24] != currentY) && (ent.type != 3 || (!Entity.isBlocker(ent) && action != 1)))) {
            return;
        }
        if(ent.type != 1 || ent.params[11] == 1) {
            int statusMask = 8;
            if(ent.type == 3) {
                statusMask = Entity.getBlockBits(ent, action);
            }
            int sx = ent.position.x >> 14;
            int sy = ent.position.y >> 14;
            int startX = sx / 8;
            int startY = sy / 8;
            if(startX < 0 || startX >= blockStates.length || startY < 0 || startY >= blockStates[startX].length) {
                return;
            }
            // Action 0 sets the status bits on the single anchor tile and action 1 clears them;
            // any other action does nothing.
            switch(action) {
                case 0:
                    blockStates[startX][startY] = (byte)(blockStates[startX][startY] | statusMask);
                    return;
                case 1:
                    blockStates[startX][startY] = (byte)(blockStates[startX][startY] & (statusMask ^ -1));
                    return;
                default:
                    return;
            }
        } else if(ent.params[11] != 2) {
            return;
        } else {
            // A type 1 whose params[11] is 2 is not written to the grid; action 1 only moves it to
            // state 1, so a later call marks it.
            switch(action) {
                case 0:
                    return;
                case 1:
                    ent.params[11] = 1;
                    return;
                default:
                    return;
            }
        }
    }

    static void occupyEntity(Entity ent, boolean snap) {
        if(ent == null || blockStates == null) {
            return;
        }
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        // Type 14, type 16 with params[7] 0 and params[20] not 1, and type 9 with no params[5] and
        // a non-negative template entry 8 are not marked, but are still snapped below.
        if(ent.type != 14 && (ent.type != 16 || ent.params[7] != 0 || ent.params[20] == 1)
                && (ent.type != 9 || ent.params[5] > 0 || getUnitTemplate(ent.params[0], 8) < 0)) {
            int lvl = 4;
            int sizeX;
            int sizeY;
            switch(ent.type) {
                case 9:
                    // Adding 4 pixels before dividing rounds to the nearest tile instead of down:
                    // 12 pixels gives tile 2, not 1.
                    startX = (ent.position.x >> 14) + 4;
                    startY = (ent.position.y >> 14) + 4;
                    startX = startX / 8;
                    startY = startY / 8;

                    sizeX = getUnitTemplate(ent.params[0], 6);
                    sizeY = getUnitTemplate(ent.params[0], 7);
                    // Type 9 sets bit 8 as well as 4; bit 8 is also the default mask setOccupancy
                    // uses.
                    lvl = 12;
                    break;
                case 10:
                    sizeX = ent.params[2];
                    sizeY = ent.params[3];
                    // Type 10 takes its column from getSize()[0] and is never snapped.
                    startX = ent.position.getSize()[0] / 8;
                    snap = false;
                    break;
                case 16:
                    sizeX = ent.params[5] / 8;
                    sizeY = ent.params[6] / 8;
                    break;
                default:
                    sizeX = ent.params[2];
                    sizeY = ent.params[3];
                    break;
            }
            for(int i = 0; i < sizeX; i++) {
                for(int j = 0; j < sizeY; j++) {
                    if(startX + i < 0 || startY + j < 0 || startX + i >= blockStates.length || startY + j >= blockStates[startX + i].length) {
                        continue;
                    }
                    blockStates[startX + i][startY + j] = (byte)(blockStates[startX + i][startY + j] | lvl);
                }
            }
        }
        // Writes the tile origin in pixels back to the position, using the rounded anchor for type
        // 9.
        if(snap) {
            ent.position.setX(startX << 3);
            ent.position.setY(startY << 3);
        }
    }

    static void releaseEntity(Entity ent) {
        if(ent == null || blockStates == null) {
            return;
        }
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        int lvl = 4;
        int sizeX;
        int sizeY;
        // No type is skipped here, so footprint and bits must match what occupyEntity set, or bits
        // stay behind or neighbouring tiles lose theirs.
        switch(ent.type) {
            case 9:
                startX = (ent.position.x >> 14) + 4;
                startY = (ent.position.y >> 14) + 4;
                startX = startX / 8;
                startY = startY / 8;

                lvl = 12;
                sizeX = getUnitTemplate(ent.params[0], 6);
                sizeY = getUnitTemplate(ent.params[0], 7);
                break;
            case 10:
                sizeX = ent.params[2];
                sizeY = ent.params[3];
                startX = ent.position.getSize()[0] / 8;
                break;
            case 16:
                sizeX = ent.params[5] / 8;
                sizeY = ent.params[6] / 8;
                break;
            default:
                sizeX = ent.params[2];
                sizeY = ent.params[3];
                break;
        }
        for(int i = 0; i < sizeX; i++) {
            for(int j = 0; j < sizeY; j++) {
                if(startX + i < 0 || startY + j < 0 || startX + i >= blockStates.length || startY + j >= blockStates[startX + i].length) {
                    continue;
                }
                blockStates[startX + i][startY + j] = (byte)(blockStates[startX + i][startY + j] & (lvl ^ -1));
            }
        }
    }

    static void markEntityBlock(Entity ent, int blockFlag, boolean suppress) {
        if(ent == null || blockStates == null) {
            return;
        }
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        if(ent.type == 14 || (ent.type == 16 && ent.params[7] == 0 && ent.params[20] != 1)) {
            return;
        }
        int sizeX;
        int sizeY;
        switch(ent.type) {
            case 9:
                startX = (ent.position.x >> 14) + 4;
                startY = (ent.position.y >> 14) + 4;
                startX = startX / 8;
                startY = startY / 8;

                sizeX = getUnitTemplate(ent.params[0], 6);
                sizeY = getUnitTemplate(ent.params[0], 7);
                break;
            case 16:
                sizeX = ent.params[5] / 8;
                sizeY = ent.params[6] / 8;
                break;
            default:
                sizeX = ent.params[2];
                sizeY = ent.params[3];
                break;
        }
        for(int i = 0; i < sizeX; i++) {
            for(int j = 0; j < sizeY; j++) {
                if(startX + i < 0 || startY + j < 0 || startX + i >= blockStates.length || startY + j >= blockStates[startX + i].length) {
                    continue;
                }
                // 192 sets bits 6 and 7; bit 7 is the byte's sign bit, so getOccupancy returns a
                // negative value for these tiles.
                blockStates[startX + i][startY + j] = (byte)(blockStates[startX + i][startY + j] | 192);
            }
        }
    }

    static void clearEntityBlock(Entity ent, int blockFlag) {
        if(ent == null || blockStates == null) {
            return;
        }
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        if(ent.type == 14 || (ent.type == 16 && ent.params[7] == 0 && ent.params[20] != 1)) {
            return;
        }
        int sizeX;
        int sizeY;
        switch(ent.type) {
            case 9:
                startX = (ent.position.x >> 14) + 4;
                startY = (ent.position.y >> 14) + 4;
                startX = startX / 8;
                startY = startY / 8;

                sizeX = getUnitTemplate(ent.params[0], 6);
                sizeY = getUnitTemplate(ent.params[0], 7);
                break;
            case 16:
                sizeX = ent.params[5] / 8;
                sizeY = ent.params[6] / 8;
                break;
            default:
                sizeX = ent.params[2];
                sizeY = ent.params[3];
                break;
        }
        for(int i = 0; i < sizeX; i++) {
            for(int j = 0; j < sizeY; j++) {
                if(startX + i < 0 || startY + j < 0 || startX + i >= blockStates.length || startY + j >= blockStates[startX + i].length) {
                    continue;
                }
                // -193 is the complement of 192, so only bits 6 and 7 are cleared.
                blockStates[startX + i][startY + j] = (byte)(blockStates[startX + i][startY + j] & -193);
            }
        }
    }

    private static void setState(int state) {
        menuOpen = false;
        changeState(17, state);
        switch(subState) {
            case 0:
                bonusCount = 0;
                bonusActive = false;
                bonusValue = 2;
                bonusMax = 0;
                bonusLocked = true;
                return;
            case 1:
                initScroll(true);
                break;
        }
    }

    private static void initScroll(boolean isGameOver) {
        // 1966080 is 120 pixels in fixed point, near the right edge of the 128-pixel screen.
        spriteX = 1966080;
        if(columnWidths == null) {
            columnWidths = new int[3];
        }
        scrollLimit = 0;
        int width = 0;
        for(int j = 0; j < 3; j++) {
            width = measureLineHeight(tileSets, null, 15, j + 2, 0, 88, 40960, 0);
            scrollLimit += width;
            columnWidths[j] = width;
        }
        // Negative total width in fixed point; once spriteX passes it, all columns have scrolled
        // out. Widths of 50, 60 and 70 give -180 << 14.
        scrollLimit = -scrollLimit << 14;
    }

    private static boolean updateScroll(boolean isGameOver) {
        boolean scrollReset = false;
        // 2 pixels per frame, 15 while any key in mask 2304 is held or pressed.
        int step = 32768;
        if(((heldKeys | pressedKeys) & 2304) != 0) {
            step = 245760;
        }
        if((spriteX -= step) < scrollLimit) {
            // Wraps to 160 pixels and reports the wrap to the caller.
            spriteX = 2621440;
            scrollReset = true;
        }
        dirty = true;
        return scrollReset;
    }

    private static void drawMenu(Graphics g, boolean center) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        tileSets[0].setFrame(0);
        setCell(0, scores[0]);
        setCell(1, scores[1]);
        setCell(2, scores[2]);
        int offset = 0;
        for(int i = 0; i < 3; i++) {
            int frame = i + 2;
            g.setClip(0, 20, 128, 120);
            // Each column starts after the widths of the earlier ones, so the three read as one
            // strip clipped to rows 20 to 139.
            drawPage(g, tileSets, null, 15, frame, 0, 20, (spriteX >> 14) + offset, 88, absValue(scrollLimit >> 14), 0, 17);
            g.setClip(0, 0, 128, 160);
            offset += columnWidths[i];
        }
    }

    private static void openMenu(Sprite[] pages, int spareIndex, int spritetype, int param, Sprite spareSprite, Sprite spareSprite2, int hover) {
        // Any hover other than 0, 3, 9, 12 or -1 is folded into 8, which must be a valid row of
        // actionTable.
        if(hover != 0 && hover != 3 && hover != 9 && hover != 12 && hover != -1) {
            hover = 8;
        }
        Entity.paused = false;
        canDraw = false;
        menuSprites = pages;
        counterA = 0;
        selX = spritetype;
        selY = param;
        cursorSprite = null;
        animTick = 0;
        hoverRow = hover;
        hudLevel = 2;
        clickLatched = false;
        confirmPending = true;
        hudTimer = 0;
        mode = 1;
        frameCounter = 0;
        if(hoverRow != -1) {
            // Column 2 of the row adjusts the HUD: 1 halves hudLevel to 1, 2 doubles it to 4, 3
            // sets bit 16 of frameCounter and takes a timer slot if none is held.
            switch(actionTable[hoverRow][2]) {
                case 1:
                    hudLevel >>= 1;
                    break;
                case 2:
                    hudLevel <<= 1;
                    break;
                case 3:
                    frameCounter |= 16;
                    if(hudSlot == -1) {
                        hudSlot = allocTimer();
                    }
                    break;
            }
        }
        baseOffset = measureLineHeight(pages, null, spritetype, param, 0, 116, 160, 0);
        // Clamped to 14..20 pixels whatever the page measures.
        if(baseOffset > 20) {
            baseOffset = 20;
        } else if(baseOffset < 14) {
            baseOffset = 14;
        }
        int row = 2;
        int offset = getLayerFlag(spriteSheets[4], row, 0);
        int height = 3 + absValue(offset);
        sprites[1].setFrame(2);
        // Anchored to the bottom-right corner, raised by the layer offset plus 3.
        sprites[1].setPosition(128, 160 - height);
        pages[0].setAnimation(2);
        updateCursor();
    }

    private static boolean updateMode() {
        boolean lastClick = false;
        updateCursor();
        switch(mode) {
            case 1:
                if(confirmed) {
                    int mx = currentX;
                    int my = currentY;
                    if(!Entity.isEmpty(entityGrid[mx][my][activeEntityIndex])) {
                        dirtyFlag = true;
                        lastClick = true;
                    }
                } else if(cooldown > 0) {
                    // Counts down in elapsed time, not frames, then finishes the mode.
                    cooldown -= (int)frameDelta;
                    if(cooldown <= 0) {
                        mode = 2;
                    }
                } else if((heldKeys & 16416) != 0) {
                    // Holding the keys alternates: one frame latches and restamps the timer, the
                    // next acts and clears the latch, so a held key advances animTick every other
                    // frame.
                    if(!clickLatched) {
                        clickLatched = true;
                        int s = hudSlot;
                        if(isTimerActive(s)) {
                            timers[s] = currentTime;
                        }
                    } else {
                        hudTimer = 0;
                        if(!actionPending) {
                            animTick++;
                            clickLatched = false;
                        } else {
                            mode = 2;
                            animTick = 0;
                            clickLatched = false;
                            confirmPending = true;
                        }
                    }
                }
                sprites[1].advanceFrame();
                hudTimer++;
                break;
            case 2:
                lastClick = true;
                aimEntity = null;
                dirtyFlag = true;
                break;
        }
        if(lastClick) {
            // setInputState(0) runs only when the mode ends without confirmation; confirmed is
            // cleared either way.
            if(!confirmed) {
                setInputState(0);
            }
            confirmed = false;
        }
        // Entity.paused mirrors whether the mode finished this frame.
        Entity.paused = lastClick;
        return lastClick;
    }

    private static void updateCursor() {
        if(aimEntity != null) {
            int frame = 4;
            if((aimEntity.type == 1 || aimEntity.type == 2) && aimEntity.params[15] == 1) {
                frame = 6;
            }
            // Changing frame restarts the animation; it advances only on later frames with the
            // same frame.
            if(sprites[7].frame != frame) {
                sprites[7].setFrame(frame);
                return;
            }
            sprites[7].advanceFrame();
            return;
        }
    }

    private static void drawCursor(Graphics g) {
        if(aimEntity != null && aimEntity.position != null) {
            sprites[7].x = aimEntity.position.x - cameraX;
            sprites[7].y = aimEntity.position.y - cameraY;
            if((aimEntity.type == 1 || aimEntity.type == 2) && aimEntity.params[15] == 1) {
                Sprite sprite = aimEntity.position.sprite;
                int i = sprite.frameStarts[aimEntity.position.frame] + aimEntity.position.offset;
                byte id = sprite.flags[i];
                int[] flashBox = getTileBounds(sprite, sprite.frameKeys[i]);
                boolean hMirror = (id & 1) != 0;
                if(hMirror) {
                    int offsetX = flashBox[0];
                    int offsetWidth = flashBox[2];
                    // Subtraction binds tighter than the shift, so the width difference is
                    // converted to fixed point as a whole.
                    sprites[7].x += offsetWidth - offsetX << 14;
                }
            }
            sprites[7].draw(g);
            return;
        }
    }

    private static boolean isFinished() {
        // Finished only from mode 4 upward and with a non-negative selY.
        if(mode < 4 || selY < 0) {
            return false;
        }
        return true;
    }

}
