package calrovia;

import calrovia.backend.settings.Key;
import calrovia.backend.settings.MutableSettings;
import calrovia.backend.settings.SettingsImpl;
import calrovia.backend.settings.SettingsManager;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the Spring context from the program's XML files (a display is needed), deploys the settings
 * of the test database (MariaDB, prepared by .ci/run) and empties its tables.
 * The test database is chosen with the system properties calrovia.test.db.*.
 */
public class DatabaseTestSupport {

    /** The files that calrovia.Main starts the program from. */
    public static final String[] PROGRAM = {"calrovia/backend/providersContext.xml", "calrovia/backend/persistence/dbContext.xml",
            "calrovia/frontend/frontendContext.xml"};

    /**
     * The defaults, plus the connection values from the system properties. For example,
     * -Dcalrovia.test.db.host=dbhost overrides "localhost".
     */
    public static MutableSettings testSettings() {
        MutableSettings settings = SettingsImpl.newDefaults();
        settings.setValue(Key.DB_HOSTNAME, System.getProperty("calrovia.test.db.host", "localhost"));
        settings.setValue(Key.DB_DATABASE, System.getProperty("calrovia.test.db.name", "calrovia_test"));
        settings.setValue(Key.DB_USERNAME, System.getProperty("calrovia.test.db.user", "calrovia"));
        settings.setValue(Key.DB_PASSWORD, System.getProperty("calrovia.test.db.password", "calrovia"));
        return settings;
    }

    public static ClassPathXmlApplicationContext start() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(PROGRAM);
        // The test settings are deployed before the data source is fetched, so the tables emptied
        // below are those of the test database.
        context.getBean(SettingsManager.class).deploySettings(testSettings());
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
        // Tables whose rows may refer to others come first, for example
        // internal_sequence_to_cluster before cluster. Keep that order when adding a table.
        List<String> tables = Arrays.asList("internal_sequence_to_cluster", "cluster", "sample_run", "sequence", "internal_sequence", "sample", "primer");
        for (String table : tables) {
            jdbc.update("DELETE FROM " + table);
        }
        return context;
    }
}
