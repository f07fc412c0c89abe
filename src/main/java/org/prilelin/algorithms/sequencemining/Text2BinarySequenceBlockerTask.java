/*
 * Converts text sequences into keyed binary records, where each sequence is a whitespace-separated
 * list of long items in field 0 of a record. Each sequence is parsed, given a random bucket key in
 * 0..num_keys-1 and appended to that bucket's buffered list, followed by -2. When the buffered
 * count passes block_size, and again when a partition ends, every buffered bucket is written as
 * one record and the buffer is emptied. initializeTask must run first, because it sets num_keys,
 * creates the output dataset with one physical file per key and creates the map.
 */
package org.prilelin.algorithms.sequencemining;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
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

public class Text2BinarySequenceBlockerTask extends AbstractOnePassMergeTaskSystemSerializable {

	private static final long serialVersionUID = 5838085118400315560L;
	
	ObjectDataset od;
	Random r;
	long num_items_in_db;
	long block_size;
	long num_keys;
	
	/**
	 * Count of buffered longs, including one -2 per sequence; it is compared with block_size to
	 * decide when to flush.
	 */
	long items_in_memory = 0;
	
	/**
	 * Maps each bucket key to the items of every sequence given that key since the last flush,
	 * with each sequence followed by -2.
	 */
	HashMap<Long,ArrayList<Long> > keyed_sequences;
	
	public Text2BinarySequenceBlockerTask(long num_items_in_db, long block_size) {
		this.block_size = block_size;
		this.num_items_in_db = num_items_in_db;
	}
	
	@Override
	public void initializeTask() throws TaskException {
		
		// Each key gets its own output file. For example, 1000 items with block_size 300 give 3
		// keys, while a block_size larger than the item count gives 0, which is raised to 1 below.
		num_keys = num_items_in_db / block_size;
		
		if(num_keys < 1){
			num_keys = 1;
		}
		
		setNumOutputDatasets(1);	
		
		od = new ObjectDataset();
		od.setMode(AbstractDataset.mode.BINARY);
		od.setKeyed(true);
		
		try {
			od.setNumPhysicalFiles((int)num_keys);
		} catch (DatasetException e) {
			e.printStackTrace();
			throw new TaskException(this, e);
		}
		
		addOutputDataset(od, 0);
		
		keyed_sequences = new HashMap<Long, ArrayList<Long> >();
		
	}

	@Override
	public void finalizeTask() throws TaskException {
		
	}

	@Override
	public void processRecord(AbstractRecordSerializable dataRecord)
			throws TaskException {
		
		r = new Random();
		KeyedFixedWidthRecord fwr = (KeyedFixedWidthRecord)dataRecord;
		String sequence_txn_string = ((String)fwr.valueOf(0));
		StringTokenizer tk = new StringTokenizer(sequence_txn_string);
		ArrayList<Long> sequence_list = new ArrayList<Long>();
			while (tk.hasMoreTokens()) {
				// A token that is not a long makes parseLong throw NumberFormatException.
				long item = Long.parseLong(tk.nextToken());
				sequence_list.add(item);
		}
		
		// nextDouble is in [0,1), so the key lies in 0..num_keys-1; with num_keys 3, a draw of 0.7
		// gives key 2.
		long key = (long) (r.nextDouble() * num_keys);
		
		if(!keyed_sequences.containsKey(key)){
			keyed_sequences.put(key, new ArrayList<Long>());
		}
		
		keyed_sequences.get(key).addAll(sequence_list);
		keyed_sequences.get(key).add(Long.valueOf(-2));
		
		items_in_memory += sequence_list.size() + 1;
		
		// Flushing clears the map, so a later flush can write the same key again, and the dataset
		// can then hold several records with one key.
		if (items_in_memory > block_size) {
			write_out_sequences();
			items_in_memory = 0;
			keyed_sequences.clear();
		}
		
	}

	@Override
	public void noMoreRecordsInPartition() throws TaskException {
		// Writes whatever is still buffered; if the map is empty, nothing is appended.
		write_out_sequences();
		items_in_memory = 0;
		keyed_sequences.clear();
	}

	/**
	 * Appends one record per buffered key, wrapping the key together with its item list. A dataset
	 * failure is rethrown as TaskException and ends the loop.
	 */
	private void write_out_sequences() throws TaskException {
		
		for (Long key : keyed_sequences.keySet()) {
			
			KeyedObjectWrapper objWrapper = new KeyedObjectWrapper(new LongComparableSerializable(key), keyed_sequences.get(key));
			ObjectRecord or = (ObjectRecord)od.getRecord();
			or.setObject(objWrapper);
			
			try {
				od.appendRecord(or);
			} catch (DatasetException e) {
				e.printStackTrace();
				throw new TaskException(this, e);
			}
		}
		
	}

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
		
	}

	@Override
	public String getTaskName() {
		return "Text2BinarySeqBlocker";
	}
}
