/*
 * Counts, for every pattern in a sequence file, its item and sequence extensions within database
 * blocks that arrive as records, and emits the counts as keyed records. Each incoming record is
 * one flattened block that is indexed, after which the whole pattern file is reread and every
 * pattern is counted against that block. The count maps live across records. They are flushed when
 * the memory counter updated by SequenceMiningUtils.count passes in_memory_scratch_size, and at
 * partition end, so one pattern can appear in several output records with partial counts.
 */
package org.prilelin.algorithms.sequencemining;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.prilelin.debug.Debugger;
import org.prilelin.exception.DatasetException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractDataset;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.LongComparableSerializable;
import org.prilelin.io.utils.ObjectDataset;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.utils.KeyedObjectWrapper;

public class ProjectAndCountTask extends AbstractOnePassMergeTaskSystemSerializable{
	ObjectDataset od;
	ArrayList<Long> sequences;
	long sequences_processed = 0;
	/**
	 * Keyed by the pattern's values through -2, then by extending item to count; both maps are
	 * cleared only by writeOutCounts.
	 */
	HashMap<ArrayList<Long>, HashMap<Long, Long>> itemExtensions;
	HashMap<ArrayList<Long>, HashMap<Long, Long>> sequenceExtensions;
	LongComparableSerializable items_in_memory;
	/**
	 * Flush threshold for items_in_memory; exceeding it, not merely reaching it, triggers a write.
	 */
	long in_memory_scratch_size;
	private static final long serialVersionUID = 7608102035559399012L;
	String seqFileName;
	

	public ProjectAndCountTask(String seqFileName, long in_memory_scratch_size) {
		this.seqFileName = seqFileName;
		this.in_memory_scratch_size = in_memory_scratch_size;
	}
	
	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
		
	}

	@Override
	public void initializeTask() throws TaskException {
		this.items_in_memory = new LongComparableSerializable(0L);
		this.itemExtensions = new HashMap<ArrayList<Long>, HashMap<Long,Long>>();
		this.sequenceExtensions = new HashMap<ArrayList<Long>, HashMap<Long, Long>> ();
		this.od = new ObjectDataset();
		this.od.setMode(AbstractDataset.mode.BINARY);
		this.od.setKeyed(true);
		this.setNumOutputDatasets(1);
		this.addOutputDataset(this.od, 0);	
		
	}

	@Override
	public void finalizeTask() throws TaskException {
		
	}

	@Override
	public void processRecord(AbstractRecordSerializable dataRecord)
			throws TaskException {
		ObjectRecord or = (ObjectRecord)dataRecord;
		// The record's object must be an ArrayList<Long> block; the cast is unchecked.
		ArrayList<Long> db = (ArrayList<Long>)or.getObject();
		HashMap<Long, ArrayList<Integer>> sids = new HashMap<Long, ArrayList<Integer>> ();
		HashMap<Long, ArrayList<Integer>> tids = new HashMap<Long, ArrayList<Integer>>();
		HashMap<ArrayList<Integer>, Integer> sid_tid_toindex = new HashMap<ArrayList<Integer>, Integer> ();
		SequenceMiningUtils.indexBlock(db, sids, tids, sid_tid_toindex);
		sequences = new ArrayList<Long> ();
		
		
		/* Read the sequence file block by block */
		try {
			// The pattern file is reopened for every block, so it is scanned once per incoming
			// record.
			SequenceFileReader reader = new SequenceFileReader(this.seqFileName);
			while(SequenceMiningUtils.readSequenceBlock(reader, sequences)) {
				
				//iterate over all the sequences and convert each sequence to 
				//pattern. 			
			
				ArrayList<Long> sequence = new ArrayList<Long> ();
				for(int i = 0; i < sequences.size(); ++i) {
					sequence.add(sequences.get(i));
					// Patterns end at -2; the i++ below skips the one value after -2, which is not
					// part of the pattern.
					if(sequences.get(i) == -2) {//Last sequence ended 
						//do counting
						sequences_processed += 1;
						SequenceMiningUtils.count(sequence, sids, tids, sid_tid_toindex, db, itemExtensions, sequenceExtensions, items_in_memory);
						sequence = new ArrayList<Long> ();
						i++;
					}
					// Checked after every value rather than every pattern, though the counter only
					// changes when count runs.
					if(items_in_memory.getLong() > in_memory_scratch_size) {
						try {
							this.writeOutCounts();
							items_in_memory.setLong(0L);
						} catch (DatasetException e) {
							e.printStackTrace();
							throw new TaskException(this, e);
						}
						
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
	
	/**
	 * Adds up every count in both maps and logs the total.
	 */
	private void checkSum() {
		HashSet<ArrayList<Long>> keys = new HashSet<ArrayList<Long>> ();
		keys.addAll(itemExtensions.keySet());
		keys.addAll(sequenceExtensions.keySet());
		long sum = 0;
		for(ArrayList<Long> key : keys) {
			if(this.itemExtensions.get(key) != null)
				for(long items : this.itemExtensions.get(key).keySet()) {
					sum += this.itemExtensions.get(key).get(items);
				}
			if(this.sequenceExtensions.get(key) != null)
				for(long items : this.sequenceExtensions.get(key).keySet()) {
					sum += this.sequenceExtensions.get(key).get(items);
				}
		}
		Debugger.log("Sum is " + sum, false);
	}

	/**
	 * One record per pattern seen in either map; the value is a two-element list of item-extension
	 * map then sequence-extension map, where an entry is null if the pattern appears only in the
	 * other map.
	 */
	private void writeOutCounts() throws DatasetException {
		//build the output
		HashSet<ArrayList<Long>> keys = new HashSet<ArrayList<Long>> ();
		keys.addAll(itemExtensions.keySet());
		keys.addAll(sequenceExtensions.keySet());
		for(ArrayList<Long> key : keys) {
			ArrayList<HashMap<Long, Long>> hashMapPair = new ArrayList<HashMap<Long, Long>> ();
			hashMapPair.add(itemExtensions.get(key));
			hashMapPair.add(sequenceExtensions.get(key));
			KeyedObjectWrapper kow = new KeyedObjectWrapper(new LongArrayListComparableSerializable(key), hashMapPair);
			ObjectRecord or = (ObjectRecord)this.od.getRecord();
			or.setObject(kow);
			this.od.appendRecord(or);
		}
		itemExtensions.clear();
		sequenceExtensions.clear();
	}

	@Override
	public void noMoreRecordsInPartition() throws TaskException {
		try {
			this.writeOutCounts();
			items_in_memory.setLong(0L);
		} catch (DatasetException e) {
			e.printStackTrace();
			throw new TaskException(this, e);
		}
	}
	@Override
	public String getTaskName() {
		return "ProjectAndCount";
	}

}
