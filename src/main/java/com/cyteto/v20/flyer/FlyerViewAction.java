/*
 * Opens a Flyer folder as a view. Each method takes the folder id from the ref instance text after
 * "flyer?list=" and loads the Flyer/Folder document with it. `getAccess` lets FlyerAdmin holders
 * in, and judges other users by the access level of the folder's linked document or, when there is
 * none, of the folder itself. `createView` chooses a plugin view or a simple document view, and
 * `getCaption` shows the folder's own caption.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.FlyerPluginView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.PluginViewAction;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

public class FlyerViewAction extends PluginViewAction {

  public FlyerViewAction( String id ) {
    
    super( 
      id, "fff_folder_page", Loc.name( "Folder" ), null, "Flyer"
        );
    
  }
  
  @Override
  public boolean getAccess(
      Application application, 
      Gui5Ref ref, 
      DocumentLink folderLink ) {
    
    // Holders of this credential get access at once, without the folder being loaded.
    Credential adminCredential = 
        new Credential( 
            "FlyerAdmin", 
            new LocalizedString( 
                "Flyer", "FlyerAdmin" ) 
            );
    
    boolean access = 
        application.getAcl().enabled( 
            adminCredential, 
            false 
            );
    
    
    if ( ! access ) {
        // user may be allowed to view this particular folder if he also 
        // has access to the related document being displayed in the
        // flyer
        
        String instance = ref.getInstance();
        String folderId = StringUtils.after( instance, "flyer?list=" );
        try {
          Document folder = application.load( new DocumentLink( "Flyer", "Folder", new Value( folderId ) ) );
          // When the folder's Document link yields nothing, the folder's own access level is
          // checked instead of the linked document's.
          Document docToDisplay = folder.followLinkSilent( "Document" );
          
          boolean granted;
          if ( docToDisplay == null ) {
            granted = folder.getAccess() >= 2;
          } else {
            granted = docToDisplay.getAccess() >= 2;
          }
          
          // The ShowFlyer policy for the linked document's type is consulted only when such a
          // document exists and the level check passed. Its result replaces `granted`.
          if ( granted && docToDisplay != null ) {
            // check policy
            granted = application.getAcl().enabledOrNull( 
                new DocumentActionKey( docToDisplay.getType(), "ShowFlyer" ), true );
          }
          
          access = granted;
          
        } catch ( Exception e ) {
          access = false;
        }
        
    }    
    
    return access;
    
  }
  
  @Override
  protected Gui5EnabledView createView( 
      Gui5Ref ref, 
      String icon, 
      LocalizeableObject caption,
      Gui5Application application ) {
    
    String instance = ref.getInstance();
    String folderId = StringUtils.after( instance, "flyer?list=" );

    Document folder = null;
    try {      
      // Only `DataNotFoundException` is caught and logged; the folder then stays null and the
      // method returns null.
      folder = application.load( new DocumentLink( "Flyer", "Folder", new Value( folderId ) ) );
    } catch ( DataNotFoundException ex ) {
      application.log( ex );
    }

    if ( folder != null ) {
      
      // The plugin view needs both the emergency flag and HTML5 support in the browser; otherwise
      // the folder opens as a `SimpleDocumentView`.
      if ( ( EmergencyFlags.useFlyerApplication ) &&
           ( application.getBrowserInfo().getSupportsHTML5() ) ) {
        return new FlyerPluginView( 
            folder, application, ref, icon, caption.toString( application ) 
            );
        
      } else {
        return new SimpleDocumentView( folder );
        
      }
      
    } else {
      return null;
    }

  }

  @Override
  protected LocalizeableObject getCaption( Gui5Ref ref, Application application ) {
    
    LocalizeableObject caption = super.getCaption( ref, application );

    String instance = ref.getInstance();
    String folderId = StringUtils.after( instance, "flyer?list=" );

    // When the id is null the superclass caption is kept. Otherwise the folder's caption is used
    // untranslated.
    if ( folderId != null ) {
      caption = Loc.untranslated( application.getCaption( new DocumentLink( "Flyer", "Folder", new Value( folderId ) ) ) );
    }
    
    return caption;
    
  }

  
}
