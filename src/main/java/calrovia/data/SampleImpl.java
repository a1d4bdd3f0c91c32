package calrovia.data;

import calrovia.data.stringize.ToStringMode;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A sample represents a number of sequences to be cluster together (since e.g.
 * being envisaged at different clustering thresholds).
 *
 * A sample run differs from a sample in that here, to all clusters blast
 * analysis and also taxonomical assignments are already done.
 *
 * A SampleRunImpl represents the result of running the several steps (barcode
 * removal, sequence filtering, reversed sequence mirroring, primer filtering,
 * clustering) and - if blasting activated - the result of the blast lookup.
 * Thus in the SampleRunImpl objects the
 *
 * single clustering steps are represented.
 *
 */
public class SampleImpl implements MutableSample {

    private static final long serialVersionUID = 1L;

    private int sampleId = Sample.VOID_ID;
    private String name;
    private String description;
    private DateTime created;
    private List<InputSequence> sequences;
    private List<SampleRun> sampleRuns;
    private String checksum;
    /**
     * Filled on the first call to getNumberOfAllSequences; -1 means not yet computed. setSequences
     * resets it.
     */
    private int totalNumberOfSequences = -1;

    /**
     * Constructs an <strong>incomplete</strong> SampleImpl. Use the
     * corresponding <tt>set</tt> methods to set missing fields.
     */
    public SampleImpl() {
    }

    /**
     * Keeps both lists as passed, without copying. With assertions on, sequences must be non-null
     * and indexed by internal id.
     */
    public SampleImpl(int sampleId, String name, String description,
            DateTime created,
            List<SampleRun> sampleRuns, List<InputSequence> sequences,
            String checksum) {
        assert checkSequencesAreIndexedByInternalId(sequences);
        this.sampleId = sampleId;
        this.name = name;
        this.description = description;
        this.created = created;
        this.sampleRuns = sampleRuns;
        this.sequences = sequences;
        this.checksum = checksum;
    }
    
    /**
     * True when the sequence at index i has internal id i for every i, e.g. ids 0, 1, 2 in that
     * order. An empty list passes.
     */
    private static boolean checkSequencesAreIndexedByInternalId(List<? extends InputSequence> sequences){
        for(int i = 0; i < sequences.size(); ++i){
            if(sequences.get(i).getInternalId() != i) return false;
        }
        return true;
        
    }

    @Override
    public void setCreated(DateTime date) {
        this.created = date;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setSampleId(int id) {
        this.sampleId = id;
    }

    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @Override
    public void setSampleRuns(final List<? extends SampleRun> sampleRuns) {
        // Stores a copy, so later changes to the caller's list do not show here.
        this.sampleRuns = new ArrayList<>(sampleRuns);
    }

    @Override
    public void setSequences(final List<? extends InputSequence> sequences) {
        // Copies first, so the check runs on the list actually kept; it runs only with assertions
        // enabled.
        final List<InputSequence> copy = new ArrayList<>(sequences);
        assert checkSequencesAreIndexedByInternalId(copy);
        this.sequences = copy;
        totalNumberOfSequences = -1;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    @Override
    public int getSampleId() {
        return sampleId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DateTime getCreated() {
        return created;
    }

    @Override
    public List<SampleRun> getSampleRuns() {
        // Returns the stored list itself, not a copy. It is null on an instance built without
        // arguments until a list is set.
        return sampleRuns;
    }

    @Override
    public List<InputSequence> getSequences() {
        // Returns the stored list itself, so changes made through it affect this sample. It is
        // null until set on an incomplete instance.
        return sequences;
    }

    @Override
    public Sample unmodifiableView() {
        return UnmodifiableViewCreator.createProxy(Sample.class, this);
    }

    /**
     * Any Sample with the same id is equal, whatever its implementation; hashCode likewise uses
     * only the id.
     */
    @Override
    public boolean equals(Object s) {
        return (s instanceof Sample) && (((Sample) s).getSampleId() == sampleId);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + this.sampleId;
        return hash;
    }

    @Override
    public String getShortView(ToStringMode mode) {
        return name;
    }
    /**
     * Long date style with medium time style.
     */
    private static final DateTimeFormatter formatter = DateTimeFormat.forStyle("LM");

    @Override
    public int getNumberOfAllSequences() {
        // Sums the occurrence counts, e.g. counts 3, 1 and 2 give 6.
        if (totalNumberOfSequences == -1) {
            totalNumberOfSequences = 0;
            for (final InputSequence sequence : sequences) {
                totalNumberOfSequences += sequence.getCount();
            }
        }
        return totalNumberOfSequences;
    }   

    @Override
    public int getNumberOfUniqueSequences() {
        return sequences.size();
    }
    
    
    @Override
    public String getView(ToStringMode mode) {
        final StringBuilder r = new StringBuilder(100);
        r.append(mode.heading(name + " (ID: " + sampleId + ")"))
                .append("created ")
                .append(formatter.print(created)).append(mode.endl);
        // Counts are left out for a sample whose sequences are not set.
        if (sequences != null) {
            r.append(sequences.size()).append(" unique tags").append(mode.endl)
                    .append(getNumberOfAllSequences()).append(" sequences").append(mode.endl);
        }
        // A null description is appended as the text "null".
        r.append(description);
        return r.toString();
    }

    @Override
    public String toString() {
        return getView(ToStringMode.ASCII);
    }
}
