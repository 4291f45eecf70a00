import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  static int frameCounter;
  private static boolean loaded = false;
  static Sprite[] spriteSheets, tileSets;
  static Position[] sprites;
  private static short[] shortBuffer = new short[10];
  private static int frameCount;
  private static int fadeTimer;
  private static boolean dirty;
  private static int[] flagMasks = { 524288, 2, 512, 128, 512 };
  private static int dirtyCount;
  private static boolean active = false;
  private static int targetFrame, frame;
  static boolean animating = false;
  private static boolean firstRender;
  private static Image bufferImage;
  static Graphics screenGraphics;
  private static int bufferWidth, bufferHeight;
  private static byte[] tileData;
  private static boolean[] boolFlags;
  private static short[] entryLengths;
  private static byte[] byteTable;
  private static String resourceName;
  private static InputStream resourceStream;
  private static byte[][] levelData;
  private static byte[][] resourceData = new byte[19][];
  private static int animCounter;
  private static byte colorB;
  private static int[] breakWidths = new int[100];
  private static byte[] breakFonts = new byte[100];
  private static int breakCount;
  private static byte[] digitBuffer = new byte[10];
  private static byte[] hexDigits = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
      97, 98, 99, 100, 101, 102 };
  private static int viewWidth, viewHeight, anchorX, anchorY;
  // -1 marks a free slot, values below -1 a paused timer (negated elapsed time)
  private static long[] timers = new long[20];
  private static int randomState = (int) System.currentTimeMillis();
  static int[] boundsBuffer = new int[4];
  private static short[] sinTable = null;
  static int cameraX, cameraY;
  private static long currentTime;

  private static int layoutText(final Sprite font, final int flags,
      final int textIndex) {
    final int offset = getTileLength(0, textIndex);
    final int textSize = getTileValue(0, textIndex, offset);
    breakCount = 0;
    colorB = 0;
    animCounter = -1;
    final byte[] buf = resourceData[0];
    Sprite.lineY = getLineHeight(font);
    int lineWidth = 0;
    final int length = offset + textSize;
    for (int i = offset; i < length; ++i) {
      int ch;
      // Two-byte sequences advance i by one extra byte via isMultiByteLead.
      if ((ch = readUtfChar(buf, i)) > 32) {
        final int b = Sprite.charIndex[ch] & 0xff;
        // Every glyph adds the gap advances[0] after it, so one gap is subtracted at each line
        // end.
        lineWidth += charAdvance(font, b) - font.advances[b]
            + font.advances[0];
        i += isMultiByteLead(buf, i);
      }
      else if (ch == 32) {
        lineWidth += charAdvance(font, 0) + font.advances[0];
      }
      else if (ch == 10) {
        breakWidths[breakCount] = lineWidth - font.advances[0];
        addBreak();
        lineWidth = 0;
        Sprite.lineY += font.lineHeight() + Sprite.lineY;
      }
    }
    breakWidths[breakCount] = lineWidth - font.advances[0];
    // breakWidths holds one width per line. The return value is the width of the last line.
    return breakWidths[breakCount];
  }

  private static int formatInt(int n, final int style, int count) {
    // A negative count means use as many digits as n has, with one digit for zero.
    if (count < 0) {
      count = 0;
      int num2 = n;
      while (num2 >= 1) {
        num2 /= 10;
        ++count;
      }
      if (n == 0) {
        count = 1;
      }
    }
    // Digits are written most significant first. A fixed count pads with the zero entry and drops
    // higher digits: 42 with count 4 gives digits 0,0,4,2.
    for (int i = count; i != 0; --i) {
      digitBuffer[i - 1] = hexDigits[n % 10];
      n /= 10;
    }
    return count;
  }

  private static int readUtfChar(final byte[] array, final int off) {
    if (off > -1 && off < array.length) {
      // A lead byte of the form 110xxxxx combines with the next byte. 0xC3 0xA9 gives 0xE9. Any
      // other byte is returned alone, and offsets out of range give 0.
      if ((array[off] & 0xE0) == 192) {
        return (array[off] & 0x1F) << 6 | (array[off + 1] & 0x3F);
      }
      return array[off] & 0xFF;
    }
    else {
      return 0;
    }
  }

  private static int isMultiByteLead(final byte[] array, final int off) {
    if (off > -1 && off < array.length) {
      if ((array[off] & 0xE0) == 192) {
        // Returns how many extra bytes the character at off occupies.
        return 1;
      }
      return 0;
    }
    else {
      return 0;
    }
  }

  static int toTileIndex(final int n) {
    // Division truncates toward zero, so -1 maps to tile 0, unlike a shift right by 3.
    return n / 8;
  }

  static int tilesToPixels(final int tiles) {
    return tiles << 3;
  }

  private static short[][] decodeTileMap(final byte[] array,
      final byte[] array2) {
    if (array == null || array2 == null) {
      return null;
    }
    // The first header byte is the width, the second the height.
    final int n = array2[0] & 0xFF;
    final int n2 = array2[1] & 0xFF;
    final short[][] array3 = new short[n][n2];
    for (int i = 0; i < n; ++i) {
      for (int j = 0; j < n2; ++j) {
        // Cells are little-endian shorts stored row by row, and the result is indexed
        // [column][row]. With width 20, column 3 of row 2 starts at byte (2*20+3)*2 = 86.
        array3[i][j] = readShort(array, j * n + i << 1);
      }
    }
    return array3;
  }

  private static void releaseUnusedTiles(final short[][] array,
      final Sprite sprite, final int layer) {
    for (int i = (byte) 0; i < sprite.tileCount; ++i) {
      boolean b = true;
      if ((sprite.layerFlags[layer] & 2) != (byte) 0
          && sprite.layerImages[layer][i] != null) {
        for (int j = 0; j < array.length; ++j) {
          for (int k = 0; k < array[0].length; ++k) {
            final int n = array[j][k] & 0xFFFF;
            for (int l = sprite.tileStart[n]; l < (sprite.tileStart[n]
                & 0xFFFF) + (sprite.tileLength[n] & 0xFF); ++l) {
              if ((sprite.frameIndex[l] & 0xFF | (sprite.frameFlags[l]
                  & 0xFF & 0xC0) << 2) == i) {
                b = false;
                break;
              }
            }
            if (!b) {
              break;
            }
          }
          if (!b) {
            break;
          }
        }
        // An image of a flagged layer is dropped once no cell of the map references it.
        if (b) {
          if ((sprite.layerFlags[layer] & 2) != (byte) 0) {
            sprite.layerImages[layer][i] = null;
          }
          else {
            ((Object[]) null)[i] = null;
          }
        }
      }
      else {
        if ((sprite.layerFlags[layer] & 4) != (byte) 0) {
          continue;
        }
      }
    }
  }

  private static void loadTileImages(final short[][] array,
      final Sprite sprite, final int layer, final int mode) {
    final boolean[] array2 = new boolean[sprite.tileStart.length];
    for (int i = 0; i < array2.length; ++i) {
      array2[i] = false;
    }
    if (sprite.layerImages == null) {
      sprite.layerImages = new Image[sprite.layerCount][];
      // The flag is set only when the image table is first created.
      sprite.layerFlags[layer] = 2;
    }
    if (sprite.layerImages[layer] == null) {
      sprite.layerImages[layer] = new Image[sprite.tileCount];
    }
    for (int j = 0; j < array.length; ++j) {
      for (int k = 0; k < array[0].length; ++k) {
        final int n = array[j][k] & 0xFFFF;
        // Marks map values already handled, so each distinct value's frames load once.
        if (!array2[n]) {
          for (int l = sprite.tileStart[n]; l < (sprite.tileStart[n]
              & 0xFFFF) + (sprite.tileLength[n] & 0xFF); ++l) {
            // Frame numbers are 10 bits: the low byte comes from frameIndex and bits 8 to 9 from
            // the top two bits of frameFlags. Index 5 with flags 0x40 gives 261.
            final int n3 = sprite.frameIndex[l] & 0xFF
                | (sprite.frameFlags[l] & 0xFF & 0xC0) << 2;
            if (sprite.layerImages[layer][n3] == null) {
              sprite.loadTile(n3, layer, 2);
            }
          }
          array2[n] = true;
        }
      }
    }
  }

  private static void drawScrolledMap(final short[][] array,
      final Sprite sprite, final int n, final int n2, final int n3,
      final int n4) {
    // A negative anchor means no previous view, which forces a full redraw. A move smaller than
    // the view on both axes redraws only the uncovered strips.
    if (anchorX >= 0 && absValue(n - anchorX) < viewWidth
        && absValue(n2 - anchorY) < viewHeight) {
      // only the strips uncovered by the scroll are redrawn
      final int n5 = (n > anchorX) ? anchorX : n;
      final int n6 = (n2 > anchorY) ? anchorY : n2;
      final int n7 = n + anchorX - n5;
      final int n8 = n2 + anchorY - n6;
      final int stripX = (n > anchorX) ? (n5 + viewWidth) : n5;
      final int stripY = (n2 > anchorY) ? n8 : n6;
      drawTileRegion(array, sprite, stripX, stripY, stripX + (n7 - n5),
          stripY + viewHeight, n3, n4);
      drawTileRegion(array, sprite, n7,
          (n2 > anchorY) ? (n6 + viewHeight) : n6, n5 + viewWidth,
          (n2 > anchorY) ? (n8 + viewHeight) : n8, n3, n4);
    }
    else {
      drawTileRegion(array, sprite, n, n2, n + viewWidth, n2 + viewHeight,
          n3, n4);
    }
    // The anchor must be updated after drawing, because drawTileRegion compares against the
    // previous view.
    anchorX = n;
    anchorY = n2;
  }

  private static void drawTileRegion(final short[][] array,
      final Sprite sprite, final int n, final int n2, final int n3,
      final int n4, final int n5, final int n6) {
    if (n == n3 || n2 == n4) {
      return;
    }
    final int n7 = n / 8;
    final int firstRow = n2 / 8;
    // The end coordinate is exclusive. n3 = 64 ends at column 7, n3 = 65 at column 8.
    int n9 = ((n3 % 8 == 0) ? (n3 / 8 - 1) : (n3 / 8));
    int n8 = ((n4 % 8 == 0) ? (n4 / 8 - 1) : (n4 / 8));
    final int length = array.length;
    final int length2 = array[0].length;
    // without wrapping the region is clamped to the map's edge
    if (n5 == 0 && n9 >= length) {
      n9 = length - 1;
    }
    if (n6 == 0 && n8 >= length2) {
      n8 = length2 - 1;
    }
    final int bufferWidth = GameCanvas.bufferWidth;
    final int bufferHeight = GameCanvas.bufferHeight;
    int y = firstRow << 3;
    int x = n7 << 3;
    for (int i = firstRow; i <= n8; ++i) {
      for (int j = n7; j <= n9; ++j) {
        final int n10 = (x > anchorX) ? (x - anchorX)
            : (anchorX + viewWidth - x - 8);
        final int n11 = (y > anchorY) ? (y - anchorY)
            : (anchorY + viewHeight - y - 8);
        // skip tiles the buffer still holds from the previous view
        if ((anchorX < 0 || n11 >= viewHeight || n10 >= viewWidth) && j >= 0
            && i >= 0) {
          // A flag of 1 wraps the index modulo the map size. Any other value neither wraps nor
          // clamps.
          final int n12 = (n5 == 1) ? (j % length) : j;
          final int n13 = (n6 == 1) ? (i % length2) : i;
          sprite.drawTile(screenGraphics, array[n12][n13] & 0xFFFF,
              x % bufferWidth, y % bufferHeight, 0);
        }
        x += 8;
      }
      x = n7 << 3;
      y += 8;
    }
  }

  private static void resetTimers(final int n) {
    GameCanvas.timers = new long[20];
    clearTimers();
  }

  private static void clearTimers() {
    for (int i = (byte) 0; i < GameCanvas.timers.length; ++i) {
      GameCanvas.timers[i] = -1L;
    }
  }

  private static int allocTimer() {
    for (int i = (byte) 0; i < GameCanvas.timers.length; ++i) {
      if (GameCanvas.timers[i] == -1L) {
        GameCanvas.timers[i] = currentTime;
        return i;
      }
    }
    // All 20 slots in use; isTimerActive rejects -1, so the timer calls accept it.
    return -1;
  }

  private static void freeTimer(final int n) {
    if (isTimerActive(n)) {
      GameCanvas.timers[n] = -1L;
    }
  }

  private static boolean isTimerActive(final int n) {
    return n >= 0 && n < GameCanvas.timers.length && GameCanvas.timers[n] != -1L;
  }

  private static boolean checkTimer(final int n, final int n2) {
    if (!isTimerActive(n)) {
      // An invalid or free handle, including the -1 from a full allocTimer, counts as already
      // expired.
      return true;
    }
    // A paused timer never fires. On firing, the start is reset to now, so lateness is dropped
    // rather than carried into the next period.
    if (!isTimerPaused(n) && currentTime >= GameCanvas.timers[n] + n2) {
      GameCanvas.timers[n] = currentTime;
      return true;
    }
    return false;
  }

  private static void resumeTimer(final int n) {
    if (isTimerPaused(n)) {
      // Adding the negated elapsed time back gives a start time that keeps the elapsed time. For
      // example, paused at -500 and resumed at 10000, the start becomes 9500.
      GameCanvas.timers[n] = (currentTime + GameCanvas.timers[n]);
    }
  }

  private static boolean isTimerPaused(final int n) {
    return isTimerActive(n) && GameCanvas.timers[n] < -1L;
  }

  private static void pauseTimers() {
    for (int i = (byte) 0; i < GameCanvas.timers.length; ++i) {
      int n;
      if (isTimerActive(n = i) && !isTimerPaused(n)) {
        final int n2 = n;
        int n3 = 0;
        if (isTimerActive(n2)) {
          if (isTimerPaused(n2)) {
            n3 = (int) -GameCanvas.timers[n2];
          }
          else {
            n3 = (int) (currentTime - GameCanvas.timers[n2]);
          }
        }
        int n4 = n3;
        // Elapsed times of 0 or 1 are raised to 2, so the negated value stays below -1 and can't
        // be read as the free marker -1 or as a running start time.
        if (n3 < 2) {
          n4 = 2;
        }
        GameCanvas.timers[n] = -n4;
      }
    }
  }

  private static void resumeTimers() {
    for (int i = (byte) 0; i < GameCanvas.timers.length; ++i) {
      resumeTimer(i);
    }
  }

  private static void collectGarbage() {
    System.gc();
    try {
      // System.gc() is only a hint. The pause gives the VM time to run the collection.
      Thread.sleep(100L);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Little-endian; returns the offset after the written bytes.
   */
  private static int writeShort(final byte[] array, int n, final short n2) {
    array[n++] = (byte) n2;
    array[n++] = (byte) (n2 >>> 8);
    return n;
  }

  private static int writeInt(final byte[] array, int n, final int n2) {
    array[n++] = (byte) n2;
    array[n++] = (byte) (n2 >>> 8);
    array[n++] = (byte) (n2 >>> 16);
    array[n++] = (byte) (n2 >>> 24);
    return n;
  }

  private static short readShort(final byte[] array, int n) {
    // The result is sign-extended, so callers mask with 0xFFFF for unsigned values.
    return (short) ((array[n++] & 0xFF) | (array[n] & 0xFF) << 8);
  }

  private static int readInt(final byte[] array, int n) {
    return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8
        | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24;
  }

  static int nextRandom() {
    // A 32-bit linear congruential step. Only the top 16 bits are returned, range 0 to 65535,
    // because the low bits of such a generator repeat with short periods.
    return (randomState = 1664525 * randomState + 1013904223) >>> 16;
  }

  static int absValue(final int n) {
    if (n > 0) {
      return n;
    }
    return -n;
  }

  static boolean rectsOverlap(final int n, final int n2, final int n3,
      final int n4, final int n5, final int n6, final int n7, final int n8) {
    int n9;
    // Both rectangles are x, y, width and height. Edges are inclusive, so touching counts as
    // overlap.
    if (((n9 = n6 + n8) >= n2 && n2 + n4 >= n6 && n5 + n7 >= n)
        && n + n3 >= n5) {
      return true;
    }
    return false;
  }

  static boolean rectContains(final int n, final int n2, final int n3,
      final int n4, final int n5, final int n6) {
    // Checks whether point (n5, n6) lies inside corners (n, n2) to (n3, n4), edges included.
    if (n6 >= n2 && n4 >= n6 && n5 >= n && n3 >= n5) {
      return true;
    }
    return false;
  }

  private static boolean rectInside(final int n, final int n2, final int n3,
      final int n4, final int n5, final int n6, final int n7, final int n8) {
    // True when the two corner-defined rectangles overlap or touch.
    if (n8 >= n2 && n4 >= n6 && n7 >= n && n3 >= n5) {
      return true;
    }
    return false;
  }

  /**
   * Positions carry 14 fraction bits. The camera view is 128 by 160 pixels.
   */
  static boolean isVisible(final Entity entity) {
    if (entity != null && entity.position != null) {
      if (entity.position.sprite != null) {
        boolean b = false;
        if (entity.kind == 9 && Entity.isMoving(entity)) {
          Entity.updateBounds(entity);
          int[] array;
          b |= ((array = boundsBuffer) != null
              && rectsOverlap(array[0], array[1], array[2] - array[0],
                  array[3] - array[1], cameraX >> 14, cameraY >> 14, 128, 160));
        }
        Position position;
        int[] boundingBox;
        b |= ((position = entity.position) != null && rectsOverlap(
            (boundingBox = position.getBounds())[0], boundingBox[1],
            boundingBox[2] - boundingBox[0], boundingBox[3] - boundingBox[1],
            cameraX >> 14, cameraY >> 14, 128, 160));
        return b;
      }
      final int[] array2 = boundsBuffer;
      array2[0] = array2[2] = entity.position.x >> 14;
      array2[1] = array2[3] = entity.position.y >> 14;
      switch (entity.kind) {
        // A centred box from offsets 0 and 1.
        case -256: {
          array2[0] -= (entity.offsets[0] >> 1);
          array2[1] -= (entity.offsets[1] >> 1);
          array2[2] += (entity.offsets[0] >> 1);
          array2[3] += (entity.offsets[1] >> 1);
          break;
        }
        // A box extending right and down by offsets 5 and 6. Other kinds are a single point.
        case 16: {
          array2[2] += entity.offsets[5];
          array2[3] += entity.offsets[6];
          break;
        }
        default:
          break;
      }
      return rectsOverlap(array2[0], array2[1], array2[2] - array2[0],
          array2[3] - array2[1], cameraX >> 14, cameraY >> 14, 128, 160);
    }
    return false;
  }

  static int distanceSquared(final int n, final int n2, final int n3,
      final int n4) {
    final int n5 = n - n3;
    final int n6 = n2 - n4;
    return n5 * n5 + n6 * n6;
  }

  static int spriteDistance(final Entity entity, final Entity entity2) {
    return (entity != null && entity2 != null) ? distanceSquared(
        entity.position.x >> 14, entity.position.y >> 14,
        entity2.position.x >> 14, entity2.position.y >> 14) : 0;
  }

  static void resetSpriteFrame(final Position position) {
    if (position != null && position.sprite != null) {
      position.cell = position.sprite.frameDelays[position.frame] - 1;
      position.phase = 0;
    }
  }

  static void setSpriteFrame(final Position position, final int cell) {
    // Clearing layer and frame makes getSpriteRect use the cell branch.
    position.layer = -1;
    position.frame = -1;
    position.cell = cell;
  }

  private static int[] renderSpriteRect(final Position position) {
    if (position.sprite == null) {
      return null;
    }
    final int tileCol = Position.toCell(position.x);
    final int tileRow = Position.toCellRow(position.y);
    if (position.layer >= 0 && position.frame >= 0) {
      position.sprite.getFrameBounds(boundsBuffer, position.frame, 0,
          tileCol, tileRow, 0);
    }
    else if (position.cell >= 0) {
      position.sprite.getCellBounds(boundsBuffer, position.cell, tileCol,
          tileRow, 0);
    }
    return boundsBuffer;
  }

  /**
   * Returns the shared boundsBuffer, so the next bounds call overwrites it.
   */
  static int[] getSpriteBounds(final Entity entity) {
    if (entity != null && entity.position != null) {
      if (entity.position.sprite != null) {
        return getSpriteRect(entity.position);
      }
      final int[] array = boundsBuffer;
      array[0] = array[2] = entity.position.x >> 14;
      array[1] = array[3] = entity.position.y >> 14;
      switch (entity.kind) {
        case -256: {
          array[0] -= (entity.offsets[0] >> 1);
          array[1] -= (entity.offsets[1] >> 1);
          array[2] += (entity.offsets[0] >> 1);
          array[3] += (entity.offsets[1] >> 1);
          break;
        }
        case 16: {
          array[2] += entity.offsets[5];
          array[3] += entity.offsets[6];
          break;
        }
        default:
          break;
      }
      return array;
    }
    return null;
  }

  static int[] getSpriteRect(final Position position) {
    if (position.sprite == null) {
      return null;
    }
    final int tileCol = Position.toCell(position.x);
    final int tileRow = Position.toCellRow(position.y);
    if (position.layer >= 0 && position.frame >= 0) {
      position.sprite.getFrameBounds(boundsBuffer, position.frame,
          position.cell, tileCol, tileRow, 0);
    }
    else if (position.cell >= 0) {
      position.sprite.getCellBounds(boundsBuffer, position.cell, tileCol,
          tileRow, 0);
    }
    return boundsBuffer;
  }

  private static int[] getTileBounds(final Sprite sprite, final int n) {
    for (int i = 0; i < 4; ++i) {
      GameCanvas.boundsBuffer[i] = 0;
    }
    if (sprite != null) {
      sprite.getBounds(GameCanvas.boundsBuffer, n, 0, 0, 0);
    }
    return GameCanvas.boundsBuffer;
  }

  static int[] getLayerBounds(final Sprite sprite, final int n, final int n2,
      final int n3, final int n4) {
    for (int i = 0; i < 4; ++i) {
      GameCanvas.boundsBuffer[i] = 0;
    }
    if (sprite != null) {
      sprite.getBounds(GameCanvas.boundsBuffer, 18, n2, n3, 0);
    }
    return GameCanvas.boundsBuffer;
  }

  private static void clearLayerTile(final Sprite sprite, final int n) {
    if (sprite.tiles != null && n < sprite.tiles.length) {
      sprite.tiles[n] = null;
      sprite.loadedMask &= ~(1 << n);
    }
  }

  private static boolean hasLayerTile(final Sprite sprite, final int n) {
    boolean b = false;
    if (sprite != null && sprite.tiles != null && n < sprite.tiles.length) {
      b = (sprite.tiles[n] != null || (sprite.loadedMask & 1 << n) != 0);
    }
    return b;
  }

  private static int getLayerFlag(final Sprite sprite, final int n,
      final int n2) {
    return sprite.tileValues[sprite.tileStart[2]];
  }

  static int getSpriteCell(final Position position, final int n) {
    int n2 = 0;
    if (position != null) {
      final short n3 = position.sprite.cellIndex[n];
      n2 = (position.sprite.cellTiles[n3] & 0xFF)
          | (position.sprite.cellFlags[n3] & 0xC0) << 2;
    }
    return n2;
  }

  static int getTileType(final Sprite sprite, final int n, final int n2) {
    return sprite.cellFlags[sprite.cellIndex[n]] & 0xF;
  }

  static int extractBits(final int n, final int n2) {
    int i;
    // Finds the lowest set bit of the mask. With mask 0xF0, extractBits(0xAB0, 0xF0) is 0xB and
    // insertBits(0xAB0, 0xF0, 5) is 0xA50. A zero mask yields 0 from extractBits and leaves n
    // unchanged in insertBits.
    for (i = 0; i < 32 && (n2 & 1 << i) == 0; ++i) {
    }
    return (n & n2) >> i;
  }

  static int insertBits(final int n, final int n2, final int n3) {
    int i;
    for (i = 0; i < 32 && (n2 & 1 << i) == 0; ++i) {
    }
    return (n & ~n2) | (n3 << i & n2);
  }

  private static void loadSinTable() {
    loadResource("/m12");
    final byte[] array = readResourceBytes(0);
    // 181 little-endian shorts cover 0 to 180 degrees.
    sinTable = new short[181];
    for (int n = 0, n2 = 0; n < 181; ++n, n2 += 2) {
      sinTable[n] = readShort(array, n2);
    }
  }

  static int sin(final int n) {
    int i;
    // Java's remainder keeps the sign, so -30 becomes 330 here.
    if ((i = n % 360) < 0) {
      i += 360;
    }
    if (i <= 180) {
      return sinTable[i];
    }
    return sinTable[360 - i];
  }

  static int cos(final int n) {
    return sin(90 - n);
  }

  static int offsetByAngleX(final int n, final int r, final int angle) {
    return n + (100 * sin(angle) >> 8);
  }

  static int offsetByAngleY(final int n, final int r, final int n2) {
    return n + (100 * sin(90 - n2) >> 8);
  }

  // Newton iteration; with b set the input and result are 16.16 fixed point
  private static int sqrt(final int n, final boolean b) {
    int n2 = n;
    if (b) {
      n2 = n << 16;
    }
    int n3 = n2 + 65536 >> 1;
    int b2 = 8;
    do {
      // Newton's step for the root of n2 times 65536. The long arithmetic keeps the 32-bit shift
      // from overflowing. It always runs eight steps, with no convergence test.
      n3 = (int) (n3 + (((long) n2 << 32) / n3 >> 16) >> 1);
    } while (--b2 != 0);
    if (b) {
      n3 >>= 2;
    }
    return n3;
  }
}
