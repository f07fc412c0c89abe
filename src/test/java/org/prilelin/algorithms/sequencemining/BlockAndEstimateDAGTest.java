/*
 * Blocks a text sequence database into binary part files and, through a non-blocking edge, feeds
 * that written dataset to a ProjectionSizeEstimator in a later job. With two merge tasks
 * configured, the estimator's copies must be merged into one total.
 */
package org.prilelin.algorithms.sequencemining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.prilelin.NimbleTestCase;
import org.prilelin.control.DAGQueue;
import org.prilelin.task.TaskDAG;

public class BlockAndEstimateDAGTest extends NimbleTestCase {

	@Test
	public void nonBlockingEdgeFeedsALaterJobWhoseCopiesAreMerged() throws Exception {
		StringBuilder db = new StringBuilder();
		for (int i = 0; i < 4; i++)
			db.append("1 2 -1 3 -1\n4 -1\n1 -1\n");
		Text2BinarySequenceBlockerTask blocker = new Text2BinarySequenceBlockerTask(30, 10);
		blocker.setNumInputDatasets(1);
		blocker.addInputDataset(textDataset(write("db.txt", db.toString())), 0);
		String candidates = folder.getRoot() + "/candidates";
		files.writeObject(new ArrayList<Long>(Arrays.asList(1L, -1L, -2L, 0L)), candidates);
		ProjectionSizeEstimator estimator = new ProjectionSizeEstimator(candidates + "/part-00000");
		estimator.setNumInputDatasets(1);

		TaskDAG dag = new TaskDAG("blockAndEstimate");
		dag.addVertex(estimator);
		dag.addVertex(blocker);
		dag.addEdge(blocker, estimator, 0, 0, false);
		DAGQueue queue = queue(config("<NumMergeTasks>2</NumMergeTasks>", ""));
		queue.pushDAG(dag);
		// The returned DAG holds the executed copies, which getVertex finds by the IDs of the
		// tasks built here.
		dag = queue.waitOnDAG(dag);

		assertTrue(readParts(dag.getVertex(blocker).getOutputDataset(0)).size() >= 2);
		// 28 is four copies of 1 2 -1 3 -1 (five tokens) plus four copies of 1 -1 (two tokens),
		// the sequences that hold item 1; 4 -1 adds nothing.
		assertEquals(4 * 5 + 4 * 2, ((ProjectionSizeEstimator) dag.getVertex(estimator)).projection_size);
	}
}
