/*
 * A checked exception that carries an int code and a message. Both toString and getMessage pass
 * the stored message through CPExceptionFactory.resolveMessage before returning it.
 */
package oz.framework.scheduled;

public class ScheduledDataException extends Exception {
  private String message="";
  private int code = 0;
  public ScheduledDataException(int errorCode, String msg) {
    this.message = msg;
    this.code = errorCode;
  }

  public int getCode() {
    return  this.code;
   }

  public String toString() {
    return  oz.framework.policy.CPExceptionFactory.resolveMessage(message);
   }

  public String getMessage() {
    return oz.framework.policy.CPExceptionFactory.resolveMessage(message);
   }
}
