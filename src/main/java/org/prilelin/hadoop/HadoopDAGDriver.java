package org.prilelin.hadoop;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.lib.MultipleOutputs;
import org.prilelin.configuration.NimbleConfig;
import org.prilelin.control.DAGQueue;
import org.prilelin.control.NimbleRuntimeI;
import org.prilelin.debug.Debugger;
import org.prilelin.exception.ExecutableTaskDAGException;
import org.prilelin.exception.NimbleCheckedRuntimeException;
import org.prilelin.exception.TaskDAGException;
import org.prilelin.io.AbstractDataset;
import org.prilelin.io.FileManagerI;
import org.prilelin.io.utils.EmptyDataset;
import org.prilelin.task.AbstractExecutableTaskDAG;
import org.prilelin.task.TaskDAG;
import org.prilelin.utils.NimbleUtils;

/* This is a driver for the Hadoop Runtime
 * He does this : 
 * 1) Setup Hadoop for a given job
 * 2) Submits a JobConf to Hadoop
 */
/**
 * HadoopDAGDriver is a driver for Hadoop. He takes in an executable DAG and
 * arranges for its execution on the Hadoop Runtime by building a JobConf and
 * submitting it through a JobClient
 */
public class HadoopDAGDriver implements Serializable, NimbleRuntimeI {

	private static final long serialVersionUID = 8706438712423616823L;

	/**
	 * DAG id to the output prefix of its merged DAG files. submitJob adds entries and finishDAG
	 * removes them.
	 */
	HashMap<Integer, String> DAGOutputPairs = null;

	/**
	 * DAG id to its running-job handle. It is filled only after Hadoop accepts the job.
	 */
	HashMap<Integer, RunningJobHandle> DAGIDToHandlesMap = null;

	String def_scratch_dir = "nimbleoutput";

	String scratch_dir = null;

	int jobCnt = 0;

	NimbleConfig config = null;

	private String numMergeTasksString = null;

	HDFSFileManager hdfsFileManager = null;

	/**
	 * Initialize the Hadoop Configuration. He takes the configuration
	 * parameters from the given configuration object (user passes to systems
	 * through a NimbleConfig object) and uses them
	 * 
	 * @param configuration
	 *            NimbleConfig object that is passed in from the system to this
	 *            particular component
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public void initialize(NimbleConfig configuration)
			throws NimbleCheckedRuntimeException {
		try {
			this.config = configuration;
			// Setting scratch directory
			String scratch = NimbleConfig.getTextValue(config
					.getSystemConfig().getParameters(), "NimbleScratch");
			if (scratch != null)
				scratch_dir = scratch;
			else
				scratch_dir = def_scratch_dir;

			// The value is kept as a string and parsed only in submitJob. A bad value therefore
			// fails at submission, not here.
			numMergeTasksString = NimbleConfig
					.getTextValue(config.getSystemConfig().getParameters(),
							"NumMergeTasks");
			if (numMergeTasksString == null)
				numMergeTasksString = "1";

			String fileManagerString = NimbleConfig.getTextValue(config
					.getSystemConfig().getParameters(), "FileManager");
			if (fileManagerString == null)
				fileManagerString = "HDFS"; // default
			// The comparison is case-sensitive, so only the exact string "HDFS" is accepted.
			if ("HDFS".equals(fileManagerString))
				hdfsFileManager = new HDFSFileManager();
			else
				throw new NimbleCheckedRuntimeException(this,
						"HDFS is the only FileManager supported with Hadoop runtime as of now");

			Debugger.log("Trying to delete the scratch folder", false);
			// Hadoop refuses to start a job whose output directory already exists. Clearing the
			// scratch folder here lets jobCnt restart at 0 and reuse tmp0, tmp1 and so on.
			if (hdfsFileManager.dirExists(scratch_dir))
				hdfsFileManager.deleteDir(scratch_dir);

			// initialize internal data structures
			DAGOutputPairs = new HashMap<Integer, String>();
			DAGIDToHandlesMap = new HashMap<Integer, RunningJobHandle>();

		} catch (IOException e) {
			throw new NimbleCheckedRuntimeException("Failed in initialize", e);
		}
	}

	/**
	 * We don't need to do anything here in this particular runtime
	 * 
	 * @TODO perhaps writing a message that the Nimble Job has ended?
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public void finalize() throws NimbleCheckedRuntimeException {

	}

	/**
	 * Checks whether the job was successful in the Nimble Runtime.
	 * 
	 * @param dagID
	 *            dagID that is unique to every AbstractExecutableDAG
	 * @return
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public boolean isSuccessful(Integer dagID)
			throws NimbleCheckedRuntimeException {
		boolean returnValue = false;
		try {
			// An id that was never submitted, or was already finished, has no handle here. The
			// lookup returns null and the call throws NullPointerException.
			returnValue = DAGIDToHandlesMap.get(dagID).job.isSuccessful();
		} catch (IOException e) {
			throw new NimbleCheckedRuntimeException("Failed in isSuccessful", e);
		}
		return returnValue;
	}

	/**
	 * Checks whether the job is complete in the Nimble runtime. Hadoop runtime
	 * essentially wraps around this API. So this is complete when everything
	 * happens and essentially is how the user can check whether the DAG
	 * submitted by him to this runtime is complete
	 * 
	 * @param dagID
	 *            ID of the DAG that is unique to every AbstractExecutableDAG
	 * @return
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public boolean isComplete(Integer dagID)
			throws NimbleCheckedRuntimeException {
		boolean returnValue = false;
		try {
			returnValue = DAGIDToHandlesMap.get(dagID).job.isComplete();
		} catch (IOException e) {
			throw new NimbleCheckedRuntimeException("Failed in isComplete", e);
		}
		return returnValue;
	}

	/**
	 * @param dagID
	 *            used to identify the DAG uniquely
	 * @return The returned ExecutableDAG from this runtime.
	 *         <p>
	 *         <p>
	 *         This actually returns the actual DAG, that is the seed DAG that
	 *         is used as the initial seed for the first execution But, in case
	 *         of a multi-reducers phase, consists of all of the user objects
	 *         containing the results that they should return
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public AbstractExecutableTaskDAG getReturnDAG(Integer dagID)
			throws NimbleCheckedRuntimeException {
		AbstractExecutableTaskDAG firstDAG = null;
		try {
			// 1) get the string locations where dags lie
			String[] returnFileNames = hdfsFileManager
					.getFileNamesWithPrefix(DAGOutputPairs.get(dagID));
			// 2) Read in the first ExecutableDAG and then progressively merge
			// the rest one into the set
			// Setup the configuraiton details
			Configuration conf = new Configuration();
			FileSystem fs = FileSystem.get(conf);

			// Read in the first DAG
			SequenceFile.Reader firstDagFile = new SequenceFile.Reader(fs,
					new Path(returnFileNames[0]), conf);
			// Only the first key of each file is read, and the value is ignored. The reducer
			// writes the merged DAG as the key with an empty value.
			BytesWritable key = new BytesWritable();
			firstDagFile.next(key);
			firstDagFile.close();
			firstDAG = (AbstractExecutableTaskDAG) NimbleUtils
					.setObjectFromObject(key.getBytes());

			// read and merge remaining DAGs into the first
			for (int i = 1; i < returnFileNames.length; i++) {
				SequenceFile.Reader dagFileForI = new SequenceFile.Reader(fs,
						new Path(returnFileNames[i]), conf);
				BytesWritable keyForI = new BytesWritable();
				dagFileForI.next(keyForI);
				dagFileForI.close();
				firstDAG.mergeDAGs((MapReduceTaskDAG) NimbleUtils
						.setObjectFromObject(keyForI.getBytes()));
			}
			return firstDAG;
		} catch (Exception e) {
			throw new NimbleCheckedRuntimeException("Failed in getReturnDAG", e);
		}
	}

	/**
	 * Removes the bookkeeping kept for the given DAG. Throws if the DAG is not
	 * known to this driver.
	 * 
	 * @param dagID
	 *            Id of the DAG that is unique for each DAG in the system
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public synchronized void finishDAG(Integer dagID)
			throws NimbleCheckedRuntimeException {
		// Both maps must know the id. An id whose submission failed after its output prefix was
		// recorded is rejected here.
		if (DAGOutputPairs.containsKey(dagID)
				&& DAGIDToHandlesMap.containsKey(dagID)) {
			DAGOutputPairs.remove(dagID);
			DAGIDToHandlesMap.remove(dagID);
		} else {
			throw new NimbleCheckedRuntimeException(
					"The given task is not in the system");
		}
	}

	/**
	 * If the MapReduceTaskDAG has Pull... Workers, then for hadoop to correctly
	 * execute them, we need to link them to a dummyfile. For all those Pull
	 * tasks, they have to read dummy records from a file. This function helps
	 * turn it into a file with just dummy records
	 * 
	 * @param d
	 *            MapReduceTaskDAG job that is needed to be wrapped. Note that
	 *            this MUST HAVE evaluated whether the d has any Pushing tasks
	 *            before
	 * @param inputMode
	 *            Text or Binary Input mode
	 * @throws IOException
	 * @throws ExecutableTaskDAGException
	 */
	private void setupWrapperTaskWorkers(MapReduceTaskDAG d,
			AbstractDataset.mode inputMode) throws IOException, ExecutableTaskDAGException {
		// Create a dummy file at a well defined location in DFS
		String dummyFileName = scratch_dir + "/" + "dummyFile"
				+ d.getExecutableTaskDAGName() + d.getExecutableTaskDAGID();

		if (inputMode == AbstractDataset.mode.BINARY) {
			Configuration conf = new Configuration();
			FileSystem fs = FileSystem.get(conf);
			Path path = new Path(dummyFileName);
			Text key = new Text("");
			BytesWritable value = new BytesWritable("".getBytes());
			SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, path, key.getClass(),
					value.getClass());
			writer.append(key, value);
			IOUtils.closeStream(writer);
		} else if (inputMode == AbstractDataset.mode.TEXT) {
			FSDataOutputStream fos = hdfsFileManager.getOutputStream(
					dummyFileName, true);
			// writeChars writes each char as two bytes, so the file holds 18 bytes and no newline.
			// TextInputFormat still reads it as a single line.
			fos.writeChars("dummyLine");
			fos.close();
		} else {
			Debugger.log(
					"SetupWrapperTaskWorker: Mode has to be either BINARY or TEXT",
					true);
		}
		// Set the dummy file to be the new input for this whole program
		EmptyDataset wrapperTaskDataset = new EmptyDataset();
		// Whatever the mode, the dummy path becomes the wrapper task input.
		wrapperTaskDataset.setFilePath(dummyFileName);
		wrapperTaskDataset.setMode(inputMode);
		d.setWrapperTaskInput(wrapperTaskDataset);
	}

	/**
	 * If the MapReduceTaskDAG has FileDataset inputs, then we need to provide
	 * those as inputs to the file
	 * 
	 * @param d
	 *            AbstractExecutableTaskDAG that we are talking about
	 * @param job
	 *            JobConf that we are building up for Hadoop
	 * @throws IOException
	 * @throws ExecutableTaskDAGException
	 */
	private void addInputPaths(MapReduceTaskDAG d, JobConf job)
			throws IOException, ExecutableTaskDAGException {
		List<AbstractDataset> inputDatasets = d.getDirectInputs();

		// A DAG with no direct inputs is rejected before any path is added.
		if (inputDatasets.size() == 0) // For now, just assume that the user has
										// provided the only dataset that spawns
										// off the tasks
			throw new ExecutableTaskDAGException(d,
					"No eligible tasks found for execution");

		// Only datasets whose path exists as a file or directory are added
		for (AbstractDataset dataset : inputDatasets) {
			if (hdfsFileManager.fileExists(dataset.getFilePath())
					|| hdfsFileManager.dirExists(dataset.getFilePath()))
				FileInputFormat.addInputPath(job, new Path(
						dataset.getFilePath()));
		}
	}

	/**
	 * Sets the output directories of the given DAG below the given base
	 * directory
	 * 
	 * @param d
	 *            MapReduce AbstractExecutableTaskDAG that we ar concerned about
	 * @param outputBaseDir
	 *            base directory of this job's outputs
	 * @throws IOException
	 * @throws ExecutableTaskDAGException
	 */
	private void addOutputPaths(MapReduceTaskDAG d, String outputBaseDir)
			throws IOException, ExecutableTaskDAGException {
		d.setMapReduceJobOutputDirectories(outputBaseDir);
	}

	/**
	 * Submits a given AbstractExecutableDAG to the MapReduce runtime for execution.
	 * <p>
	 * 
	 * The whole MapReduce job is then done in the following steps
	 * <p>
	 * <p>
	 * 1) Submit a JobConf that defines the whole MapReduce job
	 * <p>
	 * 2) In the configuration phase within each Mapper and Reducer, fill the
	 * ExecutableDAG from the object written to the scratch directory
	 * <p>
	 * <p>
	 * 
	 * @param executableDAG
	 *            AbstractExecutableDAG that spawns tasks to be executed on the underlying
	 *            MapReduceRuntime. Note that the given dag has to be a
	 *            MapReduce AbstractExecutableDAG. Will throw an exception if try to
	 *            pass otherwise
	 * @return A RunningJobHandle that can be used to query the progress of
	 *         the AbstractExecutableDAG submitted to the runtime
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public synchronized RunningJobHandle submitJob(AbstractExecutableTaskDAG executableDAG)
			throws NimbleCheckedRuntimeException {
		MapReduceTaskDAG d = (MapReduceTaskDAG) executableDAG;
		RunningJobHandle handle = null;
		try {
			JobConf job = new JobConf(new Configuration());

			job.setJobName(d.getExecutableTaskDAGName());

			job.setJarByClass(HadoopDAGDriver.class);

			// With all-binary inputs the job reads SequenceFiles; with all-text inputs it reads
			// lines. Mixed inputs are accepted only when wrapper task workers exist. Those are
			// then forced to BINARY and read a single-record dummy SequenceFile. Mixed inputs
			// without wrapper workers throw.
			if (d.hasAllBinaryInputs()) {
				// Setup the inputs of the Map phase
				job.setInputFormat(SequenceFileInputFormat.class);
				job.setMapRunnerClass(MapReduceTaskDAGMapper.class);

				if (d.hasWrapperTaskWorkers()) {
					setupWrapperTaskWorkers(d, AbstractDataset.mode.BINARY);
				}
				// Set the job configuration so that an execution would know
				// whether the inputs are text or binary
				job.set(NimbleConstants.inputType, NimbleConstants.BINARY);
			} else if (d.hasAllTextInputs()) {
				job.setInputFormat(TextInputFormat.class);
				job.setMapRunnerClass(MapReduceTaskDAGMapper.class);
				if (d.hasWrapperTaskWorkers()) {
					setupWrapperTaskWorkers(d, AbstractDataset.mode.TEXT);
				}
				// Set the job configuration so that an execution would know
				// whether the inputs are text or binary
				job.set(NimbleConstants.inputType, NimbleConstants.TEXT);
			} else {
				if (d.hasWrapperTaskWorkers()) {
					job.setInputFormat(SequenceFileInputFormat.class);
					job.setMapRunnerClass(MapReduceTaskDAGMapper.class);
					setupWrapperTaskWorkers(d, AbstractDataset.mode.BINARY);
					// Set the job configuration so that an execution would know
					// whether the inputs are text or binary
					job.set(NimbleConstants.inputType, NimbleConstants.BINARY);
				} else
					throw new ExecutableTaskDAGException(d, "Warning: "
							+ d.getExecutableTaskDAGName()
							+ d.getExecutableTaskDAGID()
							+ " does not have any inputs");
			}
			// With mixed outputs no reducer class, output types or outputType are set, and only a
			// warning is logged. Hadoop's defaults then apply.
			if (d.hasAllBinaryOutputs()) {
				job.setOutputKeyClass(Text.class);
				job.setOutputValueClass(BytesWritable.class);
				job.setOutputFormat(GenericBinaryOutputFormat.class);
				job.setReducerClass(MapReduceTaskDAGReducer.class); // use this only if binary outputs is required
				job.set(NimbleConstants.outputType, NimbleConstants.BINARY);
			} else if (d.hasAllTextOutputs()) {
				job.setOutputKeyClass(Text.class);
				job.setOutputValueClass(Text.class);
				job.setOutputFormat(GenericTextOutputFormat.class);
				job.setReducerClass(MapReduceTaskDAGReducer.class); // Use this only if text outputs is required
				job.set(NimbleConstants.outputType, NimbleConstants.TEXT);
			} else {
				Debugger.log(
						"Warning: " + d.getExecutableTaskDAGName()
								+ d.getExecutableTaskDAGID()
								+ " does not have any outputs", false);
			}

			job.setMapOutputKeyClass(MapToReduceKeyWritable.class);
			job.setMapOutputValueClass(BytesWritable.class);

			// The key comparator sorts map output keys. The grouping comparator decides which of
			// those keys share one reduce call.
			job.setOutputValueGroupingComparator(MapOutputValueGroupingComparator.class);
			job.setOutputKeyComparatorClass(MapOutputKeyComparator.class);

			// Make as many named outputs as there are Collect tasks
			// Need to make sure that the reduceTaskDAGs arrive at the
			// appropriate collect nodes
			for (int i = 0; i < Integer.parseInt(numMergeTasksString); i++) {
				MultipleOutputs
						.addNamedOutput(job, d.getMergeFileName()
								+ NimbleConstants.collectSuffix + i,
								SequenceFileOutputFormat.class,
								BytesWritable.class, BytesWritable.class);
			}

			// Setup the inputs of the Map phase
			addInputPaths(d, job);

			// Setup the output directories of the reduce phase
			String thisJobOutputBaseDir = scratch_dir + "/tmp"
					+ jobCnt;
			FileOutputFormat.setOutputPath(job, new Path(thisJobOutputBaseDir));

			addOutputPaths(d, thisJobOutputBaseDir);

			// Easiest to give a hash of this point with the paths containing
			// the ExecutableDAG for success, the ExecutableDAG and the outputs
			d.generateDatasetIndices();

			// This is a path prefix, not a file. getReturnDAG lists every file starting with it,
			// which covers the output of every merge index, so all merged DAG copies are picked
			// up.
			String fileForMerging = thisJobOutputBaseDir + "/"
					+ d.getMergeFileName() + NimbleConstants.collectSuffix;
			// This entry is recorded before submission. If submission then fails, only this map
			// holds the id, and finishDAG will reject it.
			DAGOutputPairs.put(d.getExecutableTaskDAGID(), fileForMerging);

			String inputObjectLocation = scratch_dir + "/"
					+ d.getMergeFileName() + NimbleConstants.distributeSuffix;
			// This is a bare name, not a path, because the reducer uses it as the base of a named
			// output. The driver registered those outputs with the same prefix.
			String outputObjectLocation = d.getMergeFileName()
					+ NimbleConstants.collectSuffix;

			// The DAG is serialized only after the output directories and dataset indices are set,
			// so the copy that every mapper and reducer reads in configure carries them. It must
			// be written before submitJob, because tasks read it from this path at start-up.
			hdfsFileManager.writeObject(d, inputObjectLocation);
			job.set(NimbleConstants.taskObjectInputLocation,
					inputObjectLocation);
			job.set(NimbleConstants.taskObjectOutputLocation,
					outputObjectLocation);
			job.set(NimbleConstants.numMergeTasksString, numMergeTasksString);

			job.setCombinerClass(MapReduceTaskDAGCombiner.class);

			handle = new RunningJobHandle();
			// The handle is stored only after Hadoop accepts the job. Until then, isComplete and
			// isSuccessful find no entry for this id.
			handle.job = new JobClient(job).submitJob(job);
			DAGIDToHandlesMap.put(d.getExecutableTaskDAGID(), handle);

			jobCnt++;
		} catch (Exception e) {
			throw new NimbleCheckedRuntimeException("Failed in submitJob", e);
		}
		return handle;
	}

	/**
	 * Call on this DAGDriver to extract the current executable parts of the
	 * given TaskDAG.
	 * <p>
	 * <p>
	 * The underlying system guarantees that calls to this function will occur
	 * only after the previous supplied the AbstractExecutableTaskDAG to this
	 * function has been executed successfully
	 * <p>
	 * <p>
	 * 
	 * @param dag
	 *            that has to be extracted from
	 * @param dagQueue
	 *            queue of DAGs that is passed on to the extraction
	 * @param config
	 *            The given configuration is of this particular runtime for which
	 *            the extraction is happening
	 * @return
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public AbstractExecutableTaskDAG extract(TaskDAG dag, DAGQueue dagQueue,
			NimbleConfig config) throws NimbleCheckedRuntimeException {
		return ExtractMapReduceDAG.extract(dag, dagQueue, config);
	}

	/**
	 * Method to update the TaskDAG. Basically it is called so that the
	 * ExecutableDAG, having executed, reflects the changes back to the original
	 * TaskDAG for further execution cycles.
	 * <p>
	 * <p>
	 * The underlying system guarantees that calls to this function will occur
	 * only after the previous supplied the AbstractExecutableTaskDAG to
	 * this function has been executed successfully
	 * <p>
	 * 
	 * @param dag
	 *            TaskDAG that has previously been through the call to extract
	 *            will be now updated
	 * @param executedDAG
	 *            the AbstractExecutableTaskDAG that needs to be executed before it can be
	 *            used to update the expression DAG
	 * @throws NimbleCheckedRuntimeException
	 */
	@Override
	public void update(TaskDAG dag, AbstractExecutableTaskDAG executedDAG)
			throws NimbleCheckedRuntimeException {
		try {
			ExtractMapReduceDAG.update(dag, executedDAG);
		} catch (TaskDAGException e) {
			throw new NimbleCheckedRuntimeException(dag, e);
		}
	}

	/**
	 * Function to return the FileManager that is being associated with this
	 * particular runtime
	 */
	@Override
	public FileManagerI getFileManager() throws NimbleCheckedRuntimeException {
		// This is null until initialize has run.
		if (hdfsFileManager != null)
			return hdfsFileManager;
		else
			throw new NimbleCheckedRuntimeException(this, "No FileManager found");
	}
}
