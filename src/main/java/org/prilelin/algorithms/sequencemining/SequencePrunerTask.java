/*
 * Prunes blocks of sequences down to the items listed in frequent-item files and writes the result
 * as one output dataset. Each input record is a flat list in which -1 ends a transaction and -2
 * ends a sequence. processRecord finds each transaction's span, then reads every record of the
 * HDFS files under freqItemsFile + "/part" and moves the items each record lists to the front of
 * every transaction, sorted. A final pass marks whatever is left with -3, and those marks are
 * dropped along with emptied transactions and sequences. num_items sums the output lengths, and
 * mergeTasks adds the totals of merged tasks.
 */
package org.prilelin.algorithms.sequencemining;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.io.BytesWritable;
import org.prilelin.exception.DatasetException;
import org.prilelin.exception.TaskException;
import org.prilelin.hadoop.HDFSFileManager;
import org.prilelin.io.AbstractDataset;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.FileManagerI;
import org.prilelin.io.utils.ObjectDataset;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.utils.NimbleUtils;

public class SequencePrunerTask  extends AbstractOnePassMergeTaskSystemSerializable {

	private static final long serialVersionUID = -40352459153348323L;
	ObjectDataset od;
	String freqItemsFile;
	/**
	 * Total length of all emitted lists, summed across merged tasks.
	 */
	long num_items = 0;
	/**
	 * Refilled from HDFS on every processRecord call.
	 */
	String Files[];
	public SequencePrunerTask(String freqItemsFile)
	{
		this.freqItemsFile = freqItemsFile;
	}
	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
		// Only the item total is combined.
		SequencePrunerTask otherTask = (SequencePrunerTask)mergeTask;
		
		this.num_items += otherTask.num_items;
		
	}

	@Override
	public void initializeTask() throws TaskException {
		// The output stores unkeyed binary object records in as many physical files as input
		// dataset 0.
		od =  new ObjectDataset();
		od.setKeyed(false);
		od.setMode(AbstractDataset.mode.BINARY);
		
		
		try {
			od.setNumPhysicalFiles(getInputDataset(0).getNumPhysicalFiles());
			
		} catch (DatasetException e) {
			e.printStackTrace();
			throw new TaskException(this, e);	
		}
		
		setNumOutputDatasets(1);
        
		addOutputDataset(od, 0);
	}

	@Override
	public void finalizeTask() throws TaskException {
	}
	@Override
	public void processRecord(AbstractRecordSerializable dataRecord)
			throws TaskException {
		
		
		HashMap<Long, Long> freqItemsCounts = new HashMap<Long, Long>();
		ArrayList<Integer> start_indices = new ArrayList<Integer>();
		ArrayList<Integer> end_indices = new ArrayList<Integer>();
		
		ObjectRecord or = (ObjectRecord) dataRecord;
		
		// This list is changed in place by the pruning passes below.
		ArrayList<Long> sequences = (ArrayList<Long>)or.getObject();
		
		if (sequences.size() == 0) return;
		
		//Initialize transaction indices
		getTransactionIndices(sequences, start_indices, end_indices);
		
		try {
			

			FileManagerI fileManager = new HDFSFileManager();

			Files = fileManager.getFileNamesWithPrefix(this.freqItemsFile+"/part");

			
			for (int currentFile = 0; currentFile < Files.length; currentFile++){

															
				SequenceFileReader currentFileStream = new SequenceFileReader(Files[currentFile]);
				
				BytesWritable long_arr_list = new BytesWritable();
				
				while (currentFileStream.getNextRecord(long_arr_list))
				{
					ArrayList<Long> freq1seq = (ArrayList)NimbleUtils.setObjectFromObject(long_arr_list.getBytes());
					
					// Each frequent-item record is applied on its own, so the map is cleared
					// before it is refilled.
					freqItemsCounts.clear();
					// Records are read in groups of four longs: position 0 is taken as the item
					// and position 3 as its count. Only membership in the map decides what is
					// kept.
					for (int i = 0; i < freq1seq.size(); i+=4){
						freqItemsCounts.put(freq1seq.get(i), freq1seq.get(i+3)); //Store count

					}

					pruneAndSortSequences(sequences, freqItemsCounts, start_indices, end_indices, false);							
	
				}

				currentFileStream.close();
			}
			
			freqItemsCounts.clear();
			// With an empty map nothing is claimed, so this last pass only marks each
			// transaction's unclaimed tail as deleted.
			pruneAndSortSequences(sequences, freqItemsCounts, start_indices, end_indices, true);

		
		} catch (IOException e) {
			e.printStackTrace();
			throw new TaskException(this, e);
		}
		
	    //bring together sequences in sequence list, and remove -3 that were used during pruning
				
		
		ArrayList<Long> output_sequences_with_empty_txns = new ArrayList<Long>();
		for (int i = 0; i < sequences.size(); i++)
		{
			if (sequences.get(i)!=-3)
				output_sequences_with_empty_txns.add(sequences.get(i));
		}

		ArrayList<Long> output_sequences = new ArrayList<Long>();
		
		// Example: after pruning, -1,-2,4,-1,-1,-2 becomes 4,-1,-2. The leading -1 and the -2 with
		// nothing before it are dropped, 4 and -1 are kept, the second -1 follows a -1 and goes,
		// and the final -2 closes the sequence.
		for (int i = 0; i < output_sequences_with_empty_txns.size();i++)
		{
			//Ignore empty transactions or double -2
			if ((i == 0 && output_sequences_with_empty_txns.get(i) == -1) || //Start with txn marker
			    (i > 0 && output_sequences_with_empty_txns.get(i) == -1 && //Empty txn, -1,-1
					    	(output_sequences_with_empty_txns.get(i-1) == -1 || //No item in txn
					    	output_sequences_with_empty_txns.get(i-1) == -2 )) || //Empty txn, -2,-1
				
				(output_sequences.size() == 0 && //Empty sequence
				 output_sequences_with_empty_txns.get(i) == -2) || 
				(output_sequences.size() > 0 && //Empty sequence, -2,-2
				 output_sequences_with_empty_txns.get(i) == -2 && 
				 output_sequences.get(output_sequences.size()-1) == -2))
				continue;
			else
				output_sequences.add(output_sequences_with_empty_txns.get(i));
				
		}

		
		num_items+=output_sequences.size();
		
		// Blocks left empty produce no record.
		if (output_sequences.size() > 0){
			ObjectRecord outputRecord = (ObjectRecord)od.getRecord();
			outputRecord.setObject(output_sequences);
		
			try {
				od.appendRecord(outputRecord);
			} catch (DatasetException e) {
				e.printStackTrace();
				throw new TaskException(this, e);
			}
		}
		
		
	}
	
	/**
	 * Within each span from start_indices to end_indices, items found in the map are swapped
	 * forward to a pivot, collected, sorted and written back from the start. The span's start then
	 * moves past them, so later calls see only unclaimed items, and items claimed by earlier files
	 * stay first, each group sorted. Example: span 9,4,7 with map {7,9} becomes 9,7,4, then 7,9,4,
	 * and the start moves to the 4. When last is true, the remaining positions become -3.
	 */
	private void pruneAndSortSequences(ArrayList<Long> sequences, HashMap<Long,Long> freqItemsCounts, 
			ArrayList<Integer> start_indices, ArrayList<Integer> end_indices, boolean last)
	{
		for (int i = 0; i < start_indices.size(); i++){
			
			int start_pos = start_indices.get(i);
			int end_pos = end_indices.get(i);
			int pivot = start_pos;
			ArrayList<Long> containedElements = new ArrayList<Long>();
			
			for (int j = start_pos; j <= end_pos; j++){
				if (freqItemsCounts.containsKey(sequences.get(j)))
				{	
					//Which ones are contained in the transaction
					containedElements.add(sequences.get(j));				
					
					//Swap to the first pivot elements can be sorted.					
					Long tmp = sequences.get(pivot);
					sequences.set(pivot, sequences.get(j));
					sequences.set(j, tmp);
					
					pivot++;
				}				
			}
		
			if (containedElements.size() > 0)
			{
				//sort the contained elements
				this.sort(containedElements, freqItemsCounts);

				//Copy back
				for (int k = 0; k < containedElements.size(); k++){
					sequences.set(start_pos+k, containedElements.get(k));
				}
			}
			
			start_pos = pivot;

			if (last == true && start_pos <= end_pos) {
				for (int k = start_pos; k <= end_pos; k++) {
					sequences.set(k, -3L); //This means deleted item
				}
			}
			start_indices.set(i,start_pos);
		}
	}
	
	/**
	 * Bubble sort, ascending by item value; passes repeat until one makes no swap.
	 */
	private void sort(ArrayList<Long> containedElements, HashMap<Long, Long> freqItemsCounts)
	{
		if (containedElements.size() == 1)
		{
			return;
		}
		
		boolean flag = true;
		
		while (flag == true)
		{
			flag = false;
		
			for (int j= 0; j < containedElements.size()-1; j++){
				if (containedElements.get(j) > containedElements.get(j+1))
				{
					Long temp = containedElements.get(j);
					containedElements.set(j, containedElements.get(j+1));
					containedElements.set(j+1, temp);
					
					flag = true;
				}
			}
		}
	}
	
	
	/**
	 * Each -1 at position i ends a transaction at i-1, and its start is found by scanning back to
	 * the previous -1 or -2, or to position 0. Example: 5,7,-1,3,-1,-2,4,-1,-2 gives ends 1,3,6
	 * and starts 0,3,6. An itemless transaction right after a -2 gets a start one past its end, an
	 * empty span.
	 */
	private void getTransactionIndices(ArrayList<Long> sequences, ArrayList<Integer> start_indices, ArrayList<Integer> end_indices)
	{
		
		for (int i = 0; i < sequences.size(); i++)
		{
			if (sequences.get(i) == -1)
			{
				end_indices.add(i-1);
			}		
			
		}
		
		for (int i = 0; i < end_indices.size(); i++){
			for (int j = end_indices.get(i); j >= 0; j--){
				if (j == 0)
				{
					start_indices.add(j);
					break;
				}
				if (sequences.get(j) == -1 ||
					sequences.get(j) == -2){
					start_indices.add(j+1);
					break;
				}				
			}
		}
		
		
	}

	@Override
	public String getTaskName() {
		
		return "SequencePrunerTask";
	}


}
