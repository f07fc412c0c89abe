/*
 * Checked exception for a failing dataset; the message starts with the dataset's simple class
 * name, followed by the message or the cause.
 */
package org.prilelin.exception;

import org.prilelin.io.AbstractDataset;

public class DatasetException extends NimbleCheckedRuntimeException {

	private static final long serialVersionUID = 1L;

	public DatasetException(AbstractDataset dataset, String message) {
		super((Object) dataset, message);
	}

	public DatasetException(AbstractDataset dataset, Throwable cause) {
		super((Object) dataset, cause);
	}
}
