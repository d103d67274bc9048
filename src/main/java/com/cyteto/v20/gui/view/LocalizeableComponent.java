/*
 * Contract for view components that carry a translation switch and a caption category. The
 * category is exposed through a deprecated singular-named pair and a plural-named pair.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.ViewComponent;

/**
 * View components that provide automatic text translation
 */
public interface LocalizeableComponent
  extends ViewComponent {


  @Deprecated
  String getCaptionCategory();

  String getCaptionsCategory();


  @Deprecated
  void setCaptionCategory( String captionCategory );

  void setCaptionsCategory( String captionGroup );


  boolean getAutoTranslate();


  void setAutoTranslate( boolean autoTranslate );


}
