package calrovia.backend;

import calrovia.data.MutableSampleRun;

/**
 * Clustering progress is reported through the Task listener methods.
 */
public interface Clusterer extends Task {
	
	/**
	 * Clusters the given sample run taking the 'clustered' attributes of the
	 *  contained sequences into account. Only contained sequences which have
	 *  'clustered == false' are taken into account, i.e. clustered sequences
	 *  remain in their clusters, other sequences are assigned to clusters
	 *  according to the clustering method.
	 * @throws BackendException 
	 */
	public void cluster( MutableSampleRun s ) throws BackendException;
	
}
