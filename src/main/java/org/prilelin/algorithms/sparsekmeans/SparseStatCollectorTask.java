/*
 * Scans SparseHashMatrix blocks row by row, counting rows and, per column, the stored entries and
 * the least and greatest stored value. mergeTasks adds another task's counts and combines its
 * extremes. minValue and maxValue then bring in 0 for any column that some row leaves unstored.
 */
package org.prilelin.algorithms.sparsekmeans;

import java.util.Arrays;

import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;

/**
 * Collects the minimum and maximum of each column over the rows of SparseHashMatrix blocks; a
 * row's absent entries count as 0.
 */
public class SparseStatCollectorTask extends AbstractOnePassMergeTaskSystemSerializable {

	private static final long serialVersionUID = -8747785225301209046L;
	int dim;
	long rows = 0;
	/**
	 * present[j] below rows means at least one row holds an implicit 0 in column j.
	 */
	long[] present;
	double[] min;
	double[] max;

	public SparseStatCollectorTask(int dim) {
		this.dim = dim;
		present = new long[dim];
		min = new double[dim];
		max = new double[dim];
		// The infinities let the first stored value replace them; a column with no stored entries
		// still reports 0 when rows > 0, since min(+inf, 0) = 0.
		Arrays.fill(min, Double.POSITIVE_INFINITY);
		Arrays.fill(max, Double.NEGATIVE_INFINITY);
	}

	public double minValue(int j) {
		// Example: rows = 3 and column j stored twice with 2 and 5 gives minValue 0 and maxValue
		// 5; stored in all three rows, minValue is the stored minimum.
		return present[j] < rows ? Math.min(min[j], 0) : min[j];
	}

	public double maxValue(int j) {
		return present[j] < rows ? Math.max(max[j], 0) : max[j];
	}

	@Override
	public void initializeTask() throws TaskException {
	}

	@Override
	public void processRecord(AbstractRecordSerializable dataRecord) throws TaskException {
		SparseHashMatrix block = (SparseHashMatrix) ((ObjectRecord) dataRecord).getObject();
		for (Integer row : block.getRows()) {
			rows++;
			int[] cols = block.getColumnIndices(row);
			double[] vals = block.getValues(row);
			for (int c = 0; c < cols.length; c++) {
				// Column indices must be below dim, or the arrays throw
				// ArrayIndexOutOfBoundsException.
				present[cols[c]]++;
				min[cols[c]] = Math.min(min[cols[c]], vals[c]);
				max[cols[c]] = Math.max(max[cols[c]], vals[c]);
			}
		}
	}

	@Override
	public void mergeTasks(AbstractTask mergeTask) throws TaskException {
		SparseStatCollectorTask other = (SparseStatCollectorTask) mergeTask;
		rows += other.rows;
		for (int j = 0; j < dim; j++) {
			present[j] += other.present[j];
			min[j] = Math.min(min[j], other.min[j]);
			max[j] = Math.max(max[j], other.max[j]);
		}
	}

	@Override
	public void finalizeTask() throws TaskException {
	}
}
