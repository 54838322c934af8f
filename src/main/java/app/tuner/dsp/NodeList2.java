package app.tuner.dsp;

/**
 * A circular list item with a Container Object member always having a next and previous member.
 */
public class NodeList2 {
	public static class Node2 {
		public Object value;
		public Node2 prev, next;

		/**
		 * Creates a ContainerObject with a member Object (may be null)
		 * @param val Container Object
		 */
		public Node2( Object val ) {
			value = val;
			prev = next = null;
		}

		/**
		 * Sets value null and unlinks the entry
		 */
		public void recycle() {
			unlink();
			value = null;
		}

		/**
		 * Unlinks the entry after removing any existing connections with other entries.
		 */
		public void unlink() {
			// A node not in a list has null links, so this only clears them. A linked node's
			// neighbours are joined first.
			if(prev!=null && next !=null) {
				prev.next = next;
				next.prev = prev;
			}
			prev = next = null;
		}
	}

	Node2 sentinel;

	/**
	 * Creates a circular Node2 linked list with a sentinel
	 */
	public NodeList2() {
		sentinel = new Node2(null);
		initSentinel();
	}

	public Node2 getFirst() {
		// Returns the sentinel itself when the list is empty.
		return sentinel.next;
	}

	public void clear( ) {
		while(sentinel.next!=sentinel) {
			Node2 nd = removeFirst();
			// Recycling also drops each stored value.
			nd.recycle();
		}
	}

	/**
	 * Returns the sentinel node which represents both the end and beginning of the list.
	 * The sentinel is not filled and is used as a connector between the list ends.
	 * @return The sentinel node which serves as the handle to the linked list
	 */
	public Node2 getSentinel() {
		return sentinel;
	}

	/**
	 * Initializes a sentinel which serves as the end node for a Node2 linked list
	 */
	public void initSentinel() {
		// Calling this on a non-empty list drops every node without clearing their links.
		sentinel.next = sentinel ;
		sentinel.prev = sentinel ;
	}

	public Node2 removeFirst() {
		Node2 node = null;
		if(sentinel.next != sentinel) {
			node = sentinel.next ;
			node.unlink();
		}
		return node;
	}

	public void addLast( Node2 node ) {
		// Links the node just before the sentinel, so getFirst reaches it last. Its old links are
		// overwritten, so unlink it from any other list first.
		if(node != null) {
			Node2 last = sentinel.prev;
			last.next = node;
			node.prev = last;
			node.next = sentinel;
			sentinel.prev = node;
		}
	}

	public void addFirst( Node2 node ) {
		if(node != null) {
			// Links the node right after the sentinel, so getFirst returns it.
			Node2 first = sentinel.next;
			first.prev = node;
			node.prev = sentinel;
			node.next = first;
			sentinel.next = node;
		}
	}

	public short size() {
		Node2 node = getFirst();
		Node2 endNode = getSentinel();
		short count = 0;

		// The cap stops the walk on a ring that never reaches the sentinel and keeps the count
		// within a short.
		while(node!=endNode && count < SHORT_LIMIT) {
			AppLog.check(node.next.prev == node);
			node = node.next;
			count++;
		}

		AppLog.check(count < SHORT_LIMIT);

		return count;
	}

	private static final int SHORT_LIMIT = 20000;
}
