package com.galtario.audition.data;

/**
 * One edit of a session: its edit_type name, its value, and the range it applies to (null bounds
 * mean the whole file).
 */
public class Filter {

  private String name;
  private String value;
  private Double startPoint;
  private Double endPoint;

  public Filter(String name, String value, Double startPoint, Double endPoint) {
    this.name = name;
    this.value = value;
    this.startPoint = startPoint;
    this.endPoint = endPoint;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public Double getStartPoint() {
    return startPoint;
  }

  public Double getEndPoint() {
    return endPoint;
  }
}
