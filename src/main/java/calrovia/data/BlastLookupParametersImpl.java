/*
 * Settings for one BLAST lookup: database file and checksum, scoring values, the hit count to
 * evaluate, and a taxon threshold. fromSettings reads all values except the checksum from
 * Settings, and the caller supplies the checksum. The object renders itself through ToStringMode.
 */
package calrovia.data;

import calrovia.backend.settings.Key;
import calrovia.backend.settings.Settings;
import calrovia.data.stringize.ToStringMode;

public class BlastLookupParametersImpl implements BlastLookupParameters {
	private String filenameOfBlastDb;
	private String checksumOfBlastDb;
	private int matchReward;
	private int dismatchPenalty;
	private int gapOpenCost;
	private int gapExtensionCost;
	private int hitsToEvaluate;
	private int taxonSpecifiedThreshold;

	/**
	 * Leaves strings null and numbers 0.
	 */
	public BlastLookupParametersImpl() {}

	public BlastLookupParametersImpl(String filenameOfBlastDb, String checksumOfBlastDb, int matchReward,
			int dismatchPenalty, int gapOpenCost, int gapExtensionCost, int hitsToEvaluate,
			int taxonSpecifiedThreshold) {
		this.filenameOfBlastDb = filenameOfBlastDb;
		this.checksumOfBlastDb = checksumOfBlastDb;
		this.matchReward = matchReward;
		this.dismatchPenalty = dismatchPenalty;
		this.gapOpenCost = gapOpenCost;
		this.gapExtensionCost = gapExtensionCost;
		this.hitsToEvaluate = hitsToEvaluate;
		this.taxonSpecifiedThreshold = taxonSpecifiedThreshold;
	}

	/**
	 * The checksum is not read from settings, so the caller must compute it for the file named by
	 * BLAST_DATABASE_FILE.
	 */
	public static BlastLookupParametersImpl fromSettings(Settings settings, String checksumOfBlastDb) {
		String db = settings.getString(Key.BLAST_DATABASE_FILE);
		int matchReward = settings.getInteger(Key.BLAST_MATCH_REWARD);
		int dismatchPenalty = settings.getInteger(Key.BLAST_DISMATCH_PENALTY);
		int gapOpenCost = settings.getInteger(Key.BLAST_GAP_OPEN_COST);
		int gapExtensionCost = settings.getInteger(Key.BLAST_GAP_EXTENSION_COST);
		int hitsToEvaluate = settings.getInteger(Key.BLAST_HITS_TO_EVALUATE);
		// The taxon threshold comes from the CRITTER_SPECIFIED_THRESHOLD key, not from a BLAST
		// key.
		int specThres = settings.getInteger(Key.CRITTER_SPECIFIED_THRESHOLD);

		return new BlastLookupParametersImpl(db, checksumOfBlastDb, matchReward,
				dismatchPenalty, gapOpenCost, gapExtensionCost, hitsToEvaluate, specThres);
	}

	@Override
	public String getFilenameOfBlastDb() {
		return filenameOfBlastDb;
	}

	@Override
	public String getChecksumOfBlastDb() {
		return checksumOfBlastDb;
	}

	@Override
	public int getMatchReward() {
		return matchReward;
	}

	@Override
	public int getDismatchPenalty() {
		return dismatchPenalty;
	}

	@Override
	public int getGapOpenCost() {
		return gapOpenCost;
	}

	@Override
	public int getGapExtensionCost() {
		return gapExtensionCost;
	}

	@Override
	public int getHitsToEvaluate() {
		return hitsToEvaluate;
	}

	@Override
	public int getTaxonSpecifiedThreshold() {
		return taxonSpecifiedThreshold;
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}


	@Override
	public String getShortView(ToStringMode mode) {
		// Shows only the database file name, not the scoring values.
		StringBuilder r = new StringBuilder(50);
		r.append("Blasting against").append(mode.endl);
		r.append("Blast DB ").append(filenameOfBlastDb);
		return r.toString();
	}

	@Override
	public String getView(ToStringMode mode) {
		StringBuilder r = new StringBuilder(200);
		// Keys and values are parallel arrays: their eight entries must stay in the same order and
		// length, or labels pair with the wrong numbers.
		String[] keys = new String[] {"Blast DB file", "Blast DB checksum", "match reward", "dismatch penalty",
				"gap open cost", "gap extension cost", "hits to evaluate", "specified threshold"};
		String[] values = new String[] {filenameOfBlastDb, checksumOfBlastDb, Integer.toString(matchReward),
				Integer.toString(dismatchPenalty), Integer.toString(gapOpenCost), Integer.toString(gapExtensionCost),
				Integer.toString(hitsToEvaluate), Integer.toString(taxonSpecifiedThreshold)};
		r.append(mode.description(keys, values));
		return r.toString();
	}

}
