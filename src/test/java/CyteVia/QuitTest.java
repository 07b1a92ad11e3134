/*
 * Opens the quit page twice. SELECT on its first choice goes back to page 0, while pointing at
 * item 4 and selecting stops the frame timer and sets quitRequested.
 */
package CyteVia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAsksAndYesEndsTheMidlet() throws Exception {
        GameCanvas game = Emu.start();
        Emu.choose(9);
        Emu.page(8);
        Emu.key(Emu.SELECT);
        Emu.page(0);
        Emu.choose(9);
        Emu.page(8);
        Emu.point(4);
        Emu.display().keyPressed(Emu.SELECT);
        Emu.waitFor("the MIDlet to end", () -> !GameCanvas.isTimerRunning(game));
        assertTrue(game.quitRequested);
    }
}
