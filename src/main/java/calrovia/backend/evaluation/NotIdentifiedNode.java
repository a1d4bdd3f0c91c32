package calrovia.backend.evaluation;

import calrovia.data.Systematic;

/**
 * Node that gathers the clusters without a BLAST hit. It sorts after all its
 * siblings.
 */
public class NotIdentifiedNode extends InnerSystematicsNode {

	public NotIdentifiedNode() {
		// The same taxon that cluster nodes without a hit use.
		super(Systematic.NOT_IDENTIFIED);
	}
}
