/*
 * Combines map output on the map side. Record keys pass through unchanged with all their values.
 * Task-copy keys have their serialized DAG copies deserialized, merged into the first copy, and
 * emitted once as a single serialized DAG under the same key.
 */
package org.prilelin.hadoop;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.prilelin.exception.ExecutableTaskDAGException;
import org.prilelin.utils.NimbleUtils;

/**
 * Merges the task copies of one merge number on the map side; records pass through.
 */
public class MapReduceTaskDAGCombiner extends MapReduceBase implements
		Reducer<MapToReduceKeyWritable, BytesWritable, MapToReduceKeyWritable, BytesWritable> {

	@Override
	public void reduce(MapToReduceKeyWritable key, Iterator<BytesWritable> values,
			OutputCollector<MapToReduceKeyWritable, BytesWritable> output, Reporter reporter)
			throws IOException {
		// Record values must reach the reducer one by one, so they are re-emitted as they are.
		if (key.getTaskOrDataKey() != NimbleConstants.taskKey) {
			while (values.hasNext())
				output.collect(key, values.next());
			return;
		}
		// The first copy serves as the base that later copies merge into.
		MapReduceTaskDAG merged = (MapReduceTaskDAG) NimbleUtils.setObjectFromObject(values.next().getBytes());
		try {
			while (values.hasNext())
				merged.mergeDAGs((MapReduceTaskDAG) NimbleUtils.setObjectFromObject(values.next().getBytes()));
		} catch (ExecutableTaskDAGException e) {
			// Reducer.reduce declares only IOException.
			throw new IOException(e);
		}
		// Emitted under the same key, so the reducer can merge this result with copies from other
		// map tasks.
		output.collect(key, new BytesWritable(NimbleUtils.getByteArrayFromObject(merged)));
	}
}
