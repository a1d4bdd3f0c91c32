/*
 * Writable side of Sample: setters for creation date, description, name, id, checksum, runs and
 * sequences, plus a view typed as Sample. The list setters accept lists of any subtype.
 */
package calrovia.data;

import java.util.List;

import org.joda.time.DateTime;

public interface MutableSample extends Sample, UnmodifiablyViewable<Sample> {
    public void setCreated(final DateTime created);

    public void setDescription(final String description);

    public void setName(final String name);

    public void setSampleId(final int id);

    void setChecksum(final String checksum);

    void setSampleRuns(final List<? extends SampleRun> sampleRuns);

    void setSequences(final List<? extends InputSequence> sequences);
}
