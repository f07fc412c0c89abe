package org.prilelin.hadoop;

import java.util.ArrayList;

import org.prilelin.configuration.NimbleConfig;
import org.prilelin.control.DAGQueue;
import org.prilelin.exception.NimbleCheckedRuntimeException;
import org.prilelin.exception.TaskDAGException;
import org.prilelin.exception.TaskException;
import org.prilelin.task.AbstractExecutableTaskDAG;
import org.prilelin.task.AbstractIterativeTaskSystemSerializable;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.task.AbstractWrapperTaskMasterSystemSerializable;
import org.prilelin.task.AbstractWrapperTaskWorkerSystemSerializable;
import org.prilelin.task.TaskDAG;

/**
 * Cuts the next MapReduce job out of a TaskDAG, and brings its executed tasks back into the DAG.
 */
public class ExtractMapReduceDAG {

	private static boolean isReady(AbstractTask task) {
		for (int i = 0; i < task.getNumInputDatasets(); i++)
			if (task.getInputDataset(i) == null)
				return false;
		return true;
	}

	/**
	 * Runs ready wrapper masters and the client side of the other ready tasks, and puts those
	 * tasks in the map or reduce phase of a new job; null when nothing is left to run.
	 */
	public static AbstractExecutableTaskDAG extract(TaskDAG dag, DAGQueue dagQueue, NimbleConfig config)
			throws NimbleCheckedRuntimeException {
		MapReduceTaskDAG job = new MapReduceTaskDAG(dag.getName());
		boolean progress = true;
		while (progress) {
			progress = false;
			for (AbstractTask task : new ArrayList<AbstractTask>(dag.getVertices())) {
				if (dag.isFinished(task) || job.contains(task) || !isReady(task))
					continue;
				progress = true;
				task.attach(dagQueue, config);
				if (task instanceof AbstractWrapperTaskMasterSystemSerializable) {
					((AbstractWrapperTaskMasterSystemSerializable) task).execute();
					finish(dag, task);
				} else if (task instanceof AbstractWrapperTaskWorkerSystemSerializable) {
					job.addMapTask(task);
				} else if (task instanceof AbstractIterativeTaskSystemSerializable) {
					AbstractIterativeTaskSystemSerializable iterative = (AbstractIterativeTaskSystemSerializable) task;
					if (dag.markInitialized(task))
						iterative.initializeTask();
					if (iterative.beginIteration()) {
						job.addMapTask(task);
					} else {
						iterative.finalizeTask();
						finish(dag, task);
					}
				} else {
					AbstractOnePassMergeTaskSystemSerializable onePass = (AbstractOnePassMergeTaskSystemSerializable) task;
					onePass.initializeTask();
					boolean reducePhase = false;
					for (TaskDAG.Edge edge : dag.getEdges())
						if (edge.blocking && edge.destination.equals(task.getTaskID()) && job.isMapTask(edge.source))
							reducePhase = true;
					if (reducePhase)
						job.addReduceTask(onePass);
					else
						job.addMapTask(onePass);
					handOn(dag, task, true);
				}
			}
		}
		return job.getMapTasks().isEmpty() ? null : job;
	}

	/**
	 * Gives the consumers of the task's outputs, along the edges of the given kind, their inputs.
	 */
	private static void handOn(TaskDAG dag, AbstractTask task, boolean blocking) {
		for (TaskDAG.Edge edge : dag.getEdges())
			if (edge.blocking == blocking && edge.source.equals(task.getTaskID()))
				dag.getVertex(edge.destination).addInputDataset(task.getOutputDataset(edge.sourceOutput), edge.destinationInput);
	}

	private static void finish(TaskDAG dag, AbstractTask task) {
		dag.setFinished(task);
		handOn(dag, task, false);
	}

	/**
	 * Replaces the DAG's tasks by their executed copies, ends the iteration of iterative tasks and
	 * finishes the others.
	 */
	public static void update(TaskDAG dag, AbstractExecutableTaskDAG executedDAG) throws TaskDAGException {
		try {
			for (AbstractTask task : ((MapReduceTaskDAG) executedDAG).getAllTasks()) {
				AbstractTask old = dag.getVertex(task);
				task.attach(old.getDAGQueue(), old.getPMLConfiguration());
				dag.addVertex(task);
				if (task instanceof AbstractIterativeTaskSystemSerializable) {
					((AbstractIterativeTaskSystemSerializable) task).endIteration();
				} else {
					if (task instanceof AbstractOnePassMergeTaskSystemSerializable)
						((AbstractOnePassMergeTaskSystemSerializable) task).finalizeTask();
					finish(dag, task);
				}
			}
		} catch (TaskException e) {
			throw new TaskDAGException(dag, e);
		}
	}
}
