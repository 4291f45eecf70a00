import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless host and reads and drives the running game. Its
 * classes live in the MIDlet's own class loader, so they are reached by reflection.
 */
final class Game {
	/**
	 * Negative codes are the ones the canvas receives for the arrows, the centre key and the two
	 * soft keys. Digits, '#' and '*' are sent as their own char codes.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	final ClassLoader loader;
	private final Class<?> canvas;

	private Game(ClassLoader loader) throws Exception {
		this.loader = loader;
		// Loaded through the MIDlet's loader. A copy of the class from the test's own class path
		// would be a different class with separate statics.
		canvas = loader.loadClass("GameCanvas");
	}

	/** Starts the MIDlet in a fresh host, whose record store starts empty. */
	static Game start() throws Exception {
		Headless.main(new String[] {"--appclasspath", "target/classes", "GameMIDlet"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Game game = new Game(midlet.getClass().getClassLoader());
		// instance is set once the canvas exists. Until then every field read here would act on a
		// canvas that is not yet running.
		game.await(() -> game.get("instance") != null, 5000, "the canvas");
		return game;
	}

	/** Boots to the main menu: answers the sound question with yes and confirms the title. */
	static Game toMainMenu() throws Exception {
		Game game = start();
		// State 3/4 is the sound question, 21/1 the title and 3/0 the main menu.
		game.awaitState(3, 4, 20000);
		game.press(FIRE);
		game.awaitState(21, 1, 20000);
		game.press(FIRE);
		game.awaitState(3, 0, 5000);
		return game;
	}

	/** Waits through a level load to its prompt, confirms it and waits for play. */
	void enterPlay() throws Exception {
		awaitState(2, 1, 20000);
		press(FIRE);
		awaitState(6, 0, 10000);
	}

	/** Quick start from a fresh boot, into play in area 0 room 0. */
	static Game quickStart() throws Exception {
		Game game = toMainMenu();
		game.choose(2);
		game.enterPlay();
		return game;
	}

	/** Holds key down until condition holds, then releases it. */
	void holdUntil(int key, Condition condition, String what) throws Exception {
		// keyPressed is called directly, so the canvas sees the key held until keyReleased.
		// Release is in a finally block so a timeout never leaves the key down for the next step.
		canvasCall("keyPressed", key);
		try {
			await(condition, 10000, what);
		} finally {
			canvasCall("keyReleased", key);
		}
		// Two frames let the release be processed before the caller reads state.
		frames(2);
	}

	/** The player's position in pixels, {x, y}. */
	int[] playerAt() throws Exception {
		return pixel(get("player"));
	}

	/** A new game at difficulty 1 from a fresh boot, into play in area 0 room 0. */
	static Game newGame() throws Exception {
		Game game = toMainMenu();
		game.newGameFromMenu();
		return game;
	}

	/** From the main menu without a save, a new game at difficulty 1 into play. */
	void newGameFromMenu() throws Exception {
		choose(3);
		choose(3);
		startFromPreGameScreen();
	}

	/** From the main menu, through the hidden menu's level select row into play. */
	void levelSelect(int row) throws Exception {
		type("#1979");
		choose(3);
		choose(row);
		startFromPreGameScreen();
	}

	private void startFromPreGameScreen() throws Exception {
		awaitState(16, 0, 2000);
		press(FIRE);
		enterPlay();
	}

	/**
	 * From where a new game starts in room 0, to the save stone at (16, 152) and through its box,
	 * whose confirmation saves the game.
	 */
	void saveAtTheStone() throws Exception {
		// The stone is at (16, 152). Line up on its column first, then walk down until it is in
		// focus.
		holdUntil(LEFT, () -> playerAt()[0] <= 26, "the stone's column");
		holdUntil(DOWN, () -> get("focusEntity") != null && playerAt()[1] > 140, "the stone");
		// The first press opens the box and the second confirms the save.
		press(FIRE);
		press(FIRE);
		await(() -> getInt("savedGame") == 1, 3000, "the save");
		press(FIRE);
		awaitState(6, 0, 3000);
		frames(10);
	}

	/** From play, through the pause menu back to the main menu. */
	void quitToMainMenu() throws Exception {
		press(LEFT_SOFT);
		choose(5);
		choose(2);
		awaitState(3, 0, 20000);
	}

	/** The attribute array of an entity. */
	static int[] attributes(Object entity) throws Exception {
		return (int[]) field(entity.getClass(), "attributes").get(entity);
	}

	/** An entity's position in pixels, {x, y}. */
	static int[] pixel(Object entity) throws Exception {
		Object position = field(entity.getClass(), "position").get(entity);
		// Coordinates are fixed point with 14 fraction bits. For example, an x of 49152 gives
		// pixel 3.
		return new int[] {field(position.getClass(), "x").getInt(position) >> 14, field(position.getClass(), "y").getInt(position) >> 14};
	}

	/** Ends the run loop the way state 99 does and waits for its thread. */
	void stop() throws Exception {
		set("gameState", 99);
		((Thread) get("gameThread")).join(5000);
	}

	Object get(String name) throws Exception {
		// Every field read here is static, hence the null target.
		return field(canvas, name).get(null);
	}

	int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	boolean getBoolean(String name) throws Exception {
		return (Boolean) get(name);
	}

	void set(String name, Object value) throws Exception {
		field(canvas, name).set(null, value);
	}

	/** Reads static field name of class type in the game's loader. */
	Object get(String type, String name) throws Exception {
		return field(loader.loadClass(type), name).get(null);
	}

	void set(String type, String name, Object value) throws Exception {
		field(loader.loadClass(type), name).set(null, value);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls the GameCanvas method name, found by name and argument count. */
	Object call(String name, Object... args) throws Exception {
		return call(canvas, null, name, args);
	}

	static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
		// The first declared method with that name and argument count wins, so same-arity
		// overloads are not told apart. invoke unboxes an Integer argument for an int parameter.
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void await(Condition condition, long timeout, String what) throws Exception {
		// The deadline uses the wall clock. The condition is checked at least once even when the
		// timeout has passed. The timeout message names the state and substate the game was stuck
		// in.
		long end = System.currentTimeMillis() + timeout;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in state " + getInt("gameState") + "/"
						+ getInt("subState"));
			}
			Thread.sleep(20);
		}
	}

	void awaitState(int state, int sub, long timeout) throws Exception {
		await(() -> getInt("gameState") == state && getInt("subState") == sub, timeout, "state " + state + "/" + sub);
	}

	/** Waits for count more frames. */
	void frames(int count) throws Exception {
		// paintCount rises once per frame, so the target is relative to now. The timeout grows
		// with count: 5 frames allow 6000 ms.
		int target = getInt("paintCount") + count;
		await(() -> getInt("paintCount") >= target, 5000 + count * 200L, count + " frames");
	}

	/** Moves the menu selection down to row, as a player does. */
	void select(int row) throws Exception {
		// At most 20 presses. Menus wrap around, so any row a cursor can land on is reached. A
		// skipped row is never reached and fails.
		for (int i = 0; i < 20 && getInt("selectedItem") != row; i++) {
			press(DOWN);
		}
		if (getInt("selectedItem") != row) {
			throw new AssertionError("row " + row + " not reached");
		}
	}

	/** Selects row and confirms it. */
	void choose(int row) throws Exception {
		select(row);
		press(FIRE);
		frames(2);
	}

	/** Presses the keys of a sequence such as "#1979"; digits are their own key codes. */
	void type(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			// A char widens to its code, so '#' is sent as 35.
			press(c);
		}
	}

	/** Presses and releases a key as a player does, each held for two frames. */
	void press(int keyCode) throws Exception {
		canvasCall("keyPressed", keyCode);
		// Held and released for two frames each, so at least one frame sees the key down and one
		// sees it up.
		frames(2);
		canvasCall("keyReleased", keyCode);
		frames(2);
	}

	/** Calls an instance method of the canvas, as the host does for key and visibility events. */
	void canvasCall(String name, Object... args) throws Exception {
		call(canvas, get("instance"), name, args);
	}
}
