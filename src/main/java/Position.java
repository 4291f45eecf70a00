import javax.microedition.lcdui.Graphics;

/**
 * One animation playing on a Sprite at a fixed-point position (14 fraction bits). A new instance
 * shows frame 0 of its Sprite until an animation is set.
 */
final class Position {
	int x;
	int y;
	Sprite sprite;
	/** The current animation of sprite; -1 shows cell as a fixed frame. */
	int animationId;
	/** The entry within the animation, or the frame in fixed-frame mode. */
	int cell;
	/** Ticks spent on the current entry. */
	int phase;
	/** 0 while an animation plays, -1 in fixed-frame mode. */
	int layer;
	/** Whole 62 ms ticks elapsed in this run-loop iteration. */
	static int ticks;
	/** Milliseconds carried to the next iteration. */
	static int tickAccumulator;
	static int stepMode;
	private boolean finished;
	/** Passes still to play after this one: 0 holds the last entry, negative repeats forever. */
	private int loops;

	Position(Sprite sprite, int x, int y, Object unused) {
		this.sprite = sprite;
		// x and y are pixels; they are kept in fixed point.
		this.x = x << 14;
		this.y = y << 14;
		animationId = -1;
		layer = -1;
		finished = true;
	}

	void setAnimation(int anim) {
		cell = 0;
		phase = 0;
		loops = -1;
		if (anim < 0) {
			animationId = -1;
			layer = -1;
			finished = true;
		} else {
			animationId = anim;
			layer = 0;
			finished = false;
		}
	}

	void setAction(int anim, int loops) {
		setAnimation(anim);
		this.loops = loops;
	}

	void update() {
		// An animation that has ended with no passes left stays on its last entry and is not
		// advanced.
		if (sprite == null || layer < 0 || animationId < 0 || finished && loops == 0) {
			return;
		}
		int count = sprite.frameCount(animationId);
		if (count == 0) {
			finished = true;
			return;
		}
		// Keeps cell inside an animation with fewer entries than the cell it was left on.
		if (cell >= count) {
			cell = count - 1;
		}
		phase += ticks;
		int duration;
		// A duration of 0 counts as 1 tick, so the loop always ends; a large ticks value can pass
		// several entries in one call.
		while (phase >= (duration = Math.max(1, sprite.frameDuration(animationId, cell)))) {
			phase -= duration;
			if (cell + 1 < count) {
				cell++;
			} else {
				// finished is set at the end of every pass, including those of an endlessly
				// repeating animation, and stays set.
				finished = true;
				if (loops == 0) {
					phase = 0;
					return;
				}
				if (loops > 0) {
					loops--;
				}
				cell = 0;
			}
		}
	}

	boolean isFinished() {
		return finished || sprite == null || layer < 0 || animationId < 0;
	}

	/**
	 * Returns {left, top, right, bottom} in pixels in GameCanvas's shared bounds buffer.
	 */
	int[] getBounds() {
		// Both results are shared buffers: a caller must copy them before the next call.
		if (sprite != null) {
			return GameCanvas.getSpriteRect(this);
		}
		int[] bounds = GameCanvas.boundsBuffer;
		bounds[0] = bounds[2] = x >> 14;
		bounds[1] = bounds[3] = y >> 14;
		return bounds;
	}

	void draw(Graphics g) {
		if (sprite == null) {
			return;
		}
		if (layer >= 0 && animationId >= 0) {
			sprite.drawEntry(g, animationId, cell, x >> 14, y >> 14, 0);
		} else {
			sprite.drawFrame(g, cell, x >> 14, y >> 14, 0);
		}
	}

	void setPosition(int px, int py) {
		x = px << 14;
		y = py << 14;
	}

	void setX(int px) {
		x = px << 14;
	}

	void setY(int py) {
		y = py << 14;
	}

	int getX() {
		return x >> 14;
	}

	int getY() {
		return y >> 14;
	}

	void setSprite(Sprite s) {
		sprite = s;
	}

	static int toCell(int fx) {
		return fx >> 14;
	}

	static int toCellRow(int fy) {
		return fy >> 14;
	}
}
