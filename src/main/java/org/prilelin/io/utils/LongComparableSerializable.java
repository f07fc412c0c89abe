package org.prilelin.io.utils;

import java.io.Serializable;

/**
 * A long usable as a record key. It hashes to its value, so keys 0..n-1 land in their own
 * physical files.
 */
public class LongComparableSerializable implements Comparable<LongComparableSerializable>,
		Serializable {

	private static final long serialVersionUID = 6245163473367432862L;
	private long value;

	public LongComparableSerializable(long value) {
		this.value = value;
	}

	public long getLong() {
		return value;
	}

	public void setLong(long value) {
		this.value = value;
	}

	@Override
	public int compareTo(LongComparableSerializable other) {
		return Long.compare(value, other.value);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LongComparableSerializable
				&& ((LongComparableSerializable) other).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}
}
