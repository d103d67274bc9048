/*
 * Holds the auto-translate flag and the caption category for view components in plain fields
 * behind getters and setters. The deprecated singular-named caption accessors and the plural-named
 * ones read and write the same field. Either pair therefore sees values stored through the other.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Base class for {@link com.cyteto.v20.gui.ViewComponent}, that provide automatic translation.
 */
public abstract class AbstractLocalizeableComponent
  extends AbstractViewComponent
  implements LocalizeableComponent
{


  public AbstractLocalizeableComponent( byte type, String name, Geometry geometry ) {
    super( type, name, geometry );
  }


  /**
   * Translation stays off until setAutoTranslate(true) is called.
   */
  private boolean autoTranslate = false;
  /**
   * Backs both accessor pairs and stays null until one of the setters runs.
   */
  private String captionCategory;


  @Override
  public boolean getAutoTranslate() {
    return autoTranslate;
  }


  @Override
  public void setAutoTranslate( boolean autoTranslate ) {
    this.autoTranslate = autoTranslate;
  }


  @Override
  public String getCaptionsCategory() {
    return captionCategory;
  }


  @Override
  public void setCaptionsCategory( String captionCategory ) {
    this.captionCategory = captionCategory;
  }

  @Deprecated
  @Override
  public String getCaptionCategory() {
    return captionCategory;
  }


  @Deprecated
  @Override
  public void setCaptionCategory( String captionCategory ) {
    this.captionCategory = captionCategory;
  }

}
