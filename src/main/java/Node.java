// One link of NodeList: an item and the next link.
final class Node
{
    Item item;
    Node next;

    /**
     * next starts null, so a new node ends its chain until one is linked after it.
     */
    Node(Item i)
    {
        item = i;
    }
}
