package com.cyteto.v20.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

/**
 * What the history view needs from a history manager: walking the history events of a document
 * from the newest to the oldest.
 */
public interface HistoryManagerGuiFacade {

  /**
   * Returns the newest event of the document, or null if it has none.
   */
  HistoryEvent findLast( Application sessionApplication, DocumentLink documentLink );

  /**
   * Returns the event directly before the given one, or the newest event when currentEvent is
   * null; null if there is none.
   */
  HistoryEvent findLast( Application sessionApplication, DocumentLink documentLink, HistoryEvent currentEvent );

}
