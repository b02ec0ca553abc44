/*
 * Panel holding the bookmark table with Open and Close buttons, shown in a non-modal dialog built
 * by createDialog. Open launches the selected bookmark through the launch pane; the table model
 * stores the entries, and cell values, column widths and dialog bounds go to and from Properties
 * through getProperties and setProperties. Each move, resize or column width change rewrites the
 * properties file through the launch pane. setProperties has to run before createDialog for saved
 * bounds to be used, and open and close need createDialog to have run, since dialog is null until
 * then.
 */
package com.syrerio.netview.launch.client;

import com.syrerio.pfdk.uil.sftable.UilDefaultSFTableModel;
import com.syrerio.pfdk.uil.util.UilButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

class Bookmarks extends JPanel
                implements LaunchResourceBundle.Keys
{
  /**
   * Keys under which the bookmark state is saved in the shared properties file.
   */
  static final String CELL_VALUES_PROPERTY_NAME     = "bookmarkCellValues";
  static final String BOUNDS_PROPERTY_NAME          = "bookmarkBounds";
  static final String COLUMN_WIDTHS_PROPERTY_NAME   = "bookmarkColumnWidths";

  static final Category LOG = Category.getInstance( Bookmarks.class.getName() );

  private LaunchPane           launchPane;
  private BookmarksTable       table;
  private BookmarksTableModel  tableModel;
  private JButton              openButton;
  private JButton              closeButton;
  private JDialog              dialog;
  /**
   * Null until restored by setProperties or computed in createDialog; afterwards kept equal to the
   * dialog's bounds by its component listener.
   */
  Rectangle                    currentBounds;

  Bookmarks( LaunchPane launchPane )
  {
    super( new BorderLayout() );
    
    this.launchPane = launchPane;
    
    tableModel = new BookmarksTableModel( this );
    UilDefaultSFTableModel utableModel = new UilDefaultSFTableModel( tableModel );
    tableModel.setSFTableModel( utableModel );
    
    openButton = new JButton( LaunchResourceBundle.getLocalizedString( "com.syrerio.netview.launch.client.open" ) );
    LaunchResourceBundle.setMnemonicFor( openButton, "com.syrerio.netview.launch.client.open" );
    // Starts disabled; BookmarksTable enables it whenever a row is selected.
    openButton.setEnabled( false );
    openButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e )
        {
          openSelectedRow();
        }
      }
    );
    
    closeButton = new JButton( LaunchResourceBundle.getLocalizedString( "com.syrerio.netview.launch.client.close" ) );
    LaunchResourceBundle.setMnemonicFor( closeButton, "com.syrerio.netview.launch.client.close" );
    table = new BookmarksTable( this, utableModel, tableModel.getScriptURLColumnIndex(), openButton );

    closeButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e )
        {
          close();
        }
      }
    );

    // Create the button panel
    UilButtonPanel buttonPanel = new UilButtonPanel( SwingConstants.HORIZONTAL );
    buttonPanel.add( openButton  );
    buttonPanel.add( closeButton );

    this.add( new JScrollPane( table ), BorderLayout.CENTER );
    this.add( buttonPanel, BorderLayout.SOUTH );
    setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

    setPreferredSize( new Dimension( 500, 400 ) );
  }

  /**
   * Keeps a selection after deleting: with 3 rows, removing row 2 selects row 1, removing row 0
   * selects row 0, which then holds the former row 1, and removing the only row leaves nothing
   * selected.
   */
  public void removeSelectedRow()
  {
    int row = table.getSelectedRow();
    if ( -1 != row )
    {
      int newLead;
      int rowCount = table.getRowCount();

      if ( rowCount == 1 ) // Only one row, no more lead.
      {
        newLead  = -1;
      }
      else if ( row == rowCount - 1) // Last row, select the previous one.
      {
        newLead = row - 1;
      }
      else
      {
        newLead = row;
      }

      // The new lead is computed before removal because the row count drops afterwards.
      tableModel.removeRow( row );

      if ( -1 != newLead )
      {
        table.getSelectionModel().setSelectionInterval( newLead, newLead );
      }
    }
  }

  private void openSelectedRow()
  {
    int row = table.getSelectedRow();
    if ( -1 != row )
    {
      BookmarksTableModel.Entry e = tableModel.getRow( row );

      // Bookmarks store no credentials, so empty username and password are passed.
      launchPane.performLaunch( e.getServerHostname(),
                                e.getServerPort(),
                                e.getScriptURL(),
                                e.getTargetNode(),
                                "", "" );
    }
  }

  public void open()
  {
    dialog.setVisible( true );
  }

  public void close()
  {
    dialog.setVisible( false );
  }
  
  public void setScriptURLColumnUsesShortnames( boolean value )
  {
    table.setScriptURLColumnUsesShortnames( value );
    table.repaint();
  }

  /**
   * Adds the bookmark only if no row already has the same hostname, port, script URL and target
   * node.
   */
  public void addBookmark( String serverHostname, int serverPort,
                           String scriptURL, String targetNode )
  {
    // See if there already is a bookmark with the same values.
    BookmarksTableModel.Entry e = tableModel.getRow( serverHostname,
                                                     serverPort,
                                                     scriptURL,
                                                     targetNode );

    if ( null == e )
    {
      tableModel.addRow( serverHostname, serverPort,
                         scriptURL, targetNode );
    }
  }

  /**
   * Writes into the given Properties and returns it; bounds are written only once they are known,
   * so an earlier saved value stays untouched until then.
   */
  public Properties getProperties( Properties p )
  {
    p.setProperty( CELL_VALUES_PROPERTY_NAME,   tableModel.getCellValuesAsString() );
    p.setProperty( COLUMN_WIDTHS_PROPERTY_NAME, table.getColumnWidthObserver().getColumnWidthsAsPropertyValue() );

    if ( null != currentBounds )
    {
      p.setProperty( BOUNDS_PROPERTY_NAME, BoundsProperty.getBoundsAsPropertyValue( currentBounds ) );
    }

    return p;
  }
  
  /**
   * Keys missing from p leave the matching state as it is; restored bounds take effect only in a
   * createDialog that runs afterwards.
   */
  public Properties setProperties( Properties p )
  {
    String myCurrentCellValues   = p.getProperty( CELL_VALUES_PROPERTY_NAME   );
    String myCurrentBounds       = p.getProperty( BOUNDS_PROPERTY_NAME        );
    String myCurrentColumnWidths = p.getProperty( COLUMN_WIDTHS_PROPERTY_NAME );

    if ( null != myCurrentCellValues )
    {
      tableModel.setCellValuesFromString( myCurrentCellValues );
    }

    if ( null != myCurrentBounds )
    {
      currentBounds = BoundsProperty.getBoundsFromPropertyValue( myCurrentBounds );
    }

    if ( null != myCurrentColumnWidths )
    {
      table.getColumnWidthObserver().setColumnWidthsFromPropertyValue( myCurrentColumnWidths );
    }
    
    return p;
  }

  public void updatePropertiesFile()
  {
    launchPane.updatePropertiesFile();
  }
  
  public JDialog createDialog( Frame parent )
  {
    String title = LaunchResourceBundle.getLocalizedString( "com.syrerio.netview.launch.client.bookmarks" );
    dialog        = new JDialog( parent, title, false );
    JPanel cp    = (JPanel)dialog.getContentPane();
    cp.setLayout( new BorderLayout() );

    cp.add( this, BorderLayout.CENTER );

    // pack() has to run before getWidth/getHeight, which are zero until layout. For a 500x400
    // dialog on a 1280x1024 screen the centred origin is (390, 312).
    dialog.pack();

    dialog.getRootPane().setDefaultButton( openButton );

    // With no saved bounds the packed size is centred on the screen; saved bounds are applied as
    // they are.
    if ( null == currentBounds )
    {
      int w = dialog.getWidth();
      int h = dialog.getHeight();

      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      int x = ( d.width  - w ) / 2;
      int y = ( d.height - h ) / 2;

      currentBounds = new Rectangle( x, y, w, h );

      dialog.setBounds( currentBounds );
    }
    else
    {
      dialog.setBounds( currentBounds );
    }

    // Closing only hides the dialog, so open can show the same instance again.
    dialog.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );

    dialog.addComponentListener
    (
      new ComponentAdapter()
      {
        // Each move or resize stores the new bounds and saves them at once, so the file follows
        // the dialog's last position.
        public void componentMoved( ComponentEvent e )
        {
          currentBounds = e.getComponent().getBounds();
          updatePropertiesFile();
        }

        public void componentResized( ComponentEvent e )
        {
          currentBounds = e.getComponent().getBounds();
          updatePropertiesFile();
        }
      }
    );

    return dialog;
  }
}
