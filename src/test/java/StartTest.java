/*
 * Checks start-up and low-level helpers of the game. One test follows the boot through splash,
 * sound question and title into the main menu. The other three reach the menu, stop the game, and
 * then call its methods directly by reflection. Those methods are the pack reader, the font
 * measurement and the Position animation stepper.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void bootsThroughSplashSoundQuestionAndTitleToTheMainMenu() throws Exception {
		game = Game.start();
		// State 3 with menu 4 is the sound question; FIRE answers yes, which the soundOn check
		// confirms.
		game.awaitState(3, 4, 20000);
		assertEquals(4, game.getInt("currentMenu"));
		game.press(Game.FIRE);
		// State 21 is awaited as the title; FIRE then opens main menu 0 with menuMode 1.
		game.awaitState(21, 1, 20000);
		assertTrue("sound was answered yes", game.getBoolean("soundOn"));
		game.press(Game.FIRE);
		game.awaitState(3, 0, 5000);
		assertEquals(0, game.getInt("currentMenu"));
		assertEquals(1, game.getInt("menuMode"));
	}

	@Test
	public void packReaderGoesBackForAnEarlierEntryAndKeepsAPackOpenOnRequest() throws Exception {
		game = Game.toMainMenu();
		game.stop();
		byte[] font = (byte[]) game.call("readEntry", 1, 2);
		assertNotNull(font);
		assertNotNull(game.call("readEntry", 1, 4));
		// Reading entry 2 after entry 4 must give the same bytes, so the reader can go back to an
		// earlier entry.
		assertArrayEquals(font, (byte[]) game.call("readEntry", 1, 2));
		// Setting gameOver asks the reader to keep the pack open; it is cleared at the end so
		// later calls see it off.
		game.set("gameOver", true);
		assertNotNull(game.call("readEntry", 1, 4));
		assertArrayEquals(font, (byte[]) game.call("readEntry", 1, 2));
		assertTrue("the keep-open flag is kept", game.getBoolean("gameOver"));
		game.set("gameOver", false);
	}

	@Test
	public void fontMapsCharactersToGlyphsAndMeasuresWidthAndHeight() throws Exception {
		game = Game.toMainMenu();
		game.stop();
		Object font = Array.get(game.get("fonts"), 0);
		// "Press 5": five 3-pixel glyphs and the digit advance 4 each, a space 3 + gap 1, less the
		// gap after the last glyph.
		assertEquals(27, game.call("getTextWidth", font, 0, 10));
		// "More games\nare not\navailable": three lines of height 6 and line spacing 2.
		game.call("getTextWidth", font, 0, 99);
		// getTextWidth also leaves the measured height in Sprite.lineY, read here: 3 × 6 + 2 × 2 =
		// 22.
		assertEquals(3 * 6 + 2 * 2, game.get("Sprite", "lineY"));
	}

	@Test
	public void positionAdvancesOneEntryPerDurationAndHoldsOrRepeats() throws Exception {
		game = Game.toMainMenu();
		game.stop();
		// Position is loaded through the game's own class loader so it matches the class the
		// game's fields use.
		Class<?> type = game.loader.loadClass("Position");
		// Sheet 10's animation 1 has four entries of two ticks each.
		java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		Object position = constructor.newInstance(Array.get(game.get("spriteSheets"), 10), 0, 0, null);
		// Position.ticks is the clock, set by hand before each update to step time.
		game.set("Position", "ticks", 3);
		Game.call(type, position, "setAnimation", 1);
		Game.call(type, position, "update");
		assertEquals(1, Game.field(type, "cell").get(position));
		assertEquals(1, Game.field(type, "phase").get(position));
		game.set("Position", "ticks", 5);
		Game.call(type, position, "update");
		assertEquals(0, Game.field(type, "cell").get(position));
		assertTrue("a repeating animation is finished after its first pass", (Boolean) Game.call(type, position, "isFinished"));
		// setAction(1, 0) restarts the animation to play once, so it is no longer finished.
		Game.call(type, position, "setAction", 1, 0);
		assertFalse((Boolean) Game.call(type, position, "isFinished"));
		// Tick 20 lies far past four entries of two ticks, so the animation has run out.
		game.set("Position", "ticks", 20);
		Game.call(type, position, "update");
		Game.call(type, position, "update");
		assertEquals("played once, it holds the last entry", 3, Game.field(type, "cell").get(position));
		assertTrue((Boolean) Game.call(type, position, "isFinished"));
	}
}
