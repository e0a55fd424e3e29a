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
  }

  // Loads the layout named key as the current frame.
  final void openScreen(String key)
  {
    this.frame = ScreenManager.getInstance(this).loadUI("/" + key);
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

  final void paintLogo(Graphics g)
  {
    // issue 4: start screens
  }

  final void resetTitle()
  {
    // issue 4: start screens
  }

  final void updateTitle()
  {
    // issue 4: start screens
  }

  final void updateHelp()
  {
    // issue 4: start screens
  }

  final void updateHelpInBattle()
  {
    // issue 4: start screens
  }

  final void paintHelp(Graphics g)
  {
    // issue 4: start screens
  }

  final void updateAbout()
  {
    // issue 4: start screens
  }

  final void paintAbout(Graphics g)
  {
    // issue 4: start screens
  }

  final void updateSettings()
  {
    // issue 4: start screens
  }

  final void updateSettingsInBattle()
  {
    // issue 4: start screens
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

  final void updateCutscene2()
  {
    // issue 9: purchases
  }

  final void paintCutscene2(Graphics g)
  {
    // issue 9: purchases
  }

  final void updateCutscene3()
  {
    // issue 9: purchases
  }

  final void paintCutscene3(Graphics g)
  {
    // issue 9: purchases
  }

  final void showConfirm()
  {
    // issue 9: purchases
  }
}
