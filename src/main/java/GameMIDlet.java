import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas makes itself current and runs its own thread.
 */
public final class GameMIDlet extends MIDlet {
	static GameMIDlet instance;
	private boolean started;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// Guards against a second canvas when the platform calls startApp again after a pause.
		if (!started) {
			started = true;
			new GameCanvas();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
