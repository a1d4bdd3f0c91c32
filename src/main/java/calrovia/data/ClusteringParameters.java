package calrovia.data;

import calrovia.backend.Viewable;

import java.io.Serializable;

/**
 * Marker contract for clustering settings that must define value equality.
 */
public interface ClusteringParameters extends Serializable, Viewable {
	@Override
	public boolean equals(Object other);
}
