/*
 * Builds Swing chart panels and frames for the sequence-length histogram, rank abundance, sample
 * saturation and threshold comparison views. Each builder asks ChartData for a list of 2D arrays,
 * passes it to HistogramPanelBuilder or GraphPanelBuilder, and, for three of the views, hands the
 * same list object to a CsvExportListener attached to the chart's popup menu. The frame variants
 * put a panel into an undisplayed JFrame through wrap. A double click on the sequence histogram
 * frame starts a MIDI thread and a repaint thread, which rebuilds the chart through
 * buildPanelEasterEgg using the static hueOffset.
 */
package calrovia.frontend.chart;

import calrovia.backend.BackendException;
import calrovia.backend.MassAligner;
import calrovia.backend.evaluation.ChartData;
import calrovia.backend.evaluation.SampleSaturationType;
import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.MutableSampleRun;
import calrovia.frontend.forms.Main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartPanel;

/**
 * Methods for creating and displaying several types of chart/histogram panels.
 */
public final class PanelBuilder {

	/**
	 * Selects which ChartToCSVExporter method actionPerformed calls; each of the three constants
	 * has its own case in that switch.
	 */
	static enum ChartType {
		SEQUENCE_HISTOGRAMM,
		RANK_ABANDUNCE,
		SAMPLE_SATURATION
	}

    /**
     * Action listener for exporting evaluation data as CSV-File.
     */
    static class CsvExportListener implements ActionListener {
        /**
         * Used as the parent component for the file chooser and every dialog, so they open over
         * the chart.
         */
        private ChartPanel panel;
        /**
         * The ChartData result the chart was built from, kept by reference so the CSV holds the
         * plotted values.
         */
        private List<double[][]> args;
		private final ChartType type;
        /**
         * Only read in the RANK_ABANDUNCE case; the three-argument constructor sets it to false.
         */
        private boolean log;

		CsvExportListener(ChartPanel panel, List<double[][]> args, ChartType type) {
            this.panel = panel;
            this.args = args;
            this.type = type;
            this.log = false;
        }

        CsvExportListener(ChartPanel panel, List<double[][]> args, ChartType type, boolean log) {
            this.panel = panel;
            this.args = args;
            this.type = type;
            this.log = log;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The chooser opens in the JVM's working directory.
            String path = System.getProperty("user.dir");
            JFileChooser chooser = new JFileChooser(path);
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileHidingEnabled(true);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setFileFilter(new FileNameExtensionFilter("CSV-File (*.csv)", "csv"));
            int choice = chooser.showSaveDialog(panel);
            // Read before the choice is checked but used only when the user approved.
            File selected = chooser.getSelectedFile();
            if (choice == JFileChooser.APPROVE_OPTION) {
                if (selected == null) {
                    return;
                } else {
                    // The suffix check is case-sensitive, so "counts" becomes "counts.csv" and
                    // "data.CSV" becomes "data.CSV.csv".
                    if (!selected.getName().endsWith(".csv")) {
                        selected = new File(selected.getAbsolutePath() + ".csv");
                    }
                    // Existence is tested after the suffix is added, so the overwrite prompt
                    // concerns the file that will actually be written.
                    if (selected.exists()) {
                        // Any answer other than Yes, including closing the dialog, cancels the
                        // export.
                        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(panel, "File " + selected.getName() + " exists. Overwrite?", "CalroVia", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
                            return;
                    }
                }
                try {
                    switch (type) {
                        case SEQUENCE_HISTOGRAMM:
                            ChartToCSVExporter.exportSequenceHistogram(this.args, selected);
                            break;
                        case SAMPLE_SATURATION:
                            ChartToCSVExporter.exportSampleSaturation(this.args, selected);
                            break;
                        case RANK_ABANDUNCE:
                            ChartToCSVExporter.exportRankAbundance(this.args, this.log, selected);
                            break;
                    }
                } catch (BackendException ex) {
                    // Only BackendException is caught here; the user gets a generic message
                    // without the cause.
                    JOptionPane.showMessageDialog(this.panel, "Export failed!", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Builds and returns a Panel containing a Chart that shows the "Sequence-Histogram".
     */
    public static JPanel buildPanelSequenceHistogram(List<InputSequence> list, boolean colored) {
        // Computed once and shared by the chart builder and the export listener.
        List<double[][]> args = ChartData.computeSequenceHistogram(list);
        HistogramPanelBuilder hbuilder = new HistogramPanelBuilder(args, "Sequence Length", "Number of Sequences", "seqHist");
        ChartPanel panel = hbuilder.getPanel(colored);
        panel.getChart().setTitle("Histogram of Lengths");
        JMenuItem menuItem = new JMenuItem("Export as CSV-File");
        CsvExportListener listener = new CsvExportListener(panel, args, ChartType.SEQUENCE_HISTOGRAMM);
        menuItem.addActionListener(listener);
        // The separator and item are appended after ChartPanel's built-in popup entries.
        panel.getPopupMenu().addSeparator();
        panel.getPopupMenu().add(menuItem);
        return panel;
    }

    /**
     * Builds and returns a Panel containing a Chart that shows the "Sample Saturation".
     */
    public static ChartPanel buildPanelSampleSaturation(List<? extends Cluster> clusterList, SampleSaturationType type, boolean colored) {
    	List<double[][]> dots;

    	// The type chooses the data source: BLAST hits of the type's hit kind, or plain cluster
    	// membership.
    	if (type.isUseBlastHits()) {
    		dots = ChartData.computeSampleSaturationFromBlastHits(clusterList, type.getBlastHitType());
    	} else {
    		dots = ChartData.computeSampleSaturationFromClusters(clusterList);
    	}

        // The title embeds the type's toString value.
        GraphPanelBuilder hbuilder = new GraphPanelBuilder(dots, "Sample Saturation (" + type + ")", "Number of Sequences", "Number of Taxa/OTUs", "seqGraph");
        ChartPanel panel = hbuilder.getPanel(colored);
        JMenuItem menuItem = new JMenuItem("Export as CSV-File");
        CsvExportListener listener = new CsvExportListener(panel, dots, ChartType.SAMPLE_SATURATION);
        menuItem.addActionListener(listener);
        panel.getPopupMenu().addSeparator();
        panel.getPopupMenu().add(menuItem);
        return panel;
    }

    /**
     * Builds and returns a Panel containing a Chart that shows the "Rank Abundance".
     */
    public static ChartPanel buildPanelRankAbundance(List<? extends Cluster> list, boolean log, boolean colored) {
        List<double[][]> args = ChartData.computeRankAbundance(list, log);
        // The suffix is added to both the y-axis label and the chart title.
        String logged = log ? " (logarithmic)" : "";
        HistogramPanelBuilder hbuilder = new HistogramPanelBuilder(args, "Clusters", "Cluster Size" + logged, "rangHist");
        ChartPanel panel = hbuilder.getPanel(colored);
        panel.getChart().setTitle("Rank Abundance" + logged);
        JMenuItem menuItem = new JMenuItem("Export as CSV-File");
        // The log flag is passed along so the export uses the same scale as the plotted bars.
        CsvExportListener listener = new CsvExportListener(panel, args, ChartType.RANK_ABANDUNCE, log);
        menuItem.addActionListener(listener);
        panel.getPopupMenu().addSeparator();
        panel.getPopupMenu().add(menuItem);
        return panel;
    }

    /**
     * Throws BackendException from computeThresholdAssumption; this panel gets no CSV export item.
     */
    public static ChartPanel buildPanelThresholdAssumption(MassAligner aligner, MutableSampleRun sampleRun, boolean colored) throws BackendException {
        List<double[][]> args = ChartData.computeThresholdAssumption(aligner, sampleRun);
        GraphPanelBuilder hbuilder = new GraphPanelBuilder(args, "Comparison of ClusterSettings", "Threshold", "Number of Clusters", "Avg|Max|Min");
        return hbuilder.getPanel(colored);
    }

    public static JFrame buildFrameThresholdAssumption(MassAligner aligner, MutableSampleRun sampleRun, boolean colored) throws BackendException {
        return wrap(buildPanelThresholdAssumption(aligner, sampleRun, colored));
    }

    /**
     * Builds a frame containing a Chart that shows the "Rank Abundance".
     */
    public static JFrame buildFrameRankAbundance(List<? extends Cluster> list, boolean log, boolean colored) {
        return wrap(buildPanelRankAbundance(list, log, colored));
    }

    /**
     * Builds a frame containing a Chart that shows the "Sequence-Histogram".
     */
    public static JFrame buildFrameSequenceHistogram(final List<InputSequence> list, boolean colored) {
        // Built first and final so the anonymous listener below can reach it.
        final JPanel panel = buildPanelSequenceHistogram(list, colored);
        // Easteregg
        panel.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Every click with a count of two or more starts a fresh pair of threads.
                if (e.getClickCount() >= 2) {
                    // wrap adds the panel through JFrame.add, so its parent is the frame's content
                    // pane, and the painter swaps that pane's children.
                    final JPanel p = (JPanel) panel.getParent();
                    Thread sound = new Thread() {
                        private Sequencer sequencer;

                        @Override
                        public void run() {
                            try {
                                // A failure while loading or starting playback is only printed to
                                // standard error; the thread then still goes on to wait.
                                sequencer = MidiSystem.getSequencer();
                                // Get the "not Tetris" music file
                                InputStream s = Main.class.getResourceAsStream("/calrovia/frontend/chartbuilder/not_tetris.mid");
                                sequencer.setSequence(MidiSystem.getSequence(s));
                                sequencer.open();
                                sequencer.start();
                            } catch (Exception ex) {
                                System.err.println(ex.getMessage());
                            }
                            try {
                                synchronized (this) {
                                    // Parks the thread on its own monitor; an interrupt ends the
                                    // wait silently and run returns.
                                    wait();
                                }
                            } catch (InterruptedException ex) {
                            }
                        }

                        @Override
                        public void finalize() throws Throwable {
                            // Stops and closes the sequencer when the thread object is finalized.
                            sequencer.stop();
                            sequencer.close();
                            super.finalize();
                        }
                    };
                    // As a daemon, the playback thread does not keep the JVM alive after the last
                    // non-daemon thread ends.
                    sound.setDaemon(true);
                    sound.setPriority(Thread.MAX_PRIORITY);
                    sound.start();
                    Thread painter = new Thread() {
                        @Override
                        public void run() {
                            // Until the chart window is disposed, the event thread rebuilds the
                            // chart with a new hue every 600 ms.
                            while (p.isDisplayable()) {
                                // The panel swap is posted to the event dispatch thread, which is
                                // where Swing components are changed.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        p.removeAll();
                                        // Each rebuild calls buildPanelEasterEgg again, which
                                        // bumps hueOffset, so every pass gets the next hue.
                                        p.add(buildPanelEasterEgg(list));
                                        p.revalidate();
                                    }
                                });
                                try {
                                    // An interrupt is ignored; the loop simply checks
                                    // isDisplayable again.
                                    Thread.sleep(600);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                    };
                    // Daemon and lowest priority, so this loop never holds the JVM open.
                    painter.setDaemon(true);
                    painter.setPriority(Thread.MIN_PRIORITY);
                    painter.start();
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
        });
        return wrap(panel);
    }

    /**
     * Builds a frame containing a Chart that shows the "Sample Saturation".
     */
    public static JFrame buildFrameSampleSaturation(List<? extends Cluster> list, SampleSaturationType type, boolean colored) {
        return wrap(buildPanelSampleSaturation(list, type, colored));
    }

    /**
     * The frame is packed but not shown; callers must make it visible.
     */
    private static JFrame wrap(JPanel panel) {
        JFrame frame = new JFrame("CalroVia");
        // Disposing on close makes the content pane non-displayable, which ends the painter loop
        // above.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.add(panel, BorderLayout.CENTER);
        // pack sizes the frame to the chart panel's preferred size.
        frame.pack();
        return frame;
    }
    /**
     * Static, so it is shared across all frames and calls and grows by one per rebuild, e.g. three
     * rebuilds in total give 3.
     */
    private static int hueOffset = 0;

    /**
     * Increments the shared hue offset before computing data, so the first call renders with
     * offset 1.
     */
    public static JPanel buildPanelEasterEgg(List<InputSequence> list) {
        hueOffset += 1;
        List<double[][]> args = ChartData.computeEasterEggHistogram(list);
        // The panel ID "seqHist" is the one used by the regular sequence histogram.
        return new EEggPanelBuilder(args, "Sequence Length", "Number of Sequences", "seqHist").getPanel(hueOffset);
    }
}
