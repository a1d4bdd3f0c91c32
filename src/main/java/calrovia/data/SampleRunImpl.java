/*
 * Mutable record of one processing run over a sample: the sequence filter, alignment score,
 * clustering method and parameters, optional Blast lookup settings, date and the resulting
 * clusters. Fields come either from the full constructor or, after the no-argument constructor,
 * from setters. getView, equals and hashCode dereference several of these fields, so those fields
 * must be set first. usingBarcodes is derived whenever a filter is supplied, while the
 * reversed-sequence flag is read from the filter on each call. Clusters are copied when set and
 * returned in a read-only wrapper.
 */
package calrovia.data;

import calrovia.backend.Clusterers;
import calrovia.backend.SequenceFilter;
import calrovia.backend.io.DefaultSequenceFilter;
import calrovia.data.stringize.ToStringMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A sample represents a number of sequences to be cluster together (since e.g.
 * being envisaged at different clustering thresholds). A sample run however
 * differs from a sample in that here, to all clusters blast analysis and also
 * taxonomical assignments are already done.
 */
public class SampleRunImpl implements MutableSampleRun {


    private static final long serialVersionUID = 1L;

    /**
     * Stays VOID_ID until setSampleRunId assigns an id.
     */
    private int sampleRunId = SampleRunImpl.VOID_ID;
    private Sample sample;
    /**
     * Starts as the shared empty list so that clusters.size() works before setClusters;
     * setClusters replaces it with a private ArrayList.
     */
    private List<MutableCluster> clusters = Collections.emptyList();
    private SequenceFilter filter;
    private AlignmentScore alignmentScore;
    private Clusterers clusteringMethod;
    private ClusteringParameters clusteringParameters;
    private DateTime date;
    private BlastLookupParameters blastLookupParameters;
    /**
     * Derived from the filter by the constructor and setFilter.
     */
    private boolean usingBarcodes;

    /**
     * Constructs an <strong>incomplete</strong> sample run. Use the
     * corresponding <tt>set</tt> methods to set missing fields.
     */
    public SampleRunImpl() {
    }

    public SampleRunImpl(Sample sample, DateTime date, Clusterers clusteringMethod,
            ClusteringParameters clusterParameters, SequenceFilter filter,
            AlignmentScore alignmentScore) {
        this.sample = sample;
        this.date = date;
        this.filter = filter;
        this.alignmentScore = alignmentScore;
        this.clusteringMethod = clusteringMethod;
        this.clusteringParameters = clusterParameters;
        // Only a DefaultSequenceFilter carries a barcode length; any other filter, or null, leaves
        // usingBarcodes false. For example, a barcode length of 6 gives true and 0 gives false.
        if (filter instanceof DefaultSequenceFilter) {
            final DefaultSequenceFilter sequenceFilter = (DefaultSequenceFilter) filter;
            usingBarcodes = sequenceFilter.getBarcodeLength() > 0;
        }
    }

    @Override
    public void setSample(Sample sample) {
        this.sample = sample;
    }

    public void setAlignmentScore(AlignmentScore alignmentScore) {
        this.alignmentScore = alignmentScore;
    }

    /**
     * Must be used instead of assigning the field, or usingBarcodes would describe the previous
     * filter.
     */
    public void setFilter(SequenceFilter filter) {
        this.filter = filter;
        // Same derivation as the constructor. A filter that is not a DefaultSequenceFilter uses
        // no barcodes.
        usingBarcodes = false;
        if (filter instanceof DefaultSequenceFilter) {
            final DefaultSequenceFilter sequenceFilter = (DefaultSequenceFilter) filter;
            usingBarcodes = sequenceFilter.getBarcodeLength() > 0;
        }
    }

    public void setClusteringMethod(Clusterers clusterMethod) {
        this.clusteringMethod = clusterMethod;
    }

    @Override
    public void setDate(final DateTime newDate) {
        this.date = newDate;
    }

    @Override
    public void setClusteringParameters(ClusteringParameters clusterParams) {
        this.clusteringParameters = clusterParams;
    }

    @Override
    public List<? extends MutableCluster> getClusters() {
        // Wraps the current list read-only, but the clusters inside stay mutable; a view taken
        // earlier keeps showing the old list after setClusters swaps the field.
        return Collections.unmodifiableList(clusters);
    }

    @Override
    public Clusterers getClusteringMethod() {
        return clusteringMethod;
    }

    @Override
    public ClusteringParameters getClusteringParameters() {
        return clusteringParameters;
    }

    @Override
    public SequenceFilter getFilter() {
        return filter;
    }

    @Override
    public boolean isUsingBarcodes() {
        return usingBarcodes;
    }

    @Override
    public boolean isUsingReversedSequences() {
        // Not cached, so it reflects whichever filter is current and needs one to be set.
        return filter.doesTryReversed();
    }

    @Override
    public AlignmentScore getAlignmentScore() {
        return alignmentScore;
    }

    @Override
    public DateTime getDate() {
        return date;
    }

    @Override
    public BlastLookupParameters getBlastLookupParameters() {
        return blastLookupParameters;
    }

    @Override
    public void setBlastLookupParameters(BlastLookupParameters blastLookupParameters) {
        this.blastLookupParameters = blastLookupParameters;
    }

    @Override
    public Sample getSample() {
        return sample;
    }

    @Override
    public void setClusters(final List<? extends MutableCluster> clusters) {
        // Copies the list so later changes to the caller's list do not reach this run.
        this.clusters = new ArrayList<>(clusters);
    }

    @Override
    public int getSampleRunId() {
        return sampleRunId;
    }

    @Override
    public int getSampleId() {
        // Delegates to the sample, so a sample must be set before calling.
        return sample.getSampleId();
    }

    @Override
    public void setSampleRunId(final int sampleRunId) {
        this.sampleRunId = sampleRunId;
    }

    @Override
    public String getShortView(final ToStringMode mode) {
        // Reads clusteringMethod and clusteringParameters, so both must be set; clusters may be
        // empty.
        return mode.emph("Sample Run " + sampleRunId) + mode.dash + clusters.size()+ " clusters (" + clusteringMethod.getShortView(mode)
                + " " + clusteringParameters.toString()+ ")";
    }

    @Override
    public SampleRun unmodifiableView() {
        return UnmodifiableViewCreator.createProxy(SampleRun.class, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares the exact class, so subclass instances are never equal to this one.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final SampleRunImpl sampleRun = (SampleRunImpl) o;
        if (sampleRunId != sampleRun.sampleRunId) {
            return false;
        }
        // Two runs with the same id but different dates or samples are unequal; date and sample
        // must be non-null once the ids match.
        if (!date.equals(sampleRun.date)) {
            return false;
        }
        if (!sample.equals(sampleRun.sample)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal runs hash alike; the 31
        // multiplier spreads them.
        int result = sampleRunId;
        result = 31 * result + sample.hashCode();
        result = 31 * result + date.hashCode();
        return result;
    }
    
    /**
     * Joda style "FM" prints the date in full style and the time in medium style.
     */
    private static final DateTimeFormatter formatter = DateTimeFormat.forStyle("FM");

    @Override
    public String getView(ToStringMode mode) {

        // Empty when no Blast lookup parameters are set; otherwise two line breaks, a heading and
        // their own view are appended at the very end.
        final String lookupParams = (blastLookupParameters == null) ? "" : mode.endl + mode.endl + "Clusters identified with Blast settings:" + mode.endl + blastLookupParameters.getView(mode) ;

        // Clustering method and parameters appear twice, once in the short header and once in full
        // after the filter and alignment lines.
        return mode.heading(mode.emph("Sample Run " + sampleRunId)) 
                + mode.littleHead(clusters.size()+ " clusters (" + clusteringMethod.getShortView(mode)
                + " " + clusteringParameters.toString() + ")") + "last modified " + formatter.print(date)
                + mode.endl + mode.endl + filter.getView(mode)
                + "Aligned with " + alignmentScore.getShortView(mode) + "." + mode.endl
                + "Clustered with " + clusteringMethod.toString()
                + mode.endl + "and threshold " + clusteringParameters.toString() +"." + lookupParams;

    }

    @Override
    public String toString() {
        return getView(ToStringMode.ASCII);
    }
}
