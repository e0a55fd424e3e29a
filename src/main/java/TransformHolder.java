import javax.microedition.m3g.Transform;

final class TransformHolder {
	int left;
	int depth;
	int slot;
	Transform transform;

	/**
	 * renderer is not kept; left and slot always start at 0.
	 */
	public TransformHolder(SceneRenderer renderer, int depth, Transform transform) {
		this.left = 0;
		this.depth = 0;
		this.slot = 0;
		this.transform = null;
		this.depth = depth;
		this.transform = transform;
	}
}
