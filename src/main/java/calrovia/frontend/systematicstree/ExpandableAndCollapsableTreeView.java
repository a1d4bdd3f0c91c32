/*
 * Contract for a tree display that can be embedded as a panel, exposes its JTree, expands or
 * collapses one level or everything, and notifies registered SystematicsTreeEventListener objects.
 */
package calrovia.frontend.systematicstree;

import javax.swing.JPanel;
import javax.swing.JTree;

public interface ExpandableAndCollapsableTreeView {
    public JPanel getPanel();

    public JTree getJTree();

    public void collapseAll();

    public void collapseOneLevel();

    public void expandAll();

    public void expandOneLevel();

    public void addSystematicsTreeEventListener(SystematicsTreeEventListener listener);

    public void removeSystematicsTreeEventListener(SystematicsTreeEventListener listener);
}
