package calrovia.backend;

import calrovia.data.InputSequence;

import java.util.List;

/**
 * Rows come in decreasing order of sequence index, and row i has i entries. getSimilaritiesMatrix
 * therefore yields a lower-triangular matrix.
 */
public interface MassAligner extends Task {
	/**
	 * Returns a row of the similarity matrix describing the alignment
	 * similarity between the all sequences 1..i with sequence i of
	 * the sequences given at construction: The n-th element contains the
	 * similarity between sequence n and sequence i, with the sequences in the
	 * order given at construction.
	 * @return null if all rows returned
	 */
	public short[] getNextSimilaritiesMatrixRow() throws BackendException;
	
	/**
	 * Skips the next number lines (similarity matrix rows).
	 * @param number
	 */
	public void skipRows( int number );
	
	/**
	 * Compiles the whole similarity matrix by repeatedly calling getNextSimilarityMatrixRow(). 
	 * @return The full similarity matrix
	 */
	public short[][] getSimilaritiesMatrix() throws BackendException;
	
	/**
	 * @return all sequences for which similarities will be returned, in the order
	 * used.
	 */
	public List<InputSequence> getSequences() throws BackendException;
}
