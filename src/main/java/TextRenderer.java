/*
 * Draws text inside a rectangular box on a J2ME Graphics. The constructors, setText and setLines
 * break strings into a grid with one cell per width of "N". draw paints that grid either in place
 * or scrolling up one pixel per call, wrapping back around. Separately, setMarkedText,
 * drawRevealed and advance page through color-tagged text two lines at a time, and drawRevealed
 * returns true once the last character has been laid out. drawColorString draws the same markup
 * without paging; both read GameCanvas.gameState, BattleController.getMode() and
 * PurchaseScreen.showMenu to pick how tags are handled.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    /**
     * Every row has the same column count when built from one width, which draw relies on by
     * reading lines[0].length for all rows.
     */
    private char[][] lines = null;

    private int mode = 0;
    private int x = 0, y = 0, width = 0, height = 0;

    /**
     * revealed counts two-line pages moved past by advance; drawRevealed paints lines starting at
     * 2 * revealed.
     */
    private int reserved = 0, revealed = 0, color = 0;

    /**
     * Set as a side effect of every wrapText call and used by draw as the grid cell size.
     */
    private int glyphWidth = 0, lineHeight = 0;

    /**
     * Pixels the SCROLL rows are shifted up; it goes negative after a wrap so the text re-enters
     * from below.
     */
    private int scrollOffset = 0;

    /** Trang thai
     * finished: <code>true</code> khi drawRevealed da in het tat ca ky tu cua markedText
     */
    boolean finished = false;

    /**
     * Shared by all instances and by the static drawColorString, so measurements match between
     * them.
     */
    private static javax.microedition.lcdui.Font font = Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
        javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);

    /**
     * Must be set through setMarkedText before drawRevealed, which calls toCharArray on it;
     * setText and setLines leave it alone.
     */
    private String markedText = null;

    public TextRenderer(final int mode, final String text, final int x, final int y, final int width, final int height,
                        final int color)
    {
        this.color = color;

        this.mode = mode;
        // Uses the width parameter because this.width is assigned only below.
        lines = wrapText(text, width);

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        font.getHeight();
    }

    public TextRenderer(final int mode, final String[] lines, final int x, final int y, final int width, final int height,
                        final int color)
    {
        this.color = color;

        // The mode is always SCROLL and the box is always at 30, 65 with width 180, whatever the
        // arguments say; only height and color come from them.
        this.mode = SCROLL;
        this.lines = wrapLines(lines, 180);

        this.x = 30;
        this.y = 65;
        this.width = 180;
        this.height = height;

        font.getHeight();
    }

    final void setText(final String text)
    {
        // Rewraps with the stored width and restarts scrolling and paging so the new text shows
        // from its top.
        lines = wrapText(text, width);

        scrollOffset = revealed = 0;
        finished = false;
    }

    final void setLines(final String[] lines)
    {
        this.lines = wrapLines(lines, width);

        scrollOffset = revealed = 0;
        finished = false;
    }

    private char[][] wrapLines(final String[] lines, final int width)
    {
        // Each string is wrapped on its own, so every entry starts a new row with its last row
        // padded with spaces; the rows are then joined in order. With 30 columns, lengths 45 and
        // 10 give 2 and 1 rows, 3 in total.
        final char[][][] text = new char[lines.length][][];

        char[][] charText = null;
        for (int i = 0; i < lines.length; i++)
        {
            text[i] = wrapText(lines[i], width);
        }

        // A first pass only counts rows so the result array can be sized exactly.
        int totalLine = 0;
        for (int i = 0; i < lines.length; i++)
        {
            totalLine += text[i].length;
        }

        charText = new char[totalLine][];

        int l = 0;
        for (int i = 0; i < text.length; i++)
        {
            for (int j = 0; j < text[i].length; j++)
            {
                charText[l] = text[i][j];
                l++;
            }
        }

        return charText;
    }

    final void setMarkedText(final String markedText)
    {
        this.markedText = markedText;
        finished = false;
        revealed = 0;
        scrollOffset = 0;
    }

    private char[][] wrapText(final String text, final int width)
    {
        char[][] characters = null;

        // chuoi mau de do do rong mot o chu
        glyphWidth = font.stringWidth("N");
        lineHeight = font.getHeight();

        // The font is treated as fixed width. A width narrower than one glyph gives 0 columns, and
        // the modulo below then throws ArithmeticException.
        final int cols = width / glyphWidth;

        int rows = 0;
        // Rounds up. For example, 30 columns and 65 characters give 65 % 30 = 5, so rows = 2 + 1 =
        // 3; empty text gives 0 rows.
        if (0 == (text.length() % cols))
        {
            rows = (text.length()) / cols;
        }
        else
        {
            rows = (text.length()) / cols + 1;
        }

        characters = new char[rows][cols];

        // Characters are cut at the column count, in the middle of a word if needed.
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                // Cells past the end of the text become spaces, which draw skips as blank.
                if (i * cols + j < text.length())
                {
                    characters[i][j] = text.charAt(i * cols + j);
                }
                else
                {
                    characters[i][j] = ' ';
                }
            }
        }

        return characters;
    }

    final void draw(final Graphics g)
    {
        // The clip keeps painting inside the box.
        g.setClip(x, y, width, height);
        g.setColor(color);

        switch (mode)
        {
            case STATIC:
            { // luon in ra het tat ca chu cua dong tho'i
                for (int i = 0; i < lines.length; i++)
                {
                    // lines[0] is read only inside the outer loop, so zero rows draw nothing
                    // without indexing row 0.
                    for (int j = 0; j < lines[0].length; j++)
                    {
                        if (' ' != lines[i][j])
                        {
                            g.drawChar(lines[i][j], x + j * glyphWidth, y + i * lineHeight,
                                       0);
                        }
                    }
                }

                break;
            }
            case SCROLL:
            { // cuon chu len tren man hinh
                // Scrolls only when more rows exist than fit. For example, height 48 with
                // lineHeight 12 fits 4 rows, so 5 or more rows scroll.
                if ((height / lineHeight) < lines.length)
                {
                    // Each call moves the text one pixel, so the speed follows how often draw
                    // runs.
                    scrollOffset++;
                    final int offset = scrollOffset;

                    for (int i = 0; i < lines.length; i++)
                    {
                        for (int j = 0; j < lines[0].length; j++)
                        {
                            // Rows whose bottom is above the box top are skipped; rows below the
                            // box are still drawn and cut off by the clip.
                            if (i < lines.length)
                                if (' ' != lines[i][j]
                                    && (((i * lineHeight) - offset) > -lineHeight))
                                {
                                    g.drawChar(lines[i][j], x + j * glyphWidth, y + i * lineHeight - offset,
                                               0);
                                }
                        }
                    }

                    // After passing the full text height, the offset jumps to -height so row 0
                    // reappears at the bottom edge. With 6 rows of 12 px and height 48, offset 73
                    // becomes -48, and the next call draws row 0 at y + 47.
                    if (offset > (lines.length * lineHeight))
                    {
                        scrollOffset = -height;
                    }
                }
                else
                { // vua chieu cao khung -> ve binh thuong
                    for (int i = 0; i < lines.length; i++)
                    {
                        for (int j = 0; j < lines[0].length; j++)
                        {
                            if (' ' != lines[i][j])
                            {
                                g.drawChar(lines[i][j], x + j * glyphWidth, y + i * lineHeight,
                                           0);
                            }
                        }
                    }
                }

                break;
            }

            default:
            {

                break;
            }
        }

        // Resets the clip to a fixed 240 by 320 area, not to the clip in force before the call.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Ve noi dung da in ra len man hinh.
     * @return true khi in xong.
     * @return false khi con trong qua trinh in chu.
     */
    final boolean drawRevealed(final Graphics g)
    {
        // Both the clip and the first text row start 2 px below y.
        g.setClip(x, y + 2, width, height);
        g.setColor(color);

        // Cleared on every call and recomputed below.
        finished = false;

        final int limit = ((revealed) << 1);

        int px = 0, py = 0;
        boolean going = true;
        // The digit after '<' indexes this table, so only '0' to '4' are valid there; any other
        // character except '/' falls outside it and throws.
        final int[] color = new int[]
            {0xff0000, 0x00ffce, 0x0000ff, 0xffff00, 0x00ffff};
        final char[] chars = markedText.toCharArray();
        for (int i = 0; i < chars.length && going; i++)
        {
            // In this branch a tag's color lasts until the next tag. In the other branch, used for
            // states 50, 125 and 14 unless battle mode 3 is active without the purchase menu, a
            // '/' also restores 0xDEEB91.
            if ((GameCanvas.gameState != 50 && GameCanvas.gameState != 125 && GameCanvas.gameState != 14)
                || (BattleController.getMode() == 3 && !PurchaseScreen.showMenu))
            {
                System.out.println("drawColorString " + " i:" + i);
                if (i != 0 && chars[i - 1] == '<' && chars[i] != '/')
                    g.setColor(color[chars[i] - '0']);
            }
            else
            {
                if (i != 0 && chars[i - 1] == '<' && chars[i] != '/')
                    g.setColor(color[chars[i] - '0']);
                if (chars[i] == '/')
                    g.setColor(0xDEEB91);
            }

            // This test omits state 14, unlike the color test above. In this branch a '/' that
            // does not follow '<' is drawn as text; in the other branch it is hidden.
            if ((GameCanvas.gameState != 50 && GameCanvas.gameState != 125)
                || (BattleController.getMode() == 3 && !PurchaseScreen.showMenu))
            {
                // Index 0, '<', '>' and the character right after '<' (the digit or '/') are
                // neither drawn nor measured; every other character is laid out even when it is
                // not painted.
                if ((i != 0) && (chars[i] != '<') && (chars[i - 1] != '<')
                    && (chars[i] != '>'))
                {
                    if ((px + font.charWidth(chars[i])) < width)
                    {
                        if ((py >= (limit)) && py < (limit) + 2)
                            g.drawChar(chars[i], x + px, y + 2 + (py - (limit)) * font.getHeight(),
                                       0);
                        px = px + font.charWidth(chars[i]);
                    }
                    else
                    {
                        // The character that does not fit starts the next line at px 0.
                        py++;
                        // Reaching line limit + 2 means the page is full with text still left, so
                        // the loop stops, the overflowing character is not drawn, and the call
                        // returns false.
                        if (py >= (limit) + 2)
                        {
                            going = false;
                            finished = false;
                        }
                        else
                        {
                            if ((py >= (limit)) && py < (limit) + 2)
                                g.drawChar(chars[i], x, y + 2 + (py - (limit)) * font.getHeight(),
                                           0);
                            px = 0 + font.charWidth(chars[i]);
                        }
                    }
                }
            }
            else
            {
                if ((i != 0) && (chars[i] != '<') && (chars[i - 1] != '<')
                    && (chars[i] != '/') && (chars[i] != '>'))
                {
                    if ((px + font.charWidth(chars[i])) < width)
                    {
                        if ((py >= (limit)) && py < (limit) + 2)
                            g.drawChar(chars[i], x + px, y + 2 + (py - (limit)) * font.getHeight(),
                                       0);
                        px = px + font.charWidth(chars[i]);
                    }
                    else
                    {
                        py++;
                        if (py >= (limit) + 2)
                        {
                            going = false;
                            finished = false;
                        }
                        else
                        {
                            if ((py >= (limit)) && py < (limit) + 2)
                                g.drawChar(chars[i], x, y + 2 + (py - (limit)) * font.getHeight(),
                                           0);
                            px = 0 + font.charWidth(chars[i]);
                        }
                    }
                }
            }

            // True only when the whole text fits at or before line limit + 1, so it stays true if
            // advance goes past the end. An empty markedText never enters the loop and returns
            // false.
            if (going && i == (chars.length - 1))
            {
                finished = true ;
                going = false;
            }
        }

        return finished;
    }

    /**
     * Moves paging on by two lines. finished is not touched here; the next drawRevealed recomputes
     * it.
     */
    final void advance()
    {
        revealed++;
    }

    /**
     * Wraps at a fixed 190 pixels; maxWidth is not used. Rows go down from y without a limit and no
     * clip is set.
     */
    final static void drawColorString(final Graphics g, final String text, final int x,
                                      final int y, final int maxWidth)
    {
        final int[] color = new int[]
            {0xff0000, 0x00ffce, 0x0000ff, 0xffff00, 0x00ffff};
        int px = 0, py = 0;
        final char[] chars = text.toCharArray();
        // Starts in the default color 0xDEEB91 with the shared small font, and g keeps that font
        // after the call.
        g.setColor(0xDEEB91);
        g.setFont(font);
        for (int i = 0; i < chars.length; i++)
        {
            // Tags are hidden in both branches. Here a color is never switched back, so it lasts
            // until the next tag; in the else branch a '/' restores the default and is hidden.
            if ((GameCanvas.gameState != 50 && GameCanvas.gameState != 125)
                || (BattleController.getMode() == 3 && !PurchaseScreen.showMenu))
            {
                if ((chars[i] != '<') && (chars[i] != '>'))
                    if (i == 0)
                    {
                        // At index 0 there is no previous character to test, so the first
                        // character is drawn unless it is markup.
                        if ((px + font.charWidth(chars[i])) < 190)
                        {
                            g.drawChar(chars[i], x + px, y + py * font.getHeight(),
                                       0);
                            px = px + font.charWidth(chars[i]);
                        }
                        else
                        {
                            py++;
                            g.drawChar(chars[i], x, y + py * font.getHeight(),
                                       0);
                            px = 0 + font.charWidth(chars[i]);
                        }
                    }
                    else if (chars[i - 1] != '<')
                    {
                        // For example, px 186 plus a 6 px character gives 192, which is not under
                        // 190, so the character goes to x on the next row and px becomes 6.
                        if ((px + font.charWidth(chars[i])) < 190)
                        {
                            g.drawChar(chars[i], x + px, y + py * font.getHeight(),
                                       0);
                            px = px + font.charWidth(chars[i]);
                        }
                        else
                        {
                            py++;
                            g.drawChar(chars[i], x, y + py * font.getHeight(),
                                       0);
                            px = 0 + font.charWidth(chars[i]);
                        }
                    }
            }
            else
            {
                // Here the color is set before drawing, so the digit's color is already in force
                // for the character after it.
                if (i != 0 && chars[i - 1] == '<' && chars[i] != '/')
                    g.setColor(color[chars[i] - '0']);
                if (chars[i] == '/')
                    g.setColor(0xDEEB91);

                if ((chars[i] != '<') && (chars[i] != '/')
                    && (chars[i] != '>'))
                {
                    if (i == 0)
                    {
                        if ((px + font.charWidth(chars[i])) < 190)
                        {
                            g.drawChar(chars[i], x + px, y + py * font.getHeight(),
                                       0);
                            px = px + font.charWidth(chars[i]);
                        }
                        else
                        {
                            py++;
                            g.drawChar(chars[i], x, y + py * font.getHeight(),
                                       0);
                            px = 0 + font.charWidth(chars[i]);
                        }
                    }
                    else if (chars[i - 1] != '<')
                    {
                        if ((px + font.charWidth(chars[i])) < 190)
                        {
                            g.drawChar(chars[i], x + px, y + py * font.getHeight(),
                                       0);
                            px = px + font.charWidth(chars[i]);
                        }
                        else
                        {
                            py++;
                            g.drawChar(chars[i], x, y + py * font.getHeight(),
                                       0);
                            px = 0 + font.charWidth(chars[i]);
                        }
                    }
                }
            }

            // Runs after drawing, so the digit after '<' sets the color for the ones that
            // follow; a '/' after '<' (a closing markup) picks no color.
            if (i != 0 && chars[i - 1] == '<' && chars[i] != '/')
                g.setColor(color[chars[i] - '0']);
        }
    }

    // Vung hang so doi so van ban

    public final static int STATIC = 0;
    /**
     * Mode values for draw. Any other mode sets the clip and color but paints nothing.
     */
    public final static int SCROLL = 1;

}
