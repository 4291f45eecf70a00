import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    // static fields
    private static int       gameState;
    static int               subState;
    private static boolean   dirty;
    static Sprite     spriteSheets[];
    static Sprite     tileSets[];
    static Position   sprites[];

    private static int flagMasks[] = { 0x80000, 2, 0x200, 0x80, 0x200 };
    private static boolean dirty3 = false;
    private static boolean suspended;
    private static byte[] resourceBuffer;
    private static int bufferOffset;
    private static int bufferLength;
    private static byte[] mapData;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static boolean loaded = false;
    private static int viewX;
    private static int viewY;

    // menu/anim
    private static boolean  menuVisible             = true;
    private static boolean  menuChanged;
    private static int[]    valueTable;
    private static byte[][] textData;

    private static int      bonusAnimCells[]        = { -1, -1 };
    private static int      drawFlags;
    private static boolean  canDraw                 = true;
    private static short[]  shortTable              = null;

    private static byte[] glPalette;
    private static byte[] glColorLUT;
    private static byte[] colorData;

    private static int      mode;
    private static int      selX;
    private static int      selY;
    private static Sprite   menuSprites[];
    private static int      counterA;
    private static Sprite   cursorSprite;
    private static int      animTick;
    private static boolean  actionPending;
    private static int      hoverRow;
    private static int      frameCounter;
    private static boolean  clickLatched;
    private static boolean  confirmPending;
    private static boolean  confirmed;
    private static int      cooldown;
    static boolean          clippingFix;

    private static int hudLimit, hudMin, baseOffset;
    private static boolean allowSkip;

    private static int bonusX;
    private static int bonusTimer;
    static boolean bonusFlag;

    private static int[] hudRect;

    private static int      scrollY;
    private static boolean  portScrollActive;
    private static int      scrollVelocity;
    private static int      portScrollTarget;
    private static int      doorCells[];
    private static boolean  dialogFinished;
    private static int[][]  levelData2;

    static Entity           player;
    static int              playerIndex;
    private static short[]  delayTable;
    static int[][]          actionTable;
    static int              difficulty2;
    private static byte[][] byteTable;
    static int[]            buttonTargets;
    static long             frameDelta;
    static int              pressedKeys;
    static int              heldKeys;

    private static void drawMenuPanel(Graphics g) {
        // guard
        if(GameCanvas.menuSprites == null) return;
        // Layout coordinate anchors for the two stacked bottom boxes
        int y1 = 160;
        
        int textH = 1 + absValue(getTextHeight(GameCanvas.spriteSheets[4], 2, 0));
        // Example: baseOffset 20 and a text height of 10 give textH 11, rectHeight 37, bottomRect
        // 160 - 37 - 11 = 112, contentY 123 and titleRectY 94. The 22 px title strip overlaps the
        // message box by 4 px.
        int rectHeight = 5 + baseOffset + 12;
        int bottomRect = y1 - rectHeight - textH;
        int contentY = bottomRect + 6 + 5;
        int titleRectY = bottomRect - 18;
        
        // Fill message box background
        g.setColor(0x000000);
        g.fillRect(0, bottomRect, 128, rectHeight);
        
        // Fill background slab
        g.setColor(0x000000);
        g.fillRect(0, y1 - textH, 128, textH);

        // Decide title text: current selection, else the hovered action
        boolean hasSelection = GameCanvas.isFinished();
        int selR = -1, selC = 0;
        if (hasSelection) {
            selR = GameCanvas.selX;
            selC = GameCanvas.selY;
        } else if (GameCanvas.hoverRow >= 0) {
            selR = 9;
            selC = GameCanvas.actionTable[GameCanvas.hoverRow][1];
        }

        g.setColor(0x19B1);
        g.fillRect(0, titleRectY, 128, 22);

        if (selR >= 0 && selC >= 0) {
            GameCanvas.menuSprites[GameCanvas.counterA].setPalette(0);
            GameCanvas.menuSprites[0].setPalette(0);
            GameCanvas.menuSprites[0].setDrawMode(0x02);
            // drawFlags 8 applies only to the title. It is reset and canDraw restored afterwards.
            GameCanvas.drawFlags = 8;
            GameCanvas.drawPage(g,
                    GameCanvas.menuSprites,
                    GameCanvas.cursorSprite,
                    selR,
                    selC,
                    0,
                    9, titleRectY+2, 122, 18, 0, 4);
            GameCanvas.canDraw = true;
            GameCanvas.drawFlags = 0;
        }

        int[] keyOff = sprites[1].getBounds();
        // Message text is narrowed by the width of sprite 1, which is drawn beside it.
        int selW = keyOff[2] - keyOff[0];
        // Force font for bottom message
        GameCanvas.menuSprites[GameCanvas.counterA].setDrawMode(0x02);
        if (GameCanvas.mode == 1) {
            if (confirmPending) { confirmPending = false; }
            // OR with 2 sets clickLatched after every mode-1 draw. Bit 0 carries drawPage's result
            // into actionPending.
            int result = 2 | (drawPage(g,
                GameCanvas.menuSprites,
                GameCanvas.cursorSprite,
                GameCanvas.selX,
                GameCanvas.selY,
                GameCanvas.counterA,
                6,
                contentY,
                116 - selW,
                baseOffset,
                animTick, 4) ? 1 : 0);
            actionPending = (result & 1) != 0;
            clickLatched = (result & 2) != 0;
            // Sprite 1 appears only before confirmation and once the cooldown has run out.
            if(!confirmed && cooldown <= 0) {
                sprites[1].draw(g);
            }
        }
    }

    private static boolean processActionInput() {
        // Already confirmed
        if (bonusFlag) {
            return true;
        }
        boolean handled = false;
        switch (GameCanvas.mode) {
            case 1: {
                sprites[1].update();
                // 0x4020 is the same confirm mask tested in updateCurrentState.
                if ((GameCanvas.heldKeys & 0x4020) != 0) {
                    if(actionPending) {
                        // hudMin holds the selY recorded by the last drawTargetPanel call.
                        if (hudMin == hudLimit) {
                            bonusTimer = 6;
                        }
                        // While bit value 2 of frameCounter is set, an unlatched press only
                        // latches and returns false. A later press confirms.
                        if ((frameCounter & 2) != 0 && !clickLatched)
                        {
                            clickLatched = true;
                            break;
                        } else {                            
                            handled = true;
                            bonusFlag = true;
                            allowSkip = true;
                            changeState(1);
                            Entity.pendingUpdate = true;
                        }                        
                    }else{
                        if((frameCounter & 2) != 0 && !clickLatched) { clickLatched = true; }
                        else {
                            // When drawPage reported no end, advance animTick and set bit value 8
                            // of frameCounter.
                            GameCanvas.animTick++;
                            frameCounter |= 8;
                            clickLatched = false;
                        }
                    }

                }
                break;
            }
        }
        return handled;
    }

    private static void drawTargetPanel(Graphics g) {
        // Centres a box of height bonusX within 160 px. For example, bonusX 60 gives y 50.
        int yy = (160 - bonusX) >> 1;
        switch (GameCanvas.mode) {
            case 1: {
                GameCanvas.tileSets[GameCanvas.counterA].setDrawMode(0x04);
                int windowYpos = yy;
                int windowHeight = bonusX;
                // Frame is skipped while bit 2 of the frame counter is set
                if (((GameCanvas.frameCounter & 4) == 0)) {
                    int windowWidth = 108;
                    int windowXpos = 10;
                    // Graphics.setColor(int) ignores the top byte, so only the low 24 bits take
                    // effect.
                    g.setColor(-771745742);
                    g.fillRoundRect(windowXpos, windowYpos, windowWidth, windowHeight, 30, 20);
                    g.setColor(11261695);
                    g.drawRoundRect(windowXpos, windowYpos, windowWidth, windowHeight, 30, 20);
                }

                // Recorded for processActionInput's comparison with hudLimit.
                hudMin = GameCanvas.selY;
                actionPending = drawPage(g,
                    GameCanvas.tileSets,
                    GameCanvas.spriteSheets[3],
                    GameCanvas.selX,
                    GameCanvas.selY,
                    GameCanvas.counterA,
                    20,
                    yy,
                    88,
                    windowHeight,
                    GameCanvas.animTick, 1);
                GameCanvas.tileSets[GameCanvas.counterA].setDrawMode(0x02);
                GameCanvas.drawFlags = 0;
                // Arrow sits at x 118, just below the window: one line height plus two spacings,
                // minus 10.
                sprites[1].setPosition(118, yy + bonusX + getLineHeight(GameCanvas.tileSets[GameCanvas.counterA]) + (GameCanvas.tileSets[GameCanvas.counterA].getSpacing() << 1) - 10);
                sprites[1].draw(g);
                break;
            }
        }
    }

    private static void applyScrollDelta(int targetValue) {
        boolean wasScrolling = portScrollActive;

        // Apply proportional damping (30% reduction) and difficulty multiplier
        int damping = -30;
        int baseDelta = targetValue;
        // The 30% cut is truncated toward zero before it is multiplied by difficulty2. For
        // targetValue 50, difficulty 0 gives 50, 1 gives 35, 2 gives 20, 3 gives 5 and 4 gives
        // -10.
        int finalDelta = baseDelta + baseDelta * damping / 100 * difficulty2;

        // A new scroll starts from the current stat. A running one adds to its pending target, so
        // repeated calls accumulate.
        if (!wasScrolling) {
            portScrollTarget = player.stats[7] + finalDelta;
        } else {
            portScrollTarget += finalDelta;
        }

        // Clamp to valid range [0, 200]
        if (portScrollTarget > 200) {
            portScrollTarget = 200;
        } else if (portScrollTarget < 0) {
            portScrollTarget = 0;
        }

        // Speed is set so every scroll takes the same time. distance << 14 covered at velocity *
        // 15 per frameDelta unit takes about 2000 / 15 ≈ 133 units. For finalDelta 20 the velocity
        // is 327680 / 2000 = 163.
        scrollVelocity = (absValue(finalDelta) << 14) / 2000;
        // Position restarts from the current stat in 14-bit fixed point, so a running scroll
        // continues from where it is.
        scrollY = player.stats[7] << 14;
        if (finalDelta < 0) {
            scrollVelocity = -scrollVelocity;
        }

        // doorOpen drives the blink timer in updateSelectionTimers until advanceScroll ends the
        // scroll.
        doorOpen = true;
        portScrollActive = true;
        clippingFix = true;
    }

    /** Advances scroll; returns true when frozen. */
    private static boolean advanceScroll() {
        // Returns true only when called with no scroll running. The call that reaches the target
        // returns false.
        boolean frozen = false;

        if (portScrollActive) {
            scrollY = (int) (scrollY + scrollVelocity * frameDelta * 15L);
            player.stats[7] = scrollY >> 14;

            // Passing the target in either direction snaps to it and ends the scroll. Zero
            // velocity falls to the second test.
            if (scrollVelocity > 0) {
                if (player.stats[7] >= portScrollTarget) {
                    player.stats[7] = portScrollTarget;
                    portScrollActive = false;
                }
            } else if (player.stats[7] <= portScrollTarget) {
                player.stats[7] = portScrollTarget;
                portScrollActive = false;
            }
        } else {
            frozen = true;
        }

        // Both flags are cleared together, so doorOpen never outlasts the scroll.
        if (frozen || !portScrollActive)
            doorOpen = portScrollActive = false;

        return frozen;
    }

    static void fillClippedRect(Graphics g, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the fill stays inside both. The saved clip
        // is restored because later drawing shares this Graphics.
        g.clipRect(x, y, w, h);
        g.fillRect(x, y, w, h);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Computes the part of a box (x0, y0, dstW, dstH, inset by dstX/dstY) that srcH out of srcW covers.
    // Bit 1 of flip: horizontal, aligned right; bits 2/4: vertical, bit 4 aligned to the bottom.
    private static int[] computeLayout(int srcW, int srcH, int x0, int y0, int dstW, int dstH, int dstX, int dstY, int flip) {
        // A zero total is treated as full (1 of 1), avoiding division by zero.
        if (srcW == 0) { srcW = 1; srcH = 1; }
        // The covered part never exceeds the whole box.
        if (srcH > srcW) srcH = srcW;

        int spanH = dstH - (dstY << 1);
        // Example: srcW 10, srcH 3, dstW 100, dstX 5 gives (100 - 10) * 3 / 10 = 27.
        int spanW = (dstW - (dstX << 1)) * srcH / srcW;
        // Any nonzero fraction shows at least 1 px wide. The vertical branch has no such minimum.
        if (spanW == 0 && srcH > 0) spanW = 1;

        int ox = x0 + dstX;
        int oy = y0 + dstY;
        // Bit 1 is tested first, so it wins over bits 2 and 4.
        if ((flip & 1) != 0) {
            ox += dstW - (dstX << 1) - spanW;
        }
        else if ((flip & 6) != 0) {
        	spanW = dstW - (dstX << 1);
            // Example: dstH 40, dstY 2, srcH 1, srcW 4 gives spanH 36 * 1 / 4 = 9. With bit 4 set,
            // oy moves down by 36 - 9 = 27.
            spanH = spanH * srcH / srcW;
            if ((flip & 4) != 0)
            	oy += dstH - (dstY << 1) - spanH;
        }

        // The result is written into the shared hudRect, which needs at least 8 entries, and
        // returned. The next call overwrites what an earlier caller holds.
        hudRect[0] = ox;
        hudRect[1] = oy;
        hudRect[2] = spanW;
        hudRect[3] = spanH;
        hudRect[4] = 0;
        hudRect[5] = 0;
        hudRect[6] = 0;
        hudRect[7] = 0;
        return hudRect;
    }

    // Draws the background frame, then tiles a frame across the rectangle from computeLayout(...)
    static void drawSpriteLayout(Graphics g, Sprite sprite, int idx, int stripe, int backFrame, int palette, int total, int visible, int x, int y, int width, int height, int roi_x, int roi_y, int flags) {
        // compute sized layout in global hudRect
        computeLayout(total, visible, x, y, width, height, 0, 0, flags);
        if (sprite != null) {
        	// Flag 16 skips the background frame, keeping whatever is already drawn there.
        	if ((flags & 16) == 0) {
                sprite.setPalette(palette);
                sprite.drawFrame(g, backFrame, x, y, 0);
            }
            // Clip to the layout rectangle then tile
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            // Tiles start at the box origin and the clip shows only the computed part, so partial
            // tiles are trimmed. The previous clip is restored afterwards.
            g.clipRect(hudRect[0], hudRect[1], hudRect[2], hudRect[3]);
            sprite.setPalette(0);
            int[] r2 = getTileBounds(sprite, idx);
            if((flags & 0x6) != 0) {
                // Frame idx needs a nonzero height here, and a nonzero width below, or the loop
                // never advances.
                int tileH = r2[3] - r2[1];
	            for(int ty = 0; ty < hudRect[3]; ty += tileH) {
	                sprite.drawFrame(g, idx, x, y + ty, 0);
	            }
            }else{
                int tileW = r2[2] - r2[0];
	            for(int tx = 0; tx < hudRect[2]; tx += tileW) {
	                sprite.drawFrame(g, idx, x + tx, y, 0);
	            }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void updateSelectionTimers() {

        if(gameState == 6 && subState == 0) {
            if(doorReady) {
                sprites[6].update();
            }
            
            if(Entity.state == 100) {
                sprites[10].update();
            }
            
            // Readiness is stored after the update, so sprite 6 starts animating one call after
            // the player becomes ready.
            doorReady = Entity.isReady(player);
        }else{
            doorReady = false;
        }

        // Timer handles use -1 for none. They are allocated on first need and freed when blinking
        // stops.
        if(doorOpen) {
            if(cursorX4 == -1) {
                cursorX4 = GameCanvas.allocTimer();
            }

            if(checkTimer(cursorX4, 200)) {
                // Toggles every 200 timer units while the scroll runs. It is forced true
                // otherwise, so the item shows steadily.
                blinkState = !blinkState;
            }
        }else{
            blinkState = true;
            if(cursorX4 != -1) { GameCanvas.freeTimer(cursorX4); cursorX4 = -1; }
        }

        // -1 means no target, which leaves blinkAlt unchanged.
        if(buttonTargets[1] != -1) {
            int cellType = getCell(buttonTargets[1], 0x15);
            // Steady when the entry is nonzero and either the cell is not type 6 or
            // buttonTargets[4] is positive. Otherwise it blinks.
            if(byteTable[playerIndex][buttonTargets[1]] != 0 && (cellType != 6 || buttonTargets[4] > 0)) {
                blinkAlt = true;
                if(cursorY2 != -1) { freeTimer(cursorY2); cursorY2 = -1; }
            }else{
                if(cursorY2 == -1) {
                    cursorY2 = GameCanvas.allocTimer();
                }

                if(checkTimer(cursorY2, 200)) {
                    blinkAlt = !blinkAlt;
                }
            }
        }
    }

    private static boolean  blinkState;
    private static boolean  blinkAlt;
    private static int      cursorX4;
    private static int        cursorY2;

    private static boolean  doorOpen = false;

    private static boolean  doorReady = false;

    private static void resetTransition() {
        doorCells[0] = 0;
        doorCells[3] = -1;
    }

    /** Starts the slide-in banner transition. */
    static void startTransition() {
        // Starts only from idle or during slide-out. A start during slide-out restarts from fully
        // hidden.
        if (doorCells[0] == 0 || doorCells[0] == 3) {
            doorCells[0] = 1;
            int[] edge = getTileBounds(GameCanvas.spriteSheets[11], 4);
            // This is (right - left) << 1, leaving room for the two end caps.
            doorCells[1] = edge[2] - edge[0] << 1;
            prepareSlot(0, 99);
            prepareSlot(1, 99);
            doorCells[1] += getTextWidth(GameCanvas.tileSets[0], 0, 26);
            // start fully off screen to the left
            doorCells[2] = 0 - doorCells[1] << 14;
        }
    }

    // doorCells: [phase, width, x (fixed point, 14 bits), timer]; phase 1 slides in, 2 holds, 3 slides out
    private static boolean updateTransition() {
        if (doorCells[0] != 0) {
            int elapsed = (int) frameDelta;
            switch (doorCells[0]) {
                case 1:
                    // 150 px per second
                    doorCells[2] += elapsed * 2457600 / 1000;
                    // Slide-in ends at x 0 and starts a fresh hold timer, freeing any timer left
                    // from before.
                    if (doorCells[2] >= 0) {
                        doorCells[2] = 0;
                        doorCells[0] = 2;
                        if (doorCells[3] >= 0) {
                            freeTimer(doorCells[3]);
                        }
                        doorCells[3] = allocTimer();
                    }
                    break;
                case 2:
                    if (isTimerPaused(doorCells[3])) {
                        resumeTimer(doorCells[3]);
                    }
                    // The hold lasts 1000 timer units. The timer is freed and marked -1 before
                    // slide-out.
                    if (checkTimer(doorCells[3], 1000)) {
                        if (doorCells[3] >= 0) {
                            freeTimer(doorCells[3]);
                            doorCells[3] = -1;
                        }
                        doorCells[0] = 3;
                    }
                    break;
                case 3: {
                    doorCells[2] -= elapsed * 2457600 / 1000;
                    // Shift binds looser than minus, so this is (-width) << 14, the fully hidden
                    // position.
                    int hiddenX = 0 - doorCells[1] << 14;
                    if (doorCells[2] <= hiddenX) {
                        doorCells[2] = hiddenX;
                        doorCells[0] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // True while any phase runs. False once slide-out reaches the hidden position.
        return doorCells[0] != 0;
    }

    private static void drawTransition(Graphics g) {
        // Draw the banner while the transition is active
        if (doorCells[0] != 0) {
            // Left edge size
            int[] doorWavePos = getTileBounds(GameCanvas.spriteSheets[11], 0x4);
            int wc = doorWavePos[2] - doorWavePos[0];
            int hc = doorWavePos[3] - doorWavePos[1];

            // Middle span is the banner width minus both caps, which is the text width added in
            // startTransition.
            int srcOffset = doorCells[1] - (wc << 1);
            
            // Get middle cell width
            int[] cellSize = getTileBounds(GameCanvas.spriteSheets[11], 0x5);
            int cell = cellSize[2] - cellSize[0];
            // Integer pixel x from the 14-bit fixed-point position.
            int shift = doorCells[2] >> 14;
            GameCanvas.spriteSheets[11].drawFrame(g, 0x4, shift, 50, 0);

            // clip
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            g.clipRect(shift + wc, 50, srcOffset, hc);
            // Tile to cover clipped region
            for (int tx = 0; tx < srcOffset / cell + 1; tx++) {
                GameCanvas.spriteSheets[11].drawFrame(g, 0x5, shift + wc + (tx * cell), 50, 0);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // Right cap placed so its right edge meets the banner width.
            GameCanvas.spriteSheets[11].drawFrame(g, 0x6, shift + doorCells[1] - wc, 50, 0);

            // Draw the text centered on the banner
            GameCanvas.tileSets[0].setPalette(0);
            int textX = shift + (doorCells[1] >> 1);
            GameCanvas.drawString(g, GameCanvas.tileSets, null, 0, 0x1a, 0, textX, 50 + (hc >> 1), 0x3);
        }
    }

    private static int      activePlayer;
    private static int[] currentState;    // [state, action, animation, x, y, velX, velY, targetX, targetY]


    private static void selectPlayer(int which) {
        activePlayer = which;
        // currentState aliases the level row, so every write through it changes levelData2 as
        // well.
        GameCanvas.currentState = GameCanvas.levelData2[which];
    }

    private static void handleAction(int action, int phase) {
        Position active = sprites[4+activePlayer];
        currentState[1] = action;
        currentState[2] = phase;
        // Phase 12 restarts at state 0. Phase 13 plays animation 1 and starts state 6. Other
        // phases leave the state as is.
        switch(currentState[2]) {
            case 0x0c: {
                setState2(0);
                break;
            }
            case 0x0d: {
                active.setAnimation(1);
                setState2(6);
                return;
            }
            default: break;
        }
    }

    private static void setState2(int s) {
        currentState[0] = s;

        // -1 marks idle, so nothing is set up.
        if (GameCanvas.currentState[0] != -1) {
            Sprite srcSpr = GameCanvas.spriteSheets[7];
            Position dstSpr = sprites[4 + GameCanvas.activePlayer];

            byte[] info = srcSpr.getFrameData(GameCanvas.currentState[2], mapAnimFrame(0));

            // unpack info
            int destW = (info[0] & 0xFF);
            int destH = (info[1] & 0xFF);
            int startX = (info[3] & 0xFF);

            int startY = (2621440);   // 160 << 14
            int frameIndex = srcSpr.animationStarts[dstSpr.animation] + dstSpr.frame;
            byte glyphFlags = srcSpr.offsetsX[frameIndex];
            byte glyphOffsetY = srcSpr.offsetsY[frameIndex];

            dstSpr.setPosition(0, 0);

            switch (GameCanvas.currentState[0]) {
                case 0: {
                    dstSpr.setAnimation(0);
                    return;
                }

                case 1: {
                    updateMode();
                    return;
                }

                case 2: {
                    // State 2 moves from the glyph position to x 0 and y 160 minus the painted
                    // height.
                    GameCanvas.currentState[3] = (glyphFlags + destW) << 14;
                    GameCanvas.currentState[4] = (glyphOffsetY + destH) << 14;

                    int fixedH = startX << 14;
                    // Positions are 14-bit fixed point. Dividing by 500 makes each move last about
                    // 500 frameDelta units whatever its length. For example, x 40 << 14 = 655360
                    // gives velocity -1310.
                    GameCanvas.currentState[5] = -GameCanvas.currentState[3] / 500;
                    GameCanvas.currentState[6] = (startY - fixedH - GameCanvas.currentState[4]) / 500;
                    return;
                }

                case 3: {
                    // State 3 is the reverse of state 2.
                    int fixedH = startX << 14;
                    GameCanvas.currentState[3] = 0;
                    GameCanvas.currentState[4] = startY - fixedH;

                    int targetX = (glyphFlags + destW) << 14;
                    int targetY = (glyphOffsetY + destH) << 14;

                    GameCanvas.currentState[5] = (targetX - GameCanvas.currentState[3]) / 500;
                    GameCanvas.currentState[6] = (targetY - GameCanvas.currentState[4]) / 500;
                    return;
                }

                case 4: {
                    dstSpr.setAnimation(4);
                    return;
                }

                case 5: {
                    // State 5 moves from the glyph to the target in slots 7 and 8, which must
                    // already be fixed point.
                    GameCanvas.currentState[3] = (glyphFlags + destW) << 14;
                    GameCanvas.currentState[4] = (glyphOffsetY + destH) << 14;

                    GameCanvas.currentState[5] = (GameCanvas.currentState[7] - GameCanvas.currentState[3]) / 500;
                    GameCanvas.currentState[6] = (GameCanvas.currentState[8] - GameCanvas.currentState[4]) / 500;
                    return;
                }

                case 6: {
                    // State 6 is the reverse of state 5.
                    GameCanvas.currentState[3] = GameCanvas.currentState[7];
                    GameCanvas.currentState[4] = GameCanvas.currentState[8];

                    int targetX = (glyphFlags + destW) << 14;
                    int targetY = (glyphOffsetY + destH) << 14;

                    GameCanvas.currentState[5] = (targetX - GameCanvas.currentState[3]) / 500;
                    GameCanvas.currentState[6] = (targetY - GameCanvas.currentState[4]) / 500;
                    return;
                }

                case 7: {
                    dstSpr.setAnimation(3);
                    break;
                }

                default: break;
            }
        }
    }


    private static void updateMode() {
        Position orderSprite = sprites[4 + activePlayer];
        // Phases 14 and 19 use animation 2, and all others use 1.
        switch(currentState[2])
        {
            case 14:
            case 19:
                orderSprite.setAnimation(2);
                return;
            default:
                orderSprite.setAnimation(1);
                return;
        }
    }

    private static void refreshState() {
        // The animation is reapplied only in state 1.
        if(currentState[0] == 1)
            updateMode();
    }

    private static boolean updateCurrentState() {
        // -- CLEAR input
        pressedKeys &= ~0x20;
        heldKeys &= ~0x20;
        boolean advance = true;
        dirty = true;

        // Idle reports done at once.
        if(GameCanvas.currentState[0] == -1) {
            return advance;
        }

        advance = false;
        Sprite glyphSprites = GameCanvas.spriteSheets[7];
        Position orderSprite = sprites[4+ activePlayer];

        // Offsets come from the frame shown before this call's update.
        int frameIndex = glyphSprites.animationStarts[orderSprite.animation] + orderSprite.frame;
        byte flags = glyphSprites.offsetsX[frameIndex];
        byte offsetY = glyphSprites.offsetsY[frameIndex];

        byte[] info = glyphSprites.getFrameData(GameCanvas.currentState[2], mapAnimFrame(0));
        int x = (info[0] & 0xFF);
        int y = (info[1] & 0xFF);
        // painted height
        int painted = (info[3] & 0xFF);

        int targetY = (2621440);    // 160 << 14
        sprites[4 + activePlayer].update();

        switch(GameCanvas.currentState[0]) {
            case 0: {
                if(orderSprite.isAnimationDone()) {
                    if(currentState[2] == 21) {
                        setState2(4);
                        break;
                    }
                    setState2(1);
                }
                break;
            }

            case 1: {
                // State 1 marks the dialog finished. Only phases 12 and 13 leave it, and any other
                // phase stays here returning false.
                dialogFinished = true;
                if(bonusFlag) { Entity.pendingUpdate = true; }
                switch(currentState[2]) {
                    case 12: {
                        setState2(2);
                        break;
                    }
                    case 13: {
                        setState2(7);
                        break;
                    }
                }
                break;
            }

            case 2: {
                // adjust x and y
                GameCanvas.currentState[3] += GameCanvas.currentState[5] * (int)frameDelta;
                GameCanvas.currentState[4] += GameCanvas.currentState[6] * (int)frameDelta;

                int fixedH = painted << 14;
                // Only y decides arrival. x is forced to 0 when it arrives.
                if(GameCanvas.currentState[4] >= (targetY - fixedH)) {
                    GameCanvas.currentState[4] = targetY - fixedH;
                    GameCanvas.currentState[3] = 0;
                    advance = true;
                }

                break;
            }

            case 3:
            case 6: {
                // adjust x and y
                GameCanvas.currentState[3] += GameCanvas.currentState[5] * (int)frameDelta;
                GameCanvas.currentState[4] += GameCanvas.currentState[6] * (int)frameDelta;
                int destX = (flags + x) << 14;
                int destY = (offsetY + y) << 14;

                // Each axis snaps and stops on passing its goal. An axis that started at zero
                // speed counts as arrived.
                if(GameCanvas.currentState[6] > 0 && GameCanvas.currentState[4] >= destY || GameCanvas.currentState[6] < 0 && GameCanvas.currentState[4] <= destY) {
                    GameCanvas.currentState[4] = destY;
                    GameCanvas.currentState[6] = 0;
                }

                if(GameCanvas.currentState[5] > 0 && GameCanvas.currentState[3] >= destX || GameCanvas.currentState[5] < 0 && GameCanvas.currentState[3] <= destX) {
                    GameCanvas.currentState[3] = destX;
                    GameCanvas.currentState[5] = 0;
                }

                if(GameCanvas.currentState[5] == 0 && GameCanvas.currentState[6] == 0) {
                    // Phase 12 goes on to state 7 and phase 14 to state 1. Others report done.
                    switch(currentState[2]) {
                        case 12: {
                            setState2(7);
                            break;
                        }
                        case 14: {
                            setState2(1);
                            break;
                        }
                        default: {
                            advance = true;
                        }
                    }
                }
                break;
            }

            case 4: {
                // Wait for a confirm key
                if((heldKeys & 0x4020) != 0) {
                    advance = true;
                }
                break;
            }

            case 5: {
                // adjust x and y
                GameCanvas.currentState[3] += GameCanvas.currentState[5] * (int)frameDelta;
                GameCanvas.currentState[4] += GameCanvas.currentState[6] * (int)frameDelta;

                if(GameCanvas.currentState[6] > 0 && GameCanvas.currentState[4] >= GameCanvas.currentState[8] || GameCanvas.currentState[6] < 0 && GameCanvas.currentState[4] <= GameCanvas.currentState[8]) {
                    GameCanvas.currentState[4] = GameCanvas.currentState[8];
                    GameCanvas.currentState[6] = 0;
                }

                if(GameCanvas.currentState[5] > 0 && GameCanvas.currentState[3] >= GameCanvas.currentState[7] || GameCanvas.currentState[5] < 0 && GameCanvas.currentState[3] <= GameCanvas.currentState[7]) {
                    GameCanvas.currentState[3] = GameCanvas.currentState[7];
                    GameCanvas.currentState[5] = 0;
                }
                if(GameCanvas.currentState[5] == 0 && GameCanvas.currentState[6] == 0) {
                    advance = true;
                }
                break;
            }

            case 7: {
                if(orderSprite.isAnimationDone()) {
                    advance = true;
                }
                break;
            }
        }
        return advance;
    }

    private static boolean isTurnDone() { return dialogFinished; }

    /**
     * With frame 0, which every call here passes, the result is always 0. Phase 21 maps 1 to 1 and
     * 2 to 0.
     */
    private static int mapAnimFrame(int frame) {
        int result = 0;
        switch(GameCanvas.currentState[2]) {
            case 12:
            case 13:
            case 14:
            case 19:
            case 22:
                switch(frame) {
                    case 0: result = 0; break;
                    case 1: result = 1; break;
                    case 2: result = 2; break;
                }
                break;
            case 21:
                switch(frame) {
                    case 1: result = 1; break;
                    case 2: result = 0; break;
                }
                break;
        }
        return result;
    }

}
