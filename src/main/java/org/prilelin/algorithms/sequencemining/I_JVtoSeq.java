/*
 * Merges, per partition, the partial maps from j to item lists into a TreeMap keyed by j, then at
 * the partition's end writes one text line with each transaction's items in ascending j, each
 * transaction followed by -1. All records of a partition must reach processRecord before
 * noMoreRecordsInPartition, which empties the map for the next partition; mergeTasks and
 * finalizeTask do nothing.
 */
package org.prilelin.algorithms.sequencemining;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.prilelin.exception.DatasetException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.FixedWidthDataset;
import org.prilelin.io.utils.KeyedFixedWidthRecord;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.utils.KeyedObjectWrapper;

/**
 * Reduce phase of the matrix to sequence conversion: merges the partial j to items maps of one i
 * and writes its sequence as one line, the transactions in ascending j, each its items then -1.
 */
public class I_JVtoSeq extends AbstractOnePassMergeTaskSystemSerializable {

	private static final long serialVersionUID = -2940316337227011571L;
	FixedWidthDataset sequenceDataset;
	/**
	 * The TreeMap gives ascending j on output; each list keeps items in arrival order, duplicates
	 * included.
	 */
	TreeMap<Long, ArrayList<Long>> transactions;

	@Override
	public void initializeTask() throws TaskException {
		sequenceDataset = new FixedWidthDataset();
		setNumOutputDatasets(1);
		addOutputDataset(sequenceDataset, 0);
		transactions = new TreeMap<Long, ArrayList<Long>>();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void processRecord(AbstractRecordSerializable dataRecord) throws TaskException {
		KeyedObjectWrapper kow = (KeyedObjectWrapper) ((ObjectRecord) dataRecord).getObject();
		for (Map.Entry<Long, ArrayList<Long>> txn : ((HashMap<Long, ArrayList<Long>>) kow.getValue()).entrySet()) {
			// The first partial for a j creates its list and later ones append: {3:[5]} then
			// {3:[7], 1:[2]} gives 1:[2], 3:[5, 7].
			if (!transactions.containsKey(txn.getKey()))
				transactions.put(txn.getKey(), new ArrayList<Long>());
			transactions.get(txn.getKey()).addAll(txn.getValue());
		}
	}

	@Override
	public void noMoreRecordsInPartition() throws TaskException {
		StringBuilder line = new StringBuilder();
		for (ArrayList<Long> items : transactions.values()) {
			for (Long item : items)
				line.append(item).append(' ');
			// For the map above the line builds as "2 -1 5 7 -1 " and trim drops the last space; a
			// partition with no records still appends an empty line.
			line.append("-1 ");
		}
		KeyedFixedWidthRecord record = (KeyedFixedWidthRecord) sequenceDataset.getRecord();
		record.setLine(line.toString().trim());
		try {
			sequenceDataset.appendRecord(record);
		} catch (DatasetException e) {
			throw new TaskException(this, e);
		}
		// Without clearing, the next partition's sequence would repeat this one's transactions.
		transactions.clear();
	}

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
	}

	@Override
	public void finalizeTask() throws TaskException {
	}
}
