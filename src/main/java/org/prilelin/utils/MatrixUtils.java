package org.prilelin.utils;

import java.io.DataOutputStream;
import java.io.IOException;

public class MatrixUtils {

	/**
	 * Writes one line "i sep j sep value" per entry, row by row, with 0-based indices.
	 */
	public static void writeMatrixAsIJVText(double[][] matrix, String sep, DataOutputStream out)
			throws IOException {
		for (int i = 0; i < matrix.length; i++)
			for (int j = 0; j < matrix[i].length; j++)
				out.writeBytes(i + sep + j + sep + matrix[i][j] + "\n");
	}
}
