package CyteVia;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener {
	static int teamA = 0;

	static int regionMaxUnits = 0;

	static int teamB;
	static int teamC;
	public CyteViaMidlet app; 
	public int story;
	boolean showConfirmButton = false;
	boolean showCancelButton = false;
	boolean dragCancelled = false;
	public int[] highScores;
	public String[] menus;
	public byte victory = 0;
	public int nextX;
	public int nextY;
	public int maxX;
	public Font font; 
	public Font fontBig;
	public short cachedPosA;  
	public short cachedPosC;   
	public short cachedPosB;   
	public short[][] enemies; 
	public int[][] references;
	public short[][] attackers; 
	public short[] map;
	public int[][] playerStats;
	public static int gameState;
	public int menuIndex;
	public int gameMode;
	public static int currentLevel;
	public int requests;
	public int scriptAction;
	public int screenWidth;
	public int screenHeight; 
	public int campaignProgress;
	public int skirmishProgress;
	public int menuHighlighted;
	public int mapWidth = 64;
	public int mapHeight = 64;  
	public int queueCount;
	public int[] queue;
	public int viewX;
	public int viewWidth;
	public int viewY;
	public int viewHeight;
	public boolean maxLoaded;
	public byte[] playerTech;
	public int option;
	public int selectedItems;
	public int eventParam;
	public int eventSubtype;
	public int eventTarget;
	public int eventType;
	public String lastMessage; 
	private short pressX; 
	private short releaseX; 
	private short pressY;  
	private short releaseY;  
	public static boolean isLoading = false;
	public int menuId;
	public boolean dirty;
	public int gameSpeed = 100000;
	byte difficultyLevel;
	public int nextScreen;
	static int quickGameMajor = 12;
	static int quickGameMinor = 45;
	int diamondX;
	int diamondY;
	int diamondSize;
	int diamondFrames;
	public byte[] triggers;
	public int[] trigTimers;
	private boolean initialized = false;
	private boolean fixedRate;
	private Timer timer;
	private Timer tErr;
	private TimerTask tTask;
	private TimerTask tErrst;
	private int repeat;
	private int type;
	private Image bufferImg;
	private Graphics bufferGraphics;
	private boolean skipFirst = true;
	static boolean exitRequested = false;
	static int lastKeyCode = 0;

	/**
	 * Returns the nearest tile around tile, packed as x << 8 | y, whose map word has none of its
	 * low 12 bits set. If none is found, the input is returned unchanged.
	 */
	final int findFreeTile(int tile) { 
		int result = tile;
		int rounds = 0;
		int from = -2;
		int to = 2; 
		int cx = tile >>> 8; 
		int cy = tile & 0xFF;
		// Widen the searched square on every round
		do {
			// Offsets advance by 2, so the square grows by one per round and alternates even and
			// odd offsets: round 0 tries -2, 0, 2 and round 1 tries -3, -1, 1, 3. Eleven rounds
			// run in all.
			for (int i = from; i <= to; i += 2) {
				for (int j = from; j <= to; j += 2) {
					int x = cx + i; 
					int y = cy + j;
					// OR-ing x and y gives a negative value exactly when either one is negative.
					if((x | y) >= 0  &&  x < mapWidth  &&  y < mapHeight) {
						// Rows are indexed as 64 tiles wide whatever mapWidth holds.
						int pos = x + (y << 6);
						if((map[pos] & 0x300) == 0  &&  (map[pos] & 0xFFF) == 0) 
							return (x << 8) | y; 
					}
				}
			}
			from--;
			to++;
		} while (rounds++ < 10);
		return result;  
	}
	
	/**
	 * Finds the tile nearest typeTeam whose map word has both 0x300 bits set and whose low two
	 * bits equal property & 3. The hit is cached per entity kind 1 to 3.
	 */
	final short findTile(int typeTeam, int property) {
		int entity = property & 3;
		int tile = typeTeam;
		int dist = 0;
		int side = 0;
		int step = 2;
		int turns  = 0; 
		int dir = 0 ; 
	 
		int x = (typeTeam >>> 8) & 0x3F;
		int y = typeTeam & 0x3F; 
		short  val = 0;

		switch(entity) {
		case 1:
			val = cachedPosA;
			break;
		case 2:
			val = cachedPosB;
			break;
		case 3:
			val = cachedPosC;
			break;
		default: 
			break;
		}

		// A cached position is reused while its tile still has any of the low 15 bits set.
		// Otherwise the spiral starts from the cached tile.
		if(val >= 0) {
			x = (val >>> 8) & 0x3F;
			y = val & 0x3F; 
			if((map[x + (y << 6)] & 0x7FFF) != 0) return  val; 			
		}

		// Walk outwards in a square spiral until a matching tile is found
		do { 
			// True only when both x and y lie in 0..63. Steps outside the map are walked through
			// but not tested.
			if(((x | y) & ~0x3F) == 0) { 
				int pos = x | (y << 6);
				if((map[pos] & 0x300) == 768  &&
						(map[pos] & 3) == entity) {
					short found = (short)((x << 8) | y);
					switch(entity) {
					case 1:
						cachedPosA = found;
						break;
					case 2:
						cachedPosB = found;
						break;
					case 3:
						cachedPosC = found;
						break;
					default: 
						break;
					}
					return found; 
				}
			}      
			 			
			switch(dir) {
			case 0: 
				x++;
				break;
			case 1: 
				y++; 
				break;
			case 2: 
				x--;   
				break;
			case 3:
				y--; 
				break;
			default:
				break;
			}
			
			// Leg length starts at 2 and grows by one after every second turn, giving legs 2, 2,
			// 3, 3, 4, 4 and so on.
			if(++side == step) { 
				side = 0;
				turns++;
				dir = (dir + 1) & 3;
				if(turns == 2) {  
					turns = 0;
					step++;
				}
			}
		}
		while(dist++ < 65536); 
		// After 65537 steps the unchanged typeTeam is returned, truncated to short.
		return (short)tile;
	}

	/**
	 * Compares the shares of stats 5 and 7 in the sum of stats 5, 6 and 7 against one third in
	 * 16.16 fixed point, where 21845 is 65536 / 3. Example: 10, 30, 20 gives a sum of 60 and (10
	 * << 16) / 60 = 10922, so the result is 769.
	 */
	final int classifyBalance(int player) {
		int a = playerStats[player][5];
		int b = playerStats[player][7];
		int c = a + b + playerStats[player][6]; 
		if (((a << 16) / c) < 21845) {
			return 769; }
		if (((b << 16) / c) < 21845) {
			return 771; }
		return 770;
	}

	/**
	 * Player 1 may start a task only when its count is below both its cap in stat 3 and 26, when
	 * it can afford the task, and when the type's pending plus queued count stays below its limit.
	 */
	final boolean tryStartTask(int type) { 
	    int current = playerStats[1][2] + playerStats[1][49] ; 
	    if(current >= playerStats[1][3]) return false;
	    if(current >= 0x1A)return false; 
	    if(!canAfford(1, 0, type)) return false; 
	
	    // Types 2/3 and 5/6 are swapped to the variant that matches player 0's nation.
	    int nation = playerStats[0][0];  
	    if(nation != 0 && type == 2) type = 3;
	    if(nation == 0 && type == 3) type = 2; 
	    if(nation < 2 && type == 6) type = 5; 
	    if(nation >= 2 && type == 5) type = 6; 
	    if(type == 8 && countEntities(1, 3, true) == 0)  return false; 
	
	    //  Check if we are not pending too many for a given unit type
	    int pending = type - 1;
	    if (pending < 0)pending = 0;
	    
	    // Pending counts, queued counts and limits are three 9-entry blocks starting at 0x39, 0x42
	    // and 0x4B. Types 0 and 1 share slot 0.
	    if(playerStats[1][0x39 + pending] + playerStats[1][0x42 + pending] >= playerStats[1][0x4B + pending])return  false; 
	    findEntity(1, type);
	    return true;
	}

	final void onMenuAction(int targetTeam, int targetId, int subOption) {
	if (isEnabled(2)) {
		option = targetTeam;
		requests = targetId;
		selectedItems = subOption; 
		// Id 98 ends the match. subOption selects record 132 or 133 and which progress branch
		// runs.
		if(targetId == 98) {
			viewY = 0; 
			viewX = 0;
			viewHeight = screenHeight;
			viewWidth = screenWidth;
			setRecord(132 + subOption, false);
			loadRecord();

			switch (gameMode) {
			case 0:
				writeIntLE(31, 2, (quickGameMajor << 8) | quickGameMinor);
				gameState = 12;
				nextScreen = 1;
				break;  
			case 16:
				if (subOption == 0) {
					if (skirmishProgress == currentLevel) {
						// Skirmish progress stops at 2. Finishing at that level goes to screen 1
						// instead.
						if (skirmishProgress < 2) {
							skirmishProgress++;
							nextScreen = 11; 
						} else {
							selectedItems = 2;
							nextScreen = 1;
						}
					} else if (skirmishProgress > currentLevel)
						nextScreen = 11;
				} 
				gameState = 4;
				break;
			case 32:
				if(campaignProgress < 6) {
					if (subOption == 0 && campaignProgress < currentLevel + 1) campaignProgress = currentLevel + 1;
					nextScreen = 12;
				} else
					nextScreen = 1; 

				// Level score from the match statistics
				int titan = playerStats[0][90] * 3;
				int farm = playerStats[0][86] * 421;
				int wood =	playerStats[1][87] * 124;		
				// Example: stat 90 at 100, stat 86 at 2 and player 1's stat 87 at 50 give 300 +
				// 842 + 6200. Then 9 is subtracted per point of player 0's stat 87 and 12 per
				// point of player 1's stat 86.
				int score = (titan + wood + farm)
						-playerStats[0][87] * 9 
						-playerStats[1][86] * 12;

				if(highScores[currentLevel] < score) {
					highScores[currentLevel] = score;
					// High scores are 4 bytes each, stored at offset currentLevel * 4.
					writeIntLE(currentLevel << 2, 4, score);
					saveRecord();
				}		
				gameState = 12;
				break;	 
			default:
				break;
			}
			if (subOption == 0) {
				// Skirmish progress goes in the high nibble of byte 28 and campaign progress in
				// the low nibble. Both stay below 16.
				writeIntLE(28, 1, (skirmishProgress << 4) | campaignProgress);
				saveRecord();
			}
		}		
	}
	}

	/**
	 * Draws two nested outlines, each half as tall as it is wide, in colours 0x80FF80 and then
	 * 0x01FF01. The inner size is (size + 31) >> 1. The stored size converges to 32, e.g. 96, 64,
	 * 48, 40.
	 */
	final void drawCursorDiamond(Graphics g) {
	    int x = diamondX;
	    int y = diamondY;
	    int color = 0xFFFFFF;
	    int decr = 0x7F007F;
	    int tsize = diamondSize;
	
	    for(int i = 0; i < 2; i++) {
	        int  x1 = x + tsize;  
	        int y1 = y;         
	        int x2 = x;             
	        int y2 = y + (tsize >> 1);
	        int x3 = x - tsize; 
	        int y3 = y;         
	        int x4 = x;             
	        int y4 = y - (tsize >> 1);
	        color -= decr; 
	        g.setColor(color);         
	        g.drawLine(x1, y1, x2, y2);
	        g.drawLine(x2, y2, x3, y3);
	        g.drawLine(x3, y3, x4, y4); 
	        g.drawLine(x4, y4, x1, y1);
	        tsize = (tsize + 31) >> 1;  
	    }
	    diamondSize = (diamondSize + 32) >> 1;    
	    diamondFrames--;
	}



	/**
	 * The trigger table is a list of triggers ended by 127. Each trigger is one condition followed
	 * by commands ended by 126. A passing condition returns the offset of its commands. A failing
	 * one returns the negated offset of its last operand, and skipToEnd then skips the commands.
	 */
	public final void runScript() {
		int pos = 0; 
		while(triggers[pos] != 127) {
			int start = pos;
			// A negative entry marks a disabled trigger
			if (triggers[pos] < 0) {
				pos = skipCommand(pos);
			} else {
				int result = checkCondition(pos);
				if (result >= 0) {
					pos = runCommands(result, start);
				} else
					pos = skipToEnd(-result);
			}
		}

		// Timers count script passes. Queued events are cleared so that each one is seen by a
		// single pass only.
		for (int i = 0; i < 4; i++) this.trigTimers[i]++; 
		this.queueCount = 0;
	}

	/**
	 * The operand layouts here must match the counts in skipCommand.
	 */
	public final int checkCondition(int i) {
		switch(triggers[i++]) {
		case 1: {
			int check = triggers[i++] & 0xFF; 		   						
			int team = triggers[i++] & 0xFF;     		
			int slot = triggers[i++] & 0xFF;     		
			int posX = triggers[i++] & 0xFF;
			int posY = triggers[i++] & 0xFF; 
			int areaX = triggers[i++] & 0xFF; 
			int areaY = triggers[i++] & 0xFF;

			// Check 1 negates i before the tests, so each return of -i then reports success and
			// the condition is inverted.
			if(check == 1) {
				i = -i;
			}		     		
			int sl = slot << 3;
			if ((enemies[team][sl + 6] & 0xFF00) != 0) {
				return -i;
			}

			short w = enemies[team][sl + 0];
			int unitX = w >>> 8;
			int unitY = w & 255;

			if(unitX < posX) {
				return -i;
			}
			if(unitY < posY ) {
				return -i;
			}
			if(unitX >= posX + areaX) {
				return -i;
			}
			if(unitY >= posY + areaY) { 
				return -i;
			}
			return i;
		}
		case 2: {
			byte timer = triggers[i++]; 
			// The threshold is in tens of passes: 3 means 30 runScript calls since the timer was
			// last reset.
			if((triggers[i++] & 0xFF) * 10 <= trigTimers[timer]) {
				return i;
			}
			break; 
		}
		case 3:
			if (triggers[i++] == gameState) {
				return i;
			}
			break;
		case 4: {
			int check = triggers[i++] & 0xFF;
			int kind = triggers[i++] & 0xFF;
			// The byte is shifted left by 8, so only an eventParam with a zero low byte can match.
			int param = (triggers[i++] & 0xFF) << 8;
			byte subtype = triggers[i++];
			byte target = triggers[i++];

			if(check == 1) {
				i = -i;
			} 

			if (eventType != kind) {
				return -i; 
			} 
			if (eventTarget != target) {
				return -i;
			}
			if (eventParam != param) {
				return -i;
			}
			// A subtype of -1 matches any subtype.
			if (subtype != -1 && eventSubtype != subtype) {
				return -i;
			}
			return i;
		}
		case 5: {
			int first = triggers[i++] & 0xFF;
			int second = triggers[i++] & 0xFF;
			byte expected = triggers[i++];
			int found;
			if ((found = findQueueValue(first, second)) < 0) {
				return -i;
			}
			// Expected -1 accepts any value, and expected 0 also accepts 1.
			if (expected != -1 && found != expected) {
				if(expected == 0  &&  found < 2) {
					return i;
				}
				return -i;
			} 
			return i;
		}
		case 6: {
			int team = triggers[i++] & 0xFF;
			int comparison = triggers[i++] & 0xFF;
			if(playerTech[team] == comparison) {
				return i;
			}
			break;
		}
		case 7: {
			int team = triggers[i++] & 0xFF;
			int slot = triggers[i++] & 0xFF;
			int check = triggers[i++] & 0xFF; 
			int comparison = triggers[i++] & 0xFF;
			// Check 0 tests equality, 1 tests greater and 2 tests less. Any other value always
			// fails.
			if (check == 0) {
				if(playerStats[team][slot] == comparison) { 
					return i; 
				}
				break;
			}
			if (check == 1) {
				if(playerStats[team][slot] > comparison) { 
					return i; 
				}
				break;
			}
			if(check == 2 && playerStats[team][slot] < comparison) {  
				return i; 
			}
			break; 
		}
		default:
			break;
		}
		return -i;
	}

	/**
	 * loop is the start of the running trigger, used when command 2 disables itself. Returns the
	 * offset after 126, which is the start of the next trigger.
	 */
	public final int runCommands(int p, int loop) {

		while(true) { 
			switch(triggers[p++]) {
			case 0: {
				int t = triggers[p++] & 0xFF;      
				int id = triggers[p++] & 0xFF;     

				onMenuAction(t, scriptAction, id);
				break;
			}
			case 1: {
				// Triggers are addressed by index from the table start. A negative first byte is
				// flipped to enable the trigger.
				int t = skipCommandBlock(triggers[p++] & 0xFF);  
				if (triggers[t] < 0) {
					triggers[t] = (byte)(-triggers[t]);
				} 
				break;
			}
			case 2: {
				byte trig =	triggers[p++];	  		
				int t = loop;
				// A negative index disables the running trigger.
				if(trig >= 0) {
					t = skipCommandBlock(trig);
				}

				if(triggers[t] > 0) 
					triggers[t] = (byte)(-triggers[t]); 
				break;
			}
			case 3: {
				byte trig =	triggers[p++];	  
				trigTimers[trig] = 0; 
				break;
			}
			case 4:
				p++;
				onMenuAction(0, 98, 0);
				break;
			case 5:
				p++;
				onMenuAction(0, 98, 1);
				break;
			case 6:
				attackUnit(triggers[p++] & 0xFF, triggers[p++] & 0xFF, triggers[p++] & 0xFF, triggers[p++] & 0xFF, false);																
				break;
			case 7: {
				int t = triggers[p] & 0xFF;     		
				p++;
				byte group = triggers[p];    		
				p++;
				int x = triggers[p] & 0xFF;  		
				p++;
				int y = triggers[p] & 0xFF; 		
				p++;
				int id = 0;
				// Group -1 moves every unit whose group byte is below 2. Any other negative group
				// moves only units in group -group. Each unit takes 8 shorts.
				if (group == -1) {  
					for (int i = 0; i < playerStats[t][2]; i++) {
						if((enemies[t][id + 3] & 0xFF) < 2) {
							enemies[t][id + 2] = (short)((((x<<8) | y)) & 65535);
						} 
						id += 8;
					}
				} else if (group < 0) {  																		
					int wanted = -group;
					for (int i = 0; i < playerStats[t][2]; i++) {
						if ((enemies[t][id + 3] & 0xFF) == wanted) {
							enemies[t][id + 2] = (short)((((x<<8) | y)) & 65535);
						}
						id += 8; 
					}
				} else { 
					System.out.println("[DEBUG] trigger manager call move unit");
					decayCooldown(t, p << 3);  
				}																		
				break;
			}
			case 8: {
				byte player = triggers[p++];      	
				int id = triggers[p++] & 0xFF;    	
				byte value = triggers[p++];    	

				// Writing stats 5 to 7 sets maxLoaded.
				if(id >= 5 && id <= 7) {
					maxLoaded  = true;
				} 
				// Player -1 writes the stat for both players 0 and 1.
				if (player == -1) { 
					for (int i = 0; i < 2; i++) {
						playerStats[i][id] = value;
					}
				} else {
					playerStats[player][id] = value;
				}

				break;
			}
			case 9: {
				int t = triggers[p++] & 0xFF;     	
				int value = triggers[p++] & 0xFF;	 	
				playerTech[t] = (byte)value;
				break;	
			}
			case 126:
				return p;  
			default:
				break;
			}
		} 
	}

	/**
	 * Returns the offset of trigger n by skipping n whole triggers from offset 0.
	 */
	public final int skipCommandBlock(int n) { 
		int i = 0;

		while(n > 0) {
			i = skipCommand(i);
			n--;
		} 
		return i;
	}

	/**
	 * Skips one whole trigger, enabled or disabled: first its condition by operand count, then its
	 * commands.
	 */
	public final int skipCommand(int p) { 
		int c ;
		c = triggers[p++];
		if(c < 0) { 
			c = -c; 
		} 

		switch(c) {
		case 1: p+=7; break; 
		case 2: p+=2; break; 
		case 3: p++; break; 
		case 4: p+=5; break; 
		case 5: case 6: p+=3; break;
		case 7: p+=4; break; 
		default: break;
		}
		return skipToEnd(p);
	}

	/**
	 * Operand counts must match runCommands. An unknown opcode advances by one byte only.
	 */
	public final int skipToEnd(int p) {

		while(true) {
			switch(triggers[p++]) {
			case 0:
			case 9: p+=2; break;	
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: p+=1; break;	
			case 6: case 7: p+=4; break; 
			case 8: p+=3; break;
			case 126: return p; 
			default: break;
			}
		}
	}


	final void pushQueue(int a, int b, int c) {
		// The queue holds at most 15 entries of three ints. Further pushes are dropped.
		if (queueCount >= 15) return;
		int i = queueCount * 3;
		queue[i++] = a; 
		queue[i++] = b; 
		queue[i] = c; 
		queueCount++;
	}

	final int findQueueValue(int a, int b) { 
		for (int i = 0; i < queueCount; i++) {
			int id = i * 3;
			// A negative a matches any first value. The first matching entry wins.
			if ((a < 0 || queue[id] == a) && queue[id + 1] == b) {
				return queue[id + 2];   
			} 
		} 
		return -1;
	}

	GameCanvas(CyteViaMidlet midlet) {	
		((Display)(Display.getDisplay(midlet))).setCurrent(this);
		// Without platform double buffering, frames are rendered into an offscreen image the size
		// of the canvas.
		if(!this.isDoubleBuffered()){
			bufferImg = Image.createImage(this.getWidth(),this.getHeight());
			bufferGraphics=bufferImg.getGraphics();
		}
		System.gc();
		lastMessage = new StringBuffer("V").append(midlet.getAppProperty("MIDlet-Version")).toString();
		midlet.getAppProperty("Default-Language");
		this.app = midlet;
		this.gameSpeed = 100000;
	}
	public final void paint(Graphics g) {
		//Override method paint
		if(this.skipFirst){
			// The first paint call draws nothing.
			this.skipFirst = false;
			return;
		}

		// Nothing is painted while loading
		if(isLoading)
		  return;
		if( !exitRequested) {

			// If the canvas is double buffered, draw the current frame on the screen directly,
			// otherwise draw it on the buffer first 
			// and then draw the buffer image on the screen
			if(this.isDoubleBuffered()){
				renderFrame(g);
			}else{
			    renderFrame(bufferGraphics);
				g.drawImage(bufferImg, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
		} else {
			drawFrame(g, 0, 0, this.getWidth(),  getHeight()); 
			g.setColor(0); 

			g.drawString("继续游戏", getWidth()/2-40, getHeight()/2,  0);
			showCancelButton = true;
			showConfirmButton = true;
			drawButtons(g);
			// The select key resumes the game
			if (lastKeyCode == -5) {
				exitRequested = false;
				lastKeyCode = 0;
				TrigTable.apply(menuId, dirty);
			}
			if (showConfirmButton) {
				int dx = 0;
				int dy = 0; 
				// Shifting the button by 2 while the pointer is inside gives it a pressed look.
				if (isPointerInside(0, screenHeight - 24, 56, 24))
				{
					dx = 2;
					dy = 2;
				}
				drawFrame(g, 0, screenHeight - 24 + dx, 56 + dy, 24);
				g.setColor(0x008000);
				g.drawString("√" ,  28 - (font.charWidth('√')>>1) + dx , screenHeight - 24 +1 + dy, Graphics.TOP | Graphics.LEFT); 
				g.drawString("√" ,  28 - (font.charWidth('√')>>1) + 1 + dx , screenHeight - 24 + 2 + dy, Graphics.TOP | Graphics.LEFT);  
				// A tap counts only when both the press and the release land inside the button.
				if (isPointInRect(pressX, pressY, 0, screenHeight - 24, 56, 24) && !isNotDragging()) {
					if (isPointInRect(releaseX, releaseY, 0, screenHeight - 24, 56, 24)) {
						exitRequested = false;
						lastKeyCode = 0;
						TrigTable.apply(menuId, dirty);
						TrigTable.ready = true;
						difficultyLevel = computeDifficulty();
						clearDrag();
					}
					else clearDrag();
				}
			}
            if (showCancelButton) {
				int dx = 0;
				int dy = 0; 
				if (isPointerInside(screenWidth - 56, screenHeight - 24, 56, 24))
				{
					dx = -2;
					dy = 2;
				}
				drawFrame(g, screenWidth - 56 + dx,  screenHeight - 24 + dy, 56, 24);
				g.setColor(0xFF0000 );
				g.drawString("X" ,  screenWidth - 28 - (font.charWidth('X')>>1) + dx , screenHeight - 24 +1 + dy, Graphics.TOP | Graphics.LEFT); 
				g.drawString("X" ,  screenWidth - 28 - (font.charWidth('X')>>1) + 1 + dx , screenHeight - 24 + 2 + dy, Graphics.TOP | Graphics.LEFT);  
				if (isPointInRect(pressX, pressY, screenWidth - 56, screenHeight - 24, 56, 24) && !isNotDragging()) {
					if (isPointInRect(releaseX, releaseY, screenWidth - 56, screenHeight - 24 , 56, 24)) {
						app.quit();
						clearDrag();
						return;
					}
					else clearDrag();
				}
			}
		}
	}


	//	Override key pressed event
	protected final void keyPressed(int keyCode){
		GameCanvas.lastKeyCode = keyCode; 
		mapKeyCode(keyCode)	;
	}

	//	empty Override, no implementation need
	protected final void keyRepeated(int keyCode) {
	}

	//	Override key released event
	protected final void keyReleased(int keyCode) {
	    resetInput(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		beginPress(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		updateDrag(x, y);
	}

	protected final void pointerDragged(int x, int y) {
		setPointerPosition(x, y);
	}

	protected final void hideNotify(){
		//Override hideNotify
		pauseGame();	
		TrigTable.release();
	}

	protected final void showNotify(){
		//Override showNotify
		resumeGame();
		TrigTable.apply(menuId, dirty);
	}

	protected final void sizeChanged(int w, int h){
		//Override  
		refreshLayout(w, h);
	}


	/**
	 * Timer Implementation
	 */

	/**
	 * start a timer
	 *@param period timer period 
	 *@param type schedule type, 1 for fixed delay, otherwise fixed rate
	 */
	public final void startTimer(int period,int type){
		if(this.tTask!=null){
			this.stopTimer();
		} 
		this.type = type;   
		this.repeat = period;
		this.initialized = true;
		this.fixedRate = false;
		this.tTask = new MyTimerTask(this);
		this.timer = new Timer();
		if(type==1){
			this.timer.schedule(tTask, 0, period);
		}else{
			this.timer.scheduleAtFixedRate(tTask, 0, period);
		}
	}


	/**
	 * stop timer
	 */
	public final void stopTimer(){
		if(this.timer!=null){
			this.timer.cancel();
		}
		if(this.tTask!=null){
			this.tTask.cancel();
		} 
		if(this.fixedRate){
			if(this.tErr!=null){
				this.tErr.cancel();
			}
			if(this.tErrst!=null){
				this.tErrst.cancel();
			}
		} 

		this.initialized = false;
		this.fixedRate = false;
		this.tErr = null;
		this.tErrst = null; 
		this.timer = null;
		this.tErr = null;
	}


	static final boolean isTimerRunning(GameCanvas gamecanvas){
		return gamecanvas.initialized;
	}
	static final int getScheduleMode(GameCanvas gamecanvas){
		return gamecanvas.type;
	}
	static final int getPeriod(GameCanvas gamecanvas){
		return gamecanvas.repeat;
	}
	static final boolean isFixedRatePending(GameCanvas gamecanvas){
		return gamecanvas.fixedRate;
	}

}


class MyTimerTask extends TimerTask{
	private GameCanvas canvas; 

	public MyTimerTask(GameCanvas canvas){
		this.canvas=canvas;
	}

	public final void run(){ 
		if(!GameCanvas.isTimerRunning(this.canvas))return;
		// In mode 3 a run that is already a whole period late is dropped
		if((GameCanvas.getScheduleMode(this.canvas)==3)
				&& ((System.currentTimeMillis() - this.scheduledExecutionTime())>=GameCanvas.getPeriod(this.canvas))){
			return; 
		}
		this.canvas.processPending();
		// serviceRepaints makes the paint finish within this tick.
		if(!GameCanvas.isFixedRatePending(this.canvas)){
			this.canvas.repaint();
			this.canvas.serviceRepaints();
		}

	}
}
