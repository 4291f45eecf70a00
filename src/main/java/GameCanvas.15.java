import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   private static int gameState;
   static int subState;
   private static boolean toggled;
   private static short[] shortBuffer = new short[10];
   private static boolean enabled = true;
   private static int[] efFlags = new int[]{524288, 2, 512, 128, 512};
   private static int[] altLimits = new int[]{524288, 2, 512, 128, 256};
   private static int frameCount;
   private static Sprite[] blocks = new Sprite[40];
   private static int[] indexTable;
   private static int[] entryDx;
   private static boolean busy3 = false;
   static int scrollOffset2;
   private static boolean dirty4 = false;
   private static int[] counters3;
   private static boolean firstRun = true;
   private static boolean debugMode = false;
   private static int currentSoundIndex;
   private static byte[][] imageData = new byte[19][];
   private static int drawFlags;
   private static int animCounter;
   private static byte compOp;
   private static int[] posTableX = new int[100];
   private static int[] posTableY = new int[100];
   private static int[] slotValues = new int[10];
   static int[] coordPair = new int[2];
   private static int cursorMode;
   static int cameraX;
   static int cameraY;
   private static int focusOffsetX;
   private static int attackTimer;
   static Position cameraTarget = null;
   private static byte[][][] paletteA = new byte[3][1][16];
   private static byte[][][] paletteB = new byte[3][1][16];
   static int[] speeds = new int[]{200, 200, 200};
   private static byte[][][] mapFlags;
   private static byte[] flagBytes;
   private static byte[] buffer;
   private static boolean confirmed;
   private static boolean allowSkip;
   static boolean bonusFlag;
   private static boolean bossActive;
   static boolean hardMode;
   static int comboCount;
   private static int[] counters;
   private static boolean exitOpen;
   private static int[] exitCells;
   static Entity[][][] backSprites;
   private static int[][][][] spriteData;
   private static Entity[][][] doors;
   private static Entity[][][] buildingMap;
   private static Entity[][][] entryListsD;
   static Entity[][][] entityGrid;
   private static Entity[][][] entityGridCopy;
   static Entity player2;
   static Entity[] activeEntities;
   static int playerIndex;
   private static Entity[][][] backgroundEntities;
   private static Entity[][][] effectUnits;
   private static byte[] extraData;
   static int currentX;
   static int currentY;
   private static int encounterIndex;
   static int checkpoint;
   private static int loadMode;
   static int difficulty2;
   private static byte[] saveSlots;
   private static byte[] script;
   private static int lastIndex;
   private static int scriptPos;
   private static int currentLabel;
   private static int queueCount;
   static Entity focusEntity;
   private static int gateIndex;
   private static boolean scriptRunning;
   private static boolean gateLocked;
   private static boolean gateFlag;
   private static int hitCount2;
   private static int moveCount;
   private static Entity activeUnit;
   private static int elapsedMs;
   private static int frameTimer;
   private static int fireCount;
   private static int hitCount;
   private static short[] efFrames;
   private static boolean[] blocked;
   private static byte[] cellFlags;
   private static int logLen;
   private static byte[] entryLayers;
   private static int baseX;
   private static int baseY;
   private static byte[] saveData;
   private static byte[] backupBytes;
   private static byte gateLevel;
   static int coins;
   static long frameDelta;
   static int pressedKeys;
   static int heldKeys;

   private static boolean stepScript() {
      boolean var0 = false;
      boolean var1 = false;
      // when set, the command completes at once without waiting on its condition
      boolean var2 = scriptRunning || gameState == 2;
      int var3 = script[scriptPos] & 255;
      // arguments follow the two-byte command header
      int argPos = scriptPos + 2;
      switch (var3) {
         case 150:
            if (var2) {
               var0 = true;
            } else {
               short var4 = readShort(script, argPos);
               short var5 = readShort(script, argPos + 4);
               short var6 = readShort(script, argPos + 6);
               short var7 = readShort(script, argPos + 8);
               boolean var9 = readShort(script, argPos + 18) == 1;
               Entity var10 = findSprite(var4, var5, var6, var7);
               if (var9) {
                  Entity.step(player2);
               }

               if (var10 == null || var10.position.isIdle()) {
                  var0 = true;
               }
            }
            break;
         case 151:
            if (var2) {
               var0 = true;
            } else if (confirmed) {
               var0 = true;
            } else {
               var0 = updateMode();
            }
            break;
         case 152:
            if (var2) {
               var0 = true;
            } else {
               short var11 = readShort(script, argPos + 6);
               short var41 = readShort(script, argPos + 8);
               short var61 = readShort(script, argPos + 4);
               short var81 = readShort(script, argPos + 10);
               byte var42 = 0;
               Entity var12 = findSpriteById(var81);
               if (var12 != null) {
                  int var14;
                  if ((var11 & 1028) != 0) {
                     // Positions are fixed point with 14 fractional bits, so 49152 >> 14 gives
                     // cell 3.
                     var14 = var12.position.y >> 14;
                     if (var14 < var41) {
                        var42 = 1;
                     }
                  } else if ((var11 & 2304) != 0) {
                     var14 = var12.position.y >> 14;
                     if (var14 > var41) {
                        var42 = 1;
                     }
                  }

                  if ((var11 & 8256) != 0) {
                     var14 = var12.position.x >> 14;
                     if (var14 > var41) {
                        var42 = 1;
                     }
                  } else if ((var11 & 4112) != 0) {
                     var14 = var12.position.x >> 14;
                     if (var14 < var41) {
                        var42 = 1;
                     }
                  }

                  // The entity is driven by faked input for one step, so both key words are saved
                  // here and must be restored after the step and the re-stamp.
                  int var16 = heldKeys;
                  int var17 = pressedKeys;
                  if (var42 == 0) {
                     if (var61 == 1 && var11 == Entity.facingKey) {
                        pressedKeys = 16416;
                     } else {
                        pressedKeys = var11;
                     }

                     heldKeys = 0;
                  } else {
                     pressedKeys = 0;
                     heldKeys = 0;
                  }

                  int var18 = indexOfSpriteId(var12.attrs[4]);
                  // Blocking is cleared before the step and re-stamped after it. A non-player
                  // entity also has its occupancy toggled around the step.
                  clearBlocking(var12);
                  if (var12 != player2) {
                     setOccupancy(var12, 1, true);
                  }

                  boolean var19 = Entity.step(var12) && !Entity.stepBlocked;
                  if (var12 != player2) {
                     setOccupancy(var12, 0, true);
                  }

                  stampTilesAt(var12, 1, var18);
                  pressedKeys = var17;
                  heldKeys = var16;
                  // The command keeps waiting only while the target is unreached and the step
                  // still moved the entity, or while Entity.mode is 4. Reaching the target or
                  // getting blocked ends it.
                  boolean var13 = var42 == 0 && !var19 || Entity.mode == 4;
                  if (!var13) {
                     var0 = true;
                  }
               } else {
                  var0 = true;
               }
            }
            break;
         case 154:
            if (var2) {
               // When fast-forwarding, tiles are refreshed first so that the path test sees the
               // current map.
               refreshTiles();
            }

            short var21 = readShort(script, argPos);
            var0 = isPathClear(var21);
            break;
         case 155:
            // When fast-forwarding, the cursor is reset and the command then finishes only if the
            // reset leaves cursorMode at 1.
            if (var2) {
               resetCursor();
            }

            var0 = cursorMode == 1;
            break;
         case 156:
            if (var2) {
               var0 = true;
            } else {
               var0 = advanceScroll();
            }
            break;
         case 157:
            if (var2) {
               var0 = true;
            } else {
               var0 = !allowSkip || processActionInput();
            }
            break;
         case 158:
            if (gateFlag) {
               var0 = true;
            } else {
               byte var22 = 26;
               if (hardMode) {
                  var22 = 80;
               }

               int var24;
               // Each call ramps comboCount up by 13 until the cap: 0, 13, 26 ends in two frames
               // normally, and 80 is reached in seven frames in hard mode.
               if ((var24 = comboCount + 13) >= var22) {
                  var24 = var22;
                  var0 = true;
               }

               comboCount = var24;
            }
            break;
         case 159:
            bossActive = false;
            int var25;
            // Ramps down by 13 and finishes at 0. Hard mode is dropped and a redraw is requested
            // only at that point.
            if ((var25 = comboCount - 13) <= 0) {
               var25 = 0;
               var0 = true;
               hardMode = false;
               Entity.redraw = true;
            }

            comboCount = var25;
            break;
         case 162:
            // A zero in counters[7] means there is nothing to wait for.
            var0 = var2 || (counters[7] != 0 ? updateCurrentState() : true);
            break;
         case 168:
            if (var2) {
               var0 = true;
            } else {
               if (!exitOpen || exitCells[0] == 0) {
                  var0 = true;
               }
            }
            break;
         case 170:
            break;
         case 171:
            var0 = true;
            break;
         default:
            var0 = true;
            break;
      }

      // Once the current command is finished, skip its block. If it was the last queued command,
      // either return to the caller saved on the stack or end scripting.
      if (var0) {
         skipBlock(false);
         if (--queueCount <= 0) {
            if (!var2) {
               markVisited(currentLabel);
            }

            // A non-negative lastIndex means a calling script is saved. It is restored and resumed
            // in the same frame.
            if (lastIndex >= 0) {
               popState();
               var1 = runScript();
            } else {
               Entity.state = 0;
               if (gameState == 6) {
                  popState2();
                  if (gameState != 6) {
                     changeState(6, 0);
                  }
               }

               var1 = true;
            }
         } else {
            if (queueCount > 0) {
               // Skip to the next command: two header bytes plus the count in the second byte
               // taken as 16-bit arguments, so a count of 3 advances 2 + 6 = 8 bytes.
               scriptPos += 2 + (script[scriptPos + 1] << 1);
            }

            var1 = runScript();
         }
      }

      // The lock set for the player is released when the script keeps running, but not when it
      // ends or is being fast-forwarded.
      if (gateLocked && !var1 && !var2 && Entity.mode != 0) {
         Entity.setMode(0, player2);
         gateLocked = false;
      }

      // A script queued through gateIndex starts only after the current one has ended. The index
      // is cleared first so the new script can queue another.
      if (var1 && gateIndex >= 0) {
         int var23 = gateIndex;
         gateIndex = -1;
         selectScript(var23);
      }

      return var1;
   }

   /**
    * The boolean selects the pass. True draws world-layer parts, false draws panels and the combo
    * cell.
    */
   private static void drawOp(Graphics var0, boolean var1) {
      switch (script[scriptPos] & 255) {
         case 151:
            if (var1) {
               drawCursor(var0);
            } else {
               drawMenuPanel(var0);
            }
            break;
         case 154:
            if (var1) {
               for (int var2 = 0; var2 < backgroundEntities[currentX][currentY].length; ++var2) {
                  Entity var3;
                  if ((var3 = backgroundEntities[currentX][currentY][var2]).attrs[10] == 4) {
                     var3.draw(var0, true);
                  }
               }
            }
            break;
         case 157:
            if (!var1 && !bonusFlag) {
               drawTargetPanel(var0);
            }
            break;
         default:
            break;
      }

      if (!var1 && comboCount > 0) {
         drawCell(var0, 2, 8, 0, 43);
      }
   }

   /**
    * Kind 1 is the player and kind 0 the focus entity. For other kinds a negative first index
    * means the current cell. Kind 7 uses only the last index, and unknown kinds give null.
    */
   private static Entity findSprite(int var0, int var1, int var2, int var3) {
      Entity var4 = null;
      if (var0 == 1) {
         var4 = player2;
      } else if (var0 == 0) {
         var4 = focusEntity;
      } else {
         if (var1 < 0) {
            var1 = currentX;
         }

         switch (var0) {
            case 2:
               var4 = entryListsD[var1][var2][var3];
               break;
            case 3:
               var4 = doors[var1][var2][var3];
               break;
            case 4:
            case 14:
               var4 = entityGrid[var1][var2][var3];
               break;
            case 5:
               var4 = backgroundEntities[var1][var2][var3];
               break;
            case 6:
               var4 = backSprites[var1][var2][var3];
               break;
            case 7:
               var4 = activeEntities[var3];
               break;
            case 8:
               var4 = buildingMap[var1][var2][var3];
               break;
            case 9:
               var4 = effectUnits[var1][var2][var3];
               break;
            case 10:
               var4 = entityGridCopy[var1][var2][var3];
         }
      }

      return var4;
   }

   private static void setSpriteTarget(int var0, int var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      Entity var8;
      if ((var8 = findSprite(var0, var1, var2, var3)) != null) {
         if (var8.type == 0) {
            if (var8 == player2) {
               gateLocked = false;
            }

            // An action of -1 means pick the animation from the facing in var7. Directions map to
            // the same key masks that command 152 tests.
            if (var4 == -1) {
               int var9 = var8.attrs[28];
               int var10 = 0;
               if (var7 == 0 || var7 == 1 || var7 == 7) {
                  var10 = 8256;
               } else if (var7 != 4 && var7 != 3 && var7 != 5) {
                  if (var7 == 2) {
                     var10 = 1028;
                  } else if (var7 == 6) {
                     var10 = 2304;
                  }
               } else {
                  var10 = 4112;
               }

               var4 = Entity.pickAnimation(var8, var6, var7, var10, var9);
            }
         }

         if (var8.type != 3 || var8.attrs[12] != 101) {
            if (var8.type != 3 || var8.attrs[12] != -1) {
               var8.position.setAction(var4, var5);
            }
         }
      }
   }

   private static void placeSprite(int var0, int var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      Entity var8;
      if ((var8 = findSprite(var0, var1, var2, var3)) != null) {
         // Targets whose delay is below the frame delta are focused at once instead of moved to.
         if (var4 >= (int)frameDelta) {
            startMoveTo(var8, var4);
         } else {
            focusOn(var8);
         }

         if (var5 == 1) {
            int var9 = var7;
            int var10 = var6;
            // Offsets are stored in the same 14-bit fixed point as positions.
            focusOffsetX = var6 << 14;
            attackTimer = var7 << 14;
         }
      }

   }

   static boolean checkCondition(int var0, int var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      boolean var8 = false;
      Entity var9 = findSprite(var0, var1, var2, var3);
      int var10 = var9.attrs[var4];
      switch (var5) {
         case 0:
            var8 = var10 == var6;
            break;
         case 1:
            var8 = var10 != var6;
            break;
         case 2:
            var8 = var10 < var6;
            break;
         case 3:
            var8 = var10 > var6;
            break;
         case 4:
            var8 = var10 <= var6;
            break;
         case 5:
            var8 = var10 >= var6;
      }

      // A last argument of 1 inverts the result. An unknown operator gives false, which then
      // becomes true.
      var8 ^= var7 == 1;
      return var8;
   }

   private static void setProperty(Entity var0, int var1, int var2, boolean var3) {
      if (var0 != null) {
         // Writes to attr 11 of a type 0 entity are ignored when flagged, unless a script is
         // running.
         if (var3 && !scriptRunning && var0.type == 0 && var1 == 11) {
            return;
         }

         var0.attrs[var1] = var2;
         switch (var0.type) {
            case 3:
               // Setting attr 10 to 3 disables and resets a type 3 entity, except when its attr 12
               // is 101 or -1.
               if (var1 == 10 && var2 == 3 && var0.attrs[12] != 101) {
                  if (var0.type == 3 && var0.attrs[12] == -1) {
                     return;
                  }

                  Entity.disable(var0);
                  Entity.reset(var0, 0);
               }
               break;
            case 18:
               return;
         }
      }

   }

   static void resetLevel() {
      drawTileBackground(true);
      activeUnit = null;
      if (subState != 4) {
         activeUnit = player2;
         Entity.setMode(666, activeUnit);
         activeUnit.position.setAction(activeUnit.position.action, 0);
         // The player is made camera-relative, and the camera origin is kept in hitCount2 and
         // moveCount.
         activeUnit.position.x -= cameraX;
         activeUnit.position.y -= cameraY;
         hitCount2 = cameraX;
         moveCount = cameraY;
      }

      elapsedMs = 0;
      hitCount = 0;
      fireCount = 0;
      frameTimer = 0;
      changeState(7, 0);
      stopSound();
      queueSound(20, 1);
   }

   private static void runFrames() {
      int var0 = heldKeys;
      heldKeys = 16416;
      int[][] var1 = new int[activeEntities.length][2];
      int[][] var2 = new int[activeEntities.length][1];

      int var3;
      for (var3 = 0; var3 < activeEntities.length; ++var3) {
         var1[var3][0] = activeEntities[var3].position.x >> 14;
         var1[var3][1] = activeEntities[var3].position.y >> 14;
         var2[var3][0] = activeEntities[var3].attrs[11];
      }

      boolean var6 = firstRun;
      firstRun = false;
      Position.stepMode = 1;
      logLen = 0;
      // On load, every script recorded in cellFlags is replayed to completion in its original
      // order, with held keys forced and firstRun cleared.
      if (loadMode == 1) {
         for (var3 = 0; var3 < cellFlags.length; ++var3) {
            if (cellFlags[var3] > -1) {
               // logLen points at the replayed slot so that markVisited writes the same entry
               // back. The increment after the loop moves it past the last one.
               logLen = var3;

               boolean var4;
               for (var4 = selectScript(cellFlags[var3]); !var4; var4 = stepScript()) {
               }
            }
         }
      }

      ++logLen;
      heldKeys = var0;
      firstRun = var6;
      // Entity positions and attr 11 captured before the replay are restored here. The replay
      // therefore keeps script side effects but does not leave entities moved.
      if (loadMode == 1) {
         playerIndex = baseY;
         player2 = activeEntities[playerIndex];
         loadRoom(player2.attrs[26], player2.attrs[27]);

         for (var3 = 0; var3 < activeEntities.length; ++var3) {
            activeEntities[var3].position.setX(var1[var3][0]);
            activeEntities[var3].position.setY(var1[var3][1]);
            activeEntities[var3].attrs[11] = var2[var3][0];
         }
      }

      int var5 = 0;

      while (true) {
         if (var5 >= activeEntities.length) {
            return;
         }

         var1[var5] = null;
         var2[var5] = null;
         ++var5;
      }
   }

   private static void markVisited(int var0) {
      // Each label is recorded only once. The blocked flag also keeps cellFlags from filling with
      // duplicates.
      if (!blocked[var0]) {
         blocked[var0] = true;
         cellFlags[logLen++] = (byte)var0;
         int var1 = baseX;

         // Negative entries in efFrames are skipped. baseX advances only when the next real entry
         // is the label just visited.
         while (var1 < efFrames.length && efFrames[var1] < 0) {
            ++var1;
         }

         if (var1 < efFrames.length && efFrames[var1] == var0) {
            baseX = var1 + 1;
            // Layer 1 entries trigger a save and a transition only while bit 0 of gateLevel is
            // set.
            if (entryLayers[var1] == 1 && (gateLevel & 1) != 0) {
               buildSave(false, 0);
               startTransition();
            }
         }

      }
   }

   private static boolean isDemo() {
      return coins == 1;
   }

   /**
    * Layout is coins, encounter index, checkpoint, debug flag, difficulty and gate level, then the
    * save slots. With 9 bytes this leaves room for at most three slots, and every value is cut to
    * a byte.
    */
   private static void saveState() {
      if (saveData == null) {
         saveData = new byte[9];
      }

      encounterIndex = findKeyIndex(currentX, currentY);
      byte var0 = 0;
      int var3 = var0 + 1;
      saveData[var0] = (byte)coins;
      int var4 = var3 + 1;
      saveData[var3] = (byte)encounterIndex;
      int var1 = var4 + 1;
      saveData[var4] = (byte)checkpoint;
      saveData[var1++] = (byte)(debugMode ? 1 : 0);
      saveData[var1++] = (byte)difficulty2;
      saveData[var1++] = gateLevel;

      for (int var5 = 0; var5 < saveSlots.length; ++var5) {
         saveData[var1++] = saveSlots[var5];
      }

      saveRecord(1, saveData);
   }

   /**
    * Record 2 layout: 48 bytes palette A, 48 bytes palette B, three 16-bit speeds, 300 map-flag
    * bytes and 3 flag bytes. Then come the save flag (offset 405), a mode byte, checkpoint and
    * scroll offset (408).
    */
   private static int[] readHeader(int var0) {
      int[] var1 = new int[2];
      backupBytes = loadRecord(2);
      int var3 = 0;

      for (int var2 = 0; var2 < 3; ++var2) {
         for (int var5 = 0; var5 < 16; ++var5) {
            paletteA[var2][0][var5] = backupBytes[var3++];
         }
      }

      for (int var2 = 0; var2 < 3; ++var2) {
         for (int var5 = 0; var5 < 16; ++var5) {
            paletteB[var2][0][var5] = backupBytes[var3++];
         }
      }

      for (int var2 = 0; var2 < 3; ++var2) {
         speeds[var2] = readShort(backupBytes, var3);
         var3 += 2;
      }

      for (int var2 = 0; var2 < 3; ++var2) {
         for (int var5 = 0; var5 < 100; ++var5) {
            mapFlags[var2][0][var5] = backupBytes[var3++];
         }
      }

      for (int var2 = 0; var2 < 3; ++var2) {
         flagBytes[var2] = backupBytes[var3++];
      }

      Entity.saveFlag = backupBytes[var3++];
      // Bytes are masked with 255 so that values from 128 to 255 do not read as negative.
      int var4 = backupBytes[var3++] & 255;
      checkpoint = backupBytes[var3++] & 255;
      scrollOffset2 = backupBytes[var3] & 255;
      ++var3;
      // The position block is read only when the mode byte is 0: baseY at 409 and baseX at 410,
      // then 4 skipped bytes, the counter at 415 and the cell at 419 and 420. Otherwise the
      // current cell is returned unchanged.
      if (var4 == 0) {
         baseY = backupBytes[var3++] & 255;
         baseX = backupBytes[var3++] & 255;
         var3 += 4;
         Entity.savedCounter = readInt(backupBytes, var3);
         var3 += 4;
         currentX = backupBytes[var3++] & 255;
         currentY = backupBytes[var3] & 255;
      }

      var1[0] = currentX;
      var1[1] = currentY;
      return var1;
   }
}
