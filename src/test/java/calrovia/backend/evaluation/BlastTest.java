/*
 * Builds a BLAST database from a GenBank file and checks what the lookup attaches to clusters.
 * Each test starts a Spring context with test settings and points the settings at formatdb, the
 * megablast stub, a temporary folder and a database file. It then deploys the settings, writes the
 * database and formats it. The test runs BlastLookup on three clusters and checks best-fit and max
 * hits, the run's lookup metadata and the systematics tree built from the hits. The static helpers
 * buildDatabase, record and cluster are public or package-visible so other tests can reuse them.
 */
package calrovia.backend.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import calrovia.DatabaseTestSupport;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.MutableSettings;
import calrovia.backend.settings.SettingsManager;
import calrovia.data.BlastHit;
import calrovia.data.ClusterImpl;
import calrovia.data.InputSequenceImpl;
import calrovia.data.MutableCluster;
import calrovia.data.SampleImpl;
import calrovia.data.SampleRunImpl;
import calrovia.data.Systematic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Builds a BLAST database from three GenBank records (Bacillus subtilis,
 * Escherichia coli and an uncultured bacterium that differs from the Bacillus
 * in 10 of 300 bases) with Debian's formatdb, and looks up with Debian's
 * megablast through stubs/megablast.
 */
public class BlastTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassPathXmlApplicationContext context;
    private MutableSettings settings;
    private File database;

    @Before
    public void buildDatabase() throws Exception {
        // A new context and settings object for each test; closeContext closes the context
        // afterwards.
        context = DatabaseTestSupport.start();
        settings = DatabaseTestSupport.testSettings();
        database = buildDatabase(context, settings, folder);
    }

    /**
     * Deploys the settings with Debian's formatdb, stubs/megablast and a database built
     * from the three records in a new folder.
     *
     * @return the database
     */
    public static File buildDatabase(ApplicationContext context, MutableSettings settings, TemporaryFolder folder) throws Exception {
        settings.setValue(Key.BLAST_FORMATDB_EXECUTABLE, "/usr/bin/formatdb");
        settings.setValue(Key.BLAST_EXECUTABLE, new File("stubs/megablast").getAbsolutePath());
        settings.setValue(Key.TEMPFOLDER, folder.getRoot().getPath());
        // A fresh "db" subfolder holds the database file; record() later reads this same file as
        // FASTA.
        File database = new File(folder.newFolder("db"), "organisms.fna");
        settings.setValue(Key.BLAST_DATABASE_FILE, database.getPath());
        // The settings are deployed before the formatter bean is used and before the test's lookup
        // runs.
        context.getBean(SettingsManager.class).deploySettings(settings);

        BlastDbFormatter formatter = context.getBean(BlastDbFormatter.class);
        // createDb writes the records into the database file, then callFormatDb runs the formatter
        // on that file.
        formatter.createDb(Arrays.asList(new File(BlastTest.class.getResource("three_organisms.gbk").toURI())), database);
        formatter.callFormatDb(database);
        return database;
    }

    @After
    public void closeContext() {
        context.close();
    }

    /** The sequence of the i-th record of the database. */
    public static String record(File database, int index) throws Exception {
        // Each '>' header opens an empty entry, and the following lines are upper-cased and
        // appended to it. A line before the first header makes records.size() - 1 equal -1, so the
        // set call throws.
        List<String> records = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(database))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith(">")) {
                    records.add("");
                } else {
                    records.set(records.size() - 1, records.get(records.size() - 1) + line.toUpperCase());
                }
            }
        }
        // The index is 0-based in file order; an index past the last record throws.
        return records.get(index);
    }

    static MutableCluster cluster(SampleRunImpl run, int id, String sequence) {
        // The number is used for the read id, the seq id "r"+id and the cluster id, so test
        // clusters can be told apart by one value.
        ClusterImpl cluster = new ClusterImpl(run, new InputSequenceImpl(run.getSample(), id, "r" + id, sequence));
        cluster.setClusterId(id);
        return cluster;
    }

    @Test
    public void lookupIdentifiesClustersAndSkipsEnvironmentalSamplesForBestFits() throws Exception {
        SampleRunImpl run = new SampleRunImpl();
        run.setSample(new SampleImpl());
        // Cluster 0 is the Bacillus record, cluster 1 the uncultured record (index 2) and cluster
        // 2 an arbitrary read that should match nothing.
        List<MutableCluster> clusters = Arrays.asList(cluster(run, 0, record(database, 0)), cluster(run, 1, record(database, 2)),
                cluster(run, 2, "ACGATCGATCGATTTTTTTTTTGGGGGGGGACACACACACACAGGGTTTCCCAAA"));
        run.setClusters(clusters);

        context.getBean(BlastLookup.class).lookup(clusters);

        BlastHit bacillus = clusters.get(0).getBlastHit(BlastHit.Type.BEST_FIT);
        assertEquals("Bacteria/Firmicutes/Bacilli/Bacillales/Bacillaceae/Bacillus", bacillus.getTaxon().getFullName());
        // An exact match scores the top of the 0..10000 scale.
        assertEquals(10000, bacillus.getScore());
        assertEquals("BSU16S", bacillus.getProperties().get(BlastHit.GENBANK_ACCESSION_NUMBER));
        // For an exact Bacillus match, the max hit and the best fit share the same taxon.
        assertEquals(bacillus.getTaxon(), clusters.get(0).getBlastHit(BlastHit.Type.MAX_HIT).getTaxon());

        BlastHit uncultured = clusters.get(1).getBlastHit(BlastHit.Type.MAX_HIT);
        // The uncultured record's own taxon is an "environmental samples" node, so it is only the
        // max hit.
        assertEquals("Bacteria/environmental samples", uncultured.getTaxon().getFullName());
        assertEquals(10000, uncultured.getScore());
        BlastHit bestFit = clusters.get(1).getBlastHit(BlastHit.Type.BEST_FIT);
        assertEquals(bacillus.getTaxon(), bestFit.getTaxon());
        // The best fit skips the environmental entry and falls to Bacillus: 290 of 300 bases
        // agree, 290/300 × 10000 = 9666.67, expected as 9666.
        assertEquals(9666, bestFit.getScore());

        assertTrue(clusters.get(2).getBlastHits().isEmpty());
        // The lookup also stamps the run with a date, the database path and a database checksum.
        assertNotNull(run.getDate());
        assertEquals(database.getPath(), run.getBlastLookupParameters().getFilenameOfBlastDb());
        assertNotNull(run.getBlastLookupParameters().getChecksumOfBlastDb());

        // In the BEST_FIT tree, both identified clusters sit under Bacteria, and cluster 2 goes
        // under NOT_IDENTIFIED.
        SystematicsNode root = SystematicsTree.getSystematicsTreeFor(run, BlastHit.Type.BEST_FIT).getRoot();
        assertEquals(3, root.getNumberOfAllClusters());
        List<SystematicsNode> children = new ArrayList<SystematicsNode>(root.getChildren());
        assertEquals(2, children.size());
        assertEquals("Bacteria", children.get(0).getSystematic().getName());
        assertEquals(2, children.get(0).getNumberOfAllClusters());
        assertEquals(Systematic.NOT_IDENTIFIED, children.get(1).getSystematic());
        assertEquals(clusters.get(2), children.get(1).getChildren().first().getCluster());
        SystematicsNode genus = children.get(0);
        // Follow first children while they are taxon nodes; the walk stops at the deepest taxon,
        // which must be the genus holding both clusters.
        while (genus.getChildren().first().getType() == SystematicsNode.Type.TAXON) {
            genus = genus.getChildren().first();
        }
        assertEquals("Bacillus", genus.getSystematic().getName());
        assertEquals(2, genus.getChildren().size());
    }
}
