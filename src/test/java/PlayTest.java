import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void quickStartLoadsTheFirstRoomAndEntersPlay() throws Exception {
		game = Game.toMainMenu();
		game.choose(2);
		game.awaitState(2, 1, 20000);
		game.press(Game.FIRE);
		game.awaitState(6, 0, 10000);
		game.frames(10);
		assertEquals(6, game.getInt("gameState"));
		assertNotNull(game.get("player"));
	}
}
