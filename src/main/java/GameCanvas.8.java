import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static int screen;
    private static boolean ready;
    static Sprite[] sprites;
    static Sprite[] panelSprites;
    private static boolean enabled = true;
    private static boolean busy = false;
    private static int[] settings = {524288, 2, 512, 128, 512};
    private static int[] defaultSettings = {524288, 2, 512, 128, 256};
    private static int counter;
    private static byte[] data;
    private static int dataOffset;
    private static short[] indices;
    private static int[] values;
    private static boolean initialized = false;
    private static int[][] presets = {{0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 80, 5, 0},
            {0, 0, 0, 0, 80, 5, 1}};
    private static boolean visible;
    private static int[] timers;
    private static InputStream input;
    private static byte[][] chunks;
    private static Player musicPlayer;
    private static byte volume;
    private static byte track;
    private static int ticks;
    private static byte[] buffer = new byte[10];
    private static short[] table = null;
    static int[] vector = new int[2];
    private static int cameraMode;
    static int cameraX;
    static int cameraY;
    private static int leadX;
    private static int leadY;
    private static Entity cameraTarget = null;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static int panTime;
    private static int panDuration;
    private static int panStartX;
    private static int panStartY;
    private static boolean cameraLocked = false;
    static short[][] actionTable;
    private static int pickupStep;
    private static Entity pickupSource = null;
    private static int pickupItem;
    static byte[][] inventorySlots = null;
    private static byte[][] slotCounts = null;
    private static byte[] stackLimits;
    private static boolean tipsEnabled;
    private static byte[] tipPending;
    static byte[][] tileFlags;
    private static short[][] collisionMap;
    static boolean itemPickedUp;
    static boolean autoRefresh;
    private static boolean pickupConfirmed;
    static Entity player;
    static int inventoryIndex;
    static int[][] characterTable;
    static int stampArgX;
    static int stampArgY;
    static int difficulty;
    private static int lastTip;
    static int[] equippedSlots;
    static boolean equipChanged;
    static long frameDelta;

    // Angle of the vector from (x1, y1) to (x2, y2) in fixed point, built from a polynomial arcsine.
    static int angleTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1 >> 14;
        int rawDy;
        // Screen y grows downward, so dy is negated to measure the angle counter-clockwise. dx is
        // whole pixels while rawDy keeps 14 fraction bits, so rawDy / dx is a slope with 14
        // fraction bits.
        int dy = (rawDy = -(y2 - y1)) >> 14;
        int angle;
        // Less than a pixel of horizontal distance counts as vertical: 1474560 is 90 << 14 and
        // 4423680 is 270 << 14.
        if (dx == 0) {
            if (dy >= 0) {
                angle = 1474560;
            } else {
                angle = 4423680;
            }
        } else {
            int slope;
            if ((slope = rawDy / dx) > 1638400) {
                slope = 1638400;
            }
            int scaled;
            // Turns the slope into a sine, tan / sqrt(1 + tan²), in 16.16 fixed point; << 2 moves
            // 14 fraction bits to 16.
            int sine = (int) (((long) (scaled = slope << 2) << 32)
                    / sqrt((int) (65536L + ((long) scaled * scaled >> 16)), false) >> 16);
            int magnitude = sine;
            boolean negative = sine < 0;
            if (negative) {
                magnitude = -sine;
            }
            // Arcsine of the magnitude in 16.16 radians; the sign is put back afterwards.
            int arc = (int) (102943L - (sqrt(65536 - magnitude, false)
                    * ((magnitude * ((magnitude * ((magnitude * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16)
                            + 102939L) >> 16));
            // >> 2 returns to 14 fraction bits and * 57 turns radians into degrees, so the angle
            // is degrees << 14.
            if ((angle = ((negative ? -arc : arc) >> 2) * 57) >= 0) {
                // A non-negative slope gets 180 << 14 when dx or dy is below zero; a negative
                // slope gets 180 << 14 left of the y axis and 360 << 14 right of it, so results
                // run from 0 up to 360 << 14.
                if (dx < 0 || dy < 0) {
                    angle += 2949120;
                }
            } else if (dx < 0) {
                angle += 2949120;
            } else {
                angle += 5898240;
            }
        }
        return angle;
    }

    // Unit vector from (x1, y1) to (x2, y2), written into the shared vector array.
    static int[] unitVector(int x1, int y1, int x2, int y2, boolean flag) {
        // The result lives in the shared vector array, so the next call overwrites it.
        vector[0] = 0;
        vector[1] = 0;
        int dx = x2 - x1 >> 14;
        int dy = y2 - y1 >> 14;
        int lengthSquared = dx * dx + dy * dy;
        int shift = 0;
        // Large squares are divided by 1024 before the root and the root multiplied by 32 after,
        // since sqrt(1024) = 32; 1,024,000 gives about 31.6, times 32 about 1012.
        if (lengthSquared > 32000) {
            if (lengthSquared < 32768000) {
                lengthSquared >>= 10;
                shift = 5;
            } else {
                // Squared distances of 32,768,000 or more (about 5724 pixels) give a zero vector.
                dx = 0;
                dy = 0;
                lengthSquared = 1;
            }
        }
        int length = sqrt(lengthSquared, true) << shift;
        vector[0] = (int) (((long) dx << 28) / length);
        vector[1] = (int) (((long) dy << 28) / length);
        return vector;
    }

    private static void focusOn(Entity target) {
        if (target != null) {
            cameraTarget = target;
            updateTargetOffset();
            cameraMode = 1;
        }
    }

    /**
     * Eases from the current camera to the target over duration units of frameDelta (mode 0);
     * focusOn follows directly (mode 1).
     */
    private static void panTo(Entity target, int duration) {
        if (target != null) {
            cameraTarget = target;
            panDuration = duration;
            panTime = 0;
            panStartX = cameraX;
            panStartY = cameraY;
            updateTargetOffset();
            cameraMode = 0;
        }
    }

    /**
     * For types 0 to 2 the offset runs from the body origin to the middle of its bounds, so the
     * camera centers on the bounds: x at 100 with bounds 90 to 130 gives (100 - 90 - 20) << 14,
     * i.e. -10 << 14.
     */
    private static void updateTargetOffset() {
        if (cameraTarget != null) {
            if (cameraTarget.type == 0 || cameraTarget.type == 1 || cameraTarget.type == 2) {
                int[] bounds = cameraTarget.body.bounds();
                targetOffsetX = (cameraTarget.body.x >> 14) - bounds[0] - (bounds[2] - bounds[0] >> 1) << 14;
                targetOffsetY = (cameraTarget.body.y >> 14) - bounds[1] - (bounds[3] - bounds[1] >> 1) << 14;
                return;
            }
            targetOffsetX = 0;
            targetOffsetY = 0;
        }
    }

    private static void updateCamera() {
        // While locked the camera moves only on screen 2.
        if (cameraLocked && screen != 2) {
            return;
        }
        if (cameraTarget == null) {
            cameraTarget = player;
        }
        if (cameraTarget != null) {
            int maxLeadX = 311296;
            int maxLeadY = 393216;
            int stepX = 0;
            int stepY = 0;
            int previousX = cameraX + (leadX + targetOffsetX);
            int previousY = cameraY + (leadY + targetOffsetY);
            // Centers the target in a 128 by 160 view: 1048576 is 64 << 14 and 1310720 is 80 <<
            // 14.
            cameraX = cameraTarget.body.x - 1048576;
            cameraY = cameraTarget.body.y - 1310720;
            int delta = (int) frameDelta;
            // Speeds are per 70 units of frameDelta: a delta of 35 moves half of 13107.
            int speedX = 10376;
            int speedY = 13107;
            modes: switch (cameraMode) {
                case 0:
                    cameraX -= targetOffsetX;
                    cameraY -= targetOffsetY;
                    cameraX += targetOffsetX;
                    cameraY += targetOffsetY;
                    // The jump from last frame's anchor to the new one is pushed into the lead, so
                    // the view stays put and then eases toward the target by the pan step.
                    leadX += cameraX - previousX;
                    leadY += cameraY - previousY;
                    if (panTime >= 0 && panTime < panDuration) {
                        int remaining = panDuration - panTime > 0 ? panDuration - panTime : 1;
                        int distanceX;
                        // Distances above 131071 are divided before the shift, because 131072 <<
                        // 14 reaches 2^31 and overflows an int; smaller ones shift first to keep
                        // the fraction.
                        if ((distanceX = (abs(panStartX - cameraX + targetOffsetX) >> 14) * delta) > 131071) {
                            stepX = distanceX / remaining << 14;
                        } else {
                            stepX = (distanceX << 14) / remaining;
                        }
                        int distanceY;
                        if ((distanceY = (abs(panStartY - cameraY + targetOffsetY) >> 14) * delta) > 131071) {
                            stepY = distanceY / remaining << 14;
                        } else {
                            stepY = (distanceY << 14) / remaining;
                        }
                    } else {
                        // Once the pan time is used up the step equals the whole lead, so what is
                        // left closes in one frame.
                        stepX = abs(leadX);
                        stepY = abs(leadY);
                    }
                    panTime += delta;
                    if (leadX == 0 && leadY == 0 || panTime >= panDuration) {
                        cameraMode = 1;
                    }
                    break;
                case 1:
                    if (cameraTarget == player) {
                        switch (Entity.playerState) {
                            case 3:
                                // In state 3 a held direction grows the lead on that axis, up to
                                // 19 << 14 across and 24 << 14 down, and leaves its step at 0;
                                // break modes skips the default speeds.
                                if ((Entity.keys & 0x404) != 0) {
                                    if (abs(leadY += delta * 13107 / 70) > maxLeadY) {
                                        leadY = maxLeadY;
                                    }
                                } else if ((Entity.keys & 0x900) != 0) {
                                    if (abs(leadY -= delta * 13107 / 70) > maxLeadY) {
                                        leadY = -maxLeadY;
                                    }
                                } else {
                                    stepY = delta * 13107 / 70;
                                }
                                if ((Entity.keys & 0x2040) != 0) {
                                    if (abs(leadX -= delta * 10376 / 70) > maxLeadX) {
                                        leadX = -maxLeadX;
                                    }
                                    break modes;
                                }
                                if ((Entity.keys & 0x1010) != 0) {
                                    if (abs(leadX += delta * 10376 / 70) > maxLeadX) {
                                        leadX = maxLeadX;
                                    }
                                    break modes;
                                }
                                stepX = delta * 10376 / 70;
                                break modes;
                            case 6:
                            case 7:
                                speedX = 31129;
                                speedY = 31129;
                                break;
                            default:
                                break;
                        }
                        stepY = speedY * delta / 70;
                        stepX = speedX * delta / 70;
                        break;
                    }
                    // Any target but the player keeps no lead.
                    leadX = 0;
                    leadY = 0;
                    break;
                default:
                    break;
            }
            // Lead the camera in the direction the player is pressing.
            int goalY = 0;
            if (cameraTarget == player) {
                if ((Entity.keys & 0x900) != 0) {
                    goalY = -130912;
                } else if ((Entity.keys & 0x404) != 0) {
                    goalY = 131072;
                }
            }
            int goalX = 0;
            if (cameraTarget == player) {
                if ((Entity.keys & 0x2040) != 0) {
                    goalX = -98176;
                } else if ((Entity.keys & 0x1010) != 0) {
                    goalX = 98304;
                }
            }
            // The lead moves toward the goal by the step and stops exactly on it.
            if (leadY > goalY) {
                leadY = leadY - stepY > goalY ? leadY - stepY : goalY;
            }
            if (leadY < goalY) {
                leadY = leadY + stepY < goalY ? leadY + stepY : goalY;
            }
            if (leadX > goalX) {
                leadX = leadX - stepX > goalX ? leadX - stepX : goalX;
            }
            if (leadX < goalX) {
                leadX = leadX + stepX < goalX ? leadX + stepX : goalX;
            }
            cameraX -= leadX + targetOffsetX;
            cameraY -= leadY + targetOffsetY;
            if (cameraX < 0) {
                cameraX = 0;
            }
            // 2097152 is the 128-pixel view width << 14, and 2621440 below is 160 << 14; both keep
            // the view inside the map.
            if (cameraX + 2097152 > mapWidth() << 14) {
                cameraX = mapWidth() - 128 << 14;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY + 2621440 > mapHeight() << 14) {
                cameraY = mapHeight() - 160 << 14;
            }
        }
    }

    // With commit false only checks whether the items fit; returns the slot used or -1.
    private static int addToInventory(int inventory, int item, int count, boolean commit) {
        int slot = -1;
        // Committing first runs a dry pass and returns -1 untouched if the items don't all fit, so
        // adding is all-or-nothing.
        if (commit && (slot = addToInventory(inventory, item, count, false)) < 0) {
            return slot;
        }
        boolean fromEnd = actionTable[item][0] == 6 || actionTable[item][0] == 4;
        if (inventory >= 0 && inventory < inventorySlots.length) {
            short group = actionTable[item][17];
            // First pass tops up stacks of the same group (column 17), so different item ids in
            // one group share a stack and the slot keeps its first id.
            for (int i = 0; count > 0 && i < inventorySlots[inventory].length; i++) {
                int index = i;
                if (fromEnd) {
                    index = inventorySlots[inventory].length - 1 - i;
                }
                if (inventorySlots[inventory][index] != -1
                        && actionTable[inventorySlots[inventory][index]][17] == group
                        && slotCounts[inventory][index] < stackLimits[group]) {
                    slot = index;
                    int added = count;
                    if (slotCounts[inventory][index] + added > stackLimits[group]) {
                        added = stackLimits[group] - slotCounts[inventory][index];
                    }
                    if (commit) {
                        slotCounts[inventory][index] += added;
                    }
                    count -= added;
                }
            }
            // A count of 0 returns here with slot still -1, which reads as "does not fit".
            if (count == 0) {
                return slot;
            }
            // Second pass opens empty slots of at most stackLimits[group] each; e.g. 25 items with
            // a limit of 10 take slots of 10, 10 and 5.
            for (int i = 0; i < inventorySlots[inventory].length; i++) {
                int index = i;
                if (fromEnd) {
                    index = inventorySlots[inventory].length - 1 - i;
                }
                if (inventorySlots[inventory][index] == -1) {
                    int added = count;
                    if (count > stackLimits[group]) {
                        added = stackLimits[group];
                    }
                    if (commit) {
                        inventorySlots[inventory][index] = (byte) item;
                        slotCounts[inventory][index] = (byte) added;
                    }
                    if ((count -= added) == 0) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Counts by group, so items sharing column 17 add up; an inventory index past the end gives 0.
     */
    private static int countItem(int item, int inventory) {
        short group = actionTable[item][17];
        int total = 0;
        if (inventory < inventorySlots.length) {
            for (int i = 0; i < inventorySlots[inventory].length; i++) {
                if (inventorySlots[inventory][i] != -1 && group == actionTable[inventorySlots[inventory][i]][17]) {
                    total += slotCounts[inventory][i];
                }
            }
        }
        return total;
    }

    /**
     * Matches the exact item id, unlike the group counting; first slot or -1.
     */
    private static int findSlot(int inventory, int item) {
        if (inventory < inventorySlots.length) {
            for (int i = 0; i < inventorySlots[inventory].length; i++) {
                if (inventorySlots[inventory][i] == item) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Takes at most what the slot holds and marks it empty (-1) at zero; slot -1 removes nothing.
     */
    private static int removeFromSlot(int inventory, int slot, int count) {
        if (slot != -1) {
            int removed = count;
            if (count > slotCounts[inventory][slot]) {
                removed = slotCounts[inventory][slot];
            }
            slotCounts[inventory][slot] -= removed;
            if (slotCounts[inventory][slot] == 0) {
                inventorySlots[inventory][slot] = -1;
            }
            return removed;
        }
        return 0;
    }

    static int findValuableSlot(int inventory, int reserved) {
        for (int i = 0; i < inventorySlots[inventory].length; i++) {
            if (inventorySlots[inventory][i] != -1 && actionTable[inventorySlots[inventory][i]][0] == 7) {
                return i;
            }
        }
        return -1;
    }

    static void drawItemEntity(Graphics graphics, Entity entity) {
        int item = entity.params[0];
        if (actionTable[item][2] >= 0) {
            entity.body.paint(graphics);
        }
    }

    // A slot of -1 takes the items from every slot of the same group.
    static int removeItem(int item, int count, int inventory, int slot) {
        int removed = 0;
        if (slot == -1) {
            short group = actionTable[item][17];
            for (int i = 0; count - removed > 0 && i < inventorySlots[inventory].length; i++) {
                if (inventorySlots[inventory][i] != -1 && group == actionTable[inventorySlots[inventory][i]][17]) {
                    removed += removeFromSlot(inventory, i, count - removed);
                }
            }
        } else {
            removed = removeFromSlot(inventory, slot, count);
        }
        // Types 4 and 6 still leave the slots but report nothing removed. Type 7 pays column 10
        // per item removed; type 10 adds as many of item column 11 to the same inventory, which
        // adds nothing if they don't fit.
        switch (actionTable[item][0]) {
            case 4:
                removed = 0;
                break;
            case 6:
                removed = 0;
                break;
            case 7:
                addFunds(removed * actionTable[item][10]);
                break;
            case 10:
                {
                    addToInventory(inventory, actionTable[item][11], removed, true);
                    break;
                }
            default:
                break;
        }
        // Column 16 changes by the reported amount, not by what left the slots.
        actionTable[item][16] -= removed;
        return removed;
    }

    private static boolean giveItem(int item, boolean checkEquip, boolean equipNow, int count) {
        boolean added = false;
        if (item != -1) {
            // A count of -1 means the default amount: column 10 for types 4, 5 and 6, doubled for
            // type 5 at difficulty 0 (3 becomes 6), otherwise 1.
            if (count == -1) {
                int amount = 1;
                switch (actionTable[item][0]) {
                    case 4:
                    case 6:
                        amount = actionTable[item][10];
                        break;
                    case 5:
                        amount = actionTable[item][10];
                        if (difficulty == 0) {
                            amount <<= 1;
                        }
                        break;
                    default:
                        break;
                }
                count = amount;
            }
            // Type 11 items are never stored, so giveItem returns false for them.
            if (actionTable[item][0] != 11 && addToInventory(inventoryIndex, item, count, true) >= 0) {
                if (checkEquip) {
                    switch (actionTable[item][0]) {
                        case 4:
                        case 6:
                            if (equippedSlots[1] == -1) {
                                if (equipNow) {
                                    autoEquip();
                                    break;
                                }
                                if (selectedItem() != equippedSlots[1]) {
                                    equipChanged = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                actionTable[item][16] += count;
                added = true;
            }
        }
        return added;
    }

    private static boolean pickUp(int item, int tip, int count, Entity source) {
        if (giveItem(item, true, false, count)) {
            if (source != null) {
                source.params[8] = 0;
            }
            if (tipsEnabled) {
                // The first item of each type shows its own tip once.
                if (tipPending[actionTable[item][0]] == 0) {
                    showTip(actionTable[item][1]);
                    actionTable[item][1] = -1;
                    // Clearing the item's tip and marking its type keeps the first-pickup tip from
                    // showing again.
                    tipPending[actionTable[item][0]] = -1;
                    lastTip = tip;
                } else if (tip >= 0) {
                    showTip(tip);
                }
            }
            switch (actionTable[item][0]) {
                case 0:
                case 1:
                case 2:
                    {
                        playSound(28, 1);
                        break;
                    }
                default:
                    {
                        playSound(8, 1);
                        break;
                    }
            }
            return true;
        }
        return false;
    }

    private static boolean canCarry(Entity entity, int item) {
        if (item != -1) {
            short weight = actionTable[item][15];
            int limit = characterTable[entity.params[4]][6];
            // Fits when weight and limit share a sign and weight is no further from zero; weight 0
            // always fits, weight -3 fits limit -5 but not limit 5.
            if (weight >= 0 && weight <= limit || weight <= 0 && weight >= limit) {
                return true;
            }
            return false;
        }
        return false;
    }

    static void beginPickup(Entity source) {
        pickupSource = source;
        // params[8] stays 2 until pickUp succeeds and clears it.
        source.params[8] = 2;
        startPickup(pickupSource.params[0], true);
    }

    /**
     * Centers the sprites[9] frame in the width by height box; item -1 draws nothing.
     */
    private static void drawItemIcon(Graphics graphics, int item, int x, int y, int width, int height, boolean selected,
            boolean greyed, boolean withCount, boolean withFrame) {
        if (item != -1) {
            int[] bounds;
            int frameWidth = (bounds = frameBounds(sprites[9], actionTable[item][4]))[2] - bounds[0];
            int frameHeight = bounds[3] - bounds[1];
            sprites[9].drawFrame(graphics, actionTable[item][4], x + (width - frameWidth >> 1),
                    y + (height - frameHeight >> 1), 0);
        }
    }

    private static void startPickup(int item, boolean changeScreen) {
        pickupItem = item;
        if (canCarry(player, item)) {
            // A source with params[6] set opens its panel first (step 0); otherwise the item shows
            // at once (step 1).
            if (pickupSource != null && pickupSource.params[6] != -1) {
                openPanel(panelSprites, 0, pickupSource.params[5], pickupSource.params[6], null, sprites[6],
                        player.params[4]);
                pickupStep = 0;
            } else {
                showItem(pickupItem, 12);
                pickupStep = 1;
            }
            if (changeScreen) {
                setScreen(screen, 3);
                return;
            }
        } else {
            // When the item can't be carried only the character's tip shows; pickupStep and the
            // screen are left as they were.
            showTip(characterTable[player.params[4]][7]);
        }
    }

    /**
     * Step 0 waits for the panel, step 1 takes the item, steps 4 and 5 show an item that could not
     * be stored. Returns true once finished, taken or not.
     */
    private static boolean updatePickup(boolean manageScreen) {
        int result = 0;
        switch (pickupStep) {
            case 0:
                if (panelReady()) {
                    showItem(pickupItem, 12);
                    pickupStep = 1;
                }
                break;
            case 1:
                pickupConfirmed = true;
                if (autoRefresh) {
                    Entity.refreshNeeded = true;
                }
                if (pickupConfirmed) {
                    if (manageScreen) {
                        setScreen(screen, 0);
                    }
                    boolean taken;
                    if (pickupSource != null) {
                        // Without a source the default amount is given; on success the source's
                        // params[1] becomes -1 and pickupSource is cleared.
                        if (pickUp(pickupItem, pickupSource.params[3], pickupSource.params[16], pickupSource)) {
                            pickupSource.params[1] = -1;
                            pickupSource = null;
                            taken = true;
                        } else {
                            taken = false;
                        }
                    } else {
                        taken = pickUp(pickupItem, -1, -1, null);
                    }
                    if (taken) {
                        itemPickedUp = true;
                        result = 3;
                        break;
                    }
                    if (manageScreen) {
                        closeDialog();
                    }
                    showItem(pickupItem, 20);
                    pickupStep = 4;
                    break;
                }
                if (manageScreen) {
                    setScreen(screen, 0);
                }
                result = 2;
                break;
            case 4:
                if (animationDone()) {
                    showItem(pickupItem, 12);
                    refreshPanel(1);
                    refreshPanel(3);
                    pickupStep = 5;
                }
                break;
            case 5:
                if (animationDone()) {
                    if (manageScreen) {
                        setScreen(screen, 0);
                    }
                    result = 2;
                }
                break;
            default:
                break;
        }
        if ((result & 2) != 0) {
            return true;
        }
        return false;
    }

    private static byte[][] buildTileFlags(short[][] tiles, byte[] tileTypes) {
        // The width comes from the first row, so no row may be longer than tiles[0].
        byte[][] flags = new byte[tiles.length][tiles[0].length];
        for (int row = 0; row < tiles.length; row++) {
            for (int column = 0; column < tiles[row].length; column++) {
                // Negative tile ids are rewritten to 0 in the caller's array too.
                if (tiles[row][column] < 0) {
                    tiles[row][column] = 0;
                }
                int flag;
                // Tile type 4 gives flag 2, 6 gives 68 (0x44), 12 gives 1, anything else 0.
                switch (tileTypes[tiles[row][column] & 0xffff]) {
                    case 0:
                        flag = 0;
                        break;
                    case 4:
                        flag = 2;
                        break;
                    case 6:
                        flag = 68;
                        break;
                    case 12:
                        flag = 1;
                        break;
                    default:
                        flag = 0;
                        break;
                }
                flags[row][column] = (byte) flag;
            }
        }
        return flags;
    }

    private static void markTile(int row, int column, int unused) {
        // Rows and columns outside the flag grid are ignored.
        if (tileFlags != null && row < tileFlags.length && row >= 0 && column < tileFlags[row].length && column >= 0
                && (tileFlags[row][column] & 0x44) != 1) {
            tileFlags[row][column] |= 0x40;
        }
    }

    // Writes the kind (low 3 bits) and value (next 13 bits) into every 8-pixel cell the entity covers.
    private static void stampCollision(Entity entity, int kind, int value, int argX, int argY, boolean encode) {
        if (collisionMap != null) {
            // Cells are 8 pixels; pixel 37 lands in cell 4.
            int tileX = (entity.body.x >> 14) / 8;
            int tileY = (entity.body.y >> 14) / 8;
            int width = 1;
            int height = 1;
            if (entity.type >= 9) {
                switch (entity.type) {
                    case 9:
                        if (entity.params[5] != 0) {
                            // Type 9 rounds to the nearest cell by adding half a cell and takes
                            // its size in cells from item attributes 6 and 7; with params[5] == 0
                            // it stamps nothing.
                            tileX = ((entity.body.x >> 14) + 4) / 8;
                            tileY = ((entity.body.y >> 14) + 4) / 8;
                            width = itemAttribute(entity.params[0], 6);
                            height = itemAttribute(entity.params[0], 7);
                            break;
                        }
                        return;
                    case 16:
                        {
                            // Type 16 gives its size in pixels, cut to whole cells: 20 pixels
                            // covers 2.
                            width = entity.params[5] / 8;
                            height = entity.params[6] / 8;
                            break;
                        }
                    default:
                        width = entity.params[2];
                        height = entity.params[3];
                        break;
                }
            } else {
                switch (entity.type) {
                    case 1:
                        if (encode) {
                            // Only type 1 with encode packs argX and argY into the value;
                            // stampEntity passes encode false.
                            value |= setField(setField(0, 7168, argX), 896, argY);
                        }
                        break;
                    case 3:
                        if (!Entity.isPlaced(entity)) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            for (int x = tileX; x < tileX + width; x++) {
                for (int y = tileY; y < tileY + height; y++) {
                    // The map is indexed [x][y]; cells off the map are skipped, so an entity
                    // partly outside still stamps the rest.
                    if (x >= 0 && x < collisionMap.length && y >= 0 && y < collisionMap[x].length) {
                        collisionMap[x][y] &= ~0xffff;
                        collisionMap[x][y] |= kind & 7;
                        // Only 13 bits of value survive: 8193 is stored as 1.
                        collisionMap[x][y] |= value << 3 & 0xfff8;
                    }
                }
            }
        }
    }

    private static void stampEntity(Entity entity, int kind, int value) {
        stampCollision(entity, kind, value, stampArgX, stampArgY, false);
    }
}
