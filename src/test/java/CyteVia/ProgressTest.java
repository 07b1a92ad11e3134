/*
 * Plays missions through the emulator and checks what each win leaves behind. The win helper
 * raises the victory message on the display thread and waits for its dialog to animate. The test
 * then reads the options byte of menu entry 4 and the stored record. MissionTest's helpers drive
 * the same canvas through the shared game field.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Won missions unlock the next ones, and the progress and campaign scores are stored. */
public class ProgressTest {
    /**
     * Static so that the static helper win can reach the canvas the test started.
     */
    static GameCanvas game;

    /** The mission's victory, as its trigger script's opcode 4 calls it. */
    static void win() throws Exception {
        Emu.key('5');
        Emu.screen(6);
        // callSerially runs the message on the MIDP event thread, in step with the canvas's own
        // key and paint handling, rather than on the test thread.
        Display.getDisplay(GameContext.midlet).callSerially(() -> game.showMessage(0, 98, 0));
        Emu.waitFor("the victory", () -> GameCanvas.activeScreen == 2 && game.dialogTextId == 98 && game.animTick > 12);
    }

    int options() {
        return game.menuData[game.entryOffset(4) + 10];
    }

    @Test
    public void winsUnlockTheNextMissionAndAreStored() throws Exception {
        game = Emu.start();
        // MissionTest's helpers read their own static game, so it is pointed at this canvas before
        // they are called.
        MissionTest.game = game;
        MissionTest.startMission(false, 0);
        win();
        assertEquals(0, game.dialogTextIndex);
        Emu.key('5');
        Emu.page(11);
        assertEquals(2, options());
        // Byte 28 packs tutorial progress in its high nibble and campaign progress in its low one.
        // After the first tutorial this gives 0x10, and after the first campaign mission below it
        // gives 0x21.
        assertEquals(0x10, Emu.record()[28]);

        // Set directly so that tutorial 2 can be started without playing the one before it.
        game.tutorialProgress = 2;
        MissionTest.toMainMenu();
        MissionTest.startMission(false, 2);
        win();
        // the last tutorial congratulates
        assertEquals(2, game.dialogTextIndex);
        Emu.key('5');
        MissionTest.toMainMenu();

        MissionTest.startMission(true, 0);
        win();
        Emu.key('5');
        Emu.screen(12);
        Emu.key(Emu.OK);
        Emu.page(12);
        assertEquals(2, options());
        assertEquals(0x21, Emu.record()[28]);
        assertTrue(game.readIntLE(0, 4) > 0);
        // The campaign's best score for mission 0 is stored little-endian in four bytes at record
        // offset 0.
        assertEquals(game.bestScores[0], game.readIntLE(0, 4));
    }
}
