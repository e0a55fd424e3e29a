import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.m3g.Transform;

import org.junit.Before;
import org.junit.Test;

/** The battle's 3D placement: the scene, the camera's axes, effects and turning, on the booted game's scene. */
public class SceneTest {
    GameCanvas game;

    @Before
    public void boot() throws Exception {
        game = GameHost.boot();
        GameHost.waitFor(3);
    }

    private static float[] matrix(Transform t) {
        float[] m = new float[16];
        t.get(m);
        return m;
    }

    @Test
    public void aReloadedSceneAndAFloaterKeepTheirScale() throws Exception {
        GameScene scene = game.scene.sceneBuilder;
        // After a second load the scene's x scale must still be 4, not a scale applied on top of
        // the first.
        scene.loadScene(); // a second load, as for a new level
        assertEquals(4, matrix(scene.sceneTransform)[0], 0.001f);
        Floater floater = new Floater(scene, 0, 0, 0);
        // Four renders: a scale applied on top of the previous frame's would show as a product far
        // above 6.
        for (int i = 0; i < 4; i++) {
            floater.render(javax.microedition.m3g.Graphics3D.getInstance());
        }
        Field f = Floater.class.getDeclaredField("transform");
        f.setAccessible(true);
        float scaleY = matrix((Transform) f.get(floater))[5];
        assertTrue(scaleY >= 5 && scaleY <= 6); // one frame's scale, not their product
    }

    @Test
    public void theCameraAboveItsTargetHasUnitAxesAndAZeroTurnKeepsTheOrientation() {
        RenderConstants camera = new RenderConstants(game);
        // The camera is at (0, 70, 120) looking at (0, 14, 0). The first two columns of its
        // rotation must come out at unit length.
        camera.matrix[3] = 0;
        camera.matrix[7] = 70;
        camera.matrix[11] = 120;
        camera.lookAt(0, 14, 0);
        float[] m = camera.matrix;
        assertEquals(1, m[0] * m[0] + m[4] * m[4] + m[8] * m[8], 0.001f);
        assertEquals(1, m[1] * m[1] + m[5] * m[5] + m[9] * m[9], 0.001f);
        // placed is row-major with its translation at (5, 7). Turning toward that same spot gives
        // a zero direction, which must leave the orientation as it was.
        float[] placed = {0, 0, 1, 5, 0, 1, 0, 0, -1, 0, 0, 7, 0, 0, 0, 1};
        Transform t = new Transform();
        SceneManager.orientToward(placed, 5, 7, 0, 0, 0, t); // a target on the spot itself
        assertEquals(1, placed[2], 0);
    }
}
