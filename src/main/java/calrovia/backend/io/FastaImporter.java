/*
 * Parses a FASTA file into deduplicated sequences for a sample, keeping every record's header id
 * and the checksum of the file. Records are length-filtered and optionally truncated. Records
 * whose trimmed, upper-cased residues match are merged into one object whose counter is
 * incremented. Singletons can then be dropped, survivors are placed by internal id and renumbered
 * densely if gaps were left. Registered listeners receive the finish event and success counts, or
 * failure details. The whole import holds a lock shared by every instance, so the id-counter reset
 * and numbering of one import cannot interleave with another's.
 */
package calrovia.backend.io;

import calrovia.backend.BackendException;
import calrovia.backend.SequenceImporter;
import calrovia.backend.TaskListener;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.MutableInputSequence;
import calrovia.data.Sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Strategy class to import sequences (reads, tags, etc) in fasta file format to
 * the calroVia format.
 *
 */
public class FastaImporter implements SequenceImporter {

    /**
     * A logger.
     */
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Static, so it serialises imports across all importer instances, not just calls on one
     * object.
     */
    private static final Object mutex = new Object();
    
    /**
     * A copy-on-write list lets listeners be added or removed while a report loop is iterating.
     */
    private List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();
    

    public SequenceImporter.Result importSequencesFromFileFor(Sample sample, File file, SequenceImporter.Settings settings) throws BackendException {
        
            // These placeholders are replaced on every successful path; on failure the method
            // throws before returning them.
            List<InputSequenceImpl> sequences = Collections.emptyList();
            Map<InputSequence, ArrayList<String>> seqIds = Collections.emptyMap();
		
        synchronized (mutex) {
                
            // Sizes both maps assuming about 120 bytes per record. For example, a 1,200,000-byte
            // file gives a capacity of 10,000.
            int estimatedSize = (int) (file.length() / 120);
            
            // initialize the HashMap with the initial capacity of estimateSize to gain better performance
            /* this HashMap contains all the sequence objects (as value) using their
            trimmed, upper-cased content (as key) */
            Map<String, InputSequenceImpl> foundSequences = new HashMap<String, InputSequenceImpl>(estimatedSize);
            
            seqIds = new HashMap<InputSequence, ArrayList<String>>(estimatedSize);
            
            // The checksum is taken outside the try, so a failure here is not reported to
            // listeners.
            String checksum = ChecksumUtil.checksum(file);
            
            int duplicates = 0;
            int nSequences = 0;
            int singletons = 0;
            try (BufferedReader seqFile = new BufferedReader(new FileReader(file))) {

                // Reads the first non-blank line, or null for an empty file.
                String header = seqFile.readLine();
                // Blank lines before the first record are skipped.
                while (header != null && header.length() == 0) {
                    header = seqFile.readLine();
                }

                // The placement step below indexes a list of size nReadUniques by internal id, so
                // ids for this import must count from zero.
                InputSequenceImpl.resetIdCounter();

				while (header != null && header.length() > 0) {
                    // Every record is counted here, including those later rejected by the length
                    // limits. Any non-'>' lines before a header are skipped.
                    nSequences++;
                    
                    // Go to first line of sequence header.
                    while (header.length() > 0 && header.charAt(0) != '>') {
                        header = seqFile.readLine();
                    }

                    // The id is everything after the '>' character, with no trimming.
                    String seqId = header.substring(1);

                    StringBuilder content = new StringBuilder();

					// Only ';' lines directly after the header are skipped as comments. Later ones
					// become part of the residues.
					String line;

					// Skip comment lines
					do {
						line = seqFile.readLine();
					}
					while (line != null && line.length() > 0 && line.charAt(0) == ';');

                    // Residue lines are joined with no separator until the next '>' line or the
                    // end of the file. Blank lines add nothing.
                    while (line != null && (line.length() == 0 || line.charAt(0) != '>')) {
                        content.append(line);
                        line = seqFile.readLine();
                    }

                    // The line that ended the content becomes the next header, and null ends the
                    // outer loop. The length limits are inclusive and apply to the raw joined
                    // content before truncation: with a minimum of 20 and a maximum of 100,
                    // lengths 20 and 100 pass and 19 fails.
                    header = line;

                    // If length requirements are not given, all sequences are
                    // accepted.
                    if ((settings.getMinimumLength() == null ||
                            content.length() >= settings.getMinimumLength()) &&
                            (settings.getMaximumLength() == null ||
                            content.length() <= settings.getMaximumLength())) {

                        // setLength cuts longer content. Shorter content is padded with NUL
                        // characters, which trim() then strips: 30 residues with a limit of 50 get
                        // 20 NULs, which are removed again.
                        if (settings.getTruncateAfterLength() != null) {
                            content.setLength(settings.getTruncateAfterLength());
                        }

                        // Remove leading or trailing whitespaces - simplest way to ensure we have pure sequence (no header info)
                        String trimmedContent = content.toString().trim();
                        // Convert content to upper case to avoid differences due to lower or upper case
                        String upperCaseContent = trimmedContent.toUpperCase();

                        // The key ignores case, so "acgt" and "ACGT" merge. The first record seen
                        // keeps its own id and original case.
                        MutableInputSequence knownSequence = foundSequences.get(upperCaseContent);

                        // If we know that sequence already, just
                        // modify the counter. Otherwise, create a
                        // new sequence object.
                        if (knownSequence != null) {
                            knownSequence.incrementCounter();
                            // Every merged record's id is kept in reading order under the
                            // surviving object.
                            seqIds.get(knownSequence).add(seqId);
                            
                            // we have seen a sequences that is not unique:
                            duplicates++;
                        }
                        else {
                            InputSequenceImpl newSequence = new InputSequenceImpl(sample, seqId, trimmedContent);
                            foundSequences.put(upperCaseContent, newSequence);
                            
                            ArrayList<String> thisSeqIds = new ArrayList<String>(5);
                            thisSeqIds.add(seqId);
                            
                            seqIds.put(newSequence, thisSeqIds);
                        }
                    }

                }
                reportEvent("Reading of " + file + " finished.");
                
                // Taken before any singletons are removed, so it matches the range of internal ids
                // assigned during parsing.
                int nReadUniques = foundSequences.size();
                
                // Delete singletons if requested by user
                boolean resetInternalIdsNeeded = false;
                // A sequence counts as a singleton when its count is 1. Removal goes through the
                // iterator so the map can shrink while it is being traversed, and the id list is
                // dropped with it.
                if (settings.doesDeleteSingletons()) {

                    Iterator<Map.Entry<String, InputSequenceImpl>> iter = foundSequences
                            .entrySet().iterator();

                    while (iter.hasNext()) {
                        Map.Entry<String, InputSequenceImpl> entry = iter.next();
                        InputSequence seq = entry.getValue();
                        if (seq.getCount() == 1) {
                        	
                            // Remove singleton
                            seqIds.remove(seq);
                            iter.remove();
                            
                            // Since we leave holes in the sequences list
                            // when removing sequences, we need to reset all
                            // internal IDs of the remaining sequences
                            // afterwards.
                            resetInternalIdsNeeded = true;
                            
                            singletons++;
                        }
                    }
                }

				// The list starts as nReadUniques nulls so each sequence can be set at its
				// internal id. Removed singletons leave null gaps.
				Collection<InputSequenceImpl> unorderedSeqs = foundSequences.values();

                // Transform HashMap to ArrayList
                sequences = new ArrayList<InputSequenceImpl>(Collections.nCopies(nReadUniques, null));

                for (InputSequenceImpl seq : unorderedSeqs) {
                    sequences.set(seq.getInternalId(), seq);
                }

                // Reset internal IDs if necessary
                if (resetInternalIdsNeeded) {
                    // Closes the gaps. For ids 0, 1, 2 with 1 removed, the list [s0, null, s2]
                    // becomes [s0, s2], with s2 renumbered to 1.
                    int nextFree = 0;

                    for (int i = 0; i < sequences.size(); i++) {
                        InputSequenceImpl seq = sequences.get(i);
                        if (seq != null) {
                            
                            // The entry is taken out before the id changes and put back after, so
                            // the map stays usable even if the key's hashing depends on its
                            // internal id.
                            ArrayList<String> ids = seqIds.remove(seq);
                            seq.setInternalId(nextFree);
                            seqIds.put(seq, ids);
                            // nextFree never exceeds i, so this write only lands on a slot that
                            // was already visited.
                            sequences.set(nextFree, seq);
                                
                            nextFree++;
                        }
                    }

                    // subList returns a view backed by the full-length list, trimmed to the
                    // surviving sequences.
                    sequences = sequences.subList(0, nextFree);
                }
                
                Hashtable<String, Object> results = new Hashtable<String, Object>();
                // total counts all records, uniques counts merged contents before singleton
                // removal, duplicates counts merged repeats, and singletons counts those dropped.
                results.put("total", nSequences);
                results.put("uniques", nReadUniques);
                results.put("duplicates", duplicates);
                results.put("singletons", singletons);
                reportSuccess(results);
            } catch (Exception e) {
                // Any exception during parsing is wrapped, sent to listeners under the key
                // "BackendException", logged, and rethrown.
                BackendException failure = new BackendException("Sequence import for sample " +
                                           sample + " failed", e);
                Hashtable<String, Object> failResults = new Hashtable<String, Object>();
                failResults.put("BackendException", failure);
                reportFail(failResults);
                logger.error("<importSequencesFromFileFor>\t" + "Sequence import failed", e);
                throw failure;
            }
            
            // Returned while still holding the lock, so it is built from this import's lists
            // alone.
            return new SequenceImporter.Result(checksum, sequences, seqIds);
        }
        
    }


    /**
     * Null listeners are silently ignored here and in removeTaskListener.
     */
    public void addTaskListener(TaskListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }

    }


    public void removeTaskListener(TaskListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
     
    }
    
    private void reportSuccess(Hashtable<String, Object> results) {
        for (TaskListener l: listeners) {
            l.reportSuccess(results);
        }
    }
    
    private void reportProgress(int done, int total) {
        for (TaskListener l: listeners) {
            l.reportProgress(done, total);
        }
    }
    
    private void reportEvent(String event) {
        for (TaskListener l: listeners) {
            l.reportEvent(event);
        }
    }
    
    private void reportFail(Hashtable<String, Object> results) {
        for (TaskListener l: listeners) {
            l.reportFail(results);
        }
    }


    public String getShortView() {
        return "FASTAReader";
    }

    public String getView() {
        return "FASTAReader";
    }
}
