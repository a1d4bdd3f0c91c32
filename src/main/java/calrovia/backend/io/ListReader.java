package calrovia.backend.io;

import calrovia.backend.InputSequenceSource;
import calrovia.backend.SequenceFilter;
import calrovia.data.InputSequence;
import calrovia.data.stringize.ToStringMode;

import java.util.List;
import java.util.ListIterator;

/**
 * This is an <tt>InputSequenceSource</tt> "implementation" that covers the
 * cases that the tags in question have been imported already and are just
 * required to be transformed. It returns the tags of the list that pass the
 * given filter.
 *
 */
public class ListReader implements InputSequenceSource {

    /**
     * Single pass: once the iterator is exhausted, this reader only returns null.
     */
    private ListIterator<? extends InputSequence> iter;
    private SequenceFilter filter;
    

    public ListReader(List<? extends InputSequence> sequences, SequenceFilter filter) {
        assert (sequences != null && filter != null);
        
        iter = sequences.listIterator();
        this.filter = filter;
    }
    

    /**
     * Returns the next sequence the filter does not map to null, or null when the list is
     * exhausted. Rejected sequences are skipped silently.
     */
    public InputSequence nextSequence() {
        InputSequence sequence, filteredSequence = null;
   
        while (filteredSequence == null && iter.hasNext()) {
            sequence = iter.next();
            filteredSequence = filter.applyTo(sequence);
        }

        return filteredSequence;
    }


    public String getShortView(ToStringMode mode) {
        return "List Reader";
    }


    public String getView(ToStringMode mode) {
        return "List Reader";
    }
}
