/*
 * A BaseScene that makes its two texture images, 64 and 32 pixels square, on the first setStage,
 * before init runs for that stage. renderSkins applies image i to the i-th mesh listed for the
 * current group in SceneManager's tables, for every group except 2. The group's list must
 * therefore have at most two entries.
 */
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;

public final class SkinPainter extends BaseScene
{
    private Image2D[] skinImages = null;

    public SkinPainter(GameCanvas game)
    {
        super(game);
    }

    final void setStage(int stageNum)
    {
        if(skinImages == null)
        {
            skinImages = new Image2D[2];
            skinImages[0] = new Image2D(99, 64, 64);
            skinImages[1] = new Image2D(99, 32, 32);
        }
        init(stageNum);
    }

    final void renderSkins()
    {
        for(int i = 0; i < SceneManager.meshIndexTable[group].length; i++)
        {
            if(group != 2)
            {
                SceneManager.applyTexture(
                    (Mesh)SceneManager.sceneGroups[group].find(SceneManager.meshIndexTable[group][i]),
                    skinImages[i],
                    texturePrefixes[i] + group,
                    0,
                    160,
                    true,
                    0,
                    true);
            }
        }
    }
}
