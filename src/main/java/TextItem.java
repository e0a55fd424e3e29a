/*
 * An item that cannot take focus and paints its background, text and border through the BaseItem
 * helpers. Its name serves as both title and initial text.
 */
import javax.microedition.lcdui.Graphics;

public final class TextItem extends BaseItem {
	public TextItem(String name, int x, int y, int width, int height) {
		this.title = name;
		this.focusable = false;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.text = name;
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		super.drawBackground(g, offsetX, offsetY);
		super.drawText(g, this.text, offsetX, offsetY);
		super.drawBorder(g, offsetX, offsetY);
	}
}
