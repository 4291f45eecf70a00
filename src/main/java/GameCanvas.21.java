import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Each object in dropTable takes this many consecutive ints, so object i starts at i * 28.
	 */
	private static final int FLD_ATTR_COUNT = 28;
	static final int FLD_TEMPLATE_ID = 18;
	static final int FLD_IS_ALLY = 21;

	private static int gameState;
	static int frameCounter;
	private static boolean pendingStateSave;
	private static boolean input_locked = false;
	static Sprite[] spriteSheets;
	private static int needItemProcess_state;
	private static int[] s_gainedEXP = new int[]	{0x80000, 0x02, 0x200, 0x80, 0x200};
	private static int[] s_maxEXP = new int[]		{0x80000, 0x02, 0x200, 0x80, 0x100};
	private static int itemArgValue;
	static Graphics screenGraphics;
	private static byte[] dataBuffer;
	private static Sprite[] blocks = new Sprite[40];
	private static int[] selectedItems;
	private static byte[] recordBuffer = new byte[1];
	private static boolean debugMode = false;
	private static byte[][] levelData;
	private static int s_waveTimer;
	private static int moveStep;
	// ASCII '0'-'9' and 'a'-'f'
	private static byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
	static short[][] animationTable;
	private static int[][] s_reverseSceneInstanceRemap = null;
	static int VFXCount;
	private static int[][] mapGrid;
	private static Entity[][][] buildingMap;
	static Entity player;
	static int currentMap;
	private static short[] animFrames;
	private static int encounterIndex;
	static int checkpoint;
	static int difficulty2;
	private static byte[] saveSlots;
	static boolean bloodDisabled;
	private static boolean[] entryFlags;
	private static long[] timers;
	private static Entity itemHolder;
	private static short[] animFrames2;
	private static byte[] saveData;
	private static byte gateLevel;
	static int coins;
	static int facing;
	static Entity[] animatedSprites;
	static int[] edgeState;
	private static Entity activeUnit2;
	private static int attackStep;
	private static int menuType;
	private static byte[][][] mapData;
	private static int[] dropTable;
	private static GameCanvas instance;
	private static Thread gameThread;
	private static boolean wasPaused2;
	private static boolean isPaused;
	private static int[] scores;
	static int pressedKeys;
	static int heldKeys;
	private static int keyState;
	private static int inputBlocked;
	private static int keysReleased;
	private static int keysHeld;
	private static int keyStatePrev;

	/**
	 * Launches a projectile from proj toward entity, or toward a point set by facing when entity
	 * is null. Gives up silently if findFreeSlot returns -1. Positions here are fixed point with
	 * 14 fractional bits.
	 */
	private static void launchSprite(Entity proj, Entity entity, int targetX, int targetY, int flags, int s) {
		int spriteId;
		if((spriteId = findFreeSlot()) == -1) {
			return;
		}

		// flags is used as an object row index into dropTable, not as a bit mask.
		int it = getCell(flags, FLD_IS_ALLY);

		animatedSprites[spriteId].anim.setSprite(spriteSheets[13]);
		animatedSprites[spriteId].anim.setAnimation(8);
		animatedSprites[spriteId].params[1] = 0;
		animatedSprites[spriteId].params[0] = 3;

		int src_x, src_y, dst_x, dst_y;
		dst_x = src_x = proj.anim.x;
		dst_y = src_y = proj.anim.y;

		edgeState[0] = targetX;
		edgeState[1] = targetY;
		edgeState[3] = 1;
		
		if(entity != null) {
			switch(entity.type) {
				case 3:
					// Snaps to the centre of the 8-pixel cell: pixel x 37 gives 37 / 8 = 4, then 4
					// * 8 + 4 = 36.
					dst_x = (((entity.anim.x >> 14) / 8) << 3) + 4;
					dst_x <<= 14;
					dst_y = (((entity.anim.y >> 14) / 8) << 3) + 4;
					dst_y <<= 14;
					entity.params[16] |= 0x80;
					break;
					
				case 9 :
					// Columns 6 and 7 are read as width and height in 8-pixel units. The target
					// becomes the centre of that rectangle.
					int scaleX = getSpriteY(entity.params[0], 6), newWidth = (scaleX << 3) << 14;
			   		int scaleY = getSpriteY(entity.params[0], 7), newHeight = (scaleY << 3) << 14;
					dst_x = entity.anim.x + (newWidth >> 1);
					dst_y = entity.anim.y + (newHeight >> 1);
					targetY = (newHeight >> 1) >> 14;
					break;
			}
		}
		else {
			// Facing 2 and 6 leave dst_x at the source, and 0 and 4 leave dst_y there. 16 << 17
			// equals 128 pixels in fixed point.
			switch(facing) {
				case 0:
				case 1:
				case 7:
					dst_x = proj.anim.x + (16 << 17);
					break;
				case 3:
				case 4:
				case 5:
					dst_x = proj.anim.x - (16 << 17);
					break;
			}
	
			switch(facing) {
				case 1:
				case 2:
				case 3:
					dst_y = proj.anim.y - (20 << 17);
					break;
				case 5:
				case 6:
				case 7:
					dst_y = proj.anim.y + (20 << 17);
					break;
			}
		}
	
		getSpriteRect(proj.anim);
		// Entity.targetBelow is assigned before getAnchorPoint runs and is cleared on every launch
		// without a target.
		if(entity != null && proj.anim.y < entity.anim.y) {
			Entity.targetBelow = true;
		}
		else {
			Entity.targetBelow = false;
		}

	
		int[] spriteXY = Entity.getAnchorPoint(proj, false, true);

		int p_x = spriteXY[0], p_y = spriteXY[1];
		if(entity == null) {
			// With no target, the start and end heights are the same, so params[12] comes out as
			// 0.
			targetY = p_y;
		}
	
		switch(it) {
			case 5:
				animatedSprites[spriteId].anim.setAnimation(13 + facing);
				animatedSprites[spriteId].params[8] = 500;
				startMoveTo(animatedSprites[spriteId], 800);
				break;
        
			case 7:
				animatedSprites[spriteId].anim.setAnimation(21);
				animatedSprites[spriteId].params[8] = 700;
				break;
        
			default:
				animatedSprites[spriteId].params[8] = 2000;
				break;
		}
	
		int[] distance = computeDirection(src_x, src_y, dst_x, dst_y, false);
	
		animatedSprites[spriteId].params[6] = distance[0];
		animatedSprites[spriteId].params[7] = distance[1];
	
		int maxDistance = Math.max(absValue(dst_x - src_x), absValue(dst_y - src_y));
	
		// Travel time uses params[8] as the speed. For example, 100 px (100 << 14) at speed 2000
		// gives (1638400 / 2000) * 1000 >> 14 = 49.
		int time = (maxDistance / animatedSprites[spriteId].params[8]) * 1000 >> 14;
	
		// The + 1 keeps the divisions below from dividing by zero when source and destination
		// coincide.
		int duration = time + 1;
	
		// Per-step increments that reach targetX and targetY after duration steps, in fixed point.
		animatedSprites[spriteId].params[11] = ((targetX - p_x) << 14) / duration;
		animatedSprites[spriteId].params[9] = p_x << 14;
	
		animatedSprites[spriteId].params[12] = ((targetY - p_y) << 14) / duration;
		animatedSprites[spriteId].params[10] = p_y << 14;
	
		animatedSprites[spriteId].anim.x = src_x;
		animatedSprites[spriteId].anim.y = src_y;
	
		// Offset between the sprite position and the anchor track, kept so the sprite can follow
		// the track.
		animatedSprites[spriteId].params[4] = src_x - animatedSprites[spriteId].params[9];
		animatedSprites[spriteId].params[5] = src_y - animatedSprites[spriteId].params[10];
	
		// bytes 0..2 hold flags, s and p_y
		animatedSprites[spriteId].params[15] = 0;
		animatedSprites[spriteId].params[15] = insertBits(animatedSprites[spriteId].params[15], 0xff, flags);
		animatedSprites[spriteId].params[15] = insertBits(animatedSprites[spriteId].params[15], 0xff00, s);
		animatedSprites[spriteId].params[15] = insertBits(animatedSprites[spriteId].params[15], 0xff0000, p_y);
	
		// Bit 31 is set on every launch. Bit 30 is set only when the launcher is the player.
		animatedSprites[spriteId].params[15] |= 0x80000000;
		if(proj == GameCanvas.player)
			animatedSprites[spriteId].params[15] |= 0x40000000;
    
		animatedSprites[spriteId].params[16] = 0x0;
		animatedSprites[spriteId].params[14] = -1;
	}
  
	private static boolean canSpriteAttack(int spriteId, Entity entity, int flags) {
		boolean result = false;
		int eid = getCell(flags, FLD_IS_ALLY);
		switch(eid) {
			case 5:
				if((entity.type == 1 && entity.params[10] < 0) || entity.type == 0)
					break;

				centerOn(entity.anim.x >> 14, entity.anim.y >> 14);
				result = true;
				break;
        
			default:
				switch(entity.type) {
					case 3:
						// Object types other than 3 and 9 never count as a hit here.
						result = Entity.hitTileObject(entity, flags);
						break;
          
					case 9:
						result = Entity.hitBuilding(entity, flags);
						break;
				}
				break;
		}
	
		return result;
	}
  
	private static void placeSprite(int spriteId, int[] args, int flags, int targetX, int targetY) {
		int isAlly = getCell(flags, FLD_IS_ALLY);
		int attackRange = getCell(flags, 12);
	
		if(args != null) {
			animatedSprites[spriteId].anim.x = args[0];
			animatedSprites[spriteId].anim.y = args[1];
		}
	
		// getCell returns 0, not -1, when the row is out of range, which sends invalid rows down
		// this branch.
		if((attackRange != -1 || isAlly == 7) && hasFlags(targetX, targetY - 1, 2) == false) {
			animatedSprites[spriteId].params[1] = 1;
			animatedSprites[spriteId].anim.setAnimation(8);
		}
		else {
			animatedSprites[spriteId].params[10] = 2 << 16;
			animatedSprites[spriteId].params[1] = 2;
		}
	
		if(isAlly == 5)
			centerOn(animatedSprites[spriteId].anim.x >> 14, animatedSprites[spriteId].anim.y >> 14);
	}
	
	private static boolean isReady(Entity entity) {
		// Requires params[8] == 1 and all three low bits of params[28] set.
		if(entity.params[8] == 1 && (entity.params[28] & 0x7) == 0x7) {
			return true;
		}
		return false;
	}
	
	/**
	 * Slots 0..2 are params 21..23 and slots 3..5 are params 9..11, the same mapping as
	 * slotToIndex. Each empty slot sets bit 8 << i, which covers bits 3..8. Bits are only ever
	 * added here, never cleared.
	 */
	private static boolean refreshFlags(Entity entity) {
		for(int i = 0; i < 6; i++) {
			int pos = i + FLD_IS_ALLY;
			if(i >= 3) {
				pos = (9 + (i - 3));
				// An occupied slot 3..5 also counts as done when its template kind is not 2.
				if(entity.params[pos] != -1 && animationTable[entity.params[pos]][0] != 2)
					entity.params[28] |= 8 << i;
			}
		
			if(entity.params[pos] == -1)
				entity.params[28] |= 8 << i;
		}
	
		// 504 is 0x1F8, so the method returns false once all six slot bits are set.
		if((entity.params[28] & 504) == 504)
			return false;
	
		return true;
	}
	
	static void selectTarget(Entity entity) {
		// Bit 9 lies just above the six slot bits tested by refreshFlags.
		entity.params[28] |= 0x200;
  
		activeUnit2 = entity;
  
		if(entity.params[8] == 0) {
			menuType = 4;
		}
		else if(isReady(activeUnit2)) {
			menuType = 6;
		}
		else {
			menuType = 11;
			attackStep = 3;
		}
	
		changeState(gameState, 2);
	}
	
	private static int slotToIndex(int setIndex) {
		int attrIndex = (setIndex + FLD_IS_ALLY);
  
		if(setIndex >= 3)
			attrIndex = (9 + (setIndex - 3));
  
		return attrIndex;
	}
  
	private static int objectCount() {
		return dropTable.length / GameCanvas.FLD_ATTR_COUNT;
	}
  
	/**
	 * Returns 0 for any index outside the table. For example, row 2 column 18 reads dropTable[74].
	 */
	static int getCell(int objectIndex, int offset) {
		int index = (objectIndex * FLD_ATTR_COUNT) + offset;
  
		if(index < 0 || index >= dropTable.length || offset < 0 || offset >= FLD_ATTR_COUNT) {
			return 0;
		}
  
		return dropTable[index];
	}
  
	/**
	 * Writes outside the table are dropped without notice.
	 */
	private static void setCell(int objectIndex, int offset, int value) {
		int index = (objectIndex * FLD_ATTR_COUNT) + offset;
  
		if(index < 0 || index >= dropTable.length || offset < 0 || offset >= FLD_ATTR_COUNT) {
			return;
		}
  
		dropTable[index] = value;
	}
  
	private static int findObjectByType(int type, boolean found) {
		int index = -1;
  
		// When found is true, only templates of kind 6 or 4 are searched. It returns the first
		// matching row, or -1.
		if(type == -1 || (found && (animationTable[type][0] != 6 && animationTable[type][0] != 4)))
			return index;
	
		int count = dropTable.length / FLD_ATTR_COUNT;
  
		for(int i = 0; i < count; i++) {
			if(getCell(i, FLD_TEMPLATE_ID) == type) {
				index = i;
				break;
			}
		}
    
		return index;
	}
  
	/**
	 * Reads one byte per map for every object that matches the before/after template of each
	 * kind-9 template. When ignoreTilesLeft is true, it writes zeros at the same offsets instead,
	 * so the buffer layout is the same either way. Returns the advanced offset.
	 */
	private static int unpackMapData(byte[] dataBuffer, int offset, boolean ignoreTilesLeft) {
		int entryIndex = currentMap;
    
		for(int i = 0; i < animationTable.length; i++) {
			if(animationTable[i][0] == 9) {
				short addr = animationTable[i][14];
				int before = animationTable[i][11];
				int after = animationTable[i][12];

				if(s_reverseSceneInstanceRemap != null) {
					before = mapValue(s_reverseSceneInstanceRemap, before);
					after = mapValue(s_reverseSceneInstanceRemap, after);
				}
	      
				if(before == -1 && after == -1)
					continue;
	      
				for(int n = 0; n < animationTable.length; n++) {
					int newIndex = -1;

					if((before != -1 && animationTable[n][17] == animationTable[before][17]) || (after != -1 && animationTable[n][17] == animationTable[after][17])) {
						int remappedTemplate = n;
          
						if(s_reverseSceneInstanceRemap != null) {
							remappedTemplate =  s_reverseSceneInstanceRemap[remappedTemplate][0];
						}
          
						newIndex = findObjectByType(remappedTemplate, s_reverseSceneInstanceRemap == null);
					}
          
					if(newIndex != -1) {
						for(int j = 0; j < mapData.length; j++) {
							// currentMap is changed while looping and restored only on normal
							// return.
							currentMap = j;
	            
							if(ignoreTilesLeft == true) {
								if(newIndex != -1) {
									dataBuffer[offset++] = 0;
								}
							} 
							else {
								if(newIndex != -1) {
									mapData[currentMap][newIndex][(int)addr] = dataBuffer[offset++];
								}
							}
						}
					}
				}
			}
		}
	
		currentMap = entryIndex;
	
		return offset;
	}
  
	/**
	 * instance is set before the thread starts, so run can use it right away.
	 */
	GameCanvas() {
		instance = this;
  
		Display.getDisplay(GloftZOM2.midlet).setCurrent(this);
		setFullScreenMode(true);
  
		gameThread = new Thread(this);
  
		gameThread.start();
	}
  
	private static void initStep(int step) {
		switch(step) {
			case 0:
				String midletVersion = ((MIDlet)GloftZOM2.midlet).getAppProperty("MIDlet-Version");
		
				if(midletVersion == null) {
					midletVersion = "0.2.2";
				}
		
				// Takes the characters at even positions as single digits: "1.2.3" gives 1, 2, 3.
				// Components of more than one digit would be split up.
				for(int i = 0; i < midletVersion.length(); i += 2) {
					if((i >> 1) < scores.length) {
						scores[i >> 1] = midletVersion.charAt(i) - '0';
					}
				}
		
				AudioManager.init(GloftZOM2.midlet, instance, 128, 160);
				break;
      
			case 1:
				bloodDisabled = false;

				try {
					String hasBlood = ((MIDlet)GloftZOM2.midlet).getAppProperty("Has-Blood");
					if(hasBlood != null) {
						hasBlood = hasBlood.trim();
					}

					// Only a Has-Blood value of exactly "0", after trimming, turns blood off.
					if(hasBlood != null && hasBlood.length() != 0 && hasBlood.compareTo("0") == 0) {
						bloodDisabled = true;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				break;
      
			case 2: // Load Saved state
				saveData = loadRecord(1);
        
				if(saveData == null) {
					RecordStore recordStore = null;
          
					try {
						recordStore = RecordStore.openRecordStore("a", true);
            
						// A new store gets two one-byte records before saveState writes the real
						// data.
						if(recordStore.getNumRecords() == 0) {
							for(int i = 0; i < 2; i++) {
								recordStore.addRecord(recordBuffer, 0, 1);
							}
						}
					}
					catch(Exception recordStoreErr1) {
						recordStoreErr1.printStackTrace();
					}
					finally {
						if(recordStore != null) {
							try {
								recordStore.closeRecordStore();
							}
							catch(Exception recordStoreErr2) {
								recordStoreErr2.printStackTrace();
							}
						}
					}
          
					saveState();
				}
				else {
					int offset = 0;
          
					// The layout is five unsigned bytes, then gateLevel as a signed byte, then one
					// byte per save slot. It must stay in step with saveState.
					coins                       = saveData[offset++] & 0xff;
					encounterIndex              = saveData[offset++] & 0xff;
					checkpoint                  = saveData[offset++] & 0xff;
					debugMode                   = (saveData[offset++] & 0xff) == 1;
					difficulty2                 = saveData[offset++] & 0xff;
					gateLevel           = saveData[offset++];
          
					for(int i = 0; i < saveSlots.length; i++) {
						saveSlots[i] = saveData[offset++];
					}
				}
        
				// This sets the timer to -1.
				s_waveTimer = 0xffffffff;
				levelData = new byte[29][];
				break;
		}
	}
  
	static void requestRepaint() {
		wasPaused2 = true;
	}
  
	final void refreshScreen() {
		if(wasPaused2) {
			wasPaused2 = false;
			Display.getDisplay(GloftZOM2.midlet).setCurrent(this);
		}
    
		repaint();
	}
  
	protected final void hideNotify() {
		try {
			// The 100 ms pause and the input block around suspendGame keep key events from
			// arriving while the game suspends. setInputState(0) clears every key state
			// afterwards.
			Thread.sleep(100L);
		}
		catch(InterruptedException hideErr) {
			hideErr.printStackTrace();
		}

		setInputState(1);
		isPaused = true;
		input_locked = true;

		suspendGame();
		stopSound();
		setInputState(0);

		// Audio is paused and resumed only in state 19.
		if(gameState == 19) {
			AudioManager.setPaused(true);
		}
	}
  
	protected final void showNotify() {
		isPaused = false;
		if(gameState == 19) {
			AudioManager.setPaused(false);
		}
	}
  
	protected final void keyPressed(int keyCode) {
		if(inputBlocked > 0) {
			return;
		}
    
		// Presses go into keysReleased and releases into keysHeld.
		keysReleased |= keyToButtonMask(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		if(inputBlocked > 0) {
			return;
		}
    
		keysHeld |= keyToButtonMask(keyCode);
	}
  
	protected final void keyRepeated(int keyCode) {
		if(inputBlocked > 0) {
			return;
		}
	}
  
	static void setInputState(int value) {
		inputBlocked = value;
		pressedKeys = 0;
		heldKeys = 0;
		GameCanvas.keysReleased = 0;
		keyState = 0;
		keyStatePrev = 0;
		keysHeld = 0;
	}
  
	private static int keyToButtonMask(int k) {
		// Negative key codes are folded to positive, so codes -1..-7 and 1..7 both map to bits
		// 10..16. Digits use bits 0..9, star uses bit 18 and pound uses bit 19. Any other key
		// gives 0.
		k = (k < 0) ? -k : k;  
		switch(k) {
			case KEY_NUM0: return 1 << 0;
			case KEY_NUM1: return 1 << 1;
			case KEY_NUM2: return 1 << 2;
			case KEY_NUM3: return 1 << 3;
			case KEY_NUM4: return 1 << 4;
			case KEY_NUM5: return 1 << 5;
			case KEY_NUM6: return 1 << 6;
			case KEY_NUM7: return 1 << 7;
			case KEY_NUM8: return 1 << 8;
			case KEY_NUM9: return 1 << 9;
			case KEY_STAR: return 1 << 18;
			case KEY_POUND: return 1 << 19;
			case 1: return 1 << 10;
			case 2: return 1 << 11;
			case 3: return 1 << 12;
			case 4: return 1 << 13;
			case 5: return 1 << 14;
			case 6: return 1 << 15;
			case 7: return 1 << 16;
			default: return 0;
		}
	}

}
