package CyteVia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {

    boolean needsRedraw = false;

    boolean showCancelButton = false;

    static int frameCounter = 0;

    boolean dragging = false;

    public static int currentFlag;

    static int commandArg;

    public int nextScreen;

    byte[] dataBuffer;

    public int hintTimer;

    static int frameCount;

    public int screenWidth;

    public int screenHeight;

    public boolean inDrag;

    public int animStartFrame;

    public int animId;

    public boolean animReverse;

    public boolean active;

    public int offsetX;

    public int clipRight;

    public int clipMin;

    public int clipBottom;

    public boolean atTop;

    public int animFrame;

    public int buildCount;

    public int actionType;

    int pendingCommand;

    int heldKey;

    public byte[] costTable;

    public byte[] techFlags;

    public int cursorIndex;

    public int cursorSnapshot;

    public int cursorX;

    public int cursorY;

    public int lastSelected;

    public int hudLeft;

    public int hudTop;

    public int hudWidth;

    public int healthBarModeA;

    public int buttonLeft;

    public int buttonTop;

    public byte difficulty = 0;

    public int viewY;

    public int lineHeight;

    public int levelCount;

    public int bonusCount;

    public int bonusIndex;

    public int holdCount;

    public int lastHeldKey;

    public int lastOp;

    public short[] tileMap;

    public short cachedPosC;

    public int[][] playerStats;

    public int[][] commandSlots;

    public short[][] unitData;

    public int alphaLimit = 256;

    public int bufferOffset;

    int commandIndex;

    int commandCount;

    /**
     * Resetting clipBottom to the full screen height whenever the cursor has moved is what lets
     * beginSelection start its animation for a 512 tile.
     */
    public final void processCommand() {
        if (cursorIndex != cursorSnapshot) clipBottom = (this.screenHeight);

        // The action switch below reads pendingCommand, not key, so a held key repeats only cursor
        // movement and never retriggers an action.
        int key = pendingCommand;
        // With no key held, nothing happens at all, including any pending action command.
        if (heldKey == 0) {
            return;
        }
        // a key held for five calls in a row repeats its cursor movement
        if (heldKey == lastHeldKey) {
            holdCount++;
            if (holdCount >= 5) {
                key = heldKey;
            }
        }
        else {
            holdCount = 0;
            lastHeldKey = heldKey;
        }

        // Only the cursor moves here; coordinates are not bounded, and manageSelections ignores
        // any that fall outside 0..63.
        switch (key) {
            case 2:
                cursorX--;
                break;
            case 3:
            case 19:
                cursorX--;
                cursorY--;
                break;
            case 4:
                cursorY--;
                break;
            case 5:
            case 21:
                cursorX--;
                cursorY++;
                break;
            case 7:
            case 23:
                cursorX++;
                cursorY--;
                break;
            case 8:
                cursorY++;
                break;
            case 9:
            case 25:
                cursorX++;
                cursorY++;
                break;
            case 10:
                cursorX++;
                break;
            default:
                break;
        }

        switch (pendingCommand) {
            case 1:
                inDrag = true;
                checkFlag(1);
                return;
            case 6:
            case 22:
            case 38:
                // bonusCount is the drag anchor cell: if it equals the cursor this is a plain
                // click, otherwise the rectangle is resolved and the anchor is cleared to -1.
                if (bonusCount == cursorIndex) {
                    manageSelections();
                }
                else {
                    if (bonusCount != -1) {
                        selectUnitsInRect();
                    }
                    bonusCount = -1;
                }
                return;
            case 11:
                if (checkFlag(7)) {
                    actionType = 0;
                    animId = 17;
                    animStartFrame = 67;
                    animFrame = 10;
                    animReverse = true;
                    active = true;
                    return;
                }
                break;
            case 12:
                if (checkFlag(7)) {
                    actionType = 1;
                    animId = 18;
                    animStartFrame = 63;
                    animFrame = 13;
                    animReverse = true;
                    active = true;
                }
                break;
            case 47:
                // tileMap bits 8–9 (mask 768) give the cell's kind, and 256 marks a commandSlots
                // entry; -1 in cursorIndex means no cell is under the cursor.
                if (cursorIndex != -1 && (tileMap[cursorIndex] & 768) == 256) {
                    int _localPosPlayer = 0;
                    // commandSlots stores 4 ints per entry, so the low-byte index is scaled by 4.
                    int _localPosIndex = (tileMap[cursorIndex] & 255) << 2;
                    int _localTileType = (tileMap[cursorIndex] & 3072) >> 10;
                    if (_localTileType == 0) {
                        // While bit 29 of word 2 is set the entry cannot be cancelled.
                        if ((commandSlots[_localPosPlayer][_localPosIndex + 2] & 536870912) != 0) {
                            return;
                        }
                        // Bits 16–23 of word 2 hold the queue count, so subtracting 65536 removes
                        // one item; once it reaches zero, bits 8–15 are cleared too (-65281 is
                        // ~0xFF00).
                        if ((commandSlots[_localPosPlayer][_localPosIndex + 2] & 16711680) != 0) {
                            commandSlots[_localPosPlayer][_localPosIndex + 2] -= 65536;
                            commandSlots[_localPosPlayer][_localPosIndex + 2] &= -536870913;
                            if ((commandSlots[_localPosPlayer][_localPosIndex + 2] & 16711680) == 0) {
                                commandSlots[_localPosPlayer][_localPosIndex + 2] &= -65281;
                            }
                            int _localPopulation = playerStats[_localPosPlayer][0];
                            int _localIndex = 1;
                            if ((commandSlots[_localPosPlayer][(_localPosIndex + 3)] & 255) == 10) {
                                if (_localPopulation == 0) {
                                    _localIndex = 2;
                                }
                                else {
                                    _localIndex = 3;
                                }
                            }
                            else if ((commandSlots[_localPosPlayer][(_localPosIndex + 3)] & 255) == 7) {
                                _localIndex = 4;
                            }
                            else if ((commandSlots[_localPosPlayer][(_localPosIndex + 3)] & 255) == 8) {
                                if (_localPopulation >= 2) {
                                    _localIndex = 6;
                                }
                                else {
                                    _localIndex = 5;
                                }
                            }
                            else if ((commandSlots[_localPosPlayer][(_localPosIndex + 3)] & 255) == 6) {
                                _localIndex = 8;
                            }
                            else if ((commandSlots[_localPosPlayer][(_localPosIndex + 3)] & 255) == 2) {
                                _localIndex = 7;
                            }
                            else if ((commandSlots[_localPosPlayer][(_localPosIndex + 3)] & 255) == 3) {
                                _localIndex = 9;
                            }
                            // Undoes one queued item using the same playerStats counters that
                            // tryStartBuilding increments: [49], plus [66] for an index below 2,
                            // otherwise [66 + index - 1].
                            playerStats[_localPosPlayer][49]--;
                            if (_localIndex < 2) {
                                playerStats[_localPosPlayer][66]--;
                            }
                            else {
                                playerStats[_localPosPlayer][(66 + _localIndex - 1)]--;
                            }
                            return;
                        }
                        // An entry with bit 30 set is removed outright and its category-1 cost is
                        // refunded.
                        if ((commandSlots[_localPosPlayer][_localPosIndex + 2] & 1073741824) != 0) {
                            int unId = tileMap[cursorIndex] & 255;
                            int unitType = commandSlots[_localPosPlayer][(unId << 2) + 3] & 255;
                            removeCommand(_localPosPlayer, unId);
                            addCost(_localPosPlayer, 1, unitType);
                            return;
                        }
                    }
                }
                // Mode 1 is cancelled without touching the queue.
                if (hudLeft == 1) {
                    clearSelection();
                    return;
                }
                if (healthBarModeA != -1) {
                    // For a selected player-0 entry of kind 256, buttonLeft already holds the
                    // scaled offset, so +2 addresses word 2 directly; one queued item is dropped
                    // while the selection is kept.
                    if (healthBarModeA == 256 && buttonTop == 0) {
                        int queSize = commandSlots[0][buttonLeft + 2] & 16711680;

                        if (queSize != 0) {
                            commandSlots[0][buttonLeft + 2] -= 65536;
                            return;
                        }
                    }

                    clearSelection();
                    return;
                }
                if (hudLeft != 0) {
                    clearSelection();
                    return;
                }
                if (checkFlag(4)) {
                    clipMin = 0;
                    offsetX = 0;
                    clipBottom = (this.screenHeight);
                    clipRight = (this.screenWidth);

                    levelCount = 6;
                    lastOp = (levelCount);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a click on the cell under the cursor, acting on hudLeft: 0 starts a selection, 6
     * extends or replaces it or issues a move, 1 places a new entry.
     */
    final void manageSelections() {
        System.out.println("[DEBUG] manageSelections");
        // One mask test rejects both negatives and values of 64 or more: -1 has every high bit
        // set, and 64 sets bit 6.
        if (((cursorX | cursorY) & ~63) != 0) {
            return;
        }
        if (cursorIndex == -1) {
            return;
        }

        // Bits 10–11 of the tile give the owner, which is used as the first index into
        // commandSlots and unitData.
        int _localPlayer = (tileMap[cursorIndex] & 3072) >> 10;
        int _localPosTileType = tileMap[cursorIndex] & 768;
        int _localPosIndex = tileMap[cursorIndex] & 255;
        // On a player-0 entry of kind 256, tryStartBuilding is tried first, and when it returns
        // true the click is consumed.
        if (_localPosTileType == 256 && _localPlayer == 0) {
            if (tryStartBuilding(_localPosIndex)) {
                return;
            }
        }

        switch (hudLeft) {
            case 0:
                if (_localPosTileType == 256) {
                    // Entries with bit 30 set cannot be selected.
                    if ((commandSlots[_localPlayer][(_localPosIndex << 2) + 2] & 1073741824) != 0) {
                        return;
                    }
                }
                beginSelection(_localPlayer, _localPosTileType, _localPosIndex);
                hudLeft = 6;
                break;
            case 6:
                if (_localPlayer == 0) {
                    // When units of type 2 or above are selected, clicking an own 256 entry
                    // replaces the selection.
                    if (buttonTop == 0 && _localPosTileType == 256 && hudWidth == 512 && healthBarModeA >= 2) {
                        clearSelection();
                        beginSelection(_localPlayer, _localPosTileType, _localPosIndex);
                        return;
                    }
                    else if (_localPosTileType == 512) {
                        if (hudWidth == 512 && buttonTop == 0) {
                            int type = unitData[_localPlayer][(_localPosIndex << 3) + 3] & 255;
                            if (healthBarModeA != -1 && healthBarModeA == type) {
                                // buttonLeft == -1 means a group is already selected, so the click
                                // widens it to every unit of type 2 or above. Clicking the unit
                                // that is already selected widens the selection to every unit of
                                // its type.
                                if (buttonLeft == -1) {
                                    selectUnitsByType(_localPlayer, -1);
                                    return;
                                }
                                else if (buttonLeft == (_localPosIndex << 3)) {
                                    selectUnitsByType(_localPlayer, type);
                                    return;
                                }
                            }
                        }
                        clearSelection();
                        beginSelection(_localPlayer, _localPosTileType, _localPosIndex);
                        return;
                    }
                }
                // Otherwise the selected player-0 units are sent to the cursor cell.
                if (buttonTop == 0 && hudWidth == 512) {
                    commandIndex = (this.screenHeight);
                    commandCount = 8;
                    moveAllSelectedUnit(0, cursorX, cursorY);
                    // For a selection of type below 2, a 768 cell whose bits 12–15 are clear also
                    // ends the selection.
                    if (healthBarModeA < 2 && _localPosTileType == 768) {
                        if ((tileMap[cursorIndex] & 61440) == 0) {
                            clearSelection();
                            hudLeft = 0;
                            return;
                        }
                    }
                }
                else {
                    clearSelection();
                    beginSelection(_localPlayer, _localPosTileType, _localPosIndex);
                }
                break;
            case 1:
                // The target must be an empty cell (kind 0) with bit 15 clear. Mode 1 always ends
                // here, even when the cost is not affordable.
                if (_localPosTileType == 0 && tileMap[cursorIndex] >= 0) {
                    if (canAfford(0, 1, hudTop)) {
                        addCommand(0, hudTop, cursorX, cursorY, 1073741824, true);
                    }
                    clearSelection();
                    hudLeft = 0;
                }
                break;
        }
    }

    /**
     * Sets a new target for every unit of the player that has selection bit 15 set in word 4. The
     * target is packed as x << 8 | y, so x = 5, y = 3 gives 1283.
     */
    final void moveAllSelectedUnit(int player, int x, int y) {
        System.out.println("[DEBUG] moveAllSelectedUnit");
        int _localPosPlayer = player;
        int _localPosX = x;
        int _localPosY = y;
        int _localPosItem = 0;
        int tgv = (_localPosX << 8) | _localPosY;
        for (int u = 0; u < playerStats[player][2]; u++) {
            if ((unitData[_localPosPlayer][_localPosItem + 4] & 32768) != 0) {
                unitData[player][_localPosItem + 2] = (short) (tgv);
                // Word 1 takes the current position from word 0, word 7 is zeroed, and word 3
                // keeps only its low type byte.
                unitData[player][_localPosItem + 1] = unitData[player][_localPosItem + 0];
                unitData[player][_localPosItem + 7] = 0;
                unitData[player][_localPosItem + 3] &= 255;
            }
            _localPosItem += 8;
        }
    }

    /**
     * Returns false only when the click should fall through to normal selection. A true result
     * means the click was consumed, even when the population cap stopped anything from being
     * queued.
     */
    public final boolean tryStartBuilding(int building) {
        int _localPosItem = building << 2;
        int _localPlayer = 0;
        if ((commandSlots[_localPlayer][_localPosItem + 2] & 1073741824) != 0) {
            return false;
        }
        // Unless the low byte of word 2 is 255, the click falls through while own units of type
        // below 2 are selected.
        if ((commandSlots[_localPlayer][(_localPosItem + 2)] & 255) != 255) {
            if (healthBarModeA < 2 && buttonTop == 0) {
                return false;
            }
        }
        // Any entry type that leaves actionType at -1 ends in the default branch and returns
        // false.
        actionType = (-1);
        int _localPopulation = playerStats[_localPlayer][0];
        // The choice depends on the entry's type byte, on techFlags entries that are still 0, and
        // on population level playerStats[0][0].
        switch (commandSlots[_localPlayer][_localPosItem + 3] & 255) {
            case 0:
                if (techFlags[26] == 0 && _localPopulation >= 1) {
                    lastSelected = 3;
                }
                else if (techFlags[24] == 0 && _localPopulation >= 2) {
                    lastSelected = 1;
                }
                else {
                    return false;
                }
                actionType = 2;
                break;
            case 1:
                if (techFlags[28] == 0 && _localPopulation >= 1) {
                    lastSelected = 5;
                }
                else if (techFlags[32] == 0 && _localPopulation >= 1) {
                    lastSelected = 9;
                }
                else if (techFlags[42] == 0 && _localPopulation >= 2) {
                    lastSelected = 19;
                }
                else if (techFlags[41] == 0 && _localPopulation >= 2) {
                    lastSelected = 18;
                }
                else {
                    return false;
                }
                actionType = 2;
                break;
            case 2:
                lastSelected = 7;
                actionType = 0;
                break;
            case 3:
                if (playerStats[_localPlayer][74] + playerStats[_localPlayer][65] > 0) {
                    return false;
                }
                lastSelected = 9;
                actionType = 0;
                break;
            case 4:
                if (techFlags[37] == 0 && _localPopulation >= 2) {
                    lastSelected = 14;
                }
                else if (techFlags[34] == 0 && _localPopulation >= 2) {
                    lastSelected = 11;
                }
                else if (techFlags[33] == 0 && _localPopulation >= 3) {
                    lastSelected = 10;
                }
                else if (techFlags[35] == 0 && _localPopulation >= 3) {
                    lastSelected = 12;
                }
                else {
                    return false;
                }
                actionType = 2;
                break;
            case 5:
                if (techFlags[29] == 0) {
                    lastSelected = 6;
                    actionType = 2;
                }
                else {
                    return false;
                }
                break;
            case 6:
                if (techFlags[27] == 0 && _localPopulation >= 1) {
                    lastSelected = 4;
                }
                else if (techFlags[31] == 0 && _localPopulation >= 1) {
                    lastSelected = 8;
                }
                else if (techFlags[30] == 0 && _localPopulation >= 2) {
                    lastSelected = 7;
                }
                else if (techFlags[25] == 0 && _localPopulation >= 2) {
                    lastSelected = 2;
                }
                else if (techFlags[23] == 0 && _localPopulation >= 3) {
                    lastSelected = 0;
                }
                else if (techFlags[38] == 0 && _localPopulation >= 3) {
                    lastSelected = 15;
                }
                else if (_localPopulation >= 3) {
                    lastSelected = 8;
                    actionType = 0;
                    break;
                }
                else {
                    return false;
                }
                actionType = 2;
                break;
            case 7:
                lastSelected = 4;
                actionType = 0;
                break;
            case 8:
                if (_localPopulation == 1) {
                    lastSelected = 5;
                }
                else {
                    lastSelected = 6;
                }
                actionType = 0;
                break;
            case 9:
                actionType = 2;
                // Gives 21, 22 or 23 for population levels 0–2, each guarded by countEntities.
                lastSelected = 21 + _localPopulation;
                if (_localPopulation == 0) {
                    if (countEntities(_localPlayer, 10, true) < 1) {
                        return false;
                    }
                }
                else if (_localPopulation == 1) {
                    if (countEntities(_localPlayer, 5, true) + countEntities(_localPlayer, 6, true) < 2) {
                        return false;
                    }
                }
                else if (_localPopulation == 2) {
                    if (countEntities(_localPlayer, 3, true) < 1) {
                        return false;
                    }
                }
                else {
                    return false;
                }
                break;
            case 10:
                if (_localPopulation == 0) {
                    lastSelected = 2;
                }
                else {
                    lastSelected = 3;
                }
                actionType = 0;
                break;
            case 11:
                lastSelected = 0;
                actionType = 0;
                break;
            case 12:
                if (techFlags[43] == 1) {
                    return false;
                }
                actionType = 2;
                if (techFlags[43] == 0 && techFlags[40] != 0 && _localPopulation >= 3) {
                    lastSelected = 20;
                }
                else if (techFlags[40] == 0 && techFlags[36] != 0 && _localPopulation >= 2) {
                    lastSelected = 17;
                }
                else if (techFlags[36] == 0 && _localPopulation >= 1) {
                    lastSelected = 13;
                }
                else {
                    return false;
                }
                break;
            default:
                return false;
        }
        switch (actionType) {
            case 0:
                // The cap: queued items ([49]) plus existing units ([2]) may not exceed [3].
                // Reaching it still returns true, so the click does nothing further.
                if (playerStats[_localPlayer][3] <= playerStats[_localPlayer][49] + playerStats[_localPlayer][2]) {
                    return true;
                }
                if (checkFlag(7)) {
                    animReverse = false;
                    animId = 17;
                    animStartFrame = 67;
                    animFrame = 10;
                    active = false;
                }
                playerStats[_localPlayer][49]++;
                if (lastSelected < 2) {
                    playerStats[_localPlayer][66]++;
                }
                else {
                    playerStats[_localPlayer][66 + lastSelected - 1]++;
                }
                // Adds one to the queue count in bits 16–23.
                commandSlots[_localPlayer][_localPosItem + 2] += 65536;
                break;
            case 2:
                // While bit 29 is set, nothing changes, but the click is still consumed.
                if ((commandSlots[_localPlayer][_localPosItem + 2] & 536870912) != 0) {
                    return true;
                }
                if (checkFlag(7)) {
                    animId = 19;
                    animStartFrame = 64;
                    animFrame = 24;
                    animReverse = true;
                    active = false;
                    buildCount = (_localPosItem);
                }
                // Sets bit 31 (the selection bit that clearSelection clears) and empties bits
                // 16–23 (-16711681 is ~0x00FF0000).
                commandSlots[_localPlayer][_localPosItem + 2] |= -2147483648;
                commandSlots[_localPlayer][_localPosItem + 2] &= -16711681;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Records the kind in hudWidth and the owner in buttonTop, then flags the entry as selected.
     * Unknown kinds return before hudLeft changes.
     */
    public final void beginSelection(int player, int tileType, int index) {
        int _localTileType = tileType;
        int _localPlayer = player;
        int _localPosIndex = index;
        int _localPosItem = 0;
        this.hudWidth = (_localTileType);
        buttonTop = (_localPlayer);
        hintTimer = 40;
        switch (_localTileType) {
            case 256:
                _localPosItem = (_localPosIndex << 2);
                int type = commandSlots[_localPlayer][(_localPosItem + 3)] & 255;
                // Bit 31 of word 2 is the selection flag for commandSlots entries.
                commandSlots[_localPlayer][_localPosItem + 2] |= -2147483648;
                buttonLeft = _localPosItem;

                healthBarModeA = type;

                inDrag = true;

                if (checkFlag(7)) {
                    actionType = 1;
                    animId = 18;
                    animStartFrame = 63;
                    animReverse = false;
                    animFrame = 13;
                    lastSelected = type;
                }
                break;
            case 512:
                // unitData stores 8 shorts per entry, and bit 15 of word 4 is its selection flag.
                _localPosItem = (_localPosIndex << 3);
                unitData[_localPlayer][_localPosItem + 4] |= 32768;
                buttonLeft = _localPosItem;
                healthBarModeA = unitData[_localPlayer][_localPosItem + 3] & 255;

                inDrag = true;

                // The animation starts only while clipBottom spans the full screen height.
                if (clipBottom == (this.screenHeight)) {
                    if (checkFlag(7)) {
                        actionType = 0;
                        animId = 17;
                        animStartFrame = 67;
                        animReverse = false;
                        animFrame = 10;
                        lastSelected = healthBarModeA;
                    }
                }
                break;
            case 768:
                // A 768 cell is marked by setting bit 7 of the tile itself.
                tileMap[_localPosIndex] = (short) (tileMap[_localPosIndex] | 128);
                break;
            default:
                return;
        }
        hudLeft = 6;
    }

    /**
     * Flags units without clearing earlier flags. -1 selects types 2 and above; a type below 2
     * selects every type below 2 whose word 7 has a zero low nibble; any other type selects exact
     * matches. buttonLeft is set to -1 to mark a group.
     */
    public final void selectUnitsByType(int player, int unitType) {
        int _localMode = unitType;
        hudWidth = 512;
        healthBarModeA = _localMode;
        buttonLeft = -1;
        buttonTop = player;
        hudLeft = 6;
        int _localPosItem = 0;
        int _localPosIndex = playerStats[buttonTop][2];
        if (_localMode == -1) {
            for (int u = 0; u < _localPosIndex; u++) {
                if ((unitData[buttonTop][_localPosItem + 3] & 255) >= 2) {
                    unitData[buttonTop][_localPosItem + 4] |= 32768;
                }
                _localPosItem += 8;
            }

            return;
        }
        if (_localMode < 2) {
            for (int u = 0; u < _localPosIndex; u++) {
                if ((unitData[buttonTop][_localPosItem + 3] & 255) < 2) {
                    if ((unitData[buttonTop][_localPosItem + 7] & 15) == 0) {
                        unitData[buttonTop][_localPosItem + 4] |= 32768;
                    }
                }
                _localPosItem += 8;
            }

            return;
        }
        for (int u = 0; u < _localPosIndex; u++) {
            if ((unitData[buttonTop][_localPosItem + 3] & 255) == healthBarModeA) {
                unitData[buttonTop][_localPosItem + 4] |= 32768;
            }
            _localPosItem += 8;
        }
    }

    /**
     * Replaces the selection with every player-0 unit inside the area between the anchor
     * (bonusCount) and the cursor cell.
     */
    public final void selectUnitsInRect() {
        System.out.println("[DEBUG] select all units by selection rect");
        if (cursorIndex == bonusCount) {
            return;
        }

        buttonTop = 0;
        healthBarModeA = -1;
        buttonLeft = -1;
        clearSelection();
        hudLeft = 0;

        boolean _localType = true;
        short _localVal = 0;
        int _localRemember = -1;
        int _localPlayer = buttonTop;
        int _localPosItem = 0;
        int _localPosIndex = playerStats[_localPlayer][2];

        // Tracks whether all hits share one type. With one hit its offset is kept; with a uniform
        // group the type is kept and buttonLeft stays -1; a mixed group leaves healthBarModeA at
        // -1.
        int _localSelected = 0;
        for (int u = 0; u < _localPosIndex; u++) {
            if (isInSelectionRect(unitData[_localPlayer][_localPosItem + 0])) {
                unitData[_localPlayer][_localPosItem + 4] |= 32768;
                if (_localSelected == 0) {
                    _localVal = (short) (unitData[_localPlayer][_localPosItem + 3] & 255);
                }
                else if (_localType) {
                    short type = (short) (unitData[_localPlayer][(_localPosItem + 3)] & 255);
                    if (type != _localVal) {
                        _localType = false;
                    }
                }
                _localRemember = _localPosItem;
                _localSelected++;
                // The cursor jumps to the first unit selected.
                if (_localSelected == 1) {
                    int px = (unitData[_localPlayer][_localPosItem + 0] & 65280) >>> 8;
                    int py = unitData[_localPlayer][_localPosItem + 0] & 255;
                    cursorX = px;
                    cursorY = py;
                }
            }
            _localPosItem += 8;
        }

        if (_localSelected > 0) {
            hudWidth = 512;
            hudLeft = 6;
            if (_localSelected == 1) {
                healthBarModeA = _localVal;
                buttonLeft = _localRemember;
            }
            else if (_localType) {
                healthBarModeA = _localVal;
            }
        }
        else {
            // When nothing is hit, the cursor returns to bonusIndex. Cells are numbered y * 64 +
            // x, so cell 200 gives x = 8, y = 3.
            cursorIndex = (bonusIndex);
            hudLeft = 0;
            cursorX = (cursorIndex & 63);
            cursorY = (cursorIndex >>> 6 & 63);
        }
    }

    final boolean isInSelectionRect(short position) {
        if (cursorIndex == bonusCount) {
            return false;
        }
        // Positions are x << 8 | y with both values below 64, so the short is non-negative and the
        // shift yields x.
        int px = position >>> 8;
        int py = position & 255;
        int ax = cursorIndex & 63;
        int ay = cursorIndex >>> 6 & 63;
        int bx = bonusCount & 63;
        int by = bonusCount >>> 6 & 63;

        return isWithinSelection(px, py, ax, ay, bx, by);
    }

    // tests a point against the diamond-shaped area spanned by two corners of the isometric map
    final boolean isWithinSelection(int px, int py, int ax, int ay, int bx, int by) {
        // If the corners share x + y or x - y, the area collapses to a diagonal line. The point
        // must then lie on that line, between the corners in x.
        if ((bx - ax + (by - ay)) == 0) {
            if ((px - ax + (py - ay)) != 0) {
                return false;
            }
            if (px < min(ax, bx) || px > max(ax, bx)) {
                return false;
            }
            return true;
        }
        if ((bx - ax) == (by - ay)) {
            if ((px - ax - (py - ay)) != 0) {
                return false;
            }
            if (px < min(ax, bx) || px > max(ax, bx)) {
                return false;
            }
            return true;
        }
        // The remaining points are tested in rotated coordinates a = dx - dy and b = dx + dy. The
        // halving floors negative values, so -1 >> 1 stays -1.
        int a1 = (bx - ax) - (by - ay) >> 1;
        int b1 = (bx - ax) + (by - ay) >> 1;
        int a2 = (px - ax) - (py - ay) >> 1;
        int b2 = (px - ax) + (py - ay) >> 1;

        // Example: a = (3,1) and b = (5,5) give a1 = -1 and b1 = 3; the point (4,3) gives a2 = -1
        // and b2 = 1, both within range, so the point is inside.
        boolean s1 = true;
        boolean s2 = true;
        if (a1 >= 0) {
            if (a2 < 0 || a2 > a1) {
                s1 = false;
            }
        }
        else if (a2 < a1 || a2 > 0) {
            s1 = false;
        }
        if (b1 >= 0) {
            if (b2 < 0 || b2 > b1) {
                s2 = false;
            }
        }
        else if (b2 < b1 || b2 > 0) {
            s2 = false;
        }

        return s1 && s2;
    }

    /**
     * Always resets hudLeft to 0. The flag loops run only when something is selected, and they
     * clear every unit bit 15 and every entry bit 31 of the owner in buttonTop.
     */
    public final void clearSelection() {
        hudLeft = 0;

        if (hudWidth == -1) {
            return;
        }

        int _localPosItem = 0;

        for (int u = 0; u < playerStats[buttonTop][2]; u++) {
            unitData[buttonTop][_localPosItem + 4] &= 32767;
            _localPosItem += 8;
        }

        _localPosItem = 0;

        // playerStats[owner][4] counts the commandSlots entries, just as [2] counts the unitData
        // entries.
        for (int b = 0; b < playerStats[buttonTop][4]; b++) {
            commandSlots[buttonTop][_localPosItem + 2] &= 2147483647;
            _localPosItem += 4;
        }

        hudWidth = -1;
        healthBarModeA = -1;
    }

    /**
     * costTable holds 3 signed bytes per row, one for each of playerStats[5], [6] and [7], so each
     * cost is at most 127. Category rows start at 0, 10 and 26, and category 1 item 2 reads bytes
     * 36–38. An unknown category reads like category 0.
     */
    public final void subtractCost(int player, int category, int item) {
        int _localType = category;
        int _localPlayer = player;
        int _localPosItem = item;
        int _localPosIndex = 0;
        switch (_localType) {
            case 0:
                _localPosIndex = 0;
                break;
            case 1:
                _localPosIndex = 10;
                break;
            case 2:
                _localPosIndex = 26;
                break;
        }
        _localPosItem += _localPosIndex;
        _localPosItem *= 3;
        playerStats[_localPlayer][5] -= costTable[_localPosItem++];
        playerStats[_localPlayer][6] -= costTable[_localPosItem++];
        playerStats[_localPlayer][7] -= costTable[_localPosItem];
        // Resources are floored at 0 rather than going negative.
        if (playerStats[_localPlayer][5] < 0) {
            playerStats[_localPlayer][5] = 0;
        }
        if (playerStats[_localPlayer][6] < 0) {
            playerStats[_localPlayer][6] = 0;
        }
        if (playerStats[_localPlayer][7] < 0) {
            playerStats[_localPlayer][7] = 0;
        }
        // atTop marks the top bar for redraw; drawTopBar clears it.
        atTop = true;
    }

    public final void addCost(int player, int category, int item) {
        int _localType = category;
        int _localPlayer = player;
        int _localPosItem = item;
        int _localPosIndex = 0;
        switch (_localType) {
            case 0:
                _localPosIndex = 0;
                break;
            case 1:
                _localPosIndex = 10;
                break;
            case 2:
                _localPosIndex = 26;
                break;
        }
        _localPosItem += _localPosIndex;
        _localPosItem *= 3;
        playerStats[_localPlayer][5] += costTable[_localPosItem++];
        playerStats[_localPlayer][6] += costTable[_localPosItem++];
        // A refund has no upper limit.
        playerStats[_localPlayer][7] += costTable[_localPosItem];

        atTop = true;
    }

    /**
     * All three resources must cover the cost; the table is indexed as in subtractCost.
     */
    public final boolean canAfford(int player, int category, int item) {
        int _localTileType = category;
        int _localPlayer = player;
        int _localMaterialType = item;
        int _localMaterialIndex = 0;
        switch (_localTileType) {
            case 0:
                _localMaterialIndex = 0;
                break;
            case 1:
                _localMaterialIndex = 10;
                break;
            case 2:
                _localMaterialIndex = 26;
                break;
        }
        _localMaterialType = (_localMaterialIndex + _localMaterialType) * 3;
        if (playerStats[_localPlayer][5] < costTable[_localMaterialType++]) {
            return false;
        }
        if (playerStats[_localPlayer][6] < costTable[_localMaterialType++]) {
            return false;
        }
        if (playerStats[_localPlayer][7] < costTable[_localMaterialType]) {
            return false;
        }
        return true;
    }

    public final void drawTopBar(Graphics graphics) {
        Graphics g = graphics;
        // The clip is widened to the whole screen first, so the bar is drawn even if an earlier
        // draw narrowed it.
        g.setClip(0, 0, (this.screenWidth), (this.screenHeight));

        int _localX = 0;
        int _localY = 0;

        g.setColor(0);
        g.fillRect(0, 0, (this.screenWidth), 24);

        int _localWidth = 239;
        int _localHeight = 18;

        drawSpriteExt(g, 16, 1, 3, 0, _localX, _localWidth, _localHeight, _localY, 0);

        // The three resources are shown with 3 digits, and playerStats[2] and [3] with 2 digits
        // each.
        drawNumber(g, playerStats[0][5], 23, 5, 3);
        drawNumber(g, playerStats[0][6], 85, 5, 3);
        drawNumber(g, playerStats[0][7], 137, 5, 3);

        drawNumber(g, playerStats[0][2], 199, 5, 2);

        drawNumber(g, playerStats[0][3], 221, 5, 2);

        // Later drawing starts below the 24-pixel bar.
        clipMin = 24;
        atTop = false;
    }

    // draws a fixed number of digits; values that do not fit are shown as 999
    public final void drawNumber(Graphics g, int value, int x, int y, int digits) {
        int _localX = x;
        int _localY = y;
        int _localMaxDigits = digits;
        int _localMainDigit = 1;
        // The unit of the leading digit is 10^(digits - 1): 3 digits give 100.
        for (int n = 0; n < _localMaxDigits - 1; n++) {
            _localMainDigit *= 10;
        }
        int _localValue = value;
        if (_localValue >= _localMainDigit * 10) {
            _localValue = 999;
        }
        else if (_localValue < 0) {
            // Negative values are shown as zero.
            _localValue = 0;
        }
        while (_localMaxDigits > 0) {
            int d = _localValue / _localMainDigit;
            // Digit d is cut from image 16 at x = 240 + 8 * d. Value 42 with 3 digits draws 0, 4,
            // 2, each 9 pixels apart.
            drawSpriteExt(g, 16, _localX, _localY, 240 + d * 8, 0, 8, 18, 0, 0);
            _localX += 9;
            _localValue -= d * _localMainDigit;
            _localMaxDigits--;
            _localMainDigit /= 10;
        }
    }

    /**
     * A null array is ignored; the length stays, and only the references are dropped.
     */
    public static final void clearArray(Object[] array) {
        Object[] _localArray = array;
        if (_localArray == null) {
            return;
        }
        for (int i = 0; i < _localArray.length; i++) {
            _localArray[i] = null;
        }
    }

    // reads a little-endian value of the given byte count from dataBuffer
    public final int readIntLE(int offset, int count) {
        int _localOffset = offset;
        int _localBytes = count;
        int _localLoc = 0;
        // Bytes are read from the highest offset down. Bytes 0x34, 0x12 with count 2 give 0x1234.
        // Counts below 4 are never sign-extended.
        while (--_localBytes >= 0) {
            _localLoc = _localLoc << 8 | dataBuffer[_localOffset + _localBytes] & 255;
        }
        return _localLoc;
    }

    /**
     * The low byte is written first, so a value of at most count bytes reads back unchanged
     * through readIntLE; higher bytes are dropped.
     */
    public final void writeIntLE(int offset, int count, int value) {
        int _localOffset = offset;
        int _localBytes = count;
        int _localData = value;
        while (_localBytes > 0) {
            dataBuffer[_localOffset++] = (byte) (_localData & 255);
            _localData >>= 8;
            _localBytes--;
        }
    }

}
