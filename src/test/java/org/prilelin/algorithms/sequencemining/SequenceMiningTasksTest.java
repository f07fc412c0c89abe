/*
 * Runs sequence-mining tasks one at a time through a DAGQueue on inputs written by hand, and
 * compares their output with counts worked out by hand. part() writes each record as one
 * Java-serialized value in a Hadoop SequenceFile named part-NNNNN. db() points an ObjectDataset at
 * such a directory. run() makes that dataset the task's only input, pushes the task on a fresh
 * queue and returns the executed copy. In sequences, -1 closes a transaction and -2 closes a
 * sequence.
 */
package org.prilelin.algorithms.sequencemining;

import static org.junit.Assert.assertEquals;
import static org.prilelin.algorithms.sequencemining.SequenceMiningUtilsTest.L;
import static org.prilelin.algorithms.sequencemining.SequenceMiningUtilsTest.map;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Test;
import org.prilelin.NimbleTestCase;
import org.prilelin.control.DAGQueue;
import org.prilelin.io.utils.ObjectDataset;
import org.prilelin.task.AbstractTask;
import org.prilelin.utils.NimbleUtils;

public class SequenceMiningTasksTest extends NimbleTestCase {

	/**
	 * The key is an empty Text and only the value carries the record; n=1 gives part-00001, which
	 * readers that take the part prefix pick up.
	 */
	String part(String dir, int n, Object... records) throws Exception {
		String file = folder.getRoot() + "/" + dir + String.format("/part-%05d", n);
		try (SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(new Path(file)),
				SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			for (Object r : records)
				w.append(new Text(""), new BytesWritable(NimbleUtils.getByteArrayFromObject(r)));
		}
		return file;
	}

	ObjectDataset db(String dir) {
		ObjectDataset ds = new ObjectDataset();
		ds.setFilePath(folder.getRoot() + "/" + dir);
		return ds;
	}

	/**
	 * The executed copy is returned, so fields it computed, such as num_items, must be read from
	 * it and not from the task passed in.
	 */
	AbstractTask run(AbstractTask task, ObjectDataset input) throws Exception {
		DAGQueue queue = queue();
		task.setNumInputDatasets(1);
		task.addInputDataset(input, 0);
		queue.pushTask(task);
		return queue.waitOnTask(task);
	}

	static List<String> sorted(List<String> lines) {
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void matrixRowsBecomeOneLinePerRowWithTransactionsInColumnOrder() throws Exception {
		MatrixToSequenceConv conv = new MatrixToSequenceConv(2, 5);
		DAGQueue queue = queue();
		conv.setNumInputDatasets(1);
		// Row 1 has 11 and 12 in column 1, 20 in column 2 and 30 in column 3, so it becomes 11 12
		// -1 20 -1 30 -1: one transaction per column, in column order, with repeated cells kept in
		// input order.
		conv.addInputDataset(textDataset(write("ijv.txt", "1 3 30\n2 1 10\n1 1 11\n1 1 12\n1 2 20\n2 2 21\n")), 0);
		queue.pushTask(conv);
		conv = (MatrixToSequenceConv) queue.waitOnTask(conv);
		List<String> lines = new ArrayList<String>();
		for (File f : new File(conv.getSequenceDataset().getFilePath()).listFiles())
			if (f.getName().startsWith("part-"))
				lines.addAll(Files.readAllLines(f.toPath()));
		assertEquals(Arrays.asList("10 -1 21 -1", "11 12 -1 20 -1 30 -1"), sorted(lines));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void prunerKeepsFrequentItemsSortedAndDropsEmptiedParts() throws Exception {
		part("freq", 0, L(3, -1, -2, 4, 4, -1, -2, 2, 5, -1, -2, 3, 9, -1, -2, 2));
		part("db", 0, L(9, 3, 7, 5, -1, 8, -1, 5, 3, -1, -2, 8, -1, 7, -1, -2, 4, -1, -2));
		part("db", 1, L(8, -1, -2, 9, 4, -1, 6, -1, -2));
		SequencePrunerTask pruner = (SequencePrunerTask) run(new SequencePrunerTask(folder.getRoot() + "/freq"), db("db"));
		List<String> records = new ArrayList<String>();
		long total = 0;
		for (ArrayList<Object> values : readParts(pruner.getOutputDataset(0)))
			for (Object value : values) {
				records.add(value.toString());
				total += ((ArrayList<Long>) value).size();
			}
		// In 9 3 7 5 -1 8 -1 5 3 -1 -2, item 7 goes, the remaining items are sorted and the
		// emptied transaction 8 -1 is dropped. 8 -1 7 -1 -2 and 8 -1 -2 vanish whole. The
		// surviving sequences of a block stay together in one record.
		assertEquals(Arrays.asList("[3, 5, 9, -1, 3, 5, -1, -2, 4, -1, -2]", "[4, 9, -1, -2]"), sorted(records));
		assertEquals(15, total);
		// num_items counts every kept token, markers included: 11 + 4 = 15.
		assertEquals(15, pruner.num_items);
	}

	@Test
	public void projectionSizeSumsTheMatchedSequencesOfEveryBlock() throws Exception {
		String candidates = part("cand", 0, L(1, 2, -1, -2, 7, 1, -1, 3, -1, -2, 8));
		part("db", 0, L(1, 2, -1, 3, -1, -2, 2, -1, -2, 1, -1, 3, -1, -2));
		part("db", 1, L(3, -1, -2, 1, -1, 5, 3, -1, -2));
		ProjectionSizeEstimator estimator = (ProjectionSizeEstimator) run(new ProjectionSizeEstimator(candidates), db("db"));
		// 14 is 5 + 4 + 5: the lengths, without -2, of 1 2 -1 3 -1, 1 -1 3 -1 and 1 -1 5 3 -1
		// across both blocks, each counted once.
		assertEquals(5 + 4 + 5, estimator.projection_size);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void projectAndCountSpillsExtensionCountsThatAddUpToTheHandCount() throws Exception {
		String candidates = part("cand", 0, L(1, -1, -2, 0, 2, -1, -2, 1, 1, 2, -1, -2, 2));
		part("db", 0, L(1, 2, -1, 3, -1, -2, 1, 3, -1, 2, 3, -1, -2, 2, -1, 1, -1, -2),
				L(2, -1, 1, 3, -1, -2, 3, -1, -2));
		ProjectAndCountTask task = (ProjectAndCountTask) run(new ProjectAndCountTask(candidates, 1), db("db"));
		// Each output value is a list whose entries 0 and 1 are item-to-count maps, and either may
		// be null. Summing over all records makes the check independent of how the counts were
		// split among spilled records.
		List<HashMap<Long, Long>> sums = Arrays.asList(new HashMap<Long, Long>(), new HashMap<Long, Long>());
		int records = 0;
		for (ArrayList<Object> values : readParts(task.getOutputDataset(0)))
			for (Object value : values) {
				records++;
				for (int k = 0; k < 2; k++) {
					HashMap<Long, Long> counts = ((ArrayList<HashMap<Long, Long>>) value).get(k);
					if (counts != null)
						for (Map.Entry<Long, Long> e : counts.entrySet())
							sums.get(k).merge(e.getKey(), e.getValue(), Long::sum);
				}
			}
		assertEquals(map(2, 1, 3, 3), sums.get(0));
		assertEquals(map(1, 2, 2, 1, 3, 5), sums.get(1));
		assertEquals(6, records);
	}

	List<String> mine(int maxPatterns) throws Exception {
		String candidates = part("cand", 0, L(1, -1, -2, 0, 2, -1, -2, 1));
		part("proj", 0, L(1, 2, -1, 3, 5, -1, -2, 1, 2, -1, 3, 5, -1, -2, 1, -1, 3, -1, -2, 2, -1, 4, -1, -2));
		String out = folder.getRoot() + "/mined/patterns.txt";
		DAGQueue queue = queue();
		InMemorySequenceMinerTask miner = new InMemorySequenceMinerTask(out, 1,
				new ArrayList<String>(Arrays.asList(candidates)), folder.getRoot() + "/proj", 3, maxPatterns);
		queue.pushTask(miner);
		queue.waitOnTask(miner);
		return sorted(Files.readAllLines(new File(out).toPath()));
	}

	@Test
	public void inMemoryMinerWritesEveryExtensionAboveSupportUpToTheMaximumSize() throws Exception {
		// 2 -1 4 -1 occurs only in the last sequence, so it is not written, while 1 -1 3 -1 holds
		// in three sequences and carries count 3.
		assertEquals(sorted(Arrays.asList("1 2 -1 -2 2", "1 -1 3 -1 -2 3", "1 -1 5 -1 -2 2", "1 2 -1 3 -1 -2 2",
				"1 2 -1 5 -1 -2 2", "1 -1 3 5 -1 -2 2", "2 -1 3 -1 -2 2", "2 -1 5 -1 -2 2", "2 -1 3 5 -1 -2 2")), mine(100));
	}

	@Test
	public void inMemoryMinerStopsOnceMaxPatternsIsReached() throws Exception {
		// With a limit of three, only the two-item patterns that start with 1 are written.
		assertEquals(sorted(Arrays.asList("1 2 -1 -2 2", "1 -1 3 -1 -2 3", "1 -1 5 -1 -2 2")), mine(3));
	}
}
