/*
 * Keeps up to maxItems child items in a rectangle and paints them over its own background, drawing
 * the focused child a second time and the border last. addItem appends children and numbers only
 * the focusable ones, in the order they are added. setListener and onStage both set state 2, and
 * onStage passes on to the registered listener the fixed value 2.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuContainer extends BaseItem implements StageListener
{
    public MenuContainer(String label, int x, int y, int width, int height)
    {
        this.title = label;
        this.text = label;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        // This maxItems-sized array is dropped by the first addItem, which swaps in a one-slot
        // array; each later add grows the array by exactly one.
        this.children = new BaseItem[maxItems];

        show(true);
        setState(2);
    }

    public final boolean addItem(BaseItem item)
    {
        // Rejects once childCount reaches maxItems: with maxItems 5, the sixth add prints a
        // message and returns false.
        if(childCount > maxItems - 1)
        {
            System.out.println("Item index too large.");
            return false;
        }
        if(childCount == 0)
        {
            children = new BaseItem[childCount + 1];
        }
        else
        {
            BaseItem[] tmp = new BaseItem[childCount + 1];
            System.arraycopy(children, 0, tmp, 0, childCount);
            children = new BaseItem[childCount + 1];
            System.arraycopy(tmp, 0, children, 0, childCount);
        }

        children[childCount] = item;
        // Only focusable items draw from nextIndex, so with A (focusable), B (not) and C
        // (focusable), A gets nextIndex, C gets nextIndex + 1, and B's index is left as it was.
        if(children[childCount].isFocusable())
        {
            children[childCount].index = nextIndex;
            nextIndex++;
        }
        childCount++;
        return true;
    }

    protected final void setListener(StageListener listener)
    {
        this.listener = listener;
        setState(2);
    }

    public final void onStage(int change)
    {
        setState(2);
        if(null != this.listener)
        {
            // The incoming change value is not forwarded.
            listener.onStage(2);
        }
    }

    public final void paint(Graphics g, int offX, int offY)
    {
        super.drawBackground(g, offX, offY);

        for(int index = 0; index < childCount; index++)
        {
            children[index].paint(g, x + offX, y + offY);
        }

        // the focused item is drawn again so it ends up on top
        int focusedItemIndx = findChildIndex(currentIndex);
        if(focusedItemIndx != -1)
        {
            children[focusedItemIndx].paint(g, x + offX, y + offY);
        }

        super.drawBorder(g, offX, offY);
    }

}  // End of MenuContainer class
