/*
 * Holds the criteria and display options for a history report. A field, a user id and a time range
 * filter rows, while ascending and internalValues are only stored and returned. Criteria left
 * unset do not restrict.
 */
package com.cyteto.v20.history.report;

import com.cyteto.v20.J;

import java.time.LocalDateTime;

public class HistoryFilterAndSettings {

  private String field;
  private Integer userId;
  private LocalDateTime from;
  private LocalDateTime to;
  private boolean ascending = false;

  // show internal values
  private boolean internalValues = false;


  public String getField() {
    return field;
  }


  public void setField( String field ) {
    this.field = field;
  }


  public Integer getUserId() {
    return userId;
  }


  public void setUserId( Integer userId ) {
    this.userId = userId;
  }


  public void setFrom( LocalDateTime from ) {
    this.from = from;
  }


  public LocalDateTime getTo() {
    return to;
  }


  public void setTo( LocalDateTime to ) {
    this.to = to;
  }


  public LocalDateTime getFrom() {
    return from;
  }
  
  
  /**
   * Rows must pass every set criterion. from and to are inclusive, since only times strictly
   * before from or after to are rejected, and a row without a time passes the range.
   */
  public boolean matches( HistoryReportRow row ) {
    if ( field != null && !J.equal( row.getField(), field ) ) {
      return false;
    }
    if ( userId != null && row.getUser() != userId.intValue() ) {
      return false;
    }
    if ( row.getTime() != null ) {
      if ( from != null && row.getTime().isBefore( from ) ) {
        return false;
      }
      if ( to != null && row.getTime().isAfter( to ) ) {
        return false;
      }
    }
    return true;
  }


  public boolean getAscending() {
    return ascending;
  }


  public void setAscending( boolean ascending ) {
    this.ascending = ascending;
  }


  public boolean getInternalValues() {
    return internalValues;
  }


  public void setInternalValues( boolean internalValues ) {
    this.internalValues = internalValues;
  }


  /**
   * A transaction matches when at least one of its rows does; with no rows it does not match.
   */
  public boolean matches( HistoryTransaction transaction ) {
    for ( HistoryReportRow row : transaction.getRows( true ) ) {
      if ( matches( row ) ) {
        return true;
      }
    }
    return false;
  }

}
