import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Levels played in GameView's order of calls: the menus start them, GameWorld loads and runs
 * them frame by frame, and the menus take the result.
 */
@RunWith(HostRunner.class)
public class GameWorldTest
{
    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, GIVE_UP = 32,
            PAUSE = 64;

    @BeforeClass
    public static void loadBehindTheTitle() throws Exception
    {
        // With the game thread paused, only the tests call the menus and the world.
        HostRunner.parkAtTitle(CMIDlet.mCanvas);
    }

    private static boolean key(SplashScreen menu, int bits) throws Exception
    {
        // Sets only the keys pressed this frame; held keys stay as they were.
        Game.pressed = bits;
        return menu.handleKeys();
    }

    private static int screen(SplashScreen menu) throws Exception
    {
        return HostRunner.field(menu, "screen");
    }

    // Loads the level and leaves its name with fire.
    private static void start() throws Exception
    {
        GameWorld.init();
        // loadStep() returns true while it did work.
        while ( GameWorld.loadStep() )
        {
        }
        frame(FIRE, 0);
        assertEquals(1, GameWorld.phase);
    }

    private static boolean frame(int pressed, int held)
    {
        Game.pressed = pressed;
        Game.lastKeys = held;
        boolean playing = GameWorld.tick();
        // Drawn each frame as GameView does, so draw() runs in every phase.
        GameWorld.draw(Image.createImage(128, 160).getGraphics());
        return playing;
    }

    // Holds keys for up to the given frames; false when the level ended.
    private static boolean hold(int keys, int frames)
    {
        for ( int i = 0; i < frames; ++i )
        {
            if ( !frame(0, keys) )
            {
                return false;
            }
        }
        return true;
    }

    private static void end()
    {
        GameWorld.release();
        TileMap.unload();
    }

    // Level 1 from its start: down to the exit's row, then right into it.
    private static void walkToTheExit()
    {
        // 23 frames at a quarter tile each move at most 5.75 tiles.
        assertTrue(hold(DOWN, 23));
        // False means the level ended within the 40 frames.
        assertFalse(hold(RIGHT, 40));
        end();
    }

    private static SplashScreen firstLevelSheet() throws Exception
    {
        // As on reaching the menus with only the first level open.
        Game.mode = 4;
        Game.maxLevel = 0;
        Game.starMask = 0;
        Game.level = 0;
        SplashScreen menu = new SplashScreen();
        key(menu, FIRE);
        key(menu, FIRE);
        assertEquals(11, screen(menu));
        return menu;
    }

    @Test
    public void aCompletedLevelIsScoredAndOpensTheNextSheet() throws Exception
    {
        SplashScreen menu = firstLevelSheet();
        // False means the menus hand over to play, with mode 3 to start a level.
        assertFalse(key(menu, FIRE));
        assertEquals(3, Game.mode);
        start();
        walkToTheExit();
        assertEquals(3, Game.mode);
        // 120 s, less about 5 s walked
        assertEquals(11, Game.multiplier);
        assertEquals(0, Game.starMask);

        menu = new SplashScreen();
        // A new menu after play opens on the level complete sheet.
        assertEquals(27, screen(menu));
        assertEquals(110, Game.levelScores[0]);
        key(menu, FIRE);
        assertEquals(110, Game.bestScores[0]);
        assertEquals(1, Game.maxLevel);
        assertEquals(12, screen(menu));

        // the last level leads to the final sheet, which scrolls, and the best total
        Game.level = 15;
        Game.bestTotal = 0;
        Game.mode = 3;
        String finalText = Game.texts[79];
        // Twelve one-row lines, so the sheet has to scroll; the text is restored before leaving.
        Game.texts[79] = "";
        for ( int row = 0; row < 12; ++row )
        {
            Game.texts[79] += row + "|";
        }
        menu = new SplashScreen();
        key(menu, FIRE);
        assertEquals(29, screen(menu));
        key(menu, DOWN);
        assertEquals(1, HostRunner.field(menu, "cursor"));
        Game.texts[79] = finalText;
        key(menu, FIRE);
        assertEquals(0, screen(menu));
        assertEquals(Game.total, Game.bestTotal);
        assertTrue(Game.bestTotal >= 110);
    }

    @Test
    public void mapsNarrowerThanTheirRowStrideWithOver128BlocksDrawAndCollide() throws Exception
    {
        // 3 x 2 blocks with a shift of 2, and 130 block definitions in each layer; the bottom
        // right blocks are block 129, of tile 129 and collision value 3
        File data = new File("target/test-classes/data");
        // Written under the test classes, so readResource("/data/m9") finds it on the class path.
        data.mkdirs();
        DataOutputStream map = new DataOutputStream(new FileOutputStream(new File(data, "m9")));
        // Byte count of what follows: 3 header bytes, then two layers of 7 bytes plus 130 blocks
        // of 64 each, so 3 + 2 * (7 + 8320) = 16657.
        map.writeShort(3 + 2 * ( 7 + 130 * 64 ));
        map.write(new byte[] {3, 2, 2});
        for ( int layer = 0; layer < 2; ++layer )
        {
            map.write(new byte[] {0, 0, 0, 0, (byte) 129, (byte) 129, (byte) 130});
            // Blocks 0 to 128 are all zero; block 129 follows.
            map.write(new byte[129 * 64]);
            for ( int i = 0; i < 64; ++i )
            {
                // write() keeps the low byte, so 129 is stored as 0x81 and has to be read
                // unsigned.
                map.write(layer == 0 ? 129 : 3);
            }
        }
        map.close();
        TileMap.loadLevel(9, 0, 0);
        TileMap.scrollX = 96;
        TileMap.scrollY = 0;
        TileMap.draw(Image.createImage(128, 160).getGraphics());
        // Cell (23, 15) lies in block (2, 1), the bottom right one; cell (7, 15) lies in block (0,
        // 1).
        assertEquals(3, TileMap.collisionAt(23 << 12, 15 << 12));
        assertEquals(0, TileMap.collisionAt(7 << 12, 15 << 12));
        TileMap.unload();
    }

    @Test
    public void hazardTimeOutAndGivingUpFailTheLevel() throws Exception
    {
        firstLevelSheet();
        start();
        // right along the top to the wall, then down into the hazard
        assertTrue(hold(RIGHT, 30));
        assertFalse(hold(DOWN, 30));
        end();
        assertEquals(2, Game.mode);
        SplashScreen menu = new SplashScreen();
        assertEquals(28, screen(menu));
        key(menu, FIRE);
        assertEquals(7, screen(menu));

        Game.mode = 3;
        Game.hardMode = true;
        start();
        // 120 s halved in hard mode, at 80 ms a frame
        assertTrue(hold(0, 749));
        assertFalse(hold(0, 1));
        end();
        assertEquals(2, Game.mode);
        Game.hardMode = false;

        Game.mode = 3;
        start();
        // While paused, held keys do not move the player and the time stands.
        assertTrue(frame(PAUSE, 0));
        assertEquals(4, GameWorld.phase);
        assertTrue(hold(RIGHT, 5));
        assertTrue(frame(FIRE, 0));
        assertEquals(1, GameWorld.phase);
        assertTrue(frame(PAUSE, 0));
        assertFalse(frame(GIVE_UP, 0));
        end();
        assertEquals(2, Game.mode);
    }

    @Test
    public void customGamePlaysTheChosenValuesAndKeepsNoScore() throws Exception
    {
        Game.mode = 4;
        Game.maxLevel = 16;
        // Every level open and every star bit set.
        Game.starMask = -1;
        SplashScreen menu = new SplashScreen();
        key(menu, RIGHT);
        key(menu, RIGHT);
        assertEquals(41, screen(menu));
        // rows: level group, speed, time, map, start; a medium time on the group's second map
        key(menu, DOWN);
        key(menu, DOWN);
        key(menu, FIRE);
        key(menu, DOWN);
        key(menu, FIRE);
        key(menu, DOWN);
        // A copy, to show the custom game changed no score.
        int[] scores = (int[]) Game.levelScores.clone();
        assertFalse(key(menu, FIRE));
        assertEquals(-1, Game.level);
        assertEquals(0, Game.speedShift);
        assertEquals(2, Game.timeCut);
        assertEquals(Game.levelTable[1][6], Game.startColumn);
        start();
        // from (13, 2) down to the exit's row, then left into it
        assertTrue(hold(DOWN, 23));
        assertFalse(hold(LEFT, 40));
        end();
        assertEquals(3, Game.mode);
        // back to the first screen, which shows as 34 with levels unlocked
        menu = new SplashScreen();
        assertEquals(34, screen(menu));
        assertArrayEquals(scores, Game.levelScores);
        // Back to level 0 for the tests after this one.
        Game.level = 0;
    }

    @Test
    public void wallsStopThePlayerPickupsCountOnceAllPickupsEarnTheStar() throws Exception
    {
        firstLevelSheet();
        Game.mode = 3;
        start();
        // up and left into the corner walls
        assertTrue(hold(UP | LEFT, 20));
        // Moves of 0x400 from 0x2400 end exactly at the wall's edge, the start of cell 1.
        assertEquals(0x1000, HostRunner.field(GameWorld.class, "playerX"));
        assertEquals(0x1000, HostRunner.field(GameWorld.class, "playerY"));
        assertEquals(0, Game.hits);
        // the star at (3, 1), passed over twice
        assertTrue(hold(RIGHT, 10));
        assertTrue(hold(LEFT, 10));
        assertEquals(1, Game.hits);
        // with that one counted as the map's only pickup, the exit earns the level's star
        Field count = GameWorld.class.getDeclaredField("pickupCount");
        count.setAccessible(true);
        // Set by reflection after loading, since loadStep() counted the map's own pickups.
        count.setInt(null, 1);
        // back to the start cell, then the way to the exit
        assertTrue(hold(RIGHT, 5));
        assertTrue(hold(DOWN, 5));
        walkToTheExit();
        assertEquals(3, Game.mode);
        // Bit 0, for level 0.
        assertEquals(1, Game.starMask);
    }
}
