/*
 * Serves as the application window and as the hub of the frontend. afterPropertiesSet builds the
 * sample tree, the tool bar and the status line once all panels, the tree model and the DAO are
 * injected, and showPanel places one ContentPanel at a time in the content area. Tree selections
 * go to selectSample or selectSampleRun, which prepare the matching panel and show it. Long work
 * runs on plain threads or through showDialogWhile, while most updates of this window's components
 * are posted to the event dispatch thread. The window also shows the database connection status
 * and asks the user for the database password.
 */
package calrovia.frontend.forms;

import calrovia.backend.SequenceFilter;
import calrovia.backend.io.SimilarityFile;
import calrovia.backend.persistence.DatabaseStatusListener;
import calrovia.backend.persistence.PasswordFromUserRequester;
import calrovia.backend.persistence.SampleDao;
import calrovia.data.MutableSample;
import calrovia.data.Sample;
import calrovia.data.SampleRun;
import calrovia.frontend.ActiveSampleAndSampleRunSelector;
import calrovia.frontend.Icons;
import calrovia.frontend.SampleTree;
import calrovia.frontend.SampleTreeCellRenderer;
import calrovia.frontend.SampleTreeModel;
import calrovia.frontend.SampleTreeSelectionModel;
import calrovia.frontend.StatusDisplay;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * The main window: the sample tree on the left, one {@link ContentPanel} at a
 * time on the right, the database status below. It reports errors and
 * progress for all panels and dispatches the selection of samples and sample
 * runs.
 */
public class Main extends JFrame implements StatusDisplay, ActiveSampleAndSampleRunSelector, DatabaseStatusListener,
		PasswordFromUserRequester, InitializingBean {

	private final Logger logger = Logger.getLogger(getClass());

	private SampleTreeModel sampleTreeModel;
	private SampleDao sampleDao;
	private ContentPanel sampleManagementPanel;
	private ContentPanel primerManagementPanel;
	private SampleInitPanel sampleInitPanel;
	private SamplePanel samplePanel;
	private ContentPanel settingsPanel;
	private SampleRunInitPanel sampleRunInitPanel;
	private SampleRunPanel sampleRunPanel;

	private final JTree tree = new JTree();
	private final JLabel labelHeader = new JLabel();
	private final JPanel panelContent = new JPanel(new BorderLayout());
	private final JLabel labelDatabase = new JLabel("Not connected", Icons.ICON_DISC, JLabel.LEFT);
	private final JProgressBar progressWorking = new JProgressBar();
	private final JToolBar toolBar = new JToolBar();
	/**
	 * This is the panel currently in the content area, and it is null before the first showPanel
	 * call. showPanel moves the header listener from it to the next panel.
	 */
	private ContentPanel shown;
	/**
	 * Copies each header change of the shown panel into the header label; showPanel registers it
	 * only on the shown panel.
	 */
	private final PropertyChangeListener headerListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			labelHeader.setText((String) evt.getNewValue());
		}
	};

	@Required
	public void setSampleTreeModel(SampleTreeModel sampleTreeModel) {
		this.sampleTreeModel = sampleTreeModel;
	}

	@Required
	public void setSampleDao(SampleDao sampleDao) {
		this.sampleDao = sampleDao;
	}

	@Required
	public void setSampleManagementPanel(ContentPanel sampleManagementPanel) {
		this.sampleManagementPanel = sampleManagementPanel;
	}

	@Required
	public void setPrimerManagementPanel(ContentPanel primerManagementPanel) {
		this.primerManagementPanel = primerManagementPanel;
	}

	@Required
	public void setSampleInitPanel(SampleInitPanel sampleInitPanel) {
		this.sampleInitPanel = sampleInitPanel;
	}

	@Required
	public void setSamplePanel(SamplePanel samplePanel) {
		this.samplePanel = samplePanel;
	}

	@Required
	public void setSettingsPanel(ContentPanel settingsPanel) {
		this.settingsPanel = settingsPanel;
	}

	@Required
	public void setSampleRunInitPanel(SampleRunInitPanel sampleRunInitPanel) {
		this.sampleRunInitPanel = sampleRunInitPanel;
	}

	@Required
	public void setSampleRunPanel(SampleRunPanel sampleRunPanel) {
		this.sampleRunPanel = sampleRunPanel;
	}

	/**
	 * Only the frame itself is set up here; the layout waits for afterPropertiesSet, because the
	 * panels and the model arrive through setters after construction.
	 */
	public Main() {
		super("CalroVia");
		setIconImage(Icons.CALROVIA_MAIN_ICON);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	/**
	 * Lays out the window once the panels and the tree model are set.
	 */
	@Override
	public void afterPropertiesSet() {
		tree.setModel(sampleTreeModel);
		tree.setSelectionModel(new SampleTreeSelectionModel());
		tree.setCellRenderer(new SampleTreeCellRenderer());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A JTree shows tooltips only after it is registered with the ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.setDragEnabled(true);
		tree.addTreeSelectionListener(new TreeSelectionListener() {

			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// A deselection has no new lead path, and in that case the shown panel stays as it
				// is.
				if (e.getNewLeadSelectionPath() == null) {
					return;
				}
				SampleTree node = (SampleTree) e.getNewLeadSelectionPath().getLastPathComponent();
				// Only sample and sample run nodes change the panel; selecting any other node type
				// does nothing.
				if (node.getType() == SampleTree.Type.SAMPLE) {
					selectSample((Sample) node.getContent());
				} else if (node.getType() == SampleTree.Type.SAMPLE_RUN) {
					selectSampleRun((SampleRun) node.getContent());
				}
			}
		});

		toolBar.setFloatable(false);
		addToolBarButton("Samples", sampleManagementPanel);
		addToolBarButton("Primers", primerManagementPanel);
		addToolBarButton("Settings", settingsPanel);
		JButton buttonRefresh = new JButton("Refresh", Icons.ICON_REFRESH);
		buttonRefresh.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The database read runs off the event thread so that the window stays responsive,
				// and refreshSampleTree reports its own errors.
				new Thread() {

					@Override
					public void run() {
						refreshSampleTree(true);
					}
				}.start();
			}
		});
		toolBar.add(buttonRefresh);

		labelHeader.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel panelRight = new JPanel(new BorderLayout());
		panelRight.add(labelHeader, BorderLayout.NORTH);
		panelRight.add(panelContent, BorderLayout.CENTER);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), panelRight);
		split.setDividerLocation(250);

		// The bar is indeterminate and stays hidden until setWorking(true) makes it visible.
		progressWorking.setIndeterminate(true);
		progressWorking.setVisible(false);
		JPanel panelStatus = new JPanel(new BorderLayout());
		panelStatus.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		panelStatus.add(labelDatabase, BorderLayout.CENTER);
		panelStatus.add(progressWorking, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(panelStatus, BorderLayout.SOUTH);
	}

	/**
	 * Adds a button to the tool bar that shows the given panel.
	 */
	private void addToolBarButton(String text, final ContentPanel panel) {
		JButton button = new JButton(text, panel.getIcon());
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showPanel(panel);
			}
		});
		toolBar.add(button);
	}

	/**
	 * Shows the window with the sample management and loads the samples into the tree.
	 */
	public void showMe() {
		setVisible(true);
		showPanel(sampleManagementPanel);
		// The samples load on a background thread after the window and the sample management panel
		// are visible, so the window appears before the database answers.
		new Thread() {

			@Override
			public void run() {
				refreshSampleTree(true);
			}
		}.start();
	}

	/**
	 * Shows the panel in the content area, with its icon and header. Runs on the event thread.
	 */
	public void showPanel(final ContentPanel panel) {
		// Calls from other threads are posted to the event thread and return at once, so the panel
		// may appear only after this method returns.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					showPanel(panel);
				}
			});
			return;
		}
		// Removing the listener from the previous panel stops its header changes from reaching the
		// label.
		if (shown != null) {
			shown.removePropertyChangeListener(ContentPanel.HEADER_PROPERTY, headerListener);
		}
		shown = panel;
		panel.addPropertyChangeListener(ContentPanel.HEADER_PROPERTY, headerListener);
		labelHeader.setIcon(panel.getIcon());
		labelHeader.setText(panel.getHeader());
		// Clearing the area first keeps exactly one panel in it.
		panelContent.removeAll();
		panelContent.add(panel, BorderLayout.CENTER);
		// onDisplay runs every time, even when the same panel is shown again, and it runs before
		// the layout is revalidated and repainted.
		panel.onDisplay();
		panelContent.revalidate();
		panelContent.repaint();
	}

	// StatusDisplay

	@Override
	public void reportError(final String msg, final Exception e) {
		// The error is logged at once in the calling thread, while the dialog is queued on the
		// event thread, so this method returns without waiting for the user.
		logger.error("<reportError>\t" + msg, e);
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The exception's message goes on its own line after msg. With no exception, or an
				// exception without a message, only msg is shown.
				JOptionPane.showMessageDialog(Main.this,
						e == null || e.getMessage() == null ? msg : msg + System.getProperty("line.separator") + e.getMessage(),
						"CalroVia - Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	@Override
	public void setWorking(final boolean working) {
		// The bar and the wait cursor both change on the event thread, which lets background
		// threads call this method.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				progressWorking.setVisible(working);
				setCursor(working ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
			}
		});
	}

	@Override
	public void showDialogWhile(String title, boolean canCancel, final Runnable r) {
		// The Runnable is wrapped as a Callable that returns null, so both variants share the same
		// dialog logic.
		showDialogWhile(title, canCancel, new Callable<Object>() {

			@Override
			public Object call() {
				r.run();
				return null;
			}
		});
	}

	/**
	 * On the event thread, runs the callable in another thread while a modal dialog with the
	 * title shows that it works; elsewhere it runs the callable directly.
	 */
	@Override
	public <T> T showDialogWhile(String title, boolean canCancel, Callable<T> r) {
		try {
			// Off the event thread no dialog appears and the callable runs in the calling thread;
			// any exception it throws is still reported by the catch below.
			if (!SwingUtilities.isEventDispatchThread()) {
				return r.call();
			}
			final JDialog dialog = new JDialog(this, title, true);
			// done runs when the task ends, whether it completed, failed or was cancelled. It
			// disposes the dialog on the event thread, which ends the modal setVisible call below.
			final FutureTask<T> task = new FutureTask<T>(r) {

				@Override
				protected void done() {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							dialog.dispose();
						}
					});
				}
			};
			JProgressBar progress = new JProgressBar();
			progress.setIndeterminate(true);
			dialog.getContentPane().add(progress, BorderLayout.CENTER);
			if (canCancel) {
				JButton cancel = new JButton("Cancel");
				cancel.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// cancel(true) interrupts the worker thread, but the callable stops only
						// if it reacts to the interrupt.
						task.cancel(true);
					}
				});
				dialog.getContentPane().add(cancel, BorderLayout.SOUTH);
			}
			dialog.pack();
			dialog.setLocationRelativeTo(this);
			// The worker must start before setVisible, because the modal dialog blocks this call
			// until done disposes it.
			new Thread(task).start();
			dialog.setVisible(true);
			// A cancelled task returns null without calling get, which would throw
			// CancellationException. An exception thrown by the callable comes out of get wrapped
			// in another exception and is reported in the catch block.
			return task.isCancelled() ? null : task.get();
		} catch (Exception e) {
			// Every failure, including one thrown by the callable, ends here: it is shown to the
			// user and null is returned.
			reportError(title + " failed.", e);
			return null;
		}
	}

	// ActiveSampleAndSampleRunSelector

	/**
	 * Shows the sample: its import while it has no sequences, else its statistics.
	 */
	@Override
	public void selectSample(Sample s) {
		// Every sample passed to this method must be a MutableSample, because the cast fails
		// otherwise.
		MutableSample sample = (MutableSample) s;
		// A sample without sequences opens the import panel instead of the statistics panel.
		if (sample.getSequences().isEmpty()) {
			sampleInitPanel.setSample(sample);
			showPanel(sampleInitPanel);
		} else {
			samplePanel.setSample(sample);
			showPanel(samplePanel);
		}
	}

	@Override
	public void initNewSample(MutableSample s) {
		// A copy of the shown samples with s appended replaces the model's data, so the list
		// returned by getShownSamples is not modified.
		List<Sample> samples = new ArrayList<Sample>(sampleTreeModel.getShownSamples());
		samples.add(s);
		sampleTreeModel.setData(samples);
		sampleInitPanel.setSample(s);
		showPanel(sampleInitPanel);
	}

	@Override
	public void deleteSample(MutableSample s) {
		// Samples are matched by id rather than by object, so a reloaded copy of the deleted
		// sample is removed as well.
		List<Sample> samples = new ArrayList<Sample>();
		for (Sample shownSample : sampleTreeModel.getShownSamples()) {
			if (shownSample.getSampleId() != s.getSampleId()) {
				samples.add(shownSample);
			}
		}
		sampleTreeModel.setData(samples);
	}

	/**
	 * Selects the run in the tree, which shows the run as the tree holds it.
	 */
	@Override
	public void selectSampleRun(final SampleRun r) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Selecting the path fires the tree listener, which calls this method again. On
				// that second pass the path equals the selection, so the panel is shown. A path
				// with no components means the run is not in the tree, and the panel is then shown
				// directly.
				TreePath path = sampleTreeModel.getPathToSampleRun(r);
				if (path.getPathCount() > 0 && !path.equals(tree.getSelectionPath())) {
					tree.setSelectionPath(path);
					return;
				}
				sampleRunPanel.setSampleRun(r);
				showPanel(sampleRunPanel);
			}
		});
	}

	@Override
	public void initNewSampleRunFromSimFile(Sample s, SimilarityFile simFile) {
		// This cast assumes the sample is a MutableSample, as in selectSample.
		sampleRunInitPanel.setSampleAndSimilarityFile((MutableSample) s, simFile);
		showPanel(sampleRunInitPanel);
	}

	@Override
	public void initNewSampleRunWithFilter(Sample s, SequenceFilter filter) {
		sampleRunInitPanel.setSampleAndFilter((MutableSample) s, filter);
		showPanel(sampleRunInitPanel);
	}

	/**
	 * @param forceRefresh whether all samples are read again from the database; else the tree
	 * is only redrawn
	 */
	@Override
	public void refreshSampleTree(boolean forceRefresh) {
		// false only redraws the tree from the model's current data and does not touch the
		// database.
		if (!forceRefresh) {
			sampleTreeModel.refreshView();
			return;
		}
		try {
			// The Refresh button and showMe call this from background threads, so this query does
			// not block the event thread; any failure becomes an error dialog.
			List<? extends Sample> samples = sampleDao.getSamples();
			sampleTreeModel.setData(samples);
		} catch (Exception e) {
			reportError("Could not load the samples from the database.", e);
		}
	}

	// DatabaseStatusListener

	private void showDatabaseStatus(final String text, final javax.swing.Icon icon) {
		// Connection events may arrive on any thread, so the label's text and icon are changed on
		// the event thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				labelDatabase.setText(text);
				labelDatabase.setIcon(icon);
			}
		});
	}

	@Override
	public void onStartConnectionAttempt() {
		showDatabaseStatus("Connecting to the database...", Icons.ICON_PROC);
	}

	@Override
	public void onConnectionEstablished() {
		showDatabaseStatus("Connected to the database", Icons.ICON_CON);
	}

	@Override
	public void onConnectionClosed() {
		showDatabaseStatus("Not connected", Icons.ICON_DISC);
	}

	// PasswordFromUserRequester

	/**
	 * Asks for the password in a dialog, on the event thread.
	 */
	@Override
	public String requestPassword() {
		// Carries the answer across threads, because the prompt runs on the event thread while the
		// caller may be waiting in invokeAndWait.
		final AtomicReference<String> password = new AtomicReference<String>();
		Runnable ask = new Runnable() {

			@Override
			public void run() {
				final JPasswordField field = new JPasswordField(20);
				// the field takes the focus when the prompt opens; OK stays the default button
				JOptionPane pane = new JOptionPane(new Object[] {"Password of the database user:", field},
						JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {

					@Override
					public void selectInitialValue() {
						super.selectInitialValue();
						field.requestFocusInWindow();
					}
				};
				JDialog dialog = pane.createDialog(Main.this, "CalroVia - Database Password");
				dialog.setVisible(true);
				// Each request builds a new dialog, and it is disposed as soon as the modal call
				// returns.
				dialog.dispose();
				// getValue holds the chosen option as an Integer, or null when the dialog is
				// closed without a choice. Only OK stores the password, so Cancel or closing the
				// dialog yields null.
				if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
					password.set(new String(field.getPassword()));
				}
			}
		};
		try {
			// invokeAndWait cannot be called from the event thread itself, so on that thread the
			// prompt runs directly.
			if (SwingUtilities.isEventDispatchThread()) {
				ask.run();
			} else {
				SwingUtilities.invokeAndWait(ask);
			}
		} catch (Exception e) {
			// An interrupted or failed prompt is only logged, and the method then returns null
			// just as if the user had cancelled.
			logger.warn("<requestPassword>\tCould not ask for the password", e);
		}
		return password.get();
	}
}
