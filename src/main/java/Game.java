import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game
{
    public static MIDlet midlet;

    // 4 on the way into the menus, 3 to start a level and, after play, level complete, 2 level
    // failed, 0 leave the menus and end the game.
    public static int mode = 0;

    // Keys held last frame, and keys pressed this frame (bits as in GameView.keyToMask).
    public static int lastKeys = 0;

    public static int pressed = 0;

    // Level being played, -1 for a custom game; lastLevel is the level whose row was copied last.
    public static int level = 0;

    public static int lastLevel = -1;

    public static int maxLevel = 0;

    public static int total, bestTotal, hits, multiplier, starMask, flags;

    public static int[] levelScores = new int[16];

    /**
     * Written to the record as shorts, so a best score must lie in -32768 to 32767.
     */
    public static short[] bestScores = new short[16];

    public static boolean musicOn = true, soundOn = true, vibrateOn = true, hardMode = false;

    public static int language = 0;

    public static BitmapFont font;

    public static String[] texts;

    // Texts already wrapped by loadSheet()
    private static boolean[] wrapped;

    // The level now played: map, tile sheet, speed, time and start cell (see levelTable)
    public static int mapId, sheetId, speedShift, timeCut, speed, timeLimit, startColumn, startRow;

    // Map size in blocks of 8x8 tiles
    public static int mapWidth, mapHeight;

    /**
     * One row per level: map id, tile sheet id, speed shift (1 moves faster), time cut (each step
     * takes ten seconds off the time), speed, time limit (seconds), start column and row, and world
     * id (palette).
     */
    public static final int[][] levelTable =
        {
            {0, 0, 0, 0, 4, 120, 2, 2, 0},
            {0, 0, 0, 1, 4, 110, 13, 2, 0},
            {0, 0, 0, 1, 4, 100, 2, 13, 0},
            {0, 0, 1, 2, 4, 100, 13, 13, 0},
            {1, 0, 0, 0, 4, 150, 2, 2, 1},
            {1, 0, 0, 1, 4, 140, 29, 2, 1},
            {1, 0, 1, 1, 4, 130, 2, 13, 1},
            {1, 0, 1, 2, 4, 120, 29, 13, 1},
            {2, 0, 0, 0, 5, 150, 2, 2, 2},
            {2, 0, 0, 1, 5, 140, 13, 29, 2},
            {2, 0, 1, 1, 5, 130, 13, 2, 2},
            {2, 0, 1, 2, 5, 120, 2, 29, 2},
            {3, 0, 0, 0, 5, 200, 2, 2, 3},
            {3, 0, 0, 1, 5, 190, 29, 29, 3},
            {3, 0, 1, 2, 5, 180, 29, 2, 3},
            {3, 0, 1, 3, 5, 170, 2, 29, 3}
        };

    /**
     * Name of the record store; DestroyTest opens the same name to count records.
     */
    private static final String STORE = "CMIDlet";

    // Step of the loading; see update().
    private static int loadStep = 0;

    /**
     * Loads one part per call while the logo animates: the saved record, the texts of the language
     * it names, then the font. Returns false when all are loaded.
     */
    public static final boolean update() throws Exception
    {
        // The step advances on every call, so each case runs once; every call after the third
        // returns false.
        switch ( loadStep++ )
        {
        case 0:
            // This must come first: the record sets language, which picks the text file in the
            // next step.
            readScores();
            return true;
        case 1:
            String all = new String(readResource("/data/t" + language), "UTF-8");
            // one text a line; line n is text id n
            Vector lines = new Vector();
            // A last line with no '\n' after it is dropped, so the text file must end with a
            // newline.
            for ( int start = 0, end; ( end = all.indexOf('\n', start) ) != -1; start = end + 1 )
            {
                lines.addElement(all.substring(start, end));
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
            wrapped = new boolean[texts.length];
            return true;
        case 2:
            font = new BitmapFont();
            return true;
        }
        return false;
    }

    public static final String text(int id)
    {
        return texts[id];
    }

    /**
     * Wraps text id to the width once; its rows then end with '|'.
     */
    public static final void loadSheet(int id, BitmapFont font, int width)
    {
        // Only the first call's width counts; once wrapped, a text is never wrapped again,
        // whatever width is passed later.
        if ( !wrapped[id] )
        {
            texts[id] = font.wrapText(texts[id], width);
            wrapped[id] = true;
        }
    }

    public static final int rowCount(int id)
    {
        int rows = 0;
        // Counts the '|' marks; a text not yet wrapped by loadSheet() has none and gives 0.
        for ( int index = texts[id].indexOf('|'); index != -1; index = texts[id].indexOf('|', index + 1) )
        {
            ++rows;
        }
        return rows;
    }

    public static final byte[] readResource(String name) throws IOException
    {
        // The name must start with '/' to be looked up from the root of the class path, as
        // "/data/t" + language.
        InputStream in = name.getClass().getResourceAsStream(name);
        if ( in == null )
        {
            throw new IOException("Missing resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for ( int count; ( count = in.read(buffer) ) != -1; )
        {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Map layers are stored plain, one byte per entry: fills layer from buffer at offset and
     * returns the offset after it.
     */
    public static final int decodeLayer(byte[] buffer, int offset, byte[] layer)
    {
        // Throws IndexOutOfBoundsException when buffer holds fewer than layer.length bytes after
        // offset.
        System.arraycopy(buffer, offset, layer, 0, layer.length);
        return offset + layer.length;
    }

    // Clears the run, so the next one starts again from the first level.
    public static final void resetGame()
    {
        // Best scores, the best total and the options stay as they are.
        level = 0;
        maxLevel = 0;
        starMask = 0;
        flags = 0;
        for ( int i = 0; i < levelScores.length; ++i )
        {
            levelScores[i] = 0;
        }
    }

    /**
     * Writes the scores, unlocked levels and options as the one record of the store.
     */
    public static final void saveScores()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout, 113 bytes: 16 pairs of int score and short best (96 bytes), three
            // ints, four booleans and one byte. readScores() must read in the same order.
            for ( int i = 0; i < 16; ++i )
            {
                out.writeInt(levelScores[i]);
                out.writeShort(bestScores[i]);
            }
            out.writeInt(maxLevel);
            out.writeInt(bestTotal);
            out.writeInt(starMask);
            out.writeBoolean(musicOn);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrateOn);
            out.writeBoolean(hardMode);
            // Only the low 8 bits are kept and readByte() sign-extends, so languages 0 to 127 come
            // back unchanged.
            out.writeByte(language);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The store holds one record; the first record added to a store gets id 1, which
            // setRecord and getRecord use.
            if ( store.getNumRecords() == 0 )
            {
                store.addRecord(record, 0, record.length);
            }
            else
            {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch ( Exception x )
        {
            // A failed save is only printed; the values stay in memory.
            System.out.println("Save exception:" + x);
        }
    }

    // Reads back the record saveScores() writes; on the first start there is none.
    private static void readScores() throws Exception
    {
        // Opening with create set makes an empty store on the first start, and the defaults then
        // stand.
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        if ( store.getNumRecords() > 0 )
        {
            // A record shorter than the layout saveScores() writes throws EOFException out of
            // update().
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for ( int i = 0; i < 16; ++i )
            {
                levelScores[i] = in.readInt();
                bestScores[i] = in.readShort();
            }
            maxLevel = in.readInt();
            bestTotal = in.readInt();
            starMask = in.readInt();
            musicOn = in.readBoolean();
            soundOn = in.readBoolean();
            vibrateOn = in.readBoolean();
            hardMode = in.readBoolean();
            language = in.readByte();
        }
        store.closeRecordStore();
    }

    /**
     * Saves the record on the way out.
     */
    public static final void shutdown()
    {
        saveScores();
    }
}
