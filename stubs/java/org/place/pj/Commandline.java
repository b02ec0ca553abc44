// Stand-in for the command-line parser org.place.pj.Commandline, which no registry serves:
// only the members that the launcher's main methods call, written from those callers.
package org.place.pj;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Commandline {

    private final Map found = new HashMap(); // option or flag name -> value (flags map to "")

    /**
     * flags and options are strings of one-letter names ("-h"); longFlags and longOptions are
     * names used with two dashes ("--verbose", "--port 7001"). Options take the next argument as
     * their value. An unknown name, a missing value or a stray argument throws.
     */
    public Commandline(String[] argv, String flags, String options, String[] longFlags, String[] longOptions) {
        List longFlagList = Arrays.asList(longFlags);
        List longOptionList = Arrays.asList(longOptions);
        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            String name;
            boolean takesValue;
            if (arg.startsWith("--") && arg.length() > 2) {
                name = arg.substring(2);
                takesValue = longOptionList.contains(name);
                if (!takesValue && !longFlagList.contains(name))
                    throw new IllegalArgumentException("unknown option: " + arg);
            } else if (arg.startsWith("-") && arg.length() == 2) {
                name = arg.substring(1);
                takesValue = options.indexOf(name) != -1;
                if (!takesValue && flags.indexOf(name) == -1)
                    throw new IllegalArgumentException("unknown option: " + arg);
            } else {
                throw new IllegalArgumentException("unexpected argument: " + arg);
            }
            if (takesValue) {
                if (++i == argv.length)
                    throw new IllegalArgumentException("option " + arg + " needs a value");
                found.put(name, argv[i]);
            } else {
                found.put(name, "");
            }
        }
    }

    public boolean hasOption(String name) {
        return found.containsKey(name);
    }

    public String getOption(String name) {
        return (String) found.get(name);
    }
}
