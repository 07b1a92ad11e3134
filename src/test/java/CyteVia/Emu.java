package CyteVia;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the MIDlet in MicroEmulator without a window and plays it by key and pointer events. */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, OK = -6, BACK = -7;
    static GameCanvas game;

    /** Starts the game and waits for the main menu, which the title pages lead to. */
    static GameCanvas start() throws Exception {
        String jad = new java.io.File("src/main/jad/CyteVia.jad").getAbsolutePath();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", jad, "CyteVia.CyteVia_2"});
        waitFor("the canvas", () -> GameContext.midlet != null && GameContext.midlet.game != null);
        game = GameContext.midlet.game;
        page(0);
        return game;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, check, 30000);
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until menu page n shows and takes input. */
    static void page(int n) throws Exception {
        waitFor("menu page " + n, () -> GameCanvas.activeScreen == 4 && game.menuPage == n && game.animTick > 12);
    }

    static void screen(int n) throws Exception {
        waitFor("screen " + n, () -> GameCanvas.activeScreen == n && game.nextScreen == n);
    }

    /** Waits until a text dialog shows and takes input. */
    static void dialog() throws Exception {
        waitFor("a dialog", () -> GameCanvas.activeScreen == 2 && game.nextScreen == 2 && game.animTick > 12);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameContext.midlet).getDisplayAccess();
    }

    /** Presses and releases a key, holding it for a few frames as a player does. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Moves the menu selection to entry n with Up and Down. */
    static void point(int n) throws Exception {
        for (int i = 0; i < 12 && game.selectedIndex != n; i++) {
            key(game.selectedIndex < n ? DOWN : UP);
        }
        if (game.selectedIndex != n) {
            throw new AssertionError("entry " + n + " cannot be selected");
        }
    }

    /** Chooses menu entry n as a player does: moves to it and presses Select. */
    static void choose(int n) throws Exception {
        point(n);
        key(SELECT);
    }

    /** Main menu > Play > Random Map > difficulty d (0 Easy, 1 Medium, 2 Expert), to the game view. */
    static void startRandomMap(int d) throws Exception {
        page(0);
        choose(4);
        page(1);
        for (int i = 0; i < 3 && game.menuData[game.entryOffset(4) + 11] != 2; i++) {
            key(RIGHT);
        }
        key(SELECT);
        page(10);
        for (int i = 0; i < 3 && game.menuData[game.entryOffset(4) + 11] != d; i++) {
            key(RIGHT);
        }
        key(SELECT);
        screen(11);
        screen(6);
    }

    /** Moves the map cursor to tile (x, y) with the keypad: 1 and 9 step x, 3 and 7 step y. */
    static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 300 && (game.cursorX != x || game.cursorY != y); i++) {
            key(game.cursorX < x ? '9' : game.cursorX > x ? '1' : game.cursorY < y ? '7' : '3');
        }
        waitFor("the cursor on " + x + "," + y, () -> game.cursorIndex == x + (y << 6));
    }

    /** Puts the cursor on (x, y) and presses Select there. */
    static void click(int x, int y) throws Exception {
        cursorTo(x, y);
        key(SELECT);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** The settings record as the game stored it. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Rms", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
