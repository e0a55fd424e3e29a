/*
 * Checks what each purchase grants once it is paid: the full version, the level cap, gold, special
 * equipment and a revive. No real payment is made. Each test calls setResult(true) on the game's
 * PurchaseScreen, presses 5 to leave its result screen, and checks the game in memory. It then
 * checks a fresh SaveManager's loadGame to show the grant was stored. setUp goes to the title
 * through PurchaseTest's helper and clears the full-version flag in both the save data and the
 * screen, so each test starts unpaid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** What each purchase grants once paid: the paid answer is the test's own call of the screen's result method. */
public class PurchasePaidTest {
    /**
     * 53 is the MIDP code for key 5 and -6 the left soft key.
     */
    static final int OK = 53, ACCEPT = -6;
    GameCanvas game;
    PurchaseScreen shop;

    @Before
    public void setUp() throws Exception {
        game = GameHost.boot();
        PurchaseTest.toTitle(game);
        shop = game.purchaseScreen;
        // chargeData[0] is the value the full-version test expects to become 1, so it starts at 0
        // here.
        game.saveManager.chargeData[0] = 0;
        shop.saveFlag[0] = 0;
        shop.needsRefresh = false;
    }

    /** The full version, bought in the battle by the test's own paid answer. */
    static void buyFullVersion(GameCanvas game) throws Exception {
        // Mode 0 is the purchase the full-version test checks; the paid answer moves the screen to
        // state 1, and 5 returns the battle to mode 0.
        game.purchaseScreen.setMode(0);
        game.purchaseScreen.setResult(true);
        assertEquals(1, PurchaseScreen.state);
        GameHost.press(OK);
        assertEquals(0, BattleController.getMode());
    }

    /**
     * A new SaveManager reads only what was written to the record store, so a value found there
     * was stored and not just held in memory.
     */
    private SaveManager restart() {
        SaveManager saves = new SaveManager();
        saves.loadGame(game);
        return saves;
    }

    @Test
    public void fullVersionSetsItsFlagsAndSavesThem() throws Exception {
        PurchaseTest.startStage0(game);
        buyFullVersion(game);
        PurchaseTest.waitFor(50);
        assertEquals(1, game.saveManager.chargeData[0]);
        assertEquals(1, restart().chargeData[0]);
        byte[] flag = new byte[1];
        // "zbyz" is a separate record, read here into a one-byte buffer.
        SaveManager.readArray(flag, "zbyz");
        assertEquals(1, flag[0]);
    }

    @Test
    public void levelCapPaidRaisesTheHeroToLevel30AndSavesIt() throws Exception {
        PurchaseTest.startStage0(game);
        int maxHp = game.hero.maxHp, attack = game.hero.attack;
        GameHost.press(-7); // the battle's right soft key opens the attributes
        PurchaseTest.waitFor(42);
        GameHost.press(OK); // OK on the attributes offers the level cap
        shop.setResult(true);
        assertEquals(1, PurchaseScreen.state);
        GameHost.press(OK);
        PurchaseTest.waitFor(42);
        assertEquals("wjsx", game.menu.frame.title);
        assertEquals(30, game.hero.level);
        assertTrue(game.hero.maxHp > maxHp && game.hero.attack > attack);
        SaveManager saves = restart();
        // Index 0 of the hero's own save array is expected to hold the new level.
        assertEquals(30, ((game.hero.kind == 0) ? saves.zhugeData : saves.zhaoyunData)[0]);
    }

    @Test
    public void goldAddsThreeThousandSavesAndReturnsToTheShop() throws Exception {
        game.saveManager.load(game);
        game.setNextState(29);
        PurchaseTest.waitFor(29);
        int gold = game.savedValue0;
        // Purchase 2 is offered from state 29; the loop polls up to a second for mode 3 before the
        // paid answer is given.
        game.menu.offerPurchase(2, 29);
        for (int i = 0; i < 20 && BattleController.getMode() != 3; i++) {
            Thread.sleep(50);
        }
        shop.setResult(true);
        GameHost.press(OK);
        PurchaseTest.waitFor(29);
        assertEquals(gold + 3000, game.savedValue0);
        assertEquals(gold + 3000, restart().gameData[0]);
    }

    @Test
    public void specialEquipmentGoesIntoTheBagAndIsSaved() throws Exception {
        PurchaseTest.startStage0(game);
        PurchaseTest.toThePortal(game, 2);
        // The first empty bag slot is found before paying, because that is where the equipment is
        // expected to land.
        int free = 0;
        while (game.hero.items[free] != null) {
            free++;
        }
        shop.setResult(true);
        assertEquals(4, PurchaseScreen.state);
        GameHost.press(OK);
        PurchaseTest.waitFor(50);
        assertNotNull(game.hero.items[free]);
        assertEquals(30, game.hero.items[free].stats[0]);
        SaveManager saves = restart();
        // Bag entries are five ints from index 25, so slot free starts at 25 + free * 5; with free
        // = 2 that is 35, holding stats[0].
        assertEquals(30, ((game.hero.kind == 0) ? saves.zhugeData : saves.zhaoyunData)[25 + free * 5]);
        byte[] flags = new byte[6];
        SaveManager.readArray(flags, "saveWqData");
        // saveWqData keeps a flag per weapon; kind 1 checks index 2 and kind 0 index 5.
        assertEquals(1, flags[(game.hero.kind == 1) ? 2 : 5]); // this hero's tier-2 weapon
    }

    @Test
    public void reviveRestoresTheHeroAndGoesBackToTheBattle() throws Exception {
        PurchaseTest.startStage0(game);
        buyFullVersion(game);
        // With hp at 0, the battle is polled up to 5 seconds for mode 3, where the screen's mode 4
        // offers the revive.
        game.hero.hp = 0;
        for (int i = 0; i < 100 && BattleController.getMode() != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, shop.mode);
        shop.setResult(true);
        GameHost.press(OK);
        PurchaseTest.waitFor(50);
        assertEquals(0, BattleController.getMode());
        assertEquals(game.hero.maxHp, game.hero.hp);
        assertTrue(game.hero.hp > 0);
    }
}
