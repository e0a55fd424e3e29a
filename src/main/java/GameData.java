// Enhancement tables for equipment: skillValues[type][row][step] for item types 0..4 and their steps
// (Equipment.maxLevels 1, 2, 3, 5, 5). Row 0 is the gold a step costs, row 1 the materials it takes
// (GameMenu.upgradeNeeds picks which), row 2 the attack it adds (Equipment.getAttack).
final class GameData
{
    /**
     * Indexed by e.stats[1] (type) and e.stats[4] (step). A step must stay below the row's length,
     * and canEnhance is checked first. For example, type 3 at step 2 costs 1500 gold and 4
     * materials and adds 25 attack.
     */
    static short[][][] skillValues = {
        { { 100 }, { 1 }, { 5 } },
        { { 200, 400 }, { 1, 2 }, { 8, 12 } },
        { { 300, 600, 900 }, { 2, 3, 4 }, { 10, 15, 20 } },
        { { 500, 1000, 1500, 2000, 2500 }, { 2, 3, 4, 5, 6 }, { 15, 20, 25, 30, 35 } },
        { { 1000, 2000, 3000, 4000, 5000 }, { 3, 4, 5, 6, 8 }, { 20, 30, 40, 50, 60 } } };
}
