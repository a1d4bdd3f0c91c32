/*
 * Tests that act on the main window the way a user would, through Swing components looked up by
 * type, caption, icon or neighbouring label. Each test changes Swing state on the event thread
 * with invokeAndWait or invokeLater, and then polls with waitFor until the window shows the
 * expected result. The window's work is checked against the DAO beans from the shared context, and
 * some tests write to the database directly through those beans. Sample creation always goes
 * through createSample, which leaves the import panel showing. Imports go through importFile,
 * which uses the file chooser.
 */
package calrovia.frontend.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrovia.DatabaseTestSupport;
import calrovia.backend.persistence.PrimerDao;
import calrovia.backend.persistence.SampleDao;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.MutableSettings;
import calrovia.backend.settings.SettingsManager;
import calrovia.data.Primer;
import calrovia.data.Sample;
import calrovia.data.SampleImpl;
import calrovia.frontend.Icons;
import calrovia.frontend.SampleTreeModel;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * Drives the main window and its panels as a user does, on a display (Xvfb in CI).
 */
public class MainWindowTest extends WindowTestSupport {

    /**
     * Compares by exact name against every sample the tree model currently shows and stops at the
     * first match, so waitFor can poll it until a refresh lands.
     */
    private boolean treeShows(String sampleName) {
        for (Sample sample : context.getBean(SampleTreeModel.class).getShownSamples()) {
            if (sample.getName().equals(sampleName)) {
                return true;
            }
        }
        return false;
    }

    /** Creates a sample in the sample management, which then shows the import panel. */
    private void createSample(String name) throws Exception {
        // The panel is fetched by bean name and must be showing before typing, otherwise the text
        // field would not be there to find.
        ContentPanel management = context.getBean("sampleManagementPanel", ContentPanel.class);
        waitFor(() -> management.isShowing());
        // The text is set inside invokeAndWait, so it is in place before the click below reads it.
        SwingUtilities.invokeAndWait(() -> find(management, JTextField.class, null).setText(name));
        click(find(management, AbstractButton.class, "Save as New"));
        // Returning only once the tree lists the name lets callers rely on the sample being
        // stored.
        waitFor(() -> treeShows(name));
    }

    /** Chooses the file in the import panel's file chooser and presses Import. */
    private void importFile(SampleInitPanel panel, File file) throws Exception {
        // The icon button is queued with invokeLater so the test thread is not held while the
        // chooser it opens is up; choose then answers that chooser.
        SwingUtilities.invokeLater(() -> findByIcon(panel).doClick());
        choose(file);
        AbstractButton importButton = find(panel, AbstractButton.class, "Import");
        // Import becomes usable only after a file is chosen, and a click on a disabled button
        // would do nothing.
        waitFor(importButton::isEnabled);
        click(importButton);
    }

    /** The chart window that the sample panel's print button opens. */
    private JFrame printableChart() {
        // Returns null until a second showing frame other than the main window exists, which is
        // why callers use it inside waitFor.
        for (Window window : Window.getWindows()) {
            if (window instanceof JFrame && window != main && window.isShowing()) {
                return (JFrame) window;
            }
        }
        return null;
    }

    private boolean statusShows(String text) {
        // The status text must equal a label's whole text; a partial match does not count.
        for (JLabel label : all(main.getContentPane(), JLabel.class)) {
            if (text.equals(label.getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void windowShowsTheSampleTreeAndTheDatabaseStatus() throws Exception {
        // The sample is written straight through the DAO, bypassing the window, so the tree shows
        // it only after Refresh.
        SampleImpl stored = new SampleImpl();
        stored.setName("soil C");
        stored.setCreated(new DateTime());
        context.getBean(SampleDao.class).insertSample(stored);
        click(find(main.getContentPane(), AbstractButton.class, "Refresh"));
        // A row count of 1 also proves that nothing besides this sample is listed.
        waitFor(() -> treeShows("soil C") && sampleTree().getRowCount() == 1);
        waitFor(() -> statusShows("Connected to the database"));

        // Deleting and refreshing must empty the tree, which shows that Refresh reloads the
        // samples rather than only adding to them.
        context.getBean(SampleDao.class).deleteSample(stored.getSampleId());
        click(find(main.getContentPane(), AbstractButton.class, "Refresh"));
        waitFor(() -> sampleTree().getRowCount() == 0);
    }

    @Test
    public void newSampleAppearsInTheTreeAndTakesAFastaImport() throws Exception {
        createSample("soil A");
        SampleInitPanel init = context.getBean(SampleInitPanel.class);
        waitFor(() -> init.isShowing());

        File reads = folder.newFile("reads.fna");
        // Reads a and b carry identical bases and c holds an N. The assertion below expects two
        // stored sequences from these three reads.
        Files.write(reads.toPath(), ">a\nACGTACGTACGTACGTACGTACGT\n>b\nACGTACGTACGTACGTACGTACGT\n>c\nTTTTGGGGCCCCAAAATTTTGGGN\n".getBytes("US-ASCII"));
        importFile(init, reads);
        // Proceed replaces Import only after the import finishes, so the database checks below see
        // the stored data.
        waitFor(() -> find(init, AbstractButton.class, "Proceed") != null);

        // get(0) relies on this test's sample being the only one in the database.
        Sample stored = context.getBean(SampleDao.class).getSamples().get(0);
        assertEquals(2, context.getBean(SampleDao.class).getSampleIncludingDependencies(stored.getSampleId()).getSequences().size());
        assertTrue(stored.getChecksum() != null);

        // the allowed symbols are those of all reads, and runs of spaces may part them
        click(find(init, AbstractButton.class, "Proceed"));
        ContentPanel samplePanel = context.getBean("samplePanel", ContentPanel.class);
        // The symbols appear sorted and separated by single spaces.
        waitFor(() -> samplePanel.isShowing() && "A C G N T".equals(fieldBeside(samplePanel, "Allowed Symbols:").getText()));

        // the printable histogram's double-click animation ends with its window
        AbstractButton print = all(samplePanel, AbstractButton.class).stream().filter(button -> button.getIcon() == Icons.ICON_PRINTER).findFirst().get();
        // the button opens the histogram once the statistics are done
        waitFor(() -> print.getActionListeners().length > 0);
        // The button gets its listener late, so clicking before the wait above could do nothing.
        click(print);
        waitFor(() -> printableChart() != null);
        JFrame chart = printableChart();
        Component histogram = chart.getContentPane().getComponent(0);
        // A click count of 2 at (10, 10) is dispatched straight to the chart component on the
        // event thread.
        SwingUtilities.invokeAndWait(() -> histogram.dispatchEvent(
                new MouseEvent(histogram, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, 2, false)));
        // The histogram leaving its parent is taken as the end of the animation.
        waitFor(() -> histogram.getParent() == null);
        SwingUtilities.invokeAndWait(chart::dispose);
        // Any thread at MIN_PRIORITY counts as the animation's, so the test goes on only once no
        // such thread remains after dispose.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getPriority() == Thread.MIN_PRIORITY));

        // The same symbols, but with a leading space and a double space; Create Run must still
        // open the run set-up.
        SwingUtilities.invokeAndWait(() -> fieldBeside(samplePanel, "Allowed Symbols:").setText(" A  C G N T"));
        click(find(samplePanel, AbstractButton.class, "Create Run"));
        waitFor(() -> context.getBean(SampleRunInitPanel.class).isShowing());

        // the next new sample's panel imports again
        click(find(main.getContentPane(), AbstractButton.class, "Samples"));
        // SampleInitPanel is a single bean that the earlier import switched to Proceed, so Import
        // must come back for the next sample.
        createSample("soil D");
        waitFor(() -> find(init, AbstractButton.class, "Import") != null);
    }

    @Test
    public void failedImportLeavesTheButtonsUsable() throws Exception {
        createSample("soil B");
        SampleInitPanel init = context.getBean(SampleInitPanel.class);
        waitFor(() -> init.isShowing());

        // an empty file is read, but the database refuses to store no sequences
        importFile(init, folder.newFile("empty.fna"));
        // The error dialog's text is what shows that the empty import failed at the storing step.
        waitFor(() -> errorShown("Error writing sequences to database"));
        // Both the Import button and the chooser's icon button must be enabled again, otherwise no
        // retry would be possible.
        waitFor(() -> find(init, AbstractButton.class, "Import").isEnabled() && findByIcon(init).isEnabled());
    }

    @Test
    public void primerSavedInThePrimerManagementIsListed() throws Exception {
        ContentPanel primers = context.getBean("primerManagementPanel", ContentPanel.class);
        // Primers switches the main window's content to the primer management.
        click(find(main.getContentPane(), AbstractButton.class, "Primers"));
        waitFor(() -> primers.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            fieldBeside(primers, "Primer Name:").setText("27F");
            fieldBeside(primers, "Primer Sequence:").setText("AGAGTTTGATCMTGGCTCAG");
        });
        click(find(primers, AbstractButton.class, "Save as New"));
        // Saving is polled through the DAO, and get(0) below relies on this primer being the only
        // one.
        waitFor(() -> !context.getBean(PrimerDao.class).getPrimers().isEmpty());
        // The pattern is stored as typed, ambiguity code M included.
        assertEquals("AGAGTTTGATCMTGGCTCAG", context.getBean(PrimerDao.class).getPrimers().get(0).getPattern());

        // an edit saved with a blank pattern stores nothing and leaves the listed primer as it was
        JList<?> list = find(primers, JList.class, null);
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        // Edit is enabled only once a primer is selected.
        waitFor(() -> find(primers, AbstractButton.class, "Edit").isEnabled());
        click(find(primers, AbstractButton.class, "Edit"));
        // Switching to edit mode is recognised by the Save button appearing.
        waitFor(() -> find(primers, AbstractButton.class, "Save") != null);
        SwingUtilities.invokeAndWait(() -> {
            fieldBeside(primers, "Primer Name:").setText("16S");
            fieldBeside(primers, "Primer Sequence:").setText("");
        });
        click(find(primers, AbstractButton.class, "Save"));
        // This is read right after the click, with no wait; the listed name must still be 27F and
        // not 16S.
        assertEquals("27F", ((Primer) list.getModel().getElementAt(0)).getName());
    }

    @Test
    public void passwordTypedIntoThePromptConnects() throws Exception {
        // Clearing the stored password makes the next Refresh prompt for it.
        MutableSettings settings = DatabaseTestSupport.testSettings();
        String password = settings.getString(Key.DB_PASSWORD);
        settings.setValue(Key.DB_PASSWORD, null);
        context.getBean(SettingsManager.class).deploySettings(settings);
        click(find(main.getContentPane(), AbstractButton.class, "Refresh"));
        // The prompt is recognised by keyboard focus landing in a password field.
        waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JPasswordField);

        // Robot sends real key events to whatever holds focus. Each character is mapped with
        // getExtendedKeyCodeForChar, and the trailing newline becomes Enter, which submits the
        // prompt.
        Robot robot = new Robot();
        for (char c : (password + "\n").toCharArray()) {
            int key = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        waitFor(() -> statusShows("Connected to the database"));
    }
}
