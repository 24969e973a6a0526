/*
 * Sprites that each own an off-screen image holding a grid of cells, with frame choosing the
 * column and animPos the row, copied from a source image when the sprite is built. Callers
 * position a sprite and set its speed, direction and animation; each paint call then steps the
 * animation, moves the sprite and draws the current cell through a clip. The static screen size
 * must be set before painting, because paint uses it to skip sprites that are off screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
*   our spriting engine to handle all the movement of our game objects/actors
*/

public class Sprite extends Canvas
{
    /**
     * Counts constructions and gives each sprite its ix; nothing here lowers it.
     */
    public static int totalSprites = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    
    int ix;
    int width;
    int height;
    int state = 0;
    int hit = -1;
    int x = 0;
    int y = 0;
    int xDir = 0;
    int yDir = 0;
    int xSpeed = 0;
    int ySpeed = 0;
    int speed = 0;
    int frame;
    int frames;
    int animPos = 0;
    int animDir = 0;
    int animSpd = 0;
    /**
     * Countdown of paint calls left before animPos takes its next step.
     */
    int animChg = 0;
    int animLimit = 0;
    int animations;
     
    Image canvas;
    Graphics cG;
    
    boolean on = false;
    boolean animBounce;
    boolean falling;
    
    Sprite(int width, int height, int frames, int animations, Image src)
    {
        frame = 0;
        
        // The current number of sprites
        ix = totalSprites++;
        
        // setup sprite cell size
        this.width = width;
        this.height = height;
        
        // number of frames and animations
        this.frames = frames;
        this.animations = animations;
        
        falling = false;
        
        // sprite animation frames
        canvas = Image.createImage(this.width * this.frames, this.height * this.animations);
        
        // 2D cell to render on
        cG = canvas.getGraphics(); 
     
        // copy the source image
        cG.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public void setFrame(int frame, int animPos)
    {
        this.frame = frame;
        this.animPos = animPos;
    }
    public void setFrame(int frame)
    {
        this.frame = frame;
    }
    /**
     * animChg is reset so the first step comes after animSpd paints, and animDir restarts at 1;
     * animPos is left unchanged.
     */
    public void setAnimation(int animSpd, int animLimit, boolean animBounce)
    {
        this.animSpd = animSpd;
        this.animChg = this.animSpd;
        this.animLimit = animLimit;
        this.animDir = 1;
        this.animBounce = animBounce;
     }
    public void reset()
    {
        on = false;
        state = 0;
        // Places the sprite just off the left edge of the screen.
        x = -width;
        y = 0;
        hit = -1;
        setFrame(0, 0);
        setSpeed(0);
        setDirection(0,0);
        setAnimation(0, 0, false);
    }
    public void moveTo(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    public void setDirection(int xDir, int yDir)
    {
        this.xDir = xDir;
        this.yDir = yDir;
        
        // Both setters recompute xSpeed and ySpeed, so they can be called in either order; speed 3
        // with direction (-1,0) gives xSpeed -3 and ySpeed 0.
        xSpeed = speed * this.xDir;
        ySpeed = speed * this.yDir;
    }
    public void setSpeed(int speed)
    {
        this.speed = speed;
        
        xSpeed = this.speed * this.xDir;
        ySpeed = this.speed * this.yDir;
    }
    public boolean pixelWithin(int x, int y)
    {
        // Half-open bounds: a point at this.x + width is outside.
        if(x >= this.x && y >= this.y && x < this.x + width && y < this.y + height)
            return true;
        
        else
            return false;
    }
    protected void paint(Graphics g)
    {
        if(on)
        {
            // Movement is inside this check too, so a sprite that leaves the screen area stops
            // moving until it is placed back.
            if(this.x<=screenWidth&&this.y<=screenHeight&&this.x+width>=0&&this.y+height>=0)
            {
                if(animSpd>0)
                {
                    // With animSpd 2, animPos steps on every second paint.
                    if (--animChg==0)
                    {
                        animChg = animSpd;
                        
                        // With animLimit 3 and no bounce, animPos runs 0,1,2,0; with bounce it
                        // runs 0,1,2,1,0,1, because reaching the limit sets animDir to -1 and
                        // reaching -1 sets it back to 1.
                        if(animPos+animDir==animLimit)
                        {
                            if (animBounce)
                            {
                                animDir=-1;
                            }
                            else
                            {
                                animPos=-1;
                            }
                        }
                        else
                        {
                            if(animPos+animDir==-1) 
                                animDir=1;
                        }
                        
                        animPos += animDir;
                    }
                }

                // The sprite moves before drawing, so it is drawn at its new position.
                this.x += xSpeed;
                this.y += ySpeed;

                g.setClip(this.x, this.y, width+1,height+1);
                // Shifting the whole image puts cell (frame, animPos) at x,y; with 16-pixel cells,
                // frame 2 and animPos 1 the image is drawn at x-32, y-16.
                g.drawImage(canvas, this.x-frame*width, this.y-animPos*height, Graphics.TOP | Graphics.LEFT);  
            }
        }
    }
}
