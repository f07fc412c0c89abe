package org.prilelin.hadoop;

import org.apache.hadoop.mapred.RunningJob;

/**
 * The handle of a submitted Hadoop job.
 */
public class RunningJobHandle {
	public RunningJob job;
}
