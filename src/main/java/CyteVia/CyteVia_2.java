/*
 * Acts as the MIDlet entry point. The constructor picks a language code once. startApp builds and
 * starts the GameCanvas on its first call and resumes it on later calls. pauseApp copies dialog
 * scroll, screen and command state into GameCanvas statics, and the next startApp copies them
 * back. quit releases shared game state, stops rendering and the timer, then tells the platform
 * the MIDlet is destroyed.
 */
package CyteVia;

import javax.microedition.midlet.MIDlet;

public final class CyteVia_2 extends MIDlet {
    GameCanvas game = null;
    static String defaultLanguage;
    static byte languageId;

    public CyteVia_2() {
        GameContext.midlet = this;
        try {
            // Only a NullPointerException falls back to GameCanvas.detectLocale. The finally block
            // maps whichever string ends up chosen to languageId.
            defaultLanguage = super.getAppProperty("Default-Language");
        } catch (NullPointerException npe) {
            defaultLanguage = GameCanvas.detectLocale();
        } finally {
            languageId = GameCanvas.localeCode(defaultLanguage);
        }
    }


    public final void startApp() {
        DebugLog.logReady();
        // The first call builds the canvas and returns early. Every later call, such as after a
        // pause, takes the resume path below.
        if (game == null) {
            GameContext.midlet = this;
            game = new GameCanvas(this);
            GameContext.appPaused = false;
            game.soundId = -1;
            game.initGame();
            game.enterFullScreen();
            return;
        }
        game.continueGame();
        GameContext.applyState(game.soundId, game.loopSound);
        // These values are restored here; pauseApp saves them.
        GameCanvas.dialogScroll = GameCanvas.savedDialogScroll;
        GameCanvas.reopenScreen = GameCanvas.pausedScreen;
        GameCanvas.commandArg = GameCanvas.savedCommandArg;
        // Outside screens 2 and 10, the paused flag follows lastValue: zero clears it and any
        // other value sets it.
        if (GameCanvas.activeScreen != 2 && GameCanvas.activeScreen != 10) {
            if (GameCanvas.lastValue == 0) {
                GameCanvas.paused = false;
            } else {
                GameCanvas.paused = true;
            }
        }
        GameCanvas.exitRequested = false;
    }


    public final void destroyApp(boolean unconditional) {
        DebugLog.shutdown();
        game.stopTimer();
    }


    public final void pauseApp() {
        if (game != null) {
            game.idleTicks = 0;
            GameContext.pause();
            game.suspendGame();
            GameCanvas.suspended = true;
            GameCanvas.savedDialogScroll = GameCanvas.dialogScroll;
            // Only screen 7 is recorded as pausedScreen. For other screens the previously saved
            // value is kept and comes back as reopenScreen on resume.
            if (GameCanvas.activeScreen == 7) {
                GameCanvas.pausedScreen = GameCanvas.activeScreen;
            }
            GameCanvas.savedCommandArg = GameCanvas.commandArg;
        } else {
            GameCanvas.suspended = true;
            GameCanvas.savedDialogScroll = GameCanvas.dialogScroll;
        }
        GameContext.appPaused = true;
    }

    public final void quit() {
        GameContext.release();
        game.stopRendering();
        destroyApp(false);
        super.notifyDestroyed();
    }


}
