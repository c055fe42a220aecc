/*
 * Lets callers veto or rewrite each cell edit before the model stores it; DBTable registers these
 * through addTableCellListener and removeTableCellListener.
 */
package quick.dbtable;

/**
 * Told before a cell value is stored. row is the view row and column the cell's position in the
 * table's current column order, counted from 1. Returns the value to store, or null to reject it.
 * Listeners are chained: each gets the value the previous one returned.
 */
public interface DBTableCellListener {
  public Object cellValueChanged(int row, int column, Object oldValue, Object newValue);
}
