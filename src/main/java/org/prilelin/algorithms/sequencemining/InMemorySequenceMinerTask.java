/*
 * Mines sequential patterns depth-first against a projected database held fully in memory,
 * appending each frequent pattern and its count as a text line to one HDFS file. execute loads
 * every part file under projectedFile into one flat list and indexes it once. It then streams seed
 * patterns from each file in filesToProcess into mine_depth_first, which counts extensions, writes
 * the frequent ones and recurses on them. sequences_each_level is shared by all recursion and all
 * seeds, so the cap checked through SequenceMinerTask.max_patterns_reached covers the whole task.
 */
package org.prilelin.algorithms.sequencemining;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.io.IOUtils;
import org.prilelin.debug.Debugger;
import org.prilelin.exception.TaskException;
import org.prilelin.hadoop.HDFSFileManager;
import org.prilelin.io.FileManagerI;
import org.prilelin.io.utils.LongComparableSerializable;
import org.prilelin.task.AbstractWrapperTaskWorkerSystemSerializable;

public class InMemorySequenceMinerTask extends
		AbstractWrapperTaskWorkerSystemSerializable {
	private static final long serialVersionUID = 2774270957046408625L;
	/**
	 * Extensions are kept only when their count is strictly greater than this; an equal count is
	 * dropped.
	 */
	long min_abs_support;
	ArrayList<String> filesToProcess;
	String projectedFile;
	/**
	 * Patterns emitted so far per size: entry k counts patterns of k+1 items. It is never reset,
	 * so it spans every seed pattern.
	 */
	ArrayList<Long> sequences_each_level;
	String out_file_name;
	/**
	 * Patterns of exactly this size are still written but are not extended further.
	 */
	int max_sequence_size;
	int max_patterns_to_find;

	public InMemorySequenceMinerTask(String outFileName, long min_abs_support,
			ArrayList<String> filesToProcess, String projectedFile,
			int max_sequence_size, int max_patterns_to_find) {
		this.min_abs_support = min_abs_support;
		this.filesToProcess = filesToProcess;
		this.projectedFile = projectedFile;
		this.sequences_each_level = new ArrayList<Long>();
		this.out_file_name = outFileName;
		this.max_sequence_size = max_sequence_size;
		this.max_patterns_to_find = max_patterns_to_find;

	}

	/**
	 * Counts the non -1 values before the first -2; [3, -1, 5, 7, -1, -2, 12] gives 3, and the
	 * value after -2 is never reached.
	 */
	private int getSequenceSize(ArrayList<Long> sequence) {
		int sequence_size = 0;
		for (int i = 0; i < sequence.size(); i++) {
			if (sequence.get(i) == -2) {
				break;
			}
			if (sequence.get(i) != -1) {
				sequence_size++;
			}
		}
		return sequence_size;
	}

	/**
	 * Pads with zeros up to the needed level, then increments it: a 3-item pattern with one entry
	 * present appends two zeros and sets index 2 to 1.
	 */
	private void updateCount(ArrayList<Long> sequence) {
		int sequence_size = this.getSequenceSize(sequence);

		while (sequence_size - 1 >= this.sequences_each_level.size()) {
			this.sequences_each_level.add(0L);
		}
		this.sequences_each_level.set(sequence_size - 1,
				this.sequences_each_level.get(sequence_size - 1) + 1);
	}

	@Override
	public boolean execute() throws TaskException {
		ArrayList<Long> sequences = new ArrayList<Long>();
		ArrayList<Long> db = new ArrayList<Long>();

		FileManagerI fileManager = new HDFSFileManager();

		DataOutputStream outStream = null;
		try {
			outStream = fileManager.getOutputStream(this.out_file_name, true);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new TaskException(this, e1);
		}
		/*
		 * Read as many blocks into memory as possible all the projected
		 * databases must be in the same directory
		 */
		try {
			// All parts are concatenated into db, so the whole projected database must fit in
			// memory.
			String[] files = fileManager
					.getFileNamesWithPrefix(this.projectedFile + "/part");

			for (int i = 0; i < files.length; i++) {
				SequenceMiningUtils.readSequences(files[i], db);
			}
		} catch (IOException e) {
			IOUtils.closeStream(outStream);
			e.printStackTrace();
			throw new TaskException(this, e);
		}
		/* Build the index tables */
		HashMap<Long, ArrayList<Integer>> sids = new HashMap<Long, ArrayList<Integer>>();
		HashMap<Long, ArrayList<Integer>> tids = new HashMap<Long, ArrayList<Integer>>();
		HashMap<ArrayList<Integer>, Integer> sid_tid_toindex = new HashMap<ArrayList<Integer>, Integer>();
		SequenceMiningUtils.indexBlock(db, sids, tids, sid_tid_toindex);

		/* Now run through all the disk blocks associated with this partition */
		SequenceFileReader reader = null;
		try {
			for (String file : this.filesToProcess) {
				reader = new SequenceFileReader(file);

				while (SequenceMiningUtils.readSequenceBlock(reader, sequences)) {
					// iterate over all the sequences and convert each sequence
					// to pattern.

					ArrayList<Long> sequence = new ArrayList<Long>();
					for (int i = 0; i < sequences.size(); i++) {
						sequence.add(sequences.get(i));
						if (sequences.get(i) == -2) {
							/* Last sequence ended */
							ArrayList<Long> depth_first_sequences = new ArrayList<Long>();
							depth_first_sequences.addAll(sequence);
							// Keeps the value after -2 so mine_depth_first sees the same layout as
							// its recursive input: pattern, -2, then one trailing value that it
							// skips.
							depth_first_sequences.add(sequences.get(i + 1)); // hack for constant index in mine_depth_first
							this.mine_depth_first(depth_first_sequences, db,
									sids, tids, sid_tid_toindex, outStream);
							i++; // skip the index in sequence
							sequence.clear();
						}
					}
					sequences.clear();
				}
				reader.close();
			}
			outStream.close();
		} catch (Exception e) {
			IOUtils.closeStream(reader);
			IOUtils.closeStream(outStream);
			e.printStackTrace();
			throw new TaskException(this, e);
		}

		return true;
	}

	/**
	 * For each pattern in the flat list, counts its extensions, writes those above support, and
	 * recurses on the non-maximal ones before moving to the next pattern. The cap is checked only
	 * on entry, so a call that passed it keeps writing through its list even after the cap is
	 * reached.
	 */
	private void mine_depth_first(ArrayList<Long> depth_first_sequences,
			ArrayList<Long> db, HashMap<Long, ArrayList<Integer>> sids,
			HashMap<Long, ArrayList<Integer>> tids,
			HashMap<ArrayList<Integer>, Integer> sid_tid_toindex,
			DataOutputStream outStream) throws TaskException {
		/* Check if size restriction is not violated */
		if (SequenceMinerTask.max_patterns_reached(
				this.sequences_each_level, this.max_patterns_to_find)) {
			return;
		}
		ArrayList<Long> sequence = new ArrayList<Long>();
		for (int i = 0; i < depth_first_sequences.size(); i++) {
			sequence.add(depth_first_sequences.get(i));
			if (depth_first_sequences.get(i) == -2) {
				ArrayList<Long> output_sequences = new ArrayList<Long>();
				HashMap<ArrayList<Long>, HashMap<Long, Long>> itemExtensions = new HashMap<ArrayList<Long>, HashMap<Long, Long>>();
				HashMap<ArrayList<Long>, HashMap<Long, Long>> sequenceExtensions = new HashMap<ArrayList<Long>, HashMap<Long, Long>>();
				LongComparableSerializable items_in_memory = new LongComparableSerializable(
						0L);
				SequenceMiningUtils.count(sequence, sids, tids, sid_tid_toindex,
						db, itemExtensions, sequenceExtensions,
						items_in_memory);
				HashMap<Long, Long> item_extension_counts = itemExtensions
						.get(sequence);
				if (item_extension_counts != null) {
					for (Long key : item_extension_counts.keySet()) {
						// Item extension: the key joins the last itemset, so [4, -1, -2] with key
						// 9 and count 20 becomes [4, 9, -1, -2, 20].
						if (item_extension_counts.get(key) > this.min_abs_support) {
							ArrayList<Long> output_sequence = new ArrayList<Long>();
							output_sequence.addAll(sequence);
							output_sequence.add(sequence.size() - 2, key); // skip the -1 and -2 at the end
							output_sequence.add(item_extension_counts.get(key));
							try {
								this.writeSequence(output_sequence, outStream);
							} catch (IOException e) {
								e.printStackTrace();
								throw new TaskException(this, e);
							}
							// prune the output here.
							if (this.max_sequence_size != getSequenceSize(output_sequence)) {
								output_sequences.addAll(output_sequence);
							}
							this.updateCount(output_sequence);
						}
					}
				}

				HashMap<Long, Long> seq_extension_counts = sequenceExtensions
						.get(sequence);
				if (seq_extension_counts != null) {
					for (Long key : seq_extension_counts.keySet()) {
						// Sequence extension: both inserts use the same index, so -1 ends up
						// before the key and opens a new itemset: [4, -1, -2] with key 9 and count
						// 20 becomes [4, -1, 9, -1, -2, 20].
						if (seq_extension_counts.get(key) > this.min_abs_support) {
							ArrayList<Long> output_sequence = new ArrayList<Long>();
							output_sequence.addAll(sequence);
							output_sequence.add(sequence.size() - 2, key); // skip the -1 and -2 at the end
							output_sequence.add(sequence.size() - 2, -1L);
							output_sequence.add(seq_extension_counts.get(key));
							try {
								this.writeSequence(output_sequence, outStream);
							} catch (IOException e) {
								e.printStackTrace();
								throw new TaskException(this, e);
							}
							// prune for all sequences except maximal size
							// sequence
							if (this.max_sequence_size != getSequenceSize(output_sequence)) {
								output_sequences.addAll(output_sequence);
							}
							this.updateCount(output_sequence);
						}

					}
				}
				sequence.clear();
				i++; // skip the value that follows the -2
				// Recurse only when some extension survived pruning; each appended count becomes
				// the value the recursive loop skips after -2.
				if (output_sequences.size() > 0) {
					this.mine_depth_first(output_sequences, db, sids, tids,
							sid_tid_toindex, outStream);
				}
			}
		}
	}

	/**
	 * Writes one space-separated line, e.g. "4 9 -1 -2 20"; writeBytes keeps only each char's low
	 * byte, which covers the digits, signs and spaces written here.
	 */
	private void writeSequence(ArrayList<Long> output_sequence,
			DataOutputStream outStream) throws IOException {
		String out_string = "" + output_sequence.get(0);
		for (int i = 1; i < output_sequence.size(); i++) {
			out_string += " " + output_sequence.get(i);
		}
		out_string += "\n";
		outStream.writeBytes(out_string);
		Debugger.log("Writing out " + out_string, false);
	}

	@Override
	public String getTaskName() {
		return "InMemSequenceMining";
	}

}
