/*
 * Handles files on the FileSystem of a new default Configuration, obtained on each call. A binary
 * object is stored in dirName/part-00000 as a SequenceFile holding one record with a Text key and
 * a serialized value. writeObject and readObjectStatic are used as a pair: the reader uses
 * SequenceFileReader and deserializes the first value it finds.
 */
package org.prilelin.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.prilelin.algorithms.sequencemining.SequenceFileReader;
import org.prilelin.io.FileManagerI;
import org.prilelin.utils.NimbleUtils;

/**
 * Files on the Hadoop file system of the default Configuration.
 */
public class HDFSFileManager implements FileManagerI {

	private static FileSystem fileSystem() throws IOException {
		return FileSystem.get(new Configuration());
	}

	@Override
	public FSDataOutputStream getOutputStream(String fileName, boolean overwrite) throws IOException {
		return fileSystem().create(new Path(fileName), overwrite);
	}

	@Override
	public String[] getFileNamesWithPrefix(String prefix) throws IOException {
		// For the prefix "/data/out/part", /data/out is listed and names starting with "part" are
		// kept, while ".crc" checksum files and names starting with an underscore, such as
		// _SUCCESS, are dropped.
		Path path = new Path(prefix);
		ArrayList<String> names = new ArrayList<String>();
		for (FileStatus status : fileSystem().listStatus(path.getParent())) {
			String name = status.getPath().getName();
			if (name.startsWith(path.getName()) && !name.endsWith(".crc") && !name.startsWith("_"))
				names.add(status.getPath().toString());
		}
		// Sorting the full paths puts part-00000 before part-00001, so the parts come back in
		// order.
		Collections.sort(names);
		return names.toArray(new String[0]);
	}

	@Override
	public boolean fileExists(String fileName) throws IOException {
		// isFile is false both for a directory and for a missing path.
		return fileSystem().isFile(new Path(fileName));
	}

	@Override
	public boolean dirExists(String dirName) throws IOException {
		Path path = new Path(dirName);
		// exists is checked first because getFileStatus throws FileNotFoundException for a missing
		// path.
		return fileSystem().exists(path) && fileSystem().getFileStatus(path).isDirectory();
	}

	@Override
	public void deleteDir(String dirName) throws IOException {
		// The true flag makes the delete recursive, so the directory and all its contents go.
		fileSystem().delete(new Path(dirName), true);
	}

	/**
	 * Writes the object as the one record of dirName/part-00000, a SequenceFile of Text keys and
	 * serialized values: the layout of a binary dataset.
	 */
	public void writeObject(Object object, String dirName) throws IOException {
		Configuration conf = new Configuration();
		try (SequenceFile.Writer writer = SequenceFile.createWriter(conf,
				SequenceFile.Writer.file(new Path(dirName, "part-00000")),
				SequenceFile.Writer.keyClass(Text.class),
				SequenceFile.Writer.valueClass(BytesWritable.class))) {
			// The key is empty, since readObjectStatic reads only the value.
			writer.append(new Text(""), new BytesWritable(NimbleUtils.getByteArrayFromObject(object)));
		}
	}

	public static Object readObjectStatic(String dirName) throws IOException {
		SequenceFileReader reader = new SequenceFileReader(dirName + "/part-00000");
		try {
			BytesWritable value = new BytesWritable();
			// An empty part file raises IOException instead of returning null.
			if (!reader.getNextRecord(value))
				throw new IOException("No object in " + dirName);
			return NimbleUtils.setObjectFromObject(value.getBytes());
		} finally {
			// The finally block closes the reader on success and on every exception.
			reader.close();
		}
	}
}
