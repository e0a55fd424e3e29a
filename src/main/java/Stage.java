/**
 * Applies a random effect to a scene. create takes a chance and a delay from args[0] and args[1].
 * trigger does nothing while scene.delay is nonzero, and acts only when GameUtils.randomInt(100)
 * is below chance. Type 0 sets action 9 and the delay, types 1 and 4 set only the delay, and type
 * 3 restarts SkinPainter scenes on action 12.
 */
public final class Stage {

	int type = 0;
	private int chance = 0;
	private int delay = 0;
	static String jadeNames[] = {"Lôi Ngọc","Băng Ngọc","Hỏa Ngọc","Âm Ngọc","Độc Ngọc"};
	private int roll = 0;

	static Stage create(int type, short[] args) {
		Stage stage = new Stage();
		stage.type = type;
		stage.chance = args[0];
		stage.delay = args[1];
		return stage;
	}

	final void trigger(BaseScene scene) {
		if (0 != scene.delay) {
			return;
		}
		this.roll = GameUtils.randomInt(100);
		if (this.roll >= this.chance) {
			return;
		}
		switch (this.type) {
		case 0:
			if (9 != scene.action) {
				scene.setAction((short) 9);
				scene.delay = this.delay;
			}
			break;
		case 1:
		case 4:
			scene.delay = this.delay;
			break;
		case 3:
			if (scene instanceof SkinPainter) {
				scene.step = 0;
				scene.setAction((short) 12);
			}
			break;
		case 2:
		default:
			break;
		}
	}
}
