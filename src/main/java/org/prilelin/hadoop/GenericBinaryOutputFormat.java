package org.prilelin.hadoop;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.lib.MultipleSequenceFileOutputFormat;

/**
 * Writes each record to the file that its key names, relative to the job's output directory.
 */
public class GenericBinaryOutputFormat extends MultipleSequenceFileOutputFormat<Text, BytesWritable> {

	@Override
	protected String generateFileNameForKeyValue(Text key, BytesWritable value, String name) {
		return key.toString();
	}
}
