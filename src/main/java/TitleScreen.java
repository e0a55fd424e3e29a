/*
 * The constructor loads title images and the item description lines from "/1/djjs.txt", and the
 * methods are small drawing helpers. The two images in digitImages are drawn centred across a
 * 240-pixel width with a one-pixel bob on alternate frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen
{
  Image zdiImage = null;
  String[] itemDescriptions = null;
  GameMenu game = null;
  private Image[] digitImages = null;
  Image wjinImage;
  Image sanImage;

  public TitleScreen(GameMenu game) {
    this.game = game;

    this.zdiImage = GameUtils.loadImage("sg2/zdi1");
    this.itemDescriptions = GameUtils.readLines(getClass().getResourceAsStream("/1/djjs.txt"));

    this.digitImages = new Image[2];
    this.digitImages[0] = GameUtils.loadImage("sg2/50");
    this.digitImages[1] = GameUtils.loadImage("sg2/51");
    this.wjinImage = GameUtils.loadImage("sg2/wjin");
    this.sanImage = GameUtils.loadImage("sg2/san");
  }

  final void drawTitle(Graphics graphics) {
    // Subtraction binds tighter than the shift, so x is (240 - width) / 2, and a 100-pixel-wide
    // image lands at 70. y alternates between 96 and 97 with frameCount parity.
    graphics.drawImage(this.digitImages[0], 240 - this.digitImages[0].getWidth() >> 1, 96 + (GameCanvas.frameCount & 0x1), 0);
  }

  final void drawSubtitle(Graphics graphics)
  {
    graphics.drawImage(this.digitImages[1], 240 - this.digitImages[1].getWidth() >> 1, 200 + (GameCanvas.frameCount & 0x1), 0);
  }

  static void drawImage(Graphics graphics, Image image, int x, int y)
  {
    graphics.drawImage(image, x, y, 0);
  }

  static void drawCenteredText(Graphics graphics, String text, int centerX, int y)
  {
    graphics.drawString(text, centerX - GameCanvas.font.stringWidth(text) / 2, y, 0);
  }

  static void drawCenteredTextAt175(Graphics graphics, String text, int x, int y)
  {
    // The x argument is ignored, and the text is always centred on x 175.
    graphics.drawString(text, 175 - GameCanvas.font.stringWidth(text) / 2, y, 0);
  }
}
