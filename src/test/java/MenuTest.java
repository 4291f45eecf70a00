/*
 * Checks the menus and screens reached from the main menu by pressing keys through Game and
 * reading GameCanvas's static fields. Each test boots a fresh host with Game.toMainMenu, so the
 * record store starts empty and any save is made within the test. Some steps go past the keys: the
 * erase test reads the record store directly and calls initStep, and the notice test calls
 * switchState. The screens seen are told apart by gameState and subState, and menus by
 * currentMenu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Each job of the menus, driven by the keys a player presses from the main menu. Main menu rows:
 * 2 quick start, 3 new game, 4 continue, 5 extras, 6 options, 7 hidden, 8 help, 9 about, 10 exit.
 */
public class MenuTest {
	private Game game;

	@After
	public void stop() throws Exception {
		// The exit test already ends the run loop in state 99, so stop would only wait on a
		// finished thread.
		if (game != null && game.getInt("gameState") != 99) {
			game.stop();
		}
	}

	/**
	 * menuLayouts[menu][row] is the text shown in a row; toggling an option swaps it, as the sound
	 * row goes from 29 to 30 when turned off.
	 */
	private int menuItem(int menu, int row) throws Exception {
		return Array.getInt(Array.get(game.get("menuLayouts"), menu), row);
	}

	/**
	 * Opens store "a" without creating it, so this throws if the game never wrote it; the store is
	 * closed even when the read fails.
	 */
	private static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("a", false);
		try {
			return store.getRecord(id);
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void menusWrapAroundAndSkipBlankRows() throws Exception {
		game = Game.toMainMenu();
		// The main menu opens on row 2, quick start.
		assertEquals(2, game.getInt("selectedItem"));
		game.press(Game.UP);
		assertEquals("up from the first row wraps to the last", 10, game.getInt("selectedItem"));
		game.press(Game.DOWN);
		assertEquals("down from the last row wraps to the first", 2, game.getInt("selectedItem"));
		game.select(6);
		game.press(Game.DOWN);
		assertEquals("the hidden row 7 is skipped", 8, game.getInt("selectedItem"));
	}

	@Test
	public void optionsToggleSoundVibrationAndBothOptions() throws Exception {
		game = Game.toMainMenu();
		game.choose(6);
		game.awaitState(3, 6, 2000);
		assertEquals(2, game.getInt("selectedItem"));
		// Fire on row 2 turns sound off: the text becomes 30 and no sound plays (index -1).
		game.press(Game.FIRE);
		assertFalse(game.getBoolean("soundOn"));
		assertEquals(30, menuItem(6, 2));
		assertEquals(-1, game.getInt("currentSoundIndex"));
		game.press(Game.FIRE);
		assertTrue(game.getBoolean("soundOn"));
		assertEquals(29, menuItem(6, 2));
		assertEquals("turning sound on plays sound 8", 8, game.getInt("currentSoundIndex"));
		game.choose(3);
		assertTrue(game.getBoolean("vibrationOn"));
		assertEquals(33, menuItem(6, 3));
		// Row 4 flips bit 0 and row 5 bit 1 of optionFlags: from 0, choosing row 4 gives 1 and
		// then row 5 gives 3, which is why both checks compare with the starting value.
		int settings = game.getInt("optionFlags");
		game.choose(4);
		assertEquals(settings ^ 1, game.getInt("optionFlags"));
		assertEquals((settings & 1) == 0 ? 71 : 72, menuItem(6, 4));
		game.choose(5);
		assertEquals(settings ^ 3, game.getInt("optionFlags"));
		assertEquals((settings & 2) == 0 ? 73 : 74, menuItem(6, 5));
		game.press(Game.RIGHT_SOFT);
		game.awaitState(3, 0, 2000);
		assertEquals(0, game.getInt("currentMenu"));
	}

	@Test
	public void eraseProgressIsBlockedWithoutASaveAndRewritesTheSettingsRecord() throws Exception {
		game = Game.toMainMenu();
		// Erase progress, row 6, does nothing before a save, so the options menu stays open.
		game.choose(6);
		game.choose(6);
		assertEquals("nothing to erase", 6, game.getInt("currentMenu"));
		game.press(Game.RIGHT_SOFT);
		// Leaves the options, starts a new game, saves at the stone and quits, so a save exists.
		game.newGameFromMenu();
		game.saveAtTheStone();
		game.quitToMainMenu();
		game.choose(6);
		// Turns vibration on so byte 3 of the rewritten record can be checked.
		game.choose(3);
		game.choose(6);
		// subState 5 asks for confirmation; row 2 confirms and leads to state 15.
		game.awaitState(3, 5, 2000);
		game.choose(2);
		game.awaitState(15, 0, 2000);
		// Record 1 keeps the saved-game flag in byte 0, vibration in byte 3 and optionFlags in
		// byte 5; erasing clears byte 0 and writes the settings anew.
		byte[] saved = record(1);
		assertEquals("no saved game", 0, saved[0]);
		assertEquals("the vibration flag", 1, saved[3]);
		assertEquals(game.getInt("optionFlags"), saved[5]);
		game.press(Game.FIRE);
		game.awaitState(3, 6, 2000);
		// The record reads back into the settings at the next start.
		game.set("vibrationOn", false);
		game.set("optionFlags", (byte) 0);
		// With the fields cleared first, only initStep(2) reading record 1 can set them back.
		game.call("initStep", 2);
		assertTrue(game.getBoolean("vibrationOn"));
		assertEquals(saved[5], ((Number) game.get("optionFlags")).byteValue());
	}

	@Test
	public void helpTurnsPagesAndBackReturnsToTheMenu() throws Exception {
		game = Game.toMainMenu();
		game.choose(8);
		game.awaitState(17, 0, 2000);
		game.frames(2);
		// Left on page 0 stays at page 0.
		game.press(Game.LEFT);
		assertEquals("no page before the first", 0, game.getInt("textPage"));
		game.press(Game.RIGHT);
		assertEquals(1, game.getInt("textPage"));
		game.press(Game.RIGHT);
		game.press(Game.RIGHT);
		// Three rights from page 0 reach the last page; a fourth leaves it there, and left steps
		// back one.
		assertTrue("the last page is reached", game.getBoolean("lastPage"));
		int last = game.getInt("textPage");
		game.press(Game.RIGHT);
		assertEquals(last, game.getInt("textPage"));
		game.press(Game.LEFT);
		assertEquals(last - 1, game.getInt("textPage"));
		game.press(Game.RIGHT_SOFT);
		game.awaitState(3, 0, 2000);
		assertEquals(0, game.getInt("currentMenu"));
	}

	@Test
	public void aboutScrollsTheCreditsWithTheVersionFasterOnDown() throws Exception {
		game = Game.toMainMenu();
		game.choose(9);
		game.awaitState(17, 1, 2000);
		assertArrayEquals(new int[] {0, 2, 2}, (int[]) game.get("scores"));
		// columnsX drops as the credits scroll left; with slow at 4 pixels over five frames,
		// holding down must move more than 8.
		int start = game.getInt("columnsX");
		game.frames(5);
		int slow = start - game.getInt("columnsX");
		assertTrue("the credits scroll", slow > 0);
		game.canvasCall("keyPressed", Game.DOWN);
		start = game.getInt("columnsX");
		game.frames(5);
		int fast = start - game.getInt("columnsX");
		game.canvasCall("keyReleased", Game.DOWN);
		assertTrue("down scrolls faster", fast > 2 * slow);
		game.press(Game.RIGHT_SOFT);
		game.awaitState(3, 0, 2000);
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		game = Game.toMainMenu();
		game.choose(10);
		// subState 2 asks about exit; row 3 keeps the game and returns to menu 0.
		game.awaitState(3, 2, 2000);
		game.choose(3);
		game.awaitState(3, 0, 2000);
		assertEquals("no keeps the game", 0, game.getInt("currentMenu"));
		game.choose(10);
		game.select(2);
		// Only keyPressed is sent: press would then wait on frames, and frames stop once the
		// thread ends.
		game.canvasCall("keyPressed", Game.FIRE);
		((Thread) game.get("gameThread")).join(5000);
		assertEquals(99, game.getInt("gameState"));
		assertFalse(((Thread) game.get("gameThread")).isAlive());
		// Reads the MIDlet's destroyed flag through the instance GameMIDlet keeps.
		assertTrue("the host destroyed the MIDlet", (Boolean) Game.field(javax.microedition.midlet.MIDlet.class, "destroyed")
				.get(game.get("GameMIDlet", "instance")));
	}

	@Test
	public void hiddenSequenceTogglesTheHiddenMenuAndAWrongKeyRestartsIt() throws Exception {
		game = Game.toMainMenu();
		// The wrong 3 restarts the sequence, so menu 0 stays; the right sequence opens menu 11 and
		// turns cheats on, and typing it again closes both.
		game.type("#19379");
		assertEquals(0, game.getInt("currentMenu"));
		game.type("#1979");
		assertEquals(11, game.getInt("currentMenu"));
		assertTrue(game.getBoolean("cheatsOn"));
		assertEquals("the cheat sound", 10, game.getInt("currentSoundIndex"));
		game.type("#1979");
		assertEquals(0, game.getInt("currentMenu"));
		assertFalse(game.getBoolean("cheatsOn"));
	}

	@Test
	public void levelSelectSetsTheStartPointAndLeadsToThePreGameScreen() throws Exception {
		game = Game.toMainMenu();
		game.type("#1979");
		// Row 3 of the hidden menu opens level select (menu 12); row 5 sets checkpoint (2, 5),
		// keeps it, and leads to the pre-game screen, state 16.
		game.choose(3);
		assertEquals(12, game.getInt("currentMenu"));
		game.choose(5);
		game.awaitState(16, 0, 2000);
		assertEquals(2, game.getInt("checkpointX"));
		assertEquals(5, game.getInt("checkpointY"));
		assertTrue(game.getBoolean("keepCheckpoint"));
	}

	@Test
	public void anInterruptionStopsSoundAndPaintingAndTheNextPaintRebuildsTheMenu() throws Exception {
		game = Game.toMainMenu();
		// hideNotify pauses: sound stops, and paintCount stays the same over 300 ms.
		game.canvasCall("hideNotify");
		assertTrue(game.getBoolean("isPaused"));
		assertEquals(-1, game.getInt("currentSoundIndex"));
		int painted = game.getInt("paintCount");
		Thread.sleep(300);
		assertEquals("no frame runs while hidden", painted, game.getInt("paintCount"));
		// After showNotify and two frames the resume is done, menu 0 is rebuilt, and down moves
		// from row 2 to row 3.
		game.canvasCall("showNotify");
		game.frames(2);
		assertFalse(game.getBoolean("resumePending"));
		assertEquals(0, game.getInt("currentMenu"));
		game.press(Game.DOWN);
		assertEquals(3, game.getInt("selectedItem"));
	}

	@Test
	public void theMoreGamesNoticeFallsBackToTheMainMenuWithoutAPortal() throws Exception {
		game = Game.toMainMenu();
		// State 14 is entered by calling switchState, since no menu row leads there; fire falls
		// back to the main menu with keyLocked set.
		game.call("switchState", 14);
		game.awaitState(14, 0, 2000);
		game.press(Game.FIRE);
		game.awaitState(3, 0, 2000);
		assertEquals(0, game.getInt("currentMenu"));
		assertTrue(game.getBoolean("keyLocked"));
	}
}
