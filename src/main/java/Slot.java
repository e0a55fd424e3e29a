/**
 * Records the index given at construction, and nothing else.
 */
final class Slot
{
    int index = 0;

    Slot(ModelParser parser, int index)
    {
        this.index = index;
    }
}
