/*
 * Mutable cluster that keeps its input sequences in a TreeSet ordered by their compareTo. Each
 * addition updates the representative, the longest string so far with the earlier one winning
 * ties, and a running total of counts. The per-barcode maps and the length-sorted list are
 * computed on first request and cached, and nothing clears them. All sequences must therefore be
 * added, including through swallow, before those getters are first called. BLAST hits are stored
 * one per type, and the sample run supplies the sample and run ids.
 */
package calrovia.data;

import calrovia.data.stringize.ToStringMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ClusterImpl implements MutableCluster {

	/**
	 * A duplicate by compareTo is rejected by the assertion in addSequence.
	 */
	private Set<InputSequence> sequences = new TreeSet<InputSequence>();
	private InputSequence representative = null;
	private List<InputSequence> sortedSequences = null;
	private Map<BlastHit.Type, BlastHit> blastHits = new EnumMap<BlastHit.Type, BlastHit>(BlastHit.Type.class);
	private MutableBlastParamsSampleRun sampleRun = null;
	private int id = Cluster.VOID_ID;
	/**
	 * Sum of getCount over all sequences, kept in step by addSequence.
	 */
	private int size = 0;
	private Map<String,Integer> nUniquesPerBarcode = null;
	private Map<String,Integer> nSeqsPerBarcode = null;

	public ClusterImpl(MutableBlastParamsSampleRun sampleRun) {
		this.sampleRun = sampleRun;
	}

	/**
	 * Each sequence goes through addSequence, so the representative and size are maintained.
	 */
	public ClusterImpl(MutableBlastParamsSampleRun sampleRun, InputSequence... sequences) {
		this.sampleRun = sampleRun;
		this.sequences = new TreeSet<>();
		for(InputSequence s : sequences)
			addSequence(s);
	}

	@Override
	public Set<InputSequence> getSequences() {
		return Collections.unmodifiableSet(sequences);
	}

	@Override
	public void addSequence(InputSequence sequence) {
		if(sequence == null)
			throw new IllegalArgumentException("sequence may not be null.");
		if(representative == null) {
			representative = sequence;
		} else if(representative.getString().length() < sequence.getString().length())
			representative = sequence;
		assert !sequences.contains(sequence);
		sequences.add(sequence);
		size += sequence.getCount();
		// When assertions are enabled, this recounts from scratch to cross-check the running
		// total.
		assert size == countAllSeqsManually();
	}

	@Override
	public InputSequence getRepresentative() {
		return representative;
	}

	/**
	 * Requires at least one added sequence, because the representative is read first. The two
	 * deletions remove the trailing ", ": a representative 7 with members 3 and 7 gives "7:{3,
	 * 7}".
	 */
	public String idsToString() {
		StringBuilder result = new StringBuilder(representative.getInternalId()+"");
		result.append(":{");
		if(sequences != null) {
			for(InputSequence s : sequences) {
				result.append(s.getInternalId());
				result.append(", ");
			}
			result.deleteCharAt(result.length()-1);
			result.deleteCharAt(result.length()-1);
		}
		result.append("}");
		return result.toString();
	}

	@Override
	public int getNumberOfUniqueSequences() {
		return sequences.size();
	}

	@Override
	public int getNumberOfAllSequences() {
		assert size == countAllSeqsManually();
		return size;
	}

	@Override
	public Map<String,Integer> getNumberOfUniquesSequencesPerBarcode() {
		if(nUniquesPerBarcode == null) {
			Map<String,Integer> map = new TreeMap<String, Integer>();
			for(InputSequence sequence : sequences) {
				// Sequences without a barcode are counted under "none"; barcodes AC, AC and none
				// give {AC=2, none=1}.
				String barcode = sequence.getBarcodeSequence() == null ? "none" : sequence.getBarcodeSequence();
				Integer old = map.get(barcode);
				map.put(barcode, (old == null ? 1 : old + 1));
			}
			nUniquesPerBarcode = map;
		}
		return Collections.unmodifiableMap(nUniquesPerBarcode);
	}

	@Override
	public Map<String, Integer> getNumberOfAllSequencesPerBarcode() {
		if(nSeqsPerBarcode == null) {
			Map<String,Integer> map = new TreeMap<String, Integer>();
			for(InputSequence sequence : sequences) {
				String barcode = sequence.getBarcodeSequence() == null ? "none" : sequence.getBarcodeSequence();
				Integer old = map.get(barcode);
				int count = sequence.getCount();
				// Counts are summed: AC sequences with counts 5 and 3 plus an unbarcoded one with
				// count 2 give {AC=8, none=2}.
				map.put(barcode, (old == null ? count : old + count));
			}
			nSeqsPerBarcode = map;
		}
		return Collections.unmodifiableMap(nSeqsPerBarcode);
	}

	private int countAllSeqsManually() {
		int all = 0;
		for(InputSequence s : sequences)
			all += s.getCount();
		return all;
	}

	/**
	 * Moves every sequence of c into this cluster, then leaves c with a null set. Afterwards only
	 * equals and hashCode accept c, because they test for null.
	 */
	public void swallow(ClusterImpl c) {
		for(InputSequence s : c.sequences)
			addSequence(s);
		c.sequences = null;
	}

	@Override
	public List<InputSequence> getSortedSequences() {
		assert sequences != null;
		if(sortedSequences == null) {
			sortedSequences = new ArrayList<InputSequence>(this.sequences);
			// Sorts by length, longest first; the sort is stable, so equal lengths keep the
			// TreeSet order.
			Collections.sort(sortedSequences, new Comparator<InputSequence>() {
				@Override
				public int compare(InputSequence o1, InputSequence o2) {
					int len1 = o1.getLength();
					int len2 = o2.getLength();
					if(len1<len2)
						return 1;
					if(len1>len2)
						return -1;
					return 0;
				}
			});
		}
		return sortedSequences;
	}

	@Override
	public int getClusterId() {
		return id;
	}

	@Override
	public int getSampleId() {
		// Requires a sample run to be set.
		return sampleRun.getSampleId();
	}

	@Override
	public int getSampleRunId() {
		return sampleRun.getSampleRunId();
	}

	@Override
	public void setClusterId(int id) {
		this.id = id;
	}

	@Override
	public BlastHit getBlastHit(BlastHit.Type type) {
		return blastHits.get(type);
	}

	@Override
	public void storeBlastHit(BlastHit blastHit) {
		// A later hit of the same type replaces the earlier one.
		blastHits.put(blastHit.getType(), blastHit);
	}

	@Override
	public void setBlastHits(Map<BlastHit.Type, ? extends BlastHit> blastHits) {
		// Replaces all stored hits rather than merging with them.
		this.blastHits.clear();
		this.blastHits.putAll(blastHits);
	}

	@Override
	public Map<BlastHit.Type, BlastHit> getBlastHits() {
		return Collections.unmodifiableMap(blastHits);
	}

	@Override
	public MutableBlastParamsSampleRun getSampleRun() {
		return sampleRun;
	}

	@Override
	public void setSampleRun(MutableBlastParamsSampleRun sampleRun) {
		this.sampleRun = sampleRun;
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}

	@Override
	public String getView(ToStringMode mode) {
		StringBuilder result = new StringBuilder(100);
		result.append(mode.heading("Cluster " + getClusterId()));
		result.append(getNumberOfUniqueSequences()).append(" Unique Tags").append(mode.endl);
		result.append(getNumberOfAllSequences()).append(" Sequences").append(mode.endl);
		// The barcode section appears only when some barcode other than "none" exists: {none=4}
		// omits it, and {AC=2, none=1} shows it.
		if(!getNumberOfUniquesSequencesPerBarcode().isEmpty() && (getNumberOfUniquesSequencesPerBarcode().size() > 1 ||
				!getNumberOfUniquesSequencesPerBarcode().containsKey("none"))) {
			result.append(mode.littleHead("Counts per barcode")).append(mode.endl);
			Map<String,String> countsPerBarcode = new TreeMap<String, String>();
			for(String barcode : getNumberOfUniquesSequencesPerBarcode().keySet()) {
				countsPerBarcode.put(barcode, getNumberOfUniquesSequencesPerBarcode().get(barcode) + " Unique Tags, "
						+ getNumberOfAllSequencesPerBarcode().get(barcode) + " Sequences");
			}
			result.append(mode.description(countsPerBarcode));
			if(this.getRepresentative().getBarcodeSequence() != null)
				result.append("Barcode of representative: ").append(mode.emph(this.getRepresentative().getBarcodeSequence()));
		}
		// The EnumMap yields hits in declaration order, BEST_FIT before MAX_HIT, each preceded by
		// two line breaks.
		for(Map.Entry<BlastHit.Type, BlastHit> entry : blastHits.entrySet()) {
			result.append(mode.endl).append(mode.endl);
			result.append(entry.getValue().getView(mode));
		}
		return result.toString();
	}

	@Override
	public String getShortView(ToStringMode mode) {
		return "Cluster " + this.getClusterId() + " (" + getNumberOfUniqueSequences() +" uniques)";
	}

	@Override
	public Cluster unmodifiableView() {
		return UnmodifiableViewCreator.createProxy(Cluster.class, this);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(this.getClass() != obj.getClass())
			return false;
		ClusterImpl other = (ClusterImpl)obj;
		// Only the sequence sets are compared, so the representative, id, hits and sample run are
		// ignored. Two swallowed clusters with null sets are equal.
		return sequences == other.sequences
				|| (sequences != null && sequences.equals(other.sequences));
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 11 * hash + (this.sequences != null ? this.sequences.hashCode() : 0);
		return hash;
	}

}
