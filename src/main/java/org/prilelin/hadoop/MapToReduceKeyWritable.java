package org.prilelin.hadoop;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * A map output key: its kind (NimbleConstants.taskKey for task copies, outputKey for records) and
 * the record key with its dataset index. Keys sort by kind, record key, then dataset index; record
 * keys of different classes sort by class name.
 */
public class MapToReduceKeyWritable implements WritableComparable<MapToReduceKeyWritable> {

	private int taskOrDataKey;
	private UserKeyedMapToReduceKeyWritable subKey = new UserKeyedMapToReduceKeyWritable();

	public MapToReduceKeyWritable() {
	}

	public MapToReduceKeyWritable(int taskOrDataKey, UserKeyedMapToReduceKeyWritable subKey) {
		this.taskOrDataKey = taskOrDataKey;
		this.subKey = subKey;
	}

	public int getTaskOrDataKey() {
		return taskOrDataKey;
	}

	public UserKeyedMapToReduceKeyWritable getSubKey() {
		return subKey;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(taskOrDataKey);
		subKey.write(out);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		taskOrDataKey = in.readInt();
		subKey.readFields(in);
	}

	/**
	 * Compares kind and record key only: the order of the key groups.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	int compareGroup(MapToReduceKeyWritable other) {
		if (taskOrDataKey != other.taskOrDataKey)
			return Integer.compare(taskOrDataKey, other.taskOrDataKey);
		Comparable key = subKey.getRecordKey(), otherKey = other.subKey.getRecordKey();
		if (key.getClass() != otherKey.getClass())
			return key.getClass().getName().compareTo(otherKey.getClass().getName());
		return key.compareTo(otherKey);
	}

	@Override
	public int compareTo(MapToReduceKeyWritable other) {
		int group = compareGroup(other);
		return group != 0 ? group
				: Integer.compare(subKey.getDatasetIndex(), other.subKey.getDatasetIndex());
	}

	@Override
	public int hashCode() {
		return 31 * taskOrDataKey + subKey.getRecordKey().hashCode();
	}
}
