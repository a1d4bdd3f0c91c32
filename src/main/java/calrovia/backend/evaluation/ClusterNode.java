package calrovia.backend.evaluation;

import calrovia.data.BlastHit;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.Systematic;
import calrovia.data.stringize.ToStringMode;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Node for one cluster of a systematics tree, under the taxon of its BLAST hit
 * of the tree's type. Its children are the cluster's representative and its
 * other sequences.
 */
public class ClusterNode extends AbstractSystematicsNode {

	private final Cluster cluster;
	private final SortedSet<SystematicsNode> children = new TreeSet<SystematicsNode>();

	public ClusterNode(BlastHit.Type type, Cluster cluster) {
		// Clusters without a hit of this type sit under the NOT_IDENTIFIED taxon.
		super(cluster.getBlastHit(type) == null ? Systematic.NOT_IDENTIFIED : cluster.getBlastHit(type).getTaxon());
		this.cluster = cluster;
		incrementCountersBy(cluster);
		InputSequence representative = cluster.getRepresentative();
		// Only the representative's node carries the cluster; the other sequence nodes get null.
		children.add(new SequenceNode(getSystematic(), cluster, representative));
		for (InputSequence sequence : cluster.getSequences()) {
			// Identity comparison, so only the representative object itself is skipped.
			if (sequence != representative) {
				children.add(new SequenceNode(getSystematic(), null, sequence));
			}
		}
	}

	@Override
	public Type getType() {
		return Type.CLUSTER;
	}

	@Override
	public Cluster getCluster() {
		return cluster;
	}

	@Override
	public SortedSet<SystematicsNode> getChildren() {
		return Collections.unmodifiableSortedSet(children);
	}

	@Override
	public void addChild(SystematicsNode child) {
		// The children are fixed by the constructor.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getShortView(ToStringMode mode) {
		return cluster.getShortView(mode);
	}

	@Override
	public String getView(ToStringMode mode) {
		return cluster.getView(mode);
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}

	/**
	 * Clusters sort after the taxa beside them, whatever their names.
	 */
	@Override
	public int compareTo(SystematicsNode o) {
		// Against another cluster or the not identified node, the inherited order decides.
		return o instanceof ClusterNode || o instanceof NotIdentifiedNode ? super.compareTo(o) : 1;
	}

	/**
	 * Every node stands once in a tree, so a node equals only itself.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public int hashCode() {
		// Matches the identity equality above.
		return System.identityHashCode(this);
	}
}
