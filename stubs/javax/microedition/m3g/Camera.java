// Stand-in for JSR-184 (M3G). Camera: a Node with a public no-arg constructor; setPerspective is
// accepted and ignored (nothing is drawn). It declares nothing else: the game's RenderConstants
// extends it and adds its own lookAt/setupView/updateOffset/markMoved/isMoved.
package javax.microedition.m3g;

public class Camera extends Node {
    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
