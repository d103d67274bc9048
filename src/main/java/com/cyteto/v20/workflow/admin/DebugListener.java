package com.cyteto.v20.workflow.admin;

import java.util.Map;

/**
 * Receives the rows found by the workflow consistency checks of WF, one map of field name to value
 * per row.
 */
public interface DebugListener {

  /**
   * The fields each row should carry, in output order.
   */
  String[] getDebugFields();

  void listRow( Map<String, String> row );

  /**
   * Called once after the last row.
   */
  void finish();

}
