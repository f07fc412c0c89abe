/*
 * Estimates how many values of the database blocks fall in sequences matched by the patterns of a
 * sequence file. For each incoming block it builds the index, rereads the pattern file, collects
 * the matched sequence ids via find_sequences, and adds up the lengths of those sequences.
 * mergeTasks sums the totals of merged tasks.
 */
package org.prilelin.algorithms.sequencemining;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.prilelin.debug.Debugger;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;

public class ProjectionSizeEstimator extends
		AbstractOnePassMergeTaskSystemSerializable {
	private static final long serialVersionUID = -4537709913267822146L;
	ArrayList<Long> sequences;
	/**
	 * Running total of values counted; only this field is combined in mergeTasks.
	 */
	long projection_size = 0;
	long sequence_size = 0;
	String fileName;

	public ProjectionSizeEstimator(String seqFileName) {
		this.fileName = seqFileName;
	}

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
		ProjectionSizeEstimator otherTask = (ProjectionSizeEstimator) mergeTask;
		this.projection_size += otherTask.projection_size;
	}

	@Override
	public void initializeTask() throws TaskException {
		this.sequences = new ArrayList<Long>();
	}

	@Override
	public void finalizeTask() throws TaskException {
	}

	@Override
	public void processRecord(AbstractRecordSerializable dataRecord)
			throws TaskException {
		ObjectRecord or = (ObjectRecord) dataRecord;
		ArrayList<Long> db = (ArrayList<Long>) or.getObject();
		Debugger.log("Before indexing block .. size of block is " + db.size(),
				false);
		HashMap<Long, ArrayList<Integer>> sids = new HashMap<Long, ArrayList<Integer>>();
		HashMap<Long, ArrayList<Integer>> tids = new HashMap<Long, ArrayList<Integer>>();
		HashMap<ArrayList<Integer>, Integer> sid_tid_toindex = new HashMap<ArrayList<Integer>, Integer>();
		SequenceMiningUtils.indexBlock(db, sids, tids, sid_tid_toindex);

		Debugger.log("Done indexing block", false);
		/* Read the sequence file block by block */
		try {
			SequenceFileReader reader = new SequenceFileReader(this.fileName);
			int cnt = 0;
			while (SequenceMiningUtils.readSequenceBlock(reader, sequences)) {
				sequence_size = sequences.size();
				Debugger.log("Size of sequence is " + sequences.size(), false);

				// iterate over all the sequences and convert each sequence to
				// pattern.

				ArrayList<Long> sequence = new ArrayList<Long>();
				// A set, so a sequence matched by several patterns in one block of the pattern
				// file is counted once for that block; it is rebuilt per block, so the same
				// sequence can be counted again in a later block.
				HashSet<Integer> sequences_for_projection = new HashSet<Integer>();
				for (int i = 0; i < sequences.size(); ++i) {
					sequence.add(sequences.get(i));
					if (sequences.get(i) == -2) {
						// cnt counts patterns across the whole file and logs every thousandth one.
						if (cnt % 1000 == 0)
							Debugger.log("Processing sequence " + cnt, false);
						SequenceMiningUtils.find_sequences(sequence, sids,
								tids, sid_tid_toindex, db,
								sequences_for_projection);
						cnt++;
						sequence = new ArrayList<Long>();
						i++;
					}
				}
				// Lookup key [seq, 0]; only element 0 changes per iteration, which is harmless
				// because the list is used for lookups and never stored in the map. Counting
				// starts at the index found and stops before the next -2.
				ArrayList<Integer> start_pos = new ArrayList<Integer>();
				start_pos.add(0);
				start_pos.add(0);
				for (Integer seq : sequences_for_projection) {
					start_pos.set(0, seq);
					int start_index = sid_tid_toindex.get(start_pos);
					while (db.get(start_index) != -2) {
						this.projection_size += 1;
						start_index++;
					}
				}
				sequences.clear();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new TaskException(this, e);
		}
	}

	@Override
	public String getTaskName() {
		return "ProjectionSizeEstimator";
	}

}
