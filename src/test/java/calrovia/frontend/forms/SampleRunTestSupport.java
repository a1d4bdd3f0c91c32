package calrovia.frontend.forms;

import calrovia.DatabaseTestSupport;
import calrovia.backend.Clusterers;
import calrovia.backend.SequenceFilter;
import calrovia.backend.SequenceImporter;
import calrovia.backend.evaluation.BlastTest;
import calrovia.backend.io.DefaultSequenceFilter;
import calrovia.backend.io.FastaImporter;
import calrovia.backend.io.SimilarityFile;
import calrovia.backend.io.SimilarityFileTest;
import calrovia.backend.persistence.InputSequenceDao;
import calrovia.backend.persistence.SampleDao;
import calrovia.backend.settings.MutableSettings;
import calrovia.data.BlastHit;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.MutableSample;
import calrovia.data.SampleImpl;
import calrovia.data.SampleRun;
import calrovia.frontend.SampleTreeModel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.junit.Before;

/**
 * A sample of reads from the BLAST database's organisms, and sample runs of it made
 * through "Create Run" and the run set-up, with BLAST from Debian.
 */
public abstract class SampleRunTestSupport extends WindowTestSupport {

    File database;
    MutableSample sample;

    /**
     * A sample of five reads: the Bacillus record twice and with three changed bases, the
     * Escherichia record and a read that matches nothing.
     */
    @Before
    public void importSample() throws Exception {
        MutableSettings settings = DatabaseTestSupport.testSettings();
        // Builds the BLAST database in the temporary folder; its records 0 and 1 become the
        // Bacillus and Escherichia reads.
        database = BlastTest.buildDatabase(context, settings, folder);
        String bacillus = BlastTest.record(database, 0);
        // The first three bases become GGG, so b3 can differ from b1 only at its start.
        String variant = "GGG" + bacillus.substring(3);
        File reads = folder.newFile("reads.fna");
        Files.write(reads.toPath(), (">b1\n" + bacillus + "\n>b2\n" + bacillus + "\n>b3\n" + variant + "\n>e1\n" + BlastTest.record(database, 1)
                + "\n>x1\nACGATCGATCGATTTTTTTTTTGGGGGGGGACACACACACACAGGGTTTCCCAAA\n").getBytes("US-ASCII"));

        SampleImpl created = new SampleImpl();
        created.setName("soil");
        created.setCreated(new DateTime());
        context.getBean(SampleDao.class).insertSample(created);
        // Imports with default settings and stores the result directly, bypassing the import
        // panel.
        SequenceImporter.Result result = context.getBean(FastaImporter.class).importSequencesFromFileFor(created, reads, SequenceImporter.Settings.defaults());
        // createRunFromSimilarityFile writes this checksum into the .jsf file.
        created.setChecksum(result.getChecksum());
        context.getBean(InputSequenceDao.class).insertSequencesForSample(created, result.getSequences(), result.getSeqIds());
        main.refreshSampleTree(true);
        // get(0) relies on this being the only stored sample.
        sample = (MutableSample) context.getBean(SampleTreeModel.class).getShownSamples().get(0);
    }

    /** Shows the sample and presses its "Create Run". */
    SampleRunInitPanel createRun() throws Exception {
        SwingUtilities.invokeAndWait(() -> main.selectSample(sample));
        ContentPanel samplePanel = context.getBean("samplePanel", ContentPanel.class);
        waitFor(() -> samplePanel.isShowing());
        // the panel fills in the symbols of the sample in the background
        waitFor(() -> !fieldBeside(samplePanel, "Allowed Symbols:").getText().isEmpty());
        click(find(samplePanel, AbstractButton.class, "Create Run"));
        return shownRunPanel();
    }

    SampleRunInitPanel shownRunPanel() throws Exception {
        SampleRunInitPanel panel = context.getBean(SampleRunInitPanel.class);
        waitFor(() -> panel.isShowing());
        return panel;
    }

    /** Writes the similarities of the sample's reads (ACGT filter) to the .jsf file and opens its run set-up. */
    SampleRunInitPanel createRunFromSimilarityFile(File file, short[][] rows) throws Exception {
        SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new calrovia.data.AlphabetImpl(new char[] {'A', 'C', 'G', 'T'})).build();
        SimilarityFileTest.write(file, sample.getChecksum(), filter, rows);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Runs on the event thread; the checked exception is rethrown unchecked so the
                // lambda compiles and invokeAndWait passes it on.
                main.initNewSampleRunFromSimFile(sample, new SimilarityFile(file));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return shownRunPanel();
    }

    /** Sets method and threshold, presses Start and waits until the run is stored and identified or reported. */
    SampleRun start(SampleRunInitPanel panel, Clusterers method, double threshold, boolean blastWorks) throws Exception {
        // Method and threshold are set on the event thread before Start is pressed.
        SwingUtilities.invokeAndWait(() -> {
            find(panel, JComboBox.class, null).setSelectedItem(method);
            find(panel, JSpinner.class, null).setValue(threshold);
        });
        click(find(panel, AbstractButton.class, "Start"));
        SampleDao sampleDao = context.getBean(SampleDao.class);
        waitFor(() -> {
            List<SampleRun> runs = sampleDao.getSampleIncludingDependencies(sample.getSampleId()).getSampleRuns();
            // With blastWorks the wait ends once the run has BLAST parameters, otherwise once the
            // BLAST error shows; a stored run alone is not yet identified.
            return !runs.isEmpty() && (blastWorks ? runs.get(0).getBlastLookupParameters() != null : errorShown("BLAST failed"));
        });
        SampleRun run = sampleDao.getSampleIncludingDependencies(sample.getSampleId()).getSampleRuns().get(0);
        // Also waits until the tree has selected the new run.
        waitFor(() -> sampleTree().getSelectionPath() != null
                && context.getBean(SampleTreeModel.class).getPathToSampleRun(run).equals(sampleTree().getSelectionPath()));
        return run;
    }

    /** The clusters as sets of read ids, each with its best fit's genus. */
    static String describe(SampleRun run) {
        // TreeSets sort ids and clusters, so the text does not depend on their order, e.g. "[[b1,
        // b3] Bacillus, [x1]]".
        Set<String> clusters = new TreeSet<String>();
        for (Cluster cluster : run.getClusters()) {
            Set<String> ids = new TreeSet<String>();
            for (InputSequence sequence : cluster.getSequences()) {
                ids.add(sequence.getSeqId());
            }
            BlastHit hit = cluster.getBlastHit(BlastHit.Type.BEST_FIT);
            // A cluster without a best-fit hit gets no genus suffix.
            clusters.add(ids + (hit == null ? "" : " " + hit.getTaxon().getName()));
        }
        return clusters.toString();
    }
}
