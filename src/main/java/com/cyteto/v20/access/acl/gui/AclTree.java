/*
 * Builds a tree of AclMenuEntry nodes from every action name the persister reports, splitting
 * names on dots into nested folders. load must be called before the tree has content. A first pass
 * adds one path per name and skips names with a segment that has a leading or trailing space. A
 * second pass walks every flat path from the root, gives each node the application, and rewrites
 * its actionName as its dot-joined path below the root.
 */
package com.cyteto.v20.access.acl.gui;

import com.cyteto.v20.access.acl.migration.OtherKeys;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.action.ActionPersister;
import com.cyteto.v20.util.tree.Path;
import com.cyteto.v20.util.tree.TreeNode;
import com.cyteto.v20.util.tree.TreeUtils;
import com.cyteto.v20.util.tree.impl.AbstractTree;
import com.cyteto.v20.util.tree.impl.PathString;

import java.util.Collection;
import java.util.List;

public class AclTree extends AbstractTree {

	private ActionManager actionManager;
	private Application application;

	
	
	public AclTree( ActionManager actionManager, Application application) {
		this.actionManager = actionManager;
		this.application = application;
	}

	
	@Override
	public TreeNode createNode(String name) {
		// The flag is the inverse of gui4, so list mode is used only outside gui4.
		return new AclMenuEntry( name, ! application.gui4()); // show actions as list only if non-gui4
	}
	

	public void load() {

		ActionPersister persister = actionManager.getPersister();
		Collection<String> allNames = persister.getAllNames( application, true);
		
		for (String name : allNames) {
      
		  final Path path;
		  
		  // A name without dots goes under the OTHER key's folder, with underscores treated as
		  // separators. For example, "foo_bar" becomes the path OTHER name, then "foo", then
		  // "bar".
		  if ( name.indexOf( '.') == -1) {
  		  // is in "other" category
        path = new PathString( OtherKeys.OTHER.getName() + "." + name.replace( '_', '.'), ".");
  		} else {
  		  path = new PathString( name, ".");
   		}
		  
      // names with a part that begins or ends with a space are skipped
		  boolean skip = false;
		  for ( int i=0; i<path.size(); i++) {
		    // Concatenating with an empty string turns each path element into a string even if it
		    // is not one.
		    String part = path.get( i) + "";
		    if ( part.startsWith( " ") || part.endsWith( " ")) {
		      skip = true;
		    }
		  }
		  
      if ( skip) {
        continue;  // skip this entry
      }
		  
      // add creates any missing intermediate nodes; get then returns the leaf, which is cast
      // because createNode always builds AclMenuEntry.
      add( path); // create branches on the fly
      AclMenuEntry newEntry = (AclMenuEntry)get( path);
      newEntry.setActionName( name);
		}
		
		// set application & corrected names
	  for ( Object o : TreeUtils.getFlatPaths( getRoot())) {
	    
	    @SuppressWarnings ( "unchecked")
      List<TreeNode> path = (List<TreeNode>)o;
	  
	    AclMenuEntry entry = (AclMenuEntry)path.get( path.size()-1); 
	    entry.setApplication( application);
	    
	    // change name
	    StringBuffer actionName = new StringBuffer();

	    String sep = "";
	    
	    // Yields, for example, "other.foo.bar" for the leaf that came from "foo_bar", which
	    // AclMenuEntry.click converts back.
	    for ( int p=1; p<path.size(); p++) { // start at 1 because 0 is root
          String name = ((AclMenuEntry)path.get( p)).getName();
          actionName.append( sep); actionName.append( name);
          sep = ".";
	    }
	    
	    entry.setActionName( actionName.toString());
	  }
	}
	

	@Override
	protected TreeNode createRoot() {
		return createNode( "root");
	}
  
  
}
