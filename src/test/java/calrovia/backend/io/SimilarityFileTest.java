/*
 * Writes similarity files by hand, a serialized header followed by raw rows, and reads them back
 * through SimilarityFile. The tests check the header fields, matrix reconstruction, row skipping
 * and the range check on similarity values.
 */
package calrovia.backend.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import calrovia.backend.MassAligner;
import calrovia.backend.MassAligners;
import calrovia.backend.SequenceFilter;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.data.AlphabetImpl;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.alignmentscores.EditDistance;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimilarityFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the serialized header followed by the rows, the longest first, each
     * similarity as two bytes.
     */
    public static File write(File file, String checksum, SequenceFilter filter, short[][] rows) throws Exception {
        // The header object and the data shorts share one stream. The header is flushed before the
        // data stream writes, so its bytes come first.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ObjectOutputStream header = new ObjectOutputStream(out);
            header.writeObject(new SimilarityFileHeader(rows.length, checksum, filter, MassAligners.COMMUTING_ALIGNER,
                    EditDistance.INSTANCE, Transformators.HOPPS_LIST_GENERATOR));
            header.flush();
            DataOutputStream data = new DataOutputStream(out);
            // Rows go from last to first; row i has i values, so row 0 writes nothing. For rows
            // {{},{9000},{8500,9500}}, the order is 8500, 9500, 9000.
            for (int i = rows.length - 1; i >= 0; i--) {
                for (short value : rows[i]) {
                    data.writeShort(value);
                }
            }
            data.flush();
        }
        return file;
    }

    @Test
    public void readsHeaderAndMatrix() throws Exception {
        SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl(new char[] {'A', 'C', 'G', 'T'})).build();
        // A lower triangle for three reads, each similarity as a short.
        short[][] rows = {{}, {9000}, {8500, 9500}};
        SimilarityFile file = new SimilarityFile(write(folder.newFile(), "abc", filter, rows));

        assertEquals(3, file.getHeader().numberOfSequences);
        assertEquals("abc", file.getHeader().fnaFileChecksum);
        assertEquals(filter, file.getHeader().sequenceFilter);
        assertTrue(file.isInternallyValid());

        List<InputSequence> sequences = new ArrayList<InputSequence>();
        // "NNNN" fails the ACGT filter, leaving 3 reads to match the header's count of 3.
        for (String read : new String[] {"ACGTAACC", "ACGTAAGG", "NNNN", "ACGTTTTT"}) {
            sequences.add(new InputSequenceImpl(null, sequences.size(), "r" + sequences.size(), read));
        }
        MassAligner aligner = file.getReadingMassAligner(sequences);
        assertEquals(3, aligner.getSequences().size());
        short[][] matrix = aligner.getSimilaritiesMatrix();
        for (int i = 0; i < rows.length; i++) {
            // Each row is read back as in the original matrix, not in file order.
            assertArrayEquals(rows[i], matrix[i]);
        }
    }

    @Test
    public void skippedRowsAreNotRead() throws Exception {
        SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl(new char[] {'A', 'C'})).build();
        short[][] rows = {{}, {100}, {200, 300}, {400, 500, 600}};
        // An empty read list is enough to read rows one by one.
        MassAligner aligner = new SimilarityFile(write(folder.newFile(), "abc", filter, rows)).getReadingMassAligner(new ArrayList<InputSequence>());
        // The file holds rows 3, 2, 1, 0, so the first row read is rows[3]. skipRows(1) passes
        // over rows[2], and the next read returns rows[1].
        assertArrayEquals(rows[3], aligner.getNextSimilaritiesMatrixRow());
        aligner.skipRows(1);
        assertArrayEquals(rows[1], aligner.getNextSimilaritiesMatrixRow());
    }

    @Test
    public void similarityOutOfRangeIsInvalid() throws Exception {
        SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl(new char[] {'A', 'C'})).build();
        // 10001 is above the 10000 top of the similarity scale, so the file fails the validity
        // check.
        assertFalse(new SimilarityFile(write(folder.newFile(), "abc", filter, new short[][] {{}, {10001}})).isInternallyValid());
    }
}
