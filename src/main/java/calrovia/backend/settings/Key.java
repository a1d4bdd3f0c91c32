/*
 * Lists every settings entry with its name in the file, its default value, and two flags that
 * SettingsImpl reads when writing the file. A static map resolves names read from a file back to
 * constants. Defaults for the port, driver, temp folder and CPU count are computed once, when the
 * enum class is initialised.
 */
package calrovia.backend.settings;

import calrovia.backend.persistence.JdbcDriver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum Key {
    DB_USERNAME("DBUsername"),
    DB_PASSWORD("DBPassword"),
    DB_PERSIST_PASSWORD("DBPersistPassword", "true"),
    DB_HOSTNAME("DBHostname", "localhost"),
    DB_PORT("DBPort", Integer.toString(JdbcDriver.forName(null).getDefaultPort())),
    DB_DATABASE("DBDatabase"),
    DB_DRIVER("DBDriver", JdbcDriver.forName(null).getPublicName(), true),
    TEMPFOLDER("TempFolder", System.getProperty("java.io.tmpdir"), true),
    BLAST_EXECUTABLE("BLASTExecutable", "<select megablast.exe>"),
    BLAST_FORMATDB_EXECUTABLE("BLASTFormatDbExecutable", "<select formatdb.exe>"),
    BLAST_DATABASE_FILE("BLASTDatabaseFile", null, true),
    BLAST_MATCH_REWARD("BLASTMatchReward", "5"),
    BLAST_DISMATCH_PENALTY("BLASTDismatchPenalty", "-4"),
    BLAST_GAP_OPEN_COST("BLASTGapOpenCost", "8"),
    BLAST_GAP_EXTENSION_COST("BLASTGapExtensionCost", "6"),
    BLAST_HITS_TO_EVALUATE("BLASTHitsToEvaluate", "50"),
    CRITTER_SPECIFIED_THRESHOLD("CritterSpecifiedThreshold", "80", true),
    CPU_CORES("CpuCores", Integer.toString(Runtime.getRuntime().availableProcessors()), true),
    GUI_GRAPH_LAYOUT_CHOOSER("GuiGraphLayoutChooser", "false", true),
    CSV_EXPORT_USE_TABLE_LAYOUT("CsvExportUseTableLayout", "true", true),
    /**
     * SETTINGS_FILE has no default and is the only transient key, so it is never written to the
     * file. Loading or storing sets it to the file's absolute path.
     */
    SETTINGS_FILE("SettingsFile", null, false, true);

    private final String name, defaultValue;
	private final boolean newLineAfterThis, transientSetting;
	/**
	 * Filled in the static block, which Java runs after all constants are created, so values() is
	 * complete there.
	 */
	private final static Map<String, Key> keysForNames;

	static {
		// A capacity of n*4/3+1 keeps the map under the 0.75 load factor without rehashing. For
		// the 21 keys it asks for 29.
		Map<String, Key> result = new HashMap<String, Key>(Key.values().length * 4 / 3 + 1);
		for (Key key : Key.values()) {
			result.put(key.getName(), key);
		}
		keysForNames = Collections.unmodifiableMap(result);
	}


	private Key(String name) {
		this(name, null, false, false);
	}

	private Key(String name, String defaultValue) {
		this(name, defaultValue, false, false);
	}

	private Key(String name, String defaultValue, boolean newLineAfterThis) {
		this(name, defaultValue, newLineAfterThis, false);
	}

	/**
	 * A null defaultValue means the key starts unset in SettingsImpl.newDefaults.
	 */
	private Key(String name, String defaultValue, boolean newLineAfterThis, boolean transientSetting) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.newLineAfterThis = newLineAfterThis;
		this.transientSetting = transientSetting;
	}

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Returns null for an unknown or null name. loadSettingsFromFile turns that into a logged
	 * warning.
	 */
	public static Key forName(String name) {
		return keysForNames.get(name);
	}

	public boolean isTransientSetting() {
		return transientSetting;
	}

	/**
	 * Tells storeSettingsToFile to write an empty line after this entry, even when the entry
	 * itself has no value.
	 */
	public boolean writeNewLineAfterThis() {
		return newLineAfterThis;
	}
}
