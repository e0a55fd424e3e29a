/*
 * Draws a bar filled to a percentage held as its text. setText parses a number instead of storing
 * text, and paint layers background, fill and border in that order.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends BaseItem {
    private int percent;

    public ProgressBar(String text, int x, int y, int width, int height) {
        this.percent = 0;
        this.title = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setText("10");
    }

    /**
     * This override never calls super, so text and textWidth stay unchanged. Non-numeric input
     * such as "abc" gives 10, as does the constructor's "10".
     */
    public final void setText(String str) {
        try {
            this.percent = Integer.parseInt(str);
        } catch (Exception e) {
            this.percent = 10;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        super.drawBackground(g, x, y);
        g.setColor(this.textColor);
        // The fill is inset by half the padding. For example, width 100, padding 4 and percent 50
        // give (100 - 4 + 1) * 50 / 100 = 48 pixels, starting 2 pixels in.
        g.fillRect((this.x + x) + (this.padding >> 1), (this.y + y) + (this.padding >> 1), (((this.width - this.padding) + 1) * this.percent) / 100, (this.height - this.padding) + 1);
        super.drawBorder(g, x, y);
    }
}
