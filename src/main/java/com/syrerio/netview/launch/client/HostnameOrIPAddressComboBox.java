/*
 * Editable combo box for typing a host name or IP address that controls a default button. Typing
 * non-blank text enables the button, Enter clicks it, and promoteCurrentTextIntoAnItem moves the
 * typed text to the top of the list. While that move runs, doIgnoreActionCallbacks() returns true,
 * so action listeners can tell apart the events it fires.
 */
package com.syrerio.netview.launch.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.apache.log4j.Category;

class HostnameOrIPAddressComboBox extends JComboBox
{
    protected boolean doIgnoreActionCallbacks;
    JButton defaultButton;
    
    HostnameOrIPAddressComboBox(JButton defaultButton)
    {
        super();
        
        setEditable(true);
        
        this.defaultButton = defaultButton;
        
        // Track changes to the editable field and enable the default
        // button if the user has entered something.

        getEditor().getEditorComponent().addKeyListener(
            new KeyAdapter()
            {
                public void keyReleased(KeyEvent e)
                {
                    // This runs on every key release, so the button state follows the text after
                    // each keystroke, deletions included.
                    String currentText = (String) getEditor().getItem();

                    HostnameOrIPAddressComboBox.this.defaultButton.setEnabled(currentText.trim().length() > 0);

                    if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    {
                        HostnameOrIPAddressComboBox.this.defaultButton.doClick();
                    }
                }
            }
        );
    }
    
    public boolean doIgnoreActionCallbacks() { return this.doIgnoreActionCallbacks; }
    
    public void promoteCurrentTextIntoAnItem()
    {
        this.doIgnoreActionCallbacks = true;
        
        String currentText = (String) getEditor().getItem();
        
        // Removing the text first stops it from appearing twice when it is already an item, and it
        // is then inserted and selected at the top.
        this.removeItem(currentText);
        this.insertItemAt(currentText, 0);
        this.setSelectedIndex(0);
        
        this.doIgnoreActionCallbacks = false;
    }
    
    /**
     * The logger category is MyEditableComboBox's, not this class's.
     */
    static final Category LOG = Category.getInstance(MyEditableComboBox.class.getName());
}
