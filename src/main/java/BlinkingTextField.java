import javax.microedition.lcdui.Graphics;

public final class BlinkingTextField extends BaseItem {
	private TextItem textItem;
	private int cursorOffset;
	private int blinkCounter;
	GameCanvas2 screen;

	public BlinkingTextField(String name, String text, int x, int y, int width, int height) {
		this.blinkCounter = 0;
		this.name = name;
		this.text = text;
		// Cursor sits after the last character; setText recomputes this so it keeps following the
		// text.
		this.cursorOffset = font.stringWidth(text);
		this.textItem = new TextItem(text, x, y, width, height);
		this.textItem.setVisible(true);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.setSelected(true);
	}

	/**
	 * Each geometry setter mirrors into textItem so the drawn text keeps the field's bounds.
	 */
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

	public final void setOpacity(int opacity) {
		this.opacity = (byte)opacity;
		this.textItem.setOpacity(opacity);
	}

	protected final void attach(StageListener listener) {
		this.listener = listener;
		// Attaching sets state 2 and switches to screen.
		this.setState(2);
		ScreenManager.setScreen(this.screen);
	}

	public final void setText(String text) {
		super.setText(text);
		this.text = text;
		this.cursorOffset = font.stringWidth(this.text);
		this.textItem.setText(text);
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		++this.blinkCounter;
		super.drawBack(g, offsetX, offsetY);
		switch(this.state) {
		case 1:
			// Blinking text cursor while editing
			g.setColor(this.color);
			// Cursor shows on 11 of every 24 frames, at cellSize height, centred vertically.
			if(this.blinkCounter % 24 > 12) {
				g.drawLine(this.x + offsetX + this.cursorOffset + cursorOffset2, this.y + offsetY + (this.height - cellSize) / 2, this.x + offsetX + this.cursorOffset + cursorOffset2, this.y + offsetY + (this.height - cellSize) / 2 + cellSize);
			}
		// State 1 falls through so the text and front are drawn under the cursor as well.
		default:
			this.textItem.attach(this.stage);
			this.textItem.paint(g, offsetX, offsetY);
			super.drawFront(g, offsetX, offsetY);
		}
	}
}
