package calrovia.data;

import java.util.Map;

/**
 * A pair (prototype sequence of the cluster, blast hit for the prototype).
 * 
 */
public interface MutableBlastHitCluster extends Cluster, UnmodifiablyViewable<Cluster> {

    void storeBlastHit(BlastHit newBlastHit);
    /**
     * Hits are keyed by BlastHit.Type, so there is at most one hit per type.
     */
    void setBlastHits(Map<BlastHit.Type, ? extends BlastHit> blastHits);
    MutableBlastParamsSampleRun getSampleRun();
}
