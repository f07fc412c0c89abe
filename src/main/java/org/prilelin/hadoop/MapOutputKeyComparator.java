package org.prilelin.hadoop;

import org.apache.hadoop.io.WritableComparator;

/**
 * Sorts map output keys by kind, record key and dataset index.
 */
public class MapOutputKeyComparator extends WritableComparator {

	public MapOutputKeyComparator() {
		super(MapToReduceKeyWritable.class, true);
	}
}
