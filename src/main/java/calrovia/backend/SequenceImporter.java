package calrovia.backend;

import calrovia.data.InputSequence;
import calrovia.data.MutableInputSequence;
import calrovia.data.Sample;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The result carries a content checksum, so re-importing the same file can be recognised.
 */
public interface SequenceImporter extends Task {
	/**
	 * Reads a FASTA/FastQ file and processes the sequences in there. Sequences are returned as a list.
	 * The given sample has to be in an editable state (see {@link MutableSample}).
	 * This method does not add any of the sequences to the sample.
	 * @param sample the sample to check for already added sequences.
	 * @param file the FASTA/FastQ file to parse.
	 * @param settings Settings concerning the minimum and maximum length of the sequence and how it will be viewed in the end.
	 * @return a result, containing all the imported sequences and an identificator that is based on the content of the file.
	 */
	public Result importSequencesFromFileFor(Sample sample, File file, Settings settings) throws BackendException;
	
	/**
	 * An immutable holder. It keeps the lists and map it is given by reference, so callers should
	 * not change them afterwards.
	 */
	public static final class Result {
		private final List<? extends MutableInputSequence> sequences;
		private final Map<InputSequence, ? extends List<String>> seqIds;
		private final String checksum;
		
		/**
		 * seqIds maps each imported sequence to its list of original ids, so merged duplicates
		 * keep every source id.
		 */
		public Result(String checksum, List<? extends MutableInputSequence> sequences, Map<InputSequence, ? extends List<String>> seqIds) {
			this.checksum = checksum;
			this.sequences = sequences;
			this.seqIds = seqIds;
		}
		
		public List<? extends MutableInputSequence> getSequences() {
			return this.sequences;
		}
		
		public Map<InputSequence, ? extends List<String>> getSeqIds() {
			return this.seqIds;
		}

		public String getChecksum() {
			return this.checksum;
		}
	}
	
	/**
	 * A mutable builder: each with-method changes this instance and returns it. A null length
	 * means no limit or no truncation.
	 */
	public static final class Settings {
		private boolean deleteSingletons = false;
		private Integer truncateAfterLength = null;
		private Integer minimumLength = null;
		private Integer maximumLength = null;
		
		/**
		 * Returns a new instance each time, so chained changes never alter a shared default.
		 */
		public static Settings defaults() {
			return new Settings();
		}
		
		public Settings withDeleteSingletons(boolean deleteSingletons) {
			this.deleteSingletons = deleteSingletons;
			return this;
		}
		
		public Settings withMaximumLength(Integer maximumLength) {
			this.maximumLength = maximumLength;
			return this;
		}
		public Settings withMinimumLength(Integer minimumLength) {
			this.minimumLength = minimumLength;
			return this;
		}
		public Settings withTruncateAfterLength(Integer truncateAfterLength) {
			this.truncateAfterLength = truncateAfterLength;
			return this;
		}
		
		public boolean doesDeleteSingletons() {
			return this.deleteSingletons;
		}
		public Integer getMaximumLength() {
			return this.maximumLength;
		}
		public Integer getMinimumLength() {
			return this.minimumLength;
		}
		public Integer getTruncateAfterLength() {
			return this.truncateAfterLength;
		}
	}

}
