/*
 * Enumerates the supported database drivers, each with a display name, the JDBC URL subprotocol,
 * the driver class name and a default port. forName looks a driver up by display name through a
 * prebuilt read-only map, and toString returns that same name, so a name written out from a driver
 * maps back to it.
 */
package calrovia.backend.persistence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JdbcDriver {

    MYSQL("MySQL", "mysql", "com.mysql.jdbc.Driver", 3306),
    POSTGRESQL("PostgreSQL", "postgresql", "org.postgresql.Driver", 5432),
    FIREBIRDSQL("FirebirdSQL", "firebirdsql", "org.firebirdsql.jdbc.FBDriver", 3050),
    MSSQL("MSSQL", "sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433);

    private final String publicName;
    private final String internalName;
    private final String driverClassName;
    private final int defaultPort;
    private static final Map<String, JdbcDriver> driversForName;

    static {
        // Capacity 4*4/3+3 = 8 for the four drivers keeps the five entries, the null key included,
        // below the default 0.75 resize limit of 6.
        Map<String, JdbcDriver> result = new HashMap<String, JdbcDriver>(values().length * 4 / 3 + 3);
        for (JdbcDriver driver : values()) {
            result.put(driver.getPublicName(), driver);
        }
        // We want MySQL as default
        result.put(null, MYSQL);
        driversForName = Collections.unmodifiableMap(result);
    }

    private JdbcDriver(String publicName, String internalName, String driverClassName, int defaultPort) {
        this.publicName = publicName;
        this.internalName = internalName;
        this.driverClassName = driverClassName;
        this.defaultPort = defaultPort;
    }

    public String getPublicName() {
        return publicName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    /**
     * Returns MYSQL for null through the null key, and null for any string that does not exactly
     * match a public name, since the map lookup is case-sensitive.
     */
    public static JdbcDriver forName(String publicName) {
        return driversForName.get(publicName);
    }

    @Override
    public String toString() {
        return getPublicName();
    }
}
