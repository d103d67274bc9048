package com.cyteto.v20.workflow.admin;

/**
 * Output formats of the workflow debug lists: DebugListenerCsv and DebugListenerHtml.
 */
public enum DebugListOutputFormat {

  Html, Csv;

}
