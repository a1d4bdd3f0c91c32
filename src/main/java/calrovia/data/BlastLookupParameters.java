/*
 * Contract for the database and scoring settings used when running a BLAST lookup.
 */
package calrovia.data;

import calrovia.backend.Viewable;

import java.io.Serializable;

public interface BlastLookupParameters extends Serializable, Viewable {
	public String getFilenameOfBlastDb();
	public String getChecksumOfBlastDb();
	public int getMatchReward();
	public int getDismatchPenalty();
	public int getGapOpenCost();
	public int getGapExtensionCost();
	public int getHitsToEvaluate();
	public int getTaxonSpecifiedThreshold();
}
