import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    private static byte[] blockMap;

    private static byte[] blockPixels;

    private static byte[] collisionMap;

    private static byte[] collisionPixels;

    private static short[] tileX = null;

    private static short[] tileY = null;

    private static Image tiles;

    private static final int TILE_SIZE = 12;

    public static int scrollX = 0;

    public static int scrollY = 0;

    private static int flashCounter = 1000;

    public static final void loadLevel(int mapId, int sheetId, int paletteId) throws Exception
    {
        byte[] palData = new byte[768];
        InputStream palInputStream = palData.getClass().getResourceAsStream("/data/p" + paletteId);
        DataInputStream palDataInputStream = new DataInputStream(palInputStream);
        palDataInputStream.readFully(palData);
        palDataInputStream.close();
        // load the tile sheet
        ImageLoader spriteLoader = new ImageLoader("/data/at" + sheetId);
        spriteLoader.load(palData);
        tiles = spriteLoader.image;
        InputStream mapInputStream = tiles.getClass().getResourceAsStream("/data/m" + mapId);
        DataInputStream mapDataInputStream = new DataInputStream(mapInputStream);
        // The map resource starts with a big-endian short holding the byte count of the rest.
        short mapSize = mapDataInputStream.readShort();
        byte[] mapBuffer = new byte[mapSize];
        mapDataInputStream.readFully(mapBuffer);
        mapDataInputStream.close();
        int offset = 0;
        // Header bytes are width, height and shift, in blocks of 8x8 tiles; each grid holds its rows
        // one after the other, width blocks to a row, so the shift byte is skipped.
        Game.mapWidth = mapBuffer[offset++];
        Game.mapHeight = mapBuffer[offset++];
        offset++;
        blockMap = new byte[Game.mapWidth * Game.mapHeight];
        // decode the background layer's block grid
        offset = Game.decodeLayer(mapBuffer, offset, blockMap);
        // read the background block count; each block holds 8x8 tile ids
        int bgBlockCount = (mapBuffer[offset++] & 0xFF);
        blockPixels = new byte[bgBlockCount * 8 * 8];
        // decode the background block definitions
        offset = Game.decodeLayer(mapBuffer, offset, blockPixels);
        collisionMap = new byte[Game.mapWidth * Game.mapHeight];
        // decode the collision layer's block grid
        offset = Game.decodeLayer(mapBuffer, offset, collisionMap);
        // read the collision block count; each block holds 8x8 collision values
        int collisionBlockCount = (mapBuffer[offset++] & 0xFF);
        collisionPixels = new byte[collisionBlockCount * 8 * 8];
        // decode the collision block definitions
        Game.decodeLayer(mapBuffer, offset, collisionPixels);
        // Tile ids count left to right, then top to bottom, in 12-pixel cells; a 48x24 sheet gives
        // ids 0..3 on the first row and 4..7 on the second.
        int tilesPerRow = tiles.getWidth() / TILE_SIZE;
        int tilesPerColumn = tiles.getHeight() / TILE_SIZE;
        if ( tilesPerRow <= 0 || tilesPerColumn <= 0 )
        {
            throw new IllegalArgumentException("Bad dimensions");
        }
        
        int totalTiles = tilesPerRow * tilesPerColumn;
        tileX = new short[totalTiles];
        tileY = new short[totalTiles];
        
        int tileIndex = 0;
        for ( int row = 0; row < tilesPerColumn; ++row )
        {
            for ( int col = 0; col < tilesPerRow; ++col )
            {
                tileX[tileIndex] = (short) ( col * TILE_SIZE );
                tileY[tileIndex] = (short) ( row * TILE_SIZE );
                ++tileIndex;
            }
        }
    }

    public static final void draw(Graphics g)
    {
        // Scroll is in pixels; negative scroll is clamped to the first tile, so the map starts
        // below or right of the screen edge.
        int baseX = scrollX / TILE_SIZE;
        int baseY = scrollY / TILE_SIZE;
        if ( baseX < 0 )
        {
            baseX = 0;
        }
        if ( baseY < 0 )
        {
            baseY = 0;
        }
        int startX = baseX * TILE_SIZE - scrollX;
        int startY = baseY * TILE_SIZE - scrollY;
        int row = baseY;
        for ( int screenY = startY; screenY < 160; screenY += TILE_SIZE )
        {
            // Block index is column block plus row block times the map width; with width 16,
            // tile (10, 17) is block 1 + 2 * 16 = 33.
            int blockRow = ( baseX >> 3 ) + ( row >> 3 ) * Game.mapWidth;
            // Each block definition spans 64 bytes, so the block id (0..255) times 64 is its
            // first byte.
            int blockBase = ( ( blockMap[blockRow] & 0xFF ) << 6 );
            int pixelRow = row & 0x7;
            int col = baseX;
            for ( int screenX = startX; screenX < 128; screenX += TILE_SIZE )
            {
                int pixelCol = col & 0x7;
                int tileId = blockPixels[blockBase + pixelCol + ( pixelRow << 3 )] & 0xFF;
                // tiles 68..73 show their alternate frame during half of the flash cycle
                if ( flashCounter >= 500 && tileId >= 68 && tileId <= 73 )
                {
                    // The alternate frames sit 49 ids later, at 117..122, and the sheet must hold
                    // them.
                    tileId += 49;
                }
                g.setClip(screenX, screenY, TILE_SIZE, TILE_SIZE);
                // The clip shows one cell, and the sheet is offset so that cell lands at the
                // screen position.
                g.drawImage(tiles, (screenX - tileX[tileId]), (screenY - tileY[tileId]),
                        Graphics.LEFT | Graphics.TOP);
                if ( pixelCol == 7 && screenX + TILE_SIZE < 128 )
                {
                    // Crossing the right edge of a block moves to the next block in the same block
                    // row, when another cell follows on the screen; at the map's right edge there
                    // is none.
                    blockBase = ( ( blockMap[++blockRow] & 0xFF ) << 6 );
                }
                ++col;
            }
            ++row;
        }
        // The counter drops 80 per frame and wraps by adding 920, so it cycles within 1..1000 and
        // spends about half its frames at 500 or more.
        if ( flashCounter > 80 )
        {
            flashCounter -= 80;
        }
        else
        {
            flashCounter = flashCounter + 920;
        }
    }

    /**
     * Returns the collision value at the specified fixed-point position
     * @param px The x-coordinate (12 fractional bits)
     * @param py The y-coordinate (12 fractional bits)
     * @return The collision value, 1 outside the map
     */
    public static final int collisionAt(int px, int py)
    {
        // Dropping the 12 fractional bits gives whole tile coordinates; with a tile cell of one
        // unit, 0x5800 is tile 5.
        px >>= 12;
        py >>= 12;
        if ( px < 0 || px >= Game.mapWidth << 3 )
        {
            return 1;
        }
        if ( py < 0 || py >= Game.mapHeight << 3 )
        {
            return 1;
        }
        int blockIndex = ( px >> 3 ) + ( py >> 3 ) * Game.mapWidth;
        int blockId = collisionMap[blockIndex] & 0xFF;

        return collisionPixels[( blockId << 6 ) + ( px & 0x7 ) + ( ( py & 0x7 ) << 3 )];
    }


    public static final void unload()
    {
        blockMap = null;
        blockPixels = null;
        collisionMap = null;
        collisionPixels = null;
        tiles = null;
        tileX = null;
        tileY = null;
       
        // All level arrays and the sheet are dropped first so the collection can reclaim them.
        System.gc();
    }
}
