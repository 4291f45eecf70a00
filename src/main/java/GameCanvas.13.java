import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   static int subState;
   private static short[] shortBuffer = new short[10];
   private static int[] flagMasks = new int[]{524288, 2, 512, 128, 512};
   private static int[] altLimits = new int[]{524288, 2, 512, 128, 256};
   private static int[] masks = new int[]{524288, 2};
   private static int[] indexTable;
   private static int[][] levelConfigs = new int[][]{{0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 80, 5, 0}, {0, 0, 0, 0, 80, 5, 1}};
   private static int lastInputState;
   private static String resourceName;
   private static byte[][] levelData;
   private static int currentSoundIndex;
   private static short[][] cellData = new short[19][];
   private static byte byteState;
   private static int[] breakEnds = new int[100];
   private static byte[] byteBuffer = new byte[10];

   static int cameraX;
   static int cameraY;
   static short[][] animationTable;
   private static byte[][][] layerBytes;
   private static short[][] shortGrid;
   private static Sprite cursorSprite;
   private static Entity[][][] buildingMap;
   static Entity[][][] entityGrid;
   static Entity player;
   static Entity[] activeEntities;
   private static Entity[][][] backgroundEntities;
   private static Entity[][][] effectUnits;
   private static short[][] collisionMap2;
   static int currentX;
   static int currentY;
   private static int activeEntityIndex;
   private static byte[] scratchBytes;

   private static int[] itemArray;

   private static byte[] script;

   private static int[] entryOffsets;
   private static boolean[] entryFlags;
   private static byte[] entryCounts;
   // saved script states: position in the high 32 bits, count and label in the low ones
   private static long[] timers2;
   private static int lastIndex;
   private static int scriptPos;
   private static int currentLabel;
   private static int queueCount;

   static Entity focusEntity;
   private static boolean scriptRunning;
   private static boolean gateLocked;
   private static short[] animFrames2;
   private static byte[] entryLayers;

   static Entity getEntity(int type, int index) {
      Entity e = null;
      if (index > -1) {
         switch (type) {
            default:
               break;
            case 1:
               if (index < activeEntities.length) {
                  e = activeEntities[index];
               }
               break;
            case 2: {
               // the index also carries the map cell in its middle bits
               int mapX = extractBits(index, 7168);
               int mapY = extractBits(index, 896);
               index &= -8065;
               if (index < buildingMap[mapX][mapY].length) {
                  e = buildingMap[mapX][mapY][index];
               }
               break;
            }
            case 3:
               if (index < backgroundEntities[currentX][currentY].length) {
                  e = backgroundEntities[currentX][currentY][index];
               }
               break;
            case 5:
               if (index < effectUnits[currentX][currentY].length) {
                  e = effectUnits[currentX][currentY][index];
               }
               break;
            case 6:
               if (index < buildingMap[currentX][currentY].length) {
                  e = buildingMap[currentX][currentY][index];
               }
         }
      }

      return e;
   }

   private static boolean isOnScreen(Entity e) {
      // Positions are fixed point with 14 fraction bits, so >> 14 gives pixels. The box centre
      // sits 64 and 80 pixels from the camera, and the half-sizes are 84 and 100.
      int screenCenterX = (cameraX >> 14) + 320 / 5;
      int screenCenterY = (cameraY >> 14) + 400 / 5;
      int diffX = absValue((e.position.x >> 14) - screenCenterX);
      int diffY = absValue((e.position.y >> 14) - screenCenterY);
      return diffX < 84 && diffY < 400 / 4;
   }

   private static void updateEntities() {
      for (int x = 0; x < entityGrid.length; x++) {
         if (entityGrid[x] != null) {
            for (int y = 0; y < entityGrid[x].length; y++) {
               if (entityGrid[x][y] != null) {
                  for (int j = 0; j < entityGrid[x][y].length; j++) {
                     // Only the entities of the current map cell are updated.
                     if (x != currentX || y != currentY) {
                        break;
                     }

                     int curX = x;
                     int curY = y;
                     int state = subState;
                     entityGrid[x][y][j].update();
                     // stop once an update has moved to another map cell
                     if (currentX != curX || currentY != curY) {
                        return;
                     }

                     // Remembers which entity's update changed subState.
                     if (state != subState) {
                        activeEntityIndex = j;
                     }
                  }
               }
            }
         }
      }
   }

   private static int getMapPixelHeight() {
      // Eight pixels per cell, so 40 rows give 320. Width reads row 0, so the map needs at least
      // one row.
      return collisionMap2 != null ? collisionMap2.length << 3 : 0;
   }

   private static int getMapPixelWidth() {
      return collisionMap2 != null ? collisionMap2[0].length << 3 : 0;
   }

   /**
    * First pass: tallies sizes without storing anything; out may be null just to find where the
    * run ends. Any opcode below 101 ends the run, and the returned index points at it.
    */
   private static int countCommands(byte[] buf, int index, int[] out, int subMode, boolean flag, int entryOffset) {
      boolean cont = true;

      while (cont && index < buf.length) {
         int cmd = buf[index++] & 255;
         if (cmd < 101) {
            cont = false;
            --index;
         } else {
            // Only 101 and 102 carry a 2-byte id before the length byte.
            if (cmd == 102 || cmd == 101) {
               index += 2;
            }

            int length = buf[index++] & 255;
            switch (cmd) {
               case 101:
                  if (out != null) {
                     ++out[0];
                     switch (subMode) {
                        case 0:
                           ++out[9];
                           break;
                        case 1:
                           ++out[13 + (entryOffset << 1)];
                           break;
                        case 2:
                           ++out[11];
                     }

                     // out[5] ends one above the highest slot number from entries marked 1.
                     if (buf[index] == 1 && buf[index + 1] + 1 > out[5]) {
                        out[5] = buf[index + 1] + 1;
                     }
                  }

                  index += length;
                  break;
               case 102:
                  if (out != null) {
                     ++out[1];
                     switch (subMode) {
                        case 0:
                           ++out[10];
                           break;
                        case 1:
                           ++out[14 + (entryOffset << 1)];
                           break;
                        case 2:
                           ++out[12];
                     }
                  }
                  break;
               case 103:
                  if (out != null) {
                     ++out[2];
                  }

                  index += length;
                  break;
               default:
                  if (out != null) {
                     // A script record takes 2 header bytes plus two per length unit, so length 3
                     // adds 8.
                     out[4] += 2 + (length << 1);
                  }

                  index += length << 1;
            }
         }
      }

      return index;
   }

   /**
    * Second pass over the same commands. The counters sized by countCommands serve as write
    * cursors. counters[0] is the next entry, counters[1] the next 102 item, counters[2] the
    * scratch offset and counters[4] the script offset.
    */
   private static int parseCommands(byte[] buf, int index, int[] counters, int subMode, int[][][] tables, int entryOffset) {
      if (buf != null) {
         boolean inEntry = false;
         boolean cont = true;
         int counterIndex = 0;

         while (cont && index < buf.length) {
            int cmd = buf[index++] & 255;
            if (cmd < 101) {
               cont = false;
               --index;
            } else {
               short id = 0;
               if (cmd == 102 || cmd == 101) {
                  id = readShort(buf, index);
                  index += 2;
               }

               int length = buf[index++] & 255;
               switch (cmd) {
                  case 101: {
                     // start of a script entry
                     switch (subMode) {
                        case 0:
                           counterIndex = 9;
                           break;
                        case 1:
                           counterIndex = 13 + (entryOffset << 1);
                           break;
                        case 2:
                           counterIndex = 11;
                     }

                     int table = getAnimFrame(subMode, entryOffset, 0);
                     tables[table][counters[counterIndex]][0] = id;
                     tables[table][counters[counterIndex]++][1] = counters[0];
                     // Marker 1 binds slot buf[index+1] to this entry, with its layer in
                     // buf[index+2].
                     if (buf[index] == 1) {
                        animFrames2[buf[index + 1]] = (short)counters[0];
                        entryLayers[buf[index + 1]] = buf[index + 2];
                     }

                     entryFlags[counters[0]] = buf[index + 3] == 1;
                     entryOffsets[counters[0]] = counters[4];
                     entryCounts[counters[0]++] = 0;
                     inEntry = true;
                     index += length;
                     break;
                  }
                  case 102: {
                     switch (subMode) {
                        case 0:
                           counterIndex = 10;
                           break;
                        case 1:
                           counterIndex = 14 + (entryOffset << 1);
                           break;
                        case 2:
                           counterIndex = 12;
                     }

                     int table = getAnimFrame(subMode, entryOffset, 1);
                     tables[table][counters[counterIndex]][0] = id;
                     tables[table][counters[counterIndex]++][1] = counters[1];
                     itemArray[counters[1]++] = counters[2];
                     inEntry = false;
                     break;
                  }
                  // Raw bytes, then the current script offset, then a zero count byte that later
                  // script opcodes increment. selectFrame reads these as 7-byte records, with the
                  // offset at +2 and the count at +6.
                  case 103:
                     for (int i = 0; i < length; ++i) {
                        scratchBytes[counters[2]++] = buf[index++];
                     }

                     counters[2] = writeInt(scratchBytes, counters[2], counters[4]);
                     scratchBytes[counters[2]++] = 0;
                     break;
                  default:
                     // Opcodes from 110 up are copied to script as opcode, length, and length
                     // 2-byte pairs. An open 101 entry counts them; otherwise the last 103
                     // record's count byte does. Outside an entry a 103 must come first, or
                     // counters[2] - 1 is -1.
                     if (cmd >= 110) {
                        if (inEntry) {
                           ++entryCounts[counters[0] - 1];
                        } else {
                           ++scratchBytes[counters[2] - 1];
                        }

                        script[counters[4]++] = (byte)cmd;
                        script[counters[4]++] = (byte)length;

                        for (int i = 0; i < length << 1; ++i) {
                           script[counters[4]++] = buf[index++];
                        }
                     } else {
                        cont = false;
                     }
               }
            }
         }
      }

      return index;
   }

   private static void popState() {
      if (lastIndex >= 0) {
         // Unpacks one saved state, so 0x0000004000030005 gives position 64, count 3, label 5. An
         // empty stack (lastIndex -1) leaves the state unchanged.
         scriptPos = (int)(timers2[lastIndex] >> 32);
         queueCount = (int)(timers2[lastIndex] >> 16 & 65535L);
         currentLabel = (int)(timers2[lastIndex] & 65535L);
         --lastIndex;
      }
   }

   private static boolean shouldSkip(Entity e) {
      boolean b = false;
      if ((e.kind == 11 || e.kind == 1) && e.stats[9] == 1
         || e.kind == 14 && animationTable[e.stats[0]][9] != 0
         || e.kind == 16 && (e.stats[20] == 1 || refreshFlags(e))
         || e.kind == 0 && e != player && e.stats[24] == 1
         || e.kind == 10 && e.stats.length >= 9 && Entity.isInactive(e)) {
         b = true;
      }

      return b;
   }

   /**
    * Walks at most count records from start. Returns the position of the first with opcode cmd, or
    * -1.
    */
   private static int findOpcode(int start, int count, int cmd) {
      int pos = start;
      int found = -1;

      for (int i = 0; i < count; ++i) {
         if ((script[pos] & 255) == cmd) {
            found = pos;
            break;
         }

         pos += 2 + (script[pos + 1] << 1);
      }

      return found;
   }

   /**
    * Kind 0 keeps its state index in stats[23], all other kinds in stats[8].
    */
   private static int getStateIndex(Entity e) {
      int index;
      switch (e.kind) {
         case 0:
            index = e.stats[23];
            break;
         default:
            index = e.stats[8];
      }

      return index;
   }

   static boolean selectFrame(int frameIdx) {
      int index = 0;
      int stateIndex = getStateIndex(focusEntity);
      int frameStart = itemArray[stateIndex];
      Entity e = focusEntity;
      stateIndex = getStateIndex(e);
      int entryStart = itemArray[stateIndex];
      // An item ends where the next one starts; the last item is taken as one record.
      int entryEnd = entryStart + 7;
      if (stateIndex < itemArray.length - 1) {
         entryEnd = itemArray[stateIndex + 1];
      }

      // each frame record takes 7 bytes
      int frameCount = (entryEnd - entryStart) / 7;
      if (index >= frameCount) {
         index = frameCount - 1;
      }

      frameStart += index * 7;
      scriptPos = readInt(scratchBytes, frameStart + 2);
      queueCount = scratchBytes[frameStart + 6] & 255;
      gateLocked = true;
      return runScript();
   }

   static boolean selectScript(int scriptLabel) {
      // Only labels 0 to 126 run a script; any other returns true without running.
      if (scriptLabel >= 0 && scriptLabel < 127) {
         currentLabel = scriptLabel;
         scriptPos = entryOffsets[scriptLabel];
         queueCount = entryCounts[scriptLabel];
         scriptRunning = false;
         gateLocked = true;
         return runScript();
      } else {
         return true;
      }
   }

   /**
    * Opcodes that open a block for skipBlock; 145 also closes one, and 146 only closes.
    */
   private static boolean isBlockOpcode(int op) {
      switch (op) {
         case 124:
         case 125:
         case 138:
         case 140:
         case 145:
         case 167:
            return true;
         default:
            return false;
      }
   }

   /**
    * Moves scriptPos and queueCount past a block whose opener is at scriptPos. The next record's
    * opcode is read only while more than one record remains, so the scan never reads past the
    * queue. Each step costs one queueCount; the position stops moving on the last record.
    */
   private static void skipBlock(boolean skipEnclosed) {
      int op = script[scriptPos] & 255;
      int nextter = -1;
      int nesting = 0;
      if (queueCount - 1 > 0) {
         int nextPos = scriptPos + (2 + (script[scriptPos + 1] << 1));
         nextter = script[nextPos] & 255;
      }

      if (isBlockOpcode(op)) {
         if (skipEnclosed || nextter == 143) {
            // With skipEnclosed and a following 143, skip the whole run of 143/144 records and
            // return without nesting.
            if (skipEnclosed && nextter == 143 && queueCount > 0) {
               do {
                  if (--queueCount > 0) {
                     scriptPos += 2 + (script[scriptPos + 1] << 1);
                  }

                  op = script[scriptPos] & 255;
                  if (queueCount - 1 > 0) {
                     int nextPos = scriptPos + (2 + (script[scriptPos + 1] << 1));
                     nextter = script[nextPos] & 255;
                  }
               } while ((nextter == 144 || op == 143 || nextter == 143) && queueCount > 0);

               return;
            }
         } else {
            if (nextter != 144) {
               ++nesting;
            }

            boolean escape = false;

            // advance until the matching block end at the same nesting level
            do {
               if (escape) {
                  ++nesting;
                  escape = false;
               }

               if (--queueCount > 0) {
                  scriptPos += 2 + (script[scriptPos + 1] << 1);
               }

               if (queueCount - 1 > 0) {
                  int nextPos = scriptPos + (2 + (script[scriptPos + 1] << 1));
                  nextter = script[nextPos] & 255;
               }

               if (isBlockOpcode(op = script[scriptPos] & 255) && nextter != 144) {
                  if (op == 145) {
                     --nesting;
                     escape = true;
                  } else {
                     ++nesting;
                  }
               } else if (op == 146) {
                  --nesting;
               }

               if ((op == 146 || op == 145) && nesting == 0) {
                  return;
               }
            } while (queueCount > 0);

         }
      }
   }

}
