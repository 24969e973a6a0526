/*
 * Runs a block-dragging puzzle on a full-screen canvas. A GameLoop thread steps a numbered state
 * machine about every DELAY ms, and the phone's paint call draws each frame. Static parts (the
 * panel, walls, text, timer and score) are drawn once into the off-screen buffer. paint copies
 * that buffer and then draws the elevator, blocks, cursor and banner over it; in state 2 it also
 * runs gravity, the elevator and matching, so these advance once per repaint. Key handlers only
 * set flags, which the loop reads and clears, and each state uses gameTicker, reset by
 * setGameState, to run its setup on its first tick.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    
    ////game constants////

    private static final int SPRITES    = 30;
    /**
     * Target length of one loop tick in milliseconds; a faster tick sleeps for the remainder.
     */
    private static final int DELAY      = 50;
    /**
     * Pixel size of one grid cell; the grid is 10 cells across and 12 down, which gives the
     * 120-entry map.
     */
    private static final int BLOCK_WIDTH = 6;
    private static final int BLOCK_HEIGHT = 5;
    
    /**
     * Level indexes run from START_LEVEL up to END_LEVEL-1; finishing the last one leads to state
     * 14.
     */
    private static final int START_LEVEL = 0;
    private static final int END_LEVEL    = 10;
    
    /**
     * Ticks the elevator stands still after most reversals.
     */
    private static final int ELEVATOR_PAUSE = 4;
    
    //BlokDown dimentions
    int width;
    int height;
    
    //used to control gamestate
    int gameState;
    /**
     * gameState selects the loop branch: 1 new game, 2 play, 3 time out, 4 life lost, 5 game over
     * and name entry, 6 level done, 7 pause, 8 continue, 9 replay, 10 title, 11 and 12 score sync,
     * 13 exit prompt, 14 no more levels. The loop stops when it is 0 or below, and gameTicker
     * counts ticks since the last setGameState.
     */
    int gameTicker;
    
    int score;
    int level;
    int lives;
    /**
     * Seconds left in the level, shown as minutes and seconds by drawTimeLeft.
     */
    int timeLeft;

    /**
     * timerDelay counts 20 ticks per second of timeLeft; timerLeftCnt and timerLeftFF make the
     * timer blink once it drops under 25 seconds.
     */
    int timerDelay;
    int timerLeftCnt;

    /**
     * spritesInLevel is the number of block slots the level filled, spritesLeft counts down as
     * matches clear blocks, and linksFnd holds the match count from the last checkLink call.
     */
    int spritesInLevel;
    int spritesLeft;
    int linksFnd;

    int cursorX;
    int cursorY;
    /**
     * cursorFFtmr and cursorFF blink the frame around a held block; cursorHoldingIX is the held
     * slot, or -1 when nothing is held.
     */
    int cursorFFtmr;
    int cursorHoldingIX;
    
    /**
     * Last key that was neither a direction nor fire; it is set back to -1 once used.
     */
    int keyLast = -1;
    /**
     * bannerCx and bannerCy locate the banner's cell in the banner image, bannerYoff is its slide
     * offset, and bannerFIX is its index into bannerFloat.
     */
    int bannerCx;
    int bannerCy;
    int bannerFIX;
    int bannerYoff;
    int bannerHeight;

    int elevatorPause;

    /**
     * Vertical bob offsets, cycled while a banner rests at the centre.
     */
    int [] bannerFloat = {
	-3,-3,-3,-3,-2,-2,-1,0,1,2,2,3,3,3,3,2,2,1,0,-1,-2,-2
    };
  
    boolean cursorHolding = false;
    boolean cursorFF =  false;
    boolean cursorOn;
    boolean cursorFalling;
    boolean timerLeftFF;

    boolean running = false;

    boolean keyUp;    
    boolean keyDown;
    boolean keyLeft;
    boolean keyRight;
    boolean keyFire;
    boolean keyStar;

    boolean bannerOn = false;

    long time;
    
    private GameLoop gameLoop; 
    
    ////java J2ME game API objects////
    Display display;
    BlokDownN midlet;
    ScoreList scoreList;

    Image gameArt;
    Image buffer;
    Image smallText;
    Image bigText;
    Image digit;
    Image banner;
    Image titleImg;

    Graphics bufferG;
    Graphics smallTextG;
    Graphics bigTextG;
    Graphics digitG;
    Graphics bannerG;
    Graphics titleImgG;
    
    Sprite [] sprite = new Sprite[SPRITES];
    Sprite elevator;

    /**
     * Level grid in row-major order, 10 cells per row: 0 is empty, 1 is a wall, and any other
     * value drawRack keeps stays as loaded.
     */
    private int [] map = new int[120];

    /**
     * Font order: a glyph's index here selects its cell in smallText and its advance in charWidth.
     */
    private static String validChars = "0123456789abcdefghijklmnopqrstuvwxyz.,!?";
    private int [] charWidth = {
	6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,3,5,
	6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,4,4,3,6
    };

    /**
     * Name being entered, stored as indexes into validChars, where 10 is 'a'. nameCurPos is the
     * letter being edited, from 0 to 4.
     */
    int [] nameTxt={10,10,10,10,10};
    int nameCurPos = 0;

    /**
     * Sets Sprite's shared screen size before any sprite is built. It then cuts the art sheet into
     * sub-images by drawing the whole sheet into each smaller image at a negative offset, so the
     * strip that many rows down lands at the top-left and the image edges clip the rest.
     */
    GameCanvas (Display aDisplay, BlokDownN midlet) {
        this.midlet = midlet;
        display   = aDisplay;

        width     = getWidth();
        height    = getHeight();

        Sprite.screenWidth = width;
        Sprite.screenHeight = height;

        scoreList = new ScoreList();

        buffer    = Image.createImage(width,height);
        bufferG   = buffer.getGraphics();
	
	smallText = Image.createImage(100,10);
	smallTextG = smallText.getGraphics();

	bigText = Image.createImage(88,32);
	bigTextG = bigText.getGraphics();

	digit = Image.createImage(50,9);
	digitG = digit.getGraphics();

	titleImg = Image.createImage(74,45);
	titleImgG = titleImg.getGraphics();

	banner = Image.createImage(97,111);
	bannerG = banner.getGraphics();
	
        //load and create game objects
        try {
            gameArt = Image.createImage("/g.png");
        } catch(IOException ioe) {
            System.out.println("Unable to load image!!");
        }
	
	for (int i=0;i<SPRITES;i++) {
	    sprite[i] = new Sprite(BLOCK_WIDTH,BLOCK_HEIGHT,16,1,gameArt);
	}

	elevator = sprite[Sprite.totalSprites-1];
	
	digitG.drawImage(gameArt,0,-15,Graphics.TOP | Graphics.LEFT);
	bannerG.drawImage(gameArt,0,-45,Graphics.TOP | Graphics.LEFT);
	bigTextG.drawImage(gameArt,0,-201,Graphics.TOP | Graphics.LEFT);
	smallTextG.drawImage(gameArt,0,-5,Graphics.TOP | Graphics.LEFT);
	titleImgG.drawImage(gameArt,0,-156,Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows one 8-px strip of bigText as a heading. t selects the strip, since t << 3 shifts the
     * image up by t*8 px; for example t = 2 shows rows 16 to 23. The clip keeps the other strips
     * off screen, and the line drawn under it separates the heading.
     */
    void showTitle (int t) {
	clearBuffer();
	bufferG.setClip((width-88)/2,0,89,9);
	bufferG.drawImage(bigText,(width-88)/2,-(t << 3),Graphics.TOP | Graphics.LEFT);

	bufferG.setClip(0,0,width+1,height+1);

	bufferG.setColor(0x000000);
	bufferG.drawLine(0,9,width,9);
    }

    /**
     * Draws text into the buffer, one 6-px line per newline-separated part, and an x of -1 centres
     * each line. The appended newline ends the last line too, so the loop also draws it.
     * Characters not in validChars draw nothing but advance 3 px. Example: "ab" is 6 + 6 = 12 px
     * wide, so on a 96-px-wide screen it starts at x = 42.
     */
    void drawText (int x,int y,String str) {
	int c, end, xp, start;
	xp = x;
	start = 0;
	
	str = str + "\n";

	end = str.indexOf("\n",start);
	while (end > -1) {
	    String text = str.substring(start,end);
	    start = end + 1;

	    if (x == -1) {
		//center text
		int length = 0;

		for (c=0;c<text.length();c++) {
		    int ix = validChars.indexOf(text.charAt(c));
		    length += ix > -1 ? charWidth[ix] : 3;
		}

		xp = (width-length)/2;
	    }
	    else {
		xp = x;
	    }
	    
	    //draw text
	    for (c=0;c<text.length();c++) {
		int ix = validChars.indexOf(text.charAt(c));
		
		if (ix > -1) {
		    drawChar(xp,y,ix);
		}
		
		xp += ix > -1 ? charWidth[ix] : 3;
	    }
	    y += 6;
	    end = str.indexOf("\n",start);
	}

	// drawChar leaves a small clip set, so the full clip is restored for later drawing.
	bufferG.setClip(0,0,width+1,height+1);
    }

    /**
     * Draws glyph ch from the 20-per-row, 5-px grid in smallText through a 6 x 6 clip at (x, y).
     * For example, ch 35 ('z') comes from column 75, row 5.
     */
    void drawChar (int x,int y,int ch) {
	int col = (ch % 20) * 5;
	int row = (ch / 20) * 5;

	bufferG.setClip(x,y,6,6);
	bufferG.drawImage(smallText,x-col,y-row,Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Picks a banner cell from the two-column grid in banner: odd types take the right column (48
     * px in), type/2 selects the 22-px row, and types 6 and above are 44 px tall. For example,
     * type 7 uses cell (48, 66) at height 44. The negative bannerYoff starts the banner above
     * centre so that paint slides it in.
     */
    void setBanner (int type) {	
	bannerHeight = type < 6 ? 22 : 44;

	bannerOn = true;
	bannerCy = (type / 2) * 22;
	bannerCx = (type & 1) * 48;

	bannerYoff = -((height / 2) + (bannerHeight-22));
	bannerFIX = 7;
    }

    /**
     * A positive offset makes paint slide the banner down off the screen and then switch it off.
     */
    void clearBanner () {
	bannerYoff = 4;
    }

    /**
     * Each state change restarts gameTicker, so the new state's first-tick setup runs. Only the
     * first call starts the loop thread. Direction and fire flags are cleared so a held key does
     * not carry into the new state, while keyLast and keyStar are kept.
     */
    void setGameState (int state) {
	gameState = state;
	gameTicker = 0;

	if (running == false) {
	    gameLoop = new GameLoop(this);
	    gameLoop.start();
	    running = true;
	}

	keyFire = keyRight = keyLeft = keyDown = keyUp = false;
    }
    
    /**
     * Draws the minutes as one digit and the seconds as two. For example, 125 shows 2 and 05, and
     * at 600 or more the tens of minutes are lost.
     */
    public void drawTimeLeft () {
	drawNumber(width-22,10,timeLeft / 60,1);
	drawNumber(width-14,10,timeLeft % 60,2);
    }
    
    public void drawScore () {
	drawNumber(width-32,32,score,5);
    }

    public void drawLevel () {
	drawNumber(width-14,54,level+1,2);
    }

    /**
     * Draws the lowest count digits of q from right to left, 6 px apart, each cut from a 5-px-wide
     * cell of digit, so shorter numbers get leading zeros and higher digits are dropped. For
     * example, q = 123 with count 5 gives 00123.
     */
    public void drawNumber (int x,int y,int q,int count) {
	int xp = x + 6 * (count-1);

	for (int i=0;i<count;i++) {	    
	    bufferG.setClip(xp,y,6,10);
	    bufferG.drawImage(digit,xp-((q % 10)*5),y,Graphics.TOP | Graphics.LEFT);
	    
	    q /= 10;
	    xp -= 6;
	}

	bufferG.setClip(0,0,width+1,height+1);
    }

    /**
     * Resets the clip before filling, so an earlier narrow clip cannot leave parts of the screen
     * unwiped.
     */
    public void clearBuffer () {
	bufferG.setClip(0,0,width+1,height+1);
        bufferG.setColor(0xffffff);
        bufferG.fillRect(0, 0, width, height);
    }

    /**
     * Draws the right-hand panel into the buffer: three boxes from the art sheet, two labels and
     * the dividing lines, then the current time, score and level.
     */
    public void drawGameScreen() {
        clearBuffer();

	for (int i=0;i<3;i++) {
	    bufferG.setClip(width-36,(i*22),100,100);  
	    bufferG.drawImage(gameArt,width-35,-24+i*22,Graphics.TOP | Graphics.LEFT);
	}
    
	bufferG.setClip(width-35,22,36,10);  
	bufferG.drawImage(gameArt,width-70,-2,Graphics.TOP | Graphics.LEFT);

	bufferG.setClip(width-35,44,36,10);  
	bufferG.drawImage(gameArt,width-70,11,Graphics.TOP | Graphics.LEFT);

	bufferG.setClip(0,0,width+1,height+1);

	bufferG.setColor(0x000000);

	bufferG.drawLine(width-16,12,width-16,13);
	bufferG.drawLine(width-16,15,width-16,16);

	bufferG.drawLine(width-1,2,width-1,18);
	bufferG.drawLine(width-1,24,width-1,40);
	bufferG.drawLine(width-1,46,width-1,62);
	bufferG.drawLine(width-33,64,width-3,64);

	drawTimeLeft();
	drawScore();
	drawLevel();
    }

    /**
     * Maps a pixel position to its grid cell; for example (13, 11) is column 2, row 2, entry 22.
     * Callers keep positions inside the 60 x 60 grid.
     */
    public int getMap (int x,int y) {
	return map[(x / BLOCK_WIDTH) + (y / BLOCK_HEIGHT) * 10];
    }

    public void cursorReset () {
	cursorX = cursorY = 0;  
	cursorOn = false;
	cursorHolding = false;
	cursorHoldingIX = -1;
	cursorFalling = false;
	cursorFF = false;
	cursorFFtmr = 3;
    }
 
    /**
     * Moves the cursor by one cell, carrying any held block with it. A move is refused while the
     * cursor sits between cells, when it is vertical while holding, when it leaves the 10 x 12
     * grid, when the target is a 54 cell, or when the target is unaligned. A held block also needs
     * an empty target cell, no other block covering the target's centre (nx+3, ny+2), and must not
     * be falling. Clearing the direction flags after a move makes one press move one cell.
     */
    public void cursorMoveBy (int x,int y) {
	if ((cursorX % BLOCK_WIDTH) > 0 || (cursorY % BLOCK_HEIGHT) > 0
	    || (cursorHolding && y != 0)) {
	    return;
	}

	int nx = x + cursorX;
	int ny = y + cursorY;
	
	if (nx < 0 || ny < 0) return;
	if ((nx / BLOCK_WIDTH) > 9 || (ny / BLOCK_HEIGHT) > 11) return;
	if (getMap(nx,ny) == 54) return;
	if ((nx % BLOCK_WIDTH) > 0 || (ny % BLOCK_HEIGHT) > 0) return;

	if (cursorHolding) {
	    if (getMap(nx,ny) > 0 || cursorFalling) return;

	    for (int i=0;i<Sprite.totalSprites;i++) {
		if (sprite[i].on
		    && sprite[i].pixelWithin(nx + 3,ny + 2)) {
		    return;
		}
	    }
	}
	
	cursorX = nx;
	cursorY = ny;
	
	keyRight = keyLeft = keyDown = keyUp = false;
	
	if (cursorHolding) {
	    sprite[cursorHoldingIX].x = cursorX;
	    sprite[cursorHoldingIX].y = cursorY;	    
	}
    }

    /**
     * Toggles holding. Letting go snaps the cursor down to its cell's corner, so x 14 becomes 12.
     * Grabbing takes the first block slot whose area holds the cursor's centre point, leaving out
     * the last slot (the elevator), and moves the cursor onto that block.
     */
    public void cursorPick () {
	if (cursorHolding) {
	    cursorHolding = false;
	    cursorX = cursorX / BLOCK_WIDTH * BLOCK_WIDTH;
	    cursorY = cursorY / BLOCK_HEIGHT * BLOCK_HEIGHT;
	    return;
	}

	for (int i=0;i<Sprite.totalSprites-1;i++) {
	    if (sprite[i].pixelWithin(cursorX + 3,cursorY + 2)) {
		cursorHoldingIX = i;
		cursorHolding = true;
		cursorX = sprite[i].x;
		cursorY = sprite[i].y;
		return;
	    }
	}
    }
    
    /**
     * Loads level `level` from midlet.rack, reading one cell per character, minus '0', row by row.
     * A 1 draws a wall, and the first wall also places the cursor. Values 2 to 9 put a block of
     * frame tp-1 in the next free slot and leave the cell empty. Values 11 to 53 place the
     * elevator, with 50 to 53 setting right, left, down or up, and also leave the cell empty. When
     * ent is true the level time is reloaded; replay passes false, so the clock keeps running
     * down.
     */
    public void drawRack (boolean ent) {
	int xp = 0;
	int yp = -BLOCK_HEIGHT;
	int tp;
	boolean first = true;
	Sprite s;

	bufferG.setColor(0xffffff);
	// Wipes the play area before the walls are drawn, because walls exist only in the buffer.
	bufferG.fillRect(0,(height / 2) - 35,60,70);
	bufferG.setColor(0x000000);

	cursorReset();

	spritesInLevel = 0;

	for (int i=0;i<SPRITES;i++) {
	    sprite[i].reset();
	}

	elevatorPause = 0;

	// Every tenth cell starts a new row; yp starts one row above so that the first row lands at 0.
	for (int i=0;i<120;i++) {
	    if ((i % 10) == 0) {
		xp = 0;
		yp += BLOCK_HEIGHT;
	    }

	    tp = midlet.rack[level].charAt(i) - 48;
	    map[i] = tp;

	    if (tp == 1) {
		bufferG.fillRect(xp,yp,BLOCK_WIDTH,BLOCK_HEIGHT);
		if (first) {
		    first = false;
		    cursorX = xp;
		    cursorY = yp;
		    cursorOn = true;
		    cursorHolding = false;
		}
	    }
	    else if (tp < 10 && tp > 0) {
		s = sprite[spritesInLevel++];
		s.setFrame(tp-1);
		s.moveTo(xp,yp);
		s.on = true;
		map[i] = 0;
	    }
	    else if (tp > 10 && tp < 54) {
		map[i] = 0;

		switch (tp) {
		case 50:
		    elevator.setDirection(1,0);
		    break;

		case 51:
		    elevator.setDirection(-1,0);
		    break;

		case 52:
		    elevator.setDirection(0,1);
		    break;

		case 53:
		    elevator.setDirection(0,-1);
		    break;
		}
		
		elevator.moveTo(xp,yp);	
		elevator.on = true;
	    }

	    xp += BLOCK_WIDTH;
	}

	spritesLeft = spritesInLevel;

	if (ent) {
	    timeLeft = midlet.rackTime[level];
	}

	// Restarts the one-second countdown and the low-time blink.
	timerDelay = 20;
	timerLeftCnt = 2;
	timerLeftFF = true;

	drawTimeLeft();
	drawLevel();

	// Drops any keys pressed while the level loaded.
	clearKeys();
    }

    public void clearKeys () {
	keyFire = keyRight = keyLeft = keyDown = keyUp = keyStar = false;
	keyLast = -1;
    }

    /**
     * Synchronized with the loop's block, so a frame never sees half a game step. The buffer holds
     * only the static scene; blocks, elevator, cursor and banner are drawn over it on each paint.
     */
    protected synchronized void paint(Graphics g) {
        //copy the buffer image to screen
        g.drawImage(buffer,0,0,Graphics.TOP | Graphics.LEFT);
       
        //draw the scene
	switch (gameState) {
	// Only state 2 moves and draws blocks, so they are not shown in any other state.
	case    2:
	    playing(g); break;
	}

	if (cursorOn) {
	    drawCursor(g);
	}

	if (bannerOn) {
	    int xp,yp;

	    // Banner motion: a negative offset slides the banner in by 4 px per paint until it reaches
	    // 0, and at 0 it bobs by bannerFloat. A positive offset slides it down by 4 px per paint
	    // with the bob frozen, and once past the screen height the banner is switched off.
	    xp = (width-83) / 2;

	    if (bannerYoff < 0) {
		yp = ((height-bannerHeight) / 2) + bannerYoff;
		bannerYoff += 4;
		if (bannerYoff > 0) bannerYoff = 0;
	    }
	    else if (bannerYoff > 0) {
		yp = ((height-bannerHeight) / 2) + bannerYoff + bannerFloat[bannerFIX];
		bannerYoff += 4;
		if (bannerYoff > height) {
		    bannerOn = false;		    
		}
	    }
	    else {
		yp = ((height-bannerHeight) / 2) + bannerFloat[bannerFIX++];
	    }

	    // Wraps the bob index after the last of the 22 offsets.
	    if (bannerFIX == bannerFloat.length) bannerFIX = 0;

	    // Clips to one 50-px-wide banner cell so the neighbouring cells do not show.
	    g.setClip(xp,yp,50,bannerHeight+2);
	    g.drawImage(banner,xp-bannerCx,yp-bannerCy,Graphics.TOP | Graphics.LEFT);

	    g.setClip(0,0,width+1,height+1);	    
	}
    }

    /**
     * Steps and draws the level once per paint. The elevator goes first, so blocks can rest on its
     * new position; then each block gets gravity, matching and drawing. Frames 0 to 7 are block
     * types. A match sets frame 8, after which the frame rises by one per paint, and past 13 the
     * block is switched off and moved to x -100, releasing it from the cursor if it was held.
     */
    public void playing(Graphics g) {
	cursorFalling = false;

	if (elevator.on) {
	    checkElevator();
	    elevator.paint(g);
	}
	
	for (int i=0;i<spritesInLevel;i++) {
	    if (sprite[i].frame > 13) {
		sprite[i].on = false;
		sprite[i].x = -100;
		if (cursorHolding && cursorHoldingIX == i) {
		    cursorPick();
		}
	    }

	    if (sprite[i].on) {
		// The last slot gets no gravity or matching.
		if (i < SPRITES-1) {
		    checkSprite(sprite[i]);
		    if (sprite[i].frame < 8) {
			// Only blocks resting exactly on a cell are matched, so falling or partly moved blocks
			// are left alone.
			if (sprite[i].x % BLOCK_WIDTH == 0
			    && (sprite[i].y % BLOCK_HEIGHT) == 0
			    && sprite[i].falling == false) {
			    checkLink(sprite[i],0,sprite[i].frame);
			    if (linksFnd > 0) {
				// Score grows with the square of the links: 1 link gives 20 points, 2 give 80 and
				// 3 give 180. A chain of n links clears n + 1 blocks.
				score += 10 * ((linksFnd * linksFnd) * 2);
				spritesLeft -= linksFnd + 1;

				drawScore();

				if (spritesLeft == 0) {
				    setGameState(6);
				}
			    }
			}
		    }
		}

		sprite[i].paint(g);

		if (sprite[i].frame > 7) {
		    sprite[i].frame++;
		}
	    }	    
	}
	
	g.setClip(0,0,width+1,height+1);

	// Under 25 seconds the timer flashes as a white box is painted over it, toggling every 3
	// paints above 15 seconds, every 2 above 8, and on every paint otherwise.
	if (timeLeft < 25) {
	    if (--timerLeftCnt == 0) {
		timerLeftCnt = timeLeft > 15 ? 3 : timeLeft > 8 ? 2 : 1;
		timerLeftFF = !timerLeftFF;
	    }

	    if (timerLeftFF) {
		g.setColor(0xffffff);
		g.fillRect(width-32,2,30,8);
	    }
	}
    }

    /**
     * The blink counter runs 3, 2, 1, 0 and toggles on the call after 0, so cursorFF flips on
     * every fourth paint. The arrow's white fill is drawn before its black outline. While holding,
     * the cursor takes the held block's position, so it follows the block as it falls or rides,
     * and a blinking frame is drawn around it.
     */
    public void drawCursor (Graphics g) {
	if (cursorFFtmr-- == 0) {
	    cursorFF = !cursorFF;
	    cursorFFtmr = 3;
	}

	g.setColor(0xffffff);

	g.fillRect(cursorX+5,cursorY+4,4,4);
	g.fillRect(cursorX+8,cursorY+7,3,3);

	g.setColor(0x000000);

	g.drawLine(cursorX+4,cursorY+3,cursorX+10,cursorY+3);
	g.drawLine(cursorX+4,cursorY+3,cursorX+4,cursorY+9);
	g.drawLine(cursorX+5,cursorY+8,cursorX+6,cursorY+7);
	g.drawLine(cursorX+7,cursorY+8,cursorX+9,cursorY+10);
	g.drawLine(cursorX+10,cursorY+9,cursorX+11,cursorY+8);
	g.drawLine(cursorX+10,cursorY+7,cursorX+8,cursorY+5);
	g.drawLine(cursorX+9,cursorY+4,cursorX+9,cursorY+4);

	if (cursorHolding) {
	    g.setColor(cursorFF ? 0xffffff : 0x000000);
	    cursorX = sprite[cursorHoldingIX].x;	    
	    cursorY = sprite[cursorHoldingIX].y;
	    g.drawRect(cursorX-1,cursorY-1,7,6);
	}
    }

    /**
     * Moves the elevator one pixel along its axis unless it is paused, then lifts or carries the
     * stack above it, then reverses at obstacles. The scan starts at elevator.y-2 and climbs 5 px
     * per block; each block found is set to row-3, so it sits exactly one cell above the one
     * below, with the first at elevator.y-5. The scan stops at a wall cell, at the first empty
     * row, or at the top.
     */
    public void checkElevator () {
	int row;
	boolean ok = true;

	if (elevatorPause > 0) {
	    elevatorPause--;
	}

	if (elevator.xDir == 0) {
	    //elevator is moving vertically
	    if (elevatorPause == 0) {
		elevator.y += elevator.yDir;
	    }

	    row = elevator.y-2;

	    while (row > 0) {
		ok = true;

		if (getMap(elevator.x + 3,row + 1) > 0) {
		    ok = false;
		    break;
		}

		for (int i=0;i<spritesInLevel;i++) {
		    if (sprite[i].pixelWithin(elevator.x+3,row)) {
			sprite[i].y = row-3;
			ok = false;
			break;
		    }
		}
		
		if (ok) {
		    break;
		}
		
		row -= 5;
	    }
	    
	    // Going down, a wall cell just below reverses the elevator with a pause, and a block below
	    // reverses it without one. Going up, it reverses with a pause when the scan did not end on
	    // an empty row, meaning the stack met a wall or reached the top.
	    if (elevator.yDir == 1) {
		if (getMap(elevator.x,elevator.y + 5) > 0) {
		    elevator.yDir = -1;
		    elevatorPause = ELEVATOR_PAUSE;
		    return;
		}
		
		for (int i=0;i<spritesInLevel;i++) {
		    if (sprite[i].pixelWithin(elevator.x+3,elevator.y+5)) {
			elevator.yDir = -1;
			return;
		    }
		}
	    }
	    else if (elevator.yDir == -1 && !ok) {
		elevator.yDir = 1;
		elevatorPause = ELEVATOR_PAUSE;
	    }

	    return;	    
	}

	//elevator is moving horizontally

	if (elevatorPause == 0) {
	    elevator.x += elevator.xDir;
	}
	
	// A block on top is moved to the elevator's x only if the cell it is heading into is free of
	// walls and other blocks; otherwise the block stays put and the elevator slides under it. A
	// block beside the elevator in its path reverses it with a pause.
	row = elevator.y-2;
	
	while (row > 0) {
	    ok = true;

	    if (getMap(elevator.x + 3,row + 1) > 0) {
		break;
	    }

	    for (int i=0;i<spritesInLevel;i++) {
		    if (sprite[i].pixelWithin(elevator.x+3,row)) {
			sprite[i].y = row-3;

			if (elevator.xDir == 1 && getMap(sprite[i].x+6,sprite[i].y) == 0
			    && noSprite(sprite[i].x+6,sprite[i].y,sprite[i].ix)) {
			    sprite[i].x = elevator.x;
			}

			if (elevator.xDir == -1 && getMap(sprite[i].x-1,sprite[i].y) == 0
			    && noSprite(sprite[i].x-1,sprite[i].y,sprite[i].ix)) {
			    sprite[i].x = elevator.x;
			}

			ok = false;
			break;
		    }
		    //reverse when a block is in the way
		    else if (elevator.xDir == -1 && sprite[i].pixelWithin(elevator.x-1,elevator.y+2)) {
			elevator.xDir = 1;
			elevatorPause = ELEVATOR_PAUSE;
		    }
		    else if (elevator.xDir == 1 && sprite[i].pixelWithin(elevator.x+6,elevator.y+2)) {
			elevator.xDir = -1;
			elevatorPause = ELEVATOR_PAUSE;
		    }
		}

	    if (ok) {
		break;
	    }
		
	    row -= 5;
	}

	// A wall cell just ahead reverses the elevator with a pause.
	if (elevator.xDir == 1) {
	    if (getMap(elevator.x + 6,elevator.y) > 0) {
		elevator.xDir = -1;
		elevatorPause = ELEVATOR_PAUSE;
	    }	   
	}
	else {
	    if (getMap(elevator.x - 1,elevator.y) > 0) {
		elevator.xDir = 1;
		elevatorPause = ELEVATOR_PAUSE;
	    }	  
	}
    }

    /**
     * Marks a group of same-type blocks starting at s. Any other aligned, resting block of type ix
     * whose area holds a point one cell below, above, right or left of s gets frame 8 along with
     * s, adds one to linksFnd, and becomes the next search start. Setting frame 8 stops a block
     * from matching again. Depth stops at two levels: for A-B-C in a row, starting from A finds B,
     * then C from B, giving linksFnd 2, and a fourth block beyond C is not reached through C.
     */
    public void checkLink (Sprite s,int depth,int ix) {
	if (depth == 0) {
	    linksFnd = 0;
	}

	if (++depth > 2) return;

	for (int i=0;i<spritesInLevel;i++) {
	    if (sprite[i].on && sprite[i].frame == ix
		&& !sprite[i].falling
		&& sprite[i].ix != s.ix
		&& (sprite[i].x % BLOCK_WIDTH) == 0
		&& (sprite[i].y % BLOCK_HEIGHT) == 0
		&& (sprite[i].pixelWithin(s.x+3,s.y+9)
		    || sprite[i].pixelWithin(s.x+3,s.y-4)
		    || sprite[i].pixelWithin(s.x+10,s.y+2)
		    || sprite[i].pixelWithin(s.x-5,s.y+2))) {
		s.frame = 8;
		sprite[i].frame = 8;
		linksFnd++;
		checkLink(sprite[i],depth,ix);
	    }
	}
    }

    /**
     * True when no block slot except ignoreIx covers (x, y).
     */
    private boolean noSprite (int x,int y,int ignoreIx) {
	for (int i=0;i<spritesInLevel;i++) {
	    if (i != ignoreIx && sprite[i].pixelWithin(x,y)) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Gravity for one block, run once per paint. On a wall cell it only corrects a 1-px overshoot:
     * with a wall two rows below, a block at y 10 falls to 12, 14 and 16, then is set back to 15.
     * A block or the elevator underneath sets it exactly one cell above. Otherwise it falls 2 px
     * and is flagged as falling, and a held block that is falling blocks cursor moves.
     */
    private void checkSprite (Sprite s) {
	s.falling = false;

	if (getMap(s.x,s.y+5) == 1) {
	    if (s.y % 5 == 1) {
		s.y--;
	    }
	}
	else {
	    //check if block is on top of another
	    boolean ok = true;

	    for (int i=0;i<spritesInLevel;i++) {
		if (sprite[i].on && i != s.ix) {
		    if (sprite[i].pixelWithin(s.x+3,s.y+5)) {
			ok = false;
			s.y = sprite[i].y - 5;
			break;
		    }
		}
	    }

	    if (ok && elevator.on && elevator.pixelWithin(s.x+3,s.y+6)) {
		ok = false;
		s.y = elevator.y - 5;
	    }

	    if (ok) {
		if (cursorHolding && cursorHoldingIX == s.ix) {
		    cursorFalling = true;
		}

		s.y += 2;
		s.falling = true;
	    }
	}

    }
    
    /**
     * Any release clears every direction and fire flag, whichever key was released.
     */
    public synchronized void keyReleased(int keyCode) {
	keyUp = keyDown = keyLeft = keyRight = keyFire = false;
    }	
    
/**
 * Called when a key is pressed.
 */
    
    public synchronized void keyPressed(int keyCode) {
        // Direction and fire keys become flags; any other key, such as star or a number, is stored
        // in keyLast for the states that read it.
        int keyAction = getGameAction(keyCode);
        switch(keyAction) {
	case Canvas.UP:        keyUp = true; break;
	case Canvas.DOWN:      keyDown = true; break;
	case Canvas.LEFT:      keyLeft = true; break;
	case Canvas.RIGHT:     keyRight = true; break;
	case Canvas.FIRE:      keyFire = true; break;
	default:               keyLast = keyCode; break;
        }
    }   
    
/**
 * Loops running the game engine methods.
 */
    
    public static class GameLoop extends Thread {
	
        private final GameCanvas gameCanvas;
	
        public GameLoop(GameCanvas gCanvas) {
	    gameCanvas = gCanvas;
        }

	/**
	 * Runs one state step per tick while gameState is positive, then repaints and sleeps out the
	 * rest of DELAY. Most states run their setup when gameTicker++ == 0, and because that test is
	 * evaluated on every tick it also advances the ticker.
	 */
	public void run() {
	    while (gameCanvas.gameState > 0) {
		gameCanvas.time = System.currentTimeMillis();
		
		// paint() and the keys run on the phone's event thread: one turn at a time
		synchronized (gameCanvas) {
		switch (gameCanvas.gameState) {
		// New game: resets the score, sets two spare lives and the first level, draws the panel,
		// and hands over to play, whose first tick loads the level.
		case 1:
		    //start new game
		    if (gameCanvas.gameTicker++ == 0) {
			gameCanvas.score = 0;
			gameCanvas.lives = 2;
			gameCanvas.level = START_LEVEL;
			gameCanvas.timeLeft = 0;

			gameCanvas.drawGameScreen();
			gameCanvas.setGameState(2);
		    }
		    break;

		case 2:
		    //main gameloop
		    if (gameCanvas.gameTicker++ == 0) {
			gameCanvas.drawRack(true);
		    }

		    //read keypresses
		    if (gameCanvas.keyUp)          gameCanvas.cursorMoveBy(0,-BLOCK_HEIGHT);
		    if (gameCanvas.keyDown)        gameCanvas.cursorMoveBy(0,BLOCK_HEIGHT);
		    if (gameCanvas.keyLeft)        gameCanvas.cursorMoveBy(-BLOCK_WIDTH,0);
		    if (gameCanvas.keyRight)       gameCanvas.cursorMoveBy(BLOCK_WIDTH,0);
		    if (gameCanvas.keyFire)        gameCanvas.cursorPick();
		    // Star opens the pause menu.
		    if (gameCanvas.keyLast == Canvas.KEY_STAR)  gameCanvas.setGameState(7);

		    // keyLast and fire are used up each tick so one press acts once; direction flags stay
		    // set until a move succeeds or the key is released.
		    gameCanvas.keyLast = -1;
		    gameCanvas.keyFire = false;

		    //timer
		    if (--gameCanvas.timerDelay == 0) {
			// Every 20 ticks one second is taken off; at zero the level ends as timed out.
			gameCanvas.timeLeft--;
			gameCanvas.drawTimeLeft();
			gameCanvas.timerDelay = 20;

			if (gameCanvas.timeLeft == 0) {
			    gameCanvas.setGameState(3);
			}
		    }
		    break;
		    
		// Time out: blocks are removed, a banner shows for 50 ticks and slides out, and once it is
		// gone state 4 follows.
		case 3:
		    //level timer end
		    if (gameCanvas.gameTicker++ == 0) {
			gameCanvas.cursorReset();
			for (int i=0;i<gameCanvas.spritesInLevel;i++) {
			    gameCanvas.sprite[i].reset();
			}

			gameCanvas.setBanner(0);
		    }
		    else if (gameCanvas.gameTicker == 50) {
			gameCanvas.clearBanner();
		    }
		    else if (!gameCanvas.bannerOn) {
			gameCanvas.setGameState(4);
		    }
		    break;

		case 4:
		    //level start/end
		    if (gameCanvas.gameTicker++ == 0) {
			// Life lost: the banner depends on lives left, with 2, 1 or 0 selecting types 2, 3 or
			// 4. With no lives left the play area is wiped outward from the middle, 2 px taller
			// each tick. lives-- == 0 tests the old value: with lives 1, play resumes at lives 0
			// and the level reloads with full time, while with lives 0 it goes to game over.
			gameCanvas.cursorReset();

			gameCanvas.bufferG.setColor(0xffffff);
			gameCanvas.setBanner(gameCanvas.lives == 2 ? 2 : gameCanvas.lives == 1 ? 3 : 4);
		    }
		    else if (gameCanvas.lives == 0 && gameCanvas.gameTicker < 50) {
			//clear the play area
			gameCanvas.bufferG.fillRect(0,(gameCanvas.height / 2) - gameCanvas.gameTicker,
						    60,gameCanvas.gameTicker << 1);
		    }
		    else if (gameCanvas.gameTicker == 50) {
			gameCanvas.clearBanner();
		    }
		    else if (!gameCanvas.bannerOn) {
			gameCanvas.setGameState(gameCanvas.lives-- == 0 ? 5 : 2);
		    }
		    break;		

		case 5:
		    //game over
		    if (gameCanvas.gameTicker++ == 0) {
			// Only a score above the fifth table entry gets name entry; any other score goes
			// straight to the title.
			if (gameCanvas.score > gameCanvas.scoreList.getScore(4)) {
			    gameCanvas.setBanner(5);
			}
			else {
			    gameCanvas.setGameState(10);
			}
		    }
		    else if (gameCanvas.gameTicker == 50) {
			gameCanvas.clearBanner();
			gameCanvas.showTitle(2);
			
			// After the banner, name entry is set up, with cursorY and cursorX marking the letter
			// being edited.
			gameCanvas.cursorOn = true;
			gameCanvas.cursorY = 17;

			for (int i=0;i<5;i++) {
			    gameCanvas.nameTxt[i] = 10;
			}
			gameCanvas.nameCurPos = 0;

			gameCanvas.drawText(-1,28,"use up, down,\nleft and right to\nchange letters.\n\npress select\nwhen done!");
			gameCanvas.drawText(-1,14,"aaaaa");

			gameCanvas.clearKeys();
		    }
		    else if (gameCanvas.gameTicker > 50) {
			// Up and down step through the 40 characters of validChars, and left and right select
			// one of the five letters. The edited letter is redrawn each tick, and keys are
			// cleared so each press acts once.
			if (gameCanvas.keyUp) {
			    if (gameCanvas.nameTxt[gameCanvas.nameCurPos] < 39) {
				gameCanvas.nameTxt[gameCanvas.nameCurPos]++;
			    }
			}

			if (gameCanvas.keyDown) {
			    if (gameCanvas.nameTxt[gameCanvas.nameCurPos] > 0) {
				gameCanvas.nameTxt[gameCanvas.nameCurPos]--;
			    }
			}

			if (gameCanvas.keyLeft) {
			    if (gameCanvas.nameCurPos > 0) {
				gameCanvas.nameCurPos--;
			    }
			}

			if (gameCanvas.keyRight) {
			    if (gameCanvas.nameCurPos < 4) {
				gameCanvas.nameCurPos++;
			    }
			}

			if (gameCanvas.keyFire) {
			    // Fire turns the indexes into a five-letter name, stores it with the score, and
			    // offers the score sync.
			    String name = "";

			    for (int i=0;i<5;i++) {
				name += validChars.charAt(gameCanvas.nameTxt[i]);
			    }

			    gameCanvas.scoreList.setNewScore(gameCanvas.score,name);
			    gameCanvas.setGameState(11);
			    gameCanvas.cursorReset();
			}

			gameCanvas.drawChar((gameCanvas.width / 2- 15) + (gameCanvas.nameCurPos * 6),14,
					    gameCanvas.nameTxt[gameCanvas.nameCurPos]);
		      
			gameCanvas.cursorX = (gameCanvas.width / 2 - 15) + (gameCanvas.nameCurPos * 6);

			gameCanvas.clearKeys();
		    }
		    break;
		    
		case 6:
		    //level completed
		    if (gameCanvas.gameTicker++ == 0) {
			// Level done: a banner shows for 50 ticks, and from tick 11 while the banner is on,
			// the remaining time turns into score at 3 seconds for 15 points per tick. For
			// example, 7 seconds left give three steps (7, 4, 1 to 0) and 45 points. Then the next
			// level starts, or state 14 after the last one.
			gameCanvas.cursorReset();
			gameCanvas.setBanner(1);
		    }
		    else if (gameCanvas.gameTicker == 50) {
			gameCanvas.clearBanner();
		    }
		    else if (!gameCanvas.bannerOn) {
			gameCanvas.level++;
			if (gameCanvas.level < END_LEVEL) {
			    gameCanvas.setGameState(2);
			}
			else {
			    gameCanvas.setGameState(14);
			}
		    }
		    else if (gameCanvas.gameTicker > 10
			     && gameCanvas.timeLeft > 0) {
			gameCanvas.timeLeft -= gameCanvas.timeLeft >= 3 ? 3 : gameCanvas.timeLeft;
			gameCanvas.score += 15;
			gameCanvas.drawTimeLeft();
			gameCanvas.drawScore();
		    }
		    break;

		case 7:
		    //pause game
		    if (gameCanvas.gameTicker++ == 0) {
			// Pause menu: keys 1, 7 and 9 continue, replay the level, or quit to the title.
			gameCanvas.setBanner(6);
		    }

		    if (gameCanvas.keyLast == Canvas.KEY_NUM1) {
			gameCanvas.setGameState(8);
		    }

		    if (gameCanvas.keyLast == Canvas.KEY_NUM7) {
			gameCanvas.setGameState(9);
		    }

		    if (gameCanvas.keyLast == Canvas.KEY_NUM9) {
			gameCanvas.clearBanner();
			gameCanvas.setGameState(10);
		    }
		    break;
		    
		case 8:
		    //continue
		    if (gameCanvas.gameTicker++ == 0) {
			gameCanvas.clearBanner();
		    }

		    if (!gameCanvas.bannerOn) {
			// Assigning gameState directly keeps gameTicker non-zero, so state 2 does not reload
			// the level and the game resumes as it was.
			gameCanvas.gameState = 2;
		    }
		    break;

		case 9:
		    //replay level
		    if (gameCanvas.gameTicker++ == 0) {
			gameCanvas.clearBanner();
		    }

		    if (!gameCanvas.bannerOn) {
			// Reloads the level without resetting its time, then enters state 2 directly so that
			// state's first-tick reload does not run.
			gameCanvas.drawRack(false);
			gameCanvas.gameState = 2;
		    }
		    break;

		case 10:
		    //game start / game over screen
		    if (gameCanvas.gameTicker++ == 0) {
			gameCanvas.cursorReset();
			gameCanvas.clearBuffer();

			// cursorX and cursorY are reused as the reveal column and its drop position.
			gameCanvas.cursorY = -45;
			gameCanvas.cursorX = (gameCanvas.width - 74) / 2;
		    }
		    else if (gameCanvas.gameTicker < 100
			     && gameCanvas.cursorX < (gameCanvas.width - 74) / 2 + 74) {
			// Title reveal: each tick the 74 x 45 title image is drawn through a 9-px-wide strip
			// at the current column, 8 px lower each time, with a white square wiping above it.
			// When the drop passes the centred position, the next 8-px column starts from the top.
			// This runs until all columns are shown or tick 100 is reached.
			gameCanvas.bufferG.setClip(gameCanvas.cursorX,0,9,gameCanvas.height+1);
			gameCanvas.bufferG.setColor(0xffffff);
			gameCanvas.bufferG.fillRect(gameCanvas.cursorX,gameCanvas.cursorY-8,8,8);

			gameCanvas.bufferG.drawImage(gameCanvas.titleImg,(gameCanvas.width - 74) / 2,gameCanvas.cursorY,
					     Graphics.TOP | Graphics.LEFT);

			gameCanvas.cursorY += 8;

			if (gameCanvas.cursorY > ((gameCanvas.height - 45) / 2) + 4) {
			    gameCanvas.cursorY = -45;
			    gameCanvas.cursorX += 8;
			}
		    }
		    else if (gameCanvas.gameTicker == 120) {
			// High-score table: cursorX briefly holds each score, which is padded to five digits,
			// so 250 becomes 00250.
			gameCanvas.showTitle(0);
			for (int i=0;i<5;i++) {
			    gameCanvas.cursorX = gameCanvas.scoreList.getScore(i);
			    gameCanvas.drawText(gameCanvas.width / 2 - 35,15 + (i << 3),
						gameCanvas.scoreList.getName(i));

			    gameCanvas.drawText(gameCanvas.width / 2 + 5,15 + (i << 3),
						(gameCanvas.cursorX > 9999 ? "" : "0")
						+ (gameCanvas.cursorX > 999 ? "" : "0")
						+ (gameCanvas.cursorX > 99 ? "" : "0")
						+ (gameCanvas.cursorX > 9 ? "" : "0") + gameCanvas.cursorX);
			}
		    }
		    else if (gameCanvas.gameTicker == 200) {
			// Help pages follow every 120 ticks.
			gameCanvas.showTitle(1);
 			gameCanvas.drawText(-1,15,"drag blocks about\nlevels to make 2\nor more of a\nsingle type touch\nto clear them.\nclear all blocks\nwithin time limit!");
		    }
		    else if (gameCanvas.gameTicker == 320) {
			gameCanvas.showTitle(1);
 			gameCanvas.drawText(-1,15,"you can only\ndrag blocks left\nor right. to grab\na block, move the\ncursor to block\nand hit select.\npress select again\nto release block.");
		    }
		    else if (gameCanvas.gameTicker == 440) {
			gameCanvas.showTitle(1);
 			gameCanvas.drawText(-1,15,"press the star\nkey for options\nat any time!\nyou may need to\nuse this to retry\na level if you\nscrew up during\na game!");
		    }
		    else if (gameCanvas.gameTicker == 560) {
			gameCanvas.showTitle(1);
 			gameCanvas.drawText(-1,25,"press select\nto start game\n\nor star key\nto exit!");
		    }
		    else if (gameCanvas.gameTicker == 620) {
			// Setting the ticker to 0 makes the next tick's first-tick branch restart the whole
			// sequence.
			gameCanvas.gameTicker = 0;
		    }

		    // Fire starts a game and star asks to exit, at any point in the sequence.
		    if (gameCanvas.keyFire){
			gameCanvas.setGameState(1);
		    }
		    if (gameCanvas.keyLast == Canvas.KEY_STAR) {
			gameCanvas.setGameState(13);
		    }
		    break;

		case 11:
		    //request internet score sync
		    if (gameCanvas.gameTicker++ == 0) {
			gameCanvas.showTitle(3);
			gameCanvas.drawText(-1,12,"would you like to\nsynchronise your\nhigh scores with\nother players on\nthe internet?");

			gameCanvas.drawText(20,50,"yes");
			gameCanvas.drawText(gameCanvas.width - 32,50,"no");

			// The cursor marks the choice: x 35 means yes, and width-23 means no, which is the
			// default.
			gameCanvas.cursorOn = true;
			gameCanvas.cursorX = gameCanvas.width - 23;
			gameCanvas.cursorY = 50;

			gameCanvas.clearKeys();
		    }
		    else if (gameCanvas.keyLeft) {
			gameCanvas.cursorX = 35;
		    }
		    else if (gameCanvas.keyRight) {
			gameCanvas.cursorX = gameCanvas.width - 23;
		    }
		    else if (gameCanvas.keyFire) {
			if (gameCanvas.cursorX == 35) {
			    gameCanvas.setGameState(12);
			}
			else {
			    gameCanvas.setGameState(10);
			}
		    }
		    // Keys are cleared every tick so a held key acts only once.
		    gameCanvas.clearKeys();
		    break;

		case 12:
		    //perform internet score sync
		    if (gameCanvas.gameTicker++ == 0) {
			gameCanvas.showTitle(3);
			gameCanvas.drawText(-1,20,"please wait a\nmoment while i\ntransfer scores...");
		    }
		    else if (gameCanvas.gameTicker == 10) {
			// The sync starts at tick 10, after the wait message has been painted; the title
			// returns once the sync reports done and at least 100 ticks have passed.
			gameCanvas.scoreList.sync();
		    }
		    else if (gameCanvas.gameTicker > 100 && ScoreList.syncDone) {
			gameCanvas.setGameState(10);
		    }
		    break;

		case 13:
		    //confirm exit
		    if (gameCanvas.gameTicker++ == 0) {
			// Clears keys so a key pressed earlier is not taken as an answer; 1 then returns to
			// the title, and 3 leaves the application.
			gameCanvas.clearKeys();
			gameCanvas.setBanner(7);
		    }

		    if (gameCanvas.keyLast == Canvas.KEY_NUM1) {
			gameCanvas.clearBanner();
			gameCanvas.setGameState(10);			
		    }

		    if (gameCanvas.keyLast == Canvas.KEY_NUM3) {
			gameCanvas.midlet.exit();
		    }
		    break;

		case 14:
		    //no more levels
		    if (gameCanvas.gameTicker++ == 0) {
			// End of the levels: a message is shown, then fire goes to game over so a high score
			// can still be entered.
			gameCanvas.clearKeys();
			gameCanvas.clearBuffer();

			gameCanvas.drawText(-1,0,"thats all folks!\n\nthere are no more\nlevels in this\ndemo version of\nblok down.\n\npress select to\ncontinue...");
		    }

		    if (gameCanvas.keyFire) {
			gameCanvas.setGameState(5);
		    }
		    break;
		}
		}

		// Requests a paint on the event thread once the lock is released.
		gameCanvas.repaint();
		
		gameCanvas.time = System.currentTimeMillis() - gameCanvas.time;

		try {
		    // Sleeps only the part of DELAY the step did not use, so a slow step gets no sleep.
		    if (gameCanvas.time < DELAY) Thread.sleep(DELAY - gameCanvas.time);
		}
		catch(Exception e) {
		}		
	    }

	    // Reached when gameState drops to 0 or below.
	    gameCanvas.midlet.exit();
	}
    }

}
