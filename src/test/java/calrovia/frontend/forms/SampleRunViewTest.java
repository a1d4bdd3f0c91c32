/*
 * Tests that view a run made with UPGMA_AVG at 97.0 through the run panel. They use the tree view,
 * its Expand and Max Hits buttons, the Graph view with its zoom and context menu, every chart in
 * the chart selector, and the FASTA and CSV exports. The showRun method runs before each test and
 * leaves the panel showing its tree. Exports are queued on the event thread and answered through
 * the file chooser, and the written file is then read back line by line.
 */
package calrovia.frontend.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrovia.backend.Clusterers;
import calrovia.backend.evaluation.SystematicsNode;
import calrovia.data.stringize.ToStringMode;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import edu.uci.ics.jung.graph.Tree;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import org.jfree.chart.ChartPanel;
import org.junit.Before;
import org.junit.Test;

/**
 * Views a run made through the run set-up: its tree, charts and exports.
 */
public class SampleRunViewTest extends SampleRunTestSupport {

    /**
     * This is set by showRun before each test and shared by every helper.
     */
    private SampleRunPanel panel;

    @Before
    public void showRun() throws Exception {
        start(createRun(), Clusterers.UPGMA_AVG, 97.0, true);
        panel = context.getBean(SampleRunPanel.class);
        // The wait includes the tree because the panel can show before its tree view exists.
        waitFor(() -> panel.isShowing() && systematicsTree() != null);
    }

    /** The tree of the run panel's tree view. */
    private JTree systematicsTree() {
        // Returns null once the Graph view has replaced the tree.
        return find(panel, JTree.class, null);
    }

    private static SystematicsNode rootOf(JTree tree) {
        return (SystematicsNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject();
    }

    private List<String> export(Runnable export) throws Exception {
        // nanoTime gives each export a fresh name, so file::exists cannot be satisfied by an
        // earlier export.
        File file = new File(folder.getRoot(), "export" + System.nanoTime());
        // invokeLater keeps the test thread free to answer the chooser the export opens.
        SwingUtilities.invokeLater(export);
        choose(file);
        waitFor(file::exists);
        // The file may exist before it is fully written, so a short pause comes before it is read.
        Thread.sleep(200);
        return Files.readAllLines(file.toPath());
    }

    /** The node of the tree view whose short view starts with the text. */
    private SystematicsNode node(String text) {
        JTree tree = systematicsTree();
        for (int row = 0; row < tree.getRowCount(); row++) {
            // getRowCount is read again on each pass, so rows that appear from an expansion are
            // expanded in turn until the whole tree is open.
            tree.expandRow(row);
        }
        for (int row = 0; row < tree.getRowCount(); row++) {
            SystematicsNode node = (SystematicsNode) ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
            // The first node in row order whose ASCII short view starts with the text is chosen.
            if (String.valueOf(node.getShortView(ToStringMode.ASCII)).startsWith(text)) {
                return node;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void runPanelBuildsTreeGraphAndEveryChart() throws Exception {
        SystematicsNode root = rootOf(systematicsTree());
        // The count of five sequences includes b2, even though the clusters list only b1 and b3
        // from the Bacillus reads.
        assertEquals(3, root.getNumberOfAllClusters());
        assertEquals(5, root.getNumberOfAllSequences());

        int rows = systematicsTree().getRowCount();
        click(find(panel, AbstractButton.class, "Expand"));
        assertTrue(systematicsTree().getRowCount() > rows);
        click(find(panel, AbstractButton.class, "Max Hits"));
        // Max Hits replaces the tree's root with a different systematics tree.
        assertEquals("SYSTEMATICS TREE OF MAXIMUM HITS", rootOf(systematicsTree()).getShortView(ToStringMode.ASCII));
        click(find(panel, AbstractButton.class, "Graph"));
        // The Graph view takes the tree's place, so the JTree must be gone and the viewer present.
        waitFor(() -> systematicsTree() == null && find(panel, VisualizationViewer.class, null) != null);
        zoomsInQuickSuccessionEndOnTheRoot(find(panel, VisualizationViewer.class, null));

        JComboBox<?> charts = find(panel, JComboBox.class, null);
        // Every chart in the selector must produce a ChartPanel that is a new instance, not the
        // one shown before.
        for (int i = 0; i < charts.getItemCount(); i++) {
            final int index = i;
            ChartPanel before = find(panel, ChartPanel.class, null);
            SwingUtilities.invokeAndWait(() -> charts.setSelectedIndex(index));
            waitFor(() -> find(panel, ChartPanel.class, null) != null && find(panel, ChartPanel.class, null) != before);
        }
    }

    /** Each resize of the graph zooms to the root; the last zoom centres it. */
    private static void zoomsInQuickSuccessionEndOnTheRoot(VisualizationViewer<?, ?> vv) throws Exception {
        Container graph = vv.getParent();
        SwingUtilities.invokeAndWait(() -> {
            // Three shrinks of 20 px each run in one event-thread task, so the resizes arrive in
            // quick succession.
            for (int i = 1; i <= 3; i++) {
                graph.setSize(graph.getWidth() - 20, graph.getHeight());
            }
        });
        // A distance under 2 px from the viewer's centre counts as centred.
        waitFor(() -> rootInView(vv).distance(vv.getCenter()) < 2);
    }

    /** Where the graph's root is drawn in the viewer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Point2D rootInView(VisualizationViewer vv) {
        // The root's position in the layout is mapped through the render context's transformers
        // into view coordinates.
        return vv.getRenderContext().getMultiLayerTransformer()
                .transform((Point2D) vv.getGraphLayout().transform(((Tree) vv.getGraphLayout().getGraph()).getRoot()));
    }

    @Test
    public void subtreeExportsWriteItsSequences() throws Exception {
        SystematicsNode bacillus = node("Bacillus");
        // All three Bacillus reads are exported, b2 included.
        List<String> all = export(() -> exportOrFail(() -> panel.exportAllToFasta(bacillus)));
        assertEquals(3, all.stream().filter(line -> line.startsWith(">")).count());

        List<String> uniques = export(() -> exportOrFail(() -> panel.exportUniquesToFasta(bacillus)));
        // b1 carries two unique tags, and b3 is the only other unique.
        assertTrue(uniques.toString(), uniques.contains(">b1 length=300 unique-tags=2"));
        assertEquals(2, uniques.stream().filter(line -> line.startsWith(">")).count());

        List<String> representatives = export(() -> exportOrFail(() -> panel.exportRepsToFasta(bacillus)));
        // Only the first line is checked, which is the representative's header with the cluster's
        // counts.
        assertEquals(">b1 length=300 unique-tags-in-cluster=2 sequences-in-cluster=3", representatives.get(0));
    }

    /** The Graph view's context menu on the root exports the whole run. */
    @Test
    public void graphMenuExportsTheRightClickedRootsSubtree() throws Exception {
        click(find(panel, AbstractButton.class, "Graph"));
        waitFor(() -> find(panel, VisualizationViewer.class, null) != null);
        VisualizationViewer<?, ?> vv = find(panel, VisualizationViewer.class, null);
        SwingUtilities.invokeAndWait(() -> {
            Point2D root = rootInView(vv);
            // A single right click with the popup flag set is dispatched at the root's on-screen
            // point.
            vv.dispatchEvent(new MouseEvent(vv, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    (int) root.getX(), (int) root.getY(), 1, true, MouseEvent.BUTTON3));
        });
        String text = "<html>Export <b>all</b> sequences from subtree to FASTA-file</html>";
        // The popup menu can live in its own window, so every window is searched for the item.
        JMenuItem item = Arrays.stream(Window.getWindows()).map(window -> find(window, JMenuItem.class, text)).filter(Objects::nonNull).findFirst().get();
        List<String> all = export(item::doClick);
        // Five headers, one per sequence in the run, show that the root's subtree is the whole
        // run.
        assertEquals(5, all.stream().filter(line -> line.startsWith(">")).count());
    }

    @Test
    public void csvListsTheShownNodesWithTheirCounts() throws Exception {
        // The return value is unused; the call expands every row, so the CSV also lists the
        // Bacillus lineage.
        node("Bacillus");
        List<String> csv = export(() -> exportOrFail(() -> panel.exportAllToCSV(systematicsTree())));
        assertTrue(csv.get(0), csv.get(0).endsWith("Clusters;Unique Tags;Sequences"));
        // The root's line has empty rank columns and gives 3 clusters, 4 unique tags and 5
        // sequences.
        assertTrue(csv.toString(), csv.contains("SYSTEMATICS TREE OF BEST FITS;;;;;;;;;3;4;5"));
        assertTrue(csv.toString(), csv.stream().anyMatch(line -> line.matches("SYSTEMATICS TREE OF BEST FITS;Bacteria;Firmicutes;Bacilli;Bacillales;Bacillaceae;Bacillus;;;1;2;3")));
    }

    /**
     * Unlike Runnable, this interface lets the panel's export methods throw checked exceptions.
     */
    interface Export {
        void run() throws Exception;
    }

    /**
     * Checked exceptions are wrapped in IllegalStateException so the call fits the Runnable that
     * export queues.
     */
    private static void exportOrFail(Export export) {
        try {
            export.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
