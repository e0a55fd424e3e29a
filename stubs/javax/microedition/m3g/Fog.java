// Stand-in for JSR-184 (M3G). Fog: the setters the game calls, accepted and ignored.
package javax.microedition.m3g;

public class Fog extends Object3D {
    public static final int LINEAR = 81;

    public Fog() {
    }

    public void setColor(int rgb) {
    }

    public void setMode(int mode) {
    }

    public void setLinear(float near, float far) {
    }
}
