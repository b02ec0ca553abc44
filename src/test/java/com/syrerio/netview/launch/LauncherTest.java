/*
 * Drives Launcher, WebConsoleManager and WebConsole inside the test JVM. Each console is a child
 * java process whose lines reach System.out prefixed by its server host and "STDOUT:". Before each
 * test, System.out is teed into an Output; after it, every Launcher made through launcher() or
 * added to launchers has its consoles closed. Some tests set nvwc.java to a shell script built by
 * javaCommand, or set nvwc.javaOptions and nvwc.nvwcOptions, to shape or break the console
 * command, and each clears those properties in a finally block so that later consoles are not
 * affected.
 */
package com.syrerio.netview.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import netview.console.AliveServerStandIn;

/**
 * Launch lines through Launcher and WebConsoleManager, with the console stand-in (stubs/netview.jar)
 * as each console.
 */
public class LauncherTest {

    /**
     * Receives everything printed to System.out, including the console lines that the launcher
     * relays.
     */
    private Output out;
    /**
     * Every Launcher of the test, so that closeConsoles() can end all their console processes.
     */
    private final List launchers = new ArrayList();

    @Before
    public void captureOutput() {
        out = Output.captureSystemOut();
    }

    @After
    public void closeConsoles() {
        // Consoles are closed first, while System.out still tees into out, and the original stream
        // is restored last.
        for (int i = 0; i < launchers.size(); i++)
            ((Launcher) launchers.get(i)).closeAllOpenedWebConsoles();
        out.restore();
    }

    private Launcher launcher() {
        Launcher launcher = new Launcher(false, true);
        launchers.add(launcher);
        return launcher;
    }

    /** An executable shell script to stand for the java command of the consoles (nvwc.java). */
    static File javaCommand(String script) throws IOException {
        // The script is named java in a fresh temporary folder, starts with a #!/bin/sh line and
        // is made executable, so that its path can be given as nvwc.java.
        File java = new File(Files.createTempDirectory("nvwc").toFile(), "java");
        Files.write(java.toPath(), ("#!/bin/sh\n" + script).getBytes());
        java.setExecutable(true);
        return java;
    }

    static int deadPort() throws IOException {
        // Binding to port 0 makes the system pick a free port; once the socket is closed nothing
        // listens there, so connections to that port are refused until something else binds it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void linesWithoutRequiredKeywordsAreReportedAndLaunchNothing() {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // A log4j appender on the root category collects the launcher's log so the missing-keyword
        // messages can be checked. It is removed in finally so that later tests do not keep
        // writing into this writer.
        Category.getRoot().addAppender(appender);
        try {
            Launcher launcher = launcher();
            // A line that starts with # gives null and launches nothing.
            assertNull(launcher.invokeScript("# serverinfo=localhost:9001 scripturl=/s.js targetnode=n"));
            launcher.invokeScript("scripturl=/netview/scripts/submapexplorer.js targetnode=node10.example");
            assertTrue(log.toString().contains("'serverinfo' (or 'host', 'port')"));
            launcher.invokeScript("host=localhost");
            assertTrue(log.toString().contains("'scripturl'\n  'targetnode'"));
            // None of the three lines opened a console.
            assertEquals(0, launcher.getWebConsoleCount());
        } finally {
            Category.getRoot().removeAppender(appender);
        }
    }

    @Test
    public void aLineLaunchesAConsoleALaterLineRedirectsItAnotherServerGetsASecond() throws Exception {
        Launcher launcher = launcher();
        // A complete serverinfo line opens one console, which signs on with the username, reports
        // the server it is attached to, and then runs the script on the target.
        launcher.invokeScript("serverinfo=localhost:9001 username=alice password=secret scripturl=/netview/scripts/submapexplorer.js targetnode=node10.example");
        out.await("localhost STDOUT: signed on as alice");
        out.await("localhost STDOUT: webserver info localhost:9001");
        out.await("localhost STDOUT: running /netview/scripts/submapexplorer.js on node10.example");

        // host and port name the server that serverinfo named before, so the line goes to the
        // existing console, and the count stays at 1. sctargetnode "11:node11.example" runs on
        // node11.example.
        launcher.invokeScript("host=localhost port=9001 scripturl=/netview/scripts/objectproperties.js sctargetnode=11:node11.example");
        out.await("localhost STDOUT: running /netview/scripts/objectproperties.js on node11.example");
        assertEquals(1, launcher.getWebConsoleCount());

        launcher.invokeScript("serverinfo=127.0.0.1:9002 username=bob scripturl=/netview/scripts/diagnose.js targetnode=node20.example");
        out.await("127.0.0.1 STDOUT: signed on as bob");
        out.await("127.0.0.1 STDOUT: running /netview/scripts/diagnose.js on node20.example");
        assertEquals(2, launcher.getWebConsoleCount());
    }

    @Test
    public void backupServersTakeTheFirstThatIsAliveElseTheLast() throws Exception {
        // Two ports with no listener behind them.
        int dead1 = deadPort(), dead2 = deadPort();
        Launcher launcher = launcher();
        // No server of the list answers, so the last one, localhost:dead2, is the one the console
        // is attached to.
        launcher.invokeScript("serverinfo=127.0.0.1:" + dead1 + ",localhost:" + dead2 + " scripturl=/none.js targetnode=n");
        out.await("localhost STDOUT: webserver info localhost:" + dead2);
        launcher.closeAllOpenedWebConsoles();

        // An HTTP server on a free port answers as a live server. In the next list it sits between
        // two dead ports and is taken because it is the first that answers.
        HttpServer alive = AliveServerStandIn.start(0);
        try {
            int port = alive.getAddress().getPort();
            launcher = launcher();
            launcher.invokeScript("serverinfo=localhost:" + dead1 + ",127.0.0.1:" + port + ",localhost:" + dead2 + " scripturl=/alive.js targetnode=n");
            out.await("127.0.0.1 STDOUT: webserver info 127.0.0.1:" + port);

            // A console already attached to one of the servers is reused.
            launcher.invokeScript("serverinfo=localhost:" + dead1 + ",127.0.0.1:" + dead2 + " scripturl=/reused.js targetnode=n2");
            out.await("127.0.0.1 STDOUT: running /reused.js on n2");
            assertEquals(1, launcher.getWebConsoleCount());
        } finally {
            // stop(0) shuts the HTTP server down without a delay.
            alive.stop(0);
        }
    }

    @Test
    public void lineOptionsAndSystemPropertiesShapeTheConsoleCommandLine() throws Exception {
        File marker = new File(Files.createTempDirectory("nvwc").toFile(), "used");
        // The script touches a marker file and then execs the test JVM's java with all its
        // arguments, so marker.exists() shows that the launcher ran the command named by
        // nvwc.java.
        File java = javaCommand("touch '" + marker + "'\nexec '" + System.getProperty("java.home") + "/bin/java' \"$@\"\n");
        System.setProperty("nvwc.java", java.getPath());
        try {
            launcher().invokeScript("host=localhost port=9001 scripturl=/s.js targetnode=n"
                    + " javaoptions=\"-Xmx80m -Dfrom=line\" nvwcoptions=\"--debug level=3\"");
            // The line's javaoptions come first among the printed java options, ahead of
            // -Djava.protocol.handler.pkgs.
            out.await("java options: -Xmx80m -Dfrom=line -Djava.protocol.handler.pkgs");
            // The console arguments are the host, port, scripturl and targetnode of the line, then
            // --stdin --dumpstatus, then the nvwcoptions words.
            out.await("arguments: --host localhost --port 9001 --scripturl /s.js --targetnode n --stdin --dumpstatus --debug level=3");
            assertTrue(marker.exists());

            // With the two system properties set, they take the place of the line's options:
            // -Dfrom=property appears instead of -Dfrom=line, followed by -Xmx64m, and --trace
            // replaces --debug. The newline at the end of the second arguments check shows that
            // nothing follows --trace.
            System.setProperty("nvwc.javaOptions", "-Dfrom=property");
            System.setProperty("nvwc.nvwcOptions", "--trace");
            launcher().invokeScript("host=127.0.0.1 port=9002 scripturl=/s.js targetnode=n javaoptions=\"-Dfrom=line\" nvwcoptions=\"--debug\"");
            out.await("java options: -Dfrom=property -Xmx64m -Djava.protocol.handler.pkgs");
            out.await("arguments: --host 127.0.0.1 --port 9002 --scripturl /s.js --targetnode n --stdin --dumpstatus --trace\n");
        } finally {
            System.clearProperty("nvwc.java");
            System.clearProperty("nvwc.javaOptions");
            System.clearProperty("nvwc.nvwcOptions");
        }
    }

    @Test
    public void locateFindsTargetsAmongTheOpenConsolesServers() throws Exception {
        Launcher launcher = launcher();
        launcher.invokeScript("serverinfo=localhost:9001 scripturl=/s.js targetnode=node10.example");
        launcher.invokeScript("serverinfo=127.0.0.1:9002 scripturl=/s.js targetnode=node20.example");
        out.await("localhost STDOUT: webserver info");
        out.await("127.0.0.1 STDOUT: webserver info");

        // Both consoles are asked, and each reports the target under the lowercased name
        // router1.example together with its own server, so the set holds both servers.
        List found = launcher.locateTarget("ROUTER1.example", "ROUTER1.example", false, 20000).getFoundTargets();
        HashSet servers = new HashSet();
        for (int i = 0; i < found.size(); i++) {
            LocateTargetInfo.ResolvedTarget target = (LocateTargetInfo.ResolvedTarget) found.get(i);
            servers.add(target.getServerHostname() + ":" + target.getServerPort());
            assertEquals("router1.example", target.getResolvedHostname());
        }
        assertEquals(new HashSet(Arrays.asList("localhost:9001", "127.0.0.1:9002")), servers);

        // locateTargetOnServer asks only the console of the named server host, so the one result
        // comes from 127.0.0.1.
        found = launcher.locateTargetOnServer("192.0.2.20", "192.0.2.20", "127.0.0.1", 20000).getFoundTargets();
        assertEquals(1, found.size());
        assertEquals("127.0.0.1", ((LocateTargetInfo.ResolvedTarget) found.get(0)).getServerHostname());

        // With a 20000 ms timeout, a return within 15 seconds shows that locateTarget ends once
        // every console has answered instead of waiting out the timeout.
        long start = System.currentTimeMillis();
        assertEquals(0, launcher.locateTarget("nowhere.example", "nowhere.example", false, 20000).getFoundTargets().size());
        assertTrue("returns once every console has answered", System.currentTimeMillis() - start < 15000);
    }

    @Test(timeout = 60000)
    public void aLocateEndsAtItsTimeoutWhenAConsoleNeverAnswers() throws Exception {
        // This console prints its attach line and then reads its input without ever answering, so
        // the locate below can end only through its 1000 ms timeout. The test's own 60-second
        // timeout fails it if that never happens.
        System.setProperty("nvwc.java", javaCommand("echo 'webserver info localhost:9001'\nwhile read line; do :; done\n").getPath());
        try {
            Launcher launcher = launcher();
            launcher.invokeScript("serverinfo=localhost:9001 scripturl=/s.js targetnode=n");
            out.await("localhost STDOUT: webserver info localhost:9001");
            assertEquals(0, launcher.locateTarget("node10.example", "node10.example", true, 1000).getFoundTargets().size());
        } finally {
            System.clearProperty("nvwc.java");
        }
    }

    @Test
    public void aConsoleThatCannotStartIsDroppedAndTheNextLineTriesAgain() throws Exception {
        // A nvwc.java path that does not exist keeps the console from starting, and it is not
        // counted.
        System.setProperty("nvwc.java", new File(Files.createTempDirectory("nvwc").toFile(), "missing").getPath());
        Launcher launcher = launcher();
        try {
            launcher.invokeScript("serverinfo=localhost:9001 scripturl=/s.js targetnode=n");
            assertEquals(0, launcher.getWebConsoleCount());
        } finally {
            System.clearProperty("nvwc.java");
        }
        // With the property cleared, the next line starts a console as usual.
        launcher.invokeScript("serverinfo=localhost:9001 scripturl=/s.js targetnode=n2");
        out.await("localhost STDOUT: running /s.js on n2");
    }

    @Test
    public void aConsoleWithoutHostnameClosingLeavesAnotherOneTracked() throws Exception {
        // The first console ends after a while; the second waits on its standard input.
        System.setProperty("nvwc.java", javaCommand("case \"$*\" in *first*) sleep 2;; *) while read line; do :; done;; esac\n").getPath());
        // Counted down by the overridden allWebConsolesHaveBeenClosed. A count still at 1 at the
        // end shows that the callback never ran.
        final CountDownLatch allClosed = new CountDownLatch(1);
        Launcher launcher = new Launcher(false, false) {
            public void allWebConsolesHaveBeenClosed() {
                allClosed.countDown();
            }
        };
        launchers.add(launcher);
        final CountDownLatch firstClosed = new CountDownLatch(1);
        try {
            // The first console gets -Dconsole=first among its java options, so the script's case
            // matches *first* and the process exits after 2 seconds. Its listener then counts down
            // firstClosed.
            launcher.createNewConsole(new CreateConsoleListener() {
                public void webConsoleHasLoggedIn(String host, int port) {
                }

                public void webConsoleHasClosed() {
                    firstClosed.countDown();
                }
            }, true, Arrays.asList("-Dconsole=first"), null, null, null);
            // The second console, with no listener and no options, runs the read loop and stays
            // open.
            launcher.createNewConsole(null, true, null, null, null, null);
        } finally {
            System.clearProperty("nvwc.java");
        }
        assertTrue(firstClosed.await(30, TimeUnit.SECONDS));
        // After the first console has closed, the second is still counted, and the all-closed
        // callback has not run.
        assertEquals(1, launcher.getWebConsoleCount());
        assertEquals(1, allClosed.getCount());
    }

    @Test
    public void statusLinesRekeyInvalidateAndCloseTheConsole() throws Exception {
        final CountDownLatch allClosed = new CountDownLatch(1);
        Launcher launcher = new Launcher(false, false) {
            public void allWebConsolesHaveBeenClosed() {
                allClosed.countDown();
            }
        };
        // The manager and the console are built directly here, without invokeScript, so that
        // status lines can be fed to the console by hand.
        final WebConsoleManager manager = new WebConsoleManager(launcher, false);
        WebConsole console = new WebConsole(manager, false, null);
        // Without a host the stand-in signs on to the first server of its list.
        console.open("", -1, true, "u", "p", null, null, null, null, null, null);
        // The console starts as a child process, so its server appears in the manager's list only
        // later, and the list is polled.
        Output.waitFor(() -> manager.getLiveWebConsoleServerHostnameList("none").size() == 1);
        assertEquals(Arrays.asList("localhost"), manager.getLiveWebConsoleServerHostnameList("none"));

        // A webserver info line replaces the tracked hostname and the serverPort field with the
        // reported server.example:8090.
        console.handleWebServerInfo("webserver info server.example:8090");
        assertEquals(Arrays.asList("server.example"), manager.getLiveWebConsoleServerHostnameList("none"));
        assertEquals(8090, console.serverPort);

        // down and up only switch isWebServerAvailable; the console stays valid throughout.
        console.handleWebServerTransition("webserver down");
        assertFalse(console.isWebServerAvailable());
        assertFalse(console.isInvalid());
        console.handleWebServerTransition("webserver up");
        assertTrue(console.isWebServerAvailable());

        // recycled marks the console invalid, but it is still counted and not closed, so the
        // all-closed callback has not run.
        console.handleWebServerTransition("webserver recycled");
        assertTrue(console.isInvalid());
        assertEquals(1, manager.getWebConsoleCount());
        assertEquals(1, allClosed.getCount());

        // Only close() removes the console: the count drops to 0 and allWebConsolesHaveBeenClosed
        // runs.
        console.close();
        assertTrue(allClosed.await(30, TimeUnit.SECONDS));
        assertEquals(0, manager.getWebConsoleCount());
    }
}
