/*
 * Draws the owning GameScene's yuMesh at a spot chosen once in the constructor. The first render
 * uses unit scale. Every later render restores the stored matrix and stretches Y and Z by fresh
 * random amounts, so the size changes from frame to frame.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

final class Floater
{

    public Floater(GameScene game, float x, float y, float z)
    {
    	this.owner = game;
        frame = 0;
        transform = new Transform();
        matrix = new float[16];
        transform.get(matrix);
        matrix[3] = x;
        // randomInt(10) - 5 spans -5 to 4, so y is raised by 10 plus between -3.0 and 2.4.
        matrix[7] = y + 10.0F + (float)(GameUtils.randomInt(10) - 5) * 0.6F;
        matrix[11] = z + 3F;
        transform.set(matrix);
    }

    final void render(Graphics3D g3d)
    {
        if(frame == 0)
        {
            transform.postScale(1.0F, 1.0F, 1.0F);
            g3d.render(owner.yuMesh, transform);
        } else
        {
            GameUtils.random.nextFloat();
            float scaleY = GameUtils.random.nextFloat();
            float scaleZ = GameUtils.random.nextFloat();
            // Each frame scales from the placed matrix, so the scale does not build up.
            transform.set(matrix);
            // nextFloat is in [0, 1), so Y scales by 5 to under 6 and Z by 2 to under 3.
            transform.postScale(1.0F, scaleY + 5F, scaleZ + 2.0F);
            g3d.render(owner.yuMesh, transform);
        }
        frame++;
    }

    int frame;
    private Transform transform;
    private float[] matrix;
    
    private final GameScene owner;
}
