package CyteVia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas holding game state in packed int and short arrays. The map is 64 x 64 with index x + (y
 * << 6), and positions pack as x << 8 | y.
 */
public final class GameCanvas extends Canvas implements CommandListener {
    static int frameCount = 0;
    static int sharedState;
    public int bufferOffset;
    boolean stateFlag = false;
    public String statusText;
    public int lineHeight;
    public int blinkPhase;
    public int animFrame;
    public int animTimer;
    public short cachedPosC;
    public short[][] unitData;
    public int[][] unitFields;
    public short[][] buildingData;
    public short[] tileMap;
    public int[][] playerStats;
    public int hintTimer;
    public int screenWidth;
    public int screenHeight;
    public boolean enabled = true;
    public int frameTick;
    public byte[] directionOffsets;
    public int messageTimer;
    public String loadingText;
    public String messageLine2;
    public boolean atTop;
    public byte[] techFlags;
    public int scrollX;
    public int scrollY;
    public int cursorIndex;
    public int brushSize;
    public int brushDepth;
    public int hudLeft;
    public byte[] menuImageData;
    public byte[] iconOffsets;
    public byte[] iconIndexes;
    private int pointerX;
    private int pointerY;
    private short cursorX2;
    private short cursorY2;
    int bestTileX;
    int bestTileY;
    int commandCount;

    /**
     * Advances construction, research and training for every entity of both players, one step per
     * call. unitFields holds 4 ints per entity: [0] the packed position x << 8 | y, [2] the state,
     * and [3] the type in its low byte.
     */
    final void updateUnits2() {
        for (int player = 0; player < 2; player++) {
            units:
            for (int index = 0, offset = 0; index < playerStats[player][4]; index++, offset += 4) {
                int state = unitFields[player][offset + 2];
                if ((state & 0x40000000) != 0) {
                    // building under construction
                    state += 8;
                    int type = unitFields[player][offset + 3] & 0xff;
                    // Construction progress is the low 16 bits and grows by 8 per call, so from 0
                    // it passes 255 on the 32nd call. Completion writes plain 255, which drops the
                    // construction flag and every other bit.
                    if ((state & 0xffff) >= 255) {
                        unitFields[player][offset + 2] = 255;
                        if (player == 0) {
                            messageTimer = 20;
                            TextTable table = new TextTable(69);
                            int textIndex = type;
                            // Building type 12 picks its text by how many of its three upgrades
                            // (flags 36, 40, 43) are done, adding 0 to 3 to the index.
                            if (type == 12) {
                                textIndex += techFlags[36];
                                textIndex += techFlags[40];
                                textIndex += techFlags[43];
                            }
                            messageLine2 = table.getText(textIndex);
                            loadingText = table.getText(16);
                            // The menu action runs only for player 0's first finished building of
                            // this type.
                            if (enabled && countEntities(0, type, true) == 1) {
                                onMenuAction(0, 70, type);
                            }
                        }
                        switch (type) {
                            case 9:
                                playerStats[player][3] += 5;
                                if (player == 0) {
                                    atTop = true;
                                }
                                break;
                            case 5:
                                // Raises the training rate (stat 56) by half, rounded down, e.g.
                                // 1000 becomes 1500.
                                playerStats[player][56] += playerStats[player][56] >> 1;
                                break;
                            case 10:
                                if (player == 0) {
                                    techFlags[2] = 1;
                                }
                                break;
                            case 3:
                                if (player == 0) {
                                    techFlags[9] = 1;
                                }
                                break;
                            case 2:
                                if (player == 0) {
                                    techFlags[7] = 1;
                                }
                                break;
                            case 7:
                                if (player == 0) {
                                    techFlags[4] = 1;
                                }
                                break;
                            case 8:
                                if (player == 0) {
                                    if (playerStats[0][0] < 2) {
                                        techFlags[5] = 1;
                                    } else {
                                        techFlags[6] = 1;
                                    }
                                }
                                break;
                            case 1:
                                // The first finished type 1 building stores its packed position in
                                // stat 10 and stops. The second one fills stat 11. Flag 11 is
                                // cleared only from the second one on.
                                if (playerStats[player][10] == -1) {
                                    playerStats[player][10] = unitFields[player][offset + 0];
                                    break;
                                }
                                if (playerStats[player][11] == -1) {
                                    playerStats[player][11] = unitFields[player][offset + 0];
                                }
                                if (player == 0) {
                                    techFlags[10 + type] = 0;
                                }
                                break;
                            case 11:
                                if (player == 0) {
                                    techFlags[0] = 1;
                                    atTop = true;
                                }
                                playerStats[player][3] += 5;
                                break;
                            case 12: {
                                playerStats[player][55] += playerStats[player][45] + playerStats[player][46];
                                // Each slot holds four shorts in buildingData. The slot offset is
                                // stored in the top byte of field 3, so only offsets below 256,
                                // that is the first 64 slots, survive intact. drawBuildingTile
                                // reads it back with >>> 24.
                                int slot = playerStats[player][48] << 2;
                                buildingData[player][slot + 0] = (short) offset;
                                buildingData[player][slot + 1] = 1000;
                                buildingData[player][slot + 3] = 0;
                                playerStats[player][48]++;
                                // The low 24 bits keep the building type; bits 24-31 now hold the
                                // slot offset.
                                unitFields[player][offset + 3] &= 0xffffff;
                                unitFields[player][offset + 3] |= slot << 24;
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        unitFields[player][offset + 2] += 8;
                    }
                } else if ((state & 0xff0000) != 0) {
                    if ((state & 0x20000000) != 0) {
                        // research in progress
                        if ((state & 0xff00) + 2048 >= 65280) {
                            // Effects apply only to player 0; player 1's research completes with
                            // no effect.
                            if (player == 0) {
                                int upgrade = -1;
                                switch (unitFields[0][offset + 3] & 0xff) {
                                    case 0:
                                        if (techFlags[26] == 0) {
                                            upgrade = 3;
                                            playerStats[0][50] += 5;
                                        } else if (techFlags[24] == 0) {
                                            upgrade = 1;
                                            playerStats[0][50] += 5;
                                        }
                                        break;
                                    case 4:
                                        if (techFlags[37] == 0) {
                                            upgrade = 14;
                                            for (int stat = 0; stat < 13; stat++) {
                                                playerStats[0][33 + stat]++;
                                            }
                                        } else if (techFlags[34] == 0) {
                                            upgrade = 11;
                                            playerStats[0][42]++;
                                            playerStats[0][45]++;
                                        } else if (techFlags[33] == 0) {
                                            upgrade = 10;
                                            for (int stat = 0; stat < 13; stat++) {
                                                playerStats[0][33 + stat]++;
                                            }
                                        } else if (techFlags[35] == 0) {
                                            upgrade = 12;
                                            playerStats[0][42]++;
                                            playerStats[0][45]++;
                                        }
                                        break;
                                    case 6:
                                        if (techFlags[27] == 0) {
                                            upgrade = 4;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][13 + stat]++;
                                            }
                                        } else if (techFlags[31] == 0) {
                                            upgrade = 8;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][23 + stat]++;
                                            }
                                        } else if (techFlags[30] == 0) {
                                            upgrade = 7;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][13 + stat]++;
                                            }
                                        } else if (techFlags[25] == 0) {
                                            upgrade = 2;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][23 + stat]++;
                                            }
                                        } else if (techFlags[23] == 0) {
                                            upgrade = 0;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][13 + stat]++;
                                            }
                                        } else if (techFlags[38] == 0) {
                                            upgrade = 15;
                                            techFlags[8] = 1;
                                            for (int stat = 0; stat < 9; stat++) {
                                                playerStats[0][23 + stat]++;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (techFlags[28] == 0) {
                                            upgrade = 5;
                                            playerStats[0][52] += 3;
                                        } else {
                                            if (techFlags[32] == 0) {
                                                upgrade = 9;
                                                playerStats[0][51] += 3;
                                            } else if (techFlags[42] == 0) {
                                                upgrade = 19;
                                                playerStats[0][52] += 3;
                                            } else if (techFlags[41] == 0) {
                                                upgrade = 18;
                                                playerStats[0][51] += 3;
                                            }
                                        }
                                        break;
                                    case 5:
                                        upgrade = 6;
                                        // This is the same half-again training rate boost as a
                                        // finished type 5 building.
                                        playerStats[0][56] += playerStats[0][56] >> 1;
                                        break;
                                    // Advancing the age sets no upgrade flag. Ages 1 and 2 each
                                    // unlock their own set of flags and swap a menu item.
                                    case 9:
                                        playerStats[0][0]++;
                                        if (playerStats[0][0] == 1) {
                                            techFlags[3 + 12] = 1;
                                            techFlags[4 + 12] = 1;
                                            techFlags[5 + 12] = 1;
                                            techFlags[6 + 12] = 1;
                                            techFlags[2] = 0;
                                            techFlags[3] = 1;
                                            replaceMenuItem(2, 3);
                                        } else if (playerStats[0][0] == 2) {
                                            techFlags[0 + 12] = 1;
                                            techFlags[2 + 12] = 1;
                                            techFlags[1 + 12] = 1;
                                            techFlags[6] = techFlags[5];
                                            techFlags[5] = 0;
                                            replaceMenuItem(5, 6);
                                        }
                                        atTop = true;
                                        onMenuAction(0, 62, playerStats[0][0] - 1);
                                        break;
                                    case 12:
                                        if (techFlags[36] == 0) {
                                            upgrade = 13;
                                            playerStats[0][47] = 0;
                                            playerStats[0][46] = 2;
                                            playerStats[0][45] = 15;
                                            playerStats[0][12] = 25;
                                            playerStats[1][12] = 25;
                                        } else if (techFlags[40] == 0) {
                                            upgrade = 17;
                                            playerStats[0][47] = 3;
                                            playerStats[0][46] = 3;
                                            playerStats[0][45] = 20;
                                            playerStats[0][12] = 36;
                                            playerStats[1][12] = 36;
                                        } else if (techFlags[43] == 0) {
                                            upgrade = 20;
                                            playerStats[0][47] = 2;
                                            playerStats[0][46] = 4;
                                            playerStats[0][45] = 25;
                                            playerStats[0][12] = 36;
                                            playerStats[1][12] = 36;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (upgrade >= 0) {
                                    // Each upgrade number above is chosen only while flag 23 +
                                    // upgrade is still 0, so setting it here moves that chain to
                                    // its next step. A new upgrade must keep this pairing. Case 5
                                    // sets flag 29 without testing it, so it can be researched
                                    // again.
                                    techFlags[23 + upgrade] = 1;
                                    messageTimer = 20;
                                    TextTable table = new TextTable(68);
                                    messageLine2 = table.getText(24);
                                    loadingText = table.getText(upgrade);
                                }
                                triggerEvent(8);
                            }
                            // Keeps only the low byte, clearing the research flag, the queue count
                            // and the progress together.
                            unitFields[player][offset + 2] &= 0xff;
                        } else {
                            unitFields[player][offset + 2] += 2048;
                        }
                    } else {
                        // unit training in progress
                        int rate = playerStats[player][56];
                        // Training progress is bits 8-15 and grows by the player's rate (stat 56)
                        // each call. The queue count sits in bits 16-23.
                        if ((state & 0xff00) + rate < 65280) {
                            unitFields[player][offset + 2] += rate;
                        } else {
                            int unitType = 0;
                            switch (unitFields[player][offset + 3] & 0xff) {
                                case 2:
                                    unitType = 7;
                                    break;
                                case 3:
                                    unitType = 9;
                                    break;
                                case 6:
                                    unitType = 8;
                                    break;
                                case 7:
                                    unitType = 4;
                                    break;
                                case 8:
                                    if (playerStats[0][0] < 2) {
                                        unitType = 5;
                                    } else {
                                        unitType = 6;
                                    }
                                    break;
                                case 10:
                                    if (playerStats[0][0] == 0) {
                                        unitType = 2;
                                    } else {
                                        unitType = 3;
                                    }
                                    break;
                                case 11:
                                    unitType = 1;
                                    // Alternates between unit types 1 and 0 by the parity of the
                                    // frame tick.
                                    if ((frameTick & 1) != 0) {
                                        unitType = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // If training is refused, the state is left unchanged and the full
                            // progress retries on the next call.
                            if (canTrainUnit(player, 0, unitType)) {
                                // search the tiles around the building for a free spot
                                int baseX = unitFields[player][offset + 0] >>> 8;
                                int baseY = unitFields[player][offset + 0] & 0xff;
                                // The first candidate is diagonally next to the building. Later
                                // candidates walk directionOffsets in rings of growing radius,
                                // nine candidates per ring.
                                int tileX = baseX + 1;
                                int tileY = baseY + 1;
                                int step = 0;
                                int direction = 1;
                                int attempts = 0;
                                int radius = 1;
                                do {
                                    // The index is masked to 0..4095 because this read happens
                                    // before the range test on its right. An off-map candidate is
                                    // read at a wrapped position and then rejected by the test
                                    // that both coordinates lie in 0..63.
                                    if ((tileMap[tileX + (tileY << 6) & 0xfff] & 0xfff) == 0 && ((tileX | tileY) & ~0x3f) == 0) {
                                        // One unit leaves the queue: the count in bits 16-23 drops
                                        // by one, e.g. 0x030000 becomes 0x020000. A result of zero
                                        // means the queue is now empty.
                                        int remaining = (state & 0xff0000) - 65536;
                                        if (player == 0) {
                                            messageTimer = 20;
                                            TextTable table = new TextTable(66);
                                            messageLine2 = table.getText(unitType);
                                            loadingText = table.getText(10);
                                        }
                                        if (placeUnit(player, unitType, tileX, tileY, true)) {
                                            playerStats[player][49]--;
                                            // Unit types 0 and 1 share counter 66, so both map to
                                            // index 0 here; type 7 uses counter 72.
                                            if (--unitType < 0) {
                                                unitType = 0;
                                            }
                                            playerStats[player][66 + unitType]--;
                                            if (remaining == 0) {
                                                unitFields[player][offset + 2] &= ~0xffff00;
                                            } else {
                                                unitFields[player][offset + 2] &= ~0xffff00;
                                                unitFields[player][offset + 2] |= remaining;
                                            }
                                        } else {
                                            // A failed placement drops the whole queue, not just
                                            // one unit.
                                            unitFields[player][offset + 2] &= ~0xffff00;
                                            unitFields[player][offset + 2] &= ~0xff0000;
                                        }
                                        if (player == 0) {
                                            triggerEvent(8);
                                        }
                                        // Moves on to the next entity whether or not the unit was
                                        // placed.
                                        continue units;
                                    }
                                    if (++step > 8) {
                                        radius++;
                                        step = 0;
                                        direction = 1;
                                    }
                                    // Entries are (dx, dy) pairs at 2 * direction. The direction
                                    // cycles 1..6 then 0, so within a ring some directions repeat.
                                    int dirOffset = direction << 1 & 0xf;
                                    tileX = baseX + directionOffsets[dirOffset] * radius;
                                    tileY = baseY + directionOffsets[dirOffset + 1] * radius;
                                    direction = (direction + 1) % 7;
                                } while (attempts++ < 64);
                                // This is reached only after all 65 candidates are occupied or off
                                // the map. It returns from the whole method, so the remaining
                                // entities and player 1 are not updated on this call. The finished
                                // training stays as it is and is retried on the next call.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mode 3 draws nothing. Each icon has 8 bytes starting at offset 10, two per frame, and its
     * width at menuImageData[icon]. For example, icon 2 frame 1 reads bytes 28 and 29. The image
     * number is 22 + icon.
     */
    final void drawMenuIcon(Graphics graphics, int icon, int x, int y, int frame, int flags, int mode) {
        if (mode == 3) {
            return;
        }
        byte width = menuImageData[icon];
        int frameOffset = (icon << 3) + (10 + (frame << 1));
        drawImageRegion(graphics, 22 + icon, x, y, menuImageData[frameOffset++], 0, menuImageData[frameOffset], width, flags, mode);
    }

    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /**
     * Draws the isometric map in two passes over the same rows: ground first, then objects and the
     * lower half of the cursor, so objects always cover ground. Rows are 16 px apart and tiles 64
     * px wide.
     */
    final void drawMap2(Graphics graphics) {
        int cursorColor = 0xff0000;
        if (hudLeft == 1) {
            cursorColor = 0x00ff00;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int rows = brushDepth;
        // Converts the scroll position to tile space at 32 units per tile. For example, scrollX 64
        // with scrollY 0 gives tx 64 and ty -64, which is tile (2, -2).
        int tx = scrollX + (scrollY << 1);
        int ty = (scrollY << 1) - scrollX;
        int cx = -(tx & 0x1f) + (ty & 0x1f);
        int cy = (tx & 0x1f) + (ty & 0x1f) >> 1;
        int rowX = cx - 32;
        int rowY = 2 - cy;
        int rtx = tx >> 5;
        int ry = ty >> 5;
        int rowOffset = 64;
        int startY = rowY;
        int startTileX = rtx;
        int startTileY = ry;
        // These stay at -64 unless the cursor tile is visible, which keeps the outline off the
        // left edge.
        bestTileX = -64;
        bestTileY = -64;
        // ground layer
        while (rows-- > 0) {
            int x0 = rowX - rowOffset;
            int col = brushSize;
            while (col-- > 0) {
                // Both coordinates must be in 0..63; anything outside the map draws sprite 0.
                if (((rtx | ry) & ~0x3f) == 0) {
                    int idx = rtx + (ry << 6);
                    if (idx == cursorIndex) {
                        bestTileX = x0;
                        bestTileY = rowY;
                    }
                    // Low 12 bits equal to 768 draw sprite 0. Otherwise bits 12-15 choose the
                    // ground sprite, and values other than 0, 0x1000 and 0x4000 draw nothing.
                    if ((tileMap[idx] & 0xfff) == 768) {
                        drawSprite(graphics, 0, x0, rowY, 0);
                    } else {
                        switch (tileMap[idx] & 0xf000) {
                            case 0:
                            case 0x1000:
                                drawSprite(graphics, 4, x0, rowY, 0);
                                break;
                            case 0x4000:
                                drawSprite(graphics, 5, x0, rowY, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    drawSprite(graphics, 0, x0, rowY, 0);
                }
                x0 += 64;
                rtx++;
                ry--;
            }
            // After each row the start moves by one tile, alternately in x and in y, and rows
            // alternate a 32 px shift. Within a row, each step right is one tile up in x and one
            // down in y.
            if (rowOffset == 0) {
                rowOffset ^= 0x20;
                rtx -= brushSize;
                ry += brushSize + 1;
            } else {
                rowOffset = 0;
                rtx -= brushSize - 1;
                ry += brushSize;
            }
            rowY += 16;
        }
        // This is the upper half of the cursor diamond, drawn before objects so they cover it.
        // Each line is drawn twice 1 px apart for thickness. With hudLeft 1 it is green and shown
        // only on tiles with the sign bit clear.
        if (cursorIndex >= 0 && (hudLeft != 1 || tileMap[cursorIndex] >= 0)) {
            graphics.setColor(cursorColor);
            graphics.drawLine(bestTileX - 32, bestTileY, bestTileX, bestTileY - 16);
            graphics.drawLine(bestTileX + 32, bestTileY, bestTileX, bestTileY - 16);
            bestTileX++;
            graphics.drawLine(bestTileX - 32, bestTileY, bestTileX, bestTileY - 16);
            graphics.drawLine(bestTileX + 32, bestTileY, bestTileX, bestTileY - 16);
            bestTileX--;
        }
        if (commandCount > 0) {
            drawCursorDiamond(graphics);
        }

        // object layer
        int y = startY;
        rtx = startTileX;
        ry = startTileY;
        int orow = 32;
        rows = brushDepth;
        while (rows-- > 0) {
            int x0 = rowX - orow;
            int col = brushSize;
            while (col-- > 0) {
                if (((rtx | ry) & ~0x3f) == 0) {
                    int idx = rtx + (ry << 6);
                    short tile = tileMap[idx];
                    int type = tile & 0x300;
                    // A positive tile has the sign bit clear, and bits 8-9 pick building, unit or
                    // resource. A resource whose low two bits are zero draws nothing.
                    if (tile > 0) {
                        switch (type) {
                            case 0x100:
                                drawBuildingTile(graphics, x0, y, idx);
                                break;
                            case 0x200:
                                drawUnitTile(graphics, x0, y, idx);
                                break;
                            case 0x300:
                                if ((tileMap[idx] & 3) != 0) {
                                    drawResourceTile(graphics, x0, y, idx);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // With the sign bit set, only units are drawn. They are drawn only when
                        // short 7 of their 8-short record in unitData has low byte 1. pid is bits
                        // 10-11 and uid is the low byte.
                        switch (type) {
                            case 0x200: {
                                int pid = (tile & 0xc00) >> 10;
                                int uid = tile & 0xff;
                                if ((unitData[pid][(uid << 3) + 7] & 0xff) == 1) {
                                    prepareUnit(pid, uid);
                                    drawUnitTile(graphics, x0, y, idx);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // The lower half of the cursor is drawn in depth order, so objects in later
                    // rows can cover it.
                    if (idx == cursorIndex && (hudLeft != 1 || tileMap[cursorIndex] >= 0)) {
                        graphics.setColor(cursorColor);
                        graphics.drawLine(bestTileX - 32, bestTileY, bestTileX, bestTileY + 16);
                        graphics.drawLine(bestTileX + 32, bestTileY, bestTileX, bestTileY + 16);
                        bestTileX++;
                        graphics.drawLine(bestTileX - 32, bestTileY, bestTileX, bestTileY + 16);
                        graphics.drawLine(bestTileX + 32, bestTileY, bestTileX, bestTileY + 16);
                        bestTileX--;
                    }
                }
                x0 += 64;
                rtx++;
                ry--;
            }
            if (orow == 0) {
                orow ^= 0x20;
                rtx -= brushSize;
                ry += brushSize + 1;
            } else {
                orow = 0;
                rtx -= brushSize - 1;
                ry += brushSize;
            }
            y += 16;
        }

        // The selection rectangle spans from the pointer to the second corner, with a black copy 1
        // px down-right as a shadow.
        if (isValidPoint(cursorX2, cursorY2) && (pointerX != cursorX2 || pointerY != cursorY2)) {
            int px = min(pointerX, cursorX2);
            int py = min(pointerY, cursorY2);
            int pw = (pointerX - cursorX2 >= 0) ? (pointerX - cursorX2) : (-(pointerX - cursorX2));
            int ph = (pointerY - cursorY2 >= 0) ? (pointerY - cursorY2) : (-(pointerY - cursorY2));
            graphics.setColor(0);
            graphics.drawRect(px + 1, py + 1, pw, ph);
            graphics.setColor(0xffffff);
            graphics.drawRect(px, py, pw, ph);
        }
    }

    final void drawResourceTile(Graphics graphics, int x, int y, int idx) {
        int idxO = 0;
        // The low two bits pick the sprite; the caller draws this only when they are nonzero. Bit
        // 0x4000 switches to palette 2.
        idxO += tileMap[idx] & 3;
        if ((tileMap[idx] & 0x4000) != 0) {
            drawSprite(graphics, idxO, x, y, 2);
        } else {
            drawSprite(graphics, idxO, x, y, 0);
        }
        if ((tileMap[idx] & 0x80) != 0) {
            x -= 8;
            y -= 4;
            graphics.setColor(0);
            graphics.fillRect(x, y, 18, 4);
            graphics.setColor(0xdcdcdc);
            graphics.fillRect(x - 1, y - 1, 18, 4);
            // Bits 2-6 hold 0..31, halved with rounding up to fit the 16 px bar: 31 gives 16, 5
            // gives 3, and 0 gives 0.
            int hp = ((tileMap[idx] & 0x7c) >> 2) + 1 >> 1;
            graphics.setColor(0x00ff00);
            graphics.fillRect(x, y, hp, 2);
            graphics.setColor(0xff0000);
            graphics.fillRect(x + hp, y, 16 - hp, 2);
        }
    }

    /**
     * Draws a building from its tileMap entry: the low byte is the building number (4 ints each in
     * unitFields) and bits 10-11 are the owner.
     */
    final void drawBuildingTile(Graphics graphics, int x, int y, int idx) {
        short tile = tileMap[idx];
        int idxO2 = (tile & 0xff) << 2;
        int pid = (tile & 0xc00) >> 10;
        int oStat = unitFields[pid][idxO2 + 2];
        int typeInfo = unitFields[pid][idxO2 + 3];
        int age = playerStats[pid][0];
        int palette = pid;
        int sprite;
        // iconIndexes has 4 entries per type. The column is the owner's age, or for typeInfo 12
        // and up the count of set flags 36, 40 and 43. Building sprites start at 33; 32 is the
        // construction sprite.
        if (typeInfo >= 12) {
            int level = 0;
            level += techFlags[36];
            level += techFlags[40];
            level += techFlags[43];
            sprite = iconIndexes[((typeInfo & 0xff) << 2) + level] + 33;
        } else {
            sprite = iconIndexes[((typeInfo & 0xff) << 2) + age] + 33;
        }
        if ((oStat & 0x40000000) != 0) {
            sprite = 32;
            int progress = oStat & 0xffff;
            // Drawing also completes construction: at 255 or more the field becomes plain 255,
            // which drops every flag.
            if (progress >= 255) {
                unitFields[pid][idxO2 + 2] = 255;
            } else {
                unitFields[pid][idxO2 + 2] = oStat & ~0xff | progress;
            }
        }
        // This is a one-frame highlight: the flag is cleared as soon as it is drawn with palette
        // 3. Bit 0x4000 on the tile overrides it with palette 2 unless the tower is shooting.
        if ((oStat & 0x10000000) != 0) {
            unitFields[pid][idxO2 + 2] &= ~0x10000000;
            palette = 3;
        }
        if ((typeInfo & ~0xff) != 0 && sprite != 32) {
            // tower shooting at a target
            int k = typeInfo >>> 24;
            short target = buildingData[pid][k + 2];
            int targetX = target >>> 8;
            int targetY = target & 0xff;
            int dX = targetX - (unitFields[pid][idxO2 + 0] >>> 8);
            int dY = targetY - (unitFields[pid][idxO2 + 0] & 0xff);
            // This is the isometric projection of the tile delta: one tile in x moves 26 px right
            // and 12 px down. For example, dX 2 with dY 0 gives (52, 24).
            int aX = (dX - dY) * 26;
            int aY = (dX + dY) * 12;
            int projectileStyle = playerStats[pid][47];
            // For a target below or level with the tower, the projectile is drawn over the sprite.
            // For a target more than 10 px above, it is drawn behind. The shot starts 32 px above
            // the anchor.
            if (aY >= -10) {
                drawSprite(graphics, sprite, x, y, palette);
                drawProjectile(graphics, x, y - 32, x + aX, y + aY, buildingData[pid][k + 3], projectileStyle);
            } else {
                drawProjectile(graphics, x, y - 32, x + aX, y + aY, buildingData[pid][k + 3], projectileStyle);
                drawSprite(graphics, sprite, x, y, palette);
            }
        } else {
            if ((tileMap[idx] & 0x4000) != 0) {
                palette = 2;
            }
            drawSprite(graphics, sprite, x, y, palette);
        }
        // The bar appears only while a flag or a queue count is set in bits 16 and up. A finished
        // idle building, plain 255, shows none.
        if ((oStat & ~0xffff) != 0 || (oStat & 0x80000000) != 0) {
            int barY = y - iconOffsets[(sprite << 1) + 1];
            x -= 16;
            barY -= 5;
            graphics.setColor(0);
            graphics.fillRect(x, barY, 34, 4);
            graphics.setColor(0xdcdcdc);
            graphics.fillRect(x - 1, barY - 1, 34, 4);
            int fill;
            // Without a queue count, the low byte fills green. Otherwise bits 8-15 fill blue for
            // training or magenta for research. fill >> 3 maps 1..256 onto 0..32 px, e.g. a value
            // of 127 gives 16 px.
            if ((oStat & 0xff0000) == 0) {
                fill = (oStat & 0xff) + 1;
                graphics.setColor(0x00ff00);
            } else {
                fill = ((oStat & 0xff00) >> 8) + 1;
                if ((oStat & 0x20000000) == 0) {
                    // Training shows the queue count left of the bar, in the grey still set from
                    // the frame.
                    String countText = new StringBuffer().append(oStat >> 16 & 0xff).toString();
                    graphics.drawString(countText, x - measureText(countText) - 4, barY - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0x0000ff);
                } else {
                    graphics.setColor(0xff00ff);
                }
            }
            int fillWidth = fill >> 3;
            graphics.fillRect(x, barY, fillWidth, 2);
            if ((oStat & 0xff0000) == 0) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0x8080ff);
            }
            graphics.fillRect(x + fillWidth, barY, 32 - fillWidth, 2);
        }
    }
}
