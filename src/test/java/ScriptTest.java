/*
 * Drives area 0's level scripts with simulated key presses and checks the outcome by reading the
 * game's fields through the Game harness. Each test walks toward a scripted object until a
 * condition on game state holds. It then confirms, skips or waits out the script, and compares
 * health, player position, script flags and stored records. toTheCutScene is shared by three tests
 * and assumes the player still stands in room 0, because it first walks out through room 0's door.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Level scripts in area 0, from a new game at difficulty 1: room 0's sign at (16, 40) talks (a
 * message of two pages, then a call of a script that plays a sound and takes 20 health, 14 at
 * difficulty 1); in room 1 the zone at (16, 120) starts a cut-scene (cinema bars, a text box that
 * waits for confirm, a scripted walk to (48, 128) beside an entry that acts only at its keyframes)
 * and the zone at (16, 160) is the level exit.
 * The last chapter, area 5 room 1, has its exit at (64, 88).
 */
public class ScriptTest {
	private Game game;

	@After
	public void stop() throws Exception {
		// A game whose state reads 99 is not stopped here; any other started game is.
		if (game != null && game.getInt("gameState") != 99) {
			game.stop();
		}
	}

	private int health() throws Exception {
		// Attribute 7 of the player is read as health.
		return Game.attributes(game.get("player"))[7];
	}

	/** From the door of room 1 into the cut-scene's zone. */
	private void toTheCutScene() throws Exception {
		// Down to y 92 lines the player up with the door. Right then runs until gameState leaves
		// 6, the play state, showing the room change has begun. enterPlay waits for play to resume
		// in room 1.
		game.holdUntil(Game.DOWN, () -> game.playerAt()[1] >= 92, "the door's row");
		game.holdUntil(Game.RIGHT, () -> game.getInt("gameState") != 6, "the door");
		game.enterPlay();
		// Reaching x 20 puts the player in the zone's column at 16. Walking down then enters the
		// zone at y 120, and subState 1 marks the script holding.
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 20, "the zone's column");
		game.holdUntil(Game.DOWN, () -> game.getInt("subState") == 1, "the cut-scene");
	}

	@Test
	public void theSignsMessageTurnsItsPageOnConfirmThenItsCallRunsAndReturns() throws Exception {
		game = Game.newGame();
		game.holdUntil(Game.LEFT, () -> game.playerAt()[0] <= 26, "the sign's column");
		game.holdUntil(Game.UP, () -> game.get("focusEntity") != null, "the sign");
		game.press(Game.FIRE);
		// subState must still be 1 after ten idle frames, proving the message waits for confirm
		// rather than a timer.
		assertEquals("the message holds the script", 1, game.getInt("subState"));
		game.frames(10);
		assertEquals(1, game.getInt("subState"));
		// animTick is read as the page index, so one confirm must raise it by exactly one.
		int page = game.getInt("animTick");
		game.press(Game.FIRE);
		assertEquals("the second page", page + 1, game.getInt("animTick"));
		assertEquals(1, game.getInt("subState"));
		game.press(Game.FIRE);
		game.awaitState(6, 0, 5000);
		// 20 less 30% is 14, so health 200 becomes 186.
		assertEquals("the called script took 20 less 30% at difficulty 1", 186, health());
		// blocked is read as one flag per script label; after the call returns, currentLabel names
		// the called label.
		boolean[] visited = (boolean[]) game.get("blocked");
		assertTrue("the called label is done", visited[game.getInt("currentLabel")]);
	}

	@Test
	public void theCutSceneWaitsForConfirmAndWalksThePlayer() throws Exception {
		game = Game.newGame();
		toTheCutScene();
		game.await(() -> game.getInt("comboCount") == 26, 2000, "the cinema bars");
		game.frames(10);
		int[] before = game.playerAt();
		// The script byte at scriptPos is masked with 255 because Java bytes are signed, then must
		// equal 157 while the box waits.
		assertEquals("the box holds the script", 157, ((byte[]) game.get("script"))[game.getInt("scriptPos")] & 255);
		assertFalse(((Boolean) game.get("Entity", "inputEnabled")).booleanValue());
		game.press(Game.FIRE);
		game.press(Game.FIRE);
		game.awaitState(6, 0, 5000);
		assertEquals(48, game.playerAt()[0]);
		assertEquals(128, game.playerAt()[1]);
		// Shows the walk actually moved the player, so the 48 above is not just where it already
		// stood.
		assertNotEquals(before[0], 48);
		assertTrue("the input is back", ((Boolean) game.get("Entity", "inputEnabled")).booleanValue());
		// Area 0, room 1, entry 1 of entityGrid is the zone; its attribute 0 turning 1 keeps the
		// scene from starting again.
		Object zone = Array.get(Array.get(Array.get(game.get("entityGrid"), 0), 1), 1);
		assertEquals("its zone is disarmed", 1, Game.attributes(zone)[0]);
	}

	@Test
	public void theRightSoftKeySkipsTheCutSceneToItsEnd() throws Exception {
		game = Game.newGame();
		toTheCutScene();
		game.await(() -> game.getInt("comboCount") == 26, 2000, "the cinema bars");
		game.press(Game.RIGHT_SOFT);
		game.awaitState(6, 0, 5000);
		assertEquals("the walk is done all the same", 48, game.playerAt()[0]);
		assertEquals(128, game.playerAt()[1]);
		// After the skip, comboCount is back to 0.
		assertEquals(0, game.getInt("comboCount"));
		assertTrue(((Boolean) game.get("Entity", "inputEnabled")).booleanValue());
	}

	@Test
	public void theLevelExitLoadsTheNextChapterWithWhatThePlayerCarries() throws Exception {
		game = Game.newGame();
		toTheCutScene();
		game.press(Game.RIGHT_SOFT);
		game.awaitState(6, 0, 5000);
		game.holdUntil(Game.LEFT, () -> game.playerAt()[0] <= 26, "the exit's column");
		// Walking down into the exit zone raises showPauseScreen for the exit notice, and FIRE
		// accepts it.
		game.holdUntil(Game.DOWN, () -> game.getBoolean("showPauseScreen"), "the exit notice");
		game.press(Game.FIRE);
		game.enterPlay();
		assertEquals(0, game.getInt("currentX"));
		assertEquals("the chapter after area 0 room 0", 4, game.getInt("currentY"));
		assertEquals("the pistol is carried over", 0, ((byte[]) Array.get(game.get("inventorySlots"), 0))[15]);
		RecordStore store = RecordStore.openRecordStore("a", false);
		try {
			// Byte 1 of record 1 in store "a" holds the chapter reached.
			assertEquals("the chapter is recorded", 1, store.getRecord(1)[1]);
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void theLastChaptersExitEndsTheGameWithTheEndingAndTheMainMenu() throws Exception {
		game = Game.toMainMenu();
		game.levelSelect(10);
		game.holdUntil(Game.RIGHT, () -> game.getBoolean("showPauseScreen"), "the exit notice");
		game.press(Game.FIRE);
		// State 18 is awaited as the ending; the left soft key leaves it for the main menu, state
		// 3 menu 0.
		game.awaitState(18, 0, 10000);
		game.press(Game.LEFT_SOFT);
		game.awaitState(3, 0, 20000);
		assertEquals(0, game.getInt("currentMenu"));
	}
}
