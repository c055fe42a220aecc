/*
 * Fills DBTable from sources other than its own select SQL (a result set, vectors, arrays,
 * delimited and fixed-width text and plain objects) and checks the columns it builds. The row and
 * titles helpers join cell values or headers with "|", so one string checks a whole row. JUnit
 * makes a new instance per test, so each test starts with an empty DBTable and its JTable; tests
 * that open an in-memory database close their own connection.
 */
package quick.dbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.Test;

/**
 * Result sets, vectors, arrays, text and objects, virtual columns,
 * removing all rows and closing.
 */
public class SourcesTest {
  private DBTable dbTable = new DBTable();
  private JTable table = dbTable.getTable();

  private String row(int row) {
    String values = "";
    for (int col = 0; col < table.getColumnCount(); col++)
      values += (col == 0 ? "" : "|") + table.getValueAt(row, col);
    return values;
  }

  private String titles() {
    String titles = "";
    for (int col = 0; col < table.getColumnCount(); col++)
      titles += (col == 0 ? "" : "|") + table.getColumnModel().getColumn(col).getHeaderValue();
    return titles;
  }

  private static Vector vector(Object... values) {
    return new Vector(Arrays.asList(values));
  }

  @Test
  public void resultSetShowsAllRowsWithQueryTitles() throws Exception {
    Connection connection = DriverManager.getConnection("jdbc:h2:mem:resultset", "sa", "");
    Example.createItems(connection, 45);
    // The headers come from the result set's column labels, so the alias TITLE replaces NAME.
    ResultSet rs = connection.createStatement().executeQuery("SELECT id, name AS title FROM item ORDER BY id");
    dbTable.refresh(rs);
    assertEquals(45, table.getRowCount());
    assertEquals("ID|TITLE", titles());
    assertEquals("45|item45", row(44));
    connection.close();
  }

  @Test
  public void vectorsAndArraysShowUnderDefaultColumns() throws Exception {
    // Without column names the headers are letters by position: A, B, C.
    dbTable.refresh(vector(vector(1, "a", "x"), vector(2, "b", "y")));
    assertEquals(2, table.getRowCount());
    assertEquals("A|B|C", titles());
    assertEquals("2|b|y", row(1));

    // a row that is not a Vector leaves the rows shown before.
    dbTable.refresh(vector(vector(3, "c", "z"), "not a row"));
    assertEquals("2|b|y", row(1));

    dbTable.refresh(new Object[][] {{"p", "q"}});
    assertEquals("A|B", titles());
    assertEquals("p|q", row(0));
  }

  @Test
  public void delimitedTextWithHeaderLine() throws Exception {
    // "2,Bob" has only two of three fields and is left out, while the empty middle field of
    // "1,,Oslo" is kept as an empty value.
    String text = "ID,NAME,CITY\n1,,Oslo\n2,Bob\n3,Carl,Rome\n";
    dbTable.refresh(new ByteArrayInputStream(text.getBytes()), ",", true);
    assertEquals("ID|NAME|CITY", titles());
    assertEquals(2, table.getRowCount());
    assertEquals("1||Oslo", row(0));
    assertEquals("3|Carl|Rome", row(1));
  }

  @Test
  public void fixedWidthTextLastColumnTakesTheRest() throws Exception {
    String text = "abcdefghijk\nabcde\n";
    // Widths 3 and 2 give "abc" and "de", and the last column takes the rest, "fghijk", despite
    // its width of 4; the short line "abcde" leaves it empty.
    dbTable.refresh(new ByteArrayInputStream(text.getBytes()), new int[] {3, 2, 4}, false);
    assertEquals("A|B|C", titles());
    assertEquals("abc|de|fghijk", row(0));
    assertEquals("abc|de|", row(1));
  }

  public static class Person {
    private String name;
    private int age;

    Person(String name, int age) {
      this.name = name;
      this.age = age;
    }

    public String getName() {
      return name;
    }

    public int getAge() {
      return age;
    }

    public boolean isAdult() {
      return age >= 18;
    }
  }

  @Test
  public void objectsShowTheirGetters() throws Exception {
    Person ann = new Person("Ann", 34);
    Vector people = vector(new Person("Tim", 9), ann);
    // With null every getter becomes a column titled by its name less "get" or "is", and getRow
    // returns the very object shown in that row.
    dbTable.refreshObjects(people, null);
    assertEquals("Age|Name|Adult", titles());
    assertEquals("34|Ann|true", row(1));
    assertSame(ann, dbTable.getRow(1));

    DBTable named = new DBTable();
    // Named methods choose the columns and their order; Tim is 9, so isAdult shows false.
    named.refreshObjects(people, new String[] {"getName", "isAdult"});
    assertEquals("Name", named.getTable().getColumnModel().getColumn(0).getHeaderValue());
    assertEquals(false, named.getTable().getValueAt(0, 1));
  }

  @Test
  public void sourceOfAnotherKindGetsItsOwnColumns() throws Exception {
    // Switching from text to objects replaces the text's columns with the getter columns.
    dbTable.refresh(new ByteArrayInputStream("X\nx\n".getBytes()), ",", true);
    dbTable.refreshObjects(vector(new Person("Ann", 34)), new String[] {"getName"});
    assertEquals("Name", titles());
    assertEquals("Ann", row(0));
  }

  @Test
  public void virtualColumnPadsRowsFetchedLaterToo() throws Exception {
    Connection connection = DriverManager.getConnection("jdbc:h2:mem:virtual", "sa", "");
    Example.createItems(connection, 50);
    dbTable.setConnection(connection);
    dbTable.setSelectSql("SELECT id, name FROM item ORDER BY id");
    dbTable.refresh();
    // The new column is virtual and every row, including ones loaded after it was added, gets an
    // empty string; a null would print as "null".
    dbTable.addColumn(new Column(0, "NOTE"));
    assertEquals("ID|NAME|NOTE", titles());
    assertEquals("1|item1|", row(0));
    assertEquals("46|item46|", row(45));
    assertTrue(dbTable.getColumn(2).isVirtual());
    connection.close();
  }

  @Test
  public void removedColumnTakesItsDataAlong() throws Exception {
    dbTable.refresh(vector(vector(1, "a", "x"), vector(2, "b", "y")));
    // Removing column B also drops its cell values, so the former column C moves to index 1.
    dbTable.removeColumn(dbTable.getColumn(1));
    assertEquals("A|C", titles());
    assertEquals("2|y", row(1));
    assertEquals("C", dbTable.getColumn(1).getHeaderValue());
  }

  @Test
  public void removeAllRowsLeavesNone() throws Exception {
    dbTable.refresh(vector(vector(1, "a"), vector(2, "b")));
    dbTable.removeAllRows();
    assertEquals(0, table.getRowCount());
  }

  @Test
  public void closeWritesPendingEditAndClosesOnlyOwnConnection() throws Exception {
    Connection connection = DriverManager.getConnection("jdbc:h2:mem:close", "sa", "");
    Example.createItems(connection, 3);
    // DBTable opens its own connection to the same in-memory database, which stays in place while
    // the test's connection is open; close writes the pending edit before closing that connection.
    dbTable.setDatabase("org.h2.Driver", "jdbc:h2:mem:close", "sa", "");
    dbTable.setSelectSql("SELECT id, name FROM item ORDER BY id");
    dbTable.addUpdateSql("UPDATE item SET name=? WHERE id=?", "2,1", null);
    dbTable.refresh();
    dbTable.updateTable(0, 1, "closing");
    dbTable.close();
    assertTrue(dbTable.getConnection().isClosed());
    ResultSet rs = connection.createStatement().executeQuery("SELECT name FROM item WHERE id=1");
    rs.next();
    assertEquals("closing", rs.getString(1));

    DBTable handedIn = new DBTable();
    handedIn.setConnection(connection);
    handedIn.setSelectSql("SELECT id FROM item");
    handedIn.refresh();
    // A connection handed in through setConnection is left open by close.
    handedIn.close();
    assertFalse(connection.isClosed());
    connection.close();
  }
}
