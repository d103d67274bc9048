/*
 * Acts as a node in the action-name tree that AclTree builds, and opens action documents when it
 * is clicked. Each node stores its own path segment as name and, once AclTree has loaded, the full
 * dot-joined path as actionName, along with the application it uses to show results. When
 * showActionsAsList is set, leaves open the single action and branches toggle open and run a query
 * for actions under their prefix. Otherwise a click fetches and shows the action document
 * directly. Names under "other." are converted back to their underscore form before any lookup.
 */
package com.cyteto.v20.access.acl.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.tree.TreeNode;
import com.cyteto.v20.util.tree.impl.AbstractTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class AclMenuEntry 
extends AbstractTreeNode 
implements MenuEntry, ApplicationComponent {

  /**
   * Toggled by click in list mode and read by getImage to pick the open or closed folder icon.
   */
  private boolean expanded = false;
	private String  name;
	/**
	 * Must be set before click runs, because click calls startsWith on it.
	 */
	private String  actionName;
	public boolean  showActionsAsList;
	private Application application;
	private LocalizedString caption;
	private MenuEntry parent;

	
	
  /**
	 * Constructs a menu entry.
	 * 
	 * @param name name of this menu entry
	 * @param showActionsAsList true to show actions as a list
	 */
	public AclMenuEntry( String name, boolean showActionsAsList) {
		this.name = name;
		this.showActionsAsList = showActionsAsList;
	}

	
	
	/**
	 * True if the option is visible.
	 * 
	 * @return
	 */
	public boolean getVisible() {
		return true;
	}

	
	/**
	 * True if the option is enabled.
	 * 
	 * @return
	 */
	public boolean getEnabled() {
		return true;
	}
	

	/**
	 * The name of an image.
	 * 
	 * @return
	 */
	public String getImage() {
	  // Without list mode no icon is supplied at all.
	  if ( showActionsAsList) {
      if ( isLeaf()) {
        return "menu_action_12.gif"; 
      } else {
        if ( expanded) {
          return "folderopen_16.gif"; 
        } else {
          return "folder_16.gif"; 
        }
      }
	  } else {
	    return null;
	  }
	}

	
	/**
	 * Image in disabled state.
	 * 
	 * @return
	 */
	public String getDisabledImage() {
		return null;
	}
	

	/**
	 * True if getChildren may be called without problems.
	 * 
	 * @return
	 */
	public boolean getChildrenResolved() {
		return true;
	}


  @Override
  public boolean hasAction() {
    // In list mode branches are clickable too, because clicking one expands it and runs a query.
    if ( showActionsAsList) {
      return true;
    } else {
      return isLeaf();
    }
  }


  @Override
  public void click() {

    String realActionName = actionName;
    String sep = ".";
    
    // Turns tree paths under the other folder back into stored names. For example, "other.foo.bar"
    // becomes "foo_bar" and the separator becomes "_", so the prefix query below searches for
    // "foo_bar_".
    if ( realActionName.startsWith( "other.")) {
      realActionName = StringUtils.after( realActionName, "other.").replace( '.', '_');
      sep = "_";
    }
    
        
    if ( showActionsAsList) {
      if ( isLeaf()) {
  	    DocumentLink link = new DocumentLink( "Actions", "Action", new Value( realActionName));
  	    try {
  	      application.show( link);
        } catch ( Exception ex) {
          application.show( ex);
        }
      } else {
        
        expanded = !expanded;
        
        // Only the moment of opening runs a query; collapsing does nothing more. The "other"
        // folder itself has no prefix to search for, so it never queries.
        if ( expanded && ! actionName.equals( "other")) {
          Query query = Query.create( true, "Action"); 
          query.setName( realActionName);
          // Matches action names against the node's name plus the separator, so the node's own
          // exact name is not part of the prefix pattern.
          query.add( Query.exp( "Name", "~*", new Value( realActionName + sep)));
          query.setSorting( new DescriptiveSorting( application)); 
          
          try {
            application.show( application.perform( query, "Actions"));
          } catch ( ApplicationException ex) {
            application.show( ex);
          }
        }
      }
    } else {
      // Non-list mode fetches the document first and shows the document rather than the link.
      DocumentLink link = new DocumentLink( "Actions", "Action", new Value( realActionName));
      try {
        application.show( application.getDocument( link));
      } catch ( Exception ex) {
        application.show( ex);
      }
    }    
    
  }


  @Override
  public boolean getSelectable() {
    return false;
  }


  @Override
  public boolean getSelected() {
    return false;
  }


  @Override
  public void setSelected(boolean b) {
  }


  @Override
  public boolean getExpanded() {
    return expanded;
  }


  @Override
  public void setExpanded(boolean b) {
    this.expanded = b;
  }


  @Override
  public MenuEntryRenderer getRenderer() {
    return null;
  }


  @Override
  public Scroller getScroller() {
    return null;
  }


  @Override
  public boolean getExpandable() {
    return ! isLeaf();
  }


  @Override
  public boolean getBold() {
    return false;
  }


  @Override
  public String getSecondaryImage() {
    return null;
  }
  
  
  public String getName() {
    return name;
  }


  @Override
  protected Collection<TreeNode> createCollection() {
    // An ArrayList keeps children in the order AclTree adds them.
    return new ArrayList<>();
  }


  public void setActionName(String actionName) {
    this.actionName = actionName;
  }


  public void setApplication(Application application) {
    this.application = application;
  }


  @Override
  public LocalizedString getCaption() {
    // Without an explicit caption, the raw segment name is used as the text of a localized string.
    if ( caption == null) {
      return new LocalizedString( "Acl", name);
    } else {
      return caption;
    }
  }


  public void setCaption(LocalizedString caption) {
    this.caption = caption;
  }


  @Override
  public MenuEntry getParent() {
    return parent;
  }


  @Override
  public void setParent(MenuEntry parent) {
    this.parent = parent;
  }


  @Override
  public boolean hasSecondaryAction() {
    return false;
  }


  @Override
  public void clickSecondary() {
  }

  
  @Override
  public TreeNode find(String name) {
    // Searches only direct children, not deeper levels, and returns the first child whose name
    // matches under StringUtils.equal with the given flags.
    if ( ! isLeaf()) {
      Iterator<TreeNode> iterator = iterator();
      while (iterator.hasNext()) {
        TreeNode child = iterator.next();
        if ( StringUtils.equal( name, child.getName(), true, false, false)) {
          return child;
        }
      }
    }
    
    return null;
  }
	
}
