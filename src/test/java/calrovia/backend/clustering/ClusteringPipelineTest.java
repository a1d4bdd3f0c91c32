/*
 * Runs reads through an ACGT filter, the aligner and a clusterer, then compares the resulting
 * clusters, written as sorted id sets, with expected text. The UPGMA test varies the linkage and
 * the threshold on four fixed reads, and the dummy test covers the join-all and singletons
 * clusterers. The last test checks that DiskClusterer and RamClustererOpt produce the same
 * clusters. Each helper works on the one shared sample, whose sequences are replaced on every call
 * of sequences.
 */
package calrovia.backend.clustering;

import static org.junit.Assert.assertEquals;

import calrovia.backend.Clusterers;
import calrovia.backend.MassAligner;
import calrovia.backend.MassAligners;
import calrovia.backend.SequenceFilter;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.backend.clustering.upgma.DiskClusterer;
import calrovia.backend.clustering.upgma.RamClustererOpt;
import calrovia.backend.clustering.upgma.SimilarityUpdater;
import calrovia.backend.io.DefaultSequenceFilter;
import calrovia.backend.io.ListReader;
import calrovia.data.AlphabetImpl;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.SampleImpl;
import calrovia.data.SampleRunImpl;
import calrovia.data.UPGMAParametersImpl;
import calrovia.data.alignmentscores.EditDistance;

import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Aligns and clusters as the run pipeline does: ListReader, HOPPS list
 * generator, commuting aligner, then the clusterer of the factory.
 */
public class ClusteringPipelineTest {

    /** x and y share 95%, y and z 90%, x and z 85%, w is far from all. */
    private static final String[] READS = {
        "ACGTTGCAACGTTGCAACGT", "ACGTTCCAACGTTGCAACGT", "ACGTTCCAACATTGGAACGT", "GGGGGCCCCCAAAAATTTTT"};

    /**
     * JUnit gives each test a fresh temporary folder and deletes it afterwards; the disk clusterer
     * is given its path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SampleImpl sample = new SampleImpl();

    private SequenceFilter filter() throws Exception {
        return new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl(new char[] {'A', 'C', 'G', 'T'})).build();
    }

    /**
     * Ids are "r" + index, so r0 to r3 stand for the four READS in order.
     */
    private List<InputSequence> sequences(String... reads) {
        List<InputSequence> sequences = new ArrayList<InputSequence>();
        for (int i = 0; i < reads.length; i++) {
            sequences.add(new InputSequenceImpl(sample, i, "r" + i, reads[i]));
        }
        sample.setSequences(sequences);
        return sequences;
    }

    private MassAligner aligner(List<InputSequence> sequences, SequenceFilter filter) throws Exception {
        return MassAligners.COMMUTING_ALIGNER.createAligner(
                Transformators.HOPPS_LIST_GENERATOR.createTransformator(filter.getAlphabet(), new ListReader(sequences, filter)),
                EditDistance.INSTANCE);
    }

    /**
     * Builds a run of the shared sample with the given method, threshold and filter, scored by
     * edit distance; the clusterer fills its clusters.
     */
    private SampleRunImpl run(Clusterers method, int threshold, SequenceFilter filter) {
        return new SampleRunImpl(sample, new DateTime(), method, new UPGMAParametersImpl((short) threshold), filter, EditDistance.INSTANCE);
    }

    /**
     * Sorting the ids inside each cluster and the cluster strings themselves makes the result
     * independent of the order that clusters and sequences come out in, e.g. "[[r0, r1], [r2],
     * [r3]]".
     */
    private static String clusters(SampleRunImpl run) {
        Set<String> clusters = new TreeSet<String>();
        for (Cluster cluster : run.getClusters()) {
            Set<String> ids = new TreeSet<String>();
            for (InputSequence sequence : cluster.getSequences()) {
                ids.add(sequence.getSeqId());
            }
            clusters.add(ids.toString());
        }
        return clusters.toString();
    }

    private String cluster(Clusterers method, int threshold) throws Exception {
        SequenceFilter filter = filter();
        List<InputSequence> sequences = sequences(READS);
        SampleRunImpl run = run(method, threshold, filter);
        ClustererFactory.createClusterer(method, aligner(sequences, filter), folder.getRoot().getPath(), (short) 10000).cluster(run);
        return clusters(run);
    }

    @Test
    public void upgmaMethodsCutTheTreeAtTheThreshold() throws Exception {
        // With r0 and r1 at 95%, r1 and r2 at 90% and r0 and r2 at 85%, averaging gives (90 + 85)
        // / 2 = 87.5%, so r2 joins at 8700 but not at 8800; the maximum, 90%, joins it at 8800,
        // and the minimum, 85%, keeps it apart at 8700.
        assertEquals("[[r0, r1, r2], [r3]]", cluster(Clusterers.UPGMA_AVG, 8700));
        assertEquals("[[r0, r1], [r2], [r3]]", cluster(Clusterers.UPGMA_AVG, 8800));
        assertEquals("[[r0, r1, r2], [r3]]", cluster(Clusterers.UPGMA_MAX, 8800));
        assertEquals("[[r0, r1], [r2], [r3]]", cluster(Clusterers.UPGMA_MIN, 8700));
        assertEquals("[[r0, r1, r2, r3]]", cluster(Clusterers.UPGMA_MIN, 3500));
    }

    @Test
    public void dummyClusterers() throws Exception {
        assertEquals("[[r0, r1, r2, r3]]", cluster(Clusterers.DUMMY_CLUSTERER_JOIN_ALL, 0));
        assertEquals("[[r0], [r1], [r2], [r3]]", cluster(Clusterers.DUMMY_CLUSTERER_ONLY_SINGLETONS, 0));
    }

    /**
     * Each clusterer gets its own newly created aligner and its own run over the same reads, and
     * the message names the updater when the two disagree.
     */
    private void assertDiskAgreesWithRam(SimilarityUpdater updater, int threshold, String... reads) throws Exception {
        SequenceFilter filter = filter();
        List<InputSequence> sequences = sequences(reads);
        SampleRunImpl inRam = run(Clusterers.UPGMA_AVG, threshold, filter);
        new RamClustererOpt(aligner(sequences, filter), updater).cluster(inRam);
        SampleRunImpl onDisk = run(Clusterers.UPGMA_AVG, threshold, filter);
        new DiskClusterer(aligner(sequences, filter), updater, folder.getRoot().getPath(), (short) 10000).cluster(onDisk);
        assertEquals(updater.toString(), clusters(inRam), clusters(onDisk));
    }

    @Test
    public void diskClustererAgreesWithRamClusterer() throws Exception {
        // Every updater is checked on the fixed reads at a threshold of 8800.
        for (SimilarityUpdater updater : SimilarityUpdater.values()) {
            assertDiskAgreesWithRam(updater, 8800, READS);
        }
        // Random reads have many equal similarities; single linkage alone cuts them the same
        // whatever the order of equal merges.
        Random random = new Random(7);
        // 40 reads, each a copy of one 30-base sequence with 0 to 5 random substitutions; the seed
        // makes them the same on every run, and duplicates can occur.
        String[] reads = new String[40];
        char[] bases = {'A', 'C', 'G', 'T'};
        StringBuilder base = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            base.append(bases[random.nextInt(4)]);
        }
        for (int i = 0; i < reads.length; i++) {
            StringBuilder read = new StringBuilder(base);
            for (int m = random.nextInt(6); m > 0; m--) {
                read.setCharAt(random.nextInt(read.length()), bases[random.nextInt(4)]);
            }
            reads[i] = read.toString();
        }
        assertDiskAgreesWithRam(SimilarityUpdater.MAXIMUM, 9000, reads);
    }
}
