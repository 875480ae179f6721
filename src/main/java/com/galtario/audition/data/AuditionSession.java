package com.galtario.audition.data;

/**
 * One row of the session table; status is one of the STATUS_ values.
 */
public class AuditionSession {

  public static final int STATUS_CURRENT = 1;
  public static final int STATUS_INCOMPLETE = 2;
  public static final int STATUS_COMPLETE = 3;

  private Integer sessionId = 0;
  private String sessionType;
  private String fileName;
  private String saveFileName;
  private long startTime;

  public Integer getSessionId() {
    return sessionId;
  }

  public void setSessionId(Integer sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionType() {
    return sessionType;
  }

  public void setSessionType(String sessionType) {
    this.sessionType = sessionType;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getSaveFileName() {
    return saveFileName;
  }

  public void setSaveFileName(String saveFileName) {
    this.saveFileName = saveFileName;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }
}
