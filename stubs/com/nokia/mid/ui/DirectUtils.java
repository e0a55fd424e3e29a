// Stand-in for the Nokia UI API. createImage gives a mutable lcdui Image of the size asked for,
// filled with the colour's RGB. MIDP 2.0 has no mutable transparent image, so the alpha byte is
// dropped: a "transparent" (argb 0) image comes back opaque black.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    private DirectUtils() {
    }

    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }
}
