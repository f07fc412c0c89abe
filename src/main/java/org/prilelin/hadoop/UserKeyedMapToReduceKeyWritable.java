package org.prilelin.hadoop;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.prilelin.utils.NimbleUtils;

/**
 * The part of a map output key that a task gives: the record key, and the index of the dataset
 * the record belongs to.
 */
public class UserKeyedMapToReduceKeyWritable implements Writable {

	private Comparable<?> recordKey;
	private int datasetIndex;

	public UserKeyedMapToReduceKeyWritable() {
	}

	public UserKeyedMapToReduceKeyWritable(Comparable<?> recordKey, int datasetIndex) {
		this.recordKey = recordKey;
		this.datasetIndex = datasetIndex;
	}

	public Comparable<?> getRecordKey() {
		return recordKey;
	}

	public int getDatasetIndex() {
		return datasetIndex;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		byte[] bytes = NimbleUtils.getByteArrayFromObject(recordKey);
		out.writeInt(bytes.length);
		out.write(bytes);
		out.writeInt(datasetIndex);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		recordKey = (Comparable<?>) NimbleUtils.setObjectFromObject(bytes);
		datasetIndex = in.readInt();
	}
}
