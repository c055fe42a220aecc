/*
 * Builds the ITEM table in an in-memory H2 database and shows it in a Swing window for browsing
 * and editing; the tests reuse createItems for their data. main fills 60 rows, then runs show on
 * the event dispatch thread. show registers select, update, insert and delete SQL on a DBTable
 * before refresh and adds buttons that insert a record at the selection or delete the selected
 * rows.
 */
package quick.dbtable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A window with a DBTable on an H2 in-memory table: browse, edit, add and delete rows.
 */
public class Example {

  /**
   * Creates the table ITEM (ID, NAME, ADDED, PRICE) and fills it with rows 1..rows.
   */
  public static void createItems(Connection connection, int rows) throws SQLException {
    Statement st = connection.createStatement();
    st.execute("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, added DATE, price DECIMAL(10,2))");
    st.close();
    // Row i gets id i, name "item" plus i, an ADDED date i days after a fixed day and price i.50,
    // e.g. row 3 is 3, "item3", 3.50.
    PreparedStatement ps = connection.prepareStatement("INSERT INTO item VALUES (?, ?, ?, ?)");
    for (int i = 1; i <= rows; i++) {
      ps.setInt(1, i);
      ps.setString(2, "item" + i);
      ps.setDate(3, java.sql.Date.valueOf(java.time.LocalDate.of(2026, 1, 1).plusDays(i)));
      ps.setBigDecimal(4, new java.math.BigDecimal(i + ".50"));
      ps.executeUpdate();
    }
    ps.close();
  }

  public static void main(String[] args) throws Exception {
    Connection connection = DriverManager.getConnection("jdbc:h2:mem:example", "sa", "");
    createItems(connection, 60);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        try {
          show(connection);
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private static void show(Connection connection) throws SQLException {
    final DBTable dbTable = new DBTable();
    dbTable.setConnection(connection);
    dbTable.setSelectSql("SELECT id, name, added, price FROM item ORDER BY id");
    // The final 1 binds the WHERE clause to the ID as loaded, so editing the key still updates the
    // row it came from.
    dbTable.addUpdateSql("UPDATE item SET id=?, name=?, added=?, price=? WHERE id=?", "1,2,3,4,1", null);
    dbTable.addInsertSql("INSERT INTO item VALUES (?, ?, ?, ?)", "1,2,3,4");
    dbTable.addDeleteSql("DELETE FROM item WHERE id=?", "1");
    dbTable.refresh();

    JButton newRecord = new JButton("New record");
    newRecord.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // getSelectedRow gives -1 with nothing selected, which appends the record at the end.
        dbTable.insertEmptyRecord(dbTable.getTable().getSelectedRow());
      }
    });
    JButton delete = new JButton("Delete");
    delete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          dbTable.deleteRows(dbTable.getTable().getSelectedRows());
        }
        catch (Exception ex) {
          // A failing delete is shown in a dialog instead of escaping the button's listener.
          JOptionPane.showMessageDialog(dbTable, ex.getMessage());
        }
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(newRecord);
    buttons.add(delete);

    JFrame frame = new JFrame("DBTable example");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(dbTable, BorderLayout.CENTER);
    frame.getContentPane().add(buttons, BorderLayout.SOUTH);
    frame.setSize(600, 400);
    frame.setVisible(true);
  }
}
