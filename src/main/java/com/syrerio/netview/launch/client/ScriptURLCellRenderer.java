/*
 * Renders table cells as the default label, except that when shortnames are switched on it shows
 * only the text after the last '/'. The flag is changed through setUseShortnames and takes effect
 * the next time the cells are painted.
 */
package com.syrerio.netview.launch.client;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ScriptURLCellRenderer extends DefaultTableCellRenderer {

    private boolean doUseShortnames;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int col) {
        JLabel label =
                     (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                                                  row, col);

        // For example, "/scripts/net/run.js" becomes "run.js". Text without a '/' is shown
        // unchanged, and text ending in '/' becomes empty.
        if (doUseShortnames) {
            String path = label.getText();
            int pos = path.lastIndexOf('/');

            if (-1 != pos) {
                String file = path.substring(pos + 1);
                label.setText(file);
            }
        }

        return label;
    }

    /**
     * <p>setUseShortnames.</p>
     *
     * @param doUseShortnames a boolean.
     */
    public void setUseShortnames(boolean doUseShortnames) {
        this.doUseShortnames = doUseShortnames;
    }

}
