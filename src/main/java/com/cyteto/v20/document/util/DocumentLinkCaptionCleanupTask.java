/*
 * Runs DocumentLinkCaptionCleanup.execute in the background for the task's context, reporting
 * success or failure through a Response.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.background.async.Response;
import com.cyteto.v20.background.async.Task;
import com.cyteto.v20.document.Document;

/**
 * Background task that updates the document link captions for the
 * context document.
 */

public class DocumentLinkCaptionCleanupTask extends Task {
  
  
  public DocumentLinkCaptionCleanupTask() {
  }
  

  public DocumentLinkCaptionCleanupTask( Document document ) {
    super( document, null, false );
  }
  
  
  @Override
  public Response perform( Application application ) {

    // Without a context nothing is updated and a failed Response is returned. With one, success is
    // reported whatever the cleanup did, because execute logs its own errors instead of throwing.
    if( getContext() != null ) {
    
      DocumentLinkCaptionCleanup.execute(
        application, getContext()
      );

      return new Response( true, "all document link captions updated" );
    
    }
    
    else {
      
      return new Response( false, "no context document found" );
      
    }
    
  }
  
  
}
