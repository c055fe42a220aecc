/*
 * Exercises DBTable's editing path against a new in-memory H2 database per test. table(rows)
 * builds and fills ITEM, wires a DBTable to it, records every reported error code in errors and
 * loads the rows. Tests then edit cells with updateTable and read the database back through query
 * to see when, or whether, an edit was written. Every test must call table first, since it sets
 * connection and dbTable, and closeDatabase closes that connection after each test.
 */
package quick.dbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Test;

/**
 * Editing cells, saving edits, adding records and deleting rows, on the H2 table
 * ITEM (ID, NAME NOT NULL, ADDED, PRICE) of Example.createItems().
 */
public class EditTest {
  /**
   * Gives each test its own database name (edit0, edit1, ...), so createItems never meets an ITEM
   * table left by an earlier test.
   */
  private static int databases = 0;
  private Connection connection;
  private DBTable dbTable;
  /**
   * Error codes in the order they were reported; tests compare its toString, such as "[1, 1]".
   */
  private Vector errors = new Vector();

  /**
   * The connection is set and the error listener added before refresh, so any error while loading
   * is recorded too.
   */
  private JTable table(int rows) throws SQLException {
    connection = DriverManager.getConnection("jdbc:h2:mem:edit" + (databases++), "sa", "");
    Example.createItems(connection, rows);
    dbTable = new DBTable();
    dbTable.setConnection(connection);
    dbTable.addErrorListener(new DBTableErrorListener() {
      public boolean errorOccured(int errorCode, String message, Exception e) {
        errors.addElement(new Integer(errorCode));
        return true;
      }
    });
    dbTable.setSelectSql("SELECT id, name, added, price FROM item ORDER BY id");
    dbTable.refresh();
    return dbTable.getTable();
  }

  /**
   * Joins the first column of every result row with commas, e.g. ids 1, 3 and 5 give "1,3,5"; no
   * rows give "".
   */
  private String query(String sql) throws SQLException {
    ResultSet rs = connection.createStatement().executeQuery(sql);
    String result = "";
    while (rs.next())
      result += (result.isEmpty() ? "" : ",") + rs.getString(1);
    return result;
  }

  @After
  public void closeDatabase() throws SQLException {
    connection.close();
  }

  @Test
  public void updateTableChangesShownValue() throws Exception {
    // No update SQL is registered, so only the shown value changes.
    JTable table = table(3);
    dbTable.updateTable(1, 1, "renamed");
    assertEquals("renamed", table.getValueAt(1, 1));
  }

  @Test
  public void dataMapCellListenersAndNonNullableColumns() throws Exception {
    JTable table = table(3);
    // Display wraps values in angle brackets and storing strips the first and last character, so
    // "item1" shows as "<item1>", "<x>" is stored as "x" and "<>" as an empty string.
    dbTable.getColumn(1).setDataMap(new DataMap() {
      public Object convertDataToDisplay(Object data) {
        return "<" + data + ">";
      }

      public Object convertDataToStore(Object data) {
        return data.toString().substring(1, data.toString().length() - 1);
      }
    });
    assertEquals("<item1>", table.getValueAt(0, 1));
    dbTable.updateTable(0, 1, "<x>");
    assertEquals("<x>", table.getValueAt(0, 1));
    // NAME is NOT NULL: an empty value is refused with code 1.
    dbTable.updateTable(2, 1, "<>");
    assertEquals("<item3>", table.getValueAt(2, 1));
    assertEquals("[1]", errors.toString());
    // the refusal is reported once while the table stays on the cell, and again after a move.
    dbTable.updateTable(2, 1, "<>");
    assertEquals("[1]", errors.toString());
    table.setRowSelectionInterval(1, 1);
    dbTable.updateTable(1, 1, "<>");
    assertEquals("[1, 1]", errors.toString());
    // Moving only the column selection counts as a move as well.
    table.setColumnSelectionInterval(2, 2);
    dbTable.updateTable(1, 1, "<>");
    assertEquals("[1, 1, 1]", errors.toString());

    // The listener sees the displayed value: "<y>" becomes "<<Y>>" by upper-casing and wrapping it
    // again, and returning null for "<veto>" keeps the old value.
    dbTable.addTableCellListener(new DBTableCellListener() {
      public Object cellValueChanged(int row, int column, Object oldValue, Object newValue) {
        return "<veto>".equals(newValue) ? null : "<" + newValue.toString().toUpperCase() + ">";
      }
    });
    dbTable.updateTable(1, 1, "<y>");
    assertEquals("<<Y>>", table.getValueAt(1, 1));
    dbTable.updateTable(1, 1, "<veto>");
    assertEquals("<<Y>>", table.getValueAt(1, 1));

  }

  @Test
  public void cellSettingThenTableThenColumnDecideEditable() throws Exception {
    // A per-cell setting outranks both the table flag and a read-only column: cell (1,0) stays
    // editable after column 0 is made read-only, while (2,0) does not.
    JTable table = table(3);
    assertTrue(table.isCellEditable(0, 0));
    dbTable.setCellEditable(0, 0, false);
    assertFalse(table.isCellEditable(0, 0));

    dbTable.setEditable(false);
    assertFalse(table.isCellEditable(1, 0));
    dbTable.setCellEditable(1, 0, true);
    assertTrue(table.isCellEditable(1, 0));

    dbTable.setEditable(true);
    dbTable.getColumn(0).setReadOnly(true);
    assertFalse(table.isCellEditable(2, 0));
    assertTrue(table.isCellEditable(2, 1));
    assertTrue(table.isCellEditable(1, 0));
  }

  @Test
  public void editIsWrittenWhenSelectionLeavesRowOrAtOnce() throws Exception {
    JTable table = table(3);
    // The column list binds parameters to table columns counted from 1: the first ? gets NAME
    // (column 2) and the second gets ID (column 1).
    dbTable.addUpdateSql("UPDATE item SET name=? WHERE id=?", "2,1", null);
    dbTable.updateTable(0, 1, "first");
    assertEquals("item1", query("SELECT name FROM item WHERE id=1"));
    table.setRowSelectionInterval(1, 1);
    assertEquals("first", query("SELECT name FROM item WHERE id=1"));

    // With this mode the edit is written at once, without moving the selection.
    dbTable.setDatabaseUpdateMode(1);
    dbTable.updateTable(1, 1, "second");
    assertEquals("second", query("SELECT name FROM item WHERE id=2"));
  }

  @Test
  public void editedKeyColumnUpdatesTheRowItHad() throws Exception {
    JTable table = table(3);
    // Both edits go into one UPDATE when the row is left, and the WHERE parameter gets the ID as
    // loaded (1), not the edited 10, so ids become 2, 3 and 10.
    dbTable.addUpdateSql("UPDATE item SET id=?, name=? WHERE id=?", "1,2,1", null);
    dbTable.updateTable(0, 0, "10");
    dbTable.updateTable(0, 1, "ten");
    table.setRowSelectionInterval(1, 1);
    assertEquals("2,3,10", query("SELECT id FROM item ORDER BY id"));
    assertEquals("ten", query("SELECT name FROM item WHERE id=10"));
  }

  @Test
  public void refusedOrFailingUpdateLeavesDatabase() throws Exception {
    JTable table = table(3);
    dbTable.addUpdateSql("UPDATE item SET name=? WHERE id=?", "2,1", null);
    dbTable.addUpdateSql("UPDATE item SET price=? WHERE id=?", "4,1", null);
    // Refuses only writes for row 0; row 1 may still be written.
    dbTable.addDatabaseChangeListener(new Listener() {
      public boolean beforeUpdate(int row) {
        return row != 0;
      }
    });
    dbTable.updateTable(0, 1, "refused");
    table.setRowSelectionInterval(1, 1);
    assertEquals("item1", query("SELECT name FROM item WHERE id=1"));

    // the second statement fails, so the first is rolled back.
    dbTable.updateTable(1, 1, "failed");
    // "abc" cannot go into the DECIMAL price, so the second statement fails and reports code 3.
    dbTable.updateTable(1, 3, "abc");
    table.setRowSelectionInterval(2, 2);
    assertEquals("item2", query("SELECT name FROM item WHERE id=2"));
    assertEquals("[3]", errors.toString());
  }

  @Test
  public void newRecordIsInsertedWhenSelectionLeavesIt() throws Exception {
    JTable table = table(3);
    dbTable.addInsertSql("INSERT INTO item VALUES (?, ?, ?, ?)", "1,2,3,4");
    dbTable.addUpdateSql("UPDATE item SET name=? WHERE id=?", "2,1", null);
    // the row being edited is written before the record is added.
    dbTable.updateTable(0, 1, "edited");
    // With -1 the empty record is appended after the three rows, at index 3, and selected; leaving
    // row 0 writes its pending edit first.
    dbTable.insertEmptyRecord(-1);
    assertEquals("edited", query("SELECT name FROM item WHERE id=1"));
    assertEquals(3, table.getSelectedRow());
    dbTable.updateTable(3, 0, "7");
    dbTable.updateTable(3, 1, "seven");
    dbTable.updateTable(3, 2, "2026-07-07");
    // The new record is not inserted while it is still selected.
    assertEquals("", query("SELECT name FROM item WHERE id=7"));
    table.setRowSelectionInterval(0, 0);
    assertEquals("seven", query("SELECT name FROM item WHERE id=7"));
    assertEquals("2026-07-07", query("SELECT added FROM item WHERE id=7"));
  }

  @Test
  public void failedInsertStaysPendingUntilMended() throws Exception {
    JTable table = table(3);
    dbTable.addInsertSql("INSERT INTO item VALUES (?, ?, ?, ?)", "1,2,3,4");
    // Only ID is filled, so the INSERT breaks NAME NOT NULL when the selection leaves, reports
    // code 5 and keeps the row pending; once NAME is set, leaving again inserts it.
    dbTable.insertEmptyRecord(1);
    dbTable.updateTable(1, 0, "8");
    table.setRowSelectionInterval(0, 0);
    assertEquals("[5]", errors.toString());
    assertTrue(dbTable.tableModel.isInsertingRow(1));

    table.setRowSelectionInterval(1, 1);
    dbTable.updateTable(1, 1, "eight");
    table.setRowSelectionInterval(0, 0);
    assertEquals("eight", query("SELECT name FROM item WHERE id=8"));
    assertFalse(dbTable.tableModel.isInsertingRow(1));
  }

  @Test
  public void deleteRowsFromDatabaseAndTable() throws Exception {
    JTable table = table(5);
    dbTable.addDeleteSql("DELETE FROM item WHERE id=?", "1");
    // Rows 1 and 3 hold ids 2 and 4; removing them leaves 1, 3 and 5, so row 2 now shows 5.
    dbTable.deleteRows(new int[] {1, 3});
    assertEquals(3, table.getRowCount());
    assertEquals(5, table.getValueAt(2, 0));
    assertEquals("1,3,5", query("SELECT id FROM item ORDER BY id"));
  }

  @Test
  public void deleteRowsWithoutSqlOrRefusedKeepsRows() throws Exception {
    JTable table = table(5);
    // Without delete SQL the row leaves the table only and the database keeps all five.
    dbTable.deleteRows(new int[] {0});
    assertEquals(4, table.getRowCount());
    assertEquals("1,2,3,4,5", query("SELECT id FROM item ORDER BY id"));

    dbTable.addDeleteSql("DELETE FROM item WHERE id=?", "1");
    dbTable.addDatabaseChangeListener(new Listener() {
      public boolean beforeDelete(int row) {
        return !"item3".equals(dbTable.getTable().getValueAt(row, 1));
      }
    });
    // The table now holds ids 2 to 5, so rows 0, 1 and 2 are ids 2, 3 and 4; the listener refuses
    // item3, so ids 2 and 4 are deleted and two rows remain.
    dbTable.deleteRows(new int[] {0, 1, 2});
    assertEquals("1,3,5", query("SELECT id FROM item ORDER BY id"));
    assertEquals(2, table.getRowCount());
  }

  /**
   * Allows every change and does nothing afterwards; tests override just the hook they need.
   */
  private static class Listener implements DatabaseChangeListener {
    public boolean beforeUpdate(int row) {
      return true;
    }

    public void afterUpdate(int row) {
    }

    public boolean beforeInsert(int row) {
      return true;
    }

    public void afterInsert(int row) {
    }

    public boolean beforeDelete(int row) {
      return true;
    }

    public void afterDelete(int row) {
    }
  }
}
