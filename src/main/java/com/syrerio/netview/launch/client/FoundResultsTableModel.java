/*
 * Swing table model for search results, where each row holds a server hostname, a server port and
 * a resolved target hostname. Rows are appended in arrival order and can only be removed all at
 * once through clear. The table shows them through a UilDefaultSFTableModel, so getRow(int) maps a
 * view row to a position in entries and needs setSFTableModel called first. getValueAt, by
 * contrast, indexes entries directly in model order.
 */
package com.syrerio.netview.launch.client;

import com.syrerio.pfdk.uil.sftable.UilDefaultSFTableModel;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

class FoundResultsTableModel extends AbstractTableModel
{
    /**
     * The column order must match the cases in getValueAt.
     */
    private static final String [] COLUMN_NAMES =
    {
        LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.serverhostname"),
        LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.serverport"),
        LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.targethostname")
    };
    
    class Entry
    {
        private String  serverHostname;
        private Integer serverPort;
        private String  resolvedHostname;
        
        Entry(String serverHostname, Integer serverPort, String resolvedHostname)
        {
            this.serverHostname   = serverHostname;
            this.serverPort       = serverPort;
            this.resolvedHostname = resolvedHostname;
        }
        
        public String getServerHostname() { return this.serverHostname; }
        public Integer getServerPort() { return this.serverPort; }
        public String getResolvedHostname() { return this.resolvedHostname; }
    }
    
    private ArrayList entries = new ArrayList();
    private UilDefaultSFTableModel sfTableModel;
    
    public void setSFTableModel(UilDefaultSFTableModel sfTableModel)
    {
        this.sfTableModel = sfTableModel;
    }
    
    public void clear()
    {
        this.entries.clear();
        this.fireTableDataChanged();
    }
    
    public void addRow(String serverHostname, int serverPort, String resolvedHostname)
    {
        // Appending keeps results in the order they were added, unlike the bookmarks model, which
        // puts new rows first.
        this.entries.add(new Entry(serverHostname, new Integer(serverPort), resolvedHostname));
        this.fireTableDataChanged();
    }
    
    public Entry getRow(int rowIndex)
    {
        // Maps a view index from the sorted or filtered table back to its position in the
        // underlying list.
        int originalRowIndex = sfTableModel.getOriginalRowIndex(rowIndex);
        
        return (Entry) this.entries.get(originalRowIndex);
    }
    
    public int getRowCount() { return this.entries.size(); }
    public int getColumnCount() { return COLUMN_NAMES.length; }
    public String getColumnName(int columnIndex) { return COLUMN_NAMES[columnIndex]; }
    
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object value = null;
        
        Entry entry = (Entry) this.entries.get(rowIndex);
        
        // Any column index other than 0 to 2 leaves the value null.
        switch(columnIndex)
        {
            case 0: value = entry.getServerHostname();   break;
            case 1: value = entry.getServerPort();       break;
            case 2: value = entry.getResolvedHostname(); break;
        }
        
        return value;
    }
}
