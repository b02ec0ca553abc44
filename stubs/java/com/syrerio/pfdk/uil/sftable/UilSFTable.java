// Stand-in for the pfdk UI library's table, which no registry serves: a JTable on its model.
package com.syrerio.pfdk.uil.sftable;

import javax.swing.JTable;

public class UilSFTable extends JTable {

    public UilSFTable(UilDefaultSFTableModel model) {
        super(model);
    }
}
