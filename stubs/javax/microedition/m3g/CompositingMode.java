// Stand-in for JSR-184 (M3G). CompositingMode: the setters the game calls, accepted and ignored.
package javax.microedition.m3g;

/**
 * Unlike M3G, setBlending accepts an unknown mode without throwing.
 */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
    }

    public void setColorWriteEnable(boolean enable) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthOffset(float factor, float units) {
    }

    public void setAlphaThreshold(float threshold) {
    }
}
