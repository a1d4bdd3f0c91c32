package calrovia.data;

import calrovia.backend.Viewable;

import java.util.List;

/**
 * A single taxon from the taxonomical ranks - or the lack of classification
 * (NOT_IDENTIFIED or UNSPECIFIED).
 */
public interface Systematic extends Viewable {
    /**
     * Placed between ancestor names by getFullName(), e.g. a/b/c.
     */
    final static String DEFAULT_SEPARATOR = "/";
    /** A place holder instance for environmental clusters. */
    public final static Systematic UNSPECIFIED = SystematicImpl.fromNames("unspecified");
    /** A place holder instance for clusters never assigned a taxonomical node. */
    public final static Systematic NOT_IDENTIFIED = SystematicImpl.fromNames("not identified");
    String getName();

    List<String> getFullNameAsList();

    String getFullName(String separator);

    String getFullName();

    /**
     * Null for a top-level taxon, including the two placeholders.
     */
    Systematic getParent();
}
