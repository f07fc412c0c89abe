package org.prilelin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.hadoop.io.BytesWritable;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.prilelin.algorithms.sequencemining.SequenceFileReader;
import org.prilelin.configuration.NimbleConfig;
import org.prilelin.control.DAGQueue;
import org.prilelin.hadoop.HDFSFileManager;
import org.prilelin.hadoop.HadoopDAGDriver;
import org.prilelin.io.AbstractDataset;
import org.prilelin.io.utils.FixedWidthDataset;
import org.prilelin.utils.NimbleUtils;

/**
 * Runs tasks the way a caller does: a configuration file, an initialized HadoopDAGDriver and a
 * DAGQueue, with the scratch folder and the inputs in a temporary folder.
 */
public abstract class NimbleTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected final HDFSFileManager files = new HDFSFileManager();

	protected NimbleConfig config(String systemParameters, String taskParameters) throws Exception {
		String xml = "<NimbleConfig><SystemConfig><Parameters><NimbleScratch>" + folder.getRoot()
				+ "/scratch</NimbleScratch>" + systemParameters + "</Parameters></SystemConfig>"
				+ "<TaskConfig><Parameters>" + taskParameters + "</Parameters></TaskConfig></NimbleConfig>";
		return new NimbleConfig(write("nimble.xml", xml));
	}

	protected DAGQueue queue(NimbleConfig config) throws Exception {
		HadoopDAGDriver driver = new HadoopDAGDriver();
		driver.initialize(config);
		return new DAGQueue(driver, config);
	}

	protected DAGQueue queue() throws Exception {
		return queue(config("", ""));
	}

	/**
	 * Writes the text to a file of the temporary folder and returns its path.
	 */
	protected String write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	protected FixedWidthDataset textDataset(String path) {
		FixedWidthDataset dataset = new FixedWidthDataset();
		dataset.setFilePath(path);
		return dataset;
	}

	/**
	 * The values of every part file of a binary dataset, file by file.
	 */
	protected ArrayList<ArrayList<Object>> readParts(AbstractDataset dataset) throws IOException {
		ArrayList<ArrayList<Object>> parts = new ArrayList<ArrayList<Object>>();
		for (String part : files.getFileNamesWithPrefix(dataset.getFilePath() + "/part")) {
			ArrayList<Object> values = new ArrayList<Object>();
			SequenceFileReader reader = new SequenceFileReader(part);
			BytesWritable value = new BytesWritable();
			while (reader.getNextRecord(value))
				values.add(NimbleUtils.setObjectFromObject(value.getBytes()));
			reader.close();
			parts.add(values);
		}
		return parts;
	}
}
