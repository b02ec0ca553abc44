/*
 * Tracks the web consoles the launcher starts, keyed by server hostname in a synchronized map,
 * plus a count of consoles whose session was invalidated and which are no longer mapped.
 * invokeScript picks a server from a launch command and either reuses the console mapped to it or
 * starts a new one, while createNewConsole starts one under the empty hostname. Consoles report
 * back through the closed, invalidated and hostname-changed callbacks, which keep the map and
 * count in step, and the launcher is told once both are empty. locateTarget sends a query to
 * consoles and waits for replies that arrive through webConsoleHasResolvedTarget under a shared
 * request ID. System properties read at construction can replace the Java and console options of
 * every console started.
 */
package com.syrerio.netview.launch;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

class WebConsoleManager
{
  static final Category LOG = Category.getInstance( WebConsoleManager.class.getName() );
  
  private Launcher                   launcher;
  private Map                        webConsoleMap;          // Map from hostnames to WebConsole objects.
  private HostnameRequestTracker     hostnameRequestTracker; // Keeps track of active hostname requests.
  /**
   * Consoles whose session was invalidated but which have not yet closed: they are out of the map
   * but still counted by getWebConsoleCount, and any nonzero value holds back the all-closed
   * notice to the launcher.
   */
  private int                        numInvalidWebConsoles;
  private boolean                    doReportWebConsoleUtterances;
  
  private boolean                    doOverrideJavaOptionsAndFlags; // These values are initialized based on the values of the
  private boolean                    doOverrideNVWCOptionsAndFlags; // nvwc.javaOptions and nvwc.nvwcOptions properties.

  private Map                        javaOptions;                   // The options of the nvwc.javaOptions property
                                                                    
  private List                       javaFlags;                     // The flags of the nvwc.javaOptions property
                                                                    
  private Map                        nvwcOptions;                   // The options of the nvwc.nvwcOptions property
  
  private List                       nvwcFlags;                     // The flags of the nvwc.nvwcOptions property

  private static final int           AVAILABILITY_TIMEOUT_IN_MILLIS = 5000; // How long a serveralive probe may take

  public WebConsoleManager( Launcher launcher, boolean doReportWebConsoleUtterances )
  {
    this.launcher                   = launcher;
    this.doReportWebConsoleUtterances = doReportWebConsoleUtterances;
    numInvalidWebConsoles           = 0;
    
    // Single calls on the wrapped map are synchronized, but iterating its views is not, so close,
    // getLiveWebConsoleServerHostnameList and locateTarget hold the map's lock while they iterate.
    webConsoleMap           = Collections.synchronizedMap( new HashMap() );
    hostnameRequestTracker  = new HostnameRequestTracker();

    doOverrideJavaOptionsAndFlags = false;
    doOverrideNVWCOptionsAndFlags = false;
    
    {
      // Any value of the property sets the override, even one that parses to no options, and the
      // launch command's Java options are then ignored entirely; without the property javaOptions
      // and javaFlags stay null and are never read.
      String myJavaOptions = System.getProperty( "nvwc.javaOptions" );
      if ( null != myJavaOptions )
      {
        doOverrideJavaOptionsAndFlags = true;
        
        javaOptions = new HashMap();
        javaFlags   = new ArrayList();
  
        LaunchCommand.parseCommandLineOptionsAndFlags( myJavaOptions, javaOptions, javaFlags );
      }
    }

    {
      // Same rule as above for the console's own options: once the property is present,
      // nvwcOptions and nvwcFlags replace those of every launch command and every createNewConsole
      // call.
      String myNVWCOptions = System.getProperty( "nvwc.nvwcOptions" );
      if ( null != myNVWCOptions )
      {
        doOverrideNVWCOptionsAndFlags = true;

        nvwcOptions = new HashMap();
        nvwcFlags   = new ArrayList();
  
        LaunchCommand.parseCommandLineOptionsAndFlags( myNVWCOptions, nvwcOptions, nvwcFlags );
      }
    }
  }
  
  public void open()
  {
  }

  public void close()
  {
    // Each console is closed and unmapped while the map's lock is held; numInvalidWebConsoles is
    // left as it is.
    synchronized ( webConsoleMap )
    {
      WebConsole webConsole;
      Iterator it = webConsoleMap.values().iterator();
      while ( it.hasNext() )
      {
        webConsole = (WebConsole)it.next();
        webConsole.close();
        it.remove();
      }
    }
  }

  private void addWebConsole( String serverHostname, WebConsole webConsole )
  {
    webConsoleMap.put( serverHostname, webConsole );
  }

  public int getWebConsoleCount()
  {
    // Invalidated consoles are out of the map, so they are added back in; two mapped and one
    // invalidated gives 3.
    return webConsoleMap.size() + numInvalidWebConsoles;
  }
  
  private void handleMaybeAllWebConsolesClosed()
  {
    // The launcher is notified only when nothing is mapped and no invalidated console is still
    // waiting to close.
    if ( webConsoleMap.isEmpty() && 0 == numInvalidWebConsoles )
    {
      launcher.allWebConsolesHaveBeenClosed();
    }
  }
  
  private WebConsole removeWebConsole( String serverHostname )
  {
    return (WebConsole)webConsoleMap.remove( serverHostname );
  }

  private WebConsole getWebConsole( String serverHostname )
  {
    return (WebConsole)webConsoleMap.get( serverHostname );
  }
  
  /**
   * Removes before adding, so a rename to the same hostname keeps the mapping. A console already
   * mapped under the new hostname is replaced. The old hostname may already map to another console
   * (two consoles started without a hostname), which stays mapped.
   */
  private void changeWebConsoleMapping( WebConsole webConsole, String oldServerHostname, String newServerHostname )
  {   
    if ( getWebConsole( oldServerHostname ) == webConsole )
    {
      removeWebConsole( oldServerHostname );
    }
    addWebConsole( newServerHostname, webConsole );
  }

  /**
   * Reads each console's own hostname rather than its map key and skips null, empty and the given
   * hostname; serverHostname must not be null, since equals is called on it for every console with
   * a non-empty hostname.
   */
  public List getLiveWebConsoleServerHostnameList( String serverHostname )
  {
    List result = new ArrayList();

    synchronized ( webConsoleMap )
    {
      Iterator it = webConsoleMap.values().iterator();
      WebConsole webConsole;

      while ( it.hasNext() )
      {
        webConsole = (WebConsole)it.next();
        String otherServerHostname = webConsole.getServerHostname();
        if ( null != otherServerHostname &&
             !otherServerHostname.equals( "" ) &&
             !serverHostname.equals( otherServerHostname ) )
        {
          result.add( otherServerHostname );
        }
      }
    }
    
    return result;
  }

  /**
   * An invalid console was already unmapped when it was invalidated, so only its count is taken
   * back. A valid one is removed by its current hostname, if that still maps to it.
   */
  public synchronized void webConsoleHasBeenClosed( WebConsole webConsole )
  {
    String serverHostname = webConsole.getServerHostname();
    
    if ( webConsole.isInvalid() )
    {
      --numInvalidWebConsoles;
    }
    else if ( getWebConsole( serverHostname ) == webConsole )
    {
      removeWebConsole( serverHostname );
    }
    
    handleMaybeAllWebConsolesClosed();
  }
  
  /**
   * The console is unmapped but counted as invalid until webConsoleHasBeenClosed takes it back, so
   * with one console, invalidation leaves the map at 0 and the count at 1 with no notice, and the
   * close that follows brings the count to 0 and tells the launcher.
   */
  public synchronized void webConsoleSessionHasBeenInvalidated( WebConsole webConsole )
  {
    String serverHostname = webConsole.getServerHostname();
    
    // Remove the mapping only if it still refers to this web console.
    if ( getWebConsole( serverHostname ) == webConsole )
    {
      removeWebConsole( serverHostname );
    }
    
    ++numInvalidWebConsoles;

    handleMaybeAllWebConsolesClosed();
  } 

  public void webConsoleServerHostnameHasChanged( WebConsole webConsole, String oldServerHostname, String newServerHostname )
  {
    changeWebConsoleMapping( webConsole, oldServerHostname, newServerHostname );
  }
  
  public void webConsoleHasResolvedTarget( int requestID, String resolvedHostname, String serverHostname, int serverPort )
  {
    // A reply whose request ID the tracker does not return an entry for is dropped without any
    // error.
    LocateTargetInfo info = hostnameRequestTracker.getEntry( requestID );
    if ( null != info )
    {
      info.addResolvedTarget( serverHostname, serverPort, resolvedHostname );
    }
  }
 
  /**
   * Registers the result holder with the tracker first so that replies carrying its request ID can
   * find it, then queries the consoles and waits until the expected number of replies or the
   * timeout.
   */
  public LocateTargetInfo locateTarget( String nodeName, String ipAddress, String serverHostname, boolean onlyOneResultIsNeeded, long timeout )
  {
    LocateTargetInfo info = new LocateTargetInfo( nodeName, ipAddress );
    int requestID = hostnameRequestTracker.addEntry( info );

    // Send the query to all authenticated, valid web consoles.
    int numQuerySentWebConsoles = 0;

    synchronized ( webConsoleMap )
    {
      Iterator it = webConsoleMap.values().iterator();
      while ( it.hasNext() )
      {
        WebConsole webConsole = (WebConsole)it.next();
        
        if ( !webConsole.isAuthenticated() ||
             webConsole.isInvalid() )
        {
          continue;
        }
        
        String webConsoleServerHostname = webConsole.getServerHostname();
        // A null serverHostname queries every eligible console; otherwise only consoles whose
        // current hostname equals it.
        if ( null == serverHostname ||
             serverHostname.equals( webConsoleServerHostname ) )
        {   
          try
          {
            webConsole.resolveTarget( nodeName, ipAddress, requestID );
            // Only consoles whose send did not throw are counted, so the wait below expects a
            // reply only from those.
            ++numQuerySentWebConsoles;
          }
          catch ( IOException e )
          {
            // Yes, just ignore the exception. The web console may
            // have gone away.
          }
        }
      }
    }
    
    try
    {
      // When no console was queried, the result is returned at once with no resolved targets and
      // no wait.
      if ( 0 != numQuerySentWebConsoles )
      {
        if ( onlyOneResultIsNeeded )
        {
          info.resolveFirstMatch( numQuerySentWebConsoles, timeout );
        }
        else
        {
          info.resolveAllMatches( numQuerySentWebConsoles, timeout );
        }
      }
    }
    catch ( InterruptedException e )
    {
      // The interrupt is only logged, and the caller gets the info holding whatever replies
      // arrived before it.
      if ( LOG.isDebugEnabled() )
      {
        LOG.debug( "locateTarget() has been interrupted" );
      }
    }

    return info;  
  }

  /**
   * Probes the serveralive path of the given host and port over HTTP and returns true only for a
   * 200 response; any exception, or any other status code, gives false.
   */
  private boolean isWebServerAvailable( String hostname, int port )
  {
    if ( LOG.isDebugEnabled() )
    {
      LOG.debug( new StringBuffer()
                   .append( "Entering isWebServerAvailable(\n" )
                   .append( " hostname: " ).append( hostname  ).append( "\n" )
                   .append( " port: "     ).append( port      )
                   .append( ")"                               ).toString() );
    }

    boolean result = false;

    try
    {
      URL url                     = new URL( "http", hostname, port, "/netview/serveralive" );
      HttpURLConnection connector = (HttpURLConnection)url.openConnection();
      connector.setUseCaches( false );
      connector.setConnectTimeout( AVAILABILITY_TIMEOUT_IN_MILLIS );
      connector.setReadTimeout( AVAILABILITY_TIMEOUT_IN_MILLIS );
      // getResponseCode sends the request and blocks for up to 5000 ms to connect and 5000 ms more
      // to read, so one probe of a down host can take several seconds.
      int code                    = connector.getResponseCode();
      connector.disconnect();

      if ( code == HttpURLConnection.HTTP_OK )
      {
        result = true;
      }
      else
      {
        LOG.debug( new StringBuffer()
                     .append( "isWebServerAvailable received a bad HTTP response code: " )
                     .append( code ).toString() );
      }
    }

    catch ( ConnectException e )
    {
      // A ConnectException is expected when the web server is down, so
      // its stack trace is not logged.
    }
    catch ( Exception e )
    {
      LOG.debug( "isWebServerAvailable", e );
    }

    if ( LOG.isDebugEnabled() )
    {
      LOG.debug( new StringBuffer()
                   .append( "Exiting isWebServerAvailable with return value: " )
                   .append( result ).toString() );
    }

    return result;
  }
  
  /**
   * Walks the list in order and returns the first entry whose hostname maps to a console reporting
   * its web server as available, or null when none does; it probes nothing itself and asks the
   * console instead.
   */
  private LaunchCommand.ServerInfo getLaunchedWebConsoleAttachedToAvailableWebServer( List serverInfoList )
  {
    if ( LOG.isDebugEnabled() )
    {
      LOG.debug( new StringBuffer()
                   .append( "Entering getLaunchedWebConsoleAttachedToAvailableWebServer(\n" )
                   .append( " serverInfoList: " ).append( serverInfoList ).append( ")" ).toString() );
    }
    
    LaunchCommand.ServerInfo result = null;

    Iterator it        = serverInfoList.iterator();
    int      sz        = serverInfoList.size();
    int      nextIndex = 0; // The next server info that hasn't been checked.

    // nextIndex bounds the iterator so next() runs at most size times, and the loop stops early on
    // the first match.
    while ( nextIndex < sz )
    {
      LaunchCommand.ServerInfo serverInfo = (LaunchCommand.ServerInfo)it.next();
      String serverHostname = serverInfo.getHostname();
      WebConsole webConsole = getWebConsole( serverHostname );

      if ( null != webConsole )
      {
        if ( webConsole.isWebServerAvailable() )
        {
          // The current webConsole is connected to a live server. Reuse it.
          if ( LOG.isDebugEnabled() )
          {
            LOG.debug( new StringBuffer()
                         .append( "We should resuse the Web Console attached to web server at " ).append( serverHostname )
                         .append( " as this web server appears to be Up" )
                         .toString() );
          }

          result = serverInfo;
          break;
        }
      }
      
      ++nextIndex;
    }

    if ( LOG.isDebugEnabled() )
    {
      LOG.debug( new StringBuffer()
                 .append( "Exiting getLaunchedWebConsoleAttachedToAvailableWebServer with return value: " )
                 .append( result ).toString() );
    }

    return result;
  }

  /**
   * The list must not be empty. A server whose console is already running and reports its server
   * as up wins; otherwise each entry but the last is probed in order and the first live one is
   * used, and the last is used unprobed. With A, B, C, no consoles and A and B down, the loop
   * probes A and B, stops at nextIndex 2 and returns C; a one-entry list returns that entry with
   * no probe.
   */
  private LaunchCommand.ServerInfo getAppropriateServerInfo( List serverInfoList )
  {
    LaunchCommand.ServerInfo result = null;

    Iterator it     = serverInfoList.iterator();
    int      sz     = serverInfoList.size();
    int      nextIndex = 0; // The next server info that hasn't been checked.

    result = getLaunchedWebConsoleAttachedToAvailableWebServer( serverInfoList );

    if ( null == result )
    {
      // We don't have yet found an "already launched" web console whose server is
      // still up. Try to locate a LaunchCommand.ServerInfo for which the web server is
      // available.
      
      while ( nextIndex < sz - 1 )
      {
        LaunchCommand.ServerInfo serverInfo = (LaunchCommand.ServerInfo)it.next();
      
        // Check if the web server is available.
        String serverHostname = serverInfo.getHostname();
        int    serverPort     = serverInfo.getPort();
        if ( !isWebServerAvailable( serverHostname, serverPort ) )
        {
          ++nextIndex;
          continue;
        }
        else
        {
          // The current serverInfo has a live web server. Use it.
          result = serverInfo;
          break;
        }
      } // while nextIndex loop       
    
      if ( null == result )
      {
        // We have reached the last element of the serverInfoList without
        // finding a LaunchCommand.ServerInfo whose web server is available.
        // Use the last LaunchCommand.ServerInfo.
        result = (LaunchCommand.ServerInfo)it.next();
      }
    }

    if ( LOG.isDebugEnabled() )
    {
      LOG.debug( new StringBuffer()
                         .append( "Exiting getAppropriateServerInfo with return value: " )
                         .append( result ).toString() );
    }

    return result;
  }

  /**
   * Runs the command's script on the console mapped to the chosen server, or opens a new
   * interactive console with the command's credentials, script and target when no console is
   * mapped under that hostname.
   */
  public void invokeScript( LaunchCommand launchCommand )
  {
    if ( LOG.isDebugEnabled() )
    {
      LOG.debug( new StringBuffer()
                      .append( "Entering invokeScript(\n" )
                      .append( " launchCommand: " ).append( launchCommand ).append( ")" ).toString() );
    }

    WebConsole webConsole = null;
    List serverInfoList   = launchCommand.getServerInfoList();
    String serverHostname = "";
    int    serverPort     = -1;

    // Without a server list the hostname stays empty and the port -1, the map is not consulted,
    // and a new console is always opened and mapped under the empty hostname.
    if ( null != serverInfoList &&
         0    != serverInfoList.size() )
    {
      LaunchCommand.ServerInfo serverInfo = getAppropriateServerInfo( serverInfoList );

      serverHostname = serverInfo.getHostname();
      serverPort     = serverInfo.getPort();
      webConsole     = getWebConsole( serverHostname );
    }

    if ( null == webConsole )
    {
      // No web console exists yet for this server.
      webConsole = new WebConsole( this, doReportWebConsoleUtterances, null );
      
      // The console is mapped before open, so the hostname-change and close callbacks, which look
      // it up by hostname, find it.
      addWebConsole( serverHostname, webConsole );

      Map  javaOptionsMap;
      List javaOptionsFlagsList;
      Map  nVWCOptionsMap;
      List nVWCOptionsFlagsList;

      // Overrides replace both the options map and the flags list together; the command's own
      // values are not merged in.
      if ( doOverrideJavaOptionsAndFlags )
      {
        javaOptionsMap       = javaOptions;
        javaOptionsFlagsList = javaFlags;
      }
      else
      {
        javaOptionsMap       = launchCommand.getJavaOptions();
        javaOptionsFlagsList = launchCommand.getJavaFlags();
      }

      if ( doOverrideNVWCOptionsAndFlags )
      {
        nVWCOptionsMap       = nvwcOptions;
        nVWCOptionsFlagsList = nvwcFlags;
      }
      else
      {
        nVWCOptionsMap       = launchCommand.getNVWCOptions();
        nVWCOptionsFlagsList = launchCommand.getNVWCFlags();
      }
      
      webConsole.open( serverHostname,
                       serverPort,
                       true, // interactive
                       launchCommand.getUsername(),
                       launchCommand.getPassword(),
                       launchCommand.getScriptURL(),
                       launchCommand.getTargetNode(),
                       javaOptionsFlagsList,
                       javaOptionsMap,
                       nVWCOptionsFlagsList,
                       nVWCOptionsMap );
    }
    else
    {
      try
      {
        webConsole.invokeScript( launchCommand.getScriptURL(),
                                 launchCommand.getTargetNode() );
      }
      catch ( IOException e )
      {
        // The web console may have gone away after it was retrieved
        // from the web console map. Just call this method again.
        invokeScript( launchCommand );
      }
    }
  }

  /**
   * Opens a console with no server, credentials, script or target and maps it under the empty
   * hostname, replacing any console mapped there before; that console keeps running but is no
   * longer reachable through the map.
   */
  public void createNewConsole( CreateConsoleListener createConsoleListener, boolean interactive, List javaOptionsFlagsList, Map javaOptionsMap, List nVWCOptionsFlagsList, Map nVWCOptionsMap )
  {
    WebConsole webConsole = new WebConsole( this, doReportWebConsoleUtterances, createConsoleListener );

    addWebConsole( "", webConsole );

    // When the override properties are set, the caller's options and flags are ignored in favour
    // of the parsed ones.
    if ( doOverrideJavaOptionsAndFlags )
    {
      javaOptionsMap       = javaOptions;
      javaOptionsFlagsList = javaFlags;
    }
    
    if ( doOverrideNVWCOptionsAndFlags )
    {
      nVWCOptionsMap       = nvwcOptions;
      nVWCOptionsFlagsList = nvwcFlags;
    }

    webConsole.open( "",                  // serverHostname
                     -1,                  // serverPort
                     interactive,
                     "",                  // username
                     "",                  // password
                     null,                // scriptURL
                     null,                // targetNode
                     javaOptionsFlagsList,
                     javaOptionsMap,
                     nVWCOptionsFlagsList,
                     nVWCOptionsMap );
  }
}
