import javax.microedition.lcdui.Graphics;

/**
 * A grid panel of cells with a text bar below them.
 */

public final class ItemGrid extends BaseItem {

    private TextBar toolBar;
    private int barHeight;
    private int cellWidth;
    private int cellHeight;
    private byte columns, rows;

    /**
     * This constructs a new grid item.
     *
     * @param x,y is the location of this item
     * @param columns not used, the grid always has three columns
     * @param rows not used, the grid always has three rows
     * @param textBarHeight define the height of bottom bar
     */
    public ItemGrid(String name, int x, int y, int width, int height, int columns, int rows, int textBarHeight) {

        this.title = name;
        // The stored config always records a 3x3 grid, whatever columns and rows are passed, and
        // ends with a comma so setConfig parses every field.
        this.text = "3,3," + textBarHeight + ",";
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        // Order matters here: x, y, width and height must be set before buildItems, which derives
        // the cell sizes and positions from them.
        this.show(true);
        this.buildItems(3, 3, textBarHeight);
    }

    /**
     * Creates the cells and the text bar below them.
     */
    private void buildItems(int r, int c, int tbh) {

        // The first argument becomes rows and the second becomes columns. With equal counts the
        // order makes no difference.
        columns = (byte) c;
        rows = (byte) r;
        cellWidth = this.width / columns;

        barHeight = tbh;
        // Cells share only the height left over after the bar. For example, height 100, bar 10 and
        // 3 rows give cells 30 high; the 0 left over is unused.
        cellHeight = (this.height - barHeight) / rows;

        // This array is replaced by the one-slot array on the first pass of the loop, so its size
        // does not limit the grid.
        children = new BaseItem[128];
        childCount = 0;
        nextIndex = 0;

        for (int i = 0; i < (r * c); i++) {
            String id = "item" + i;
            // Cells beyond maxItems are skipped with a message and receive no index.
            if (childCount > (maxItems - 1)) {
                System.out.println("Item index too large.");
            } else {
                if (childCount == 0) {
                    children = new BaseItem[ childCount + 1 ];
                } else {
                    // The array grows by one slot per cell, copying the earlier cells across, so
                    // items.length always equals itemCount.
                    BaseItem[] temp = new BaseItem[ childCount + 1 ];
                    System.arraycopy(children, 0, temp, 0, childCount);
                    children = new BaseItem[ childCount + 1];
                    System.arraycopy(temp, 0, children, 0, childCount);
                }
                // Cells are laid out row by row. For example, cell 4 with 3 columns sits at column
                // 1, row 1.
                children[ childCount ] = new HudItem(
                        id, this.x + cellWidth * (childCount % columns),
                        this.y + cellHeight * (childCount / columns),
                        cellWidth, cellHeight);
                children[ childCount ].show(false);
                children[ childCount ].setText("");
                children[ childCount ].setFocusable(true);
                if (children[ childCount ].isFocusable()) {
                    // Only selectable cells get a consecutive index, so indexes can skip over
                    // non-selectable cells.
                    children[ childCount ].index = nextIndex++;
                }
                childCount++;
            }
        }
        // The bar spans the full width and sits flush with the bottom edge of the item.
        toolBar = new TextBar("tb", new String("hp:+50,3s,"), x, y + height - barHeight, width, barHeight);
        toolBar.show(false);
        toolBar.setTextColor(0xffffff);
        toolBar.setFocusable(true);

    }

    public final void setText(String config) {
        
        // The string is read as comma-terminated fields: rows, columns, then bar height. Text
        // after the last comma is ignored, and any field after the third overwrites the bar
        // height. A non-numeric field throws NumberFormatException.
        int start = 0, stop = 0, count = 0;
        for (int i = 0; i < config.length(); i++) {
            if (config.charAt(i) == ',') {
                stop = i;
                if (count == 0) {
                    rows = (byte) Integer.parseInt(config.substring(start, stop));
                } else if (count == 1) {
                    columns = (byte) Integer.parseInt(config.substring(start, stop));
                } else {
                    barHeight = Integer.parseInt(config.substring(start, stop));
                }
                start = stop + 1;
                count++;
            }
        }
        // Rebuilding replaces every cell, so state held by the old cells is lost.
        buildItems(rows, columns, barHeight);
    }

    protected final void setListener(StageListener screen) {
        this.listener = screen;
        this.setState(2);
    }
  
    /**
     * This sets the x position and moves the cells and the text bar with it.
     *
     * @param x This is the new x position.
     */
    public final void setX(int x) {
        this.x = x;
        for (int i = 0; i < childCount; i++) {
            // Only the column term depends on x, so the row placement is unchanged.
            children[i].setX(this.x + cellWidth * (i % columns));
        }
        toolBar.setX(this.x);
    }

    /**
     * This sets the y position and moves the cells and the text bar with it.
     *
     * @param y This is the new y position.
     */
    public final void setY(int y) {
        this.y = y;
        for (int i = 0; i < childCount; i++) {
            // Each cell keeps its own row; the bar keeps its configured height.
            children[i].setY(this.y + cellHeight * (i / columns));
        }
        toolBar.setY(this.y + this.height - barHeight);
    }

    /**
     * This sets the width and resizes the cells and the text bar.
     *
     * @param width This is the new width.
     */
    public final void setWidth(int width) {

        this.width = width;
        cellWidth = this.width / columns;
        for (int i = 0; i < childCount; i++) {
            children[i].setWidth(cellWidth);
            children[i].setX(x + cellWidth * (i % columns));
        }
        toolBar.setWidth(this.width);
        
    }

    /**
     * This sets the height; the text bar takes half of it.
     *
     * @param height This is the new height.
     */
    public final void setHeight(int height) {
        this.height = height;
        // From here on the bar takes half the height. For example, height 100 and 3 rows give a
        // bar of 50 and cells 16 high.
        barHeight = this.height / 2;
        cellHeight = (this.height - barHeight) / rows;
        for (int i = 0; i < childCount; i++) {
            children[i].setHeight(cellHeight);
            children[i].setY(this.y + cellHeight * (i / columns));
        }
        toolBar.setHeight(barHeight);
        toolBar.setY(this.y + this.height - barHeight);
    }

    /**
     * @param g javax.microedition.lcdui.Graphics
     */
    public final void paint(Graphics g, int dh, int dv) {
    
        super.drawBackground(g, dh, dv);

        for (int i = 0; i < childCount; i++) {
            // Each cell is painted before the style setters below run, so new style values show up
            // only from the next frame.
            children[i].paint(g, dh, dv);
            children[i].setBgColor(this.bgColor);
            children[i].setListener(listener);
            children[i].setTransparent(this.transparent);
            children[i].setDrawBorder(this.drawBorder);
            children[i].setFocusBgColor(this.focusBgColor);
            children[i].setFont(this.font);

            children[i].setFocusBorderColor(this.focusBorderColor);
        }
        toolBar.setBgColor(this.bgColor);
        toolBar.setListener(listener);
        toolBar.setTransparent(this.transparent);
        toolBar.setDrawBorder(this.drawBorder);
        toolBar.setFocusBgColor(this.focusBgColor);
        toolBar.setFont(this.font);
        toolBar.setFocusBorderColor(this.focusBorderColor);

        // The selected cell is painted a second time so that its selected look lands above its
        // neighbours.
        children[currentIndex].setSelected(state != 0);
        children[currentIndex].paint(g, dh, dv);

        toolBar.paint(g, dh, dv);
        super.drawBorder(g, dh, dv);
    }
}
