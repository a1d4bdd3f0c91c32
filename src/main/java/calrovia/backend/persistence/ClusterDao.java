package calrovia.backend.persistence;

import calrovia.data.Cluster;
import calrovia.data.MutableBlastParamsSampleRun;
import calrovia.data.MutableCluster;

import java.util.List;
import java.util.Set;

/**
 * Data Access Object for clusters
 */
public interface ClusterDao {

    /**
     * Retrieve all clusters corresponding to the SampleRun.
     *
     * @param sampleRun the corresponding SampleRun
     * @return a list of all clusters
     */
    List<? extends MutableCluster> getClusters(MutableBlastParamsSampleRun sampleRun);

    /**
     * Returns the internalIds of the sequences linked to the given cluster by its sample, sample
     * run and cluster id. It is empty if no sequence has been assigned.
     */
    Set<Integer> getInternalIds(Cluster cluster);

    /**
     * Persist all clusters.
     *
     * @param clusters the clusters to persist
     */
    void insertClusters(List<? extends Cluster> clusters);

    /**
     * Update the stored blast hit information of already persisted clusters.
     *
     * @param clusters the clusters to store
     */
    void storeNewBlastHitInformation(List<? extends Cluster> clusters);
}
