/*
 * Checks the optimized UPGMA clusterer, and for one case the plain one, on fixed similarity
 * matrices served by a stub aligner instead of real alignments. Each test reads the thresholds
 * list, which holds one similarity per recorded merge, and compares it with values worked out from
 * the matrix.
 */
package calrovia.backend.clustering.upgma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrovia.backend.MassAligner;
import calrovia.backend.TaskListener;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class RamClustererOptTest {

    /** An aligner that hands out a fixed matrix of positive similarities. */
    private static MassAligner alignerOf(final short[][] matrix) {
        // One placeholder read per matrix row, with ids 0..n-1, so the sequence list and the
        // matrix have the same size and order.
        final List<InputSequence> sequences = new ArrayList<InputSequence>();
        for (int i = 0; i < matrix.length; i++) {
            sequences.add(new InputSequenceImpl(null, i, "r" + i, "ACGT"));
        }
        return new MassAligner() {

            @Override
            public short[][] getSimilaritiesMatrix() {
                // Each call returns a deep copy, so a clusterer that writes into its matrix leaves
                // the shared test matrix unchanged for the next updater or clusterer.
                short[][] copy = new short[matrix.length][];
                for (int i = 0; i < matrix.length; i++) {
                    copy[i] = matrix[i].clone();
                }
                return copy;
            }

            @Override
            public List<InputSequence> getSequences() {
                return sequences;
            }

            @Override
            public short[] getNextSimilaritiesMatrixRow() {
                // Any call to row-wise reading fails the test with this exception.
                throw new UnsupportedOperationException();
            }

            @Override
            public void skipRows(int number) {
            }

            @Override
            public void addTaskListener(TaskListener listener) {
            }

            @Override
            public void removeTaskListener(TaskListener listener) {
            }
        };
    }

    @Test
    public void everyMergeOfARealSimilarityLeavesItsThreshold() throws Exception {
        // The fixed seed makes the random matrix the same on every run.
        Random random = new Random(5);
        short[][] matrix = new short[50][];
        for (int i = 0; i < matrix.length; i++) {
            // Lower triangle: row i holds the similarities to rows 0..i-1. Values run from 1 to
            // 10000, so every pair has a positive similarity.
            matrix[i] = new short[i];
            for (int j = 0; j < i; j++) {
                matrix[i][j] = (short) (1 + random.nextInt(10000));
            }
        }
        for (SimilarityUpdater updater : SimilarityUpdater.values()) {
            List<Short> thresholds = new RamClustererOpt(alignerOf(matrix), updater).getThresholdsList();
            // With 50 reads that all share a positive similarity, there are 49 merges and 49
            // thresholds.
            assertEquals(updater.toString(), 49, thresholds.size());
            for (int i = 1; i < thresholds.size(); i++) {
                assertTrue(thresholds.get(i) <= thresholds.get(i - 1));
            }
        }
    }

    @Test
    public void rootsWithoutAnySimilarityAreStillJoined() throws Exception {
        // The pairs {0,1} at 9000 and {2,3} at 8000 share no similarity across the pairs. Both
        // clusterers must list only these two values, in falling order.
        short[][] matrix = {{}, {9000}, {0, 0}, {0, 0, 8000}};
        assertEquals("[9000, 8000]", new RamClusterer(alignerOf(matrix), SimilarityUpdater.AVERAGE).getThresholdsList().toString());
        assertEquals("[9000, 8000]", new RamClustererOpt(alignerOf(matrix), SimilarityUpdater.AVERAGE).getThresholdsList().toString());
    }
}
