package calrovia.backend.evaluation;

import calrovia.backend.BackendException;
import calrovia.backend.MassAligner;
import calrovia.backend.clustering.upgma.RamClustererOpt;
import calrovia.backend.clustering.upgma.SimilarityUpdater;
import calrovia.data.BlastHit;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.MutableSampleRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Computes the data of the charts. Every series is a <tt>double[2][n]</tt>:
 * the x values in the first row, the y values in the second.
 */
public class ChartData {

	/**
	 * One series: sequence length against the number of sequences of that length.
	 */
	public static List<double[][]> computeSequenceHistogram(List<InputSequence> sequences) {
		// An empty list gives one series with two empty rows.
		return Collections.singletonList(toSeries(lengthCounts(sequences)));
	}

	/**
	 * The data of the sequence histogram, each length in a series of its own.
	 */
	public static List<double[][]> computeEasterEggHistogram(List<InputSequence> sequences) {
		List<double[][]> result = new ArrayList<double[][]>();
		for (Map.Entry<Integer, Integer> entry : lengthCounts(sequences).entrySet()) {
			// Each length becomes a series holding a single point, for example length 120 with
			// count 4 gives {{120}, {4}}.
			result.add(new double[][] {{entry.getKey()}, {entry.getValue()}});
		}
		return result;
	}

	/**
	 * The TreeMap sorts by length, so the series built from it runs in ascending x.
	 */
	private static TreeMap<Integer, Integer> lengthCounts(List<InputSequence> sequences) {
		TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (InputSequence sequence : sequences) {
			Integer old = counts.get(sequence.getLength());
			// Each sequence adds its count rather than 1, so duplicates weigh in by abundance; a
			// length seen for the first time starts from 0.
			counts.put(sequence.getLength(), (old == null ? 0 : old) + sequence.getCount());
		}
		return counts;
	}

	/**
	 * Points keep the map's iteration order, so a TreeMap yields ascending x values.
	 */
	private static double[][] toSeries(Map<? extends Number, ? extends Number> points) {
		double[][] series = new double[2][points.size()];
		int i = 0;
		for (Map.Entry<? extends Number, ? extends Number> point : points.entrySet()) {
			series[0][i] = point.getKey().doubleValue();
			series[1][i++] = point.getValue().doubleValue();
		}
		return series;
	}

	/**
	 * One series: the rank of a cluster (1 for the largest) against its number of
	 * sequences, or the decimal logarithm of that number.
	 */
	public static List<double[][]> computeRankAbundance(List<? extends Cluster> clusters, boolean log) {
		List<Integer> sizes = new ArrayList<Integer>(clusters.size());
		for (Cluster cluster : clusters) {
			sizes.add(cluster.getNumberOfAllSequences());
		}
		// Largest first, so rank 1 is the biggest cluster: sizes 3, 7, 5 give the points (1, 7),
		// (2, 5), (3, 3).
		Collections.sort(sizes, Collections.reverseOrder());
		double[][] series = new double[2][sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
			series[0][i] = i + 1;
			// Math.log10 of a size of 0 gives negative infinity.
			series[1][i] = log ? Math.log10(sizes.get(i)) : sizes.get(i);
		}
		return Collections.singletonList(series);
	}

	/**
	 * One series: the sequences taken in the order of import against the number of
	 * clusters (OTUs) that they reach.
	 */
	public static List<double[][]> computeSampleSaturationFromClusters(List<? extends Cluster> clusters) {
		return computeSampleSaturation(clusters, null);
	}

	/**
	 * One series: the sequences taken in the order of import against the number of
	 * taxa of the given hit type that they reach. Clusters without a hit reach no taxon.
	 */
	public static List<double[][]> computeSampleSaturationFromBlastHits(List<? extends Cluster> clusters, BlastHit.Type type) {
		return computeSampleSaturation(clusters, type);
	}

	private static List<double[][]> computeSampleSaturation(List<? extends Cluster> clusters, BlastHit.Type type) {
		// Orders the sequences by internal id, taken as the import order. A sequence put under a
		// second cluster keeps only the cluster put last.
		final Map<InputSequence, Cluster> clusterOf = new TreeMap<InputSequence, Cluster>(new Comparator<InputSequence>() {

			@Override
			public int compare(InputSequence a, InputSequence b) {
				return Integer.compare(a.getInternalId(), b.getInternalId());
			}
		});
		for (Cluster cluster : clusters) {
			for (InputSequence sequence : cluster.getSequences()) {
				clusterOf.put(sequence, cluster);
			}
		}
		// Holds clusters or taxon full names, so a taxon shared by several clusters counts once.
		Set<Object> reached = new HashSet<Object>();
		Map<Integer, Integer> points = new TreeMap<Integer, Integer>();
		int sequences = 0;
		for (Map.Entry<InputSequence, Cluster> entry : clusterOf.entrySet()) {
			// The x value is the running sum of counts: counts 2 and 3 give x values 2 and 5.
			sequences += entry.getKey().getCount();
			if (type == null) {
				reached.add(entry.getValue());
			} else if (entry.getValue().getBlastHit(type) != null) {
				reached.add(entry.getValue().getBlastHit(type).getTaxon().getFullName());
			}
			// One point per sequence; its y value never decreases along the series.
			points.put(sequences, reached.size());
		}
		return Collections.singletonList(toSeries(points));
	}

	/**
	 * Three series, for UPGMA with average, maximal and minimal similarity: the
	 * threshold (in percent) of each merge against the number of clusters left
	 * after it.
	 */
	public static List<double[][]> computeThresholdAssumption(MassAligner aligner, MutableSampleRun sampleRun) throws BackendException {
		int sequences = aligner.getSequences().size();
		List<double[][]> result = new ArrayList<double[][]>(3);
		// One series per updater, in the order average, maximum, minimum.
		for (SimilarityUpdater updater : new SimilarityUpdater[] {SimilarityUpdater.AVERAGE, SimilarityUpdater.MAXIMUM, SimilarityUpdater.MINIMUM}) {
			List<Short> thresholds = new RamClustererOpt(aligner, updater).getThresholdsList();
			double[][] series = new double[2][thresholds.size()];
			for (int i = 0; i < thresholds.size(); i++) {
				// Dividing by 100 turns each stored value into percent, for example 9750 into
				// 97.5.
				series[0][i] = thresholds.get(i) / 100.0;
				// Merge i leaves n - i - 1 clusters: with 10 sequences the first merge leaves 9.
				series[1][i] = sequences - i - 1;
			}
			result.add(series);
		}
		return result;
	}
}
