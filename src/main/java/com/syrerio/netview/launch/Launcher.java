/*
 * Reads launch command lines from standard input, a TCP port, or both, and hands each valid one to
 * a WebConsoleManager that starts or redirects Web Consoles. main parses the flags, configures
 * log4j and builds a Launcher. It then reads standard input to its end before it binds the port.
 * Each accepted connection is wrapped in a Client, which is kept in a synchronized list until
 * removeClient closes it. Text lines go through invokeScript(String), which drops '#' lines and
 * checks the required keys before delegating. allWebConsolesHaveBeenClosed ends the JVM unless
 * --daemon turned that off.
 */
package com.syrerio.netview.launch;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.place.pj.Commandline;

public class Launcher {

	/**
	 * Single-letter names go in FLAGS and OPTIONS, long names in LONG_FLAGS and LONG_OPTIONS; all
	 * four arrays are handed to Commandline, and main reads a value with getOption only for names
	 * listed as options.
	 */
	static final String HELP_FLAG              = "h";
	static final String HELP_LONG_FLAG         = "help";
	static final String TRACE_LONG_FLAG        = "trace";
	static final String VERBOSE_LONG_FLAG      = "verbose";
	static final String STDIN_LONG_FLAG        = "stdin";
	static final String DAEMON_LONG_FLAG       = "daemon";
	static final String PORT_LONG_OPTION       = "port";
	static final String LOG_CONFIG_LONG_OPTION = "logconfig";
	static final String TEST_FILE_LONG_OPTION  = "testfile";

	/**
	 * Only "h" is a short flag, and OPTIONS is empty, so there is no single-letter option that
	 * takes a value.
	 */
	static final String FLAGS = HELP_FLAG;
	static final String OPTIONS = "";
	static final String [] LONG_FLAGS = 
	{ 
		HELP_LONG_FLAG, VERBOSE_LONG_FLAG,
		STDIN_LONG_FLAG, DAEMON_LONG_FLAG, TRACE_LONG_FLAG
	};

	static final String [] LONG_OPTIONS =
	{ PORT_LONG_OPTION, LOG_CONFIG_LONG_OPTION, TEST_FILE_LONG_OPTION
	};

	/**
	 * Raw list of live Client connections, wrapped as synchronized in init so that adds and
	 * removes made from different threads are serialized.
	 */
	private List               clientList;
	/**
	 * Starts from the constructor argument, but init lets the "nvwc.verbose" system property
	 * replace it before the manager is built.
	 */
	private boolean            doReportWebConsoleUtterances;
	/**
	 * Read only by allWebConsolesHaveBeenClosed; main sets it true unless --daemon is given.
	 */
	private boolean            doExitWhenLastWebConsoleIsClosed;
	private WebConsoleManager  webConsoleManager;

	// Default port of the NetView web server when a launch command
	// gives a 'host' without a 'port'.
	public static final int DEFAULT_NETVIEW_SERVER_PORT = 8080;


	/**
	 * Printed by main, followed by exit status 0, when help is asked for or when neither --stdin
	 * nor --port is given.
	 */
	static final String USAGE = "Usage: java " + com.syrerio.netview.launch.Launcher.class.getName() + "\n" +
		" [-h | --help]\n" +
		" [--verbose]\n" +
		" ( --stdin | --port <port> )\n" +
		" [--testfile file_containing_launch_command_lines]\n" +
		" [--logconfig log4j_config_file>]\n" +
		" [--trace]\n\n" +
		"Where:\n" +
		"  -h, --help       display this help and exit\n" +
		"      --stdin      read WebConsole launch command lines from standard input\n" +
		"      --port       port number to use for accepting WebConsole launch command lines\n" +
		"      --logconfig  log4j configuration filename\n" +
		"      --testfile   a file containing launch commands, each launch command will\n" +
		"                   be echo'd to the terminal and will prompt for a carriage return\n" +
		"                   before actually issuing the launch\n" +
		"      --trace      turn on tracing (this flag is ignored when the 'logconfig' option is specified)\n" +
		"      --verbose    display all stdout and stderr lines reported from launched Web Consoles.\n" +
		"Notes:\n" +
		"  The launch command lines are read in either through standard input\n" +
		"  (if --stdin is passed) or through a TCP port (if --port is passed).\n" +
		"  If both --stdin and --port are passed standard input will be read in first\n" + 
		"  and then the port will be bound for incoming connections.\n" +
		"  The format of each \"launch command line\" is key/value pairs separated with spaces.\n" +
		"  The possible key names are:\n" +
		"    serverinfo   (e.g. \"server.example:8080\"\n" +
		"                       or \"main.example:8080,backup.example:8080\")\n" +
		"    host         (e.g. \"server.example\")\n" +
		"    port         (e.g. \"8080\")\n" +
		"    scripturl    (e.g. \"/netview/scripts/submapexplorer.js\")\n" +
		"    targetnode   (e.g. \"node.example\" or \"203.0.113.83\")\n" +
		"    sctargetnode (e.g. \"11:node.example\")\n" +
		"    logconfig    (e.g. \"/tmp/log4j.properties\")\n" +
		"    username     (e.g. \"netview\")\n" +
		"    password     (e.g. \"netview\")\n" +
		"    javaoptions  (e.g. \"-Xmx64m\")\n" +
		"    nvwcoptions  (e.g. \"--logconfig n:/wc-log4j.properties\")\n" +
		"  of these keys the only ones that MUST be specified are:\n" +
		"    - either 'serverinfo' or 'host' (and optionally 'port' [default is " + DEFAULT_NETVIEW_SERVER_PORT + "])\n" +
		"    - scripturl\n" +
		"    - either 'targetnode' or 'sctargetnode'\n" +
		"  [ Use 'sctargetnode' when using the convention that the 'targetnode'\n" +
		"    to be considered is represented by all characters AFTER the\n" +
		"    first colon. ]\n" +
		"Example launch command lines (passed through stdin or via a TCP port):\n" +
		"  serverinfo=serverone.example:8080 username=root password=root scripturl=/netview/scripts/submapexplorer.js targetnode=node10.example\n" +
		"  host=serverone.example port=8080 username=root scripturl=/netview/scripts/submapexplorer.js targetnode=node10.example javaoptions=\"-Xmx88m\"\n" +
		" [The first line would result in launching in a Web Console and initializing it\n" +
		"  with a SubmapExplorer in which node10 is highlighted.  The second line would\n" +
		"  either redirect the previously launched Web Console, or if you had already\n" + 
		"  File->Exit'd it, would bring up a new Web Console and after prompting for\n" + 
		"  a password would initialize it with a SubmapExplorer in which node10 is highlighted.]\n" +
		"Example launch command line which includes a backup NetView server:\n" +
		"  serverinfo=serverone.example:8080,servertwo.example:8080 username=root password=root scripturl=/netview/scripts/submapexplorer.js targetnode=node10.example\n" +
		" [This would result in bringing up a Web Console attached to serverone.example, or if serverone.example\n" +
		"  is not currently running the NetView web server, would instead bring up a\n" +
		"  Web Console attached to servertwo.example.  In either case, once auto-logged in\n" +
		"  (as username/password are passed), a SubmapExplorer would be instantiated\n" +
		"  in which node10 is highlighted.]\n" +
		"\n" +
		"This launch program is provided to enable loose NetView integration\n" +
		"with third party products.  This program enables you to programmatically\n" +
		"drive the launching of NetView Web Consoles and the redirection of\n" +
		"previously launched Web Consoles to do additional new things.\n" +
		"\n" +
		"When this program receives a launch request it first determines\n" + 
		"whether the request is for a NetView server that it has previously\n" +
		"launched a Web Console for.  If there is such a Web Console already\n" +
		"running, it forwards the scriptURL/targetnode information contained in\n" +
		"the request to this previously launched Web Console.  The target Web\n" +
		"Console then launches an appropriate bean instance (e.g. SubmapExplorer,\n" +
		"ObjectProperties or Diagnostics with a specific targetnode context)\n" + 
		"to service the request and then brings itself to the foreground to\n" +
		"show you the results of your request.\n" +
		"\n" +
		"If this program receives a request to launch a Web Console attached\n" +
		"to a NetView server that it has not previously launched (or has previously\n" +
		"launched but the user has File->Exit'd) it will launch a new Web Console\n" +
		"and direct it to perform an initial requested scripting action against\n" +
		"the requested target node.\n" +
		"\n" + 
		"This program can be integrated in either a TCP socket based fashion or\n" + 
		"a process standard input fashion.  The standard input feature also\n" + 
		"allows quickly launching many Web Consoles all with initial contexts\n" +
		"defined.\n"; 


	/**
	 * Obtained statically, but main configures log4j before any launcher work, so output format
	 * and level come from --logconfig or --trace.
	 */
	static final Category LOG = Category.getInstance(Launcher.class.getName());


	/**
	 * The fields must be assigned before init runs, because init reads
	 * doReportWebConsoleUtterances when it constructs the WebConsoleManager.
	 */
	public Launcher(final boolean doExitWhenLastWebConsoleIsClosed_,
					final boolean doReportWebConsoleUtterances_) {

		this.doExitWhenLastWebConsoleIsClosed = doExitWhenLastWebConsoleIsClosed_;
		this.doReportWebConsoleUtterances     = doReportWebConsoleUtterances_;

		init();
	}                             


	/**
	 * Both settings default to false here, whereas main defaults to exiting when the last console
	 * closes.
	 */
	public Launcher() {

		this.doExitWhenLastWebConsoleIsClosed = false;
		this.doReportWebConsoleUtterances     = false;

		init();
	}                             


	private void init() {

		// The "nvwc.verbose" system property, when set, overrides the
		// reporting setting given to the constructor.
		String doReportUtterances = System.getProperty("nvwc.verbose");
		if (null != doReportUtterances) {
			this.doReportWebConsoleUtterances = Boolean.valueOf(doReportUtterances).booleanValue();
		}

		clientList = Collections.synchronizedList(new ArrayList());

		// The manager receives this launcher and the reporting value that is left after the
		// system-property override.
		webConsoleManager = new WebConsoleManager(this, 
												  doReportWebConsoleUtterances);
	}




	/**
	 * Steps run in order: logging setup, help check, port and stdin selection, then construction.
	 * Standard input is read fully before the port loop, which never returns under normal
	 * operation.
	 */
	public static void main(final String [] argv) {

		try {              

			// -1 marks "no port given"; any value parsed from --port replaces it.
			int        portNo   = -1;
			boolean    useStdin = false;
			boolean    doReportWebConsoleUtterances    = false;
			boolean    doExitWhenLastWebConsoleIsClosed = true;
			String     testFileContainingLaunchCommands = null;

			Commandline cmdline  = new Commandline(argv, FLAGS, OPTIONS, LONG_FLAGS, LONG_OPTIONS);

			// A log4j properties file takes precedence, and in that case --trace is not consulted
			// at all.
			if (cmdline.hasOption(LOG_CONFIG_LONG_OPTION)) {
				PropertyConfigurator.configure(cmdline.getOption(LOG_CONFIG_LONG_OPTION));
			}
			else {
				if (cmdline.hasOption(TRACE_LONG_FLAG)) {
					Category.getDefaultHierarchy().enableAll();
				}
				else {
					// Without --trace, INFO and lower levels are disabled before the basic console
					// appender is installed.
					Category.getDefaultHierarchy().disableInfo();
				}
				BasicConfigurator.configure();
			}

			// Help is checked after logging is configured, so --help combined with --logconfig
			// still loads that file first.
			if (cmdline.hasOption(HELP_FLAG) ||
				cmdline.hasOption(HELP_LONG_FLAG)) {
				exit(0, USAGE);
			}

			if (cmdline.hasOption(PORT_LONG_OPTION)) {
				// A non-numeric value makes parseInt throw NumberFormatException, which the outer
				// catch turns into exit status 1; for example "--port abc" prints 'For input
				// string: "abc"'.
				portNo = Integer.parseInt(cmdline.getOption(PORT_LONG_OPTION));
			}

			if (cmdline.hasOption(STDIN_LONG_FLAG)) {
				useStdin = true;
			}

			// At least one input source is required; otherwise the usage text is printed and the
			// process exits with status 0.
			if (-1 == portNo && !useStdin) {
				exit(0, USAGE);
			}

			if (cmdline.hasOption(DAEMON_LONG_FLAG)) {
				doExitWhenLastWebConsoleIsClosed = false;
			}

			if (cmdline.hasOption(TEST_FILE_LONG_OPTION)) {
				testFileContainingLaunchCommands = cmdline.getOption(TEST_FILE_LONG_OPTION);
			}


			if (cmdline.hasOption(VERBOSE_LONG_FLAG)) {
				doReportWebConsoleUtterances = true;
			}

			Launcher launcher = new Launcher(doExitWhenLastWebConsoleIsClosed, 
											 doReportWebConsoleUtterances);

			// With both --stdin and --port, the port is not bound until standard input reaches end
			// of stream.
			if (useStdin) {
				launcher.readLaunchCommandsFromStdin();
			}

			if (portNo != -1) {
				launcher.serviceClientRequests(portNo, testFileContainingLaunchCommands);
			}
		} 
		catch (Exception e) { 
    
			// Any exception from setup or from the read loops ends the process with status 1 after
			// printing its message.
			exit(1, e.getMessage()); 
		}
	}




	private void readLaunchCommandsFromStdin() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Entering readLaunchCommandsFromStdin()");
		}

		try {
			BufferedReader reader = null;
			String         nextLaunchRequest = null;

			reader = new BufferedReader(new InputStreamReader(System.in));
				
			// Read through the entire stream, blocking in readLine
			// as new lines come in.
			while (null != (nextLaunchRequest = reader.readLine())) {
				invokeScript(nextLaunchRequest);
			}
		} 
		catch (IOException e) {

			LOG.error("readLaunchCommandsFromStdin", e);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Exiting readLaunchCommandsFromStdin");
		}
						   
	}




	public void addClient(final Client client) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Entering addClient(\n client: " + client + ")");
		}

		clientList.add(client);
	}


    public void removeClient(final Client client) 
	{

		if (LOG.isDebugEnabled()) {
			LOG.debug("Entering removeClient(\n client: " + client + ")");
		}

		// The client is closed even when it was not in the list.
		clientList.remove(client);
		client.close();
    }




    public LaunchCommand invokeScript(final String commandLineString) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Entering invokeScript(\n commandLineString: " + commandLineString + ")");
		}

        LaunchCommand launchCommand                = null;

        // Lines starting with '#' are comments and are not launched.
        if (0 < commandLineString.length() &&
            '#' == commandLineString.charAt(0)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("NOT launching this command as it starts with a comment char: " + commandLineString);
			}
        }
        else {

            launchCommand = new LaunchCommand(commandLineString);

            // All missing keys are gathered before one error is logged. For example, a line with
            // only scripturl=... reports both 'serverinfo' and 'targetnode'.
            StringBuffer requiredKeywordProblems = new StringBuffer();
            if (null == launchCommand.getServerInfoList()) {
                requiredKeywordProblems.append("\n" +
                                               "  'serverinfo' (or 'host', 'port')\n");
            }

            if (null == launchCommand.getScriptURL()) {
                requiredKeywordProblems.append("\n" +
                                               "  'scripturl'");
            }

            if (null == launchCommand.getTargetNode()) {
                requiredKeywordProblems.append("\n" +
                                               "  'targetnode'");
            }

            // A command with missing keys is logged and not forwarded, but it is still returned to
            // the caller.
            if (0 < requiredKeywordProblems.length()) {
                LOG.error("Problem launching the following command:\n " +
                          commandLineString + "\n" +
                          " the following options have not been specified:" +
                          requiredKeywordProblems.toString());
            }
            else {
                webConsoleManager.invokeScript(launchCommand);
            }
        }

		// Returns null for comment lines; otherwise it returns the parsed command, whether or not
		// it was launched.
		return launchCommand;
    }   




    /**
     * Unlike the String overload, this skips the comment and required-key checks and forwards the
     * command directly.
     */
    public void invokeScript(final LaunchCommand launchCommand)
	{
		if (LOG.isDebugEnabled()) {
			LOG.debug("Entering invokeScript(\n launchCommand: " + launchCommand + ")");
		}

		webConsoleManager.invokeScript(launchCommand);
	}


	public LocateTargetInfo locateTarget(final String nodeName, 
										 final String ipAddress, 
										 final boolean onlyOneResultIsNeeded, 
										 final long timeout) {

	 	// A null server hostname is passed, so the search is not restricted to one server.
	 	return webConsoleManager.locateTarget(nodeName, ipAddress, 
											  null, onlyOneResultIsNeeded, 
											  timeout);

	}


	public LocateTargetInfo locateTargetOnServer(final String nodeName, 
												 final String ipAddress, 
												 final String serverHostname,
												 final long timeout){
		// A search on a single named server always asks for just one result.
		final boolean onlyOneResultIsNeeded = true;
	 	return webConsoleManager.locateTarget(nodeName, ipAddress, 
											  serverHostname, onlyOneResultIsNeeded,
											  timeout);

	}


	public void createNewConsole(CreateConsoleListener createListener,
								 final boolean waitForLoadResponse,
								 final List serverInfoList,
								 final Map collectedTokens,  
								 final List jvmParms,
								 final Map nvwcOptionFlags) {

		webConsoleManager.createNewConsole(createListener, waitForLoadResponse,
										   serverInfoList, collectedTokens, 
										   jvmParms, nvwcOptionFlags);
	}


	public int getWebConsoleCount() {
		return webConsoleManager.getWebConsoleCount();
	}


	/**
	 * Starts a thread that acts as a local client of the accept loop. After a 5 second pause it
	 * reads the test file line by line, prompts on standard output, waits for Enter on standard
	 * input, and then sends that line over a new connection.
	 */
	private void performTestLaunchCommands(final int portToUse,
										   final String testFileContainingLaunchCommands) {

		Thread          testLaunchCommandThread = null;
		testLaunchCommandThread = new Thread() {
				public void run() {

					BufferedReader testCommandReader = null;
					try {
						Thread.sleep(5000);

						String         nextTestCommand = null;
						BufferedReader cntrlCharReader = null;
						
						testCommandReader = new BufferedReader(new InputStreamReader(new FileInputStream(testFileContainingLaunchCommands)));
						cntrlCharReader = new BufferedReader(new InputStreamReader(System.in));
						
						while( null != (nextTestCommand = testCommandReader.readLine()) ) {
							System.out.println("The new launch command to send off is:");
							System.out.println(" " + nextTestCommand);
							System.out.print("Hit the Enter key when you'd like this command to be issued: ");
							cntrlCharReader.readLine();
							// Each test command uses its own connection to the local host on the
							// bound port, and the socket is closed right after the line's bytes
							// are flushed.
							Socket                 sendingSocket = 
								new Socket(InetAddress.getLocalHost(),
										   portToUse);
							OutputStream           sendingStream = sendingSocket.getOutputStream();
							// The line is sent in the default charset without a line terminator,
							// because readLine stripped it.
							sendingStream.write(nextTestCommand.getBytes());
							sendingStream.flush();
							sendingSocket.close();
						}
					}
					catch (Exception e) {
						LOG.error("run", e);
					}
					finally {
						// The file reader is closed on both normal and error paths; an exception
						// ends the whole test run.
						if (null != testCommandReader) {
							try {
								testCommandReader.close();
							}
							catch (IOException e) {
								LOG.error("run", e);
							}
						}
					}
				}
			};
		testLaunchCommandThread.start();
	}                             



	private void serviceClientRequests(final int portToUse,
									   final String testFileContainingLaunchCommands) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Entering serviceClientRequests(\n portToUse: " + portToUse + ")");
		}

		try {                  
			ServerSocket serverSocket = null;
			
			// Backlog of 100 pending connections; a port of 0 binds an ephemeral port.
			serverSocket = new ServerSocket(portToUse, 100);
			if (null != testFileContainingLaunchCommands) {
				// getLocalPort gives the port actually bound, so the test thread still connects
				// correctly when --port 0 was given.
				performTestLaunchCommands(serverSocket.getLocalPort(), testFileContainingLaunchCommands);
			}
			
			// Accept client connections until the server socket fails.
			while(true) {
				
				Socket   clientRequestSocket;
				Client   client;
				
				// Blocks until a connection arrives. Each accepted socket becomes a Client that is
				// told about this launcher.
				clientRequestSocket = serverSocket.accept();
				client              = new Client(clientRequestSocket, this);
				// A client whose streams cannot be opened is closed rather than kept.
				if (client.open()) {
					addClient(client);
					client.start();
				}
				else {
					client.close();
				}
			}
		} 
		catch (IOException e) { 
			// Only an IOException from binding or accepting leaves the loop, after which the
			// method returns to main.
			LOG.error("serviceClientRequests", e);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Exiting serviceClientRequests");
		}
	}                             


	public void allWebConsolesHaveBeenClosed() {

		// When this flag is off (the --daemon case), the process keeps running with no consoles
		// open.
		if (doExitWhenLastWebConsoleIsClosed) {
			exit();
		}
	}


	/**
	 * Delegates to the manager's close, which is the manager's only shutdown path reachable from
	 * here.
	 */
	public void closeAllOpenedWebConsoles() {

		webConsoleManager.close();
	}


	private static void exit(int exitValue, String exitString) {

		// The message goes to standard output even for the error path used in main.
		System.out.println(exitString);
		System.exit(exitValue);
	}

	private static void exit() {

		System.exit(0);
	}

}
