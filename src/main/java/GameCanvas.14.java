import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static int gameState;
  static int subState;
  private static boolean dirty;
  private static boolean loaded = false;
  static Sprite[] spriteSheets;
  static Sprite[] tileSets;
  static Position[] sprites;
  private static short[] shortBuffer = new short[10];
  private static boolean running = true;
  private static int[] flagMasks = { 524288, 2, 512, 128, 512 };
  private static int[] altLimits = { 524288, 2, 512, 128, 256 };
  private static byte[] dataBuffer;
  private static boolean busy3 = false;
  private static boolean dataLoaded = false;
  static int scrollOffset2;
  private static boolean dirty4 = false;
  private static boolean inMenu = false;
  private static int currentSoundIndex;
  private static byte[][] imageData = new byte[19][];
  private static int animCounter;
  private static int animPhase;
  private static byte colorR;
  private static byte colorG;
  private static byte colorB;
  private static int lineHeight;
  private static int[] breakEnds = new int[100];
  private static int breakCount;
  private static byte lastDirection;
  static int[] scrollOffset = new int[2];
  private static boolean cameraLocked = false;
  static Position cameraTarget = null;
  private static int mode;
  private static int selX;
  private static int selY;
  private static int counterA;
  private static int animTick;
  private static boolean actionPending;
  private static int frameCounter;
  private static Entity aimEntity;
  private static int hudLevel;
  private static boolean clickLatched;
  private static boolean confirmed;
  private static int cooldown;
  private static boolean allowSkip;
  private static int bonusX;
  private static int bonusY;
  static boolean bonusFlag;
  static boolean hardMode;
  static int comboCount;
  private static int selectedSlot;
  static Entity[][][] backSprites;
  private static int[][][][] spriteData;
  private static Entity[][][] entryListsD;
  private static Entity[][][] doors;
  private static Entity[][][] buildingMap;
  static Entity[][][] entityGrid;
  private static Entity[][][] entityGridCopy;
  static Entity player;
  static Entity[] activeEntities;
  static int playerIndex;
  private static Entity[][][] backgroundEntities;
  static int currentX;
  static int currentY;
  private static int loadMode;
  private static int variant;
  private static int enemyTarget;
  private static int exitReason;
  private static byte[] script;
  private static int[] entryOffsets;
  private static byte[] entryCounts;
  private static long[] timers2;
  private static int lastIndex;
  private static int scriptPos;
  private static int currentLabel;
  private static int queueCount;
  static Entity focusEntity;
  private static int gateIndex;
  private static boolean scriptRunning;
  private static boolean gateLocked;

  // Runs the queued script commands; returns true once the current script has ended.
  private static boolean runScript()
  {
    // The mask is needed because opcodes run up to 169 and the byte is signed.
    int opcode = script[scriptPos] & 0xFF;
    int argPos = scriptPos + 2;
    boolean finished = false;
    // Catch-up mode is set while scriptRunning is true or in game state 2. In this mode, commands
    // that show text, play sound, scroll or open dialogs are skipped, and entries are not marked
    // visited.
    boolean skipping = (scriptRunning) || (gameState == 2);
    // Opcodes below 150 run back to back; the first one of 150 or above is handled after the loop.
    while ((queueCount > 0) && (opcode < 150))
    {
      boolean result = false;
      switch (opcode)
      {
      case 110:
        setSpriteTarget(readShort(script, argPos), readShort(script, argPos + 4), readShort(script, argPos + 6),
          readShort(script, argPos + 8), readShort(script, argPos + 10), readShort(script, argPos + 12),
          readShort(script, argPos + 14), readShort(script, argPos + 16));
        break;
      case 111:
      {
        short side = readShort(script, argPos);
        short offset = readShort(script, argPos + 2);
        if (focusEntity != null) {
          // The base is the focus entity's pixel position plus 4. Side 0 puts the player one tile
          // toward smaller y, 1 on the far y side, 2 one tile toward smaller x, and 3 on the far x
          // side, each shifted along the edge by whole tiles. Only type 11 pushes the far side out
          // by data[3] or data[2] tiles.
          int x = (focusEntity.position.x >> 14) + 4;
          int y = (focusEntity.position.y >> 14) + 4;
          if (side == 0) {
            x += (offset << 3);
            y -= 8;
          }
          else if (side == 1) {
            x += (offset << 3);
            if (focusEntity.type == 11) y += (focusEntity.data[3] << 3);
          }
          else if (side == 2) {
            x -= 8;
            y += (offset << 3);
          }
          else if (side == 3) {
            if (focusEntity.type == 11) x += (focusEntity.data[2] << 3);
            y += (offset << 3);
          }
          // Blocking is cleared before the move and the player is re-added to the grid after it,
          // so the bookkeeping follows the new position.
          clearBlocking(player);
          player.position.moveTo(x, y);
          addToGrid(player, 1, playerIndex);
        }
        break;
      }
      case 112:
      {
        short kind = readShort(script, argPos);
        short roomX = readShort(script, argPos + 4);
        short roomY = readShort(script, argPos + 6);
        short id = readShort(script, argPos + 8);
        short value = readShort(script, argPos + 14);
        Entity entity;
        if ((entity = findSprite(kind, roomX, roomY, id)) != null) {
          int valueIndex = 8;
          int flagIndex = 9;
          // Type 0 keeps the value and its set flag at data[23] and data[24]; other types keep
          // them at data[8] and data[9].
          if (entity.type == 0) {
            valueIndex = 23;
            flagIndex = 24;
          }
          // During state-2 catch-up, a type 1 entity whose data[21] is 1 keeps its value.
          if ((skipping) && (!scriptRunning) && (entity.type == 1) && (entity.data[21] == 1)) {
            break;
          }
          entity.data[valueIndex] = value;
          entity.data[flagIndex] = 1;
        }
        break;
      }
      case 113:
      {
        int roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short id = readShort(script, argPos + 6);
        short value = readShort(script, argPos + 12);
        // A negative room x means the current room, while room y is used as given.
        if (roomX < 0) {
          roomX = currentX;
        }
        switch (entityGrid[roomX][roomY][id].type)
        {
        case 20:
          entityGrid[roomX][roomY][id].data[6] = value;
          break;
        case 21:
          entityGrid[roomX][roomY][id].data[4] = value;
          break;
        case 22:
          entityGrid[roomX][roomY][id].data[6] = value;
          break;
        case 24:
          entityGrid[roomX][roomY][id].data[2] = value;
          break;
        case 25:
          entityGrid[roomX][roomY][id].data[9] = value;
          break;
        default:
          break;
        }
        break;
      }
      case 114:
      {
        int roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short id = readShort(script, argPos + 6);
        short value = readShort(script, argPos + 8);
        if (roomX < 0) {
          roomX = currentX;
        }
        if (entityGrid[roomX][roomY][id] != null) {
          entityGrid[roomX][roomY][id].data[0] = value;
          switch (entityGrid[roomX][roomY][id].type) {
          case 21:
            Entity.applyState(entityGrid[roomX][roomY][id].data);
            break;
          case 23:
          {
            // The toggle is inverted: value 1 passes 0, and any other value passes 1.
            int toggle = value == 1 ? 0 : 1;
            Entity.applyToggle(entityGrid[roomX][roomY][id].data, toggle, roomX, roomY);
            break;
          }
          default:
            break;
          }
        }
        break;
      }
      case 115:
      {
        int roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short id = readShort(script, argPos + 6);
        short index = readShort(script, argPos + 8);
        short value = readShort(script, argPos + 10);
        if (roomX < 0) {
          roomX = currentX;
        }
        Entity entity;
        if ((entity = buildingMap[roomX][roomY][id]) != null) {
          entity.data[index] = value;
        }
        break;
      }
      case 116:
      {
        int roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short id = readShort(script, argPos + 6);
        short index = readShort(script, argPos + 8);
        short value = readShort(script, argPos + 10);
        if (roomX < 0) {
          roomX = currentX;
        }
        buildingMap[roomX][roomY][id].data[index] += value;
        break;
      }
      case 117:
        startScript(readShort(script, argPos));
        if (skipping) {
          // In catch-up mode this spins until isPathClear reports true for the same argument, so
          // the call returns only once that happens.
          for (boolean done = false; !done; done = isPathClear(readShort(script, argPos))) {
            refreshTiles();
          }
        }
        break;
      case 118:
      {
        short kind = readShort(script, argPos);
        short roomX = readShort(script, argPos + 4);
        short roomY = readShort(script, argPos + 6);
        short id = readShort(script, argPos + 8);
        short tileX = readShort(script, argPos + 10);
        short tileY = readShort(script, argPos + 12);
        int layer = 0;
        Entity entity;
        if ((entity = findSprite(kind, roomX, roomY, id)) != null) {
          // Inside the current room, the entity is first taken off the obstacle, occupancy and
          // grid bookkeeping at its old spot, then moved, then re-added below. Outside the current
          // room only its position changes, and type 23 is re-attached.
          if ((currentX == roomX) && (currentY == roomY)) {
            switch (entity.type) {
            case 9:
            case 10:
            case 11:
            case 16:
              removeObstacle(entity);
              break;
            default:
              break;
            }
            switch (entity.type) {
            case 0:
              layer = 1;
              setOccupancy(entity, 1, true);
              clearBlocking(entity);
              break;
            case 1:
              layer = 2;
              setOccupancy(entity, 1, true);
              clearBlocking(entity);
              break;
            case 3:
              layer = 3;
              setOccupancy(entity, 1, true);
              clearBlocking(entity);
              break;
            case 9:
              layer = 5;
              clearBlocking(entity);
              break;
            default:
              break;
            }
          }
          // Tiles are 8 pixels wide, and the +4 puts the entity on the tile centre, so tile 5 maps
          // to pixel 44.
          entity.position.moveTo((tileX << 3) + 4, (tileY << 3) + 4);
          if ((currentX == roomX) && (currentY == roomY)) {
            switch (entity.type) {
            case 9:
            case 10:
            case 11:
            case 16:
              addObstacle(entity, true);
              break;
            case 23:
              Entity.attachToRoom(entity, roomX, roomY);
              break;
            default:
              break;
            }
            switch (entity.type) {
            case 0:
            case 1:
            case 3:
              // The player's cell is not re-marked as occupied; the player is only re-added to the
              // grid.
              if (entity != player) {
                setOccupancy(entity, 0, true);
              }
              addToGrid(entity, layer, id);
              break;
            case 9:
              addToGrid(entity, layer, id);
              break;
            default:
              break;
            }
          } else if (entity.type == 23) {
            Entity.attachToRoom(entity, roomX, roomY);
          }
          if (entity.type == 14) {
            // This caches left, top, width and height, so bounds {16, 24, 40, 48} give 16, 24, 24,
            // 24.
            int[] bounds = entity.position.getBounds();
            entity.data[9] = bounds[0];
            entity.data[10] = bounds[1];
            entity.data[11] = bounds[2] - bounds[0];
            entity.data[12] = bounds[3] - bounds[1];
          }
        }
        break;
      }
      case 119:
        placeSprite(readShort(script, argPos), readShort(script, argPos + 4), readShort(script, argPos + 6),
          readShort(script, argPos + 8), readShort(script, argPos + 10), readShort(script, argPos + 12),
          readShort(script, argPos + 14), readShort(script, argPos + 16));
        break;
      case 124:
        // The arguments at +10, +12 and +14 are passed ahead of those at +0 to +6.
        result = checkCondition(2, readShort(script, argPos + 10), readShort(script, argPos + 12),
          readShort(script, argPos + 14), readShort(script, argPos), readShort(script, argPos + 2),
          readShort(script, argPos + 4), readShort(script, argPos + 6));
        break;
      case 125:
        result = checkCondition(1, 0, 0, 0, readShort(script, argPos), readShort(script, argPos + 2),
          readShort(script, argPos + 4), readShort(script, argPos + 6));
        break;
      case 128:
      {
        short index = readShort(script, argPos);
        short value = readShort(script, argPos + 2);
        player.data[index] = value;
        // Writing index 1 reinitialises the player's sprite.
        if (index == 1) {
          initSprite(player);
        }
        break;
      }
      case 130:
      {
        short kind = readShort(script, argPos);
        short roomX = readShort(script, argPos + 4);
        short roomY = readShort(script, argPos + 6);
        short id = readShort(script, argPos + 8);
        short flag = readShort(script, argPos + 10);
        short value = readShort(script, argPos + 12);
        if (id != -2) {
          applyFlags(findSprite(kind, roomX, roomY, id), flag, value, skipping);
          break;
        }
        // id -2 applies to every entity of the given kind in the room
        Entity[] arrayOfEntity = null;
        // Kind 7 uses the active entity list whatever the room, and an unlisted kind changes
        // nothing.
        switch (kind) {
        case 2:
          arrayOfEntity = buildingMap[roomX][roomY];
          break;
        case 3:
          arrayOfEntity = entryListsD[roomX][roomY];
          break;
        case 4:
          arrayOfEntity = entityGrid[roomX][roomY];
          break;
        case 5:
          arrayOfEntity = backgroundEntities[roomX][roomY];
          break;
        case 6:
          arrayOfEntity = backSprites[roomX][roomY];
          break;
        case 7:
          arrayOfEntity = activeEntities;
          break;
        case 8:
          arrayOfEntity = doors[roomX][roomY];
          break;
        case 10:
          arrayOfEntity = entityGridCopy[roomX][roomY];
          break;
        default:
          break;
        }
        if (arrayOfEntity != null) {
          for (int n = 0; n < arrayOfEntity.length; n++) {
            applyFlags(arrayOfEntity[n], flag, value, skipping);
          }
        }
        break;
      }
      case 131:
        variant = readShort(script, argPos);
        break;
      case 132:
        if (focusEntity != null) {
          focusEntity.data[9] = 0;
        }
        break;
      case 133:
      {
        short entry = readShort(script, argPos);
        cameraLocked = false;
        int offset;
        if ((entry != -1) && ((offset = scriptOffset(entry)) != -1)) {
          // This resets as many consecutive entries as dataBuffer[entry] gives, starting at the
          // entry's offset. It then clears camera lock, combo and hard mode, and gives back the
          // input that opcode 157 takes away.
          for (int n = 0; n < dataBuffer[entry]; n++) {
            resetEntry(offset + n);
          }
        }
        comboCount = 0;
        hardMode = false;
        Entity.inputEnabled = true;
        break;
      }
      case 134:
      {
        short sound = readShort(script, argPos);
        short loop = readShort(script, argPos + 4);
        if ((sound >= 0) && (!skipping)) {
          // Loop flag 1 queues the sound with mode 3; anything else uses mode 1.
          queueSound(sound, loop == 1 ? 3 : 1);
        }
        break;
      }
      case 135:
      {
        short index = readShort(script, argPos);
        short delta = readShort(script, argPos + 2);
        // During state-2 catch-up, the change to player.data[11] is not applied.
        if ((skipping) && (!scriptRunning) && (index == 11)) {
          break;
        }
        player.data[index] += delta;
        break;
      }
      case 138:
        result = false;
        break;
      case 139:
        selectedSlot = readShort(script, argPos);
        break;
      case 141:
        selectSprite(readShort(script, argPos), false);
        break;
      case 142:
      {
        short actorId = readShort(script, argPos);
        short roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short doorIndex = readShort(script, argPos + 8);
        short targetX = readShort(script, argPos + 10);
        short targetY = readShort(script, argPos + 12);
        short onlyInStateTwo = readShort(script, argPos + 14);
        boolean inStateTwo = gameState == 2;
        // The command is skipped in game state 2 while loadMode is 1. When the flag at +14 is 1,
        // it runs only in game state 2.
        if ((!(inStateTwo && (loadMode == 1))) && ((onlyInStateTwo != 1) || (inStateTwo))) {
          int index = -1;
          // actorId -1 means the player. Otherwise the actor is the active entity whose data[4]
          // matches, and nothing happens if none does.
          if (actorId != -1) {
            for (int n = 0; n < activeEntities.length; n++) {
              if (actorId == activeEntities[n].data[4]) {
                index = n;
                break;
              }
            }
          } else {
            index = playerIndex;
          }
          if ((index >= 0) && (index < activeEntities.length)) {
            activeEntities[index].data[26] = roomX;
            activeEntities[index].data[27] = roomY;
            if (doorIndex != -1)
            {
              // place the actor just outside the door, facing away from it
              Entity actor = activeEntities[index];
              Entity door = entityGrid[roomX][roomY][doorIndex];
              int width = door.data[2];
              int height = door.data[3];
              // The actor is put past the door edge by half of the door size plus 8, plus one
              // pixel. A door 8 high on side 0 moves the actor 9 pixels from its centre toward
              // smaller y. The facing masks match those of opcode 152, so side 0 faces toward
              // smaller y (0x404).
              int x = (door.position.x >> 14) + (width >> 1);
              int y = (door.position.y >> 14) + (height >> 1);
              int facing = 0;
              switch (door.data[4]) {
              case 0:
                y -= (height + 8 >> 1) + 1;
                facing = Entity.directionFromMask(1028);
                break;
              case 1:
                y += (height + 8 >> 1) + 1;
                facing = Entity.directionFromMask(2304);
                break;
              case 2:
                x -= (width + 8 >> 1) + 1;
                facing = Entity.directionFromMask(4112);
                break;
              case 3:
                x += (width + 8 >> 1) + 1;
                facing = Entity.directionFromMask(8256);
                break;
              default:
                break;
              }
              actor.position.moveTo(x, y);
              if (actor == player) {
                Entity.setFacing(facing);
                Entity.refreshView(0, player);
                enemyTarget = door.data[6];
              }
            } else {
              if ((currentX == roomX) && (currentY == roomY)) {
                setOccupancy(activeEntities[index], 1, true);
                clearBlocking(activeEntities[index]);
              }
              activeEntities[index].position.moveTo(targetX, targetY);
              if ((currentX == roomX) && (currentY == roomY)) {
                addToGrid(activeEntities[index], 1, index);
                setOccupancy(activeEntities[index], 0, true);
              }
            }
            // When the player lands in another room the level changes, and the break skips
            // resetAnimation.
            if ((activeEntities[index] == player) && ((currentX != roomX) || (currentY != roomY))) {
              changeLevel(roomX, roomY);
              break;
            }
            Entity.resetAnimation(activeEntities[index], 0);
          }
        }
        break;
      }
      case 148:
      {
        short firstKind = readShort(script, argPos);
        short firstRoomX = readShort(script, argPos + 4);
        short firstRoomY = readShort(script, argPos + 6);
        short firstId = readShort(script, argPos + 8);
        short secondKind = readShort(script, argPos + 10);
        short secondRoomX = readShort(script, argPos + 14);
        short secondRoomY = readShort(script, argPos + 16);
        short secondId = readShort(script, argPos + 18);
        short linkMode = readShort(script, argPos + 20);
        short linkFlag = readShort(script, argPos + 22);
        Entity localEntity = findSprite(firstKind, firstRoomX, firstRoomY, firstId);
        Entity localEntity1 = findSprite(secondKind, secondRoomX, secondRoomY, secondId);
        // Both entities must be type 0 or 1, otherwise nothing happens; pairing with a type 0
        // first entity also clears gateLocked.
        if ((localEntity.type != 1) && (localEntity.type != 0) || (localEntity1.type != 1) && (localEntity1.type != 0)) {
          break;
        }
        if (linkMode == 0) {
          Entity.unpair(localEntity, localEntity1);
          break;
        }
        if (localEntity.type == 0) {
          gateLocked = false;
        }
        Entity.pair(localEntity, localEntity1, linkFlag != 0);
        break;
      }
      default:
        break;
      }

      // result stays false except for the condition opcodes 124 and 125.
      skipBlock(result);

      queueCount -= 1;
      // opcode 123 calls another script entry and pushes the return point
      boolean isCall = opcode == 123;
      // When the entry has run out, a nested entry marks its label visited and returns to its
      // caller. The top-level entry instead leaves the loop for the end branch below.
      if ((queueCount <= 0) && (!isCall)) {
        if (lastIndex >= 0) {
          if (!skipping) markVisited(currentLabel);
          popState();
        }
      } else {
        // The length byte counts 16-bit argument words, so a command with length 8 is followed by
        // the next one 18 bytes later. scriptPos moves only while commands remain, so an entry
        // that ends here leaves it on its last command.
        if (queueCount > 0) scriptPos += 2 + (script[(scriptPos + 1)] << 1);
        if (isCall) {
          if (lastIndex < 9) {
            lastIndex += 1;
            // The return point is packed as scriptPos in the upper 32 bits, the remaining count in
            // bits 16 to 31 and the label in the low 16 bits. For scriptPos 300, count 5 and label
            // 7 that is (300 << 32) | (5 << 16) | 7. At most ten frames are kept; when all are in
            // use, the call still jumps but saves nothing.
            timers2[lastIndex] = (long) scriptPos << 32 | (queueCount & 0xFFFF) << 16 | currentLabel & 0xFFFF;
          }
          short label;
          // argPos still points at the call command's own arguments here, so the target label has
          // to be read before argPos is refreshed below.
          currentLabel = label = readShort(script, argPos + 4);
          scriptPos = entryOffsets[label];
          queueCount = entryCounts[label];
        }
      }
      if (queueCount > 0) {
        opcode = script[scriptPos] & 0xFF;
        argPos = scriptPos + 2;
      }
    }

    // Only the first opcode of 150 or above is handled, once per call, and it is not counted off
    // here. The method then returns false while commands remain.
    if (queueCount > 0)
    {
      switch (opcode)
      {
      case 150:
      {
        // Flag 1 at +12 passes target 0; anything else passes -1.
        int target = readShort(script, argPos + 12) == 1 ? 0 : -1;
        setSpriteTarget(readShort(script, argPos), readShort(script, argPos + 4), readShort(script, argPos + 6),
          readShort(script, argPos + 8), readShort(script, argPos + 10), target,
          readShort(script, argPos + 14), readShort(script, argPos + 16));
        break;
      }
      case 151:
        if (!skipping) {
          short messageId = readShort(script, argPos);
          int choice;
          // A negative choice takes focusEntity.data[3]. Speaker -1 is the player, -2 is the focus
          // entity, and -3 means no speaker and no aim entity.
          if ((choice = readShort(script, argPos + 2)) < 0) {
            choice = focusEntity.data[3];
          }
          int speakerId = readShort(script, argPos + 4);
          aimEntity = null;
          if (speakerId == -1) {
            speakerId = player.data[4];
            aimEntity = player;
          } else if (speakerId == -2) {
            speakerId = focusEntity.data[4];
            aimEntity = focusEntity;
          } else if (speakerId == -3) {
            speakerId = -1;
          }
          cooldown = readShort(script, argPos + 8);
          openMenu(tileSets, 0, messageId, choice, null, spriteSheets[6], speakerId);
          confirmed = (readShort(script, argPos + 18) == 1);
        }
        break;
      case 152:
      {
        int directionMode = readShort(script, argPos);
        // A forced direction overrides the script's mode, and it is cleared when the script
        // finishes.
        if (Entity.forcedDirection != 0) {
          directionMode = Entity.forcedDirection;
        }
        short distance = readShort(script, argPos + 2);
        short entityId = readShort(script, argPos + 10);
        Entity localEntity4 = findSpriteById(entityId);
        int direction = Entity.inputDirection;
        // The base direction is the entity's facing, or the input direction when the entity is the
        // player or is not found.
        if ((localEntity4 != null) && (localEntity4 != player)) {
          switch (Entity.facingOf(localEntity4, false)) {
          case 0:
            direction = 1028;
            break;
          case 1:
            direction = 2304;
            break;
          case 2:
            direction = 4112;
            break;
          case 3:
            direction = 8256;
            break;
          default:
            break;
          }
        }
        // Mode 0 reverses the direction, while modes 1 to 4 set larger x, smaller x, smaller y and
        // larger y.
        switch (directionMode) {
        case 0:
        {
          // reverse the direction on each axis
          int reversed = 0;
          if ((direction & 0xD04) != 0) {
            // XOR within the vertical mask swaps 0x404 and 0x900, and the horizontal mask likewise
            // swaps 0x1010 and 0x2040. A diagonal is reversed on both axes.
            reversed = 0 | (direction ^ 0xD04) & 0xD04;
          }
          if ((direction & 0x3050) != 0) {
            reversed |= (direction ^ 0x3050) & 0x3050;
          }
          direction = reversed;
          break;
        }
        case 1:
          direction = 8256;
          break;
        case 2:
          direction = 4112;
          break;
        case 3:
          direction = 1028;
          break;
        case 4:
          direction = 2304;
          break;
        default:
          break;
        }

        // The chosen direction and, below, the target coordinate are written back into this
        // command's own arguments at +6 and +8. The script bytes change in place, so later reads
        // of this command see the computed values.
        writeShort(script, argPos + 6, (short) direction);

        int coordinate = 0;
        if (localEntity4 != null) {
          if ((direction & 0x404) != 0) {
            // Positions are fixed point with 14 fractional bits, and distance is in 8-pixel tiles.
            // An entity at pixel y 80 moving 3 tiles along 0x404 targets 56. A horizontal
            // component overrides a vertical one, and with no entity the coordinate stays 0.
            coordinate = (localEntity4.position.y >> 14) - (distance << 3);
          }
          else if ((direction & 0x900) != 0) {
            coordinate = (localEntity4.position.y >> 14) + (distance << 3);
          }

          if ((direction & 0x2040) != 0) {
            coordinate = (localEntity4.position.x >> 14) + (distance << 3);
          }
          else if ((direction & 0x1010) != 0) {
            coordinate = (localEntity4.position.x >> 14) - (distance << 3);
          }
        }
        writeShort(script, argPos + 8, (short) coordinate);
        break;
      }
      case 154:
        startScript(readShort(script, argPos));
        break;
      case 155:
        placeSprite(readShort(script, argPos), readShort(script, argPos + 4), readShort(script, argPos + 6),
          readShort(script, argPos + 8), readShort(script, argPos + 10), readShort(script, argPos + 12),
          readShort(script, argPos + 14), readShort(script, argPos + 16));
        break;
      case 156:
        if (!skipping) {
          applyScrollDelta(readShort(script, argPos + 2));
        }
        break;
      case 157:
        if ((!skipping) && (!inMenu))
        {
          tileSets[0].setStyle(0);
          short textId = readShort(script, argPos);
          short page = readShort(script, argPos + 2);
          boolean closable = readShort(script, argPos + 4) == 1;
          boolean extraFlag = readShort(script, argPos + 6) == 1;
          // Layout restarts only for a new text or page, so the same text keeps its line breaks.
          if ((textId != animCounter) || (page != animPhase)) {
            lastDirection = 0;
            breakCount = 0;
            animCounter = textId;
            animPhase = page;
            colorR = (byte) 0;
            lineHeight = tileSets[0].getLineHeight();
            colorG = 0;
            colorB = 0;
          }
          int length = getTileLength(textId, page);
          int start = getTileValue(textId, page, length);
          int lineIndex = 0;
          int last = length - 1;
          // lay the text out line by line until its end is reached
          do
          {
            int from = last + 1;
            int to = lastDirection == 0 ? start : length + start - from;
            last = layoutText(tileSets, spriteSheets[3], imageData[textId], from, to, 88, 80, lineIndex);
            lineIndex++;
          } while (last < length + start - 1);

          // lastDirection serves here as the number of laid-out lines.
          byte lineCount = lastDirection;
          bonusY = 0;
          for (int line = 0; line < lineCount; line++) {
            int height;
            if ((height = measureLineHeight(tileSets, spriteSheets[3], textId, page, 0, 88, 80, line)) > bonusY) {
              bonusY = (height + 20);
            }
          }
          bonusX = -20;
          // The box height is the tallest line plus 20, capped at 80.
          if (bonusY > 80) {
            bonusY = 80;
          }
          selX = textId;
          selY = page;
          counterA = 0;
          animTick = 0;
          actionPending = false;
          bonusX -= hudLevel;
          hudLevel = 2;
          clickLatched = false;
          mode = 1;
          bonusX = (bonusY + 8);
          Entity.inputEnabled = false;
          frameCounter = 0;
          // Closable text sets bits 2 and 8 of frameCounter; otherwise clickLatched starts set.
          if (closable) {
            frameCounter |= 2;
            frameCounter |= 8;
          } else {
            clickLatched = true;
          }
          if (extraFlag) {
            frameCounter |= 4;
          }
          sprites[1].setAnimation(2);
          allowSkip = (readShort(script, argPos + 8) == 1);
          // Text 14, pages 0 and 1, can never be skipped.
          if ((textId == 14) && (page <= 1)) {
            allowSkip = false;
          }
          bonusFlag = false;
          confirmed = false;
        }
        break;
      case 158:
      {
        short hard = readShort(script, argPos);
        short comboMode = readShort(script, argPos + 2);
        hardMode = hard == 1;
        // The combo count is set only for combo modes 1 and 3: 80 in hard mode, 26 otherwise.
        if ((comboMode != 1) && (comboMode != 3)) {
          break;
        }
        comboCount = (hardMode ? 80 : 26);
        break;
      }
      case 169:
        // exitReason is left unchanged during state-2 catch-up.
        if ((skipping) && (!scriptRunning)) {
          break;
        }
        exitReason = readShort(script, argPos);
        break;
      default:
        break;
      }

      // In game state 6, a script still waiting on a command moves to substate 1. When it finishes
      // there, popState2 restores the earlier state, and if that is not state 6, state 6 substate
      // 0 is entered.
      if ((gameState == 6) && (subState != 1))
      {
        changeState(gameState, 1);
      }
    } else {
      if (!skipping) markVisited(currentLabel);
      if ((gameState == 6) && (subState == 1))
      {
        popState2();
        if (gameState != 6) {
          changeState(6, 0);
        }
      }
      finished = true;
      Entity.forcedDirection = 0;
    }

    if ((finished) && (gateIndex >= 0))
    {
      // gateIndex is cleared before selectScript, so a gate set during that call is kept.
      int next = gateIndex;
      gateIndex = -1;
      selectScript(next);
    }

    return finished;
  }

}
