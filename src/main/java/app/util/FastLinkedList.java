/*
 * Keeps an intrusive doubly linked list: items carry their own next and prev links, so add appends
 * at the tail and remove unlinks a known item in constant time.
 */
package app.util;

public class FastLinkedList<T extends FastLinkedList.NodeItem>
{
	public static class NodeItem
	{
		protected NodeItem next;
		protected NodeItem prev;
	}

	protected NodeItem firstItem = null;
	protected NodeItem lastItem = null;
	protected int count = 0;

	public void clear()
	{
		firstItem = null;
		lastItem = null;
		count = 0;
	}

	/**
	 * A null prev or next marks the item as head or tail, so the list's end pointers move instead.
	 */
	public void remove(NodeItem item)
	{
		if(item.prev == null) {
			firstItem = item.next;
		}
		else {
			item.prev.next = item.next;
		}

		if(item.next == null) {
			lastItem = item.prev;
		}
		else {
			item.next.prev = item.prev;
		}
		count--;
	}

	public void add(NodeItem item)
	{
		if(firstItem == null) {
			item.prev = null;
			item.next = null;
			firstItem = item;
			lastItem = item;
		}
		else {
			lastItem.next = item;
			item.prev = lastItem;
			item.next = null;
			lastItem = item;
		}
		count++;
	}

	public int size()
	{
		return count;
	}

	public T getFirst()
	{
		return (T) firstItem;
	}

	public T getLast()
	{
		return (T) lastItem;
	}

	public boolean isEmpty()
	{
		return firstItem == null;
	}
}
