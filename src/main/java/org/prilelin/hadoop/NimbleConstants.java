package org.prilelin.hadoop;

public class NimbleConstants {
	public final static String distributeSuffix = "DISTRIBUTE";
	/**
	 * These suffixes become part of MultipleOutputs names, so they must stay letters and digits
	 * only.
	 */
	public final static String collectSuffix = "COLLECT";
	
	public final static String taskObjectInputLocation = "taskObjectInputLocation";
	public final static String taskObjectOutputLocation = "taskObjectOutputLocation";
	
	/**
	 * The reducer compares the key kind against these two values.
	 */
	public final static int taskKey = 0;
	public final static int outputKey = 1;
	
	public final static long taskReducer = 0;
	public final static long outputReducer = 1;
	public final static int maxPhysicalFiles = 10;

	public final static String BINARY = "BINARY"; // Value passed to JobConf for binary input or output mode
	public final static String TEXT = "TEXT"; // and, this is for text itself
	public final static String inputType = "inputType"; // Whether the inputs are text or binary
	public final static String outputType = "outputType";
	
	/**
	 * This is the JobConf key under which the merge task count is passed, not the count itself.
	 */
	public final static String numMergeTasksString = "numMergeTasksString";
}
