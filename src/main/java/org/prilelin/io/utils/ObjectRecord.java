package org.prilelin.io.utils;

import org.prilelin.io.AbstractRecordSerializable;

/**
 * A record holding one serializable object; a KeyedObjectWrapper makes it a keyed record.
 */
public class ObjectRecord extends AbstractRecordSerializable {

	private static final long serialVersionUID = -8180713467826451137L;
	private Object object;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
