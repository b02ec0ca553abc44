// Stand-in for the pfdk UI library's grid bag helper, which no registry serves: it lays the
// container out one row at a time, each item after the last one of its row.
package com.syrerio.pfdk.uil.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class UilGridBagHelper {

    private final Container container;
    private int row = -1;
    private int column;

    public UilGridBagHelper(Container container) {
        this.container = container;
        container.setLayout(new GridBagLayout());
    }

    public void nextRow() {
        row++;
        column = 0;
    }

    public void addItem(Component component) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column++;
        c.gridy = Math.max(row, 0);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        container.add(component, c);
    }
}
