import javax.microedition.lcdui.Graphics;

public final class ItemList extends BaseItem implements StageListener {
	private HudItem[] itemViews;
	private int itemWidth;
	private int itemHeight;

	public ItemList(int left, int top, int width, int height) {
		this.itemViews = new HudItem[maxItems];
		this.itemWidth = cellSize * 3;
		this.itemHeight = cellSize;
		this.x = 0;
		this.y = 0;
		this.width = width;
		this.height = height;
		this.setState(2);
	}

	public final boolean addItem(String label) {
		// Capacity is maxItems; itemViews is sized to it once.
		if(this.count > maxItems - 1) {
			System.out.println("Item index too big.");
			return false;
		} else {
			if(this.count == 0) {
				// items grows by exactly one per add, copying the old entries.
				this.items = new BaseItem[this.count + 1];
			} else {
				BaseItem[] previous = new BaseItem[this.count + 1];
				System.arraycopy(this.items, 0, previous, 0, this.count);
				this.items = new BaseItem[this.count + 1];
				System.arraycopy(previous, 0, this.items, 0, this.count);
			}

			this.items[this.count] = new MenuContainer(label, this.x, this.y, this.width, this.height);
			this.items[this.count].id = nextId;
			this.items[this.count].setText(label);
			this.itemViews[this.count] = new HudItem(this.items[this.count].name, this.x, this.y, this.itemWidth, this.itemHeight);
			this.itemViews[this.count].setText(this.items[this.count].text);
			this.itemViews[this.count].setFocusable(focusable);
			this.itemViews[this.count].setVisible(visible);
			this.itemViews[this.count].setSelected(selected);
			this.itemViews[this.count].attach(stage);
			// The newest item becomes selected. getSelectedItem indexes items by this id, so ids
			// must match array positions.
			selectedIndex = nextId;
			++nextId;
			++this.count;
			this.updateSelection();
			return true;
		}
	}

	public final void onStage(int stageId) {
		this.setState(2);
		this.updateSelection();
	}

	public final MenuContainer getSelectedItem() {
		return (MenuContainer)this.items[selectedIndex];
	}

	/**
	 * Only the selected item keeps the list's state and gets this list as listener; all others are
	 * reset to 0.
	 */
	protected final void updateSelection() {
		for(int i = 0; i < this.count; ++i) {
			if(this.items[i].id == selectedIndex) {
				this.items[i].setState(this.state);
				this.itemViews[i].setState(this.state);
				this.items[i].attach(this);
			} else {
				this.items[i].setState(0);
				this.itemViews[i].setState(0);
			}
		}

	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		for(int i = 0; i < this.count; ++i) {
			if(this.items[i].visible) {
				this.itemViews[i].setText(this.items[i].text);
				// Tabs are laid out side by side, itemWidth (three cells) apart.
				this.itemViews[i].paint(g, offsetX + i * this.itemWidth, offsetY);
			}
		}

		if(this.count > 0) {
			if(this.getSelectedItem().visible) {
				// Underline the selected tab
				g.setColor(highlightColor);
				// Two adjacent lines make a two-pixel underline under the selected tab.
				g.drawLine(this.x + offsetX + selectedIndex * this.itemWidth + 1, this.y + offsetY + this.itemHeight - 1, this.x + offsetX + selectedIndex * this.itemWidth + this.itemWidth - 1, this.y + offsetY + this.itemHeight - 1);
				g.drawLine(this.x + offsetX + selectedIndex * this.itemWidth + 1, this.y + offsetY + this.itemHeight, this.x + offsetX + selectedIndex * this.itemWidth + this.itemWidth - 1, this.y + offsetY + this.itemHeight);
			}

			// Only the selected item's content is painted.
			this.getSelectedItem().paint(g, offsetX, offsetY + this.itemHeight - this.itemHeight);
		}

	}
}
