package org.prilelin.utils;

import java.io.Serializable;

/**
 * A record payload with the key that the runtime groups and places it by. Only the value is
 * written to a dataset's files.
 */
public class KeyedObjectWrapper implements Serializable {

	private static final long serialVersionUID = -5000171379012390716L;
	private final Comparable<?> key;
	private final Object value;

	public KeyedObjectWrapper(Comparable<?> key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Comparable<?> getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
