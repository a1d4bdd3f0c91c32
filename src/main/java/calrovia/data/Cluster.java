/*
 * Read-only contract for a group of input sequences with a representative, per-barcode counts,
 * BLAST hits and its sample run.
 */
package calrovia.data;

import calrovia.backend.Viewable;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Cluster extends Viewable {
	
	/**
	 * Cluster id used until one is assigned.
	 */
	public final static int VOID_ID = -1;

	public InputSequence getRepresentative();
	public Set<InputSequence> getSequences();
	public List<InputSequence> getSortedSequences();
	public int getNumberOfUniqueSequences();
	
	/**
	 * All sequences means that counts of {@link #getSequences()} will be taken into account.
	 * @return all sequences.
	 */
	public int getNumberOfAllSequences();
	
	/**
	 * Both maps are keyed by barcode; the first counts unique sequences and the second sums their
	 * counts.
	 */
	public Map<String,Integer> getNumberOfUniquesSequencesPerBarcode();
	public Map<String,Integer> getNumberOfAllSequencesPerBarcode();

	public BlastHit getBlastHit(BlastHit.Type type);
	public Map<BlastHit.Type, BlastHit> getBlastHits();
	public SampleRun getSampleRun();
	public int getClusterId();
	public int getSampleId();
	public int getSampleRunId();
}
