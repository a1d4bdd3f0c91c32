/*
 * Wraps a Swing JTree and its panel, and works the tree through row indices and TreePaths.
 * Whole-tree and one-level expand and collapse operations are offered. A registry of
 * systematics-tree event listeners is kept alongside the tree.
 */
package calrovia.frontend.systematicstree;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class JTreeSystematicsTreeView implements ExpandableAndCollapsableTreeView {
    /**
     * A copy-on-write list lets listeners be added or removed while another thread iterates it,
     * without a ConcurrentModificationException.
     */
    private final List<SystematicsTreeEventListener> listeners = new CopyOnWriteArrayList<SystematicsTreeEventListener>();
    private final JTree jTree;
    private final JPanel panel;

    public JTreeSystematicsTreeView(JTree jTree, JPanel panel) {
        this.jTree = jTree;
        this.panel = panel;
    }

    @Override
    public JTree getJTree() {
        return this.jTree;
    }

    @Override
    public JPanel getPanel() {
        return this.panel;
    }

    @Override
    public void collapseAll() {
        //Never collapse root entry
        for (int i = jTree.getRowCount() - 1; i >= 1; i--) {
            // Walking from the last row upward means collapsing row i only hides rows below it,
            // which were already visited, so the indices still to visit stay valid.
            jTree.collapseRow(i);
        }
    }

    @Override
    public void collapseOneLevel() {
        // A child row always follows its parent, so any path with a visible child gets removed
        // again, leaving only visible rows without visible children; for rows root, A, A/x the set
        // ends as {A/x}.
        Set<TreePath> leaves = new HashSet<TreePath>(jTree.getRowCount());
        for (int i = 0; i < jTree.getRowCount(); i++) {
            TreePath path = jTree.getPathForRow(i);
            leaves.add(path);
            leaves.remove(path.getParentPath());
        }
        // The capacity is only an initial size hint; the set grows as needed.
        Set<TreePath> parentsOfLeaves = new HashSet<TreePath>(jTree.getRowCount() / 10);
        for (TreePath leaf : leaves) {
            parentsOfLeaves.add(leaf.getParentPath());
        }
        for (TreePath parentOfLeaf : parentsOfLeaves) {
            jTree.collapsePath(parentOfLeaf);
        }
    }

    @Override
    public void expandAll() {
        int nRows;
        // Expanding reveals child rows, so passes repeat until a pass adds no rows; going
        // backwards keeps unvisited indices fixed because new rows appear below.
        do {
            nRows = jTree.getRowCount();
            for (int i = nRows - 1; i >= 0; i--)
                jTree.expandRow(i);
        } while (nRows < jTree.getRowCount());
    }

    @Override
    public void expandOneLevel() {
        // One pass over the currently visible rows opens them but not the children they reveal,
        // which gives exactly one more level.
        for (int i = jTree.getRowCount() - 1; i >= 0; i--) {
            jTree.expandRow(i);
        }
    }

    @Override
    public void addSystematicsTreeEventListener(SystematicsTreeEventListener l) {
        this.listeners.add(l);
    }

    @Override
    public void removeSystematicsTreeEventListener(SystematicsTreeEventListener l) {
        this.listeners.remove(l);
    }

    public List<SystematicsTreeEventListener> getListeners() {
        // Callers get a read-only view that still reflects later additions and removals.
        return Collections.unmodifiableList(this.listeners);
    }
}
