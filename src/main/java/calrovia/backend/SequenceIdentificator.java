package calrovia.backend;

import calrovia.backend.evaluation.BlastTestCallback;
import calrovia.data.MutableBlastHitCluster;

import java.util.List;

/**
 * lookup performs network BLAST calls, so it belongs off the GUI thread, like testBlastSetup.
 */
public interface SequenceIdentificator extends Task {
	
	/**
	 * Does a BLAST search for the given clusters. Updates the {@link Taxon}
	 * of all {@link MutableBlastHitCluster}s as well as the
	 * {@link MutableInputSequence}s of all their {@link MutableBlastHitCluster.BlastHit}s to
	 * the consensus of the BLAST hits or 'unknown' respectively. 'Unresolved'
	 * may be used if the BLAST hits list contains more than one Taxon.
	 * 
	 * @param clusters clusters for which a BLAST search has to be done
	 * @throws BackendException 
	 */
	public void lookup(List<? extends MutableBlastHitCluster> clusters)
			throws BackendException;
	
	/**
	 * Performs some (service) request to the configured BLAST service and calls callback.reportResult with true if it has  worked and false if it failed.
	 * This is intended for testing a configuration (such as e.g. http://blast.ncbi.nlm.nih.gov/
	 * and no filters).
	 * This should be called in a thread separate from the GUI thread.
	 */
	public void testBlastSetup(BlastTestCallback callback);
}
