/*
 * Checked exception for a failing task; the message starts with the task's simple class name,
 * followed by the message or cause.
 */
package org.prilelin.exception;

import org.prilelin.task.AbstractTask;

public class TaskException extends NimbleCheckedRuntimeException {

	private static final long serialVersionUID = 1L;

	public TaskException(AbstractTask task, String message) {
		super((Object) task, message);
	}

	public TaskException(AbstractTask task, Throwable cause) {
		super((Object) task, cause);
	}
}
