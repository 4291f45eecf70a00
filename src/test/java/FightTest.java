import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * Fights in area 0: room 1 holds the enemy (30 hit points, sight 64 and reach 14 pixels, a strike
 * of 20 a second, more by 30% a difficulty level), 107 pixels right of where the door puts the
 * player. The player starts with the pistol (clip of 6, 12 rounds, damage 10 to 14, range 60) and
 * the knife (a blow of 15 within 20 pixels).
 */
public class FightTest {
	private Game game;

	/**
	 * The game thread keeps running after a test, so it is ended here. game stays null when the
	 * start itself failed.
	 */
	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	/** Quick start, through the door into room 1; returns the enemy. */
	private Object toTheEnemy() throws Exception {
		game = Game.quickStart();
		// Walk right until play (state 6) is left, which the door's room change does. enterPlay
		// then waits through the load.
		game.holdUntil(Game.RIGHT, () -> game.getInt("gameState") != 6, "the door");
		game.enterPlay();
		// Background entities are indexed by area, room and slot. Area 0, room 1, slot 0 is the
		// enemy.
		return Array.get(Array.get(Array.get(game.get("backgroundEntities"), 0), 1), 0);
	}

	private int health(Object entity) throws Exception {
		return Game.field(entity.getClass(), "health").getInt(entity);
	}

	private int clip() throws Exception {
		// buttonTargets[1] is the weapon in hand, and it indexes row 0 of loadedRounds.
		int weapon = ((int[]) game.get("buttonTargets"))[1];
		return ((byte[]) Array.get(game.get("loadedRounds"), 0))[weapon];
	}

	private int rounds() throws Exception {
		return ((byte[]) Array.get(game.get("itemCounts"), 0))[0];
	}

	@Test
	public void shotsAtTheEnemyInSightKillIt() throws Exception {
		Object enemy = toTheEnemy();
		// Close enough that the enemy's sight of 64 pixels reaches the player.
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 64, "sight");
		assertEquals("it comes at the player", 1, Game.attributes(enemy)[12]);
		int before = health(enemy);
		// Fire until a shot lands. Shots are rate-limited, so some presses fire nothing.
		game.await(() -> {
			game.press(Game.FIRE);
			return health(enemy) < before;
		}, 5000, "a hit");
		// The pistol deals 10 to 14, so one hit takes off that much and no more.
		assertTrue(before - health(enemy) >= 10 && before - health(enemy) <= 14);
		assertSame(enemy, game.get("Entity", "selected"));
		game.await(() -> {
			game.press(Game.FIRE);
			return Game.attributes(enemy)[12] == 101;
		}, 10000, "its death");
		assertEquals(0, health(enemy));
		assertEquals(1, ((Number) game.get("Entity", "count")).intValue());
		// Three frames let the draw queue be rebuilt after the death. Only its first entityCount
		// entries count.
		game.frames(3);
		Object queue = game.get("enemies");
		for (int i = 0; i < game.getInt("entityCount"); i++) {
			assertNotSame("a dead enemy is not drawn", enemy, Array.get(queue, i));
		}
	}

	@Test
	public void zeroReloadsTheClipFromTheRoundsUntilNoneAreLeft() throws Exception {
		game = Game.quickStart();
		// A shot every 400 ms at most.
		for (int shot = 0; shot < 3; shot++) {
			game.press(Game.FIRE);
			game.frames(6);
		}
		// 6 in the clip, less 3 shots.
		assertEquals(3, clip());
		game.press('0');
		game.frames(3);
		// The reload refills the clip to 6 and takes 3 of the 12 rounds, leaving 9.
		assertEquals(6, clip());
		assertEquals(9, rounds());
		// Fire the rest away: at an empty clip, fire reloads by itself until the rounds run out.
		game.await(() -> {
			game.press(Game.FIRE);
			game.frames(4);
			// Slot 0 reads -1 once the round stack is used up and the slot is freed.
			return clip() == 0 && ((byte[]) Array.get(game.get("inventorySlots"), 0))[0] == -1;
		}, 30000, "no rounds");
		game.press('0');
		game.press(Game.FIRE);
		game.frames(8);
		assertEquals("nothing left to load", 0, clip());
		assertEquals(false, game.getBoolean("eventFlag"));
	}

	@Test
	public void starSwitchesToTheKnifeWhoseBlowHitsWithinReach() throws Exception {
		Object enemy = toTheEnemy();
		game.press('*');
		assertEquals("the knife", 1, ((int[]) game.get("buttonTargets"))[1]);
		assertEquals(1, Game.attributes(game.get("player"))[28]);
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 64, "sight");
		game.await(() -> Game.attributes(enemy)[12] == 2, 5000, "the enemy in reach");
		int before = health(enemy);
		game.press(Game.FIRE);
		// The knife's blow is a fixed 15, unlike the pistol's range.
		assertEquals(before - 15, health(enemy));
		game.press('*');
		assertEquals("back to the pistol", 0, ((int[]) game.get("buttonTargets"))[1]);
	}

	@Test
	public void theEnemysStrikesKillThePlayerAndTheGameStartsAnew() throws Exception {
		toTheEnemy();
		game.holdUntil(Game.RIGHT, () -> game.playerAt()[0] >= 64, "sight");
		int[] player = Game.attributes(game.get("player"));
		game.await(() -> player[7] < 200, 5000, "a strike");
		// Health starts at 200. A strike of 20 plus 6 for each of two levels takes off 32, leaving
		// 168.
		assertEquals("20 and 30% of it twice at difficulty 2", 200 - 32, player[7]);
		game.await(() -> game.getInt("gameState") == 7, 20000, "the death");
		// Mode reads 666 while the player lies dead and returns to 0 after the restart.
		assertEquals(666, ((Number) game.get("Entity", "mode")).intValue());
		game.enterPlay();
		assertEquals(0, game.getInt("currentY"));
		assertEquals(200, Game.attributes(game.get("player"))[7]);
		assertEquals(0, ((Number) game.get("Entity", "mode")).intValue());
	}
}
