import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

/**
 * Play in area 0: the player starts at (48, 96) in room 0, a room of 24 x 24 tiles of 8 pixels
 * walled round, with a 2 x 2 crate at (96, 48), a chest at (144, 40) and a door in the right wall
 * at rows 11 and 12 that leads to room 1.
 */
public class WalkTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * Entity.mode is static: the tests read 0 when free, 11 while grabbing and 12 while pushing.
	 */
	private int mode() throws Exception {
		return ((Number) game.get("Entity", "mode")).intValue();
	}

	@Test
	public void wallsAndObjectsStopThePlayerAndTheCameraStaysInsideTheMap() throws Exception {
		game = Game.quickStart();
		game.canvasCall("keyPressed", Game.LEFT);
		game.frames(30);
		game.canvasCall("keyReleased", Game.LEFT);
		// Dividing the pixel x by 8 gives the column, since tiles are 8 pixels wide.
		assertEquals("the wall column 0 stops the player in column 1", 1, game.playerAt()[0] / 8);
		assertEquals(0, game.getInt("cameraX"));
		// Key 3 walks up and right at once, each axis slower than a straight walk.
		int[] before = game.playerAt();
		game.holdUntil('3', () -> game.playerAt()[0] >= before[0] + 20, "up and right");
		int[] after = game.playerAt();
		// The diagonal must rise at least 18 while going right at least 20, and must rise by no
		// more than the rightward distance plus 4.
		assertTrue(before[1] - after[1] >= 18 && before[1] - after[1] <= after[0] - before[0] + 4);
		// Along row 17 to the right wall: the camera stops at the map's right edge, 192 - 128.
		game.holdUntil(Game.DOWN, () -> game.playerAt()[1] >= 136, "row 17");
		game.canvasCall("keyPressed", Game.RIGHT);
		game.frames(60);
		game.canvasCall("keyReleased", Game.RIGHT);
		assertEquals("column 22, left of the wall", 22, game.playerAt()[0] / 8);
		// cameraX has 14 fraction bits: the right edge 192 - 128 = 64 pixels is 64 << 14 =
		// 1048576.
		assertEquals(64 << 14, game.getInt("cameraX"));
		// Up column 12 under the crate: the player stops below its cells.
		game.holdUntil(Game.LEFT, () -> game.playerAt()[0] <= 101, "column 12");
		game.canvasCall("keyPressed", Game.UP);
		game.frames(30);
		game.canvasCall("keyReleased", Game.UP);
		// A y of 64 to 71 is row 8, just below the crate's rows 6 and 7.
		assertEquals("the crate fills rows 6 and 7", 8, game.playerAt()[1] / 8);
	}

	@Test
	public void walkingIntoTheCrateGrabsItAndTheSameDirectionPushesItACell() throws Exception {
		game = Game.quickStart();
		Object crate = Array.get(Array.get(Array.get(game.get("effectUnits"), 0), 0), 0);
		// Any y of 58 or less counts as row 7, which lines up with the crate's lower row at 56.
		game.holdUntil(Game.UP, () -> game.playerAt()[1] <= 58, "row 7");
		game.holdUntil(Game.RIGHT, () -> mode() == 11, "the grab");
		assertEquals(96, Game.pixel(crate)[0]);
		game.holdUntil(Game.RIGHT, () -> mode() == 12, "the push");
		game.await(() -> mode() == 11, 5000, "the end of the push");
		assertEquals("one cell", 104, Game.pixel(crate)[0]);
		int gap = 104 - game.playerAt()[0];
		// The crate now starts at x 104, so the player's x must be 92 to 94.
		assertTrue("the player follows to the crate's left, 12 pixels off: " + gap, gap >= 10 && gap <= 12);
		// Another direction lets go.
		game.press(Game.DOWN);
		assertEquals(0, mode());
		assertNull(game.get("dragSprite"));
	}

	@Test
	public void theDoorLeadsToRoomOneAndBack() throws Exception {
		game = Game.quickStart();
		game.holdUntil(Game.RIGHT, () -> game.getInt("gameState") != 6, "the door");
		game.enterPlay();
		assertEquals(1, game.getInt("currentY"));
		// The entry points mirror each other: 13 in room 1 and 192 - 13 = 179 in room 0.
		assertEquals("just right of room 1's door", 13, game.playerAt()[0]);
		assertEquals(96, game.playerAt()[1]);
		assertEquals(0x2040, ((Number) game.get("Entity", "direction")).intValue());
		int[] player = Game.attributes(game.get("player"));
		assertEquals(1, player[27]);
		game.holdUntil(Game.LEFT, () -> game.getInt("gameState") != 6, "the door back");
		game.enterPlay();
		assertEquals(0, game.getInt("currentY"));
		assertEquals("just left of room 0's door", 179, game.playerAt()[0]);
	}

	@Test
	public void thePauseMenuResumesAndQuitsToTheMainMenu() throws Exception {
		game = Game.quickStart();
		game.press(Game.LEFT_SOFT);
		// Menu 9 is the pause menu and row 2 resumes; row 5 asks in menu 10, where row 3 returns
		// to 9 and row 2 quits.
		game.awaitState(3, 9, 2000);
		game.choose(2);
		game.awaitState(6, 0, 2000);
		game.press(Game.LEFT_SOFT);
		game.choose(5);
		game.awaitState(3, 10, 2000);
		game.choose(3);
		assertEquals("no keeps the pause menu", 9, game.getInt("currentMenu"));
		game.choose(5);
		game.choose(2);
		game.awaitState(3, 0, 20000);
		assertEquals(0, game.getInt("currentMenu"));
		// After quitting, the level's player and entity list are set to null.
		assertNull("the level is unloaded", game.get("player"));
		assertNull(game.get("activeEntities"));
	}
}
