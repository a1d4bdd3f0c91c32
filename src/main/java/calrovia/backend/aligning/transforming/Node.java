package calrovia.backend.aligning.transforming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The primary task of this is to implement a trie in a modular way and with
 * acceptable storage complexity.
 * <p>
 * I.e., many properties of this class are specific to the use case of the {@link SequenceTrie}.
 * <p>
 * Nodes store their parent in order to enable backwards tree walks; the label of
 * the edge from the parent is looked up in the parent on demand.
 * <p>
 * Note that nodes know their parent, hence, in order to insert a node into a
 * trie, both the child of the parent and the parent of the node need to be set.
 */
abstract class Node {
    protected Node parent;
    protected final AlphabetWithEndMarker alphabet;

    Node(AlphabetWithEndMarker alphabet) {
        this.alphabet = alphabet;
    }

    final void setParent(Node parent) {
        this.parent = parent;
    }

    abstract boolean isLeaf();
    abstract boolean isUnary();
    boolean isRoot() { return parent == null; }
    abstract Node getChild(char symbol) throws UnsupportedOperationException;
    abstract List<Node> getChildren() throws UnsupportedOperationException;
    abstract void setChild(char symbol, Node child) throws UnsupportedOperationException;
    final Node getParent() { return parent; }
    /**
     * Found by scanning the parent's children in alphabet order and comparing by identity, so the
     * cost grows with the alphabet size.
     */
    final char getEdgeFromParentLabel() {
        // The root has no incoming edge to label.
        if (parent == null) throw new NoSuchElementException();
        for (char c : alphabet.getAlphabet()) {
            if (parent.getChild(c) == this) return c;
        }
        // Reached only when the parent does not hold this node under any symbol, i.e. the two
        // links were updated inconsistently.
        throw new IllegalStateException();
    }

    abstract List<EndMarkerTerminatedSequence> getSequences() throws UnsupportedOperationException;


    static final class Leaf extends Node {
        private List<EndMarkerTerminatedSequence> seqs;


        Leaf(AlphabetWithEndMarker alphabet, EndMarkerTerminatedSequence... seqs) {
            super(alphabet);
            if (seqs == null) throw new IllegalArgumentException();
            // Arrays.asList wraps the caller's array without copying it, so later writes to that
            // array show through this leaf.
            this.seqs = Arrays.asList(seqs);
        }

        Leaf(AlphabetWithEndMarker alphabet, List<EndMarkerTerminatedSequence> seqs) {
            super(alphabet);
            if (seqs == null) throw new IllegalArgumentException();
            // This constructor copies the list, so the caller may keep changing its own list
            // afterwards.
            this.seqs = new ArrayList<>(seqs);
        }

        @Override
        Node getChild(char symbol) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        boolean isLeaf() {
            return true;
        }

        @Override
        void setChild(char symbol, Node child) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "Leaf[" + getSequences().toString() + "]";
        }

        @Override
        List<EndMarkerTerminatedSequence> getSequences() throws UnsupportedOperationException {
            // A read-only view; to add a sequence a new leaf is built and swapped in under the
            // parent.
            return Collections.unmodifiableList(seqs);
        }

        @Override
        List<Node> getChildren() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        boolean isUnary() {
            return false;
        }

        @Override
        char getNextChildSymbol(char currentSymbol) {
            throw new UnsupportedOperationException("Not supported.");
        }
    }

    /**
     * Returns the next symbol after currentSymbol under which a child exists, or the alphabet's
     * invalid symbol when there is none.
     */
    abstract char getNextChildSymbol(char currentSymbol);

    static final class InnerUnary extends Node {
        private Node child;
        private char childSymbol;

        InnerUnary(AlphabetWithEndMarker alphabet) {
            super(alphabet);
        }

        @Override
        Node getChild(char symbol) {
            // A symbol other than the stored one yields null, which insert treats as a missing
            // child and handles by turning this node into a non-unary one.
            return symbol == childSymbol ? child : null;
        }

        @Override
        boolean isLeaf() {
            return false;
        }

        @Override
        List<EndMarkerTerminatedSequence> getSequences() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        void setChild(char symbol, Node child) throws UnsupportedOperationException {
            // Overwrites any earlier child, since a unary node can hold only one edge.
            this.child = child;
            this.childSymbol = symbol;
        }

        @Override
        public String toString() {
            if (child == null) return "InnerUnary[]";
            return "InnerUnary[" + childSymbol + "->" + child.toString() + "]";
        }

        @Override
        List<Node> getChildren() throws UnsupportedOperationException {
            List<Node> res = new ArrayList<>(1);
            if (child != null) res.add(child);
            return res;
        }

        @Override
        boolean isUnary() {
            return true;
        }

        @Override
        char getNextChildSymbol(char currentSymbol) {
            // by definition of the trie, a unary node only ever has a single
            // child. Hence, there might be no other child and from this point,
            // there is nothing to the right anymore.
            return alphabet.getInvalidSymbol();
        }
    }

    static final class InnerNonUnary extends Node {
        Node[] children;

        InnerNonUnary(AlphabetWithEndMarker alphabet) {
            super(alphabet);
            // One slot more than the alphabet size, so every index returned by getIndex, end
            // marker included, fits.
            this.children = new Node[alphabet.getSize() + 1];
        }

        /**
         * Convert a unary node into a non-unary one.
         * @param from The unary node whose child is taken over (the parent of
         *             {@code from} is not told about the new node).
         */
        InnerNonUnary(Node.InnerUnary from) {
            this(from.alphabet);
            // Only the first child found is taken over, which is correct because a unary node has
            // at most one child.
            for (char l : alphabet.getAlphabet()) {
                Node child = from.getChild(l);
                if (child != null) {
                    this.setChild(l, child);
                    // The child must point to the new node, or walks upward would reach the
                    // replaced unary node.
                    child.setParent(this);
                    break;
                }
            }
        }

        @Override
        Node getChild(char symbol) {
            return children[alphabet.getIndex(symbol)];
        }

        @Override
        boolean isLeaf() {
            return false;
        }

        @Override
        List<EndMarkerTerminatedSequence> getSequences() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setChild(char symbol, Node child) throws UnsupportedOperationException {
            children[alphabet.getIndex(symbol)] = child;
        }

        @Override
        public String toString() {
            StringBuilder res = new StringBuilder("InnerNodeNonUnary[");
            for (char c : alphabet.getAlphabet()) {
                Node child = getChild(c);
                if (child != null) {
                    String cs = child.toString();
                    res.append(c);
                    res.append("->");
                    res.append(cs);
                    res.append(",");
                }
            }
            res.append("]");
            return res.toString();
        }

        @Override
        List<Node> getChildren() throws UnsupportedOperationException {
            // Children are listed in alphabet order, which traversals and getFrontier rely on for
            // left-to-right order.
            List<Node> res = new ArrayList<>(2);
            for (char c : alphabet.getAlphabet()) {
                Node child = getChild(c);
                if (child != null) res.add(child);
            }
            return res;
        }

        @Override
        boolean isUnary() {
            return false;
        }

        @Override
        char getNextChildSymbol(char currentSymbol) {
            Node child = null;
            // Stops at the first symbol that has a child or once the successors run out; the
            // symbol passed in is never returned as the result.
            while (child == null && currentSymbol != alphabet.getInvalidSymbol()) {
                currentSymbol = alphabet.successor(currentSymbol);
                if (currentSymbol != alphabet.getInvalidSymbol()) {
                    child = getChild(currentSymbol);
                }
            }
            return currentSymbol;
        }
    }
}
