import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public Image sheet;

    public byte[] glyphData;

    public int glyphHeight;

    public int lineHeight;

    /**
     * A missing or bad resource is swallowed, leaving the fields null or zero; later drawing calls
     * then fail on them.
     */
    public BitmapFont()
    {
        try
        {
            // glyph atlas
            sheet = Image.createImage("/data/fg");
            // glyph metrics (4 bytes per char: source x, source y, width, advance)
            glyphData = Game.readResource("/data/fd");
            // glyph cell height
            glyphHeight = glyphData[0];
            // the spacing between lines
            lineHeight = glyphData[0] - 2;
        }
        catch ( IOException ioexception )
        {
        }
        catch ( IllegalArgumentException illegalArgumentException )
        {
        }
    }

    /**
     * Gets the advance width of the specified character
     * @param index The character index
     * @return The character width
     */
    public final int glyphWidth(int index)
    {
        // Only the low byte of the character is used, so characters above 255 alias to lower
        // glyphs.
        return glyphData[1 + ( ( index & 0xFF ) << 2 ) + 3];
    }

    public final int drawGlyph(Graphics graphics, int index, int posX, int posY)
    {
        int glyphIndex = 1 + ( ( index & 0xFF ) << 2 );
        // Glyphs of zero width, such as a space, draw nothing but still advance.
        if ( glyphData[glyphIndex + 2] > 0 )
        {
            graphics.setClip(posX, posY, glyphData[glyphIndex + 2], glyphHeight);
            graphics.drawImage(sheet, posX - ( glyphData[glyphIndex] & 0xFF ),
                    posY - ( glyphData[glyphIndex + 1] & 0xFF ), Graphics.LEFT | Graphics.TOP);
        }
        return posX + glyphData[glyphIndex + 3];
    }

    public final int drawString(Graphics graphics, String string, int posX, int posY)
    {
        for ( int index = 0, length = string.length(); index < length; ++index )
        {
            int glyphIndex = 1 + ( ( string.charAt(index) & 0xFF ) << 2 );
            if ( glyphData[glyphIndex + 2] > 0 )
            {
                graphics.setClip(posX, posY, glyphData[glyphIndex + 2], glyphHeight);
                graphics.drawImage(sheet, posX - ( glyphData[glyphIndex] & 0xFF ), posY
                        - ( glyphData[glyphIndex + 1] & 0xFF ), Graphics.LEFT | Graphics.TOP);
            }
            posX += glyphData[glyphIndex + 3];
        }
        return posX;
    }

    /**
     * Draw the string represented by the specified string resource ID
     * @param graphics The graphics context to use
     * @param resourceId The resource ID
     * @param posX The x-coordinate to position the glyph
     * @param posY The y-coordinate to position the glyph
     * @return The new x-position of the next glyph following this string
     */
    public final int drawStringId(Graphics graphics, int resourceId, int posX, int posY)
    {
        String string = Game.text(resourceId);
        if ( string != null )
        {
            return drawString(graphics, string, posX, posY);
        }
        return posX;
    }

    public final int drawAligned(Graphics graphics, String string, int posX, int posY,
            int alignment)
    {
        // Only the low two bits select alignment: 2 right-aligns, HCENTER (1) centres, anything
        // else draws nothing and returns posX.
        switch ( alignment & 0x3 )
        {
        case 2: // right aligned
            return drawString(graphics, string, posX - measureWidth(string), posY);
        case Graphics.HCENTER:
            return drawString(graphics, string, posX - ( measureWidth(string) >> 1 ), posY);
        }
        return posX;
    }

    public final int drawAlignedId(Graphics graphics, int resourceStringId, int positionX,
            int positionY, int alignment)
    {
        String string = Game.text(resourceStringId);
        if ( string != null )
        {
            return drawAligned(graphics, string, positionX, positionY, alignment);
        }
        return positionX;
    }

    public final boolean drawMarqueeId(Graphics graphics, int resourceId, int x, int y, int index,
            int w)
    {
        String string = Game.text(resourceId);
        if ( string != null )
        {
            return drawMarquee(graphics, string, x, y, index, w);
        }
        return false;
    }

    public final boolean drawMarquee(Graphics graphics, String string, int xOffset, int yOffset,
            int charIndex, int width)
    {
        int xLimit = xOffset + width;
        // The string is prefixed with one space more than fits across the width, so the text
        // scrolls in from the right as charIndex rises.
        width = 1 + ( width / glyphWidth(' ') );
        for ( int padIndex = 0; padIndex < width; ++padIndex )
        {
            string = " " + string;
        }
        // Returns false once the scroll has passed every character, telling the caller the marquee
        // is done.
        if ( charIndex == string.length() )
        {
            return false;
        }
        int length = string.length();
        for ( int index = charIndex; index < length; ++index )
        {
            int ch = string.charAt(index);
            int glyphIndex = 1 + ( ( ch & 0xFF ) << 2 );
            // Drawing stops once the pen is past the right limit; true means text still remains.
            if ( xOffset > xLimit )
            {
                return true;
            }
            if ( glyphData[glyphIndex + 2] > 0 )
            {
                graphics.setClip(xOffset, yOffset, glyphData[glyphIndex + 2], glyphHeight);
                graphics.drawImage(sheet, ( xOffset - ( glyphData[glyphIndex] & 0xFF ) ),
                        ( yOffset - ( glyphData[glyphIndex + 1] & 0xFF ) ),
                        Graphics.LEFT | Graphics.TOP);
            }
            xOffset += glyphData[glyphIndex + 3];
        }
        return true;
    }

    public final int drawWrappedId(Graphics graphics, int resourceId, int posX, int posY,
            int lineStartIndex, int maxLines)
    {
        return drawLines(graphics, Game.text(resourceId), posX, posY, lineStartIndex, maxLines);
    }

    /**
     * Lines end with '|', and text after the last '|' is never drawn; the x argument is ignored,
     * as each line is centred on x 64.
     */
    public final int drawLines(Graphics graphics, String value, int posX, int posY,
            int startLineIndex, int maxLines)
    {
        int lastIndex = 0;
        int lastCount = 0;
        int currentLine = 0;

        for ( int currentIndex = 0; currentIndex < value.length(); ++currentIndex )
        {
            char currentChar;

            // On a separator the previous separator position becomes the line start; the first
            // line therefore begins at index 0.
            if ( ( currentChar = value.charAt(currentIndex) ) == '|' )
            {
                lastIndex = lastCount;
                lastCount = currentIndex;
            }

            // make sure this is a new valid string
            if ( lastIndex == lastCount )
            {
                continue;
            }

            // Only lines startLineIndex to startLineIndex + maxLines - 1 are drawn, each
            // lineHeight + 1 below the last.
            if ( currentLine >= startLineIndex && currentLine < ( startLineIndex + maxLines ) )
            {
                drawAligned(graphics, value.substring(lastIndex, lastCount), 64, posY,
                        Graphics.HCENTER);
                posY += lineHeight + 1;
            }

            // Resetting start to end marks this line as consumed, so it is drawn once.
            lastIndex = lastCount;
            ++currentLine;
        }
        return posY;
    }

    /**
     * Measure the width of the specified string
     * @param value The input string
     * @return The string's width
     */
    public final int measureWidth(String value)
    {
        int length = 0;
        for ( int i = 0, n = value.length(); i < n; ++i )
        {
            int glyphIndex = 1 + ( ( value.charAt(i) & 0xFF ) << 2 );
            length += glyphData[glyphIndex + 3];
        }
        return length;
    }

    /**
     * Measure the width of a substring of the specified string
     * @param value The input string
     * @param index The start index of the substring
     * @param length The length of the substring
     * @return The substring's width
     */
    public final int measureSubstring(String value, int index, int length)
    {
        return measureWidth(value.substring(index, index + length));
    }

    public final String wrapText(String string, int width)
    {
        StringBuffer buffer = new StringBuffer(string);
        // The added '|' ends the last line, so the loop has a terminator to stop at.
        buffer.append('|'); // append a line terminator to end the line list
        int endIndex = 0;
        int wordEndIndex = 0;
        for ( int index = 0; index < buffer.length(); index = endIndex )
        {
            while ( true )
            {
                if ( wordEndIndex < buffer.length() && buffer.charAt(wordEndIndex) != ' ' )
                {
                    // An explicit '|' ends the line only if the text before it fits; otherwise it
                    // is treated like a space.
                    if ( buffer.charAt(wordEndIndex) == '|'
                            && measureSubstring(buffer.toString(), index, wordEndIndex - index) < width )
                    {
                        endIndex = wordEndIndex;
                        break;
                    }
                }
                else
                {
                    // check if the line exceeds the maximum width or the text has ended
                    if ( measureSubstring(buffer.toString(), index, wordEndIndex - index) >= width
                            || wordEndIndex >= buffer.length() )
                    {
                        // add a line terminator to the previous word's end index; a word with no
                        // earlier space on its line ends the line whole
                        if ( endIndex == index )
                        {
                            endIndex = Math.min(wordEndIndex, buffer.length() - 1);
                        }
                        buffer.setCharAt(endIndex, '|');
                        break;
                    }
                    endIndex = wordEndIndex;
                }
                ++wordEndIndex;
            }
            // The next line starts just after the '|' just placed.
            ++endIndex;
            wordEndIndex = endIndex;
        }
        // add the line list terminator
        buffer.append('|');
        return buffer.toString();
    }

}
