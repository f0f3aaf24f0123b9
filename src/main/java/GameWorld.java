import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
    // 0 the level's name is shown, 1 playing, 4 paused
    public static int phase = 0;

    public static int nextScene = -1;

    public static boolean ready = false;

    // Palette of the level's world
    public static int worldId = 0;

    // Top left corner of the player's square, in collision units (tile units, 12 fractional bits)
    private static int playerX;

    private static int playerY;

    // The player is a square of half a tile, 6 pixels.
    private static final int PLAYER_SIZE = 0x800;

    /**
     * Milliseconds; only frames of phase 1 take from it.
     */
    private static int timeLeft;

    // One entry per map cell: the pickup there has been counted.
    private static boolean[] taken;

    private static int pickupCount;

    public static final void init()
    {
        // A custom game set its own values and lastLevel -1, so it keeps them.
        if ( Game.level != Game.lastLevel )
        {
            int[] row = Game.levelTable[Game.level];
            Game.mapId = row[0];
            Game.sheetId = row[1];
            Game.speedShift = row[2];
            Game.timeCut = row[3];
            Game.speed = row[4];
            Game.timeLimit = row[5];
            Game.startColumn = row[6];
            Game.startRow = row[7];
            worldId = row[8];
            Game.lastLevel = Game.level;
        }
        // Reset on every start, retries included; a retry of the same level keeps the row copied
        // before.
        Game.hits = 0;
        Game.multiplier = 0;
        phase = 0;
        nextScene = -1;
        ready = false;
    }

    public static final boolean loadStep() throws Exception
    {
        // Loading is done in one call: the first call loads and returns true, the next ones return
        // false until release().
        if ( ready )
        {
            return false;
        }
        TileMap.loadLevel(Game.mapId, Game.sheetId, worldId);
        // The player starts centred in the start cell.
        playerX = ( Game.startColumn << 12 ) + ( ( 0x1000 - PLAYER_SIZE ) >> 1 );
        playerY = ( Game.startRow << 12 ) + ( ( 0x1000 - PLAYER_SIZE ) >> 1 );
        int width = Game.mapWidth << 3;
        // One flag per cell, indexed column + row * width, as in touched().
        taken = new boolean[width * ( Game.mapHeight << 3 )];
        pickupCount = 0;
        for ( int cell = 0; cell < taken.length; ++cell )
        {
            if ( TileMap.collisionAt(( cell % width ) << 12, ( cell / width ) << 12) == 2 )
            {
                ++pickupCount;
            }
        }
        // The time cut takes ten seconds off per step; hard mode halves the time.
        timeLeft = ( Game.timeLimit - Game.timeCut * 10 ) * 1000;
        if ( Game.hardMode )
        {
            timeLeft >>= 1;
        }
        ready = true;
        return true;
    }

    /**
     * One 80 ms frame. Returns false when the level ends, with Game.mode 3 when it is completed
     * and 2 when it is failed.
     */
    public static final boolean tick()
    {
        switch ( phase )
        {
        case 0:
            if ( ( Game.pressed & 16 ) != 0 )
            {
                phase = 1;
            }
            break;
        case 1:
            if ( ( Game.pressed & 64 ) != 0 )
            {
                phase = 4;
                break;
            }
            // Units of 1/4096 tile per frame: speed 4 with shift 0 is 0x400, a quarter tile or 3
            // pixels.
            int speed = Game.speed << ( 8 + Game.speedShift );
            int dx = 0, dy = 0;
            if ( ( Game.lastKeys & 1 ) != 0 )
            {
                dy = -speed;
            }
            // Down wins over up and right over left when both are held, as the later assignment
            // stands.
            if ( ( Game.lastKeys & 2 ) != 0 )
            {
                dy = speed;
            }
            if ( ( Game.lastKeys & 4 ) != 0 )
            {
                dx = -speed;
            }
            if ( ( Game.lastKeys & 8 ) != 0 )
            {
                dx = speed;
            }
            // Each axis moves on its own, so a wall on one side still lets the player slide along
            // it.
            if ( ( touched(playerX + dx, playerY, false) & ( 1 << 1 ) ) == 0 )
            {
                playerX += dx;
            }
            if ( ( touched(playerX, playerY + dy, false) & ( 1 << 1 ) ) == 0 )
            {
                playerY += dy;
            }
            int values = touched(playerX, playerY, true);
            timeLeft -= 80;
            // Value 3 fails the level and value 4 completes it. The hazard is checked first, and
            // both before the time, so reaching the exit on the last frame still completes.
            if ( ( values & ( 1 << 3 ) ) != 0 )
            {
                return end(false);
            }
            if ( ( values & ( 1 << 4 ) ) != 0 )
            {
                return end(true);
            }
            if ( timeLeft <= 0 )
            {
                return end(false);
            }
            break;
        case 4:
            if ( ( Game.pressed & 16 ) != 0 )
            {
                phase = 1;
            }
            else if ( ( Game.pressed & 32 ) != 0 )
            {
                return end(false);
            }
            break;
        }
        return true;
    }

    /**
     * Returns bit 1 << value for each collision value under the corners of the player's square at
     * x, y. With take set, each pickup cell under it counts once into Game.hits.
     */
    private static int touched(int x, int y, boolean take)
    {
        int values = 0;
        for ( int corner = 0; corner < 4; ++corner )
        {
            // PLAYER_SIZE - 1 keeps the far corners inside the square: a left edge of 0x1000 gives
            // a right corner of 0x17FF, still cell 1.
            int cornerX = x + ( corner & 1 ) * ( PLAYER_SIZE - 1 );
            int cornerY = y + ( corner >> 1 ) * ( PLAYER_SIZE - 1 );
            int value = TileMap.collisionAt(cornerX, cornerY);
            values |= 1 << value;
            if ( take && value == 2 )
            {
                int cell = ( cornerX >> 12 ) + ( cornerY >> 12 ) * ( Game.mapWidth << 3 );
                if ( !taken[cell] )
                {
                    taken[cell] = true;
                    Game.hits++;
                    MenuScreen.playSound(12);
                }
            }
        }
        return values;
    }

    private static int secondsLeft()
    {
        // Rounds up, so 1 ms left shows 1 second; 0 or less shows 0.
        return ( timeLeft + 999 ) / 1000;
    }

    private static boolean end(boolean completed)
    {
        if ( completed )
        {
            Game.mode = 3;
            // Whole tens of seconds left: 115 s gives 11.
            Game.multiplier = secondsLeft() / 10;
            // Every pickup taken earns the level's star; a custom game has no level to mark.
            if ( Game.hits == pickupCount && Game.level != -1 )
            {
                // Bit n for level n; all 16 levels fit the int.
                Game.starMask |= 1 << Game.level;
            }
            MenuScreen.playSound(9);
        }
        else
        {
            Game.mode = 2;
            MenuScreen.playSound(11);
        }
        return false;
    }

    public static final void draw(Graphics g)
    {
        // The view follows the player and stays inside the map.
        int x = ( playerX * 12 ) >> 12;
        int y = ( playerY * 12 ) >> 12;
        int size = ( PLAYER_SIZE * 12 ) >> 12;
        // Keeps the square's centre mid-screen on the 128x160 view; a block is 96 pixels. The
        // outer max keeps a map narrower than the screen at 0.
        TileMap.scrollX = Math.max(0, Math.min(x + ( size >> 1 ) - 64, Game.mapWidth * 96 - 128));
        TileMap.scrollY = Math.max(0, Math.min(y + ( size >> 1 ) - 80, Game.mapHeight * 96 - 160));
        TileMap.draw(g);
        g.setClip(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.fillRect(x - TileMap.scrollX, y - TileMap.scrollY, size, size);
        Game.font.drawString(g, Game.text(99) + " " + Game.hits, 2, 0);
        Game.font.drawAligned(g, "" + secondsLeft(), 126, 0, 2);
        if ( phase == 0 )
        {
            // Level names are texts 47 to 62; a custom game, level -1, shows text 46.
            Game.font.drawAlignedId(g, 47 + Game.level, 64, 60, Graphics.HCENTER);
        }
        // Fire starts the level, and resumes it when paused.
        if ( phase == 0 || phase == 4 )
        {
            Game.font.drawAlignedId(g, 11, 64, 80, Graphics.HCENTER);
        }
    }

    public static final void release()
    {
        ready = false;
        // With ready false, the next loadStep() loads again.
        taken = null;
    }
}
