/*
 * Keeps one active settings instance, swaps in a copy when deployed settings differ, and tells
 * each listener which keys changed. On startup, afterPropertiesSet reads a redirector file under
 * the user's home that names the last settings file, loads that file, and falls back to defaults
 * on any failure. Every deploy of settings that name a file rewrites the redirector, so the next
 * start reopens that file.
 */
package calrovia.backend.settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * Thread safe.
 */
public class SettingsManagerImpl implements SettingsManager {

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Copy-on-write lets deploySettings iterate over a snapshot while listeners are added from
     * other threads.
     */
    private final List<SettingsAware> listeners = new CopyOnWriteArrayList<SettingsAware>();
    /**
     * Volatile, so readers outside the lock see the latest copy. It stays null until
     * afterPropertiesSet deploys, so getActiveSettings must not be called before then.
     */
    private volatile MutableSettings activeSettings;

    public SettingsManagerImpl() {
        /**
         * Note: The activeSettings will be loaded after
         * we can be sure that the listeners are already
         * registered, i.e. on call of
         * {@link #afterPropertiesSet() }
         */
    }

    @Override
    public Settings getActiveSettings() {
        return activeSettings.unmodifiableView();
    }

    @Override
    public synchronized void deploySettings(Settings newSettings) {
        // Only identity is tested here. An equal but distinct object goes on to the difference
        // check.
        if (activeSettings == newSettings) {
            // nothing to do.
            return;
        }
        final Set<Key> differences = differences(activeSettings, newSettings);
        // Example: deploying the view returned by getActiveSettings yields no differences, so no
        // copy is made and no listener is called, yet the redirector is still written below.
        if (!differences.isEmpty()) {
            logger.info("<deploySettings>\tnewSettings = " + newSettings);
            // Keeping a private copy means later changes to the caller's object do not alter the
            // active settings.
            MutableSettings copy = SettingsImpl.copyOf(newSettings);
            activeSettings = copy;
            for (SettingsAware listener : listeners) {
                listener.onSettingsChanged(copy, differences);
            }
        }
        // Runs even when nothing changed. A failed write is only logged, and the deploy still
        // completes.
        if (newSettings.getString(Key.SETTINGS_FILE) != null) {
            try {
                File lastValidConfigRedirector = getLastValidConfigRedirector();
                try (BufferedWriter out = new BufferedWriter(new FileWriter(lastValidConfigRedirector))) {
                    out.write(newSettings.getString(Key.SETTINGS_FILE));
                }
            } catch (Exception e) {
                logger.warn("<deploySettings>\tCould not point to the new deployed settings in the lastValidConfigFile");
            }
        }
        logger.info("<deploySettings>\tSuccessfully deployed new settings.");
        if (logger.isDebugEnabled()) {
            logger.debug("<deploySettings>\tnewSettings = " + newSettings);
        }
    }

    private Set<Key> differences(Settings oldSettings, Settings newSettings) {
        if (oldSettings == null) {
            // With no previous settings every key counts as changed, so the first deploy always
            // notifies all listeners.
            return EnumSet.allOf(Key.class);
        }
        Set<Key> result = EnumSet.noneOf(Key.class);
        for (Key key : Key.values()) {
            String aValue = oldSettings.getString(key);
            String bValue = newSettings.getString(key);
            if (aValue == null && bValue == null) {
                continue;
            }
            // A key that goes from set to unset, or the reverse, counts as changed, as does a
            // changed value. Example: DBPort going from "5432" to absent is added.
            if (aValue == null || bValue == null || !aValue.equals(bValue)) {
                result.add(key);
            }
        }
        return result;
    }

    @Override
    public synchronized void setSettingsAwareListeners(List<SettingsAware> newListeners) {
        // Clearing and refilling run under the same lock as deploySettings, so no deploy can run
        // between the two steps.
        listeners.clear();
        listeners.addAll(newListeners);
    }

    @Override
    public synchronized void addSettingsAwareListener(SettingsAware listener) {
        listeners.add(listener);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring must have injected at least one listener, or Assert.notEmpty throws and startup
        // fails.
        Assert.notEmpty(listeners);
        logger.info("<afterPropertiesSet>\tlisteners = " + listeners);
        File lastValidConfigRedirector = getLastValidConfigRedirector();
        try {
            BufferedReader read = new BufferedReader(new FileReader(lastValidConfigRedirector));
            // If the redirector is missing or empty, the failure lands in the catch below and
            // defaults are deployed instead.
            File lastConfigFile = new File(read.readLine());
            read.close();
            logger.info("<afterPropertiesSet>\tTrying to load default settings from " + lastConfigFile.getAbsolutePath());
            final Settings lastSettings = SettingsImpl.loadSettingsFromFile(lastConfigFile);
            deploySettings(lastSettings);
        } catch (Throwable ex) {
            logger.warn("<afterPropertiesSet>\tCould not load last settings. Falling back to defaults", ex);
            deploySettings(SettingsImpl.newDefaults());
        }
    }

    private File getLastValidConfigRedirector() {
        // Creates ~/.calrovia2 so the FileWriter in deploySettings can create the redirector file.
        new File(System.getProperty("user.home") + System.getProperty("file.separator") + ".calrovia2").mkdirs();
        return new File(new File(System.getProperty("user.home"), ".calrovia2"), "lastValidCalroviaConfig");
    }
}
