/*
 * Checks database connectivity by running a real primer query, then reports success or the
 * exception's message to the callback.
 */
package calrovia.backend.persistence;

import calrovia.backend.settings.SimpleSavingSettingsAware;

import org.springframework.beans.factory.annotation.Required;

public class DatabaseConnectionTesterImpl extends SimpleSavingSettingsAware implements DatabaseConnectionTester {

    private PrimerDao primerDao;

    @Required
    public void setPrimerDao(PrimerDao primerDao) {
        this.primerDao = primerDao;
    }

    @Override
    public void checkConnectivity(DatabaseTestCallback callback) {
        try {
            // Any exception from this query counts as a failed connection; the reported message
            // may be null.
            primerDao.getPrimers();
            callback.reportDbConnectionOk();
        } catch (Exception e) {
            callback.reportDbConnectionFail(e.getMessage());
        }
    }
}
