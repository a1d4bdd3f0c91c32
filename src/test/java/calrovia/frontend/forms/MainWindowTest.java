package calrovia.frontend.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrovia.DatabaseTestSupport;
import calrovia.backend.persistence.PrimerDao;
import calrovia.backend.persistence.SampleDao;
import calrovia.data.Sample;
import calrovia.frontend.Icons;
import calrovia.frontend.SampleTreeModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Drives the main window and its panels as a user does, on a display (Xvfb in CI).
 */
public class MainWindowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassPathXmlApplicationContext context;
    private Main main;

    @Before
    public void showWindow() throws Exception {
        context = DatabaseTestSupport.start();
        main = context.getBean("main", Main.class);
        SwingUtilities.invokeAndWait(() -> {
            main.setSize(1000, 550);
            main.showMe();
        });
    }

    @After
    public void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        context.close();
    }

    /** The first component below root of the type whose text (for buttons) is the given one. */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && (text == null || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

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
        ContentPanel management = context.getBean("sampleManagementPanel", ContentPanel.class);
        waitFor(() -> main.getShownPanel() == management);
        SwingUtilities.invokeAndWait(() -> find(management, JTextField.class, null).setText(name));
        click(find(management, AbstractButton.class, "Save as New"));
        waitFor(() -> treeShows(name));
    }

    /** Chooses the file in the import panel's file chooser and presses Import. */
    private void importFile(SampleInitPanel panel, File file) throws Exception {
        SwingUtilities.invokeLater(() -> findByIcon(panel).doClick());
        waitFor(() -> chooser() != null);
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = chooser();
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        AbstractButton importButton = find(panel, AbstractButton.class, "Import");
        waitFor(importButton::isEnabled);
        click(importButton);
    }

    private static AbstractButton findByIcon(Container root) {
        for (Component child : root.getComponents()) {
            if (child instanceof AbstractButton && ((AbstractButton) child).getIcon() == Icons.ICON_OPEN) {
                return (AbstractButton) child;
            }
            if (child instanceof Container && findByIcon((Container) child) != null) {
                return findByIcon((Container) child);
            }
        }
        return null;
    }

    /** The text field on the line of the label with the given text. */
    private static JTextField fieldBeside(Container root, String label) {
        JLabel found = null;
        for (JLabel candidate : all(root, JLabel.class)) {
            if (label.equals(candidate.getText())) {
                found = candidate;
            }
        }
        for (JTextField field : all(root, JTextField.class)) {
            if (Math.abs(field.getY() + field.getHeight() / 2 - found.getY() - found.getHeight() / 2) < 8) {
                return field;
            }
        }
        return null;
    }

    private static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            if (child instanceof Container) {
                result.addAll(all((Container) child, type));
            }
        }
        return result;
    }

    private static JFileChooser chooser() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && find(window, JFileChooser.class, null) != null) {
                return find(window, JFileChooser.class, null);
            }
        }
        return null;
    }

    @Test
    public void windowShowsTheSampleTreeAndTheDatabaseStatus() throws Exception {
        waitFor(() -> main.isShowing() && main.getTree().getModel() == context.getBean(SampleTreeModel.class));
        assertEquals(context.getBean("sampleManagementPanel"), main.getShownPanel());
    }

    @Test
    public void newSampleAppearsInTheTreeAndTakesAFastaImport() throws Exception {
        createSample("soil A");
        SampleInitPanel init = context.getBean(SampleInitPanel.class);
        waitFor(() -> main.getShownPanel() == init);

        File reads = folder.newFile("reads.fna");
        Files.write(reads.toPath(), ">a\nACGTACGTACGTACGTACGTACGT\n>b\nACGTACGTACGTACGTACGTACGT\n>c\nTTTTGGGGCCCCAAAATTTTGGGG\n".getBytes("US-ASCII"));
        importFile(init, reads);
        waitFor(() -> find(init, AbstractButton.class, "Proceed") != null);

        Sample stored = context.getBean(SampleDao.class).getSamples().get(0);
        assertEquals(2, context.getBean(SampleDao.class).getSampleIncludingDependencies(stored.getSampleId()).getSequences().size());
        assertTrue(stored.getChecksum() != null);
    }

    @Test
    public void failedImportLeavesTheButtonsUsable() throws Exception {
        createSample("soil B");
        SampleInitPanel init = context.getBean(SampleInitPanel.class);
        waitFor(() -> main.getShownPanel() == init);

        File notes = folder.newFile("notes.fna");
        Files.write(notes.toPath(), "no fasta here\n".getBytes("US-ASCII"));
        importFile(init, notes);
        AbstractButton importButton = find(init, AbstractButton.class, "Import");
        waitFor(() -> importButton.isEnabled() && findByIcon(init).isEnabled());
    }

    @Test
    public void primerSavedInThePrimerManagementIsListed() throws Exception {
        ContentPanel primers = context.getBean("primerManagementPanel", ContentPanel.class);
        click(find(main.getContentPane(), AbstractButton.class, "Primers"));
        waitFor(() -> main.getShownPanel() == primers);
        SwingUtilities.invokeAndWait(() -> {
            fieldBeside(primers, "Primer Name:").setText("27F");
            fieldBeside(primers, "Primer Sequence:").setText("AGAGTTTGATCMTGGCTCAG");
        });
        click(find(primers, AbstractButton.class, "Save as New"));
        waitFor(() -> !context.getBean(PrimerDao.class).getPrimers().isEmpty());
        assertEquals("AGAGTTTGATCMTGGCTCAG", context.getBean(PrimerDao.class).getPrimers().get(0).getPattern());
    }
}
