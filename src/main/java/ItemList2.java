import javax.microedition.lcdui.Graphics;

public final class ItemList2 extends BaseItem
  implements StageListener
{
  private MenuContainer parent;
  /**
   * Width reserved for the arrow column, three cells wide; child items get the rest.
   */
  private int columnOffset = 3 * cellSize;

  public ItemList2(MenuContainer parent, String title, int x, int y, int width, int height)
  {
    this.parent = parent;
    this.title = title;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    setVisible(true);
    setConfig("\ufffd\ufffd,\ufffd\ufffd,");
  }

  public final void setX(int x)
  {
    this.x = x;
    for (int i = 0; i < this.itemCount; i++)
      this.items[i].setX(x);
  }

  public final void setY(int y) {
    this.y = y;
    for (int i = 0; i < this.itemCount; i++)
      this.items[i].setY(y);
  }

  public final void setWidth(int width) {
    this.width = width;
    for (int i = 0; i < this.itemCount; i++)
      this.items[i].setWidth(width - this.columnOffset);
  }

  public final void setHeight(int height) {
    this.height = height;
    for (int i = 0; i < this.itemCount; i++)
      this.items[i].setHeight(height);
  }

  public final void setConfig(String config) {
    // Resets the child list. Anything after the last comma is not turned into an item.
    this.itemCount = (this.nextIndex = 0);
    super.setConfig(config);
    this.config = config;
    // one child item per comma-terminated entry
    int i = 0; for (int k = 0; i < config.length(); i++)
      if (config.charAt(i) == ',') {
        int j = i;
        String label = config.substring(k, j);
        // Entries past maxItems are reported and dropped, not stored.
        if (this.itemCount > this.maxItems - 1) {
          System.out.println("Item index too big.");
        } else {
          if (this.itemCount == 0)
          {
            this.items = new BaseItem[this.itemCount + 1];
          } else {
            // Grows the array by one each time, copying twice. For n entries this is O(n squared).
            BaseItem[] grown = new BaseItem[this.itemCount + 1];
            System.arraycopy(this.items, 0, grown, 0, this.itemCount);
            this.items = new BaseItem[this.itemCount + 1];
            System.arraycopy(grown, 0, this.items, 0, this.itemCount);
          }
          this.items[this.itemCount] = 
            new HudItem(label, this.x, this.y, this.width - this.columnOffset, this.height);

          this.items[this.itemCount].setArrow(this.showArrow);
          this.items[this.itemCount].setEnabled(false);
          this.items[this.itemCount].setConfig(label);
          this.items[this.itemCount].setAlpha(this.mode);
          this.items[this.itemCount].setTextColor(this.color);
          this.items[this.itemCount].setColor(this.color);
          this.items[this.itemCount].setFlag(this.flag);
          this.items[this.itemCount].setWeight(this.weight);
          this.items[this.itemCount].attach(this.group);
          if (this.items[this.itemCount].isSelectable()) {
            // Only selectable items get consecutive indices, so indices skip the ones that cannot
            // be selected.
            this.items[this.itemCount].index = (this.nextIndex++);
          }

          this.itemCount += 1;
        }

        k = i + 1;
      }
  }

  public final void setAlpha(int mode)
  {
    this.mode = ((byte)mode);

    for (int i = 0; i < this.itemCount; i++)
      this.items[i].setAlpha(this.mode);
  }

  protected final void attach(StageListener listener)
  {
    this.listener = listener;
    setLayout(2);
  }

  public final void onStage(int stage)
  {
    refresh();
  }

  public final void paint(Graphics graphics, int offsetX, int offsetY)
  {
    super.paintBack(graphics, offsetX, offsetY);

    // focus must be a valid index; an empty config leaves items without entries and this throws.
    this.items[this.focus].setLayout(this.layout);
    this.items[this.focus].setStyle(this.style);
    this.items[this.focus].paint(graphics, offsetX, offsetY);
    switch (this.layout)
    {
    case 2:
      this.items[this.focus].setStyle(this.style);
      this.items[this.focus].paint(graphics, offsetX, offsetY);
      for (int i = 0; i < this.itemCount; i++) {
        this.items[i].setEnabled(false);
        int j = offsetX;
        int k = 0;
        if (this.x == 0) {
          j = offsetX + this.width;

          // If the list would run past the parent's bottom edge, it is drawn upward instead.
          if (this.y + this.itemCount * this.height > this.parent.height)
            k = offsetY + i * this.height + 1 - (this.itemCount - 1) * this.height;
          else {
            k = offsetY + i * this.height + 1;
          }
        }
        else if (this.y + this.itemCount * this.height > this.parent.height)
          k = offsetY + (i + 1) * this.height + 1 - (this.itemCount + 1) * this.height;
        else
          k = offsetY + (i + 1) * this.height + 1;

        this.items[i].paint(graphics, j, k);
      }
    }

    super.paintFront(graphics, offsetX, offsetY);
    graphics.setColor(this.color);
    // Draws the arrow as a triangle in the reserved right-hand column, pointing down.
    if (this.showArrow)
      graphics.fillTriangle(this.x + offsetX + this.width - this.columnOffset + cellSize / 2, 
        this.y + offsetY + cellSize + cellSize / 2, this.x + offsetX + this.width - cellSize / 2, 
        this.y + offsetY + cellSize + cellSize / 2, this.x + offsetX + this.width - this.columnOffset / 2, 
        this.y + offsetY + 2 * cellSize + cellSize / 2);
  }
}
