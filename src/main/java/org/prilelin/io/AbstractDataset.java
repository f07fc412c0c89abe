package org.prilelin.io;

import java.io.IOException;
import java.io.Serializable;

import org.prilelin.exception.DatasetException;
import org.prilelin.exception.TaskException;

/**
 * A dataset: a directory of part files, or one file, read and written record by record. The
 * runtime gives each dataset of a job an index and, where the job writes it, a writer.
 */
public abstract class AbstractDataset implements Serializable {

	private static final long serialVersionUID = -4520963391013367150L;

	public enum mode {
		BINARY, TEXT
	}

	/**
	 * Where the runtime sends the records that a task appends.
	 */
	public interface RecordWriter {
		void writeRecord(AbstractRecordSerializable record) throws IOException, TaskException,
				DatasetException;
	}

	private String filePath;
	private mode datasetMode;
	private int numPhysicalFiles = 1;
	private boolean keyed = false;
	private int datasetIndex = -1;
	private transient RecordWriter writer;

	protected AbstractDataset(mode datasetMode) {
		this.datasetMode = datasetMode;
	}

	/**
	 * A new record bound to this dataset.
	 */
	public abstract AbstractRecordSerializable getRecord();

	public void appendRecord(AbstractRecordSerializable record) throws DatasetException {
		if (writer == null)
			throw new DatasetException(this, "No writer is set for this dataset");
		try {
			record.setDataset(this);
			writer.writeRecord(record);
		} catch (IOException | TaskException e) {
			throw new DatasetException(this, e);
		}
	}

	public void setWriter(RecordWriter writer) {
		this.writer = writer;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public mode getMode() {
		return datasetMode;
	}

	public void setMode(mode datasetMode) {
		this.datasetMode = datasetMode;
	}

	public int getNumPhysicalFiles() {
		return numPhysicalFiles;
	}

	public void setNumPhysicalFiles(int numPhysicalFiles) throws DatasetException {
		if (numPhysicalFiles < 1)
			throw new DatasetException(this, "A dataset needs at least one physical file");
		this.numPhysicalFiles = numPhysicalFiles;
	}

	public void setKeyed(boolean keyed) {
		this.keyed = keyed;
	}

	public int getDatasetIndex() {
		return datasetIndex;
	}

	public void setDatasetIndex(int datasetIndex) {
		this.datasetIndex = datasetIndex;
	}
}
