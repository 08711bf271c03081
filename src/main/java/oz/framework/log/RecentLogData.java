/*
 * Mutable holder for error-mail state: when the last mail was sent, the end offset of the last log
 * part sent, and a byte buffer. It has only getters and setters and no logic.
 */
package oz.framework.log;

public final class RecentLogData {

  /**
   * 마지막으로 에러 메일이 전송된 시간
   */
  private long lastSentTime;

  // 마지막으로 전송한 로그 파일의 끝부분 위치
  private int offset;
  
  private byte[] byteArray;

  public long getLastSentTime() {
    return lastSentTime;
  }

  public void setLastSentTime(long lastSentTime) {
    this.lastSentTime = lastSentTime;
  }

  public int getOffset() {
    return offset;
  }
  public void setOffset(int offset) {
    this.offset = offset;
  }
  
  public byte[] getByteArray() {
    return byteArray;
  }
  public void setByteArray(byte[] byteArray) {
    this.byteArray = byteArray;
  }
}
