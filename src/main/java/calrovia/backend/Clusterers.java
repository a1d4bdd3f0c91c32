/*
 * Lists the clustering methods on offer, each with a long and a short label. getView, getShortView
 * and toString return these labels whatever ToStringMode is passed.
 */
package calrovia.backend;

import calrovia.data.stringize.ToStringMode;

import java.util.EnumSet;

/**
 * A list of all available clusterers.
 */
public enum Clusterers implements Viewable {
	
	UPGMA_AVG(
			"Average Similarity",
			"UPGMA Avg"
			),
	UPGMA_MIN(
			"Minimal Similarity",
			"UPGMA Min"
			),
	UPGMA_MAX(
			"Maximal Similarity",
			"UPGMA Max"
			),
	DUMMY_CLUSTERER_JOIN_ALL(
			"Dummy Clusterer (One Cluster)",
			"One Cluster"
			),
	DUMMY_CLUSTERER_ONLY_SINGLETONS(
			"Dummy Clusterer (Singletons)",
			"Singletons"
			);
	
	/**
	 * The two constants that are not UPGMA variants. EnumSet gives constant-time contains checks
	 * on them.
	 */
	public static final EnumSet<Clusterers> DUMMY_CLUSTERERS =
		EnumSet.of(DUMMY_CLUSTERER_JOIN_ALL, DUMMY_CLUSTERER_ONLY_SINGLETONS);
	
	private final String name;
	private final String shortName;
	
	private Clusterers( String name, String shortName ) {
		this.name = name;
		this.shortName = shortName;
	}

	/**
	 * Returns the same label for every mode, so a mode-specific display of a clusterer is never
	 * possible here.
	 */
	@Override
	public String getView(ToStringMode mode) {
		return this.name; // same for all modes
	}
	@Override
	public String getShortView(ToStringMode mode) {
		return this.shortName; // same for all modes
	}
	@Override
	public String toString() {
		return name;
	}
}
