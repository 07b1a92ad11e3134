package CyteVia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener{
    static int frameCounter = 0;
    static int commandArg;          // 命令参数
    static int frameCount;
    public CyteVia_2 game;     // 游戏主类
    public int bufferOffset;
    boolean needsRedraw = false;
    boolean showCancelButton = false;
    boolean dragging = false;
    public int[] bestScores;
    public String[] hintLines;
    public String loadingText;
    public byte difficulty = 0;     // 难度
    public int lineHeight;          // 行高
    public int scrollOffset;
    public Font font;
    public int frameTick;
    public int alphaLimit = 256;
    public short cachedPosA;
    public short cachedPosB;
    public short cachedPosC;
    public short[] tileMap;         // 地图方块数据
    public int[][] playerStats;     // 两个玩家的统计数据
    public boolean busy;
    public int idleTicks;
    public int currentScreen;       // 当前屏幕ID
    public static int clickCount;
    public int[] itemCosts;
    public int screenWidth;         // 屏幕宽度
    public int screenHeight;        // 屏幕高度
    public boolean enabled = true;
    public int blinkPhase;
    public int viewTicks;
    public String statusText;
    public int offsetX;
    public int clipRight;           // 右侧剪裁范围
    public int clipMin;             // 顶部剪裁范围
    public int clipBottom;          // 底部剪裁范围
    public int scrollX;
    public int scrollY;
    public int screenX;
    public int screenY;
    public int cursorIndex;
    public int cursorX;
    public int cursorY;
    public String[] labels;         // 标签字符串数组
    public int cameraOffsetX;       // 相机X偏移
    public int cameraOffsetY;       // 相机Y偏移
    public int animTick;
    byte[] dataBuffer;
    int pendingCommand;             // 待处理命令
    int animFrame2;
    private short cursorX2;
    private short dirtyY1;
    private short cursorY2;
    private short dirtyY2;
    public boolean dirty;
    public byte[] mapData;
    public int levelCount;          // 当前菜单页编号
    public int lastOp;              // 最后执行的操作ID
    public int nextState;
    public int dataBase;            // 当前菜单页数据的起始位置
    public int entryCount;          // 数据条目数量
    public int defaultIndex;
    public int scrollX2;
    public int scrollY2;
    protected Image arrowImage;     // 箭头图像
    private boolean clipTopHit;     // 顶部剪裁边界命中标志
    private boolean clipBottomHit;  // 底部剪裁边界命中标志
    MapGenerator generator;         // 地图生成器
    public int resourceId;          // 当前资源ID
    int popupX;
    int popupY;
    int popupWidth;
    int popupHeight;
    static int gridWidth = 12;      // 地图宽度
    static int gridHeight = 45;     // 地图高度

    public final void drawLabelItem(Graphics g, int x, int y, int i, int j)
    {
        // Offset by the entry index j, so each row's blend step lags the previous row by one tick.
        int k = animTick - j;
        byte byte0 = 10;
        int l = y += scrollOffset;
        int i1 = mapData[i + byte0 - 1] & 0xff;
        // A row that would be even partly outside the clip band is skipped whole. The flags record
        // which edge was hit.
        if(l < clipMin)
        {
            clipTopHit = true;
            return;
        }
        if(l + g.getFont().getHeight() > clipBottom)
        {
            clipBottomHit = true;
            return;
        }
        // Type byte 104 rows are drawn in red with a white shadow and no selection state.
        if(mapData[i + 0] == 104)
        {
            g.setColor(blendColor(0xffffff, 0xdeb4ad, k, 10));
            g.drawString(labels[i1 & 0xff], x + 1, y + 1, 20);
            g.setColor(blendColor(0xff0000, 0xdeb4ad, k, 10));
            g.drawString(labels[i1 & 0xff], x, y, 20);
            return;
        }
        int j1 = 0;
        int k1 = 0xffffff;
        // The byte is sign-extended, so this mask is non-zero exactly when bit 7 of the flag byte
        // is set (0x80 reads as -128). Only entries without that bit get the blend step quartered
        // and capped at 4.
        if((mapData[i + 0] & 0xffffff80) != 0)
        {
            if(j == defaultIndex)
            {
                j1 = 0xff0000;
                k1 = 0xffffff;
            }
        } else
        if((k >>= 2) > 4)
            k = 4;
        g.setColor(blendColor(k1, 0xdeb4ad, k, 10));
        g.drawString(labels[i1 & 0xff], x + 1, y + 1, 20);
        g.setColor(blendColor(j1, 0xdeb4ad, k, 10));
        g.drawString(labels[i1 & 0xff], x, y, 20);
    }

    public final void drawButtonItem(Graphics g, int x, int y, int i, int j)
    {
        // The shown label is the first option's label index (+9) plus the chosen offset (+11).
        // Width at +6 comes from layoutMenu.
        int k = mapData[i + 0 + 9] & 0xff;
        k += mapData[i + 0 + 9 + 2] & 0xff;
        int l = mapData[i + 0 + 6] & 0xff;
        int i1 = 0;
        
        int k2 = animTick - j;
        int k1 = 0xffffff;

        int j1 = 0xdeb4ad;
        if(y < clipMin)
        {
            clipTopHit = true;
            return;
        }
        if(y + lineHeight + 4 > clipBottom)
        {
            clipBottomHit = true;
            return;
        }
        if(j == defaultIndex)
        {
            // 选中项边框颜色随时间脉动
            int color = 128 + (GameContext.sine(animTick << 7) >> 9);
            color = color << 16; 
            g.setColor(blendColor(color ,j1, k2, 10));
            g.fillRect(x, y, l, lineHeight + 6);
            g.setColor(blendColor(0xffffff,j1,k2,10));
            g.fillRect(x + 1, y + 1, l - 2, lineHeight + 4);
            g.setColor(0xdeb4ad);
            g.fillRect(x + 2, y + 2, l - 4, lineHeight + 2);
            // Arrows and their hit zones exist only when the entry has more than one option, and
            // only after the entry's step passes 6.
            if(mapData[i + 0 + 9 + 1] > 1)
            {
                int dx = GameContext.sine(blinkPhase << 8) >> 14;
                if(k2 > 6)
                {
                    if(arrowImage != null){
                        g.drawRegion(arrowImage, 56, 0, 14, 12, 0, x - dx - 20, y + (lineHeight >> 1) - 6, 20);
                        g.drawRegion(arrowImage, 70, 0, 14, 12, 0, x + dx + l + 6, y + (lineHeight >> 1) - 6, 20);
                    }
                    // Left arrow sends command 21, right arrow 23, the label itself 22. The
                    // pointer is cleared so one tap fires once.
                    if(isPointerInside(x - 24, y, 20, lineHeight + 6))
                    {
                        animFrame2 = 21;
                        pendingCommand = 21;
                        clearPointer();
                    } else
                    if(isPointerInside(x + l + 4, y, 20, lineHeight + 6))
                    {
                        animFrame2 = 23;
                        pendingCommand = 23;
                        clearPointer();
                    }
                }
            }
        } else
        {
            if((mapData[i + 0] & 0xffffff80) != 0)
            {
                g.setColor(blendColor(0xd0d0d0,j1,k2,10));
                g.fillRect(x + 1, y + 1, l - 2, lineHeight + 4);
                g.setColor(blendColor(0xdeb4ad, j1, k2, 10));
                g.fillRect(x + 2, y + 2, l - 4, lineHeight + 2);
            } else
            {
                j1 = 0x808080;
            }
        }
        // Centres the label in the button: (l - textWidth) >> 1. For example, l=60 and
        // textWidth=40 gives x + 10.
        int k3 = x + (l - measureText(labels[k]) >> 1);
        int k4 = y + scrollOffset;
        g.setColor(blendColor(k1 ,j1, k2, 10));
        g.drawString(labels[k], k3 + 1, k4 + 4, 20);
        g.setColor(blendColor(0,j1,k2,10));
        g.drawString(labels[k], k3, k4 + 3, 20);
        if(isPointerInside(k3, k4 + 3, measureText(labels[k]), lineHeight))
        {
            animFrame2 = 22;
            pendingCommand = 22;
            clearPointer();
            clearDrag();
        }
    }

    public final int entryOffset(int i)
    {
        int j = dataBase + 6;
        for(int k = 0; k < i; k++)
            j = nextEntry(j);

        return j;
    }

    /**
     * A block (menu page) has a 6-byte header: byte 1 default index, 2 entry count, 3 label count.
     * It is followed by its entries.
     */
    public final int skipBlock(int i)
    {
        byte byte0 = mapData[i + 2];
        i += 6;
        for(int j = 0; j < byte0; j++)
            i = nextEntry(i);

        return i;
    }

    /**
     * An entry is its header plus one action field. Only a type byte of exactly 2 (unmasked,
     * unlike skipHeader) carries a second field, used when j > 0 in executeAction.
     */
    public final int nextEntry(int i)
    {
        byte byte0 = mapData[i + 8];
        i = skipHeader(i);
        i = skipField(i);
        if(byte0 == 2)
            i = skipField(i);
        return i;
    }

    /**
     * An action field is an opcode byte plus 0, 1 or 2 operand bytes. Any opcode not listed has no
     * operand, so adding an opcode with operands needs a case here.
     */
    public final int skipField(int i)
    {
        switch(mapData[i++])
        {
        case 2: // '\002'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
            i++;
            break;

        case 5: // '\005'
            i += 2;
            break;
        }
        return i;
    }

    /**
     * Entry layout: byte 0 is flags, 3 is row height, 6 and 7 are measured width and height, 8 is
     * the type (low nibble). The bytes after it depend on the type and are skipped per the table
     * below.
     */
    public final int skipHeader(int i)
    {
        i += 8;
        switch(mapData[i++] & 0xf)
        {
        default:
            break;

        case 0: // '\0'
        case 4: // '\004'
            i++;
            break;

        case 10: // '\n'
            i += 4;
            break;

        case 2: // '\002'
        case 7: // '\007'
            i += 3;
            break;

        case 3: // '\003'
        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
            i += 2;
            break;
        }
        return i;
    }

    /**
     * Walks levelCount blocks to find the current page, then loads its labels and sizes its
     * entries to the current font. It must rerun whenever the font or the text table changes.
     */
    public final void layoutMenu()
    {
        dataBase = 0;
        for(int i = 0; i < levelCount; i++)
            dataBase = skipBlock(dataBase);

        int j = mapData[dataBase + 3] & 0xff;
        defaultIndex = mapData[dataBase + 1];
        TextTable textTable = new TextTable(83+levelCount);
        labels = new String[j];
        for(int l = 0; l < j; l++)
            labels[l] = textTable.getText(l);

        entryCount = mapData[dataBase + 2] & 0xff;
        int i1 = dataBase + 6;
        for(int j1 = 0; j1 < entryCount; j1++)
        {
            switch(mapData[i1 + 8] & 0xf)
            {
            default:
                break;

            case 2: // '\002'
                int k = 0;
                for(int i2 = 0; i2 < mapData[i1 + 9 + 1]; i2++)
                {
                    int l1;
                    if((l1 = measureText(labels[mapData[i1 + 9] + i2])) > k)
                        k = l1;
                }

                // Widest option label plus 8 px of frame, stored in one byte, so widths wrap
                // modulo 256.
                mapData[i1 + 6] = (byte)(k + 8 & 0xff);
                mapData[i1 + 7] = (byte)(lineHeight + 4);
                mapData[i1 + 3] = (byte)(lineHeight + 8);
                // The entry after a type-2 entry gets the same row height, so the pair lines up as
                // one row.
                mapData[nextEntry(i1) + 3] = (byte)(lineHeight + 8);
                break;

            case 0: // '\0'
                // 10 is a placeholder height replaced by the real line height; other heights are
                // kept.
                if(mapData[i1 + 3] == 10)
                    mapData[i1 + 3] = (byte)lineHeight;
                mapData[i1 + 6] = (byte)(measureText(labels[mapData[i1 + 9]]) + 1);
                mapData[i1 + 7] = (byte)lineHeight;
                break;

            case 3: // '\003'
            case 6: // '\006'
            case 8: // '\b'
            case 9: // '\t'
                Image img;
                // If the image is missing, the stored size is left unchanged.
                if((img = getImage(10 + mapData[i1 + 9], 0)) != null)
                {
                    mapData[i1 + 6] = (byte)(img.getWidth() & 0xff);
                    mapData[i1 + 7] = (byte)(img.getHeight() & 0xff);
                }
                break;
            }
            i1 = nextEntry(i1);
        }
    }

    /**
     * Runs the first action of every type-2 entry whose flag bit 0x20 is set.
     */
    public final void runAutoEntries()
    {
        for(int i = 0; i < entryCount; i++)
        {
            int j = entryOffset(i);
            if((mapData[j + 0] & 0x20) != 0)
                if(mapData[j + 8] == 2)
                    executeAction(j, 0);
        }
    }

    public final void executeAction(int i, int j)
    {
        int pos = skipHeader(i);
        // j > 0 selects a type-2 entry's second action; any other entry always runs its first.
        if(mapData[i + 8 ] == 2 && j > 0)
            pos = skipField(pos);
        switch(mapData[pos++])
        {
        default:
            break;

        case 6: // '\006'
            // Each branch that leaves the menu resets the clip band to the full screen first.
            clipMin = 0;
            clipBottom = screenHeight;
            onMenuAction(0,82, mapData[pos]);
            lastOp = -1;
            break;

        case 11: // '\013'
            clipMin = 0;
            clipBottom = screenHeight;
            loadRecord();
            if(dataBuffer[33] == 0)
                onMenuAction(0,82,2);
            else
                switchScreen(14);
            lastOp = 0;
            break;

        case 8: // '\b'
            clipMin = 0;
            clipBottom = screenHeight;
            for(int k = 0; k < 7; k++)
                itemCosts[k] = bestScores[k];

            onMenuAction(0,82,3);
            lastOp = 0;
            break;

        case 4: // '\004'
            dragging = true;
            break;

        case 7: // '\007'
            if(switchScreen(mapData[pos]))
            {
                runAutoEntries();
            }
            break;

        case 5: // '\005'
            // Writes a value into the flag byte (offset 0) of entry ref, which can turn bits 0x80
            // and 0x20 on or off.
            byte ref = mapData[pos++];
            byte val = mapData[pos];
            pos = entryOffset(ref);
            mapData[pos] = (byte)(val & 0xff);
            break;

        case 2: // '\002'
            if(switchScreen(9))
            {
                runAutoEntries();
                nextState = mapData[pos];
                lastOp = levelCount;
            }
            break;

        case 3: // '\003'
            System.out.println("hhhhhhhhhhhhhhhhhhhhhhhhh");
            // For a type-2 entry, byte +11 is the offset of the chosen option within its label run
            // (see drawButtonItem), so every option handler below sees the chosen index in l.
            commandArg = mapData[i + 9 + 2]; 
            int l = commandArg;

            if (mapData[pos] == 74) {
                
            } else if (mapData[pos] == 67) {
                loadRecord();
                dataBuffer[30] = 0;

                // Record byte 30 is 1 when option 1 is chosen, which also stops sound.
                if (l == 1) {
                    dataBuffer[30] = 1;
                    GameContext.stopSound();
                    GameContext.soundOn = false;
                } else {
                    GameContext.soundOn = true;
                    GameContext.soundChanged = true;
                }
                saveRecord();

            } else if (mapData[pos] == 75) {
                loadRecord();
                dataBuffer[314] = (byte)l;
                GameContext.setSoundLevel(l);
                saveRecord();

            } else if (mapData[pos] == 76) {
                loadRecord();
                // The stored value is the option plus one, and the page is laid out again right
                // after.
                dataBuffer[315] = (byte)(l + 1);
                saveRecord();
                layoutMenu();

            } else if (mapData[pos] == 71) {
                System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@");
                currentScreen = 16;
                clickCount = commandArg;

            } else if (mapData[pos] == 73) {
                System.out.println("###########################");
                currentScreen = 32;
                clickCount = commandArg;

            } else if (mapData[pos] == 72) {
                loadRecord();
                dataBuffer[29] = 0;

                // Record byte 29 is 1 when option 0 is chosen, which also clears enabled.
                if (l == 0) {
                    dataBuffer[29] = 1;
                    enabled = false;
                } else {
                    enabled = true;
                }
                saveRecord();

            } else if (mapData[pos] == 65) {
                currentScreen = 0;
                int resourceStartIndex;
                // Rewrites the second action of entry 4 into opcode 2 (open page 9 with the given
                // next page). This keeps the entry's byte length only if the old action also took
                // one operand (opcodes 2, 3, 6 or 7). Otherwise nextEntry would misread every
                // later entry.
                resourceStartIndex = skipHeader(entryOffset(4));
                resourceStartIndex = skipField(resourceStartIndex);
                mapData[resourceStartIndex] = 2;
                if (commandArg == 0) {
                    mapData[resourceStartIndex + 1] = 11;
                } else if (commandArg == 1) {
                    mapData[resourceStartIndex + 1] = 12;
                } else if (commandArg == 2) {
                    mapData[resourceStartIndex + 1] = 10;
                }

            } else if (mapData[pos] == 66) {
                currentScreen = 0;
                // Only the low 4 bits of the option are kept.
                difficulty = (byte)(l & 0xf);
            }
        }
    }

    public final boolean enterMenu(int i)
    {
        clipBottomHit = false;
        clipTopHit = false;
        return true;
    }

    public final void updateMenu(Graphics g)
    {
        
        if(lastOp != -1)
            lastOp = levelCount;
        // A page change restarts animTick, so each row's fade-in restarts from entry 0.
        if(nextState != levelCount)
        {
            levelCount = nextState;
            animTick = 0;

            scrollX2 = 0;
            scrollY2 = 0;

            if(levelCount == 2 || levelCount == 3 || levelCount == 4)
            {
                
                needsRedraw =  false;
                showCancelButton = false;
            }
        }

        switchScreen(4);
    }

    public final boolean enterStats(int i)
    {
        needsRedraw = true;
        showCancelButton = false;

        clipMin = 0;
        offsetX = 0;
        clipBottom = screenHeight;
        
        clipRight = screenWidth;
        labels = new String[6];
        TextTable textTable = new TextTable(97);
        for(int i1 = 0; i1 < 6; i1++)
            labels[i1] = textTable.getText(i1);

        return true;
    }

    public final void exitStats()
    {
        clearArray(labels);
    }

    public final void paintStats(Graphics g)
    {
        int i = 0;

        drawFrame(g, 0, 0, screenWidth, screenHeight);
        // Precedence gives (screenWidth - width) >> 1, centring the title.
        drawShadowText(g, labels[5],  screenWidth - measureText(labels[5]) >> 1, 9 + scrollOffset, animTick);
        int k = clipRight - offsetX - 24;
        int l = 0;
        // The first heading never goes above y=17, leaving room for the title.
        if((l = (screenHeight >> 1) - 35) < 17)
            l = 17;
        drawShadowText(g, labels[1], 12, l, animTick);
        l += lineHeight + 3;
        int i1;
        // Both players' bars are scaled by their combined total, which is checked > 0 before
        // dividing. For example, k=100 with totals 30 and 70 gives bars of 30 and 70 px. The
        // lighter stat is drawn over the darker one.
        if((i1 = playerStats[0][0x56] + playerStats[1][0x56]) > 0)
        {
            int j1 = playerStats[0][0x56] * k / i1;
            g.setColor(0x10407f);
            g.fillRect(12, l, j1, 3);
            j1 = playerStats[0][2] * k / i1;
            g.setColor(0x2080ff);
            g.fillRect(12, l, j1, 3);
            l += 3;
            j1 = playerStats[1][0x56] * k / i1;
            g.setColor(0x7f1810);
            g.fillRect(12, l, j1, 3);
            j1 = playerStats[1][2] * k / i1;
            g.setColor(0xff3020);
            g.fillRect(12, l, j1, 3);
            l += 7;
        } else
        {
            l += 10;
        }
        drawShadowText(g, labels[2], 12, l, animTick + 1);
        l += lineHeight + 3;
        if((i1 = playerStats[0][0x58] + playerStats[1][0x58]) > 0)
        {
            int k1 = playerStats[0][0x58] * k / i1;
            g.setColor(0x10407f);
            g.fillRect(12, l, k1, 3);
            k1 = playerStats[0][4] * k / i1;
            g.setColor(0x2080ff);
            g.fillRect(12, l, k1, 3);
            l += 3;
            k1 = playerStats[1][0x58] * k / i1;
            g.setColor(0x7f1810);
            g.fillRect(12, l, k1, 3);
            k1 = playerStats[1][4] * k / i1;
            g.setColor(0xff3020);
            g.fillRect(12, l, k1, 3);
            l += 7;
        } else
        {
            l += 10;
        }
        drawShadowText(g, labels[0], 12, l, animTick + 1);
        l += lineHeight + 3;
        if((i1 = playerStats[0][0x5a] + playerStats[1][0x5a]) > 0)
        {
            int l1 = playerStats[0][0x5a] * k / i1;
            g.setColor(0x2080ff);
            g.fillRect(12, l, l1, 3);
            l += 3;
            l1 = playerStats[1][0x5a] * k / i1;
            g.setColor(0xff3020);
            g.fillRect(12, l, l1, 3);
        }
        // Commands 22, 6 and 38 leave the screen. Both command slots are cleared every frame, so
        // any other command is dropped.
        if(animFrame2 == 22 || animFrame2 == 6 || animFrame2 == 38)
        {
            switchScreen(4);
        }
        if(animFrame2 == 22)
            animFrame2 = 0;
        pendingCommand = 0;
        animFrame2 = 0;
        animTick++;
    }

    public final boolean enterCredits(int i)
    {
        needsRedraw = true;
        showCancelButton = false;
        offsetX = 0;
        clipRight = screenWidth;

        clipMin = 0;
        clipBottom = screenHeight;
        TextTable textTable = new TextTable(65);
        labels = new String[128];
        int i1 = 0;
        // Reads lines until the table returns null. With 128 slots, a table of 128 or more lines
        // throws before the null is stored.
        do
            labels[i1] = textTable.getText(i1);
        while(labels[i1++] != null);
        animTick = 0;
        return true;
    }

    public final void exitCredits()
    {
        clearArray(labels);
        lastOp = -1;
        animFrame2 = 0;
        pendingCommand = 0;
    }

    public final void paintCredits(Graphics g) {
        // 计算滚动参数
        int lineHeight = 18; // 行高常量
        int linesVisible = screenHeight / lineHeight;
        // The first index starts at minus the lines per screen, so line 0 enters at the bottom.
        // For example, height 180 gives 10 lines, and at animTick 0 line 0 is drawn at y = 10 * 18
        // = 180.
        int firstVisibleIndex = animTick / lineHeight - linesVisible;
        int yOffset = -(animTick % lineHeight);
        int lastVisibleIndex = firstVisibleIndex + linesVisible + 1;

        // 绘制黑色背景
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // 滚动边界检查
        if (firstVisibleIndex > 0 && labels[firstVisibleIndex] == null) {
            switchScreen(4);
            return;
        }

        for (int i = firstVisibleIndex; i < lastVisibleIndex; i++) {
            if (i >= 0 && labels[i] != null) {
                String label = labels[i];
                
                // 计算文本位置（居中）
                int textWidth = measureText(label);
                int x = (screenWidth - textWidth) >> 1;
                int y = yOffset;

                // 计算淡入淡出效果
                int alphaFactor = screenHeight - yOffset - lineHeight;
                int maxFadeDistance = screenHeight >> 2;

                // 阴影效果（灰色）
                int shadowAlpha = blendColor(0x606060, 0x000000, alphaFactor, maxFadeDistance);
                // A result of 0 (pure black) is not drawn.
                if (shadowAlpha > 0) {
                    g.setColor(shadowAlpha);
                    g.drawString(label, x, y + 1, Graphics.TOP | Graphics.LEFT);
                }

                // 主文本（白色）
                int textAlpha = blendColor(0xFFFFFF, 0x000000, alphaFactor, maxFadeDistance);
                if (textAlpha > 0) {
                    g.setColor(textAlpha);
                    g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            yOffset += lineHeight;
        }

        // 更新动画状态
        animTick += 2;

        // 检查命令状态
        if (pendingCommand == 38 || pendingCommand == 22 || 
            pendingCommand == 6 || pendingCommand == 47) {
            switchScreen(4);
            animFrame2 = 0;
        }
    }

    public final boolean enterMapGen(int i)
    {
        needsRedraw = false;
        showCancelButton = false;
        offsetX = 0;
        clipRight = screenWidth;
        clipMin = 0;
        clipBottom = screenHeight;
        generator = new MapGenerator();
        if(currentScreen == 0)
        {
            loadRecord();
            generator.sizeCode = readIntLE(31, 2);
            // Zero means nothing stored yet; 8224 is 0x2020, giving 32 for both height and width.
            if(generator.sizeCode == 0)
                generator.sizeCode = 8224;
            gridHeight = (byte)(generator.sizeCode >>> 8) & 0xff;
            gridWidth = (byte)(generator.sizeCode & 0xff);
        }
        if(resourceId != 0)
        {
            byte abyte0[] = ResourceLoader.loadResource(resourceId);
            busy = false;
            int heightByte = abyte0[0] & 0xff;
            int widthByte = abyte0[1] & 0xff;
            // If the resource's first two bytes are both zero the map is generated, and busy makes
            // exitMapGen place the start units.
            if((heightByte | widthByte) != 0)
            {
                gridHeight = heightByte;
                gridWidth = widthByte;
            } else
            {
                busy = true;
            }
        }
        generator.begin(9, 20, tileMap, busy);
        animTick = 0;
        TextTable textTable = new TextTable(99);
        statusText = textTable.getText(0);
        return true;
    }

    public final void exitMapGen()
    {
        if(busy)
        {
            // Tile indices are x + (y << 6), so a row is 64 cells wide; y+1 binds before the
            // shift, e.g. x=10, y=5 gives 11 + (6 << 6) = 395. The tiles beside each start point
            // are cleared before units are placed on them.
            tileMap[generator.startPoints[0] + 1 + (generator.startPoints[1] + 1 << 6)] = 0;
            tileMap[generator.startPoints[0] - 1 + (generator.startPoints[1] + 1 << 6)] = 0;
            tileMap[generator.startPoints[0] + 1 + (generator.startPoints[1] << 6)] = 0;
            addCommand(0, 9, generator.startPoints[0], generator.startPoints[1], 255, false);
            addUnit(0, 0, generator.startPoints[0] + 1, generator.startPoints[1] + 1, false);
            addUnit(0, 0, generator.startPoints[0] - 1, generator.startPoints[1] + 1, false);
            // Player 0 gets an extra unit of kind 5 only below difficulty 2.
            if(difficulty < 2)
                addUnit(0, 5, generator.startPoints[0] + 1, generator.startPoints[1], false);
            cursorX = generator.startPoints[0];
            cursorY = generator.startPoints[1];
            cursorIndex = cursorX + (cursorY << 6);
            // Player 1's start tiles get only the sign bit set, not zero.
            tileMap[generator.startPoints[2] + 1 + (generator.startPoints[3] + 1 << 6)] = -32768;
            tileMap[generator.startPoints[2] - 1 + (generator.startPoints[3] + 1 << 6)] = -32768;
            addCommand(1, 9, generator.startPoints[2], generator.startPoints[3], 255, false);
            addUnit(1, 0, generator.startPoints[2] + 1, generator.startPoints[3] + 1, false);
            addUnit(1, 0, generator.startPoints[2] - 1, generator.startPoints[3] + 1, false);
        }
        if(resourceId != 0)
            loadLevel2(resourceId);
        generator.release();
        generator = null;
        statusText = null;
        GameContext.stopSound();
    }

    public final void paintMapGen(Graphics g)
    {
        
        int i = 0;
        int j = (screenHeight >> 1) - 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, 0, 0, screenWidth, screenHeight);
        g.setColor(0x6b6b52);
        g.drawString(statusText, 14, j + 1, 20);
        g.setColor(0xffffff);
        g.drawString(statusText, 13, j, 20);
        j += lineHeight + 3;
        g.setColor(0x6b6b52);
        g.fillRect(11, j + 2, screenWidth - 21, 10);
        g.setColor(0);
        g.fillRect(10, j + 1, screenWidth - 21, 10);
        g.setColor(0xffffff);
        g.fillRect(8, j, screenWidth - 21, 9);
        int barWidth = screenWidth - 23;
        // Progress is taken as a fraction of 256. For example, progress 128 on a 100 px bar fills
        // 50 px.
        int filled = generator.progress * barWidth >> 8;
        int l = 128;
        int i1 = 7;
        j++;
        // Four stacked passes, each 2 px shorter and 40 brighter (128, 168, 208, 248), so no
        // channel passes 255.
        for(int k = 0; k < 4; k++)
        {
            g.setColor((l << 16 | l << 8 | 0) & 0xffffff);
            g.fillRect(9, j, filled, i1);
            g.setColor((l << 16 | 0 | 0) & 0xffffff);
            g.fillRect(9 + filled, j, barWidth - filled, i1);
            i1 -= 2;
            l += 40;
            j++;
        }

        if(generator.step())
            switchScreen(6);
        animTick++;
    }

    public final boolean enterMapView(int i)
    {
        clipMin = 0;
        clipBottom = screenHeight;
        offsetX = 0;
        clipRight = screenWidth;
        // Scroll and cursor are parked in the popup fields and restored by exitMapView.
        popupX = scrollX;
        popupY = scrollY;
        popupWidth = cursorX;
        popupHeight = cursorY;
        idleTicks = 0;
        int j = screenX + cameraOffsetX;
        int l = (screenY << 1) + cameraOffsetY;
        // Operator precedence makes these (j + l) >> 5, (l - j) >> 5 and (i1 - j1) << 1. For
        // example, j=64, l=128 gives i1=6, j1=2, scrollX=8, scrollY=8.
        int i1 = j + l >> 5;
        int j1 = l - j >> 5;
        scrollX = i1 - j1 << 1;
        scrollY = i1 + j1;
        viewTicks = 0;
        animFrame2 = 0;
        return true;
    }

    public final void exitMapView()
    {
        scrollX = popupX;
        scrollY = popupY;
        cursorX = popupWidth;
        cursorY = popupHeight;
        // A stored drag is cleared if either point of it is valid.
        if(isValidPoint(cursorX2, cursorY2) || isValidPoint(dirtyY1, dirtyY2))
            clearDrag();
        pendingCommand = 0;
        animFrame2 = 0;
    }

}
