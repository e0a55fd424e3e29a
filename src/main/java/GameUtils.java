/*
 * Static helpers used across the game: random numbers from one shared Random, CRLF-separated UTF-8
 * text reading, PNG loading from resources, squared distance and wrapped text drawing. The Random
 * is the only state they share, so the helpers can be called in any order.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils
{
	static Random random = new Random();
	
    /**
     * Counts the lines in a first pass and fills them in a second. Each CRLF ends a line, and a
     * last byte other than LF ends one final unterminated line; for example, the bytes a, CR, LF,
     * b give two lines. An exception is printed, and the result may then be null or only partly
     * filled.
     */
    static String[] readLines(InputStream istream)
    {
        String strings[] = null;
        try {
            int i = 0;
            // The whole stream is taken in one read, into a buffer sized by available().
            byte buffer[] = new byte[istream.available()];
            istream.read(buffer);
            for(int pos = 0; pos < buffer.length; pos++)
            {
                if(buffer[pos] == 13 && buffer[pos + 1] == 10)
                {
                    i++;
                } else
                if(pos == buffer.length - 1 && buffer[pos] != 10)
                {
                    i++;
                }
            }

            strings = new String[i];
            char chars[][] = new char[i][];
            int start = 0;
            int line = 0;
            for(int pos = 0; pos < buffer.length; pos++)
            {
                if(buffer[pos] == 13 && buffer[pos + 1] == 10)
                {
                    // the first line skips a 3-byte UTF-8 BOM
                    if(line == 0)
                    {
                        strings[line] = new String(buffer, 3, pos - start - 3, "UTF-8");
                    } else
                    {
                        strings[line] = new String(buffer, start, pos - start, "UTF-8");
                    }
                    chars[line] = strings[line].toCharArray();
                    start = pos + 2;
                    line++;
                    // This step and the loop's own increment together step past the LF, so the
                    // scan goes on at the next line's first byte.
                    pos++;
                }
                if(pos == buffer.length - 1 && buffer[pos] != 10)
                {
                    // A last line without CRLF runs from start through the final byte, which is
                    // why 1 is added.
                    strings[line] = new String(buffer, start, (pos - start) + 1, "UTF-8");
                }
            }

        }
        catch(Exception e) {
            System.out.println("readTxtSS error " + e.toString());
        }
        return strings;
    }

    final static Image loadImage(String filename)
    {
        try {
            // loadImage("a") reads /a.png from the resources, and any failure returns null.
            return Image.createImage("/" + filename + ".png");
        }
        catch(Exception e) {
            e.printStackTrace();
            System.out.println("str = " + filename + " init error");
        }
        return null;
    }

    /**
     * Leaves out the square root, so (0,0) to (3,4) gives 25.
     */
    static float distanceSquared(float x1, float y1, float x2, float y2)
    {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    static int randomInt(int max)
    {
        return random.nextInt(max);
    }

    /**
     * Returns min up to max - 1, so randomRange(2, 5) gives 2, 3 or 4. max must be above min,
     * because nextInt throws on a bound of zero or less.
     */
    static int randomRange(int min, int max) {
    	return random.nextInt(max - min) + min;
    }

    /**
     * Each character moves right by the same width, measured from one wide glyph. A line wraps
     * when the next character would pass 170 pixels, and the wrapped character starts again at x.
     * With a width of 12, the 15th character wraps, because 168 + 12 > 170.
     */
    static void drawWrapped(Graphics g, String text, int x, int y, int anchor)
    {
        int length = text.length();
        int drawWidth = 0;
        int charWidth = g.getFont().charWidth('\u6211');
        int lineHeight = g.getFont().getHeight();
        int lineIndex = 0;
        for(int i = 0; i < length; i++)
        {
            if(drawWidth + charWidth <= 170)
            {
                g.drawChar(text.charAt(i), x + drawWidth, y + lineIndex * lineHeight, 0);
                drawWidth += charWidth;
            } else
            {
                lineIndex++;
                g.drawChar(text.charAt(i), x, y + lineIndex * lineHeight, 0);
                drawWidth = charWidth;
            }
        }

    }
}
