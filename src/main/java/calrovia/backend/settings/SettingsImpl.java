/*
 * Holds settings as a Key-to-String map and reads and writes them as name=value text files.
 * Instances come from newDefaults, copyOf or loadSettingsFromFile, since the constructor is
 * private. The typed getters parse the stored string on each call and return null for absent or
 * unparsable values. Loading and storing both record the file's absolute path under SETTINGS_FILE,
 * which SettingsManagerImpl uses to remember the last file.
 */
package calrovia.backend.settings;

import calrovia.backend.BackendException;
import calrovia.data.UnmodifiableViewCreator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class SettingsImpl implements MutableSettings {

	private static final Logger logger = Logger.getLogger(SettingsImpl.class);
	/**
	 * A ConcurrentHashMap cannot hold null values, so an unset key is always a missing entry,
	 * never a null value.
	 */
	private final Map<Key, String> settings;


	public static MutableSettings newDefaults() {
		SettingsImpl result = new SettingsImpl();
		for (Key key : Key.values()) {
			if (key.getDefaultValue() != null) {
				result.settings.put(key, key.getDefaultValue());
			}
		}
		return result;
	}


	/**
	 * Copies every key whose getString is non-null. Keys unset in the original stay unset rather
	 * than taking their defaults.
	 */
	public static MutableSettings copyOf(Settings original) {
		SettingsImpl result = new SettingsImpl();
		for (Key key : Key.values()) {
			String value = original.getString(key);
			if (value != null) {
				result.settings.put(key, value);
			}
		}
		return result;
	}


	/**
	 * Group 1 is a key name made of letters only, and group 2 is everything after the first '='.
	 * Lines such as the '#' header comments do not match and are skipped. Example: "DBPort = 5432"
	 * gives "DBPort" and " 5432".
	 */
	private static final Pattern ENTRY_LINE_PATTERN = Pattern.compile("(\\p{javaLetter}+)\\s*=(.*+)");
	private static final String ENTRY_LINE_FORMAT_STRING = "%1$s=%2$s";

	public static MutableSettings loadSettingsFromFile(File file) throws BackendException {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			// Starting from defaults means keys absent from the file keep their default values.
			MutableSettings result = newDefaults();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				Matcher matcher = ENTRY_LINE_PATTERN.matcher(line);
				if (matcher.matches()) {
					String keyName = matcher.group(1);
					// Trimming turns " 5432" into "5432". An empty right side stores the empty
					// string, not null.
					String value = matcher.group(2).trim();
					try {
						Key key = Key.forName(keyName);
						if (key == null) {
							throw new IllegalArgumentException("Unknown settings key " + keyName);
						}
						result.setValue(key, value);
					} catch (IllegalArgumentException e) {
						logger.warn("<loadSettingsFromFile>\tFile " + file.getAbsolutePath() + " contained invalid settings key " + keyName, e);
					}
				}
			}
			result.setValue(Key.SETTINGS_FILE, file.getAbsolutePath());
			return result;
		} catch (Exception e) {
			throw new BackendException("Could not load settings from file "
					+ file.getAbsolutePath(), e);
		}
	}


	public static void storeSettingsToFile(MutableSettings settings, File file) throws BackendException {
		try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
			String endl = System.getProperty("line.separator");
			out.write("# CalroVia Configuration");
			out.write(endl);
			out.write("# created ");
			out.write(DateTimeFormat.fullDateTime().print(new DateTime()));
			out.write(endl);
			for (Key key : Key.values()) {
				// The password is left out only when DBPersistPassword is exactly "false",
				// compared case-sensitively. Transient keys are never written.
				if (key.isTransientSetting() || (key == Key.DB_PASSWORD && "false".equals(settings.getString(Key.DB_PERSIST_PASSWORD)))) {
					continue;
				}
				String value = settings.getString(key);
				if (value != null) {
					out.write(String.format(ENTRY_LINE_FORMAT_STRING, key.getName(), value));
					out.write(endl);
				}
				if (key.writeNewLineAfterThis()) {
					out.write(endl);
				}
			}
			// Closing before recording the path means a failed flush goes to the catch block and
			// SETTINGS_FILE stays unchanged. The second close by try-with-resources then has no
			// effect.
			out.close();
			// This changes the settings object passed in, not a copy.
			settings.setValue(Key.SETTINGS_FILE, file.getAbsolutePath());
		} catch (Exception e) {
			throw new BackendException("Saving settings in file "
					+ file.getAbsolutePath() + " failed!", e);
		}
	}


	private SettingsImpl() {
		// Sized like the Key lookup map, so all keys fit without resizing.
		settings = new ConcurrentHashMap<Key, String>(Key.values().length * 4 / 3 + 1);
	}


	@Override
	public void setValue(Key key, String value) {
		if (value == null) {
			settings.remove(key);
		} else {
			settings.put(key, value);
		}
	}


	@Override
	public String getString(Key key) {
		return settings.get(key);
	}


	@Override
	public Double getDouble(Key key) {
		try {
			String value = getString(key);
			// For example, "0.5" gives 0.5 and "abc" gives null instead of throwing.
			return value == null ? null : Double.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}


	@Override
	public Integer getInteger(Key key) {
		try {
			// A missing value reaches Integer.valueOf as null, which throws NumberFormatException,
			// so absent and unparsable values both return null.
			return Integer.valueOf(getString(key));
		} catch (NumberFormatException e) {
			return null;
		}
	}


	@Override
	public Boolean getBoolean(Key key) {
		String s = getString(key);
		// Matching ignores case, so "TRUE" gives true. Any other string, or an absent value, gives
		// null.
		if ("true".equalsIgnoreCase(s)) {
			return true;
		}
		if ("false".equalsIgnoreCase(s)) {
			return false;
		}
		return null;
	}


	@Override
	public Settings unmodifiableView() {
		// The result is declared as Settings, which has no setValue, and is built by
		// UnmodifiableViewCreator over this instance.
		return UnmodifiableViewCreator.createProxy(Settings.class, this);
	}


	@Override
	public String toString() {
		// The EnumMap copy lists entries in declaration order, and replace acts only when a
		// password is present.
		Map<Key, String> shown = new EnumMap<Key, String>(settings);
		// never write the password to the log
		shown.replace(Key.DB_PASSWORD, "***");
		return "SettingsImpl{" + "settings=" + shown + '}';
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SettingsImpl settings1 = (SettingsImpl) o;

		// Equality depends only on the stored entries, and hashCode uses the same map, so equal
		// instances hash alike.
		if (!settings.equals(settings1.settings)) {
			return false;
		}

		return true;
	}


	@Override
	public int hashCode() {
		return settings.hashCode();
	}
}
