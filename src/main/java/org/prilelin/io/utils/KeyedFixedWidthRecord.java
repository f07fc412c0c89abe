package org.prilelin.io.utils;

import org.prilelin.io.AbstractRecordSerializable;

/**
 * One line of a text dataset.
 */
public class KeyedFixedWidthRecord extends AbstractRecordSerializable {

	private static final long serialVersionUID = 2395203497580512808L;
	private String line;

	/**
	 * Field 0 is the whole line, the only field a text record has.
	 */
	public Object valueOf(int field) {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}
}
