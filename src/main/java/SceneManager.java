/*
 * Builds and keeps an M3G scene: buildScene puts a camera, a GameScene's group and a depth-only
 * background into a fresh World, while static helpers load .m3g files into twelve hideable mesh
 * groups, copy single meshes and give meshes textured appearances. The texture helpers unpack MIDP
 * ARGB pixels into an Image2D, and all attach the one static Fog, so setFogColor recolors the fog
 * on every mesh they have set up. That fog exists only after the constructor has run, and a group
 * must be loaded with loadGroup before its meshes are shown, hidden or toggled.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class SceneManager
{
	private static GameCanvas		game;

	/**
	 * Slot i holds the meshes that row i of meshIndexTable names in file c_i, and stays null until
	 * loadGroup(i) runs.
	 */
	static Group[] sceneGroups = new Group[12];

	static World world = null;
	RenderConstants camera = null;
	GameScene sceneBuilder = null;

	private static Fog fog;

	/**
	 * Palette for setFogColor: index 0 matches the color the constructor gives the fog, and
	 * indices outside 0..3 throw.
	 */
	private int[] fogColors =
	{
	13220787,   
	4204802,
	16762770,
	13887999};

	Background background = null;

	/**
	 * Scratch vectors reused by every orientToward call; no code in this class writes
	 * direction[1], so it keeps its initial 0.
	 */
	private static float direction[] = new float[3];
	private static float sideVector[] = new float[3];

	/**
	 * Row r lists the user IDs that loadGroup(r) pulls from c_r.m3g; for example, row 1 moves IDs
	 * 338, 339, 337 and 340 into sceneGroups[1].
	 */
	static short[][] meshIndexTable = {
	{228, 229, 230}, {338, 339, 337, 340}, {168, 167}, {168, 167}, {183, 182},
	{181, 182}, {252, 251, 253}, {190, 191}, {168, 169}, {277, 276, 275},
	{280, 279, 281}, {272, 273, 271}};

	public SceneManager(GameCanvas game)
	{
		super();
		SceneManager.game = game;

		fog = new Fog();
		fog.setColor(13220787);
		fog.setMode(Fog.LINEAR);
		// Fog fades in linearly between distance 110 (none) and 150 (full).
		fog.setLinear(110.0F, 150.0F);

	}

	final void setFogColor(int index)
	{
		fog.setColor(this.fogColors[index]);
	}

	final void buildScene()
	{
		if(null != this.sceneBuilder)
		{
			// A node has one parent: the camera and the scene group leave the old world first.
			world.removeChild(this.camera);
			world.removeChild(this.sceneBuilder.group);
		}
		world = new World();

		// The camera, the scene builder and the background are each created once and reused on
		// every later rebuild; only the World is new each time.
		if(null == this.camera)
		{
			this.camera = new RenderConstants(game);
		}

		float[] target =
		{
		0, RenderConstants.cameraHeights[0], RenderConstants.cameraDistances[0]};

		this.camera.setupView(target,
		240,
		240,
		14);

		if(null == this.sceneBuilder)
		{
			this.sceneBuilder = new GameScene();
		}
		// loadScene runs on every build, before its group is added to the new World.
		this.sceneBuilder.loadScene();
		world.addChild(this.sceneBuilder.group);

		world.addChild(this.camera);

		world.setActiveCamera(this.camera);

		if(null == this.background)
		{
			this.background = new Background();
		}
		this.background.setColor(0x8800);
		// With color clearing off, 0x8800 is never painted: each frame only the depth buffer is
		// cleared, and the color buffer keeps its previous contents.
		this.background.setColorClearEnable(false);
		this.background.setDepthClearEnable(true);
		world.setBackground(this.background);
	}

	private static World loadWorld(String fileName)
	{
		Object3D[] scene = null;
		try
		{
			// Returns the first World among the loaded root objects, or null if the file holds
			// none or any exception is thrown, such as for a missing resource.
			scene = Loader.load("/" + fileName + ".m3g");
			for(int i = 0; i < scene.length; i++)
			{
				if(scene[i] instanceof World)
				{
					return (World)scene[i];
				}
			}
		}
		catch(Exception e)
		{
			return null;
		}

		return null;
	}

	static Mesh loadMesh(String fileName, int userId)
	{
		Object3D[] scene = null;
		World w = null;
		try
		{
			scene = Loader.load("/" + fileName + ".m3g");
			for(int i = 0; i < scene.length; i++)
			{
				if(scene[i] instanceof World)
				{
					w = (World)scene[i];
					// duplicate yields a parentless copy that can be added elsewhere; an unknown
					// userId makes find return null, and the exception that follows is caught, so
					// null is returned.
					return (Mesh)w.find(userId).duplicate();
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("loadMesh =  " + e.toString());
			return null;
		}
		return null;
	}

	static void loadGroup(int index)
	{
		sceneGroups[index] = new Group();
		// For index 4 this loads /c_4.m3g and moves IDs 183 and 182 into the new group.
		loadGroupMeshes("c_" + index, meshIndexTable[index], index);
	}

	/**
	 * Copies the image file's pixels into image2D, overwriting its contents, and gives the mesh a
	 * new textured appearance on submesh 0. The image must match image2D in size, and image2D must
	 * be RGB or RGBA.
	 */
	static final void applyTexture(Mesh mesh, Image2D image2D,
	String textureFileName,
	int textureWrappingS, int culling, boolean correction,
	int appearanceLayer, boolean isDepthTestEnable)
	{
		Image img = GameUtils.loadImage(textureFileName);
		int imageFormat = image2D.getFormat();
		int rgbCount = img.getWidth() * img.getHeight();
		int[] rgbData = new int[rgbCount];
		int width = img.getWidth();
		int height = img.getHeight();
		// getRGB fills rgbData row by row, one 0xAARRGGBB int per pixel.
		img.getRGB(rgbData, 0, width, 0, 0, width, height);
		// unpack ARGB pixels into the byte layout of the target image format
		byte[] buffer = null;
		if(imageFormat == Image2D.RGB)
		{
			buffer = new byte[(rgbData.length) * 3];
			for(int k = 0; k < rgbData.length; k++)
			{
				// (p << 8) >> 24 drops alpha and keeps red, (p << 16) >> 24 keeps green, and the
				// cast keeps blue: p = 0x80FF4020 gives FF, 40, 20.
				buffer[3* k + 0] = (byte)((rgbData[k] << 8) >> 24);
				buffer[3* k + 1] = (byte)((rgbData[k] << 16) >> 24);
				buffer[3* k + 2] = (byte)(rgbData[k]);
			}
		}
		else if(imageFormat == Image2D.RGBA)
		{
			buffer = new byte[(rgbData.length) << 2];
			for(int k = 0; k < rgbData.length; k++)
			{
				buffer[(k << 2) + 0] = (byte)((rgbData[k] << 8) >> 24);
				buffer[(k << 2) + 1] = (byte)((rgbData[k] << 16) >> 24);
				buffer[(k << 2) + 2] = (byte)(rgbData[k]);
				// Alpha is stored last, so 0x80FF4020 becomes FF 40 20 80.
				buffer[(k << 2) + 3] = (byte)(rgbData[k] >> 24);
			}
		}
		else if(imageFormat == Image2D.ALPHA)
		{
			buffer = new byte[(rgbData.length) << 2];
			for(int k = 0; k < rgbData.length; k++)
			{
				buffer[(k << 2) + 0] = (byte)((rgbData[k] << 8) >> 24);
				buffer[(k << 2) + 1] = (byte)((rgbData[k] << 16) >> 24);
				buffer[(k << 2) + 2] = (byte)(rgbData[k]);
				buffer[(k << 2) + 3] = (byte)(rgbData[k] >> 24);
			}
		}
		image2D.set(0, 0, width, height, buffer);

		// textureWrappingS and correction are not read: perspective correction is always off and
		// two-sided lighting on.
		Appearance appear = new Appearance();
		Texture2D texture = new Texture2D(image2D);

		// REPLACE makes the texel color stand in for the lit or vertex color.
		texture.setBlending(Texture2D.FUNC_REPLACE);

		mesh.setRenderingEnable(true);

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(culling);
		polygonMode.setTwoSidedLightingEnable(true);
		polygonMode.setPerspectiveCorrectionEnable(false);

		appear.setTexture(0, texture);

		final CompositingMode compositingMode = new CompositingMode();
		polygonMode.setTwoSidedLightingEnable(true);
		compositingMode.setBlending(CompositingMode.ALPHA);
		compositingMode.setColorWriteEnable(true);
		compositingMode.setAlphaWriteEnable(false);
		compositingMode.setDepthTestEnable(isDepthTestEnable);
		compositingMode.setDepthWriteEnable(true);
		compositingMode.setDepthOffset(0.0f, 0.0f);

		appear.setCompositingMode(compositingMode);
		appear.setPolygonMode(polygonMode);
		// appearanceLayer places this mesh in the draw order relative to other layers.
		appear.setLayer(appearanceLayer);
		appear.setFog(fog);
		mesh.setAppearance(0, appear);

	}

	static final void applyTextureAlphaKey(Mesh mesh, Image2D image2D,
	String textureFileName,
	int culling, int wrappingModeT, boolean correction,
	int appearanceLayer, boolean isDepthWriteEnable,
	boolean isDepthTestEnable, boolean isAlphaWriteEnable,
	boolean isAlphaSetKey, boolean isAlphaSetColorKey, boolean isAlphaWriteKey)
	{
		// None of the parameters after textureFileName is read: culling is fixed to back faces,
		// the layer to 0, depth test on, depth write off and alpha write on.
		Image img = GameUtils.loadImage(textureFileName);
		int imageFormat = image2D.getFormat();
		int rgbCount = img.getWidth() * img.getHeight();
		int[] rgbData = new int[rgbCount];
		int width = img.getWidth();
		int height = img.getHeight();
		img.getRGB(rgbData, 0, width, 0, 0, width, height);
		byte[] buffer = null;
		if(imageFormat == Image2D.RGB)
		{
			buffer = new byte[(rgbData.length) * 3];
			for(int k = 0; k < rgbData.length; k++)
			{
				buffer[3* k + 0] = (byte)((rgbData[k] << 8) >> 24);
				buffer[3* k + 1] = (byte)((rgbData[k] << 16) >> 24);
				buffer[3* k + 2] = (byte)(rgbData[k]);
			}
		}
		else if(imageFormat == Image2D.RGBA)
		{
			buffer = new byte[(rgbData.length) << 2];
			for(int k = 0; k < rgbData.length; k++)
			{
				buffer[(k << 2) + 0] = (byte)((rgbData[k] << 8) >> 24);
				buffer[(k << 2) + 1] = (byte)((rgbData[k] << 16) >> 24);
				buffer[(k << 2) + 2] = (byte)(rgbData[k]);
				buffer[(k << 2) + 3] = (byte)(rgbData[k] >> 24);
				// opaque white pixels become fully transparent
				if((buffer[(k << 2) + 0] == -1) &&
				(buffer[(k << 2) + 1] == -1) &&
				(buffer[(k << 2) + 2] == -1) &&
				(buffer[(k << 2) + 3] == -1))
				{
					buffer[(k << 2) + 3] = 0;
				}
			}
		}
		else if(imageFormat == Image2D.ALPHA)
		{
			buffer = new byte[(rgbData.length) << 2];
			for(int k = 0; k < rgbData.length; k++)
			{
				// In this branch alpha is stored first: 0x80FF4020 becomes 80 FF 40 20.
				buffer[(k << 2) + 1] = (byte)((rgbData[k] << 8) >> 24);
				buffer[(k << 2) + 2] = (byte)((rgbData[k] << 16) >> 24);
				buffer[(k << 2) + 3] = (byte)(rgbData[k]);
				buffer[(k << 2) + 0] = (byte)(rgbData[k] >> 24);
			}
		}
		image2D.set(0, 0, width, height, buffer);

		Appearance appear = new Appearance();
		Texture2D texture = new Texture2D(image2D);

		texture.setBlending(Texture2D.FUNC_REPLACE);

		mesh.setRenderingEnable(true);

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_BACK);
		polygonMode.setTwoSidedLightingEnable(true);
		polygonMode.setPerspectiveCorrectionEnable(false);

		appear.setTexture(0, texture);

		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setBlending(CompositingMode.ALPHA);
		compositingMode.setColorWriteEnable(true);
		compositingMode.setAlphaWriteEnable(true);
		compositingMode.setDepthTestEnable(true);
		compositingMode.setDepthWriteEnable(false);
		// Fragments with alpha below 0.2 are discarded, so the keyed white pixels draw nothing.
		compositingMode.setAlphaThreshold(0.2f);

		appear.setCompositingMode(compositingMode);
		appear.setPolygonMode(polygonMode);
		appear.setLayer(0);
		appear.setFog(fog);
		mesh.setAppearance(0, appear);
	}

	static final void applyTextureNoImage(Mesh mesh, Image2D image2D,
	int culling, int wrappingModeS, int appearanceLayer, boolean correction)
	{
		// Uses image2D's pixels as they are; culling, wrappingModeS, appearanceLayer and
		// correction are not read, and the mesh always gets no culling, perspective correction,
		// depth test and depth write, and layer 0.
		Appearance appear = new Appearance();
		Texture2D texture = new Texture2D(image2D);

		texture.setBlending(Texture2D.FUNC_REPLACE);

		mesh.setRenderingEnable(true);

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_NONE);
		polygonMode.setPerspectiveCorrectionEnable(true);

		appear.setTexture(0, texture);

		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setBlending(CompositingMode.ALPHA);
		compositingMode.setColorWriteEnable(true);
		compositingMode.setAlphaWriteEnable(true);
		compositingMode.setDepthTestEnable(true);
		compositingMode.setDepthWriteEnable(true);

		appear.setCompositingMode(compositingMode);
		appear.setPolygonMode(polygonMode);
		appear.setLayer(0);
		appear.setFog(fog);
		mesh.setAppearance(0, appear);
	}

	static final void applyOptionalTexture(Mesh mesh, Image2D image2D,
	String textureFileName,
	int wrappingModeT, int culling, int appearanceLayer, boolean isDepthWriteEnable)
	{
		Image img = null;
		// A null name skips the pixel upload, so the texture shows whatever image2D already holds.
		if(null != textureFileName)
		{
			img = GameUtils.loadImage(textureFileName);
			int imageFormat = image2D.getFormat();
			int rgbCount = img.getWidth() * img.getHeight();
			int[] rgbData = new int[rgbCount];
			int width = img.getWidth();
			int height = img.getHeight();
			img.getRGB(rgbData, 0, width, 0, 0, width, height);
			byte[] buffer = null;
			if(imageFormat == Image2D.RGB)
			{
				buffer = new byte[(rgbData.length) * 3];
				for(int k = 0; k < rgbData.length; k++)
				{
					buffer[3* k + 0] = (byte)((rgbData[k] << 8) >> 24);
					buffer[3* k + 1] = (byte)((rgbData[k] << 16) >> 24);
					buffer[3* k + 2] = (byte)(rgbData[k]);
				}
			}
			else if(imageFormat == Image2D.RGBA)
			{
				buffer = new byte[(rgbData.length) << 2];
				for(int k = 0; k < rgbData.length; k++)
				{
					buffer[(k << 2) + 0] = (byte)((rgbData[k] << 8) >> 24);
					buffer[(k << 2) + 1] = (byte)((rgbData[k] << 16) >> 24);
					buffer[(k << 2) + 2] = (byte)(rgbData[k]);
					buffer[(k << 2) + 3] = (byte)(rgbData[k] >> 24);
				}
			}
			else if(imageFormat == Image2D.ALPHA)
			{
				buffer = new byte[rgbData.length];
				for(int k = 0; k < rgbData.length; k++)
				{
					// One byte per pixel, taken from the alpha channel: 0x80FF4020 gives 0x80.
					buffer[k] = (byte)(rgbData[k] >> 24);
				}
			}
			image2D.set(0, 0, width, height, buffer);
		}

		Appearance appear = new Appearance();
		Texture2D texture = new Texture2D(image2D);

		texture.setBlending(Texture2D.FUNC_REPLACE);

		mesh.setRenderingEnable(true);

		// wrappingModeT and culling are not read and culling is always off, while appearanceLayer
		// and isDepthWriteEnable are applied.
		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_NONE);
		polygonMode.setPerspectiveCorrectionEnable(true);

		appear.setTexture(0, texture);

		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setBlending(CompositingMode.ALPHA);
		compositingMode.setColorWriteEnable(true);
		compositingMode.setAlphaWriteEnable(true);
		compositingMode.setDepthTestEnable(true);
		compositingMode.setDepthWriteEnable(isDepthWriteEnable);

		appear.setCompositingMode(compositingMode);
		appear.setPolygonMode(polygonMode);
		appear.setLayer(appearanceLayer);
		appear.setFog(fog);
		mesh.setAppearance(0, appear);
	}

	// Rotates the matrix about Y so it faces (targetX, targetZ) on the XZ plane; translation is kept.
	// The up axis is not read: Y is always up.
	static final void orientToward(float[] matrix, float targetX, float targetZ,
    int upX, int upY, int upZ, Transform transform)
	{
		// matrix is row-major, so elements 3 and 11 are the current X and Z position; height is
		// ignored, giving a direction on the XZ plane.
		direction[0] = targetX - matrix[3];
		direction[2] = targetZ - matrix[11];
		double length = Math.sqrt(direction[0] * direction[0]
			+ direction[2] * direction[2]);
		double div = 1;
		if(length != 0)
		{
			div = 1. / length;
		}
		else
		{
			System.out.println("length == 0");
			return; // no direction: the orientation is kept
		}
		// From (0, 0) toward (3, 4) the length is 5, so direction becomes (0.6, 0, 0.8).
		direction[0] *= div;
		direction[2] *= div;
		sideVector[0] = -direction[2];
		sideVector[1] = 0.0f;
		sideVector[2] = direction[0];
		// Column 0 is -sideVector, i.e. (direction[2], 0, -direction[0]); column 1 is the Y axis
		// and column 2 is direction, so local Z points at the target. A target straight along +Z
		// gives the identity rotation.
		matrix[0] = -sideVector[0];
		matrix[4] = 0.0f;
		matrix[8] = -sideVector[2];
		matrix[1] = 0.0f;
		matrix[5] = 1.0f;
		matrix[9] = 0.0f;
		matrix[2] = direction[0];
		// direction[1] is never set in this method, so this copies whatever an earlier caller
		// left there.
		matrix[6] = direction[1];
		matrix[10] = direction[2];
		// The bottom row is reset to 0 0 0 1; elements 3, 7 and 11 are left alone, so the position
		// survives.
		matrix[12] = 0.0f;
		matrix[13] = 0.0f;
		matrix[14] = 0.0f;
		matrix[15] = 1.0f;

		transform.set(matrix);
	}

	/**
	 * Moves the listed meshes out of their loaded parents into sceneGroups[groupIndex], which
	 * starts hidden. An ID missing from the file makes find return null and throws.
	 */
	private static void loadGroupMeshes(String fileName, short[] meshIds, int groupIndex)
	{
		// If loadWorld returns null, w.find throws; sceneGroups[groupIndex] must already exist, as
		// loadGroup arranges.
		World w = loadWorld(fileName);
		Mesh[] meshes = new Mesh[meshIds.length];
		for(int k = 0; k < meshes.length; k++)
		{
			meshes[k] = (Mesh)(w.find(meshIds[k]));
			// Each loaded mesh still hangs in the file's scene graph, and an M3G node may have
			// only one parent, so it is detached before addChild.
			if(meshes[k].getParent() != null)
			{
				((Group)meshes[k].getParent()).removeChild(meshes[k]);
			}

			sceneGroups[groupIndex].addChild(meshes[k]);
			// Set on every pass, but only the end state matters: the group stays hidden until a
			// caller enables it.
			sceneGroups[groupIndex].setRenderingEnable(false);
		}
	}

	/**
	 * Finds the third ID of row meshIndex inside group groupIndex; entryIndex is not read.
	 */
	static void setMeshRendering(int groupIndex, int meshIndex, int entryIndex, boolean enabled)
	{
		// meshIndex must name a row holding three or more IDs (0, 1, 6, 9, 10 or 11), or this
		// throws ArrayIndexOutOfBoundsException; that ID must also be in the group, or find
		// returns null and the next line throws. For groupIndex 0 and meshIndex 0 this toggles ID
		// 230.
		Mesh mesh = (Mesh)(sceneGroups[groupIndex].find(meshIndexTable[meshIndex][2]));
		mesh.setRenderingEnable(enabled);
	}

	static void hideOtherGroups()
	{
		// Every slot must already be loaded, since a null group throws; group 2's rendering flag
		// is left as it is.
		for(int i = 0; i < sceneGroups.length; i++)
		{
			if(i != 2)
			{
				sceneGroups[i].setRenderingEnable(false);
			}
		}
	}

} // End of SceneManager class
