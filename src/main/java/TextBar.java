/*
 * Keeps its text pre-wrapped into lines that fit the width minus padding, using the inherited
 * wrapText. setText and setWidth both rewrap, so the stored lines always match the current text
 * and width. paint draws the background, then the lines, then the border.
 */
import javax.microedition.lcdui.Graphics;

// Multi-line text box: the layout's "TextBox" control and ItemGrid's bottom bar.
public final class TextBar extends BaseItem {
    private String[] lines;

    public TextBar(String name, String text, int x, int y, int width, int height) {
        this.title = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setText(text);
    }

    public final void setText(String text) {
        super.setText(text);
        this.lines = wrapText(this.text, this.font, this.width - this.padding);
    }

    public final void setWidth(int width) {
        this.width = width;
        this.lines = wrapText(this.text, this.font, this.width - this.padding);
    }

    public final void paint(Graphics g, int x, int y) {
        super.drawBackground(g, x, y);
        g.setColor(this.textColor);
        int lineHeight = this.font.getHeight();
        for (int k = 0; k < this.lines.length && (k + 1) * lineHeight <= this.height; k++) {
            g.drawString(this.lines[k], (this.x + x) + (this.padding >> 1), (this.y + y) + k * lineHeight, 0);
        }
        super.drawBorder(g, x, y);
    }
}
