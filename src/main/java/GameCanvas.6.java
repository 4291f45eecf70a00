import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All text layout state is static and cached for one text at a time, keyed by group and index in
 * animCounter and animPhase. Laying out or drawing a different text discards the cache.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static int frameCounter2;
   private static boolean loaded = false;
   static Sprite[] spriteSheets;
   private static short[] shortBuffer = new short[10];
   private static int frameCount;
   private static int lastGameState;
   private static int[] flagMasks = {524288, 2, 512, 128, 512};
   private static byte[] tileData;
   private static Entity[] entities = new Entity[50];
   private static int[][] glyphMetrics;
   private static byte[][] imageData = new byte[19][];
   private static int drawFlags;
   private static boolean canDraw = true;
   private static int animCounter;
   private static int animPhase;
   private static byte colorR;
   private static byte colorG;
   private static byte colorB;
   private static int lineHeight;
   private static int[] breakEnds = new int[100];
   private static int[] breakWidths = new int[100];
   private static byte[] breakFonts = new byte[100];
   /**
    * Index of the line being built; breakEnds, breakWidths and breakFonts are parallel arrays
    * indexed by line.
    */
   private static int breakCount;
   /**
    * Per-page arrays indexed by page: text offset where the page starts, its first line, its
    * height, its widest line, and the argument index, font and style in effect at its start.
    */
   private static int[] cellState = new int[10];
   private static int[] lineStartBreaks = new int[10];
   private static int[] lineYs = new int[10];
   private static int[] lineMaxWidths = new int[10];
   private static byte[] byteBuffer = new byte[10];
   private static byte[] byteBuffer2 = new byte[10];
   private static byte[] byteBuffer10 = new byte[10];
   /**
    * Index of the page being built, which is also the number of pages already completed.
    */
   private static byte lastDirection;
   private static int[] argValues = new int[10];
   private static byte[] argKeys = new byte[10];
   static boolean dirtyFlag;

   static boolean drawTextBlock(Graphics g, Sprite[] fonts, Sprite icons, int group, int index, int fontIndex, int x, int y, int width, int height, int page, int anchor) {
      // A different text resets the cached layout
      if (group != animCounter || index != animPhase) {
         lastDirection = 0;
         breakCount = 0;
         animCounter = group;
         animPhase = index;
         colorR = (byte)fontIndex;
         lineHeight = fonts[fontIndex].getHeight();
         colorG = (byte)fonts[fontIndex].getStyle();
         colorB = 0;
      }

      int textStart = getTileLength(group, index);
      int textLength = getTileValue(group, index, textStart);
      byte[] text = imageData[group];
      int lineX = x;
      Sprite.prepare(g);
      // Lay out the text up to the requested page if that was not done yet
      if (page >= lastDirection) {
         // Layout resumes only while the requested page is not complete yet, so earlier pages are
         // never laid out twice.
         int from = lastDirection == 0 ? textStart : breakEnds[lineStartBreaks[lastDirection]] + 1;
         layoutText(fonts, icons, text, from, lastDirection == 0 ? textLength : textStart + textLength - from, width, height, page);
      }

      if ((anchor & 16) == 0) {
         if ((anchor & 32) != 0) {
            y += height - lineYs[page];
         } else {
            // Shift binds looser than minus, so this is (height - lineYs[page]) / 2. For example,
            // height 100 and page height 60 move y down by 20.
            y += height - lineYs[page] >> 1;
         }
      }

      // The page is painted with the argument index, font and style that held at its start. The
      // layout's running values are restored afterwards so a later call can continue the layout.
      byte savedArg = colorB;
      colorB = byteBuffer[page];
      byte savedFont = colorR;
      colorR = byteBuffer2[page];
      if ((drawFlags & 8) == 0) {
         fonts[colorR].setStyle(byteBuffer10[page]);
      }

      int lastLine = lineStartBreaks[page + 1];
      for (int line = lineStartBreaks[page]; line < lastLine; line++) {
         if ((anchor & 8) != 0) {
            lineX = x + width - breakWidths[line];
         } else if ((anchor & 1) != 0) {
            // Centres the line. For example, width 120 and a 50-pixel line give an offset of 35.
            lineX = x + (width - breakWidths[line] >> 1);
         }

         int lineStart = line == 0 ? textStart : breakEnds[line - 1] + 1;
         int fontHeight = getLineHeight(fonts[breakFonts[line]]);
         if ((drawFlags & 7) != 0) {
            int underlineWidth = width;
            if ((drawFlags & 4) != 0) {
               underlineWidth = breakWidths[line];
            }

            // The underline goes under the last line of the page only, unless drawFlags bit 1 asks
            // for every line. Bit 4 limits it to the line's own width.
            if (line == lastLine - 1 || (drawFlags & 1) != 0) {
               g.setColor(10031360);
               g.drawLine(x, y + fontHeight + (lineHeight >> 1), x + underlineWidth, y + fontHeight + (lineHeight >> 1));
            }
         }

         if ((drawFlags & 16) == 0 && canDraw) {
            // Lowers text in a smaller font so it shares its bottom edge with the tallest font on
            // the line.
            paintText(fonts, icons, text, lineStart, breakEnds[line] - lineStart, lineX, y + (fontHeight - getLineHeight(fonts[colorR])));
         }

         // canDraw suppresses painting for this one call only. It is set back to true before
         // returning.
         if (!canDraw) {
            dirtyFlag = true;
         }

         if (line < lastLine - 1) {
            y += lineHeight + fontHeight;
         }
      }

      colorB = savedArg;
      colorR = savedFont;
      canDraw = true;
      // True when this page ends at the end of the text, meaning it is the last page.
      return cellState[page + 1] == textStart + textLength;
   }

   public static int measurePage(Sprite[] fonts, Sprite icons, int group, int index, int fontIndex, int maxWidth, int maxHeight, int page) {
      if (group != animCounter || index != animPhase) {
         lastDirection = 0;
         breakCount = 0;
         animCounter = group;
         animPhase = index;
         colorR = (byte)fontIndex;
         lineHeight = fonts[fontIndex].getHeight();
         colorG = 0;
         colorB = 0;
      }

      // Only the first page is needed, so layout runs only when no page has been completed yet.
      if (lastDirection <= 0) {
         int textStart = getTileLength(group, index);
         int textLength = getTileValue(group, index, textStart);
         int from = lastDirection == 0 ? textStart : breakEnds[lineStartBreaks[lastDirection]] + 1;
         int length = lastDirection == 0 ? textLength : textStart + textLength - from;
         layoutText(fonts, icons, imageData[group], from, length, maxWidth, maxHeight, 0);
      }

      // Width of the widest line on the first page.
      return lineMaxWidths[0];
   }

   private static int measureLineHeight(Sprite[] fonts, Sprite icons, int group, int index, int fontIndex, int maxWidth, int maxHeight, int page) {
      if (group != animCounter || index != animPhase) {
         lastDirection = 0;
         breakCount = 0;
         animCounter = group;
         animPhase = index;
         colorR = (byte)fontIndex;
         lineHeight = fonts[fontIndex].getHeight();
         colorG = 0;
         colorB = 0;
      }

      if (page >= lastDirection) {
         int textStart = getTileLength(group, index);
         int textLength = getTileValue(group, index, textStart);
         int from = lastDirection == 0 ? textStart : breakEnds[lineStartBreaks[lastDirection]] + 1;
         int length = lastDirection == 0 ? textLength : textStart + textLength - from;
         layoutText(fonts, icons, imageData[group], from, length, maxWidth, maxHeight, page);
      }

      // Total height of the requested page.
      return lineYs[page];
   }

   // Splits the text into lines and pages. Markup: %n number argument, %i icon frame,
   // %f font, %p style, %j forced page break, %% literal percent.
   private static int layoutText(Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int maxWidth, int maxHeight, int stopPage) {
      int end = start + length;
      int spacePos = 0;
      int spaceWidth = 0;
      byte spaceFont = 0;
      byte spaceArg = 0;
      byte pageFont = colorR;
      byte pageStyle = colorG;
      byte pageArg = colorB;
      boolean lineEnded = false;
      boolean firstLine = false;
      int fontHeight = getLineHeight(fonts[colorR]);
      if (breakCount == 0) {
         breakWidths[0] = 0;
         cellState[0] = 0;
         lineStartBreaks[0] = 0;
         byteBuffer2[0] = pageFont;
         byteBuffer[0] = 0;
         breakFonts[0] = pageFont;
         byteBuffer10[0] = pageStyle;
         firstLine = true;
      }

      // The extra step skips the continuation bytes of a multi-byte UTF-8 character.
      for (int pos = start; pos < end; pos += isMultiByteLead(text, pos), pos++) {
         int ch;
         if ((ch = readUtfChar(text, pos)) > 32) {
            if (ch == 37) {
               pos++;
               int code = text[pos] & 255;
               int count = -1;
               // Digits between '%' and the tag form a padding width; count stays -1 when there
               // are none.
               for (; code >= 48 && code <= 57; code = text[pos] & 255) {
                  if (count < 0) {
                     count = 0;
                  }

                  count = count * 10 + (code - 48);
                  pos++;
               }

               // A padded number takes a fixed width of one zero glyph per padding digit, whatever
               // its value.
               for (int i = 0; i < count; i++) {
                  int glyph = Sprite.charMap[48] & 255;
                  breakWidths[breakCount] += charAdvance(fonts[colorR], glyph) - fonts[colorR].spacing[glyph] + fonts[colorR].spacing[0];
               }

               int tag = text[pos] & 255;
               if (tag == 110) {
                  if (count == -1) {
                     // Without padding, the number's own digits are measured. In both cases the
                     // argument is consumed.
                     int digits = formatInt(argValues[colorB], 10, -1);
                     for (int i = 0; i < digits; i++) {
                        int glyph = Sprite.charMap[argKeys[i]] & 255;
                        breakWidths[breakCount] += charAdvance(fonts[colorR], glyph);
                     }
                  }

                  colorB++;
               } else if (tag == 105) {
                  int frame;
                  // Inline digits give the icon frame. They stop at the end of the text, at a
                  // newline or at a non-digit. Without digits, the next argument is the frame and
                  // is consumed.
                  if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     pos++;
                     frame = text[pos] - 48;
                     while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                        pos++;
                        frame = frame * 10 + text[pos] - 48;
                     }
                  } else {
                     frame = argValues[colorB];
                     colorB++;
                  }

                  // A null icon sprite or an out-of-range frame takes no width, matching
                  // paintText, which then draws nothing.
                  if (icons != null && frame < icons.frames.length) {
                     int[] bounds = getTileBounds(icons, frame);
                     breakWidths[breakCount] += bounds[2] - bounds[0] + fonts[colorR].spacing[0];
                  }
               } else if (tag == 102) {
                  pos++;
                  int font = text[pos] - 48;
                  while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     pos++;
                     font = font * 10 + text[pos] - 48;
                  }

                  if (font < fonts.length) {
                     fontHeight = getLineHeight(fonts[font]);
                     // breakFonts keeps the tallest font used on the line; its height places the
                     // line vertically.
                     if (fontHeight > getLineHeight(fonts[breakFonts[breakCount]])) {
                        breakFonts[breakCount] = (byte)font;
                     }

                     colorR = (byte)font;
                     // Switching font resets the style, as paintText does with setStyle(0).
                     colorG = 0;
                  }
               } else if (tag == 112) {
                  pos++;
                  int style = text[pos] - 48;
                  while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     pos++;
                     style = style * 10 + text[pos] - 48;
                  }

                  // Styles beyond the font's segment count are ignored.
                  if (style < fonts[colorR].segmentCount) {
                     colorG = (byte)style;
                  }
               } else if (tag == 106) {
                  pos++;
                  // Forced page break: the page ends one byte past the tag.
                  breakEnds[breakCount] = pos;
                  breakWidths[breakCount] = spaceWidth;
                  breakFonts[breakCount] = spaceFont;
                  colorB = spaceArg;
                  breakWidths[breakCount] -= fonts[colorR].spacing[0];
                  if (firstLine) {
                     lineYs[lastDirection] = fonts[breakFonts[breakCount]].header[0] & 255;
                  } else {
                     lineYs[lastDirection] += lineHeight + (fonts[breakFonts[breakCount]].header[0] & 255);
                  }

                  addLine();
                  cellState[lastDirection] = breakEnds[breakCount] + 1;
                  lineStartBreaks[lastDirection] = breakCount + 1;
                  byteBuffer[lastDirection] = colorB;
                  byteBuffer2[lastDirection] = colorR;
                  byteBuffer10[lastDirection] = colorG;
                  firstLine = true;
                  if (pos < end - 1) {
                     addBreak();
                     breakWidths[breakCount] = 0;
                     breakFonts[breakCount] = colorR;
                     spacePos = 0;
                  }

                  // Layout stops as soon as the requested page is complete and the next one has
                  // begun. The rest is laid out on demand.
                  if (stopPage < lastDirection) {
                     return pos;
                  }

                  pageFont = colorR;
                  pageStyle = colorG;
                  pageArg = colorB;
               } else if (tag == 37) {
                  int glyph = Sprite.charMap[tag] & 255;
                  breakWidths[breakCount] += charAdvance(fonts[colorR], glyph) - fonts[colorR].spacing[glyph] + fonts[colorR].spacing[0];
               }
            } else if (ch == 92 && (text[pos + 1] & 255) == 110) {
               pos++;
               breakEnds[breakCount] = pos;
               lineEnded = true;
            } else {
               int glyph = Sprite.charMap[ch] & 255;
               breakWidths[breakCount] += charAdvance(fonts[colorR], glyph);
            }

            // Too wide: wrap at the last space
            if (breakWidths[breakCount] > maxWidth && spacePos > 0) {
               // Wraps back to the last space. Width, tallest font and argument index return to
               // their values before that space, so arguments measured after it are counted again
               // on the next line. The loop increment then steps past the space.
               breakEnds[breakCount] = spacePos;
               breakWidths[breakCount] = spaceWidth;
               breakFonts[breakCount] = spaceFont;
               colorB = spaceArg;
               pos = spacePos;
               lineEnded = true;
            }
         } else if (ch == 32) {
            // A position of 0 means no space has been seen on this line, so a line without spaces
            // never wraps and may exceed maxWidth.
            spacePos = pos;
            // The width before the space is kept, so a wrapped line does not include its trailing
            // space.
            spaceWidth = breakWidths[breakCount];
            spaceFont = breakFonts[breakCount];
            spaceArg = colorB;
            breakWidths[breakCount] += charAdvance(fonts[colorR], 0) + fonts[colorR].spacing[0];
         } else if (ch == 10) {
            breakEnds[breakCount] = pos;
            lineEnded = true;
         }

         int extra = isMultiByteLead(text, pos);
         // The last character of the text closes the final line; its end is exclusive.
         if (pos + extra == end - 1) {
            breakEnds[breakCount] = end;
            lineEnded = true;
         }

         if (lineEnded) {
            // Drops the gap added after the line's last glyph, so the line's width covers only its
            // glyphs.
            breakWidths[breakCount] -= fonts[colorR].spacing[0];
            if (firstLine) {
               lineYs[lastDirection] = fontHeight;
               lineMaxWidths[lastDirection] = breakWidths[breakCount];
               firstLine = false;
            } else {
               int advance = lineHeight + fontHeight;
               lineYs[lastDirection] += advance;
               // Page is full: the line starts a new page
               if (lineYs[lastDirection] > maxHeight) {
                  // The line that overflowed becomes the first line of a new page. The page's
                  // starting state is the state from before the line, saved in pageFont, pageStyle
                  // and pageArg.
                  lineYs[lastDirection] -= advance;
                  addLine();
                  cellState[lastDirection] = breakEnds[breakCount - 1] + 1;
                  lineStartBreaks[lastDirection] = breakCount;
                  lineYs[lastDirection] = fontHeight;
                  lineMaxWidths[lastDirection] = breakWidths[breakCount];
                  byteBuffer[lastDirection] = pageArg;
                  byteBuffer2[lastDirection] = pageFont;
                  byteBuffer10[lastDirection] = pageStyle;
               } else if (breakWidths[breakCount] > lineMaxWidths[lastDirection]) {
                  lineMaxWidths[lastDirection] = breakWidths[breakCount];
               }
            }

            if (pos + extra < end - 1) {
               addBreak();
               breakWidths[breakCount] = 0;
               breakFonts[breakCount] = colorR;
               spacePos = 0;
            }

            if (stopPage < lastDirection) {
               return pos;
            }

            // Remembered as the state at the start of the next line, in case that line has to open
            // a new page.
            pageFont = colorR;
            pageStyle = colorG;
            pageArg = colorB;
            lineEnded = false;
         }
      }

      // Closes the final page. Because cellState ends at the text end, drawTextBlock can detect
      // the last page.
      addLine();
      cellState[lastDirection] = end;
      lineStartBreaks[lastDirection] = breakCount + 1;
      return end;
   }

   private static void paintText(Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int x, int y) {
      // Lines whose y lies outside 0..160 are not drawn at all.
      if (y >= 0 && y <= 160) {
         int penX = x;
         int penY = y - fonts[colorR].baseOffsets[0];
         int fontHeight = getLineHeight(fonts[colorR]);
         int end = start + length;

         for (int pos = start; pos < end; pos += isMultiByteLead(text, pos), pos++) {
            int ch;
            if ((ch = readUtfChar(text, pos)) > 32) {
               if (ch == 37) {
                  pos++;
                  int tag = text[pos] & 255;
                  int padding = -1;
                  for (; tag >= 48 && tag <= 57; tag = text[pos] & 255) {
                     if (padding < 0) {
                        padding = 0;
                     }

                     padding = padding * 10 + (tag - 48);
                     pos++;
                  }

                  if (tag == 110) {
                     int digits = formatInt(argValues[colorB], 10, padding);
                     int i = 0;
                     // Leading zeros are skipped until the padding width is reached
                     while (i < digits) {
                        if (argKeys[i] != 48) {
                           padding = 0;
                        }

                        int glyph = Sprite.charMap[argKeys[i]] & 255;
                        // The padding counts down once per digit. A digit is drawn after a nonzero
                        // digit has appeared, or when it is the last position of the padding
                        // width. Blank zeros still advance penX, which keeps the number
                        // right-aligned. Without padding every digit is drawn.
                        if (padding <= 1) {
                           fonts[colorR].drawGlyph(glyph, penX, penY, 0);
                        }

                        penX += charAdvance(fonts[colorR], glyph);
                        i++;
                        padding--;
                     }

                     colorB++;
                  } else if (tag == 105) {
                     int frame;
                     if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                        pos++;
                        frame = text[pos] - 48;
                        while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                           pos++;
                           frame = frame * 10 + text[pos] - 48;
                        }
                     } else {
                        frame = argValues[colorB];
                        colorB++;
                     }

                     if (icons != null && frame < icons.frames.length) {
                        icons.drawGlyph(frame, penX, penY, 0);
                        int[] bounds = getTileBounds(icons, frame);
                        penX += bounds[2] - bounds[0] + fonts[colorR].spacing[0];
                     }
                  } else if (tag == 102) {
                     pos++;
                     int font = text[pos] - 48;
                     while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                        pos++;
                        font = font * 10 + text[pos] - 48;
                     }

                     if (font < fonts.length) {
                        // Keeps the bottom edge fixed when the font height changes.
                        penY += fontHeight - getLineHeight(fonts[font]);
                        colorR = (byte)font;
                        fonts[font].setStyle(0);
                     }

                     fontHeight = getLineHeight(fonts[colorR]);
                  } else if (tag == 112) {
                     pos++;
                     int style = text[pos] - 48;
                     while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                        pos++;
                        style = style * 10 + text[pos] - 48;
                     }

                     if (style < fonts[colorR].segmentCount) {
                        fonts[colorR].setStyle(style);
                     }
                  } else if (tag == 106) {
                     // Skips the byte after the tag, matching the page end that layoutText records
                     // one byte past it.
                     pos++;
                  } else if (tag == 37) {
                     int glyph = Sprite.charMap[tag] & 255;
                     fonts[colorR].drawCharAt(0, glyph, penX, penY, 0);
                     penX += charAdvance(fonts[colorR], glyph) - fonts[colorR].spacing[glyph] + fonts[colorR].spacing[0];
                  }
               } else if (ch == 92 && (text[pos + 1] & 255) == 110) {
                  penX = x;
                  pos++;
               } else {
                  int glyph = Sprite.charMap[ch] & 255;
                  fonts[colorR].drawGlyph(glyph, penX, penY, 0);
                  penX += charAdvance(fonts[colorR], glyph);
               }
            } else if (ch == 32 || ch == 10) {
               // A newline byte inside a line advances like a space.
               penX += charAdvance(fonts[colorR], 0) + fonts[colorR].spacing[0];
            }
         }
      }
   }

   /**
    * The three per-line arrays grow together by 100 entries and must stay the same length. The old
    * arrays are dropped and a collection requested before the copies are installed.
    */
   private static void addBreak() {
      ++breakCount;
      int length = breakEnds.length;
      if (breakCount >= length) {
         int[][] grown = new int[2][length + 100];
         byte[] grownFonts = new byte[length + 100];

         for (int i = 0; i < length; ++i) {
            grown[0][i] = breakEnds[i];
            grown[1][i] = breakWidths[i];
            grownFonts[i] = breakFonts[i];
         }

         breakEnds = null;
         breakWidths = null;
         breakFonts = null;
         System.gc();
         breakEnds = grown[0];
         breakWidths = grown[1];
         breakFonts = grownFonts;
      }

   }

   /**
    * The seven per-page arrays grow together by 10 entries and must stay the same length.
    */
   private static void addLine() {
      ++lastDirection;
      int length = cellState.length;
      if (lastDirection >= length) {
         int[][] grown = new int[4][length + 10];
         byte[][] grownBytes = new byte[3][length + 10];

         for (int i = 0; i < length; ++i) {
            grown[0][i] = cellState[i];
            grown[1][i] = lineStartBreaks[i];
            grown[2][i] = lineYs[i];
            grown[3][i] = lineMaxWidths[i];
            grownBytes[0][i] = byteBuffer[i];
            grownBytes[1][i] = byteBuffer2[i];
            grownBytes[2][i] = byteBuffer10[i];
         }

         cellState = null;
         lineStartBreaks = null;
         lineYs = null;
         lineMaxWidths = null;
         byteBuffer = null;
         byteBuffer2 = null;
         byteBuffer10 = null;
         System.gc();
         cellState = grown[0];
         lineStartBreaks = grown[1];
         lineYs = grown[2];
         lineMaxWidths = grown[3];
         byteBuffer = grownBytes[0];
         byteBuffer2 = grownBytes[1];
         byteBuffer10 = grownBytes[2];
      }

   }

   static void renderPage(Graphics g, Sprite[] fonts, Sprite icons, int group, int index, int fontIndex, int x, int y, int anchor) {
      int textStart = getTileLength(group, index);
      int textLength = getTileValue(group, index, textStart);
      breakCount = 0;
      colorB = 0;
      colorR = (byte)fontIndex;
      lastDirection = 0;
      animCounter = group;
      animPhase = index;
      lineHeight = fonts[fontIndex].getHeight();
      colorG = 0;
      // Makes the next cached layout rebuild
      animCounter = -1;
      drawAnchoredText(g, fonts, null, imageData[group], textStart, textLength, x, y, anchor);
   }

   private static void drawAnchoredText(Graphics g, Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int x, int y, int anchor) {
      Sprite.prepare(g);
      // 43 combines bits 32, 8, 2 and 1. Only bottom, right or centred anchors need the text
      // measured first.
      if ((anchor & 43) != 0) {
         // The very large width keeps the text from wrapping, so only newlines split it.
         layoutText(fonts, icons, text, start, length, 32768, 160, 0);
         // Layout consumed the arguments, so painting starts again from the first one.
         colorB = 0;
         if ((anchor & 8) != 0) {
            x -= breakWidths[breakCount];
         } else if ((anchor & 1) != 0) {
            x -= breakWidths[breakCount] >> 1;
         }

         if ((anchor & 32) != 0) {
            y -= getLineHeight(fonts[colorR]);
         } else if ((anchor & 2) != 0) {
            y -= getLineHeight(fonts[colorR]) >> 1;
         }
      }

      if ((drawFlags & 7) != 0) {
         int fontHeight = getLineHeight(fonts[breakFonts[breakCount]]);
         int lineWidth = breakWidths[breakCount];
         g.setColor(10031360);
         g.drawLine(x, y + fontHeight + (lineHeight >> 1) - fonts[colorR].baseOffsets[0], x + lineWidth, y + fontHeight + (lineHeight >> 1) - fonts[colorR].baseOffsets[0]);
      }

      if ((drawFlags & 32) != 0) {
         // Draws a black box behind the text, with a margin of half the font height on every side.
         int margin = fonts[breakFonts[breakCount]].getHeight() >> 1;
         g.setColor(0);
         g.fillRect(x - margin, y - margin, breakWidths[breakCount] + (margin << 1), getLineHeight(fonts[breakFonts[breakCount]]) + (margin << 1));
      }

      if ((drawFlags & 16) == 0) {
         paintText(fonts, icons, text, start, length, x, y);
      }
   }

   private static int charAdvance(Sprite font, int glyph) {
      // Advance is the glyph's width plus one pixel of gap.
      return font.glyphs[glyph][2] + 1;
   }

   private static int getLineHeight(Sprite font) {
      // Line height is the first header byte, read as unsigned (0..255).
      return font.header[0] & 255;
   }
}
