// Stand-in for JSR-184 (M3G). Image2D: keeps only its format (real constant values); no pixels
// are stored. A null lcdui image, a null buffer or a mismatched size is accepted without error.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;

    /**
     * An invalid format is accepted here, though M3G throws IllegalArgumentException.
     */
    public Image2D(int format, int width, int height) {
        this.format = format;
    }

    public Image2D(int format, Object image) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    public void set(int x, int y, int width, int height, byte[] image) {
    }
}
