// Stand-in for JSR-184 (M3G). World: stores its camera and background. A World returned by
// Loader parses nothing; its find(id) answers any id not found among its children with an empty
// Mesh carrying that id, made on the first request, added as a child and kept for later requests.
package javax.microedition.m3g;

import java.util.Hashtable;

public class World extends Group {
    private Camera camera;
    private Background background;
    /** Meshes made up for a loaded World, by id; null for a World built by the game. */
    Hashtable made;

    public World() {
    }

    public void setActiveCamera(Camera c) {
        camera = c;
    }

    public void setBackground(Background b) {
        background = b;
    }

    public Object3D find(int id) {
        Object3D o = super.find(id);
        if (o != null || made == null) {
            return o;
        }
        Integer key = Integer.valueOf(id);
        o = (Object3D) made.get(key);
        if (o == null) {
            Mesh m = new Mesh(id);
            addChild(m);
            made.put(key, m);
            o = m;
        }
        return o;
    }

    void copied() {
        super.copied();
        made = null;
    }
}
