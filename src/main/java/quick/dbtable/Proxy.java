/*
 * Turns Java objects into grid columns and rows by reflection. getAllColumns picks getters and
 * makes Columns whose identifier is the method name and whose header is that name without its
 * prefix. getData then calls, for each object, the getter behind each column in creation order,
 * and appends the object itself as a final cell. Columns must exist before getData runs, because
 * it reads them from dbTable.columnModel.
 */
package quick.dbtable;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;

/**
 * Shows Java objects as rows: one column per getter. A column's identifier is its getter's name.
 */
class Proxy {

  /**
   * Columns for all public no-argument get.../is... methods of the object but getClass, in name
   * order.
   */
  static Vector getAllColumns(Object o, DBTable dbTable) throws Exception {
    // getMethods lists public methods only, inherited ones included.
    Method[] methods = o.getClass().getMethods();
    QuickVector names = new QuickVector();
    for (int i = 0; i < methods.length; i++) {
      String name = methods[i].getName();
      // Comparing a name with getColumnName keeps only names starting with get or is and longer
      // than the prefix, so hashCode, toString or a method named just "get" are dropped.
      if ( (methods[i].getParameterTypes().length == 0) && !Modifier.isStatic(methods[i].getModifiers())
          && (methods[i].getReturnType() != void.class) && !"getClass".equals(name)
          && !name.equals(getColumnName(name)))
        names.addElement(name);
    }
    String[] methodNames = (String[]) names.toArray(new String[names.size()]);
    // getMethods returns methods in no particular order; sorting gives a stable column order.
    Arrays.sort(methodNames);
    return getAllColumns(o, methodNames, dbTable);
  }

  /**
   * Columns for the named no-argument methods, in that order. A name the object has no method for
   * throws NoSuchMethodException.
   */
  static Vector getAllColumns(Object o, String[] methodNames, DBTable dbTable) throws Exception {
    Vector columns = new Vector();
    for (int i = 0; i < methodNames.length; i++) {
      // Called only as a check, so an unknown name throws before any column is returned.
      o.getClass().getMethod(methodNames[i]);
      // Model index i + 1, since index 0 is the row header.
      Column c = new Column(i + 1, getColumnName(methodNames[i]));
      c.setIdentifier(methodNames[i]);
      if (dbTable.header != null)
        c.setHeaderRenderer(dbTable.header);
      columns.addElement(c);
    }
    return columns;
  }

  /**
   * The method name less its get or is prefix. Example: "getFirstName" gives "FirstName".
   */
  static String getColumnName(String methodName) {
    if (methodName.startsWith("get") && (methodName.length() > 3))
      return methodName.substring(3);
    if (methodName.startsWith("is") && (methodName.length() > 2))
      return methodName.substring(2);
    return methodName;
  }

  /**
   * One row for each of the first maxRow objects: the values of the getters behind the table's
   * columns, in the order they were created, then the object itself. A column with no getter
   * (columns named from method names keep only the name) is looked up as get... and is..., and
   * else shows "".
   */
  static QuickVector getData(Vector objects, DBTable dbTable, int maxRow) throws Exception {
    DBTableColumnModel columnModel = dbTable.columnModel;
    QuickVector data = new QuickVector(Math.min(objects.size(), maxRow));
    for (int i = 0; (i < objects.size()) && (i < maxRow); i++) {
      Object o = objects.elementAt(i);
      // One slot more than the columns, for the object appended after the getter values.
      QuickVector row = new QuickVector(columnModel.getColumnCount() + 1);
      for (int j = 0; j < columnModel.getColumnCount(); j++) {
        // Proxy's own columns carry the method name; other columns fall back to their header text,
        // so a header "FirstName" is tried as FirstName, getFirstName and isFirstName.
        Method m = getGetter(o, String.valueOf(columnModel.getColumnAsCreated(j).getIdentifier()));
        // An exception thrown by a getter comes back as InvocationTargetException and aborts the
        // whole load.
        row.addElement( (m == null) ? "" : m.invoke(o));
      }
      row.addElement(o);
      data.addElement(row);
    }
    return data;
  }

  private static Method getGetter(Object o, String name) {
    // The empty prefix comes first so a full method name stored as the identifier matches
    // directly.
    String[] prefixes = {"", "get", "is"};
    for (int i = 0; i < prefixes.length; i++) {
      try {
        return o.getClass().getMethod(prefixes[i] + name);
      }
      catch (NoSuchMethodException e) {
      }
    }
    return null;
  }
}
