/*
 * Listens to the width property of a JTable's columns and passes each width change to the
 * registered ColumnWidthListener callbacks. It also saves and restores all column widths as one
 * space-separated property value. Only the columns in the column model when the observer is
 * constructed are watched. Widths are saved from each column's current width but restored as
 * preferred widths, in column-model order.
 */
package com.syrerio.netview.launch.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

public class ColumnWidthObserver implements PropertyChangeListener
{
    public interface ColumnWidthListener
    {
        void columnWidthChanged(TableColumn tableColumn);
    }
    
    private JTable table;
    private List   columnWidthListeners;
    
    public ColumnWidthObserver(JTable table)
    {
        super();
        
        this.table = table;
        this. columnWidthListeners = new ArrayList();

        // observe changes to each column's width property

        TableColumnModel tableColumnModel = this.table.getColumnModel();

        // Columns added to the model after this loop are not observed.
        for (int i = 0, n = tableColumnModel.getColumnCount(); i < n; ++i)
        {
            TableColumn tableColumn = tableColumnModel.getColumn(i);
            
            tableColumn.addPropertyChangeListener(this);
        }
    }
    
    public void addColumnWidthListener(ColumnWidthListener columnWidthListener)
    {
        this.columnWidthListeners.add(columnWidthListener);
    }
    
    public void propertyChange(PropertyChangeEvent evt)
    {
        // TableColumn reports several bound properties, and only a "width" change reaches the
        // listeners, each receiving the changed column.
        if (!"width".equals(evt.getPropertyName()) || null == this.columnWidthListeners)
            return;
        
        for (ListIterator iter = this.columnWidthListeners.listIterator(); iter.hasNext(); )
        {
            ColumnWidthListener columnWidthListener = (ColumnWidthListener) iter.next();
            
            columnWidthListener.columnWidthChanged((TableColumn) evt.getSource());
        }
    }
    
    /**
     * For three columns of widths 100, 50 and 200 this returns "100 50 200", with no trailing
     * space.
     */
    public String getColumnWidthsAsPropertyValue()
    {
        StringBuffer sb = new StringBuffer(80);
        
        TableColumnModel tableColumnModel = this.table.getColumnModel();

        for (int i = 0, n = tableColumnModel.getColumnCount(); i < n; ++i)
        {
            TableColumn tableColumn = tableColumnModel.getColumn(i);
            
            sb.append(tableColumn.getWidth());
            
            if (i < n - 1) sb.append(" ");
        }
        
        return sb.toString();
    }
    
    public void setColumnWidthsFromPropertyValue(String columnWidthsPropertyValue)
    {
        StringTokenizer st = new StringTokenizer(columnWidthsPropertyValue, " ");
        
        TableColumnModel tableColumnModel = this.table.getColumnModel();
        
        int iColumnIndex = 0;
        
        try
        {
            // Tokens are applied to columns by position. A non-integer token ends the loop, so
            // columns already handled keep their new preferred widths and the rest stay unchanged.
            while (st.hasMoreTokens())
            {
                int iWidth = Integer.parseInt(st.nextToken());
                
                TableColumn tableColumn = tableColumnModel.getColumn(iColumnIndex++);
                
                tableColumn.setPreferredWidth(iWidth);
            }
        }
        catch (NumberFormatException e)
        {
            LOG.error("setColumnWidthsFromPropertyValue", e);
        }
    }
    
    static final Category LOG = Category.getInstance(ColumnWidthObserver.class.getName());
}
