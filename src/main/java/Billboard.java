/*
 * Draws a mesh at a fixed spot with a texture image picked per frame from the owning GameScene.
 * The constructor writes x, y and z into the translation entries of the new identity Transform,
 * may turn it, and then scales it by 1.2. render sets the shared mesh's texture before each draw
 * and then counts the frame.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

final class Billboard
{
    int frame;
    private Transform transform;
    
    public Billboard(GameScene game, float x, float y, float z, int direction)
    {
        owner = game;
        frame = 0;
        transform = new Transform();
        float matrix[] = new float[16];
        transform.get(matrix);
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
        transform.set(matrix);
        // A direction of -2 or -3 turns the board 180 degrees about Y and then X before it is
        // scaled.
        if(direction == -2 || direction == -3) {
            transform.postRotate(180F, 0.0F, 1.0F, 0.0F);
            transform.postRotate(180F, 1.0F, 0.0F, 0.0F);
        }
        transform.postScale(1.2F, 1.2F, 1.2F);
    }

    final void render(Graphics3D g3d)
    {
        // Only the first render uses adImage0, and every later one uses adImage1, since frame only
        // grows.
        if(0 == frame) {
            owner.adMesh.getAppearance(0).getTexture(0).setImage(owner.adImage0);
        } else {
            owner.adMesh.getAppearance(0).getTexture(0).setImage(owner.adImage1);
        }
        g3d.render(owner.adMesh, transform);
        frame++;
    }
    
    private final GameScene owner;
}
