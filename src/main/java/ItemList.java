/*
 * A tab bar. Each addItem creates a MenuContainer child plus a HudItem tab view for it, and makes
 * the newest child the current one. refreshStates gives the child whose index equals currentIndex
 * the list's own state and the list as its listener, and sets every other child and tab to state
 * 0. paint draws the shown tabs side by side itemWidth apart, underlines the selected tab, and
 * paints only the selected child's content below the tab row. getSelectedItem uses currentIndex
 * directly as an array position.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemList extends BaseItem implements StageListener {
	/**
	 * Parallel to children. The tab view at position i shows the text of children[i].
	 */
	private HudItem[] itemViews;
	private int itemWidth;
	private int itemHeight;

	public ItemList(int left, int top, int width, int height) {
		// Each tab is three character widths wide and one character width tall.
		this.itemViews = new HudItem[maxItems];
		this.itemWidth = charWidth * 3;
		this.itemHeight = charWidth;
		this.x = 0;
		this.y = 0;
		this.width = width;
		this.height = height;
		this.setState(2);
	}

	public final boolean addItem(String label) {
		// At most maxItems children. Beyond that a message is printed and false is returned, with
		// nothing changed.
		if(this.childCount > maxItems - 1) {
			System.out.println("Item index too big.");
			return false;
		} else {
			if(this.childCount == 0) {
				// The array grows by exactly one per add, so children.length always equals
				// childCount after an add.
				this.children = new BaseItem[this.childCount + 1];
			} else {
				BaseItem[] previous = new BaseItem[this.childCount + 1];
				System.arraycopy(this.children, 0, previous, 0, this.childCount);
				this.children = new BaseItem[this.childCount + 1];
				System.arraycopy(previous, 0, this.children, 0, this.childCount);
			}

			this.children[this.childCount] = new MenuContainer(label, this.x, this.y, this.width, this.height);
			// The new child takes nextIndex and becomes current, so each add selects the newest
			// tab.
			this.children[this.childCount].index = nextIndex;
			this.children[this.childCount].setText(label);
			this.itemViews[this.childCount] = new HudItem(this.children[this.childCount].title, this.x, this.y, this.itemWidth, this.itemHeight);
			this.itemViews[this.childCount].setText(this.children[this.childCount].text);
			// The view copies the list's focusable, shown, selected and listener values at add
			// time. Only its state and text are updated later, by refreshStates and paint.
			this.itemViews[this.childCount].setFocusable(focusable);
			this.itemViews[this.childCount].show(isShown());
			this.itemViews[this.childCount].setSelected(state == 1);
			this.itemViews[this.childCount].setListener(listener);
			currentIndex = nextIndex;
			++nextIndex;
			++this.childCount;
			// Resets the previously current child and its tab to state 0 and hands this list's
			// state to the new one.
			this.refreshStates();
			return true;
		}
	}

	/**
	 * Called back by the current child, which has this list as its listener. It restores state 2
	 * and reapplies the states.
	 */
	public final void onStage(int stageId) {
		this.setState(2);
		this.refreshStates();
	}

	public final MenuContainer getSelectedItem() {
		return (MenuContainer)this.children[currentIndex];
	}

	protected final void refreshStates() {
		for(int i = 0; i < this.childCount; ++i) {
			if(this.children[i].index == currentIndex) {
				this.children[i].setState(this.state);
				this.itemViews[i].setState(this.state);
				this.children[i].setListener(this);
			} else {
				this.children[i].setState(0);
				this.itemViews[i].setState(0);
			}
		}

	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		for(int i = 0; i < this.childCount; ++i) {
			if(this.children[i].isShown()) {
				this.itemViews[i].setText(this.children[i].text);
				// Tab i is offset by i * itemWidth. With an itemWidth of 30 the third tab starts
				// 60 pixels right.
				this.itemViews[i].paint(g, offsetX + i * this.itemWidth, offsetY);
			}
		}

		if(this.childCount > 0) {
			if(this.getSelectedItem().isShown()) {
				// Underline the selected tab
				g.setColor(focusBorderColor);
				// Two lines at rows itemHeight - 1 and itemHeight, each inset one pixel at both
				// ends, give a two-pixel-thick underline.
				g.drawLine(this.x + offsetX + currentIndex * this.itemWidth + 1, this.y + offsetY + this.itemHeight - 1, this.x + offsetX + currentIndex * this.itemWidth + this.itemWidth - 1, this.y + offsetY + this.itemHeight - 1);
				g.drawLine(this.x + offsetX + currentIndex * this.itemWidth + 1, this.y + offsetY + this.itemHeight, this.x + offsetX + currentIndex * this.itemWidth + this.itemWidth - 1, this.y + offsetY + this.itemHeight);
			}

			// Only the selected item's content is painted, below the tab row.
			this.getSelectedItem().paint(g, offsetX, offsetY + this.itemHeight);
		}

	}
}
