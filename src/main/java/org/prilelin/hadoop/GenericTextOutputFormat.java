package org.prilelin.hadoop;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.lib.MultipleTextOutputFormat;

/**
 * Writes each line to the file that its key names, relative to the job's output directory; the
 * key itself is not written.
 */
public class GenericTextOutputFormat extends MultipleTextOutputFormat<Text, Text> {

	@Override
	protected String generateFileNameForKeyValue(Text key, Text value, String name) {
		return key.toString();
	}

	@Override
	protected Text generateActualKey(Text key, Text value) {
		return null;
	}
}
