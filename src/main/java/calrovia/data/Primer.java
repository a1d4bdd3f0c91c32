package calrovia.data;

import calrovia.backend.Viewable;

import java.io.Serializable;

/**
 * Abstraction of a primer. Primer is used to describe the experiment, it is not
 * tied to the data (DNA sequences).
 *
 */
public interface Primer extends Viewable, Serializable {
    /**
     * Id a PrimerImpl starts with before one is set.
     */
    public static final int VOID_ID = -1;

    int getPrimerId();

    String getName();

    String getPattern();

    /**
     * With front true the match must begin the sequence; otherwise it must end it.
     */
    public boolean matches(String sequence, boolean front);

    public String cutOffMatchFrom(String sequence, boolean front);
    
}
