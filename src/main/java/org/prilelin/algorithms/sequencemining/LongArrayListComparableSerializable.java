/*
 * Wraps a list of longs as a key: compareTo orders element by element, and a list that is a prefix
 * of another comes first, while equals and hashCode defer to the list itself.
 */
package org.prilelin.algorithms.sequencemining;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of longs usable as a record key, ordered lexicographically.
 */
public class LongArrayListComparableSerializable implements
		Comparable<LongArrayListComparableSerializable>, Serializable {

	private static final long serialVersionUID = -1585430484580301815L;
	private final ArrayList<Long> list;

	public LongArrayListComparableSerializable(ArrayList<Long> list) {
		// The list is kept by reference, so changing it after use as a key changes the key's order
		// and hash.
		this.list = list;
	}

	@Override
	public int compareTo(LongArrayListComparableSerializable other) {
		for (int i = 0; i < Math.min(list.size(), other.list.size()); i++) {
			int c = list.get(i).compareTo(other.list.get(i));
			if (c != 0)
				return c;
		}
		// With equal common elements the shorter list is smaller: [1, 2] against [1, 2, 3] returns
		// a negative value.
		return Integer.compare(list.size(), other.list.size());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LongArrayListComparableSerializable
				&& ((LongArrayListComparableSerializable) other).list.equals(list);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}
}
