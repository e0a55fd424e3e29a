import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The hero's screens opened from the city, driven with the keys through the real MIDlet. */
public class ManagementTest {
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, OK = 53, BACK = -7;
    GameCanvas game;
    Character hero;

    @Before
    public void setUp() throws Exception {
        game = GameHost.boot();
        // Any state other than 0 or 126 is taken to mean the game has started, so the saves can be
        // loaded.
        while (GameCanvas.gameState == 0 || GameCanvas.gameState == 126) {
            Thread.sleep(50);
        }
        game.saveManager.load(game); // a new game's saves: 1000 gold, no materials, one weapon
        hero = game.hero;
        hero.loadHero(hero.kind);
    }

    /** Opens a screen as the city does; its back goes to the city (20). */
    private void open(int state, String key) throws Exception {
        game.menu.openScreen(key);
        game.setNextState(state);
        GameHost.waitFor(state);
        Thread.sleep(250); // the entry frame resets the keys
    }

    private void repeat(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameHost.press(key);
        }
    }

    private void press(int... keys) throws Exception {
        for (int k : keys) {
            GameHost.press(k);
        }
    }

    /**
     * A slot's level is used as the quantity held: books in slot 0, a material in slot 5.
     */
    private Item slot(int id) {
        return (Item) hero.slots[id];
    }

    private String dialogText() {
        return game.menu.dialog.text;
    }

    @Test
    public void inventoryEquipsTheChosenWeapon() throws Exception {
        hero.items[1] = Equipment.create(10, 2, hero.kind);
        int attack = hero.attack;
        open(28, "wd");
        press(DOWN, OK);
        assertEquals(1, hero.selectedSlot);
        assertSame(hero.items[1], hero.config);
        assertTrue(hero.attack > attack);
        press(BACK);
        GameHost.waitFor(20);
        Equipment fresh = Equipment.create(30, 4, hero.kind); // bits 0, 1, 2 and 5
        Equipment.drawStats(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), fresh, 0, 0);
        // The bonuses computed for the weapon and those shown by its first draw must be equal.
        assertArrayEquals(Equipment.computeBonuses(fresh), fresh.bonuses); // its first draw shows them all
    }

    @Test
    public void shopBuysAtThePriceAndRefusesWhatGoldOrTheBagCannotTake() throws Exception {
        // 1500 gold: the 1000 wine leaves 500, which is too little for the next 1000 item.
        game.savedValue0 = 1500;
        int attack = hero.attack;
        open(29, "djgm");
        press(OK, DOWN, OK); // buy, the wine at 1000
        assertEquals(4, game.menu.shopPage);
        press(OK); // yes
        assertEquals(500, game.savedValue0);
        assertEquals(1, slot(1).level);
        assertTrue(hero.attack > attack);
        assertEquals("Mua thành công", dialogText());
        press(OK, OK);
        assertEquals("Đầy", dialogText()); // the wine is on already
        press(OK, DOWN, OK); // salted pork at 1000
        GameHost.waitFor(31); // not enough gold: the notice that offers gold
        assertEquals(500, game.savedValue0);
        press(BACK);
        GameHost.waitFor(29);
        // Fills slots 1 to 9. With slot 0 holding the weapon in use, the purchase below must find
        // the bag full.
        for (int i = 1; i < 10; i++) {
            hero.items[i] = Equipment.create(5, 1, hero.kind);
        }
        // Gold is ample, so only the full bag can refuse the purchase, and nothing is spent.
        game.savedValue0 = 20000;
        press(OK); // buy
        repeat(DOWN, 10); // the purple weapon
        press(OK);
        assertEquals("Tui vũ khí đã đầy,hãy bán bớt đi dồ cùi", dialogText());
        assertEquals(20000, game.savedValue0);
        press(OK, BACK, BACK);
        GameHost.waitFor(20);
    }

    @Test
    public void shopSellsTheQuantityChosenAndAWeaponFromTheBag() throws Exception {
        game.savedValue0 = 0;
        slot(0).level = 3; // three revive books, sold at 30
        hero.items[1] = Equipment.create(5, 1, hero.kind); // a green weapon, sold at 50
        open(29, "djgm");
        press(DOWN, OK); // sell: the green weapon (the one in use is not for sale), then the books
        press(DOWN, OK);
        assertEquals(6, game.menu.shopPage);
        assertEquals(3, game.menu.counts[1]);
        // Four presses try to go past the 3 held. The count stops at 3.
        repeat(RIGHT, 4);
        assertEquals(3, game.menu.counts[0]); // no more than there are
        // LEFT brings the count to 2: 2 × 30 = 60 gold, and 1 book is left.
        press(LEFT, OK);
        assertEquals(60, game.savedValue0);
        assertEquals(1, slot(0).level);
        press(UP, OK, OK); // the weapon, yes

        // 60 from the books plus 50 for the green weapon gives 110.
        assertEquals(110, game.savedValue0);
        assertNull(hero.items[1]);
        press(BACK, BACK);
        GameHost.waitFor(20);
    }

    @Test
    public void upgradeNamesTheMissingMaterialsThenSpendsThem() throws Exception {
        Equipment weapon = hero.items[0]; // a basic weapon: 100 gold and 1 red copper a step
        int attack = hero.attack;
        open(30, "wqsj");
        press(OK);
        assertEquals(3, game.menu.upgradeStep);
        assertEquals("Các vật liệu cần để năng cấp vũ khí", dialogText());
        press(OK);
        // Two of each material. One step spends one of each and 100 gold: 1000 → 900, 2 → 1.
        game.savedValue1 = 2;
        slot(5).level = 2;
        press(OK, OK); // the question, yes
        assertEquals(1, weapon.stats[4]);
        assertEquals(900, game.savedValue0);
        assertEquals(1, game.savedValue1);
        assertEquals(1, slot(5).level);
        // One step adds 5 to the hero's attack.
        assertEquals(attack + 5, hero.attack);
        press(OK, OK);
        assertEquals(4, game.menu.upgradeStep); // one step is all a basic weapon takes
        press(OK, BACK);
        GameHost.waitFor(20);
    }

    @Test
    public void arrangeMovesAWeaponAndTheOneInUseFollowsItIntoTheSave() throws Exception {
        Equipment inUse = hero.items[0];
        hero.items[3] = Equipment.create(5, 1, hero.kind); // behind two gaps, which the screen closes
        hero.items[4] = Equipment.create(10, 2, hero.kind);
        open(23, "wqzl");
        assertNotNull(hero.items[2]);
        assertNull(hero.items[3]);
        press(OK, DOWN, DOWN, OK);
        assertSame(inUse, hero.items[2]);
        assertEquals(2, hero.selectedSlot);
        assertSame(inUse, hero.config);
        press(BACK);
        GameHost.waitFor(20);
        open(26, "xt");
        press(DOWN, OK); // save
        // A new SaveManager reads the stored data afresh, so what it finds was really saved.
        SaveManager restart = new SaveManager();
        restart.loadGame(game);
        int[] data = (hero.kind == 0) ? restart.zhugeData : restart.zhaoyunData;
        // data[4] is the selected slot, which moved with the weapon in use to 2.
        assertEquals(2, data[4]);
        assertEquals(1, data[25 + 1]); // each bag entry is five ints: level, type, attack, mask, step
        // Entry k starts at 25 + 5k. Slot 0 now holds the weapon made with 1, slot 1 the one made
        // with 2, and slot 2 the weapon in use.
        assertEquals(2, data[25 + 5 + 1]);
        assertEquals(inUse.stats[0], data[25 + 10]);
        press(OK, BACK);
        GameHost.waitFor(20);
    }

    @Test
    public void skillScreensChooseTheBookAndKey7sFormAndTheSaveKeepsThem() throws Exception {
        hero.collected[2] = 1;
        open(33, "jnxz");
        press(DOWN, OK); // a book still missing pages
        assertEquals("Chưa đủ 5 trang sách", dialogText());
        press(OK, DOWN, OK, OK); // the third book, yes
        assertEquals(2, hero.type);
        press(BACK);
        GameHost.waitFor(20);
        // Opens the second form, so it can be chosen below.
        hero.obtained[1] = 1;
        open(34, "jnzl");
        press(DOWN, DOWN, OK); // the third form opens at level 13
        assertEquals("Cần đạt cấp 13", dialogText());
        press(OK, DOWN, DOWN, OK, OK); // the second, yes
        assertEquals(1, hero.mode);
        press(BACK);
        GameHost.waitFor(20);
        // Saving, then clearing type and mode in memory before loading, proves the values came
        // back from the save.
        game.saveManager.save(game, hero);
        hero.type = 0;
        hero.mode = 0;
        game.saveManager.loadGame(game);
        hero.loadHero(hero.kind);
        assertEquals(2, hero.type);
        assertEquals(1, hero.mode);
    }

    @Test
    public void systemMenuSavesAndAsksBeforeGoingBackToTheTitle() throws Exception {
        game.savedValue0 = 4321;
        open(26, "xt");
        press(DOWN, OK);
        assertEquals("Đã lưu", dialogText());
        SaveManager restart = new SaveManager();
        restart.loadGame(game);
        assertEquals(4321, restart.gameData[0]);
        press(OK, DOWN, DOWN, DOWN, OK); // back to the title?
        // RIGHT selects no. The dialog closes and the system menu stays in state 26.
        press(RIGHT, OK); // no
        assertNull(game.menu.dialog);
        assertEquals(26, GameCanvas.gameState);
        press(OK, OK); // yes
        GameHost.waitFor(3);
    }

    @Test
    public void attributesOfferNoLevelCapInTheCityAndGoBackThere() throws Exception {
        open(42, "wjsx");
        assertNotNull(game.menu.heroPortrait);
        press(OK); // the level cap's story is drawn over the battle: the city offers none
        assertEquals(42, GameCanvas.gameState);
        assertEquals(0, BattleController.getMode());
        press(BACK);
        GameHost.waitFor(20);
    }
}
