/*
 * Checks the static upgrade cost table and the enhancement limit of each of the five weapon types.
 * Equipment is built with Equipment.create(10, type, 0), and its step is raised by writing
 * stats[4] directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What a weapon upgrade needs and gives. */
public class UpgradeRulesTest {
    @Test
    public void aStepCostsGoldAndTheMaterialOfTheWeaponsTier() {
        // Each row is gold, then three material counts, for types 0 to 4 at step 0.
        int[][] firstStep = { {100, 1, 0, 0}, {200, 0, 1, 0}, {300, 0, 2, 0}, {500, 0, 0, 2}, {1000, 0, 0, 3} };
        for (int type = 0; type < 5; type++) {
            assertArrayEquals(firstStep[type], GameMenu.upgradeNeeds(Equipment.create(10, type, 0)));
        }
        // At step 2, a type 2 weapon costs 900 gold and 4 material, up from 300 and 2.
        Equipment blue = Equipment.create(10, 2, 0);
        blue.stats[4] = 2;
        assertArrayEquals(new int[] {900, 0, 4, 0}, GameMenu.upgradeNeeds(blue));
    }

    @Test
    public void enhancingStopsAtTheTypesTopStepAndEachStepAddsAttack() {
        for (int type = 0; type < 5; type++) {
            Equipment e = Equipment.create(10, type, 0);
            for (int step = 0; step < Equipment.maxLevels[type]; step++) {
                int attack = e.getAttack();
                assertTrue(e.canEnhance());
                e.stats[4]++;
                assertTrue(e.getAttack() > attack);
            }
            assertFalse(e.canEnhance());
        }
    }
}
