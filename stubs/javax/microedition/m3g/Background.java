// Stand-in for JSR-184 (M3G). Background: the setters the game calls, accepted and ignored
// (Graphics3D.clear draws nothing).
package javax.microedition.m3g;

public class Background extends Object3D {
    public Background() {
    }

    public void setColor(int argb) {
    }

    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
