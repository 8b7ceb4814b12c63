/**
 * A node of a doubly linked list. GameScreen keeps its items in one, from lastItem (lowest depth)
 * through next to firstItem (highest depth).
 */
public class LinkedNode {
	public LinkedNode prev;
	public LinkedNode next;

	public final LinkedNode getNext() {
		return next;
	}

	public final LinkedNode getPrev() {
		return prev;
	}
}
