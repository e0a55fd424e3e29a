/*
 * Works as a drop-down style list. setText splits a comma-terminated string into HudItem children,
 * and the setters forward position, size and alpha to every child. paint draws the current child
 * and, in state 2, the whole list stacked beside or below it, plus a triangle arrow in a
 * right-hand column. Children are narrower than the list by columnOffset so the arrow column stays
 * clear.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemList2 extends BaseItem
  implements StageListener
{
  private MenuContainer parent;
  /**
   * Width of the arrow column, three character widths, taken off each child's width.
   */
  private int columnOffset = 3 * charWidth;
  private boolean showArrow = true;

  public ItemList2(MenuContainer parent, String title, int x, int y, int width, int height)
  {
    this.parent = parent;
    this.title = title;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    show(true);
    setText("\ufffd\ufffd,\ufffd\ufffd,");
  }

  public final void setX(int x)
  {
    this.x = x;
    for (int i = 0; i < this.childCount; i++)
      this.children[i].setX(x);
  }

  public final void setY(int y) {
    this.y = y;
    for (int i = 0; i < this.childCount; i++)
      this.children[i].setY(y);
  }

  public final void setWidth(int width) {
    this.width = width;
    for (int i = 0; i < this.childCount; i++)
      this.children[i].setWidth(width - this.columnOffset);
  }

  public final void setHeight(int height) {
    this.height = height;
    for (int i = 0; i < this.childCount; i++)
      this.children[i].setHeight(height);
  }

  public final void setText(String config) {
    // Counters reset before parsing, so a repeated call rebuilds the list instead of appending to
    // it; any text after the last comma is ignored.
    this.childCount = (this.nextIndex = 0);
    super.setText(config);
    this.text = config;
    // one child item per comma-terminated entry
    int i = 0; for (int start = 0; i < config.length(); i++)
      if (config.charAt(i) == ',') {
        String label = config.substring(start, i);
        // Labels beyond maxItems are reported and skipped, but parsing continues to the end of the
        // string.
        if (this.childCount > this.maxItems - 1) {
          System.out.println("Item index too big.");
        } else {
          if (this.childCount == 0)
          {
            this.children = new BaseItem[this.childCount + 1];
          } else {
            // Grows the child array by one slot per label and copies the existing entries across.
            BaseItem[] grown = new BaseItem[this.childCount + 1];
            System.arraycopy(this.children, 0, grown, 0, this.childCount);
            this.children = new BaseItem[this.childCount + 1];
            System.arraycopy(grown, 0, this.children, 0, this.childCount);
          }
          this.children[this.childCount] = 
            new HudItem(label, this.x, this.y, this.width - this.columnOffset, this.height);

          this.children[this.childCount].setState(0);
          this.children[this.childCount].setText(label);
          this.children[this.childCount].setAlpha(this.alpha);
          this.children[this.childCount].setTextColor(this.textColor);
          this.children[this.childCount].setTextColor(this.textColor);
          this.children[this.childCount].setListener(this.listener);
          if (this.children[this.childCount].isFocusable()) {
            // Only focusable children get an index, so indices run 0, 1, 2 over focusable items
            // and skip the rest.
            this.children[this.childCount].index = (this.nextIndex++);
          }

          this.childCount += 1;
        }

        start = i + 1;
      }
  }

  public final void setAlpha(int value)
  {
    // The byte cast wraps values above 127, so 200 becomes -56, and that wrapped value is what the
    // children receive.
    this.alpha = ((byte)value);

    for (int i = 0; i < this.childCount; i++)
      this.children[i].setAlpha(this.alpha);
  }

  protected final void setListener(StageListener listener)
  {
    this.listener = listener;
    // Attaching a listener switches the list into state 2, the expanded state that paint draws.
    setState(2);
  }

  public final void onStage(int stage)
  {
    refreshStates();
  }

  public final void paint(Graphics graphics, int offsetX, int offsetY)
  {
    super.drawBackground(graphics, offsetX, offsetY);

    // Needs at least one child and a valid currentIndex, or this indexing fails.
    this.children[this.currentIndex].setState(this.state);
    this.children[this.currentIndex].paint(graphics, offsetX, offsetY);
    switch (this.state)
    {
    case 2:
      this.children[this.currentIndex].paint(graphics, offsetX, offsetY);
      for (int i = 0; i < this.childCount; i++) {
        this.children[i].setState(0);
        int childX = offsetX;
        int childY = 0;
        // A list at x 0 opens to its right, starting level with its own row; any other list opens
        // below, starting one row down. If the rows would pass the parent's height, the block is
        // shifted up. Example: height 20, 4 children, y 0, x 10 and parent height 100 give childY
        // = offsetY + 21, 41, 61, 81.
        if (this.x == 0) {
          childX = offsetX + this.width;

          if (this.y + this.childCount * this.height > this.parent.height)
            childY = offsetY + i * this.height + 1 - (this.childCount - 1) * this.height;
          else {
            childY = offsetY + i * this.height + 1;
          }
        }
        else if (this.y + this.childCount * this.height > this.parent.height)
          childY = offsetY + (i + 1) * this.height + 1 - (this.childCount + 1) * this.height;
        else
          childY = offsetY + (i + 1) * this.height + 1;

        this.children[i].paint(graphics, childX, childY);
      }
    }

    super.drawBorder(graphics, offsetX, offsetY);
    graphics.setColor(this.textColor);
    // Draws a downward triangle in the arrow column. With charWidth 8 (columnOffset 24), relative
    // to x + offsetX and y + offsetY, its top edge runs from width-20 to width-4 at y 12 and its
    // tip sits at width-12, y 20.
    if (this.showArrow)
      graphics.fillTriangle(this.x + offsetX + this.width - this.columnOffset + charWidth / 2, 
        this.y + offsetY + charWidth + charWidth / 2, this.x + offsetX + this.width - charWidth / 2, 
        this.y + offsetY + charWidth + charWidth / 2, this.x + offsetX + this.width - this.columnOffset / 2, 
        this.y + offsetY + 2 * charWidth + charWidth / 2);
  }
}
