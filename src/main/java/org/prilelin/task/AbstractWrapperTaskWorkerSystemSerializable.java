package org.prilelin.task;

import org.prilelin.exception.TaskException;

/**
 * A task that runs inside a map task: execute() once per record of the job's dummy input.
 */
public abstract class AbstractWrapperTaskWorkerSystemSerializable extends AbstractTask {

	private static final long serialVersionUID = -1233618468040624165L;

	public abstract boolean execute() throws TaskException;

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
	}
}
