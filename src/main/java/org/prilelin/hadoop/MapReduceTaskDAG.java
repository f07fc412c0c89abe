/*
 * Holds the map-phase and reduce-phase tasks of one job and derives from them what the driver,
 * mapper and reducer need: the input datasets, the outputs that go to files and their directories,
 * dataset indices, and per-dataset reduce writers. generateDatasetIndices must run before
 * getReducePhaseWritersMap, because the writers and the task lookup are keyed by those indices.
 * deliverLastRecordNotifications needs the lookup that getReducePhaseWritersMap builds. That
 * lookup is transient, so it is rebuilt on each copy after deserialization. mergeDAGs folds
 * parallel copies of the map tasks together position by position.
 */
package org.prilelin.hadoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.io.Text;
import org.prilelin.exception.ExecutableTaskDAGException;
import org.prilelin.exception.TaskException;
import org.prilelin.io.AbstractDataset;
import org.prilelin.io.utils.EmptyDataset;
import org.prilelin.task.AbstractExecutableTaskDAG;
import org.prilelin.task.AbstractOnePassMergeTaskSystemSerializable;
import org.prilelin.task.AbstractTask;
import org.prilelin.task.AbstractWrapperTaskWorkerSystemSerializable;

/**
 * The tasks of one MapReduce job: map-phase tasks read datasets on disk (or, for wrapper workers,
 * the dummy input); reduce-phase tasks read, key group by key group, the records that map-phase
 * tasks append to their inputs. Every other dataset the tasks write goes to files.
 */
public class MapReduceTaskDAG extends AbstractExecutableTaskDAG {

	private static final long serialVersionUID = 3093457286263186934L;
	private final ArrayList<AbstractTask> mapTasks = new ArrayList<AbstractTask>();
	private final ArrayList<AbstractOnePassMergeTaskSystemSerializable> reduceTasks = new ArrayList<AbstractOnePassMergeTaskSystemSerializable>();
	/**
	 * A dataset's position in this list is the index that generateDatasetIndices gave it, which
	 * getDatasetFromIndex relies on.
	 */
	private final ArrayList<AbstractDataset> datasets = new ArrayList<AbstractDataset>();
	private EmptyDataset wrapperTaskInput;
	/**
	 * Null after deserialization until createDatasetIndexToTaskMapReducer runs.
	 */
	private transient HashMap<Integer, ArrayList<AbstractOnePassMergeTaskSystemSerializable>> datasetIndexToReduceTasks;

	public MapReduceTaskDAG(String name) {
		super(name);
	}

	void addMapTask(AbstractTask task) {
		mapTasks.add(task);
	}

	void addReduceTask(AbstractOnePassMergeTaskSystemSerializable task) {
		reduceTasks.add(task);
	}

	public ArrayList<AbstractTask> getMapTasks() {
		return mapTasks;
	}

	ArrayList<AbstractTask> getAllTasks() {
		// Builds a fresh list on each call, map tasks first. contains and the output-directory
		// numbering depend on that order.
		ArrayList<AbstractTask> tasks = new ArrayList<AbstractTask>(mapTasks);
		tasks.addAll(reduceTasks);
		return tasks;
	}

	boolean isMapTask(String taskID) {
		for (AbstractTask task : mapTasks)
			if (task.getTaskID().equals(taskID))
				return true;
		return false;
	}

	boolean contains(AbstractTask task) {
		return getAllTasks().contains(task);
	}

	public boolean hasWrapperTaskWorkers() {
		for (AbstractTask task : mapTasks)
			if (task instanceof AbstractWrapperTaskWorkerSystemSerializable)
				return true;
		return false;
	}

	public void setWrapperTaskInput(EmptyDataset dataset) {
		wrapperTaskInput = dataset;
	}

	public EmptyDataset getWrapperTaskInput() {
		return wrapperTaskInput;
	}

	/**
	 * The datasets on disk that the map phase reads, one per path, and the wrapper workers' dummy
	 * input.
	 */
	public List<AbstractDataset> getDirectInputs() {
		LinkedHashMap<String, AbstractDataset> inputs = new LinkedHashMap<String, AbstractDataset>();
		// Keyed by file path, so a dataset read by several tasks appears once, in first-seen
		// order. Inputs of wrapper workers are skipped, because those workers read only the dummy
		// input.
		for (AbstractTask task : mapTasks)
			for (int i = 0; i < task.getNumInputDatasets(); i++)
				if (!(task instanceof AbstractWrapperTaskWorkerSystemSerializable))
					inputs.put(task.getInputDataset(i).getFilePath(), task.getInputDataset(i));
		if (wrapperTaskInput != null)
			inputs.put(wrapperTaskInput.getFilePath(), wrapperTaskInput);
		return new ArrayList<AbstractDataset>(inputs.values());
	}

	/**
	 * The outputs of the job's tasks that no reduce-phase task of the job reads.
	 */
	private ArrayList<AbstractDataset> getWrittenOutputs() {
		// Datasets are matched by equals, so a map task's output that a reduce-phase task reads is
		// left out of the written set.
		ArrayList<AbstractDataset> consumed = new ArrayList<AbstractDataset>();
		for (AbstractTask task : reduceTasks)
			for (int i = 0; i < task.getNumInputDatasets(); i++)
				consumed.add(task.getInputDataset(i));
		ArrayList<AbstractDataset> written = new ArrayList<AbstractDataset>();
		for (AbstractTask task : getAllTasks())
			for (int o = 0; o < task.getNumOutputDatasets(); o++)
				if (!consumed.contains(task.getOutputDataset(o)))
					written.add(task.getOutputDataset(o));
		return written;
	}

	/**
	 * An empty list counts as all in the mode, so a job with no inputs or no written outputs
	 * passes both the binary and the text check.
	 */
	private static boolean allInMode(List<AbstractDataset> datasets, AbstractDataset.mode mode) {
		for (AbstractDataset dataset : datasets)
			if (dataset.getMode() != mode)
				return false;
		return true;
	}

	public boolean hasAllBinaryInputs() {
		return allInMode(getDirectInputs(), AbstractDataset.mode.BINARY);
	}

	public boolean hasAllTextInputs() {
		return allInMode(getDirectInputs(), AbstractDataset.mode.TEXT);
	}

	public boolean hasAllBinaryOutputs() {
		return allInMode(getWrittenOutputs(), AbstractDataset.mode.BINARY);
	}

	public boolean hasAllTextOutputs() {
		return allInMode(getWrittenOutputs(), AbstractDataset.mode.TEXT);
	}

	public String getMergeFileName() {
		return "dag" + getExecutableTaskDAGID();
	}

	/**
	 * For example, three written outputs under "/tmp/j" become "/tmp/j/out0", "/tmp/j/out1" and
	 * "/tmp/j/out2", in getWrittenOutputs order.
	 */
	public void setMapReduceJobOutputDirectories(String baseDir) {
		ArrayList<AbstractDataset> written = getWrittenOutputs();
		for (int i = 0; i < written.size(); i++)
			written.get(i).setFilePath(baseDir + "/out" + i);
	}

	public void generateDatasetIndices() {
		// Clearing first makes indices start at 0 again when this is re-run.
		datasets.clear();
		for (AbstractTask task : getAllTasks()) {
			for (int i = 0; i < task.getNumInputDatasets(); i++)
				index(task.getInputDataset(i));
			for (int o = 0; o < task.getNumOutputDatasets(); o++)
				index(task.getOutputDataset(o));
		}
	}

	/**
	 * A dataset's first occurrence takes the next free index. If task A reads D and writes E, and
	 * task B reads E, then D gets 0 and E gets 1.
	 */
	private void index(AbstractDataset dataset) {
		if (!datasets.contains(dataset)) {
			dataset.setDatasetIndex(datasets.size());
			datasets.add(dataset);
		}
	}

	public AbstractDataset getDatasetFromIndex(int index) {
		return datasets.get(index);
	}

	public void createDatasetIndexToTaskMapReducer() {
		// Every indexed dataset gets a list, possibly empty, so later lookups by an indexed
		// dataset never return null.
		datasetIndexToReduceTasks = new HashMap<Integer, ArrayList<AbstractOnePassMergeTaskSystemSerializable>>();
		for (AbstractDataset dataset : datasets)
			datasetIndexToReduceTasks.put(dataset.getDatasetIndex(),
					new ArrayList<AbstractOnePassMergeTaskSystemSerializable>());
		for (AbstractOnePassMergeTaskSystemSerializable task : reduceTasks)
			for (int i = 0; i < task.getNumInputDatasets(); i++)
				datasetIndexToReduceTasks.get(task.getInputDataset(i).getDatasetIndex()).add(task);
	}

	/**
	 * One writer per dataset: records of a dataset that reduce-phase tasks read go to those tasks,
	 * the others to files. The outputs of the reduce-phase tasks write through the same writers,
	 * and all of them share the collector that the reducer sets on any one.
	 */
	public <V> HashMap<Integer, HadoopReduceOutputWriter<V>> getReducePhaseWritersMap()
			throws ExecutableTaskDAGException {
		createDatasetIndexToTaskMapReducer();
		// One reference for all writers, so the reducer needs to hand its collector to only one of
		// them.
		AtomicReference<OutputCollector<Text, V>> collector = new AtomicReference<OutputCollector<Text, V>>();
		HashMap<Integer, HadoopReduceOutputWriter<V>> writers = new HashMap<Integer, HadoopReduceOutputWriter<V>>();
		for (AbstractDataset dataset : datasets) {
			HadoopReduceOutputWriter<V> writer = new HadoopReduceOutputWriter<V>(dataset,
					datasetIndexToReduceTasks.get(dataset.getDatasetIndex()), collector);
			// Binding the writer to the dataset makes each task's appendRecord on it go through
			// this writer.
			dataset.setWriter(writer);
			writers.put(dataset.getDatasetIndex(), writer);
		}
		return writers;
	}

	/**
	 * Ends the partition, one key group, of each reduce-phase task that read the given datasets.
	 */
	public void deliverLastRecordNotifications(HashSet<Integer> datasetIndices) throws TaskException {
		// Deduplicating by task ID means a task that reads several of the given datasets ends its
		// partition only once.
		LinkedHashMap<String, AbstractOnePassMergeTaskSystemSerializable> tasks = new LinkedHashMap<String, AbstractOnePassMergeTaskSystemSerializable>();
		for (Integer index : datasetIndices)
			for (AbstractOnePassMergeTaskSystemSerializable task : datasetIndexToReduceTasks.get(index))
				tasks.put(task.getTaskID(), task);
		for (AbstractOnePassMergeTaskSystemSerializable task : tasks.values())
			task.noMoreRecordsInPartition();
	}

	@Override
	public void mergeDAGs(AbstractExecutableTaskDAG other) throws ExecutableTaskDAGException {
		// Tasks are paired by position, so the other DAG must be a copy with the same map tasks in
		// the same order.
		ArrayList<AbstractTask> otherMapTasks = ((MapReduceTaskDAG) other).mapTasks;
		try {
			for (int i = 0; i < mapTasks.size(); i++)
				mapTasks.get(i).mergeTasks(otherMapTasks.get(i));
		} catch (TaskException e) {
			// mergeDAGs declares only ExecutableTaskDAGException, so task failures are wrapped in
			// it.
			throw new ExecutableTaskDAGException(this, e);
		}
	}
}
