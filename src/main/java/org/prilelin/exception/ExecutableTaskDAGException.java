/*
 * Checked exception for a failing executable DAG; its message starts with the DAG's simple class
 * name, then the given message or the cause.
 */
package org.prilelin.exception;

import org.prilelin.task.AbstractExecutableTaskDAG;

public class ExecutableTaskDAGException extends NimbleCheckedRuntimeException {

	private static final long serialVersionUID = 1L;

	public ExecutableTaskDAGException(AbstractExecutableTaskDAG dag, String message) {
		super((Object) dag, message);
	}

	public ExecutableTaskDAGException(AbstractExecutableTaskDAG dag, Throwable cause) {
		super((Object) dag, cause);
	}
}
