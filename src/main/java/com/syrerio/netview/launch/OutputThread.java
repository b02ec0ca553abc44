package com.syrerio.netview.launch;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * Drains one stream of the console process line by line, so the child process never blocks on a
 * full pipe.
 */
abstract class OutputThread extends Thread {

    static final Category LOG;
    
    protected BufferedReader input;

    static {
        
        LOG = Category.getInstance(OutputThread.class.getName());
        
    }   // static { ...
    
    OutputThread(BufferedReader input) {
        super();
        this.input = input;
    }   // OutputThread( ...
    
    // Handle a line from the console's output.
    // We may assume line is not null.
    protected abstract void handleLine(String line) throws IOException;    
    
    /**
     * Called only when the stream ends normally, not after an IOException.
     */
    protected void done() { }
    
    public void run() {
        try {
            String line;
            while (null != (line = input.readLine())) {
                handleLine(line);
            } 
            done();
        } catch (IOException e) {
            LOG.error("run", e);
        }
    }   // run()
    
}   // class OutputThread
