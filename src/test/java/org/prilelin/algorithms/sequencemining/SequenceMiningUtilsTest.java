/*
 * Exercises the in-memory helpers on tiny blocks. indexBlock fills the shared sids, tids and
 * starts maps; join and count then read those maps, together with the block, to locate pattern
 * occurrences and tally their extensions. JUnit builds a fresh instance for each test, so the maps
 * start empty every time.
 */
package org.prilelin.algorithms.sequencemining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.prilelin.io.utils.LongComparableSerializable;

public class SequenceMiningUtilsTest {

	static ArrayList<Long> L(long... values) {
		ArrayList<Long> list = new ArrayList<Long>();
		for (long v : values)
			list.add(v);
		return list;
	}

	static ArrayList<Integer> I(Integer... values) {
		return new ArrayList<Integer>(Arrays.asList(values));
	}

	HashMap<Long, ArrayList<Integer>> sids = new HashMap<Long, ArrayList<Integer>>(), tids = new HashMap<Long, ArrayList<Integer>>();
	HashMap<ArrayList<Integer>, Integer> starts = new HashMap<ArrayList<Integer>, Integer>();

	@Test
	public void indexBlockRecordsTransactionStartsAndItemPositions() {
		// Transactions start at offsets 0, 3, 6 and 8. Item 9 occurs three times and gets three
		// entries, one per occurrence, even where two of them fall in one transaction.
		SequenceMiningUtils.indexBlock(L(5, 7, -1, 8, -1, -2, 9, -1, 9, 9, -1, -2), sids, tids, starts);
		HashMap<ArrayList<Integer>, Integer> expected = new HashMap<ArrayList<Integer>, Integer>();
		expected.put(I(0, 0), 0);
		expected.put(I(0, 1), 3);
		expected.put(I(1, 0), 6);
		expected.put(I(1, 1), 8);
		assertEquals(expected, starts);
		assertEquals(I(0), sids.get(8L));
		assertEquals(I(1), tids.get(8L));
		assertEquals(I(0), tids.get(7L));
		assertEquals(I(1, 1, 1), sids.get(9L));
		assertEquals(I(0, 1, 1), tids.get(9L));
	}

	ArrayList<Integer> join(ArrayList<Long> pattern, boolean wantTids) {
		ArrayList<Integer> s = new ArrayList<Integer>(), t = new ArrayList<Integer>();
		SequenceMiningUtils.join(pattern, sids, tids, s, t);
		return wantTids ? t : s;
	}

	@Test
	public void joinMatchesItemsWithinATransactionOrInLaterTransactions() {
		// The sequences are 1 2 -1; 1 -1 2 -1; 2 -1 1 -1; and 1 -1 2 -1 2 -1.
		SequenceMiningUtils.indexBlock(L(1, 2, -1, -2, 1, -1, 2, -1, -2, 2, -1, 1, -1, -2, 1, -1, 2, -1, 2, -1, -2),
				sids, tids, starts);
		assertEquals(I(0), join(L(1, 2, -1, -2), false));
		assertEquals(I(0), join(L(1, 2, -1, -2), true));
		// The last sequence matches in transactions 1 and 2, so sequence 3 appears twice; tids
		// hold the transaction of the pattern's final item.
		assertEquals(I(1, 3, 3), join(L(1, -1, 2, -1, -2), false));
		assertEquals(I(1, 1, 2), join(L(1, -1, 2, -1, -2), true));
		assertEquals(I(2), join(L(2, -1, 1, -1, -2), false));
		assertEquals(I(1), join(L(2, -1, 1, -1, -2), true));
		// An absent item gives empty results whether it stands alone, follows in a later
		// transaction or shares a transaction.
		assertEquals(I(), join(L(7, -1, -2), false));
		assertEquals(I(), join(L(1, -1, 7, -1, -2), false));
		assertEquals(I(), join(L(1, 7, -1, -2), false));
	}

	@Test
	public void countTalliesEachExtensionOncePerSequenceAndAddsUpAcrossCalls() {
		ArrayList<Long> db = L(1, -1, 2, 3, -1, 2, 3, -1, -2, 1, -1, 3, -1, -2);
		SequenceMiningUtils.indexBlock(db, sids, tids, starts);
		HashMap<ArrayList<Long>, HashMap<Long, Long>> items = new HashMap<ArrayList<Long>, HashMap<Long, Long>>(),
				seqs = new HashMap<ArrayList<Long>, HashMap<Long, Long>>();
		LongComparableSerializable inMemory = new LongComparableSerializable(0);
		// Item 1 never shares a transaction, so its item map is empty. 2 and 3 follow it in later
		// transactions, and 3 counts 2 because each sequence is tallied once, though the first
		// sequence holds 3 twice.
		SequenceMiningUtils.count(L(1, -1, -2), sids, tids, starts, db, items, seqs, inMemory);
		SequenceMiningUtils.count(L(2, -1, -2), sids, tids, starts, db, items, seqs, inMemory);
		assertEquals(new HashMap<Long, Long>(), items.get(L(1, -1, -2)));
		assertEquals(map(2, 1, 3, 2), seqs.get(L(1, -1, -2)));
		assertEquals(map(3, 1), items.get(L(2, -1, -2)));
		assertEquals(map(2, 1, 3, 1), seqs.get(L(2, -1, -2)));
		// A second count adds onto the same maps instead of resetting them, doubling each tally.
		SequenceMiningUtils.count(L(2, -1, -2), sids, tids, starts, db, items, seqs, inMemory);
		assertEquals(map(3, 2), items.get(L(2, -1, -2)));
		assertEquals(map(2, 2, 3, 2), seqs.get(L(2, -1, -2)));
	}

	static HashMap<Long, Long> map(long... keysAndCounts) {
		HashMap<Long, Long> map = new HashMap<Long, Long>();
		for (int i = 0; i < keysAndCounts.length; i += 2)
			map.put(keysAndCounts[i], keysAndCounts[i + 1]);
		return map;
	}

	@Test
	public void maxPatternsIsReachedOnceTheTallyOverAllLevelsGetsThere() {
		// The list sums to 3, so it reaches a limit of 3 but not 4, and an empty list reaches no
		// limit.
		assertTrue(SequenceMinerTask.max_patterns_reached(L(1, 2), 3));
		assertFalse(SequenceMinerTask.max_patterns_reached(L(1, 2), 4));
		assertFalse(SequenceMinerTask.max_patterns_reached(L(), 1));
	}
}
