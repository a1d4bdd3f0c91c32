/*
 * Contract for one BLAST database match: its type, a score scaled by 100, the resulting taxon, and
 * free-form properties keyed by the constants below.
 */
package calrovia.data;

import calrovia.backend.Viewable;

import java.util.Map;

public interface BlastHit extends Viewable {
	/**
	 * Which selection produced a hit; toString gives the display name used in views.
	 */
	public enum Type {
		BEST_FIT("Best Fit"), MAX_HIT("Max Hit");

		private final String view;

		private Type(String view) {
			this.view = view;
		}

		@Override
		public String toString() {
			return view;
		}
	}

	/**
	 * Keys into the map returned by getProperties.
	 */
	public static final String GENBANK_ACCESSION_NUMBER = "GenebankAccessionNumber";
	public static final String GENEBANK_ORGANISM = "GenebankOrganism";
	public static final String GENEBANK_DEFINITION = "GenebankDefinition";
	public static final String GENEBANK_SOURCE = "GenebankSource";

	public BlastHit.Type getType();
	/**
	 * Returns the score of the blast query as percentage*100
	 */
	public short getScore();
	public Systematic getTaxon();
	public Map<String, String> getProperties();
}
