/*
 * Turns an input matrix dataset into a sparse block dataset by running two subtasks as a small DAG
 * on the task queue. A SparseRowKeyGenerator reads this task's input 0, and its output 0 feeds
 * input 0 of a SparseRowAggregator. execute pushes the DAG, blocks until it finishes and keeps the
 * aggregator's output dataset, so getProcessedDataset returns null until execute has completed.
 */
package org.prilelin.algorithms.sparsekmeans;

import org.prilelin.debug.Debugger;
import org.prilelin.exception.TaskException;
import org.prilelin.io.utils.ObjectDataset;
import org.prilelin.task.AbstractWrapperTaskMasterSystemSerializable;
import org.prilelin.task.TaskDAG;

public class MatrixtoSparseBlockMatrix extends AbstractWrapperTaskMasterSystemSerializable{

	private static final long serialVersionUID = 8316592742376879080L;
	long rows;
	long cols;
	long block_size;
	long max_entries;
	int max_physical_files = 1;
	
	ObjectDataset outputDataset;
	
	/**
	 * max is passed on as max_entries to the key generator, together with max_physical_files;
	 * rows, cols and block_size go to both subtasks.
	 */
	public MatrixtoSparseBlockMatrix(long rows, long cols, long block_size, long max, int max_physical_files){
		this.rows = rows;
		this.cols = cols;
		this.block_size = block_size;
		this.max_entries = max;
		this.max_physical_files = max_physical_files;
	}
	
	public ObjectDataset getProcessedDataset(){
		return outputDataset;
	}
	
	@Override
	public boolean execute() throws TaskException {
		try{
			Debugger.log("File path is " + this.getInputDataset(0).getFilePath(),false);

			/* Build a DAG of row key generator and sparse row aggregator */
			SparseRowKeyGenerator rkg = new SparseRowKeyGenerator(rows, cols, block_size, max_entries, max_physical_files);
			rkg.setNumInputDatasets(1);
			rkg.setNumOutputDatasets(1);
			rkg.addInputDataset(this.getInputDataset(0), 0);
			
			SparseRowAggregator ra = new SparseRowAggregator(rows, cols, block_size);
			ra.setNumInputDatasets(1);
			ra.setNumOutputDatasets(1);
			
			TaskDAG dag = new TaskDAG("SparseRowKeyGenAndAgg");
			dag.addVertex(rkg);
			dag.addVertex(ra);
			dag.addEdge(rkg, ra, 0, 0, true);
			
			this.getDAGQueue().pushDAG(dag);
			
			dag = this.getDAGQueue().waitOnDAG(dag);
			
			// Vertices are read back from the DAG that waitOnDAG returns, and the output dataset
			// is taken from that aggregator.
			rkg = (SparseRowKeyGenerator)dag.getVertex(rkg);
			ra = (SparseRowAggregator)dag.getVertex(ra);
			
			outputDataset = (ObjectDataset) ra.getOutputDataset(0);
			
			return true;
		}
		catch(Exception e){
			throw new TaskException(this, e);
		}
	}

	@Override
	public String getTaskName() {
		return "Matrix2BinaryBlock";
	}
}
