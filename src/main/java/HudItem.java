/*
 * A BaseItem that passes its text, position, size and alpha on to an inner TextItem, and paints
 * that TextItem between the base background and border. Each setter writes its own field and the
 * TextItem, so the two stay in step.
 */
import javax.microedition.lcdui.Graphics;

public final class HudItem extends BaseItem {
    private TextItem view;
    private String defaultText;

    /**
     * The text given is stored as the title, the current text and defaultText, and both the item
     * and its view start shown.
     */
    public HudItem(String text, int x, int y, int width, int height) {
        title = text;
        this.text = text;
        defaultText = text;
        view = new TextItem(text, x, y, width, height);
        view.show(true);
        view.setText(text);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        show(true);
    }

    public final void setX(int x) {
        this.x = x;
        view.setX(x);
    }

    public final void setY(int y) {
        this.y = y;
        view.setY(y);
    }

    public final void setWidth(int width) {
        this.width = width;
        view.setWidth(width);
    }

    public final void setHeight(int height) {
        this.height = height;
        view.setHeight(height);
    }

    public final void setText(String text) {
        this.text = text;
        super.setText(this.text);
        view.setText(this.text);
    }

    public final void setAlpha(int value) {
        alpha = (byte) value;
        view.setAlpha(value);
    }

    /**
     * The state becomes 2 before onStage(2) runs, so the listener sees the new state. A null
     * listener only skips that call.
     */
    protected final void setListener(StageListener stageListener) {
        listener = stageListener;
        setState(2);
        if (null != listener) listener.onStage(2);
        refreshStates();
    }

    /**
     * The order matters: background first, then the view with the item's current font, then the
     * border on top.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        super.drawBackground(g, offsetX, offsetY);
        view.setFont(font);
        view.paint(g, offsetX, offsetY);
        super.drawBorder(g, offsetX, offsetY);
    }

    GameMenu target;
}
