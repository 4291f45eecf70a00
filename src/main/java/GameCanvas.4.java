import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas. Holds the scene drawing entry point, the sprite draw queue and
// the entity-script engine that loads, steps and syncs scripted entries.
public final class GameCanvas extends Canvas implements Runnable {
	private static int gameState;
	static int subState;
	private static boolean dirty;
	private static boolean loaded = false;
	static SpriteSet[] spriteSheets;
	static SpriteSet[] tileSets;
	static Sprite[] sprites;
	private static short[] shortBuffer = new short[10];
	private static boolean running = true;
	private static boolean busy2 = false;
	private static boolean dirty2;
	private static int[] flagMasks = new int[] { 524288, 2, 512, 128, 512 };
	private static int[] altLimits = new int[] { 524288, 2, 512, 128, 256 };
	private static int dirtyCount;
	private static boolean active = false;
	private static int[] masks = new int[] { 524288, 2 };
	static boolean animating = false;
	private static boolean dirty3;
	private static Image logoImage;
	static Graphics screenGraphics;
	private static int bufferWidth;
	private static int bufferHeight;
	private static byte[] tileData;
	private static int dataOffset;
	private static short[] scriptOffsets;
	private static byte[] dataBuffer;
	private static SpriteSet[] blocks = new SpriteSet[40];
	private static int cursorX;
	private static Actor[] entities = new Actor[50];
	private static int actorCount;
	private static short[] animFrames;
	private static boolean[] boolFlags;
	private static short[] entryLengths;
	private static int[] indexTable;
	private static byte[] byteTable;
	private static int[] counters2;
	private static int[] entryEntityIndex;
	private static int[] entryPcs;
	private static int[] entryDx;
	private static int[] entryDy;
	private static boolean busy3 = false;
	private static boolean dataLoaded = false;
	private static int[][] levelConfigs = new int[][] {
			{ 0, 0, 0, 0, 130, 5, 1 }, { 0, 0, 0, 0, 130, 5, 1 },
			{ 0, 0, 0, 0, 80, 5, 0 }, { 0, 0, 0, 0, 80, 5, 1 } };
	private static boolean dirty4 = false;
	private static String resourceName;
	private static short[][] cellData = new short[19][];
	private static int drawFlags;
	private static byte colorG;
	private static int[] breakWidths = new int[100];
	private static byte[] byteBuffer2 = new byte[10];
	static int cameraX;
	static int cameraY;
	private static boolean cameraLocked = false;
	private static int frameCounter;
	private static int bonusTimer;
	static Actor[][][] backSprites;
	private static Actor[][][] effectSprites;
	private static Actor[][][] buildingMap;
	static Actor player;
	static Actor[] activeEntities;
	private static Actor[][][] backgroundEntities;
	private static int[][][] enemyPaths;
	private static int exitReason;
	private static int[] entryOffsets;
	private static byte[] entryCounts;
	private static int scriptPos;
	private static int currentLabel;
	private static int queueCount;
	private static boolean scriptRunning;
	static long frameDelta;
	
	/**
	 * Saving is allowed only in state 6 with no busy actors, no bonus timer running and dirty2
	 * clear.
	 */
	private static boolean canSave() {
		if (gameState != 6)
			return false;
		if (Actor.busyCount != 0)
			return false;
		if (bonusTimer != 0)
			return false;
		if (dirty2)
			return false;
		return true;
	}
	
	static void drawScene(Graphics g) {
		if (dirty) {
			clearScreen(0);
			drawBackground(g);
			g.setColor(0);
			g.fillRect(0, 160, 128, 0);
		}
		int topHeight = 0;
		if (spriteSheets[8] != null) {
			int[] bounds = getTileBounds(spriteSheets[8], 0);
			topHeight = bounds[3] - bounds[1];
		}
		// Flag 8 applies only to this menu draw and is cleared right after it.
		drawFlags = 8;
		tileSets[0].setPalette(0);
		int unusedIdx = 0;
		if (!Actor.showTips) {
			openMenu(g, tileSets, null, 15, 5, 0, 4, unusedIdx, 120, 160
					- (topHeight + unusedIdx), 0, 3);
		} else {
			nextRandom();
			// The start row is the random value modulo the row count minus 4.
			openMenu(g, tileSets, null, 17,
					0 + nextRandom() % (cellData[17].length - 4), unusedIdx, 8,
					unusedIdx, 112, 160 - (topHeight + unusedIdx), 0, 3);
		}
		drawFlags = 0;
		if (!Actor.showTips && !dirty3) {
			sprites[1].setX(128);
			sprites[1].setY(160);
			sprites[1].update();
			sprites[1].draw(g);
		}
		frameCounter = 0;
	}
	
	/**
	 * Matches keys against the altLimits sequence one step per call. A call that lacks the
	 * expected key resets progress to the start, and completing the sequence sets exitReason to 2.
	 */
	private static void advanceKeyMask(int keyMask) {
		if ((keyMask & altLimits[dirtyCount]) != 0) {
			dirtyCount++;
			if (dirtyCount < altLimits.length) {
				return;
			}
			exitReason = 2;
		}
		dirtyCount = 0;
	}
	
	private static void applySpecialKeys(int keys) {
		if (active) {
			if ((keys & 0x80) != 0) {
				player.attributes[7] = 200;
			}
		}
	}
	
	static void clearScreen(int color) {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	}
	
	private static void drawBackground(Graphics g) {
		g.drawImage(logoImage, 0, 0, 0);
	}
	
	private static void resetClip() {
		screenGraphics.setClip(0, 0, bufferWidth, bufferHeight);
	}
	
	private static void queueSprites(Actor[] sprs) {
		if (sprs != null) {
			for (int i = 0; i < sprs.length; i++) {
				queueSprite(sprs[i]);
			}
		}
	}
	
	/**
	 * Queue order follows this sequence: buildings, back sprites with attribute 6 set to 1,
	 * effects with attribute 4 set to 1, background entities with attribute 10 of 3 or 4, and
	 * active entities last.
	 */
	private static void queueVisibleSprites() {
		for (int i = 0; i < buildingMap.length; i++) {
			if (buildingMap[i] != null) {
				for (int j = 0; j < buildingMap[i].length; j++) {
					queueSprites(buildingMap[i][j]);
				}
			}
		}
		for (int i = 0; i < backSprites.length; i++) {
			if (backSprites[i] != null) {
				for (int j = 0; j < backSprites[i].length; j++) {
					if (backSprites[i][j] != null) {
						for (int k = 0; k < backSprites[i][j].length; k++) {
							if (backSprites[i][j][k] != null
									&& backSprites[i][j][k].attributes[6] == 1) {
								queueSprite(backSprites[i][j][k]);
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < effectSprites.length; i++) {
			if (effectSprites[i] != null) {
				for (int j = 0; j < effectSprites[i].length; j++) {
					if (effectSprites[i][j] != null) {
						for (int k = 0; k < effectSprites[i][j].length; k++) {
							if (effectSprites[i][j][k] != null
									&& effectSprites[i][j][k].attributes[4] == 1) {
								queueSprite(effectSprites[i][j][k]);
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < backgroundEntities.length; i++) {
			if (backgroundEntities[i] != null) {
				for (int j = 0; j < backgroundEntities[i].length; j++) {
					if (backgroundEntities[i][j] != null) {
						for (int k = 0; k < backgroundEntities[i][j].length; k++) {
							if (backgroundEntities[i][j][k] != null
									&& (backgroundEntities[i][j][k].attributes[10] == 3 || backgroundEntities[i][j][k].attributes[10] == 4)) {
								queueSprite(backgroundEntities[i][j][k]);
							}
						}
					}
				}
			}
		}
		queueSprites(activeEntities);
	}
	
	/**
	 * Null actors are ignored, and actors beyond the 50-slot queue are dropped without notice.
	 */
	private static void queueSprite(Actor sprite) {
		if (sprite != null && cursorX < entities.length) {
			entities[cursorX++] = sprite;
		}
	}
	
	/**
	 * Nulls the used slots so dropped actors are not kept alive by the queue.
	 */
	private static void clearQueue() {
		for (int i = 0; i < cursorX; i++) {
			entities[i] = null;
		}
		cursorX = 0;
	}
	
	/**
	 * Parses the script table: byte 0 is the script count, then each script has a 2-byte id and a
	 * 1-byte entry count, then all entries follow back to back. Each entry is a type byte and a
	 * flags byte, two more id bytes for types 2 and 3, a 2-byte keyframe count, then keyframes of
	 * a 2-byte time, a 1-byte opcode count and the opcodes. Offsets are held in a short, so the
	 * data must stay under 32768 bytes.
	 */
	private static void loadScript(byte[] script) {
		if (script != null) {
			tileData = script;
			short pos = 1;
			scriptOffsets = new short[dataOffset = script[0]];
			dataBuffer = new byte[dataOffset];
			actorCount = 0;
			for (int i = 0; i < dataOffset; i++) {
				scriptOffsets[i] = readShort(tileData, pos);
				short next = (short) (pos + 2);
				pos = (short) (next + 1);
				dataBuffer[i] = tileData[next];
				actorCount += dataBuffer[i];
			}
			animFrames = new short[actorCount];
			boolFlags = new boolean[actorCount];
			entryLengths = new short[actorCount];
			indexTable = new int[actorCount];
			byteTable = new byte[actorCount];
			counters2 = new int[actorCount];
			entryEntityIndex = new int[actorCount];
			entryPcs = new int[actorCount];
			entryDx = new int[actorCount];
			entryDy = new int[actorCount];
			for (int i = 0; i < actorCount; i++) {
				animFrames[i] = pos;
				byteTable[i] = tileData[pos++];
				counters2[i] = tileData[pos++];
				if (byteTable[i] == 2 || byteTable[i] == 3) {
					pos += 2;
				}
				int count = readShort(tileData, pos);
				pos += 2;
				for (int j = 0; j < count; j++) {
					pos += 2;
					int n = tileData[pos++];
					for (int k = 0; k < n; k++) {
						// skip each opcode's arguments to find the entry length
						byte op = tileData[pos++];
						// These argument sizes must match the ones stepEntry skips, or
						// entryLengths will end inside an entry and stepEntry will read the wrong
						// bytes as opcodes.
						switch (op) {
							case 11:
								pos += 4;
								break;
							case 12:
								pos += 4;
								break;
							case 13:
								pos += 5;
								break;
							case 21:
								pos += 4;
								break;
							case 22:
								pos += 2;
								break;
							case 23:
								pos += 4;
								break;
							case 24:
								pos += 4;
								break;
							case 31:
								pos += 4;
								break;
							case 32:
								pos += 2;
								break;
							case 34:
								pos += 4;
								break;
							case 35:
								pos += 6;
								break;
							case 36:
								pos += 8;
								break;
							case 37: {
								// rewrite the script id in place with its resolved index
								short value = readShort(script, pos);
								writeShort(script, pos, (short) findPathIndex(enemyPaths[getAnimFrame(2, 0, 0)], value));
								pos += 2;
								break;
							}
							case 38:
								pos += 4;
								break;
							case 39:
								pos += 6;
								break;
							case 41:
								pos += 4;
								break;
							case 42:
								pos++;
								break;
							case 43:
								pos += 4;
								break;
							case 44:
								pos += 4;
								break;
							case 100:
								pos += 6;
								break;
							default:
								break;
						}
					}
				}
				entryLengths[i] = (short) (pos - animFrames[i]);
			}
		}
	}
	
	/**
	 * The first entry byte is the type and the second is the flags, hence pc + 2. Type 2 binds to
	 * an already queued actor with the given id (-1 if none is queued), so actors must be queued
	 * before the entry starts. Type 3 queues a new actor built from blocks[id].
	 */
	private static void startEntry(int index, boolean flag) {
		if (index < actorCount && index > -1) {
			resetEntry(index);
			boolFlags[index] = true;
			int pc = animFrames[index];
			pc += 2;
			switch (byteTable[index]) {
				case 2: {
					short id = readShort(tileData, pc);
					pc += 2;
					int[] idx = entryEntityIndex;
					short target = id;
					int scan = 0;
					int found;
					while (true) {
						if (scan >= cursorX) {
							found = -1;
							break;
						}
						if (entities[scan] != null && entities[scan].id == target) {
							found = scan;
							break;
						}
						scan++;
					}
					idx[index]=found;
					if (entryEntityIndex[index] > -1) {
						Actor ent = entities[entryEntityIndex[index]];
						int idx2 = index;
						Actor ent2 = ent;
						if (ent.type == 1
								|| ent2.type == 2) {
							// Links the actor back to the entry that drives it.
							ent2.attributes[22] = idx2;
						}
					}
					break;
				}
				case 3:
					short id = readShort(tileData, pc);
					pc += 2;
					entryEntityIndex[index] = cursorX;
					queueSprite(new Actor(new Sprite(blocks[id], 0, 0, null), -1,
							-1, null));
					break;
				default:
					break;
			}
			// Skips the keyframe count, so entryPcs points at the first keyframe's time.
			pc += 2;
			entryPcs[index] = pc;
			// bit 1 of the entry flags: restart the entry when it ends
			if (flag) {
				counters2[index] |= 2;
			} else {
				counters2[index] &= -3;
			}
		}
		return;
	}
	
	private static void resetEntry(int index) {
		if (index < actorCount && index > -1) {
			boolFlags[index] = false;
			entryDx[index] = 0;
			entryDy[index] = 0;
			// A pc of -1 marks the entry as stopped, and stepEntry skips it.
			entryPcs[index] = -1;
			indexTable[index] = 0;
		}
	}
	
	private static void resetAllEntries() {
		for (int i = 0; i < actorCount; i++) {
			resetEntry(i);
		}
		return;
	}
	
	/**
	 * Advances one entry by frameDelta. Keyframe times in the data are multiplied by 90 to match
	 * frameDelta, and indexTable holds the time already consumed. One call may fire several
	 * keyframes if the delta covers them.
	 */
	private static void stepEntry(int index, int scriptIndex) {
		int now = (int) frameDelta;
		if (index < actorCount && index > -1) {
			if (entryPcs[index] > -1) {
				if (entryEntityIndex[index] > -1) {
					int elapsed = indexTable[index] + now;
					do {
						int pc = entryPcs[index];
						int limit = readShort(tileData, pc) * 90;
						pc += 2;
						if (elapsed >= limit) {
							indexTable[index] = limit;
							int count = tileData[pc++] & 0xff;
							for (int c = 0; c < count; c++) {
								int op = tileData[pc++] & 0xff;
								switch (op) {
									case 11:
										pc += 4;
										break;
									
									case 12:
										pc += 4;
										break;
									
									case 13:
										pc += 5;
										break;
									
									case 21: {
										// move to (coordinates are 18.14 fixed point)
										int x = (readShort(tileData,
												pc) << 14);
										pc += 2;
										int y = (readShort(tileData,
												pc) << 14);
										pc += 2;
										int px = entities[entryEntityIndex[index]].sprite.x
												>> 14;
										int py = entities[entryEntityIndex[index]].sprite.y
												>> 14;
										moveActor(entities[entryEntityIndex[index]],
												x, y);
										resolveCollision(entities[entryEntityIndex[index]],
												index, px,
												py,
												scriptIndex);
										break;
									}
									
									case 22: {
										// set animation
										short value = readShort(tileData, pc);
										pc += 2;
										Actor ent = entities[entryEntityIndex[index]];
										short v = value;
										Actor ent2 = ent;
										if (ent != null) {
											if (ent2.type == 0) {
												ent2.sprite.setAnimation(v);
											} else {
												if (ent2.type == 10) {
													releaseEntity(ent2);
													ent2.sprite.setAnimation(v);
													occupyEntity(ent2, false);
												} else {
													
													ent2.sprite.setAnimation(v);
												}
											}
										}
										break;
									}
									
									// Sets the restart bit, so the entry loops when it ends.
									case 23:
										pc += 4;
										counters2[index] |= 2;
										break;
									
									case 24:
										pc += 4;
										break;
									
									case 31:
										pc += 4;
										break;
									
									case 32:
										pc += 2;
										break;
									
									case 34:
										pc += 4;
										break;
									
									case 35:
										pc += 6;
										break;
									
									case 36:
										pc += 8;
										break;
									
									// Outside state 2 with subState not 1, the script is only
									// selected. Otherwise the interpreter position is saved and
									// restored around the call.
									case 37: {
										short script = readShort(tileData, pc);
										pc += 2;
										int owner = index;
										short s = script;
										int eq;
										if ((eq = (gameState == 2 ? 1 : 0)) ==
												0
												&&
												subState != 1) {
											selectScript(s);
											break;
										}
										int savedLabel = currentLabel;
										int savedPos = scriptPos;
										int savedQueue = queueCount;
										int off = entryOffsets[s];
										byte cnt = entryCounts[s];
										// In state 2 the script is selected only when it has no
										// opcode 117.
										if (eq != 0) {
											int slot;
											if ((slot = findOpcode(off,
													cnt,
													117)) < 0) {
												selectScript(s);
											}
										} else {
											// Runs the whole script at once. For a type 1 or 2
											// actor, the owner's animation is parked in the upper
											// 16 bits of counters2 with flag bit 2 set, and
											// syncEntry restores it afterwards.
											if (scriptRunning) {
												int slot = owner;
												if (owner > -1) {
													// remember the current animation in the upper bits
													counters2[slot] |= 4;
													Actor ent;
													if (entryEntityIndex[slot] != -1
															&& ((ent = entities[entryEntityIndex[slot]]).type == 1
															||
															ent.type == 2)) {
														counters2[slot] = insertBits(counters2[slot],
																-65536,
																ent.sprite.animation);
														Actor.pauseActor(ent);
													}
												}
												boolean done
														= selectScript(s);
												scriptRunning = true;
												for (; !done; done = stepScript()) ;
												markVisited(s);
												syncEntry(owner);
											} else {
												// If the script did not finish and contains opcode
												// 169, the new interpreter position is kept instead
												// of the saved one.
												if (!selectScript(s) &&
														findOpcode(off,
																cnt,
																169) >
																-1) {
													savedLabel
															= currentLabel;
													savedPos
															= scriptPos;
													savedQueue
															= queueCount;
												}
											}
										}
										currentLabel = savedLabel;
										scriptPos = savedPos;
										queueCount = savedQueue;
										if (eq == 0) {
											changeState(6, 1);
										}
										break;
									}
									
									case 38:
										pc += 4;
										break;
									
									case 39:
										pc += 6;
										break;
									
									case 41: {
										// set position
										short a1 = readShort(tileData, pc);
										pc += 2;
										short a2 = readShort(tileData, pc);
										pc += 2;
										Sprite pos
												= entities[entryEntityIndex[index]].sprite;
										short v2 = a2;
										short v1 = a1;
										Sprite ld = pos;
										if (pos != null) {
											ld.x = (v1 << 14);
											ld.y = (v2 << 14);
										}
										break;
									}
									
									case 42: {
										// set animation
										int value = tileData[pc++] & 0xff;
										entities[entryEntityIndex[index]]
												.sprite.setAnimation(value);
										break;
									}
									
									case 43:
										pc += 4;
										break;
									
									case 44:
										pc += 4;
										break;
									
									case 50:
										counters2[index] |= 2;
										break;
									
									case 100: {
										short a1 = readShort(tileData, pc);
										pc += 2;
										short a2 = readShort(tileData, pc);
										pc += 2;
										short a3 = readShort(tileData, pc);
										pc += 2;
										// The message is shown only when no script is running
										// synchronously.
										if (!scriptRunning) {
											busy3 = true;
											dataLoaded = false;
											showMessage(tileSets, 0, a1, a2, null, spriteSheets[6], a3);
										}
										break;
									}
									
									default:
										break;
								}
							}
							// Past the last keyframe, the entry restarts if flag bit 1 is set and
							// stops otherwise. Otherwise it looks ahead at the next keyframe to
							// work out the per-tick velocity used between keyframes.
							if (pc
									>= animFrames[index] + entryLengths[index]) {
								elapsed = 0;
								if ((counters2[index] & 2) != 0) {
									startEntry(index, true);
								} else {
									entryPcs[index] = -1;
								}
							} else {
								entryPcs[index] = pc;
								int prevLimit = indexTable[index];
								int nextLimit = readShort(tileData,
										pc) * 90;
								// Skips the 2-byte time and the opcode count. Only the first
								// opcode of the next keyframe decides the motion.
								pc += 3;
								int nextOp = tileData[pc++] & 0xff;
								switch (byteTable[index]) {
									case 1: {
										// camera pan, kept inside the map
										int tx = readShort(tileData, pc) << 14;
										pc += 2;
										int ty = readShort(tileData, pc) << 14;
										// Clamps the target so a 128 x 160 view stays inside the
										// map.
										if (tx < 0) {
											tx = 0;
										}
										
										if (tx + 2097152 >
												getMapPixelWidth() << 14) {
											// 128 x 16384
											tx = getMapPixelWidth() - 128 << 14;
										}
										
										if (ty < 0) {
											ty = 0;
										}
										
										if (ty + 2621440 >
												getMapPixelHeight() << 14) {
											// 160 x 16384
											ty = getMapPixelHeight() - 160 << 14;
										}
										
										// The +1 keeps the divisor above zero when both keyframes
										// share a time.
										entryDx[index] = (tx - cameraX) /
												(nextLimit - prevLimit + 1);
										entryDy[index] = (ty - cameraY) /
												(nextLimit - prevLimit + 1);
										break;
									}
									
									case 2:
										if (nextOp == 21) {
											int tx = (readShort(tileData,
													pc)
													<< 14);
											pc += 2;
											int ty = (readShort(tileData,
													pc)
													<< 14);
											Sprite pos
													= entities[entryEntityIndex[index]]
													.sprite;
											// A gap of one data time unit or less gives no
											// interpolation, so the actor jumps when the next
											// keyframe fires.
											if (nextLimit -
													prevLimit > 90) {
												entryDx[index] = (tx -
														pos.x) / (nextLimit - prevLimit);
												entryDy[index] = (ty -
														pos.y) / (nextLimit - prevLimit);
												break;
											}
											entryDx[index] = 0;
											entryDy[index] = 0;
										}
										break;
									
									case 3:
										if (nextOp == 41) {
											int tx = readShort(tileData, pc) << 14;
											pc += 2;
											int ty = (readShort(tileData, pc) << 14);
											Sprite pos =
													entities[entryEntityIndex[index]].sprite;
											entryDx[index] = (tx - pos.x) /
													(nextLimit - prevLimit +
															1);
											entryDy[index] = (ty - pos.y) /
													(nextLimit - prevLimit +
															1);
										}
										break;
									
									default:
										break;
								}
							}
						} else {
							// Between keyframes the entry moves only if flag bit 0 is set.
							// Velocity times the ticks since the last update gives the step, e.g.
							// dx 100 over 30 ticks moves by 3000.
							if ((counters2[index] & 1) != 0) {
								switch (byteTable[index]) {
									case 0:
										break;
									case 1: {
										int delta = elapsed - indexTable[index];
										cameraX += entryDx[index] * delta;
										cameraY += entryDy[index] * delta;
										break;
									}
									
									case 2:
									case 3: {
										Sprite pos = entities[entryEntityIndex[index]].sprite;
										Sprite ld = pos;
										int px = pos.x >> 14;
										int py = ld.y >> 14;
										int delta = elapsed - indexTable[index];
										int nx = ld.x + entryDx[index] * delta;
										int ny = ld.y + entryDy[index] * delta;
										moveActor(entities[entryEntityIndex[index]], nx, ny);
										indexTable[index] = elapsed;
										resolveCollision(entities[entryEntityIndex[index]],
												index, px, py, scriptIndex);
										// indexTable now equals elapsed, so the loop condition
										// ends the loop.
										continue;
									}
									default:
										continue;
								}
								indexTable[index] = elapsed;
							}
						}
					} while (entryPcs[index] >= 0 && elapsed > indexTable[index]);
					return;
				}
			}
		}
		return;
	}
	
	/**
	 * Linear search over script ids. Returns -1 when the id is absent.
	 */
	private static int findScriptIndex(int id) {
		for (int i = 0; i < dataOffset; i++) {
			if (scriptOffsets[i] == id) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * An entry's index is the sum of the entry counts of earlier scripts, e.g. counts {3, 2, 4}
	 * give script 2 a first entry of 5. Returns -1 when the index is out of range.
	 */
	private static int scriptOffset(int index) {
		if (index < dataOffset && index > -1) {
			int offset = 0;
			for (int i = 0; i < index; i++) {
				offset += dataBuffer[i];
			}
			return offset;
		}
		return -1;
	}
	
	/**
	 * Starts every entry of the script, keeping each entry's restart bit from the data, and steps
	 * it once so keyframes at time 0 fire at once. busy2 stays true only when a script starts.
	 */
	private static boolean startScript(int index) {
		busy2 = true;
		int first;
		if (index != -1 && (first = scriptOffset(index)) != -1) {
			for (int i = 0; i < dataBuffer[index]; i++) {
				startEntry(first + i, (counters2[first + i] & 2) != 0);
				stepEntry(first + i, index);
			}
			return true;
		}
		busy2 = false;
		return false;
	}
	
	/**
	 * Undoes the animation parking done for opcode 37: it clears flag bit 2 and restores the saved
	 * upper 16 bits as the animation of a type 1 or 2 actor.
	 */
	private static void syncEntry(int index) {
		if (index > -1) {
			if ((counters2[index] & 4) != 0) {
				counters2[index] &= -5;
				Actor ent;
				if (entryEntityIndex[index] != -1 &&
						((ent = entities[entryEntityIndex[index]]).type == 1
								|| ent.type == 2)) {
					ent.sprite.setAnimation(extractBits(counters2[index], -65536));
				}
			}
		}
	}
	
}
