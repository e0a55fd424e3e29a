// Stand-in for JSR-184 (M3G). Mesh: no geometry, just one appearance slot that gives back what
// was set. The game never builds a Mesh; a made-up one (see World) starts with an Appearance that
// holds an image-less Texture2D at unit 0. duplicate() copies userID, appearance, transform and
// flags, and shares the Appearance as the real API does.
package javax.microedition.m3g;

public class Mesh extends Node {
    private Appearance[] appearances = new Appearance[1];

    Mesh(int id) {
        userID = id;
        Appearance a = new Appearance();
        a.setTexture(0, new Texture2D(null));
        appearances[0] = a;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance a) {
        appearances[index] = a;
    }

    void copied() {
        super.copied();
        appearances = (Appearance[]) appearances.clone();
    }
}
