import javax.microedition.lcdui.Graphics;

/**
 * A game object: an actor, building, door, trigger or other level object, with its animation
 * instance and its attribute array.
 */
final class Entity {
	int type;
	int[] attributes;
	Position position;
	int id;
	int sortKey;
	int status;
	int health;
	static int mode;
	static int direction;
	static int forcedDirection;
	static boolean inputEnabled = true;
	static boolean pendingUpdate;
	static int busyCount;
	static int count;
	static int globalState;
	static boolean redraw;
	static boolean stepBlocked;
	static boolean reloaded;
	static boolean queueSorted;
	static boolean showTips;
	static Entity selected;
	static int selectedIndex;
	static int lastSlot;
	static boolean highlightEnabled;
	static boolean counterVisible;
	static int counterValue;
	static boolean hitConfirmed;
	static boolean targetBelow;
	/** The attribute slot of an actor's facing key mask, for actors other than the player. */
	static final int FACING = 30;
	/** The attribute slot of an actor's stage: 2 while it follows another. */
	static final int STAGE = 31;
	/** The attribute slot of a creature's strike timer, in milliseconds. */
	static final int TIMER = 32;
	/** The action an actor dies with, after the four facings of each pose. */
	static final int DEATH = 16;
	/** Walking speed: fixed-point units per millisecond, 50 pixels a second. */
	private static final int SPEED = (50 << 14) / 1000;
	/** The direction keys and the diagonals 1, 3, 7 and 9. */
	private static final int DIRECTION_KEYS = 0x404 | 0x900 | 0x1010 | 0x2040 | 2 | 8 | 128 | 512;
	/**
	 * Indexed by facing 0 up, 1 down, 2 left, 3 right, the same order directionFromMask returns.
	 */
	private static final int[] MASKS = {0x404, 0x900, 0x1010, 0x2040};
	/**
	 * One array shared by getAnchorPoint and getCenter: a caller must read it before the next call
	 * to either.
	 */
	private static final int[] center = new int[2];
	/** Whether the last step moved its entity. */
	private static boolean moved;

	Entity(int type, int[] attributes) {
		this(null, -1, type, attributes);
	}

	Entity(int id, int type, int x, int y, int[] attributes) {
		this(new Position(null, x, y, null), id, type, attributes);
		// x and y are in pixels here; the Position shifts them into fixed point.
		if (type == 3) {
			// A creature starts with the hit points of its node, column 2.
			health = GameCanvas.getNodeValue(attributes[0], 2);
			// A new creature faces down.
			attributes[FACING] = 0x900;
		}
	}

	Entity(Position position, int id, int type, int[] attributes) {
		this.position = position == null ? new Position(null, 0, 0, null) : position;
		this.id = id;
		this.type = type;
		this.attributes = attributes;
		// Row first, then column, in pixels. Rows stay apart only while x is below 256 pixels,
		// because x is added to y << 8.
		sortKey = (this.position.y >> 14 << 8) + (this.position.x >> 14);
	}

	/**
	 * The key mask e faces: the player's direction, or the facing slot of another actor.
	 */
	private static int facingMask(Entity e) {
		return e == GameCanvas.player ? direction : e.attributes[FACING];
	}

	/**
	 * The per-frame update of a room object: its animation plays on, and a zone trigger (20) that
	 * is armed (state 0) runs its script when the player in free play steps into it.
	 */
	void update() {
		// A released entity has no position; update and draw both skip it.
		if (position != null) {
			position.update();
		}
		if (type == 20 && attributes[0] == 0 && GameCanvas.subState == 0 && contains(GameCanvas.player.position)) {
			GameCanvas.selectScript(attributes[1]);
		}
	}

	/**
	 * Whether p stands in this object's zone: attributes 2 and 3 give its size in pixels.
	 */
	private boolean contains(Position p) {
		// The arithmetic shift floors, so a point even a fraction left of or above the origin
		// gives -1 and is outside the zone.
		int dx = (p.x - position.x) >> 14;
		int dy = (p.y - position.y) >> 14;
		return dx >= 0 && dy >= 0 && dx < attributes[2] && dy < attributes[3];
	}

	/**
	 * Draws the object where the camera shows it; actors and creatures in the colours of their
	 * layer.
	 */
	void draw(Graphics g, boolean world) {
		// Pooled shots and blasts start with a position but no sprite, and draw nothing until one
		// is set.
		if (position == null || position.sprite == null) {
			return;
		}
		if (type >= 0 && type <= 3) {
			position.sprite.setPalette(attributes[2]);
		}
		// The position is moved into screen space only for the draw and moved back after, so the
		// helpers called here see screen coordinates. The camera is in fixed point, like the
		// position.
		position.x -= GameCanvas.cameraX;
		position.y -= GameCanvas.cameraY;
		if (type == -100) {
			GameCanvas.drawUnit(g, this);
		} else if (type == 14) {
			GameCanvas.drawItemEntity(g, this);
		} else {
			position.draw(g);
		}
		position.x += GameCanvas.cameraX;
		position.y += GameCanvas.cameraY;
	}

	void release() {
		if (position != null) {
			position.sprite = null;
		}
		position = null;
		attributes = null;
	}

	void setSprite(Sprite gfx) {
		position.setSprite(gfx);
	}

	/**
	 * An actor's attributes are its arguments, with its room in 26 and 27 and the default weapon
	 * (-2) in 28 unless given; slots FACING and STAGE hold the facing and the stage of an actor
	 * that is not the player.
	 */
	static int[] actorArgs(int[] args, int area, int room) {
		// At least TIMER + 1 slots, so slots 26 to 32 exist whatever the number of arguments.
		int[] attributes = new int[Math.max(args.length, TIMER + 1)];
		System.arraycopy(args, 0, attributes, 0, args.length);
		// A list of 28 or fewer arguments gives no slot 28, so the default weapon goes in.
		if (args.length <= 28) {
			attributes[28] = -2;
		}
		attributes[26] = area;
		attributes[27] = room;
		attributes[FACING] = 0x900;
		return attributes;
	}

	static void initBuildingArgs(int[] attributes) {
		// No keyframe entry drives the building yet.
		attributes[22] = -1;
	}

	/**
	 * A creature's attributes are its arguments, with room for its facing and its timer.
	 */
	static int[] backgroundArgs(int[] args) {
		int[] attributes = new int[Math.max(args.length, TIMER + 1)];
		System.arraycopy(args, 0, attributes, 0, args.length);
		return attributes;
	}

	/**
	 * A template object: 0 its template, 4 present (0), 5 its value.
	 */
	static int[] effectArgs(int[] args) {
		// At least 6 slots, so slots 4 and 5 exist even for short argument lists.
		int[] attributes = new int[Math.max(args.length, 6)];
		System.arraycopy(args, 0, attributes, 0, args.length);
		attributes[4] = 0;
		return attributes;
	}

	/**
	 * The tile object of a switch: its sheet key and sub from arguments 6 and 7, its size in
	 * tiles, and in 8 the index of its switch in the room's grid list.
	 */
	static Entity createTile(int x, int y, int[] args, int gridIndex) {
		int[] attributes = new int[9];
		attributes[0] = args[6];
		attributes[1] = args[7];
		// Pixel size rounded up to whole 8-pixel tiles: 20 pixels gives 3 tiles, 16 gives 2.
		attributes[2] = (args[2] + 7) / 8;
		attributes[3] = (args[3] + 7) / 8;
		attributes[8] = gridIndex;
		return new Entity(-1, 10, x, y, attributes);
	}

	/**
	 * A trigger's state outlives its room without a table of its own: the loader builds the
	 * triggers of every room it enters and keeps them for the level.
	 */
	static void registerTrigger(int[] args) {
	}

	static void resetTables() {
		selected = null;
		mode = 0;
		direction = 0x900;
	}

	/**
	 * After the objects exist: the pools of shots and thrown objects and of blasts.
	 */
	static void finishLoad() {
		// Pool entities have no id (-1) and a position at 0, 0 until they are placed.
		GameCanvas.animatedSprites = new Entity[8];
		for (int i = 0; i < GameCanvas.animatedSprites.length; i++) {
			GameCanvas.animatedSprites[i] = new Entity(-100, new int[17]);
		}
		GameCanvas.effectQueue = new Entity[20];
		for (int i = 0; i < GameCanvas.effectQueue.length; i++) {
			GameCanvas.effectQueue[i] = new Entity(-200, new int[4]);
		}
	}

	static void prepareFrame() {
		// Cleared every frame before any step, so it only ever tells of the current frame's step.
		stepBlocked = false;
		if (pendingUpdate || redraw) {
			pendingUpdate = false;
			redraw = false;
			refreshView(0, GameCanvas.player);
		}
	}

	/**
	 * The control mode of e, or -1 while it cannot be controlled (dead).
	 */
	static int stateOf(Entity e) {
		return mode == 666 ? -1 : mode;
	}

	/**
	 * Moves e one frame in the direction of the held keys, each axis on its own so that it slides
	 * along walls. Returns true when it did not move; stepBlocked tells that only something that
	 * may move away stopped it.
	 */
	static boolean step(Entity e) {
		// With input off the player gets no keys and stays where it is; other actors always read
		// the held keys.
		int keys = e == GameCanvas.player && !inputEnabled ? 0 : GameCanvas.keysHeld;
		moved = false;
		// act runs first, so the mode it sets is the one tested below in this same step.
		if (e == GameCanvas.player && inputEnabled && GameCanvas.subState == 0 && (mode <= 9 || mode == 100)) {
			act(e);
		}
		if (mode == 12) {
			// Pushing, the player keeps its hold on the object as it slides.
			GameCanvas.setTargetOffset(e, false);
			// false reports the entity as moved, so callers do not treat a push as being stuck.
			return false;
		}
		if ((keys & DIRECTION_KEYS) == 0 || mode == 11) {
			return true;
		}
		int mask = GameCanvas.indexToKeyMask(GameCanvas.flagsToDirection(keys));
		if (e == GameCanvas.player) {
			direction = mask;
		} else {
			e.attributes[FACING] = mask;
		}
		// The product is taken in int: frameDelta must stay below about 2.6 million milliseconds
		// for it not to overflow.
		int distance = (int) GameCanvas.frameDelta * SPEED;
		int dx = (mask & 0x2040) != 0 ? distance : (mask & 0x1010) != 0 ? -distance : 0;
		int dy = (mask & 0x900) != 0 ? distance : (mask & 0x404) != 0 ? -distance : 0;
		if (dx != 0 && dy != 0) {
			// 181 / 256 is about 0.707, so a diagonal step covers the same distance as a straight
			// one: 2048 becomes 1448 on each axis.
			dx = dx * 181 >> 8;
			dy = dy * 181 >> 8;
		}
		int x = e.position.x;
		int y = e.position.y;
		// x is tried at the old y and y at the x just taken, so a blocked axis does not stop the
		// other one and the entity slides along a wall.
		if (dx != 0 && !isBlocked(x + dx >> 14, y >> 14)) {
			e.position.x += dx;
		}
		if (dy != 0 && !isBlocked(e.position.x >> 14, y + dy >> 14)) {
			e.position.y += dy;
		}
		moved = e.position.x != x || e.position.y != y;
		if (!moved) {
			// The cell tested is the one the full step aimed at, both axes applied, even if only
			// one of them was blocked.
			int tx = (x + dx >> 14) / 8;
			int ty = (y + dy >> 14) / 8;
			stepBlocked = (GameCanvas.getOccupancy(tx, ty) & 12) != 0;
		}
		return !moved;
	}

	/**
	 * The player's keys: confirm at the marked object picks it up or opens it; * takes the
	 * previous weapon it carries, fire (or 5) aims at the nearest target in its facing and fires,
	 * 0 reloads, the right soft key cycles the targets.
	 * With a target in sight the player aims (mode 6); a charging weapon (kind 4) charges while
	 * fire is held (mode 9).
	 */
	private static void act(Entity e) {
		Entity focus = GameCanvas.focusEntity;
		// The same key is also fire; returning here stops a confirm at the marker from also
		// firing.
		if (focus != null && (GameCanvas.keysPressed & 0x4020) != 0) {
			// Confirm at what the marker shows: an item on the ground is picked up, an object
			// holding or wanting items opens, a character or an object talks.
			if (focus.type == 14) {
				GameCanvas.beginPickup(focus);
			} else if (focus.type == 16) {
				GameCanvas.selectTarget(focus);
			} else if (focus.type <= 1) {
				GameCanvas.selectFrame(0);
			}
			return;
		}
		GameCanvas.stepPathBackward();
		if (GameCanvas.eventRepeat) {
			GameCanvas.switchWeapon();
		}
		int weapon = GameCanvas.buttonTargets[1];
		boolean fire = ((GameCanvas.keysPressed | GameCanvas.keysHeld) & 0x4020) != 0;
		GameCanvas.collectTargets(e);
		GameCanvas.findNearestTarget(e, direction, false, fire);
		// The weapon is fired with false so that the rate of fire runs down while fire is not
		// held.
		if (!fire && weapon != -1) {
			// The rate of fire runs down between shots too.
			GameCanvas.fireWeapon(false);
		}
		GameCanvas.updateReload();
		// Mode 100 is kept as it is; only the other modes follow the target and the fire key.
		if (mode != 100) {
			if (GameCanvas.getTrackedEntity(false) == null || weapon == -1) {
				mode = 0;
			} else {
				mode = fire && GameCanvas.getCell(weapon, 21) == 4 ? 9 : 6;
			}
		}
		GameCanvas.updateCharge();
	}

	/**
	 * Plays the animation of e's facing for what it does: push, grab, walk or stand.
	 */
	static void animate(Entity e) {
		// Grabbing and pushing take precedence over walking; moved is whatever the last step of
		// any entity left it.
		show(e, mode == 12 ? 3 : mode == 11 ? 2 : moved ? 1 : 0);
	}

	/**
	 * Sets the player's control mode. Grabbing (11) keeps the offset to the grabbed object that
	 * pushing (12) then holds; death (666) plays the death action once.
	 */
	static void setMode(int mode, Entity e) {
		Entity.mode = mode;
		if (mode == 11) {
			// The offset is taken once on entering grab, so that pushing keeps the object at the
			// same distance.
			GameCanvas.setTargetOffset(e, true);
		} else if (mode == 666) {
			// loops 0 plays the death action once and holds its last entry.
			e.position.setAction(DEATH, 0);
		}
	}

	static void setDirection(int keyMask) {
		direction = keyMask;
		refreshView(0, GameCanvas.player);
	}

	/**
	 * Turns the player to facing 0 up, 1 down, 2 left or 3 right.
	 */
	static void setFacing(int facing) {
		direction = MASKS[facing];
	}

	/**
	 * Key mask to facing 0 up, 1 down, 2 left, 3 right; a diagonal faces its side.
	 */
	static int directionFromMask(int keyMask) {
		// Horizontal bits are tested first, so a diagonal faces its side: down-left gives 2.
		if ((keyMask & 0x1010) != 0) {
			return 2;
		}
		if ((keyMask & 0x2040) != 0) {
			return 3;
		}
		return (keyMask & 0x404) != 0 ? 0 : 1;
	}

	static int facingOf(Entity e, boolean flag) {
		return directionFromMask(facingMask(e));
	}

	/**
	 * The action of an actor: four per pose (stand 0, walk 1, grab 2, push 3), one for each
	 * facing, and the death action after them.
	 */
	static int pickAnimation(Entity e, int pose, int facing8, int keyMask, int weapon) {
		if (e == GameCanvas.player && mode == 666) {
			return DEATH;
		}
		// Pose 3 facing left (2) gives action 14; pose 0 facing up gives 0.
		return pose * 4 + directionFromMask(keyMask);
	}

	static void refreshView(int pose, Entity e) {
		e.position.setAnimation(pickAnimation(e, pose, 0, facingMask(e), e.attributes[28]));
	}

	/**
	 * An actor other than the player: one that follows (stage 2) walks after the player until it
	 * is two tiles away; the others stand.
	 */
	static void updateNpc(Entity e) {
		e.position.update();
		Entity player = GameCanvas.player;
		int dx = (player.position.x - e.position.x) >> 14;
		int dy = (player.position.y - e.position.y) >> 14;
		// 256 is 16 pixels squared, two 8-pixel tiles.
		boolean walk = getStage(e) == 2 && dx * dx + dy * dy > 256;
		if (walk) {
			turnTowards(e, player.position.x, player.position.y, 0);
			approach(e, dx, dy, (int) GameCanvas.frameDelta * SPEED);
		}
		show(e, walk ? 1 : 0);
	}

	/**
	 * Moves e by speed on each axis toward a point dx, dy pixels away, where nothing blocks it.
	 */
	private static void approach(Entity e, int dx, int dy, int speed) {
		int x = e.position.x + (dx > 0 ? speed : dx < 0 ? -speed : 0);
		if (!isBlocked(x >> 14, e.position.y >> 14)) {
			e.position.x = x;
		}
		// y is tried at the x just taken, as step does.
		int y = e.position.y + (dy > 0 ? speed : dy < 0 ? -speed : 0);
		if (!isBlocked(e.position.x >> 14, y >> 14)) {
			e.position.y = y;
		}
	}

	/**
	 * Plays the action of pose in e's facing, going on with it if it plays already.
	 */
	private static void show(Entity e, int pose) {
		int action = pickAnimation(e, pose, 0, facingMask(e), e.attributes[28]);
		// Setting the same animation again would restart it from entry 0, so it is only set when
		// it changes.
		if (e.position.animationId != action) {
			e.position.setAnimation(action);
		}
	}

	static void stopNpc(Entity e) {
		refreshView(0, e);
	}

	/**
	 * A script character has no walk of its own to stop: its keyframe entry moves it, and p4 parks
	 * that entry's animation itself.
	 */
	static void pauseActor(Entity e) {
	}

	/**
	 * The character the player leaves stands idle, facing as it did, and follows no one.
	 */
	static void clearState(Entity e) {
		// The character takes over the player's facing as it is at this moment.
		e.attributes[FACING] = direction;
		e.attributes[STAGE] = 0;
		refreshView(0, e);
	}

	/**
	 * An actor's stage: 2 while it follows the one it is paired with.
	 */
	static int getStage(Entity e) {
		return e.attributes[STAGE];
	}

	/**
	 * The player is ready for a special attack once its weapon's charge is full.
	 */
	static boolean isReady(Entity e) {
		return e == GameCanvas.player && GameCanvas.isSpecialReady();
	}

	/**
	 * Links two characters: the one that is not the player follows.
	 */
	static void pair(Entity a, Entity b, boolean flag) {
		Entity follower = a == GameCanvas.player ? b : a;
		// Only actors of type 0 take the follow stage; for any other type the pair leaves both as
		// they are.
		if (follower.type == 0) {
			follower.attributes[STAGE] = 2;
		}
	}

	static void unpair(Entity a, Entity b) {
		if (a.type == 0) {
			a.attributes[STAGE] = 0;
		}
		if (b.type == 0) {
			b.attributes[STAGE] = 0;
		}
	}

	/**
	 * A creature reacting to a hit finishes the reaction even while the world is held.
	 */
	static boolean needsUpdate(Entity e) {
		return e.attributes[12] == 18;
	}

	/**
	 * A creature watches for the player: within its sight (node column 16) it comes at the player
	 * at its speed (column 5, pixels a second), within its reach (column 17) it strikes every
	 * column 4 milliseconds for column 3 damage. A hit reaction plays out first; scripted (10 =
	 * 3 or 4), dormant and gone creatures do nothing here.
	 */
	static void updateObject(Entity e, boolean full) {
		int state = e.attributes[12];
		// States below 0 and from 101 up are dormant or gone; kind 3 or 4 in slot 10 leaves the
		// creature to its script.
		if (state < 0 || state >= 101 || e.attributes[10] == 3 || e.attributes[10] == 4) {
			return;
		}
		e.position.update();
		if (state == 18) {
			busyCount++;
			// The hit reaction plays once (loops 0); the creature chases only when it has ended.
			if (e.position.isFinished()) {
				setAction(e, 1);
			}
			return;
		}
		int node = e.attributes[0];
		Entity player = GameCanvas.player;
		int dx = (player.position.x - e.position.x) >> 14;
		int dy = (player.position.y - e.position.y) >> 14;
		// Node columns 16 and 17 are compared with this squared distance, so a reach of 20 pixels
		// is stored as 400.
		int distance = dx * dx + dy * dy;
		if (distance <= GameCanvas.getNodeValue(node, 17)) {
			busyCount++;
			turnTowards(e, player.position.x, player.position.y, 0);
			if (state != 2) {
				setAction(e, 2);
			}
			// The timer also starts again from 0 at each change of state, since setAction clears
			// it.
			e.attributes[TIMER] += (int) GameCanvas.frameDelta;
			if (e.attributes[TIMER] >= GameCanvas.getNodeValue(node, 4)) {
				e.attributes[TIMER] = 0;
				int damage = GameCanvas.getNodeValue(node, 3);
				// The bonus is rounded down before it is multiplied: damage 10 at difficulty 2
				// gives 10 + 3 * 2 = 16, damage 3 gives no bonus at all.
				setValue(player, damage + damage * 30 / 100 * GameCanvas.difficulty);
			}
		} else if (distance <= GameCanvas.getNodeValue(node, 16)) {
			busyCount++;
			turnTowards(e, player.position.x, player.position.y, 0);
			if (state != 1) {
				setAction(e, 1);
			}
			// The creature frees its own cell before moving so that its own occupancy does not
			// block it, and takes its cell back where it ends up.
			GameCanvas.setOccupancy(e, 1, true);
			// Column 5 in pixels a second: speed 40 over a 50 ms frame is 50 * 655360 / 1000 =
			// 32768, 2 pixels. The product overflows once frameDelta times speed exceeds about
			// 131000.
			approach(e, dx, dy, (int) GameCanvas.frameDelta * (GameCanvas.getNodeValue(node, 5) << 14) / 1000);
			GameCanvas.setOccupancy(e, 0, true);
		} else if (state != 0) {
			setAction(e, 0);
		}
	}

	static void stopObject(Entity e) {
		// Only chasing and striking creatures are stopped; a creature mid-reaction, dormant or
		// gone keeps its state.
		if (e.attributes[12] == 1 || e.attributes[12] == 2) {
			setAction(e, 0);
		}
	}

	/**
	 * Puts a creature in state: 0 idle, 1 chasing, 2 striking, 18 hit (played once), 101 gone
	 * (its flag 0x40 set); -1 leaves it dormant.
	 */
	static void setAction(Entity e, int state) {
		e.attributes[12] = state;
		// Every change of state starts the strike timer over.
		e.attributes[TIMER] = 0;
		switch (state) {
			case 18:
				// The reaction uses the pose 3 action of its facing and plays it once.
				e.position.setAction(pickAnimation(e, 3, 0, facingMask(e), 0), 0);
				break;
			case 101:
				e.attributes[16] |= 0x40;
				// A gone creature frees its cell, so others can walk through where it stood.
				GameCanvas.setOccupancy(e, 1, true);
				break;
			case -1:
				break;
			default:
				refreshView(state, e);
				break;
		}
	}

	/**
	 * A creature a script takes over stops what it did and stands.
	 */
	static void disable(Entity e) {
		setAction(e, 0);
	}

	/**
	 * Sets a creature's runtime state from its attributes: no hit points once it is gone (flag
	 * 0x40), else those of its node; its strike timer at rest.
	 */
	static void initEntity(Entity e) {
		e.health = (e.attributes[16] & 0x40) != 0 ? 0 : GameCanvas.getNodeValue(e.attributes[0], 2);
		e.attributes[TIMER] = 0;
	}

	/**
	 * Brings a creature's cell into line with its state: a present one occupies it, a gone one
	 * frees it.
	 */
	static void refreshEntity(Entity e) {
		// Occupancy 0 occupies the cell and 1 frees it, the same values setAction and updateObject
		// use.
		GameCanvas.setOccupancy(e, isPlaced(e) ? 0 : 1, true);
	}

	/**
	 * A template object is gone (4 = 3): its cells are freed.
	 */
	static void removeEntity(Entity e) {
		GameCanvas.releaseEntity(e);
		GameCanvas.clearBlocking(e);
		// applyBlast breaks only objects whose slot 4 is 0, so a removed object is not broken
		// twice.
		e.attributes[4] = 3;
		e.status = -100;
	}

	static void resetAnimation(Entity e) {
		resetAnimation(e, 0);
	}

	/**
	 * Plays e's current action again from its first frame.
	 */
	static void resetAnimation(Entity e, int arg) {
		if (e.position.animationId >= 0) {
			e.position.setAnimation(e.position.animationId);
		}
	}

	/**
	 * Turns e to face the fixed-point point (x, y), along the axis on which it lies further.
	 */
	static void turnTowards(Entity e, int x, int y, int arg) {
		int dx = x - e.position.x;
		int dy = y - e.position.y;
		// On a tie, including the same point, the vertical axis wins: at (0, 0) e faces up.
		if (Math.abs(dx) > Math.abs(dy)) {
			e.attributes[FACING] = dx > 0 ? 0x2040 : 0x1010;
		} else {
			e.attributes[FACING] = dy > 0 ? 0x900 : 0x404;
		}
	}

	/**
	 * After a weapon change: the actor stands again in the animation set of its facing.
	 */
	static void updateEquipment(Entity e) {
		refreshView(0, e);
	}

	/**
	 * A hit of the player's weapon on creature target: it loses the weapon's damage and reacts,
	 * or at no health is gone and counted.
	 */
	static void applyHit(Entity target) {
		wound(target, GameCanvas.getWeaponDamage(GameCanvas.buttonTargets[1]));
		selected = target;
		hitConfirmed = true;
	}

	/**
	 * A creature loses damage hit points and reacts, or at none left is gone and counted.
	 */
	private static void wound(Entity creature, int damage) {
		creature.health -= damage;
		// Health is clamped at 0 and the state goes to 101; hitTileObject and applyBlast pass over
		// states of 100 and up, so each creature is counted once by these paths.
		if (creature.health <= 0) {
			creature.health = 0;
			setAction(creature, 101);
			count++;
		} else {
			setAction(creature, 18);
		}
	}

	/**
	 * A hit on a breakable template object breaks it.
	 */
	static void activateObject(int id, Entity target) {
		if (id > 0) {
			removeEntity(target);
		}
	}

	/**
	 * A shot reaches a creature: a live one takes the hit.
	 */
	static boolean hitTileObject(Entity target, int weaponRow) {
		// Gone creatures (101) let the shot pass.
		if (target.attributes[12] >= 100) {
			return false;
		}
		applyHit(target);
		return true;
	}

	/**
	 * A shot reaches a template object: one its template marks attackable (column 9) takes it
	 * and breaks; the shot passes the others.
	 */
	static boolean hitBuilding(Entity target, int weaponRow) {
		if (GameCanvas.getUnitTemplate(target.attributes[0], 9) <= 0) {
			return false;
		}
		hitConfirmed = true;
		activateObject(target.attributes[5], target);
		return true;
	}

	/**
	 * Where a shot leaves its shooter, in pixels from its feet: level, at the height of its hand,
	 * a little lower when the target stands below.
	 */
	static int[] getAnchorPoint(Entity e, boolean a, boolean b) {
		center[0] = 0;
		// Both values are pixels from the feet; the shot leaves 6 pixels up when the target stands
		// below and 10 otherwise.
		center[1] = targetBelow ? 6 : 10;
		return center;
	}

	/**
	 * Damages actor e by value; the player dies at 0.
	 */
	static void setValue(Entity e, int value) {
		// Slot 7 holds the hit points and never goes below 0.
		e.attributes[7] = Math.max(0, e.attributes[7] - value);
		GameCanvas.dirtyFlag = true;
		// Once in death mode (666), further damage does not reset the level again.
		if (e == GameCanvas.player && e.attributes[7] <= 0 && mode != 666) {
			GameCanvas.resetLevel();
		}
	}

	/**
	 * A blast at pixel (x, y): within radius (fixed point) an object takes power / 100 damage at
	 * the centre, falling off to nothing at the edge.
	 */
	static void applyBlast(int x, int y, int radius, int power, Entity e) {
		if (e == null || e.position == null) {
			return;
		}
		int dx = (e.position.x >> 14) - x;
		int dy = (e.position.y >> 14) - y;
		int distance = (int) Math.sqrt(dx * dx + dy * dy);
		int reach = radius >> 14;
		// A reach of 0 returns here too, so the division below never divides by zero.
		if (distance >= reach) {
			return;
		}
		// power 5000, reach 40 pixels, 10 pixels away: 5000 * 30 / 40 / 100 = 37 damage.
		int damage = power * (reach - distance) / reach / 100;
		if (e.type == 0) {
			setValue(e, damage);
		} else if (e.type == 3 && e.attributes[12] >= 0 && e.attributes[12] < 100) {
			wound(e, damage);
		} else if (e.type == 9 && e.attributes[4] == 0) {
			activateObject(e.attributes[5], e);
		}
	}

	static void updateAll(int x, int y, int radius, int power, Entity[] list) {
		for (int i = 0; i < list.length; i++) {
			applyBlast(x, y, radius, power, list[i]);
		}
	}

	/**
	 * True where nothing may stand: off the map, a wall, or a cell an object or actor occupies.
	 */
	static boolean isBlocked(int px, int py) {
		byte[][] flags = GameCanvas.blockStates;
		// Negative pixels are tested first, because division rounds toward zero and -3 / 8 would
		// give cell 0. The grid must have at least one column.
		return px < 0 || py < 0 || px / 8 >= flags.length || py / 8 >= flags[0].length
				|| GameCanvas.hasBlockingFlags(px / 8, py / 8);
	}

	/**
	 * Creatures have no hit-box table: their bounds are aimed at.
	 */
	static int getCmd(Entity e) {
		return -1;
	}

	/**
	 * A creature stands in the collision grid while it is present: not dormant (-1) or gone (101).
	 */
	static boolean isPlaced(Entity e) {
		return e.attributes[12] >= 0 && e.attributes[12] < 101;
	}

	static boolean isBlocker(Entity e) {
		return isPlaced(e);
	}

	/**
	 * A creature occupies its cell as an actor does.
	 */
	static int getBlockBits(Entity e, int action) {
		return 8;
	}

	/**
	 * A template object slides while it is dragged.
	 */
	static boolean isMoving(Entity e) {
		return e == GameCanvas.dragSprite && GameCanvas.dragState == 2;
	}

	/**
	 * Writes the box of a template object, its template's size in tiles, into boundsBuffer.
	 */
	static void updateBounds(Entity e) {
		int[] bounds = GameCanvas.boundsBuffer;
		bounds[0] = e.position.x >> 14;
		bounds[1] = e.position.y >> 14;
		bounds[2] = bounds[0] + (GameCanvas.getUnitTemplate(e.attributes[0], 6) << 3);
		bounds[3] = bounds[1] + (GameCanvas.getUnitTemplate(e.attributes[0], 7) << 3);
	}

	/**
	 * Whether the trigger's condition still holds: the player stands in its zone.
	 */
	static boolean isEmpty(Entity trigger) {
		return trigger.contains(GameCanvas.player.position);
	}

	/**
	 * A tile object whose switch (its attribute 8) is off.
	 */
	static boolean isInactive(Entity e) {
		// Only the current room's grid is read, whatever room the tile belongs to.
		return GameCanvas.entityGrid[GameCanvas.currentX][GameCanvas.currentY][e.attributes[8]].attributes[0] == 0;
	}

	/**
	 * A barrier switch (21) whose state a script set: on (1) its cell (4, 5) of the current room
	 * is a wall, off it is free again.
	 */
	static void applyState(int[] attributes) {
		byte[][] flags = GameCanvas.blockStates;
		if (attributes[0] == 1) {
			// Only bit 1 of the cell changes; the other bits are kept. Slots 4 and 5 are cell
			// indices, not pixels.
			flags[attributes[4]][attributes[5]] |= 1;
		} else {
			flags[attributes[4]][attributes[5]] &= ~1;
		}
	}

	/**
	 * A switch (23) with a tile object (its attribute 4 in the room's back sprites): toggle 0 shows
	 * the tile and lets it occupy its cells, 1 hides it and frees them.
	 */
	static void applyToggle(int[] attributes, int toggle, int area, int room) {
		Entity tile = GameCanvas.backSprites[area][room][attributes[4]];
		boolean here = area == GameCanvas.currentX && room == GameCanvas.currentY;
		if (toggle == 0) {
			tile.status = 0;
			// Occupancy only changes in the current room; elsewhere only the status is set.
			if (here) {
				GameCanvas.occupyEntity(tile, false);
			}
		} else {
			tile.status = -100;
			if (here) {
				GameCanvas.releaseEntity(tile);
			}
		}
	}

	/**
	 * A switch (23) a script moved takes its tile object along to where it now stands.
	 */
	static void attachToRoom(Entity e, int area, int room) {
		Entity tile = GameCanvas.backSprites[area][room][e.attributes[4]];
		boolean here = area == GameCanvas.currentX && room == GameCanvas.currentY;
		// The tile frees the cells at its old place before it moves and takes the new ones after,
		// so no old cells stay occupied.
		if (here && tile.status != -100) {
			GameCanvas.releaseEntity(tile);
		}
		tile.position.x = e.position.x;
		tile.position.y = e.position.y;
		if (here && tile.status != -100) {
			GameCanvas.occupyEntity(tile, false);
		}
	}

	static void computePlayerSortKey(Entity e) {
		e.sortKey = ((e.position.y >> 14) << 8) + (e.position.x >> 14);
	}

	static void computeType3SortKey(Entity e) {
		e.sortKey = ((e.position.y >> 14) << 8) + (e.position.x >> 14);
	}

	static void prepareType9SortKey(Entity e) {
		updateBounds(e);
	}

	/**
	 * Keys a template object by the bottom row of the box prepareType9SortKey wrote.
	 */
	static void computeType9SortKey(Entity e) {
		int[] bounds = GameCanvas.boundsBuffer;
		// Reads the shared bounds buffer, so prepareType9SortKey must run for this same entity
		// just before it. The key is the bottom pixel row of the box.
		e.sortKey = (bounds[3] - 1 << 8) + bounds[0];
	}

	/**
	 * The centre of e's bounds, in fixed point.
	 */
	static int[] getCenter(Entity e, boolean flag) {
		int[] bounds = e.position.getBounds();
		// (left + right) << 13 is the midpoint in fixed point: left 10, right 30 gives 40 << 13,
		// which is 20 pixels.
		center[0] = bounds[0] + bounds[2] << 13;
		center[1] = bounds[1] + bounds[3] << 13;
		return center;
	}

	/**
	 * Outlines the cells of a template object.
	 */
	static void drawHighlight(Graphics g, Entity e, boolean flag) {
		updateBounds(e);
		int[] bounds = GameCanvas.boundsBuffer;
		g.setColor(0xFFFF00);
		// Width and height less 1, because drawRect draws one pixel wider and taller than its
		// arguments.
		g.drawRect(bounds[0] - (GameCanvas.cameraX >> 14), bounds[1] - (GameCanvas.cameraY >> 14),
				bounds[2] - bounds[0] - 1, bounds[3] - bounds[1] - 1);
	}

	/**
	 * A health bar over e: health against its node's meter value.
	 */
	static void drawStatus(Graphics g, Entity e) {
		int[] bounds = e.position.getBounds();
		int x = (bounds[0] + bounds[2] >> 1) - (GameCanvas.cameraX >> 14) - 8;
		int y = bounds[1] - (GameCanvas.cameraY >> 14) - 4;
		// At least 1, so a node without a meter value does not divide by zero.
		int full = Math.max(1, GameCanvas.getNodeValue(e.attributes[0], 21));
		g.setColor(0);
		g.fillRect(x, y, 16, 3);
		g.setColor(0xFF0000);
		// Health 30 of 40 gives a 12-pixel bar; more than the full value is capped at 16.
		g.fillRect(x, y, Math.min(16, e.health * 16 / full), 3);
	}

	/**
	 * A switch drawn from its attributes alone: the room tileset's frame 6 plus its state 0, at
	 * cell (4, 5).
	 */
	static void drawTrigger(Graphics g, int[] attributes) {
		drawTriggerAt(g, attributes, attributes[4] << 3, attributes[5] << 3, attributes[0] == 1);
	}

	/**
	 * A switch at a world pixel: frame 6 of the room tileset, the next one while it is on.
	 */
	static void drawTriggerAt(Graphics g, int[] attributes, int px, int py, boolean on) {
		Sprite tiles = GameCanvas.spriteSheets[5];
		if (tiles != null) {
			tiles.drawFrame(g, attributes[6] + (on ? 1 : 0), px - (GameCanvas.cameraX >> 14), py - (GameCanvas.cameraY >> 14), 0);
		}
	}
}
