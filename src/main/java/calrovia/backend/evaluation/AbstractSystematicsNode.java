package calrovia.backend.evaluation;

import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.Systematic;
import calrovia.data.stringize.ToStringMode;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract base class for {@link SystematicsNode}s that implements functionality that is not
 * specific to terminal nodes ({@link ClusterNode}) or to taxonomic nodes ({@link InnerSystematicsNode}).
 */
public abstract class AbstractSystematicsNode implements SystematicsNode {

	protected int nSequences = 0;
	protected int nClusters = 0;
	protected int nUniques = 0;
	/**
	 * Each counter map accumulates per barcode across every cluster passed to incrementCountersBy.
	 * The TreeMap keeps barcodes sorted in any view of it.
	 */
	protected Map<String, Integer> nUniquesPerBarcode = new TreeMap<String, Integer>();
	protected Map<String, Integer> nSeqsPerBarcode = new TreeMap<String, Integer>();
	
	private final Systematic systematic;
	
	protected String shortView;
	
	/**
	 * Constructs a new AbstractSystematicsNode with a null systematic.
	 */
	protected AbstractSystematicsNode() {
		// Leaves the systematic null and shortView unset. A subclass using this constructor
		// assigns shortView itself.
		this.systematic = null;
	}
	
	/**
	 * Constructs a new AbstractSystematicsNode for the given systematic.
	 */
	protected AbstractSystematicsNode(Systematic systematic) {
		this.systematic = systematic;
		// The systematic must be non-null here. The short view defaults to its name.
		this.shortView = systematic.getName();
	}
	
	@Override
	public Systematic getSystematic() {
		return systematic;
	}

	@Override
	public int getNumberOfAllSequences() {
		return nSequences;
	}

	@Override
	public int getNumberOfUniqueTags() {
		return nUniques;
	}

	@Override
	public int getNumberOfAllClusters() {
		return nClusters;
	}

	@Override
	public Map<String, Integer> getNumberOfUniquesSequencesPerBarcode() {
		// This is a read-only view, not a copy, so later incrementCountersBy calls show through
		// it.
		return Collections.unmodifiableMap(nUniquesPerBarcode);
	}

	@Override
	public Map<String, Integer> getNumberOfAllSequencesPerBarcode() {
		return Collections.unmodifiableMap(nSeqsPerBarcode);
	}

	@Override
	public void incrementCountersBy(Cluster cluster) {
		// Each call counts one more cluster and adds its totals, so passing the same cluster twice
		// counts it twice.
		nClusters ++;
		nUniques += cluster.getNumberOfUniqueSequences();
		nSequences += cluster.getNumberOfAllSequences();
		
		for (Map.Entry<String, Integer> entry : cluster.getNumberOfUniquesSequencesPerBarcode().entrySet()) {
			Integer old = nUniquesPerBarcode.get(entry.getKey());
			// A barcode new to this node starts at the cluster's count. For example, barcode A at
			// 3 plus a cluster with 2 for A gives 5.
			nUniquesPerBarcode.put(entry.getKey(), old == null ? entry.getValue() : old.intValue() + entry.getValue());
		}
		
		for (Map.Entry<String, Integer> entry : cluster.getNumberOfAllSequencesPerBarcode().entrySet()) {
			Integer old = nSeqsPerBarcode.get(entry.getKey());
			nSeqsPerBarcode.put(entry.getKey(), old == null ? entry.getValue() : old.intValue() + entry.getValue());
		}
	}

	@Override
	public String getShortView(ToStringMode mode) {
		return shortView;
	}

	@Override
	public Cluster getCluster() {
		return null;
	}

	@Override
	public InputSequence getSequence() {
		return null;
	}
	
	/**
	 * Compares SystematicsNodes by the following criteria: <br/>
	 * 1) {@link NotIdentifiedNode} sorts last. <br/>
	 * 2) {@link ClusterNode}s sort after other nodes.<br/>
	 * 3) Alphabethical order of systematic names, case-insensitive</br>
	 * 
	 * @see Comparable
	 */
	@Override
	public int compareTo(SystematicsNode o) {
		/* bubbles NotIdentifiedNodes to the end */
		if (this instanceof NotIdentifiedNode) {
			// Checking this before the argument makes a NotIdentifiedNode sort after everything.
			return 1;
		}
		if (o instanceof NotIdentifiedNode) {
			return -1;
		}

		/* bubbles ClusterNodes beyond InnerSystematicsNodes */
		if (o instanceof ClusterNode) {
			// At this point neither node is a NotIdentifiedNode, and a ClusterNode argument sorts
			// after this node.
			return -1;
		}
		
		return String.CASE_INSENSITIVE_ORDER.compare(getSystematic().getName(), o.getSystematic().getName());
	}
	
	@Override
	public boolean equals(Object obj) {
		// These nodes cannot be used as keys in hash-based collections. Sorted sets rely on
		// compareTo alone.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int hashCode() {
		throw new UnsupportedOperationException();
	}
}
