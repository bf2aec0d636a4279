// Stand-in for the platform's concurrent set: a set view of a concurrent map.
package kd.bos.xdb.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> {
	private final Set<E> items = ConcurrentHashMap.newKeySet();

	@Override
	public boolean add(E e) {
		return items.add(e);
	}

	@Override
	public Iterator<E> iterator() {
		return items.iterator();
	}

	@Override
	public int size() {
		return items.size();
	}
}
