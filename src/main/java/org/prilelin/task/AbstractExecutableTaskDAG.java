package org.prilelin.task;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.prilelin.exception.ExecutableTaskDAGException;

/**
 * The part of a TaskDAG that one job of a runtime runs.
 */
public abstract class AbstractExecutableTaskDAG implements Serializable {

	private static final long serialVersionUID = -1546484734811740587L;
	private static final AtomicInteger nextID = new AtomicInteger();
	private final String name;
	private final Integer id = nextID.getAndIncrement();

	protected AbstractExecutableTaskDAG(String name) {
		this.name = name;
	}

	public String getExecutableTaskDAGName() {
		return name;
	}

	public Integer getExecutableTaskDAGID() {
		return id;
	}

	/**
	 * Merges each task of the other copy of this DAG into its counterpart here.
	 */
	public abstract void mergeDAGs(AbstractExecutableTaskDAG other)
			throws ExecutableTaskDAGException;
}
