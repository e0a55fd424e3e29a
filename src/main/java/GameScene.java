/*
 * Builds and draws a 3D scene with the M3G API. The constructor loads a few meshes and a short
 * table from "/2/model.txt", and loadScene loads the remaining meshes and textures.
 * setupSceneNodes and initShips then turn per-level short arrays into transforms, which
 * renderSceneNodes and renderShips draw. Most placement copies a Transform's row-major 4x4 matrix,
 * overwrites its translation entries 3, 7 and 11 and writes it back, so any rotation and scale
 * already in the transform survive. Fixed pools of particles and effects are filled in the first
 * free slot and cleared once their frame counter reaches a limit.
 */
import java.io.IOException;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class GameScene {
  Group group;
  private Transform groupTransform;
  private Image2D seImage = new Image2D(100, 64, 64);
  private Image2D levelupImage = new Image2D(100, 32, 32);
  private Mesh seMesh = null;
  Mesh levelupMesh = null;
  Transform levelupTransform = new Transform();
  short[][] modelData = null;
  Mesh yuMesh = null;
  Mesh yingMesh;
  private Image2D yuImage;
  Floater[] effects = new Floater[3];
  private Mesh yunMesh = null;
  Mesh fangMesh = null;
  Mesh adMesh;
  private Image2D fangImage;
  Image2D adImage1;
  /**
   * Per-index vertical lift added in positionItem; all 16 entries are 13, so the index must be 0
   * to 15.
   */
  private int[] itemOffsets = new int[] { 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13 };
  Transform glowTransform = new Transform();
  static Mesh baoxiangMesh = null;
  private Image2D baoxiangImage;
  private Image2D sceneImage;
  Transform sceneTransform;
  private Mesh[] sceneMeshes;
  private short[] sceneNodeIds;
  private Image2D[] sceneImages;
  private Transform[] sceneTransforms;
  /**
   * Scratch matrix shared by setTranslation, setupSceneNodes, initShips and renderShips; each
   * fills and consumes it within one call, so none of them may call another while using it.
   */
  private float[] matrixBuffer;
  private Image2D huanImage;
  private Image2D zhuImage;
  private Mesh huanMesh;
  private Mesh zhuMesh;
  Transform[] shipTransforms;
  private Transform[] shipShadowTransforms;
  // x/z pairs, indexed by slot * 2
  static short[] shipOffsets = { 0, -10, 45, -50, 0, -95, -45, -50 };
  Image2D adImage0;
  Mesh cjMesh;
  private Billboard[] particles;
  /**
   * Camera translation x, y, z; saveCameraOffset overwrites it and applyCamera reads it back.
   */
  private float[] cameraOffset;
  private float rotateSpeed;

  public GameScene() {
    this.fangImage = new Image2D(100, 32, 32);
    this.baoxiangImage = new Image2D(99, 32, 32);
    this.sceneImage = new Image2D(99, 32, 32);
    this.sceneTransform = new Transform();
    this.sceneMeshes = new Mesh[12];
    // M3G user IDs looked up in /scene/cj.m3g by loadSceneMeshes; position i in this array becomes
    // sceneMeshes[i], which is the mesh index that level node data refers to.
    this.sceneNodeIds = new short[] { 73, 53, 16, 4, 63, 110, 43, 90, 80, 33, 100, 23 };
    this.sceneImages = new Image2D[12];
    this.sceneTransforms = null;
    this.matrixBuffer = new float[16];
    this.huanImage = new Image2D(100, 32, 32);
    this.zhuImage = new Image2D(100, 32, 32);
    this.huanMesh = null;
    this.zhuMesh = null;
    this.shipTransforms = null;
    this.shipShadowTransforms = null;
    this.adImage0 = new Image2D(100, 32, 32);
    this.adImage1 = null;
    this.adMesh = null;
    this.particles = new Billboard[4];

    this.cameraOffset = new float[] { 1.0F, 5.0F, -195.0F };
    this.rotateSpeed = 0.15F;

    String[] sceneParts = { "tiankong", "qizhi", "jiaban", "chuan", "zhalan", "sizitou", "zhalan", "shui" };

    this.yuImage = new Image2D(100, 32, 32);
    this.yuMesh = SceneManager.loadMesh("yu", 17);
    SceneManager.applyTexture(this.yuMesh, this.yuImage, "yu0", 0, 160, true, 1, true);
    this.modelData = new ModelParser(getClass().getResourceAsStream("/2/model.txt")).readShortTable();

    for (int i = 0; i < 12; i++) {
      this.sceneImages[i] = new Image2D(100, 32, 32);
    }

    this.glowTransform = new Transform();
    float[] matrix = new float[16];
    // Starting from identity, only the translation is set, which places the glow transform at (0,
    // 5, -100).
    this.glowTransform.get(matrix);
    matrix[3] = 0.0F;
    matrix[7] = 5.0F;
    matrix[11] = -100.0F;
    this.glowTransform.set(matrix);

    this.glowTransform.postRotate(this.rotateSpeed, this.rotateSpeed, this.rotateSpeed, this.rotateSpeed);

    this.fangMesh = SceneManager.loadMesh("fang", 17);
    SceneManager.applyTexture(this.fangMesh, this.fangImage, "fangyu", 0, 160, true, 1, false);
  }

  /**
   * Overwrites only the translation column with (x, y, z); the upper 3x3 rotation and scale are
   * kept because the matrix is read back first.
   */
  final void setTranslation(Transform transform, float x, float y, float z) {
    transform.get(this.matrixBuffer);
    this.matrixBuffer[3] = x;
    this.matrixBuffer[7] = y;
    this.matrixBuffer[11] = z;
    transform.set(this.matrixBuffer);
  }

  /**
   * Must run before setupSceneNodes, because it fills sceneMeshes, huanMesh and zhuMesh through
   * loadSceneMeshes and creates seMesh, which setupSceneNodes textures. The seMesh and levelup
   * setup runs only on the first call, while everything from the scene transform onward reloads on
   * every call.
   */
  public final void loadScene() {
    if (null == this.seMesh) {
      this.seMesh = SceneManager.loadMesh("s_0", 4);
      this.seMesh.setAlphaFactor(0.1F);

      Transform transform = new Transform();
      float[] matrix = new float[16];

      this.seMesh.getTransform(transform);
      transform.get(matrix);
      matrix[11] = -50.0F;
      transform.set(matrix);
      this.seMesh.setTransform(transform);
      transform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);

      this.group = new Group();
      this.group.addChild(this.seMesh);

      this.groupTransform = new Transform();
      this.group.setTransform(this.groupTransform);

      float scaleZ = 0.6F;
      float scaleY = 0.6F;
      float scaleX = 0.6F;

      float[] scaleMatrix = new float[16];
      Transform scaleTransform = new Transform();

      this.seMesh.getTransform(scaleTransform);
      scaleTransform.get(scaleMatrix);
      // Multiplying the diagonal scales the mesh to 0.6 on each axis and keeps the z translation
      // of -50 set above.
      scaleMatrix[0] *= scaleX;
      scaleMatrix[5] *= scaleY;
      scaleMatrix[10] *= scaleZ;
      scaleTransform.set(scaleMatrix);
      this.seMesh.setTransform(scaleTransform);
    }

    if (null == this.levelupMesh) {
      this.levelupMesh = SceneManager.loadMesh("sj", 17);
      SceneManager.applyOptionalTexture(this.levelupMesh, this.levelupImage, "levelup", 0, 162, 0, true);
      // Inside the null check, so the 2x3x2 stretch is applied once and does not compound on
      // reloads.
      this.levelupTransform.postScale(2.0F, 3.0F, 2.0F);
    }

    // A fresh transform on each call, so a second call scales 4x again, not 16x.
    this.sceneTransform = new Transform();
    this.sceneTransform.postScale(4.0F, 4.0F, 4.0F);
    // baoxiangMesh is static, so each call replaces the mesh that every instance sees.
    baoxiangMesh = SceneManager.loadMesh("scene/bao", 4);
    loadLayer(baoxiangMesh, this.baoxiangImage, "scene/baoxiang");
    this.cjMesh = SceneManager.loadMesh("scene/cj", 63);
    loadLayer(this.cjMesh, this.sceneImage, "scene/2");
    SceneManager.applyOptionalTexture(this.seMesh, this.seImage, "se_0", 0, 162, 0, true);

    loadSceneMeshes();

    this.yingMesh = SceneManager.loadMesh("ying", 4);
    Image2D yingImage = new Image2D(100, 16, 16);
    SceneManager.applyOptionalTexture(this.yingMesh, yingImage, "ying", 0, 162, 0, true);

    // Both images are kept so the ad mesh can be given either one; only adImage0 is applied here.
    this.adImage0 = new Image2D(100, GameUtils.loadImage("ad_0"));
    this.adImage1 = new Image2D(100, GameUtils.loadImage("ad_1"));
    this.adMesh = SceneManager.loadMesh("ad", 17);

    SceneManager.applyTextureNoImage(this.adMesh, this.adImage0, 0, 162, 0, true);

    this.yunMesh = SceneManager.loadMesh("yun", 17);

    Image2D yunImage = new Image2D(100, 32, 32);

    SceneManager.applyOptionalTexture(this.yunMesh, yunImage, "yun0", 0, 162, 0, true);
  }

  /**
   * Places transform 3 units from the source's translation along the source's third column
   * (entries 2, 6, 10), lifted by itemOffsets[index]. Example: a source at (10, 0, 20) with third
   * column (0, 0, 1) gives (10, 13, 23). The existing matrix is read back and then post-rotated,
   * so each call adds another 70 degree turn about Y to the rotation already in the transform.
   */
  final void positionItem(float[] source, int index, Transform transform) {
    float[] matrix = new float[16];

    transform.get(matrix);
    matrix[3] = (source[3] + source[2] * 3.0F);
    matrix[7] = (source[7] + this.itemOffsets[index] + source[6] * 3.0F);
    matrix[11] = (source[11] + source[10] * 3.0F);
    transform.set(matrix);
    transform.postRotate(70.0F, 0.0F, 1.0F, 0.0F);
  }

  final void renderNode(Graphics3D g3d, Transform transform) {
    g3d.render(this.yunMesh, transform);
  }

  /**
   * Each call turns the glow transform another 10 degrees about Y, so 36 calls make a full turn.
   */
  final void rotateGlow() {
    this.glowTransform.postRotate(10.0F, 0.0F, 1.0F, 0.0F);
  }

  /**
   * Same placement as positionItem but 16 units along the source's third column, with no lift and
   * no rotation; the 4x scale from loadScene stays in place.
   */
  final void moveSceneTransform(float[] source) {
    float[] matrix = new float[16];

    this.sceneTransform.get(matrix);
    matrix[3] = (source[3] + source[2] * 16.0F);
    matrix[7] = (source[7] + source[6] * 16.0F);
    matrix[11] = (source[11] + source[10] * 16.0F);
    this.sceneTransform.set(matrix);
  }

  private static void loadLayer(Mesh mesh, Image2D image, String name) {
    SceneManager.applyOptionalTexture(mesh, image, name, 0, 162, 0, true);
  }

  /**
   * Takes the last World found in each file. Meshes from cj.m3g are duplicated so each sceneMeshes
   * entry can be textured and enabled on its own, while the two meshes from chuan.m3g are used as
   * loaded. An IOException is printed and swallowed, which leaves any meshes not yet set as null.
   */
  private void loadSceneMeshes() {
    try {
      Object3D[] sceneObjects = Loader.load("/scene/cj.m3g");
      World world = null;

      for (int i = 0; i < sceneObjects.length; i++) {
        if (sceneObjects[i] instanceof World) {
          world = (World)sceneObjects[i];
        }
      }

      for (int i = 0; i < this.sceneNodeIds.length; i++) {
        this.sceneMeshes[i] = ((Mesh)world.find(this.sceneNodeIds[i]).duplicate());
      }

      Object3D[] shipObjects = Loader.load("/scene/chuan.m3g");

      for (int i = 0; i < shipObjects.length; i++) {
        if (shipObjects[i] instanceof World) {
          world = (World)shipObjects[i];
        }
      }

      this.huanMesh = ((Mesh)world.find(4));
      this.zhuMesh = ((Mesh)world.find(16));
    }
    catch (IOException e) {
      System.out.println("initMesh error^^^^^^");
      e.printStackTrace();
    }
  }

  /**
   * Hides all 12 scene meshes first and then re-enables only those named in nodes, so meshes from
   * the previous level do not stay visible.
   */
  final void setupSceneNodes(short[] nodes, int level) {
    int i;
    for (i = 0; i < this.sceneMeshes.length; i++) {
      this.sceneMeshes[i].setRenderingEnable(false);
    }

    // For levels 12, 13 and 14 no node is enabled and sceneTransforms keeps whatever the previous
    // call built. level becomes 3, so the se texture below is "se_1".
    if ((level == 13) || (level == 14) || (level == 12)) {
      level = 3;
    } else {
      // each node is 5 shorts: mesh index, x, z, (unused), texture index
      this.sceneTransforms = new Transform[nodes.length / 5];
      for (i = 0; i < nodes.length / 5; i++) {
        // Example: nodes {2, 40, -30, 0, 5} enables sceneMeshes[2], textures it from "scene/5" and
        // places it at (40, 0, -30), scaled 6x.
        this.sceneMeshes[nodes[(i * 5)]].setRenderingEnable(true);

        SceneManager.applyTexture(this.sceneMeshes[nodes[(i * 5)]], this.sceneImages[nodes[(i * 5 + 4)]],
          "scene/" + nodes[(i * 5 + 4)], 0, 160, true, 1, true);

        this.sceneTransforms[i] = new Transform();
        this.sceneTransforms[i].get(this.matrixBuffer);
        this.matrixBuffer[3] = nodes[(i * 5 + 1)];
        this.matrixBuffer[7] = 0.0F;
        this.matrixBuffer[11] = nodes[(i * 5 + 2)];
        this.sceneTransforms[i].set(this.matrixBuffer);
        this.sceneTransforms[i].postScale(6.0F, 6.0F, 6.0F);
      }

    }

    SceneManager.applyTexture(this.huanMesh, this.huanImage, "scene/huan", 0, 162, true, 0, true);

    SceneManager.applyTexture(this.zhuMesh, this.zhuImage, "scene/zhu", 0, 162, true, 0, true);

    // Integer division groups levels in threes: levels 0 to 2 load "se_0", levels 3 to 5 load
    // "se_1", and so on.
    SceneManager.applyOptionalTexture(this.seMesh, this.seImage, "se_" + level / 3, 0, 162, 0, true);
  }

  /**
   * nodes must be the same array that was passed to setupSceneNodes, because mesh indices are read
   * from it again while transforms come from sceneTransforms. setupSceneNodes must also have built
   * sceneTransforms at least once.
   */
  final void renderSceneNodes(Graphics3D g3d, short[] nodes) {
    for (int i = 0; i < this.sceneTransforms.length; i++)
      g3d.render(this.sceneMeshes[nodes[(i * 5)]], this.sceneTransforms[i]);
  }

  /**
   * Each ship takes 3 shorts, and only the first, a slot from 0 to 3 into shipOffsets, is read
   * here. Example: slot 2 reads shipOffsets[4] and [5], which places both transforms at (0, 1,
   * -95) before the 3x scale. Must run before renderShips.
   */
  final void initShips(short[] ships) {
    this.shipTransforms = new Transform[ships.length / 3];
    this.shipShadowTransforms = new Transform[ships.length / 3];

    for (int i = 0; i < this.shipTransforms.length; i++) {
      this.shipTransforms[i] = new Transform();
      this.shipShadowTransforms[i] = new Transform();
      this.shipTransforms[i].get(this.matrixBuffer);
      this.matrixBuffer[3] = shipOffsets[(ships[(i * 3)] << 1)];
      this.matrixBuffer[7] = 1.0F;
      this.matrixBuffer[11] = shipOffsets[(ships[(i * 3)] << 1) + 1];
      this.shipTransforms[i].set(this.matrixBuffer);
      this.shipShadowTransforms[i].set(this.matrixBuffer);
      // postScale multiplies on the right, so the translation column stays as set and renderShips
      // can later rewrite y alone.
      this.shipShadowTransforms[i].postScale(3.0F, 3.0F, 3.0F);
      this.shipTransforms[i].postScale(3.0F, 3.0F, 3.0F);
    }
  }

  /**
   * Draws huanMesh at each ship's fixed transform, then zhuMesh at a second transform whose height
   * cycles 2, 4, 7, 4 with frameCount modulo 4, a bob that repeats every four frames.
   */
  final void renderShips(Graphics3D g3d) {
    for (int i = 0; i < this.shipTransforms.length; i++) {
      g3d.render(this.huanMesh, this.shipTransforms[i]);
      if (GameCanvas.frameCount % 4 == 0) {
        this.shipShadowTransforms[i].get(this.matrixBuffer);
        this.matrixBuffer[7] = 2.0F;
        this.shipShadowTransforms[i].set(this.matrixBuffer);
      }
      else if (GameCanvas.frameCount % 4 == 1) {
        this.shipShadowTransforms[i].get(this.matrixBuffer);
        this.matrixBuffer[7] = 4.0F;
        this.shipShadowTransforms[i].set(this.matrixBuffer);
      }
      else if (GameCanvas.frameCount % 4 == 2) {
        this.shipShadowTransforms[i].get(this.matrixBuffer);
        this.matrixBuffer[7] = 7.0F;
        this.shipShadowTransforms[i].set(this.matrixBuffer);
      }
      else if (GameCanvas.frameCount % 4 == 3) {
        this.shipShadowTransforms[i].get(this.matrixBuffer);
        this.matrixBuffer[7] = 4.0F;
        this.shipShadowTransforms[i].set(this.matrixBuffer);
      }
      g3d.render(this.zhuMesh, this.shipShadowTransforms[i]);
    }
  }

  /**
   * Uses the first free one of the 4 slots; when all are taken the request is dropped without
   * notice.
   */
  final void spawnParticle(float x, float y, float z, int direction) {
    for (int i = 0; i < 4; i++)
      if (null == this.particles[i]) {
        this.particles[i] = new Billboard(this, x, y, z, direction);
        return;
      }
  }

  /**
   * A particle is kept while its frame is 0 or 1 and cleared once frame exceeds 1, which frees the
   * slot for spawnParticle.
   */
  final void updateParticles()
  {
    for (int i = 0; i < this.particles.length; i++)
      if ((null != this.particles[i]) && (this.particles[i].frame > 1))
        this.particles[i] = null;
  }

  final void renderParticles(Graphics3D g3d)
  {
    for (int i = 0; i < this.particles.length; i++)
      if (null != this.particles[i])
        this.particles[i].render(g3d);
  }

  /**
   * Same first-free-slot pooling as spawnParticle, over the 3 effect slots; a fourth request while
   * all three are live is ignored.
   */
  final void spawnEffect(float x, float y, float z)
  {
    for (int i = 0; i < 3; i++)
      if (null == this.effects[i]) {
        this.effects[i] = new Floater(this, x, y, z);
        return;
      }
  }

  /**
   * Retextures yuMesh from the image named "yu" plus frame, so frame 3 loads "yu3".
   */
  final void updateYuLayer(int frame)
  {
    String name = "yu" + frame;

    SceneManager.applyTextureAlphaKey(this.yuMesh, this.yuImage, name, 0, 160, true, 0, true, true, true, true, false, true);
  }

  final void renderEffects(Graphics3D g3d)
  {
    for (int i = 0; i < 3; i++) {
      if (this.effects[i] != null) {
        this.effects[i].render(g3d);
        // The effect is still drawn on the frame it reaches 2 and is released only after that.
        if (this.effects[i].frame == 2)
          this.effects[i] = null;
      }
    }
  }

  /**
   * Saves the translation entries of a camera matrix so applyCamera can restore that position
   * later.
   */
  final void saveCameraOffset(float[] matrix)
  {
    this.cameraOffset[0] = matrix[3];
    this.cameraOffset[1] = matrix[7];
    this.cameraOffset[2] = matrix[11];
  }

  /**
   * Writes the saved position into matrix and passes it to Unit.aimCamera with a target one unit
   * further along -z, at (x, y, z - 1).
   */
  final void applyCamera(Transform transform, float[] matrix)
  {
    matrix[3] = this.cameraOffset[0];
    matrix[7] = this.cameraOffset[1];
    matrix[11] = this.cameraOffset[2];
    Unit.aimCamera(matrix, transform, matrix[3], matrix[7], matrix[11] - 1.0F);
  }
}
