/*
 * Base listener that keeps the latest settings in a protected field, holding defaults until the
 * first notification, and ignores which keys changed.
 */
package calrovia.backend.settings;

import java.util.Set;

public abstract class SimpleSavingSettingsAware implements SettingsAware {

    protected Settings settings = SettingsImpl.newDefaults();

    public SimpleSavingSettingsAware() {
    }

    @Override
    public void onSettingsChanged(Settings newSettings, Set<Key> changedSettings) {
        settings = newSettings;
    }
}
