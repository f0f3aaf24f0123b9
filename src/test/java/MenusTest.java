/*
 * Drives SplashScreen the way its host loop does, one frame of input at a time. Each key() call
 * sets Game.pressed, runs handleKeys, then paints into a 128x160 off-screen image, so drawing code
 * runs for every screen a test reaches. Private state is read by reflection through
 * HostRunner.field. All tests share Game's static fields, so openMenus resets the progress fields
 * before building a fresh SplashScreen. The options test saves settings, clears them, and reloads
 * them by rewinding Game's loader. Other tests check MenuScreen's sound player, sheet wrapping and
 * resource reading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The menus as GameView runs them after the title: SplashScreen fed one frame of keys at a time,
 * with BitmapFont and MenuScreen behind it.
 */
@RunWith(HostRunner.class)
public class MenusTest
{
    /**
     * One bit per key, matching what Game.pressed holds; the bytes of SplashScreen.cheatSequence
     * are passed to key() in the same form.
     */
    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, BACK = 64;

    @BeforeClass
    public static void loadBehindTheTitle() throws Exception
    {
        // Runs once for the class, so every test starts from the static Game state this leaves,
        // plus whatever earlier tests changed.
        HostRunner.parkAtTitle(CMIDlet.mCanvas);
    }

    // A first start's menus: nothing unlocked, no cheat in progress.
    private static SplashScreen openMenus() throws Exception
    {
        Game.mode = 4;
        Game.maxLevel = 0;
        Game.starMask = 0;
        Game.level = 0;
        SplashScreen menu = new SplashScreen();
        // 128 is none of the key bits above; it is passed through updateCheatCode before any test
        // key arrives, and the cheat test relies on maxLevel staying 0 until its last key.
        Game.pressed = 128;
        SplashScreen.updateCheatCode();
        return menu;
    }

    /**
     * Returns handleKeys' result unchanged; painting afterwards makes a test fail if drawing the
     * newly reached screen throws.
     */
    private static boolean key(SplashScreen menu, int bits) throws Exception
    {
        Game.pressed = bits;
        boolean stays = menu.handleKeys();
        menu.paint(Image.createImage(128, 160).getGraphics());
        return stays;
    }

    private static int screen(SplashScreen menu) throws Exception
    {
        return HostRunner.field(menu, "screen");
    }

    private static int cursor(SplashScreen menu) throws Exception
    {
        return HostRunner.field(menu, "cursor");
    }

    @Test
    public void leftAndRightMoveBetweenScreensUpAndDownScrollTheSheets() throws Exception
    {
        SplashScreen menu = openMenus();
        assertEquals(0, screen(menu));
        // Seven RIGHT presses from screen 0 visit 1 through 6 and wrap back to 0, so the top
        // screens form a ring of seven; two LEFTs from 0 then land on 5, the help sheet.
        int[] order = {1, 2, 3, 4, 5, 6, 0};
        for ( int i = 0; i < order.length; ++i )
        {
            key(menu, RIGHT);
            assertEquals(order[i], screen(menu));
        }
        key(menu, LEFT);
        key(menu, LEFT);
        assertEquals(5, screen(menu));
        // the help sheet scrolls down to its last page and stops there
        for ( int i = 0; i < 40; ++i )
        {
            key(menu, DOWN);
        }
        // The cursor stops where the last page fills the view; with 30 rows and 8 visible, for
        // example, that is 30 - 8 - 1 = 21, far fewer than the 40 DOWN presses.
        int last = Game.rowCount(27) - HostRunner.field(menu, "visibleRows") - 1;
        assertTrue(last > 0);
        assertEquals(last, cursor(menu));
        key(menu, UP);
        assertEquals(last - 1, cursor(menu));
        // fire runs the screen's action: a new game opens the first level page
        key(menu, RIGHT);
        key(menu, RIGHT);
        key(menu, FIRE);
        assertEquals(7, screen(menu));
    }

    @Test
    public void optionsToggleAndAreRestoredOnTheNextStartInTheirLanguage() throws Exception
    {
        SplashScreen menu = openMenus();
        key(menu, RIGHT);
        key(menu, RIGHT);
        assertEquals(2, screen(menu));
        boolean music = Game.musicOn, sound = Game.soundOn, vibrate = Game.vibrateOn;
        // rows: music, sound, vibration, hard mode, language
        key(menu, FIRE);
        key(menu, DOWN);
        key(menu, FIRE);
        key(menu, DOWN);
        key(menu, FIRE);
        key(menu, DOWN);
        key(menu, FIRE);
        key(menu, DOWN);
        assertEquals(0, Game.language);
        key(menu, FIRE);
        key(menu, FIRE);
        key(menu, FIRE);
        assertEquals(0, Game.language);
        key(menu, FIRE);
        assertEquals(!music, Game.musicOn);
        assertEquals(!sound, Game.soundOn);
        assertEquals(!vibrate, Game.vibrateOn);
        assertTrue(Game.hardMode);
        assertEquals(1, Game.language);

        Game.shutdown();
        Game.musicOn = music;
        Game.soundOn = sound;
        Game.vibrateOn = vibrate;
        Game.hardMode = false;
        Game.language = 0;
        restart();
        assertEquals(!music, Game.musicOn);
        assertEquals(!sound, Game.soundOn);
        assertEquals(!vibrate, Game.vibrateOn);
        assertTrue(Game.hardMode);
        assertEquals(1, Game.language);
        // Reading language 1's text resource directly checks that the reload picked up that
        // language: Game.text(1) and text(2) must be its first two lines.
        String german = new String(Game.readResource("/data/t1"), "UTF-8");
        assertTrue(german.startsWith("\n" + Game.text(1) + "\n" + Game.text(2) + "\n"));

        // Writes the defaults back to the record, so later tests and the next start use hard mode
        // off and language 0.
        Game.hardMode = false;
        Game.language = 0;
        Game.saveScores();
        restart();
    }

    // Loads again from the record, as a new start does.
    private static void restart() throws Exception
    {
        // Setting the private load step back to 0 makes Game.update run its loading sequence
        // again; the loop ends when update reports loading is done.
        Field step = Game.class.getDeclaredField("loadStep");
        step.setAccessible(true);
        step.setInt(null, 0);
        while ( Game.update() )
        {
        }
    }

    @Test
    public void levelPagesOpenOnlyUnlockedSheetsAndTheSoftKeyGoesBack() throws Exception
    {
        SplashScreen menu = openMenus();
        // A new game from screen 0 clears Game.total before opening the first level page.
        Game.total = 5;
        key(menu, FIRE);
        assertEquals(7, screen(menu));
        assertEquals(0, Game.total);
        // With maxLevel 0 the second row is locked, so FIRE leaves the menu on page 7; only the
        // first row opens sheet 11.
        key(menu, DOWN);
        key(menu, FIRE);
        assertEquals(7, screen(menu));
        key(menu, UP);
        key(menu, FIRE);
        assertEquals(11, screen(menu));
        key(menu, BACK);
        assertEquals(7, screen(menu));
        assertEquals(0, cursor(menu));
        key(menu, RIGHT);
        assertEquals(8, screen(menu));
        // BACK from a later level page goes straight to screen 0, not to page 7.
        key(menu, BACK);
        assertEquals(0, screen(menu));
    }

    @Test
    public void continueOpensTheCurrentLevelAndStartOverClearsTheRun() throws Exception
    {
        openMenus();
        Game.maxLevel = 5;
        Game.level = 5;
        Game.levelScores[3] = 40;
        // A SplashScreen built with progress saved starts on screen 34 instead of 0.
        SplashScreen menu = new SplashScreen();
        assertEquals(34, screen(menu));
        key(menu, FIRE);
        // For level 5, page 8 with cursor 1 fits four levels to a page: 5 = 4 x 1 + 1.
        assertEquals(8, screen(menu));
        assertEquals(1, cursor(menu));
        key(menu, BACK);
        assertEquals(34, screen(menu));
        key(menu, RIGHT);
        assertEquals(0, screen(menu));
        key(menu, FIRE);
        // With a run in progress, a new game asks first on screen 35 with the cursor on row 1, and
        // FIRE there returns to 0 with the run kept.
        assertEquals(35, screen(menu));
        assertEquals(1, cursor(menu));
        key(menu, FIRE);
        assertEquals(0, screen(menu));
        assertEquals(5, Game.maxLevel);
        key(menu, FIRE);
        // Row 0 of the question clears maxLevel, level and every level score before opening page
        // 7.
        key(menu, UP);
        key(menu, FIRE);
        assertEquals(7, screen(menu));
        assertEquals(0, Game.maxLevel);
        assertEquals(0, Game.level);
        assertEquals(0, Game.levelScores[3]);
    }

    @Test
    public void scorePagesListLevelAndBestScores() throws Exception
    {
        SplashScreen menu = openMenus();
        key(menu, RIGHT);
        key(menu, RIGHT);
        key(menu, RIGHT);
        assertEquals(3, screen(menu));
        for ( int page = 0; page < 4; ++page )
        {
            // DOWN is pressed page times afresh each round, so the test relies on the cursor being
            // back on row 0 whenever the menu returns to screen 3.
            for ( int i = 0; i < page; ++i )
            {
                key(menu, DOWN);
            }
            key(menu, FIRE);
            assertEquals(37 + page, screen(menu));
            key(menu, FIRE);
            assertEquals(3, screen(menu));
        }
        key(menu, RIGHT);
        assertEquals(4, screen(menu));
        key(menu, UP);
        key(menu, FIRE);
        assertEquals(33, screen(menu));
        key(menu, FIRE);
        assertEquals(4, screen(menu));
    }

    @Test
    public void cheatSequenceUnlocksEverythingAndOpensTheCustomGame() throws Exception
    {
        SplashScreen menu = openMenus();
        // With no player and music on, the assertion below shows that completing the sequence
        // starts music.
        MenuScreen.midiPlayer = null;
        Game.musicOn = true;
        byte[] sequence = SplashScreen.cheatSequence;
        for ( int i = 0; i < sequence.length; ++i )
        {
            // Checking before each key shows the unlock happens only on the final key of the
            // sequence.
            assertEquals(0, Game.maxLevel);
            key(menu, sequence[i]);
        }
        assertEquals(16, Game.maxLevel);
        // -1 sets every bit of the star mask.
        assertEquals(-1, Game.starMask);
        assertNotNull(MenuScreen.midiPlayer);
        assertEquals(0, screen(menu));
        key(menu, RIGHT);
        // After the cheat, screen 41 sits in the ring between 0 and 1.
        assertEquals(41, screen(menu));
        key(menu, RIGHT);
        assertEquals(1, screen(menu));
        key(menu, LEFT);
        assertEquals(41, screen(menu));
    }

    @Test
    public void optionsSilenceTheSounds() throws Exception
    {
        MenuScreen.midiPlayer = null;
        Game.musicOn = false;
        Game.soundOn = true;
        // As the test shows, sound 9 obeys the music flag and sound 0 the sound flag; neither
        // creates a player while its flag is off.
        MenuScreen.playSound(9);
        assertNull(MenuScreen.midiPlayer);
        Game.musicOn = true;
        Game.soundOn = false;
        MenuScreen.playSound(0);
        assertNull(MenuScreen.midiPlayer);
        MenuScreen.playSound(9);
        assertNotNull(MenuScreen.midiPlayer);
        // the next sound closes the player before it
        Player first = MenuScreen.midiPlayer;
        MenuScreen.playSound(9);
        assertEquals(Player.CLOSED, first.getState());
        MenuScreen.stopLastSound();
        assertFalse(MenuScreen.isSoundPlaying(9));
        // Restores the flag for later tests, since Game's fields are shared.
        Game.soundOn = true;
    }

    @Test
    public void sheetsWrapOnceIntoRowsThatFit() throws Exception
    {
        String help = Game.text(27);
        // Wrapping twice must give the same text, so an already wrapped sheet is left as it is.
        Game.loadSheet(27, Game.font, 115);
        String wrapped = Game.text(27);
        Game.loadSheet(27, Game.font, 115);
        assertEquals(wrapped, Game.text(27));
        assertTrue(wrapped.endsWith("||"));
        int rows = 0;
        // Each row ends in '|', so the trailing "||" also counts an empty final row; every row
        // must measure narrower than the wrap width.
        for ( int start = 0, end; ( end = wrapped.indexOf('|', start) ) != -1; start = end + 1 )
        {
            assertTrue(Game.font.measureWidth(wrapped.substring(start, end)) < 115);
            ++rows;
        }
        assertEquals(rows, Game.rowCount(27));
        // With 6 taken as a character width, a 460-character text must wrap into more than 460 x 6
        // / 115 = 24 rows.
        assertTrue(rows > help.length() * 6 / 115);
    }

    @Test
    public void aMissingResourceIsAnIOException() throws Exception
    {
        try
        {
            // Reaching fail() means the read returned without throwing; only an IOException
            // passes.
            Game.readResource("/data/none");
            fail();
        }
        catch ( IOException expected )
        {
        }
    }
}
