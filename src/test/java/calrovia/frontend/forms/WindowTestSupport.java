/*
 * Base for window tests: before each test it starts a context on the test database and shows the
 * main window, and after it disposes every window and closes the context. The helpers search
 * component trees depth-first, parent before children, to find buttons, labels, fields and file
 * choosers the way a user would see them. Changes to components run on the event thread through
 * invokeAndWait, while waitFor polls conditions from the test thread until the event thread's work
 * is visible.
 */
package calrovia.frontend.forms;

import calrovia.DatabaseTestSupport;
import calrovia.frontend.Icons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the program's context on the test database, shows the main window
 * and finds and drives its components as a user does, on a display (Xvfb in CI).
 */
public abstract class WindowTestSupport {

    /**
     * Gives each test its own folder, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ClassPathXmlApplicationContext context;
    Main main;

    @Before
    public void showWindow() throws Exception {
        context = DatabaseTestSupport.start();
        main = context.getBean("main", Main.class);
        SwingUtilities.invokeAndWait(() -> {
            // The size is set before showing so that layout, and with it the label-to-field
            // matching by position, is fixed.
            main.setSize(1000, 550);
            main.showMe();
        });
    }

    @After
    public void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // getWindows also lists dialogs and choosers opened during the test, so none of them
            // carry over to the next test.
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        context.close();
    }

    /** The sample tree: the first tree of the main window. */
    JTree sampleTree() {
        return find(main.getContentPane(), JTree.class, null);
    }

    /** The first component below root of the type whose text (for buttons) is the given one. */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            // With text null the first component of the type matches; with a text only buttons
            // with exactly that text match, so a non-button type never matches a non-null text.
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

    /** Whether an error report that holds the text is shown. */
    static boolean errorShown(String text) {
        for (Window window : Window.getWindows()) {
            // Only showing windows count, so a dialog that was closed is not reported.
            JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, null) : null;
            if (pane != null && String.valueOf(pane.getMessage()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 600 tries with 50 ms pauses allow about 30 seconds before the AssertionError.
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static void click(AbstractButton button) throws Exception {
        // invokeAndWait returns only after the click's listeners have run, so buttons that open
        // modal dialogs are clicked with invokeLater instead.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * Returns the first button, depth-first, that carries the shared open icon, compared by
     * identity.
     */
    static AbstractButton findByIcon(Container root) {
        for (Component child : root.getComponents()) {
            if (child instanceof AbstractButton && ((AbstractButton) child).getIcon() == Icons.ICON_OPEN) {
                return (AbstractButton) child;
            }
            AbstractButton found = child instanceof Container ? findByIcon((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text field on the line of the label with the given text. */
    static JTextField fieldBeside(Container root, String label) {
        JLabel found = null;
        // The loop does not stop, so with duplicate label texts the last one found wins.
        for (JLabel candidate : all(root, JLabel.class)) {
            if (label.equals(candidate.getText())) {
                found = candidate;
            }
        }
        for (JTextField field : all(root, JTextField.class)) {
            // A field matches when its vertical center is within 8 pixels of the label's; for a
            // label at y 100 with height 20 (center 110) and a field at y 98 with height 24
            // (center 110) the difference is 0, so the first such field in tree order is returned.
            if (Math.abs(field.getY() + field.getHeight() / 2 - found.getY() - found.getHeight() / 2) < 8) {
                return field;
            }
        }
        return null;
    }

    /**
     * Collects every matching component in the same depth-first order as find.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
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

    static JFileChooser chooser() {
        for (Window window : Window.getWindows()) {
            // Returns the chooser of the first showing window that holds one.
            if (window.isShowing() && find(window, JFileChooser.class, null) != null) {
                return find(window, JFileChooser.class, null);
            }
        }
        return null;
    }

    /** Waits for a file chooser, chooses the files in it and approves. */
    static void choose(File... files) throws Exception {
        waitFor(() -> chooser() != null);
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = chooser();
            // A chooser with multi-selection gets all the files; any other gets only the first,
            // and the rest are ignored.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            } else {
                chooser.setSelectedFile(files[0]);
            }
            // Approving closes the chooser as if the user pressed its accept button, which lets
            // the blocked caller go on.
            chooser.approveSelection();
        });
    }
}
