/*
 * Checks ChartData's series builders against values worked out by hand from small fixtures. Every
 * series is a double[2][] with x values at index 0 and y values at index 1, compared by
 * assertSeries with a 1e-9 tolerance. Read counts come from each sequence's count field, so the
 * charts weigh reads, not unique sequences.
 */
package calrovia.backend.evaluation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrovia.backend.MassAligner;
import calrovia.backend.MassAligners;
import calrovia.backend.SequenceFilter;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.backend.io.DefaultSequenceFilter;
import calrovia.backend.io.ListReader;
import calrovia.data.AlphabetImpl;
import calrovia.data.BlastHit;
import calrovia.data.BlastHitImpl;
import calrovia.data.ClusterImpl;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.MutableCluster;
import calrovia.data.SampleRunImpl;
import calrovia.data.SystematicImpl;
import calrovia.data.alignmentscores.EditDistance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ChartDataTest {

    private static InputSequence seq(int id, String content, int count) {
        // The fourth argument is the number of reads this unique sequence stands for.
        return new InputSequenceImpl(null, id, "r" + id, content, count, false);
    }

    private static void assertSeries(double[] x, double[] y, double[][] series) {
        assertArrayEquals(x, series[0], 1e-9);
        assertArrayEquals(y, series[1], 1e-9);
    }

    /** Clusters {0, 2} of 3 sequences, {1} of 5, {3} of 1; the first two identified. */
    private static List<MutableCluster> clusters() {
        SampleRunImpl run = new SampleRunImpl();
        // Cluster a holds reads 0 and 2 with counts 2 + 1 = 3; cluster b has 5 reads, cluster c
        // has 1, and c has no hit.
        MutableCluster a = new ClusterImpl(run, seq(0, "ACGT", 2), seq(2, "ACGA", 1));
        MutableCluster b = new ClusterImpl(run, seq(1, "TTTTTT", 5));
        MutableCluster c = new ClusterImpl(run, seq(3, "GG", 1));
        a.storeBlastHit(new BlastHitImpl((short) 9000, BlastHit.Type.BEST_FIT, SystematicImpl.fromNames("Bacteria"), Collections.<String, String>emptyMap()));
        b.storeBlastHit(new BlastHitImpl((short) 9000, BlastHit.Type.BEST_FIT, SystematicImpl.fromNames("Bacteria"), Collections.<String, String>emptyMap()));
        return Arrays.asList(a, b, c);
    }

    @Test
    public void lengthHistogramCountsEveryRead() {
        List<InputSequence> sequences = Arrays.asList(seq(0, "ACGT", 2), seq(1, "TTTTTT", 3), seq(2, "ACGA", 1));
        // Length 4 covers 2 + 1 = 3 reads and length 6 covers 3 reads, so x is {4,6} and y is
        // {3,3}.
        assertSeries(new double[] {4, 6}, new double[] {3, 3}, ChartData.computeSequenceHistogram(sequences).get(0));
        assertEquals(2, ChartData.computeEasterEggHistogram(sequences).size());
    }

    @Test
    public void rankAbundancePlainAndLogarithmic() {
        // Clusters ranked by reads: 5, 3, 1. The log form uses log10, so the singleton maps to 0.
        assertSeries(new double[] {1, 2, 3}, new double[] {5, 3, 1}, ChartData.computeRankAbundance(clusters(), false).get(0));
        assertSeries(new double[] {1, 2, 3}, new double[] {Math.log10(5), Math.log10(3), 0}, ChartData.computeRankAbundance(clusters(), true).get(0));
    }

    @Test
    public void saturationByClustersAndByTaxa() {
        // Reads are added in sequence order 0..3 (counts 2, 5, 1, 1), giving cumulative x 2, 7, 8,
        // 9. y counts distinct clusters seen: a, then b, then a again, then c, giving 1, 2, 2, 3.
        assertSeries(new double[] {2, 7, 8, 9}, new double[] {1, 2, 2, 3}, ChartData.computeSampleSaturationFromClusters(clusters()).get(0));
        // By taxa, a and b share Bacteria and c has no hit, so the count stays at 1.
        assertSeries(new double[] {2, 7, 8, 9}, new double[] {1, 1, 1, 1},
                ChartData.computeSampleSaturationFromBlastHits(clusters(), BlastHit.Type.BEST_FIT).get(0));
    }

    @Test
    public void thresholdAssumptionGivesFewerClustersAtLowerThresholds() throws Exception {
        List<InputSequence> sequences = new ArrayList<InputSequence>();
        // Reads 0 and 1 differ in one of 20 bases, and read 2 in more. The fourth read is
        // unrelated.
        for (String read : new String[] {"ACGTTGCAACGTTGCAACGT", "ACGTTCCAACGTTGCAACGT", "ACGTTCCAACATTGGAACGT", "GGGGGCCCCCAAAAATTTTT"}) {
            sequences.add(seq(sequences.size(), read, 1));
        }
        SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl(new char[] {'A', 'C', 'G', 'T'})).build();
        MassAligner aligner = MassAligners.COMMUTING_ALIGNER.createAligner(
                Transformators.HOPPS_LIST_GENERATOR.createTransformator(filter.getAlphabet(), new ListReader(sequences, filter)), EditDistance.INSTANCE);

        List<double[][]> series = ChartData.computeThresholdAssumption(aligner, new SampleRunImpl());
        // Three curves, each with three points. Each starts at threshold 95 with 3 clusters, since
        // 19/20 = 95% joins only reads 0 and 1. Each later point has a threshold no higher and one
        // cluster fewer.
        assertEquals(3, series.size());
        for (double[][] curve : series) {
            assertEquals(3, curve[0].length);
            assertEquals(95.0, curve[0][0], 1e-9);
            assertEquals(3.0, curve[1][0], 1e-9);
            for (int i = 1; i < curve[0].length; i++) {
                assertTrue(curve[0][i] <= curve[0][i - 1]);
                assertEquals(curve[1][i - 1] - 1, curve[1][i], 1e-9);
            }
        }
    }
}
