/*
 * Models a weapon item whose five stats (level, type, base attack, bonus bit mask, enhance level)
 * decide its name, price, attack and up to four bonus lines. create picks an attack from the
 * shared weaponData table and a bonus mask by type, then initStats stores the stats and sets the
 * name through getName and the price through applyLevelValue. The weaponData and proData tables
 * are static and loaded by the first constructor call, so create and computeBonuses rely on an
 * instance having been built. drawStats turns the mask into the slots array, fills bonuses through
 * computeBonuses and draws one line per held bonus.
 */
import javax.microedition.lcdui.Graphics;

public final class Equipment extends Item {

    /**
     * Indexed as 0 level, 1 type, 2 base attack, 3 bonus bit mask, 4 enhance level, as written by
     * initStats.
     */
    int[] stats;
    private static int[] bitMasks;
    static int[] colors;
    /**
     * Per-type enhance caps; they equal the limits canEnhance tests, so for example type 2 allows
     * three enhancements.
     */
    static final int[] maxLevels;
    /**
     * Loaded from /weapon.txt on first construction; create reads only row 1, columns 0 to 6, as
     * base attack per type and, for type 4, per level.
     */
    private static short[][] weaponData;
    /**
     * The row is chosen by the nameSet argument; getName assumes every row has the length of row
     * 0, here 17.
     */
    private static String[][] itemNames;
    /**
     * Bonus values for types 1 and 2, with the row chosen by bonus bit and the column by level
     * band: levels 1-10 column 0, 11-20 column 1, 21-30 column 2.
     */
    private static int[][] levelValues;
    /**
     * Flat bonus per bit for type 3 items.
     */
    private static int[] baseValues;
    /**
     * Loaded from /pro.txt; type 4 bonuses read row level/10 - 1 and the column of the bonus bit.
     */
    private static short[][] proData;
    /**
     * Bonus value per bit index 0 to 7, not per slot; bits the item does not hold stay 0.
     */
    int[] bonuses;
    /**
     * Bit indices of the held bonuses in ascending order, with -1 for unused; drawStats rebuilds
     * it from the mask.
     */
    int[] slots;
    /**
     * Draw positions relative to the attack line for slots 0 to 3: two columns 80 apart, rows 20
     * apart.
     */
    private static int[][] drawOffsets;

    static {
        byte[] tempbyte = {10,15,20,30,50};
        colors = new int[]{16646122, 6674541, 4044011, 11689977, 16359727};
        bitMasks = new int[]{0x1,0x2,0x4,0x8,0x10,0x20,0x40,0x80};
        maxLevels = new int[]{1,2,3,5,5};
        weaponData = null;
        String[] fanNames = {"Quạt lông sơ cấp","Quạt lông","Quạt Ngọc","Quạt Mây","Quạt Minh","Nho Quạt",
                                "Quạt Tao Nhã","Quạt lông ngỗng","Quạt Minh Ngọc","Quạt Bão","Quạt Nhà Minh",
                                    "Quạt Nho Gia","Quạt siêu phong cách","Quạt Cổ Long","Quạt Thên đương và mặt đất",
                                        "Quạt Đích Hứa","Quạt Đích Cổ Long"};
        String[] spearNames = {"Thương cấp thấp", "Thương tre", "Thương đồng", "Thương sắt", "Thương thép", "Thương bạc",
                                    "Thương vàng", "Thương Trúc", "Thương đồng đỏ","Thương sắt tinh chế", "Thương thếp bí ẩn",
                                        "Ánh sáng bạc", "Thương hoàng kim", "Vương Thương", "Thương Phượng hoàng", "Thương Bạch Long",
                                            "Thương Đế vương"};
        itemNames = new String[][]{fanNames, spearNames};
        levelValues = new int[][]{{5,10,15},{10,15,20},{20,25,30},{20,25,30},{20,25,30},{3,5,8},{3,6,9}};
        baseValues = new int[]{20,20,100,0,0,0,0,0};
        proData = null;
        drawOffsets = new int[][]{{80,0},{0,20},{80,20},{0,40}};
    }

    public Equipment() {
        int[] tempIntArr = {10,50,5,5};
        int[] tempIntArr2 = {30,100,15,5};
        int[] tempIntArr3 = {50,150,35,10};
        int[][] tempIntArr4 = {tempIntArr, tempIntArr2, tempIntArr3};
        this.stats = new int[5];
        this.bonuses = new int[8];
        this.slots = new int[4];
        // The tables are static and shared, so only the first instance parses the resource files.
        if (null == weaponData) {
            weaponData = new ModelParser(getClass().getResourceAsStream("/weapon.txt")).readShortTable();
        }
        if (null == proData) {
            proData = new ModelParser(getClass().getResourceAsStream("/pro.txt")).readShortTable();
        }
    }

    /**
     * Returns base attack plus the enhancement gains, truncated to short.
     */
    final short getAttack() {
        short total = 0;
        short attack;
        if (stats[4] == 0) {
            attack = (short) stats[2];
        } else {
            // Each enhancement adds the next entry of the type's skillValues row 2; for example,
            // enhance level 2 adds entries 0 and 1 to the base attack.
            for (int i = 0; i < this.stats[4]; i++) {
                total += GameData.skillValues[stats[1]][2][i];
            }
            attack = (short) (total + stats[2]);
        }
        return attack;
    }

    /**
     * Sets the price; initStats passes the item type here, so type 0 costs 10 and type 4 costs
     * 300, while any other value leaves the price unchanged.
     */
    private static void applyLevelValue(final Equipment entry, final int level) {
        switch (level) {
            case 0:
                entry.price = 10;
                return;
            case 1:
                entry.price = 50;
                return;
            case 2:
                entry.price = 80;
                return;
            case 3:
                entry.price = 150;
                return;
            case 4:
                entry.price = 300;
                break;
            default:
                break;
        }
    }

    /**
     * The name depends on level, type and nameSet, so all three must be set together; create
     * passes enhance level 0.
     */
    static void initStats(final Equipment equipment, final int level, final int type, final int attack, final int bonusMask, final int enhanceLevel, final int nameSet) {
        equipment.stats[0] = level;
        equipment.stats[1] = type;
        equipment.stats[2] = attack;
        equipment.stats[3] = bonusMask;
        equipment.stats[4] = enhanceLevel;
        equipment.name = getName(level, type, nameSet);
        applyLevelValue(equipment, type);
    }

    /**
     * Builds a new item of the given type, with attack and bonus mask partly random for types 1
     * and 2.
     */
    static Equipment create(final int level, final int type, final int nameSet) {
        final Equipment equipment = new Equipment();
        equipment.slots = new int[4];
        int attack = 0;
        final int baseMask = 0;
        switch (type) {
            case 0: {
                attack = weaponData[1][0];
                break;
            }
            case 1: {
                // Types 1 and 2 scale their table attack by level before adding a random extra.
                attack = weaponData[1][1] * level + GameUtils.randomRange(5, 30);
                break;
            }
            case 2: {
                attack = weaponData[1][2] * level + GameUtils.randomRange(5, 30);
                break;
            }
            case 3: {
                attack = weaponData[1][3];
                break;
            }
            case 4: {
                // Only levels 10, 20 and 30 have a type 4 attack entry; any other level leaves
                // attack at 0.
                if (level == 10) {
                    attack = weaponData[1][4];
                    break;
                }
                if (level == 20) {
                    attack = weaponData[1][5];
                    break;
                }
                if (level == 30) {
                    attack = weaponData[1][6];
                    break;
                }
                break;
            }
        }
        int bonusMask = 0;
        // Type 0 gets bit 0, type 3 mask 7 sets bits 0-2, type 4 mask 39 sets bits 0, 1, 2 and 5;
        // an unknown type gets mask 0 and attack 0.
        switch (type) {
            case 0: {
                bonusMask = 1;
                break;
            }
            case 1: {
                bonusMask = (baseMask | Equipment.bitMasks[GameUtils.randomInt(7)]);
                break;
            }
            case 2: {
                // two distinct random bonus bits
                bonusMask = GameUtils.randomInt(7);
                int firstMask = baseMask | Equipment.bitMasks[bonusMask];
                int randomInt = GameUtils.randomInt(7);
                // Redraws until the second bit differs, so the mask ends up with two set bits.
                while (randomInt == bonusMask) {
                    randomInt = GameUtils.randomInt(7);
                }
                bonusMask = (firstMask | Equipment.bitMasks[randomInt]);
                break;
            }
            case 3: {
                bonusMask = 7;
                break;
            }
            case 4: {
                bonusMask = 39;
                break;
            }
        }
        initStats(equipment, level, type, attack, bonusMask, 0, nameSet);
        return equipment;
    }

    /**
     * True while the enhance level is under the type's cap, the same values as maxLevels; unknown
     * types cannot be enhanced.
     */
    final boolean canEnhance() {
        switch (this.stats[1]) {
            default: {
                return false;
            }
            case 0: {
                return this.stats[4] < 1;
            }
            case 1: {
                return this.stats[4] < 2;
            }
            case 2: {
                return this.stats[4] < 3;
            }
            case 3: {
                return this.stats[4] < 5;
            }
            case 4: {
                return this.stats[4] < 5;
            }
        }
    }

    /**
     * Picks the name column from type and level within the nameSet row; an unknown type gives
     * null.
     */
    private static String getName(final int level, final int type, final int index) {
        switch (type) {
            case 0: {
                return itemNames[index][0];
            }
            case 1: {
                // Level 12 gives (11/5)+1 = 3, so each band of five levels moves one name along.
                return itemNames[index][(level - 1) / 5 + 1];
            }
            case 2: {
                // Same banding offset by 7, so level 12 gives column 9.
                return itemNames[index][(level - 1) / 5 + 7];
            }
            case 3: {
                // Column length - 4, which is 13 for the 17-name rows.
                return itemNames[index][itemNames[0].length - 4];
            }
            case 4: {
                // Levels 10, 20 and 30 map to columns 14, 15 and 16, the last three names.
                return itemNames[index][itemNames[0].length + (level - 1) / 10 - 3];
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Returns a fresh 8-entry array; a null slots array yields all zeros.
     */
    static int[] computeBonuses(final Equipment equipment) {
        int[] bonuses = new int[8];
        if (equipment.slots != null) {
            for (int i = 0; i < equipment.slots.length; i++) {
                // -1 marks an empty slot; a fresh instance holds zeros, which read as bit 0 until
                // drawStats fills the slots.
                if (-1 != equipment.slots[i]) {
                    int slot = equipment.slots[i];
                    int value = 0;
                    switch (equipment.stats[1]) {
                        case 0: {
                            value = 5;
                            break;
                        }
                        case 1: {
                            // Level 15 gives (14)/10 = 1, so the middle column of the bit's row.
                            value = levelValues[equipment.slots[i]][(equipment.stats[0] - 1) / 10];
                            break;
                        }
                        case 2: {
                            value = levelValues[equipment.slots[i]][(equipment.stats[0] - 1) / 10];
                            break;
                        }
                        case 3: {
                            value = baseValues[equipment.slots[i]];
                            break;
                        }
                        case 4: {
                            // Level 10 reads row 0 and level 20 row 1.
                            value = proData[equipment.stats[0] / 10 - 1][equipment.slots[i]];
                            break;
                        }
                    }
                    // Stored by bit index so drawStats can look it up by the bit a slot holds.
                    bonuses[slot] = value;
                }
            }
        }
        return bonuses;
    }

    /**
     * Draws the attack line at (x, y) and the bonus lines around it, overwriting the item's slots
     * and bonuses as a side effect.
     */
    static void drawStats(final Graphics graphics, final Equipment equipment, final int x, final int y) {
        graphics.drawString(new StringBuffer("Tấn Công: ").append(equipment.getAttack()).toString(), x, y, 0);
        int mask = 1;
        int count = 0;
        equipment.slots = new int[]{-1, -1, -1, -1};
        // Scans bits 0 to 7 in ascending order, putting each set bit into the next slot; mask 39
        // gives slots {0,1,2,5}. The mask must have at most four set bits to fit the four slots.
        for (int bit = 0; bit < 8; bit = (byte)(bit + 1), mask <<= 1) {
            if ((equipment.stats[3] & mask) != 0x0) {
                equipment.slots[count++] = bit;
            }
        }
        // Bonuses are computed from the slots just rebuilt from the mask.
        equipment.bonuses = computeBonuses(equipment);
        // Empty slots (-1) match no case and draw nothing; lines for bits 2, 6 and 7 show a plain
        // number, the others a percent.
        for (int i = 0; i < equipment.slots.length; i++) {
            final int drawX = x + Equipment.drawOffsets[i][0];
            final int drawY = y + Equipment.drawOffsets[i][1];
            switch (equipment.slots[i]) {
                case 0: {
                    graphics.drawString(new StringBuffer("Chí mạng: +").append(equipment.bonuses[0]).append("%").toString(), drawX, drawY, 0);
                    break;
                }
                case 1: {
                    graphics.drawString(new StringBuffer("Hp: +").append(equipment.bonuses[1]).append("%").toString(), drawX, drawY, 0);
                    break;
                }
                case 2: {
                    graphics.drawString(new StringBuffer("Sát thương: +").append(equipment.bonuses[2]).toString(), drawX, drawY, 0);
                    break;
                }
                case 3: {
                    graphics.drawString(new StringBuffer("Kinh nghiệm: +").append(equipment.bonuses[3]).append("%").toString(), drawX, drawY, 0);
                    break;
                }
                case 4: {
                    graphics.drawString(new StringBuffer("Vàng: +").append(equipment.bonuses[4]).append("%").toString(), drawX, drawY, 0);
                    break;
                }
                case 5: {
                    graphics.drawString(new StringBuffer("Thủ: +").append(equipment.bonuses[5]).append("%").toString(), drawX, drawY, 0);
                    break;
                }
                case 6: {
                    graphics.drawString(new StringBuffer("Hồi máu: +").append(equipment.bonuses[6]).toString(), drawX, drawY, 0);
                    break;
                }
                case 7: {
                    graphics.drawString(new StringBuffer("Choáng: +").append(equipment.bonuses[7]).toString(), drawX, drawY, 0);
                    break;
                }
            }
        }
    }
}
