package org.prilelin.io.utils;

import java.io.Serializable;

/**
 * An int usable as a record key; the runtime keys the merge of task copies by it.
 */
public class IntComparableSerializable implements Comparable<IntComparableSerializable>,
		Serializable {

	private static final long serialVersionUID = -3049390826185735525L;
	private final int value;

	public IntComparableSerializable(int value) {
		this.value = value;
	}

	public int getInt() {
		return value;
	}

	@Override
	public int compareTo(IntComparableSerializable other) {
		return Integer.compare(value, other.value);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IntComparableSerializable
				&& ((IntComparableSerializable) other).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
