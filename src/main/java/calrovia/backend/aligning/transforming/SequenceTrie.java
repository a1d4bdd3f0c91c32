/*
 * Builds a trie of input sequences, each extended by the alphabet's end marker, answers membership
 * queries, prints statistics about the tree's shape, and lists the leaves left to right as a
 * HoppsList with step counts. insert and contains walk down from the non-unary root one symbol per
 * edge; a leaf holds every inserted copy of one distinct sequence, and size counts those leaves.
 * Single-child inner nodes are InnerUnary and are swapped for InnerNonUnary nodes when a second
 * child appears; each swap must update both the parent's child slot and the child's parent
 * pointer. The walk methods feed NodeVisitor instances, which printAnalysis uses for four Analyser
 * passes.
 */
package calrovia.backend.aligning.transforming;

import calrovia.backend.aligning.HoppsList;
import calrovia.data.InputSequence;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;

final class SequenceTrie {

    /**
     * Created as an InnerNonUnary and never replaced, so the root is never unary and the
     * unary-conversion steps in insert always find a parent to rewire.
     */
    private Node root;
    /**
     * Number of leaves, i.e. distinct sequences; inserting a duplicate leaves it unchanged.
     * getFrontier relies on it equalling the leaf count.
     */
    private int size = 0;
    private final AlphabetWithEndMarker alphabet;


    SequenceTrie(AlphabetWithEndMarker alphabet) {
        this.alphabet = alphabet;
        root = emptyTrie();
    }

    private Node emptyTrie() {
        return new Node.InnerNonUnary(alphabet);
    }

    /**
     * Finds where the end-marked sequence leaves the existing paths and hangs a leaf there; a leaf
     * met on the way is pushed down a chain of unary nodes until the two sequences differ. All
     * sequences in one leaf have equal symbols, because a sequence only joins a leaf once its end
     * marker matches too.
     */
    void insert(InputSequence sequence) {
        final EndMarkerTerminatedSequence s = new EndMarkerTerminatedSequence(sequence, alphabet.endMarker());

        assert !root.isLeaf();
        int nextPos = 0;
        final int len = s.length();
        // start with root
        Node current = root;
        char symbol;
        // Edge label that led into current; it starts at 0 but is only read when current is unary,
        // which the root never is, so it has been set by then.
        char previousSymbol = 0;
        while (nextPos < len) {
            symbol = s.baseAt(nextPos++);
            Node next = current.getChild(symbol);
            assert !current.isLeaf();
            if (next == null) {
                // not present before
                // insert a path that stops with a leaf
                if (current.isUnary()) {
                    // A unary node cannot hold a second child, so its one child is moved into a
                    // new non-unary node, which then takes the unary node's place under its
                    // parent.
                    Node newBinary = new Node.InnerNonUnary((Node.InnerUnary) current);
                    // tell current parent about this
                    current.getParent().setChild(previousSymbol, newBinary);
                    // The parent pointer must be set as well, since getEdgeFromParentLabel and the
                    // frontier walk move upwards through it.
                    newBinary.setParent(current.getParent());
                    current = newBinary; // the new node is rooted a the path that is just inserted
                }
                // The new leaf holds only s; size grows because a distinct sequence was added.
                Node.Leaf leaf = new Node.Leaf(alphabet, s);
                leaf.setParent(current);
                current.setChild(symbol, leaf); // current might be a unary node
                // that cannot represent the current node's state!
                size++;
                return;
            } else if (!next.isLeaf()){
                // Edges labelled with the end marker lead only to leaves, so a path that continues
                // here cannot have ended yet.
                assert (symbol != alphabet.endMarker());
                // not added to leaf that has been reached, i.e. has children
                // i.e. continue to follow the existing path, since it contains
                // the current sequence as a prefix and hence will be part of
                // the trie
                current = next;
                previousSymbol = symbol;
            } else {
                // we reached a leaf node
                if (symbol == alphabet.endMarker()) {
                    // the current sequence equals the sequences in this leaf
                    List<EndMarkerTerminatedSequence> seqsInLeaf = next.getSequences();
                    // Reaching a leaf over the end-marker edge means s equals its sequences; Leaf
                    // exposes an unmodifiable list, so a new leaf with the copied list plus s
                    // replaces the old one under the same edge, and size stays the same.
                    List<EndMarkerTerminatedSequence> newSeqsInLeaf = new ArrayList<>(seqsInLeaf.size() + 1);
                    newSeqsInLeaf.addAll(seqsInLeaf);
                    newSeqsInLeaf.add(s);
                    assert (newSeqsInLeaf.size() == seqsInLeaf.size() + 1);
                    // TODO make leaf mutable or a leaf singleton
                    Node.Leaf newLeaf = new Node.Leaf(alphabet, newSeqsInLeaf);
                    newLeaf.setParent(next.parent);
                    next.parent.setChild(symbol, newLeaf);
                    // there is nothing to be done since all predecessors are already part of the trie
                    return;
                } else {
                    assert symbol != alphabet.endMarker();
                    // the existing sequences share a prefix with this one
                    // -> prefix the \emph{leaf} of the previous sequence(s)
                        // i.e. make paths that end in a leaf until they differ
                        // and then insert both differing leaves
                        // needs to make sure that it also works for sequences of different length.

                    List<EndMarkerTerminatedSequence> oldSequences = next.getSequences();
                    // Every sequence in the leaf has the same symbols, so the first stands for all
                    // of them in the comparison below.
                    EndMarkerTerminatedSequence oldS = oldSequences.get(0);
                    Node parentOfLeaf = current;
                    char leafSymbol = symbol;
                    // The leaf is replaced by a unary node; the old leaf's sequences are hung
                    // lower once s and oldS diverge.
                    Node.InnerUnary inner = new Node.InnerUnary(alphabet);
                    current.setChild(symbol, inner); // replace leaf with newly made inner node
                    inner.setParent(current);
                    current = inner;
                    Node.Leaf oldSLeaf, sLeaf;
                    // nextPos already points past symbol, so these are the first symbols below the
                    // shared edge.
                    char oldSSymbol = oldS.baseAt(nextPos);
                    char sSymbol = s.baseAt(nextPos);
                    // Equals leafSymbol, the edge into inner, which is needed if inner itself is
                    // converted to non-unary.
                    previousSymbol = s.baseAt(nextPos - 1);
                    // Example: the leaf under A holds ACG$ and s is ACT$; the loop adds one unary
                    // node under C, then stops at G versus T, and the node reached by AC becomes
                    // non-unary with leaves under G and T. The loop cannot run past either end,
                    // because an end marker on only one side makes the symbols differ.
                    while (oldSSymbol == sSymbol) {
                        // Both sequences ended together, so the unary chain built so far is
                        // dropped by putting the enlarged leaf back on the original edge; size
                        // does not change.
                        if (sSymbol == alphabet.endMarker()) {
                            // this sequence equals the former ones
                            // just add it to their leaf
                            List<EndMarkerTerminatedSequence> seqsInLeaf = next.getSequences();
                            List<EndMarkerTerminatedSequence> newSeqsInLeaf = new ArrayList<>(seqsInLeaf.size() + 1);
                            newSeqsInLeaf.addAll(seqsInLeaf);
                            newSeqsInLeaf.add(s);
                            Node.Leaf newLeaf = new Node.Leaf(alphabet, newSeqsInLeaf);
                            assert (newSeqsInLeaf.size() == seqsInLeaf.size() + 1);
                            // remove the previous leaf and add to the grandparent the also grandchild
                            newLeaf.setParent(parentOfLeaf);
                            parentOfLeaf.setChild(leafSymbol, newLeaf);
                            return;
                        }
                        Node.InnerUnary newInner = new Node.InnerUnary(alphabet);
                        current.setChild(sSymbol, newInner);
                        newInner.setParent(current);
                        current = newInner;
                        nextPos++;
                        previousSymbol = sSymbol;
                        sSymbol = s.baseAt(nextPos);
                        oldSSymbol = oldS.baseAt(nextPos);
                    }
                    // when we end up here, there are two different sequences
                    // that end in leaves
                        // the two leaves need to be added
                        // the one inner node needs to be replaced by a non-unary node
                    Node newBinary = new Node.InnerNonUnary((Node.InnerUnary) current);
                    // tell current parent about this
                    current.getParent().setChild(previousSymbol, newBinary);
                    // The last unary node of the chain still has no child, so the converted node
                    // starts empty; previousSymbol is the edge from its parent to it.
                    newBinary.setParent(current.getParent());
                    current = newBinary; // the new node is rooted a the path that is just inserted
                    // Both leaves hang under the new non-unary node at their first differing
                    // symbols; the old leaf's whole list moves along, and only s counts as a new
                    // distinct sequence.
                    sLeaf = new Node.Leaf(alphabet, s);
                    oldSLeaf = new Node.Leaf(alphabet, oldSequences);
                    sLeaf.setParent(current);
                    oldSLeaf.setParent(current);
                    current.setChild(sSymbol, sLeaf);
                    current.setChild(oldSSymbol, oldSLeaf);
                    size++;
                    return;
                }
            }
        }

    }

    /**
     * Follows s symbol by symbol; the first leaf reached decides, by comparing the string form of
     * its first sequence with s, since that leaf's sequences all share the same symbols.
     */
    boolean contains(InputSequence sequence) {
        EndMarkerTerminatedSequence s = new EndMarkerTerminatedSequence(sequence, alphabet.endMarker());
        int pos = 0;
        final int len = s.length();
        Node current = root;
        char symbol;
        while (pos < len) {
            symbol = s.baseAt(pos++);
            Node next = current.getChild(symbol);
            if (next == null) {
                // not present before
                return false;
            } else if (!next.isLeaf()){
                assert (symbol != alphabet.endMarker());
                // not added to leaf that has been reached, i.e. has children
                // i.e. continue to follow the existing path, since it contains
                // the current sequence as a prefix and hence will be part of
                // the trie
                current = next;
            } else {
                // we reached a leaf node
                return next.getSequences().get(0).stringRep().equals(s.stringRep());
            }
        }
        // The last symbol is the end marker, whose edge is either absent or a leaf, so a
        // consistent trie returns before the loop ends.
        throw new IllegalStateException();
    }

    /**
     * Runs four visitors over the trie in pre-order and prints each result; the later ones size
     * their collections from counts stored by the first, so its finalizeAnalysis must run before
     * they are constructed, otherwise getMeasure yields null and the Integer unboxing throws
     * NullPointerException.
     */
    void printAnalysis() {
        Analyser numberOfNodes = new Analyser() {
            int numberOfInnerNodes = 0, numberOfLeaves = 0, numberOfDollarLeaves = 0;
            @Override
            public void visit(Node node) {
                if (node.isLeaf()) {
                    numberOfLeaves++;
                    // getEdgeFromParentLabel scans the parent's slots through the alphabet, so
                    // this check costs up to one child lookup per symbol.
                    if (node.getEdgeFromParentLabel() == alphabet.endMarker()) numberOfDollarLeaves++;
                } else numberOfInnerNodes++;
            }

            @Override
            public String finalizeAnalysis() {
                measures.put("numberOfInnerNodes", numberOfInnerNodes);
                measures.put("numberOfLeaves", numberOfLeaves);
                measures.put("numberOfDollarLeaves", numberOfDollarLeaves);
                return new StringBuilder()
                        .append("The tree consists of ").append(numberOfInnerNodes)
                        .append(" inner nodes").append(" and ").append(numberOfLeaves)
                        .append(" leaves.").append("\n The tree contained ")
                        .append(numberOfDollarLeaves)
                        .append(" leaves reached with a dollar edge, i.e. those ")
                        .append("sequences are suffices of other sequences")
                        .toString();
            }
        };
        this.preOrderTreeWalk(numberOfNodes);
        System.out.println(numberOfNodes.finalizeAnalysis());

        Analyser averageFanOut = new Analyser() {
            List<Integer> degrees = new ArrayList<>((Integer) numberOfNodes.getMeasure("numberOfInnerNodes"));

            @Override
            public void visit(Node node) {
                // Covers the root and every inner node, unary ones included, recording how many
                // non-null children each has.
                if (!node.isLeaf()) degrees.add(node.getChildren().size());
            }

            @Override
            String finalizeAnalysis() {
                long sum = 0;
                long sumNotUnary = 0;
                int numNotUnary = 0;
                for (int j : degrees) {
                    sum += j;
                    if (j > 1) {
                        sumNotUnary += j;
                        numNotUnary++;
                    }
                }
                double avg = ((double) sum) / degrees.size();
                // If no inner node has more than one child, this is 0.0/0.0 and NaN is printed.
                double avgNotUnary = ((double) sumNotUnary) / ((double) numNotUnary);
                measures.put("averageFanOut", avg);
                measures.put("averageFanOutNotUnary", avgNotUnary);
                return new StringBuilder()
                        .append("The inner nodes in the trie have an average fanout/degree of ").append(avg)
                        .append("\n")
                        .append("The inner nodes that are NOT unary have average ")
                        .append("fanout/degree of ").append(avgNotUnary).append("\n")
                        .toString();
            }
        };
        this.preOrderTreeWalk(averageFanOut);
        System.out.println(averageFanOut.finalizeAnalysis());

        Analyser sequenceStats = new Analyser() {
            List<Integer> lengths = new ArrayList<>((Integer) numberOfNodes.getMeasure("numberOfLeaves"));
            List<Integer> occurrences = new ArrayList<>((Integer) numberOfNodes.getMeasure("numberOfLeaves"));

            @Override
            public void visit(Node node) {
                if (node.isLeaf()) {
                    // Only the first sequence of each leaf is measured, so each distinct sequence
                    // counts once however many copies the leaf holds.
                    lengths.add(node.getSequences().get(0).length());
                    occurrences.add(node.getSequences().get(0).getSequence().getCount());
                }
            }

            @Override
            String finalizeAnalysis() {
                long sum = 0;
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for (int l : lengths) {
                    sum += l;
                    if (l < min) min = l;
                    if (l > max) max = l;
                }
                // On an empty trie the lists are empty, so min and max stay at their sentinel
                // values and the average is NaN.
                double avg = ((double) sum) / lengths.size();
                measures.put("maxSequenceLength", max);
                measures.put("minSequenceLength", min);
                measures.put("averageSequenceLength", avg);
                final String lens = "The sequences in this trie have lengths in [" + min + ", " + max
                        + "]. The average length is " + avg + ".";

                sum = 0;
                min = Integer.MAX_VALUE;
                max = Integer.MIN_VALUE;
                for (int l : occurrences) {
                    sum += l;
                    if (l < min) min = l;
                    if (l > max) max = l;
                }
                avg = ((double) sum) / occurrences.size();
                measures.put("maxSequenceOccurrence", max);
                measures.put("minSequenceOccurrence", min);
                measures.put("averageSequenceOccurrence", avg);

                return new StringBuilder()
                        .append(lens)
                        .append("\nThe sequences in this trie have occurrences in ")
                        .append("[").append(min).append(", ").append(max).append("]. ")
                        .append("The average number of ").append("occurrences is ")
                        .append(avg).append(".")
                        .toString();
            }
        };
        this.preOrderTreeWalk(sequenceStats);
        System.out.println(sequenceStats.finalizeAnalysis());

        Analyser depths = new Analyser() {
            // A capacity of node count * 4/3 + 1 keeps the map under HashMap's default 0.75 load
            // factor, so it never rehashes; for example 300 nodes give 401.
            Map<Node, Integer> depths =
                    new HashMap<>((
                            ((Integer) numberOfNodes.getMeasure("numberOfLeaves"))
                            +
                            ((Integer) numberOfNodes.getMeasure("numberOfInnerNodes"))
                    ) * 4/3 + 1);
            List<Integer> leafDepths = new ArrayList<>((Integer) numberOfNodes.getMeasure("numberOfLeaves"));
            List<Integer> commonPrefixLengths = new ArrayList<>((Integer) numberOfNodes.getMeasure("numberOfLeaves"));


            @Override
            public void visit(Node node) {
                // Pre-order visits a parent before its children, so every non-root node already
                // has its depth stored when visited; each inner node stores its depth + 1 for its
                // children.
                if (node.isRoot()) {
                    depths.put(node, 0);
                    for (Node child : node.getChildren()) depths.put(child, 1);
                } else if (!node.isLeaf()) {
                    int myDepth = depths.get(node);
                    for (Node child : node.getChildren()) depths.put(child, myDepth + 1);
                } else {
                    leafDepths.add(depths.get(node));
                }
            }

            @Override
            String finalizeAnalysis() {
                long sum = 0;
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for (int l : leafDepths) {
                    sum += l;
                    if (l < min) min = l;
                    if (l > max) max = l;
                }
                double avg = ((double) sum) / leafDepths.size();
                measures.put("maxLeafDepth", max);
                measures.put("minLeafDepth", min);
                measures.put("averageLeafDepth", avg);
                return "The leaves in this trie have dephts in [" + min + "," + max
                        + "], the average depth is " + avg + ".";
            }
        };
        this.preOrderTreeWalk(depths);
        System.out.println(depths.finalizeAnalysis());

    }

    /**
     * Callback for the tree walks, invoked once per node.
     */
    static interface NodeVisitor {
        void visit(Node node);
    }

    /**
     * A visitor that gathers data in its own fields during a walk, then in finalizeAnalysis stores
     * results in measures and returns a report; getMeasure sees only what finalizeAnalysis has
     * stored.
     */
    static abstract class Analyser implements NodeVisitor {
        protected Map<String, Object> measures = new HashMap<>();
        public abstract void visit(Node node);

        abstract String finalizeAnalysis();

        final Object getMeasure(String name) {
            return measures.get(name);
        }
    }

    /**
     * Retrieve the fronteir of the trie, which simply the leaves as seen from left to
     * right.
     *
     * @return  The fronteir, i.e. a sorted list of all sequences that are
     * in this trie
     */
    HoppsList getFrontier() {
        // Walks leaf to leaf from left to right: from each leaf it climbs while the node is unary
        // or has no child after the edge it came up from, then steps right and descends through
        // leftmost children. stepsUp and stepsDown count those edges, and each entry adds
        // suffixLength, the sequence length minus the leaf's depth; for example, length 5 at depth
        // 3 after climbing 2 edges gives an up count of 2 + 2 = 4.
        HoppsListImpl res = new HoppsListImpl(size);

        Node left, right, cur, last;
        left = root;
        short stepsDown = 0;
        short oldStepsDown = 0;
        int curDepth = 0;
        int leftDepth;
        boolean veryLeftmostLeaf = true;
        // An empty trie has only the childless root, so the descent below would fail on get(0).
        if (size == 0) return res;
        do {
            // getChildren follows alphabet order, so index 0 is the leftmost child.
            left = left.getChildren().get(0);
            curDepth++;
        } while (!left.isLeaf());
        assert (left.isLeaf()); // the left-most leaf of the trie

        // Runs once per leaf except the rightmost, which has no right neighbour and is handled
        // after the loop; this needs size to equal the leaf count.
        for (int leafNr = 0; leafNr < size - 1; leafNr++) {
            short stepsUp = 1;
            last = left;
            leftDepth = curDepth;
            cur = left.getParent();
            curDepth--;
            // isUnary is tested first, so the label lookup is skipped for unary nodes; the root
            // stops the climb, and while leaves remain it still has a child to the right.
            while (!cur.isRoot()
                    && (  cur.isUnary()
                    || alphabet.getInvalidSymbol() == cur.getNextChildSymbol(last.getEdgeFromParentLabel()))) {
                last = cur;
                cur = cur.getParent();
                stepsUp++;
                curDepth--;
            }
            stepsDown = 1;
            curDepth++;
            // Steps into the next child right of the edge just climbed, then follows leftmost
            // children down to the next leaf.
            right = cur.getChild(cur.getNextChildSymbol(last.getEdgeFromParentLabel()));
            last = cur;
            while (!right.isLeaf()) {
                last = right;
                right = right.getChildren().get(0);
                stepsDown++;
                curDepth++;
            }

            List<EndMarkerTerminatedSequence> seqsInLeft = left.getSequences();
            // Narrowed to short, like the step counts stored in the entries.
            short suffixLength = (short) (seqsInLeft.get(0).getSequence().getLength() - leftDepth);
            int index = 0;
            // The leftmost leaf has no predecessor; this start value makes its first entry's down
            // count, oldStepsDown + suffixLength, come out as -1.
            if (veryLeftmostLeaf) {
                veryLeftmostLeaf = false;
                oldStepsDown = (short) (-1 - suffixLength);
            }

            // Only the first copy carries the down count from the previous leaf and only the last
            // copy carries the up count to the next one; copies in between get 0.
            for (EndMarkerTerminatedSequence s : seqsInLeft) {
                HoppsListImpl.EntryImpl e = new HoppsListImpl.EntryImpl(s.getSequence(),
                        index == seqsInLeft.size() - 1 ? (short) (stepsUp + suffixLength)  : 0,
                        index == 0 ? (short) (oldStepsDown + suffixLength) : 0);
                res.add(e);
                index++;
            }
            assert(index == seqsInLeft.size());
            left = right;
            // The edges taken down to right become the down count of that leaf's first entry in
            // the next round.
            oldStepsDown = stepsDown;
        }
        List<EndMarkerTerminatedSequence> seqsInLeft = left.getSequences();
        // curDepth now holds the depth of the rightmost leaf from the last descent, or of the
        // leftmost leaf when the trie has a single leaf.
        short suffixLength = (short) (seqsInLeft.get(0).getSequence().getLength() - curDepth);
        int index = 0;
        if (veryLeftmostLeaf) {
            // The only leaf is also the first one.
            oldStepsDown = (short) (-1 - suffixLength);
        }
        // An up count of -1 marks the rightmost leaf, just as a down count of -1 marks the
        // leftmost one.
        for (EndMarkerTerminatedSequence s : seqsInLeft) {
            HoppsListImpl.EntryImpl e = new HoppsListImpl.EntryImpl(s.getSequence(),
                    index == seqsInLeft.size() - 1 ? (short) -1 : (short) 0,   // only the last sequence needs to jump to the right
                    index == 0 ? (short) (oldStepsDown + suffixLength) : 0);     // only the first sequence needs to go down
            res.add(e);
            index++;
        }
        assert(index == seqsInLeft.size());
        return res;
    }

    /**
     * Pushes children in reverse so the leftmost is popped first, giving a left-to-right pre-order
     * without recursion.
     */
    void preOrderTreeWalk(NodeVisitor visitor) {
        Deque<Node> stack = new LinkedList<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            Node node = stack.pop();
            visitor.visit(node);
            if (!node.isLeaf()) {
                ListIterator<Node> iterator = node.getChildren().listIterator(node.getChildren().size());
                while (iterator.hasPrevious()) {
                    Node child = iterator.previous();
                    stack.push(child);
                }
            }
        }
    }

    /**
     * Recursive: each child subtree is finished before its parent is visited, so the call depth
     * grows with the trie's height.
     */
    void postOrderTreeWalk(NodeVisitor visitor) {
        postOrderTreeWalkRecursive(root, visitor);
    }

    private void postOrderTreeWalkRecursive(Node node, NodeVisitor visitor) {
        if (!node.isLeaf()) {
            for (Node child : node.getChildren()) {
                postOrderTreeWalkRecursive(child, visitor);
            }
        }
        visitor.visit(node);
    }

    /**
     * A first-in first-out queue visits the trie level by level, left to right within each level.
     */
    void militaryOrderTreeWalk(NodeVisitor visitor) {
        Queue<Node> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            Node node = queue.remove();
            visitor.visit(node);
            if (!node.isLeaf()) {
                for (Node child : node.getChildren()) {
                    queue.add(child);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Delegates to the nodes' recursive toString, so the result nests every path of the trie.
        return root.toString();
    }

    /**
     * Returns the live root node itself, not a copy.
     */
    Node getRoot() {
        return root;
    }

}
