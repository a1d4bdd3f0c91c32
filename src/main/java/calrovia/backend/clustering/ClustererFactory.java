package calrovia.backend.clustering;

import calrovia.backend.BackendException;
import calrovia.backend.Clusterer;
import calrovia.backend.Clusterers;
import calrovia.backend.MassAligner;
import calrovia.backend.clustering.dummy.DummyClusterer;
import calrovia.backend.clustering.dummy.DummyClustererMode;
import calrovia.backend.clustering.upgma.DiskClusterer;
import calrovia.backend.clustering.upgma.RamClustererOpt;
import calrovia.backend.clustering.upgma.SimilarityUpdater;

import org.apache.log4j.Logger;

/**
 * This is a facade providing a uniform interface:
 * Invoking one of the static methods will create an instance
 * of a concrete Clusterer implementation according to the parameters.
 */
public class ClustererFactory {

    private final static Logger logger = Logger.getLogger(ClustererFactory.class);

    /**
     * @param type The type of Clusterer to create,
     * see {@link calrovia.backend.Clusterers} for all possible values.
     * @param aligner The result of the mass alignment calculation.
     * @param tempFolder The path to the temporary folder
     * @param similarityValuesUpperBound the calculated maximum possible short value
     * @return a fully initialized Clusterer
     * @throws BackendException If this method does not know a Clusterer of type {@code type}
     */
    public static Clusterer createClusterer(final Clusterers type,
                                            final MassAligner aligner,
                                            final String tempFolder,
                                            final short similarityValuesUpperBound)
                                                throws BackendException {
        // A null type throws NullPointerException here. The three UPGMA cases differ only in the
        // SimilarityUpdater passed on.
        switch (type) {
            case UPGMA_AVG: return createUpgma(
                    aligner,
                    SimilarityUpdater.AVERAGE,
                    tempFolder,
                    similarityValuesUpperBound);
            case UPGMA_MAX: return createUpgma(
                    aligner,
                    SimilarityUpdater.MAXIMUM,
                    tempFolder,
                    similarityValuesUpperBound);
            case UPGMA_MIN: return createUpgma(
                    aligner,
                    SimilarityUpdater.MINIMUM,
                    tempFolder,
                    similarityValuesUpperBound);
            // The dummy cases ignore the aligner, the temp folder and the upper bound.
            case DUMMY_CLUSTERER_JOIN_ALL:
                logger.info("Using a Dummy Clusterer ...");
                return new DummyClusterer(DummyClustererMode.PUT_ALL_SEQUENCES_IN_ONE_BIG_CLUSTER);
            case DUMMY_CLUSTERER_ONLY_SINGLETONS:
                logger.info("Using a Dummy Clusterer ...");
                return new DummyClusterer(DummyClustererMode.PUT_ALL_SEQUENCES_IN_CLUSTERS_OF_THEIR_OWN);
        }
        // Reached for any Clusterers constant without a case above, so adding a constant compiles
        // but fails here at run time.
        throw new BackendException("I don't know a Clusterer implementation with name "
                + type.toString());
    }

    /**
     * Chooses the implementation by sequence count alone. Only the disk variant is given the temp
     * folder and the similarity upper bound.
     */
    private static Clusterer createUpgma(final MassAligner aligner,
                                         final SimilarityUpdater updater,
                                         final String tempFolder,
                                         final short similarityValuesUpperBound)
                                                throws BackendException {
        /* Use the UPGMA algorithm, in memory if there is enough RAM,
         * otherwise backed by the temporary folder */
        if (RamClustererOpt.enoughRam(aligner.getSequences().size())) {
            logger.info("Using a RamClusterer ...");
            return new RamClustererOpt(aligner, updater);
        } else {
            logger.info("Using a DiskClusterer ...");
            return new DiskClusterer(aligner, updater, tempFolder, similarityValuesUpperBound);
        }
    }

    /**
     * Static-only facade, and throwing here also stops instantiation through reflection.
     */
    private ClustererFactory() {
        throw new AssertionError();
    }
}
