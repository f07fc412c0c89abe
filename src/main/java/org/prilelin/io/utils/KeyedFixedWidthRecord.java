package org.prilelin.io.utils;

import org.prilelin.io.AbstractRecordSerializable;

/**
 * One line of a text dataset.
 */
public class KeyedFixedWidthRecord extends AbstractRecordSerializable {

	private static final long serialVersionUID = 2395203497580512808L;
	private String line;

	/**
	 * Field 0 is the whole line; field n is its n-th whitespace-separated token.
	 */
	public Object valueOf(int field) {
		return field == 0 ? line : line.trim().split("\\s+")[field - 1];
	}

	public void setLine(String line) {
		this.line = line;
	}
}
