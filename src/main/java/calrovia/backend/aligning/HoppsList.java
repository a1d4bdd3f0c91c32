package calrovia.backend.aligning;

import calrovia.data.InputSequence;

import java.util.List;
import java.util.ListIterator;

/**
 * A collection of the sequences from a transformed alignment score list used the aligner.
 */
public interface HoppsList extends Iterable<HoppsList.Entry>{
	
	/**
	 * Returns a new iterator for this HoppsList restricted to the specified
	 * range, counting in the given loop direction.
	 * 
	 * The iterator can be used just like any other ListIterator. Length of
	 * the sublist is dependant on the given bounds.
	 * 
	 * For use with subranges, the coveredElements methods of the iterators
	 * may be of interest, in order to know when the end of the general list
	 * is reached.
	 * 
	 * @param fro
	 * 		the starting index in the main list, inclusive
	 * @param to
	 * 		the ending index in the main list, exclusive
	 * @param forward
	 * 		the new direction for the iterator; true for forward, false
	 * 		for backwards
	 *
	 * @return
	 * 		a new iterator, restricted to the list l[fro...to)
	 * 		with the specified options
	 *
	 * @throws IndexOutOfBoundsException
	 * 		if an index is outside the main list
	 */
	Iterator getIterator(int fro, int to, boolean forward);
	
	/**
	 * Returns a new iterator over the whole list starting at index 0 (if reverse is actually false) or size - 1 (else).
	 * @param reverse If true, then the iterator loops from back to front.
	 */
	Iterator getIterator(boolean reverse);
	
	/**
	 * Returns a List of (size) new iterators over the same list splitting it into parts of same size.
	 * The size of the resulting iterator may vary.
	 * The iterators in the list start at the beginning of their loop of the
	 * whole list.
	 * 
	 * @param size
	 * 		the (positive) number of parts to divide the list in
	 * 
	 * @param reverse
	 * 		the direction in which the iterators go
	 * 
	 * @return
	 * 		a List with {@code size} elements
	 * 
	 * @throws IllegalArgumentException
	 * 		if one of the inputs doesn't make sense: size <= 0
	 */
	List<Iterator> getEquallyDistributedIterators(int size, boolean reverse);
	
	/**
	 * Returns a List of (size) new iterators over the same list in the given range
	 * dividing it into parts of same size.
	 * The size of the resulting iterator may vary. The iterators in the list start
	 * at the beginning of their loop of the iterated range.
	 * 
	 * @param size
	 * 		the (positive) number of parts to divide the list in
	 * 
	 * @param from
	 * 		the starting index in the main list, inclusive
	 *
	 * @param to
	 * 		the ending index in the main list, exclusive
	 *
	 * @param reverse
	 * 		the direction in which the iterators go
	 *
	 * @return
	 * 		a List with {@code size} elements
	 *
	 * @throws IndexOutOfBoundsException
	 * 		if an index is outside the main list
	 * @throws IllegalArgumentException
	 * 		if one of the inputs doesn't make sense: size <= 0
	 */
	List<Iterator> getEquallyDistributedIterators(
			int size, int from, int to, boolean reverse);
	
	/**
	 * Returns the number of elements this list holds.
	 */
	int size();
	
	/**
	 * Returns the n-th sequence.
	 * @param n the position of the sequence
	 * @return the n-th Sequence
	 * @throws IndexOutOfBoundsException if {@code n < 0} or {@code n >= size()}
	 */
	InputSequence getNthSequence( int n ) throws IndexOutOfBoundsException;
	
	/**
	 * Returns the length of the longest sequence in this list.
	 */
	int getMaximumSequenceLength();
	
	/**
	 * An iterator over a HoppsList instance or a subrange of it.
	 * The iterator provides basic ListIterator functionality.
	 * @see ListIterator
	 */
	interface Iterator extends ListIterator<Entry> {
	    
	    /**
		 * @return
		 * 		the number of elements already covered by the iterator; if
		 * 		looping forwards, this will be the next index, too, if
		 * 		looping backwards, it will equal size() - previousIndex()
		 */
		public int coveredElements();
		
	    /**
		 * Returns the index of the next element that will be returned in
		 * this iterations direction. If none is available, so there will
		 * be no next element, then the iterator's size is returned.
		 * 
		 * The index returned by this is NOT the actual index.
		 * 
		 * @return
		 * 		the next index for specifially this iterator, based on
		 * 		it's own offset and range, even if the iterator's
		 * 		direction has been changed after construction
		 */
		int nextIndexRelative();
		
		/**
		 * Returns the index of the previous element that will be returned
		 * in this iterations direction. If none is available, so there
		 * will be no next element, then the iterators size is returned.
		 * 
		 * The index returned by this is NOT the actual index.
		 * 
		 * @return
		 * 		the next index for specifically this iterator, based on
		 * 		it's own offset and range, even if the iterators direction
		 * 		has been changed after construction
		 */
		int previousIndexRelative();
	}
	
	/**
	 * nextDistance and previousDistance give how many trailing characters differ from the
	 * neighbouring sequence in list order. The aligner subtracts them from the length to find the
	 * shared prefix whose matrix rows it can reuse.
	 */
	public interface Entry {		
		public InputSequence sequence();
		public int getIndex();
		public short nextDistance();
		public short previousDistance();
	}

}
