package com.syrerio.netview.ui;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * An editable combo box whose editor always gives the text in the field, whatever the type of the
 * list items: callers read getEditor().getItem() as a String.
 */
public class EditableComboBox extends JComboBox
{
  public EditableComboBox()
  {
    setEditable(true);
    setEditor(new BasicComboBoxEditor()
    {
      public Object getItem()
      {
        return editor.getText();
      }
    });
  }
}
