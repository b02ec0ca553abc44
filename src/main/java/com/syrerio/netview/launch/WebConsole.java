/*
 * Launches a child JVM running netview.jar as one web console session and drives it through its
 * standard input and output. open builds the command line and performLaunch starts the process,
 * writes the username and password as its first two stdin lines, and starts reader threads for
 * stdout and stderr. Stdout lines are dispatched by prefix or exact text to handlers that update
 * the authenticated, hostname, port, availability and invalid state and report to the
 * WebConsoleManager and an optional CreateConsoleListener. invokeScript and resolveTarget later
 * write script requests to the same stdin, no sooner than an allowance after launch, and the end
 * of stdout is reported to the manager as the console closing.
 */
package com.syrerio.netview.launch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Category;

class WebConsole {

    static final Category LOG;

//
// scriptURL constant for resolving targets in all Web consoles
    static final String RESOLVE_TARGET_SCRIPT_FILENAME = "/netview/scripts/resolvetarget.js";

    WebConsoleManager webConsoleManager;
    private String serverHostname;
    /**
     * A value of -1 keeps --port off the command line; it is replaced by the port in each parsable
     * webserver info line.
     */
    int serverPort;
    boolean doReportWebConsoleUtterances;
    CreateConsoleListener createConsoleListener;
    private Process process;
    private BufferedWriter standardInput;
    private long startTime;
    /**
     * Minimum time in milliseconds between launch and the first script request written by
     * invokeScript.
     */
    private static final int initializationAllowanceTimeDelta = 5000;
    /**
     * Added only when the Java flags hold no flag starting with -Xmx.
     */
    private static final String default_Xmx_flag = "-Xmx64m";
    /**
     * Set by the first webserver info line and never cleared.
     */
    private boolean isAuthenticated;
    private boolean isWebServerUp;
    /**
     * Set when the server reports it was recycled; a later webserver up line does not clear it.
     */
    private boolean isInvalid;
//
// WebConsole is expecting web server info messages which contain the server host name and port
// for each web console that has come into existence.
    private static final String WEBSERVER_RESOLVE_TARGET_INFO_HEADER = "webserver resolve target info ";
    /**
     * The two headers differ after "webserver ", so a stdout line can start with at most one of
     * them.
     */
    private static final String WEBSERVER_INFO_HEADER = "webserver info ";
//
// WebConsole is expecting web server transitions, which are either:
// * Alive and available (service network request), or
// * Down and not available, or
// * Recycled and not available
    private static final String WEBSERVER_UP = "webserver up";
    private static final String WEBSERVER_DOWN = "webserver down";
    /**
     * The three transition lines are matched by exact equality, so any added text sends a line to
     * the header checks instead.
     */
    private static final String WEBSERVER_RECYCLED = "webserver recycled";


    public WebConsole(WebConsoleManager webConsoleManager, boolean doReportWebConsoleUtterances, CreateConsoleListener createConsoleListener) {
        super();
        this.webConsoleManager = webConsoleManager;
        this.doReportWebConsoleUtterances = doReportWebConsoleUtterances;
        isWebServerUp = true;
        isInvalid = false;
        isAuthenticated = false;
        this.createConsoleListener = createConsoleListener;
    }

    /**
     * serverHostname must not be null; an empty one omits --host and a port of -1 omits --port,
     * and a null scriptURL or targetNode omits that option. The order is the Java command, Java
     * flags and options, the default heap flag, fixed JVM settings, -jar netview.jar, the session
     * arguments, then the nvwc flags and options last.
     */
    public void open(String serverHostname, int serverPort, boolean doFilterOutActiveServers, String username, String password, String scriptURL, String targetNode, List javaFlags,
            Map javaOptions, List nvwcFlags, Map nvwcOptions) {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering open(\n serverHostname: " + serverHostname + "\n serverPort: " + serverPort + "\n doFilterOutActiveServers: " + doFilterOutActiveServers + "\n username: " + username +
                    "\n password: ********" + "\n scriptURL: " + scriptURL + "\n targetNode: " + targetNode + "\n javaFlags: " + javaFlags + "\n javaOptions: " + javaOptions + "\n nvwcFlags: " +
                    nvwcFlags + "\n nvwcOptions: " + nvwcOptions + ")");
        this.serverHostname = serverHostname;
        this.serverPort = serverPort;
        List cmdLine = new ArrayList();
        String command = "java";
        // The nvwc.java system property, when set, replaces the java executable name.
        String nvwcJava = System.getProperty("nvwc.java");
        if (null != nvwcJava)
            command = nvwcJava;
        cmdLine.add(command);
//
// add Java flags and options
        addFlags(cmdLine, javaFlags);
        addOptions(cmdLine, javaOptions);
        // With javaFlags ["-Xmx256m"] nothing is added; with ["-Xms32m"] or null, "-Xmx64m" is
        // appended.
        if (!isXmxSpecified(javaFlags))
            cmdLine.add(default_Xmx_flag);
        cmdLine.add("-Djava.protocol.handler.pkgs=com.ibm.jsse.IBMJSSEProvider");
        cmdLine.add("-jar");
        cmdLine.add("netview.jar");
        if (0 != serverHostname.length()) {
            cmdLine.add("--host");
            cmdLine.add(serverHostname);
        }
        if (-1 != serverPort) {
            cmdLine.add("--port");
            cmdLine.add(Integer.toString(serverPort));
        }
        if (null != scriptURL) {
            cmdLine.add("--scripturl");
            cmdLine.add(scriptURL);
        }
        if (null != targetNode) {
            cmdLine.add("--targetnode");
            cmdLine.add(targetNode);
        }
        cmdLine.add("--stdin");
        cmdLine.add("--dumpstatus");
        // A skip list is only passed when no host was named; the manager is asked with the empty
        // hostname, and a list ["a","b"] becomes "--skipservers a:b", while an empty list adds
        // nothing.
        if (doFilterOutActiveServers && 0 == serverHostname.length()) {
            String skipServers = stringListToColonDelimitedString(webConsoleManager.getLiveWebConsoleServerHostnameList(this.serverHostname));
            if (skipServers.length() > 0) {
                cmdLine.add("--skipservers");
                cmdLine.add(skipServers);
            }
        }
//
// add nvwc flags
        addFlags(cmdLine, nvwcFlags);
        addOptions(cmdLine, nvwcOptions);
        // Runtime.exec takes each array element as one argument, with no shell splitting of
        // values.
        String args[] = new String[cmdLine.size()];
        cmdLine.toArray(args);
        performLaunch(serverHostname, username, password, args);
    }

    /**
     * Appends each flag in list order as its own argument; a null list adds nothing.
     */
    private void addFlags(List cmdLine, List flags) {
        if (null != flags) {
            int len = flags.size();
            for (int i = 0; i < len; i++)
                cmdLine.add(flags.get(i));

        }
    }

    /**
     * Each entry becomes one "key=value" argument, such as key "-Dfoo" and value "bar" giving
     * "-Dfoo=bar", in the map's iteration order; keys and values must be Strings.
     */
    private void addOptions(List cmdLine, Map options) {
        if (null != options) {
            Iterator optionsAsIterator = options.entrySet().iterator();
            while (optionsAsIterator.hasNext()) {
                Map.Entry optionAsMapEntry = (Map.Entry) optionsAsIterator.next();
                String option = (String) optionAsMapEntry.getKey();
                String value = (String) optionAsMapEntry.getValue();
                StringBuffer optionStringBuffer = new StringBuffer();
                optionStringBuffer.append(option);
                optionStringBuffer.append("=");
                optionStringBuffer.append(value);
                cmdLine.add(optionStringBuffer.toString());
            }
        }
    }

    /**
     * A prefix match, so "-Xmx512m" counts; the scan stops at the first hit.
     */
    private boolean isXmxSpecified(List flags) {
        boolean found = false;
        if (null != flags) {
            int len = flags.size();
            for (int i = 0; i < len; i++) {
                String flag = (String) flags.get(i);
                if (flag.startsWith("-Xmx")) {
                    found = true;
                    break;
                }
            }

        }
        return found;
    }

    /**
     * ["a","b","c"] gives "a:b:c"; an empty list gives "".
     */
    private String stringListToColonDelimitedString(List targetList) {
        StringBuffer returnValueStringBuffer = new StringBuffer();
        ListIterator targetIterator = targetList.listIterator();
        if (targetIterator.hasNext()) {
            returnValueStringBuffer.append(targetIterator.next());
            while (targetIterator.hasNext()) {
                returnValueStringBuffer.append(':');
                returnValueStringBuffer.append(targetIterator.next());
            }
        }
        return returnValueStringBuffer.toString();
    }

    /**
     * The text after the header is split at its last colon, so "webserver info node1:9090" sets
     * the hostname to node1 and the port to 9090; a hostname holding colons stays whole.
     */
    final void handleWebServerInfo(String stdoutLine) {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering handleWebServerInfo(\n stdoutLine: " + stdoutLine + ")");
        isAuthenticated = true;
        String profile = stdoutLine.substring(WEBSERVER_INFO_HEADER.length());
//
// Profile contains colon-delimited host name and port
        String webServerHostname = null;
        int colonIndex = profile.lastIndexOf(':');
        webServerHostname = profile.substring(0, colonIndex).trim();
        String webServerPort = profile.substring(colonIndex + 1);
        // A port that does not parse leaves serverPort at its previous value while the hostname is
        // still updated.
        try {
            serverPort = Integer.parseInt(webServerPort);
        } catch (NumberFormatException e) {
        }
//
// If the serverHostname has changed, tell the WebConsoleManager.
        if (!serverHostname.equals(webServerHostname)) {
            String oldServerHostname = serverHostname;
            serverHostname = webServerHostname;
            webConsoleManager.webConsoleServerHostnameHasChanged(this, oldServerHostname, webServerHostname);
        }
        // A final copy is needed for the anonymous thread; serverPort, by contrast, is read from
        // the field when that thread runs.
        final String loggedInServerHostname = webServerHostname;
        // The listener runs on its own thread so the stdout reader is not held up. It is told
        // after the re-keying, so that a locate on the new hostname reaches this console.
        if (null != createConsoleListener)
            (new Thread() {

                public void run() {
                    createConsoleListener.webConsoleHasLoggedIn(loggedInServerHostname, serverPort);
                }

            }).start();
    }   // handleWebServerInfo(String stdoutLine)

    /**
     * For the text "r:7 n:h2" after the header, the first colon gives index text "7" up to the
     * following space and the last colon gives the resolved hostname "h2"; text ending in a colon
     * yields an empty resolved hostname. A line without a colon or space after it, or with a
     * non-numeric index, throws out of this handler onto the stdout thread.
     */
    final void handleWebServerResolveTargetInfo(String stdoutLine) {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering handleWebServerResolveTargetInfo(\n stdoutLine: " + stdoutLine + ")");
        String resolveTargetInfo = stdoutLine.substring(WEBSERVER_RESOLVE_TARGET_INFO_HEADER.length());
//
// resolveTargetInfo holds the resolveTargetInfoIndex after the first colon, ended by a space,
// and the resolved host name after the last colon.
// The index is the one passed to resolveTarget.
        int firstColonIndex = resolveTargetInfo.indexOf(':');
        int resolvedHostnameEndIndex = resolveTargetInfo.lastIndexOf(':');
        String resolvedHostname = resolveTargetInfo.substring(resolvedHostnameEndIndex + 1).trim();
        int spaceIndex = resolveTargetInfo.indexOf(' ', firstColonIndex + 1);
        String resolveTargetInfoIndexString = resolveTargetInfo.substring(firstColonIndex + 1, spaceIndex);
        int resolveTargetInfoIndex = Integer.parseInt(resolveTargetInfoIndexString);
        // Reports with this console's current hostname and port, as last updated by
        // handleWebServerInfo.
        webConsoleManager.webConsoleHasResolvedTarget(resolveTargetInfoIndex, resolvedHostname, serverHostname, serverPort);
    }   // handleWebServerResolveTargetInfo(String stdoutLine)

    /**
     * Down only clears availability; recycled also marks the session invalid and tells the
     * manager; up sets availability again.
     */
    final void handleWebServerTransition(String stdoutLine) {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering handleWebServerTransition(\n stdoutLine: " + stdoutLine + ")");
        if (stdoutLine.equals(WEBSERVER_UP))
            isWebServerUp = true;
        else if (stdoutLine.equals(WEBSERVER_DOWN) || stdoutLine.equals(WEBSERVER_RECYCLED)) {
            isWebServerUp = false;
            if (stdoutLine.equals(WEBSERVER_RECYCLED)) {
                isInvalid = true;
                webConsoleManager.webConsoleSessionHasBeenInvalidated(this);
            }
        }
        if (LOG.isDebugEnabled())
            LOG.debug("Web server " + serverHostname + " has just transitioned to status " + (isWebServerUp ? "Up" : "Down"));
    }   // handleWebServerTransition(String stdoutLine)

    public String getServerHostname() {
        return serverHostname;
    }   // getServerHostname()

    /**
     * Both readers are started before the credentials are written, so the child's output is
     * drained while it starts; the credentials go out as the first two stdin lines, and startTime
     * is taken once they are flushed.
     */
    private void performLaunch(String serverHostname, String username, String password, String commandLine[]) {
        if (LOG.isDebugEnabled()) {
            StringBuffer commandLineAsStringBuffer = new StringBuffer();
            for (int i = 0; i < commandLine.length; i++)
                commandLineAsStringBuffer.append("\n [" + i + "] = " + commandLine[i]);

            LOG.debug("Entering performLaunch(\n serverHostname: " + serverHostname + "\n username: " + username + "\n password: ********" + "\n commandLine: " + commandLineAsStringBuffer.toString() +
                    ")");
        }
        try {
            // The nvwc.cwd system property sets the child's working directory, which is where the
            // relative netview.jar path is resolved; without it the child uses this process's
            // directory.
            String nvwcCurrentWorkingDirectoryName = System.getProperty("nvwc.cwd");
            if (null == nvwcCurrentWorkingDirectoryName) {
                process = Runtime.getRuntime().exec(commandLine);
            } else {
                File currentWorkingDirectory = new File(nvwcCurrentWorkingDirectoryName);
                process = Runtime.getRuntime().exec(commandLine, null, currentWorkingDirectory);
            }
            // Kept for invokeScript, which writes later requests to the same stream.
            standardInput = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            Thread stdoutThread = new OutputThread(stdout) {

                protected void handleLine(String stdoutLine) throws IOException {
                    // Exact transition lines are handled first; other lines go to a handler only
                    // when they start with a known header, and the rest are only echoed.
                    if (!stdoutLine.equals(WEBSERVER_UP) && !stdoutLine.equals(WEBSERVER_DOWN) && !stdoutLine.equals(WEBSERVER_RECYCLED)) {
                        if (stdoutLine.startsWith(WEBSERVER_INFO_HEADER))
                            handleWebServerInfo(stdoutLine);
                        else if (stdoutLine.startsWith(WEBSERVER_RESOLVE_TARGET_INFO_HEADER))
                            handleWebServerResolveTargetInfo(stdoutLine);
                    } else {
                        handleWebServerTransition(stdoutLine);
                    }
                    if (doReportWebConsoleUtterances)
                        System.out.println(serverHostname + " STDOUT: " + stdoutLine);
                }

                // Runs when stdout reaches its end, such as on child exit; an IOException while
                // reading ends the thread without calling it.
                protected void done() {
                    webConsoleManager.webConsoleHasBeenClosed(WebConsole.this);
                    if (null != createConsoleListener)
                        (new Thread() {

                            public void run() {
                                createConsoleListener.webConsoleHasClosed();
                            }

                        }).start();
                }
            };
            // Stderr is read only to drain it and, when enabled, echo it.
            Thread stderrThread = new OutputThread(stderr) {

                protected void handleLine(String stderrLine) throws IOException {
                    if (doReportWebConsoleUtterances)
                        System.out.println(serverHostname + " STDERR: " + stderrLine);
                }
            };
            stdoutThread.start();
            stderrThread.start();
            standardInput.write(username);
            standardInput.newLine();
            standardInput.write(password);
            standardInput.newLine();
            standardInput.flush();
            startTime = System.currentTimeMillis();
        } catch (IOException e) {
            // A child that started is destroyed, and its stdout reader then reports the close. One
            // that never started is reported closed here, so the manager drops this console.
            LOG.error("open", e);
            if (null != process)
                process.destroy();
            else
                webConsoleManager.webConsoleHasBeenClosed(this);
        }
    }

    public void close() {
        // Once the child is destroyed its stdout ends, and the stdout reader's done reports the
        // close.
        process.destroy();
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public boolean isWebServerAvailable() {
        return isWebServerUp;
    }

    public boolean isInvalid() {
        return isInvalid;
    }

    /**
     * Writes the script URL and target node as two stdin lines; called 1800 ms after launch it
     * first sleeps 3200 ms, and an interrupted sleep is logged and the write goes ahead.
     */
    public void invokeScript(String scriptURL, String targetNode) throws IOException {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering invokeScript(\n scriptURL: " + scriptURL + "\n targetNode: " + targetNode + ")");
        long timeDeltaSinceStartTime = System.currentTimeMillis() - startTime;
        if (LOG.isDebugEnabled())
            LOG.debug("invokeScript assignments:\n timeDeltaSinceStartTime: " + timeDeltaSinceStartTime);
        if (timeDeltaSinceStartTime < initializationAllowanceTimeDelta) {
            long startupAllowanceInMillis = initializationAllowanceTimeDelta - timeDeltaSinceStartTime;
            try {
                Thread.sleep(startupAllowanceInMillis);
            } catch (InterruptedException e) {
                LOG.error("invokeScript", e);
            }
        }
        standardInput.write(scriptURL);
        standardInput.newLine();
        standardInput.write(targetNode);
        standardInput.newLine();
        standardInput.flush();
    }   // invokeScript(String scriptURL, String targetNode)

    public void resolveTarget(String hostnameToResolveFor, String ipAddress, int resolveTargetInfoIndex) throws IOException {
        invokeScript(RESOLVE_TARGET_SCRIPT_FILENAME, resolveTargetInfoIndex + ":" + hostnameToResolveFor + ":" + ipAddress);
    }

    static {
        LOG = Category.getInstance(WebConsole.class.getName());

    }
}
