package com.syrerio.netview.launch.client;

import com.syrerio.netview.launch.CreateConsoleListener;
import com.syrerio.netview.launch.LaunchCommand;
import com.syrerio.netview.launch.Launcher;
import com.syrerio.pfdk.uil.util.UilButtonPanel;
import com.syrerio.pfdk.uil.util.UilGridBagHelper;
import com.syrerio.pfdk.uil.util.UilLabelledComponent;
import com.syrerio.pfdk.uil.util.UilTitledPanel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.place.pj.Commandline;

public class LaunchPane extends javax.swing.JComponent implements LaunchResourceBundle.Keys {


   // command-line flag and option names:
    static final String HELP_FLAG = "h"; // flag for printing usage message and exiting
    static final String HELP_LONG_FLAG = "help"; // long flag for printing usage message and exiting
    static final String TRACE_LONG_FLAG = "trace"; // long flag for turning on tracing (no affect if LOG_CONFIG_LONG_OPTION is also specified)
    static final String VERBOSE_LONG_FLAG = "verbose"; // long flag for displaying all stdout and stderr lines reported from launched Web Consoles
    static final String LOG_CONFIG_LONG_OPTION = "logconfig"; // long option for specifying a log4j properties or xml file

    // command-line constants:
    static final String FLAGS = HELP_FLAG;
    static final String OPTIONS = "";
    static final String[] LONG_FLAGS = {HELP_LONG_FLAG, VERBOSE_LONG_FLAG, TRACE_LONG_FLAG};
    static final String[] LONG_OPTIONS = {LOG_CONFIG_LONG_OPTION};

    public static final String LS = System.getProperty("line.separator");
    static final Category LOG = Category.getInstance(LaunchPane.class.getName());
    private String username = null;
    private char[] password = null;
    String hostname = null;
    int port = 0;
    private String scriptURL = null;
    private String targetNode = null;
    private Launcher launcher = null;
    private boolean doAutoCloseWebConsoles;
    private java.util.Map javaOptions = null; // map from option name --> value
    private java.util.List javaFlags = null; // list of flag names (these flags do not have values)
    private java.util.Map nvwcOptions = null; // map from option name --> value
    private java.util.List nvwcFlags = null; // list of flag names (these flags do not have values)
    private javax.swing.JDialog dialog = null;
    private javax.swing.JFrame frame = null;
    javax.swing.JTextField usernameField = null;
    private javax.swing.JPasswordField passwordField = null;
    MyEditableComboBox hostnameField = null;
    private MyEditableComboBox portField = null;
    private MyEditableComboBox scriptURLField = null;
    private MyEditableComboBox targetNodeField = null;
    private javax.swing.JButton addBookmarkButton = null;
    private javax.swing.JButton bookmarksButton = null;
    private javax.swing.JButton locateButton = null;
    private javax.swing.JButton optionsButton = null;
    private javax.swing.JButton applyButton = null;
    private javax.swing.JButton closeButton = null;
    private Options options = null;
    private Bookmarks bookmarks = null;
    private Locate locate = null;
    private javax.swing.JDialog optionsDialog = null;
    private javax.swing.JDialog bookmarksDialog = null;
    private javax.swing.JDialog locateDialog = null;
    private java.util.Properties lastSavedProperties = null;
    Rectangle currentBounds = null;

    static final String DEFAULT_HOST = "localhost";
    static final int DEFAULT_PORT = 8080;
    static final int MAX_COMBOBOX_ITEMS_TO_SAVE = 10; // max number of combo box items to save in properties file
    static final String PROPERTIES_FILENAME = "properties/NVLauncher.properties";
    static final String BOUNDS_PROPERTY_NAME = "launchPaneBounds";
    static final String HOSTNAMES_AND_PORTS_PROPERTY_NAME = "hostnamesAndPorts";
    static final String SCRIPT_URLS_PROPERTY_NAME = "scriptURLs";
    static final String TARGET_NODES_PROPERTY_NAME = "targetNodes";

    static final String USAGE = 
        "Usage: java com.syrerio.netview.launch.client.LaunchPane\n" +
        " [-" + HELP_FLAG + " | --" + HELP_LONG_FLAG + "]\n" +
        " [--" + VERBOSE_LONG_FLAG + "]\n" +
        " [--" + LOG_CONFIG_LONG_OPTION + " log4j_config_file>]\n" +
        " [--" + TRACE_LONG_FLAG + "]\n" +
        "\n" +
        "Where:\n" +
        "  -" + HELP_FLAG + ", --" + HELP_LONG_FLAG +"       display this help and exit\n" +
        "      --" + LOG_CONFIG_LONG_OPTION + "  log4j configuration filename\n" +
        "      --" + TRACE_LONG_FLAG + "      turn on tracing (this flag is ignored when the '" + LOG_CONFIG_LONG_OPTION + "' option is specified)\n" +
        "      --" + VERBOSE_LONG_FLAG + "    display all stdout and stderr lines reported from launched Web Consoles.\n";

   
    public LaunchPane(String username, char[] password, String hostname, int port, Launcher launcher) {
        this.username = username;
        this.password = password;
        this.hostname = hostname;
        this.port = port;
        this.launcher = launcher;
         
        javaOptions = new HashMap();
        javaFlags = new ArrayList();
        nvwcOptions = new HashMap();
        nvwcFlags = new ArrayList();

        // Bookmarks must exist before Options, which is given the bookmarks instance.
        bookmarks = new Bookmarks(this);
        locate = new Locate(this, this.launcher);
        options = new Options(this, bookmarks);

        // layout the main pane
        setLayout(new java.awt.BorderLayout());
        // set a border around this main pane: 10 pixels on each side
        setBorder(javax.swing.BorderFactory.createEmptyBorder(10,10,10,10));

        // create a connect server group:
        String title = LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.connectserver");
        UilTitledPanel connectServerGroup = new UilTitledPanel(title, 0);

        // create the Username and Password fields:
        usernameField = new javax.swing.JTextField(25);
        usernameField.setText(username);
        usernameField.requestFocus();

        // add an action listener to the field so pressing <Enter> in that field simulates
        // the user clicking the "Apply" button:
        usernameField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Enter launches only when Apply is enabled, so incomplete fields never start a
                // launch.
                if (applyButton.isEnabled())
                    applyButton.doClick();
               }
        });

        passwordField = new javax.swing.JPasswordField(25);
        // A null or empty password leaves the field blank.
        if (null != password && password.length > 0)
            passwordField.setText(new String(password));

        // add an action listener to the field so pressing <Enter> in that field simulates
        // the user clicking the "Apply" button:
        passwordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                if (applyButton.isEnabled())
                    applyButton.doClick();
            }
        });

        // Add-bookmark and Apply start disabled. maybeEnableOrDisableButtons at the end of the
        // constructor sets their real state.
        addBookmarkButton = createButton("com.syrerio.netview.launch.client.addbookmark", false);
        bookmarksButton = createButton("com.syrerio.netview.launch.client.bookmarks", true);
        locateButton = createButton("com.syrerio.netview.launch.client.locate", true);
        optionsButton = createButton("com.syrerio.netview.launch.client.options", true);
        applyButton = createButton("com.syrerio.netview.launch.client.apply", false);

        // Created after applyButton because the combo box is handed that button.
        hostnameField = new MyEditableComboBox(this, applyButton) {
            public void promoteCurrentTextIntoAnItem() {
                // go through items list, and if hostname of an item in a list is the same as the
                // current user text, remove that item (from that list) because that is the one the user
                // just typed or updated the port number of...

                // call this to prevent invoking actionPerformed:
                doIgnoreActionCallbacks = true;

                // A selected item that is not a HostnameAndPort is text the user typed. In that
                // case the new top item is built from the hostname and port fields, which
                // getFields filled in just before the properties file was saved.
                Object currentSelectedItem = hostnameField.getSelectedItem();
                if ( !(currentSelectedItem instanceof HostnameAndPort)) {

                    HostnameAndPort hap = new HostnameAndPort(LaunchPane.this.hostname, LaunchPane.this.port);
                    // Items are matched by hostname only and every item is cast to
                    // HostnameAndPort, so the hostname list must hold nothing else. An entry for
                    // the same host with an older port is the one replaced.
                    for (int i=0; i < this.getItemCount(); i++) {
                        HostnameAndPort mapItem = (HostnameAndPort)this.getItemAt(i);
                        if (mapItem.getHostname().equals(LaunchPane.this.hostname)) {
                            this.removeItemAt(i);
                            // only the first item with that hostname is removed:
                            break;
                        }
                    }
                    
                    // add the item to the top of the list:
                    this.insertItemAt(hap, 0);
                    // set that selected item as the current user text:
                    this.setSelectedIndex(0);
                }
                else {
                    // in this case, the type text is a known item in the list.
                    // we want to bubble it to the top of the list:
                    this.removeItem(currentSelectedItem);
                    this.insertItemAt(currentSelectedItem, 0);
                    this.setSelectedIndex(0);
                 }
                // call this to allow invoking actionPerformed:
                doIgnoreActionCallbacks = false;
            }
        };

        portField = new MyEditableComboBox(this, applyButton);
        scriptURLField = new MyEditableComboBox(this, applyButton);
        targetNodeField = new MyEditableComboBox(this, applyButton);

        // load item properties from properties file (if it exists):
        // NOTE: MUST follow the creation of the combo box GUI elements because
        //       that code accesses their index by calling a method on each of the combo boxes.
        loadPropertiesFile();

        // The local host name is used only when no saved hosts were loaded and no hostname was
        // passed in. If it cannot be resolved, "localhost" is used.
        if (0 == hostnameField.getItemCount() && this.hostname == null) {
            try {
                this.hostname = java.net.InetAddress.getLocalHost().getHostName();
            }
            catch (java.net.UnknownHostException uhe) {
                this.hostname = DEFAULT_HOST;
            }
        }
        
        if (null != this.hostname) {
            // A port of 0 means none was given. With port 0 and hostname "srv", the entry added is
            // srv with port 8080.
            if (0 == this.port)
                this.port = DEFAULT_PORT; // default port number
            // Removing the equal item before adding it keeps the value listed once, now at the
            // end, and then selects it. The port combo box gets the same treatment.
            HostnameAndPort hap = new HostnameAndPort(this.hostname, this.port);
            hostnameField.removeItem(hap);
            hostnameField.addItem(hap);
            hostnameField.setSelectedItem(hap);

            portField.removeItem(hap.getPortString());
            portField.addItem(hap.getPortString());
            portField.setSelectedItem(hap.getPortString());
        }

        // need to add the code to set the port combo box when the hostname combo box
        // is changed. Use an ActionListener:
        hostnameField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if ( !hostnameField.doIgnoreActionCallbacks()) {
                    Object selectedItem = hostnameField.getSelectedItem();
                    // Only a known HostnameAndPort item carries a port to copy. Typed text arrives
                    // as a String and leaves the port field unchanged.
                    if ((null != selectedItem) && (selectedItem instanceof HostnameAndPort)) {
                        HostnameAndPort selectedHostnameAndPort = (HostnameAndPort)selectedItem;
                        portField.setSelectedItem(selectedHostnameAndPort.getPortString());
                    }
                    maybeEnableOrDisableButtons();
                }
            }
        });

        // create the labelled components for all fields:
        UilLabelledComponent ulcUsername = createLabeledComponent(usernameField, "com.syrerio.netview.launch.client.username");
        UilLabelledComponent ulcPassword = createLabeledComponent(passwordField, "com.syrerio.netview.launch.client.password");
        UilLabelledComponent ulcHostname = createLabeledComponent(hostnameField, "com.syrerio.netview.launch.client.hostname");
        UilLabelledComponent ulcPort = createLabeledComponent(portField, "com.syrerio.netview.launch.client.port");
        UilLabelledComponent ulcScriptURL = createLabeledComponent(scriptURLField, "com.syrerio.netview.launch.client.scripturl");
        UilLabelledComponent ulcTargetNode = createLabeledComponent(targetNodeField, "com.syrerio.netview.launch.client.targetnode");

        // put the above components into the group:
        UilGridBagHelper fh = new UilGridBagHelper(connectServerGroup); // add to - grid bag helper
        fh.nextRow();
        fh.addItem(ulcUsername);
        fh.nextRow();
        fh.addItem(ulcPassword);
        fh.nextRow();
        // The extra row separates the login fields from the server fields.
        fh.nextRow(); // skip one
        fh.addItem(ulcHostname);
        fh.nextRow();
        fh.addItem(ulcPort);
        fh.nextRow();
        fh.addItem(ulcScriptURL);
        fh.nextRow();
        fh.addItem(ulcTargetNode);
        fh.nextRow();

        // put the four buttons in a button panel:
        UilButtonPanel upperButtonPanel = new UilButtonPanel(javax.swing.SwingConstants.HORIZONTAL);
        upperButtonPanel.add(addBookmarkButton);
        upperButtonPanel.add(bookmarksButton);
        upperButtonPanel.add(locateButton);
        upperButtonPanel.add(optionsButton);
        fh.addItem(upperButtonPanel);

        addBookmarkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                addBookmark();
            }
        });
        bookmarksButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                openBookmarks();
            }
        });
        locateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                openLocate();
            }
        });
        optionsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                openOptions();
            }
        });
        // getFields must run first: performLaunch and the properties save both read the values it
        // copies from the UI.
        applyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // get the data from the fields in the UI:
                getFields();

                // send the command to invoke the script using the Launcher:
                performLaunch(LaunchPane.this.hostname, LaunchPane.this.port, scriptURL, targetNode,
                    LaunchPane.this.username, new String(LaunchPane.this.password));

                // update the properties (ala options chosen) in the properties file:
                updatePropertiesFile(true);
            }
        });

        closeButton = createButton("com.syrerio.netview.launch.client.close", true);
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                close();
            }
        });
        
        // put the Apply/Close button in a panel:
        UilButtonPanel lowerButtonPanel = new UilButtonPanel(javax.swing.SwingConstants.HORIZONTAL);
        lowerButtonPanel.add(applyButton);
        lowerButtonPanel.add(closeButton);

        add(connectServerGroup, java.awt.BorderLayout.CENTER);
        add(lowerButtonPanel, java.awt.BorderLayout.SOUTH);

        // The same size is both preferred and minimum, so pack() lays the pane out at 560 x 400.
        Dimension minimumSize = new Dimension(560, 400); // width x height
        
        // Set the preferred and minimum size:
        setPreferredSize(minimumSize);
        setMinimumSize(minimumSize);
        
        // should we enable the Apply/Add buttons or not (depends on values in fields)?
        maybeEnableOrDisableButtons();
    }


    /**
     * One launch command is sent for a single server, carrying the current Java and NVWC options
     * and flags.
     */
    public void performLaunch(String hostname, int port, String scriptURL, String targetNode, String username, String password) {
        java.util.List serverInfoList = new ArrayList();
        serverInfoList.add(new LaunchCommand.ServerInfo(hostname, port));
        LaunchCommand launchCommand = new LaunchCommand(serverInfoList, scriptURL, targetNode, username, password,
            javaFlags, javaOptions, nvwcFlags, nvwcOptions);
        launcher.invokeScript(launchCommand);
    }


    /**
     * Asks the launcher to create a new Web Console using the current Java and NVWC options.
     */
    public void createNewConsole(CreateConsoleListener createConsoleListener) {
        launcher.createNewConsole(createConsoleListener, /*doLogIn*/true, javaFlags, javaOptions, nvwcFlags, nvwcOptions);
    }
    

    private void addBookmark() {
        if (null == bookmarksDialog) {
            // create bookmarksDialog but don't open it:
            bookmarksDialog = bookmarks.createDialog(frame);
        }

        String hostnameText = (String)hostnameField.getEditor().getItem();
        String portStr = (String)portField.getEditor().getItem();
        String scriptURLText = (String)scriptURLField.getEditor().getItem();
        String targetNodeText = (String)targetNodeField.getEditor().getItem();

        // A non-numeric port still adds the bookmark, with port -1, after logging the error.
        int portNumber = -1;
        try {
            portNumber = Integer.parseInt(portStr);
        }
        catch (NumberFormatException nfe) {
            LOG.error("addBookmark", nfe);
        }

        bookmarks.addBookmark(hostnameText, portNumber, scriptURLText, targetNodeText);
    }


    private void openBookmarks() {

        if (null == bookmarksDialog) {
            // create bookmarksDialog but don't open it:
            bookmarksDialog = bookmarks.createDialog(frame);
        }
        bookmarks.open();
    }


    private void openLocate() {
        if (null == locateDialog) {
            // create locateDialog but don't open it:
            locateDialog = locate.createDialog(frame);
        }
        locate.open();
    }

    
    private void openOptions() {
        if (null == optionsDialog) {
            // create optionsDialog but don't open it:
            optionsDialog = options.createDialog(frame);
        }

        // open the dialog:
        options.open();
    }


    private javax.swing.JButton createButton(String resourceKey, boolean isEnabled) {
        JButton button = new javax.swing.JButton();
        String buttonGuiLabel = LaunchResourceBundle.getLocalizedString(resourceKey);
        button.setText(buttonGuiLabel);
        LaunchResourceBundle.setMnemonicFor(button, resourceKey);
        button.setEnabled(isEnabled);
        return button;
    }


    private UilLabelledComponent createLabeledComponent(javax.swing.JComponent component, String resourceKey) {
        String label = LaunchResourceBundle.getLocalizedString(resourceKey);
        UilLabelledComponent fieldComponent = new UilLabelledComponent(label, component);
        LaunchResourceBundle.setMnemonicFor(fieldComponent, resourceKey);
        return fieldComponent;
    }


    public javax.swing.JDialog createDialog(java.awt.Frame dialogParent) {
        String title = LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.title");
        // The dialog is modal.
        dialog = new javax.swing.JDialog(dialogParent, title, true);
        javax.swing.JPanel dialogContentPane = (javax.swing.JPanel)dialog.getContentPane();
        dialogContentPane.setLayout(new java.awt.BorderLayout());
        dialogContentPane.add(this, java.awt.BorderLayout.CENTER);
        dialog.pack();
        // Enter anywhere in the dialog presses Apply.
        dialog.getRootPane().setDefaultButton(applyButton);

        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            boolean gotFocus = false;
            // Focus goes to the username field only on the first activation. Returning from a
            // child dialog then keeps whatever field had focus.
            public void windowActivated(java.awt.event.WindowEvent we) {
                if (!gotFocus) {
                    usernameField.requestFocus();
                    gotFocus = true;
                }
            }
        });

        // center the LaunchPane on the screen
        int width = dialog.getWidth();
        int height = dialog.getHeight();
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring uses the packed dialog size. A 560 x 400 dialog on a 1280 x 1024 screen gives x =
        // 360, y = 312.
        int x = ((screenDim.width - width) / 2);
        int y = ((screenDim.height - height) / 2);
        currentBounds = new Rectangle(x, y, width, height);
        dialog.setBounds(currentBounds);

        return dialog;
    }


    public javax.swing.JFrame createFrame() {
        String title = LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.title");

        //Create and set up the window.
        frame = new javax.swing.JFrame(title);

        //Set up the content pane.
        frame.getContentPane().add(this, java.awt.BorderLayout.CENTER);

        //Display the window.
        frame.pack();

        // exit the VM when the user clicks the close button in the title bar of the window:
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        frame.getRootPane().setDefaultButton(applyButton);

        if (null == currentBounds) {
            // center the LaunchPane on the screen
            int width = frame.getWidth();
            int height = frame.getHeight();
            Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
            int x = ((screenDim.width - width) / 2);
            int y = ((screenDim.height - height) / 2);

            // Remembered so the move and resize listeners and the properties file start from the
            // centred position.
            currentBounds = new Rectangle(x, y, width, height);
            frame.setBounds(currentBounds);
        }
        else {
            // reuse the previously known bounds:
            frame.setBounds(currentBounds);
        }

        // Every move or resize rewrites the properties file with the new bounds.
        frame.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentMoved(java.awt.event.ComponentEvent ce) {
                currentBounds = ((java.awt.Component)ce.getSource()).getBounds();
                updatePropertiesFile();
            }
            public void componentResized(java.awt.event.ComponentEvent ce) {
                currentBounds = ((java.awt.Component)ce.getSource()).getBounds();
                updatePropertiesFile();
            }
        });
        return frame;
    }


    /**
     * Add-bookmark follows the same readiness rule as Apply.
     */
    public void maybeEnableOrDisableButtons() {
        boolean isReadyToLaunch = checkFields();
        applyButton.setEnabled(isReadyToLaunch);
        // need to enable the Add button when ready to launch:
        addBookmarkButton.setEnabled(isReadyToLaunch);
    }


    /**
     * Hostname, script URL and target node must be non-empty. The port must parse as an int, so
     * empty text fails while 0 or a negative number passes. Username and password are not checked.
     */
    private boolean checkFields() {
        String hostnameText = (String)hostnameField.getEditor().getItem();
        String portStr = (String)portField.getEditor().getItem();
        String scriptURLText = (String)scriptURLField.getEditor().getItem();
        String targetNodeText = (String)targetNodeField.getEditor().getItem();

        boolean isPortNonempty = (null != portStr);
        if (isPortNonempty) {
            try {
                Integer.parseInt(portStr);
            }
            catch (NumberFormatException nfe) {
                isPortNonempty = false;
            }
        }
        return ((null != hostnameText) &&  (hostnameText.length() > 0)
            && isPortNonempty
            && (null != scriptURLText) &&  (scriptURLText.length() > 0)
            && (null != targetNodeText) &&  (targetNodeText.length() > 0));
    }


    /**
     * If the port text does not parse, the error is logged and port keeps its previous value.
     */
    private void getFields() {
        username = usernameField.getText();
        password = passwordField.getPassword();
        hostname = (String)hostnameField.getEditor().getItem();
        String portStr = (String)portField.getEditor().getItem();

        try {
            port = Integer.parseInt(portStr);
        }
        catch (NumberFormatException nfe) {
            LOG.error("getFields", nfe);
        }

        scriptURL = (String)scriptURLField.getEditor().getItem();
        targetNode = (String)targetNodeField.getEditor().getItem();
    }


    /**
     * StringTokenizer skips empty tokens, so the trailing ";" written by the save code, or a
     * doubled ";", never adds an empty item.
     */
    private void addInitialComboBoxItems(javax.swing.JComboBox cb, String items, String delimiter) {
        if (null != items) {
            java.util.StringTokenizer st = new java.util.StringTokenizer(items, delimiter);
            while (st.hasMoreTokens()) {
                String nextToken = st.nextToken();
                cb.addItem(nextToken);
            }
        }
    }


    /**
     * Despite the name, entries are separated by ";" and each one is followed by one. The current
     * value comes first and is not counted. For current "a" and items [b, a, c], the result is
     * "a;b;c;". Up to maxNumberOfItemsToSave other items follow, so at most max+1 values are
     * saved.
     */
    private String getItemsAsCommaDelimitedString(String currentValue, javax.swing.JComboBox cb, int maxNumberOfItemsToSave) {
        int numItemsSaved = 0;
        StringBuffer sb = new StringBuffer();

        sb.append(currentValue);

        sb.append(";"); // delimiter after the current value

        for (int i=0; i<cb.getItemCount() && numItemsSaved < maxNumberOfItemsToSave; i++) {
            String item = (String)cb.getItemAt(i);
            if (currentValue.equals(item)) {
                // skip this item because it's equal to the current item getting saved:
                continue;
            }
            else {
                numItemsSaved++;
                sb.append(item);
                sb.append(";");
            }
        }
        return sb.toString();
    }


    private void getFieldProperties(java.util.Properties properties) {
        StringBuffer sb = null;
        String hostnamesAndPorts = null;
        String scriptURLs = null;
        String targetNodes = null;

        HostnameAndPort hap = new HostnameAndPort(hostname, port);

        // put the current item first:
        sb = new StringBuffer(hap.getFormattedString() + ";");

        // The limit counts list positions, including the skipped entry for the current host, not
        // entries written. With 12 items and the current host at index 3, the current entry plus
        // items 0-2 and 4-9 are saved, which is 10 entries.
        for (int i=0; i<hostnameField.getItemCount() && i<MAX_COMBOBOX_ITEMS_TO_SAVE; i++) {
            HostnameAndPort currenthap = (HostnameAndPort)hostnameField.getItemAt(i);
            if (hostname.equals(currenthap.getHostname())) {
                // skip this item because it's equal to the current item getting saved:
                continue;
            }
            else {
                sb.append(currenthap.getFormattedString() + ";");
            }
        }
        hostnamesAndPorts = sb.toString();

        scriptURLs = getItemsAsCommaDelimitedString(scriptURL, scriptURLField, MAX_COMBOBOX_ITEMS_TO_SAVE);
        targetNodes = getItemsAsCommaDelimitedString(targetNode, targetNodeField, MAX_COMBOBOX_ITEMS_TO_SAVE);
        
        properties.setProperty(HOSTNAMES_AND_PORTS_PROPERTY_NAME, hostnamesAndPorts);
        properties.setProperty(SCRIPT_URLS_PROPERTY_NAME, scriptURLs);
        properties.setProperty(TARGET_NODES_PROPERTY_NAME, targetNodes);
    }


    /**
     * A save without rebuilding the combo box lists, used for window moves and resizes.
     */
    public void updatePropertiesFile() {
        updatePropertiesFile(false);
    }

    
    /**
     * Saves the current settings to the properties file so they are restored on the next start.
     */
    private void updatePropertiesFile(boolean updateTheItemLists) {
        // Save the default, commonly chosen properties:
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the file before the new properties are ready. If the
            // open fails, nothing is written, but the combo boxes are still promoted below.
            fos = new FileOutputStream(PROPERTIES_FILENAME);
        }
        catch (FileNotFoundException fnfe) {
            LOG.error("opening " + PROPERTIES_FILENAME + " failed -- " + fnfe);
        }

        if (null != fos) {
            java.util.Properties properties = null;

            // The combo box lists are rebuilt only on Apply. Move and resize saves reuse the last
            // saved lists and refresh only the bounds and the sub-panel settings.
            if (updateTheItemLists) {
                // grab the all the "field" properties (the list of user typed
                // combo box items should be saved to disk very infrequently.
                // i.e., only when the user clicks the "Apply" button in the
                // Web Console Launcher):
                properties = new java.util.Properties();
                getFieldProperties(properties);
                lastSavedProperties = properties;
            }
            else
                properties = lastSavedProperties;
        
            // Bounds are saved on every write, whether or not the lists were rebuilt.
            properties.setProperty(BOUNDS_PROPERTY_NAME, BoundsProperty.getBoundsAsPropertyValue(currentBounds));

            // get the properties of each option panel and save the property values into the passed in Properties object:
            bookmarks.getProperties(properties);
            // Each sub-panel adds its own settings to the same Properties object, so they all land
            // in one file.
            locate.getProperties(properties);
            options.getProperties(properties);

            try {
                // Properties.store puts "#" before the first line, and after a line break only
                // when the next character is not '#' or '!'. That is why the first line has no
                // marker and each later line carries its own.
                String comment =
                     "-----------------------------------------------------------------------" + LS
                   + "# This is a machine-generated file that stores the a list of default" + LS
                   + "# settings for the Tivoli NetView Web Console Launcher." + LS
                   + "#-----------------------------------------------------------------------";

                properties.store(fos, comment);
            }
            catch (IOException ioe) {
                LOG.error("saving to " + PROPERTIES_FILENAME + " failed -- " + ioe);
            }
            finally {
                try {
                    fos.close();
                }
                catch (IOException ioe) {
                    LOG.error("closing " + PROPERTIES_FILENAME + " failed -- " + ioe);
                }
            }
        }

        // Promotion runs after the write, so the file's lists were built from the items as they
        // stood before this Apply. getFieldProperties puts the current values first anyway.
        if (updateTheItemLists) {
            // promote all combo box text entries to items:
            promoteAllComboBoxTextEntriesToItems();
        }
    }


    private void loadPropertiesFile() {
        java.util.Properties properties = new java.util.Properties();

        // Initialize the combo boxes with the last typed values:
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(PROPERTIES_FILENAME);
        }
        catch (FileNotFoundException fnfe) {
            fis = null;
            // don't log an error because the properties file will not exist on the first run
        }

        // This assignment must happen even when there is no file. updatePropertiesFile(false)
        // reuses lastSavedProperties, and the move and resize listeners call it before any Apply.
        lastSavedProperties = properties;
        if (null != fis) {
            try {
                properties.load(fis);
                String hostnamesAndPorts = properties.getProperty(HOSTNAMES_AND_PORTS_PROPERTY_NAME);
                String scriptURLs = properties.getProperty(SCRIPT_URLS_PROPERTY_NAME);
                String targetNodes = properties.getProperty(TARGET_NODES_PROPERTY_NAME);

                if (null != hostnamesAndPorts) {
                    String tok = ";";
                    java.util.StringTokenizer st = new java.util.StringTokenizer(hostnamesAndPorts, tok);
                    while (st.hasMoreTokens()) {
                        String nextToken = st.nextToken();
                        HostnameAndPort hap = new HostnameAndPort(nextToken);
                        // Saved entries with no hostname or with port 0 are skipped. Each kept
                        // entry also adds its port string to the port combo box, without
                        // duplicates.
                        if ((null != hap.getHostname()) && (0 != hap.getPort())) {
                            hostnameField.removeItem(hap);
                            hostnameField.addItem(hap);

                            portField.removeItem(hap.getPortString());
                            portField.addItem(hap.getPortString());
                        }
                    }
                }
                // Script URLs and target nodes are restored with the same ";" separator used when
                // saving.
                addInitialComboBoxItems(scriptURLField, scriptURLs, ";");
                addInitialComboBoxItems(targetNodeField, targetNodes, ";");

                String boundsProperty = properties.getProperty(BOUNDS_PROPERTY_NAME);
                // Bounds are restored only if saved. Otherwise createFrame centres the window.
                if (null != boundsProperty)
                    currentBounds = BoundsProperty.getBoundsFromPropertyValue(boundsProperty);

                // Each sub-panel reads its own keys from the same Properties object that
                // getProperties later writes back.
                bookmarks.setProperties(properties);
                locate.setProperties(properties);
                options.setProperties(properties);
            }
            catch (IOException ioe) {
                LOG.error("loading " + PROPERTIES_FILENAME + " failed -- " + ioe);
            }
            finally {
                try {
                    fis.close();
                }
                catch (IOException ioe) {
                    // nothing more to do when closing the input fails
                }
            }
        }
    }


    /**
     * Both collections are cleared first, so a blank string removes all earlier Java options and
     * flags.
     */
    public void setWebConsoleJavaOptions(String javaFlagsOptions) {
        javaOptions.clear();
        javaFlags.clear();
        if (0 != javaFlagsOptions.trim().length())
            LaunchCommand.parseCommandLineOptionsAndFlags(javaFlagsOptions, javaOptions, javaFlags);
    }


    /**
     * Both collections are cleared first, so a blank string removes all earlier NVWC options and
     * flags.
     */
    public void setWebConsoleNVWCOptions(String nvwcFlagsOptions) {
        nvwcOptions.clear();
        nvwcFlags.clear();
        if (0 != nvwcFlagsOptions.trim().length())
            LaunchCommand.parseCommandLineOptionsAndFlags(nvwcFlagsOptions, nvwcOptions, nvwcFlags);
    }


    public void setAutoCloseWebConsoles(boolean doAutoCloseWebConsoles) {
        this.doAutoCloseWebConsoles = doAutoCloseWebConsoles;
    }


    private void promoteAllComboBoxTextEntriesToItems() {
        // promote whatever the user typed in the combo box into an actual list item
        // in the combo box:
        hostnameField.promoteCurrentTextIntoAnItem();
        portField.promoteCurrentTextIntoAnItem();
        scriptURLField.promoteCurrentTextIntoAnItem();
        targetNodeField.promoteCurrentTextIntoAnItem();

    }


    private void close() {
        // Opened Web Consoles are closed only when the auto-close setting was turned on.
        if (doAutoCloseWebConsoles)
            launcher.closeAllOpenedWebConsoles();

        // In dialog mode only the dialog goes away. In frame mode the whole VM exits. With
        // neither, nothing is closed here.
        if (null != dialog) {
            dialog.setVisible(false);
            dialog.dispose();
        }
        else if (null != frame)
            exit();
    }


    private static void exit() {
        System.exit(0);
    }


    /**
     * The message goes to standard output before the VM exits with the given status.
     */
    private static void exit(int status, String msg) {
        System.out.println(msg);
        System.exit(status);
    }


   /**
    * Selects the given hostname in the hostname combo box.
    */
    public void setHostname(String host) {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering setHostname(\n hostname: " + host + ")");

        hostnameField.setSelectedItem(host);
    }

    
    /**
     * Sets the text of the target node combo box.
     */
    public void setTargetNode(String targetNode) {
        if (LOG.isDebugEnabled())
            LOG.debug("Entering setTargetNode(\n targetNode: " + targetNode + ")");

        targetNodeField.getEditor().setItem(targetNode);
    }


     /**
      * Syntax:
      * java com.syrerio.netview.launch.client.LaunchPane
      *     [-h | --help]
      *     [--verbose]
      *     [--logconfig log4j_config_file]
      *     [--trace]
      */
    public static void main(String[] args) {
        try {
            boolean isVerbose = false;

            Commandline cmd = new Commandline(args, FLAGS, OPTIONS, LONG_FLAGS, LONG_OPTIONS);

            // set the configuration file for log4j:
            if (cmd.hasOption(LOG_CONFIG_LONG_OPTION)) {
                // A log4j configuration file overrides --trace, which is read only in the else
                // branch.
                PropertyConfigurator.configure(cmd.getOption(LOG_CONFIG_LONG_OPTION));
            }
            else {
                // Configure a simple logger facility that prints to System.err.

                // turn tracing on or off:
                if (cmd.hasOption(TRACE_LONG_FLAG))
                    Category.getDefaultHierarchy().enableAll();
                else
                    Category.getDefaultHierarchy().disableInfo();
                // Without --trace, INFO and lower levels are disabled before the basic console
                // logger is set up.
                BasicConfigurator.configure();
            }

            // Help is checked after logging is configured and exits with status 0.
            if (cmd.hasOption(HELP_FLAG) || cmd.hasOption(HELP_LONG_FLAG))
                exit(0, USAGE);

            if (cmd.hasOption(VERBOSE_LONG_FLAG))
                isVerbose = true;

            try {
                // A look-and-feel failure is logged and the default look and feel stays in use.
                javax.swing.UIManager.setLookAndFeel("com.syrerio.pfdk.uil.plaf.UilTivoliLookAndFeel");
            }
            catch (Exception e) {
                LOG.error("main", e);
            }

            Launcher myLauncher = new Launcher(false, isVerbose);
            // The null and 0 arguments make the constructor fall back to saved or default host and
            // port values.
            LaunchPane lp = new LaunchPane(/*username*/null, /*password*/null, /*hostname*/null, /*port*/0, myLauncher);
            javax.swing.JFrame frame = lp.createFrame();
            frame.setVisible(true);
        }
        catch (Exception e) {
            // Any exception during start-up prints its message and exits with status 1.
            exit(1, e.getMessage());
        }
    }
}
