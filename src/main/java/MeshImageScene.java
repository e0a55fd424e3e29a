/*
 * A 3D scene that uses the same three-image texture setup, but takes its texture names from a
 * fixed table for groups 9, 10 and 11 only. Any other group leaves the meshes as they are.
 */
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;

public final class MeshImageScene extends BaseScene {
	private Image2D[] images;
	/**
	 * Row r holds the names for group 9 + r, and column i pairs with images[i] and the i-th mesh
	 * in that group's meshIndexTable row.
	 */
	private String[][] meshNames;

	public MeshImageScene(GameCanvas canvas) {
		super(canvas);
		this.images = null;
		this.meshNames = new String[][]{{"ct_9", "cwt_9", "ctt_9"}, {"ct_10", "cwt_10", "ctt_10"}, {"ct_11", "cwt_11", "ctt_11"}};
	}

	/**
	 * The images are created only on the first call. Later calls just load the requested level.
	 */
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
		// Each case picks the meshNames row for its group. Group 9 uses row 0, group 10 row 1 and
		// group 11 row 2.
		switch(this.group) {
		case 9:
			for(int i = 0; i < SceneManager.meshIndexTable[this.group].length; ++i) {
				SceneManager.applyTexture((Mesh)SceneManager.sceneGroups[this.group].find(SceneManager.meshIndexTable[this.group][i]), this.images[i], this.meshNames[0][i], 0, 162, true, 0, true);
			}

			return;
		case 10:
			for(int i = 0; i < SceneManager.meshIndexTable[this.group].length; ++i) {
				SceneManager.applyTexture((Mesh)SceneManager.sceneGroups[this.group].find(SceneManager.meshIndexTable[this.group][i]), this.images[i], this.meshNames[1][i], 0, 162, true, 0, true);
			}

			return;
		case 11:
			for(int i = 0; i < SceneManager.meshIndexTable[this.group].length; ++i) {
				SceneManager.applyTexture((Mesh)SceneManager.sceneGroups[this.group].find(SceneManager.meshIndexTable[this.group][i]), this.images[i], this.meshNames[2][i], 0, 162, true, 0, true);
			}
		// Case 11 falls into this empty default, so any other group applies no textures.
		default:
		}
	}
}
