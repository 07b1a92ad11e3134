/*
 * Exercises the game's rules by calling the canvas's methods directly and asserting on its arrays.
 * The frame timer is halted first, so no frame changes state between a test's writes and its
 * asserts. Every test shares the one static canvas and sets the fields it relies on before acting.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's own canvas with its frame timer stopped. */
public class RulesTest {
    static GameCanvas game;

    @BeforeClass
    public static void startAndHold() throws Exception {
        game = Emu.start();
        game.stopTimer();
        // Lets a frame that was already running when the timer stopped finish before any test
        // touches the state.
        Thread.sleep(200);
    }

    @Test
    public void menuPagesParseEntryByEntryToTheEndOfTheFile() {
        // The 14 pages lie end to end in menuData. Each header gives the entry count at +2 and the
        // label count at +3, and the entries begin 6 bytes in.
        int at = 0;
        for (int page = 0; page < 14; page++) {
            int entries = game.menuData[at + 2];
            int labels = game.menuData[at + 3];
            int end = game.skipBlock(at);
            int e = at + 6;
            for (int i = 0; i < entries; i++) {
                // The low nibble of entry byte 8 is its type. Types 0 and 2 carry a label index at
                // byte 9, and that index must point inside the page's label table.
                int type = game.menuData[e + 8] & 0xf;
                if (type == 0 || type == 2) {
                    assertTrue("page " + page + " entry " + i, game.menuData[e + 9] < labels);
                }
                e = game.nextEntry(e);
            }
            // Stepping entry by entry must land exactly where skipBlock says the page ends, so the
            // entry lengths and page lengths agree.
            assertEquals(end, e);
            if (labels > 0) {
                // Page p takes its labels from text table 83 + p, so its last label index must
                // resolve to text.
                assertTrue(new TextTable(83 + page).getText(labels - 1) != null);
            }
            at = end;
        }
        assertEquals(game.menuData.length, at);
    }

    @Test
    public void triggersFireOnceDisableThemselvesAndSkipDisabledOnes() {
        game.queue = new int[48];
        game.triggerTimers = new int[4];
        game.queueLength = 0;
        game.playerStats[0][5] = 3;
        // A trigger's first byte is its condition kind, negated while it is disabled. Each trigger
        // ends at 126 and the script at 127. Trigger 0 therefore starts at offset 0, trigger 1 at
        // 12 and trigger 2 at 18, the offsets asserted below.
        game.commandData = new byte[] {
            // stat 5 of player 0 equals 3: set it to 9, then disable this trigger
            7, 0, 5, 0, 3, 8, 0, 5, 9, 2, -1, 126,
            // disabled, with a two-operand condition: reset timer 0
            -6, 0, 1, 3, 0, 126,
            // disabled: stat 5 greater than 0 would set stat 6
            -7, 0, 5, 1, 0, 8, 0, 6, 1, 126,
            // a unit of type 2 was created by player 1: enable trigger 2
            5, 1, 2, -1, 1, 2, 126,
            // timer 0 after 10 passes: set stat 7
            2, 0, 1, 8, 0, 7, 4, 126,
            // at once: move player 1's unit 0 toward (12, 10), then disable this trigger
            2, 1, 0, 7, 1, 0, 12, 10, 2, -1, 126,
            127};
        game.playerStats[0][6] = 0;
        game.playerStats[0][7] = 0;
        game.playerStats[1][2] = 1;
        java.util.Arrays.fill(game.unitData[1], 0, 8, (short) 0);
        game.unitData[1][0] = 10 << 8 | 10;
        game.unitData[1][2] = 12 << 8 | 10;
        // On this first pass trigger 0 fires and disables itself, and the move trigger steps the
        // unit one cell in its high byte, from 10 to 11. The disabled triggers are passed over, so
        // trigger 1 never resets timer 0.
        game.runScript();
        assertEquals(9, game.playerStats[0][5]);
        assertEquals(11 << 8 | 10, game.unitData[1][0]);
        assertTrue(game.commandData[0] < 0);
        assertTrue(game.commandData[18] < 0);
        // Queues the unit-creation event that the enabling trigger watches for.
        game.pushQueue(1, 2, 2);
        game.runScript();
        assertTrue(game.commandData[18] > 0);
        assertTrue(game.commandData[12] < 0);
        // Trigger 2 is now enabled and stat 5 is 9, which is greater than 0, so it sets stat 6. By
        // the end of this pass the event queue is empty.
        game.runScript();
        assertEquals(1, game.playerStats[0][6]);
        assertEquals(0, game.queueLength);
        // Together with the three passes above this makes ten passes, and the timer trigger has
        // still not fired. It fires only on the eleventh pass, setting stat 7 to 4.
        for (int i = 0; i < 7; i++) {
            game.runScript();
        }
        assertEquals(0, game.playerStats[0][7]);
        game.runScript();
        assertEquals(4, game.playerStats[0][7]);
    }

    @Test
    public void costsComeFromThePriceTableAndResourcesNeverGoBelowZero() {
        // Table 122 holds three costs per item, paid from stock slots 5, 6 and 7. Kind 1 item 11
        // sits at entry (10 + 11) * 3.
        game.costTable = ResourceLoader.loadResource(122);
        int[] stock = game.playerStats[1];
        stock[5] = 15;
        stock[6] = 15;
        stock[7] = 14;
        // the Feudal Age, research 21
        assertFalse(game.canAfford(1, 2, 21));
        stock[7] = 15;
        assertTrue(game.canAfford(1, 2, 21));
        game.subtractCost(1, 2, 21);
        assertEquals(0, stock[5] + stock[6] + stock[7]);
        // Slot 5 is already 0, so this payment leaves it at 0 instead of going negative. Adding
        // the cost back then gives exactly the table value.
        game.subtractCost(1, 1, 11);
        assertEquals(0, stock[5]);
        game.addCost(1, 1, 11);
        assertEquals(game.costTable[(10 + 11) * 3], stock[5]);
        // no room for a 27th unit: nothing is paid
        stock[5] = 20;
        game.playerStats[1][2] = 26;
        assertFalse(game.addUnit(1, 0, 20, 20, true));
        assertEquals(20, stock[5]);
    }

    @Test
    public void aStableQueuesTheUnitItTrainsInTheDarkAge() {
        int[] stats = game.playerStats[0];
        stats[0] = 0;
        stats[2] = 0;
        stats[3] = 5;
        stats[49] = 0;
        game.buildingSlots[0][2] = 255;
        game.buildingSlots[0][3] = 8;
        // Index 70 is read before the action so that the increment of one can be checked
        // afterwards.
        int scouts = stats[66 + 5 - 1];
        assertTrue(game.tryBuildingAction(0));
        assertEquals(scouts + 1, stats[66 + 5 - 1]);
    }

    @Test
    public void selectionAreaIsTheDiamondBetweenTwoCorners() {
        // a rotated rectangle from (3,1) to (5,5)
        assertTrue(game.isWithinSelection(4, 3, 3, 1, 5, 5));
        // A corner counts as inside. (3,5) lies within the corners' bounding box, yet falls
        // outside the rotated rectangle.
        assertTrue(game.isWithinSelection(3, 1, 3, 1, 5, 5));
        assertFalse(game.isWithinSelection(3, 5, 3, 1, 5, 5));
        // corners on one diagonal: only the line between them
        assertTrue(game.isWithinSelection(4, 4, 2, 2, 6, 6));
        assertFalse(game.isWithinSelection(4, 5, 2, 2, 6, 6));
        assertFalse(game.isWithinSelection(7, 7, 2, 2, 6, 6));
        // The anti-diagonal pair likewise covers only its own line, and (3,5) lies on it.
        assertTrue(game.isWithinSelection(3, 5, 2, 6, 6, 2));
        // a negative odd distance also moves the second corner one column left
        assertEquals(1 + (3 << 6), game.alignCell(5 + (3 << 6), 2 + (3 << 6)));
    }

    @Test
    public void campaignWinStoresProgressAndScoreInTheRecord() throws Exception {
        game.gameMode = 32;
        // Puts the canvas in campaign mode on mission 2, in the screen-6 state from which
        // showMessage treats text 98 as a win.
        GameCanvas.missionIndex = 2;
        game.campaignProgress = 2;
        game.tutorialProgress = 1;
        game.bestScores[2] = 0;
        game.playerStats[0][90] = 100;
        GameCanvas.activeScreen = 6;
        game.showMessage(0, 98, 0);
        assertEquals(12, game.menuPage);
        assertEquals(3, game.campaignProgress);
        byte[] record = Emu.record();
        // Campaign progress rises from 2 to 3 with tutorial progress at 1, so byte 28 becomes
        // 0x13.
        assertEquals(0x13, record[28]);
        // Mission 2's best score lies at offset 8, which is 2 * 4, matching offset 0 for mission
        // 0.
        assertEquals(game.bestScores[2], game.readIntLE(8, 4));
        assertTrue(game.bestScores[2] > 0);
        game.writeIntLE(31, 2, 0x1234);
        // Little-endian order puts the low byte 0x34 at offset 31 and 0x12 at offset 32.
        assertEquals(0x34, game.dataBuffer[31]);
        assertEquals(0x1234, game.readIntLE(31, 2));
    }

    @Test
    public void dialogTextIsWrappedToTheBoxAndFillsInTheScores() {
        game.dialogTextId = 82;
        game.dialogButtonKind = 0;
        game.shownScores[0] = 777;
        GameCanvas.activeScreen = 4;
        game.enterDialog(0);
        assertEquals("Ok", game.hintLines[0]);
        int width = game.clipRight - game.clipLeft;
        for (int i = 1; i < game.lineCount; i++) {
            assertTrue(game.hintLines[i], game.measureText(game.hintLines[i]) <= width);
        }
        game.dialogTextIndex = 3;
        // Text index 3 substitutes shownScores[0] into its body, so its third line reads Campaign
        // 1 777.
        game.wrapText(3);
        assertEquals("My Scores", game.hintLines[1].trim());
        assertEquals("Campaign 1 777", game.hintLines[3].trim());
        // a word wider than the box stands alone on its line
        game.clipLeft = 0;
        game.clipRight = 20;
        game.wrapText(3);
        assertEquals("My", game.hintLines[1].trim());
    }

    @Test
    public void withoutALanguageOrLocaleTheDefaultTextsAreUsed() {
        // Saved and restored in finally because the field is static and shared with the other
        // tests. Clearing the locale property leaves detectLocale nothing to read, so the default
        // code 2 is expected.
        String configured = CyteVia_2.defaultLanguage;
        CyteVia_2.defaultLanguage = null;
        System.clearProperty("microedition.locale");
        try {
            assertEquals(2, GameCanvas.localeCode(GameCanvas.detectLocale()));
        } finally {
            CyteVia_2.defaultLanguage = configured;
        }
    }
}
