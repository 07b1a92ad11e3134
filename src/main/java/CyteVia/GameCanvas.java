package CyteVia;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements CommandListener {
    public CyteVia_2 game;

    static int frameCounter = 0;
    static int busyCount = 0;
    static int initFlag = 0;
    static int cursorValue;
    static int commandArg;
    static int frameCount;
    static boolean paused = false;

    public static boolean isLoading = false;
    public int menuId;
    public boolean dirty;
    public int gameSpeed = 100000;
    byte difficultyLevel;
    public byte[] mapData;
    public int levelCount;
    public int lastOp;
    public int nextState;
    public int dataBase;

    public int entryCount;
    public int defaultIndex;
    public int scrollX2;
    public int scrollY2;

    protected Image arrowImage;
    private boolean clipTopHit;
    private boolean clipBottomHit;
    static int lastValue;

    MapGenerator generator;
    public int resourceId;
    int popupX;
    int popupY;
    int popupWidth;
    int popupHeight;
    public int bonusCount;
    public int bonusIndex;
    public int holdCount;
    public int lastCommand;
    static int gridWidth = 12;
    static int gridHeight = 45;
    int bestTileX;
    int bestTileY;
    public boolean autoScroll = true;
    public int maxPopulation;
    public int flashCounter = 0;
    public int fadeLevel;
    public int sliderValue;

    public int resourceBonus;

    public int sliderMin;
    public int selectionCount;
    public int buildRate;
    public int idleTicks2;
    public int cheatCode;
    public byte[] commandScript = new byte[]{11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1, 10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};
    int commandIndex;
    int commandCount;
    public byte[] commandData;
    public int[] commandStack;
    private boolean initialized = false;
    private boolean fixedRatePending;
    private Timer frameTimer;
    private Timer gameTimer;
    private TimerTask frameTask;
    private TimerTask gameTask;
    private int panX;
    private int panY;
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean skipFirstPaint = true;
    static boolean exitRequested = false;
    static int exitCode = 0;

    public int listOffset;
    public int[] queue;
    public byte[] directionOffsets;
    public int messageTimer;
    public String loadingText;
    public String messageLine2;
    public int animStartFrame;
    public int animId;
    public boolean animReverse;
    public boolean active;
    public int offsetX;
    public int clipRight;
    public int clipMin;
    public int clipBottom;
    public boolean atTop;
    public int hintFlag;
    public int animFrame;
    public int[] buildQueue;
    public int buildProgress;
    public int buildCount;
    public int actionType;
    public byte[] costTable;
    public byte[] techFlags;
    public int scrollX;
    public int scrollY;
    public int screenX;
    public int screenY;
    public int cursorIndex;
    public int cursorSnapshot;
    public int cursorX;
    public int cursorY;
    public int lastSelected;
    public String[] hintLines;
    public int actionId;
    public int actionVariant;
    public int menuType;
    public int lineCount;
    public int minimapScale;
    public int maxLineWidth;
    public static int lastInputTime;
    public int cursorRow;
    public int cameraOffsetX;
    public int cameraOffsetY;
    public int brushSize;
    public int brushDepth;
    public int hudLeft;
    public int hudTop;
    public int hudWidth;
    public int healthBarModeA;
    public int buttonLeft;
    public int buttonTop;
    public int buttonWidth;
    public int animTick;
    public Graphics graphics;
    public byte[] menuImageData;
    public byte[] iconOffsets;
    public Image[] cachedImages;
    public byte[] iconIndexes;
    public static String[] imageFilePaths = new String[]{"/ingameboard.png", "/menuicons_en.png", "/menuicons_sc.png", "/menuicons_tc.png"};
    public static int[] imageIdMap = new int[]{16, 60, 61, 62};
    byte[] dataBuffer;
    int keyMapCount;
    byte[] keyMap;
    int mappedKey;
    int pendingCommand;
    int animFrame2;
    public String lastMessage;
    int bottomBarTop;
    private int pointerX;
    private int pointerY;
    private short cursorX2;
    private short dirtyY1;
    private short cursorY2;
    private short dirtyY2;

    public final void loadImageData() {
        menuImageData = null;
        iconOffsets = null;
        cachedImages = null;
        iconIndexes = null;
        menuImageData = ResourceLoader.loadResource(102);
        iconOffsets = ResourceLoader.loadResource(100);
        cachedImages = new Image[184];
        iconIndexes = ResourceLoader.loadResource(101);
    }

    /**
     * Empties every cache slot so memory can be reclaimed. getImage reloads images one by one on
     * their next use. loadImageData must have run first.
     */
    public final void releaseImages() {
        for (int idx = 0; idx < 184; idx++) {
            cachedImages[idx] = null;
        }
        graphics = null;
        System.gc();
    }

    /**
     * The first call for an index creates the image. Later calls return the cached one and ignore
     * width, height and color. On failure it sets lowMemory and returns null.
     */
    public final Image createFilledImage(int index, int width, int height, int color) {
        if (cachedImages[index] != null) {
            return cachedImages[index];
        }
        try {
            cachedImages[index] = Image.createImage(width, height);
        } catch (Exception ex) {
            lowMemory = true;
            return null;
        }
        graphics = cachedImages[index].getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return cachedImages[index];
    }

    public final Image loadSprite(int id, int width, int height) {
        byte[] data;
        Image image;
        return image = GameContext.decodeImage(data = ResourceLoader.loadResource(id), width, height);
    }

    /**
     * Returns the position in imageFilePaths, or -1 when the id has no PNG file and must be
     * decoded from a resource.
     */
    public final int indexOfImageId(int id) {
        int found = -1;
        for (int i = 0; i < imageIdMap.length; i++) {
            if (id == imageIdMap[i]) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Maps a sprite id and variant to a slot in the 184-entry cache. Ids 0-3 with variant 2 use
     * 173-176, ids 17-19 with a nonzero variant use 177-179, ids 60-62 use 181-183, and ids from
     * 22 upward move by 38 per variant. For example, id 25 with variant 2 uses slot 101.
     */
    public final Image getImage(int index, int variant) {
        // The unshifted id is kept because the file and resource lookups below use the sprite id,
        // not the cache slot.
        int originalIndex = index;
        // map the sprite id and its variant onto a slot of the image cache
        if (index <= 3) {
            if (variant == 2) {
                index += 173;
            }
        } else if (index >= 17 && index <= 19) {
            if (variant != 0) {
                index = index - 17 + 177;
            }
        } else if (index >= 60 && index <= 62) {
            index = 181 + (index - 60);
        } else if (index >= 22) {
            index += (variant & 3) * 38;
        }
        if (cachedImages[index] == null) {
            // Nothing new is loaded with under 40000 bytes free. The method sets lowMemory and
            // returns null, and drawSprite then draws nothing.
            if (Runtime.getRuntime().freeMemory() < 40000L) {
                lowMemory = true;
                return null;
            }
            int libIndex;
            if ((libIndex = indexOfImageId(originalIndex)) != -1) {
                try {
                    cachedImages[index] = Image.createImage(imageFilePaths[libIndex]);
                } catch (Exception ex) {
                    return null;
                }
            } else {
                try {
                    // Sprites without a PNG file come from resource 2 + id, so id 25 reads
                    // resource 27.
                    cachedImages[index] = loadSprite(2 + originalIndex, 0, variant);
                } catch (Exception ex) {
                    lowMemory = true;
                    return null;
                }
            }
        }
        return cachedImages[index];
    }

    /**
     * Variant 3 is never drawn. iconOffsets holds an x,y anchor pair per sprite, so sprite 5
     * subtracts iconOffsets[10] and [11] from the position.
     */
    public final void drawSprite(Graphics graphics, int index, int x, int y, int variant) {
        if (variant == 3) {
            return;
        }
        int offsetIndex = index << 1;
        int drawX = x - iconOffsets[offsetIndex++];
        int drawY = y - iconOffsets[offsetIndex];
        Image image;
        if ((image = getImage(index, variant)) != null) {
            graphics.drawImage(image, drawX, drawY, 0);
        }
    }

    public final void drawClippedSprite(Graphics graphics, int index, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int clipWidth, int variant) {
        int offsetIndex = index << 1;
        int drawX = x - iconOffsets[offsetIndex++];
        int drawY = y - iconOffsets[offsetIndex];
        Image image;
        if ((image = getImage(index, variant)) != null) {
            ResourceLoader.drawClippedRegion(graphics, image, srcX, srcY, srcWidth, srcHeight, clipWidth, drawX, drawY, 0);
        }
    }

    /**
     * For 240x320 with viewY 18: brushSize is 6, brushDepth is 25, cameraOffsetX is (120+64)>>1 =
     * 92, cameraOffsetY is 184 and bottomBarTop is 320 - 62 = 258.
     */
    public final void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        brushSize = (screenWidth >> 6) + 3;
        brushDepth = (screenHeight >> 4) + 5;
        cameraOffsetX = (screenWidth >> 1) + 64 >> 1;
        cameraOffsetY = screenHeight + 48 >> 1;
        // Depends on viewY, so viewY must be set before this method is called.
        bottomBarTop = viewY + 18 + 26;
        // The bottom bar is at least 36 pixels tall.
        if (bottomBarTop < 36) {
            bottomBarTop = 36;
        }
        bottomBarTop = screenHeight - bottomBarTop;
    }

    /**
     * Passes the command type through the key handling path as if it were a key code.
     */
    public final void commandAction(Command command, Displayable displayable) {
        keyPressed(command.getCommandType());
    }

    public final int initGame() {
        System.gc();
        GameContext.init();
        mappedKey = 0;
        loadKeyMap(129);
        dataBuffer = null;
        // Must be allocated before loadRecord, which writes byte 315 and stores the whole buffer
        // when the store is empty.
        dataBuffer = new byte[316];
        loadRecord();
        loadImageData();
        playerStats = new int[2][91];
        unitData = new short[2][208];
        commandSlots = new int[2][88];
        buildingData = new short[2][20];
        tileMap = new short[4096];
        // Proportional, plain, medium-size font. The large font below is monospace, plain and
        // large.
        font = Font.getFont(64, 0, 0);
        lineHeight = font.getHeight();
        scrollOffset = 0;
        largeFont = Font.getFont(32, 0, 16);
        blinkPhase = largeFont.getHeight();
        // Set before setScreenSize, which reads viewY.
        viewY = 18;
        setScreenSize(((Displayable) this).getWidth(), ((Displayable) this).getHeight());
        mapData = ResourceLoader.loadResource(117);
        nextScreen = 4;
        levelCount = 2;
        frameTick = 0;
        bestScores = new int[7];
        itemCosts = new int[7];
        commandStack = new int[4];
        loadRecord();
        // The value at offset 28 packs two 4-bit fields, so 0x35 gives highNibble 3 and
        // lastCommandId 5.
        int packed = readIntLE(28, 1);
        highNibble = packed >> 4;
        lastCommandId = packed & 0xf;
        // A zero byte means on, so a fresh zeroed record starts enabled.
        if (dataBuffer[29] == 0) {
            enabled = true;
        } else {
            enabled = false;
        }
        if (dataBuffer[30] == 0) {
            GameContext.ready = true;
        } else {
            GameContext.ready = false;
        }
        // Seven 4-byte scores at offsets 0, 4, ..., 24 fill bytes 0-27, just before the packed
        // byte at 28.
        for (int i = 0; i < 7; i++) {
            bestScores[i] = readIntLE(0 + (i << 2), 4);
        }
        hintTimer = 0;
        return -1;
    }

    public final void enterFullScreen() {
        ((Canvas) this).setFullScreenMode(true);
        while (!((Displayable) this).isShown()) {
        }
        ((Displayable) this).setCommandListener(this);
        // The size is read again after switching to full-screen mode because that mode changes the
        // drawable area.
        setScreenSize(((Displayable) this).getWidth(), ((Displayable) this).getHeight());
        startTimer(60, 1);
    }

    public final void refresh() {
        stopTimer();
    }

    /**
     * Codes above 127 stand for negative key codes, so 130 matches -2. keyMap holds (raw code,
     * game key) pairs. With no match, mappedKey stays 0.
     */
    public final void mapKeyCode(int code) {
        if (code > 127) {
            code = -(code - 128);
        }
        int mapped = code;
        mappedKey = 0;
        for (int j = 0; j < keyMapCount; j++) {
            if (mapped == keyMap[j << 1]) {
                mappedKey = keyMap[(j << 1) + 1];
                break;
            }
        }
        animFrame2 = mappedKey;
        pendingCommand = animFrame2;
    }

    public final void resetInput(int code) {
        mappedKey = 0;
        lastCommand = 0;
        animFrame2 = 0;
        pendingCommand = 0;
    }

    public final void clearPointer() {
        pointerX = -1;
        pointerY = -1;
    }

    public final boolean isValidPoint(int x, int y) {
        if (x != -1 && y != -1) {
            return true;
        }
        return false;
    }

    /**
     * -1 in either coordinate means there is no pointer. Edges count as inside. A zero or negative
     * size logs an error and returns false.
     */
    public final boolean isPointerInside(int x, int y, int width, int height) {
        if (!isValidPoint(pointerX, pointerY)) {
            return false;
        }
        if (width > 0 && height > 0) {
            if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height) {
                return true;
            }
            return false;
        }
        System.err.println("[ERROR] isPointerInClip: Clip Size ERROR!");
        return false;
    }

    /**
     * Both drag coordinates stay -1 from beginPress or clearDrag until updateDrag reports
     * movement.
     */
    public final boolean isNotDragging() {
        if (dirtyY1 == -1 && dirtyY2 == -1) {
            return true;
        }
        return false;
    }

    public final boolean isPointInRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
        if (!isValidPoint(x, y)) {
            return false;
        }
        if (x >= rectX && x <= rectX + rectWidth && y >= rectY && y <= rectY + rectHeight) {
            return true;
        }
        return false;
    }

    public final void clearDrag() {
        cursorX2 = -1;
        cursorY2 = -1;
        dirtyY1 = -1;
        dirtyY2 = -1;
    }

    /**
     * A new press starts with no drag recorded. The start point is stored as short values.
     */
    public final void beginPress(int pointerX, int pointerY) {
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        cursorX2 = (short) pointerX;
        cursorY2 = (short) pointerY;
        dirtyY1 = -1;
        dirtyY2 = -1;
    }

    public final void updateDrag(int x, int y) {
        dirtyY1 = (short) x;
        dirtyY2 = (short) y;
    }

    public final void setPointerPosition(int pointerX, int pointerY) {
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    public final synchronized void pauseGame() {
        idleTicks = 0;
        atTop = true;
        isLoading = false;
    }

    /**
     * Drops the cached images before loading starts. They reload lazily through getImage.
     */
    public final synchronized void resumeGame() {
        GameContext.initFlag = true;
        releaseImages();
        gcPending = true;
        animFrame2 = 0;
        difficultyLevel = computeDifficulty();
        isLoading = true;
    }

    public final void refreshLayout(int width, int height) {
        setScreenSize(width, height);
    }

    /**
     * Forces the raw-code byte of pairs 12-16 to -1..-5 whatever the resource holds. The resource
     * must be at least 34 bytes long.
     */
    public final void loadKeyMap(int index) {
        keyMap = ResourceLoader.loadResource(index);
        keyMapCount = keyMap.length >> 1;
        keyMap[24] = -1;
        keyMap[26] = -2;
        keyMap[28] = -3;
        keyMap[30] = -4;
        keyMap[32] = -5;
    }

    /**
     * "en" maps to 1 and "tc" to 3. "sc", null and any other value map to 2.
     */
    public static final byte localeCode(String s) {
        if (s != "" && s != null) {
            if (s.equals("en")) {
                return 1;
            }
            if (s.equals("sc")) {
                return 2;
            }
            if (s.equals("tc")) {
                return 3;
            }
            return 2;
        }
        return 2;
    }

    /**
     * A configured default language wins. Otherwise, locales starting with "zh" give "sc" when
     * "CN" appears after the first character, and "tc" otherwise. A null result maps to 2 in
     * localeCode.
     */
    public static final String detectLocale() {
        if (CyteVia_2.defaultLanguage != null) {
            return CyteVia_2.defaultLanguage;
        }
        String property;
        if ((property = System.getProperty("microedition.locale")).startsWith("en")) {
            return "en";
        }
        if (property.startsWith("zh")) {
            if (property.indexOf("CN") > 0) {
                return "sc";
            }
            return "tc";
        }
        return null;
    }

    /**
     * On first run the current buffer is stored with byte 315 set to 4. Otherwise the buffer is
     * replaced by record 1, so its length follows the stored record. Store errors leave the buffer
     * unchanged.
     */
    public final void loadRecord() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Rms", true)).getNumRecords() == 0) {
                dataBuffer[315] = 4;
                store.addRecord(dataBuffer, 0, dataBuffer.length);
            } else {
                dataBuffer = store.getRecord(1);
            }
            store.closeRecordStore();
            return;
        } catch (RecordStoreException ex) {
            return;
        }
    }

    public final void saveRecord() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Rms", true)).getNumRecords() == 0) {
                store.addRecord(dataBuffer, 0, dataBuffer.length);
            } else {
                // MIDP record ids start at 1, so the first record added is record 1.
                store.setRecord(1, dataBuffer, 0, dataBuffer.length);
            }
            store.closeRecordStore();
            return;
        } catch (RecordStoreException ex) {
            return;
        }
    }


    final int measureText(String text) {
        if (text == null) {
            return 0;
        }
        return font.stringWidth(text);
    }

    public final void processPending() {
        if (dragging) {
            game.quit();
        }
    }

    public final void initStatusText() {
        // Resets gameSpeed at most once per 50 ticks.
        if (frameTick - bufferOffset >= 50) {
            bufferOffset = frameTick;
            gameSpeed = 510;
        }
        messageTimer = 20;
        loadingText = null;
        messageLine2 = null;
        TextTable textTable = new TextTable(99);
        loadingText = textTable.getText(5);
        messageLine2 = textTable.getText(4);
    }

    /**
     * Asking for the current menu changes nothing, including the dirty flag.
     */
    public final void setMenu(int menuId, boolean dirty) {
        if (this.menuId == menuId) {
            return;
        }
        GameContext.dirty = true;
        this.menuId = menuId;
        this.dirty = dirty;
    }

    public final void startRandomMission() {
        int index = nextRandom() % 6;
        // Only the first six entries can be chosen. Entry 0 gives 204000 / 80 = 2550. The menu ids
        // are 134-139.
        gameSpeed = (new int[]{204000, 123000, 233000, 180000, 188000, 190000, 143000, 197000, 184000, 175000})[index] / 80;
        setMenu(index + 3 + 131, false);
    }

    /**
     * Flags 8 and 6 give 1, flags 4 and 9 give 2, and any other flag except 2 gives 0. With flag 2
     * the result depends on menuType.
     */
    public final byte computeDifficulty() {
        if (currentFlag != 8 && currentFlag != 6) {
            if (currentFlag != 4 && currentFlag != 9) {
                if (currentFlag == 2) {
                    int level = 0;
                    // Screen 98 also changes menuType permanently, not just for this result.
                    if (currentScreen2 == 98) {
                        menuType = 6;
                    }
                    int value;
                    switch (menuType) {
                        case 1 :
                            value = 20;
                            break;

                        case 4 :
                        case 9 :
                            value = 18;
                            break;

                        case 6 :
                        case 7 :
                        case 8 :
                            value = 17;
                            break;

                        default :
                            value = 24;
                            break;
                    }
                    return (byte) value;
                }
                return 0;
            }
            return 2;
        }
        return 1;
    }

    public final void drawButtons(Graphics graphics) {
        // Clears any earlier clipping so the corner buttons are always drawn.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (needsRedraw) {
            int unusedX = 0;
            int unusedY = 0;
            drawFrame(graphics, 0, screenHeight - 24 + 0, 56, 24);
            graphics.setColor(32768);
            // Each glyph is drawn twice, one pixel apart, to make it bold. Anchor 20 is TOP|LEFT,
            // and x 28 centres it in the 56-pixel button.
            graphics.drawString("\u221a", 28 - (font.charWidth('\u221a') >> 1) + 0, screenHeight - 24 + 1 + 0, 20);
            graphics.drawString("\u221a", 28 - (font.charWidth('\u221a') >> 1) + 1 + 0, screenHeight - 24 + 2 + 0, 20);
        }
        if (showCancelButton) {
            drawFrame(graphics, screenWidth - 56 + 0, screenHeight - 24 + 0, 56, 24);
            graphics.setColor(16711680);
            graphics.drawString("X", screenWidth - 28 - (font.charWidth('X') >> 1) + 0, screenHeight - 24 + 1 + 0, 20);
            graphics.drawString("X", screenWidth - 28 - (font.charWidth('X') >> 1) + 1 + 0, screenHeight - 24 + 2 + 0, 20);
        }
    }

    public int bufferOffset;

    boolean needsRedraw = false;

    boolean showCancelButton = false;

    boolean dragging = false;

    public int[] bestScores;

    public String[] labels;

    public String statusText;

    public byte difficulty = 0;

    public int lineHeight;

    public int viewY;

    public int scrollOffset;

    public Font font;

    public Font largeFont;

    public int blinkPhase;

    public int alphaLimit = 256;

    public short cachedPosA;
    public short cachedPosB;
    public short cachedPosC;

    public short[][] unitData;

    public int[][] commandSlots;

    public short[][] buildingData;

    public short[] tileMap;

    public int[][] playerStats;

    public static int currentFlag;

    public int nextScreen;
    public int lastKey;

    public boolean busy;
    public int idleTicks;
    public int hintTimer;

    public int currentScreen;
    public static int clickCount;
    public int currentScreen2;
    public int currentSection;
    public int[] itemCosts;

    public int screenWidth;
    public int screenHeight;

    public boolean enabled = true;

    public int lastCommandId;
    public int highNibble;
    public int frameTick;
    public boolean lowMemory;
    public boolean gcPending;

    public int mapWidth = 64;

    public int mapHeight = 64;
}
