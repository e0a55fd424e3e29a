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
  private int cityRow = 0;
  private int campRow = 0;
  // The unlocked stages of the hero's campaign, the ones campaign select offers.
  private int[] campStages = null;

  private static final String[][] HELP = {
    { "Điều khiển", "2 4 6 8: di chuyển", "5: tấn công", "3: đỡ đòn", "7 và 9: kỹ năng", "0: bản đồ", "Phím trái: hệ thống", "Phím phải: thuộc tính" },
    { "Cách chơi", "Diệt hết quân địch", "để mở đường ra.", "Nhặt vàng, vật phẩm", "và trang bị rơi ra.", "Lên cấp để mạnh hơn." } };
  private static final String[] ABOUT = { "Thông tin", "Trò chơi hành động 3D", "Phiên bản 1.0" };
  private static final String[] SETTING_NAMES = { "Góc nhìn: ", "Cảnh vật: ", "Số địch: ", "Âm lượng: " };
  private static final int[] SETTING_SIZES = { 2, 2, 5, 5 };
  // The main city's entries and the screens they lead to.
  private static final String[] CITY = { "Chọn chiến dịch", "Túi đồ", "Cửa hàng", "Nâng cấp vũ khí", "Sắp xếp vũ khí", "Chọn kỹ năng", "Sắp xếp kỹ năng", "Thuộc tính", "Hệ thống" };
  private static final int[] CITY_STATES = { 25, 28, 29, 30, 23, 33, 34, 42, 26 };
  private static final String[] CITY_KEYS = { "zyxz", "wd", "djgm", "wqsj", "wqzl", "jnxz", "jnzl", "wjsx", "xt" };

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
    // Only the first three lines are taken; extra lines are dropped.
    for (int i = 0; (i < 3) && (i < lines.length); i++) {
      this.popupLines[i] = lines[i];
    }
    this.popupX = x;
    this.popupY = y;
    this.popupStyle = style;
    this.popupColor = color;
    // The popup lasts 20 paints, since paintPopup counts it down.
    this.popupTimer = 20;
  }

  final void paintPopup(Graphics g)
  {
    if (this.popupTimer <= 0) {
      return;
    }
    // The count goes down once per paint, not once per update.
    this.popupTimer -= 1;
    g.setColor((1 == this.popupStyle) ? this.popupColor : 14609297);
    for (int i = 0; i < 3; i++) {
      if (this.popupLines[i] != null) {
        g.drawString(this.popupLines[i], this.popupX, this.popupY + i * 20, 0);
      }
    }
    // On the last paint the lines are cleared, so a finished popup never reappears.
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

  // A revive item brought the hero back.
  final void flash()
  {
    showPopup(new String[] { "Dùng thuốc hồi sinh" }, 60, 120, 0, 0);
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

  // Rebuilds the list of the management screen shown after its data changed.
  final void refresh()
  {
    Character h = this.gameCanvas.hero;
    int s = GameCanvas.gameState;
    // 17 rows is the slot count, the largest list built here: 10 weapons plus 3 sellable item
    // slots fit.
    String[] l = new String[17];
    int[] ids = new int[17];
    int n = 0;
    boolean shop = (s == 29) || (s == 38);
    if (shop && (this.shopPage == 0))
    {
      l = new String[] { "Mua", "Bán", "Mua vàng" };
      ids = new int[] { 0, 1, 2 };
      // Only the city shop (29) offers the gold purchase. The battle's shop (38) lists buy and
      // sell only.
      n = (s == 29) ? 3 : 2;
    }
    else if (shop && (this.shopPage != 3) && (this.shopPage < 6))
    {
      for (n = 0; n < GOODS.length; n++)
      {
        Item it = (Item) h.slots[GOODS[n]];
        l[n] = it.name + ": " + it.price;
        ids[n] = GOODS[n];
      }
    }
    else if (s == 33)
    {
      for (n = 0; n < 7; n++)
      {
        // * marks the book in use. A book not yet collected shows its pages as n/5.
        l[n] = ((h.type == n) ? "* " : "") + ItemNames.fragmentNames[n] + ((h.collected[n] == 1) ? "" : " (" + h.collectCounts[n] + "/5)");
        ids[n] = n;
      }
    }
    else if (s == 34)
    {
      for (n = 0; n < FORMS.length; n++)
      {
        l[n] = ((h.mode == n) ? "* " : "") + FORMS[n] + ((h.obtained[n] == 1) ? "" : " (cấp " + LEVEL_NODES[n] + ")");
        ids[n] = n;
      }
    }
    else if (((s == 28) || (s == 43)) && (this.frameKind == 1))
    {
      for (int i = 0; i < 17; i++)
      {
        Item it = (Item) h.slots[i];
        if (it.level > 0)
        {
          l[n] = it.name + (isFlag(i) ? "" : " x" + it.level);
          ids[n++] = i;
        }
      }
    }
    else if (shop || (s == 28) || (s == 43) || (s == 23) || (s == 30))
    {
      // The bag's weapons (the one in use marked, not for sale); selling adds the revive books, gold and stone.
      for (int i = 0; i < 10; i++)
      {
        Equipment e = h.items[i];
        // While selling, the weapon in use is left out so it cannot be sold.
        if ((e != null) && (!shop || (i != h.selectedSlot)))
        {
          String name = e.name + ((s == 30) ? " +" + e.stats[4] + "/" + Equipment.maxLevels[e.stats[1]] : ((e.stats[4] > 0) ? " +" + e.stats[4] : "")) + (shop ? ": " + e.price : "");
          // held is a list row, so the bracket follows the weapon being moved on the sort screen
          // (23).
          l[n] = ((i == h.selectedSlot) ? "* " : "") + ((this.held == n) && (s == 23) ? "[" + name + "]" : name);
          ids[n++] = i;
        }
      }
      // i runs 0, 8, 9: these three slots are the sellable items.
      for (int i = 0; shop && (i < 10); i += (i == 0) ? 8 : 1)
      {
        Item it = (Item) h.slots[i];
        if (it.level > 0)
        {
          l[n] = it.name + " x" + it.level + ": " + it.power;
          // Item rows are offset by 100 so row() can tell them from bag indices 0-9.
          ids[n++] = 100 + i;
        }
      }
    }
    else {
      return;
    }
    rows(l, ids, n);
    // counts[1] is the most that can be sold: the item's count, or 1 for a weapon or an empty
    // list.
    this.counts[1] = (row() >= 100) ? ((Item) h.slots[row() - 100]).level : 1;
    // counts[0] is kept within 1..counts[1]. For example, counts[0] 5 with 3 held becomes 3.
    this.counts[0] = Math.max(1, Math.min(this.counts[0], this.counts[1]));
  }

  // Boot loading (126) runs 20 steps; battle loading (99) and the map switch (14) run 10.
  final void paintLoading(Graphics g, int progress)
  {
    int max = (GameCanvas.gameState == 126) ? 20 : 10;
    GameCanvas.fillBackdrop(g);
    g.setColor(4268288);
    g.fillRect(40, 290, 160, 4);
    g.setColor(16177003);
    // The multiply comes before the divide so integer math keeps the width. For example, progress
    // 5 of 10 gives 80 of 160 px.
    g.fillRect(40, 290, 160 * Math.min(progress, max) / max, 4);
  }

  // Soft-key labels: left confirms, right goes back.
  final void paintCommands(Graphics g)
  {
    // The system menus (15, 26) paint their list under the soft keys.
    if ((GameCanvas.gameState == 15) || (GameCanvas.gameState == 26)) {
      paintList(g, this.systemList, 65);
    }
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
    // The nextState check makes the request only once, not every frame after frame 15.
    if ((GameCanvas.frameCount > 15) && (this.gameCanvas.getNextState() == -1)) {
      this.gameCanvas.setNextState(126);
    }
  }

  // releaseMenuImages drops the cover, so the title reloads it.
  final void resetTitle()
  {
    this.dialog = null;
    endTeach();
    if (this.gameCanvas.coverImage == null) {
      this.gameCanvas.coverImage = GameUtils.loadImage("fengmian");
    }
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
      // In a yes/no dialog, 4 picks yes (selection 0) and 6 picks no.
      if (KeyState.isDown(16)) {
        this.dialog.selection = 0;
      } else if (KeyState.isDown(64)) {
        this.dialog.selection = 1;
      } else if (okPressed() || KeyState.isDown(2048))
      {
        // Back always answers no. Only OK with yes selected counts.
        boolean yes = okPressed() && (this.dialog.selection == 0);
        this.dialog = null;
        if (c.menuIndex == 8)
        {
          // menuIndex 8 was the quit question. The cursor returns to the quit entry, and yes goes
          // to state 127.
          c.menuIndex = 6;
          if (yes) {
            c.setNextState(127);
          }
        }
        else
        {
          // Otherwise it was the new-game question (7), asked from entry 0.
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
      // Adding 6 modulo 7 steps back one and wraps 0 to 6 without a negative remainder.
      c.menuIndex = (c.menuIndex + 6) % 7;
    } else if (KeyState.isDown(64)) {
      c.menuIndex = (c.menuIndex + 1) % 7;
    } else if (okPressed())
    {
      switch (c.menuIndex)
      {
      case 0:
        // Without a save there is nothing to overwrite, so the new game starts without asking.
        if (c.saveManager.loadFailed) {
          newGame();
        } else {
          c.menuIndex = 7;
          this.dialog = new DialogPanel(this, 9);
        }
        break;
      case 1:
        // A first run has no save: Continue does nothing.
        if (!c.saveManager.loadFailed)
        {
          c.saveManager.loadGame(c);
          c.loadSettings();
          enterHeroSelect();
        }
        break;
      case 2:
        startTeach();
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

  // Every save back to its starting values, then hero select.
  private void newGame()
  {
    this.gameCanvas.saveManager.load(this.gameCanvas);
    enterHeroSelect();
  }

  /**
   * Hero select starts on the current hero, loaded from its save. The jade is in no save, so the
   * hero gets the first one, Lôi Ngọc (Stage.jadeNames[0]), as the first fragment, level node and
   * stage are always owned. No table gives a jade its strength, so it starts inert: stun chance 0.
   */
  private void enterHeroSelect()
  {
    selectHero(this.gameCanvas.hero.kind);
    // A new host replaces any earlier one each time hero select is entered.
    this.gameCanvas.hero.host = Stage.create(0, new short[] { 0, 0 });
    // The zoom starts inside the 25..65 range that 2 and 8 keep.
    this.previewZoom = 45;
    enter(18, "wjxz");
  }

  // Kind 0 is Gia Cát Lượng, 1 Triệu Vân. loadLevel sets kind and group, which loadHero
  // (the save, stats and model textures) reads, so it goes first.
  private void selectHero(int kind)
  {
    Character h = this.gameCanvas.hero;
    h.loadLevel(kind);
    h.loadName(null);
    h.loadHero(kind);
    h.setDirection(-1);
    // The hero's scene group is moved to the hero's transform after the reload.
    SceneManager.sceneGroups[h.group].setTransform(h.transform);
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
      // Adding length - 1 steps back one page and wraps without a negative remainder.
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
    // From the title (9), back returns to the title with no layout. Otherwise it returns to 15
    // with the system layout.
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
    if (upOrDown()) {
      this.settingRow = moved(this.settingRow, 4);
    } else if (KeyState.isDown(16) || KeyState.isDown(64))
    {
      int n = SETTING_SIZES[this.settingRow];
      // Adding n - 1 modulo n steps back one. For example, the enemy cap stored 0 goes to 4 (shown
      // as 5). A two-value setting toggles either way.
      s[this.settingRow] = (s[this.settingRow] + (KeyState.isDown(64) ? 1 : n - 1)) % n;
      if (this.settingRow == 3)
      {
        this.gameCanvas.music.setVolume(s[3]);
        // Volume 0 stops the music rather than playing it silent.
        if (s[3] == 0) {
          this.gameCanvas.music.stop();
        } else {
          this.gameCanvas.playMusic();
        }
      }
    }
    else if (KeyState.isDown(2048))
    {
      // Changes take effect at once but reach the save only when back is pressed.
      this.gameCanvas.saveManager.save(this.gameCanvas, this.gameCanvas.hero);
      leave(back, key);
      KeyState.reset();
      // Returns before showSettings, because the screen has been left.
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
    // s[0] indexes RenderConstants.fovs. s[1] 0 means on. The cap is stored 0..4 and shown 1..5.
    String[] values = { String.valueOf(RenderConstants.fovs[s[0]]), (s[1] == 0) ? "Bật" : "Tắt", String.valueOf(s[2] + 1), String.valueOf(s[3]) };
    for (int i = 0; i < 4; i++)
    {
      // Items missing from the layout are skipped.
      BaseItem item = this.frame.findByTitle("s" + i);
      if (item != null) {
        item.setText(SETTING_NAMES[i] + values[i]);
      }
    }
    this.frame.currentIndex = (byte) this.settingRow;
    this.frame.refreshStates();
  }

  // 4/6 switch heroes, 2/8 move the preview camera in and out; OK goes on to the city.
  final void updateHeroSelect()
  {
    // The preview hero is animated every frame, even when no key is down.
    this.gameCanvas.hero.update();
    if (KeyState.isDown(16) || KeyState.isDown(64)) {
      // 1 - kind toggles between heroes 0 and 1.
      selectHero(1 - this.gameCanvas.hero.kind);
    } else if (KeyState.isDown(4)) {
      this.previewZoom = Math.max(25, this.previewZoom - 5);
    } else if (KeyState.isDown(256)) {
      this.previewZoom = Math.min(65, this.previewZoom + 5);
    } else if (okPressed()) {
      this.cityRow = 0;
      enter(20, "zc");
    } else if (KeyState.isDown(2048)) {
      leave(3, null);
    } else {
      return;
    }
    KeyState.reset();
  }

  // The hero's status left of the preview (x 110..230), with the switch keys under it.
  final void paintHeroSelect(Graphics g)
  {
    paintHeroStatus(g, this.gameCanvas.hero, 10, 70);
    g.drawString("< 4   6 >", 10, 190, 0);
    paintCommands(g);
  }

  final void updateMainCity()
  {
    if (upOrDown()) {
      this.cityRow = moved(this.cityRow, CITY.length);
    } else if (okPressed()) {
      // campStages must be built before campaign select starts, because its update and paint read
      // it.
      if (CITY_STATES[this.cityRow] == 25) {
        listStages();
      }
      enter(CITY_STATES[this.cityRow], CITY_KEYS[this.cityRow]);
    } else if (KeyState.isDown(2048)) {
      leave(18, "wjxz");
    } else {
      return;
    }
    KeyState.reset();
  }

  // The chosen entry is highlighted.
  final void paintMainCity(Graphics g)
  {
    paintList(g, CITY, this.cityRow);
    paintCommands(g);
  }

  // Lists the stages Character.unlocked opens for this hero and picks the newest.
  private void listStages()
  {
    short[] open = Character.unlocked[this.gameCanvas.hero.kind];
    int n = 0;
    for (int s = 0; s < open.length; s++) {
      if (open[s] == 1) {
        n++;
      }
    }
    this.campStages = new int[n];
    n = 0;
    for (int s = 0; s < open.length; s++) {
      if (open[s] == 1) {
        this.campStages[n++] = s;
      }
    }
    // The cursor starts on the newest unlocked stage. At least one stage must be unlocked; with
    // none, campRow is -1.
    this.campRow = n - 1;
    pickStage();
  }

  // A stage was cleared when the next one is unlocked: a victory unlocks stageIndex + 1.
  private boolean cleared(int s)
  {
    short[] open = Character.unlocked[this.gameCanvas.hero.kind];
    // The last stage has no next entry, so it never counts as cleared here.
    return (s + 1 < open.length) && (open[s + 1] == 1);
  }

  // The stage on campRow becomes the battle's; its reward gate starts open.
  private void pickStage()
  {
    int s = this.campStages[this.campRow];
    this.gameCanvas.battle.setStageIndex(s);
    // questDone starts true for a stage that was cleared before.
    this.questDone = cleared(s);
    this.busy = false;
  }

  final void updateCampSelect()
  {
    if (upOrDown()) {
      this.campRow = moved(this.campRow, this.campStages.length);
      pickStage();
    } else if (okPressed()) {
      enter(27, "zdzb");
    } else if (KeyState.isDown(2048)) {
      leave(20, "zc");
    } else {
      return;
    }
    KeyState.reset();
  }

  // One line per unlocked stage; a cleared one is marked.
  final void paintCampSelect(Graphics g)
  {
    String[] names = new String[this.campStages.length];
    for (int i = 0; i < names.length; i++) {
      // Stages are shown numbered from 1.
      names[i] = "Chiến dịch " + (this.campStages[i] + 1) + (cleared(this.campStages[i]) ? "  (đã qua)" : "");
    }
    paintList(g, names, this.campRow);
    paintCommands(g);
  }

  // Battle preparation: OK loads the battle, back returns to campaign select.
  final void updateHeroStatus()
  {
    if (okPressed())
    {
      // Menu art is dropped before the battle loads (99).
      this.gameCanvas.releaseMenuImages();
      this.gameCanvas.setNextState(99);
    }
    else if (KeyState.isDown(2048))
    {
      leave(25, "zyxz");
    }
    else
    {
      return;
    }
    KeyState.reset();
  }

  // Name, level, hp, attack, defence and gold, one a line from x, y.
  final void paintHeroStatus(Graphics g, Character h, int x, int y)
  {
    String[] lines = { h.name, "Cấp: " + h.level, "Hp: " + h.maxHp, "Tấn công: " + h.attack, "Thủ: " + h.defence, "Vàng: " + this.gameCanvas.savedValue0 };
    g.setColor(14609297);
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], x, y + i * 18, 0);
    }
  }

  // A vertical list from 30, 65, the chosen line highlighted.
  private static void paintList(Graphics g, String[] lines, int chosen)
  {
    for (int i = 0; i < lines.length; i++)
    {
      g.setColor((i == chosen) ? 16760360 : 14609297);
      g.drawString(((i == chosen) ? "> " : "  ") + lines[i], 30, 65 + i * 22, 0);
    }
  }

  /**
   * Map switch (state 14), one step a frame: the next area's waves, scenery and exits, the hero at
   * its entry node, its background, then back to the battle.
   */
  final void updateLoading()
  {
    GameCanvas c = this.gameCanvas;
    BattleController b = c.battle;
    // One case runs per frame. Steps 4-9 do nothing, so the switch takes the 10 steps paintLoading
    // shows.
    switch (this.loadingProgress)
    {
    // The route is chosen first, because steps 1 and 2 read the route index and the entry node.
    case 0:
      b.selectRoute();
      b.clearTriggered();
      b.clearEnemies();
      b.computeSpawnTotal();
      b.updateSaveFlag();
      break;
    case 1:
      short model = b.routeData[b.getRouteIndex()][2][0];
      c.scene.sceneBuilder.setupSceneNodes(c.scene.sceneBuilder.modelData[model], model);
      c.scene.sceneBuilder.initShips(b.routeData[b.getRouteIndex()][1]);
      break;
    case 2:
      // shipOffsets holds an x, z pair for each node. For example, entryNode 3 reads indices 6 and
      // 7.
      c.hero.matrix[3] = GameScene.shipOffsets[b.entryNode << 1];
      c.hero.matrix[11] = GameScene.shipOffsets[(b.entryNode << 1) + 1];
      // The transform is rebuilt from the matrix so the hero is drawn at the new place.
      c.hero.transform.set(c.hero.matrix);
      break;
    case 3:
      // The old backgrounds are dropped so initBackground loads the new area's.
      c.bgImages = null;
      c.initBackground();
      break;
    default:
      break;
    }
    if (++this.loadingProgress >= 10)
    {
      this.loadingProgress = 0;
      // Returns to the battle state of its mode: 50 for normal play, 125 for special mode.
      c.setNextState((GameCanvas.specialMode == 0) ? 50 : 125);
    }
  }

  // The won battle's result; OK takes the stage reward, saves, and shows the battle's statistics (37).
  final void updateVictory()
  {
    if (okPressed())
    {
      GameCanvas c = this.gameCanvas;
      // The reward is applied before saving so the save includes it.
      c.battle.applyStageReward();
      c.saveManager.save(c, c.hero);
      enter(37, "zytj1");
      KeyState.reset();
    }
  }

  final void paintVictory(Graphics g)
  {
    BattleController b = this.gameCanvas.battle;
    // t is in seconds, shown as m:ss. For example, t 125 is shown as 2:05.
    int t = BattleController.getElapsedTime() / 10;
    paintLines(g, new String[] { "Diệt địch: " + BattleController.getKillCount(), "Thời gian: " + t / 60 + ":" + t % 60 / 10 + t % 10, "Vàng: " + b.getEarthPoints(), "Kinh nghiệm: " + b.getExperience(), "Vật liệu: " + (b.getMetalPoints() + b.getWoodPoints() + b.getWaterPoints()), "Ải sau đã mở" });
  }

  final void updateStageClear()
  {
    if (okPressed() || KeyState.isDown(2048))
    {
      enter(20, "zc");
      KeyState.reset();
    }
  }

  final void updateCongrats()
  {
    updateStageClear();
  }

  final void paintCongrats(Graphics g)
  {
    paintLines(g, new String[] { "Chúc mừng!", "Đã qua mọi chiến dịch." });
  }

  // 4/6 pick retry or the main city; OK goes, after saving what the hero gained.
  final void updateDefeat()
  {
    this.frame.refreshStates();
    if (KeyState.isDown(16) || KeyState.isDown(64)) {
      // 1 - index toggles between the two buttons.
      this.frame.currentIndex = (byte) (1 - this.frame.currentIndex);
    } else if (okPressed())
    {
      GameCanvas c = this.gameCanvas;
      // Saved before either choice, so the battle's gains are kept both ways.
      c.saveManager.save(c, c.hero);
      if (this.frame.currentIndex == 0)
      {
        c.releaseMenuImages();
        c.setNextState(99);
      } else {
        enter(20, "zc");
      }
    } else {
      return;
    }
    KeyState.reset();
  }

  // Hero management. list is the list of the screen shown, rowIds what each row stands for
  // (a bag index, a slot id, or 100 + a slot id on the sell page); shown is the state whose screen is set
  // up, so a screen entered from elsewhere starts afresh.
  int returnState = 20;
  private MenuData list = null;
  private int[] rowIds = null;
  private int shown = -1;
  private int held = -1;
  private TitleScreen info = null;
  private static final String[] SYSTEM_ENTRIES = { "Tiếp tục", "Túi đồ", "Cửa hàng", "Lưu", "Cài đặt", "Trợ giúp", "Màn hình chính" };
  private static final String[] CITY_ENTRIES = { "Tiếp tục", "Lưu", "Cài đặt", "Trợ giúp", "Màn hình chính" };
  private static final int[] GOODS = { 0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15, 16 };
  // Key 7's forms (Unit: 0 stuns, 1 drains Hp; GameCanvas: 2 halves the wait), opened at the level nodes of Character.levelThresholds.
  private static final String[] FORMS = { "Choáng", "Hút máu", "Hồi nhanh" };
  private static final int[] LEVEL_NODES = { 1, 6, 13 };

  private boolean entering()
  {
    // Returns true only on the first update of a state. list is cleared so refresh builds a fresh
    // list with its cursor at the top.
    if (this.shown == GameCanvas.gameState) {
      return false;
    }
    this.shown = GameCanvas.gameState;
    this.list = null;
    return true;
  }

  // Goes back to state, whose screen (if one of these) stays as it was left.
  private void go(int state, String key)
  {
    // Marks the target state as already set up, so its screen keeps its list and cursor.
    this.shown = state;
    leave(state, key);
  }

  // Opens a screen afresh.
  private void open(int state, String key)
  {
    // -1 forces a fresh start, even when returning to the same state.
    this.shown = -1;
    enter(state, key);
  }

  private static boolean upOrDown()
  {
    return KeyState.isDown(4) || KeyState.isDown(256);
  }

  // The row 2 (up) or 8 (down) moves to among n rows, wrapping.
  private static int moved(int row, int n)
  {
    // For example, n 4, row 0 and up gives 3.
    return (row + (KeyState.isDown(4) ? n - 1 : 1)) % n;
  }

  // 2/8 move the cursor of m (wrapping) and scroll it into view.
  private static boolean moveList(MenuData m)
  {
    if ((m == null) || (m.count == 0) || !upOrDown()) {
      return false;
    }
    m.selected = moved(m.selected, m.count);
    scroll(m);
    KeyState.reset();
    return true;
  }

  private static void scroll(MenuData m)
  {
    // Keeps selected within the height rows from scroll. For example, height 6, selected 8 and
    // scroll 0 gives scroll 3.
    m.scroll = Math.max(Math.min(m.scroll, m.selected), m.selected - m.height + 1);
  }

  // The one list paint: m.height rows from m.scroll, the chosen one marked; a dialog covers it.
  private void paintList(Graphics g, MenuData m, int y)
  {
    if ((m == null) || (this.dialog != null)) {
      return;
    }
    g.setColor(14609297);
    if (m.count == 0) {
      g.drawString("Trống", m.x, y, 0);
    }
    for (int i = m.scroll; (i < m.count) && (i < m.scroll + m.height); i++)
    {
      g.setColor((i == m.selected) ? m.color : 14609297);
      g.drawString(((i == m.selected) ? "> " : "  ") + m.labels[i], m.x, y + (i - m.scroll) * 20, 0);
    }
  }

  // Sets the list to the first n labels and ids, keeping the cursor where it can stay.
  private void rows(String[] labels, int[] ids, int n)
  {
    String[] l = new String[n];
    this.rowIds = new int[n];
    System.arraycopy(labels, 0, l, 0, n);
    System.arraycopy(ids, 0, this.rowIds, 0, n);
    // Six rows are visible at x 30.
    MenuData m = new MenuData(this, l, 0, 30, 180, 6);
    if (this.list != null)
    {
      // The old cursor is kept but clamped to the new count. An empty list leaves it at 0, and
      // row() then gives -1.
      m.selected = Math.max(0, Math.min(this.list.selected, n - 1));
      m.scroll = this.list.scroll;
      scroll(m);
    }
    this.list = m;
  }

  // The row chosen: what it stands for, or -1 in an empty list.
  private int row()
  {
    return ((this.list == null) || (this.list.count == 0)) ? -1 : this.rowIds[this.list.selected];
  }

  // A dialog is up: 4/6 answer a yes/no one, OK or back close it. 1 = OK on yes (or on a notice), 2 = closed otherwise, 0 = still open.
  private int answer()
  {
    // Only yes/no dialogs (mode 0) take 4/6. A notice closes on OK or back.
    if ((this.dialog.mode == 0) && (KeyState.isDown(16) || KeyState.isDown(64)))
    {
      this.dialog.selection = KeyState.isDown(16) ? 0 : 1;
      KeyState.reset();
      return 0;
    }
    if (!okPressed() && !KeyState.isDown(2048)) {
      return 0;
    }
    // Back always gives 2. OK on a notice gives 1, because its selection stays 0.
    boolean yes = okPressed() && (this.dialog.selection == 0);
    this.dialog = null;
    KeyState.reset();
    return yes ? 1 : 2;
  }

  private void notice(String text)
  {
    this.dialog = new DialogPanel(this, text, 4);
  }

  // Slots 1-4 and 10-14 are on while their level is 1; the others hold a count.
  private static boolean isFlag(int id)
  {
    // Flag slots are bought once and listed without a count.
    return ((id >= 1) && (id <= 4)) || ((id >= 10) && (id <= 14));
  }

  private String describe(int id)
  {
    // TitleScreen is built on first use only.
    if (this.info == null) {
      this.info = new TitleScreen(this);
    }
    return this.info.itemDescriptions[id];
  }

  // Stats follow the equipment and buffs; in the city the hero is at full Hp.
  private void restat()
  {
    Character h = this.gameCanvas.hero;
    h.refreshStats();
    // Outside the battle's bag and shop (43, 38), hp is refilled; in them it is only capped at
    // maxHp.
    if ((h.hp > h.maxHp) || ((GameCanvas.gameState != 43) && (GameCanvas.gameState != 38))) {
      h.hp = h.maxHp;
    }
  }

  /**
   * What upgrading e once more costs: gold, then red copper, refined iron and Wu Jin (GameData rows 0 and
   * 1 at its enhance step; basic weapons take copper, green and blue iron, purple and orange Wu Jin).
   */
  static int[] upgradeNeeds(Equipment e)
  {
    int type = e.stats[1];
    int step = e.stats[4];
    int[] need = new int[4];
    // The step must be below the type's step count (canEnhance). Callers check it first.
    need[0] = GameData.skillValues[type][0][step];
    // The material index is 1 + (type + 1) / 2: type 0 gives 1, types 1-2 give 2, types 3-4 give
    // 3. Only one material is ever needed.
    need[1 + (type + 1) / 2] = GameData.skillValues[type][1][step];
    return need;
  }

  // Gold and the three materials the game holds.
  private int[] purse()
  {
    GameCanvas c = this.gameCanvas;
    return new int[] { c.savedValue0, c.savedValue1, c.savedValue2, c.savedValue3 };
  }

  private boolean affords(int[] need)
  {
    int[] have = purse();
    for (int i = 0; i < 4; i++) {
      if (have[i] < need[i]) {
        return false;
      }
    }
    return true;
  }

  // Spends the need; the materials also leave the hero's material slots 5-7.
  private void pay(int[] need)
  {
    GameCanvas c = this.gameCanvas;
    c.savedValue0 -= need[0];
    c.savedValue1 -= need[1];
    c.savedValue2 -= need[2];
    c.savedValue3 -= need[3];
    // Slots 5-7 hold the same materials as savedValue1-3 and are kept in step with them, floored
    // at 0.
    for (int i = 1; i < 4; i++)
    {
      Item m = (Item) c.hero.slots[4 + i];
      m.level = Math.max(0, m.level - need[i]);
    }
  }

  final void updateSystem()
  {
    system(SYSTEM_ENTRIES, (GameCanvas.specialMode != 0) ? 125 : 50, null, 16, 17);
  }

  final void updateSystemInBattle()
  {
    system(CITY_ENTRIES, 20, "zc", 35, 36);
  }

  // systemPage 1: the saved notice, 2: the back-to-title question.
  private void system(String[] entries, int back, String key, int settings, int help)
  {
    if (entering())
    {
      this.systemList = new MenuData(this, entries, 0, 60, 140, entries.length);
      this.systemCursor = 0;
    }
    if (this.dialog != null)
    {
      int a = answer();
      // Only a yes to the back-to-title question (page 2) leaves, to state 1.
      if ((a == 1) && (this.systemPage == 2)) {
        go(1, null);
      }
      if (a != 0) {
        // Any answer closes the dialog and ends its page.
        this.systemPage = 0;
      }
      return;
    }
    if (moveList(this.systemList))
    {
      this.systemCursor = this.systemList.selected;
      return;
    }
    // The city list lacks bag and shop, so its rows after the first shift by 2 to share the action
    // numbers. For example, city row 1 (save) becomes act 3.
    int act = this.systemList.selected + (((entries.length == 5) && (this.systemList.selected > 0)) ? 2 : 0);
    if (KeyState.isDown(2048)) {
      // Back acts as the first entry, continue.
      act = 0;
    } else if (!okPressed()) {
      return;
    }
    KeyState.reset();
    switch (act)
    {
    case 0:
      go(back, key);
      break;
    case 1:
      open(43, "wd");
      break;
    case 2:
      open(38, "djgm");
      break;
    case 3:
      this.gameCanvas.saveManager.save(this.gameCanvas, this.gameCanvas.hero);
      this.systemPage = 1;
      notice("Đã lưu");
      break;
    case 4:
      this.settingRow = 0;
      enter(settings, "sz");
      showSettings();
      break;
    case 5:
      this.helpPage = 0;
      enter(help, "bz");
      break;
    default:
      this.systemPage = 2;
      this.dialog = new DialogPanel(this, "Về màn hình chính?", 0);
    }
  }

  // Back goes where the screen was opened from: the battle sets returnState, the city leaves it at 20.
  // OK offers the level cap from the battle only.
  final void updateHeroAttributes()
  {
    if (entering()) {
      this.heroPortrait = GameUtils.loadImage((this.gameCanvas.hero.kind == 0) ? "sg2/ren" : "sg2/ren1");
    }
    if (KeyState.isDown(2048))
    {
      int back = this.returnState;
      // returnState goes back to 20, so the next visit from the city returns there.
      this.returnState = 20;
      go(back, (back == 20) ? "zc" : null);
    }
    else if (okPressed())
    {
      if (this.returnState != 20) {
        offerPurchase(1, 42); // the level cap, whose story dialog is drawn over the battle
      }
    }
    else {
      return;
    }
    KeyState.reset();
  }

  final void paintHeroAttributes(Graphics g)
  {
    Character h = this.gameCanvas.hero;
    if (this.heroPortrait != null) {
      g.drawImage(this.heroPortrait, 150, 45, 0);
    }
    paintLines(g, new String[] { (h.kind == 0) ? "Gia Cát Lượng" : "Triệu Vân", "Cấp: " + h.level, "Hp: " + h.hp + "/" + h.maxHp, "Tấn công: " + h.attack, "Thủ: " + h.defence, "Kinh nghiệm: " + h.exp + "/" + h.expToNextLevel(), "Kỹ năng: " + ItemNames.fragmentNames[h.type] + ", " + FORMS[h.mode] });
  }

  final void paintAttributeValues(Graphics g, int gold)
  {
    GameCanvas c = this.gameCanvas;
    g.drawString("Vàng: " + gold, 30, 225, 0);
    g.drawString(Item.itemNames[5] + ": " + c.savedValue1, 30, 247, 0);
    g.drawString(Item.itemNames[6] + ": " + c.savedValue2 + "   " + Item.itemNames[7] + ": " + c.savedValue3, 30, 269, 0);
  }

  final void updateItemList()
  {
    items(20, "zc");
  }

  final void updateItemListInBattle()
  {
    items(15, "xt");
  }

  // 4/6 turn between the weapons (frameKind 0) and the other items (1); OK equips the weapon chosen.
  private void items(int back, String key)
  {
    if (entering())
    {
      this.frameKind = 0;
      // altFrame keeps the bag's layout.
      this.altFrame = this.frame;
      refresh();
    }
    if (moveList(this.list)) {
      return;
    }
    if (KeyState.isDown(16) || KeyState.isDown(64))
    {
      this.frameKind = 1 - this.frameKind;
      // Clearing the list makes refresh rebuild it for the other page with the cursor at the top.
      this.list = null;
    }
    else if (KeyState.isDown(2048))
    {
      go(back, key);
    }
    else if (okPressed() && (this.frameKind == 0) && (row() >= 0))
    {
      this.gameCanvas.hero.selectSlot(row());
      restat();
    }
    else {
      return;
    }
    KeyState.reset();
    refresh();
  }

  final void paintItemList(Graphics g, int x, int y)
  {
    g.setColor(14609297);
    g.drawString((this.frameKind == 0) ? "< Vũ khí >" : "< Vật phẩm >", x, 38, 0);
    paintList(g, this.list, y);
  }

  final void paintItemInfo(Graphics g, int x, int y)
  {
    // Item rows hold slot ids; adding 100 routes them to the text branch. An empty list gives -1
    // or 99, and nothing is drawn.
    paintDetails(g, (this.frameKind == 0) ? row() : 100 + row(), x, y);
  }

  // What a row holds: a bag weapon's stats (0-9), or an item's text (100 + its slot id).
  private void paintDetails(Graphics g, int id, int x, int y)
  {
    Character h = this.gameCanvas.hero;
    g.setColor(14609297);
    // An open dialog hides the details.
    if (this.dialog != null) {
      return;
    }
    if ((id >= 0) && (id < 10) && (h.items[id] != null))
    {
      Equipment.drawStats(g, h.items[id], x, y);
      if (id == h.selectedSlot) {
        g.drawString("Đang dùng", x, y + 60, 0);
      }
    }
    else if (id >= 100) {
      GameUtils.drawWrapped(g, describe(id - 100), x, y, 170);
    }
  }

  final void updateShop()
  {
    shop(20, "zc");
  }

  final void updateShopInBattle()
  {
    shop(15, "xt");
  }

  /**
   * Pages: 0 the choice, 2 buying, 3 selling, 4 the buy question, 5 a buy result, 6 the sell
   * quantity (counts[0] of counts[1], shown as countIndex 1), 7 the question for selling a weapon.
   */
  private void shop(int back, String key)
  {
    Character h = this.gameCanvas.hero;
    if (entering())
    {
      this.shopPage = 0;
      this.dialog = null;
      this.altFrame = ScreenManager.getInstance(this).loadUI("/ui/wd.bin");
      refresh();
    }
    if (this.dialog != null)
    {
      if ((this.shopPage == 6) && (KeyState.isDown(16) || KeyState.isDown(64)))
      {
        // refresh clamps the count to 1..counts[1].
        this.counts[0] += KeyState.isDown(64) ? 1 : -1;
        KeyState.reset();
        refresh();
        return;
      }
      int a = answer();
      if (a == 0) {
        return;
      }
      if (this.shopPage == 4)
      {
        // The page becomes 5 before buy, because buy opens a result notice that page 5 closes back
        // to 2.
        this.shopPage = 5;
        if (a == 1) {
          buy(row());
        } else {
          this.shopPage = 2;
        }
      }
      else if (this.shopPage == 5) {
        this.shopPage = 2;
      }
      else
      {
        // Pages 6 and 7 both sell. A weapon (page 7) is sold one at a time.
        if (a == 1) {
          sell(row(), (this.shopPage == 6) ? this.counts[0] : 1);
        }
        this.shopPage = 3;
      }
      refresh();
      return;
    }
    if (moveList(this.list)) {
      return;
    }
    int id = row();
    if (KeyState.isDown(2048))
    {
      // Back on a sub-page returns to the shop's first page, not out of the shop.
      if (this.shopPage == 0) {
        go(back, key);
      } else {
        this.shopPage = 0;
        this.list = null;
      }
    }
    else if (!okPressed() || (id < 0)) {
      return;
    }
    else if ((this.shopPage == 0) && (id < 2))
    {
      // Rows 0 and 1 (buy, sell) open pages 2 and 3. Row 2 is the gold purchase.
      this.shopPage = 2 + id;
      this.list = null;
    }
    else if (this.shopPage == 0)
    {
      offerPurchase(2, shopReturn()); // 3000 gold by SMS
    }
    else if (this.shopPage == 2)
    {
      Item it = (Item) h.slots[id];
      this.shopPage = 5;
      // A flag item already owned cannot be bought again.
      if (isFlag(id) && (it.level >= 1)) {
        notice("Đầy");
      } else if ((id >= 15) && (h.findFreeSlot() == -1)) {
        notice("Tui vũ khí đã đầy,hãy bán bớt đi dồ cùi");
      } else if (this.gameCanvas.savedValue0 < it.price) {
        this.shopPage = 0; // the shop is back on its first page after the offer
        this.list = null;
        offerGold(shopReturn());
      }
      else
      {
        this.shopPage = 4;
        this.dialog = new DialogPanel(this, "Mua " + it.name + " giá " + it.price + " vàng?", 0);
      }
    }
    else if (id < 100)
    {
      // A bag weapon is sold only after a question.
      this.shopPage = 7;
      this.dialog = new DialogPanel(this, "Bán " + h.items[id].name + " giá " + h.items[id].price + " vàng?", 0);
    }
    else
    {
      // An item with a count asks how many first, starting at 1.
      this.shopPage = 6;
      this.countIndex = 1;
      this.counts[0] = 1;
      this.dialog = new DialogPanel(this, 13);
    }
    KeyState.reset();
    refresh();
  }

  // Pays the price and hands over slot id's goods: a buff turns on, a count grows, 15 and 16 also bring
  // a purple or an orange weapon into the bag.
  private void buy(int id)
  {
    Character h = this.gameCanvas.hero;
    Item it = (Item) h.slots[id];
    this.gameCanvas.savedValue0 -= it.price;
    it.level += 1;
    if (id == 15) {
      h.addItem(Equipment.create(h.level, 3, h.kind));
    } else if (id == 16) {
      // The weapon level is the hero's level / 10, kept within 1..3, times 10. For example, level
      // 25 gives 20, and level 45 gives 30.
      h.addItem(Equipment.create(Math.max(1, Math.min(3, h.level / 10)) * 10, 4, h.kind));
    }
    restat();
    notice("Mua thành công");
  }

  // Sells a bag weapon (id < 100) at its price, or n of slot id - 100 at its power each.
  private void sell(int id, int n)
  {
    Character h = this.gameCanvas.hero;
    if (id < 100)
    {
      this.gameCanvas.savedValue0 += h.items[id].price;
      h.items[id] = null;
      // Compacting closes the gap the sold weapon left.
      h.compactItems();
    }
    else
    {
      Item it = (Item) h.slots[id - 100];
      this.gameCanvas.savedValue0 += it.power * n;
      // n never exceeds the count, because refresh caps counts[0] at it.
      it.level -= n;
    }
  }

  final void paintShop(Graphics g)
  {
    g.setColor(14609297);
    g.drawString("Vàng: " + this.gameCanvas.savedValue0, 30, 38, 0);
    // Pages 2 and 3 have their own paints.
    if ((this.shopPage != 2) && (this.shopPage != 3)) {
      paintList(g, this.list, 65);
    }
  }

  final void paintShopInBattle(Graphics g)
  {
    paintShop(g);
  }

  final void paintShopBuy(Graphics g)
  {
    paintList(g, this.list, 65);
    if (row() >= 0) {
      paintDetails(g, 100 + row(), 30, 200);
    }
  }

  final void paintShopSell(Graphics g)
  {
    paintList(g, this.list, 65);
    paintDetails(g, row(), 30, 200);
  }

  final void paintShopConfirm(Graphics g)
  {
    if (this.dialog != null)
    {
      g.setColor(14609297);
      this.dialog.paint(g);
    }
  }

  /**
   * upgradeStep 1: the question, 2: done, 3: the materials are short (the needs stay in view below the
   * dialog), 4: the weapon is at its top step.
   */
  final void updateWeaponUpgrade()
  {
    if (entering())
    {
      this.upgradeStep = 0;
      this.dialog = null;
      refresh();
    }
    int id = row();
    if (this.dialog != null)
    {
      // The step is copied before answer runs, because upgradeStep is cleared below. Notices also
      // return 1, so only the question (step 1) upgrades.
      int step = this.upgradeStep;
      int a = answer();
      if (a != 0) {
        this.upgradeStep = 0;
      }
      if ((a == 1) && (step == 1)) {
        upgrade(this.gameCanvas.hero.items[id]);
      }
      return;
    }
    if (moveList(this.list)) {
      return;
    }
    if (KeyState.isDown(2048)) {
      go(20, "zc");
    }
    else if (okPressed() && (id >= 0))
    {
      Equipment e = this.gameCanvas.hero.items[id];
      if (!e.canEnhance())
      {
        this.upgradeStep = 4;
        notice("Vũ khí đã nâng cấp tối đa");
      }
      else if (!affords(upgradeNeeds(e)))
      {
        this.upgradeStep = 3;
        notice("Các vật liệu cần để năng cấp vũ khí");
      }
      else
      {
        this.upgradeStep = 1;
        this.dialog = new DialogPanel(this, "Nâng cấp " + e.name + "?", 0);
      }
    }
    else {
      return;
    }
    KeyState.reset();
  }

  private void upgrade(Equipment e)
  {
    // Pays first, because the needs are read at the current step.
    pay(upgradeNeeds(e));
    e.stats[4] += 1;
    restat();
    refresh();
    this.upgradeStep = 2;
    notice("Nâng cấp thành công");
  }

  final void paintWeaponUpgrade(Graphics g, int x, int y)
  {
    paintList(g, this.list, y);
  }

  // The weapon chosen, and what its next step needs against what there is.
  final void paintUpgradeInfo(Graphics g)
  {
    int id = row();
    if (id < 0) {
      return;
    }
    Equipment e = this.gameCanvas.hero.items[id];
    paintDetails(g, id, 30, 200);
    if (!e.canEnhance())
    {
      g.drawString("Đã nâng cấp tối đa", 30, 280, 0);
      return;
    }
    int[] need = upgradeNeeds(e);
    int[] have = purse();
    // The same material index as upgradeNeeds. Its name is slot 4 + m, one of 5-7.
    int m = 1 + (e.stats[1] + 1) / 2;
    g.drawString("Cần: " + need[0] + " vàng (có " + have[0] + ")", 30, 280, 0);
    g.drawString(need[m] + " " + Item.itemNames[4 + m] + " (có " + have[m] + ")", 30, 300, 0);
  }

  // OK takes the weapon chosen and puts it down again; while it is held, 2/8 move it through the bag.
  final void updateWeaponSort()
  {
    Character h = this.gameCanvas.hero;
    if (entering())
    {
      h.compactItems();
      this.held = -1;
      refresh();
    }
    if ((this.held >= 0) && (KeyState.isDown(4) || KeyState.isDown(256)))
    {
      // 2 moves the held weapon up and 8 moves it down. It stops at the ends without wrapping.
      int to = this.held + (KeyState.isDown(4) ? -1 : 1);
      if ((to >= 0) && (to < this.list.count))
      {
        int a = this.rowIds[this.held];
        int b = this.rowIds[to];
        Equipment e = h.items[a];
        h.items[a] = h.items[b];
        h.items[b] = e;
        // The weapon in use keeps being the one in use after the swap.
        if (h.selectedSlot == a) {
          h.selectSlot(b);
        } else if (h.selectedSlot == b) {
          h.selectSlot(a);
        }
        this.held = to;
        this.list.selected = to;
        scroll(this.list);
      }
    }
    else if (moveList(this.list)) {
      return;
    }
    else if (okPressed()) {
      // OK picks up the chosen row, or puts down the one held.
      this.held = ((this.held < 0) && (row() >= 0)) ? this.list.selected : -1;
    }
    else if (KeyState.isDown(2048))
    {
      // Back first puts down a held weapon, and leaves only when nothing is held.
      if (this.held >= 0) {
        this.held = -1;
      } else {
        go(20, "zc");
      }
    }
    else {
      return;
    }
    KeyState.reset();
    refresh();
  }

  final void paintWeaponSort(Graphics g)
  {
    paintList(g, this.list, 65);
    g.setColor(14609297);
    g.drawString((this.held < 0) ? "5: chọn vũ khí để chuyển" : "2/8: chuyển, 5: đặt xuống", 30, 200, 0);
  }

  // Skill select lists the books (the hero's type); one is usable once its five pages are collected.
  final void updateSkillSelect()
  {
    chooseSkill(false);
  }

  // Skill arrange lists the forms key 7 takes (the hero's mode), each opened by a level node.
  final void updateSkillSort()
  {
    chooseSkill(true);
  }

  private void chooseSkill(boolean form)
  {
    Character h = this.gameCanvas.hero;
    if (entering())
    {
      this.skillStep = 0;
      this.dialog = null;
      refresh();
    }
    int id = row();
    if (this.dialog != null)
    {
      // Only a yes/no dialog changes the choice. A notice's OK also answers 1.
      boolean asked = this.dialog.mode == 0;
      int a = answer();
      if ((a == 1) && asked && form) {
        h.mode = id;
      } else if ((a == 1) && asked) {
        h.type = id;
      }
      if (a != 0)
      {
        this.skillStep = 0;
        refresh();
      }
      return;
    }
    if (moveList(this.list)) {
      return;
    }
    if (KeyState.isDown(2048)) {
      go(20, "zc");
    }
    else if (okPressed() && (id >= 0))
    {
      this.skillStep = 1;
      String name = form ? FORMS[id] : ItemNames.fragmentNames[id];
      if ((form ? h.obtained[id] : h.collected[id]) == 1) {
        this.dialog = new DialogPanel(this, "Dùng " + name + "?", 0);
      } else {
        notice(form ? "Cần đạt cấp " + LEVEL_NODES[id] : "Chưa đủ 5 trang sách");
      }
    }
    else {
      return;
    }
    KeyState.reset();
  }

  final void paintSkillSelect(Graphics g)
  {
    paintSkills(g, this.skillIconsS1);
  }

  final void paintSkillSort(Graphics g)
  {
    paintSkills(g, this.skillIconsS0);
  }

  private void paintSkills(Graphics g, Image[] icons)
  {
    paintList(g, this.list, 65);
    int id = row();
    if ((id >= 0) && (icons != null) && (icons[id] != null)) {
      g.drawImage(icons[id], 30, 200, 0);
    }
  }

  // 37: the won battle's figures; it goes on to the stage clear, or congratulations after the last stage.
  final void updateHome()
  {
    if (okPressed() || KeyState.isDown(2048))
    {
      // Stage index 9 is the last; it leads to the congratulations instead.
      if (this.gameCanvas.battle.stageIndex == 9) {
        enter(41, "gxntg");
      } else {
        enter(21, "gx");
      }
      KeyState.reset();
    }
  }

  final void paintHome(Graphics g)
  {
    BattleController b = this.gameCanvas.battle;
    GameCanvas.fillBackdrop(g);
    if (this.frame != null) {
      this.frame.paint(g, 0, 0);
    }
    paintLines(g, new String[] { "Diệt địch: " + BattleController.getKillCount(), "Thời gian: " + BattleController.getElapsedTime() / 10 + " giây", "Vàng: " + b.getEarthPoints(), Item.itemNames[5] + ": " + b.getMetalPoints(), Item.itemNames[6] + ": " + b.getWoodPoints(), Item.itemNames[7] + ": " + b.getWaterPoints(), "Trang bị nhặt được: " + b.itemsFound });
  }

  // The tutorial: what the player has done so far, the drops on the ground last frame, the hint
  // shown now, and the gold and materials to give back at its end.
  private boolean teachMoved = false;
  private boolean teachViewed = false;
  private boolean teachPicked = false;
  private boolean teachSkilled = false;
  private int teachDrops = 0;
  private DialogPanel teachDialog = null;
  private int[] teachValues = null;

  // Battle load step 1: a special-mode battle that is no bonus run is the tutorial, whose hints
  // paint over the battle; every battle starts with no hint up.
  final void createTeach()
  {
    BattleController b = this.gameCanvas.battle;
    b.showTutorial = (GameCanvas.specialMode != 0) && (!this.bonusMode);
    b.pickupHintVisible = false;
    b.skillHintVisible = false;
    this.hintVisible = false;
    this.attributeHint = false;
    this.teachMoved = false;
    this.teachViewed = false;
    this.teachPicked = false;
    this.teachSkilled = false;
    this.teachDrops = 0;
    this.teachDialog = null;
  }

  /**
   * The tutorial's step (battle.progressCount: 0 move, 1 attributes, 2 pick up, 3 skill, 4 go to
   * the exit, 5 at the exit), or -1 outside it. Called when the battle has loaded and after each
   * battle update in 125: a step's hint (ee.txt line = step) stays up, over any key that closed
   * it, until the player has done the step; then the next step's hint shows. The exit opens after
   * step 3 (area state 2), and taking it ends the tutorial at the title.
   */
  final int getCurState()
  {
    GameCanvas c = this.gameCanvas;
    BattleController b = c.battle;
    if (!b.showTutorial) {
      return -1;
    }
    // Taking the exit at step 5 ends the tutorial at the title.
    if ((GameCanvas.gameState == 14) && (b.progressCount == 5))
    {
      c.setNextState(1);
      return b.progressCount;
    }
    if (c.getNextState() == 42)
    {
      this.teachViewed = true;
      if (this.attributeHint) {
        showTeach(5);
      }
      return b.progressCount;
    }
    // Nothing is tracked while a state change is pending, while paused, or in a battle mode other
    // than 0.
    if ((c.getNextState() != -1) || c.paused || (BattleController.getMode() != 0)) {
      return b.progressCount;
    }
    int action = c.hero.action;
    this.teachMoved |= (action == 1);
    this.teachSkilled |= (action >= 20) && (action <= 22);
    int drops = 0;
    for (int i = 0; i < b.pickups.length; i++) {
      if (b.pickups[i] != null) {
        drops++;
      }
    }
    // A drop leaving the ground since the last frame counts as a pick-up.
    this.teachPicked |= (drops < this.teachDrops);
    this.teachDrops = drops;
    int step = b.progressCount;
    if (step > 4) {
      return step;
    }
    if (teachDone(step, drops == 0))
    {
      // When a step is done, its hint flag is cleared, its dialog is closed if still up, and the
      // next step begins.
      setTeachHint(step, false);
      if (this.dialog == this.teachDialog) {
        this.dialog = null;
      }
      this.teachDialog = null;
      b.progressCount = step + 1;
    }
    else if ((this.dialog == null) && (b.state != 1))
    {
      // A hint already shown is reopened rather than rebuilt.
      if (teachHint(step)) {
        this.dialog = this.teachDialog;
      } else {
        showTeach(step);
        setTeachHint(step, true);
      }
    }
    return b.progressCount;
  }

  // A step is done once the player has done its act. With nothing left to drop or pick up, the
  // pick-up step is passed.
  private boolean teachDone(int step, boolean noDrops)
  {
    BattleController b = this.gameCanvas.battle;
    switch (step)
    {
    case 0:
      return this.teachMoved;
    case 1:
      return this.teachViewed;
    case 2:
      if (this.teachPicked) {
        return true;
      }
      for (int i = 0; i < b.enemies.length; i++) {
        if ((b.enemies[i] != null) && (b.enemies[i].hp > 0)) {
          return false;
        }
      }
      // The pick-up step passes when every enemy has spawned, none is alive and no drop is left.
      return noDrops && (b.enemiesSpawned == b.enemyCount);
    case 3:
      return this.teachSkilled;
    default:
      return b.routePrompt;
    }
  }

  // The flag of each step's hint: move and exit use the plain hint.
  private boolean teachHint(int step)
  {
    BattleController b = this.gameCanvas.battle;
    switch (step)
    {
    case 1:
      return this.attributeHint;
    case 2:
      return b.pickupHintVisible;
    case 3:
      return b.skillHintVisible;
    default:
      return this.hintVisible;
    }
  }

  private void setTeachHint(int step, boolean on)
  {
    BattleController b = this.gameCanvas.battle;
    switch (step)
    {
    case 1:
      this.attributeHint = on;
      break;
    case 2:
      b.pickupHintVisible = on;
      break;
    case 3:
      b.skillHintVisible = on;
      break;
    default:
      this.hintVisible = on;
      break;
    }
  }

  private void showTeach(int line)
  {
    this.teachDialog = new DialogPanel(this, this.gameCanvas.hintTexts[line], 4);
    this.dialog = this.teachDialog;
  }

  // Title entry 2: the tutorial battle (special mode, stage -1) with the hero as it is now.
  private void startTeach()
  {
    GameCanvas c = this.gameCanvas;
    GameCanvas.enterSpecialMode(125);
    this.questDone = false;
    if (c.hero.host == null) {
      c.hero.host = Stage.create(0, new short[] { 0, 0 });
    }
    // Gold and materials are kept so endTeach can restore them.
    this.teachValues = new int[] { c.savedValue0, c.savedValue1, c.savedValue2, c.savedValue3 };
    c.releaseMenuImages();
    c.setNextState(99);
  }

  // Back at the title after the tutorial: special mode ends, and the hero, gold and materials are
  // what they were before it, so nothing of it is saved later.
  private void endTeach()
  {
    GameCanvas c = this.gameCanvas;
    // Outside the tutorial, nothing is restored.
    if (GameCanvas.specialMode == 0) {
      return;
    }
    GameCanvas.specialMode = 0;
    createTeach();
    // The hero is reloaded from the save, which undoes the tutorial's changes.
    c.hero.loadHero(c.hero.kind);
    if (this.teachValues != null)
    {
      c.savedValue0 = this.teachValues[0];
      c.savedValue1 = this.teachValues[1];
      c.savedValue2 = this.teachValues[2];
      c.savedValue3 = this.teachValues[3];
    }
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
    // Only the gold offer (mode 2) passes through state 110 first.
    if (mode == 2) {
      enter(110, "j2");
    } else {
      this.gameCanvas.purchaseScreen.setMode(mode);
    }
  }

  // Where a purchase from the shop returns: the city's shop, or the battle's system menu that opened it.
  private static int shopReturn()
  {
    return (GameCanvas.gameState == 29) ? 29 : 15;
  }

  // A menu's "not enough gold": the notice (31), whose OK offers the 3000 gold.
  final void offerGold(int resultCode)
  {
    this.resultCode = resultCode;
    showConfirm();
    enter(31, "j3");
  }
}
