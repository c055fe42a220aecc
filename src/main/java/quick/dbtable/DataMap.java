/*
 * Pluggable value conversion per column, attached with Column.setDataMap; DBTable.updateTable
 * applies it to values set from code.
 */
package quick.dbtable;

/**
 * Converts a column's values between the form stored (and written to the database) and the form
 * shown in the table.
 */
public interface DataMap {
  public Object convertDataToDisplay(Object data);

  public Object convertDataToStore(Object data);
}
