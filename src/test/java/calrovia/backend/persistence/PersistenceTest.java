/*
 * Checks that a clustered sample run survives a store-and-load round trip through the DAOs. Each
 * test starts a Spring context with a database and closes it afterwards. The test imports FASTA
 * reads as the application does, clusters them with average UPGMA and attaches two hits to one
 * cluster. It inserts the run, then sets lookup parameters and a new date and writes them with
 * editBlastLookupParameters. It then reloads the sample and compares every run field, with
 * clusters reduced to order-free text by describe.
 */
package calrovia.backend.persistence;

import static org.junit.Assert.assertEquals;

import calrovia.DatabaseTestSupport;
import calrovia.backend.Clusterers;
import calrovia.backend.MassAligners;
import calrovia.backend.SequenceFilter;
import calrovia.backend.SequenceImporter;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.backend.clustering.ClustererFactory;
import calrovia.backend.io.DefaultSequenceFilter;
import calrovia.backend.io.FastaImporter;
import calrovia.backend.io.ListReader;
import calrovia.backend.settings.SettingsManager;
import calrovia.data.AlphabetImpl;
import calrovia.data.BlastHit;
import calrovia.data.BlastHitImpl;
import calrovia.data.BlastLookupParametersImpl;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.MutableCluster;
import calrovia.data.MutableSample;
import calrovia.data.SampleImpl;
import calrovia.data.SampleRun;
import calrovia.data.SampleRunImpl;
import calrovia.data.SystematicImpl;
import calrovia.data.UPGMAParametersImpl;
import calrovia.data.alignmentscores.EditDistance;
import calrovia.data.stringize.ToStringMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PersistenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassPathXmlApplicationContext context;
    private SampleDao sampleDao;

    @Before
    public void startContext() {
        context = DatabaseTestSupport.start();
        sampleDao = context.getBean(SampleDao.class);
    }

    @After
    public void closeContext() {
        context.close();
    }

    private MutableSample newSample(String name) {
        SampleImpl sample = new SampleImpl();
        sample.setName(name);
        sample.setDescription("soil");
        // A fixed creation time keeps the stored sample the same on every run.
        sample.setCreated(new DateTime(2020, 5, 17, 12, 30, 0, 0));
        // The sample is inserted at once so later steps can reload it by its id.
        sampleDao.insertSample(sample);
        return sample;
    }

    /** Imports reads as SampleInitPanel does. */
    private MutableSample importedSample(String fasta) throws Exception {
        MutableSample sample = newSample("imported");
        File file = folder.newFile();
        Files.write(file.toPath(), fasta.getBytes("US-ASCII"));
        SequenceImporter.Result result = context.getBean(FastaImporter.class)
                .importSequencesFromFileFor(sample, file, SequenceImporter.Settings.defaults());
        // The checksum computed by the import is stored on the sample before its reads are
        // inserted with their seq-id lists.
        sample.setChecksum(result.getChecksum());
        context.getBean(InputSequenceDao.class).insertSequencesForSample(sample, result.getSequences(), result.getSeqIds());
        return sample;
    }

    @Test
    public void storedRunComesBackWithClustersSequencesAndHits() throws Exception {
        // x and y differ in one of 20 bases (95%), and w and w2 are identical, so the import
        // yields three unique reads, with w counted twice.
        MutableSample sample = importedSample(">x\nACGTTGCAACGTTGCAACGT\n>y\nACGTTCCAACGTTGCAACGT\n>w\nGGGGGCCCCCAAAAATTTTT\n>w2\nGGGGGCCCCCAAAAATTTTT\n");
        // Reads are taken as loaded back from the database, so they carry their stored ids.
        List<InputSequence> sequences = sampleDao.getSampleIncludingDependencies(sample.getSampleId()).getSequences();
        sample.setSequences(sequences);
        SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl(new char[] {'A', 'C', 'G', 'T'})).build();
        // A threshold of 9000 means 90% similarity.
        SampleRunImpl run = new SampleRunImpl(sample, new DateTime(), Clusterers.UPGMA_AVG, new UPGMAParametersImpl((short) 9000), filter, EditDistance.INSTANCE);
        ClustererFactory.createClusterer(Clusterers.UPGMA_AVG,
                MassAligners.COMMUTING_ALIGNER.createAligner(Transformators.HOPPS_LIST_GENERATOR.createTransformator(filter.getAlphabet(),
                        new ListReader(sequences, filter)), EditDistance.INSTANCE), folder.getRoot().getPath(), (short) 10000).cluster(run);
        // At 90%, x and y (95%) join and w stays alone, giving two clusters. The identified
        // cluster is the one with two sequences.
        assertEquals(2, run.getClusters().size());
        MutableCluster identified = run.getClusters().get(0).getSequences().size() == 2 ? run.getClusters().get(0) : run.getClusters().get(1);
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("GenebankOrganism", "Bacteria; Firmicutes; Bacillus subtilis");
        // The property values contain semicolons, commas, slashes and parentheses, and describe
        // compares them as text after the round trip.
        properties.put("GenebankDefinition", "Bacillus subtilis 16S rRNA gene, partial sequence (strain 1/2)");
        identified.storeBlastHit(new BlastHitImpl((short) 9850, BlastHit.Type.MAX_HIT, SystematicImpl.fromNames("Bacteria", "Firmicutes"), properties));
        identified.storeBlastHit(new BlastHitImpl((short) 9700, BlastHit.Type.BEST_FIT, SystematicImpl.fromNames("Bacteria"), properties));

        sampleDao.insertSampleRun(run);
        run.setBlastLookupParameters(BlastLookupParametersImpl.fromSettings(context.getBean(SettingsManager.class).getActiveSettings(), "cs"));
        // The date is changed after insertion, so the reload must reflect the edit, not the first
        // insert.
        run.setDate(new DateTime(2021, 1, 2, 3, 4, 5, 0));
        sampleDao.editBlastLookupParameters(run);

        SampleRun loaded = sampleDao.getSampleIncludingDependencies(sample.getSampleId()).getSampleRuns().get(0);
        assertEquals(run.getSampleRunId(), loaded.getSampleRunId());
        // Milliseconds are compared because Joda DateTime equality also compares zone and
        // chronology.
        assertEquals(run.getDate().getMillis(), loaded.getDate().getMillis());
        assertEquals(Clusterers.UPGMA_AVG, loaded.getClusteringMethod());
        assertEquals(run.getClusteringParameters(), loaded.getClusteringParameters());
        assertEquals(filter, loaded.getFilter());
        assertEquals(EditDistance.INSTANCE, loaded.getAlignmentScore());
        assertEquals(run.getBlastLookupParameters().getView(ToStringMode.ASCII), loaded.getBlastLookupParameters().getView(ToStringMode.ASCII));
        assertEquals(describe(run.getClusters()), describe(loaded.getClusters()));
    }

    /** Each cluster as its sequences' ids, its representative and its hits. */
    private static String describe(List<? extends Cluster> clusters) {
        // Each cluster becomes sorted "seqId/count" entries, its representative and its hits keyed
        // by type in a TreeMap (enum order). The final sort makes the text independent of cluster
        // order.
        List<String> result = new ArrayList<String>();
        for (Cluster cluster : clusters) {
            List<String> ids = new ArrayList<String>();
            for (InputSequence sequence : cluster.getSequences()) {
                ids.add(sequence.getSeqId() + "/" + sequence.getCount());
            }
            Collections.sort(ids);
            Map<BlastHit.Type, String> hits = new TreeMap<BlastHit.Type, String>();
            for (BlastHit hit : cluster.getBlastHits().values()) {
                hits.put(hit.getType(), hit.getScore() + " " + hit.getTaxon().getFullName() + " " + hit.getProperties());
            }
            result.add(ids + " rep=" + cluster.getRepresentative().getSeqId() + " " + hits);
        }
        Collections.sort(result);
        return result.toString();
    }
}
