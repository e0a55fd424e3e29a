import javax.microedition.lcdui.Graphics;

/**
 * A grid panel of cells with a text bar below them.
 */

public final class ItemGrid extends BaseItem {

    private TextBar toolBar;
    private int barHeight;
    private int cellWidth;
    private int cellHeight;

    /**
     * This constructs a new grid item.
     *
     * @param x,y is the location of this item
     * @param columns not used, the grid always has three columns
     * @param rows not used, the grid always has three rows
     * @param textBarHeight define the height of bottom bar
     */
    public ItemGrid(String name, int x, int y, int width, int height, int columns, int rows, int textBarHeight) {

        this.name = name;
        // The stored config always records a 3x3 grid, whatever columns and rows are passed, and
        // ends with a comma so setConfig parses every field.
        this.config = "3,3," + textBarHeight + ",";
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        // Order matters here: x, y, width and height must be set before buildItems, which derives
        // the cell sizes and positions from them.
        this.setCentered(true);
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
        items = new BaseItem[128];
        itemCount = 0;
        nextIndex = 0;

        for (int i = 0; i < (r * c); i++) {
            String id = "item" + i;
            // Cells beyond maxItems are skipped with a message and receive no index.
            if (itemCount > (maxItems - 1)) {
                System.out.println("Item index too large.");
            } else {
                if (itemCount == 0) {
                    items = new BaseItem[ itemCount + 1 ];
                } else {
                    // The array grows by one slot per cell, copying the earlier cells across, so
                    // items.length always equals itemCount.
                    BaseItem[] temp = new BaseItem[ itemCount + 1 ];
                    System.arraycopy(items, 0, temp, 0, itemCount);
                    items = new BaseItem[ itemCount + 1];
                    System.arraycopy(temp, 0, items, 0, itemCount);
                }
                // Cells are laid out row by row. For example, cell 4 with 3 columns sits at column
                // 1, row 1.
                items[ itemCount ] = new HudItem(
                        id, this.x + cellWidth * (itemCount % columns),
                        this.y + cellHeight * (itemCount / columns),
                        cellWidth, cellHeight);
                items[ itemCount ].setVisible(false);
                items[ itemCount ].setConfig("");
                items[ itemCount ].setFocusable(true);
                if (items[ itemCount ].isSelectable()) {
                    // Only selectable cells get a consecutive index, so indexes can skip over
                    // non-selectable cells.
                    items[ itemCount ].index = nextIndex++;
                }
                itemCount++;
            }
        }
        // The bar spans the full width and sits flush with the bottom edge of the item.
        toolBar = new TextBar("tb", new String("hp:+50,3s,"), x, y + height - barHeight, width, barHeight);
        toolBar.setVisible(false);
        toolBar.setColor(0xffffff);
        toolBar.setFocusable(true);

    }

    public final void setConfig(String config) {
        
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

    protected final void setScreen(StageListener screen) {
        this.screen = screen;
        this.setLayer(2);
    }
  
    /**
     * This sets the x position and moves the cells and the text bar with it.
     *
     * @param x This is the new x position.
     */
    public final void setX(int x) {
        this.x = x;
        for (int i = 0; i < itemCount; i++) {
            // Only the column term depends on x, so the row placement is unchanged.
            items[i].setX(this.x + cellWidth * (i % columns));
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
        for (int i = 0; i < itemCount; i++) {
            // The row term uses itemCount rather than i, so every cell gets the same y; the
            // setHeight call below then places each cell in its own row.
            items[i].setY(this.y + cellHeight * (itemCount / columns));
        }
        toolBar.setY(this.y + this.height - barHeight);
        // Calling setHeight also recomputes barHeight as half the height, discarding the
        // configured value.
        this.setHeight(height);
    }

    /**
     * This sets the width and resizes the cells and the text bar.
     *
     * @param width This is the new width.
     */
    public final void setWidth(int width) {

        this.width = width;
        cellWidth = this.width / columns;
        for (int i = 0; i < itemCount; i++) {
            items[i].setWidth(cellWidth);
            items[i].setX(x + cellWidth * (i % columns));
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
        for (int i = 0; i < itemCount; i++) {
            items[i].setHeight(cellHeight);
            items[i].setY(this.y + cellHeight * (i / columns));
        }
        toolBar.setHeight(barHeight);
        toolBar.setY(this.y + this.height - barHeight);
    }

    /**
     * @param g javax.microedition.lcdui.Graphics
     */
    public final void paint(Graphics g, int dh, int dv) {
    
        super.paintBackground(g, dh, dv);

        for (int i = 0; i < itemCount; i++) {
            // Each cell is painted before the style setters below run, so new style values show up
            // only from the next frame.
            items[i].paint(g, dh, dv);
            items[i].setTint(this.tint);
            items[i].attach(stage);
            items[i].setShadow(this.shadow);
            items[i].setBorder(this.border);
            items[i].setSpacing(this.spacing);
            items[i].setFont(this.fontSet);

            items[i].setOverlay(this.overlay);
        }
        toolBar.setTint(this.tint);
        toolBar.attach(stage);
        toolBar.setShadow(this.shadow);
        toolBar.setBorder(this.border);
        toolBar.setSpacing(this.spacing);
        toolBar.setFont(this.fontSet);
        toolBar.setOverlay(this.overlay);

        // The selected cell is painted a second time so that its selected look lands above its
        // neighbours.
        items[selectedIndex].setSelected(focus);
        items[selectedIndex].paint(g, dh, dv);

        toolBar.paint(g, dh, dv);
        super.paintForeground(g, dh, dv);
    }
}
