package CyteVia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements CommandListener
{
	public final void updateCursor()
	{
		screenX = ((cursorX - cursorY) << 4) - cameraOffsetX;
		screenY = ((cursorX + cursorY) << 3) - (cameraOffsetY >> 1) + 8;
		// Moves scroll two thirds of the way toward the target each call: with target 30 and
		// scroll 0, (60 + 0 + 1) / 3 = 20.
		scrollX = (((screenX << 1) + scrollX) + 1) / 3;
		scrollY = (((screenY << 1) + scrollY) + 1) / 3;
		cursorIndex = cursorX + (cursorY << 6) & 0xfff;
		if ((cursorIndex & 0xfffff000) != 0)
		{
			cursorIndex = -1;
			return;
		}
		// The cursor index is -1 when the low 12 bits equal exactly 768.
		if ((tileMap[cursorIndex] & 0xfff) == 768)
		{
			cursorIndex = -1;
			return;
		}
	}

	public final void setTileType(int type, int x, int y, int amount)
	{
		tileMap[x + (y << 6) & 0xfff] &= 0xf000;
		if (amount > 31)
			amount = 31;
		// Low 12 bits: 768 marks a resource tile, amount uses bits 2 to 6 (so at most 31) and the
		// low bits carry the kind; the top 4 flag bits are kept.
		tileMap[x + (y << 6) & 0xfff] |= 768 | type & 0xff | amount << 2;
	}

	public final boolean addUnit(int cur, int type, int grid_x, int grid_y, boolean checkResources)
	{
		grid_x &= 63;
		grid_y &= 63;
		int tile = grid_x + (grid_y << 6);
		if ((tileMap[tile] & 0xfff) != 0)
			return false;
		if (checkResources)
			subtractCost(cur, 0, type);
		pushQueue(cur, 2, type);
		int unit;
		if ((unit = playerStats[cur][2]) >= 26)
			return false;
		// A unit tile holds 512, the owner in bits 10 and 11, and the unit index in the low byte.
		tileMap[tile] |= 512 | unit | cur << 10 & 3072;
		unit <<= 3;
		// Positions pack x in the high byte and y in the low byte; the map index is x + y*64.
		short loc = (short)(grid_x << 8 | grid_y);
		unitData[cur][unit + 0] = loc;
		unitData[cur][unit + 2] = loc;
		unitData[cur][unit + 1] = loc;
		unitData[cur][unit + 3] = (short)type;
		unitData[cur][unit + 4] = 255;
		unitData[cur][unit + 6] = 0;
		unitData[cur][unit + 7] = 0;
		if ((healthBarModeA == type || healthBarModeA == -1) && buttonTop == 0 && buttonLeft == -1 && cur == 0 && (healthBarModeA != -1 || type >= 2))
			unitData[cur][unit + 4] |= 0x8000;
		if (cur == 0)
			clearAroundUnit(0, playerStats[cur][2]);
		playerStats[cur][55] += playerStats[cur][23 + type] + playerStats[cur][13 + type];
		playerStats[cur][2]++;
		playerStats[cur][86]++;
		// Types 0 and 1 share one counter at index 57.
		if (--type < 0)
			type = 0;
		playerStats[cur][57 + type]++;
		return true;
	}

	public final int addCommand(int player, int type, int gridX, int gridY, int arg, boolean payCost)
	{
		int cmd;
		if ((cmd = playerStats[player][4]) >= 22)
			return -1;
		playerStats[player][88]++;
		pushQueue(player, 3, type);
		gridX &= 0x3f;
		gridY &= 0x3f;
		tileMap[gridX + (gridY << 6)] |= 256 | player << 10 & 3072 | cmd & 0xff;
		cmd <<= 2;
		if (player == 0 && (arg & 0x40000000) == 0)
			setCircleFlag(gridX, gridY, 3);
		switch (type)
		{
			case 11:
				if ((arg & 0x40000000) == 0)
					playerStats[player][3] += 5;
				break;

			case 9:
				playerStats[player][8] = (gridX << 8) + gridY;
				if ((arg & 0x40000000) == 0)
					playerStats[player][3] += 5;
				break;

			case 12:
				if ((arg & 0x40000000) == 0)
				{
					int pos = playerStats[player][48] << 2;
					buildingData[player][pos + 0] = (short)cmd;
					buildingData[player][pos + 1] = 1000;
					buildingData[player][pos + 2] = (short)((gridX << 8) + gridY);
					buildingData[player][pos + 3] = 0;
					// Records the 4-short building entry offset in bits 24 to 31, so removeCommand
					// can find and compact the entry.
					type |= pos << 24;
					playerStats[player][48]++;
				}
				break;

			case 0:
				playerStats[player][9] = (gridX << 8) + gridY;
				break;
		}
		commandSlots[player][cmd + 0] = (gridX << 8) + gridY;
		commandSlots[player][cmd + 1] = type;
		commandSlots[player][cmd + 2] = arg;
		commandSlots[player][cmd + 3] = type;
		int cost_index = type & 0xff;
		playerStats[player][4]++;
		if (payCost)
		{
			int cost = 0;
			if (cost_index == 12)
				cost += techFlags[36] + techFlags[40] + techFlags[43];
			subtractCost(player, 1, cost_index + cost);
		}
		if (cost_index != 1 && cost_index != 11 && cost_index != 12 && player == 0)
			techFlags[10 + cost_index] = 0;
		// The result is the slot offset (index*4), not the index; -1 means the 22-slot table is
		// full.
		return cmd;
	}

	public final void removeCommand(int cur, int cmd)
	{
		int last = playerStats[cur][4] - 1;
		playerStats[cur][89]++;
		int slot = cmd << 2;
		int lastSlot = last << 2;
		int tile = ((commandSlots[cur][slot + 0] >>> 8) & 0x3f) + ((commandSlots[cur][slot + 0] & 0x3f) << 6);
		tileMap[tile] = 0;
		int tp = commandSlots[cur][slot + 3] & 0xff;
		if (cur == 0)
			techFlags[10 + tp] = 1;
		pushQueue(cur, 1, tp);
		switch (tp)
		{
			case 0:
				playerStats[cur][9] = -1;
				break;

			case 1:
				int vil = commandSlots[cur][slot + 0];
				if (vil == playerStats[cur][10])
					playerStats[cur][10] = -1;
				else
				if (vil == playerStats[cur][11])
					playerStats[cur][11] = -1;
				break;

			case 9:
				if (cur == 0)
					onMenuAction(0, 98, 1);
				else
				if (currentScreen != 32 || clickCount == 0)
					onMenuAction(0, 98, 0);
				break;

			case 11:
				if ((commandSlots[cur][slot + 2] & 0x40000000) == 0)
					playerStats[cur][3] -= 5;
				atTop = true;
				break;

			case 12:
				if ((commandSlots[cur][slot + 2] & 0x40000000) != 0)
					break;
				int j = playerStats[cur][48];
				// Slot word 3 of a building command holds its buildingData offset in bits 24 to 31
				// and the type in its low byte.
				int of = (commandSlots[cur][slot + 3] >>> 24) & 0xff;
				int off;
				// move the last building entry into the freed place
				if ((off = j - 1 << 2) != of)
				{
					for (int k = 0; k < 4; k++)
						buildingData[cur][of + k] = buildingData[cur][off + k];
					short u = buildingData[cur][off + 0];
					int t = buildingData[cur][of + 2] & 0xffff;
					// The command that owned the moved building entry is repointed to the new
					// offset; its low byte stays 12, so its type is unchanged.
					commandSlots[cur][u + 3] = of << 24 | t << 8 | 0xc;
				}
				playerStats[cur][48]--;
				break;
		}
		// Removal swaps the last command into the freed slot so slots 0 to count-1 stay packed,
		// and the moved command's tile gets its new index in its low byte.
		if (slot != lastSlot)
		{
			int val = commandSlots[cur][lastSlot];
			int tile2 = ((val >>> 8) & 0x3f) + ((val & 0x3f) << 6);
			tileMap[tile2] &= 0xffffff00;
			tileMap[tile2] |= cmd;
			commandSlots[cur][slot++] = val;
			commandSlots[cur][slot++] = commandSlots[cur][++lastSlot];
			commandSlots[cur][lastSlot] = 0;
			commandSlots[cur][slot++] = commandSlots[cur][++lastSlot];
			commandSlots[cur][lastSlot] = 0;
			commandSlots[cur][slot] = commandSlots[cur][++lastSlot];
			commandSlots[cur][lastSlot] = 0;
		} else
		{
			commandSlots[cur][slot++] = 0;
			commandSlots[cur][slot++] = 0;
			commandSlots[cur][slot++] = 0;
			commandSlots[cur][slot] = 0;
		}
		playerStats[cur][4]--;
	}

	public final void removeUnit(int er, int i)
	{
		flagAroundUnit(0, i);
		playerStats[er][2]--;
		// After the decrement, j is the offset of the last unit record (count*8).
		int j = playerStats[er][2] << 3;
		int pos = i << 3;
		if (er == 0 && j == 0 && playerStats[0][4] == 0)
			onMenuAction(0, 98, 1);
		int cost_index;
		int tile = (((cost_index = unitData[er][pos + 0]) >>> 8) & 0x3f) + ((cost_index & 0x3f) << 6);
		tileMap[tile] = 16384;
		cost_index = unitData[er][pos + 3] & 0xff;
		pushQueue(er, 0, cost_index);
		playerStats[er][55] -= playerStats[er][23 + cost_index] + playerStats[er][13 + cost_index];
		if (--cost_index < 0)
			cost_index = 0;
		playerStats[er][57 + cost_index]--;
		// move the last unit into the freed place
		if (pos < j)
		{
			int old_tile = (((cost_index = unitData[er][j + 0]) >>> 8) & 0x3f) + ((cost_index & 0x3f) << 6);
			tileMap[old_tile] &= 0xffffff00;
			tileMap[old_tile] |= i;
			for (int l = 0; l < 8; l++)
			{
				unitData[er][pos++] = unitData[er][j];
				unitData[er][j++] = 0;
			}

		}
		playerStats[er][87]++;
		if (er == 0)
			atTop = true;
	}

	public final void flagAroundUnit(int er, int unit_index)
	{
		int pos = unit_index << 3;
		// Starts at (x-1, y-1); after each 3-tile row, adding 61 moves to the next row's left
		// edge. The & 0xfff wraps off-map tiles to the other side.
		int upos = (unitData[er][pos + 0] >>> 8) + ((unitData[er][pos + 0] & 0xff) << 6) - 65 & 0xfff;
		for (int j = 0; j < 3; j++)
		{
			for (int i = 0; i < 3; i++)
			{
				// Tiles with 0x1000 set are skipped; other tiles get 0x4000 and lose 0x8000.
				if ((tileMap[upos] & 0x1000) == 0)
					tileMap[upos] = (short)(tileMap[upos] & 0x3fff | 0x4000);
				upos = upos + 1 & 0xfff;
			}

			upos = upos + 61 & 0xfff;
		}

	}

	final void clearAroundUnit(int er, int pos)
	{
		pos = (unitData[er][(pos << 3) + 0] >>> 8) + ((unitData[er][(pos << 3) + 0] & 0xff) << 6);
		tileMap[pos - 65 & 0xfff] &= 0x3fff;
		tileMap[pos - 64 & 0xfff] &= 0x3fff;
		tileMap[pos - 63 & 0xfff] &= 0x3fff;
		tileMap[pos - 1 & 0xfff] &= 0x3fff;
		tileMap[pos & 0xfff] &= 0x3fff;
		tileMap[pos + 1 & 0xfff] &= 0x3fff;
		tileMap[pos + 63 & 0xfff] &= 0x3fff;
		tileMap[pos + 64 & 0xfff] &= 0x3fff;
		tileMap[pos + 65 & 0xfff] &= 0x3fff;
	}

	public final void loadLevel2(int index)
	{			
		// The short cast of -32768 sets 0x8000 on every tile.
		setTileBits(0, 0, 64, 64, -32768);
		byte abyte0[] = ResourceLoader.loadResource(index);
		mapWidth = 64;
		mapHeight = 64;
		int tileX = abyte0[0] & 0xff;
		int tileY = abyte0[1] & 0xff;
		// Two zero seed bytes keep the current random state and set busy.
		if ((tileX | tileY) != 0)
		{
			gridHeight = tileX;
			gridWidth = tileY;
		} else
		{
			busy = true;
		}
		int rand = 0;
		int recLen = 2;
		for (rand = 0; rand < 4; rand++)
			commandStack[rand] = 0;

		playerStats[0][0] = abyte0[recLen++] & 0xff;
		playerStats[0][5] = abyte0[recLen++] & 0xff;
		playerStats[0][6] = abyte0[recLen++] & 0xff;
		playerStats[0][7] = abyte0[recLen++] & 0xff;
		playerStats[1][5] = abyte0[recLen++] & 0xff;
		playerStats[1][6] = abyte0[recLen++] & 0xff;
		playerStats[1][7] = abyte0[recLen++] & 0xff;
		playerStats[0][8] = -1;
		playerStats[1][8] = -1;
		atTop = true;
		cursorX = abyte0[recLen++] & 0xff;
		cursorY = abyte0[recLen++] & 0xff;
		// Each 16-bit record count is stored low byte first, so bytes 0x05, 0x01 give 261 records.
		updateCursor();
		rand = (abyte0[recLen + 1] & 0xff) << 8 | abyte0[recLen] & 0xff;
		recLen += 2;
		// Java evaluates arguments left to right, so the recLen++ calls inside each call read the
		// bytes in file order. Tag 2 is followed by type, player, x, y; tag 1 by type, player, x,
		// y, arg. An unknown tag uses up only its own byte.
		for (int j = 0; j < rand; j++)
		{
			int len = abyte0[recLen++];
			int qty = 0;
			// the record's type byte comes before its player byte
			switch (len)
			{
				default:
					break;

				case 2:
					qty = abyte0[recLen++] & 0xff;
					addUnit(abyte0[recLen++] & 0xff, qty, abyte0[recLen++] & 0xff, abyte0[recLen++] & 0xff, false);
					break;

				case 1:
					qty = abyte0[recLen++] & 0xff;
					addCommand(abyte0[recLen++] & 0xff, qty, abyte0[recLen++] & 0xff, abyte0[recLen++] & 0xff, abyte0[recLen++] & 0xff, false);
					break;

				case 3:
					setTileType(768 | abyte0[recLen++], abyte0[recLen++] & 0xff, abyte0[recLen++] & 0xff, 31);
					break;
			}
		}

		setTileBits(64, 0, 0, 64, 768);
		setTileBits(0, 64, 64, 0, 768);
		clearTileFlag(64, 0, 0, 64);
		clearTileFlag(0, 64, 64, 0);
	}

	// pseudo-random step over the two static seed values
	static final int nextRandom()
	{
		gridWidth += gridHeight;
		gridWidth += (gridHeight & 0xff) >> 2;
		gridHeight ^= gridWidth;
		gridHeight += (gridWidth & 0xff) >> 1;
		// The state lives in static fields, so every caller shares one sequence; the result is
		// always 0 to 255.
		return gridWidth & 0xff;
	}

	final void updateUnits()
	{
		// Non-zero on 8 of every 16 ticks, so idle counters grow at half rate.
		int frameStep = frameTick & 8;
		for (int cur = 0; cur < 2; cur++)
		{
			int base = 0;
			for (int to = 0; to < playerStats[cur][2]; base += 8, to++)
			{
				int state;
				switch (state = unitData[cur][base + 7] & 0xf)
				{
					case 0:
						// Only units standing at their target count up, and the count stops at
						// 255.
						if (frameStep != 0 && unitData[cur][base + 0] == unitData[cur][base + 2] && (unitData[cur][base + 4] & 0xff) < 255)
							unitData[cur][base + 4]++;
						// fall through

					case 3:
						decayCooldown(cur, base);
						break;

					case 2:
						int healTicks = unitData[cur][base + 7] >>> 8;
						// The high byte of word 7 counts down once per frame; at zero the unit
						// switches to state 3 and keeps its kind nibble.
						if (--healTicks == 0)
						{
							unitData[cur][base + 2] = (short)findTarget(cur, unitData[cur][base + 0], unitData[cur][base + 7]);
							unitData[cur][base + 7] &= 0xf0;
							unitData[cur][base + 7] |= 3;
							int ui = (unitData[cur][base + 5] >>> 8) | (unitData[cur][base + 5] & 0xff) << 6;
							int u = (tileMap[ui] & 0x7c) >> 2;
							// Takes one unit from the tile's 5-bit amount; an exhausted tile keeps
							// only its top flags.
							if (--u != 0 && (tileMap[ui] & 0x300) == 768)
							{
								tileMap[ui] &= 0xff83;
								tileMap[ui] |= u << 2;
								tileMap[ui] |= 0x80;
							} else
							{
								if ((tileMap[ui] & 0x300) == 768)
									tileMap[ui] &= 0xf000;
								// look for a neighbouring tile of the same kind
								for (int i1 = 0; i1 < 8; i1++)
								{
									int xx = unitData[cur][base + 5] >>> 8;
									int yy = unitData[cur][base + 5] & 0xff;
									int newx = xx + directionOffsets[i1 << 1];
									int newy = yy + directionOffsets[(i1 << 1) + 1];
									// Rejects neighbours with x or y below 0 or above 63.
									if (((newx | newy) & 0xffffffc0) == 0)
									{
										int newi = newx + (newy << 6);
										if ((tileMap[newi] & 0x300) == 768 && ((unitData[cur][base + 7] & 0xf0) >> 4) == (tileMap[newi] & 3))
										{
											unitData[cur][base + 5] = (short)(newx << 8 | newy);
											// Setting the counter past 8 ends the search at the
											// first match.
											i1 = 10;
										}
									}
								}

							}
						} else
						{
							unitData[cur][base + 7] &= 0xff;
							unitData[cur][base + 7] |= (short)(healTicks << 8);
						}
						break;

					case 1:
						// Bits 8 to 14 count frames: 0x800 is 8 frames, and 3840 (15 frames) for
						// types 4 and 8.
						int ticks = unitData[cur][base + 7] & 0x7f00;
						ticks += 256;
						int target = (unitData[cur][base + 5] >>> 8) + ((unitData[cur][base + 5] & 0xff) << 6);
						int owner;
						if ((owner = (tileMap[target] & 3072) >> 10) != cur && (tileMap[target] & 0xfff) != 0)
						{
							boolean flag = false;
							switch (unitData[cur][base + 3] & 0xff)
							{
								default:
									if (ticks >= 0x800)
										flag = true;
									break;

								case 4:
								case 8:
									if (ticks >= 3840)
										flag = true;
									break;
							}
							if (flag)
							{
								unitData[cur][base + 7] &= 0xff;
								relocateUnit(cur, base, target, owner);
								break;
							}
							unitData[cur][base + 7] &= 0xff;
							unitData[cur][base + 7] += ticks & 0x7f00;
							break;
						}
						// The state resets when the target tile is empty or now owned by this
						// player.
						unitData[cur][base + 7] = 0;
						break;

					case 4:
						ticks = unitData[cur][base + 7] & 0x7f00;
						ticks += 256;
						clearUnitPath(cur, base);
						unitData[cur][base + 7] &= 0xff;
						unitData[cur][base + 7] |= (short)ticks;
						break;
				}
			}

		}
	}

	final void decayCooldown(int cur, int base)
	{
		if ((unitData[cur][base + 6] & 0xf00) != 0)
		{
			int stat = 0;
			switch (unitData[cur][base + 3] & 0xff)
			{
				case 0:
				case 1:
					stat = 512;
					break;

				case 4:
					stat = 768;
					break;

				case 8:
					stat = 256;
					break;

				case 2:
					stat = 768;
					break;

				case 6:
				case 5:
				case 3:
					stat = 1024;
					break;

				case 7:
					stat = 256;
					break;

				case 9:
					stat = 1536;
					break;

				default:
					return;
			}
			int old = unitData[cur][base + 6];
			// Bits 8 to 11 count down by a per-type step while the low byte is kept: 0xf00 minus
			// 512 gives 0xd00.
			unitData[cur][base + 6] = (short)(((old - stat) & 0xf00) | (old & 0xff));
			// the countdown wrapped below zero
			if (old < unitData[cur][base + 6])
			{
				unitData[cur][base + 6] &= 0xff;
				return;
			}
		} else
		{
			if (unitData[cur][base + 0] == unitData[cur][base + 2])
				return;
			int unit = base >> 3;
			if (cur == 0)
			{
				// For player 0, the 3x3 area around the old position is flagged before the step
				// and cleared around the new position after it.
				flagAroundUnit(0, unit);
				if (stepPath(0, unit))
					updateDirection(0, unit);
				clearAroundUnit(0, unit);
			} else
			{
				if (stepPath(cur, unit))
					updateDirection(cur, unit);
			}
			return;
		}
	}

	final void setCircleFlag(int cx, int cy, int radius)
	{
		// Midpoint circle: each step fills horizontal spans of width 2x and 2y, so the whole disc
		// is marked with 0x1000.
		int f = 3 - (radius << 1);
		int x = 0;
		int y = radius;
		int flag = 0x1000;
		for (; x <= y; x++)
		{
			for (int mx = 0; mx < x << 1; mx++)
			{
				tileMap[cx - x + mx + (cy + y << 6) & 0xfff] &= 0xfff;
				tileMap[cx - x + mx + (cy + y << 6) & 0xfff] |= flag;
				tileMap[cx - x + mx + (cy - y << 6) & 0xfff] &= 0xfff;
				tileMap[cx - x + mx + (cy - y << 6) & 0xfff] |= flag;
			}

			for (int i = 0; i < y << 1; i++)
			{
				// This mask keeps 0x1000 and clears bits 13 to 15.
				tileMap[cx - y + i + (cy + x << 6) & 0xfff] &= 0x1fff;
				tileMap[cx - y + i + (cy + x << 6) & 0xfff] |= flag;
				tileMap[cx - y + i + (cy - x << 6) & 0xfff] &= 0x1fff;
				tileMap[cx - y + i + (cy - x << 6) & 0xfff] |= flag;
			}

			if (f < 0)
			{
				f += (x << 1) + 3;
				continue;
			}
			f += ((x - y) << 1) + 10;
			y--;
		}

	}

	final void setTileBits(int x, int y, int w, int h, int value)
	{
		// Rows are filled from the bottom one (y+h-1) upward. Bits are only ORed in and never
		// cleared.
		for (short s = (short)value; h-- > 0;)
		{
			int _w = w;
			int _j = h + y << 6;
			int _i = x;
			while (_w-- > 0)
				tileMap[_i++ + _j & 0xfff] |= s;
		}

	}

	final void clearTileFlag(int x, int y, int w, int h)
	{
		while (h-- > 0)
		{
			int _w = w;
			int _j = h + y << 6;
			int _i = x;
			while (_w-- > 0)
			{
				// Clears the four top flag bits, then sets 0x1000 alone.
				tileMap[_i + _j & 0xfff] &= 0xfff;
				tileMap[_i++ + _j & 0xfff] |= 0x1000;
			}
		}

	}
	public int buttonLeft;
	public int buttonTop;
	public boolean dirty;
	static int frameCounter = 0;
	static int commandArg;
	static int gridWidth = 12;
	static int gridHeight = 45;
	public short unitData[][];
	public int commandSlots[][];
	public short buildingData[][];
	public short tileMap[];
	public int playerStats[][];
	public byte techFlags[];
	public int mapHeight = 64;
	public int mapWidth = 64;
	public int scrollX;
	public int scrollY;
	public int screenX;
	public int screenY;
	public int cursorIndex;
	public int cursorX;
	public int cursorY;
	public int cameraOffsetX;
	public int cameraOffsetY;
	public int healthBarModeA;
	public CyteVia_2 game;
	boolean showCancelButton = false;
	boolean dragging = false;
	public int lastKey;
	public boolean busy;
	public int idleTicks;
	public int currentScreen;
	public String statusText;
	public static int clickCount;
	public String labels[];
	public int scrollOffset;
	boolean needsRedraw = false;
	public Font font;
	public int alphaLimit = 256;
	public short cachedPosA;
	public int commandStack[];
	public byte directionOffsets[];
	public boolean atTop;
	public byte difficulty = 0;
	public int bestScores[];
	public int frameTick;
}
