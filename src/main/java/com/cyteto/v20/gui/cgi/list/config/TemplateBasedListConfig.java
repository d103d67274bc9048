/*
 * Builds a list configuration for one field of a template document. It starts from a default
 * ListConfig and copies all its bean properties. Per-field template properties then override
 * single settings, and the field's own row and list actions are appended. The constructor works in
 * a fixed order (bulk copy, then overrides, then actions), so template values win over defaults
 * and default actions come before field actions. Buttons are kept separately and returned
 * unchanged by getButtons.
 */
package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.gui.cgi.list.ListAction;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.gui.util.FieldUtils;

import java.util.ArrayList;

import org.apache.commons.beanutils.BeanUtils;

public class TemplateBasedListConfig extends ListConfig {

  /**
   * Buttons returned by getButtons. Set once in the constructor and not null afterwards, because a
   * missing argument is replaced by buttons built from the template field.
   */
  private Buttons buttons;


  /**
   * Uses the shared DefaultListConfig instance as the source of defaults and hands everything else
   * to the four-argument constructor.
   */
  public TemplateBasedListConfig(
      Document template,
      String field,
      Buttons buttons) {

    this(DefaultListConfig.getInstance(), template, field, buttons);
  }


  /**
   * Fills this config from defaultConfig, or from the application's ListConfig component when
   * defaultConfig is null, then applies the field's template properties. A failure during the bulk
   * copy is logged and rethrown unchecked, so construction fails instead of returning a partly
   * filled config.
   */
  @Deprecated
  public TemplateBasedListConfig(
      ListConfig defaultConfig,
      Document template,
      String field,
      Buttons buttons) {

    this.buttons = buttons;
    if ( this.buttons == null ) {
      this.buttons = new TemplateBasedButtons( new DocumentBasedField( template, field ) );
    }

    if ( defaultConfig == null ) {

      Application application = template.getApplication();
      defaultConfig = application.getComponentOfType( ListConfig.class );
    }

    try {

      // BeanUtils.copyProperties copies every readable property of defaultConfig onto this object
      // through its setters. List-valued properties end up referring to the same list objects.
      BeanUtils.copyProperties( this, defaultConfig );

      // Replaces the shared action lists with private copies, so the addRowAction and
      // addListAction calls at the end extend only this config and leave defaultConfig's lists
      // untouched.
      setRowActions( new ArrayList<>( getRowActions() ) );
      setListActions( new ArrayList<>( getListActions() ) );

      // Sortable columns is set explicitly from defaultConfig after the bulk copy; the
      // SortableColumns template property further down may still override it.
      setSortableColumns( defaultConfig.getSortableColumns() );

    }
    catch (Exception ex) {

      // The cause is written to the application log before being wrapped, since callers only see
      // an unchecked RuntimeException.
      template.getApplication().log( ex );
      throw new RuntimeException( ex );
    }

    // Each property below is optional. A null lookup keeps the copied default, and a present value
    // replaces it, read as boolean, string or int to match the setter.
    Value property = template.getProperty( field, "ListEarlyResolve" );
    if ( property != null ) {

      setEarlyResolve( property.booleanValue() );
    }

    property = template.getProperty( field, "ListShowCheckBox" );
    if ( property != null ) {

      setShowCheckBox( property.booleanValue() );
    }

    property = template.getProperty( field, "ListShowIndex" );
    if ( property != null ) {

      setShowIndex( property.booleanValue() );
    }

    property = template.getProperty( field, "ListShowIcon" );
    if ( property != null ) {

      setShowIcon( property.booleanValue() );
    }

    property = template.getProperty( field, "ListShowType" );
    if ( property != null ) {

      setShowType( property.booleanValue() );
    }

    property = template.getProperty( field, "ListShowStateIcon" );
    if ( property != null ) {

      setShowStateIcon( property.booleanValue() );
    }

    property = template.getProperty( field, "ListTemplate" );
    if ( property != null ) {

      setTemplate( property.stringValue() );
    }

    property = template.getProperty( field, "ListGroup" );
    if ( property != null ) {

      setGroupField( property.stringValue() );
    }

    property = template.getProperty( field, "NewAction" );
    if ( property != null ) {

      setNewAction( property.stringValue() );
    }

    property = template.getProperty( field, "OpenAction" );
    if ( property != null ) {

      setOpenAction( property.stringValue() );
    }

    property = template.getProperty( field, "UseAjaxToOpen" );
    if ( property != null ) {

      setUseAjaxToOpen( property.booleanValue() );
    }

    property = template.getProperty( field, "FindAction" );
    if ( property != null ) {

      setFindAction( property.stringValue() );
    }

    property = template.getProperty( field, "DeleteDocuments" );
    if ( property != null ) {

      setDeleteDocuments( property.booleanValue() );
    }

    property = template.getProperty( field, "ShowFilter" );
    if ( property != null ) {

      setShowFilter( property.booleanValue() );
    }

    property = template.getProperty( field, "ShowQuicksearch" );
    if ( property != null ) {

      setShowQuicksearch( property.booleanValue() );
    }

    // Both spellings, ShowQuicksearch and ShowQuickSearch, feed the same setting; when a field
    // defines both, this later one wins.
    property = template.getProperty( field, "ShowQuickSearch" );
    if ( property != null ) {

      setShowQuicksearch( property.booleanValue() );
    }

    property = template.getProperty( field, "Collection" );
    if ( property != null ) {

      setSelectionCollection( property.stringValue() );
    }

    property = template.getProperty( field, "Query" );
    if ( property != null ) {

      setSelectionQuery( property.stringValue() );
    }

    property = template.getProperty( field, "ScrollAmount" );
    if ( property != null ) {

      setScrollAmount( property.intValue() );
    }

    property = template.getProperty( field, "PageSize" );
    if ( property != null ) {

      setPageSize( property.intValue() );
    }

    property = template.getProperty( field, "ScrollIncrease" );
    if ( property != null ) {

      setScrollIncrease( property.intValue() );
    }

    property = template.getProperty( field, "ListMaxDisplaySize" );
    if ( property != null ) {

      setMaxDisplaySize( property.intValue() );
    }

    property = template.getProperty( field, "ShowTree" );
    if ( property != null ) {

      setShowTree( property.booleanValue() );
    }

    property = template.getProperty( field, "ShowTypeInCaption" );
    if ( property != null ) {

      setShowTypeInCaption( property.booleanValue() );
    }

    property = template.getProperty( field, "ShowCaption" );
    if ( property != null ) {

      setShowCaption( property.booleanValue() );
    }

    property = template.getProperty( field, "ShowSum" );
    if ( property != null ) {

      setShowSum( property.booleanValue() );
    }

    property = template.getProperty( field, "SlimDisplay" );
    if ( property != null ) {

      setSlimDisplay( property.booleanValue() );
    }

    property = template.getProperty( field, "Width" );
    if ( property != null ) {

      setWidth( property.intValue() );
    }

    property = template.getProperty( field, "SortableColumns" );
    if ( property != null ) {

      setSortableColumns( property.booleanValue() );
    }

    property = template.getProperty( field, "OrderRows" );
    if ( property != null ) {

      setOrderRows( property.booleanValue() );
    }

    property = template.getProperty( field, "OrderRowsColumn" );
    if ( property != null ) {

      setOrderRowsColumn( property.stringValue() );
    }

    // Field-defined actions are appended after the actions copied from the default config, so the
    // default entries come first in each list.
    DocumentField templateField = template.getField( field );
    for (RowAction rowAction : FieldUtils.getRowActions( templateField )) {

      addRowAction( rowAction );
    }

    for (ListAction listAction : FieldUtils.getListActions( templateField, template.getApplication() )) {

      addListAction( listAction );
    }
  }


  /**
   * Returns the buttons fixed in the constructor: either the ones passed in or the template-based
   * fallback.
   */
  @Override public Buttons getButtons() {

    return this.buttons;
  }

}
