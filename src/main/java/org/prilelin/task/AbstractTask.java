package org.prilelin.task;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

import org.prilelin.configuration.NimbleConfig;
import org.prilelin.control.DAGQueue;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractDataset;

/**
 * A unit of work in a TaskDAG. Tasks are serialized into the jobs that run them, so the queue and
 * the configuration, which stay on the client, are transient; the id that is given at construction
 * finds a task's executed copy again.
 */
public abstract class AbstractTask implements Serializable {

	private static final long serialVersionUID = -7795870316322425536L;
	private final String taskID = UUID.randomUUID().toString();
	private AbstractDataset[] inputDatasets = new AbstractDataset[0];
	private AbstractDataset[] outputDatasets = new AbstractDataset[0];
	private transient DAGQueue dagQueue;
	private transient NimbleConfig config;

	/**
	 * Folds the state of another copy of this task, which ran over other records, into this one.
	 */
	public abstract void mergeTasks(AbstractTask mergeTask) throws TaskException;

	public String getTaskID() {
		return taskID;
	}

	public String getTaskName() {
		return getClass().getSimpleName();
	}

	public void setNumInputDatasets(int num) {
		inputDatasets = Arrays.copyOf(inputDatasets, num);
	}

	public void setNumOutputDatasets(int num) {
		outputDatasets = Arrays.copyOf(outputDatasets, num);
	}

	public int getNumInputDatasets() {
		return inputDatasets.length;
	}

	public int getNumOutputDatasets() {
		return outputDatasets.length;
	}

	public void addInputDataset(AbstractDataset dataset, int index) {
		inputDatasets[index] = dataset;
	}

	public void addOutputDataset(AbstractDataset dataset, int index) {
		outputDatasets[index] = dataset;
	}

	public AbstractDataset getInputDataset(int index) {
		return inputDatasets[index];
	}

	public AbstractDataset getOutputDataset(int index) {
		return outputDatasets[index];
	}

	public DAGQueue getDAGQueue() {
		return dagQueue;
	}

	public NimbleConfig getPMLConfiguration() {
		return config;
	}

	/**
	 * The runtime attaches the queue and configuration before it calls the task on the client.
	 */
	public void attach(DAGQueue dagQueue, NimbleConfig config) {
		this.dagQueue = dagQueue;
		this.config = config;
	}
}
