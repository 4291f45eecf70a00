import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	private static int frameTicks;
	private static boolean suspended;
	private static short[] msKeyMap = new short[10];
	private static boolean mbIsRunning = true;
	private static int[] groupFlags = {524288, 2, 512, 128, 512};
	private static int[] primaryGroupFlags = {524288, 2};
	static boolean mbReplay = false;
	private static int[] valueTable;
	private static int[] indexTable;
	private static int cursorX;
	private static int cursorY;
	private static int cursorMode;
	private static byte[] playerDataBuffer = new byte[10];
	private static byte bufferIndex;
	private static byte[] resumeStateBuffer = new byte[10];
	static int levelIndex;
	private static Entity pendingEntity = null;
	private static byte[][] cornerEnemyGroups = null;
	private static byte[][][] slotData = new byte[3][1][16];
	private static Entity selectedEntity;
	static boolean dirtyFlag;
	private static int[] pathNodes;
	private static int pathIndex;
	private static boolean nextWeaponPending;
	static Entity[][][] entityGrid;
	private static Entity[][][] backgroundGrid;
	static Entity player;
	static int playerIndex;
	static int[][] levelTables;
	static Entity focusEntity;
	static int entityCount;
	static Entity[] activeEntities;
	private static int cycleIndex;
	private static Entity[] candidates;
	private static Entity lastTarget;
	private static int candidateCount;
	private static int[] directionTargetCounts;
	static int hiddenTargetCount;
	static int facing;
	private static int lastFacing;
	private static Entity bestTarget;
	private static byte[][] cellKeys;
	/**
	 * Slots: [0] is a millisecond timer shared by fire rate and reload, [1] the equipped weapon
	 * row or -1, [2] the special charge in ms (0 to 2800), [4] the value saved first in a slot.
	 */
	static int[] buttonTargets;
	static boolean eventFlag;
	static boolean eventDone;
	static boolean eventPending;
	static boolean eventRepeat;
	/**
	 * Weapon meter in 14-bit fixed point: [0] level, [4] its floor, [3] its cap, [1] rise per
	 * shot, [2] fall per ms. [6] is the sweep position up to 16384, [8] the sweep speed, [7] the
	 * sweep direction ±1 and [5] the sweep mode.
	 */
	private static int[] animState;
	private static int[] aimOffset;
	private static int[] dropTable;
	private static GameCanvas instance;
	private static Thread gameThread;
	static long timeSinceLastFrame;
	static int pressedKeys;
	static int heldKeys;

	static void collectTargets(Entity seeker) {
		candidateCount = 0;
		for (int i = 0; i < directionTargetCounts.length; i++) {
			directionTargetCounts[i] = 0;
		}
		hiddenTargetCount = 0;
		int seekerX = seeker.sprite.x;
		int seekerY = seeker.sprite.y;
		Entity[] targets = activeEntities;
		int count = entityCount;
		int maxDist = 10000;
		int yOffset = 0;
		int facingOnly = 0;
		int weaponKind = 0;
		int weapon;
		if ((weapon = buttonTargets[1]) != -1) {
			maxDist = getCell(weapon, 11);
			yOffset = getCell(weapon, 23);
			// Ranges below 10000 are raised to 10000, so no weapon reaches less far than the
			// default.
			if (maxDist < 10000) {
				maxDist = 10000;
			}
			facingOnly = getCell(weapon, 1);
			weaponKind = getCell(weapon, 21);
		}
		for (int i = 0; i < count; i++) {
			if (targets[i] != null && (targets[i].type == 3 && targets[i].data[12] < 100 && targets[i].data[12] != 17
					&& targets[i].data[10] != 3 && targets[i].data[10] != 4 && targets[i].data[10] != 5
					|| targets[i].type == 9 && targets[i].data[4] == 0 && targets[i].data[5] > 0 && getUnitTemplate(targets[i].data[0], 9) > 0)) {
				// snap to the centre of the target's 8-pixel cell
				int targetX = ((targets[i].sprite.x >> 14) / 8 << 3) + 4 << 14;
				int targetY = ((targets[i].sprite.y >> 14) / 8 << 3) + 4 << 14;
				if (targets[i].type == 9) {
					int w = getUnitTemplate(targets[i].data[0], 6);
					int h = getUnitTemplate(targets[i].data[0], 7);
					// Object size is in 8-pixel cells. w = 3 moves the point by half the object,
					// 12 pixels.
					targetX += w << 3 >> 1 << 14;
					targetY += h << 3 >> 1 << 14;
				}
				int mask = getDirectionMask(seekerX, seekerY, targetX, targetY);
				int next;
				// Only the facing sector and its two neighbours, wrapping 7 to 0, are measured.
				// Targets in other sectors are only counted.
				if ((next = facing + 1) >= 8) {
					next = 0;
				}
				int prev;
				if ((prev = facing - 1) < 0) {
					prev = 7;
				}
				for (int dir = 0; dir < 8; dir++) {
					if (isDirectionInMask(dir, mask)) {
						directionTargetCounts[dir]++;
						if (dir != facing && dir != next && dir != prev) {
							hiddenTargetCount++;
						} else {
							targets[i].distance = distanceSquared(seekerX >> 14, (seekerY >> 14) + yOffset, targetX >> 14, targetY >> 14);
							boolean selectable = true;
							if (facingOnly == 1 && dir != facing && targets[i].distance >= 1024
									|| targets[i].type == 9 && targets[i].distance <= 576 && weaponKind != 4 || targets[i].distance >= maxDist) {
								selectable = false;
							}
							// take the target out of the map so it does not block its own line of sight
							if (targets[i].type < 9) {
								setOccupancy(targets[i], 1, false);
							} else {
								clearObjectOccupancy(targets[i]);
							}
							if (selectable && !isLineBlocked(seekerX, seekerY, targetX, targetY, null, false, 129)) {
								// Candidates beyond the array size are dropped, but their distance
								// is still scaled.
								if (candidateCount < candidates.length) {
									candidates[candidateCount++] = targets[i];
								}
								// prefer targets straight ahead and objects
								if (dir == facing) {
									// Both cuts can apply, so an object straight ahead sorts at a
									// sixteenth of its distance. The sort uses these altered
									// values.
									targets[i].distance >>= 2;
								}
								if (targets[i].type == 9) {
									targets[i].distance >>= 2;
								}
							}
							// Restored whether or not the target was selectable, so the map is
							// left as it was before the scan.
							if (targets[i].type < 9) {
								setOccupancy(targets[i], 0, false);
							} else {
								setObjectOccupancy(targets[i], false);
							}
						}
					}
				}
			}
		}
		if (candidateCount > 0) {
			sortTargets(candidates, 0, candidateCount - 1);
		}
		// The target shown is the one chosen by findNearestTarget, not the first sorted candidate.
		setLastTarget(bestTarget);
	}

	static void findNearestTarget(Entity player, int buttonDir, boolean buttonHeld, boolean activeActionIsFire) {
		// Facing is only updated below, so the cycle resets on the call after it changes.
		if (lastFacing != facing) {
			lastFacing = facing;
			cycleIndex = 0;
		}

		if (!buttonHeld) {
			facing = flagsToDirection(buttonDir);
		}

		// Find closest target in the pressed direction
		Entity[] targets = activeEntities;
		bestTarget = null;
		int minDist = 0;
		int len = entityCount;

		for (int i = 0; i < len; i++) {
			Entity e;
			if ((e = targets[i]) != null && (e.type == 3 && e.data[12] < 100 && e.data[12] != 17 && e.data[10] != 3
					&& e.data[10] != 4 && e.data[10] != 5
					|| e.type == 9 && e.data[4] == 0 && e.data[5] > 0 && getUnitTemplate(e.data[0], 9) > 0)) {
				int selfX = player.sprite.x >> 14;
				int selfY = player.sprite.y >> 14;
				int offX = (e.sprite.x >> 14) - selfX;
				// Flipped so that positive means up.
				int offY = selfY - (e.sprite.y >> 14);

				// 1 = up, then clockwise to 8 = up-left; 0 when out of range
				int dir;
				if (offX <= 60 && offY <= 60 && offX >= -60 && offY >= -60) {
					if (offX >= 0 && offY > 0) {
						// A side more than twice the other gives a straight direction, otherwise
						// the diagonal. offX 10, offY 3 gives 3; offX 10, offY 6 gives 2. A target
						// on the same pixel falls into the next branch as 4.
						dir = offX >= offY ? offX > offY << 1 ? 3 : 2 : offY > offX << 1 ? 1 : 2;
					} else if (offX >= 0 && offY <= 0) {
						int down = -offY;
						dir = offX >= down ? offX > down << 1 ? 3 : 4 : down > offX << 1 ? 5 : 4;
					} else if (offX < 0 && offY > 0) {
						int left = -offX;
						dir = left >= offY ? left > offY << 1 ? 7 : 8 : offY > left << 1 ? 1 : 8;
					} else if (offX < 0 && offY <= 0) {
						int left = -offX;
						int down = -offY;
						dir = left > down ? left > down << 1 ? 7 : 6 : down > left << 1 ? 5 : 6;
					} else {
						dir = 0;
					}
				} else {
					dir = 0;
				}

				// key flags that select each direction
				int testDir = -1;
				switch (dir) {
					case 1: testDir = 1038; break;
					case 2: testDir = 9292; break;
					case 3: testDir = 8776; break;
					case 4: testDir = 11072; break;
					case 5: testDir = 2944; break;
					case 6: testDir = 6544; break;
					case 7: testDir = 4242; break;
					case 8: testDir = 5142; break;
					default: break;
				}
				if (testDir != -1 && (testDir & buttonDir) != 0) {
					int dist = (player.sprite.x >> 14) - (e.sprite.x >> 14);
					dist *= dist;
					dist += ((player.sprite.y >> 14) - (e.sprite.y >> 14)) * ((player.sprite.y >> 14) - (e.sprite.y >> 14));
					if (minDist == 0) {
						bestTarget = e;
						minDist = dist;
					} else if (dist < minDist) {
						minDist = dist;
						bestTarget = e;
					}
				}
			}
		}

		setLastTarget(bestTarget);

		// weapon meter
		if (buttonTargets[1] != -1) {
			int elapsed = (int) timeSinceLastFrame;
			// Sinks by the fall rate per elapsed ms, but never below the floor.
			animState[0] -= animState[2] * elapsed;
			if (animState[0] < animState[4]) {
				animState[0] = animState[4];
			}

			switch (animState[5]) {
				case 1:
					// Speed grows by 13104 per second before it moves the position. A 50 ms frame
					// adds 655.
					animState[8] += elapsed * 13104 / 1000;
					animState[6] += animState[8] * elapsed / 1000;
					// 16384 is a full sweep. Mode 1 jumps back to 0 at the low speed 1638.
					if (animState[6] >= 16384) {
						animState[6] = 0;
						animState[8] = 1638;
					}
					break;

				case 2:
					// Mode 2 speeds up below 8192 and slows above it, never drops under 1638, and
					// reverses at either end.
					if (animState[6] < 8192) {
						animState[8] += elapsed * 13104 / 1000 * animState[7];
					} else {
						animState[8] -= elapsed * 13104 / 1000 * animState[7];
					}
					if (animState[8] < 1638) {
						animState[8] = 1638;
					}
					animState[6] += animState[8] * elapsed / 1000 * animState[7];
					if (animState[7] > 0) {
						if (animState[6] >= 16384) {
							animState[7] = -1;
							animState[8] = 1638;
						}
					} else {
						if (animState[6] <= 0) {
							animState[7] = 1;
							animState[8] = 1638;
						}
					}
					break;

				default:
					break;
			}

			if (activeActionIsFire) {
				fireWeapon(true);
			}
		}

		// Key 0x40000 wins; a reload is only checked without it.
		if ((heldKeys & 0x40000) != 0) {
			buildPathList();
		} else if ((heldKeys & 1) != 0) {
			checkReload();
		}

		// cycle through the collected targets
		if ((heldKeys & 0x10000) != 0) {
			cycleIndex++;
			if (cycleIndex >= candidateCount) {
				cycleIndex = 0;
			}
		}

		// Keeps the index valid after the candidate list shrinks. An empty list gives 0.
		if (cycleIndex >= candidateCount) {
			cycleIndex = (candidateCount == 0 ? 0 : candidateCount - 1);
		}
	}

	/**
	 * Layout is a 2-byte value followed by every cellKeys row back to back. Returns the offset
	 * after the data, or 0 when reading an unused slot. Row lengths must match between write and
	 * read.
	 */
	private static int transferSlotData(byte[] buffer, int offset, boolean bWrite) {
		// an unused slot holds nothing to read
		if (buffer[offset] == 0 && !bWrite) {
			return 0;
		}

		if (bWrite) {
			writeShort(buffer, offset, (short) buttonTargets[4]);
			offset += 2;

			for (int i = 0; i < cellKeys.length; i++) {
				System.arraycopy(cellKeys[i], 0, buffer, offset, cellKeys[i].length);
				offset += cellKeys[i].length;
			}
		} else {
			// Masked so the value is read as unsigned, 0 to 65535.
			buttonTargets[4] = readShort(buffer, offset) & 0xffff;
			offset += 2;

			for (int i = 0; i < cellKeys.length; i++) {
				System.arraycopy(buffer, offset, cellKeys[i], 0, cellKeys[i].length);
				offset += cellKeys[i].length;
			}
		}

		return offset;
	}

	static int slotDelay(int slot) {
		int time = 0;
		if (slot >= 0) {
			// Cell 0 times 60, so 5 gives 300. A negative slot gives 0.
			time = getCell(slot, 0) * 60;
		}

		return time;
	}

	static void updateReload() {
		if (eventDone) {
			// Ammo is topped up only once the shared timer reaches 0 or below.
			if (buttonTargets[0] > 0) {
				buttonTargets[0] -= (int) timeSinceLastFrame;
				return;
			}

			int type = getCell(buttonTargets[1], 12);
			int maxAmmo = getCell(buttonTargets[1], 13);
			int oldAmmo = cellKeys[playerIndex][buttonTargets[1]];
			// Asks for the shortfall to full and adds whatever consumeItems returns.
			int consume = consumeItems(type, maxAmmo - oldAmmo, playerIndex, -1);

			cellKeys[playerIndex][buttonTargets[1]] += consume;
			eventDone = false;
			dirtyFlag = true;
		}
	}

	private static void checkReload() {
		if (buttonTargets[1] != -1) {
			int maxAmmo = getCell(buttonTargets[1], 13);
			int type;

			// A reload starts only for a weapon with an ammo item (cell 12 not -1) that is not
			// full and whose item is in stock.
			if ((type = getCell(buttonTargets[1], 12)) != -1 && cellKeys[playerIndex][buttonTargets[1]] != maxAmmo && countItemType(type, playerIndex) > 0) {
				eventDone = true;
				eventPending = true;
			}
		}
	}

	/**
	 * Frame durations summed, times 62, less 10% rounded down. Durations 3, 3, 4 give 620 - 62 =
	 * 558.
	 */
	static int computeLoad(Entity e) {
		int driveId = e.sprite.animation.frameCount(e.sprite.animationId);
		int capacity = 0;
		for (int i = 0; i < driveId; i++) {
			capacity += e.sprite.animation.frameDuration(e.sprite.animationId, i) * 62;
		}

		return capacity - (capacity * 10 / 100);
	}

	static void setEntityFrame(Entity e) {
		int capacity = computeLoad(e);
		int total = 0;
		int weight = capacity - buttonTargets[0];

		int driveId = e.sprite.animation.frameCount(e.sprite.animationId);
		for (int i = 0; i < driveId; i++) {
			total += e.sprite.animation.frameDuration(e.sprite.animationId, i) * 62;
			// Leaves frame at the last index whose running total stays below weight. If the first
			// frame already reaches it, frame is unchanged.
			if (total >= weight) {
				break;
			}
			e.sprite.frame = i;
		}
	}

	private static int nextAvailableWeapon() {
		int weapon = buttonTargets[1];
		int total = dropTable.length / 28;
		int c = 0;
		int item;
		do {
			// Starts after the current row and wraps to 0. From -1 the first row tried is 0.
			weapon = weapon + 1 >= total ? 0 : weapon + 1;
			item = getCell(weapon, 18);
			c++;
		} while (item != -1 && (countItemType(item, playerIndex) <= 0 || !canUseWeapon(player, weapon)) && c < total);
		if (c > total) {
			return -1;
		} else {
			return weapon;
		}
	}

	static void switchWeapon() {
		int newWeapon = nextAvailableWeapon();

		// a specific weapon was requested by its item id
		if (nextWeaponPending) {
			// Replaces the cycled choice with the row whose cell 18 equals the requested id, or -1
			// if none matches.
			int idWanted = pathNodes[pathIndex];
			newWeapon = -1;
			int total = dropTable.length / 28;
			for (int i = 0; i < total; i++) {
				int cWpn = getCell(i, 18);
				if (cWpn == idWanted) {
					newWeapon = i;
					break;
				}
			}

			nextWeaponPending = false;
		}

		equipWeapon(newWeapon);
		Entity.updateEquipment(player);
		System.out.println("NEXT WEAPON (" + newWeapon + ")");
		eventRepeat = false;
	}

	private static boolean canUseWeapon(Entity e, int weaponDropIdx) {
		return isSlotAllowed(e, getCell(weaponDropIdx, 18));
	}

	private static void equipWeapon(int newWeapon) {
		// Keeps the current weapon when the new row is not allowed or lies past the table.
		if (canUseWeapon(player, newWeapon) && newWeapon < dropTable.length / 28) {
			buttonTargets[1] = newWeapon;
			buttonTargets[0] = 0;

			// reset the weapon meter
			if (buttonTargets[1] >= 0) {
				animState[0] = getCell(buttonTargets[1], 7) << 14;
				animState[4] = animState[0];
				animState[3] = getCell(buttonTargets[1], 8) << 14;
				animState[1] = getCell(buttonTargets[1], 9) << 14;
				// Spreads the cap-to-floor range over cell 10 milliseconds. Cell 7 = 1, cell 8 = 5
				// and cell 10 = 2000 give 65536 / 2000 = 32 per ms. A zero in cell 10 throws
				// ArithmeticException.
				animState[2] = (animState[3] - animState[4]) / getCell(buttonTargets[1], 10);
				animState[6] = 0;
				animState[8] = 1638;
				animState[7] = 1;
			}

			player.data[28] = buttonTargets[1];
		}
	}

	static void setReloadTimer(int timer) {
		buttonTargets[0] = timer;
	}

	private static void resetWeapon() {
		buttonTargets[1] = -1;
		equipWeapon(nextAvailableWeapon());
	}

	static int getWeaponDamage(int weaponDropIdx) {
		int dmg = getCell(weaponDropIdx, 5);
		int dmgRand = getCell(weaponDropIdx, 6);
		if (dmgRand > 0) {
			// Adds 0 to dmgRand - 1 when nextRandom is non-negative.
			dmg += nextRandom() % dmgRand;
		}

		return dmg;
	}

	static void applyTargetEffect(Entity source, Entity target, int weaponDropIdx) {
		if (target != null) {
			int targetX = target.sprite.x >> 14;
			int targetY = target.sprite.y >> 14;
			int sourceX = source.sprite.x >> 14;
			int sourceY = source.sprite.y >> 14;

			// objects are measured from their edge nearest to the source
			if (target.type == 9) {
				int w = getUnitTemplate(target.data[0], 6) << 3;
				int h = getUnitTemplate(target.data[0], 7) << 3;

				if (sourceX > targetX) {
					targetX += w;
				}
				if (sourceY > targetY) {
					targetY += h;
				}
			}

			if (distanceSquared(targetX, targetY, sourceX, sourceY) <= getCell(weaponDropIdx, 11)) {
				switch (target.type) {
					case 3:
						if (target.data[12] != 15 && target.data[12] != 14 && target.data[12] < 100) {
							Entity.applyHit(target);
							return;
						}
						break;

					case 9:
						Entity.activateObject(target.data[5], target);
						break;

					default:
						break;
				}
			}
		}
	}

	static boolean isSpecialReady() {
		if (buttonTargets[2] < 2800) {
			return false;
		}

		return true;
	}

	static void updateCharge() {
		// Charge drains at the same ms rate when the fire keys are up or controlMode is not 9. It
		// is clamped to 0..2800, so a full charge takes 2800 ms.
		if ((pressedKeys & 0x4020) == 0 || Entity.controlMode != 9) {
			buttonTargets[2] -= (int) timeSinceLastFrame;

			if (buttonTargets[2] < 0) {
				buttonTargets[2] = 0;
			}

			return;
		}

		// charging while the fire key is pressed
		buttonTargets[2] += (int) timeSinceLastFrame;

		if (buttonTargets[2] > 2800) {
			buttonTargets[2] = 2800;
		}
	}

	static void fireWeapon(boolean button) {
		int type = getCell(buttonTargets[1], 12);

		// Cleared on every call, so it is true only on a frame that fired.
		eventFlag = false;

		// Limit ROF
		if (buttonTargets[0] > 0) {
			buttonTargets[0] -= (int) timeSinceLastFrame;
			return;
		}

		// The fire timer above counts down even when button is false.
		if (!button) {
			return;
		}

		int bit = heldKeys;
		if (getCell(buttonTargets[1], 2) == 1) {
			bit |= pressedKeys;
		}

		// Fire weapon
		if ((bit & 0x4020) != 0) {
			// Weapons without an ammo item still need a positive count, but they never use it up.
			int ammo = cellKeys[playerIndex][buttonTargets[1]];
			// A non-null focusEntity blocks firing without starting a reload.
			if (ammo <= 0 || focusEntity != null) {
				if (focusEntity == null) {
					checkReload();
				}
				return;
			}

			eventFlag = true;
			int ROF = getCell(buttonTargets[1], 3);
			buttonTargets[0] = ROF;

			// Deduct ammo
			if (type != -1) {
				cellKeys[playerIndex][buttonTargets[1]]--;
				dirtyFlag = true;
			}

			Entity target = bestTarget;
			int weapon = buttonTargets[1];
			int kind = getCell(weapon, 21);
			int projectile = getCell(weapon, 20);
			Entity.hitConfirmed = false;
			if (target != null) {
				int reaction;
				// Targets whose node value 10 is 4 or 6 turn to face the player and take action
				// 18, unless they are in one of the listed states.
				if (target.type == 3 && ((reaction = getNodeValue(target.data[0], 10)) == 4 || reaction == 6) && target.data[12] != 7
						&& target.data[12] != 12 && target.data[12] != 8 && target.data[12] != 13 && target.data[12] != 19
						&& target.data[12] != 18) {
					Entity.turnTowards(target, player.sprite.x, player.sprite.y, 0);
					Entity.setAction(target, 18);
					Entity.resetAnimation(target);
				}
				switch (kind) {
					case 4:
						applyTargetEffect(player, target, weapon);
						break;
					default:
						// Computed once and reused by later shots. It is applied negated.
						if (aimOffset == null) {
							computeAimOffset(target, player);
						}
						int[] offset = aimOffset;
						launchProjectile(player, target, -offset[0], -offset[1], weapon, projectile);
						break;
				}
			} else {
				switch (kind) {
					// Kind 4 with no target fires nothing, though the ammo and the fire timer are
					// already spent.
					case 4:
						break;
					default:
						launchProjectile(player, null, 0, 0, weapon, projectile);
						break;
				}
			}

			// advance the weapon meter
			animState[0] += animState[1];
			if (animState[0] >= animState[3]) {
				animState[0] = animState[3];
			}

			// Sound
			int sound = getCell(buttonTargets[1], 16);
			queueSound(sound, 1);
		}
	}

	private static void setLastTarget(Entity e) {
		// The meter resets only when the target changes. A null target leaves the meter as it is.
		if (lastTarget != e) {
			lastTarget = e;
			if (e != null) {
				// Reset display
				if (e.type == 3) {
					animState[5] = getNodeValue(e.data[0], 21);
				} else {
					animState[5] = 0;
				}

				animState[6] = 0;
				animState[8] = 1638;
				animState[7] = 1;
			}
		}
	}
}
