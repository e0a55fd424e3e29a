import javax.microedition.lcdui.Graphics;

/**
 * A container that keeps its children in an array grown to exactly itemCount entries.
 */
public final class MenuContainer extends BaseItem implements StageListener
{
    public MenuContainer(String label, int x, int y, int width, int height)
    {
        this.label = label;
        this.caption = label;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        this.items = new BaseItem[maxItems];

        setActive(true);
        setState(2);
    }

    /**
     * Refuses the item once maxItems are held. Focusable items get focus indices in the order they
     * are added.
     */
    public final boolean addItem(BaseItem item)
    {
        if(itemCount > maxItems - 1)
        {
            System.out.println("Item index too large.");
            return false;
        }
        if(itemCount == 0)
        {
            items = new BaseItem[itemCount + 1];
        }
        else
        {
            // Copies the old items into a one-larger array so the new item fits at itemCount.
            BaseItem[] tmp = new BaseItem[itemCount + 1];
            System.arraycopy(items, 0, tmp, 0, itemCount);
            items = new BaseItem[itemCount + 1];
            System.arraycopy(tmp, 0, items, 0, itemCount);
        }

        items[itemCount] = item;
        items[itemCount].order = order++;
        if(items[itemCount].isFocusable())
        {
            items[itemCount].focusIndex = focusableCount;
            focusableCount++;
        }
        itemCount++;
        return true;
    }

    protected final void setParent(StageListener listener)
    {
        this.listener = listener;
        setState(2);
    }

    /**
     * Whatever change is passed in, the container sets state 2 and forwards 2 to its listener.
     */
    public final void onStage(int change)
    {
        setState(2);
        if(null != this.listener)
        {
            listener.onStage(2);
        }
    }

    public final void paint(Graphics g, int offX, int offY)
    {
        super.paintBackground(g, offX, offY);

        for(int index = 0; index < itemCount; index++)
        {
            // Child positions are relative to the container, so its own offset is added to theirs.
            items[index].paint(g, x + offX, y + offY);
        }

        // the focused item is drawn again so it ends up on top
        int focusedItemIndx = itemIndexOfFocus(currentFocus);
        if(focusedItemIndx != -1)
        {
            items[focusedItemIndx].paint(g, x + offX, y + offY);
        }

        super.paintForeground(g, offX, offY);
    }

}  // End of MenuContainer class
