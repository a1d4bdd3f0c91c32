package calrovia.backend.evaluation;

import calrovia.data.Systematic;
import calrovia.data.stringize.ToStringMode;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Node for one taxon of a systematics tree. Its children are the nodes of
 * its sub-taxa and of the clusters identified as this taxon.
 */
public class InnerSystematicsNode extends AbstractSystematicsNode {

	/**
	 * Sorted by the nodes' compareTo, so cluster nodes follow the sub-taxa.
	 */
	private final SortedSet<SystematicsNode> children = new TreeSet<SystematicsNode>();

	public InnerSystematicsNode(Systematic systematic) {
		super(systematic);
	}

	@Override
	public Type getType() {
		return Type.TAXON;
	}

	@Override
	public SortedSet<SystematicsNode> getChildren() {
		return Collections.unmodifiableSortedSet(children);
	}

	@Override
	public void addChild(SystematicsNode child) {
		// A child that compares equal to one already present is not added, as a TreeSet keeps only
		// one of them.
		children.add(child);
	}

	@Override
	public String getView(ToStringMode mode) {
		return mode.heading(getSystematic().getFullName()) + nClusters + " clusters, " + nUniques + " unique tags, "
				+ nSequences + " sequences";
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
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
