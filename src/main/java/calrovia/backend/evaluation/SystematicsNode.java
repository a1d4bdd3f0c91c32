/*
 * Defines the contract shared by taxon, cluster, representative and sequence nodes of a
 * systematics tree. Nodes are viewable and comparable, keep their children in a sorted set, and
 * expose sequence, unique-tag and cluster counters that incrementCountersBy raises per added
 * cluster.
 */
package calrovia.backend.evaluation;

import calrovia.backend.Viewable;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.Systematic;

import java.util.Map;
import java.util.SortedSet;

public interface SystematicsNode extends Viewable, Comparable<SystematicsNode> {
    Systematic getSystematic();
    public Type getType();

    Cluster getCluster();

    InputSequence getSequence();

    SortedSet<SystematicsNode> getChildren();

    void addChild(SystematicsNode child);

    int getNumberOfAllSequences();

    int getNumberOfUniqueTags();

    int getNumberOfAllClusters();

    Map<String, Integer> getNumberOfUniquesSequencesPerBarcode();

    Map<String, Integer> getNumberOfAllSequencesPerBarcode();

    void incrementCountersBy(Cluster c);

    /**
     * SystematicsTree.visitAllClusters stops descending at CLUSTER nodes, and the subtree
     * collectors choose their result by this value.
     */
    static enum Type { TAXON, CLUSTER, REPRESENTATIVE, SEQUENCE};
}
