package calrovia.backend.clustering.upgma;

import calrovia.backend.BackendException;
import calrovia.backend.Clusterer;
import calrovia.backend.MassAligner;
import calrovia.backend.Task;
import calrovia.backend.TaskListener;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.MutableCluster;
import calrovia.data.MutableSampleRun;
import calrovia.data.UPGMAParameters;
import calrovia.data.UPGMAParametersImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements hierarchical clustering with out-of-core processing.
 * 
 * This Clusterer implements UPGMA that operates on external storage and does
 * not attempt to load the whole similarity matrix into the memory.
 */
public class DiskClusterer implements Task, Clusterer {
	/**
	 * Copy-on-write allows listeners to be added or removed while events are being reported.
	 */
	private final CopyOnWriteArrayList<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

	/**
	 * Updates similarity value for any merged sequence.
	 */
	private final SimilarityUpdater similarityUpdater;

	private ClusteringForest forest;
	private int[] clusterSize;
	/**
	 * Contains the MatrixFragment in the order that they should be processed in.
	 * First all diagonal elements are in this list, then each element in the
	 * lower left corner. Each MatrixFragment therefore will appear exactly once
	 * in this list.
	 */
	private List<MatrixFragment> walkthrough;

	/**
	 * Contains all the merges that happened in triangular MatrixFragments.
	 */
	private MergeList triangleMerges;
	/**
	 * Contains for every MatrixFragment below the diagonal an Iterator over the
	 * part of triangleMerges that still must be applied to that fragment. Row
	 * i holds i entries, one for each fragment left of the diagonal.
	 * 
	 * @see #triangleMerges
	 */
	private MergeList.Iterator[][] triangleMergesIterators;
	/**
	 * Keeps track of which similarities occur in the matrix and how often. Is
	 * used to compute the maximal similarity value.
	 */
	private OccurrenceCounter occurrences;
	/**
	 * How many partitions the the matrix should be split in.
	 */
	private final int partitions;
	/**
	 * A 2D array of MatrixFragments. The MatrixFragments are also accessible
	 * via a one-dimensional list, namely <code>walkthrough</code>, which is
	 * better suited to serve as a sequential flow of all the fragments, whereas
	 * <code>fragments</code> makes use of their 2-dimensional character.
	 * 
	 * @see #walkthrough
	 */
	private MatrixFragment[][] fragments;
	/**
	 * The upper bound for the similarity values. They must be within [0,
	 * upperBound] after {@link #init()} is called. A similarity value of
	 * upperBound means two sequences are as similar as possible, a value of 0
	 * means that they are as different as possible.
	 */
	private short upperBound;
	/**
	 * Path of the folder where the MatrixFragment files are stored.
	 */
	private final String folder;
	private MassAligner aligner;

	/**
	 * Constructs an out-of-core hierarchical clustering for the given
	 * <code>aligner</code>.
	 * 
	 * @param aligner
	 *            The data for this hierarchical clustering.
	 * @param similarityUpdater
	 *            The similarity measure to use.
	 * @param folderArg
	 *            The path of a folder that any output files should be stored
	 *            in. The files are deleted at the end of the clustering.
	 * @param upperBound
	 *            High similarity values will be close to this. All similarity
	 *            values will be within [0, upperBound] after the
	 *            initialization of the clustering.
	 * @throws BackendException
	 *             If there is not enough free memory.
	 */
	public DiskClusterer(MassAligner aligner, SimilarityUpdater similarityUpdater,
			String folderArg, short upperBound) throws BackendException {
		this.upperBound = upperBound;
		this.similarityUpdater = similarityUpdater;

		triangleMerges = new MergeList();
		occurrences = new OccurrenceCounter();
		partitions = computeNumberOfPartitions(aligner.getSequences().size());
		this.aligner = aligner;
		folder = folderArg;
	}

	/**
	 * Determines how many partitions the whole upgma matrix should be split in.
	 * This is done by estimating how much memory will be needed to perform the
	 * clustering and how much memory is currently available.
	 * 
	 * @param numSeqs
	 *            The number of sequences that are to be clustered.
	 * @return How many partitions should be used.
	 * @throws BackendException
	 *             If the estimated memory consumption exceeds the free memory.
	 */
	private int computeNumberOfPartitions(long numSeqs) throws BackendException {
		Runtime r = Runtime.getRuntime();
		// Collect garbage first so freeMemory reflects reachable data only. Heap not yet allocated
		// up to maxMemory also counts as free.
		r.gc();
		long maxMemory = r.maxMemory();
		long allocatedMemory = r.totalMemory();
		long freeMemory = r.freeMemory() + (maxMemory - allocatedMemory);

		int partitions = 2;
		// Estimate: per-sequence overhead, the iterator array and one fragment's values.
		long needed = numSeqs * 100L + 400L + partitions * partitions * 16
				+ numSeqs * (numSeqs * 20L / (partitions * partitions));
		long oldNeeded;
		// Adds partitions until the estimate fits in free memory. Each added partition makes a
		// fragment smaller, so the estimate only shrinks. The loop also stops once the estimate
		// exceeds twice the previous one.
		do {
			oldNeeded = needed;

			needed = numSeqs * 100L + 400L + partitions * partitions * 16
					+ numSeqs * (numSeqs * 20L / (partitions * partitions));

			System.out.println("\tTrying to use " + partitions + " partitions.");
			System.out.println("\tI expect " + needed + " bytes of memory"
					+ " consumption for that, free memory is " + freeMemory);
			partitions++;
		} while (needed > freeMemory && needed <= 2 * oldNeeded);

		// The count was raised once more after the last estimate.
		partitions--;
		System.out.println("DiskClusterer is using " + partitions + " partitions.");

		if (needed > freeMemory) {
			throw new BackendException("You don't have enough memory. Buy more RAM!");
		}

		return partitions;
	}

	/**
	 * Performs average linkage on the sequences stored in
	 * {@code sampleRun.getSequences}.
	 * 
	 * The result is stored in {@code sampleRun}.
	 * 
	 * @param sampleRun
	 *            A SampleRun specifying the sequences to cluster and intended
	 *            to store the result.
	 */
	@Override
	public void cluster(MutableSampleRun sampleRun) throws BackendException {
		// A forest from an earlier run is published first. The run below then replaces it with a
		// fresh result.
		if (forest != null) {
			sampleRun.setClusters(forest.getClusters(sampleRun));
		}

		for (TaskListener l : listeners) {
			l.reportEvent("Chopping matrix into fragments...");
		}
		// Fragments must exist before init(), which scales and counts their values.
		fragments = MatrixChopper.chopMatrixIntoFragments(aligner, partitions, folder);
		init();

		for (TaskListener l : listeners) {
			l.reportEvent("Chopping matrix into fragments...");
		}
		forest = new ClusteringForest(aligner.getSequences());
		int length = aligner.getSequences().size();
		// The threshold is given on a 0..10000 scale and rescaled like the matrix values. Example:
		// 9500 with upperBound 1000 gives 9500 * 1000 / 10000 = 950. The product is computed in
		// int, so it does not overflow short.
		short oldThreshold = ((UPGMAParameters) sampleRun.getClusteringParameters()).getThreshold();
		sampleRun.setClusteringParameters(new UPGMAParametersImpl(
				(short) (oldThreshold * upperBound / 10000)));

		// clusterSize is indexed by matrix row. After a merge the row index holds the combined
		// size and the column index holds 0.
		clusterSize = new int[length];
		int count = 0;
		for (InputSequence sequence : aligner.getSequences()) {
			clusterSize[count] = sequence.getCount();
			count++;
		}
		/*
		 * Take the maximal similarity value and merge every pair of clusters
		 * that has it. Repeat until all elements are in one tree.
		 */
		while (true) {
			// If there is only one tree we have one cluster and finished.
			if (forest.isOneTree()) {
				break;
			}
			int row;
			int column;
			// Only the largest similarity still present is merged in this round. Deleted cells
			// (-1) are counted under key -10, so they never become the maximum while real values
			// remain.
			short currentSimilarity = occurrences.getMaximalSimilarity();

			/*
			 * Walk through all fragments and merge the pairs with the maximal
			 * similarity value.
			 */
			while (true) {
				for (MatrixFragment fragment : walkthrough) {
					MatrixFragment triangleAbove = fragments[fragment.fragmentColumnIndex()][fragment
							.fragmentColumnIndex()];
					assert triangleAbove.isTriangular();
					MatrixFragment triangleRightOf = fragments[fragment.fragmentRowIndex()][fragment
							.fragmentRowIndex()];
					assert triangleRightOf.isTriangular();
					// Pending triangle merges are applied before scanning, so the fragment's
					// values are current.
					fragment.loadInto(0);

					queuedApplyTriangleMerges(fragment);
					/*
					 * Merges found in this rectangular fragment. They are
					 * applied to the other fragments of their rows and columns
					 * once the fragment has been scanned.
					 */
					MergeList toMerge = null;
					/*
					 * row and column are absolute matrix coordinates.
					 */
					for (row = fragment.lowestRowIndex(); row <= fragment.highestRowIndex(); row++) {
						for (column = fragment.lowestColumnIndex(); column <= (fragment
								.isTriangular() ? row - 1 : fragment.highestColumnIndex()); column++) {
							if (currentSimilarity == fragment.getValueAbsolute(row, column)) {
								// The Merge keeps the sizes from before the merge, because the
								// size-weighted update needs both old sizes.
								Merge merge = new Merge(row, column, clusterSize[row],
										clusterSize[column]);
								forest.mergeClusters(row, column, currentSimilarity);
								messagestep(length - forest.size(), length - 1);

								// Once one tree remains, sizes and matrix are no longer needed, so
								// the updates below are skipped.
								if (forest.isOneTree()) {
									break;
								}

								clusterSize[row] = clusterSize[row] + clusterSize[column];
								clusterSize[column] = 0;
								if (fragment.isTriangular()) {
									// Recorded so that every rectangular fragment can replay it
									// later through its own iterator.
									triangleMerges.append(merge);

									immediateApplyInTriangle(fragment, merge);
								} else {
									// The two diagonal triangles sharing this fragment's row and
									// column must be resident alongside it. They use different
									// load slots (2 and 3) from the fragment (0).
									triangleAbove.loadInto(2);
									triangleRightOf.loadInto(3);
									// Loading the triangles may have displaced the fragment, so it
									// is reloaded if needed.
									if (!fragment.isLoaded())
										fragment.loadInto(0);
									assert fragment.isLoaded();
									assert triangleAbove.isLoaded();
									assert triangleRightOf.isLoaded();
									if (toMerge == null) {
										toMerge = new MergeList();
									}
									toMerge.append(merge);
									immediateApplyInRectangle(fragment, triangleAbove,
											triangleRightOf, merge);
								}
							}
						}
						if (forest.isOneTree()) {
							break;
						}
					}

					if (toMerge != null) {
						// Other fragments in the affected rows and columns are updated once per
						// scanned fragment, not once per merge. This keeps the number of fragment
						// loads low.
						queuedApplyMergesInRowAndColumn(fragment, toMerge);
					}

					if (forest.isOneTree()
							|| occurrences.getNumberOfOccurrences(currentSimilarity) == 0) {
						break;
					}
				}
				/*
				 * Walk through the fragments again as long as the current
				 * similarity value still occurs.
				 */
				if (forest.isOneTree() || occurrences.getNumberOfOccurrences(currentSimilarity) <= 0) {
					break;
				}
			}

			messagestep(length - forest.size(), length - 1);

			if (forest.isOneTree()) {
				break;
			}

			assert occurrences.getNumberOfOccurrences(currentSimilarity) == 0;
		}// end while (true)

		List<MutableCluster> clusters = forest.getClusters(sampleRun);
		assert (new HashSet<MutableCluster>(clusters)).size() == clusters.size();
		sampleRun.setClusters(clusters);

		fragments[0][0].deleteFiles();

		// Release the references that are no longer needed.
		fragments = null;
		aligner = null;
		clusterSize = null;
		triangleMergesIterators = null;
		triangleMerges = null;
		walkthrough = null;
		occurrences = null;
	}

	/**
	 * Scales all similarity values of the fragments to [0, upperBound], puts
	 * them in occurrences and sets up triangleMergesIterators and walkthrough.
	 * 
	 * @throws BackendException
	 */
	private void init() throws BackendException {
		/*
		 * Put all the values in all the fragments into the OccurrenceCounter.
		 * Every fragment is loaded only once.
		 */
		for (int row = 0; row < partitions; row++) {
			for (int column = 0; column <= row; column++) {
				MatrixFragment fragment = fragments[row][column];
				fragment.loadInto(0);
				for (int fragRow = fragment.lowestRowIndex(); fragRow <= fragment
						.highestRowIndex(); fragRow++) {
					int lastColumn;
					if (fragment.isTriangular())
						lastColumn = fragRow - 1;
					else
						lastColumn = fragment.highestColumnIndex();

					for (int fragColumn = fragment.lowestColumnIndex(); fragColumn <= lastColumn; fragColumn++) {
						// Rescales input values from 0..10000 to 0..upperBound, rounding down.
						// Example: 9876 with upperBound 100 gives 98. Each value is counted once
						// here, because every fragment is visited once.
						short value = (short) Math.floor(fragment.getValueAbsolute(fragRow,
								fragColumn) * upperBound / 10000.0);
						assert 0 <= value && value <= upperBound;
						occurrences.insertOccurrence(value);
						fragment.setValueAbsolute(value, fragRow, fragColumn);
					}
				}
			}
		}

		// Row i gets i iterators, one per fragment left of the diagonal. They are created while
		// triangleMerges is still empty, so each one later sees every triangle merge.
		triangleMergesIterators = new MergeList.Iterator[partitions][];
		for (int rowIndex = 0; rowIndex < partitions; rowIndex++) {
			triangleMergesIterators[rowIndex] = new MergeList.Iterator[rowIndex];
			for (int colIndex = 0; colIndex < rowIndex; colIndex++)
				triangleMergesIterators[rowIndex][colIndex] = triangleMerges.iterator();
		}

		/*
		 * Determine walkthrough.
		 */
		List<MatrixFragment> walkthrough = new LinkedList<MatrixFragment>();
		/*
		 * Add all diagonal elements.
		 */
		for (int i = 0; i < partitions; i++) {
			walkthrough.add(fragments[i][i]);
		}
		/*
		 * Add all elements in the lower left triangle.
		 */
		for (int i = 1; i < partitions; i++) {
			for (int j = 0; j < i; j++) {
				walkthrough.add(fragments[i][j]);
			}
		}
		// Diagonal fragments come first, so merges inside triangles are found and queued before
		// the rectangles consume them.
		this.walkthrough = Collections.unmodifiableList(walkthrough);
		assert walkthroughContainsAllFragments();
	}

	private boolean walkthroughContainsAllFragments() {
		for (MatrixFragment[] row : fragments) {
			assert walkthrough.containsAll(Arrays.asList(row));
		}
		return true;
	}

	/**
	 * Applies all merges from {@link #triangleMerges} that {@code fragment}
	 * has not seen yet. Afterwards {@code fragment}'s iterator into
	 * {@link #triangleMerges} points to the end. Triangular fragments are left
	 * untouched.
	 * 
	 * @param fragment
	 *            The MatrixFragment where this method is applied to.
	 */
	private void queuedApplyTriangleMerges(MatrixFragment fragment) throws BackendException {
		if (fragment.isTriangular()) {
			return;
		}

		MergeList.Iterator mergesIterator = triangleMergesIterators[fragment.fragmentRowIndex()][fragment
				.fragmentColumnIndex()];

		// Each fragment replays only the triangle merges appended since its last visit. The
		// iterator stays positioned after the last applied merge.
		while (mergesIterator.hasNext()) {
			Merge merge = mergesIterator.next();
			assert fragment.fragmentCoordsForMatrixCoords(merge.row, merge.column).row == fragment
					.fragmentCoordsForMatrixCoords(merge.row, merge.column).column;

			int realToMergeRow = merge.row;
			int realToMergeColumn = merge.column;
			int fragFromRow = fragment.lowestRowIndex();
			int fragToRow = fragment.highestRowIndex();
			int fragFromColumn = fragment.lowestColumnIndex();
			int fragToColumn = fragment.highestColumnIndex();

			if (fragFromRow <= realToMergeRow && realToMergeRow <= fragToRow) {
				for (int currentColumn = fragFromColumn; currentColumn <= fragToColumn; currentColumn++) {
					short simRowValue = fragment.getValueAbsolute(realToMergeRow, currentColumn);
					short simColumnValue = fragment.getValueAbsolute(realToMergeColumn,
							currentColumn);

					// The old value's count is replaced by the new one, keeping occurrences equal
					// to the multiset of live cells.
					occurrences.removeOccurrence(simRowValue);
					short newSimRowValue = similarityUpdater.computeMergedSimilarity(
							simRowValue, merge.sizeRow, simColumnValue, merge.sizeColumn);
					occurrences.insertOccurrence(newSimRowValue);
					fragment.setValueAbsolute(newSimRowValue, realToMergeRow, currentColumn);
				}
			}

			if (fragFromColumn <= realToMergeRow && realToMergeRow <= fragToColumn) {
				for (int currentRow = fragFromRow; currentRow <= fragToRow; currentRow++) {
					short simRowValue = fragment.getValueAbsolute(currentRow, realToMergeRow);
					short simColumnValue = fragment.getValueAbsolute(currentRow, realToMergeColumn);

					occurrences.removeOccurrence(simRowValue);
					short newSimRowValue = similarityUpdater.computeMergedSimilarity(
							simRowValue, merge.sizeRow, simColumnValue, merge.sizeColumn);
					occurrences.insertOccurrence(newSimRowValue);
					fragment.setValueAbsolute(newSimRowValue, currentRow, realToMergeRow);
				}
			}

			if (fragFromRow <= realToMergeColumn && realToMergeColumn <= fragToRow) {
				for (int currentColumn = fragFromColumn; currentColumn <= fragToColumn; currentColumn++) {
					short simColumnValue = fragment.getValueAbsolute(realToMergeColumn,
							currentColumn);

					occurrences.removeOccurrence(simColumnValue);
					// -1 marks a cell of a cluster that has been absorbed. Its count moves under
					// the deleted key.
					fragment.setValueAbsolute((short) -1,
							realToMergeColumn, currentColumn);
				}
			}

			if (fragFromColumn <= realToMergeColumn && realToMergeColumn <= fragToColumn) {
				for (int currentRow = fragFromRow; currentRow <= fragToRow; currentRow++) {
					short simColumnValue = fragment.getValueAbsolute(currentRow, realToMergeColumn);

					occurrences.removeOccurrence(simColumnValue);
					fragment.setValueAbsolute((short) -1,
							currentRow, realToMergeColumn);
				}
			}
		}
	}

	/**
	 * Applies a merge to the loaded triangular fragment it happened in: the
	 * row of the merge is updated and the column of the merge is marked as
	 * deleted.
	 * 
	 * @param triangle
	 *            The loaded triangular fragment containing the merge.
	 * @param merge
	 *            The merge to apply.
	 */
	private void immediateApplyInTriangle(MatrixFragment triangle, Merge merge) {
		assert triangle.isTriangular();
		assert new Point(triangle.fragmentRowIndex(), triangle.fragmentColumnIndex()).equals(triangle
				.fragmentCoordsForMatrixCoords(merge.row, merge.column));
		assert triangle.isLoaded();

		for (int col = triangle.lowestColumnIndex(); col <= triangle.highestColumnIndex(); col++) {
			// The cell between the two merged clusters is skipped. It is removed by the deletion
			// loop below.
			if (col == merge.row || col == merge.column)
				continue;
			// Only the lower triangle is stored, so indexes are ordered as (max, min).
			short rowValue = triangle.getValueAbsolute(Math.max(col, merge.row),
					Math.min(col, merge.row));
			short colValue = triangle.getValueAbsolute(Math.max(col, merge.column),
					Math.min(col, merge.column));

			occurrences.removeOccurrence(rowValue);
			short newRowValue = similarityUpdater.computeMergedSimilarity(rowValue,
					merge.sizeRow, colValue, merge.sizeColumn);
			occurrences.insertOccurrence(newRowValue);
			triangle.setValueAbsolute(newRowValue, Math.max(col, merge.row), Math.min(col,
					merge.row));
		}
		// Every cell in the absorbed column's row and column is marked deleted, including the cell
		// of the merged pair itself.
		for (int col = triangle.lowestColumnIndex(); col <= triangle.highestColumnIndex(); col++) {
			if (col == merge.column)
				continue;
			short colValue = triangle.getValueAbsolute(Math.max(col, merge.column),
					Math.min(col, merge.column));

			occurrences.removeOccurrence(colValue);
			triangle.setValueAbsolute((short) -1,
					Math.max(col, merge.column), Math.min(col, merge.column));
		}
	}

	/**
	 * Applies a merge found in a rectangular fragment to that fragment and to
	 * the two diagonal triangles sharing its column and its row.
	 * 
	 * @param fragment
	 *            The loaded rectangular fragment containing the merge.
	 * @param triangleAbove
	 *            The loaded triangle at
	 *            fragments[columnFragment][columnFragment].
	 * @param triangleRightOf
	 *            The loaded triangle at fragments[rowFragment][rowFragment].
	 * @param merge
	 *            The merge to apply.
	 */
	private void immediateApplyInRectangle(MatrixFragment fragment, MatrixFragment triangleAbove,
			MatrixFragment triangleRightOf, Merge merge) {
		assert triangleAbove.isTriangular();
		assert triangleRightOf.isTriangular();
		assert triangleAbove.fragmentColumnIndex() == fragment.fragmentColumnIndex();
		assert triangleRightOf.fragmentRowIndex() == fragment.fragmentRowIndex();
		assert !fragment.isTriangular();
		assert fragment.isLoaded();
		assert triangleAbove.isLoaded();
		assert triangleRightOf.isLoaded();

		int fragFromRow = fragment.lowestRowIndex();
		int fragToRow = fragment.highestRowIndex();
		int fragFromColumn = fragment.lowestColumnIndex();
		int fragToColumn = fragment.highestColumnIndex();

		// The merged row lies in this rectangle. The absorbed cluster's values for the same
		// columns lie in the triangle above.
		for (int col = fragFromColumn; col <= fragToColumn; col++) {
			if (col == merge.row || col == merge.column)
				continue;
			short simRowValue, simColumnValue, newSimRowValue;

			simRowValue = fragment.getValueAbsolute(merge.row, col);
			simColumnValue = triangleAbove.getValueAbsolute(Math.max(merge.column, col),
					Math.min(merge.column, col));

			occurrences.removeOccurrence(simRowValue);
			newSimRowValue = similarityUpdater.computeMergedSimilarity(simRowValue,
					merge.sizeRow, simColumnValue, merge.sizeColumn);
			occurrences.insertOccurrence(newSimRowValue);
			fragment.setValueAbsolute(newSimRowValue, merge.row, col);
		}
		// The row's cells inside its own diagonal triangle are updated using the column values
		// from this rectangle.
		for (int col = triangleRightOf.lowestColumnIndex(); col <= triangleRightOf
				.highestColumnIndex(); col++) {
			if (col == merge.row)
				continue;
			short rowValue;
			short colValue;
			short newRowValue;

			rowValue = triangleRightOf.getValueAbsolute(Math.max(col, merge.row), Math.min(col,
					merge.row));
			colValue = fragment.getValueAbsolute(col, merge.column);

			newRowValue = similarityUpdater.computeMergedSimilarity(rowValue,
					merge.sizeRow, colValue, merge.sizeColumn);
			occurrences.removeOccurrence(rowValue);
			occurrences.insertOccurrence(newRowValue);
			triangleRightOf.setValueAbsolute(newRowValue, Math.max(col, merge.row), Math.min(col, merge.row));
		}
		for (int row = fragFromRow; row <= fragToRow; row++) {
			if (row == merge.column)
				continue;
			short simColumnValue = fragment.getValueAbsolute(Math.max(row, merge.column),
					Math.min(row, merge.column));

			occurrences.removeOccurrence(simColumnValue);
			fragment.setValueAbsolute((short) -1,
					Math.max(row, merge.column), Math.min(row, merge.column));
		}
		for (int col = triangleAbove.lowestColumnIndex(); col <= triangleAbove.highestColumnIndex(); col++) {
			if (col == merge.column)
				continue;
			short colValue = triangleAbove.getValueAbsolute(Math.max(col, merge.column), Math.min(col,
					merge.column));

			occurrences.removeOccurrence(colValue);
			triangleAbove.setValueAbsolute((short) -1,
					Math.max(col, merge.column), Math.min(col, merge.column));
		}
	}

	/**
	 * Applies the merges found in a rectangular fragment to all other
	 * fragments in the rows and columns of the merged elements. Pending
	 * triangle merges are applied to those fragments first.
	 * 
	 * @param fragment
	 *            A non-triangular fragment in which some elements have been
	 *            merged.
	 * @param mergeList
	 *            The merges that took place in {@code fragment}.
	 * @throws BackendException
	 *             If loading a fragment fails.
	 */
	private void queuedApplyMergesInRowAndColumn(MatrixFragment fragment, MergeList mergeList)
			throws BackendException {
		assert !fragment.isTriangular();

		int mergeFragRow = fragment.fragmentRowIndex();
		int mergeFragColumn = fragment.fragmentColumnIndex();

		for (int fragColumn = 0; fragColumn < partitions; fragColumn++) {
			if (fragColumn == mergeFragRow || fragColumn == mergeFragColumn)
				continue;
			MatrixFragment rowFragment = fragments[Math.max(mergeFragRow, fragColumn)][Math.min(
					mergeFragRow, fragColumn)];
			// Fragments above the diagonal are stored transposed. When the row index is smaller,
			// the row fragment's rows serve as columns.
			boolean rowFragmentCoordsAreMirrored = mergeFragRow < fragColumn;
			rowFragment.loadInto(0);

			queuedApplyTriangleMerges(rowFragment);
			assert rowFragment.isLoaded();
			
			MatrixFragment columnFragment = fragments[Math.max(mergeFragColumn, fragColumn)][Math
					.min(mergeFragColumn, fragColumn)];
			// A separate load slot keeps the row fragment resident while the column fragment is
			// loaded.
			columnFragment.loadInto(2);

			queuedApplyTriangleMerges(columnFragment);
			assert columnFragment.isLoaded();

			for (Merge merge : mergeList) {
				int mergeRow = merge.row;
				int mergeColumn = merge.column;

				assert fragment.lowestRowIndex() <= mergeRow
						&& mergeRow <= fragment.highestRowIndex();
				assert fragment.lowestColumnIndex() <= mergeColumn
						&& mergeColumn <= fragment.highestColumnIndex();

				int firstCol = rowFragmentCoordsAreMirrored ? rowFragment.lowestRowIndex()
						: rowFragment.lowestColumnIndex();
				int lastCol = rowFragmentCoordsAreMirrored ? rowFragment.highestRowIndex()
						: rowFragment.highestColumnIndex();
				for (int col = firstCol; col <= lastCol; col++) {
					int updateRow = Math.max(mergeRow, col);
					int updateColumn = Math.min(mergeRow, col);

					int deleteRow = Math.max(mergeColumn, col);
					int deleteColumn = Math.min(mergeColumn, col);

					assert rowFragment.lowestRowIndex() <= updateRow
							&& updateRow <= rowFragment.highestRowIndex();
					assert rowFragment.lowestColumnIndex() <= updateColumn
							&& updateColumn <= rowFragment.highestColumnIndex();

					assert columnFragment.lowestRowIndex() <= deleteRow
							&& deleteRow <= columnFragment.highestRowIndex();
					assert columnFragment.lowestColumnIndex() <= deleteColumn
							&& deleteColumn <= columnFragment.highestColumnIndex();

					short simRowValue = rowFragment.getValueAbsolute(updateRow, updateColumn);
					short simColumnValue = columnFragment.getValueAbsolute(deleteRow,
							deleteColumn);

					// A row or column shared with the merging fragment was already handled by
					// immediateApplyInRectangle and is skipped.
					if (mergeFragColumn != fragColumn) {
						occurrences.removeOccurrence(simRowValue);
						short newSimRowValue = similarityUpdater.computeMergedSimilarity(
								simRowValue, merge.sizeRow, simColumnValue, merge.sizeColumn);
						occurrences.insertOccurrence(newSimRowValue);
						rowFragment.setValueAbsolute(newSimRowValue, updateRow, updateColumn);
					}
					if (mergeFragRow != fragColumn) {
						occurrences.removeOccurrence(simColumnValue);
						columnFragment.setValueAbsolute((short) -1,
								deleteRow, deleteColumn);
					}
				}
			}
		}
	}

	/**
	 * List of elements to be merged.
	 */
	private static class MergeList implements Iterable<Merge> {
		/**
		 * the first entry, i.e. the header.
		 */
		private final Entry first;
		/**
		 * the last entry. Initially the header.
		 */
		private Entry last;

		/**
		 * The dummy header lets an iterator made on an empty list still see merges appended later.
		 * hasNext follows next links from the last entry it consumed.
		 */
		public MergeList() {
			// the header entry does not contain any merge.
			Entry dummyHeader = new Entry(null);
			first = dummyHeader;
			last = dummyHeader;
		}

		public Iterator iterator() {
			return new Iterator(first);
		}

		/**
		 * Appends an object to this MergeList.
		 * 
		 * @param merge
		 *            The object to be appended.
		 */
		public void append(Merge merge) {
			assert first != null;
			Entry newLast = new Entry(merge);
			// Appending only links a new tail, so existing iterators stay valid and pick up the
			// new entry.
			last.next = newLast;
			last = newLast;
		}

		private static class Entry {
			private final Merge item;
			private Entry next = null;

			private Entry(Merge item) {
				this.item = item;
			}
		}

		static class Iterator implements java.util.Iterator<Merge> {
			private Entry current;

			private Iterator(Entry start) {
				current = start;
			}

			public boolean hasNext() {
				return current.next != null;
			}

			public Merge next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				current = current.next;
				return current.item;
			}

			/**
			 * This method is not supported.
			 */
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}
	}

	/**
	 * A merger of two elements of the matrix.
	 * 
	 * The coordinates in instances of this class are matrix coordinates, not
	 * fragment coordinates.
	 */
	private static class Merge {
		/**
		 * The matrix coordinates of the two elements that should be merged.
		 * row >= column.
		 */
		final int row, column;

		/**
		 * The sizes of the two clusters that are merged.
		 */
		final int sizeRow, sizeColumn;

		Merge(int realRow, int realColumn, int sizeRow, int sizeColumn) {
			this.row = realRow;
			this.column = realColumn;
			this.sizeColumn = sizeColumn;
			this.sizeRow = sizeRow;
		}
	}

	/**
	 * Keeps track of occurrences of similarity values in the matrix and allows
	 * to get the maximal similarity value.
	 */
	private static class OccurrenceCounter {
		/**
		 * A TreeMap keyed by similarity, so lastKey is the current maximum. Keys whose count drops
		 * to zero are removed, so they never show as a maximum.
		 */
		private final TreeMap<Short, Integer> occurrences = new TreeMap<Short, Integer>();

		/**
		 * Creates an OccurrenceCounter without any initial occurrences.
		 */
		public OccurrenceCounter() {
			/*
			 * Deleted entries (value -1) are counted under the key -10.
			 */
			occurrences.put((short) -10, 0);
		}

		void insertOccurrence(short value) {
			// Deleted cells are counted under -10 rather than -1.
			if (value == -1) {
				occurrences.put((short) -10,
						occurrences.get((short) -10) + 1);
				return;
			}
			if (occurrences.containsKey(value)) {
				occurrences.put(value, occurrences.get(value) + 1);
			} else
				occurrences.put(value, 1);
			assert occurrences.get(value) >= 1;
		}

		/**
		 * Removes one occurrence of {@code value}.
		 */
		void removeOccurrence(short value) {
			if (value == -1) {
				occurrences.put((short) -10,
						occurrences.get((short) -10) - 1);
			}
			if (occurrences.containsKey(value)) {
				int old = occurrences.get(value);
				assert old >= 1;
				if (old > 1)
					occurrences.put(value, old - 1);
				else
					occurrences.remove(value);
			}
		}

		/**
		 * Returns 0 for values with no entry.
		 */
		int getNumberOfOccurrences(short value) {
			return occurrences.containsKey(value) ? occurrences.get(value) : 0;
		}

		/**
		 * Returns the maximal similarity value that occurs.
		 * 
		 * @return The maximal similarity.
		 */
		short getMaximalSimilarity() {
			assert occurrences != null;
			// At least the deleted-cell key is always present, so the map is never empty.
			assert !occurrences.isEmpty();
			assert occurrences.lastEntry().getValue() >= 1;
			return occurrences.lastKey();
		}

		@Override
		public String toString() {
			return occurrences.toString();
		}
	}

	public final void addTaskListener(TaskListener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	public final void removeTaskListener(TaskListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	private final void messagestep(int done, int total) {
		if (listeners != null) {
			for (TaskListener listener : listeners) {
				listener.reportProgress(done, total);
			}
		}
	}

	private final void messagefinished(List<Cluster> result) {
		if (listeners != null) {
			for (TaskListener listener : listeners) {
				listener.reportEvent("The following clusters were produced: " + result.toString());
			}
		}
	}
}
