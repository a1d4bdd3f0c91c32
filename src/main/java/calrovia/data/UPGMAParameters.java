/*
 * Clustering parameters that also expose a short threshold.
 */
package calrovia.data;

public interface UPGMAParameters extends ClusteringParameters{

    short getThreshold();

}
