/*
 * Works LaunchPane inside the test JVM as a user does, finding fields by their labels and buttons
 * by their text through Gui, with a real Launcher behind it whose consoles print into the captured
 * System.out. The pane writes its settings to the properties file named by
 * LaunchPane.PROPERTIES_FILENAME. That file is deleted before each test so every test starts from
 * the defaults, and saved() reads it back to check what a click stored. After each test the
 * consoles are closed, every window is disposed and System.out is restored.
 */
package com.syrerio.netview.launch.client;

import static com.syrerio.netview.launch.client.Gui.button;
import static com.syrerio.netview.launch.client.Gui.click;
import static com.syrerio.netview.launch.client.Gui.combo;
import static com.syrerio.netview.launch.client.Gui.dialog;
import static com.syrerio.netview.launch.client.Gui.edt;
import static com.syrerio.netview.launch.client.Gui.find;
import static com.syrerio.netview.launch.client.Gui.labelled;
import static com.syrerio.netview.launch.client.Gui.optionPane;
import static com.syrerio.netview.launch.client.Gui.text;
import static com.syrerio.netview.launch.client.Gui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.syrerio.netview.launch.Launcher;
import com.syrerio.netview.launch.Output;

/**
 * The launch pane's jobs as a user does them, with the console stand-in as each console and its
 * settings in properties/ of the test's working folder.
 */
public class LaunchPaneTest {

    /**
     * A relative path, so it is resolved against the working folder of the test JVM.
     */
    static final File PROPERTIES = new File(LaunchPane.PROPERTIES_FILENAME);
    /**
     * Check box labels are matched by their exact text, so these strings must equal the pane's
     * wording character for character.
     */
    static final String AUTO_CLOSE = "Automatically Close Web Consoles when Laucher is Closed";
    static final String SHORT_NAMES = "Use a short path name when displaying ScriptURL";

    private Output out;
    private Launcher launcher;

    @Before
    public void setUp() {
        // Creates the parent folder if it is missing, then removes any file that an earlier test
        // saved.
        PROPERTIES.getParentFile().mkdirs();
        PROPERTIES.delete();
        out = Output.captureSystemOut();
        launcher = new Launcher(false, true);
    }

    @After
    public void tearDown() throws Exception {
        launcher.closeAllOpenedWebConsoles();
        Gui.disposeAll();
        out.restore();
    }

    private LaunchPane pane() throws Exception {
        // The pane and its frame are built on the event thread before the frame is shown.
        LaunchPane pane = hiddenPane();
        edt(() -> pane.getTopLevelAncestor().setVisible(true));
        return pane;
    }

    /** A pane in its frame, not shown, so that no window system moves it. */
    private LaunchPane hiddenPane() throws Exception {
        // With no user, password or host and port 0, the pane falls back to its defaults, which
        // the first test sees as the local host name and 8080.
        LaunchPane pane = edt(() -> new LaunchPane(null, null, null, 0, launcher));
        edt(() -> pane.createFrame());
        return pane;
    }

    private static void fill(Container pane, String hostname, String port, String scriptURL, String targetNode) throws Exception {
        type(pane, "Hostname", hostname);
        type(pane, "Port", port);
        type(pane, "Script URL", scriptURL);
        type(pane, "Target Node", targetNode);
    }

    private static Properties saved() throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(PROPERTIES)) {
            properties.load(in);
        }
        return properties;
    }

    private static JTable table(String dialogTitle) {
        return find(dialog(dialogTitle), JTable.class, t -> true);
    }

    /**
     * Reads a cell as its renderer draws it, so the text follows display options such as short
     * script names instead of the model value.
     */
    private static String shown(JTable table, int row, int column) throws Exception {
        return edt(() -> ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText());
    }

    @Test
    public void windowOpensWithItsFieldsAndEnablesApplyOnlyWhenReady() throws Exception {
        LaunchPane pane = pane();
        assertEquals("Tivoli NetView Web Console Launcher", ((JFrame) pane.getTopLevelAncestor()).getTitle());
        assertNotNull(labelled(pane, "User ID"));
        assertNotNull(labelled(pane, "Password"));
        // Hostname starts as the local host's name and Port as 8080, while Script URL and Target
        // Node start empty, which is why Apply and Add Bookmark begin disabled.
        assertEquals(InetAddress.getLocalHost().getHostName(), text(combo(pane, "Hostname")));
        assertEquals("8080", text(combo(pane, "Port")));
        assertEquals("", text(combo(pane, "Script URL")));
        assertEquals("", text(combo(pane, "Target Node")));
        assertFalse(button(pane, "Add Bookmark").isEnabled());
        for (String name : new String[] { "Bookmarks", "Locate...", "Options", "Close" })
            assertTrue(button(pane, name).isEnabled());
        assertFalse(button(pane, "Apply").isEnabled());

        // Apply needs all four fields: the script URL alone is not enough, and the target node
        // then enables it.
        type(pane, "Script URL", "/netview/scripts/submapexplorer.js");
        assertFalse(button(pane, "Apply").isEnabled());
        type(pane, "Target Node", "node10.example");
        assertTrue(button(pane, "Apply").isEnabled());
        assertTrue(button(pane, "Add Bookmark").isEnabled());
        // A port that is not a number disables Apply and Add Bookmark again, and so does an empty
        // hostname.
        type(pane, "Port", "80x");
        assertFalse(button(pane, "Apply").isEnabled());
        assertFalse(button(pane, "Add Bookmark").isEnabled());
        type(pane, "Port", "9001");
        type(pane, "Hostname", "");
        assertFalse(button(pane, "Apply").isEnabled());
    }

    @Test
    public void bookmarksAreAddedNewestFirstOnceAndDeleted() throws Exception {
        LaunchPane pane = pane();
        fill(pane, "localhost", "9001", "/netview/scripts/submapexplorer.js", "node10.example");
        click(pane, "Add Bookmark");
        type(pane, "Target Node", "node11.example");
        // The second and third clicks add the same node11 bookmark; only one copy is kept, and the
        // newest comes first as row 0.
        click(pane, "Add Bookmark");
        click(pane, "Add Bookmark");
        click(pane, "Bookmarks");
        JTable table = table("Bookmarks");
        assertEquals(2, table.getRowCount());
        assertEquals("node11.example", table.getValueAt(0, 3));
        assertEquals("node10.example", table.getValueAt(1, 3));

        edt(() -> {
            table.setRowSelectionInterval(0, 0);
            // The table's Delete key action removes the selected row; the selection moves to the
            // remaining row, and the file keeps only that bookmark as four space-separated values.
            table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)).actionPerformed(new ActionEvent(table, 0, ""));
        });
        assertEquals(1, table.getRowCount());
        assertEquals("node10.example", table.getValueAt(0, 3));
        assertEquals(0, table.getSelectedRow());
        assertEquals("localhost 9001 /netview/scripts/submapexplorer.js node10.example", saved().getProperty("bookmarkCellValues"));
    }

    @Test
    public void optionsTakeEffectOnOkOrApplyAndNotOnCancel() throws Exception {
        LaunchPane pane = pane();
        fill(pane, "localhost", "9001", "/netview/scripts/submapexplorer.js", "node10.example");
        click(pane, "Add Bookmark");
        click(pane, "Options");
        JDialog options = dialog("Options Title");
        type(options, "Java Options", "-Dfrom=options");
        type(options, "NetViewClient Options", "--flag");
        click(options, SHORT_NAMES);
        // Cancel closes the dialog without applying: the script column still shows the full path,
        // and the saved Java options stay empty.
        click(options, "Cancel");
        assertFalse(options.isVisible());
        assertEquals("/netview/scripts/submapexplorer.js", shown(table("Bookmarks"), 0, 2));
        assertEquals("", saved().getProperty("webConsoleJavaOptions"));

        click(pane, "Options");
        // Reopening shows the saved empty value, not the text typed before Cancel.
        assertEquals("", text(combo(options, "Java Options")));
        type(options, "Java Options", "-Dfrom=options");
        type(options, "NetViewClient Options", "--flag");
        click(options, SHORT_NAMES);
        // Apply keeps the dialog open and takes effect at once: the script cell shows only
        // submapexplorer.js, and all three properties are written.
        click(options, "Apply");
        assertTrue(options.isVisible());
        assertEquals("submapexplorer.js", shown(table("Bookmarks"), 0, 2));
        assertEquals("-Dfrom=options", saved().getProperty("webConsoleJavaOptions"));
        assertEquals("--flag", saved().getProperty("webConsoleNVWCOptions"));
        assertEquals("true", saved().getProperty("bookmarksUseShortnamesForScriptURLCells"));

        click(options, AUTO_CLOSE);
        // OK applies the newly checked auto-close option and closes the dialog.
        click(options, "OK");
        assertFalse(options.isVisible());
        assertEquals("true", saved().getProperty("autoCloseWebConsoles"));
    }

    @Test
    public void settingsComeBackAfterARestart() throws Exception {
        // A hidden pane, so that no window system moves the frame while its bounds are set and
        // checked.
        LaunchPane pane = hiddenPane();
        fill(pane, "127.0.0.1", "9002", "/a.js", "node20.example");
        // Two applies put two entries into each history list, with the later one, localhost,
        // first.
        click(pane, "Apply");
        fill(pane, "localhost", "9001", "/b.js", "node10.example");
        click(pane, "Apply");
        click(pane, "Add Bookmark");
        click(pane, "Options");
        type(dialog("Options Title"), "Java Options", "-Dx=1");
        click(dialog("Options Title"), "OK");
        // Without a window manager the X server's late answers to pack() can still move the windows.
        Thread.sleep(1000);
        // Both windows get fixed bounds after the first pause, so that the saved values are the
        // ones set here.
        edt(() -> {
            dialog("Bookmarks").setBounds(50, 60, 520, 410);
            pane.getTopLevelAncestor().setBounds(100, 120, 600, 450);
        });
        // The column width is set in its own event-thread call, after the dialog bounds.
        edt(() -> table("Bookmarks").getColumnModel().getColumn(0).setWidth(180));
        // A second pause before the file is read, once the new bounds and width are in place.
        Thread.sleep(1000);
        assertEquals("100 120 600 450", saved().getProperty("launchPaneBounds"));
        assertEquals("50 60 520 410", saved().getProperty("bookmarkBounds"));
        // Only the first width is checked, because the value is a space-separated list of widths.
        assertTrue(saved().getProperty("bookmarkColumnWidths").startsWith("180 "));
        Gui.disposeAll();

        // The restored bounds, read before any window of the new pane exists.
        LaunchPane restarted = edt(() -> new LaunchPane(null, null, null, 0, launcher));
        // The constructor reads the saved bounds into currentBounds before any frame exists.
        assertEquals(new Rectangle(100, 120, 600, 450), restarted.currentBounds);
        // The bookmarks field is private, so reflection reaches the Bookmarks object to check its
        // restored bounds.
        Field bookmarks = LaunchPane.class.getDeclaredField("bookmarks");
        bookmarks.setAccessible(true);
        assertEquals(new Rectangle(50, 60, 520, 410), ((Bookmarks) bookmarks.get(restarted)).currentBounds);
        edt(() -> restarted.createFrame());
        assertEquals("localhost", text(combo(restarted, "Hostname")));
        assertEquals("9001", text(combo(restarted, "Port")));
        // The history lists keep the newest entry first, so /b.js is at 0 and /a.js at 1.
        assertEquals("/b.js", combo(restarted, "Script URL").getItemAt(0));
        assertEquals("/a.js", combo(restarted, "Script URL").getItemAt(1));
        assertEquals("node20.example", combo(restarted, "Target Node").getItemAt(1));
        // Choosing the second hostname also brings back the port that went with it, 9002.
        edt(() -> combo(restarted, "Hostname").setSelectedIndex(1));
        assertEquals("127.0.0.1", text(combo(restarted, "Hostname")));
        assertEquals("9002", text(combo(restarted, "Port")));

        // The same bookmark again is not added; the click only builds the dialog, not shown.
        edt(() -> combo(restarted, "Hostname").setSelectedIndex(0));
        // The bookmark equals the saved one, so the table keeps one row, and column 0's preferred
        // width comes back as the saved 180.
        click(restarted, "Add Bookmark");
        assertEquals(1, table("Bookmarks").getRowCount());
        assertEquals("/b.js", table("Bookmarks").getValueAt(0, 2));
        assertEquals(180, table("Bookmarks").getColumnModel().getColumn(0).getPreferredWidth());
        click(restarted, "Options");
        assertEquals("-Dx=1", text(combo(dialog("Options Title"), "Java Options")));
    }

    @Test
    public void applyInTheDialogFormLaunchesAndSavesTheSettings() throws Exception {
        // The user, password, host and port given here fill the pane, and createDialog(null) shows
        // it as a dialog with no owner.
        LaunchPane pane = edt(() -> new LaunchPane("alice", "pw".toCharArray(), "localhost", 9001, launcher));
        edt(() -> pane.createDialog(null));
        type(pane, "Script URL", "/s.js");
        type(pane, "Target Node", "node10.example");
        click(pane, "Apply");
        out.await("localhost STDOUT: signed on as alice");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog is centred on the screen at 560 by 400; for example, a 1920 by 1080 screen
        // gives (1920-560)/2 = 680 and (1080-400)/2 = 340, saved as "680 340 560 400".
        assertEquals((screen.width - 560) / 2 + " " + (screen.height - 400) / 2 + " 560 400", saved().getProperty("launchPaneBounds"));
        // The script URL history is saved as its entries, each followed by a semicolon.
        assertEquals("/s.js;", saved().getProperty("scriptURLs"));
        assertEquals("/s.js", combo(pane, "Script URL").getItemAt(0));
    }

    @Test
    public void applyLaunchesThenRedirectsWithTheOptions() throws Exception {
        LaunchPane pane = pane();
        // Options set before the first Apply go into the console it starts: -Dfrom=options among
        // the java options and --flag after --dumpstatus.
        click(pane, "Options");
        type(dialog("Options Title"), "Java Options", "-Dfrom=options");
        type(dialog("Options Title"), "NetViewClient Options", "--flag");
        click(dialog("Options Title"), "OK");
        type(pane, "User ID", "alice");
        fill(pane, "localhost", "9001", "/s.js", "node10.example");
        click(pane, "Apply");
        out.await("localhost STDOUT: signed on as alice");
        out.await("-Dfrom=options");
        out.await("--dumpstatus --flag");
        out.await("localhost STDOUT: running /s.js on node10.example");

        // Changing only the target and applying again goes to the same console, so the count stays
        // at 1.
        type(pane, "Target Node", "node11.example");
        click(pane, "Apply");
        out.await("localhost STDOUT: running /s.js on node11.example");
        assertEquals(1, launcher.getWebConsoleCount());
    }

    @Test
    public void aBookmarkOpensIntoAConsole() throws Exception {
        LaunchPane pane = pane();
        fill(pane, "127.0.0.1", "9002", "/b.js", "node20.example");
        click(pane, "Add Bookmark");
        click(pane, "Bookmarks");
        edt(() -> table("Bookmarks").setRowSelectionInterval(0, 0));
        // Open in the bookmarks dialog launches the selected bookmark.
        click(dialog("Bookmarks"), "Open");
        out.await("127.0.0.1 STDOUT: running /b.js on node20.example");
    }

    @Test
    public void locateListsTheOpenConsolesTargetsAndAppliesTheChosenOne() throws Exception {
        // A console to localhost:9001 is opened before the pane, so that Locate has a console to
        // ask.
        launcher.invokeScript("serverinfo=localhost:9001 scripturl=/s.js targetnode=node10.example");
        out.await("localhost STDOUT: webserver info");
        LaunchPane pane = pane();
        click(pane, "Locate...");
        JDialog locate = dialog("Locate Target");
        type(locate, "Hostname or IP Address", "ROUTER1.example");
        click(locate, "Find");
        JTable table = table("Locate Target");
        // The results arrive after Find has returned, so the row count is polled.
        Output.waitFor(() -> 1 == table.getRowCount());
        assertEquals("localhost", table.getValueAt(0, 0));
        // Column 1 holds the port as an Integer, not as text.
        assertEquals(9001, table.getValueAt(0, 1));
        assertEquals("router1.example", table.getValueAt(0, 2));

        edt(() -> table.setRowSelectionInterval(0, 0));
        // Apply in the locate dialog copies the chosen row's server host and resolved hostname
        // into the pane's Hostname and Target Node.
        click(locate, "Apply");
        assertEquals("localhost", text(combo(pane, "Hostname")));
        assertEquals("router1.example", text(combo(pane, "Target Node")));
        click(locate, "OK");
        assertFalse(locate.isVisible());
    }

    @Test
    public void locateLaunchesConsolesWhenNothingIsFound() throws Exception {
        LaunchPane pane = pane();
        click(pane, "Locate...");
        JDialog locate = dialog("Locate Target");
        type(locate, "Hostname or IP Address", "node20.example");
        click(locate, "Find");
        // No console is open: one is launched at once, on the stand-in's first server.
        JOptionPane question = optionPane("in the Web Console attached to NetView server localhost.");
        edt(() -> question.setValue(Integer.valueOf(JOptionPane.YES_OPTION)));
        JOptionPane found = optionPane("An object was found on server 127.0.0.1 with hostname or IP address \"node20.example\".");
        edt(() -> found.setValue(Integer.valueOf(JOptionPane.OK_OPTION)));
        assertEquals(2, launcher.getWebConsoleCount());

        // With consoles open, it asks first.
        type(locate, "Hostname or IP Address", "nowhere.example");
        click(locate, "Find");
        // With consoles open, the first message reports that nothing was found and asks before
        // going on. Answering No launches nothing, and after a second the count is still 2.
        JOptionPane first = optionPane("No object was found with hostname or IP address \"nowhere.example\".\n\nThe object");
        edt(() -> first.setValue(Integer.valueOf(JOptionPane.NO_OPTION)));
        Thread.sleep(1000);
        assertEquals(2, launcher.getWebConsoleCount());
    }

    @Test
    public void closeClosesTheConsolesOnlyWhenAutoCloseIsSet() throws Exception {
        LaunchPane pane = edt(() -> new LaunchPane(null, null, "localhost", 9001, launcher));
        edt(() -> pane.createDialog(null));
        type(pane, "Script URL", "/s.js");
        type(pane, "Target Node", "node10.example");
        click(pane, "Apply");
        out.await("localhost STDOUT: webserver info");
        // Close without auto-close leaves the console running.
        click(pane, "Close");
        Thread.sleep(500);
        assertEquals(1, launcher.getWebConsoleCount());

        click(pane, "Options");
        click(dialog("Options Title"), AUTO_CLOSE);
        click(dialog("Options Title"), "OK");
        // With auto-close set, Close ends the consoles at once: the count is 0 right after the
        // click, and the poll waits until no child process of the test JVM has netview.jar on its
        // command line.
        click(pane, "Close");
        assertEquals(0, launcher.getWebConsoleCount());
        Output.waitFor(() -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().commandLine().orElse("").contains("netview.jar")));
    }
}
