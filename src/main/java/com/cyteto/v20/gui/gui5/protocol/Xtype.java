/*
 * Lists the client editor types, each tagged with a legacy byte. Several constants share a byte,
 * so forLegacy, which scans in declaration order, only ever returns the first one: 1 gives
 * INTEGER, 2 gives FLOAT, 0 gives STRING, 5 gives DATETIME, 6 gives TIME, 7 gives COLLECTION and
 * -1 gives UPLOAD. getXtype starts from that base type and refines it using the field's subtype,
 * flags, system properties and the visual config. The instance predicates group constants by kind.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.VisualConfig;

/** Representation of the javascript xtype. A GUI5-javascript-specific type that
 * determines which editor will be used in the GUI5 client
 */
public enum Xtype {

    // Boolean
    BOOLEAN             ( (byte) 3 ),

    // Number
    INTEGER             ( (byte) 1 ),
    /**
     * Declaration order matters here: INTEGER comes first, so byte 1 maps to INTEGER and COLOR is
     * reached only through getXtype.
     */
    COLOR               ( (byte) 1 ),
    FLOAT               ( (byte) 2 ),
    DURATION            ( (byte) 2 ),
    MONEY               ( (byte) 2 ),

    // String
    STRING              ( (byte) 0 ),
    STRING2             ( (byte) 0 ),
    PASSWORD            ( (byte) 0 ),
    AREA                ( (byte) 0 ),
    HTML                ( (byte) 0 ),
    HTML2               ( (byte) 0 ),
    HREF                ( (byte) 0 ),
    RAW                 ( (byte) 0 ),
    IMAGE               ( (byte) 0 ),

    // DateTime
    DATE                ( (byte) 4 ),
    DATETIME            ( (byte) 5 ),
    DATETIME2           ( (byte) 5 ),
    TIME                ( (byte) 6 ),
    TIME_MOBILE         ( (byte) 6 ),

    // Documentlink
    DOCUMENT_LINK       ( (byte) 8 ),
    DOCUMENT_LINK2      ( (byte) 8 ),

    // Collecion
    COLLECTION          ( (byte) 7 ),
    COLLECTION2         ( (byte) 7 ),
    SELECTOR            ( (byte) 7 ),   // collection + hasValueSelection
    TREE                ( (byte) 7 ),

    // Special types
    UPLOAD              ( (byte) -1 ),
    LABEL               ( (byte) -1 ),
    BUTTON              ( (byte) -1 ),
    MENU                ( (byte) -1 ),

    ;


    private byte legacy;

    Xtype( byte legacy ) {
        this.legacy = legacy;
    }


    /**
     * Scans in declaration order and returns null for a byte that no constant carries.
     */
    public static Xtype forLegacy( byte legacy ) {
        for ( Xtype fieldType : values() ) {
            if ( fieldType.legacy == legacy ) {
                return fieldType;
            }
        }

        return null;
    }


    /**
     * Covers the same constants as the instance isList below.
     */
    public static boolean isList( Xtype type ) {
        return type == COLLECTION || type == COLLECTION2 || type == SELECTOR || type == TREE;
    }


    public static Xtype getXtype( Application application, FieldDescription config ) {
        Xtype xtype = Xtype.forLegacy( config.getValueType().toLegacy() );
        VisualConfig visual = VisualConfig.getInstance( application );
        // An unknown legacy byte falls back to STRING and then still passes through the STRING
        // refinements.
        if ( xtype == null ) {
            xtype = STRING;
        }
        if ( xtype == Xtype.INTEGER ) {
            // For example, an integer field with a value selection becomes STRING. Without one, a
            // COLOR subtype turns it into COLOR, and otherwise it stays INTEGER.
            if ( config.hasValueSelection() ) {
                xtype = STRING;
            }
            else if ( config.getSubType() == SubType.COLOR ) {
                xtype = COLOR;
            }
        }
        else if ( xtype == FLOAT ) {
            SubType subType = config.getSubType();
            if ( subType == SubType.DURATION ) {
                xtype = DURATION;
            }
            else if ( subType == SubType.MONEY ) {
                xtype = MONEY;
            }
        }
        else if ( xtype == DATETIME ) {
            // DATETIME becomes DATETIME2 unless the property is set to something toBoolean reads
            // as false, since the default is "true".
            if ( com.cyteto.v20.document.Value.toBoolean( System.getProperty( "bsm.gui5.useSeparatedDateTime", "true" ) ) ) {
                xtype = DATETIME2;
            }
        }
        else if ( xtype == Xtype.STRING ) {
            // The checks run in a fixed priority: an upload field becomes UPLOAD even when it is
            // also secret or a link.
            if ( config.isUpload() ) {
                xtype = Xtype.UPLOAD;
            }
            else if ( config.getSecret() ) {
                xtype = Xtype.PASSWORD;
            }
            else if ( config.isLink() || config.getLinkPrefix() != null ) {
                xtype = Xtype.HREF;
            }
            else if ( config.isHtmlEditor() ) {
                String editor = visual.getHtmlEditor();
                // "ExtJS" selects HTML, and any other editor name, including "Summernote", selects
                // HTML2.
                switch ( editor ) {
                    case "ExtJS":
                        xtype = HTML;
                        break;
                    case "Summernote":
                    default:
                        xtype = HTML2;
                        break;
                }
            }
        }
        else if ( xtype == COLLECTION || xtype == COLLECTION2 ) {
            if ( config.isUpload() ) {
                xtype = UPLOAD;
            }
            else if ( config.isSelectBox() && config.hasValueSelection() ) {
                xtype = SELECTOR;
            }
        }

        return xtype;
    }




    byte toLegacy() {
        return legacy;
    }


    boolean isBoolean() {
        return this == BOOLEAN;
    }


    boolean isNumber() {
        // Only INTEGER and FLOAT count as numbers. COLOR, DURATION and MONEY share numeric legacy
        // bytes but return false here.
        return this == INTEGER || this == FLOAT;
    }


    boolean isString() {
        // RAW and IMAGE carry the string byte 0 but are not counted as strings.
        return this == STRING || this == STRING2 || this == PASSWORD || this == AREA || this == HREF || isHtml();
    }


    boolean isDate() {
        return this == DATE;
    }


    boolean isDateTime() {
        // Only DATETIME matches, so DATETIME2, which getXtype produces by default, returns false.
        return this == DATETIME;
    }


    boolean isTime() {
        return this == TIME || this == TIME_MOBILE;
    }


    boolean isLink() {
        return this == DOCUMENT_LINK || this == DOCUMENT_LINK2;
    }


    public boolean isList() {
        return this == COLLECTION || this == COLLECTION2 || this == SELECTOR || this == TREE;
    }


    public boolean isImage() {
        return this == Xtype.IMAGE;
    }


    public boolean isHtml() {
        return this == HTML || this == HTML2;
    }

}
