/*
 * Runs a purchase screen that charges either by SMS or by in-game coins, for five purchase modes
 * (0–4) picked by setMode. paint draws the paged prompt, result or story scene for the current
 * mode and the static state, and handleInput maps keys to paging, confirming or backing out.
 * Confirming in any mode but 3 sets state 13 and sends an SMS through SmsSender. setResult takes
 * the outcome and either runs applyPurchase or moves to failure state 5. Mode 3 spends coins
 * (savedValue0); when coins run short it switches to mode 2 with pendingReturn set, so
 * handlePayResult later goes back to mode 3 through resumePending.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Manages the in-game purchase/popup-confirm screen.
// Handles SMS-based payment flows and dialog rendering for various purchase types
public final class PurchaseScreen {
	
	// which purchase this screen is handling (0-4)
	int mode = 0;
	// owning game canvas
	private GameCanvas game = null;
	// purchase prompt texts, shown page by page in paint
	private String[] messages = {
		// 0: mode 0 prompt (hero kind 0)
		"Tam Quốc Chí 2 - Chibi sách các trò chơi trò chơi chiến lược để nhắc nhở bạn: SMS theo yêu cầu, " +
		"trình diễn trò chơi kết thúc xác nhận chính hãng của bạn. Thông tin chi phí 2 nhân dân tệ / tổng số " +
		"1, tổng số 2 nhân dân tệ, không bao gồm chi phí truyền thông. Click vào \"nhu cầu\"" +
		" bắt đầu tận hưởng những dịch vụ, trả lại không phải là khoản chiết khấu. Dịch vụ khách hàng Điện thoại: " +
		"010 -55501000. Bạn sẽ lựa chọn các công ty để cung cấp các công trình trò chơi điện thoại di động, và các " +
		"chi phí thông tin 2 nhân dân tệ / tiếp tục yêu cầu bắt đầu để thưởng thức các dịch vụ, trả lại không phải là " +
		"khoản chiết khấu. Dịch vụ khách hàng Điện thoại: 0731 -55502000. Thông điệp của bạn đã được gửi 0, cần phải " +
		"gửi một tin nhắn.",
		// 1: mode 1 prompt (level cap unlock)
		"Tam Quốc Chí 2 - Chibi sách các trò chơi trò chơi chiến lược để nhắc nhở bạn: SMS theo yêu cầu, " +
		"chiến dịch chung với lực lượng không thể cưỡng lại, đã đạt đến cap cấp 12, tuy nhiên, những đám mây " +
		"cuộc hành trình trong tương lai liên kết với một đối thủ mạnh, và nguy hiểm. Mở nắp cấp độ mới để mua " +
		"là 30 kỹ năng cụ thể. Thông tin chi phí 2 nhân dân tệ / tổng số 1, tổng số 2 nhân dân tệ, không bao gồm " +
		"chi phí truyền thông. Click vào \"nhu cầu\" bắt đầu tận hưởng những dịch vụ, trả lại không phải " +
		"là khoản chiết khấu. Dịch vụ khách hàng Điện thoại: 010 -55501000. Bạn sẽ lựa chọn các công ty để cung " +
		"cấp các công trình trò chơi điện thoại di động, và các chi phí thông tin 2 nhân dân tệ / tiếp tục yêu cầu " +
		"bắt đầu để thưởng thức các dịch vụ, trả lại không phải là khoản chiết khấu. Dịch vụ khách hàng Điện thoại: " +
		"0731 -55502000. Thông điệp của bạn đã được gửi 0, cần phải gửi một tin nhắn.",
		// 2: mode 2 prompt (3000 coins)
		"Tam Quốc Chí 2 - Chibi sách các trò chơi trò chơi chiến lược để nhắc nhở bạn: SMS theo yêu cầu, " +
		"truy cập đến 3.000 đồng xu. Thông tin chi phí 2 nhân dân tệ / tổng số 1, tổng số 2 nhân dân tệ, " +
		"không bao gồm chi phí truyền thông. Click vào \"nhu cầu\" bắt đầu tận hưởng những dịch vụ, " +
		"trả lại không phải là khoản chiết khấu. Dịch vụ khách hàng Điện thoại: 010 -55501000. Bạn sẽ lựa chọn " +
		"các công ty để cung cấp các công trình trò chơi điện thoại di động, và các chi phí thông tin 2 nhân dân " +
		"tệ / tiếp tục yêu cầu bắt đầu để thưởng thức các dịch vụ, trả lại không phải là khoản chiết khấu. Dịch vụ " +
		"khách hàng Điện thoại: 0731 -55502000. Thông điệp của bạn đã được gửi 0, cần phải gửi một tin nhắn.",
		// 3: same text as 2
		"Tam Quốc Chí 2 - Chibi sách các trò chơi trò chơi chiến lược để nhắc nhở bạn: SMS theo yêu cầu, " +
		"truy cập đến 3.000 đồng xu. Thông tin chi phí 2 nhân dân tệ / tổng số 1, tổng số 2 nhân dân tệ, " +
		"không bao gồm chi phí truyền thông. Click vào \"nhu cầu\" bắt đầu tận hưởng những dịch vụ, " +
		"trả lại không phải là khoản chiết khấu. Dịch vụ khách hàng Điện thoại: 010 -55501000. Bạn sẽ lựa chọn " +
		"các công ty để cung cấp các công trình trò chơi điện thoại di động, và các chi phí thông tin 2 nhân dân " +
		"tệ / tiếp tục yêu cầu bắt đầu để thưởng thức các dịch vụ, trả lại không phải là khoản chiết khấu. Dịch vụ " +
		"khách hàng Điện thoại: 0731 -55502000. Thông điệp của bạn đã được gửi 0, cần phải gửi một tin nhắn.",
		// 4: top-tier equipment prompt (mode 3)
		"Tam Quốc Chí 2 - Chibi sách các trò chơi trò chơi chiến lược để nhắc nhở bạn: SMS theo yêu cầu, " +
		"để mua tất cả các kiệt tác chinh phục, tính năng tạo tác của các đạo cụ đặc biệt. Thông tin chi phí " +
		"2 nhân dân tệ / tổng số 1, tổng số 2 nhân dân tệ, không bao gồm chi phí truyền thông. Click vào " +
		"\"nhu cầu\" bắt đầu tận hưởng những dịch vụ, trả lại không phải là khoản chiết khấu. Dịch vụ khách " +
		"hàng Điện thoại: 010 -55501000. Bạn sẽ lựa chọn các công ty để cung cấp các công trình trò chơi điện " +
		"thoại di động, và các chi phí thông tin 2 nhân dân tệ / tiếp tục yêu cầu bắt đầu để thưởng thức các dịch " +
		"vụ, trả lại không phải là khoản chiết khấu. Dịch vụ khách hàng Điện thoại: 0731 -55502000. Thông điệp " +
		"của bạn đã được gửi 0, cần phải gửi một tin nhắn.",
		// 5: mode 0 prompt (other hero kind)
		"Tam Quốc Chí 2 - Chibi sách các trò chơi trò chơi chiến lược để nhắc nhở bạn: SMS theo yêu cầu, " +
		"trình diễn trò chơi kết thúc. Anh hùng chính thức tư vấn nghề nghiệp Zuoming ngụ ý để thống nhất " +
		"ba lần chính gặp khó khăn. Thông tin chi phí 2 nhân dân tệ / tổng số 1, tổng số 2 nhân dân tệ, " +
		"không bao gồm chi phí truyền thông. Click vào \"nhu cầu\" bắt đầu tận hưởng những dịch vụ, " +
		"trả lại không phải là khoản chiết khấu. Dịch vụ khách hàng Điện thoại: 010 -55501000. Bạn sẽ lựa chọn " +
		"các công ty để cung cấp các công trình trò chơi điện thoại di động, và các chi phí thông tin 2 nhân dân " +
		"tệ / tiếp tục yêu cầu bắt đầu để thưởng thức các dịch vụ, trả lại không phải là khoản chiết khấu. Dịch vụ " +
		"khách hàng Điện thoại: 0731 -55502000. Thông điệp của bạn đã được gửi 0, cần phải gửi một tin nhắn.",
		// 6: mode 4 prompt (revive item)
		"Tam Quốc Chí 2 - Chibi sách các trò chơi trò chơi chiến lược để nhắc nhở bạn: SMS theo yêu cầu, " +
		"để mua một vị trí đặc biệt đầy đủ các chức năng máu đạo cụ phục sinh. Thông tin chi phí 2 nhân dân tệ / " +
		"tổng số 1, tổng số 2 nhân dân tệ, không bao gồm chi phí truyền thông. Click vào " +
		"\"nhu cầu\" bắt đầu tận hưởng những dịch vụ, trả lại không phải là khoản chiết khấu. Dịch vụ khách " +
		"hàng Điện thoại: 010 -55501000. Bạn sẽ lựa chọn các công ty để cung cấp các công trình trò chơi điện " +
		"thoại di động, và các chi phí thông tin 2 nhân dân tệ / tiếp tục yêu cầu bắt đầu để thưởng thức các dịch " +
		"vụ, trả lại không phải là khoản chiết khấu. Dịch vụ khách hàng Điện thoại: 0731 -55502000. Thông điệp " +
		"của bạn đã được gửi 0, cần phải gửi một tin nhắn."
	};

	/**
	 * Prompt split into lines of numberChar characters. It is rebuilt on every drawPagedText call,
	 * setMode clears it, and being static it is shared by all instances.
	 */
	private static String[] pageTexts = null;
	/**
	 * One row per page: {index of first line in pageTexts, lines on this page, width of "N", font
	 * height}.
	 */
	private int[][] pageRects = null;

    /**
     * Current page, 0-based; handleInput keeps it between 0 and pageRects.length - 1.
     */
    private int pageIndex = 0;
    
	// SMS sender used for payments
	private SmsSender smsSender = null;
	// screen-internal state / current sub-screen identifier
	public static int state = 0;
	
	// scrolling dialog box for the story scenes
	private TextRenderer dialog = null;
	/**
	 * Table read from /5/2.txt; drawFrame treats entry [row][step * 3] as an index into
	 * game.ehImages, with -1 meaning the hero's status image.
	 */
	private short[][] imageTable = null;
	/**
	 * Lines from /5/3.txt when hero kind is 0, else /5/1.txt; advanceDialog and loadDialog use
	 * indexes 0 to 7.
	 */
	private String[] dialogTexts = null;
	// index of the current dialog frame being shown
	private int dialogStep = 0;
	/**
	 * 0 until loadDialog first starts a story in mode 0 or 1; after that, later calls start the
	 * state-10 scene instead of the state-6 one. setMode sets it back to 0.
	 */
	private int phase = 0;
	/**
	 * paint sets this false at state 0 and true in every other state; loadDialog also clears it.
	 */
	static boolean showMenu = true;
	// weapons bought, by hero kind and tier; saved as "saveWqData"
	byte[] purchaseFlags = new byte[]{0, 0, 0, 0, 0, 0};

	// stat bonuses per item tier
	private static int[][] statTable = new int[][]{{10, 50, 15, 5}, {30, 100, 30, 10}, {50, 150, 50, 15}};
	// pixel offsets for the first four status lines in the preview column
	private static int[][] labelPositions = new int[][]{{80, 0}, {0, 20}, {80, 20}, {0, 40}};
	// cached item built for the current mode 3 prompt
	private Equipment previewItem;

	/**
	 * Last value returned by dialog.drawRevealed in drawFrame. advanceDialog reads it to choose
	 * between moving to the next text and revealing more of the current one.
	 */
	private boolean dialogFinished = false;
	/**
	 * Bottom y used to anchor portraits in drawFrame.
	 */
	private int imageY = 300;
	/**
	 * Set true when mode 0 leaves the prompt or applies its purchase.
	 */
	boolean needsRefresh = false;

	// splits the text into fixed-width lines and draws the current page
	private void drawPagedText(Graphics g, String text, int x, int y, int x1, int y1, int sizeX, int sizeY, int align) {
		// Null text draws nothing and leaves pageTexts and pageRects as they were.
		if (text == null) return;

		int maxlines;
		int w;
		int xpos = 0;
		int ypos = 0;
		int h = GameCanvas.font.getHeight();
		int wsize = GameCanvas.font.stringWidth("N");
		// Characters per line are 180 px divided by the width of "N"; at 9 px that gives 20. Lines
		// per page are 155 / (height + 2); a 14 px font gives 9.
		int numberChar = (15 * 12) / wsize;
		int maxLine = (155) / (h + 2);
		int room = 0;

		// Line count is the length divided by numberChar, rounded up; 410 characters at 20 per
		// line give 21 lines, and empty text gives 0.
		if (text.length() % numberChar == 0)  
			room = text.length() / numberChar;
		else
			room = text.length() / numberChar + 1;

		pageTexts = new String[room];
		int l = 0;

		for (int i = 0; i < pageTexts.length; i++) {
			// Text is cut by character count, not at word boundaries, and the last line takes the
			// remainder.
			pageTexts[i] = text.substring(l, Math.min(l + numberChar, text.length()));
			l += numberChar;
		}

		maxlines = pageTexts.length;
		w = 0;
		// room starts as the number of full pages. When the lines divide evenly, no partial page
		// follows, so room drops by one before room + 1 rows are made. With 21 lines at 9 per
		// page: room 2, not even, 3 pages with 9, 9 and 3 lines. With 18 lines: room goes from 2
		// to 1, giving 2 pages of 9.
		room = maxlines / maxLine;
		boolean adv = false;
		if (maxlines % maxLine == 0) {
			adv = true;
		} else
			adv = false;

		if (adv && (maxlines >= maxLine))
			room--;

		// From here maxlines holds the line count of the last, partial page.
		maxlines = maxlines % maxLine;
		pageRects = new int[room + 1][4];
		for (int i = 0; i < pageRects.length; i++) {
			// Only a trailing partial page gets the remainder. Empty text gives one page of 0
			// lines, because 0 % maxLine is 0 and room stays 0.
			if (((i == room) && (adv == false)) || (pageTexts.length == 0))
				w = maxlines;
			else
				w = maxLine;

			pageRects[i][0] = (i * maxLine);
			pageRects[i][1] = w;
			pageRects[i][2] = wsize;
			pageRects[i][3] = h;
		}
		
		// The caller's clip is saved and restored at the end, because the page is drawn under a
		// full 240x320 clip.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		// Only the lines of the current page are drawn, centred at x + 95 and spaced by font
		// height + 2.
		for (int i = 0; i < pageRects[pageIndex][1]; i++) {
			xpos = x;
			ypos = y;
			g.drawString(pageTexts[pageRects[pageIndex][0] + i], xpos + 95, ypos + 5 + i * (pageRects[pageIndex][3] + 2), Graphics.HCENTER | Graphics.TOP);
		}
		
		g.setColor(0xffffff);
		// Page indicator, for example "< 2/3... >".
		g.drawString("< " + (pageIndex + 1) + "/" + pageRects.length + "Trang" + " >", 120, 310,
				Graphics.HCENTER | Graphics.BOTTOM);
				
	    g.fillRect(18, 283, 46, 20);
	    g.setColor(0xff0000);

	    // The soft-key label follows handleInput: on the last page key 1024 confirms, on any other
	    // page it turns the page.
	    if (pageIndex >= pageRects.length -1){
			g.drawString("Nhu cầu", 20, 285, 0);

	    }
		else
		{
			g.drawString("Tắt trang", 20, 285, 0);

		}

				g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

	public PurchaseScreen(GameCanvas screen) {
		try {
			game = screen;
			state = 0;
			SaveManager.readArray(saveFlag, "zbyz");
			smsSender = new SmsSender(this);
			smsSender.setPrefix("sms://");
		} catch (ClassNotFoundException p) {
			p.printStackTrace();
			System.out.println("Charge error:" + p.getMessage());
		}
	}

	/**
	 * Switches to a purchase mode and resets paging, story step and phase. It opens screen "j2"
	 * and sets BattleController mode 3, which the confirm branch of handleInput requires.
	 */
	final void setMode(int newMode) {
		mode = newMode;
		pageTexts = null;
		pageIndex = 0;
		if ((state != 2) && (state != 3)) {
			state = 0;
		}
		game.menu.openScreen("j2");
		if (mode == 4) {
			new TextRenderer(1, messages[6], 25, 100, 210, 140, 0xDEEB91);
		}
		state = 0;
		dialogStep = 0;
		phase = 0;
		// Clears the battle's pending action and the last result flag so an earlier purchase does
		// not carry over.
		game.battle.pendingAction = false;
		game.purchaseScreen.cancelled = false;
		BattleController.setMode(3);
	}

	// key handling for the purchase screen
	final void handleInput()
{
	
	// While state is 13 (SMS being sent), keys are neither handled nor cleared.
	if (state != 13)
	{
		// Key 32 moves story and result states forward. In mode 3 at the prompt with too few coins
		// (under 1000 for route kind 0, under 5000 for kind 1), it starts purchaseItem's top-up
		// path.
		if (KeyState.isDown(32))
		{

			if ((state != 0) && (state != 5))
			{
				advanceDialog();
			}
			if ((mode == 3) && (state == 0)
				&& (((game.battle.routeData[game.battle.getRouteIndex()][0][2] == 0) && (game.savedValue0 < 1000))
					|| ((game.battle.routeData[game.battle.getRouteIndex()][0][2] == 1) && (game.savedValue0 < 5000))))
			{
				purchaseItem();
			}
		}
		else if (KeyState.isDown(16))
		{

			// Keys 16 and 64 turn pages back and forward within bounds; pageRects comes from the
			// last drawPagedText call in paint.
			if (pageIndex >= 1)
			{
				pageIndex--;
			}
		}
		else if (KeyState.isDown(64))
		{

			if (pageIndex < pageRects.length - 1)
			{
				pageIndex++;
			}

		}
		else if (KeyState.isDown(1024))
		{

			// Key 1024 first checks the same coin shortfall as key 32, so a short mode 3 purchase
			// always goes to the top-up path.
			if ((mode == 3) && (state == 0)
				&& (((game.battle.routeData[game.battle.getRouteIndex()][0][2] == 0) && (game.savedValue0 < 1000))
					|| ((game.battle.routeData[game.battle.getRouteIndex()][0][2] == 1) && (game.savedValue0 < 5000))))
			{
				purchaseItem();
			}
			else
			{

				if (BattleController.mode == 3)
				{

					switch (state)
					{
						case 0 :
						case 30 :
							// Confirming goes ahead when mode 3 has enough coins or the last page
							// is shown; otherwise the key turns the page. With a 3-page prompt at
							// page 0, two presses reach page 2 and the third sends.
							if (((mode == 3)
								&& (((game.battle.routeData[game.battle.getRouteIndex()][0][2] == 0) && (game.savedValue0 >= 1000))
									|| ((game.battle.routeData[game.battle.getRouteIndex()][0][2] == 1) && (game.savedValue0 >= 5000))))
								|| (pageIndex >= pageRects.length - 1))
							{

								game.menu.openScreen("j2");
								cancelled = false;

								// Mode 3 pays with coins through purchaseItem; every other mode
								// enters waiting state 13 and sends the SMS.
								if (mode == 3)
								{

									purchaseItem();
								}
								else
								{

									state = 13;

									sendPurchaseSms();
								}

								pageIndex = 0;

							}
							else
							{

								if (pageIndex < pageRects.length - 1)
								{
									pageIndex++;

								}

							}

							break;
						// Success screens (state 1, and state 4 for mode 3) are left through
						// advanceDialog, which saves and changes screen, then the state returns to
						// 0.
						case 1 :

							game.resumeMusic();
							game.menu.openScreen("j1");

							advanceDialog();

							state = 0;

							break;
						case 4 :

							game.menu.openScreen("j1");

							advanceDialog();

							state = 0;
							game.resumeMusic();
							break;
						// On the failure screen each mode has its own exit; modes 0 and 1 play the
						// story scene through loadDialog instead.
						case 5 :

							if (mode == 2)
							{
								BattleController.setMode(0);

								state = 0;

								handlePayResult();
							}

							else if (mode == 3)
							{
								state = 0;
								BattleController.setMode(0);

								game.resetFlash();
								game.setNextState(50);
								game.menu.overlay = null;
								game.menu.overlayActive = false;
							}

							else if ((mode == 0) || (mode == 1))
							{

								loadDialog();
							}

							else if (mode == 4)
							{
								BattleController.setMode(0);
								game.setNextState(44);
								game.menu.openScreen("zdsb");
								state = 0;
							}
							game.resumeMusic();
							break;
					}
				}

			}

		}
		else if (KeyState.isDown(2048))
		{
			// Back key, ignored on the success screens and while sending. loadDialog runs first,
			// so modes 0 and 1 end in story state 6 or 10, while modes 2–4 leave at once.
			if ((state != 1) && (state != 4) && (state != 13))
			{
				loadDialog();

				pageIndex = 0;

				if (mode == 2)
				{

					handlePayResult();

					state = 0;
				}
				else if (mode == 3)
				{
					BattleController.setMode(0);
					game.resetFlash();
					game.setNextState(50);
					game.menu.overlay = null;
					game.menu.overlayActive = false;

					state = 0;

				}
				else if (mode == 4)
				{
					BattleController.setMode(0);
					game.setNextState(44);
					game.menu.openScreen("zdsb");
					state = 0;

				}

			}

		}

		// Clearing the keys makes one press act only once.
		KeyState.reset();
	}



}
	/**
	 * The message body is "DC01" followed by Base62Encoder.encode of the number formed from "064"
	 * and the "palnum" application property. A value that is not numeric makes Long.parseLong
	 * throw NumberFormatException, which is not caught here.
	 */
	private void sendPurchaseSms() {
		state = 13;
		String purcode = "";
		String paldata = "";
		paldata = "064" + Sanguo2.mid.getAppProperty("palnum");
		purcode = "DC01" + Base62Encoder.encode(Long.parseLong(paldata));
		smsSender.send("1065800000", purcode, null);
		// The repaint shows the waiting text that paint draws for state 13.
		game.repaint();
	}

	/**
	 * Steps the state machine for the current mode. In story states it moves to the next text only
	 * once dialogFinished is set; otherwise dialog.advance reveals more of the current one.
	 */
	private void advanceDialog() {
		switch (mode) {
			case 0 : {
				// Mode 0: the prompt goes to state 1. Story 6→7→8 shows texts 1 and 2, then state
				// 8 returns to the prompt on "j2". Story 10→11 shows text 4, then state 11 reloads
				// the game and goes to state 25.
				if (0 == state) {
					state = state + 1;
					needsRefresh = true;
				} else if (6 == state) {
					if (dialogFinished) {
						state = state + 1;
						dialogStep++;
						dialog.setMarkedText(dialogTexts[1]);
					} else {
						dialog.advance();
					}
				} else if (7 == state) {
					if (dialogFinished) {
						state = state + 1;
						dialogStep++;
						dialog.setMarkedText(dialogTexts[2]);
					} else {
						dialog.advance();
					}
				} else if (8 == state) {
					if (dialogFinished) {
						state = 0;
						game.menu.openScreen("j2");
					} else {
						dialog.advance();
					}
				} else if (10 == state) {
					if (dialogFinished) {
						state = state + 1;
						dialogStep++;
						dialog.setMarkedText(dialogTexts[4]);
					} else {
						dialog.advance();
					}
				} else if (11 == state) {
					if (dialogFinished) {
						BattleController.setMode(0);
						game.saveManager.loadGame(game);
						game.setNextState(25); // câu lệnh chuyển tiếp màn hình
						game.menu.openScreen("zyxz");
						game.menu.overlay = null;
						state = 0;
					} else {
						dialog.advance();
					}
				} else {
					// Any other state, such as success state 1, sets chargeData[0] and saves
					// before loadGame, so the reload sees the flag.
					game.saveManager.chargeData[0] = 1;
					game.saveManager.save(game, game.hero);
					game.saveManager.loadGame(game);
					BattleController.setMode(0); // câu lệnh chuyển tiếp màn hình
				}
				break;
			}
			// Mode 1: story 6→7 shows text 6, then state 7 returns to the prompt; state 10 leaves
			// through handlePayResult. Other states save, then leave.
			case 1 : {
				if (0 == state) {
					state = state + 1;
				} else if (6 == state) {
					if (dialogFinished) {
						state = state + 1;
						dialogStep++;
						dialog.setMarkedText(dialogTexts[6]);
					} else {
						dialog.advance();
					}
				} else if (7 == state) {
					if (dialogFinished) {
						state = 0;
						game.menu.openScreen("j2");
					} else {
						// Here unfinished text is not advanced; it is only revealed by
						// drawRevealed in paint.
						break;
					}
				} else if (8 == state) {
					break;
				} else if (10 == state) {
					if (dialogFinished) {
						handlePayResult(); // câu lệnh chuyển tiếp màn hình
					} else {
						dialog.advance();
					}
				} else {
					game.saveManager.save(game, game.hero);
					handlePayResult();// câu lệnh chuyển tiếp màn hình
				}
				break;
			}
			// Mode 2: failure state 5 does nothing here; any state other than 0 saves (keeping the
			// added coins) and leaves.
			case 2 : {
				if (0 == state) {
					state = state + 1;
				} else if (5 == state) {
				} else {
					game.saveManager.save(game, game.hero);
					handlePayResult();
				}
				break;
			}
			// Mode 4: 0→1, then state 1 saves, goes to state 50 and sets the battle's postCount to
			// 1.
			case 4 : {
				if (state == 0) {
					state = state + 1;
				} else if (state == 1) {
					BattleController.setMode(0);
					game.setNextState(50);
					game.saveManager.save(game, game.hero);
					game.battle.postCount = 1;
				}
				break;
			}
			// Mode 3 goes from 0 straight to its success state 4; leaving it saves and goes to
			// state 50.
			case 3 : {
				if (state == 0) {
					state = 4;
					game.menu.openScreen("j1");
				} else if (state == 4) {
					game.saveManager.save(game, game.hero);
					game.menu.overlay = null;
					game.resetFlash();
					BattleController.setMode(0);
					game.setNextState(50);
				}
				break;
			}
		}
	}

	/**
	 * Leaves the screen for the screen code stored in menu.resultCode and plays the
	 * matching sound. If a mode 3 purchase was waiting on a coin top-up, it returns to it.
	 */
	void handlePayResult() {
		BattleController.setMode(0);
		game.setNextState(game.menu.resultCode);
		if (game.menu.resultCode == 27) {
			game.menu.openScreen("zdzb");
		} else if (game.menu.resultCode == 42) {
			game.menu.openScreen("wjsx");
		} else if ((game.menu.resultCode == 15) || (game.menu.resultCode == 26)) {
			game.menu.openScreen("xt");
		} else if (game.menu.resultCode == 29) {
			game.menu.openScreen("djgm");
		} else if (game.menu.resultCode == 30) {
			game.menu.openScreen("wqsj");
		}
		// Runs after the destination above is set, so a waiting mode 3 purchase takes back the
		// screen.
		resumePending();
	}

	/**
	 * Acts once per pendingReturn set by purchaseItem: it reopens "j2" in mode 3 at state 0 with
	 * BattleController mode 3.
	 */
	final void resumePending() {
		if (pendingReturn) {
			pendingReturn = false;
			game.menu.openScreen("j2");
			BattleController.setMode(3);
			mode = 3;
			state = 0;
		}
	}

	/**
	 * Modes 0 and 1 load the portrait table and the text file for the hero's kind, then start a
	 * TextRenderer. The first call (phase 0) starts the state-6 scene, later calls the state-10
	 * scene. The text shown is index 0 then 3 for mode 0, and 5 then 7 for mode 1. Modes 2–4 only
	 * open "j1".
	 */
	private void loadDialog() {
		showMenu = false;
		switch (mode) {
			case 0 : {
				if (phase == 0) {
					dialogStep = 0;
					state = 6;
					phase = phase + 1;
					imageTable = (new ModelParser(getClass().getResourceAsStream("/5/2.txt"))).readShortTable();
					if (game.hero.kind == 0) {
						dialogTexts = GameUtils.readLines(getClass().getResourceAsStream("/5/3.txt"));
					} else {
						dialogTexts = GameUtils.readLines(getClass().getResourceAsStream("/5/1.txt"));
					}
					// The renderer is built with text 0, and setMarkedText then picks the line
					// actually shown.
					dialog = new TextRenderer(0, dialogTexts[0], 75, 259, 160, 42, 0xDEEB91);
					dialog.setMarkedText(dialogTexts[0]);
				} else {
					dialogStep = 0;
					state = 10;
					imageTable = (new ModelParser(getClass().getResourceAsStream("/5/2.txt"))).readShortTable();
					if (game.hero.kind == 0) {
						dialogTexts = GameUtils.readLines(getClass().getResourceAsStream("/5/3.txt"));
					} else {
						dialogTexts = GameUtils.readLines(getClass().getResourceAsStream("/5/1.txt"));
					}
					dialog = new TextRenderer(0, dialogTexts[0], 75, 259, 160, 42, 0xDEEB91);
					dialog.setMarkedText(dialogTexts[3]);
				}
				break;
			}
			case 1 : {
				if (phase == 0) {
					dialogStep = 0;
					state = 6;
					phase = phase + 1;
					imageTable = (new ModelParser(getClass().getResourceAsStream("/5/2.txt"))).readShortTable();
					if (game.hero.kind == 0) {
						dialogTexts = GameUtils.readLines(getClass().getResourceAsStream("/5/3.txt"));
					} else {
						dialogTexts = GameUtils.readLines(getClass().getResourceAsStream("/5/1.txt"));
					}
					dialog = new TextRenderer(0, dialogTexts[0], 75, 259, 160, 42, 0xDEEB91);
					dialog.setMarkedText(dialogTexts[5]);
				} else {
					// The second mode 1 scene also unpauses the battle and removes the overlay.
					game.battle.paused = false;
					game.menu.overlay = null;
					dialogStep = 0;
					state = 10;
					imageTable = new ModelParser(getClass().getResourceAsStream("/5/2.txt")).readShortTable();
					if (game.hero.kind == 0) {
						dialogTexts = GameUtils.readLines(getClass().getResourceAsStream("/5/3.txt"));
					} else {
						dialogTexts = GameUtils.readLines(getClass().getResourceAsStream("/5/1.txt"));
					}
					dialog = new TextRenderer(0, dialogTexts[0], 75, 259, 160, 42, 0xDEEB91);
					dialog.setMarkedText(dialogTexts[7]);
				}
				break;
			}
			case 2 :
			case 3 :
			case 4 : {
				game.menu.openScreen("j1");
				break;
			}
		}
	}

	/**
	 * Each set bit i among the low 8 bits of stats[3] goes, in order, into equip.slots. So
	 * stats[3] must have at most four of those bits set, because slots and labelPositions hold
	 * four. For example 37 (bits 0, 2, 5) gives slots {0, 2, 5, -1}: crit drawn at (120, 55),
	 * damage at (40, 75), defence at (120, 75).
	 */
	private static void drawItemStats(Graphics g, Equipment equip, int x, int y, int k) {
		int size = 0;
		// Slots are reset on each call so no entries remain from an earlier item.
		if (equip != null) {
			equip.slots = new int[]{-1, -1, -1, -1};
		}
		int i, t;
		for (i = 0, t = 1; i < 8; i++, t <<= 1) {
			if ((equip.stats[3] & t) != 0) {
				equip.slots[size] = i;
				size++;
			}
		}
		g.setColor(0xf9a12f);
		// k picks the tier row of statTable; columns are HP %, damage, crit % and defence %. Bits
		// 3, 4, 6 and 7 get no label.
		for (i = 0; i < equip.slots.length; i++) {
			switch (equip.slots[i]) {
				case 0 : {
					g.drawString("Chí mạng:+" + statTable[k][2] + "%", 40 + labelPositions[i][0], 55
							+ labelPositions[i][1], 0);
					break;
				}
				case 1 : {
					g.drawString("Hp:+" + statTable[k][0] + "%", 40 + labelPositions[i][0], 55 + labelPositions[i][1], 0);
					break;
				}
				case 2 : {
					g.drawString("Thiệt hại: +" + statTable[k][1], 40 + labelPositions[i][0], 55 + labelPositions[i][1], 0);
					break;
				}
				case 5 : {
					g.drawString("Phòng thủ:+" + statTable[k][3] + "%", 40 + labelPositions[i][0], 55 + labelPositions[i][1], 0);
					break;
				}
			}
		}
		// Attack is always drawn at (40, 55), the spot labelPositions leaves free.
		g.drawString("Tấn công:" + equip.getAttack(), 40, 55, 0);
	}

	/**
	 * Clears the screen, paints the menu frame, then draws content for the mode and state. The
	 * state-13 waiting text is drawn last so it covers everything else.
	 */
	final void paint(Graphics g) {
		game.resetFlash();
		game.scene.sceneBuilder.group.setRenderingEnable(true);
		g.setFont(GameCanvas.font);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		GameCanvas.fillBackdrop(g);
		if ((state == 1) || (state == 5)) {
			if (game.menu.frame != null) {
				game.menu.frame.paint(g, 0, 0);
			}
		} else {
			// After a success (retryCount 6) with no frame open, "j1" is reopened before painting.
			if ((game.menu.frame == null)
				&& (retryCount == 6)) {
				game.menu.openScreen("j1");
			}
			game.menu.frame.paint(g, 0, 0);
		}
			

if (state == 0)
{
	showMenu = false;
}
else
{
	showMenu = true;
}

		g.setColor(0xDEEB91);
		switch (mode) {
			case 0 : {
				if (0 == state) {
					if (game.hero.kind == 0) {
						drawPagedText(g, messages[0], 30, 65, 190, 60, 5, 5, 2);
					}else
					{
						drawPagedText(g, messages[5], 30, 65, 190, 60, 5, 5, 2);
						
					}
				} else if (1 == state) {
					drawMessage(g, "Mua thành công, các tướng đóng góp, chỉ cần quanh góc! (Re bắt đầu trò chơi, tính năng này không còn đòi hỏi phải thanh toán.)");
				} else if (5 == state) {
					String title = "Thất bại";
					// The shift binds looser than the minus, so x is (240 - width) / 2, which
					// centres the title.
					g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 150, 0);
				} else if( 6 == state )
                {
                	// Story states draw the battle scene underneath, then the portrait and dialog.
                	// Mode 0 uses table row 0; mode 1 uses row 2 for its first scene and row 3 for
                	// its second.
                	game.paintBackground( g );
        			game.render3D(g);
        			game.paintBattle( g );
				game.drawFormPanel(g);

                    drawFrame( g, 0, dialogStep );
                    break;
                }else if( 7 == state )
                {
                	game.paintBackground( g );
        			game.render3D(g);
        			game.paintBattle( g );
				game.drawFormPanel(g);

                    drawFrame( g, 0, dialogStep );
                    break;
                }else if( 8 == state )
                {
                	game.paintBackground( g );
        			game.render3D(g);
        			game.paintBattle( g );
				game.drawFormPanel(g);

                    drawFrame( g, 0, dialogStep );
                    break;
                }else if( 10 == state )
                {
                	game.paintBackground( g );
        			game.render3D(g);
        			game.paintBattle( g );
				game.drawFormPanel(g);

                    drawFrame( g, 0, dialogStep );
                    break;
                }else if( 11 == state )
                {
                	game.paintBackground( g );
        			game.render3D(g);
        			game.paintBattle( g );
				game.drawFormPanel(g);

                    drawFrame( g, 0, dialogStep );
                }

						break;
            }
	

			case 1 : {
				if (0 == state) {

					drawPagedText(g, messages[1], 30, 65, 190, 60, 5, 5, 2);
				} else if (1 == state) {
					drawMessage(g, "Mua thành công, Tổng Shenwei anh hùng, chỉ cần quét các kẻ thù! (Re bắt đầu trò chơi, tính năng này không còn đòi hỏi phải thanh toán.)");
				} else if (5 == state) {
					String title = "Thất bại";
					g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 150, 0);
				} else if( 6 == state )
                {
                	game.paintBackground( g );
        			game.render3D(g);
        			game.paintBattle( g );
				game.drawFormPanel(g);

                    drawFrame( g, 2, dialogStep );
                    break;
                }else if( 7 == state )
            {
                game.paintBackground( g );
                game.render3D(g);
                game.paintBattle( g );
				game.drawFormPanel(g);

                    drawFrame( g, 2, dialogStep );
                    break;
                }else if( 8 == state )
                {
                        break;
                } else if( 10 == state )
                {
                	game.paintBackground( g );
        			game.render3D(g);
        			game.paintBattle( g );
				game.drawFormPanel(g);

                    drawFrame( g, 3, dialogStep );
                }

                break;
            }
			case 2 : {
				if (0 == state) {
					drawPagedText(g, messages[2], 30, 65, 190, 60, 5, 5, 2);
				} else if (1 == state) {
					String title = "Gửi thành công, trò chơi đã được lưu. Nhận được 3000 vàng!";
					drawMessage(g, title);
				} else if (5 == state) {
					String title = "Thất bại";
					g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 150, 0);
				}
				break;
			}
			case 3 : {
				if (0 == state) {
					// only shown while the hero has a free equipment slot
					for (int i = 0; i < game.hero.items.length; i++) {
						if (null == game.hero.items[i]) {
							String title = "Dùng 1000 vàng để mua?", title2 = "Dùng 5000 vàng để mua?";

							if (game.battle.routeData[game.battle.getRouteIndex()][0][2] == 0) {
								previewItem = Equipment.create(10, 4, game.hero.kind);
								drawItemStats(g, previewItem, 40, 55, 0);
								TextRenderer.drawColorString(g, title, 25, 130, 190);
								if (game.menu.overlay != null) {
									game.menu.overlay.draw(g);
								}
							} else if (game.battle.routeData[game.battle.getRouteIndex()][0][2] == 1) {
								previewItem = Equipment.create(20, 4, game.hero.kind);
								drawItemStats(g, previewItem, 40, 55, 1);
								TextRenderer.drawColorString(g, title2, 25, 130, 190);
								if (game.menu.overlay != null) {
									game.menu.overlay.draw(g);
								}
							} else if (game.battle.routeData[game.battle.getRouteIndex()][0][2] == 2) {
								previewItem = Equipment.create(30, 4, game.hero.kind);
								drawItemStats(g, previewItem, 40, 55, 2);
								drawPagedText(g, messages[4], 25, 115, 190, 60, 5, 5, 2);
							}

							if (previewItem != null) {
								g.drawString(previewItem.name, 240 - GameCanvas.font.stringWidth("Bá Vương thương") >> 1, 32, 0);
							}
							break;
						}
					}
				} else if (1 == state) {
					String title = "Đã gửi thành công, gửi lần thứ hai?";
					g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 150, 0);
				} else if (2 == state) {
					String title = "Đã gửi thành công, gửi lần thứ ba?";
					g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 150, 0);
				} else if (3 == state) {
					String title = "Đã gửi thành công, gửi lần thứ bốn?";
					g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 150, 0);
				} else if (4 == state) {
					String title = "";
					// The success text depends on route kind; any other kind leaves the title
					// empty.
					switch (game.battle.routeData[game.battle.getRouteIndex()][0][2]) {
						case 0 :
						case 1 : {
							title = "Mua thành công, tiếp cận vật phẩm";
							break;
						}
						case 2 : {
							title = "Gửi thành công có được Vật phẩm.(bắt đầu lại và vật phẩm này sẽ miên phí) ";
							break;
						}
					}
					drawMessage(g, title);
				} else if (5 == state) {
					String title = "Thất bại";
					g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 150, 0);
				}
				break;
			}
			case 4 : {
				if (0 == state) {
					drawPagedText(g, messages[6], 25, 60, 190, 60, 5, 5, 2);
				} else if (1 == state) {
					String title = "Gửi thành công, trò chơi đã được lưu. Tổng Wang tăng gấp đôi nỗ lực của họ chiến thắng.";
					drawMessage(g, title);
					// restorePlayer runs on every paint while state is 1 in mode 4.
					game.battle.restorePlayer();
				} else if (5 == state) {
					String title = "Thất bại";
					g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 150, 0);
				}
				break;
			}
		}
		
		if (state == 13) {
			GameCanvas.fillBackdrop(g);
			g.setColor(0xDEEB91);
			g
					.drawString("Đang Gửi, xin vui lòng chờ tí!",
							240
									- GameCanvas.font.stringWidth("Đang Gửi, xin vui lòng chờ tí!")
									>> 1, 320 - GameCanvas.font.getHeight()
									>> 1, 0);
		}

	}

	private static void drawMessage(Graphics g, String text) {
		if (text.length() <= 20) {
			GameUtils.drawWrapped(g, text, 30, 150,
					170);
		} else {
			GameUtils.drawWrapped(g, text, 30, 120,
					170);
		}
	}

	/**
	 * columnIndex picks every third entry of the row, so step 2 reads entry 6. Both images are
	 * anchored bottom-left at imageY.
	 */
	private void drawFrame(Graphics g, int rowIndex, int columnIndex) {
if (imageTable[rowIndex][(columnIndex * 3)] != -1)
        {
                g.drawImage( game.ehImages[imageTable[rowIndex][(columnIndex * 3)]], 0 , imageY,  Graphics.BOTTOM | Graphics.LEFT );
        }else{


        	g.drawImage(game.statusImages[game.hero.kind],0, imageY, Graphics.BOTTOM | Graphics.LEFT);
		}
    
		// When dialog is null, a renderer is created and no text is drawn this frame;
		// dialogFinished changes only when text is drawn.
		if (dialog == null) {
			dialog = new TextRenderer(0, dialogTexts[0], 75, 259, 160, 42, 0xDEEB91);
		} else {
			dialogFinished = dialog.drawRevealed(g);
		}
	}

	/**
	 * Buttons are drawn at x 15 and y 188 + 45 * i, so i = 2 gives y 278.
	 */
	static void drawButton(Graphics g, Image image, int i) {
		// transform 2 mirrors the image horizontally
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				2, 15, 188 + i * 45, 0);
	}


	/**
	 * Set by purchaseItem when a coin shortfall leads to an SMS top-up; resumePending clears it
	 * and returns to mode 3.
	 */
	private boolean pendingReturn = false;

	/**
	 * Grants the goods for the current mode and shows its success state: 1, or 4 for mode 3.
	 */
	private void applyPurchase() {
		switch (mode) {
			case 0 : {
				state = 1;
				game.menu.openScreen("j1");
				needsRefresh = true;
				// The flag is written to record "zbyz", which the constructor reads back.
				saveFlag[0] = 1;
				SaveManager.writeArray(saveFlag, "zbyz");
				break;
			}
			case 1 : {
				state = 1;
				game.menu.openScreen("j1");
				// The hero rises to level 30 (saved when the success screen is left).
				game.hero.setLevel(30);
				game.hero.refreshAllStats();
				break;
			}
			case 2 : {
				state = 1;
				game.menu.openScreen("j1");
				// The 3000 coins are saved when the success screen is left through advanceDialog.
				game.savedValue0 = game.savedValue0 + 3000;
				break;
			}
			case 3 : {
				state = 4;
				game.menu.openScreen("j1");
				// Only the first empty item slot is filled. With no empty slot nothing is added,
				// but the healing, level and flag steps below still run.
				for (int i = 0; i < game.hero.items.length; i++) {
					if (null != game.hero.items[i]) {
						continue;
					}
					if (game.battle.routeData[game.battle.getRouteIndex()][0][2] == 0) {
						game.hero.items[i] = Equipment.create(10, 4, game.hero.kind);
						// purchaseFlags index is the tier (0, 1, 2) for hero kind 1 and the tier +
						// 3 for any other kind.
						if (game.hero.kind == 1) {
							purchaseFlags[0] = 1;
						}
						else
						{
							purchaseFlags[3] = 1;
						}
						// Coins are taken only for tiers 0 and 1; tier 2 is paid by SMS.
						game.savedValue0 = game.savedValue0 - 1000;
					} else if (game.battle.routeData[game.battle.getRouteIndex()][0][2] == 1) {
						game.hero.items[i] = Equipment.create(20, 4, game.hero.kind);
						if (game.hero.kind == 1) {
							purchaseFlags[1] = 1;
						}
						else
						{
							purchaseFlags[4] = 1;
						}
						game.savedValue0 = game.savedValue0 - 5000;
					} else if (game.battle.routeData[game.battle.getRouteIndex()][0][2] == 2) {
						game.hero.items[i] = Equipment.create(30, 4, game.hero.kind);
						if (game.hero.kind == 1) {
							purchaseFlags[2] = 1;
						}
						else
						{
							purchaseFlags[5] = 1;
						}
					}
					game.battle.weaponPending = false;
					break;
				}
				// Heals fully and, unless menu.keepRewards is set, lowers the hero by one level
				// before stats are recomputed.
				game.hero.hp = game.hero.maxHp;
				if (!game.menu.keepRewards) {
					game.hero.setLevel(game.hero.getLevel() - 1);
				}
				game.hero.refreshStats();
				SaveManager.writeArray(purchaseFlags, "saveWqData");
				// Clears slot links on every pickup the battle holds.
				for (int i = 0; i < game.battle.pickups.length; i++) {
					if (game.battle.pickups[i] != null) {
						game.battle.pickups[i].slot = -1;
						game.battle.pickups[i].linkedSlot = -1;
					}
				}
				break;
			}
			case 4 : {
				state = 1;
				game.menu.openScreen("j1");
				game.hero.hp = game.hero.maxHp;
				break;
			}
		}
	}

	/**
	 * Holds the last flag passed to setResult; true is the path that applies the purchase.
	 */
	boolean cancelled = false;

	/**
	 * true sets retryCount to 6 and applies the purchase; false shows failure state 5 and lowers
	 * retryCount, so starting from 5 two failures leave 3.
	 */
	public final void setResult(boolean noSms) {
		cancelled = noSms;
		if (cancelled) {
			retryCount = 6;
			applyPurchase();
		} else {
			state = 5;
			game.menu.openScreen("j1");
			retryCount--;
		}
	}

	/**
	 * Route kinds 0 and 1 pay with coins. When coins are short, the first press shows the confirm
	 * overlay; a press with the overlay showing switches to mode 2 with pendingReturn set and goes
	 * to state 110. Kind 2 sends an SMS; any other kind does nothing.
	 */
	private void purchaseItem() {
		switch (game.battle.routeData[game.battle.getRouteIndex()][0][2]) {
			case 0 : {
				if (game.savedValue0 >= 1000) {
					applyPurchase();
				} else {
					if (game.menu.overlay == null) {
						game.menu.showConfirm();
					} else {
						game.menu.overlay = null;
						pendingReturn = true;
						mode = 2;
						game.setNextState(110);
					}
				}
				break;
			}
			case 1 : {
				if (game.savedValue0 >= 5000) {
					applyPurchase();
				} else {
					if (game.menu.overlay == null) {
						game.menu.showConfirm();
					} else {
						game.menu.overlay = null;
						pendingReturn = true;
						mode = 2;
						game.setNextState(110);
						BattleController.setMode(0);
					}
				}
				break;
			}
			case 2 : {
				sendPurchaseSms();
			}
		}
	}



	/**
	 * Starts at 5; setResult lowers it on failure and sets it to 6 on success, the value paint
	 * checks.
	 */
	private int retryCount = 5;

	/**
	 * One byte kept in record "zbyz"; mode 0 sets it after a purchase.
	 */
	byte[] saveFlag = new byte[]{0};
}
