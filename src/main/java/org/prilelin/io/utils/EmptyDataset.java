package org.prilelin.io.utils;

/**
 * The dummy input of a job's wrapper task workers: each of its records starts them once.
 */
public class EmptyDataset extends ObjectDataset {

	private static final long serialVersionUID = 7045329768331349036L;
}
