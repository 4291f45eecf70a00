import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields that updateGame reads and writes directly.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int gameState;
    static int subState;
    private static boolean dirty;
    private static boolean loaded = false;
    static Sprite[] spriteSheets;
    static Sprite[] tileSets;
    static Position[] sprites;
    static int frameCounter3;
    private static boolean running = true;
    private static boolean busy = false;
    private static boolean inGame = false;
    private static int lastGameState;
    private static int fadeTimer;
    private static boolean dirty2;
    private static int[] flagMasks = {524288, 2, 512, 128, 512};
    private static int[] altLimits = {524288, 2, 512, 128, 256};
    private static int dirtyCount;
    private static boolean active = false;
    private static int[] masks = {524288, 2};
    private static int frame;
    static boolean animating = false;
    static Graphics screenGraphics;
    private static int dataOffset;
    private static byte[] dataBuffer;
    private static int cursorX;
    private static short[] animFrames;
    private static int[] indexTable;
    private static int[] entryPcs;
    private static int[] entryDx;
    private static int[] entryDy;
    private static boolean busy3 = false;
    private static boolean dataLoaded = false;
    private static int[][] glyphMetrics;
    private static boolean loaded2;
    private static boolean dirty4 = false;
    private static int[] counters3;
    private static int lastInputState;
    private static String resourceName;
    private static byte[][] levelData;
    private static int[] lastSelected = {-1, -1};
    private static byte colorG;
    private static byte colorB;
    private static int lineHeight;
    private static int[] breakWidths = new int[100];
    private static int[] lineStartBreaks = new int[10];
    static int[] boundsBuffer = new int[4];
    private static short[] keyBuffer = null;
    static int[] scrollOffset = new int[2];
    static int cameraX;
    static int cameraY;
    static short[][] animationTable;
    static Position cameraTarget = null;
    private static int escortPhase;
    private static byte[][][] paletteA = new byte[3][1][16];
    private static byte[][][] mapFlags;
    private static byte[] buffer;
    private static boolean confirmed;
    static boolean dirtyFlag;
    private static boolean allowSkip;
    private static int bonusTimer;
    static boolean bonusFlag;
    static int comboCount;
    static Entity[][][] backSprites;
    private static Entity[][][] effectSprites;
    private static Entity[][][] entryListsD;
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
    private static int[][][] enemyPaths;
    private static byte[] saveSlots;
    private static int difficulty;
    private static int exitReason;
    private static boolean keyReady;
    private static byte[] script;
    private static boolean[] entryFlags;
    private static int scriptPos;
    private static int currentLabel;
    static Entity focusEntity;
    private static boolean scriptRunning;
    private static int gateX;
    private static int gateY;
    private static boolean gateFlag;
    static int entityCount;
    static Entity[] activeEntities2;
    private static Entity bestTarget;
    static int[] buttonTargets;
    private static Entity[] effectQueue;
    static Entity dragSprite;
    private static int dragDirection;
    private static int holdTimer;
    private static int moveTargetX;
    private static int moveTargetY;
    static int dragState;
    private static int pathStartCost;
    private static int pathEndCost;
    private static boolean commandsEnabled;
    private static boolean autoMove;
    static Entity[] animatedSprites;
    static int[] edgeState;
    private static Entity activeUnit2;
    private static int attackStep;
    private static int menuType;
    static long frameDelta;
    static int pressedKeys;
    static int heldKeys;

    /**
     * This runs one frame of game logic. It updates objects, runs the current subState, rebuilds
     * the draw order every third frame, moves the focus marker, and then handles pause and exit.
     */
    private static void updateGame() {
        // While dirty2 is set, the whole update is reduced to waiting for keys 0x4020. It is set
        // by the exit handling at the end of this method when saveSlots[0] is 0.
        if (dirty2) {
            if ((heldKeys & 0x4020) != 0) {
                dirty2 = false;
                unloadLevel(true, true, true, currentX, currentY);
                startScript(11, true);
            }
            return;
        }
        int keys;
        // Held keys must match masks[0], then masks[1], on successive updates to toggle animating.
        // Any other non-zero key state restarts the sequence. Frames with no keys held do not
        // reset it.
        if (active && (keys = heldKeys) != 0) {
            if ((keys & masks[frame]) != 0) {
                if (++frame >= masks.length) {
                    animating = !animating;
                    frame = 0;
                }
            } else {
                frame = 0;
            }
        }
        refreshTiles();
        // World objects are frozen while a script sits on opcode 151, or while confirmed or busy3
        // is set. The same test guards the NPC pass below.
        if ((subState != 1 || (script[scriptPos] & 0xff) != 151) && !confirmed && !busy3) {
            player.position.update();
            for (int i = 0; i < backSprites[currentX][currentY].length; i++) {
                backSprites[currentX][currentY][i].update();
            }
            for (int i = 0; i < effectSprites[currentX][currentY].length; i++) {
                effectSprites[currentX][currentY][i].update();
            }
            for (int i = 0; i < entryListsD[currentX][currentY].length; i++) {
                entryListsD[currentX][currentY][i].update();
            }
            for (int i = 0; i < doors[currentX][currentY].length; i++) {
                doors[currentX][currentY][i].update();
            }
            for (int i = 0; i < entityGridCopy[currentX][currentY].length; i++) {
                entityGridCopy[currentX][currentY][i].update();
            }
            for (int i = 0; i < effectUnits[currentX][currentY].length; i++) {
                Entity unit;
                (unit = effectUnits[currentX][currentY][i]).update();
            }
            for (int i = 0; i < animatedSprites.length; i++) {
                if (isUnitOnScreen(animatedSprites[i])) {
                    animatedSprites[i].position.update();
                    if (animatedSprites[i].data[0] != 0) {
                        switch (animatedSprites[i].data[0]) {
                            case 1:
                                {
                                    // thrown object falling towards the player
                                    int index = i;
                                    int[] rect;
                                    // The rect is left, top, right, bottom, so width and height
                                    // are differences of its corners.
                                    int rectX = (rect = getSpriteRect(animatedSprites[index].position))[0];
                                    int rectY = rect[1];
                                    int rectWidth = rect[2] - rect[0];
                                    int rectHeight = rect[3] - rect[1];
                                    // The effect target is the player's position offset by 4 on
                                    // both axes.
                                    int targetX = player.position.getX() - 4;
                                    int targetY = player.position.getY() - 4;
                                    switch (animatedSprites[index].data[1]) {
                                        case 0:
                                            {
                                                int delta = (int) frameDelta;
                                                // Height changes by data[12]*delta/1000, but
                                                // data[12] loses data[13]*delta with no division.
                                                int heightStep = animatedSprites[index].data[12] * delta / 1000;
                                                animatedSprites[index].data[10] += heightStep;
                                                int gravityStep = animatedSprites[index].data[13] * delta;
                                                animatedSprites[index].data[12] -= gravityStep;
                                                // Touching the ground clamps the height and zeroes
                                                // data[13], which the landing test below treats as
                                                // done.
                                                if (animatedSprites[index].data[10] <= 0) {
                                                    animatedSprites[index].data[10] = 0;
                                                    animatedSprites[index].data[13] = 0;
                                                }
                                                // The product is formed before the division by 1000.
                                                // For example, data[6]=3, delta=40 and data[8]=500
                                                // give 60000/1000 = 60 fixed-point units.
                                                int stepX = animatedSprites[index].data[6] * delta * animatedSprites[index].data[8] / 1000;
                                                int stepY = animatedSprites[index].data[7] * delta * animatedSprites[index].data[8] / 1000;
                                                animatedSprites[index].position.fx += stepX;
                                                animatedSprites[index].position.fy += stepY;
                                                // Each axis stops when it passes its target
                                                // (data[4], data[5]) in its direction of travel and
                                                // is snapped onto it.
                                                if (animatedSprites[index].data[6] > 0 && animatedSprites[index].position.fx >= animatedSprites[index].data[4]
                                                        || animatedSprites[index].data[6] < 0 && animatedSprites[index].position.fx <= animatedSprites[index].data[4]) {
                                                    animatedSprites[index].data[6] = 0;
                                                    animatedSprites[index].position.fx = animatedSprites[index].data[4];
                                                }
                                                if (animatedSprites[index].data[7] > 0 && animatedSprites[index].position.fy >= animatedSprites[index].data[5]
                                                        || animatedSprites[index].data[7] < 0 && animatedSprites[index].position.fy <= animatedSprites[index].data[5]) {
                                                    animatedSprites[index].data[7] = 0;
                                                    animatedSprites[index].position.fy = animatedSprites[index].data[5];
                                                }
                                                // landed: no horizontal movement or no fall left
                                                if (!(index >= 0 && animatedSprites[index].data[0] != 0
                                                        && (animatedSprites[index].data[6] != 0 || animatedSprites[index].data[7] != 0)
                                                        && animatedSprites[index].data[13] != 0)) {
                                                    spawnHitEffect(index, rectX, rectY, rectWidth, rectHeight, targetX, targetY, 8, 8);
                                                    // Phase 1 spawns the hit effect every update until
                                                    // data[16] has gathered 10000 of frameDelta. After
                                                    // that the slot is freed by setting data[0] to 0.
                                                    animatedSprites[index].data[1] = 1;
                                                }
                                                // The continue inside the switch moves on to the
                                                // next sprite, so case 1 never falls through into
                                                // case 3.
                                                continue;
                                            }
                                        case 1:
                                            animatedSprites[index].data[16] += (int) frameDelta;
                                            if (animatedSprites[index].data[16] >= 10000) {
                                                animatedSprites[index].data[0] = 0;
                                                continue;
                                            }
                                            spawnHitEffect(index, rectX, rectY, rectWidth, rectHeight, targetX, targetY, 8, 8);
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                            case 3:
                                {
                                    // projectile
                                    int index = i;
                                    // edgeState[3] is cleared for every projectile before it is
                                    // processed.
                                    edgeState[3] = 0;
                                    switch (animatedSprites[index].data[1]) {
                                        case 0:
                                            {
                                                int kind;
                                                // data[15] packs several fields: kind in bits 0 to 7
                                                // (mask 255), hits left in bits 8 to 15, height
                                                // offset in bits 16 to 23, and the split flag in bit
                                                // 31.
                                                int cellType = getCell(kind = extractBits(animatedSprites[index].data[15], 255), 21);
                                                // A projectile that is not visible, or that has no
                                                // bestTarget, is freed at once.
                                                if (isVisible(animatedSprites[index]) && bestTarget != null) {
                                                    int hitsLeft = extractBits(animatedSprites[index].data[15], 65280);
                                                    int heightOffset = extractBits(animatedSprites[index].data[15], 16711680);
                                                    int bounceMode = getCell(kind, 12);
                                                    int maxDistance = getCell(kind, 11);
                                                    int rangeOffset = getCell(kind, 23);
                                                    // hitPoint is the shared scrollOffset array, not a
                                                    // copy. It is read as the hit position after a
                                                    // successful sweep.
                                                    int[] hitPoint = scrollOffset;
                                                    int delta = (int) frameDelta;
                                                    int heightStep = animatedSprites[index].data[12] * delta;
                                                    animatedSprites[index].data[10] += heightStep;
                                                    if (animatedSprites[index].data[10] < 0) {
                                                        animatedSprites[index].data[10] = 0;
                                                    }
                                                    int spinStep = animatedSprites[index].data[11] * delta;
                                                    animatedSprites[index].data[9] += spinStep;
                                                    // The spin value is clamped at 0 once it crosses
                                                    // zero in the direction of data[11].
                                                    if (animatedSprites[index].data[11] > 0 && animatedSprites[index].data[9] > 0
                                                            || animatedSprites[index].data[11] < 0 && animatedSprites[index].data[9] < 0) {
                                                        animatedSprites[index].data[9] = 0;
                                                    }
                                                    // Here the division by 1000 comes before the
                                                    // multiplication by delta, unlike the thrown case.
                                                    // Reordering the terms changes the truncation of the
                                                    // step.
                                                    int stepX = animatedSprites[index].data[6] * animatedSprites[index].data[8] / 1000 * delta;
                                                    int stepY = animatedSprites[index].data[7] * animatedSprites[index].data[8] / 1000 * delta;
                                                    int startX = animatedSprites[index].position.fx;
                                                    int startY = animatedSprites[index].position.fy;
                                                    Entity hitEntity = null;
                                                    while (true) {
                                                        boolean hit;
                                                        // With no hits left, the projectile is moved back to
                                                        // the start of this pass and put in phase 2, and no
                                                        // sweep is made.
                                                        if (hitsLeft == 0) {
                                                            animatedSprites[index].data[1] = 2;
                                                            animatedSprites[index].position.fx = startX;
                                                            animatedSprites[index].position.fy = startY;
                                                            hit = false;
                                                        } else {
                                                            // This sweep runs before the entity hit on the
                                                            // previous pass is put back below. That entity
                                                            // therefore cannot stop this sweep a second time,
                                                            // and the projectile carries on past it from the hit
                                                            // point.
                                                            hit = sweepLine(startX, startY, animatedSprites[index].position.fx + stepX,
                                                                    animatedSprites[index].position.fy + stepY, hitPoint, false, 137);
                                                        }
                                                        // restore the entity hit on the previous pass
                                                        if (hitEntity != null) {
                                                            if (hitEntity.type < 9) {
                                                                setOccupancy(hitEntity, 0, true);
                                                            } else {
                                                                reset(hitEntity, false);
                                                            }
                                                            hitEntity = null;
                                                        }
                                                        checkHit: {
                                                            if (hit) {
                                                                int tileX = toTileIndex(hitPoint[0] >> 14);
                                                                int tileY = toTileIndex(hitPoint[1] >> 14);
                                                                // Tiles without flags 136 end the flight: the sprite
                                                                // is placed there and the loop stops.
                                                                if (hasFlags(tileX, tileY, 136)) {
                                                                    startX = hitPoint[0];
                                                                    startY = hitPoint[1];
                                                                    if ((hitEntity = entityAt(tileX, tileY)) != null && bestTarget == hitEntity) {
                                                                        // A hit counts only within maxDistance of the target
                                                                        // point, with heightOffset and rangeOffset added to
                                                                        // its y.
                                                                        if (distanceSquared(startX >> 14, startY >> 14,
                                                                                animatedSprites[index].data[4] >> 14,
                                                                                (animatedSprites[index].data[5] >> 14) + heightOffset + rangeOffset)
                                                                                < maxDistance) {
                                                                            if (hitEntity.type < 9) {
                                                                                if (canSpriteAttack(index, hitEntity, kind)) {
                                                                                    // split off a copy that stays at the impact point
                                                                                    if ((animatedSprites[index].data[15] & 0x80000000) != 0) {
                                                                                        int copy;
                                                                                        // If no slot is free, the hit is dropped. Breaking
                                                                                        // out of checkHit skips the hit count and the
                                                                                        // occupancy change, and the projectile still moves
                                                                                        // its full step below.
                                                                                        if ((copy = findFreeSlot()) != -1) {
                                                                                            animatedSprites[copy].position.setSequence(animatedSprites[index].position.sequence);
                                                                                            animatedSprites[copy].position.setAnimation(animatedSprites[index].position.animation);
                                                                                            System.arraycopy(animatedSprites[index].data, 0,
                                                                                                    animatedSprites[copy].data, 0, animatedSprites[index].data.length);
                                                                                        }
                                                                                        if (copy == -1) {
                                                                                            break checkHit;
                                                                                        }
                                                                                        // The split bit is cleared only after the arraycopy,
                                                                                        // so the copy keeps bit 31. The copy is put in phase
                                                                                        // 2, which never reads that bit, and the original
                                                                                        // can split only once.
                                                                                        animatedSprites[index].data[15] &= 0x7fffffff;
                                                                                        animatedSprites[copy].position.fx = startX;
                                                                                        animatedSprites[copy].position.fy = startY;
                                                                                        animatedSprites[copy].data[1] = 2;
                                                                                        // If the copy's slot comes after index, this same
                                                                                        // loop reaches it this frame, and phase 2 adds
                                                                                        // frameDelta back. Its timer therefore starts from
                                                                                        // the copied value.
                                                                                        animatedSprites[copy].data[16] -= (int) frameDelta;
                                                                                    }
                                                                                    // A hit count of -1 is never decremented, so such a
                                                                                    // projectile never reaches the hitsLeft == 0 stop.
                                                                                    if (hitsLeft != -1) {
                                                                                        hitsLeft--;
                                                                                    }
                                                                                }
                                                                                setOccupancy(hitEntity, 1, true);
                                                                            } else {
                                                                                // For type 9 and above, an attackable entity stops
                                                                                // the projectile at the hit point. It bounces with
                                                                                // animation 8 unless bounceMode is -1, in which case
                                                                                // it is freed.
                                                                                if (canSpriteAttack(index, hitEntity, kind)) {
                                                                                    if (bounceMode != -1) {
                                                                                        animatedSprites[index].data[1] = 1;
                                                                                        animatedSprites[index].position.setAnimation(8);
                                                                                    } else {
                                                                                        animatedSprites[index].data[0] = 0;
                                                                                    }
                                                                                    animatedSprites[index].position.fx = startX;
                                                                                    animatedSprites[index].position.fy = startY;
                                                                                    break checkHit;
                                                                                }
                                                                                // A non-attackable entity is released and the sweep
                                                                                // goes on past it, to be reset on the next pass.
                                                                                releaseEntity(hitEntity);
                                                                            }
                                                                        } else {
                                                                            // A hit outside range puts the projectile in phase 2
                                                                            // instead of damaging anything.
                                                                            animatedSprites[index].data[1] = 2;
                                                                            hit = false;
                                                                        }
                                                                    } else {
                                                                        placeSprite(index, hitPoint, kind, tileX, tileY);
                                                                        hit = false;
                                                                    }
                                                                } else {
                                                                    placeSprite(index, hitPoint, kind, tileX, tileY);
                                                                    hit = false;
                                                                }
                                                            }
                                                            if (hit) {
                                                                continue;
                                                            }
                                                        }
                                                        // The hit count is written back into bits 8 to 15 of
                                                        // data[15] before any movement.
                                                        animatedSprites[index].data[15] = insertBits(animatedSprites[index].data[15], 65280, hitsLeft);
                                                        // The projectile moves only if it is still an active
                                                        // projectile in phase 0 after the sweep.
                                                        if (animatedSprites[index].data[0] == 3 && animatedSprites[index].data[1] == 0) {
                                                            animatedSprites[index].position.fx += stepX;
                                                            animatedSprites[index].position.fy += stepY;
                                                            // This range check leaves out rangeOffset, unlike
                                                            // the hit check above.
                                                            if (distanceSquared(animatedSprites[index].position.getX(), animatedSprites[index].position.getY(),
                                                                    animatedSprites[index].data[4] >> 14,
                                                                    (animatedSprites[index].data[5] >> 14) + heightOffset) >= maxDistance) {
                                                                animatedSprites[index].data[1] = 2;
                                                                break;
                                                            }
                                                            // Reaching height 0 places the sprite on the tile
                                                            // under it.
                                                            if (animatedSprites[index].data[10] <= 0) {
                                                                placeSprite(index, null, kind, toTileIndex(animatedSprites[index].position.getX()),
                                                                        toTileIndex(animatedSprites[index].position.getY()));
                                                            }
                                                        }
                                                        break;
                                                    }
                                                } else {
                                                    animatedSprites[index].data[0] = 0;
                                                }
                                                // For cell type 5, the player is alerted with 800 as
                                                // soon as the projectile leaves phase 0 or is freed.
                                                if (cellType == 5 && (animatedSprites[index].data[0] != 3 || animatedSprites[index].data[1] != 0)) {
                                                    alertEntity(player, 800);
                                                }
                                                continue;
                                            }
                                        case 1:
                                            // The split bit is cleared once 100 of frameDelta has
                                            // gathered. The slot is freed when the bounce
                                            // animation finishes.
                                            if (animatedSprites[index].data[16] < 100) {
                                                animatedSprites[index].data[16] += (int) frameDelta;
                                                if (animatedSprites[index].data[16] >= 100) {
                                                    animatedSprites[index].data[15] &= 0x7fffffff;
                                                }
                                            }
                                            if (animatedSprites[index].position.isFinished()) {
                                                animatedSprites[index].data[0] = 0;
                                            }
                                            continue;
                                        case 2:
                                            animatedSprites[index].data[16] += (int) frameDelta;
                                            if (animatedSprites[index].data[16] >= 100) {
                                                animatedSprites[index].data[0] = 0;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                            default:
                                break;
                        }
                    }
                }
            }
            for (int i = 0; i < effectQueue.length; i++) {
                if (effectQueue[i].data[1] != 0) {
                    effectQueue[i].position.update();
                    // State 1 lasts exactly one update before becoming 2. States 2, 4 and 5 end
                    // when their animation finishes.
                    switch (effectQueue[i].data[1]) {
                        case 1:
                            effectQueue[i].data[1] = 2;
                            break;
                        case 2:
                            if (effectQueue[i].position.isFinished()) {
                                effectQueue[i].data[1] = 0;
                            }
                            break;
                        case 4:
                        case 5:
                            if (effectQueue[i].position.isFinished()) {
                                effectQueue[i].data[1] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        Entity.prepareFrame();
        switch (subState) {
            case 0:
                if (Entity.stateOf(player) != -1) {
                    clearBlocking(player);
                    Entity.move(player);
                    Entity.animate(player);
                    if (dragSprite == null) {
                        if (autoMove) {
                            // look for the nearest object the player can push or pull
                            dragSprite = null;
                            Entity[] candidates = activeEntities2;
                            int playerTileX = player.position.getX() / 8;
                            int playerTileY = player.position.getY() / 8;
                            int best = -1;
                            // Only candidates whose key differs from the player's sortKey by less
                            // than 41088 can be picked.
                            int bestDistance = 41088;
                            for (int n = 0; n < entityCount; n++) {
                                if (isSelectableBuilding(candidates[n])) {
                                    int left = candidates[n].position.getX() / 8;
                                    int top = candidates[n].position.getY() / 8;
                                    int width;
                                    int height;
                                    switch (candidates[n].type) {
                                        case 9:
                                            width = getUnitTemplate(candidates[n].data[0], 6);
                                            height = getUnitTemplate(candidates[n].data[0], 7);
                                            break;
                                        case 16:
                                            width = toTileIndex(candidates[n].data[5]);
                                            height = toTileIndex(candidates[n].data[6]);
                                            break;
                                        default:
                                            width = candidates[n].data[2];
                                            height = candidates[n].data[3];
                                            break;
                                    }
                                    // Right and bottom are inclusive tile indices. For example,
                                    // width 3 at left 4 gives right 6. A width of 0 is bumped so
                                    // it still spans one tile.
                                    int right = left + width - 1;
                                    int bottom = top + height - 1;
                                    if (width == 0) {
                                        right++;
                                    }
                                    if (height == 0) {
                                        bottom++;
                                    }
                                    int pushX = 0;
                                    int pushY = 0;
                                    boolean adjacent = false;
                                    // The direction codes equal the key masks tested when dragging
                                    // (0x404, 0x900, 0x2040, 0x1010). dragDirection 2, 3, 1 and 0
                                    // pair with 1028, 2304, 8256 and 4112. Here they are compared
                                    // exactly; the marker search further down tests them as bit
                                    // masks.
                                    if (Entity.direction == 1028 && top <= playerTileY) {
                                        if (adjacent = rectInside(playerTileX, playerTileY - 1, playerTileX, playerTileY, left, top, right, bottom)) {
                                            dragDirection = 2;
                                            // A tile index is turned into pixels (<< 3, 8 px per
                                            // tile) and then into 14-bit fixed point. For example,
                                            // left = 5 gives 40 px, which is 655360.
                                            pushX = left << 3 << 14;
                                            pushY = top - 1 << 3 << 14;
                                        }
                                    } else if (Entity.direction == 2304 && bottom >= playerTileY) {
                                        if (adjacent = rectInside(playerTileX, playerTileY, playerTileX, playerTileY + 1, left, top, right, bottom)) {
                                            dragDirection = 3;
                                            pushX = left << 3 << 14;
                                            pushY = top + 1 << 3 << 14;
                                        }
                                    } else if (Entity.direction == 8256 && right >= playerTileX) {
                                        if (adjacent = rectInside(playerTileX, playerTileY, playerTileX + 1, playerTileY, left, top, right, bottom)) {
                                            dragDirection = 1;
                                            pushX = left + 1 << 3 << 14;
                                            pushY = top << 3 << 14;
                                        }
                                    } else if (Entity.direction == 4112 && left <= playerTileX
                                            && (adjacent = rectInside(playerTileX - 1, playerTileY, playerTileX, playerTileY, left, top, right, bottom))) {
                                        dragDirection = 0;
                                        pushX = left - 1 << 3 << 14;
                                        pushY = top << 3 << 14;
                                    }
                                    if (adjacent) {
                                        // The key is y*256 + x, so a difference in y outweighs any
                                        // x difference below 256. For example, y=10 and x=5 give
                                        // 2565.
                                        int key = (candidates[n].position.getY() << 8) + candidates[n].position.getX();
                                        int distance;
                                        if ((distance = absValue(player.sortKey - key)) < bestDistance) {
                                            bestDistance = distance;
                                            best = n;
                                            // dragSprite and the move target are overwritten each
                                            // time a closer candidate is found, so after the loop
                                            // they describe the best one.
                                            dragSprite = candidates[best];
                                            dragState = 0;
                                            moveTargetX = pushX;
                                            moveTargetY = pushY;
                                            holdTimer = 0;
                                            pathStartCost = getTerrain(toTileIndex(dragSprite.position.getX()), toTileIndex(dragSprite.position.getY()));
                                            pathEndCost = getTileIndex(toTileIndex(dragSprite.position.getX()), toTileIndex(dragSprite.position.getY()));
                                        }
                                    }
                                }
                            }
                            // When Entity.mode is 100, nothing is grabbed, even if a candidate was
                            // found.
                            if (best >= 0 && Entity.mode != 100) {
                                if (commandsEnabled) {
                                    clearBlocking(player);
                                    Entity.setMode(11, player);
                                }
                                dragState = 1;
                            } else {
                                dragSprite = null;
                            }
                        }
                    } else {
                        // The player's occupancy is lifted at the pre-drag position and re-applied
                        // at that same position further down, even if the drag moved the player.
                        // Only after that is the new position written back.
                        int savedX = player.position.fx;
                        int savedY = player.position.fy;
                        setOccupancy(player, 0, true);
                        switch (dragState) {
                            case 1:
                                // Drag input is taken only in these modes. In any other mode this
                                // frame's keys are ignored.
                                if (Entity.mode == 0 || Entity.mode == 1 || Entity.mode == 3 || Entity.mode == 6 || Entity.mode == 11) {
                                    Entity target = dragSprite;
                                    // A key matching dragDirection moves the grabbed object when
                                    // it can be placed and the turn is done. Any other direction
                                    // key drops the grab and turns the player that way.
                                    if ((pressedKeys & 0x404) != 0) {
                                        if (dragDirection == 2) {
                                            if (canPlace(target, true) && isTurnDone2()) {
                                                moveToTarget(target, true);
                                            }
                                        } else {
                                            cancelSelection(false);
                                            Entity.setDirection(1028);
                                        }
                                    } else if ((pressedKeys & 0x900) != 0) {
                                        if (dragDirection == 3) {
                                            if (canPlace(target, true) && isTurnDone2()) {
                                                moveToTarget(target, true);
                                            }
                                        } else {
                                            cancelSelection(false);
                                            Entity.setDirection(2304);
                                        }
                                    } else if ((pressedKeys & 0x2040) != 0) {
                                        if (dragDirection == 1) {
                                            if (canPlace(target, true) && isTurnDone2()) {
                                                moveToTarget(target, true);
                                            }
                                        } else {
                                            cancelSelection(false);
                                            Entity.setDirection(8256);
                                        }
                                    } else if ((pressedKeys & 0x1010) != 0) {
                                        if (dragDirection == 0) {
                                            if (canPlace(target, true) && isTurnDone2()) {
                                                moveToTarget(target, true);
                                            }
                                        } else {
                                            cancelSelection(false);
                                            Entity.setDirection(4112);
                                        }
                                    }
                                }
                                break;
                            case 2:
                                updateUnitMove(dragSprite);
                                break;
                            default:
                                break;
                        }
                        int newX = player.position.fx;
                        int newY = player.position.fy;
                        // Moving fx/fy back to the saved values makes setOccupancy work on the old
                        // spot. The moved position is then restored, so for this frame occupancy
                        // stays where the player started.
                        player.position.fx = savedX;
                        player.position.fy = savedY;
                        setOccupancy(player, 1, true);
                        player.position.fx = newX;
                        // Tiles are stamped for the player every subState 0 frame, whether or not
                        // a drag is active.
                        player.position.fy = newY;
                    }
                    stampTilesAt(player, 1, playerIndex);
                }
                break;
            case 1:
                scriptStep: {
                    if (!stepScript()) {
                        boolean finished = false;
                        // The script is fast-forwarded either on gateFlag or when there is a combo
                        // count and key 0x10000 is held. In both cases comboCount is reset.
                        if (gateFlag || comboCount > 0 && (heldKeys & 0x10000) != 0) {
                            comboCount = 0;
                            scriptRunning = true;
                            dirtyFlag = true;
                            dataLoaded = true;
                            int opcode;
                            // run the script until its next stop
                            do {
                                // The opcode is read before it is stepped, so the 159 instruction
                                // itself is executed before the fast-forward stops. The loop also
                                // stops early if the script finishes.
                                opcode = script[scriptPos] & 0xff;
                                finished = stepScript();
                            } while (opcode != 159 && !finished);
                            scriptRunning = false;
                            Entity.forceUpdate = true;
                            bonusFlag = true;
                            // The label is marked visited only when the skipped run reached the
                            // end of the script.
                            if (finished) {
                                markVisited(currentLabel);
                            }
                            if (gateFlag) {
                                gateFlag = false;
                                buildSave(false, 0);
                            }
                            playSound(9);
                        }
                        if (!finished) {
                            break scriptStep;
                        }
                    }
                    // The focus entity gets back animation gateX only if it is still showing
                    // gateY. Both values are then set to -1 so this runs once.
                    if (focusEntity != null && (focusEntity.type == 1 || focusEntity.type == 2) && gateX > -1 && focusEntity.position.animation == gateY) {
                        focusEntity.position.setAnimation(gateX);
                    }
                    gateX = -1;
                    gateY = -1;
                    if (focusEntity != null && (focusEntity.type == 1 || focusEntity.type == 2)) {
                        syncEntry(focusEntity.data[22]);
                    }
                    dirtyFlag = true;
                }
                if (dragSprite != null && dragState == 2) {
                    // Input is zeroed and commandsEnabled cleared just for this call, so a drag
                    // already in motion finishes during a script without reading the player's
                    // keys.
                    int savedPressed = pressedKeys;
                    int savedHeld = heldKeys;
                    pressedKeys = 0;
                    heldKeys = 0;
                    commandsEnabled = false;
                    updateUnitMove(dragSprite);
                    commandsEnabled = true;
                    pressedKeys = savedPressed;
                    heldKeys = savedHeld;
                    // If the move ended back in dragState 1, the grab is released, because no
                    // input can continue it during a script.
                    if (dragState == 1) {
                        cancelSelection(false);
                    }
                }
                break;
            case 2:
                if (activeUnit2 != null) {
                    switch (menuType) {
                        case 0:
                            if (activeUnit2.data[14] == -1) {
                                setSubState(0);
                                selectScript(activeUnit2.data[16]);
                            } else {
                                // Menu 1 waits on updateMode. On completion it ends the sequence
                                // and runs the script in data[16].
                                openMenu(tileSets, 0, activeUnit2.data[13], activeUnit2.data[14], (int[]) null, spriteSheets[6], -1);
                                menuType = 1;
                            }
                            break;
                        case 1:
                            if (updateMode()) {
                                setSubState(0);
                                selectScript(activeUnit2.data[16]);
                            }
                            break;
                        case 2:
                            if (activeUnit2.data[17] == -1) {
                                menuType = 5;
                                activeUnit2.position.setAnimation(activeUnit2.data[3]);
                                // When slot 0 is empty, the script in data[19] is started right
                                // away.
                                if (activeUnit2.data[slotToIndex(0)] == -1) {
                                    selectScript(activeUnit2.data[19]);
                                }
                            } else {
                                openMenu(tileSets, 0, activeUnit2.data[13], activeUnit2.data[17], (int[]) null, spriteSheets[6], -1);
                                menuType = 3;
                            }
                            break;
                        case 3:
                            if (updateMode()) {
                                menuType = 5;
                                activeUnit2.position.setAnimation(activeUnit2.data[3]);
                                if (activeUnit2.data[slotToIndex(0)] == -1) {
                                    selectScript(activeUnit2.data[19]);
                                }
                            }
                            break;
                        case 4:
                            openMenu(tileSets, 0, activeUnit2.data[13], activeUnit2.data[25], (int[]) null, spriteSheets[6], -1);
                            menuType = 1;
                            break;
                        case 5:
                            dirtyFlag = true;
                            // This waits for the unit's animation to finish, or for it to have
                            // none, before switching to data[4]. If data[7] is 0, the unit is
                            // released.
                            if (activeUnit2.position.sequence == null || activeUnit2.position.isFinished()) {
                                activeUnit2.position.setAnimation(activeUnit2.data[4]);
                                activeUnit2.data[20] = 0;
                                if (activeUnit2.data[7] == 0) {
                                    releaseEntity(activeUnit2);
                                }
                                menuType = 6;
                            }
                            break;
                        case 6:
                            if (refreshFlags(activeUnit2)) {
                                // find the first slot not yet handled
                                for (attackStep = 0; (activeUnit2.data[28] & 8 << attackStep) != 0 && attackStep < 6; ++attackStep) {
                                }
                                if (attackStep < 6) {
                                    int slotIndex = slotToIndex(attackStep);
                                    beginEscortPhase(activeUnit2.data[slotIndex], false);
                                    menuType = 7;
                                    break;
                                }
                            }
                            setSubState(0);
                            break;
                        case 7:
                            if (updateEscortPhase(false)) {
                                // An escort phase counts as done only when escortPhase is not 5
                                // and the turn is done. Otherwise control returns to subState 0.
                                boolean turnDone = escortPhase != 5 && isTurnDone();
                                if (turnDone) {
                                    if (buttonTargets[1] == -1) {
                                        resetWeapon();
                                    }
                                    menuType = 6;
                                    // When data[26] is 1, bit 0 is cleared instead of the slot
                                    // being marked done.
                                    if (activeUnit2.data[26] == 1) {
                                        activeUnit2.data[28] &= ~1;
                                    } else {
                                        activeUnit2.data[28] |= 8 << attackStep;
                                    }
                                    if (attackStep == 0) {
                                        setSubState(0);
                                        selectScript(activeUnit2.data[19]);
                                    }
                                } else {
                                    setSubState(0);
                                }
                            }
                            break;
                        case 11:
                            {
                                // This is attackStep >= 6, meaning every slot has been tried.
                                if (attackStep - 3 >= 3) {
                                    Entity unit = activeUnit2;
                                    for (int slot = 0; slot < 3; slot++) {
                                        int item;
                                        // A slot bit is set when the slot is empty (-1) or the
                                        // item is in stock. One item is taken only for animation
                                        // types 2 and 0.
                                        if ((item = unit.data[slot + 9]) != -1 && countItemType(item, playerIndex) <= 0) {
                                            unit.data[28] &= ~(1 << slot);
                                        } else {
                                            unit.data[28] |= 1 << slot;
                                            if (item != -1 && animationTable[item][0] == 2) {
                                                takeFromSlot(playerIndex, indexOfUnit(playerIndex, item), 1);
                                            } else if (item != -1 && animationTable[item][0] == 0) {
                                                takeFromSlot(playerIndex, indexOfUnit(playerIndex, item), 1);
                                            }
                                        }
                                    }
                                    if (activeUnit2.data[20] != 1 && activeUnit2.data[7] != 2) {
                                        if (refreshFlags(activeUnit2)) {
                                            menuType = 6;
                                        }
                                    } else if (isReady(activeUnit2)) {
                                        menuType = 2;
                                    } else if (activeUnit2.data[8] == 0) {
                                        menuType = 4;
                                    } else {
                                        menuType = 0;
                                    }
                                } else {
                                    // Only one slot is advanced per frame. An empty slot
                                    // increments attackStep and is retried on the next update.
                                    int slotIndex = slotToIndex(attackStep);
                                    int item;
                                    if ((item = activeUnit2.data[slotIndex]) != -1) {
                                        if (countItemType(item, playerIndex) > 0) {
                                            handleAction(item, 13);
                                            setState2(1);
                                            menuType = 12;
                                        } else {
                                            menuType = 0;
                                        }
                                        break;
                                    }
                                    ++attackStep;
                                }
                                break;
                            }
                        case 12:
                            if (updateCurrentState()) {
                                if (isTurnDone()) {
                                    ++attackStep;
                                    menuType = 11;
                                } else {
                                    menuType = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                updateEscortPhase(true);
                break;
            default:
                break;
        }

        // These record this frame's state for the next update.
        lastGameState = gameState;
        fadeTimer = subState;
        cameraTarget.update();
        if ((subState != 1 || (script[scriptPos] & 0xff) != 151) && !confirmed && !busy3 && gameState == 6) {
            // NPCs and objects get full updates in subStates 0 and 4, and in subState 1 only when
            // the current label's entry flag is set.
            boolean showAll = subState == 0 || subState == 4 || (subState == 1 ? entryFlags[currentLabel] : false);
            Entity.counter = 0;
            boolean changed = false;
            // changed is true only on the frame showAll flips. Only then are NPCs and objects
            // stopped.
            if (showAll != keyReady) {
                keyReady = showAll;
                changed = true;
            }
            // The player's occupancy is lifted while NPCs and objects move and is put back
            // afterwards.
            setOccupancy(player, 0, true);
            for (int i = 0; i < activeEntities.length; i++) {
                // Only entities in the current map cell (data[26], data[27]) are updated, and the
                // player is skipped.
                if (i != playerIndex && activeEntities[i].data[26] == currentX && activeEntities[i].data[27] == currentY) {
                    if (showAll) {
                        clearBlocking(activeEntities[i]);
                        Entity.updateNpc(activeEntities[i]);
                        stampTilesAt(activeEntities[i], 1, i);
                    } else {
                        if (changed) {
                            Entity.stopNpc(activeEntities[i]);
                        }
                        activeEntities[i].update();
                    }
                }
            }
            if (buildingMap != null && buildingMap[currentX] != null && buildingMap[currentX][currentY] != null) {
                for (int i = 0; i < buildingMap[currentX][currentY].length; i++) {
                    Entity building;
                    if ((building = buildingMap[currentX][currentY][i]) != null && isUnitOnScreen(building) && building.type == 3) {
                        boolean needsUpdate = Entity.needsUpdate(building);
                        if ((showAll || needsUpdate) && isOnScreen(building)) {
                            clearBlocking(building);
                            Entity.updateObject(building, true);
                            stampTilesAt(building, 6, i);
                        }
                    }
                }
            }
            for (int i = 0; i < backgroundEntities[currentX][currentY].length; i++) {
                if (isUnitOnScreen(backgroundEntities[currentX][currentY][i])) {
                    boolean needsUpdate = Entity.needsUpdate(backgroundEntities[currentX][currentY][i]);
                    if (!showAll && !needsUpdate) {
                        if (changed) {
                            Entity.stopObject(backgroundEntities[currentX][currentY][i]);
                        }
                        backgroundEntities[currentX][currentY][i].position.update();
                    } else if (backgroundEntities[currentX][currentY][i].depth != -100 && isOnScreen(backgroundEntities[currentX][currentY][i])
                            || backgroundEntities[currentX][currentY][i].type == 3 && (currentY == 6 || currentY == 3) && currentX == 0) {
                        clearBlocking(backgroundEntities[currentX][currentY][i]);
                        Entity.updateObject(backgroundEntities[currentX][currentY][i], true);
                        stampTilesAt(backgroundEntities[currentX][currentY][i], 3, i);
                    }
                }
            }
            setOccupancy(player, 1, true);
        }

        updateCamera();
        // rebuild the draw order every third frame
        if (gameState == 6 && frameCounter3 % 3 == 0) {
            Entity.queueSorted = false;
            resetQueue(false);
            for (int i = 0; i < animatedSprites.length; i++) {
                if (isUnitOnScreen(animatedSprites[i]) && animatedSprites[i].data[0] != 0 && animatedSprites[i].data[0] != 2) {
                    queueEntity(animatedSprites[i]);
                }
            }
            for (int i = 0; i < entityGrid[currentX][currentY].length; i++) {
                if (entityGrid[currentX][currentY][i].type == 22) {
                    queueEntity(entityGrid[currentX][currentY][i]);
                }
            }
            sortEntities(backSprites[currentX][currentY], backSprites[currentX][currentY].length);
            sortEntities(entryListsD[currentX][currentY], entryListsD[currentX][currentY].length);
            for (int i = 0; i < buildingMap.length; i++) {
                if (buildingMap[i] != null) {
                    for (int j = 0; j < buildingMap[i].length; j++) {
                        // Only the current cell's building list is processed, so the third
                        // argument is always true here.
                        if (buildingMap[i][j] != null && i == currentX && j == currentY) {
                            processEntities(buildingMap[i][j], buildingMap[i][j].length, i == currentX && j == currentY);
                        }
                    }
                }
            }
            processEntities(backgroundEntities[currentX][currentY], backgroundEntities[currentX][currentY].length, true);
            sortEntities(effectUnits[currentX][currentY], effectUnits[currentX][currentY].length);
            sortEntities(entityGridCopy[currentX][currentY], entityGridCopy[currentX][currentY].length);
            for (int i = 0; i < effectQueue.length; i++) {
                if (effectQueue[i].data[1] != 0 && effectQueue[i].data[2] == currentX && effectQueue[i].data[3] == currentY) {
                    queueEntity(effectQueue[i]);
                }
            }
            sortEntities(effectSprites[currentX][currentY], effectSprites[currentX][currentY].length);
            sortEntities(doors[currentX][currentY], doors[currentX][currentY].length);
            sortEntities(activeEntities, activeEntities.length);
            // The end index is inclusive. The guard avoids passing -1 when no entities are active.
            if (entityCount > 0) {
                sortByKey(activeEntities2, 0, entityCount - 1);
            }
        }

        if (subState == 0) {
            // find the nearest entity in front of the player and place the marker over it
            focusEntity = null;
            Entity[] candidates = activeEntities2;
            int playerTileX = player.position.getX() / 8;
            int playerTileY = player.position.getY() / 8;
            int best = -1;
            int bestDistance = 41088;
            for (int n = 0; n < entityCount; n++) {
                // Only candidates for which shouldSkip returns true take part.
                if (shouldSkip(candidates[n])) {
                    int left = candidates[n].position.getX() / 8;
                    int top = candidates[n].position.getY() / 8;
                    int right;
                    int bottom;
                    if (candidates[n].type < 9) {
                        int[] bounds;
                        int boundsWidth = (bounds = candidates[n].position.getBounds())[2] - bounds[0];
                        int boundsHeight;
                        // A taller-than-wide type below 9 is given a 3x3 tile box around its
                        // position. Otherwise its bounds are converted to tiles.
                        if ((boundsHeight = bounds[3] - bounds[1]) > boundsWidth) {
                            left--;
                            top--;
                            right = left + 2;
                            bottom = top + 2;
                        } else {
                            left = bounds[0] / 8;
                            top = bounds[1] / 8;
                            right = bounds[2] / 8;
                            bottom = bounds[3] / 8;
                        }
                    } else if (candidates[n].type == 14) {
                        // With data[1] at -1, a type 14 entity counts as a single tile at its
                        // centre.
                        if (candidates[n].data[1] == -1) {
                            left = (candidates[n].data[9] + (candidates[n].data[11] >> 1)) / 8;
                            top = (candidates[n].data[10] + (candidates[n].data[12] >> 1)) / 8;
                            right = left;
                            bottom = top;
                        } else {
                            left = candidates[n].data[9] / 8;
                            top = candidates[n].data[10] / 8;
                            int edgeX = candidates[n].data[9] + candidates[n].data[11];
                            int edgeY = candidates[n].data[10] + candidates[n].data[12];
                            right = edgeX / 8;
                            bottom = edgeY / 8;
                            // The far edge is rounded up to the next tile. For example, 10 + 12 =
                            // 22 gives tile 2, then 3.
                            if (edgeX % 8 != 0) {
                                right++;
                            }
                            if (edgeY % 8 != 0) {
                                bottom++;
                            }
                        }
                    } else if (candidates[n].type == 16) {
                        right = left + toTileIndex(candidates[n].data[5]) - 1;
                        bottom = top + toTileIndex(candidates[n].data[6]) - 1;
                        if (toTileIndex(candidates[n].data[5]) == 0) {
                            right++;
                        }
                        if (toTileIndex(candidates[n].data[6]) == 0) {
                            bottom++;
                        }
                    } else if (candidates[n].type == 10) {
                        int[] linked;
                        // The size comes from the linked entityGrid entry data[8], rounded up to
                        // whole tiles.
                        int extraWidth = toTileIndex((linked = entityGrid[currentX][currentY][candidates[n].data[8]].data)[2]) + (linked[2] % 8 == 0 ? 0 : 1);
                        int extraHeight = toTileIndex(linked[3]) + (linked[3] % 8 == 0 ? 0 : 1);
                        right = left + extraWidth;
                        bottom = top + extraHeight;
                    } else {
                        right = left + candidates[n].data[2] - 1;
                        bottom = top + candidates[n].data[3] - 1;
                        if (candidates[n].data[2] == 0) {
                            right++;
                        }
                        if (candidates[n].data[3] == 0) {
                            bottom++;
                        }
                    }
                    boolean inFront = false;
                    // The player's front area is three tiles across and two deep, tested here with
                    // bit masks.
                    if ((Entity.direction & 0x404) != 0 && top <= playerTileY) {
                        inFront = rectInside(playerTileX - 1, playerTileY - 1, playerTileX + 1, playerTileY, left, top, right, bottom);
                    } else if ((Entity.direction & 0x2040) != 0 && right >= playerTileX) {
                        inFront = rectInside(playerTileX, playerTileY - 1, playerTileX + 1, playerTileY + 1, left, top, right, bottom);
                    } else if ((Entity.direction & 0x900) != 0 && bottom >= playerTileY) {
                        inFront = rectInside(playerTileX - 1, playerTileY, playerTileX + 1, playerTileY + 1, left, top, right, bottom);
                    } else if ((Entity.direction & 0x1010) != 0 && left <= playerTileX) {
                        inFront = rectInside(playerTileX - 1, playerTileY - 1, playerTileX, playerTileY + 1, left, top, right, bottom);
                    }
                    if (inFront && candidates[n].type != 11) {
                        int key = candidates[n].sortKey;
                        // Placed type 14 entities are ranked by their position key, not by
                        // sortKey.
                        if (candidates[n].type == 14 && candidates[n].data[1] >= 0) {
                            key = (candidates[n].position.getY() << 8) + candidates[n].position.getX();
                        }
                        int distance;
                        if ((distance = absValue(player.sortKey - key)) < bestDistance) {
                            bestDistance = distance;
                            best = n;
                        }
                    }
                }
            }
            if (best >= 0) {
                Entity target = candidates[best];
                focusEntity = target;
                int[] bounds;
                if (target != null && target.position != null) {
                    int[] rect;
                    // With no rendered rect, the shared boundsBuffer holds a point at the
                    // position. For type 16 it is stretched by data[5] and data[6].
                    if ((rect = renderSpriteRect(target.position)) == null) {
                        (rect = boundsBuffer)[0] = rect[2] = target.position.getX();
                        rect[1] = rect[3] = target.position.getY();
                        if (target.type == 16) {
                            rect[2] += target.data[5];
                            rect[3] += target.data[6];
                        }
                    }
                    bounds = rect;
                } else {
                    bounds = null;
                }
                // The + binds tighter than >>, so this is the midpoint of left and right. For
                // example, 10 and 30 give 20.
                int centerX = bounds[0] + bounds[2] >> 1;
                int topY = bounds[1];
                int markerAnimation;
                switch (focusEntity.type) {
                    case 1:
                    case 2:
                        markerAnimation = 0;
                        break;
                    default:
                        markerAnimation = 1;
                        break;
                }
                // The marker is placed in screen pixels by subtracting the camera's fixed-point
                // offset shifted down by 14.
                sprites[1].setPosition(centerX - (cameraX >> 14), topY - (cameraY >> 14));
                // On the frame the animation changes, the marker is not advanced.
                if (sprites[1].animation != markerAnimation) {
                    sprites[1].setAnimation(markerAnimation);
                } else {
                    sprites[1].update();
                }
            }
        }

        updateSelectionTimers();
        updateTransition();
        advanceScroll();
        // allowSkip latches once processActionInput reports true.
        if (!allowSkip && processActionInput()) {
            allowSkip = true;
        }
        if (busy3) {
            dataLoaded = updateMode();
        }
        if (confirmed) {
            updateMode();
        }
        if (gameState == 6) {
            if (busy) {
                busy = false;
                // busy triggers startLevel only once, because it is cleared first.
                startLevel(difficulty, 1);
            }
            updateEntities();
            // gameState is tested again, so if it is no longer 6 after updateEntities, special
            // keys are skipped.
            if (gameState == 6) {
                applySpecialKeys(heldKeys);
                if ((heldKeys & 0x8000) != 0) {
                    // A running bonus timer returns early and skips the exit handling and the map
                    // draw for this frame.
                    if (bonusTimer > 0) {
                        return;
                    }
                    drawTileBackground(false);
                    pauseTimers();
                    resetOptions();
                }
            }
        }
        if (subState != 1 && heldKeys != 0) {
            advanceKeyMask(heldKeys);
        }
        if (exitReason != -1) {
            // With saveSlots[0] at 0, unloading waits for a key press through dirty2 on later
            // updates. Otherwise the level is unloaded now.
            if (saveSlots[0] == 0) {
                dirty2 = true;
                return;
            }
            unloadLevel(true, true, true, currentX, currentY);
            startScript(11, true);
        }
        if (gameState == 6) {
            drawScrolledMap(collisionMap2, spriteSheets[5], cameraX >> 14, cameraY >> 14, 0, 0);
        }
    }
}
