/*
 * Runs DBTable against an in-memory H2 database: paging of a query, including a row cap, and
 * reporting of a missing JDBC driver through an error listener instead of a dialog.
 */
package quick.dbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class DatabaseGridTest {

  @Test
  public void showsQueryRowsPageByPage() throws Exception {
    // This connection holds the named in-memory database open, since H2 drops it when its last
    // connection closes; the table opens its own connection from the setDatabase settings.
    Connection connection = DriverManager.getConnection("jdbc:h2:mem:grid", "sa", "");
    Example.createItems(connection, 50);
    DBTable dbTable = new DBTable();
    dbTable.setDatabase("org.h2.Driver", "jdbc:h2:mem:grid", "sa", "");
    dbTable.setSelectSql("SELECT id, name FROM item ORDER BY id");
    dbTable.refresh();

    // the count comes from the count SQL; only the first page of 40 rows is read.
    assertEquals(50, dbTable.getTable().getRowCount());
    assertEquals(40, dbTable.tableModel.getAvailableRowCount());
    assertEquals("NAME", dbTable.getTable().getColumnModel().getColumn(1).getHeaderValue());
    // Row 45 lies past the first page, so reading it makes the model fetch further rows.
    assertEquals("item46", dbTable.getTable().getValueAt(45, 1));

    // A cap below the 50 rows; the row count then stops at the cap.
    dbTable.setMaximumRow(30);
    dbTable.refresh();
    assertEquals(30, dbTable.getTable().getRowCount());
    // each cell of the last capped row is read once, as the table paints it; a page must not stop short of the cap.
    assertEquals("30 | item30", dbTable.getTable().getValueAt(29, 0) + " | " + dbTable.getTable().getValueAt(29, 1));
    connection.close();
  }

  @Test
  public void missingDriverReachesErrorListener() {
    DBTable dbTable = new DBTable();
    final int[] code = new int[1];
    dbTable.addErrorListener(new DBTableErrorListener() {
      public boolean errorOccured(int errorCode, String message, Exception e) {
        code[0] = errorCode;
        // Returning true marks the error handled, so no dialog is shown, which a test could not
        // dismiss.
        return true;
      }
    });
    dbTable.setDatabase("no.such.Driver", "jdbc:nosuch:db", "sa", "");
    dbTable.setSelectSql("SELECT * FROM item");
    // The listener gets the error, and refresh still throws it to the caller.
    assertThrows(SQLException.class, () -> dbTable.refresh());
    assertEquals(2, code[0]);
  }
}
