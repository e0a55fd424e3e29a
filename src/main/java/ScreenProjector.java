// Projects a world point to canvas pixels through the battle camera (viewport 0,32,240,240, aspect 1).
final class ScreenProjector {

	/**
	 * cam is the camera's row-major world matrix (RenderConstants.matrix). out gets x and y in
	 * pixels; a point level with or behind the camera leaves out unchanged.
	 */
	static void project(float[] cam, float x, float y, float z, int[] out) {
		float dx = x - cam[3], dy = y - cam[7], dz = z - cam[11];
		float xc = dx * cam[0] + dy * cam[4] + dz * cam[8];
		float yc = dx * cam[1] + dy * cam[5] + dz * cam[9];
		float zc = dx * cam[2] + dy * cam[6] + dz * cam[10];
		// The camera looks along negative z; a zc of zero would also divide by zero below.
		if (zc >= 0) {
			return;
		}
		float w = -zc * RenderConstants.fovTangent;
		out[0] = (int) (120 + 120 * xc / w);
		// Canvas y grows downward, so yc is subtracted from the centre 152, which is the viewport
		// top 32 plus 120.
		out[1] = (int) (152 - 120 * yc / w);
	}
}
