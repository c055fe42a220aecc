package quick.dbtable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * A Swing control that shows the rows of a database query in a JTable and writes the user's
 * edits back with the SQL the program registers.
 *
 * Rows in arguments are rows as the table shows them. Columns in arguments are data columns,
 * counted from 0 in the order they were created.
 */
public class DBTable extends JPanel {
  //read by DBTableModel.
  String jdbcUrl, dbDriver, user, password;
  String selectSql, rowCountSql, userRowCountSql;
  boolean debug = false;
  boolean useOldColumnProperties = false;
  boolean retainConnection = false;
  boolean autoCommit = true;
  boolean postponeDBInsert = false;
  boolean cellValueChangeInProgress = false;
  QuickVector errorListenerVector;
  TableCellRenderer header;
  DefaultCellModel defaultCellModel = new DefaultCellModel();

  DBTableColumnModel columnModel;
  DBTableModel tableModel;
  TableSorter tableSorter;
  private JTable table;
  private static ResourceBundle messages = ResourceBundle.getBundle("quick.dbtable.messages");

  //true while a message dialog is showing; the selection then doesn't flush the row.
  private boolean messageShowing = false;
  private boolean currentlyInsertingEmptyRecord = false;
  private int databaseUpdateMode = 0;

  public DBTable() {
    super(new BorderLayout());
    columnModel = new DBTableColumnModel();
    tableModel = new DBTableModel(columnModel, this);
    tableSorter = new TableSorter(tableModel);
    tableModel.setTableSorter(tableSorter);
    //with a column model given, JTable creates no columns from the model.
    table = new JTable(tableSorter, columnModel);
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        //the row that the selection leaves is written to the database.
        if (!messageShowing && !e.getValueIsAdjusting())
          tableModel.rowSelectionChanged();
      }
    });
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  public JTable getTable() {
    return table;
  }

  /**
   * A connection passed in is used as it is and never closed by the table.
   */
  public void setConnection(Connection connection) {
    tableModel.setConnection(connection);
  }

  public Connection getConnection() {
    return tableModel.getConnection();
  }

  /**
   * The settings from which the next refresh() opens the connection, if none is set.
   */
  public void setDatabase(String dbDriver, String jdbcUrl, String user, String password) {
    this.dbDriver = dbDriver;
    this.jdbcUrl = jdbcUrl;
    this.user = user;
    this.password = password;
  }

  /**
   * Shows this query's rows from the next refresh(), with columns built from it.
   */
  public void setSelectSql(String selectSql) {
    tableModel.setGridType(DBTableModel.DATABASE_GRID);
    this.selectSql = selectSql;
    columnModel.setDefaultColumns();
    tableModel.createRowCountSql();
  }

  /**
   * The query that counts the select SQL's rows, in place of the one made from the select SQL.
   */
  public void setRowCountSql(String rowCountSql) {
    userRowCountSql = rowCountSql;
  }

  public void setMaximumRow(int row) {
    tableModel.setMaximumRow(row);
  }

  public int getMaximumRow() {
    return tableModel.getMaximumRow();
  }

  /**
   * Runs the select SQL: the row count first, then the first page of rows. Later rows are fetched
   * as the table shows them.
   */
  public void refresh() throws SQLException {
    tableModel.refresh();
  }

  /**
   * Keeps the columns, with the properties set on them, when a result set is shown again.
   */
  public void useOldColumnProperties(boolean val) {
    useOldColumnProperties = val;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setHeaderRenderer(TableCellRenderer header) {
    this.header = header;
  }

  public void addErrorListener(DBTableErrorListener listener) {
    if (errorListenerVector == null)
      errorListenerVector = new QuickVector();
    errorListenerVector.addElement(listener);
  }

  void setMessageStart() {
    messageShowing = true;
  }

  void setMessageEnd() {
    messageShowing = false;
  }

  Frame getParentFrame() {
    return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
  }

  String getString(String key) {
    return messages.getString(key);
  }

  /**
   * The name of a java.sql.Types code.
   */
  String getTypeName(int sqlType) {
    try {
      return JDBCType.valueOf(sqlType).getName();
    }
    catch (IllegalArgumentException e) {
      return "type " + sqlType;
    }
  }

  /**
   * Where the data column stands in the table's current column order, from 0.
   */
  int getOriginalColumnIndex(int column) {
    return table.convertColumnIndexToView(column + 1);
  }

  int getDatabaseUpdateMode() {
    return databaseUpdateMode;
  }

  boolean isCurrentlyInsertingEmptyRecord() {
    return currentlyInsertingEmptyRecord;
  }
}
