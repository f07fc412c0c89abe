package org.prilelin.control;

import org.prilelin.configuration.NimbleConfig;
import org.prilelin.exception.NimbleCheckedRuntimeException;
import org.prilelin.io.FileManagerI;
import org.prilelin.task.AbstractExecutableTaskDAG;
import org.prilelin.task.TaskDAG;

/**
 * A runtime that runs the executable parts of TaskDAGs as jobs.
 */
public interface NimbleRuntimeI {

	void initialize(NimbleConfig configuration) throws NimbleCheckedRuntimeException;

	void finalize() throws NimbleCheckedRuntimeException;

	boolean isSuccessful(Integer dagID) throws NimbleCheckedRuntimeException;

	boolean isComplete(Integer dagID) throws NimbleCheckedRuntimeException;

	AbstractExecutableTaskDAG getReturnDAG(Integer dagID) throws NimbleCheckedRuntimeException;

	void finishDAG(Integer dagID) throws NimbleCheckedRuntimeException;

	Object submitJob(AbstractExecutableTaskDAG executableDAG) throws NimbleCheckedRuntimeException;

	/**
	 * The next job of the DAG, or null when nothing is left to run.
	 */
	AbstractExecutableTaskDAG extract(TaskDAG dag, DAGQueue dagQueue, NimbleConfig config)
			throws NimbleCheckedRuntimeException;

	void update(TaskDAG dag, AbstractExecutableTaskDAG executedDAG)
			throws NimbleCheckedRuntimeException;

	FileManagerI getFileManager() throws NimbleCheckedRuntimeException;
}
