import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The MIDlet as the host starts it, driven by key events: start, pause and resume, quit.
 */
@RunWith(HostRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CMIDletTest
{
    /**
     * Read when the class loads, which HostRunner does after the MIDlet has started.
     */
    private static final GameView view = CMIDlet.mCanvas;

    // Holds the key until the game loop has read it, then lets it go the same way.
    private static void press(int key) throws Exception
    {
        view.keyPressed(key);
        settle();
        view.keyReleased(key);
        settle();
    }

    private static void settle() throws Exception
    {
        // Waits up to 3 s for the game loop to copy the keys into Game.lastKeys, then 100 ms for a
        // frame to act on them.
        for ( long end = System.currentTimeMillis() + 3000; Game.lastKeys != view.keys
                && System.currentTimeMillis() < end; )
        {
            Thread.sleep(5);
        }
        Thread.sleep(100);
    }

    /**
     * Methods run in name order, a_ to c_, each going on from the state the one before left.
     */
    @Test
    public void a_startShowsLogoIntroAndTitleThenFireOpensTheMenus() throws Exception
    {
        HostRunner.waitFor(view, "state", 2);
        // the logo stayed up until loading was done
        assertTrue(Game.font != null && Game.texts[13].length() > 0);
        long introStart = System.currentTimeMillis();
        HostRunner.waitFor(view, "state", 3);
        // The intro stays up for at least 3.5 s.
        assertTrue(System.currentTimeMillis() - introStart >= 3500);
        // fire within the title's first 2 s does nothing
        press(Canvas.KEY_NUM5);
        assertEquals(3, HostRunner.field(view, "state"));
        // Fire only counts from alternateTime on; waiting 100 ms past it leaves a margin.
        while ( System.currentTimeMillis() < view.alternateTime + 100 )
        {
            Thread.sleep(10);
        }
        press(Canvas.KEY_NUM5);
        assertEquals(4, HostRunner.field(view, "state"));
        assertEquals(4, Game.mode);
    }

    @Test
    public void b_hidingDuringPlayPausesItAndShowingResumes() throws Exception
    {
        // new game, the first level's sheet, start
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        HostRunner.waitFor(view, "state", 5);
        assertEquals(0, GameWorld.phase);
        press(Canvas.KEY_NUM5);
        assertEquals(1, GameWorld.phase);

        view.keyPressed(Canvas.KEY_NUM6);
        // Hiding with a key held pauses play and drops the held keys, so nothing is still held on
        // return.
        view.hideNotify();
        assertEquals(4, GameWorld.phase);
        assertEquals(0, view.keys);
        assertEquals(0, Game.lastKeys);
        view.showNotify();
        press(Canvas.KEY_NUM5);
        assertEquals(1, GameWorld.phase);
    }

    @Test
    public void c_yesOnTheQuitScreenEndsTheMidlet() throws Exception
    {
        // pause, give up, back to the level page, the first screen, then quit
        press(-7);
        press(-6);
        HostRunner.waitFor(view, "state", 4);
        press(Canvas.KEY_NUM5);
        press(-7);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        HostRunner.waitFor(view, "state", 0);
        // Time for the MIDlet to finish ending before it is checked.
        Thread.sleep(500);
        assertEquals(0, Game.mode);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
