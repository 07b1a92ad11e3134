package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every tutorial and campaign mission from its menu: its map and texts load, and it ends. */
public class MissionTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emu.start();
        // every mission unlocked, as the record of a player who has won them all
        game.tutorialProgress = 2;
        game.campaignProgress = 6;
    }

    /** Main menu > Play > Tutorial or Campaign > mission n. */
    static void startMission(boolean campaign, int n) throws Exception {
        Emu.page(0);
        Emu.choose(4);
        Emu.page(1);
        for (int i = 0; i < 3 && game.menuData[game.entryOffset(4) + 11] != (campaign ? 1 : 0); i++) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.SELECT);
        Emu.page(campaign ? 12 : 11);
        for (int i = 0; i < 8 && game.menuData[game.entryOffset(4) + 11] != n; i++) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.SELECT);
        int text = campaign ? 71 + n : 78 + n;
        Emu.waitFor("the mission's first text",
                () -> GameCanvas.activeScreen == 2 && game.dialogTextId == text && game.animTick > 12, 60000);
    }

    /** Back to the main menu from the statistics or a menu page. */
    static void toMainMenu() throws Exception {
        Emu.waitFor("the menu", () -> GameCanvas.activeScreen == 12 || GameCanvas.activeScreen == 4);
        if (GameCanvas.activeScreen == 12) {
            Emu.key(Emu.OK);
        }
        for (int i = 0; i < 4 && !(GameCanvas.activeScreen == 4 && game.menuPage == 0); i++) {
            Emu.page(game.menuPage);
            Emu.key(Emu.BACK);
        }
        Emu.page(0);
    }

    /** All of player 0's units and buildings fall, as they do in a lost fight. */
    static void loseEverything() throws Exception {
        Display.getDisplay(GameContext.midlet).callSerially(() -> {
            while (game.playerStats[0][4] > 0) {
                game.removeBuilding(0, game.playerStats[0][4] - 1);
            }
            while (game.playerStats[0][2] > 0) {
                game.removeUnit(0, game.playerStats[0][2] - 1);
            }
        });
    }

    @Test
    public void everyMissionLoadsShowsItsTextAndEndsInDefeat() throws Exception {
        for (int m = 0; m < 10; m++) {
            boolean campaign = m >= 3;
            int n = campaign ? m - 3 : m;
            startMission(campaign, n);
            assertTrue(game.playerStats[0][2] + game.playerStats[0][4] > 0);
            assertTrue(game.playerStats[1][2] + game.playerStats[1][4] > 0);
            Emu.key('5');
            Emu.waitFor("the game view", () -> GameCanvas.activeScreen == 6);
            loseEverything();
            Emu.waitFor("the defeat", () -> GameCanvas.activeScreen == 2 && game.dialogTextId == 98 && game.animTick > 12);
            assertEquals(1, game.dialogTextIndex);
            Emu.key('5');
            toMainMenu();
        }
    }
}
