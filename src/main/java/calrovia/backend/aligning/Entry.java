package calrovia.backend.aligning;

/**
 * Just the matrix entries used in Hopps' algorithm.
 * 
 * Inside the CalroVia aligning package, these are serves as matrix entries and the whole presentation of an alignment result.
 * The latter also means that there are attributes carrying the predecessor chain (pred), accumulated lengths and match counts (matchCount, lowerLength).
 * Note that access to these attributes is only possible from within the package <code>calrovia.backend.aligning</code>.
 * If you need to access these attributes from outside this package, consider using <code>calrovia.data.Alignment</code>.
 */
public class Entry {
	
	/**
	 * @see Alignment.score
	 */
	short score;
	
	/**
	 * Relates to {@link Alignment#matchCount}.
	 */
	short matchCount;
	
	/**
	 * Relates to {@link Alignment#alignmentLength}.
	 */
	short lowerLength;
	
	/**
	 * The predecessor of the matrix cell that has been chosen to produce this score,
	 * i.e. which predecessor was responsible for this score.
	 * Thereby a 'reversed path' through the matrix is formed that can be backtraced.
	 */
	Pred predecessor;
	
	/**
	 * The score starts at Short.MIN_VALUE, so any real score compares greater than an unset cell.
	 * It has no predecessor.
	 */
	Entry() {
		this( Short.MIN_VALUE, (short) 0, (short) 0, Pred.NULL );
	}
	
	Entry( short score, short matchCount, short lowerLength, Pred predecessor ) {
		// Counts and lengths are never negative, and a missing predecessor is written as Pred.NULL
		// rather than null.
		assert matchCount >= 0 && lowerLength >= 0 && predecessor != null;
		
		this.score = score;
		this.matchCount = matchCount;
		this.lowerLength = lowerLength;
		this.predecessor = predecessor;
	}
}
