/*
 * Stores a sparse matrix row by row: each present row maps to an array of column indices and a
 * parallel array of values, held in two maps under the same row key. set sorts both arrays by
 * column in place, and the merge-style loops in SparseKMeansTask rely on that order. load builds
 * rows from a dense array, and getDoubleArray expands the rows back into a dense M by N array.
 */
package org.prilelin.algorithms.sparsekmeans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SparseHashMatrix implements Serializable{

	private static final long serialVersionUID = 2711310002160877344L;
	
	int M;
	int N;
	
	/* HashMap<row, Array of column index of non-zero
	 *  entries for rows given by the corresponding entry in matrix_val 
	 */
	HashMap<Integer, int[]> matrix_ind;
	HashMap<Integer, double[]> matrix_val;
	
	public SparseHashMatrix(int M, int N){
		this.M = M;
		this.N = N;
		
		matrix_ind = new HashMap<Integer, int[]>();
		matrix_val = new HashMap<Integer, double[]>();
	}
	
	/* Set row i with column indices j and values val */
	public void set(int i, int[] j, double[] val) {
		// The arrays are stored by reference and then sorted in place, so the caller's arrays and
		// the stored row are the same reordered objects.
		matrix_ind.put(i, j);
		matrix_val.put(i, val);
		
		sort(j,val);
	}

	/* sort c ascending, reordering val alongside */
	private void sort(int[] c, double[] val) {

		// Bubble sort: passes repeat until one makes no swap. For example, c {5,2,7} with val
		// {a,b,c} becomes {2,5,7} with {b,a,c}, and an empty array makes one pass with no swaps.
		if(c.length == 1){
			return;
		}
		
		boolean flag = true;

		while(flag){

			flag = false;

			for(int j=0;j<c.length-1;j++){

				if(c[j] > c[j+1]){ 
					
					int temp = c[j]; 
					double temp_v = val[j];
					
					c[j] = c[j+1];
					c[j+1] = temp;
					
					val[j] = val[j+1];
					val[j+1] = temp_v;
					flag = true;
				}
			}
		}

	}

	public int[] get_c(int i) {
		return matrix_ind.get(i);
	}
	
	public double[] get_v(int i) {
		return matrix_val.get(i);
	}
	
	public double[][] getDoubleArray(){
		// Rows with no entry stay all zero; a column index of N or more throws
		// ArrayIndexOutOfBoundsException.
		double[][] ret = new double[M][N];
		for (int i = 0; i < M; i++) {
			if(matrix_ind.get(i)!=null){
				for (int j = 0; j < matrix_ind.get(i).length; j++) {
					ret[i][matrix_ind.get(i)[j]] = matrix_val.get(i)[j];
				}
			}
		}
		return ret;
	}

	public void load(double[][] arr) {
		for (int i = 0; i < arr.length; i++) {
			ArrayList<Integer> cols = new ArrayList<Integer>();
			ArrayList<Double> vals = new ArrayList<Double>(); 
			for (int j = 0; j < arr[i].length; j++) {
				// Only non-zero cells are kept, but every row index is set, so an all-zero row
				// gets empty arrays rather than no entry.
				if(arr[i][j]!=0){
					cols.add(j);
					vals.add(arr[i][j]);
				}
			}
			set(i, SparseKMeansTask.getIntArray(cols),SparseKMeansTask.getDoubleArray(vals));
		}
	}
	
	/*
	 * Column indices of the non-zero elements of a row
	 */
	public int[] getColumnIndices(int row){
		return matrix_ind.get(row);
	}
	
	public double[] getValues(int row){
		return matrix_val.get(row);
	}
	
	public Set<Integer> getRows(){
		return matrix_ind.keySet();
	}
	
	/**
	 * Counts stored column indices, including any explicit zero values that were passed to set.
	 */
	public int nnzs(){
		int size = 0;
		for(Integer row : matrix_ind.keySet()){
			size += matrix_ind.get(row).length;
		}
		return size;
	}
}
