/*
 * Imports FASTA text from temporary files and checks how duplicate reads merge, how ids are
 * assigned and how length and singleton filters apply. It also checks that a file with no records
 * is refused.
 */
package calrovia.backend.io;

import static org.junit.Assert.assertEquals;

import calrovia.backend.BackendException;
import calrovia.backend.SequenceImporter;
import calrovia.data.InputSequence;
import calrovia.data.SampleImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FastaImporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String content) throws IOException {
        File file = folder.newFile(name);
        // Written as US-ASCII bytes, the encoding FASTA text uses here.
        Files.write(file.toPath(), content.getBytes("US-ASCII"));
        return file;
    }

    private SequenceImporter.Result importFile(File file) throws BackendException {
        return new FastaImporter().importSequencesFromFileFor(new SampleImpl(), file, SequenceImporter.Settings.defaults());
    }

    @Test
    public void importMergesDuplicatesIntoUniquesWithCountsAndIds() throws Exception {
        // r1 spans two lines (ACGTACGTAC), and r3 has a ";comment" line that is skipped. r2 in
        // lower case equals r4. So there are two unique reads, each with count 2.
        File file = write("reads.fna", ">r1\nACGTACGT\nAC\n>r2\nttttgggg\n>r3\n;comment\nACGTACGTAC\n>r4\nTTTTGGGG\n");
        SequenceImporter.Result result = importFile(file);

        List<? extends InputSequence> sequences = result.getSequences();
        assertEquals(2, sequences.size());
        // Keyed by upper-cased content, since the stored case of merged reads is not asserted.
        Map<String, InputSequence> byContent = new HashMap<String, InputSequence>();
        for (int i = 0; i < sequences.size(); i++) {
            // Internal ids run 0, 1, ... in result order.
            assertEquals(i, sequences.get(i).getInternalId());
            byContent.put(sequences.get(i).getString().toUpperCase(), sequences.get(i));
        }
        InputSequence first = byContent.get("ACGTACGTAC");
        assertEquals(2, first.getCount());
        // The merged read keeps the ids of both source records, in file order.
        assertEquals("[r1, r3]", result.getSeqIds().get(first).toString());
        assertEquals(2, byContent.get("TTTTGGGG").getCount());
    }

    @Test
    public void lengthLimitsAndSingletonRemoval() throws Exception {
        // Lengths a=4, b=8, c=8, d=16, e=6. Limits 5..10 keep b, c and e; b and c merge to count
        // 2, and singleton e is removed. The survivor gets id 0.
        File file = write("reads.fna", ">a\nACGT\n>b\nACGTACGT\n>c\nACGTACGT\n>d\nACGTACGTACGTACGT\n>e\nACGTAC\n");
        SequenceImporter.Settings settings = SequenceImporter.Settings.defaults()
                .withMinimumLength(5).withMaximumLength(10).withDeleteSingletons(true);
        List<? extends InputSequence> sequences = new FastaImporter().importSequencesFromFileFor(new SampleImpl(), file, settings).getSequences();
        assertEquals(1, sequences.size());
        assertEquals("ACGTACGT", sequences.get(0).getString());
        assertEquals(0, sequences.get(0).getInternalId());
    }

    @Test(expected = BackendException.class)
    public void fileWithoutFastaRecordsFails() throws Exception {
        // No '>' header anywhere, so the import must throw BackendException.
        importFile(write("notes.txt", "just some text\nwithout any header\n"));
    }
}
