package calrovia.backend.persistence;

import calrovia.data.MutablePrimer;
import calrovia.data.Primer;

import java.util.List;

/**
 * DatabaseConnectionTesterImpl calls getPrimers as its connectivity probe, so a failure there
 * reports the database as unreachable.
 */
public interface PrimerDao {

    /**
     * Retrieve all stored primers.
     *
     * @return a list with all stored primers
     */
    List<? extends MutablePrimer> getPrimers();

    /**
     * Insert a new primer into the database.
     *
     * @param primer the inserted primer, must be a new primer
     */
    void insertPrimer(MutablePrimer primer);

    /**
     * Edit an existing primer in the database. The primer corresponds to another primer, if the primerId is the same.
     *
     * @param primer the primer to update
     */
    void editPrimer(Primer primer);

    /**
     * Remove the given primer from the database.
     *
     * @param primer the primer to delete
     */
    void deletePrimer(Primer primer);
}
