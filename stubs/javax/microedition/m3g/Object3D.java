// Stand-in for JSR-184 (M3G), written from this game's call sites. It draws nothing.
// Object3D: keeps a user ID; find() searches self (Group adds its children); duplicate() is a
// shallow copy without a parent; animate() does nothing and returns 0.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    int userID;

    public Object3D find(int id) {
        return userID == id ? this : null;
    }

    public Object3D duplicate() {
        try {
            Object3D o = (Object3D) clone();
            o.copied();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Lets subclasses unshare their state in a fresh copy. */
    void copied() {
    }

    public int animate(int time) {
        return 0;
    }
}
