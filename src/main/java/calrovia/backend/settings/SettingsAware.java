package calrovia.backend.settings;

import java.util.Set;

public interface SettingsAware {

	/**
	 * Gets notified when the settings change.
	 * @param newSettings
	 * @param differences contains all setting keys that changed their values.
	 * If the state of a key changed from existing to not existing, this key is also included in this set.
	 */
	void onSettingsChanged(Settings newSettings, final Set<Key> differences);
}
