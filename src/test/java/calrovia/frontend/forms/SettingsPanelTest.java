/*
 * Drives the settings panel through the real main window: each test opens it with the Settings
 * button, types values into fields found by their labels, presses buttons and waits for the
 * outcome. One test saves the settings to a file, checks that the log shows the saved value but
 * not the database password, and starts a second context to check that both the value and the file
 * path are read back. The other tests expect the OK icon from the database and BLAST tests first,
 * then the NOK icon with an error text once a bad value has been entered.
 */
package calrovia.frontend.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import calrovia.DatabaseTestSupport;
import calrovia.backend.evaluation.BlastTest;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.SettingsManager;
import calrovia.frontend.Icons;

import java.io.File;
import java.io.StringWriter;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SettingsPanelTest extends WindowTestSupport {

    /**
     * The bean is fetched before the click so that waitFor checks the same panel instance the
     * button shows.
     */
    private ContentPanel openSettings() throws Exception {
        ContentPanel settings = context.getBean("settingsPanel", ContentPanel.class);
        click(find(main.getContentPane(), AbstractButton.class, "Settings"));
        waitFor(() -> settings.isShowing());
        return settings;
    }

    private void enter(ContentPanel settings, Key key, String value) throws Exception {
        // The field is the one beside the label made of the key's name plus a colon; invokeAndWait
        // returns only after setText has run on the event thread, so a following click sees the
        // new value.
        SwingUtilities.invokeAndWait(() -> fieldBeside(settings, key.getName() + ":").setText(value));
    }

    /** Presses the button and waits until one of the result labels shows the icon. */
    private JLabel pressAndWait(ContentPanel settings, String button, javax.swing.Icon icon) throws Exception {
        click(find(settings, AbstractButton.class, button));
        // The test thread polls because the button's work ends later, and the label is then looked
        // up again because the polled result is not kept.
        waitFor(() -> resultWith(settings, icon) != null);
        return resultWith(settings, icon);
    }

    /**
     * Icons are compared by identity, so only labels holding the very shared icon instance match;
     * returns null when none does.
     */
    private static JLabel resultWith(ContentPanel settings, javax.swing.Icon icon) {
        for (JLabel label : all(settings, JLabel.class)) {
            if (label.getIcon() == icon) {
                return label;
            }
        }
        return null;
    }

    @Test
    public void savedSettingsAreDeployedAndReadAtTheNextStart() throws Exception {
        ContentPanel settings = openSettings();
        enter(settings, Key.BLAST_HITS_TO_EVALUATE, "42");
        File file = folder.newFile("calrovia.settings");
        StringWriter log = new StringWriter();
        // The appender is attached before saving so that lines logged during the save are
        // captured, and it is removed once the save has taken effect.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        // invokeLater is used rather than invokeAndWait because the button opens a file chooser
        // that blocks the event call until it closes; choose then fills and approves that chooser
        // from the test thread.
        SwingUtilities.invokeLater(() -> find(settings, AbstractButton.class, "Save...").doClick());
        choose(file);
        // The save counts as done once the active settings hold the entered value.
        waitFor(() -> "42".equals(context.getBean(SettingsManager.class).getActiveSettings().getString(Key.BLAST_HITS_TO_EVALUATE)));
        Logger.getRootLogger().removeAppender(appender);
        assertTrue(log.toString().contains("BLASTHitsToEvaluate=42"));
        // The log must not contain the password of the test settings.
        assertFalse(log.toString().contains("DBPassword=" + DatabaseTestSupport.testSettings().getString(Key.DB_PASSWORD)));

        // A fresh context built from the program's configuration plays the next start of the
        // program.
        ClassPathXmlApplicationContext next = new ClassPathXmlApplicationContext(DatabaseTestSupport.PROGRAM);
        try {
            assertEquals("42", next.getBean(SettingsManager.class).getActiveSettings().getString(Key.BLAST_HITS_TO_EVALUATE));
            assertEquals(file.getAbsolutePath(), next.getBean(SettingsManager.class).getActiveSettings().getString(Key.SETTINGS_FILE));
        } finally {
            next.close();
            // Cleanup sits in finally so the second context is closed and the file in the home
            // folder is deleted even when an assertion fails.
            new File(System.getProperty("user.home"), ".calrovia2/lastValidCalroviaConfig").delete();
        }
    }

    @Test
    public void databaseTestReportsSuccessAndTheServersRefusal() throws Exception {
        ContentPanel settings = openSettings();
        pressAndWait(settings, "Test Database", Icons.ICON_OK);
        enter(settings, Key.DB_PASSWORD, "wrong");
        // With the wrong password the same button must now show the NOK icon with the server's
        // refusal text.
        assertTrue(pressAndWait(settings, "Test Database", Icons.ICON_NOK).getText().contains("Access denied"));
    }

    @Test
    public void builtDatabasePassesTheBlastTestAndAMissingProgramFails() throws Exception {
        ContentPanel settings = openSettings();
        enter(settings, Key.BLAST_FORMATDB_EXECUTABLE, "/usr/bin/formatdb");
        enter(settings, Key.BLAST_EXECUTABLE, new File("stubs/megablast").getAbsolutePath());
        enter(settings, Key.TEMPFOLDER, folder.getRoot().getPath());
        File database = new File(folder.newFolder("db"), "organisms.fna");
        // The build button opens two choosers in turn: the first takes the GenBank input, the
        // second the target database file.
        SwingUtilities.invokeLater(() -> find(settings, AbstractButton.class, "Build BLAST Database...").doClick());
        choose(new File(BlastTest.class.getResource("three_organisms.gbk").toURI()));
        choose(database);
        // The build is finished once the field beside the database file label shows the chosen
        // path.
        waitFor(() -> database.getAbsolutePath().equals(fieldBeside(settings, Key.BLAST_DATABASE_FILE.getName() + ":").getText()));
        assertEquals(database.getAbsolutePath(), context.getBean(SettingsManager.class).getActiveSettings().getString(Key.BLAST_DATABASE_FILE));

        pressAndWait(settings, "Test BLAST", Icons.ICON_OK);
        // An executable path that does not exist in the temporary folder makes the BLAST test
        // fail.
        enter(settings, Key.BLAST_EXECUTABLE, new File(folder.getRoot(), "missing").getPath());
        assertTrue(pressAndWait(settings, "Test BLAST", Icons.ICON_NOK).getText().startsWith("BLAST failed"));
    }
}
