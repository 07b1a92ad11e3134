package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MatchEndTest {
    @Test
    public void destroyingTheEnemyTownCentreWinsShowsStatisticsAndStoresTheSeeds() throws Exception {
        GameCanvas game = Emu.start();
        GameTest.game = game;
        Emu.startRandomMap(0);
        short[] first = game.tileMap.clone();
        // the enemy town centre is down to its last hit point and a scout of ours stands beside it
        int tc = game.buildingSlots[1][0];
        game.buildingSlots[1][2] = game.buildingSlots[1][2] & ~0xff | 1;
        int at = GameTest.freeTileNear(GameTest.x(tc), GameTest.y(tc), 0xfff);
        game.addUnit(0, 5, GameTest.x(at), GameTest.y(at), false);
        Emu.click(GameTest.x(at), GameTest.y(at));
        Emu.click(GameTest.x(tc), GameTest.y(tc));
        Emu.dialog();
        assertEquals(98, game.dialogTextId);
        assertEquals(0, game.dialogTextIndex);
        // the first map grew from the default seeds 0x2020; the seeds it left are stored for the next
        int seeds = (Emu.record()[31] & 0xff) | (Emu.record()[32] & 0xff) << 8;
        assertTrue(seeds != 0 && seeds != 0x2020);
        Emu.key('5');
        Emu.screen(12);
        Emu.key(Emu.OK);
        Emu.page(1);
        Emu.key(Emu.BACK);
        Emu.startRandomMap(0);
        assertFalse(Arrays.equals(first, game.tileMap));
    }
}
