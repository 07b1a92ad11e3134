package CyteVia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements CommandListener
{
  static int globalCounter = 0;
  static int globalState;
  public CyteVia_2 midlet;
  public int mode;
  boolean needsRedraw = false;
  boolean showCancelButton = false;
  public String[] labels;
  public int lineHeight;
  public int fontHeight;
  public int scrollOffset;
  public Font font;
  public short[][] unitData;
  public int[][] commandSlots;
  public short[] tileMap;
  public int[][] playerStats;
  public static int currentFlag;
  public int nextScreen;
  public int screenState;
  public int idleTicks;
  public int currentScreen2;
  public int[] itemCosts;
  public int screenWidth;
  public int screenHeight;
  public int frameTick;
  public boolean inDrag;
  public int mapWidth = 64;
  public int mapHeight = 64;
  public int offsetX;
  public int clipRight;
  public int clipMin;
  public int clipBottom;
  public boolean atTop;
  public int scrollX;
  public int scrollY;
  public int cursorIndex;
  public int cursorX;
  public int cursorY;
  public String[] hintLines;
  public int actionId;
  public int actionVariant;
  public int menuType;
  public int lineCount;
  public int minimapScale;
  public int maxLineWidth;
  public static int lastInputTime;
  public int cursorRow;
  public int brushSize;
  public int brushDepth;
  public int animTick;
  public Graphics graphics;
  int pendingCommand;
  int animFrame2;
  public String lastMessage;
  private int pointerX;
  private int pointerY;
  private short cursorX2;
  private short dirtyY1;
  private short cursorY2;
  private short dirtyY2;
  public int bonusCount;
  int popupX;
  int popupY;
  int popupWidth;
  int popupHeight;
  public int moveTarget;
  public int bonusIndex;
  public int holdCount;
  public int lastCommand;
  int bestTileX;
  int bestTileY;

  public final void drawMap(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    paramGraphics.setColor(3438335);
    paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    int i = this.screenWidth >> 1;
    int j = this.screenHeight >> 1;
    Image localImage;
    if ((localImage = createFilledImage(20, 240, 120, 3438335)) == null)
      return;
    int m = 0;
    if ((isValidPoint(this.pointerX, this.pointerY)) && (!isPointerInside(0, this.screenHeight - 24, this.screenWidth, 24)) && (!isPointerInside(0, 0, this.screenWidth, 18)))
      m = 1;
    int k;
    int n;
    if (this.idleTicks < this.mapHeight)
    {
      // build the map image up to 16 rows per frame
      for (k = 0; (k < 16) && (this.idleTicks < this.mapHeight); k++)
      {
        for (n = 0; n < this.mapWidth; n++)
          drawTile(this.graphics, n, this.idleTicks);
        this.idleTicks += 1;
      }
    }
    else
    {
      for (k = 0; k < 2; k++)
      {
        n = 0;
        int i1 = this.playerStats[k][2];
        int i2 = 0;
        while (i2 < i1)
        {
          short s1 = this.unitData[k][(n + 0)];
          int i5 = s1 >>> 8;
          int i7 = s1 & 0xFF;
          short s2 = this.unitData[k][(n + 1)];
          int i6 = s2 >>> 8;
          int i8 = s2 & 0xFF;
          int i9 = this.unitData[k][(n + 6)] & 0xF0;
          // A unit's two tiles are redrawn when it has moved and bits 4–7 of word 6 are clear.
          // Each frame also redraws one unit in turn (frameTick % count). A count of 0 skips the
          // loop, so the modulo never divides by zero. Cells with bit 15 of tileMap set are
          // skipped.
          if (((((i6 != i5) || (i8 != i7)) && (i9 == 0)) || (i2 == this.frameTick % i1)) && ((this.tileMap[(i5 + (i7 << 6))] & 0x8000) == 0))
          {
            drawTile(this.graphics, i6, i8);
            drawTile(this.graphics, i5, i7);
          }
          i2++;
          n += 8;
        }
        int i10;
        if ((i10 = this.playerStats[k][4]) != 0)
        {
          if (i10 > 1)
            i10 = this.frameTick % (i10 - 1) << 2;
          int i11 = this.commandSlots[k][(i10 + 0)];
          drawTile(this.graphics, i11 >>> 8, i11 & 0xFF);
        }
      }
    }
    // The map image is 240 px wide, so scrollX 0 centres it horizontally. scrollY 0 puts its top
    // at mid-screen.
    k = i - this.scrollX - 120;
    n = j - this.scrollY;
    paramGraphics.setClip(this.offsetX, this.clipMin, this.clipRight - this.offsetX, this.clipBottom - this.clipMin);
    ResourceLoader.drawClippedRegion(paramGraphics, localImage, 0, 0, 240, 120, 0, k, n, 0);
    paramGraphics.setColor(16777215);
    // frameTick & 3 runs 0,1,2,3, which gives animTick 0,1,2,1, a pulse for the selection
    // brackets.
    if ((this.frameTick & 0x3) >= 2)
      this.animTick = (4 - (this.frameTick & 0x3));
    else
      this.animTick = (this.frameTick & 0x3);
    // Four corner brackets around the screen centre. For example, brushSize 8 and brushDepth 8 at
    // pulse 0 give half-width 4, half-height 2 and arms 3 px long.
    int i10 = (this.brushSize >> 1) + this.animTick;
    int i11 = (this.brushDepth >> 2) + this.animTick;
    int i5 = this.brushSize / 3 + 1;
    int i6 = i - i10;
    int i7 = j - i11;
    int i3 = i + i10;
    int i4 = j + i11;
    paramGraphics.drawLine(i3, i4, i3 - i5, i4);
    paramGraphics.drawLine(i3, i4, i3, i4 - i5);
    paramGraphics.drawLine(i6, i7, i6 + i5, i7);
    paramGraphics.drawLine(i6, i7, i6, i7 + i5);
    paramGraphics.drawLine(i3, i7, i3 - i5, i7);
    paramGraphics.drawLine(i3, i7, i3, i7 + i5);
    paramGraphics.drawLine(i6, i4, i6 + i5, i4);
    paramGraphics.drawLine(i6, i4, i6, i4 - i5);
    if (m != 0)
    {
      k = this.pointerX - (i6 + i3 >> 1);
      n = this.pointerY - (i7 + i4 >> 1);
      // Turns the tap's offset from the bracket centre into cell steps. A tap 16 px right (k=16,
      // n=0) adds 2 to cursorX and subtracts 2 from cursorY.
      this.cursorX += (n << 1) + k >> 3;
      this.cursorY += (n << 1) - k >> 3;
      // Scroll and cursor are stored in the popup fields before switching to screen 8.
      this.popupX = this.scrollX;
      this.popupY = this.scrollY;
      this.popupWidth = this.cursorX;
      this.popupHeight = this.cursorY;
      this.clipMin = 0;
      this.clipBottom = this.screenHeight;
      this.inDrag = true;
      this.nextScreen = 8;
      clearPointer();
      updateCursor();
      return;
    }
    if (this.idleTicks < 10)
      return;
    int b = this.pendingCommand;
    if (this.animFrame2 == 0)
      return;
    // a key held for several frames repeats its command
    if (this.animFrame2 == this.lastCommand)
    {
      this.holdCount += 1;
      if (this.holdCount >= 5)
        b = this.animFrame2;
    }
    else
    {
      this.holdCount = 0;
      this.lastCommand = this.animFrame2;
    }
    switch (b)
    {
    // These cases fall through into 47. Case 47 alone leaves the popup fields unchanged.
    case 1:
    case 6:
    case 22:
    case 38:
      this.popupX = this.scrollX;
      this.popupY = this.scrollY;
      this.popupWidth = this.cursorX;
      this.popupHeight = this.cursorY;
    case 47:
      this.clipMin = 0;
      this.clipBottom = this.screenHeight;
      this.inDrag = true;
      this.nextScreen = 8;
      updateCursor();
      break;
    case 2:
      b = 255;
      break;
    case 3:
    case 19:
      b = 15;
      break;
    case 4:
      b = 31;
      break;
    case 5:
    case 21:
      b = 240;
      break;
    case 7:
    case 23:
      b = 16;
      break;
    case 8:
      b = 241;
      break;
    case 9:
    case 25:
      b = 1;
      break;
    case 10:
      b = 17;
      break;
    default:
      b = 0;
    }
    // b packs a direction: high nibble 0xF0 decreases scrollX and 0x10 increases it. The low
    // nibble 0xF decreases scrollY and 0x1 increases it. So 255 moves both down, and 17 moves both
    // up.
    if ((b & 0xF0) == 240)
    {
      // scrollX moves in steps of 4 within -120..120. scrollY moves in steps of 2 within 0..120.
      // Each step also shifts the cursor by one cell.
      if (this.scrollX > -119)
      {
        this.scrollX -= 4;
        this.cursorX -= 1;
        this.cursorY += 1;
      }
    }
    else if (((b & 0xF0) == 16) && (this.scrollX < 119))
    {
      this.scrollX += 4;
      this.cursorX += 1;
      this.cursorY -= 1;
    }
    if ((b & 0xF) == 15)
    {
      if (this.scrollY > 0)
      {
        this.scrollY -= 2;
        this.cursorX -= 1;
        this.cursorY -= 1;
      }
    }
    else if (((b & 0xF) == 1) && (this.scrollY < 119))
    {
      this.scrollY += 2;
      this.cursorX += 1;
      this.cursorY += 1;
    }
  }

  public final void drawTile(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    // Index x + y * 64, masked to 12 bits, so coordinates outside 0..63 wrap into the 4096-cell
    // map instead of throwing.
    short s = this.tileMap[(paramInt1 + (paramInt2 << 6) & 0xFFF)];
    paramGraphics.setClip(0, 0, 240, 120);
    int i1 = paramInt1 + paramInt1;
    int i2 = paramInt2 + paramInt2;
    // Isometric projection into the 240 x 120 image. For example, cell (10, 4) lands at x = 20 - 8
    // + 120 = 132 and y = (8 + 20) >> 1 = 14.
    int i3 = i1 - i2 + 120;
    int i4 = i2 + i1 >> 1;
    int i5 = (s & 0xC00) >> 10;
    // With bit 15 set, only a low-12-bit value of 768 gets a colour. Any other value leaves all
    // five pixels at 0.
    if (s < 0)
    {
      if ((s & 0xFFF) == 768)
      {
        i = 3438335;
        j = 3438335;
        k = 3438335;
        m = 3438335;
        n = 3438335;
      }
    }
    else
      switch (s & 0x300)
      {
      case 0:
        if ((s & 0x4000) != 0)
        {
          i = 2385412;
          j = 2385412;
          k = 2385412;
          m = 2385412;
          n = 2385412;
        }
        else
        {
          i = 47872;
          j = 47872;
          k = 47872;
          m = 47872;
          n = 47872;
        }
        break;
      case 256:
        if (i5 == 0)
        {
          i = 128;
          j = 128;
          k = 128;
          m = 128;
          n = 128;
          paramGraphics.setColor(128);
          paramGraphics.fillRect(i3 + 1, i4, 1, 1);
          paramGraphics.setColor(128);
          paramGraphics.fillRect(i3 - 1, i4, 1, 1);
        }
        else
        {
          i = 15728640;
          j = 15728640;
          k = 15728640;
          m = 15728640;
          n = 15728640;
        }
        break;
      case 512:
        // These tiles are not drawn while the map image is still being built. Only later per-frame
        // redraws show them.
        if (this.idleTicks < this.mapHeight)
          return;
        m = 2121728;
        k = 2121728;
        n = 2121728;
        if (i5 == 0)
        {
          i = 15790320;
          j = 128;
        }
        else
        {
          i = 15790320;
          j = 15728640;
        }
        break;
      case 768:
        int i6;
        if ((i6 = s & 0x3) == 0)
        {
          i = 3438335;
          j = 3438335;
          k = 3438335;
          m = 3438335;
          n = 3438335;
        }
        else if (i6 == 1)
        {
          paramGraphics.setColor(2129920);
          paramGraphics.fillRect(i3, i4 - 2, 1, 1);
          paramGraphics.setColor(8433664);
          paramGraphics.fillRect(i3, i4 - 1, 1, 1);
          paramGraphics.setColor(2129920);
          paramGraphics.fillRect(i3 + 1, i4, 1, 1);
          paramGraphics.setColor(2129920);
          paramGraphics.fillRect(i3 - 1, i4, 1, 1);
          i = 4235264;
          j = 8404992;
          k = 2129920;
          m = 8404992;
          n = 8404992;
        }
        else if (i6 == 2)
        {
          i = 15790080;
          j = 8421376;
          k = 12632192;
          m = 15790080;
          n = 8421376;
        }
        else if (i6 == 3)
        {
          i = 8421504;
          j = 10526848;
          k = 10526848;
          m = 8421504;
          n = 10526975;
        }
        break;
      default:
        break;
      }
    // Each tile is a five-pixel cross: top, centre, left, right, bottom.
    paramGraphics.setColor(i);
    paramGraphics.fillRect(i3, i4, 1, 1);
    paramGraphics.setColor(j);
    paramGraphics.fillRect(i3, i4 + 1, 1, 1);
    paramGraphics.setColor(k);
    paramGraphics.fillRect(i3 - 1, i4 + 1, 1, 1);
    paramGraphics.setColor(m);
    paramGraphics.fillRect(i3 + 1, i4 + 1, 1, 1);
    paramGraphics.setColor(n);
    paramGraphics.fillRect(i3, i4 + 2, 1, 1);
  }

  final void wrapText(int paramInt)
  {
    efficiency localefficiency;
    String str1 = (localefficiency = new efficiency(this.currentScreen2)).getText(paramInt);
    // The last character is never scanned as a separator. The final line takes it in through
    // substring(m, i + 1).
    int i = str1.length() - 1;
    // Message 0 of screen 82 gets a 64-line buffer. All others get 32.
    if ((this.currentScreen2 == 82) && (paramInt == 0))
      this.hintLines = new String[64];
    else
      this.hintLines = new String[32];
    int j;
    if (this.actionId == 1)
      j = 1;
    else
      j = 3;
    efficiency localefficiency1;
    this.hintLines[0] = (localefficiency1 = new efficiency(99)).getText(j);
    this.lineCount = 1;
    int k = 0;
    int m = 0;
    int n = 0;
    this.minimapScale = 0;
    this.maxLineWidth = 0;
    while (k < i)
    {
      int i1 = k;
      for (; k < i; k++)
      {
        char ch;
        if (((ch = str1.charAt(k)) == '@') || (ch == ' '))
        {
          n++;
          break;
        }
      }
      if (str1.charAt(k++) == '@')
      {
        int i3;
        int i5 = 0;
        // Markup after '@': '1'–'7' inserts itemCosts[0..6], 'B'–'G' inserts labels[0..5], and 'V'
        // inserts lastMessage. Each insertion takes a line of its own. 'A' adds a null line, drawn
        // as a diamond. Any other code ends the line just before the "@x".
        switch (str1.charAt(k++))
        {
        case '1':
          i5 = -1;
          break;
        case '2':
          i5 = -2;
          break;
        case '3':
          i5 = -3;
          break;
        case '4':
          i5 = -4;
          break;
        case '5':
          i5 = -5;
          break;
        case '6':
          i5 = -6;
          break;
        case '7':
          i5 = -7;
          break;
        case 'A':
          i5 = 10;
          break;
        case 'B':
          i5 = -8;
          break;
        case 'C':
          i5 = -9;
          break;
        case 'D':
          i5 = -10;
          break;
        case 'E':
          i5 = -11;
          break;
        case 'F':
          i5 = -12;
          break;
        case 'G':
          i5 = -13;
          break;
        case 'V':
          i5 = -1000;
          break;
        default:
          break;
        }
        if (i5 < 0)
        {
          if (i5 == -1000)
          {
            this.hintLines[this.lineCount] = this.lastMessage;
          }
          else
          {
            int i6;
            if ((i6 = -i5) > 7)
              this.hintLines[this.lineCount] = (this.labels[(i6 - 8)] + "");
            else
              this.hintLines[this.lineCount] = (this.itemCosts[(i6 - 1)] + "");
          }
          i3 = measureText(this.hintLines[(this.lineCount++)]);
          this.minimapScale += 2 + (this.lineHeight + this.scrollOffset);
        }
        else if (i5 == 0)
        {
          try
          {
            this.hintLines[this.lineCount] = str1.substring(m, k - 2);
          }
          catch (Exception localException1)
          {
          }
          i3 = measureText(this.hintLines[(this.lineCount++)]);
          this.minimapScale += 2 + (this.lineHeight + this.scrollOffset);
        }
        else
        {
          this.hintLines[(this.lineCount++)] = null;
          i3 = 64;
          // A marker line is 32 px taller than a text line, plus one extra lineHeight.
          this.minimapScale += 2 + (this.scrollOffset + 32 + (this.lineHeight << 1));
        }
        m = k;
        n = 0;
        if (this.maxLineWidth < i3)
          this.maxLineWidth = i3;
        continue;
      }
      // Measured from the line start up to and including the separator just passed. The limit is
      // the margin width set by showScreen.
      if (this.font.substringWidth(str1, m, k - m) >= this.clipRight - this.offsetX)
      {
        if (n < 1)
        {
          m = k;
          n = 0;
          continue;
        }
        // line is full: break it before the last word and rescan from there
        this.hintLines[this.lineCount] = str1.substring(m, i1);
        int i3 = measureText(this.hintLines[(this.lineCount++)]);
        this.minimapScale += 2 + (this.lineHeight + this.scrollOffset);
        m = i1;
        k = i1;
        n = 0;
        if (this.maxLineWidth < i3)
          this.maxLineWidth = i3;
        if (k >= i)
          break;
        continue;
      }
      if (k >= i)
      {
        this.hintLines[this.lineCount] = str1.substring(m, i + 1);
        int i3 = measureText(this.hintLines[(this.lineCount++)]);
        this.minimapScale += 2 + (this.lineHeight + this.scrollOffset);
        if (this.maxLineWidth < i3)
          this.maxLineWidth = i3;
        break;
      }
    }
    int i3 = (clipBottom - clipMin);
    int i5 = 16 + (lineHeight << 1);

    // Largest scroll offset: text height minus visible height plus the title allowance. For
    // example, 200 - 160 + (16 + 24) gives 80 with lineHeight 12.
    this.cursorRow = (minimapScale - i3 + i5);
    // Clears pending commands so the key that opened the text does not act on it.
    this.animFrame2 = (this.pendingCommand = 0);
  }

  public final boolean showScreen(int paramInt)
  {
    // Margins must be set before wrapText, which wraps to clipRight - offsetX.
    if (this.screenWidth <= 128)
    {
      this.offsetX = 4;
      this.clipRight = (this.screenWidth - 4);
    }
    else
    {
      this.offsetX = 8;
      this.clipRight = (this.screenWidth - 16);
    }
    if (paramInt == 0)
      this.menuType = currentFlag;
    // Menu types 4 and 6 lose 24 px at the bottom. exitScreen gives them back, so menuType must
    // not change in between.
    if ((this.menuType == 6) || (this.menuType == 4))
      this.clipBottom -= 24;
    wrapText(this.actionVariant);
    this.animTick = 0;
    this.needsRedraw = false;
    this.showCancelButton = false;
    return true;
  }

  public final void exitScreen()
  {
    this.animFrame2 = (this.pendingCommand = 0);
    clearArray(this.hintLines);
    this.needsRedraw = true;
    this.showCancelButton = true;
    this.offsetX = 0;
    this.clipRight = this.screenWidth;
    if ((this.menuType == 6) || (this.menuType == 4))
      this.clipBottom += 24;
  }

  public final void drawDialog(Graphics paramGraphics)
  {
    // The box is centred on the widest line and the total text height, then clamped to the screen
    // and the clip band.
    int j = (this.screenWidth - this.maxLineWidth >> 1) - 8;
    int k = (this.clipBottom - this.clipMin - this.minimapScale >> 1) + this.clipMin - 8;
    int m = this.maxLineWidth + 16;
    int n = this.minimapScale + 24;
    // Bottom of the unclamped box, where the title tab sits.
    int i1 = k + n - 8;
    if (j < 0)
      j = 0;
    if (m > this.screenWidth)
      m = this.screenWidth;
    if (k < this.clipMin)
      k = this.clipMin;
    if (n > this.clipBottom - this.clipMin)
      n = this.clipBottom - this.clipMin;
    int i5 = 0;
    int i6 = 0;
    drawFrame(paramGraphics, j, k, m, n);
    int i7 = j;
    j += 2;
    k += 6;
    m -= 4;
    n -= 12;
    paramGraphics.setClip(j, k, m, n);
    int i8 = k;
    int i9 = k + n;
    k += 2;
    // lastInputTime is the scroll offset of the text.
    int i12 = k - lastInputTime;
    for (int i13 = 1; i13 < this.lineCount; i13++)
    {
      if (this.hintLines[i13] == null)
      {
        // a null line stands for a diamond marker
        int i14 = i12 + this.lineHeight;
        int i15 = this.screenWidth >> 1;
        int i16 = i15 - 32;
        int i17 = i16 + 64;
        int i18 = i14 + 16;
        int i19 = i14 + 32;
        paramGraphics.setColor(16711680);
        paramGraphics.drawLine(i16, i18, i15, i14);
        paramGraphics.drawLine(i17, i18, i15, i14);
        paramGraphics.drawLine(i16, i18, i15, i19);
        paramGraphics.drawLine(i17, i18, i15, i19);
        i16++;
        paramGraphics.drawLine(i16, i18, i15, i14);
        paramGraphics.drawLine(i17, i18, i15, i14);
        paramGraphics.drawLine(i16, i18, i15, i19);
        paramGraphics.drawLine(i17, i18, i15, i19);
        i12 = i19;
      }
      else
      {
        int i14 = this.screenWidth - measureText(this.hintLines[i13]) >> 1;
        // Only lines that fit entirely inside the inner clip band are drawn.
        if ((i12 >= i8) && (i12 + this.fontHeight < i9))
          drawShadowText(paramGraphics, this.hintLines[i13], i14, i12, this.animTick - i13);
        i12 += 2 + (this.lineHeight + this.scrollOffset);
      }
    }
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    int i13 = measureText(this.hintLines[0]) + 12;
    int i14 = this.lineHeight + 12;
    int i15 = i1;
    // Keeps the title tab above clipBottom.
    if (i1 + i14 > this.clipBottom)
      i15 = this.clipBottom - i14;
    drawFrame(paramGraphics, i7 - (i13 >> 1) + i13 / 2, i15, i13, i14);
    int i16 = i15 + (6 + this.scrollOffset);
    int i17 = (combat.lookup((this.animTick << 6) + 512) >> 10) + 128;
    paramGraphics.setColor(16777215);
    paramGraphics.drawString(this.hintLines[0], i7 - (i13 >> 1) + 1 + 5 + i13 / 2, i16 + 1, 20);
    paramGraphics.setColor((i17 << 16 | i17 << 4) & 0xFFFF00);
    paramGraphics.drawString(this.hintLines[0], i7 - (i13 >> 1) + 5 + i13 / 2, i16, 20);
    if (isPointInRect(this.cursorX2, this.cursorY2, i7 - (i13 >> 1) + i13 / 2, i16, measureText(this.hintLines[0]) + 2, this.lineHeight + 2))
    {
      clearPointer();
      this.animFrame2 = (this.pendingCommand = 6);
      clearDrag();
    }
    // Commands are ignored for the first frames after showScreen resets animTick. Scrolling moves
    // one text line per frame. Command 6 returns to menuType.
    if (this.animTick++ > 10)
      switch (this.animFrame2)
      {
      case 3:
      case 19:
        lastInputTime -= (2 + (this.lineHeight + this.scrollOffset));
        break;
      case 6:
        this.nextScreen = this.menuType;
        this.animFrame2 = (this.pendingCommand = 0);
        break;
      case 9:
      case 25:
        lastInputTime += (2 + (this.lineHeight + this.scrollOffset));
        break;
      default:
        break;
      }
    drawScrollArrows(paramGraphics, this.screenWidth - 6 >> 1, i16);
  }

  public final void drawScrollArrows(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    // Clamps scrolling to 0..cursorRow. A negative cursorRow ends at 0.
    if (lastInputTime > this.cursorRow)
      lastInputTime = this.cursorRow;
    if (lastInputTime < 0)
      lastInputTime = 0;
    // The arrows show only on odd frames, so they blink.
    if ((this.frameTick & 0x1) == 0)
      return;
    if (this.cursorRow > 0)
    {
      if (lastInputTime > 0)
        drawSpriteRegion(paramGraphics, 21, paramInt1, this.clipMin + 2, 0, 0, 7, 6, 0, 0);
      if (lastInputTime < this.cursorRow)
        drawSpriteRegion(paramGraphics, 21, paramInt1, this.clipBottom - 8, 7, 0, 7, 6, 0, 0);
    }
  }

  public final boolean enterMapView(int paramInt)
  {
    this.offsetX = 0;
    this.clipRight = this.screenWidth;
    this.bonusCount = -1;
    if (this.clipMin == 0)
      this.atTop = true;
    this.needsRedraw = true;
    this.showCancelButton = true;
    return true;
  }

  public final void handleTouch()
  {
    if (!isValidPoint(this.pointerX, this.pointerY))
    {
      this.moveTarget = this.cursorIndex;
      return;
    }
    // A drag is cancelled when its dirtyY1/dirtyY2 point lies in the top bar and the
    // cursorX2/cursorY2 point does not.
    if (isPointerInside(0, 0, this.screenWidth, 24))
    {
      if ((isPointInRect(this.dirtyY1, this.dirtyY2, 0, 0, this.screenWidth, 24)) && (!isPointInRect(this.cursorX2, this.cursorY2, 0, 0, this.screenWidth, 24)))
        clearDrag();
      return;
    }
    int i;
    if (isPointerInside(0, i = this.screenHeight - 24, this.screenWidth, 24))
    {
      // Only the middle 120 px of the bottom bar holds buttons.
      if (!isPointerInside(60, i, 120, 24))
      {
        if ((isPointInRect(this.dirtyY1, this.dirtyY2, 0, i, this.screenWidth, 24)) && (!isPointInRect(this.cursorX2, this.cursorY2, 0, i, this.screenWidth, 24)))
          clearDrag();
        return;
      }
      byte b;
      if ((b = pickButton()) != 0)
        switch (b)
        {
        case 1:
          this.animFrame2 = (this.pendingCommand = 12);
          break;
        case 2:
          this.animFrame2 = (this.pendingCommand = 11);
          break;
        case 4:
          this.animFrame2 = (this.pendingCommand = 1);
          break;
        default:
          break;
        }
      // The pointer is cleared only once neither point is valid.
      if ((!isValidPoint(this.dirtyY1, this.dirtyY2)) && (!isValidPoint(this.cursorX2, this.cursorY2)))
        clearPointer();
      return;
    }
    int j;
    int k;
    int m;
    int n;
    // Nothing happens until the dirtyY1/dirtyY2 point is valid.
    if ((isValidPoint(this.cursorX2, this.cursorY2)) && (!isValidPoint(this.dirtyY1, this.dirtyY2)))
      return;
    if (!isValidPoint(this.dirtyY1, this.dirtyY2))
      return;
    int i2 = this.dirtyY1;
    int i3 = this.dirtyY2;
    int i1 = this.brushDepth;
    // Converts the scroll offset into diagonal map units, where 32 units make one cell. For
    // example, scrollX 40 and scrollY 20 give i = 80 and j = 0, so the search starts at cell (2,
    // 0).
    i = this.scrollX + (this.scrollY << 1);
    j = (this.scrollY << 1) - this.scrollX;
    k = -(i & 0x1F) + (j & 0x1F);
    m = (i & 0x1F) + (j & 0x1F) >> 1;
    n = k - 32;
    int i4 = 2 - m;
    int i5 = i >> 5;
    int i6 = j >> 5;
    int i7 = 64;
    this.bestTileX = -64;
    this.bestTileY = -64;
    int i10;
    // Starts at the squared screen diagonal, which is at least any distance to an on-screen point.
    // The strict > below keeps the first cell found on a tie.
    int i11 = i10 = this.screenWidth * this.screenWidth + this.screenHeight * this.screenHeight;
    int i12 = 0;
    int i13 = 0;
    int i14 = 0;
    int i15 = 0;
    // find the visible map cells nearest to the press and the release points
    while (i1-- > 0)
    {
      int i16 = n - i7;
      int i18 = this.brushSize;
      while (i18-- > 0)
      {
        // (i5 | i6) & 0xFFFFFFC0 is zero only when both coordinates lie in 0..63. A value of -1 or
        // 64 fails the test, so cells off the map are never picked.
        if (((i5 | i6) & 0xFFFFFFC0) == 0)
        {
          int i17 = (this.cursorX2 - i16) * (this.cursorX2 - i16) + (this.cursorY2 - i4) * (this.cursorY2 - i4);
          if (i10 > i17)
          {
            i10 = i17;
            this.bestTileX = i16;
            this.bestTileY = i4;
            i12 = i5;
            i13 = i6;
          }
          i17 = (i2 - i16) * (i2 - i16) + (i3 - i4) * (i3 - i4);
          if (i11 > i17)
          {
            i11 = i17;
            i14 = i5;
            i15 = i6;
          }
        }
        i16 += 64;
        i5++;
        i6--;
      }
      // Rows alternate their horizontal offset (i7 goes 64, 0, 32, 0, 32 …) and step 16 px down.
      // Columns step 64 px, so the candidates form the diamond grid of the view.
      if (i7 == 0)
      {
        i7 ^= 32;
        i5 -= this.brushSize;
        i6 += this.brushSize + 1;
      }
      else
      {
        i7 = 0;
        i5 -= (this.brushSize - 1);
        i6 += this.brushSize;
      }
      i4 += 16;
    }
    // A tap on the cell already selected only re-issues command 6. Moving to a new cell also
    // resets the hold counter, so no held key repeats into it.
    if ((this.cursorX == i12) && (this.cursorY == i13))
    {
      this.animFrame2 = (this.pendingCommand = 6);
    }
    else
    {
      this.cursorX = i12;
      this.cursorY = i13;
      this.animFrame2 = (this.pendingCommand = 6);
      this.holdCount = (this.lastCommand = 0);
    }
    this.bonusIndex = this.cursorIndex;
    // Cell index is x + y * 64, which matches the tileMap layout. bonusIndex keeps the previous
    // index.
    this.cursorIndex = (this.cursorX + (this.cursorY << 6));
    this.moveTarget = (i14 + (i15 << 6));
    if (this.cursorIndex != this.moveTarget)
      this.moveTarget = alignCell(this.cursorIndex, this.moveTarget);
    clearDrag();
    clearPointer();
  }
}
