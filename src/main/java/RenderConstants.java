/*
 * Extends the M3G Camera and keeps its transform as a row-major 16-float array, matrix, with the
 * camera position in elements 3, 7 and 11. setupView picks the field of view and far plane from
 * tables indexed by GameCanvas.settings[0]. It then places the camera at posBuffer and calls
 * lookAt to aim it at (0, height, 0). updateOffset moves offsetY and offsetZ along the view
 * direction and clears the moved flag, which markMoved sets.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class RenderConstants extends Camera {
	
	Transform transform = new Transform();
	float[] matrix;
	private float[] forward,right,up;
	/**
	 * These four tables are read at the same index, GameCanvas.settings[0], so that setting must
	 * be 0 or 1.
	 */
	static final int[] cameraDistances = {80,120};
	static final int[] cameraHeights = {25,70};
	static final int[] farPlanes = {150,240};
	static final int fovs[] = {60,75};
	/**
	 * Integer division gives 60 / 2 = 30 here, and tan(30°) ≈ 0.577. setupView recomputes this
	 * value with floating-point division for the active setting.
	 */
	static float fovTangent = (float) Math.tan(RenderConstants.fovs[0] / 2 * Math.PI / 180.0);
	float offsetY,offsetZ;
	private boolean moved;
	private static float[] lastUp;
	public RenderConstants(GameCanvas gamecanvas) {
		matrix = new float[16];
		forward = new float[3];
		right = new float[3];
		up = new float[3];
		offsetZ = 50.0F;
		offsetY = 30.0F;
		moved = false;
		getTransform(transform);
		transform.get(matrix);
	}

    final void setupView(float[] posBuffer, int viewWidth, int viewHeight, int height) {
        getTransform(transform);
        this.matrix = new float[16];
        setPerspective((float) fovs[GameCanvas.settings[0]], ((float) viewWidth) / ((float) viewHeight), 1.0f, (float) farPlanes[GameCanvas.settings[0]]);
        this.transform.get(this.matrix);
        // Setting the translation before lookAt matters, because lookAt measures its forward
        // vector from these three elements.
        this.matrix[3] = posBuffer[0];
        this.matrix[7] = posBuffer[1];
        this.matrix[11] = posBuffer[2];
        lookAt(0.0f, (float) height, 0.0f);
        this.transform.set(this.matrix);
        setTransform(this.transform);
        // For fovs[1], tan(37.5°) ≈ 0.767.
        fovTangent = (float) Math.tan(fovs[GameCanvas.settings[0]] / 2.0 * Math.PI / 180.0d);
    }

    final void updateOffset() {
        if (this.offsetZ > 40.0f) {
            // Elements 10 and 6 hold the z and y of the forward vector written by lookAt. With
            // forward z 0.5, offsetZ drops from 50 to 45. Once offsetZ is 40 or less, the offsets
            // stop changing.
            this.offsetZ -= this.matrix[10] * 10.0f;
            this.offsetY -= this.matrix[6] * 10.0f;
        }
        this.moved = false;
    }

    final void markMoved(boolean z) {
        this.moved = true;
    }

    final boolean isMoved() {
        return this.moved;
    }

    public final void lookAt(float x, float y, float z) {
        // Forward points from the target to the camera. For example, camera (0, 30, 80) and target
        // (0, 25, 0) give (0, 5, 80), with length ≈ 80.16 before normalising.
        this.forward[0] = this.matrix[3] - x;
        this.forward[1] = this.matrix[7] - y;
        this.forward[2] = this.matrix[11] - z;
        float length = (float) Math.sqrt((double) (((this.forward[0] * this.forward[0]) + (this.forward[1] * this.forward[1])) + (this.forward[2] * this.forward[2])));
        if (length != 0.0f) {
            length = 1.0f / length;
            this.forward[0] = this.forward[0] * length;
            this.forward[1] = this.forward[1] * length;
            this.forward[2] = this.forward[2] * length;
            // Right is forward turned 90° about the y axis, so it lies flat. It is zero when
            // forward is vertical, and the side check then skips the division, which leaves up
            // zero too.
            this.right[0] = -this.forward[2];
            this.right[1] = 0.0f;
            this.right[2] = this.forward[0];
            // Right is made unit length, so up (right x forward) is too when forward tilts.
            float side = (float) Math.sqrt((double) ((this.right[0] * this.right[0]) + (this.right[2] * this.right[2])));
            if (side != 0.0f) {
                this.right[0] = this.right[0] / side;
                this.right[2] = this.right[2] / side;
            }
            this.up[0] = (this.right[1] * this.forward[2]) - (this.right[2] * this.forward[1]);
            this.up[1] = (this.right[2] * this.forward[0]) - (this.right[0] * this.forward[2]);
            this.up[2] = (this.right[0] * this.forward[1]) - (this.right[1] * this.forward[0]);
            // Rows 0, 1 and 2 become -right, up and forward. The translation in elements 3, 7 and
            // 11 is kept, and the bottom row is reset to 0, 0, 0, 1.
            this.matrix[0] = -this.right[0];
            this.matrix[4] = -this.right[1];
            this.matrix[8] = -this.right[2];
            this.matrix[1] = this.up[0];
            this.matrix[5] = this.up[1];
            this.matrix[9] = this.up[2];
            // lastUp is static, shared by all instances.
            lastUp[0] = this.up[0];
            lastUp[1] = this.up[1];
            lastUp[2] = this.up[2];
            this.matrix[2] = this.forward[0];
            this.matrix[6] = this.forward[1];
            this.matrix[10] = this.forward[2];
            this.matrix[12] = 0.0f;
            this.matrix[13] = 0.0f;
            this.matrix[14] = 0.0f;
            this.matrix[15] = 1.0f;
            this.transform.set(this.matrix);
            return;
        }
        // When the camera sits exactly on the target, matrix and transform are left as they were.
        System.out.println("length == 0");
    }

    static {
        // The shared buffer is allocated once, before any instance can call lookAt.
        lastUp = new float[3];
    }
}
