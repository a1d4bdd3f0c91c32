/*
 * Exports a read whose id already carries length and unique-tags tags, as after an earlier export.
 * It passes matching LENGTH and NUM_OF_SEQUENCES properties and expects the header to keep one
 * copy of each tag.
 */
package calrovia.backend.io;

import static org.junit.Assert.assertEquals;

import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import org.junit.Test;

public class FastaExporterTest {

    @Test
    public void exportingAnExportedSequenceAgainKeepsOneTagOfEachProperty() throws Exception {
        InputSequence exported = new InputSequenceImpl(null, 0, "r1 length=8 unique-tags=3", "ACGTACGT", 3, false);
        EnumMap<SequenceProperty, String> properties = new EnumMap<SequenceProperty, String>(SequenceProperty.class);
        properties.put(SequenceProperty.LENGTH, "8");
        properties.put(SequenceProperty.NUM_OF_SEQUENCES, "3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<InputSequence> sequences = Collections.singletonList(exported);
        new FastaExporter().exportToStream(sequences, out, Collections.singletonMap(exported, properties));
        // Platform line separators become "\n" so the expected text matches on every OS.
        assertEquals(">r1 length=8 unique-tags=3\nACGTACGT\n", out.toString("US-ASCII").replace(System.lineSeparator(), "\n"));
    }
}
