/*
 * Builds and replaces the grid's set of Column objects: placeholder columns before data arrives,
 * or columns named from a list, each given DBTable's header renderer if one is set. Every rebuild
 * goes through createColumnModel, which empties the model first, so columns from two sources are
 * never mixed. getColumnAsCreated finds a column by model index, because the view order changes
 * when the user drags headers.
 */
package quick.dbtable;

import java.sql.Connection;
import java.util.Vector;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Holds the data columns of a DBTable. Column i as created has model index i + 1, because model
 * index 0 is the row header, which is not shown.
 */
class DBTableColumnModel extends DefaultTableColumnModel {
  private DBTable dbTable;
  private Connection dbConnection;

  //true while the columns are the placeholder columns A, B, C, ... rather than ones built from the data.
  public boolean defaultColumnsDisplayed = false;

  void set(DBTable dbTable, DBTableModel dbTableModel) {
    this.dbTable = dbTable;
  }

  void setConnection(Connection dbConnection) {
    this.dbConnection = dbConnection;
  }

  void setDefaultColumns() {
    createDefaultColumns(4);
  }

  /**
   * Columns titled A, B, ... Z, AA, AB, ...
   */
  void createDefaultColumns(int count) {
    QuickVector names = new QuickVector(count);
    for (int i = 0; i < count; i++) {
      String name = "";
      // Counts in base 26 with no zero digit. For i = 27, n = 28 gives 'B', then n = 1 gives 'A',
      // so the name is "AB", the column after "AA".
      for (int n = i + 1; n > 0; n = (n - 1) / 26)
        name = (char) ('A' + (n - 1) % 26) + name;
      names.addElement(name);
    }
    createColumnModelFromNames(names);
    defaultColumnsDisplayed = true;
  }

  void createColumnModelFromNames(QuickVector names) {
    Vector columns = new Vector();
    for (int i = 0; i < names.size(); i++) {
      Column c = new Column(i + 1, String.valueOf(names.elementAt(i)));
      // Without a renderer set on DBTable, the column keeps JTable's default header renderer.
      if (dbTable.header != null)
        c.setHeaderRenderer(dbTable.header);
      columns.addElement(c);
    }
    createColumnModel(columns);
  }

  /**
   * Replaces all columns with the given Columns.
   */
  void createColumnModel(Vector columns) {
    // Removes the front column until none are left; each removal fires a column-removed event.
    while (getColumnCount() > 0)
      removeColumn(getColumn(0));
    for (int i = 0; i < columns.size(); i++)
      addColumn( (TableColumn) columns.elementAt(i));
    defaultColumnsDisplayed = false;
  }

  /**
   * The column whose model index is dataColumn + 1, wherever the user has moved it.
   */
  Column getColumnAsCreated(int dataColumn) {
    for (int i = 0; i < getColumnCount(); i++) {
      if (getColumn(i).getModelIndex() == dataColumn + 1)
        return (Column) getColumn(i);
    }
    // Reached when no column has that model index, for example after removeColumn.
    return null;
  }
}
