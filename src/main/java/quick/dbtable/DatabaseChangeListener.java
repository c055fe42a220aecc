/*
 * Hooks around each row write. DBTable registers them, and with postponeDBInsert a refused insert
 * stays pending instead of being dropped.
 */
package quick.dbtable;

/**
 * Told around each database write of a row. row is the view row. A before method that returns
 * false cancels that write.
 */
public interface DatabaseChangeListener {
  public boolean beforeUpdate(int row);

  public void afterUpdate(int row);

  public boolean beforeInsert(int row);

  public void afterInsert(int row);

  public boolean beforeDelete(int row);

  public void afterDelete(int row);
}
