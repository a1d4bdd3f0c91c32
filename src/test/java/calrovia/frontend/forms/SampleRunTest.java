/*
 * Tests that start sample runs from the run set-up panel, either after Create Run or from a
 * similarity file, and then inspect the stored run. start in the support class sets the method and
 * threshold, presses Start, and waits until the run is stored and selected. describe turns the
 * clusters into a sorted string of read ids, each followed by its best-fit genus. The tests vary
 * the clustering method, the score table, the similarity input and the BLAST settings, and check
 * what each changes in the stored run.
 */
package calrovia.frontend.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import calrovia.DatabaseTestSupport;
import calrovia.backend.Clusterers;
import calrovia.backend.MassAligners;
import calrovia.backend.SequenceFilter;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.backend.io.DefaultSequenceFilter;
import calrovia.backend.io.ListReader;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.MutableSettings;
import calrovia.backend.settings.SettingsManager;
import calrovia.data.InputSequence;
import calrovia.data.SampleRun;
import calrovia.data.alignmentscores.EditDistance;
import calrovia.data.alignmentscores.GenericScore;

import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Creates sample runs through "Create Run" and the run set-up, with BLAST from Debian.
 */
public class SampleRunTest extends SampleRunTestSupport {

    @Test
    public void runFromTheFilterIsStoredWithClustersAndHits() throws Exception {
        // The default score is EditDistance, and BLAST is expected to succeed.
        SampleRun run = start(createRun(), Clusterers.UPGMA_AVG, 97.0, true);
        assertEquals(Clusterers.UPGMA_AVG, run.getClusteringMethod());
        assertEquals(EditDistance.INSTANCE, run.getAlignmentScore());
        // b2, whose bases equal b1's, is not among the listed ids; x1 matches no taxon, so it has
        // no genus.
        assertEquals("[[b1, b3] Bacillus, [e1] Escherichia, [x1]]", describe(run));
        assertEquals(database.getPath(), run.getBlastLookupParameters().getFilenameOfBlastDb());
    }

    @Test
    public void runFromASimilarityFileTakesItsSimilarities() throws Exception {
        // The ACGT filter is the same one that createRunFromSimilarityFile writes the file with,
        // so the sequence order computed here matches the file's rows.
        SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new calrovia.data.AlphabetImpl(new char[] {'A', 'C', 'G', 'T'})).build();
        List<InputSequence> order = MassAligners.COMMUTING_ALIGNER.createAligner(Transformators.HOPPS_LIST_GENERATOR.createTransformator(
                filter.getAlphabet(), new ListReader(sample.getSequences(), filter)), EditDistance.INSTANCE).getSequences();
        // b1 and e1 are declared alike, everything else apart
        short[][] rows = new short[order.size()][];
        // The rows form a lower triangle: row i holds i values, one for each earlier sequence j <
        // i.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[i];
            for (int j = 0; j < i; j++) {
                // The concatenated ids are matched in both orders, so the pair is found whichever
                // of the two comes first.
                boolean alike = (order.get(i).getSeqId() + order.get(j).getSeqId()).matches("b1e1|e1b1");
                // With threshold 97.0, only the pair given 9900 ends up together, as the assertion
                // below shows.
                rows[i][j] = (short) (alike ? 9900 : 1000);
            }
        }
        SampleRun run = start(createRunFromSimilarityFile(folder.newFile("reads.jsf"), rows), Clusterers.UPGMA_AVG, 97.0, true);
        // b3, whose bases nearly match b1's, now stands alone while e1 joins b1, so the file's
        // values decide the clusters rather than alignment.
        assertEquals("[[b1, e1] Bacillus, [b3] Bacillus, [x1]]", describe(run));
    }

    @Test
    public void failedRunIsReportedAndCanBeStartedAgain() throws Exception {
        // The values stay zero because the file is deleted before the run can read it.
        short[][] rows = new short[sample.getSequences().size()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[i];
        }
        File file = folder.newFile("reads.jsf");
        SampleRunInitPanel panel = createRunFromSimilarityFile(file, rows);
        // the file is gone when the run reads it
        file.delete();
        AbstractButton startButton = find(panel, AbstractButton.class, "Start");
        click(startButton);
        waitFor(() -> errorShown("The sample run failed."));
        // After the failure, Start must be usable again and the progress bar's text must be empty.
        waitFor(() -> startButton.isEnabled() && find(panel, JProgressBar.class, null).getString().isEmpty());
    }

    @Test
    public void editedScoreIsTheRunsScore() throws Exception {
        SampleRunInitPanel panel = createRun();
        SwingUtilities.invokeAndWait(() -> {
            // Both mirror cells are set, keeping the table symmetric; the assertions below show
            // the run reading this pair as the A–C cost.
            find(panel, JTable.class, null).setValueAt((short) -7, 1, 2);
            find(panel, JTable.class, null).setValueAt((short) -7, 2, 1);
        });
        SampleRun run = start(panel, Clusterers.DUMMY_CLUSTERER_JOIN_ALL, 97.0, true);
        assertTrue(run.getAlignmentScore() instanceof GenericScore);
        assertEquals(-7, run.getAlignmentScore().getMatchCost('A', 'C'));
        // A–G keeps its unedited value of -1.
        assertEquals(-1, run.getAlignmentScore().getMatchCost('A', 'G'));
        // DUMMY_CLUSTERER_JOIN_ALL puts every read into a single cluster.
        assertEquals(1, run.getClusters().size());
    }

    @Test
    public void failedBlastKeepsTheClusteredRun() throws Exception {
        MutableSettings settings = DatabaseTestSupport.testSettings();
        settings.setValue(Key.TEMPFOLDER, folder.getRoot().getPath());
        settings.setValue(Key.BLAST_DATABASE_FILE, database.getPath());
        // The executable path points to a file that does not exist, so BLAST fails while
        // clustering can still complete.
        settings.setValue(Key.BLAST_EXECUTABLE, new File(folder.getRoot(), "missing").getPath());
        context.getBean(SettingsManager.class).deploySettings(settings);

        // Passing false makes start wait for the "BLAST failed" error instead of stored BLAST
        // parameters.
        SampleRun run = start(createRun(), Clusterers.UPGMA_MIN, 97.0, false);
        // UPGMA_MIN gives the same grouping as UPGMA_AVG here, but no cluster has a genus.
        assertEquals("[[b1, b3], [e1], [x1]]", describe(run));
        assertNull(run.getBlastLookupParameters());
    }
}
