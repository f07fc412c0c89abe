package org.prilelin.algorithms.sequencemining;

import java.util.ArrayList;

public class SequenceMinerTask {

	/**
	 * True once the patterns tallied over all levels reach max_patterns_to_find.
	 */
	public static boolean max_patterns_reached(ArrayList<Long> sequences_each_level,
			int max_patterns_to_find) {
		long patterns = 0;
		for (Long count : sequences_each_level)
			patterns += count;
		return patterns >= max_patterns_to_find;
	}
}
