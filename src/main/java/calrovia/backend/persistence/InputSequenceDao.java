package calrovia.backend.persistence;

import calrovia.data.InputSequence;
import calrovia.data.Sample;
import calrovia.data.SampleRun;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A sequence is identified by sampleId plus internalId, and the internalIds of one sample run
 * consecutively from 0. Each stored sequence has a count and one or more seqIds, which are kept in
 * a separate table.
 */
public interface InputSequenceDao {

    /**
     * Retrieve all InputSequences that belong to the given Sample.
     *
     * @param sample the given sample; must be a persisted Sample!
     * @return a list of all InputSequences belonging to the given sample
     */
    List<? extends InputSequence> getSequencesFor(Sample sample);

    /**
     * Insert new sequences into the database. The persisted Sample will get updated with another entry to the SampleRuns.
     * We assume that the IDs of the sequences have also been assigned, that is, the {@link InputSequenceImpl#getInternalId()}
     * calls are working for all sequences in inputSequences.
     *
     * @param sample         the corresponding sample
     * @param inputSequences the list of InputSequences to insert
     * @param seqIds         the set of sequence IDs.
     */
    void insertSequencesForSample(Sample sample, List<? extends InputSequence> inputSequences, Map<InputSequence, ? extends Collection<String>> seqIds);

    /**
     * Store that all {@link calrovia.data.MutableBlastHitCluster}.{@link calrovia.data.MutableBlastHitCluster#getSortedSequences() getSortedSequences()} have
     * been assigned to their respective cluster. The key for identifying the clusters are the parameters {@code this.getSampleId(), this.getSampleRunId}
     * as well as {@link calrovia.data.MutableBlastHitCluster#getClusterId()}. This method in particular stores that every sequence has been assigned to
     * exactly one cluster.
     * <p/>
     * The assumption is that, beforehand
     * <ul>
     * <li>all sequences of this sampleRun have been constructed ({@link calrovia.backend.assembly.SequenceCollectionStreamProcessor}),</li>
     * <li>all those sequences have been compared to each other ({@link calrovia.backend.assembly.ko2prodsval.BlastOnGridAssembler}) and</li>
     * <li>all clusters have been build ({@link calrovia.backend.assembly.ko2prodsval.SimpleBlastHitClustering}</li>.
     * </ul>
     */
    void storeAssignmentOfSequencesToCluster(SampleRun sampleRun);

    /**
     * Returns every seqId stored for the sequence's sample and internalId. Duplicates collapse,
     * and an unknown sequence yields an empty set.
     */
    Set<String> getSeqIdsFor(InputSequence sequence);

    /**
     * Retrieve from the database all sequences (with seqIds) that are exactly equal to at least one of the given InputSequences.<br/>
     * To be more precise, the result is the InputSequence-Template from the {@code uniques} along with exactly one seqId from, and
     * for every, of its {@link InputSequence#getSeqIds() seqIds}.<br/>
     * The internalId and the Sample will not be changed. The orientation (reversed-flag from the isReversed() method) will also
     * remain the same. But keep in mind that {@code count} for all resulting InputSequences will be set to 1.
     *
     * @param uniques the templates
     */
    List<InputSequence> getAllSequenceForUniques(List<? extends InputSequence> uniques);
}
