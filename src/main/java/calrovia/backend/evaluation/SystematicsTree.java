/*
 * Builds a taxonomic tree of one sample run's clusters for one blast hit type and caches it in a
 * static map keyed weakly by run, so each run and type pair is built once. The constructor inserts
 * every cluster under the taxon of its hit, creating any missing ancestor taxa up to an artificial
 * root, or under a single not-identified node when the cluster has no hit of that type. After each
 * insert, the counters of that taxon, each of its ancestors and the root are raised by the
 * cluster. Static helpers walk a subtree breadth-first to collect either all sequences or the
 * cluster representatives, filling a caller-supplied property map as they go.
 */
package calrovia.backend.evaluation;

import calrovia.backend.io.SequenceProperty;
import calrovia.data.BlastHit;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.MutableBlastHitCluster;
import calrovia.data.SampleRun;
import calrovia.data.Systematic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tree view of all blast hit information of all clusters in a run.
 * Trees are cached per run and blast hit type, so each is built at most once.
 */
public final class SystematicsTree {

    /**
     * Callback that visitAllClusters invokes once for every CLUSTER node it reaches.
     */
    public interface ClusterVisitor {
        /**
         * Visits a cluster.
         */
        void visit(Cluster c);
    }

    private final ArtificialSystematicsRoot root;
    private final BlastHit.Type type;
    /**
     * Holds one node per taxon already placed, including Systematic.NOT_IDENTIFIED. It keeps taxa
     * from being duplicated, and incrementInAllAncestors looks ancestors up here.
     */
    private final Map<Systematic, SystematicsNode> innerNodes = new HashMap<Systematic, SystematicsNode>();
    /**
     * Static and keyed weakly by run; each run maps to at most one tree per blast hit type.
     */
    private static final WeakHashMap<SampleRun, EnumMap<BlastHit.Type, SystematicsTree>> cache = new WeakHashMap<SampleRun, EnumMap<BlastHit.Type, SystematicsTree>>();

    public static SystematicsTree getSystematicsTreeFor(SampleRun sampleRun, BlastHit.Type type) {
        // The per-run type map is created on the first request for that run.
        if (!cache.containsKey(sampleRun)) {
            cache.put(sampleRun, new EnumMap<BlastHit.Type, SystematicsTree>(BlastHit.Type.class));
        }
        if (!cache.get(sampleRun).containsKey(type)) {
            // The constructor builds the entire tree eagerly, so the first call for a pair carries
            // the full insertion cost.
            SystematicsTree newInstance = new SystematicsTree(sampleRun, type);
            cache.get(sampleRun).put(type, newInstance);
        }
        return cache.get(sampleRun).get(type);
    }

    private SystematicsTree(SampleRun sampleRun, BlastHit.Type type) {
        this.type = type;
        root = new ArtificialSystematicsRoot(type);
        for(MutableBlastHitCluster cluster : sampleRun.getClusters()) {
            insertCluster(cluster);
        }
    }

    private void insertCluster(Cluster cluster) {
        assert root != null;
        BlastHit blastHit = cluster.getBlastHit(type);
        cluster.getNumberOfAllSequences();
        cluster.getNumberOfUniqueSequences();
        ClusterNode clusterNode = new ClusterNode(type, cluster);
        // A cluster without a hit of this type goes under one shared not-identified node, which is
        // created and attached to the root on first use.
        if (blastHit == null) {
            // NOT_IDENTIFIED case
            SystematicsNode notIdentifiedNode = innerNodes.get(Systematic.NOT_IDENTIFIED);
            if (notIdentifiedNode == null) {
                notIdentifiedNode = new NotIdentifiedNode();
                innerNodes.put(Systematic.NOT_IDENTIFIED, notIdentifiedNode);
                root.addChild(notIdentifiedNode);
            }
            notIdentifiedNode.addChild(clusterNode);
            // NOT_IDENTIFIED is treated like a taxon here, so its getParent chain must end in null
            // with every step present in innerNodes; a missing entry gives a NullPointerException
            // in incrementInAllAncestors.
            incrementInAllAncestors(Systematic.NOT_IDENTIFIED, cluster);
        } else {
            Systematic taxon = blastHit.getTaxon();
            SystematicsNode node = innerNodes.get(taxon);
            // Builds a chain upward from the new taxon. Each missing ancestor gets a new node that
            // adopts the chain built so far, until an existing ancestor, or the root once
            // getParent returns null, adopts the topmost new node. Example: inserting A.B.C when
            // only A exists creates C, then B with child C, and A adopts B.
            if (node == null) {
                // ensure parent taxa are in tree.
                Systematic curTaxonPrefix = taxon;
                node = new InnerSystematicsNode(curTaxonPrefix);
                innerNodes.put(curTaxonPrefix, node);
                curTaxonPrefix = curTaxonPrefix.getParent();
                while(true) {
                    SystematicsNode parent;
                    if (curTaxonPrefix == null) {
                        parent = root;
                    } else {
                        parent = innerNodes.get(curTaxonPrefix);
                    }
                    if (parent != null) {
                        parent.addChild(node);
                        // The loop left node pointing at the topmost new ancestor, so it is reset
                        // to the hit's own taxon before the cluster is attached below.
                        node = innerNodes.get(taxon);
                        break;
                    } else {
                        parent = new InnerSystematicsNode(curTaxonPrefix);
                        innerNodes.put(curTaxonPrefix,  parent);
                        curTaxonPrefix = curTaxonPrefix.getParent();
                        parent.addChild(node);
                        node = parent;
                    }
                }
            }
            node.addChild(clusterNode);
            // Runs only after the whole ancestor chain exists, which incrementInAllAncestors
            // requires.
            incrementInAllAncestors(taxon, cluster);
        }
    }

    public SystematicsNode getRoot() {
        return root;
    }

    /**
     * Walks from s up the getParent chain until null, raising the counters of each taxon's node,
     * and then raises the root's counters once.
     */
    private void incrementInAllAncestors(Systematic s, Cluster clusterToBeAdded) {
        Systematic cur = s;
        while(cur != null) {
            SystematicsNode n = innerNodes.get(cur);
            n.incrementCountersBy(clusterToBeAdded);
            cur = cur.getParent();
        }
        root.incrementCountersBy(clusterToBeAdded);

    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(50);
        result.append(type).append(": ").append(subtreeToString(root)).append("\n");
        return result.toString();
    }

    /**
     * Recursive: each child is printed through its toString followed by its own subtree, so output
     * grows with tree size. The parameter shadows the root field.
     */
    public String subtreeToString(SystematicsNode root) {
        StringBuilder result = new StringBuilder(root.getType().name()).append("[");
        result.append("children:");
        for(SystematicsNode child : root.getChildren()) {
            result.append("(").append(child.toString()).append("->").append(subtreeToString(child)).append("); ");
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Visits all clusters in  the tree.
     */
    public static void visitAllClusters(SystematicsNode root, ClusterVisitor clusterVisitor) {
        Queue<SystematicsNode> queue = new LinkedList<SystematicsNode>();
        queue.add(root);
        while(!(queue.isEmpty())) {
            SystematicsNode node = queue.poll();
            if (node.getType() == SystematicsNode.Type.CLUSTER) {
                clusterVisitor.visit(node.getCluster());
            } else {
                for (SystematicsNode child : node.getChildren()) {
                    queue.add(child);
                }
            }
        }
    }

    /**
     * Given a systematics node with defined type, returns all sequences of all clusters in the subtree
     * and stores the requested properties of each sequence in the given map.
     */
    public static List<InputSequence> getUniqueSequencesFromSubtree(SystematicsNode root, final Map<InputSequence, EnumMap<SequenceProperty, String>> properties, final Set<SequenceProperty> propertiesToCompute) {
        // For taxon and cluster nodes, every sequence of every cluster below is listed in visit
        // order, each with a freshly computed property map; a sequence met twice has its map entry
        // replaced. For sequence or representative nodes the list holds just that sequence, and
        // the property map is left untouched.
        switch(root.getType()) {
            case TAXON:
            case CLUSTER:
                SequenceListBuilder builder = new SequenceListBuilder() {
                    @Override
                    public void visit(Cluster c) {
                        for (InputSequence sequence : c.getSequences()) {
                            list.add(sequence);
                            EnumMap<SequenceProperty, String> props = new EnumMap<SequenceProperty, String>(SequenceProperty.class);
                            for (SequenceProperty prop : propertiesToCompute) {
                                props.put(prop, prop.computeProperty(sequence, c));
                            }
                            properties.put(sequence, props);
                        }
                    }
                };
                visitAllClusters(root, builder);
                return builder.list;
            case SEQUENCE:
            case REPRESENTATIVE:
                List<InputSequence> result = new ArrayList<InputSequence>(1);
                result.add(root.getSequence());
                return result;
            default:
                // Only reached for a type value not handled above.
                throw new AssertionError();
        }
    }

    public static abstract class SequenceListBuilder implements ClusterVisitor {
        /**
         * Filled by the anonymous visitors and returned as is by both collectors.
         */
        protected final List<InputSequence> list = new LinkedList<InputSequence>();
    }

    /**
     * Given a systematics node with defined type, returns the representative sequences of all clusters in the subtree
     * and stores the requested properties of each representative in the given map.
     */
    public static List<InputSequence> getClusterRepresentativesFromSubtree(SystematicsNode root, final Map<InputSequence, EnumMap<SequenceProperty, String>> properties, final Set<SequenceProperty> propertiesToCompute) {
        // Works like the sequence collector but takes one representative per cluster. A plain
        // sequence node yields an empty list, since it stands for no cluster.
        switch(root.getType()) {
            case TAXON:
            case CLUSTER:
                SequenceListBuilder builder = new SequenceListBuilder() {
                    @Override
                    public void visit(Cluster c) {
                        InputSequence sequence = c.getRepresentative();
                        list.add(sequence);
                        EnumMap<SequenceProperty, String> props = new EnumMap<SequenceProperty, String>(SequenceProperty.class);
                        for (SequenceProperty prop : propertiesToCompute) {
                            props.put(prop, prop.computeProperty(sequence, c));
                        }
                        properties.put(sequence, props);
                    }
                };
                visitAllClusters(root, builder);
                return builder.list;
            case SEQUENCE:
                return Collections.emptyList();
            case REPRESENTATIVE:
                List<InputSequence> result = new ArrayList<InputSequence>(1);
                result.add(root.getSequence());
                return result;
            default:
                throw new AssertionError();
        }
    }

}
