/*
 * Carries one connection pool's health code, last error text, and free and checked-out connection
 * counts. Package code fills the fields, and read and write move all four across OZ streams in the
 * same fixed order.
 */
package oz.framework.db;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class ConnectionPoolStatus implements Serializable
{
  public static final int OK = 1;
  public static final int DRIVER_ERROR = -1;
  public static final int CONNECTION_ERROR = -2;
  public static final int NOT_ACTIVE = -3;
  /**
   * Starts as OK (1) until package code sets another code.
   */
  private int status = 1;
  private String errorMessage = "";
  int freeConnectionCount;
  int checkedOutConnectionCount;

  void setStatus(int status)
  {
    this.status = status;
  }

  void recordError(Throwable exp) {
    // Stored as "ExceptionClass : message"; only the latest error is kept.
    this.errorMessage = (exp.getClass().getName() + " : " + exp.getMessage());
  }

  /**
   * CONNECTION_ERROR and any code not matched here both give "Fail to make initial connection".
   */
  public String getStatusString() {
    if (this.status == 1)
      return "OK"; 
    if (this.status == -1)
      return "Fail to load or register JDBC driver"; 
    if (this.status == -3) {
      return "-";
    }
    return "Fail to make initial connection";
  }

  public int getStatus()
  {
    return this.status;
  }

  public int getFreeConnectionCount() {
    return this.freeConnectionCount;
  }

  public int getCheckedOutConnectionCount() {
    return this.checkedOutConnectionCount;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * Must read exactly in write's order (int, string, int, int), or the fields shift.
   */
  public void read(OZDataInputStream in)
    throws IOException
  {
    this.status = in.readInt();
    this.errorMessage = in.readString();
    this.freeConnectionCount = in.readInt();
    this.checkedOutConnectionCount = in.readInt();
  }

  public void write(OZDataOutputStream out) throws IOException {
    out.writeInt(this.status);
    out.writeString(this.errorMessage);
    out.writeInt(this.freeConnectionCount);
    out.writeInt(this.checkedOutConnectionCount);
  }
}
