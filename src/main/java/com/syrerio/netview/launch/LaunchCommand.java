package com.syrerio.netview.launch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 *
 * The purpose of this class is to encapsulate the items that need to be passed to
 * the java user interface through the commandline.
 *
 */
public class LaunchCommand {

   
   /* Category for log4j logging */
   static final Category LOG = Category.getInstance(LaunchCommand.class.getName());

    /**
     * An Inner Class to hold the host/port address of a server 
     *
     */
    public static class ServerInfo {
    	
      /* Category for log4j logging */
      static final Category LOG = Category.getInstance(LaunchCommand.ServerInfo.class.getName());
    	
        private String hostname;
        private int port;
        
        public ServerInfo(String serverInfoString) {
            int colon = serverInfoString.indexOf(':');
            // Default to port 8080 if no port is specified.
            if (-1 == colon) {
                this.hostname = serverInfoString;
                this.port = Launcher.DEFAULT_NETVIEW_SERVER_PORT;
            } else {
                this.hostname = serverInfoString.substring(0, colon);
                try {
                    this.port = Integer.parseInt(serverInfoString.substring(colon + 1));
                } catch (NumberFormatException e) {
                    // A missing or non-numeric port falls back to the default too.
                    this.port = Launcher.DEFAULT_NETVIEW_SERVER_PORT;
                }
            }
        }
        
        public ServerInfo(String hostname, int port)
        {
            this.hostname = hostname;
            this.port = port;
        }
        
        public String getHostname() { return hostname; }
        public int getPort() { return port; }
    } /* class ServerInfo */
    
    /* command line option names (command options are arg=value) */
    public static final String HOST_OPTION = "host";
    public static final String PORT_OPTION = "port";
    public static final String SCRIPTURL_OPTION = "scripturl";
    public static final String TARGETNODE_OPTION = "targetnode";
    public static final String USERNAME_OPTION = "username";
    public static final String PASSWORD_OPTION = "password";
    public static final String JAVAOPTIONS_OPTION = "javaoptions";
    public static final String NVWCOPTIONS_OPTION = "nvwcoptions";
    public static final String SERVERINFO_OPTION = "serverinfo";
    public static final String SCTARGETNODE_OPTION = "sctargetnode";
    public static final String TBSM_OPTION = "tbsm";
    
    /* The ServerInfo objects for each TBSM server */
    private List serverInfoList;
    
    /* Relative URL to the script to run */
    private String scriptURL;
    
    /* The name of the target node. */
    private String targetNode;

    /* credentials that launched this instance */
    private String username;
    private String password;

    /* java flags and options (command options are arg=value) */
    private List javaFlags;
    private Map javaOptions;
    
    /* nvwc flags and options (command options are arg=value) */
    private List nvwcFlags;
    private Map nvwcOptions;
    
    private boolean isTBSM;

    private Map options;

    private List getServerInfoList(String servers) {

       List serverInfoList = new ArrayList();
       StringTokenizer serverTokenizer = new StringTokenizer(servers, ",");
       while (serverTokenizer.hasMoreTokens()) {
          String server = serverTokenizer.nextToken();
          serverInfoList.add(new LaunchCommand.ServerInfo(server));
       }

       return serverInfoList;
    }
    
    private List getServerInfoList(String hostname, int port) {

       List serverInfoList = new ArrayList();
       serverInfoList.add(new LaunchCommand.ServerInfo(hostname, port));
    
       return serverInfoList;
    }

    /**
     * This constructor takes the already parsed parts of a commandline.
     *
     * @param serverInfoList The list of TBSM server ServerInfos
     * @param scriptURL The relative URL of the script to run in TBSM
     * @param targetNode The name of the target node
     * @param username The username that launched this instances.
     * @param password The password that launched this instance.
     * @param javaFlags These are the command-line options that must be of the type 
     *                  -flag-name or --flag-name
     * @param javaOptions These are the command-line options must be of the type option-name=value.
     * @param nvwcFlags These are the command-line options that must be of the type 
     *                  -flag-name or --flag-name
     * @param nvwcOptions These are the command-line options must be of the type option-name=value.
     */
    public LaunchCommand(List serverInfoList, String scriptURL, String targetNode, String username, 
                  String password, List javaFlags, Map javaOptions, List nvwcFlags, Map nvwcOptions) {

       this.serverInfoList = serverInfoList;
       this.scriptURL = scriptURL;
       this.targetNode = targetNode;
       this.username = (null != username)? username: "";
       this.password = (null != password)? password: "";
       this.javaFlags = javaFlags;
       this.javaOptions = javaOptions;
       this.nvwcFlags = nvwcFlags;
       this.nvwcOptions = nvwcOptions;
       this.isTBSM = false;

    }

	/**
     * This constructor takes a commandline and parses it into its various parts.
     *
     * @param commandLine the commandline from the client
     */
    public LaunchCommand(String commandLine) {
       
	  Map localOptions = new HashMap();
      List localFlagArray = new ArrayList();
      parseCommandLineOptionsAndFlags(commandLine, localOptions, localFlagArray);
      
      String serverInfoString;        
      if (null != (serverInfoString = (String) localOptions.get(SERVERINFO_OPTION))) {
         this.serverInfoList = getServerInfoList(serverInfoString);
      } 
      else {
         String hostname = null;
         int port = Launcher.DEFAULT_NETVIEW_SERVER_PORT;
      	
         String hostOption;
         if (null != (hostOption = (String) localOptions.get(HOST_OPTION))) {
            hostname = hostOption;
         }
      	
         String portOption;
         if (null != (portOption = (String) localOptions.get(PORT_OPTION))) {
            try {
               port = Integer.parseInt(portOption);
            } catch (NumberFormatException e) {
               // A non-numeric port keeps the default.
            }
         }
     
         // Without a host the line names no server, and the list stays null.
         if (null != hostname) {
            this.serverInfoList = getServerInfoList(hostname, port);
         }
      }
      
      String scriptURLOption;
      if (null != (scriptURLOption = (String) localOptions.get(SCRIPTURL_OPTION))) {
         scriptURL = scriptURLOption;
      }
      
      String targetNodeOption;
      if (null != (targetNodeOption = (String) localOptions.get(TARGETNODE_OPTION))) {
    	  targetNode = targetNodeOption;
      }
      
      String javaOptionsString;
      if (null != (javaOptionsString = (String) localOptions.get(JAVAOPTIONS_OPTION))) {
    	  javaOptions = new HashMap();
          javaFlags = new ArrayList();
         // Unescape backslash-escaped double quotes before parsing.
         parseCommandLineOptionsAndFlags(LaunchCommand.normalizeDoubleQuotes(javaOptionsString), javaOptions, javaFlags);
      }

      String nvwcOptionsString;
      if (null != (nvwcOptionsString = (String) localOptions.get(NVWCOPTIONS_OPTION))) {
    	  nvwcOptions = new HashMap();
          nvwcFlags = new ArrayList();
          // See above.
          parseCommandLineOptionsAndFlags(LaunchCommand.normalizeDoubleQuotes(nvwcOptionsString), nvwcOptions, nvwcFlags);
      }
      
      String sctargetnodeOption;
      if (null != (sctargetnodeOption = (String) localOptions.get(SCTARGETNODE_OPTION))) {
          targetNode = sctargetnodeOption.substring(sctargetnodeOption.indexOf(':') + 1);
      }
      
      String tbsmString;
      if (null != (tbsmString = (String) localOptions.get(TBSM_OPTION))) {
          isTBSM = Boolean.valueOf(tbsmString).booleanValue();
      } else {
    	  isTBSM = false;
      }

      String userNameOption;
      username = (null != (userNameOption = (String) localOptions.get(USERNAME_OPTION)))? userNameOption: "";
      
      String passwordOption;
      password = (null != (passwordOption = (String) localOptions.get(PASSWORD_OPTION)))? passwordOption: "";
    }

    /*--- isTBSM ---*/
    public boolean isTBSM() { return isTBSM; }

    /**
     * Hides the value of the password option in a commandline so it can be logged.
     */
    static String maskPassword(String commandLine) {
       if (null == commandLine) {
          return null;
       }
       return commandLine.replaceAll("(" + PASSWORD_OPTION + "=\\s*)(\"[^\"]*\"|\\S*)", "$1****");
    }

    /**
     * This method will convert a string representation of options and parameters
     * into a map of options and a list of flags.
     *
     * option arguments must be of one of the following forms:
     * <ul>
     *    <li> optionName=optionValue </li>
     * </ul>
     *
     * and/or boolean flags can be of one of the following forms:
     * <ul>
     *    <li> -flagName </li>
     *    <li> --flagName </li>
     * </ul>
     *
     * @param commandLine The string to get the arguments/flags from.
     * @param options The map to hold the shell options.
     * @param flags The list to hold the shell flags.
     */
    public static void parseCommandLineOptionsAndFlags(String commandLine, Map options, List flags) {

       if ( LOG.isDebugEnabled() ) {
          LOG.debug("Entering parseCommandLineOptionsAndFlags(\n commandLine: " + maskPassword(commandLine) 
                                                 + "\n options: " + options + "\n flags: " + flags + ")");
       }
      int currentPosition = 0;
      int equalsPosition  = 0;      
      
      while (-1 != currentPosition && -1 != (equalsPosition = commandLine.indexOf('=', currentPosition)) ) {
         
     	 String keyString   = null;
    	 String valueString = null;
    	 
    	 keyString = commandLine.substring(currentPosition, equalsPosition).trim();
    	 
    	 // Since we are still dealing with a list of command options, 
    	 // we could have a list of flags with an option at the end.  Process them.
    	 if (-1 != keyString.indexOf(' ')) {
    		 StringTokenizer flagTokenizer = new StringTokenizer(keyString);
    		 int numTokens = flagTokenizer.countTokens();
    		 for (int i = 0; i < (numTokens - 1); i++) {
    			 String flagString = flagTokenizer.nextToken();
    			 if ( LOG.isDebugEnabled() ) {
                     LOG.debug("Adding new flag: " + flagString);
                  }
    			 flags.add(flagString);
    		 }
    		
    		 // We still need to assign the last token to "keyString" because the last one is always the 
    		 // option name anyway.
    		 keyString = flagTokenizer.nextToken();
    	 }
         
         int valueStart = equalsPosition + 1;
         
         // Skip any space after the equals sign.
         // An option at the end with nothing after the equals sign gets an empty value.
         while (valueStart < commandLine.length() && commandLine.charAt(valueStart) == ' ') {
        	 valueStart++;
         }
         if (valueStart < commandLine.length() && commandLine.charAt(valueStart) == '"') {
        	 // If it begins with a double-quote, then find the next double-quote that is not escaped with a backslash.
        	 currentPosition = commandLine.indexOf('"', valueStart + 1);
        	 if (-1 != currentPosition && commandLine.charAt(currentPosition - 1) == '\\') {
        		 while (-1 != currentPosition && commandLine.charAt(currentPosition - 1) == '\\') {
        			 currentPosition = commandLine.indexOf('"', currentPosition + 1);
        		 }
        	 }
        	 if (-1 == currentPosition) {
        		 // Without a closing double-quote the value is the remainder of the commandLine.
        		 valueString = commandLine.substring(valueStart + 1);
        	 } else {
        		 valueString = commandLine.substring(valueStart + 1, currentPosition);
        		 // Need to chomp the double-quote ending mark off of the string
        		 currentPosition++;
        	 }
         } else {
        	 currentPosition = commandLine.indexOf(' ', valueStart + 1);
        	 if (-1 == currentPosition) {
        		 // If we run out of spaces, we're at the end of the string.  Assign the remainder of the commandLine.
        		 valueString = commandLine.substring(valueStart);
        	 } else {
        		 valueString = commandLine.substring(valueStart, currentPosition);
        		 currentPosition++; // Skip past the space at the beginning of the next option.
        	 }
         }

    	 if ( LOG.isDebugEnabled() ) {
             LOG.debug("Adding new option:\n keyString: " + keyString + "\n valueString: "
                       + (PASSWORD_OPTION.equals(keyString) ? "****" : valueString));
         }
    	 options.put(keyString, valueString);
	
      } // while
      
      // Add all of our -flags to the flags list
      if (-1 != currentPosition) {
         // Get the rest of the string.
         StringTokenizer flagTokenizer = new StringTokenizer(commandLine.substring(currentPosition));
         while (flagTokenizer.hasMoreTokens()) {
            String flagString = flagTokenizer.nextToken();
            if ( LOG.isDebugEnabled() ) {
                LOG.debug("Adding new flag: " + flagString);
            }
            flags.add(flagString);
         }
      } // if has any tokens

    } /*--- parseCommandLineOptionsAndFlags ---*/


    /**
     * Replaces all double quotes (") escaped with a backslash (\)
     * with unescaped double quotes.
     * 
     * @param stringContainingDoubleQuotes  The String that you want to unescape the double quotes
     * @return String that has any escaped double quote with a backslash replaced with
     * a single double quote.
     */
    private static String normalizeDoubleQuotes(String stringContainingDoubleQuotes) {
    	
       if ( LOG.isDebugEnabled() ) {
         LOG.debug("Entering normalizeDoubleQuotes(\n stringContainingDoubleQuotes: " + stringContainingDoubleQuotes + ")");
       }
       
    	final String doubleQuoteMarkerOneBackslash = "\\\"";
    	final String doubleQuoteMarker = "\"";
    	StringBuffer strippedStringBuffer = new StringBuffer();
    	int lengthOfStringContainingDoubleQuotes = stringContainingDoubleQuotes.length();
    	int substringStartIndex = 0;
    	int doubleQuoteStartIndex = 0;
    	while (-1 != (doubleQuoteStartIndex = stringContainingDoubleQuotes.indexOf(doubleQuoteMarkerOneBackslash, substringStartIndex))) {
    		strippedStringBuffer.append(stringContainingDoubleQuotes.substring(substringStartIndex, doubleQuoteStartIndex));
    		strippedStringBuffer.append(doubleQuoteMarker);
    		substringStartIndex = doubleQuoteStartIndex + 2; // 2 characters for the escaped double quote, \"
    	}
    	strippedStringBuffer.append(stringContainingDoubleQuotes.substring(substringStartIndex));

    	
    	if ( LOG.isDebugEnabled() ) {
            LOG.debug("Exiting normalizeDoubleQuotes with return value: " + strippedStringBuffer.toString());
        }
    	    	
    	return strippedStringBuffer.toString();
    }
    
    /**
     * Accesses the list of TBSM ServerInfos to search and connect.
     * @return The list of TBSM ServerInfos to search and connect.
     */
    public List getServerInfoList() { return serverInfoList; }

    /**
     * Accesses the url to the script to run.
     * @return The relative URL to the script to run.
     */
    public String getScriptURL() { return scriptURL; }

    /**
     * Accesses the target node.
     * @return The name of the target node.
     */
    public String getTargetNode() { return targetNode; }

    /**
     * Accesses the name of the username that launched this instance. 
     *
     * @return The username that launched this instance.
     */
    public String getUsername() { return username; }

    /**
     * Accesses the password of the username that launched this instance. 
     *
     * @return The password of the username that launched this instance.
     */
    public String getPassword() { return password; }

    /**
     * This method returns the java command line flags that were passed
     * on the command line.
     *
     * @return The command line java arguments.
     */
    public List getJavaFlags() { return javaFlags; }

    /**
     * This method returns the java command line options that were passed
     * on the command line.
     *
     * @return The command line java options.
     */
    public Map getJavaOptions() { return javaOptions; }

    /**
     * This method returns the nvwc command line flags that were passed
     * on the command line.
     *
     * @return The command line nvwc arguments.
     */
    public List getNVWCFlags() { return nvwcFlags; }

    /**
     * This method returns the nvwc command line options that were passed
     * on the command line.
     *
     * @return The command line nvwc options.
     */
    public Map getNVWCOptions() { return nvwcOptions; }


}
