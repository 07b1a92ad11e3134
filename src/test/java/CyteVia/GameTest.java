/*
 * Plays one Easy random map through the emulator's key and pointer events, with each test building
 * on the state the earlier ones leave behind. Test e trains a villager in the house from test d,
 * and test f builds on top of what came before. JUnit runs the methods in name order, so the
 * letter prefixes fix that order, and a new test must take a letter that places it after the state
 * it needs. Checks read the canvas's arrays directly. Tile and unit positions are packed as x << 8
 * | y, units take eight ints each and buildings four, and the helpers below unpack them.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One Easy random map played from the menu: each test goes on from the one before, as a player
 * does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static GameCanvas game;

    @BeforeClass
    public static void startRandomMap() throws Exception {
        // Emu.start returns only once the main menu shows, so the random map is started from page
        // 0.
        game = Emu.start();
        Emu.startRandomMap(0);
    }

    static int x(int pos) {
        // Position words keep x in bits 8-15 and y in bits 0-7, as freeTileNear builds them;
        // 0x0A14 gives x 10 and y 20.
        return pos >>> 8 & 0xff;
    }

    static int y(int pos) {
        return pos & 0xff;
    }

    static int unitAt(int player, int unit) {
        // Each unit takes eight ints in unitData, the first holding its packed position, so unit
        // 3's position sits at index 24.
        return game.unitData[player][unit << 3];
    }

    /** The first of player 0's units of the given type. */
    static int unitOfType(int type) {
        // playerStats[0][2] is player 0's unit count, and the low byte of a unit's fourth int is
        // its type.
        for (int u = 0; u < game.playerStats[0][2]; u++) {
            if ((game.unitData[0][(u << 3) + 3] & 0xff) == type) {
                return u;
            }
        }
        throw new AssertionError("no unit of type " + type);
    }

    static int building(int player, int type) {
        // Buildings take four ints each, with the type in the low byte of the fourth;
        // playerStats[player][4] counts them, and -1 means the player has none of that type.
        for (int b = 0; b < game.playerStats[player][4]; b++) {
            if ((game.buildingSlots[player][(b << 2) + 3] & 0xff) == type) {
                return b;
            }
        }
        return -1;
    }

    /** The free explored ground tile nearest (x, y) at least two tiles from it. */
    static int freeTileNear(int cx, int cy) {
        return freeTileNear(cx, cy, 0xffff);
    }

    /** Likewise, with the tile bits that must be clear (0xfff: free, explored or not). */
    static int freeTileNear(int cx, int cy, int mask) {
        // Each pass scans the whole square of half-width r row by row from its top-left corner.
        // The tile returned is therefore the first free one in that order within the smallest
        // square that holds one, not the nearest by distance. For (10, 10) the first pass starts
        // at (8, 8).
        for (int r = 2; r < 20; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    int x = cx + dx;
                    int y = cy + dy;
                    // (x | y) >= 0 tests both coordinates for a sign in one comparison. With the
                    // default mask 0xffff every bit must be clear, fog flags included, while 0xfff
                    // ignores the top four bits.
                    if ((x | y) >= 0 && x < 64 && y < 64 && (game.tileMap[x + (y << 6)] & mask) == 0) {
                        return x << 8 | y;
                    }
                }
            }
        }
        throw new AssertionError("no free tile");
    }

    /** Opens the build menu with * and places building type at a free tile near the town centre. */
    static int build(int type) throws Exception {
        // The count is taken before placing so that the wait below can tell when the new building
        // is added.
        int count = game.playerStats[0][4];
        Emu.key('*');
        Emu.screen(7);
        int cell = -1;
        // panelList holds the types offered on the build screen, and the cell found is chosen with
        // the keypad digit counted from '1'.
        for (int i = 0; i < game.panelListSize; i++) {
            if (game.panelList[i] == type) {
                cell = i;
            }
        }
        assertTrue("building " + type + " offered", cell >= 0);
        Emu.key('1' + cell);
        Emu.key(Emu.SELECT);
        Emu.screen(6);
        // Cursor mode 1 is placement: the next Select on the map puts the building down.
        assertEquals(1, game.cursorMode);
        // The first building slot holds player 0's town centre, type 9, as test a checks.
        int tc = game.buildingSlots[0][0];
        int at = freeTileNear(x(tc), y(tc));
        Emu.click(x(at), y(at));
        Emu.waitFor("the building placed", () -> game.playerStats[0][4] == count + 1);
        int b = building(0, type);
        // Bit 30 of a building's third int stays set until the building is finished.
        Emu.waitFor("the building finished", () -> (game.buildingSlots[0][(b << 2) + 2] & 0x40000000) == 0);
        // with help on, the first building of a type explains itself
        Emu.dialog();
        // With help on, text 70 at the building's type explains it, and key '5' closes the dialog
        // so the game view returns.
        assertEquals(70, game.dialogTextId);
        assertEquals(type, game.dialogTextIndex);
        Emu.key('5');
        Emu.screen(6);
        return b;
    }

    @Test
    public void a_randomMapHasBothBases() {
        // Type 9 is each side's first building, and player 0 starts with three units. Tiles with
        // bits 8 and 9 both set carry a resource, with its kind in the low two bits, and every
        // kind must appear at least once.
        assertEquals(9, game.buildingSlots[0][3] & 0xff);
        assertEquals(9, game.buildingSlots[1][3] & 0xff);
        assertEquals(3, game.playerStats[0][2]);
        assertTrue(game.playerStats[1][2] >= 2);
        int[] kinds = new int[4];
        for (int i = 0; i < 4096; i++) {
            if ((game.tileMap[i] & 0x300) == 0x300) {
                kinds[game.tileMap[i] & 3]++;
            }
        }
        for (int k = 0; k < 4; k++) {
            assertTrue("resource kind " + k, kinds[k] > 0);
        }
    }

    @Test
    public void b_selectAndMove() throws Exception {
        int scout = unitOfType(5);
        int at = unitAt(0, scout);
        Emu.click(x(at), y(at));
        // Bit 15 of a unit's fifth int marks it selected after the first click.
        assertTrue((game.unitData[0][(scout << 3) + 4] & 0x8000) != 0);
        int to = freeTileNear(x(at), y(at));
        Emu.click(x(to), y(to));
        // The scout's index is taken afresh on each check rather than reused.
        Emu.waitFor("the scout to arrive", () -> unitAt(0, unitOfType(5)) == to);
    }

    @Test
    public void c_villagerGathersAndDelivers() throws Exception {
        int villager = unitOfType(0);
        int at = unitAt(0, villager);
        int tree = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < 4096; i++) {
            // Tile index i keeps x in its low six bits and y above them. Masking with 0x303 and
            // comparing to 0x301 picks resource kind 1 (trees), and the smallest squared distance
            // picks the nearest one.
            int d = (i & 63) - x(at);
            int e = (i >> 6) - y(at);
            if ((game.tileMap[i] & 0x303) == 0x301 && d * d + e * e < best) {
                best = d * d + e * e;
                tree = i;
            }
        }
        // playerStats[0][5] is read as player 0's wood. The walk, the chopping and the return trip
        // take a while, so the wait allows 90 seconds.
        int wood = game.playerStats[0][5];
        Emu.click(x(at), y(at));
        Emu.click(tree & 63, tree >> 6);
        Emu.waitFor("wood delivered", () -> game.playerStats[0][5] > wood, 90000);
    }

    @Test
    public void d_buildHouse() throws Exception {
        int cap = game.playerStats[0][3];
        build(11);
        // A finished house raises the cap in playerStats[0][3] by exactly five.
        Emu.waitFor("the population cap raised", () -> game.playerStats[0][3] == cap + 5);
    }

    @Test
    public void e_houseTrainsVillager() throws Exception {
        int units = game.playerStats[0][2];
        // Clicking the house from test d is the only input given, so the wait relies on that
        // selection alone to produce a trained villager.
        int house = game.buildingSlots[0][building(0, 11) << 2];
        Emu.click(x(house), y(house));
        Emu.waitFor("a villager trained", () -> game.playerStats[0][2] == units + 1);
    }

    @Test
    public void f_researchAndAgeAdvance() throws Exception {
        // Building type 10 comes first, and then Select on the town centre's panel starts the age
        // research.
        build(10);
        int tc = game.buildingSlots[0][0];
        Emu.click(x(tc), y(tc));
        Emu.screen(7);
        Emu.key(Emu.SELECT);
        Emu.waitFor("the Feudal Age", () -> game.playerStats[0][0] == 1);
        Emu.dialog();
        // The age advance opens text 62 at index 0, which must be closed with '5' before the camp
        // can be built.
        assertEquals(62, game.dialogTextId);
        assertEquals(0, game.dialogTextIndex);
        Emu.key('5');
        Emu.screen(6);
        // build(0) returns the camp's building index, shifted by two to reach its packed position.
        int camp = game.buildingSlots[0][build(0) << 2];
        int carry = game.playerStats[0][50];
        Emu.click(x(camp), y(camp));
        Emu.screen(7);
        Emu.key(Emu.SELECT);
        // The research is taken as done once playerStats[0][50] rises by five.
        Emu.waitFor("Double Bit Axe researched", () -> game.playerStats[0][50] == carry + 5);
    }

    /** Puts an enemy pikeman on the free tile nearest (x, y), as a trigger script's spawn does. */
    static int enemyNear(int x, int y) throws Exception {
        int at = freeTileNear(x, y);
        // The count taken before the add is returned and used as the new pikeman's index.
        int n = game.playerStats[1][2];
        assertTrue(game.addUnit(1, 2, x(at), y(at), false));
        return n;
    }

    @Test
    public void g_unitsFightAndDie() throws Exception {
        int scout = unitOfType(5);
        int at = unitAt(0, scout);
        int enemy = enemyNear(x(at), y(at));
        // Stat 87 of either player rises when a unit falls, so the sum catches a loss on either
        // side.
        int lost = game.playerStats[0][87] + game.playerStats[1][87];
        int target = unitAt(1, enemy);
        Emu.click(x(at), y(at));
        Emu.click(x(target), y(target));
        // The low nibble of a unit's eighth int reads 1 while it attacks.
        Emu.waitFor("the scout attacking", () -> (game.unitData[0][(unitOfType(5) << 3) + 7] & 0xf) == 1);
        Emu.waitFor("a unit killed", () -> game.playerStats[0][87] + game.playerStats[1][87] > lost, 60000);
    }

    @Test
    public void h_towerShootsAnEnemy() throws Exception {
        int tower = build(12);
        int at = game.buildingSlots[0][tower << 2];
        int enemy = enemyNear(x(at), y(at));
        // buildingData[0][3] turns positive once the tower fires. The enemy counts as hit when it
        // is gone (the unit count is at or below its index) or its health byte is below 255.
        Emu.waitFor("a tower shot", () -> game.buildingData[0][3] > 0);
        Emu.waitFor("the enemy hit", () -> game.playerStats[1][2] <= enemy || (game.unitData[1][(enemy << 3) + 4] & 0xff) < 255);
    }

    @Test
    public void i_enemyGathersAndBuilds() throws Exception {
        // The enemy acts on its own here, and must lift stat 90 above 0 and stat 88 above 1 within
        // two minutes.
        Emu.waitFor("the enemy to gather and build",
                () -> game.playerStats[1][90] > 0 && game.playerStats[1][88] > 1, 120000);
    }

    @Test
    public void j_pauseAndResumeRedrawTheGameView() throws Exception {
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(GameContext.midlet);
        // pauseApp sets appPaused. startApp then asks for a full redraw, which the next frame
        // serves by clearing redrawRequested.
        access.pauseApp();
        assertTrue(GameContext.appPaused);
        access.startApp();
        Emu.waitFor("the redraw", () -> !GameContext.redrawRequested);
        // frameTick must climb by more than ten after the redraw, showing the game loop runs again
        // rather than a single paint.
        int tick = game.frameTick;
        Emu.screen(6);
        Emu.waitFor("the game going on", () -> game.frameTick > tick + 10);
    }

    @Test
    public void k_aTapOnTheMapPutsTheCursorOnTheTappedTile() throws Exception {
        int tc = game.buildingSlots[0][0];
        // The cursor goes twelve tiles from the town centre towards the middle of the map, so the
        // centre lands off the screen centre but within reach, and '#' then opens map screen 1.
        Emu.cursorTo(x(tc) < 32 ? x(tc) + 12 : x(tc) - 12, y(tc));
        Emu.key('#');
        Emu.screen(1);
        // idleTicks reaching mapHeight is taken as the map being fully drawn.
        Emu.waitFor("the map drawn", () -> game.idleTicks >= game.mapHeight);
        // the map draws tile (x, y) at 2x - 2y across and x + y down, the cursor at the screen centre
        int dx = x(tc) - game.cursorX;
        int dy = y(tc) - game.cursorY;
        // Example: with the cursor twelve tiles right of the centre, dx is -12 and dy is 0, so the
        // tap lands 24 pixels left of and 12 above the screen centre. The check below allows one
        // tile either way.
        Emu.tap((game.screenWidth >> 1) + 2 * (dx - dy), (game.screenHeight >> 1) + dx + dy);
        Emu.screen(6);
        assertTrue(Math.abs(game.cursorX - x(tc)) <= 1 && Math.abs(game.cursorY - y(tc)) <= 1);
    }
}
