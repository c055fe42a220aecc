/*
 * Replaces the default reading and binding of one column's value; it is set per column with
 * Column.setResultSetMap.
 */
package quick.dbtable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a column's value from a result set and binds it to a statement, in place of
 * getObject() and setObject().
 */
public interface ResultSetMap {
  public Object getObject(ResultSet rs, int column) throws SQLException;

  public void setObject(PreparedStatement ps, int column, Object value) throws SQLException;
}
