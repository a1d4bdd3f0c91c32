/*
 * Callback contract for systematics-tree export actions: CSV export receives the Swing tree, the
 * FASTA variants receive the root SystematicsNode, and each may throw BackendException.
 */
package calrovia.frontend.systematicstree;

import calrovia.backend.BackendException;
import calrovia.backend.evaluation.SystematicsNode;

import javax.swing.JTree;

public interface SystematicsTreeEventListener {

    void exportAllToCSV(JTree tree) throws BackendException;

    void exportAllToFasta(SystematicsNode root) throws BackendException;

    void exportUniquesToFasta(SystematicsNode root) throws BackendException;

    void exportRepsToFasta(SystematicsNode root) throws BackendException;

    void exportRepAllToFasta(SystematicsNode root) throws BackendException;
}
