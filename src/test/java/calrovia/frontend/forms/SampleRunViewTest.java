package calrovia.frontend.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrovia.backend.Clusterers;
import calrovia.backend.evaluation.SampleSaturationType;
import calrovia.backend.evaluation.SystematicsNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.chart.ChartPanel;
import org.junit.Before;
import org.junit.Test;

/**
 * Views a run made through the run set-up: its tree, charts and exports.
 */
public class SampleRunViewTest extends SampleRunTestSupport {

    private SampleRunPanel panel;

    @Before
    public void showRun() throws Exception {
        start(createRun(), Clusterers.UPGMA_AVG, 97.0, true);
        panel = context.getBean(SampleRunPanel.class);
        waitFor(() -> main.getShownPanel() == panel && panel.getView() != null);
    }

    private List<String> export(Runnable export) throws Exception {
        File file = new File(folder.getRoot(), "export" + System.nanoTime());
        SwingUtilities.invokeLater(export);
        choose(file);
        waitFor(file::exists);
        Thread.sleep(200);
        return Files.readAllLines(file.toPath());
    }

    /** The node of the tree view whose short view starts with the text. */
    private SystematicsNode node(String text) {
        JTree tree = panel.getView().getJTree();
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        for (int row = 0; row < tree.getRowCount(); row++) {
            SystematicsNode node = (SystematicsNode) ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
            if (String.valueOf(node.getShortView(calrovia.data.stringize.ToStringMode.ASCII)).startsWith(text)) {
                return node;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void runPanelBuildsTreeGraphAndEveryChart() throws Exception {
        SystematicsNode root = (SystematicsNode) ((DefaultMutableTreeNode) panel.getView().getJTree().getModel().getRoot()).getUserObject();
        assertEquals(3, root.getNumberOfAllClusters());
        assertEquals(5, root.getNumberOfAllSequences());

        click(find(panel, AbstractButton.class, "Graph"));
        waitFor(() -> panel.getView().getJTree() == null && panel.getView().getPanel().isShowing());
        click(find(panel, AbstractButton.class, "Max Hits"));
        click(find(panel, AbstractButton.class, "Expand"));

        JComboBox<?> charts = find(panel, JComboBox.class, null);
        for (int i = 0; i < charts.getItemCount(); i++) {
            final int index = i;
            SwingUtilities.invokeAndWait(() -> panel.getChartPanel().removeAll());
            SwingUtilities.invokeAndWait(() -> charts.setSelectedIndex(index));
            waitFor(() -> find(panel.getChartPanel(), ChartPanel.class, null) != null);
        }
        assertEquals(SampleSaturationType.values().length + 2, charts.getItemCount());
    }

    @Test
    public void subtreeExportsWriteItsSequences() throws Exception {
        SystematicsNode bacillus = node("Bacillus");
        List<String> all = export(() -> exportOrFail(() -> panel.exportAllToFasta(bacillus)));
        assertEquals(3, all.stream().filter(line -> line.startsWith(">")).count());

        List<String> uniques = export(() -> exportOrFail(() -> panel.exportUniquesToFasta(bacillus)));
        assertTrue(uniques.toString(), uniques.contains(">b1 length=300 unique-tags=2"));
        assertEquals(2, uniques.stream().filter(line -> line.startsWith(">")).count());

        List<String> representatives = export(() -> exportOrFail(() -> panel.exportRepsToFasta(bacillus)));
        assertEquals(">b1 length=300 unique-tags-in-cluster=2 sequences-in-cluster=3", representatives.get(0));
    }

    @Test
    public void csvListsTheShownNodesWithTheirCounts() throws Exception {
        node("Bacillus");
        List<String> csv = export(() -> exportOrFail(() -> panel.exportAllToCSV(panel.getView().getJTree())));
        assertTrue(csv.get(0), csv.get(0).endsWith("Clusters;Unique Tags;Sequences"));
        assertTrue(csv.toString(), csv.contains("SYSTEMATICS TREE OF BEST FITS;;;;;;;;;3;4;5"));
        assertTrue(csv.toString(), csv.stream().anyMatch(line -> line.matches("SYSTEMATICS TREE OF BEST FITS;Bacteria;Firmicutes;Bacilli;Bacillales;Bacillaceae;Bacillus;;;1;2;3")));
    }

    interface Export {
        void run() throws Exception;
    }

    private static void exportOrFail(Export export) {
        try {
            export.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
