// Stand-in for the sortable/filterable table model of the pfdk UI library, which no registry
// serves. It neither sorts nor filters: rows, columns and change events of the wrapped model pass
// through, so a shown row is the wrapped model's row.
package com.syrerio.pfdk.uil.sftable;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class UilDefaultSFTableModel extends AbstractTableModel implements TableModelListener {

    private final TableModel model;

    public UilDefaultSFTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(this);
    }

    public int getOriginalRowIndex(int row) {
        return row;
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(getOriginalRowIndex(row), column);
    }

    public void tableChanged(TableModelEvent e) {
        fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
    }
}
