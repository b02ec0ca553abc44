/*
 * Bookmark table that wires keyboard, mouse and selection to the Bookmarks panel and its Open
 * button. Enter and double-click go through openButton.doClick, Delete removes the selected row,
 * and selection changes enable Open only while a row is selected. A ColumnWidthObserver reports
 * width changes, each of which rewrites the properties file, and the script URL column uses a
 * renderer that can switch to short names.
 */
package com.syrerio.netview.launch.client;

import com.syrerio.pfdk.uil.sftable.UilDefaultSFTableModel;
import com.syrerio.pfdk.uil.sftable.UilSFTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumn;

import org.apache.log4j.Category;

class BookmarksTable extends UilSFTable
                     implements ColumnWidthObserver.ColumnWidthListener
{
  static final Category LOG = Category.getInstance( BookmarksTable.class.getName() );

  private Bookmarks            bookmarks;
  private ColumnWidthObserver  columnWidthObserver;
  private ScriptURLCellRenderer scriptURLCellRenderer;
  JButton                      openButton;

  BookmarksTable( Bookmarks bookmarks, UilDefaultSFTableModel tableModel, int scriptURLColumn, JButton openButton )
  {
    super( tableModel );

    this.bookmarks  = bookmarks;
    this.openButton = openButton;

    // Single selection keeps getSelectedRow the only row that open and delete act on.
    this.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

    scriptURLCellRenderer = new ScriptURLCellRenderer();
    this.getColumnModel().getColumn( scriptURLColumn ).setCellRenderer( scriptURLCellRenderer );

    this.registerKeyboardAction
    (
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e )
        {
          // Enter goes through the button so it runs the same action as clicking Open.
          BookmarksTable.this.openButton.doClick();
        }
      },

      KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ),
      JComponent.WHEN_FOCUSED
    );

    this.registerKeyboardAction
    (
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e )
        {
          BookmarksTable.this.bookmarks.removeSelectedRow();
        }
      },

      KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ),
      JComponent.WHEN_FOCUSED
    );

    this.addMouseListener
    (
      new MouseAdapter()
      {
        public void mouseClicked( MouseEvent e )
        {
          if ( e.getClickCount() == 2 )
          {
            BookmarksTable.this.openButton.doClick();
          }
        }
      }
    );

    // Width changes are reported back to columnWidthChanged, which saves them through the
    // Bookmarks panel.
    columnWidthObserver = new ColumnWidthObserver( this );
    columnWidthObserver.addColumnWidthListener( this );
  }

  public void columnWidthChanged( TableColumn tc )
  {
    bookmarks.updatePropertiesFile();
  }

  public ColumnWidthObserver getColumnWidthObserver()
  {
    return columnWidthObserver;
  }

  public void setScriptURLColumnUsesShortnames( boolean value )
  {
    scriptURLCellRenderer.setUseShortnames( value );
  }
  
  /**
   * openButton is assigned only after super(tableModel) returns, so a call made while the
   * superclass is constructed sees null and skips the button.
   */
  public void valueChanged( ListSelectionEvent e )
  {
    super.valueChanged( e );

    if ( null != openButton )
    {
      boolean newValue = -1 != this.getSelectedRow();
      openButton.setEnabled( newValue );
    }
  }
}
