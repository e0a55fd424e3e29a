/*
 * A 3D scene that creates three texture images once (64x64 RGB, then 32x32 RGB and 32x32 RGBA) and
 * loads the level on each setup. updateMeshes puts images[i] onto each mesh listed for the current
 * group, using a texture name built from prefix i plus the group number.
 */
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;

public final class ItemMeshScene extends BaseScene {
	private Image2D[] images;

	public ItemMeshScene(GameCanvas canvas) {
		super(canvas);
		this.images = null;
	}

	final void setup(int levelIndex) {
		if(this.images == null) {
			this.images = new Image2D[3];
			this.images[0] = new Image2D(Image2D.RGB, 64, 64);
			this.images[1] = new Image2D(Image2D.RGB, 32, 32);
			this.images[2] = new Image2D(Image2D.RGBA, 32, 32);
		}

		this.loadLevel(levelIndex);
	}

	final void updateMeshes() {
		for(int i = 0; i < SceneManager.meshIndexTable[this.group].length; ++i) {
			// The group's meshIndexTable row can have at most three entries, because images has
			// exactly three.
			SceneManager.applyTexture((Mesh)SceneManager.sceneGroups[this.group].find(SceneManager.meshIndexTable[this.group][i]), this.images[i], texturePrefixes[i] + this.group, 0, 162, true, 0, true);
		}

	}
}
