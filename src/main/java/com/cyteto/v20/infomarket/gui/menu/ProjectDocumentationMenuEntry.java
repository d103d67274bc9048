/*
 * Builds a submenu for one Project or Process document in the project documentation tree, and
 * fills it lazily. On the first checkUpToDate it adds a documentation entry for the document
 * itself, then one entry per child link. Projects, and processes when jobs are shown, become
 * nested instances of this class. Every other child becomes a leaf entry whose main action shows
 * documentation and whose secondary action creates it. The showJobs flag comes unchanged from the
 * root menu.
 */
package com.cyteto.v20.infomarket.gui.menu;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.locale.Loc;

public class ProjectDocumentationMenuEntry extends DynamicMenu {

  private boolean loaded;
  
  private Document document;
  
  private boolean showJobs;
  
  
  
  public ProjectDocumentationMenuEntry( MenuEntry parent, Application application, Document document, boolean showJobs ) {
    // The menu name is the string form of the document's link.
    super( parent, "" + document.createDocumentLink() );
    setApplication( application );
    this.document = document;
    this.showJobs = showJobs;
    setCaption( Loc.untranslated( document.getCaption( false ) ) );
    setExpandable( true );
    String icon = DocumentUtils.getIcon( document );
    if (icon != null)
      setImage( icon + "_i1_16.gif" );
  }


  
  private void load() {
    ValueList children = new ValueList();
    if (document.getType().equals( "Project" )) {
      addDocumentationAction( document.createDocumentLink() );
      if (showJobs) {
        // With jobs shown, milestones and subprojects come before processes; otherwise processes
        // are listed first. Jobs of a process appear only when the flag is set.
        children.addAll( document.collectionValue( "Milestones" ) );
        children.addAll( document.collectionValue( "Subprojects" ) );
        children.addAll( document.collectionValue( "Processes" ) );
      } else {
        children.addAll( document.collectionValue( "Processes" ) );
        children.addAll( document.collectionValue( "Milestones" ) );
        children.addAll( document.collectionValue( "Subprojects" ) );
      }
    } else
    if (document.getType().equals( "Process" )) {
      addDocumentationAction( document.createDocumentLink() );
      if (showJobs) {
        children.addAll( document.collectionValue( "Jobs" ) );
      }
    }
    
    for (Value child : children) {
      // A child whose link cannot be read or whose document cannot be loaded is skipped silently,
      // so one bad link does not stop the rest of the menu.
      try {
        DocumentLink link = child.documentLinkValue();
        boolean asMenu = link.getType().equals( "Project" ) || (link.getType().equals( "Process" ) && showJobs);
        if (asMenu) {
          add( new ProjectDocumentationMenuEntry( this, application, application.getDocument( link ), showJobs ) );
        } else
          addDocumentationAction( link );
      } catch (Exception e) {
      }
    }
  }



  private void addDocumentationAction( DocumentLink link ) {
    SimpleMenuEntry entry = new SimpleMenuEntry( this, application, new ShowDocumentationAction( link, application ) );
    entry.setSecondaryAction( new CreateDocumentationAction( link ) );
    add( entry );
  }
  
  
  
  @Override
  public void checkUpToDate() {
    if (!loaded) {
      // The flag is set before load, so repeated checks never add the children twice.
      loaded = true;
      load();
    }
  }

  
  
  @Override
  public boolean getChildrenResolved() {
    return loaded;
  }


}
