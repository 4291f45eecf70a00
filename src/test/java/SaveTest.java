import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Saving and continuing, from a new game at difficulty 1: room 0's save stone at (16, 152) saves
 * when its box is confirmed, the sign at (16, 40) takes 14 health, and in room 1 the cut-scene's
 * label is the level's checkpoint, where option A (on by default) saves by itself. Main menu rows:
 * 3 new game, 4 continue, 6 options.
 */
public class SaveTest {
	private Game game;

	@After
	public void stop() throws Exception {
		// Game is null when the factory call threw, so only a started game is stopped.
		if (game != null) {
			game.stop();
		}
	}

	private static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("a", true);
		try {
			// Record ids start at 1, so a store with fewer than id records gives null here instead
			// of letting getRecord throw.
			return store.getNumRecords() < id ? null : store.getRecord(id);
		} finally {
			// Each open of a record store must be matched by a close, or the store stays open for
			// the next test.
			store.closeRecordStore();
		}
	}

	private int health() throws Exception {
		return Game.attributes(game.get("player"))[7];
	}

	/** Quits through the pause menu and continues from the main menu. */
	private void quitAndContinue() throws Exception {
		game.quitToMainMenu();
		game.choose(4);
		game.enterPlay();
	}

	private void readTheSign() throws Exception {
		// Stops above y 80 with the sign in focus; the three confirms open the message, turn its
		// page and close it.
		game.holdUntil(Game.UP, () -> game.get("focusEntity") != null && game.playerAt()[1] < 80, "the sign");
		for (int press = 0; press < 3; press++) {
			game.press(Game.FIRE);
		}
		game.awaitState(6, 0, 5000);
	}

	@Test
	public void continueRestoresWhatTheSaveAtTheStoneHeld() throws Exception {
		game = Game.newGame();
		game.holdUntil(Game.LEFT, () -> game.playerAt()[0] <= 26, "the sign's column");
		readTheSign();
		// Each reading takes 14 health: 186 after the first, 172 after the second, and continuing
		// must bring back 186.
		assertEquals(186, health());
		game.saveAtTheStone();
		int[] saved = game.playerAt();
		// doorCells[0] is nonzero while the saved banner shows.
		assertEquals("the saved banner", 1, ((int[]) game.get("doorCells"))[0] == 0 ? 0 : 1);
		readTheSign();
		assertEquals(172, health());
		quitAndContinue();
		assertEquals(186, health());
		assertArrayEquals(saved, game.playerAt());
		assertEquals(0, game.getInt("currentY"));
		assertEquals("the pistol", 0, ((byte[]) Array.get(game.get("inventorySlots"), 0))[15]);
	}

	@Test
	public void theCheckpointSavesByItselfOnlyWithOptionA() throws Exception {
		game = Game.toMainMenu();
		toggleOptionAAndStartANewGame();
		toTheCheckpoint();
		assertEquals("option A off: no save", 0, game.getInt("savedGame"));
		game.quitToMainMenu();
		toggleOptionAAndStartANewGame();
		// Option A is back on for this run, and room 1 is entered here so that the enemy dies
		// before the checkpoint.
		game.holdUntil(Game.RIGHT, () -> game.getInt("gameState") != 6, "the door");
		game.enterPlay();
		// The enemy dies before the checkpoint; the save keeps it gone.
		Object enemy = Array.get(Array.get(Array.get(game.get("backgroundEntities"), 0), 1), 0);
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 64, "the enemy's sight");
		game.await(() -> {
			game.press(Game.FIRE);
			// Fires on every poll until attribute 12 reads 101; the enemy restored from the save
			// has -1 there.
			return Game.attributes(enemy)[12] == 101;
		}, 10000, "its death");
		// The player goes back left of x 28, so that toTheCheckpoint walks right into the zone
		// again.
		game.holdUntil(Game.LEFT, () -> game.playerAt()[0] <= 28, "the zone's column");
		toTheCheckpoint();
		assertEquals("option A on: saved", 1, game.getInt("savedGame"));
		int[] saved = game.playerAt();
		quitAndContinue();
		assertEquals("back in room 1", 1, game.getInt("currentY"));
		assertArrayEquals(saved, game.playerAt());
		Object restored = Array.get(Array.get(Array.get(game.get("backgroundEntities"), 0), 1), 0);
		assertEquals("the enemy stays gone", -1, Game.attributes(restored)[12]);
	}

	private void toggleOptionAAndStartANewGame() throws Exception {
		game.choose(6);
		// Options row 4 flips option A, so two calls restore the default; the test relies on this.
		game.choose(4);
		game.press(Game.RIGHT_SOFT);
		game.awaitState(3, 0, 2000);
		game.newGameFromMenu();
	}

	/** Through the door and into the cut-scene, skipped to its end. */
	private void toTheCheckpoint() throws Exception {
		// Only a game in room 0 takes the door; the second run is already in room 1.
		if (game.getInt("currentY") == 0) {
			game.holdUntil(Game.RIGHT, () -> game.getInt("gameState") != 6, "the door");
			game.enterPlay();
		}
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 20, "the zone's column");
		game.holdUntil(Game.DOWN, () -> game.getInt("subState") == 1, "the cut-scene");
		// The skip key is pressed only once the cinema bars have started.
		game.await(() -> game.getInt("comboCount") > 0, 2000, "the cinema bars");
		game.press(Game.RIGHT_SOFT);
		game.awaitState(6, 0, 5000);
		game.frames(10);
	}

	@Test
	public void aNewGameOverASaveAsksAndThenClearsIt() throws Exception {
		game = Game.newGame();
		game.saveAtTheStone();
		game.quitToMainMenu();
		game.choose(3);
		// Over an existing save, the new-game row opens menu 3 to ask; its row 2 goes on to menu 7
		// and clears byte 0 of record 1.
		assertEquals("overwrite?", 3, game.getInt("currentMenu"));
		game.choose(2);
		assertEquals(7, game.getInt("currentMenu"));
		assertEquals(0, game.getInt("savedGame"));
		assertEquals("no saved game in record 1", 0, record(1)[0]);
	}

	@Test
	public void everyFieldOfTheSaveReadsBackAsItWasWritten() throws Exception {
		game = Game.newGame();
		game.holdUntil(Game.LEFT, () -> game.playerAt()[0] <= 26, "the sign's column");
		readTheSign();
		game.saveAtTheStone();
		byte[] written = record(2);
		quitAndContinue();
		// Record 2 is wiped, so only the second save can bring it back.
		RecordStore store = RecordStore.openRecordStore("a", false);
		try {
			store.setRecord(2, new byte[written.length], 0, written.length);
		} finally {
			store.closeRecordStore();
		}
		// Back at the stone: its box opens, saves, and closes.
		game.await(() -> game.get("focusEntity") != null, 2000, "the stone");
		for (int press = 0; press < 3; press++) {
			game.press(Game.FIRE);
		}
		game.awaitState(6, 0, 3000);
		// Equal bytes show that the continued game held every field that the first save wrote.
		assertArrayEquals(written, record(2));
	}
}
