/*
 * Checks how LaunchCommand reads a launch line: the server list from serverinfo or from host and
 * port, the target from targetnode or sctargetnode, the tbsm flag, the username, and the splitting
 * of a line into key=value options and dash flags, including quoted values. Each test builds
 * commands from literal strings and reads the parsed values back through the getters.
 */
package com.syrerio.netview.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LaunchCommandTest {

    @Test
    public void backupServersOfTheUsageExampleGiveOneServerEachInOrder() {
        // The serverinfo value is a comma-separated list of host:port pairs, and the list keeps
        // the written order, so index 0 is serverone.example:8080 and index 1 is
        // servertwo.example:8081.
        LaunchCommand command = new LaunchCommand("serverinfo=serverone.example:8080,servertwo.example:8081 username=root password=root"
                + " scripturl=/netview/scripts/submapexplorer.js targetnode=node10.example");
        List servers = command.getServerInfoList();
        assertEquals(2, servers.size());
        assertEquals("serverone.example", ((LaunchCommand.ServerInfo) servers.get(0)).getHostname());
        assertEquals(8080, ((LaunchCommand.ServerInfo) servers.get(0)).getPort());
        assertEquals("servertwo.example", ((LaunchCommand.ServerInfo) servers.get(1)).getHostname());
        assertEquals(8081, ((LaunchCommand.ServerInfo) servers.get(1)).getPort());
    }

    @Test
    public void hostPortAndTargetKeywords() {
        LaunchCommand command = new LaunchCommand("host=server.example scripturl=/s.js sctargetnode=11:node:x tbsm=true");
        // Without serverinfo, host alone gives a one-server list whose port falls back to
        // Launcher.DEFAULT_NETVIEW_SERVER_PORT.
        LaunchCommand.ServerInfo server = (LaunchCommand.ServerInfo) command.getServerInfoList().get(0);
        assertEquals("server.example", server.getHostname());
        assertEquals(Launcher.DEFAULT_NETVIEW_SERVER_PORT, server.getPort());
        // sctargetnode keeps what follows its first colon, so "11:node:x" gives "node:x" and the
        // later colon stays.
        assertEquals("node:x", command.getTargetNode());
        assertEquals(true, command.isTBSM());
        // An absent username reads as the empty string, not null.
        assertEquals("", command.getUsername());

        // port without host gives no server list at all: the getter returns null, not an empty
        // list.
        assertNull(new LaunchCommand("port=9000 scripturl=/s.js targetnode=n").getServerInfoList());
        // A line that ends with an option with only spaces after its equals sign.
        server = (LaunchCommand.ServerInfo) new LaunchCommand("host=h scripturl=/s.js targetnode=n port=  ").getServerInfoList().get(0);
        assertEquals(Launcher.DEFAULT_NETVIEW_SERVER_PORT, server.getPort());
        // A host:port string given straight to ServerInfo splits at the colon into hostname a and
        // port 9000.
        assertEquals(9000, new LaunchCommand.ServerInfo("a:9000").getPort());
    }

    @Test
    public void optionsFlagsAndQuotedValues() {
        Map options = new HashMap();
        List flags = new ArrayList();
        // Words starting with a dash become flags in their order, and key=value words become
        // options. "key= value" shows that the value may come after spaces following the equals
        // sign. A quoted value keeps its backslash-escaped quotes as written, as the next
        // assertions show.
        LaunchCommand.parseCommandLineOptionsAndFlags("-a --b key= value quoted=\"x y \\\"z\\\"\" last=1 -c", options, flags);
        assertEquals("value", options.get("key"));
        assertEquals("x y \\\"z\\\"", options.get("quoted"));
        assertEquals("1", options.get("last"));
        assertEquals(Arrays.asList("-a", "--b", "-c"), flags);

        // The javaoptions value is split again: -Xmx88m becomes a flag, and -Dp=\"q r\" an option
        // whose escaped quotes are removed at this second level, giving "q r".
        LaunchCommand command = new LaunchCommand("host=h scripturl=/s.js targetnode=n javaoptions=\"-Xmx88m -Dp=\\\"q r\\\"\"");
        assertEquals(Arrays.asList("-Xmx88m"), command.getJavaFlags());
        assertEquals("q r", command.getJavaOptions().get("-Dp"));

        // Only the password value is replaced, by four asterisks, and the other words keep their
        // place.
        assertEquals("host=h password=**** x=1", LaunchCommand.maskPassword("host=h password=secret x=1"));
    }
}
