package calrovia.backend.evaluation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes maps of properties as one line of <tt>key=value</tt> pairs separated
 * by <tt>|</tt>, and reads them back. Keys and values stay readable, so the
 * line can serve as the header of a FASTA record.
 */
public class KeyValuePairUtil {

	private static final String SEPARATOR = "|";
	private static final String ASSIGNMENT = "=";

	/**
	 * The prefix that the first header of a BLAST database carries in front of
	 * the first record's comment (see <tt>BlastDbFormatter.createDb</tt>).
	 */
	private static final String CHECKSUM_PREFIX = "^\\s*>?\\s*checksum=\\S*\\s*";

	/**
	 * Reads a line written by {@link #print(Map)} or {@link #writeAsFastaComment(Map)}.
	 * A leading '&gt;' and the checksum of a database's first header are skipped.
	 *
	 * @return the pairs; an empty map for null or an empty line
	 */
	public static Map<String, String> parse(String line) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		if (line == null) {
			return properties;
		}
		// The checksum goes first, since it may stand before the '>': ">checksum=ab12 a=1|b=2"
		// leaves "a=1|b=2".
		String pairs = line.replaceFirst(CHECKSUM_PREFIX, "").trim();
		if (pairs.startsWith(">")) {
			pairs = pairs.substring(1);
		}
		// Escaped because split takes a regular expression, in which a bare '|' matches the empty
		// string.
		for (String pair : pairs.split("\\" + SEPARATOR)) {
			int assignment = pair.indexOf(ASSIGNMENT);
			// Pieces without '=' or with an empty key are skipped. The value is split off at the
			// first '=' and kept untrimmed, so it may hold further '='. A later duplicate key
			// replaces the earlier one.
			if (assignment > 0) {
				properties.put(pair.substring(0, assignment).trim(), pair.substring(assignment + 1));
			}
		}
		return properties;
	}

	/**
	 * Writes the pairs as one line, sorted by key.
	 */
	public static String print(Map<String, String> properties) {
		StringBuilder line = new StringBuilder();
		// The TreeMap copy sorts by key, so equal maps always print the same line; a null key
		// makes the copy throw.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(properties).entrySet()) {
			if (line.length() > 0) {
				line.append(SEPARATOR);
			}
			line.append(entry.getKey()).append(ASSIGNMENT).append(entry.getValue());
		}
		return line.toString();
	}

	/**
	 * Writes the pairs as a FASTA header line, without the line break.
	 */
	public static String writeAsFastaComment(Map<String, String> properties) {
		return ">" + print(properties);
	}
}
