/*
 * Writes sequences as FASTA records to a file or stream, optionally tagging each header with
 * chosen properties. Every overload ends in the stream method: the no-map overloads pass an empty
 * map, and the file overload opens the file first. For each sequence, any existing property tags
 * found by SequenceProperty patterns are stripped from the id, the requested ones are appended as
 * " name=value", and the residues follow in lines of at most 60 characters.
 */
package calrovia.backend.io;

import calrovia.backend.BackendException;
import calrovia.backend.SequenceExporter;
import calrovia.data.InputSequence;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A strategy class to write tags to a file in the fasta format. It supports
 * exporting of specific tag properties (cluster sizes/uniques, length)
 * alongside with the tags itself.
 *
 */
public class FastaExporter implements SequenceExporter {

    public void exportToFile(List<? extends InputSequence> sequences, File file) throws BackendException {
        Map<InputSequence, EnumMap<SequenceProperty, String>> empty = Collections.emptyMap();
        exportToFile(sequences, file, empty);
    }

    public void exportToStream(List<? extends InputSequence> sequences, OutputStream stream) throws BackendException {
        Map<InputSequence, EnumMap<SequenceProperty, String>> empty = Collections.emptyMap();
        exportToStream(sequences, stream, empty);
    }

    public void exportToFile(List<? extends InputSequence> sequences, File file, Map<InputSequence, EnumMap<SequenceProperty, String>> properties) throws BackendException {
        try {
            // The stream is not closed here: the try-with-resources in the stream overload closes
            // the writer, and closing the writer closes this stream too.
            exportToStream(sequences, new FileOutputStream(file), properties);
        } catch (FileNotFoundException ex) {
            throw new BackendException("FileNotFoundException: " + ex.getMessage(), ex);
        }
    }

    public void exportToStream(List<? extends InputSequence> sequences, OutputStream stream, Map<InputSequence, EnumMap<SequenceProperty, String>> properties) throws BackendException {
        // The map must not be null. Without assertions enabled, a null map would only fail later
        // at containsKey.
        assert (properties != null);

        // Closing the writer also closes the caller's stream. OutputStreamWriter encodes with the
        // platform default charset.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream))) {

            for (InputSequence sequence : sequences) {

                String seqId = sequence.getSeqId();
                String residues = sequence.getString();

                // Remove all properties from the sequence header
                for (SequenceProperty prop : SequenceProperty.values()) {
                    // Each pattern starts with whitespace, so stripping turns "r7 length=42" into
                    // "r7". Tags are removed before any are re-appended, so old values never
                    // appear twice.
                    Matcher deleter = prop.getFindPattern().matcher(seqId);
                    seqId = deleter.replaceAll("");
                }

                // Restore export property if labeled
                if (properties.containsKey(sequence)) {
                    for (SequenceProperty prop : properties.get(sequence).keySet()) {
                        // An EnumMap iterates in enum declaration order, so appended tags always
                        // follow the order of SequenceProperty, not the order they were inserted.
                        seqId += " " + prop.getName() + "=" + properties.get(sequence).get(prop);
                    }
                }

                // begin the FASTA data
                writer.write(">" + seqId);
                writer.newLine();

                // Only full 60-character lines are written while more residues remain, and the
                // rest goes on a final line. For 130 residues that is 0-60, 60-120, then 120-130.
                // For exactly 120 it is 0-60, then 60-120. Empty residues give one empty line.
                int pos;
                // write the main data in lines of 60 characters
                for (pos = 0; pos + 60 < residues.length(); pos += 60) {
                    writer.write(residues.substring(pos, pos + 60));
                    writer.newLine();
                }
                writer.write(residues.substring(pos));
                writer.newLine();
            }
        } catch (IOException ex) {
            // Write and close failures are both wrapped, with the cause kept.
            throw new BackendException("IOException: " + ex.getMessage(), ex);
        }
    }
}
