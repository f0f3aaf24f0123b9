import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into frames of one size, drawn one frame at a time; MIDP's game Sprite does the
 * cutting and the drawing.
 */
public final class Sprite extends javax.microedition.lcdui.game.Sprite
{
    public Sprite(Image image)
    {
        super(image);
    }

    public Sprite(Image image, int frameWidth, int frameHeight)
    {
        super(image, frameWidth, frameHeight);
    }

    /**
     * Leaves the sprite at this frame and position. The frame must be below the frame count, or
     * setFrame throws IndexOutOfBoundsException.
     */
    public final void drawFrame(Graphics g, int x, int y, int frame)
    {
        setFrame(frame);
        setPosition(x, y);
        paint(g);
    }
}
