import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int gameState;

	static int subState;

	private static boolean dirty;

	static Sprite[] spriteSheets;
	
	private static boolean needLast = false;

	private static int[] initProperty = { 0x80000, 0x2, 0x200, 0x80, 0x200 };

	private static int[] tileIndex = { 0x80000, 0x2 };

	private static byte[] last;

	private static int[] layerMaps;

	private static byte[][] colors;

	private static int lenColors;

	private static int[] last2 = new int[10];

	static int[] boundsBuffer = new int[4];

	static int[] scrollOffset = new int[2];

	private static byte[][][] paletteA = new byte[3][1][16];

	static boolean bossBattle;

	static int combos;

	private static int[][] animations;

	private static Entity[][][] doors;

	private static Entity[][][] building;

	private static int[][][][] cellCosts;

	static Entity player;

	private static Entity[][][] entities;

	private static Entity[][][] enemies;

	static int currentX;

	static int currentY;

	private static int[][][] data;

	private static Entity temp;

	static int[] buttonTargets;

	private static int[] animState;

	private static int[] offsets;

	private static int[] nodeIndex;

	private static int[] dataA;

	private static int[] dataB;

	private static boolean[] set;

	private static Entity[] arr;

	private static int idx;

	static Entity dragSprite;

	private static int direction;

	private static int timer;

	private static int distToTargetX;

	private static int distToTargetY;

	static int state;

	private static int delDragX;

	private static int delDragY;

	private static boolean done;

	private static int longPressTimer;

	private static int stagger;

	private static boolean atMinSpeed;

	static int grabOffsetX;

	static int grabOffsetY;

	private static int[] unitTemplates;

	static Entity[] animatedSprites;

	static int[] edgeState;

	/**
	 * Thread object
	 */
	private static Thread gameThread;

	/**
	 * Frame time delta
	 */
	static long dt;

	static int pressedKeys;

	private static int[] getScrollOffsets(Entity a, Entity d)
	{
		int ra1 = -1;
		int rb1 = 0;
		if (a.kind == 3)
		{
			ra1 = getNodeValue(a.values[0], 9);
			rb1 = Entity.getCmd(a);
		}

		int[] ret = boundsBuffer;
		if (ra1 >= 0 && rb1 >= 0)
		{
			byte[] e = a.position.lookup.getEntry(ra1, rb1);

			ret[0] = (a.position.x >> 14) + e[0];
			ret[1] = (a.position.y >> 14) + e[1];
			ret[2] = ret[0] + e[2];
			ret[3] = ret[1] + e[3];
		}
		else
		{
			ret = a.position.getBounds();
		}

		int px = a.position.x >> 14;
		int py = a.position.y >> 14;

		int boxH = ret[3] - ret[1];
		int boxW = ret[2] - ret[0];

		// The result is the shared scrollOffset array, and offsets points at it too. Each call
		// overwrites the previous result, and a switch value other than 0 to 2 leaves it at zero.
		int[] out = scrollOffset;
		out[0] = 0;
		out[1] = 0;

		int t = 0;
		int off = 100;
		int dist = 4900;

		int distance = spriteDistance(a, d);

		int bb1 = getCell(buttonTargets[1], 0x1A);

		// Widen the range with distance beyond 256
		int ra = animState[0];
		if (bb1 > 0 && distance > 256)
		{
			// Integer arithmetic: with bb1 = 10 and distance = 9472, 10 * 9216 / 9216 = 10, so ra
			// grows by 10%. Smaller gaps can round the increase to zero.
			ra += ra * (bb1 * (distance - 256) / 9216) / 100;
		}
		// Drops the 14 fractional bits, so ra is in whole pixels from here on.
		ra >>= 14;

		switch (animState[5])
		{
			case 0:
			{
				out[0] = ret[0] + (boxW >> 1) - px;
				out[1] = ret[1] + (boxH >> 1) - py;
				break;
			}

			case 1:
			{
				dist = spriteDistance(a, d);

				if (dist < 4900)
				{
					// For dist 4000 this gives 100 - 81 = 19. For dist 2450 it gives 50, which is
					// capped to 30.
					off = 100 - (dist * 100 / 4900);
					if (off > 30)
					{
						off = 30;
					}
				}
			}

			case 2:
			{
				if (boxH > boxW)
				{
					if (dist < 4900)
					{
						t = off * (boxH - ra) / 100;
					}
					// The axis (1 vertical, 0 horizontal) and travel length are recorded only
					// while edgeState[3] is 0.
					if (edgeState[3] == 0)
					{
						edgeState[2] = 1;
						edgeState[4] = boxH - ra - t;
					}

					// animState[6] is a fraction with 14 fractional bits, so 8192 places the
					// offset halfway along the free length.
					out[1] = ((((animState[6] * (boxH - ra - t)) >> 14) + t));

					if (absValue(ret[1] - py) > absValue(ret[3] - py))
					{
						out[1] += (py - ret[3]) + (ra >> 1);
						out[1] = -out[1];
					}
					else
					{
						out[1] += (ret[1] - py) + (ra >> 1);
					}

					out[0] = ret[0] + (boxW >> 1) - px;
				}
				else
				{
					if (dist < 4900)
					{
						t = off * (boxW - ra) / 100;
					}

					if (edgeState[3] == 0)
					{
						edgeState[2] = 0;
						edgeState[4] = boxW - ra - t;
					}

					out[0] = ((((animState[6] * (boxW - ra - t)) >> 14) + t));

					if (absValue(ret[0] - px) > absValue(ret[2] - px))
					{
						out[0] += (px - ret[2]) + (ra >> 1);
						out[0] = -out[0];
					}
					else
					{
						out[0] += (ret[0] - px) + (ra >> 1);
					}

					out[1] = ret[1] + (boxH >> 1) - py;
				}
				break;
			}
		}
		offsets = out;
		return out;
	}
	
	/**
	 * Out-of-range lookups return 0, so a missing value cannot be told apart from a stored 0.
	 */
	static int getNodeValue(int index, int offset)
	{
		if (index < 0 || index >= nodeIndex.length || nodeIndex[index] + offset >= dataA.length)
		{
			return 0;
		}
		return dataA[nodeIndex[index] + offset];
	}

	private static int assignTileIndex(int id, int level, int a, byte[] b, int indexIndex,
			byte[][][] mapData)
	{
		if (set == null)
		{
			// Allocated once and cleared nowhere here, so a node visited in an earlier call stays
			// marked.
			set = new boolean[nodeIndex.length];
		}
		set[id] = true;

		// Assign tile index
		int layer = getNodeValue(id, 0);
		int variation = getNodeValue(id, 1);
		int pos = (layer - 4) * 10 + variation;
		// A negative entry means no tile index has been assigned yet. Layer 5 with variation 3
		// gives pos 13, and any layer below 4 indexes out of the array.
		if (b[pos] < 0)
		{
			b[pos] = (byte)(indexIndex++);
			// Skips sprite sheet slots that are already filled, stopping at 40.
			while (indexIndex < 40 && spriteSheets[indexIndex] != null)
			{
				indexIndex++;
			}
		}

		// Only unassigned cells are filled, so existing map entries are kept.
		if (mapData[variation][level][a] < 0)
		{
			mapData[variation][level][a] = b[pos];
		}

		int count = getNodeValue(id, 33);
		for (int k = 0; k < count; k++)
		{
			// Follow links 1 and 8 of each path to nodes not visited yet
			int next = getNeighbor(id, k, 1);
			if (next != -1 && !set[next])
			{
				// The updated counter is passed on so sibling branches continue from it.
				indexIndex = assignTileIndex(next, level, a, b, indexIndex, mapData);
			}
			next = getNeighbor(id, k, 8);
			if (next != -1 && !set[next])
			{
				indexIndex = assignTileIndex(next, level, a, b, indexIndex, mapData);
			}
		}
		return indexIndex;
	}

	static int getNeighbor(int id, int k, int o)
	{
		int baseLink = getNodeValue(id, 32);
		int k0 = getNodeValue(id, 33);
		if (baseLink < 0 || baseLink >= dataB.length
				|| baseLink + k * 12 + o < 0
				|| baseLink + k * 12 + o >= dataB.length
				|| baseLink + k * 12 + o >= baseLink + ((k0 - 1) * 12) + 12)
		{
			return 0;
		}
		// Each path has 12 links starting at baseLink. With baseLink 24, k = 2 and o = 8, the
		// index is 24 + 24 + 8 = 56. Anything out of range returns 0.
		return dataB[baseLink + k * 12 + o];
	}

	static int maxNodeCount()
	{
		int maxNode = 0;
		for (int i = 0; i < nodeIndex.length; i++)
		{
			// There is no bounds check here, so every node must have at least 34 entries in dataA.
			if (maxNode < dataA[nodeIndex[i] + 33])
			{
				maxNode = dataA[nodeIndex[i] + 33];
			}
		}
		return maxNode;
	}

	private static void redrawAt(int cellX, int cellY)
	{
		Redraw(cellX, cellY, 0, 1392640, 10000, true);
	}

	/**
	 * The direction parameter hides the field of the same name.
	 */
	static void Redraw(int cellX, int cellY, int a, int b, int direction, boolean resolveCollisions)
	{
		arr[idx].values[0] = 0;
		arr[idx].values[1] = 1;
		arr[idx].values[2] = currentX;
		arr[idx].values[3] = currentY;
		arr[idx].setSprite(spriteSheets[17]);
		arr[idx].position.setAngle(0);
		arr[idx].position.setPosition(cellX, cellY);
		idx++;
		// arr is used as a ring of 20 slots.
		if (idx >= 20)
		{
			idx = 0;
		}

		int a00 = 7;
		int kind = 1;
		queueSound(a00, kind);

		Entity.update(cellX, cellY, b, direction, player);
		Entity.updateAll(cellX, cellY, b, direction, entities[currentX][currentY]);
		Entity.updateAll(cellX, cellY, b, direction, building[currentX][currentY]);
		Entity.updateAll(cellX, cellY, b, direction, enemies[currentX][currentY]);
	}

	private static boolean isSelectableBuilding(Entity e)
	{
		boolean result = false;
		if (e.kind == 9 && e.values[4] == 0)
		{
			int answer = getUnitTemplate(e.values[0], 11);
			if (answer == 1)
			{
				result = true;
			}
		}
		return result;
	}

	private static boolean canPlace(Entity e, boolean useRedraw)
	{
		boolean result = true;
		if (useRedraw)
		{
			// The entity's own cells are released first so they do not count against it. They are
			// taken again at the end.
			releaseEntity(e);
		}

		int cx = (distToTargetX >> 14) / 8;
		int cy = (distToTargetY >> 14) / 8;

		int width = 0;
		int height = 0;

		switch (e.kind)
		{
			default:
			{
				width = e.values[2];
				height = e.values[3];
				break;
			}

			case 9:
			{
				width = getUnitTemplate(e.values[0], 6);
				height = getUnitTemplate(e.values[0], 7);
				break;
			}

			case 16:
			{
				width = e.values[5] / 8;
				height = e.values[6] / 8;
				break;
			}
		}

		for (int i = 0; i < width; i++)
		{
			for (int j = 0; j < height; j++)
			{
				Entity l = lookupEntry(cx + i, cy + j);
				if (hasFlags(cx + i, cy + j, 0x8D) || (l != null && l != e))
				{
					result = false;
					// This only leaves the inner loop, but result stays false.
					break;
				}
			}
		}

		if (useRedraw)
		{
			occupyEntity(e, false);
		}

		return result;
	}

	private static boolean holdComplete()
	{
		boolean result = false;
		timer += (int)(dt);

		// Counts up with dt and is reset to 0 in cancelSelection.
		if (timer >= 200)
		{
			result = true;
		}
		return result;
	}

	static boolean longPressComplete()
	{
		boolean result = false;
		longPressTimer += (int)(dt);

		if (longPressTimer >= 600)
		{
			result = true;
		}
		return result;
	}

	static void startDrag(Entity e)
	{
		moveToTarget(e, false);
		atMinSpeed = false;
		// Must come after moveToTarget, which zeroes stagger.
		stagger = 786000;
	}

	private static void nudgeUnit(Entity e, int step)
	{
		switch (direction)
		{
			case 0:
			{
				e.position.x -= step;
				break;
			}

			case 1:
			{
				e.position.x += step;
				break;
			}

			case 2:
			{
				e.position.y -= step;
				break;
			}

			case 3:
			{
				e.position.y += step;
				break;
			}
		}
	}

	private static void finishMove()
	{
		if (Entity.state == 12)
		{
			setInvulnTimer(player, 1000);
			state = 1;
			if (done)
			{
				Entity.setState(11, player);
			}
		}
		else
		{
			cancelSelection(true);
		}
	}

	private static void updateUnitMove(Entity e)
	{
		clearBlocking(e);
		releaseEntity(e);

		int distance = (int)(dt);
		// Positions carry 14 fractional bits, so 491520 per second is 30 pixels per second. At dt
		// = 20 that gives 9830.
		int speed = distance * 491520 / 1000;
		if (stagger > 0)
		{
			// Slow down each frame until the minimum speed is reached
			int temp = distance * 314000 / 1000;
			// Slows by 314000 per second from 786000 (about 48 px/s) down to a floor of 98250
			// (about 6 px/s).
			if (stagger - temp > 98250)
			{
				stagger -= temp;
			}
			else
			{
				atMinSpeed = true;
				stagger = 98250;
			}
			speed = stagger * distance / 1000;
		}

		Entity currentDragSprite = e;
		boolean flComplete =
				((direction == 2 && currentDragSprite.position.y <= distToTargetY)
						|| (direction == 3 && currentDragSprite.position.y >= distToTargetY)
						|| (direction == 0 && currentDragSprite.position.x <= distToTargetX)
						|| (direction == 1 && currentDragSprite.position.x >= distToTargetX));

		if (!flComplete)
		{
			nudgeUnit(e, speed);
		}
		else
		{
			// Rounds down to a multiple of 8, for example 45 becomes 40.
			dragSprite.position.setPosition((distToTargetX >> 14) / 8 << 3,
					(distToTargetY >> 14) / 8 << 3);

			boolean invalidPushdown = false;
			// Holding the key for the current direction keeps pushing one more cell instead of
			// stopping.
			if (((pressedKeys & 0x00001010) != 0 && direction == 0)
					|| ((pressedKeys & 0x00002040) != 0 && direction == 1)
					|| ((pressedKeys & 0x00000404) != 0 && direction == 2)
					|| ((pressedKeys & 0x00000900) != 0 && direction == 3))
			{
				invalidPushdown = true;
			}

			if (!invalidPushdown && atMinSpeed)
			{
				e.position.x = distToTargetX;
				e.position.y = distToTargetY;
				if (Entity.state == 12)
				{
					int zx = player.position.x + grabOffsetX;
					int zy = player.position.y + grabOffsetY;

					if (Entity.isBlocked(zx >> 14, zy >> 14))
					{
						// 65536 is 4 pixels. The player is shifted sideways when the grab point is
						// blocked.
						int offset = 65536;
						switch (direction)
						{
							case 0:
							case 1:
							{
								// Try move vertically

								if (!Entity.isBlocked(zx >> 14, (zy - (1 << 16)) >> 14))
								{
									player.position.x = zx;
									player.position.y = zy - offset;
								}
								else if (!Entity.isBlocked(zx >> 14, (zy + (1 << 16)) >> 14))
								{
									player.position.x = zx;
									player.position.y = zy + offset;
								}
								break;
							}

							case 2:
							case 3:
							{
								// Try move horizontally
								if (!Entity.isBlocked((zx - offset) >> 14, zy >> 14))
								{
									player.position.x = zx - offset;
									player.position.y = zy;
								}
								else if (!Entity.isBlocked((zx + offset) >> 14, zy >> 14))
								{
									player.position.x = zx + offset;
									player.position.y = zy;
								}
								break;
							}
						}
					}
					else
					{
						player.position.x += grabOffsetX;
						player.position.y += grabOffsetY;
					}
				}

				finishMove();
			}
			else
			{
				int gx = dragSprite.position.x >> 14;
				int gy = dragSprite.position.y >> 14;

				gx /= 8;
				gy /= 8;

				if (((pressedKeys & 0x00001010) != 0 || !atMinSpeed) && direction == 0)
				{
					// Cell index back to fixed point, for example gx = 5 gives 4 * 8 = 32 pixels,
					// then << 14.
					distToTargetX = (gx - 1) << 3 << 14;
					distToTargetY = (gy << 3) << 14;

				}
				else if (((pressedKeys & 0x00002040) != 0 || !atMinSpeed) && direction == 1)
				{
					distToTargetX = (gx + 1) << 3 << 14;
					distToTargetY = (gy << 3) << 14;
				}
				else if (((pressedKeys & 0x00000404) != 0 || !atMinSpeed) && direction == 2)
				{
					distToTargetX = (gx << 3) << 14;
					distToTargetY = (gy - 1) << 3 << 14;
				}
				else if (((pressedKeys & 0x00000900) != 0 || !atMinSpeed) && direction == 3)
				{
					distToTargetX = (gx << 3) << 14;
					distToTargetY = (gy + 1) << 3 << 14;
				}

				if (canPlace(e, false) && (Entity.state == 12 || !atMinSpeed))
				{
					boolean saveCurrentFlag = atMinSpeed;
					int saveDynamicMomentum = 0;
					if (!atMinSpeed)
					{
						saveDynamicMomentum = stagger;
						nudgeUnit(e, speed);
					}

					moveToTarget(e, (Entity.state == 12) ? true : false);
					// moveToTarget resets stagger and atMinSpeed, so both are restored afterwards.
					// stagger becomes 0 when atMinSpeed was already true.
					atMinSpeed = saveCurrentFlag;
					stagger = saveDynamicMomentum;
				}
				else
				{
					finishMove();
				}
			}
		}
		// Runs on every path, including after finishMove.
		occupyEntity(e, false);
		stampTilesAt(e, delDragX, delDragY);
	}

	static void resumeSelection()
	{
		if (Entity.state == 11)
		{
			// Clearing done stops cancelSelection from putting the player back into state 0.
			done = false;
			cancelSelection(false);
			done = true;
		}
	}

	private static void moveToTarget(Entity e, boolean recalculateOffset)
	{
		int savedX = e.position.x;
		int savedY = e.position.y;

		releaseEntity(e);

		e.position.x = distToTargetX;
		e.position.y = distToTargetY;
		// Occupies the target cells, then restores the position so the entity slides there over
		// later frames.
		occupyEntity(e, true);

		e.position.x = savedX;
		e.position.y = savedY;
		state = 2;
		if (recalculateOffset && done)
		{
			clearBlocking(player);
			Entity.setState(12, player);
		}

		stagger = 0;
		atMinSpeed = true;
	}

	static void cancelSelection(boolean discardPending)
	{
		state = 0;
		dragSprite = null;
		timer = 0;
		// The player returns to state 0 only when done is set, and only if nothing is discarded or
		// the player is in state 12.
		if (done && (!discardPending || Entity.state == 12))
		{
			Entity.setState(0, player);
		}
	}

	static void setTargetOffset(Entity e, boolean hover)
	{
		int x = dragSprite.position.x;
		int y = dragSprite.position.y;

		int cx = 0;
		int cy = 0;

		switch (dragSprite.kind)
		{
			default:
			{
				cx = dragSprite.values[2];
				cy = dragSprite.values[3];
				break;
			}

			case 9:
			{
				cx = getUnitTemplate(dragSprite.values[0], 6);
				cy = getUnitTemplate(dragSprite.values[0], 7);
				break;
			}

			case 16:
			{
				cx = dragSprite.values[5] / 8;
				cy = dragSprite.values[6] / 8;
				break;
			}
		}

		switch (direction)
		{
			case 0:
			{
				// Pixel offsets are converted with << 14. (4 << 3) >> 1 adds 16 px, so the total
				// shift is cx * 8 + 12.
				x += ((cx << 3) - (1 << 2)) << 14;
				x += (4 << 3) >> 1 << 14;
				y += (cy << 3) >> 1 << 14;
				break;
			}

			case 1:
			{
				x -= (3 << 3) >> 1 << 14;
				y += (cy << 3) >> 1 << 14;
				break;
			}

			case 2:
			{
				x += (cx << 3) >> 1 << 14;
				y += ((cy << 3) - (1 << 2)) << 14;
				y += (2 << 3) >> 1 << 14;
				break;
			}

			case 3:
			{
				x += (cx << 3) >> 1 << 14;
				y -= (1 << 3) >> 1 << 14;
				break;
			}
		}

		// While hovering, the grab offset is captured, so e does not move this call. Later calls
		// reuse the stored offset.
		if (hover)
		{
			grabOffsetX = x - e.position.x;
			grabOffsetY = y - e.position.y;
		}

		x -= grabOffsetX;
		y -= grabOffsetY;

		e.position.x = x;
		e.position.y = y;

	}

	static int getUnitTemplate(int index, int cmd)
	{
		if (index < 0 || index >= unitTemplates.length / 15 || index * 15 + cmd >= unitTemplates.length)
		{
			return 0;
		}

		// Templates are 15 ints each, for example index 2 with cmd 6 reads entry 36. Out of range
		// returns 0.
		return unitTemplates[index * 15 + cmd];
	}

	private static int findFreeSlot()
	{
		for (int i = 0; i < animatedSprites.length; i++)
		{
			// values[0] == 0 marks a free slot. Returns -1 when every slot is in use.
			if (animatedSprites[i].values[0] == 0)
			{
				return i;
			}
		}
		return -1;
	}

	static void drawUnit(Graphics g, Entity e)
	{
		// The shift is temporary and is undone after drawing.
		e.position.x -= e.values[9];
		e.position.y -= e.values[10];

		switch (e.values[0])
		{
			default:
			{
				e.position.draw(g);
				break;
			}

			case 3:
			{
				// Type 3 is not drawn here
				break;
			}
		}

		e.position.x += e.values[9];
		e.position.y += e.values[10];
	}

	private static void spawnHitEffect(int idx, int x, int y, int parentX, int y0, int t, int h, int u, int u2)
	{
		// Only in game state 6, sub-state 0, against an 8 by 8 box.
		if (gameState == 6 && subState == 0 && rectsOverlap(x, y, parentX, y0, t, h, 8, 8))
		{
			Entity.setValue(player, animatedSprites[idx].values[15]);
		}
	}

}
