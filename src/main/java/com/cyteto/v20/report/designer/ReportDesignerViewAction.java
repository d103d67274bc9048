/*
 * Timeline action that opens the report designer for one report definition, whose document link is
 * carried as the instance part of the action's reference. It labels the entry with the
 * "ReportDesigner" caption plus the definition's caption and places it in the reporting-and-charts
 * area. It grants access for any input and creates the designer view by loading the linked
 * definition.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.report.OutputFormat;

/**
 * Trigger for report designer
 */
public class ReportDesignerViewAction
implements TimelineViewAction {
  
  public static final LocalizedString CAPTION = Loc.name( "ReportDesigner" );
  public static final String ICON = "report";



  @Override
  public Gui5Ref getName() {

    // The action is identified by the designer view's own reference, REF.
    return ReportDesignerView.REF;
  }

  
  
  @Override
  public String getIcon( ActionString actionString ) {
    
    return ICON;
  }

  
  
  @Override
  public LocalizeableObject getCaption( Application application,
      ActionString actionString ) {
    
    LocalizedString caption = new LocalizedString( CAPTION );

    // add name of report
    
    String instanceId = actionString.getRef().getInstance();
    
    // With an empty instance, or one that is not a valid document link, the caption stays the
    // plain designer caption.
    if( J.notEmpty( instanceId ) ) {

      try {

        DocumentLink link = new DocumentLink( instanceId );
        String name = application.getCaption( link, false );
        caption.append( name );

      } catch( MalformedDocumentLinkException e ) {
      }
    }
    
    return caption;
  }

  
  
  @Override
  public Area getArea( Areas areas, ActionString actionString ) {

    return Areas.getReportingAndChartsArea();
  }

  
  
  @Override
  public boolean getAccess( Application application, 
                            Gui5Ref ref, 
                            DocumentLink link ) {
    
    // Access is granted regardless of the application, reference or link passed in.
    return true;
  }

  
  
  @Override
  public Gui5EnabledView createView( Gui5Application application, 
                                     Gui5Ref ref ) {
    
    // Obtain definition of report
    
    Document definition = null;
    
    // A malformed instance is rethrown as an unchecked exception. A link to a missing document
    // produces a message view naming the report instance instead of a designer.
    try {
      
      DocumentLink link = new DocumentLink( ref.getInstance() );
      
      definition = application.load( link );
      
    } catch( MalformedDocumentLinkException ex ) {
      
      throw new RuntimeException( ex );
    
    }  catch( DataNotFoundException ex ) {
      
      return application.createMessageView( ex, 
                                            Phrase.notFound( Loc.name( "Report" ).append( ref.getInstance() ) ).toString( application ) );
    }

    // Show report designer
    
    return new ReportDesignerView( definition, null, OutputFormat.VIEW );
  }
}
