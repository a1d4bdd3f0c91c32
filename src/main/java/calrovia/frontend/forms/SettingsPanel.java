/*
 * Shows one text field for each non-transient settings key and fills them from the active settings
 * whenever the panel is displayed. It turns them back into a settings object, which the save, test
 * and build actions each deploy before using it. The database and BLAST tests run on threads of
 * their own and answer through the callback methods of this class, which move each outcome onto
 * its result label via the Swing event thread. The BLAST database build also runs on its own
 * thread and reports progress through a task listener registered when the formatter is injected.
 * When the build succeeds, the new database path is written back into both the settings and its
 * field.
 */
package calrovia.frontend.forms;

import calrovia.backend.BackendException;
import calrovia.backend.SequenceIdentificator;
import calrovia.backend.TaskListener;
import calrovia.backend.evaluation.BlastDbFormatter;
import calrovia.backend.evaluation.BlastTestCallback;
import calrovia.backend.persistence.DatabaseConnectionTester;
import calrovia.backend.persistence.DatabaseTestCallback;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.MutableSettings;
import calrovia.backend.settings.Settings;
import calrovia.backend.settings.SettingsImpl;
import calrovia.backend.settings.SettingsManager;
import calrovia.frontend.Icons;
import calrovia.frontend.StatusDisplay;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

/**
 * Edits the settings: saves them to a file of the user's choice and deploys
 * them, tests the database connection and the BLAST setup, and builds a BLAST
 * database from GenBank files.
 */
class SettingsPanel extends ContentPanel implements DatabaseTestCallback, BlastTestCallback {

	private final Logger logger = Logger.getLogger(getClass());

	private StatusDisplay statusDisplay;
	private SettingsManager settingsManager;
	private DatabaseConnectionTester databaseConnectionTester;
	private SequenceIdentificator sequenceIdentificator;
	private BlastDbFormatter blastDbFormatter;

	/**
	 * Holds one field per non-transient key, filled by initComponents; an EnumMap iterates in the
	 * declaration order of the keys, so onDisplay and settingsFromFields walk the fields in the
	 * order they are laid out.
	 */
	private final Map<Key, JTextField> fields = new EnumMap<Key, JTextField>(Key.class);
	private final JLabel labelDatabaseTest = new JLabel();
	private final JLabel labelBlastTest = new JLabel();
	/**
	 * Every progress report sets its maximum to 1000, so its value is the build's progress in
	 * parts per thousand.
	 */
	private final JProgressBar progressBuild = new JProgressBar();
	private final JButton buttonSave = new JButton("Save...", Icons.ICON_SAVE);
	private final JButton buttonTestDatabase = new JButton("Test Database");
	private final JButton buttonTestBlast = new JButton("Test BLAST");
	private final JButton buttonBuildDatabase = new JButton("Build BLAST Database...", Icons.ICON_NEW);

	/**
	 * The components are built at once; the injected collaborators are used only later, from
	 * onDisplay and the button handlers.
	 */
	SettingsPanel() {
		super(Icons.ICON_CONFIG, "Settings");
		initComponents();
	}

	@Required
	public void setStatusDisplay(StatusDisplay statusDisplay) {
		this.statusDisplay = statusDisplay;
	}

	@Required
	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	@Required
	public void setDatabaseConnectionTester(DatabaseConnectionTester databaseConnectionTester) {
		this.databaseConnectionTester = databaseConnectionTester;
	}

	@Required
	public void setSequenceIdentificator(SequenceIdentificator sequenceIdentificator) {
		this.sequenceIdentificator = sequenceIdentificator;
	}

	@Required
	public void setBlastDbFormatter(BlastDbFormatter blastDbFormatter) {
		this.blastDbFormatter = blastDbFormatter;
		// The listener can be called from the build thread, so every change to the progress bar is
		// handed to the Swing event thread with invokeLater.
		blastDbFormatter.addTaskListener(new TaskListener() {

			@Override
			public void reportProgress(final long done, final long total) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						progressBuild.setMaximum(1000);
						// The product is computed in long, and a total of zero shows as empty
						// instead of dividing by zero; for example 250 done of 1000 gives 1000 *
						// 250 / 1000 = 250, a quarter of the bar.
						progressBuild.setValue(total == 0 ? 0 : (int) (1000 * done / total));
					}
				});
			}

			@Override
			public void reportEvent(final String event) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// The latest event text replaces the bar's label.
						progressBuild.setString(event);
					}
				});
			}

			@Override
			public void reportSuccess(Hashtable<String, Object> results) {
			}

			@Override
			public void reportFail(Hashtable<String, Object> results) {
			}
		});
	}

	/**
	 * Fills the fields with the active settings.
	 */
	@Override
	public void onDisplay() {
		// Keys without a field, the transient ones, are not touched here.
		Settings active = settingsManager.getActiveSettings();
		for (Map.Entry<Key, JTextField> field : fields.entrySet()) {
			field.getValue().setText(active.getString(field.getKey()));
		}
		// Results of an earlier test are cleared so that an old outcome is not shown beside
		// freshly loaded values.
		labelDatabaseTest.setIcon(null);
		labelDatabaseTest.setText("");
		labelBlastTest.setIcon(null);
		labelBlastTest.setText("");
	}

	/**
	 * The active settings with the values of the fields; an empty field removes its setting.
	 */
	private MutableSettings settingsFromFields() {
		// Starting from a copy of the active settings keeps the values of keys that have no field,
		// such as the transient ones, while each field overwrites its own key.
		MutableSettings settings = SettingsImpl.copyOf(settingsManager.getActiveSettings());
		for (Map.Entry<Key, JTextField> field : fields.entrySet()) {
			// The password field is read through getPassword, which returns its characters rather
			// than a String.
			String text = field.getValue() instanceof JPasswordField
					? new String(((JPasswordField) field.getValue()).getPassword()) : field.getValue().getText();
			// Surrounding blanks are trimmed, so "  db1 " is stored as "db1", and a field holding
			// only blanks yields null just like an empty one.
			settings.setValue(field.getKey(), text.trim().length() == 0 ? null : text.trim());
		}
		return settings;
	}

	/**
	 * The fields scroll above the buttons and the results.
	 */
	private void initComponents() {
		JPanel panelFields = new JPanel();
		GroupLayout layout = new GroupLayout(panelFields);
		panelFields.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		GroupLayout.ParallelGroup labels = layout.createParallelGroup();
		GroupLayout.ParallelGroup inputs = layout.createParallelGroup();
		GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
		// Transient keys get no label or field, so they never enter the fields map and are neither
		// shown nor edited.
		for (Key key : Key.values()) {
			if (key.isTransientSetting()) {
				continue;
			}
			JLabel label = new JLabel(key.getName() + ":");
			// Only the password key gets a JPasswordField, which is the case settingsFromFields
			// reads with getPassword.
			JTextField field = key == Key.DB_PASSWORD ? new JPasswordField(30) : new JTextField(30);
			fields.put(key, field);
			label.setLabelFor(field);
			labels.addComponent(label);
			inputs.addComponent(field);
			// Each key becomes one vertical row with its label and field aligned on the baseline,
			// while the two parallel groups line up all labels in one column and all fields in the
			// next.
			rows.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(label).addComponent(field));
		}
		layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(labels).addGroup(inputs));
		layout.setVerticalGroup(rows);

		buttonSave.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonSaveActionPerformed(evt);
			}
		});
		buttonTestDatabase.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonTestDatabaseActionPerformed(evt);
			}
		});
		buttonTestBlast.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonTestBlastActionPerformed(evt);
			}
		});
		buttonBuildDatabase.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonBuildDatabaseActionPerformed(evt);
			}
		});
		progressBuild.setStringPainted(true);
		progressBuild.setString("");
		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelButtons.add(buttonSave);
		panelButtons.add(buttonTestDatabase);
		panelButtons.add(buttonTestBlast);
		panelButtons.add(buttonBuildDatabase);
		// One column with a row per component: the buttons, the two test results and the build
		// progress.
		JPanel panelResults = new JPanel(new GridLayout(0, 1));
		panelResults.add(panelButtons);
		panelResults.add(labelDatabaseTest);
		panelResults.add(labelBlastTest);
		panelResults.add(progressBuild);

		setLayout(new BorderLayout());
		add(new JScrollPane(panelFields), BorderLayout.CENTER);
		add(panelResults, BorderLayout.SOUTH);
	}

	/**
	 * Writes the settings to the file the user picks and deploys them; the database
	 * connects again with them.
	 */
	private void buttonSaveActionPerformed(ActionEvent evt) {
		// The file of the active settings, if there is one, is offered as the default choice.
		String current = settingsManager.getActiveSettings().getString(Key.SETTINGS_FILE);
		JFileChooser chooser = new JFileChooser();
		if (current != null) {
			chooser.setSelectedFile(new File(current));
		}
		// Cancelling leaves everything unchanged, and the fields are read only after the user
		// approves.
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		MutableSettings settings = settingsFromFields();
		try {
			// The file is written before deploying, so a write that throws skips deploySettings; a
			// failure in either step shows the same error.
			SettingsImpl.storeSettingsToFile(settings, chooser.getSelectedFile());
			settingsManager.deploySettings(settings);
		} catch (BackendException ex) {
			statusDisplay.reportError("Could not save the settings.", ex);
		}
	}

	/**
	 * Deploys the settings of the fields and tests the database connection with them.
	 */
	private void buttonTestDatabaseActionPerformed(ActionEvent evt) {
		// The pending state shows at once, on the event thread, before the work moves off it.
		labelDatabaseTest.setIcon(Icons.ICON_PROC);
		labelDatabaseTest.setText("Testing the database connection...");
		// The fields are read here on the event thread; the thread below only uses the finished
		// settings object.
		final MutableSettings settings = settingsFromFields();
		new Thread() {

			@Override
			public void run() {
				// Deploying first makes the test use the values in the fields even if they were
				// never saved; the tester answers through reportDbConnectionOk or
				// reportDbConnectionFail.
				settingsManager.deploySettings(settings);
				databaseConnectionTester.checkConnectivity(SettingsPanel.this);
			}
		}.start();
	}

	/**
	 * Deploys the settings of the fields and tests the BLAST setup with them.
	 */
	private void buttonTestBlastActionPerformed(ActionEvent evt) {
		labelBlastTest.setIcon(Icons.ICON_PROC);
		labelBlastTest.setText("Testing BLAST...");
		final MutableSettings settings = settingsFromFields();
		new Thread() {

			@Override
			public void run() {
				// As in the database test, the settings from the fields are deployed before
				// testBlastSetup, which answers through reportBlastOk or reportBlastFail.
				settingsManager.deploySettings(settings);
				sequenceIdentificator.testBlastSetup(SettingsPanel.this);
			}
		}.start();
	}

	/**
	 * Converts the GenBank files the user picks into the FASTA file the user picks, formats
	 * it with formatdb and makes it the BLAST database of the settings.
	 */
	private void buttonBuildDatabaseActionPerformed(ActionEvent evt) {
		JFileChooser genbankChooser = new JFileChooser();
		genbankChooser.setMultiSelectionEnabled(true);
		genbankChooser.setDialogTitle("GenBank files");
		genbankChooser.setFileFilter(new FileNameExtensionFilter("GenBank Files (*.gbk)", "gbk"));
		if (genbankChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File[] genbankFiles = genbankChooser.getSelectedFiles();
		// The FASTA dialog opens in the folder of the first GenBank file picked.
		JFileChooser fastaChooser = new JFileChooser(genbankFiles[0].getParentFile());
		fastaChooser.setDialogTitle("BLAST database (FASTA file)");
		if (fastaChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File fasta = fastaChooser.getSelectedFile();
		final MutableSettings settings = settingsFromFields();
		// Disabling the button keeps a second build from starting until the finally block enables
		// it again.
		buttonBuildDatabase.setEnabled(false);
		statusDisplay.setWorking(true);
		new Thread() {

			@Override
			public void run() {
				try {
					// The field values are deployed before the formatter runs, so it works with
					// them.
					settingsManager.deploySettings(settings);
					blastDbFormatter.createDb(Arrays.asList(genbankFiles), fasta);
					blastDbFormatter.callFormatDb(fasta);
					// The path is set and deployed only after createDb and callFormatDb both
					// return without throwing, so a failed build leaves the previous path in
					// place.
					settings.setValue(Key.BLAST_DATABASE_FILE, fasta.getAbsolutePath());
					settingsManager.deploySettings(settings);
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							// The field is updated on the event thread, so a later save or test
							// keeps the new path.
							fields.get(Key.BLAST_DATABASE_FILE).setText(fasta.getAbsolutePath());
						}
					});
				} catch (BackendException ex) {
					logger.warn("<buttonBuildDatabaseActionPerformed>\tBuilding the BLAST database failed", ex);
					statusDisplay.reportError("Could not build the BLAST database.", ex);
				} finally {
					statusDisplay.setWorking(false);
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							buttonBuildDatabase.setEnabled(true);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Called by the test callbacks, possibly off the event thread, so the label is changed through
	 * invokeLater; ok picks the OK or NOK icon.
	 */
	private static void showResult(final JLabel label, final boolean ok, final String text) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				label.setIcon(ok ? Icons.ICON_OK : Icons.ICON_NOK);
				label.setText(text);
			}
		});
	}

	@Override
	public void reportDbConnectionOk() {
		showResult(labelDatabaseTest, true, "The database connection works.");
	}

	@Override
	public void reportDbConnectionFail(String message) {
		showResult(labelDatabaseTest, false, "The database connection failed: " + message);
	}

	@Override
	public void reportBlastOk() {
		showResult(labelBlastTest, true, "BLAST works.");
	}

	@Override
	public void reportBlastFail(String message) {
		showResult(labelBlastTest, false, "BLAST failed: " + message);
	}
}
