/*
 * Turns edited cell values, often text, into objects ready for JDBC binding, guided by the
 * column's SQL type and by the class of a sample value from the first row.
 */
package quick.dbtable;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Turns a cell value into the object to bind for its column.
 */
class DBTypeMap {

  /**
   * null or "" gives null. DATE, TIME and TIMESTAMP columns give java.sql.Date, Time and Timestamp,
   * from a java.util.Date or from text. Otherwise a value of another class than firstRowValue is
   * built as that class from its text, e.g. "42" into an Integer, where the class has a String
   * constructor. Anything else is returned as it is.
   */
  static Object createObject(Object firstRowValue, Column column, Object value) {
    // Empty text counts as null, so clearing a cell binds SQL NULL.
    if ( (value == null) || "".equals(value))
      return null;
    // Used only in the branches where value is a java.util.Date.
    long time = (value instanceof java.util.Date) ? ( (java.util.Date) value).getTime() : 0;
    switch (column.getType()) {
      case Types.DATE:
        if (value instanceof java.sql.Date)
          return value;
        // Text must follow the JDBC escape formats that the valueOf methods accept
        // (yyyy-[m]m-[d]d, hh:mm:ss, or both with optional fractions); other text throws
        // IllegalArgumentException to the caller.
        return (value instanceof java.util.Date) ? new java.sql.Date(time) : java.sql.Date.valueOf(value.toString().trim());
      case Types.TIME:
        if (value instanceof Time)
          return value;
        return (value instanceof java.util.Date) ? new Time(time) : Time.valueOf(value.toString().trim());
      case Types.TIMESTAMP:
        if (value instanceof Timestamp)
          return value;
        return (value instanceof java.util.Date) ? new Timestamp(time) : Timestamp.valueOf(value.toString().trim());
    }
    // With no first-row sample there is no class to convert to.
    if ( (firstRowValue == null) || (firstRowValue.getClass() == value.getClass()))
      return value;
    try {
      // For an Integer sample and the value "42" this gives Integer 42; a value whose text that
      // constructor rejects falls into the catch.
      return firstRowValue.getClass().getConstructor(String.class).newInstance(value.toString());
    }
    catch (Exception e) {
      //the class can't be built from this text; the database converts or rejects the value.
      return value;
    }
  }
}
