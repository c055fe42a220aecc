/*
 * Lets an application take over error reporting. DBTable keeps these listeners in a list created
 * on the first addErrorListener.
 */
package quick.dbtable;

/**
 * Told of errors instead of a message dialog. Codes: 1 empty value in a non-nullable column,
 * 2 JDBC driver not found, 3 update failed, 5 insert failed, 8 fetching rows failed.
 * Returns true if the error is handled, so no dialog is shown.
 */
public interface DBTableErrorListener {
  public boolean errorOccured(int errorCode, String message, Exception e);
}
