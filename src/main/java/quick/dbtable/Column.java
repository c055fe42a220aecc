/*
 * Holds the database properties of one grid column next to the Swing column data: SQL type,
 * nullability, read-only flag, size figures, and an optional DataMap and ResultSetMap. The fields
 * are plain values that whoever builds the columns sets. Nothing here validates them.
 */
package quick.dbtable;

import javax.swing.table.TableColumn;

/**
 * A table column with the database properties of the data behind it. Model index 0 is the row
 * header, so the first data column has model index 1.
 */
public class Column extends TableColumn {
  /**
   * The defaults leave a column with no metadata editable and accepting empty values.
   */
  private boolean readOnly = false;
  private boolean nullable = true;
  private boolean signed = false;
  /**
   * Stays 0 until set, which matches none of the DATE, TIME or TIMESTAMP cases DBTypeMap switches
   * on, so those conversions are skipped.
   */
  private int type;
  private int precision;
  private int scale;
  private int length;
  private DataMap dataMap;
  private ResultSetMap resultSetMap;

  //virtual columns are added by DBTable.addColumn() and are never written to the database.
  boolean virtual = false;

  /**
   * Only the header value is set. TableColumn.getIdentifier falls back to the header value while
   * no identifier is set, which Proxy relies on when it looks up getters for columns it didn't
   * create.
   */
  public Column(int modelIndex, String name) {
    super(modelIndex);
    setHeaderValue(name);
  }

  public boolean getReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean getNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  /**
   * The column's type from java.sql.Types.
   */
  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getPrecision() {
    return precision;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public void setSigned(boolean signed) {
    this.signed = signed;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public DataMap getDataMap() {
    return dataMap;
  }

  public void setDataMap(DataMap dataMap) {
    this.dataMap = dataMap;
  }

  public ResultSetMap getResultSetMap() {
    return resultSetMap;
  }

  public void setResultSetMap(ResultSetMap resultSetMap) {
    this.resultSetMap = resultSetMap;
  }

  public boolean isVirtual() {
    return virtual;
  }
}
