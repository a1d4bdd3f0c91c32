/*
 * Wraps one input sequence as a leaf of the systematics tree. When built with a cluster it reports
 * itself as that cluster's representative, otherwise as a plain sequence. Its counter fields are
 * set once in the constructor, and adding children or incrementing counters throws. Ordering puts
 * representatives first, then shorter sequences, then lower internal ids, while equality and
 * hashing use only the wrapped sequence.
 */
package calrovia.backend.evaluation;

import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.Systematic;
import calrovia.data.stringize.ToStringMode;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public class SequenceNode extends AbstractSystematicsNode {

    private final InputSequence sequence;
    /**
     * Cluster this sequence stands for, or null for an ordinary sequence. Whether it is null alone
     * decides getType and whether getView appends the cluster's view.
     */
    private final Cluster representedCluster;

    public SequenceNode(Systematic s, Cluster c, InputSequence sequence) {
        super(s);
        representedCluster = c;
        this.sequence = sequence;
        // A leaf counts as zero clusters and one unique sequence, while nSequences takes the
        // sequence's own count, so a sequence read 5 times adds 5 there.
        nClusters = 0;
        nUniques = 1;
        nSequences = sequence.getCount();
    }

    /**
     * One shared empty, unmodifiable set serves as the child set of every leaf, so a caller trying
     * to add to it gets UnsupportedOperationException from the wrapper.
     */
    private static final SortedSet<SystematicsNode> EMPTY_SORTED_SET = Collections.unmodifiableSortedSet(new TreeSet<SystematicsNode>());
    @Override
    public void addChild(SystematicsNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Type getType() {
        return representedCluster == null ? Type.SEQUENCE : Type.REPRESENTATIVE;
    }

    @Override
    public InputSequence getSequence() {
        return sequence;
    }

    @Override
    public SortedSet<SystematicsNode> getChildren() {
        return EMPTY_SORTED_SET;
    }

    @Override
    public void incrementCountersBy(Cluster c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getView(ToStringMode mode) {
        // For a representative, the cluster's view follows the sequence's view, separated by the
        // mode's line break and a fixed phrase.
        return sequence.getView(mode)+(representedCluster != null ? mode.endl+"is representative for"+mode.endl+representedCluster.getView(mode) : "");
    }

    @Override
    public String getShortView(ToStringMode mode) {
        return sequence.getShortView(mode);
    }

    @Override
    public String toString() {
        return getView(ToStringMode.ASCII);
    }

    @Override
    public int compareTo(SystematicsNode o) {
        // Only SequenceNode arguments are expected; with assertions disabled, any other node fails
        // the cast below with ClassCastException.
        assert o instanceof SequenceNode;
        SequenceNode other = (SequenceNode) o;
        // Any two representatives compare as 0 and sort before plain sequences. For two plain
        // sequences of lengths 80 and 120 the 80 one comes first, and equal lengths fall back to
        // the internal id.
        if (getType() == Type.REPRESENTATIVE) {
            return o.getType() == Type.REPRESENTATIVE ? 0 : -1;
        } else if (o.getType() == Type.REPRESENTATIVE) {
            return 1;
        } else {
            if (sequence.getLength() != other.sequence.getLength()) {
                return sequence.getLength() < other.sequence.getLength() ? -1 : 1;
            } else {
                int id = sequence.getInternalId();
                int oid = other.sequence.getInternalId();
                return id < oid ? -1 : id > oid ? 1 : 0;
            }
        }
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceNode that = (SequenceNode) o;

        // Equality ignores the systematic and the represented cluster, matching hashCode, which
        // also uses only the sequence.
        return sequence.equals(that.sequence);
    }

    public int hashCode() {
        return sequence.hashCode();
    }
}
