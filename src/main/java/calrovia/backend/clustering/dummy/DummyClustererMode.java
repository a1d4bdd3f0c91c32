package calrovia.backend.clustering.dummy;

/**
 * This enumeration basically is/behaves/can be handled like
 * a boolean, but having an enum for a case like this increases
 * readability.
 * It decides how a DummyClusterer groups the sequences.
 */
public enum DummyClustererMode {
    /**
     * Put all sequences in one cluster.
     */
    PUT_ALL_SEQUENCES_IN_ONE_BIG_CLUSTER,

    /**
     * Put each sequence in a cluster of its own.
     */
    PUT_ALL_SEQUENCES_IN_CLUSTERS_OF_THEIR_OWN
}
