/*
 * Holds bookmarked launch targets (server hostname, port, script URL, target node) as a Swing
 * table model and converts them to and from one space-separated property value. The table shows
 * the rows through a UilDefaultSFTableModel. getRow(int) and removeRow map its view indexes back
 * to positions in entries, so setSFTableModel must be called before either is used. addRow and
 * removeRow ask the Bookmarks owner to rewrite its properties file after each change, while
 * setCellValuesFromString loads rows without doing so. getValueAt reads entries in their stored
 * order.
 */
package com.syrerio.netview.launch.client;

import com.syrerio.pfdk.uil.sftable.UilDefaultSFTableModel;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

class BookmarksTableModel extends AbstractTableModel
{
    /**
     * This single space separates both the four fields of a bookmark and one bookmark from the
     * next, so the stored string marks off bookmarks only by counting four tokens.
     */
    private static final String PROPERTY_VALUE_DELIMITER = " ";
    
    /**
     * The column order here must match the cases in getValueAt and the index returned by
     * getScriptURLColumnIndex.
     */
    private static final String [] COLUMN_NAMES =
    {
        LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.serverhostname"),
        LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.serverport"),
        LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.scripturl"),
        LaunchResourceBundle.getLocalizedString("com.syrerio.netview.launch.client.targetnode")
    };
    
    class Entry
    {
        private String  serverHostname;
        private Integer serverPort;
        private String  scriptURL;
        private String  targetNode;
        
        Entry(String serverHostname, Integer serverPort, String scriptURL, String targetNode)
        {
            this.serverHostname = serverHostname;
            this.serverPort     = serverPort;
            this.scriptURL      = scriptURL;
            this.targetNode     = targetNode;
        }
        
        public String getServerHostname() { return this.serverHostname; }
        public Integer getServerPort() { return this.serverPort; }
        public String getScriptURL() { return this.scriptURL; }
        public String getTargetNode() { return this.targetNode; }
        
        /**
         * This overloads Object.equals rather than overriding it. The arguments must be non-null
         * because equals is called on them, and the stored port is unboxed for the comparison.
         */
        public boolean equals(String serverHostname, int serverPort, String scriptURL, String targetNode)
        { 
            return (serverHostname.equals(this.serverHostname) && serverPort == this.serverPort.intValue() && scriptURL.equals(this.scriptURL) && targetNode.equals(this.targetNode));
        }
    }
    
    /**
     * Holds Entry objects in model order, with index 0 as the most recently added bookmark.
     */
    private ArrayList entries = new ArrayList();

    private Bookmarks bookmarks;   
    private UilDefaultSFTableModel sfTableModel;
    
    BookmarksTableModel(Bookmarks bookmarks)
    {
        super();
        this.bookmarks = bookmarks;
    }
    
    public void setSFTableModel(UilDefaultSFTableModel sfTableModel)
    {
        this.sfTableModel = sfTableModel;
    }
    
    public void clear()
    {
        this.entries.clear();
        this.fireTableDataChanged();
    }
    
    public void addRow(String serverHostname, int serverPort, String scriptURL, String targetNode)
    {
        // Inserting at index 0 keeps the newest bookmark first in both the table and the saved
        // string.
        this.entries.add(0, new Entry(serverHostname, new Integer(serverPort), scriptURL, targetNode));
        this.fireTableDataChanged();
        this.bookmarks.updatePropertiesFile();
    }
    
    public void removeRow(int rowIndex)
    {
        // The incoming index is a view row in the sorted or filtered table, which the SF model
        // maps back to a position in entries.
        int originalRowIndex = sfTableModel.getOriginalRowIndex(rowIndex);
        
        this.entries.remove(originalRowIndex);
        this.fireTableDataChanged();
        this.bookmarks.updatePropertiesFile();
    }
    
    public Entry getRow(int rowIndex)
    {
        int originalRowIndex = sfTableModel.getOriginalRowIndex(rowIndex);
        
        return (Entry) this.entries.get(originalRowIndex);
    }
    
    /**
     * A linear search that returns the first entry whose four fields all match, or null when none
     * does.
     */
    public Entry getRow(String serverHostname, int serverPort, String scriptURL, String targetNode)
    {
        Entry entry = null;
        
        for (int i = 0; i < this.entries.size(); ++i)
        {
            Entry entryFromList = (Entry) this.entries.get(i);
            
            if (entryFromList.equals(serverHostname, serverPort, scriptURL, targetNode))
            {
                entry = entryFromList;
                break;
            }
        }

        return entry;
    }
    
    public int getRowCount() { return this.entries.size(); }
    public int getColumnCount() { return COLUMN_NAMES.length; }
    public String getColumnName(int columnIndex) { return COLUMN_NAMES[columnIndex]; }
    
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object value = null;
        
        Entry entry = (Entry) this.entries.get(rowIndex);
        
        switch(columnIndex)
        {
            case 0: value = entry.getServerHostname(); break;
            case 1: value = entry.getServerPort();     break;
            case 2: value = entry.getScriptURL();      break;
            case 3: value = entry.getTargetNode();     break;
        }
        
        return value;
    }
    
    public int getScriptURLColumnIndex() { return 2; }
    
    /**
     * Writes each entry's four fields in column order. For entries (h1, 80, u1, n1) and (h2, 81,
     * u2, n2) the result is "h1 80 u1 n1 h2 81 u2 n2". The buffer starts at 80 characters per
     * entry.
     */
    public String getCellValuesAsString()
    {
        StringBuffer sb = new StringBuffer(this.entries.size() * 80);
        
        for (ListIterator iter = this.entries.listIterator(); iter.hasNext(); )
        {
            Entry entry = (Entry) iter.next();
            
            sb.append(entry.getServerHostname());
            sb.append(PROPERTY_VALUE_DELIMITER);
            sb.append(entry.getServerPort());
            sb.append(PROPERTY_VALUE_DELIMITER);
            sb.append(entry.getScriptURL());
            sb.append(PROPERTY_VALUE_DELIMITER);
            sb.append(entry.getTargetNode());
            
            // No delimiter follows the last entry, so the string has no trailing space.
            if (iter.hasNext())
            {
                sb.append(PROPERTY_VALUE_DELIMITER);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Parsed entries are appended to those already in the list rather than replacing them.
     */
    public void setCellValuesFromString(String cellValues)
    {
        StringTokenizer st = new StringTokenizer(cellValues, PROPERTY_VALUE_DELIMITER);
        
        while (st.hasMoreTokens())
        {
            // Each pass consumes exactly four tokens. If the token count is not a multiple of
            // four, nextToken throws NoSuchElementException, which is not caught here.
            String serverHostname = st.nextToken();
            String sServerPort    = st.nextToken();
            String scriptURL      = st.nextToken();
            String targetNode     = st.nextToken();
            
            // A port that fails to parse is logged and kept as -1, so the bookmark is still
            // loaded.
            int iServerPort = -1;
            
            try
            {
                iServerPort = Integer.parseInt(sServerPort);
            }
            catch (NumberFormatException e)
            {
                LOG.error("setCellValuesFromString", e);
            }
            
            this.entries.add(new Entry(serverHostname, new Integer(iServerPort), scriptURL, targetNode));
        }
        
        this.fireTableDataChanged();
    }
    
    static final Category LOG = Category.getInstance(BookmarksTableModel.class.getName());
    
}
