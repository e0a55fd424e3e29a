import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseItem {

    public Font font;
    public String title;
    private Image bgImage;
    private Image focusImage;
    byte alpha;
    public BaseItem[] children;
    StageListener listener;
    byte charWidth;
    byte padding;
    byte textAlign;
    byte imageAlign;
    public byte bgImageAlign;
    private byte focusImageAlign;
    public int x;
    public int y;
    public int width;
    public int height;
    byte scale;
    byte gap;
    protected boolean transparent;
    protected String text;
    protected int bgColor;
    protected boolean drawBorder;
    protected int borderColor;
    protected int textColor;
    protected char state;
    protected int focusBorderColor;
    protected int focusBgColor;
    protected byte index;
    public byte group;
    public byte currentIndex;
    private boolean shown;
    public byte childCount;
    static final int maxItems = 127;
    protected byte nextIndex;
    protected boolean focusable = true;
    protected byte extraFlag;
    protected String command;
    private int textWidth;
    private int bgImageWidth;
    private int bgImageHeight;
    private int focusImageWidth;
    private int focusImageHeight;

    public BaseItem() {
	this.title = "";
	this.alpha = (byte) 127;
	this.bgImage = null;
	this.focusImage = null;
	this.bgImageAlign = (byte) 0;
	this.focusImageAlign = (byte) 0;
	this.scale = (byte) 1;
	this.gap = (byte) 1;
	this.transparent = true;
	this.text = "";
	this.bgColor = 4473924;
	this.drawBorder = true;
	this.borderColor = 16777215;
	this.textColor = 16777215;
	this.state = '\u0000';
	this.focusBorderColor = 16777215;
	this.focusBgColor = 10066329;
	this.currentIndex = (byte) 0;
	this.command = "command";
	this.font = Font.getFont(0, 0, 8);
	this.charWidth = (byte) this.font.charWidth('\u554a');
	this.padding = (byte) 4;
	this.textAlign = (byte) 1;
	this.imageAlign = (byte) 1;
    }

    public void paint(Graphics g, int x, int y) {
    }

    public final void setBgImage(Image image) {
	this.bgImage = image;
	if (null != this.bgImage) {
	    this.bgImageWidth = this.bgImage.getWidth();
	    this.bgImageHeight = this.bgImage.getHeight();
	}
    }

    public final void setFocusImage(Image image) {
	this.focusImage = image;
	if (null != this.focusImage) {
	    this.focusImageWidth = this.focusImage.getWidth();
	    this.focusImageHeight = this.focusImage.getHeight();
	}
    }

    public final void setTransparent(boolean b) {
	this.transparent = b;
    }

    public final void setTextColor(int color) {
	this.textColor = color;
	for (int k = 0; k < this.childCount; k++) {
	    this.children[k].setTextColor(this.textColor);
	}
    }

    public final void setBgColor(int color) {
	this.bgColor = color;
    }

    public final void setDrawBorder(boolean drawBorder) {
	this.drawBorder = drawBorder;
    }

    public final void setBorderColor(int color) {
	this.borderColor = color;
	for (int k = 0; k < this.childCount; k++) {
	    this.children[k].setBorderColor(this.borderColor);
	}
    }

    public final void setState(int state) {
	this.state = (char) state;
    }

    public final void setFocusBorderColor(int color) {
	this.focusBorderColor = color;
    }

    public final void setFocusBgColor(int color) {
	this.focusBgColor = color;
    }

    public void setX(int v) {
	this.x = v;
    }

    public void setY(int v) {
	this.y = v;
    }

    public void setWidth(int v) {
	this.width = v;
    }

    public void setHeight(int v) {
	this.height = v;
    }

    public final void setCommand(String c) {
	this.command = c;
    }

    public void setText(String text) {
	this.text = text;
	this.textWidth = this.font.stringWidth(text);
    }

    public void setTextAlign(int align) {
	this.textAlign = (byte) align;
    }

    public final void show(boolean show) {
	this.shown = show;
    }

    protected final boolean isShown() {
	return this.shown;
    }

    protected final void setIndex(int index) {
	this.index = (byte) index;
    }

    public final void focus() {
	this.state = (char) 1;
    }

    public final void setSelected(boolean b) {
	this.state = (char) (b ? 1 : 0);
    }

    public final void setFocusable(boolean b) {
	this.focusable = b;
    }

    public final boolean isFocusable() {
	return this.focusable;
    }

    public void setAlpha(int a) {
	this.alpha = (byte) a;
    }

    public final void setFont(Font font) {
	this.font = font;
	this.charWidth = (byte) this.font.charWidth('\u554a');
	this.textWidth = this.font.stringWidth(this.text);
    }

    protected void setListener(StageListener listener) {
    }

    public final void setFocusImageAlign(int align) {
	this.focusImageAlign = (byte) align;
    }

    public final BaseItem findByTitle(String title) {
	try {
	    for (int k = 0; k < this.childCount; k++) {
		if (this.children[k].title.equals(title)) {
		    return this.children[k];
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.out.println(new StringBuffer().append("getUIFromTitle exception :").append(ex.getMessage()).toString());
	}
	return null;
    }

    protected void refreshStates() {
	for (int k = 0; k < this.childCount; k++) {
	    if (this.children[k].shown) {
		if (this.children[k].index == this.currentIndex) {
		    this.children[k].state = (char) 1;
		} else {
		    this.children[k].state = (char) 0;
		}
	    }
	}
    }

    protected final int findChildIndex(int index) {
	for (int k = 0; k < this.childCount; k++) {
	    if (this.children[k].shown && this.children[k].index == index) {
		return k;
	    }
	}
	return -1;
    }

    protected final void drawBackground(Graphics g, int x, int y) {
	g.setFont(this.font);
	if (this.state == '\u0000') {
	    if (!this.transparent) {
		g.setColor(this.bgColor);
		g.fillRect(this.x + x, this.y + y, this.width, this.height);
	    }
	    if (null != this.bgImage) {
		drawImage(g, this.bgImage, this.bgImageWidth, this.bgImageHeight, x, y, this.bgImageAlign);
		return;
	    }
	    return;
	}
	if (!this.transparent) {
	    g.setColor(this.focusBgColor);
	    g.fillRect(this.x + x, this.y + y, this.width, this.height);
	}
	if (null != this.focusImage) {
	    drawImage(g, this.focusImage, this.focusImageWidth, this.focusImageHeight, x, y, this.focusImageAlign);
	}
    }

    protected final void drawBorder(Graphics g, int x, int y) {
	if (this.drawBorder) {
	    g.setColor(this.borderColor);
	    g.drawRect(this.x + x, this.y + y, this.width, this.height);
	    if (this.state == '\u0001') {
		g.setColor(this.focusBorderColor);
		g.drawRect((this.x + x) - 1, (this.y + y) - 1, this.width + 2, this.height + 2);
	    }
	}
    }

    protected final void drawText(Graphics g, String text, int x, int y) {
	g.setColor(this.textColor);
	switch (this.textAlign) {
	case 0:
	    g.drawString(text, (this.x + x) + (this.padding >> 1), (this.y + y) + ((this.height - this.charWidth) / 2), 0);
	    return;
	case 1:
	    g.drawString(text, (this.x + x) + ((this.width - this.textWidth) / 2), (this.y + y) + ((this.height - this.charWidth) / 2), 0);
	    return;
	case 2:
	    g.drawString(text, ((this.x + x) + (this.width - this.textWidth)) - (this.padding >> 1), (this.y + y) + ((this.height - this.charWidth) / 2), 0);
	    return;
	default:
	    return;
	}
    }

    private void drawImage(Graphics g, Image image, int width, int height, int x, int y, int align) {
	if (null == image) {
	    return;
	}
	int drawX = 0;
	int drawY = 0;
	if (align < 4) {
	    switch (this.imageAlign) {
	    case 0:
		drawX = this.x + x;
		drawY = (this.y + y) + ((this.height - height) / 2);
		break;
	    case 1:
		drawX = (this.x + x) + ((this.width - width) / 2);
		drawY = (this.y + y) + ((this.height - height) / 2);
		break;
	    case 2:
		drawX = (this.x + x) + (this.width - width);
		drawY = (this.y + y) + ((this.height - height) / 2);
		break;
	    }
	} else {
	    // Transforms 4 and above rotate the image, so width and height swap
	    switch (this.imageAlign) {
	    case 0:
		drawX = this.x + x;
		drawY = (this.y + y) + ((this.height - width) / 2);
		break;
	    case 1:
		drawX = (this.x + x) + ((this.width - height) / 2);
		drawY = (this.y + y) + ((this.height - width) / 2);
		break;
	    case 2:
		drawX = (this.x + x) + (this.width - height);
		drawY = (this.y + y) + ((this.height - width) / 2);
		break;
	    }
	}
	if (align > 0) {
	    g.drawRegion(image, 0, 0, width, height, align, drawX, drawY, 0);
	} else {
	    g.drawImage(image, drawX, drawY, 0);
	}
    }

    protected final String[] wrapText(String text, Font font, int width) {
	String[] subStrings = new String[128];
	int substringCount = 0;
	while (true) {
	    int lineWidth = 0;
	    int newlineIndex = 0;
	    for (int k = 0; k < text.length(); k++) {
		char ch = text.charAt(k);
		if ((ch != '\n') && ((lineWidth = lineWidth + this.charWidth) <= width)) {
		    continue;
		}
		newlineIndex = ch == '\n' ? k + 1 : k;
		break;
	    }
	    if (newlineIndex == 0) {
		subStrings[substringCount++] = text;
		String[] result = new String[substringCount];
		System.arraycopy(subStrings, 0, result, 0, substringCount);
		return result;
	    }
	    String substring;
	    if (text.charAt(newlineIndex - 1) == '\n') {
		substring = text.substring(0, newlineIndex - 1);
	    } else {
		substring = text.substring(0, newlineIndex);
	    }
	    subStrings[substringCount++] = substring;
	    text = text.substring(newlineIndex, text.length());
	}
    }

}
