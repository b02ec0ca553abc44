package com.syrerio.netview.launch;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.log4j.Category;

class Client extends Thread {
   
   
   /* Category for log4j logging */
   static final Category LOG = Category.getInstance(Client.class.getName());



    private Socket socket;
    private Launcher launcher;
    private WebConsoleManager webConsoleManager;
    private InputStreamReader reader;
    private DataOutputStream output;

    /**
     * This constructor takes the socket and the launcher objects as
     * parameters.
     *
     * @param socket The connection to the client.
     * @param launcher The <code>Launcher</code> object for this client.
     */
    public Client(Socket socket, Launcher launcher) {
      if ( LOG.isDebugEnabled() ) {
         LOG.debug("Entering Client(\n socket: " + socket 
                                     + "\n launcher: " + launcher + ")");
      }    	
      this.socket = socket;
      this.launcher = launcher;
    }

    /**
     * This method initializes the reader and output fields.
     *
     * @return True if no exceptions occurred, false otherwise.
     */
    public boolean open() {
    	
      boolean opened = false;
      try {
        reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        opened = true;
      }
      catch (IOException e) {
        LOG.error("open", e);
      }
      
      if ( LOG.isDebugEnabled() ) {
         LOG.debug("Exiting open with return value: " + opened);
      }	  

      return opened;
    }

    /**
     * This method will close the connection to the client.
     */
    public void close() {
    	
        
      try {
        socket.close();
      }
      catch (IOException e) {
        LOG.error("close", e);
      }
    }

    /**
     * Reads requests from the client and invokes the script for each one.
     *
     * begin a continuous read loop
     * while (shutting down is false)
     *    read the data and invoke the script
     *    if the command is a TBSM command
     *       reply with 200, close the connection and end the loop
     *    on an exception, end the loop
     */
    public void run() {

      boolean shutting_down = false;
      // exceptions are only logged until the first request has been serviced
      boolean requestServiced = false;
      char buff[] = new char[5000];

      /*
       * loop and process data until the shutting down is true
       */
      while(!shutting_down) {

        /*
         * with a new instance handle reading and sending data
         */
        try {

	   // read it from the socket
           if ( LOG.isDebugEnabled() ) {
              LOG.debug("Waiting for request");
           }		   
	   String commandLineString = String.valueOf( buff, 0, reader.read( buff ) );	   
	   if ( LOG.isDebugEnabled() ) {
              LOG.debug("Servicing request:\n commandLineString: " + LaunchCommand.maskPassword(commandLineString));
           }
	   
           // invoke the script
           LaunchCommand launchCommand = launcher.invokeScript(commandLineString);
           if (null != launchCommand && launchCommand.isTBSM()) {
              /*
               * send the reponse to indicate done after the script is invoked
               */
              output.writeInt(200);
              output.flush();
	      close();
	      // Remove this client from the list of existing clients.
	      launcher.removeClient(this);
              shutting_down = true;
	   }
           requestServiced = true;
        }
          catch( Exception e ) {
            if (requestServiced == false) {
              LOG.error("run", e);
            }
            launcher.removeClient(this);
            shutting_down = true;
        }

      } /*--- while( shutting_down ) ---*/

    }

}
