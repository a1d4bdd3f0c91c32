/*
 * Builds a HoppsList the simple way: reads every sequence into memory, sorts them by their
 * strings, and for each neighbouring pair derives hopping distances from their longest common
 * prefix. Nothing is cached, so each getHoppsList call drains the reader again and builds a fresh
 * list.
 */
package calrovia.backend.aligning.transforming;

import calrovia.backend.InputSequenceSource;
import calrovia.backend.TaskListener;
import calrovia.backend.aligning.HoppsList;
import calrovia.backend.aligning.Transformator;
import calrovia.data.Alphabet;
import calrovia.data.InputSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NaiveHoppsListGenerator implements Transformator {
    private InputSequenceSource reader;
    private List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

    public NaiveHoppsListGenerator (Alphabet alphabet, InputSequenceSource reader) {
        this.reader = reader;
    }

    /**
     * Get the HoppsList. The naive generator stores all input sequences in a list,
     * sorts them and then calculates the distance between each successive sequence.
     *
     * @return  the hopps list
     */
    @Override
    public HoppsList getHoppsList() {
        List<InputSequence> inputSeqs = new ArrayList<InputSequence>();
        InputSequence sequence = this.reader.nextSequence();
        while (sequence != null) {
            inputSeqs.add(sequence);
            sequence = this.reader.nextSequence();
        }

        // Create the HoppsList
        // Now get the next distances for each 1st element of a adjacent
        // pair of sequences and the previous distances for each 2nd.
        ArrayList<InputSequence> sorted = new ArrayList<InputSequence>(inputSeqs);
        // String.compareTo orders by UTF-16 code units, so a sequence sorts directly before any
        // longer sequence it is a prefix of.
        Collections.sort(sorted, new Comparator<InputSequence>() {
            @Override
            public int compare(InputSequence o1, InputSequence o2) {
                return o1.getString().compareTo(o2.getString());
            }
        });
        if (sorted.isEmpty()) {
            return new HoppsListImpl(0);
        }
        List<Short> nextDists = new ArrayList<Short>(sorted.size());
        List<Short> prevDists = new ArrayList<Short>(sorted.size());
        int i = 0;
        // Each step compares the previous string with the current one: the previous entry's next
        // distance is its letters beyond the shared prefix, and the current entry's previous
        // distance is its own, e.g. ACGT then ACTTA share 2, giving 2 and 3.
        String old = sorted.get(i++).getString();
        // The first entry has no predecessor and the last, added after the loop, no successor;
        // both are marked -1, and a lone sequence gets -1 for both.
        prevDists.add((short)-1);
        while (i < sorted.size()) {
            String s = sorted.get(i++).getString();
            // Duplicate strings share their full length, so both their distances are 0.
            int pre = lengthOfCommonPrefix(old, s);
            nextDists.add((short) (old.length() - pre));
            prevDists.add((short) (s.length() - pre));
            old = s;
        }

        nextDists.add((short)-1);

        HoppsListImpl hopps = new HoppsListImpl(sorted.size());

        // Both distance lists now hold one value per sorted sequence, so index i lines them up;
        // add assigns each entry its list index.
        for ( i = 0; i < sorted.size(); i++) {
            HoppsListImpl.EntryImpl e = new HoppsListImpl.EntryImpl(
                    sorted.get(i), nextDists.get(i), prevDists.get(i));
            hopps.add(e);
        }

        return hopps;
    }

    /**
     * Counts matching leading characters until a mismatch or the end of the shorter string, e.g.
     * AC and ACG give 2.
     */
    private int lengthOfCommonPrefix(String s1, String s2) {
        int l = 0;
        int minLen = Math.min(s1.length(), s2.length());
        while(l < minLen && s1.charAt(l) == s2.charAt(l)) {
            l++;
        }

        return l;
    }

    @Override
    public void removeTaskListener(TaskListener listener) {
        this.listeners.remove(listener);
    }

    public void reportSuccess() {
        for (TaskListener l : listeners) {
            l.reportSuccess(null);
        }
    }

	@Override
	public void addTaskListener(TaskListener listener) {
		this.listeners.add(listener);
	}
}
