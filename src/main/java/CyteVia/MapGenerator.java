package CyteVia;

/**
 * Lays out the 64x64 tile map a little at a time, one step per frame. Every number comes from
 * GameCanvas.nextRandom(), so the same two seeds always give the same map.
 */
final public class MapGenerator
{
    public int seed;
    public int progress;
    public int startPoints[];
    private short map[];
    private int groups;
    private int groupSize;
    private boolean placeStarts;
    private int stage;
    private int stages;

    /**
     * groups is the number of groups of each kind (water, trees, gold, stone) and groupSize the
     * length of the random walk that lays one group; gold and stone walks are half as long.
     */
    public final void begin(int groups, int groupSize, short tileMap[], boolean placeStarts)
    {
        this.groups = groups;
        this.groupSize = groupSize;
        this.placeStarts = placeStarts;
        map = tileMap;
        startPoints = new int[4];
        stage = 0;
        // One stage clears the ground, one per group, and the last one sets the start points.
        stages = (groups << 2) + 2;
        progress = 0;
    }

    public final boolean step()
    {
        if (stage >= stages)
            return true;
        if (stage == 0)
        {
            // Plain ground everywhere; the flag bits 12-15 (fog) are kept.
            for (int i = 0; i < 4096; i++)
                map[i] &= 0xf000;
        } else
        if (stage < stages - 1)
        {
            // Kinds take turns: 0 water, 1 trees, 2 gold, 3 stone.
            int kind = stage - 1 & 3;
            addGroup(kind, kind < 2 ? groupSize : groupSize >> 1);
        } else
        if (placeStarts)
        {
            // One start in each of two opposite corners, at least 21 tiles apart on each axis.
            int x0 = 6 + GameCanvas.nextRandom() % 16;
            int y0 = 6 + GameCanvas.nextRandom() % 16;
            int x1 = 57 - GameCanvas.nextRandom() % 16;
            int y1 = 57 - GameCanvas.nextRandom() % 16;
            if ((GameCanvas.nextRandom() & 1) != 0)
            {
                int t = x0;
                x0 = x1;
                x1 = t;
            }
            startPoints[0] = x0;
            startPoints[1] = y0;
            startPoints[2] = x1;
            startPoints[3] = y1;
            clearArea(x0, y0);
            clearArea(x1, y1);
        }
        stage++;
        progress = (stage << 8) / stages;
        return stage >= stages;
    }

    public final void release()
    {
        map = null;
        startPoints = null;
    }

    private final void addGroup(int kind, int length)
    {
        int x = GameCanvas.nextRandom() & 63;
        int y = GameCanvas.nextRandom() & 63;
        // Water is 768 alone; trees, gold and stone carry the full amount 31 in bits 2-6.
        int tile = 768 | kind;
        if (kind != 0)
            tile |= 31 << 2;
        while (length-- > 0)
        {
            int i = x + (y << 6);
            if ((map[i] & 0xfff) == 0)
                map[i] = (short)(map[i] & 0xf000 | tile);
            // Each step moves -1, 0 or 1 on both axes; the walk wraps at the map edges.
            int r = GameCanvas.nextRandom();
            x = x + r % 3 - 1 & 63;
            y = y + r / 3 % 3 - 1 & 63;
        }
    }

    private final void clearArea(int x, int y)
    {
        // A 5x5 square of plain ground around a start point, for the town centre and villagers.
        for (int j = -2; j <= 2; j++)
            for (int i = -2; i <= 2; i++)
                map[x + i + (y + j << 6)] &= 0xf000;
    }
}
