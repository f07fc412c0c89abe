/*
 * Builds and queries a vertical index over a flat item database in which -1 ends a transaction and
 * -2 ends a sequence, and counts the candidate extensions of a sequential pattern. The read
 * methods deserialize each sequence-file record into a list of longs and append it to one flat
 * list. indexBlock then records, for each item, parallel lists of sequence and transaction
 * numbers, plus the database position where each (sid, tid) transaction starts. join intersects
 * those lists along a pattern to find its occurrences, and count passes them to extend, which
 * scans the database from each occurrence and adds per-pattern extension supports to the caller's
 * maps.
 */
package org.prilelin.algorithms.sequencemining;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.hadoop.io.BytesWritable;
import org.prilelin.debug.Debugger;
import org.prilelin.io.utils.LongComparableSerializable;
import org.prilelin.utils.NimbleUtils;

public class SequenceMiningUtils {
	

	/**
	 * Reads records until getNextRecord reports none, so the list grows by the concatenation of
	 * every stored sequence in file order.
	 */
	public  static void readSequences(String seqFileName, ArrayList<Long> sequences) throws IOException
	{
		SequenceFileReader currentFileStream;
		
		currentFileStream = new SequenceFileReader(seqFileName);
		
		BytesWritable long_arr_list = new BytesWritable();
		
		while (currentFileStream.getNextRecord(long_arr_list))
		{
			ArrayList<Long> sequence = (ArrayList)NimbleUtils.setObjectFromObject(long_arr_list.getBytes());
			
			sequences.addAll(sequence);
		}
		currentFileStream.close();
		
		
	}
	
	/**
	 * Reads at most one record from a reader the caller owns and keeps open, and returns false
	 * once the reader is exhausted so callers can loop block by block.
	 */
	public static boolean readSequenceBlock(SequenceFileReader reader, ArrayList<Long> sequences) throws IOException
	{
		BytesWritable long_arr_list = new BytesWritable();
		
		if (reader.getNextRecord(long_arr_list))
		{
			ArrayList<Long> sequence = (ArrayList)NimbleUtils.setObjectFromObject(long_arr_list.getBytes());
			
			sequences.addAll(sequence);
		}
		else return false;
		
		return true;
		
	}
	
	
	/**
	 * Scans db once, with sid and tid as the current sequence and transaction counters. Each
	 * item's lists grow in scan order, so they are sorted by sid and, within a sid, by tid, which
	 * the joins rely on. Example: db 5,-1,7,-1,-2,5,-1,-2 gives item 5 the pairs (0,0),(1,0), item
	 * 7 the pair (0,1), and start positions (0,0)->0, (0,1)->2, (1,0)->5. A repeated item in one
	 * transaction adds a repeated pair.
	 */
	public static void indexBlock(ArrayList<Long>db, HashMap<Long, ArrayList<Integer>> sids, HashMap<Long, ArrayList<Integer>> tids, HashMap<ArrayList<Integer>,Integer> sid_tid_toindex)
	{
		
		int sid, tid;
		
		sid=0;
		tid=0;
		// Running size estimate, four per stored entry; it only feeds the progress log.
		long index_size = 0;
		
		ArrayList<Integer> sid_tid = new ArrayList<Integer>();
		
		sid_tid.add(0);
		sid_tid.add(0);
		
		// The first transaction of the first sequence has no marker before it, so its start at
		// position 0 is seeded here.
		sid_tid_toindex.put(sid_tid, 0);
		index_size += 4;
		
		
		Long item;
		
		// -1 ends a transaction, -2 ends a sequence
		for (int i = 0; i < db.size(); i++)
		{
			if (index_size % 10000 == 0)
			{
				Debugger.log("index size is " + index_size, false);
			}
			
			if (db.get(i)==-1){
				tid++;

				// No entry is made when the transaction was the last of its sequence; reading i+1
				// requires that db never ends in -1.
				if (db.get(i+1)==-2)
					continue;
				
				sid_tid = new ArrayList<Integer>();
				sid_tid.add(sid);
				sid_tid.add(tid);
				
				sid_tid_toindex.put(sid_tid, i+1);
				index_size += 4;
				
			}
			else if (db.get(i)==-2){
				sid++;
				tid = 0;
				
				// A -2 at the very end starts no new sequence, so nothing is indexed for it.
				if (i==db.size()-1)					
					continue;
				
				sid_tid = new ArrayList<Integer>();
				sid_tid.add(sid);
				sid_tid.add(tid);
				
				sid_tid_toindex.put(sid_tid, i+1);
				index_size += 4;

			}
			else {
				item = db.get(i);
				
				if (!sids.containsKey(item))
					sids.put(item, new ArrayList<Integer>());
				
				if (!tids.containsKey(item))
					tids.put(item, new ArrayList<Integer>());
					
				
				sids.get(item).add(sid);
				tids.get(item).add(tid);

				index_size += 4;
			}
		}
	}
	
	/**
	 * Only the sequence numbers of the pattern's occurrences are kept, and the set drops repeats,
	 * so each matching sequence is listed once.
	 */
	public static void find_sequences(ArrayList<Long> sequence, HashMap<Long, ArrayList<Integer>> sids, HashMap<Long, ArrayList<Integer>> tids, HashMap<ArrayList<Integer>,Integer> sid_tid_toindex,
			ArrayList<Long> db, HashSet<Integer> sequences_for_projection)
	{
		ArrayList<Integer> sid_join_list = new ArrayList<Integer>();
		ArrayList<Integer> tid_join_list = new ArrayList<Integer>();
		
		join(sequence, sids, tids, sid_join_list, tid_join_list);
		
		
	
		sequences_for_projection.addAll(sid_join_list);
		
	}
	
	/**
	 * Fills the output lists with the (sid, tid) pairs where the pattern's last itemset occurs.
	 * The first item's lists are copied, then each following item is joined in: list_join within
	 * one itemset, temporal_join after a -1, which starts a new itemset. The tid kept is that of
	 * the latest matched transaction. The pattern must start with an item, and reading stops at
	 * the first -2.
	 */
	public static void join(ArrayList<Long> sequence, HashMap<Long, ArrayList<Integer>> sids, HashMap<Long, ArrayList<Integer>> tids,
			ArrayList<Integer> sid_join_list, ArrayList<Integer> tid_join_list)
	{
		// An unindexed first item has no occurrences, so the outputs stay empty.
		if (sids.get(sequence.get(0))==null)
		{
			return;
		}
		
		// Copies rather than aliases the index lists, since the joins clear and refill the output
		// lists.
		sid_join_list.addAll(sids.get(sequence.get(0)));
		tid_join_list.addAll(tids.get(sequence.get(0)));
		
		boolean sequence_extension = false;
		
		long item;
		
		for (int i = 1; i < sequence.size(); i++){
			item = sequence.get(i);
			
			if (item == -1){
				sequence_extension = true;
				continue;
			}
			else if (item == -2){
				return;
			}
			else{

				// An unindexed item empties the result; the join loops then exit on the empty left
				// list before touching the null lists.
				if (sids.get(item) == null)
				{
					sid_join_list.clear();
					tid_join_list.clear();
				}
				if (!sequence_extension)
					list_join(sid_join_list, tid_join_list, sids.get(item), tids.get(item));
				if (sequence_extension)
				{
					temporal_join(sid_join_list, tid_join_list, sids.get(item), tids.get(item));
					sequence_extension = false;
				}

			}
			
			
		}				
		
		
	}
	
	
	/**
	 * Keeps, for each left pair, the right pairs in the same sid with a later tid, and carries the
	 * right tid forward. Example: left (0,1), right (0,0),(0,2),(0,3): at (0,0) tid 1 > 0 so j
	 * advances, then (0,2) and (0,3) are both added and i advances, giving (0,2),(0,3). Both
	 * inputs must be sorted by sid, then by tid.
	 */
	private static void temporal_join(ArrayList<Integer> sid_join_list, ArrayList<Integer> tid_join_list, ArrayList<Integer> sid_item, ArrayList<Integer> tid_item )
	{
		int i = 0, j = 0;
		
		ArrayList<Integer> return_sid_join_list = new ArrayList<Integer>();
		ArrayList<Integer> return_tid_join_list = new ArrayList<Integer>();
		
		while (i < sid_join_list.size() && j < sid_item.size()){
			
			if (sid_join_list.get(i) < sid_item.get(j))
			{
				i++;
				continue;
			}
			else if (sid_join_list.get(i) > sid_item.get(j))
			{
				j++;
				continue;
			}
			else if ((sid_join_list.get(i).intValue() == sid_item.get(j).intValue()) && 
					(tid_join_list.get(i) < tid_item.get(j)))
			{
				// Scans ahead without moving j, because the next left pair in the same sid may
				// need the same right pairs; the scan stops at the first pair of another sid.
				int temp_j = j;
				while (temp_j < sid_item.size())
				{
					if (sid_join_list.get(i).intValue() == sid_item.get(temp_j).intValue())
					{
						if (tid_join_list.get(i) < tid_item.get(temp_j))
						{
							return_sid_join_list.add(sid_join_list.get(i));
							return_tid_join_list.add(tid_item.get(temp_j));
							temp_j++;
						}
						else break;
					}
					else break;
				}
				i++;
				continue;
			}
			else if ((sid_join_list.get(i).intValue() == sid_item.get(j).intValue()) && 
					(tid_join_list.get(i).intValue() == tid_item.get(j).intValue()))
			{
				j++;
				continue;
			}
			else if ((sid_join_list.get(i).intValue() == sid_item.get(j).intValue()) && 
					(tid_join_list.get(i) > tid_item.get(j)))
			{
				j++;
				continue;
			}
		}
		
		// The results replace the contents of the caller's lists in place, so join sees the joined
		// lists through the same references.
		sid_join_list.clear();
		tid_join_list.clear();
		
		sid_join_list.addAll(return_sid_join_list);
		tid_join_list.addAll(return_tid_join_list);
	}
	
	/**
	 * Keeps pairs present in both inputs with equal sid and tid, the occurrences where the new
	 * item shares a transaction with the prefix. It does this as a sorted merge that advances the
	 * smaller side. Example: left (0,1),(0,2),(1,0) and right (0,2),(1,0),(1,1) give (0,2),(1,0).
	 */
	private static void list_join(ArrayList<Integer> sid_join_list, ArrayList<Integer> tid_join_list, ArrayList<Integer> sid_item, ArrayList<Integer> tid_item )
	{
		int i = 0, j = 0;
		
		ArrayList<Integer> return_sid_join_list = new ArrayList<Integer>();
		ArrayList<Integer> return_tid_join_list = new ArrayList<Integer>();
		
		while (i < sid_join_list.size() && j < sid_item.size()){
			
			if (sid_join_list.get(i) < sid_item.get(j))
			{
				i++;
				continue;
			}
			else if (sid_join_list.get(i) > sid_item.get(j))
			{
				j++;
				continue;
			}
			else if ((sid_join_list.get(i).intValue() == sid_item.get(j).intValue()) && 
					(tid_join_list.get(i) < tid_item.get(j)))
			{
				i++;
				continue;
			}
			else if ((sid_join_list.get(i).intValue() == sid_item.get(j).intValue()) && 
					(tid_join_list.get(i) > tid_item.get(j)))
			{
				j++;
				continue;
			}
			else if ((sid_join_list.get(i).intValue() == sid_item.get(j).intValue()) && 
					(tid_join_list.get(i).intValue() == tid_item.get(j).intValue())){
				return_sid_join_list.add(sid_join_list.get(i));
				return_tid_join_list.add(tid_join_list.get(i));
				
				i++;j++;
			}
		}
		sid_join_list.clear();
		tid_join_list.clear();
		
		sid_join_list.addAll(return_sid_join_list);
		tid_join_list.addAll(return_tid_join_list);
	}
	
	/**
	 * Finds the pattern's occurrences with join, then has extend add the supports of its one-item
	 * extensions to the two maps, keyed by the pattern list itself.
	 */
	public static void count(ArrayList<Long> sequence, HashMap<Long, ArrayList<Integer>> sids, HashMap<Long, ArrayList<Integer>> tids, 
			HashMap<ArrayList<Integer>,Integer> sid_tid_toindex,
			ArrayList<Long> db, HashMap<ArrayList<Long>, HashMap<Long,Long>> itemExtensions, HashMap<ArrayList<Long>, HashMap<Long,Long>> sequenceExtensions,
			LongComparableSerializable items_in_memory)
	{
		
		ArrayList<Integer> sid_join_list = new ArrayList<Integer>();
		ArrayList<Integer> tid_join_list = new ArrayList<Integer>();
		
		join(sequence, sids, tids, sid_join_list, tid_join_list);
		
		extend(sequence, sid_join_list, tid_join_list, db, sid_tid_toindex, itemExtensions, sequenceExtensions, items_in_memory);		
		
	}
	
	
	/**
	 * For each occurrence, looks up where the transaction starts, skips to the pattern's last
	 * item, and counts every later item of that transaction as an item extension. The last item is
	 * read at size-3, which assumes the pattern ends with -1,-2. On the first occurrence in each
	 * sid, it also counts the items of all later transactions of that sid as sequence extensions.
	 * The two sets let each item count at most once per sid, so the counts are sequence supports.
	 */
	private static void extend(ArrayList<Long> sequence, ArrayList<Integer> sid_join_list, ArrayList<Integer> tid_join_list,
			ArrayList<Long> db, HashMap<ArrayList<Integer>, Integer> sid_tid_toindex, HashMap<ArrayList<Long>, HashMap<Long,Long>> itemExtensions, 
			HashMap<ArrayList<Long>, HashMap<Long,Long>> sequenceExtensions, LongComparableSerializable items_in_memory)
	{
		
		ArrayList<Integer> loc = new ArrayList<Integer>();
		loc.add(0); loc.add(0);
		
		
		HashSet<Long> items_added_item_ext = new HashSet<Long>();
		HashSet<Long> items_added_seq_ext = new HashSet<Long>();
		
		HashMap<Long, Long> localItemExtensions = new HashMap<Long, Long>();
		if (!itemExtensions.containsKey(sequence))
			itemExtensions.put(sequence, new HashMap<Long, Long>());
		
		HashMap<Long, Long> item_extensions = itemExtensions.get(sequence);

		if (!sequenceExtensions.containsKey(sequence))
			sequenceExtensions.put(sequence, new HashMap<Long, Long>());
		
		HashMap<Long, Long> seq_extensions = sequenceExtensions.get(sequence);
		
		
		HashMap<Long, Long> localSeqExtensions = new HashMap<Long, Long>();
		
		
		int index;
		Long item;
		
		boolean first_tid_in_sequence = true;
		
		int sid, tid;
		for (int i = 0; i < sid_join_list.size(); i++){
			
			// Occurrences are grouped by ascending sid, so a rise in sid marks a new sequence and
			// resets the per-sequence dedupe state.
			if (i==0 || 
					(i > 0 && (sid_join_list.get(i) > sid_join_list.get(i-1))))
			{
				items_added_item_ext.clear();
				items_added_seq_ext.clear();
				
				first_tid_in_sequence = true;
			}
			
			sid = sid_join_list.get(i);
			tid = tid_join_list.get(i);
			
			loc.clear();
			loc.add(sid);
			loc.add(tid);
			
			// Unboxing assumes every occurrence pair was indexed by indexBlock; reusing loc as the
			// key works because list keys compare by content.
			index = sid_tid_toindex.get(loc);
			
			// Skip to the last item of the sequence within this transaction
			while (db.get(index).longValue() != sequence.get(sequence.size()-3).longValue()){
				index++;
			}
			// Item extensions are the items that follow the matched item within the same
			// transaction.
			index++;
			
			
			while(true)
			{
				
				if (db.get(index) == -1)
				{
					// The earliest occurrence in a sid already sees every later transaction, so
					// later occurrences would add nothing new here.
					if (first_tid_in_sequence)
					{
						first_tid_in_sequence = false;
						
						tid++;
						loc.clear();
						loc.add(sid);
						loc.add(tid);
						
						
						// The next transaction is absent when this one was the last of its
						// sequence, because indexBlock makes no entry after a -1 that is followed
						// by -2.
						if (sid_tid_toindex.containsKey(loc))
						{
							index = sid_tid_toindex.get(loc);
							
							
							while (db.get(index) != -2){
								item = db.get(index);
								
								if (item == -1){
									index++;
									continue;
								}
								if (items_added_seq_ext.contains(item))
								{
									index++;
									continue;
								}
								else{
									//Item not added
									
									items_added_seq_ext.add(item);

									if (!localSeqExtensions.containsKey(item))
									{
										localSeqExtensions.put(item,1L);
										items_in_memory.setLong(items_in_memory.getLong()+1);
									}
									else
										localSeqExtensions.put(item, localSeqExtensions.get(item)+1 );
									
								}
								index++;

							}

						}

						
					}
					break;
				}
				
				item = db.get(index);

				
				if (items_added_item_ext.contains(item))
				{
					index++;
					continue;
				}
				else{
					items_added_item_ext.add(item);

					if (!localItemExtensions.containsKey(item))
					{
						localItemExtensions.put(item,1L);
						// The memory counter rises only when a key is new: by two here, and by one
						// for a new sequence-extension key.
						items_in_memory.setLong(items_in_memory.getLong()+2);
					}
					else
						localItemExtensions.put(item, localItemExtensions.get(item)+1 );
					
				}

				index++;
				
			}

			
		}
		
		// Local counts are merged into the shared per-pattern maps only after all occurrences are
		// scanned, adding to the support found by earlier calls for the same pattern.
		for (Long key: localItemExtensions.keySet())
		{
			if (item_extensions.containsKey(key))
			{
				item_extensions.put(key, item_extensions.get(key)+localItemExtensions.get(key));
			}
			else
				item_extensions.put(key, localItemExtensions.get(key));
		}
		
		for (Long key: localSeqExtensions.keySet())
		{
			if (seq_extensions.containsKey(key))
			{
				seq_extensions.put(key, seq_extensions.get(key)+localSeqExtensions.get(key));
			}
			else
				seq_extensions.put(key, localSeqExtensions.get(key));
		}
		
		
	}
	

}
