package quick.dbtable;

import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * This TableModel performs the database operations. Internally Vector of records 
 * is maintained. Also table variable information is maintained here. The table 
 * variables information is maintained using DBTableColumnModel.java.
 *
 */
class DBTableModel extends AbstractTableModel {
  public Component parent;
  private DBTable dbTable;

  //dataVector is internal vector of vector to store all the data which we are 
  //getting from the database.
  protected QuickVector dataVector = new QuickVector();

  //when new data has to be fetched from database "pageSize" records are fetched 
  //at a time.
  int pageSize = 40;

  //Total row returned by the query
  protected int totalRow = 0;

  //oldRow is used in update mechanism
  private int oldRow = 0;

  //rowUpdated - referred while updating the database.
  private boolean rowUpdated = false;
  protected boolean rowInserted = false;

  //selfConnection stores whether the connection is created by program or given by user.
  boolean selfConnection = true;

  //lastAvailableRow is updated after new data is fetched from database to keep track of the dataVector.
  //This is used inorder to prefetch data.
  int lastAvailableRow = -1;

  protected boolean designTime = false;
  QuickVector tableCellListenerVector;
  QuickVector databaseChangeListenerVector;
  /**
   * Row and column of the cell whose empty-value rejection was last reported. While it is
   * non-null, setValueAt() rejects further empty values without showing the message again.
   */
  protected int[] errorCell;
  private QuickVector updateSqlVector, updateSqlMappingVector, updatePrimaryColumnVector, updateStatement;
  private QuickVector insertSqlVector, insertSqlMappingVector, insertStatement;
  private QuickVector deleteSqlVector, deleteSqlMappingVector, deleteStatement;
  private Connection dbConnection;
  private Statement tableStatement;
  private ResultSet tableResultSet;
  private transient DBTableColumnModel dbColumnModel;
  /**
   * Set while setValueAt() itself calls rowSelectionChanged(). update() and setValueAt() check it
   * to avoid re-entering the same flush.
   */
  private boolean sucessive = false;

  //If for some reason there is an error during insert, insertFailed =true
  //so that later an attempt is again made later to insert the dbTable once again. 
  //insertFailed set to false if there are no records pending to be inserted.
  private boolean insertFailed = false;

  //this maintains the list of rows which are not inserted properly.
  //so that later attempt will be made to insert them into database.
  private Hashtable failedRow = new Hashtable();

  //to store the updateprimarycolumns so that if this is changed after the row set as clicked.
  private Hashtable primaryColumnHash = new Hashtable();

  //to store the primary column old data. This will be cleared once the update happens.
  private Hashtable primaryColumnOldDataHash = new Hashtable();

  //types of griding - database. array, vector, stream.
  //this will be set by user from dbtable.
  protected static final int DATABASE_GRID = 0;
  protected static final int VECTOR_GRID = 1;
  protected static final int ARRAY_GRID = 2;
  protected static final int RESULTSET_GRID = 3;
  protected static final int STREAM_GRID = 4;
  protected static final int CLASS_GRID = 5;
  private TableSorter tableSorter;
  boolean editable = true;
  /**
   * Upper limit on rows loaded. refresh() also caps totalRow to it.
   */
  private int maxRow = Integer.MAX_VALUE;
  /**
   * Number of virtual columns added by addColumn(). Every row read from the database is padded
   * with this many "" values.
   */
  private int addedColumnSize = 0;
  private int gridType = DATABASE_GRID;

  /**
   * Links the column model back to this model. If the column model is empty, default columns are
   * installed so the table can be shown before any data arrives.
   */
  DBTableModel(DBTableColumnModel dbColumnModel, DBTable dbTable) {
    this.dbColumnModel = dbColumnModel;
    this.dbTable = dbTable;
    this.parent = dbTable;
    dbColumnModel.set(dbTable, this);
    totalRow = 0;
    if (dbColumnModel.getColumnCount() == 0) {
      dbColumnModel.setDefaultColumns();
    }
  }

  protected void setTableSorter(TableSorter ts) {
    tableSorter = ts;
  }

  /**
   * If a preexisting connection is not passed, then this method creates the 
   * database connection.
   */
  protected void createDatabaseConnection()
      throws SQLException, ClassNotFoundException {
    // The driver class is loaded only when DriverManager has no driver registered that accepts the
    // URL.
    try {
      DriverManager.getDriver(dbTable.jdbcUrl);
    } catch (SQLException e) {
      Class.forName(dbTable.dbDriver);
    }
    dbConnection = DriverManager.getConnection(dbTable.jdbcUrl, dbTable.user, dbTable.password);
    dbColumnModel.setConnection(dbConnection);
    selfConnection = true;
  }

  /**
   * Set the preexisting connection.
   */
  protected void setConnection(Connection newConnection) {
    //If a preexisting connection is passed, then the programmer should take care 
    //of closing the connection.
    selfConnection = false;
    // A connection passed in here is never closed by close().
    dbConnection = newConnection;
    dbColumnModel.setConnection(dbConnection);
  }

  protected Connection getConnection() {
    return dbConnection;
  }

  protected void setMaximumRow(int row) {
    maxRow = row;
  }

  protected int getMaximumRow() {
    return maxRow;
  }

  protected void addColumn() {
    // Adds "" to every loaded row. addedColumnSize makes rows fetched later get the same padding.
    for (int i = 0; i < dataVector.size(); i++) {
      QuickVector v = (QuickVector)dataVector.elementAt(i);
      v.addElement("");
    }
    addedColumnSize++;
  }

  protected void removeColumnData(Column col) {
    // Column model indices start after the row header, so model index 1 is data index 0.
    int remCol = col.getModelIndex() - 1;
    for (int i = 0; i < dataVector.size(); i++) {
      QuickVector v = (QuickVector)dataVector.elementAt(i);
      v.removeElementAt(remCol);
    }
    if (col.isVirtual())
      addedColumnSize--;
  }

  protected Object getRow(int row) {
    QuickVector v = (QuickVector)dataVector.elementAt(row);
    // In CLASS_GRID each row's last element is the source object, which is returned instead of the
    // cell values.
    if (this.getGridType() == CLASS_GRID)
      return v.elementAt(v.size() - 1);
    return v;
  }
  protected void updateTable(int row, int col, Object value) {
    setValueAt(value, row, col);
  }

  /**
   * To add an update sql statement. To use prepared statement, use 
   * addUpdateSql(PreparedStatement updateStatement, String columnPointer, int[] primaryColumns)
   * updateStatement - An sql statement with '?' symbols.
   * columnPointer - columns in table, which corresponds to the '?' symbols in the updateStatement.
   * primaryColumns - columns in the table, which are required in where clause to update the value.
   * Later these primaryColumnPointers are needed since the value in these column may be changed in UI.
   */
  protected void addUpdateSql(String updateStatement, String columnPointer, int[] primaryColumns) {
    if ( (updateStatement == null) || (columnPointer == null))
      return;
    if (updateSqlVector == null) {
      updateSqlVector = new QuickVector();
      updateSqlMappingVector = new QuickVector();
      updatePrimaryColumnVector = new QuickVector();
    }
    // Column pointers are 1-based table columns, stored 0-based. Example: "2,3,1" becomes {1,2,0}.
    // A non-numeric entry throws NumberFormatException before anything is registered.
    StringTokenizer st = new StringTokenizer(columnPointer, ",");
    int[] arr = new int[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      arr[i] = Integer.parseInt(st.nextToken()) - 1;
      i++;
    }
    updateSqlVector.addElement(updateStatement);
    updateSqlMappingVector.addElement(arr);

    //if primary columns is null, then it will be entire where clause columns.
    if (primaryColumns == null)
      primaryColumns = getWhereClauseColumns(updateStatement, arr);
    updatePrimaryColumnVector.addElement(primaryColumns);
    addPrimaryColumns(primaryColumns);
    checkSqlValid(updateStatement, arr.length);
  }

  private void addPrimaryColumns(int[] primaryColumns) {
    //to store the updateprimarycolumns so that if this is changed after the row set as clicked.
    for (int i = 0; i < primaryColumns.length; i++) {
      // The keys are the data indices of primary columns. setValueAt() looks in this table before
      // saving a cell's old value.
      primaryColumnHash.put(new Integer(primaryColumns[i]), "");
    }
  }

  /**
   * To add an update sql statement with prepared statement.
   * updateStatement - An sql statement with '?' symbols.
   * columnPointer - columns in table, which corresponds to the '?' symbols in the updateStatement.
   * primaryColumns - columns in the table, which are required in where clause to update the value.
   * Later these primaryColumnPointers are needed since the value in these column may be changed in UI.
   */
  protected void addUpdateSql(PreparedStatement updateStatement, String columnPointer, int[] primaryColumns) {
    if ( (updateStatement == null) || (columnPointer == null))
      return;
    if (updateSqlVector == null) {
      updateSqlVector = new QuickVector();
      updateSqlMappingVector = new QuickVector();
      this.updateStatement = new QuickVector();
      updatePrimaryColumnVector = new QuickVector();
    }
    StringTokenizer st = new StringTokenizer(columnPointer, ",");
    int[] arr = new int[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      arr[i] = Integer.parseInt(st.nextToken()) - 1;
      i++;
    }
    updateSqlVector.addElement(updateStatement.toString());
    updateSqlMappingVector.addElement(arr);
    this.updateStatement.addElement(updateStatement);

    //if primary columns is null, no primary columns are recorded.
    if (primaryColumns != null) {
      updatePrimaryColumnVector.addElement(primaryColumns);
      addPrimaryColumns(primaryColumns);
    }
    else {
      // An empty array keeps updatePrimaryColumnVector index-aligned with updateSqlVector and the
      // mapping vector. update() reads all three by the same index.
      updatePrimaryColumnVector.addElement(new int[0]);
    }
  }

  /**
   * Every '?' in the text counts, and the count must equal the number of column pointers.
   */
  private void checkSqlValid(String sql, int length) {
    int count = 0;
    for (int i = 0; i < sql.length(); i++) {
      if (sql.charAt(i) == '?')
        count++;
    }
    if (count != length) {
      throw new RuntimeException("Number of \'?\' in the following sql doesn't match number of column pointers.\n" + sql);
    }
  }

  /**
   * The primary columns are taken to be the last pointers, one for each '?' after the first
   * "WHERE". Example: "UPDATE t SET a=?, b=? WHERE id=?" with pointers {1,2,0} gives {0}.
   */
  private int[] getWhereClauseColumns(String sql, int[] allSqlColumns) {
    int count = 0;
    int whereLoc = sql.toUpperCase().indexOf("WHERE");
    if (whereLoc == -1) {
      throw new RuntimeException("Where clause not found in sql" + sql);
    }
    for (int i = whereLoc; i < sql.length(); i++) {
      if (sql.charAt(i) == '?')
        count++;
    }
    int[] primaryColumns = new int[count];
    for (int i = 0; i < count; i++) {
      primaryColumns[i] = allSqlColumns[allSqlColumns.length - count + i];
      if (dbTable.debug) {
        System.out.println("Primary Column: " + primaryColumns[i]);
      }
    }
    return primaryColumns;
  }

  /**
   * Flushes any pending row edit while the update SQL is still registered, then closes and drops
   * the statements. The primary-column old values are cleared as well, since they only serve these
   * statements.
   */
  protected void clearAllUpdateSql() {

    //first do any update pending by focus shift
    rowSelectionChanged();
    try {
      for (int i = 0; (updateStatement != null) && (i < updateStatement.size()); i++) {
        ( (PreparedStatement)updateStatement.elementAt(i)).close();
      }
    }
    catch (Exception e) {
    }
    updateStatement = null;
    updateSqlVector = null;
    updateSqlMappingVector = null;
    updatePrimaryColumnVector = null;
    primaryColumnHash.clear();
    primaryColumnOldDataHash.clear();
  }

  /**
   * To add an insert sql statement. To use prepared statement, use 
   * addInsertSql(PreparedStatement insertStatement, String columnPointer)
   * insertStatement - An sql statement with '?' symbols.
   * columnPointer - columns in table, which corresponds to the '?' symbols in the insertStatement.
   */
  protected void addInsertSql(String insertStatement, String columnPointer) {
    if ( (insertStatement == null) || (columnPointer == null))
      return;
    if (insertSqlVector == null) {
      insertSqlVector = new QuickVector();
      insertSqlMappingVector = new QuickVector();
    }
    StringTokenizer st = new StringTokenizer(columnPointer, ",");
    int[] arr = new int[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      arr[i] = Integer.parseInt(st.nextToken()) - 1;
      i++;
    }
    insertSqlVector.addElement(insertStatement);
    insertSqlMappingVector.addElement(arr);
    checkSqlValid(insertStatement, arr.length);
  }

  /**
   * To add an insert sql statement with prepared statment. 
   * insertStatement - An sql statement with '?' symbols.
   * columnPointer - columns in table, which corresponds to the '?' symbols in the insertStatement.
   */
  protected void addInsertSql(PreparedStatement insertStatement, String columnPointer) {
    if ( (insertStatement == null) || (columnPointer == null))
      return;
    if (insertSqlVector == null) {
      insertSqlVector = new QuickVector();
      insertSqlMappingVector = new QuickVector();
      this.insertStatement = new QuickVector();
    }
    StringTokenizer st = new StringTokenizer(columnPointer, ",");
    int[] arr = new int[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      arr[i] = Integer.parseInt(st.nextToken()) - 1;
      i++;
    }
    insertSqlVector.addElement(insertStatement.toString());
    insertSqlMappingVector.addElement(arr);
    this.insertStatement.addElement(insertStatement);
  }

  protected void clearAllInsertSql() {

    //first do any update pending by focus shift
    rowSelectionChanged();
    try {
      for (int i = 0; (insertStatement != null) && (i < insertStatement.size()); i++) {
        ( (PreparedStatement)insertStatement.elementAt(i)).close();
      }
    }
    catch (Exception e) {
    }
    insertStatement = null;
    insertSqlMappingVector = null;
    insertSqlVector = null;
  }

  /**
   * To add an delete sql statement. To use prepared statement, use 
   * addDeleteSql(PreparedStatement deleteStatement, String columnPointer)
   * deleteStatement - An sql statement with '?' symbols.
   * columnPointer - columns in table, which corresponds to the '?' symbols in the deleteStatement.
   */
  protected void addDeleteSql(String deleteStatement, String columnPointer) {
    if ( (deleteStatement == null) || (columnPointer == null))
      return;
    if (deleteSqlVector == null) {
      deleteSqlVector = new QuickVector();
      deleteSqlMappingVector = new QuickVector();
    }
    StringTokenizer st = new StringTokenizer(columnPointer, ",");
    int[] arr = new int[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      arr[i] = Integer.parseInt(st.nextToken()) - 1;
      i++;
    }
    deleteSqlVector.addElement(deleteStatement);
    deleteSqlMappingVector.addElement(arr);
    checkSqlValid(deleteStatement, arr.length);
  }

  /**
   * To add an delete sql statement with prepared statement. 
   * deleteStatement - An sql statement with '?' symbols.
   * columnPointer - columns in table, which corresponds to the '?' symbols in the deleteStatement.
   */
  protected void addDeleteSql(PreparedStatement deleteStatement, String columnPointer) {
    if ( (deleteStatement == null) || (columnPointer == null))
      return;
    if (deleteSqlVector == null) {
      deleteSqlVector = new QuickVector();
      deleteSqlMappingVector = new QuickVector();
      this.deleteStatement = new QuickVector();
    }
    StringTokenizer st = new StringTokenizer(columnPointer, ",");
    int[] arr = new int[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      arr[i] = Integer.parseInt(st.nextToken()) - 1;
      i++;
    }
    deleteSqlVector.addElement(deleteStatement.toString());
    deleteSqlMappingVector.addElement(arr);
    this.deleteStatement.addElement(deleteStatement);
  }

  protected void clearAllDeleteSql() {

    //first do any update pending by focus shift
    rowSelectionChanged();
    try {
      for (int i = 0; (deleteStatement != null) && (i < deleteStatement.size()); i++) {
        ( (PreparedStatement)deleteStatement.elementAt(i)).close();
      }
    }
    catch (Exception e) {
    }
    deleteStatement = null;
    deleteSqlVector = null;
    deleteSqlMappingVector = null;
  }

  protected void addTableCellListener(DBTableCellListener tc) {
    if (tableCellListenerVector == null)
      tableCellListenerVector = new QuickVector();
    tableCellListenerVector.addElement(tc);
  }

  protected void removeTableCellListener(DBTableCellListener tc) {
    if (tableCellListenerVector == null)
      return;
    tableCellListenerVector.removeElement(tc);
  }

  protected void addDatabaseChangeListener(DatabaseChangeListener tc) {
    if (databaseChangeListenerVector == null)
      databaseChangeListenerVector = new QuickVector();
    databaseChangeListenerVector.addElement(tc);
  }

  protected void removeDatabaseChangeListener(DatabaseChangeListener tc) {
    if (databaseChangeListenerVector == null)
      return;
    databaseChangeListenerVector.removeElement(tc);
  }

  protected int getAvailableRowCount() {
    return dataVector.size();
  }

  /**
   * If the grid is database grid, this calls sequence of operations are made
   * 1. Creates the connection, if not passed by the user
   * 2. Executes the row count sql to get the count.
   * 3. Executes the main sql.
   * The column model is processed to create the column.
   * If the grid is array or vector grid, then the new set of data is displayed.
   */
  protected void refresh() throws SQLException {
    // Non-SQL failures are rethrown as SQLException carrying only the message. With debug on, the
    // original stack trace is printed first.
    try {
      refresh(null, null);
    }
    catch (Exception e) {

      //to set the row count back to zero.
      if (totalRow == 0)
        fireTableChanged(new TableModelEvent(this));

      if (dbTable.debug)
        e.printStackTrace();

      if (e instanceof SQLException)
        throw (SQLException) e;
      else
        throw new SQLException(e.getMessage());
    }
  }

  /**
   * If the grid is database grid, this calls sequence of operations are made
   * 1. Creates the connection, if not passed by the user
   * 2. Executes the row count sql to get the count.
   * 3. Executes the main sql.
   * The column model is processed to create the column.
   * If the grid is array or vector grid, then the new set of data is displayed.
   */
  protected void refresh(Object input, Properties prop) throws Exception {
    beforeRefresh();

    if ( (gridType == DATABASE_GRID) || (gridType == RESULTSET_GRID)) {
      int tempTotalRow = 0;
      if (gridType == DATABASE_GRID) {
        // Without select SQL, refresh returns before afterRefresh(), so the old data and row flags
        // stay as they are.
        if (dbTable.selectSql == null) {
          return;
        }
        tempTotalRow = executeQuery();
      }
      else {
        // A passed-in result set has no row count, so it is always read completely with
        // fetchAll().
        tempTotalRow = Integer.MAX_VALUE;
        tableResultSet = (ResultSet) input;
      }
      // Existing columns are kept unless defaults are showing. For a result set grid they are
      // rebuilt every time unless useOldColumnProperties is set.
      if ( (!dbColumnModel.defaultColumnsDisplayed) && (gridType != RESULTSET_GRID || dbTable.useOldColumnProperties)) {
        if (dbTable.debug) {
          System.out.println("Skipping recreating columns. To refresh column properties everytime, use \'DBTable.useOldColumnProperties(boolean val)\', if needed.");
        }
      }
      else {
        if (dbTable.debug) {
          System.out.println("Initializing column properties. Any properties set using getColumn(i).setXXXX() will be lost. To retain old column properties use \'DBTable.useOldColumnProperties(boolean val)\', if needed.");
        }
        createColumnModelFromQuery(tableResultSet);
      }
      // With a known count, only the first page is read now. The rest is fetched lazily by
      // getValueAt(). Example: count 1000 with maxRow 500 reports 500 rows.
      if (tempTotalRow != Integer.MAX_VALUE) {
        dataVector = new QuickVector(tempTotalRow);
        fetch(0);
        if (tempTotalRow > maxRow)
          totalRow = maxRow;
        else
          totalRow = tempTotalRow;
      }
      else {
        dataVector = new QuickVector();
        totalRow = fetchAll();
      }
    }
    else if (gridType == VECTOR_GRID) {
      QuickVector tempVector = null;
      try {
        // A malformed input leaves the previous data in place and skips afterRefresh().
        tempVector = new QuickVector( (Vector) input, true);
      }
      catch (Exception e) {
        System.out.println("Data vector is not in right format: " + e.getMessage());
        return;
      }
      dataVector = tempVector;
      checkAndCreateDefaultColumns();
      totalRow = dataVector.size();
      lastAvailableRow = totalRow - 1;
    }
    else if (gridType == ARRAY_GRID) {
      QuickVector tempVector = null;
      try {
        tempVector = new QuickVector( (Object[])input, true);
      }
      catch (Exception e) {
        System.out.println("Data Array is not valid: " + e.getMessage());
        return;
      }
      dataVector = tempVector;
      checkAndCreateDefaultColumns();
      totalRow = dataVector.size();
      lastAvailableRow = totalRow - 1;
    }
    else if (gridType == STREAM_GRID) {
      // The presence of the "delimiter" property selects delimited parsing. Otherwise
      // "columnLengthArray" must hold the fixed column widths.
      if (prop.get("delimiter") != null) {
        this.loadStreamByDelimiter( (BufferedReader)input, prop);
      }
      else {
        this.loadStreamByFixedLengthData( (BufferedReader)input, prop);
      }
    }
    else if (gridType == CLASS_GRID) {
      Vector objects = (Vector) input;

      if (dbColumnModel.defaultColumnsDisplayed) {
        if (dbTable.debug) {
          System.out.println("Initializing column properties. Any properties set using getColumn(i).setXXXX() will be lost. To retain old column properties use \'DBTable.useOldColumnProperties(boolean val)\', if needed.");
        }

        // Columns come from the first object's methods. With no objects, they can still be named
        // from methodNames.
        String[] methodNames = (String[])prop.get("methodNames");

        if (objects.size() > 0) {
          if (methodNames != null) {
            dbColumnModel.createColumnModel(Proxy.getAllColumns(objects.elementAt(0), methodNames, dbTable));
          }
          else {
            dbColumnModel.createColumnModel(Proxy.getAllColumns(objects.elementAt(0), dbTable));
          }
        }
        else if ((methodNames != null) && (methodNames.length > 0)) {
          QuickVector names = new QuickVector();
          for (int k = 0; k < methodNames.length; k++) {
            names.addElement(Proxy.getColumnName(methodNames[k]));
          }
          dbColumnModel.createColumnModelFromNames(names);
        }
      }
      else {
        if (dbTable.debug) {
          System.out.println(
              "Skipping recreating columns. To refresh column properties everytime use \'DBTable.useOldColumnProperties(boolean val)\', if needed.");
        }
      }
      QuickVector tempVector = null;
      try {
        // On failure the previous data stays and afterRefresh() is skipped.
        tempVector = Proxy.getData(objects, dbTable, maxRow);
      }
      catch (Exception e) {
        System.out.println("Error loading data: " + e.getMessage());
        return;
      }
      dataVector = tempVector;
      totalRow = dataVector.size();
      lastAvailableRow = totalRow - 1;
    }
    else {
      System.out.println("Nothing to refresh. No grid type provided");
    }
    afterRefresh();
  }

  private void beforeRefresh() {
    //set the row to unedditable before shifting
    JTable thisTable = dbTable.getTable();
    // Stopping the editor commits its value into the model before the data is replaced.
    if (thisTable.isEditing()) {
      thisTable.editingStopped(new ChangeEvent(thisTable));
      thisTable.transferFocus();
    }
    // Pending edits are flushed against the old data. The failed-insert list and saved primary
    // values refer to old row numbers, so they are cleared.
    rowSelectionChanged();
    failedRow.clear();
    primaryColumnOldDataHash.clear();
  }

  private void afterRefresh() {
    clearInsertUpdate();
    insertFailed = false;
    // The sorter indexes must be rebuilt before listeners are told the data changed.
    tableSorter.reallocateAllIndexes();

    fireTableDataChanged();
    if (tableSorter.getRowCount() > 0)
      dbTable.getTable().setRowSelectionInterval(0, 0);
  }

  protected void removeAllRows() {
    beforeRefresh();
    dataVector.removeAllElements();
    totalRow = 0;
    lastAvailableRow = totalRow - 1;
    afterRefresh();
  }

  /**
   * Leaving DATABASE_GRID drops all registered SQL and the select SQL. When retainConnection is
   * set, close() is also called, and selfConnection is then cleared so this model does not close
   * that connection again.
   */
  protected void setGridType(int type) {
    if (gridType != type) {
      if (gridType == DATABASE_GRID) {
        clearAllDeleteSql();
        clearAllInsertSql();
        clearAllUpdateSql();
        if (dbTable.retainConnection) {
          try {
            close();
          }
          catch (SQLException e) {

          }
          selfConnection = false;
        }
        dbTable.selectSql = null;
      }
      gridType = type;
    }
  }

  protected int getGridType() {
    return gridType;
  }

  /**
   * 1. Creates the connection if not passed by user.
   * 2. Executes the row count sql to get the count.
   * 3. Executes the main sql.
   */
  private int executeQuery()
      throws SQLException {
    // The old result set and statement are closed before a new query, so a refresh never leaves
    // them open.
    if (tableStatement == null) {
      if (dbConnection == null) {
        try {
          createDatabaseConnection();
        }
        catch (ClassNotFoundException e) {
          for (int i = 0; (dbTable.errorListenerVector != null) && (i < dbTable.errorListenerVector.size()); i++) {
            if ( ( (DBTableErrorListener)dbTable.errorListenerVector.elementAt(i)).errorOccured(
                2, e.getMessage(), e)) {
              // -1 is returned when an error listener (code 2) handles the missing driver.
              return -1;
            }
          }
          dbTable.setMessageStart();
          JOptionPane.showMessageDialog(dbTable.getParentFrame(), dbTable.getString(
              "DriverNotFound"));
          dbTable.setMessageEnd();
        }
      }
    }
    else {
      if (tableResultSet != null) {
        try {
          tableResultSet.close();
        }
        catch (Exception e) {
        }
        tableResultSet = null;
      }
      try {
        tableStatement.close();
        tableStatement = null;
      }
      catch (Exception e) {
      }
    }
    int tempTotalRow = 0;
    // Integer.MAX_VALUE means the row count is unknown, and refresh() then reads every row with
    // fetchAll().
    if ( (dbTable.rowCountSql == null) && (dbTable.userRowCountSql == null))
      tempTotalRow = Integer.MAX_VALUE;
    else {
      String sql = (dbTable.userRowCountSql != null) ? dbTable.userRowCountSql : dbTable.rowCountSql;
      tableStatement = dbConnection.createStatement();
      try {
        if (dbTable.debug) {
          System.out.println("Executing row count sql=" + sql);
        }
        long start = System.currentTimeMillis();
        tableResultSet = tableStatement.executeQuery(sql);
        if (tableResultSet.next())
          tempTotalRow = tableResultSet.getInt(1);
        else
          tempTotalRow = 0;
        if (dbTable.debug) {
          System.out.println("Time taken to execute rowcount sql=" + (System.currentTimeMillis() - start) + "ms");
        }
      }
      catch (SQLException e) {
        if (dbTable.debug)
          System.out.println("Error while executing row count sql=" + e.getMessage());
        System.out.println("Unable to automatically create rowcount sql. For better performance, provide an sql using dbTable.setRowCountSql(String rowCountSql). Refer api help of setRowCountSql.");
        // A failing count query is not fatal. The count is treated as unknown.
        tempTotalRow = Integer.MAX_VALUE;
      }
      try {
        // The result set is null when the count query failed; the statement is closed all the same.
        if (tableResultSet != null)
          tableResultSet.close();
        tableResultSet = null;
        tableStatement.close();
        tableStatement = null;
      }
      catch (Exception e) {
      }
    }
    // This statement and result set stay open after return, because fetch() keeps reading from
    // them page by page.
    tableStatement = dbConnection.createStatement();
    long start = System.currentTimeMillis();
    tableResultSet = tableStatement.executeQuery(dbTable.selectSql);
    if (dbTable.debug) {
      System.out.println("Time taken to execute select sql=" + (System.currentTimeMillis() - start) + "ms");
    }
    return tempTotalRow;
  }

  /**
   * Reads every remaining row up to maxRow and returns the number of rows loaded.
   */
  protected int fetchAll()
      throws SQLException {
    dataVector.ensureCapacity(pageSize);
    int count = 0;
    ResultSetMap[] rMap = new ResultSetMap[tableResultSet.getMetaData().getColumnCount()];
    for (int m = 0; m < tableResultSet.getMetaData().getColumnCount(); m++) {
      rMap[m] = dbColumnModel.getColumnAsCreated(m).getResultSetMap();
    }
    while (tableResultSet.next() && count < maxRow) {
      QuickVector rowVector = new QuickVector();
      rowVector.ensureCapacity(tableResultSet.getMetaData().getColumnCount());
      for (int j = 1; j <= tableResultSet.getMetaData().getColumnCount(); j++) {
        if (rMap[j - 1] != null)
          rowVector.addElement(rMap[j - 1].getObject(tableResultSet, j));
        else
          rowVector.addElement(tableResultSet.getObject(j));
      }
      for (int k = 0; k < addedColumnSize; k++)
        rowVector.addElement("");

      dataVector.addElement(rowVector);
      //ensure capacity by increasing more pageSize.
      if (dataVector.size() % pageSize == 0)
        dataVector.ensureCapacity(dataVector.size() + pageSize);
      count++;
    }
    lastAvailableRow = dataVector.size() - 1;
    return dataVector.size();
  }

  /**
   * To load stream data by delimiter.
   */
  private void loadStreamByDelimiter(BufferedReader in, Properties prop) throws Exception {
    QuickVector dataVector = new QuickVector();
    String delimiter = (String) prop.get("delimiter");
    boolean firstRowHasColumnNames = (prop.get("firstRowHasColumnNames") != null);
    try {
      String inputLine;
      int firstRowSize = 0;
      int i = 0;
      while ( ( (inputLine = in.readLine()) != null) && i < maxRow) {
        // Delimiters are returned as tokens, so an empty field between two delimiters can be
        // detected.
        StringTokenizer st = new StringTokenizer(inputLine, delimiter, true);
        boolean lastTokenIsDelimter = true;
        QuickVector rowData = new QuickVector();
        while (st.hasMoreTokens()) {
          String value = st.nextToken();
          // A delimiter right after another delimiter, or at the start of the line, becomes an
          // empty field. Example: ",a,,b" gives "", a, "", b. A trailing delimiter adds no field.
          if (delimiter.equals(value)) {
            if (lastTokenIsDelimter) {
              lastTokenIsDelimter = true;
              value = null;
            }
            else {
              lastTokenIsDelimter = true;
              continue;
            }
          }
          else
            lastTokenIsDelimter = false;
          rowData.addElement(value == null ? "" : value);
        }
        // The first line fixes the expected field count, even when it is a header line.
        if (i == 0) {
          firstRowSize = rowData.size();
          if (firstRowHasColumnNames) {
            this.createColumnModelFromNames(rowData);
            i++;
            continue;
          }
        }
        //if this row and previous row doesn't have same number of columns,
        //ignore this row
        if ( (i > 0) && (firstRowSize != rowData.size())) {
          // Lines whose field count differs from the first line are skipped with a message, not
          // loaded.
          System.out.println("Number of columns in row " + i + " is " + firstRowSize + ". but number of columns in row " + (i + 1) + " is " + rowData.size() + ". Row not loaded");
        }
        else
          dataVector.addElement(rowData);
        i++;
      }
    }
    catch (Exception e) {
      System.out.println("Error loading stream " + e.getMessage());
      //if some rows are loaded, then don't throw exception
      if (dataVector.size() == 0) {
        // A failure with at least one row loaded keeps the partial data. The reader is closed in
        // either case.
        throw e;
      }
    }
    finally {
      try {
        in.close();
      }
      catch (Exception e) {
      }
    }
    this.dataVector = dataVector;
    checkAndCreateDefaultColumns();
    totalRow = dataVector.size();
    lastAvailableRow = totalRow - 1;
  }

  /**
   * To load stream data by fixed column lengths.
   */
  private void loadStreamByFixedLengthData(BufferedReader in, Properties prop) throws Exception {
    QuickVector dataVector = new QuickVector();
    int[] colLength = (int[]) prop.get("columnLengthArray");
    boolean firstRowHasColumnNames = (prop.get("firstRowHasColumnNames") != null);
    try {
      String inputLine;
      int firstRowSize = 0;
      int i = 0;
      while ( ( (inputLine = in.readLine()) != null) && i < maxRow) {
        QuickVector rowData = new QuickVector();
        int start = 0;
        // The last column takes the rest of the line. Example: widths {3,2,4} on "abcdefghijk"
        // give "abc", "de", "fghijk". A field past the end of a short line becomes "".
        for (int j = 0; j < colLength.length; j++) {
          int nextStart = start + colLength[j];
          String value = null;
          try {
            if (j == colLength.length - 1)
              value = inputLine.substring(start);
            else
              value = inputLine.substring(start, nextStart);
          }
          catch (Exception ex) {
          }
          start = nextStart;
          rowData.addElement( (value == null) ? "" : value);
        }
        if (i == 0) {
          firstRowSize = rowData.size();
          if (firstRowHasColumnNames) {
            this.createColumnModelFromNames(rowData);
            i++;
            continue;
          }
        }
        //if this row and previous row doesn't have same number of columns,
        //ignore this row
        if ( (i > 0) && (firstRowSize != rowData.size())) {
          System.out.println("Number of columns in row " + i + " is " + firstRowSize + ". but number of columns in row " + (i + 1) + " is " + rowData.size() + ". Row not loaded");
        }
        else
          dataVector.addElement(rowData);
        i++;
      }
    }
    catch (Exception e) {
      System.out.println("Error loading stream " + e.getMessage());
      //if some rows are loaded, then don't throw exception
      if (dataVector.size() == 0)
        throw e;
    }
    finally {
      try {
        in.close();
      }
      catch (Exception e) {
      }
    }
    this.dataVector = dataVector;
    checkAndCreateDefaultColumns();
    totalRow = dataVector.size();
    lastAvailableRow = totalRow - 1;
  }

  /**
   * Check the first row of data and create default colmodel for this.
   */
  public void checkAndCreateDefaultColumns() {
    // Existing columns are kept only when their count matches the first row and defaults are not
    // showing. Otherwise default columns are created for that width.
    if (dataVector.size() == 0) {
      dbColumnModel.setDefaultColumns();
    }
    else {
      int colCount = ( (QuickVector) dataVector.elementAt(0) ).size();
      if ( (dbColumnModel.getColumnCount() == colCount && !dbColumnModel.defaultColumnsDisplayed)) {
        if (dbTable.debug) {
          System.out.println("Skipping recreating columns. To refresh column properties everytime use \'DBTable.useOldColumnProperties(boolean val)\', if needed.");
        }
      }
      else {
        if (!dbColumnModel.defaultColumnsDisplayed)
          System.out.println("Number of column in dataVector " + colCount + ", doesn\'t match with column count in column model " + dbColumnModel.getColumnCount() + ". So creating default columns.");
        dbColumnModel.createDefaultColumns(colCount);
      }
    }
  }

  public void createColumnModelFromNames(QuickVector rowData) {
    if (dbColumnModel.defaultColumnsDisplayed) {
      if (dbTable.debug) {
        System.out.println("Initializing column properties. Any properties set using getColumn(i).setXXXX() will be lost. To retain old column properties use \'DBTable.useOldColumnProperties(boolean val)\', if needed.");
      }
      dbColumnModel.createColumnModelFromNames(rowData);
    }
    else {
      if (dbTable.debug) {
        System.out.println(
            "Skipping recreating columns. To refresh column properties everytime use \'DBTable.useOldColumnProperties(boolean val)\', if needed.");
      }
    }
  }

  protected void setParent(Component c) {
    parent = c;
  }

  protected Component getParent() {
    return parent;
  }

  public int getRowCount() {
    return totalRow;
  }

  public int getColumnCount() {
    return dbColumnModel.getColumnCount();
  }

  /**
   * Every column reports String.class, whatever its SQL type.
   */
  public Class getColumnClass(int col) {
    return String.class;
  }

  /**
   * Get the data(after converting, if datamap is set) from dataVector. 
   * Before getting the value, fetches more data if next page is required.
   */
  public Object getValueAt(int row, int col) {

    //fetch if requried
    if (row > lastAvailableRow) {
      // The wait cursor covers the lazy fetch of rows not yet read from the result set.
      parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      try {
        fetch(row - lastAvailableRow);
      }
      catch (SQLException e) {
        //don't remove the already fetched data when an exception occurs.
          for (int i = 0; (dbTable.errorListenerVector != null) && (i < dbTable.errorListenerVector.size()); i++) {
            // Error code 8 marks a fetch failure. A listener returning true empties the view by
            // setting totalRow to 0.
            if ( ( (DBTableErrorListener)dbTable.errorListenerVector.elementAt(i)).errorOccured(
                8, e.getMessage(), e)) {
              totalRow = 0;
              fireTableDataChanged();
              return null;
            }
          }

          dbTable.setMessageStart();
          JOptionPane.showMessageDialog(dbTable.getParentFrame(), e.getMessage(), dbTable.getString(
              "DatabaseError"),
                                        JOptionPane.ERROR_MESSAGE);
          dbTable.setMessageEnd();
      }
      finally {
        parent.setCursor(Cursor.getDefaultCursor());
      }
    }

    //if row not exist, return null
    if ( (row >= dataVector.size()) || (row < 0))
      return null;

    //get the value and return.
    QuickVector rowV = (QuickVector) dataVector.elementAt(row);
    // Column 0 is the row header and has no data.
    if ( (col <= 0) || (col > rowV.size()))
      return null;
    // A DataMap converts the stored value for display. setValueAt() applies the reverse
    // conversion.
    DataMap dm = dbColumnModel.getColumnAsCreated(col - 1).getDataMap();
    if (dm == null)
      return rowV.elementAt(col - 1);
    return dm.convertDataToDisplay(rowV.elementAt(col - 1));
  }

  public boolean isCellEditable(int row, int col) {
    // A cell-level setting overrides everything: 0 means never editable and 1 means always
    // editable. Any other value falls through to the table and column rules.
    int val = dbTable.defaultCellModel.getCellEditable(row, col - 1);
    if (val == 0)
      return false;
    if (val == 1)
      return true;

    if (!editable)
      return editable;

    //col - 1 because the first column is Row Header column which is removed while displaying.
    return ! dbColumnModel.getColumnAsCreated(col - 1).getReadOnly();
  }

  /**
   * set the value to dataVector. If datamap is given then the data is parsed 
   * and converted to its proper type, before storing in the dataVector.
   */
  public void setValueAt(Object value, int row, int col) {

    if (value == null) {
      return;
    }

    // getRowCount() can be larger than the number of rows loaded so far, so a valid row may not be
    // in dataVector yet. Model column 0 is the row header, so data columns are 1..getColumnCount()
    // and map to index col - 1.
    if ( (row >= getRowCount()) || (row < 0) || (col <= 0) || (col > getColumnCount())) {
      (new Exception("You are trying to set the value " + value + " for row=" + row + " column=" + col +
                     " but the maximum number of rows=" + getRowCount() + " and number of columns=" + getColumnCount()))
          .printStackTrace();
      System.out.println("Please note row/column index starts from 0");
      return;
    }
    //call get to fetch the dataVector upto the row
    getValueAt(row, col);

    // check that old value and new value is equal.
    if (row < dataVector.size() && value.equals(((QuickVector)dataVector.elementAt(row)).elementAt(col-1))) {
        if (dbTable.debug) {
            System.out.println(
                "setValueAt() didn\'t update the data " +
                value + " at row=" + row + " col=" + col + " because new value same as old value");
          }
          return;
    }

    //to set it to insert mode once again even after changing/focus lost
    if (insertFailed && !rowInserted && failedRow.containsKey(new Integer(oldRow))) {
      // A row whose database insert failed goes back into insert mode when it is edited again, so
      // the next flush retries the INSERT instead of issuing an UPDATE.
      setInsert();
    }

    //fire rowSelectionChanged
    //set sucessive flag to prevent cyclic entry to rowSelectionChanged
    //from transfer focus in rowSelectionChanged.
    if (row != oldRow && ! (sucessive)) {
      // rowSelectionChanged() can stop editing and move focus, which can call back into
      // setValueAt(). The sucessive flag stops that nested call from flushing the row a second
      // time.
      sucessive = true;
      rowSelectionChanged();
      sucessive = false;
    }

    // From here on oldRow is the row holding unsaved edits. rowSelectionChanged() reads it to
    // decide which row to write.
    oldRow = row;

    //call tablecellupdated.
    if (tableCellListenerVector != null) {
      // Listeners are chained: each one gets the value the previous one returned. Any of them can
      // veto by returning null. They receive the view row and the original column index + 1, not
      // model indices.
      for (int i = 0; i < tableCellListenerVector.size(); i++) {
        Object o = null;
        try {
          dbTable.cellValueChangeInProgress = true;
          o = ( (DBTableCellListener) tableCellListenerVector.elementAt(i)).cellValueChanged(tableSorter.convertRowFromFinalModelToView(row), dbTable.getOriginalColumnIndex(col -
              1) + 1,
              ( (QuickVector) dataVector.elementAt(row)).elementAt(col - 1), value);
        }
        finally {
          dbTable.cellValueChangeInProgress = false;
        }

        //If o=null then the listener rejected the value.
        if (o == null) {
          if (dbTable.debug) {
            System.out.println("DBTableCellListener.cellValueChanged rejected setValueAt data \'" +
                               value + "\' at row=" + row + " col=" + col + " by returning null");
          }
          return;
        }
        value = o;
      }
    }

    Column thisCol = dbColumnModel.getColumnAsCreated(col - 1);
    DataMap dm = thisCol.getDataMap();

    if (dm != null) {
      //may produce error if not proper datatype is given.
      value = dm.convertDataToStore(value);
    }

    // Runs after the DataMap conversion, so a mapped value that converts to "" is rejected as
    // well.
    if (! (thisCol.getNullable())
        && ("".equals(value)))
    {
      if (this.dbTable.debug) {
        System.out.println("Column non nullable, rejected setValueAt update \'" +
                           value + "\' at row=" + row + " col=" + col +
                           ". To allow null, set getColumn(i).setNullable(true)");
      }
      //just return. because message is shown once.
      //also setting the value again does nothing (the value will not change)
      //so this needn't be done.
      if (errorCell != null)
        return;
      // errorCell is set only once, so the empty-cell dialog or error listener fires only while
      // errorCell is null. Later rejections return silently until DBTable resets it on a new cell.
      errorCell = new int[2];
      errorCell[0] = row;
      errorCell[1] = col;

      for (int i = 0; (this.dbTable.errorListenerVector != null) && (i < this.dbTable.errorListenerVector.size()); i++) {
        if ( ( (DBTableErrorListener)this.dbTable.errorListenerVector.elementAt(i)).
            errorOccured(1, "This cell can\'t be empty!", null)) {
          return;
        }
      }
      this.dbTable.setMessageStart();
      JOptionPane.showMessageDialog(this.dbTable.getParentFrame(),this.dbTable.getString(
          "EmptyCell"));
      this.dbTable.setMessageEnd();
      return;
    }
    // The checks below drop the edit when the old and new values are the same after conversion, so
    // an unchanged cell does not mark the row as updated.
    Object oldVal = ( (QuickVector) dataVector.elementAt(row)).elementAt(col - 1);

    if (oldVal != null) {
      try {
        String oldValComp = oldVal.toString();
        String valueComp = value.toString();
        if (oldValComp.compareTo(valueComp) == 0) {
          if (this.dbTable.debug) {
            System.out.println("oldvalue: " + oldValComp + " new value: " + valueComp +
                               " are same. So this will not be updated to database");
          }
          return;
        }
        Object oldValObject = DBTypeMap.createObject(getRowCount()>0? ( (QuickVector) dataVector.elementAt(0)).
                                                    elementAt(col - 1):null, thisCol, oldVal);
        Object valueObject = DBTypeMap.createObject(getRowCount()>0?( (QuickVector) dataVector.elementAt(0)).elementAt(col -
            1):null, thisCol, value);
        if ( (thisCol.getType() == Types.DATE) || (thisCol.getType() == Types.TIMESTAMP) ||
            (thisCol.getType() == Types.TIME)) {
          // Date, time and timestamp values are compared to the minute. Seconds and milliseconds
          // are cleared first, so 10:15:30 and 10:15:59 count as equal and nothing is written.
          Calendar timeKeeper = Calendar.getInstance();
          timeKeeper.setTime( (Date) oldValObject);
          timeKeeper.clear(java.util.Calendar.SECOND);
          timeKeeper.clear(java.util.Calendar.MILLISECOND);
          java.util.Date oldDate = timeKeeper.getTime();
          timeKeeper.setTime( (Date) valueObject);
          timeKeeper.clear(java.util.Calendar.SECOND);
          timeKeeper.clear(java.util.Calendar.MILLISECOND);
          Date valDate = timeKeeper.getTime();
          if (oldDate.equals(valDate)) {

            if (this.dbTable.debug) {
              System.out.println("oldvalue: " + oldDate + " new value: " +
                                 valDate + " are same. So this will not be updated to database");
            }
            return;
          }
        }
        else {
          if (oldValComp.compareTo(valueComp) == 0) {

            if (this.dbTable.debug) {
              System.out.println("oldvalue: " + oldValComp + " new value: " +
                                 valueComp + " are same. So this will not be updated to database");
            }
            return;
          }
        }
      }
      catch (Exception e) {
        //just go further. if oldValComp and valueComp are not comparable,
        //it is really different data.
      }
    }
    else {
      // A null cell set to "" is treated as no change.
      if ("".equals(value)) { //if null and now also null, then no change
        return;
      }
    }

    if (this.dbTable.debug) {
      System.out.println("Data updated (" + row + "," + (col - 1) + "): " + "oldvalue: " +
                         oldVal + " new value: " + value);
    }

    //check in update primary hash. if primary then the old value must be stored.
    if (primaryColumnHash.containsKey(new Integer(col - 1)) && (oldVal != null) && !"".equals(oldVal)) {
      // Only the first old value of a cell is kept until update() succeeds. After several edits
      // the WHERE clause still uses the value the row had in the database. The key format row + ""
      // + dataIndex must match the one built in update().
      String key = row + "" + (col - 1);
      if (!primaryColumnOldDataHash.containsKey(key)) {
        primaryColumnOldDataHash.put(key, oldVal);
      }
    }

    //set the data
    if ( (! (rowInserted)) && (!thisCol.isVirtual())) {
      // Virtual (added) columns are not written back, so editing them alone never marks the row as
      // updated. While the row is pending insert it stays in insert mode.
      setUpdate();
    }
    if (row < dataVector.size()) {
      ( (QuickVector) dataVector.elementAt(row)).setElementAt(value, col - 1);
    }

    //for edit mode 1, set update immediately.
    if (rowUpdated || rowInserted)
      if (this.dbTable.getDatabaseUpdateMode() == 1)
        rowSelectionChanged();
  }

  private void setUpdate() {
    rowUpdated = true;
    rowInserted = false;
  }

  private void setInsert() {
    rowUpdated = false;
    rowInserted = true;
  }

  private void clearInsertUpdate() {
    rowUpdated = false;
    rowInserted = false;
  }

  protected void update(int oldRow)
      throws Exception {
    JTable thisTable = dbTable.getTable();
    //stop editing and transfer the focus.
    if (thisTable.isEditing()) {
      // When called from the setValueAt()/rowSelectionChanged() path (sucessive set), the editor
      // is not stopped again. That would re-enter setValueAt().
      if (!sucessive)
        thisTable.editingStopped(new ChangeEvent(thisTable));
    }
    if (oldRow >= dataVector.size())
      return;

    //this listener method only do any verification. don't do any data updation here.
    if (databaseChangeListenerVector != null) {
      for (int i = 0; i < databaseChangeListenerVector.size(); i++) {
        if (!((DatabaseChangeListener) databaseChangeListenerVector.elementAt(i)).beforeUpdate(tableSorter.convertRowFromFinalModelToView(oldRow))) {
          if (dbTable.debug)
            System.out.println("update cancelled by beforeUpdate()");
          return;
        }
      }
    }
    // With no update SQL the edit stays only in memory and the row's update flag is dropped.
    if (updateSqlVector == null) {
      if (dbTable.debug)
        System.out.println("UpdateSql not set for DBTable, so your update is not done in database");
      clearInsertUpdate();
      return;
    }

    //createing preparestatements for each listed sql.
    if (updateStatement == null) {
      // Prepared statements are built lazily from the SQL strings and then reused. If any one
      // fails, the whole cache is discarded and rebuilt on the next call.
      updateStatement = new QuickVector();
      for (int i = 0; i < updateSqlVector.size(); ) {
        try {
          updateStatement.addElement(dbConnection.prepareStatement( (String) updateSqlVector.elementAt(i)));
          i++;
        }
        catch (Exception e) {
          updateStatement = null;
          System.out.println("Error during creating prepared statement for" + updateSqlVector.elementAt(i));
          throw e;
        }
      }
    }

    //setAutoCommit to false. This should be turned to true after update.
    if (dbTable.autoCommit && dbConnection!=null) {
      try {
        // All update statements for the row run in one transaction, committed once after the last
        // one. setAutoCommit(true) is restored in the finally block.
        dbConnection.setAutoCommit(false);
      } catch (Throwable t) {}
    }
    PreparedStatement pt;
    int[] arr, primaryColumns;
    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      for (int i = 0; i < updateStatement.size(); i++) {
        pt = (PreparedStatement) updateStatement.elementAt(i);
        arr = (int[]) updateSqlMappingVector.elementAt(i);
        primaryColumns = (int[]) updatePrimaryColumnVector.elementAt(i);

        // Parameters after whereClauseStart are the WHERE-clause (primary) columns. Example: arr =
        // {1,2,0} with one primary column gives whereClauseStart = 2, so only parameter 3 takes
        // the saved old value. An empty primary array (prepared-statement form) gives arr.length,
        // so every parameter uses the current cell value.
        int whereClauseStart = arr.length - primaryColumns.length;
        if (dbTable.debug)
          System.out.println("Executing sql " + updateSqlVector.elementAt(i) +
                             " with " + "arguments:");
        for (int j = 1; j <= arr.length; j++) {
          //arr[] holds the column number in the final model; convert it to the view column.
          int viewCol = tableSorter.convertColumnFromFinalModelToView(arr[j-1]);
          Column thisCol = dbColumnModel.getColumnAsCreated(viewCol);

          Object dataToBeUpdated = ( (QuickVector) dataVector.elementAt(oldRow)).elementAt(arr[j- 1]);
          if (j > whereClauseStart) {
            String key = oldRow + "" + arr[j - 1];
            if (primaryColumnOldDataHash.containsKey(key))
              dataToBeUpdated = primaryColumnOldDataHash.get(key);
          }
          // Row 0's value in the same column gives DBTypeMap the class to build the value to bind as.
          Object data = DBTypeMap.createObject(getRowCount() > 0 ? (( (QuickVector) dataVector.elementAt(0)).elementAt(arr[j - 1])):null, thisCol, dataToBeUpdated);
          if (dbTable.debug) {
            if (data == null) {
              System.out.println("Argument " +j + ": Datatype in database:" + dbTable.getTypeName(thisCol.getType()) +". Value:NULL");
            }
            else {
            System.out.println("Argument " +
                               j + ": Datatype in database:" + dbTable.getTypeName(thisCol.getType()) +
                               ". Datatype of cell data: " + data.getClass().getName() + ". Value:" + data);
            }
          }

          if (data == null) {
            try {
              pt.setNull(j, thisCol.getType());
            }
            catch (Exception e) {
              // Only TIMESTAMP columns get a second attempt, with the null bound as CHAR.
              if (thisCol.getType() == Types.TIMESTAMP) {
                pt.setNull(j, Types.CHAR);
              }
            }
          }
          else {
            if (thisCol.getResultSetMap() != null)
              thisCol.getResultSetMap().setObject(pt, j, data);
            else {
              if (thisCol.getType() == Types.TIMESTAMP)
                pt.setTimestamp(j, (Timestamp) data);
              else
                pt.setObject(j, data);
            }
          }
        }
        pt.executeUpdate();
        pt.clearParameters();
      }

      //commit the database
      if (dbTable.autoCommit && (dbConnection!=null)) {
        dbConnection.commit();
      }
      //clear the old data hash as the new data is propagated to DB.
      for (int col = 0; col < this.getColumnCount(); col++) {
        // Old primary values are removed only after a successful commit. A failed update therefore
        // keeps the original key values for the next attempt.
        String key = oldRow + "" + col;
        if (primaryColumnOldDataHash.containsKey(key)) {
          primaryColumnOldDataHash.remove(key);
        }
      }
    }
    catch (Exception e) {
      if (dbTable.autoCommit && (dbConnection != null)) {
        //rollback
        dbConnection.rollback();
      }
      throw e;
    }
    finally {
      parent.setCursor(Cursor.getDefaultCursor());
      if (dbTable.autoCommit && (dbConnection != null))
        try {
          dbConnection.setAutoCommit(true);
        }
        catch (Throwable t) {
        }
      // The row's insert/update flags are cleared whether or not the update succeeded. A failed
      // update is not retried automatically.
      clearInsertUpdate();
    }
    if (databaseChangeListenerVector != null) {
      for (int listener = 0; listener < databaseChangeListenerVector.size();
           listener++) {
        ( (DatabaseChangeListener)databaseChangeListenerVector.elementAt(listener)).afterUpdate(tableSorter.
            convertRowFromFinalModelToView(oldRow));
      }
    }
  }

  /**
   * Deletes view rows. Without delete SQL, rows are removed only from memory. Otherwise the delete
   * statements run and commit row by row, so rows deleted before a failing row stay deleted.
   */
  protected void delete(int[] row)
      throws Exception {
    JTable thisTable = dbTable.getTable();
    if (thisTable.isEditing()) {
      thisTable.editingStopped(new ChangeEvent(thisTable));
    }
    if (deleteSqlVector == null) {
      // Rows kept by beforeDelete(); they don't move the rows after them.
      int kept = 0;
      for (int k = 0; k < row.length; k++) {
        // Assumes row[] is ascending. Each earlier removal moves later rows up by one, so row[k] -
        // k + kept is the current view index. Example: {2,5,7} removes view rows 2, 4 and 5 in turn.
        int modelRow = tableSorter.getRowFromViewToFinalModel(row[k] - k + kept);
        if (modelRow >= dataVector.size())
          break;

        boolean doNotDelete = false;
        if (databaseChangeListenerVector!=null) {
          for (int i = 0; i < databaseChangeListenerVector.size(); i++) {
            //don't delete, if the listener cancels the operation.
            if (! ( ( (DatabaseChangeListener)databaseChangeListenerVector.elementAt(i)).
                   beforeDelete(row[k] - k + kept))) {
              doNotDelete = true;
            }
          }
        }
        if (!doNotDelete) {
          dataVector.removeElementAt(modelRow);
          lastAvailableRow--;
          totalRow--;

          tableSorter.deleteRow(row[k] - k + kept);
          tableSorter.fireTableDataChanged();
        }
        else
          kept++;
      }
      // The selection moves to where the last selected row now sits, clamped to the rows left.
      // Example: {2,5,7} gives 7 - 2 = 5. If only 3 rows remain, that becomes 2.
      int res = row[row.length - 1] - (row.length - 1);
      if (res >= tableSorter.getRowCount()) {
        res = tableSorter.getRowCount() - 1;
      }
      if (res < 0 && tableSorter.getRowCount() > 0) {
        res = 0;
      }
      if (res >= 0) {
        JTable jt = dbTable.getTable();
        jt.scrollRectToVisible(jt.getCellRect(res, 1, true));
        jt.
            setRowSelectionInterval(res, res);
      }
      if (dbTable.debug)
        System.out.println(
            "deleteSql not set for DBTable, so this record is not deleted in database");
      return;
    }

    //createing preparestatements for each listed sql.
    if (deleteStatement == null) {
      deleteStatement = new QuickVector();
      for (int i = 0; i < deleteSqlVector.size(); ) {
        try {
          deleteStatement.addElement(dbConnection.prepareStatement( (String)deleteSqlVector.elementAt(i)));
          i++;
        }
        catch (Exception e) {
          deleteStatement = null;
          System.out.println("Error during creating prepared statement for" + deleteSqlVector.elementAt(i));
          throw e;
        }
      }
    }

    //setAutoCommit to false. This should be turned to true after update.
    if (dbTable.autoCommit && (dbConnection != null)) {
      try {
        dbConnection.setAutoCommit(false);
      }
      catch (Throwable t) {}
    }

    //to show progress wait cursor.
    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    PreparedStatement pt;
    int[] arr;
    try {
      int kept = 0;
      for (int k = 0; k < row.length; k++) {
        int modelRow = tableSorter.getRowFromViewToFinalModel(row[k] - k + kept);
        // Rows not yet fetched cannot be deleted. This ends the whole batch, leaving the later
        // rows in place.
        if (modelRow >= dataVector.size())
          return;
        boolean doNotDelete = false;
        if (databaseChangeListenerVector != null) {
          for (int i = 0; i < databaseChangeListenerVector.size(); i++) {
            //don't delete, if the listener cancels the operation.
            if (! ( ( (DatabaseChangeListener)databaseChangeListenerVector.elementAt(i)).
                   beforeDelete(row[k] - k + kept))) {
              doNotDelete = true;
            }
          }
        }
        if (doNotDelete) {
          if (dbTable.debug)
            System.out.println("Delete cancelled by beforeDelete()");
          kept++;
        }
        else {
          if (!doNotDelete) {
            //now set its parameters and execute.
            for (int i = 0; i < deleteStatement.size(); i++) {
              pt = (PreparedStatement) deleteStatement.elementAt(i);
              arr = (int[]) deleteSqlMappingVector.elementAt(i);
              if (dbTable.debug)
                System.out.println("Executing sql " + deleteSqlVector.elementAt(i) + " with arguments:");
              for (int j = 1; j <= arr.length; j++) {
                Column thisCol = dbColumnModel.getColumnAsCreated(arr[j - 1]);
                Object data = DBTypeMap.createObject(getRowCount() > 0 ? (( (QuickVector) dataVector.elementAt(0)).elementAt(arr[j - 1])):null, thisCol, ( (QuickVector) dataVector.elementAt(modelRow)).elementAt(arr[j - 1]));
                if (dbTable.debug) {
                  if (data==null) {
                    System.out.println("Argument " +j + ": Datatype in database:" + dbTable.getTypeName(thisCol.getType()) +". Value:NULL");
                  }
                  else {
                    System.out.println("Argument " +j + ": Datatype in database:" + dbTable.getTypeName(thisCol.getType()) +". Datatype of cell data: " + data.getClass().getName() + ". Value:" + data);
                  }
                }
                if (data == null) {
                  try {
                     pt.setNull(j, thisCol.getType());
                  }
                  catch (Exception e) {
                    if (thisCol.getType() == Types.TIMESTAMP) {
                      pt.setNull(j, Types.CHAR);
                    }
                  }
                }
                else {
                  if (thisCol.getResultSetMap() != null)
                    thisCol.getResultSetMap().setObject(pt, j, data);
                  else
                    pt.setObject(j, data);
                }
              }
              pt.executeUpdate();
              pt.clearParameters();

            }
            // With autoCommit each row's delete statements are committed separately, so the
            // rollback in the catch only undoes the row that failed.
            if (dbTable.autoCommit && (dbConnection != null))
            //commit the database
            dbConnection.commit();
          }
          // lastAvailableRow and totalRow drop together so lazy fetching in getValueAt() stays
          // aligned with the shorter dataVector.
          dataVector.removeElementAt(modelRow);
          lastAvailableRow--;
          totalRow--;
          //remove the deleted row from the sorter.
          tableSorter.deleteRow(row[k] - k + kept);
          //if this is a failed insert row, then remove it from the failedRow.
          if (insertFailed && failedRow.containsKey(new Integer(modelRow))) {
            failedRow.remove(new Integer(modelRow));

            //insertFailed is cleared, if all failed rows are deleted.
            if (failedRow.size() == 0) {
              insertFailed = false;
            }
          }

          int res = row[row.length - 1] - (row.length - 1);
          if (res >= tableSorter.getRowCount()) {
            res = tableSorter.getRowCount() - 1;
          }
          if (res < 0 && tableSorter.getRowCount() > 0) {
            res = 0;
          }
          if (res >= 0) {
            JTable jt = dbTable.getTable();
            jt.scrollRectToVisible(jt.getCellRect(res, 1, true));
            jt.
                setRowSelectionInterval(res, res);
          }
          if (!doNotDelete) {
            if (databaseChangeListenerVector != null) {
              for (int i = 0; i < databaseChangeListenerVector.size(); i++) {
                ( (DatabaseChangeListener) databaseChangeListenerVector.
                 elementAt(i)).
                    afterDelete(row[k] - k + kept);
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      if (dbTable.autoCommit && (dbConnection != null)) {
        dbConnection.rollback();
      }
      throw e;
    }
    finally {
      parent.setCursor(Cursor.getDefaultCursor());
      if (dbTable.autoCommit && (dbConnection != null))
        try {
          dbConnection.setAutoCommit(true);
        }
        catch (Throwable t) {
        }
    }
  }

  /**
   * Flushes the pending insert or update for oldRow, the row that was being edited, before the
   * selection moves on. It must run before anything replaces or closes the data: refresh,
   * clear*Sql and close() all call it first.
   */
  protected void rowSelectionChanged() {
    //Do any action here depending on the status of the rowSelection.

    //get the changed oldRow
    int inputOldRow = oldRow, oldRowAfterChange = dbTable.getTable().getSelectedRow();
    // A row whose insert failed or was postponed goes back into insert mode each time the
    // selection leaves it, so the insert is retried.
    if (insertFailed && !rowInserted && failedRow.containsKey(new Integer(inputOldRow))) {
      setInsert();
    }
    if (rowInserted) {

      // While an empty record is being inserted, the flush is put off and the insert flag kept
      // until the record is no longer empty.
      if (dbTable.isCurrentlyInsertingEmptyRecord()) {
        return;
      }

      try {
        // The flags are cleared before the write so that re-entry while focus moves does not write
        // the same row twice.
        clearInsertUpdate();
        insert(inputOldRow);
        // Entries marked "postpone" by insert() are kept so the row stays pending. Other entries
        // are removed once the insert goes through.
        if (insertFailed && failedRow.containsKey(new Integer(inputOldRow)))
          if (!"postpone".equals(failedRow.get(new Integer(inputOldRow)))) {
          failedRow.remove(new Integer(inputOldRow));
          if (failedRow.size() == 0) {
            insertFailed = false;
          }
        }
      }
      catch (Exception e) {
        // The failed row is recorded with "" (replacing any "postpone" mark) so the insert is
        // retried later. Error code 5 is passed to the error listeners. A listener returning true
        // suppresses the dialog.
        insertFailed = true;
        failedRow.put(new Integer(inputOldRow), "");

        //set selected row as selected while transferring focus.
        oldRow = oldRowAfterChange;
        for (int i = 0; (dbTable.errorListenerVector != null) && (i < dbTable.errorListenerVector.size()); i++) {
          if ( ( (DBTableErrorListener)dbTable.errorListenerVector.elementAt(i)).errorOccured(
              5, e.getMessage(), e)) {
            return;
          }
        }
        if (dbTable.debug)
          e.printStackTrace();

        dbTable.setMessageStart();
        JOptionPane.showMessageDialog(dbTable.getParentFrame(), e.getMessage(),
                                      dbTable.getString("InsertError"),
                                      JOptionPane.ERROR_MESSAGE);
        dbTable.setMessageEnd();
      }
    }
    else if (rowUpdated) {
      try {
        clearInsertUpdate();
        update(inputOldRow);
      }
      catch (Exception e) {

        //set selected row as selected while transferring focus.
        oldRow = oldRowAfterChange;
        // Error code 3 marks a failed update. Unlike inserts, a failed update is not queued for
        // retry.
        for (int i = 0; (dbTable.errorListenerVector != null) && (i < dbTable.errorListenerVector.size()); i++) {
          if ( ( (DBTableErrorListener)dbTable.errorListenerVector.elementAt(i)).errorOccured(
              3, e.getMessage(), e)) {
            return;
          }
        }
        if (dbTable.debug)
          e.printStackTrace();
        dbTable.setMessageStart();
        JOptionPane.showMessageDialog(dbTable.getParentFrame(), e.getMessage(),
                                      dbTable.getString("UpdateError"),
                                      JOptionPane.ERROR_MESSAGE);
        dbTable.setMessageEnd();
      }
    }

    //set selected row as selected while transferring focus.
    oldRow = oldRowAfterChange;

  }


  /**
   * Dynamically inserted into the table.
   */
  protected int insertTable(Vector insertElements, int row) {
    //verify insert elements matches column count
    if ( (insertElements != null) && insertElements.size() < getColumnCount()) {
      // insertElements must have at least getColumnCount() values. Extra values are accepted.
      throw new RuntimeException("Inserted record has " +
                                 insertElements.size() + " fields, but the number of columns is " +
                                 getColumnCount());
    }

    //add a new row to vector.
    int finalModelRow = 0;
    // A row outside 0..getRowCount()-1 is appended. Otherwise the record is inserted before the
    // model row currently shown at view row "row".
    boolean addRow = (row < 0) || (row >= getRowCount());

    if (addRow)
      dataVector.addElement(new QuickVector(insertElements));
    else {

      finalModelRow = tableSorter.getRowFromViewToFinalModel(row);
      dataVector.insertElementAt(new QuickVector(
          insertElements), finalModelRow);
    }

    // The new row counts as loaded, so getValueAt() does not try to fetch for it.
    lastAvailableRow++;
    totalRow++;

    // The row is only inserted into the database later, when rowSelectionChanged() flushes it.
    // Until then it is in insert mode and oldRow points at it.
    setInsert();

    if (addRow) {
      oldRow = lastAvailableRow;
      return lastAvailableRow;
    }
    else {
      oldRow = finalModelRow;
      return finalModelRow;
    }

  }

  /**
   * Writes model row oldRow with every registered insert statement in one transaction, committed
   * once at the end. Listeners see view rows.
   */
  protected void insert(int oldRow)
      throws Exception {
    JTable thisTable = dbTable.getTable();
    if (thisTable.isEditing()) {
      thisTable.editingStopped(new ChangeEvent(thisTable));
    }
    if (oldRow >= dataVector.size())
      return;

    //this listener method only do any verification. don't do any data updation here.
    if (databaseChangeListenerVector != null) {
      for (int i = 0; i < databaseChangeListenerVector.size(); i++) {
        if (!((DatabaseChangeListener)databaseChangeListenerVector.elementAt(i)).beforeInsert(tableSorter.convertRowFromFinalModelToView(oldRow))) {
          //add to failedrow so that it can be inserted later.
          if (dbTable.postponeDBInsert) {
            // With postponeDBInsert, a vetoed insert is marked "postpone" in failedRow instead of
            // being dropped, so the row stays in insert mode and is offered to beforeInsert()
            // again later.
            insertFailed = true;
            failedRow.put(new Integer(oldRow), "postpone");
          }
          if (dbTable.debug)
            System.out.println("insert cancelled by beforeInsert()");
          return;
        }
      }
    }
    // With no insert SQL the new row exists only in memory and leaves insert mode.
    if (insertSqlVector == null) {
      if (dbTable.debug)
        System.out.println("InsertSql not set for DBTable, so this record is not inserted in database");
      clearInsertUpdate();
      return;
    }

    //createing preparestatements for each listed sql.
    if (insertStatement == null) {
      insertStatement = new QuickVector();
      for (int i = 0; i < insertSqlVector.size(); ) {
        try {
          insertStatement.addElement(dbConnection.prepareStatement( (String)insertSqlVector.elementAt(i)));
          i++;
        }
        catch (Exception e) {
          insertStatement = null;
          System.out.println("Error during creating prepared statement for" + insertSqlVector.elementAt(i));
          throw e;
        }
      }
    }

    //setAutoCommit to false. This should be turned to true after update.
    if (dbTable.autoCommit && (dbConnection != null))
      try {
        dbConnection.setAutoCommit(false);
      }
      catch (Throwable t) {
      }
    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    PreparedStatement pt;
    int[] arr;
    try {
      for (int i = 0; i < insertStatement.size(); i++) {
        pt = (PreparedStatement)insertStatement.elementAt(i);
        arr = (int[]) insertSqlMappingVector.elementAt(i);

        if (dbTable.debug) {
          System.out.println("Executing sql " + insertSqlVector.elementAt(i) + " with arguments:");
        }

        for (int j = 1; j <= arr.length; j++) {
          //arr[] holds the column number in the final model; convert it to the view column.
          int viewCol = tableSorter.convertColumnFromFinalModelToView(arr[j-1]);
          Column thisCol = dbColumnModel.getColumnAsCreated(viewCol);

          Object data = DBTypeMap.createObject(getRowCount() > 0 ? ( (QuickVector) dataVector.elementAt(0)).elementAt(arr[j - 1]):null, thisCol, ( (QuickVector) dataVector.elementAt(oldRow)).elementAt(arr[j - 1]));
          if (dbTable.debug) {
              if (data==null) {
                  System.out.println("Argument " +
                                     j + ": Datatype in database:" + dbTable.getTypeName(thisCol.getType()) +
                                     ". Value:NULL");
              }
              else {
                  System.out.println("Argument "+j+": Datatype in database:"+dbTable.getTypeName(thisCol.getType())+". Datatype of cell data: "+data.getClass().getName()+". Value:"+data);
              }
          }
          if (data == null) {

            try {
              pt.setNull(j, thisCol.getType());
            }
            catch (Exception e) {
              if (thisCol.getType() == Types.TIMESTAMP) {
                pt.setNull(j, Types.CHAR);
              }
            }
          }
          else {
            if (thisCol.getResultSetMap() != null)
              thisCol.getResultSetMap().setObject(pt, j, data);
            else
              pt.setObject(j, data);
          }
        }
        pt.executeUpdate();
        pt.clearParameters();
      }
      if (dbTable.autoCommit && (dbConnection != null))
        //commit the database
        dbConnection.commit();
    }
    catch (Exception e) {
      if (dbTable.autoCommit && (dbConnection != null))
        //rollback
        dbConnection.rollback();
      throw e;
    }
    finally {
      if (dbTable.autoCommit && (dbConnection != null))
        try {
          dbConnection.setAutoCommit(true);
        }
        catch (Throwable t) {
        }

      parent.setCursor(Cursor.getDefaultCursor());
      clearInsertUpdate();
    }
    if (databaseChangeListenerVector != null) {
      for (int listener = 0; listener < databaseChangeListenerVector.size();
           listener++) {
        ((DatabaseChangeListener)databaseChangeListenerVector.elementAt(listener)).afterInsert(tableSorter.
            convertRowFromFinalModelToView(oldRow));
      }
    }
  }

  public boolean isInsertingRow(int row) {
    if (rowInserted)
      if (oldRow == row) {
        return true;
      }

    if (insertFailed && failedRow.containsKey(new Integer(row))) {
      return true;
    }

    return false;
  }

  //substitute the string
  private String substituteValuesInQuery(String oldQuery, int row) {
    // Replaces each #n# with column n (1-based) of the given row. Example: "id=#1#" where the
    // row's first value is 42 gives "id=42". The token after the number is the closing '#', which
    // is skipped.
    StringTokenizer st = new StringTokenizer(oldQuery, "#", true);
    String query = "";
    while (st.hasMoreTokens()) {
      String temp = st.nextToken();
      if ("#".equals(temp)) {
        query += ( (QuickVector) dataVector.elementAt(row)).elementAt(Integer.parseInt(st.nextToken()) - 1);
        st.nextToken();
      }
      else
        query += temp;
    }
    return query;
  }

  /**
   * Reads at least pageSize more rows from the open result set. Example: lastAvailableRow 39 and a
   * request for row 45 asks for 6 rows, which is raised to 40, loading rows 40..79.
   */
  protected void fetch(int noOfRows)
      throws SQLException {
    if (noOfRows < pageSize) {
      noOfRows = pageSize;
    }
    dataVector.ensureCapacity(pageSize);
    ResultSetMetaData metaData = tableResultSet.getMetaData();
    int totalColumns = metaData.getColumnCount();
    ResultSetMap[] rMap = new ResultSetMap[totalColumns];
    // Timestamp columns without a ResultSetMap are read with getTimestamp(), so update() can cast
    // them back to Timestamp when binding.
    boolean[] isTimeStamp = new boolean[totalColumns];
    for (int m = 0; m < totalColumns; m++) {
      Column c = dbColumnModel.getColumnAsCreated(m);
      rMap[m] = c.getResultSetMap();
      isTimeStamp[m] = (c.getType() == Types.TIMESTAMP);
    }

    for (int i = 0; i < noOfRows && dataVector.size() < maxRow && tableResultSet.next(); i++) {
      QuickVector rowVector = new QuickVector();
      rowVector.ensureCapacity(totalColumns);
      for (int j = 1; j <= totalColumns; j++) {
        if (rMap[j - 1] != null)
          rowVector.addElement(rMap[j - 1].getObject(tableResultSet, j));
        else {
          if (isTimeStamp[j - 1])
            rowVector.addElement(tableResultSet.getTimestamp(j));
          else
            rowVector.addElement(tableResultSet.getObject(j));
        }
      }
      // Pads each row with "" for virtual columns added by addColumn(), so fetched rows line up
      // with rows loaded earlier.
      for (int k = 0; k < addedColumnSize; k++)
        rowVector.addElement("");

      dataVector.addElement(rowVector);
    }

    lastAvailableRow =  dataVector.size() - 1;
  }

  protected void close()
      throws SQLException {

    // Pending row edits are flushed first, because the prepared statements they need are closed
    // below.
    rowSelectionChanged();

    if (tableResultSet != null) {
      try {
        tableResultSet.close();
      }
      catch (Exception e) {
      }
      tableResultSet = null;
    }
    if (tableStatement != null) {
      try {
        tableStatement.close();
      }
      catch (Exception e) {
      }
      tableStatement = null;
    }
    for (int i = 0; (updateStatement != null) && (i < updateStatement.size()); i++) {
      try {
        ( (PreparedStatement)updateStatement.elementAt(i)).close();
      }
      catch (Exception e) {
      }
    }
    updateStatement = null;
    for (int i = 0; (insertStatement != null) && (i < insertStatement.size()); i++) {
      try {
        ( (PreparedStatement)insertStatement.elementAt(i)).close();
      }
      catch (Exception e) {
      }
    }
    insertStatement = null;
    for (int i = 0; (deleteStatement != null) && (i < deleteStatement.size()); i++) {
      try {
        ( (PreparedStatement)deleteStatement.elementAt(i)).close();
      }
      catch (Exception e) {
      }
    }
    deleteStatement = null;

    // Only a connection this model opened is closed. One passed in through setConnection() belongs
    // to the caller. dbConnection keeps its reference either way.
    if (selfConnection && dbConnection != null) {
      try {
        dbConnection.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Relies on garbage collection to release statements and a self-created connection if close()
   * was never called. Any pending row edit is flushed at that point too.
   */
  protected void finalize() {
    try {
      close();
    }
    catch (SQLException e) {
      e.printStackTrace();
    }


  }

  /**
     * To create Row Count sql of form "SELECT COUNT(*) FROM...". 
     * If query contains "Order by", then it fetches the statement between
     * "FROM" and "ORDER BY" and constructs the Row Count sql. If the query 
     * contains "LIMIT" for limiting the number of records, then it fetches
     * the statement between "FROM" and "LIMIT" and constructs the Row Count sql. 
     */
  protected void createRowCountSql() {
    // A user row count SQL always takes precedence. The generated one is cleared first so a stale
    // value from an earlier select is never used.
    dbTable.rowCountSql = null;
    if (dbTable.userRowCountSql != null)
      return;

    if (dbTable.selectSql == null)
      throw new RuntimeException("Select sql not set for dbtable");
    // Positions are found in an upper-case copy but cut from the original, so the FROM part keeps
    // its case. Example: "select a from emp order by a" gives "SELECT COUNT(*) from emp ".
    String sql = dbTable.selectSql.toUpperCase();
    sql = sql.trim();

    //create rowcount sql if the select sql is not "SELECT COUNT(" and DISTINCT or GROUP
    if (sql.indexOf("SELECT ") != -1 && sql.indexOf(" COUNT(") == -1 &&
        sql.indexOf(" DISTINCT ") == -1 && sql.indexOf(" GROUP ") == -1) {
      // COUNT(, DISTINCT and GROUP queries are left alone, because COUNT(*) over their FROM clause
      // would not equal the number of rows they return.
      if (sql.indexOf("ORDER BY") != -1) {
        dbTable.rowCountSql = "SELECT COUNT(*) " +
            dbTable.selectSql.substring(sql.indexOf("FROM"),
                                        sql.indexOf("ORDER BY"));
      }
      else if (sql.indexOf(" LIMIT ") != -1) {
        dbTable.rowCountSql = "SELECT COUNT(*) " +
            dbTable.selectSql.substring(sql.indexOf("FROM"), sql.indexOf("LIMIT"));
      }
      else
        dbTable.rowCountSql = "SELECT COUNT(*) " +
            dbTable.selectSql.substring(sql.indexOf("FROM"));
    }
    else
    {
      System.out.println("Unable to automatically create rowcount sql. Optionally you can provide rowcount sql using DBTable.setRowCountSql(String rowCountSql) to get better performance. Refer api for setRowCountSql() for more info.");
    }
  }

  /**
   * Creates the columns from the given query. It internally executes
   * the query.
   */
  protected void createColumnModelFromQuery()
      throws SQLException {

    //if connection is null create the connection.
    if (dbConnection == null) {
      try {
        createDatabaseConnection();
      }
      catch (ClassNotFoundException e) {
        for (int i = 0; (dbTable.errorListenerVector != null) && (i < dbTable.errorListenerVector.size()); i++) {
          if ( ( (DBTableErrorListener)dbTable.errorListenerVector.elementAt(i)).errorOccured(
              2, e.getMessage(), e)) {
            return;
          }
        }

        dbTable.setMessageStart();
        JOptionPane.showMessageDialog(dbTable.getParentFrame(), dbTable.getString(
            "DriverNotFound"));
        dbTable.setMessageEnd();
      }
    }

    // The select SQL is run once only to read its metadata. The statement and result set are
    // closed afterwards.
    Statement statement = dbConnection.createStatement();
    ResultSet rs = null;
    try {
      rs = statement.executeQuery(dbTable.selectSql);
      createColumnModelFromQuery(rs);
    }
    finally {
      if (rs != null) {
        rs.close();
      }
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * Creates the columns from the given resultset.
   */
  protected void createColumnModelFromQuery(ResultSet rs)
      throws SQLException {
    // A new column model drops virtual columns, so fetched rows must not be padded for them any
    // more.
    this.addedColumnSize = 0;
    ResultSetMetaData metaData = null;
    if ( (rs != null)) {
      metaData = rs.getMetaData();

      Vector columnVector = new Vector();

      if (dbTable.debug)
      System.out.println("Database meta data information received from jdbc driver");

      //This loop starts from 1 because this is the metadata information from database.
      for (int i = 1; i <= metaData.getColumnCount(); i++) {

        if (dbTable.debug)
        System.out.println("Column " + i +
                           ": Name: " + metaData.getColumnName(i) + "\n" +
                           "            ReadOnly: " + (!metaData.isWritable(i)) + "\n" +
                           "            Data Type: " + dbTable.getTypeName(metaData.getColumnType(i)));

        Column f = new Column(i, metaData.getColumnName(i));

        f.setReadOnly(!metaData.isWritable(i));

        if (dbTable.header != null)
          f.setHeaderRenderer(dbTable.header);

        f.setHeaderValue(metaData.getColumnLabel(i));

        // Only columnNoNulls makes a column non-nullable. columnNullableUnknown counts as
        // nullable, so "" is accepted.
        f.setNullable( (metaData.isNullable(i) != ResultSetMetaData.columnNoNulls));
        f.setType(metaData.getColumnType(i));
        //From the jdbc doc information:
        //getPrecision() - For numeric data, this is the maximum precision.
        //getScale() - the number of digits to right of the decimal for Numeric and Decimal types.
        //getColumnDisplaySize() - the normal maximum number of chars to use in a display.

        //The following code finds the length of the column.
        int tempLength;
        switch (f.getType()) {
          case java.sql.Types.NUMERIC:
          case java.sql.Types.FLOAT:
          case java.sql.Types.DOUBLE:
          case java.sql.Types.BIGINT:
          case java.sql.Types.DECIMAL:
          case java.sql.Types.INTEGER:
          case java.sql.Types.SMALLINT:
          case java.sql.Types.TINYINT:
          case java.sql.Types.REAL:
            // Some drivers report precision 0. The display size is used instead so the width rule
            // below still has a length.
            f.setPrecision( (metaData.getPrecision(i) == 0) ?
                           metaData.getColumnDisplaySize(i) :
                           metaData.getPrecision(i));
            f.setScale(metaData.getScale(i));
            f.setSigned(metaData.isSigned(i));
            tempLength = f.getPrecision();
            if (dbTable.debug) {
              System.out.println(
                  "            Precision: " + metaData.getPrecision(i) + "\n" +
                  "            Scale: " + metaData.getScale(i) + "\n" +
                  "            Signed: " + metaData.isSigned(i)
                  );
            }
            break;
          default:
            f.setLength(metaData.getColumnDisplaySize(i));
            tempLength = metaData.getColumnDisplaySize(i);
            if (dbTable.debug)
                System.out.println("            Length: " + metaData.getColumnDisplaySize(i));
        }
        // Preferred width shrinks per character as columns get longer and is capped. Examples:
        // length 3 gives 30, 10 gives 60, 30 gives 120, and 50 or more gives 200.
        if (tempLength < 5) {
          f.setPreferredWidth(tempLength * 10);
        }
        else if (tempLength < 25)
          f.setPreferredWidth(tempLength * 6);
        else if (tempLength < 50)
          f.setPreferredWidth(tempLength * 4);
        else
          f.setPreferredWidth(200);
        if (dbTable.debug)
        System.out.println();

        columnVector.addElement(f);
      }
      dbColumnModel.createColumnModel(columnVector);
    }
    else
      createColumnModelFromQuery();
  }

  public void fireTableCellUpdated(int r, int c) {
    super.fireTableCellUpdated(r, c);
  }

  public void fireTableDataChanged() {
    super.fireTableDataChanged();
  }
}
