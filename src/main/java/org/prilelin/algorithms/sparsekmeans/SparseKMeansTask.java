/*
 * Runs k-means clustering over a dataset of SparseHashMatrix blocks, holding each center as a
 * sparse row of kCenters. initializeTask reads settings from the task configuration unless
 * setWithoutConfig was called, runs a SparseStatCollectorTask for per-column minimum and maximum,
 * and draws random centers if none were given. In each pass, processRecord assigns every row to
 * its nearest center and adds it into kSumPoints and kPoints, and mergeTasks folds in another
 * task's partial sums. endIteration then turns the sums into means, measures how far the centers
 * moved and decides whether to stop.
 */
package org.prilelin.algorithms.sparsekmeans;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.prilelin.configuration.NimbleConfig;
import org.prilelin.debug.Debugger;
import org.prilelin.exception.NimbleCheckedRuntimeException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractRecordSerializable;
import org.prilelin.io.utils.ObjectRecord;
import org.prilelin.task.AbstractIterativeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.utils.MatrixUtils;

public class SparseKMeansTask extends AbstractIterativeTaskSystemSerializable {

	private static final long serialVersionUID = -6176915689854172342L;
	public SparseHashMatrix kCenters;
	private SparseHashMatrix newkCenters;
	public SparseHashMatrix prevkCenters;
	public SparseHashMatrix kSumPoints;
	
	/**
	 * kPoints counts the rows assigned to each center in the current pass; numAssigned keeps the
	 * counts of the last finished pass.
	 */
	public int[] kPoints;
	public int[] numAssigned;
	
	int iteration;
	boolean converged;
	int max_iterations = -1;
	int num_centers = -1;
	int parentID;

	SparseStatCollectorTask statColTask;
	
	Random r = null;
	
	private boolean withoutConfig = false;
	
	// to output or not to output the cluster centers
	private boolean outputCenters = false;
	// if outputCenters is set to true then resultfile should be a valid filename
	private String resultFile;
	
	/**
	 * dim has no setter and is set only by the four-argument constructor; with the other
	 * constructor it stays 0 and initializeTask throws.
	 */
	int k;
	int dim;
	/**
	 * Per-pass cache of kCenters rows used by findClosestCenter. It is cleared in endIteration
	 * because the center rows are replaced there.
	 */
	HashMap<Integer, int[]> c_indices;
	HashMap<Integer, double[]> values;
	
	public SparseKMeansTask(SparseHashMatrix initCenters, int k, int dims, int max_iterations) {
		c_indices = new HashMap<Integer, int[]>();
		values = new HashMap<Integer, double[]>();
		
		// The fixed seed 0 gives the same random centers on every run unless RandomSeed or
		// setRandom replaces it.
		r = new Random(0);
		kCenters = initCenters;
		this.k = k;
		this.dim = dims;
		this.max_iterations = max_iterations;
	}
	
	public SparseKMeansTask() {
		c_indices = new HashMap<Integer, int[]>();
		values = new HashMap<Integer, double[]>();
		r = new Random(0);		
	}

	@Override
	public void initializeTask() throws TaskException {

		iteration = 0;
		converged = false;
		
		if(!withoutConfig)
			k = Integer.parseInt(NimbleConfig.getTextValue(this.getPMLConfiguration().getTaskConfig().getParameters(), "NumCenters"));
		
		if(!withoutConfig){
			String max_iter_str = NimbleConfig.getTextValue(this.getPMLConfiguration().getTaskConfig().getParameters(), "MaxIterations");
			// Without a MaxIterations parameter, the loop stops only when the centers settle.
			if (max_iter_str != null) {
				this.max_iterations = Integer.parseInt(max_iter_str);
			} else {
				this.max_iterations = Integer.MAX_VALUE;
			}
		}
		
		// This check runs after the configuration is read, because k may come from NumCenters.
		if((k < 1) || (dim < 1)){
			
			Debugger.log("ERROR: k and dims should be greater than 0", false); 
			throw new TaskException(this, "k and dims should be greater than 0");
			
		} else {
			
			if(!withoutConfig){
				String randSeed = NimbleConfig.getTextValue(this.getPMLConfiguration().getTaskConfig().getParameters(), "RandomSeed");
				if (randSeed != null) {
					r = new Random(Integer.parseInt(randSeed));
				}
			}
			
			if(!withoutConfig)
				outputCenters = Boolean.parseBoolean(NimbleConfig.getTextValue(this.getPMLConfiguration().getTaskConfig().getParameters(), "OutputCenters"));
			
			if(outputCenters)
				resultFile = NimbleConfig.getTextValue(this.getPMLConfiguration().getTaskConfig().getParameters(), "ResultFile").toString();
			
			// Needs k and dim already set, and must run before the matrices below are sized with
			// them.
			initializeCenters();
			
			newkCenters = new SparseHashMatrix(k,dim);
			prevkCenters = new SparseHashMatrix(k,dim);
			kSumPoints = new SparseHashMatrix(k,dim); 
			kPoints = new int[k];
			numAssigned = new int[k];

		}
		
	}

	@Override
	public boolean beginIteration() {
		
		Debugger.log("Iteration = "+iteration, false);
		// converged is set only by endIteration, so each new pass starts until the centers settle
		// or the iteration limit is reached.
		return !(converged);
	}

	@Override
	public void endIteration() throws TaskException {
		
		Debugger.log("End iteration", false);

		// now, kPoints contains the number of points per center, and
		// kSumPoints contains the sum of those points.
		
		double diff = 0;
		
		for (int i = 0; i < k; i++) {
			// A center with no rows gets a fresh random position; any other center moves to the
			// mean of its rows. For example, rows {col 1: 2} and {col 1: 4, col 3: 6} sum to {1:
			// 6, 3: 6}, which divided by 2 gives {1: 3, 3: 3}.
			if (kPoints[i] < 1) {
				SparseHashMatrix v = randomCenter();
				int[] cols = v.get_c(0);
				double[] vals = v.get_v(0);
				newkCenters.set(i, cols, vals);
			} else {
				int[] cols = kSumPoints.get_c(i);
				double[] vals = kSumPoints.get_v(i);
				
				if (cols != null) {
					for (int j = 0; j < cols.length; j++) {
						vals[j] = vals[j] / kPoints[i];
					}
					newkCenters.set(i, cols, vals);
				}
			}
		}

		for (int i = 0; i < k; i++) {
			// The old center is saved to prevkCenters before it is replaced, and diff adds the
			// squared distance each center moved.
			prevkCenters.set(i, kCenters.get_c(i), kCenters.get_v(i));
			diff += Math.abs(dist(newkCenters.get_c(i), newkCenters.get_v(i), kCenters.get_c(i), kCenters.get_v(i)));
			kCenters.set(i, newkCenters.get_c(i), newkCenters.get_v(i));
		}

		Debugger.log("INFO: The difference of the clusters between iteration "+iteration+" and "+(iteration-1)+" is: "+diff, false);

		// With max_iterations 3, this check first passes when iteration is 3, so four passes run
		// in all.
		if (diff < 0.01 || iteration >= max_iterations) {
			converged = true;
		}

		// Fresh accumulators are set up for the next pass; numAssigned takes over the finished
		// counts array itself rather than a copy.
		kSumPoints = new SparseHashMatrix(k, dim);
		numAssigned = kPoints;
		kPoints = new int[k];
		iteration++;
		
		c_indices.clear();
		values.clear();
	}

	@Override
	public void finalizeTask() throws TaskException {
		
		//Write the cluster centers
		try {
			// Centers are expanded to a dense k by dim array and written by writeMatrixAsIJVText
			// with a comma separator. The stream is closed even if writing fails.
			if(outputCenters){
				Debugger.log("Writing results to "+ resultFile, false);
				DataOutputStream kCentersStream = getDAGQueue().getRuntimeDriver().getFileManager().getOutputStream(resultFile, true);
				try {
					MatrixUtils.writeMatrixAsIJVText(kCenters.getDoubleArray(),",",kCentersStream);
				} finally {
					kCentersStream.close();
				}
			}
		} catch (NimbleCheckedRuntimeException e) {
			throw new TaskException(this, e);
		} catch (IOException e) {
			throw new TaskException(this,e);
		}
	}
	
	@Override
	public void mergeTasks(AbstractTask mergeTask) {
		
		Debugger.log("Merge tasks", false);
		
		SparseKMeansTask remotekMeansTask = (SparseKMeansTask)mergeTask;

		// Both tasks must have the same k. For each center, the two sparse sums are merged column
		// by column and the counts are added.
		for(int i=0;i<k;i++){

			int union_size = getUnionSize(kSumPoints.get_c(i),
					remotekMeansTask.kSumPoints.get_c(i));
			int[] col = new int[union_size];
			double[] val = new double[union_size];

			sum(col, val, kSumPoints.get_c(i), kSumPoints.get_v(i),
					remotekMeansTask.kSumPoints.get_c(i), remotekMeansTask.kSumPoints.get_v(i));
			kSumPoints.set(i, col, val);
			kPoints[i]+=remotekMeansTask.kPoints[i];
		}
	}

	/**
	 * Merges two column-sorted sparse rows into col and val, which must already have getUnionSize
	 * entries; a null input counts as empty. For example, cols {1,3} vals {2,5} plus cols {3,4}
	 * vals {1,1} gives cols {1,3,4} vals {2,6,1}.
	 */
	private void sum(int[] col, double[] val, int[] col1,
			double[] v1, int[] col2, double[] v2) {

		int i=0;
		int j=0;
		int k=0;

		while(col1!=null && col2!=null && i< col1.length && j< col2.length ){
			if(col1[i]==col2[j]){
				col[k] = col1[i];
				val[k] = v1[i] + v2[j]; 
				i++;j++;k++;
			} else if(col1[i]<col2[j]){
				col[k] = col1[i];
				val[k] = v1[i]; 
				i++;k++;
			} else if(col1[i]>col2[j]){
				col[k] = col2[j];
				val[k] = v2[j]; 
				j++;k++;
			}
		}

		while(col1!=null && i<col1.length){
			col[k] = col1[i];
			val[k] = v1[i];
			i++;k++;
		}

		while(col2!=null && j<col2.length){
			col[k] = col2[j];
			val[k] = v2[j];
			j++;k++;
		}
	}

	@Override
	public void processRecord(AbstractRecordSerializable record) {
		
		ObjectRecord or = (ObjectRecord)record;
		SparseHashMatrix block = (SparseHashMatrix) or.getObject();
		Debugger.log("Processing block with rows "+block.getRows().size()+" kcenters "+kCenters.nnzs(),false);
		// Each row is added to its nearest center's running sum through a new array of the union
		// size, because the sum may gain columns.
		for( Integer row : block.getRows() ){
			
			int[] col_indices = block.getColumnIndices(row);
			double[] val = block.getValues(row);
			
			int closestCenter = findClosestCenter(col_indices, val);
			kPoints[closestCenter]++;
			
			int cols[] = new int[getUnionSize(col_indices,kSumPoints.get_c(closestCenter))];			
			double vals[] = new double[cols.length];
			
			sum(cols,vals,col_indices,val,kSumPoints.get_c(closestCenter),kSumPoints.get_v(closestCenter));
			kSumPoints.set(closestCenter,cols,vals);
		}
	}

	private void initializeCenters() throws TaskException {
		
		try {
			statColTask = new SparseStatCollectorTask(dim);
			statColTask.setNumInputDatasets(1);
			statColTask.addInputDataset(this.getInputDataset(0),0);
			
			this.getDAGQueue().pushTask(statColTask);
			statColTask = (SparseStatCollectorTask) this.getDAGQueue().waitOnTask(statColTask);
			
			// The statistics task runs even when centers were passed in, because randomCenter uses
			// its minimum and maximum to reseed empty clusters.
			if(kCenters!=null) return;
			
			kCenters = new SparseHashMatrix(k,dim);
			
			for (int i = 0; i < k; i++) {
				ArrayList<Integer> cols = new ArrayList<Integer>();
				ArrayList<Double> vals = new ArrayList<Double>();
				for (int j = 0; j < dim; j++) {
					// Each coordinate is drawn uniformly between the column's minimum and maximum.
					// Draws of zero are left out so the row stays sparse.
					double val = statColTask.minValue(j)
							+ r.nextDouble()
							* (statColTask.maxValue(j) - statColTask.minValue(j));
					if(val!=0){
						cols.add(j);
						vals.add(val);
					}
					Debugger.log(i+" "+j+" "+val, false);
				}
				kCenters.set(i,getIntArray(cols),getDoubleArray(vals));
			}
			
		} catch (NimbleCheckedRuntimeException e) {
			throw new TaskException(this, e);
		}
	}

	public static int[] getIntArray(ArrayList<Integer> cols){
		int[] ret = new int[cols.size()];
		for(int i=0;i<cols.size();i++)
			ret[i] = cols.get(i);

		return ret;
	}
	
	public static double[] getDoubleArray(ArrayList<Double> vals){
		double[] ret = new double[vals.size()];
		for(int i=0;i<vals.size();i++)
			ret[i] = vals.get(i);

		return ret;
	}
	
	/**
	 * Builds one random sparse row the same way initializeCenters does, and returns it as row 0 of
	 * a one-row matrix.
	 */
	private SparseHashMatrix randomCenter() throws TaskException {

		SparseHashMatrix center = new SparseHashMatrix(1,dim);
		
		ArrayList<Integer> cols = new ArrayList<Integer>();
		ArrayList<Double> vals = new ArrayList<Double>();
		
		for (int i = 0; i < dim; i++) {
			double val = statColTask.minValue(i) + r.nextFloat()
					* (statColTask.maxValue(i) - statColTask.minValue(i));
			if(val!=0){
				cols.add(i);
				vals.add(val);
			}
		}
		
		center.set(0, getIntArray(cols), getDoubleArray(vals));
		return center;
	}

	private int findClosestCenter(int[] col_indices, double[] val) {

		// Starts with center 0 and switches only on a strictly smaller distance, so ties go to the
		// lower index.
		int closest_center = 0;
		double closest_dist = dist(col_indices, val,
				getCenterColumnIndices(0), getCenterValues(0));

		for (int i = 1; i < k; i++) {
			double dist_val = dist(col_indices, val,
				getCenterColumnIndices(i), getCenterValues(i));
			if (dist_val < closest_dist) {
				closest_dist = dist_val;
				closest_center = i;
			}
		}

		return closest_center;
	}

	/**
	 * Returns the cached row array for center i, loading it from kCenters on first use in a pass.
	 */
	private double[] getCenterValues(int i) {
		if(values.containsKey(i))
			return values.get(i);
		else{
			values.put(i, kCenters.getValues(i));
			return values.get(i);
		}
	}

	private int[] getCenterColumnIndices(int i) {
		if(c_indices.containsKey(i))
			return c_indices.get(i);
		else{
			c_indices.put(i, kCenters.getColumnIndices(i));
			return c_indices.get(i);
		}
	}

	/**
	 * Squared Euclidean distance between two column-sorted sparse rows, with no square root taken.
	 * A column present in only one row adds its value squared, so {1: 3} and {2: 4} give 9 + 16 =
	 * 25.
	 */
	private double dist(int[] col1, double[] val1, int[] col2, double[] val2) {
		
		int i = 0;
		int j = 0;
		double dist = 0;
		
		while(col1!=null && col2!=null && i< col1.length && j< col2.length ){
			if(col1[i]==col2[j]){
				dist += Math.pow(val1[i]-val2[j],2);
				i++;j++;
			} else if(col1[i]<col2[j]){
				dist += Math.pow(val1[i]-0,2);
				i++;
			} else if(col1[i]>col2[j]){
				dist += Math.pow(0-val2[j],2);
				j++;
			}
		}
		
		while(col1!=null && i<col1.length){
			dist += Math.pow(val1[i]-0,2);
			i++;
		}
		
		while(col2!=null && j<col2.length){
			dist += Math.pow(0-val2[j],2);
			j++;
		}
		
		return dist;
	}

	@Override
	public String getTaskName() {
		// The name ends with parentID, which is set through setParentID and is 0 by default.
		return "kMeansTask"+parentID;
	}

	public void setNumCenters(int k){
		this.k = k;
	}
	
	public void setParentID(int id){
		parentID = id;
	}
	
	public void setMaxIterations(int max_iterations){
		this.max_iterations = max_iterations;
	}

	public void setRandom(Random r) {
		this.r = r;
	}

	public void setWithoutConfig() {
		this.withoutConfig = true;
	}
	
	private String getString(int[] arr){
		String ret = "";
		for(int i=0;i<arr.length;i++)
			ret+=arr[i]+" ";
		return ret;
	}
	
	private String getString(double[] arr){
		String ret = "";
		for(int i=0;i<arr.length;i++)
			ret+=arr[i]+" ";
		return ret;
	}

	/**
	 * Counts the distinct columns across two sorted index arrays, treating null as empty; for
	 * example, {1,3} and {3,5} give 3.
	 */
	int getUnionSize(int[] col1, int[] col2) {
		int i=0;
		int j = 0;
		int size =0;
		while(col1!=null && col2!=null && i< col1.length && j< col2.length ){
			if(col1[i]==col2[j]){
				size++;
				i++;j++;
			} else if(col1[i]<col2[j]){
				i++;size++;
			} else if(col1[i]>col2[j]){
				j++;size++;
			}
		}
		
		while(col1!=null && i<col1.length){
			size++;
			i++;
		}
		
		while(col2!=null && j<col2.length){
			size++;
			j++;
		}
		
		return size;
	}
}
