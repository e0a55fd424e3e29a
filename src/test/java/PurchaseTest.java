import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Each SMS offer at its place in the game, tried with the keys: the stand-in has no sms:// connection, so it is answered unpaid and grants nothing. */
public class PurchaseTest {
    /**
     * Key codes for GameHost.press: the digit keys 4, 6 and 5 move left, move right and confirm,
     * and -6 and -7 are the left and right soft keys.
     */
    static final int LEFT = 52, RIGHT = 54, OK = 53, ACCEPT = -6, BACK = -7;
    GameCanvas game;
    PurchaseScreen shop;

    @Before
    public void setUp() throws Exception {
        // The game can be wherever the previous test left it, so setUp first brings it back to the
        // title and then clears the full-version flags.
        game = GameHost.boot();
        PurchaseTest.toTitle(game);
        shop = game.purchaseScreen;
        // Both flags start at 0 so that stage 0's victory makes the offer, and so that the later
        // checks that they are still 0 prove nothing was granted.
        game.saveManager.chargeData[0] = 0; // neither the full version
        shop.saveFlag[0] = 0;
        shop.needsRefresh = false;
    }

    /** Waits for the state, then two more frames: the state change's music start may be slow, and its key reset must not eat the next key. */
    static void waitFor(int state) throws Exception {
        GameHost.waitFor(state);
        int frame = GameCanvas.frameCount;
        // The frame wait is capped at ten seconds so that a stalled game loop cannot hang the run;
        // it then returns without failing.
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.frameCount < frame + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Back to the title from wherever the last test left the game. */
    static void toTitle(GameCanvas game) throws Exception {
        // BattleController's mode and PurchaseScreen.state are static, so a test that stopped in
        // the middle of an offer leaves them set. They are reset everywhere except in states 3,
        // 126 and 0.
        if (GameCanvas.gameState != 3 && GameCanvas.gameState != 126 && GameCanvas.gameState != 0) {
            BattleController.setMode(0);
            PurchaseScreen.state = 0;
            game.setNextState(3);
        }
        waitFor(3);
    }

    /** Stage 0 with hero 0, from a new game's saves. */
    static void startStage0(GameCanvas game) throws Exception {
        game.saveManager.load(game);
        game.hero.loadHero(0);
        // Only a hero left without a host gets a new Stage; a host kept from an earlier test is
        // reused.
        if (game.hero.host == null) {
            game.hero.host = Stage.create(2, new short[] {0, 0});
        }
        game.battle.setStageIndex(0);
        game.setNextState(99);
        // State 99 is requested, but the test then waits for the battle's state 50.
        waitFor(50);
        // the stage's opening script, then its hint (and a level-up notice left by another test)
        for (int i = 0; i < 200 && !(BattleController.getMode() == 0 && game.battle.state == 2 && !game.battle.paused); i++) {
            if (BattleController.getMode() == 2 || game.battle.state == 1 || game.battle.paused) {
                GameHost.press(OK);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(2, game.battle.state);
    }

    /** Stage 0's boss falls (its main mission, as BaseScene.onDefeated hands it on); the victory then opens purchase mode 0. */
    static void winStage0(GameCanvas game) throws Exception {
        game.battle.setCurrentEvent(8);
        game.battle.triggerBeginEvents();
        // At most 300 rounds of about 50 ms each, until the purchase screen takes over as mode 3.
        for (int i = 0; i < 300 && BattleController.getMode() != 3; i++) {
            if (BattleController.getMode() == 2 || game.menu.dialog != null || game.battle.paused) {
                GameHost.press(OK); // the victory script is read with 5
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(3, BattleController.getMode());
    }

    /** Waits for the purchase screen's state (the SMS answer comes from the sender's thread). */
    static void waitScreen(int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to ten seconds; the assertion then fails with the state that
        // was reached.
        while (PurchaseScreen.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, PurchaseScreen.state);
    }

    /** Left soft pages to the prompt's last page and accepts: the SMS fails and the failure screen shows. */
    static void acceptUnpaid() throws Exception {
        // Up to 30 presses. Each one turns a page of the prompt and the last one sends. The loop
        // stops as soon as the state leaves 0, so no extra press lands on the failure screen.
        for (int i = 0; i < 30 && PurchaseScreen.state == 0; i++) {
            GameHost.press(ACCEPT);
        }
        waitScreen(5);
    }

    @Test
    public void stage0VictoryOffersTheFullVersionThenTheStoryAndCampaignSelect() throws Exception {
        startStage0(game);
        winStage0(game);
        assertEquals(0, shop.mode);
        assertEquals("j2", game.menu.frame.title);
        // pageIndex is private and is read by reflection. RIGHT and then LEFT must step it 0, 1,
        // 0.
        java.lang.reflect.Field page = PurchaseScreen.class.getDeclaredField("pageIndex");
        page.setAccessible(true);
        GameHost.press(RIGHT);
        assertEquals(1, page.getInt(shop));
        GameHost.press(LEFT);
        assertEquals(0, page.getInt(shop));
        acceptUnpaid();
        assertEquals("j1", game.menu.frame.title);
        GameHost.press(ACCEPT); // the failure screen's follow-up: the story, then the offer again
        assertEquals(6, PurchaseScreen.state);
        // OK pages through the story until the offer is back in state 0, giving up after 20
        // presses.
        for (int i = 0; i < 20 && PurchaseScreen.state != 0; i++) {
            GameHost.press(OK);
        }
        assertEquals(0, PurchaseScreen.state);
        assertEquals(3, BattleController.getMode());
        GameHost.press(BACK); // declined again: the second story, then campaign select
        assertEquals(10, PurchaseScreen.state);
        for (int i = 0; i < 20 && BattleController.getMode() == 3; i++) {
            GameHost.press(OK);
        }
        waitFor(25);
        assertEquals("zyxz", game.menu.frame.title);
        // Nothing was granted by two declines: both full-version flags are still 0.
        assertEquals(0, game.saveManager.chargeData[0]);
        assertEquals(0, shop.saveFlag[0]);
    }

    @Test
    public void levelCapOfferFromTheAttributesIsAnsweredUnpaidAndReturnsThere() throws Exception {
        startStage0(game);
        GameHost.press(BACK); // the battle's right soft key opens the attributes
        waitFor(42);
        GameHost.press(OK); // OK on the attributes offers the level cap
        assertEquals(3, BattleController.getMode());
        assertEquals(1, shop.mode);
        acceptUnpaid();
        GameHost.press(ACCEPT);
        for (int i = 0; i < 20 && PurchaseScreen.state != 0; i++) {
            GameHost.press(OK);
        }
        // Second unpaid round: this time the failure screen's ACCEPT leads to state 10 and then
        // back to the attributes rather than to the offer.
        acceptUnpaid();
        GameHost.press(ACCEPT);
        assertEquals(10, PurchaseScreen.state);
        for (int i = 0; i < 20 && BattleController.getMode() == 3; i++) {
            GameHost.press(OK);
        }
        waitFor(42);
        assertEquals("wjsx", game.menu.frame.title);
    }

    @Test
    public void goldOfferFromAMenuShowsTheNoticeAndIsAnsweredUnpaid() throws Exception {
        game.saveManager.load(game);
        game.setNextState(29);
        waitFor(29);
        // Gold is set to 0 so that the first item is out of reach and the notice shows. The same 0
        // is checked at the end to prove the unpaid offer added nothing.
        game.savedValue0 = 0;
        int gold = game.savedValue0;
        GameHost.press(OK); // buy
        GameHost.press(OK); // the first item, which costs more than there is
        waitFor(31);
        assertEquals("j3", game.menu.frame.title);
        assertNotNull(game.menu.overlay);
        GameHost.press(BACK);
        waitFor(29);
        assertEquals("djgm", game.menu.frame.title);
        assertNull(game.menu.overlay);
        // 56 is the 8 key, DOWN in StartTest: two steps down to the gold entry.
        GameHost.press(56);
        GameHost.press(56);
        GameHost.press(OK); // "Mua vàng": the gold offer through state 110
        // The gold offer opens through state 110 a few frames later, so the test polls for up to
        // about a second.
        for (int i = 0; i < 20 && BattleController.getMode() != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, shop.mode);
        acceptUnpaid();
        GameHost.press(ACCEPT);
        waitFor(29);
        assertEquals(0, BattleController.getMode());
        assertEquals("djgm", game.menu.frame.title);
        assertEquals(gold, game.savedValue0);
    }

    /**
     * Counts the filled bag slots, to show that an unpaid offer adds no item.
     */
    static int bagCount(GameCanvas game) {
        int n = 0;
        for (int i = 0; i < game.hero.items.length; i++) {
            if (game.hero.items[i] != null) {
                n++;
            }
        }
        return n;
    }

    /** A weapon area of the given tier in the current area, and the hero at its portal. */
    static void toThePortal(GameCanvas game, int tier) throws Exception {
        BattleController b = game.battle;
        b.routeData[b.mapIndex][0][2] = (short) tier;
        b.updateSaveFlag();
        // A zero cooldown lets the portal act on the next frames.
        b.portalCooldown = 0;
        for (int i = 0; i < 40 && BattleController.getMode() != 3; i++) {
            // matrix[3] and matrix[11] are the x and z of the row-major 4×4's translation. They
            // are set again on every round in case the game moves the hero between frames.
            game.hero.matrix[3] = 0;
            game.hero.matrix[11] = -100;
            Thread.sleep(50);
        }
        assertEquals(3, BattleController.getMode());
        assertEquals(3, game.purchaseScreen.mode);
    }

    @Test
    public void weaponAreaOfferBySmsIsAnsweredUnpaidAndBackInTheBattle() throws Exception {
        startStage0(game);
        int bag = bagCount(game);
        toThePortal(game, 2);
        acceptUnpaid();
        GameHost.press(ACCEPT);
        waitFor(50);
        assertEquals(0, BattleController.getMode());
        assertEquals(bag, bagCount(game));
    }

    @Test
    public void weaponAreaShortOfGoldOffersGoldThenComesBackToTheItem() throws Exception {
        startStage0(game);
        // 500 gold is short of the tier 1 item, as the notice checked below shows, and must be
        // unchanged at the end.
        game.savedValue0 = 500;
        int bag = bagCount(game);
        toThePortal(game, 1);
        GameHost.press(ACCEPT);
        assertNotNull(game.menu.overlay); // not enough gold
        GameHost.press(ACCEPT); // buy gold: state 110 hands over to the gold offer
        for (int i = 0; i < 20 && shop.mode != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, shop.mode);
        assertEquals(3, BattleController.getMode());
        acceptUnpaid();
        GameHost.press(ACCEPT);
        assertEquals(3, shop.mode); // back at the item
        assertEquals(0, PurchaseScreen.state);
        GameHost.press(BACK);
        waitFor(50);
        assertEquals(500, game.savedValue0);
        assertEquals(bag, bagCount(game));
    }

    @Test
    public void defeatWithTheFullVersionOffersReviveUnpaidAndEndsAtTheDefeatScreen() throws Exception {
        startStage0(game);
        // The revive offer, mode 4, is reached here with the full version bought first.
        PurchasePaidTest.buyFullVersion(game);
        game.hero.hp = 0;
        for (int i = 0; i < 100 && BattleController.getMode() != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, shop.mode);
        acceptUnpaid();
        GameHost.press(ACCEPT);
        waitFor(44);
        assertEquals("zdsb", game.menu.frame.title);
        // The unpaid revive leaves the hero's hp at or below 0.
        assertTrue(game.hero.hp <= 0);
    }
}
