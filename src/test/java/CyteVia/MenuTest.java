/*
 * Drives the title and menu pages through key and pointer events on one emulator that is started
 * once. Each test begins and ends on main menu page 0, which the @Before wait enforces. Tests read
 * labels, the selection, the stored record and the sound state straight from the canvas and
 * GameContext. Record byte 30 holds the sound setting, 314 the volume and 315 the language.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title pages, the menu pages, their dialogs and options, by keys and by pointer. */
public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        game = Emu.start();
    }

    @Before
    public void onMainMenu() throws Exception {
        // A test that leaves the menu off page 0 makes the next one time out here.
        Emu.page(0);
    }

    @Test
    public void mainMenuListsItsEntries() {
        assertEquals("Play", game.labels[0]);
        assertEquals("Quit", game.labels[5]);
    }

    @Test
    public void keysMoveChooseAndGoBack() throws Exception {
        Emu.point(4);
        Emu.keys(Emu.DOWN, 4);
        // Entry 4 plus four Down presses lands on entry 8, the options entry, which opens page 7.
        assertEquals(8, game.selectedIndex);
        Emu.key(Emu.SELECT);
        Emu.page(7);
        assertEquals("Credits", game.labels[13]);
        Emu.key(Emu.BACK);
        Emu.page(0);
    }

    @Test
    public void pointerChoosesAnEntry() throws Exception {
        int entry = game.entryOffset(5);
        // Menu coordinates are centred on the screen with y pointing up. x is therefore added to
        // the centre and y subtracted, each corrected by the menu's scroll.
        int x = game.menuData[entry + 4] + (game.screenWidth >> 1) - game.menuScrollX;
        int y = (game.screenHeight >> 1) - game.menuData[entry + 5] + game.menuScrollY;
        Emu.tap(x, y);
        Emu.page(13);
        // A tap 20 by 10 pixels in from the bottom-right corner leaves the scores page for page 0.
        Emu.tap(game.screenWidth - 20, game.screenHeight - 10);
        Emu.page(0);
    }

    @Test
    public void instructionsOpenAsATextDialogThatCloses() throws Exception {
        Emu.choose(7);
        Emu.dialog();
        assertEquals("Ok", game.hintLines[0]);
        assertTrue(game.lineCount > 5);
        // a pause and resume over the dialog leave the sliders' resume state alone
        GameCanvas.lastValue = 1;
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(GameContext.midlet);
        access.pauseApp();
        access.startApp();
        assertFalse(GameCanvas.paused);
        Emu.waitFor("the redraw", () -> !GameContext.redrawRequested);
        Emu.dialog();
        Emu.key('5');
        Emu.page(0);
    }

    @Test
    public void optionsAreStoredAndShowAtOnce() throws Exception {
        Emu.choose(8);
        Emu.page(7);
        Emu.point(5);
        Emu.key(Emu.RIGHT);
        // Right on entry 5 turns sound off and writes 1 to record byte 30, and Left writes 0 back,
        // with soundOn following each time.
        Emu.waitFor("sound off", () -> Emu.record()[30] == 1);
        assertFalse(GameContext.soundOn);
        Emu.key(Emu.LEFT);
        Emu.waitFor("sound on", () -> Emu.record()[30] == 0);
        assertTrue(GameContext.soundOn);
        Emu.point(7);
        Emu.key(Emu.RIGHT);
        Emu.waitFor("English", () -> Emu.record()[315] == 1);
        Emu.key(Emu.RIGHT);
        Emu.waitFor("Simplified Chinese", () -> Emu.record()[315] == 2);
        // With Simplified Chinese chosen, the labels come from zhCnTexts at once, without leaving
        // the page.
        assertEquals(TextTable.zhCnTexts[24][13], game.labels[13]);
        Emu.keys(Emu.LEFT, 2);
        // Two Left presses from 2 reach value 4, the device language, whose labels read English in
        // the emulator.
        Emu.waitFor("the language of the device", () -> Emu.record()[315] == 4);
        assertEquals("Credits", game.labels[13]);
        Emu.key(Emu.BACK);
        Emu.page(0);
    }

    @Test
    public void storedVolumePlaysAfterARestart() throws Exception {
        Emu.choose(8);
        Emu.page(7);
        Emu.point(6);
        // Right is pressed until record byte 314 holds 2, the low level, trying at most three
        // times.
        for (int i = 0; i < 3 && Emu.record()[314] != 2; i++) {
            Emu.key(Emu.RIGHT);
        }
        assertEquals(2, Emu.record()[314]);
        Emu.key(Emu.BACK);
        Emu.page(0);
        // a new start, as startApp runs it, from the screen and level a new start has
        game.stopTimer();
        GameCanvas.activeScreen = 0;
        GameContext.setSoundLevel(0);
        boolean[] started = new boolean[1];
        Display.getDisplay(GameContext.midlet).callSerially(() -> {
            game.initGame();
            game.enterFullScreen();
            started[0] = true;
        });
        Emu.waitFor("the new start", () -> started[0]);
        Emu.page(0);
        assertEquals(2, GameContext.soundLevel);
    }

    @Test
    public void creditsRollAndOkReturns() throws Exception {
        Emu.choose(8);
        Emu.page(7);
        Emu.choose(8);
        Emu.screen(10);
        // animTick above 40 lets the credits run a while before OK returns to page 7.
        Emu.waitFor("the credits to roll", () -> game.animTick > 40);
        Emu.key(Emu.OK);
        Emu.page(7);
        Emu.key(Emu.BACK);
        Emu.page(0);
    }

    @Test
    public void scoresShowTheStoredScores() throws Exception {
        // bestScores is changed in memory only, and index 1 shows as the Campaign 2 line.
        game.bestScores[1] = 4321;
        Emu.choose(5);
        Emu.page(13);
        Emu.key(Emu.SELECT);
        Emu.dialog();
        boolean shown = false;
        for (int i = 0; i < game.lineCount; i++) {
            // Null lines are skipped and the rest trimmed before they are matched against the
            // expected text.
            shown |= game.hintLines[i] != null && game.hintLines[i].trim().equals("Campaign 2 4321");
        }
        assertTrue(shown);
        Emu.key('5');
        Emu.page(13);
        Emu.key(Emu.BACK);
        Emu.page(0);
    }
}
