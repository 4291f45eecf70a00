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

	Entity(int type, int[] attributes) {
		this(null, -1, type, attributes);
	}

	Entity(int id, int type, int x, int y, int[] attributes) {
		this(new Position(null, x, y, null), id, type, attributes);
	}

	Entity(Position position, int id, int type, int[] attributes) {
		this.position = position == null ? new Position(null, 0, 0, null) : position;
		this.id = id;
		this.type = type;
		this.attributes = attributes;
	}

	void update() {
		throw new RuntimeException("not written yet");
	}

	void draw(Graphics g, boolean world) {
		throw new RuntimeException("not written yet");
	}

	void release() {
		throw new RuntimeException("not written yet");
	}

	void setSprite(Sprite gfx) {
		throw new RuntimeException("not written yet");
	}

	static int[] actorArgs(int[] args, int area, int room) {
		throw new RuntimeException("not written yet");
	}

	static void initBuildingArgs(int[] attributes) {
		throw new RuntimeException("not written yet");
	}

	static int[] backgroundArgs(int[] args) {
		throw new RuntimeException("not written yet");
	}

	static int[] effectArgs(int[] args) {
		throw new RuntimeException("not written yet");
	}

	static Entity createTile(int x, int y, int[] args, int gridIndex) {
		throw new RuntimeException("not written yet");
	}

	static void registerTrigger(int[] args) {
		throw new RuntimeException("not written yet");
	}

	static void resetTables() {
		throw new RuntimeException("not written yet");
	}

	static void finishLoad() {
		throw new RuntimeException("not written yet");
	}

	static void prepareFrame() {
		throw new RuntimeException("not written yet");
	}

	static int stateOf(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static boolean step(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void animate(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void setMode(int mode, Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void setDirection(int keyMask) {
		throw new RuntimeException("not written yet");
	}

	static void setFacing(int facing) {
		throw new RuntimeException("not written yet");
	}

	static int directionFromMask(int keyMask) {
		throw new RuntimeException("not written yet");
	}

	static int facingOf(Entity e, boolean flag) {
		throw new RuntimeException("not written yet");
	}

	static int pickAnimation(Entity e, int pose, int facing8, int keyMask, int weapon) {
		throw new RuntimeException("not written yet");
	}

	static void refreshView(int pose, Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void updateNpc(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void stopNpc(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void pauseActor(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void clearState(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static int getStage(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static boolean isReady(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void pair(Entity a, Entity b, boolean flag) {
		throw new RuntimeException("not written yet");
	}

	static void unpair(Entity a, Entity b) {
		throw new RuntimeException("not written yet");
	}

	static boolean needsUpdate(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void updateObject(Entity e, boolean full) {
		throw new RuntimeException("not written yet");
	}

	static void stopObject(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void setAction(Entity e, int state) {
		throw new RuntimeException("not written yet");
	}

	static void disable(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void initEntity(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void refreshEntity(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void removeEntity(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void resetAnimation(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void resetAnimation(Entity e, int arg) {
		throw new RuntimeException("not written yet");
	}

	static void turnTowards(Entity e, int x, int y, int arg) {
		throw new RuntimeException("not written yet");
	}

	static void updateEquipment(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void applyHit(Entity target) {
		throw new RuntimeException("not written yet");
	}

	static void activateObject(int id, Entity target) {
		throw new RuntimeException("not written yet");
	}

	static boolean hitTileObject(Entity target, int weaponRow) {
		throw new RuntimeException("not written yet");
	}

	static boolean hitBuilding(Entity target, int weaponRow) {
		throw new RuntimeException("not written yet");
	}

	static int[] getAnchorPoint(Entity e, boolean a, boolean b) {
		throw new RuntimeException("not written yet");
	}

	static void setValue(Entity e, int value) {
		throw new RuntimeException("not written yet");
	}

	static void applyBlast(int x, int y, int radius, int power, Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void updateAll(int x, int y, int radius, int power, Entity[] list) {
		throw new RuntimeException("not written yet");
	}

	static boolean isBlocked(int px, int py) {
		throw new RuntimeException("not written yet");
	}

	static int getCmd(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static boolean isPlaced(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static boolean isBlocker(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static int getBlockBits(Entity e, int action) {
		throw new RuntimeException("not written yet");
	}

	static boolean isMoving(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void updateBounds(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static boolean isEmpty(Entity trigger) {
		throw new RuntimeException("not written yet");
	}

	static boolean isInactive(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void applyState(int[] attributes) {
		throw new RuntimeException("not written yet");
	}

	static void applyToggle(int[] attributes, int toggle, int area, int room) {
		throw new RuntimeException("not written yet");
	}

	static void attachToRoom(Entity e, int area, int room) {
		throw new RuntimeException("not written yet");
	}

	static void computePlayerSortKey(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void computeType3SortKey(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void prepareType9SortKey(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void computeType9SortKey(Entity e) {
		throw new RuntimeException("not written yet");
	}

	static int[] getCenter(Entity e, boolean flag) {
		throw new RuntimeException("not written yet");
	}

	static void drawHighlight(Graphics g, Entity e, boolean flag) {
		throw new RuntimeException("not written yet");
	}

	static void drawStatus(Graphics g, Entity e) {
		throw new RuntimeException("not written yet");
	}

	static void drawTrigger(Graphics g, int[] attributes) {
		throw new RuntimeException("not written yet");
	}

	static void drawTriggerAt(Graphics g, int[] attributes, int px, int py, boolean on) {
		throw new RuntimeException("not written yet");
	}
}
