/*
 * Settings that can also be changed per key and handed out as a read-only view.
 */
package calrovia.backend.settings;

import calrovia.data.UnmodifiablyViewable;

public interface MutableSettings extends Settings, UnmodifiablyViewable<Settings> {

	public void setValue(Key key, String value);
}
