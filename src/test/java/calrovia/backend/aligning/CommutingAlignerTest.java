/*
 * Checks that the similarity matrix built by the commuting aligner, fed by the HOPPS list
 * generator, holds in every cell below the diagonal the same similarity that SemiGlobalPairAligner
 * gives under edit distance. One fixed set of reads and five sets drawn from a seeded random
 * generator each go through the matrix helper and are compared pair by pair.
 */
package calrovia.backend.aligning;

import static org.junit.Assert.assertEquals;

import calrovia.backend.MassAligner;
import calrovia.backend.MassAligners;
import calrovia.backend.SequenceFilter;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.backend.io.DefaultSequenceFilter;
import calrovia.backend.io.ListReader;
import calrovia.data.AlphabetImpl;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.alignmentscores.EditDistance;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class CommutingAlignerTest {

    /**
     * Wraps each read as an InputSequence with no sample, index i and id "r" + i, then builds the
     * aligner over an ACGT filter; order receives the aligner's sequences because the matrix rows
     * and columns are matched against that list.
     */
    private static short[][] matrix(List<String> reads, List<InputSequence> order) throws Exception {
        List<InputSequence> sequences = new ArrayList<InputSequence>();
        for (String read : reads) {
            sequences.add(new InputSequenceImpl(null, sequences.size(), "r" + sequences.size(), read));
        }
        SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl(new char[] {'A', 'C', 'G', 'T'})).build();
        MassAligner aligner = MassAligners.COMMUTING_ALIGNER.createAligner(
                Transformators.HOPPS_LIST_GENERATOR.createTransformator(filter.getAlphabet(), new ListReader(sequences, filter)), EditDistance.INSTANCE);
        order.addAll(aligner.getSequences());
        // the whole matrix is still given after the rows were read one by one
        while (aligner.getNextSimilaritiesMatrixRow() != null) {
        }
        return aligner.getSimilaritiesMatrix();
    }

    /**
     * Every cell equals the pair aligner's similarity, on sets with prefixes, extensions and
     * point mutations of one base sequence.
     */
    @Test
    public void matrixEqualsThePairAlignersSimilarities() throws Exception {
        char[] bases = {'A', 'C', 'G', 'T'};
        // The fixed seed yields the same five random sets on every run.
        Random random = new Random(3);
        SemiGlobalPairAligner pair = new SemiGlobalPairAligner(EditDistance.INSTANCE);
        List<List<String>> sets = new ArrayList<List<String>>();
        sets.add(java.util.Arrays.asList("ACCAACGC", "AC", "ACCA", "ACCAACGTAC", "ACACGATAA"));
        for (int set = 0; set < 5; set++) {
            StringBuilder base = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                base.append(bases[random.nextInt(4)]);
            }
            // The LinkedHashSet drops duplicate reads and keeps the order they first appear, so
            // each random set holds 30 distinct reads.
            Set<String> reads = new LinkedHashSet<String>();
            while (reads.size() < 30) {
                StringBuilder read = new StringBuilder(base);
                switch (random.nextInt(3)) {
                    case 0:
                        // Truncates to a prefix of 2 to 11 bases, since nextInt(10) gives 0 to 9
                        // for a base of 12.
                        read.setLength(2 + random.nextInt(base.length() - 2));
                        break;
                    case 1:
                        // Appends 1 to 5 random bases, because the loop runs from nextInt(5) down
                        // to 0 inclusive.
                        for (int i = random.nextInt(5); i >= 0; i--) {
                            read.append(bases[random.nextInt(4)]);
                        }
                        break;
                    default:
                        // Replaces one base, which may draw the same letter and leave the read
                        // equal to the base.
                        read.setCharAt(random.nextInt(read.length()), bases[random.nextInt(4)]);
                }
                reads.add(read.toString());
            }
            sets.add(new ArrayList<String>(reads));
        }
        for (List<String> reads : sets) {
            List<InputSequence> order = new ArrayList<InputSequence>();
            short[][] matrix = matrix(reads, order);
            for (int i = 0; i < matrix.length; i++) {
                // Only j < i is compared: the lower triangle, without the diagonal.
                for (int j = 0; j < i; j++) {
                    assertEquals(order.get(i).getString() + " ~ " + order.get(j).getString(),
                            pair.getAlignmentSimilarity(order.get(i), order.get(j)), matrix[i][j]);
                }
            }
        }
    }
}
