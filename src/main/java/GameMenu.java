import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The menu side of the game (GameCanvas.menu): screen layouts, dialogs, popups and every menu state.
final class GameMenu
{
  GameCanvas gameCanvas = null;
  // Dialog frame parts, loaded by the first DialogPanel.
  static Image[] images = null;

  BaseItem frame = null;
  BaseItem altFrame = null;
  int frameKind = 0;
  DialogPanel dialog = null;
  ScrollText messageBox = null;
  String[] popupLines = null;
  private int popupX = 0;
  private int popupY = 0;
  private int popupStyle = 0;
  private int popupColor = 0;
  private int popupTimer = 0;
  int selectedItem = 0;
  int countIndex = 0;
  int[] counts = new int[2];
  int loadingProgress = 0;
  private int helpPage = 0;
  private int settingRow = 0;

  private static final String[][] HELP = {
    { "Điều khiển", "2 4 6 8: di chuyển", "5: tấn công", "3: đỡ đòn", "7 và 9: kỹ năng", "0: bản đồ", "Phím trái: hệ thống", "Phím phải: thuộc tính" },
    { "Cách chơi", "Diệt hết quân địch", "để mở đường ra.", "Nhặt vàng, vật phẩm", "và trang bị rơi ra.", "Lên cấp để mạnh hơn." } };
  private static final String[] ABOUT = { "Thông tin", "Trò chơi hành động 3D", "Phiên bản 1.0" };
  private static final String[] SETTING_NAMES = { "Góc nhìn: ", "Cảnh vật: ", "Số địch: ", "Âm lượng: " };
  private static final int[] SETTING_SIZES = { 2, 2, 5, 5 };

  MenuData systemList = null;
  int systemPage = 0;
  int systemCursor = 0;
  int shopPage = 0;
  int upgradeStep = 0;
  int skillStep = 0;
  int previewZoom = 0;
  boolean dialogVisible = false;
  boolean attributeHint = false;
  boolean hintVisible = false;
  boolean bonusMode = false;

  boolean questDone = false;
  boolean busy = false;
  boolean skipFlag = false;
  boolean flagSet = false;
  boolean pauseMenu = false;
  boolean restored = false;
  boolean keepRewards = false;
  int stageFlag = 0;
  int statusFlag = 0;
  int resultCode = 0;
  TextRenderer overlay = null;
  boolean overlayActive = false;

  // Per-screen art, dropped by GameCanvas.releaseMenuImages.
  Image logoImage = null;
  Image heroPortrait = null;
  Image[] listImages = null;
  Image[] iconImages = null;
  Image[] itemImages = null;
  Image[] weaponImages = null;
  Image[] skillPanelImages = null;
  Image[] frameImages = null;
  Image[] buttonImages = null;
  Image[] arrowImages = null;
  Image[] cursorImages = null;
  Image[] titleImages = null;
  Image[] numberImages = null;
  Image[] skillIconsY = null;
  Image[] skillIconsS0 = null;
  Image[] skillIconsS1 = null;

  GameMenu(GameCanvas c)
  {
    this.gameCanvas = c;
    this.messageBox = new ScrollText(this);
    this.popupLines = new String[3];
    this.logoImage = GameUtils.loadImage("logo");
  }

  // Loads the layout named key as the current frame.
  final void openScreen(String key)
  {
    this.frame = ScreenManager.getInstance(this).loadUI("/ui/" + key + ".bin");
  }

  // Style 1 draws the lines in color, style 0 in the plain text color.
  final void showPopup(String[] lines, int x, int y, int style, int color)
  {
    for (int i = 0; (i < 3) && (i < lines.length); i++) {
      this.popupLines[i] = lines[i];
    }
    this.popupX = x;
    this.popupY = y;
    this.popupStyle = style;
    this.popupColor = color;
    this.popupTimer = 20;
  }

  final void paintPopup(Graphics g)
  {
    if (this.popupTimer <= 0) {
      return;
    }
    this.popupTimer -= 1;
    g.setColor((1 == this.popupStyle) ? this.popupColor : 14609297);
    for (int i = 0; i < 3; i++) {
      if (this.popupLines[i] != null) {
        g.drawString(this.popupLines[i], this.popupX, this.popupY + i * 20, 0);
      }
    }
    if (this.popupTimer == 0) {
      for (int i = 0; i < 3; i++) {
        this.popupLines[i] = null;
      }
    }
  }

  final void showMessage(int mode, String[] lines)
  {
    this.dialog = new DialogPanel(this, mode, lines);
  }

  final void setProgress(int mode, int value)
  {
    this.dialog = new DialogPanel(this, mode, value);
  }

  // Supply camp: yes/no, answered in BattleController.
  final void showRetry()
  {
    this.dialog = new DialogPanel(this, "Chiếm trại lương thực?", 0);
  }

  // Last exit reached: yes/no, answered through battle.routePrompt.
  final void endBattle()
  {
    this.dialog = new DialogPanel(this, "Rời khỏi chiến trường?", 0);
    this.gameCanvas.battle.routePrompt = true;
  }

  // The boss appears: a notice, and alert mode until it falls.
  final void showFailure()
  {
    this.dialog = new DialogPanel(this, "Trùm xuất hiện!", 4);
    this.gameCanvas.battle.warningPending = true;
    this.gameCanvas.alertMode = true;
  }

  final void flash()
  {
    // issue 6: battle
  }

  final void clearAll()
  {
    this.dialog = null;
    for (int i = 0; i < 3; i++) {
      this.popupLines[i] = null;
    }
    this.popupTimer = 0;
  }

  final void resetAll()
  {
    this.frameKind = 0;
    this.systemPage = 0;
    this.shopPage = 0;
    this.upgradeStep = 0;
    this.skillStep = 0;
  }

  final void clearMap()
  {
    this.flagSet = false;
  }

  final void refresh()
  {
    // issue 7: management
  }

  // Boot loading (126) runs 20 steps; battle loading (99) and the map switch (14) run 10.
  final void paintLoading(Graphics g, int progress)
  {
    int max = (GameCanvas.gameState == 126) ? 20 : 10;
    GameCanvas.fillBackdrop(g);
    g.setColor(4268288);
    g.fillRect(40, 290, 160, 4);
    g.setColor(16177003);
    g.fillRect(40, 290, 160 * Math.min(progress, max) / max, 4);
  }

  // Soft-key labels: left confirms, right goes back.
  final void paintCommands(Graphics g)
  {
    g.setColor(14609297);
    g.drawString("OK", 4, 316, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("Quay lại", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
  }

  static void paintQuit(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
  }

  final void updateQuit()
  {
    this.gameCanvas.midlet.destroyApp(true);
  }

  // The logo stays for 15 frames, then the boot loading starts.
  final void paintLogo(Graphics g)
  {
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
    if (this.logoImage != null) {
      g.drawImage(this.logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }
    if ((GameCanvas.frameCount > 15) && (this.gameCanvas.getNextState() == -1)) {
      this.gameCanvas.setNextState(126);
    }
  }

  final void resetTitle()
  {
    this.dialog = null;
  }

  private static boolean okPressed()
  {
    return KeyState.isDown(32) || KeyState.isDown(1024);
  }

  // Goes to state, with its layout.
  private void enter(int state, String key)
  {
    openScreen(key);
    this.gameCanvas.setNextState(state);
  }

  // 4/6 cycle the seven entries; menuIndex 7 and 8 are the new-game and quit confirmations.
  final void updateTitle()
  {
    GameCanvas c = this.gameCanvas;
    if (this.dialog != null)
    {
      if (KeyState.isDown(16)) {
        this.dialog.selection = 0;
      } else if (KeyState.isDown(64)) {
        this.dialog.selection = 1;
      } else if (okPressed() || KeyState.isDown(2048))
      {
        boolean yes = okPressed() && (this.dialog.selection == 0);
        this.dialog = null;
        if (c.menuIndex == 8)
        {
          c.menuIndex = 6;
          if (yes) {
            c.setNextState(127);
          }
        }
        else
        {
          c.menuIndex = 0;
          if (yes) {
            newGame();
          }
        }
      } else {
        return;
      }
      KeyState.reset();
      return;
    }
    if (KeyState.isDown(16)) {
      c.menuIndex = (c.menuIndex + 6) % 7;
    } else if (KeyState.isDown(64)) {
      c.menuIndex = (c.menuIndex + 1) % 7;
    } else if (okPressed())
    {
      switch (c.menuIndex)
      {
      case 0:
        if (c.saveManager.loadFailed) {
          newGame();
        } else {
          c.menuIndex = 7;
          this.dialog = new DialogPanel(this, 9);
        }
        break;
      case 3:
        this.settingRow = 0;
        enter(9, "sz");
        showSettings();
        break;
      case 4:
        this.helpPage = 0;
        enter(6, "bz");
        break;
      case 5:
        enter(8, "gy");
        break;
      case 6:
        c.menuIndex = 8;
        this.dialog = new DialogPanel(this, "Thoát trò chơi?", 0);
        break;
      default:
        break;
      }
    } else {
      return;
    }
    KeyState.reset();
  }

  private void newGame()
  {
    // issue 5: new game
  }

  // Help pages turn with 4/6 or 2/8; back returns to where help was opened from.
  final void updateHelp()
  {
    if (GameCanvas.gameState == 6) {
      turnHelp(3, null);
    } else if (GameCanvas.gameState == 17) {
      turnHelp(15, "xt");
    }
  }

  final void updateHelpInBattle()
  {
    turnHelp(26, "xt");
  }

  private void turnHelp(int back, String key)
  {
    if (KeyState.isDown(16) || KeyState.isDown(4)) {
      this.helpPage = (this.helpPage + HELP.length - 1) % HELP.length;
    } else if (KeyState.isDown(64) || KeyState.isDown(256)) {
      this.helpPage = (this.helpPage + 1) % HELP.length;
    } else if (KeyState.isDown(2048)) {
      leave(back, key);
    } else {
      return;
    }
    KeyState.reset();
  }

  // Back to state; a null key keeps the current layout (the title paints none).
  private void leave(int state, String key)
  {
    if (key != null) {
      openScreen(key);
    }
    this.gameCanvas.setNextState(state);
  }

  private static void paintLines(Graphics g, String[] lines)
  {
    g.setColor(14609297);
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 30, 65 + i * 22, 0);
    }
  }

  final void paintHelp(Graphics g)
  {
    paintLines(g, HELP[this.helpPage]);
    g.drawString((this.helpPage + 1) + "/" + HELP.length, 210, 290, Graphics.TOP | Graphics.RIGHT);
  }

  final void updateAbout()
  {
    if (KeyState.isDown(2048))
    {
      leave(3, null);
      KeyState.reset();
    }
  }

  final void paintAbout(Graphics g)
  {
    paintLines(g, ABOUT);
  }

  final void updateSettings()
  {
    editSettings((GameCanvas.gameState == 9) ? 3 : 15, (GameCanvas.gameState == 9) ? null : "xt");
  }

  final void updateSettingsInBattle()
  {
    editSettings(26, "xt");
  }

  /**
   * 2/8 pick a setting, 4/6 change it (field of view 0..1, scenery on/off, live-enemy cap 1..5,
   * music volume 0..4, which the music follows); back saves them and returns.
   */
  private void editSettings(int back, String key)
  {
    int[] s = GameCanvas.settings;
    if (KeyState.isDown(4)) {
      this.settingRow = (this.settingRow + 3) % 4;
    } else if (KeyState.isDown(256)) {
      this.settingRow = (this.settingRow + 1) % 4;
    } else if (KeyState.isDown(16) || KeyState.isDown(64))
    {
      int n = SETTING_SIZES[this.settingRow];
      s[this.settingRow] = (s[this.settingRow] + (KeyState.isDown(64) ? 1 : n - 1)) % n;
      if (this.settingRow == 3)
      {
        this.gameCanvas.music.setVolume(s[3]);
        if (s[3] == 0) {
          this.gameCanvas.music.stop();
        } else {
          this.gameCanvas.playMusic();
        }
      }
    }
    else if (KeyState.isDown(2048))
    {
      this.gameCanvas.saveManager.save(this.gameCanvas, this.gameCanvas.hero);
      leave(back, key);
      KeyState.reset();
      return;
    } else {
      return;
    }
    showSettings();
    KeyState.reset();
  }

  // The values are shown in the layout's items s0..s3, the chosen one focused.
  private void showSettings()
  {
    int[] s = GameCanvas.settings;
    String[] values = { String.valueOf(RenderConstants.fovs[s[0]]), (s[1] == 0) ? "Bật" : "Tắt", String.valueOf(s[2] + 1), String.valueOf(s[3]) };
    for (int i = 0; i < 4; i++)
    {
      BaseItem item = this.frame.findByTitle("s" + i);
      if (item != null) {
        item.setText(SETTING_NAMES[i] + values[i]);
      }
    }
    this.frame.currentIndex = (byte) this.settingRow;
    this.frame.refreshStates();
  }

  final void updateHeroSelect()
  {
    // issue 5: new game
  }

  final void paintHeroSelect(Graphics g)
  {
    // issue 5: new game
  }

  final void updateMainCity()
  {
    // issue 5: new game
  }

  final void paintMainCity(Graphics g)
  {
    // issue 5: new game
  }

  final void updateCampSelect()
  {
    // issue 5: new game
  }

  final void paintCampSelect(Graphics g)
  {
    // issue 5: new game
  }

  final void updateHeroStatus()
  {
    // issue 5: new game
  }

  final void paintHeroStatus(Graphics g, Character h, int x, int y)
  {
    // issue 5: new game
  }

  final void updateLoading()
  {
    // issue 6: battle
  }

  final void updateVictory()
  {
    // issue 6: battle
  }

  final void paintVictory(Graphics g)
  {
    // issue 6: battle
  }

  final void updateStageClear()
  {
    // issue 6: battle
  }

  final void updateCongrats()
  {
    // issue 6: battle
  }

  final void paintCongrats(Graphics g)
  {
    // issue 6: battle
  }

  final void updateDefeat()
  {
    // issue 6: battle
  }

  final void updateSystem()
  {
    // issue 7: management
  }

  final void updateSystemInBattle()
  {
    // issue 7: management
  }

  final void updateHeroAttributes()
  {
    // issue 7: management
  }

  final void paintHeroAttributes(Graphics g)
  {
    // issue 7: management
  }

  final void paintAttributeValues(Graphics g, int gold)
  {
    // issue 7: management
  }

  final void updateItemList()
  {
    // issue 7: management
  }

  final void updateItemListInBattle()
  {
    // issue 7: management
  }

  final void paintItemList(Graphics g, int x, int y)
  {
    // issue 7: management
  }

  final void paintItemInfo(Graphics g, int x, int y)
  {
    // issue 7: management
  }

  final void updateShop()
  {
    // issue 7: management
  }

  final void updateShopInBattle()
  {
    // issue 7: management
  }

  final void paintShop(Graphics g)
  {
    // issue 7: management
  }

  final void paintShopInBattle(Graphics g)
  {
    // issue 7: management
  }

  final void paintShopBuy(Graphics g)
  {
    // issue 7: management
  }

  final void paintShopSell(Graphics g)
  {
    // issue 7: management
  }

  final void paintShopConfirm(Graphics g)
  {
    // issue 7: management
  }

  final void updateWeaponUpgrade()
  {
    // issue 7: management
  }

  final void paintWeaponUpgrade(Graphics g, int x, int y)
  {
    // issue 7: management
  }

  final void paintUpgradeInfo(Graphics g)
  {
    // issue 7: management
  }

  final void updateWeaponSort()
  {
    // issue 7: management
  }

  final void paintWeaponSort(Graphics g)
  {
    // issue 7: management
  }

  final void updateSkillSelect()
  {
    // issue 7: management
  }

  final void paintSkillSelect(Graphics g)
  {
    // issue 7: management
  }

  final void updateSkillSort()
  {
    // issue 7: management
  }

  final void paintSkillSort(Graphics g)
  {
    // issue 7: management
  }

  final void updateHome()
  {
    // issue 7: management
  }

  final void paintHome(Graphics g)
  {
    // issue 7: management
  }

  final void createTeach()
  {
    // issue 8: tutorial
  }

  final void getCurState()
  {
    // issue 8: tutorial
  }

  // 110: the gold purchase's own state (from the not-enough-gold notice, or from the battle's item
  // prompt); it hands over to the SMS offer, purchase mode 2.
  final void updateCutscene2()
  {
    this.gameCanvas.purchaseScreen.setMode(2);
  }

  final void paintCutscene2(Graphics g)
  {
    GameCanvas.fillBackdrop(g);
    this.frame.paint(g, 0, 0);
  }

  // 31: the not-enough-gold notice; OK opens the gold purchase (110), back returns to resultCode's screen.
  final void updateCutscene3()
  {
    if (okPressed())
    {
      this.overlay = null;
      enter(110, "j2");
    }
    else if (KeyState.isDown(2048))
    {
      this.overlay = null;
      this.gameCanvas.purchaseScreen.handlePayResult();
    } else {
      return;
    }
    KeyState.reset();
  }

  final void paintCutscene3(Graphics g)
  {
    GameCanvas.fillBackdrop(g);
    this.frame.paint(g, 0, 0);
    if (this.overlay != null) {
      this.overlay.draw(g);
    }
    paintCommands(g);
  }

  final void showConfirm()
  {
    this.overlay = new TextRenderer(0, "Không đủ vàng. Mua 3000 vàng?", 25, 170, 190, 40, 14609297);
  }

  /**
   * The menus' purchase offers. resultCode is the screen the purchase returns to (27, 42, 15, 26,
   * 29, 30). Mode 1 (level cap, from the attributes) opens at once; mode 2 (3000 gold) goes through
   * the gold purchase's state 110.
   */
  final void offerPurchase(int mode, int resultCode)
  {
    this.resultCode = resultCode;
    if (mode == 2) {
      enter(110, "j2");
    } else {
      this.gameCanvas.purchaseScreen.setMode(mode);
    }
  }

  // A menu's "not enough gold": the notice (31), whose OK offers the 3000 gold.
  final void offerGold(int resultCode)
  {
    this.resultCode = resultCode;
    showConfirm();
    enter(31, "j3");
  }

  // The hero's level cap: 12, or 30 once the level-cap purchase (mode 1) is paid.
  final int levelCap()
  {
    return (this.gameCanvas.saveManager.chargeData[1] == 1) ? 30 : 12;
  }
}
