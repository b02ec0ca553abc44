/*
 * Shows located targets in a single-selection table tied to its owning Locate panel. Pressing
 * Enter while the table has focus, or double-clicking a row, fires the OK button through doClick,
 * so both go through whatever listeners OK has. Each selection change enables OK and Apply only
 * while a row is selected. A ColumnWidthObserver reports width changes back here so Locate can
 * save them.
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

/**
 * Table for displaying locate entries.
 */
class LocateTable extends UilSFTable implements ColumnWidthObserver.ColumnWidthListener 
{
  JButton okButton;
  private JButton applyButton;
  private ColumnWidthObserver columnWidthObserver;
  private Locate locate;

  /**
   * Log4j logger.
   */
  static final Category LOG = Category.getInstance(LocateTable.class.getName());

  /**
   * Construct table.
   * @param tableModel the model for the table
   *
   */
  LocateTable(Locate locate, UilDefaultSFTableModel tableModel, JButton okButton, JButton applyButton) 
  {

    super(tableModel);

    this.locate = locate;
    this.okButton = okButton;
    this.applyButton = applyButton;

    // Single selection keeps getSelectedRow the only row that OK and Apply can act on.
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    registerKeyboardAction(new ActionListener () 
    {
      public void actionPerformed(ActionEvent e) 
      {
        LocateTable.this.okButton.doClick();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

    addMouseListener(new MouseAdapter () 
    {
      public void mouseClicked(MouseEvent mouseEvent) 
      {
        if (mouseEvent.getClickCount() == 2) 
        {
          LocateTable.this.okButton.doClick();
        }
      }
    });

    // add column width observer
    columnWidthObserver = new ColumnWidthObserver(this);
    // Registering itself routes every column width change to columnWidthChanged below.
    columnWidthObserver.addColumnWidthListener(this);
  }

  public void columnWidthChanged(TableColumn column)
  {
    // Asks Locate to update the properties file; Locate.getProperties stores these widths under
    // locateColumnWidths.
    locate.updatePropertiesFile();
  }

  public ColumnWidthObserver getColumnWidthObserver()
  {
    return columnWidthObserver;
  }

  public void valueChanged(ListSelectionEvent listSelectionEvent)
  {
    super.valueChanged(listSelectionEvent);

    // disable the ok button if there is no selection
    if (null != okButton)
    {
      // getSelectedRow returns -1 when nothing is selected, e.g. after Locate clears the selection
      // before a new find, which disables both buttons.
      boolean enableButtons = (-1 != getSelectedRow());
      okButton.setEnabled(enableButtons);
      applyButton.setEnabled(enableButtons);
    }
  }
}
