import javax.microedition.lcdui.Image;

/**
 * Builds an image from a paletted resource: width and height as big-endian shorts, then one
 * palette index per pixel, row by row.
 */
public final class ImageLoader
{
    public Image image;

    private final String name;

    public ImageLoader(String name)
    {
        this.name = name;
    }

    /**
     * @param palette 256 RGB entries, 3 bytes each
     */
    public final void load(byte[] palette) throws Exception
    {
        byte[] data = Game.readResource(name);
        // Big-endian with a signed first byte, so width and height must be below 32768.
        int width = ( data[0] << 8 ) | ( data[1] & 0xFF );
        int height = ( data[2] << 8 ) | ( data[3] & 0xFF );
        int[] rgb = new int[width * height];
        for ( int i = 0; i < rgb.length; ++i )
        {
            // Index times 3, so the palette needs 768 bytes to cover every index.
            int entry = ( data[4 + i] & 0xFF ) * 3;
            rgb[i] = 0xFF000000 | ( ( palette[entry] & 0xFF ) << 16 )
                    | ( ( palette[entry + 1] & 0xFF ) << 8 ) | ( palette[entry + 2] & 0xFF );
        }
        // With processAlpha false, every pixel is drawn opaque.
        image = Image.createRGBImage(rgb, width, height, false);
    }
}
