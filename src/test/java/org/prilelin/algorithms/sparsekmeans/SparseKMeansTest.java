/*
 * Converts IJV text matrices into blocks of sparse rows and clusters those blocks, all through a
 * DAGQueue. blocks() runs the conversion and returns its dataset, so that a task pushed later on
 * the same queue can read it.
 */
package org.prilelin.algorithms.sparsekmeans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.prilelin.NimbleTestCase;
import org.prilelin.control.DAGQueue;
import org.prilelin.exception.TaskException;
import org.prilelin.io.utils.ObjectDataset;

public class SparseKMeansTest extends NimbleTestCase {

	private ObjectDataset blocks(DAGQueue queue, String matrixPath, long rows, long cols, long blockSize, long maxEntries)
			throws Exception {
		MatrixtoSparseBlockMatrix conversion = new MatrixtoSparseBlockMatrix(rows, cols, blockSize, maxEntries, 2);
		conversion.setNumInputDatasets(1);
		conversion.addInputDataset(textDataset(matrixPath), 0);
		queue.pushTask(conversion);
		return ((MatrixtoSparseBlockMatrix) queue.waitOnTask(conversion)).getProcessedDataset();
	}

	@Test
	public void blocksHoldWholeRowsAcrossLinesFlushesAndFiles() throws Exception {
		// A 5×3 matrix whose rows are split across both files: row 0, for example, has 1 in a.ijv
		// and 8 in b.ijv. With two rows per block, the expected blocks are rows 0–1, rows 2–3 and
		// row 4 alone.
		write("m/a.ijv", "0 0 1\n1 2 5\n4 1 7\n2 0 3\n");
		write("m/b.ijv", "1 0 4\n3 2 6\n2 1 2\n0 2 8\n");
		ObjectDataset blocks = blocks(queue(), folder.getRoot() + "/m", 5, 3, 2, 1);

		List<String> found = new ArrayList<String>();
		for (ArrayList<Object> part : readParts(blocks))
			for (Object block : part)
				found.add(Arrays.deepToString(((SparseHashMatrix) block).getDoubleArray()));
		Collections.sort(found);
		assertEquals(Arrays.asList(
				"[[0.0, 7.0, 0.0]]",
				"[[1.0, 0.0, 8.0], [4.0, 0.0, 5.0]]",
				"[[3.0, 2.0, 0.0], [0.0, 0.0, 6.0]]"), found);
	}

	@Test
	public void clustersTwoGroupsIntoTheirMeans() throws Exception {
		// Rows 0–2 average to (1, 1) and rows 3–5 to (9.5, 9), which are the expected centers.
		write("m/a.ijv", "0 0 1\n0 1 1\n1 0 1.2\n1 1 0.8\n2 0 0.8\n");
		write("m/b.ijv", "2 1 1.2\n3 0 9\n3 1 9\n4 0 10\n4 1 8.6\n5 0 9.5\n5 1 9.4\n");
		String centers = folder.getRoot() + "/centers.txt";
		DAGQueue queue = queue(config("", "<NumCenters>2</NumCenters><MaxIterations>20</MaxIterations>"
				+ "<RandomSeed>3</RandomSeed><OutputCenters>true</OutputCenters><ResultFile>" + centers + "</ResultFile>"));
		SparseKMeansTask kmeans = new SparseKMeansTask(null, 2, 2, 20);
		kmeans.setNumInputDatasets(1);
		// With four rows per block, the six rows fill two blocks.
		kmeans.addInputDataset(blocks(queue, folder.getRoot() + "/m", 6, 2, 4, 100), 0);
		queue.pushTask(kmeans);
		queue.waitOnTask(kmeans);

		double[][] found = new double[2][2];
		// The result file holds one center entry per line, as center,coordinate,value.
		for (String line : Files.readAllLines(Paths.get(centers))) {
			String[] ijv = line.split(",");
			found[Integer.parseInt(ijv[0])][Integer.parseInt(ijv[1])] = Double.parseDouble(ijv[2]);
		}
		// Ordering by first coordinate keeps the comparison independent of the order in which the
		// centers are written.
		Arrays.sort(found, (a, b) -> Double.compare(a[0], b[0]));
		assertArrayEquals(new double[] { 1, 1 }, found[0], 1e-9);
		assertArrayEquals(new double[] { 9.5, 9 }, found[1], 1e-9);
	}

	@Test(expected = TaskException.class)
	public void numCentersBelowOneIsRefused() throws Exception {
		// Zero centers must make the wait fail with TaskException.
		DAGQueue queue = queue(config("", "<NumCenters>0</NumCenters>"));
		SparseKMeansTask kmeans = new SparseKMeansTask(null, 2, 2, 5);
		kmeans.setNumInputDatasets(1);
		kmeans.addInputDataset(new ObjectDataset(), 0);
		queue.pushTask(kmeans);
		queue.waitOnTask(kmeans);
	}
}
