package org.prilelin.hadoop;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.lib.MultipleOutputs;
import org.prilelin.debug.Debugger;
import org.prilelin.exception.DatasetException;
import org.prilelin.exception.ExecutableTaskDAGException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.IntComparableSerializable;
import org.prilelin.task.AbstractExecutableTaskDAG;
import org.prilelin.utils.NimbleUtils;

/**
 * The reducer class that is used by the driver of the MapReduce runtime.
 * 
 */
public class MapReduceTaskDAGReducer<KeyType extends Writable, ValueType extends Writable> implements Reducer<MapToReduceKeyWritable, BytesWritable, KeyType, ValueType>
{
	
	private MapReduceTaskDAG mapReduceTaskDAG = null;
	private MultipleOutputs mos = null;
	private String mapReduceTaskDAGObjectOutputLocation = null;
	private String outputType = null;
	
	private HashMap<Integer, HadoopReduceOutputWriter<ValueType>> datasetIndexToReduceWritersMap = null;
	
	/**
	 * Merges all incoming DAGs into the first one and writes it to the
	 * named output of the given merge file number
	 * 
	 * @param key
	 *            number of the merge file
	 * @param values
	 * @param reporter
	 * @throws ExecutableTaskDAGException 
	 * @throws IOException 
	 */
	private void mergeAllDAGs(IntComparableSerializable key,
			Iterator<BytesWritable> values, Reporter reporter) throws ExecutableTaskDAGException, IOException {
		AbstractExecutableTaskDAG firstMapReduceTaskDAG = null;
		
		
		// Read the first mapReduceTaskDAG
		if(values.hasNext())
			firstMapReduceTaskDAG = (AbstractExecutableTaskDAG) NimbleUtils.setObjectFromObject(values.next().getBytes());
		while(values.hasNext()) {
			MapReduceTaskDAG nextMapReduceTaskDAG = (MapReduceTaskDAG) NimbleUtils.setObjectFromObject(values.next().getBytes());
			firstMapReduceTaskDAG.mergeDAGs(nextMapReduceTaskDAG);
		}
		
		int mergeFileNumber = key.getInt();
		// The named output is taskObjectOutputLocation plus the key's number, for example
		// "mCOLLECT0". MultipleOutputs rejects a name the driver did not register, so the number
		// must stay below NumMergeTasks.
		mos.getCollector(
				this.mapReduceTaskDAGObjectOutputLocation + mergeFileNumber , reporter)
					.collect(new BytesWritable(NimbleUtils.getByteArrayFromObject(firstMapReduceTaskDAG)), new BytesWritable());
	}
	
	@Override
	public void reduce(MapToReduceKeyWritable key, Iterator<BytesWritable> values, OutputCollector<KeyType, ValueType> outputCollector,
			Reporter reporter) throws IOException {
		try {
			// There are two key kinds. Task keys carry serialized DAG copies, which are merged per
			// merge file number. Output keys carry records for the datasets.
			if(key.getTaskOrDataKey() == NimbleConstants.taskKey) {
				mergeAllDAGs((IntComparableSerializable) ((UserKeyedMapToReduceKeyWritable)key.getSubKey()).getRecordKey(), values, reporter);
			} else if(key.getTaskOrDataKey() == NimbleConstants.outputKey) {
				
				// Need a set to track the datasets for "problems" such as "infinite Datasets" 
				HashSet<Integer> setOfTouchedDatasets = new HashSet<Integer>(); 
				while(values.hasNext()) {
					// Get the current dataset that you are talking about
					AbstractRecordSerializable currentRecord = 
						(AbstractRecordSerializable) NimbleUtils.setObjectFromObject(values.next().getBytes());
					
					//Getting the current dataset index
					int currentRecordDatasetIndex = currentRecord.getDatasetIndex(); 
					
					// This collects the dataset indices seen in this reduce call only.
					setOfTouchedDatasets.add(currentRecordDatasetIndex);
					
					// Getting the HadoopOutput for this tuple
					HadoopReduceOutputWriter<ValueType> outputWriter = datasetIndexToReduceWritersMap.get(currentRecordDatasetIndex);
					
					//Set the writer for this current call
					outputWriter.setWriter((OutputCollector<Text, ValueType>) (OutputCollector) outputCollector);
					
					if(outputType.equals(NimbleConstants.BINARY) || outputType.equals(NimbleConstants.TEXT)) { // This reducer can handle the writes
					}
					else
						throw new IOException("ERROR: Unknown output type");
						
					// The record is given its dataset before it is written.
					currentRecord.setDataset(this.mapReduceTaskDAG.getDatasetFromIndex(currentRecordDatasetIndex));
					
					outputWriter.writeRecord(currentRecord);
					
					// Last-record notifications go out once per reduce call, for the datasets this
					// key group touched.
					if(!values.hasNext()) {  // If this is the last record of this iterator
						mapReduceTaskDAG.deliverLastRecordNotifications(setOfTouchedDatasets);
					}
				}	  
			}
		} catch (TaskException e) {
			// These exceptions fail the reduce task, and so the job.
			throw new IOException(e);
		} catch (ExecutableTaskDAGException e) {
			throw new IOException(e);
		} catch (DatasetException e) {
			throw new IOException(e);
		}
	}
	
	public void configure(JobConf job) {
		try {
			String taskObjectLocation = job.get(NimbleConstants.taskObjectInputLocation);
			try {
				// The DAG must be read before the writers map and dataset index below are built
				// from it.
				mapReduceTaskDAG = (MapReduceTaskDAG)HDFSFileManager.readObjectStatic(taskObjectLocation);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			/// Figure out the outputType
			outputType = job.get(NimbleConstants.outputType);
			
			mapReduceTaskDAGObjectOutputLocation = job.get(NimbleConstants.taskObjectOutputLocation);
			
			
			mos = new MultipleOutputs(job);
			
			// Get the required information that is needed to datasetIndexToHadoopOutputMap - the most important mapping used by the writers
			datasetIndexToReduceWritersMap = mapReduceTaskDAG.getReducePhaseWritersMap();
			
			// Create an index that maps dataset UIDs to tasks that will process them
			mapReduceTaskDAG.createDatasetIndexToTaskMapReducer();
			
		} catch (ExecutableTaskDAGException e) {
			e.printStackTrace();
			Debugger.log("Could not read ExecutableTaskDAG during configuration", true);
		}
	}
	
	public void close() throws IOException {
		
		// mos is null if configure failed before creating it. Closing it is what flushes the named
		// outputs.
		if(mos != null)
			mos.close();
		

	}
}
