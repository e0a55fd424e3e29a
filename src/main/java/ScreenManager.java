/*
 * Reads a binary UI layout resource in this order: a comma-terminated image list, then a header
 * with a type and layout size, then control records until an empty control name or end of stream.
 * It builds a BaseItem tree from these records. Type 0 makes a single MenuContainer the root. Type
 * 1 makes an ItemList root whose Form records each add a page. Images are cached by name across
 * loads, and the shared menu is bound into every Button and TextField built. baseWidth and
 * baseHeight are fixed by the first layout read, so later layouts are scaled to that size.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Image;

public final class ScreenManager {

    /**
     * Set from each header. 0 means one form and 1 means a list of form pages, and this value also
     * decides how readUI finishes.
     */
    private int type;
    private BaseItem root;
    private static ScreenManager instance;
    private static GameMenu menu;
    /**
     * Parallel arrays with capacity 128: images[k] was loaded from imageKeys[k]. Names past the
     * capacity are dropped. Repeated names are appended again, but findImage returns the first
     * match.
     */
    private String[] imageKeys;
    private Image[] images;
    private int imageCount;
    private int baseWidth;
    private int baseHeight;

    /**
     * Only the first call builds the instance and binds menu; later arguments are ignored.
     * Calling the constructor directly replaces the shared instance.
     */
    public static synchronized ScreenManager getInstance(GameMenu menu) {
        if (instance == null) {
            ScreenManager.menu = menu;
            instance = new ScreenManager(menu);
        }
        return instance;
    }

    public ScreenManager(GameMenu menu) {
        type = 0;
        imageKeys = new String[128];
        images = new Image[128];
        imageCount = 0;
        ScreenManager.menu = menu;
        instance = this;
    }

    /**
     * Only items built by later loads get the new menu; items already built keep the menu they
     * were given.
     */
    static void setScreen(GameMenu menu) {
        ScreenManager.menu = menu;
    }

    /**
     * Linear search by exact name. An empty or unknown name gives null, so the item simply gets no
     * image.
     */
    private Image findImage(String filename) {
        if (filename.length() < 1) {
            return null;
        }
        int foundIndex = -1;
        for (int k = 0; k < imageCount; k++) {
            if (filename.equals(imageKeys[k])) {
                foundIndex = k;
                break;
            }
        }
        if (foundIndex == -1) {
            return null;
        }
        return images[foundIndex];
    }

    /**
     * A name of four characters or fewer, such as ".png", is never loaded. A failed load is logged
     * and gives null instead of stopping the layout.
     */
    private static Image loadImage(String filename) {
        try {
            if (filename.length() <= 4) {
                return null;
            }
            return Image.createImage(filename);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("patch = ").append(filename).toString());
            e.printStackTrace();
            return null;
        }
    }

    public final BaseItem loadUI(String filename) {
        BaseItem baseItem = null;
        try {
            // Resolved through ScreenManager.class (default package), so the name is a path from the
            // jar root, with or without a leading '/'. Any failure yields null.
            DataInputStream dis = new DataInputStream(ScreenManager.class.getResourceAsStream(filename));
            baseItem = readUI(dis);
            dis.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("UBaseUI loadUI ").append(filename).toString());
            baseItem = null;
        }
        return baseItem;
    }

    private BaseItem readUI(DataInputStream dis) {
        BaseItem baseItem = null;
        try {
            String imageList = dis.readUTF();
            int startIndex = 0;
            // Each name must end with ','. Text after the last comma is ignored and empty segments
            // are skipped, so "a.png,,b.png," caches two images but "a.png,b.png" caches only
            // a.png.
            for (int index = 0; index < imageList.length(); index++) {
                if (imageList.charAt(index) == ',') {
                    int length = index;
                    String substring = imageList.substring(startIndex, length);
                    if (substring.length() >= 1 && imageCount < imageKeys.length) {
                        imageKeys[imageCount] = substring;
                        // Only the loaded path has backslashes turned into '/'. The cache key
                        // keeps the original spelling, so image fields in the control records must
                        // use that same spelling.
                        images[imageCount] = loadImage(substring.replace('\\', '/'));
                        imageCount++;
                    }
                    startIndex = length + 1;
                }
            }
            type = dis.readByte();
            // The second header byte is read and discarded.
            dis.readByte();
            short width = dis.readShort();
            if (0 == baseWidth) {
                baseWidth = width;
            }
            short height = dis.readShort();
            if (0 == baseHeight) {
                baseHeight = height;
            }
            // Coordinates are scaled from the stored layout size to the base size in 12-bit fixed point
            if (type == 1) {
                // Scaling the layout's own size yields the base size. For example, width 240 and
                // base 240 give (240 * 983040) / 240 >> 12 = 240.
                root = new ItemList(0, 0, (baseWidth * (width << 12)) / width >> 12, (baseHeight * (height << 12)) / height >> 12);
            }
            String control = "";
            MenuContainer form = null;
            BaseItem item = null;
            MenuContainer currentForm = null;
            // Every record's fields are read before its kind is checked, so a skipped unknown
            // control still leaves the stream at the next record.
            while (!(control = dis.readUTF()).equals("")) {
                // Each value becomes stored * base / layout size. For example, base 240, layout
                // 480 and stored x 100 give (240 * 409600) / 480 = 204800, and >> 12 gives 50.
                int x = (baseWidth * (dis.readShort() << 12)) / width >> 12;
                int y = (baseHeight * (dis.readShort() << 12)) / height >> 12;
                int itemWidth = (baseWidth * (dis.readShort() << 12)) / width >> 12;
                int itemHeight = (baseHeight * (dis.readShort() << 12)) / height >> 12;
                String title = dis.readUTF();
                String text = dis.readUTF();
                String cmd = dis.readUTF();
                int bgColor = dis.readInt();
                boolean isTransparent = dis.readBoolean();
                boolean drawBorder = dis.readBoolean();
                int borderColor = dis.readInt();
                int textColor = dis.readInt();
                int focusBorderColor = dis.readInt();
                int focusBgColor = dis.readInt();
                short index = dis.readShort();
                String bgImage = dis.readUTF();
                String focusImage = dis.readUTF();
                short bgAlign = dis.readShort();
                short focusAlign = dis.readShort();
                byte textAlign = dis.readByte();
                byte imageAlign = dis.readByte();
                if (control.equals("Label")) {
                    item = new TextItem(title, x, y, itemWidth, itemHeight);
                } else if (control.equals("Button")) {
                    item = new HudItem(title, x, y, itemWidth, itemHeight);
                    ((HudItem) item).target = menu;
                } else if (control.equals("ComboBox")) {
                    // A ComboBox is tied to the form in effect when it is read. Before any Form
                    // record that form is null.
                    item = new ItemList2(currentForm, title, x, y, itemWidth, itemHeight);
                } else if (control.equals("TextField")) {
                    item = new BlinkingTextField(title, text, x, y, itemWidth, itemHeight);
                    ((BlinkingTextField) item).screen = menu;
                } else if (control.equals("TextBox")) {
                    item = new TextBar(title, text, x, y, itemWidth, itemHeight);
                } else if (control.equals("Grid")) {
                    // Every Grid becomes 3 by 3, with a third size value of half the item height.
                    item = new ItemGrid(title, x, y, itemWidth, itemHeight, 3, 3, itemHeight / 2);
                } else if (control.equals("Progress")) {
                    item = new ProgressBar(title, x, y, itemWidth, itemHeight);
                } else if (control.equals("Form")) {
                    // Any control read before the first Form finds form null. The resulting
                    // NullPointerException falls into the generic catch, and the whole load
                    // returns null.
                    if (type == 0) {
                        root = new MenuContainer(title, x, y, itemWidth, itemHeight);
                        form = (MenuContainer) root;
                        currentForm = form;
                    } else {
                        ((ItemList) root).addItem(title);
                        form = ((ItemList) root).getSelectedItem();
                        currentForm = form;
                    }
                    // On a type 1 page, the record's geometry overwrites whatever the list gave
                    // the new page.
                    form.x = x;
                    form.y = y;
                    form.width = itemWidth;
                    form.height = itemHeight;
                    item = currentForm;
                } else {
                    continue; // a control of no known kind is skipped
                }
                // setTextColor and setBorderColor also pass the color to children present at this
                // point. A Form has none yet, so its later children keep their own colors.
                item.setCommand(cmd);
                item.setBgColor(bgColor);
                item.setTransparent(isTransparent);
                item.setDrawBorder(drawBorder);
                item.setBorderColor(borderColor);
                item.setTextColor(textColor);
                item.setFocusBorderColor(focusBorderColor);
                item.setFocusBgColor(focusBgColor);
                // A Form is the container itself, so it is never added to itself.
                if (!control.equals("Form")) {
                    form.addItem(item);
                }
                // The index is cast to a byte and later matched against currentIndex by
                // refreshStates to decide focus.
                item.setIndex(index);
                item.setBgImage(findImage(bgImage));
                item.setFocusImage(findImage(focusImage));
                item.bgImageAlign = (byte) bgAlign;
                item.setFocusImageAlign(focusAlign);
                item.setTextAlign(textAlign);
                item.imageAlign = imageAlign;
                // The text comes last so its width is measured with the item's font. ProgressBar
                // parses this text as its percent.
                item.setText(text);
            }
            // In a list layout, the child whose index is 0 starts focused and every other shown
            // child is unfocused.
            if (type == 1) {
                root.currentIndex = 0;
                root.refreshStates();
            }
            baseItem = root;
        } catch (EOFException e) {
            // Running out of data ends the layout the same way an empty control name does.
            if (type == 1) {
                root.currentIndex = 0;
                root.refreshStates();
            }
            baseItem = root;
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure discards the partly built tree. root still points to that tree
            // until the next layout replaces it.
            baseItem = null;
        }
        return baseItem;
    }
}
