package calrovia.backend.evaluation;

import calrovia.data.BlastHit;

/**
 * What a sample saturation curve counts: the clusters (OTUs), or the taxa of
 * one type of BLAST hit.
 */
public enum SampleSaturationType {
	/**
	 * A null hit type selects counting clusters instead of taxa.
	 */
	CLUSTERS("OTUs", null),
	BEST_FIT_TAXA("Taxa of Best Fits", BlastHit.Type.BEST_FIT),
	MAX_HIT_TAXA("Taxa of Max Hits", BlastHit.Type.MAX_HIT);

	private final String view;
	private final BlastHit.Type blastHitType;

	private SampleSaturationType(String view, BlastHit.Type blastHitType) {
		this.view = view;
		this.blastHitType = blastHitType;
	}

	public boolean isUseBlastHits() {
		// False only for CLUSTERS.
		return blastHitType != null;
	}

	/**
	 * @return the type of hit whose taxa are counted, or null when clusters are counted
	 */
	public BlastHit.Type getBlastHitType() {
		return blastHitType;
	}

	@Override
	public String toString() {
		return view;
	}
}
