/*
 * A text input item that wraps an inner TextItem. Its position, size, alpha and text setters
 * forward to that inner item, and paint draws this item's background, lets the inner item draw the
 * text, then draws the border. In state 1 paint also draws a blinking vertical cursor just past
 * the end of the text. Setting a listener moves the field to state 2 and makes the screen field
 * the current ScreenManager screen.
 */
import javax.microedition.lcdui.Graphics;

public final class BlinkingTextField extends BaseItem {
	private TextItem textItem;
	/**
	 * Pixel width of the current text from font.stringWidth, which puts the cursor right after the
	 * last glyph. It is recomputed in the constructor and in setText.
	 */
	private int cursorOffset;
	/**
	 * Goes up once per paint call and sets the blink phase, so the blink rate follows the frame
	 * rate.
	 */
	private int blinkCounter;
	GameMenu screen;

	public BlinkingTextField(String name, String text, int x, int y, int width, int height) {
		this.blinkCounter = 0;
		this.title = name;
		this.text = text;
		this.cursorOffset = font.stringWidth(text);
		this.textItem = new TextItem(text, x, y, width, height);
		this.textItem.show(true);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.show(true);
	}

	public final void setX(int x) {
		this.x = x;
		this.textItem.setX(this.x);
	}

	public final void setY(int y) {
		this.y = y;
		this.textItem.setY(this.y);
	}

	public final void setWidth(int width) {
		this.width = width;
		this.textItem.setWidth(width);
	}

	public final void setHeight(int height) {
		this.height = height;
		this.textItem.setHeight(height);
	}

	public final void setAlpha(int opacity) {
		this.alpha = (byte)opacity;
		this.textItem.setAlpha(opacity);
	}

	/**
	 * screen should be assigned before this is called, because it goes straight to
	 * ScreenManager.setScreen.
	 */
	protected final void setListener(StageListener listener) {
		this.listener = listener;
		this.setState(2);
		ScreenManager.setScreen(this.screen);
	}

	/**
	 * Updates the base text, this copy, the cursor offset and the inner item together, so the
	 * cursor never trails a stale width.
	 */
	public final void setText(String text) {
		super.setText(text);
		this.text = text;
		this.cursorOffset = font.stringWidth(this.text);
		this.textItem.setText(text);
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		++this.blinkCounter;
		super.drawBackground(g, offsetX, offsetY);
		switch(this.state) {
		case 1:
			// Blinking text cursor while editing
			g.setColor(this.textColor);
			// Cursor shows on 11 of every 24 frames, at charWidth height, centred vertically.
			if(this.blinkCounter % 24 > 12) {
				g.drawLine(this.x + offsetX + this.cursorOffset + (padding >> 1), this.y + offsetY + (this.height - charWidth) / 2, this.x + offsetX + this.cursorOffset + (padding >> 1), this.y + offsetY + (this.height - charWidth) / 2 + charWidth);
			}
		// Case 1 has no break, so while editing it falls through here and the text and border are
		// still painted over the cursor pass.
		default:
			// The listener is handed to the inner item on every frame, so a later setListener
			// reaches it without any other wiring.
			this.textItem.setListener(this.listener);
			this.textItem.paint(g, offsetX, offsetY);
			super.drawBorder(g, offsetX, offsetY);
		}
	}
}
