/*
 * Runs the sequence blocker alone through the Hadoop driver, and checks the calls the driver
 * refuses.
 */
package org.prilelin.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.prilelin.NimbleTestCase;
import org.prilelin.algorithms.sequencemining.Text2BinarySequenceBlockerTask;
import org.prilelin.control.DAGQueue;
import org.prilelin.exception.NimbleCheckedRuntimeException;

public class HadoopDAGDriverTest extends NimbleTestCase {

	@SuppressWarnings("unchecked")
	@Test
	public void onePassTaskWritesKeyedPartFilesFromTextLines() throws Exception {
		DAGQueue queue = queue();
		Text2BinarySequenceBlockerTask blocker = new Text2BinarySequenceBlockerTask(30, 10);
		blocker.setNumInputDatasets(1);
		blocker.addInputDataset(textDataset(write("db/seqs.txt", "1 2 -1 3 -1\n4 -1\n5 6 -1 7 -1\n")), 0);
		queue.pushTask(blocker);
		blocker = (Text2BinarySequenceBlockerTask) queue.waitOnTask(blocker);

		ArrayList<ArrayList<Object>> parts = readParts(blocker.getOutputDataset(0));
		List<Long> all = new ArrayList<Long>();
		for (ArrayList<Object> part : parts) {
			// Each part file holds at most one record, and the three sequences yield at most three
			// part files.
			assertTrue(part.size() <= 1);
			for (Object value : part)
				all.addAll((ArrayList<Long>) value);
		}
		assertTrue(parts.size() <= 3);
		// Flattens every token and splits on -2, so [1, 2, -1, 3, -1, -2, 4, -1, -2] gives 1, 2,
		// -1, 3, -1 and 4, -1; split drops the trailing empty piece.
		List<String> sequences = new ArrayList<String>(Arrays.asList(all.toString().replace("[", "").replace("]", "").split(", -2,? ?")));
		Collections.sort(sequences);
		assertEquals(Arrays.asList("1, 2, -1, 3, -1", "4, -1", "5, 6, -1, 7, -1"), sequences);
	}

	@Test
	public void driverRefusesWhatItDoesNotKnow() throws Exception {
		HadoopDAGDriver driver = new HadoopDAGDriver();
		try {
			// getFileManager must throw before initialize has run.
			driver.getFileManager();
			fail("no FileManager before initialize");
		} catch (NimbleCheckedRuntimeException expected) {
		}
		try {
			driver.initialize(config("<FileManager>hdfs</FileManager>", ""));
			fail("only HDFS is a FileManager");
		} catch (NimbleCheckedRuntimeException expected) {
		}
		// With no FileManager tag, initialize succeeds, and finishDAG must then refuse an ID that
		// was never submitted.
		driver.initialize(config("", ""));
		try {
			driver.finishDAG(-1);
			fail("no DAG -1 was submitted");
		} catch (NimbleCheckedRuntimeException expected) {
		}
	}
}
