package org.prilelin.task;

import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;

/**
 * A task that reads its input once per iteration, one job each, while beginIteration says so.
 * endIteration runs on the client on the merged copy.
 */
public abstract class AbstractIterativeTaskSystemSerializable extends AbstractTask {

	private static final long serialVersionUID = -2474936002512994498L;

	public abstract void initializeTask() throws TaskException;

	public abstract boolean beginIteration() throws TaskException;

	public abstract void processRecord(AbstractRecordSerializable dataRecord) throws TaskException;

	public abstract void endIteration() throws TaskException;

	public abstract void finalizeTask() throws TaskException;
}
