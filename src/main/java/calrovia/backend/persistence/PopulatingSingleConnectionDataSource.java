package calrovia.backend.persistence;

import calrovia.backend.settings.Key;
import calrovia.backend.settings.Settings;
import calrovia.backend.settings.SettingsAware;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulator;

/**
 * This DataSource is a Single Connection DataSource. For more details, see the superclass.<br/>
 * In addition, this class populates the connection with data from the given DatabasePopulator, whenever the connection is reestablished.<br/>
 * To reestablish the connection (for example if you have changed database settings, or if the old connection has been dropped), just
 * call {@link #resetConnection()}. On the next call to {@link #getConnection()}, the connection will be initialized and the
 * {@link DatabasePopulator} will be called for this. See {@link #prepareConnection(java.sql.Connection)} for more details.
 */
public class PopulatingSingleConnectionDataSource extends SingleConnectionDataSource implements SettingsAware {

    private final Logger logger = Logger.getLogger(getClass());
    private DatabasePopulator populator;
    private PasswordFromUserRequester passwordFromUserRequester;
    private List<DatabaseStatusListener> listeners;
    private boolean requestPasswordOnConnect;
    private volatile boolean shuttingDown;

    public PopulatingSingleConnectionDataSource() {
        // On JVM exit, rolls back any open transaction and unlocks tables, ignoring every failure
        // so the hook always reaches the reset. The reset also notifies listeners. The hook opens
        // no new connection, so it asks for no password and runs no populator: the event thread
        // may be blocked in System.exit, waiting for this hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                shuttingDown = true;
                try {
                    //Rollback transaction
                    getConnection().rollback();
                } catch (Exception ex) {
                    //Do nothing
                }
                try {
                    //Unlock tables that may still be locked
                    Statement stmt = getConnection().createStatement();
                    stmt.executeQuery("UNLOCK TABLES");
                    stmt.close();
                } catch (Exception ex) {
                    //Do nothing
                }
                //Reset the connection
                resetConnection();
            }
        });
    }

    public void setPasswordFromUserRequester(PasswordFromUserRequester passwordFromUserRequester) {
        this.passwordFromUserRequester = passwordFromUserRequester;
    }

    @Required
    public void setPopulator(DatabasePopulator populator) {
        this.populator = populator;
    }

    @Required
    public void setListeners(List<DatabaseStatusListener> listeners) {
        // Copied into a CopyOnWriteArrayList so that notifying, including from the shutdown hook
        // thread, iterates over a stable snapshot.
        this.listeners = new CopyOnWriteArrayList<DatabaseStatusListener>(listeners);
    }

    @Override
    public void initConnection() throws SQLException {
        if (shuttingDown) {
            return;
        }
        // Listeners hear of the attempt even when the method returns below without connecting.
        for (DatabaseStatusListener listener : listeners) {
            listener.onStartConnectionAttempt();
        }

        logger.info("<initConnection>\tpopulator = " + populator);
        // onSettingsChanged sets this when no password is stored. The user is then asked on every
        // connect.
        if (requestPasswordOnConnect) {
            if (passwordFromUserRequester == null) {
                logger.warn("<initConnection>\tYou neither gave me a password in the Settings, nor did you provide a means to ask the user for a password ... won't be able to get connection!");
                // Returns without calling super, so no connection is made and no established event
                // fires.
                return;
            }
            String passwd = passwordFromUserRequester.requestPassword();
            setPassword(passwd);
        }
        if (getPassword() == null) logger.warn("<initConnection>\tNo password given!");
        if (logger.isInfoEnabled()) logger.info("<initConnection> Trying connection with URL=" + getUrl() + " user=" + getUsername());
        // The superclass opens the connection and calls prepareConnection, so the populator has
        // run before listeners hear it is established.
        super.initConnection();
        for (DatabaseStatusListener listener : listeners) {
            listener.onConnectionEstablished();
        }
    }

    @Override
    protected void prepareConnection(Connection con) throws SQLException {
        // Runs on every new connection, so the populator is applied again after each reset.
        super.prepareConnection(con);
        populator.populate(con);
        logger.info("<prepareConnection> successfully populated.");
    }

    @Override
    public void resetConnection() {
        // Listeners hear of the close on every reset, whether or not a connection was open.
        super.resetConnection();
        for (DatabaseStatusListener listener : listeners) {
            listener.onConnectionClosed();
        }
    }

    @Override
    public void onSettingsChanged(Settings newSettings, Set<Key> changedSettings) {
        // Only these keys affect the connection. Any other change returns without a reset.
        Set<Key> resettingSettings = EnumSet.noneOf(Key.class);
        resettingSettings.add(Key.DB_DRIVER);
        resettingSettings.add(Key.DB_DATABASE);
        resettingSettings.add(Key.DB_HOSTNAME);
        resettingSettings.add(Key.DB_PORT);
        resettingSettings.add(Key.DB_USERNAME);
        resettingSettings.add(Key.DB_PASSWORD);
        if (Collections.disjoint(changedSettings, resettingSettings)) return;
        logger.info("<onSettingsChanged>\tResetting connection");
        if (logger.isInfoEnabled()) {
            String settings = "";
            for (Key key : resettingSettings) {
                // never write the password to the log
                String value = key == Key.DB_PASSWORD ? "***" : newSettings.getString(key);
                settings += (key + " = " + value + "  ");
            }
            logger.info("<onSettingsChanged>\tsettings = " + settings);
        }
        // Resets first so the next getConnection connects with the values set below.
        resetConnection();
        // A null driver name maps to MySQL through forName.
        JdbcDriver driver = JdbcDriver.forName(newSettings.getString(Key.DB_DRIVER));
        String dbHost = newSettings.getString(Key.DB_HOSTNAME);
        String dbPort = newSettings.getString(Key.DB_PORT);
        String dbName = newSettings.getString(Key.DB_DATABASE);
        String dbUsername = newSettings.getString(Key.DB_USERNAME);
        String dbPasswd = newSettings.getString(Key.DB_PASSWORD);
        String url = "jdbc:" + driver.getInternalName() + "://" + dbHost + ":" + dbPort + "/" + dbName;
        setDriverClassName(driver.getDriverClassName());
        setUrl(url);
        setUsername(dbUsername);
        // A null password switches to asking the user at connect time, and a stored one ends that
        // mode.
        if (dbPasswd == null) {
            requestPasswordOnConnect = true;
        } else {
            requestPasswordOnConnect = false;
            setPassword(dbPasswd);
        }
    }
}
