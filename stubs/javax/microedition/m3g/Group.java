// Stand-in for JSR-184 (M3G). Group: a list of children. addChild silently re-parents (the real
// API throws instead); find searches self, then the children depth-first. A duplicate has no
// children (shallow copy).
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    public Group() {
    }

    /**
     * Adding itself or an ancestor is accepted here, though M3G throws IllegalArgumentException.
     */
    public void addChild(Node child) {
        if (child.parent == this) {
            return;
        }
        if (child.parent instanceof Group) {
            ((Group) child.parent).removeChild(child);
        }
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Object3D find(int id) {
        Object3D o = super.find(id);
        for (int i = 0; o == null && i < children.size(); i++) {
            o = ((Object3D) children.elementAt(i)).find(id);
        }
        return o;
    }

    void copied() {
        super.copied();
        children = new Vector();
    }
}
