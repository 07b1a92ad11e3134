package CyteVia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws units and health bars, steps units along paths on the 64x64 tile map, and handles the
 * build grid and unit actions.
 */
public final class GameCanvas extends Canvas implements CommandListener
{
  static int stateCounter = 0;
  static int stateFlags;
  public CyteVia_2 game;
  public int bufferOffset;
  public int scrollOffset;
  public Font font;
  public Font largeFont;
  public int alphaLimit = 256;
  public short originX;
  public short originY;

  public short[][] unitData;
  public int[][] commandSlots;
  public short[] tileMap;
  public int[][] playerStats;
  public int hintTimer;
  public int currentScreen;
  public static int globalMode;
  public int screenWidth;
  public int screenHeight;
  public int tickCount;
  public byte[] directionOffsets;
  public boolean animReverse;
  public boolean active;
  public int clipMin;
  public int clipBottom;
  public boolean atTop;
  public int hintFlag;
  public int[] buildQueue;
  public int buildProgress;
  public int buildCount;
  public int actionType;
  public byte[] techFlags;
  public int cursorIndex;
  public int cursorSnapshot;
  public int lastSelected;
  public int hudLeft;
  public int hudTop;
  public int healthBarModeA;
  public int buttonLeft;
  public byte[] menuImageData;
  int pendingCommand;
  private short cursorX2;
  private short cursorY2;
  int commandIndex;
  int commandCount;

  final void drawUnit2(Graphics graphics, int baseX, int baseY, int tileIndex) {
    short tile;
    // The low byte of the tile is the unit index; each unit has 8 shorts in unitData. Bits 10-11
    // select the owner layer.
    int slot = ((tile = this.tileMap[tileIndex]) & 0xFF) << 3;
    int layer = (tile & 0xC00) >> 10;
    int spriteId = this.unitData[layer][slot + 3] & 0xFF;
    int drawLayer = layer;
    int actionKind = this.unitData[layer][slot + 7] & 0xF;

    // On layers other than 0, a tile with bit 0x4000 set is not drawn unless its unit's action
    // kind is 1.
    if ((layer != 0) && ((tile & 0x4000) != 0) && (actionKind != 1)) {
      return;
    }

    int effectType = 0;
    int offsetScale = 0;
    int dirBits = this.unitData[layer][slot + 7] >>> 8 & 0xFF;
    switch (actionKind) {
    case 0:
    case 3:
      offsetScale = (this.unitData[layer][slot + 6] & 0xFF00) >> 8;
      break;
    case 1:
      if ((spriteId == 4) || (spriteId == 8)) {
        effectType = 3;
      } else {
        offsetScale = -TrigTable.scaleValue(
          TrigTable.angleValue((dirBits & 0x7) << 7) >> 14);
        effectType = 4;
      }

      break;
    case 2:
      offsetScale = -TrigTable.scaleValue(
        TrigTable.angleValue((dirBits & 0x7) << 7) >> 14);
      effectType = 2;
      break;
    case 4:
      offsetScale = -TrigTable.scaleValue(
        TrigTable.angleValue((dirBits & 0x7) << 7) >> 14);
      effectType = 1;
      break;
    default:
      break;
    }

    // directionOffsets holds dx,dy pairs from index 80, one pair per facing code 0..7.
    int dirIndex = ((this.unitData[layer][slot + 6] & 0xFF) << 1) + 80;

    int flags = 0;
    if (offsetScale != 0) {
      // With a nonzero offset the sprite flag alternates every tick. When flags stay 0, the unit
      // is drawn before the effect sprite; otherwise it is drawn after.
      flags = this.tickCount & 0x1;
    }
    int dx = offsetScale * this.directionOffsets[(dirIndex++)];
    int dy = offsetScale * this.directionOffsets[dirIndex];
    int extra = 0;

    if ((this.unitData[layer][slot + 4] & 0x4000) != 0) {
      extra = 2;
    }
    if ((this.unitData[layer][slot + 4] & 0x2000) != 0) {
      flags += 2;
    }
    if ((this.unitData[layer][slot + 4] & 0x1000) != 0) {
      // Bit 0x1000 moves the unit to draw layer 3 for one frame only; drawing clears it.
      drawLayer = 3;
      this.unitData[layer][slot + 4] &= 0xEFFF;
    }

    switch (effectType) {
    case 0:
      drawSprite(graphics, spriteId, baseX + dx, baseY + dy, flags, extra, drawLayer);
      break;
    case 1:
    case 2:
    case 4:
      if (flags == 0) {
        drawSprite(graphics, spriteId, baseX + dx, 
          baseY + dy, 
          flags, 
          extra, 
          drawLayer);
      }

      int frame;
      if ((frame = (dirBits + 2 & 0x7)) < 4) {
        int pad = 0;
        // dirIndex still points at the dy entry: offset takes 12*dy, then the decrement makes the
        // x coordinate use 12*dx.
        int offset = 12 * this.directionOffsets[(dirIndex--)];
        drawSprite(graphics, effectType, baseX - 12 * 
          this.directionOffsets[dirIndex] - 8, 
          baseY - offset - 8, 
          frame, 
          extra);
      }

      if (flags != 0)
      {
        drawSprite(graphics, spriteId, baseX + dx, 
          baseY + dy, 
          flags, 
          extra, 
          drawLayer);
      }

      break;
    case 3:
      if (flags == 0) {
        drawSprite(graphics, spriteId, baseX + dx, 
          baseY + dy, 
          flags, 
          extra, 
          drawLayer);
      }

      int fromX = this.unitData[layer][slot + 5] >>> 8;
      int fromY = this.unitData[layer][slot + 5] & 0xFF;
      int dxTile = fromX - (this.unitData[layer][slot + 0] >>> 8);
      int dyTile = fromY - (this.unitData[layer][slot + 0] & 0xFF);
      // Isometric projection of the tile difference: one tile along x is (+26,+12) pixels and one
      // along y is (-26,+12). Example: a target 2 tiles off in x and 1 in y draws the line to
      // (+26,+36).
      int isoX = (dxTile - dyTile) * 26;
      int isoY = (dxTile + dyTile) * 12;
      if (spriteId == 4) {
        drawUnitLine(graphics, baseX, baseY - 4, 
          baseX + isoX, baseY + isoY, 
          dirBits, 1);
      }
      else {
        drawUnitLine(graphics, baseX, baseY - 4, 
          baseX + isoX, baseY + isoY, 
          dirBits, 0);
      }

      if (flags != 0)
      {
        drawSprite(graphics, spriteId, baseX + dx, 
          baseY + dy, 
          flags, 
          extra, 
          drawLayer);
      }

      break;
    default:
      break;
    }

    short statusWord = this.unitData[layer][(slot + 4)];
    int barX = baseX + dx;
    int barBase;
    int barY = (barBase = baseY + (dy - 5)) - ((this.menuImageData[spriteId] >> 1) + 5);

    int markType = 0;
    switch (this.unitData[layer][(slot + 7)] & 0xF) {
    case 0:
      markType = -1;
      break;
    case 1:
      markType = 16;
      break;
    case 4:
      markType = 32;
      break;
    default:
      break;
    }

    if (markType >= 0) {
      // markType -1 skips the mark; the other values are passed to drawSprite as an argument.
      // Shifting barX by 9 here is undone below whenever the bar is drawn.
      drawSprite(graphics, 9, barX - 20, barY - 9, 0, markType, 16, 16, 0, 0);

      barX += 9;
    }

    int hp = statusWord & 0xFF;

    int bgColor = 16777215;
    // A full bar (hp 255) is drawn only when bit 0x8000 is set.
    if ((hp < 255) || ((statusWord & 0x8000) != 0)) {
      barX -= 9;
      int barColor;
      if ((statusWord & 0x8000) != 0) {
        graphics.setColor(0);
        graphics.fillRect(barX, barY, 18, 4);
        if (this.buttonLeft == -1) {
          bgColor = 0;
        }
        graphics.setColor(bgColor);
        graphics.fillRect(barX - 1, barY - 1, 18, 4);

        if (this.healthBarModeA == -1) {
          barColor = 8703;
        }
        else {
          barColor = 65280;
        }
      }
      else {
        graphics.setColor(0);
        graphics.fillRect(barX - 1, barY - 1, 18, 4);

        barColor = 65280;
      }

      // Green width is 1..16. Example: hp 128 gives 9 green and 7 red pixels.
      int filled = (hp >> 4) + 1;
      graphics.setColor(barColor);
      graphics.fillRect(barX, barY, filled, 2);
      graphics.setColor(16711680);
      graphics.fillRect(barX + filled, barY, 16 - filled, 2);
    }
  }

  final boolean stepPath(int layer, int unitIndex)
  {
    System.out.println("[DEBUG] pathFinding next step");
    int base = unitIndex << 3;
    short cur = this.unitData[layer][(base)];
    short dest;
    // Positions are packed as x in the high byte and y in the low byte. The method returns false
    // without moving when the unit is already at its destination.
    if ((dest = this.unitData[layer][(base + 2)]) == cur) {
      return false;
    }
    short prev = this.unitData[layer][(base + 1)];
    int curY = cur & 0xFF;
    int curX = cur >>> 8;
    short savedTile = (short)(this.tileMap[(curX + (curY << 6))] & 0xFFF);
    int keepX = curX;
    int keepY = curY;

    int destY = dest & 0xFF;
    int destX;
    int absDx = (destX = dest >>> 8) - curX;
    int signX;
    if (absDx > 0) {
      signX = 1;
    }
    else if (absDx < 0) {
      signX = -1;
      absDx = -absDx;
    }
    else {
      signX = 0;
    }

    int absDy = destY - curY;
    int signY;
    if (absDy > 0) {
      signY = 1;
    }
    else if (absDy < 0) {
      signY = -1;
      absDy = -absDy;
    }
    else {
      signY = 0;
    }

    // Bresenham step toward the destination; the error term lives in the high byte of slot 3
    int err = this.unitData[layer][(base + 3)] >> 8;
    int errNew;
    if (absDx > absDy) {
      if ((errNew = err + absDy) << 1 >= absDx) {
        curY += signY;
        errNew -= absDx;
      }
      curX += signX;
    }
    else {
      if ((errNew = err + absDx) << 1 >= absDy) {
        curX += signX;
        errNew -= absDy;
      }
      curY += signY;
    }

    if ((curX & 0xFF) > 63) keepX = curX;
    if ((curY & 0xFF) > 63) keepY = curY;
    this.unitData[layer][base + 3] &= 0xFF;
    this.unitData[layer][base + 3] |= (short)errNew << 8;

    int nextPos = (curX << 8) + curY;
    // Clearing the error byte restarts the line from the new position next time.
    if (((this.tileMap[(curX + (curY << 6))] & 0xFFF) != 0) || (nextPos == prev))
    {
      this.unitData[layer][base + 3] &= 0xFF;

      if (nextPos == this.unitData[layer][(base + 2)]) {
        short oldCur = this.unitData[layer][(base)];
        this.unitData[layer][(base + 1)] = oldCur;
        // The next tile is the destination itself, so the unit does not move. Current becomes the
        // destination and previous becomes the old position only so updateDirection can turn the
        // unit; then both are reset. The destination is set to the old position so the next call
        // returns false at once, and the action is started on the target tile.
        this.unitData[layer][(base)] = ((short)nextPos);
        updateDirection(layer, 
          (base >> 3));
        // Clears the high byte that updateDirection just set to 0xF, so drawUnit2 applies no
        // movement offset for this unit.
        this.unitData[layer][base + 6] &= 0xFF;
        this.unitData[layer][(base + 2)] = oldCur;
        this.unitData[layer][(base)] = oldCur;
        performUnitAction(layer, base, curX, curY);
        return false;
      }

      // Blocked: try the alternative directions listed for the current facing
      int dirOffset = ((this.unitData[layer][(base + 6)] & 0xFF) << 3) + 16;
      curX = keepX;
      curY = keepY;
      int loopIdx;
      // Each facing has 7 candidate entries starting at 16 + facing*8. Each entry is the index of
      // a dx,dy pair in directionOffsets. A candidate must lie in the 64x64 map, since the mask
      // rejects negatives and values of 64 or more. It must also be empty and not the previous
      // tile. Setting loopIdx to 10 ends the loop, and the final increment makes it 11, so 7 means
      // no candidate was found.
      for (loopIdx = 0; loopIdx < 7; loopIdx++) {
        byte dir = this.directionOffsets[(dirOffset++)];
        int candX = curX + this.directionOffsets[dir];
        int candY = curY + this.directionOffsets[(dir + 1)];
        if ((((candX | candY) & 0xFFFFFFC0) == 0) && 
          ((this.tileMap[(candX + (candY << 6))] & 0xFFF) == 0) && (
          ((candX << 8 | candY) != prev))) {
          curX = candX;
          curY = candY;
          this.unitData[layer][base + 3] &= 0xFF;
          loopIdx = 10;
        }
      }

      // No free neighbour: the movement offset is cleared and the unit stays put.
      if (loopIdx == 7) {
        this.unitData[layer][base + 6] &= 0xFF;
        return false;
      }
    }

    int newX = curX & 0x3F;
    int newY = curY & 0x3F;
    // Moves the occupant bits (low 12) from the old tile to the new one and keeps the upper bits
    // of both tiles.
    this.tileMap[keepX + (keepY << 6)] &= 0xFFFFF000;
    this.tileMap[(newX + (newY << 6))] = ((short)(this.tileMap[(newX + (newY << 6))] & 0xFFFFF000 | savedTile));
    this.unitData[layer][(base + 1)] = this.unitData[layer][(base)];
    this.unitData[layer][(base)] = ((short)(newX << 8 | newY));

    return true;
  }

  final void updateDirection(int layer, int unitIndex) {
    int base = unitIndex << 3;
    int fromX = (this.unitData[layer][(base)] & 0xFF00) >>> 8;
    int fromY = this.unitData[layer][(base)] & 0xFF;
    // Delta is previous minus current position, packed per byte modulo 256. So 256 is (+1,0),
    // 65281 is (-1,+1) and 511 is (+1,-1). A non-adjacent delta falls to direction 0 and leaves
    // bits 0x2000 and 0x4000 unchanged.
    int delta = ((this.unitData[layer][(base + 1)] & 0xFF00) >>> 8) - fromX << 8 & 0xFF00 | (
      this.unitData[layer][(base + 1)] & 0xFF) - fromY & 0xFF;

    int dirCode = 0;
    switch (delta) {
    case 256:
      dirCode = 0;
      this.unitData[layer][base + 4] |= 0x2000;
      this.unitData[layer][base + 4] &= 0xBFFF;
      break;
    case 257:
      dirCode = 1;
      this.unitData[layer][base + 4] |= 0x2000;
      break;
    case 1:
      dirCode = 2;
      this.unitData[layer][base + 4] |= 0x2000;
      this.unitData[layer][base + 4] |= 0x4000;
      break;
    case 65281:
      dirCode = 3;
      this.unitData[layer][base + 4] |= 0x4000;
      break;
    case 65280:
      dirCode = 4;
      this.unitData[layer][base + 4] &= 0xDFFF;
      this.unitData[layer][base + 4] |= 0x4000;
      break;
    case 65535:
      dirCode = 5;
      this.unitData[layer][base + 4] &= 0xDFFF;
      break;
    case 255:
      dirCode = 6;
      this.unitData[layer][base + 4] &= 0xDFFF;
      this.unitData[layer][base + 4] &= 0xBFFF;
      break;
    case 511:
      dirCode = 7;
      this.unitData[layer][base + 4] &= 0xBFFF;
      break;
    default:
      break;
    }

    // Overwrites the whole word, so the high byte becomes 0xF. drawUnit2 reads that byte as the
    // offset scale for action kinds 0 and 3.
    this.unitData[layer][(base + 6)] = ((short)(dirCode | 0xF00));
  }

  final void updateFacing(int layer, int base, int toX, int toY)
  {
    int fromX = (this.unitData[layer][(base)] & 0xFF00) >>> 8;
    int fromY = this.unitData[layer][(base)] & 0xFF;
    // Only the signs of the rotated differences are used, so the multiplier never changes the
    // result. A zero difference leaves the matching bit as it was.
    int dxScaled = (toX - fromX) * 181;
    int dyScaled = (toY - fromY) * 181;
    int diffA = dxScaled - dyScaled;
    int diffB = dyScaled + dxScaled;

    if (diffA > 0) {
      this.unitData[layer][base + 4] |= 0x4000;
    }
    else if (diffA < 0) {
      this.unitData[layer][base + 4] &= 0xBFFF;
    }

    if (diffB < 0) {
      this.unitData[layer][base + 4] |= 0x2000;
    }
    else if (diffB > 0) {
      this.unitData[layer][base + 4] &= 0xDFFF;
    }
  }

  final void updateSelection() {
    int skipRest = 0;
    int found = 0;

    int bestIndex = 1000;

    if ((isValidPoint(this.cursorX2, this.cursorY2)) && 
      (!isPointInRect(this.cursorX2, this.cursorY2, 0, this.screenHeight - 24, this.screenWidth, 24)))
    {
      int spare = 0;

      int startX = this.screenWidth - 111 >> 1;
      int startY;
      // The 111-pixel grid is centred horizontally. Vertically it is centred in the clip height,
      // but never placed above clipMin.
      if ((startY = this.clipBottom - this.clipMin - 111 >> 1) < this.clipMin) {
        startY = this.clipMin;
      }
      if (this.active) {
        int slotIdx = 0;

        // 3x3 grid of 37-pixel cells
        for (int row = 0; (row < 3) && (found == 0); row++) {
          for (int col = 0; col < 3; col++) {
            if (isPointInRect(this.cursorX2, this.cursorY2, col * 37 + startX, row * 37 + startY, 37, 37)) {
              if (slotIdx < this.hintFlag) {
                bestIndex = slotIdx;
                this.buildProgress = bestIndex;
                found = 1; clearDrag(); break;
              }
            }
            slotIdx++;
          }
        }

        // While the grid is shown, a tap that hits no valid cell becomes command 47, which
        // cancels.
        if (bestIndex == 1000) {
          this.pendingCommand = 47;
          clearDrag();
        }

      }

    }

    switch (this.pendingCommand) {
    case 2:
      bestIndex = 0;
      break;
    case 3:
      bestIndex = 1;
      break;
    case 4:
      bestIndex = 2;
      break;
    case 5:
      bestIndex = 3;
      break;
    case 6:
      bestIndex = 4;
      break;
    case 7:
      bestIndex = 5;
      break;
    case 8:
      bestIndex = 6;
      break;
    case 9:
      bestIndex = 7;
      break;
    case 10:
      bestIndex = 8;
      break;
    case 19:
      // Commands 19, 21, 23 and 25 move the cursor within the 3-wide grid by -3, -1, +1 and +3,
      // and return without confirming.
      bestIndex = this.buildProgress - 3;
      skipRest = 1;
      break;
    case 21:
      bestIndex = this.buildProgress - 1;
      skipRest = 1;
      break;
    case 22:
    case 38:
      found = 1;
      break;
    case 23:
      bestIndex = this.buildProgress + 1;
      skipRest = 1;
      break;
    case 25:
      bestIndex = this.buildProgress + 3;
      skipRest = 1;
      break;
    case 47:
      setAction(6);
      this.cursorSnapshot = this.cursorIndex;
      return;
    default:
      break;
    }
    int newSel;
    // Masking turns a negative or unset index (1000) into 232..255, which the hintFlag check
    // rejects as long as hintFlag is below that. Choosing the already selected cell confirms it.
    if ((newSel = bestIndex & 0xFF) == this.buildProgress) {
      found = 1;
    } else if (newSel < this.hintFlag) {
      this.buildProgress = newSel;
    }

    if (skipRest != 0) {
      return;
    }

    if (this.buildProgress != this.lastSelected) {
      this.hintTimer = 40;
    }
    this.lastSelected = this.buildProgress;

    if (found != 0) {
      issueCommand();
      setAction(8);
      this.cursorSnapshot = this.cursorIndex;
    }
  }

  final void issueCommand()
  {
    switch (this.actionType) {
    case 0:
      // The sum of stats 2 and 49, which counts queued units, must stay below the cap in stat 3.
      if ((this.playerStats[0][2] + this.playerStats[0][49] < this.playerStats[0][3]) && 
        (canAfford(0, 0, this.buildQueue[this.lastSelected])))
      {
        findEntity(0, this.buildQueue[this.lastSelected]);
      }
      break;
    case 1:
      int cap;
      if ((cap = this.buildQueue[this.lastSelected]) > 12) {
        cap = 12;
      }
      if (canAfford(0, 1, this.buildQueue[this.lastSelected])) {
        this.hudLeft = 1;
        this.hudTop = cap;
        this.commandIndex = this.screenHeight;
        this.commandCount = 8;
      }
      break;
    case 2:
      if (canAfford(0, 2, this.buildQueue[this.lastSelected])) {
        this.commandSlots[0][this.buildCount + 2] |= 0x20000000;
        this.commandSlots[0][this.buildCount + 2] |= 0x10000;
        this.commandSlots[0][this.buildCount + 2] &= ~0xFF00;
        subtractCost(0, 2, this.buildQueue[this.lastSelected]);
      }
      break;
    default:
      break;
    }
  }

  final boolean isAllowed(int techIndex) {
    if (!this.animReverse) {
      return true;
    }
    // techFlags holds a block per action type, starting at 0, 10 and 23. The count limits include
    // busy entities.
    switch (this.actionType) {
    case 0:
      if (this.techFlags[(0 + techIndex)] == 0) {
        return false;
      }
      if (techIndex == 9) {
        if (this.playerStats[0][74] + this.playerStats[0][65] > 0)
        {
          return false;
        }
      }
      break;
    case 1:
      if (this.techFlags[(10 + techIndex)] == 0) {
        return false;
      }
      switch (techIndex) {
      case 1:
        if (countEntities(0, 1, false) >= 2) {
          return false;
        }
        break;
      case 11:
        if (countEntities(0, 11, false) >= 4) {
          return false;
        }
        break;
      case 12:
        if (countEntities(0, 12, false) >= 5)
        {
          return false;
        }
      }
      break;
    case 2:
      if (this.techFlags[(23 + techIndex)] == 0) {
        return false;
      }
      break;
    }return true;
  }

  final int findEntity(int player, int type)
  {
    int blockType = 0;
    switch (type) {
    case 0:
      blockType = 11;
      break;
    case 7:
      blockType = 2;
      break;
    case 4:
      blockType = 7;
      break;
    case 9:
      blockType = 3;
      break;
    case 8:
      blockType = 6;
      break;
    case 5:
    case 6:
      blockType = 8;
      break;
    case 2:
    case 3:
      blockType = 10;
      break;
    default:
      break;
    }

    int offset = 0;
    // Entries are 4 ints each. Only the first matching building is used; if it is busy
    // (0x40000000), -1 is returned even if another would be free. Unmapped types search for block
    // type 0.
    for (int n = 0; n < this.playerStats[player][4]; n++) {
      if ((this.commandSlots[player][(offset + 3)] & 0xFF) == blockType) {
        if ((this.commandSlots[player][(offset + 2)] & 0x40000000) != 0) {
          return -1;
        }
        // Adds one to the queue count kept in bits 16 and up. Types 0 and 1 both count into stat
        // 66.
        this.commandSlots[player][(offset + 2)] += 65536;
        this.playerStats[player][49] += 1;
        int level;
        if ((level = type - 1) < 0) {
          level = 0;
        }
        this.playerStats[player][66 + level]++;
        return offset;
      }
      offset += 4;
    }
    return -1;
  }

  final int countEntities(int player, int type, boolean skipBusy)
  {
    int count = 0;
    int offset = 0;

    int n = this.playerStats[player][4];
    for (int k = 0; k < n; k++) {
      if ((this.commandSlots[player][(offset + 3)] & 0xFF) == type) {
        if (skipBusy) {
          if ((this.commandSlots[player][(offset + 2)] & 0x40000000) == 0) {
            count++;
          }
        }
        else {
          count++;
        }
      }
      offset += 4;
    }
    return count;
  }

  final void performUnitAction(int layer, int unit, int tileX, int tileY) {
    System.out.println("[DEBUG] start Action Unit");
    int newAction = 0;
    int tileIdx = tileX + (tileY << 6);

    int owner;
    switch (this.tileMap[tileIdx] & 0x300) {
    case 256:
      if ((owner = (this.tileMap[tileIdx] & 0xC00) >> 10) == layer) {
        int unitType;
        if ((unitType = this.unitData[layer][(unit + 3)] & 0xFF) > 2) {
          break;
        }
        if ((this.unitData[layer][(unit + 7)] & 0xF) == 3) {
          // Deliver the carried resource
          int slotIdx = ((this.unitData[layer][(unit + 7)] & 0xF0) >> 4) - 1;
          newAction = 0;
          this.unitData[layer][unit + 7] = 0;
          int scale = 256;
          if (layer == 1) {
            scale = this.alphaLimit;
          }
          // Layer 1 income is scaled by alphaLimit/256. Example: 10 carried with alphaLimit 192
          // adds 7. With a scale below 256, stat 90 gains nothing.
          this.playerStats[layer][5 + slotIdx] += this.playerStats[layer][(50 + slotIdx)] * scale >> 8;
          this.playerStats[layer][90] += scale >> 8;
          this.atTop = true;
          if (layer == 0) {
            this.unitData[layer][unit + 2] = this.unitData[layer][(unit + 5)];
            this.unitData[layer][unit + 3] &= 0xFF;
            break;
          }
          short packedTarget;
          // Slot 5 is a packed x,y position, converted here to a tile index.
          int targetIdx = ((packedTarget = this.unitData[layer][(unit + 5)]) >>> 8) + ((packedTarget & 0xFF) << 6);

          int targetType;
          // The old target is reused only if its kind and low two bits still match what
          // getTargetType asks for; otherwise findTile searches from the current position.
          if ((targetType = getTargetType(layer)) == (this.tileMap[targetIdx] & 0x303)) {
            this.unitData[layer][unit + 2] = this.unitData[layer][(unit + 5)];
            this.unitData[layer][unit + 3] &= 0xFF;
            break;
          }

          findTile(this.unitData[layer][(unit + 0)], targetType); break;
        }

        // Buildings use 4 ints per entry in commandSlots, while units use 8 shorts in unitData,
        // hence the different shifts.
        int cell = (this.tileMap[tileIdx] & 0xFF) << 2;
        if ((this.commandSlots[layer][(cell + 2)] & 0xFF) >= 255) {
          break;
        }
        newAction = 4;
        this.unitData[layer][(unit + 7)] = 4;
        this.unitData[layer][(unit + 5)] = ((short)(tileX << 8 | tileY));
      }
      else {
        newAction = 1;
        this.unitData[layer][(unit + 7)] = 1;
        int cell = (this.tileMap[tileIdx] & 0xFF) << 2;
        this.unitData[layer][(unit + 5)] = ((short)(tileX << 8 | tileY));
        this.commandSlots[owner][cell + 2] |= 0x80000000;
      }
      break;
    case 512:
      if ((owner = (this.tileMap[tileIdx] & 0xC00) >> 10) == layer) {
        newAction = 0;
        this.unitData[layer][(unit + 7)] = 0;
      }
      else {
        newAction = 1;
        this.unitData[layer][(unit + 7)] = 1;
        int cell = (this.tileMap[tileIdx] & 0xFF) << 3;
        this.unitData[layer][(unit + 5)] = ((short)(tileX << 8 | tileY));
        int fromX = this.unitData[layer][(unit + 0)] >>> 8;
        int fromY = this.unitData[layer][(unit + 0)] & 0xFF;
        this.unitData[owner][(cell + 5)] = ((short)(fromX << 8 | fromY));

        this.unitData[owner][cell + 7] &= 0xFFF0;
        this.unitData[owner][cell + 7] |= 0x1;
        // The attacked unit is set to action 1 against the attacker, turned to the opposite
        // facing, and flipped toward it. Its whole slot 6 is replaced, which clears its offset.
        this.unitData[owner][(cell + 6)] = ((short)((this.unitData[layer][(unit + 6)] & 0xFF) + 4 & 0x7));
        updateFacing(owner, 
          cell, fromX, fromY);
      }
      break;
    case 768:
      if (((this.tileMap[tileIdx] & 0x3) == 0) || (this.unitData[layer][(unit + 3)] > 1)) {
        break;
      }
      // Low nibble 2 is the action kind; bits 4-5 hold the resource kind 1..3, which delivery
      // turns into slot 0..2. Example: kind 2 gives 0x6622.
      newAction = 0x6602 | (this.tileMap[tileIdx] & 0x3) << 4;
      this.unitData[layer][(unit + 7)] = ((short)newAction);
      this.unitData[layer][(unit + 5)] = ((short)(tileX << 8 | tileY));
      this.unitData[layer][unit + 3] &= 0xFF;
      break;
    default:
      break;
    }

    // Every path ends by overwriting slot 7 with newAction, so any early break leaves the unit
    // with action 0.
    this.unitData[layer][(unit + 7)] = ((short)newAction);
  }

}
