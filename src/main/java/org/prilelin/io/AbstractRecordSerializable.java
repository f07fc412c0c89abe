package org.prilelin.io;

import java.io.Serializable;

/**
 * A record of a dataset. It carries its dataset's index, which is what travels with it from the
 * map phase to the reduce phase.
 */
public abstract class AbstractRecordSerializable implements Serializable {

	private static final long serialVersionUID = 5006541263429612521L;
	private int datasetIndex = -1;

	public int getDatasetIndex() {
		return datasetIndex;
	}

	public void setDataset(AbstractDataset dataset) {
		this.datasetIndex = dataset.getDatasetIndex();
	}
}
