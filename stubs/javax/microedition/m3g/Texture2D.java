// Stand-in for JSR-184 (M3G). Texture2D: stores its image (null and any size accepted, no
// power-of-two check); the blending mode is ignored and nothing is sampled.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_REPLACE = 228;

    private Image2D image;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
    }
}
