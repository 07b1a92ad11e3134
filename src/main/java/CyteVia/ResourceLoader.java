/*
 * Loads bundled resources into byte arrays by numeric id, and draws image regions clamped to the
 * image's bounds. An id maps to resourcePaths[id - 2], so the number beside each path is its id.
 * Constructing a ResourceLoader only opens that path into the static input stream. loadResource
 * then counts the bytes, rewinds or reopens the stream, and reads exactly that many into a new
 * array. The stream is one static field shared by every load, so each load replaces the one
 * before.
 */
package CyteVia;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class ResourceLoader {
    /**
     * Set by the constructor and consumed by loadResource. It holds whichever resource was opened
     * last.
     */
    private static DataInputStream input = null;

    /**
     * The index is the id minus 2. Id 2 gives index 0, "/sea.pnc", and id 133 gives index 131,
     * "/SoundLost.bin".
     */
    public static String[] resourcePaths = new String[]{
            "/sea.pnc", // 2
            "/Tree.pnc", // 3
            "/gold.pnc", // 4
            "/stone.pnc", // 5
            "/lightGround.pnc", // 6
            "/grayGround.pnc", // 7
            "/Slash_blue.pnc", // 8
            "/Slash_green.pnc", // 9
            "/Slash_red.pnc", // 10
            "/think.pnc", // 11
            "/logo_infusio_very_high.pnc", // 12
            "/Title_veryhigh.pnc", // 13
            "/logo_microsoft_very_high.pnc", // 14
            "/ImageMidp013.bin", // 15
            "/angle_high.pnc", // 16
            "/ImageMidp015.bin", // 17
            "/IngameBoard_high.pnc", // 18
            "/IconsUnitsVH.pnc", // 19
            "/IconsBuildingsVH.pnc", // 20
            "/IconsTechnosVH.pnc", // 21
            "/ImageMidp020.bin", // 22
            "/arrows.pnc", // 23
            "/unit_villager.pnc", // 24
            "/unit_villagerWoman.pnc", // 25
            "/unit_pikemen.pnc", // 26
            "/unit_swordMan.pnc", // 27
            "/unit_archer.pnc", // 28
            "/unit_cavalier.pnc", // 29
            "/unit_scout.pnc", // 30
            "/unit_battering.pnc", // 31
            "/unit_mangonel.pnc", // 32
            "/unit_conqueror.pnc", // 33
            "/building_BuildInProgress.pnc", // 34
            "/building_lumberCamp_Age1.pnc", // 35
            "/building_MinningCamp_Age1.pnc", // 36
            "/building_workshop_Age4.pnc", // 37
            "/building_castle_Age4.pnc", // 38
            "/building_university_Age4.pnc", // 39
            "/building_mill_Age2.pnc", // 40
            "/building_mill_Age3.pnc", // 41
            "/building_blacksmith_Age2.pnc", // 42
            "/building_blacksmith_Age3.pnc", // 43
            "/building_archery_Age2.pnc", // 44
            "/building_archery_Age3.pnc", // 45
            "/building_stable_Age2.pnc", // 46
            "/building_stable_Age3.pnc", // 47	
            "/building_TownCenter_Age1.pnc", // 48
            "/building_TownCenter_Age2.pnc", // 49
            "/building_TownCenter_Age3.pnc", // 50
            "/building_TownCenter_Age4.pnc", // 51
            "/building_Barracks_Age1.pnc", // 52
            "/building_Barracks_Age2.pnc", // 53
            "/building_Barracks_Age4.pnc", // 54
            "/building_farm_Age1.pnc", // 55
            "/building_farm_Age2.pnc", // 56
            "/building_farm_Age3.pnc", // 57
            "/building_outpost.pnc", // 58
            "/building_WatchTower.pnc", // 59
            "/building_guardTower.pnc", // 60
            "/building_keepTower.pnc", // 61
            "/ageHelp.txt", // 62
            "/buildingsDescriptor.txt", // 63
            "/technologyDescriptor.txt", // 64
            "/Credits.txt", // 65
            "/unitName.txt", // 66
            "/unitsDescriptor.txt", // 67
            "/technoName.txt", // 68
            "/buildingName.txt", // 69
            "/buildingHelp.txt", // 70
            "/campaign01.txt", // 71
            "/campaign02.txt", // 72
            "/campaign03.txt", // 73
            "/campaign04.txt", // 74
            "/campaign05.txt", // 75
            "/campaign06.txt", // 76
            "/campaign07.txt", // 77
            "/tutorial01.txt", // 78
            "/tutorial02.txt", // 79
            "/tutorial03.txt", // 80
            "/technoHelp.txt", // 81
            "/menuDialog.txt", // 82
            "/menuPage000.txt", // 83
            "/menuPage001.txt", // 84
            "/menuPage002.bin", // 85
            "/menuPage003.bin", // 86
            "/menuPage004.bin", // 87
            "/menuPage005.bin", // 88
            "/menuPage006.txt", // 89
            "/menuPage007.txt", // 90
            "/menuPage008.txt", // 91
            "/menuPage009.txt", // 92
            "/menuPage010.txt", // 93
            "/menuPage011.txt", // 94
            "/menuPage012.txt", // 95
            "/menuPage013.txt", // 96
            "/statistic.txt", // 97
            "/victoryAndLoose.txt", // 98
            "/testMidp.txt", // 99
            "/bigSpot.bin", // 100
            "/ageLink.bin", // 101
            "/animMidp.bin", // 102
            "/campaign01.map", // 103
            "/campaign02.map", // 104
            "/campaign03.map", // 105
            "/campaign04.map", // 106
            "/campaign05.map", // 107
            "/campaign06.map", // 108
            "/campaign07.map", // 109
            "/campaign01.trg", // 110
            "/campaign02.trg", // 111
            "/campaign03.trg", // 112
            "/campaign04.trg", // 113
            "/campaign05.trg", // 114
            "/campaign06.trg", // 115
            "/campaign07.trg", // 116
            "/menu.bin", // 117
            "/tutorial01.map", // 118
            "/tutorial02.map", // 119
            "/tutorial03.map", // 120
            "/playerParameter.bin", // 121
            "/priceTab.bin", // 122
            "/tabSequence.bin", // 123
            "/tutorial01.trg", // 124
            "/tutorial02.trg", // 125
            "/tutorial03.trg", // 126
            "/validTab.bin", // 127
            "/void.trg", // 128
            "/MotorolaV525.raw", // 129
            "/cosTable.bin", // 130
            "/SoundMenu.bin", // 131
            "/SoundWon.bin", // 132
            "/SoundLost.bin" // 133
    };

    /**
     * Any exception while opening is swallowed and leaves input unchanged. For a resource that is
     * not found, getResourceAsStream returns null, so the wrapped stream fails on its first read
     * inside loadResource.
     */
    ResourceLoader(final String path) {
        try {
            input = new DataInputStream(getClass().getResourceAsStream(path));
        } catch (Exception e) {
        }
    }

    final public static byte[] loadResource(final int id) {
        try {
            // An id below 2 or above 133 gives an out-of-range index, which the catch below turns
            // into a null result.
            new ResourceLoader(resourcePaths[id - 2]);
            // The mark is set before counting so that reset can return to the start. Its read
            // limit is 1,048,576 bytes (1 << 20).
            input.mark(1 << 20);

            int filesize = 0;
            // first pass only counts the bytes, then the stream is rewound or reopened
            while (input.read() != -1) {
                filesize++;
            }
            // If mark and reset are not supported, the stream is closed and the same path is
            // opened again, so readFully starts from byte zero either way.
            if (input.markSupported()) {
                input.reset();
            } else {
                input.close();
                new ResourceLoader(resourcePaths[id - 2]);
            }
            // Example: a 300-byte file counts 300 in the first pass, so a 300-byte array is
            // filled. An empty file yields a zero-length array, not null.
            byte[] data = new byte[filesize];
            input.readFully(data, 0, filesize);
            input.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clamps the source rectangle to the image before drawRegion. Example: sx = -5 and sw = 20
     * become sx = 0 and sw = 15. With a 100-pixel-wide image, sx = 90 and sw = 20 become sw = 10.
     * The destination x and y are not moved, and a null image draws nothing.
     */
    public static final void drawClippedRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int type, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        // naive edge clipping (no mapping) to prevent a crash
        if (sx < 0) {
            sw += sx;
            sx = 0;
        }
        if (sy < 0) {
            sh += sy;
            sy = 0;
        }
        // The right and bottom edges are trimmed after the left and top shifts, so these checks
        // use the already-corrected sx and sy.
        if (sx + sw > img.getWidth()) {
            sw = img.getWidth() - sx;
        }
        if (sy + sh > img.getHeight()) {
            sh = img.getHeight() - sy;
        }
        g.drawRegion(img, sx, sy, sw, sh, type, x, y, anchor);
    }
}
