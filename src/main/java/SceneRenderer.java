/*
 * Draws the per-frame combat effects for the hero and each enemy with an M3G Graphics3D, placing
 * shared meshes relative to each unit's transform. render visits the hero and then the host's
 * enemy array, and renderEntry picks what to draw from each unit's group, action and current
 * frame. Travelling effects are started through startHeroEffect or startEnemyEffect, which fill
 * two shared slots, and renderEffect both draws and advances them one step per call. Positions are
 * built by reading a transform into a row-major float array, moving translation entries 3, 7 and
 * 11 along the local axes in columns 0 and 2, and writing it back. Meshes and several transforms
 * start null and must be assigned before render reaches a path that uses them.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class SceneRenderer {
    /**
     * Cached from host.hero once in the constructor; group 1 reads this.hero's direction, action
     * and frames, while group 0 reads host.hero at draw time.
     */
    private Character hero = null;
    /**
     * Meshes are only read in this class, so each must be assigned before its render path runs.
     * bodyMesh serves renderEffect kinds 0, 1, 2, 6, 7 and 8, and sideMesh kinds 3 and 9.
     */
    Mesh bodyMesh = null;
    Mesh sideMesh = null;
    /**
     * capMesh draws part 1 of a branch in renderBranch; baseMesh draws every other part.
     */
    Mesh capMesh = null;
    Mesh baseMesh = null;
    /**
     * orbMesh is drawn through rotTransform by group 1 action 21 and by group 5 action 22.
     */
    Mesh orbMesh = null;
    /**
     * markerMesh is drawn by group 1, group 4 and renderKeyMarker; altMarkerMesh only by group 1.
     */
    Mesh markerMesh = null;
    Mesh altMarkerMesh = null;
    Mesh pulseMesh = null;
    Mesh flashMesh = null;
    Mesh bigMesh = null;
    /**
     * Reloaded from unit.matrix or poseMatrix before every use in renderEffect, so nothing from an
     * earlier draw carries over.
     */
    private Transform scratchTransform = new Transform();
    /**
     * These transforms start null and are only written with set or getTransform here, so they must
     * be created before render. rotTransform is shared by the orb drawings of groups 1 and 5.
     */
    Transform rotTransform = null;
    Transform markerTransform = null;
    Transform pulseTransform = null;
    Transform flashTransform = null;
    Transform bigTransform = null;
    Image2D bodyImage = new Image2D(100, 32, 32);
    Image2D sideImage = new Image2D(100, 32, 32);
    Image2D capImage = new Image2D(100, 32, 32);
    Image2D baseImage = new Image2D(100, 32, 32);
    Image2D orbImage = new Image2D(100, 32, 32);
    Image2D markerImage = new Image2D(100, 32, 32);
    Image2D altMarkerImage = new Image2D(100, 32, 32);
    Image2D pulseImage = new Image2D(100, 32, 32);
    Image2D flashImage = new Image2D(100, 32, 32);
    Image2D bigImage = new Image2D(100, 32, 32);
    private GameCanvas host = null;

    /**
     * Reads host.hero at once, so the host must already hold its hero when this renderer is built.
     */
    public SceneRenderer(GameCanvas host) {
        // Seven (dx, dz) rows for effect kind 4, used in order as the effect steps; renderBranch
        // doubles each along the effect's local X and Z axes.
        this.branchCoords = new int[][]{{10, 6}, {-8, 6}, {8, -6}, {-9, 4}, {-7, 0}, {-9, -8}, {-8, 9}};
        this.host = host;
        // Read once; if host.hero is replaced later, this.hero still refers to the earlier object.
        this.hero = host.hero;
    }

    /**
     * Single slot for the hero's travelling effect, drawn by group 0.
     */
    TransformHolder heroEffect = null;
    /**
     * workMatrix and sourceMatrix are scratch row-major 4x4 buffers for marker, orb, pulse and
     * flash placement; each use refills them first.
     */
    private float[] workMatrix = new float[16];
    private float[] sourceMatrix = new float[16];
    /**
     * Frames where group 5 action 22 draws an orb: a listed frame gives phase 0, the frame after
     * it gives phase 1, and the key's index parity picks the variant.
     */
    private short[] stepKeys = new short[]{222, 225, 227, 230, 232, 235, 237, 240, 242, 245, 247, 250};
    /**
     * Fourteen frames read as seven pairs for group 4 kind 7 action 20; index k gives pair k / 2
     * and slot k % 2.
     */
    private short[] keyFrames = new short[]{117, 118, 122, 123, 125, 126, 128, 129, 131, 132, 134, 135, 137, 138};
    /**
     * Single slot shared by every enemy that draws an effect in groups 4, 8, 9 and 10, so a newer
     * start replaces the older effect for all of them.
     */
    TransformHolder enemyEffect = null;
    /**
     * Scratch buffers for renderEffect and renderBranch; poseMatrix is the pose being built,
     * startMatrix the effect holder's transform.
     */
    private float[] poseMatrix = new float[16];
    private float[] startMatrix = new float[16];
    private float[] tmpMatrix = new float[16];
    /**
     * Marker frames for group 9 (side 0) and group 10 (side 1); 218 appears in both, at index 2 on
     * the left and index 0 on the right.
     */
    private short[] leftKeys = new short[]{216, 217, 218};
    private short[] rightKeys = new short[]{218, 219, 220};

    final void startHeroEffect(int kind, Unit unit) {
        // Replaces any hero effect still running; kind selects the branch in renderEffect and
        // unit.transform becomes the holder's transform.
        this.heroEffect = new TransformHolder(this, kind, unit.transform);
    }

    final void startEnemyEffect(int kind, Unit unit) {
        // Replaces whatever enemy effect is running, since all enemy groups share this slot.
        this.enemyEffect = new TransformHolder(this, kind, unit.transform);
    }

    /**
     * Draws one step of a travelling effect and advances it. A null effect draws nothing and is
     * not advanced. `step` is incremented before use, so the first drawn step already sits one
     * stride out. The stride is step << 3, which is step * 8: at step = 3 the mesh is 24 units
     * from the unit.
     */
    private void renderEffect(Graphics3D g3d, TransformHolder effect, Unit unit) {
        if (effect != null) {
            effect.step++;
            // Base pose is the unit's current matrix; only translation entries move below, so the
            // mesh keeps the unit's present rotation.
            this.scratchTransform.set(unit.matrix);
            // startMatrix holds the transform captured when the effect started. The travel
            // direction therefore stays fixed even if the unit turns afterwards.
            effect.transform.get(this.startMatrix);
            this.scratchTransform.get(this.poseMatrix);
            // Kind 0: one body mesh pushed along the start transform's local Z (column 2) and
            // lifted 10. At step 2, x gains 16 * startMatrix[2] and y gains 16 * startMatrix[6] +
            // 10.
            if (effect.kind == 0) {
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] += (effect.step << 3) * this.startMatrix[6] + 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                g3d.render(this.bodyMesh, this.scratchTransform);
            } else if (effect.kind == 1) {
                // Kind 1 is kind 0 with the mesh rolled 60 degrees about its local Z after
                // scaling.
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] += (effect.step << 3) * this.startMatrix[6] + 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(60.0F, 0.0F, 0.0F, 1.0F);
                g3d.render(this.bodyMesh, this.scratchTransform);
            } else if (effect.kind == 2) {
                // Kind 2 draws two copies at the same point, rolled 10 and 100 degrees about local
                // Z; the pose is reloaded from unit.matrix before each because the previous copy
                // overwrote poseMatrix.
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] += (effect.step << 3) * this.startMatrix[6] + 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                g3d.render(this.bodyMesh, this.scratchTransform);
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] += (effect.step << 3) * this.startMatrix[6] + 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(100.0F, 0.0F, 0.0F, 1.0F);
                g3d.render(this.bodyMesh, this.scratchTransform);
            } else if (effect.kind == 3) {
                // Kind 3: four side meshes spreading forward and backward along local Z and to
                // both sides along local X (column 0), each pinned at height 10 and turned 0, 180,
                // 90 and -90 degrees about Y to face its own direction.
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] = 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                g3d.render(this.sideMesh, this.scratchTransform);
                // Reload before each copy: the previous one left poseMatrix shifted, and the
                // backward copy subtracts its offset from the unit's own position.
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] -= (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] = 10.0F;
                this.poseMatrix[11] -= (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
                g3d.render(this.sideMesh, this.scratchTransform);
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[0];
                this.poseMatrix[7] = 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[8];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
                g3d.render(this.sideMesh, this.scratchTransform);
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] -= (effect.step << 3) * this.startMatrix[0];
                this.poseMatrix[7] = 10.0F;
                this.poseMatrix[11] -= (effect.step << 3) * this.startMatrix[8];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
                g3d.render(this.sideMesh, this.scratchTransform);
            } else if (effect.kind == 4) {
                // Kind 4 ignores the unit's pose and builds from the effect's own transform. Step
                // s draws row s-1 as part 1, s-2 as part 2 and s-3 as part 3, keeping rows 0 to 6;
                // step 4 draws row 1 part 3, row 2 part 2 and row 3 part 1. From step 10 on
                // nothing is drawn.
                effect.transform.get(this.poseMatrix);
                if (effect.step == 1) {
                    this.renderBranch(g3d, this.poseMatrix, 1, this.branchCoords[0][0], this.branchCoords[0][1]);
                } else if (effect.step == 2) {
                    this.renderBranch(g3d, this.poseMatrix, 2, this.branchCoords[0][0], this.branchCoords[0][1]);
                    this.renderBranch(g3d, this.poseMatrix, 1, this.branchCoords[1][0], this.branchCoords[1][1]);
                } else if (effect.step == 3) {
                    this.renderBranch(g3d, this.poseMatrix, 3, this.branchCoords[0][0], this.branchCoords[0][1]);
                    this.renderBranch(g3d, this.poseMatrix, 2, this.branchCoords[1][0], this.branchCoords[1][1]);
                    this.renderBranch(g3d, this.poseMatrix, 1, this.branchCoords[2][0], this.branchCoords[2][1]);
                } else if (effect.step == 4) {
                    this.renderBranch(g3d, this.poseMatrix, 3, this.branchCoords[1][0], this.branchCoords[1][1]);
                    this.renderBranch(g3d, this.poseMatrix, 2, this.branchCoords[2][0], this.branchCoords[2][1]);
                    this.renderBranch(g3d, this.poseMatrix, 1, this.branchCoords[3][0], this.branchCoords[3][1]);
                } else if (effect.step == 5) {
                    this.renderBranch(g3d, this.poseMatrix, 3, this.branchCoords[2][0], this.branchCoords[2][1]);
                    this.renderBranch(g3d, this.poseMatrix, 2, this.branchCoords[3][0], this.branchCoords[3][1]);
                    this.renderBranch(g3d, this.poseMatrix, 1, this.branchCoords[4][0], this.branchCoords[4][1]);
                } else if (effect.step == 6) {
                    this.renderBranch(g3d, this.poseMatrix, 3, this.branchCoords[3][0], this.branchCoords[3][1]);
                    this.renderBranch(g3d, this.poseMatrix, 2, this.branchCoords[4][0], this.branchCoords[4][1]);
                    this.renderBranch(g3d, this.poseMatrix, 1, this.branchCoords[5][0], this.branchCoords[5][1]);
                } else if (effect.step == 7) {
                    this.renderBranch(g3d, this.poseMatrix, 3, this.branchCoords[4][0], this.branchCoords[4][1]);
                    this.renderBranch(g3d, this.poseMatrix, 2, this.branchCoords[5][0], this.branchCoords[5][1]);
                    this.renderBranch(g3d, this.poseMatrix, 1, this.branchCoords[6][0], this.branchCoords[6][1]);
                } else if (effect.step == 8) {
                    this.renderBranch(g3d, this.poseMatrix, 3, this.branchCoords[5][0], this.branchCoords[5][1]);
                    this.renderBranch(g3d, this.poseMatrix, 2, this.branchCoords[6][0], this.branchCoords[6][1]);
                } else if (effect.step == 9) {
                    this.renderBranch(g3d, this.poseMatrix, 3, this.branchCoords[6][0], this.branchCoords[6][1]);
                }
            } else if (effect.kind == 5) {
                // Kind 5 keeps the unit's own height, moves only along local Z and draws the big
                // mesh at 2.4 scale through bigTransform, which must be set before this kind runs.
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] = this.poseMatrix[7];
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.bigTransform.set(this.poseMatrix);
                this.bigTransform.postScale(2.4F, 2.4F, 2.4F);
                g3d.render(this.bigMesh, this.bigTransform);
            } else if (effect.kind == 6) {
                // Kind 6: a forward and a backward body mesh, the backward one turned 180 degrees.
                // The scale is uniform, so applying it after the rotation gives the same result as
                // applying it before.
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] += 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                g3d.render(this.bodyMesh, this.scratchTransform);
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] -= (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] += 10.0F;
                this.poseMatrix[11] -= (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                g3d.render(this.bodyMesh, this.scratchTransform);
            } else if (effect.kind == 7) {
                // Kind 7: the same pair laid along local X (column 0), turned 90 and 270 degrees
                // about Y.
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[0];
                this.poseMatrix[7] += 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[8];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                g3d.render(this.bodyMesh, this.scratchTransform);
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] -= (effect.step << 3) * this.startMatrix[0];
                this.poseMatrix[7] += 10.0F;
                this.poseMatrix[11] -= (effect.step << 3) * this.startMatrix[8];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postRotate(270.0F, 0.0F, 1.0F, 0.0F);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                g3d.render(this.bodyMesh, this.scratchTransform);
            } else if (effect.kind == 8) {
                // Kind 8 draws one forward body mesh, matching kind 0.
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] += 10.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                g3d.render(this.bodyMesh, this.scratchTransform);
            } else if (effect.kind == 9) {
                // Kind 9 repeats the four-way spread of kind 3 at height 1 instead of 10. A kind
                // with no branch here still advances step but draws nothing.
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] = 1.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                g3d.render(this.sideMesh, this.scratchTransform);
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] -= (effect.step << 3) * this.startMatrix[2];
                this.poseMatrix[7] = 1.0F;
                this.poseMatrix[11] -= (effect.step << 3) * this.startMatrix[10];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
                g3d.render(this.sideMesh, this.scratchTransform);
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] += (effect.step << 3) * this.startMatrix[0];
                this.poseMatrix[7] = 1.0F;
                this.poseMatrix[11] += (effect.step << 3) * this.startMatrix[8];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
                g3d.render(this.sideMesh, this.scratchTransform);
                this.scratchTransform.set(unit.matrix);
                this.scratchTransform.get(this.poseMatrix);
                this.poseMatrix[3] -= (effect.step << 3) * this.startMatrix[0];
                this.poseMatrix[7] = 1.0F;
                this.poseMatrix[11] -= (effect.step << 3) * this.startMatrix[8];
                this.scratchTransform.set(this.poseMatrix);
                this.scratchTransform.postScale(1.2F, 1.2F, 1.2F);
                this.scratchTransform.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
                g3d.render(this.sideMesh, this.scratchTransform);
            }

        }
    }

    /**
     * Draws markerMesh in front of the unit when its frame is in the side's table (side 0 uses
     * leftKeys, any other value rightKeys). The index sets the distance 12 + 3 * index along local
     * Z at height 11, so frame 217 on side 0 gives index 1, 15 units ahead. No match draws
     * nothing.
     */
    private void renderKeyMarker(Graphics3D g3d, Unit unit, int side) {
        int index = -1;
        int k;
        if (side == 0) {
            // Scans the whole table; its entries are distinct, so at most one matches.
            for (k = 0; k < this.leftKeys.length; ++k) {
                if (unit.frame == this.leftKeys[k]) {
                    index = k;
                }
            }
        } else {
            for (k = 0; k < this.rightKeys.length; ++k) {
                if (unit.frame == this.rightKeys[k]) {
                    index = k;
                }
            }
        }

        if (index != -1) {
            unit.transform.get(this.workMatrix);
            if (index != -1) {
                this.workMatrix[3] += (12 + index * 3) * this.workMatrix[2];
                this.workMatrix[7] = 11.0F;
                this.workMatrix[11] += (12 + index * 3) * this.workMatrix[10];
            }

            // markerTransform is overwritten with the full matrix, so its earlier content has no
            // effect.
            this.markerTransform.set(this.workMatrix);
            g3d.render(this.markerMesh, this.markerTransform);
        }

    }

    /**
     * Dispatches on unit.group. Groups with no case here draw nothing. Groups 0, 8, 9 and 10 share
     * heroEffect or enemyEffect, so starting a new effect replaces the one shown for every unit
     * that uses that slot.
     */
    private void renderEntry(Graphics3D g3d, Unit unit) {
        switch (unit.group) {
            case 0: {
                // Group 0 always draws heroEffect positioned from the hero, whichever unit was
                // passed in.
                this.renderEffect(g3d, this.heroEffect, host.hero);
                break;
            }
            case 1:
                // Action 20 draws only for frames strictly between frameTable[20][0] + 5 and
                // frameTable[20][1] - 5; a range of 50 to 80 admits frames 56 to 74.
                if (unit.action == 20) {
                    if (unit.frame > unit.frameTable[unit.action][0] + 5 && unit.frame < unit.frameTable[unit.action][1] - 5) {
                        Transform source = unit.transform;
                        // Starts from the mesh's own transform each time, so the facing rotation
                        // below does not pile up across frames.
                        this.markerMesh.getTransform(this.markerTransform);
                        source.get(this.sourceMatrix);
                        // orient the marker along the hero's facing
                        switch (this.hero.direction) {
                            case -1:
                                this.markerTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
                                break;
                            case -2:
                                this.markerTransform.postRotate(0.0F, 0.0F, 1.0F, 0.0F);
                                break;
                            case -3:
                                this.markerTransform.postRotate(270.0F, 0.0F, 1.0F, 0.0F);
                                break;
                            case -4:
                                this.markerTransform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
                                break;
                            // Any other direction value leaves the mesh transform unturned.
                            default:
                                break;
                        }

                        // Translation is replaced, not added: 15 units from the source along the
                        // rotated local Z and 10 above the source's height.
                        this.markerTransform.get(this.workMatrix);
                        this.workMatrix[3] = this.sourceMatrix[3] + 15.0F * this.workMatrix[2];
                        this.workMatrix[7] = this.sourceMatrix[7] + 10.0F;
                        this.workMatrix[11] = this.sourceMatrix[11] + 15.0F * this.workMatrix[10];
                        this.markerTransform.set(this.workMatrix);
                        this.markerTransform.postScale(1.5F, 1.5F, 1.5F);
                        // Both tests use the hero's own action and frame, not the passed unit's.
                        // For an integer frame exactly one holds: up to start + 6 draws
                        // altMarkerMesh, later frames draw markerMesh.
                        if (this.hero.frame > this.hero.frameTable[this.hero.action][0] + 6) {
                            g3d.render(this.markerMesh, this.markerTransform);
                        }

                        if (this.hero.frame < this.hero.frameTable[this.hero.action][0] + 7) {
                            g3d.render(this.altMarkerMesh, this.markerTransform);
                        }
                    }
                }

                if (unit.action == 21) {
                    // Action 21 draws two orbs for frames strictly between start + 3 and end - 8
                    // of its range.
                    if (unit.frame > unit.frameTable[unit.action][0] + 3 && unit.frame < unit.frameTable[unit.action][1] - 8) {
                        unit.transform.get(this.workMatrix);
                        // Lower orb pinned at height 2; rotTransform is reset from workMatrix
                        // before each orb, so nothing accumulates.
                        this.workMatrix[7] = 2.0F;
                        this.rotTransform.set(this.workMatrix);
                        // The spin steps 120 degrees per frame in a three-frame cycle; frame 7
                        // gives 7 % 3 = 1, so -120 here and -180 for the upper orb.
                        if (unit.frame % 3 == 0) {
                            this.rotTransform.postScale(0.8F, 0.8F, 0.8F);
                        } else if (unit.frame % 3 == 1) {
                            this.rotTransform.postScale(0.8F, 0.8F, 0.8F);
                            this.rotTransform.postRotate(-120.0F, 0.0F, 1.0F, 0.0F);
                        } else if (unit.frame % 3 == 2) {
                            this.rotTransform.postScale(0.8F, 0.8F, 0.8F);
                            this.rotTransform.postRotate(-240.0F, 0.0F, 1.0F, 0.0F);
                        }

                        g3d.render(this.orbMesh, this.rotTransform);
                        // Upper orb: height 4, smaller, and 60 degrees further round than the
                        // lower one in each phase.
                        this.workMatrix[7] = 4.0F;
                        this.rotTransform.set(this.workMatrix);
                        if (unit.frame % 3 == 0) {
                            this.rotTransform.postScale(0.6F, 0.6F, 0.6F);
                            this.rotTransform.postRotate(-60.0F, 0.0F, 1.0F, 0.0F);
                        } else if (unit.frame % 3 == 1) {
                            this.rotTransform.postScale(0.6F, 0.6F, 0.6F);
                            this.rotTransform.postRotate(-180.0F, 0.0F, 1.0F, 0.0F);
                        } else if (unit.frame % 3 == 2) {
                            this.rotTransform.postScale(0.6F, 0.6F, 0.6F);
                            this.rotTransform.postRotate(-300.0F, 0.0F, 1.0F, 0.0F);
                        }

                        g3d.render(this.orbMesh, this.rotTransform);
                    }
                }
                break;
            case 4:
                // Only kind 7 units draw anything in group 4.
                if (unit.kind == 7) {
                    if (unit.action == 20) {
                        int pairIndex = -1;
                        int pairSlot = -1;

                        // First match wins; frame 125 is index 4, so pair 2, slot 0.
                        for (int k = 0; k < this.keyFrames.length; ++k) {
                            if (unit.frame == this.keyFrames[k]) {
                                pairIndex = k / 2;
                                pairSlot = k % 2;
                                break;
                            }
                        }

                        if (pairIndex != -1) {
                            unit.transform.get(this.workMatrix);
                            // Pairs 0, 1, 3 and 5 place the marker 12 or 15 units ahead at height
                            // 11; pairs 2, 4 and 6 use 10 or 13 ahead at 8.5. Frame 125 lands 10
                            // ahead at 8.5.
                            if ((pairIndex & 1) == 1 || pairIndex == 0) {
                                this.workMatrix[3] += (12 + pairSlot * 3) * this.workMatrix[2];
                                this.workMatrix[7] = 11.0F;
                                this.workMatrix[11] += (12 + pairSlot * 3) * this.workMatrix[10];
                            } else {
                                this.workMatrix[3] += (10 + pairSlot * 3) * this.workMatrix[2];
                                this.workMatrix[7] = 8.5F;
                                this.workMatrix[11] += (10 + pairSlot * 3) * this.workMatrix[10];
                            }

                            this.markerTransform.set(this.workMatrix);
                            g3d.render(this.markerMesh, this.markerTransform);
                        }
                    }

                    if (unit.action == 22) {
                        // Draws the shared enemy effect from this unit's current matrix.
                        this.renderEffect(g3d, this.enemyEffect, unit);
                    }
                }
                break;
            case 5:
                // The window always uses frameTable[20] whatever the action, and being exclusive
                // it admits end - 12 and end - 11; an end of 100 gives frames 88 and 89.
                if (unit.frame > unit.frameTable[20][1] - 13 && unit.frame < unit.frameTable[20][1] - 10) {
                    unit.transform.get(this.workMatrix);
                    // 5 units ahead along local Z at height 6, then nudged 5 more along world X or
                    // Z by the unit's direction value.
                    this.workMatrix[3] += 5.0F * this.workMatrix[2];
                    this.workMatrix[7] = 6.0F;
                    this.workMatrix[11] += 5.0F * this.workMatrix[10];
                    switch (unit.direction) {
                        case -1:
                            this.workMatrix[3] -= 5.0F;
                            break;
                        case -2:
                            this.workMatrix[3] += 5.0F;
                            break;
                        case -3:
                            this.workMatrix[11] += 5.0F;
                            break;
                        case -4:
                            this.workMatrix[11] -= 5.0F;
                            break;
                        default:
                            break;
                    }

                    this.pulseTransform.set(this.workMatrix);
                    // The scale grows with the frame, so end - 12 draws at 1.5 and end - 11 at
                    // 2.0.
                    if (unit.frame == unit.frameTable[20][1] - 13) {
                        this.pulseTransform.postScale(1.2F, 1.2F, 1.2F);
                    } else if (unit.frame == unit.frameTable[20][1] - 12) {
                        this.pulseTransform.postScale(1.5F, 1.5F, 1.5F);
                    } else if (unit.frame == unit.frameTable[20][1] - 11) {
                        this.pulseTransform.postScale(2.0F, 2.0F, 2.0F);
                    }

                    g3d.render(this.pulseMesh, this.pulseTransform);
                }

                if (unit.action == 21) {
                    // On each listed frame the flash is drawn 12 units ahead and stretched to 1.5,
                    // 2.0, 1.5. The host's viewportShake is also set to 4 on frame 200 and to 1 on the
                    // others. The frame after each one, below, draws a smaller flash sunk to
                    // height -3.
                    if (unit.frame == 172 || unit.frame == 178 || unit.frame == 185 || unit.frame == 191 || unit.frame == 200) {
                        // The flash keeps the unit's height; only x and z move, 12 units along
                        // local Z.
                        unit.transform.get(this.workMatrix);
                        this.workMatrix[3] += 12.0F * this.workMatrix[2];
                        this.workMatrix[11] += 12.0F * this.workMatrix[10];
                        this.flashTransform.set(this.workMatrix);
                        this.flashTransform.postScale(1.5F, 2.0F, 1.5F);
                        g3d.render(this.flashMesh, this.flashTransform);
                        if (unit.frame == 200) {
                            this.host.viewportShake = 4;
                        } else {
                            this.host.viewportShake = 1;
                        }
                    }

                    if (unit.frame == 173 || unit.frame == 179 || unit.frame == 186 || unit.frame == 192 || unit.frame == 201) {
                        unit.transform.get(this.workMatrix);
                        this.workMatrix[3] += 12.0F * this.workMatrix[2];
                        this.workMatrix[7] = -3.0F;
                        this.workMatrix[11] += 12.0F * this.workMatrix[10];
                        this.flashTransform.set(this.workMatrix);
                        this.flashTransform.postScale(1.2F, 1.2F, 1.2F);
                        g3d.render(this.flashMesh, this.flashTransform);
                    }
                }

                // Exclusive window from start + 7 to end - 8 of action 22's range.
                if (unit.action == 22 && unit.frame > unit.frameTable[unit.action][0] + 7 && unit.frame < unit.frameTable[unit.action][1] - 8) {
                    unit.transform.get(this.workMatrix);
                    int variant = -1;
                    int phase = -1;

                    // Checks every key, so the last match decides. Frame 226 equals 225 + 1 at
                    // index 1, giving variant 1, phase 1: height 6, scale 0.6, turned -100
                    // degrees.
                    for (int k = 0; k < this.stepKeys.length; ++k) {
                        if (unit.frame == this.stepKeys[k]) {
                            variant = k % 2;
                            phase = 0;
                        }

                        if (unit.frame == this.stepKeys[k] + 1) {
                            variant = k % 2;
                            phase = 1;
                        }
                    }

                    // Phase 0 sits at height 8 and phase 1 lower at 6, turned 80 degrees further;
                    // odd-index keys draw at 0.6 instead of 0.7 and turned 20 degrees more.
                    if (variant == 0 && phase == 0) {
                        this.workMatrix[7] = 8.0F;
                        this.rotTransform.set(this.workMatrix);
                        this.rotTransform.postScale(0.7F, 0.7F, 0.7F);
                        this.rotTransform.postRotate(0.0F, 0.0F, 1.0F, 0.0F);
                    } else if (variant == 1 && phase == 0) {
                        this.workMatrix[7] = 8.0F;
                        this.rotTransform.set(this.workMatrix);
                        this.rotTransform.postScale(0.6F, 0.6F, 0.6F);
                        this.rotTransform.postRotate(-20.0F, 0.0F, 1.0F, 0.0F);
                    } else if (variant == 0 && phase == 1) {
                        this.workMatrix[7] = 6.0F;
                        this.rotTransform.set(this.workMatrix);
                        this.rotTransform.postScale(0.7F, 0.7F, 0.7F);
                        this.rotTransform.postRotate(-80.0F, 0.0F, 1.0F, 0.0F);
                    } else if (variant == 1 && phase == 1) {
                        this.workMatrix[7] = 6.0F;
                        this.rotTransform.set(this.workMatrix);
                        this.rotTransform.postScale(0.6F, 0.6F, 0.6F);
                        this.rotTransform.postRotate(-100.0F, 0.0F, 1.0F, 0.0F);
                    }

                    g3d.render(this.orbMesh, this.rotTransform);
                }
                break;
            case 8: {
                // Group 8 draws the enemy effect on every pass, whatever its action.
                this.renderEffect(g3d, this.enemyEffect, unit);
                break;
            }
            case 9: {
                // Groups 9 and 10 differ only in the table: action 20 shows the frame marker,
                // actions 21 and 22 the shared enemy effect.
                if (unit.action == 20) {
                    this.renderKeyMarker(g3d, unit, 0);
                } else if (unit.action == 21) {
                    this.renderEffect(g3d, this.enemyEffect, unit);
                } else if (unit.action == 22) {
                    this.renderEffect(g3d, this.enemyEffect, unit);
                }
                break;
            }
            case 10: {
                if (unit.action == 20) {
                    this.renderKeyMarker(g3d, unit, 1);
                } else if (unit.action == 21) {
                    this.renderEffect(g3d, this.enemyEffect, unit);
                } else if (unit.action == 22) {
                    this.renderEffect(g3d, this.enemyEffect, unit);
                }
                break;
            }
        }
    }

    final void render(Graphics3D g3d) {
        // Hero first, then enemies in array order; null slots are skipped, so the array may have
        // gaps.
        this.renderEntry(g3d, this.hero);
        // Each renderEffect call advances enemyEffect.step, so if several enemies reach it in one
        // pass the effect moves several strides per render.
        for (int i = 0; i < this.host.battle.enemies.length; ++i) {
            if (null != this.host.battle.enemies[i]) {
                this.renderEntry(g3d, this.host.battle.enemies[i]);
            }
        }
    }

    /**
     * Filled in the constructor; renderEffect kind 4 reads rows 0 to 6.
     */
    private int[][] branchCoords;

    /**
     * Places one branch piece. A fresh identity transform takes only base's x and z translation,
     * so its height stays 0, then moves 2 * dx along base's local X (column 0) and 2 * dz along
     * its local Z (column 2). With an unrotated base and row (10, 6), x gains 20 and z gains 12.
     */
    private void renderBranch(Graphics3D g3d, float[] base, int part, int dx, int dz) {
        // A new Transform starts as identity, which supplies the rotation and the zero height.
        Transform transform = new Transform();
        transform.get(this.tmpMatrix);
        this.tmpMatrix[3] = base[3];
        this.tmpMatrix[11] = base[11];
        this.tmpMatrix[3] += dx * base[0] * 2.0F;
        this.tmpMatrix[11] += dx * base[8] * 2.0F;
        this.tmpMatrix[3] += dz * base[2] * 2.0F;
        this.tmpMatrix[11] += dz * base[10] * 2.0F;
        transform.set(this.tmpMatrix);
        // Every part turns 90 degrees about Y; part 3 turns a further 180 and is squeezed to 0.4
        // in its local X and Z.
        transform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
        if (part == 3) {
            transform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            transform.postScale(0.4F, 1.0F, 0.4F);
        }

        // Part 1 uses capMesh; parts 2 and 3 use baseMesh.
        if (part == 1) {
            g3d.render(this.capMesh, transform);
        } else {
            g3d.render(this.baseMesh, transform);
        }

    }
}
