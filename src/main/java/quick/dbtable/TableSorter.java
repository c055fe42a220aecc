/*
 * Stands between DBTableModel and the JTable. indexes maps view rows to model rows,
 * reallocateAllIndexes resets it to model order, and deleteRow keeps it in step after a model row
 * is removed. Model events are re-fired with this model as source, so the JTable, which listens
 * only here, sees them.
 */
package quick.dbtable;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * The model the JTable sees. It wraps DBTableModel, keeps the order in which the model rows are
 * shown, and passes the model's events on. Only rows are reordered; columns keep their model index.
 */
class TableSorter extends AbstractTableModel implements TableModelListener {
  private DBTableModel model;

  //indexes[viewRow] is the model row shown there. Rows past its end are shown in model order.
  private int[] indexes = new int[0];

  TableSorter(DBTableModel model) {
    this.model = model;
    model.addTableModelListener(this);
  }

  void reallocateAllIndexes() {
    // Resets to model order at the model's current row count; call it after rows are added, as
    // DBTable.insertEmptyRecord does.
    indexes = new int[model.getRowCount()];
    for (int i = 0; i < indexes.length; i++)
      indexes[i] = i;
  }

  int getRowFromViewToFinalModel(int viewRow) {
    if ( (viewRow >= 0) && (viewRow < indexes.length))
      return indexes[viewRow];
    // Outside the array the row maps to itself: with 5 entries, view row 7 gives model row 7.
    return viewRow;
  }

  int convertRowFromFinalModelToView(int modelRow) {
    for (int i = 0; i < indexes.length; i++) {
      if (indexes[i] == modelRow)
        return i;
    }
    // A linear search; a model row not found in the array is returned as the view row.
    return modelRow;
  }

  /**
   * Columns are never reordered here, so the index passes through unchanged.
   */
  int convertColumnFromFinalModelToView(int col) {
    return col;
  }

  /**
   * Drops the view row from the index after its model row was removed, so the model rows after it
   * move up one, and tells the table.
   */
  void deleteRow(int viewRow) {
    if ( (viewRow >= 0) && (viewRow < indexes.length)) {
      int modelRow = indexes[viewRow];
      // Model rows above the removed one move down one. For indexes {1, 2, 0}, deleting view row 0
      // (model row 1) gives {1, 0}.
      int[] newIndexes = new int[indexes.length - 1];
      for (int i = 0, j = 0; i < indexes.length; i++) {
        if (i != viewRow)
          newIndexes[j++] = (indexes[i] > modelRow) ? indexes[i] - 1 : indexes[i];
      }
      indexes = newIndexes;
    }
    fireTableRowsDeleted(viewRow, viewRow);
  }

  public int getRowCount() {
    return model.getRowCount();
  }

  public int getColumnCount() {
    return model.getColumnCount();
  }

  public Class getColumnClass(int col) {
    return model.getColumnClass(col);
  }

  public Object getValueAt(int row, int col) {
    return model.getValueAt(getRowFromViewToFinalModel(row), col);
  }

  public void setValueAt(Object value, int row, int col) {
    model.setValueAt(value, getRowFromViewToFinalModel(row), col);
  }

  public boolean isCellEditable(int row, int col) {
    return model.isCellEditable(getRowFromViewToFinalModel(row), col);
  }

  public void tableChanged(TableModelEvent e) {
    // Row numbers and type are passed on unchanged; only the source becomes this model.
    fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
  }
}
