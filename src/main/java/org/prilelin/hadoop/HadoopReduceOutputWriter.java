/*
 * Routes each record that a task appends to one dataset during the reduce phase. If any
 * reduce-phase task reads the dataset, the record goes to those tasks' processRecord and is not
 * written. Otherwise it is emitted through the collector under a key that names a part file. The
 * collector sits in an AtomicReference shared by all writers that getReducePhaseWritersMap builds,
 * so setWriter on any one of them must run before a record takes the file path.
 */
package org.prilelin.hadoop;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.OutputCollector;
import org.prilelin.exception.DatasetException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractDataset;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.KeyedFixedWidthRecord;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.utils.KeyedObjectWrapper;
import org.prilelin.utils.NimbleUtils;

/**
 * Reduce-side writer of one dataset. Records of a dataset that reduce-phase tasks read go to their
 * processRecord. Others are written to "<dataset dir>/part-NNNNN" of the job's output: a keyed
 * record to the file of its key's hash, an unkeyed one round robin.
 */
public class HadoopReduceOutputWriter<V> implements AbstractDataset.RecordWriter {

	private final AbstractDataset dataset;
	/**
	 * The reduce-phase tasks that read this dataset. An empty list means every record goes to a
	 * part file.
	 */
	private final List<AbstractOnePassMergeTaskSystemSerializable> consumers;
	/**
	 * Shared with the other writers of the same job, so a collector set through one writer is used
	 * by all of them.
	 */
	private final AtomicReference<OutputCollector<Text, V>> collector;
	/**
	 * Per-writer sequence for unkeyed records: with 3 physical files, records 0, 1, 2, 3 go to
	 * part 0, 1, 2, 0.
	 */
	private long unkeyedRecords = 0;

	HadoopReduceOutputWriter(AbstractDataset dataset,
			List<AbstractOnePassMergeTaskSystemSerializable> consumers,
			AtomicReference<OutputCollector<Text, V>> collector) {
		this.dataset = dataset;
		this.consumers = consumers;
		this.collector = collector;
	}

	public void setWriter(OutputCollector<Text, V> writer) {
		collector.set(writer);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void writeRecord(AbstractRecordSerializable record) throws IOException, TaskException,
			DatasetException {
		if (!consumers.isEmpty()) {
			for (AbstractOnePassMergeTaskSystemSerializable task : consumers)
				task.processRecord(record);
			// Returning here keeps a consumed record out of the output files.
			return;
		}
		Object object = record instanceof ObjectRecord ? ((ObjectRecord) record).getObject() : null;
		boolean keyed = object instanceof KeyedObjectWrapper;
		// Widening to long before Math.abs keeps an Integer.MIN_VALUE hash positive. For example,
		// a hash of -7 gives 7, and with 4 physical files 7 % 4 picks part-00003.
		long file = keyed ? Math.abs((long) ((KeyedObjectWrapper) object).getKey().hashCode())
				: unkeyedRecords++;
		Object value;
		// Text datasets write field 0, the whole line, of a KeyedFixedWidthRecord whether or not
		// the record is keyed.
		if (dataset.getMode() == AbstractDataset.mode.TEXT)
			value = new Text((String) ((KeyedFixedWidthRecord) record).valueOf(0));
		else
			value = new BytesWritable(NimbleUtils.getByteArrayFromObject(
					keyed ? ((KeyedObjectWrapper) object).getValue() : object));
		// Only the last path component is used, so a dataset at ".../out2" with 3 files and file
		// number 7 gets the key "out2/part-00001".
		String name = new Path(dataset.getFilePath()).getName();
		collector.get().collect(
				new Text(String.format("%s/part-%05d", name, file % dataset.getNumPhysicalFiles())),
				(V) value);
	}
}
