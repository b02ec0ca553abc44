package com.syrerio.netview.launch;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Collects what a program prints, from System.out or from a child process, so that a test can wait
 * for a line.
 */
public class Output extends OutputStream {

    private final StringBuffer text = new StringBuffer();
    private PrintStream original;

    /** Tees System.out into a new Output until restore(). */
    public static Output captureSystemOut() {
        Output output = new Output();
        output.original = System.out;
        final PrintStream tee = output.original;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                tee.write(b);
                output.write(b);
            }
        }, true));
        return output;
    }

    /** Reads a stream into a new Output on a thread of its own. */
    public static Output read(final InputStream in) {
        final Output output = new Output();
        Thread reader = new Thread() {
            public void run() {
                try {
                    int b;
                    while (-1 != (b = in.read()))
                        output.write(b);
                } catch (IOException e) {
                    // the stream has ended
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return output;
    }

    public void write(int b) {
        text.append((char) b);
    }

    public boolean contains(String part) {
        return text.indexOf(part) != -1;
    }

    public void await(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!contains(part)) {
            if (System.currentTimeMillis() > end)
                fail("no \"" + part + "\" in:\n" + text);
            Thread.sleep(50);
        }
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            Thread.sleep(50);
        }
    }

    public String toString() {
        return text.toString();
    }

    public void restore() {
        System.setOut(original);
    }
}
