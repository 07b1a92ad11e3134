/*
 * Runs the whole game on one MIDP Canvas. A Timer started by enterFullScreen fires MyTimerTask
 * every 60 ms, which repaints, and paint hands each frame to renderFrame. renderFrame either
 * rebuilds the screen after an interruption or lets advanceState finish setting up the screen
 * asked for through switchScreen. It then paints that screen through paintState, runs one
 * simulation step on game screens (units, AI, towers, buildings, trigger script) and calls
 * exitState once another screen has been requested. Key and pointer callbacks only store commands
 * and press/release points, which the paint methods consume. The simulation works on packed arrays
 * (tileMap cells, unitData, buildingSlots, buildingData, playerStats) that every add, remove and
 * draw method keeps consistent with each other, menus come from the menuData byte layout, and
 * settings live in one RecordStore record; initGame allocates all of this, so it belongs before
 * the timer starts.
 */
package CyteVia;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game screen canvas. Each frame renders the active screen, runs the game tick for screens that
 * have one, and drives screen changes through nextScreen/activeScreen.
 */
public final class GameCanvas extends Canvas implements CommandListener {

    /**
     * The MIDlet that created the canvas; quit is called on it by processPending and by the cancel
     * button of the resume screen drawn in paint.
     */
    public CyteVia_2 game;

    static int savedDialogScroll = 0;
    static int pausedScreen = 0;
    /**
     * When this equals 7 during a full redraw, the map is drawn once and nextScreen becomes 7; the
     * value is then cleared.
     */
    static int reopenScreen = 0;
    /**
     * Slider option read by updateScene before it is stepped: the pending commandArg while paused
     * is set, otherwise the option byte of the selected entry.
     */
    static int cursorValue;
    /**
     * Option index of the last option entry whose action ran through executeAction opcode 3;
     * handlers 71 and 73 use it as the mission index and handler 65 as the page choice.
     */
    static int commandArg;
    static int savedCommandArg;
    /**
     * While true, the next enterState for pages 11 or 12 and the slider steps in updateScene take
     * commandArg instead of the stored option; enterState clears it once used.
     */
    static boolean paused = false;

    /**
     * While true paint draws nothing; suspendGame sets it when the canvas is hidden and
     * continueGame clears it when it is shown again.
     */
    public static boolean suspended = false;
    /**
     * Last sound asked for through requestSound; renderFrame plays it while
     * GameContext.soundRequested is set, and a negative id keeps the request waiting.
     */
    public int soundId;
    public boolean loopSound;
    /**
     * Frames left until playRandomMusic picks the next track. renderFrame counts it down on
     * simulated screens, loadLevel sets 0 so a level starts with music, and showAttackMessage sets
     * 510.
     */
    public int musicTimer = 100000;
    /**
     * Snapshot from computeRedrawMode taken on suspend and on resume. When
     * GameContext.redrawRequested is set, renderFrame rebuilds from it: the low nibble picks the
     * screen (1 map, 2 menu, 4 minimap) and bit 0x10 means a dialog was open on top.
     */
    byte redrawMode;
    /**
     * Menu pages from resource 117, one block per page. A block has a 6-byte header ([0] return
     * page, [1] selected entry, [2] entry count, [3] label count, [4] and [5] scroll target)
     * followed by variable-length entries that only nextEntry can step over.
     */
    public byte[] menuData;
    /**
     * Page shown on screen 4. layoutMenu finds its block by skipping menuPage blocks; returnPage
     * is the page a newly entered page stores in its header byte 0, and nextPage is the page
     * updateMenu switches to.
     */
    public int menuPage;
    public int returnPage;
    public int nextPage;
    /**
     * Byte offset of the current page's block in menuData, set by layoutMenu.
     */
    public int pageOffset;

    /**
     * selectedIndex is the highlighted entry of the page; menuScrollX and menuScrollY ease half
     * way towards the header scroll bytes on every paintScene.
     */
    public int entryCount;
    public int selectedIndex;
    public int menuScrollX;
    public int menuScrollY;

    /**
     * Loaded from /arrows.png on each enterState; drawButtonItem draws the option arrows from it
     * only when it loaded.
     */
    protected Image arrowImage;
    /**
     * Set when an entry is cut off at the top or bottom of the clip; paintScene draws a scroll
     * arrow on the next tick divisible by 4 and clears the flag.
     */
    private boolean clipTopHit;
    private boolean clipBottomHit;
    /**
     * Slider option before the last step made by updateScene.
     */
    static int lastValue;

    /**
     * Map generator of screen 11: created in enterMapGen, stepped once per frame by paintMapGen,
     * released in exitMapGen.
     */
    MapGenerator generator;
    /**
     * Map resource of the current mission, chosen in loadLevel; 0 means the map is generated and
     * no fixed map data is loaded over it.
     */
    public int resourceId;
    /**
     * View parked while the minimap (screen 1) is open. restoreViewport puts these back; a tap or
     * a confirm on the minimap overwrites them first, so the new position is what gets restored.
     */
    int savedScrollX;
    int savedScrollY;
    int savedCursorX;
    int savedCursorY;
    /**
     * Cell index where a drag on the map was released, -1 for none. Equal to cursorIndex it means
     * a plain click; otherwise processCommand selects the units in the area between the two cells.
     */
    public int selectionAnchor;
    /**
     * Cursor cell before the last tap; selectUnitsInRect returns the cursor there when a drag
     * caught no unit.
     */
    public int previousCursorIndex;
    /**
     * Counts calls in which heldCommand stayed equal to lastCommand; from 5 on, processCommand and
     * drawMinimap repeat the held movement on every call.
     */
    public int holdCount;
    public int lastCommand;
    /**
     * State of nextRandom kept as two values. enterMapGen and loadMapData load them from the
     * record or a map, and showMessage saves them to record bytes 31-32 when a generated-map game
     * ends.
     */
    static int randomSeedLow = 12;
    static int randomSeedHigh = 45;
    /**
     * Screen point of the cursor cell found while drawing the map, -64 when the cell is off
     * screen; the cursor outline and drawCursorDiamond are drawn around it.
     */
    int cursorScreenX;
    int cursorScreenY;
    /**
     * Turns on player 1's building and training in updateAi; loadLevel leaves it on for
     * generated-map games and campaign mission 4 only.
     */
    public boolean aiEnabled = true;
    /**
     * Frames between two training rounds of player 1.
     */
    public int aiTrainInterval;
    /**
     * Chooses which soldier type (2 + value, value 0-7) player 1 tries to train next.
     */
    public int aiSoldierCycle = 0;
    /**
     * Read position in commandScript for player 1's next building.
     */
    public int aiBuildIndex;
    public int sliderValue;

    /**
     * Lead in stat 55 that player 1 needs over player 0, after the attack delay, before its idle
     * soldiers go for targets anywhere on the map.
     */
    public int aiAttackMargin;

    /**
     * Squared tile distance within which player 1's idle soldiers engage before a full attack.
     */
    public int aiGuardReach;
    /**
     * aiTrainTimer counts down to the next training round; aiBuildInterval is the frames between
     * building rounds; aiAttackTimer counts down from aiAttackDelay to the first possible full
     * attack.
     */
    public int aiTrainTimer;
    public int aiBuildInterval;
    public int aiAttackTimer;
    public int aiAttackDelay;
    public byte[] commandScript = new byte[]{11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1, 10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};
    /**
     * Half-width of the shrinking diamond drawn around the cursor after an order. An order sets it
     * to screenHeight with diamondFrames 8, and drawCursorDiamond moves it half way to 32 each
     * frame: 320, 176, 104, 68, 50, 41, 36, 34.
     */
    int diamondSize;
    int diamondFrames;
    /**
     * Trigger script of the current level, loaded in loadLevel; runScript walks it every simulated
     * frame and disables triggers by negating their first byte in place.
     */
    public byte[] commandData;
    /**
     * Four counters that runScript advances once per call; script command 3 resets one and
     * condition 2 compares it with a byte times 10.
     */
    public int[] triggerTimers;
    /**
     * True between startTimer and stopTimer; MyTimerTask does nothing while it is false.
     */
    private boolean initialized = false;
    private boolean fixedRate;
    private Timer timer;
    private Timer fixedRateTimer;
    private TimerTask timerTask;
    private TimerTask fixedRateTask;
    private int timerPeriod;
    /**
     * Type given to startTimer: 1 schedules with fixed delay, any other value with fixed rate, and
     * 3 also makes MyTimerTask drop runs that are a full period late.
     */
    private int scheduleMode;
    /**
     * Off-screen image used only when the canvas is not double buffered; paint renders into
     * bufferGraphics and copies the image to the screen.
     */
    private Image bufferImg;
    private Graphics bufferGraphics;
    /**
     * The first paint call is skipped.
     */
    private boolean skipFirst = true;
    /**
     * While set, paint shows the resume screen instead of the game.
     */
    static boolean exitRequested = false;
    /**
     * Raw code of the last key press; -5 on the resume screen resumes the game.
     */
    static int lastKeyCode = 0;

    /**
     * Events of the current frame as (player, kind, object type) triples, at most 15: kind 0 unit
     * removed, 1 building removed, 2 unit added, 3 building added. runScript empties it after the
     * triggers have looked at it.
     */
    public int queueLength;
    public int[] queue;
    /**
     * Resource 123. Bytes 0-15 are eight (dx, dy) cell steps; from 16 each facing has eight byte
     * offsets of steps to try when blocked; from 80 each facing has a (dx, dy) pixel step used to
     * draw a unit between cells.
     */
    public byte[] directionOffsets;
    /**
     * Frames the two message lines stay on screen; 0 hides them.
     */
    public int messageTimer;
    public String messageLine1;
    public String messageLine2;
    /**
     * The selection panel (screen 7) is described by these: text table, sprite sheet, whether it
     * takes input, and whether it shows a 3x3 grid or one item with three buttons.
     */
    public int panelTextTable;
    public int panelSprite;
    public boolean panelInteractive;
    public boolean panelGridMode;
    /**
     * View rectangle of the current screen. renderFrame sets it as the clip at the start of every
     * normal frame; drawTopBar moves clipTop to 24 and the panel moves clipBottom up to
     * bottomBarTop.
     */
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    /**
     * When set, paintScreen switches to screen 8 so the top bar with the stock numbers is drawn
     * again.
     */
    public boolean topBarDirty;
    /**
     * panelList holds the item numbers shown in the panel, packed from index 0; panelListSize is
     * how many of the panelItemCount candidates were accepted.
     */
    public int panelListSize;
    public int panelItemCount;
    public int[] panelList;
    /**
     * Highlighted grid cell, or in the single-item panel button 0 confirm, 1 cancel, 2
     * information.
     */
    public int panelHighlight;
    /**
     * buildingSlots offset of the building whose research panel is open; issueCommand starts the
     * research there.
     */
    public int researchSlot;
    /**
     * Panel category: 0 units to train, 1 buildings to place, 2 research. It also picks the cost
     * row start in costTable: 0, 10 or 26.
     */
    public int actionType;
    /**
     * Resource 122 with three cost bytes per item, taken from stats 5, 6 and 7; item i of category
     * c sits at (row start + i) * 3.
     */
    public byte[] costTable;
    /**
     * Resource 127 of per-item flags: index i for unit i, 10 + i for building i, 23 + i for
     * research i; isAllowed hides an item whose flag is 0.
     */
    public byte[] techFlags;
    /**
     * Map scroll in pixels, eased towards screenX and screenY by updateCursor.
     */
    public int scrollX;
    public int scrollY;
    public int screenX;
    public int screenY;
    /**
     * Cursor cell as x + y * 64, or -1 when the cell takes no cursor.
     */
    public int cursorIndex;
    /**
     * Cursor cell when the last panel closed; processCommand gives the map its full height back
     * once the cursor moves away from it.
     */
    public int cursorSnapshot;
    public int cursorX;
    public int cursorY;
    /**
     * Panel item last chosen; it indexes panelList and, doubled, hintLines.
     */
    public int lastSelected;
    /**
     * Wrapped dialog lines with the title at 0, or two texts per item while a panel is open;
     * cleared with clearArray when the screen ends.
     */
    public String[] hintLines;
    /**
     * Picks the dialog title (1 gives text 1 of table 99, others text 3); dialogTextIndex is the
     * entry of table dialogTextId that is shown.
     */
    public int dialogButtonKind;
    public int dialogTextIndex;
    /**
     * Screen the dialog returns to on confirm, taken from activeScreen at enterDialog step 0.
     */
    public int returnScreen;
    /**
     * Results of wrapText: number of lines including the title, pixel height of the body, and
     * width of the widest line.
     */
    public int lineCount;
    public int textHeight;
    public int maxLineWidth;
    /**
     * Pixel scroll of the dialog text, clamped by drawScrollArrows to 0..maxScroll.
     */
    public static int dialogScroll;
    public int maxScroll;
    /**
     * Pixel offsets that put the cursor cell near the screen centre, from setScreenSize.
     */
    public int cameraOffsetX;
    public int cameraOffsetY;
    /**
     * Cell columns and rows walked per frame by drawIsometricMap and handleTouch.
     */
    public int visibleColumns;
    public int visibleRows;
    /**
     * 0 nothing selected, 6 something selected, 1 placing a building of type placementType.
     */
    public int cursorMode;
    public int placementType;
    /**
     * Tile kind of the selection (256 building, 512 units, 768 resource, -1 none); selectionType
     * is its type or -1 for mixed, selectionOffset its record offset or -1 for a group,
     * selectionOwner its player.
     */
    public int selectionKind;
    public int selectionType;
    public int selectionOffset;
    public int selectionOwner;
    /**
     * Frames left until player 1's next building round, reloaded from aiBuildInterval.
     */
    public int aiBuildTimer;
    /**
     * Per-screen animation counter, reset when a screen or page starts; menu pages ignore input
     * for the first 10 ticks and dialogs for the first 11.
     */
    public int animTick;
    /**
     * Graphics of the image last created by createFilledImage; drawMinimap paints tiles into the
     * minimap image through it.
     */
    public Graphics graphics;
    /**
     * Resource 102: byte t is the height of unit type t, and from byte 10 each type has four (x,
     * width) frame pairs.
     */
    public byte[] unitSpriteData;
    /**
     * Resource 100: two bytes per sprite id, the anchor subtracted from the draw point.
     */
    public byte[] iconOffsets;
    /**
     * 184 lazily loaded images at the slots computed by getImage.
     */
    public Image[] cachedImages;
    /**
     * Resource 101: four sprite numbers per building type, chosen by age or tower level; 33 is
     * added to each.
     */
    public byte[] iconIndexes;
    /**
     * Sprite ids listed in imageIdMap are loaded from the PNG at the same position in
     * imageFilePaths instead of a resource.
     */
    public static String[] imageFilePaths = new String[]{"/ingameboard.png", "/menuicons_en.png", "/menuicons_sc.png", "/menuicons_tc.png"};
    public static int[] imageIdMap = new int[]{16, 60, 61, 62};
    /**
     * The 316-byte save record: bytes 0-27 seven 4-byte best scores, 28 progress, 29 help off, 30
     * sound off, 31-32 generated-map seed, 314 volume, 315 language.
     */
    byte[] dataBuffer;
    /**
     * (key code, command) pairs from resource 129; keyMapCount is the pair count and mappedKey the
     * command of the last press.
     */
    int keyMapCount;
    byte[] keyMap;
    int mappedKey;
    /**
     * pendingCommand is the command of a press and is consumed by one paint; heldCommand stays
     * while the key is down and drives auto-repeat.
     */
    int pendingCommand;
    int heldCommand;
    public String lastMessage;
    /**
     * Top of the bottom panel strip: screenHeight minus the larger of 36 and statusBarHeight + 44.
     */
    int bottomBarTop;
    /**
     * Current pointer position, -1 when none; the press and release points are kept apart as
     * shorts for gestures that need both ends.
     */
    private int pointerX;
    private int pointerY;
    private short pressX;
    private short releaseX;
    private short pressY;
    private short releaseY;

    /**
     * frameTick of the last attack alert that restarted the music timer.
     */
    public int lastAlertTick;

    /**
     * Whether renderFrame draws and hit-tests the OK button (bottom left); showCancelButton does
     * the same for the cancel button (bottom right).
     */
    boolean showOkButton = false;

    boolean showCancelButton = false;

    /**
     * Set by menu opcode 4; processPending quits the MIDlet on the next timer tick.
     */
    boolean quitRequested = false;

    /**
     * Best score per campaign mission, read from the record.
     */
    public int[] bestScores;

    /**
     * Strings of the current menu page, the statistics screen or the credits.
     */
    public String[] labels;

    /**
     * Text scrolled in the bottom bar, or the caption of the map generator.
     */
    public String statusText;

    /**
     * Difficulty 0-2 from menu handler 66; loadLevel sets starting stock and player 1's pace from
     * it.
     */
    public byte difficulty = 0;

    /**
     * Height of the current font; enterState switches to the large font and initLayout back to the
     * medium one.
     */
    public int lineHeight;

    /**
     * Height of the scrolling status strip; setScreenSize reads it.
     */
    public int statusBarHeight;

    /**
     * Vertical offset added to text rows; initGame sets 0.
     */
    public int scrollOffset;

    public Font font;

    public Font largeFont;

    public int largeFontHeight;

    /**
     * Multiplier of player 1's deliveries in 1/256 steps: 256 leaves them as they are, 2048 makes
     * them eight times larger.
     */
    public int aiIncomeScale = 256;

    /**
     * Last resource cell found by findTile for kinds 1, 2 and 3, packed x << 8 | y, or -1 for
     * none.
     */
    public short cachedWoodTile;
    public short cachedGoldTile;
    public short cachedStoneTile;

    /**
     * 26 units per player, 8 shorts each: 0 position x << 8 | y, 1 previous position, 2
     * destination, 3 type (low byte) and line-step error (high byte), 4 hit points (low byte) and
     * flags, 5 target, 6 facing (low byte) and step countdown, 7 action (low nibble), carried kind
     * (bits 4-7) and ticks (high byte).
     */
    public short[][] unitData;

    /**
     * 22 buildings per player, 4 ints each: 0 position, 1 and 3 type in the low byte, 2 state with
     * hit points in the low byte, progress in bits 8-15, queue count in bits 16-23 and flag bits
     * above. Word 3 of a tower also carries its target and its buildingData offset.
     */
    public int[][] buildingSlots;

    /**
     * Up to five towers per player, 4 shorts each: 0 buildingSlots offset, 1 reload time, 2 target
     * position, 3 shot progress.
     */
    public short[][] buildingData;

    /**
     * 64x64 cells at x + y * 64. The low byte is the unit or building number, bits 8-9 the kind
     * (256 building, 512 unit, 768 resource), bits 10-11 the owner; resources keep their amount in
     * bits 2-6 and kind in bits 0-1. The top four bits are separate flags.
     */
    public short[] tileMap;

    /**
     * 91 counters per player, among them 0 age, 2 units, 3 unit capacity, 4 buildings, 5-7 stock,
     * 8 position of the type 9 building, 48 towers, 49 queued units, 55 strength, 56 training rate
     * and 86-90 match totals.
     */
    public int[][] playerStats;

    /**
     * Screen being shown, 0 while a new one sets up.
     */
    public static int activeScreen;

    /**
     * Screen requested with switchScreen; advanceState runs its setup until it reports ready.
     */
    public int nextScreen;
    /**
     * Step number handed to the pending screen's setup method.
     */
    public int setupStep;

    /**
     * Tells exitMapGen to clear ground and put starting buildings and units at the generator's
     * start points.
     */
    public boolean placeStarts;
    /**
     * Counter with two uses: rows of the minimap built so far on screen 1, and the marquee
     * position of the status text.
     */
    public int idleTicks;
    /**
     * Set to 40 whenever a selection or highlight changes.
     */
    public int hintTimer;

    /**
     * 0 for a game on a generated map, 16 and 32 for the two mission series; missionIndex picks
     * the mission, and winning advances tutorialProgress (16) or campaignProgress (32).
     */
    public int gameMode;
    public static int missionIndex;
    /**
     * Text table of the current dialog; missionTextId is the table of the level's mission
     * messages.
     */
    public int dialogTextId;
    public int missionTextId;
    public int[] shownScores;

    public int screenWidth;
    public int screenHeight;

    /**
     * Shows a help dialog when the first building of a type is finished; stored inverted in record
     * byte 29.
     */
    public boolean helpEnabled = true;

    /**
     * Highest unlocked mission of each series, packed together in record byte 28.
     */
    public int campaignProgress;
    public int tutorialProgress;
    /**
     * Counts every renderFrame call; blinking, pulsing and rotations are derived from it.
     */
    public int frameTick;
    /**
     * Set when an image could not be created or loaded.
     */
    public boolean lowMemory;
    /**
     * While set, each frame only collects garbage until 40000 bytes are free.
     */
    public boolean gcPending;

    /**
     * Map size in cells, used by drawMinimap and findFreeTile.
     */
    public int mapWidth = 64;

    public int mapHeight = 64;
    /**
     * Asks renderFrame to drop every cached image at the end of the frame.
     */
    public boolean releaseImagesPending;
    public int viewTicks;
  static int globalCounter = 0;
  static int globalState;
  public int mode;
  public int screenState;

	public int totalCommands;

	public int totalBuildings;

	public int selectionTimer;

	public boolean multiSelect;

	public boolean touchActive;
    static int sharedState;
    boolean stateFlag = false;
    public int animTimer;
  static int stateCounter = 0;
  static int stateFlags;
  public short originX;
  public short originY;
  public static int globalMode;
	static int teamA = 0;

	static int regionMaxUnits = 0;

	static int teamB;
	static int teamC; 
	public int story;
	boolean dragCancelled = false;
	public String[] menus;
	public byte victory = 0;
	public int nextX;
	public int nextY;
	public int maxX; 
	public int[][] references;
	public short[][] attackers;
	public int menuIndex;
	public int menuHighlighted;
	/**
	 * Per-team value written by script command 9 and tested by condition 6.
	 */
	public byte[] playerTech;

    /**
     * Loads the sprite metadata resources (unit heights and frames, anchors, building sprite
     * numbers) and an empty 184-slot image cache; the images themselves arrive on demand through
     * getImage.
     */
    public final void loadImageData() {
        // The old arrays are dropped first so they can be collected before the replacements are
        // allocated.
        unitSpriteData = null;
        iconOffsets = null;
        cachedImages = null;
        iconIndexes = null;
        unitSpriteData = ResourceLoader.loadResource(102);
        iconOffsets = ResourceLoader.loadResource(100);
        cachedImages = new Image[184];
        iconIndexes = ResourceLoader.loadResource(101);
    }

    /**
     * Clears every cache slot and the drawing Graphics, then asks for a collection; getImage
     * reloads on demand.
     */
    public final void releaseImages() {
        for (int idx = 0; idx < 184; idx++) {
            cachedImages[idx] = null;
        }
        graphics = null;
        System.gc();
    }

    /**
     * Returns the image in cache slot index, creating it filled with color when the slot is empty;
     * a failed createImage sets lowMemory and returns null.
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
        // The new image's Graphics stays in the graphics field so the caller can keep drawing into
        // it; a cache hit leaves that field as it was.
        graphics = cachedImages[index].getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return cachedImages[index];
    }

    /**
     * Decodes resource id through GameContext.decodeImage with the width and variant given.
     */
    public final Image loadSprite(int id, int width, int variant) {
        return GameContext.decodeImage(ResourceLoader.loadResource(id), width, variant);
    }

    /**
     * Position of id in imageIdMap, -1 when absent; 61 gives 2.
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
     * Returns the image for sprite index in the given variant, loading it into the cache on first
     * use; null when memory is short or loading failed.
     */
    public final Image getImage(int index, int variant) {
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
            // Under 40000 free bytes nothing is loaded and lowMemory is set; callers then skip
            // drawing.
            if (Runtime.getRuntime().freeMemory() < 40000L) {
                lowMemory = true;
                return null;
            }
            int pathIndex;
            // Loading uses the unmapped index: the PNG for ids listed in imageIdMap, otherwise
            // resource 2 + index decoded with the variant.
            if ((pathIndex = indexOfImageId(originalIndex)) != -1) {
                try {
                    cachedImages[index] = Image.createImage(imageFilePaths[pathIndex]);
                } catch (Exception ex) {
                    return null;
                }
            } else {
                try {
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
     * Draws sprite index anchored at (x, y); variant 3 draws nothing.
     */
    public final void drawSprite(Graphics graphics, int index, int x, int y, int variant) {
        if (variant == 3) {
            return;
        }
        // iconOffsets holds (ox, oy) per index, so an anchor of (16, 20) drawn at (100, 100) puts
        // the image at (84, 80).
        int offsetIndex = index << 1;
        int drawX = x - iconOffsets[offsetIndex++];
        int drawY = y - iconOffsets[offsetIndex];
        Image image;
        if ((image = getImage(index, variant)) != null) {
            graphics.drawImage(image, drawX, drawY, 0);
        }
    }

    /**
     * Like drawSprite but blits a source rectangle with a transform through
     * ResourceLoader.drawClippedRegion; the anchor comes from the sprite index whatever the
     * variant.
     */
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
     * For 240x320 with statusBarHeight 18: visibleColumns is 6, visibleRows is 25, cameraOffsetX is
     * (120+64)>>1 = 92, cameraOffsetY is 184 and bottomBarTop is 320 - 62 = 258.
     */
    public final void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        visibleColumns = (screenWidth >> 6) + 3;
        visibleRows = (screenHeight >> 4) + 5;
        cameraOffsetX = (screenWidth >> 1) + 64 >> 1;
        cameraOffsetY = screenHeight + 48 >> 1;
        // Depends on statusBarHeight, so statusBarHeight must be set before this method is called.
        bottomBarTop = statusBarHeight + 18 + 26;
        if (bottomBarTop < 36) {
            bottomBarTop = 36;
        }
        bottomBarTop = screenHeight - bottomBarTop;
    }

    /**
     * Soft-key commands are passed to keyPressed with their command type as the key code, so they
     * go through the same key map as keys.
     */
    public final void commandAction(Command command, Displayable displayable) {
        keyPressed(command.getCommandType());
    }

    /**
     * Prepares everything the frames use: input state, record, sprite metadata, game arrays and
     * fonts, and queues menu page 2 as the first screen. Returns -1.
     */
    public final int initGame() {
        System.gc();
        GameContext.init();
        mappedKey = 0;
        // No pointer is down and no drag is under way until the player touches the screen.
        clearPointer();
        clearDrag();
        // Key map from resource 129.
        loadKeyMap(129);
        dataBuffer = null;
        // The buffer exists before loadRecord, which stores it as the first record when the store
        // is empty.
        dataBuffer = new byte[316];
        loadRecord();
        loadImageData();
        // Sizes: 91 stats, 26 units of 8 shorts, 22 buildings of 4 ints, five towers of 4 shorts
        // per player, and 4096 map cells.
        playerStats = new int[2][91];
        unitData = new short[2][208];
        buildingSlots = new int[2][88];
        buildingData = new short[2][20];
        tileMap = new short[4096];
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
        scrollOffset = 0;
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        largeFontHeight = largeFont.getHeight();
        // Set before setScreenSize, which reads statusBarHeight.
        statusBarHeight = 18;
        setScreenSize(getWidth(), getHeight());
        menuData = ResourceLoader.loadResource(117);
        // The first frame's advanceState sets up screen 4 showing menu page 2.
        nextScreen = 4;
        menuPage = 2;
        frameTick = 0;
        bestScores = new int[7];
        shownScores = new int[7];
        triggerTimers = new int[4];
        // Reads the stored record again before the settings are taken from it.
        loadRecord();
        // The value at offset 28 packs two 4-bit fields, so 0x35 gives tutorialProgress 3 and
        // campaignProgress 5.
        int packed = readIntLE(28, 1);
        tutorialProgress = packed >> 4;
        campaignProgress = packed & 0xf;
        // Stored inverted: 0 means help is on, as byte 30 below means sound is on.
        if (dataBuffer[29] == 0) {
            helpEnabled = true;
        } else {
            helpEnabled = false;
        }
        if (dataBuffer[30] == 0) {
            GameContext.soundOn = true;
        } else {
            GameContext.soundOn = false;
        }
        // The stored volume (record byte 314) plays from the first sound on.
        GameContext.setSoundLevel(dataBuffer[314]);
        // Seven scores, little-endian, 4 bytes each at offsets 0, 4, ..., 24.
        for (int i = 0; i < 7; i++) {
            bestScores[i] = readIntLE(0 + (i << 2), 4);
        }
        hintTimer = 0;
        return -1;
    }

    /**
     * Switches to full screen, spins until the canvas is visible, re-reads the size that
     * full-screen mode changed, and starts a 60 ms fixed-delay timer that drives every frame.
     */
    public final void enterFullScreen() {
        setFullScreenMode(true);
        while (!isShown()) {
        }
        setCommandListener(this);
        setScreenSize(getWidth(), getHeight());
        startTimer(60, 1);
    }

    /**
     * Stops the frame timer.
     */
    public final void stopRendering() {
        stopTimer();
    }

    /**
     * Turns a raw key code into a game command through the keyMap pairs; an unknown key gives 0.
     */
    public final void mapKeyCode(int code) {
        // Codes above 127 fold to negative values, so 130 becomes -2 and matches a negative code
        // in keyMap.
        if (code > 127) {
            code = -(code - 128);
        }
        mappedKey = 0;
        for (int j = 0; j < keyMapCount; j++) {
            if (code == keyMap[j << 1]) {
                mappedKey = keyMap[(j << 1) + 1];
                break;
            }
        }
        // The same command becomes pending (for one paint) and held (until the key is released).
        heldCommand = mappedKey;
        pendingCommand = heldCommand;
    }

    /**
     * Any key release clears the mapped, last, held and pending commands.
     */
    public final void resetInput(int code) {
        mappedKey = 0;
        lastCommand = 0;
        heldCommand = 0;
        pendingCommand = 0;
    }

    public final void clearPointer() {
        pointerX = -1;
        pointerY = -1;
    }

    /**
     * A point is valid unless either coordinate is -1.
     */
    public final boolean isValidPoint(int x, int y) {
        if (x != -1 && y != -1) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive test of the current pointer against a rectangle, so a 56 px wide box accepts 57
     * columns.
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
     * Both release coordinates stay -1 from beginPress or clearDrag until recordRelease stores
     * the release point.
     */
    public final boolean hasNoRelease() {
        if (releaseX == -1 && releaseY == -1) {
            return true;
        }
        return false;
    }

    /**
     * The same inclusive test for any point; a point with a -1 coordinate never matches.
     */
    public final boolean isPointInRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
        if (!isValidPoint(x, y)) {
            return false;
        }
        if (x >= rectX && x <= rectX + rectWidth && y >= rectY && y <= rectY + rectHeight) {
            return true;
        }
        return false;
    }

    /**
     * Forgets both ends of the gesture.
     */
    public final void clearDrag() {
        pressX = -1;
        pressY = -1;
        releaseX = -1;
        releaseY = -1;
    }

    /**
     * A new press starts with no release recorded. The start point is stored as short values.
     */
    public final void beginPress(int pointerX, int pointerY) {
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        pressX = (short) pointerX;
        pressY = (short) pointerY;
        releaseX = -1;
        releaseY = -1;
    }

    /**
     * Stores the release point; the pointer position keeps the last press or drag point.
     */
    public final void recordRelease(int x, int y) {
        releaseX = (short) x;
        releaseY = (short) y;
    }

    /**
     * A drag updates only the current point; the press point stays, which lets drawIsometricMap
     * draw the drag rectangle.
     */
    public final void setPointerPosition(int pointerX, int pointerY) {
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    public final synchronized void continueGame() {
        idleTicks = 0;
        topBarDirty = true;
        suspended = false;
    }

    /**
     * Drops the cached images while the canvas is hidden. They reload lazily through getImage.
     */
    public final synchronized void suspendGame() {
        GameContext.soundInterrupted = true;
        releaseImages();
        gcPending = true;
        heldCommand = 0;
        redrawMode = computeRedrawMode();
        suspended = true;
    }

    public final void refreshLayout(int width, int height) {
        setScreenSize(width, height);
    }

    public final void loadKeyMap(int index) {
        keyMap = ResourceLoader.loadResource(index);
        keyMapCount = keyMap.length >> 1;
        keyMap[24] = -1;
        keyMap[26] = -2;
        keyMap[28] = -3;
        keyMap[30] = -4;
        keyMap[32] = -5;
    }

    public static final byte localeCode(String language) {
        if (language != "" && language != null) {
            if (language.equals("en")) {
                return 1;
            }
            if (language.equals("sc")) {
                return 2;
            }
            if (language.equals("tc")) {
                return 3;
            }
            return 2;
        }
        return 2;
    }

    public static final String detectLocale() {
        if (CyteVia_2.defaultLanguage != null) {
            return CyteVia_2.defaultLanguage;
        }
        String property;
        if ((property = System.getProperty("microedition.locale")) == null) {
            return null;
        }
        if (property.startsWith("en")) {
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
        if (quitRequested) {
            game.quit();
        }
    }

    public final void showAttackMessage() {
        // Resets musicTimer at most once per 50 ticks.
        if (frameTick - lastAlertTick >= 50) {
            lastAlertTick = frameTick;
            musicTimer = 510;
        }
        messageTimer = 20;
        messageLine1 = null;
        messageLine2 = null;
        TextTable textTable = new TextTable(99);
        messageLine1 = textTable.getText(5);
        messageLine2 = textTable.getText(4);
    }

    /**
     * Asking for the current sound changes nothing, including the loopSound flag.
     */
    public final void requestSound(int soundId, boolean loopSound) {
        if (this.soundId == soundId) {
            return;
        }
        GameContext.soundRequested = true;
        this.soundId = soundId;
        this.loopSound = loopSound;
    }

    public final void playRandomMusic() {
        int index = nextRandom() % 6;
        // Only the first six entries can be chosen. Entry 0 gives 204000 / 80 = 2550. The sound ids
        // are 134-139.
        musicTimer = (new int[]{204000, 123000, 233000, 180000, 188000, 190000, 143000, 197000, 184000, 175000})[index] / 80;
        requestSound(index + 3 + 131, false);
    }

    /**
     * Flags 8 and 6 give 1, flags 4 and 9 give 2, and any other flag except 2 gives 0. With flag 2
     * the result depends on returnScreen.
     */
    public final byte computeRedrawMode() {
        if (activeScreen != 8 && activeScreen != 6) {
            if (activeScreen != 4 && activeScreen != 9) {
                if (activeScreen == 2) {
                    // Screen 98 also changes returnScreen permanently, not just for this result.
                    if (dialogTextId == 98) {
                        returnScreen = 6;
                    }
                    int value;
                    switch (returnScreen) {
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
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (showOkButton) {
            drawFrame(graphics, 0, screenHeight - 24 + 0, 56, 24);
            graphics.setColor(32768);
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

    /* ================================================================== */
    /*  Main render entry point                                            */
    /* ================================================================== */

    public final void renderFrame(Graphics g) {
        frameTick++;
        try {
            /* --- GC poll gate --- */
            if (gcPending) {
                if (Runtime.getRuntime().freeMemory() < 40000L) {
                    System.gc();
                    return;
                }
                gcPending = false;
            }

            /* --- Redraw full screen request --- */
            if (GameContext.redrawRequested) {
                clipLeft = 0;
                clipTop = 0;
                clipRight = screenWidth;
                clipBottom = screenHeight;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                /* --- Sub-state dispatch --- */
                if (redrawMode != 0) {
                    clearDrag();
                    int savedActionId  = 0;
                    int savedDialogId = 0;
                    int savedVariant = 0;

                    if ((redrawMode & 0x10) == 16) {
                        savedActionId  = dialogButtonKind;
                        savedDialogId = dialogTextId;
                        savedVariant = dialogTextIndex;
                        exitDialog();
                    }

                    switch (redrawMode & 0x0F) {
                        case 1: {
                            int idx = 0;
                            while (!enterMapView(idx)) { idx++; }
                            activeScreen = 6;
                            drawIsometricMap(g);
                            paintBottomBar(g);
                            drawButtons(g);
                            for (idx = 0; !enterTopBar(idx); idx++) { }
                            drawTopBar(g);
                            if ((redrawMode & 0x10) == 16) {
                                showMessage(savedActionId, savedDialogId, savedVariant);
                            }
                            break;
                        }
                        case 2: {
                            int idx = 0;
                            if (activeScreen == 2) {
                                while (!enterState(idx)) { idx++; }
                            }
                            activeScreen = 4;
                            paintScene(g);
                            drawButtons(g);
                            showMessage(savedActionId, savedDialogId, savedVariant);
                            initLayout();
                            break;
                        }
                        case 4: {
                            int idx = 0;
                            while (!setupViewport(idx)) { idx++; }
                            activeScreen = 1;
                            drawMinimap(g);
                            drawButtons(g);
                            showMessage(savedActionId, savedDialogId, savedVariant);
                            restoreViewport();
                            break;
                        }
                        default: {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }

                    // Re-enters screen 2 synchronously, so activeScreen is 2 again when the redraw
                    // returns.
                    if ((redrawMode & 0x10) == 16) {
                        for (int idx = 0; !enterDialog(idx); idx++) { }
                        activeScreen = 2;
                    }
                    redrawMode = 0;
                }

                /* --- Post-redraw sub-state checks --- */
                if (activeScreen == 7) { nextScreen = 6; pausedScreen = 0; }
                if (reopenScreen == 7) { nextScreen = 7; drawIsometricMap(g); reopenScreen = 0; }
                if (activeScreen == 4) { nextScreen = 4; activeScreen = 9; }

                /* --- Reset at end of redraw --- */
                releaseImages();
                releaseImagesPending = false;
                gcPending = true;
                GameContext.redrawRequested = false;
                return;
            }

            /* --- Normal frame --- */
            // Normal frames clip to the window set by a clip-area entry (paintScene type 10), or
            // to the full screen.
            g.setFont(font);
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

            if (advanceState()) {
                DebugLog.log("Hello Moto! :)");

                /* --- Main state render --- */
                paintState(g);

                /* --- Bottom-left OK button (default action) --- */
                g.setClip(0, screenHeight - 24, screenWidth, 24);
                if (showOkButton) {
                    int dx = 0;
                    int dy = 0;

                    if (isPointerInside(0, screenHeight - 24, 56, 24)) {
                        dx = 2;
                        dy = 2;
                    }
                    drawFrame(g, dx, screenHeight - 24 + dy, 56, 24);
                    g.setColor(32768);
                    g.drawString("√", 28 - (font.charWidth('√') >> 1) + dx, screenHeight - 24 + 1 + dy, 20);
                    g.drawString("√", 28 - (font.charWidth('√') >> 1) + 1 + dx, screenHeight - 24 + 2 + dy, 20);

                    // A command fires only if both pressX/pressY and releaseX/releaseY fall
                    // inside the button. Any other drag over it is cleared without a command. 38
                    // is OK and 47 is Cancel, both handled in updateScene.
                    if (isPointInRect(pressX, pressY, 0, screenHeight - 24, 56, 24) && !hasNoRelease()) {
                        if (isPointInRect(releaseX, releaseY, 0, screenHeight - 24, 56, 24)) {
                            heldCommand = 38;
                            pendingCommand = 38;
                            clearDrag();
                        } else {
                            clearDrag();
                        }
                    }
                }

                /* --- Bottom-right Cancel button --- */
                if (showCancelButton) {
                    int dx = 0;
                    int dy = 0;
                    if (isPointerInside(screenWidth - 56, screenHeight - 24, 56, 24)) {
                        dx = -2;
                        dy = 2;
                    }
                    drawFrame(g, screenWidth - 56 + dx, screenHeight - 24 + dy, 56, 24);
                    g.setColor(0x00FF0000);
                    g.drawString("X", screenWidth - 28 - (font.charWidth('X') >> 1) + dx, screenHeight - 24 + 1 + dy, 20);
                    g.drawString("X", screenWidth - 28 - (font.charWidth('X') >> 1) + 1 + dx, screenHeight - 24 + 2 + dy, 20);
                    if (isPointInRect(pressX, pressY, screenWidth - 56, screenHeight - 24, 56, 24) && !hasNoRelease()) {
                        if (isPointInRect(releaseX, releaseY, screenWidth - 56, screenHeight - 24, 56, 24)) {
                            heldCommand = 47;
                            pendingCommand = 47;
                            clearDrag();
                        } else {
                            clearDrag();
                        }
                    }
                }

                if (!isValidPoint(pressX, pressY) && !isValidPoint(releaseX, releaseY)) {
                    clearPointer();
                }

                /* --- Sub-state tick dispatch --- */
                System.out.println("currentSubState : " + activeScreen);
                switch (activeScreen) {
                    case 7:
                        runScript();
                        break;
                    case 2:   // tick noop
                    case 4:   // tick noop
                    case 5:   // tick noop
                    case 9:   // tick noop
                    case 10:  // tick noop
                    case 11:  // tick noop
                    case 12:  // tick noop
                    case 13:  // tick noop
                    case 14:  // tick noop
                        break;
                    default:
                        // Post-decremented on each simulated frame from 100000. Once it reaches
                        // zero, the check passes on every later frame unless musicTimer is set
                        // again.
                        if (musicTimer-- <= 0) {
                            playRandomMusic();
                        }
                        updateUnits();
                        updateMovement();
                        updateProduction();
                        updateResources();
                        updateAi();
                        updateTowers();
                        updateBuildings();
                        runScript();
                        // The two message lines stay for messageTimer frames and are cleared when
                        // it hits zero. They are not drawn on screens 4 and 12, and the timer does
                        // not run down there.
                        // The buttons above left the clip on the bottom strip; the messages use the view.
                        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                        if (messageTimer > 0 && activeScreen != 4 && activeScreen != 12) {
                            if (messageLine1 != null) {
                                g.setColor(0);
                                g.drawString(messageLine1, clipLeft + 2, clipBottom - (lineHeight - scrollOffset) - (clipBottom == screenHeight ? 24 : 0), 20);
                                g.setColor(16777215);
                                g.drawString(messageLine1, clipLeft + 1, clipBottom - (lineHeight - scrollOffset + 1) - (clipBottom == screenHeight ? 24 : 0), 20);
                            }
                            if (messageLine2 != null) {
                                g.setColor(0);
                                g.drawString(messageLine2, clipLeft + 2, clipBottom - ((lineHeight << 1) - scrollOffset) - (clipBottom == screenHeight ? 24 : 0), 20);
                                g.setColor(16777215);
                                g.drawString(messageLine2, clipLeft + 1, clipBottom - ((lineHeight << 1) - scrollOffset + 1) - (clipBottom == screenHeight ? 24 : 0), 20);
                            }
                            messageTimer--;
                            if (messageTimer == 0) {
                                messageLine1 = null;
                                messageLine2 = null;
                            }
                        }
                }

                /* --- Scrolling status text bar --- */
                if (clipBottom != screenHeight && activeScreen == 6 || activeScreen == 7 && panelListSize != 0) {
                    // Reached when the clip stops short of the bottom on screen 6, or on screen 7
                    // with panelListSize set. && binds tighter than ||.
                    int barY = bottomBarTop;
                    int areaWidth = screenWidth - 41;
                    int textWidth = measureText(statusText);
                    g.setClip(41, barY, areaWidth, statusBarHeight);
                    g.setColor(0);
                    g.fillRect(41, barY, areaWidth, statusBarHeight);
                    int textX;
                    if (textWidth > areaWidth) {
                        textX = 41 - (idleTicks++ << 1) % (areaWidth + textWidth);
                    } else {
                        textX = 41 - areaWidth;
                    }
                    g.setColor(16777215);
                    g.drawString(statusText, textX + areaWidth, barY + scrollOffset, 20);
                }

                exitState();
            }

            /* --- Deferred sound --- */
            if (GameContext.soundRequested) {
                // A sound requested while sound is off is dropped, not retried.
                if (!GameContext.soundOn) {
                    GameContext.soundRequested = false;
                    return;
                }
                // A negative soundId keeps the request pending, and it is retried every frame.
                if (soundId < 0) { return; }
                // With little memory, this frame only collects. The request stays set until
                // playSound returns true.
                if (Runtime.getRuntime().freeMemory() < 30000L) {
                    System.gc();
                } else if (GameContext.playSound(soundId, loopSound)) {
                    GameContext.soundRequested = false;
                }
            }

            /* --- Cleanup --- */
            if (releaseImagesPending) {
                releaseImages();
                releaseImagesPending = false;
                gcPending = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* ================================================================== */
    /*  Switches to the requested screen once its setup has finished       */
    /* ================================================================== */

    final boolean advanceState() {
        // Each call runs setup step setupStep of the target screen. On failure activeScreen is 0,
        // so nothing is painted, and the next frame tries the next step. Success resets setupStep
        // to 0 for the next transition.
        if (nextScreen == activeScreen) { return true; }
        boolean ok = false;

        switch (nextScreen) {
            case 1:   ok = setupViewport(setupStep);     break;
            case 2:   ok = enterDialog(setupStep);     break;
            case 4:   ok = enterState(setupStep); break;
            case 5:   ok = loadLevel(setupStep);   break;
            case 6:   ok = enterMapView(setupStep);   break;
            case 7:   ok = buildList(setupStep);   break;
            case 8:   ok = enterTopBar(setupStep);  break;
            case 9:   ok = enterMenu(setupStep); break;
            case 10:  ok = enterCredits(setupStep);    break;
            case 11:  ok = enterMapGen(setupStep);   break;
            case 12:  ok = enterStats(setupStep); break;
        }

        if (ok) {
            activeScreen = nextScreen;
            setupStep = 0;
            return true;
        } else {
            activeScreen = 0;
            setupStep++;
            return false;
        }
    }

    /* ================================================================== */
    /*  Paints the current screen                                          */
    /* ================================================================== */

    final void paintState(Graphics g) {
        if (activeScreen == 0) { return; }

        switch (activeScreen) {
            case 1:  drawMinimap(g);           break;
            case 2:  drawDialog(g);         break;
            case 6:  paintScreen(g);           break;
            case 4:  paintScene(g);            break;
            case 7:  paintSelectionPanel(g);        break;
            case 10: paintCredits(g);     break;
            case 11: paintMapGen(g);        break;
            case 12: paintStats(g);         break;
            case 5:  paintLevelLoad(g);     break;
            case 8:  paintTopBar(g); break;
            case 9:  updateMenu(g);   break;
        }
    }

    /* ================================================================== */
    /*  Leaves the current screen when another one is requested            */
    /* ================================================================== */

    final void exitState() {
        if (activeScreen == nextScreen) { return; }

        switch (activeScreen) {
            case 1:  restoreViewport();     break;
            case 2:  exitDialog();          break;
            case 12: exitStats();          break;
            case 4:  initLayout(); break;
            case 7:  clearList();          break;
            case 11: exitMapGen();
            case 5:
            case 6:
            case 8:
            case 9: break;
            case 10: exitCredits(); break;
        }
    }

    /* ================================================================== */
    /*  enterState                                                         */
    /* ================================================================== */

    public final boolean enterState(int step) {
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        messageTimer = 0;
        font = largeFont;
        lineHeight = largeFontHeight;
        try { arrowImage = Image.createImage("/arrows.png"); } catch (IOException ioEx) { }

        layoutMenu();

        if (step == 0) {
            // Header byte 0 stores the screen to return to. Cancel in updateScene reads it back
            // into nextPage.
            if (returnPage >= 0) {
                menuData[pageOffset + 0] = (byte) returnPage;
            }
            showOkButton  = true;
            showCancelButton     = true;

            // Case 0 falls through into case 10, so both set menu 131, and case 0 also hides
            // Cancel. Case 3 rewrites menuPage to 4.
            switch (menuPage) {

                case 0:  showCancelButton = false;
                case 10: requestSound(131, true); break;

                case 2:
                case 4:  showOkButton = false; showCancelButton = false; break;

                case 3:  showOkButton = false; showCancelButton = false; requestSound(131, true); menuPage = 4; break;

                case 8:
                    menuData[entryOffset(5) + 9 + 2] = (byte) returnPage;
                    menuData[pageOffset + 1] = 5;
                    break;

                case 6:  showOkButton = true; showCancelButton = false; break;

                case 7: {
                    int helpSlot = entryOffset(4) + 9;
                    int helpOption = 0;
                    if (helpEnabled) helpOption = 1;
                    menuData[helpSlot+2] = (byte)helpOption;
                    int soundSlot = entryOffset(5) + 9;
                    int soundOption = 1;
                    if (GameContext.soundOn) soundOption = 0;
                    menuData[soundSlot+2] = (byte)soundOption;
                    int volumeSlot = entryOffset(6) + 9;
                    menuData[volumeSlot+2] = dataBuffer[314];
                    int languageSlot = entryOffset(7) + 9;
                    menuData[languageSlot+2] = (byte)(dataBuffer[315] - 1);
                    break;
                }

                case 11: {
                    int slot = entryOffset(4) + 9;
                    // A pending commandArg overrides the stored value once, and paused is cleared.
                    // Otherwise the slider gets tutorialProgress + 1 options with the last one
                    // selected.
                    if (paused) {
                        menuData[slot + 2] = (byte) commandArg;
                        paused = false;
                    } else {
                        menuData[slot + 1] = (byte) (tutorialProgress + 1);
                        menuData[slot + 2] = (byte) tutorialProgress;
                    }
                    requestSound(131, true);
                    break;
                }
                case 12: {
                    int slot = entryOffset(4) + 9;
                    if (paused) {
                        menuData[slot + 2] = (byte) commandArg;
                        paused = false;
                    } else {
                        menuData[slot + 1] = (byte) (campaignProgress + 1);
                        menuData[slot + 2] = (byte) campaignProgress;
                    }
                    requestSound(131, true);
                    break;
                }
            }
            return false;
        }
        return true;
    }

    /* ================================================================== */
    /*  initLayout                                                         */
    /* ================================================================== */

    public final void initLayout() {
        // The clip window returns to the full screen.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
        clearArray(hintLines);
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
    }

    /* ================================================================== */
    /*  paintScene()                                                       */
    /* ================================================================== */

    public final void paintScene(Graphics g) {
        int selectedOffset = pageOffset + 6;
        int newScrollX = menuScrollX + menuData[pageOffset + 4] >> 1;
        int newScrollY = menuScrollY + menuData[pageOffset + 5] >> 1;
        menuScrollX = newScrollX;
        menuScrollY = newScrollY;
        int entryOffset = pageOffset + 6;
        int worldX = 0;
        int worldY = 0;
        g.setClip(0, 0, screenWidth, screenHeight);

        // Entries are variable-length and walked with nextEntry, so an index maps to an offset
        // only by walking or entryOffset.
        for (int entry = 0; entry < entryCount; entry++) {
            if (entry == selectedIndex) { selectedOffset = entryOffset; }

            byte flags;
            if (((flags = menuData[entryOffset + 0]) & 0x20) == 0) {
                entryOffset = nextEntry(entryOffset);
            } else {
                byte refCode;
                if ((flags & 0x40) != 0) {
                    if (((refCode = menuData[entryOffset + 1]) & 0x7F) != 0x7F) {
                        int refOffset = entryOffset(refCode & 0x7F);
                        worldX = menuData[refOffset + 4];
                        worldY = menuData[refOffset + 5];
                    }

                    int width = menuData[entryOffset + 6] & 0xFF;
                    int height = menuData[entryOffset + 7] & 0xFF;
                    byte angle = menuData[entryOffset + 2];
                    int distance = menuData[entryOffset + 3] & 0xFF;

                    if ((refCode & 0xFFFFFF80) != 0) {
                        if (angle == -1) {
                            worldY = -(screenHeight >> 3);
                        } else {
                            worldX += angle;
                            worldY = -4;
                        }
                    } else {
                        worldX += distance * GameContext.sinFixed(angle << 3) >> 16;
                        worldY += distance * GameContext.cosFixed(angle << 3) >> 16;
                    }

                    int drawX = worldX + (screenWidth >> 1);
                    int drawY = (screenHeight >> 1) - worldY;

                    if ((flags & 4) == 0) {
                        drawX -= newScrollX;
                        drawY += newScrollY;
                    }

                    byte anchor;
                    if (((anchor = menuData[entryOffset + 8]) & 0x10) == 0) {
                        if ((anchor & 0x20) == 0) {
                            drawX -= width >> 1;
                        } else {
                            drawX -= width;
                        }
                    }
                    if ((anchor & 0x40) == 0) {
                        if ((anchor & 0xFFFFFF80) == 0) {
                            drawY -= height >> 1;
                        } else {
                            drawY = (screenHeight >> 2) - (height >> 1);
                        }
                    }

                    // keep the selected entry inside the clip area by adjusting the scroll
                    if (entry == selectedIndex) {
                        if (drawX < clipLeft) { menuData[pageOffset + 4] -= (clipLeft - drawX); }
                        if (drawY < clipTop) { menuData[pageOffset + 5] += clipTop - drawY; clipTopHit = true; }
                        if (drawX + width > clipRight) { menuData[pageOffset + 4] += drawX + width - clipRight; }
                        if (drawY + height > clipBottom) { menuData[pageOffset + 5] -= drawY + height - clipBottom; clipBottomHit = true; }
                    }
                    if ((flags & 16) != 0) {
                        if (drawX < 0) { worldX -= drawX; drawX = 0; }
                        if (drawY < 0) { worldY += drawY; drawY = 0; }
                        if (drawX + width > screenWidth)  { worldX -= drawX + width - screenWidth; drawX = screenWidth - width; }
                        if (drawY + height > screenHeight) { worldY += drawY + height - screenHeight; drawY = screenHeight - height; }
                    }
                    menuData[entryOffset + 4] = (byte) worldX;
                    menuData[entryOffset + 5] = (byte) worldY;
                    switch (anchor & 0xF) {
                        case 0:  // text
                            if (
                                 (menuData[entryOffset + 0] & 0x68) == 104
                                 && (menuData[entryOffset + 0] & 0xFFFFFF80) != 0
                             ) {
                                // Payload byte 0 is an unsigned index into labels.
                                int stringWidth = font.stringWidth(labels[menuData[entryOffset + 9] & 0xFF]);
                                if (isPointInRect(pressX, pressY, drawX, drawY, stringWidth, lineHeight) && !hasNoRelease()) {
                                    if (isPointInRect(releaseX, releaseY, drawX, drawY, stringWidth, lineHeight)) {
                                        heldCommand = 22;
                                        pendingCommand = 22;
                                        clearDrag();
                                    }
                                }
                                if (isPointerInside(drawX, drawY, stringWidth, lineHeight) && selectedIndex != entry) {
                                    selectedIndex = entry;
                                    selectedOffset = entryOffset;
                                }
                                if (menuPage == 7 && selectedIndex == entry) { showOkButton = true; }
                            }
                            drawLabelItem(g, drawX, drawY, entryOffset, entry);
                            break;
                        case 2: // button
                            if (isPointerInside(drawX, drawY, screenWidth - (drawX << 1), lineHeight) && entry != selectedIndex) {
                                selectedIndex = entry;
                            }
                            if (menuPage == 7 && selectedIndex == entry) { showOkButton = false; }
                            drawButtonItem(g, drawX, drawY, entryOffset, entry);
                            break;
                        case 6:  // frame
                            drawFrame(g, 0, 0, screenWidth, screenHeight);
                            break;
                        case 3:  // image
                            drawSprite(g, 10 + menuData[entryOffset + 9], drawX, drawY, 0);
                            break;
                        case 7:  // fill
                            g.setColor(menuData[entryOffset + 9] & 0xFF, menuData[entryOffset + 9 + 1] & 0xFF, menuData[entryOffset + 9 + 2] & 0xFF);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    switch (menuData[entryOffset + 8]) {
                        case 4:  // timer
                            if (animTick > menuData[entryOffset + 9]) { executeAction(entryOffset, 0); }
                            break;
                        case 5: // select
                            if (pendingCommand != 38 && pendingCommand != 22 && pendingCommand != 6) {
                                break;
                            }
                            executeAction(entryOffset, 0);
                            break;
                        case 10: // clip area
                            clipLeft = screenWidth * menuData[entryOffset + 9] / 100;
                            clipTop = screenHeight * menuData[entryOffset + 9 + 1] / 100;
                            clipRight = screenWidth * menuData[entryOffset + 9 + 2] / 100;
                            clipBottom = screenHeight * menuData[entryOffset + 9 + 3] / 100;
                            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    }
                }
                entryOffset = nextEntry(entryOffset);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // scroll arrows at the clip edges
        if (clipTopHit && animTick % 4 == 0) {
            drawClippedSprite(g, 21, screenWidth >> 1, clipTop - 7, 0, 0, 7, 6, 0, 0);
            clipTopHit = false;
        }
        if (clipBottomHit && animTick % 4 == 0) {
            drawClippedSprite(g, 21, screenWidth >> 1, clipBottom + 1, 7, 0, 7, 6, 0, 0);
            clipBottomHit = false;
        }

        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        updateScene(selectedOffset);
        // A command is consumed by one paint. Only heldCommand 22 is reset here, so 38 and 47
        // remain in heldCommand.
        if (heldCommand == 22) { heldCommand = 0; }
        pendingCommand = 0;
        animTick++;
    }

    /* ================================================================== */
    /*  updateScene()                                                      */
    /* ================================================================== */

    public final void updateScene(int selected) {

        if (animTick < 10) { return; }

        menuData[pageOffset + 1] = (byte) selectedIndex;

        switch (pendingCommand) {
            default:
                break;

            // Remembers this screen in returnPage, so the next screen's step 0 stores it as the
            // return target.
            case 22: case 38: case 6:
                returnPage = menuPage;
                executeAction(selected, 1);
                break;

            case 21: case 5: {
                switch (menuData[selected + 8]) {
                    case 2: {   // slider decrement
                        if (paused) {
                            cursorValue = commandArg;
                        } else {
                            cursorValue = menuData[selected + 9 + 2];
                        }
                        lastValue = cursorValue;
                        if (cursorValue > 0) {
                            menuData[selected + 9 + 2] = (byte) (cursorValue - 1 & 0xFF);
                        } else {
                            menuData[selected + 9 + 2] = (byte) (menuData[selected + 9 + 1] - 1);
                        }
                        executeAction(selected, 0);
                    }
                }
                break;
            }

            case 23: case 7: {
                switch (menuData[selected + 8]) {
                    case 2:  // slider increment
                    {
                        if (paused) {
                            cursorValue = commandArg;
                        } else {
                            cursorValue = menuData[selected + 9 + 2];
                        }
                        lastValue = cursorValue;
                        byte optionCount = menuData[selected + 9 + 1];
                        if (cursorValue < optionCount - 1) {
                            menuData[selected + 9 + 2] = (byte) (cursorValue + 1 & 0xFF);
                        } else {
                            menuData[selected + 9 + 2] = 0;
                        }
                        executeAction(selected, 0);
                    }
                }
                break;
            }

            case 9: case 25: {  // select next
                int i = selectedIndex;
                while (++i < entryCount) {
                    int itemOffset = entryOffset(i);
                    if ((menuData[itemOffset] & 0xFFFFFF80) != 0) {
                        selectedIndex = i;
                        break;
                    }
                }
                break;
            }

            case 3: case 19: {  // select previous
                int i = selectedIndex;
                while (--i >= 0) {
                    int itemOffset = entryOffset(i);
                    if ((menuData[itemOffset] & 0xFFFFFF80) != 0) {
                        selectedIndex = i;
                        break;
                    }
                }
                break;
            }

            case 47: { // cancel
                if (menuPage >= 2 && menuPage <= 5) { return; }
                if (switchScreen(9)) {
                    runAutoEntries();
                    returnPage = -1;
                    if (menuPage == 0) {
                        nextPage = 0;
                        menuData[pageOffset + 1] = (byte) (menuData[pageOffset + 2] - 1);
                    } else {
                        nextPage = menuData[pageOffset + 0];
                    }
                }
                break;
            }
        }
    }

    public final void drawLabelItem(Graphics g, int x, int y, int offset, int entry)
    {
        // Offset by the entry index, so each row's blend step lags the previous row by one tick.
        int blendStep = animTick - entry;
        y += scrollOffset;
        int labelIndex = menuData[offset + 9] & 0xff;
        if(y < clipTop)
        {
            clipTopHit = true;
            return;
        }
        if(y + g.getFont().getHeight() > clipBottom)
        {
            clipBottomHit = true;
            return;
        }
        if(menuData[offset + 0] == 104)
        {
            g.setColor(blendColor(0xffffff, 0xdeb4ad, blendStep, 10));
            g.drawString(labels[labelIndex & 0xff], x + 1, y + 1, 20);
            g.setColor(blendColor(0xff0000, 0xdeb4ad, blendStep, 10));
            g.drawString(labels[labelIndex & 0xff], x, y, 20);
            return;
        }
        int textColor = 0;
        int shadowColor = 0xffffff;
        if((menuData[offset + 0] & 0xffffff80) != 0)
        {
            if(entry == selectedIndex)
            {
                textColor = 0xff0000;
                shadowColor = 0xffffff;
            }
        } else
        if((blendStep >>= 2) > 4)
            blendStep = 4;
        g.setColor(blendColor(shadowColor, 0xdeb4ad, blendStep, 10));
        g.drawString(labels[labelIndex & 0xff], x + 1, y + 1, 20);
        g.setColor(blendColor(textColor, 0xdeb4ad, blendStep, 10));
        g.drawString(labels[labelIndex & 0xff], x, y, 20);
    }

    public final void drawButtonItem(Graphics g, int x, int y, int offset, int entry)
    {
        int labelIndex = menuData[offset + 0 + 9] & 0xff;
        labelIndex += menuData[offset + 0 + 9 + 2] & 0xff;
        int width = menuData[offset + 0 + 6] & 0xff;
        
        int blendStep = animTick - entry;
        int shadowColor = 0xffffff;

        int baseColor = 0xdeb4ad;
        if(y < clipTop)
        {
            clipTopHit = true;
            return;
        }
        if(y + lineHeight + 4 > clipBottom)
        {
            clipBottomHit = true;
            return;
        }
        if(entry == selectedIndex)
        {
            // 选中项边框颜色随时间脉动
            int color = 128 + (GameContext.sinFixed(animTick << 7) >> 9);
            color = color << 16; 
            g.setColor(blendColor(color ,baseColor, blendStep, 10));
            g.fillRect(x, y, width, lineHeight + 6);
            g.setColor(blendColor(0xffffff,baseColor,blendStep,10));
            g.fillRect(x + 1, y + 1, width - 2, lineHeight + 4);
            g.setColor(0xdeb4ad);
            g.fillRect(x + 2, y + 2, width - 4, lineHeight + 2);
            if(menuData[offset + 0 + 9 + 1] > 1)
            {
                int dx = GameContext.sinFixed(largeFontHeight << 8) >> 14;
                if(blendStep > 6)
                {
                    if(arrowImage != null){
                        g.drawRegion(arrowImage, 56, 0, 14, 12, 0, x - dx - 20, y + (lineHeight >> 1) - 6, 20);
                        g.drawRegion(arrowImage, 70, 0, 14, 12, 0, x + dx + width + 6, y + (lineHeight >> 1) - 6, 20);
                    }
                    if(isPointerInside(x - 24, y, 20, lineHeight + 6))
                    {
                        heldCommand = 21;
                        pendingCommand = 21;
                        clearPointer();
                    } else
                    if(isPointerInside(x + width + 4, y, 20, lineHeight + 6))
                    {
                        heldCommand = 23;
                        pendingCommand = 23;
                        clearPointer();
                    }
                }
            }
        } else
        {
            if((menuData[offset + 0] & 0xffffff80) != 0)
            {
                g.setColor(blendColor(0xd0d0d0,baseColor,blendStep,10));
                g.fillRect(x + 1, y + 1, width - 2, lineHeight + 4);
                g.setColor(blendColor(0xdeb4ad, baseColor, blendStep, 10));
                g.fillRect(x + 2, y + 2, width - 4, lineHeight + 2);
            } else
            {
                baseColor = 0x808080;
            }
        }
        // Centres the label in the button: (width - textWidth) >> 1. For example, width=60 and
        // textWidth=40 gives x + 10.
        int textX = x + (width - measureText(labels[labelIndex]) >> 1);
        int textY = y + scrollOffset;
        g.setColor(blendColor(shadowColor ,baseColor, blendStep, 10));
        g.drawString(labels[labelIndex], textX + 1, textY + 4, 20);
        g.setColor(blendColor(0,baseColor,blendStep,10));
        g.drawString(labels[labelIndex], textX, textY + 3, 20);
        if(isPointerInside(textX, textY + 3, measureText(labels[labelIndex]), lineHeight))
        {
            heldCommand = 22;
            pendingCommand = 22;
            clearPointer();
            clearDrag();
        }
    }

    public final int entryOffset(int index)
    {
        int offset = pageOffset + 6;
        for(int k = 0; k < index; k++)
            offset = nextEntry(offset);

        return offset;
    }

    public final int skipBlock(int offset)
    {
        byte count = menuData[offset + 2];
        offset += 6;
        for(int j = 0; j < count; j++)
            offset = nextEntry(offset);

        return offset;
    }

    /**
     * An entry is its header plus one action field. Only a type byte of exactly 2 (unmasked,
     * unlike skipHeader) carries a second field, used when actionIndex > 0 in executeAction.
     */
    public final int nextEntry(int offset)
    {
        byte entryType = menuData[offset + 8];
        offset = skipHeader(offset);
        offset = skipField(offset);
        if(entryType == 2)
            offset = skipField(offset);
        return offset;
    }

    public final int skipField(int offset)
    {
        switch(menuData[offset++])
        {
        case 2: // '\002'
        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
            offset++;
            break;

        case 5: // '\005'
            offset += 2;
            break;
        }
        return offset;
    }

    public final int skipHeader(int offset)
    {
        offset += 8;
        switch(menuData[offset++] & 0xf)
        {
        default:
            break;

        case 0: // '\0'
        case 4: // '\004'
            offset++;
            break;

        case 10: // '\n'
            offset += 4;
            break;

        case 2: // '\002'
        case 7: // '\007'
            offset += 3;
            break;

        case 3: // '\003'
        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
            offset += 2;
            break;
        }
        return offset;
    }

    /**
     * Walks menuPage blocks to find the current page, then loads its labels and sizes its
     * entries to the current font. It must rerun whenever the font or the text table changes.
     */
    public final void layoutMenu()
    {
        pageOffset = 0;
        for(int i = 0; i < menuPage; i++)
            pageOffset = skipBlock(pageOffset);

        int labelCount = menuData[pageOffset + 3] & 0xff;
        selectedIndex = menuData[pageOffset + 1];
        TextTable textTable = new TextTable(83+menuPage);
        labels = new String[labelCount];
        for(int l = 0; l < labelCount; l++)
            labels[l] = textTable.getText(l);

        entryCount = menuData[pageOffset + 2] & 0xff;
        int offset = pageOffset + 6;
        for(int entry = 0; entry < entryCount; entry++)
        {
            switch(menuData[offset + 8] & 0xf)
            {
            default:
                break;

            case 2: // '\002'
                int maxWidth = 0;
                for(int option = 0; option < menuData[offset + 9 + 1]; option++)
                {
                    int labelWidth;
                    if((labelWidth = measureText(labels[menuData[offset + 9] + option])) > maxWidth)
                        maxWidth = labelWidth;
                }

                menuData[offset + 6] = (byte)(maxWidth + 8 & 0xff);
                menuData[offset + 7] = (byte)(lineHeight + 4);
                menuData[offset + 3] = (byte)(lineHeight + 8);
                menuData[nextEntry(offset) + 3] = (byte)(lineHeight + 8);
                break;

            case 0: // '\0'
                if(menuData[offset + 3] == 10)
                    menuData[offset + 3] = (byte)lineHeight;
                menuData[offset + 6] = (byte)(measureText(labels[menuData[offset + 9]]) + 1);
                menuData[offset + 7] = (byte)lineHeight;
                break;

            case 3: // '\003'
            case 6: // '\006'
            case 8: // '\b'
            case 9: // '\t'
                Image img;
                if((img = getImage(10 + menuData[offset + 9], 0)) != null)
                {
                    menuData[offset + 6] = (byte)(img.getWidth() & 0xff);
                    menuData[offset + 7] = (byte)(img.getHeight() & 0xff);
                }
                break;
            }
            offset = nextEntry(offset);
        }
    }

    public final void runAutoEntries()
    {
        for(int i = 0; i < entryCount; i++)
        {
            int offset = entryOffset(i);
            if((menuData[offset + 0] & 0x20) != 0)
                if(menuData[offset + 8] == 2)
                    executeAction(offset, 0);
        }
    }

    public final void executeAction(int offset, int actionIndex)
    {
        int pos = skipHeader(offset);
        // actionIndex > 0 selects a type-2 entry's second action; any other entry always runs its
        // first.
        if(menuData[offset + 8 ] == 2 && actionIndex > 0)
            pos = skipField(pos);
        switch(menuData[pos++])
        {
        default:
            break;

        case 6: // '\006'
            clipTop = 0;
            clipBottom = screenHeight;
            showMessage(0,82, menuData[pos]);
            returnPage = -1;
            break;

        case 11: // '\013'
            clipTop = 0;
            clipBottom = screenHeight;
            loadRecord();
            if(dataBuffer[33] == 0)
                showMessage(0,82,2);
            else
                switchScreen(14);
            returnPage = 0;
            break;

        case 8: // '\b'
            clipTop = 0;
            clipBottom = screenHeight;
            for(int k = 0; k < 7; k++)
                shownScores[k] = bestScores[k];

            showMessage(0,82,3);
            returnPage = 0;
            break;

        case 4: // '\004'
            quitRequested = true;
            break;

        case 7: // '\007'
            if(switchScreen(menuData[pos]))
            {
                runAutoEntries();
            }
            break;

        case 5: // '\005'
            byte ref = menuData[pos++];
            byte val = menuData[pos];
            pos = entryOffset(ref);
            menuData[pos] = val;
            break;

        case 2: // '\002'
            if(switchScreen(9))
            {
                runAutoEntries();
                nextPage = menuData[pos];
                returnPage = menuPage;
            }
            break;

        case 3: // '\003'
            System.out.println("hhhhhhhhhhhhhhhhhhhhhhhhh");
            // For a type-2 entry, byte +11 is the offset of the chosen option within its label run
            // (see drawButtonItem), so every option handler below sees the chosen index in option.
            commandArg = menuData[offset + 9 + 2]; 
            int option = commandArg;

            if (menuData[pos] == 74) {
                
            } else if (menuData[pos] == 67) {
                loadRecord();
                dataBuffer[30] = 0;

                if (option == 1) {
                    dataBuffer[30] = 1;
                    GameContext.stopSound();
                    GameContext.soundOn = false;
                } else {
                    GameContext.soundOn = true;
                    GameContext.soundRequested = true;
                }
                saveRecord();

            } else if (menuData[pos] == 75) {
                loadRecord();
                dataBuffer[314] = (byte)option;
                GameContext.setSoundLevel(option);
                saveRecord();

            } else if (menuData[pos] == 76) {
                loadRecord();
                dataBuffer[315] = (byte)(option + 1);
                saveRecord();
                layoutMenu();

            } else if (menuData[pos] == 71) {
                System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@");
                gameMode = 16;
                missionIndex = commandArg;

            } else if (menuData[pos] == 73) {
                System.out.println("###########################");
                gameMode = 32;
                missionIndex = commandArg;

            } else if (menuData[pos] == 72) {
                loadRecord();
                dataBuffer[29] = 0;

                // Record byte 29 is 1 when option 0 is chosen, which also clears helpEnabled.
                if (option == 0) {
                    dataBuffer[29] = 1;
                    helpEnabled = false;
                } else {
                    helpEnabled = true;
                }
                saveRecord();

            } else if (menuData[pos] == 65) {
                gameMode = 0;
                int actionOffset;
                actionOffset = skipHeader(entryOffset(4));
                actionOffset = skipField(actionOffset);
                menuData[actionOffset] = 2;
                if (commandArg == 0) {
                    menuData[actionOffset + 1] = 11;
                } else if (commandArg == 1) {
                    menuData[actionOffset + 1] = 12;
                } else if (commandArg == 2) {
                    menuData[actionOffset + 1] = 10;
                }

            } else if (menuData[pos] == 66) {
                gameMode = 0;
                difficulty = (byte)(option & 0xf);
            }
        }
    }

    public final boolean enterMenu(int step)
    {
        clipBottomHit = false;
        clipTopHit = false;
        return true;
    }

    public final void updateMenu(Graphics g)
    {
        
        if(returnPage != -1)
            returnPage = menuPage;
        if(nextPage != menuPage)
        {
            menuPage = nextPage;
            animTick = 0;

            menuScrollX = 0;
            menuScrollY = 0;

            if(menuPage == 2 || menuPage == 3 || menuPage == 4)
            {
                
                showOkButton =  false;
                showCancelButton = false;
            }
        }

        switchScreen(4);
    }

    public final boolean enterStats(int step)
    {
        showOkButton = true;
        showCancelButton = false;

        clipTop = 0;
        clipLeft = 0;
        clipBottom = screenHeight;
        
        clipRight = screenWidth;
        labels = new String[6];
        TextTable textTable = new TextTable(97);
        for(int index = 0; index < 6; index++)
            labels[index] = textTable.getText(index);

        return true;
    }

    public final void exitStats()
    {
        clearArray(labels);
    }

    public final void paintStats(Graphics g)
    {

        drawFrame(g, 0, 0, screenWidth, screenHeight);
        drawShadowText(g, labels[5],  screenWidth - measureText(labels[5]) >> 1, 9 + scrollOffset, animTick);
        int maxBarWidth = clipRight - clipLeft - 24;
        int y = 0;
        if((y = (screenHeight >> 1) - 35) < 17)
            y = 17;
        drawShadowText(g, labels[1], 12, y, animTick);
        y += lineHeight + 3;
        int total;
        // Both players' bars are scaled by their combined total, which is checked > 0 before
        // dividing. For example, maxBarWidth=100 with totals 30 and 70 gives bars of 30 and 70 px.
        // The lighter stat is drawn over the darker one.
        if((total = playerStats[0][0x56] + playerStats[1][0x56]) > 0)
        {
            int barWidth = playerStats[0][0x56] * maxBarWidth / total;
            g.setColor(0x10407f);
            g.fillRect(12, y, barWidth, 3);
            barWidth = playerStats[0][2] * maxBarWidth / total;
            g.setColor(0x2080ff);
            g.fillRect(12, y, barWidth, 3);
            y += 3;
            barWidth = playerStats[1][0x56] * maxBarWidth / total;
            g.setColor(0x7f1810);
            g.fillRect(12, y, barWidth, 3);
            barWidth = playerStats[1][2] * maxBarWidth / total;
            g.setColor(0xff3020);
            g.fillRect(12, y, barWidth, 3);
            y += 7;
        } else
        {
            y += 10;
        }
        drawShadowText(g, labels[2], 12, y, animTick + 1);
        y += lineHeight + 3;
        if((total = playerStats[0][0x58] + playerStats[1][0x58]) > 0)
        {
            int barWidth = playerStats[0][0x58] * maxBarWidth / total;
            g.setColor(0x10407f);
            g.fillRect(12, y, barWidth, 3);
            barWidth = playerStats[0][4] * maxBarWidth / total;
            g.setColor(0x2080ff);
            g.fillRect(12, y, barWidth, 3);
            y += 3;
            barWidth = playerStats[1][0x58] * maxBarWidth / total;
            g.setColor(0x7f1810);
            g.fillRect(12, y, barWidth, 3);
            barWidth = playerStats[1][4] * maxBarWidth / total;
            g.setColor(0xff3020);
            g.fillRect(12, y, barWidth, 3);
            y += 7;
        } else
        {
            y += 10;
        }
        drawShadowText(g, labels[0], 12, y, animTick + 1);
        y += lineHeight + 3;
        if((total = playerStats[0][0x5a] + playerStats[1][0x5a]) > 0)
        {
            int barWidth = playerStats[0][0x5a] * maxBarWidth / total;
            g.setColor(0x2080ff);
            g.fillRect(12, y, barWidth, 3);
            y += 3;
            barWidth = playerStats[1][0x5a] * maxBarWidth / total;
            g.setColor(0xff3020);
            g.fillRect(12, y, barWidth, 3);
        }
        if(heldCommand == 22 || heldCommand == 6 || heldCommand == 38)
        {
            switchScreen(4);
        }
        if(heldCommand == 22)
            heldCommand = 0;
        pendingCommand = 0;
        heldCommand = 0;
        animTick++;
    }

    public final boolean enterCredits(int step)
    {
        showOkButton = true;
        showCancelButton = false;
        clipLeft = 0;
        clipRight = screenWidth;

        clipTop = 0;
        clipBottom = screenHeight;
        TextTable textTable = new TextTable(65);
        labels = new String[128];
        int index = 0;
        do
            labels[index] = textTable.getText(index);
        while(labels[index++] != null);
        animTick = 0;
        return true;
    }

    public final void exitCredits()
    {
        clearArray(labels);
        returnPage = -1;
        heldCommand = 0;
        pendingCommand = 0;
    }

    public final void paintCredits(Graphics g) {
        // 计算滚动参数
        int rowHeight = 18; // 行高常量
        int linesVisible = screenHeight / rowHeight;
        int firstVisibleIndex = animTick / rowHeight - linesVisible;
        int yOffset = -(animTick % rowHeight);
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
                int alphaFactor = screenHeight - yOffset - rowHeight;
                int maxFadeDistance = screenHeight >> 2;

                // 阴影效果（灰色）
                int shadowColor = blendColor(0x606060, 0x000000, alphaFactor, maxFadeDistance);
                if (shadowColor > 0) {
                    g.setColor(shadowColor);
                    g.drawString(label, x, y + 1, Graphics.TOP | Graphics.LEFT);
                }

                // 主文本（白色）
                int textColor = blendColor(0xFFFFFF, 0x000000, alphaFactor, maxFadeDistance);
                if (textColor > 0) {
                    g.setColor(textColor);
                    g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            yOffset += rowHeight;
        }

        // 更新动画状态
        animTick += 2;

        // 检查命令状态
        if (pendingCommand == 38 || pendingCommand == 22 || 
            pendingCommand == 6 || pendingCommand == 47) {
            switchScreen(4);
            heldCommand = 0;
        }
    }

    public final boolean enterMapGen(int step)
    {
        showOkButton = false;
        showCancelButton = false;
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        generator = new MapGenerator();
        if(gameMode == 0)
        {
            loadRecord();
            generator.seed = readIntLE(31, 2);
            // Zero means nothing stored yet; 8224 is 0x2020, giving 32 for both seed bytes.
            if(generator.seed == 0)
                generator.seed = 8224;
            randomSeedHigh = (generator.seed >>> 8) & 0xff;
            randomSeedLow = (byte)(generator.seed & 0xff);
        }
        if(resourceId != 0)
        {
            byte levelData[] = ResourceLoader.loadResource(resourceId);
            placeStarts = false;
            int seedHigh = levelData[0] & 0xff;
            int seedLow = levelData[1] & 0xff;
            // If the resource's first two bytes are both zero the map is generated, and placeStarts
            // makes exitMapGen place the start units.
            if((seedHigh | seedLow) != 0)
            {
                randomSeedHigh = seedHigh;
                randomSeedLow = seedLow;
            } else
            {
                placeStarts = true;
            }
        }
        generator.begin(9, 20, tileMap, placeStarts);
        animTick = 0;
        TextTable textTable = new TextTable(99);
        statusText = textTable.getText(0);
        return true;
    }

    public final void exitMapGen()
    {
        if(placeStarts)
        {
            tileMap[generator.startPoints[0] + 1 + (generator.startPoints[1] + 1 << 6)] = 0;
            tileMap[generator.startPoints[0] - 1 + (generator.startPoints[1] + 1 << 6)] = 0;
            tileMap[generator.startPoints[0] + 1 + (generator.startPoints[1] << 6)] = 0;
            addBuilding(0, 9, generator.startPoints[0], generator.startPoints[1], 255, false);
            addUnit(0, 0, generator.startPoints[0] + 1, generator.startPoints[1] + 1, false);
            addUnit(0, 0, generator.startPoints[0] - 1, generator.startPoints[1] + 1, false);
            if(difficulty < 2)
                addUnit(0, 5, generator.startPoints[0] + 1, generator.startPoints[1], false);
            cursorX = generator.startPoints[0];
            cursorY = generator.startPoints[1];
            cursorIndex = cursorX + (cursorY << 6);
            tileMap[generator.startPoints[2] + 1 + (generator.startPoints[3] + 1 << 6)] = -32768;
            tileMap[generator.startPoints[2] - 1 + (generator.startPoints[3] + 1 << 6)] = -32768;
            addBuilding(1, 9, generator.startPoints[2], generator.startPoints[3], 255, false);
            addUnit(1, 0, generator.startPoints[2] + 1, generator.startPoints[3] + 1, false);
            addUnit(1, 0, generator.startPoints[2] - 1, generator.startPoints[3] + 1, false);
        }
        if(resourceId != 0)
            loadMapData(resourceId);
        generator.release();
        generator = null;
        statusText = null;
        GameContext.stopSound();
    }

    public final void paintMapGen(Graphics g)
    {
        
        int y = (screenHeight >> 1) - 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, 0, 0, screenWidth, screenHeight);
        g.setColor(0x6b6b52);
        g.drawString(statusText, 14, y + 1, 20);
        g.setColor(0xffffff);
        g.drawString(statusText, 13, y, 20);
        y += lineHeight + 3;
        g.setColor(0x6b6b52);
        g.fillRect(11, y + 2, screenWidth - 21, 10);
        g.setColor(0);
        g.fillRect(10, y + 1, screenWidth - 21, 10);
        g.setColor(0xffffff);
        g.fillRect(8, y, screenWidth - 21, 9);
        int barWidth = screenWidth - 23;
        int filled = generator.progress * barWidth >> 8;
        int shade = 128;
        int barHeight = 7;
        y++;
        for(int k = 0; k < 4; k++)
        {
            g.setColor((shade << 16 | shade << 8 | 0) & 0xffffff);
            g.fillRect(9, y, filled, barHeight);
            g.setColor((shade << 16 | 0 | 0) & 0xffffff);
            g.fillRect(9 + filled, y, barWidth - filled, barHeight);
            barHeight -= 2;
            shade += 40;
            y++;
        }

        if(generator.step())
            switchScreen(6);
        animTick++;
    }

    public final boolean setupViewport(int step)
    {
        clipTop = 0;
        clipBottom = screenHeight;
        clipLeft = 0;
        clipRight = screenWidth;
        // Scroll and cursor are parked in the saved scroll and cursor fields and restored by
        // restoreViewport.
        savedScrollX = scrollX;
        savedScrollY = scrollY;
        savedCursorX = cursorX;
        savedCursorY = cursorY;
        idleTicks = 0;
        int viewCenterX = screenX + cameraOffsetX;
        int viewCenterY = (screenY << 1) + cameraOffsetY;
        // Operator precedence makes these (viewCenterX + viewCenterY) >> 5, (viewCenterY -
        // viewCenterX) >> 5 and (cellX - cellY) << 1. For example, viewCenterX=64, viewCenterY=128
        // gives cellX=6, cellY=2, scrollX=8, scrollY=8.
        int cellX = viewCenterX + viewCenterY >> 5;
        int cellY = viewCenterY - viewCenterX >> 5;
        scrollX = cellX - cellY << 1;
        scrollY = cellX + cellY;
        viewTicks = 0;
        heldCommand = 0;
        return true;
    }

    public final void restoreViewport()
    {
        scrollX = savedScrollX;
        scrollY = savedScrollY;
        cursorX = savedCursorX;
        cursorY = savedCursorY;
        if(isValidPoint(pressX, pressY) || isValidPoint(releaseX, releaseY))
            clearDrag();
        pendingCommand = 0;
        heldCommand = 0;
    }

  public final void drawMinimap(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(3438335);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    int centerX = this.screenWidth >> 1;
    int centerY = this.screenHeight >> 1;
    Image mapImage;
    if ((mapImage = createFilledImage(20, 240, 120, 3438335)) == null)
      return;
    int tapped = 0;
    if ((isValidPoint(this.pointerX, this.pointerY)) && (!isPointerInside(0, this.screenHeight - 24, this.screenWidth, 24)) && (!isPointerInside(0, 0, this.screenWidth, 18)))
      tapped = 1;
    int k;
    int n;
    if (this.idleTicks < this.mapHeight)
    {
      // build the map image up to 16 rows per frame
      for (k = 0; (k < 16) && (this.idleTicks < this.mapHeight); k++)
      {
        for (n = 0; n < this.mapWidth; n++)
          drawMinimapTile(this.graphics, n, this.idleTicks);
        this.idleTicks += 1;
      }
    }
    else
    {
      for (k = 0; k < 2; k++)
      {
        n = 0;
        int unitCount = this.playerStats[k][2];
        int unitIndex = 0;
        while (unitIndex < unitCount)
        {
          short position = this.unitData[k][(n + 0)];
          int tileX = position >>> 8;
          int tileY = position & 0xFF;
          short previousPosition = this.unitData[k][(n + 1)];
          int previousX = previousPosition >>> 8;
          int previousY = previousPosition & 0xFF;
          int i9 = this.unitData[k][(n + 6)] & 0xF0;
          if (((((previousX != tileX) || (previousY != tileY)) && (i9 == 0)) || (unitIndex == this.frameTick % unitCount)) && ((this.tileMap[(tileX + (tileY << 6))] & 0x8000) == 0))
          {
            drawMinimapTile(this.graphics, previousX, previousY);
            drawMinimapTile(this.graphics, tileX, tileY);
          }
          unitIndex++;
          n += 8;
        }
        int i10;
        if ((i10 = this.playerStats[k][4]) != 0)
        {
          if (i10 > 1)
            i10 = this.frameTick % (i10 - 1) << 2;
          int buildingPosition = this.buildingSlots[k][(i10 + 0)];
          drawMinimapTile(this.graphics, buildingPosition >>> 8, buildingPosition & 0xFF);
        }
      }
    }
    k = centerX - this.scrollX - 120;
    n = centerY - this.scrollY;
    g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
    ResourceLoader.drawClippedRegion(g, mapImage, 0, 0, 240, 120, 0, k, n, 0);
    g.setColor(16777215);
    if ((this.frameTick & 0x3) >= 2)
      this.animTick = (4 - (this.frameTick & 0x3));
    else
      this.animTick = (this.frameTick & 0x3);
    // Four corner brackets around the screen centre. For example, visibleColumns 8 and visibleRows
    // 8 at pulse 0 give half-width 4, half-height 2 and arms 3 px long.
    int halfWidth = (this.visibleColumns >> 1) + this.animTick;
    int halfHeight = (this.visibleRows >> 2) + this.animTick;
    int armLength = this.visibleColumns / 3 + 1;
    int left = centerX - halfWidth;
    int top = centerY - halfHeight;
    int right = centerX + halfWidth;
    int bottom = centerY + halfHeight;
    g.drawLine(right, bottom, right - armLength, bottom);
    g.drawLine(right, bottom, right, bottom - armLength);
    g.drawLine(left, top, left + armLength, top);
    g.drawLine(left, top, left, top + armLength);
    g.drawLine(right, top, right - armLength, top);
    g.drawLine(right, top, right, top + armLength);
    g.drawLine(left, bottom, left + armLength, bottom);
    g.drawLine(left, bottom, left, bottom - armLength);
    if (tapped != 0)
    {
      k = this.pointerX - (left + right >> 1);
      n = this.pointerY - (top + bottom >> 1);
      // Turns the tap's offset from the bracket centre into cell steps. A tap 16 px right (k=16,
      // n=0) adds 4 to cursorX and subtracts 4 from cursorY.
      this.cursorX += (n << 1) + k >> 2;
      this.cursorY += (n << 1) - k >> 2;
      // Scroll and cursor are stored in the saved scroll and cursor fields before switching to
      // screen 8.
      this.savedScrollX = this.scrollX;
      this.savedScrollY = this.scrollY;
      this.savedCursorX = this.cursorX;
      this.savedCursorY = this.cursorY;
      this.clipTop = 0;
      this.clipBottom = this.screenHeight;
      this.releaseImagesPending = true;
      this.nextScreen = 8;
      clearPointer();
      updateCursor();
      return;
    }
    if (this.idleTicks < 10)
      return;
    int b = this.pendingCommand;
    if (this.heldCommand == 0)
      return;
    // a key held for several frames repeats its command
    if (this.heldCommand == this.lastCommand)
    {
      this.holdCount += 1;
      if (this.holdCount >= 5)
        b = this.heldCommand;
    }
    else
    {
      this.holdCount = 0;
      this.lastCommand = this.heldCommand;
    }
    switch (b)
    {
    // These cases fall through into 47. Case 47 alone leaves the saved scroll and cursor fields
    // unchanged.
    case 1:
    case 6:
    case 22:
    case 38:
      this.savedScrollX = this.scrollX;
      this.savedScrollY = this.scrollY;
      this.savedCursorX = this.cursorX;
      this.savedCursorY = this.cursorY;
    case 47:
      this.clipTop = 0;
      this.clipBottom = this.screenHeight;
      this.releaseImagesPending = true;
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
    if ((b & 0xF0) == 240)
    {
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

  public final void drawMinimapTile(Graphics g, int cellX, int cellY)
  {
    int topColor = 0;
    int centerColor = 0;
    int leftColor = 0;
    int rightColor = 0;
    int bottomColor = 0;
    short tile = this.tileMap[(cellX + (cellY << 6) & 0xFFF)];
    g.setClip(0, 0, 240, 120);
    int doubledX = cellX + cellX;
    int doubledY = cellY + cellY;
    int pixelX = doubledX - doubledY + 120;
    int pixelY = doubledY + doubledX >> 1;
    int owner = (tile & 0xC00) >> 10;
    if (tile < 0)
    {
      if ((tile & 0xFFF) == 768)
      {
        topColor = 3438335;
        centerColor = 3438335;
        leftColor = 3438335;
        rightColor = 3438335;
        bottomColor = 3438335;
      }
    }
    else
      switch (tile & 0x300)
      {
      case 0:
        if ((tile & 0x4000) != 0)
        {
          topColor = 2385412;
          centerColor = 2385412;
          leftColor = 2385412;
          rightColor = 2385412;
          bottomColor = 2385412;
        }
        else
        {
          topColor = 47872;
          centerColor = 47872;
          leftColor = 47872;
          rightColor = 47872;
          bottomColor = 47872;
        }
        break;
      case 256:
        if (owner == 0)
        {
          topColor = 128;
          centerColor = 128;
          leftColor = 128;
          rightColor = 128;
          bottomColor = 128;
          g.setColor(128);
          g.fillRect(pixelX + 1, pixelY, 1, 1);
          g.setColor(128);
          g.fillRect(pixelX - 1, pixelY, 1, 1);
        }
        else
        {
          topColor = 15728640;
          centerColor = 15728640;
          leftColor = 15728640;
          rightColor = 15728640;
          bottomColor = 15728640;
        }
        break;
      case 512:
        if (this.idleTicks < this.mapHeight)
          return;
        rightColor = 2121728;
        leftColor = 2121728;
        bottomColor = 2121728;
        if (owner == 0)
        {
          topColor = 15790320;
          centerColor = 128;
        }
        else
        {
          topColor = 15790320;
          centerColor = 15728640;
        }
        break;
      case 768:
        int resourceType;
        if ((resourceType = tile & 0x3) == 0)
        {
          topColor = 3438335;
          centerColor = 3438335;
          leftColor = 3438335;
          rightColor = 3438335;
          bottomColor = 3438335;
        }
        else if (resourceType == 1)
        {
          g.setColor(2129920);
          g.fillRect(pixelX, pixelY - 2, 1, 1);
          g.setColor(8433664);
          g.fillRect(pixelX, pixelY - 1, 1, 1);
          g.setColor(2129920);
          g.fillRect(pixelX + 1, pixelY, 1, 1);
          g.setColor(2129920);
          g.fillRect(pixelX - 1, pixelY, 1, 1);
          topColor = 4235264;
          centerColor = 8404992;
          leftColor = 2129920;
          rightColor = 8404992;
          bottomColor = 8404992;
        }
        else if (resourceType == 2)
        {
          topColor = 15790080;
          centerColor = 8421376;
          leftColor = 12632192;
          rightColor = 15790080;
          bottomColor = 8421376;
        }
        else if (resourceType == 3)
        {
          topColor = 8421504;
          centerColor = 10526848;
          leftColor = 10526848;
          rightColor = 8421504;
          bottomColor = 10526975;
        }
        break;
      default:
        break;
      }
    g.setColor(topColor);
    g.fillRect(pixelX, pixelY, 1, 1);
    g.setColor(centerColor);
    g.fillRect(pixelX, pixelY + 1, 1, 1);
    g.setColor(leftColor);
    g.fillRect(pixelX - 1, pixelY + 1, 1, 1);
    g.setColor(rightColor);
    g.fillRect(pixelX + 1, pixelY + 1, 1, 1);
    g.setColor(bottomColor);
    g.fillRect(pixelX, pixelY + 2, 1, 1);
  }

  final void wrapText(int textIndex)
  {
    String text = new TextTable(this.dialogTextId).getText(textIndex);
    // The last character is never scanned as a separator. The final line takes it in through
    // substring(lineStart, lastIndex + 1).
    int lastIndex = text.length() - 1;
    if ((this.dialogTextId == 82) && (textIndex == 0))
      this.hintLines = new String[64];
    else
      this.hintLines = new String[32];
    int titleId;
    if (this.dialogButtonKind == 1)
      titleId = 1;
    else
      titleId = 3;
    this.hintLines[0] = new TextTable(99).getText(titleId);
    this.lineCount = 1;
    int k = 0;
    int lineStart = 0;
    int separatorCount = 0;
    this.textHeight = 0;
    this.maxLineWidth = 0;
    while (k < lastIndex)
    {
      int wordStart = k;
      for (; k < lastIndex; k++)
      {
        char ch;
        if (((ch = text.charAt(k)) == '@') || (ch == ' '))
        {
          separatorCount++;
          break;
        }
      }
      if (text.charAt(k++) == '@')
      {
        int lineWidth;
        int markupCode = 0;
        // Markup after '@': '1'–'7' end the line with shownScores[0..6], 'B'–'G' insert
        // labels[0..5] and 'V' lastMessage, each on a line of its own. 'A' adds a null line, drawn
        // as a diamond. Any other code ends the line just before the "@x".
        switch (text.charAt(k++))
        {
        case '1':
          markupCode = -1;
          break;
        case '2':
          markupCode = -2;
          break;
        case '3':
          markupCode = -3;
          break;
        case '4':
          markupCode = -4;
          break;
        case '5':
          markupCode = -5;
          break;
        case '6':
          markupCode = -6;
          break;
        case '7':
          markupCode = -7;
          break;
        case 'A':
          markupCode = 10;
          break;
        case 'B':
          markupCode = -8;
          break;
        case 'C':
          markupCode = -9;
          break;
        case 'D':
          markupCode = -10;
          break;
        case 'E':
          markupCode = -11;
          break;
        case 'F':
          markupCode = -12;
          break;
        case 'G':
          markupCode = -13;
          break;
        case 'V':
          markupCode = -1000;
          break;
        default:
          break;
        }
        if (markupCode < 0)
        {
          if (markupCode == -1000)
          {
            this.hintLines[this.lineCount] = this.lastMessage;
          }
          else
          {
            int insertCode;
            if ((insertCode = -markupCode) > 7)
              this.hintLines[this.lineCount] = (this.labels[(insertCode - 8)] + "");
            else
              this.hintLines[this.lineCount] = text.substring(lineStart, k - 2) + this.shownScores[(insertCode - 1)];
          }
          lineWidth = measureText(this.hintLines[(this.lineCount++)]);
          this.textHeight += 2 + (this.lineHeight + this.scrollOffset);
        }
        else if (markupCode == 0)
        {
          try
          {
            this.hintLines[this.lineCount] = text.substring(lineStart, k - 2);
          }
          catch (Exception ignored)
          {
          }
          lineWidth = measureText(this.hintLines[(this.lineCount++)]);
          this.textHeight += 2 + (this.lineHeight + this.scrollOffset);
        }
        else
        {
          this.hintLines[(this.lineCount++)] = null;
          lineWidth = 64;
          this.textHeight += 2 + (this.scrollOffset + 32 + (this.lineHeight << 1));
        }
        lineStart = k;
        separatorCount = 0;
        if (this.maxLineWidth < lineWidth)
          this.maxLineWidth = lineWidth;
        continue;
      }
      // Measured from the line start up to and including the separator just passed. The limit is
      // the margin width set by enterDialog.
      if (this.font.substringWidth(text, lineStart, k - lineStart) >= this.clipRight - this.clipLeft)
      {
        if (separatorCount < 1)
        {
          lineStart = k;
          separatorCount = 0;
          continue;
        }
        // line is full: break it before the last word and rescan from there
        // A first word wider than the box stands alone on its line.
        if (wordStart == lineStart)
          wordStart = k;
        this.hintLines[this.lineCount] = text.substring(lineStart, wordStart);
        int lineWidth = measureText(this.hintLines[(this.lineCount++)]);
        this.textHeight += 2 + (this.lineHeight + this.scrollOffset);
        lineStart = wordStart;
        k = wordStart;
        separatorCount = 0;
        if (this.maxLineWidth < lineWidth)
          this.maxLineWidth = lineWidth;
        if (k >= lastIndex)
          break;
        continue;
      }
      if (k >= lastIndex)
      {
        this.hintLines[this.lineCount] = text.substring(lineStart, lastIndex + 1);
        int lineWidth = measureText(this.hintLines[(this.lineCount++)]);
        this.textHeight += 2 + (this.lineHeight + this.scrollOffset);
        if (this.maxLineWidth < lineWidth)
          this.maxLineWidth = lineWidth;
        break;
      }
    }
    int visibleHeight = (clipBottom - clipTop);
    int titleAllowance = 16 + (lineHeight << 1);

    this.maxScroll = (textHeight - visibleHeight + titleAllowance);
    this.heldCommand = (this.pendingCommand = 0);
  }

  public final boolean enterDialog(int step)
  {
    // Margins must be set before wrapText, which wraps to clipRight - clipLeft.
    if (this.screenWidth <= 128)
    {
      this.clipLeft = 4;
      this.clipRight = (this.screenWidth - 4);
    }
    else
    {
      this.clipLeft = 8;
      this.clipRight = (this.screenWidth - 16);
    }
    if (step == 0)
      this.returnScreen = activeScreen;
    // Screens 4 and 6 lose 24 px at the bottom. exitDialog gives them back, so returnScreen must
    // not change in between.
    if ((this.returnScreen == 6) || (this.returnScreen == 4))
      this.clipBottom -= 24;
    wrapText(this.dialogTextIndex);
    this.animTick = 0;
    this.showOkButton = false;
    this.showCancelButton = false;
    return true;
  }

  public final void exitDialog()
  {
    this.heldCommand = (this.pendingCommand = 0);
    clearArray(this.hintLines);
    this.showOkButton = true;
    this.showCancelButton = true;
    this.clipLeft = 0;
    this.clipRight = this.screenWidth;
    if ((this.returnScreen == 6) || (this.returnScreen == 4))
      this.clipBottom += 24;
  }

  public final void drawDialog(Graphics g)
  {
    int boxX = (this.screenWidth - this.maxLineWidth >> 1) - 8;
    int boxY = (this.clipBottom - this.clipTop - this.textHeight >> 1) + this.clipTop - 8;
    int boxWidth = this.maxLineWidth + 16;
    int boxHeight = this.textHeight + 24;
    int unclampedTabY = boxY + boxHeight - 8;
    if (boxX < 0)
      boxX = 0;
    if (boxWidth > this.screenWidth)
      boxWidth = this.screenWidth;
    if (boxY < this.clipTop)
      boxY = this.clipTop;
    if (boxHeight > this.clipBottom - this.clipTop)
      boxHeight = this.clipBottom - this.clipTop;
    drawFrame(g, boxX, boxY, boxWidth, boxHeight);
    int frameLeft = boxX;
    boxX += 2;
    boxY += 6;
    boxWidth -= 4;
    boxHeight -= 12;
    g.setClip(boxX, boxY, boxWidth, boxHeight);
    int bandTop = boxY;
    int bandBottom = boxY + boxHeight;
    boxY += 2;
    // dialogScroll is the scroll offset of the text.
    int lineY = boxY - dialogScroll;
    for (int line = 1; line < this.lineCount; line++)
    {
      if (this.hintLines[line] == null)
      {
        // a null line stands for a diamond marker
        int diamondTop = lineY + this.lineHeight;
        int diamondCenterX = this.screenWidth >> 1;
        int diamondLeft = diamondCenterX - 32;
        int diamondRight = diamondLeft + 64;
        int diamondMiddleY = diamondTop + 16;
        int diamondBottom = diamondTop + 32;
        g.setColor(16711680);
        g.drawLine(diamondLeft, diamondMiddleY, diamondCenterX, diamondTop);
        g.drawLine(diamondRight, diamondMiddleY, diamondCenterX, diamondTop);
        g.drawLine(diamondLeft, diamondMiddleY, diamondCenterX, diamondBottom);
        g.drawLine(diamondRight, diamondMiddleY, diamondCenterX, diamondBottom);
        diamondLeft++;
        g.drawLine(diamondLeft, diamondMiddleY, diamondCenterX, diamondTop);
        g.drawLine(diamondRight, diamondMiddleY, diamondCenterX, diamondTop);
        g.drawLine(diamondLeft, diamondMiddleY, diamondCenterX, diamondBottom);
        g.drawLine(diamondRight, diamondMiddleY, diamondCenterX, diamondBottom);
        lineY = diamondBottom;
      }
      else
      {
        int lineX = this.screenWidth - measureText(this.hintLines[line]) >> 1;
        if ((lineY >= bandTop) && (lineY + this.lineHeight < bandBottom))
          drawShadowText(g, this.hintLines[line], lineX, lineY, this.animTick - line);
        lineY += 2 + (this.lineHeight + this.scrollOffset);
      }
    }
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    int tabWidth = measureText(this.hintLines[0]) + 12;
    int tabHeight = this.lineHeight + 12;
    int tabY = unclampedTabY;
    if (unclampedTabY + tabHeight > this.clipBottom)
      tabY = this.clipBottom - tabHeight;
    drawFrame(g, frameLeft - (tabWidth >> 1) + tabWidth / 2, tabY, tabWidth, tabHeight);
    int titleY = tabY + (6 + this.scrollOffset);
    int brightness = (GameContext.cosFixed((this.animTick << 6) + 512) >> 10) + 128;
    g.setColor(16777215);
    g.drawString(this.hintLines[0], frameLeft - (tabWidth >> 1) + 1 + 5 + tabWidth / 2, titleY + 1, 20);
    g.setColor((brightness << 16 | brightness << 8) & 0xFFFF00);
    g.drawString(this.hintLines[0], frameLeft - (tabWidth >> 1) + 5 + tabWidth / 2, titleY, 20);
    if (isPointInRect(this.pressX, this.pressY, frameLeft - (tabWidth >> 1) + tabWidth / 2, titleY, measureText(this.hintLines[0]) + 2, this.lineHeight + 2))
    {
      clearPointer();
      this.heldCommand = (this.pendingCommand = 6);
      clearDrag();
    }
    // Commands are ignored for the first frames after enterDialog resets animTick. Scrolling moves
    // one text line per frame. Command 6 returns to returnScreen.
    if (this.animTick++ > 10)
      switch (this.heldCommand)
      {
      case 3:
      case 19:
        dialogScroll -= (2 + (this.lineHeight + this.scrollOffset));
        break;
      case 6:
        this.nextScreen = this.returnScreen;
        this.heldCommand = (this.pendingCommand = 0);
        break;
      case 9:
      case 25:
        dialogScroll += (2 + (this.lineHeight + this.scrollOffset));
        break;
      default:
        break;
      }
    drawScrollArrows(g, this.screenWidth - 6 >> 1, titleY);
  }

  public final void drawScrollArrows(Graphics g, int arrowX, int titleY)
  {
    // Clamps scrolling to 0..maxScroll. A negative maxScroll ends at 0.
    if (dialogScroll > this.maxScroll)
      dialogScroll = this.maxScroll;
    if (dialogScroll < 0)
      dialogScroll = 0;
    if ((this.frameTick & 0x1) == 0)
      return;
    if (this.maxScroll > 0)
    {
      if (dialogScroll > 0)
        drawClippedSprite(g, 21, arrowX, this.clipTop + 2, 0, 0, 7, 6, 0, 0);
      if (dialogScroll < this.maxScroll)
        drawClippedSprite(g, 21, arrowX, this.clipBottom - 8, 7, 0, 7, 6, 0, 0);
    }
  }

  public final boolean enterMapView(int step)
  {
    this.clipLeft = 0;
    this.clipRight = this.screenWidth;
    this.selectionAnchor = -1;
    if (this.clipTop == 0)
      this.topBarDirty = true;
    this.showOkButton = true;
    this.showCancelButton = true;
    return true;
  }

  public final void handleTouch()
  {
    if (!isValidPoint(this.pointerX, this.pointerY))
    {
      this.selectionAnchor = this.cursorIndex;
      return;
    }
    // A drag is cancelled when its releaseX/releaseY point lies in the top bar and the
    // pressX/pressY point does not.
    if (isPointerInside(0, 0, this.screenWidth, 24))
    {
      if ((isPointInRect(this.releaseX, this.releaseY, 0, 0, this.screenWidth, 24)) && (!isPointInRect(this.pressX, this.pressY, 0, 0, this.screenWidth, 24)))
        clearDrag();
      return;
    }
    int i;
    if (isPointerInside(0, i = this.screenHeight - 24, this.screenWidth, 24))
    {
      if (!isPointerInside(60, i, 120, 24))
      {
        if ((isPointInRect(this.releaseX, this.releaseY, 0, i, this.screenWidth, 24)) && (!isPointInRect(this.pressX, this.pressY, 0, i, this.screenWidth, 24)))
          clearDrag();
        return;
      }
      byte button;
      if ((button = pickButton()) != 0)
        switch (button)
        {
        case 1:
          this.heldCommand = (this.pendingCommand = 12);
          break;
        case 2:
          this.heldCommand = (this.pendingCommand = 11);
          break;
        case 4:
          this.heldCommand = (this.pendingCommand = 1);
          break;
        default:
          break;
        }
      if ((!isValidPoint(this.releaseX, this.releaseY)) && (!isValidPoint(this.pressX, this.pressY)))
        clearPointer();
      return;
    }
    int j;
    int k;
    int m;
    int n;
    // Nothing happens until the releaseX/releaseY point is valid.
    if ((isValidPoint(this.pressX, this.pressY)) && (!isValidPoint(this.releaseX, this.releaseY)))
      return;
    if (!isValidPoint(this.releaseX, this.releaseY))
      return;
    int releasedAtX = this.releaseX;
    int releasedAtY = this.releaseY;
    int rowsLeft = this.visibleRows;
    i = this.scrollX + (this.scrollY << 1);
    j = (this.scrollY << 1) - this.scrollX;
    k = -(i & 0x1F) + (j & 0x1F);
    m = (i & 0x1F) + (j & 0x1F) >> 1;
    n = k - 32;
    int cellScreenY = 2 - m;
    int cellX = i >> 5;
    int cellY = j >> 5;
    int rowOffset = 64;
    this.cursorScreenX = -64;
    this.cursorScreenY = -64;
    int bestPressDistance;
    int bestReleaseDistance = bestPressDistance = this.screenWidth * this.screenWidth + this.screenHeight * this.screenHeight;
    int pressCellX = 0;
    int pressCellY = 0;
    int releaseCellX = 0;
    int releaseCellY = 0;
    // find the visible map cells nearest to the press and the release points
    while (rowsLeft-- > 0)
    {
      int cellScreenX = n - rowOffset;
      int columnsLeft = this.visibleColumns;
      while (columnsLeft-- > 0)
      {
        // (cellX | cellY) & 0xFFFFFFC0 is zero only when both coordinates lie in 0..63. A value of
        // -1 or 64 fails the test, so cells off the map are never picked.
        if (((cellX | cellY) & 0xFFFFFFC0) == 0)
        {
          int distance = (this.pressX - cellScreenX) * (this.pressX - cellScreenX) + (this.pressY - cellScreenY) * (this.pressY - cellScreenY);
          if (bestPressDistance > distance)
          {
            bestPressDistance = distance;
            this.cursorScreenX = cellScreenX;
            this.cursorScreenY = cellScreenY;
            pressCellX = cellX;
            pressCellY = cellY;
          }
          distance = (releasedAtX - cellScreenX) * (releasedAtX - cellScreenX) + (releasedAtY - cellScreenY) * (releasedAtY - cellScreenY);
          if (bestReleaseDistance > distance)
          {
            bestReleaseDistance = distance;
            releaseCellX = cellX;
            releaseCellY = cellY;
          }
        }
        cellScreenX += 64;
        cellX++;
        cellY--;
      }
      // Rows alternate their horizontal offset (rowOffset goes 64, 0, 32, 0, 32 …) and step 16 px
      // down. Columns step 64 px, so the candidates form the diamond grid of the view.
      if (rowOffset == 0)
      {
        rowOffset ^= 32;
        cellX -= this.visibleColumns;
        cellY += this.visibleColumns + 1;
      }
      else
      {
        rowOffset = 0;
        cellX -= (this.visibleColumns - 1);
        cellY += this.visibleColumns;
      }
      cellScreenY += 16;
    }
    if ((this.cursorX == pressCellX) && (this.cursorY == pressCellY))
    {
      this.heldCommand = (this.pendingCommand = 6);
    }
    else
    {
      this.cursorX = pressCellX;
      this.cursorY = pressCellY;
      this.heldCommand = (this.pendingCommand = 6);
      this.holdCount = (this.lastCommand = 0);
    }
    this.previousCursorIndex = this.cursorIndex;
    // Cell index is x + y * 64, which matches the tileMap layout. previousCursorIndex keeps the
    // previous index.
    this.cursorIndex = (this.cursorX + (this.cursorY << 6));
    this.selectionAnchor = (releaseCellX + (releaseCellY << 6));
    if (this.cursorIndex != this.selectionAnchor)
      this.selectionAnchor = alignCell(this.cursorIndex, this.selectionAnchor);
    clearDrag();
    clearPointer();
  }

	/**
	 * Cells pack x in the low 6 bits and y in the next 6, matching the 64x64 (4096-entry) tile
	 * map. When the x+y distance is odd, the target moves one column left. Example: src (2,3)=194,
	 * dst (5,3)=197 gives a sum of 3, so 196 is returned. A negative odd sum moves it left too.
	 */
	final int alignCell(int src, int dst) {
		int sx = src & 63;
		int sy = (src >>> 6) & 63;
		int dx = dst & 63;
		int dy = (dst >>> 6) & 63;
		if (((dy - sy) + (dx - sx)) % 2 != 0) {
			dx--;
			return dx + (dy << 6);
		} else {
			return dst;
		}
	}

	private byte pickButton() {
		if (this.hasNoRelease())
			return 0;
		if (this.isPointInRect(this.pressX, this.pressY, 60, this.screenHeight - 24, 34, 24)
				&& this.isPointInRect(this.releaseX, this.releaseY, 60, this.screenHeight - 24, 34, 24)) {
			this.clearDrag();
			return 1;
		} else if (this.isPointInRect(this.pressX, this.pressY, 103, this.screenHeight - 24, 34, 24)
				&& this.isPointInRect(this.releaseX, this.releaseY, 103, this.screenHeight - 24, 34, 24)) {
			this.clearDrag();
			return 2;
		} else {
			if (this.isPointInRect(this.pressX, this.pressY, 146, this.screenHeight - 24, 34, 24)
					&& this.isPointInRect(this.releaseX, this.releaseY, 146, this.screenHeight - 24, 34, 24)) {
				this.clearDrag();
				return 4;
			}
			this.clearDrag();
			return 0;
		}
	}

	public final void paintScreen(Graphics g) {
		if (this.topBarDirty)
			this.switchScreen(8);
		this.handleTouch();
		this.processCommand();
		if (this.heldCommand == 22) {
			this.heldCommand = 0;
		}

		this.pendingCommand = 0;
		this.updateCursor();
		this.drawIsometricMap(g);
		this.paintBottomBar(g);
	}

	public final void paintBottomBar(Graphics g) {
		byte lang = dataBuffer[315];
		if (lang == 4) {
			lang = CyteVia_2.languageId;
		}
		Image img = getImage(60 + lang - 1, 0);
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		g.setClip(0, screenHeight - 24, screenWidth, 24);
		g.setColor(0);
		g.fillRect(0, screenHeight - 24, screenWidth, 24);
		g.drawImage(img, screenWidth - imgW >> 1, screenHeight - 24 + (24 - imgH >> 1), 20);

		// A pressed button is redrawn shifted down by a few pixels
		for (int i = 0; i < 3; i++) {
			if (this.isPointerInside(60 + i * 43, screenHeight - 24, 43, 24)) {
				g.setColor(0);
				g.fillRect(60 + i * 43, screenHeight - 24, 43, 24);
				g.setClip(60 + i * 43, screenHeight - 24, 43, 24);
				g.drawImage(img, screenWidth - imgW >> 1, screenHeight - 24 + (24 - imgH >> 1) + 3, 20);
			}
		}

	}

	public final boolean loadLevel(int idx) {
		this.musicTimer = 0;
		this.clipLeft = 0;
		this.clipRight = this.screenWidth;
		this.clipTop = 0;
		this.clipBottom = this.screenHeight;
		if (idx == 0) {
			this.queueLength = 0;
			this.queue = null;
			this.queue = new int[48];

			for (idx = 0; idx < 184; ++idx) {
				this.cachedImages[idx] = null;
			}

			this.selectionKind = 0;
			this.selectionType = -1;
			this.selectionOffset = 0;
			this.selectionOwner = 0;
			this.cursorMode = 0;
			this.cachedWoodTile = -1;
			this.cachedStoneTile = -1;
			this.cachedGoldTile = -1;
			this.aiTrainTimer = 0;
			this.aiSoldierCycle = 0;
			this.clearArray(hintLines);

			for (idx = 0; idx < 4; ++idx) {
				this.triggerTimers[idx] = 0;
			}

			this.costTable = null;
			this.techFlags = null;
			this.commandData = null;
			this.directionOffsets = null;
			return false;
		} else {
			this.costTable = ResourceLoader.loadResource(122);
			this.techFlags = ResourceLoader.loadResource(127);
			this.directionOffsets = ResourceLoader.loadResource(123);
			this.aiBuildTimer = 0;

			for (idx = 0; idx < 4096; ++idx) {
				this.tileMap[idx] = Short.MIN_VALUE;
			}

			for (idx = 0; idx < 2; ++idx) {
				byte[] data = ResourceLoader.loadResource(121);

				for (int j = 0; j < 91; ++j) {
					this.playerStats[idx][j] = data[j];
				}

				this.playerStats[idx][56] <<= 8;
				this.playerStats[idx][54] = 16777215;
				this.playerStats[idx][12] = 16;
			}

			this.aiIncomeScale = 256;
			this.aiAttackMargin = 0;
			this.aiAttackTimer = 0;
			this.aiTrainTimer = 0;
			this.aiBuildTimer = 0;
			if (this.gameMode == 0) {
				this.aiEnabled = true;
				switch (this.difficulty) {
				case 0:
					this.playerStats[0][5] = 200;
					this.playerStats[0][6] = 100;
					this.playerStats[0][7] = 100;
					this.playerStats[1][5] = 50;
					this.playerStats[1][6] = 15;
					this.playerStats[1][7] = 15;
					this.aiIncomeScale = 512;
					this.aiTrainInterval = 250;
					this.aiAttackMargin = 50;
					this.aiBuildInterval = 20;
					this.aiGuardReach = 49;
					this.aiAttackDelay = Integer.MAX_VALUE;
					break;
				case 1:
					this.playerStats[0][5] = 200;
					this.playerStats[0][6] = 100;
					this.playerStats[0][7] = 100;
					this.playerStats[1][5] = 50;
					this.playerStats[1][6] = 50;
					this.playerStats[1][7] = 50;
					this.aiIncomeScale = 786;
					this.aiTrainInterval = 150;
					this.aiAttackMargin = 60;
					this.aiBuildInterval = 20;
					this.aiGuardReach = 36;
					this.aiAttackDelay = 2500;
					break;
				case 2:
					this.playerStats[0][5] = 200;
					this.playerStats[0][6] = 100;
					this.playerStats[0][7] = 100;
					this.playerStats[1][5] = 20;
					this.playerStats[1][6] = 20;
					this.playerStats[1][7] = 20;
					this.aiIncomeScale = 2048;
					this.aiTrainInterval = 100;
					this.aiAttackMargin = 100;
					this.aiBuildInterval = 1;
					this.aiGuardReach = 25;
					this.aiAttackDelay = 1000;
				}
			}

			// A missionIndex with no case keeps scriptId 128 and resourceId 0.
			int scriptId = 128;
			this.resourceId = 0;
			switch (this.gameMode) {
			case 16:
				this.aiEnabled = false;
				if (missionIndex == 0) {
					scriptId = 124;
					this.missionTextId = 78;
					this.resourceId = 118;
				} else if (missionIndex == 1) {
					scriptId = 125;
					this.missionTextId = 79;
					this.resourceId = 119;
				} else if (missionIndex == 2) {
					scriptId = 126;
					this.missionTextId = 80;
					this.resourceId = 120;
				}
				break;
			case 32:
				this.aiEnabled = false;
				switch (missionIndex) {
				case 0:
					scriptId = 110;
					this.missionTextId = 71;
					this.resourceId = 103;
					break;
				case 1:
					scriptId = 111;
					this.missionTextId = 72;
					this.resourceId = 104;
					break;
				case 2:
					scriptId = 112;
					this.missionTextId = 73;
					this.resourceId = 105;
					break;
				case 3:
					scriptId = 113;
					this.missionTextId = 74;
					this.resourceId = 106;
					break;
				case 4:
					scriptId = 114;
					this.missionTextId = 75;
					this.resourceId = 107;
					this.aiEnabled = true;
					this.aiTrainInterval = 100;
					this.aiIncomeScale = 256;
					this.aiTrainInterval = 200;
					this.aiAttackMargin = 30;
					this.aiBuildInterval = 200;
					this.aiGuardReach = 49;
					this.aiAttackDelay = 1000;
					break;
				case 5:
					scriptId = 115;
					this.missionTextId = 76;
					this.resourceId = 108;
					this.aiAttackMargin = -1000;
					break;
				case 6:
					scriptId = 116;
					this.missionTextId = 77;
					this.resourceId = 109;
				}
				break;
			default:
				this.placeStarts = true;
				this.topBarDirty = true;
			}

			if (this.aiEnabled) {
				this.aiBuildIndex = 0;
				this.resetAttackDelay();
			}
			this.commandData = ResourceLoader.loadResource(scriptId);
			return true;
		}
	}

	public final void paintLevelLoad(Graphics g) {
		if (this.gameMode == 16
				&& (missionIndex == 0 || missionIndex == 2)) {
			this.loadMapData(this.resourceId);
			this.switchScreen(6);
		} else {
			this.switchScreen(11);
		}
	}

	public final boolean buildList(int index) {
		this.clipLeft = 0;
		this.clipRight = this.screenWidth;
		if (this.panelInteractive) {
			if (this.panelGridMode) {
				this.lastSelected = 0;
			}

			this.panelHighlight = 0;
		}

		this.messageTimer = 0;
		TextTable texts = new TextTable(99);
		this.messageLine1 = texts.getText(6);
		// hintLines keeps two strings per accepted entry, name at 2k and description at 2k+1.
		// panelListSize counts accepted entries, so panelList is packed with no gaps.
		this.panelList = new int[this.panelItemCount];
		this.hintLines = new String[this.panelItemCount << 1];
		this.panelListSize = 0;
		texts = new TextTable(this.panelTextTable);

		for (int entry = 0; entry < this.panelItemCount; ++entry) {
			if (this.isAllowed(entry) || !this.panelGridMode) {
				int textIndex = entry;
				this.panelList[this.panelListSize] = entry;
				if (this.actionType == 1 && textIndex == 12) {
					// Entry 12 takes its text and id from offsets kept in the tech table
					textIndex = textIndex + this.techFlags[36] + this.techFlags[40] + this.techFlags[43];
					this.panelList[this.panelListSize] += this.techFlags[36] + this.techFlags[40] + this.techFlags[43];
				}

				this.hintLines[this.panelListSize << 1] = texts.getText(textIndex << 1);
				this.hintLines[(this.panelListSize << 1) + 1] = texts.getText((textIndex << 1) + 1);
				++this.panelListSize;
			}
		}

		return true;
	}

	public final void clearList() {
		this.panelList = null;
		this.messageLine1 = null;
		if (this.panelInteractive) {
			this.clipBottom = this.screenHeight;
		}

		this.clearArray(this.hintLines);
	}

	public final void paintSelectionPanel(Graphics g) {
		if (this.panelListSize == 0) {
			this.nextScreen = 6;
		} else {
			this.clipBottom = this.bottomBarTop;
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(0);
			g.fillRect(0, this.clipBottom, this.screenWidth, this.screenHeight - this.clipBottom);
			if (this.panelInteractive) {
				int cell = 0;
				// The 3x3 grid uses a 37 px pitch, 111 px in all, and is centred between clipTop
				// and clipBottom but never placed above clipTop.
				int gridX = this.screenWidth - 111 >> 1;
				int gridY;
				if ((gridY = this.clipBottom - this.clipTop - 111 >> 1) < this.clipTop) {
					gridY = this.clipTop;
				}

				if (this.panelGridMode) {
					g.setColor(4227136);
					g.fillRect(gridX - 1, gridY - 1, 112, 112);
					this.updateSelection();
					this.pendingCommand = 0;
					this.heldCommand = 0;

					for (int row = 0; row < 3; ++row) {
						for (int col = 0; col < 3; ++col) {
							int cellX = col * 37 + gridX;
							int cellY = row * 37 + gridY;
							if (cell == this.panelHighlight) {
								if ((this.frameTick & 1) == 0) {
									g.setColor(16777215);
								} else {
									g.setColor(16711680);
								}

								g.fillRect(cellX - 1, cellY - 1, 38, 38);
							}

							if (cell < this.panelListSize) {
								int effect;
								if (this.actionType == 0) {
									if (this.playerStats[0][3] > this.playerStats[0][49] + this.playerStats[0][2]) {
										if (this.canAfford(0, this.actionType, this.panelList[cell])) {
											effect = 0;
										} else {
											effect = 4;
										}
									} else {
										effect = 4;
									}
								} else if (this.canAfford(0, this.actionType, this.panelList[cell])) {
									effect = 0;
								} else {
									effect = 4;
								}

								this.drawClippedSprite(g, this.panelSprite, cellX, cellY, this.panelList[cell] * 36, 0, 36, 36, 0, effect);
								g.setColor(0);
								g.fillRect(cellX + 36 - 5, cellY + 36 - 7, 4, 6);
								this.drawNumber(g, cell + 1, cellX + 36 - 8, cellY + 36 - 18, 1);
							} else {
								g.fillRect(cellX, cellY, 36, 36);
							}

							++cell;
						}
					}
				} else {
					boolean affordable = this.canAfford(0, 2, this.lastSelected);
					// Key input moves between the three buttons or confirms the highlighted one
					switch (this.pendingCommand) {
					case 5:
					case 21:
						if (this.panelHighlight > 0) {
							this.panelHighlight--;
						}
						break;
					case 6:
					case 22:
					case 38:
						if (this.panelHighlight == 2) {
							this.showMessage(0, 81, this.lastSelected);
							break;
						}
						if (affordable && this.panelHighlight == 0) {
							this.issueCommand();
						}
						this.nextScreen = 6;
						break;
					case 7:
					case 23:
						if (this.panelHighlight < 2) {
							this.panelHighlight++;
						}
						break;
					case 47:
						this.panelHighlight = 1;
						this.nextScreen = 6;
						break;
					default:
						break;
					}

					this.pendingCommand = 0;
					this.heldCommand = 0;
					int effect;
					if (affordable) {
						effect = 0;
					} else {
						effect = 4;
						if (this.panelHighlight == 0) {
							this.panelHighlight = 1;
						}
					}

					int boxW;
					if ((boxW = this.measureText(this.messageLine1)) < 68) {
						boxW = 68;
					}

					boxW += 52;
					int boxH;
					if ((boxH = 17 + this.lineHeight + 11) < 44) {
						boxH = 44;
					}

					int boxX = this.screenWidth - boxW >> 1;
					int boxY = (this.clipBottom - this.clipTop >> 1) + this.clipTop - (boxH >> 1);
					g.setColor(0);
					g.fillRect(boxX + 1, boxY + 1, boxW, boxH);
					g.setColor(7031296);
					g.fillRect(boxX, boxY, boxW, boxH);
					g.setColor(11899986);
					g.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
					g.setColor(14595245);
					g.drawString(this.messageLine1, boxX + 36 + 8, boxY + 4 - 2, 20);
					g.setColor(0);
					g.drawString(this.messageLine1, boxX + 36 + 7, boxY + 3 - 2, 20);
					this.drawClippedSprite(g, this.panelSprite, boxX + 3, boxY + (boxH - 36 >> 1), this.lastSelected * 36, 0, 36, 36, 0, effect);
					int buttonY = boxY + boxH - 4 - 20;
					if ((this.frameTick & 1) == 0) {
						g.setColor(16777215);
					} else {
						g.setColor(16711680);
					}

					int spacing = (boxW - 32) / 3;
					boxX += 44;
					boolean pressed = true;
					if (this.isPointerInside(boxX, buttonY, 24, 17)) {
						this.panelHighlight = 0;
					} else if (this.isPointerInside(boxX + spacing, buttonY, 24, 17)) {
						this.panelHighlight = 1;
					} else if (this.isPointerInside(boxX + (spacing << 1), buttonY, 12, 20)) {
						this.panelHighlight = 2;
					} else {
						pressed = false;
					}

					if (this.panelHighlight == 0) {
						g.drawRect(boxX - 2, buttonY - 2, 27, 19);
					}

					this.drawClippedSprite(g, this.panelSprite, boxX, buttonY, 864, 0, 24, 17, 0, 0);
					if (this.panelHighlight == 1) {
						g.drawRect(boxX + spacing - 2, buttonY - 2, 27, 19);
					}

					this.drawClippedSprite(g, this.panelSprite, boxX + spacing, buttonY, 864, 17, 24, 17, 0, 0);
					if (this.panelHighlight == 2) {
						g.drawRect(boxX + (spacing << 1) - 2, buttonY - 2, 15, 22);
					}

					this.drawClippedSprite(g, this.panelSprite, boxX + (spacing << 1), buttonY, 888, 0, 12, 20, 0, 0);
					if (pressed) {
						if (this.panelHighlight == 2) {
							this.showMessage(0, 81, this.lastSelected);
						} else {
							if (affordable && this.panelHighlight == 0) {
								this.issueCommand();
							}

							this.nextScreen = 6;
						}
					}
				}
			}

			this.drawUnitInfo(g, this.panelList[this.lastSelected], this.hintLines[this.lastSelected << 1], this.hintLines[(this.lastSelected << 1) + 1]);
			// Without panelInteractive the panel shows for one frame, saves the cursor and returns
			// to screen 6.
			if (!this.panelInteractive) {
				this.cursorSnapshot = this.cursorIndex;
				this.nextScreen = 6;
			}

		}
	}

	public final boolean enterTopBar(int step) {
		this.clipLeft = 0;
		this.clipRight = this.screenWidth;
		return true;
	}

	public final void paintTopBar(Graphics g) {
		this.drawTopBar(g);
		this.nextScreen = 6;
	}

	// Fades from base (step 0) towards target (step >= steps)
	public final int blendColor(int target, int base, int step, int steps) {
		int targetRed = target >> 16 & 255;
		int targetGreen = target >> 8 & 255;
		int targetBlue = target & 255;
		int baseRed = base >> 16 & 255;
		int baseGreen = base >> 8 & 255;
		int baseBlue = base & 255;
		if (step < 0) {
			step = 0;
		}

		if (step >= steps) {
			return target;
		} else {
			int redStep = (targetRed - baseRed << 16) / steps;
			int greenStep = (targetGreen - baseGreen << 16) / steps;
			int blueStep = (targetBlue - baseBlue << 16) / steps;
			targetRed = (redStep * step >> 16) + baseRed;
			targetGreen = (greenStep * step >> 16) + baseGreen;
			targetBlue = (blueStep * step >> 16) + baseBlue;
			if (targetRed < 0) {
				targetRed = 0;
			} else if (targetRed > 255) {
				targetRed = 255;
			}

			if (targetGreen < 0) {
				targetGreen = 0;
			} else if (targetGreen > 255) {
				targetGreen = 255;
			}

			if (targetBlue < 0) {
				targetBlue = 0;
			} else if (targetBlue > 255) {
				targetBlue = 255;
			}

			return targetRed << 16 | targetGreen << 8 | targetBlue;
		}
	}

	public final void drawShadowText(Graphics g, String str, int x, int y, int alpha) {
		g.setColor(blendColor(16777215, 14595245, alpha, 5));
		g.drawString(str, x + 1, y + 1, 20);
		g.setColor(blendColor(0, 14595245, alpha, 5));
		g.drawString(str, x, y, 20);
	}

	public final void drawFrame(Graphics g, int x, int y, int w, int h) {
		Image img;
		if ((img = getImage(14, 0)) == null) {
			return;
		} else {
			int cornerW = 42;
			int cornerH = 38;
			if (w < 84) {
				cornerW = w >> 1;
			}

			if (h < 76) {
				cornerH = h >> 1;
			}

			g.setColor(14595245);
			g.fillRect(x + cornerW, y + cornerH, w - cornerW - cornerW, h - cornerH - cornerH);
			ResourceLoader.drawClippedRegion(g, img, 0, 0, cornerW, cornerH, 0, x, y, 0);
			ResourceLoader.drawClippedRegion(g, img, 0, 0, cornerW, cornerH, 1, x, y + h - cornerH - 1, 0);
			int transform;
			int pos;
			// Edges are tiled with alternating mirrored pieces
			if (cornerW == 42) {
				transform = 2;

				for (pos = x + 42; pos < x + w - cornerW; transform ^= 2) {
					ResourceLoader.drawClippedRegion(g, img, 18, 0, 24, cornerH, transform, pos, y, 0);
					ResourceLoader.drawClippedRegion(g, img, 18, 0, 24, cornerH, transform | 1, pos, y + h - cornerH, 0);
					pos += 24;
				}
			}

			if (cornerH == 38) {
				transform = 1;

				for (pos = y + 38; pos < y + h - cornerH; transform ^= 1) {
					ResourceLoader.drawClippedRegion(g, img, 0, 17, cornerW, 21, transform, x, pos, 0);
					ResourceLoader.drawClippedRegion(g, img, 0, 17, cornerW, 21, transform | 2, x + w - cornerW, pos, 0);
					pos += 21;
				}
			}

			ResourceLoader.drawClippedRegion(g, img, 0, 0, cornerW, cornerH, 2, x + w - cornerW - 1, y, 0);
			ResourceLoader.drawClippedRegion(g, img, 0, 0, cornerW, cornerH, 3, x + w - cornerW - 1, y + h - cornerH - 1, 0);
		}
	}

	public final void drawUnitInfo(Graphics g, int item, String name, String description) {
		int iconX = 0;
		if (this.screenWidth > 128) {
			iconX += 2;
		}

		int entry = 0;
		int sheet = 17;
		switch (this.actionType) {
		case 0:
			entry = item + 0;
			sheet = 17;
			break;
		case 1:
			entry = item + 10;
			sheet = 18;
			break;
		case 2:
			entry = item + 26;
			sheet = 19;
			break;
		default:
			break;
		}

		// Three cost values per entry, compared with the player's stock
		int costIndex = entry * 3;
		int effect = 0;
		// Greying applies only when panelInteractive is set.
		if (this.panelInteractive
				&& (this.costTable[costIndex] > this.playerStats[0][5] || this.costTable[costIndex + 1] > this.playerStats[0][6] || this.costTable[costIndex + 2] > this.playerStats[0][7])) {
			effect = 4;
		}

		int costY = this.screenHeight - 18 + 2 - 24;
		this.drawClippedSprite(g, sheet, iconX, this.bottomBarTop + (this.screenHeight - this.bottomBarTop - 36 >> 1) - 12, item * 36, 0, 36, 36, 0, effect);
		this.drawClippedSprite(g, 16, 41, costY, 1, 1, 20, 16, 0, 0);
		this.drawNumber(g, this.costTable[costIndex++], 63, costY, 2);
		this.drawClippedSprite(g, 16, 97, costY, 57, 1, 20, 16, 0, 0);
		this.drawNumber(g, this.costTable[costIndex++], 119, costY, 2);
		this.drawClippedSprite(g, 16, 153, costY, 114, 1, 20, 16, 0, 0);
		this.drawNumber(g, this.costTable[costIndex], 175, costY, 2);
		this.statusText = (new StringBuffer(String.valueOf(name))).append(" ").append(description).toString();
	}

    public final void processCommand() {
        if (cursorIndex != cursorSnapshot) clipBottom = (this.screenHeight);

        int key = pendingCommand;
        if (heldCommand == 0) {
            return;
        }
        // a key held for five calls in a row repeats its cursor movement
        if (heldCommand == lastCommand) {
            holdCount++;
            if (holdCount >= 5) {
                key = heldCommand;
            }
        }
        else {
            holdCount = 0;
            lastCommand = heldCommand;
        }

        switch (key) {
            case 2:
                cursorX--;
                break;
            case 3:
            case 19:
                cursorX--;
                cursorY--;
                break;
            case 4:
                cursorY--;
                break;
            case 5:
            case 21:
                cursorX--;
                cursorY++;
                break;
            case 7:
            case 23:
                cursorX++;
                cursorY--;
                break;
            case 8:
                cursorY++;
                break;
            case 9:
            case 25:
                cursorX++;
                cursorY++;
                break;
            case 10:
                cursorX++;
                break;
            default:
                break;
        }

        switch (pendingCommand) {
            case 1:
                releaseImagesPending = true;
                switchScreen(1);
                return;
            case 6:
            case 22:
            case 38:
                // selectionAnchor is the drag anchor cell: if it equals the cursor this is a plain
                // click, otherwise the rectangle is resolved and the anchor is cleared to -1.
                if (selectionAnchor == cursorIndex) {
                    manageSelections();
                }
                else {
                    if (selectionAnchor != -1) {
                        selectUnitsInRect();
                    }
                    selectionAnchor = -1;
                }
                return;
            case 11:
                if (switchScreen(7)) {
                    actionType = 0;
                    panelSprite = 17;
                    panelTextTable = 67;
                    panelItemCount = 10;
                    panelInteractive = true;
                    panelGridMode = true;
                    return;
                }
                break;
            case 12:
                if (switchScreen(7)) {
                    actionType = 1;
                    panelSprite = 18;
                    panelTextTable = 63;
                    panelItemCount = 13;
                    panelInteractive = true;
                    panelGridMode = true;
                }
                break;
            case 47:
                // tileMap bits 8–9 (mask 768) give the cell's kind, and 256 marks a buildingSlots
                // entry; -1 in cursorIndex means no cell is under the cursor.
                if (cursorIndex != -1 && (tileMap[cursorIndex] & 768) == 256) {
                    int player = 0;
                    // buildingSlots stores 4 ints per entry, so the low-byte index is scaled by 4.
                    int offset = (tileMap[cursorIndex] & 255) << 2;
                    int owner = (tileMap[cursorIndex] & 3072) >> 10;
                    if (owner == 0) {
                        if ((buildingSlots[player][offset + 2] & 536870912) != 0) {
                            return;
                        }
                        if ((buildingSlots[player][offset + 2] & 16711680) != 0) {
                            buildingSlots[player][offset + 2] -= 65536;
                            buildingSlots[player][offset + 2] &= -536870913;
                            if ((buildingSlots[player][offset + 2] & 16711680) == 0) {
                                buildingSlots[player][offset + 2] &= -65281;
                            }
                            int age = playerStats[player][0];
                            int trainedUnit = 1;
                            if ((buildingSlots[player][(offset + 3)] & 255) == 10) {
                                if (age == 0) {
                                    trainedUnit = 2;
                                }
                                else {
                                    trainedUnit = 3;
                                }
                            }
                            else if ((buildingSlots[player][(offset + 3)] & 255) == 7) {
                                trainedUnit = 4;
                            }
                            else if ((buildingSlots[player][(offset + 3)] & 255) == 8) {
                                if (age >= 2) {
                                    trainedUnit = 6;
                                }
                                else {
                                    trainedUnit = 5;
                                }
                            }
                            else if ((buildingSlots[player][(offset + 3)] & 255) == 6) {
                                trainedUnit = 8;
                            }
                            else if ((buildingSlots[player][(offset + 3)] & 255) == 2) {
                                trainedUnit = 7;
                            }
                            else if ((buildingSlots[player][(offset + 3)] & 255) == 3) {
                                trainedUnit = 9;
                            }
                            // Undoes one queued item using the same playerStats counters that
                            // tryBuildingAction increments: [49], plus [66] for an index below 2,
                            // otherwise [66 + index - 1].
                            playerStats[player][49]--;
                            if (trainedUnit < 2) {
                                playerStats[player][66]--;
                            }
                            else {
                                playerStats[player][(66 + trainedUnit - 1)]--;
                            }
                            return;
                        }
                        if ((buildingSlots[player][offset + 2] & 1073741824) != 0) {
                            int buildingIndex = tileMap[cursorIndex] & 255;
                            int buildingType = buildingSlots[player][(buildingIndex << 2) + 3] & 255;
                            removeBuilding(player, buildingIndex);
                            addCost(player, 1, buildingType);
                            return;
                        }
                    }
                }
                if (cursorMode == 1) {
                    clearSelection();
                    return;
                }
                if (selectionType != -1) {
                    // For a selected player-0 entry of kind 256, selectionOffset already holds the
                    // scaled offset, so +2 addresses word 2 directly; one queued item is dropped
                    // while the selection is kept.
                    if (selectionType == 256 && selectionOwner == 0) {
                        if ((buildingSlots[0][selectionOffset + 2] & 16711680) != 0) {
                            buildingSlots[0][selectionOffset + 2] -= 65536;
                            return;
                        }
                    }

                    clearSelection();
                    return;
                }
                if (cursorMode != 0) {
                    clearSelection();
                    return;
                }
                if (switchScreen(4)) {
                    clipTop = 0;
                    clipLeft = 0;
                    clipBottom = (this.screenHeight);
                    clipRight = (this.screenWidth);

                    menuPage = 6;
                    returnPage = (menuPage);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a click on the cell under the cursor, acting on cursorMode: 0 starts a selection, 6
     * extends or replaces it or issues a move, 1 places a new entry.
     */
    final void manageSelections() {
        System.out.println("[DEBUG] manageSelections");
        if (((cursorX | cursorY) & ~63) != 0) {
            return;
        }
        if (cursorIndex == -1) {
            return;
        }

        // Bits 10–11 of the tile give the owner, which is used as the first index into
        // buildingSlots and unitData.
        int owner = (tileMap[cursorIndex] & 3072) >> 10;
        int tileType = tileMap[cursorIndex] & 768;
        int index = tileMap[cursorIndex] & 255;
        // On a player-0 entry of kind 256, tryBuildingAction is tried first, and when it returns
        // true the click is consumed.
        if (tileType == 256 && owner == 0) {
            if (tryBuildingAction(index)) {
                return;
            }
        }

        switch (cursorMode) {
            case 0:
                if (tileType == 256) {
                    if ((buildingSlots[owner][(index << 2) + 2] & 1073741824) != 0) {
                        return;
                    }
                }
                beginSelection(owner, tileType, index);
                cursorMode = 6;
                break;
            case 6:
                if (owner == 0) {
                    if (selectionOwner == 0 && tileType == 256 && selectionKind == 512 && selectionType >= 2) {
                        clearSelection();
                        beginSelection(owner, tileType, index);
                        return;
                    }
                    else if (tileType == 512) {
                        if (selectionKind == 512 && selectionOwner == 0) {
                            int type = unitData[owner][(index << 3) + 3] & 255;
                            if (selectionType != -1 && selectionType == type) {
                                // selectionOffset == -1 means a group is already selected, so the
                                // click widens it to every unit of type 2 or above. Clicking the
                                // unit that is already selected widens the selection to every unit
                                // of its type.
                                if (selectionOffset == -1) {
                                    selectUnitsByType(owner, -1);
                                    return;
                                }
                                else if (selectionOffset == (index << 3)) {
                                    selectUnitsByType(owner, type);
                                    return;
                                }
                            }
                        }
                        clearSelection();
                        beginSelection(owner, tileType, index);
                        return;
                    }
                }
                if (selectionOwner == 0 && selectionKind == 512) {
                    diamondSize = (this.screenHeight);
                    diamondFrames = 8;
                    moveAllSelectedUnit(0, cursorX, cursorY);
                    if (selectionType < 2 && tileType == 768) {
                        if ((tileMap[cursorIndex] & 61440) == 0) {
                            clearSelection();
                            cursorMode = 0;
                            return;
                        }
                    }
                }
                else {
                    clearSelection();
                    beginSelection(owner, tileType, index);
                }
                break;
            case 1:
                if (tileType == 0 && tileMap[cursorIndex] >= 0) {
                    if (canAfford(0, 1, placementType)) {
                        addBuilding(0, placementType, cursorX, cursorY, 1073741824, true);
                    }
                    clearSelection();
                    cursorMode = 0;
                }
                break;
        }
    }

    final void moveAllSelectedUnit(int player, int x, int y) {
        System.out.println("[DEBUG] moveAllSelectedUnit");
        int offset = 0;
        int target = (x << 8) | y;
        for (int u = 0; u < playerStats[player][2]; u++) {
            if ((unitData[player][offset + 4] & 32768) != 0) {
                unitData[player][offset + 2] = (short) (target);
                unitData[player][offset + 1] = unitData[player][offset + 0];
                unitData[player][offset + 7] = 0;
                unitData[player][offset + 3] &= 255;
            }
            offset += 8;
        }
    }

    public final boolean tryBuildingAction(int building) {
        int offset = building << 2;
        int player = 0;
        if ((buildingSlots[player][offset + 2] & 1073741824) != 0) {
            return false;
        }
        if ((buildingSlots[player][(offset + 2)] & 255) != 255) {
            if (selectionType < 2 && selectionOwner == 0) {
                return false;
            }
        }
        actionType = (-1);
        int age = playerStats[player][0];
        // The choice depends on the entry's type byte, on techFlags entries that are still 0, and
        // on the age playerStats[0][0].
        switch (buildingSlots[player][offset + 3] & 255) {
            case 0:
                if (techFlags[26] == 0 && age >= 1) {
                    lastSelected = 3;
                }
                else if (techFlags[24] == 0 && age >= 2) {
                    lastSelected = 1;
                }
                else {
                    return false;
                }
                actionType = 2;
                break;
            case 1:
                if (techFlags[28] == 0 && age >= 1) {
                    lastSelected = 5;
                }
                else if (techFlags[32] == 0 && age >= 1) {
                    lastSelected = 9;
                }
                else if (techFlags[42] == 0 && age >= 2) {
                    lastSelected = 19;
                }
                else if (techFlags[41] == 0 && age >= 2) {
                    lastSelected = 18;
                }
                else {
                    return false;
                }
                actionType = 2;
                break;
            case 2:
                lastSelected = 7;
                actionType = 0;
                break;
            case 3:
                if (playerStats[player][74] + playerStats[player][65] > 0) {
                    return false;
                }
                lastSelected = 9;
                actionType = 0;
                break;
            case 4:
                if (techFlags[37] == 0 && age >= 2) {
                    lastSelected = 14;
                }
                else if (techFlags[34] == 0 && age >= 2) {
                    lastSelected = 11;
                }
                else if (techFlags[33] == 0 && age >= 3) {
                    lastSelected = 10;
                }
                else if (techFlags[35] == 0 && age >= 3) {
                    lastSelected = 12;
                }
                else {
                    return false;
                }
                actionType = 2;
                break;
            case 5:
                if (techFlags[29] == 0) {
                    lastSelected = 6;
                    actionType = 2;
                }
                else {
                    return false;
                }
                break;
            case 6:
                if (techFlags[27] == 0 && age >= 1) {
                    lastSelected = 4;
                }
                else if (techFlags[31] == 0 && age >= 1) {
                    lastSelected = 8;
                }
                else if (techFlags[30] == 0 && age >= 2) {
                    lastSelected = 7;
                }
                else if (techFlags[25] == 0 && age >= 2) {
                    lastSelected = 2;
                }
                else if (techFlags[23] == 0 && age >= 3) {
                    lastSelected = 0;
                }
                else if (techFlags[38] == 0 && age >= 3) {
                    lastSelected = 15;
                }
                else if (age >= 3) {
                    lastSelected = 8;
                    actionType = 0;
                    break;
                }
                else {
                    return false;
                }
                actionType = 2;
                break;
            case 7:
                lastSelected = 4;
                actionType = 0;
                break;
            case 8:
                if (age < 2) {
                    lastSelected = 5;
                }
                else {
                    lastSelected = 6;
                }
                actionType = 0;
                break;
            case 9:
                actionType = 2;
                // Gives 21, 22 or 23 for ages 0–2, each guarded by countEntities.
                lastSelected = 21 + age;
                if (age == 0) {
                    if (countEntities(player, 10, true) < 1) {
                        return false;
                    }
                }
                else if (age == 1) {
                    if (countEntities(player, 5, true) + countEntities(player, 6, true) < 2) {
                        return false;
                    }
                }
                else if (age == 2) {
                    if (countEntities(player, 3, true) < 1) {
                        return false;
                    }
                }
                else {
                    return false;
                }
                break;
            case 10:
                if (age == 0) {
                    lastSelected = 2;
                }
                else {
                    lastSelected = 3;
                }
                actionType = 0;
                break;
            case 11:
                lastSelected = 0;
                actionType = 0;
                break;
            case 12:
                if (techFlags[43] == 1) {
                    return false;
                }
                actionType = 2;
                if (techFlags[43] == 0 && techFlags[40] != 0 && age >= 3) {
                    lastSelected = 20;
                }
                else if (techFlags[40] == 0 && techFlags[36] != 0 && age >= 2) {
                    lastSelected = 17;
                }
                else if (techFlags[36] == 0 && age >= 1) {
                    lastSelected = 13;
                }
                else {
                    return false;
                }
                break;
            default:
                return false;
        }
        switch (actionType) {
            case 0:
                if (playerStats[player][3] <= playerStats[player][49] + playerStats[player][2]) {
                    return true;
                }
                if (switchScreen(7)) {
                    panelInteractive = false;
                    panelSprite = 17;
                    panelTextTable = 67;
                    panelItemCount = 10;
                    panelGridMode = false;
                }
                playerStats[player][49]++;
                if (lastSelected < 2) {
                    playerStats[player][66]++;
                }
                else {
                    playerStats[player][66 + lastSelected - 1]++;
                }
                buildingSlots[player][offset + 2] += 65536;
                break;
            case 2:
                if ((buildingSlots[player][offset + 2] & 536870912) != 0) {
                    return true;
                }
                if (switchScreen(7)) {
                    panelSprite = 19;
                    panelTextTable = 64;
                    panelItemCount = 24;
                    panelInteractive = true;
                    panelGridMode = false;
                    researchSlot = (offset);
                }
                buildingSlots[player][offset + 2] |= -2147483648;
                buildingSlots[player][offset + 2] &= -16711681;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Records the kind in selectionKind and the owner in selectionOwner, then flags the entry as
     * selected. Unknown kinds return before cursorMode changes.
     */
    public final void beginSelection(int player, int tileType, int index) {
        int offset = 0;
        this.selectionKind = tileType;
        selectionOwner = player;
        hintTimer = 40;
        switch (tileType) {
            case 256:
                offset = (index << 2);
                int type = buildingSlots[player][(offset + 3)] & 255;
                // Bit 31 of word 2 is the selection flag for buildingSlots entries.
                buildingSlots[player][offset + 2] |= -2147483648;
                selectionOffset = offset;

                selectionType = type;

                releaseImagesPending = true;

                if (switchScreen(7)) {
                    actionType = 1;
                    panelSprite = 18;
                    panelTextTable = 63;
                    panelInteractive = false;
                    panelItemCount = 13;
                    lastSelected = type;
                }
                break;
            case 512:
                offset = (index << 3);
                unitData[player][offset + 4] |= 32768;
                selectionOffset = offset;
                selectionType = unitData[player][offset + 3] & 255;

                releaseImagesPending = true;

                if (clipBottom == (this.screenHeight)) {
                    if (switchScreen(7)) {
                        actionType = 0;
                        panelSprite = 17;
                        panelTextTable = 67;
                        panelInteractive = false;
                        panelItemCount = 10;
                        lastSelected = selectionType;
                    }
                }
                break;
            case 768:
                tileMap[index] = (short) (tileMap[index] | 128);
                break;
            default:
                return;
        }
        cursorMode = 6;
    }

    /**
     * Flags units without clearing earlier flags. -1 selects types 2 and above; a type below 2
     * selects every type below 2 whose word 7 has a zero low nibble; any other type selects exact
     * matches. selectionOffset is set to -1 to mark a group.
     */
    public final void selectUnitsByType(int player, int unitType) {
        selectionKind = 512;
        selectionType = unitType;
        selectionOffset = -1;
        selectionOwner = player;
        cursorMode = 6;
        int offset = 0;
        int unitCount = playerStats[selectionOwner][2];
        if (unitType == -1) {
            for (int u = 0; u < unitCount; u++) {
                if ((unitData[selectionOwner][offset + 3] & 255) >= 2) {
                    unitData[selectionOwner][offset + 4] |= 32768;
                }
                offset += 8;
            }

            return;
        }
        if (unitType < 2) {
            for (int u = 0; u < unitCount; u++) {
                if ((unitData[selectionOwner][offset + 3] & 255) < 2) {
                    if ((unitData[selectionOwner][offset + 7] & 15) == 0) {
                        unitData[selectionOwner][offset + 4] |= 32768;
                    }
                }
                offset += 8;
            }

            return;
        }
        for (int u = 0; u < unitCount; u++) {
            if ((unitData[selectionOwner][offset + 3] & 255) == selectionType) {
                unitData[selectionOwner][offset + 4] |= 32768;
            }
            offset += 8;
        }
    }

    /**
     * Replaces the selection with every player-0 unit inside the area between the anchor
     * (selectionAnchor) and the cursor cell.
     */
    public final void selectUnitsInRect() {
        System.out.println("[DEBUG] select all units by selection rect");
        if (cursorIndex == selectionAnchor) {
            return;
        }

        selectionType = -1;
        selectionOffset = -1;
        clearSelection();
        selectionOwner = 0;
        cursorMode = 0;

        boolean sameType = true;
        short firstType = 0;
        int lastHitOffset = -1;
        int player = selectionOwner;
        int offset = 0;
        int unitCount = playerStats[player][2];

        // Tracks whether all hits share one type. With one hit its offset is kept; with a uniform
        // group the type is kept and selectionOffset stays -1; a mixed group leaves selectionType
        // at
        // -1.
        int hitCount = 0;
        for (int u = 0; u < unitCount; u++) {
            if (isInSelectionRect(unitData[player][offset + 0])) {
                unitData[player][offset + 4] |= 32768;
                if (hitCount == 0) {
                    firstType = (short) (unitData[player][offset + 3] & 255);
                }
                else if (sameType) {
                    short type = (short) (unitData[player][(offset + 3)] & 255);
                    if (type != firstType) {
                        sameType = false;
                    }
                }
                lastHitOffset = offset;
                hitCount++;
                if (hitCount == 1) {
                    cursorX = (unitData[player][offset + 0] & 65280) >>> 8;
                    cursorY = unitData[player][offset + 0] & 255;
                }
            }
            offset += 8;
        }

        if (hitCount > 0) {
            selectionKind = 512;
            cursorMode = 6;
            if (hitCount == 1) {
                selectionType = firstType;
                selectionOffset = lastHitOffset;
            }
            else if (sameType) {
                selectionType = firstType;
            }
        }
        else {
            // When nothing is hit, the cursor returns to previousCursorIndex. Cells are numbered y
            // * 64 + x, so cell 200 gives x = 8, y = 3.
            cursorIndex = (previousCursorIndex);
            cursorMode = 0;
            cursorX = (cursorIndex & 63);
            cursorY = (cursorIndex >>> 6 & 63);
        }
    }

    final boolean isInSelectionRect(short position) {
        if (cursorIndex == selectionAnchor) {
            return false;
        }
        int px = position >>> 8;
        int py = position & 255;
        int ax = cursorIndex & 63;
        int ay = cursorIndex >>> 6 & 63;
        int bx = selectionAnchor & 63;
        int by = selectionAnchor >>> 6 & 63;

        return isWithinSelection(px, py, ax, ay, bx, by);
    }

    // tests a point against the diamond-shaped area spanned by two corners of the isometric map
    final boolean isWithinSelection(int px, int py, int ax, int ay, int bx, int by) {
        if ((bx - ax + (by - ay)) == 0) {
            if ((px - ax + (py - ay)) != 0) {
                return false;
            }
            if (px < min(ax, bx) || px > max(ax, bx)) {
                return false;
            }
            return true;
        }
        if ((bx - ax) == (by - ay)) {
            if ((px - ax - (py - ay)) != 0) {
                return false;
            }
            if (px < min(ax, bx) || px > max(ax, bx)) {
                return false;
            }
            return true;
        }
        int a1 = (bx - ax) - (by - ay) >> 1;
        int b1 = (bx - ax) + (by - ay) >> 1;
        int a2 = (px - ax) - (py - ay) >> 1;
        int b2 = (px - ax) + (py - ay) >> 1;

        boolean s1 = true;
        boolean s2 = true;
        if (a1 >= 0) {
            if (a2 < 0 || a2 > a1) {
                s1 = false;
            }
        }
        else if (a2 < a1 || a2 > 0) {
            s1 = false;
        }
        if (b1 >= 0) {
            if (b2 < 0 || b2 > b1) {
                s2 = false;
            }
        }
        else if (b2 < b1 || b2 > 0) {
            s2 = false;
        }

        return s1 && s2;
    }

    /**
     * Always resets cursorMode to 0. The flag loops run only when something is selected, and they
     * clear every unit bit 15 and every entry bit 31 of the owner in selectionOwner.
     */
    public final void clearSelection() {
        cursorMode = 0;

        if (selectionKind == -1) {
            return;
        }

        int offset = 0;

        for (int u = 0; u < playerStats[selectionOwner][2]; u++) {
            unitData[selectionOwner][offset + 4] &= 32767;
            offset += 8;
        }

        offset = 0;

        // playerStats[owner][4] counts the buildingSlots entries, just as [2] counts the unitData
        // entries.
        for (int b = 0; b < playerStats[selectionOwner][4]; b++) {
            buildingSlots[selectionOwner][offset + 2] &= 2147483647;
            offset += 4;
        }

        selectionKind = -1;
        selectionType = -1;
    }

    public final void subtractCost(int player, int category, int item) {
        int costIndex = item;
        int rowStart = 0;
        switch (category) {
            case 0:
                rowStart = 0;
                break;
            case 1:
                rowStart = 10;
                break;
            case 2:
                rowStart = 26;
                break;
        }
        costIndex += rowStart;
        costIndex *= 3;
        playerStats[player][5] -= costTable[costIndex++];
        playerStats[player][6] -= costTable[costIndex++];
        playerStats[player][7] -= costTable[costIndex];
        if (playerStats[player][5] < 0) {
            playerStats[player][5] = 0;
        }
        if (playerStats[player][6] < 0) {
            playerStats[player][6] = 0;
        }
        if (playerStats[player][7] < 0) {
            playerStats[player][7] = 0;
        }
        // topBarDirty marks the top bar for redraw; drawTopBar clears it.
        topBarDirty = true;
    }

    public final void addCost(int player, int category, int item) {
        int costIndex = item;
        int rowStart = 0;
        switch (category) {
            case 0:
                rowStart = 0;
                break;
            case 1:
                rowStart = 10;
                break;
            case 2:
                rowStart = 26;
                break;
        }
        costIndex += rowStart;
        costIndex *= 3;
        playerStats[player][5] += costTable[costIndex++];
        playerStats[player][6] += costTable[costIndex++];
        playerStats[player][7] += costTable[costIndex];

        topBarDirty = true;
    }

    public final boolean canAfford(int player, int category, int item) {
        int costIndex = item;
        int rowStart = 0;
        switch (category) {
            case 0:
                rowStart = 0;
                break;
            case 1:
                rowStart = 10;
                break;
            case 2:
                rowStart = 26;
                break;
        }
        costIndex = (rowStart + costIndex) * 3;
        if (playerStats[player][5] < costTable[costIndex++]) {
            return false;
        }
        if (playerStats[player][6] < costTable[costIndex++]) {
            return false;
        }
        if (playerStats[player][7] < costTable[costIndex]) {
            return false;
        }
        return true;
    }

    public final void drawTopBar(Graphics g) {
        g.setClip(0, 0, (this.screenWidth), (this.screenHeight));

        g.setColor(0);
        g.fillRect(0, 0, (this.screenWidth), 24);

        drawClippedSprite(g, 16, 1, 3, 0, 0, 239, 18, 0, 0);

        drawNumber(g, playerStats[0][5], 23, 5, 3);
        drawNumber(g, playerStats[0][6], 85, 5, 3);
        drawNumber(g, playerStats[0][7], 137, 5, 3);

        drawNumber(g, playerStats[0][2], 199, 5, 2);

        drawNumber(g, playerStats[0][3], 221, 5, 2);

        clipTop = 24;
        topBarDirty = false;
    }

    // draws a fixed number of digits; values that do not fit are shown as 999
    public final void drawNumber(Graphics g, int value, int x, int y, int digits) {
        int digitX = x;
        int digitsLeft = digits;
        int placeValue = 1;
        for (int n = 0; n < digitsLeft - 1; n++) {
            placeValue *= 10;
        }
        int remaining = value;
        if (remaining >= placeValue * 10) {
            remaining = 999;
        }
        else if (remaining < 0) {
            remaining = 0;
        }
        while (digitsLeft > 0) {
            int d = remaining / placeValue;
            drawClippedSprite(g, 16, digitX, y, 240 + d * 8, 0, 8, 18, 0, 0);
            digitX += 9;
            remaining -= d * placeValue;
            digitsLeft--;
            placeValue /= 10;
        }
    }

    public static final void clearArray(Object[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    // reads a little-endian value of the given byte count from dataBuffer
    public final int readIntLE(int offset, int count) {
        int index = count;
        int result = 0;
        while (--index >= 0) {
            result = result << 8 | dataBuffer[offset + index] & 255;
        }
        return result;
    }

    public final void writeIntLE(int offset, int count, int value) {
        int position = offset;
        int bytesLeft = count;
        int remainder = value;
        while (bytesLeft > 0) {
            dataBuffer[position++] = (byte) (remainder & 255);
            remainder >>= 8;
            bytesLeft--;
        }
    }
	public final void updateCursor()
	{
		screenX = ((cursorX - cursorY) << 4) - cameraOffsetX;
		screenY = ((cursorX + cursorY) << 3) - (cameraOffsetY >> 1) + 8;
		scrollX = (((screenX << 1) + scrollX) + 1) / 3;
		scrollY = (((screenY << 1) + scrollY) + 1) / 3;
		cursorIndex = cursorX + (cursorY << 6) & 0xfff;
		if ((cursorIndex & 0xfffff000) != 0)
		{
			cursorIndex = -1;
			return;
		}
		if ((tileMap[cursorIndex] & 0xfff) == 768)
		{
			cursorIndex = -1;
			return;
		}
	}

	public final void setTileType(int type, int x, int y, int amount)
	{
		tileMap[x + (y << 6) & 0xfff] &= 0xf000;
		if (amount > 31)
			amount = 31;
		tileMap[x + (y << 6) & 0xfff] |= 768 | type & 0xff | amount << 2;
	}

	public final boolean addUnit(int player, int type, int gridX, int gridY, boolean checkResources)
	{
		gridX &= 63;
		gridY &= 63;
		int tile = gridX + (gridY << 6);
		if ((tileMap[tile] & 0xfff) != 0)
			return false;
		int unit;
		if ((unit = playerStats[player][2]) >= 26)
			return false;
		if (checkResources)
			subtractCost(player, 0, type);
		pushQueue(player, 2, type);
		tileMap[tile] |= 512 | unit | player << 10 & 3072;
		unit <<= 3;
		short loc = (short)(gridX << 8 | gridY);
		unitData[player][unit + 0] = loc;
		unitData[player][unit + 2] = loc;
		unitData[player][unit + 1] = loc;
		unitData[player][unit + 3] = (short)type;
		unitData[player][unit + 4] = 255;
		unitData[player][unit + 6] = 0;
		unitData[player][unit + 7] = 0;
		if ((selectionType == type || selectionType == -1) && selectionOwner == 0 && selectionOffset == -1 && player == 0 && (selectionType != -1 || type >= 2))
			unitData[player][unit + 4] |= 0x8000;
		if (player == 0)
			clearAroundUnit(0, playerStats[player][2]);
		playerStats[player][55] += playerStats[player][23 + type] + playerStats[player][13 + type];
		playerStats[player][2]++;
		playerStats[player][86]++;
		if (--type < 0)
			type = 0;
		playerStats[player][57 + type]++;
		return true;
	}

	public final int addBuilding(int player, int type, int gridX, int gridY, int state, boolean payCost)
	{
		int slot;
		if ((slot = playerStats[player][4]) >= 22)
			return -1;
		playerStats[player][88]++;
		pushQueue(player, 3, type);
		gridX &= 0x3f;
		gridY &= 0x3f;
		tileMap[gridX + (gridY << 6)] |= 256 | player << 10 & 3072 | slot & 0xff;
		slot <<= 2;
		if (player == 0 && (state & 0x40000000) == 0)
			setCircleFlag(gridX, gridY, 3);
		switch (type)
		{
			case 11:
				if ((state & 0x40000000) == 0)
					playerStats[player][3] += 5;
				break;

			case 9:
				playerStats[player][8] = (gridX << 8) + gridY;
				if ((state & 0x40000000) == 0)
					playerStats[player][3] += 5;
				break;

			case 12:
				if ((state & 0x40000000) == 0)
				{
					int pos = playerStats[player][48] << 2;
					buildingData[player][pos + 0] = (short)slot;
					buildingData[player][pos + 1] = 1000;
					buildingData[player][pos + 2] = (short)((gridX << 8) + gridY);
					buildingData[player][pos + 3] = 0;
					// Records the 4-short building entry offset in bits 24 to 31, so removeBuilding
					// can find and compact the entry.
					type |= pos << 24;
					playerStats[player][48]++;
				}
				break;

			case 0:
				playerStats[player][9] = (gridX << 8) + gridY;
				break;
		}
		buildingSlots[player][slot + 0] = (gridX << 8) + gridY;
		buildingSlots[player][slot + 1] = type;
		buildingSlots[player][slot + 2] = state;
		buildingSlots[player][slot + 3] = type;
		int buildingType = type & 0xff;
		playerStats[player][4]++;
		if (payCost)
		{
			int upgrades = 0;
			if (buildingType == 12)
				upgrades += techFlags[36] + techFlags[40] + techFlags[43];
			subtractCost(player, 1, buildingType + upgrades);
		}
		if (buildingType != 1 && buildingType != 11 && buildingType != 12 && player == 0)
			techFlags[10 + buildingType] = 0;
		return slot;
	}

	public final void removeBuilding(int player, int index)
	{
		int last = playerStats[player][4] - 1;
		playerStats[player][89]++;
		int slot = index << 2;
		int lastSlot = last << 2;
		int tile = ((buildingSlots[player][slot + 0] >>> 8) & 0x3f) + ((buildingSlots[player][slot + 0] & 0x3f) << 6);
		tileMap[tile] = 0;
		int buildingType = buildingSlots[player][slot + 3] & 0xff;
		if (player == 0)
			techFlags[10 + buildingType] = 1;
		pushQueue(player, 1, buildingType);
		switch (buildingType)
		{
			case 0:
				playerStats[player][9] = -1;
				break;

			case 1:
				int position = buildingSlots[player][slot + 0];
				if (position == playerStats[player][10])
					playerStats[player][10] = -1;
				else
				if (position == playerStats[player][11])
					playerStats[player][11] = -1;
				break;

			case 9:
				if (player == 0)
					showMessage(0, 98, 1);
				else
				if (gameMode != 32 || missionIndex == 0)
					showMessage(0, 98, 0);
				break;

			case 11:
				if ((buildingSlots[player][slot + 2] & 0x40000000) == 0)
					playerStats[player][3] -= 5;
				topBarDirty = true;
				break;

			case 12:
				if ((buildingSlots[player][slot + 2] & 0x40000000) != 0)
					break;
				int towerCount = playerStats[player][48];
				int towerOffset = (buildingSlots[player][slot + 3] >>> 24) & 0xff;
				int lastTowerOffset;
				// move the last building entry into the freed place
				if ((lastTowerOffset = towerCount - 1 << 2) != towerOffset)
				{
					for (int k = 0; k < 4; k++)
						buildingData[player][towerOffset + k] = buildingData[player][lastTowerOffset + k];
					short ownerSlot = buildingData[player][lastTowerOffset + 0];
					int target = buildingData[player][towerOffset + 2] & 0xffff;
					buildingSlots[player][ownerSlot + 3] = towerOffset << 24 | target << 8 | 0xc;
				}
				playerStats[player][48]--;
				break;
		}
		if (slot != lastSlot)
		{
			if ((buildingSlots[player][lastSlot + 3] & 0xff) == 12 && (buildingSlots[player][lastSlot + 2] & 0x40000000) == 0)
				buildingData[player][buildingSlots[player][lastSlot + 3] >>> 24] = (short)slot;
			int lastPosition = buildingSlots[player][lastSlot];
			int lastTile = ((lastPosition >>> 8) & 0x3f) + ((lastPosition & 0x3f) << 6);
			tileMap[lastTile] &= 0xffffff00;
			tileMap[lastTile] |= index;
			buildingSlots[player][slot++] = lastPosition;
			buildingSlots[player][slot++] = buildingSlots[player][++lastSlot];
			buildingSlots[player][lastSlot] = 0;
			buildingSlots[player][slot++] = buildingSlots[player][++lastSlot];
			buildingSlots[player][lastSlot] = 0;
			buildingSlots[player][slot] = buildingSlots[player][++lastSlot];
			buildingSlots[player][lastSlot] = 0;
		} else
		{
			buildingSlots[player][slot++] = 0;
			buildingSlots[player][slot++] = 0;
			buildingSlots[player][slot++] = 0;
			buildingSlots[player][slot] = 0;
		}
		playerStats[player][4]--;
	}

	public final void removeUnit(int player, int index)
	{
		if (player == 0)
			flagAroundUnit(0, index);
		playerStats[player][2]--;
		// After the decrement, lastOffset is the offset of the last unit record (count*8).
		int lastOffset = playerStats[player][2] << 3;
		int pos = index << 3;
		if (player == 0 && lastOffset == 0 && playerStats[0][4] == 0)
			showMessage(0, 98, 1);
		int value;
		int tile = (((value = unitData[player][pos + 0]) >>> 8) & 0x3f) + ((value & 0x3f) << 6);
		tileMap[tile] &= 0xf000;
		value = unitData[player][pos + 3] & 0xff;
		pushQueue(player, 0, value);
		playerStats[player][55] -= playerStats[player][23 + value] + playerStats[player][13 + value];
		if (--value < 0)
			value = 0;
		playerStats[player][57 + value]--;
		// move the last unit into the freed place
		if (pos < lastOffset)
		{
			int movedTile = (((value = unitData[player][lastOffset + 0]) >>> 8) & 0x3f) + ((value & 0x3f) << 6);
			tileMap[movedTile] &= 0xffffff00;
			tileMap[movedTile] |= index;
			for (int l = 0; l < 8; l++)
			{
				unitData[player][pos++] = unitData[player][lastOffset];
				unitData[player][lastOffset++] = 0;
			}

		}
		playerStats[player][87]++;
		if (player == 0)
			topBarDirty = true;
	}

	public final void flagAroundUnit(int player, int unitIndex)
	{
		int pos = unitIndex << 3;
		int tile = (unitData[player][pos + 0] >>> 8) + ((unitData[player][pos + 0] & 0xff) << 6) - 65 & 0xfff;
		for (int j = 0; j < 3; j++)
		{
			for (int i = 0; i < 3; i++)
			{
				if ((tileMap[tile] & 0x1000) == 0)
					tileMap[tile] = (short)(tileMap[tile] & 0x3fff | 0x4000);
				tile = tile + 1 & 0xfff;
			}

			tile = tile + 61 & 0xfff;
		}

	}

	final void clearAroundUnit(int player, int pos)
	{
		pos = (unitData[player][(pos << 3) + 0] >>> 8) + ((unitData[player][(pos << 3) + 0] & 0xff) << 6);
		tileMap[pos - 65 & 0xfff] &= 0x3fff;
		tileMap[pos - 64 & 0xfff] &= 0x3fff;
		tileMap[pos - 63 & 0xfff] &= 0x3fff;
		tileMap[pos - 1 & 0xfff] &= 0x3fff;
		tileMap[pos & 0xfff] &= 0x3fff;
		tileMap[pos + 1 & 0xfff] &= 0x3fff;
		tileMap[pos + 63 & 0xfff] &= 0x3fff;
		tileMap[pos + 64 & 0xfff] &= 0x3fff;
		tileMap[pos + 65 & 0xfff] &= 0x3fff;
	}

	public final void loadMapData(int index)
	{			
		setTileBits(0, 0, 64, 64, -32768);
		byte data[] = ResourceLoader.loadResource(index);
		mapWidth = 64;
		mapHeight = 64;
		int seedHigh = data[0] & 0xff;
		int seedLow = data[1] & 0xff;
		// Two zero seed bytes keep the current random state and set placeStarts.
		if ((seedHigh | seedLow) != 0)
		{
			randomSeedHigh = seedHigh;
			randomSeedLow = seedLow;
		} else
		{
			placeStarts = true;
		}
		int recordCount = 0;
		int offset = 2;
		for (int i = 0; i < 4; i++)
			triggerTimers[i] = 0;

		playerStats[0][0] = data[offset++] & 0xff;
		playerStats[0][5] = data[offset++] & 0xff;
		playerStats[0][6] = data[offset++] & 0xff;
		playerStats[0][7] = data[offset++] & 0xff;
		playerStats[1][5] = data[offset++] & 0xff;
		playerStats[1][6] = data[offset++] & 0xff;
		playerStats[1][7] = data[offset++] & 0xff;
		playerStats[0][8] = -1;
		playerStats[1][8] = -1;
		topBarDirty = true;
		cursorX = data[offset++] & 0xff;
		cursorY = data[offset++] & 0xff;
		updateCursor();
		recordCount = (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
		offset += 2;
		// Java evaluates arguments left to right, so the offset++ calls inside each call read the
		// bytes in file order. Tag 2 is followed by type, player, x, y; tag 1 by type, player, x,
		// y, arg. An unknown tag uses up only its own byte.
		for (int j = 0; j < recordCount; j++)
		{
			int tag = data[offset++];
			int entityType = 0;
			// the record's type byte comes before its player byte
			switch (tag)
			{
				default:
					break;

				case 2:
					entityType = data[offset++] & 0xff;
					addUnit(data[offset++] & 0xff, entityType, data[offset++] & 0xff, data[offset++] & 0xff, false);
					break;

				case 1:
					entityType = data[offset++] & 0xff;
					addBuilding(data[offset++] & 0xff, entityType, data[offset++] & 0xff, data[offset++] & 0xff, data[offset++] & 0xff, false);
					break;

				case 3:
					setTileType(768 | data[offset++], data[offset++] & 0xff, data[offset++] & 0xff, 31);
					break;
			}
		}

		setTileBits(64, 0, 0, 64, 768);
		setTileBits(0, 64, 64, 0, 768);
		clearTileFlag(64, 0, 0, 64);
		clearTileFlag(0, 64, 64, 0);
	}

	// pseudo-random step over the two static seed values
	static final int nextRandom()
	{
		randomSeedLow += randomSeedHigh;
		randomSeedLow += (randomSeedHigh & 0xff) >> 2;
		randomSeedHigh ^= randomSeedLow;
		randomSeedHigh += (randomSeedLow & 0xff) >> 1;
		return randomSeedLow & 0xff;
	}

	final void updateUnits()
	{
		int frameStep = frameTick & 8;
		for (int player = 0; player < 2; player++)
		{
			int base = 0;
			for (int unit = 0; unit < playerStats[player][2]; base += 8, unit++)
			{
				int state;
				switch (state = unitData[player][base + 7] & 0xf)
				{
					case 0:
						if (frameStep != 0 && unitData[player][base + 0] == unitData[player][base + 2] && (unitData[player][base + 4] & 0xff) < 255)
							unitData[player][base + 4]++;
						// fall through

					case 3:
						decayCooldown(player, base);
						break;

					case 2:
						int gatherTicks = unitData[player][base + 7] >>> 8;
						if (--gatherTicks == 0)
						{
							unitData[player][base + 2] = (short)findDropOff(player, unitData[player][base + 0], unitData[player][base + 7]);
							unitData[player][base + 7] &= 0xf0;
							unitData[player][base + 7] |= 3;
							int resourceTile = (unitData[player][base + 5] >>> 8) | (unitData[player][base + 5] & 0xff) << 6;
							int amount = (tileMap[resourceTile] & 0x7c) >> 2;
							if (--amount != 0 && (tileMap[resourceTile] & 0x300) == 768)
							{
								tileMap[resourceTile] &= 0xff83;
								tileMap[resourceTile] |= amount << 2;
								tileMap[resourceTile] |= 0x80;
							} else
							{
								if ((tileMap[resourceTile] & 0x300) == 768)
									tileMap[resourceTile] &= 0xf000;
								// look for a neighbouring tile of the same kind
								for (int direction = 0; direction < 8; direction++)
								{
									int xx = unitData[player][base + 5] >>> 8;
									int yy = unitData[player][base + 5] & 0xff;
									int newx = xx + directionOffsets[direction << 1];
									int newy = yy + directionOffsets[(direction << 1) + 1];
									if (((newx | newy) & 0xffffffc0) == 0)
									{
										int newi = newx + (newy << 6);
										if ((tileMap[newi] & 0x300) == 768 && ((unitData[player][base + 7] & 0xf0) >> 4) == (tileMap[newi] & 3))
										{
											unitData[player][base + 5] = (short)(newx << 8 | newy);
											direction = 10;
										}
									}
								}

							}
						} else
						{
							unitData[player][base + 7] &= 0xff;
							unitData[player][base + 7] |= (gatherTicks << 8);
						}
						break;

					case 1:
						int ticks = unitData[player][base + 7] & 0x7f00;
						ticks += 256;
						int target = (unitData[player][base + 5] >>> 8) + ((unitData[player][base + 5] & 0xff) << 6);
						int owner;
						if ((owner = (tileMap[target] & 3072) >> 10) != player && (tileMap[target] & 0xfff) != 0)
						{
							boolean attackDue = false;
							switch (unitData[player][base + 3] & 0xff)
							{
								default:
									if (ticks >= 0x800)
										attackDue = true;
									break;

								case 4:
								case 8:
									if (ticks >= 3840)
										attackDue = true;
									break;
							}
							if (attackDue)
							{
								unitData[player][base + 7] &= 0xff;
								strikeTile(player, base, target, owner);
								break;
							}
							unitData[player][base + 7] &= 0xff;
							unitData[player][base + 7] += ticks & 0x7f00;
							break;
						}
						unitData[player][base + 7] = 0;
						break;

					case 4:
						ticks = unitData[player][base + 7] & 0x7f00;
						ticks += 256;
						repairBuilding(player, base);
						unitData[player][base + 7] &= 0xff;
						unitData[player][base + 7] |= ticks;
						break;
				}
			}

		}
	}

	final void decayCooldown(int player, int base)
	{
		if ((unitData[player][base + 6] & 0xf00) != 0)
		{
			int step = 0;
			switch (unitData[player][base + 3] & 0xff)
			{
				case 0:
				case 1:
					step = 512;
					break;

				case 4:
					step = 768;
					break;

				case 8:
					step = 256;
					break;

				case 2:
					step = 768;
					break;

				case 6:
				case 5:
				case 3:
					step = 1024;
					break;

				case 7:
					step = 256;
					break;

				case 9:
					step = 1536;
					break;

				default:
					return;
			}
			int old = unitData[player][base + 6];
			unitData[player][base + 6] = (short)(((old - step) & 0xf00) | (old & 0xff));
			// the countdown wrapped below zero
			if (old < unitData[player][base + 6])
			{
				unitData[player][base + 6] &= 0xff;
				return;
			}
		} else
		{
			if (unitData[player][base + 0] == unitData[player][base + 2])
				return;
			int unit = base >> 3;
			if (player == 0)
			{
				flagAroundUnit(0, unit);
				if (stepPath(0, unit))
					updateDirection(0, unit);
				clearAroundUnit(0, unit);
			} else
			{
				if (stepPath(player, unit))
					updateDirection(player, unit);
			}
			return;
		}
	}

	final void setCircleFlag(int cx, int cy, int radius)
	{
		int f = 3 - (radius << 1);
		int x = 0;
		int y = radius;
		int flag = 0x1000;
		for (; x <= y; x++)
		{
			for (int mx = 0; mx < x << 1; mx++)
			{
				tileMap[cx - x + mx + (cy + y << 6) & 0xfff] &= 0xfff;
				tileMap[cx - x + mx + (cy + y << 6) & 0xfff] |= flag;
				tileMap[cx - x + mx + (cy - y << 6) & 0xfff] &= 0xfff;
				tileMap[cx - x + mx + (cy - y << 6) & 0xfff] |= flag;
			}

			for (int i = 0; i < y << 1; i++)
			{
				tileMap[cx - y + i + (cy + x << 6) & 0xfff] &= 0x1fff;
				tileMap[cx - y + i + (cy + x << 6) & 0xfff] |= flag;
				tileMap[cx - y + i + (cy - x << 6) & 0xfff] &= 0x1fff;
				tileMap[cx - y + i + (cy - x << 6) & 0xfff] |= flag;
			}

			if (f < 0)
			{
				f += (x << 1) + 3;
				continue;
			}
			f += ((x - y) << 1) + 10;
			y--;
		}

	}

	final void setTileBits(int x, int y, int w, int h, int value)
	{
		for (short bits = (short)value; h-- > 0;)
		{
			int columnsLeft = w;
			int rowOffset = h + y << 6;
			int column = x;
			while (columnsLeft-- > 0)
				tileMap[column++ + rowOffset & 0xfff] |= bits;
		}

	}

	final void clearTileFlag(int x, int y, int w, int h)
	{
		while (h-- > 0)
		{
			int columnsLeft = w;
			int rowOffset = h + y << 6;
			int column = x;
			while (columnsLeft-- > 0)
			{
				tileMap[column + rowOffset & 0xfff] &= 0xfff;
				tileMap[column++ + rowOffset & 0xfff] |= 0x1000;
			}
		}

	}

    /**
     * Advances construction, research and training for every entity of both players, one step per
     * call. buildingSlots holds 4 ints per entity: [0] the packed position x << 8 | y, [2] the
     * state, and [3] the type in its low byte.
     */
    final void updateBuildings() {
        for (int player = 0; player < 2; player++) {
            units:
            for (int index = 0, offset = 0; index < playerStats[player][4]; index++, offset += 4) {
                int state = buildingSlots[player][offset + 2];
                if ((state & 0x40000000) != 0) {
                    // building under construction
                    state += 8;
                    int type = buildingSlots[player][offset + 3] & 0xff;
                    if ((state & 0xffff) >= 255) {
                        buildingSlots[player][offset + 2] = 255;
                        if (player == 0) {
                            messageTimer = 20;
                            TextTable table = new TextTable(69);
                            int textIndex = type;
                            if (type == 12) {
                                textIndex += techFlags[36];
                                textIndex += techFlags[40];
                                textIndex += techFlags[43];
                            }
                            messageLine2 = table.getText(textIndex);
                            messageLine1 = table.getText(16);
                            if (helpEnabled && countEntities(0, type, true) == 1) {
                                showMessage(0, 70, type);
                            }
                        }
                        switch (type) {
                            case 9:
                                playerStats[player][3] += 5;
                                if (player == 0) {
                                    topBarDirty = true;
                                }
                                break;
                            case 5:
                                playerStats[player][56] += playerStats[player][56] >> 1;
                                break;
                            case 10:
                                if (player == 0) {
                                    techFlags[2] = 1;
                                }
                                break;
                            case 3:
                                if (player == 0) {
                                    techFlags[9] = 1;
                                }
                                break;
                            case 2:
                                if (player == 0) {
                                    techFlags[7] = 1;
                                }
                                break;
                            case 7:
                                if (player == 0) {
                                    techFlags[4] = 1;
                                }
                                break;
                            case 8:
                                if (player == 0) {
                                    if (playerStats[0][0] < 2) {
                                        techFlags[5] = 1;
                                    } else {
                                        techFlags[6] = 1;
                                    }
                                }
                                break;
                            case 1:
                                if (playerStats[player][10] == -1) {
                                    playerStats[player][10] = buildingSlots[player][offset + 0];
                                    break;
                                }
                                if (playerStats[player][11] == -1) {
                                    playerStats[player][11] = buildingSlots[player][offset + 0];
                                }
                                if (player == 0) {
                                    techFlags[10 + type] = 0;
                                }
                                break;
                            case 11:
                                if (player == 0) {
                                    techFlags[0] = 1;
                                    topBarDirty = true;
                                }
                                playerStats[player][3] += 5;
                                break;
                            case 12: {
                                playerStats[player][55] += playerStats[player][45] + playerStats[player][46];
                                int slot = playerStats[player][48] << 2;
                                buildingData[player][slot + 0] = (short) offset;
                                buildingData[player][slot + 1] = 1000;
                                buildingData[player][slot + 3] = 0;
                                playerStats[player][48]++;
                                buildingSlots[player][offset + 3] &= 0xffffff;
                                buildingSlots[player][offset + 3] |= slot << 24;
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        buildingSlots[player][offset + 2] += 8;
                    }
                } else if ((state & 0xff0000) != 0) {
                    if ((state & 0x20000000) != 0) {
                        // research in progress
                        if ((state & 0xff00) + 2048 >= 65280) {
                            if (player == 0) {
                                int upgrade = -1;
                                switch (buildingSlots[0][offset + 3] & 0xff) {
                                    case 0:
                                        if (techFlags[26] == 0) {
                                            upgrade = 3;
                                            playerStats[0][50] += 5;
                                        } else if (techFlags[24] == 0) {
                                            upgrade = 1;
                                            playerStats[0][50] += 5;
                                        }
                                        break;
                                    case 4:
                                        if (techFlags[37] == 0) {
                                            upgrade = 14;
                                            for (int stat = 0; stat < 13; stat++) {
                                                playerStats[0][33 + stat]++;
                                            }
                                        } else if (techFlags[34] == 0) {
                                            upgrade = 11;
                                            playerStats[0][42]++;
                                            playerStats[0][45]++;
                                        } else if (techFlags[33] == 0) {
                                            upgrade = 10;
                                            for (int stat = 0; stat < 13; stat++) {
                                                playerStats[0][33 + stat]++;
                                            }
                                        } else if (techFlags[35] == 0) {
                                            upgrade = 12;
                                            playerStats[0][42]++;
                                            playerStats[0][45]++;
                                        }
                                        break;
                                    case 6:
                                        if (techFlags[27] == 0) {
                                            upgrade = 4;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][13 + stat]++;
                                            }
                                        } else if (techFlags[31] == 0) {
                                            upgrade = 8;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][23 + stat]++;
                                            }
                                        } else if (techFlags[30] == 0) {
                                            upgrade = 7;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][13 + stat]++;
                                            }
                                        } else if (techFlags[25] == 0) {
                                            upgrade = 2;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][23 + stat]++;
                                            }
                                        } else if (techFlags[23] == 0) {
                                            upgrade = 0;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][13 + stat]++;
                                            }
                                        } else if (techFlags[38] == 0) {
                                            upgrade = 15;
                                            techFlags[8] = 1;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][23 + stat]++;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (techFlags[28] == 0) {
                                            upgrade = 5;
                                            playerStats[0][51] += 3;
                                        } else {
                                            if (techFlags[32] == 0) {
                                                upgrade = 9;
                                                playerStats[0][52] += 3;
                                            } else if (techFlags[42] == 0) {
                                                upgrade = 19;
                                                playerStats[0][51] += 3;
                                            } else if (techFlags[41] == 0) {
                                                upgrade = 18;
                                                playerStats[0][52] += 3;
                                            }
                                        }
                                        break;
                                    case 5:
                                        upgrade = 6;
                                        playerStats[0][56] += playerStats[0][56] >> 1;
                                        break;
                                    case 9:
                                        playerStats[0][0]++;
                                        if (playerStats[0][0] == 1) {
                                            techFlags[3 + 12] = 1;
                                            techFlags[4 + 12] = 1;
                                            techFlags[5 + 12] = 1;
                                            techFlags[6 + 12] = 1;
                                            techFlags[2] = 0;
                                            techFlags[3] = 1;
                                            moveQueuedUnits(2, 3);
                                        } else if (playerStats[0][0] == 2) {
                                            techFlags[0 + 12] = 1;
                                            techFlags[2 + 12] = 1;
                                            techFlags[1 + 12] = 1;
                                            techFlags[6] = techFlags[5];
                                            techFlags[5] = 0;
                                            moveQueuedUnits(5, 6);
                                        }
                                        topBarDirty = true;
                                        showMessage(0, 62, playerStats[0][0] - 1);
                                        break;
                                    case 12:
                                        if (techFlags[36] == 0) {
                                            upgrade = 13;
                                            playerStats[0][47] = 0;
                                            playerStats[0][46] = 2;
                                            playerStats[0][45] = 15;
                                            playerStats[0][12] = 25;
                                            playerStats[1][12] = 25;
                                        } else if (techFlags[40] == 0) {
                                            upgrade = 17;
                                            playerStats[0][47] = 3;
                                            playerStats[0][46] = 3;
                                            playerStats[0][45] = 20;
                                            playerStats[0][12] = 36;
                                            playerStats[1][12] = 36;
                                        } else if (techFlags[43] == 0) {
                                            upgrade = 20;
                                            playerStats[0][47] = 2;
                                            playerStats[0][46] = 4;
                                            playerStats[0][45] = 25;
                                            playerStats[0][12] = 36;
                                            playerStats[1][12] = 36;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (upgrade >= 0) {
                                    techFlags[23 + upgrade] = 1;
                                    messageTimer = 20;
                                    TextTable table = new TextTable(68);
                                    messageLine2 = table.getText(24);
                                    messageLine1 = table.getText(upgrade);
                                }
                                markTopBarDirty(8);
                            }
                            buildingSlots[player][offset + 2] &= 0xff;
                        } else {
                            buildingSlots[player][offset + 2] += 2048;
                        }
                    } else {
                        // unit training in progress
                        int rate = playerStats[player][56];
                        if ((state & 0xff00) + rate < 65280) {
                            buildingSlots[player][offset + 2] += rate;
                        } else {
                            int unitType = 0;
                            switch (buildingSlots[player][offset + 3] & 0xff) {
                                case 2:
                                    unitType = 7;
                                    break;
                                case 3:
                                    unitType = 9;
                                    break;
                                case 6:
                                    unitType = 8;
                                    break;
                                case 7:
                                    unitType = 4;
                                    break;
                                case 8:
                                    if (playerStats[0][0] < 2) {
                                        unitType = 5;
                                    } else {
                                        unitType = 6;
                                    }
                                    break;
                                case 10:
                                    if (playerStats[0][0] == 0) {
                                        unitType = 2;
                                    } else {
                                        unitType = 3;
                                    }
                                    break;
                                case 11:
                                    unitType = 1;
                                    if ((frameTick & 1) != 0) {
                                        unitType = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (canAfford(player, 0, unitType)) {
                                // search the tiles around the building for a free spot
                                int baseX = buildingSlots[player][offset + 0] >>> 8;
                                int baseY = buildingSlots[player][offset + 0] & 0xff;
                                int tileX = baseX + 1;
                                int tileY = baseY + 1;
                                int step = 0;
                                int direction = 1;
                                int attempts = 0;
                                int radius = 1;
                                do {
                                    if ((tileMap[tileX + (tileY << 6) & 0xfff] & 0xfff) == 0 && ((tileX | tileY) & ~0x3f) == 0) {
                                        int remaining = (state & 0xff0000) - 65536;
                                        if (player == 0) {
                                            messageTimer = 20;
                                            TextTable table = new TextTable(66);
                                            messageLine2 = table.getText(unitType);
                                            messageLine1 = table.getText(10);
                                        }
                                        if (addUnit(player, unitType, tileX, tileY, true)) {
                                            playerStats[player][49]--;
                                            if (--unitType < 0) {
                                                unitType = 0;
                                            }
                                            playerStats[player][66 + unitType]--;
                                            if (remaining == 0) {
                                                buildingSlots[player][offset + 2] &= ~0xffff00;
                                            } else {
                                                buildingSlots[player][offset + 2] &= ~0xffff00;
                                                buildingSlots[player][offset + 2] |= remaining;
                                            }
                                        } else {
                                            buildingSlots[player][offset + 2] &= ~0xffff00;
                                            buildingSlots[player][offset + 2] &= ~0xff0000;
                                        }
                                        if (player == 0) {
                                            markTopBarDirty(8);
                                        }
                                        continue units;
                                    }
                                    if (++step > 8) {
                                        radius++;
                                        step = 0;
                                        direction = 1;
                                    }
                                    int dirOffset = direction << 1 & 0xf;
                                    tileX = baseX + directionOffsets[dirOffset] * radius;
                                    tileY = baseY + directionOffsets[dirOffset + 1] * radius;
                                    direction = (direction + 1) % 7;
                                } while (attempts++ < 64);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Variant 3 draws nothing. Each unit type has 8 bytes starting at offset 10, two per frame, and
     * its height at unitSpriteData[unitType]. For example, unit type 2 frame 1 reads bytes 28 and
     * 29. The image number is 22 + unitType.
     */
    final void drawUnitSprite(Graphics graphics, int unitType, int x, int y, int frame, int transform, int variant) {
        if (variant == 3) {
            return;
        }
        byte height = unitSpriteData[unitType];
        int frameOffset = (unitType << 3) + (10 + (frame << 1));
        drawClippedSprite(graphics, 22 + unitType, x, y, unitSpriteData[frameOffset++], 0, unitSpriteData[frameOffset], height, transform, variant);
    }

    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    final void drawIsometricMap(Graphics graphics) {
        int cursorColor = 0xff0000;
        if (cursorMode == 1) {
            cursorColor = 0x00ff00;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int rows = visibleRows;
        int tx = scrollX + (scrollY << 1);
        int ty = (scrollY << 1) - scrollX;
        int cx = -(tx & 0x1f) + (ty & 0x1f);
        int cy = (tx & 0x1f) + (ty & 0x1f) >> 1;
        int rowX = cx - 32;
        int rowY = 2 - cy;
        int tileX = tx >> 5;
        int tileY = ty >> 5;
        int rowOffset = 32;
        int startY = rowY;
        int startTileX = tileX;
        int startTileY = tileY;
        cursorScreenX = -64;
        cursorScreenY = -64;
        // ground layer
        while (rows-- > 0) {
            int x0 = rowX - rowOffset;
            int col = visibleColumns;
            while (col-- > 0) {
                if (((tileX | tileY) & ~0x3f) == 0) {
                    int idx = tileX + (tileY << 6);
                    if (idx == cursorIndex) {
                        cursorScreenX = x0;
                        cursorScreenY = rowY;
                    }
                    if ((tileMap[idx] & 0xfff) == 768) {
                        drawSprite(graphics, 0, x0, rowY, 0);
                    } else {
                        switch (tileMap[idx] & 0xf000) {
                            case 0:
                            case 0x1000:
                                drawSprite(graphics, 4, x0, rowY, 0);
                                break;
                            case 0x4000:
                                drawSprite(graphics, 5, x0, rowY, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    drawSprite(graphics, 0, x0, rowY, 0);
                }
                x0 += 64;
                tileX++;
                tileY--;
            }
            if (rowOffset == 0) {
                rowOffset ^= 0x20;
                tileX -= visibleColumns;
                tileY += visibleColumns + 1;
            } else {
                rowOffset = 0;
                tileX -= visibleColumns - 1;
                tileY += visibleColumns;
            }
            rowY += 16;
        }
        // This is the upper half of the cursor diamond, drawn before objects so they cover it.
        // Each line is drawn twice 1 px apart for thickness. With cursorMode 1 it is green and
        // shown only on tiles with the sign bit clear.
        if (cursorIndex >= 0 && (cursorMode != 1 || tileMap[cursorIndex] >= 0)) {
            graphics.setColor(cursorColor);
            graphics.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
            graphics.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
            cursorScreenX++;
            graphics.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
            graphics.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
            cursorScreenX--;
        }
        if (diamondFrames > 0) {
            drawCursorDiamond(graphics);
        }

        // object layer
        int y = startY;
        tileX = startTileX;
        tileY = startTileY;
        int objectRowOffset = 32;
        rows = visibleRows;
        while (rows-- > 0) {
            int x0 = rowX - objectRowOffset;
            int col = visibleColumns;
            while (col-- > 0) {
                if (((tileX | tileY) & ~0x3f) == 0) {
                    int idx = tileX + (tileY << 6);
                    short tile = tileMap[idx];
                    int type = tile & 0x300;
                    if (tile > 0) {
                        switch (type) {
                            case 0x100:
                                drawBuildingTile(graphics, x0, y, idx);
                                break;
                            case 0x200:
                                drawUnitTile(graphics, x0, y, idx);
                                break;
                            case 0x300:
                                if ((tileMap[idx] & 3) != 0) {
                                    drawResourceTile(graphics, x0, y, idx);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (type) {
                            case 0x200: {
                                int pid = (tile & 0xc00) >> 10;
                                int uid = tile & 0xff;
                                if ((unitData[pid][(uid << 3) + 7] & 0xff) == 1) {
                                    flagAroundUnit(pid, uid);
                                    drawUnitTile(graphics, x0, y, idx);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (idx == cursorIndex && (cursorMode != 1 || tileMap[cursorIndex] >= 0)) {
                        graphics.setColor(cursorColor);
                        graphics.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY + 16);
                        graphics.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY + 16);
                        cursorScreenX++;
                        graphics.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY + 16);
                        graphics.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY + 16);
                        cursorScreenX--;
                    }
                }
                x0 += 64;
                tileX++;
                tileY--;
            }
            if (objectRowOffset == 0) {
                objectRowOffset ^= 0x20;
                tileX -= visibleColumns;
                tileY += visibleColumns + 1;
            } else {
                objectRowOffset = 0;
                tileX -= visibleColumns - 1;
                tileY += visibleColumns;
            }
            y += 16;
        }

        if (isValidPoint(pressX, pressY) && (pointerX != pressX || pointerY != pressY)) {
            int px = min(pointerX, pressX);
            int py = min(pointerY, pressY);
            int pw = (pointerX - pressX >= 0) ? (pointerX - pressX) : (-(pointerX - pressX));
            int ph = (pointerY - pressY >= 0) ? (pointerY - pressY) : (-(pointerY - pressY));
            graphics.setColor(0);
            graphics.drawRect(px + 1, py + 1, pw, ph);
            graphics.setColor(0xffffff);
            graphics.drawRect(px, py, pw, ph);
        }
    }

    final void drawResourceTile(Graphics graphics, int x, int y, int idx) {
        int sprite = tileMap[idx] & 3;
        if ((tileMap[idx] & 0x4000) != 0) {
            drawSprite(graphics, sprite, x, y, 2);
        } else {
            drawSprite(graphics, sprite, x, y, 0);
        }
        if ((tileMap[idx] & 0x80) != 0) {
            x -= 8;
            y -= 4;
            graphics.setColor(0);
            graphics.fillRect(x, y, 18, 4);
            graphics.setColor(0xdcdcdc);
            graphics.fillRect(x - 1, y - 1, 18, 4);
            int fillWidth = ((tileMap[idx] & 0x7c) >> 2) + 1 >> 1;
            graphics.setColor(0x00ff00);
            graphics.fillRect(x, y, fillWidth, 2);
            graphics.setColor(0xff0000);
            graphics.fillRect(x + fillWidth, y, 16 - fillWidth, 2);
        }
    }

    /**
     * Draws a building from its tileMap entry: the low byte is the building number (4 ints each in
     * buildingSlots) and bits 10-11 are the owner.
     */
    final void drawBuildingTile(Graphics graphics, int x, int y, int idx) {
        short tile = tileMap[idx];
        int offset = (tile & 0xff) << 2;
        int pid = (tile & 0xc00) >> 10;
        int state = buildingSlots[pid][offset + 2];
        int typeInfo = buildingSlots[pid][offset + 3];
        int age = playerStats[pid][0];
        int palette = pid;
        int sprite;
        if (typeInfo >= 12) {
            int level = 0;
            level += techFlags[36];
            level += techFlags[40];
            level += techFlags[43];
            sprite = iconIndexes[((typeInfo & 0xff) << 2) + level] + 33;
        } else {
            sprite = iconIndexes[((typeInfo & 0xff) << 2) + age] + 33;
        }
        if ((state & 0x40000000) != 0) {
            sprite = 32;
            int progress = state & 0xffff;
            if (progress >= 255) {
                buildingSlots[pid][offset + 2] = 255;
            } else {
                buildingSlots[pid][offset + 2] = state & ~0xff | progress;
            }
        }
        if ((state & 0x10000000) != 0) {
            buildingSlots[pid][offset + 2] &= ~0x10000000;
            palette = 3;
        }
        if ((typeInfo & ~0xff) != 0 && sprite != 32) {
            // tower shooting at a target
            int slot = typeInfo >>> 24;
            short target = buildingData[pid][slot + 2];
            int targetX = target >>> 8;
            int targetY = target & 0xff;
            int dX = targetX - (buildingSlots[pid][offset + 0] >>> 8);
            int dY = targetY - (buildingSlots[pid][offset + 0] & 0xff);
            int isoX = (dX - dY) * 26;
            int isoY = (dX + dY) * 12;
            int projectileStyle = playerStats[pid][47];
            if (isoY >= -10) {
                drawSprite(graphics, sprite, x, y, palette);
                drawProjectile(graphics, x, y - 32, x + isoX, y + isoY, buildingData[pid][slot + 3], projectileStyle);
            } else {
                drawProjectile(graphics, x, y - 32, x + isoX, y + isoY, buildingData[pid][slot + 3], projectileStyle);
                drawSprite(graphics, sprite, x, y, palette);
            }
        } else {
            if ((tileMap[idx] & 0x4000) != 0) {
                palette = 2;
            }
            drawSprite(graphics, sprite, x, y, palette);
        }
        if ((state & ~0xffff) != 0 || (state & 0x80000000) != 0) {
            int barY = y - iconOffsets[(sprite << 1) + 1];
            x -= 16;
            barY -= 5;
            graphics.setColor(0);
            graphics.fillRect(x, barY, 34, 4);
            graphics.setColor(0xdcdcdc);
            graphics.fillRect(x - 1, barY - 1, 34, 4);
            int fill;
            if ((state & 0xff0000) == 0) {
                fill = (state & 0xff) + 1;
                graphics.setColor(0x00ff00);
            } else {
                fill = ((state & 0xff00) >> 8) + 1;
                if ((state & 0x20000000) == 0) {
                    String countText = new StringBuffer().append(state >> 16 & 0xff).toString();
                    graphics.drawString(countText, x - measureText(countText) - 4, barY - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0x0000ff);
                } else {
                    graphics.setColor(0xff00ff);
                }
            }
            int fillWidth = fill >> 3;
            graphics.fillRect(x, barY, fillWidth, 2);
            if ((state & 0xff0000) == 0) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0x8080ff);
            }
            graphics.fillRect(x + fillWidth, barY, 32 - fillWidth, 2);
        }
    }

  final void drawUnitTile(Graphics graphics, int baseX, int baseY, int tileIndex) {
    short tile;
    // The low byte of the tile is the unit index; each unit has 8 shorts in unitData. Bits 10-11
    // select the owner.
    int slot = ((tile = this.tileMap[tileIndex]) & 0xFF) << 3;
    int owner = (tile & 0xC00) >> 10;
    int unitType = this.unitData[owner][slot + 3] & 0xFF;
    int palette = owner;
    int actionKind = this.unitData[owner][slot + 7] & 0xF;

    // For owners other than 0, a tile with bit 0x4000 set is not drawn unless its unit's action
    // kind is 1.
    if ((owner != 0) && ((tile & 0x4000) != 0) && (actionKind != 1)) {
      return;
    }

    int effectType = 0;
    int offsetScale = 0;
    int actionTicks = this.unitData[owner][slot + 7] >>> 8 & 0xFF;
    switch (actionKind) {
    case 0:
    case 3:
      offsetScale = (this.unitData[owner][slot + 6] & 0xFF00) >> 8;
      break;
    case 1:
      if ((unitType == 4) || (unitType == 8)) {
        effectType = 3;
      } else {
        offsetScale = -Math.abs(
          GameContext.sinFixed((actionTicks & 0x7) << 7) >> 14);
        effectType = 4;
      }

      break;
    case 2:
      offsetScale = -Math.abs(
        GameContext.sinFixed((actionTicks & 0x7) << 7) >> 14);
      effectType = 2;
      break;
    case 4:
      offsetScale = -Math.abs(
        GameContext.sinFixed((actionTicks & 0x7) << 7) >> 14);
      effectType = 1;
      break;
    default:
      break;
    }

    int dirIndex = ((this.unitData[owner][slot + 6] & 0xFF) << 1) + 80;

    int unitFrame = 0;
    if (offsetScale != 0) {
      // With a nonzero offset the sprite frame alternates every tick. When unitFrame stays 0, the
      // unit is drawn before the effect sprite; otherwise it is drawn after.
      unitFrame = this.frameTick & 0x1;
    }
    int dx = offsetScale * this.directionOffsets[(dirIndex++)];
    int dy = offsetScale * this.directionOffsets[dirIndex];
    int transform = 0;

    if ((this.unitData[owner][slot + 4] & 0x4000) != 0) {
      transform = 2;
    }
    if ((this.unitData[owner][slot + 4] & 0x2000) != 0) {
      unitFrame += 2;
    }
    if ((this.unitData[owner][slot + 4] & 0x1000) != 0) {
      // Bit 0x1000 moves the unit to palette 3 for one frame only; drawing clears it.
      palette = 3;
      this.unitData[owner][slot + 4] &= 0xEFFF;
    }

    switch (effectType) {
    case 0:
      drawUnitSprite(graphics, unitType, baseX + dx, baseY + dy, unitFrame, transform, palette);
      break;
    case 1:
    case 2:
    case 4:
      if (unitFrame == 0) {
        drawUnitSprite(graphics, unitType, baseX + dx, 
          baseY + dy, 
          unitFrame, 
          transform, 
          palette);
      }

      int frame;
      if ((frame = (actionTicks + 2 & 0x7)) < 4) {
        int offset = 12 * this.directionOffsets[(dirIndex--)];
        drawSprite(graphics, effectType, baseX - 12 * 
          this.directionOffsets[dirIndex] - 8, 
          baseY - offset - 8, 
          frame, 
          transform);
      }

      if (unitFrame != 0)
      {
        drawUnitSprite(graphics, unitType, baseX + dx, 
          baseY + dy, 
          unitFrame, 
          transform, 
          palette);
      }

      break;
    case 3:
      if (unitFrame == 0) {
        drawUnitSprite(graphics, unitType, baseX + dx, 
          baseY + dy, 
          unitFrame, 
          transform, 
          palette);
      }

      int targetX = this.unitData[owner][slot + 5] >>> 8;
      int targetY = this.unitData[owner][slot + 5] & 0xFF;
      int dxTile = targetX - (this.unitData[owner][slot + 0] >>> 8);
      int dyTile = targetY - (this.unitData[owner][slot + 0] & 0xFF);
      int isoX = (dxTile - dyTile) * 26;
      int isoY = (dxTile + dyTile) * 12;
      if (unitType == 4) {
        drawUnitLine(graphics, baseX, baseY - 4, 
          baseX + isoX, baseY + isoY, 
          actionTicks, 1);
      }
      else {
        drawUnitLine(graphics, baseX, baseY - 4, 
          baseX + isoX, baseY + isoY, 
          actionTicks, 0);
      }

      if (unitFrame != 0)
      {
        drawUnitSprite(graphics, unitType, baseX + dx, 
          baseY + dy, 
          unitFrame, 
          transform, 
          palette);
      }

      break;
    default:
      break;
    }

    short statusWord = this.unitData[owner][(slot + 4)];
    int barX = baseX + dx;
    int barY = baseY + (dy - 5) - ((this.unitSpriteData[unitType] >> 1) + 5);

    int markType = 0;
    switch (this.unitData[owner][(slot + 7)] & 0xF) {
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
      drawClippedSprite(graphics, 9, barX - 20, barY - 9, 0, markType, 16, 16, 0, 0);

      barX += 9;
    }

    int hp = statusWord & 0xFF;

    int bgColor = 16777215;
    if ((hp < 255) || ((statusWord & 0x8000) != 0)) {
      barX -= 9;
      int barColor;
      if ((statusWord & 0x8000) != 0) {
        graphics.setColor(0);
        graphics.fillRect(barX, barY, 18, 4);
        if (this.selectionOffset == -1) {
          bgColor = 0;
        }
        graphics.setColor(bgColor);
        graphics.fillRect(barX - 1, barY - 1, 18, 4);

        if (this.selectionType == -1) {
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

      int filled = (hp >> 4) + 1;
      graphics.setColor(barColor);
      graphics.fillRect(barX, barY, filled, 2);
      graphics.setColor(16711680);
      graphics.fillRect(barX + filled, barY, 16 - filled, 2);
    }
  }

  final boolean stepPath(int player, int unitIndex)
  {
    System.out.println("[DEBUG] pathFinding next step");
    int base = unitIndex << 3;
    short cur = this.unitData[player][(base)];
    short dest;
    if ((dest = this.unitData[player][(base + 2)]) == cur) {
      return false;
    }
    short prev = this.unitData[player][(base + 1)];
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
    int err = this.unitData[player][(base + 3)] >> 8;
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
    this.unitData[player][base + 3] &= 0xFF;
    this.unitData[player][base + 3] |= errNew << 8;

    int nextPos = (curX << 8) + curY;
    if (((this.tileMap[(curX + (curY << 6))] & 0xFFF) != 0) || (nextPos == prev))
    {
      this.unitData[player][base + 3] &= 0xFF;

      if (nextPos == this.unitData[player][(base + 2)]) {
        short oldCur = this.unitData[player][(base)];
        this.unitData[player][(base + 1)] = oldCur;
        this.unitData[player][(base)] = ((short)nextPos);
        updateDirection(player, 
          (base >> 3));
        // Clears the high byte that updateDirection just set to 0xF, so drawUnitTile applies no
        // movement offset for this unit.
        this.unitData[player][base + 6] &= 0xFF;
        this.unitData[player][(base + 2)] = oldCur;
        this.unitData[player][(base)] = oldCur;
        performUnitAction(player, base, curX, curY);
        return false;
      }

      // Blocked: try the alternative directions listed for the current facing
      int dirOffset = ((this.unitData[player][(base + 6)] & 0xFF) << 3) + 16;
      curX = keepX;
      curY = keepY;
      int loopIdx;
      for (loopIdx = 0; loopIdx < 7; loopIdx++) {
        byte dir = this.directionOffsets[(dirOffset++)];
        int candX = curX + this.directionOffsets[dir];
        int candY = curY + this.directionOffsets[(dir + 1)];
        if ((((candX | candY) & 0xFFFFFFC0) == 0) && 
          ((this.tileMap[(candX + (candY << 6))] & 0xFFF) == 0) && (
          ((candX << 8 | candY) != prev))) {
          curX = candX;
          curY = candY;
          this.unitData[player][base + 3] &= 0xFF;
          loopIdx = 10;
        }
      }

      if (loopIdx == 7) {
        this.unitData[player][base + 6] &= 0xFF;
        return false;
      }
    }

    int newX = curX & 0x3F;
    int newY = curY & 0x3F;
    this.tileMap[keepX + (keepY << 6)] &= 0xFFFFF000;
    this.tileMap[(newX + (newY << 6))] = ((short)(this.tileMap[(newX + (newY << 6))] & 0xFFFFF000 | savedTile));
    this.unitData[player][(base + 1)] = this.unitData[player][(base)];
    this.unitData[player][(base)] = ((short)(newX << 8 | newY));

    return true;
  }

  final void updateDirection(int player, int unitIndex) {
    int base = unitIndex << 3;
    int fromX = (this.unitData[player][(base)] & 0xFF00) >>> 8;
    int fromY = this.unitData[player][(base)] & 0xFF;
    int delta = ((this.unitData[player][(base + 1)] & 0xFF00) >>> 8) - fromX << 8 & 0xFF00 | (
      this.unitData[player][(base + 1)] & 0xFF) - fromY & 0xFF;

    int dirCode = 0;
    switch (delta) {
    case 256:
      dirCode = 0;
      this.unitData[player][base + 4] |= 0x2000;
      this.unitData[player][base + 4] &= 0xBFFF;
      break;
    case 257:
      dirCode = 1;
      this.unitData[player][base + 4] |= 0x2000;
      break;
    case 1:
      dirCode = 2;
      this.unitData[player][base + 4] |= 0x2000;
      this.unitData[player][base + 4] |= 0x4000;
      break;
    case 65281:
      dirCode = 3;
      this.unitData[player][base + 4] |= 0x4000;
      break;
    case 65280:
      dirCode = 4;
      this.unitData[player][base + 4] &= 0xDFFF;
      this.unitData[player][base + 4] |= 0x4000;
      break;
    case 65535:
      dirCode = 5;
      this.unitData[player][base + 4] &= 0xDFFF;
      break;
    case 255:
      dirCode = 6;
      this.unitData[player][base + 4] &= 0xDFFF;
      this.unitData[player][base + 4] &= 0xBFFF;
      break;
    case 511:
      dirCode = 7;
      this.unitData[player][base + 4] &= 0xBFFF;
      break;
    default:
      break;
    }

    // Overwrites the whole word, so the high byte becomes 0xF. drawUnitTile reads that byte as the
    // offset scale for action kinds 0 and 3.
    this.unitData[player][(base + 6)] = ((short)(dirCode | 0xF00));
  }

  final void updateFacing(int player, int base, int toX, int toY)
  {
    int fromX = (this.unitData[player][(base)] & 0xFF00) >>> 8;
    int fromY = this.unitData[player][(base)] & 0xFF;
    int dxScaled = (toX - fromX) * 181;
    int dyScaled = (toY - fromY) * 181;
    int diffA = dxScaled - dyScaled;
    int diffB = dyScaled + dxScaled;

    if (diffA > 0) {
      this.unitData[player][base + 4] |= 0x4000;
    }
    else if (diffA < 0) {
      this.unitData[player][base + 4] &= 0xBFFF;
    }

    if (diffB < 0) {
      this.unitData[player][base + 4] |= 0x2000;
    }
    else if (diffB > 0) {
      this.unitData[player][base + 4] &= 0xDFFF;
    }
  }

  final void updateSelection() {
    int skipRest = 0;
    int found = 0;

    int bestIndex = 1000;

    if ((isValidPoint(this.pressX, this.pressY)) && 
      (!isPointInRect(this.pressX, this.pressY, 0, this.screenHeight - 24, this.screenWidth, 24)))
    {

      int startX = this.screenWidth - 111 >> 1;
      int startY;
      // The 111-pixel grid is centred horizontally. Vertically it is centred in the clip height,
      // but never placed above clipTop.
      if ((startY = this.clipBottom - this.clipTop - 111 >> 1) < this.clipTop) {
        startY = this.clipTop;
      }
      if (this.panelGridMode) {
        int slotIdx = 0;

        // 3x3 grid of 37-pixel cells
        for (int row = 0; (row < 3) && (found == 0); row++) {
          for (int col = 0; col < 3; col++) {
            if (isPointInRect(this.pressX, this.pressY, col * 37 + startX, row * 37 + startY, 37, 37)) {
              if (slotIdx < this.panelListSize) {
                bestIndex = slotIdx;
                this.panelHighlight = bestIndex;
                found = 1; clearDrag(); break;
              }
            }
            slotIdx++;
          }
        }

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
      bestIndex = this.panelHighlight - 3;
      skipRest = 1;
      break;
    case 21:
      bestIndex = this.panelHighlight - 1;
      skipRest = 1;
      break;
    case 22:
    case 38:
      found = 1;
      break;
    case 23:
      bestIndex = this.panelHighlight + 1;
      skipRest = 1;
      break;
    case 25:
      bestIndex = this.panelHighlight + 3;
      skipRest = 1;
      break;
    case 47:
      switchScreen(6);
      this.cursorSnapshot = this.cursorIndex;
      return;
    default:
      break;
    }
    int newSel;
    // Masking turns a negative or unset index (1000) into 232..255, which the panelListSize check
    // rejects as long as panelListSize is below that. Choosing the already selected cell confirms
    // it.
    if ((newSel = bestIndex & 0xFF) == this.panelHighlight) {
      found = 1;
    } else if (newSel < this.panelListSize) {
      this.panelHighlight = newSel;
    }

    if (skipRest != 0) {
      return;
    }

    if (this.panelHighlight != this.lastSelected) {
      this.hintTimer = 40;
    }
    this.lastSelected = this.panelHighlight;

    if (found != 0) {
      issueCommand();
      switchScreen(8);
      this.cursorSnapshot = this.cursorIndex;
    }
  }

  final void issueCommand()
  {
    switch (this.actionType) {
    case 0:
      if ((this.playerStats[0][2] + this.playerStats[0][49] < this.playerStats[0][3]) && 
        (canAfford(0, 0, this.panelList[this.lastSelected])))
      {
        queueTraining(0, this.panelList[this.lastSelected]);
      }
      break;
    case 1:
      int buildingType;
      if ((buildingType = this.panelList[this.lastSelected]) > 12) {
        buildingType = 12;
      }
      if (canAfford(0, 1, this.panelList[this.lastSelected])) {
        this.cursorMode = 1;
        this.placementType = buildingType;
        this.diamondSize = this.screenHeight;
        this.diamondFrames = 8;
      }
      break;
    case 2:
      if (canAfford(0, 2, this.panelList[this.lastSelected])) {
        this.buildingSlots[0][this.researchSlot + 2] |= 0x20000000;
        this.buildingSlots[0][this.researchSlot + 2] |= 0x10000;
        this.buildingSlots[0][this.researchSlot + 2] &= ~0xFF00;
        subtractCost(0, 2, this.panelList[this.lastSelected]);
      }
      break;
    default:
      break;
    }
  }

  final boolean isAllowed(int techIndex) {
    if (!this.panelInteractive) {
      return true;
    }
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

  final int queueTraining(int player, int type)
  {
    int buildingType = 0;
    switch (type) {
    case 0:
      buildingType = 11;
      break;
    case 7:
      buildingType = 2;
      break;
    case 4:
      buildingType = 7;
      break;
    case 9:
      buildingType = 3;
      break;
    case 8:
      buildingType = 6;
      break;
    case 5:
    case 6:
      buildingType = 8;
      break;
    case 2:
    case 3:
      buildingType = 10;
      break;
    default:
      break;
    }

    int offset = 0;
    // Entries are 4 ints each. Only the first matching building is used; if it is busy
    // (0x40000000), -1 is returned even if another would be free. Unmapped types search for
    // building type 0.
    for (int n = 0; n < this.playerStats[player][4]; n++) {
      if ((this.buildingSlots[player][(offset + 3)] & 0xFF) == buildingType) {
        if ((this.buildingSlots[player][(offset + 2)] & 0x40000000) != 0) {
          return -1;
        }
        this.buildingSlots[player][(offset + 2)] += 65536;
        this.playerStats[player][49] += 1;
        int typeSlot;
        if ((typeSlot = type - 1) < 0) {
          typeSlot = 0;
        }
        this.playerStats[player][66 + typeSlot]++;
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
      if ((this.buildingSlots[player][(offset + 3)] & 0xFF) == type) {
        if (skipBusy) {
          if ((this.buildingSlots[player][(offset + 2)] & 0x40000000) == 0) {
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

  final void performUnitAction(int player, int base, int tileX, int tileY) {
    System.out.println("[DEBUG] start Action Unit");
    int newAction = 0;
    int tileIdx = tileX + (tileY << 6);

    int owner;
    switch (this.tileMap[tileIdx] & 0x300) {
    case 256:
      if ((owner = (this.tileMap[tileIdx] & 0xC00) >> 10) == player) {
        if ((this.unitData[player][(base + 3)] & 0xFF) > 2) {
          break;
        }
        if ((this.unitData[player][(base + 7)] & 0xF) == 3) {
          // Deliver the carried resource
          int slotIdx = ((this.unitData[player][(base + 7)] & 0xF0) >> 4) - 1;
          newAction = 0;
          this.unitData[player][base + 7] = 0;
          int scale = 256;
          if (player == 1) {
            scale = this.aiIncomeScale;
          }
          // Player 1 income is scaled by aiIncomeScale/256. Example: 10 carried with aiIncomeScale
          // 192 adds 7. With a scale below 256, stat 90 gains nothing.
          this.playerStats[player][5 + slotIdx] += this.playerStats[player][(50 + slotIdx)] * scale >> 8;
          this.playerStats[player][90] += scale >> 8;
          this.topBarDirty = true;
          if (player == 0) {
            this.unitData[player][base + 2] = this.unitData[player][(base + 5)];
            this.unitData[player][base + 3] &= 0xFF;
            break;
          }
          short packedTarget;
          int targetIdx = ((packedTarget = this.unitData[player][(base + 5)]) >>> 8) + ((packedTarget & 0xFF) << 6);

          int targetType;
          // The old target is reused only if its kind and low two bits still match what
          // classifyBalance asks for; otherwise findTile searches from the current position.
          if ((targetType = classifyBalance(player)) == (this.tileMap[targetIdx] & 0x303)) {
            this.unitData[player][base + 2] = this.unitData[player][(base + 5)];
            this.unitData[player][base + 3] &= 0xFF;
            break;
          }

          findTile(this.unitData[player][(base + 0)], targetType); break;
        }

        // Buildings use 4 ints per entry in buildingSlots, while units use 8 shorts in unitData,
        // hence the different shifts.
        int cell = (this.tileMap[tileIdx] & 0xFF) << 2;
        if ((this.buildingSlots[player][(cell + 2)] & 0xFF) >= 255) {
          break;
        }
        newAction = 4;
        this.unitData[player][(base + 7)] = 4;
        this.unitData[player][(base + 5)] = ((short)(tileX << 8 | tileY));
      }
      else {
        newAction = 1;
        this.unitData[player][(base + 7)] = 1;
        int cell = (this.tileMap[tileIdx] & 0xFF) << 2;
        this.unitData[player][(base + 5)] = ((short)(tileX << 8 | tileY));
        this.buildingSlots[owner][cell + 2] |= 0x80000000;
      }
      break;
    case 512:
      if ((owner = (this.tileMap[tileIdx] & 0xC00) >> 10) == player) {
        newAction = 0;
        this.unitData[player][(base + 7)] = 0;
      }
      else {
        newAction = 1;
        this.unitData[player][(base + 7)] = 1;
        int cell = (this.tileMap[tileIdx] & 0xFF) << 3;
        this.unitData[player][(base + 5)] = ((short)(tileX << 8 | tileY));
        int fromX = this.unitData[player][(base + 0)] >>> 8;
        int fromY = this.unitData[player][(base + 0)] & 0xFF;
        this.unitData[owner][(cell + 5)] = ((short)(fromX << 8 | fromY));

        this.unitData[owner][cell + 7] &= 0xFFF0;
        this.unitData[owner][cell + 7] |= 0x1;
        this.unitData[owner][(cell + 6)] = ((short)((this.unitData[player][(base + 6)] & 0xFF) + 4 & 0x7));
        updateFacing(owner, 
          cell, fromX, fromY);
      }
      break;
    case 768:
      if (((this.tileMap[tileIdx] & 0x3) == 0) || (this.unitData[player][(base + 3)] > 1)) {
        break;
      }
      newAction = 0x6602 | (this.tileMap[tileIdx] & 0x3) << 4;
      this.unitData[player][(base + 7)] = ((short)newAction);
      this.unitData[player][(base + 5)] = ((short)(tileX << 8 | tileY));
      this.unitData[player][base + 3] &= 0xFF;
      break;
    default:
      break;
    }

    this.unitData[player][(base + 7)] = ((short)newAction);
  }

	/**
	 * Returns the nearest tile around tile, packed as x << 8 | y, whose tileMap word has none of its
	 * low 12 bits set. If none is found, the input is returned unchanged.
	 */
	final int findFreeTile(int tile) { 
		int rounds = 0;
		int from = -2;
		int to = 2; 
		int cx = tile >>> 8; 
		int cy = tile & 0xFF;
		// Widen the searched square on every round
		do {
			for (int i = from; i <= to; i += 2) {
				for (int j = from; j <= to; j += 2) {
					int x = cx + i; 
					int y = cy + j;
					if((x | y) >= 0  &&  x < mapWidth  &&  y < mapHeight) {
						int pos = x + (y << 6);
						if((tileMap[pos] & 0x300) == 0  &&  (tileMap[pos] & 0xFFF) == 0) 
							return (x << 8) | y; 
					}
				}
			}
			from--;
			to++;
		} while (rounds++ < 10);
		return tile;
	}
	
	/**
	 * Finds the tile nearest startPosition whose tileMap word has both 0x300 bits set and whose low
	 * two bits equal property & 3. The hit is cached per entity kind 1 to 3.
	 */
	final short findTile(int startPosition, int property) {
		int resourceKind = property & 3;
		int dist = 0;
		int side = 0;
		int step = 1;
		int turns  = 0; 
		int dir = 0 ; 
	 
		int x = (startPosition >>> 8) & 0x3F;
		int y = startPosition & 0x3F; 
		short  cachedPosition = 0;

		switch(resourceKind) {
		case 1:
			cachedPosition = cachedWoodTile;
			break;
		case 2:
			cachedPosition = cachedGoldTile;
			break;
		case 3:
			cachedPosition = cachedStoneTile;
			break;
		default: 
			break;
		}

		// A cached position is reused while its tile is still a resource of that kind.
		// Otherwise the spiral starts from the cached tile.
		if(cachedPosition >= 0) {
			x = (cachedPosition >>> 8) & 0x3F;
			y = cachedPosition & 0x3F; 
			if((tileMap[x + (y << 6)] & 0x303) == (768 | resourceKind)) return  cachedPosition; 			
		}

		// Walk outwards in a square spiral until a matching tile is found
		do { 
			// True only when both x and y lie in 0..63. Steps outside the tileMap are walked
			// through but not tested.
			if(((x | y) & ~0x3F) == 0) { 
				int pos = x | (y << 6);
				if((tileMap[pos] & 0x300) == 768  &&
						(tileMap[pos] & 3) == resourceKind) {
					short found = (short)((x << 8) | y);
					switch(resourceKind) {
					case 1:
						cachedWoodTile = found;
						break;
					case 2:
						cachedGoldTile = found;
						break;
					case 3:
						cachedStoneTile = found;
						break;
					default: 
						break;
					}
					return found; 
				}
			}      
			 			
			switch(dir) {
			case 0: 
				x++;
				break;
			case 1: 
				y++; 
				break;
			case 2: 
				x--;   
				break;
			case 3:
				y--; 
				break;
			default:
				break;
			}
			
			// Leg length starts at 1 and grows by one after every second turn, giving legs 1, 1,
			// 2, 2, 3, 3 and so on.
			if(++side == step) { 
				side = 0;
				turns++;
				dir = (dir + 1) & 3;
				if(turns == 2) {  
					turns = 0;
					step++;
				}
			}
		}
		while(dist++ < 65536); 
		return (short)startPosition;
	}

	final int classifyBalance(int player) {
		int wood = playerStats[player][5];
		int stone = playerStats[player][7];
		int total = wood + stone + playerStats[player][6]; 
		if (((wood << 16) / total) < 21845) {
			return 769; }
		if (((stone << 16) / total) < 21845) {
			return 771; }
		return 770;
	}

	final boolean tryStartTask(int type) { 
	    int current = playerStats[1][2] + playerStats[1][49] ; 
	    if(current >= playerStats[1][3]) return false;
	    if(current >= 0x1A)return false; 
	    if(!canAfford(1, 0, type)) return false; 
	
	    int age = playerStats[0][0];  
	    if(age != 0 && type == 2) type = 3;
	    if(age == 0 && type == 3) type = 2; 
	    if(age < 2 && type == 6) type = 5; 
	    if(age >= 2 && type == 5) type = 6; 
	    if(type == 8 && countEntities(1, 3, true) == 0)  return false; 
	
	    //  Check if we are not pending too many for a given unit type
	    int typeSlot = type - 1;
	    if (typeSlot < 0)typeSlot = 0;
	    
	    if(playerStats[1][0x39 + typeSlot] + playerStats[1][0x42 + typeSlot] >= playerStats[1][0x4B + typeSlot])return  false; 
	    queueTraining(1, type);
	    return true;
	}

	final void showMessage(int buttonKind, int textId, int textIndex) {
	if (switchScreen(2)) {
		dialogButtonKind = buttonKind;
		dialogTextId = textId;
		dialogTextIndex = textIndex; 
		if(textId == 98) {
			clipTop = 0; 
			clipLeft = 0;
			clipBottom = screenHeight;
			clipRight = screenWidth;
			// The menu pages shown after the match keep the return pages they were entered with.
			returnPage = -1;
			requestSound(132 + textIndex, false);
			loadRecord();

			switch (gameMode) {
			case 0:
				writeIntLE(31, 2, (randomSeedHigh << 8) | randomSeedLow);
				activeScreen = 12;
				menuPage = 1;
				break;  
			case 16:
				if (textIndex == 0) {
					if (tutorialProgress == missionIndex) {
						if (tutorialProgress < 2) {
							tutorialProgress++;
							menuPage = 11; 
						} else {
							dialogTextIndex = 2;
							menuPage = 1;
						}
					} else if (tutorialProgress > missionIndex)
						menuPage = 11;
				} 
				activeScreen = 4;
				break;
			case 32:
				if(campaignProgress < 6) {
					if (textIndex == 0 && campaignProgress < missionIndex + 1) campaignProgress = missionIndex + 1;
					menuPage = 12;
				} else
					menuPage = 1; 

				// Level score from the match statistics
				int gatherScore = playerStats[0][90] * 3;
				int trainScore = playerStats[0][86] * 421;
				int killScore =	playerStats[1][87] * 124;		
				int score = (gatherScore + killScore + trainScore)
						-playerStats[0][87] * 9 
						-playerStats[1][86] * 12;

				if(bestScores[missionIndex] < score) {
					bestScores[missionIndex] = score;
					// High scores are 4 bytes each, stored at offset missionIndex * 4.
					writeIntLE(missionIndex << 2, 4, score);
					saveRecord();
				}		
				activeScreen = 12;
				break;	 
			default:
				break;
			}
			if (textIndex == 0) {
				writeIntLE(28, 1, (tutorialProgress << 4) | campaignProgress);
				saveRecord();
			}
		}		
	}
	}

	final void drawCursorDiamond(Graphics g) {
	    int x = cursorScreenX;
	    int y = cursorScreenY;
	    int color = 0xFFFFFF;
	    int decr = 0x7F007F;
	    int tsize = diamondSize;
	
	    for(int i = 0; i < 2; i++) {
	        int  x1 = x + tsize;  
	        int y1 = y;         
	        int x2 = x;             
	        int y2 = y + (tsize >> 1);
	        int x3 = x - tsize; 
	        int y3 = y;         
	        int x4 = x;             
	        int y4 = y - (tsize >> 1);
	        color -= decr; 
	        g.setColor(color);         
	        g.drawLine(x1, y1, x2, y2);
	        g.drawLine(x2, y2, x3, y3);
	        g.drawLine(x3, y3, x4, y4); 
	        g.drawLine(x4, y4, x1, y1);
	        tsize = (tsize + 31) >> 1;  
	    }
	    diamondSize = (diamondSize + 32) >> 1;    
	    diamondFrames--;
	}



	/**
	 * The trigger table is a list of commandData ended by 127. Each trigger is one condition followed
	 * by commands ended by 126. A passing condition returns the offset of its commands. A failing
	 * one returns the negated offset of its last operand, and skipToEnd then skips the commands.
	 */
	public final void runScript() {
		int pos = 0; 
		while(commandData[pos] != 127) {
			int start = pos;
			// A negative entry marks a disabled trigger
			if (commandData[pos] < 0) {
				pos = skipCommand(pos);
			} else {
				int result = checkCondition(pos);
				if (result >= 0) {
					pos = runCommands(result, start);
				} else
					pos = skipToEnd(-result);
			}
		}

		for (int i = 0; i < 4; i++) this.triggerTimers[i]++; 
		this.queueLength = 0;
	}

	public final int checkCondition(int i) {
		switch(commandData[i++]) {
		case 1: {
			int negate = commandData[i++] & 0xFF; 		   						
			int team = commandData[i++] & 0xFF;     		
			int slot = commandData[i++] & 0xFF;     		
			int posX = commandData[i++] & 0xFF;
			int posY = commandData[i++] & 0xFF; 
			int areaWidth = commandData[i++] & 0xFF; 
			int areaHeight = commandData[i++] & 0xFF;

			if(negate == 1) {
				i = -i;
			}		     		
			int base = slot << 3;
			if ((unitData[team][base + 6] & 0xFF00) != 0) {
				return -i;
			}

			short position = unitData[team][base + 0];
			int unitX = position >>> 8;
			int unitY = position & 255;

			if(unitX < posX) {
				return -i;
			}
			if(unitY < posY ) {
				return -i;
			}
			if(unitX >= posX + areaWidth) {
				return -i;
			}
			if(unitY >= posY + areaHeight) { 
				return -i;
			}
			return i;
		}
		case 2: {
			byte timerIndex = commandData[i++]; 
			if((commandData[i++] & 0xFF) * 10 <= triggerTimers[timerIndex]) {
				return i;
			}
			break; 
		}
		case 3:
			if (commandData[i++] == activeScreen) {
				return i;
			}
			break;
		case 4: {
			int negate = commandData[i++] & 0xFF;
			int kind = commandData[i++] & 0xFF;
			// The byte is shifted left by 8, so only an selectionKind with a zero low byte can
			// match.
			int wantedKind = (commandData[i++] & 0xFF) << 8;
			byte subtype = commandData[i++];
			byte wantedOwner = commandData[i++];

			if(negate == 1) {
				i = -i;
			} 

			if (cursorMode != kind) {
				return -i; 
			} 
			if (selectionOwner != wantedOwner) {
				return -i;
			}
			if (selectionKind != wantedKind) {
				return -i;
			}
			if (subtype != -1 && selectionType != subtype) {
				return -i;
			}
			return i;
		}
		case 5: {
			int player = commandData[i++] & 0xFF;
			int eventKind = commandData[i++] & 0xFF;
			byte expected = commandData[i++];
			int found;
			if ((found = findQueueValue(player, eventKind)) < 0) {
				return -i;
			}
			if (expected != -1 && found != expected) {
				if(expected == 0  &&  found < 2) {
					return i;
				}
				return -i;
			} 
			return i;
		}
		case 6: {
			int team = commandData[i++] & 0xFF;
			int comparison = commandData[i++] & 0xFF;
			if(playerTech[team] == comparison) {
				return i;
			}
			break;
		}
		case 7: {
			int team = commandData[i++] & 0xFF;
			int slot = commandData[i++] & 0xFF;
			int operator = commandData[i++] & 0xFF; 
			int comparison = commandData[i++] & 0xFF;
			if (operator == 0) {
				if(playerStats[team][slot] == comparison) { 
					return i; 
				}
				break;
			}
			if (operator == 1) {
				if(playerStats[team][slot] > comparison) { 
					return i; 
				}
				break;
			}
			if(operator == 2 && playerStats[team][slot] < comparison) {  
				return i; 
			}
			break; 
		}
		default:
			break;
		}
		return -i;
	}

	/**
	 * triggerStart is the start of the running trigger, used when command 2 disables itself.
	 * Returns the offset after 126, which is the start of the next trigger.
	 */
	public final int runCommands(int p, int triggerStart) {

		while(true) { 
			switch(commandData[p++]) {
			case 0: {
				int buttonKind = commandData[p++] & 0xFF;      
				int textIndex = commandData[p++] & 0xFF;     

				showMessage(buttonKind, missionTextId, textIndex);
				break;
			}
			case 1: {
				int t = skipCommandBlock(commandData[p++] & 0xFF);  
				if (commandData[t] < 0) {
					commandData[t] = (byte)(-commandData[t]);
				} 
				break;
			}
			case 2: {
				byte trig =	commandData[p++];	  		
				int t = triggerStart;
				if(trig >= 0) {
					t = skipCommandBlock(trig);
				}

				if(commandData[t] > 0) 
					commandData[t] = (byte)(-commandData[t]); 
				break;
			}
			case 3: {
				byte timerIndex =	commandData[p++];	  
				triggerTimers[timerIndex] = 0; 
				break;
			}
			case 4:
				p++;
				showMessage(0, 98, 0);
				break;
			case 5:
				p++;
				showMessage(0, 98, 1);
				break;
			case 6:
				addUnit(commandData[p++] & 0xFF, commandData[p++] & 0xFF, commandData[p++] & 0xFF, commandData[p++] & 0xFF, false);																
				break;
			case 7: {
				int team = commandData[p] & 0xFF;     		
				p++;
				byte group = commandData[p];    		
				p++;
				int x = commandData[p] & 0xFF;  		
				p++;
				int y = commandData[p] & 0xFF; 		
				p++;
				int base = 0;
				if (group == -1) {  
					for (int i = 0; i < playerStats[team][2]; i++) {
						if((unitData[team][base + 3] & 0xFF) < 2) {
							unitData[team][base + 2] = (short)((((x<<8) | y)) & 65535);
						} 
						base += 8;
					}
				} else if (group < 0) {  																		
					int wanted = -group;
					for (int i = 0; i < playerStats[team][2]; i++) {
						if ((unitData[team][base + 3] & 0xFF) == wanted) {
							unitData[team][base + 2] = (short)((((x<<8) | y)) & 65535);
						}
						base += 8; 
					}
				} else { 
					System.out.println("[DEBUG] trigger manager call move unit");
					decayCooldown(team, group << 3);  
				}																		
				break;
			}
			case 8: {
				byte player = commandData[p++];      	
				int stat = commandData[p++] & 0xFF;    	
				byte value = commandData[p++];    	

				// Writing stats 5 to 7 sets topBarDirty.
				if(stat >= 5 && stat <= 7) {
					topBarDirty  = true;
				} 
				if (player == -1) { 
					for (int i = 0; i < 2; i++) {
						playerStats[i][stat] = value;
					}
				} else {
					playerStats[player][stat] = value;
				}

				break;
			}
			case 9: {
				int team = commandData[p++] & 0xFF;     	
				int value = commandData[p++] & 0xFF;	 	
				playerTech[team] = (byte)value;
				break;	
			}
			case 126:
				return p;  
			default:
				break;
			}
		} 
	}

	/**
	 * Returns the offset of trigger n by skipping n whole commandData from offset 0.
	 */
	public final int skipCommandBlock(int n) { 
		int i = 0;

		while(n > 0) {
			i = skipCommand(i);
			n--;
		} 
		return i;
	}

	public final int skipCommand(int p) { 
		int opcode ;
		opcode = commandData[p++];
		if(opcode < 0) { 
			opcode = -opcode; 
		} 

		switch(opcode) {
		case 1: p+=7; break; 
		case 2: p+=2; break; 
		case 3: p++; break; 
		case 4: p+=5; break; 
		case 5: p+=3; break;
		case 6: p+=2; break;
		case 7: p+=4; break; 
		default: break;
		}
		return skipToEnd(p);
	}

	public final int skipToEnd(int p) {

		while(true) {
			switch(commandData[p++]) {
			case 0:
			case 9: p+=2; break;	
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: p+=1; break;	
			case 6: case 7: p+=4; break; 
			case 8: p+=3; break;
			case 126: return p; 
			default: break;
			}
		}
	}


	final void pushQueue(int player, int eventKind, int objectType) {
		if (queueLength >= 15) return;
		int i = queueLength * 3;
		queue[i++] = player; 
		queue[i++] = eventKind; 
		queue[i] = objectType; 
		queueLength++;
	}

	final int findQueueValue(int player, int eventKind) { 
		for (int i = 0; i < queueLength; i++) {
			int id = i * 3;
			if ((player < 0 || queue[id] == player) && queue[id + 1] == eventKind) {
				return queue[id + 2];   
			} 
		} 
		return -1;
	}

	GameCanvas(CyteVia_2 midlet) {	
		Display.getDisplay(midlet).setCurrent(this);
		if(!this.isDoubleBuffered()){
			bufferImg = Image.createImage(this.getWidth(),this.getHeight());
			bufferGraphics=bufferImg.getGraphics();
		}
		System.gc();
		lastMessage = new StringBuffer("V").append(midlet.getAppProperty("MIDlet-Version")).toString();
		midlet.getAppProperty("Default-Language");
		this.game = midlet;
		this.musicTimer = 100000;
	}
	public final void paint(Graphics g) {
		//Override method paint
		if(this.skipFirst){
			this.skipFirst = false;
			return;
		}

		// Nothing is painted while loading
		if(suspended)
		  return;
		if( !exitRequested) {

			// If the canvas is double buffered, draw the current frame on the screen directly,
			// otherwise draw it on the buffer first 
			// and then draw the buffer image on the screen
			if(this.isDoubleBuffered()){
				renderFrame(g);
			}else{
			    renderFrame(bufferGraphics);
				g.drawImage(bufferImg, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
		} else {
			drawFrame(g, 0, 0, this.getWidth(),  getHeight()); 
			g.setColor(0); 

			g.drawString("继续游戏", getWidth()/2-40, getHeight()/2,  0);
			showCancelButton = true;
			showOkButton = true;
			drawButtons(g);
			// The select key resumes the game
			if (lastKeyCode == -5) {
				exitRequested = false;
				lastKeyCode = 0;
				GameContext.applyState(soundId, loopSound);
			}
			if (showOkButton) {
				int dx = 0;
				int dy = 0; 
				if (isPointerInside(0, screenHeight - 24, 56, 24))
				{
					dx = 2;
					dy = 2;
				}
				drawFrame(g, dx, screenHeight - 24 + dy, 56, 24);
				g.setColor(0x008000);
				g.drawString("√" ,  28 - (font.charWidth('√')>>1) + dx , screenHeight - 24 +1 + dy, Graphics.TOP | Graphics.LEFT); 
				g.drawString("√" ,  28 - (font.charWidth('√')>>1) + 1 + dx , screenHeight - 24 + 2 + dy, Graphics.TOP | Graphics.LEFT);  
				if (isPointInRect(pressX, pressY, 0, screenHeight - 24, 56, 24) && !hasNoRelease()) {
					if (isPointInRect(releaseX, releaseY, 0, screenHeight - 24, 56, 24)) {
						exitRequested = false;
						lastKeyCode = 0;
						GameContext.applyState(soundId, loopSound);
						GameContext.soundOn = true;
						redrawMode = computeRedrawMode();
						clearDrag();
					}
					else clearDrag();
				}
			}
            if (showCancelButton) {
				int dx = 0;
				int dy = 0; 
				if (isPointerInside(screenWidth - 56, screenHeight - 24, 56, 24))
				{
					dx = -2;
					dy = 2;
				}
				drawFrame(g, screenWidth - 56 + dx,  screenHeight - 24 + dy, 56, 24);
				g.setColor(0xFF0000 );
				g.drawString("X" ,  screenWidth - 28 - (font.charWidth('X')>>1) + dx , screenHeight - 24 +1 + dy, Graphics.TOP | Graphics.LEFT); 
				g.drawString("X" ,  screenWidth - 28 - (font.charWidth('X')>>1) + 1 + dx , screenHeight - 24 + 2 + dy, Graphics.TOP | Graphics.LEFT);  
				if (isPointInRect(pressX, pressY, screenWidth - 56, screenHeight - 24, 56, 24) && !hasNoRelease()) {
					if (isPointInRect(releaseX, releaseY, screenWidth - 56, screenHeight - 24 , 56, 24)) {
						game.quit();
						clearDrag();
						return;
					}
					else clearDrag();
				}
			}
		}
	}


	//	Override key pressed event
	protected final void keyPressed(int keyCode){
		GameCanvas.lastKeyCode = keyCode; 
		mapKeyCode(keyCode)	;
	}

	//	empty Override, no implementation need
	protected final void keyRepeated(int keyCode) {
	}

	//	Override key released event
	protected final void keyReleased(int keyCode) {
	    resetInput(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		beginPress(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		recordRelease(x, y);
	}

	protected final void pointerDragged(int x, int y) {
		setPointerPosition(x, y);
	}

	protected final void hideNotify(){
		//Override hideNotify
		suspendGame();	
		GameContext.release();
	}

	protected final void showNotify(){
		//Override showNotify
		continueGame();
		GameContext.applyState(soundId, loopSound);
	}

	protected final void sizeChanged(int w, int h){
		//Override  
		refreshLayout(w, h);
	}


	/**
	 * Timer Implementation
	 */

	/**
	 * start a timer
	 *@param period timer period 
	 *@param type schedule type, 1 for fixed delay, otherwise fixed rate
	 */
	public final void startTimer(int period,int type){
		if(this.timerTask!=null){
			this.stopTimer();
		} 
		this.scheduleMode = type;   
		this.timerPeriod = period;
		this.initialized = true;
		this.fixedRate = false;
		this.timerTask = new MyTimerTask(this);
		this.timer = new Timer();
		if(type==1){
			this.timer.schedule(timerTask, 0, period);
		}else{
			this.timer.scheduleAtFixedRate(timerTask, 0, period);
		}
	}


	/**
	 * stop timer
	 */
	public final void stopTimer(){
		if(this.timer!=null){
			this.timer.cancel();
		}
		if(this.timerTask!=null){
			this.timerTask.cancel();
		} 
		if(this.fixedRate){
			if(this.fixedRateTimer!=null){
				this.fixedRateTimer.cancel();
			}
			if(this.fixedRateTask!=null){
				this.fixedRateTask.cancel();
			}
		} 

		this.initialized = false;
		this.fixedRate = false;
		this.fixedRateTimer = null;
		this.fixedRateTask = null; 
		this.timer = null;
		this.fixedRateTimer = null;
	}


	static final boolean isTimerRunning(GameCanvas canvas){
		return canvas.initialized;
	}
	static final int getScheduleMode(GameCanvas canvas){
		return canvas.scheduleMode;
	}
	static final int getPeriod(GameCanvas canvas){
		return canvas.timerPeriod;
	}
	static final boolean isFixedRatePending(GameCanvas canvas){
		return canvas.fixedRate;
	}

    /**
     * Asks for screen n; advanceState sets it up on the next frames. Asking for the screen that is
     * showing changes nothing and returns false.
     */
    final boolean switchScreen(int n) {
        if (activeScreen == n) {
            return false;
        }
        nextScreen = n;
        return true;
    }

    /**
     * Draws frame 0-3 of a unit's action effect, 16 px square: 1 repair, 2 gathering, 4 melee
     * blows, from sprites 6, 7 and 8.
     */
    final void drawSprite(Graphics graphics, int effect, int x, int y, int frame, int transform) {
        drawClippedSprite(graphics, 5 + min(effect, 3), x, y, frame << 4, 0, 16, 16, transform, 0);
    }

    /**
     * Research or training is done: the top bar (screen 8) is drawn again when the game view next
     * shows, so a dialog asked for in the same tick is not pushed aside.
     */
    final void markTopBarDirty(int screen) {
        topBarDirty = true;
    }

    /**
     * Age advance: what is still queued as unit type from is counted as type to, the type the
     * buildings now train (see the training in updateBuildings), for both players.
     */
    final void moveQueuedUnits(int from, int to) {
        for (int player = 0; player < 2; player++) {
            playerStats[player][65 + to] += playerStats[player][65 + from];
            playerStats[player][65 + from] = 0;
        }
    }

    /**
     * Level start with a computer player: its first attack waits aiAttackDelay ticks (counted down
     * in aiAttackTimer by updateAi).
     */
    final void resetAttackDelay() {
        aiAttackTimer = aiAttackDelay;
    }

    /**
     * The shot of an archer (kind 1, an arrow) or a mangonel (kind 0, a stone on an arc) on its
     * way from (x1, y1) to the target at (x2, y2). frame is the attack counter, 15 frames a shot.
     */
    final void drawUnitLine(Graphics graphics, int x1, int y1, int x2, int y2, int frame, int kind) {
        int x = x1 + (x2 - x1) * frame / 15;
        int y = y1 + (y2 - y1) * frame / 15;
        if (kind == 1) {
            graphics.setColor(0);
            graphics.drawLine(x, y, x - (x2 - x1 >> 2), y - (y2 - y1 >> 2));
        } else {
            graphics.setColor(0x505050);
            graphics.fillArc(x - 2, y - 2 - (frame * (15 - frame) >> 2), 5, 5, 0, 360);
        }
    }

    /**
     * A tower shot progress/256 of its way from (x1, y1) to (x2, y2); progress 0 is no shot. The
     * style (stat 47, set by the tower upgrades) picks the colour; styles 2 and 3 are larger.
     */
    final void drawProjectile(Graphics graphics, int x1, int y1, int x2, int y2, short progress, int style) {
        if (progress <= 0) {
            return;
        }
        int color;
        switch (style) {
            case 0:
                color = 0;
                break;
            case 2:
                color = 0xff4000;
                break;
            case 3:
                color = 0xffff00;
                break;
            default:
                color = 0x804000;
                break;
        }
        int size = 2 + (style >> 1);
        graphics.setColor(color);
        graphics.fillRect(x1 + ((x2 - x1) * progress >> 8) - 1, y1 + ((y2 - y1) * progress >> 8) - 1, size, size);
    }

    final void updateMovement() {
        // Nothing to add: updateUnits moves the units (decayCooldown, stepPath).
    }

    final void updateProduction() {
        // Nothing to add: updateBuildings runs construction, training and research.
    }

    final void updateResources() {
        // Nothing to add: updateUnits gathers and performUnitAction delivers.
    }

    /**
     * Player 1. Where the level has a computer player (aiEnabled) it counts down the attack delay
     * (aiAttackTimer), puts up the next building of commandScript that it lacks every
     * aiBuildInterval ticks, queues a villager and a soldier (types 2-9 in turn, limited by
     * tryStartTask) every aiTrainInterval ticks, and sends its idle villagers gathering what
     * classifyBalance asks for. On every level its idle soldiers go for the nearest unit or
     * building of player 0 once the delay is over and its army strength (stat 55) leads player 0's
     * by aiAttackMargin; before that, with a computer player, only for those within aiGuardReach
     * (squared tiles).
     */
    final void updateAi() {
        if (aiEnabled) {
            if (aiAttackTimer > 0) {
                aiAttackTimer--;
            }
            if (--aiBuildTimer <= 0) {
                aiBuildTimer = aiBuildInterval;
                // commandScript holds (building type, count) pairs; -1 ends an age, -2 the list
                int type;
                while ((type = commandScript[aiBuildIndex]) >= 0 && countEntities(1, type, false) >= commandScript[aiBuildIndex + 1]) {
                    aiBuildIndex += 2;
                }
                if (type == -1) {
                    // the next age's buildings wait until player 0 has reached that age
                    int age = 0;
                    for (int i = 0; i < aiBuildIndex; i++) {
                        if (commandScript[i] == -1) {
                            age++;
                        }
                    }
                    if (age < playerStats[0][0]) {
                        aiBuildIndex++;
                    }
                } else if (type >= 0 && playerStats[1][8] != -1) {
                    int cost = type;
                    if (type == 12) {
                        cost += techFlags[36] + techFlags[40] + techFlags[43];
                    }
                    int at = findFreeTile(playerStats[1][8]);
                    if (canAfford(1, 1, cost) && (tileMap[(at >> 8) + ((at & 0xff) << 6)] & 0xfff) == 0) {
                        addBuilding(1, type, at >> 8, at & 0xff, 0x40000000, true);
                    }
                }
            }
            if (--aiTrainTimer <= 0) {
                aiTrainTimer = aiTrainInterval;
                tryStartTask(0);
                tryStartTask(2 + aiSoldierCycle);
                aiSoldierCycle = aiSoldierCycle + 1 & 7;
            }
        }
        if ((frameTick & 15) == 0) {
            int reach = -1;
            if (aiAttackTimer == 0 && playerStats[1][55] - playerStats[0][55] >= aiAttackMargin) {
                reach = Integer.MAX_VALUE;
            } else if (aiEnabled) {
                reach = aiGuardReach;
            }
            for (int base = 0; base < playerStats[1][2] << 3; base += 8) {
                short at = unitData[1][base + 0];
                if ((unitData[1][base + 7] & 0xf) != 0 || at != unitData[1][base + 2]) {
                    continue;
                }
                int target = -1;
                if ((unitData[1][base + 3] & 0xff) >= 2) {
                    target = findNearest(0, at, true, reach);
                } else if (aiEnabled) {
                    // with nothing in stock classifyBalance would divide by zero
                    int kind = 769;
                    if (playerStats[1][5] + playerStats[1][6] + playerStats[1][7] != 0) {
                        kind = classifyBalance(1);
                    }
                    target = findTile(at, kind);
                }
                if (target >= 0) {
                    unitData[1][base + 1] = at;
                    unitData[1][base + 2] = (short) target;
                    unitData[1][base + 3] &= 0xff;
                }
            }
        }
    }

    /**
     * Towers shoot. A tower's timer (buildingData entry word 1, in ms, 60 a frame) runs down; then
     * it shoots at the nearest enemy unit within its owner's reach (stat 12, squared tiles). The
     * shot (word 3, progress of 256) flies stat 46 * 16 a frame and on arrival hits whatever enemy
     * unit is on the target tile (word 2) with the tower attack (stat 45).
     */
    final void updateTowers() {
        for (int player = 0; player < 2; player++) {
            for (int k = 0; k < playerStats[player][48] << 2; k += 4) {
                int slot = buildingData[player][k + 0];
                if (buildingData[player][k + 1] > 0) {
                    buildingData[player][k + 1] -= 60;
                }
                if (buildingData[player][k + 3] > 0) {
                    buildingData[player][k + 3] += playerStats[player][46] << 4;
                    if (buildingData[player][k + 3] >= 256) {
                        buildingData[player][k + 3] = 0;
                        int tile = (buildingData[player][k + 2] >> 8) + ((buildingData[player][k + 2] & 0xff) << 6);
                        if ((tileMap[tile] & 0x300) == 0x200 && (tileMap[tile] & 0xc00) >> 10 != player) {
                            damageTile(1 - player, tile, playerStats[player][45]);
                        }
                    }
                } else if (buildingData[player][k + 1] <= 0) {
                    int target = findNearest(1 - player, buildingSlots[player][slot + 0], false, playerStats[player][12]);
                    if (target >= 0) {
                        buildingData[player][k + 1] = 1000;
                        buildingData[player][k + 2] = (short) target;
                        buildingData[player][k + 3] = 1;
                        // drawBuildingTile draws the shot while bits 8-31 of word 3 are set
                        buildingSlots[player][slot + 3] = buildingSlots[player][slot + 3] & 0xff0000ff | target << 8;
                    }
                }
            }
        }
    }

    /**
     * One hit of the unit at offset base of player attacker on the enemy unit or building at tile
     * index target; the caller has reset the attack counter, so the unit keeps attacking.
     */
    final void strikeTile(int attacker, int base, int target, int owner) {
        damageTile(owner, target, playerStats[attacker][13 + (unitData[attacker][base + 3] & 0xff)]);
    }

    /**
     * Where a gatherer at position takes what it carries (action bits 4-7: 1 wood, 2 gold, 3
     * stone): the nearest of the town centre (stat 8), the lumber camp (stat 9) for wood and the
     * mining camps (stats 10, 11) for gold and stone; -1 is none. With none the gatherer stays.
     */
    final int findDropOff(int player, short position, short action) {
        int found = position;
        int best = Integer.MAX_VALUE;
        int campStat = (action >> 4 & 0xf) == 1 ? 9 : 10;
        for (int i = 8; i < 12; i++) {
            int at = playerStats[player][i];
            // the town centre, then the lumber camp for wood or the mining camps for the rest
            if (at != -1 && (i == 8 || i == campStat || i == 11 && campStat == 10)) {
                int dx = (at >> 8) - (position >> 8);
                int dy = (at & 0xff) - (position & 0xff);
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    found = at;
                }
            }
        }
        return found;
    }

    /**
     * Repair: the villager raises the hit points (low byte of word 2) of its own building at word
     * 5 by one a frame, and goes idle once they are full or the building is gone.
     */
    final void repairBuilding(int player, int base) {
        int tile = tileMap[(unitData[player][base + 5] >> 8) + ((unitData[player][base + 5] & 0xff) << 6)];
        int slot = (tile & 0xff) << 2;
        if ((tile & 0x300) != 0x100 || (tile & 0xc00) >> 10 != player || (buildingSlots[player][slot + 2] & 0xff) >= 255) {
            unitData[player][base + 7] = 0;
            return;
        }
        buildingSlots[player][slot + 2]++;
    }

    /**
     * One hit with strength attack on the unit or building of owner at tile index tile. Its armour
     * (stat 23 + unit type) or strength (stat 33 + building type) is taken off the attack; four
     * times the rest, at least 4, comes off its hit points (low byte, 255 when whole), and at zero
     * it is removed. The hit shows for a frame, and a hit on player 0 says its town is under
     * attack.
     */
    final void damageTile(int owner, int tile, int attack) {
        int index = tileMap[tile] & 0xff;
        int hp;
        if ((tileMap[tile] & 0x300) == 0x200) {
            int base = index << 3;
            hp = (unitData[owner][base + 4] & 0xff) - (max(attack - playerStats[owner][23 + (unitData[owner][base + 3] & 0xff)], 1) << 2);
            if (hp <= 0) {
                removeUnit(owner, index);
            } else {
                unitData[owner][base + 4] = (short) (unitData[owner][base + 4] & 0xff00 | 0x1000 | hp);
            }
        } else {
            int slot = index << 2;
            hp = (buildingSlots[owner][slot + 2] & 0xff) - (max(attack - playerStats[owner][33 + (buildingSlots[owner][slot + 3] & 0xff)], 1) << 2);
            if (hp <= 0) {
                removeBuilding(owner, index);
            } else {
                buildingSlots[owner][slot + 2] = buildingSlots[owner][slot + 2] & ~0xff | 0x10000000 | hp;
            }
        }
        if (owner == 0) {
            showAttackMessage();
        }
    }

    /**
     * The position (x << 8 | y) of the unit of player, or with buildings also of its building,
     * nearest to the position at and at most reach (squared tiles) away; -1 when there is none.
     */
    final int findNearest(int player, int at, boolean buildings, int reach) {
        int found = -1;
        int units = playerStats[player][2];
        int count = units;
        if (buildings) {
            count += playerStats[player][4];
        }
        for (int i = 0; i < count; i++) {
            int pos = i < units ? unitData[player][i << 3] : buildingSlots[player][i - units << 2];
            int dx = (pos >> 8) - (at >> 8);
            int dy = (pos & 0xff) - (at & 0xff);
            if (dx * dx + dy * dy <= reach) {
                reach = dx * dx + dy * dy;
                found = pos;
            }
        }
        return found;
    }
}
class MyTimerTask extends TimerTask{
	private GameCanvas canvas; 

	public MyTimerTask(GameCanvas canvas){
		this.canvas=canvas;
	}

	public final void run(){ 
		if(!GameCanvas.isTimerRunning(this.canvas))return;
		// In mode 3 a run that is already a whole period late is dropped
		if((GameCanvas.getScheduleMode(this.canvas)==3)
				&& ((System.currentTimeMillis() - this.scheduledExecutionTime())>=GameCanvas.getPeriod(this.canvas))){
			return; 
		}
		this.canvas.processPending();
		if(!GameCanvas.isFixedRatePending(this.canvas)){
			this.canvas.repaint();
			this.canvas.serviceRepaints();
		}

	}
}
