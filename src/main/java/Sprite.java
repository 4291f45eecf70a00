import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: an indexed pixel image cut into modules, frames made of modules, animations made
 * of frames, and colour palettes; the same class is the bitmap font. All numbers in the data are
 * little-endian:
 *
 * <pre>
 * u8 kind (bit 0: a font block ends the data), u8 palette slots, u8 palettes stored, u16 colours
 * per palette, then the ARGB colours as u32 (alpha 0 is transparent)
 * u16 width, u16 height, then width * height u8 colour indices, row by row
 * u16 modules, each u16 x, y, w, h
 * u16 frames, each u8 n, n x {u16 module, u8 flags, s16 x, s16 y}, u8 r, r x {s8 x, s8 y, u8 w, u8 h}
 * u16 animations, each u8 n, n x {u16 frame, u8 flags, u8 ticks, s8 x, s8 y}
 * font block: u8 glyph height, s8 line spacing, s8 letter gap
 * </pre>
 *
 * Flags bit 0 mirrors horizontally and bit 1 flips vertically. A palette entry for loadPalette is
 * the colours alone.
 */
final class Sprite {
	/** Character code to glyph; shared by every font. */
	static byte[] charMap;
	static int lineY;
	private static Graphics graphics;
	private static final int[] TRANSFORMS = {javax.microedition.lcdui.game.Sprite.TRANS_NONE,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT180};
	int paletteCount;
	Image[][] images;
	byte[] layerFlags;
	int[][] tiles;
	int loadedMask;
	int tileCount;
	short[][] glyphs;
	short[] tileStart;
	byte[] tileLength;
	byte[] frameIndex;
	byte[] frameFlags;
	short[] moduleX;
	short[] baseOffsets;
	byte[][][] rects;
	byte[] header;
	byte[] spacing;
	short[] animationStarts;
	byte[] frameDelays;
	byte[] frameKeys;
	byte[] cellFlags;
	byte[] frameTimes;
	byte[] offsetsX;
	byte[] offsetsY;
	private byte[] pixels;
	private int width;
	private int currentPalette;
	private int lineSpacing;
	private boolean onDemand;
	private int pos;

	/**
	 * palette -1 loads every stored palette, otherwise only that one. flags bit value 1 builds
	 * module images when they are drawn, 2 builds them all now.
	 */
	Sprite(byte[] data, int palette, int flags) {
		int kind = data[pos++];
		paletteCount = data[pos++] & 255;
		int stored = data[pos++] & 255;
		int colours = readShort(data);
		tiles = new int[paletteCount][];
		layerFlags = new byte[paletteCount];
		onDemand = (flags & 1) != 0;
		for (int p = 0; p < stored; p++) {
			int[] table = new int[colours];
			for (int c = 0; c < colours; c++) {
				// Two little-endian u16 halves make one u32 colour, low half first.
				table[c] = readShort(data) | readShort(data) << 16;
			}
			// Palettes not asked for are still read through, so pos reaches the pixel data.
			if (palette < 0 || palette == p) {
				installPalette(p, table);
			}
		}
		width = readShort(data);
		pixels = new byte[width * readShort(data)];
		System.arraycopy(data, pos, pixels, 0, pixels.length);
		pos += pixels.length;
		tileCount = readShort(data);
		glyphs = new short[tileCount][4];
		for (int m = 0; m < tileCount; m++) {
			for (int i = 0; i < 4; i++) {
				glyphs[m][i] = (short) readShort(data);
			}
		}
		int frames = readShort(data);
		tileStart = new short[frames];
		tileLength = new byte[frames];
		rects = new byte[frames][][];
		// Counts ahead without moving pos, so the arrays can be sized before they are filled: 7
		// bytes a module entry, then 4 bytes a rect.
		int entries = countEntries(data, frames, 7, 4);
		frameIndex = new byte[entries];
		frameFlags = new byte[entries];
		moduleX = new short[entries];
		baseOffsets = new short[entries];
		for (int f = 0, e = 0; f < frames; f++) {
			tileStart[f] = (short) e;
			tileLength[f] = data[pos++];
			for (int n = tileLength[f] & 255; n > 0; n--, e++) {
				int module = readShort(data);
				frameIndex[e] = (byte) module;
				// Keeps the low 6 flag bits and puts bits 8 and 9 of the module index into bits 6
				// and 7, so up to 1024 modules fit.
				frameFlags[e] = (byte) (data[pos++] & 0x3F | (module >> 8) << 6);
				moduleX[e] = (short) readShort(data);
				baseOffsets[e] = (short) readShort(data);
			}
			rects[f] = new byte[data[pos++] & 255][4];
			for (int r = 0; r < rects[f].length; r++) {
				System.arraycopy(data, pos, rects[f][r], 0, 4);
				pos += 4;
			}
		}
		int anims = readShort(data);
		animationStarts = new short[anims];
		frameDelays = new byte[anims];
		// 6 bytes an animation entry, and no list after each animation.
		entries = countEntries(data, anims, 6, 0);
		frameKeys = new byte[entries];
		cellFlags = new byte[entries];
		frameTimes = new byte[entries];
		offsetsX = new byte[entries];
		offsetsY = new byte[entries];
		for (int a = 0, e = 0; a < anims; a++) {
			animationStarts[a] = (short) e;
			frameDelays[a] = data[pos++];
			for (int n = frameDelays[a] & 255; n > 0; n--, e++) {
				int frame = readShort(data);
				frameKeys[e] = (byte) frame;
				cellFlags[e] = (byte) (data[pos++] & 0x3F | (frame >> 8) << 6);
				frameTimes[e] = data[pos++];
				offsetsX[e] = data[pos++];
				offsetsY[e] = data[pos++];
			}
		}
		header = new byte[2];
		spacing = new byte[tileCount];
		if ((kind & 1) != 0) {
			header[0] = data[pos++];
			header[1] = data[pos++];
			for (int g = 0; g < tileCount; g++) {
				spacing[g] = data[pos];
			}
		}
		lineSpacing = header[1];
		currentPalette = palette < 0 ? 0 : palette;
		if ((flags & 2) != 0) {
			for (int p = 0; p < paletteCount; p++) {
				for (int m = 0; m < tileCount; m++) {
					loadTile(m, p, 2);
				}
			}
		}
	}

	/** Counts the entries of the next count lists of size-byte records, each list followed by a counted list of tail-byte records. */
	private int countEntries(byte[] data, int count, int size, int tail) {
		int at = pos;
		int total = 0;
		for (int i = 0; i < count; i++) {
			int n = data[at++] & 255;
			total += n;
			at += n * size;
			if (tail > 0) {
				at += (data[at] & 255) * tail + 1;
			}
		}
		return total;
	}

	private int readShort(byte[] data) {
		int value = data[pos] & 255 | (data[pos + 1] & 255) << 8;
		pos += 2;
		return value;
	}

	private void installPalette(int p, int[] table) {
		if (p >= paletteCount) {
			int[][] grownTiles = new int[p + 1][];
			byte[] grownFlags = new byte[p + 1];
			System.arraycopy(tiles, 0, grownTiles, 0, paletteCount);
			System.arraycopy(layerFlags, 0, grownFlags, 0, paletteCount);
			tiles = grownTiles;
			layerFlags = grownFlags;
			if (images != null) {
				Image[][] grownImages = new Image[p + 1][];
				System.arraycopy(images, 0, grownImages, 0, paletteCount);
				images = grownImages;
			}
			paletteCount = p + 1;
		}
		tiles[p] = table;
		loadedMask |= 1 << p;
		// With on-demand building, the palette is marked 2.
		layerFlags[p] = (byte) (onDemand ? 2 : 0);
		if (images != null) {
			// Images built with the palette's old colours are dropped, to be built again with the
			// new ones.
			images[p] = null;
		}
	}

	/** Installs palette index from the colours in data; null does nothing. */
	void loadPalette(int index, byte[] data) {
		if (data == null) {
			return;
		}
		// Four bytes a colour; trailing bytes short of a full colour are not read.
		int[] table = new int[data.length / 4];
		pos = 0;
		for (int c = 0; c < table.length; c++) {
			table[c] = readShort(data) | readShort(data) << 16;
		}
		installPalette(index, table);
	}

	static void setGraphics(Graphics g) {
		graphics = g;
	}

	void setPalette(int palette) {
		currentPalette = palette;
	}

	int getPalette() {
		return currentPalette;
	}

	int getSpacing() {
		return lineSpacing;
	}

	void setSpacing(int spacing) {
		lineSpacing = spacing;
	}

	/** Builds the image of module with the colours of palette, if the pixels and colours are still there. */
	void loadTile(int module, int palette, int mode) {
		// After unload, and for a palette never installed, nothing is built and the module is not
		// drawn.
		if (pixels == null || palette < 0 || palette >= paletteCount || tiles[palette] == null) {
			return;
		}
		if (images == null) {
			images = new Image[paletteCount][];
		}
		if (images[palette] == null) {
			images[palette] = new Image[tileCount];
		}
		short[] rect = glyphs[module];
		int[] argb = new int[rect[2] * rect[3]];
		for (int row = 0, i = 0; row < rect[3]; row++) {
			for (int col = 0; col < rect[2]; col++) {
				argb[i++] = tiles[palette][pixels[(rect[1] + row) * width + rect[0] + col] & 255];
			}
		}
		// The colours' alpha is kept, so alpha 0 is transparent.
		images[palette][module] = Image.createRGBImage(argb, rect[2], rect[3], true);
	}

	void unload() {
		images = null;
		tiles = null;
		pixels = null;
		loadedMask = 0;
	}

	void drawFrame(int frame, int x, int y, int flags) {
		drawFrame(graphics, frame, x, y, flags);
	}

	/**
	 * Draws every module of frame; flags bit 0 mirrors the frame about x, bit 1 about y.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (g == null || frame < 0 || frame >= tileStart.length) {
			return;
		}
		int palette = currentPalette;
		if (palette < 0 || palette >= paletteCount
				|| (tiles == null || tiles[palette] == null) && (images == null || images[palette] == null)) {
			// A palette that is out of range or has neither colours nor images falls back to
			// palette 0.
			palette = 0;
		}
		int end = tileStart[frame] + (tileLength[frame] & 255);
		for (int e = tileStart[frame]; e < end; e++) {
			// Flags 0x40 and index 5 give module 261.
			int module = frameIndex[e] & 255 | (frameFlags[e] & 0xC0) << 2;
			if (images == null || images[palette] == null || images[palette][module] == null) {
				loadTile(module, palette, 2);
			}
			if (images == null || images[palette] == null || images[palette][module] == null) {
				continue;
			}
			int w = glyphs[module][2];
			int h = glyphs[module][3];
			// Mirrored, the module is placed so that its right edge lands at -moduleX.
			int ox = (flags & 1) != 0 ? -moduleX[e] - w : moduleX[e];
			int oy = (flags & 2) != 0 ? -baseOffsets[e] - h : baseOffsets[e];
			// A module flag and a frame flag on the same axis cancel; both axes together is a
			// 180-degree rotation.
			g.drawRegion(images[palette][module], 0, 0, w, h, TRANSFORMS[(frameFlags[e] ^ flags) & 3], x + ox, y + oy,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws entry index of animation anim now; a sheet without that animation draws frame index. */
	void queueFrame(int anim, int index, int x, int y, int flags) {
		if (anim >= animationStarts.length) {
			drawFrame(index, x, y, flags);
		} else {
			drawEntry(graphics, anim, index, x, y, flags);
		}
	}

	void drawEntry(Graphics g, int anim, int index, int x, int y, int flags) {
		int e = animationStarts[anim] + index;
		// The entry's offset is mirrored with the frame, and its flags combine with the caller's
		// by exclusive or.
		drawFrame(g, frameKeys[e] & 255 | (cellFlags[e] & 0xC0) << 2, x + ((flags & 1) != 0 ? -offsetsX[e] : offsetsX[e]),
				y + ((flags & 2) != 0 ? -offsetsY[e] : offsetsY[e]), flags ^ cellFlags[e] & 3);
	}

	/**
	 * Writes {left, top, right, bottom} of frame drawn at x, y with flags; an empty frame gives {x, y, x, y}.
	 */
	void getBounds(int[] out, int frame, int x, int y, int flags) {
		out[0] = out[2] = x;
		out[1] = out[3] = y;
		if (frame < 0 || frame >= tileStart.length) {
			return;
		}
		int end = tileStart[frame] + (tileLength[frame] & 255);
		for (int e = tileStart[frame]; e < end; e++) {
			int module = frameIndex[e] & 255 | (frameFlags[e] & 0xC0) << 2;
			int w = glyphs[module][2];
			int h = glyphs[module][3];
			int left = x + ((flags & 1) != 0 ? -moduleX[e] - w : moduleX[e]);
			int top = y + ((flags & 2) != 0 ? -baseOffsets[e] - h : baseOffsets[e]);
			// The first module sets the box; each later one only widens it.
			if (e == tileStart[frame]) {
				out[0] = left;
				out[1] = top;
				out[2] = left + w;
				out[3] = top + h;
			} else {
				out[0] = Math.min(out[0], left);
				out[1] = Math.min(out[1], top);
				out[2] = Math.max(out[2], left + w);
				out[3] = Math.max(out[3], top + h);
			}
		}
	}

	void getCellBounds(int[] out, int frame, int x, int y, int flags) {
		getBounds(out, frame, x, y, flags);
	}

	void getFrameBounds(int[] out, int anim, int index, int x, int y, int flags) {
		int e = animationStarts[anim] + index;
		getBounds(out, frameKeys[e] & 255 | (cellFlags[e] & 0xC0) << 2, x + ((flags & 1) != 0 ? -offsetsX[e] : offsetsX[e]),
				y + ((flags & 2) != 0 ? -offsetsY[e] : offsetsY[e]), flags ^ cellFlags[e] & 3);
	}

	/** Rect index of frame as {x, y, w, h}; out of range gives zeros. */
	byte[] getRect(int frame, int index) {
		if (frame < 0 || frame >= rects.length || index < 0 || index >= rects[frame].length) {
			return new byte[4];
		}
		// The array returned is the sheet's own rect, not a copy.
		return rects[frame][index];
	}

	int frameCount(int anim) {
		// A count byte, so at most 255 entries an animation.
		return frameDelays[anim] & 255;
	}

	int frameDuration(int anim, int index) {
		return frameTimes[animationStarts[anim] + index] & 255;
	}
}
