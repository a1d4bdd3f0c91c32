package calrovia.backend.persistence;

import calrovia.data.MutableSample;
import calrovia.data.MutableSampleRun;
import calrovia.data.Sample;
import calrovia.data.SampleRun;

import java.util.List;

/**
 * Data Access Object for samples and their sample runs.
 */
public interface SampleDao {

    /**
     * Retrieve all stored samples, without their sequences and sample runs.
     *
     * @return a list with all stored samples
     */
    List<? extends MutableSample> getSamples();

    /**
     * Retrieve a sample with its sequences and its sample runs; every run holds
     * its clusters, and every cluster its sequences and BLAST hits.
     *
     * @param sampleId the id of the sample
     * @return the sample, or null if there is no sample with that id
     */
    MutableSample getSampleIncludingDependencies(int sampleId);

    /**
     * Insert a new sample into the database and set its generated id.
     *
     * @param sample the new sample
     */
    void insertSample(MutableSample sample);

    /**
     * Update name, description, creation date and checksum of a stored sample.
     *
     * @param sample the sample to update
     */
    void editSample(Sample sample);

    /**
     * Remove a sample with its sequences, sample runs and clusters.
     *
     * @param sampleId the id of the sample to delete
     */
    void deleteSample(int sampleId);

    /**
     * Insert a new, clustered sample run: its settings, its clusters (which get
     * their ids here) with their BLAST hits, and the assignment of the sequences
     * to the clusters. Sets the generated id of the run.
     *
     * @param sampleRun the new sample run; its sample must be stored
     */
    void insertSampleRun(MutableSampleRun sampleRun);

    /**
     * Update the date and the BLAST lookup parameters of a stored sample run.
     *
     * @param sampleRun the sample run after its BLAST lookup
     */
    void editBlastLookupParameters(SampleRun sampleRun);
}
