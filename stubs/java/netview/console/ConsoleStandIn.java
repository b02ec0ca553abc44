// Stand-in for the NetView Web Console program (netview.jar) that WebConsole starts, which can't be
// had here. Sign-on is not rebuilt: the username and password lines are read and not checked.
// It reports the server it signed on to, runs each script request by printing a line, and answers
// resolvetarget.js from the nodes listed for its server in netview-servers.txt (in its working
// folder), one line a server: "host:port node node ...". It ends when its standard input ends.
package netview.console;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsoleStandIn {

    static final String SERVERS_FILE = "netview-servers.txt";
    static final String RESOLVE_TARGET_SCRIPT = "/netview/scripts/resolvetarget.js";

    private final List servers = new ArrayList(); // of String[]: host:port, then its nodes
    private String[] server;

    public static void main(String[] args) throws IOException {
        new ConsoleStandIn().run(args);
    }

    private void run(String[] args) throws IOException {
        String host = null, port = "8080", scriptURL = null, targetNode = null;
        List skip = new ArrayList();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--host")) host = args[++i];
            else if (args[i].equals("--port")) port = args[++i];
            else if (args[i].equals("--scripturl")) scriptURL = args[++i];
            else if (args[i].equals("--targetnode")) targetNode = args[++i];
            else if (args[i].equals("--skipservers")) skip = Arrays.asList(args[++i].split(":"));
        }
        System.out.println("java options: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("arguments: " + String.join(" ", args));
        readServers();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String username = in.readLine();
        in.readLine(); // the password
        if (null == host) {
            for (int i = 0; i < servers.size() && null == server; i++) {
                String[] candidate = (String[]) servers.get(i);
                if (!skip.contains(hostOf(candidate[0])))
                    server = candidate;
            }
            if (null == server) {
                System.err.println("no server left to sign on to");
                return;
            }
        } else {
            server = new String[] { host + ":" + port };
            for (int i = 0; i < servers.size(); i++) {
                String[] listed = (String[]) servers.get(i);
                if (hostOf(listed[0]).equals(host)) {
                    server = (String[]) listed.clone();
                    server[0] = host + ":" + port;
                }
            }
        }
        System.out.println("signed on as " + username);
        System.out.println("webserver info " + server[0]);
        if (null != scriptURL && null != targetNode)
            runScript(scriptURL, targetNode);
        String nextScriptURL;
        while (null != (nextScriptURL = in.readLine())) {
            String nextTargetNode = in.readLine();
            if (null == nextTargetNode)
                break;
            runScript(nextScriptURL, nextTargetNode);
        }
    }

    private void runScript(String scriptURL, String targetNode) {
        System.out.println("running " + scriptURL + " on " + targetNode);
        if (RESOLVE_TARGET_SCRIPT.equals(scriptURL)) {
            // targetNode is "index:hostname:ip"
            String[] parts = targetNode.split(":", 3);
            String found = "";
            for (int i = 1; i < server.length; i++) {
                if (server[i].equalsIgnoreCase(parts[1]) || server[i].equalsIgnoreCase(parts[2]))
                    found = server[i];
            }
            System.out.println("webserver resolve target info request:" + parts[0] + " node:" + found);
        }
    }

    private void readServers() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(SERVERS_FILE));
        String line;
        while (null != (line = reader.readLine())) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#"))
                servers.add(line.split("\\s+"));
        }
        reader.close();
    }

    private static String hostOf(String hostAndPort) {
        return hostAndPort.substring(0, hostAndPort.lastIndexOf(':'));
    }
}
