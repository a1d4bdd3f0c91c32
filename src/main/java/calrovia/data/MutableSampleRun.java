/*
 * Adds replaceable clusters, clustering parameters, id and owning sample to the Blast-level
 * setters, and narrows getClusters to mutable clusters.
 */
package calrovia.data;

import java.util.List;

public interface MutableSampleRun extends MutableBlastParamsSampleRun{

    @Override
    List<? extends MutableCluster> getClusters();

    void setClusteringParameters(final ClusteringParameters clusteringParameters);

    void setClusters(final List<? extends MutableCluster> clusters);

    void setSampleRunId(final int id);
    
    void setSample(Sample sample);

}
