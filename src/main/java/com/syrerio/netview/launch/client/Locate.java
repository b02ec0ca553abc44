package com.syrerio.netview.launch.client;

import com.syrerio.netview.launch.Launcher;
import com.syrerio.netview.launch.LocateTargetInfo;
import com.syrerio.pfdk.uil.sftable.UilDefaultSFTableModel;
import com.syrerio.pfdk.uil.util.UilButtonPanel;
import com.syrerio.pfdk.uil.util.UilLabelledComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 * Panel for locating a target by hostname or IP address on the NetView servers.
 */

class Locate extends JPanel implements LaunchResourceBundle.Keys
{
  /**
   * Combo box field used to enter the hostname or IP address to locate.
   */
  private HostnameOrIPAddressComboBox hostnameOrIPAddressField;

  /**
   * The find button launches the find.
   */
  private JButton findButton;

  /**
   * The locate table.
   */
  private LocateTable table;

  /**
   * The model for the locate table.
   */
  FoundResultsTableModel foundResultsTableModel;

  /**
   * The ok button.
   */
  private JButton okButton;

  /**
   * The apply button.
   */
  private JButton applyButton;

  /**
   * The close button.
   */
  private JButton closeButton;

  /**
   * The parent launch pane of this locate tab.
   */
  LaunchPane launchPane;

  /**
   * Launcher instance.
   */
  Launcher launcher;

  /**
   * The frame containing this panel.
   */
  JDialog dialog;

  /**
   * Max time that NetView has to resolve the hostname or IP address
   * into a NetView target on some NetView server in the domain.
   */
  private static final long RESOLVE_TARGET_TIMEOUT_IN_MILLIS = 30000;

  /**
   * Log4j logger.
   */
  static final Category LOG = Category.getInstance(Locate.class.getName());

  /**
   * Current bounds for the locate dialog.
   */
  Rectangle currentBounds;

  /**
   * Names under which state is saved in the shared properties file. Renaming them loses previously
   * saved values.
   */
  static final String BOUNDS_PROPERTY_NAME = "locateBounds";
  static final String COLUMN_WIDTHS_PROPERTY_NAME = "locateColumnWidths";

  /**
   * Construct Locate panel.
   */
  Locate (final LaunchPane launchPane, Launcher launcher)
  {
    super(new BorderLayout());

    this.launchPane = launchPane;
    this.launcher = launcher;

    // create Find button
    findButton = new JButton(LaunchResourceBundle.getLocalizedString(FIND_KEY));
    LaunchResourceBundle.setMnemonicFor(findButton, FIND_KEY);

    // create combo box field for hostname or IP address input
    hostnameOrIPAddressField = new HostnameOrIPAddressComboBox(findButton);

    findButton.setEnabled(false);
    findButton.addActionListener(new ActionListener ()
      {
        public void actionPerformed(ActionEvent e)
        {
          // make sure we add the current value to the list of previously
          // used entries
          hostnameOrIPAddressField.promoteCurrentTextIntoAnItem();
          performFind();
        }
      });

    // create entry table
    foundResultsTableModel = new FoundResultsTableModel();
    // The table is built on this wrapping model, and the found-results model keeps a reference
    // back to it.
    UilDefaultSFTableModel uilDefaultSFTableModel = new UilDefaultSFTableModel(foundResultsTableModel);
    foundResultsTableModel.setSFTableModel(uilDefaultSFTableModel);

    {
      // create ok button
      okButton = new JButton(LaunchResourceBundle.getLocalizedString(OK_KEY));
      LaunchResourceBundle.setMnemonicFor(okButton, OK_KEY);
      // OK and Apply start disabled. LocateTable.valueChanged enables them only while a row is
      // selected.
      okButton.setEnabled(false);
      okButton.addActionListener(new ActionListener ()
        {
          public void actionPerformed(ActionEvent evt)
          {

            // apply the selected item first
            applySelectedEntry();

            // and then close
            close();
          }
        });
    }

    {
      // create apply button
      applyButton = new JButton(LaunchResourceBundle.getLocalizedString(APPLY_KEY));
      LaunchResourceBundle.setMnemonicFor(applyButton, APPLY_KEY);
      applyButton.setEnabled(false);
      applyButton.addActionListener(new ActionListener ()
        {
          public void actionPerformed(ActionEvent evt)
          {
            applySelectedEntry();
          }
        });
    }

    // create close button
    closeButton = new JButton(LaunchResourceBundle.getLocalizedString(CLOSE_KEY));
    LaunchResourceBundle.setMnemonicFor(closeButton, CLOSE_KEY);

    // create result table
    table = new LocateTable(this, uilDefaultSFTableModel, okButton, applyButton);

    closeButton.addActionListener(new ActionListener ()
      {
        public void actionPerformed(ActionEvent e)
        {
          close();
        }
      });

    // create button panel
    UilButtonPanel buttonPanel = new UilButtonPanel(SwingConstants.HORIZONTAL);
    buttonPanel.add(okButton);
    buttonPanel.add(applyButton);
    buttonPanel.add(closeButton);

    // create labeled components
    UilLabelledComponent hostnameOrIPAddressLabeledField = createLabeledComponent(hostnameOrIPAddressField,
        HOSTNAME_OR_IP_ADDRESS_KEY);

    // create input panel
    JPanel inputPanel = new JPanel();
    inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));
    inputPanel.add(hostnameOrIPAddressLabeledField);
    inputPanel.add(Box.createHorizontalStrut(10));
    inputPanel.add(findButton);
    inputPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

    // create table scroll pane
    JScrollPane tableScrollPane = new JScrollPane(table);

    // add everything to this panel
    add(inputPanel, BorderLayout.NORTH);
    add(tableScrollPane, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // This preferred size is what pack() gives createDialog as the initial, centered size.
    setPreferredSize(new Dimension(400, 300));
  }

  /**
   * Apply the currently selected entry in the table to the Launch tab.
   */
  private void applySelectedEntry()
  {
    // -1 means no row is selected, and then nothing is applied. The server port of the entry is
    // not passed on.
    int selectedRow = table.getSelectedRow();
    if (selectedRow != -1)
    {
      FoundResultsTableModel.Entry entry = foundResultsTableModel.getRow(selectedRow);

      // The entry's server becomes the launch hostname, and its resolved hostname becomes the
      // target node.
      launchPane.setHostname(entry.getServerHostname());
      launchPane.setTargetNode(entry.getResolvedHostname());
    }
  }

  /**
   * Open the Locate dialog.
   */
  public void open()
  {
    // make the dialog visible
    dialog.setVisible(true);

    // set the focus on the Hostname or IP Address field
    hostnameOrIPAddressField.requestFocus();
  }

  /**
   * Close the locate dialog.
   */
  public void close()
  {
    dialog.setVisible(false);
  }

  /**
   * Create a labeled component using the given component and resource key.
   */
  private UilLabelledComponent createLabeledComponent(JComponent rightComponent,
      String resourceKey)
  {
    String displayedString = LaunchResourceBundle.getLocalizedString(resourceKey);
    UilLabelledComponent labeledComponent = new UilLabelledComponent(displayedString, rightComponent);
    LaunchResourceBundle.setMnemonicFor(labeledComponent, resourceKey);

    return labeledComponent;
  }

  /**
   * Perform the find for entered hostname or IP address.
   */
  private void performFind()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Entering performFind()");
    }

    // clear any previous selection
    table.clearSelection();

    // clear any previous results
    foundResultsTableModel.clear();

    // Reads the editor's text rather than the selected item, so typed text that is not in the list
    // is searched too. It is final so the background thread can capture it.
    final String item = (String)hostnameOrIPAddressField.getEditor().getItem();

    // locate the target in the background
    new Thread()
      {
        // Runs off the event thread so the dialog stays responsive during the lookup. This first
        // pass asks the consoles already open, waiting up to 10000 ms; the longer
        // RESOLVE_TARGET_TIMEOUT_IN_MILLIS applies only when nothing is found.
        public void run() {
          LocateTargetInfo locateTargetInfo =
            launcher.locateTarget(item,
            item,
            false, // onlyOneResultIsNeeded: wait for every console that was asked
            10000L);

          // check for target not found condition
          List /* <ResolvedTarget> */ foundTargets = locateTargetInfo.getFoundTargets();
          if (0 == foundTargets.size())
          {
            // could not locate target, show dialog asking for user to visit
            // all target servers to try to locate the target
            new LocateTargetLauncher(dialog, launchPane, launcher, item, RESOLVE_TARGET_TIMEOUT_IN_MILLIS);
          }
          else
          {
            // add the results to the table model
            final ListIterator i = foundTargets.listIterator();

            // The table model must be changed on the event dispatch thread, so the rows are added
            // through invokeLater. The iterator is consumed there, not on the background thread.
            SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  while (i.hasNext())
                  {
                    LocateTargetInfo.ResolvedTarget resolvedTarget = (LocateTargetInfo.ResolvedTarget)i.next();

                    foundResultsTableModel.addRow(resolvedTarget.getServerHostname(), resolvedTarget.getServerPort(), resolvedTarget.getResolvedHostname());
                  }
                }
              });
          }
        }
      }.start();
  }

  /**
   * Store the properties that describe Locate in the
   * given properties object and return it.
   *
   * @param properties
   *  The object to fill with properties describing Locate.
   * @return
   *  The same object that was passed in.
   */
  public Properties getProperties(Properties properties)
  {
    // Column widths are always written. Bounds are written only once known, from createDialog or
    // setProperties.
    properties.setProperty(COLUMN_WIDTHS_PROPERTY_NAME, table.getColumnWidthObserver().getColumnWidthsAsPropertyValue());

    if (null != currentBounds)
    {
      properties.setProperty(BOUNDS_PROPERTY_NAME, BoundsProperty.getBoundsAsPropertyValue(currentBounds));
    }

    return properties;
  }

  /**
   * Set the properties of Locate by using the given properties object.
   *
   * @param properties
   *  Properties to use to set the properties of Locate.
   * @return
   *   The same properties object passed in.
   */
  public Properties setProperties(Properties properties)
  {
    String boundsPropertyValue = properties.getProperty(BOUNDS_PROPERTY_NAME);
    String columnWidthsPropertyValue = properties.getProperty(COLUMN_WIDTHS_PROPERTY_NAME);

    if (null != boundsPropertyValue)
    {
      // New bounds take effect only when createDialog is next called. Absent properties leave the
      // current state as is.
      currentBounds = BoundsProperty.getBoundsFromPropertyValue(boundsPropertyValue);
    }
    if (null != columnWidthsPropertyValue)
    {
      table.getColumnWidthObserver().setColumnWidthsFromPropertyValue(columnWidthsPropertyValue);
    }

    return properties;
  }

  public void updatePropertiesFile()
  {
    launchPane.updatePropertiesFile();
  }

  /**
   * Create the locate dialog.
   * <b>Note:</b>
   * A new dialog is created on each call, with its bounds set at creation time.
   *
   * @param parentFrame
   *  Parent frame for the dialog.
   * @return
   *  The newly created dialog.
   */
  public JDialog createDialog(Frame parentFrame)
  {
    String dialogTitle = LaunchResourceBundle.getLocalizedString(LOCATE_TARGET_KEY);
    // Non-modal, so the launcher stays usable while the locate dialog is open. Each call builds a
    // new dialog, moves this panel into it and replaces the previous reference.
    dialog = new JDialog(parentFrame, dialogTitle, false);
    JPanel panel = (JPanel)dialog.getContentPane();
    panel.setLayout(new BorderLayout());
    panel.add(this, BorderLayout.CENTER);
    // Must pack before reading getWidth/getHeight below; before layout the dialog has no size yet.
    dialog.pack();
    dialog.getRootPane().setDefaultButton(okButton);

    // set default or current bounds
    if (null == currentBounds)
    {
      // create new bounds centered
      int initialWidth = dialog.getWidth();
      int initialHeight = dialog.getHeight();

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers using the dialog's packed size, e.g. 400x300 on a 1024x768 screen gives x = 312, y
      // = 234.
      int initialX = (screenSize.width - initialWidth) / 2;
      int initialY = (screenSize.height - initialHeight) / 2;

      // set current bounds
      currentBounds = new Rectangle(initialX, initialY, initialWidth, initialHeight);
      dialog.setBounds(currentBounds);
    }
    else
    {
      // set up dialog with the current bounds
      dialog.setBounds(currentBounds);
    }

    // make the hide operation just hide the frame rather than close it
    dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

    // we need to listen so that we know when the bounds change
    dialog.addComponentListener(new ComponentAdapter ()
      {
        // Every move or resize event rewrites the properties file, so a drag can save it many
        // times.
        public void componentMoved(ComponentEvent componentEvent)
        {
          // set new bounds
          currentBounds = ((Component)componentEvent.getSource()).getBounds();
          updatePropertiesFile();
        }

        public void componentResized(ComponentEvent componentEvent)
        {
          // set new bounds
          currentBounds = ((Component)componentEvent.getSource()).getBounds();
          updatePropertiesFile();
        }
      });

    return dialog;
  }
}
