package calrovia.backend.aligning;

import calrovia.backend.PairAligner;
import calrovia.data.Alignment;
import calrovia.data.AlignmentImpl;
import calrovia.data.AlignmentScore;
import calrovia.data.Sequence;

/**
 * Semi-global aligner that maximises the score. Rows index the shorter sequence b and columns the
 * longer sequence a, so gaps before and after b along a cost nothing.
 */
public class SemiGlobalPairAligner implements PairAligner {

//================ members ===========================================================================================

	/** Scoring scheme that defines the alignment behaviour. */
	private final AlignmentScore score;
	
	/**
	 * First row and column to recompute in align(). Rows below fromRow are recomputed only from
	 * fromCol on, and the entries to the left are kept from the previous run. The minimum of 1
	 * keeps row 0 and column 0 as getInitialMatrix filled them.
	 */
	private int fromRow = 1, fromCol = 1;
	
	/**
	 * Mutable state shared by every call on this instance, so calls on one instance must not
	 * overlap. Its shape is [shorter length + 1][longer length + 1].
	 */
	private Entry[][] matrix;
	
//================ construction ======================================================================================

	/**
	 * Returns a new <code>SemiGlobalPairAligner</code>, aligning <code>Sequence</code>s agains each other using
	 * a semi-global alignment. <code>score</code> is the specified scoring scheme.
	 * No null-pointers are allowed.
	 */
	public SemiGlobalPairAligner(AlignmentScore score){
		assert score != null;
		this.score = score;
	}
	
	/**
	 * Setup the pair aligner. Use the matrix specified as input; if it is null, the current matrix is kept.
	 * <p/>
	 * This allows to use the result from previous alignment runs: rows before <code>fromRow</code> are only
	 * recomputed from column <code>fromCol</code> on, all other rows completely. Values below 1 are raised to 1.
	 */
	public void setup(final int fromRow, final int fromCol, final Entry[][] matrix){
		this.fromRow = fromRow < 1 ? 1 : fromRow;
		this.fromCol = fromCol < 1 ? 1 : fromCol;
		this.matrix	 = matrix == null ? this.matrix : matrix;
	}
	
	/**
	 * Returns the initial alignment matrix that contains the scores for starting semi global alignments.
	 * Thus the left-most column and top-most row is filled according to the scoring scheme used.
	 * @param m 	length of sequence A
	 * @param n		length of sequence B
	 */
	public Entry[][] getInitialMatrix(final int m, final int n){
		assert m >= n;
		// There are n + 1 rows for the shorter sequence and m + 1 columns for the longer one. Row
		// 0 and column 0 are the borders.
		final Entry[][] result = new Entry[n + 1][m + 1];
		
		// reference element
		result[0][0] = new Entry((short) 0, (short) 0, (short) 0, Pred.NULL);
		
		// initialize top row with LEFT
		final Entry rowZero = new Entry((short) 0, (short) 0, (short) 0, Pred.LEFT);
		// Every top-row cell shares one zero-score Entry. align never writes row 0, so it is never
		// changed. Because of the zero scores, b may start at any column of a without cost.
		for(int i = 1; i < m + 1; i++) result[0][i] = rowZero;
		
		// initialize left column with ABOVE
		for(int i = 1; i < n + 1; i++) result[i][0] = new Entry(
				(short) (i * score.getInsertionCost() + score.getInsertionStartCost()),
				(short) 0, (short) (i), Pred.ABOVE
			);
		
		// initialize the rest of the matrix
		for(int i = 1; i < n + 1; i++)
			for(int j = 1; j < m + 1; j++)
				result[i][j] = new Entry();
		
		return result;
	}
	
	/**
	 * Aligns each prefix of <code>a</code> and <code>b</code> using the parameters from the construction-call.
	 * No null-pointers are allowed. The alignment score (right most col and bottom most row) provides each optimal 
	 * alignment of each <code>a</code>'s prefix to <code>b</code>'s prefix and vise versa. 
	 * @param a		the first sequence, which must not be shorter than the second sequence
	 * @param b		the second sequence, which must not be longer than the first sequence
	 */
	private void align(final String a, final String b){
		assert matrix != null && a != null && b != null && a.length() >= b.length();
		
		for(int i = 1; i <= b.length(); i++){
		
			// (1) Use our knowledge about reusing anything we have and reuse as possible; the last
			//     row has free LEFT moves, so it is always recomputed.
			// (2) Only compute until the seq-wise last base.
			for(int j = (i < fromRow && i < b.length()) ? fromCol : 1; j <= a.length(); j++){
				final Entry cur = matrix[i][j];
				
				// 1. greedy ABOVE move
				cur.predecessor = Pred.ABOVE;
				cur.matchCount  = matrix[i - 1][j].matchCount;
				cur.lowerLength = (short) (matrix[i - 1][j].lowerLength + 1);
				cur.score       = (short) (matrix[i - 1][j].score + this.score.getInsertionCost());
				// Affine gaps: the start cost is added only when the gap is opened, not while an
				// ABOVE run continues.
				if (matrix[i - 1][j].predecessor != Pred.ABOVE)
					cur.score	+= this.score.getInsertionStartCost();
				
				// 2. check if there's a better LEFT move
				short left = matrix[i][j - 1].score,
					  lowerLeft = matrix[i][j - 1].lowerLength;
					  
					  // LEFT moves in the last row are free of deletion costs
				if(i < b.length()){
					// Only rows before the last pay for LEFT moves. In the last row the score and
					// lowerLength are copied unchanged, so trailing columns of a are free and do
					// not enlarge the similarity denominator.
					left 		    += this.score.getDeletionCost();
					lowerLeft		+= 1;
					if(matrix[i][j - 1].predecessor != Pred.LEFT)
						left        += this.score.getDeletionStartCost();
				}
				// Because the comparison is strict, ties keep the earlier choice: ABOVE beats
				// LEFT, and both beat DIAG on equal scores.
				if (left > cur.score) {
					cur.predecessor = Pred.LEFT;
					cur.matchCount  = matrix[i][j - 1].matchCount;
					cur.lowerLength = lowerLeft;
					cur.score       = left;
				}
				
				// 3. check if there's a better DIAG move
				final short
					al = (short) (matrix[i - 1][j - 1].score + this.score.getMatchCost(a.charAt(j - 1), b.charAt(i - 1)));
				if(al > cur.score){
					cur.predecessor = Pred.DIAG;
					// Only identical characters raise matchCount. A mismatching DIAG still adds 1
					// to lowerLength.
					cur.matchCount  = (short) (matrix[i - 1][j - 1].matchCount + (a.charAt(j - 1) == b.charAt(i - 1) ? 1 : 0));
					cur.lowerLength = (short) (matrix[i - 1][j - 1].lowerLength + 1);
					cur.score       = al;
				}
			}
		}
	}
	
	/**
	 * Backtracks a path through the matrix and returns the two aligned strings.
	 * <code>upper</code> is the longer string and is accessed by <code>col</code>; <code>lower</code> is
	 * accessed by <code>row</code>.
	 */
	private String[] backtrack(final String upper, final String lower, int row, int col){
		assert matrix != null && matrix[0] != null && row >= 0 && col >= 0;
		final StringBuffer
			upperAligned = new StringBuffer(matrix.length + matrix[0].length),
			lowerAligned = new StringBuffer(matrix.length + matrix[0].length);
		// Only matrix[0][0] holds NULL. The walk reaches it along row 0 (LEFT) or column 0
		// (ABOVE), so an unaligned leading part of a appears opposite '-'.
		for(Entry cur = matrix[row][col]; cur.predecessor != Pred.NULL; cur = matrix[row][col])
			switch(cur.predecessor){
			case ABOVE:
				upperAligned.append('-');
				lowerAligned.append(lower.charAt(row - 1));
				row--;
				break;
			case LEFT:
				upperAligned.append(upper.charAt(col - 1));
				lowerAligned.append('-');
				col--;
				break;
			case DIAG:
				upperAligned.append(upper.charAt(col - 1));
				lowerAligned.append(lower.charAt(row - 1));
				row--;
				col--;
				break;
			default:
				break;
			}
		// Characters were appended from the end backwards, so both strings are reversed.
		return new String[]{upperAligned.reverse().toString(), lowerAligned.reverse().toString()};
	}
	
	/**
	 * Backtracks the given <code>Entry</code>-matrix to create the resulting <code>Alignment</code>.
	 * The sequences have to be given as <code>a.length() >= b.length()</code>.
	 */
	Alignment bundle(final Sequence a, final Sequence b){
		assert matrix != null && matrix[0] != null && fromRow >= 0 && fromCol >= 0;
		assert a != null && b != null;
		assert a.getLength() >= b.getLength(); // sanity check for right order
		
		align(a.getString(), b.getString());
		
		final String[] aligned = backtrack(a.getString(), b.getString(), b.getLength(), a.getLength());
		final Entry res = matrix[b.getLength()][a.getLength()];
		// Similarity in hundredths of a percent. For example, 45 matches over lowerLength 50 give
		// 45 * 10000 / 50 = 9000.
		final short s = (short) (res.matchCount * 10000 / res.lowerLength);
		return new AlignmentImpl(a, b, aligned[0], aligned[1], res.score, s);
	}
	
	/**
	 * Reuses the current alignment matrix and re-aligns the two given sequences.
	 * Before the first alignment <code>setup()</code> must be called!
	 * Using this method is practical if sequences change only locally, e.g. at their tails,
	 * as only part of the matrix is recomputed.
	 * Note that the first sequence must be at least as long as the second one.
	 */
	short getSimReuse(final Sequence a, final Sequence b){
		assert matrix != null && matrix[0] != null && fromRow >= 0 && fromCol >= 0;
		assert a != null && b != null;
		assert a.getLength() >= b.getLength(); // sanity check for right order
		
		align(a.getString(), b.getString());
		
		final Entry res = matrix[b.getLength()][a.getLength()];
		// This has the same scale as bundle(). Only the cells in the reuse window were recomputed.
		return (short) (res.matchCount * 10000 / res.lowerLength);
	}
	
	/**
	 * Recomputes the internal alignment matrix from scratch.
	 * Resets <code>fromRow</code> and <code>fromCol</code> to 1.
	 * No null-pointers allowed. The sequences will be swapped internally if necessary.
	 * @param a	the first sequence
	 * @param b the second sequence
	 */
	private void freshAlign(Sequence a, Sequence b){
		assert a != null && b != null;
		// The longer sequence must index the columns, as getInitialMatrix and align require.
		if(a.getLength() < b.getLength()){ // this way we can't make mistakes
			final Sequence c = a;
			a = b;
			b = c;
		}
		// A fresh matrix plus fromRow = fromCol = 1 makes align compute every cell.
		setup(1,  1, getInitialMatrix(a.getLength(), b.getLength()));
		align(a.getString(), b.getString());
	}
	
	/**
	 * Returns the score from the alignment of two Sequences.
	 * @param	a the first sequence
	 * @param	b the second sequence
     */
	@Override
	public short getAlignmentScore(final Sequence a, final Sequence b){
		freshAlign(a, b);
		// freshAlign swapped only its own parameters, so the shorter sequence must index the row
		// here.
		if(a.getLength() < b.getLength())
			return matrix[a.getLength()][b.getLength()].score;
		return matrix[b.getLength()][a.getLength()].score;
	}
	
	/**
     * Calculates a ratio of length of the matching sequence in the alignment and its length with gaps.
	 * @param	a the first sequence
	 * @param	b the second sequence
	 * @return	a value [0, 10 000]
	 */
	@Override
	public short getAlignmentSimilarity(final Sequence a, final Sequence b){
		freshAlign(a, b);
		final Entry res;
		if(a.getLength() < b.getLength()) res = matrix[a.getLength()][b.getLength()];
        else res = matrix[b.getLength()][a.getLength()];
		// Same scale as bundle(): 0 to 10000.
		return (short) (res.matchCount * 10000 / res.lowerLength);
	}
	
    /**
     * Returns the score and the alignment from two Sequences.
     * @param	a Sequence
     * @param	b Sequence
     * Calculates a ratio of length of the matching sequence in the alignment and its length in total.
     */
	@Override
	public Alignment getAlignment(Sequence a, Sequence b){
		assert a != null && b != null;
		if(a.getLength() < b.getLength()){ // this way we can't make mistakes
			final Sequence c = a;
			a = b;
			b = c;
		}
		setup(1,  1, getInitialMatrix(a.getLength(), b.getLength()));
		return bundle(a, b);
	}
	
}
