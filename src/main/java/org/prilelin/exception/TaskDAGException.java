/*
 * Checked exception for a failing TaskDAG, wrapping the cause behind the DAG's simple class name.
 */
package org.prilelin.exception;

import org.prilelin.task.TaskDAG;

public class TaskDAGException extends NimbleCheckedRuntimeException {

	private static final long serialVersionUID = 1L;

	public TaskDAGException(TaskDAG dag, Throwable cause) {
		super((Object) dag, cause);
	}
}
