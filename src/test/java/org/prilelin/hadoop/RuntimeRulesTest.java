/*
 * Checks rules of the Hadoop runtime one at a time: how map output keys sort and group, how
 * HDFSFileManager lists part files, and what an ObjectDataset refuses outside a job. It also
 * checks that a task failing in either the map or the reduce phase makes the wait throw
 * NimbleCheckedRuntimeException.
 */
package org.prilelin.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.prilelin.NimbleTestCase;
import org.prilelin.algorithms.sequencemining.SequencePrunerTask;
import org.prilelin.algorithms.sequencemining.Text2BinarySequenceBlockerTask;
import org.prilelin.control.DAGQueue;
import org.prilelin.exception.DatasetException;
import org.prilelin.exception.NimbleCheckedRuntimeException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.IntComparableSerializable;
import org.prilelin.io.utils.LongComparableSerializable;
import org.prilelin.io.utils.ObjectDataset;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.task.TaskDAG;

public class RuntimeRulesTest extends NimbleTestCase {

	/**
	 * Builds a map output key from a kind and a record key, together with the index of the dataset
	 * the record came from.
	 */
	private static MapToReduceKeyWritable key(int kind, Comparable<?> recordKey, int datasetIndex) {
		return new MapToReduceKeyWritable(kind, new UserKeyedMapToReduceKeyWritable(recordKey, datasetIndex));
	}

	@Test
	public void keysSortByKindRecordKeyAndDatasetButGroupWithoutDataset() {
		MapOutputKeyComparator sort = new MapOutputKeyComparator();
		MapOutputValueGroupingComparator group = new MapOutputValueGroupingComparator();
		MapToReduceKeyWritable task = key(NimbleConstants.taskKey, new IntComparableSerializable(5), -1);
		MapToReduceKeyWritable two = key(NimbleConstants.outputKey, new LongComparableSerializable(2), 1);
		MapToReduceKeyWritable ten = key(NimbleConstants.outputKey, new LongComparableSerializable(10), 0);
		MapToReduceKeyWritable tenOther = key(NimbleConstants.outputKey, new LongComparableSerializable(10), 3);
		MapToReduceKeyWritable intKey = key(NimbleConstants.outputKey, new IntComparableSerializable(99), 0);

		assertTrue(sort.compare(task, two) < 0);
		// Record key 2 sorts before 10 even though its dataset index 1 is higher, so the record
		// key outranks the index and is compared as a number, not as text.
		assertTrue(sort.compare(two, ten) < 0);
		// Equal record keys fall back to the dataset index: 0 before 3.
		assertTrue(sort.compare(ten, tenOther) < 0);
		// Grouping ignores the dataset index, so both records with key 10 group together.
		assertEquals(0, group.compare(ten, tenOther));
		assertTrue(group.compare(two, ten) < 0);
		// IntComparableSerializable sorts before LongComparableSerializable by class name.
		assertTrue(sort.compare(intKey, two) < 0);
	}

	@Test
	public void fileNamesWithPrefixAreSortedWithoutChecksumOrHiddenFiles() throws Exception {
		// The files are written out of order, and the listing must still come back sorted.
		write("d/part-00001", "b");
		write("d/part-00000", "a");
		write("d/_SUCCESS", "");
		write("d/other", "");
		// part-00002 is created through the file manager, unlike the files written directly, and
		// must still be listed exactly once.
		files.getOutputStream(folder.getRoot() + "/d/part-00002", true).close();
		String[] names = files.getFileNamesWithPrefix(folder.getRoot() + "/d/part");
		// Names come back as file: URIs, not as plain paths.
		String dir = "file:" + folder.getRoot() + "/d/";
		assertArrayEquals(new String[] { dir + "part-00000", dir + "part-00001", dir + "part-00002" }, names);
	}

	@Test
	public void datasetRefusesNoPhysicalFilesAndAppendsWithoutWriter() throws Exception {
		ObjectDataset dataset = new ObjectDataset();
		try {
			dataset.setNumPhysicalFiles(0);
			fail("a dataset needs a physical file");
		} catch (DatasetException expected) {
		}
		try {
			dataset.appendRecord(dataset.getRecord());
			fail("no writer is set outside a job");
		} catch (DatasetException expected) {
		}
	}

	@Test
	public void aTaskFailingInTheMapPhaseFailsTheWait() throws Exception {
		ObjectDataset db = new ObjectDataset();
		db.setFilePath(folder.getRoot() + "/db");
		// The database exists but the frequent-items path does not, so the pruner fails in the map
		// phase, and the message must contain failed.
		files.writeObject(new ArrayList<Long>(Arrays.asList(1L, -1L, -2L)), db.getFilePath());
		SequencePrunerTask pruner = new SequencePrunerTask(folder.getRoot() + "/missing");
		pruner.setNumInputDatasets(1);
		pruner.addInputDataset(db, 0);
		DAGQueue queue = queue();
		queue.pushTask(pruner);
		try {
			queue.waitOnTask(pruner);
			fail("the frequent items file is missing");
		} catch (NimbleCheckedRuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("failed"));
		}
	}

	/**
	 * A reduce-phase task that refuses every record it is given.
	 */
	public static class RefusingTask extends AbstractOnePassMergeTaskSystemSerializable {
		public void initializeTask() {
		}

		/**
		 * Throwing on the first record fails the reduce phase of the job that feeds this task.
		 */
		public void processRecord(AbstractRecordSerializable dataRecord) throws TaskException {
			throw new TaskException(this, "refused");
		}

		public void mergeTasks(AbstractTask mergeTask) {
		}

		public void finalizeTask() {
		}
	}

	@Test
	public void aTaskFailingInTheReducePhaseFailsTheWait() throws Exception {
		Text2BinarySequenceBlockerTask blocker = new Text2BinarySequenceBlockerTask(3, 10);
		blocker.setNumInputDatasets(1);
		blocker.addInputDataset(textDataset(write("db.txt", "1 2 -1\n")), 0);
		RefusingTask refuser = new RefusingTask();
		refuser.setNumInputDatasets(1);
		TaskDAG dag = new TaskDAG("refused");
		dag.addVertex(blocker);
		dag.addVertex(refuser);
		// The blocking edge places the refusing task in the reduce phase of the blocker's own job.
		dag.addEdge(blocker, refuser, 0, 0, true);
		DAGQueue queue = queue();
		queue.pushDAG(dag);
		try {
			queue.waitOnDAG(dag);
			fail("the reduce-phase task refused its record");
		} catch (NimbleCheckedRuntimeException expected) {
		}
	}
}
