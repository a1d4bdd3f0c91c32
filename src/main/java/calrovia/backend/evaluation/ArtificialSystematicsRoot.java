/*
 * Root of a systematics tree for one BlastHit type: its title comes from that type, other nodes
 * are attached below it and kept sorted, and its cluster, tag and sequence counters (filled
 * through the inherited incrementCountersBy) are rendered by getView. The root refuses compareTo,
 * so it cannot be ordered among other nodes.
 */
package calrovia.backend.evaluation;

import calrovia.data.BlastHit;
import calrovia.data.stringize.ToStringMode;

import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class ArtificialSystematicsRoot extends AbstractSystematicsNode {
	
	/**
	 * Ordered by the nodes' own compareTo; a node comparing as 0 to an existing child is not
	 * added.
	 */
	private final SortedSet<SystematicsNode> children = new TreeSet<SystematicsNode>();
	
	/**
	 * Uses the no-argument base constructor, so getSystematic returns null here.
	 */
	public ArtificialSystematicsRoot(BlastHit.Type type) {
		shortView = getArtificialRootName(type);
	}

	@Override
	public SystematicsNode.Type getType() {
		return SystematicsNode.Type.TAXON;
	}
	
	@Override
	public SortedSet<SystematicsNode> getChildren() {
		return Collections.unmodifiableSortedSet(children);
	}
	
	@Override
	public void addChild(SystematicsNode node) {
		children.add(node);
	}

	@Override
	public String getShortView(ToStringMode mode) {
		return mode.strong(shortView);
	}
	
	@Override
	public String getView(ToStringMode mode) {
		StringBuilder r = new StringBuilder();
		r.append(mode.heading(shortView));
		// The plural "s" is added only for counts above 1, so a count of 0 prints "0 cluster".
		r.append(mode.endl).append(nClusters).append(" cluster").append((nClusters > 1 ? "s" : "")).append(", ")
			.append(nUniques).append(" unique tag").append((nUniques > 1 ? "s" : "")).append(", ")
			.append(nSequences).append(" sequence").append((nSequences > 1 ? "s" : ""));
		
		// The barcode section is skipped only when "none" is the sole barcode key; an empty map
		// still prints the heading.
		if (getNumberOfUniquesSequencesPerBarcode().size() > 1 || !getNumberOfUniquesSequencesPerBarcode().containsKey("none")) {
			r.append(mode.littleHead("Counts per barcode"));
			Map<String, String> countsPerBarcode = new TreeMap<String, String>();
			for (String barcode : getNumberOfUniquesSequencesPerBarcode().keySet()) {
				countsPerBarcode.put(barcode, 
						getNumberOfUniquesSequencesPerBarcode().get(barcode) + " Unique Tags, " + getNumberOfAllSequencesPerBarcode().get(barcode) + " Sequences");
			}
			r.append(mode.description(countsPerBarcode));
		}
		return r.toString();
	}
	
	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}
	
	public static String getArtificialRootName(BlastHit.Type type) {
		switch (type) {
		case BEST_FIT:
			return "Systematics Tree of Best Fits" ;
		case MAX_HIT: 
			return "Systematics Tree of Maximum Hits" ;
		default: 
			// Any type other than the two handled ones ends in an AssertionError.
			throw new AssertionError();
		}
	}
	
	@Override
	public int compareTo(SystematicsNode o) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int hashCode() {
		// Every root equals every other root, so a constant hash keeps hashCode consistent with
		// equals.
		return 42;
	}

	@Override
	public boolean equals(Object obj) {
		return obj.getClass() == ArtificialSystematicsRoot.class;
	}
}
