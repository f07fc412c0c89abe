package org.prilelin.examples;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.prilelin.algorithms.sparsekmeans.MatrixtoSparseBlockMatrix;
import org.prilelin.algorithms.sparsekmeans.SparseKMeansTask;
import org.prilelin.configuration.NimbleConfig;
import org.prilelin.control.DAGQueue;
import org.prilelin.hadoop.HadoopDAGDriver;
import org.prilelin.io.utils.FixedWidthDataset;

/**
 * Clusters the rows of an IJV text matrix: converts it into row blocks, runs sparse k-means with
 * the task settings of the given file, and writes the centers to its ResultFile.
 * Usage: SparseKMeansExample settings.xml matrix.ijv
 */
public class SparseKMeansExample {

	public static void main(String[] args) throws Exception {
		NimbleConfig config = new NimbleConfig(args[0]);
		HadoopDAGDriver driver = new HadoopDAGDriver();
		driver.initialize(config);
		DAGQueue queue = new DAGQueue(driver, config);

		long rows = 0, cols = 0;
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			String[] ijv = line.trim().split("\\s+");
			if (ijv.length == 3) {
				rows = Math.max(rows, Long.parseLong(ijv[0]) + 1);
				cols = Math.max(cols, Long.parseLong(ijv[1]) + 1);
			}
		}
		FixedWidthDataset matrix = new FixedWidthDataset();
		matrix.setFilePath(args[1]);
		MatrixtoSparseBlockMatrix blocks = new MatrixtoSparseBlockMatrix(rows, cols, 1000, 100000, 1);
		blocks.setNumInputDatasets(1);
		blocks.addInputDataset(matrix, 0);
		queue.pushTask(blocks);
		blocks = (MatrixtoSparseBlockMatrix) queue.waitOnTask(blocks);

		// NumCenters and MaxIterations are read from the settings.
		SparseKMeansTask kmeans = new SparseKMeansTask(null, 0, (int) cols, 0);
		kmeans.setNumInputDatasets(1);
		kmeans.addInputDataset(blocks.getProcessedDataset(), 0);
		queue.pushTask(kmeans);
		queue.waitOnTask(kmeans);
		System.out.println("Centers written to "
				+ NimbleConfig.getTextValue(config.getTaskConfig().getParameters(), "ResultFile"));
	}
}
