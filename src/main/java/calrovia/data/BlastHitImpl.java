/*
 * Immutable BLAST hit that keeps a private copy of its properties. It can be built from a database
 * comment line: the line is parsed into key/value pairs, and the organism entry becomes the taxon.
 */
package calrovia.data;

import calrovia.backend.evaluation.KeyValuePairUtil;
import calrovia.data.stringize.ToStringMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class BlastHitImpl implements BlastHit {
	private final short score;
	private final BlastHit.Type type;
	private final Systematic taxon;
	private final Map<String, String> properties;

	public static BlastHit fromBlastDbCommentLine(BlastHit.Type type, short score, String blastDbCommentLine, boolean setUnspecified) {
		assert blastDbCommentLine != null;
		assert type != null;

		// Every parsed pair is kept as a property, not only the organism entry.
		Map<String, String> properties = KeyValuePairUtil.parse(blastDbCommentLine);

		String taxonString = properties.get(BlastHit.GENEBANK_ORGANISM);
		// The organism entry is required only when setUnspecified is false.
		if (taxonString == null && !setUnspecified) {
			throw new IllegalArgumentException("Entry for " + BlastHit.GENEBANK_ORGANISM + " may not be null");
		}
		
		// With setUnspecified true the taxon is always UNSPECIFIED, even if an organism entry
		// exists. Otherwise "A; B; C" is split into the names A, B and C.
		Systematic taxon = setUnspecified ? SystematicImpl.UNSPECIFIED : SystematicImpl.fromNames(taxonString.split("; ")); 

		return new BlastHitImpl(score, type, taxon, properties);
	}

	public BlastHitImpl(short score, BlastHit.Type type, Systematic taxon, Map<String, String> properties) {
		this.score = score;
		this.type = type;
		// The copy keeps the hit unaffected by later changes to the caller's map.
		this.properties = new HashMap<>(properties);
		this.taxon = taxon;
	}

	@Override
	public BlastHit.Type getType() {
		return type;
	}

	@Override
	public short getScore() {
		return score;
	}

	@Override
	public Systematic getTaxon() {
		return taxon;
	}

	@Override
	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	@Override
	public String getShortView(ToStringMode mode) {
		// Float division keeps the fraction, so a score of 9750 shows as 97.5%.
		return mode.strong(type + " (" + score/100f + "%):") + mode.endl + taxon.getShortView(mode);
	}

	@Override
	public String getView(ToStringMode mode) {
		StringBuilder result = new StringBuilder(100);
		result.append(mode.strong(type + " (" + score/100f + "%):")).append(mode.endl);
		result.append(taxon.getView(mode)).append(mode.endl);
		if(!properties.isEmpty())
			result.append(mode.description(properties));
		return result.toString();
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}

}
