/*
 * Runs the game's screen sequence on its own thread: a loading logo while Game.update reports
 * work, a two-image intro, a title screen that waits for fire, then a cycle of splash screen and
 * gameplay that continues while Game.mode stays nonzero. Key events on the UI thread build a
 * held-key bitmask in keys, and each phase loop turns it into Game.pressed edges once per frame.
 * paint and the phase loops synchronize on this object, so a state change or world tick never
 * overlaps drawing, and throttle paces the loops to a fixed frame period.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
    /**
     * Screen that paint draws: 0 nothing, 1 loading logo, 2 centered intro image, 3 title, 4
     * splash screen, 5 game world.
     */
    private int state = 0;

    /**
     * Cleared by stop(); each phase loop returns false once it sees this off, which ends gameLoop
     * and the MIDlet.
     */
    private boolean running = false;

    /**
     * While set, the phase loops only yield instead of reading input or ticking, until showNotify
     * clears it.
     */
    private boolean paused = false;

    private Thread gameThread = null;

    /**
     * Held-key bits from keyToMask, written by UI-thread key events and sampled by the game thread
     * once per frame.
     */
    public int keys = 0;

    /**
     * Time at which the next frame is due, used to throttle the game thread.
     */
    private long nextFrameTime;

    private Sprite logoSprite;

    /**
     * Advanced once per drawLogo call and wrapped back to 0 after 11.
     */
    private int logoFrame = 0;

    private Sprite introSprite = null;

    private Sprite dmSprite = null;

    private Sprite currentSprite = null;

    private Sprite titleLogo = null;

    private Sprite footerSprite = null;

    private SplashScreen splashScreen = null;

    /**
     * Deadline in milliseconds: in the intro it triggers the image switch, on the title it gates
     * both the fire key and the blinking prompt.
     */
    public long alternateTime = 0;

    /**
     * Set by every state change and by showNotify so the next paint resets the clip to the full
     * 128x160 area.
     */
    private boolean needsClip = true;

    public GameView()
    {
        // Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
        super(false);
        setFullScreenMode(true);
    }

    public final void showNotify()
    {
        // The thread is created only on the first show; later shows just clear the pause flag and
        // input.
        if ( gameThread == null )
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
        needsClip = true;
        paused = false;

        // Dropping held and edge bits stops a key released while hidden from staying stuck down.
        keys = 0;
        Game.lastKeys = 0;
        Game.pressed = 0;
    }

    public final void hideNotify()
    {
        // Hiding during gameplay while the world is in phase 0, 1 or 6 moves it to phase 4 and
        // clears input and the pending scene.
        if ( state == 5 && ( GameWorld.phase <= 1 || GameWorld.phase == 6 ) )
        {
            GameWorld.phase = 4;

            keys = 0;
            Game.lastKeys = 0;
            Game.pressed = 0;

            GameWorld.nextScene = -1;
        }
        paused = true;
    }

    public final void showCanvas()
    {
        if ( Display.getDisplay(Game.midlet).getCurrent() != this )
        {
            Display.getDisplay(Game.midlet).setCurrent(this);
        }
        showNotify();
    }

    public final void pause()
    {
        paused = true;
    }

    public final void stop()
    {
        running = false;
    }

    // key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key, 128 key 0
    private int keyToMask(int key)
    {
        // Diagonal number keys combine two direction bits, e.g. KEY_NUM1 gives up 1 plus left 4 =
        // 5 and KEY_NUM9 gives down 2 plus right 8 = 10; the negative device codes map to the same
        // bits as the number keys beside them.
        switch ( key )
        {
        case Canvas.KEY_NUM0:
            return 128;
        case Canvas.KEY_NUM1:
            return 5;
        case Canvas.KEY_NUM7:
            return 6;
        case Canvas.KEY_NUM3:
            return 9;
        case Canvas.KEY_NUM9:
            return 10;

        case Canvas.KEY_NUM2:
        case -1:
            return 1;
        case Canvas.KEY_NUM8:
        case -2:
            return 2;
        case Canvas.KEY_NUM4:
        case -3:
            return 4;
        case Canvas.KEY_NUM6:
        case -4:
            return 8;
        case Canvas.KEY_NUM5:
        case -10:
        case -5:
            return 16;
        case -6:
            return 32;
        case -7:
            return 64;
        }

        // Unlisted keys give 0, which all three key handlers ignore.
        return 0;
    }

    public final void keyPressed(int key)
    {
        int mask = keyToMask(key);
        if ( mask != 0 )
        {
            keys = ( keys | mask );
        }
    }

    public final void keyRepeated(int key)
    {
        int mask = keyToMask(key);
        if ( mask != 0 )
        {
            keys = ( keys | mask );
        }
    }

    public final void keyReleased(int key)
    {
        int mask = keyToMask(key);
        if ( mask != 0 )
        {
            // Shared bits are cleared too: holding KEY_NUM2 (1) and then pressing and releasing
            // KEY_NUM1 (5) clears bit 1, so up reads as released while 2 is still held.
            keys = ( keys & ~mask );
        }
    }

    /**
     * Sleeps until the scheduled frame time and schedules the next one msDelay later; a late frame
     * only yields and restarts the schedule from now, so lost time is not made up in a burst. E.g.
     * due 1000, now 960, delay 80: sleep 40 ms, next due 1080.
     */
    private void throttle(long msDelay)
    {
        // After stop() this returns at once so the loop reaches its running check without
        // sleeping.
        if ( !running )
        {
            return;
        }
        long systemMilliseconds = System.currentTimeMillis();
        if ( nextFrameTime > systemMilliseconds )
        {
            try
            {
                Thread.sleep(nextFrameTime - systemMilliseconds);
            }
            catch ( InterruptedException interruptedException )
            {
            }
            nextFrameTime = ( nextFrameTime + msDelay );
        }
        else
        {
            Thread.yield();
            nextFrameTime = systemMilliseconds + msDelay;
        }
    }

    private void drawLogo(Graphics g)
    {
        // -1 sets every color bit, giving white.
        g.setColor(-1);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 160);
        if ( logoSprite != null )
        {
            logoSprite.drawFrame(g, ( 128 - 24 ), ( 160 - 24 ),
                    logoFrame);
        }

        if ( ++logoFrame == 12 )
        {
            logoFrame = 0;
        }
    }

    private void drawCenteredSprite(Graphics g)
    {
        g.setColor(-1);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 160);

        // Centers the image: one 100 pixels wide on the 128-wide screen is drawn at x = 28 >> 1 =
        // 14.
        currentSprite.drawFrame(g, ( 128 - currentSprite.getWidth() ) >> 1,
                ( 160 - currentSprite.getHeight() ) >> 1, 0);
    }

    /**
     * Places text ids 13, 14 and 15 on the lines lineHeight*4, *3 and *2 above the screen bottom,
     * with the footer image ending where the first line starts.
     */
    private void drawTitleScreen(Graphics g)
    {
        g.setColor(0);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 160);

        titleLogo.drawFrame(g,
                ( 128 - titleLogo.getWidth() ) >> 1, 10, 0);

        footerSprite.drawFrame(g, ( 128 - footerSprite.getWidth() ) >> 1,
                ( 160 - ( Game.font.lineHeight * 4 ) - footerSprite.getHeight() ), 0);

        Game.font.drawAlignedId(g, 13,
                128 >> 1, 160 - ( Game.font.lineHeight * 4 ),
                Graphics.HCENTER);

        Game.font.drawAlignedId(g, 14,
                128 >> 1, 160 - ( Game.font.lineHeight * 3 ),
                Graphics.HCENTER);

        Game.font.drawAlignedId(g, 15,
                128 >> 1, 160 - ( Game.font.lineHeight * 2 ),
                Graphics.HCENTER);

        // blink the prompt once the title delay has passed
        if ( System.currentTimeMillis() >= alternateTime
                && System.currentTimeMillis() % 2000 < 1000 )
        {
            // Visible during the first 1000 ms of every 2000 ms period.
            Game.font.drawAlignedId(g, 11,
                    128 >> 1, 80,
                    Graphics.HCENTER);
        }
    }

    /**
     * The lock keeps the state and the objects it draws from changing mid-frame; an exception from
     * one screen is printed and the frame still completes.
     */
    public final void paint(Graphics g)
    {
        synchronized ( this )
        {
            try
            {
                // Use a custom clip
                if ( needsClip )
                {
                    g.setClip(0, 0, 128, 160);
                    needsClip = false;
                }
                g.translate(0, 0);
                switch ( state )
                {
                case 3:
                    drawTitleScreen(g);
                    break;

                case 1:
                    drawLogo(g);
                    break;

                case 2:
                    drawCenteredSprite(g);
                    break;

                case 4:
                    if ( splashScreen != null )
                    {
                        splashScreen.paint(g);
                    }
                    break;

                case 5:
                    // The world is drawn only after loading has set ready.
                    if ( GameWorld.ready )
                    {
                        GameWorld.draw(g);
                    }
                    break;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            // Draw the top and bottom bars
            g.translate(0, 0);
            g.setClip(0, 0, 128, 160);
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 128, 0);
            g.fillRect(0, 160, 128, 0);
        }
    }

    /**
     * state is written under the lock because paint reads it there; with drawScreen the call also
     * waits for the repaint, which is how each loading step shows the logo before the next.
     */
    private void setState(int newState, boolean drawScreen)
    {
        synchronized ( this )
        {
            state = newState;
        }

        needsClip = true;

        if ( drawScreen )
        {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Shows image in for 2 s and then dm for 2 s at 80 ms frames, ignoring keys; it returns false
     * only when stopped and drops both images before returning true.
     */
    private boolean runIntro() throws Exception
    {
        // The logo screen stays up while the two images load.
        setState(1, false);
        introSprite = new Sprite(Image.createImage("/data/in"));
        dmSprite = new Sprite(Image.createImage("/data/dm"));

        // setup the intro sprite
        currentSprite = introSprite;
        setState(2, true);
        alternateTime = System.currentTimeMillis() + 2000;
        nextFrameTime = System.currentTimeMillis() + 80;

        while ( true )
        {
            if ( !running )
            {
                return false;
            }
            if ( paused )
            {
                Thread.yield();
                continue;
            }

            // pressed keeps only bits that just went down: lastKeys 0b01 and keys 0b11 give (01 ^
            // 11) & 11 = 0b10.
            Game.pressed = ( ( Game.lastKeys ^ keys ) & keys );
            Game.lastKeys = keys;

            synchronized ( this )
            {
                if ( System.currentTimeMillis() >= alternateTime )
                {
                    if ( currentSprite == introSprite )
                    {
                        // switch to dm sprite
                        currentSprite = dmSprite;
                        alternateTime = System.currentTimeMillis() + 2000;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            repaint();
            serviceRepaints();
            throttle(80);
        }

        setState(0, false);
        currentSprite = null;
        introSprite = null;
        dmSprite = null;
        return true;
    }

    /**
     * Ends on a fresh fire press (bit 0x10) after the 2 s delay; presses before alternateTime are
     * lost because pressed is recomputed every frame.
     */
    private boolean runTitle() throws Exception
    {
        setState(1, false);
        titleLogo = new Sprite(Image.createImage("/c11"));
        footerSprite = new Sprite(Image.createImage("/rtl"));

        setState(3, true);

        alternateTime = System.currentTimeMillis() + 2000;
        nextFrameTime = System.currentTimeMillis() + 80;

        MenuScreen.playSound(0);

        while ( true )
        {
            if ( !running )
            {
                return false;
            }
            if ( paused )
            {
                Thread.yield();
                continue;
            }

            Game.pressed = ( ( Game.lastKeys ^ keys ) & keys );
            Game.lastKeys = keys;

            synchronized ( this )
            {
                if ( System.currentTimeMillis() >= alternateTime )
                {
                    if ( ( Game.pressed & 0x10 ) != 0 )
                    {
                        break;
                    }
                }
            }
            repaint();
            serviceRepaints();
            throttle(80);
        }

        setState(0, false);
        footerSprite = null;
        titleLogo = null;
        return true;
    }

    /**
     * Loads splash images one step per logo repaint, then lets the splash screen handle input
     * until handleKeys returns false, repainting only while it flags actionPending; it returns
     * true, starting a game, when Game.mode ends nonzero.
     */
    private boolean runSplash() throws Exception
    {
        setState(1, true);

        splashScreen = new SplashScreen();
        while ( splashScreen.loadNextImage() )
        {
            setState(1, true);
        }

        setState(4, true);
        nextFrameTime = System.currentTimeMillis();

        while ( true )
        {
            if ( !running )
            {
                return false;
            }
            if ( paused )
            {
                Thread.yield();
                continue;
            }

            Game.pressed = ( ( Game.lastKeys ^ keys ) & keys );
            Game.lastKeys = keys;

            synchronized ( this )
            {
                if ( !splashScreen.handleKeys() )
                {
                    break;
                }
            }

            if ( splashScreen.actionPending )
            {
                repaint();
                serviceRepaints();
            }

            // With zero delay the deadline is never ahead of the clock, so each frame only yields
            // and the loop polls as fast as the thread is scheduled.
            throttle(0);
        }

        setState(0, false);
        splashScreen = null;

        if ( Game.mode != 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Sets mode 3, loads the world step by step behind the logo, then ticks at 80 ms frames until
     * GameWorld.tick returns false; world and tile map are released before a nonzero Game.mode
     * sends control back to the splash screen.
     */
    private boolean runGame() throws Exception
    {
        Game.mode = 3;
        setState(1, true);
        GameWorld.init();

        MenuScreen.stopLastSound();

        while ( GameWorld.loadStep() )
        {
            setState(1, true);
        }

        // Setting the canvas again while it is current would make the host hide it after showing
        // it, which pauses the game; showCanvas() sets it only when it is not current.
        showCanvas();
        setState(5, true);

        nextFrameTime = System.currentTimeMillis();

        while ( true )
        {
            if ( !running )
            {
                return false;
            }
            if ( paused )
            {
                Thread.yield();
                continue;
            }

            Game.pressed = ( ( Game.lastKeys ^ keys ) & keys );
            Game.lastKeys = keys;

            synchronized ( this )
            {
                if ( !GameWorld.tick() )
                {
                    break;
                }
            }
            repaint();
            serviceRepaints();
            throttle(80);
        }

        setState(0, false);
        GameWorld.release();
        TileMap.unload();
        if ( Game.mode != 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Whichever way the sequence ends, the MIDlet is then destroyed.
     */
    public final void run()
    {
        gameLoop();
        Game.midlet.notifyDestroyed();
    }

    /**
     * The logo image must exist before state 1 paints; Game.update steps run behind it, and an
     * exception at any stage is printed and falls through to shutdown.
     */
    public final void gameLoop()
    {
        try
        {
            running = true;
            setState(0, false);

            logoSprite = new Sprite(Image.createImage("/data/h"), 20, 20);
            setState(1, true);

            while ( Game.update() )
            {
                setState(1, true);
            }
            setState(0, false);
            
            if ( !runIntro() )
            {
                return;
            }
            if ( !runTitle() )
            {
                return;
            }

            // Mode 4 is set before the first splash; runSplash and runGame each continue the cycle
            // only while Game.mode is nonzero.
            Game.mode = 4;
            do
            {
                if ( !runSplash() )
                {
                    break;
                }
            }
            while ( runGame() );
        }
        catch ( Exception exception )
        {
            exception.printStackTrace();
        }
        Game.shutdown();
    }

}
