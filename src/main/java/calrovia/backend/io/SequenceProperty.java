/*
 * Lists header tags that can be attached to FASTA ids as "name=value". Each constant has a name, a
 * pattern that finds an existing tag of that name in an id, and its own way to compute the value
 * from a sequence or its cluster.
 */
package calrovia.backend.io;

import calrovia.data.Cluster;
import calrovia.data.InputSequence;

import java.util.regex.Pattern;

/**
 * A property of a DNA sequence.
 *
 */
public enum SequenceProperty {

    /**
     * Each pattern includes leading whitespace, and \d* also matches an empty value.
     * "unique-tags=" cannot match inside "unique-tags-in-cluster=", because '=' must follow "tags"
     * directly.
     */
    LENGTH("length", Pattern.compile("\\s+length=\\d*")) {
        @Override
        public String computeProperty(InputSequence seq, Cluster cluster) {
            assert (seq != null);
            return Integer.toString(seq.getLength());
        }
    },
    /**
     * The cluster must be given, and its representative must equal the sequence. This is checked
     * only when assertions are on. The same holds for the next constant.
     */
    REPS_NUM_OF_UNIQUES_IN_CLUSTER("unique-tags-in-cluster", Pattern.compile("\\s+unique-tags-in-cluster=\\d*")) {
        @Override
        public String computeProperty(InputSequence seq, Cluster cluster) {
            assert (cluster != null);
            assert(cluster.getRepresentative().equals(seq));
            return Integer.toString(cluster.getNumberOfUniqueSequences());
        }
    },
    REPS_NUM_OF_SEQUENCES_IN_CLUSTER("sequences-in-cluster", Pattern.compile("\\s+sequences-in-cluster=\\d*")) {
        @Override
        public String computeProperty(InputSequence seq, Cluster cluster) {
            assert (cluster != null);
            assert(cluster.getRepresentative().equals(seq));
            return Integer.toString(cluster.getNumberOfAllSequences());
        }
    },
    /**
     * The value is the sequence's own count, not a cluster figure.
     */
    NUM_OF_SEQUENCES("unique-tags", Pattern.compile("\\s+unique-tags=\\d*")) {
        @Override
        public String computeProperty(InputSequence seq, Cluster cluster) {
            assert (seq != null);
            return Integer.toString(seq.getCount());
        }
    };
    private final Pattern findPattern;
    private final String name;

    SequenceProperty(String name, Pattern findPattern) {
        this.name = name;
        this.findPattern = findPattern;
    }

    public Pattern getFindPattern() {
        return findPattern;
    }

    public String getName() {
        return name;
    }

    public abstract String computeProperty(InputSequence seq, Cluster cluster);
}
