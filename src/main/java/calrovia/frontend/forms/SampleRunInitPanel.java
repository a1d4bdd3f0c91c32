/*
 * Sets up and starts a new sample run of one sample. The caller first calls setSampleAndFilter or
 * setSampleAndSimilarityFile, which both go through prepare to store the sample, filter and
 * optional similarity file and to load the score table. The Start button then reads the form on
 * the event thread and hands method, threshold and score to a worker thread. That thread runs
 * runPipeline: align (or read the file's similarities), cluster, store, look up with BLAST, then
 * select the new run. Progress and status text reach the progress bar only through
 * SwingUtilities.invokeLater, by way of ProgressListener and reportEvent.
 */
package calrovia.frontend.forms;

import calrovia.backend.BackendException;
import calrovia.backend.Clusterer;
import calrovia.backend.Clusterers;
import calrovia.backend.MassAligner;
import calrovia.backend.MassAligners;
import calrovia.backend.SequenceFilter;
import calrovia.backend.SequenceIdentificator;
import calrovia.backend.TaskListener;
import calrovia.backend.aligning.transforming.Transformators;
import calrovia.backend.clustering.ClustererFactory;
import calrovia.backend.io.ListReader;
import calrovia.backend.io.SimilarityFile;
import calrovia.backend.persistence.ClusterDao;
import calrovia.backend.persistence.SampleDao;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.SettingsManager;
import calrovia.data.AlignmentScore;
import calrovia.data.MutableSample;
import calrovia.data.SampleRunImpl;
import calrovia.data.UPGMAParametersImpl;
import calrovia.data.alignmentscores.EditDistance;
import calrovia.data.alignmentscores.GenericScore;
import calrovia.data.alignmentscores.IUBScore;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.ActiveSampleAndSampleRunSelector;
import calrovia.frontend.Icons;
import calrovia.frontend.ScoreCellRenderer;
import calrovia.frontend.ScoreTableModel;
import calrovia.frontend.StatusDisplay;
import calrovia.frontend.TextUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Required;

/**
 * Sets up a new sample run of a sample, from its filter or from a similarity
 * file, and runs it: alignment, clustering, storage and identification with
 * BLAST.
 */
class SampleRunInitPanel extends ContentPanel {

	/**
	 * Logs the id of each stored run.
	 */
	private final Logger logger = Logger.getLogger(getClass());

	private StatusDisplay statusDisplay;
	private ActiveSampleAndSampleRunSelector activeSelector;
	private SampleDao sampleDao;
	private ClusterDao clusterDao;
	private SequenceIdentificator sequenceIdentificator;
	private SettingsManager settingsManager;

	/**
	 * Set by prepare and read by runPipeline and the IUB button; a null simFile means the
	 * sequences are aligned from the sample rather than read from a file.
	 */
	private MutableSample sample;
	private SequenceFilter filter;
	private SimilarityFile simFile;
	/**
	 * Replaced on every prepare with a table for the filter's alphabet; getScore and setBaseScore
	 * always work on the current one.
	 */
	private ScoreTableModel scoreModel;

	private final JComboBox<Clusterers> comboMethod = new JComboBox<Clusterers>(Clusterers.values());
	/**
	 * Percent similarity, default 97, from 0 to 100 in steps of 0.5; the Start handler turns it
	 * into hundredths of a percent.
	 */
	private final JSpinner spinnerThreshold = new JSpinner(new SpinnerNumberModel(97.0, 0.0, 100.0, 0.5));
	private final JRadioButton radioEditDistance = new JRadioButton("Edit Distance", true);
	private final JRadioButton radioIub = new JRadioButton("IUB Score");
	private final JTable tableScore = new JTable();
	private final JButton buttonStart = new JButton("Start", Icons.ICON_OK);
	private final JProgressBar progress = new JProgressBar();

	SampleRunInitPanel() {
		super(Icons.ICON_SAMPLERUN, "");
		initComponents();
	}

	@Required
	public void setStatusDisplay(StatusDisplay statusDisplay) {
		this.statusDisplay = statusDisplay;
	}

	@Required
	public void setActiveSelector(ActiveSampleAndSampleRunSelector activeSelector) {
		this.activeSelector = activeSelector;
	}

	@Required
	public void setSampleDao(SampleDao sampleDao) {
		this.sampleDao = sampleDao;
	}

	@Required
	public void setClusterDao(ClusterDao clusterDao) {
		this.clusterDao = clusterDao;
	}

	@Required
	public void setSequenceIdentificator(SequenceIdentificator sequenceIdentificator) {
		this.sequenceIdentificator = sequenceIdentificator;
	}

	@Required
	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	/**
	 * Prepares a run of the sequences of the sample that pass the filter.
	 */
	public void setSampleAndFilter(MutableSample sample, SequenceFilter filter) {
		// A filtered run starts from edit distance and lets the user pick or edit the score.
		prepare(sample, filter, null, EditDistance.INSTANCE);
	}

	/**
	 * Prepares a run from the similarities of the file, with its filter and score.
	 */
	public void setSampleAndSimilarityFile(MutableSample sample, SimilarityFile simFile) {
		// Filter and score come from the file's header; prepare then locks the score table and
		// radio buttons.
		prepare(sample, simFile.getHeader().sequenceFilter, simFile, simFile.getHeader().alignmentScore);
	}

	private void prepare(MutableSample sample, SequenceFilter filter, SimilarityFile simFile, AlignmentScore score) {
		this.sample = sample;
		this.filter = filter;
		this.simFile = simFile;
		setHeader(TextUtil.wrapInHtmlTags("New run of " + sample.getShortView(ToStringMode.HTML)));
		// The table's symbols come from the filter's alphabet, so any score chosen later must fit
		// that alphabet or setScore rejects it.
		scoreModel = new ScoreTableModel(filter.getAlphabet(), score);
		// With a similarity file runPipeline reads the file instead of aligning with the score, so
		// the table and radios are made read-only.
		scoreModel.setEditable(simFile == null);
		tableScore.setModel(scoreModel);
		radioEditDistance.setSelected(true);
		radioEditDistance.setEnabled(simFile == null);
		radioIub.setEnabled(simFile == null);
		// Re-enabled here because a successful run leaves Start disabled until the next prepare.
		buttonStart.setEnabled(true);
		progress.setValue(0);
		progress.setString("");
	}

	private void initComponents() {
		JLabel labelMethod = new JLabel("Clustering method:");
		JLabel labelThreshold = new JLabel("Threshold (%):");
		JLabel labelScore = new JLabel("Alignment score:");
		ButtonGroup scores = new ButtonGroup();
		scores.add(radioEditDistance);
		scores.add(radioIub);
		radioEditDistance.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setBaseScore(EditDistance.INSTANCE);
			}
		});
		radioIub.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				radioIubActionPerformed(evt);
			}
		});
		comboMethod.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The spinner value is still read and passed on Start even while it is disabled.
				spinnerThreshold.setEnabled(!Clusterers.DUMMY_CLUSTERERS.contains(comboMethod.getSelectedItem()));
			}
		});
		tableScore.setDefaultRenderer(Object.class, new ScoreCellRenderer());
		// Registered for Short too because JTable looks up a renderer by column class and its
		// superclasses, and Short would otherwise get the built-in Number renderer before reaching
		// Object.
		tableScore.setDefaultRenderer(Short.class, new ScoreCellRenderer());
		tableScore.setTableHeader(null);
		JScrollPane scrollScore = new JScrollPane(tableScore);
		buttonStart.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonStartActionPerformed(evt);
			}
		});
		progress.setStringPainted(true);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup().addComponent(labelMethod).addComponent(labelThreshold).addComponent(labelScore))
						.addGroup(layout.createParallelGroup().addComponent(comboMethod, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(spinnerThreshold, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
								.addGroup(layout.createSequentialGroup().addComponent(radioEditDistance).addComponent(radioIub))))
				.addComponent(scrollScore)
				.addGroup(layout.createSequentialGroup().addComponent(buttonStart).addComponent(progress)));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(labelMethod).addComponent(comboMethod))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(labelThreshold).addComponent(spinnerThreshold))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(labelScore)
						.addComponent(radioEditDistance).addComponent(radioIub))
				.addComponent(scrollScore)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(buttonStart).addComponent(progress)));
	}

	/**
	 * Loads a predefined score into the table; if it does not fit the filter's alphabet the model
	 * throws IllegalArgumentException, and the form falls back to edit distance, selecting its
	 * radio button so the form matches the table.
	 */
	private void setBaseScore(AlignmentScore score) {
		try {
			scoreModel.setScore(score);
		} catch (IllegalArgumentException ex) {
			statusDisplay.reportError("The score does not fit the symbols of the filter.", ex);
			radioEditDistance.setSelected(true);
			scoreModel.setScore(EditDistance.INSTANCE);
		}
	}

	private void radioIubActionPerformed(ActionEvent evt) {
		try {
			// The score is built around 'U' when the alphabet accepts that symbol and around 'T'
			// otherwise; if the result still does not fit, setBaseScore falls back to edit
			// distance.
			setBaseScore(new IUBScore(filter.getAlphabet().isValid('U') ? 'U' : 'T'));
		} catch (BackendException ex) {
			statusDisplay.reportError("Could not create the IUB score.", ex);
		}
	}

	/**
	 * The score chosen, or a {@link GenericScore} with its gap costs and the edited table.
	 */
	AlignmentScore getScore() {
		// An unedited table returns the predefined score object itself, so the run records that
		// score unchanged.
		AlignmentScore base = scoreModel.getScore();
		if (!scoreModel.hasChanged()) {
			return base;
		}
		// Edited penalties no longer belong to the predefined score, so a GenericScore keeps the
		// base's four gap costs and takes the table's penalties over the filter's alphabet.
		return new GenericScore(base.getInsertionCost(), base.getInsertionStartCost(), base.getDeletionCost(),
				base.getDeletionStartCost(), filter.getAlphabet(), scoreModel.getPenalties());
	}

	private void buttonStartActionPerformed(ActionEvent evt) {
		// Commits a cell still being edited; otherwise the value typed last would not be in the
		// model when getScore reads it.
		if (tableScore.isEditing()) {
			tableScore.getCellEditor().stopCellEditing();
		}
		// Disabled so no second run can start; only the failure path below or the next prepare
		// enables it again.
		buttonStart.setEnabled(false);
		// Form values are read here on the event thread and handed to the worker as finals, so the
		// worker reads no Swing component for its input.
		final Clusterers method = (Clusterers) comboMethod.getSelectedItem();
		// Hundredths of a percent: 97.0 gives 9700, 97.5 gives 9750, and the spinner maximum 100.0
		// gives 10000, which fits in a short.
		final short threshold = (short) Math.round(100 * ((Number) spinnerThreshold.getValue()).doubleValue());
		final AlignmentScore score = getScore();
		statusDisplay.setWorking(true);
		new Thread() {

			@Override
			public void run() {
				try {
					runPipeline(method, threshold, score);
				} catch (Exception ex) {
					// Reached when a step outside the BLAST block of runPipeline throws; BLAST
					// failures are handled inside runPipeline and do not get here.
					statusDisplay.reportError("The sample run failed.", ex);
					// let the user change the set-up and start again
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							progress.setValue(0);
							progress.setString("");
							buttonStart.setEnabled(true);
						}
					});
				} finally {
					// Cleared on success and on failure alike.
					statusDisplay.setWorking(false);
				}
			}
		}.start();
	}

	/**
	 * Aligns the filtered sequences (or reads the similarity file), clusters them, stores
	 * the run and identifies its clusters with BLAST. A failed BLAST step is reported; the
	 * clustered run stays stored.
	 */
	private void runPipeline(Clusterers method, short threshold, AlignmentScore score) throws BackendException {
		// One listener serves the aligner, the clusterer and the identificator, so all three drive
		// the same progress bar.
		TaskListener listener = new ProgressListener();
		reportEvent("Aligning sequences...");
		// With a similarity file the aligner reads the stored similarities for the sample's
		// sequences; otherwise it aligns the sequences that the ListReader lets through the
		// filter, using the chosen score.
		MassAligner aligner = simFile != null ? simFile.getReadingMassAligner(sample.getSequences())
				: MassAligners.COMMUTING_ALIGNER.createAligner(Transformators.HOPPS_LIST_GENERATOR.createTransformator(
						filter.getAlphabet(), new ListReader(sample.getSequences(), filter)), score);
		aligner.addTaskListener(listener);
		// The run is stamped with the current time and records method, threshold, filter and
		// score, so the stored run describes how it was made.
		SampleRunImpl run = new SampleRunImpl(sample, new DateTime(), method, new UPGMAParametersImpl(threshold), filter, score);
		// The clusterer gets its temporary folder from the active settings.
		Clusterer clusterer = ClustererFactory.createClusterer(method, aligner,
				settingsManager.getActiveSettings().getString(Key.TEMPFOLDER), (short) 10000);
		clusterer.addTaskListener(listener);
		reportEvent("Clustering...");
		clusterer.cluster(run);
		reportEvent("Storing " + run.getClusters().size() + " clusters...");
		// Stored before BLAST, so a BLAST failure below leaves the clustered run stored.
		sampleDao.insertSampleRun(run);
		logger.info("<runPipeline>\tstored sample run " + run.getSampleRunId());
		try {
			reportEvent("Identifying clusters with BLAST...");
			sequenceIdentificator.addTaskListener(listener);
			sequenceIdentificator.lookup(run.getClusters());
			// Hits are stored and the run's BLAST parameters written only after the lookup
			// returned normally.
			clusterDao.storeNewBlastHitInformation(run.getClusters());
			sampleDao.editBlastLookupParameters(run);
			reportEvent("Done.");
		} catch (Exception ex) {
			// Execution continues after this report, so the run is still shown and selected.
			reportEvent("BLAST failed; the clustered run is stored.");
			statusDisplay.reportError("BLAST failed; the clustered run is stored without identification.", ex);
		} finally {
			// Removed in finally so this run's listener stays on the identificator neither after
			// success nor after failure; the aligner and clusterer are created per run.
			sequenceIdentificator.removeTaskListener(listener);
		}
		// Reached whether BLAST succeeded or not, so the new run appears in the sample tree and is
		// selected.
		activeSelector.refreshSampleTree(true);
		activeSelector.selectSampleRun(run);
	}

	/**
	 * Callable from any thread: the text is posted to the event thread, where the progress bar may
	 * be changed.
	 */
	private void reportEvent(final String event) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				progress.setString(event);
			}
		});
	}

	/**
	 * Shows the progress of the aligner, the clusterer and BLAST.
	 */
	private final class ProgressListener implements TaskListener {

		@Override
		public void reportProgress(final long done, final long total) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					progress.setMaximum(1000);
					// Scales to tenths of a percent in long arithmetic before the cast: done 250
					// of total 1000 gives 250, done 3 of total 7 gives 428; a total of zero or
					// less shows 0 instead of dividing by zero.
					progress.setValue(total <= 0 ? 0 : (int) (1000 * done / total));
				}
			});
		}

		@Override
		public void reportEvent(String event) {
			// Events from the tasks go to the same progress text as the panel's own steps.
			SampleRunInitPanel.this.reportEvent(event);
		}

		@Override
		public void reportSuccess(Hashtable<String, Object> results) {
		}

		@Override
		public void reportFail(Hashtable<String, Object> results) {
		}
	}
}
