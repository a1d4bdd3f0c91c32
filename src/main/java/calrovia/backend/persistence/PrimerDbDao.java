/*
 * Stores primers in the primer table through Spring JDBC. It reads all primers sorted by name, and
 * it inserts, updates and deletes single primers. Insert, update and delete take their named
 * parameters from the primer's bean properties through the injected SqlBeanWrapperUtil, so
 * setBeanUtil must have run before any of them. getPrimers maps each row by hand instead.
 */
package calrovia.backend.persistence;

import calrovia.data.MutablePrimer;
import calrovia.data.Primer;
import calrovia.data.PrimerImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class PrimerDbDao extends NamedParameterJdbcDaoSupport implements PrimerDao {

    private final Logger logger = Logger.getLogger(getClass());
    private SqlBeanWrapperUtil beanUtil;

    @Required
    public void setBeanUtil(SqlBeanWrapperUtil beanUtil) {
        this.beanUtil = beanUtil;
    }

    @Override
    public List<? extends MutablePrimer> getPrimers() {
        logger.info("<getPrimers>\t");
        // Each row becomes a new PrimerImpl built from its primerId, name and pattern columns, and
        // the list keeps the order of the ORDER BY on name.
        return getJdbcTemplate().query("SELECT primerId,name,pattern FROM primer ORDER BY name", new RowMapper<PrimerImpl>() {

            @Override
            public PrimerImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
                return new PrimerImpl(rs.getInt("primerId"), rs.getString("name"), rs.getString("pattern"));
            }
        });
    }

    @Override
    public void insertPrimer(MutablePrimer primer) {
        logger.info("<insertPrimer>\t");
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getNamedParameterJdbcTemplate().update("INSERT INTO primer (name,pattern) VALUES (:name,:pattern)",
                beanUtil.getSourceFor(primer), keyHolder);
        // The database generates the id, and it is copied back into the primer so that later
        // editPrimer and deletePrimer calls can address the row through :primerId.
        primer.setPrimerId(keyHolder.getKey().intValue());
    }

    @Override
    public void editPrimer(Primer primer) {
        logger.info("<editPrimer>\t");
        getNamedParameterJdbcTemplate().update("UPDATE primer SET name=:name,pattern=:pattern WHERE primerId=:primerId",
                beanUtil.getSourceFor(primer));
    }

    @Override
    public void deletePrimer(Primer primer) {
        logger.info("<deletePrimer>\t");
        getNamedParameterJdbcTemplate().update("DELETE FROM primer WHERE primerId=:primerId", beanUtil.getSourceFor(primer));
    }
}
