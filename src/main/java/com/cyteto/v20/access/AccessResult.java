package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;

/**
 * One access level found while evaluating access, with the relation of the user that led to it
 * and an optional note such as the rule or restriction that decided. A new result has access -1,
 * which means "not evaluated"; the setters return the result itself so calls can be chained.
 */
public class AccessResult {

    private byte access = -1;

    private byte relation = -1;

    private String note;


    public byte getAccess() {
        return access;
    }


    public AccessResult setAccess( byte access ) {
        this.access = access;
        return this;
    }


    /**
     * The relation code as numbered in {@link AccessInfo}, e.g. 3 for the owner; -1 when unknown.
     */
    public AccessResult setRelation( byte relation ) {
        this.relation = relation;
        return this;
    }


    public String getNote() {
        return note;
    }


    public AccessResult setNote( String note ) {
        this.note = note;
        return this;
    }


    /**
     * Takes over access, relation and note of the other result.
     */
    public AccessResult set( AccessResult other ) {
        this.access = other.access;
        this.relation = other.relation;
        this.note = other.note;
        return this;
    }


    /**
     * The translated access name, followed by the relation and the note in parentheses, e.g.
     * "Write (OWNER)". An unevaluated result gives an empty text.
     */
    public String toString( Application application ) {

        if( access == -1 ) {
            return "";
        }

        String name = AccessManager.getAccessName( access );
        StringBuilder result = new StringBuilder( name != null ? application.getCaption( "Access", name ) : String.valueOf( access ) );

        if( relation != -1 ) {
            // The constants table of AccessInfo is filled by its constructor.
            new AccessInfo();
            String relationName = AccessInfo.reasonName( relation );
            if( relationName != null ) {
                result.append( " (" ).append( application.getCaption( "Access", relationName ) ).append( ")" );
            }
        }

        if( note != null && !note.isEmpty() ) {
            result.append( " (" ).append( note ).append( ")" );
        }

        return result.toString();
    }

}
