/*
 * Stores and loads clusters and their two optional blast hits, the max hit and the best fit, in
 * the cluster table through Spring named-parameter JDBC. Inserts and updates share
 * putBlastHitInfoAndIdsInto, which turns each Cluster into a parameter map whose keys match the
 * :name placeholders, and each sends one batch with one parameter source per cluster. Reading
 * reverses that encoding, so a hit written as score 0 with null taxon and props comes back as no
 * hit. Cluster membership is read from internal_sequence_to_cluster, the table that
 * InputSequenceDbDao.storeAssignmentOfSequencesToCluster fills. setBeanUtil must run before either
 * query, since it supplies their parameter sources.
 */
package calrovia.backend.persistence;

import calrovia.backend.evaluation.KeyValuePairUtil;
import calrovia.data.BlastHit;
import calrovia.data.BlastHitImpl;
import calrovia.data.Cluster;
import calrovia.data.ClusterImpl;
import calrovia.data.MutableBlastParamsSampleRun;
import calrovia.data.MutableCluster;
import calrovia.data.SystematicImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class ClusterDbDao extends NamedParameterJdbcDaoSupport implements ClusterDao {

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Builds the named-parameter sources for reads from a sample run or a cluster; the queries
     * expect it to supply sampleId and sampleRunId, plus clusterId for getInternalIds.
     */
    private SqlBeanWrapperUtil beanUtil;

    @Required
    public void setBeanUtil(SqlBeanWrapperUtil beanUtil) {
        this.beanUtil = beanUtil;
    }

    @Override
    public List<? extends MutableCluster> getClusters(final MutableBlastParamsSampleRun sampleRun) {
        logger.info("<getClusters>\t");
        return getNamedParameterJdbcTemplate().query("SELECT clusterId,maxHitScore,maxHitTaxon,maxHitProps,bestFitScore,bestFitProps,bestFitTaxon" +
                " FROM cluster WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId", beanUtil.getSourceFor(sampleRun), new RowMapper<ClusterImpl>() {

                    @Override
                    public ClusterImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
                        // Every mapped cluster is bound to the sampleRun passed in, not rebuilt
                        // from the row.
                        ClusterImpl result = new ClusterImpl(sampleRun);
                        result.setClusterId(rs.getInt("clusterId"));
                        // getShort yields 0 for SQL NULL, the same value written when a cluster
                        // has no max hit.
                        short maxHitScore = rs.getShort("maxHitScore");
                        String maxHitProps = rs.getString("maxHitProps");
                        String maxHitTaxon = rs.getString("maxHitTaxon");
                        // A hit is rebuilt when either text column is set; both null is how
                        // putBlastHitInfoAndIdsInto stores a missing hit. The taxon is split on
                        // "/" into the names passed to SystematicImpl.fromNames, so "A/B/C" gives
                        // three names.
                        if (maxHitProps != null || maxHitTaxon != null) {
                            BlastHit maxHit = new BlastHitImpl(maxHitScore, BlastHit.Type.MAX_HIT,
                                    SystematicImpl.fromNames(maxHitTaxon.split("/")), KeyValuePairUtil.parse(maxHitProps));
                            result.storeBlastHit(maxHit);
                        }
                        short bestFitScore = rs.getShort("bestFitScore");
                        String bestFitProps = rs.getString("bestFitProps");
                        String bestFitTaxon = rs.getString("bestFitTaxon");
                        // Same decoding as for the max hit, applied to the best-fit columns.
                        if (bestFitProps != null || bestFitTaxon != null) {
                            BlastHit bestFit = new BlastHitImpl(bestFitScore, BlastHit.Type.BEST_FIT,
                                    SystematicImpl.fromNames(bestFitTaxon.split("/")), KeyValuePairUtil.parse(bestFitProps));
                            result.storeBlastHit(bestFit);
                        }
                        return result;
                    }
                });
    }

    @Override
    public Set<Integer> getInternalIds(Cluster cluster) {
        logger.debug("<getInternalIds>\t");
        // Copying into a HashSet drops any repeated internalId rows for the cluster.
        return new HashSet<Integer>(getNamedParameterJdbcTemplate().queryForList("SELECT internalId FROM internal_sequence_to_cluster"
                + " WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId AND clusterId=:clusterId", beanUtil.getSourceFor(cluster), Integer.class));
    }

    @Override
    public void insertClusters(final List<? extends Cluster> clusters) {
        logger.info("<insertCluster>\t");
        // One parameter source per cluster, in list order; an empty list gives an empty array.
        SqlParameterSource[] params = new SqlParameterSource[clusters.size()];
        int i = 0;
        for (Cluster cluster : clusters) {
            Map<String, Object> param = new HashMap<String, Object>(17);
            putBlastHitInfoAndIdsInto(param, cluster);
            params[i++] = new MapSqlParameterSource(param);
        }
        getNamedParameterJdbcTemplate().batchUpdate("INSERT INTO cluster (sampleId,sampleRunId,clusterId,maxHitScore,maxHitTaxon,maxHitProps,"
                + "bestFitScore,bestFitProps,bestFitTaxon) VALUES (:sampleId,:sampleRunId,:clusterId,:maxHitScore,:maxHitTaxon,:maxHitProps,"
                + ":bestFitScore,:bestFitProps,:bestFitTaxon)", params);
    }

    @Override
    public void storeNewBlastHitInformation(List<? extends Cluster> clusters) {
        logger.info("<storeNewBlastHitInformation>\t");
        SqlParameterSource[] params = new SqlParameterSource[clusters.size()];
        int i = 0;
        for (Cluster cluster : clusters) {
            Map<String, Object> param = new HashMap<String, Object>(17);
            putBlastHitInfoAndIdsInto(param, cluster);
            params[i++] = new MapSqlParameterSource(param);
        }
        // Only the six hit columns change; rows are matched by the three id keys, so a cluster
        // that was never inserted updates no row.
        getNamedParameterJdbcTemplate().batchUpdate("UPDATE cluster "
                + "SET maxHitScore=:maxHitScore,maxHitTaxon=:maxHitTaxon,maxHitProps=:maxHitProps,"
                + "bestFitScore=:bestFitScore,bestFitProps=:bestFitProps,bestFitTaxon=:bestFitTaxon "
                + "WHERE sampleId=:sampleId AND sampleRunId=:sampleRunId AND clusterId=:clusterId", params);
    }

    /**
     * Fills the nine keys named in both the insert and the update statement. A missing hit becomes
     * score 0 with null taxon and props, which getClusters reads back as no hit; a present hit's
     * properties go through KeyValuePairUtil.print, which getClusters reverses with
     * KeyValuePairUtil.parse.
     */
    private void putBlastHitInfoAndIdsInto(Map<String, Object> sqlParams, Cluster cluster) {
        sqlParams.put("sampleId", cluster.getSampleId());
        sqlParams.put("sampleRunId", cluster.getSampleRunId());
        sqlParams.put("clusterId", cluster.getClusterId());
        BlastHit maxHit = cluster.getBlastHit(BlastHit.Type.MAX_HIT);
        if (maxHit != null) {
            sqlParams.put("maxHitScore", maxHit.getScore());
            sqlParams.put("maxHitTaxon", maxHit.getTaxon().getFullName());
            sqlParams.put("maxHitProps", KeyValuePairUtil.print(maxHit.getProperties()));
        } else {
            sqlParams.put("maxHitScore", (short) 0);
            sqlParams.put("maxHitTaxon", null);
            sqlParams.put("maxHitProps", null);
        }
        BlastHit bestFit = cluster.getBlastHit(BlastHit.Type.BEST_FIT);
        if (bestFit != null) {
            sqlParams.put("bestFitScore", bestFit.getScore());
            sqlParams.put("bestFitTaxon", bestFit.getTaxon().getFullName());
            sqlParams.put("bestFitProps", KeyValuePairUtil.print(bestFit.getProperties()));
        } else {
            sqlParams.put("bestFitScore", (short) 0);
            sqlParams.put("bestFitTaxon", null);
            sqlParams.put("bestFitProps", null);
        }
    }
}
