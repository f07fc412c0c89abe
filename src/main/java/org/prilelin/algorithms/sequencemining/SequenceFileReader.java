package org.prilelin.algorithms.sequencemining;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Reads the values of a binary part file one record at a time.
 */
public class SequenceFileReader implements Closeable {

	private final SequenceFile.Reader reader;
	private final Writable key;

	public SequenceFileReader(String file) throws IOException {
		Configuration conf = new Configuration();
		reader = new SequenceFile.Reader(conf, SequenceFile.Reader.file(new Path(file)));
		key = (Writable) ReflectionUtils.newInstance(reader.getKeyClass(), conf);
	}

	/**
	 * Reads the next value into the given one; false at the end of the file.
	 */
	public boolean getNextRecord(BytesWritable value) throws IOException {
		return reader.next(key, value);
	}

	public void close() throws IOException {
		reader.close();
	}
}
