/*
 * Runs an interactive search for one host name or IP address across web consoles, and starts as
 * soon as it is constructed. With no consoles open it asks launchPane for a new console at once.
 * Otherwise it first asks the user, on the Swing event thread, whether to open one. It registers
 * itself as that console's CreateConsoleListener. Each login asks launcher to locate the target on
 * that server, then either reports success or offers to try yet another console. The title is
 * loaded once and shared by every dialog.
 */
package com.syrerio.netview.launch.client;

import com.syrerio.netview.launch.CreateConsoleListener;
import com.syrerio.netview.launch.Launcher;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

public class LocateTargetLauncher implements CreateConsoleListener, LaunchResourceBundle.Keys {

    private Component parentComponent;
    private Launcher launcher;
    private LaunchPane launchPane;
    private String hostnameOrIPAddress;
    private long resolveTargetTimeoutInMillis;
    private String title;

    /**
     * <p>Constructor for LocateTargetLauncher.</p>
     *
     * @param parentComponent a {@link java.awt.Component} object.
     * @param launchPane a {@link com.syrerio.netview.launch.client.LaunchPane} object.
     * @param launcher a {@link com.syrerio.netview.launch.Launcher} object.
     * @param hostnameOrIPAddress a {@link java.lang.String} object.
     * @param resolveTargetTimeoutInMillis a long.
     */
    LocateTargetLauncher(
                         Component parentComponent,
                         LaunchPane launchPane,
                         Launcher launcher,
                         String hostnameOrIPAddress,
                         long resolveTargetTimeoutInMillis) {
        this.parentComponent = parentComponent;
        this.launchPane = launchPane;
        this.launcher = launcher;
        this.hostnameOrIPAddress = hostnameOrIPAddress;
        this.resolveTargetTimeoutInMillis = resolveTargetTimeoutInMillis;

        // Loaded before either branch below, because askYesNoQuestion and the success dialog both
        // read it.
        title = LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.locatetarget");

        if (0 == launcher.getWebConsoleCount()) {
            performLaunchAndTryToLocateTarget();
        } else {
            final String msg = LaunchResourceBundle.format(
                                                           "com.syrerio.netview.launch.client.targetnotfoundfirstmsg",
                                                           new Object[] { this.hostnameOrIPAddress });

            // The question is queued on the event dispatch thread rather than shown inside the
            // constructor. A result of 0 is JOptionPane.YES_OPTION, so only a Yes answer opens a
            // console; No or closing the dialog ends the search.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (0 == askYesNoQuestion(msg)) {
                        performLaunchAndTryToLocateTarget();
                    }
                }
            });
        }
    }

    private void performLaunchAndTryToLocateTarget() {
        // Passing this object as the listener is what makes the new console call
        // webConsoleHasLoggedIn here, which drives the rest of the search.
        launchPane.createNewConsole(this);
    }

    // --------------------- Interface CreateConsoleListener ---------------------

    /**
     * {@inheritDoc}
     *
     * Implement the {@link CreateConsoleListener} interface
     */
    public void webConsoleHasLoggedIn(String serverHostname, int serverPort) {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering webConsoleHasLoggedIn(\n serverHostname: " + serverHostname
                      + "\n serverPort: " + serverPort + ")");

        // A fresh search runs on every login, passing hostnameOrIPAddress as both of the first two
        // arguments; an empty list of found targets counts as not found.
        if (0 == launcher.locateTargetOnServer(hostnameOrIPAddress, hostnameOrIPAddress,
                                               serverHostname, resolveTargetTimeoutInMillis)
                .getFoundTargets().size()) {
            final String msg = LaunchResourceBundle.format(
                                                           "com.syrerio.netview.launch.client.targetnotfoundsubsequentmsg",
                                                           new Object[] { hostnameOrIPAddress,
                                                                         serverHostname });

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Brings the parent window forward first, so the question is not left hidden
                    // behind the console that just logged in.
                    if (parentComponent instanceof Window) {
                        ((Window) parentComponent).toFront();
                    }
                    // A Yes creates another console whose login calls back into this method, so
                    // the loop repeats until the target is found or the user answers No.
                    if (0 == askYesNoQuestion(msg)) {
                        performLaunchAndTryToLocateTarget();
                    }
                }
            });
        } else {
            final String msg = LaunchResourceBundle.format(
                                                     "com.syrerio.netview.launch.client.targetfoundmsg",
                                                     new Object[] { serverHostname, hostnameOrIPAddress });
            // Unlike the not-found branch, this dialog is shown directly on the calling thread and
            // ends the search.
            JOptionPane.showMessageDialog(parentComponent, msg, title, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Implement the {@link CreateConsoleListener} interface
     */
    public void webConsoleHasClosed() {
        // Only logs; a console closing neither stops nor restarts the search.
        if (LOG.isDebugEnabled())
            LOG.debug("Entering webConsoleHasClosed()");
    }

    // --------------------------------------------------------------------------

    private int askYesNoQuestion(String message) {
        // Returns JOptionPane.YES_OPTION (0), NO_OPTION (1) or CLOSED_OPTION (-1).
        return JOptionPane.showConfirmDialog(parentComponent, message, title, JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
    }

    static final Category LOG = Category.getInstance(LocateTargetLauncher.class.getName());

}
