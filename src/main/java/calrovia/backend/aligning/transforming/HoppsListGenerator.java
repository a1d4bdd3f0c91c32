/*
 * Builds a HoppsList by draining an InputSequenceSource into a SequenceTrie over the given
 * alphabet plus an end marker, then taking the trie's frontier. The list is built on the first
 * getHoppsList call and cached, and registered listeners get a progress event before each of the
 * two stages.
 */
package calrovia.backend.aligning.transforming;

import calrovia.backend.InputSequenceSource;
import calrovia.backend.TaskListener;
import calrovia.backend.aligning.HoppsList;
import calrovia.backend.aligning.Transformator;
import calrovia.data.Alphabet;
import calrovia.data.InputSequence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * A Hopps list generator. It inserts all input
 * sequences into a trie and returns the
 * <code>HoppsList</code> built from the trie's frontier.
 */
public class HoppsListGenerator implements Transformator {

    private final Logger logger = Logger.getLogger(this.getClass());
    private Alphabet alphabet;
    private InputSequenceSource reader;
    private HoppsList hoppsList;
    /**
     * Iteration runs on a snapshot, so listeners may be added or removed during a report without a
     * ConcurrentModificationException.
     */
    private List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

    public HoppsListGenerator (Alphabet alphabet, InputSequenceSource reader) {
        this.alphabet = alphabet;
        this.reader = reader;
    }

    @Override
    public HoppsList getHoppsList() {
       // Later calls return the cached list without reading the source again.
       if (this.hoppsList != null) {
           return hoppsList;
       }

       // Create Trie
       AlphabetWithEndMarker alphabetN = new AlphabetWithEndMarker(this.alphabet);
       SequenceTrie trie = new SequenceTrie(alphabetN);
       // The first sequence is fetched before the event is reported; a source that yields null at
       // once leaves the trie empty.
       InputSequence sequence = this.reader.nextSequence();
       for (TaskListener l : this.listeners) {
           l.reportEvent("Creating the trie for the sequences.");
       }

       while (sequence != null) {
           trie.insert(sequence);
           sequence = this.reader.nextSequence();
       }

       // Query
       for (TaskListener l : this.listeners) {
           l.reportEvent("Creating the hopps list for the aligner.");
       }
       this.hoppsList = trie.getFrontier();

       return hoppsList;
    }

    @Override
    public void addTaskListener(TaskListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeTaskListener(TaskListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Every listener gets a success report with a null argument.
     */
    public void reportSuccess() {
        for (TaskListener l : listeners) {
            l.reportSuccess(null);
        }
    }
}
