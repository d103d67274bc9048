/*
 * A background task that loads the task's context document and recalculates its figures with a
 * zero maximum age. A missing context or any exception becomes an invalid Response carrying a
 * message, rather than being thrown.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.background.async.Response;
import com.cyteto.v20.background.async.Task;
import com.cyteto.v20.document.Document;

public class FigureRecalculationTask extends Task {

  public FigureRecalculationTask() {

  }


  public FigureRecalculationTask( Document doc ) {

    super( doc, null, false);
  }


  @Override
  public Response perform( Application application ) {

    Response result = new Response();
    if ( getContext() != null ) {

      try {
        Document doc = application.load( getContext() );
        doc.recalculateFigures( new FigureAgeDefinition( 0 ), false, true, false );

      } catch ( Exception ex ) {

        result.setValid( false );
        // toString gives the exception class as well as its message.
        result.setMessage( ex.toString() );
      }


    } else {

      result.setValid( false );
      result.setMessage( "no context document found" );
    }

    return result;
  }
}
