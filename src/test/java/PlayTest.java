import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

/**
 * Starting a game, each way a player does, from the main menu into play. Main menu rows: 2 quick
 * start, 3 new game; the hidden menu's row 3 is level select.
 */
public class PlayTest {
	private Game game;

	@After
	public void stop() throws Exception {
		// Game is null when the factory call threw, so only a started game is stopped.
		if (game != null) {
			game.stop();
		}
	}

	private Object list(String name, int area, int room) throws Exception {
		// The field is indexed by area, then by room; the element found there is the list whose
		// length is checked.
		return Array.get(Array.get(game.get(name), area), room);
	}

	@Test
	public void quickStartPlaysAreaZeroRoomZeroWithTheStartingWeapon() throws Exception {
		game = Game.quickStart();
		game.frames(5);
		// Quick start plays at difficulty 2, while the new-game path below ends at difficulty 1.
		assertEquals(6, game.getInt("gameState"));
		assertEquals(2, game.getInt("difficulty"));
		assertEquals(0, game.getInt("currentX"));
		assertEquals(0, game.getInt("currentY"));
		Object player = game.get("player");
		// assertSame needs the very player object in slot 0 of the active entities, not an equal
		// one.
		assertSame(Array.get(game.get("activeEntities"), 0), player);
		assertEquals(0, Game.attributes(player)[26]);
		assertEquals(0, Game.attributes(player)[27]);
		assertEquals("the pistol is equipped", 0, ((int[]) game.get("buttonTargets"))[1]);
	}

	@Test
	public void newGameGoesThroughTheDifficultyAndThePreGameScreenIntoPlay() throws Exception {
		game = Game.toMainMenu();
		game.choose(3);
		assertEquals(7, game.getInt("currentMenu"));
		game.choose(3);
		// Waits up to 2000 ms for state 16, the pre-game screen, which fire then leaves.
		game.awaitState(16, 0, 2000);
		game.press(Game.FIRE);
		game.enterPlay();
		assertEquals(1, game.getInt("difficulty"));
		assertEquals(0, game.getInt("currentX"));
		assertEquals(0, game.getInt("currentY"));
		assertEquals(48, Game.pixel(game.get("player"))[0]);
	}

	@Test
	public void levelSelectStartsInItsAreaAndRoomWithThatRoomsCharacter() throws Exception {
		game = Game.toMainMenu();
		// Level-select row 5 lands in area 2, room 5; attribute 27 of the player carries the same
		// room.
		game.levelSelect(5);
		assertEquals(2, game.getInt("currentX"));
		assertEquals(5, game.getInt("currentY"));
		int[] player = Game.attributes(game.get("player"));
		assertEquals("the character of class 2", 2, player[1]);
		assertEquals(5, player[27]);
	}

	@Test
	public void theLoaderKeepsEachRoomsRecordsInItsRoomAndTurnsItemIdsIntoRows() throws Exception {
		game = Game.quickStart();
		// Room 0 holds the crate and the chest, room 1 the enemy; the five rooms of area 0 all have
		// lists, and area 1, which area 0's level does not enter, none.
		assertEquals(1, Array.getLength(list("effectUnits", 0, 0)));
		assertEquals(1, Array.getLength(list("entityGridCopy", 0, 0)));
		assertEquals(0, Array.getLength(list("backgroundEntities", 0, 0)));
		assertEquals(1, Array.getLength(list("backgroundEntities", 0, 1)));
		assertEquals(5, Array.getLength(Array.get(game.get("doors"), 0)));
		assertNull(Array.get(game.get("doors"), 1));
		// Item ids 1 (pistol) and 2 (ammunition) are rows 0 and 1: the pistol stands at the end of
		// the slots, twelve rounds at the start, and the pistol's ammunition column names row 1.
		byte[] slots = (byte[]) Array.get(game.get("inventorySlots"), 0);
		byte[] counts = (byte[]) Array.get(game.get("itemCounts"), 0);
		assertEquals(0, slots[15]);
		assertEquals(1, slots[0]);
		assertEquals(12, counts[0]);
		assertEquals(1, game.call("getCell", 0, 12));
	}
}
