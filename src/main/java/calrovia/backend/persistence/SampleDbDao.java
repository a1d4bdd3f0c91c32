/*
 * Stores samples and their sample runs through Spring JDBC, and builds a complete sample from the
 * sample and sample_run tables together with the injected InputSequenceDao and ClusterDao. Named
 * parameters come from bean properties through SqlBeanWrapperUtil, which also reads converted
 * columns such as dates, filters, scores and parameters back into Java types. Loading goes in this
 * order: the sample row, its sequences, its runs, then each run's clusters, which are linked to
 * the sequences by internal id. Inserting a run writes the run row first, and sets its generated
 * id before the clusters and the sequence assignments are stored.
 */
package calrovia.backend.persistence;

import calrovia.backend.Clusterers;
import calrovia.backend.SequenceFilter;
import calrovia.data.AlignmentScore;
import calrovia.data.BlastLookupParameters;
import calrovia.data.ClusteringParameters;
import calrovia.data.InputSequence;
import calrovia.data.MutableCluster;
import calrovia.data.MutableSample;
import calrovia.data.MutableSampleRun;
import calrovia.data.Sample;
import calrovia.data.SampleImpl;
import calrovia.data.SampleRun;
import calrovia.data.SampleRunImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class SampleDbDao extends NamedParameterJdbcDaoSupport implements SampleDao {

    private final Logger logger = Logger.getLogger(getClass());
    private SqlBeanWrapperUtil beanUtil;
    private InputSequenceDao inputSequenceDao;
    private ClusterDao clusterDao;

    @Required
    public void setBeanUtil(SqlBeanWrapperUtil beanUtil) {
        this.beanUtil = beanUtil;
    }

    @Required
    public void setInputSequenceDao(InputSequenceDao inputSequenceDao) {
        this.inputSequenceDao = inputSequenceDao;
    }

    @Required
    public void setClusterDao(ClusterDao clusterDao) {
        this.clusterDao = clusterDao;
    }

    /**
     * getSamples and getSampleIncludingDependencies both use this mapper. It fills only the plain
     * columns and sets no sequences or runs, so callers that need those add them afterwards.
     */
    private final RowMapper<SampleImpl> sampleMapper = new RowMapper<SampleImpl>() {

        @Override
        public SampleImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
            SampleImpl sample = new SampleImpl();
            sample.setSampleId(rs.getInt("sampleId"));
            sample.setName(rs.getString("name"));
            sample.setDescription(rs.getString("description"));
            sample.setCreated(beanUtil.getColumn(rs, "created", DateTime.class));
            sample.setChecksum(rs.getString("checksum"));
            return sample;
        }
    };

    @Override
    public List<? extends MutableSample> getSamples() {
        logger.info("<getSamples>\t");
        return getJdbcTemplate().query("SELECT sampleId,name,description,created,checksum FROM sample ORDER BY sampleId", sampleMapper);
    }

    @Override
    public MutableSample getSampleIncludingDependencies(int sampleId) {
        logger.info("<getSampleIncludingDependencies>\tsampleId = " + sampleId);
        // An unknown id gives an empty list, and the next lines turn that into a null result.
        List<SampleImpl> found = getJdbcTemplate().query("SELECT sampleId,name,description,created,checksum FROM sample WHERE sampleId=?",
                sampleMapper, sampleId);
        if (found.isEmpty()) {
            return null;
        }
        final SampleImpl sample = found.get(0);
        // The sequences are loaded before the runs because the cluster wiring below looks them up
        // in this list by position.
        final List<? extends InputSequence> sequences = inputSequenceDao.getSequencesFor(sample);
        sample.setSequences(sequences);
        // Each run row is mapped with the sample above as its owner. Every converted column goes
        // through beanUtil.getColumn, which needs a registered converter for each of these types.
        List<SampleRunImpl> runs = getJdbcTemplate().query("SELECT sampleRunId,date,filter,alignmentScore,clusteringMethod,"
                + "clusteringParameters,blastLookupParameters FROM sample_run WHERE sampleId=? ORDER BY sampleRunId", new RowMapper<SampleRunImpl>() {

                    @Override
                    public SampleRunImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
                        SampleRunImpl run = new SampleRunImpl(sample, beanUtil.getColumn(rs, "date", DateTime.class),
                                beanUtil.getColumn(rs, "clusteringMethod", Clusterers.class),
                                beanUtil.getColumn(rs, "clusteringParameters", ClusteringParameters.class),
                                beanUtil.getColumn(rs, "filter", SequenceFilter.class),
                                beanUtil.getColumn(rs, "alignmentScore", AlignmentScore.class));
                        run.setSampleRunId(rs.getInt("sampleRunId"));
                        run.setBlastLookupParameters(beanUtil.getColumn(rs, "blastLookupParameters", BlastLookupParameters.class));
                        return run;
                    }
                }, sampleId);
        for (SampleRunImpl run : runs) {
            List<? extends MutableCluster> clusters = clusterDao.getClusters(run);
            for (MutableCluster cluster : clusters) {
                // The internal id is used directly as an index into the sequence list. The list
                // must therefore be ordered by internal id, starting at 0, with one entry per id;
                // for example, internal id 3 picks sequences.get(3).
                for (int internalId : clusterDao.getInternalIds(cluster)) {
                    cluster.addSequence(sequences.get(internalId));
                }
            }
            run.setClusters(clusters);
        }
        sample.setSampleRuns(runs);
        return sample;
    }

    @Override
    public void insertSample(MutableSample sample) {
        logger.info("<insertSample>\t");
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getNamedParameterJdbcTemplate().update("INSERT INTO sample (name,description,created,checksum) "
                + "VALUES (:name,:description,:created,:checksum)", beanUtil.getSourceFor(sample), keyHolder);
        // The generated key is copied into the sample so that editSample can later address the row
        // through :sampleId.
        sample.setSampleId(keyHolder.getKey().intValue());
    }

    @Override
    public void editSample(Sample sample) {
        logger.info("<editSample>\t");
        getNamedParameterJdbcTemplate().update("UPDATE sample SET name=:name,description=:description,created=:created,"
                + "checksum=:checksum WHERE sampleId=:sampleId", beanUtil.getSourceFor(sample));
    }

    @Override
    public void deleteSample(int sampleId) {
        logger.info("<deleteSample>\tsampleId = " + sampleId);
        // One parameter source serves every table, since each DELETE below filters on sampleId.
        MapSqlParameterSource params = new MapSqlParameterSource("sampleId", sampleId);
        // Rows are removed in this fixed order: the sequence-to-cluster links, clusters and runs
        // come before the sequences, and the sample row itself is removed last.
        for (String table : new String[] {"internal_sequence_to_cluster", "cluster", "sample_run", "sequence", "internal_sequence", "sample"}) {
            getNamedParameterJdbcTemplate().update("DELETE FROM " + table + " WHERE sampleId=:sampleId", params);
        }
    }

    @Override
    public void insertSampleRun(MutableSampleRun sampleRun) {
        logger.info("<insertSampleRun>\t");
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getNamedParameterJdbcTemplate().update("INSERT INTO sample_run (sampleId,date,filter,alignmentScore,clusteringMethod,"
                + "clusteringParameters,blastLookupParameters) VALUES (:sampleId,:date,:filter,:alignmentScore,:clusteringMethod,"
                + ":clusteringParameters,:blastLookupParameters)", beanUtil.getSourceFor(sampleRun), keyHolder);
        // The generated key becomes the run's id before its clusters and sequence assignments are
        // stored below.
        sampleRun.setSampleRunId(keyHolder.getKey().intValue());
        // Cluster ids are numbered by position in getClusters and start again at 0 for every run.
        // For example, a run with three clusters gives them ids 0, 1 and 2.
        List<MutableCluster> clusters = new ArrayList<MutableCluster>(sampleRun.getClusters());
        for (int i = 0; i < clusters.size(); i++) {
            clusters.get(i).setClusterId(i);
        }
        clusterDao.insertClusters(clusters);
        // The assignments are stored last, after every cluster has received its id.
        inputSequenceDao.storeAssignmentOfSequencesToCluster(sampleRun);
    }

    @Override
    public void editBlastLookupParameters(SampleRun sampleRun) {
        logger.info("<editBlastLookupParameters>\t");
        // Only the date and blastLookupParameters change here; the run's other settings keep their
        // inserted values.
        getNamedParameterJdbcTemplate().update("UPDATE sample_run SET date=:date,blastLookupParameters=:blastLookupParameters "
                + "WHERE sampleRunId=:sampleRunId", beanUtil.getSourceFor(sampleRun));
    }
}
