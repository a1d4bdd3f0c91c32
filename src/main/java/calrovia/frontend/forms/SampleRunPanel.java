/*
 * Displays one stored sample run in two tabs: a systematics tree view and a chart. setSampleRun
 * stores the run and calls showTree and showChart; the toolbar toggles and the chart combo call
 * them again, so each view is rebuilt from the same sampleRun field. Charts are built on a worker
 * thread and swapped in on the event thread. As the tree view's event listener, the panel receives
 * export requests: a CSV of the rows the tree shows, or FASTA files of unique tags, cluster
 * representatives or all their reads, each written to a file the user picks.
 */
package calrovia.frontend.forms;

import calrovia.backend.BackendException;
import calrovia.backend.MassAligner;
import calrovia.backend.MassAligners;
import calrovia.backend.SequenceExporter;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.backend.evaluation.SampleSaturationType;
import calrovia.backend.evaluation.SystematicsNode;
import calrovia.backend.evaluation.SystematicsTree;
import calrovia.backend.io.ListReader;
import calrovia.backend.io.SequenceProperty;
import calrovia.backend.persistence.InputSequenceDao;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.SettingsManager;
import calrovia.data.BlastHit;
import calrovia.data.InputSequence;
import calrovia.data.MutableSampleRun;
import calrovia.data.SampleRun;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.Icons;
import calrovia.frontend.StatusDisplay;
import calrovia.frontend.TextUtil;
import calrovia.frontend.chart.PanelBuilder;
import calrovia.frontend.systematicstree.ExpandableAndCollapsableTreeView;
import calrovia.frontend.systematicstree.SystematicsTreeEventListener;
import calrovia.frontend.systematicstree.SystematicsTreeViewBuilder;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

/**
 * Shows a sample run: its systematics tree, as a tree or a graph, of best fits
 * or maximum hits, and its charts. Exports the tree and its sequences.
 */
class SampleRunPanel extends ContentPanel implements SystematicsTreeEventListener {

	private final Logger logger = Logger.getLogger(getClass());

	private StatusDisplay statusDisplay;
	/**
	 * showTree takes graphBuilder when Graph is pressed and this builder otherwise.
	 */
	private SystematicsTreeViewBuilder treeBuilder;
	private SystematicsTreeViewBuilder graphBuilder;
	private InputSequenceDao inputSequenceDao;
	private SequenceExporter fastaExporter;
	private SettingsManager settingsManager;

	/**
	 * Set by setSampleRun and read by showTree and showChart; showChart copies it before its
	 * thread starts.
	 */
	private SampleRun sampleRun;
	/**
	 * The view last shown; Expand and Collapse act on it.
	 */
	private ExpandableAndCollapsableTreeView view;

	private final JToggleButton toggleMaxHit = new JToggleButton("Max Hits", Icons.ICON_CRITTER);
	private final JToggleButton toggleGraph = new JToggleButton("Graph", Icons.ICON_ANIMATION);
	private final JPanel panelTree = new JPanel(new BorderLayout());
	private final JPanel panelChart = new JPanel(new BorderLayout());
	/**
	 * Holds two String entries and the SampleSaturationType values, hence Object items.
	 */
	private final JComboBox<Object> comboChart = new JComboBox<Object>();
	private final JToggleButton toggleLog = new JToggleButton("Logarithmic", Icons.ICON_CHARTSCALE);

	/**
	 * Compared by identity in showChart, which works because the combo holds these very instances.
	 */
	private static final String RANK_ABUNDANCE = "Rank Abundance";
	private static final String THRESHOLD_ASSUMPTION = "Threshold Assumption";

	SampleRunPanel() {
		super(Icons.ICON_SAMPLERUN, "");
		initComponents();
	}

	@Required
	public void setStatusDisplay(StatusDisplay statusDisplay) {
		this.statusDisplay = statusDisplay;
	}

	@Required
	public void setTreeBuilder(SystematicsTreeViewBuilder treeBuilder) {
		this.treeBuilder = treeBuilder;
	}

	@Required
	public void setGraphBuilder(SystematicsTreeViewBuilder graphBuilder) {
		this.graphBuilder = graphBuilder;
	}

	@Required
	public void setInputSequenceDao(InputSequenceDao inputSequenceDao) {
		this.inputSequenceDao = inputSequenceDao;
	}

	@Required
	public void setFastaExporter(SequenceExporter fastaExporter) {
		this.fastaExporter = fastaExporter;
	}

	@Required
	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	private void initComponents() {
		JToolBar treeBar = new JToolBar();
		treeBar.setFloatable(false);
		JButton buttonExpand = new JButton("Expand", Icons.ICON_EXPAND);
		JButton buttonCollapse = new JButton("Collapse", Icons.ICON_COLLAPSE);
		toggleMaxHit.setToolTipText("Show the maximum hits instead of the best fits");
		toggleMaxHit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showTree();
			}
		});
		toggleGraph.setToolTipText("Show the tree as a graph");
		toggleGraph.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showTree();
			}
		});
		buttonExpand.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				view.expandOneLevel();
			}
		});
		buttonCollapse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				view.collapseOneLevel();
			}
		});
		treeBar.add(toggleMaxHit);
		treeBar.add(toggleGraph);
		treeBar.add(buttonExpand);
		treeBar.add(buttonCollapse);
		JPanel panelTreeTab = new JPanel(new BorderLayout());
		panelTreeTab.add(treeBar, BorderLayout.NORTH);
		panelTreeTab.add(panelTree, BorderLayout.CENTER);

		JToolBar chartBar = new JToolBar();
		chartBar.setFloatable(false);
		comboChart.addItem(RANK_ABUNDANCE);
		// Saturation types sit between the two named charts; showChart treats any item that is
		// neither string as a SampleSaturationType.
		for (SampleSaturationType type : SampleSaturationType.values()) {
			comboChart.addItem(type);
		}
		comboChart.addItem(THRESHOLD_ASSUMPTION);
		comboChart.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showChart();
			}
		});
		toggleLog.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showChart();
			}
		});
		chartBar.add(comboChart);
		chartBar.add(toggleLog);
		JPanel panelChartTab = new JPanel(new BorderLayout());
		panelChartTab.add(chartBar, BorderLayout.NORTH);
		panelChartTab.add(panelChart, BorderLayout.CENTER);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Systematics Tree", Icons.ICON_TREE, panelTreeTab);
		tabs.addTab("Charts", Icons.ICON_CHARTSCALE, panelChartTab);
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Shows the run: its systematics tree and the chart chosen.
	 */
	public void setSampleRun(SampleRun sampleRun) {
		this.sampleRun = sampleRun;
		setHeader(TextUtil.wrapInHtmlTags(sampleRun.getShortView(ToStringMode.HTML)));
		// Both views are rebuilt for the new run; the current toggle and combo choices are kept.
		showTree();
		showChart();
	}

	private void showTree() {
		BlastHit.Type type = toggleMaxHit.isSelected() ? BlastHit.Type.MAX_HIT : BlastHit.Type.BEST_FIT;
		// Replaces the field so Expand and Collapse act on the view now shown.
		view = (toggleGraph.isSelected() ? graphBuilder : treeBuilder).getSystematicsTreeViewFor(sampleRun, type);
		// the builders keep their views, so this listener is registered once a view
		view.removeSystematicsTreeEventListener(this);
		view.addSystematicsTreeEventListener(this);
		// The old view's panel is removed before the new one is added; revalidate and repaint make
		// the change appear.
		panelTree.removeAll();
		panelTree.add(view.getPanel(), BorderLayout.CENTER);
		panelTree.revalidate();
		panelTree.repaint();
	}

	/**
	 * Builds the chart off the event thread: the threshold assumption aligns the run's
	 * sequences again.
	 */
	private void showChart() {
		// Choice, scale and run are copied on the event thread before the worker starts, so a
		// later click or a new run does not change what this thread builds.
		final Object chart = comboChart.getSelectedItem();
		final boolean log = toggleLog.isSelected();
		final SampleRun run = sampleRun;
		// The log scale applies only to rank abundance, so the toggle is disabled for the other
		// charts.
		toggleLog.setEnabled(chart == RANK_ABUNDANCE);
		statusDisplay.setWorking(true);
		new Thread() {

			@Override
			public void run() {
				try {
					final JPanel panel;
					if (chart == RANK_ABUNDANCE) {
						panel = PanelBuilder.buildPanelRankAbundance(run.getClusters(), log, true);
					} else if (chart == THRESHOLD_ASSUMPTION) {
						// The threshold assumption chart needs an aligner over the run's filtered
						// sequences with the run's own score, built as runPipeline builds it when
						// there is no similarity file.
						MassAligner aligner = MassAligners.COMMUTING_ALIGNER.createAligner(Transformators.HOPPS_LIST_GENERATOR
								.createTransformator(run.getFilter().getAlphabet(), new ListReader(run.getSample().getSequences(),
										run.getFilter())), run.getAlignmentScore());
						// Requires the run to be a MutableSampleRun; any other SampleRun fails
						// with ClassCastException, which is caught and reported below.
						panel = PanelBuilder.buildPanelThresholdAssumption(aligner, (MutableSampleRun) run, true);
					} else {
						// Only the saturation types are left, so the cast holds for every other
						// item.
						panel = PanelBuilder.buildPanelSampleSaturation(run.getClusters(), (SampleSaturationType) chart, true);
					}
					// The built panel is installed on the event thread; the previous chart stays
					// visible until then.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							panelChart.removeAll();
							panelChart.add(panel, BorderLayout.CENTER);
							panelChart.revalidate();
							panelChart.repaint();
						}
					});
				} catch (Exception ex) {
					// A failed chart leaves the previous one in place.
					statusDisplay.reportError("Could not build the chart.", ex);
				} finally {
					statusDisplay.setWorking(false);
				}
			}
		}.start();
	}

	/**
	 * @return the file the user picks to write to, or null
	 */
	private File chooseFile(String title) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		// A cancelled or closed dialog gives null, which callers treat as nothing to write.
		return chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * Writes the rows the tree shows, each with its numbers of clusters, unique tags and
	 * sequences. In table layout every level of a row's path has a column of its own;
	 * otherwise a row's name stands in the column of its depth.
	 */
	@Override
	public void exportAllToCSV(JTree tree) throws BackendException {
		File file = chooseFile("Export the tree to CSV");
		if (file == null) {
			return;
		}
		// Table layout is used unless the setting is explicitly false, so a missing (null) setting
		// counts as true.
		boolean tableLayout = !Boolean.FALSE.equals(settingsManager.getActiveSettings().getBoolean(Key.CSV_EXPORT_USE_TABLE_LAYOUT));
		// Depth is the longest path among the rows currently shown and sets the number of level
		// columns; rows inside collapsed nodes are neither counted nor written.
		int depth = 0;
		for (int row = 0; row < tree.getRowCount(); row++) {
			depth = Math.max(depth, tree.getPathForRow(row).getPathCount());
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
			StringBuilder header = new StringBuilder();
			for (int level = 1; level <= depth; level++) {
				// Each level header ends with ';' so the count columns follow directly.
				header.append("Level ").append(level).append(';');
			}
			out.println(header + "Clusters;Unique Tags;Sequences");
			for (int row = 0; row < tree.getRowCount(); row++) {
				TreePath path = tree.getPathForRow(row);
				StringBuilder line = new StringBuilder();
				for (int level = 0; level < depth; level++) {
					// With depth 3, a row root/A/B writes "root;A;B;" in table layout and ";;B;"
					// otherwise, and a row root/A writes "root;A;;" or ";A;;".
					boolean shown = level < path.getPathCount() && (tableLayout || level == path.getPathCount() - 1);
					// Semicolons inside names become commas so they cannot split a cell.
					line.append(shown ? nodeAt(path, level).getShortView(ToStringMode.ASCII).replace(';', ',') : "").append(';');
				}
				// The counts come from the row's own node, the last one on its path.
				SystematicsNode node = nodeAt(path, path.getPathCount() - 1);
				out.println(line.toString() + node.getNumberOfAllClusters() + ';' + node.getNumberOfUniqueTags() + ';'
						+ node.getNumberOfAllSequences());
			}
		} catch (IOException ex) {
			// The writer is closed by try-with-resources before the failure is rethrown with the
			// file's path.
			throw new BackendException("Could not write " + file.getAbsolutePath(), ex);
		}
		logger.info("<exportAllToCSV>\texported to " + file);
	}

	/**
	 * Assumes every path component is a DefaultMutableTreeNode holding a SystematicsNode; any
	 * other node fails with ClassCastException.
	 */
	private static SystematicsNode nodeAt(TreePath path, int level) {
		return (SystematicsNode) ((DefaultMutableTreeNode) path.getPathComponent(level)).getUserObject();
	}

	/**
	 * Properties requested for the header lines of unique-tag exports.
	 */
	private static final Set<SequenceProperty> SEQUENCE_PROPERTIES = EnumSet.of(SequenceProperty.LENGTH, SequenceProperty.NUM_OF_SEQUENCES);
	/**
	 * Properties requested for representative exports, adding the counts of uniques and of
	 * sequences in each cluster.
	 */
	private static final Set<SequenceProperty> REPRESENTATIVE_PROPERTIES = EnumSet.of(SequenceProperty.LENGTH,
			SequenceProperty.REPS_NUM_OF_UNIQUES_IN_CLUSTER, SequenceProperty.REPS_NUM_OF_SEQUENCES_IN_CLUSTER);

	/**
	 * Every read of the unique tags of the subtree.
	 */
	@Override
	public void exportAllToFasta(SystematicsNode root) throws BackendException {
		// The empty map goes to SystematicsTree together with the wanted properties, and the same
		// map reaches the exporter; only LENGTH is requested here.
		Map<InputSequence, EnumMap<SequenceProperty, String>> properties = new HashMap<InputSequence, EnumMap<SequenceProperty, String>>();
		exportAll(SystematicsTree.getUniqueSequencesFromSubtree(root, properties, EnumSet.of(SequenceProperty.LENGTH)), properties);
	}

	@Override
	public void exportUniquesToFasta(SystematicsNode root) throws BackendException {
		Map<InputSequence, EnumMap<SequenceProperty, String>> properties = new HashMap<InputSequence, EnumMap<SequenceProperty, String>>();
		// Uniques are written themselves, with length and number of sequences.
		export(SystematicsTree.getUniqueSequencesFromSubtree(root, properties, SEQUENCE_PROPERTIES), properties);
	}

	@Override
	public void exportRepsToFasta(SystematicsNode root) throws BackendException {
		Map<InputSequence, EnumMap<SequenceProperty, String>> properties = new HashMap<InputSequence, EnumMap<SequenceProperty, String>>();
		// Representatives are written themselves, one per cluster, with their cluster counts.
		export(SystematicsTree.getClusterRepresentativesFromSubtree(root, properties, REPRESENTATIVE_PROPERTIES), properties);
	}

	/**
	 * Every read of the cluster representatives of the subtree.
	 */
	@Override
	public void exportRepAllToFasta(SystematicsNode root) throws BackendException {
		Map<InputSequence, EnumMap<SequenceProperty, String>> properties = new HashMap<InputSequence, EnumMap<SequenceProperty, String>>();
		exportAll(SystematicsTree.getClusterRepresentativesFromSubtree(root, properties, EnumSet.of(SequenceProperty.LENGTH)), properties);
	}

	/**
	 * Expands the given sequences into all their reads through the DAO; the properties map stays
	 * the one collected for the given sequences.
	 */
	private void exportAll(List<InputSequence> uniques, Map<InputSequence, EnumMap<SequenceProperty, String>> properties) throws BackendException {
		export(inputSequenceDao.getAllSequenceForUniques(uniques), properties);
	}

	private void export(List<? extends InputSequence> sequences, Map<InputSequence, EnumMap<SequenceProperty, String>> properties) throws BackendException {
		// The dialog title shows how many sequences will be written; cancelling writes nothing.
		File file = chooseFile("Export " + sequences.size() + " sequences to FASTA");
		if (file != null) {
			fastaExporter.exportToFile(sequences, file, properties);
		}
	}
}
