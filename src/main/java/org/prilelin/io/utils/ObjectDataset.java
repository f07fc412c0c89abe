/*
 * Binary dataset whose new records are empty ObjectRecords.
 */
package org.prilelin.io.utils;

import org.prilelin.io.AbstractDataset;
import org.prilelin.io.AbstractRecordSerializable;

/**
 * A binary dataset of ObjectRecords.
 */
public class ObjectDataset extends AbstractDataset {

	private static final long serialVersionUID = 3815405003488839185L;

	public ObjectDataset() {
		super(mode.BINARY);
	}

	@Override
	public AbstractRecordSerializable getRecord() {
		ObjectRecord record = new ObjectRecord();
		// The record copies the dataset's index when it is created, so records made before
		// indexing carry -1.
		record.setDataset(this);
		return record;
	}
}
