package calrovia.backend.aligning;

/**
 * Just an indicator for one of the 4 directions to follow:
 * ABOVE - go up and use the left (slave) sequence's symbol
 * LEFT - go left and use the upper (main) sequence's symbol
 * DIAG - go diagonal, thus increasing/adding matchcount, and use both symbols
 * 
 * NULL is for the receivers that have no predecessors, e.g. the fist line of the score matrix in semi-global alignments are usually NULL, and nothing else.
 */
enum Pred{
	/**
	 * Backtracing follows predecessors until it reaches NULL, which marks the start of a path.
	 */
	NULL, ABOVE, LEFT, DIAG;
}
