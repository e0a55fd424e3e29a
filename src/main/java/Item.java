/**
 * Builds item records from three parallel static tables indexed by id, 17 entries each: create
 * copies the name, price and power at that id and stores the given level and id. An id outside 0
 * to 16 throws ArrayIndexOutOfBoundsException. A default-constructed item keeps -1 markers and a
 * null name.
 */
public class Item {

	int id;
	int level;
	int power;
	String name;
	int price;

	public Item() {
		id = -1;
		name = null;
		price = -1;
		power = -1;
		level = 0;
	}
	static String []itemNames = new String[]{"Sách cổ","Rượu","Thịt lợn muối","Thịt gà","Ớt","Đồng đỏ","Sắt tinh chế","Wu Jin","Vàng","Đá","Vòng sinh mệnh","Vòng chiến binh","Vòng tàn bạo","Vòng chiến thần","Vòng cầu phúc","Vũ khí màu tím","Vũ khí màu cam"};
	private static int[] itemPrices = { 2000, 1000, 1000, 1000,1000,0,0,0,0,0, 3500, 3500, 3500, 3500 ,3500, 10000, 20000};
	private static int[] itemPowers = { 30, 200, 200, 200, 200, 20, 50, 100, 100, 10, 1000, 1000, 600, 400, 400, 2000, 4000};

	static Item create(int id, int level) {
		Item item = new Item();
		item.name = itemNames[id];
		item.price = itemPrices[id];
		item.power = itemPowers[id];
		item.level = level;
		item.id = id;
		return item;
	}
    
}
