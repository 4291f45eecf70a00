import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's "more games" promotion portal, an advertising service that is not
 * rebuilt here. It says that no portal is available, so the game hides its entry and the portal
 * screen is left at once; every other call does nothing.
 */
final class InputScreen {
	static void init(MIDlet midlet, Canvas canvas, int width, int height) {
	}

	static boolean isAvailable() {
		return false;
	}

	static void open(String url, int mode) {
	}

	static int getStatus() {
		return 1;
	}

	/** Returns true when the user leaves the portal. */
	static boolean handleKey(int key) {
		return true;
	}

	static void draw(Graphics g) {
	}

	static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
	}

	static void setPaused(boolean paused) {
	}
}
