import javax.microedition.m3g.Transform;

final class TransformHolder {
	int step;
	int kind;
	int repeats;
	Transform transform;

	/**
	 * renderer is not kept; step and repeats always start at 0.
	 */
	public TransformHolder(SceneRenderer renderer, int kind, Transform transform) {
		this.step = 0;
		this.kind = 0;
		this.repeats = 0;
		this.transform = null;
		this.kind = kind;
		this.transform = transform;
	}
}
