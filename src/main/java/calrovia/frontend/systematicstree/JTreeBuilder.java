/*
 * Builds the JTree view of a sample run's systematics tree for one hit type and caches one view
 * per run and type. The model tree from SystematicsTree is copied into DefaultMutableTreeNode
 * wrappers holding each SystematicsNode as user object. The view gets a renderer with type icons
 * and HTML tooltips, a right-click menu whose export items call the view's listeners with the last
 * right-clicked node, and a double-click handler that opens the node in its own frame. The cache
 * is a WeakHashMap, so an entry can go once its SampleRun is no longer strongly held elsewhere.
 */
package calrovia.frontend.systematicstree;

import calrovia.backend.evaluation.SystematicsNode;
import calrovia.backend.evaluation.SystematicsTree;
import calrovia.data.BlastHit;
import calrovia.data.SampleRun;
import calrovia.data.Systematic;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.Icons;
import calrovia.frontend.PermanentTooltipMouseHandler;
import calrovia.frontend.TextUtil;
import calrovia.frontend.forms.ViewDisplayFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Builds, caches and displays a JTree with the
 * Systematics of an assignment.
 */
public class JTreeBuilder implements SystematicsTreeViewBuilder {

	/**
	 * The renderer falls back to the default Swing icons for a type missing here.
	 */
	static final Map<SystematicsNode.Type, Icon> ICONS = new EnumMap<>(SystematicsNode.Type.class);

	static {
		ICONS.put(SystematicsNode.Type.TAXON, Icons.ICON_CRITTER);
		ICONS.put(SystematicsNode.Type.CLUSTER, Icons.ICON_CLUSTER);
		ICONS.put(SystematicsNode.Type.REPRESENTATIVE, Icons.ICON_IDSEQUENCE);
		ICONS.put(SystematicsNode.Type.SEQUENCE, Icons.ICON_SEQUENCE);
	}

	/**
	 * Keyed weakly by sample run, with an EnumMap per run holding at most one view per hit type.
	 */
	private final WeakHashMap<SampleRun, Map<BlastHit.Type,JTreeSystematicsTreeView>> cache
			= new WeakHashMap<>();

	@Override
	public ExpandableAndCollapsableTreeView getSystematicsTreeViewFor(
			SampleRun sampleRun, BlastHit.Type type) {
		// Creating the per-run map first means the get below never returns null for the run.
		if (!cache.containsKey(sampleRun)) {
			cache.put(sampleRun, new EnumMap<BlastHit.Type,JTreeSystematicsTreeView>(BlastHit.Type.class));
		}

		JTreeSystematicsTreeView cached = cache.get(sampleRun)
				.get(type);
		if (cached != null) {
			return cached;
		}

		// On a miss the whole model tree is copied once; later calls for the same run and type get
		// the same view, so its expansion and selection persist.
		SystematicsTree systematicsTree = SystematicsTree.getSystematicsTreeFor(
						sampleRun, type);
		SystematicsNode systematicsRoot = systematicsTree.getRoot();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				systematicsRoot);
		insertNodesBreadthFirst(systematicsRoot, root);
		final JTree jTree = new JTree(root);
		jTree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		jTree.setRootVisible(true);
		jTree.setCellRenderer(new SystematicsJTreeCellRenderer());
		jTree.setDragEnabled(true);
		// JTree opens a visible non-leaf root itself, so row 1 is the root's first child, which
		// this also opens.
		jTree.expandRow(1);
		jTree.setLargeModel(true);
		// Registration is what makes the renderer's per-cell tooltip texts appear.
		ToolTipManager.sharedInstance().registerComponent(jTree);

		final JPanel panel = new JPanel(new BorderLayout());
		JScrollPane scroll = new JScrollPane(jTree);
		panel.add(scroll, BorderLayout.CENTER);
		panel.revalidate();
		JTreeSystematicsTreeView result = new JTreeSystematicsTreeView(jTree, panel);

		jTree.addMouseListener(new NodeContextMenu(result));
		jTree.addMouseListener(new PermanentTooltipMouseHandler());
		jTree.addMouseListener(new ViewInSeparateFrameListener());
		// A toggle click count of 0 stops double-clicks from opening or closing nodes, leaving
		// double-click to ViewInSeparateFrameListener.
		jTree.setToggleClickCount(0);

		cache.get(sampleRun).put(type, result);
		return result;

	}

	/**
	 * Both queues get the same add and pop calls, so a node and its wrapper are always taken
	 * together. add() appends at the end and pop() takes from the front, so nodes are handled
	 * breadth-first. Children are added in the SortedSet's order.
	 */
	private static void insertNodesBreadthFirst(SystematicsNode systematicsNode,
																						 DefaultMutableTreeNode treeNode) {
		// An explicit queue rather than recursion keeps deep trees from growing the call stack.
		Deque<SystematicsNode> nodesQueue = new ArrayDeque<>();
		Deque<DefaultMutableTreeNode> wrapperQueue = new ArrayDeque<>();
		nodesQueue.add(systematicsNode);
		wrapperQueue.add(treeNode);
		while (!nodesQueue.isEmpty()) {
			SystematicsNode node = nodesQueue.pop();
			DefaultMutableTreeNode wrapper = wrapperQueue.pop();
			SortedSet<SystematicsNode> children = node.getChildren();
			for (SystematicsNode child : children) {
				DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(
						child);
				wrapper.add(newTreeNode);
				nodesQueue.add(child);
				wrapperQueue.add(newTreeNode);
			}
		}
	}

	/**
	 * mouseClicked records the node under the pointer and shows the menu for its type;
	 * actionPerformed later runs the chosen export on every listener of target with that node.
	 * Taxa and clusters get one menu, representatives and sequences the other, and the FASTA items
	 * of both share listener calls.
	 */
	private final class NodeContextMenu implements ActionListener, MouseListener {
		private final JTreeSystematicsTreeView target;
		/**
		 * Stays set after the menu closes; every FASTA export item acts on it.
		 */
		private SystematicsNode selectedSystematicsNode = null;

		private final JPopupMenu innerNodeContextMenu;
		private final JPopupMenu sequenceContextMenu;
		private final JMenuItem itemInnerExportAll;
		private final JMenuItem itemInnerExportUniques;
		private final JMenuItem itemExportReps;
		private final JMenuItem itemSeqExportAll;
		private final JMenuItem itemSeqExportUnique;
		private final JMenuItem itemInnerExportCSV;
		private final JMenuItem itemSeqExportCSV;

		public NodeContextMenu(JTreeSystematicsTreeView target) {
			this.target = target;
			innerNodeContextMenu = new JPopupMenu();
			sequenceContextMenu = new JPopupMenu();
			itemInnerExportAll = new JMenuItem(
					"<html>Export <b>all</b> sequences from subtree to FASTA-file</html>");
			itemInnerExportUniques = new JMenuItem(
					"<html>Export <b>unique tags</b> from subtree to FASTA-file</html>");
			itemSeqExportAll = new JMenuItem(
					"<html>Export <b>all</b> sequences of this unique tag to FASTA-file</html>");
			itemSeqExportUnique = new JMenuItem(
					"<html>Export this <b>unique tag</b> to FASTA-file</html>");
			itemExportReps = new JMenuItem(
					"<html>Export cluster <b>representatives</b> from subtree to FASTA-file</hmtl>");
			itemInnerExportCSV = new JMenuItem("<html>Export current <b>view of tree</b> to CSV-file</html>");
			itemSeqExportCSV = new JMenuItem("<html>Export current <b>view of tree</b> to CSV-file</html>");

			itemInnerExportAll.addActionListener(this);
			itemInnerExportUniques.addActionListener(this);
			itemSeqExportAll.addActionListener(this);
			itemSeqExportUnique.addActionListener(this);
			itemExportReps.addActionListener(this);
			itemInnerExportCSV.addActionListener(this);
			itemSeqExportCSV.addActionListener(this);

			innerNodeContextMenu.add(itemInnerExportAll);
			innerNodeContextMenu.add(itemInnerExportUniques);
			innerNodeContextMenu.add(itemExportReps);
			innerNodeContextMenu.add(new JPopupMenu.Separator());
			innerNodeContextMenu.add(itemInnerExportCSV);

			sequenceContextMenu.add(itemSeqExportAll);
			sequenceContextMenu.add(itemSeqExportUnique);
			sequenceContextMenu.add(new JPopupMenu.Separator());
			sequenceContextMenu.add(itemSeqExportCSV);

		}

		@Override
		public void mousePressed(MouseEvent e) {

		}

		@Override
		public void mouseReleased(MouseEvent e) {

		}

		@Override
		public void mouseEntered(MouseEvent e) {

		}

		@Override
		public void mouseExited(MouseEvent e) {

		}

		/**
		 * Each listener is tried on its own: a failure shows an error dialog and prints the trace,
		 * then the next listener still runs. With no listeners nothing happens. CSV items pass the
		 * whole JTree, not the node.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			for (SystematicsTreeEventListener l : target.getListeners()) {
				try {
					Object source = e.getSource();
					if (source == itemInnerExportAll || source == itemSeqExportAll) {
						l.exportAllToFasta(selectedSystematicsNode);
					} else if(source == itemInnerExportUniques || source == itemSeqExportUnique) {
						l.exportUniquesToFasta(selectedSystematicsNode);
					} else if(source == itemExportReps) {
						l.exportRepsToFasta(selectedSystematicsNode);
					} else if(source == itemInnerExportCSV || source == itemSeqExportCSV) {
						l.exportAllToCSV(target.getJTree());
					} else {
						throw new AssertionError();
					}
				} catch(Exception ex) {
					JOptionPane.showMessageDialog(target.getPanel(),
							"Export failed!", "Error", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			if (event.getButton() == MouseEvent.BUTTON3) {
				Object source = event.getSource();
				if (!(source instanceof JTree)) {
					return;
				}
				JTree tree = (JTree) source;
				int row = tree.getRowForLocation(event.getX(), event.getY());
				TreePath path = tree.getPathForRow(row);
				// Selecting before the checks means a click on empty space, where path is null,
				// clears the selection.
				tree.setSelectionPath(path);

				if (row == -1 || path == null) {
					return;
				}

				if (!(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
					return;
				}
				Object userObject = ((DefaultMutableTreeNode) path
						.getLastPathComponent()).getUserObject();
				// The assert runs only with assertions enabled; otherwise another user object
				// fails at the cast.
				assert userObject instanceof SystematicsNode;
				SystematicsNode node = (SystematicsNode) userObject;
				selectedSystematicsNode = node;

				switch (node.getType()) {
					case TAXON:
					case CLUSTER:
						innerNodeContextMenu.show(event.getComponent(),
								event.getX(), event.getY());
						break;
					case REPRESENTATIVE:
					case SEQUENCE:
						sequenceContextMenu.show(event.getComponent(),
								event.getX(), event.getY());
						break;
					// Other types get no menu.
					default:
						break;
				}

			}
		}
	}

	/**
	 * On a second or later click with any button, selects the row under the pointer and opens a
	 * frame for its node; clicks off any row only clear the selection.
	 */
	private static final class ViewInSeparateFrameListener implements MouseListener {
		@Override
		public void mouseClicked(MouseEvent event) {
			if (event.getClickCount() >= 2) {
				Object source = event.getSource();
				if( !(source instanceof JTree)) {
					return;
				}
				JTree tree = (JTree) source;
				int row = tree.getRowForLocation(event.getX(), event.getY());
				TreePath path = tree.getPathForRow(row);
				tree.setSelectionPath(path);

				if (row == -1 || path == null) {
					return;
				}

				if (!(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
					return;
				}
				Object userObject = ((DefaultMutableTreeNode) path
						.getLastPathComponent()).getUserObject();
				assert userObject instanceof SystematicsNode;
				SystematicsNode node = (SystematicsNode) userObject;
				ViewDisplayFrame.showFor(node);
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {

		}

		@Override
		public void mouseReleased(MouseEvent e) {

		}

		@Override
		public void mouseEntered(MouseEvent e) {

		}

		@Override
		public void mouseExited(MouseEvent e) {

		}
	}

	/**
	 * One renderer instance paints every cell, so each call resets the three icons and the
	 * tooltip; otherwise the previous cell's values would carry over. Values that are not
	 * DefaultMutableTreeNode get null.
	 */
	private class SystematicsJTreeCellRenderer extends DefaultTreeCellRenderer {

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			if(!(value instanceof DefaultMutableTreeNode)){
				return null;
			}
			Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
			assert userObject instanceof SystematicsNode;
			SystematicsNode node = (SystematicsNode) userObject;
			String tooltip = TextUtil.wrapInHtmlTags(
					TextUtil.tooltipify(node.getView(ToStringMode.HTML) +
					"<p/><p/><small>" +
					"<em>Double-click to show info in new window.<br/>" +
					"You can also drag me to a text editor!</em></small>"
					)
			);

			String label = TextUtil.wrapInHtmlTags(node.getShortView(ToStringMode.HTML));

			Icon icon = ICONS.get(node.getType());
			// The two Systematic constants are compared by identity; such taxa get their own icon.
			if(node.getType() == SystematicsNode.Type.TAXON && (node.getSystematic() == Systematic.UNSPECIFIED ||
					node.getSystematic() == Systematic.NOT_IDENTIFIED)) {
				icon = Icons.ICON_UNSPECIFIED;
			}
			// The same icon is used open, closed and as leaf, so it doesn't change with expansion;
			// a type with no icon gets the defaults.
			super.setOpenIcon(icon == null ? super.getDefaultOpenIcon() : icon);
			super.setClosedIcon(icon == null ? super.getDefaultClosedIcon() : icon);
			super.setLeafIcon(icon == null ? super.getDefaultLeafIcon() : icon);

			// The HTML label string is passed in place of the node, so the cell text comes from it
			// rather than from the node's toString.
			final Component res = super.getTreeCellRendererComponent(tree, label, selected, expanded,
					leaf, row, hasFocus);
			if(res instanceof JComponent) {
				((JComponent) res).setToolTipText(tooltip);
			}
			return res;
		}
	}

}
