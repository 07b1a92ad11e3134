package CyteVia;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen canvas. Each frame renders the active screen, runs the game tick for screens that
 * have one, and drives screen changes through nextScreen/currentFlag.
 */
public final class GameCanvas extends Canvas implements CommandListener {

    /* ------------------------------------------------------------------ */
    /*  Static state                                                       */
    /* ------------------------------------------------------------------ */

    static int sharedValue = 0;
    static int busyCount = 0;
    static int initFlag = 0;
    static int cursorValue;
    static int commandArg;
    static int frameCount;
    static boolean paused = false;

    /* ------------------------------------------------------------------ */
    /*  Fields                                                             */
    /* ------------------------------------------------------------------ */

    public CyteVia_2 game;
    boolean needsRedraw  = false;
    boolean showCancelButton   = false;
    boolean dragging        = false;
    public int tickCount;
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
    public short[][] buildingData;
    public static int currentFlag;
    public int nextScreen;
    public int lastKey;
    public int idleTicks;
    public int hintTimer;
    public int currentScreen2;
    public int currentSection;
    public int[] itemCosts;

    public int screenWidth;
    public int screenHeight;
    public boolean enabled = true;
    public int lastCommandId;
    public int highNibble;
    public int frameTick;
    public boolean inDrag;
    public boolean gcPending;
    public int messageTimer;
    public String loadingText;
    public String messageLine2;
    public int offsetX;
    public int clipRight;
    public int clipMin;
    public int clipBottom;
    public int hintFlag;
    public String[] hintLines;
    public int actionId;
    public int actionVariant;
    public int animTick;
    byte[] dataBuffer;
    int pendingCommand;
    int animFrame2;
    int bottomBarTop;
    private short cursorX2;
    private short dirtyY1;
    private short cursorY2;
    private short dirtyY2;
    public int menuId;
    public boolean dirty;

    /* ================================================================== */
    /*  Main render entry point                                            */
    /* ================================================================== */

    public final void renderFrame(Graphics g) {
        // Counts every call, including frames that return early below. Any exception in the frame
        // is printed and swallowed, so one failing frame does not stop later frames.
        frameTick++;
        try {
            /* --- GC poll gate --- */
            if (gcPending) {
                // After a redraw or image release, frames draw nothing while free memory is under
                // 40000 bytes. Each such frame only requests a collection. gcPending clears only
                // once memory is above the limit.
                if (Runtime.getRuntime().freeMemory() < 40000L) {
                    System.gc();
                    return;
                }
                gcPending = false;
            }

            /* --- Redraw full screen request --- */
            if (GameContext.redrawRequested) {
                // A full redraw resets the clip window to the whole screen and blanks it before
                // any repaint.
                offsetX = 0;
                clipMin = 0;
                clipRight = screenWidth;
                clipBottom = screenHeight;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                /* --- Sub-state dispatch --- */
                if (difficultyLevel != 0) {
                    clearDrag();
                    int savedActionId  = 0;
                    int savedScreen = 0;
                    int savedVariant = 0;

                    // With bit 0x10 set, the current action is saved and the current screen
                    // exited. The low nibble then picks the screen repainted underneath (1, 2 or
                    // 4), the action is replayed, and screen 2 is entered again.
                    if ((difficultyLevel & 0x10) == 16) {
                        savedActionId  = actionId;
                        savedScreen = currentScreen2;
                        savedVariant = actionVariant;
                        exitScreen();
                    }

                    switch (difficultyLevel & 0x0F) {
                        case 1: {
                            int idx = 0;
                            // Setup methods return false until their last step is done. This runs
                            // every step in one frame, with the step index counting up from 0,
                            // instead of one step per frame as advanceState does.
                            while (!enterMapView(idx)) { idx++; }
                            currentFlag = 6;
                            drawMap2(g);
                            paintBottomBar(g);
                            drawButtons(g);
                            for (idx = 0; !resetTouch(idx); idx++) { }
                            drawTopBar(g);
                            if ((difficultyLevel & 0x10) == 16) {
                                onMenuAction(savedActionId, savedScreen, savedVariant);
                            }
                            break;
                        }
                        case 2: {
                            int idx = 0;
                            // enterState is rerun only when screen 2 was showing. Otherwise the
                            // scene is painted from existing data.
                            if (currentFlag == 2) {
                                while (!enterState(idx)) { idx++; }
                            }
                            currentFlag = 4;
                            paintScene(g);
                            drawButtons(g);
                            onMenuAction(savedActionId, savedScreen, savedVariant);
                            initLayout();
                            break;
                        }
                        case 4: {
                            int idx = 0;
                            while (!setupViewport(idx)) { idx++; }
                            currentFlag = 1;
                            drawMap(g);
                            drawButtons(g);
                            onMenuAction(savedActionId, savedScreen, savedVariant);
                            restoreViewport();
                            break;
                        }
                        default: {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }

                    // Re-enters screen 2 synchronously, so currentFlag is 2 again when the redraw
                    // returns.
                    if ((difficultyLevel & 0x10) == 16) {
                        for (int idx = 0; !showScreen(idx); idx++) { }
                        currentFlag = 2;
                    }
                    // Cleared so the sub-state repaint runs once per redraw request.
                    difficultyLevel = 0;
                }

                /* --- Post-redraw sub-state checks --- */
                if (currentFlag == 7) { nextScreen = 6; busyCount = 0; }
                // These checks make screens 6, 7 and 4 go through advanceState again on the next
                // frames.
                if (initFlag == 7) { nextScreen = 7; drawMap2(g); initFlag = 0; }
                if (currentFlag == 4) { nextScreen = 4; currentFlag = 9; }

                /* --- Reset at end of redraw --- */
                releaseImages();
                // Releasing images arms the memory gate, so the next frames may stall at line 100
                // until enough memory is free.
                inDrag = false;
                gcPending = true;
                GameContext.redrawRequested = false;
                return;
            }

            /* --- Normal frame --- */
            int unused = 0;
            // Normal frames clip to the window set by a clip-area entry (paintScene type 10), or
            // to the full screen.
            g.setFont(font);
            g.setClip(offsetX, clipMin, clipRight - offsetX, clipBottom - clipMin);

            // False while the requested screen is still being set up. Painting and ticking are
            // skipped, but the deferred load and cleanup below still run.
            if (advanceState()) {
                DebugLog.log("Hello Moto! :)");

                /* --- Main state render --- */
                paintState(g);

                /* --- Bottom-left OK button (default action) --- */
                g.setClip(0, screenHeight - 24, screenWidth, 24);
                // OK and Cancel sit in the bottom 24-pixel strip, each 56 pixels wide. While the
                // pointer is over one, its contents are drawn shifted to look pressed.
                if (needsRedraw) {
                    int dx = 0;
                    int dy = 0;

                    if (isPointerInside(0, screenHeight - 24, 56, 24)) {
                        dx = 2;
                        dy = 2;
                    }
                    drawFrame(g, 0, screenHeight - 24 + dx, 56 + dy, 24);
                    g.setColor(32768);
                    // Drawn twice, one pixel apart, for a bolder glyph. Anchor 20 is Graphics.TOP
                    // | Graphics.LEFT.
                    g.drawString("√", 28 - (font.charWidth('√') >> 1) + dx, screenHeight - 24 + 1 + dy, 20);
                    g.drawString("√", 28 - (font.charWidth('√') >> 1) + 1 + dx, screenHeight - 24 + 2 + dy, 20);

                    // A command fires only if both cursorX2/cursorY2 and dirtyY1/dirtyY2 fall
                    // inside the button. Any other drag over it is cleared without a command. 38
                    // is OK and 47 is Cancel, both handled in updateScene.
                    if (isPointInRect(cursorX2, cursorY2, 0, screenHeight - 24, 56, 24) && !isNotDragging()) {
                        if (isPointInRect(dirtyY1, dirtyY2, 0, screenHeight - 24, 56, 24)) {
                            animFrame2 = 38;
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
                    if (isPointInRect(cursorX2, cursorY2, screenWidth - 56, screenHeight - 24, 56, 24) && !isNotDragging()) {
                        if (isPointInRect(dirtyY1, dirtyY2, screenWidth - 56, screenHeight - 24, 56, 24)) {
                            animFrame2 = 47;
                            pendingCommand = 47;
                            clearDrag();
                        } else {
                            clearDrag();
                        }
                    }
                }

                // Pointer state is dropped only when neither point pair is valid.
                if (!isValidPoint(cursorX2, cursorY2) && !isValidPoint(dirtyY1, dirtyY2)) {
                    clearPointer();
                }

                /* --- Sub-state tick dispatch --- */
                System.out.println("currentSubState : " + currentFlag);
                // Screens 2, 4, 5 and 9–14 get no game tick, and screen 7 runs only the script.
                // The full simulation runs on every other value.
                switch (currentFlag) {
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
                        // zero, the check passes on every later frame unless gameSpeed is set
                        // again.
                        if (gameSpeed-- <= 0) {
                            startRandomMission();
                        }
                        updateUnits();
                        updateMovement();
                        updateProduction();
                        updateResources();
                        updateAi();
                        updateEffects();
                        updateUnits2();
                        runScript();
                        // The two message lines stay for messageTimer frames and are cleared when
                        // it hits zero. They are not drawn on screens 4 and 12, and the timer does
                        // not run down there.
                        if (messageTimer > 0 && currentFlag != 4 && currentFlag != 12) {
                            if (loadingText != null) {
                                g.setColor(0);
                                // Black shadow first, then white text one pixel up and left. The
                                // line is lifted 24 more pixels when the clip reaches the screen
                                // bottom, to stay above the buttons. Example: clipBottom 320,
                                // lineHeight 16, scrollOffset 2 gives shadow y 282 and text y 281.
                                g.drawString(loadingText, offsetX + 2, clipBottom - (lineHeight - scrollOffset) - (clipBottom == screenHeight ? 24 : 0), 20);
                                g.setColor(16777215);
                                g.drawString(loadingText, offsetX + 1, clipBottom - (lineHeight - scrollOffset + 1) - (clipBottom == screenHeight ? 24 : 0), 20);
                            }
                            if (messageLine2 != null) {
                                g.setColor(0);
                                // The second line sits one lineHeight above the first, e.g. shadow
                                // y 266 with the same numbers.
                                g.drawString(messageLine2, offsetX + 2, clipBottom - ((lineHeight << 1) - scrollOffset) - (clipBottom == screenHeight ? 24 : 0), 20);
                                g.setColor(16777215);
                                g.drawString(messageLine2, offsetX + 1, clipBottom - ((lineHeight << 1) - scrollOffset + 1) - (clipBottom == screenHeight ? 24 : 0), 20);
                            }
                            messageTimer--;
                            if (messageTimer == 0) {
                                loadingText = null;
                                messageLine2 = null;
                            }
                        }
                }

                /* --- Scrolling status text bar --- */
                if (clipBottom != screenHeight && currentFlag == 6 || currentFlag == 7 && hintFlag != 0) {
                    // Reached when the clip stops short of the bottom on screen 6, or on screen 7
                    // with hintFlag set. && binds tighter than ||.
                    int barY = bottomBarTop;
                    int areaWidth = screenWidth - 41;
                    int textWidth = measureText(statusText);
                    g.setClip(41, barY, areaWidth, viewY);
                    g.setColor(0);
                    g.fillRect(41, barY, areaWidth, viewY);
                    int textX;
                    if (textWidth > areaWidth) {
                        // Marquee that moves 2 pixels left per frame and wraps every areaWidth +
                        // textWidth pixels. Example: areaWidth 199 and textWidth 300 give a
                        // 499-pixel cycle, starting at the right edge because x is drawn at textX
                        // + areaWidth.
                        textX = 41 - (idleTicks++ << 1) % (areaWidth + textWidth);
                    } else {
                        // Text that fits is drawn left-aligned at x 41.
                        textX = 41 - areaWidth;
                    }
                    g.setColor(16777215);
                    g.drawString(statusText, textX + areaWidth, barY + scrollOffset, 20);
                }

                // Runs after painting, so the screen being left tears down only once nextScreen
                // differs from it.
                exitState();
            }

            /* --- Deferred level load --- */
            if (GameContext.loadRequested) {
                // A load requested before the context is ready is dropped, not retried.
                if (!GameContext.ready) {
                    GameContext.loadRequested = false;
                    return;
                }
                // A negative menuId keeps the request pending, and it is retried every frame.
                if (menuId < 0) { return; }
                // With little memory, this frame only collects. The request stays set until
                // tryLoad returns true.
                if (Runtime.getRuntime().freeMemory() < 30000L) {
                    System.gc();
                } else if (GameContext.tryLoad(menuId, dirty)) {
                    GameContext.loadRequested = false;
                }
            }

            /* --- Cleanup --- */
            if (inDrag) {
                // Same release-and-wait sequence as at the end of a full redraw.
                releaseImages();
                inDrag = false;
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
        // Each call runs setup step lastKey of the target screen. On failure currentFlag is 0, so
        // nothing is painted, and the next frame tries the next step. Success resets lastKey to 0
        // for the next transition.
        if (nextScreen == currentFlag) { return true; }
        boolean ok = false;

        switch (nextScreen) {
            case 1:   ok = setupViewport(lastKey);     break;
            case 2:   ok = showScreen(lastKey);     break;
            case 4:   ok = enterState(lastKey); break;
            case 5:   ok = loadLevel(lastKey);   break;
            case 6:   ok = enterMapView(lastKey);   break;
            case 7:   ok = buildList(lastKey);   break;
            case 8:   ok = resetTouch(lastKey);  break;
            case 9:   ok = clearClipFlags(lastKey); break;
            case 10:  ok = setupTextList(lastKey);    break;
            case 11:  ok = setupMapScreen(lastKey);   break;
            case 12:  ok = setupTextScreen(lastKey); break;
        }

        if (ok) {
            currentFlag = nextScreen;
            lastKey = 0;
            return true;
        } else {
            currentFlag = 0;
            lastKey++;
            return false;
        }
    }

    /* ================================================================== */
    /*  Paints the current screen                                          */
    /* ================================================================== */

    final void paintState(Graphics g) {
        // 0 means a screen change is in progress.
        if (currentFlag == 0) { return; }

        switch (currentFlag) {
            case 1:  drawMap(g);           break;
            case 2:  drawDialog(g);         break;
            case 6:  paintScreen(g);           break;
            case 4:  paintScene(g);            break;
            case 7:  paintSelectionPanel(g);        break;
            case 10: drawScrollingText(g);     break;
            case 11: drawLoadingBar(g);        break;
            case 12: drawStatsScreen(g);         break;
            case 5:  paintHint(g);     break;
            case 8:  paintInfo(g); break;
            case 9:  applyStateChange(g);   break;
        }
    }

    /* ================================================================== */
    /*  Leaves the current screen when another one is requested            */
    /* ================================================================== */

    final void exitState() {
        // Teardown happens only when a different screen has been requested.
        if (currentFlag == nextScreen) { return; }

        switch (currentFlag) {
            case 1:  restoreViewport();     break;
            case 2:  exitScreen();          break;
            case 12: showLines();          break;
            case 4:  initLayout(); break;
            case 7:  clearList();          break;
            // Falls through to the shared break, so screen 11 needs no other teardown.
            case 11: finishMapSetup();
            case 5:
            case 6:
            case 8:
            case 9: break;
            case 10: resetTextScreen(); break;
        }
    }

    /* ================================================================== */
    /*  enterState                                                         */
    /* ================================================================== */

    public final boolean enterState(int mode) {
        // Two-step setup. Step 0 resets the layout, loads entries and patches the entry data, then
        // returns false. The next call returns true.
        offsetX = 0;
        clipRight = screenWidth;
        clipMin = 0;
        clipBottom = screenHeight;
        messageTimer = 0;
        font = largeFont;
        lineHeight = blinkPhase;
        // If the image fails to load, arrowImage keeps its previous value.
        try { arrowImage = Image.createImage("/arrows.png"); } catch (IOException ioEx) { }

        loadEntries();

        if (mode == 0) {
            // Header byte 0 stores the screen to return to. Cancel in updateScene reads it back
            // into nextState.
            if (lastOp >= 0) {
                mapData[dataBase + 0] = (byte) lastOp;
            }
            needsRedraw  = true;
            showCancelButton     = true;

            // Case 0 falls through into case 10, so both set menu 131, and case 0 also hides
            // Cancel. Case 3 rewrites levelCount to 4.
            switch (levelCount) {

                case 0:  showCancelButton = false;
                case 10: setMenu(131, true); break;

                case 2:
                case 4:  needsRedraw = false; showCancelButton = false; break;

                case 3:  needsRedraw = false; showCancelButton = false; setMenu(131, true); levelCount = 4; break;

                case 8:
                    // In an entry, payload starts at offset 9. For sliders, payload+1 is the
                    // option count and payload+2 the current value.
                    mapData[findEntryOffset(5) + 9 + 2] = (byte) lastOp;
                    mapData[dataBase + 1] = 5;
                    break;

                case 6:  needsRedraw = true; showCancelButton = false; break;

                case 7: {
                    int slot1 = findEntryOffset(4) + 9;
                    int flag1 = 0;
                    if (enabled) flag1 = 1;
                    mapData[slot1+2] = (byte)flag1;
                    int slot2 = findEntryOffset(5) + 9;
                    int flag2 = 1;
                    if (GameContext.ready) flag2 = 0;
                    mapData[slot2+2] = (byte)flag2;
                    // The slider values for entries 6 and 7 come from dataBuffer bytes 314 and
                    // 315. The 315 value is stored one lower.
                    byte value314 = dataBuffer[314];
                    int slot3 = findEntryOffset(6) + 9;
                    mapData[slot3+2] = (byte)value314;
                    int decValue = dataBuffer[315]- 1;
                    int slot4 = findEntryOffset(7) + 9;
                    mapData[slot4+2] = (byte)decValue;
                    break;
                }

                case 11: {
                    int slot = findEntryOffset(4) + 9;
                    // A pending commandArg overrides the stored value once, and paused is cleared.
                    // Otherwise the slider gets highNibble + 1 options with the last one selected.
                    if (paused) {
                        mapData[slot + 2] = (byte) commandArg;
                        paused = false;
                    } else {
                        mapData[slot + 1] = (byte) (highNibble + 1);
                        mapData[slot + 2] = (byte) highNibble;
                    }
                    setMenu(131, true);
                    break;
                }
                case 12: {
                    int slot = findEntryOffset(4) + 9;
                    if (paused) {
                        mapData[slot + 2] = (byte) commandArg;
                        paused = false;
                    } else {
                        mapData[slot + 1] = (byte) (lastCommandId + 1);
                        mapData[slot + 2] = (byte) lastCommandId;
                    }
                    setMenu(131, true);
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
        // Font.getFont(64, 0, 0) is the proportional face, plain style, medium size. The clip
        // window returns to the full screen.
        font = Font.getFont(64, 0, 0);
        lineHeight = font.getHeight();
        clearArray(hintLines);
        offsetX = 0;
        clipRight = screenWidth;
        clipMin = 0;
        clipBottom = screenHeight;
    }

    /* ================================================================== */
    /*  paintScene()                                                       */
    /* ================================================================== */

    public final void paintScene(Graphics g) {
        int selectedOffset = dataBase + 6;
        // + binds before >>, so the scroll moves halfway to the target in header bytes 4/5 each
        // frame. The shift rounds down, so approaching 40 from 39 stays at 39 ((39 + 40) >> 1).
        int newScrollX = scrollX2 + mapData[dataBase + 4] >> 1;
        int newScrollY = scrollY2 + mapData[dataBase + 5] >> 1;
        scrollX2 = newScrollX;
        scrollY2 = newScrollY;
        int entryOffset = dataBase + 6;
        int worldX = 0;
        int worldY = 0;
        g.setClip(0, 0, screenWidth, screenHeight);

        // Entries are variable-length and walked with nextEntry, so an index maps to an offset
        // only by walking or findEntryOffset.
        for (int entry = 0; entry < entryCount; entry++) {
            if (entry == defaultIndex) { selectedOffset = entryOffset; }

            byte flags;
            // Bit 0x20 clear skips the entry entirely.
            if (((flags = mapData[entryOffset + 0]) & 0x20) == 0) {
                entryOffset = nextEntry(entryOffset);
            } else {
                byte refCode;
                // Bit 0x40 marks an entry placed on screen. Entries without it are logic entries
                // (timer, select, clip area).
                if ((flags & 0x40) != 0) {
                    // The low 7 bits of byte 1 name a parent entry, with 0x7F meaning none. The
                    // position is then relative to the world position the parent stored in its
                    // bytes 4/5.
                    if (((refCode = mapData[entryOffset + 1]) & 0x7F) != 0x7F) {
                        int refOffset = findEntryOffset(refCode & 0x7F);
                        worldX = mapData[refOffset + 4];
                        worldY = mapData[refOffset + 5];
                    }

                    int width = mapData[entryOffset + 6] & 0xFF;
                    int height = mapData[entryOffset + 7] & 0xFF;
                    byte angle = mapData[entryOffset + 2];
                    int speed = mapData[entryOffset + 3] & 0xFF;

                    // With bit 0x80 of byte 1, byte 2 is a horizontal offset with y fixed at -4.
                    // Byte 2 of -1 instead places the entry at -(screenHeight >> 3).
                    if ((refCode & 0xFFFFFF80) != 0) {
                        if (angle == -1) {
                            worldY = -(screenHeight >> 3);
                        } else {
                            worldX += angle;
                            worldY = -4;
                        }
                    } else {
                        // Otherwise byte 2 is an angle and byte 3 a distance. The products are
                        // shifted down 16 bits as fixed-point fractions.
                        worldX += speed * GameContext.sinFixed(angle << 3) >> 16;
                        worldY += speed * GameContext.cosFixed(angle << 3) >> 16;
                    }

                    // World origin is the screen centre, with y pointing up.
                    int drawX = worldX + (screenWidth >> 1);
                    int drawY = (screenHeight >> 1) - worldY;

                    // Flag bit 4 pins the entry to the screen, ignoring scroll.
                    if ((flags & 4) == 0) {
                        drawX -= newScrollX;
                        drawY += newScrollY;
                    }

                    byte anchor;
                    // Byte 8 holds the anchor. Horizontally: 0x10 set means left edge, 0x20 set
                    // means right edge, neither means centred. Vertically: 0x40 set means top,
                    // 0x80 set means centred on the upper quarter line, neither means centred.
                    if (((anchor = mapData[entryOffset + 8]) & 0x10) == 0) {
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
                    if (entry == defaultIndex) {
                        // The corrected target reaches the screen through the halving step above,
                        // so the selection eases into view over several frames.
                        if (drawX < offsetX) { mapData[dataBase + 4] -= (offsetX - drawX); }
                        if (drawY < clipMin) { mapData[dataBase + 5] += clipMin - drawY; }
                        if (drawX + width > clipRight) { mapData[dataBase + 4] += drawX + width - clipRight; }
                        if (drawY + height > clipBottom) { mapData[dataBase + 5] -= drawY + height - clipBottom; }
                    }
                    // Flag bit 16 clamps the entry inside the screen and shifts its world position
                    // along with it.
                    if ((flags & 16) != 0) {
                        if (drawX < 0) { worldX -= drawX; drawX = 0; }
                        if (drawY < 0) { worldY += drawY; drawY = 0; }
                        if (drawX + width > screenWidth)  { worldX += drawX - screenWidth; drawX = screenWidth - width; }
                        if (drawY + height > screenHeight) { worldY -= drawY - screenHeight; drawY = screenHeight - height; }
                    }
                    // Stored as bytes, so a child reads a parent position in -128..127.
                    mapData[entryOffset + 4] = (byte) worldX;
                    mapData[entryOffset + 5] = (byte) worldY;
                    switch (anchor & 0xF) {
                        case 0:  // text
                            // 0x68 requires bits 0x08, 0x20 and 0x40, and 0x80 marks a selectable
                            // entry. Only such text reacts to the pointer.
                            if (
                                 (mapData[entryOffset + 0] & 0x68) == 104
                                 && (mapData[entryOffset + 0] & 0xFFFFFF80) != 0
                             ) {
                                // Payload byte 0 is an unsigned index into hintLines.
                                int stringWidth = font.stringWidth(hintLines[mapData[entryOffset + 9] & 0xFF]);
                                if (isPointInRect(cursorX2, cursorY2, drawX, drawY, stringWidth, lineHeight) && !isNotDragging()) {
                                    if (isPointInRect(dirtyY1, dirtyY2, drawX, drawY, stringWidth, lineHeight)) {
                                        animFrame2 = 22;
                                        pendingCommand = 22;
                                        clearDrag();
                                    }
                                }
                                // Hovering moves the selection to this entry.
                                if (isPointerInside(drawX, drawY, stringWidth, lineHeight) && defaultIndex != entry) {
                                    defaultIndex = entry;
                                    selectedOffset = entryOffset;
                                }
                                if (levelCount == 7 && defaultIndex == entry) { needsRedraw = true; }
                            }
                            drawTextEntry(g, drawX, drawY, entryOffset, entry);
                            break;
                        case 2: // button
                            // The hit area runs from drawX to screenWidth - drawX, i.e. symmetric
                            // about the screen centre.
                            if (isPointerInside(drawX, drawY, screenWidth - (drawX << 1), lineHeight) && entry != defaultIndex) {
                                defaultIndex = entry;
                            }
                            if (levelCount == 7 && defaultIndex == entry) { needsRedraw = false; }
                            drawButton(g, drawX, drawY, entryOffset, entry);
                            break;
                        case 6:  // frame
                            drawFrame(g, 0, 0, screenWidth, screenHeight);
                            break;
                        case 3:  // image
                            // Sprite index is payload byte 0 plus 10.
                            drawSprite(g, 10 + mapData[entryOffset + 9], drawX, drawY, 0);
                            break;
                        case 7:  // fill
                            // Payload bytes 0–2 are the red, green and blue of the fill.
                            g.setColor(mapData[entryOffset + 9] & 0xFF, mapData[entryOffset + 9 + 1] & 0xFF, mapData[entryOffset + 9 + 2] & 0xFF);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    switch (mapData[entryOffset + 8]) {
                        case 4:  // timer
                            // Fires once animTick passes payload byte 0.
                            if (animTick > mapData[entryOffset + 9]) { executeCommand(entryOffset, 0); }
                            break;
                        case 5: // select
                            // Fires only on commands 38 (OK), 22 (text tap) or 6.
                            if (pendingCommand != 38 && pendingCommand != 22 && pendingCommand != 6) {
                                break;
                            }
                            executeCommand(entryOffset, 0);
                            break;
                        case 10: // clip area
                            // Payload bytes are percentages of the screen. Example: 10, 20, 90, 80
                            // on 240×320 gives x 24–216 and y 64–256.
                            offsetX = screenWidth * mapData[entryOffset + 9] / 100;
                            clipMin = screenHeight * mapData[entryOffset + 9 + 1] / 100;
                            clipRight = screenWidth * mapData[entryOffset + 9 + 2] / 100;
                            clipBottom = screenHeight * mapData[entryOffset + 9 + 3] / 100;
                            g.setClip(offsetX, clipMin, clipRight - offsetX, clipBottom - clipMin);
                    }
                }
                entryOffset = nextEntry(entryOffset);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // scroll arrows at the clip edges
        if (clipTopHit && animTick % 4 == 0) {
            // Scroll arrows blink every 4th frame. Each hit flag is cleared once its arrow is
            // drawn.
            drawSpriteRegion(g, 21, screenWidth >> 1, clipMin - 7, 0, 0, 7, 6, 0, 0);
            clipTopHit = false;
        }
        if (clipBottomHit && animTick % 4 == 0) {
            drawSpriteRegion(g, 21, screenWidth >> 1, clipBottom + 1, 7, 0, 7, 6, 0, 0);
            clipBottomHit = false;
        }

        // Restores the entry-defined clip for overlays drawn later in the frame.
        g.setClip(offsetX, clipMin, clipRight - offsetX, clipBottom - clipMin);
        updateScene(selectedOffset);
        // A command is consumed by one paint. Only animFrame2 22 is reset here, so 38 and 47
        // remain in animFrame2.
        if (animFrame2 == 22) { animFrame2 = 0; }
        pendingCommand = 0;
        animTick++;
    }

    /* ================================================================== */
    /*  updateScene()                                                      */
    /* ================================================================== */

    public final void updateScene(int selected) {

        // Input is ignored while animTick is below 10.
        if (animTick < 10) { return; }

        // Header byte 1 mirrors the selected index.
        mapData[dataBase + 1] = (byte) defaultIndex;

        switch (pendingCommand) {
            default:
                break;

            // Remembers this screen in lastOp, so the next screen's step 0 stores it as the return
            // target.
            case 22: case 38: case 6:
                lastOp = levelCount;
                executeCommand(selected, 1);
                break;

            case 21: case 5: {
                switch (mapData[selected + 8]) {
                    case 2: {   // slider decrement
                        if (paused) {
                            cursorValue = commandArg;
                        } else {
                            cursorValue = mapData[selected + 9 + 2];
                        }
                        lastValue = cursorValue;
                        // Decrement wraps: with 4 options, 0 becomes 3. lastValue keeps the value
                        // from before the change.
                        if (cursorValue > 0) {
                            mapData[selected + 9 + 2] = (byte) (cursorValue - 1 & 0xFF);
                        } else {
                            mapData[selected + 9 + 2] = (byte) (mapData[selected + 9 + 1] - 1);
                        }
                        executeCommand(selected, 0);
                    }
                }
                break;
            }

            case 23: case 7: {
                switch (mapData[selected + 8]) {
                    case 2:  // slider increment
                    {
                        if (paused) {
                            cursorValue = commandArg;
                        } else {
                            cursorValue = mapData[selected + 9 + 2];
                        }
                        lastValue = cursorValue;
                        byte maxValue = mapData[selected + 9 + 1];
                        // Increment wraps: with 4 options, 3 becomes 0.
                        if (cursorValue < maxValue - 1) {
                            mapData[selected + 9 + 2] = (byte) (cursorValue + 1 & 0xFF);
                        } else {
                            mapData[selected + 9 + 2] = 0;
                        }
                        executeCommand(selected, 0);
                    }
                }
                break;
            }

            case 9: case 25: {  // select next
                int i = defaultIndex;
                int unused = 0;
                // Skips entries without bit 0x80 and stops at the last entry, with no wraparound.
                // The previous-entry search below stops at 0.
                while (++i < entryCount) {
                    int itemOffset = findEntryOffset(i);
                    if ((mapData[itemOffset] & 0xFFFFFF80) != 0) {
                        defaultIndex = i;
                        break;
                    }
                }
                break;
            }

            case 3: case 19: {  // select previous
                int i = defaultIndex;
                int unused = 0;
                while (--i >= 0) {
                    int itemOffset = findEntryOffset(i);
                    if ((mapData[itemOffset] & 0xFFFFFF80) != 0) {
                        defaultIndex = i;
                        break;
                    }
                }
                break;
            }

            case 47: { // cancel
                // Cancel does nothing on screens 2–5 and needs key 9 held.
                if (levelCount >= 2 && levelCount <= 5) { return; }
                if (isKeyHeld(9)) {
                    updateEntries();
                    lastOp = -1;
                    // From screen 0, selection moves to header byte 2 minus 1. Otherwise the
                    // stored return screen is used.
                    if (levelCount == 0) {
                        nextState = 0;
                        mapData[dataBase + 1] = (byte) (mapData[dataBase + 2] - 1);
                    } else {
                        nextState = mapData[dataBase + 0];
                    }
                }
                break;
            }
        }
    }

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
    public int gameSpeed = 100000;

}
