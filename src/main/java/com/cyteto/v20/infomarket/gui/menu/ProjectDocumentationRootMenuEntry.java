/*
 * Top-level menu component for project documentation that fills itself on first use. The first
 * checkUpToDate reads the ShowInProjectDocumentationMenu property of the Job template. It then
 * queries Project documents filtered on ParentProject and adds one ProjectDocumentationMenuEntry
 * per result, passing the flag down so the whole tree uses it. The entry is always visible and
 * enabled and has no action of its own. It reports its children resolved once that load has
 * started.
 */
package com.cyteto.v20.infomarket.gui.menu;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

public class ProjectDocumentationRootMenuEntry extends DynamicMenu implements ApplicationComponent {

  private static final String NAME = "ProjectDocumentationMenu";


  
  private static final LocalizedString CAPTION = new LocalizedString( "Menu", "Project documentation" );
  
  
  
  
  /**
   * Access control key for this menu, registered under the GUI menu category with the menu's name.
   */
  public static final AccessControlKey KEY = new SimpleKey( GuiAcl.MENU, NAME, Loc.name( NAME ) );


  
  private static final String IMAGE = "folder_project_i1_16.gif";
  
  
  
  private boolean loaded = false;
  
  
  
  public ProjectDocumentationRootMenuEntry( ActionManager actionManager, Application application, AccessControlList accessControlList ) {
    super( null, application, NAME, CAPTION, IMAGE, null );
    setExpandable( true );
  }



  @Override
  public void checkUpToDate() {
    if (!loaded) {
      // Setting the flag first means a later call never repeats the query or adds the projects
      // twice.
      loaded = true;
      boolean showJobs = false;
      Value property = application.getTemplate( "Job" ).getProperty( "ShowInProjectDocumentationMenu" );
      // If the template lacks the property, jobs stay hidden.
      if (property != null)
        showJobs = property.booleanValue();
      Query query = Query.create( false, "Project" );
      query.add( "ParentProject", "=", new Value( (byte) 8 ) );
      CollectionDocument projects = application.perform( query );
      for (Document project : projects) {
        add( new ProjectDocumentationMenuEntry( this, application, project, showJobs ) );
      }
    }
  }



  @Override
  public boolean getVisible() {
    return true;
  }

  
  
  @Override
  public boolean getEnabled() {
    return true;
  }

  
  
  @Override
  public LocalizedString getCaption() {
    return CAPTION;
  }

  
  
  @Override
  public String getImage() {
    return IMAGE;
  }

  
  
  @Override
  public String getDisabledImage() {
    return null;
  }



  @Override
  public boolean getChildrenResolved() {
    return loaded;
  }


  
  @Override
  public boolean hasAction() {
    return false;
  }


  
  @Override
  public String getName() {
    return NAME;
  }



}
