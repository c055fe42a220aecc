/*
 * Builds one Swing panel around a JTable over three layers. DBTableColumnModel holds the columns,
 * DBTableModel holds the rows and talks to the database, and TableSorter sits between DBTableModel
 * and the JTable, mapping view rows to model rows. The refresh overloads feed each kind of source
 * into the model under a grid type. Most other public methods forward to the model after turning
 * view rows into model rows, and data columns into model columns by adding one for the row header.
 * Edits reach the database when row selection leaves an edited row, or at once in update mode 1,
 * so calls that insert, delete or remove data first flush that row through writePendingRow.
 */
package quick.dbtable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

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
  /**
   * Stays null until the first addErrorListener, so code reading it has to allow for no listeners.
   */
  QuickVector errorListenerVector;
  /**
   * Read when columns are created, by DBTableColumnModel and Proxy; columns made before
   * setHeaderRenderer keep their renderer.
   */
  TableCellRenderer header;
  /**
   * Keyed by model row, because setCellEditable converts the view row first, so an override stays
   * with its record when the view order changes.
   */
  DefaultCellModel defaultCellModel = new DefaultCellModel();

  DBTableColumnModel columnModel;
  DBTableModel tableModel;
  TableSorter tableSorter;
  private JTable table;
  /**
   * Loaded once, when the class initializes. A missing bundle makes getBundle throw
   * MissingResourceException, so the class then fails to initialize.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle("quick.dbtable.messages");

  //true while a message dialog is showing; the selection then doesn't flush the row.
  private boolean messageShowing = false;
  /**
   * Set only for the span of insertEmptyRecord's insert and selection, and read through
   * isCurrentlyInsertingEmptyRecord; the finally there resets it even when the insert throws.
   */
  private boolean currentlyInsertingEmptyRecord = false;
  /**
   * No range check: any value is stored and returned as it is by getDatabaseUpdateMode.
   */
  private int databaseUpdateMode = 0;

  public DBTable() {
    super(new BorderLayout());
    // The column model comes first because DBTableModel takes it, and the sorter wraps the model.
    // setTableSorter then hands the sorter back to the model. The JTable gets the sorter rather
    // than DBTableModel, so every view row index passes through the sorter's mapping.
    columnModel = new DBTableColumnModel();
    tableModel = new DBTableModel(columnModel, this);
    tableSorter = new TableSorter(tableModel);
    tableModel.setTableSorter(tableSorter);
    //with a column model given, JTable creates no columns from the model.
    table = new JTable(tableSorter, columnModel);
    // Row selection and column selection are separate models in Swing, so two listeners are
    // needed; this one covers moving between rows.
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        //the row that the selection leaves is written to the database.
        if (!messageShowing && !e.getValueIsAdjusting()) {
          // Reached only once the selection has settled: getValueIsAdjusting is true during a
          // mouse drag, so the row is written once rather than for every row passed.
          tableModel.errorCell = null;
          tableModel.rowSelectionChanged();
        }
      }
    });
    //a refused empty cell is reported once, until the user moves to another row or column.
    columnModel.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (!messageShowing)
          tableModel.errorCell = null;
      }
    });
    // JTable draws its header only inside a JScrollPane.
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
    // Switching to DATABASE_GRID with default columns shows placeholders A to D until refresh
    // builds columns from the query. The select SQL is stored before createRowCountSql runs, since
    // the model derives the count query from it.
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
   * Shows all rows of the result set, with columns built from it.
   */
  public void refresh(ResultSet rs) throws Exception {
    refresh(DBTableModel.RESULTSET_GRID, rs, null);
  }

  /**
   * Shows a Vector of row Vectors, under columns A, B, C, ... unless columns of the same count are
   * set. A malformed input leaves the rows shown before.
   */
  public void refresh(Vector rows) throws Exception {
    refresh(DBTableModel.VECTOR_GRID, rows, null);
  }

  public void refresh(Object[][] rows) throws Exception {
    refresh(DBTableModel.ARRAY_GRID, rows, null);
  }

  /**
   * Shows lines of delimited text. Lines with another number of fields than the first are skipped.
   */
  public void refresh(InputStream in, String delimiter, boolean firstRowHasColumnNames) throws Exception {
    Properties prop = new Properties();
    prop.put("delimiter", delimiter);
    refresh(in, prop, firstRowHasColumnNames);
  }

  /**
   * Shows lines of fixed-width text; the last column takes the rest of the line.
   */
  public void refresh(InputStream in, int[] columnLengths, boolean firstRowHasColumnNames) throws Exception {
    Properties prop = new Properties();
    // Properties is a Hashtable of Objects, so the int[] fits, but getProperty would not return
    // it; it has to be read with get.
    prop.put("columnLengthArray", columnLengths);
    refresh(in, prop, firstRowHasColumnNames);
  }

  private void refresh(InputStream in, Properties prop, boolean firstRowHasColumnNames) throws Exception {
    // Added only when true, so a missing key means no header line.
    if (firstRowHasColumnNames)
      prop.put("firstRowHasColumnNames", "true");
    // InputStreamReader without a charset decodes with the platform default charset, so non-ASCII
    // text depends on the machine.
    refresh(DBTableModel.STREAM_GRID, new BufferedReader(new InputStreamReader(in)), prop);
  }

  /**
   * Shows one row per object: a column per getter, titled without get/is. With methodNames null,
   * all public no-argument get.../is... methods but getClass, in name order.
   */
  public void refreshObjects(Vector objects, String[] methodNames) throws Exception {
    Properties prop = new Properties();
    if (methodNames != null)
      prop.put("methodNames", methodNames);
    refresh(DBTableModel.CLASS_GRID, objects, prop);
  }

  //a source of another kind than the last starts from default columns, so it gets its own.
  private void refresh(int gridType, Object input, Properties prop) throws Exception {
    if (tableModel.getGridType() != gridType) {
      tableModel.setGridType(gridType);
      columnModel.setDefaultColumns();
    }
    tableModel.refresh(input, prop);
  }

  /**
   * The row's object for rows from refreshObjects(), else the row's values.
   */
  public Object getRow(int row) {
    // The view row is mapped to its model row first, because the model keeps rows in its own
    // order.
    return tableModel.getRow(tableSorter.getRowFromViewToFinalModel(row));
  }

  public void removeAllRows() {
    tableModel.removeAllRows();
  }

  /**
   * Appends a virtual column: its cells start empty and are never written to the database.
   */
  public void addColumn(Column column) {
    // Model index 0 is the row header, so with 3 data columns (model indexes 1 to 3) the new one
    // gets 4. The model gets its data slot before the column model announces the column, so the
    // JTable finds a cell when it asks.
    column.setModelIndex(columnModel.getColumnCount() + 1);
    column.virtual = true;
    tableModel.addColumn();
    columnModel.addColumn(column);
  }

  /**
   * Removes the column and its data; the columns after it move down one model index.
   */
  public void removeColumn(Column column) {
    writePendingRow();
    tableModel.removeColumnData(column);
    columnModel.removeColumn(column);
    // Renumbers the remaining columns to match the data that removeColumnData shifted; removing
    // model index 2 of 1 to 4 turns 3 and 4 into 2 and 3. The removed column is already out of the
    // model, so it isn't renumbered.
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      TableColumn c = columnModel.getColumn(i);
      if (c.getModelIndex() > column.getModelIndex())
        c.setModelIndex(c.getModelIndex() - 1);
    }
  }

  /**
   * Writes a pending edit, then closes the statements, and the connection if the table opened it.
   */
  public void close() throws SQLException {
    tableModel.close();
  }

  /**
   * Closes the table's statements and connection when it leaves the database for another source.
   */
  public void setRetainConnection(boolean retainConnection) {
    this.retainConnection = retainConnection;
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

  /**
   * Sets a cell as if the user typed the value: the column's DataMap, the cell listeners and the
   * nullable rule apply, and the row is written as the database update mode says.
   */
  public void updateTable(int row, int column, Object value) {
    // Both coordinates are converted: the view row through the sorter, and the data column by one
    // for the row header, so updateTable(0, 0, v) writes model column 1.
    int modelRow = tableSorter.getRowFromViewToFinalModel(row);
    tableModel.updateTable(modelRow, column + 1, value);
    // Fired on DBTableModel; TableSorter.tableChanged passes it on to the JTable.
    tableModel.fireTableCellUpdated(modelRow, column + 1);
  }

  public Column getColumn(int column) {
    // Looked up by model index, so it finds the column after the user drags it elsewhere, and
    // gives null once the column is removed.
    return columnModel.getColumnAsCreated(column);
  }

  public void addTableCellListener(DBTableCellListener listener) {
    tableModel.addTableCellListener(listener);
  }

  public void removeTableCellListener(DBTableCellListener listener) {
    tableModel.removeTableCellListener(listener);
  }

  /**
   * Overrides, for this cell, the table's editable setting and the column's read-only flag.
   */
  public void setCellEditable(int row, int column, boolean editable) {
    defaultCellModel.setCellEditable(tableSorter.getRowFromViewToFinalModel(row), column, editable);
  }

  public void setEditable(boolean editable) {
    tableModel.editable = editable;
  }

  /**
   * columnPointer lists the 1-based table columns behind the '?'s, e.g. "2,3,1". primaryColumns
   * are the data columns of the WHERE clause, whose values are taken as they were before the edit;
   * null takes the columns behind the '?'s after WHERE.
   */
  public void addUpdateSql(String sql, String columnPointer, int[] primaryColumns) {
    tableModel.addUpdateSql(sql, columnPointer, primaryColumns);
  }

  public void addUpdateSql(PreparedStatement statement, String columnPointer, int[] primaryColumns) {
    tableModel.addUpdateSql(statement, columnPointer, primaryColumns);
  }

  public void clearAllUpdateSql() {
    tableModel.clearAllUpdateSql();
  }

  public void addInsertSql(String sql, String columnPointer) {
    tableModel.addInsertSql(sql, columnPointer);
  }

  public void addInsertSql(PreparedStatement statement, String columnPointer) {
    tableModel.addInsertSql(statement, columnPointer);
  }

  public void clearAllInsertSql() {
    tableModel.clearAllInsertSql();
  }

  public void addDeleteSql(String sql, String columnPointer) {
    tableModel.addDeleteSql(sql, columnPointer);
  }

  public void addDeleteSql(PreparedStatement statement, String columnPointer) {
    tableModel.addDeleteSql(statement, columnPointer);
  }

  public void clearAllDeleteSql() {
    tableModel.clearAllDeleteSql();
  }

  /**
   * 0 (the default): an edited row is written when the selection leaves it. 1: at once.
   */
  public void setDatabaseUpdateMode(int mode) {
    databaseUpdateMode = mode;
  }

  public void addDatabaseChangeListener(DatabaseChangeListener listener) {
    tableModel.addDatabaseChangeListener(listener);
  }

  public void removeDatabaseChangeListener(DatabaseChangeListener listener) {
    tableModel.removeDatabaseChangeListener(listener);
  }

  /**
   * true (the default): the table commits or rolls back each write itself.
   */
  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  /**
   * Keeps a record whose insert a DatabaseChangeListener refused pending, to be offered again.
   */
  public void setPostponeDBInsert(boolean postponeDBInsert) {
    this.postponeDBInsert = postponeDBInsert;
  }

  /**
   * Inserts a record of empty values before the row, or after the last row when row is -1 or past
   * the end, and selects it. It is written with the insert SQL when the selection leaves it.
   */
  public void insertEmptyRecord(int row) {
    writePendingRow();
    // Holds "" for each column the model reports; DBTypeMap binds "" as null.
    QuickVector record = new QuickVector();
    for (int i = 0; i < tableModel.getColumnCount(); i++)
      record.addElement("");
    currentlyInsertingEmptyRecord = true;
    try {
      // insertTable returns the model row it actually used, which the row argument alone doesn't
      // give for -1 or a row past the end.
      int modelRow = tableModel.insertTable(record, row);
      // Resetting the sorter to model order drops any earlier view order and makes the index array
      // one longer, so afterwards viewRow equals modelRow.
      tableSorter.reallocateAllIndexes();
      int viewRow = tableSorter.convertRowFromFinalModelToView(modelRow);
      tableSorter.fireTableRowsInserted(viewRow, viewRow);
      // Selecting the new row means the next selection change leaves it, and that writes it with
      // the insert SQL.
      table.setRowSelectionInterval(viewRow, viewRow);
    }
    finally {
      currentlyInsertingEmptyRecord = false;
    }
  }

  /**
   * Deletes the rows (in ascending order): with delete SQL from the database and the table,
   * without from the table only.
   */
  public void deleteRows(int[] rows) throws Exception {
    writePendingRow();
    tableModel.delete(rows);
  }

  //inserting or deleting rows or columns moves the data under the row being edited, so that one is
  //written first.
  private void writePendingRow() {
    // JTable.editingStopped stores the editor's value into the model through setValueAt and
    // removes the editor; otherwise a half-typed value would be lost, or land on another row after
    // the data moves.
    if (table.isEditing())
      table.editingStopped(new ChangeEvent(table));
    // Writes the edited row now, as leaving the row would.
    tableModel.rowSelectionChanged();
  }

  void setMessageStart() {
    messageShowing = true;
  }

  void setMessageEnd() {
    messageShowing = false;
  }

  Frame getParentFrame() {
    // null when the panel isn't inside a Frame, for example before it is added to a window.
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
      // JDBCType.valueOf throws IllegalArgumentException for codes it doesn't know, so a
      // vendor-specific code gives "type " followed by the number, while Types.VARCHAR gives
      // "VARCHAR".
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
    // convertColumnIndexToView returns -1 when no visible column has that model index.
    return table.convertColumnIndexToView(column + 1);
  }

  int getDatabaseUpdateMode() {
    return databaseUpdateMode;
  }

  boolean isCurrentlyInsertingEmptyRecord() {
    return currentlyInsertingEmptyRecord;
  }
}
