/*
 * Parses each "i j v" line and buffers the entry in blocks, keyed by block number, then row within
 * the block, then column. When the entry count goes past max_entries, and again at the partition's
 * end, writeOutBlocks appends one keyed record per buffered block and resets the buffer. A block
 * can therefore be written in several partial pieces, which SparseRowAggregator merges. The output
 * dataset is keyed and spread over max_physical_files files.
 */
package org.prilelin.algorithms.sparsekmeans;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.prilelin.exception.DatasetException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.KeyedFixedWidthRecord;
import org.prilelin.io.utils.LongComparableSerializable;
import org.prilelin.io.utils.ObjectDataset;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.utils.KeyedObjectWrapper;

/**
 * Reads "i j v" lines (0-based) and buffers them by row block i / block_size. The partial blocks,
 * maps of row within the block to column to value, are written keyed by block number whenever
 * more than max_entries entries are buffered, and at the end of the partition.
 */
public class SparseRowKeyGenerator extends AbstractOnePassMergeTaskSystemSerializable {

	private static final long serialVersionUID = -3225413850567214869L;
	long rows;
	long cols;
	long block_size;
	long max_entries;
	int max_physical_files;

	ObjectDataset od;
	/**
	 * Counts puts since the last flush, including ones that overwrite the same row and column.
	 */
	long entries_in_memory = 0;
	HashMap<Long, HashMap<Integer, HashMap<Integer, Double>>> blocks;

	public SparseRowKeyGenerator(long rows, long cols, long block_size, long max_entries,
			int max_physical_files) {
		this.rows = rows;
		this.cols = cols;
		this.block_size = block_size;
		this.max_entries = max_entries;
		this.max_physical_files = max_physical_files;
	}

	@Override
	public void initializeTask() throws TaskException {
		od = new ObjectDataset();
		od.setKeyed(true);
		try {
			od.setNumPhysicalFiles(max_physical_files);
		} catch (DatasetException e) {
			throw new TaskException(this, e);
		}
		setNumOutputDatasets(1);
		addOutputDataset(od, 0);
		blocks = new HashMap<Long, HashMap<Integer, HashMap<Integer, Double>>>();
	}

	@Override
	public void processRecord(AbstractRecordSerializable dataRecord) throws TaskException {
		StringTokenizer tk = new StringTokenizer((String) ((KeyedFixedWidthRecord) dataRecord).valueOf(0));
		// Blank lines are skipped; a line with fewer than three tokens makes nextToken throw
		// NoSuchElementException.
		if (!tk.hasMoreTokens())
			return;
		long i = Long.parseLong(tk.nextToken());
		int j = Integer.parseInt(tk.nextToken());
		double v = Double.parseDouble(tk.nextToken());
		// With block_size = 1000, i = 2345 falls in block 2 as in-block row 2345 - 2000 = 345.
		long block = i / block_size;
		if (!blocks.containsKey(block))
			blocks.put(block, new HashMap<Integer, HashMap<Integer, Double>>());
		HashMap<Integer, HashMap<Integer, Double>> blockRows = blocks.get(block);
		int row = (int) (i - block * block_size);
		if (!blockRows.containsKey(row))
			blockRows.put(row, new HashMap<Integer, Double>());
		blockRows.get(row).put(j, v);
		// With max_entries = 100000 the flush happens on the 100001st buffered entry.
		if (++entries_in_memory > max_entries)
			writeOutBlocks();
	}

	@Override
	public void noMoreRecordsInPartition() throws TaskException {
		writeOutBlocks();
	}

	private void writeOutBlocks() throws TaskException {
		try {
			for (Long block : blocks.keySet()) {
				ObjectRecord or = (ObjectRecord) od.getRecord();
				or.setObject(new KeyedObjectWrapper(new LongComparableSerializable(block), blocks.get(block)));
				od.appendRecord(or);
			}
		} catch (DatasetException e) {
			throw new TaskException(this, e);
		}
		// The buffer is cleared only after every block was appended; if appendRecord throws, the
		// blocks stay buffered.
		blocks.clear();
		entries_in_memory = 0;
	}

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
	}

	@Override
	public void finalizeTask() throws TaskException {
	}
}
