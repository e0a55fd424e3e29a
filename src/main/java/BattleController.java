/*
 * Runs one battle stage frame by frame. loadStage reads the stage's route, mission, wave, stage
 * and script tables from text resources and resets the counters, so it must run before tick,
 * because those tables are null until then. Each tick then spawns enemies from the current map's
 * wave list up to a live cap, routes key input by the static mode (0 play, 1 and 2 text or overlay
 * modes, 4 reward rolls), and moves the hero, enemies and camera. It also grants drops and mission
 * rewards and decides route changes, defeat and victory through the shared GameCanvas. The static
 * kill, death and elapsed-time counters and mode live on the class rather than on the instance,
 * and other code reads them through static accessors.
 */
import java.util.Random;

/**
 * 此类管理战斗中的敌人、掉落物品以及关卡事件，
 * 以及游戏内部的一些控制逻辑，比如输入处理和关卡阶段的衔接等等.
 */
public final class BattleController {
    /**
     * 是否暂停标志位.
     */
    boolean paused = false;

    /**
     * 关卡提示的阶段（0：未显示, 1：显示中, 2：已关闭）
     */
    short state = 0;

    /**
     * 主角血量耗尽后的计时
     */
    private int idleTimer = 0;

    /**
     * GameCanvas 的引用.
     * 以允许必要的访问当前正在进行的游戏状态.
     */
    private GameCanvas game = null;

    /**
     * 敌人数组.
     */
    BaseScene[] enemies = new BaseScene[5];

    /**
     * 掉落物品
     */
    Pickup[] pickups = new Pickup[3];

    /**
     * 游戏场景地图编号
     */
    int stageIndex = 0;

    /**
     * 游戏行走地编号
     */
    protected int mapIndex = 0;
    /**
     * Number of reward steps for the current reward area. checkStageEnd sets it to 3, 4 or 5, and
     * mode 4 rolls rewards while rewardStep is below targetStep - 1, so 3 gives two rolls and 5
     * gives four. It also picks row targetStep - 3 of rewardWeights. loadStage sets it to -1.
     */
    private int targetStep = 0;
    /**
     * Rolls already made in the current reward session. tick resets it to 0 once the session ends.
     */
    private int rewardStep = 0;
    /**
     * Counts ticks after the last reward roll. At 10 the reward session closes and mode returns to
     * 0.
     */
    int rewardDelay = 0;
    /**
     * Input and tick mode shared by every instance: 0 is normal play, 2 runs a text script, 4
     * rolls rewards, and 1 and 3 are entered from key code 1 and the stage-0 purchase step.
     */
    static int mode;
    /**
     * Row of textPanel.tileIds used by the running script. triggerEvent sets it from eventScripts
     * column 0.
     */
    private int scriptIndex;
    TextPanel textPanel;
    /**
     * Running total of gold collected from pickups in this controller. The add helpers only
     * increase it.
     */
    private int earthPoints = 0;
    int metalPoints = 0;
    int woodPoints = 0;
    int waterPoints = 0;
    private int experience = 0;

    /**
     * 所有的敌人总数量
     */
    int enemyCount = 0;

    /**
     * 已经出现敌人的数量.
     */
    int enemiesSpawned = 0;
    /**
     * Reset by loadStage. A map whose route state is 2 opens once this reaches 4.
     */
    int progressCount = 0;
    /**
     * Ticks counted since loadStage or resetFrameCounter. From 3 on, each tick tries the type-0
     * script. The stage hint fires at 4, regeneration runs on multiples of 10 and rage gain on
     * multiples of 4.
     */
    private int triggered = 0;
    /**
     * While set, the main battle step runs only on odd frame counts. Even frames advance waitTicks
     * instead, and the wait ends after 20 of them.
     */
    boolean waiting = false;
    private int waitTicks = 0;
    /**
     * Target map chosen by findNearbyIndex. selectRoute copies it into mapIndex.
     */
    int nextMapIndex = 0;
    /**
     * Side output of findNearbyIndex: column 2 of the matched route node triple.
     */
    int entryNode = 0;
    /**
     * Set by loadStage to one of two packed RGB values, chosen by whether the hero argument is 0.
     */
    int tintColor = 0;
    /**
     * Per-map tables indexed [map][section][...]. Section 0 is a header: [0] spawn or default
     * target, [1] route state (1 open), [2] area kind. Section 1 holds route node triples, section
     * 2 goes to isFreeOf, and section 3 holds wave triples of type, unused value and target. Code
     * writes route state and area kind back into it during play.
     */
    short[][][] routeData = null;
    /**
     * Four mission rows. Column 0 is the condition kind (0, 1, 2, 3, 4, 5 or 8), column 1 is the
     * threshold compared with a counter or map index, and column 4 is the reward amount. Row 0's
     * threshold is also compared with spawned enemy types.
     */
    short[][] eventTable = null;

    /**
     * 游戏阶段中事件已发生与否的情况（0：未发生, 1：已发生）.
     */
    short[] ready = null;
    short[][] waveTable = null;
    /**
     * Script rows: [0] script index, [1] map, [2] trigger type, [3] prerequisite row or -1, and
     * [4] a done flag that triggerEvent sets to 1 so each row runs once.
     */
    private short[][] eventScripts = null;
    /**
     * One row per stage, loaded from the hero's hor file. [0] of -1 suppresses the stage hint, [1]
     * selects metal, wood or water (0, 1, 2) and [2] is the amount.
     */
    private short[][] stageData = null;
    /**
     * Latch so checkStageEnd handles a cleared map's area only once. clearTriggered resets it to
     * 0.
     */
    private int endHandled = 0;
    /**
     * Two hint slots. tick only clears flagE once slot 0, the first notice and the first mission
     * message are all null.
     */
    String[] hints = new String[2];
    /**
     * Incremented once per executed battle tick and cleared by loadStage. Being a short, it wraps
     * after 32767 ticks.
     */
    static short elapsedTime = 0;
    static short killCount = 0;
    static short deathCount = 0;
    /**
     * Dash distance for the current tick, taken from computeSpeedFactor.
     */
    private float moveStep = 2.0F;
    byte[] flagBytes = {0, 0, 0, 0};
    /**
     * In mode 4, counts ticks with key code 32 held. A reward is rolled after it reaches 24, and
     * the hero starts action 15 while it is 2 or less.
     */
    int pickTimer;
    boolean routeChosen = false;
    boolean cutsceneDone = false;
    boolean endFlag = false;
    /**
     * Ticks spent next to a route node whose target header has four entries. At 10 the route can
     * be offered again after a previous choice.
     */
    private int routeWaitTicks = 0;
    private int textSteps = 0;
    private int textAdvanced = 0;
    /**
     * Frame count of the last weapon-full popup. No pickup is collected until frameCount passes it
     * by more than 100.
     */
    private int lastFullMessageTime = 0;
    /**
     * Drop weights by row, chosen by bonus / 3 capped at 9, with three columns for gold tiers 0 to
     * 2. For example, bonus 7 picks row 2 {55,10,0}: a roll of 60 passes 55, reaches 65 and yields
     * tier 1, while a roll of 70 yields -1 and no drop.
     */
    private int[][] commonDropTable = {{65, 0, 0}, {60, 5, 0}, {55, 10, 0}, {45, 20, 0}, {40, 30, 0}, {35, 35, 0},
            {30, 35, 5}, {25, 35, 10}, {10, 55, 15}, {0, 60, 30}};
    /**
     * Weights over equipment ranks 0 to 2, read the same way as commonDropTable. The rank then
     * selects a row of dropKinds.
     */
    private int[][] equipDropTable = {{16, 4, 0}, {40, 10, 0}, {38, 15, 0}, {32, 20, 0}, {26, 24, 1}, {20, 25, 3},
            {12, 28, 5}, {4, 31, 7}, {0, 33, 9}, {0, 35, 11}, {0, 44, 13}};
    /**
     * Rare weights. The first eight rows give all 100 to rank 0, so only bonus 24 and above can
     * reach ranks 1 and 2. Ranks 0 to 2 index dropKinds[3].
     */
    private int[][] rareDropTable = {{100, 0, 0}, {100, 0, 0}, {100, 0, 0}, {100, 0, 0}, {100, 0, 0}, {100, 0, 0},
            {100, 0, 0}, {100, 0, 0}, {97, 3, 0}, {94, 5, 1}, {91, 7, 2}};
    /**
     * Pickup kinds per rank. Rows 0 and 1 are indexed by roll / 20 and row 2 by roll / 34, so a
     * roll of 73 picks entry 3 in rows 0 and 1 and entry 2 in row 2. Row 3 is indexed by the rare
     * rank.
     */
    private int[][] dropKinds = {{3, 6, 9, 12, 0}, {4, 7, 10, 13, 1}, {8, 11, 2}, {13, 14, 15, 5}};
    private boolean specialDrop = false;
    private int dropBonus;
    /**
     * Scratch result shared by the two static distance tests. Each call overwrites it.
     */
    private static float lastDistSq = 0.0F;
    boolean routeHintBlocked;
    boolean victory;
    int postCount;
    boolean weaponPending;
    int portalCooldown;
    /**
     * Three rows of five category weights, for targetStep 3, 4 and 5. A roll counts up the running
     * sum, and the first column whose sum exceeds it wins.
     */
    private int[][] rewardWeights;
    int rewardFlag;
    /**
     * Category of the last reward roll, or -1. While it is -1, a reward needs the 24-tick hold
     * first.
     */
    int pickedMarker;
    /**
     * Set when the reserve in slots[0] restores the hero. Key code 32 then closes the dialog and
     * clears this once no reserve level is left.
     */
    boolean revived;
    private int hintCount;
    boolean routesOpened;
    boolean supplyPrompt;
    private int suppliesTaken;
    String[] missionMessages;
    static String[] ordinals = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Counts completed missions by index 0 to 3. grantMissionReward increments it.
     */
    private byte[] missionCounts;
    /**
     * Value matched against mission thresholds by triggerBeginEvents and checkPendingEvents. It is
     * set from outside through setCurrentEvent.
     */
    private int currentEvent;
    /**
     * Counter raised by advanceActionCount. Kind-1 missions complete when it equals their
     * threshold.
     */
    private int actionCount;
    private int campsTaken;
    private int supplyVisits;
    private int rewardVisits;
    /**
     * Raised at the victory step and consumed in the same tick to open the victory screen.
     */
    private boolean showVictory;
    private int victoryTimer;
    boolean routePrompt;
    /**
     * Live enemies counted each tick. When it is below maxAlive, a new enemy may spawn.
     */
    private int aliveCount;
    private int maxAlive;
    boolean warningPending;
    /**
     * Scratch count written by countLiveEnemies.
     */
    private int liveCount;
    int itemsFound;
    String[] questTexts;
    String[] noticeTexts;
    private String[] storyTexts;
    private String[] tipTexts;
    /**
     * Experience per charm tier. The constructor replaces these defaults, and the HP and attack
     * arrays, with rows 0 to 2 of /fu.txt.
     */
    private short[] expBonuses;
    private short[] hpBonuses;
    private short[] attackBonuses;
    /**
     * Nine names in blocks of three: experience tiers, then HP tiers, then attack tiers. collect
     * reads index tier, 3 + tier and 6 + tier.
     */
    private String[] charmNames;
    boolean flagE;
    boolean blackout;
    boolean heroGlow;
    boolean flashRequested;
    boolean showTutorial;
    boolean pickupHintVisible;
    boolean skillHintVisible;
    boolean pendingAction;

    /**
     * Stores the canvas first and then loads the bonus tables. Most per-stage state stays null
     * until loadStage.
     */
    public BattleController(GameCanvas g) {
        new Random();
        routeHintBlocked = false;
        victory = false;
        postCount = 0;
        weaponPending = false;
        portalCooldown = 0;
        // Row 1 sums to 115. With rolls below 100, its last column wins only for rolls 95 to 99,
        // while row 0 never yields categories 1 or 4.
        rewardWeights = new int[][]{{20, 0, 60, 20, 0}, {20, 5, 20, 50, 20},
                {0, 20, 10, 30, 40}};
        rewardFlag = 0;
        pickedMarker = -1;
        String[] materialNames = new String[]{"Đá", "Vàng", "Đồng đỏ", "Đá tinh chế", "Wu Jin"};
        revived = false;
        byte[][] materialChances = new byte[][]{{60,100},{35,85,100},{15,60,100}};
        String[] rareMaterialNames = new String[]{"Đồng đỏ", "Đá tinh chế", "Wu Jin"};
        hintCount = 0;
        routesOpened = false;
        supplyPrompt = false;
        missionMessages = new String[4];
        missionCounts = new byte[]{0, 0, 0, 0};
        currentEvent = 0;
        actionCount = 0;
        campsTaken = 0;
        supplyVisits = 0;
        rewardVisits = 0;
        showVictory = false;
        victoryTimer = 0;
        routePrompt = false;
        aliveCount = 0;
        maxAlive = 0;
        warningPending = false;
        liveCount = 0;
        itemsFound = 0;
        questTexts = new String[3];
        noticeTexts = new String[5];
        storyTexts = new String[3];
        tipTexts = new String[3];
        expBonuses = new short[]{100, 200, 300};
        hpBonuses = new short[]{100, 200, 300};
        attackBonuses = new short[]{5, 15, 25};
        short[] charmChances = new short[]{10, 40, 80};
        charmNames = new String[]{"Có kinh nghiệm điều hành",
                "Bùa đại kinh nghiệm", "Bùa siêu kinh ngiệm",
                "Biểu tượng của sự sống", "Bùa đại mệnh", "Bùa siêu mẹnh",
                "Bùa tấn công", "Bùa đại công", "Bùa siêu công"};
        this.game = g;
        // Reads /fu.txt as a short table. Rows 0, 1 and 2 overwrite the experience, HP and attack
        // defaults set above.
        ModelParser modelParser = new ModelParser(getClass().getResourceAsStream("/fu.txt"));
        short[][] d = modelParser.readShortTable();
        expBonuses = d[0];
        hpBonuses = d[1];
        attackBonuses = d[2];
    }

    final int getEarthPoints() {
        return earthPoints;
    }

    final int getMetalPoints() {
        return metalPoints;
    }

    final int getWoodPoints() {
        return woodPoints;
    }

    final int getWaterPoints() {
        return waterPoints;
    }

    final int getExperience() {
        return experience;
    }

    private void addEarthPoints(int amount) {
        earthPoints += amount;
    }

    private void addMetalPoints(int amount) {
        metalPoints += amount;
    }

    private void addWoodPoints(int amount) {
        woodPoints += amount;
    }

    private void addWaterPoints(int amount) {
        waterPoints += amount;
    }

    final void gainExperience(int d) {
        ++experience;
    }

    /**
     * Restarts the tick counter, which makes the type-0 script check and the stage-hint timing
     * begin again.
     */
    final void resetFrameCounter() {
        triggered = 0;
    }

    static void setMode(int i) {
        mode = i;
    }

    static int getMode() {
        return mode;
    }

    /**
     * Starts a wait of 20 skipped even-frame ticks. See waiting.
     */
    final void beginWait() {
        waiting = true;
        waitTicks = 0;
    }

    /**
     * Header entry 0 of the current map. spawnEnemy also uses it as the target when a wave entry's
     * target is -1.
     */
    final int getSpawnTile() {
        return routeData[mapIndex][0][0];
    }

    final void setStageIndex(int index) {
        stageIndex = index;
    }

    /**
     * Commits the map chosen by findNearbyIndex. Callers should follow it with the per-map work,
     * such as computeSpawnTotal.
     */
    final void selectRoute() {
        mapIndex = nextMapIndex;
    }

    final int getRouteIndex() {
        return mapIndex;
    }

    final int getStageIndex() {
        return stageIndex;
    }

    /**
     * Loads every table for the hero's kind and the given stage, then resets the per-stage
     * counters. mapIndex is set to 0 before computeSpawnTotal and updateSaveFlag, because both
     * read routeData[mapIndex]. hero only chooses the tint, while resource names use
     * game.hero.kind.
     */
    final void loadStage(int hero, int stage) {
        if (0 == hero) {
            tintColor = 16646122;
        } else {
            tintColor = 13220787;
        }
        stageIndex = stage;
        // Resource names join hero kind and stage. A specialMode other than 0 loads the shared -1
        // variant of the waves and scripts.
        routeData = new ModelParser(getClass().getResourceAsStream("/2/mp_" + game.hero.kind + stageIndex + ".txt")).readShortCube();
        eventTable = new ModelParser(getClass().getResourceAsStream("/3/rw_" + game.hero.kind + stageIndex + ".txt")).readShortTable();
        if (GameCanvas.specialMode == 0) {
            waveTable = new ModelParser(getClass().getResourceAsStream("/2/m0_" + game.hero.kind + stageIndex + ".txt")).readShortTable();
        } else {
            waveTable = new ModelParser(getClass().getResourceAsStream("/2/m0_" + game.hero.kind + -1 + ".txt")).readShortTable();
        }
        stageData = new ModelParser(getClass().getResourceAsStream("/hor_" + game.hero.kind + ".txt")).readShortTable();
        if (GameCanvas.specialMode == 0) {
            eventScripts = new ModelParser(getClass().getResourceAsStream("/4/e" + game.hero.kind + "_" + stageIndex + ".txt")).readShortTable();
        } else {
            eventScripts = new ModelParser(getClass().getResourceAsStream("/4/e" + game.hero.kind + "_" + -1 + ".txt")).readShortTable();
        }
        // A fresh array clears the done flags of all four missions.
        ready = new short[4];
        showVictory = false;
        targetStep = -1;
        enemiesSpawned = 0;
        progressCount = 0;
        mapIndex = 0;
        currentEvent = 0;
        actionCount = 0;
        campsTaken = 0;
        supplyVisits = 0;
        rewardVisits = 0;
        victoryTimer = 0;
        // Must follow the mapIndex reset so the enemy total comes from map 0's wave list.
        computeSpawnTotal();

        killCount = 0;
        deathCount = 0;

        waiting = false;
        waitTicks = 0;
        elapsedTime = 0;
        // Clears pickups and all message slots and resets the hero trail.
        resetState();
        triggered = 0;
        updateSaveFlag();
    }

    /**
     * Decides weaponPending for the current map. Area kinds 0, 1 and 2 require a hero item whose
     * stats[1] is 4 and stats[0] is 10, 20 or 30 respectively. When no such item is held, a saved
     * purchase flag can still clear the requirement. Any other area kind leaves weaponPending
     * false.
     */
    final void updateSaveFlag() {
        if ((routeData[mapIndex][0][2] == 0) || (routeData[mapIndex][0][2] == 1)
                || (routeData[mapIndex][0][2] == 2)) {
            // Example: area 1 is satisfied by any item with stats {20, 4, ...}. Empty inventory
            // slots are skipped.
            short weaponArea = routeData[mapIndex][0][2];
            boolean weaponMissing = true;
            for (int j = 0; j < game.hero.items.length; j++) {
                if (null == game.hero.items[j]) {
                    continue;
                }
                if (weaponArea == 0) {
                    if ((game.hero.items[j].stats[1] == 4)
                            && (game.hero.items[j].stats[0] == 10)) {
                        weaponMissing = false;
                        break;
                    }
                } else if (weaponArea == 1) {
                    if ((game.hero.items[j].stats[1] == 4)
                            && (game.hero.items[j].stats[0] == 20)) {
                        weaponMissing = false;
                        break;
                    }
                } else if (weaponArea == 2) {
                    if ((game.hero.items[j].stats[1] == 4)
                            && (game.hero.items[j].stats[0] == 30)) {
                        weaponMissing = false;
                        break;
                    }
                }
            }
            if (weaponMissing) {
                weaponPending = true;
                // Called with the purchase flag array and the save key before the flags are tested
                // below.
                SaveManager.readArray(game.purchaseScreen.purchaseFlags, "saveWqData");
                // Hero kind 1 checks flags 0 to 2, and every other kind checks flags 3 to 5. For
                // example, a kind 2 hero in area 2 is cleared by purchaseFlags[5] == 1.
                if (game.hero.kind == 1) {
                    if (((routeData[mapIndex][0][2] == 0) && (game.purchaseScreen.purchaseFlags[0] == 1))
                            || ((routeData[mapIndex][0][2] == 1) && (game.purchaseScreen.purchaseFlags[1] == 1))
                            || ((routeData[mapIndex][0][2] == 2) && (game.purchaseScreen.purchaseFlags[2] == 1))) {
                        weaponPending = false;
                    }
                } else {
                    if (((routeData[mapIndex][0][2] == 0) && (game.purchaseScreen.purchaseFlags[3] == 1))
                            || ((routeData[mapIndex][0][2] == 1) && (game.purchaseScreen.purchaseFlags[4] == 1))
                            || ((routeData[mapIndex][0][2] == 2) && (game.purchaseScreen.purchaseFlags[5] == 1))) {
                        weaponPending = false;
                    }
                }
            } else {
                weaponPending = false;
            }
        } else {
            weaponPending = false;
        }
    }

    static void addKill() {
        killCount++;
    }

    static int getKillCount() {
        return killCount;
    }

    static void incrementDeathCount() {
        deathCount++;
    }

    static int getDeathCount() {
        return deathCount;
    }

    static int getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Wave entries are triples, so a section-3 list of 15 shorts means 5 enemies for the current
     * map.
     */
    final void computeSpawnTotal() {
        enemyCount = routeData[mapIndex][3].length / 3;
    }

    /**
     * Dash speed for action 21. It stays at 2 until 10 frames before the action's last frame E,
     * then drops by 0.4 per frame. At E - 6, the last frame callers move on, it is -(4) * 0.4 + 2
     * = 0.4.
     */
    private float computeSpeedFactor() {
        if (game.hero.frame < game.hero.frameTable[21][1]-10) {
            return 2;
        }
        return -(game.hero.frame - game.hero.frameTable[21][1]+10) * 0.4f + 2;
    }

    /**
     * Maps keys to actions according to mode. Game states 99 and 14 discard all input. Any
     * exception inside is printed, and the rest of that tick's input is skipped.
     */
    private void handleInput() {
        if ((GameCanvas.gameState == 99)
                || (GameCanvas.gameState == 14)) {
            KeyState.reset();
            return;
        }
        try {
            if (0 == mode) {
                if (!paused && state != 1) {

                    // Key code 32 first closes dialogs of modes 11 and 12, then resolves a pending
                    // supply or route prompt. Otherwise it drives the attack chain: idle or
                    // walking starts action 15, and during 15 or 16 the next steps are queued
                    // through pendingEffectA and pendingEffectB.
                    if (KeyState.isDown(32)) {
                        try {
                            if (game.menu.dialog != null) {
                                if (game.menu.dialog.mode == 11) {
                                    game.hero.active = false;
                                    game.menu.dialog = null;
                                }
                            }
                            if (game.menu.dialog != null) {
                                if (game.menu.dialog.mode == 12) {
                                    game.hero.collected[game.menu.selectedItem] = 1;
                                    game.hero.flag = false;
                                    game.menu.dialog = null;

                                }
                            }

                            // The supply prompt is only answered while no weapon requirement is
                            // pending. Choice 0 restores full HP and sets skipFlag, which later
                            // lets checkStageEnd invalidate the supply area.
                            if (supplyPrompt
                                    && (game.menu.dialog != null)
                                    && (game.menu.dialog.mode == 0) && !weaponPending) {
                                if (game.menu.dialog.selection == 0) {
                                    suppliesTaken++;
                                    hints[0] = "Chiếm trai lương thực,có thể hồi phục Hp";
                                    game.hero.hp = game.hero.maxHp;
                                    flagE = true;
                                    game.menu.skipFlag = true;
                                }
                                supplyVisits++;
                                supplyPrompt = false;
                                game.menu.dialog = null;
                            } else if (((routePrompt) && (game.menu.dialog != null))
                                    && (game.menu.dialog.mode == 0)) {
                                if (game.menu.dialog.selection == 0) {
                                    // The area is cleared through invalidateRoute unless it is
                                    // already -1, or it is a supply area whose supplies were not
                                    // taken.
                                    if (((mapIndex != -1) && (-1 != routeData[mapIndex][0][2]) && (routeData[mapIndex][0][2] != 7))
                                            || ((routeData[mapIndex][0][2] == 7) && game.menu.skipFlag)) {
                                        invalidateRoute();
                                    }
                                    GameCanvas.setGameState(14);
                                    if (mapIndex != -1) {
                                        // findNearbyIndex also sets entryNode. It returns -1 when
                                        // the hero is more than 9 units from every node.
                                        nextMapIndex = findNearbyIndex(routeData[mapIndex][1]);
                                    }
                                }
                                // Answering either choice ends the prompt. routeChosen with
                                // routeWaitTicks at 0 keeps tick from offering the same route
                                // again until 10 waiting ticks pass.
                                routeChosen = true;
                                routePrompt = false;
                                game.menu.dialog = null;
                                routesOpened = false;
                                supplyPrompt = false;
                                routeWaitTicks = 0;
                                routeHintBlocked = false;
                                game.menu.dialog = null;
                            } else if ((game.hero.action == 0)
                                    || (game.hero.action == 1)) {
                                // Codes 15, 16 and 17 form the attack chain. A 16 is queued only
                                // while no effect A is pending, and otherwise 17 is queued.
                                game.hero.setAction((short) 15);
                            } else if (game.hero.action == 15) {
                                if (game.hero.pendingEffectA == 0) {
                                    game.hero.pendingEffectA = 16;
                                } else {
                                    game.hero.pendingEffectB = 17;
                                }
                            } else if (game.hero.action == 16) {
                                game.hero.pendingEffectB = 17;
                            }
                            // After a revival the prompt is closed, and revived stays set while
                            // reserve levels remain in slots[0].
                            if (revived && (game.menu.dialog != null)) {
                                game.menu.dialog = null;
                                if (game.hero.slots[0].level < 1) {
                                    revived = false;
                                }
                            }
                            if ((game.menu.dialog != null)
                                    && (game.menu.dialog.mode == 7)) {
                                game.menu.dialog = null;
                            }
                            // With a menu flag set and a weapon still required, the whole menu is
                            // cleared. Otherwise only the current dialog is dropped.
                            if (game.menu.flagSet && weaponPending) {
                                game.menu.clearAll();
                                game.menu.clearMap();
                            } else {
                                game.menu.dialog = null;
                            }
                            if (warningPending && (game.menu.dialog != null)) {
                                game.menu.dialog = null;
                                endFlag = true;
                                warningPending = false;
                            }
                            // A supply area never leaves supplyPrompt set after key code 32 is
                            // pressed.
                            if ((supplyPrompt == true)
                                    && (routeData[mapIndex][0][2] == 7)) {
                                supplyPrompt = false;
                            }
                            // The route prompt is dropped when the nearby node leads to a map
                            // whose header has four entries. tick handles that case itself.
                            if (routePrompt
                                    && (findNearbyIndex(routeData[mapIndex][1]) != -1)
                                    && (routeData[findNearbyIndex(routeData[mapIndex][1])][0].length == 4)) {
                                routePrompt = false;
                            }
                            // Clearing the keys keeps one press from firing again on the next
                            // tick.
                            KeyState.reset();
                        } catch (Exception e) {
                        }
                        if (game.menu.dialog != null) {

                        }
                    } else if (!supplyPrompt && !routePrompt
                            && (KeyState.isPressed(4) || KeyState.isHeld(4))) {
                        // Key code 4 walks in direction -1. The hero is re-aimed only when idle or
                        // when walking in another direction, so holding the key does not restart
                        // the walk.
                        if ((game.hero.action == 0)
                                || ((1 == game.hero.action) && (-1 != game.hero.direction))) {
                            game.hero.setDirection(-1);
                            game.hero.setAction((short) 1);
                        }
                        // Only hero kind 1 moves during dash action 21. Movement stops 5 frames
                        // before the action ends.
                        if ((game.hero.action == 21) && (game.hero.kind == 1)) {
                            if (game.hero.frame < game.hero.frameTable[21][1] - 5) {
                                moveStep = computeSpeedFactor();
                                // Direction -1 lowers z (matrix[11]). The step is undone if it
                                // leaves the box of z -95 to -5 and x -45 to 45, or if it overlaps
                                // an enemy.
                                game.hero.matrix[11] -= moveStep;
                                if ((game.hero.matrix[11] < -95)
                                        || (game.hero.matrix[11] > -5)
                                        || (game.hero.matrix[3] < -45)
                                        || (game.hero.matrix[3] > 45)
                                        || (!game.hero.isClearOfAll(
                                                game.hero, enemies))) {
                                    game.hero.matrix[11] += moveStep;
                                }
                                // Enemies in action 2 or 9 are pushed by the same step. Each push
                                // is undone on its own if it leaves the box or overlaps the hero.
                                for (int i = 0; i < enemies.length; i++) {
                                    if ((enemies[i] != null)
                                            && ((enemies[i].action == 2) || (enemies[i].action == 9))) {
                                        enemies[i].matrix[11] -= moveStep;
                                        if ((enemies[i].matrix[11] < -95)
                                                || (enemies[i].matrix[11] > -5)
                                                || (enemies[i].matrix[3] < -45)
                                                || (enemies[i].matrix[3] > 45)
                                                || (!enemies[i]
                                                .isClearOf(game.hero))) {
                                            enemies[i].matrix[11] += moveStep;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (KeyState.isPressed(16) || KeyState.isHeld(16)) {
                        // During a prompt, key code 16 selects choice 0 and key code 64 selects
                        // choice 1. Otherwise they walk in directions -3 (x down) and -4 (x up).
                        if ((supplyPrompt || routePrompt) && (game.menu.dialog != null)) {
                            game.menu.dialog.selection = 0;
                        } else {
                            if ((game.hero.action == 0)
                                    || ((1 == game.hero.action) && (-3 != game.hero.direction))) {
                                game.hero.setDirection(-3);
                                game.hero.setAction((short) 1);
                            }
                            if ((game.hero.action == 21) && (game.hero.kind == 1)) {
                                if (game.hero.frame < game.hero.frameTable[21][1] - 5) {
                                    moveStep = computeSpeedFactor();
                                    game.hero.matrix[3] -= moveStep;
                                    if ((game.hero.matrix[11] < -95)
                                            || (game.hero.matrix[11] > -5)
                                            || (game.hero.matrix[3] < -45)
                                            || (game.hero.matrix[3] > 45)
                                            || (!game.hero.isClearOfAll(
                                                    game.hero, enemies))) {
                                        game.hero.matrix[3] += moveStep;
                                    }
                                    for (int i = 0; i < enemies.length; i++) {
                                        if ((enemies[i] != null)
                                                && ((enemies[i].action == 2) || (enemies[i].action == 9))) {
                                            enemies[i].matrix[3] -= moveStep;
                                            if ((enemies[i].matrix[11] < -95)
                                                    || (enemies[i].matrix[11] > -5)
                                                    || (enemies[i].matrix[3] < -45)
                                                    || (enemies[i].matrix[3] > 45)
                                                    || (!enemies[i]
                                                    .isClearOf(game.hero))) {
                                                enemies[i].matrix[3] += moveStep;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (KeyState.isPressed(64) || KeyState.isHeld(64)) {
                        // Mirror of the key code 16 branch with the sign of the x step reversed.
                        // Both the hero and the pushed enemies move toward larger x.
                        if ((supplyPrompt || routePrompt) && (game.menu.dialog != null)) {
                            game.menu.dialog.selection = 1;
                        } else {
                            if ((game.hero.action == 0)
                                    || ((1 == game.hero.action) && (-4 != game.hero.direction))) {
                                game.hero.setDirection(-4);
                                game.hero.setAction((short) 1);
                            }
                            if ((game.hero.action == 21) && (game.hero.kind == 1)) {
                                if (game.hero.frame < game.hero.frameTable[21][1] - 5) {
                                    moveStep = computeSpeedFactor();
                                    game.hero.matrix[3] += moveStep;
                                    if ((game.hero.matrix[11] < -95)
                                            || (game.hero.matrix[11] > -5)
                                            || (game.hero.matrix[3] < -45)
                                            || (game.hero.matrix[3] > 45)
                                            || (!game.hero.isClearOfAll(
                                                    game.hero, enemies))) {
                                        game.hero.matrix[3] -= moveStep;
                                    }
                                    for (int i = 0; i < enemies.length; i++) {
                                        if ((enemies[i] != null)
                                                && ((enemies[i].action == 2) || (enemies[i].action == 9))) {
                                            enemies[i].matrix[3] += moveStep;

                                            if ((enemies[i].matrix[11] < -95)
                                                    || (enemies[i].matrix[11] > -5)
                                                    || (enemies[i].matrix[3] < -45)
                                                    || (enemies[i].matrix[3] > 45)
                                                    || (!enemies[i]
                                                    .isClearOf(game.hero))) {
                                                enemies[i].matrix[3] -= moveStep;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (!supplyPrompt && !routePrompt
                            && (KeyState.isPressed(256) || KeyState.isHeld(256))) {
                        if ((game.hero.action == 0)
                                || ((1 == game.hero.action) && (-2 != game.hero.direction))) {
                            game.hero.setDirection(-2);
                            game.hero.setAction((short) 1);
                        }
                        if ((game.hero.action == 21) && (game.hero.kind == 1)) {
                            if (game.hero.frame < game.hero.frameTable[21][1] - 5) {
                                moveStep = computeSpeedFactor();
                                game.hero.matrix[11] += moveStep;

                                if ((game.hero.matrix[11] < -95)
                                        || (game.hero.matrix[11] > -5)
                                        || (game.hero.matrix[3] < -45)
                                        || (game.hero.matrix[3] > 45)
                                        || (!game.hero.isClearOfAll(
                                                game.hero, enemies))) {
                                    game.hero.matrix[11] -= moveStep;
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if ((enemies[i] != null)
                                            && ((enemies[i].action == 2) || (enemies[i].action == 9))) {
                                        enemies[i].matrix[11] += moveStep;
                                        if ((enemies[i].matrix[11] < -95)
                                                || (enemies[i].matrix[11] > -5)
                                                || (enemies[i].matrix[3] < -45)
                                                || (enemies[i].matrix[3] > 45)
                                                || (!enemies[i]
                                                .isClearOf(game.hero))) {
                                            enemies[i].matrix[11] -= moveStep;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (!supplyPrompt && !routePrompt && KeyState.isDown(128)) {
                        // Key code 128 starts a skill from states 0, 1 or 2 when isIdle allows it.
                        // Types 2 and 3 use action 20 and the others use 22. state is then loaded
                        // with maxLimit, and tick counts it down by one per tick.
                        if (((game.hero.action == 0)
                                || (game.hero.action == 1) || (game.hero.action == 2))
                                && game.hero.isIdle()) {
                            if ((2 != game.hero.type)
                                    && (3 != game.hero.type)) {
                                game.hero.setAction((short) 22);
                            } else {
                                game.hero.setAction((short) 20);
                            }

                            // Setting state to maxLimit here starts the countdown that tick
                            // decreases while it is positive.
                            game.hero.state = game.hero.maxLimit;
                        } else if (((game.hero.action == 0)
                                || (game.hero.action == 1)
                                || (game.hero.action == 2) || (game.hero.action == 13))
                                && !game.hero.isIdle()) {
                            // A refused skill shows hint type 2, but only when no hint is
                            // currently showing.
                            if (0 == game.hintType) {
                                game.hintType = 2;
                                game.hintTimer = game.hintDuration;
                            }
                        }
                        KeyState.reset();
                    } else if (!supplyPrompt && !routePrompt && KeyState.isDown(512)) {
                        // Key code 512 starts dash action 21 only if tryConsumeEnergy succeeds,
                        // and marks the camera as moved so tick recomputes its offset during the
                        // dash. A failed attempt shows hint type 3.
                        if (((game.hero.action == 0)
                                || (game.hero.action == 1) || (game.hero.action == 2)
                                || (game.hero.action == 13))
                                && game.hero.tryConsumeEnergy()) {
                            game.hero.setAction((short) 21);

                            game.scene.camera.markMoved(true);
                        } else if (((game.hero.action == 0)
                                || (game.hero.action == 1)
                                || (game.hero.action == 2) || (game.hero.action == 13))
                                && !game.hero.tryConsumeEnergy()) {
                            if (0 == game.hintType) {
                                game.hintType = 3;
                                game.hintTimer = game.hintDuration;
                            }
                        }
                        KeyState.reset();
                    } else if (!supplyPrompt && !routePrompt && KeyState.isDown(8)) {
                        if ((game.hero.action == 0)
                                || (game.hero.action == 1)) {
                            game.hero.setAction((short) 5);
                        }
                    } else if (!supplyPrompt && KeyState.isDown(1)) {
                        if (game.menu.dialog != null) {
                            game.menu.dialog = null;
                        }
                        mode = 1;

                        KeyState.reset();

                    } else if (!supplyPrompt && !routePrompt && KeyState.isDown(1024)) {
                        game.menu.clearAll();
                        game.menu.resetAll();
                        game.menu.pauseMenu = false;

                        if (mode != 3) {
                            game.setNextState(15);
                            game.menu.pauseMenu = false;
                            game.menu.openScreen("xt");
                        }
                        KeyState.reset();
                    } else if (!supplyPrompt && !routePrompt && KeyState.isDown(2048)) {
                        game.menu.dialog = null;
                        if (mode != 3) {
                            // The current game state is saved first so the wjsx screen opened in
                            // state 42 can return to it.
                            game.menu.returnState = GameCanvas.gameState;
                            game.setNextState(42);
                            game.menu.openScreen("wjsx");
                        }
                        KeyState.reset();
                    }
                } else if (paused) {
                    if (KeyState.isDown(32) || KeyState.isDown(1024)) {
                        paused = false;
                        game.menu.dialog = null;

                    }
                } else if (1 == state) {
                    if (KeyState.isDown(32) || KeyState.isDown(1024)) {
                        state = 2;
                        game.menu.dialog = null;
                    }
                }
            } else if (1 == mode) {
                if (KeyState.isDown(1)) {
                    game.resetFlash();
                    mode = 0;

                    KeyState.reset();
                }
            } else if (2 == mode) {
                if (KeyState.isDown(32) || KeyState.isDown(1024)) {
                    // Example: a script of 12 shorts has 4 lines, so a press on line index 3 or
                    // later ends it.
                    if (textPanel.currentIndex >= textPanel.tileIds[scriptIndex].length / 3 - 1) {
                        game.resetFlash();
                        mode = 0;

                    } else {
                        if (textPanel.tileIds[scriptIndex][textPanel.currentIndex * 3 + 2] == 1) {
                            if (textPanel.textBox.finished) {
                                textSteps++;
                                textAdvanced++;
                                textPanel.currentIndex++;
                                textPanel.showText(textPanel.tileIds[scriptIndex][textPanel.currentIndex * 3 + 1]);
                                // A text id of -1 also ends the script. If the main mission is
                                // done and its message has cleared, cutsceneDone is set, which
                                // stops tick from setting victory.
                                if (-1 == textPanel.tileIds[scriptIndex][textPanel.currentIndex * 3 + 1]) {
                                    if (1 == ready[0] && null == missionMessages[0]) {
                                        cutsceneDone = true;
                                    }
                                    game.resetFlash();
                                    mode = 0;
                                }
                            } else {
                                // Finishing a partly shown line counts double in textSteps, but
                                // textAdvanced is only raised when a new line is shown.
                                textSteps += 2;
                                game.resetFlash();
                                textPanel.textBox.advance();
                            }
                        } else {
                            game.resetFlash();
                            mode = 0;
                        }
                    }
                    KeyState.reset();
                }
            } else if (mode == 4) {
                // Rewards need key code 32 held. The first roll waits until pickTimer reaches 24.
                // Once pickedMarker is set, each further held tick rolls at once, until tick
                // clears the marker while isFireDown(32) holds.
                if (KeyState.wasHeld(32)) {
                    if ((pickTimer < 24) && (pickedMarker == -1)) {
                        pickTimer++;
                    } else {
                        game.hero.currentStep = -1;
                        if (rewardStep < targetStep - 1) {

                            // Example with targetStep 3 and row {20,0,60,20,0}: a roll of 15 gives
                            // category 0 (slot 9), 50 gives category 2 (metal) and 85 gives
                            // category 3 (wood). A roll at or above the row's sum leaves
                            // categoryIndex at -1, so no reward is given but the step still
                            // counts.
                            int rand = GameUtils.randomInt(100);
                            int categoryIndex = -1;
                            int cumulative = 0;
                            for (int i = 0; i < rewardWeights[targetStep - 3].length; i++) {
                                cumulative += rewardWeights[targetStep - 3][i];
                                if (rand < cumulative) {
                                    categoryIndex = i;
                                    pickedMarker = categoryIndex;
                                    break;
                                }
                            }

                            switch (categoryIndex) {
                                case 0:
                                    // Categories 0 and 1 raise slots 9 and 8 and copy the new
                                    // level into entries 105 and 106 of the save array for the
                                    // hero's kind.
                                    game.hero.slots[9].level += 1;
                                    if (game.hero.kind == 1) {
                                        game.saveManager.zhaoyunData[105] = game.hero.slots[9].level;
                                    } else {
                                        game.saveManager.zhugeData[105] = game.hero.slots[9].level;
                                    }
                                    break;
                                case 1:
                                    game.hero.slots[8].level += 1;
                                    if (game.hero.kind == 1) {
                                        game.saveManager.zhaoyunData[106] = game.hero.slots[8].level;
                                    } else {
                                        game.saveManager.zhugeData[106] = game.hero.slots[8].level;
                                    }
                                    break;
                                // Categories 2, 3 and 4 each add one to a saved value, a slot
                                // level (5, 6, 7) and the matching point total.
                                case 2:
                                    game.savedValue1 += 1;
                                    game.hero.slots[5].level += 1;
                                    addMetalPoints(1);
                                    break;
                                case 3:
                                    game.savedValue2 += 1;
                                    game.hero.slots[6].level += 1;
                                    addWoodPoints(1);
                                    break;
                                case 4:
                                    game.savedValue3 += 1;
                                    game.hero.slots[7].level += 1;
                                    addWaterPoints(1);
                                    break;
                                default:
                                    break;
                            }

                            rewardStep++;
                            rewardDelay = 0;
                        }
                        // Each roll restarts the hold count, so the 24-tick wait applies again
                        // whenever pickedMarker is back at -1.
                        pickTimer = 0;
                    }
                    // The hero swings (action 15) at the start of each hold cycle while idle or
                    // walking.
                    if (((game.hero.action == 0) || (game.hero.action == 1))
                            && (pickTimer <= 2)) {
                        game.hero.setAction((short) 15);
                    }
                }
            }
            // An entry of -50 marks an unused slot. A pending release is applied once, then
            // the slot is cleared.
            for (int i = 0; i < KeyState.pendingReleases.length; i++) {
                if (KeyState.pendingReleases[i] != -50) {
                    KeyState.release(KeyState.pendingReleases[i]);
                    KeyState.pendingReleases[i] = -50;

                    // Each applied release also ends a walk in states 50 and 125, so letting go of
                    // a direction key stops action 1.
                    stopWalking();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the hero to action 0 only from walking, and only in game states 50 or 125.
     */
    private void stopWalking() {
        if (((GameCanvas.gameState == 50) || (GameCanvas.gameState == 125))
                && (game.hero.action == 1)) {
            game.hero.setAction((short) 0);
        }
    }

    /**
     * 按权重表随机选出 0~2 的档位.
     * @param table 每行三个权重的表
     * @param weight 决定所用行的数值（每 3 点一行，最多第 9 行）
     * @return 选中的档位，未命中返回 -1
     */
    private static int pickWeightedIndex(int[][] table, int weight) {
        int idx = weight / 3;
        if (idx > 9) {
            idx = 9;
        }
        // The roll is compared against a running sum with >=, so a roll of 0 always returns column
        // 0, even when that column's weight is 0.
        int r = GameUtils.randomInt(100);
        int s = 0;
        // Example with bonus 20, which picks row 6 {30,35,5} of commonDropTable: a roll of 30
        // gives 0, 64 gives 1, 69 gives 2 and 80 gives -1.
        for (int k = 0; k < 3; k++) {
            s += table[idx][k];
            if (s >= r) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Chooses what a defeated unit drops and places it in the first free of three pickup slots, 4
     * units above the given point. Certain unit types instead give a one-time equipment drop
     * tracked by save entries 101 to 103 for the hero's kind. All other drops follow the unit's
     * category and bonus through the weight tables.
     */
    final void spawnPickup(float x, float y, float z, BaseScene sourceUnit) {
        // Category 0 is gold, 1 is charm or equipment and 2 is rare. Any other value drops
        // nothing.
        int category = sourceUnit.pickType(sourceUnit.rollSeed);
        // For hero kind 1, types 46, 48 and 67 are special while any of the three save entries is
        // not 1. Other hero kinds use types 61, 65 and 73 under the same test.
        if (game.hero.kind == 1) {
            if ((game.saveManager.zhaoyunData[101] != 1)
                    || (game.saveManager.zhaoyunData[102] != 1)
                    || (game.saveManager.zhaoyunData[103] != 1)) {
                if ((sourceUnit.type != 48) && (sourceUnit.type != 46) && (sourceUnit.type != 67)) {
                    specialDrop = false;
                } else {
                    specialDrop = true;
                }
            } else {
                specialDrop = false;
            }
        } else if (((game.saveManager.zhugeData[101] != 1)
                || (game.saveManager.zhugeData[102] != 1)
                || (game.saveManager.zhugeData[103] != 1))
                && ((sourceUnit.type == 61)
                || (sourceUnit.type == 65)
                || (sourceUnit.type == 73))) {
            specialDrop = true;
        } else {
            specialDrop = false;
        }
        int pickKind = -1;
        // A special drop yields kind 12 or 13 only while its save entry is still 0. Otherwise
        // pickKind stays -1 and nothing drops.
        if (specialDrop) {
            if (game.hero.kind == 1) {
                switch (sourceUnit.type) {
                    case 46:
                        if (game.saveManager.zhaoyunData[102] == 0) {
                            pickKind = 13;
                        }
                        break;
                    case 48:
                        if (game.saveManager.zhaoyunData[101] == 0) {
                            pickKind = 12;
                        } else if (game.saveManager.zhaoyunData[102] == 0) {
                            pickKind = 13;
                        }
                        break;
                    case 67:
                        if (game.saveManager.zhaoyunData[103] == 0) {
                            pickKind = 13;
                        }
                        break;
                    default:
                        break;
                }
            } else if (!game.menu.questDone) {
                switch (sourceUnit.type) {
                    case 61:
                        if (game.saveManager.zhugeData[101] == 0) {
                            pickKind = 12;
                        } else if (game.saveManager.zhugeData[102] == 0) {
                            pickKind = 13;
                        } else if (game.saveManager.zhugeData[103] == 0) {
                            pickKind = 13;
                        }
                        break;
                    case 65:
                        if (game.saveManager.zhugeData[102] == 0) {
                            pickKind = 13;
                        } else if (game.saveManager.zhugeData[103] == 0) {
                            pickKind = 13;
                        }
                        break;
                    case 73:
                        if (game.saveManager.zhugeData[103] == 0) {
                            pickKind = 13;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (category) {
                case 0:
                    // Gold tier 0 to 2 becomes pickup kind 0 to 2 directly, and -1 means no drop.
                    pickKind = pickWeightedIndex(commonDropTable, sourceUnit.bonus);
                    break;
                case 1:
                    int rank = pickWeightedIndex(equipDropTable, sourceUnit.bonus);
                    if (-1 != rank) {
                        int roll = GameUtils.randomInt(100);
                        switch (rank) {
                            case 0:
                                // A roll from 0 to 99 divided by 20 gives 0 to 4, matching the
                                // five entries of rows 0 and 1. Dividing by 34 gives 0 to 2 for
                                // row 2.
                                pickKind = dropKinds[0][roll / 20];
                                break;
                            case 1:
                                pickKind = dropKinds[1][roll / 20];
                                break;
                            case 2:
                                pickKind = dropKinds[2][(roll / 34)];
                                break;
                            default:
                                pickKind = -1;
                        }
                    }
                    break;
                case 2:
                    // Rare drops start at stage index 2. Stages 0 and 1 always give nothing here.
                    if (stageIndex <= 1) {
                        pickKind = -1;
                        break;
                    }
                    int rareRank = pickWeightedIndex(rareDropTable, sourceUnit.bonus);
                    if ((-1 != rareRank) && !game.menu.questDone) {
                        pickKind = dropKinds[3][rareRank];
                    } else {
                        pickKind = -1;
                    }
                    break;
                default:
                    pickKind = -1;
                    break;
            }
        }
        // Special drops raise their save entry so each one happens once, and they pass dropBonus
        // (4 or 6) to the Pickup as its bonus. collect later uses that bonus as the first argument
        // of Equipment.create.
        if (-1 != pickKind) {
            if (specialDrop) {
                if (game.hero.kind == 1) {
                    switch (sourceUnit.type) {
                        case 46:
                            if (game.saveManager.zhaoyunData[102] == 0) {
                                dropBonus = 4;
                                Equipment.create(4, 2, 1);
                                game.saveManager.zhaoyunData[102]++;
                            }
                            break;
                        case 48:
                            if (game.saveManager.zhaoyunData[101] == 0) {
                                dropBonus = 4;
                                Equipment.create(4, 1, 1);
                                game.saveManager.zhaoyunData[101]++;
                            }
                            break;
                        case 67:
                            if (game.saveManager.zhaoyunData[103] == 0) {
                                dropBonus = 6;
                                Equipment.create(6, 2, 1);
                                game.saveManager.zhaoyunData[103]++;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (sourceUnit.type) {
                        case 61:
                            if (game.saveManager.zhugeData[101] == 0) {
                                dropBonus = 4;
                                Equipment.create(4, 1, 0);
                                game.saveManager.zhugeData[101]++;
                            }
                            break;
                        case 65:
                            if (game.saveManager.zhugeData[102] == 0) {
                                dropBonus = 4;
                                Equipment.create(4, 2, 0);
                                game.saveManager.zhugeData[102]++;
                            }
                            break;
                        case 73:
                            if (game.saveManager.zhugeData[103] == 0) {
                                dropBonus = 6;
                                Equipment.create(6, 2, 0);
                                game.saveManager.zhugeData[103]++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // When all three slots are taken, the drop is not placed.
                int slot = 0;
                while (slot < 3) {
                    if (null == pickups[slot]) {
                        pickups[slot] = new Pickup(x, y + 4, z, pickKind, dropBonus);
                        break;
                    }
                    slot++;
                }

            } else {
                // Normal drops carry the unit's own bonus.
                dropBonus = -1;
                int slot = 0;
                while (slot < 3) {
                    if (null == pickups[slot]) {
                        pickups[slot] = new Pickup(x, y + 4, z, pickKind, sourceUnit.bonus);
                        break;
                    }
                    slot++;
                }
            }
        }
    }

    /**
     * Compares the squared distance with radius as given, so callers must pass a squared radius.
     * For example, points 3 and 4 apart give 25, which counts as inside for radius 25 (the test is
     * <=).
     */
    static boolean isWithinRadius(float x1, float y1, float x2, float y2, float radius) {
        lastDistSq = ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        return (lastDistSq <= radius);
    }

    /**
     * Projects unit A along its direction entries [2] and [10] by dt, then tests the squared
     * distance to B's current x and z strictly against rangeSq.
     */
    static boolean isNearPredicted(float[] unitA, float[] unitB, float dt,
                                   float rangeSq) {
        float x = unitA[3] + unitA[2] * dt;
        float z = unitA[11] + unitA[10] * dt;
        lastDistSq = ((x - unitB[3]) * (x - unitB[3]) + (z - unitB[11]) * (z - unitB[11]));
        return (lastDistSq < rangeSq);
    }

    /**
     * Returns whether the current map's route state is 1 (open). The route-open hint is posted
     * once per opening, and never after the quest is done or while the hint is blocked.
     */
    final boolean tryOpenRoutes() {
        if (routeData[mapIndex][0][1] == 1) {
            if (!routesOpened && !routeHintBlocked && !game.menu.questDone) {
                hints[0] = "Các tuyến đường đã được mở ra.";
                hintCount++;
                routesOpened = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Ticks the cooldown of every occupied enemy slot.
     */
    private void updateEnemies() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (null != enemies[i]) {
                    enemies[i].tickCooldown();
                }
            }
        }
    }

    /**
     * Clears per-stage pickups and all message slots, then gives the hero a new 40-float trail
     * with 8 timestamps (40 / 5).
     */
    final void resetState() {
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = null;
        }
        for (int i = 0; i < hints.length; i++) {
            hints[i] = null;
        }
        for (int i = 0; i < noticeTexts.length; i++) {
            noticeTexts[i] = null;
        }
        for (int i = 0; i < questTexts.length; i++) {
            questTexts[i] = null;
        }
        for (int i = 0; i < storyTexts.length; i++) {
            storyTexts[i] = null;
        }
        for (int i = 0; i < tipTexts.length; i++) {
            tipTexts[i] = null;
        }
        for (int i = 0; i < missionMessages.length; i++) {
            missionMessages[i] = null;
        }
        // Replacing the arrays rather than clearing them drops any trail from the previous stage.
        game.hero.trail = new float[40];
        game.hero.trailTimes = new int[game.hero.trail.length / 5];
        stopWalking();
    }

    /**
     * Entry point for each frame. In mode 0 with nothing paused, it runs the full battle step in a
     * fixed order: expire dead enemies, counters and hints, regeneration, spawning, camera, input,
     * AI and movement, transforms, routes, missions, pickups, stage end, victory, defeat and
     * portal. The other modes only read input, and mode 4 also closes finished reward sessions.
     * Exceptions are printed and the rest of the tick is skipped.
     */
    final void tick() {
        try {
            if ((0 == mode) && !game.paused) {
                if (!paused && state != 1) {
                    if (!waiting || ((GameCanvas.frameCount & 1) == 1)) {
                        for (int j = 0; j < enemies.length; j++) {
                            // Enemies are removed after 45 ticks of death, which is the same
                            // threshold countLiveEnemies uses, so a slot is counted as live until
                            // it is freed.
                            if ((enemies[j] != null) && (enemies[j].deadTimer >= 45)) {
                                enemies[j] = null;
                                game.alertMode = false;
                            }
                        }

                        // Skill countdown loaded by key code 128. It stops at 0.
                        if (game.hero.state > 0) {
                            game.hero.state--;
                        }
                        // From tick 3 on, triggerEvent(0) is tried every tick. Each script row
                        // runs only once because triggerEvent marks it done.
                        triggered++;
                        if (3 <= triggered) {
                            triggerEvent(0);
                        }
                        elapsedTime++;
                        // The stage hint is shown exactly once, on tick 4, and only in the mode
                        // selected by specialMode 0. state 1 then blocks normal input until it is
                        // dismissed.
                        if ((GameCanvas.specialMode == 0) && (4 == triggered) && (state == 0)) {
                            if (-1 != stageData[stageIndex][0]) {
                                String[] hintText = buildHintText();
                                game.menu.showMessage(8, hintText);
                                state = 1;
                            }
                        }

                        // 每 10 帧恢复一次生命

                        if (triggered % 10 == 0 && triggered % 10 == 0) {
                            // Type 4 heroes regain a fixed 5 HP, and others regain hpRegen. Only
                            // enemies of type 8 and above regenerate. Both sides are then capped
                            // at their maximum.
                            if (game.hero.hp > 0) {
                                if(game.hero.type==4){
                                    game.hero.hp+=5;
                                }else{
                                    game.hero.hp += game.hero.hpRegen;//回血
                                }

                            }
                            if (game.hero.hp > game.hero.maxHp) {
                                game.hero.hp = game.hero.maxHp;
                            }
                            for (int j = 0; j < enemies.length; j++) {
                                if (enemies[j] != null && enemies[j].active
                                        && enemies[j].hp > 0) {
                                    if (enemies[j].type >= 8) {
                                        enemies[j].hp += enemies[j].hpRegen;
                                    }
                                    if (enemies[j].hp > enemies[j].maxHp) {
                                        enemies[j].hp = enemies[j].maxHp;
                                    }
                                }
                            }
                        }

                        // Rage grows by one every fourth tick while HP is positive and maxHp / hp
                        // is at least 5 in integer division, up to 100. With maxHp 500, hp 100
                        // gives 5 and gains rage, while hp 101 gives 4 and does not.
                        if (game.hero.hp == 0
                                || game.hero.maxHp / game.hero.hp < 5
                                || game.hero.mana >= 100 || triggered % 4 != 0) {
                        } else {
                            game.hero.mana++;
                        }// 血量低于五分之一时累积狂暴值
                        // Only one enemy can spawn per tick, even when several slots are free.
                        aliveCount = countLiveEnemies();
                        // The live cap is settings[2] + 1 while spawns remain, and 0 once all have
                        // spawned.
                        maxAlive = (enemiesSpawned < enemyCount) ? GameCanvas.settings[2] + 1
                                : 0;
                        if ((aliveCount < maxAlive)
                                && (enemiesSpawned < enemyCount)) {
                            spawnEnemy();
                        }
                        // During the dash, the camera keeps the offsets computed by updateOffset.
                        // Otherwise it snaps back to 50 behind, 30 up and 5 to the side of the
                        // hero, aimed at height 15.
                        if ((game.hero.action == 21)
                                && (game.hero.frame < game.hero.frameTable[21][1] - 4)) {
                            if (game.scene.camera.isMoved()) {
                                game.scene.camera.updateOffset();
                            }
                            game.scene.camera.matrix[3] = (game.hero.matrix[3] - 5);
                            game.scene.camera.matrix[7] = (game.scene.camera.offsetY);
                            game.scene.camera.matrix[11] = (game.hero.matrix[11] + game.scene.camera.offsetZ);
                            game.scene.camera.transform
                                    .set(game.scene.camera.matrix);
                            game.scene.camera
                                    .setTransform(game.scene.camera.transform);
                        } else {

                            // Resets the offsets that updateOffset may have changed during a dash.
                            game.scene.camera.offsetZ = 50.0F;

                            game.scene.camera.offsetY = 30.0F;

                            game.scene.camera.matrix[3] = (game.hero.matrix[3] - 5);
                            game.scene.camera.matrix[7] = (game.scene.camera.offsetY);
                            game.scene.camera.matrix[11] = (game.hero.matrix[11] + game.scene.camera.offsetZ);
                            game.scene.camera
                                    .lookAt(game.hero.matrix[3], 15,
                                            game.hero.matrix[11]);
                            game.scene.camera.transform
                                    .set(game.scene.camera.matrix);
                            game.scene.camera
                                    .setTransform(game.scene.camera.transform);
                        }

                        // Input is read after the camera update, so movement started by a key
                        // shows in the camera on the next tick.
                        handleInput();
                        Character currentHero = game.hero;

                        // Enemies decide a new action when idle with no delay left, or on the last
                        // frame of action 4. Idle enemies still waiting count idleDelay down by
                        // one per tick.
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null
                                    && enemies[i].action == 0 && enemies[i].idleDelay <= 0 && !enemies[i].dead) {
                                enemies[i].act(0, currentHero, 0);
                            } else if (enemies[i] != null
                                    && enemies[i].action == 4
                                    && enemies[i].frame == enemies[i].frameTable[enemies[i].action][1] - 1) {
                                enemies[i].act(0, currentHero, 0);
                            } else if (enemies[i] != null
                                    && enemies[i].action == 0
                                    && enemies[i].idleDelay > 0) {
                                enemies[i].idleDelay--;
                            }
                        }

                        // 靠近主角的空闲敌人转向主角
                        {
                            // ax and ay hold the hero's x and z (matrix[3] and matrix[11]).
                            float ax = game.hero.matrix[3];
                            float ay = game.hero.matrix[11];

                            float bx = 0;
                            float by = 0;

                            for (int j = 0; j < enemies.length; j++) {
                                if (null != enemies[j]) {
                                    bx = enemies[j].matrix[3];
                                    by = enemies[j].matrix[11];
                                }
                                // Only idle enemies, or enemies on the first frame of an action
                                // above 14, turn. The turn happens only within 40 units (squared
                                // 1600), facing along the larger axis gap. An enemy at greater x
                                // faces -3, and one at greater z faces -1.
                                if (null != enemies[j] && (0 == enemies[j].action || (enemies[j].action > 14 && enemies[j].frame == enemies[j].frameTable[enemies[j].action][0]))) {
                                    if (GameUtils.distanceSquared(bx, by, ax,
                                            ay) < 1600) {
                                        if (Math.abs(bx - ax) > Math.abs(by - ay)) {
                                            if (bx > ax) {

                                                enemies[j].setDirection(-3);
                                            } else {

                                                enemies[j].setDirection(-4);
                                            }
                                        } else {

                                            if (by > ay) {
                                                enemies[j].setDirection(-1);
                                            } else {
                                                enemies[j].setDirection(-2);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Once set to 1 elsewhere, it counts up by one per tick and stops at 100.
                        if (postCount >= 1 && postCount < 100) {
                            postCount++;
                        }
                        // Each live enemy and the hero run their decision logic against each other
                        // every tick.
                        for (int p = 0; p < enemies.length; p++) {// 人机智能
                            if ((enemies[p] != null) && enemies[p].active) {
                                game.hero.think(enemies[p]);
                                enemies[p].think(game.hero);
                            }
                        }
                        // The hero's walk step is applied for a moment so that enemies it would
                        // overlap in a movable state are pushed first. The step is then undone,
                        // and moveBy applies the real move.
                        if (game.hero.action == 1) {
                            game.hero.matrix[3] += game.hero.matrix[2]
                                    * game.hero.scale;
                            game.hero.matrix[11] += game.hero.matrix[10]
                                    * game.hero.scale;
                            for (int j = 0; j < enemies.length; j++) {
                                if ((game.hero.isClearOf(enemies[j]))
                                        || !((enemies[j].action == 0)
                                        || (enemies[j].action == 5)
                                        || (enemies[j].action == 9)
                                        || (enemies[j].action == 1) || (enemies[j].action == 3) || (enemies[j].action == 4))) {
                                    continue;
                                }
                                enemies[j].moveTowards(game.hero, null, -1,
                                        game.hero.scale);
                            }
                            game.hero.matrix[3] -= game.hero.matrix[2]
                                    * game.hero.scale;
                            game.hero.matrix[11] -= game.hero.matrix[10]
                                    * game.hero.scale;
                        }
                        // Walking uses moveBy, action 12 moves -6 steps (a knock-back), and every
                        // other action goes through applyTrigger.
                        if (game.hero.action == 1) {
                            game.hero.moveBy(game.hero, enemies,
                                    game.hero.scale);
                        } else if (game.hero.action == 12) {
                            game.hero.moveSteps(game.hero, enemies, -6);
                        } else {
                            game.hero.applyTrigger(game.hero, enemies);
                        }
                        // Walking enemies step toward the hero, and the rest run step. Action 12
                        // also applies a -6 knock-back against the hero.
                        for (int i = 0; i < enemies.length; ++i) {
                            if (null != enemies[i]) {
                                if (enemies[i].action == 1) {
                                    enemies[i].moveTowards(game.hero, null, 1,
                                            enemies[i].scale);
                                } else {

                                    enemies[i].step(game.hero);

                                }
                                if (enemies[i].action == 12) {
                                    enemies[i].knock(game.hero, -6);
                                }
                            }
                        }
                        updateSpriteState(game.hero);
                        for (int i = 0; i < enemies.length; ++i) {
                            if (null != enemies[i]) {
                                // Groups with more than two meshes have mesh 2 hidden before
                                // updateSpriteState decides whether to show it again for this
                                // frame.
                                if (SceneManager.meshIndexTable[enemies[i].group].length > 2) {
                                    SceneManager.setMeshRendering(
                                            enemies[i].group,
                                            enemies[i].group, 2, false);
                                }
                                updateSpriteState(enemies[i]);
                            }
                        }
                        startAttackEffects(game.hero);

                        // Transforms are pushed to the scene groups only after every position
                        // change of the tick.
                        game.hero.transform.set(game.hero.matrix);
                        SceneManager.sceneGroups[game.hero.group]
                                .setTransform(game.hero.transform);
                        for (int i = 0; i < enemies.length; ++i) {
                            if (enemies[i] != null && enemies[i].active) {
                                enemies[i].transform
                                        .set(enemies[i].matrix);
                                SceneManager.sceneGroups[enemies[i].group]
                                        .setTransform(enemies[i].transform);
                            }
                        }
                        updateActors();
                        if (tryOpenRoutes()) {
                            // Route nodes are tested only while the map is open. The hero must be
                            // within 9 units of a node (squared 81).
                            int nearRoute = findNearbyIndex(routeData[mapIndex][1]);

                            if (nearRoute != -1) {
                                // A target map with a four-entry header is offered through the
                                // menu. It is offered on first arrival, or again after 10 ticks
                                // spent near it. Any other target switches to state 14 at once.
                                if (routeData[nearRoute][0].length == 4) {
                                    routeWaitTicks++;
                                }

                                // mode must still be 0 here, because input handled this tick may
                                // have started a script or reward mode.
                                if ((routeData[nearRoute][0].length == 4)
                                        && (!routeChosen || (routeWaitTicks >= 10))
                                        && (mode == 0)) {
                                    if (game.menu.dialog != null) {
                                        if (game.menu.dialog.mode == 4
                                                || game.menu.dialog.mode == 8) {
                                            game.menu.dialog = null;
                                        }
                                    }
                                    routesOpened = false;
                                    supplyPrompt = false;
                                    routeHintBlocked = false;
                                    // On a cleared map with an active area, the battle only ends
                                    // once flagE is set. Otherwise endBattle is called at once.
                                    if ((enemyCount == enemiesSpawned)
                                            && (0 == countLiveEnemies())
                                            && (-1 != routeData[mapIndex][0][2])) {
                                        if (flagE) {
                                            game.menu.endBattle();
                                        }
                                    } else {
                                        game.menu.endBattle();
                                    }
                                } else if ((nearRoute != -1)
                                        && (routeData[nearRoute][0].length != 4)) {
                                    // nextMapIndex records the destination for selectRoute.
                                    GameCanvas.setGameState(14);
                                    nextMapIndex = nearRoute;
                                }
                                routesOpened = false;
                                supplyPrompt = false;
                                routeHintBlocked = false;
                            }

                        }

                        //条件
                        if (1 != routeData[mapIndex][0][1]) {
                            // Route state 0 opens when all wave enemies have spawned and none are
                            // left alive. State 2 opens once progressCount reaches 4. If the quest
                            // is done, clearing state 0 also tries the type-1 script.
                            if ((0 == routeData[mapIndex][0][1])
                                    && (enemiesSpawned == enemyCount)
                                    && (countLiveEnemies() == 0)) {
                                routeData[mapIndex][0][1] = 1;
                                if (game.menu.questDone) {
                                    triggerEvent(1);
                                }
                            }
                            if ((2 == routeData[mapIndex][0][1])
                                    && (4 <= progressCount)) {
                                routeData[mapIndex][0][1] = 1;
                            }

                        }

                        // Mission kind 1 completes when actionCount equals the threshold. ready
                        // stops any mission from paying twice. buildRewardText pays the reward as
                        // it builds the text, before grantMissionReward posts the message.
                        for (int event = 0; event < 4; event++) {
                            if (actionCount == eventTable[event][1] && eventTable[event][0] == 1
                                    && 0 == ready[event]) {
                                ready[event] = 1;

                                // The reward is paid even after victory, when setMessage no longer
                                // shows messages.
                                grantMissionReward(event, buildRewardText(event));

                            }
                        }

                        // Kind 2 completes on the first camp taken. Its threshold is not read.
                        for (int event = 0; event < 4; event++) {
                            if (campsTaken == 1 && eventTable[event][0] == 2
                                    && 0 == ready[event]) {
                                ready[event] = 1;
                                grantMissionReward(event, buildRewardText(event));

                            }
                        }

                        for (int event = 0; event < 4; event++) {
                            if (supplyVisits == eventTable[event][1] && eventTable[event][0] == 3
                                    && 0 == ready[event]) {
                                ready[event] = 1;
                                grantMissionReward(event, buildRewardText(event));

                            }
                        }

                        // Kind 4 requires being on the threshold map with all of its enemies
                        // spawned and defeated.
                        for (int event = 0; event < 4; event++) {
                            if (mapIndex == eventTable[event][1] && eventTable[event][0] == 4
                                    && 0 == ready[event]) {
                                if (enemiesSpawned == enemyCount
                                        && 0 == countLiveEnemies()) {
                                    ready[event] = 1;
                                    grantMissionReward(event, buildRewardText(event));

                                }
                            }
                        }

                        // Kind 5 counts reward areas entered through checkStageEnd.
                        for (int event = 0; event < 4; event++) {
                            if (rewardVisits == eventTable[event][1] && eventTable[event][0] == 5
                                    && 0 == ready[event]) {
                                ready[event] = 1;
                                grantMissionReward(event, buildRewardText(event));

                            }
                        }

                        // 拾取掉落物品

                        float heroX = game.hero.matrix[3];
                        float heroZ = game.hero.matrix[11];
                        // A pickup is collected within squared distance 120, about 11 units. All
                        // pickups wait while a weapon-full popup is less than 100 frames old.
                        for (int i = 0; i < pickups.length; i++) {
                            if ((null != pickups[i])
                                    && (((pickups[i].position[3] - heroX) * (pickups[i].position[3] - heroX)) + ((pickups[i].position[11] - heroZ) * (pickups[i].position[11] - heroZ)) < 120)
                                    && (GameCanvas.frameCount > lastFullMessageTime + 100)) {
                                // Equipment kinds (12 and above) are refused while inventory slot
                                // 9 is filled. The pickup then stays on the ground and the popup
                                // restarts the 100-frame lockout.
                                if (pickups[i].kind >= 12
                                        && game.hero.items[9] != null) {
                                    String[] fullText = new String[1];
                                    fullText[0] = "Vũ khí đầy";
                                    game.menu.showPopup(fullText, 50, 150, 0, 0);
                                    lastFullMessageTime = GameCanvas.frameCount;
                                } else {
                                    // The slot is cleared after collection, so each pickup is
                                    // collected once.
                                    game.battle.collect(pickups[i]);
                                    pickups[i] = null;
                                }
                            }
                        }

                        // currentStep stays at -1 until set elsewhere. It then counts up to 4 and
                        // returns to -1.
                        if (4 == game.hero.currentStep) {
                            game.hero.currentStep = -1;
                        } else if (-1 != game.hero.currentStep) {
                            game.hero.currentStep++;
                        }
                        updateEnemies();

                        game.scene.sceneBuilder.updateParticles();
                        // Particles and the hero update once per battle tick, after all movement.
                        game.hero.update();

                        // 提示
                        if (flagE) {
                            // flagE stays set until hint slot 0, the first notice and the first
                            // mission message are all empty.
                            if (null == hints[0] && null == noticeTexts[0]
                                    && null == missionMessages[0]) {
                                flagE = false;
                            }
                        }

                        // Stage-end handling is skipped on ticks where input or a script moved
                        // mode away from 0.
                        if (0 == mode) {
                            checkStageEnd();
                        }

                        // Once the main event is marked and its message has cleared, victoryTimer
                        // counts up. The victory script, the first-stage intro, the unlock and the
                        // victory screen then run at fixed offsets past actionSequences[kind].length.
                        if (1 == ready[0] && null == missionMessages[0]) {// 主任务完成
                            // victory makes setMessage drop later mission messages. It is not set
                            // when the closing script marked cutsceneDone first.
                            if ((mode == 0) && !cutsceneDone) {

                                victory = true;
                            }
                            if (!showVictory) {
                                victoryTimer++;
                            }
                            if (victoryTimer == 1) {
                                game.hero.setDirection(-2);
                            }
                            // Example with actionSequences[kind] of length 8: the hero turns at
                            // tick 1. The type-1 script is tried every tick from 15. At 18, stage
                            // 0 without the first charge entry enters mode 3 for purchase. At 38,
                            // the next stage unlocks and the victory screen opens.
                            if (victoryTimer > (game.hero.actionSequences[game.hero.kind].length + 6)) {
                                triggerEvent(1);

                            }
                            if (victoryTimer == game.hero.actionSequences[game.hero.kind].length + 10) {
                                if (stageIndex == 0) {

                                    if (game.saveManager.chargeData[0] == 0) {
                                        mode = 3;
                                        game.purchaseScreen.setMode(0);
                                    }
                                }
                            }

                            if (victoryTimer == game.hero.actionSequences[game.hero.kind].length + 30) {
                                Character.unlock(game.hero.kind, stageIndex + 1);
                                showVictory = true;

                            }
                            // showVictory is cleared right after opening zdsl, so the screen
                            // switch is requested once. victoryTimer starts counting again on any
                            // later tick.
                            if (showVictory) {
                                game.setNextState(40);
                                game.menu.openScreen("zdsl");
                                showVictory = false;
                            }
                        }

                        // Keeps the death counter from being negative.
                        if (idleTimer < 0) {
                            idleTimer = 0;
                        }

                        // Counts ticks spent at 0 HP. restorePlayer resets it.
                        if (game.hero.hp <= 0) {
                            idleTimer++;
                        }

                        // At 18 ticks, one reserve level in slots[0] revives the hero with full
                        // HP. Because restorePlayer sets idleTimer to 0, the defeat checks at 19
                        // and 20 are then skipped.
                        if ((18 <= idleTimer) && (game.hero.slots[0].level >= 1)) {
                            revived = true;
                            game.menu.flash();
                            game.hero.slots[0].level -= 1;
                            restorePlayer();
                        }
                        // At 19 ticks, the purchase screen opens in mode 4 if it needs a refresh,
                        // or if its first save flag is set and the hero is still down. Otherwise
                        // the defeat screen zdsb opens, or, when the purchase was not cancelled
                        // and HP is back, play resumes with full HP in state 50.
                        if (19 == idleTimer) {
                            if ((game.purchaseScreen.needsRefresh)
                                    || ((game.purchaseScreen.saveFlag[0] == 1) && (game.hero.hp <= 0))) {
                                game.purchaseScreen.setMode(4);
                                idleTimer = 0;
                                game.battle.postCount = 0;
                            } else {
                                idleTimer = 0;
                                if (!game.purchaseScreen.cancelled && (game.hero.hp <= 0)) {

                                    game.resetFlash();
                                    mode = 0;

                                    game.setNextState(44);
                                    game.menu.openScreen(
                                            "zdsb");
                                } else {
                                    game.hero.hp = game.hero.maxHp;

                                    mode = 0;
                                    game.setNextState(50);
                                }
                            }
                        }
                        // Fallback for a timer that skipped 19. It makes the same defeat-or-resume
                        // choice without the purchase-screen check.
                        if (20 <= idleTimer) {
                            idleTimer = 0;
                            if (!game.purchaseScreen.cancelled && (game.hero.hp <= 0)) {
                                game.setNextState(44);

                                game.menu.openScreen(
                                        "zdsb");
                            } else {
                                game.hero.hp = game.hero.maxHp;

                                mode = 0;
                                game.setNextState(50);
                            }
                        }

                        // The cooldown moves one step toward 0 from either sign.
                        if (portalCooldown > 0) {
                            portalCooldown--;
                        }
                        if (portalCooldown < 0) {
                            portalCooldown++;
                        }

                        float distSq;
                        // Example: a hero at x 3, z -96 gives 9 + 16 = 25, which is inside the
                        // trigger. With slot 9 empty, the purchase screen opens in mode 3 and the
                        // rest of the tick is skipped. Otherwise the menu refreshes.
                        if (weaponPending && (portalCooldown == 0)) {
                            // distSq is built from x squared plus (z + 100) squared.
                            distSq = game.hero.matrix[3];
                            distSq = distSq * distSq;
                            distSq += (game.hero.matrix[11] + 100)
                                    * (game.hero.matrix[11] + 100);
                            // The portal trigger is distSq circle of squared radius 50 around (0,
                            // -100). The cooldown of 50 ticks stops it from re-firing every frame.
                            if (distSq < 50) {
                                if (game.hero.items[9] == null) {
                                    game.purchaseScreen.setMode(3);
                                    if (game.menu.dialog != null) {
                                        game.menu.dialog = null;
                                    }
                                    portalCooldown = 50;
                                    return;
                                }
                                game.menu.refresh();

                                portalCooldown = 50;
                            }
                        }
                        return;
                    }

                    // Reached only on even frames while waiting. After 20 of them the wait ends.
                    ++waitTicks;
                    if (waitTicks == 20) {
                        waitTicks = 0;
                        waiting = false;
                    }
                    return;
                }

                // While paused or showing the stage hint, no battle logic runs. Only the keys that
                // close these states are read.
                if (paused) {
                    handleInput();
                    return;
                }
                if (state == 1) {
                    handleInput();
                    return;
                }

                return;
            }
            if (1 == mode) {

                handleInput();
                return;
            }
            if (2 == mode) {

                handleInput();
                return;
            }
            // Mode 4 reads input and refreshes actors, but enemies and the hero do not move.
            if (4 == mode) {
                handleInput();
                // After the last roll, 10 more ticks pass before mode returns to 0 and the pick
                // state resets, so the last reward stays visible.
                if (rewardStep == targetStep - 1) {
                    rewardDelay++;
                    if (rewardDelay == 10) {
                        rewardDelay = 0;
                        rewardStep = 0;
                        game.resetFlash();
                        mode = 0;
                        pickTimer = 0;
                        pickedMarker = -1;
                    }
                }
                // Clears the hold count and marker so the next reward again needs the 24-tick
                // hold.
                if (KeyState.isFireDown(32)) {
                    if (mode == 4) {
                        pickTimer = 0;
                        rewardFlag = 0;
                        pickedMarker = -1;
                    }
                }
                updateActors();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a pickup's effect and announces it. Kinds 0 to 2 give gold, 3 to 11 give experience,
     * max HP or attack charms in three tiers, and 12 to 15 give equipment of quality 1 to 4 built
     * from the pickup's bonus. Equipment is not given once the quest is done. Unknown kinds do
     * nothing.
     */
    private void collect(Pickup pickup) {
        // Clears three popup lines so the new popup starts from empty lines.
        for (int i = 0; i < 3; i++) {
            game.menu.popupLines[i] = null;
        }
        switch (pickup.kind) {
            case 0: {
                // With randomInt(20) returning 5, gold is (5 + 10) * 3 = 45. Kinds 1 and 2 add 30
                // and 50 before multiplying, and kind 2 uses randomInt(50), giving larger amounts.
                int amount = (GameUtils.randomInt(20) + 10) * 3;
                game.savedValue0 += amount;
                String[] text = new String[1];
                text[0] = "Nhận được " + amount + "Vàng";
                game.menu.showPopup(text, 50, 150, 0, 0);
                addEarthPoints(amount);
                break;
            }
            case 1: {
                int amount = (GameUtils.randomInt(20) + 30) * 3;
                game.savedValue0 += amount;
                String[] text = new String[1];
                text[0] = "Nhận được " + amount + "Vàng";
                game.menu.showPopup(text, 50, 150, 0, 0);
                addEarthPoints(amount);
                break;
            }
            case 2: {
                int amount = (GameUtils.randomInt(50) + 50) * 3;
                game.savedValue0 += amount;
                String[] text = new String[1];
                text[0] = "Nhận được " + amount + "Vàng";
                game.menu.showPopup(text, 50, 150, 0, 0);
                addEarthPoints(amount);
                break;
            }
            case 3:
            case 4:
            case 5: {
                // Tier is the offset inside each block of three kinds. Kind 4 is tier 1, which
                // adds expBonuses[1] and shows charmNames[1].
                int tier = pickup.kind - 3;
                game.hero.exp += expBonuses[tier];
                String[] text = new String[2];
                text[0] = charmNames[tier];
                game.menu.showPopup(text, 50, 150, 1, 3342387);
                text[0] = "Tăng" + expBonuses[tier] + "Điểm kinh nghiệm";
                game.menu.showPopup(text, 50, 150, 0, 0);
                break;
            }
            case 6:
            case 7:
            case 8: {
                int tier = pickup.kind - 6;
                // bonusHp and bonusAttack build up with each charm, and later code reads them.
                game.hero.bonusHp += hpBonuses[tier];
                String[] text = new String[2];
                text[0] = charmNames[3 + tier];
                game.menu.showPopup(text, 50, 150, 1, 3342387);
                text[0] = "Tăng" + hpBonuses[tier] + "Điểmp tối đa";
                game.menu.showPopup(text, 50, 150, 0, 0);
                break;
            }
            case 9:
            case 10:
            case 11: {
                int tier = pickup.kind - 9;
                game.hero.bonusAttack += attackBonuses[tier];
                String[] text = new String[2];
                text[0] = charmNames[6 + tier];
                game.menu.showPopup(text, 50, 150, 1, 3342387);
                text[0] = "Tăng" + attackBonuses[tier] + "Điểm công";
                game.menu.showPopup(text, 50, 150, 0, 0);
                break;
            }
            // Kinds 12 and 13 also raise the experience count, while 14 and 15 raise slots 15 and
            // 16 instead. Each equipment pickup counts toward itemsFound.
            case 12:
                if (!game.menu.questDone) {
                    itemsFound++;
                    // The pickup's bonus becomes the first argument of Equipment.create. For
                    // special drops that is dropBonus (4 or 6), and otherwise the source unit's
                    // bonus.
                    Equipment equipment = Equipment.create(pickup.bonus, 1, game.hero.kind);
                    game.hero.addItem(equipment);
                    String[] text = new String[1];
                    text[0] = equipment.name;
                    game.menu.showPopup(text, 50, 150, 1, 6674541);
                    gainExperience(1);
                }
                break;
            case 13:
                if (!game.menu.questDone) {
                    itemsFound++;
                    Equipment equipment = Equipment.create(pickup.bonus, 2, game.hero.kind);
                    game.hero.addItem(equipment);
                    String[] text = new String[1];
                    text[0] = equipment.name;
                    game.menu.showPopup(text, 50, 150, 1, 4044011);
                    gainExperience(1);
                }
                break;
            case 14:
                if (!game.menu.questDone) {
                    itemsFound++;
                    Equipment equipment = Equipment.create(pickup.bonus, 3, game.hero.kind);
                    game.hero.addItem(equipment);
                    String[] text = new String[1];
                    text[0] = equipment.name;
                    game.menu.showPopup(text, 50, 150, 1, 11689977);
                    game.hero.slots[15].level++;
                }
                break;
            case 15:
                if (!game.menu.questDone) {
                    itemsFound++;
                    Equipment equipment = Equipment.create(pickup.bonus, 4, game.hero.kind);
                    game.hero.addItem(equipment);
                    String[] text = new String[1];
                    text[0] = equipment.name;
                    game.menu.showPopup(text, 50, 150, 1, 16359727);
                    game.hero.slots[16].level++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Grants the stage's fixed reward from stageData: column 1 picks metal, wood or water (0, 1,
     * 2) and column 2 gives the amount. Each grant raises a saved value, a point total and slot
     * level 5, 6 or 7. Other kinds grant nothing.
     */
    final void applyStageReward() {
        if (-1 != stageIndex) {

            switch (stageData[stageIndex][1]) {
                case 0:
                    // The grant is skipped while the menu is busy, unless the quest is done.
                    if (!game.menu.busy || game.menu.questDone) {
                        game.savedValue1 += stageData[stageIndex][2];
                        addMetalPoints(stageData[stageIndex][2]);
                        game.hero.slots[5].level += stageData[stageIndex][2];
                    }
                    break;

                case 1:
                    if (!game.menu.busy || game.menu.questDone) {
                        game.savedValue2 += stageData[stageIndex][2];
                        addWoodPoints(stageData[stageIndex][2]);
                        game.hero.slots[6].level += stageData[stageIndex][2];
                    }
                    break;

                case 2:
                    if (!game.menu.busy || game.menu.questDone) {
                        game.savedValue3 += stageData[stageIndex][2];
                        addWaterPoints(stageData[stageIndex][2]);
                        game.hero.slots[7].level += stageData[stageIndex][2];
                    }
                    break;
            }
        }
    }

    /**
     * Builds the one-line stage reward hint. Once the quest is done, it reads the next stage's
     * row, so the last stage needs a following row in stageData.
     */
    final String[] buildHintText() {
        String str[] = new String[1];
        short[] row;

        if (game.menu.questDone) {
            row = stageData[stageIndex + 1];
        } else {
            row = stageData[stageIndex];
        }
        if (row[0] != -1) {
            // Item names 5 onward correspond to reward kinds. Kind 1 with amount 3 shows
            // itemNames[6] followed by two spaces and *3.
            str[0] = Item.itemNames[5 + row[1]] + "  *" + row[2];
        } else {
            str[0] = "";
        }
        return str;
    }

    final void replaceSpawnType(int type) {
        if ((type <= 7) || (type >= 80)) {
            return;
        }
        for (int i = 0; i < routeData[mapIndex][3].length; i++) {
            // Every slot of the wave list is scanned, so a matching value at any offset is
            // replaced, not only the type column. Types 7 and below, and 80 and above, are never
            // touched. A match becomes 5, 6 or 7, which spawnEnemy hands to the
            // translucent-capable branch only if Unit.findGroup maps it there.
            if (type == routeData[mapIndex][3][i]) {
                routeData[mapIndex][3][i] = (short) (GameUtils
                        .randomInt(3) + 5);
            }
        }
    }

    /**
     * Starts the first script row for the current map and the given trigger type that has not run
     * yet. Its prerequisite row must be -1 or already done. It switches to mode 2, marks the row
     * done and shows its first text. At most one script starts per call.
     */
    private void triggerEvent(int type) {
        for (int i = 0; i < eventScripts.length; i++) {
            if ((eventScripts[i][1] == mapIndex)
                    && (eventScripts[i][2] == type)
                    && (eventScripts[i][4] == 0)) {
                // eventScripts[i][3] is itself a row index, so chains of scripts run in order.
                if ((eventScripts[i][3] == -1)
                        || (eventScripts[eventScripts[i][3]][4] != 0)) {
                    mode = 2;
                    scriptIndex = eventScripts[i][0];

                    textPanel = new TextPanel(game.hero.kind, stageIndex, scriptIndex);
                    eventScripts[i][4] = 1;

                    // The first text uses stride 2 of tileIds here, while mode 2 input steps
                    // through lines with stride 3.
                    textPanel.showText(textPanel.tileIds[scriptIndex][textPanel.currentIndex * 2 + 1]);
                    break;
                }
            }
        }
    }

    /**
     * Full HP, mana set to blueCost, back to idle and the death timer cleared. The last step keeps
     * the defeat checks in tick from firing.
     */
    final void restorePlayer() {
        game.hero.hp = game.hero.maxHp;
        game.hero.mana = game.hero.blueCost;
        game.hero.setAction((short) 0);
        idleTimer = 0;
    }

    /**
     * Runs when all wave enemies have spawned and none are alive on a map with an active area (not
     * -1). Area 3, 4 or 5 opens reward mode with targetStep 3, 4 or 5. Area 6 records a camp, and
     * area 7 opens the supply prompt. The area is handled once through endHandled.
     */
    final void checkStageEnd() {
        if ((enemyCount == enemiesSpawned) && (0 == countLiveEnemies())
                && (-1 != routeData[mapIndex][0][2])) {
            // endHandled keeps camp and supply areas, which are not invalidated here, from
            // repeating their effect every tick.
            if ((-1 != routeData[mapIndex][0][2]) && (endHandled == 0)) {
                endHandled = 1;

                switch (routeData[mapIndex][0][2]) {
                    // targetStep 3 means two reward rolls from rewardWeights row 0. Each reward
                    // area entered also counts toward kind-5 missions.
                    case 3:
                        game.menu.dialog = null;
                        mode = 4;
                        targetStep = 3;

                        rewardVisits++;

                        break;

                    case 4:

                        game.menu.dialog = null;
                        mode = 4;
                        targetStep = 4;
                        rewardVisits++;

                        break;

                    case 5:
                        game.menu.dialog = null;
                        mode = 4;
                        targetStep = 5;
                        rewardVisits++;

                        break;
                    // Entering a camp raises campsTaken, and kind-2 missions check it for exactly
                    // 1.
                    case 6:
                        hints[0] = "Chiếm trại lính,có thể tạm thời làm giảm phòng thủ của đối phương cho đến khi kết thúc trận đánh.";
                        campsTaken++;
                        break;
                    // The supply area stays active until supplies are taken, which sets skipFlag.
                    // Only then is it invalidated below.
                    case 7:
                        supplyPrompt = true;
                        game.menu.showRetry();
                        break;
                    default:
                        break;
                }
                // Opens the routes if the map's route state already allows it.
                tryOpenRoutes();
            }
            // flagE is set on every tick the map stays cleared, and the hint check in tick clears
            // it once messages are gone.
            flagE = true;

            // Camp areas (6) are never invalidated here, while the weapon areas 0 to 2 are
            // protected inside invalidateRoute.
            if (((-1 != routeData[mapIndex][0][2]) && (routeData[mapIndex][0][2] != 7) && (routeData[mapIndex][0][2] != 6))
                    || ((routeData[mapIndex][0][2] == 7) && game.menu.skipFlag)) {
                invalidateRoute();
            }
        }
    }

    /**
     * Sets the area kind to -1 so the map's end logic no longer runs. Weapon areas 0, 1 and 2 are
     * kept.
     */
    private void invalidateRoute() {
        if ((routeData[mapIndex][0][2] != 0)
                && (routeData[mapIndex][0][2] != 1) && (routeData[mapIndex][0][2] != 2)) {
            routeData[mapIndex][0][2] = -1;
        }
    }

    /**
     * Re-arms checkStageEnd, which is needed before a new map's area can be handled.
     */
    final void clearTriggered() {
        endHandled = 0;
    }

    /**
     * Messages are dropped after victory; reward is appended only when non-null.
     */
    private void setMessage(String text, String reward) {
        if (!victory) {
            if (null != reward) {
                missionMessages[0] = text + reward;
            } else {
                missionMessages[0] = text;
            }
        }
    }

    /**
     * Posts the completion message. Index 0 is the main mission and also ends the alert state.
     * Indices 1 to 3 add their ordinal and the reward text. Only indices 0 to 3 are counted, and
     * the reward itself was already paid by buildRewardText.
     */
    private void grantMissionReward(int missionType, String reward) {
        switch (missionType) {
            case 0:// 主任务
                setMessage("Nhiệm vụ chính hoàn thành!", null);
                game.alertMode = false;
                missionCounts[missionType]++;
                break;
            case 1:
            case 2:
            case 3:
                missionCounts[missionType]++;
                // ordinals is zero-based, so mission 1 shows ordinals[0].
                setMessage("Nhiệm vụ mở rộng hoàn thành!" + ordinals[missionType - 1] + "，", reward);
            default:
                break;
        }
    }

    final void setCurrentEvent(int event) {
        currentEvent = event;
    }

    /**
     * Completes kind-0 missions whose threshold equals currentEvent. ready stops a repeat.
     */
    final void triggerBeginEvents() {
        for (int i = 0; i < 4; ++i) {
            if ((currentEvent == eventTable[i][1]) && (eventTable[i][0] == 0) && (0 == ready[i])) {

                ready[i] = 1;
                game.alertMode = false;
                grantMissionReward(i, buildRewardText(i));
            }
        }
    }

    /**
     * Pays the reward of mission row index as a side effect, using column 4 as the amount, and
     * returns its message. Callers check ready first so the reward is paid once per mission.
     */
    private String buildRewardText(int index) {
        String str = null;
        switch (index) {
            case 0:
                // Every mission except index 1 grants gold. Index 1 grants
                // experience. Indices above 5 return null.
                game.savedValue0 += eventTable[index][4];
                str = "Nhận được" + eventTable[index][4] + "Vàng.";
                break;
            case 1:
                game.hero.exp += eventTable[index][4];
                str = "Nhận được" + eventTable[index][4] + "Giá trị kinh nghiệm";
                break;
            case 2:
                game.savedValue0 += eventTable[index][4];
                str = "Nhận được" + eventTable[index][4] + "Vàng.";
                break;
            case 3:
                game.savedValue0 += eventTable[index][4];
                str = "Nhận được" + eventTable[index][4] + "Vàng.";
                break;
            case 4:
                game.savedValue0 += eventTable[index][4];
                str = "Nhận được" + eventTable[index][4] + "Vàng.";
                break;
            case 5:
                game.savedValue0 += eventTable[index][4];
                str = "Nhận được" + eventTable[index][4] + "Vàng.";
                break;
        }
        return str;
    }

    /**
     * Each call can complete kind-1 missions whose threshold equals the new count on the next
     * tick.
     */
    final void advanceActionCount() {
        actionCount++;
    }

    /**
     * Completes every kind-8 mission whose threshold equals currentEvent and pays its reward.
     */
    final void checkPendingEvents() {
        for (int i = 0; i < 4; i++) {
            if ((eventTable[i][1] == currentEvent)
                    && (8 == eventTable[i][0])) {
                ready[i] = 1;
                game.alertMode = false;
                grantMissionReward(i, buildRewardText(i));
            }
        }
    }

    /**
     * Scans route node triples (offset index, target map, entry node). The offset index selects an
     * x and z pair in shipOffsets at index * 2. The first node within 9 units (squared distance
     * under 81) sets entryNode and returns its target, and -1 means none is near.
     */
    private int findNearbyIndex(short[] nodes) {
        for (int i = 0; i < nodes.length / 3; i++) {
            // Example: offset index 3 reads shipOffsets[6] as x and shipOffsets[7] as z.
            float dist = ((game.hero.matrix[3] - GameScene.shipOffsets[nodes[i * 3] << 1])
                    * (game.hero.matrix[3] - GameScene.shipOffsets[nodes[i * 3] << 1]) + (game.hero.matrix[11]
                    - GameScene.shipOffsets[(nodes[i * 3] << 1) + 1])
                    * (game.hero.matrix[11] - GameScene.shipOffsets[(nodes[i * 3] << 1) + 1]));

            if (dist < 81) {
                entryNode = nodes[i * 3 + 2];
                return nodes[i*3+1];
            }
        }
        return -1;
    }

    /**
     * Same proximity test as findNearbyIndex for any matrix. It returns 0 on a hit and -1
     * otherwise, and leaves entryNode unchanged.
     */
    static int findCloseNode(short[] nodes, float[] matrix) {
        for (int i = 0; i < nodes.length / 3; i++) {
            float dist = ((matrix[3] - GameScene.shipOffsets[nodes[i * 3] << 1])
                    * (matrix[3] - GameScene.shipOffsets[nodes[i * 3] << 1]) + (matrix[11]
                    - GameScene.shipOffsets[(nodes[i * 3] << 1) + 1])
                    * (matrix[11] - GameScene.shipOffsets[(nodes[i * 3] << 1) + 1]));
            if (dist < 81) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Places an enemy 25 or more units along z from the hero, on the far side when the hero is
     * above z -50 and the near side otherwise, at a random x around 0. For example, a hero at z
     * -30 and a draw of 10 give z -65.
     */
    private void scatterEnemy(BaseScene enemy) {
        if (game.hero.matrix[11] > -50) {
            enemy.matrix[11] = game.hero.matrix[11]
                    - GameUtils.random.nextInt(20) - 25;
        } else {
            enemy.matrix[11] = game.hero.matrix[11]
                    + GameUtils.random.nextInt(20) + 25;
        }
        enemy.matrix[3] = GameUtils.random.nextInt(50) - 25;
    }

    /**
     * Spawns the next wave entry of the current map into the first empty enemy slot, choosing its
     * class from Unit.findGroup. It then aims, shows and scatters the enemy until it is clear of
     * section 2. Group kinds 8 to 10 reuse shared instances held by the canvas. Unknown kinds
     * leave the slot null without advancing the wave. Exceptions end the call quietly.
     */
    private void spawnEnemy() {
        try {
            for (int i = 0; i < enemies.length; ++i) {

                if (enemies[i] == null) {
                    // Wave entries are triples, so spawn n reads its type at n * 3 and its target
                    // at n * 3 + 2.
                    short spawnType = routeData[mapIndex][3][enemiesSpawned * 3];
                    int kind = Unit.findGroup(spawnType);
                    GameUtils.random.nextInt(100);
                    BaseScene enemy;
                    switch (kind) {
                        case 2:
                        case 3:
                        case 4: {
                            enemiesSpawned++;
                            int level;
                            // A level of 2 is raised to 3, so basic enemies never get level 2.
                            if ((level = GameUtils.randomInt(3) + 2) == 2) {
                                level = 3;
                            }
                            SkinPainter basic = new SkinPainter(game);
                            basic.setStage(level);
                            enemy = basic;
                            break;
                        }
                        case 5:
                        case 6:
                        case 7: {
                            enemiesSpawned++;
                            ItemMeshScene fading = new ItemMeshScene(game);
                            fading.init(spawnType);
                            // 编号 80 以上的敌人半透明显示
                            if (spawnType >= 80) {
                                SceneManager.sceneGroups[kind].setAlphaFactor(0.3F);
                            } else {
                                SceneManager.sceneGroups[kind].setAlphaFactor(1.0F);
                            }
                            enemy = fading;
                            break;
                        }
                        case 8:
                            enemiesSpawned++;
                            game.soldier4.init(spawnType);
                            enemy = game.soldier4;
                            break;
                        case 9:
                            enemiesSpawned++;
                            game.commander1.init(spawnType);
                            enemy = game.commander1;
                            break;
                        case 10:
                            enemiesSpawned++;
                            game.commander2.init(spawnType);
                            enemy = game.commander2;
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            enemiesSpawned++;
                            MeshImageScene heavy = new MeshImageScene(game);
                            heavy.init(spawnType);
                            enemy = heavy;
                            break;
                        }
                        // An unknown group leaves enemiesSpawned unchanged, so the same entry is
                        // tried again on the next spawn.
                        default:
                            enemy = null;
                            break;
                    }
                    enemies[i] = enemy;

                    if (enemies[i] != null) {
                        // enemiesSpawned was already raised, so (enemiesSpawned - 1) * 3 still
                        // points at this entry. A target of -1 falls back to the map's spawn tile.
                        if (routeData[mapIndex][3][(enemiesSpawned - 1) * 3 + 2] != -1) {
                            enemies[i]
                                    .setTarget(routeData[mapIndex][3][(enemiesSpawned - 1) * 3 + 2]);
                        } else {
                            enemies[i]
                                    .setTarget(routeData[mapIndex][0][0]);

                        }
                        SceneManager.sceneGroups[enemies[i].group].setRenderingEnable(true);
                        if (7 == enemies[i].group) {
                            SceneManager.sceneGroups[enemies[i].group].setRenderingEnable(true);
                        }
                        enemies[i].setAction((short) 0);

                        scatterEnemy(enemies[i]);

                        // Scattering repeats until isFreeOf reports the spot clear of section 2 of
                        // the current map.
                        while (!enemies[i].isFreeOf(
                                routeData[game.battle.mapIndex][2])) {
                            scatterEnemy(enemies[i]);
                        }

                        // An enemy whose type equals mission 0's threshold shows the failure
                        // notice, unless endFlag was set by a handled warning.
                        if ((eventTable[0][1] == enemies[i].type)
                                && !endFlag) {
                            game.menu.showFailure();
                        }
                    }

                    // Only one spawn per call, even when other slots are empty.
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts enemies in slots that are still occupied and dead for fewer than 45 ticks. Dying
     * enemies count as live until tick frees their slot.
     */
    private int countLiveEnemies() {
        liveCount = 0;
        for (int i = 0; i < enemies.length; i++) {
            if ((enemies[i] != null) && (enemies[i].deadTimer < 45)) {
                liveCount++;
            }
        }
        return liveCount;
    }

    /**
     * Shows mesh 2 of group 1 only on frames 32, 33, 36, 37, 41, 42, 48 and 49, and does nothing
     * for other groups.
     */
    static void updateSpriteFlip(Unit unit) {
        switch (unit.group) {

            case 1:
                if (unit.frame != 32 && unit.frame != 33 && unit.frame != 36 &&
                        unit.frame != 37 && unit.frame != 41 && unit.frame != 42 &&
                        unit.frame != 48 && unit.frame != 49) {
                    SceneManager.setMeshRendering(unit.group, unit.group, 2, false);
                } else {
                    SceneManager.setMeshRendering(unit.group, unit.group, 2, true);
                }
        }
    }

    /**
     * Per-group, per-frame effects. It toggles mesh 2 on chosen frames and starts enemy effects on
     * fixed frames. Group 0 is skipped, and groups without a case do nothing.
     */
    private void updateSpriteState(Unit unit) {

        switch (unit.group) {
            case 0:

                return;

            case 1:
                if (unit.frame != 32 && unit.frame != 33 && unit.frame != 36
                        && unit.frame != 37 && unit.frame != 41
                        && unit.frame != 42 && unit.frame != 48
                        && unit.frame != 49) {
                    SceneManager.setMeshRendering(unit.group, unit.group,
                            2, false);
                } else {

                    SceneManager.setMeshRendering(unit.group, unit.group,
                            2, true);

                }
                return;

            // Only kind 7 units of group 4 start effects, on frames 168, 174 and 180.
            case 4:
                if (unit.kind == 7) {
                    if (unit.frame == 168) {
                        game.effects.startEnemyEffect(0, unit);

                    } else if (unit.frame == 174) {
                        game.effects.startEnemyEffect(1, unit);


                    } else if (unit.frame == 180) {
                        game.effects.startEnemyEffect(5, unit);

                    }
                }
                return;
            case 6:
                // Group 6 shows mesh 2 across frames 101 to 130 and on a few single frames.
                if ((((unit.frame >= 101) && (unit.frame <= 130))) || (unit.frame == 155) || (unit.frame == 156)
                        || (unit.frame == 19)
                        || (unit.frame == 20)
                        || (unit.frame == 28)
                        || (unit.frame == 29)
                        || (unit.frame == 35)
                        || (unit.frame == 36)) {
                    SceneManager.setMeshRendering(unit.group, unit.group, 2, true);
                } else {
                    SceneManager.setMeshRendering(unit.group, unit.group, 2, false);
                }
                return;

            case 8:
                if (31 == unit.frame) {
                    game.effects.startEnemyEffect(6, unit);

                } else if (113 == unit.frame) {

                    game.effects.startEnemyEffect(7, unit);

                } else if (138 == unit.frame) {
                    game.effects.startEnemyEffect(8, unit);

                } else if (170 == unit.frame) {

                    game.effects.startEnemyEffect(4, unit);
                }
                break;
            case 9:

                if (109 == unit.frame) {

                    game.effects.startEnemyEffect(9, unit);

                } else if (125 == unit.frame) {
                    game.effects.startEnemyEffect(8, unit);
                }
                if ((unit.frame == 4) || (unit.frame == 8) || (unit.frame == 14) || (unit.frame == 19)
                        || (unit.frame == 29)) {
                    SceneManager.setMeshRendering(unit.group,
                            unit.group, 2, true);

                } else {

                    SceneManager.setMeshRendering(unit.group, unit.group, 2, false);

                }
                return;
            case 10:
                if ((unit.frame == 18) || (unit.frame == 23) || (unit.frame == 28)) {
                    SceneManager.setMeshRendering(unit.group,
                            unit.group, 2, true);
                } else {

                    SceneManager.setMeshRendering(unit.group, unit.group, 2, false);

                }
                if (unit.frame == 196) {
                    game.effects.startEnemyEffect(8, unit);
                }
                if ((unit.frame == 163) || (unit.frame == 169) || (unit.frame == 175)) {
                    game.effects.startEnemyEffect(5, unit);
                }
                return;
            case 11:
                if ((unit.frame == 81) || (unit.frame == 87) || (unit.frame == 92) || (unit.frame == 97)
                        || (unit.frame == 105)) {
                    SceneManager.setMeshRendering(unit.group, unit.group, 2, true);
                } else {
                    SceneManager.setMeshRendering(unit.group, unit.group, 2, false);
                }
                return;
        }
    }

    /**
     * Empties every enemy slot and zeroes both spawn counters, so the live cap and the stage-end
     * check restart from zero.
     */
    final void clearEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        enemyCount = 0;
        enemiesSpawned = 0;
    }

    /**
     * Drops the script panel and the canvas hint texts.
     */
    final void releaseScript() {
        game.hintTexts = null;
        textPanel = null;
    }

    /**
     * Advances the hero's freeze timer and refreshes the frame of every active enemy. tick also
     * calls it in mode 4, so animations continue during reward rolls.
     */
    private void updateActors() {
        if (game.hero != null) {
            game.hero.tickFreeze();
        }

        for (int j = 0; j < enemies.length; j++) {

            if ((enemies[j] != null) && enemies[j].active) {
                enemies[j].refreshFrame();
            }
        }
    }

    /**
     * Starts a hero effect once per attack, on a fixed frame near the start of actions 15, 16, 17,
     * 20 and 21. For example, frameTable[15][0] + 1 is the second frame of action 15. Only group 0
     * units are handled.
     */
    final void startAttackEffects(Unit unit) {
        if (unit.group == 0) {
            if (game.hero.frame == game.hero.frameTable[15][0] + 1) {
                game.effects.startHeroEffect(0,
                        game.hero);
            } else if (game.hero.frame == game.hero.frameTable[16][0] + 1) {
                game.effects.startHeroEffect(1,
                        game.hero);
            } else if (game.hero.frame == game.hero.frameTable[17][0] + 1) {
                game.effects.startHeroEffect(2,
                        game.hero);
            } else if (game.hero.frame == game.hero.frameTable[20][0] + 5) {
                game.effects.startHeroEffect(3,
                        game.hero);
            } else if (game.hero.frame == game.hero.frameTable[21][0] + 4) {
                game.effects.startHeroEffect(4, game.hero);
            }
        }
    }

    /**
     * Puts value in the first null slot. When the array is full, nothing changes.
     */
    static void fillFirstEmpty(String[] arr, String value) {
        for (int i = 0; i < arr.length; ++i) {
            if (null == arr[i]) {
                arr[i] = value;
                break;
            }
        }
    }

}
