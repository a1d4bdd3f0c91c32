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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of the {@link Clusterer} interface, using
 * a UPGMA similarity matrix clustering algorithm which keeps a list
 * of the highest matrix entries to speed up the search for the maximum.
 * @see Clusterer#cluster(calrovia.data.MutableSampleRun)
 * @see Task
 */
public class RamClustererOpt implements Task, Clusterer {

	private final MassAligner aligner;
    final private CopyOnWriteArrayList<TaskListener> listeners = new CopyOnWriteArrayList<>();
    private ClusteringForest forest;
    private List<Short> thresholdsList;
    private boolean treeComputed = false;
    private final SimilarityUpdater similarityUpdater;
    private TopList topList;
    private NavigableSet<Integer> validClusterIds;
    
    public RamClustererOpt(MassAligner aligner, SimilarityUpdater similarityUpdater) throws BackendException
    {
		int length = aligner.getSequences().size();
        // The check runs only with assertions enabled.
        assert enoughRam(length);
        this.aligner = aligner;
    	this.similarityUpdater = similarityUpdater;
    }
    
    
    /**
     * Tests if there is enough RAM for this clusterer with numOfSeqs
     * sequences.
     * This test includes not only a test for the matrix, but also for the
     * thresholds list, topList etc.
     * @param numOfSeqs The number of sequences, that should be clustered.
     * @return <code>true</code>, if there is enough RAM.
     */
    static public boolean enoughRam(int numOfSeqs) {
        Runtime runtime = Runtime.getRuntime();
        // Collecting garbage first makes the free memory figure reflect only live data.
        System.gc();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

		// The long casts avoid int overflow for large inputs. For 1000 sequences the estimate is
		// 1000*(2000+100)+10000 = 2,110,000 bytes.
		long neededTotal = (long) numOfSeqs * (((long) numOfSeqs * 2) + 100) + 10000;
        // The memory counted as available is the free part of the current heap plus the heap that
        // may still be allocated up to the maximum.
        return (freeMemory + (maxMemory - allocatedMemory) >= neededTotal);
    }

    /**
     * Computes the tree containing all
     * clusters.
     *
     * Called lazily before the thresholds or clusters are needed.
     * @throws BackendException 
     */
    private final void computeClusterTree() throws BackendException {

        for (TaskListener l : listeners) {
            l.reportEvent("Fetching similarites matrix from aligner...");
        }
        short similarities[][] = aligner.getSimilaritiesMatrix();
        assert(matrixOk(similarities));
        
        int length = similarities.length;
        thresholdsList = new ArrayList<>(length);
        List<InputSequence> sequences = aligner.getSequences();
        assert(sequences.size() == length);
        forest = new ClusteringForest(sequences);
        validClusterIds = forest.getRootsKeys();

        // init clusterSize array (counts number of seqs per cluster)
        int[] clusterSize = new int[length];
        for (int i = 0; i < length; ++i)
            clusterSize[i] = sequences.get(i).getCount();
        
        assert(forest.size() == length);
        // progress is counted in blocks of 50 sequences
        long total = (length/50 * ((length + 1)/50) * ((2 * length+1)/50))/6;
        while(!forest.isOneTree()) {
            // search for max similarity
            MatrixEntry max = findMaxSimilarityPair(similarities);
            // recompute similarity matrix
            update(similarities, clusterSize, max.row, max.column);
            // merge respective clusters in ClusteringForest
            forest.mergeClusters(max.row, max.column, max.value);
            // progress message
            long left = (forest.size()/50 * ((forest.size() + 1)/50)
            		* ((2 * forest.size() + 1)/50))/6;
            messagestep((total - left), total);
        }
        treeComputed = true;
    }

    /**
     * This method checks whether the matrix is still lower triangular
     * and if all entries are between 0 and 10000.
     * @param similarities UPGMA similarity matrix.
     * @return true if matrix is valid, false if not.
     */
    private boolean matrixOk(short[][] similarities) {
        boolean ok = true;

        for (int i = 0; i < similarities.length; i++) {
            if (!(similarities[i].length == i)) {
                System.out.println("Matrix is not triangular!");
                ok = false;
            }
            for (int j = 0; j < i; j++) {
                if (!(similarities[i][j] >= 0 && similarities[i][j] <= 10000)) {
                    System.out.println("Die Matrix ent\u00e4hlt" + similarities[i][j] + "an Position: (" + i + " , " + j + ")");
                    ok = false;
                }
            }
        }

        return ok;
    }
    // TODO use the thresholds for finding a threshold for a cluster
    /**
     * Provides the list of all thresholds which were created during the
     * cluster tree computation.
     * @return The list of thresholds, in which the clusters were merged.
     * @throws BackendException 
     */
    public final List<Short> getThresholdsList() throws BackendException {
        if (!treeComputed) {
            computeClusterTree();
        }
        return thresholdsList;
    }

    /**
     * Creates the UPGMA cluster tree and splits it
     * corresponding to the specified by-abundance
     * percentages given by the clusterRunfiguration of the
     * sampleRun object, and sets the computed clusters in the
     * sampleRun object.
     * @param sampleRun The cluster configuration in this sample run is used.
     * The clusters are set for the sampleRun.
     * @throws BackendException 
     */
    @Override
    public final void cluster(MutableSampleRun sampleRun) throws BackendException {
        if (!treeComputed) {
            computeClusterTree();
        }
        List<MutableCluster> clusters = forest.getClusters(sampleRun);

        assert((new HashSet<>(clusters)).size() == clusters.size());

        sampleRun.setClusters(clusters);
    }

    /**
     * Searches for the maximum entry in the matrix, used to find
     * the most similar pair of clusters.
     * The top list is used while it is not empty; otherwise it is
     * rebuilt from the matrix.
     *
     * @param matrix
     * @return
     * MatrixEntry indices of the maximum entry found,
     * and the corresponding value.
     */
    private final MatrixEntry findMaxSimilarityPair(short matrix[][]) {
        // The top list lives across merges and is rebuilt from the matrix only once it runs empty.
        if (topList == null || topList.isEmpty()) {
            topList = null;
        }
        else {
            MatrixEntry topEntry = topList.popTop();
            assert (topEntry != null);
            // This holds because update removes stale entries and suggests new ones on every
            // change.
            assert (matrix[topEntry.row][topEntry.column] == topEntry.value);
            if(topEntry.value != 0)  // only add real merges to this list
            	thresholdsList.add(topEntry.value);
            return topEntry;
        }
		TopList.ListExaminer examiner = new TopList.ListExaminer();
        int[] validIds = new int[validClusterIds.size()];
        int i = -1;
        for (int id : validClusterIds) {
            validIds[++i] = id;
        }
        // Only l < k is visited, as in RamClusterer, so each stored cell is examined once.
        for (int k : validIds) {
            for (int l : validIds) {
                if(k == l)
                	break;
                examiner.examine(k, l, matrix[k][l]);
            }
        }

        // The top list must exist here, because update calls remove and suggest on it right after
        // this method returns.
        topList = new TopList(examiner);
        MatrixEntry top = topList.popTop();
        assert (top != null);
        assert (top.row > top.column);
        assert (top.value >= 0);
        if(top.value != 0)  // only add real merges to this list
        	thresholdsList.add(top.value);
       
        return top;
    }

    /**
     * The recomputation of similarity matrix.
     * <p>
     * Method for computing new similarities for the new arising cluster.
     * It does this accordingly the upgma method.
     * </p>
     * <p>
     * It updates the similarity of two clusters by combining the
     * similarities using the similarity updater (employs
     * lower triangular matrix with diagonal numeration = 0).
     * </p>.
     * <p>
     * The similarities are expected to be between -1 and 10000!
     * </p>
     * @param similarities The similarity matrix in lesser triangular form.
     * @param clusterSize Size of clusters with lowest index (if cluster
     * does not exist anymore, its size is set to zero.)
     * @param row Row for update.
     * @param column Column for update.
     */
    private final void update(short similarities[][], int clusterSize[], int row, int column) {
        assert(row > column);

        //update similarities to the new cluster
        int length = similarities.length;
        for (int k = 0; k < length; k++) {
            if ((k != column) && (k != row)) {
                int maxRowK = Math.max(row, k);
                int minRowK = Math.min(row, k);
                int maxColK = Math.max(column, k);
                int minColK = Math.min(column, k);
                short oldSimRow = similarities[maxRowK][minRowK];
                short oldSimCol = similarities[maxColK][minColK];
                short newSimilarity = similarityUpdater.computeMergedSimilarity(oldSimRow, clusterSize[row], oldSimCol, clusterSize[column]);
                similarities[maxRowK][minRowK] = newSimilarity;
                // Equality includes the value, so the old values are needed to find the stale
                // entries. The (column, k) entry is dropped because column is retired next.
                topList.remove(maxRowK, minRowK, oldSimRow);
                topList.remove(maxColK, minColK, oldSimCol);
                topList.suggest(maxRowK, minRowK, newSimilarity);
            }
        }

        // set similarities of old merged column to negative value
        for (int i = 0; i < length; ++i) {
            if (i == column)
            	continue;
            // Setting these to -1 needs no list update, since their entries were already removed
            // above.
            similarities[Math.max(column, i)][Math.min(column, i)] = -1;
        }
        //Update cluster sizes, and set old merge clusterSize to 0
        clusterSize[row] += clusterSize[column];
        clusterSize[column] = 0;
    }

    /**
     * Adds a TaskListener to this task. After adding,
     * it will be notified about the progress of this task.
     * @param listener The listener for this task.
     */
    @Override
    public final void addTaskListener(TaskListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * Removes a TaskListener from this task.
     * After removing, it won't be notified
     * about the progress of this task any more.
     * @param listener The listener for this task.
     */
    @Override
    public final void removeTaskListener(TaskListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Notifies the listeners about the progress of the task.
     * @param done
     * @param total
     */
    public final void messagestep(long done, long total) {
        if (listeners != null) {
            for (TaskListener listener : listeners) {
                listener.reportProgress(done, total);
            }
        }
    }

    /**
     * Notifies the listeners about the results of the task.
     * @param result The final result list of clusters.
     */
    public final void messagefinished(List<Cluster> result) {
        if (listeners != null) {
            for (TaskListener listener : listeners) {
                listener.reportEvent(
                        "The following clusters were produced: " + result.toString());
            }
        }
    }

    /**
     * Class for holding a logical entry in the similarity matrix
     * of the clustering algorithm.
     */
    private static final class MatrixEntry
      implements Comparable<MatrixEntry> {

        /**
         * The fields are used as row > column lower triangle coordinates.
         */
        final int row;
        final int column;
        final short value;

        public MatrixEntry(int row, int column, short value) {
            this.row = row;
            this.column = column;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MatrixEntry other = (MatrixEntry) obj;
            if (this.row != other.row) {
                return false;
            }
            if (this.column != other.column) {
                return false;
            }
            // Equality and hashing include value, so an entry whose matrix cell changed no longer
            // matches.
            if (this.value != other.value) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 37 * hash + this.row;
            hash = 37 * hash + this.column;
            hash = 37 * hash + this.value;
            return hash;
        }

        /**
         * Compares Matrix Entries by value, then by descending row
         * and descending column.
         * @param o
         * @return
         */
        @Override
        public int compareTo(MatrixEntry o) {
            // Ordering is by ascending value, then by descending row and column. pollLast
            // therefore returns the highest value, and on ties the smallest row and then the
            // smallest column, which matches RamClusterer's first-found rule.
            if (value < o.value) {
                return -1;
            }
            if (value > o.value) {
                return 1;
            }
            if (row < o.row) {
                return 1;
            }
            if (row > o.row) {
                return -1;
            }
            if (column < o.column) {
                return 1;
            }
            if (column > o.column) {
                return -1;
            }
            return 0;
        }
        
        
        @Override
        public String toString() {
        	return "[(" + row + "," + column + ")=" + value + "]";
        }
    }
    
    /**
     * This inner class manages a sorted list of several striking Pairs.
     */
    private static final class TopList {

        private final TreeSet<MatrixEntry> set;
        private int minValueInSet;
        /**
         * MAX_SIZE caps how many of the highest entries are kept between matrix rebuilds.
         */
        private final static int  MAX_SIZE = 100;
        
        final static class ListExaminer {
        	
	        private final TreeSet<MatrixEntry> set;
	        private int minValueInSet;
	        
        	ListExaminer() {
        		set = new TreeSet<>();
        		// Starting at the minimum int lets the first entries in unconditionally.
        		minValueInSet = Integer.MIN_VALUE;
        	}
        	
        	void examine(int row, int column, short value) {
        		// Entries equal to the current minimum are still accepted, so ties at the cutoff
        		// can displace one another by ordering.
        		if (value < minValueInSet) {
        			return;
        		}
        		else {
        			set.add(new MatrixEntry(row, column, value));
        			// Dropping the lowest entry raises the cutoff, so later low values are skipped
        			// without allocating.
        			if (set.size() > MAX_SIZE) {
        				set.pollFirst();
        				computeMinValueInSet();
        			}
        		}
        	}
        	
        	private void computeMinValueInSet() {
        		assert(!set.isEmpty());
                MatrixEntry least = set.first();
                assert(minValueInSet <= least.value);
                minValueInSet = least.value;
        	}
        }

        TopList(ListExaminer examiner) {
            assert(examiner != null);
            assert(examiner.set != null);
            set = examiner.set;
            // computeMinValueInSet asserts the set is not empty, so the examiner must have seen at
            // least one cell; with one sequence no search happens at all.
            computeMinValueInSet();
        }

        MatrixEntry popTop() {
			return set.pollLast();
        }
        
        boolean isEmpty() {
            return set.isEmpty();
        }
        
        void suggest(int row, int column, short value) {	
        	// Unlike the examiner, a value equal to the minimum is rejected here.
        	if (value > minValueInSet) {
				set.add(new MatrixEntry(row, column, value));
				
			// Each suggest can shrink the margin, and removals can empty the set entirely, which
			// triggers a rebuild on the next search.
			if (set.size() > MAX_SIZE) {						
				set.pollFirst();
			}
			computeMinValueInSet();
        	}
		}

		private void computeMinValueInSet() {
			assert(!set.isEmpty());
            MatrixEntry least = set.first();
            assert(minValueInSet <= least.value);
            minValueInSet = least.value;
		}
		
		boolean remove(MatrixEntry entry) {
			boolean contained = set.remove(entry);
			// On an empty set the old minimum is kept; suggest then accepts only values above it
			// until the next rebuild.
			if (!set.isEmpty()) {
				computeMinValueInSet();
			}
			return contained;
		}
		
		boolean remove(int row, int column, short value) {
			// A value below the cutoff cannot be in the set, because suggest and examine never
			// keep such entries, so the lookup is skipped.
			if (value >= minValueInSet) {
				return remove(new MatrixEntry(row, column, value));
			}
			else {
                // entry must be below minValueInSet, as matrix entries are
				// inserted at least in this TopList, if they're above
				// minValueInSet
				return false;
			}
		}
		
		@Override
		public String toString() {
			return "[set: " + set.toString() + ", minValueInSet: " + minValueInSet + "]";
		}
    }
}
