/*
 * Starts Launcher and LaunchPane as separate JVMs on the test's class path and drives them as
 * their users do: through standard input, through a TCP port, or from a test file. Their merged
 * output is read through Output. start() records every process it creates, and stop() ends each
 * one and its descendants after each test, so consoles started by a launcher do not outlive the
 * test. Console lines come back in the launcher's output prefixed by the server host and
 * "STDOUT:".
 */
package com.syrerio.netview.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The Launcher and LaunchPane programs started as their users start them, with the console
 * stand-in as each console.
 */
public class LauncherMainTest {

    /**
     * Every Process created by start(), in start order, so that stop() can end it.
     */
    private final List processes = new ArrayList();

    private Process start(String mainClass, String... args) throws IOException {
        // The child runs the java binary and class path of the test JVM, and nvwc.cwd is copied
        // from the test's system properties so that the child sees the same setting.
        List command = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dnvwc.cwd=" + System.getProperty("nvwc.cwd"), "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so the one Output reader sees both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        return process;
    }

    private Process launcher(String... args) throws IOException {
        return start(Launcher.class.getName(), args);
    }

    @After
    public void stop() {
        for (int i = 0; i < processes.size(); i++) {
            Process process = (Process) processes.get(i);
            // Descendants are destroyed first: destroying only the launcher would leave the
            // console processes it started still running.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }
    }

    private static int exitOf(Process process) throws InterruptedException {
        // Fails the test instead of hanging when the process has not exited within 30 seconds.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    public void usageAndUnknownOptions() throws Exception {
        Process help = launcher("--help");
        Output out = Output.read(help.getInputStream());
        assertEquals(0, exitOf(help));
        // The text is checked after the exit, which works because the reader thread keeps
        // collecting the output meanwhile.
        out.await("Usage: java com.syrerio.netview.launch.Launcher");

        Process neither = launcher();
        out = Output.read(neither.getInputStream());
        assertEquals(0, exitOf(neither));
        // With neither --stdin nor --port, the usage line with both choices is printed and the
        // exit code is still 0.
        out.await("( --stdin | --port <port> )");

        Process unknown = launcher("--stdin", "--bogus");
        out = Output.read(unknown.getInputStream());
        // An unknown option ends the run with exit code 1, and the option is named in the output.
        assertEquals(1, exitOf(unknown));
        out.await("--bogus");

        Process paneHelp = start("com.syrerio.netview.launch.client.LaunchPane", "-h");
        out = Output.read(paneHelp.getInputStream());
        assertEquals(0, exitOf(paneHelp));
        out.await("Usage: java com.syrerio.netview.launch.client.LaunchPane");
    }

    @Test
    public void stdinSkipsCommentsReportsMissingKeywordsAndEndsWithItsLastConsole() throws Exception {
        Process launcher = launcher("--stdin", "--verbose");
        Output out = Output.read(launcher.getInputStream());
        OutputStream in = launcher.getOutputStream();
        // Four lines: a # comment line that must not run, one without serverinfo, one without
        // scripturl and targetnode, and a complete one. Only the last launches a console.
        in.write(("# serverinfo=localhost:9001 scripturl=/commented.js targetnode=node10.example\n"
                + "scripturl=/netview/scripts/submapexplorer.js targetnode=node10.example\n"
                + "host=localhost\n"
                + "serverinfo=localhost:9001 username=alice scripturl=/netview/scripts/submapexplorer.js targetnode=node10.example\n").getBytes());
        in.flush();
        out.await("localhost STDOUT: running /netview/scripts/submapexplorer.js on node10.example");
        assertTrue(out.toString().contains("'serverinfo' (or 'host', 'port')"));
        // The missing keywords are listed one per line, each indented by two spaces.
        assertTrue(out.toString().contains("'scripturl'\n  'targetnode'"));
        assertFalse(out.toString().contains("/commented.js"));

        // Ending the console children lets the launcher exit with 0 once its last console is gone.
        // In the --daemon run below, the same step leaves the launcher running.
        launcher.children().forEach(ProcessHandle::destroy);
        assertEquals(0, exitOf(launcher));

        Process daemon = launcher("--stdin", "--daemon", "--verbose");
        out = Output.read(daemon.getInputStream());
        daemon.getOutputStream().write("host=localhost port=9001 scripturl=/d.js targetnode=node10.example\n".getBytes());
        daemon.getOutputStream().flush();
        out.await("localhost STDOUT: running /d.js on node10.example");
        daemon.children().forEach(ProcessHandle::destroy);
        // A false result from waitFor means the launcher was still alive after 3 seconds; stop()
        // ends it afterwards.
        assertFalse(daemon.waitFor(3, TimeUnit.SECONDS));
    }

    private static Socket connect(int port) throws Exception {
        // Retries for about ten seconds, 100 tries 100 ms apart, while the launcher is still
        // opening its port, then rethrows the refusal.
        for (int i = 0;; i++) {
            try {
                return new Socket("localhost", port);
            } catch (ConnectException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void portAnswersTbsmLinesWith200AndRedirectsLaterLines() throws Exception {
        // deadPort gives a port that was free a moment ago, so the launcher can bind to it.
        int port = LauncherTest.deadPort();
        Process launcher = launcher("--port", Integer.toString(port), "--verbose");
        Output out = Output.read(launcher.getInputStream());

        Socket socket = connect(port);
        socket.getOutputStream().write("serverinfo=localhost:9001 scripturl=/tbsm.js targetnode=node10.example tbsm=true".getBytes());
        DataInputStream reply = new DataInputStream(socket.getInputStream());
        // For a line with tbsm=true the launcher answers with a 4-byte int, 200, and then closes
        // the connection, so the next read gives -1.
        assertEquals(200, reply.readInt());
        assertEquals(-1, reply.read());
        out.await("localhost STDOUT: running /tbsm.js on node10.example");

        socket = connect(port);
        // A line without tbsm is sent and the socket is closed without waiting for a reply.
        socket.getOutputStream().write("host=localhost port=9001 scripturl=/later.js targetnode=node11.example".getBytes());
        socket.close();
        out.await("localhost STDOUT: running /later.js on node11.example");
        // Exactly one "webserver info" line means that the second line went to the console already
        // attached to localhost:9001 and no second console was opened.
        assertEquals(1, out.toString().split("webserver info").length - 1);
    }

    @Test
    public void testfileLinesAreShownAndSentToTheOwnPortOnEnter() throws Exception {
        File file = Files.createTempFile("launch", ".txt").toFile();
        String line = "serverinfo=127.0.0.1:9002 scripturl=/file.js targetnode=node20.example";
        Files.write(file.toPath(), (line + "\n").getBytes());
        // Port 0 leaves the choice of port to the system, and --testfile names the file whose
        // lines the launcher offers one by one.
        Process launcher = launcher("--port", "0", "--testfile", file.getPath(), "--verbose");
        Output out = Output.read(launcher.getInputStream());
        out.await("Hit the Enter key when you'd like this command to be issued: ");
        // The file line is echoed with a leading space, and nothing runs (no STDOUT line) before
        // Enter is pressed.
        assertTrue(out.toString().contains(" " + line + "\n"));
        assertFalse(out.toString().contains("STDOUT"));

        // A single newline on standard input answers the prompt and issues the line.
        launcher.getOutputStream().write('\n');
        launcher.getOutputStream().flush();
        out.await("127.0.0.1 STDOUT: running /file.js on node20.example");
    }
}
