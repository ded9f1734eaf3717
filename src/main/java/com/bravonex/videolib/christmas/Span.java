/*
 * Pairs a start time and an end time in public mutable fields.
 */
package com.bravonex.videolib.christmas;

public class Span {
  public long startTime;
  public long endTime;

  public Span(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }
}
