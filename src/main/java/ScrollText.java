/*
 * A line of text that scrolls from right to left. show places the text at x 240 on the given row,
 * and each paint moves it left by speed pixels and draws it while any part is still on screen.
 * Once the text has left the screen, text is cleared.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollText {
	String text;
	private int speed;
	private int posX;
	private int posY;
	private int color;

	ScrollText(GameMenu menu) {
		this.text = null;
		this.speed = 10;
		this.posX = 0;
		this.posY = 0;
		this.color = 16449454;
	}

	final void show(String text, int posY, int speed) {
		this.text = text;
		this.posY = posY;
		this.posX = 240;
		// A speed of 0 would never move the text, so it is replaced with 10.
		if(0 == speed) {
			this.speed = 10;
		} else {
			this.speed = speed;
		}

	}

	final void paint(Graphics g) {
		this.posX -= this.speed;
		// With a 60-pixel string, drawing goes on while posX is above -60, after which text
		// becomes null.
		if(this.text != null && this.posX + GameCanvas.font.stringWidth(this.text) > 0) {
			g.setColor(this.color);
			g.drawString(this.text, this.posX, this.posY, 0);
		} else {
			this.text = null;
		}

	}
}
