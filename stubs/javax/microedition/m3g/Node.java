// Stand-in for JSR-184 (M3G). Node: keeps its rendering flag (default true), alpha factor and
// parent (set by Group.addChild). Nothing is rendered.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    private boolean rendering = true;
    private float alpha = 1.0f;

    public void setRenderingEnable(boolean enable) {
        rendering = enable;
    }

    public boolean isRenderingEnabled() {
        return rendering;
    }

    public void setAlphaFactor(float a) {
        // Unchecked here; M3G rejects factors outside 0 to 1.
        alpha = a;
    }

    public Node getParent() {
        return parent;
    }

    void copied() {
        super.copied();
        parent = null;
    }
}
