/*
 * Drives a new game through rooms 0 and 1 of area 0 with Game, then reads the inventory and the
 * room's pickups by reflection to check taking, refusing and trading items. Each test starts from
 * Game.newGame and reaches its spot through holdUntil steps. Fire acts on what the player faces,
 * and a tip or message is closed with a second fire before the test waits for state 6/0. The slot
 * helpers read element 0 of inventorySlots, and pickups come from element 1 of element 0 of doors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

/**
 * Items in area 0, from a new game (a quick start skips the first script, the first tip). Room 1
 * holds two keys on the ground at (32, 32) and (56, 32) and an anvil, too heavy to carry, at
 * (32, 56); the chest at (144, 40) in room 0 wants a key and then hands out a medkit. Item rows: 1
 * ammunition, 2 key, 3 medkit, 5 anvil.
 */
public class ItemTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * Each byte is the item row held in a slot; the refusal test treats -1 as a free slot.
	 */
	private byte[] slots() throws Exception {
		return (byte[]) Array.get(game.get("inventorySlots"), 0);
	}

	/**
	 * Counts slots, not items: with two keys picked up one by one it returns 2, since each key
	 * takes its own slot.
	 */
	private int slotsHolding(int row) throws Exception {
		int count = 0;
		for (byte item : slots()) {
			if (item == row) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Index 0 is the first key and index 2 the anvil, as the tests below use them.
	 */
	private Object pickupInRoomOne(int index) throws Exception {
		return Array.get(Array.get(Array.get(game.get("doors"), 0), 1), index);
	}

	/**
	 * Down to y 92 lines the player up with the door; holding key until gameState leaves 6 means
	 * the room change has begun, and enterPlay then confirms the load prompt.
	 */
	private void throughTheDoor(int key) throws Exception {
		game.holdUntil(Game.DOWN, () -> game.playerAt()[1] >= 92, "the door's row");
		game.holdUntil(key, () -> game.getInt("gameState") != 6, "the door");
		game.enterPlay();
	}

	/** From the door of room 1 to below the first key, facing it. */
	private void toTheFirstKey() throws Exception {
		throughTheDoor(Game.RIGHT);
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 36, "the key's column");
		game.holdUntil(Game.UP, () -> game.playerAt()[1] <= 46, "below the key");
		// Leaves a few frames after the last release before the caller presses fire.
		game.frames(3);
	}

	@Test
	public void aKeyGoesIntoTheSlotsAndOnlyTheFirstOfItsKindShowsItsTip() throws Exception {
		game = Game.newGame();
		toTheFirstKey();
		// The first fire picks the key up; subState 1 is its tip, which the next fire closes.
		game.press(Game.FIRE);
		assertEquals("the key's tip runs", 1, game.getInt("subState"));
		game.press(Game.FIRE);
		game.awaitState(6, 0, 2000);
		assertEquals(1, slotsHolding(2));
		// Attribute 8 at 0 marks a pickup gone from the ground.
		assertEquals("gone from the ground", 0, Game.attributes(pickupInRoomOne(0))[8]);
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 60, "the second key");
		// A two-frame tap of UP rather than holdUntil, so the player faces up at the second key's
		// column before fire.
		game.canvasCall("keyPressed", Game.UP);
		game.frames(2);
		game.canvasCall("keyReleased", Game.UP);
		game.frames(3);
		game.press(Game.FIRE);
		game.frames(4);
		// subState 0 right after the pickup shows no tip ran for the second key of its kind.
		assertEquals("no tip the second time", 0, game.getInt("subState"));
		assertEquals("a stack of keys holds one", 2, slotsHolding(2));
	}

	@Test
	public void anItemTooHeavyOrWithoutAFreeSlotIsRefused() throws Exception {
		game = Game.newGame();
		throughTheDoor(Game.RIGHT);
		game.holdUntil(Game.UP, () -> game.playerAt()[1] <= 62, "the anvil's row");
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 26, "left of the anvil");
		game.frames(3);
		Object anvil = pickupInRoomOne(2);
		assertSame(anvil, game.get("focusEntity"));
		game.press(Game.FIRE);
		assertEquals("the character's tip: too heavy", 1, game.getInt("subState"));
		game.press(Game.FIRE);
		game.awaitState(6, 0, 2000);
		assertEquals(0, slotsHolding(5));
		assertNotEquals("still on the ground", 0, Game.attributes(anvil)[8]);
		// Every slot taken: the key shows on the panel as refused, and stays.
		byte[] slots = slots();
		// Writes into the game's live arrays: each free slot gets ammunition (row 1) with a count
		// of 99, so no slot is left for the key.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == -1) {
				slots[i] = 1;
				((byte[]) Array.get(game.get("itemCounts"), 0))[i] = 99;
			}
		}
		game.holdUntil(Game.UP, () -> game.playerAt()[1] <= 46, "below the key");
		game.frames(3);
		game.press(Game.FIRE);
		// subState 3 is the panel showing the refused key, after which play resumes by itself.
		game.await(() -> game.getInt("subState") == 3, 2000, "the panel");
		game.awaitState(6, 0, 5000);
		assertEquals(0, slotsHolding(2));
		assertNotEquals(0, Game.attributes(pickupInRoomOne(0))[8]);
	}

	@Test
	public void theChestWantsTheKeyThenTakesItAndHandsOutTheMedkit() throws Exception {
		game = Game.newGame();
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 148, "the chest's column");
		// UP stays held until the player reaches y 56 and three frames more, and is released only
		// then, before fire.
		game.canvasCall("keyPressed", Game.UP);
		game.await(() -> game.playerAt()[1] <= 56, 5000, "below the chest");
		game.frames(3);
		game.canvasCall("keyReleased", Game.UP);
		game.press(Game.FIRE);
		// Without a key the chest answers with its message (subState 2) and hands out no medkit.
		assertEquals("its message", 2, game.getInt("subState"));
		game.press(Game.FIRE);
		game.awaitState(6, 0, 2000);
		assertEquals(0, slotsHolding(3));
		toTheFirstKey();
		// Picks up the key, then closes its tip.
		game.press(Game.FIRE);
		game.press(Game.FIRE);
		game.awaitState(6, 0, 2000);
		// Back through the door to the left, into room 0.
		throughTheDoor(Game.LEFT);
		game.holdUntil(Game.LEFT, () -> game.playerAt()[0] <= 152, "the chest's column");
		game.canvasCall("keyPressed", Game.UP);
		game.await(() -> game.playerAt()[1] <= 56, 5000, "below the chest");
		game.frames(3);
		game.canvasCall("keyReleased", Game.UP);
		game.press(Game.FIRE);
		// With a key in the slots no message is closed here; the exchange runs and play resumes.
		game.awaitState(6, 0, 5000);
		assertEquals("the key is taken", 0, slotsHolding(2));
		assertEquals("the medkit is handed out", 1, slotsHolding(3));
	}
}
