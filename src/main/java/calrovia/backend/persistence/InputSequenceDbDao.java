/*
 * Persists a sample's input sequences and their seqIds, records which sequences belong to which
 * cluster of a sample run, and reads them back, using plain JDBC batches. Each sequence is one
 * internal_sequence row keyed by sample and internalId, while its seqIds are separate rows in the
 * sequence table under the same keys. Cluster membership rows in internal_sequence_to_cluster add
 * the sample run and cluster id. Batch setters fetch items by index, so every list passed to them
 * first goes through ensureRandomAccess. setSampleDao must be called before
 * insertSequencesForSample, which saves the sample after writing its rows.
 */
package calrovia.backend.persistence;

import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.MutableBlastHitCluster;
import calrovia.data.Sample;
import calrovia.data.SampleRun;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class InputSequenceDbDao extends JdbcDaoSupport implements InputSequenceDao {

    private final Logger logger = Logger.getLogger(getClass());
    private SampleDao sampleDao;

    @Required
    public void setSampleDao(SampleDao sampleDao) {
        this.sampleDao = sampleDao;
    }

    @Override
    public List<? extends InputSequence> getSequencesFor(final Sample sample) {
        logger.info("<getSequencesFor>\t");
        // Rows come sorted by internalId, and every sequence is rebuilt unreversed with its stored
        // count.
        List<? extends InputSequence> seqs = getJdbcTemplate().query("SELECT internalId, seq, seqId, count FROM internal_sequence WHERE sampleId=? " +
                "ORDER BY internalId ASC", new Object[]{sample.getSampleId()}, new RowMapper<InputSequenceImpl>() {
            @Override
            public InputSequenceImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
                int internalId = rs.getInt(1);
                String seq = rs.getString(2);
                String seqId = rs.getString(3);
                int count = rs.getInt(4);
                return new InputSequenceImpl(sample, internalId, seqId, seq, count, false);
            }
        });
        List<? extends InputSequence> result = ensureRandomAccess(seqs);
        // Checks only the ends of the sorted list: ids must run from 0 to size-1. With five rows,
        // ids 0,1,2,3,4 pass, while 1..5 or 0,1,2,3,5 throw. An empty result skips the check.
        if (!result.isEmpty()) {
            int last = result.size() - 1;
            if (result.get(0).getInternalId() != 0 || result.get(last).getInternalId() != last) {
                throw new IllegalStateException("We expect InputSequences to have consecutive internalIds, but for Sample with ID "
                        + sample.getSampleId() + " I found a sorted list of size " + result.size() + " whose first entry has ID "
                        + result.get(0).getInternalId() + " and its last entry has ID " + result.get(last).getInternalId() + ", so something went wrong!");
            }
        }
        return result;
    }

    @Override
    public void insertSequencesForSample(final Sample sample, final List<? extends InputSequence> inputSequences,
                                         final Map<InputSequence, ? extends Collection<String>> seqIds) {
        logger.info("<insertSequencesForSample>\t");
        // Null or empty input is rejected before any row is written.
        if (inputSequences == null || inputSequences.size() == 0) throw new IllegalArgumentException("No sequences given.");
        else {
            final List<? extends InputSequence> sequences = ensureRandomAccess(inputSequences);
            final int sampleId = sample.getSampleId();
            // First batch: one internal_sequence row per sequence, in list order; i indexes into
            // sequences.
            getJdbcTemplate().batchUpdate("INSERT INTO internal_sequence (sampleId,internalId,seq,seqId,count) VALUES (?,?,?,?,?) ",
                    new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                            ps.setInt(1, sampleId);
                            InputSequence seq = sequences.get(i);
                            ps.setInt(2, seq.getInternalId());
                            ps.setString(3, seq.getString());
                            ps.setString(4, seq.getSeqId());
                            ps.setInt(5, seq.getCount());
                        }

                        @Override
                        public int getBatchSize() {
                            return sequences.size();
                        }
                    });
            // Then one batch per sequence for its seqIds; seqIds must hold an entry for every
            // sequence, because a missing one reaches ensureRandomAccess as null and the ArrayList
            // copy throws NullPointerException.
            for (InputSequence seq : sequences) {
                final int internalId = seq.getInternalId();
                final List<String> currentSeqIds = ensureRandomAccess(seqIds.get(seq));
                getJdbcTemplate().batchUpdate("INSERT INTO sequence (sampleId,internalId,seqId) VALUES (?,?,?)",
                        new BatchPreparedStatementSetter() {
                            @Override
                            public void setValues(PreparedStatement ps, int i) throws SQLException {
                                ps.setInt(1, sampleId);
                                ps.setInt(2, internalId);
                                ps.setString(3, currentSeqIds.get(i));
                            }

                            @Override
                            public int getBatchSize() {
                                return currentSeqIds.size();
                            }
                        });
            }
            // The sample is saved through sampleDao only after all sequence and seqId rows are
            // written; an exception from any batch skips this.
            sampleDao.editSample(sample);
        }
    }

    @Override
    public void storeAssignmentOfSequencesToCluster(SampleRun sampleRun) {
        logger.info("<storeAssignmentOfSequencesToCluster>\t");
        final int sampleId = sampleRun.getSampleId();
        final int sampleRunId = sampleRun.getSampleRunId();
        // One batch per cluster, one row per sorted sequence, linking its internalId to the
        // cluster id under this sample run.
        for (MutableBlastHitCluster cluster : sampleRun.getClusters()) {
            final int clusterId = cluster.getClusterId();
            final List<InputSequence> sequences = ensureRandomAccess(cluster.getSortedSequences());
            getJdbcTemplate().batchUpdate("INSERT INTO internal_sequence_to_cluster (sampleId,sampleRunId,internalId,clusterId) VALUES (?,?,?,?)",
                    new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                            ps.setInt(1, sampleId);
                            ps.setInt(2, sampleRunId);
                            ps.setInt(3, sequences.get(i).getInternalId());
                            ps.setInt(4, clusterId);
                        }

                        @Override
                        public int getBatchSize() {
                            return sequences.size();
                        }
                    });
        }
    }

    @Override
    public Set<String> getSeqIdsFor(InputSequence sequence) {
        logger.info("<getSeqIdsFor>\t");
        // Returns a set, so duplicate seqId rows for one sequence collapse into one entry.
        return new HashSet<String>(getJdbcTemplate().queryForList("SELECT seqId FROM sequence WHERE sampleId=? AND internalId=?",
                new Object[]{sequence.getSample().getSampleId(), sequence.getInternalId()}, String.class));
    }

    @Override
    public List<InputSequence> getAllSequenceForUniques(List<? extends InputSequence> uniques) {
        logger.info("<getAllSequenceForUniques>\t");
        // First pass queries every unique once and sums the set sizes, so the result list is
        // allocated at its final size.
        List<Set<String>> seqIds = new ArrayList<Set<String>>(uniques.size());
        int total = 0;
        for (InputSequence unique : uniques) {
            Set<String> curSeqIds = getSeqIdsFor(unique);
            seqIds.add(curSeqIds);
            total += curSeqIds.size();
        }

        List<InputSequence> result = new ArrayList<InputSequence>(total);
        // Second pass walks uniques in the same order as the first, so the iterator hands each
        // unique its own set. For A with {a1,a2} and B with {b1}, the result holds three
        // sequences, two built from A and one from B, each with count 1 and the template's sample,
        // internalId, string and reversed flag.
        Iterator<Set<String>> seqIdIter = seqIds.iterator();
        for (InputSequence unique : uniques) {
            String seq = unique.getString();
            int internalId = unique.getInternalId();
            Sample sample = unique.getSample();
            boolean reversed = unique.isReversed();
            Set<String> curSeqIds = seqIdIter.next();
            for (String seqId : curSeqIds) {
                result.add(new InputSequenceImpl(sample, internalId, seqId, seq, 1, reversed));
            }
        }
        return result;
    }

    /**
     * Returns the argument itself when it already implements RandomAccess, else an ArrayList copy,
     * so index access in the batch setters stays constant time.
     */
    private <T> List<T> ensureRandomAccess(Collection<T> list) {
        return list instanceof RandomAccess ? (List<T>) list : new ArrayList<T>(list);
    }
}
