/*
 * Runs the game on its own thread. Each pass of run() first applies any pending state change. It
 * then advances the logic for the current gameState, repaints, and sleeps so a frame takes about
 * 100 ms. paint() switches on the same gameState, so each menu, loading screen or battle view is
 * drawn by the branch that matches its logic step. Loading is spread over many frames: state 126
 * steps through runLoadStep, which builds the scene, hero, battle controller and effects. State 99
 * steps through loadBattleStep, which ends in battle state 50 or 125. Key and touch input becomes
 * digit key codes queued in KeyState, and BattleController's mode decides which overlays, touch
 * zones and pause rules apply.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Implements Runnable so the constructor can start a thread whose run() loop drives every frame
 * for as long as running stays true.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Holds the start time of the first frame. Zero means no frame has started yet; it is set once
   * and not changed after that.
   */
  private long firstFrameTime = 0L;
  /**
   * When true, battle states 50 and 125 skip exactly one battle tick and then clear the flag, so
   * the frame still repaints without advancing the logic.
   */
  boolean skipLogicFrame = false;
  /**
   * Counts frames in run(), but not while the purchase mode (3) is active. Blinks and animation
   * phases read it, for example (frameCount / 2 & 1), which flips every two frames.
   */
  static int frameCount = 0;
  /**
   * savedValue0 to savedValue3 are copied from save slots 0 to 3 by loadSettings. savedValue0 is
   * later passed to the hero attribute screen.
   */
  int savedValue0 = 0;
  int savedValue1 = 0;
  int savedValue2 = 0;
  int savedValue3 = 0;
  /**
   * The MIDlet passed to the constructor.
   */
  Sanguo2 midlet = null;
  private Thread gameThread = null;
  GameMenu menu = null;
  SceneManager scene = null;
  BattleController battle = null;
  SceneRenderer effects = null;
  /**
   * The current screen code that both run() and paint() switch on. 0 shows the logo, 126 loads
   * resources, 3 is the title, 99 loads a battle, and 50 and 125 are the two battle views.
   */
  static int gameState = 0;
  /**
   * A deferred state change. -1 means none is pending. run() applies it at the start of the next
   * frame, then calls playMusic and resets the keys.
   */
  private int nextState = -1;
  /**
   * Four option values. Index 0 picks the field of view and far plane, index 1 must be 0 for scene
   * nodes to render, and index 3 is the music volume, where 0 plays nothing. The constructor
   * starts them at 0, 0, 2 and 3.
   */
  static int[] settings = new int[4];
  boolean stateFlag = false;
  PurchaseScreen purchaseScreen = null;
  /**
   * 0 for a normal game. enterSpecialMode sets it to 125, which sends battle loading into state
   * 125, forces stage index -1 and suppresses the map hint.
   */
  static int specialMode = 0;
  /**
   * Selects the hint line drawn by paintBattle: 1 is the map hint, 2 and 3 are skill messages, and
   * 0 draws nothing.
   */
  int hintType;
  /**
   * The number of frames the current hint stays visible. paintBattle counts it down only while the
   * battle mode is 0, and resets hintType when it reaches zero.
   */
  int hintTimer;
  /**
   * 30 frames; at the 100 ms frame target that is about three seconds of hint.
   */
  int hintDuration = 30;
  /**
   * Title-screen labels indexed by menuIndex. Index 6 is drawn when menuIndex is 8, and index 0 is
   * drawn when menuIndex is 7.
   */
  String[] menuLabels = { "Bắt đầu trò chơi", "Tiếp tục", "Hướng dẫn", "Cài đặt", "Trợ giúp", "Thông tin", "Thoát tro chơi" };
  /**
   * The title selection. Loading step 19 sets it to 1 when a save was read and to 0 when there was
   * none.
   */
  int menuIndex = 0;
  Character hero = null;
  /**
   * The unit objects below are created once by initUnits and reused for every later battle through
   * their reset() calls.
   */
  ItemMeshScene soldier4 = null;
  MeshImageScene commander1 = null;
  MeshImageScene commander2 = null;
  private MeshImageScene commander3 = null;
  private ItemMeshScene soldier1 = null;
  private ItemMeshScene soldier2 = null;
  private ItemMeshScene soldier3 = null;
  private SkinPainter guard1 = null;
  private SkinPainter guard2 = null;
  private SkinPainter guard3 = null;
  /**
   * Nineteen images loaded as run/0 to run/18. Most are placed by hudLayout; indices 12, 14, 15,
   * 17 and 18 are also drawn directly by the HUD, radar and form panel.
   */
  private Image[] hudImages = null;
  /**
   * Rows read from /run/run.txt, each {image index, x, y}. paintBattle draws every row in order.
   */
  private short[][] hudLayout = null;
  /**
   * A strip of ten equal-width digit glyphs; drawNumber takes width / 10 as one glyph.
   */
  Image digitImage = null;
  /**
   * Three status overlays. Index 2 is drawn over the skill icons to show a partly filled gauge or
   * unaffordable mana.
   */
  Image[] statusImages = null;
  Image[] ehImages = null;
  /**
   * Ten-glyph strip used for the hero level number in the HUD.
   */
  Image numberImage = null;
  private Image levelLabelImage = null;
  private Image panelImage = null;
  Image sanImage = null;
  private int reserved = 0;
  /**
   * The run() loop repeats while this is true.
   */
  boolean running = true;
  /**
   * frameStart and frameEnd bracket one frame so run() can sleep for the rest of the frame budget.
   */
  private long frameStart = 0L;
  private long frameEnd = 0L;
  SaveManager saveManager = null;
  /**
   * Lines of /4/ee.txt, indexed by the third column of hintTable.
   */
  String[] hintTexts = null;
  /**
   * Rows of {route index, text panel layer, hint index} read from /4/eh_0.txt; state 125 uses them
   * to pick a line of hintTexts.
   */
  private short[][] hintTable = null;
  SoundPlayer music = new SoundPlayer();
  /**
   * The tile map drawn in map mode 1. It is created in loading step 15 and replaced at the start
   * of every battle load.
   */
  TileMap battleMap = null;
  /**
   * Backdrop images chosen by initBackground. Battle load step 1 clears them and step 6 reloads
   * them for the new route.
   */
  Image[] bgImages = null;
  private Image stageNameImage = null;
  private Image portraitImage = null;
  Image arrowImage = null;
  private Image formImage = null;
  /**
   * Counts 0 to 9 through loadBattleStep and wraps to 0 once step 9 is done. The battle loading
   * screen draws it as progress.
   */
  private int battleLoadStep = 0;
  /**
   * Indexed [hero.kind][stageIndex]. The value names the "mz/" stage title image; loadBattleStep
   * loads no title for values 13, 14, 15 and 20.
   */
  private int[][] stageNameIds = { { 10, 12, 11, 3, 5, 6, 7, 17, 8, 9 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };
  private int[] loadFlags = null;
  /**
   * Progress of runLoadStep. Because it advances only when a step finishes without an exception, a
   * failing step is retried on the next frame.
   */
  private int loadStep = 0;
  /**
   * Icon drawn above the hero while showsFloatingIcon() is true.
   */
  private Image floatingImage = null;
  /**
   * World-y units the floating icon rises per drawn frame.
   */
  private int floatSpeed = 1;
  /**
   * Reused output buffer for ScreenProjector, so no array is allocated per frame.
   */
  private int[] floatScreenPos = new int[2];
  /**
   * Four images. 0 to 2 are ten-glyph digit strips for damage styles 0 to 2, and 3 is a label
   * drawn to the left of style-1 numbers.
   */
  private Image[] damageDigits;
  /**
   * World-y units a damage number rises per drawn frame.
   */
  private int damageRiseSpeed = 2;
  static int spareValue = 8;
  private int[] damageScreenPos = new int[2];
  private int[] nameScreenPos = new int[2];
  /**
   * Names shown when a pickup completes, indexed by battle.pickedMarker.
   */
  private String[] materialNames = { 
    "Tảng đá", 
    "Vàng khối", 
    "Đồng đỏ", 
    "Tinh chế sắt", 
    "Wu Jin" };
  /**
   * Two frames that alternate every two frames to blink the current route on the battle map.
   */
  private Image[] mapMarkers = null;
  private Image[] formImages = new Image[7];
  /**
   * shadowTransform and shadowMatrix are reused by updateShadow for every shadow drawn in a frame.
   */
  private Transform shadowTransform = new Transform();
  private float[] shadowMatrix = new float[16];
  /**
   * In battle mode 0 this makes updateAlertFlash hide the scene and flash the viewport. run() also
   * stretches such frames to about 180 ms.
   */
  boolean alertMode = false;
  /**
   * Height of the clip used by drawSkyBackground, measured from y 32.
   */
  private int[] skyClip = { 140, 100, 40 };
  /**
   * Y where the sky image sits. The five colour bands start 50 px above it, at 20 with the value
   * 70.
   */
  private int[] horizonY = { 70 };
  /**
   * X of the scrolling backdrop, recomputed each frame as -30 minus one fifth of the hero's world
   * x.
   */
  private int bgScrollX = -30;
  /**
   * Five band colours drawn top to bottom, 10 px each, by drawSkyBackground.
   */
  private int[][] skyColors = { { 8631792, 9091051, 9484518, 9746658, 9746658 } };
  /**
   * Incremented by countDraw during paintBackground; this file only counts it.
   */
  private int drawCounter = 0;
  private int spareInt = 0;
  /**
   * Vertical offset added to the 3D viewport for exactly one frame; render3D clears it after use.
   */
  int viewportShake = 0;
  boolean spareFlag = false;
  /**
   * Placement of the hero model in the hero-select preview of state 18.
   */
  Transform previewTransform = new Transform();
  /**
   * Set by hideNotify. While true, paint shows only the pause screen and keyPressed reacts only to
   * key -7.
   */
  boolean paused = false;
  /**
   * -3 moves the title label down 3 px, because it is subtracted: 280 - (-3) gives 283.
   */
  private int menuTextOffset = -3;
  Image coverImage;
  /**
   * Font.getFont(0, 0, 8) is the system face, plain style, small size; all centring uses its
   * stringWidth.
   */
  static final Font font = Font.getFont(0, 0, 8);
  private Image logo3dImage = null;
  /**
   * True while the alert flash hides the scene. render3D, paint and the radar skip scene nodes,
   * ships, pickups and the radar while it holds.
   */
  private boolean sceneHidden = false;
  /**
   * Counts presses of key -4 made while not paused.
   */
  private int rightKeyCount = 0;
  int spareCounter = 0;

  /**
   * Sets default options, restores the save, and builds the menu and purchase screen before
   * starting the loop thread.
   */
  public GameCanvas(Sanguo2 midlet)
  {
    // All drawing below assumes a fixed 240 x 320 surface, so the canvas takes the full screen.
    setFullScreenMode(true);
    settings[0] = 0;
    settings[1] = 0;
    settings[2] = 2;
    settings[3] = 3;
    this.saveManager = new SaveManager();
    // loadGame fills saveManager.gameData and sets loadFailed when nothing could be read.
    this.saveManager.loadGame(this);
    // A first run has no store: the settings keep the starting values above.
    if (!this.saveManager.loadFailed) {
      loadSettings();
    }
    gameState = 0;
    this.midlet = midlet;
    this.purchaseScreen = new PurchaseScreen(this);
    this.menu = new GameMenu(this);
    this.gameThread = new Thread(this);
    // The thread starts last because run() and paint() use menu and purchaseScreen from the first
    // frame.
    this.gameThread.start();
  }

  // Loads one step of a battle per frame; after the last step the battle starts.
  private void loadBattleStep()
  {
    if (0 == this.battleLoadStep)
    {
      this.loadFlags = new int[10];
      // Special mode combined with the menu's bonus flag loads map id -1 and skips the script and
      // enemy cleanup of a normal battle.
      if ((0 != specialMode) && (this.menu.bonusMode))
      {
        this.battleMap = new TileMap();
        this.battleMap.load((byte)-1, this.hero.kind);
        this.battleMap.setOffset(20, 20);
      }
      else
      {
        // Each preparation call is wrapped on its own, so one failure does not stop the rest. If
        // TileMap creation fails, battleMap stays null and the calls after it throw into their
        // own catch blocks.
        try
        {
          this.battle.releaseScript();
        }
        catch (Exception e)
        {
        }
        try
        {
          this.battle.clearEnemies();
        }
        catch (Exception e)
        {
        }
        try
        {
          this.battleMap = new TileMap();
        }
        catch (Exception e)
        {
        }
        try
        {
          this.battleMap.load((byte)this.battle.getStageIndex(), this.hero.kind);
        }
        catch (Exception e)
        {
        }
        try
        {
          this.battleMap.setOffset(20, 20);
        }
        catch (Exception e)
        {
        }
        // This call has no try of its own. If it throws, run() catches the exception before
        // battleLoadStep advances, and step 0 repeats on the next frame.
        this.battle.clearTriggered();
      }
      this.loadFlags[0] = 1;
    }
    // Steps 0, 2, 3, 4 and 5 fall to default and only move the counter, so the loading bar keeps
    // moving through them.
    switch (this.battleLoadStep)
    {
    case 1:
      try
      {
        // Each icon set loads only when null, so later battles reuse it until releaseMenuImages
        // drops it.
        if (null == this.menu.skillIconsY)
        {
          this.menu.skillIconsY = new Image[5];
          for (int i = 0; i < 5; i++) {
            this.menu.skillIconsY[i] = GameUtils.loadImage(new StringBuffer().append("skill/y_").append(i).toString());
          }
        }
        if (null == this.menu.skillIconsS0)
        {
          this.menu.skillIconsS0 = new Image[4];
          for (int i = 0; i < 4; i++) {
            this.menu.skillIconsS0[i] = GameUtils.loadImage(new StringBuffer().append("skill/s0_").append(i).toString());
          }
        }
        if (null == this.menu.skillIconsS1)
        {
          this.menu.skillIconsS1 = new Image[7];
          for (int i = 0; i < 7; i++) {
            this.menu.skillIconsS1[i] = GameUtils.loadImage(new StringBuffer().append("skill/s1_").append(i).toString());
          }
        }
        this.menu.createTeach();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" createTeach").append(this.battleLoadStep).toString();
      }
      try
      {
        this.hero.resetPosition();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" setPos").append(this.battleLoadStep).toString();
      }
      try
      {
        initUnits();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" initEnemy").append(this.battleLoadStep).toString();
      }
      try
      {
        this.hero.setAction((short)0);
      }
      catch (Exception e)
      {
        new StringBuffer().append(" setAction").append(this.battleLoadStep).toString();
      }
      // Special mode forces stage index -1. Step 6 then shows the "mz/16" title and loadStage
      // receives -1.
      if (0 != specialMode) {
        this.battle.stageIndex = -1;
      }
      // The kill, death and time counters restart for every battle.
      this.battle.killCount = 0;
      this.battle.deathCount = 0;
      this.battle.elapsedTime = 0;
      try
      {
        this.battle.loadStage(1, this.battle.stageIndex);
      }
      catch (Exception e)
      {
        new StringBuffer().append(" initMapPos").append(this.battleLoadStep).toString();
      }
      this.battle.state = 0;
      this.battle.enemiesSpawned = 0;
      try
      {
        // routeData[route][2][0] is the route's model index. It picks the modelData entry here,
        // and divided by 3 it also picks the backdrop and the music track.
        this.scene.sceneBuilder.setupSceneNodes(this.scene.sceneBuilder.modelData[this.battle.routeData[this.battle.getRouteIndex()][2][0]], this.battle.routeData[this.battle.getRouteIndex()][2][0]);
      }
      catch (Exception e)
      {
        new StringBuffer().append(" setMesh").append(this.battleLoadStep).toString();
      }
      try
      {
        this.scene.sceneBuilder.initShips(this.battle.routeData[this.battle.getRouteIndex()][1]);
      }
      catch (Exception e)
      {
        new StringBuffer().append(" setPoint").append(this.battleLoadStep).toString();
      }
      // The bonus special battle sets the hero to level 30 before refreshAllStats recomputes the
      // stats below.
      if ((0 != specialMode) && (this.menu.bonusMode)) {
        try
        {
          this.hero.setLevel(30);
        }
        catch (Exception e)
        {
          new StringBuffer().append(" setLevel").append(this.battleLoadStep).toString();
        }
      }
      try
      {
        this.hero.refreshAllStats();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" levelUP").append(this.battleLoadStep).toString();
      }
      // The old backdrop is dropped and collected here so that it and the new one from step 6 are
      // not held in memory together.
      this.bgImages = null;
      System.gc();
      this.loadFlags[1] = 1;
      break;
    case 6:
      try
      {
        initBackground();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" initBG").append(this.battleLoadStep).toString();
      }
      // Stage -1 uses title 16. Otherwise the title id comes from stageNameIds. For example, hero
      // kind 1 on stage 4 loads "mz/4".
      if (-1 == this.battle.stageIndex) {
        this.stageNameImage = GameUtils.loadImage("mz/16");
      } else if ((this.stageNameIds[this.hero.kind][this.battle.stageIndex] != 13) && (this.stageNameIds[this.hero.kind][this.battle.stageIndex] != 14) && (this.stageNameIds[this.hero.kind][this.battle.stageIndex] != 15) && (this.stageNameIds[this.hero.kind][this.battle.stageIndex] != 20)) {
        this.stageNameImage = GameUtils.loadImage(new StringBuffer().append("mz/").append(this.stageNameIds[this.hero.kind][this.battle.stageIndex]).toString());
      }
      // The HUD portrait depends only on hero.kind: kind 0 gets one image and any other kind gets
      // the second.
      if (0 == this.hero.kind) {
        this.portraitImage = GameUtils.loadImage("sg2/zuge");
      } else {
        this.portraitImage = GameUtils.loadImage("sg2/zhaoyun");
      }
      // paintBattle shows a queued message only while messageBox.text is null, so clearing it here
      // stops a message from the last battle from blocking new ones.
      if ((this.menu.messageBox != null) && (this.menu.messageBox.text != null)) {
        this.menu.messageBox.text = null;
      }
      this.loadFlags[6] = 1;
      break;
    case 7:
      this.hero.setAction((short)0);
      if (this.effects.heroEffect != null) {
        this.effects.heroEffect = null;
      }
      if (this.effects.enemyEffect != null) {
        this.effects.enemyEffect = null;
      }
      if (null == this.mapMarkers)
      {
        this.mapMarkers = new Image[2];
        this.mapMarkers[0] = GameUtils.loadImage("run/b");
        this.mapMarkers[1] = GameUtils.loadImage("run/h");
      }
      // maxLimit divides the gauge height in paintBattle. Mode 2 uses 50, so the gauge fills twice
      // as fast as with 100.
      if (this.hero.mode == 2) {
        this.hero.maxLimit = 50;
      } else {
        this.hero.maxLimit = 100;
      }
      this.loadFlags[7] = 1;
      break;
    case 8:
      try
      {
        this.scene.sceneBuilder.updateYuLayer(this.hero.host.type);
      }
      catch (Exception e)
      {
        new StringBuffer().append(" setYu").append(this.battleLoadStep).toString();
      }
      this.panelImage = GameUtils.loadImage("run/16");
      this.arrowImage = GameUtils.loadImage("run/21");
      this.formImage = GameUtils.loadImage("sg2/form5");
      try
      {
        // Advances the battle logic once while still loading. Step 9 resets the battle state and
        // ticks again.
        this.battle.tick();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" logic run").append(this.battleLoadStep).toString();
      }
      this.loadFlags[8] = 1;
      break;
    case 9:
      try
      {
        this.battle.resetState();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" clearBattle").append(this.battleLoadStep).toString();
      }
      try
      {
        this.battle.tick();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" logic  run").append(this.battleLoadStep).toString();
      }
      this.loadFlags[9] = 1;
      break;
    default:
      break;
    }
    this.battleLoadStep += 1;
    // After step 9 the counter reads 10. It wraps to 0 so the next battle load starts from step 0.
    if (10 <= this.battleLoadStep)
    {
      // Every battle opens with hint type 1 for hintDuration frames; paintBattle draws that text
      // only when specialMode is 0.
      this.hintTimer = this.hintDuration;
      this.hintType = 1;
      this.battleLoadStep = 0;
      try
      {
        this.battle.resetFrameCounter();
      }
      catch (Exception e)
      {
        new StringBuffer().append(" resetRunTime").append(this.battleLoadStep).toString();
      }
      // gameState is set directly rather than through nextState, so run() skips its usual
      // playMusic and key reset; that is why playMusic is called here.
      if (0 == specialMode)
      {
        try
        {
          gameState = 50;
        }
        catch (Exception e)
        {
          new StringBuffer().append(" setState GAME_RUN").append(this.battleLoadStep).toString();
        }
        try
        {
          playMusic();
          return;
        }
        catch (Exception e)
        {
          new StringBuffer().append(" changeMusic").append(this.battleLoadStep).toString();
          return;
        }
      }
      // The special path loads the hint tables used by the state-125 paint and starts in state 125
      // without music.
      this.hintTexts = GameUtils.readLines(getClass().getResourceAsStream("/4/ee.txt"));
      this.hintTable = new ModelParser(getClass().getResourceAsStream("/4/eh_0.txt")).readShortTable();
      gameState = 125;
      try
      {
        this.menu.getCurState();
        return;
      }
      catch (Exception e)
      {
        new StringBuffer().append("getCurState").append(this.battleLoadStep).toString();
        return;
      }
    }
  }

  /**
   * Loads the backdrop images for the current route. The backdrop index is the model index divided
   * by 3, and any result above 3 uses backdrop 1: model 7 gives 2 ("bg/0"), and model 12 gives 4,
   * which becomes 1.
   */
  final void initBackground()
  {
    try
    {
      int backdrop = this.battle.routeData[this.battle.getRouteIndex()][2][0] / 3;
      if (backdrop > 3) {
        backdrop = 1;
      }
      // The fog colour follows the same backdrop index, so the sky images and the fog stay
      // matched.
      this.scene.setFogColor(backdrop);
      switch (backdrop)
      {
      // Backdrop 0 fills slots 0 to 4 from bg/c1 to bg/c5, and backdrop 3 fills slots 0 to 3 from
      // bg/y1 to bg/y4. paintBackground indexes exactly these slots.
      case 0:
        this.bgImages = new Image[5];
        for (int j = 1; j < 6; j++) {
          this.bgImages[(j - 1)] = GameUtils.loadImage(new StringBuffer().append("bg/c").append(j).toString());
        }
        break;
      case 1:
        this.bgImages = new Image[1];
        this.bgImages[0] = GameUtils.loadImage("bg/1");
        break;
      case 2:
        this.bgImages = new Image[1];
        this.bgImages[0] = GameUtils.loadImage("bg/0");
        break;
      case 3:
        this.bgImages = new Image[4];
        for (int j = 1; j < 5; j++) {
          this.bgImages[(j - 1)] = GameUtils.loadImage(new StringBuffer().append("bg/y").append(j).toString());
        }
        return;
      default:
        return;
      }
    }
    catch (Exception e)
    {
      // On failure bgImages may be partly filled, and paintBackground then fails inside its own
      // branches.
      e.printStackTrace();
    }
  }

  // Loads one step of the game resources per frame.
  private void runLoadStep()
  {
    // An exception skips the increment at the end, so the same step runs again on the next frame.
    try
    {
      // Step 0 and any step past 19 do nothing but advance the counter. Steps 2 to 13 each load
      // one resource group, and step 4 only runs the collector.
      switch (this.loadStep)
      {
      case 1:
        this.scene = new SceneManager(this);
        break;
      case 2:
        SceneManager.loadGroup(0);
        break;
      case 3:
        SceneManager.loadGroup(1);
        break;
      case 4:
        System.gc();
        break;
      case 5:
        SceneManager.loadGroup(3);
        break;
      case 6:
        SceneManager.loadGroup(4);
        break;
      case 7:
        SceneManager.loadGroup(5);
        break;
      case 8:
        SceneManager.loadGroup(6);
        break;
      case 9:
        SceneManager.loadGroup(7);
        break;
      case 10:
        SceneManager.loadGroup(8);
        break;
      case 11:
        SceneManager.loadGroup(9);
        break;
      case 12:
        SceneManager.loadGroup(10);
        break;
      case 13:
        SceneManager.loadGroup(11);
        break;
      case 14:
        // buildScene runs only after every resource group above has been loaded.
        this.scene.buildScene();
        this.digitImage = GameUtils.loadImage("zita/77");
        break;
      case 15:
        this.battleMap = new TileMap();
        this.formImages = new Image[7];
        this.formImages[0] = GameUtils.loadImage("sg2/shu");
        this.formImages[1] = GameUtils.loadImage("sg2/form1");
        this.formImages[2] = GameUtils.loadImage("sg2/form2");
        this.formImages[3] = GameUtils.loadImage("sg2/form3");
        this.formImages[4] = GameUtils.loadImage("sg2/form4");
        this.formImages[5] = GameUtils.loadImage("sg2/form5");
        this.formImages[6] = GameUtils.loadImage("sg2/form6");
        this.floatingImage = GameUtils.loadImage("run/sj");
        this.numberImage = GameUtils.loadImage("run/num");
        this.levelLabelImage = GameUtils.loadImage("run/ji");
        this.statusImages = new Image[3];
        for (int i = 0; i < this.statusImages.length; i++) {
          this.statusImages[i] = GameUtils.loadImage(new StringBuffer().append("run/tx_").append(i).toString());
        }
        this.ehImages = new Image[4];
        for (int i = 0; i < this.ehImages.length; i++) {
          this.ehImages[i] = GameUtils.loadImage(new StringBuffer().append("run/eh_").append(i).toString());
        }
        this.hudImages = new Image[19];
        for (int i = 0; i < this.hudImages.length; i++) {
          this.hudImages[i] = GameUtils.loadImage(new StringBuffer().append("run/").append(i).toString());
        }
        this.hudLayout = new ModelParser(getClass().getResourceAsStream("/run/run.txt")).readShortTable();
        this.damageDigits = new Image[4];
        this.damageDigits[0] = GameUtils.loadImage("num_0");
        this.damageDigits[1] = GameUtils.loadImage("num_1");
        this.damageDigits[2] = GameUtils.loadImage("num_2");
        this.damageDigits[3] = GameUtils.loadImage("num_3");
        // hideOtherGroups must come before the hero is created, because the hero then indexes
        // SceneManager.sceneGroups by its group.
        SceneManager.hideOtherGroups();
        this.hero = new Character(this);
        this.hero.ensureTextures();
        this.hero.loadHero(1);
        this.hero.loadStats();
        this.hero.loadLevel(1);
        // matrix is row-major, so index 3 is the x translation; the hero starts at world x 0.
        this.hero.matrix[3] = 0.0F;
        // The edited matrix is copied into hero.transform, then applied to the hero's scene group
        // so the model matches the data.
        this.hero.transform.set(this.hero.matrix);
        this.hero.setDirection(-1);
        SceneManager.sceneGroups[this.hero.group].setTransform(this.hero.transform);
        break;
      case 16:
        // BattleController is created only at step 16. Every earlier state that touches battle depends
        // on loading having reached this point.
        this.battle = new BattleController(this);
        // The first stage loaded is stage 0 of route 1.
        this.battle.loadStage(1, 0);
        break;
      case 17:
        // Needs battle.routeData, so it cannot run before step 16.
        this.scene.sceneBuilder.setupSceneNodes(this.scene.sceneBuilder.modelData[this.battle.routeData[this.battle.getRouteIndex()][2][0]], this.battle.routeData[this.battle.getRouteIndex()][2][0]);
        this.scene.sceneBuilder.initShips(this.battle.routeData[this.battle.getRouteIndex()][1]);
        break;
      case 18:
        // initUnits writes battle.enemies, so it also depends on step 16.
        initUnits();
        this.effects = new SceneRenderer(this);
        this.effects.bodyMesh = SceneManager.loadMesh("e_0", 17);
        this.effects.sideMesh = SceneManager.loadMesh("e_0", 17);
        this.effects.capMesh = SceneManager.loadMesh("e_1", 28);
        this.effects.baseMesh = SceneManager.loadMesh("e_1", 27);
        this.effects.orbMesh = SceneManager.loadMesh("effect/e_4", 17);
        this.effects.markerMesh = SceneManager.loadMesh("effect/e_5", 23);
        this.effects.altMarkerMesh = SceneManager.loadMesh("effect/e_5", 24);
        this.effects.pulseMesh = SceneManager.loadMesh("effect/e_7", 17);
        this.effects.flashMesh = SceneManager.loadMesh("effect/e_8", 17);
        this.effects.bigMesh = SceneManager.loadMesh("effect/e_9", 17);
        this.effects.rotTransform = new Transform();
        this.effects.markerTransform = new Transform();
        new Transform();
        this.effects.pulseTransform = new Transform();
        this.effects.flashTransform = new Transform();
        this.effects.bigTransform = new Transform();
        // Only these five meshes are made 40 % translucent; the other five keep their default
        // alpha.
        this.effects.bodyMesh.setAlphaFactor(0.4F);
        this.effects.sideMesh.setAlphaFactor(0.4F);
        this.effects.capMesh.setAlphaFactor(0.4F);
        this.effects.baseMesh.setAlphaFactor(0.4F);
        this.effects.orbMesh.setAlphaFactor(0.4F);
        // Each effect mesh receives its optional texture with the same trailing arguments; only
        // the mesh, image field and resource name differ.
        SceneManager.applyOptionalTexture(this.effects.bodyMesh, this.effects.bodyImage, "ef_0", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.sideMesh, this.effects.sideImage, "ef_1", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.capMesh, this.effects.capImage, "ef_2", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.baseMesh, this.effects.baseImage, "ef_3", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.orbMesh, this.effects.orbImage, "effect/ef_4", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.markerMesh, this.effects.markerImage, "effect/ef_5", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.altMarkerMesh, this.effects.altMarkerImage, "effect/ef_5", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.pulseMesh, this.effects.pulseImage, "effect/ef_7", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.flashMesh, this.effects.flashImage, "effect/ef_8", 0, 162, 10, false);
        SceneManager.applyOptionalTexture(this.effects.bigMesh, this.effects.bigImage, "effect/ef_9", 0, 162, 10, false);
        break;
      case 19:
        this.menuIndex = 0;
        this.menu.resetTitle();
        GameUtils.loadImage("fm/24");
        this.sanImage = GameUtils.loadImage("sg2/san");
        if (this.logo3dImage == null) {
          this.logo3dImage = GameUtils.loadImage("3D");
        }
        if (this.coverImage == null) {
          this.coverImage = GameUtils.loadImage("fengmian");
        }
        // The title becomes active on the next frame. run() then resets the camera and sets
        // battle.stageIndex to 0, which is why battle had to exist by step 16.
        this.nextState = 3;
        // With a save present the title preselects entry 1; with none it preselects entry 0.
        if (this.saveManager.loadFailed)
        {
          this.menuIndex = 0;
          break;
        }
        this.menuIndex = 1;
        break;
      default:
        break;
      }
      this.loadStep += 1;
    }
    catch (Exception e)
    {
      new StringBuffer().append("loading0").append(this.loadStep).toString();
      e.printStackTrace();
    }
  }

  /**
   * Copies save slots 0 to 3 into savedValue0 to savedValue3 and slots 4 to 7 into settings. A
   * nonzero volume already set on the music player overrides settings[3].
   */
  final void loadSettings()
  {
    this.savedValue0 = this.saveManager.gameData[0];
    this.savedValue1 = this.saveManager.gameData[1];
    this.savedValue2 = this.saveManager.gameData[2];
    this.savedValue3 = this.saveManager.gameData[3];
    settings[0] = this.saveManager.gameData[4];
    settings[1] = this.saveManager.gameData[5];
    settings[2] = this.saveManager.gameData[6];
    settings[3] = this.saveManager.gameData[7];
    if (this.music.volume != 0) {
      settings[3] = this.music.volume;
    }
  }

  /**
   * Marks special mode with 125, the same code as the special battle state, whatever value is
   * passed.
   */
  static void enterSpecialMode(int state)
  {
    specialMode = 125;
  }

  /**
   * Changes the state at once, without the music and key reset that setNextState triggers in
   * run().
   */
  static void setGameState(int state)
  {
    gameState = state;
  }

  static int getGameState()
  {
    return gameState;
  }

  /**
   * Deferred: run() applies the state at the start of the next frame, plays the matching music and
   * clears the keys.
   */
  final void setNextState(int state)
  {
    this.nextState = state;
  }

  final int getNextState()
  {
    return this.nextState;
  }

  /**
   * Builds each unit once (the null checks) and prepares all of them for a new battle. battle must
   * already exist, because the enemy list is replaced here.
   */
  final void initUnits()
  {
    if (this.soldier1 == null)
    {
      this.soldier1 = new ItemMeshScene(this);
      this.soldier1.setup(5);
      this.soldier1.init(5);
      this.soldier1.updateMeshes();
      // Every unit is given the same range value of 45.
      this.soldier1.range = 45;
    }
    if (this.soldier2 == null)
    {
      this.soldier2 = new ItemMeshScene(this);
      this.soldier2.setup(6);
      this.soldier2.init(6);
      this.soldier2.updateMeshes();
      this.soldier2.range = 45;
    }
    if (this.soldier3 == null)
    {
      this.soldier3 = new ItemMeshScene(this);
      this.soldier3.setup(7);
      this.soldier3.init(7);
      this.soldier3.updateMeshes();
      this.soldier3.range = 45;
    }
    if (this.soldier4 == null)
    {
      this.soldier4 = new ItemMeshScene(this);
      this.soldier4.setup(8);
      this.soldier4.init(48);
      this.soldier4.updateMeshes();
      this.soldier4.range = 45;
    }
    if (this.commander1 == null)
    {
      this.commander1 = new MeshImageScene(this);
      this.commander1.setup(9);
      this.commander1.init(39);
      this.commander1.updateMeshes();
      this.commander1.range = 45;
    }
    if (this.commander2 == null)
    {
      this.commander2 = new MeshImageScene(this);
      this.commander2.setup(10);
      this.commander2.init(8);
      this.commander2.updateMeshes();
      this.commander2.range = 45;
    }
    if (this.commander3 == null)
    {
      this.commander3 = new MeshImageScene(this);
      this.commander3.setup(11);
      this.commander3.init(52);
      this.commander3.updateMeshes();
      this.commander3.range = 45;
    }
    if (this.guard1 == null)
    {
      this.guard1 = new SkinPainter(this);
      this.guard1.setStage(3);
      this.guard1.renderSkins();
      this.guard1.range = 45;
    }
    if (this.guard2 == null)
    {
      this.guard2 = new SkinPainter(this);
      this.guard2.setStage(3);
      this.guard2.renderSkins();
      this.guard2.range = 45;
    }
    if (this.guard3 == null)
    {
      this.guard3 = new SkinPainter(this);
      this.guard3.setStage(4);
      this.guard3.renderSkins();
      this.guard3.range = 45;
    }
    // Rendering is disabled for scene groups 3 to 11 and group 2 is left as it is; render3D
    // re-enables groups of living enemies each frame.
    for (int i = 2; i < 12; i++) {
      if (i != 2) {
        SceneManager.sceneGroups[i].setRenderingEnable(false);
      }
    }
    // A new battle starts with five empty enemy slots and a count of zero.
    this.battle.enemies = new BaseScene[5];
    this.battle.enemyCount = 0;
    // reset() runs for all ten units on every call, including units created in earlier battles.
    this.guard1.reset();
    this.guard2.reset();
    this.guard3.reset();
    this.soldier1.reset();
    this.soldier2.reset();
    this.soldier3.reset();
    this.soldier4.reset();
    this.commander1.reset();
    this.commander2.reset();
    this.commander3.reset();
  }

  // Draws a number digit by digit from an image strip of ten glyphs.
  static void drawNumber(Graphics g, Image digits, int value, int x, int y, int digitWidth, int digitHeight)
  {
    int original = value;
    // Comparing the original value keeps the inner zeros. For 105, the tens digit is 0 but original >=
    // 10, so "0" is still drawn.
    if ((value / 100000 > 0) || (original >= 100000))
    {
      // Each digit is drawn through a clip one glyph wide while the strip is shifted left by digit
      // × digitWidth. The tens digit sits at x, lower places to the right and higher ones to the
      // left, up to four widths left for the hundred-thousands.
      g.setClip(x - (digitWidth << 2), y, digitWidth, digitHeight);
      g.drawImage(digits, x - value / 100000 * digitWidth - (digitWidth << 2), y, 0);
      value %= 100000;
    }
    if ((value / 10000 > 0) || (original >= 10000))
    {
      g.setClip(x - digitWidth * 3, y, digitWidth, digitHeight);
      g.drawImage(digits, x - value / 10000 * digitWidth - digitWidth * 3, y, 0);
      value %= 10000;
    }
    if ((value / 1000 > 0) || (original >= 1000))
    {
      g.setClip(x - (digitWidth << 1), y, digitWidth, digitHeight);
      g.drawImage(digits, x - value / 1000 * digitWidth - (digitWidth << 1), y, 0);
      value %= 1000;
    }
    if ((value / 100 > 0) || (original >= 100))
    {
      g.setClip(x - digitWidth, y, digitWidth, digitHeight);
      g.drawImage(digits, x - value / 100 * digitWidth - digitWidth, y, 0);
      value %= 100;
    }
    if ((value / 10 > 0) || (original >= 10))
    {
      // Example with value 42, width 8 and x 100: the tens clip is 100..108 and the strip is drawn
      // at 68, which shows glyph 4. The ones clip is 108..116 and the strip is drawn at 92, which
      // shows glyph 2.
      g.setClip(x, y, digitWidth, digitHeight);
      g.drawImage(digits, x - value / 10 * digitWidth, y, 0);
      value %= 10;
    }
    // The ones digit is drawn for any non-negative value, so 0 shows as "0", and values below 10
    // occupy only x + digitWidth.
    if ((value >= 0) || (original >= 0))
    {
      g.setClip(x + digitWidth, y, digitWidth, digitHeight);
      g.drawImage(digits, x + digitWidth - value * digitWidth, y, 0);
    }
    // The clip is reset to the full screen, not to the caller's clip, so callers must set any clip
    // they need again afterwards.
    g.setClip(0, 0, 240, 320);
  }

  // Each damage entry takes five floats: value, x, y, z and digit style.
  private void drawDamageNumbers(Graphics g, float[] entries, int[] timers, int owner)
  {
    g.setColor(16711680);
    int glyphWidth = 0;
    int glyphHeight = 0;
    // A slot is in use while its value float is nonzero, and timers[k] belongs to slot k. The
    // float array must hold 5 × timers.length entries.
    for (int k = 0; k < timers.length; k++) {
      if (entries[(k * 5)] != 0.0F)
      {
        // The world position is projected through the current camera matrix into damageScreenPos.
        ScreenProjector.project(this.scene.camera.matrix, entries[(k * 5 + 1)], entries[(k * 5 + 2)], entries[(k * 5 + 3)], this.damageScreenPos);
        int value = (int)entries[(k * 5)];
        // The glyph size comes from the strip for the slot's style. A style outside 0 to 2 keeps
        // the size of the previous slot, or 0.
        if (entries[(k * 5 + 4)] == 0.0F)
        {
          glyphWidth = this.damageDigits[0].getWidth() / 10;
          glyphHeight = this.damageDigits[0].getHeight();
        }
        else if (entries[(k * 5 + 4)] == 1.0F)
        {
          glyphWidth = this.damageDigits[1].getWidth() / 10;
          glyphHeight = this.damageDigits[1].getHeight();
        }
        else if (entries[(k * 5 + 4)] == 2.0F)
        {
          glyphWidth = this.damageDigits[2].getWidth() / 10;
          glyphHeight = this.damageDigits[2].getHeight();
        }
        int x;
        int y;
        // Example with glyph width 10 and a projected x of 120: value 7 gives x 115 and its single
        // digit lands at 125. Value 42 gives x 110, tens at 110 and ones at 120.
        if (value < 10)
        {
          x = this.damageScreenPos[0] - (glyphWidth >> 1);
          y = this.damageScreenPos[1] - (glyphHeight >> 1);
        }
        else
        {
          x = this.damageScreenPos[0] - glyphWidth;
          y = this.damageScreenPos[1] - (glyphHeight >> 1);
        }
        if (entries[(k * 5 + 4)] == 0.0F)
        {
          if (owner == 1) {
            drawNumber(g, this.damageDigits[0], value, x, y, glyphWidth, glyphHeight);
          } else {
            drawNumber(g, this.damageDigits[0], value, x, y, glyphWidth, glyphHeight);
          }
        }
        else if (entries[(k * 5 + 4)] == 1.0F)
        {
          // The label moves 7 px further left for each extra digit: 26 for one digit, up to 47 for
          // four or more.
          int labelOffset;
          if (value >= 1000) {
            labelOffset = 47;
          } else if (value >= 100) {
            labelOffset = 40;
          } else if (value >= 10) {
            labelOffset = 33;
          } else {
            labelOffset = 26;
          }
          g.drawImage(this.damageDigits[3], x - labelOffset, y - 20, 0);
          drawNumber(g, this.damageDigits[1], value, x, y, glyphWidth, glyphHeight);
        }
        else if (entries[(k * 5 + 4)] == 2.0F)
        {
          drawNumber(g, this.damageDigits[2], value, x, y, glyphWidth, glyphHeight);
        }
        // The entry climbs in world y each drawn frame. When its timer reaches zero all five
        // floats are cleared, which frees the slot.
        entries[(k * 5 + 2)] += this.damageRiseSpeed;
        timers[k] -= 1;
        if (timers[k] == 0)
        {
          entries[(k * 5)] = 0.0F;
          entries[(k * 5 + 1)] = 0.0F;
          entries[(k * 5 + 2)] = 0.0F;
          entries[(k * 5 + 3)] = 0.0F;
          entries[(k * 5 + 4)] = 0.0F;
        }
      }
    }
  }

  private void drawRadar(Graphics g, int x, int y)
  {
    // The radar frame is one image drawn four times: plain at (190,32), mirrored at (215,32),
    // rotated 270 at (190,57) and rotated 180 at (215,57).
    g.drawImage(this.hudImages[14], 190, 32, 0);
    g.drawRegion(this.hudImages[14], 0, 0, this.hudImages[14].getWidth(), this.hudImages[14].getHeight(), 2, 215, 32, 0);
    g.drawRegion(this.hudImages[14], 0, 0, this.hudImages[14].getWidth(), this.hudImages[14].getHeight(), 6, 190, 57, 0);
    g.drawRegion(this.hudImages[14], 0, 0, this.hudImages[14].getWidth(), this.hudImages[14].getHeight(), 3, 215, 57, 0);
    // The hero is a green dot. Enemies appear only while their range is below 35, and pickups
    // appear as yellow dots.
    drawRadarDot(g, 190, 32, this.hero.matrix[3], this.hero.matrix[11], 65280, 1);
    for (int i = 0; i < this.battle.enemies.length; i++) {
      if ((null != this.battle.enemies[i]) && (this.battle.enemies[i].range < 35)) {
        drawRadarDot(g, 190, 32, this.battle.enemies[i].matrix[3], this.battle.enemies[i].matrix[11], 16711680, 2);
      }
    }
    // When routes are open, each ship position goes through style 0, which draws only at the four
    // edge exits.
    if (this.battle.tryOpenRoutes()) {
      for (int i = 0; i < this.scene.sceneBuilder.shipTransforms.length; i++)
      {
        float[] matrix = new float[16];
        this.scene.sceneBuilder.shipTransforms[i].get(matrix);
        drawRadarDot(g, 190, 32, matrix[3], matrix[11], 16711680, 0);
      }
    }
    for (int i = 0; i < this.battle.pickups.length; i++) {
      if (null != this.battle.pickups[i]) {
        drawRadarDot(g, 190, 32, this.battle.pickups[i].position[3], this.battle.pickups[i].position[11], 16776960, 2);
      }
    }
  }

  private void drawRadarDot(Graphics g, int x, int y, float worldX, float worldZ, int color, int style)
  {
    switch (style)
    {
    case 0:
      // World x and z map to radar pixels as (int)world × 47 / 100 plus 22 for x and 47 for z. The
      // cast truncates the world value before the multiply.
      int dotX = (int)worldX * 47 / 100 + 25 - 3;
      int dotY = (int)worldZ * 47 / 100 + 50 - 3;
      // Style 0 draws a blinking arrow only when the dot lands exactly on an edge point. For
      // example, world x -45 gives -21 + 22 = 1 and world z -49 gives -23 + 47 = 24, which is the
      // left exit.
      if ((dotX == 1) && (dotY == 24))
      {
        // The arrow shows for two frames and hides for two, following frameCount / 2.
        if ((frameCount / 2 & 0x1) == 0)
        {
          g.drawRegion(this.hudImages[15], 0, 0, this.hudImages[15].getWidth(), this.hudImages[15].getHeight(), 5, x + 3, y + 24, 0);
          return;
        }
        break;
      }
      if ((dotX == 43) && (dotY == 24))
      {
        if ((frameCount / 2 & 0x1) == 0)
        {
          g.drawRegion(this.hudImages[15], 0, 0, this.hudImages[15].getWidth(), this.hudImages[15].getHeight(), 6, x + 44, y + 24, 0);
          return;
        }
        break;
      }
      if ((dotX == 22) && (dotY == 3))
      {
        if ((frameCount / 2 & 0x1) == 0)
        {
          g.drawRegion(this.hudImages[15], 0, 0, this.hudImages[15].getWidth(), this.hudImages[15].getHeight(), 3, x + 23, y + 3, 0);
          return;
        }
        break;
      }
      if ((dotX == 22) && (dotY == 43) && ((frameCount / 2 & 0x1) == 0))
      {
        g.drawImage(this.hudImages[15], x + 22, y + 44, 0);
        return;
      }
      break;
    case 1:
      g.setColor(color);
      // Styles 1 and 2 draw a 2 x 2 dot and style 3 a 3 x 3 dot at radar origin plus the mapped
      // offset.
      g.fillRect(x + ((int)worldX * 47 / 100 + 25 - 3), y + ((int)worldZ * 47 / 100 + 50 - 3), 2, 2);
      return;
    case 2:
      g.setColor(color);
      g.fillRect(x + ((int)worldX * 47 / 100 + 25 - 3), y + ((int)worldZ * 47 / 100 + 50 - 3), 2, 2);
      return;
    case 3:
      g.setColor(color);
      g.fillRect(x + ((int)worldX * 47 / 100 + 25 - 3), y + ((int)worldZ * 47 / 100 + 50 - 3), 3, 3);
      break;
    default:
      break;
    }
  }

  private void drawChargeHint(Graphics g)
  {
    // Runs only in battle mode 4 while rewardDelay is below 2. Setting currentStep to -1 stops
    // render3D from drawing the level-up mesh.
    if ((BattleController.getMode() == 4) && (this.battle.rewardDelay < 2))
    {
      this.hero.currentStep = -1;
      g.setColor(1867435);
      // Four copies offset by one pixel in the dark colour, then one centred copy in the light
      // colour, give the text an outline. `240 - w >> 1` parses as (240 - w) >> 1, which centres
      // it.
      g.drawString("Nhấn và giữ phím 5", (240 - font.stringWidth("Nhấn và giữ phím 5") >> 1) + 1, 115, 0);
      g.drawString("Nhấn và giữ phím 5", (240 - font.stringWidth("Nhấn và giữ phím 5") >> 1) - 1, 115, 0);
      g.drawString("Nhấn và giữ phím 5", 240 - font.stringWidth("Nhấn và giữ phím 5") >> 1, 116, 0);
      g.drawString("Nhấn và giữ phím 5", 240 - font.stringWidth("Nhấn và giữ phím 5") >> 1, 114, 0);
      g.setColor(14609297);
      g.drawString("Nhấn và giữ phím 5", 240 - font.stringWidth("Nhấn và giữ phím 5") >> 1, 115, 0);
      // The bar is 50 px wide and fills by pickTimer × 2, so a pickTimer of 25 fills it
      // completely.
      if ((this.battle.pickTimer > 0) && (this.battle.pickTimer <= 25))
      {
        g.setColor(4268288);
        g.fillRect((240 - font.stringWidth("Nhấn và giữ phím 5") >> 1) + 30, 140, 50, 2);
        g.setColor(16177003);
        g.fillRect((240 - font.stringWidth("Nhấn và giữ phím 5") >> 1) + 30, 140, this.battle.pickTimer << 1, 2);
      }
      // A finished pickup shows its material name once; resetting pickedMarker to -1 stops the
      // popup from repeating.
      if (this.battle.pickedMarker >= 0)
      {
        for (int i = 0; i < 3; i++) {
          this.menu.popupLines[i] = null;
        }
        String[] lines = new String[1];
        lines[0] = this.materialNames[this.battle.pickedMarker];
        this.menu.showPopup(lines, 85, 130, 1, 16750848);
        this.battle.pickedMarker = -1;
      }
    }
    // Incremented on every battle paint, whatever the mode.
    this.battle.rewardFlag += 1;
  }

  final void paintBattle(Graphics g)
  {
    g.setColor(15348043);
    for (int i = 0; i < this.battle.enemies.length; i++) {
      // Names are shown only for visible enemies whose z is less than 30 units past the hero's.
      if ((this.battle.enemies[i] != null) && (SceneManager.sceneGroups[this.battle.enemies[i].group].isRenderingEnabled()) && (this.hero.matrix[11] - this.battle.enemies[i].matrix[11] > -30.0F) && (this.battle.enemies[i].name != null))
      {
        ScreenProjector.project(this.scene.camera.matrix, this.battle.enemies[i].matrix[3], this.battle.enemies[i].matrix[7] + 15.0F, this.battle.enemies[i].matrix[11], this.nameScreenPos);
        // Enemies with bonus below 5 get green name colours and the rest get gold; each name is
        // drawn twice, one pixel apart, for a shadow.
        if (this.battle.enemies[i].bonus < 5)
        {
          g.setColor(39168);
          g.drawString(this.battle.enemies[i].name, this.nameScreenPos[0] - font.stringWidth(this.battle.enemies[i].name) / 2, this.nameScreenPos[1], 0);
          g.setColor(3407667);
          g.drawString(this.battle.enemies[i].name, this.nameScreenPos[0] - font.stringWidth(this.battle.enemies[i].name) / 2, this.nameScreenPos[1] - 1, 0);
        }
        else
        {
          g.setColor(13408512);
          g.drawString(this.battle.enemies[i].name, this.nameScreenPos[0] - font.stringWidth(this.battle.enemies[i].name) / 2, this.nameScreenPos[1], 0);
          g.setColor(16777062);
          g.drawString(this.battle.enemies[i].name, this.nameScreenPos[0] - font.stringWidth(this.battle.enemies[i].name) / 2, this.nameScreenPos[1] - 1, 0);
        }
        g.setColor(9013641);
        g.fillRect(this.nameScreenPos[0] - 20, this.nameScreenPos[1] + 20, 40, 2);
        g.setColor(16711680);
        // The health bar is 40 px at full health. For example, 50 of 200 hp draws 10 px.
        g.fillRect(this.nameScreenPos[0] - 20, this.nameScreenPos[1] + 20, this.battle.enemies[i].hp * 40 / this.battle.enemies[i].maxHp, 2);
      }
    }
    drawDamageNumbers(g, this.hero.trail, this.hero.trailTimes, 0);
    if (this.hero.showsFloatingIcon())
    {
      ScreenProjector.project(this.scene.camera.matrix, this.hero.rotationAngles[0], this.hero.rotationAngles[1], this.hero.rotationAngles[2], this.floatScreenPos);
      // The icon's world y is kept in rotationAngles[1] and grows each frame, so the icon keeps
      // rising while it is shown.
      this.hero.rotationAngles[1] += this.floatSpeed;
      g.drawImage(this.floatingImage, this.floatScreenPos[0] - 15, this.floatScreenPos[1], 0);
    }
    for (int i = 0; i < this.battle.enemies.length; i++) {
      if ((this.battle.enemies[i] != null) && (this.battle.enemies[i].active)) {
        drawDamageNumbers(g, this.battle.enemies[i].trail, this.battle.enemies[i].trailTimes, 1);
      }
    }
    for (int i = 0; i < this.hudLayout.length; i++) {
      g.drawImage(this.hudImages[this.hudLayout[i][0]], this.hudLayout[i][1], this.hudLayout[i][2], 0);
    }
    // A four-frame cycle: image 17, image 18, image 18 turned 180 and image 17 turned 180.
    if (frameCount % 4 == 0) {
      g.drawImage(this.hudImages[17], 202, 306, 0);
    } else if (frameCount % 4 == 1) {
      g.drawImage(this.hudImages[18], 202, 306, 0);
    } else if (frameCount % 4 == 2) {
      g.drawRegion(this.hudImages[18], 0, 0, this.hudImages[18].getWidth(), this.hudImages[18].getHeight(), 3, 202, 306, 0);
    } else if (frameCount % 4 == 3) {
      g.drawRegion(this.hudImages[17], 0, 0, this.hudImages[17].getWidth(), this.hudImages[17].getHeight(), 3, 202, 306, 0);
    }
    if ((2 != BattleController.getMode()) && (3 != BattleController.getMode())) {
      // The portrait x is (1 - hero.kind) << 2, so hero 0 draws at x 4 and hero 1 at x 0.
      g.drawRegion(this.hero.image, 0, 0, this.hero.image.getWidth(), this.hero.image.getHeight(), 0, 1 - this.hero.kind << 2, 300, 36);
    }
    g.setColor(16711680);
    // Health and mana bars are 86 px wide at full. The experience bar is 67 px, capped there and
    // always full at level 30; for example, 150 of 300 exp draws 33 px.
    g.fillRect(71, 283, this.hero.hp * 86 / this.hero.maxHp, 3);
    g.setColor(4044011);
    g.fillRect(71, 291, this.hero.mana * 86 / this.hero.manaCap, 3);
    g.setColor(15531949);
    int expWidth = this.hero.exp * 67 / this.hero.expToNextLevel();
    if (expWidth > 67) {
      expWidth = 67;
    }
    if (this.hero.level == 30) {
      expWidth = 67;
    }
    g.fillRect(71, 299, expWidth, 3);
    g.drawImage(this.portraitImage, 70, 282, 36);
    drawNumber(g, this.numberImage, this.hero.level, 125, 271, this.numberImage.getWidth() / 10, 10);
    g.drawImage(this.levelLabelImage, 155, 282, 40);
    g.drawImage(this.menu.skillIconsS0[this.hero.mode], 175, 277, 0);
    g.drawImage(this.menu.skillIconsY[this.hero.host.type], 205, 277, 0);
    // The overlay is clipped to a 22-px window whose top moves up as hero.state grows. With
    // maxLimit 100 and state 50 the window starts at y 287.
    if (this.hero.state > 0)
    {
      g.setClip(175, 298 - this.hero.state * 22 / this.hero.maxLimit, 27, 22);
      g.drawImage(this.statusImages[2], 175, 277, 0);
      g.setClip(0, 0, 240, 320);
    }
    // The skill cost starts at 100. Slot 4 at level 1 removes levelBonuses[3] tenths and slot 11
    // at level 1 halves it; for example, a bonus of 2 gives 80 and then 40.
    int skillCost = 100;
    if (((Item)this.hero.slots[4]).level == 1) {
      skillCost = 100 * (10 - this.hero.levelBonuses[3]) / 10;
    }
    if (((Item)this.hero.slots[11]).level == 1) {
      skillCost /= 2;
    }
    if (this.hero.mana < skillCost - 1) {
      g.drawImage(this.statusImages[2], 205, 277, 0);
    }
    // The digits 7 and 9 are drawn under the two skill icons as fixed labels.
    drawNumber(g, this.digitImage, 7, 179, 286, this.digitImage.getWidth() / 10, this.digitImage.getHeight());
    drawNumber(g, this.digitImage, 9, 209, 286, this.digitImage.getWidth() / 10, this.digitImage.getHeight());
    g.drawImage(this.stageNameImage, 30, 8, 0);
    g.setColor(5382660);
    g.drawString(new StringBuffer().append("Chiến trường").append(BattleController.ordinals[this.battle.getRouteIndex()]).toString(), 200 - font.stringWidth(new StringBuffer().append("Chiến trường").append(BattleController.ordinals[this.battle.getRouteIndex()]).toString()) / 2, 16 - font.getHeight() / 2, 0);
    // In mode 0 at most one queued text is shown per frame, and only when the box is empty:
    // mission messages first, then hints, then notices. Each slot is cleared once shown.
    if (BattleController.getMode() == 0)
    {
      if ((null != this.battle.missionMessages[0]) && (this.menu.messageBox.text == null))
      {
        this.menu.messageBox.show(this.battle.missionMessages[0], 40, 0);
        this.battle.missionMessages[0] = null;
      }
      else if ((null != this.battle.hints[0]) && (this.menu.messageBox.text == null))
      {
        this.menu.messageBox.show(this.battle.hints[0], 40, 0);
        this.battle.hints[0] = null;
      }
      else if ((null != this.battle.noticeTexts[0]) && (this.menu.messageBox.text == null))
      {
        this.menu.messageBox.show(this.battle.noticeTexts[0], 40, 0);
        this.battle.noticeTexts[0] = null;
      }
      if (this.menu.messageBox != null) {
        this.menu.messageBox.paint(g);
      }
    }
    this.menu.paintPopup(g);
    // Hints are counted down only in mode 0, so a hint keeps its remaining time while a map or
    // form panel is open.
    if ((this.hintTimer > 0) && (BattleController.getMode() == 0))
    {
      switch (this.hintType)
      {
      case 1:
        if (specialMode == 0)
        {
          g.setColor(14609297);
          g.drawString("Nhấn phískillCost 0 để xem bản đồ trận chiến.", 240 - font.stringWidth("Nhấn phískillCost 0 để xem bản đồ trận chiến") >> 1, 40, 0);
        }
        break;
      case 2:
        g.setColor(14609297);
        g.drawString("Kỹ năng chưa hồi phục.", 240 - font.stringWidth("Kỹ năng chưa hồi phục") >> 1, 245, 0);
        break;
      case 3:
        g.setColor(14609297);
        g.drawString("Không đủ nộ khí", 240 - font.stringWidth("Không đủ nộ khí") >> 1, 245, 0);
        break;
      default:
        break;
      }
      this.hintTimer -= 1;
      if (this.hintTimer == 0) {
        this.hintType = 0;
      }
    }
    // The dialog is drawn for the tutorial, and again when battle.state is 1.
    if ((this.battle.showTutorial) && (this.menu.dialog != null)) {
      this.menu.dialog.paint(g);
    }
    if (this.battle.state == 1) {
      this.menu.dialog.paint(g);
    }
    drawChargeHint(g);
  }

  private void drawMapOverlay(Graphics g)
  {
    g.setColor(14609297);
    // The return prompt is centred in the 20-px strip starting at y 27.
    g.drawString("Nhấn phím 0 để trở về", 240 - font.stringWidth("Nhấn phím 0 để trở về") >> 1, 27 + (20 - font.getHeight()) / 2, 0);
    for (int i = 0; i < this.battle.waveTable.length; i++)
    {
      // Markers sit on a 20-px grid from the 1-based row and column in waveTable. Only the current
      // route blinks, but every entry gets its route number plus one.
      if (this.battle.waveTable[i][0] == this.battle.getRouteIndex()) {
        g.drawImage(this.mapMarkers[(frameCount / 2 & 0x1)], (this.battle.waveTable[i][2] - 1) * 20 + 20, (this.battle.waveTable[i][1] - 1) * 20 + 20, 0);
      }
      drawNumber(g, this.digitImage, this.battle.waveTable[i][0] + 1, (this.battle.waveTable[i][2] - 1) * 20 + 35, (this.battle.waveTable[i][1] - 1) * 20 + 44, this.digitImage.getWidth() / 10, this.digitImage.getHeight());
    }
  }

  // Builds the flattened, enlarged shadow transform below a model.
  private void updateShadow(Transform source)
  {
    source.get(this.shadowMatrix);
    // matrix is row-major, so index 7 is the y translation; fixing it at 0.4 keeps the shadow at
    // ground height whatever the model's height.
    this.shadowMatrix[7] = 0.4F;
    this.shadowTransform.set(this.shadowMatrix);
    this.shadowTransform.postScale(4.0F, 4.0F, 4.0F);
  }

  private void countDraw()
  {
    this.drawCounter += 1;
  }

  final void paintBackground(Graphics g)
  {
    // A tint band is painted across y 100 to 140 before the backdrop.
    g.setColor(this.battle.tintColor);
    g.fillRect(0, 100, 240, 40);
    countDraw();
    // This must match the index used by initBackground, because each branch reads the bgImages
    // slots that initBackground filled.
    int backdrop = this.battle.routeData[this.battle.getRouteIndex()][2][0] / 3;
    countDraw();
    if (backdrop > 3) {
      backdrop = 1;
    }
    countDraw();
    switch (backdrop)
    {
    case 0:
      try
      {
        // 24 copies 10 px apart tile the 240-px width with bgImages[0].
        for (int j = 0; j < 24; j++) {
          g.drawImage(this.bgImages[0], j * 10, 0, 0);
        }
        for (int j = 0; j < 4; j++) {
          if (this.bgImages[j] != null)
          {
            countDraw();
            g.drawImage(this.bgImages[1], 0, 89, 0);
            countDraw();
            g.drawImage(this.bgImages[4], 109, 98, 0);
            countDraw();
            g.drawImage(this.bgImages[2], 129, 49, 0);
            countDraw();
            g.drawImage(this.bgImages[3], 49, 91, 0);
            countDraw();
          }
        }
        break;
      }
      catch (Exception e)
      {
        // Only backdrop 0 catches its own exception; the other branches pass failures to paint's
        // catch.
        System.out.println(new StringBuffer().append("drawBG0 Exception :").append(e.getMessage()).toString());
        return;
      }
    case 1:
      // Parallax: for example, hero x 50 gives -40. A mirrored copy follows at the image's width
      // so the band looks twice as wide.
      this.bgScrollX = (-30 - (int)this.hero.matrix[3] / 5);
      g.drawImage(this.bgImages[0], this.bgScrollX, 20, 0);
      g.drawRegion(this.bgImages[0], 0, 0, this.bgImages[0].getWidth(), this.bgImages[0].getHeight(), 2, this.bgScrollX + this.bgImages[0].getWidth(), 20, 0);
      return;
    case 2:
      drawSkyBackground(g);
      return;
    case 3:
      drawLayeredBackground(g);
      break;
    default:
      break;
    }
  }

  private void drawSkyBackground(Graphics g)
  {
    // The clip limits the sky to the band under the 32-px top bar.
    g.setClip(0, 32, 240, this.skyClip[0]);
    for (int i = 0; i < 5; i++)
    {
      g.setColor(this.skyColors[0][i]);
      // Each band is 10 px high, starting 50 px above horizonY.
      g.fillRect(0, this.horizonY[0] - 50 + i * 10, 240, 10);
    }
    g.setColor(7909374);
    g.fillRect(0, 30, 240, 60);
    // Same parallax rule as backdrop 1, with the image placed at the horizon.
    this.bgScrollX = (-30 - (int)this.hero.matrix[3] / 5);
    g.drawImage(this.bgImages[0], this.bgScrollX, this.horizonY[0], 0);
    g.drawRegion(this.bgImages[0], 0, 0, this.bgImages[0].getWidth(), this.bgImages[0].getHeight(), 2, this.bgScrollX + this.bgImages[0].getWidth(), this.horizonY[0], 0);
    g.setClip(0, 0, 240, 320);
  }

  private void drawLayeredBackground(Graphics g)
  {
    // Backdrop 3 tiles the first image and adds mirrored pairs of the middle layers at fixed
    // positions.
    for (int i = 0; i < 24; i++) {
      g.drawImage(this.bgImages[0], i * 10, 0, 0);
    }
    g.drawImage(this.bgImages[1], 0, 61, 0);
    g.drawRegion(this.bgImages[1], 0, 0, this.bgImages[1].getWidth(), this.bgImages[1].getHeight(), 2, 164, 61, 0);
    g.drawImage(this.bgImages[2], 56, 88, 0);
    g.drawRegion(this.bgImages[2], 0, 0, this.bgImages[2].getWidth(), this.bgImages[2].getHeight(), 2, 166, 77, 0);
    g.drawImage(this.bgImages[3], 78, 48, 0);
  }

  final void render3D(Graphics g)
  {
    // The field of view and the far clip both come from settings[0], which indexes
    // RenderConstants.fovs and farPlanes.
    this.scene.camera.setPerspective(RenderConstants.fovs[settings[0]], 1.0F, 1.0F, RenderConstants.farPlanes[settings[0]]);
    // Every 3D draw happens between this bind and the releaseTarget at the end; 2D drawing for the
    // HUD comes only after the method returns.
    Graphics3D g3d = Graphics3D.getInstance();
    g3d.bindTarget(g);
    // The 240 x 240 3D view starts under the 32-px top bar, and viewportShake moves it for one
    // frame.
    g3d.setViewport(0, 32 + this.viewportShake, 240, 240);
    if (this.viewportShake != 0) {
      this.viewportShake = 0;
    }
    if (!this.battle.blackout)
    {
      // The world is rendered with its own camera and background. The scene camera is set
      // afterwards for the immediate-mode draws that follow.
      g3d.render(SceneManager.world);
      g3d.setCamera(this.scene.camera, this.scene.camera.transform);
      // Scene nodes are skipped while the scene is hidden, when settings[1] is nonzero, or on
      // route models 12, 13 and 14.
      if ((!this.sceneHidden) && (settings[1] == 0) && (13 != this.battle.routeData[this.battle.getRouteIndex()][2][0]) && (14 != this.battle.routeData[this.battle.getRouteIndex()][2][0]) && (12 != this.battle.routeData[this.battle.getRouteIndex()][2][0])) {
        this.scene.sceneBuilder.renderSceneNodes(g3d, this.scene.sceneBuilder.modelData[this.battle.routeData[this.battle.getRouteIndex()][2][0]]);
      }
      // In mode 4 the marker mesh is drawn for two frames and hidden for two, following
      // rewardDelay.
      if ((4 == BattleController.getMode()) && ((this.battle.rewardDelay / 2 & 0x1) == 0))
      {
        this.scene.sceneBuilder.moveSceneTransform(this.hero.matrix);
        g3d.render(this.scene.sceneBuilder.cjMesh, this.scene.sceneBuilder.sceneTransform);
      }
      if ((this.battle.tryOpenRoutes()) && (!this.sceneHidden)) {
        this.scene.sceneBuilder.renderShips(g3d);
      }
      if (!this.sceneHidden) {
        for (int i = 0; i < this.battle.pickups.length; i++) {
          if (null != this.battle.pickups[i])
          {
            Pickup pickup = this.battle.pickups[i];
            g3d.render(GameScene.baoxiangMesh, pickup.transform);
            // Each pickup turns 20 degrees about y every drawn frame.
            pickup.transform.postRotate(20.0F, 0.0F, 1.0F, 0.0F);
          }
        }
      }
    }
    else
    {
      // During a blackout only the background is cleared; enemies and the hero are still drawn
      // below.
      g3d.setCamera(this.scene.camera, this.scene.camera.transform);
      g3d.clear(this.scene.background);
    }
    for (int i = 0; i < this.battle.enemies.length; i++) {
      if (this.battle.enemies[i] != null)
      {
        // Enemy groups are turned on while alive and hidden at zero hp, since initUnits disabled
        // them.
        if (this.battle.enemies[i].hp > 0) {
          SceneManager.sceneGroups[this.battle.enemies[i].group].setRenderingEnable(true);
        } else {
          this.battle.enemies[i].hide();
        }
        if ((SceneManager.sceneGroups[this.battle.enemies[i].group] != null) && (SceneManager.sceneGroups[this.battle.enemies[i].group].isRenderingEnabled()))
        {
          // Each visible model gets its shadow first; animate receives frame × 100 as the
          // animation time.
          updateShadow(this.battle.enemies[i].transform);
          g3d.render(this.scene.sceneBuilder.yingMesh, this.shadowTransform);
          SceneManager.sceneGroups[this.battle.enemies[i].group].animate(this.battle.enemies[i].frame * 100);
          g3d.render(SceneManager.sceneGroups[this.battle.enemies[i].group], this.battle.enemies[i].transform);
        }
        if ((this.battle.enemies[i] != null) && (this.battle.enemies[i].effectTime > 0)) {
          g3d.render(this.scene.sceneBuilder.fangMesh, this.battle.enemies[i].effect);
        }
      }
    }
    updateShadow(this.hero.transform);
    g3d.render(this.scene.sceneBuilder.yingMesh, this.shadowTransform);
    // When config.stats[1] is 4 the hero's normal mesh is swapped for an alternate one whose
    // texture alternates. Kind 1 uses mesh slot 3 and changes texture every frame; other kinds use
    // slot 2 and show the face texture one frame in three.
    if (this.hero.kind == 1)
    {
      if (this.hero.config.stats[1] == 4)
      {
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][1])).setRenderingEnable(false);
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).setRenderingEnable(true);
        if (frameCount % 2 == 0) {
          ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).getAppearance(0).getTexture(0).setImage(this.hero.faceTexture);
        } else {
          ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).getAppearance(0).getTexture(0).setImage(this.hero.bodyTexture);
        }
      }
      else
      {
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][1])).setRenderingEnable(true);
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).setRenderingEnable(false);
      }
    }
    else if (this.hero.config.stats[1] == 4)
    {
      ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][1])).setRenderingEnable(false);
      ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).setRenderingEnable(true);
      if (frameCount % 3 == 0) {
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).getAppearance(0).getTexture(0).setImage(this.hero.faceTexture);
      } else {
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).getAppearance(0).getTexture(0).setImage(this.hero.bodyTexture);
      }
    }
    else
    {
      ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][1])).setRenderingEnable(true);
      ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).setRenderingEnable(false);
    }
    // Action 14 looks its frame up in actionSequences per hero kind; all other actions use the
    // frame number directly.
    if (this.hero.action != 14) {
      SceneManager.sceneGroups[this.hero.group].animate(this.hero.frame * 100);
    } else {
      SceneManager.sceneGroups[this.hero.group].animate(this.hero.actionSequences[this.hero.kind][this.hero.frame] * 100);
    }
    g3d.render(SceneManager.sceneGroups[this.hero.group], this.hero.transform);
    if (this.hero.effectTime > 0) {
      g3d.render(this.scene.sceneBuilder.fangMesh, this.hero.effect);
    }
    // The level-up mesh is raised 2 units per currentStep at the hero's x and z; -1 turns it off.
    if (-1 != this.hero.currentStep)
    {
      this.scene.sceneBuilder.setTranslation(this.scene.sceneBuilder.levelupTransform, this.hero.matrix[3], 2 * this.hero.currentStep, this.hero.matrix[11]);
      g3d.render(this.scene.sceneBuilder.levelupMesh, this.scene.sceneBuilder.levelupTransform);
    }
    // The glow draws the alternate mesh once at glowTransform, enabling it only for that render so
    // the hero group does not draw it.
    if ((!this.sceneHidden) && (this.battle.heroGlow) && (BattleController.mode == 0))
    {
      this.scene.sceneBuilder.rotateGlow();
      if (0 == this.hero.kind)
      {
        if (frameCount % 2 == 0) {
          ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).getAppearance(0).getTexture(0).setImage(this.hero.faceTexture);
        } else {
          ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).getAppearance(0).getTexture(0).setImage(this.hero.bodyTexture);
        }
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).animate(0);
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).setRenderingEnable(true);
        g3d.render((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2]), this.scene.sceneBuilder.glowTransform);
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][2])).setRenderingEnable(false);
      }
      else
      {
        if (frameCount % 2 == 0) {
          ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).getAppearance(0).getTexture(0).setImage(this.hero.faceTexture);
        } else {
          ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).getAppearance(0).getTexture(0).setImage(this.hero.bodyTexture);
        }
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).animate(0);
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).setRenderingEnable(true);
        g3d.render((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3]), this.scene.sceneBuilder.glowTransform);
        ((Mesh)SceneManager.sceneGroups[this.hero.group].find(SceneManager.meshIndexTable[this.hero.group][3])).setRenderingEnable(false);
      }
    }
    this.effects.render(g3d);
    // Repeats finished side effects a few times before dropping them.
    effectCheck:
    {
      if (null != this.effects.heroEffect)
      {
        // Kinds other than 3 and 4 end at step 3. Kind 3 restarts from step 0 until repeats
        // reaches 2, so it plays three times, and kind 4 restarts at step 9 until repeats reaches
        // 3, so it plays four times.
        if ((this.effects.heroEffect.step == 3) && (this.effects.heroEffect.kind != 4))
        {
          if ((this.effects.heroEffect.kind != 3) || (this.effects.heroEffect.repeats >= 2))
          {
            this.effects.heroEffect = null;
            // Leaving the labelled block here skips the enemy effect check until the next frame.
            break effectCheck;
          }
          this.effects.heroEffect.repeats += 1;
          this.effects.heroEffect.step = 0;
        }
        if ((this.effects.heroEffect.kind == 4) && (this.effects.heroEffect.step == 9))
        {
          if (this.effects.heroEffect.repeats >= 3)
          {
            this.effects.heroEffect = null;
            break effectCheck;
          }
          this.effects.heroEffect.repeats += 1;
          this.effects.heroEffect.step = 0;
        }
      }
      if (null != this.effects.enemyEffect)
      {
        if ((this.effects.enemyEffect.step == 3) && (this.effects.enemyEffect.kind != 4))
        {
          if ((this.effects.enemyEffect.kind != 3) || (this.effects.enemyEffect.repeats >= 2))
          {
            this.effects.enemyEffect = null;
            break effectCheck;
          }
          this.effects.enemyEffect.repeats += 1;
          this.effects.enemyEffect.step = 0;
        }
        if ((this.effects.enemyEffect.kind == 4) && (this.effects.enemyEffect.step == 9))
        {
          if (this.effects.enemyEffect.repeats < 3)
          {
            this.effects.enemyEffect.repeats += 1;
            this.effects.enemyEffect.step = 0;
          }
          else
          {
            this.effects.enemyEffect = null;
          }
        }
      }
    }
    this.scene.sceneBuilder.renderEffects(g3d);
    this.scene.sceneBuilder.renderParticles(g3d);
    // Enemies in action 9 get an extra node placed from their matrix and group.
    for (int i = 0; i < this.battle.enemies.length; i++) {
      if ((this.battle.enemies[i] != null) && (SceneManager.sceneGroups[this.battle.enemies[i].group].isRenderingEnabled()) && (this.battle.enemies[i].action == 9))
      {
        this.scene.sceneBuilder.positionItem(this.battle.enemies[i].matrix, this.battle.enemies[i].group, this.battle.enemies[i].effectTransform);
        this.scene.sceneBuilder.renderNode(g3d, this.battle.enemies[i].effectTransform);
      }
    }
    // The target is released so paintBattle can draw the 2D HUD on the same Graphics.
    g3d.releaseTarget();
  }

  protected final void showNotify()
  {
  }

  protected final void hideNotify()
  {
    try
    {
      // In mode 0 the game pauses unless the state is loading, logo, quit or a system screen.
      // Modes 1 and 2 always pause and other modes never do. Music stops in every case.
      if (BattleController.getMode() == 0)
      {
        if ((gameState != 126) && (gameState != 99) && (gameState != 14) && (gameState != 0) && (gameState != 127) && (gameState != 15) && (gameState != 26))
        {
          this.paused = true;
          this.menu.openScreen("pau");
        }
        else
        {
          this.paused = false;
        }
      }
      else if ((BattleController.mode != 1) && (BattleController.mode != 2))
      {
        this.paused = false;
      }
      else
      {
        this.paused = true;
        this.menu.openScreen("pau");
      }
      this.music.stop();
      this.music.currentUrl = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected final void keyPressed(int keyCode)
  {
    // Purchase state 13 ignores all keys.
    if (PurchaseScreen.state == 13) {
      return;
    }
    try
    {
      if (!this.paused)
      {
        // The negative codes -1 to -5 become the digit codes '2', '8', '4', '6' and '5' (50, 56,
        // 52, 54, 53), so the game logic sees only digit keys.
        switch (keyCode)
        {
        case -5:
          keyCode = 53;
          break;
        case -4:
          keyCode = 54;
          this.rightKeyCount += 1;
          break;
        case -3:
          keyCode = 52;
          break;
        case -2:
          keyCode = 56;
          break;
        case -1:
          keyCode = 50;
          break;
        default:
          break;
        }
        KeyState.press(keyCode);
      }
      else
      {
        // While paused only key -7 resumes. It restarts music and reopens the screen named for the
        // current state; in map mode it queues a return to battle state 50, or 125 in bonus mode.
        if (keyCode == -7)
        {
          this.paused = false;
          resumeMusic();
          if (BattleController.mode == 0)
          {
            if (gameState == 25) {
              this.menu.openScreen("zyxz");
            } else if ((gameState == 6) || (gameState == 17) || (gameState == 36)) {
              this.menu.openScreen("bz");
            } else if ((gameState == 29) || (gameState == 38)) {
              this.menu.openScreen("djgm");
            } else if (gameState == 41) {
              this.menu.openScreen("gxntg");
            } else if (gameState == 8) {
              this.menu.openScreen("gy");
            } else if (gameState == 33) {
              this.menu.openScreen("jnxz");
            } else if ((gameState == 28) || (gameState == 43)) {
              this.menu.openScreen("wd");
            } else if (gameState == 30) {
              this.menu.openScreen("wqsj");
            } else if (gameState == 31) {
              this.menu.openScreen("j3");
            } else if (gameState == 34) {
              this.menu.openScreen("jnzl");
            } else if (gameState == 23) {
              this.menu.openScreen("wqzl");
            } else if (gameState == 20) {
              this.menu.openScreen("zc");
            } else if ((gameState == 9) || (gameState == 16) || (gameState == 35)) {
              this.menu.openScreen("sz");
            } else if (gameState == 42)
            {
              this.menu.openScreen("wjsx");
              if (0 == this.hero.kind) {
                this.menu.heroPortrait = GameUtils.loadImage("sg2/ren");
              } else if (1 == this.hero.kind) {
                this.menu.heroPortrait = GameUtils.loadImage("sg2/ren1");
              }
            }
            else if (gameState == 18) {
              this.menu.openScreen("wjxz");
            } else if (gameState == 30) {
              this.menu.openScreen("wqsj");
            } else if (gameState == 23) {
              this.menu.openScreen("wqzl");
            } else if ((gameState == 15) || (gameState == 26))
            {
              this.menu.openScreen("xt");
              this.menu.systemPage = 0;
              this.menu.systemList.selected = this.menu.systemCursor;
            }
            else if (gameState == 44) {
              this.menu.openScreen("zdsb");
            } else if (gameState == 40) {
              this.menu.openScreen("zdsl");
            } else if (gameState == 27) {
              this.menu.openScreen("zdzb");
            } else if (gameState == 37) {
              this.menu.openScreen("zytj1");
            } else if (gameState == 21) {
              this.menu.openScreen("gx");
            } else if (gameState == 110) {
              this.menu.openScreen("j2");
            }
          }
          else if (BattleController.mode == 3)
          {
            if ((PurchaseScreen.state == 4) || (PurchaseScreen.state == 5) || (PurchaseScreen.state == 1)) {
              this.menu.openScreen("j1");
            } else if (PurchaseScreen.state == 0) {
              this.menu.openScreen("j2");
            }
          }
          else if (BattleController.mode == 1)
          {
            if (!this.menu.bonusMode) {
              this.nextState = 50;
            } else {
              this.nextState = 125;
            }
          }
        }
        // Keys held before or during the pause are cleared so they do not act after resuming.
        KeyState.reset();
      }
      // Runs after every press, paused or not.
      KeyState.latch();
    }
    catch (Exception e)
    {
    }
  }

  final void resumeMusic()
  {
    // Plays only when the volume is nonzero and the game is not paused; keyPressed clears paused
    // before it calls this.
    if ((settings[3] != 0) && (!this.paused)) {
      playMusic();
    }
  }

  protected final void keyReleased(int keyCode)
  {
    // Uses the same code mapping as keyPressed, so presses and releases of one key match.
    switch (keyCode)
    {
    case -5:
      keyCode = 53;
      break;
    case -4:
      keyCode = 54;
      break;
    case -3:
      keyCode = 52;
      break;
    case -2:
      keyCode = 56;
      break;
    case -1:
      keyCode = 50;
      break;
    default:
      break;
    }
    // A release fills the first free slot, where -50 marks a free slot. When no slot is free,
    // the release is dropped.
    for (int i = 0; i < KeyState.pendingReleases.length; i++) {
      if (-50 == KeyState.pendingReleases[i])
      {
        KeyState.pendingReleases[i] = keyCode;
        return;
      }
    }
  }

  protected final void pointerReleased(int x, int y)
  {
    if (!this.paused)
    {
      // Touches become key releases. In battle, rectangles on the right map to keys 5, 3, 7 and 9
      // and the bottom centre to 0; the bottom corners are soft keys -6 and -7.
      switch (BattleController.mode)
      {
      case 0:
        if ((gameState == 50) || (gameState == 125))
        {
          if ((x > 200) && (x < 237) && (y > 163) && (y < 199)) {
            keyReleased(53);
          } else if ((x > 154) && (x < 191) && (y > 180) && (y < 216)) {
            keyReleased(51);
          } else if ((x > 144) && (x < 181) && (y > 225) && (y < 261)) {
            keyReleased(55);
          } else if ((x > 196) && (x < 233) && (y > 213) && (y < 249)) {
            keyReleased(57);
          } else if ((x > 100) && (x < 142) && (y > 300) && (y < 320)) {
            keyReleased(48);
          }
        }
        if ((x < 75) && (y > 280)) {
          keyReleased(-6);
        } else if ((x > 160) && (y > 280)) {
          keyReleased(-7);
        }
        // With a dialog open, the two buttons in the y 180 to 200 strip act as keys 4 and 6. Held
        // keys are cleared first so only the button counts.
        if (this.menu.dialog != null)
        {
          if ((y > 179) && (y < 201))
          {
            if ((x > 49) && (x < 69))
            {
              KeyState.reset();
              keyReleased(52);
              return;
            }
            if ((x > 168) && (x < 190))
            {
              KeyState.reset();
              keyReleased(54);
              return;
            }
            break;
          }
          if ((x < 75) && (y > 280))
          {
            keyReleased(53);
            return;
          }
        }
        break;
      case 1:
        if ((x > 100) && (x < 140) && (y > 302)) {
          keyReleased(48);
        }
        break;
      case 2:
        if ((x < 75) && (y > 280))
        {
          keyReleased(53);
          return;
        }
        break;
      case 3:
        // In purchase mode the bottom-left corner means -6 in states 0, 1, 4 and 5 and key 5
        // elsewhere; the bottom-right corner means -7 only in state 0.
        if (PurchaseScreen.state == 0)
        {
          if ((x < 75) && (y > 280))
          {
            keyReleased(-6);
            return;
          }
          if ((x > 160) && (y > 280))
          {
            keyReleased(-7);
            return;
          }
          break;
        }
        if ((PurchaseScreen.state != 1) && (PurchaseScreen.state != 4) && (PurchaseScreen.state != 5))
        {
          if ((x < 75) && (y > 280))
          {
            keyReleased(53);
            return;
          }
          break;
        }
        if ((x < 75) && (y > 280))
        {
          keyReleased(-6);
          return;
        }
        break;
      case 4:
        if ((x < 75) && (y > 280))
        {
          keyReleased(53);
          return;
        }
        break;
      default:
        break;
      }
      return;
    }
    // While paused only the bottom-right corner is active, sending -7 to resume.
    if ((x > 160) && (y > 280)) {
      keyReleased(-7);
    }
  }

  protected final void pointerPressed(int x, int y)
  {
    // Mirrors pointerReleased with keyPressed, so each touch gives a press followed by a matching
    // release.
    if (PurchaseScreen.state == 13) {
      return;
    }
    if (!this.paused)
    {
      switch (BattleController.mode)
      {
      case 0:
        if ((gameState == 50) || (gameState == 125))
        {
          if ((x > 200) && (x < 237) && (y > 163) && (y < 199)) {
            keyPressed(53);
          } else if ((x > 154) && (x < 191) && (y > 180) && (y < 216)) {
            keyPressed(51);
          } else if ((x > 144) && (x < 181) && (y > 225) && (y < 261)) {
            keyPressed(55);
          } else if ((x > 196) && (x < 233) && (y > 213) && (y < 249)) {
            keyPressed(57);
          } else if ((x > 100) && (x < 142) && (y > 300) && (y < 320)) {
            keyPressed(48);
          }
        }
        if ((x < 75) && (y > 280)) {
          keyPressed(-6);
        } else if ((x > 160) && (y > 280)) {
          keyPressed(-7);
        }
        if (this.menu.dialog != null)
        {
          if ((y > 179) && (y < 201))
          {
            if ((x > 49) && (x < 69))
            {
              keyPressed(52);
              return;
            }
            if ((x > 168) && (x < 190))
            {
              keyPressed(54);
              return;
            }
            break;
          }
          if ((x < 75) && (y > 280)) {
            return;
          }
        }
        break;
      case 1:
        if ((x > 100) && (x < 140) && (y > 302)) {
          keyPressed(48);
        }
        break;
      case 2:
        if ((x < 75) && (y > 280))
        {
          keyPressed(53);
          return;
        }
        break;
      case 3:
        if (PurchaseScreen.state == 0)
        {
          if ((x < 75) && (y > 280))
          {
            keyPressed(-6);
            return;
          }
          if ((x > 160) && (y > 280))
          {
            keyPressed(-7);
            return;
          }
          break;
        }
        if ((PurchaseScreen.state != 1) && (PurchaseScreen.state != 4) && (PurchaseScreen.state != 5))
        {
          if ((x < 75) && (y > 280))
          {
            keyPressed(53);
            return;
          }
          break;
        }
        if ((x < 75) && (y > 280))
        {
          keyPressed(-6);
          return;
        }
        break;
      case 4:
        if ((x < 75) && (y > 280))
        {
          keyPressed(53);
          return;
        }
        break;
      default:
        break;
      }
      return;
    }
    if ((x > 160) && (y > 280)) {
      keyPressed(-7);
    }
  }

  protected final void paint(Graphics g)
  {
    // Mode 3 hands the whole screen to the purchase screen; everything else starts from a black
    // frame in the small font.
    if (3 != BattleController.getMode())
    {
      g.setFont(font);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      try
      {
        // The pause screen replaces every state's drawing until a -7 key resumes.
        if (this.paused)
        {
          fillBackdrop(g);
          this.menu.frame.paint(g, 0, 0);
          g.setColor(14609297);
          g.drawString("Tạm dừng", 240 - font.stringWidth("Tạm dừng") >> 1, 320 - font.getHeight() >> 1, 0);
        }
        else
        {
          switch (gameState)
          {
          case 0:
            this.menu.paintLogo(g);
            break;
          // State 1 draws nothing; it resets the title and camera and queues state 3.
          case 1:
            this.menuIndex = 0;
            this.menu.resetTitle();
            this.nextState = 3;
            this.scene.sceneBuilder.applyCamera(this.scene.camera.transform, this.scene.camera.matrix);
            break;
          case 3:
            if (this.coverImage != null) {
              g.drawImage(this.coverImage, 0, 0, 0);
            }
            // menuIndex 8 shows the dialog with label 6, menuIndex 7 shows label 0, and any other
            // index shows its own label 3 px lower.
            if (this.menuIndex == 8)
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
              g.setColor(7872512);
              g.drawString(this.menuLabels[6], 240 - font.stringWidth(this.menuLabels[6]) >> 1, 280, 0);
              g.setColor(16760360);
              g.drawString(this.menuLabels[6], 240 - font.stringWidth(this.menuLabels[6]) >> 1, 279, 0);
            }
            else if (this.menuIndex != 7)
            {
              g.setColor(7872512);
              g.drawString(this.menuLabels[this.menuIndex], 240 - font.stringWidth(this.menuLabels[this.menuIndex]) >> 1, 280 - this.menuTextOffset, 0);
              g.setColor(16760360);
              g.drawString(this.menuLabels[this.menuIndex], 240 - font.stringWidth(this.menuLabels[this.menuIndex]) >> 1, 279 - this.menuTextOffset, 0);
            }
            else
            {
              g.setColor(7872512);
              g.drawString(this.menuLabels[0], 240 - font.stringWidth(this.menuLabels[0]) >> 1, 280 - this.menuTextOffset, 0);
              g.setColor(16760360);
              g.drawString(this.menuLabels[0], 240 - font.stringWidth(this.menuLabels[0]) >> 1, 279 - this.menuTextOffset, 0);
            }
            if (this.menu.dialog != null) {
              this.menu.dialog.paint(g);
            }
            break;
          case 6:
          case 17:
          case 36:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintHelp(g);
            break;
          case 8:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintAbout(g);
            break;
          case 9:
          case 16:
          case 35:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            // The settings screen draws the digits 1 to 5 in a row, 15 px apart.
            drawNumber(g, this.digitImage, 1, 125, 195, this.digitImage.getWidth() / 10, this.digitImage.getHeight());
            drawNumber(g, this.digitImage, 2, 140, 195, this.digitImage.getWidth() / 10, this.digitImage.getHeight());
            drawNumber(g, this.digitImage, 3, 155, 195, this.digitImage.getWidth() / 10, this.digitImage.getHeight());
            drawNumber(g, this.digitImage, 4, 170, 195, this.digitImage.getWidth() / 10, this.digitImage.getHeight());
            drawNumber(g, this.digitImage, 5, 185, 195, this.digitImage.getWidth() / 10, this.digitImage.getHeight());
            break;
          case 14:
            this.menu.paintLoading(g, this.menu.loadingProgress);
            break;
          case 15:
          case 26:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintCommands(g);
            if (this.menu.dialog != null)
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
            }
            break;
          case 18:
          {
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            Graphics3D g3d = Graphics3D.getInstance();
            g3d.bindTarget(g);
            // The preview camera looks from height 10 at a distance set by previewZoom, into a 120
            // x 160 viewport at (110,60).
            float[] eye = new float[3];
            eye[0] = 0.0F;
            eye[1] = 10.0F;
            eye[2] = (this.menu.previewZoom - 5);
            this.scene.camera.setupView(eye, 120, 160, 10);
            g3d.setCamera(this.scene.camera, this.scene.camera.transform);
            g3d.setViewport(110, 60, 120, 160);
            BattleController.updateSpriteFlip(this.hero);
            SceneManager.sceneGroups[this.hero.group].setRenderingEnable(true);
            g3d.clear(this.scene.background);
            SceneManager.sceneGroups[this.hero.group].animate(this.hero.frame * 100);
            g3d.render(SceneManager.sceneGroups[this.hero.group], this.previewTransform);
            if (this.hero.group == 0) {
              this.effects.render(g3d);
            }
            g3d.releaseTarget();
            this.menu.paintHeroSelect(g);
            break;
          }
          case 20:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintMainCity(g);
            break;
          case 21:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            break;
          case 23:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintWeaponSort(g);
            break;
          case 24:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            break;
          case 25:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintCampSelect(g);
            break;
          case 27:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintHeroStatus(g, this.hero, 30, 190);
            if ((this.menu.dialogVisible) && (this.menu.dialog != null)) {
              this.menu.dialog.paint(g);
            }
            this.menu.paintCommands(g);
            break;
          case 28:
            fillBackdrop(g);
            if (0 == this.menu.frameKind) {
              this.menu.frame.paint(g, 0, 0);
            } else {
              this.menu.altFrame.paint(g, 0, 0);
            }
            this.menu.paintItemList(g, 30, 65);
            this.menu.paintItemInfo(g, 30, 200);
            break;
          case 29:
            fillBackdrop(g);
            // Shop pages 0, 2, 4, 5, 6 and 11 use the main frame and the rest use the alternate
            // one. Page 2 adds the buy panel, page 3 the sell panel, and pages 4 to 7 and 11 a
            // confirmation.
            if ((0 != this.menu.shopPage) && (2 != this.menu.shopPage) && (4 != this.menu.shopPage) && (5 != this.menu.shopPage) && (6 != this.menu.shopPage) && (11 != this.menu.shopPage)) {
              this.menu.altFrame.paint(g, 0, 0);
            } else {
              this.menu.frame.paint(g, 0, 0);
            }
            this.menu.paintShop(g);
            if (2 == this.menu.shopPage)
            {
              this.menu.paintShopBuy(g);
              break;
            }
            if (3 == this.menu.shopPage)
            {
              this.menu.paintShopSell(g);
              break;
            }
            if ((4 != this.menu.shopPage) && (5 != this.menu.shopPage) && (6 != this.menu.shopPage) && (7 != this.menu.shopPage) && (11 != this.menu.shopPage)) {
              break;
            }
            this.menu.paintShopConfirm(g);
            break;
          case 30:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintWeaponUpgrade(g, 30, 65);
            this.menu.paintUpgradeInfo(g);
            // The upgrade dialog is drawn only during upgrade steps 1 to 4.
            if (((1 != this.menu.upgradeStep) && (2 != this.menu.upgradeStep) && (3 != this.menu.upgradeStep) && (4 != this.menu.upgradeStep)) || (null == this.menu.dialog)) {
              break;
            }
            this.menu.dialog.paint(g);
            break;
          case 31:
            this.menu.paintCutscene3(g);
            break;
          case 32:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            break;
          case 33:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintSkillSelect(g);
            if (1 == this.menu.skillStep)
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
            }
            break;
          case 34:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintSkillSort(g);
            break;
          case 37:
            this.menu.paintHome(g);
            break;
          case 38:
            fillBackdrop(g);
            if ((0 != this.menu.shopPage) && (2 != this.menu.shopPage) && (4 != this.menu.shopPage)) {
              this.menu.altFrame.paint(g, 0, 0);
            } else {
              this.menu.frame.paint(g, 0, 0);
            }
            this.menu.paintShopInBattle(g);
            if (2 == this.menu.shopPage)
            {
              this.menu.paintShopBuy(g);
              break;
            }
            if (3 == this.menu.shopPage)
            {
              this.menu.paintShopSell(g);
              break;
            }
            if ((4 != this.menu.shopPage) && (5 != this.menu.shopPage) && (6 != this.menu.shopPage) && (7 != this.menu.shopPage)) {
              break;
            }
            this.menu.paintShopConfirm(g);
            break;
          case 40:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintVictory(g);
            break;
          case 41:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintCongrats(g);
            break;
          case 42:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            this.menu.paintHeroAttributes(g);
            this.menu.paintAttributeValues(g, this.savedValue0);
            if ((this.battle.progressCount == 1) && (this.menu.attributeHint) && (!this.menu.bonusMode) && (this.menu.dialog != null)) {
              this.menu.dialog.paint(g);
            }
            this.menu.paintCommands(g);
            break;
          case 43:
            fillBackdrop(g);
            if (0 == this.menu.frameKind) {
              this.menu.frame.paint(g, 0, 0);
            } else {
              this.menu.altFrame.paint(g, 0, 0);
            }
            this.menu.paintItemList(g, 30, 65);
            this.menu.paintItemInfo(g, 30, 200);
            break;
          case 44:
            fillBackdrop(g);
            this.menu.frame.paint(g, 0, 0);
            break;
          case 50:
            // Order matters: the backdrop, then updateAlertFlash, which sets sceneHidden for
            // render3D, then the 3D scene, the HUD and the overlays. A blackout flashes the play
            // area every other frame instead.
            if (this.battle.blackout)
            {
              if (frameCount % 2 == 0) {
                g.setColor(15348043);
              } else {
                g.setColor(0);
              }
              g.fillRect(0, 30, 240, 260);
            }
            else
            {
              paintBackground(g);
            }
            updateAlertFlash(g);
            render3D(g);
            paintBattle(g);
            if ((!this.battle.blackout) && (!this.sceneHidden)) {
              drawRadar(g, 190, 32);
            }
            g.setColor(16711680);
            if (1 == BattleController.getMode())
            {
              this.battleMap.draw(g);
              drawMapOverlay(g);
            }
            else if (2 == BattleController.getMode())
            {
              drawFormPanel(g);
              if (this.battle.textPanel != null) {
                this.battle.textPanel.paint(g, this);
              }
            }
            if ((this.battle.supplyPrompt) && (0 == BattleController.mode) && (this.menu.dialog != null) && (this.menu.dialog.mode == 0))
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
            }
            if ((this.battle.pickupHintVisible) && (this.menu.dialog != null))
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
            }
            // The item dialog in mode 12 is shown only while the selected item has not been
            // collected.
            if ((this.hero.collected[this.menu.selectedItem] == 0) && (this.menu.dialog != null) && (this.menu.dialog.mode == 12)) {
              this.menu.dialog.paint(g);
            }
            if ((this.menu.hintVisible) && (this.menu.dialog != null))
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
            }
            if ((this.battle.skillHintVisible) && (this.menu.dialog != null))
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
            }
            if ((this.battle.routePrompt) && (this.menu.dialog != null))
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
            }
            break;
          case 99:
            // Both loading screens share paintLoading; state 99 passes battleLoadStep and state
            // 126 passes loadStep.
            this.menu.paintLoading(g, this.battleLoadStep);
            break;
          case 100:
            g.drawString("Sai", 240 - font.stringWidth("Sai") >> 1, 320 - font.getHeight() >> 1, 0);
            break;
          case 110:
            this.menu.paintCutscene2(g);
            break;
          case 125:
          {
            g.setColor(this.battle.tintColor);
            g.fillRect(0, 100, 240, 40);
            paintBackground(g);
            updateAlertFlash(g);
            render3D(g);
            paintBattle(g);
            if (!this.sceneHidden) {
              drawRadar(g, 190, 32);
            }
            g.setColor(16711680);
            if (BattleController.getMode() == 0)
            {
              // Looks up the hint text for the current map and event.
              short hintIndex = -1;
              for (int i = 0; i < this.hintTable.length; i++) {
                if ((null != this.hintTable[i]) && (null != this.battle.textPanel) && (this.hintTable[i][0] == this.battle.getRouteIndex()) && (this.hintTable[i][1] == this.battle.textPanel.layer))
                {
                  hintIndex = this.hintTable[i][2];
                  break;
                }
              }
              // No hint is drawn when nothing matches or in bonus mode.
              if ((-1 != hintIndex) && (!this.menu.bonusMode)) {
                g.drawString(this.hintTexts[hintIndex], 240 - font.stringWidth(this.hintTexts[hintIndex]) >> 1, 40, 0);
              }
            }
            if (1 == BattleController.getMode())
            {
              this.battleMap.draw(g);
              drawMapOverlay(g);
            }
            else if (2 == BattleController.getMode())
            {
              drawFormPanel(g);
              if (this.battle.textPanel != null) {
                this.battle.textPanel.paint(g, this);
              }
            }
            if ((this.battle.supplyPrompt) && (0 == BattleController.mode) && (this.menu.dialog != null) && (this.menu.dialog.mode == 0))
            {
              g.setColor(14609297);
              this.menu.dialog.paint(g);
            }
            break;
          }
          case 126:
            this.menu.paintLoading(g, this.loadStep);
            break;
          case 127:
            GameMenu.paintQuit(g);
            break;
          default:
            break;
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      this.purchaseScreen.paint(g);
    }
    g.setColor(0);
    // Draws a black border around the 240 x 320 frame after every state.
    g.drawRect(0, 0, 240, 320);
  }

  static void fillBackdrop(Graphics g)
  {
    g.setColor(12399872);
    g.fillRect(0, 0, 240, 320);
  }

  private void updateAlertFlash(Graphics g)
  {
    if (BattleController.getMode() == 0)
    {
      // The alert holds only while the battle has not ended and flagBytes[0] is not 1. It hides
      // the scene group and flashes the viewport red and black every two frames.
      if ((this.alertMode) && (!this.battle.endFlag) && (this.battle.flagBytes[0] != 1))
      {
        this.sceneHidden = true;
        if ((frameCount >> 1 & 0x1) == 0) {
          g.setColor(16711680);
        } else {
          g.setColor(0);
        }
        g.fillRect(0, 32, 240, 240);
        this.scene.sceneBuilder.group.setRenderingEnable(false);
        return;
      }
      // Every other case restores the scene, so leaving mode 0 or ending the alert shows the scene
      // again on the next paint.
      this.sceneHidden = false;
      this.scene.sceneBuilder.group.setRenderingEnable(true);
      return;
    }
    this.sceneHidden = false;
    this.scene.sceneBuilder.group.setRenderingEnable(true);
  }

  final void resetFlash()
  {
    this.sceneHidden = false;
    this.battle.flashRequested = false;
  }

  final void drawFormPanel(Graphics g)
  {
    g.drawImage(this.panelImage, 61, 259, 0);
    g.drawImage(this.hudImages[12], 58, 258, 0);
    g.drawImage(this.hudImages[12], 84, 258, 0);
    // The form image bobs 1 px every two frames.
    if (frameCount / 2 % 2 == 0)
    {
      g.drawImage(this.formImage, 150, 254, 0);
      return;
    }
    g.drawImage(this.formImage, 150, 255, 0);
  }

  /**
   * Battle and loading states (50, 14) play the map track, "/m_" + (1 + stage model/3), so model 7
   * plays "/m_3.mid". Other states except 0 and 1 play "/m_0.mid". A volume setting of 0 plays
   * nothing. A player already STARTED is not restarted.
   */
  final void playMusic()
  {
    if ((gameState != 50) && (gameState != 14))
    {
      if ((gameState != 1) && (gameState != 0) && (settings[3] > 0))
      {
        this.music.play("/m_0.mid");
        if (this.music.player.getState() != Player.STARTED) {
          try
          {
            // A loop count of -1 repeats the track until it is stopped.
            this.music.player.setLoopCount(-1);
            this.music.player.start();
            return;
          }
          catch (MediaException e)
          {
            e.printStackTrace();
            return;
          }
        }
      }
    }
    else if (settings[3] > 0)
    {
      // Example: model 7 gives 1 + 2, which plays "/m_3.mid".
      this.music.play(new StringBuffer().append("/m_").append(1 + this.battle.routeData[this.battle.getRouteIndex()][2][0] / 3).append(".mid").toString());
      if (this.music.player.getState() != Player.STARTED) {
        try
        {
          this.music.player.setLoopCount(-1);
          this.music.player.start();
          return;
        }
        catch (MediaException e)
        {
          e.printStackTrace();
          return;
        }
      }
    }
  }

  public final void run()
  {
    while (this.running)
    {
      this.frameStart = System.currentTimeMillis();
      if (this.firstFrameTime == 0L) {
        this.firstFrameTime = this.frameStart;
      }
      try
      {
        if (3 != BattleController.getMode())
        {
          // A pending state is applied before the logic runs. Entering the title resets the camera
          // and battle.stageIndex, so battle must exist by then.
          if (this.nextState != -1)
          {
            gameState = this.nextState;
            this.nextState = -1;
            if (gameState == 3)
            {
              if (null != this.scene) {
                this.scene.sceneBuilder.applyCamera(this.scene.camera.transform, this.scene.camera.matrix);
              }
              this.battle.stageIndex = 0;
            }
            playMusic();
            KeyState.reset();
          }
          // frameCount advances once per logic frame outside purchase mode; paint reads it for
          // every blink.
          frameCount += 1;
          switch (gameState)
          {
          case 3:
            this.menu.updateTitle();
            break;
          case 6:
          case 17:
            this.menu.updateHelp();
            break;
          case 8:
            this.menu.updateAbout();
            break;
          case 9:
          case 16:
            this.menu.updateSettings();
            break;
          case 14:
            this.menu.updateLoading();
            break;
          case 15:
            this.menu.updateSystem();
            break;
          case 18:
            this.menu.updateHeroSelect();
            this.battle.startAttackEffects(this.hero);
            break;
          case 20:
            this.menu.updateMainCity();
            break;
          case 21:
            this.menu.updateStageClear();
            break;
          case 23:
            this.menu.updateWeaponSort();
            break;
          case 25:
            this.menu.updateCampSelect();
            break;
          case 26:
            this.menu.updateSystemInBattle();
            break;
          case 27:
            this.menu.updateHeroStatus();
            break;
          case 28:
            this.menu.updateItemList();
            break;
          case 29:
            this.menu.updateShop();
            break;
          case 30:
            this.menu.updateWeaponUpgrade();
            break;
          case 31:
            this.menu.updateCutscene3();
            break;
          case 33:
            this.menu.updateSkillSelect();
            break;
          case 34:
            this.menu.updateSkillSort();
            break;
          case 35:
            this.menu.updateSettingsInBattle();
            break;
          case 36:
            this.menu.updateHelpInBattle();
            break;
          case 37:
            this.menu.updateHome();
            break;
          case 38:
            this.menu.updateShopInBattle();
            break;
          case 40:
            this.menu.updateVictory();
            break;
          case 41:
            this.menu.updateCongrats();
            break;
          case 42:
            this.menu.updateHeroAttributes();
            break;
          case 43:
            this.menu.updateItemListInBattle();
            break;
          case 44:
            this.menu.updateDefeat();
            break;
          case 50:
            if (!this.skipLogicFrame)
            {
              this.battle.tick();
              break;
            }
            this.skipLogicFrame = false;
            break;
          case 99:
            loadBattleStep();
            break;
          case 110:
            this.menu.updateCutscene2();
            break;
          case 125:
            if (!this.skipLogicFrame)
            {
              this.battle.tick();
              this.menu.getCurState();
              break;
            }
            this.skipLogicFrame = false;
            break;
          case 126:
            runLoadStep();
            break;
          case 127:
            this.menu.updateQuit();
            break;
          default:
            break;
          }
        }
        else
        {
          this.purchaseScreen.handleInput();
        }
        // serviceRepaints waits for paint to finish, so the measured frame time includes drawing.
        repaint();
        serviceRepaints();
        this.frameEnd = System.currentTimeMillis();
        // A frame is held to about 100 ms, or about 180 ms during an active alert. For example, 30
        // ms of work sleeps 70 ms, or 150 ms in an alert. A frame already over 100 ms does not
        // sleep at all.
        if (100L + this.frameStart - this.frameEnd > 0L)
        {
          if ((this.alertMode) && (this.battle.flagBytes[0] != 1))
          {
            Thread.sleep(180L + this.frameStart - this.frameEnd);
            continue;
          }
          Thread.sleep(100L + this.frameStart - this.frameEnd);
        }
      }
      catch (Exception e)
      {
        // An exception ends only the current frame; the loop carries on with the next one.
        e.printStackTrace();
      }
    }
  }

  /**
   * Drops the menu's image references so they can be collected. Battle load step 1 reloads the
   * skill icons because they are null afterwards.
   */
  final void releaseMenuImages()
  {
    if (this.menu.logoImage != null) {
      this.menu.logoImage = null;
    }
    if (this.menu.skillIconsY != null) {
      this.menu.skillIconsY = null;
    }
    if (this.coverImage != null) {
      this.coverImage = null;
    }
    if (this.menu.skillIconsS0 != null) {
      this.menu.skillIconsS0 = null;
    }
    if (this.menu.skillIconsS1 != null) {
      this.menu.skillIconsS1 = null;
    }
    if (this.menu.listImages != null) {
      this.menu.listImages = null;
    }
    if (this.menu.heroPortrait != null) {
      this.menu.heroPortrait = null;
    }
    if (this.menu.iconImages != null) {
      this.menu.iconImages = null;
    }
    if (this.menu.itemImages != null) {
      this.menu.itemImages = null;
    }
    if (this.menu.weaponImages != null) {
      this.menu.weaponImages = null;
    }
    if (this.menu.skillPanelImages != null) {
      this.menu.skillPanelImages = null;
    }
    if (this.menu.frameImages != null) {
      this.menu.frameImages = null;
    }
    if (this.menu.buttonImages != null) {
      this.menu.buttonImages = null;
    }
    if (this.menu.iconImages != null) {
      this.menu.iconImages = null;
    }
    if (this.menu.arrowImages != null) {
      this.menu.arrowImages = null;
    }
    if (this.menu.cursorImages != null) {
      this.menu.cursorImages = null;
    }
    if (this.menu.titleImages != null) {
      this.menu.titleImages = null;
    }
    if (this.menu.numberImages != null) {
      this.menu.numberImages = null;
    }
  }
}
