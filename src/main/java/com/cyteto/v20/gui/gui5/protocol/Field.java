/*
 * Builds the description of one input field that the gui5 client receives, from a
 * FieldDescription, the application and an optional document. The full constructor sets the xtype
 * first and then fills type-specific properties: number and money formats, duration sub-fields,
 * string limits, links, images and buttons. Outside column mode it also applies list settings and
 * sizing rules. Later steps can replace the xtype (image, improved selector, simple grid, mobile),
 * and the last matching one wins. cleanUp runs at the end and turns empty or default values back
 * to null.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ExtUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Button;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.pojo.FieldName;

import java.util.ArrayList;
import java.util.List;

/**
 * Public fields are the properties the client receives; a null field means the property is left
 * out.
 */
public class Field implements CellElement {
    
    
    
    /**
     * Used for duration sub-fields and by callers that fill the fields themselves; nothing is set
     * and cleanUp does not run.
     */
    public Field() {}
    
    
    
    

    
    /**
     * column is true when the field is built for a list column: list settings, button handling for
     * lists, sizing and the improved selector are then skipped. doc may be null, and every
     * document lookup below checks for that.
     */
    public Field( Application app, Document doc, FieldDescription fd, boolean column ) {
        Field field = this;
        VisualConfig visualConfig = VisualConfig.getInstance( app );
        // The xtype must be set before anything else, because every branch below and
        // createNumberFormat read it.
        field.setXtype( Xtype.getXtype( app, fd ) );
        field.name = fd.getName();
        // Lists and links both carry a state id; only links also carry the link-as-pin flag.
        if ( field.xtype.isList() ) field.stateId = fd.getStateId();
        if ( field.xtype.isLink() ) {
            field.stateId = fd.getStateId();
            field.linkAsPin = fd.getLinkAsPin();
            
        }
        
        if ( ( field.xtype == Xtype.MONEY ) || ( field.xtype.isNumber() ) ) {
            field.unit = fd.getUnit();
            // createNumberFormat turns the field's precision into format decimals, for example
            // precision 2 gives "#,##0.00".
            field.format = createNumberFormat( fd, app );
        }
        
        // A duration is shown as up to three sub-fields in the order hours, days, months, each
        // with its own conversion factor.
        if ( field.xtype == Xtype.DURATION ) {
            field.fields = new ArrayList<>();
            field.displayFormat = fd.getDisplayFormat();
            
            if ( fd.showHours() ) {
                Field f2 = new Field();
                f2.setXtype( Xtype.TIME );
                f2.factor = 3600.0;
                // isTime is set only when the description asks for it, so it stays null otherwise.
                if ( fd.getIsTime() ) f2.isTime = true;
                field.fields.add( f2 );
                
            }
            
            if ( fd.showDays() ) {
                Field f2 = new Field();
                // Hours per day is capped at 24: a value of 8 gives factor 0.125, and a value of
                // 30 gives factor 1/24 and caption variant "5" instead of "2".
                double hours = Math.min( fd.getHoursPerDay(), 24.0 );
                f2.factor = 1.0 / hours;
                String s = "2";
                if ( hours == 24.0 ) s = "5";
                f2.unit = app.getCaption( "Value.DurationFormat", s );
                f2.format = createNumberFormat( fd, app );
                // When the description gives neither a number format nor a positive precision,
                // three decimals are used.
                if ( f2.format == null ) f2.format = "#,##0.000";
                field.fields.add( f2 );
                
            }
            
            if ( fd.showMonths() ) {
                Field f2 = new Field();
                // Hours per month comes from a system property and defaults to 160, which gives
                // factor 0.00625.
                double hours = app.getSystemProperty( "HoursPerMonth", new Value( 160.0d ) ).doubleValue();
                f2.factor = 1.0 / hours;
                f2.unit = app.getCaption( "Value.DurationFormat", "4" );
                f2.format = createNumberFormat( fd, app );
                if ( f2.format == null ) f2.format = "#,##0.000";
                field.fields.add( f2 );
                
            }
            
            
        }

        
        if ( field.xtype.isString() ) {
            // maxLength comes from the field size and maxChars from the maximum length; cleanUp
            // drops either one if it is below 1.
            field.maxLength = fd.getSize();
            field.maxChars = fd.getMaxLength();
            if ( fd.showTextHistory() ) field.textHistory = true;
            if ( fd.isMonospace() ) field.fontFamily = "monospace";
            
        }
        
        if ( field.xtype == Xtype.HREF ) {
            field.linkPrefix = fd.getLinkPrefix();
            field.isLink = fd.isLink();
            
        }
        
        // An image description overrides whatever xtype was chosen, but the properties set by the
        // earlier branches stay in place.
        if ( fd.isImage() ) {
            field.xtype = Xtype.IMAGE;
            field.url = fd.getImageEmpty();
            field.width = fd.getImageWidth();
            field.height = fd.getImageHeight();
            field.folder = fd.getImageFolder();
            field.fileName = fd.getImageName();
            
        }
        
        Buttons buttons = fd.getButtons();
        
        // Links always get their button list, and lists get it only outside column mode.
        if ( ( field.xtype.isLink() ) || ( ( !column ) && ( field.xtype.isList() ) ) ) {
            field.setButtons( buttons );
            
        }
        // A link whose buttons exclude goto is marked as not navigable; true is the value that
        // cleanUp later drops.
        if ( ( field.xtype.isLink() ) && ( buttons != null ) && ( !buttons.getGoto() ) ) {
            field.navigateable = false;
            
        }
        
        
        // Everything in this block applies to lists outside column mode, which is why listConfig
        // is read only here.
        if ( ( !column ) && ( field.xtype.isList() ) ) {
            ListConfig listConfig = fd.getListConfig();

            field.caption = fd.getCaption().toString( app );
            // A list whose default value type is STRING is a simple list. It gets one new row if
            // it has a new button or no value selection.
            if ( fd.getDefaultType() == ValueType.STRING ) field.simple = true;
            if ( ( field.simple != null ) && ( field.simple ) ) {
                if ( ( ( buttons != null ) && ( buttons.getNew() ) )
                || ( !fd.hasValueSelection() ) ) field.newRows = 1;
                if ( listConfig.getOpenAction() != null ) field.hasOpenAction = true;
                
            } else {
                // For non-simple lists only the explicit "NO_OPERATION" open action sets
                // hasOpenAction; any other value leaves it null.
                if ( "NO_OPERATION".equals( listConfig.getOpenAction() ) ) field.hasOpenAction = false;

                
                if ( ( buttons != null ) && ( buttons.getNew() ) ) {
                    if ( doc != null ) {
                        // With a document, new rows are offered only if the document is persistent
                        // or the list does not require it. Without a document they are always
                        // offered.
                        if ( ( doc.getChangeState().isPersistent() )
                        || ( !listConfig.getDisableIfNotPersistent() ) ) field.newRows = listConfig.getNewRows();
                        
                    } else field.newRows = listConfig.getNewRows();
                    
                }
                
                
                // The cut button is checked only when there is a document and a back link, and
                // cutting documents is not enabled.
                if ( ( buttons != null ) && ( buttons.getCut() ) && ( doc != null ) && ( fd.getBackLink() != null ) && ( !fd.getCutDocuments() ) ) {
                    String pattern = fd.getAllowedDocumentType();
                    if ( pattern != null ) {
                        String ds = doc.getDatastoreName();
                        // A pattern such as "store.Template" is split at the first dot into
                        // datastore "store" and template "Template". A pattern without a dot keeps
                        // the document's own datastore.
                        int pos = pattern.indexOf( '.' );
                        if ( pos != -1 ) {
                            ds = pattern.substring( 0, pos );
                            pattern = pattern.substring( pos + 1 );
                            
                        }
                        
                        DocumentTemplate dt = app.getTemplate( ds, pattern );
                        if ( dt != null ) {
                            DocumentField df = dt.getField( fd.getBackLink() );
                            // When the back-link field in the target template has type code 8, the
                            // cut button is removed. The name is lowercase because setButtons
                            // stores names that way.
                            if ( ( df != null ) && ( df.getType() == 8 ) ) {
                                field.buttons.remove( "cut" );
                                
                            }
                            
                        }

                        
                    }
                    
                }
                
                
            }

            // List settings are copied as they are; cleanUp later drops those that hold default
            // values.
            field.groupField = listConfig.getGroupField();
            field.groupClsField = listConfig.getGroupClsField();
            field.orderRows = listConfig.getOrderRows();
            field.orderRowsColumn = listConfig.getOrderRowsColumn();
            field.sortableColumns = listConfig.getSortableColumns();
            field.height = listConfig.getHeight();
            field.width = listConfig.getWidth();
            field.attached = listConfig.getAttachedToView();
            field.groupHeaderTpl = listConfig.getGroupHeaderTemplate();
            field.showFilter = listConfig.getShowQuicksearch();
            field.hideChecker = !listConfig.getShowCheckBox();
            field.rowSelect = listConfig.getShowRowSelect();
            field.rowIndex = listConfig.getShowIndex();
            field.listRatio = listConfig.getListRatio();
            field.hideToolbar = listConfig.getHideToolbar();
            
            
        }
        
        
        // ----------------------------------------------------------------
        // typische Eigenschaften
        //
        if ( !column ) {
            // The height is worked out from text rows only if no list height was set. It is
            // skipped for string fields with a value selection, and a single row leaves it null.
            if ( field.height == null ) {
                if ( ( fd.getValueType() != ValueType.STRING )
                ||   ( !fd.hasValueSelection() ) ) {
                    Integer rows = fd.getTextRows();
                    if ( rows != null ) {
                        if ( rows.intValue() > 1 ) {
                            field.height = ExtUtils.textRowsIntoPixels( rows );
                            
                        }
                        
                    }
                    
                }

                
            }
            
            
            // A width from the list settings takes priority over the rules below.
            if ( field.width == null ) {
                Integer columns = fd.getTextColumns();
                // A selection box is a non-list field with a value selection, or a link whose
                // description gives no text columns.
                boolean selection = ( !field.xtype.isList() )
                && ( ( fd.hasValueSelection() )
                ||   ( ( field.xtype.isLink() ) && ( columns == null ) ) );
                if ( selection ) {
                    // A per-document "Width" property wins over the system default of 200.
                    Value v = ( doc != null ) ? doc.getProperty( field.name, "Width" ) : null;
                    if ( v != null ) {
                        field.width = v.intValue();

                        
                    } else {
                        field.width = Value.toInt( System.getProperty( "DefaultSelectionWidth", "200" ) );
                        
                    }
                    
                    
                } else  if ( ( columns != null ) || ( field.xtype.isString() ) ) {
                    // A string field without columns, or with at most one, is treated as 50
                    // columns. If the converted width is under 200 pixels it is dropped, so narrow
                    // fields keep their default width.
                    if ( ( columns == null ) || ( columns.intValue() <= 1 ) ) columns = 50;
                    field.width = ExtUtils.textColumnsIntoPixels( columns );
                    if ( field.width.intValue() < 200 ) field.width = null;

                    
                }
                
            }
            
            
            // The drop-down list width follows the same rule as the selection width: a document
            // property first, otherwise a system default of 300.
            if ( ( field.dropDownWidth == null ) && ( !field.xtype.isList() ) && ( fd.hasValueSelection() ) ) {
                Value v = ( doc != null ) ? doc.getProperty( field.name, "DropDownWidth" ) : null;
                if ( v != null ) {
                    field.dropDownWidth = v.intValue();
                    
                    
                } else {
                    field.dropDownWidth = Value.toInt( System.getProperty( "DefaultDropDownWidth", "300" ) );
                    
                }
                
            }
            
            
        }
        
        
        
        // ggf Tooltip
        if ( visualConfig.getFieldTooltipMode().atField() ) {
            field.tooltip = fd.getTooltip();
            
        }
        
        field.emptyText = fd.getEmptyText();
        
        
        
        


        
        
        
        if ( !column ) {
            // Verbessertes Referenz - Auswahlfeld verwenden ?
            boolean b = Value.toBoolean( System.getProperty( "bsm.gui5.improved.selector", "false" ) );
            if ( !b ) {
                Object o = app.getData( "bsm.gui5.improved.selector" );
                if ( ( o != null ) && ( o.toString().equals( "true" ) ) ) b = true;

                
            }
            
            
            if ( b ) {

                // With the improved selector, document links and strings with a value selection
                // switch to their second xtype variant.
                if ( field.xtype == Xtype.DOCUMENT_LINK ) {
                    field.xtype = Xtype.DOCUMENT_LINK2;

                    
                } else if ( ( field.xtype == Xtype.STRING )
                            && ( fd.hasValueSelection() ) ) {
                    field.xtype = Xtype.STRING2;
                    
                }
                
                
            }
            
            
        }
        
        
        
        
        
        
        // The simple grid needs the system property, a COLLECTION field, a document and that
        // document's "SimpleGrid" property to be true.
        boolean b = Value.toBoolean( System.getProperty( "bsm.gui5.improved.grid", "false" ) );
        if ( ( field.xtype == Xtype.COLLECTION ) &&
                 ( b ) &&
                 ( doc != null ) ) {
            Value v = doc.getProperty( field.name, "SimpleGrid" );
            if ( ( v != null ) && ( v.booleanValue() ) ) {
                field.xtype = Xtype.COLLECTION2;
                
            }
            
            
        }


        
        if ( doc != null ) {
            // The "Mobile" document property replaces any xtype chosen so far with TIME_MOBILE,
            // because this is the last xtype change.
            Value v = doc.getProperty( field.name, "Mobile", new Value( false ) );
            if ( v.booleanValue() ) {
                field.xtype = Xtype.TIME_MOBILE;
                
            }
            
            
        }
        
        
        if ( fd.getNoteShowPreview() ) field.noteShowPreview = true;
        
        if ( fd.isHtmlEditor() ) field.htmlEditor = true;
        
        
        // cleanUp must run last so that it sees every value set above. Sub-fields in fields are
        // not cleaned.
        field.cleanUp();

        
        
    }
    
    
    
    
    
    /**
     * Turns empty strings, lists with no entries, sizes below their threshold and default flags
     * into null. Most flags are dropped when false, but sortableColumns, selectable, navigateable,
     * showFilter, rowSelect and rowIndex are dropped when true.
     */
    private void cleanUp() {
        // informatives und Optimierungen
        //
        
        if ( ( tooltip != null ) && ( tooltip.trim().length() < 1 ) ) tooltip = null;
        if ( ( confirmable != null ) && ( !confirmable ) ) confirmable = null;
        if ( ( stateId != null ) && ( stateId.trim().length() < 1 ) ) stateId = null;
        // Heights and widths under 16 pixels, and spans under 2, count as unset.
        if ( ( height != null ) && ( height < 16 ) ) height = null;
        if ( ( width != null ) && ( width < 16 ) ) width = null;
        if ( ( dropDownWidth != null ) && ( dropDownWidth < 16 ) ) dropDownWidth = null;
        if ( ( colspan != null ) && ( colspan < 2 ) ) colspan = null;
        if ( ( rowspan != null ) && ( rowspan < 2 ) ) rowspan = null;
        if ( ( unit != null ) && ( unit.trim().length() < 1 ) ) unit = null;
        // A format shorter than 2 characters is dropped.
        if ( ( format != null ) && ( format.trim().length() < 2 ) ) format = null;
        if ( ( fields != null ) && ( fields.size() < 1 ) ) fields = null;
        if ( ( displayFormat != null ) && ( displayFormat.trim().length() < 1 ) ) displayFormat = null;
        // A factor of 0 or 1 is dropped.
        if ( ( factor != null ) && ( ( factor == 0.0d ) || ( factor == 1.0d ) ) ) factor = null;
        if ( ( isTime != null ) && ( !isTime ) ) isTime = null;
        if ( ( maxLength != null ) && ( maxLength < 1 ) ) maxLength = null;
        if ( ( maxChars != null ) && ( maxChars < 1 ) ) maxChars = null;
        if ( ( linkPrefix != null ) && ( linkPrefix.trim().length() < 1 ) ) linkPrefix = null;
        if ( ( isLink != null ) && ( !isLink ) ) linkPrefix = null;
        if ( ( url != null ) && ( url.trim().length() < 1 ) ) url = null;
        if ( ( html != null ) && ( html.trim().length() < 1 ) ) html = null;
        if ( ( caption != null ) && ( caption.trim().length() < 1 ) ) caption = null;
        if ( ( simple != null ) && ( !simple ) ) simple = null;
        if ( ( sortableColumns != null ) && ( sortableColumns.booleanValue() ) ) sortableColumns = null;
        if ( ( selectable != null ) && ( selectable ) ) selectable = null;

        if ( ( orderRows != null ) && ( !orderRows ) ) orderRows = null;
        if ( ( orderRowsColumn != null ) && ( orderRowsColumn.trim().length() < 1 ) ) orderRowsColumn = null;
        if ( ( newRows != null ) && ( newRows < 1 ) ) newRows = null;
        
        if ( ( groupField != null ) && ( groupField.trim().length() < 1 ) ) groupField = null;
        if ( ( groupClsField != null ) && ( groupClsField.trim().length() < 1 ) ) groupClsField = null;
        if ( ( buttons != null ) && ( buttons.size() < 1 ) ) buttons = null;
        if ( ( attached != null ) && ( !attached ) ) attached = null;
        
        if ( ( navigateable != null ) && ( navigateable ) ) navigateable = null;
        if ( ( textHistory != null ) && ( !textHistory ) ) textHistory = null;
        if ( ( emptyText != null ) && ( emptyText.trim().length() < 1 ) ) emptyText = null;
        
        if ( ( folder != null ) && ( folder.trim().length() < 1 ) ) folder = null;
        if ( ( fileName != null ) && ( fileName.trim().length() < 1 ) ) fileName = null;
        if ( ( showFilter != null ) && ( showFilter ) ) showFilter = null;
        if ( ( linkAsPin != null ) && ( !linkAsPin ) ) linkAsPin = null;
        if ( ( hideChecker != null ) && ( !hideChecker ) ) hideChecker = null;
        if ( ( rowSelect != null ) && ( rowSelect ) ) rowSelect = null;
        if ( ( rowIndex != null ) && ( rowIndex ) ) rowIndex = null;
        // A list ratio of exactly 1.0, or any negative ratio, is dropped.
        if ( ( listRatio != null ) && ( ( listRatio.doubleValue() == 1.0d ) || ( listRatio < 0.0d ) ) ) listRatio = null;
        if ( ( hideToolbar != null ) && ( !hideToolbar ) ) hideToolbar = null;
        
        
        
    }
    
    
    
    
    /**
     * Returns the description's number format with decimals added for a positive precision. For
     * example a null format and precision 3 give "#,##0.000". A format that already contains a dot
     * is returned unchanged, and a null or non-positive precision adds nothing.
     */
    private String createNumberFormat( FieldDescription fd, Application app ) {
        String s = fd.getNumberFormat();
        Integer precision = fd.getPrecision();
        // Money always starts from "#,##0", and the currency's precision is used when the
        // description gives none.
        if ( xtype == Xtype.MONEY ) {
            s = "#,##0";
            if ( precision == null ) {
                precision = getExchange( app ).getPrecision( fd.getUnit() );
                
            }
            
        }
        
        if ( ( precision != null ) && ( precision.intValue() > 0 ) ) {
            if ( s == null ) s = "#,##0";
            if ( s.indexOf( '.' ) == -1 ) {
                s += ".";
                for ( int i = 0; i < precision.intValue(); i++ ) s += "0";
                
            }
            
        }
        
        return s;
        
    }
    
    
    
    
    
    /**
     * The money exchange component is looked up once per field and then kept for later calls.
     */
    private MoneyExchange exchange;
    

    
    
    
    
    private MoneyExchange getExchange( Application app ) {
        if ( exchange == null ) exchange = app.getComponentOfType( MoneyExchange.class );
        return exchange;
        
    }
    
    
    
    
    /**
     * Replaces any earlier list and stores lowercase button names; the "cut" removal in the
     * constructor depends on this.
     */
    public void setButtons( Buttons buttons ) {
        this.buttons = new ArrayList<>();
        for ( Button b : J.iterable( buttons ) ) this.buttons.add( b.name().toLowerCase() );

    }
    
    
    
    
    
    public void setXtype( Xtype xtype ) {
        this.xtype = xtype;
        
    }
    
    
    
    
    public Xtype getXtype() {
        return xtype;
        
    }
    
    
    
    
    @Deprecated
    public void setType( FieldType t ) {
        type = t.name();
        
    }
    
    
    
    
    @Deprecated
    public String getType() {
        return type;
        
    }
    

    
    
    
    
    
    /**
     * Sent as "xtype"; it is written through setXtype or directly inside the constructor.
     */
    @FieldName( "xtype" )
    private Xtype xtype;
    
    public String name;
    
    public String tooltip;
    public Boolean confirmable;
    public String stateId;
    public Boolean readonly;
    public Integer height;
    public Integer width;
    public Integer dropDownWidth;
    public Integer colspan;
    public Integer rowspan;
    public String unit;
    public String format;
    /**
     * For a duration these are the hours, days and months sub-fields, in that order; addField
     * appends to the same list.
     */
    public List<Field> fields;
    public String displayFormat;
    /**
     * Conversion factor of a duration sub-field.
     */
    public Double factor;
    public Boolean isTime;
    public Integer maxLength;
    public Integer maxChars;
    public String linkPrefix;
    public Boolean isLink;
    public Boolean textHistory;
    public String emptyText;
    public Boolean linkAsPin;
    public String fontFamily;
    public Boolean navigateable;
    public String url;
    public String html;
    public String folder;
    public String fileName;
    public String caption;
    public Boolean simple;
    public Boolean hasOpenAction;
    public Boolean hasClickAction;
    public Boolean sortableColumns;
    public Boolean selectable;
    public Boolean orderRows;
    public String orderRowsColumn;
    public Integer newRows;
    public String groupField;
    public String groupClsField;
    public Boolean attached;
    public String groupHeaderTpl;
    public Boolean showFilter;
    public Boolean hideChecker;
    public Boolean rowSelect;
    public Boolean rowIndex;
    public Double listRatio;
    public Boolean hideToolbar;
    public Boolean noteShowPreview;
    public Boolean htmlEditor;
    
    
    
    
    /**
     * Lowercase button names filled by setButtons.
     */
    public List<String> buttons;


    
    
    @Deprecated
    @FieldName( "type" )
    private String type;
    
    
    @Deprecated
    public String inputType;










    /**
     * Values set through this setter after construction are not filtered by cleanUp.
     */
    @Override
    public void setRowspan( int rowspan ) {
        this.rowspan = rowspan;
        
    }










    @Override
    public void setColspan( int colspan ) {
        this.colspan = colspan;
        
    }










    /**
     * @param confirmable the confirmable to set
     */
    public void setConfirmable( Boolean confirmable ) {
        this.confirmable = confirmable;
    }









    public void setGridGroupHeaderTemplate( String groupHeaderTpl ) {
        this.groupHeaderTpl = groupHeaderTpl;
        
    }




    
    
    
    /**
     * Creates the list on first use.
     */
    public void addField( Field field ) {
        if ( fields == null ) fields = new ArrayList<>();
        fields.add( field );
        
    }
    
    
    
    
}
