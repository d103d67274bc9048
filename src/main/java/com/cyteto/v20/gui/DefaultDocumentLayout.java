/*
 * Holds layout options and applies them to a view. The options are a toolbar flag, a starting row,
 * included and excluded field names, and spacing. Each install builds a StandardLayout for a
 * document, configures it, and passes it to ViewFactory along with the target BorderView and the
 * document's gui5 object. The shorter constructors chain to the six-argument one. The static
 * methods only delegate to LayoutUtils.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.util.ObjectUtils;

import java.util.List;
import java.util.Set;

/**
 * Default document widget layout.
 * <p>
 * A convenience class.
 * <p>
 * To be used within your own views.
 */
public class DefaultDocumentLayout implements Views, Colors {

  /**
   * These are set only in the constructors and read on each install, so one instance can lay out
   * several views the same way.
   */
  private boolean withToolbar;
  private int startrow;
  private Set<String> includedFields;
  private Set<String> excludedFields;
  private Integer spacing;

  public DefaultDocumentLayout( boolean withToolbar,
                                int startrow,
                                VisualConfig visualConfig ) {
    // Null field sets mean that neither includeFields nor excludeFields is called. Null spacing
    // means the VisualConfig default is used.
    this( withToolbar, startrow, null, null, null, visualConfig );
  }

  public DefaultDocumentLayout(final VisualConfig visualConfig) {
    // Shows the toolbar and starts at row 0.
    this(true, 0, visualConfig);
  }

  public DefaultDocumentLayout( boolean withToolbar,
                                int startrow,
                                Set<String> includedFields,
                                Set<String> excludedFields,
                                Integer spacing, VisualConfig visualConfig ) {
    this.withToolbar = withToolbar;
    this.startrow = startrow;
    this.includedFields = includedFields;
    this.excludedFields = excludedFields;
    this.spacing = spacing;
    // visualConfig is read only when spacing is null. With no explicit spacing, a null
    // visualConfig throws NullPointerException here.
    if( spacing == null ) {
      this.spacing = visualConfig.getDefaultComponentSpacing();
    }
  }

  /**
   * Will install the default layout, using the
   * document of the view.
   */
  public void install( BorderView view ) {
    install( view, view.getDocument() );
  }

  /**
   * Will install the default layout using a
   * document other than the document of the view.
   */
  public void install( BorderView view, Document document ) {
    // A new StandardLayout is created for each install, so settings never carry over between
    // calls.
    StandardLayout layout = new StandardLayout( document, document.getApplication() );
    layout.setShowStandardToolbar( withToolbar );
    layout.setYOffset( startrow );
    layout.setSpacing( spacing );
    // Only a null set skips the call; an empty set is still passed to the layout.
    if( ObjectUtils.isNotNull( includedFields ) ) {
      layout.includeFields( includedFields );
    }
    if( ObjectUtils.isNotNull( excludedFields ) ) {
      layout.excludeFields( excludedFields );
    }
    // The gui5 object comes from the document's application, not from the view.
    ViewFactory.install(
        layout,
        document, view, document.getApplication().gui5() );
  }

  /**
   * @deprecated Use {@link LayoutUtils#createHtmlPreview(Document)}
   * instead.
   */
  @Deprecated
  public static String createHtmlPreview( Document document ) {
    return LayoutUtils.createHtmlPreview( document );
  }

  /**
   * @deprecated Use {@link LayoutUtils#createDefaultFilters(Document, int)}
   * instead.
   */
  @Deprecated
  public static List<SelectFilter> createDefaultFilters(
                                     Document document,
                                     int index ) {
    return LayoutUtils.createDefaultFilters(
        document, index );
  }

  @Deprecated
  public static String createSearchResultColumnConfig(
                                     CollectionDocument searchResult ) {
    return LayoutUtils.createSearchResultColumnConfig( searchResult );
  }

}
