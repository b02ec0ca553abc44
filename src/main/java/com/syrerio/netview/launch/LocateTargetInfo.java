/*
 * Collects the replies of several web consoles asked to resolve one hostname and IP address, and
 * lets a querying thread block until enough replies have come in. Reply threads call
 * addResolvedTarget, which records a ResolvedTarget and notifies this object's monitor; the
 * querying thread waits on the same monitor in resolveFirstMatch or resolveAllMatches, each
 * bounded by one overall deadline. A reply with an empty resolved hostname counts toward the reply
 * total but not as a match, and getFoundTargets returns only the non-empty ones.
 */
package com.syrerio.netview.launch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Category;

public class LocateTargetInfo {

    static final Category LOG = Category.getInstance(LocateTargetInfo.class.getName());


    private String hostname;
    private String ipAddress;
    /**
     * One entry per reply, including empty ones, so its size can be compared with the number of
     * consoles queried; the synchronized wrapper lets getFoundTargets lock the list rather than
     * this object.
     */
    private List resolvedTargetList;
    /**
     * Set by the first reply with a non-empty hostname and never cleared.
     */
    private boolean atLeastOneMatchHasBeenFound;

    LocateTargetInfo(String hostname, String ipAddress) {
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        atLeastOneMatchHasBeenFound = false;
        resolvedTargetList = Collections.synchronizedList(new ArrayList());
    }

    synchronized void addResolvedTarget(String serverHostname, int serverPort, String resolvedHostname) {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering addResolvedTarget(\n serverHostname: " + serverHostname + "\n serverPort: " + serverPort + "\n resolvedHostname: " + resolvedHostname + ")");
        // Every reply is stored, even one with nothing resolved, so that the reply count can reach
        // numWebConsolesBeingQueried.
        resolvedTargetList.add(new ResolvedTarget(serverHostname, serverPort, resolvedHostname));
        if (!"".equals(resolvedHostname))
            atLeastOneMatchHasBeenFound = true;
        // Wakes one thread waiting on this object, which then rechecks its loop condition.
        notify();
    }

    /**
     * Returns once any reply holds a non-empty hostname, once the reply count equals
     * numWebConsolesBeingQueried, or once timeoutInMillis has passed.
     */
    synchronized void resolveFirstMatch(int numWebConsolesBeingQueried, long timeoutInMillis) throws InterruptedException {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering resolveFirstMatch(\n timeoutInMillis: " + timeoutInMillis + ")");
        // The timeout bounds the whole call, not each wait, so a console that never replies does
        // not hold the caller.
        long finishTime = System.currentTimeMillis() + timeoutInMillis;
        long currentTimeoutInMillis;
        // The remaining time is recomputed on each pass, so with a 3000 ms timeout and a wakeup
        // after 1200 ms the next wait is for about 1800 ms.
        while (!atLeastOneMatchHasBeenFound && numWebConsolesBeingQueried != resolvedTargetList.size()
                && (currentTimeoutInMillis = finishTime - System.currentTimeMillis()) > 0L)
            wait(currentTimeoutInMillis);
        if (LOG.isDebugEnabled())
            LOG.debug("Exiting resolveFirstMatch");
    }

    /**
     * Ignores the match flag: it returns only when every queried console has replied or the
     * deadline passes, so with 3 consoles and 2 replies at the deadline it returns with 2 entries
     * recorded.
     */
    synchronized void resolveAllMatches(int numWebConsolesBeingQueried, long timeoutInMillis) throws InterruptedException {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering resolveAllMatches(\n numWebConsolesBeingQueried: " + numWebConsolesBeingQueried + "\n timeoutInMillis: " + timeoutInMillis + ")");
        long finishTime = System.currentTimeMillis() + timeoutInMillis;
        while (numWebConsolesBeingQueried != resolvedTargetList.size()) {
            long currentTimeoutInMillis = finishTime - System.currentTimeMillis();
            // The check keeps the call from reaching wait(0), which would wait with no limit, and
            // makes a timeout of zero or less return at once.
            if (currentTimeoutInMillis > 0L)
                wait(currentTimeoutInMillis);
            else
                break;
        }

        if (LOG.isDebugEnabled())
            LOG.debug("Exiting resolveAllMatches");
    }

    public List getFoundTargets() {
        List foundTargets = new ArrayList();
        // Iteration over a Collections.synchronizedList must hold the list's own lock, which its
        // add also takes, so no reply is appended mid-loop.
        synchronized (resolvedTargetList) {
            ListIterator resolvedTargetListIterator = resolvedTargetList.listIterator();
            while (resolvedTargetListIterator.hasNext()) {
                ResolvedTarget resolvedTarget = (ResolvedTarget) resolvedTargetListIterator.next();
                if (!"".equals(resolvedTarget.getResolvedHostname()))
                    foundTargets.add(resolvedTarget);
            }
            // A new list is returned, so later replies do not change it, though it holds the same
            // ResolvedTarget objects.
            return foundTargets;
        }
    }

    public String getHostname() {
        return hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * One console's reply: the server that answered and the hostname it resolved, fixed at
     * construction.
     */
    public class ResolvedTarget {

        private String serverHostname;
        private int serverPort;
        private String resolvedHostname;

        ResolvedTarget(String serverHostname, int serverPort, String resolvedHostname) {
            this.serverHostname = serverHostname;
            this.serverPort = serverPort;
            this.resolvedHostname = resolvedHostname;
        }

        public String getServerHostname() {
            return serverHostname;
        }

        public int getServerPort() {
            return serverPort;
        }

        public String getResolvedHostname() {
            return resolvedHostname;
        }
    }

}
