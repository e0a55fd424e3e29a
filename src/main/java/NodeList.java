/**
 * A singly linked list that starts with one node, so size begins at 1. append walks to the last
 * node, and nodeAt stops at the last node when the index runs past the end.
 */
public final class NodeList
{
    private Node head = null;
	private Node tail = null;
    int size = 1;

    public NodeList(Item item)
    {
    	head = new Node(item);
    }
    
    final void append(Node node)
    {
    	tail = head;
    	while(null != tail.next)
    	{
    		tail = tail.next;
    	}
        tail.next = node;
        size++;
    }
    
    final Node nodeAt(int index)
    {
    	Node node = head;
    	for(int i = 0; i < index; i++)
    	{
    		if (node.next != null)
    		{
    			node = node.next;
    		}
    	}
    	return node;
    }
}
