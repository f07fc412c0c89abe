package org.prilelin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Tasks and the edges that hand an output dataset of one task to an input of another. A blocking
 * edge streams the records to a reduce-phase consumer in the same job; a non-blocking one hands
 * the written dataset to a consumer in a later job.
 */
public class TaskDAG {

	public static class Edge {
		public final String source, destination;
		public final int sourceOutput, destinationInput;
		public final boolean blocking;

		Edge(String source, String destination, int sourceOutput, int destinationInput,
				boolean blocking) {
			this.source = source;
			this.destination = destination;
			this.sourceOutput = sourceOutput;
			this.destinationInput = destinationInput;
			this.blocking = blocking;
		}
	}

	private final String name;
	private final LinkedHashMap<String, AbstractTask> vertices = new LinkedHashMap<String, AbstractTask>();
	private final ArrayList<Edge> edges = new ArrayList<Edge>();
	private final HashSet<String> initialized = new HashSet<String>();
	private final HashSet<String> finished = new HashSet<String>();

	public TaskDAG(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds the task, or replaces the vertex of the same task by this copy.
	 */
	public void addVertex(AbstractTask task) {
		vertices.put(task.getTaskID(), task);
	}

	public void addEdge(AbstractTask source, AbstractTask destination, int sourceOutput,
			int destinationInput, boolean blocking) {
		edges.add(new Edge(source.getTaskID(), destination.getTaskID(), sourceOutput,
				destinationInput, blocking));
	}

	/**
	 * The DAG's current copy of the given task.
	 */
	public AbstractTask getVertex(AbstractTask task) {
		return vertices.get(task.getTaskID());
	}

	public AbstractTask getVertex(String taskID) {
		return vertices.get(taskID);
	}

	public Collection<AbstractTask> getVertices() {
		return vertices.values();
	}

	public ArrayList<Edge> getEdges() {
		return edges;
	}

	/**
	 * Records that the task was initialized; false if it already was.
	 */
	public boolean markInitialized(AbstractTask task) {
		return initialized.add(task.getTaskID());
	}

	public boolean isFinished(AbstractTask task) {
		return finished.contains(task.getTaskID());
	}

	public void setFinished(AbstractTask task) {
		finished.add(task.getTaskID());
	}
}
