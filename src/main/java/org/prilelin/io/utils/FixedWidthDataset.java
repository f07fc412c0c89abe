/*
 * Text dataset whose new records are KeyedFixedWidthRecords.
 */
package org.prilelin.io.utils;

import org.prilelin.io.AbstractDataset;
import org.prilelin.io.AbstractRecordSerializable;

/**
 * A text dataset: one KeyedFixedWidthRecord per line.
 */
public class FixedWidthDataset extends AbstractDataset {

	private static final long serialVersionUID = -1183398106567735213L;

	public FixedWidthDataset() {
		super(mode.TEXT);
	}

	@Override
	public AbstractRecordSerializable getRecord() {
		KeyedFixedWidthRecord record = new KeyedFixedWidthRecord();
		// The record copies the dataset's index at creation, so records made before indexing carry
		// -1.
		record.setDataset(this);
		return record;
	}
}
