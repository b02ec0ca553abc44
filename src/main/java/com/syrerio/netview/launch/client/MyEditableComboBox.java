package com.syrerio.netview.launch.client;

import com.syrerio.netview.ui.EditableComboBox;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;

import org.apache.log4j.Category;

/**
 * MyEditableComboBox
 *
 * An EditableComboBox with a flag that is set while the current text is promoted into an item,
 * so that action callbacks can tell a programmatic change from a user change and ignore it.
 */
class MyEditableComboBox extends EditableComboBox {

    LaunchPane launchPane;
    protected boolean doIgnoreActionCallbacks;

    MyEditableComboBox(LaunchPane launchPane, final JButton createConsoleButton) {
        this.launchPane = launchPane;

        KeyListener keyListener = new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                MyEditableComboBox.this.launchPane.maybeEnableOrDisableButtons();
            }
        };
        getEditor().getEditorComponent().addKeyListener(keyListener);
    }

    public boolean doIgnoreActionCallbacks() {
        return doIgnoreActionCallbacks;
    }

    public void promoteCurrentTextIntoAnItem() {
        doIgnoreActionCallbacks = true;
        String text = (String) getEditor().getItem();

        removeItem(text);
        insertItemAt(text, 0);
        setSelectedIndex(0);
        doIgnoreActionCallbacks = false;
    }

    static final Category LOG = Category.getInstance(MyEditableComboBox.class.getName());

}
