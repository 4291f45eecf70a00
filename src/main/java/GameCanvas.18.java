import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static Graphics screenGraphics2;
	private static int gameState;
	static int subState;
	private static boolean dirty;
	private static boolean loaded = false;
	static Sprite[] spriteSheets;
	static Sprite[] tileSets;
	static Position[] sprites;
	private static boolean running = true;
	private static boolean busy2 = false;
	private static int lastGameState;
	private static int fadeTimer;
	private static int[] flagMasks = new int[] { 524288, 2, 512, 128, 512 };
	private static int[] masks = new int[] { 524288, 2 };
	private static Image logoImage;
	static Graphics screenGraphics;
	private static byte[] tileData;
	private static short[] scriptOffsets;
	private static Entity[] entities = new Entity[50];
	private static short[] animFrames;
	private static int[] indexTable;
	private static boolean busy3 = false;
	private static boolean visible = true;
	static int counter;
	private static String message;
	private static int drawFlags;
	private static boolean canDraw = true;
	private static byte[] scratchBytes = new byte[10];
	private static byte[] savedBytes = new byte[10];
	static int cameraX;
	static int cameraY;
	static short[][] animationTable;
	private static int[][] layoutTable = null;
	static byte[][] itemStates = null;
	private static byte[][][] slotData = new byte[3][1][16];
	private static byte[] itemLimits;
	private static byte[] frameData;
	static byte[][] levelData;
	private static boolean confirmed;
	static boolean dirtyFlag;
	private static int hudPrev;
	private static int hudNext;
	private static int hudCursor;
	private static boolean allowSkip;
	private static int bonusTimer;
	static int comboCount;
	private static boolean doorOpen;
	private static boolean blinkAlt;
	private static int cursorY2;
	private static boolean doorReady;
	private static int selectedSlot;
	private static int activePlayer;
	private static int[] currentState;
	static Entity[][][] entityGrid;
	static Entity player;
	static Entity[] units;
	static int playerIndex;
	private static short[][] collisionMap2;
	static int[][] actionTable;
	static int currentX;
	static int currentY;
	static Entity focusEntity;
	static int entityCount;
	static Entity[] activeEntities2;
	private static int[] eventArgs;
	static int facing;
	private static Entity bestTarget;
	private static byte[][] cellKeys;
	static int[] buttonTargets;
	private static int animTick2;
	private static Entity activeUnit2;
	private static int menuType;
	private static Thread gameThread;

	private static void drawScene(Graphics graphics, boolean drawHud) {
		if (Entity.highlightEnabled) {
			for (int i = 0; i < entityCount; i++) {
				if (activeEntities2[i].type == 9) {
					Entity.drawHighlight(graphics, activeEntities2[i], true);
				}
			}
		}

		for (int i = 0; i < entityCount; i++) {
			activeEntities2[i].draw(graphics, true);
		}

		if (selectedSlot > -1) {
			// World coordinates carry 14 fractional bits. Subtracting the camera and shifting by
			// 14 gives screen pixels, so 16384 world units equal one pixel.
			spriteSheets[3].drawFrame(graphics, selectedSlot, player.position.x - cameraX >> 14, player.position.y - cameraY >> 14, 0);
		}

		if (Entity.mode >= 6 && Entity.mode <= 9) {
			int buttonSlot = buttonTargets[1];
			boolean hasIcon = getCell(buttonSlot, 22) == 1;
			if (hasIcon) {
				Entity target = bestTarget;
				if (target != null) {
					int[] offsets = computeScroll(target, player);
					int tx = (target.position.x - cameraX >> 14) + offsets[0];
					int ty = (target.position.y - cameraY >> 14) + offsets[1];
					int nodeValue;
					// For a type 3 target with node value 0, 3, 5 or 7 and attribute 12 equal to
					// 8, the marker is placed at the entity centre instead of its position.
					if (target.type == 3
							&& (((nodeValue = getNodeValue(target.attributes[0], 10)) == 0 || nodeValue == 3 || nodeValue == 5 || nodeValue == 7)
									&& target.attributes[12] == 8)) {
						int baseX = offsets[0];
						int baseY = offsets[1];
						int[] centre = Entity.getCenter(target,
								true);
						tx = (centre[0] >> 14) + baseX;
						ty = (centre[1] >> 14) + baseY;
					}

					// The frame cycles 0 to 3 from a counter that advances once per drawn marker.
					// Row 2 is used in mode 9 and row 1 in modes 6 to 8.
					spriteSheets[10].queueFrame(Entity.mode == 9 ? 2 : 1, animTick2++ % 4, tx, ty, 0);
				}
			} else {
				if (bestTarget != null) {
					computeScroll(bestTarget, player);
				}
			}
		}

		if (subState == 0) {
			if (doorReady) {
				sprites[6].x = player.position.x - cameraX;
				sprites[6].y = player.position.y - cameraY;
				sprites[6].draw(graphics);
			}

			if (Entity.mode == 100) {
				sprites[10].x = player.position.x - cameraX;
				sprites[10].y = player.position.y - cameraY;
				sprites[10].draw(graphics);
			}
		}

		if (subState == 1) {
			drawOp(graphics, true);
		}

		if (bonusTimer == 0 && focusEntity != null && gameState == 6 && subState == 0 && Entity.mode != 100 && Entity.mode != 12 && Entity.mode != 11) {
			sprites[1].draw(graphics);
		}

		if (drawHud) {
			drawTransition(graphics);
		}

		if (Entity.counterVisible) {
			setCell(0, Entity.counterValue);
			setCell(1, 4);
			// The colour is saved so that the filled box does not change the colour seen by later
			// drawing.
			int savedColor = graphics.getColor();
			graphics.setColor(3100787);
			graphics.fillRect(88, 30, 40, 14);
			graphics.setColor(savedColor);
			renderPage(graphics, tileSets, null, 0, 33, 0, 108, 37, 3);
		}

		graphics.setClip(0, 0, 128, 160);
		if (drawHud) {
			boolean hudFlag = true;
			// The HUD is repainted only when one of these cached values changes or dirtyFlag is
			// already set.
			if (hudPrev != buttonTargets[2] && getCell(buttonTargets[1], 21) == 4) {
				hudPrev = buttonTargets[2];
				dirtyFlag = true;
			}

			if (buttonTargets[1] != -1 && hudNext != getCell(buttonTargets[1], 21)) {
				hudNext = getCell(buttonTargets[1], 21);
				dirtyFlag = true;
			}

			if (hudCursor != player.attributes[7]) {
				hudCursor = player.attributes[7];
				dirtyFlag = true;
			}

			if (Entity.selected != null && Entity.selected.attributes[12] < 101 && gameState == 6 && subState == 0 && isUnitOnScreen(Entity.selected) && Entity.selected.health > 0) {
				Entity.drawStatus(graphics, Entity.selected);
			}

			if (dirtyFlag) {
				// HUD drawing forces canDraw on. The caller's value is put back at the end of this
				// block.
				boolean savedQueueFlag = canDraw;
				canDraw = true;
				dirtyFlag = false;
				drawFlags = 8;
				tileSets[0].selectPalette(0);
				drawFlags = 8;
				tileSets[0].selectPalette(0);
				spriteSheets[19].drawFrame(graphics, 0, 0, 160, 0);
				byte[] bs2;
				if (buttonTargets[1] != -1) {
					int unitType = getCell(buttonTargets[1], 21);
					int cost = getCell(buttonTargets[1], 19);
					int frameFirst = cost + 2;
					int frameFull = cost + 7;
					byte filled = cellKeys[playerIndex][buttonTargets[1]];
					int count = getCell(buttonTargets[1], 13);
					int iconId = getCell(buttonTargets[1], 12);
					byte[] hdr = spriteSheets[19].getRect(0, 1);
					// X, width and height are read as unsigned bytes. The y byte stays signed and
					// is an offset from 160.
					int iconX = hdr[0] & 255;
					int iconY = 160 + hdr[1];
					int iconW = hdr[2] & 255;
					int iconH = hdr[3] & 255;
					switch (unitType) {
						case 4:
							if (blinkAlt || !hudFlag) {
								bs2 = spriteSheets[19].getRect(0, 0);
								int originX = 0;
								int originY = 0;
								if (unitType == 4) {
									originX = 2800;
									originY = 2800 - buttonTargets[2];
								}

								drawSpriteLayout(graphics, spriteSheets[19], 17, 0, 16, 0, originX, originY, bs2[0] & 255, 160 + bs2[1], bs2[2] & 255, bs2[3] & 255, 0, 0, 0);
							}
							break;
						default:
							if (iconId != -1) {
								drawUnitIcon(graphics, iconId, iconX - 3, iconY, iconW, iconH, false, false, true, true);
								setCell(0, countItemType(iconId, playerIndex));
								renderPage(graphics, tileSets, null, 0, 9, 0, iconX, iconY - 2, iconW, iconH, 0, 40);
								if (cellKeys[playerIndex][buttonTargets[1]] == 0 && cursorY2 == -1) {
									cursorY2 = allocTimer();
								}

								bs2 = spriteSheets[19].getRect(0, 0);
								// The pips are centred in the rect. Example: width 40, cell width
								// 6 and 4 charges give a total of 24, a gap of 16 and a start of
								// 8, before the extra 3-pixel shift.
								int[] bounds = getTileBounds(spriteSheets[19], frameFirst);
								int cellW = bounds[2] - bounds[0];
								int totalW = cellW * count;
								int gap = bs2[2] - totalW;
								int start = gap / 2;

								// one empty slot frame per charge, overlaid with a full frame for each filled one
								for (int slot = 0; slot < count; slot++) {
									int slotX = bs2[0] + cellW * slot + start + 3;
									spriteSheets[19].drawFrame(graphics, frameFirst, slotX, 160 + bs2[1], 0);
									if (slot < filled) {
										spriteSheets[19].drawFrame(graphics, frameFull, slotX, 160 + bs2[1], 0);
									}
								}
							}
							break;
					}

					int statusIcon = getCell(buttonTargets[1], 18);
					bs2 = spriteSheets[19].getRect(0, 2);
					drawUnitIcon(graphics, statusIcon, (bs2[0] & 255) - 3, 160 + bs2[1], bs2[2] & 255, bs2[3] & 255, false, false, true, true);
					if (player.attributes[4] != 9) {
						paintText(tileSets, null, new byte[] { 42 }, 0, 1, -4 + (bs2[0] & 255) + (bs2[2] & 255), 160 + bs2[1] + ((bs2[3] & 255) >> 2));
					}
				}

				spriteSheets[19].drawFrame(graphics, 1, 0, 0, 0);
				int bigUnit = findUnitSlot(playerIndex, 7);
				byte[] bs1 = spriteSheets[19].getRect(1, 0);
				int portraitX = bs1[0] & 255;
				int portraitY = bs1[1] & 255;
				int portraitW = bs1[2] & 255;
				int portraitH = bs1[3] & 255;
				if (bigUnit != -1) {
					drawUnitIcon(graphics, itemStates[playerIndex][bigUnit], portraitX - 3, portraitY, portraitW, portraitH, false, false, true, true);
					if (itemLimits[animationTable[itemStates[playerIndex][bigUnit]][17]] > 1) {
						setCell(0, countItemType(itemStates[playerIndex][bigUnit], playerIndex));
						renderPage(graphics, tileSets, null, 0, 9, 0, portraitX, portraitY, portraitW, portraitH, 0, 40);
					}

					if (hudFlag) {
						bs2 = spriteSheets[19].getRect(1, 2);
						int badgeX = (bs2[0] & 255) - 20;
						int badgeY = (bs2[1] & 255) + 13;
						int badgeW = bs2[2] & 255;
						int badgeH = bs2[3] & 255;
						renderPage(graphics, tileSets, null, 0, 37, 0, badgeX, badgeY, badgeW, badgeH, 0, 20);
					}
				}

				bs2 = spriteSheets[19].getRect(1, 1);
				int barX = bs2[0] & 255;
				int barY = bs2[1] & 255;
				int barFrame = actionTable[player.attributes[4]][0];
				spriteSheets[6].drawFrame(graphics, barFrame, barX, barY, 0);
				bs2 = spriteSheets[19].getRect(1, 3);
				int panelX = bs2[0] & 255;
				int panelY = bs2[1] & 255;
				int panelW = bs2[2] & 255;
				int panelH = bs2[3] & 255;
				int panelKind = player.attributes[4];
				int panelFrame = actionTable[panelKind][1];
				renderPage(graphics, tileSets, null, 9, panelFrame, 0, panelX, panelY, panelW, panelH, 0, 24);
				bs2 = spriteSheets[19].getRect(1, 4);
				int meterX = (bs2[0] & 255) - 10;
				int meterY = (bs2[1] & 255) + 2;
				int meterW = (bs2[2] & 255) - 2;
				int meterH = bs2[3] & 255;
				// meter frame depends on how full the value is
				int meterFrame = 12;
				if (player.attributes[7] < 66) {
					doorOpen = true;
					meterFrame = 14;
				} else if (player.attributes[7] < 134) {
					meterFrame = 13;
				}

				spriteSheets[19].drawFrame(graphics, 15, meterX, meterY, 0);
				drawSpriteLayout(graphics, spriteSheets[19], meterFrame, 0, 0, 0, 200, player.attributes[7], meterX, meterY, meterW, meterH, 0, 0, 16);
				drawFlags = 0;
				canDraw = savedQueueFlag;
			}
		}

		if (comboCount > 0) {
			// While the bars are shown the HUD is marked dirty every frame, so it is repainted on
			// the next frame that has drawHud set.
			dirtyFlag = true;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, comboCount);
			// The bottom bar is one pixel taller than the top one and ends at y = 160.
			graphics.fillRect(0, 160 - comboCount - 1, 128, comboCount + 1);
		}

		if (!allowSkip) {
			drawTargetPanel(graphics);
		}

		if (confirmed || busy3) {
			drawCursor(graphics);
			drawMenuPanel(graphics);
		}

		switch (subState) {
			case 1:
				drawOp(graphics, false);
				break;
			case 2:
				if (activeUnit2 != null) {
					switch (menuType) {
						case 1:
						case 3:
							drawMenuPanel(graphics);
							break;
						case 7:
							drawCursor(graphics);
							drawMenuPanel(graphics);
							break;
						case 12:
							if (currentState[0] != -1) {
								Sprite lb = spriteSheets[7];
								Position ld = sprites[4 + activePlayer];
								int i2 = lb.animationStarts[ld.animation] + ld.frame;
								byte b1 = lb.frameOffsetX[i2];
								int i3 = lb.frameOffsetY[i2] - 45;
								int i4 = b1 - 50;
								Graphics gfx10 = graphics;
								Sprite lb1 = spriteSheets[7];
								drawFlags = 8;
								tileSets[0].selectPalette(0);
								switch (currentState[2]) {
									case 12:
									case 13:
									case 14:
									case 19:
										byte[] bs1 = lb1.getRect(currentState[2],
												mapAnimFrame(1));
										int i6 = (bs1[0] & 255) - i4;
										int i7 = (bs1[1] & 255) + i3;
										short s1 = animationTable[currentState[1]][5];
										renderPage(gfx10, tileSets, null, 13, s1, 0, i6, i7, bs1[2] & 255, (bs1[3] & 255) + 120, 0, 6);
										break;
								}

								drawFlags = 0;
							}
					}
				}
		}

		for (int i = 0; i < entityGrid.length; i++) {
			if (entityGrid[i] != null) {
				for (int j = 0; j < entityGrid[i].length; j++) {
					if (entityGrid[i][j] != null) {
						for (int k = 0; k < entityGrid[i][j].length; k++) {
							// Triggers are drawn only for the grid cell at (currentX, currentY).
							if (i == currentX && j == currentY) {
								switch (entityGrid[i][j][k].type) {
									case 21:
										Entity.drawTrigger(graphics, entityGrid[i][j][k].attributes);
										break;
									case 22:
										if (i == currentX && j == currentY) {
											Entity.drawTriggerAt(graphics, entityGrid[i][j][k].attributes, entityGrid[i][j][k].position.x >> 14, entityGrid[i][j][k].position.y >> 14,
													entityGrid[i][j][k].attributes[0] == 1);
										}
								}
							}
						}
					}
				}
			}
		}
	}

	private static void drawTileBackground(boolean withHud) {
		// drawScene reads gameState, subState and the active player. The background is therefore
		// drawn with lastGameState, fadeTimer and player 0 swapped in. All three are restored only
		// after drawScene returns.
		int savedState = gameState;
		int savedSub = subState;
		int savedPlayer = activePlayer;
		selectPlayer(0);
		gameState = lastGameState;
		subState = fadeTimer;
		Graphics screen = screenGraphics;
		short[][] map = collisionMap2;
		Sprite tileSprite = spriteSheets[5];
		int camX = cameraX >> 14;
		int camY = cameraY >> 14;
		int wrapRows = 0;
		int wrapCols = 0;
		int viewH = 160;
		int viewW = 128;
		int startRow = 0;
		int startCol = 0;
		int baseX = startRow + camX;
		int baseY = startCol + camY;
		// Tiles are 8x8 and the map is indexed [column][row]. Example: a camera 100 pixels in
		// gives first column 12, and 100 + 128 = 228 gives last column 28.
		int regionX = baseX / 8;
		int regionY = baseY / 8;
		int endX = baseX + viewW;
		int endY = baseY + viewH;
		int endCol = endX / 8;
		int endRow = endY / 8;
		// The end column and row are clamped to the map edge, so a view past the right or bottom
		// edge does not index outside the map.
		if (wrapCols == 0 && endCol >= map.length) {
			endCol = map.length - 1;
		}

		if (wrapRows == 0 && endRow >= map[0].length) {
			endRow = map[0].length - 1;
		}

		int mapLen = map.length;
		int mapWidth = map[0].length;
		int clipX = screen.getClipX();
		int clipY = screen.getClipY();
		int clipWidth = screen.getClipWidth();
		int clipHeight = screen.getClipHeight();
		screen.setClip(0, 0, viewW, viewH);

		// tiles are 8x8 pixels
		for (int col = regionX; col <= endCol; col++) {
			for (int row = regionY; row <= endRow; row++) {
				int srcCol = wrapCols == 1 ? col % mapLen : col;
				int srcRow = wrapRows == 1 ? row % mapWidth : row;
				int tileX = col << 3;
				int tileY = row << 3;
				// Masking with 0xffff reads the short tile id as unsigned, so ids above 32767 do
				// not turn negative.
				tileSprite.drawFrame(screen, map[srcCol][srcRow] & '\uffff', -baseX + tileX, -baseY + tileY, 0);
			}
		}

		// The caller's clip is restored before drawScene, which sets its own full-screen clip.
		screen.setClip(clipX, clipY, clipWidth, clipHeight);
		drawScene(screenGraphics, withHud);
		gameState = savedState;
		subState = savedSub;
		selectPlayer(savedPlayer);
		resetClip();
	}

	// segment 0 wraps around the end of the range
	static boolean isInRange(int segment, int position) {
		if (segment == 0) {
			if (position >= 5529600 || position < 368640) {
				return true;
			}
		} else if (position >= 368640 + 737280 * (segment - 1) && position < 368640 + segment * 737280) {
			return true;
		}

		return false;
	}

	static Entity getTrackedEntity(boolean includeHidden) {
		return bestTarget;
	}

	/**
	 * Each direction key is tested as a pair of bits: 1028 = 1024|4, 2304 = 2048|256, 4112 =
	 * 4096|16, 8256 = 8192|64. A pair from the 1028 or 2304 group combined with 4112 or 8256 gives
	 * the diagonals 3, 1, 5 and 7. If both 4112 and 8256 are set, 4112 wins. The single bits 2, 8,
	 * 128 and 512 map straight to those diagonals. No recognised bit returns 0, the same result as
	 * 8256 alone.
	 */
	static int flagsToDirection(int flags) {
		int dir = 0;
		if ((flags & 1028) != 0) {
			if ((flags & 4112) != 0) {
				dir = 3;
			} else if ((flags & 8256) != 0) {
				dir = 1;
			} else {
				dir = 2;
			}
		} else if ((flags & 2304) != 0) {
			if ((flags & 4112) != 0) {
				dir = 5;
			} else if ((flags & 8256) != 0) {
				dir = 7;
			} else {
				dir = 6;
			}
		} else if ((flags & 4112) != 0) {
			dir = 4;
		} else if ((flags & 8256) != 0) {
			dir = 0;
		} else if ((flags & 2) != 0) {
			dir = 3;
		} else if ((flags & 8) != 0) {
			dir = 1;
		} else if ((flags & '\u0080') != 0) {
			dir = 5;
		} else if ((flags & 512) != 0) {
			dir = 7;
		}

		return dir;
	}

	static int getIndexedValue(int index) {
		return eventArgs[index];
	}

	static int getKeyMask() {
		return indexToKeyMask(facing);
	}

	// inverse of flagsToDirection: direction index to key flag mask
	static int indexToKeyMask(int index) {
		int mask = 0;
		switch (index) {
			case 0:
				mask = 8256;
				break;
			case 1:
				mask = 9284;
				break;
			case 2:
				mask = 1028;
				break;
			case 3:
				mask = 5140;
				break;
			case 4:
				mask = 4112;
				break;
			case 5:
				mask = 6416;
				break;
			case 6:
				mask = 2304;
				break;
			case 7:
				mask = 10560;
		}

		return mask;
	}
}
