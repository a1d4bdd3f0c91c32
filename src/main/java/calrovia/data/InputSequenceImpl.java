/*
 * Holds one unique input DNA sequence along with its sample, its identifier in the input file, an
 * optional cut-off barcode, an occurrence count and a reversed flag. The three-argument
 * constructor takes its internal id from a static counter shared by every instance. The other
 * constructors take the id from the caller and all chain into the full constructor. Equality,
 * hashing and ordering depend only on the internal id, so setInternalId changes how an instance
 * compares. resetIdCounter makes numbering for later instances start again at 0.
 */
package calrovia.data;

import calrovia.data.stringize.ToStringMode;

/**
 * A (unique) DNA sequence holding the (optionally existing) identifier of this
 * sequence in the original input file.
 * 
 */
public final class InputSequenceImpl implements MutableInputSequence {

    /**
     * Next id that newId hands out; shared by every instance of this class.
     */
    private static int nextId = 0;

    /**
     * Returns the current value and then increments it, so the first call after a reset yields 0
     * and the next yields 1.
     */
    private static int newId() {
        return nextId++;
    }

    /**
     * Not final because setInternalId may replace it; equals, hashCode and compareTo all read it.
     */
    private int internalId;
    private final String seqId;
    /**
     * Null when no barcode was cut off; getView checks this to choose between its two layouts.
     */
    private final String barcode;
    
    private String seq;
    /**
     * Number of times this sequence occurred in the input; the shorter constructors start it at 1
     * and incrementCounter raises it.
     */
    private int count;

    private final Sample sample;

    private boolean reversed;

    /**
     * Only this constructor draws from the shared counter; the others keep whatever id the caller
     * passes, so ids from both paths can coincide.
     */
    public InputSequenceImpl(Sample sample, String seqId, String seq) {
        this(sample, newId(), seqId, seq);
    }

    public InputSequenceImpl(Sample sample, int uniqueId, String seqId, String seq) {
        // Defaults to a count of 1, not reversed and no barcode.
        this(sample, uniqueId, seqId, seq, 1, false, null);
    }

    public InputSequenceImpl(Sample sample, int uniqueId, String seqId, String seq, int count, boolean reversed) {
        this(sample, uniqueId, seqId, seq, count, reversed, null);
    }
    
    public InputSequenceImpl(Sample sample, int uniqueId, String seqId, String seq, int count, boolean reversed, String barcode) {
        this.sample = sample;
        this.internalId = uniqueId;
        this.seqId = seqId;
        this.seq = seq;
        this.count = count;
        this.reversed = reversed;
        this.barcode = barcode;
    }   

    @Override
	public void incrementCounter() {
    	++count;
    }
    
    /**
     * Affects only ids handed out after the call; instances that already exist keep theirs.
     */
    public static void resetIdCounter() {
        nextId = 0;
    }

    @Override
    public int getInternalId() {
        return internalId;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    @Override
    public String getSeqId() {
        return seqId;
    }
    
    @Override
    public String getBarcodeSequence() {
        return barcode;
    }

    @Override
    public int getCount() {
        return count;
    }
    
    @Override
    public boolean isReversed() {
        return reversed;
    }
    
    
    @Override
    public int getLength() {
    	return seq.length();
    }

    @Override
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
    
    @Override
    public String getString() {
        return seq;
    }  

    @Override
    public InputSequence unmodifiableView() {
        return UnmodifiableViewCreator.createProxy(InputSequence.class, this);
    }

    public Sequence unmodifiableSequenceView() {
        return UnmodifiableViewCreator.createProxy(Sequence.class, this);
    }
    
    @Override
    public boolean equals(Object other) {
        // Any InputSequence with the same internal id is equal, whatever its sequence string,
        // count or sample.
        if (other instanceof InputSequence) {
            return ((InputSequence) other).getInternalId() == getInternalId();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(internalId);
    }

    @Override
    public int compareTo(InputSequence anotherSequence) {
        final int thisVal = internalId;
        final int anotherVal = anotherSequence.getInternalId();
        // Uses an explicit three-way test instead of subtraction, which would overflow for ids far
        // apart, e.g. Integer.MIN_VALUE minus 1.
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    @Override
    public Sample getSample() {
        return sample;
    }
    

    @Override
    public String getShortView(ToStringMode mode) {
        return seq;
    }
    
    @Override
    public String getView(ToStringMode mode) {
        // Sized as the sequence length plus 50 so the heading and description usually fit without
        // regrowth.
        final StringBuilder view = new StringBuilder(seq.length() + 50);
        view.append(mode.heading("Unique Tag " + internalId));
        // Without a barcode three labelled fields are written; with one, a "Cut-off Barcode" field
        // is inserted as the second entry.
        if (barcode == null) {
            view.append(mode.description(new String[]{"Identifier in input", "Occurred in input", "length"},
                    new String[]{ seqId, count + " times", seq.length() + " symbols"}));
        } else {
            view.append(mode.description(new String[]{"Identifier in input", "Cut-off Barcode", "Occurred in input", "Length"},
                    new String[]{ seqId, barcode, count + " times", seq.length()+" symbols"}));
        }
        view.append(seq).append(mode.endl);
        return view.toString();
    }
    
    @Override
    public String toString() {
        return getView(ToStringMode.ASCII);
    }
}
