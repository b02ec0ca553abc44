// Stand-in for the pfdk UI library's button panel, which no registry serves: its buttons in one
// row, right-aligned. The orientation is taken and not used.
package com.syrerio.pfdk.uil.util;

import java.awt.FlowLayout;

import javax.swing.JPanel;

public class UilButtonPanel extends JPanel {

    public UilButtonPanel(int orientation) {
        super(new FlowLayout(FlowLayout.RIGHT));
    }
}
