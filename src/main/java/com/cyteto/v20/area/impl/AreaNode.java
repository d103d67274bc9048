package com.cyteto.v20.area.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node of the tree of an area, browsed by AreaBrowseView. The root node of an area is made by
 * the area itself; the nodes below it are AreaSubNodes.
 */
public class AreaNode implements Browseable {

  private BuildKey key ;
  private String icon ;
  protected LocalizeableObject caption ;
  private AccessControlKey accessControlKey ;
  private List < Browseable > children = new ArrayList<>() ;

  /**
   * @param key identifies the node within the tree; views of equal keys are equal
   * @param accessControlKey the key below which the access to the node and its children is set
   */
  public AreaNode( BuildKey key, String icon, LocalizeableObject caption, AccessControlKey accessControlKey ) {
    this.key = key ;
    this.icon = icon ;
    this.caption = caption ;
    this.accessControlKey = accessControlKey ;
  }

  public BuildKey getKey() {
    return key ;
  }

  public AccessControlKey getAccessControlKey() {
    return accessControlKey ;
  }

  @Override
  public LocalizeableObject getCaption() {
    return caption ;
  }

  @Override
  public String getIcon() {
    return icon ;
  }

  @Override
  public Collection < Browseable > getChildren() {
    return children ;
  }

  /**
   * Appends a child; children are shown in the order they were added.
   */
  public void add( AreaNode child ) {
    children.add( child );
  }

  /**
   * The view holding the parameters of this node, shown beside the tree while the node is
   * current. Plain nodes have none, so null is returned and the parameter panel is hidden.
   */
  public View getParamView() {
    return null ;
  }

}
