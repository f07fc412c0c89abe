/*
 * Groups matrix entries given as "i j item" text into nested maps, row i to column j to the list
 * of items, and emits each row as a keyed object record whose key is i. Memory use is tracked as
 * an entry count. When it passes the limit, or when a partition ends, all buffered rows are
 * written and the buffer is cleared, so one row can appear in several records.
 */
package org.prilelin.algorithms.sequencemining;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.prilelin.exception.DatasetException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractDataset;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.KeyedFixedWidthRecord;
import org.prilelin.io.utils.LongComparableSerializable;
import org.prilelin.io.utils.ObjectDataset;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.utils.KeyedObjectWrapper;

public class MatrixToSequenceRowConv extends
		AbstractOnePassMergeTaskSystemSerializable {
	ObjectDataset od;
	/* Creates a matrix to sequence representation for sequences in a row record format */
	private static final long serialVersionUID = 8955357282401091034L;
	int numPhysicalFiles;
	long max_entries_in_memory;
	/**
	 * Rough buffer size: 2 per row key, 2 per column key, 1 per item. A brand-new i and j with one
	 * item adds 5.
	 */
	long entries_in_memory = 0;
	HashMap<Long, HashMap<Long, ArrayList<Long>>> sequences;

	public MatrixToSequenceRowConv(int numPhysicalFiles,
			long max_entries_in_memory) {
		this.numPhysicalFiles = numPhysicalFiles;
		this.max_entries_in_memory = max_entries_in_memory;
	}

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {

	}

	@Override
	public void initializeTask() throws TaskException {
		this.od = new ObjectDataset();
		this.od.setKeyed(true);
		this.od.setMode(AbstractDataset.mode.BINARY);

		try {
			this.od.setNumPhysicalFiles(this.numPhysicalFiles);
		} catch (DatasetException e) {
			e.printStackTrace();
			throw new TaskException(this, e);
		}
		this.setNumOutputDatasets(1);
		this.addOutputDataset(od, 0);

		this.sequences = new HashMap<Long, HashMap<Long, ArrayList<Long>>>();

	}

	@Override
	public void finalizeTask() throws TaskException {

	}

	@Override
	/*
	 * Each row is <i,j,item>
	 */
	public void processRecord(AbstractRecordSerializable dataRecord)
			throws TaskException {
		KeyedFixedWidthRecord kfwr = (KeyedFixedWidthRecord) dataRecord;
		String entry = (String) kfwr.valueOf(0);
		StringTokenizer tk = new StringTokenizer(entry);
		long i = Long.parseLong(tk.nextToken());
		long j = Long.parseLong(tk.nextToken());
		// The item is parsed as a double and truncated toward zero, so "7.9" becomes 7.
		long item = (long) Double.parseDouble(tk.nextToken());
		if (!this.sequences.containsKey(i)) {
			this.sequences.put(i, new HashMap<Long, ArrayList<Long>>());
			this.entries_in_memory += 2;
		}
		HashMap<Long, ArrayList<Long>> sequence = this.sequences.get(i);
		if (!sequence.containsKey(j)) {
			sequence.put(j, new ArrayList<Long>());
			this.entries_in_memory += 2;
		}
		sequence.get(j).add(item);
		this.entries_in_memory += 1;

		// Checked after each record; with a limit of 4, the first record of a new row (5 entries)
		// already triggers a flush.
		if (this.entries_in_memory > this.max_entries_in_memory) {
			try {
				this.writeOutSequence();
			} catch (DatasetException e) {
				e.printStackTrace();
				throw new TaskException(this, e);
			}
			this.entries_in_memory = 0;
		}
	}

	@Override
	public void noMoreRecordsInPartition() throws TaskException {
		try {
			this.writeOutSequence();
		} catch (DatasetException e) {
			e.printStackTrace();
			throw new TaskException(this, e);
		}
		this.entries_in_memory = 0;
	}

	private void writeOutSequence() throws DatasetException {
		// Each row becomes one record keyed by i, carrying its map from j to items; clearing
		// afterwards means later entries for the same i start a new map.
		for (long key : this.sequences.keySet()) {
			KeyedObjectWrapper kow = new KeyedObjectWrapper(
					new LongComparableSerializable(key), this.sequences.get(key));
			ObjectRecord or = (ObjectRecord) this.od.getRecord();
			or.setObject(kow);
			this.od.appendRecord(or);
		}
		this.sequences.clear();
	}

}
