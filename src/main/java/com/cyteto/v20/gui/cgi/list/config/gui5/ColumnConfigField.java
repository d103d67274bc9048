/*
 * Builds column configurations for a list field whose type is 8, or 7 with a DefaultType of
 * DOCUMENT_LINK or none. Columns come either from a comma-separated config string or from
 * template-derived defaults; any other field type goes to ColumnConfigString. The static get
 * decides which of the two private constructors to try and catches their failures. It falls back
 * step by step: multi-template parsing, then a default when no target template is found, then
 * single-template parsing, then the target template's own columns. Both constructors fill the
 * inherited columns list in token order.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.LocalValueListColumn;
import com.cyteto.v20.gui.cgi.list.config.UserBasedColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.config.impl.ListColumnConfigParser;
import com.cyteto.v20.gui.cgi.list.config.impl.StateListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

import java.text.ParseException;
import java.util.Set;
import java.util.StringTokenizer;

public class ColumnConfigField extends ColumnConfig {

  /**
   * For a qualifying field, two target templates and config "Name,column_Total" go to the
   * multi-template constructor. That constructor builds both columns without either template
   * having to define them. Without config text, only the template fallbacks apply.
   */
  public static ColumnConfig get(
      Application application,
      DocumentTemplate template,
      String name,
      Value columnConfig) {

    DocumentField field = template.getField( name );
    byte type = field.getType();

    Value defaultType = field.getProperty( "DefaultType" );
    if ( type == 8 ||
        type == 7 &&
            ( defaultType == null || J.equal( defaultType, new Value( "DOCUMENT_LINK" ) ) ) ) {

      DocumentTemplate targetTemplate = DocumentUtils.findTargetTemplate( application, field, template.getDatastore() );
      Set<DocumentTemplate> targetTemplates = DocumentUtils.findTargetTemplates( application, field, template.getDatastore() );

      // An explicit columnConfig argument takes precedence over the field's ColumnConfig property.
      Value configString = J.notNull( columnConfig )
          ? columnConfig
          : field.getProperty( "ColumnConfig" );

      if ( ! targetTemplates.isEmpty() && J.notNull( configString ) ) {

        try {

          return new ColumnConfigField(
              application,
              targetTemplates,
              configString.stringValue() );
        }
        catch (Exception e) {

          // fall through to the single target template
        }
      }

      if ( targetTemplate == null ) {

        // target is not mapped
        return ColumnConfigDefault.get( application );
      }

      // The system property gui5.options.improved defaults to "0". When it converts to true,
      // template fallbacks use the search-result columns instead of only the descriptive names.
      boolean useImprovedColumns = Value.toBoolean( System.getProperty( "gui5.options.improved", "0" ) );

      if ( J.isNull( configString ) ) {

        return ColumnConfigTemplate.get( application, targetTemplate, ! useImprovedColumns );
      }
      else {

        try {

          return new ColumnConfigField(
              application,
              targetTemplate,
              name,
              configString.stringValue(),
              application.getComponentOfType( ValueFormatContainer.class ),
              application.getComponentOfType( UserBasedColumnConfigContainer.class ) );
        }
        catch (ParseException e) {

          // A config string the parser rejects falls back to the target template's columns instead
          // of failing the list.
          return ColumnConfigTemplate.get( application, targetTemplate, ! useImprovedColumns );
        }
      }
    }

    // Every field type not matched by the test above gets the single-value column layout.
    return ColumnConfigString.get( application, template, field );
  }


  /**
   * Parses the config string against one template. Tokens are split on commas and trimmed. The
   * names $localvalue, $type and $state match regardless of case and produce special columns. Any
   * other name yields a column only when the template has that field, so unknown names are skipped
   * silently.
   */
  private ColumnConfigField(
      Application application,
      DocumentTemplate template,
      String name,
      String configString,
      ValueFormatContainer formatContainer,
      ColumnConfigContainer columnConfigContainer) throws ParseException {

    super( application );

    StringTokenizer tokens = new StringTokenizer( configString, "," );
    while ( tokens.hasMoreTokens() ) {

      ListColumnConfigParser parser = new ListColumnConfigParser( tokens.nextToken().trim() );

      String current = parser.getField();

      // This lookup can return null for the special $ names and for names the template lacks; the
      // branches below decide whether a null field still yields a column.
      DocumentField field = template.getField( current );

      SortOrder order = parser.getSortOrder();

      boolean showSum = parser.getShowSum();

      boolean grouped = parser.isGrouped();

      ListColumn column = null;
      if ( current.toLowerCase().equals( "$localvalue" ) ) {

        // Outside gui5 mode the column gets a loader from ListMaster; in gui5 mode it gets none.
        column = new LocalValueListColumn(
            name,
            Loc.name( "Description" ),
            new TemplateBasedValueFormat(
                template,
                name ),
            order,
            showSum,
            EditorType.forField( field ),
            application.gui5() ?
                null :
                ListMaster.createLoader( application, field ) );

      }
      else if ( current.toLowerCase().equals( "$type" ) ) {

        column = new TypeListColumn(
            parser.getSortOrder(),
            application.getComponentOfType( DocumentTypeValueFormat.class ),
            application.getComponentOfType( NiceColorsForDocumentTypes.class ) );
      }
      else if ( current.toLowerCase().equals( "$state" ) ) {

        column = new StateListColumn(
            parser.getSortOrder(),
            formatContainer );
      }
      else if ( field != null ) {

        // A caption given in the token overrides the field's own caption.
        LocalizedString caption = J.notEmpty( parser.getCaption() )
            ? Loc.name( parser.getCaption() )
            : field.getCaption();

        column = ColumnConfigUtil.column(
            application,
            null,
            template,
            current,
            formatContainer,
            columnConfigContainer,
            parser.getWidth(),
            caption,
            order,
            null,
            showSum,
            null,
            grouped );
      }

      // Columns are kept in token order; the parent group from the token is set after the column
      // is added.
      if ( column != null ) {

        columns.add( column );
        column.setParent( parser.getGroup() );
      }
    }
  }


  /**
   * Builds columns for several target templates without looking up any field, so every token
   * yields exactly one value column. Any exception escapes to get, which then falls back to the
   * single-template path.
   */
  private ColumnConfigField(
      Application application,
      Set<DocumentTemplate> templates,
      String config) throws Exception {

    super( application );

    StringTokenizer tokens = new StringTokenizer( config, "," );
    while ( tokens.hasMoreTokens() ) {

      ListColumnConfigParser parser = new ListColumnConfigParser( tokens.nextToken().trim() );

      String field = parser.getField();

      // The caption defaults to the field name with a leading column_ prefix removed in any letter
      // case. For example, "column_Total" and "COLUMN_Total" both give "Total", since substring(7)
      // skips the seven prefix characters.
      LocalizedString caption = Loc.name( field );
      if ( field.toLowerCase().startsWith( "column_" ) ) {

        caption = Loc.name( field.substring( 7 ) );
      }

      if ( parser.getCaption() != null ) {

        caption = Loc.name( parser.getCaption() );
      }

      ListColumn column = new ListColumn(
          field,
          caption,
          parser.getSortOrder(),
          null,
          null,
          ColumnType.VALUE,
          null,
          parser.getShowSum(),
          null,
          null );

      // A field description with a value type is attached only when the templates share a common
      // column type and that legacy type maps to a ValueType; otherwise the column has none.
      Byte type = DocumentUtils.getCommonColumnType( templates, field );
      if ( type != null ) {

        ValueType valueType = ValueType.forLegacy( type );
        if ( valueType != null ) {

          FieldDescription fieldDescription = new FieldDescription();
          fieldDescription.setName( field );
          fieldDescription.setValueType( valueType );
          column.setFieldDescription( fieldDescription );
        }
      }

      column.setParent( parser.getGroup() );
      column.setGrouped( parser.isGrouped() );

      columns.add( column );
    }
  }

}
