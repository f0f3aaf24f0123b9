/*
 * Routes MIDlet lifecycle calls to one shared canvas: the constructor registers the MIDlet with
 * Game and builds the canvas, start shows it, pause flags it, and destroy stops its loop and shuts
 * Game down.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class CMIDlet extends MIDlet {

    public static GameView mCanvas = null;

    public CMIDlet() {
        Game.midlet = this;
        mCanvas = new GameView();
    }

    public final void startApp() throws MIDletStateChangeException {
        mCanvas.showCanvas();
    }

    public final void pauseApp() {
        mCanvas.pause();
    }

    public final void destroyApp(boolean force) throws MIDletStateChangeException {
        mCanvas.stop();
        Game.shutdown();
    }
    
}
