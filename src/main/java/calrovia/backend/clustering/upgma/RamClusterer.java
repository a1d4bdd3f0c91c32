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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class takes a SampleRun and clusters it.
 *
 */
@Deprecated
public class RamClusterer implements Task, Clusterer {

    private final MassAligner aligner;
    final private CopyOnWriteArrayList<TaskListener> listeners = new CopyOnWriteArrayList<>();
    private ClusteringForest forest;
    private List<Short> thresholdsList;
    private boolean treeComputed = false;
    private final SimilarityUpdater similarityUpdater;
    private NavigableSet<Integer> validClusterIds;

    
    /**
     * The size check runs only with assertions enabled, and it reuses the memory estimate from
     * RamClustererOpt.
     */
    public RamClusterer(MassAligner aligner, SimilarityUpdater similarityUpdater) throws BackendException
    {
		int length = aligner.getSequences().size();
        assert RamClustererOpt.enoughRam(length);
    	this.aligner = aligner;
    	this.similarityUpdater = similarityUpdater;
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
        // The assertion checks a lower triangular matrix in which row i holds exactly i entries,
        // with no diagonal, each in [0, 10000].
        assert(matrixOk(similarities));

        int length = similarities.length;
        thresholdsList = new ArrayList<>(length);
        List<InputSequence> sequences = aligner.getSequences();
        assert(sequences.size() == length);
        forest = new ClusteringForest(sequences);
        // The maximum search visits only these ids, so they must be taken from the forest built
        // just above.
        validClusterIds = forest.getRootsKeys();

        // init clusterSize array (counts number of seqs per cluster)
        int[] clusterSize = new int[length];
        for (int i = 0; i < length; ++i)
            clusterSize[i] = sequences.get(i).getCount();
        
        assert(forest.size() == length);
        int done = 0;
        
        // Each pass joins two roots, so n sequences need n-1 passes.
        while(!forest.isOneTree()) {
            // search for max similarity
            int max[] = findMaxSimilarityPair(similarities);
            // recompute similarity matrix
            update(similarities, clusterSize, max[0], max[1]);
            // merge respective clusters in ClusteringForest
            forest.mergeClusters(max[0], max[1], (short) max[2]);
            int n = length;
            int stepsDone = done + forest.size();
            // Integer division happens before the last multiplication: n=10 gives 10*9/6=15, then
            // 15*8=120; n=4 gives 2*2=4. done is never changed, so stepsDone is the current forest
            // size.
            int stepsToDo = (n*(n-1)/6) * (n-2);
            messagestep(stepsDone, stepsToDo);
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
            // Row i must have length i, because only entries below the diagonal are stored.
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
     * If multiple entries having the maximum value are found, the first
     * one encountered is used.
     *
     * @param matrix
     * @return
     * int[] of length 3. The first two entries are the indices of the maximum entry found,
     * the third entry is the corresponding value (-1 if nothing was found).
     */
    private final int[] findMaxSimilarityPair(short matrix[][]) {
        int max[] = new int[3];
        max[0] = 0;
        max[1] = 0;
        // The value -1 is returned only when the matrix is null or no positive entry exists.
        max[2] = -1;   // this indicates that there has been found nothing

        if (matrix == null) {
            return max;
        }

        // Starting at -1 with a strict comparison means entries of -1 are never picked, while
        // roots that are not similar at all (0) are still joined; among equal maxima the first
        // one in iteration order wins.
        int maxSim = -1;
        int[] validIds = new int[validClusterIds.size()];
        int i = -1;
        for (int id : validClusterIds) {
            validIds[++i] = id;
        }
        for (int k : validIds) {
            for (int l : validIds) {
                // The set iterates in ascending order, so breaking at k == l visits only l < k,
                // which are exactly the stored lower triangle cells.
                if(k == l)
					break;
                if (maxSim < matrix[k][l]) {
                    assert (matrix[k][l] >= 0);
                    maxSim = matrix[k][l];
                    max[0] = k;
                    max[1] = l;
                    max[2] = maxSim;
                }
            }
        }
        assert(max[0] > max[1]);
        assert(maxSim >= 0);
        // Zero-valued merges are not recorded as thresholds.
        if(maxSim != 0)  // only add real merges to this list
        	thresholdsList.add((short) maxSim);

        return max;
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
            // For every other cluster k, its similarity to the merged cluster is written into the
            // row slot.
            if ((k != column) && (k != row)) {
                // Taking max and min maps an unordered pair onto its lower triangle cell.
                short oldSimRow = similarities[Math.max(row, k)][Math.min(row,k)];
                short oldSimCol = similarities[Math.max(column, k)][Math.min(column, k)];
                short newSimilarity = similarityUpdater.computeMergedSimilarity(oldSimRow, clusterSize[row], oldSimCol, clusterSize[column]);
                similarities[Math.max(row, k)][Math.min(row, k)] = newSimilarity;
            }
        }

        // set similarities of old merged column to negative value
        for (int i = 0; i < length; ++i) {
            if(i == column)
            	continue;
            similarities[Math.max(i, column)][Math.min(i, column)] = -1;
        }
        
        //Update cluster sizes, and set old merge clusterSize to 0
        clusterSize[row] += clusterSize[column];
        clusterSize[column] = 0;
    }

    /**
     * Adds a TaskListener to this task.
     * After adding, it will be notified
     * about the progress of this task.
     * @param listener The listener for this task.
     */
    @Override
    public final void addTaskListener(TaskListener listener) {
        if (listener != null) {
            // Using addIfAbsent keeps a listener that is added twice from being notified twice.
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
     * @param stepsDone The number of steps that have been executed up to now by the task.
     * @param stepsToDo The total number of steps to be executed by the task.
     */
    public final void messagestep(int stepsDone, int stepsToDo) {
        if (listeners != null) {
            for (TaskListener listener : listeners) {
                listener.reportProgress(stepsDone, stepsToDo);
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
}
