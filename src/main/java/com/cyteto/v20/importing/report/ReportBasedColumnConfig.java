/*
 * Turns one cell of an imported row into the value stored in one field of the target document,
 * following the settings of one report column. map splits the text for fields of type 7 on commas
 * and sends each piece through mapImpl. mapImpl applies, in order, auto-translation, number
 * formatting, the external=internal mapping table, a default value, a lookup query for a document,
 * and a Velocity pattern that can read every cell of the row. The mapping table and the Velocity
 * component are built on first use and kept in fields, so one instance reuses them for every row.
 * ReportBasedImportConfig passes itself in so that patterns can reach the configs of the other
 * columns.
 */
package com.cyteto.v20.importing.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.link.SimpleKeyDocumentLinkFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.VelocityTemplateContext;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;

public class ReportBasedColumnConfig implements ColumnConfig {

  private int dataIndex;
  private String fieldName;
  private DocumentField field;
  private ReportColumn column;
  /**
   * Maps external text to internal text, filled from the column's mapping entries; it stays null
   * until map(Value) first runs.
   */
  private Map<String, String> map;
  private VelocityComponent velocityComponent;
  private ReportDefinition report;
  private ReportBasedImportConfig importConfig;
  /**
   * Null when the column has no number format, in which case numeric values pass through
   * unformatted.
   */
  private NumberFormat numberFormat;
  private DocumentLinkFormatPool documentLinkFormatPool;

  public ReportBasedColumnConfig(
      ReportDefinition report,
      String fieldName,
      int dataIndex,
      DocumentTemplate targetTemplate,
      ReportColumn column,
      ReportBasedImportConfig importConfig,
      DocumentLinkFormatPool documentLinkFormatPool ) {
    this.report = report;
    this.fieldName = fieldName;
    this.dataIndex = dataIndex;
    this.column = column;
    this.importConfig = importConfig;
    this.documentLinkFormatPool = documentLinkFormatPool;
    if ( J.notEmpty( column.getNumberFormat() ) ) {
      numberFormat = new DecimalFormat( column.getNumberFormat() );
    }

    // Resolved once here; map and mapImpl assume it is non-null, while generateHtmlPreview looks
    // the field up again and copes with null.
    field = targetTemplate.getField( fieldName );
  }

  @Override
  public void generateHtmlPreview(
      StringBuffer html,
      Application app,
      DocumentTemplate targetTemplate,
      List<String> columnNames ) {
    DocumentField field = targetTemplate.getField( getFieldName() );
    String fieldName = field == null ? "unknown field" : field.getCaption().toString( app );
    String columnName = getColumnName( app, columnNames, getDataIndex() );
    html.append( app.getCaption( "Importing", "Source column" )
      + ": "
      + getDataIndex()
      + " [" + columnName + "]"
      + " "
      + app.getCaption( "Importing", "Target field" )
      + ": "
      + getFieldName()
      + " (" + fieldName + ")" );
  }

  private String getColumnName( Application app, List<String> columnNames, int dataIndex ) {
    if ( columnNames == null )
      return app.getCaption( "Importing", "no column names available" );
    // With three column names and dataIndex 5, the localized text "only 3 columns available" is
    // shown in place of a name.
    if ( dataIndex >= columnNames.size() )
      return new LocalizedString(
          "Importing", "only $0 columns available", "" + columnNames.size() ).toString( app );
    return columnNames.get( dataIndex );
  }

  @Override
  public int getDataIndex() {
    return dataIndex;
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

  @Override
  public boolean isIdentifyingKey() {
    return column.getImportKey();
  }

  @Override
  public Value map( Value value, RowData rowData, Application app, Log log, ImportResult importResult ) {
    if ( field.getType() == 7 ) {
      ValueList list = new ValueList();
      if ( J.notNull( value ) ) {
        String s = value.stringValue();
        // "ADD:" prefix appends to the collection already present in the result
        if ( s.startsWith( "ADD:" ) ) {
          s = s.substring( 4 );
          // Requires importResult to already hold a collection value for this field; those entries
          // are kept ahead of the newly parsed ones.
          list.addAll( importResult.get( fieldName ).collectionValue() );
        }
        // For "ADD:a, b" the result is the existing entries followed by the mapped values of "a"
        // and "b", each trimmed before mapping.
        for ( String entry : J.tokenize( s, "," ) ) {
          entry = entry.trim();
          Value v = mapImpl( new Value( entry ), rowData, app, log, importResult );
          // A lookup can yield a whole collection for one entry, so its members are added one by
          // one rather than nesting the list.
          if ( v.getType() == 7 ) {
            list.addAll( v.collectionValue(), (byte) 1 );
          } else {
            list.add( v, (byte) 1 );
          }
        }
      }
      // A null input still yields an empty list, never null.
      return new Value( list );
    } else {
      return mapImpl( value, rowData, app, log, importResult );
    }
  }

  private Value mapImpl( Value value, RowData rowData, Application app, Log log, ImportResult importResult ) {
    // Values of type 1 or 2 are not delocalized, and when delocalizeValue returns null the
    // original value is kept.
    if ( column.getAutoTranslate() && J.notNull( value ) ) {
      if ( value.getType() != 1 && value.getType() != 2 ) {
        String delocalized = DocumentUtils.delocalizeValue( "" + value, field, app );
        if ( delocalized != null ) {
          value = new Value( delocalized );
        }
      }
    }
    // Formatting turns a number into text, so mapping and lookup then see the formatted string;
    // with pattern "0.00" in a locale using '.', 3.5 becomes "3.50".
    if ( numberFormat != null && (value.getType() == 1 || value.getType() == 2) ) {
      value = new Value( numberFormat.format( value.doubleValue() ) );
    }
    if ( J.notNull( column.getMapping() ) ) {
      value = map( value );
    }
    // The default only fills a value that is still null or empty after mapping.
    if ( (value == null || value.isNull()) && column.getDefaultValue() != null ) {
      value = new Value( column.getDefaultValue() );
    }
    // The document type comes from the field's AllowedDocumentType; only when that is empty does a
    // "Type.field" prefix in the lookup field supply both parts. For example "Customer.Number"
    // queries Customer where Number equals the value, while with an allowed type set the whole
    // string is used as the field name.
    if ( column.getLookupField() != null && J.notNull( value ) ) {
      Lookup lookup = new Lookup(column.getLookupField());
      String lookupField = column.getLookupField();
      String docType = field.getAllowedDocumentType();
      if ( J.isEmpty( docType ) ) {
        docType = lookup.documentType;
        lookupField = lookup.field;
      }
      if ( docType == null ) {
        log.log( LogLevel.ERROR, new LocalizedString( "Importing",
                                                 "Target document type not found. Either AllowedDocumentType must "
                                                 + "be defined in template or lookup field must be prefixed with "
                                                 + "doccumenttype.field" ) );
      } else {
        String datastore = app.getCurrentDatastoreName();
        // A type written as "ds.Customer" selects datastore ds; otherwise the field's
        // SimpleKeyDocumentLinkFormat may name the datastore, and failing that the current one is
        // used.
        if ( docType.indexOf( '.' ) != -1 ) {
          datastore = StringUtils.beforeFirst( docType, "." );
          docType = StringUtils.afterFirst( docType, "." );
        } else {
          Value v = field.getProperty( "DocumentLinkFormat" );
          if ( v != null ) {
            DocumentLinkFormat fmt = documentLinkFormatPool.get( v.stringValue() );
            if ( fmt instanceof SimpleKeyDocumentLinkFormat ) {
              datastore = ( (SimpleKeyDocumentLinkFormat) fmt ).getDatastore();
            }
          }
        }
        Query query = Query.create( false, docType );
        // Values of type 2 are turned into text with formatNumber before they are compared in the
        // query.
        if ( value.getType() == 2 ) {
          value = new Value( NumberUtils.formatNumber( value.doubleValue() ) );
        }
        query.add( Query.exp( lookupField, "=", value ) );
        CollectionDocument collDoc = app.perform( query, datastore );
        // A field of type 7 takes every hit; otherwise no hit gives an empty value of the field's
        // type, one hit gives its link, and several hits are logged while the looked-up value
        // stays in place.
        if ( field.getType() == 7 ) {
          value = new Value( collDoc.getCollection() );
        } else if ( collDoc.getDocumentCount() == 0 ) {
          value = new Value( field.getType() );
        } else if ( collDoc.getDocumentCount() == 1 ) {
          value = new Value( collDoc.getDocumentLink( 0 ) );
        } else {
          log.log( LogLevel.ERROR, new LocalizedString( "Importing",
                                                   "More than one document found with $0 = $1",
                                                   column.getLookupField(),
                                                   value ) );
        }
      }
    }
    // The pattern runs last, so it sees the value after all earlier steps; the template name is
    // built from the client id, report name and field name.
    if ( J.notEmpty( column.getPattern() ) ) {
      VelocityComponent velocity = getVelocityComponent( app );
      Template template = null;
      try {
        String templateName
            = "ImportColumnPattern_" + report.getClientId() + "_" + report.getName() + "_" + fieldName;
        template = velocity.getTemplate( new StringTemplateAdapter( templateName,
                                                                    column.getPattern() ) );
        StringWriter writer = new StringWriter();
        TemplateContext context = new VelocityTemplateContext();
        context.put( "value",
                     value );
        context.put( "text",
                     value.isNull() ? "" : value.stringValue().trim() );
        // Each cell is exposed as valueN/textN counting from 1, so a two-cell row gives value1,
        // text1, value2 and text2. When the config at that index has an import column name, the
        // cell is also exposed as value<name>/text<name>.
        for ( int i=0; i<rowData.size(); i++ ) {
          ColumnConfig cc = importConfig.getColumnConfig( i );
          byte preference = 0;
          Value v = rowData.get( i, preference );
          if ( cc != null ) {
            preference = importResult.getPreferredType( cc.getFieldName() );
            String columnName = cc.getColumnName();
            if ( J.notEmpty( columnName ) ) {
              context.put( "value" + columnName, v );
              String text = "";
              if ( v != null && ! v.isNull() ) {
                // Numbers of type 2 use formatNumber, and other text here is left untrimmed,
                // unlike textN, which is trimmed.
                if ( v.getType() == 2 ) {
                  text = NumberUtils.formatNumber( v.doubleValue() );
                } else {
                  text = v.stringValue();
                }
              }
              context.put( "text" + columnName, text );
            }
          }
          context.put( "value" + (i + 1), v );
          context.put( "text" + (i + 1), v.isNull() ? "" : v.stringValue().trim() );
        }
        template.merge( context, writer );
        value = new Value( writer.toString() );
      } catch ( Exception ex ) {
        log.log( Log.ERROR, new LocalizedString( "System", "Error formatting pattern in column '" + fieldName + "' : " + ex.getMessage(),
                                                 ex ) );
      }
    }
    return value;
  }

  private VelocityComponent getVelocityComponent( Application app ) {
    if ( velocityComponent == null ) {
      velocityComponent = app.getComponentOfType( VelocityComponent.class );
    }
    return velocityComponent;
  }

  /**
   * Each entry splits at its first '=', so "a=b=c" maps "a" to "b=c"; a later duplicate key
   * replaces an earlier one, and a non-null entry without '=' throws. Text with no entry in the
   * table is returned unchanged.
   */
  private Value map( Value value ) {
    if ( map == null ) {
      map = new HashMap<>();
      for ( Value v : column.getMapping() ) {
        if ( !v.isNull() ) {
          String mapping = v.stringValue();
          int p = mapping.indexOf( '=' );
          if ( p == -1 ) {
            throw new RuntimeException( "Syntax error in import mapping. Use external=internal" );
          }
          String external = StringUtils.beforeFirst( mapping, "=" );
          String internal = StringUtils.afterFirst( mapping, "=" );
          map.put( external, internal );
        }
      }
    }
    String v = map.get( value.stringValue() );
    return v != null ? new Value( v ) : value;
  }

  /**
   * Splits "type.field" at the first dot; without a dot both parts stay null.
   */
  private class Lookup {
    public Lookup( String lookupField ) {
      if ( lookupField.indexOf( '.' ) != -1 ) {
        documentType = StringUtils.beforeFirst( lookupField, "." );
        field = StringUtils.afterFirst( lookupField, "." );
      }
    }

    public String documentType = null;
    public String field = null;
  }

  @Override
  public List<ColumnConfig> getLinkedColumnConfigs() {
    // No linked column configs; callers get null, not an empty list.
    return null;
  }

  @Override
  public String getColumnName() {
    return column.getImportColumn();
  }

  @Override
  public LocalizeableObject describe() {
    return null;
  }
}
