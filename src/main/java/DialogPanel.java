/*
 * A dialog box drawn at fixed coordinates on a screen 240 pixels wide. The constructors differ
 * only in whether they keep text, lines or neither, and each then loads the frame images into the
 * static GameMenu.images array once. paint draws the same frame for every mode and then switches
 * on mode to draw that mode's content, such as yes/no prompts with a marker placed by selection,
 * centred messages, a level-up stat table read from the hero through menu.gameCanvas, and a
 * sell-count prompt read from menu. Mode 12 also writes menu.selectedItem while painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DialogPanel {
	String text;
	/**
	 * Chooses the layout in paint. Modes 2, 3 and any value without a case draw only the frame.
	 */
	int mode;
	/**
	 * 0 puts the marker beside the left option. Any other value puts it beside the right option.
	 */
	int selection;
	private int tickCount;
	/**
	 * Mode 6 reads lines[0] through lines[2] and mode 8 reads lines[0], so the array must be at
	 * least that long for those modes.
	 */
	private String[] lines;
	private int auxValue;
	private int auxState;
	private final GameMenu menu;

	DialogPanel(GameMenu menu, String text, int mode) {
		this.menu = menu;
		this.text = null;
		this.mode = 0;
		this.selection = 0;
		this.tickCount = 0;
		this.lines = null;
		this.auxValue = 0;
		this.auxState = 0;
		this.text = text;
		this.mode = mode;
		loadImages();
	}

	/**
	 * Only the mode is kept and text stays null, so this constructor suits modes that never read
	 * text (0, 4, 5 and 10 do read it).
	 */
	DialogPanel(GameMenu menu, int mode, int option) {
		this.menu = menu;
		this.text = null;
		this.mode = 0;
		this.selection = 0;
		this.tickCount = 0;
		this.lines = null;
		this.auxValue = 0;
		this.auxState = 0;
		this.mode = mode;
		loadImages();
	}

	/**
	 * Keeps the lines array that modes 6 and 8 draw.
	 */
	DialogPanel(GameMenu menu, int mode, String[] lines) {
		this.menu = menu;
		this.text = null;
		this.mode = 0;
		this.selection = 0;
		this.tickCount = 0;
		this.lines = null;
		this.auxValue = 0;
		this.auxState = 0;
		this.mode = mode;
		this.lines = lines;
		loadImages();
	}

	DialogPanel(GameMenu menu, int mode) {
		this.menu = menu;
		this.text = null;
		this.mode = 0;
		this.selection = 0;
		this.tickCount = 0;
		this.lines = null;
		this.auxValue = 0;
		this.auxState = 0;
		this.mode = mode;
		loadImages();
	}

	// The dialog frame images are shared and loaded only once
	private void loadImages() {
		// The frame images are static on GameMenu, so the first panel loads them and later
		// panels reuse them.
		if(GameMenu.images == null) {
			// paint reads these slots by index. Slot 5 is the indicator that moves by one pixel,
			// slot 7 is the selection marker, and the other slots build the frame.
			GameMenu.images = new Image[8];
			GameMenu.images[0] = GameUtils.loadImage("sg2/shu");
			GameMenu.images[1] = GameUtils.loadImage("sg2/form1");
			GameMenu.images[2] = GameUtils.loadImage("sg2/form2");
			GameMenu.images[3] = GameUtils.loadImage("sg2/form3");
			GameMenu.images[4] = GameUtils.loadImage("sg2/form4");
			GameMenu.images[5] = GameUtils.loadImage("sg2/form5");
			GameMenu.images[6] = GameUtils.loadImage("sg2/form6");
			GameMenu.images[7] = GameUtils.loadImage("sg2/san");
		}

	}

	final void paint(Graphics g) {
		// The frame is the same for every mode. Several strips are stacked a few pixels apart to
		// fill the side area.
		g.drawImage(GameMenu.images[1], 32, 156, 0);
		g.drawImage(GameMenu.images[1], 32, 159, 0);
		g.drawImage(GameMenu.images[1], 32, 162, 0);
		g.drawImage(GameMenu.images[1], 32, 165, 0);
		g.drawImage(GameMenu.images[2], 32, 135, 0);
		g.drawImage(GameMenu.images[2], 32, 172, 0);
		g.drawImage(GameMenu.images[3], 32, 123, 0);
		// Transform 3 draws the same image turned 180 degrees lower down, so one asset serves both
		// the upper and lower pieces.
		g.drawRegion(GameMenu.images[3], 0, 0, GameMenu.images[3].getWidth(), GameMenu.images[3].getHeight(), 3, 32, 189, 0);
		g.drawImage(GameMenu.images[4], 32, 107, 0);
		g.drawRegion(GameMenu.images[4], 0, 0, GameMenu.images[4].getWidth(), GameMenu.images[4].getHeight(), 3, 32, 201, 0);
		g.drawImage(GameMenu.images[6], 32, 152, 0);
		g.drawImage(GameMenu.images[6], 32, 168, 0);
		// Transform 5 turns image 0 by 90 degrees. For the copies at x 209 the anchor 24
		// (RIGHT|TOP) places their right edge on that x, so the left and right copies line up as a
		// pair.
		g.drawRegion(GameMenu.images[0], 0, 0, GameMenu.images[0].getWidth(), GameMenu.images[0].getHeight(), 5, 32, 104, 0);
		g.drawRegion(GameMenu.images[0], 0, 0, GameMenu.images[0].getWidth(), GameMenu.images[0].getHeight(), 5, 209, 104, 24);
		g.drawRegion(GameMenu.images[0], 0, 0, GameMenu.images[0].getWidth(), GameMenu.images[0].getHeight(), 5, 32, 217, 0);
		g.drawRegion(GameMenu.images[0], 0, 0, GameMenu.images[0].getWidth(), GameMenu.images[0].getHeight(), 5, 209, 217, 24);
		switch(this.mode) {
		case 0:
			// blink is 0 or 1 and flips every two frames. For example, frames 4 and 5 give 4/2=2
			// and 5/2=2, both &1 = 0, while frames 6 and 7 give 3, so &1 = 1. The indicator drawn
			// at blink + 203 therefore bobs by one pixel.
			int blink = GameCanvas.frameCount / 2 & 1;
			g.drawImage(GameMenu.images[5], 113, blink + 203, 0);
			g.drawString("Có", 52, 188, 0);
			g.drawString("Không", 189, 188, 24);
			if(0 == this.selection) {
				// Transform 2 mirrors the marker. In the else branch anchor 24 right-aligns it at
				// x 174 next to the right-hand option.
				g.drawRegion(GameMenu.images[7], 0, 0, GameMenu.images[7].getWidth(), GameMenu.images[7].getHeight(), 2, 37, 188, 0);
			} else {
				g.drawRegion(GameMenu.images[7], 0, 0, GameMenu.images[7].getWidth(), GameMenu.images[7].getHeight(), 2, 174, 188, 24);
			}

			GameUtils.drawWrapped(g, this.text, 35, 115, 170);
			return;
		// Mode 1 shows only the frame and counts the frames it has been painted.
		case 1:
			++this.tickCount;
			return;
		case 2:
		case 3:
		default:
			break;
		case 4:
			blink = GameCanvas.frameCount / 2 & 1;
			g.drawImage(GameMenu.images[5], 113, blink + 203, 0);
			// The layout depends on an exact equals match on the whole string, diacritics
			// included. The matched short strings are centred on one line in colour 14609297, and
			// the rest are wrapped starting at x 40 or 45.
			if(!this.text.equals("Đầy") && !this.text.equals("Mua thành công")) {
				if(!this.text.equals("Tiếp tục chiến đấu") && !this.text.equals("Các vật liệu cần để năng cấp vũ khí")) {
					if(this.text.equals("Tui vũ khí đã đầy,hãy bán bớt đi dồ cùi")) {
						GameUtils.drawWrapped(g, this.text, 40, 125, 170);
					} else {
						GameUtils.drawWrapped(g, this.text, 45, 125, 170);
					}
				} else {
					g.setColor(14609297);
					GameUtils.drawWrapped(g, this.text, 40, 125, 170);
				}
			} else {
				g.setColor(14609297);
				// Centring uses 120 minus half the string width. A 100-pixel string starts at x
				// 70.
				g.drawString(this.text, 120 - GameCanvas.font.stringWidth(this.text) / 2, 155, 0);
			}

			return;
		case 5:
			g.drawString(this.text, 120 - GameCanvas.font.stringWidth(this.text) / 2, 155, 0);
			return;
		case 6:
			g.setColor(15348043);
			// Shift binds looser than minus, so this is (240 - width) >> 1. A 100-pixel line gives
			// 140 >> 1 = 70, the same centring as above.
			g.drawString(this.lines[0], 240 - GameCanvas.font.stringWidth(this.lines[0]) >> 1, 155, 0);
			g.drawString(this.lines[1], 240 - GameCanvas.font.stringWidth(this.lines[1]) >> 1, 175, 0);
			g.drawString(this.lines[2], 240 - GameCanvas.font.stringWidth(this.lines[2]) >> 1, 195, 0);
			// The colour goes back to 14609297 after the highlighted lines so that later drawing
			// uses the normal text colour.
			g.setColor(14609297);
			return;
		case 7:
			g.setColor(15348043);
			g.drawString("Nâng cấp", 240 - GameCanvas.font.stringWidth("Nâng cấp") >> 1, 113, 0);
			g.setColor(14609297);
			g.drawString("Xếp hạng:", 38, 133, 0);
			g.drawString("Hp:", 38, 153, 0);
			g.drawString("Tấn công:", 38, 173, 0);
			g.drawString("Thủ:", 38, 193, 0);
			// Each row puts the old value right-aligned (anchor 24) at x 130 and the new value
			// left-aligned (anchor 20) at x 160, with an arrow at x 138 between them.
			g.drawString("" + (this.menu.gameCanvas.hero.getLevel() - 1), 130, 133, 24);
			g.drawString("" + this.menu.gameCanvas.hero.getLevel(), 160, 133, 20);
			// level - 1 gives the stats before the upgrade.
			g.drawString("" + this.menu.gameCanvas.hero.computeMaxHpFor(this.menu.gameCanvas.hero.level - 1), 130, 153, 24);
			g.drawString("" + this.menu.gameCanvas.hero.computeMaxHpFor(this.menu.gameCanvas.hero.level), 160, 153, 20);
			g.drawString("" + this.menu.gameCanvas.hero.computeAttackFor(this.menu.gameCanvas.hero.level - 1), 130, 173, 24);
			g.drawString("" + this.menu.gameCanvas.hero.computeAttackFor(this.menu.gameCanvas.hero.level), 160, 173, 20);
			g.drawString("" + this.menu.gameCanvas.hero.computeDefenseFor(this.menu.gameCanvas.hero.level - 1), 130, 193, 24);
			g.drawString("" + this.menu.gameCanvas.hero.computeDefenseFor(this.menu.gameCanvas.hero.level), 160, 193, 20);
			// One arrow per row, drawn at y 140 to 200, 7 pixels below the matching text row.
			g.drawImage(this.menu.gameCanvas.arrowImage, 138, 140, 20);
			g.drawImage(this.menu.gameCanvas.arrowImage, 138, 160, 20);
			g.drawImage(this.menu.gameCanvas.arrowImage, 138, 180, 20);
			g.drawImage(this.menu.gameCanvas.arrowImage, 138, 200, 20);
			// Here the indicator is drawn without the blink offset, so it stays still.
			g.drawImage(GameMenu.images[5], 114, 217, 0);
			return;
		case 8:
			blink = GameCanvas.frameCount / 2 & 1;
			g.setColor(15348043);
			g.drawString("Phần thưởng:Đánh bại trùm.", 240 - GameCanvas.font.stringWidth("Phần thưởng:Đánh bại trùm.") >> 1, 125, 20);
			g.setColor(14609297);
			// Anchor 20 (LEFT|TOP) still uses the (240 - width) >> 1 centring.
			g.drawString(this.lines[0], 240 - GameCanvas.font.stringWidth(this.lines[0]) >> 1, 182, 20);
			g.drawImage(GameMenu.images[5], 114, blink + 217, 0);
			return;
		case 9:
			blink = GameCanvas.frameCount / 2 & 1;
			g.drawString("Xóa lưu trữ", 240 - GameCanvas.font.stringWidth("Xóa lưu trữ") >> 1, 125, 20);
			g.drawString("Bắt đầu chơi mới?", 240 - GameCanvas.font.stringWidth("Bắt đầu chơi mới?") >> 1, 145, 20);
			g.drawString("Có", 60, 190, 0);
			g.drawString("Không", 180, 190, 0);
			// The marker positions match mode 0 even though the labels here are at x 60 and 180.
			if(0 == this.selection) {
				g.drawRegion(GameMenu.images[7], 0, 0, GameMenu.images[7].getWidth(), GameMenu.images[7].getHeight(), 2, 37, 188, 0);
			} else {
				g.drawRegion(GameMenu.images[7], 0, 0, GameMenu.images[7].getWidth(), GameMenu.images[7].getHeight(), 2, 174, 188, 24);
			}

			g.drawImage(GameMenu.images[5], 114, blink + 203, 0);
			return;
		case 10:
			blink = GameCanvas.frameCount / 2 & 1;
			g.drawImage(GameMenu.images[5], 113, blink + 203, 0);
			g.drawString("Có", 52, 188, 0);
			g.drawString("Không", 189, 188, 24);
			if(0 == this.selection) {
				g.drawRegion(GameMenu.images[7], 0, 0, GameMenu.images[7].getWidth(), GameMenu.images[7].getHeight(), 2, 37, 188, 0);
			} else {
				// Same as mode 0 except that the right-hand marker sits at x 164 instead of 174.
				g.drawRegion(GameMenu.images[7], 0, 0, GameMenu.images[7].getWidth(), GameMenu.images[7].getHeight(), 2, 164, 188, 24);
			}

			GameUtils.drawWrapped(g, this.text, 35, 115, 170);
			return;
		case 11:
			String prefix = "Nhận được băng ngọc, bạn";
			g.setColor(14609297);
			// The width is measured on the full joined string that is drawn, so the line is
			// centred.
			g.drawString(prefix + " có thể", 240 - GameCanvas.font.stringWidth("Nhận được băng ngọc, bạn có thể") >> 1, 125, 20);
			g.drawString("Chọn giao diện lựa chọn kỹ năng của bạn", 240 - GameCanvas.font.stringWidth("Chọn giao diện lựa chọn kỹ năng của bạn") >> 1, 145, 20);
			blink = GameCanvas.frameCount / 2 & 1;
			g.drawImage(GameMenu.images[5], 113, blink + 203, 0);
			return;
		case 12:
			// Painting also updates menu.selectedItem, so this mode changes state each frame it
			// is drawn.
			int itemIndex = Character.indexOf(this.menu.gameCanvas.battle.getStageIndex(), this.menu.gameCanvas.hero.fragmentStages[this.menu.gameCanvas.hero.kind]);
			this.menu.selectedItem = itemIndex;
			g.setColor(14609297);
			g.drawString("Nhận được" + ItemNames.fragmentNames[itemIndex] + ", có thể", 240 - GameCanvas.font.stringWidth("Mở để thu thập khí, bạn có thể") >> 1, 125, 20);
			g.drawString("Chọn giao diện lựa chọn kỹ năng của bạn", 240 - GameCanvas.font.stringWidth("Chọn giao diện lựa chọn kỹ năng của bạn") >> 1, 145, 20);
			return;
		case 13:
			String label = "Số lượng bán ra";
			g.drawString("OK", 52, 188, 0);
			g.drawString("Quay lại", 189, 188, 24);
			// Two markers, one plain and one mirrored, sit on either side of the count drawn at x
			// 150.
			g.drawImage(GameMenu.images[7], 130, 128, 0);
			g.drawRegion(GameMenu.images[7], 0, 0, GameMenu.images[7].getWidth(), GameMenu.images[7].getHeight(), 2, 180, 128, 24);
			GameUtils.drawWrapped(g, label, 45, 125, 170);
			g.setColor(14609297);
			// refresh runs before counts is read, so the number shown matches the current menu
			// state. When countIndex is 1, counts[0] is shown, otherwise counts[1].
			this.menu.refresh();
			if(this.menu.countIndex == 1) {
				g.drawString("" + this.menu.counts[0], 150, 126, 0);
			} else {
				g.drawString("" + this.menu.counts[1], 150, 126, 0);
			}

			g.drawImage(GameMenu.images[5], 113, 203, 0);
		}

	}
}
