/*
 * Receives the partial blocks of a partition, each a map from in-block row to column-to-value map,
 * and merges them row by row into blockRows. At the partition's end it builds a SparseHashMatrix
 * sized to the block's row count and the column count, appends it as one record, and clears
 * blockRows. The row count uses the block number from the key of the last record seen.
 */
package org.prilelin.algorithms.sparsekmeans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.prilelin.exception.DatasetException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.LongComparableSerializable;
import org.prilelin.io.utils.ObjectDataset;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.utils.KeyedObjectWrapper;

/**
 * Reduce phase of the block conversion: merges the partial blocks of one block number, whose rows
 * may come in pieces, into one SparseHashMatrix of the block's rows (row indices within the block)
 * and writes it as one record.
 */
public class SparseRowAggregator extends AbstractOnePassMergeTaskSystemSerializable {

	private static final long serialVersionUID = 4466813186566393155L;
	long rows;
	long cols;
	long block_size;

	ObjectDataset od;
	long block = -1;
	HashMap<Integer, HashMap<Integer, Double>> blockRows;

	public SparseRowAggregator(long rows, long cols, long block_size) {
		this.rows = rows;
		this.cols = cols;
		this.block_size = block_size;
	}

	@Override
	public void initializeTask() throws TaskException {
		od = new ObjectDataset();
		setNumOutputDatasets(1);
		addOutputDataset(od, 0);
		blockRows = new HashMap<Integer, HashMap<Integer, Double>>();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void processRecord(AbstractRecordSerializable dataRecord) throws TaskException {
		KeyedObjectWrapper kow = (KeyedObjectWrapper) ((ObjectRecord) dataRecord).getObject();
		block = ((LongComparableSerializable) kow.getKey()).getLong();
		for (Map.Entry<Integer, HashMap<Integer, Double>> row : ((HashMap<Integer, HashMap<Integer, Double>>) kow.getValue()).entrySet()) {
			if (!blockRows.containsKey(row.getKey()))
				blockRows.put(row.getKey(), new HashMap<Integer, Double>());
			// Pieces of one row are merged with putAll, so a column present in two pieces keeps
			// the value of the later piece.
			blockRows.get(row.getKey()).putAll(row.getValue());
		}
	}

	@Override
	public void noMoreRecordsInPartition() throws TaskException {
		// Only the last block can be short: with rows = 2500, block_size = 1000 and block = 2 this
		// gives min(1000, 500) = 500 rows.
		int blockRowCount = (int) Math.min(block_size, rows - block * block_size);
		SparseHashMatrix matrix = new SparseHashMatrix(blockRowCount, (int) cols);
		for (Map.Entry<Integer, HashMap<Integer, Double>> row : blockRows.entrySet()) {
			// Keys and values come from the same unmodified HashMap, whose keySet and values
			// iterate in the same order, so the i-th column lines up with the i-th value.
			matrix.set(row.getKey(), SparseKMeansTask.getIntArray(new ArrayList<Integer>(row.getValue().keySet())),
					SparseKMeansTask.getDoubleArray(new ArrayList<Double>(row.getValue().values())));
		}
		ObjectRecord or = (ObjectRecord) od.getRecord();
		or.setObject(matrix);
		try {
			od.appendRecord(or);
		} catch (DatasetException e) {
			throw new TaskException(this, e);
		}
		// Clearing keeps rows of this block out of the next partition's matrix.
		blockRows.clear();
	}

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
	}

	@Override
	public void finalizeTask() throws TaskException {
	}
}
