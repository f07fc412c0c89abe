package org.prilelin.hadoop;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

/**
 * Groups map output keys by kind and record key, so one reduce call sees a key's records of
 * every dataset.
 */
public class MapOutputValueGroupingComparator extends WritableComparator {

	public MapOutputValueGroupingComparator() {
		super(MapToReduceKeyWritable.class, true);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int compare(WritableComparable a, WritableComparable b) {
		return ((MapToReduceKeyWritable) a).compareGroup((MapToReduceKeyWritable) b);
	}
}
