package calrovia.data;

import calrovia.backend.Clusterers;
import calrovia.backend.SequenceFilter;
import calrovia.backend.Viewable;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A sample represents a number of sequences to be cluster together (since e.g.
 * being envisaged at different clustering thresholds). A sample run however
 * differs from a sample in that here, to all clusters blast analysis and also
 * taxonomical assignments are already done.
 */
public interface SampleRun extends Viewable, Serializable{

    int VOID_ID = -1;

    /**
     * The wildcard bound lets MutableSampleRun narrow the element type to MutableCluster.
     */
    public List<? extends MutableBlastHitCluster> getClusters();

    public Clusterers getClusteringMethod();

    public ClusteringParameters getClusteringParameters();

    public SequenceFilter getFilter();

    /**
     * In SampleRunImpl, true only for a DefaultSequenceFilter whose barcode length is above zero.
     */
    public boolean isUsingBarcodes();

    public boolean isUsingReversedSequences();

    public AlignmentScore getAlignmentScore();
    
    public BlastLookupParameters getBlastLookupParameters();
    
    /** The date of this sample run, i.e. when it was last changed. */
    public DateTime getDate();
    
    Sample getSample();

    public int getSampleRunId();
    
    /**
     * SampleRunImpl reads this through getSample, so the sample must be set.
     */
    int getSampleId();
}
