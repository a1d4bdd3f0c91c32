/*
 * Read access to settings by key, as raw strings or parsed into double, integer or boolean.
 */
package calrovia.backend.settings;

public interface Settings {

	public String getString(Key key);

	public Double getDouble(Key key);

	public Integer getInteger(Key key);

	public Boolean getBoolean(Key key);
}
