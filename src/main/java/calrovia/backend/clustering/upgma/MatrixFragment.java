package calrovia.backend.clustering.upgma;

import calrovia.backend.BackendException;

/** A MatrixFragment provides access to a subpart of a similaritiesMatrix.
 * MatrixFragments are created by
 * {@link MatrixChopper#chopMatrixIntoFragments(calrovia.backend.MassAligner, int, String)}
 * @see MatrixChopper
 */
public interface MatrixFragment {
	/**
	 * @param row Row of the matrix element, relative to this fragment.
	 * @param column Column of the matrix element, relative to this fragment.
	 * @return Element at row <code>row</code> and column <code>column</code>
	 */
	public abstract short getValueRelative(int row, int column);

	/**
	 * Marks the fragment as changed, so its bytes are written back to its file on displacement.
	 * Like the getters, this throws IllegalAccessError while the fragment is not loaded.
	 */
	public abstract void setValueRelative(short value,int row, int column);

	/**
	 * Takes whole-matrix indices. They are shifted by the fragment's top-left corner before the
	 * relative checks.
	 */
	public abstract short getValueAbsolute(int row, int column);

	public abstract void setValueAbsolute(short value,int row, int column);

	public abstract int numRows();

	public abstract int numColumns();
	/** @return Returns <code>true</code>, when the fragment is a triangular fragment.*/
	public abstract boolean isTriangular();

	public abstract boolean isLoaded();

	/**
	 * Counted from the top of the matrix, from 0 to numPartitions - 1.
	 */
	public abstract int fragmentRowIndex();

	public abstract int fragmentColumnIndex();
	
	/**@return Lowest row index of the matrix covered by this fragment.*/
	public abstract int lowestRowIndex();
	
	/**@return Highest row index of the matrix covered by this fragment.*/
	public abstract int highestRowIndex();
	
	/**@return Lowest column index of the matrix covered by this fragment.*/
	public abstract int lowestColumnIndex();
	
	/**@return Highest column index of the matrix covered by this fragment.*/
	public abstract int highestColumnIndex();
	
	/**
	 * Finds out which fragment of which
	 * block contains the point.
	 */
	public abstract Point fragmentCoordsForMatrixCoords(int row, int column);

	/**Loads the MatrixFragment into the memory slot <code>memorySlot</code>.
	 * MatrixFragments have memory slots (0 - 3) and a specific slot
	 * determines the position in memory they can be assigned to.
	 *
	 * @param memorySlot The memory slot, where the elements of this fragment should be stored.
	 * @throws BackendException Thrown, when a fragment could not be read or written back.
	 */
	public abstract void loadInto(int memorySlot) throws BackendException;

	/**
	 * Returns -1 while the fragment is not loaded.
	 */
	public abstract int getMemorySlot();
	
	/**Deletes the files, where the MatrixFragments are stored.*/
	public abstract void deleteFiles();

}
