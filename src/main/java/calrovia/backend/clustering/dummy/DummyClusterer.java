/*
 * Groups a sample run's filtered sequences into clusters without any similarity work: either all
 * of them in one cluster or each in a cluster of its own, as chosen by the mode fixed at
 * construction. cluster() picks the builder for that mode and stores the resulting list on the
 * sample run. Both builders are static, so they can be called without an instance.
 */
package calrovia.backend.clustering.dummy;

import calrovia.backend.BackendException;
import calrovia.backend.Clusterer;
import calrovia.backend.TaskListener;
import calrovia.backend.Util;
import calrovia.data.ClusterImpl;
import calrovia.data.InputSequence;
import calrovia.data.MutableBlastParamsSampleRun;
import calrovia.data.MutableCluster;
import calrovia.data.MutableSampleRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a dummy Clusterer.
 * It can be useful for debugging.
 */
public class DummyClusterer implements Clusterer {

    /* listeners may be added or removed concurrently by other threads */
    private final List<TaskListener> listeners
        = new CopyOnWriteArrayList<TaskListener>();
    /* decides how the sequences are grouped into clusters */
    private final DummyClustererMode mode;


    /**
     * @param mode an application constant which decides how the
     * DummyClusterer should form its clusters
     */
    public DummyClusterer(final DummyClustererMode mode) {
        this.mode = mode;
    }

    @Override
    public void cluster(final MutableSampleRun sampleRun) throws BackendException {
        final List<MutableCluster> clusters;
        if (mode == DummyClustererMode.PUT_ALL_SEQUENCES_IN_ONE_BIG_CLUSTER) {
            clusters = createOneBigCluster(sampleRun);
        } else if (mode == DummyClustererMode.PUT_ALL_SEQUENCES_IN_CLUSTERS_OF_THEIR_OWN) {
            clusters = createSingletonClusters(sampleRun);
        } else {
            // Reached only for a null mode or another enum value; this throws even when assertions
            // are disabled.
            throw new AssertionError();
        }
        // With assertions enabled, checks that no cluster appears twice, as judged by the
        // clusters' equals and hashCode.
        assert new HashSet<MutableCluster>(clusters).size() == clusters.size();
        sampleRun.setClusters(clusters);
    }


    public static List<MutableCluster> createSingletonClusters(
                                             final MutableBlastParamsSampleRun sampleRun) {
        final List<InputSequence> filteredSeqs
            = Util.getFilteredSequencesFromSampleRun(sampleRun);
        // Presized to one cluster per filtered sequence; for example, 5 filtered sequences give 5
        // clusters of one sequence each.
        final List<MutableCluster> clusters = new ArrayList<MutableCluster>(filteredSeqs.size());
        for (final InputSequence seq : filteredSeqs) {
            clusters.add(
                new ClusterImpl(
                    sampleRun,
                    seq));
        }
        return clusters;
    }

    public static List<MutableCluster> createOneBigCluster(
                                             final MutableBlastParamsSampleRun sampleRun) {
        final MutableCluster big = new ClusterImpl(sampleRun);
        for (final InputSequence seq : Util.getFilteredSequencesFromSampleRun(sampleRun)) {
            big.addSequence(seq);
        }
        // With no filtered sequences this still returns one empty cluster, and the returned list
        // cannot be modified.
        return Collections.singletonList(big);
    }

    @Override
    public void addTaskListener(final TaskListener listener) {
        listeners.add(listener);
    }
    
    @Override
    public void removeTaskListener(final TaskListener listener) {
        // The copy-on-write list allows duplicate registrations, and remove drops only the first
        // match.
        listeners.remove(listener);
    }
}
