import javax.microedition.m3g.Transform;

// A drop lying on the battlefield until the hero walks over it.
final class Pickup
{
    float[] position = new float[16];
    Transform transform = new Transform();
    int kind;
    int bonus;
    int slot = -1;
    int linkedSlot = -1;

    Pickup(float x, float y, float z, int kind, int bonus)
    {
        // A new Transform is identity; only the row-major translation entries 3, 7 and 11 are
        // overwritten.
        transform.get(position);
        position[3] = x;
        position[7] = y;
        position[11] = z;
        transform.set(position);
        this.kind = kind;
        this.bonus = bonus;
    }
}
