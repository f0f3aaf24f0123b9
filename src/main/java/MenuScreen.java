/*
 * Plays sounds as MIDI resources through one shared Player and vibrates first, using a per-id
 * table of lengths. playSound() replaces any current player. stopSound() and stopLastSound() halt
 * it, and isSoundPlaying() reads its state. All of them share the static player and stream fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MenuScreen {

    public static final void playSound(int sound) {
        if (sound == -1) {
            return;
        }
        // The table is read outside the try, so ids must be 0..12 while vibration is on. Id 11
        // vibrates only in hard mode. Vibration happens even when the sound itself is skipped
        // below.
        if (Game.vibrateOn && vibrateDurations[sound] != 0 && !(sound == 11 && !Game.hardMode)) {
            Display.getDisplay(Game.midlet).vibrate(vibrateDurations[sound]);
        }
        // Id 0 also needs soundOn, and every id needs musicOn.
        if ((sound == 0) && !Game.soundOn) {
            return;
        }
        if (!Game.musicOn) {
            return;
        }
        try {
            // Only one player exists: the previous one and its stream are closed before /data/s<id>
            // is opened. Failures give no sound.
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
                midiStream.close();
            }
            midiStream = vibrateDurations.getClass().getResourceAsStream("/data/s" + sound);
            midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
            midiPlayer.prefetch();
            midiPlayer.start();
        } catch (Exception x) {
        }
    }

    public static final void stopLastSound() {
        if (lastSound != -1) {
            stopSound(lastSound);
        }
    }

    /**
     * Stops the single player whatever id is passed, except -1. The player stays allocated and is
     * closed on the next playSound().
     */
    public static final void stopSound(int sound) {
        if (sound == -1) {
            return;
        }

        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
            }
        } catch (Exception x) {
        }
    }

    public static final boolean isSoundPlaying(int sound) {
        if (sound == -1) {
            return false;
        }

        try {
            // Gives true for any state other than PREFETCHED, for example STARTED. A null player
            // throws inside the try, so the method returns false.
            return midiPlayer.getState() != Player.PREFETCHED;
        } catch (Exception x) {
            System.out.println("Sound stop (" + sound + ") exception:" + x);
        }

        return false;
    }
    private static int lastSound;
    // Vibration length per sound id (0 = none)
    private static final short[] vibrateDurations =
            {
                0, 0, 0, 400, 200, 300, 0, 0, 0, 500, 100, 2000, 100
            };
    // Player of the sound now playing, and the stream it plays
    public static Player midiPlayer;
    private static InputStream midiStream;
}//end final class MenuScreen
