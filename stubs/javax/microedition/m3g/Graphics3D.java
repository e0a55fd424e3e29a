// Stand-in for JSR-184 (M3G). Graphics3D: one instance, never null; every call is a no-op, so
// no 3D is drawn and the 2D layers still paint. bindTarget tolerates a second bind without a
// release (the real API would throw IllegalStateException).
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    public void bindTarget(Object target) {
    }

    public void releaseTarget() {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void clear(Background background) {
    }

    /**
     * Renders with no bound target too, where M3G throws IllegalStateException.
     */
    public void render(World world) {
    }

    public void render(Node node, Transform transform) {
    }
}
