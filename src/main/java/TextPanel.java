import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A dialogue panel that shows a portrait and
 * one line of text at a time.
 *
 */
public final class TextPanel {

    short tileIds[][] = null;
    private String[] texts = null;
    int currentIndex = 0;
    int layer = 0;
    TextRenderer textBox = null;

    /** Creates a new instance of TextPanel and reads
     * the portrait table and the text lines.
     */
    TextPanel(int plot, int level, int layer) {

    	// Both files are named by plot and level, and the two files must agree line for line.
    	InputStream levelStream =
                this.getClass().getResourceAsStream(
                "/4/ed" + plot + "_" + level + ".txt");
        ModelParser parser = new ModelParser(levelStream);
        this.tileIds = parser.readShortTable();

    	InputStream tipStream =
                this.getClass().getResourceAsStream(
                "/4/em" + plot + "_" + level + ".txt");
        
        this.texts = GameUtils.readLines(tipStream);

        // The box opens on the first line, so the text file needs at least one line.
        textBox = new TextRenderer(0, texts[0], 75, 263, 160, 42, 0xDEEB91);
        this.currentIndex = 0;
        this.layer = layer;

    }

    final void showText(int stage) {

        // Stage -1 clears the text, and stages past the last line are ignored.
        if (stage == -1) {
            if (textBox != null) {
                textBox.setMarkedText("");
            }
        } else if (stage < texts.length) {
            if (textBox != null) {
                textBox.setMarkedText(texts[stage]);
            }
        }
    }

    final void paint(Graphics graphics, GameCanvas canvas) {

        canvas.resetFlash();

        // Each entry in the portrait table takes three shorts, and only the first is read here. A
        // value of -1 shows the hero's portrait, 4 and 5 show the two status icons, and any other
        // value indexes ehImages.
        if (tileIds[layer][currentIndex * 3] != -1) {
            if (tileIds[layer][currentIndex * 3] == 4) {
                graphics.drawImage(canvas.statusImages[0], 0, 300, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
            } else if (tileIds[layer][currentIndex * 3] == 5) {
                graphics.drawImage(canvas.statusImages[1], 0, 300, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
            } else {
                graphics.drawImage(canvas.ehImages[tileIds[layer][currentIndex * 3]], 0, 300, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
            }
        } else {
            graphics.drawImage(canvas.statusImages[canvas.hero.kind], 0, 300, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
        }
        textBox.drawRevealed(graphics);

    }
}
