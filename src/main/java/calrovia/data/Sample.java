package calrovia.data;

import calrovia.backend.Viewable;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A sample represents a number of sequences to be cluster together (since e.g. 
 * being envisaged at different clustering thresholds). 
 * 
 * A sample run differs from a sample in that here, to all clusters blast analysis
 * and also taxonomical assignments are already done.
 * 
 * A SampleRun represents the result of running the several steps 
 * (barcode removal, sequence filtering, reversed sequence mirroring, primer filtering,
 * clustering) and - if blasting activated - the result of the blast lookup.
 * Thus in the SampleRun objects the 
 * single clustering steps are represented.
 * 
 */
public interface Sample extends Viewable, Serializable {
    /**
     * SampleImpl starts with this id, and samples compare by id, so two samples still holding it
     * are equal.
     */
    public static final int VOID_ID = -1;
    
    String getChecksum();
    
    int getSampleId();

    String getName();

    String getDescription();

    DateTime getCreated();

    /**
     * Each run belongs to one sample; SampleRunImpl obtains its sample id through getSample.
     */
    List<SampleRun> getSampleRuns();
    
    /**
     * The loaded sequences of this sample.
     * @return 
     */
    List<InputSequence> getSequences();

    /**
     * Calculates the sum of the <tt>counter</tt> of all sequences, i.e. this number equals
     * the number of sequence given to the program before the reduction made by
     * counting multiple occurrence of short representations.
     *
     * @return the number of sequences in the input multiplied by the
     * <tt>counter</tt> value of the actual sequence.
     */
    int getNumberOfAllSequences();
    
    /*
     * should delegate to sequences.size();
     */
    public int getNumberOfUniqueSequences();
    
}
