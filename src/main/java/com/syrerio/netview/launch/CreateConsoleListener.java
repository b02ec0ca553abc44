/*
 * Declares two callbacks: one receives a host and port, the other takes no arguments.
 */
package com.syrerio.netview.launch;

public interface CreateConsoleListener {
    
    public void webConsoleHasLoggedIn(String host, int port);

    public void webConsoleHasClosed();

}
