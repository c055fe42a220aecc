/*
 * Sparse store of per-cell editability overrides, filled by DBTable.setCellEditable; cells never
 * set report -1.
 */
package quick.dbtable;

import java.util.Hashtable;

/**
 * Per-cell editable settings, by model row and data column.
 */
class DefaultCellModel {
  private Hashtable cells = new Hashtable();

  void setCellEditable(int row, int col, boolean editable) {
    // The key is "row,col", for example "3,2"; the comma keeps row 31, column 2 apart from row 3,
    // column 12.
    cells.put(row + "," + col, new Integer(editable ? 1 : 0));
  }

  /**
   * 1 editable, 0 not editable, -1 not set.
   */
  int getCellEditable(int row, int col) {
    Integer val = (Integer) cells.get(row + "," + col);
    return (val == null) ? -1 : val.intValue();
  }
}
