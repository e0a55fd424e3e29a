// Stand-in for JSR-184 (M3G). Appearance: one texture unit that gives back what was set; the
// compositing mode, polygon mode, layer and fog are accepted unchecked and ignored.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Texture2D[] textures = new Texture2D[1];

    public Appearance() {
    }

    public void setTexture(int unit, Texture2D texture) {
        textures[unit] = texture;
    }

    public Texture2D getTexture(int unit) {
        return textures[unit];
    }

    public void setCompositingMode(CompositingMode mode) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    public void setLayer(int layer) {
    }

    public void setFog(Fog fog) {
    }

    void copied() {
        super.copied();
        textures = (Texture2D[]) textures.clone();
    }
}
