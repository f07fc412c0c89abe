package org.prilelin.task;

import org.prilelin.exception.TaskException;

/**
 * A task that runs on the client: execute() builds and runs its own DAGs through getDAGQueue().
 */
public abstract class AbstractWrapperTaskMasterSystemSerializable extends AbstractTask {

	private static final long serialVersionUID = 4455061009736346021L;

	public abstract boolean execute() throws TaskException;

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
	}
}
