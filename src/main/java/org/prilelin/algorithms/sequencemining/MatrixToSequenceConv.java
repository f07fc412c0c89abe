/*
 * Runs the matrix-to-sequence conversion as a two-vertex DAG on the master's DAG queue and keeps
 * the resulting sequence dataset. getSequenceDataset returns null until execute has completed.
 */
package org.prilelin.algorithms.sequencemining;

import org.prilelin.exception.TaskException;
import org.prilelin.io.utils.FixedWidthDataset;
import org.prilelin.task.AbstractWrapperTaskMasterSystemSerializable;
import org.prilelin.task.TaskDAG;

/**
 * Converts the input matrix to a sequence dataset through a blocking two-task DAG:
 * MatrixToSequenceRowConv feeding I_JVtoSeq.
 */
public class MatrixToSequenceConv extends AbstractWrapperTaskMasterSystemSerializable {
	FixedWidthDataset sequenceDataset;
	int numPhysicalFiles;
	long entries_in_memory; //number of items in memory across all partitions
	private static final long serialVersionUID = -7303810272021238487L;
	
	/**
	 * entries_in_memory is passed unchanged to the row converter as its flush threshold.
	 */
	public MatrixToSequenceConv(int numPhysicalFiles, long entries_in_memory) {
		this.numPhysicalFiles = numPhysicalFiles;
		this.entries_in_memory = entries_in_memory;
	}
	
	public FixedWidthDataset getSequenceDataset() {
		return this.sequenceDataset; 
	}
	
	@Override
	public boolean execute() throws TaskException {
		//create the triple loading task
		MatrixToSequenceRowConv ijv2i_jv = new MatrixToSequenceRowConv(numPhysicalFiles, entries_in_memory);
		ijv2i_jv.setNumInputDatasets(1);
		ijv2i_jv.setNumOutputDatasets(1);

		// Only the row converter gets an explicit input; I_JVtoSeq is given none here and is fed
		// through the edge added below.
		ijv2i_jv.addInputDataset(this.getInputDataset(0), 0);

		//create I_JVtoSeq
		I_JVtoSeq i_jv2seq = new I_JVtoSeq();
		i_jv2seq.setNumInputDatasets(1);
		i_jv2seq.setNumOutputDatasets(1);
		
		try {

			TaskDAG blockingDAG = new TaskDAG("IJVtoTriple");
			blockingDAG.addVertex(ijv2i_jv);
			blockingDAG.addVertex(i_jv2seq);
			blockingDAG.addEdge(ijv2i_jv, i_jv2seq, 0, 0, true);
			this.getDAGQueue().pushDAG(blockingDAG);
			// Results are read back from the vertices of the DAG returned by waitOnDAG, not from
			// the local task objects.
			blockingDAG = this.getDAGQueue().waitOnDAG(blockingDAG);
			ijv2i_jv = (MatrixToSequenceRowConv)blockingDAG.getVertex(ijv2i_jv);
			i_jv2seq = (I_JVtoSeq)blockingDAG.getVertex(i_jv2seq);
			this.sequenceDataset = (FixedWidthDataset)i_jv2seq.getOutputDataset(0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TaskException(this, e);
		}

		
		return true;
	}


}
