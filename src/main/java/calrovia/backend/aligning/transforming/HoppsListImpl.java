package calrovia.backend.aligning.transforming;

import calrovia.backend.aligning.HoppsList;
import calrovia.data.InputSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An implementation of the HoppsList interface.
 */
final class HoppsListImpl implements HoppsList {

//================ members ===========================================================================================

	/** The actual entry-list. */
	private ArrayList<Entry> entries;
	
	/** Current maximum sequence length of the contained sequences. Sparing up further computation. */
	private int maxSeqLen = 0;

//================ constructors ======================================================================================
	
	/**
	 * Create an empty HoppsList.
	 */
	public HoppsListImpl(final int initialCapacity){
		// Entry positions in this list are the indices handed out by add().
		entries = new ArrayList<Entry>(initialCapacity);
	}

//================ methods ===========================================================================================
	
	/**
	 * Add an entry at the end.
	 * @param entry the new entry.
	 */
	void add(final EntryImpl entry){
		// The index is set before the append, so it equals the entry's final position.
		entry.setIndex(entries.size());
		// Entries are only ever appended, so a running maximum stays exact.
		this.maxSeqLen = Math.max(maxSeqLen, entry.sequence().getLength());
		entries.add(entry);
	}

	/**
	 * Create an iterator for this HoppsList.
	 * @param start 	the start of the range that should be iterated through, inclusive!
	 * @param end		the end of the range that should be iterated through, <em>exclusive!</em>
	 * @param startAtEnd	<code>true</code> if the iterator should be created at the end.
	 * @return		an iterator over the specified range
	 */
	@Override
	public Iterator getIterator(final int start, final int end, final boolean startAtEnd){
		return new HoppsListIterator(start, end, startAtEnd);
	}

	/**
	 * Analogous to <code>getIterator(int,int,boolean)</code>, but here the range is the whole range of this list.
	 * @param startAtEnd true if the returned iterator is pre-advanced all the way to its end.
	 */
	@Override
	public Iterator getIterator(final boolean startAtEnd) {
		return new HoppsListIterator(0,size(), startAtEnd);
	}
	
	@Override
	public java.util.Iterator<Entry> iterator() {
		return getIterator(0, size(), false);
	}

	/**
	 * Returns a list of iterators. Each element covers a subrange with an approximately equal number of elements
	 * within this range; the last one also covers the remainder. It can be used to dispatch the whole range to
	 * several tasks that each work on a similar amount of sequences.
	 * @param number the number of iterators in the list
	 * @param start the beginning of the range that is returned
	 * @param end the end of the range that is returned
	 * @return a list of iterators over consecutive subranges.
	 */
	@Override
	public List<calrovia.backend.aligning.HoppsList.Iterator> getEquallyDistributedIterators(
            final int number, final int start, final int end, final boolean startAtEnd) {
		assert number > 0;
		assert start >= 0;
		assert start <= end;
		final List<Iterator> iteratorArray = new ArrayList<Iterator>(number);
		// For example, 10 elements in 3 parts give partSize 3 and rest 1, so the parts are [0,3),
		// [3,6) and [6,10). With more parts than elements, partSize is 0 and every part except the
		// last is empty.
		final int partSize = (end - start) / number;
		final int rest = (end - start) % number;
		for(int i = 0; i < number; i++){
			// The whole remainder goes to the last part.
			final int add = (i == number - 1) ? rest : 0;
			iteratorArray.add(
					new HoppsListIterator(i * partSize + start, (i + 1) * partSize + add + start, startAtEnd)
			);
		}
		return iteratorArray;
	}

	/**
	 * Returns a list of iterators. Each element covers a subrange with an approximately equal number of elements.
	 * @param number the number of iterators in the list
	 * @return a list of iterators over consecutive subranges.
	 */
	@Override
	public List<calrovia.backend.aligning.HoppsList.Iterator> getEquallyDistributedIterators(
		final int number, final boolean startAtEnd) {
		return getEquallyDistributedIterators(number, 0, size(), startAtEnd);
	}
	
	/**
	 * Returns the size of the list.
	 * @return the size of the list
	 */
	@Override
	public int size(){
		return entries.size();
	}

	/**
	 * Fetches an arbitrary sequence from the list in constant time.
	 * @param n the index of the sequence in the list.
	 *          The order of the elements is as returned by the internal iterator.
	 * @return the nth sequence in the list.
	 */
	@Override
	public InputSequence getNthSequence(final int n){
		return entries.get(n).sequence();
	}
	
	/**
	 * Returns the maximum occurring length of a sequence of this HoppsList.
	 */
	@Override
	public int getMaximumSequenceLength(){
		return maxSeqLen;
	}

//================ implementation-classes  ===========================================================================

	/**
	 * An entry in the <code>HoppsListImpl</code>. For detailed explanation see description of
	 * <code>HoppsList.Entry</code>.
	 */
	final static class EntryImpl implements Entry {

	//============ members ===========================================================================================
		
		private final InputSequence sequence;
		/**
		 * As built by NaiveHoppsListGenerator, -1 marks a missing neighbour: nextDistance on the
		 * last entry, previousDistance on the first.
		 */
		private final short nextDistance;
		private final short previousDistance;
		private int index;
	
	//============ constructors ======================================================================================
		
		/**
		 * Create a new <code>Entry</code> belonging to <code>sequence</code>, whose previous and
		 * next hopping distance are given as parameters.
		 * @param sequence		the sequence of this entry
		 * @param nextDistance	the next hopping distance
		 * @param previousDistance	the previous hopping distance
		 */
		EntryImpl(final InputSequence sequence, final short nextDistance, final short previousDistance){
			this.sequence = sequence;
			this.nextDistance = nextDistance;
			this.previousDistance = previousDistance;
			// Stays -1 until the entry is added to a list.
			this.index = -1;
		}
	
		
	//============ methods ===========================================================================================
	
		/** Returns the associated sequence. */
		@Override
		public InputSequence sequence() {
			return sequence;
		}
	
		/** Returns the hopps distance to the next sequence. */
		@Override
		public short nextDistance() {
			return nextDistance;
		}
	
		/** Returns the hopps distance from the previous sequence. */
		@Override
		public short previousDistance() {
			return previousDistance;
		}
	
		/** Returns the index of this entry in its list, or -1 if it has not been added. */
		@Override
		public int getIndex(){
			return index;
		}
		
		void setIndex(final int index) {
			this.index = index;
		}
		
	}

	/**
	 * An iterator on a <code>HoppsList</code>.
	 */
	final class HoppsListIterator implements Iterator {
		
	//============ members ===========================================================================================
		
		/** The current position of the iterator. */
		private int position = 0;
		
		/** The start of the range to be iterated through. */
		private final int start;
		
		/** The end of the range to be iterated through. */
		private final int end;

	//============ constructors ======================================================================================

		/**
		 * Create an iterator over the whole HoppsList.
		 */
		public HoppsListIterator() {
			// Covers the entries present now. Entries added later are outside its range.
			this(0, entries.size(), false);
		}
		
		/**
		 * Create an iterator for a specified interval.
		 * @param start the start index of the range (inclusive)
		 * @param end	the end index of the range (exclusive)
		 * @param startAtEnd  <code>true</code> if the iterator should be pre-advanced all the way to its end.
		 * @throws	IndexOutOfBoundsException if the range gets out of the HoppsList.
		 */
		public HoppsListIterator(final int start, final int end, final boolean startAtEnd) {
			// Bounds are checked once, against the size at creation.
			if(start < 0) throw new IndexOutOfBoundsException(
				"HoppsList Iterator: Iterator cannot start below zero. " + start
			);
			if(end > entries.size()) throw new IndexOutOfBoundsException(
				"HoppsList Iterator: Cannot iterate behind size. Size: " + entries.size() + ", end: " + end
			);
			if(end < start) throw new IllegalArgumentException(
				"HoppsList Iterator cannnot have negative range: [" + start + "," + end + "]."
			);
			this.start = start;
			this.end = end;
			// Starting at end lets a caller walk the range backwards with previous().
			if (startAtEnd) position = end;
			else position = start;
		}
	
	//============ methods ===========================================================================================
	
		@Override
		public boolean hasNext() {
			// The position lies between elements, as in ListIterator: next() returns the entry at
			// position and then advances, and previous() steps back first.
			return position < end;
		}
	
		@Override
		public Entry next() {
			if(!hasNext()) throw new NoSuchElementException();
			return entries.get(position++);
		}
	
		@Override
		public boolean hasPrevious() {
			return position > start;
		}
	
		@Override
		public Entry previous() {
			if(!hasPrevious()) throw new NoSuchElementException();
			return entries.get(--position);
		}
	
		@Override
		public int nextIndex() {
			return position;
		}
	
		@Override
		public int previousIndex() {
			return position - 1;
		}
	
		@Override
		public void remove() {
			// The iterator is read-only, and the list changes only through add().
			throw new UnsupportedOperationException("Not supported.");
		}
	
		@Override
		public void set(Entry e) {
			throw new UnsupportedOperationException("Not supported.");
		}
	
		@Override
		public void add(Entry e) {
			throw new UnsupportedOperationException("Not supported.");
		}
		
		@Override
		public int coveredElements(){
			return end - start;
		}
		
		/**
		 * Additional method not from Java!
		 *
		 * Get the next index of this iterator, but relative to the start-index of this iterator.
		 * Thus you can generate valid indices, starting at 0 and going until <code>end - start</code>.
		 * @return the next index of this iterator, but relative to this iterator and its range. 
		 */
		@Override
		public int nextIndexRelative() {
			// For example, with start 6 and position 8 this returns 2.
			return position - start;
		}
	
		/**
		 * Additional method not from Java!
		 *
		 * Get the previous index of this iterator, but relative to the start-index of this iterator.
		 * Thus you can generate valid indices, starting at 0 and going until <code>end - start</code>.
		 * @return the previous index of this iterator, but relative to this iterator and its range.
		 */
		@Override
		public int previousIndexRelative() {
			// This is -1 before the first next() of a forward iterator.
			return position - 1 - start;
		}
	}
}
