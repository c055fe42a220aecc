/*
 * A Vector subclass for rows and row lists. Its two-argument constructors copy each row of the
 * caller's input into a new QuickVector, so later changes to the caller's rows don't reach the
 * grid, and they throw on rows that are neither Vectors nor arrays.
 */
package quick.dbtable;

import java.util.Vector;

/**
 * The Vector used for rows and lists inside the package.
 */
class QuickVector extends Vector {
  QuickVector() {
    super();
  }

  QuickVector(int capacity) {
    super(capacity);
  }

  QuickVector(Vector v) {
    super(v);
  }

  /**
   * With rowsToQuickVector, each row, a Vector or an Object[], is copied into a QuickVector and a
   * row of any other type throws.
   */
  QuickVector(Vector rows, boolean rowsToQuickVector) {
    this(rows.toArray(), rowsToQuickVector);
  }

  QuickVector(Object[] rows, boolean rowsToQuickVector) {
    super(rows.length);
    for (int i = 0; i < rows.length; i++) {
      Object row = rows[i];
      // Rows are copied one level deep: the values inside a row are carried over as they are, so a
      // Vector of Object[] becomes a QuickVector of QuickVectors.
      if (rowsToQuickVector) {
        if (row instanceof Vector)
          row = new QuickVector( (Vector) row);
        else if (row instanceof Object[])
          row = new QuickVector( (Object[]) row, false);
        else
          throw new IllegalArgumentException("Row " + i + " is neither a Vector nor an array: " + row);
      }
      addElement(row);
    }
  }
}
