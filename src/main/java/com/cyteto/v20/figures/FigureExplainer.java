/*
 * Writes an indented trace of nested figure calculations. enter logs a '>' line and deepens the
 * indent; leave logs a '<' line with the outcome and restores it. Calls must be paired or the
 * depth drifts. Each line goes to the shared "explainer" logger and, once startLocaLogging has
 * run, to an in-memory log as well.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.BSM;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.StringUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class FigureExplainer {

  public static final Logger logger = BSM.getLogger( "explainer" );
  private static AtomicInteger idGenerator = new AtomicInteger();

  private int id = idGenerator.getAndIncrement();
  /**
   * This is the current nesting depth; each line is prefixed with this many dashes.
   */
  int level = 0;
  private MemoryLog localLog;


  public void enter( FigureFactory factory, FigureParam param ) {

    level++;

    Document doc = param.getDocument();
    String info = StringUtils.repeat( "-", level ) + "> #" + id + ": " +
        doc.getType() + " " + doc.getId() + " " + factory.getFigureId();

    log(info);
  }


  private void log( String s ) {

    logger.fatal( s );
    if ( localLog != null )
      localLog.info( Loc.untranslated( s ) );
  }


  public void leave( FigureFactory factory, FigureParam param, Result result ) {

    Document doc = param.getDocument();

    String value = "null";
    if ( result != null ) {

      // For an error result the error type's name is printed instead of a value.
      if ( result.getType().isError() ) {

        value = result.getType().name();

      } else if ( result.getValue() != null && result.getValue().getValue() != null ) {

        value = result.getValue().getValue().stringValue();
      }
    }

    String info = StringUtils.repeat( "-", level ) + "< #" + id +  ": " +
        doc.getType() + " " + doc.getId() + " " + factory.getFigureId() +
        " => " + value;

    log( info );

    level--;
  }


  public void startLocaLogging() {

    localLog = new MemoryLog();
  }


  public MemoryLog getLocalLog() {

    // If local logging never started, the fresh empty log returned here is not kept, so nothing
    // written later reaches it.
    return localLog == null ? new MemoryLog() : localLog;
  }
}
