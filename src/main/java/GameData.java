// Enhancement tables for equipment: skillValues[type][row][step], row 2 = attack added per step. No resource holds them; zeros until the data exists.
final class GameData
{
    static short[][][] skillValues = new short[5][3][5];
}
