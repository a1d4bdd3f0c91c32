/*
 * Shows the statistics and a length histogram for one sample, next to a form that sets up the
 * sequence filter for a new run. setSample starts setGuiToDefaults, which works out the sample's
 * alphabet and loads the primer list on a background thread. It then resets every widget on the
 * event thread and can call refreshStatistics. refreshStatistics turns the current widget values
 * into a filter, filters the sequences, and fills the statistics label and the chart. In
 * similarity-file mode, the filter stored in a checked file is copied into the widgets instead.
 * Create Run passes either that file or a filter built from the widgets to the active selector.
 * Background threads post their widget changes back through SwingUtilities.invokeLater.
 */
package calrovia.frontend.forms;

import calrovia.backend.BackendException;
import calrovia.backend.SequenceFilter;
import calrovia.backend.Util;
import calrovia.backend.Viewable;
import calrovia.backend.io.DefaultSequenceFilter;
import calrovia.backend.io.SimilarityFile;
import calrovia.backend.io.SimilarityFileHeader;
import calrovia.backend.persistence.PrimerDao;
import calrovia.data.AlphabetImpl;
import calrovia.data.InputSequence;
import calrovia.data.MutablePrimer;
import calrovia.data.MutableSample;
import calrovia.data.Primer;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.ActiveSampleAndSampleRunSelector;
import calrovia.frontend.HelpLabel;
import calrovia.frontend.Icons;
import calrovia.frontend.StatusDisplay;
import calrovia.frontend.TextUtil;
import calrovia.frontend.chart.PanelBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.StringUtils;

/** Panel containing the statistics of a sample and a box for setting up a new run. */
class SamplePanel extends ContentPanel implements InitializingBean {

	/**
	 * Source of the primer list that fills both primer combo boxes. setGuiToDefaults reads it each
	 * time the form is reset.
	 */
	private PrimerDao primerDao;

	/** Sample that is displayed. */
	private MutableSample sample;

	/** For showing success and errors. */
	private StatusDisplay statusDisplay;

	/** Shows sample and its runs. */
	private ActiveSampleAndSampleRunSelector activeSelector;

	/** Last loaded similarity file. */
	private File loadedSimFile;

	/** Panel shown while processing. */
	private ProcessingPanel processingPanel;

	/** Console logger. */
	private final Logger logger = Logger.getLogger(getClass());

	/** Opens a printable version of the chart. */
	private JButton buttonChartPrint;

	/** Reacts if the user wants a refresh. */
	private JButton buttonChartRefresh;

	/**
	 * Starts a new run, from either the loaded similarity file or a filter built from the widgets.
	 */
	private JButton buttonCreate;

	private JButton buttonOpenFile;

	/**
	 * Resets the form to manual-filter defaults and recomputes the statistics.
	 */
	private JButton buttonReset;

	/**
	 * When ticked, the spinner's value becomes the filter's barcode length; when not ticked, the
	 * filter gets no barcode length.
	 */
	private JCheckBox checkBarcode;

	/**
	 * Maps to the filter's remove-primer-sites option. The primer listener enables it only while
	 * at least one primer is chosen.
	 */
	private JCheckBox checkDelete;

	/**
	 * Switches the form between similarity-file mode and manual filter mode. In file mode the
	 * manual fields are disabled and the settings come from the file's header.
	 */
	private JCheckBox checkFile;

	/**
	 * Maps to the filter's try-reversed option. Like checkDelete, it is enabled only while at
	 * least one primer is chosen.
	 */
	private JCheckBox checkReverse;

	/**
	 * Entry 0 is an HTML "none" string and the other entries are Primer objects. Code tells them
	 * apart with instanceof Primer.
	 */
	private JComboBox comboAPrimer;

	private JComboBox comboBPrimer;

	/**
	 * Groups the before and after barcode radios. radioBarcodeBefore.isSelected() is the only
	 * value read from this choice.
	 */
	private ButtonGroup groupBarcodePosition;

	/**
	 * Groups discard and truncate. The choice decides whether the maximum length becomes a maximum
	 * length or a truncation length in the filter.
	 */
	private ButtonGroup groupLength;

	private ButtonGroup groupPrimer;

	private JLabel labelAPrimer;

	private JLabel labelBPrimer;

	private JLabel labelBarcode;

	private JLabel labelBarcodePosition1;

	private JLabel labelBarcodePosition2;

	private JLabel labelHelpAPrimer;

	private JLabel labelHelpBPrimer;

	private JLabel labelHelpBarcode;

	private JLabel labelHelpDelete;

	private JLabel labelHelpFile;

	private JLabel labelHelpLength;

	private JLabel labelHelpMatch;

	private JLabel labelHelpReverse;

	private JLabel labelHelpSymbols;

	private JLabel labelMaxLength;

	private JLabel labelMinLength;

	/**
	 * Shows the computed statistics as HTML, or a processing icon and text while they are being
	 * worked out.
	 */
	private JLabel labelStats;

	private JLabel labelSymbols;

	private JPanel panelBarcode;

	/**
	 * Its enabled property is bound, read-only, to the enabled state of the position label and
	 * radios inside it. Enabling or disabling this panel therefore enables or disables all of them
	 * together.
	 */
	private JPanel panelBarcodePosition;

	private JPanel panelButtons;

	/**
	 * Holds one child at a time in a one-by-one grid: either processingPanel or the latest
	 * histogram.
	 */
	private JPanel panelChart;

	private JPanel panelChartButtons;

	private JPanel panelSetup;

	private JPanel panelStats;

	private JPanel panelText;

	private JRadioButton radioAnd;

	private JRadioButton radioBarcodeAfter;

	private JRadioButton radioBarcodeBefore;

	private JRadioButton radioLengthDiscard;

	private JRadioButton radioLengthTruncate;

	private JRadioButton radioOr;

	/**
	 * Barcode length in bases. Its model sets a minimum of 1 and has no maximum.
	 */
	private JSpinner spinnerBarcodeLength;

	private JTextField textFile;

	/**
	 * Maximum length. Its verifier also compares it with the minimum length. Releasing a key here
	 * enables the discard and truncate radios only while it holds text.
	 */
	private JTextField textMaxLength;

	private JTextField textMinLength;

	/**
	 * Space-separated list of single allowed symbols. It is filled with the sample's own alphabet
	 * on reset, or with the file filter's alphabet in file mode.
	 */
	private JTextField textSymbols;

	/**
	 * Holds the bindings that tie panelBarcodePosition's enabled state to its children. They start
	 * working only once bind() is called at the end of initComponents.
	 */
	private BindingGroup bindingGroup;

	/**
	 * Constructs the panel.
	 */
	public SamplePanel() {
		// The header starts empty and is filled by setSample. initComponents builds every widget
		// here, so afterPropertiesSet can attach renderers and listeners to the combos later.
		super(Icons.ICON_SAMPLE, "");
		initComponents();
	}

	@Required
	public void setPrimerDao(final PrimerDao primerDao) {
		// Must be set before setSample, because setGuiToDefaults calls it on its background
		// thread.
		this.primerDao = primerDao;
	}

	/**
	 * Sets the sample that should be displayed. If you use this components, you must call this method.
	 */
	public void setSample(final MutableSample sample) {
		// The sample must be non-null, because its short view is read right away for the header.
		this.sample = sample;
		setHeader(TextUtil.wrapInHtmlTags(sample.getShortView(ToStringMode.HTML)));
		// Resets to manual-filter mode and asks for a refresh. The background work uses primerDao,
		// statusDisplay and processingPanel, so those must be injected before this call.
		setGuiToDefaults(false, true);
	}

	/**
	 * Sets the component to display success and errors. If you use this component, you must call this method.
	 */
	@Required
	public void setStatusDisplay(final StatusDisplay statusDisplay) {
		// Receives primer-loading failures and similarity-file errors from this panel.
		this.statusDisplay = statusDisplay;
	}

	@Required
	public void setActiveSelector(final ActiveSampleAndSampleRunSelector activeSelector) {
		// Target of Create Run. It receives the sample together with either a similarity file or a
		// filter.
		this.activeSelector = activeSelector;
	}

	@Required
	public void setProcessingPanel(final ProcessingPanel processingPanel) {
		// Placed in panelChart while statistics are being computed, and replaced by the histogram
		// when they are done.
		this.processingPanel = processingPanel;
	}

	/**
	 * Returns the sample that is displayed.
	 */
	public MutableSample getSample() {
		// refreshStatistics reads the sequences to filter through this getter.
		return sample;
	}

	/**
	 * Runs after injection. It gives both combos one shared renderer and one shared listener that
	 * enables the primer-related options.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// make combo box render primers as view
		// truncated if too long
		final DefaultListCellRenderer renderer = new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(final JList list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				// Entries that are not Viewable pass through unchanged. For the "none" entry that
				// is already an HTML string.
				Object label = value;
				if (value != null && (value instanceof Viewable)) {
					final String view = ((Viewable) value).getShortView(ToStringMode.HTML);
					// Views longer than 15 characters are cut to 13 characters plus "..." before
					// the HTML wrapping. A 20-character view becomes 16 characters.
					label = TextUtil.wrapInHtmlTags(view.length() > 15 ? view.substring(0, 13) + "..." : view);
				}
				// Every entry is expected to be a String by now, either the HTML-wrapped primer
				// view or the "none" string.
				assert label instanceof String;
				// The enabled state of the A combo decides the styling for both combos, because
				// they share this renderer.
				final String view = comboAPrimer.isEnabled() ? (String) label : TextUtil
						.disabledText((String) label);
				final JLabel res = (JLabel) super.getListCellRendererComponent(list, view,
						index, isSelected, cellHasFocus);
				// Added to every tooltip so the user knows where to add primers.
				final String hint = "<p/><p/><small>You can add you own primers in <br/>the Primer Management Section</small>";
				// Primers get their full view as a tooltip. The truncated label alone may hide
				// part of it.
				if (value != null && value instanceof Primer) {
					final Primer p = (Primer) value;
					res.setToolTipText(TextUtil.wrapInHtmlTags(TextUtil.tooltipify(p.getView(ToStringMode.HTML) + hint)));
				}
				// none
				else if (value != null && value instanceof String) {
					res.setToolTipText(TextUtil.wrapInHtmlTags("Do <b>not</b> use a Primer"
							+ hint));
				}
				return res;
			}

		};
		comboAPrimer.setRenderer(renderer);
		comboBPrimer.setRenderer(renderer);

		final ActionListener primerListener = new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// won't work for sim files
				if (checkFile.isSelected()) {
					return;
				}
				// Counts how many of the two combos hold a real Primer rather than the "none"
				// string.
				int count = 0;
				if (comboAPrimer.getSelectedItem() instanceof Primer) {
					count++;
				}
				if (comboBPrimer.getSelectedItem() instanceof Primer) {
					count++;
				}

				// Copied to a final local so the runnable below can capture it.
				final int count0 = count;
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Example: A holds a primer and B is "none", so count0 is 1. AND/OR stay
						// disabled, while delete and reverse become enabled. With two primers all
						// four are enabled.
						radioAnd.setEnabled(count0 >= 2);
						radioOr.setEnabled(count0 >= 2);
						checkDelete.setEnabled(count0 >= 1);
						checkReverse.setEnabled(count0 >= 1);

						// The barcode position is measured against the start primer. It is offered
						// only while barcoding is on and an A primer is chosen.
						if (checkBarcode.isSelected()) {
							panelBarcodePosition.setEnabled(comboAPrimer.getSelectedItem() instanceof Primer);
						}
					}

				});
			}

		};

		comboAPrimer.addActionListener(primerListener);
		comboBPrimer.addActionListener(primerListener);

	}

	/**
	 * usingSimFile picks which group of widgets is enabled, and refresh decides whether statistics
	 * are recomputed at the end. The alphabet scan and the primer loading run on a new thread, and
	 * the widget reset is posted to the event thread.
	 */
	private void setGuiToDefaults(final boolean usingSimFile, final boolean refresh) {
		new Thread() {

			@Override
			public void run() {
				// compute alphabet (distinct symbols)
				final List<InputSequence> sequences = sample.getSequences();
				// A TreeSet keeps each symbol once and in natural char order, so the default
				// alphabet text comes out sorted.
				final SortedSet<Character> chars = new TreeSet<>();
				// The alphabet comes from the characters of all sequences. They need at least one
				// character, or the trailing-space removal below gets a negative length.
				for (final InputSequence sequence : sequences) {
					for (final char aChar : sequence.getString().toCharArray()) {
						chars.add(aChar);
					}
				}
				// Two characters per symbol, one for the symbol and one for the separating space.
				final StringBuilder alphBuilder = new StringBuilder(chars.size() * 2);
				for (final Character aChar : chars) {
					alphBuilder.append(aChar).append(' ');
				}
				// length off-by-one to remove the superfluous trailing space
				alphBuilder.setLength(alphBuilder.length() - 1);
				// For the sequences "GATTACA" and "CAT", the set is {A, C, G, T}, the builder
				// holds "A C G T " and the result is "A C G T".
				final String alph = alphBuilder.toString();

				// load primers
				List<? extends MutablePrimer> primers = null;
				// If loading fails, the error is reported and primers stays null, which leaves
				// primersExist false so the combos are disabled.
				try {
					primers = primerDao.getPrimers();
					final List<Object> entries = new ArrayList<Object>(primers.size() + 1);
					// Index 0 is this "none" entry, and the reset below selects index 0 in both
					// combos.
					entries.add("<html><em>none</em></html>");
					entries.addAll(primers);
					comboAPrimer.setModel(new DefaultComboBoxModel<>(entries.toArray()));
					comboBPrimer.setModel(new DefaultComboBoxModel<>(entries.toArray()));
				} catch (Exception ex) {
					statusDisplay.reportError("Error while loading primer list.", ex);
				}
				// Without any primers the primer combos stay disabled, even in manual mode.
				final boolean primersExist = primers != null && !primers.isEmpty();

				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Forgets any loaded file, so Create Run in file mode does nothing until a
						// new file is chosen.
						loadedSimFile = null;
						checkFile.setSelected(usingSimFile);
						textFile.setText("");
						textFile.setToolTipText(textFile.getText());
						textFile.setEnabled(usingSimFile);
						buttonOpenFile.setEnabled(usingSimFile);

						labelMinLength.setEnabled(!usingSimFile);
						labelMaxLength.setEnabled(!usingSimFile);
						labelSymbols.setEnabled(!usingSimFile);

						textMinLength.setText("");
						textMinLength.setEnabled(!usingSimFile);
						textMaxLength.setText("");
						textMaxLength.setEnabled(!usingSimFile);
						// Discard and truncate become enabled again only once text is typed into
						// the maximum length field.
						radioLengthDiscard.setEnabled(false);
						radioLengthTruncate.setEnabled(false);
						textSymbols.setText(alph);
						textSymbols.setEnabled(!usingSimFile);

						// The primer widgets need both at least one primer and manual mode.
						labelAPrimer.setEnabled(primersExist && !usingSimFile);
						comboAPrimer.setSelectedIndex(0);
						comboAPrimer.setEnabled(primersExist && !usingSimFile);
						labelBPrimer.setEnabled(primersExist && !usingSimFile);
						comboBPrimer.setSelectedIndex(0);
						comboBPrimer.setEnabled(primersExist && !usingSimFile);
						radioAnd.setEnabled(false);
						radioOr.setEnabled(false);
						// The reset selects OR, although initComponents first selects AND. Both
						// radios start disabled until two primers are chosen.
						radioOr.setSelected(true);
						checkReverse.setEnabled(false);
						checkDelete.setEnabled(false);
						checkReverse.setSelected(false);
						checkDelete.setSelected(false);

						checkBarcode.setEnabled(!usingSimFile);
						labelBarcode.setEnabled(!usingSimFile);
						checkBarcode.setSelected(false);
						spinnerBarcodeLength.setEnabled(false);
						// Through the bindings, this also disables the position label and radios.
						panelBarcodePosition.setEnabled(false);
						radioBarcodeAfter.setSelected(true);

						// Checkbox toggling passes false here. The file dialog that follows
						// refreshes once the file's filter has been copied into the widgets.
						if (refresh) {
							refreshStatistics();
						}
					}

				});
			}

		}.start();
	}

	/**
	 * Reads every filter widget and builds a DefaultSequenceFilter. Empty fields become null
	 * options. If the builder throws, the error is logged and null is returned.
	 */
	private SequenceFilter createFilterFromGui() {
		// Removes every '-' and '$' character. The regex is a character class, so '-' stands for
		// itself. Each token between runs of spaces then gives its first character, so "A C G U"
		// becomes {'A','C','G','U'}.
		final String s = textSymbols.getText().replaceAll("[-$]", "");
		assert s.trim().length() > 0 && !s.contains("$") && !s.contains("-");

		// Trimming first keeps a leading space from producing an empty first token. For example, "
		// A  C " becomes "A  C", which splits into "A" and "C".
		final String[] symbols = s.trim().split(" +");

		final char[] syms = new char[symbols.length];
		for (int i = 0; i < symbols.length; i++) {
			// Only the first character of each token is kept. The symbol verifier rejects longer
			// tokens before Create Run.
			syms[i] = symbols[i].charAt(0);
		}

		Integer minLen = null;
		Integer maxLen = null;
		Integer truncLen = null;
		Integer barcodeLength = null;

		// Both values are parsed in one try block. If the minimum length fails to parse, the
		// maximum length is never read and stays null as well.
		try {
			if (StringUtils.hasText(textMinLength.getText())) {
				minLen = Integer.parseInt(textMinLength.getText());
			}
			if (StringUtils.hasText(textMaxLength.getText())) {
				maxLen = Integer.parseInt(textMaxLength.getText());
			}
		} catch (final NumberFormatException e) {
			logger.warn("<createFilterFromGui>\tError reading numbers. ", e);
		}

		// In truncate mode the maximum length becomes the truncation length. For example, a
		// maximum of "100" gives truncLen 100 and maxLen null, so long sequences are cut rather
		// than discarded.
		if (radioLengthTruncate.isSelected()) {
			truncLen = maxLen;
			maxLen = null;
		}

		Primer primerA = null;
		Primer primerB = null;
		// The "none" string is not a Primer, so it leaves primerA null.
		if (comboAPrimer.getSelectedItem() instanceof Primer) {
			primerA = (Primer) comboAPrimer.getSelectedItem();
		}
		if (comboBPrimer.getSelectedItem() instanceof Primer) {
			primerB = (Primer) comboBPrimer.getSelectedItem();
		}

		// The spinner's model holds Integer values, so the cast matches what the spinner returns.
		if (checkBarcode.isSelected()) {
			barcodeLength = (Integer) spinnerBarcodeLength.getValue();
		}
		// This value is read even when barcoding is off. It is passed to the builder in every
		// case.
		final boolean barcodeBeforePrimer = radioBarcodeBefore.isSelected();

		// Any exception from the builder or the alphabet ends up as a logged error and a null
		// result.
		try {
			final DefaultSequenceFilter result = new DefaultSequenceFilter.Builder()
					.withAlphabet(new AlphabetImpl(syms))
					.withMinimumLength(minLen).withMaximumLength(maxLen)
					.withTruncateAfterLength(truncLen).withPrimerA(primerA)
					.withPrimerB(primerB)
					.withRequireBothPrimers(radioAnd.isSelected())
					.withRemovePrimerSites(checkDelete.isSelected())
					.withBarcodeOfLength(barcodeLength)
					.withBarcodeBeforeStartPrimer(barcodeBeforePrimer)
					.withTryReversed(checkReverse.isSelected()).build();
			logger.info("<createFilterFromGui>\t" + result);
			return result;
		} catch (final Exception ex) {
			logger.error("<createFilterFromGui>\tError", ex);
			return null;
		}
	}

	/**
	 * Runs on a new thread so that filtering and chart building do not block the event thread. The
	 * busy state is posted first and the results are posted later.
	 */
	private void refreshStatistics() {
		// this call may take long
		// thus, release AWT EDT
		new Thread() {

			@Override
			public void run() {
				// Marks the panel busy before the slow work starts, so the user sees that a
				// refresh is under way.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// disable chart button until done
						buttonChartRefresh.setEnabled(false);

						// reset
						labelStats.setIcon(Icons.ICON_PROC);
						labelStats.setText("Computing statistics...");
						labelStats.repaint();

						panelChart.removeAll();
						panelChart.add(processingPanel, BorderLayout.CENTER);
						panelChart.revalidate();
					}

				});

				// update stats
				final List<InputSequence> filteredSequences = Util.applyFilterOnSequences(
						getSample().getSequences(), createFilterFromGui());
				// The statistics and the histogram come from the same filtered list, so the
				// numbers and the chart always match.
				computeAndFillStatistics(filteredSequences);

				// update chart
				computeAndFillHistogram(filteredSequences);

				// renable
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// The refresh button is also re-enabled by the runnable posted in
						// computeAndFillHistogram. Whichever runs last leaves it enabled.
						buttonChartRefresh.setEnabled(true);
					}

				});
			}

		}.start();
	}

	/**
	 * Builds a chart panel for the given sequences and wires double-click and the print button to
	 * open a printable frame of those same sequences. The chart is then posted into panelChart.
	 */
	private void computeAndFillHistogram(final List<InputSequence> sequences) {
		final JPanel histogram = PanelBuilder.buildPanelSequenceHistogram(sequences, true);

		// The histogram must be registered with the shared tooltip manager for its tooltip to
		// appear.
		ToolTipManager.sharedInstance().registerComponent(histogram);
		histogram
				.setToolTipText("<html><p>Draw a rectangle with the left<p/> mouse key to zoom in.</p><p/><p>Double-left-click for a printable<p/>version.</p><p/><p>Right-click for graph options and<p/>export-facilities.</p></html>");
		histogram.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				// Any click count of two or more opens the printable frame, so a triple click also
				// opens it.
				if (e.getClickCount() >= 2) {
					openPrintableChart(sequences);
				}
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				// do nothing
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				// do nothing
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				// do nothing
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				// do nothing
			}

		});

		// Old listeners are removed so that the print button opens only the latest filtered
		// sequences, not every earlier refresh as well.
		for (final ActionListener l : buttonChartPrint.getActionListeners()) {
			buttonChartPrint.removeActionListener(l);
		}
		buttonChartPrint.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				openPrintableChart(sequences);
			}

		});

		// Replaces processingPanel, or any earlier chart, with this histogram.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				panelChart.removeAll();
				panelChart.add(histogram);
				panelChart.revalidate();
				buttonChartRefresh.setEnabled(true);
			}

		});
	}

	/**
	 * Counts the unique sequences, the total occurrences and the length range, then posts an HTML
	 * summary to labelStats. An empty list gives "No sequences found.".
	 */
	private void computeAndFillStatistics(final List<InputSequence> sequences) {
		int countS = 0;
		int countU = 0;
		// These start at the int extremes so the first sequence sets both the minimum and the
		// maximum.
		int minL = Integer.MAX_VALUE;
		int maxL = Integer.MIN_VALUE;
		int sumL = 0;

		for (final InputSequence s : sequences) {
			countS++;
			countU += s.getCount();
			minL = Math.min(minL, s.getLength());
			maxL = Math.max(maxL, s.getLength());
			sumL += s.getLength();
		}

		String assemble = "No sequences found.";
		// The guard keeps the averages below from dividing by zero.
		if (countS > 0) {
			// Integer averages are truncated. For example, three sequences of lengths 10, 12 and
			// 15 with counts 2, 5 and 4 give avgL 37/3 = 12 and avgC 11/3 = 3.
			final int avgL = sumL / countS;
			final int avgC = countU / countS;

			assemble = "<html><p>" + "<b>" + countS + "</b> unique tags found " + "which occurr <b>"
					+ avgC + "</b> times on average</p><p/>";
			assemble += "<p>Sequences are between <b>" + minL + "</b> and <b>" + maxL
					+ "</b> bases long and <b>" + avgL + "</b> on average</p></html>";
		}

		// Copied to a final local so the runnable can capture it.
		final String shown = assemble;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				labelStats.setIcon(null);
				labelStats.setText(shown);
			}

		});
	}

	/**
	 * Opens a printable histogram frame for the given sequences.
	 */
	private void openPrintableChart(final List<InputSequence> sequences) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The frame is built and shown on the event thread, so this can be called from a
				// listener or from any thread.
				PanelBuilder.buildFrameSequenceHistogram(sequences, false).setVisible(true);
			}

		});
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		// Creates the bindings container first, because bindings are added to it throughout the
		// method and then activated at the end by bind().
		bindingGroup = new BindingGroup();

		groupPrimer = new ButtonGroup();
		groupLength = new ButtonGroup();
		groupBarcodePosition = new ButtonGroup();
		panelStats = new JPanel();
		panelText = new JPanel();
		labelStats = new JLabel();
		panelChartButtons = new JPanel();
		buttonChartRefresh = new JButton();
		buttonChartPrint = new JButton();
		panelChart = new JPanel();
		panelSetup = new JPanel();
		checkFile = new JCheckBox();
		textFile = new JTextField();
		buttonOpenFile = new JButton();
		labelHelpFile = new HelpLabel();
		labelMinLength = new JLabel();
		textMinLength = new JTextField();
		labelMaxLength = new JLabel();
		textMaxLength = new JTextField();
		labelHelpLength = new HelpLabel();
		radioLengthDiscard = new JRadioButton();
		radioLengthTruncate = new JRadioButton();
		labelSymbols = new JLabel();
		textSymbols = new JTextField();
		labelHelpSymbols = new HelpLabel();
		labelHelpAPrimer = new HelpLabel();
		comboAPrimer = new JComboBox<>();
		labelAPrimer = new JLabel();
		comboBPrimer = new JComboBox<>();
		labelBPrimer = new JLabel();
		labelHelpBPrimer = new HelpLabel();
		radioOr = new JRadioButton();
		radioAnd = new JRadioButton();
		labelHelpMatch = new HelpLabel();
		checkReverse = new JCheckBox();
		labelHelpReverse = new HelpLabel();
		labelHelpDelete = new HelpLabel();
		checkDelete = new JCheckBox();
		labelHelpBarcode = new HelpLabel();
		panelBarcode = new JPanel();
		checkBarcode = new JCheckBox();
		spinnerBarcodeLength = new JSpinner();
		labelBarcode = new JLabel();
		panelButtons = new JPanel();
		buttonCreate = new JButton();
		buttonReset = new JButton();
		panelBarcodePosition = new JPanel();
		labelBarcodePosition1 = new JLabel();
		radioBarcodeBefore = new JRadioButton();
		radioBarcodeAfter = new JRadioButton();
		labelBarcodePosition2 = new JLabel();

		// The statistics side has a label on top with the refresh and print buttons at its east
		// edge, and the chart below.
		panelStats.setBorder(null);

		panelText.setLayout(new BorderLayout());

		labelStats.setIconTextGap(10);
		panelText.add(labelStats, BorderLayout.CENTER);

		buttonChartRefresh.setIcon(Icons.ICON_REFRESH);
		buttonChartRefresh.setToolTipText("Refresh statistics and chart");
		buttonChartRefresh.setIconTextGap(0);
		buttonChartRefresh.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				buttonChartRefreshActionPerformed(evt);
			}

		});

		buttonChartPrint.setIcon(Icons.ICON_PRINTER);
		buttonChartPrint.setToolTipText("Open a printable version of the chart...");
		buttonChartPrint.setIconTextGap(0);

		// The refresh and print buttons are aligned to the trailing edge, with refresh above
		// print.
		final GroupLayout panelChartButtonsLayout = new GroupLayout(panelChartButtons);
		panelChartButtons.setLayout(panelChartButtonsLayout);
		panelChartButtonsLayout.setHorizontalGroup(panelChartButtonsLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						panelChartButtonsLayout
								.createSequentialGroup()
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(
										panelChartButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(buttonChartPrint, GroupLayout.Alignment.TRAILING)
												.addComponent(buttonChartRefresh, GroupLayout.Alignment.TRAILING))
								.addContainerGap()));
		panelChartButtonsLayout.setVerticalGroup(panelChartButtonsLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						panelChartButtonsLayout
								.createSequentialGroup()
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(buttonChartRefresh)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(buttonChartPrint).addContainerGap()));

		panelText.add(panelChartButtons, BorderLayout.EAST);

		// A one-by-one grid makes the single child, processing panel or chart, fill the whole
		// chart area.
		panelChart.setLayout(new GridLayout(1, 1));

		// Both the chart and the text panel prefer a width of 396 and may grow to 32767.
		final GroupLayout panelStatsLayout = new GroupLayout(panelStats);
		panelStats.setLayout(panelStatsLayout);
		panelStatsLayout.setHorizontalGroup(panelStatsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						panelStatsLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										panelStatsLayout
												.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(panelChart, GroupLayout.Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE, 396, 32767)
												.addComponent(panelText, GroupLayout.Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE, 396, 32767)).addContainerGap()));
		panelStatsLayout.setVerticalGroup(panelStatsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						panelStatsLayout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(panelText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(panelChart, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
								.addContainerGap()));

		// The setup form uses a GridBag layout. Row 0 holds the file widgets, rows 1 to 5 the
		// length and symbol widgets, rows 6 to 11 the primer widgets, rows 12 and 13 the barcode
		// widgets and row 15 the buttons. Help labels sit in column 3.
		panelSetup.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Sequence Filter Settings"));
		panelSetup.setPreferredSize(new Dimension(350, 456));
		panelSetup.setLayout(new GridBagLayout());

		checkFile.setText("Use File:");
		checkFile.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				checkFileActionPerformed(evt);
			}

		});
		// Row 0 lays out the file checkbox, the read-only path field, the open button and the help
		// label from left to right.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(13, 10, 0, 0);
		panelSetup.add(checkFile, gridBagConstraints);

		// The path can only be set through the file chooser, never typed.
		textFile.setEditable(false);
		textFile.setEnabled(false);
		textFile.setMaximumSize(new Dimension(100, 27));
		textFile.setMinimumSize(new Dimension(100, 27));
		textFile.setPreferredSize(new Dimension(100, 27));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(13, 2, 0, 0);
		panelSetup.add(textFile, gridBagConstraints);

		buttonOpenFile.setIcon(Icons.ICON_OPEN);
		buttonOpenFile.setToolTipText("Load a similarity file...");
		buttonOpenFile.setEnabled(false);
		buttonOpenFile.setMaximumSize(new Dimension(28, 28));
		buttonOpenFile.setMinimumSize(new Dimension(28, 28));
		buttonOpenFile.setPreferredSize(new Dimension(28, 28));
		buttonOpenFile.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				buttonOpenFileActionPerformed(evt);
			}

		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(13, 3, 0, 2);
		panelSetup.add(buttonOpenFile, gridBagConstraints);

		labelHelpFile
				.setToolTipText("<html>\n<h4>Similarity File</h4>\nCalroVia can save once computed pairwise<br/>\nalignments to files. You can reuse such a<br/>\nfile here, fixing filter parameters. This saves<br/>\na lot of runtime.\n</html>");
		labelHelpFile.setIconTextGap(0);
		labelHelpFile.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(13, 0, 0, 0);
		panelSetup.add(labelHelpFile, gridBagConstraints);

		labelMinLength.setText("Minimum Length:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 14, 0, 6);
		panelSetup.add(labelMinLength, gridBagConstraints);

		// An empty minimum length, or any text Integer.parseInt accepts, passes. Anything else
		// fails, and Swing then keeps focus in the field.
		textMinLength.setInputVerifier(new InputVerifier() {

			@Override
			public boolean verify(final JComponent c) {
				try {
					if ("".equals(textMinLength.getText())) {
						return true;
					}
					Integer.parseInt(textMinLength.getText());
					return true;
				} catch (final NumberFormatException ex) {
					return false;
				}
			}

		});
		textMinLength.setMaximumSize(new Dimension(100, 100));
		textMinLength.setPreferredSize(new Dimension(100, 27));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(12, 2, 2, 2);
		panelSetup.add(textMinLength, gridBagConstraints);

		labelMaxLength.setText("Maximum Length:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 14, 0, 6);
		panelSetup.add(labelMaxLength, gridBagConstraints);

		// Empty passes and non-numeric fails. If the minimum length does not parse, including when
		// it is empty, any integer passes. Otherwise the maximum must be at least the minimum:
		// with a minimum of 50, a maximum of 40 fails and 50 passes.
		textMaxLength.setInputVerifier(new InputVerifier() {

			@Override
			public boolean verify(final JComponent c) {
				try {
					if ("".equals(textMaxLength.getText())) {
						return true;
					}

					final int max = Integer.parseInt(textMaxLength.getText());

					try {
						final int min = Integer.parseInt(textMinLength.getText());
						if (max >= min) {
							return true;
						} else {
							return false;
						}
					} catch (final NumberFormatException ex) {
						return true;
					}
				} catch (final NumberFormatException ex) {
					return false;
				}
			}

		});
		// Enables the discard and truncate radios while the maximum field holds text.
		textMaxLength.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(final KeyEvent evt) {
				textMaxLengthKeyReleased(evt);
			}

		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(6, 2, 2, 2);
		panelSetup.add(textMaxLength, gridBagConstraints);

		labelHelpLength
				.setToolTipText("<html>\n<h3>Sequence Length Settings</h3>\n<h4>Minimum Length</h4>\nAll sequences that are shorter<br/>\nthan the specified length will be<br/>\ndiscarded in the new run.\n\n<h4>Maximum Length</h4>\nAll sequences that are longer<br/>\nthan the specified length will be<br/>\n<ul>\n<li>either <em>discarded</em></li>\n<li>or <em>truncated</em> at <br/>\nthe given length</li>\n</ul>\nin the new run.\n\n</html>");
		labelHelpLength.setIconTextGap(0);
		labelHelpLength.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		// The length help label spans rows 1 to 4, covering both length fields and both radios.
		gridBagConstraints.gridheight = 4;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		panelSetup.add(labelHelpLength, gridBagConstraints);

		// Discard is selected at start, so without user action a maximum length is used as a hard
		// limit.
		groupLength.add(radioLengthDiscard);
		radioLengthDiscard.setSelected(true);
		radioLengthDiscard.setText("discard if too long");
		radioLengthDiscard.setEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		panelSetup.add(radioLengthDiscard, gridBagConstraints);

		groupLength.add(radioLengthTruncate);
		radioLengthTruncate.setText("truncate if too long");
		radioLengthTruncate.setEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 6, 0);
		panelSetup.add(radioLengthTruncate, gridBagConstraints);

		labelSymbols.setText("Allowed Symbols:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 14, 0, 6);
		panelSetup.add(labelSymbols, gridBagConstraints);

		// Fails if any "$" or "-" appears, or if any token split on a single space has more than
		// one character. "A C G" passes and "AC G" fails. Double spaces give empty tokens, which
		// pass.
		textSymbols.setInputVerifier(new InputVerifier() {

			@Override
			public boolean verify(final JComponent c) {
				final String s = ((JTextField) c).getText();
				if (s.contains("$") || s.contains("-")) {
					return false;
				}
				final String[] syms = s.split(" ");
				for (final String sym : syms) {
					if (sym.length() > 1) {
						return false;
					}
				}
				return true;
			}

		});
		textSymbols.setMaximumSize(new Dimension(100, 100));
		textSymbols.setPreferredSize(new Dimension(100, 27));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(6, 2, 2, 2);
		panelSetup.add(textSymbols, gridBagConstraints);

		labelHelpSymbols
				.setToolTipText("<html>\n<h4>Allowed Symbols</h4>\nOnly sequences that contain<br/>\nnone but the specified symbols<br/>\nwill be considered further.<br/>\n<br/>\nSpecify the allowed symbols as<br/>\nspace-separated list, e.g.<br/>\n<dir>A C G U</dir>\n</html>");
		labelHelpSymbols.setIconTextGap(0);
		labelHelpSymbols.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(4, 0, 0, 0);
		panelSetup.add(labelHelpSymbols, gridBagConstraints);

		labelHelpAPrimer
				.setToolTipText("<html>\n<h4>A - Primer</h4>\nThe A-Primer is expected<br/>\nat the sequences' beginning<br/>\n(the left end).\n</html>");
		labelHelpAPrimer.setIconTextGap(0);
		labelHelpAPrimer.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		panelSetup.add(labelHelpAPrimer, gridBagConstraints);

		// Starts with an empty model. setGuiToDefaults later replaces it with the "none" entry
		// plus the loaded primers.
		comboAPrimer.setModel(new DefaultComboBoxModel());
		comboAPrimer.setEnabled(false);
		comboAPrimer.setMaximumSize(new Dimension(120, 120));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		panelSetup.add(comboAPrimer, gridBagConstraints);

		labelAPrimer.setText("A-Primer:");
		labelAPrimer.setEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 14, 0, 0);
		panelSetup.add(labelAPrimer, gridBagConstraints);

		comboBPrimer.setModel(new DefaultComboBoxModel());
		comboBPrimer.setEnabled(false);
		comboBPrimer.setMaximumSize(new Dimension(120, 120));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		panelSetup.add(comboBPrimer, gridBagConstraints);

		labelBPrimer.setText("B-Primer:");
		labelBPrimer.setEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 14, 0, 0);
		panelSetup.add(labelBPrimer, gridBagConstraints);

		labelHelpBPrimer
				.setToolTipText("<html>\n<h4>B - Primer</h4>\nThe B-Primer is expected<br/>\nat the sequences' end<br/>\n(the right end).\n</html>");
		labelHelpBPrimer.setIconTextGap(0);
		labelHelpBPrimer.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		panelSetup.add(labelHelpBPrimer, gridBagConstraints);

		// Changes to the enabled property of this radio trigger radioOrPropertyChange, which
		// restyles its HTML text.
		groupPrimer.add(radioOr);
		radioOr.setText("<html>Require A <b>or</b> B to match</html>");
		radioOr.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				radioOrPropertyChange(evt);
			}

		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(7, 10, 0, 0);
		panelSetup.add(radioOr, gridBagConstraints);

		// AND starts selected, but every reset through setGuiToDefaults switches to OR.
		groupPrimer.add(radioAnd);
		radioAnd.setSelected(true);
		radioAnd.setText("<html>Require A <b>and</b> B to match</html>");
		radioAnd.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				radioAndPropertyChange(evt);
			}

		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(7, 10, 0, 0);
		panelSetup.add(radioAnd, gridBagConstraints);

		labelHelpMatch
				.setToolTipText("<html>\n<h4>Primer Rule</h4>\nIf 'Match A or B' is selected,<br/>\na sequence will be considered<br/>\nfurther if at least one of the<br/>\nprimers matches.<br/>\nOtherwise, both primers have<br/>\nto match.\n</html>");
		labelHelpMatch.setIconTextGap(0);
		labelHelpMatch.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridheight = 2;
		panelSetup.add(labelHelpMatch, gridBagConstraints);

		// Text and box are aligned to the top, so the two-line HTML label lines up with the
		// checkbox.
		checkReverse.setText("<html>Try <b>reversed</b> sequence<br/>if original is discarded</html>");
		checkReverse.setVerticalAlignment(SwingConstants.TOP);
		checkReverse.setVerticalTextPosition(SwingConstants.TOP);
		checkReverse.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				checkReversePropertyChange(evt);
			}

		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(13, 10, 0, 0);
		panelSetup.add(checkReverse, gridBagConstraints);

		labelHelpReverse
				.setToolTipText("<html>\n<h4>Check Reversed Sequence</h4>\nIf this is checked, a sequence that fails<br/>\nto pass the filter is not directly discarded,<br/>\nbut tried in reverse.<br/>\nIf the reversed sequences  passes the filter,<br/>\nit is used in the new run.\n</html>");
		labelHelpReverse.setIconTextGap(0);
		labelHelpReverse.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		panelSetup.add(labelHelpReverse, gridBagConstraints);

		labelHelpDelete
				.setToolTipText("<html>\n<h4>Delete Primer Matches</h4>\nIf this is checked, primer matching<br/>\nsites will be deleted from the sequences<br/>\nbefore further processing.\n</html>");
		labelHelpDelete.setIconTextGap(0);
		labelHelpDelete.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 11;
		panelSetup.add(labelHelpDelete, gridBagConstraints);

		checkDelete.setText("Delete primer matches");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 10, 0, 0);
		panelSetup.add(checkDelete, gridBagConstraints);

		labelHelpBarcode
				.setToolTipText("<html>\n<h4>Barcode Sequence</h4>\nIf this is checked, the chosen number of<br/>\nbases at the start of the sequence are<br/>\n<b>cut off</b> and stored in a separate<br/>\nfield called <em>barcode sequence</em>.<br/><br/>\nIf no primers are used, the start of the sequence<br/>\nis taken as barcode.<br/>\nOtherwise the first symbols <em>before</em> or <em>after</em> <br/>the primer match are used.\n</html>");
		labelHelpBarcode.setIconTextGap(0);
		labelHelpBarcode.setPreferredSize(new Dimension(28, 28));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 12;
		panelSetup.add(labelHelpBarcode, gridBagConstraints);

		panelBarcode.setLayout(new BoxLayout(panelBarcode, BoxLayout.LINE_AXIS));

		// The checkbox, spinner and label form one sentence ("Use first N bases as barcode.") in a
		// horizontal box.
		checkBarcode.setText("Use first ");
		checkBarcode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				checkBarcodeActionPerformed(evt);
			}

		});
		panelBarcode.add(checkBarcode);

		// The model starts at 16 with a minimum of 1, no maximum and a step of 1. The next lines
		// show 4 as the starting value.
		spinnerBarcodeLength.setModel(new SpinnerNumberModel(Integer.valueOf(16), Integer.valueOf(1), null,
				Integer.valueOf(1)));
		spinnerBarcodeLength.setPreferredSize(new Dimension(50, 26));
		spinnerBarcodeLength.setValue(4);
		panelBarcode.add(spinnerBarcodeLength);

		labelBarcode.setText(" bases as barcode.");
		panelBarcode.add(labelBarcode);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 0);
		panelSetup.add(panelBarcode, gridBagConstraints);

		panelButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));

		buttonCreate.setIcon(Icons.ICON_SAMPLERUN);
		buttonCreate.setText("Create Run");
		buttonCreate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				buttonCreateActionPerformed(evt);
			}

		});
		panelButtons.add(buttonCreate);

		buttonReset.setText("Reset");
		buttonReset.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				buttonResetActionPerformed(evt);
			}

		});
		panelButtons.add(buttonReset);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 15;
		gridBagConstraints.gridwidth = 4;
		// A gridheight of 0 is GridBagConstraints.REMAINDER, so the button row takes the rest of
		// the column. Its weight of 1 soaks up the spare height, and the NORTH anchor keeps the
		// buttons at the top of that space.
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 0, 0);
		panelSetup.add(panelButtons, gridBagConstraints);

		// Starts disabled. Because of the bindings below, its label and radios also start
		// disabled.
		panelBarcodePosition.setEnabled(false);
		panelBarcodePosition.setLayout(new BoxLayout(panelBarcodePosition, BoxLayout.LINE_AXIS));

		labelBarcodePosition1.setText("Barcode ");
		// The READ strategy copies the panel's enabled value into the child one way only. Swing
		// does not pass a panel's enabled state on to its children by itself.
		Binding binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ,
				panelBarcodePosition, org.jdesktop.beansbinding.ELProperty.create("${enabled}"),
				labelBarcodePosition1, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
		bindingGroup.addBinding(binding);

		panelBarcodePosition.add(labelBarcodePosition1);

		groupBarcodePosition.add(radioBarcodeBefore);
		radioBarcodeBefore.setSelected(true);
		radioBarcodeBefore.setText("before ");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ,
				panelBarcodePosition, org.jdesktop.beansbinding.ELProperty.create("${enabled}"),
				radioBarcodeBefore, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
		bindingGroup.addBinding(binding);

		panelBarcodePosition.add(radioBarcodeBefore);

		groupBarcodePosition.add(radioBarcodeAfter);
		radioBarcodeAfter.setText("after");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ,
				panelBarcodePosition, org.jdesktop.beansbinding.ELProperty.create("${enabled}"), radioBarcodeAfter,
				org.jdesktop.beansbinding.BeanProperty.create("enabled"));
		bindingGroup.addBinding(binding);

		panelBarcodePosition.add(radioBarcodeAfter);

		labelBarcodePosition2.setText(" start primer");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ,
				panelBarcodePosition, org.jdesktop.beansbinding.ELProperty.create("${enabled}"),
				labelBarcodePosition2, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
		bindingGroup.addBinding(binding);

		panelBarcodePosition.add(labelBarcodePosition2);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 13;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 32, 0, 0);
		panelSetup.add(panelBarcodePosition, gridBagConstraints);

		// Lays the panel out with the setup form at a fixed width of 332 on the left, an 18-pixel
		// gap, and the statistics side filling the rest of the width.
		final GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(panelSetup, GroupLayout.PREFERRED_SIZE, 332, GroupLayout.PREFERRED_SIZE)
								.addGap(18, 18, 18)
								.addComponent(panelStats, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
										.addComponent(panelStats, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(panelSetup, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE,
												546, Short.MAX_VALUE)).addContainerGap()));

		// The bindings become active here. Before this call, setEnabled on panelBarcodePosition
		// does not reach its children.
		bindingGroup.bind();
	}

	/**
	 * Lets the user pick a similarity file, checks it in three steps, and copies its stored filter
	 * into the widgets. The steps are: the header can be read, the file is internally valid, and
	 * its checksum matches the sample. Any failed step clears the path, reports the problem and
	 * falls back to manual mode.
	 */
	private void buttonOpenFileActionPerformed(final ActionEvent evt) {
		String path = System.getProperty("user.dir");
		// Reopens at the last loaded file if there is one. Otherwise it starts in the working
		// directory.
		path = loadedSimFile != null ? loadedSimFile.getPath() : path;
		final JFileChooser chooser = new JFileChooser(path);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileHidingEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileFilter() {

			@Override
			public boolean accept(final File pathname) {
				// The chooser lists directories and only those ".jsf" files whose header can be
				// read and whose checksum equals the sample's. Any exception while reading a
				// header simply hides that file.
				boolean valid = false;
				try {
					final SimilarityFile file = new SimilarityFile(pathname);
					final SimilarityFileHeader header = file.getHeader();
					valid = header.fnaFileChecksum.equals(sample.getChecksum());
				} catch (final Exception ex) {
					// do nothing
				}
				return pathname.isDirectory()
						|| (valid && pathname.getName().endsWith(".jsf"));
			}

			@Override
			public String getDescription() {
				return "CalroVia Similarity File for current sample (*.jsf)";
			}

		});

		chooser.showOpenDialog(SamplePanel.this);

		// Cancelling leaves getSelectedFile null, so loadedSimFile keeps whatever value it already
		// had.
		if (chooser.getSelectedFile() != null && chooser.getSelectedFile().exists()) {
			loadedSimFile = chooser.getSelectedFile();
			textFile.setText(loadedSimFile.getAbsolutePath());
			textFile.setToolTipText(textFile.getText());
		}

		// With no file at all, the checkbox is unticked and the form falls back to manual mode.
		if (loadedSimFile == null) {
			fileOpenCancelled();
			return;
		}

		SimilarityFile file;
		SimilarityFileHeader header;
		// A header that cannot be read means the file is not a similarity file or is damaged.
		try {
			file = new SimilarityFile(loadedSimFile);
			header = file.getHeader();
		} catch (final Exception ex) {
			textFile.setText("");
			statusDisplay.reportError(
					"Could not retrieve similarity file header." + System.getProperty("line.separator")
							+ loadedSimFile.getName() + " is either no similarity file" + " or corrupt", ex);
			loadedSimFile = null;
			fileOpenCancelled();
			return;
		}

		// An exception thrown by the validity check is reported differently from a plain false
		// result, but both end in manual mode.
		try {
			if (!file.isInternallyValid()) {
				textFile.setText("");
				statusDisplay.reportError(
						"Similarity file " + loadedSimFile.getName() + " is corrupt.", null);
				loadedSimFile = null;
				fileOpenCancelled();
				return;
			}
		} catch (final Exception ex) {
			textFile.setText("");
			statusDisplay.reportError("Error reading similarity file " + loadedSimFile.getName(), ex);
			loadedSimFile = null;
			fileOpenCancelled();
			return;
		}

		// The checksum is checked again here, because a file typed into the chooser by name can
		// get past the list filter.
		if (!header.fnaFileChecksum.equals(sample.getChecksum())) {
			textFile.setText("");
			statusDisplay.reportError(
					"Similarity file " + loadedSimFile.getName() + " does not fit the current sample.", null);
			loadedSimFile = null;
			fileOpenCancelled();
			return;
		}

		assert loadedSimFile != null && file != null && header != null;

		// The header's filter is cast to DefaultSequenceFilter to read its individual settings.
		final DefaultSequenceFilter filter = (DefaultSequenceFilter) header.sequenceFilter;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The file's filter uses -1 for an unset length, which is shown as an empty field.
				textMinLength.setText((filter.getMinimumLength() == -1) ? "" : Integer
						.toString(filter.getMinimumLength()));
				// A truncation length other than -1 means truncate mode. Its value goes into the
				// maximum field, and the truncate radio is selected.
				if (filter.getTruncateAfterLength() == -1) {
					textMaxLength.setText((filter.getMaximumLength() == -1) ? "" : Integer
							.toString(filter.getMaximumLength()));
					radioLengthDiscard.setSelected(true);
					radioLengthTruncate.setSelected(false);
				} else {
					textMaxLength.setText((filter.getTruncateAfterLength() == -1) ? "" : Integer
							.toString(filter.getTruncateAfterLength()));
					radioLengthDiscard.setSelected(false);
					radioLengthTruncate.setSelected(true);
				}

				textSymbols.setText(filter.getAlphabet().getShortView(ToStringMode.ASCII));

				// Each combo gets a one-entry model holding only the file's primer or "none", so
				// the selection cannot differ from the file.
				comboAPrimer.setModel(new DefaultComboBoxModel<>(
						filter.getStartPrimer() == null ? new String[] {"<html><em>none</em></html>"} : new Primer[] {
								filter.getStartPrimer()
						}));
				comboAPrimer.setSelectedIndex(0);
				comboBPrimer.setModel(new DefaultComboBoxModel<>(
						filter.getEndPrimer() == null ? new String[] {"<html><em>none</em></html>"}
								: new Primer[] {filter.getEndPrimer()}));
				comboBPrimer.setSelectedIndex(0);

				radioOr.setSelected(!filter.isRequireBothPrimers());
				radioAnd.setSelected(filter.isRequireBothPrimers());
				checkDelete.setSelected(filter.isRemovingPrimerSites());
				checkReverse.setSelected(header.sequenceFilter.doesTryReversed());

				// A barcode length of zero or less means no barcode. The spinner keeps its current
				// value in that case.
				checkBarcode.setSelected(filter.getBarcodeLength() > 0);
				if (filter.getBarcodeLength() > 0) {
					spinnerBarcodeLength.setValue(filter.getBarcodeLength());
				}
				radioBarcodeBefore.setSelected(filter.isBarcodeBeforeStartPrimer());
				radioBarcodeAfter.setSelected(!filter.isBarcodeBeforeStartPrimer());

				// Runs from inside the posted runnable, after the widgets hold the file's
				// settings, so the statistics reflect the file's filter.
				refreshStatistics();
			}

		});
	}

	/**
	 * Unticks the checkbox and then runs the checkbox handler with a synthetic event. This resets
	 * the form to manual mode without refreshing and without reopening the dialog.
	 */
	private void fileOpenCancelled() {
		checkFile.setSelected(false);
		checkFileActionPerformed(new ActionEvent(checkFile, -1, ""));
	}

	private void buttonCreateActionPerformed(final ActionEvent evt) {
		// Only the minimum length and symbol verifiers are checked. The minimum verifier reads its
		// own field whatever component it is given.
		if (!textMinLength.getInputVerifier().verify(textFile)
				|| !textSymbols.getInputVerifier().verify(textSymbols)) {
			return;
		}

		// File mode needs a loaded file. If file mode is on but no file is loaded, neither branch
		// runs and nothing happens.
		if (checkFile.isSelected() && loadedSimFile != null) {
			SimilarityFile file;
			try {
				file = new SimilarityFile(loadedSimFile);
			} catch (final BackendException ex) {
				statusDisplay.reportError("Could not open similarity file.", ex);
				return;
			}

			try {
				activeSelector.initNewSampleRunFromSimFile(sample, file);
			} catch (final Exception ex) {
				statusDisplay.reportError(ex.getMessage(), ex);
			}
		} else if (!checkFile.isSelected()) {
			// The filter passed here can be null if the builder failed inside createFilterFromGui.
			activeSelector.initNewSampleRunWithFilter(sample, createFilterFromGui());
		}
	}

	private void buttonResetActionPerformed(final ActionEvent evt) {
		setGuiToDefaults(false, true);
	}

	/**
	 * Resets the form for the mode the checkbox now shows. Ticking it opens the file dialog at
	 * once, which refreshes after loading.
	 */
	private void checkFileActionPerformed(final ActionEvent evt) {
		setGuiToDefaults(checkFile.isSelected(), false);
		if (checkFile.isSelected()) {
			buttonOpenFileActionPerformed(evt);
		}
	}

	private void buttonChartRefreshActionPerformed(final ActionEvent evt) {
		refreshStatistics();
	}

	/**
	 * Whenever the enabled property changes, the HTML label is passed through TextUtil for
	 * disabled or re-enabled styling, so the text matches the state.
	 */
	private void radioOrPropertyChange(final PropertyChangeEvent evt) {
		if ("enabled".equals(evt.getPropertyName())) {
			if ((Boolean) evt.getNewValue()) {
				radioOr.setText(TextUtil.reenabledText(radioOr.getText()));
			} else {
				radioOr.setText(TextUtil.disabledText(radioOr.getText()));
			}
		}
	}

	/**
	 * Same restyling as radioOrPropertyChange, applied to the AND radio.
	 */
	private void radioAndPropertyChange(final PropertyChangeEvent evt) {
		if ("enabled".equals(evt.getPropertyName())) {
			if ((Boolean) evt.getNewValue()) {
				radioAnd.setText(TextUtil.reenabledText(radioAnd.getText()));
			} else {
				radioAnd.setText(TextUtil.disabledText(radioAnd.getText()));
			}
		}
	}

	/**
	 * Same restyling as radioOrPropertyChange, applied to the reverse checkbox.
	 */
	private void checkReversePropertyChange(final PropertyChangeEvent evt) {
		if ("enabled".equals(evt.getPropertyName())) {
			if ((Boolean) evt.getNewValue()) {
				checkReverse.setText(TextUtil.reenabledText(checkReverse.getText()));
			} else {
				checkReverse.setText(TextUtil.disabledText(checkReverse.getText()));
			}
		}
	}

	/**
	 * StringUtils.hasText treats an all-whitespace field as empty, so the radios stay disabled for
	 * blank input.
	 */
	private void textMaxLengthKeyReleased(final KeyEvent evt) {
		final boolean hasText = StringUtils.hasText(textMaxLength.getText());
		radioLengthDiscard.setEnabled(hasText);
		radioLengthTruncate.setEnabled(hasText);
	}

	/**
	 * The spinner follows the checkbox. The position choice is also enabled only when an A primer
	 * is selected, because the position is measured against that primer.
	 */
	private void checkBarcodeActionPerformed(final ActionEvent evt) {
		spinnerBarcodeLength.setEnabled(checkBarcode.isSelected());
		final boolean primerSelected = comboAPrimer.getSelectedItem() instanceof Primer;
		panelBarcodePosition.setEnabled(checkBarcode.isSelected() && primerSelected);
	}

}
