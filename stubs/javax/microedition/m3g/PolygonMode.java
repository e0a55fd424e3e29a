// Stand-in for JSR-184 (M3G). PolygonMode: the setters the game calls, accepted and ignored.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;

    public PolygonMode() {
    }

    /**
     * Any mode is accepted here; M3G throws IllegalArgumentException for an invalid one.
     */
    public void setCulling(int mode) {
    }

    public void setTwoSidedLightingEnable(boolean enable) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
