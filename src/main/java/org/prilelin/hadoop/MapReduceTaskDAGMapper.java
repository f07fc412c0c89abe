/*
 * Runs the map side of one job over one input split. It reads the DAG from the location named in
 * the job configuration and points every map task's outputs at an emitter that sends appended
 * records to the reduce phase. It then picks the tasks whose input directory covers the split,
 * feeds each of them every record, and ends their partition. Finally it emits its copy of the DAG
 * under the task key and a merge number, so copies with the same number are merged together.
 */
package org.prilelin.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapRunnable;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractDataset;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.IntComparableSerializable;
import org.prilelin.io.utils.KeyedFixedWidthRecord;
import org.prilelin.io.utils.LongComparableSerializable;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractIterativeTaskSystemSerializable;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.task.AbstractWrapperTaskWorkerSystemSerializable;
import org.prilelin.utils.KeyedObjectWrapper;
import org.prilelin.utils.NimbleUtils;

/**
 * Runs the map phase of a MapReduceTaskDAG over one split: each record of the split's dataset goes
 * to the map-phase tasks that read it, each record of the dummy input starts the wrapper workers,
 * and what the tasks append goes to the reduce phase. Last, the task copies are emitted for
 * merging.
 */
public class MapReduceTaskDAGMapper<K, V> implements
		MapRunnable<K, V, MapToReduceKeyWritable, BytesWritable> {

	/**
	 * Stored by configure. run needs it for the DAG location, the file system and the merge
	 * settings.
	 */
	private JobConf job;
	private MapReduceTaskDAG dag;

	@Override
	public void configure(JobConf job) {
		this.job = job;
	}

	private static boolean covers(FileSystem fs, AbstractDataset dataset, Path split) {
		String dir = fs.makeQualified(new Path(dataset.getFilePath())).toString();
		return split.toString().equals(dir) || split.toString().startsWith(dir + "/");
	}

	@Override
	public void run(RecordReader<K, V> input,
			final OutputCollector<MapToReduceKeyWritable, BytesWritable> output, Reporter reporter)
			throws IOException {
		// Each run deserializes its own copy of the DAG, and that copy is the one emitted at the
		// end.
		dag = (MapReduceTaskDAG) HDFSFileManager.readObjectStatic(job.get(NimbleConstants.taskObjectInputLocation));
		FileSystem fs = FileSystem.get(job);
		Path split = fs.makeQualified(((FileSplit) reporter.getInputSplit()).getPath());
		// A one-element array so the lambda can increment a counter that it captures.
		final long[] unkeyedRecords = { 0 };
		AbstractDataset.RecordWriter emitter = record -> {
			Object object = record instanceof ObjectRecord ? ((ObjectRecord) record).getObject() : null;
			// Unkeyed records get the keys 0, 1, 2, … in the order this mapper emits them.
			Comparable<?> key = object instanceof KeyedObjectWrapper ? ((KeyedObjectWrapper) object).getKey()
					: new LongComparableSerializable(unkeyedRecords[0]++);
			// The record's dataset index goes into the key so that, within a key group, records
			// sort by dataset index.
			output.collect(new MapToReduceKeyWritable(NimbleConstants.outputKey,
					new UserKeyedMapToReduceKeyWritable(key, record.getDatasetIndex())),
					new BytesWritable(NimbleUtils.getByteArrayFromObject(record)));
		};

		// Wrapper workers run only on splits of the dummy input.
		boolean dummySplit = dag.getWrapperTaskInput() != null && covers(fs, dag.getWrapperTaskInput(), split);
		ArrayList<AbstractWrapperTaskWorkerSystemSerializable> workers = new ArrayList<AbstractWrapperTaskWorkerSystemSerializable>();
		ArrayList<AbstractTask> readers = new ArrayList<AbstractTask>();
		ArrayList<AbstractDataset> readDatasets = new ArrayList<AbstractDataset>();
		for (AbstractTask task : dag.getMapTasks()) {
			// Outputs of every map task get the emitter, including those of tasks that do not read
			// this split.
			for (int o = 0; o < task.getNumOutputDatasets(); o++)
				task.getOutputDataset(o).setWriter(emitter);
			if (task instanceof AbstractWrapperTaskWorkerSystemSerializable) {
				if (dummySplit)
					workers.add((AbstractWrapperTaskWorkerSystemSerializable) task);
				continue;
			}
			for (int i = 0; i < task.getNumInputDatasets(); i++)
				if (covers(fs, task.getInputDataset(i), split)) {
					readers.add(task);
					readDatasets.add(task.getInputDataset(i));
				}
		}

		K key = input.createKey();
		V value = input.createValue();
		try {
			// Each input record starts every chosen wrapper worker once, then goes to every
			// reader.
			while (input.next(key, value)) {
				for (AbstractWrapperTaskWorkerSystemSerializable worker : workers)
					worker.execute();
				for (int r = 0; r < readers.size(); r++) {
					// A new record per reader, bound to that reader's dataset, so it carries that
					// dataset's index.
					AbstractRecordSerializable record = readDatasets.get(r).getRecord();
					// Text records take the line as a string. Any other record is treated as an
					// ObjectRecord whose value is a serialized object in a BytesWritable.
					if (record instanceof KeyedFixedWidthRecord)
						((KeyedFixedWidthRecord) record).setLine(value.toString());
					else
						((ObjectRecord) record).setObject(NimbleUtils.setObjectFromObject(((BytesWritable) value).getBytes()));
					AbstractTask task = readers.get(r);
					if (task instanceof AbstractOnePassMergeTaskSystemSerializable)
						((AbstractOnePassMergeTaskSystemSerializable) task).processRecord(record);
					else
						((AbstractIterativeTaskSystemSerializable) task).processRecord(record);
				}
				reporter.progress();
			}
			// The LinkedHashSet notifies a task that appears twice in readers only once. Iterative
			// tasks get no partition notice.
			for (AbstractTask task : new LinkedHashSet<AbstractTask>(readers))
				if (task instanceof AbstractOnePassMergeTaskSystemSerializable)
					((AbstractOnePassMergeTaskSystemSerializable) task).noMoreRecordsInPartition();
		} catch (TaskException e) {
			throw new IOException(e);
		}

		// For example, map task 7 with 3 merge tasks gets merge number 1.
		int mergeNumber = job.getInt(MRJobConfig.TASK_PARTITION, 0)
				% Integer.parseInt(job.get(NimbleConstants.numMergeTasksString));
		// Dataset index -1 marks a task copy rather than a record of any dataset.
		output.collect(new MapToReduceKeyWritable(NimbleConstants.taskKey,
				new UserKeyedMapToReduceKeyWritable(new IntComparableSerializable(mergeNumber), -1)),
				new BytesWritable(NimbleUtils.getByteArrayFromObject(dag)));
	}
}
