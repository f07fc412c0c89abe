package org.prilelin.task;

import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;

/**
 * A task that reads its input once: initializeTask on the client (it creates the outputs), then
 * processRecord per record and noMoreRecordsInPartition per partition in the job, then the copies
 * are merged and finalizeTask runs on the client.
 */
public abstract class AbstractOnePassMergeTaskSystemSerializable extends AbstractTask {

	private static final long serialVersionUID = 1796406525049787736L;

	public abstract void initializeTask() throws TaskException;

	public abstract void processRecord(AbstractRecordSerializable dataRecord) throws TaskException;

	public void noMoreRecordsInPartition() throws TaskException {
	}

	public abstract void finalizeTask() throws TaskException;
}
