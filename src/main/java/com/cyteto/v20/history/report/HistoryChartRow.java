/*
 * Holds one chart row: a document link and its history entry, whose value is the field's old
 * value, plus a new value that is set afterwards.
 */
package com.cyteto.v20.history.report;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.history.HistoryEntry;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * A row of the history chart: one history entry of a document field
 * with its old and new value.
 */
public class HistoryChartRow {

  private final DocumentLink document;

  private final HistoryEntry historyEntry;

  /**
   * Null until HistoryChartBackend sets it, and stays null when no later entry or current field
   * value supplies one.
   */
  private Value newValue;


  public HistoryChartRow( DocumentLink document, HistoryEntry historyEntry ) {
    this.document = document;
    this.historyEntry = historyEntry;
  }


  public DocumentLink getDocument() {
    return document;
  }


  public String debug() {
    return getDocument() + " " + getDate() + " " + getTime() + " " + getUserId() + " " + getField()
        + ":     \"" + getOldValue() + "\" -> \"" + getNewValue() + "\"";
  }


  public Value getNewValue() {
    return newValue;
  }


  public Value getOldValue() {
    // The entry's stored value is the value the field had before the change.
    return historyEntry.getValue();
  }


  public Integer getUserId() {
    return historyEntry.getUser();
  }


  public LocalTime getTime() {
    return historyEntry.getTimestamp().getLocalTime();
  }


  public LocalDate getDate() {
    return historyEntry.getTimestamp().getLocalDate();
  }

  public void setNewValue( Value newValue ) {
    this.newValue = newValue;
  }


  public String getField() {
    return historyEntry.getField();
  }

  
  public byte getHistType() {
    return historyEntry.getType();
  }
}
