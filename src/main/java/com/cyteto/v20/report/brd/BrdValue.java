package com.cyteto.v20.report.brd;

import com.cyteto.v20.document.Value;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The value of a cell in a BRD file: the raw value, kept as its type and text, and the caption the
 * report made of it (rendered HTML), if any.
 */
@XStreamAlias("Value")
public class BrdValue {

    @XStreamAsAttribute
    private byte type;

    @XStreamAlias("Text")
    private String text;

    @XStreamAlias("Caption")
    private String caption;


    public BrdValue( Value value, String caption ) {
        if ( value != null ) {
            this.type = value.getType();
            this.text = value.isNull() ? null : value.toString();
        }
        this.caption = caption;
    }


    /**
     * A new value of the stored type; an empty one where no text was stored.
     */
    public Value toValue() {
        return text == null ? new Value( type ) : new Value( text, type );
    }


    public String getCaption() {
        return caption;
    }

}
