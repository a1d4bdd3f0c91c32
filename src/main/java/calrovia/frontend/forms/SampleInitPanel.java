/*
 * Swing panel that fills a sample with sequence data. The user picks a FASTA (.fna) file, sets
 * optional truncation, length and singleton filters, and starts an import. Spring injects the four
 * collaborators through the @Required setters and then calls afterPropertiesSet, which adds a
 * progress listener to the importer. setSample supplies the sample that an import fills. The
 * import runs on its own thread: the importer reads the file, the DAO inserts the result, and
 * widget updates are queued on the event thread. The listener and the import thread share
 * successMessage and the progress bar, and the done flag turns the import button into a Proceed
 * button that hands the sample to the active selector.
 */
package calrovia.frontend.forms;

import calrovia.backend.BackendException;
import calrovia.backend.SequenceImporter;
import calrovia.backend.TaskListener;
import calrovia.backend.persistence.InputSequenceDao;
import calrovia.data.MutableSample;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.ActiveSampleAndSampleRunSelector;
import calrovia.frontend.Icons;
import calrovia.frontend.StatusDisplay;
import calrovia.frontend.TextUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * The panel is built in the constructor and then wired by Spring. It implements InitializingBean
 * so that the listener is added only once the importer has been injected.
 */
class SampleInitPanel extends ContentPanel implements InitializingBean
{
	private ActiveSampleAndSampleRunSelector activeSelector;
	private StatusDisplay statusDisplay;
	private MutableSample sample;
	/**
	 * The file chosen in the dialog. It is null until one is picked and again after setSample. It
	 * enables the import button, sets where the next dialog starts, and is the file handed to the
	 * importer.
	 */
	private File loaded = null;
	/**
	 * Set true on the event thread once an import has finished. While it is true the import button
	 * reads Proceed, and clicking it hands the sample to activeSelector instead of importing
	 * again. It is volatile because setSample writes it directly rather than through the event
	 * queue.
	 */
	private volatile boolean done = false;
	
	private SequenceImporter importer;
	private InputSequenceDao inputSequenceDao;
	/**
	 * Summary text that the listener's reportSuccess builds on the event thread. The import thread
	 * shows it in the progress bar when it finishes, and it is null until the first reportSuccess.
	 */
	private String successMessage;

	private JButton buttonImport;
	private JButton buttonOpenFile;
	private JCheckBox deleteLonger;
	private JTextField deleteLongerInput;
	private JLabel deleteLongerText;
	private JCheckBox deleteShorter;
	private JTextField deleteShorterInput;
	private JLabel deleteShorterText;
	private JCheckBox deleteSingletons;
	private JLabel labelImport;
	private JPanel panelImport;
	private JSeparator separatorFile;
	private JSeparator separatorOptions;
	private JLabel labelStatus;
	private JProgressBar progress;
	private JTextField textFile;
	private JCheckBox truncate;
	private JTextField truncateAfter;
	private JLabel truncateAfterText;
	
	SampleInitPanel()
	{
		// The header starts empty and is replaced by the sample's view in setSample.
		super(Icons.ICON_SAMPLE, "");
		initComponents();
	}
	
	@Required
	public void setInputSequenceDao(InputSequenceDao inputSequenceDao)
	{
		this.inputSequenceDao = inputSequenceDao;
	}

	@Required
	public void setImporter(SequenceImporter importer)
	{
		this.importer = importer;
	}

	@Required
	public void setActiveSelector(ActiveSampleAndSampleRunSelector activeSelector)
	{
		this.activeSelector = activeSelector;
	}

	@Required
	public void setStatusDisplay(StatusDisplay statusDisplay)
	{
		this.statusDisplay = statusDisplay;
	}

	/**
	 * Resets the panel for a new sample: the chosen file is cleared and done is reset, so the
	 * import button reads "Import" and imports again. Widget changes are queued on the event
	 * thread.
	 */
	public void setSample(MutableSample sample)
	{
		this.sample = sample;
		setHeader(TextUtil.wrapInHtmlTags(sample.getShortView(ToStringMode.HTML)));
		// Clearing loaded also means the next file dialog starts from the DataDir setting or its
		// fallbacks rather than from the previous sample's file.
		this.loaded = null;
		this.done = false;
		SwingUtilities.invokeLater(new Runnable(){ public void run() {
			textFile.setText(null);
			buttonImport.setEnabled(false);
			buttonImport.setText("Import");
			buttonOpenFile.setEnabled(true);
			progress.setString("");
			labelStatus.setIcon(null);
		}});
	}
	
	public void afterPropertiesSet() throws Exception
	{
		// start holds the time of the first reported event and stays 0 until then. It is only
		// assigned while still 0, and reportProgress uses it as the clock for its remaining-time
		// estimate.
		importer.addTaskListener(new TaskListener(){ private long start = 0L;
			public void reportEvent(String format)
			{
				if(start == 0L)
					start = System.currentTimeMillis();
			}
			// Results arrive keyed by total, uniques and singletons. The message is only stored
			// here; the import thread's completion step puts it on screen, not this callback.
			public void reportSuccess(final Hashtable<String,Object> results)
			{
				SwingUtilities.invokeLater(new Runnable(){ public void run(){
					successMessage =
						  results.get("total")
						+ " sequences (" + results.get("uniques") + " unique tags) read, "
						+ results.get("singletons")
						+ " of which occurred only once.";
				}});
			}
			// On failure the BackendException stored under that key is printed to standard error.
			// The controls are unlocked so the user can pick another file or retry, and done stays
			// false.
			public void reportFail(final Hashtable<String,Object> results)
			{
				SwingUtilities.invokeLater(new Runnable(){public void run(){
					labelStatus.setIcon(Icons.ICON_NOK);
					progress.setString("Sequence import failed.");
					BackendException e = (BackendException)results.get("BackendException");
					System.err.println(e.getMessage());
					statusDisplay.setWorking(false);
					buttonOpenFile.setEnabled(true);
					buttonImport.setEnabled(true);
				}});
			}
			// Inside this callback done and total are the listener's record counts; this done
			// parameter hides the panel's done flag.
			public void reportProgress(final long done, final long total)
			{
				SwingUtilities.invokeLater(new Runnable(){public void run(){
					// Updates are thinned to every 100th record. When total is not below
					// Integer.MAX_VALUE, only the final call, where done equals total, changes the
					// bar.
					if(					(total < Integer.MAX_VALUE && done % 100 == 0) ||
							(done == total)				)
					{
						long t = total;
						long d = done;
						// JProgressBar takes int bounds, so both counts are divided by 10 together
						// until the total fits, keeping their ratio. For example, total and done
						// of 5,000,000,000 each become 500,000,000 after one pass.
						while(t > Integer.MAX_VALUE)
						{
							t /= 10; d /= 10;
						}
						progress.setIndeterminate(false);
						progress.setMaximum((int)t);
						progress.setValue((int)d);
						// The estimate is elapsed time per record times the records left. After
						// 10,000 ms and 200 of 1,000 records it gives 10000 / 200 * 800 = 40,000
						// ms. With no start time, or while done is 0, the plain message is shown
						// instead, which keeps a zero count out of the divisor.
						if(done > 0 && start > 0)
						{
							progress.setString(
								"Writing sequences to database... ("
								 + TextUtil.formatTime(Math.round(((double)System.currentTimeMillis() - start) / done * (total - done)))
								 + " remaining)"	);
						}
						else
							progress.setString("Writing sequences to database...");
					}
				}});
			}
		});
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {

        labelImport = new JLabel();
        textFile = new JTextField();
        buttonOpenFile = new JButton();
        separatorFile = new JSeparator();
        truncate = new JCheckBox();
        truncateAfter = new JTextField();
        truncateAfterText = new JLabel();
        deleteSingletons = new JCheckBox();
        deleteShorter = new JCheckBox();
        deleteShorterInput = new JTextField();
        deleteShorterText = new JLabel();
        deleteLonger = new JCheckBox();
        deleteLongerInput = new JTextField();
        deleteLongerText = new JLabel();
        separatorOptions = new JSeparator();
        panelImport = new JPanel();
        buttonImport = new JButton();
        labelStatus = new JLabel();
        progress = new JProgressBar();

        labelImport.setText("Import sequence data:");

        // The field is read-only, so the path only changes through the chooser. Clicking the field
        // opens the chooser while no file is chosen.
        textFile.setEditable(false);
        textFile.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                textFileMouseClicked(evt);
            }
        });

        buttonOpenFile.setIcon(Icons.ICON_OPEN);
        buttonOpenFile.setToolTipText("Load a FASTA file...");
        buttonOpenFile.setMaximumSize(new Dimension(28, 28));
        buttonOpenFile.setMinimumSize(new Dimension(28, 28));
        buttonOpenFile.setPreferredSize(new Dimension(28, 28));
        buttonOpenFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonOpenFileActionPerformed(evt);
            }
        });

        truncate.setText("Truncate sequences after:");
        truncate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                truncateActionPerformed(evt);
            }
        });

        // The default limits are truncate after 100, skip shorter than 20 and skip longer than
        // 100. Each field starts disabled and its checkbox handler enables it; the import thread
        // parses a field only when its box is ticked.
        truncateAfter.setText("100");
        truncateAfter.setEnabled(false);

        truncateAfterText.setText("characters");

        deleteSingletons.setText("Skip sequences which only occur once");

        deleteShorter.setText("Skip sequences shorter than:");
        deleteShorter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteShorterActionPerformed(evt);
            }
        });

        deleteShorterInput.setText("20");
        deleteShorterInput.setEnabled(false);
        deleteShorterInput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteShorterInputActionPerformed(evt);
            }
        });

        deleteShorterText.setText("characters");

        deleteLonger.setText("Skip sequences longer than:");
        deleteLonger.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteLongerActionPerformed(evt);
            }
        });

        deleteLongerInput.setText("100");
        deleteLongerInput.setEnabled(false);

        deleteLongerText.setText("characters");

        panelImport.setLayout(new GridBagLayout());

        buttonImport.setText("Import");
        // Import stays disabled until a file has been chosen in the dialog.
        buttonImport.setEnabled(false);
        buttonImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonImportActionPerformed(evt);
            }
        });
        // The import button, the status icon and the progress bar sit in one row. The bar's
        // gridwidth of 0 (GridBagConstraints.REMAINDER) and weightx of 1 let it fill the rest of
        // the width.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        panelImport.add(buttonImport, gridBagConstraints);

        labelStatus.setMaximumSize(new Dimension(28, 28));
        labelStatus.setMinimumSize(new Dimension(28, 28));
        labelStatus.setPreferredSize(new Dimension(28, 28));
        panelImport.add(labelStatus, new GridBagConstraints());

        // The bar starts disabled with an empty painted string. The import enables it, and both
        // the listener and the import thread write status text into it.
        progress.setEnabled(false);
        progress.setPreferredSize(new Dimension(250, 23));
        progress.setString("");
        progress.setStringPainted(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        panelImport.add(progress, gridBagConstraints);

        // GroupLayout needs every component placed in both the horizontal and the vertical group;
        // a component added to only one of them leaves the layout unusable.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(panelImport, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(deleteSingletons, GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(truncate)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(truncateAfter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(truncateAfterText))
                    .addComponent(separatorFile, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(textFile, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonOpenFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(labelImport, GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(deleteShorter)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(deleteShorterInput))
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(deleteLonger)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(deleteLongerInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(deleteLongerText))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(deleteShorterText))))
                    .addComponent(separatorOptions, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE))
                        .addContainerGap())
        );
        // Vertically the rows run: heading, file row, separator, truncate row, singleton box,
        // shorter row, longer row, separator, import row. The trailing gap of at least 33 absorbs
        // extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelImport)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(buttonOpenFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(separatorFile, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(truncate)
                    .addComponent(truncateAfter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(truncateAfterText))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(deleteSingletons)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deleteShorter)
                    .addComponent(deleteShorterInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(deleteShorterText))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deleteLonger)
                    .addComponent(deleteLongerInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(deleteLongerText))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(separatorOptions, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelImport, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(33, Short.MAX_VALUE))
        );
    }// </editor-fold>

	/**
	 * Opens the file chooser on the event thread, reached from the open button and from a click on
	 * the path field. It never reads evt, so it may be called with null.
	 */
	private void buttonOpenFileActionPerformed(ActionEvent evt)
	{
		String path =null;
		try
		{
			// The preferred start folder is the first line of the file DataDir under the .calrovia2
			// folder in the user's home directory. A missing or unreadable file leaves path null,
			// and the fallbacks below apply.
			File dataDirFile = new File(new File(System.getProperty("user.home"), ".calrovia2"), "DataDir");
			java.io.BufferedReader in = new java.io.BufferedReader(new FileReader(dataDirFile));
			// readLine returns null for an empty DataDir file, which also leads to the fallbacks.
			path = in.readLine();
			in.close();
		}
		catch(IOException e){  }
		// The fallback is used when no folder was read or the folder no longer exists. It tries a
		// CalroVia folder under the ProgramData environment variable, then ProgramData itself, then
		// the working directory.
		if( path == null || !(new File(path).exists()))
		{
			// determine path of where to open the file chooser
			String programData = System.getenv("ProgramData");
			if(null != programData)
			{
				String possibleLocation = programData + System.getProperty("file.separator") + "CalroVia";
				if(new File(possibleLocation).exists())
					path = possibleLocation;
				else
					path = programData;
			}
			else
			{
				path = System.getProperty("user.dir");
			}
		}
		
		// A file chosen earlier takes precedence over every folder found above as the start
		// location.
		path = (loaded != null) ? loaded.getPath() : path;
		JFileChooser chooser = new JFileChooser(path);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileHidingEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileNameExtensionFilter("FASTA Sequence Files (*.fna)", "fna"));
		// showOpenDialog blocks until the dialog closes. The outcome is then read from
		// getSelectedFile rather than from the returned option.
		chooser.showOpenDialog(this);
		if(chooser.getSelectedFile() != null)
			{
			loaded = chooser.getSelectedFile();
			textFile.setText(loaded.getAbsolutePath());
		}
		// The button is enabled whenever any file is loaded, so cancelling the dialog after an
		// earlier choice keeps that earlier file ready to import.
		if(loaded != null)
			buttonImport.setEnabled(true);
	}

	/**
	 * The same button imports first and, once done is set, proceeds to the sample. The import runs
	 * on a new thread so the event thread stays free to paint progress.
	 */
	private void buttonImportActionPerformed(ActionEvent evt)
	{
		if(done)
		{
			activeSelector.selectSample(sample);
			return;
		}
		// Locking the open and import buttons keeps the file from changing and the import from
		// being started again while it runs.
		SwingUtilities.invokeLater(new Runnable(){ public void run() {
			buttonOpenFile.setEnabled(false);
			buttonImport.setEnabled(false);
			progress.setEnabled(true);
			labelStatus.setIcon(Icons.ICON_PROC);
			progress.setString("Reading input file");
			progress.setIndeterminate(true);
		}});
		statusDisplay.setWorking(true);
		new Thread(){ @Override public void run(){
			try
			{
				// The options are read at the start of the thread, and an unticked option leaves
				// its limit null. A field that is not a number throws NumberFormatException before
				// the importer is called.
				boolean truncate = SampleInitPanel.this.truncate.isSelected();
				boolean deleteSingletons = SampleInitPanel.this.deleteSingletons.isSelected();
				boolean deleteShorter = SampleInitPanel.this.deleteShorter.isSelected();
				boolean deleteLonger = SampleInitPanel.this.deleteLonger.isSelected();
				Integer truncateAfter = null;
				if(truncate)
				{
					truncateAfter = Integer.parseInt(SampleInitPanel.this.truncateAfter.getText());
				}
				Integer minLength = null;
				if(deleteShorter)
				{
					minLength = Integer.parseInt(SampleInitPanel.this.deleteShorterInput.getText());
				}
				Integer maxLength = null;
				if(deleteLonger)
				{
					maxLength = Integer.parseInt(SampleInitPanel.this.deleteLongerInput.getText());
				}
				// Settings starts from the defaults and each with-call sets one option; null
				// limits and false flags are passed on unchanged.
				SequenceImporter.Settings settings =
						SequenceImporter.Settings.defaults()
						.withTruncateAfterLength(truncateAfter)
						.withDeleteSingletons(deleteSingletons)
						.withMinimumLength(minLength)
						.withMaximumLength(maxLength);
				// The importer reads loaded for the sample with these settings. Its result carries
				// the checksum, the sequences and their ids, which the following steps use in
				// turn.
				SequenceImporter.Result result = importer.importSequencesFromFileFor(sample, loaded, settings);
				sample.setChecksum(result.getChecksum()); // set checksum for newly imported sequences
				SwingUtilities.invokeLater(new Runnable(){ public void run(){
					progress.setString("File read; inserting sequences in database...");
				}});
				// The sequences and ids go to the database before setSequences stores them on the
				// sample. A failed insert therefore skips setSequences, though the checksum has
				// already been set.
				inputSequenceDao.insertSequencesForSample(sample, result.getSequences(), result.getSeqIds());
				sample.setSequences(result.getSequences());
				SwingUtilities.invokeLater(new Runnable(){ public void run(){
					// done is set on the event thread in the same step that relabels the button
					// Proceed, so the button's text and its behaviour change together.
					done = true;
					labelStatus.setIcon(Icons.ICON_OK);
					progress.setIndeterminate(false);
					progress.setValue(0);
					progress.setString(successMessage);
					buttonImport.setText("Proceed");
					buttonImport.setEnabled(true);
					statusDisplay.setWorking(false);
					activeSelector.refreshSampleTree(true);
				}});
			}
			catch(Exception e)
			{
				// A bad number stops the import before any file is read; any other failure is
				// reported as an error writing the sequences. Either way the controls are reset
				// for the user to correct the input or choose another file and retry.
				statusDisplay.reportError(e instanceof NumberFormatException ? "Invalid Number" : "Error writing sequences to database", e);
				SwingUtilities.invokeLater(new Runnable(){ public void run(){
					labelStatus.setIcon(null);
					progress.setIndeterminate(false);
					progress.setString("");
					statusDisplay.setWorking(false);
					buttonOpenFile.setEnabled(true);
					buttonImport.setEnabled(true);
				}});
			}
		}}.start();
	}

	/**
	 * Each checkbox handler enables its number field only while its box is ticked, matching what
	 * the import thread parses.
	 */
	private void deleteLongerActionPerformed(ActionEvent evt)
	{
		deleteLongerInput.setEnabled(deleteLonger.isSelected());
	}

	private void deleteShorterActionPerformed(ActionEvent evt)
	{
		deleteShorterInput.setEnabled(deleteShorter.isSelected());
	}

	private void deleteShorterInputActionPerformed(ActionEvent evt)
	{
	}

	private void truncateActionPerformed(ActionEvent evt)
	{
		truncateAfter.setEnabled(truncate.isSelected());
	}

	/**
	 * Clicking the read-only path field opens the chooser only while no file is chosen; after that
	 * the open button must be used. Passing a null event is fine because the handler never reads
	 * it.
	 */
	private void textFileMouseClicked(MouseEvent evt)
	{
		if(loaded == null)
			buttonOpenFileActionPerformed(null);
	}
}
