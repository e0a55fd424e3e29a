// Stand-in for JSR-184 (M3G). Transformable: holds its own 4x4 matrix (identity by default);
// getTransform/setTransform copy it by value. Only the composite matrix is kept (no separate
// translation/orientation/scale components).
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float[] m = Transform.identity();

    public void getTransform(Transform t) {
        t.set(m);
    }

    public void setTransform(Transform t) {
        if (t == null) {
            m = Transform.identity();
        } else {
            t.get(m);
        }
    }

    void copied() {
        super.copied();
        m = (float[]) m.clone();
    }
}
