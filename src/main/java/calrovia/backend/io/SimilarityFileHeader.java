/*
 * Holds the serializable header of a similarity file: the sequence count, the checksum of the
 * source FASTA file, and the filter, aligner, score and transformator settings needed to rebuild
 * the sequence list. The constructor sets every field once, and equals and hashCode combine the
 * same fields, so two headers compare equal only when all settings match.
 */
package calrovia.backend.io;

import calrovia.backend.MassAligners;
import calrovia.backend.SequenceFilter;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.data.AlignmentScore;

import java.io.Serializable;

/**
 * The header of a calrovia similarity file.
 */

public
class SimilarityFileHeader implements Serializable {

	/**
	 * Deserialisation compares this value with the one stored in the file. A mismatch rejects the
	 * file with an InvalidClassException, so older files stay readable only while it is unchanged.
	 */
	static final long serialVersionUID = 1;

	/**
	 * Some information for every one who might open the file!
	 */
	public final String signature =
			"CalroVia similarity file. Alex Example, Sam Sample, Robin Placeholder, Kim Dummy, Pat Tester\n If you can read this, you manually opened a binary file ... QUICK! Close it before you damage it, fool!";

	/**
	 *  Number of tags in the file.
	 */
	public final int numberOfSequences;

	/** The checksum of the corresponding fna file. */
	public final String fnaFileChecksum;

	/**
	 * The properties of sequences stored in the file.
	 */
	public final SequenceFilter sequenceFilter;

	/** The method used to calculate the distance between the sequences. */
	public final MassAligners massAligner;

	/** Object with the needed score values needed by the aligner. */
	public final AlignmentScore alignmentScore;


        /** The sequence transformator used by the Aligner. */
        public final Transformators transformator;


	/**
	 * No argument is checked. equals and hashCode guard only sequenceFilter and signature against
	 * null, so the checksum, aligner, score and transformator must be non-null for them to work.
	 */
	public SimilarityFileHeader(int numberOfSequences, String checksum,
                                    SequenceFilter sequenceFilter, MassAligners massAligner,
                                    AlignmentScore alignmentScore, Transformators transformator) {

		this.numberOfSequences = numberOfSequences;
		this.fnaFileChecksum = checksum;
		this.sequenceFilter = sequenceFilter;
		this.massAligner = massAligner;
		this.alignmentScore = alignmentScore;
                this.transformator = transformator;
	}


	/**
	 * Lists every field, including the signature text.
	 */
	@Override
        public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("SimilarityFileHeader");
		sb.append("{alignmentScore=").append(alignmentScore);
		sb.append(", signature='").append(
				signature).append('\'');
		sb.append(", numberOfSequences=").append(numberOfSequences);
		sb.append(", fnaFileChecksum='").append(fnaFileChecksum).append('\'');
		sb.append(", sequenceFilter=").append(sequenceFilter);
		sb.append(", massAligner=").append(massAligner);
                sb.append(", transformator=").append(transformator);
                sb.append('}');

		return sb.toString();
	}


	/**
	 * Because of the getClass check, a subclass instance never equals a plain header.
	 */
	@Override
        public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SimilarityFileHeader that = (SimilarityFileHeader) o;

		if (numberOfSequences != that.numberOfSequences) return false;
		if (!alignmentScore.equals(that.alignmentScore)) return false;
		if (!fnaFileChecksum.equals(that.fnaFileChecksum)) return false;
		// massAligner and transformator are compared by reference with != rather than by equals.
		if (massAligner != that.massAligner) return false;
		if (sequenceFilter != null ? !sequenceFilter
				.equals(that.sequenceFilter) : that.sequenceFilter != null)
			return false;
		if (signature != null ? !signature.equals(
				that.signature) : that.signature != null)
			return false;
		if (transformator != that.transformator) return false;

		return true;
	}


	/**
	 * Mixes the same fields as equals with the usual factor of 31, and uses 0 for a null filter,
	 * so equal headers always get the same hash.
	 */
	@Override
        public int hashCode() {
		int result = signature.hashCode();
		result = 31 * result + numberOfSequences;
		result = 31 * result + fnaFileChecksum.hashCode();
		result = 31 * result + (sequenceFilter != null ? sequenceFilter.hashCode() : 0);
		result = 31 * result + massAligner.hashCode();
		result = 31 * result + alignmentScore.hashCode();
                result = 31 * result + transformator.hashCode();

		return result;
	}
}
