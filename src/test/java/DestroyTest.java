/*
 * Checks that destroying the running MIDlet stops its game thread and writes the saved record:
 * once the title shows, the store has no record, and after destroyApp it holds exactly one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The host destroys the MIDlet while it runs.
 */
@RunWith(HostRunner.class)
public class DestroyTest
{
    @Test
    public void destroyStopsTheGameThreadAndSavesTheRecord() throws Exception
    {
        GameView view = CMIDlet.mCanvas;
        HostRunner.waitFor(view, "state", 3);
        assertEquals(0, records());
        // The thread is read before destroyApp so the test can still join it afterwards.
        Field field = GameView.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(view);

        // as the host calls it
        ((CMIDlet) Game.midlet).destroyApp(true);
        // Waits at most 2 s, so a thread that never stops fails the next assertion instead of
        // hanging.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals(1, records());
    }

    private static int records() throws Exception
    {
        // With create set, a store that does not exist yet is made and counts as zero records
        // instead of failing.
        RecordStore store = RecordStore.openRecordStore("CMIDlet", true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }
}
