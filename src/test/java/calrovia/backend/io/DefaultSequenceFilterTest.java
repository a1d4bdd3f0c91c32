/*
 * Checks each option of DefaultSequenceFilter.Builder: length limits, the alphabet, truncation,
 * primer matching and removal, barcodes and reversed reads. applyTo returns the read to keep,
 * possibly changed, or null when the read is rejected.
 */
package calrovia.backend.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import calrovia.backend.BackendException;
import calrovia.data.AlphabetImpl;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.Primer;
import calrovia.data.PrimerImpl;

import org.junit.Test;

/**
 * Filters built as SamplePanel.createFilterFromGui builds them.
 */
public class DefaultSequenceFilterTest {

    private static DefaultSequenceFilter.Builder builder() throws BackendException {
        // Every filter here accepts only A, C, G and T, so a read with N is rejected.
        return new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl(new char[] {'A', 'C', 'G', 'T'}));
    }

    private static InputSequence seq(String content) {
        return new InputSequenceImpl(null, 0, "r", content);
    }

    @Test
    public void lengthLimitsAndAlphabet() throws Exception {
        // Limits 4..8: length 6 passes as the same instance, 3 and 9 fail, and "ACGNAC" fails on
        // its N.
        DefaultSequenceFilter filter = builder().withMinimumLength(4).withMaximumLength(8).build();
        InputSequence fits = seq("ACGTAC");
        assertSame(fits, filter.applyTo(fits));
        assertNull(filter.applyTo(seq("ACG")));
        assertNull(filter.applyTo(seq("ACGTACGTA")));
        assertNull(filter.applyTo(seq("ACGNAC")));
    }

    @Test
    public void truncateInsteadOfDiscard() throws Exception {
        // Instead of rejecting the 9-base read, the filter keeps its first 5 bases.
        DefaultSequenceFilter filter = builder().withTruncateAfterLength(5).build();
        assertEquals("ACGTA", filter.applyTo(seq("ACGTACGTA")).getString());
    }

    @Test
    public void primerRemovalAndRequirement() throws Exception {
        Primer start = new PrimerImpl(1, "start", "AAC");
        Primer end = new PrimerImpl(2, "end", "GGT");

        DefaultSequenceFilter both = builder().withPrimerA(start).withPrimerB(end)
                .withRequireBothPrimers(true).withRemovePrimerSites(true).build();
        // Both primers are found, so the leading AAC and trailing GGT are stripped.
        assertEquals("TTTT", both.applyTo(seq("AACTTTTGGT")).getString());
        // The end primer is missing, so with both required the read is dropped.
        assertNull(both.applyTo(seq("AACTTTTCCC")));

        DefaultSequenceFilter either = builder().withPrimerA(start).withPrimerB(end)
                .withRequireBothPrimers(false).withRemovePrimerSites(true).build();
        // With either primer enough, the start primer alone suffices; it is stripped and the rest
        // is kept.
        assertEquals("TTTTCCC", either.applyTo(seq("AACTTTTCCC")).getString());
        assertNull(either.applyTo(seq("CCCTTTTCCC")));

        DefaultSequenceFilter alternatives = builder().withPrimerA(new PrimerImpl(3, "either", "AAC|GGA")).withRemovePrimerSites(true).build();
        // "|" separates alternative primers; the GGA alternative matches at the start and is
        // removed.
        assertEquals("TTTT", alternatives.applyTo(seq("GGATTTT")).getString());
        // GGA appears only mid-read, which does not count as a primer match.
        assertNull(alternatives.applyTo(seq("TTGGATT")));
    }

    @Test
    public void barcodeBeforeStartPrimerIsCutAndShorterReadsAreRejected() throws Exception {
        DefaultSequenceFilter filter = builder().withPrimerA(new PrimerImpl(1, "start", "AAC")).withBarcodeOfLength(4)
                .withBarcodeBeforeStartPrimer(true).withRemovePrimerSites(true).build();
        // The first 4 bases are cut off as the barcode, then AAC is removed, leaving TTTT.
        InputSequence result = filter.applyTo(seq("GGGGAACTTTT"));
        assertEquals("TTTT", result.getString());
        assertEquals("GGGG", result.getBarcodeSequence());
        // A 3-base read is shorter than the barcode and is rejected.
        assertNull(filter.applyTo(seq("GGG")));
    }

    @Test
    public void reversedSequenceIsTriedAndMarked() throws Exception {
        DefaultSequenceFilter filter = builder().withPrimerA(new PrimerImpl(1, "start", "AAC")).withTryReversed(true).build();
        // "TTTTCAA" lacks the primer, but its reverse "AACTTTT" starts with it. The reversed form
        // is kept (not complemented, as the expected value shows) and flagged.
        InputSequence result = filter.applyTo(seq("TTTTCAA"));
        assertEquals("AACTTTT", result.getString());
        assertTrue(result.isReversed());
    }
}
