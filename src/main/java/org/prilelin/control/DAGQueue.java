package org.prilelin.control;

import java.util.IdentityHashMap;

import org.prilelin.configuration.NimbleConfig;
import org.prilelin.exception.NimbleCheckedRuntimeException;
import org.prilelin.task.AbstractExecutableTaskDAG;
import org.prilelin.task.AbstractTask;
import org.prilelin.task.TaskDAG;

/**
 * Runs pushed DAGs on a runtime. waitOnDAG runs one to its end in the calling thread, job after
 * job; a task that waits on a DAG of its own simply nests another run.
 */
public class DAGQueue {

	private final NimbleRuntimeI driver;
	private final NimbleConfig config;
	private final IdentityHashMap<AbstractTask, TaskDAG> taskDAGs = new IdentityHashMap<AbstractTask, TaskDAG>();

	public DAGQueue(NimbleRuntimeI driver, NimbleConfig config) {
		this.driver = driver;
		this.config = config;
	}

	public NimbleRuntimeI getRuntimeDriver() {
		return driver;
	}

	/**
	 * Nothing runs until the caller waits on the DAG.
	 */
	public void pushDAG(TaskDAG dag) throws NimbleCheckedRuntimeException {
	}

	/**
	 * Runs the DAG to its end and returns it; it then holds the executed tasks.
	 */
	public TaskDAG waitOnDAG(TaskDAG dag) throws NimbleCheckedRuntimeException {
		AbstractExecutableTaskDAG job;
		while ((job = driver.extract(dag, this, config)) != null) {
			Integer id = job.getExecutableTaskDAGID();
			driver.submitJob(job);
			try {
				while (!driver.isComplete(id))
					Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new NimbleCheckedRuntimeException("Interrupted while waiting on " + dag.getName(), e);
			}
			if (!driver.isSuccessful(id))
				throw new NimbleCheckedRuntimeException(dag, "The job of " + dag.getName() + " failed");
			driver.update(dag, driver.getReturnDAG(id));
			driver.finishDAG(id);
		}
		return dag;
	}

	public void pushTask(AbstractTask task) throws NimbleCheckedRuntimeException {
		TaskDAG dag = new TaskDAG(task.getTaskName());
		dag.addVertex(task);
		taskDAGs.put(task, dag);
		pushDAG(dag);
	}

	/**
	 * Runs the task's DAG and returns the executed task.
	 */
	public AbstractTask waitOnTask(AbstractTask task) throws NimbleCheckedRuntimeException {
		return waitOnDAG(taskDAGs.remove(task)).getVertex(task);
	}
}
