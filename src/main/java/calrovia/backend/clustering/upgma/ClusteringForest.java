package calrovia.backend.clustering.upgma;

import calrovia.data.ClusterImpl;
import calrovia.data.InputSequence;
import calrovia.data.MutableBlastParamsSampleRun;
import calrovia.data.MutableCluster;
import calrovia.data.Sequence;
import calrovia.data.UPGMAParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Forest of merge trees keyed by root id. Leaves get ids 0 to n-1 in input order. A merge keeps
 * the first id for the new root, so keys only ever disappear and are never reused.
 */
class ClusteringForest {

    private TreeMap<Integer, Node> roots;

    /**
     * Constructor
     * 
     * @param leafSequences the leaf sequences
     */
    ClusteringForest(final List<? extends InputSequence> leafSequences) {
        // Each sequence must be distinct, giving exactly one leaf per sequence.
        assert new HashSet<InputSequence>(leafSequences).size() == leafSequences.size();
        roots = new TreeMap<Integer, Node>();
        int id = 0;
        for (final InputSequence seq : leafSequences) {
            addSingletonCluster(id++, seq);
        }
    }

    /**
     * Add new tree with single node
     * 
     * @param id the id of the new tree
     * @param seq the sequence of the single node
     */
    private void addSingletonCluster(int id, Sequence seq) {
        assert !roots.containsKey(id);
        assert !roots.containsValue(seq);
        roots.put(id, new Leaf(id, seq));
    }

    /**
     * Merge two clusters
     * 
     * @param id1 Base id of cluster1 and root id of resulting merged cluster
     * @param id2 Base id of cluster2
     * @param similarity The new value
     */
    void mergeClusters(int id1, int id2, short similarity) {
        Node node1 = roots.get(id1);
        Node node2 = roots.get(id2);
        assert node1 != null;
        assert node2 != null;
        // id2 is removed before id1 is overwritten. id1 and id2 must be distinct current roots, or
        // the last assertion fails because the put re-adds the key.
        roots.remove(id2);
        BinaryNode cNode = new BinaryNode(id1, similarity, node1, node2);
        roots.put(id1, cNode);
        assert roots.containsKey(id1);
        assert !roots.containsKey(id2);
    }

    /**
     * Get Clusters of a single tree
     * Preconditions:
     * This forest consists of one tree
     * 
     * @param sampleRun the sample run the clusters belong to
     * @return the clusters
     */
    List<MutableCluster> getClusters(MutableBlastParamsSampleRun sampleRun) {
        // Determine the root (there should be exactly one)
        final Set<Integer> keys = roots.keySet();
        // Precondition: all merges are done, so exactly one root is left and the loop just picks
        // it.
        assert keys.size() == 1;
        Node root = null;
        for (final Integer key : keys) {
            root = roots.get(key);
        }

        return formClusters(root, sampleRun);
    }

    /**
     * Form clusters from the (binary) tree of the ClusteringForest
     * 
     * @param node
     * @param sampleRun
     * @return The list of clusters below this node
     */
    private List<MutableCluster> formClusters(Node node, MutableBlastParamsSampleRun sampleRun) {
        assert node != null;

        // Assumes the run was configured with UPGMA parameters, so any other kind throws
        // ClassCastException. The threshold is read again on every recursive call.
        UPGMAParameters upgmaParams = (UPGMAParameters)sampleRun.getClusteringParameters();
        short threshold = upgmaParams.getThreshold();

        List<MutableCluster> res = new ArrayList<MutableCluster>(node.getSize()/2);
        if (node instanceof Leaf) {
            Leaf sNode = (Leaf) node;
            // A leaf forms a cluster with its single sequence
            ClusterImpl cluster = new ClusterImpl(sampleRun);
            cluster.addSequence((InputSequence) sNode.getSequence());
            res.add(cluster);
        } else {
            BinaryNode cNode = (BinaryNode) node;
            Node child1 = cNode.getChild1();
            Node child2 = cNode.getChild2();
            List<MutableCluster> clusters1;
            List<MutableCluster> clusters2;
            clusters1 = formClusters(child1, sampleRun);
            clusters2 = formClusters(child2, sampleRun);
            // Cut rule: a node below the threshold keeps its children's clusters apart, and at or
            // above it every sequence beneath it becomes one cluster. Example: threshold 80, root
            // at 70 with children at 90 and 85 gives two clusters. Children are always formed
            // first, and a merging node absorbs their clusters even if they were split.
            if (cNode.getThreshold() < threshold) {
                /*
                 * Add clusters of child nodes
                 */
                res.addAll(clusters1);
                res.addAll(clusters2);
            } else {
                /*
                 * Merge clusters
                 */
                MutableCluster merge = new ClusterImpl(sampleRun);
                for (MutableCluster cluster : clusters1) {
                    for (InputSequence seq : cluster.getSequences())
                        merge.addSequence(seq);
                }
                for (MutableCluster cluster : clusters2) {
                    for (InputSequence seq : cluster.getSequences()) {
                        merge.addSequence(seq);
                    }
                }
                res.add(merge);
            }
        }

        return res;
    }

    boolean isOneTree() {
        return size() == 1;
    }
    
    /**
     * @return total number of trees
     */
    int size() {
        return roots.size();
    }
    
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        for (Integer key : roots.keySet()) {
            res.append(roots.get(key).toString());
        }
        return res.toString();
    }

    /**
     * Live view in ascending id order: later merges show in it, and removing a key removes that
     * tree.
     */
    public NavigableSet<Integer> getRootsKeys() {
        return roots.navigableKeySet();
    }

    /**
     * Nodes are either inner nodes (containing a value)
     * or leaves.
     */
    private interface Node {
        public int getID();
        public String toString();
        public int getSize();
    }

    /**
     * Inner node containing a number (similarity value)
     */
    private final class BinaryNode implements Node {

        private final short threshold;
        private final int ID;
        private final Node child1;
        private final Node child2;
        private final int size;

        BinaryNode(int ID, short thresh, Node child1, Node child2) {
            this.ID = ID;
            this.threshold = thresh;
            this.child1 = child1;
            this.child2 = child2;
            // Leaf count of the subtree, fixed at construction because the children never change.
            this.size = child1.getSize() + child2.getSize();
        }
        
        double getThreshold() {
            return threshold;
        }
        
        @Override
        public int getID() {
            return ID;
        }

        Node getChild1() {
            return child1;
        }

        Node getChild2() {
            return child2;
        }

        @Override
        public String toString() {
            StringBuilder res = new StringBuilder("Vater: " + this.ID + "||Kinder: "
                    + child1.getID() + " ++ " + child2.getID() + "||Thresh: " + threshold);
            res.append(child1.toString()).append(child2.toString());
            return res.toString();
        }
        
        @Override
        public int getSize() {
            return size;
        }
    }

    private final class Leaf implements Node {

        private final int ID;
        private final Sequence sequence;

        Leaf(int ID, Sequence seq) {
            this.ID = ID;
            this.sequence = seq;
        }

        @Override
        public int getID() {
            return ID;
        }
        
        Sequence getSequence() {
            return sequence;
        }
        
        @Override
        public String toString() {
            return "Sequence: " + ID;
        }

        @Override
        public int getSize() {
            return 1;
        }
    }
}
