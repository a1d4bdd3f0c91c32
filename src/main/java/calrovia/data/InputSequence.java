package calrovia.data;

/**
 * A sequence read from input, carrying identifiers, barcode, occurrence count, orientation and
 * sample.
 */
public interface InputSequence extends Sequence, Comparable<InputSequence> {

	public int getInternalId();
	public String getSeqId();
	public String getBarcodeSequence();
	public int getCount();
	public boolean isReversed();
	public Sample getSample();
}
