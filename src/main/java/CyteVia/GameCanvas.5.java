package CyteVia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener {
	static int frameCounter = 0;

	static int commandArg;

	static int frameCount;

	public CyteVia_2 midlet;

	public int gameState;

	boolean needsRedraw = false;

	boolean showCancelButton = false;

	boolean dragging = false;

	public int[] bestScores;

	public String[] labels;

	public String statusText;

	public byte difficulty = 0;

	public int lineHeight;

	public Font font;

	public Font largeFont;

	public int totalCommands;

	public int alphaLimit = 256;

	public short selectedCell;

	public short hoverCell;

	public short targetCell;

	public int[][] commandSlots;

	public short[][] buildingData;

	public short[] tileMap;

	public int[][] playerStats;

	public int nextScreen;

	public int totalBuildings;

	public boolean busy;

	public int currentScreen;

	public static int clickCount;

	public int currentSection;

	public int screenWidth;

	public int screenHeight;

	public int selectionTimer;

	public int frameTick;

	public boolean multiSelect;

	public int listOffset;

	public int[] queue;

	public byte[] directionOffsets;

	public int messageTimer;

	public String loadingText;

	public int animStartFrame;

	public int animId;

	public boolean animReverse;

	public boolean active;

	public int offsetX;

	public int clipRight;

	public int clipMin;

	public int clipBottom;

	public boolean atTop;

	public int hintFlag;

	public int animFrame;

	public int[] buildQueue;

	public int buildProgress;

	public int actionType;

	public byte[] costTable;

	public byte[] techFlags;

	public int cursorIndex;

	public int cursorSnapshot;

	public int lastSelected;

	public String[] hintLines;

	public int hudLeft;

	public int hudWidth;

	public int healthBarModeA;

	public int buttonLeft;

	public int buttonTop;

	public int buttonWidth;

	public Image[] cachedImages;

	byte[] dataBuffer;

	int pendingCommand;

	int animFrame2;

	int bottomBarTop;

	private short cursorX2;

	private short cursorX1;

	private short cursorY2;

	private short cursorY1;

	public boolean touchActive;

	public int gameSpeed = 100000;

	public int resourceId;

	public boolean autoScroll = true;

	public int maxPopulation;

	public int flashCounter = 0;

	public int fadeLevel;

	public int resourceBonus;

	public int sliderMin;

	public int selectionCount;

	public int buildRate;

	public int idleTicks2;

	public int cheatCode;

	public byte[] commandData;

	public int[] commandStack;

	/**
	 * Cells pack x in the low 6 bits and y in the next 6, matching the 64x64 (4096-entry) tile
	 * map. When the x+y distance is odd, the target moves one column left. Example: src (2,3)=194,
	 * dst (5,3)=197 gives a sum of 3, so 196 is returned. A negative odd sum gives -1 here and
	 * returns dst unchanged.
	 */
	final int alignCell(int src, int dst) {
		int sx = src & 63;
		int sy = (src >>> 6) & 63;
		int dx = dst & 63;
		int dy = (dst >>> 6) & 63;
		if (((dy - sy) + (dx - sx)) % 2 == 1) {
			dx--;
			return dx + (dy << 6);
		} else {
			return dst;
		}
	}

	private byte pickButton() {
		if (this.isNotDragging())
			return 0;
		// A button fires only when both stored pointer points lie in the same 34x24 box. The boxes
		// are 43 px apart, like the bottom bar. The results 1, 2 and 4 are separate bits, and
		// every dragging path clears the drag first.
		if (this.isPointInRect(this.cursorX2, this.cursorY2, 60, this.screenHeight - 24, 34, 24)
				&& this.isPointInRect(this.cursorX1, this.cursorY1, 60, this.screenHeight - 24, 34, 24)) {
			this.clearDrag();
			return 1;
		} else if (this.isPointInRect(this.cursorX2, this.cursorY2, 103, this.screenHeight - 24, 34, 24)
				&& this.isPointInRect(this.cursorX1, this.cursorY1, 103, this.screenHeight - 24, 34, 24)) {
			this.clearDrag();
			return 2;
		} else {
			if (this.isPointInRect(this.cursorX2, this.cursorY2, 146, this.screenHeight - 24, 34, 24)
					&& this.isPointInRect(this.cursorX1, this.cursorY1, 146, this.screenHeight - 24, 34, 24)) {
				this.clearDrag();
				return 4;
			}
			this.clearDrag();
			return 0;
		}
	}

	public final void paintScreen(Graphics g) {
		if (this.atTop)
			this.enterScreen(8);
		// Input is read before the frame's command is consumed and cleared. The bottom bar is
		// painted last so it stays above the map.
		this.handleTouch();
		this.processCommand();
		if (this.animFrame2 == 22) {
			this.animFrame2 = 0;
		}

		this.pendingCommand = 0;
		this.updateCursor();
		this.drawMap2(g);
		this.paintBottomBar(g);
	}

	public final void paintBottomBar(Graphics g) {
		// A value of 4 defers to the global language. The image index is 60 + lang - 1, so
		// language 1 uses image 60.
		byte lang = dataBuffer[315];
		if ((byte) 4 == lang) {
			lang = CyteVia_2.languageId;
		}
		Image img = getImage(60 + lang - 1, 0);
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		g.setClip(0, screenHeight - 24, screenWidth, 24);
		g.setColor(0);
		g.fillRect(0, screenHeight - 24, screenWidth, 24);
		g.drawImage(img, screenWidth - imgW >> 1, screenHeight - 24 + (24 - imgH >> 1), 20);

		// A pressed button is redrawn shifted down by a few pixels
		for (int i = 0; i < 3; i++) {
			if (this.isPointerInside(60 + i * 43, screenHeight - 24, 43, 24)) {
				g.setColor(0);
				g.fillRect(60 + i * 43, screenHeight - 24, 43, 24);
				// Clipping to one 43 px cell makes only that button appear shifted when the full
				// image is redrawn 3 px lower.
				g.setClip(60 + i * 43, screenHeight - 24, 43, 24);
				g.drawImage(img, screenWidth - imgW >> 1, screenHeight - 24 + (24 - imgH >> 1) + 3, 20);
			}
		}

	}

	public final boolean loadLevel(int idx) {
		this.gameSpeed = 0;
		this.offsetX = 0;
		this.clipRight = this.screenWidth;
		this.clipMin = 0;
		this.clipBottom = this.screenHeight;
		// Index 0 only releases per-level state and returns false. Any other index loads a level
		// and returns true.
		if (idx == 0) {
			this.listOffset = 0;
			this.queue = null;
			this.queue = new int[48];

			for (idx = 0; idx < 184; ++idx) {
				this.cachedImages[idx] = null;
			}

			this.hudWidth = 0;
			this.healthBarModeA = -1;
			this.buttonLeft = 0;
			this.buttonTop = 0;
			this.hudLeft = 0;
			this.selectedCell = -1;
			this.targetCell = -1;
			this.hoverCell = -1;
			this.selectionCount = 0;
			this.flashCounter = 0;
			this.clearArray(hintLines);

			for (idx = 0; idx < 4; ++idx) {
				this.commandStack[idx] = 0;
			}

			this.costTable = null;
			this.techFlags = null;
			this.commandData = null;
			this.directionOffsets = null;
			return false;
		} else {
			this.costTable = ResourceLoader.loadResource(122);
			this.techFlags = ResourceLoader.loadResource(127);
			this.directionOffsets = ResourceLoader.loadResource(123);
			this.buttonWidth = 0;

			for (idx = 0; idx < 4096; ++idx) {
				// Every cell of the 64x64 map starts at the lowest short value.
				this.tileMap[idx] = -32768;
			}

			// Each player gets its own stat row filled from the same resource.
			for (idx = 0; idx < 2; ++idx) {
				byte[] data = ResourceLoader.loadResource(121);

				for (int j = 0; j < 91; ++j) {
					this.playerStats[idx][j] = data[j];
				}

				// Stats are copied from signed bytes, so each starts in -128..127. Slot 56 is
				// widened by 8 bits, so a stored 3 becomes 768.
				this.playerStats[idx][56] <<= 8;
				this.playerStats[idx][54] = 16777215;
				this.playerStats[idx][12] = 16;
			}

			this.alphaLimit = 256;
			this.resourceBonus = 0;
			this.idleTicks2 = 0;
			this.selectionCount = 0;
			this.buttonWidth = 0;
			// Difficulty presets apply only on screen 0. A difficulty outside 0..2 keeps the
			// resource values.
			if (this.currentScreen == 0) {
				this.autoScroll = true;
				switch (this.difficulty) {
				case 0:
					this.playerStats[0][5] = 200;
					this.playerStats[0][6] = 100;
					this.playerStats[0][7] = 100;
					this.playerStats[1][5] = 50;
					this.playerStats[1][6] = 15;
					this.playerStats[1][7] = 15;
					this.alphaLimit = 512;
					this.maxPopulation = 250;
					this.resourceBonus = 50;
					this.buildRate = 20;
					this.sliderMin = 49;
					this.cheatCode = Integer.MAX_VALUE;
					break;
				case 1:
					this.playerStats[0][5] = 200;
					this.playerStats[0][6] = 100;
					this.playerStats[0][7] = 100;
					this.playerStats[1][5] = 50;
					this.playerStats[1][6] = 50;
					this.playerStats[1][7] = 50;
					this.alphaLimit = 786;
					this.maxPopulation = 150;
					this.resourceBonus = 60;
					this.buildRate = 20;
					this.sliderMin = 36;
					this.cheatCode = 2500;
					break;
				case 2:
					this.playerStats[0][5] = 200;
					this.playerStats[0][6] = 100;
					this.playerStats[0][7] = 100;
					this.playerStats[1][5] = 20;
					this.playerStats[1][6] = 20;
					this.playerStats[1][7] = 20;
					this.alphaLimit = 2048;
					this.maxPopulation = 100;
					this.resourceBonus = 100;
					this.buildRate = 1;
					this.sliderMin = 25;
					this.cheatCode = 1000;
				}
			}

			// A clickCount with no case keeps pid 128 and resourceId 0.
			int pid = 128;
			this.resourceId = 0;
			switch (this.currentScreen) {
			case 16:
				if (clickCount == 0) {
					pid = 124;
					this.currentSection = 78;
					this.resourceId = 118;
				} else if (clickCount == 1) {
					pid = 125;
					this.currentSection = 79;
					this.resourceId = 119;
				} else if (clickCount == 2) {
					pid = 126;
					this.currentSection = 80;
					this.resourceId = 120;
				}
				break;
			case 32:
				this.autoScroll = false;
				switch (clickCount) {
				case 0:
					pid = 110;
					this.currentSection = 71;
					this.resourceId = 103;
					break;
				case 1:
					pid = 111;
					this.currentSection = 72;
					this.resourceId = 104;
					break;
				case 2:
					pid = 112;
					this.currentSection = 73;
					this.resourceId = 105;
					break;
				case 3:
					pid = 113;
					this.currentSection = 74;
					this.resourceId = 106;
					break;
				case 4:
					pid = 114;
					this.currentSection = 75;
					this.resourceId = 107;
					this.autoScroll = true;
					this.maxPopulation = 100;
					this.alphaLimit = 256;
					this.maxPopulation = 200;
					this.resourceBonus = 30;
					this.buildRate = 200;
					this.sliderMin = 49;
					this.cheatCode = 1000;
					break;
				case 5:
					pid = 115;
					this.currentSection = 76;
					this.resourceId = 108;
					this.resourceBonus = -1000;
					break;
				case 6:
					pid = 116;
					this.currentSection = 77;
					this.resourceId = 109;
				}
				break;
			default:
				this.busy = true;
				this.atTop = true;
			}

			// Costs are refreshed before the command data below is loaded.
			if (this.autoScroll) {
				this.fadeLevel = 0;
				this.refreshCosts();
			}
			this.commandData = ResourceLoader.loadResource(pid);
			return true;
		}
	}

	public final void paintHint(Graphics g) {
		if (this.currentScreen == 16
				&& (clickCount == 0 || clickCount == 2)) {
			this.loadLevel2(this.resourceId);
			this.enterScreen(6);
		} else {
			this.enterScreen(11);
		}
	}

	public final boolean buildList(int index) {
		this.offsetX = 0;
		this.clipRight = this.screenWidth;
		if (this.animReverse) {
			if (this.active) {
				this.lastSelected = 0;
			}

			this.buildProgress = 0;
		}

		this.messageTimer = 0;
		TextTable texts = new TextTable(99);
		this.loadingText = texts.getText(6);
		// hintLines keeps two strings per accepted entry, name at 2k and description at 2k+1.
		// hintFlag counts accepted entries, so buildQueue is packed with no gaps.
		this.buildQueue = new int[this.animFrame];
		this.hintLines = new String[this.animFrame << 1];
		this.hintFlag = 0;
		texts = new TextTable(this.animStartFrame);

		for (int entry = 0; entry < this.animFrame; ++entry) {
			// When inactive, every entry is listed whether or not it is allowed.
			if (this.isAllowed(entry) || !this.active) {
				int textIndex = entry;
				this.buildQueue[this.hintFlag] = entry;
				if (this.actionType == 1 && textIndex == 12) {
					// Entry 12 takes its text and id from offsets kept in the tech table
					textIndex = textIndex + this.techFlags[36] + this.techFlags[40] + this.techFlags[43];
					this.buildQueue[this.hintFlag] += this.techFlags[36];
				}

				this.hintLines[this.hintFlag << 1] = texts.getText(textIndex << 1);
				this.hintLines[(this.hintFlag << 1) + 1] = texts.getText((textIndex << 1) + 1);
				++this.hintFlag;
			}
		}

		return true;
	}

	public final void clearList() {
		this.buildQueue = null;
		this.loadingText = null;
		if (this.animReverse) {
			this.clipBottom = this.screenHeight;
		}

		this.clearArray(this.hintLines);
	}

	public final void paintSelectionPanel(Graphics g) {
		// An empty list leaves at once for screen 6.
		if (this.hintFlag == 0) {
			this.nextScreen = 6;
		} else {
			this.clipBottom = this.bottomBarTop;
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(0);
			g.fillRect(0, this.clipBottom, this.screenWidth, this.screenHeight - this.clipBottom);
			if (this.animReverse) {
				int cell = 0;
				// The 3x3 grid uses a 37 px pitch, 111 px in all, and is centred between clipMin
				// and clipBottom but never placed above clipMin.
				int gridX = this.screenWidth - 111 >> 1;
				int gridY;
				if ((gridY = this.clipBottom - this.clipMin - 111 >> 1) < this.clipMin) {
					gridY = this.clipMin;
				}

				if (this.active) {
					g.setColor(4227136);
					g.fillRect(gridX - 1, gridY - 1, 112, 112);
					this.updateSelection();
					this.pendingCommand = 0;
					this.animFrame2 = 0;

					for (int row = 0; row < 3; ++row) {
						for (int col = 0; col < 3; ++col) {
							int cellX = col * 37 + gridX;
							int cellY = row * 37 + gridY;
							if (cell == this.buildProgress) {
								// The highlight alternates white and red on even and odd ticks.
								if ((this.frameTick & 1) == 0) {
									g.setColor(16777215);
								} else {
									g.setColor(16711680);
								}

								g.fillRect(cellX - 1, cellY - 1, 38, 38);
							}

							if (cell < this.hintFlag) {
								int effect;
								if (this.actionType == 0) {
									// Type 0 also needs slot 3 to exceed slot 49 plus slot 2.
									// Otherwise the icon is greyed (effect 4).
									if (this.playerStats[0][3] > this.playerStats[0][49] + this.playerStats[0][2]) {
										if (this.canAfford(0, this.actionType, this.buildQueue[cell])) {
											effect = 0;
										} else {
											effect = 4;
										}
									} else {
										effect = 4;
									}
								} else if (this.canAfford(0, this.actionType, this.buildQueue[cell])) {
									effect = 0;
								} else {
									effect = 4;
								}

								this.drawSpriteFrame(g, this.animId, cellX, cellY, this.buildQueue[cell] * 36, 0, 36, 36, 0, effect);
								g.setColor(0);
								g.fillRect(cellX + 36 - 5, cellY + 36 - 7, 4, 6);
								// Cell labels are 1-based.
								this.drawNumber(g, cell + 1, cellX + 36 - 8, cellY + 36 - 18, 1);
							} else {
								g.fillRect(cellX, cellY, 36, 36);
							}

							++cell;
						}
					}
				} else {
					boolean affordable = this.canAfford(0, 2, this.lastSelected);
					// Key input moves between the three buttons or confirms the highlighted one
					switch (this.pendingCommand) {
					case 5:
					case 21:
						if (this.buildProgress > 0) {
							this.buildProgress--;
						}
						break;
					case 6:
					case 22:
					case 38:
						// Confirming the third button opens the menu action and keeps this screen
						// open. The other buttons close it, and only the first one, when
						// affordable, issues the command.
						if (this.buildProgress == 2) {
							this.onMenuAction(0, 81, this.lastSelected);
							break;
						}
						if (affordable && this.buildProgress == 0) {
							this.issueCommand();
						}
						this.nextScreen = 6;
						break;
					case 7:
					case 23:
						if (this.buildProgress < 2) {
							this.buildProgress++;
						}
						break;
					// Key 47 moves the highlight to the second button and closes the screen.
					case 47:
						this.buildProgress = 1;
						this.nextScreen = 6;
						break;
					default:
						break;
					}

					this.pendingCommand = 0;
					this.animFrame2 = 0;
					int effect;
					if (affordable) {
						effect = 0;
					} else {
						effect = 4;
						// An unaffordable item cannot keep the first button highlighted.
						if (this.buildProgress == 0) {
							this.buildProgress = 1;
						}
					}

					int boxW;
					// The text width is at least 68 px, and 52 px are added for the icon and
					// margins. The height is at least 44 px.
					if ((boxW = this.measureText(this.loadingText)) < 68) {
						boxW = 68;
					}

					boxW += 52;
					int boxH;
					if ((boxH = 17 + this.lineHeight + 11) < 44) {
						boxH = 44;
					}

					int boxX = this.screenWidth - boxW >> 1;
					int boxY = (this.clipBottom - this.clipMin >> 1) + this.clipMin - (boxH >> 1);
					g.setColor(0);
					g.fillRect(boxX + 1, boxY + 1, boxW, boxH);
					g.setColor(7031296);
					g.fillRect(boxX, boxY, boxW, boxH);
					g.setColor(11899986);
					g.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
					g.setColor(14595245);
					g.drawString(this.loadingText, boxX + 36 + 8, boxY + 4 - 2, 20);
					g.setColor(0);
					g.drawString(this.loadingText, boxX + 36 + 7, boxY + 3 - 2, 20);
					this.drawSpriteFrame(g, this.animId, boxX + 3, boxY + (boxH - 36 >> 1), this.lastSelected * 36, 0, 36, 36, 0, effect);
					int buttonY = boxY + boxH - 4 - 20;
					if ((this.frameTick & 1) == 0) {
						g.setColor(16777215);
					} else {
						g.setColor(16711680);
					}

					// The three buttons share the width left after 32 px. Positions are measured
					// from 44 px into the box.
					int spacing = (boxW - 32) / 3;
					boxX += 44;
					boolean pressed = true;
					if (this.isPointerInside(boxX, buttonY, 24, 17)) {
						this.buildProgress = 0;
					} else if (this.isPointerInside(boxX + spacing, buttonY, 24, 17)) {
						this.buildProgress = 1;
					} else if (this.isPointerInside(boxX + (spacing << 1), buttonY, 12, 20)) {
						this.buildProgress = 2;
					} else {
						pressed = false;
					}

					if (this.buildProgress == 0) {
						g.drawRect(boxX - 2, buttonY - 2, 27, 19);
					}

					this.drawSpriteFrame(g, this.animId, boxX, buttonY, 864, 0, 24, 17, 0, 0);
					if (this.buildProgress == 1) {
						g.drawRect(boxX + spacing - 2, buttonY - 2, 27, 19);
					}

					this.drawSpriteFrame(g, this.animId, boxX + spacing, buttonY, 864, 17, 24, 17, 0, 0);
					if (this.buildProgress == 2) {
						g.drawRect(boxX + (spacing << 1) - 2, buttonY - 2, 15, 22);
					}

					this.drawSpriteFrame(g, this.animId, boxX + (spacing << 1), buttonY, 888, 0, 12, 20, 0, 0);
					// A touch both selects a button and acts on it in the same frame.
					if (pressed) {
						if (this.buildProgress == 2) {
							this.onMenuAction(0, 81, this.lastSelected);
						} else {
							if (affordable && this.buildProgress == 0) {
								this.issueCommand();
							}

							this.nextScreen = 6;
						}
					}
				}
			}

			// lastSelected indexes the packed list, not the raw entry number.
			this.drawUnitInfo(g, this.buildQueue[this.lastSelected], this.hintLines[this.lastSelected << 1], this.hintLines[(this.lastSelected << 1) + 1]);
			// Without animReverse the panel shows for one frame, saves the cursor and returns to
			// screen 6.
			if (!this.animReverse) {
				this.cursorSnapshot = this.cursorIndex;
				this.nextScreen = 6;
			}

		}
	}

	public final boolean resetTouch(int index) {
		this.offsetX = 0;
		this.clipRight = this.screenWidth;
		return true;
	}

	public final void paintInfo(Graphics g) {
		this.drawTopBar(g);
		this.nextScreen = 6;
	}

	// Fades from base (step 0) towards target (step >= steps)
	public final int blendColor(int target, int base, int step, int steps) {
		int targetRed = target >> 16 & 255;
		int targetGreen = target >> 8 & 255;
		int targetBlue = target & 255;
		int baseRed = base >> 16 & 255;
		int baseGreen = base >> 8 & 255;
		int baseBlue = base & 255;
		if (step < 0) {
			step = 0;
		}

		if (step >= steps) {
			return target;
		} else {
			int red = (targetRed - baseRed << 16) / steps;
			int green = (targetGreen - baseGreen << 16) / steps;
			int blue = (targetBlue - baseBlue << 16) / steps;
			targetRed = (red * step >> 16) + baseRed;
			targetGreen = (green * step >> 16) + baseGreen;
			targetBlue = (blue * step >> 16) + baseBlue;
			if (targetRed < 0) {
				targetRed = 0;
			} else if (targetRed > 255) {
				targetRed = 255;
			}

			if (targetGreen < 0) {
				targetGreen = 0;
			} else if (targetGreen > 255) {
				targetGreen = 255;
			}

			if (targetBlue < 0) {
				targetBlue = 0;
			} else if (targetBlue > 255) {
				targetBlue = 255;
			}

			return targetRed << 16 | targetGreen << 8 | targetBlue;
		}
	}

	public final void drawShadowText(Graphics g, String str, int x, int y, int alpha) {
		// alpha runs from 0 to 5. At 5 the shadow is fully white and the text fully black.
		g.setColor(blendColor(16777215, 14595245, alpha, 5));
		g.drawString(str, x + 1, y + 1, 20);
		g.setColor(blendColor(0, 14595245, alpha, 5));
		g.drawString(str, x, y, 20);
	}

	public final void drawFrame(Graphics g, int x, int y, int w, int h) {
		Image img;
		if ((img = getImage(14, 0)) == null) {
			return;
		} else {
			int cornerW = 42;
			int cornerH = 38;
			// Corners are 42x38. Boxes smaller than twice that get half-size corners, and their
			// edges are not tiled.
			if (w < 84) {
				cornerW = w >> 1;
			}

			if (h < 76) {
				cornerH = h >> 1;
			}

			g.setColor(14595245);
			g.fillRect(x + cornerW, y + cornerH, w - cornerW - cornerW, h - cornerH - cornerH);
			ResourceLoader.drawClippedRegion(g, img, 0, 0, cornerW, cornerH, 0, x, y, 0);
			ResourceLoader.drawClippedRegion(g, img, 0, 0, cornerW, cornerH, 1, x, y + h - cornerH - 1, 0);
			int transform;
			int pos;
			// Edges are tiled with alternating mirrored pieces
			if (cornerW == 42) {
				transform = 2;

				// Edge pieces are 24 px wide along x and 21 px tall along y. The last piece may
				// run past the edge. The right-hand corners are drawn afterwards and cover that
				// overrun.
				for (pos = x + 42; pos < x + w - cornerW; transform ^= 2) {
					ResourceLoader.drawClippedRegion(g, img, 18, 0, 24, cornerH, transform, pos, y, 0);
					ResourceLoader.drawClippedRegion(g, img, 18, 0, 24, cornerH, transform | 1, pos, y + h - cornerH, 0);
					pos += 24;
				}
			}

			if (cornerH == 38) {
				transform = 1;

				for (pos = y + 38; pos < y + h - cornerH; transform ^= 1) {
					ResourceLoader.drawClippedRegion(g, img, 0, 17, cornerW, 21, transform, x, pos, 0);
					ResourceLoader.drawClippedRegion(g, img, 0, 17, cornerW, 21, transform | 2, x + w - cornerW, pos, 0);
					pos += 21;
				}
			}

			ResourceLoader.drawClippedRegion(g, img, 0, 0, cornerW, cornerH, 2, x + w - cornerW - 1, y, 0);
			ResourceLoader.drawClippedRegion(g, img, 0, 0, cornerW, cornerH, 3, x + w - cornerW - 1, y + h - cornerH - 1, 0);
		}
	}

	public final void drawUnitInfo(Graphics g, int unit, String name, String description) {
		int iconX = 0;
		if (this.screenWidth > 128) {
			iconX += 2;
		}

		int entry = 0;
		int sheet = 17;
		// Each action type starts at its own offset in the cost table: 0, 10 or 26. Unknown types
		// use offset 0 with sheet 17.
		switch (this.actionType) {
		case 0:
			entry = unit + 0;
			sheet = 17;
			break;
		case 1:
			entry = unit + 10;
			sheet = 18;
			break;
		case 2:
			entry = unit + 26;
			sheet = 19;
			break;
		default:
			break;
		}

		// Three cost values per entry, compared with the player's stock
		int cost = entry * 3;
		int effect = 0;
		// Greying applies only when animReverse is set.
		if (this.animReverse
				&& (this.costTable[cost] > this.playerStats[0][5] || this.costTable[cost + 1] > this.playerStats[0][6] || this.costTable[cost + 2] > this.playerStats[0][7])) {
			effect = 4;
		}

		int costY = this.screenHeight - 18 + 2 - 24;
		this.drawSpriteFrame(g, sheet, iconX, this.bottomBarTop + (this.screenHeight - this.bottomBarTop - 36 >> 1) - 12, unit * 36, 0, 36, 36, 0, effect);
		this.drawSpriteFrame(g, 16, 41, costY, 1, 1, 20, 16, 0, 0);
		this.drawNumber(g, this.costTable[cost++], 63, costY, 2);
		this.drawSpriteFrame(g, 16, 97, costY, 57, 1, 20, 16, 0, 0);
		this.drawNumber(g, this.costTable[cost++], 119, costY, 2);
		this.drawSpriteFrame(g, 16, 153, costY, 114, 1, 20, 16, 0, 0);
		this.drawNumber(g, this.costTable[cost], 175, costY, 2);
		// A null name or description appears as the text "null".
		this.statusText = (new StringBuffer(String.valueOf(name))).append(" ").append(description).toString();
	}

}
