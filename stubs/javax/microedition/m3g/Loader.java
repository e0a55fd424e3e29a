// Stand-in for JSR-184 (M3G). Loader.load checks that the named resource exists (names begin
// with "/") and throws IOException when it does not, as the real one does. It parses nothing:
// it returns one World whose find(id) makes up an empty Mesh for any id (see World).
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
        World w = new World();
        w.made = new Hashtable();
        return new Object3D[] { w };
    }
}
