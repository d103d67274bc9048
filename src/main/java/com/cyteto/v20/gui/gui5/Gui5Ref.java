package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

/**
 * Names a view of the gui5 client. A ref has an entity, which says what kind of view it is (a
 * view name such as "Search", or the string form of a DocumentLink for a document view), and an
 * optional instance, which tells apart several views of one entity. Its string form, as the
 * client sends and receives it, is "entity" or "entity/instance"; it is split at the first "/".
 * Refs are equal when their string forms are.
 */
public class Gui5Ref {

    /** Separates entity and instance in the string form. */
    public static final String SEPARATOR = "/";

    private final String entity;

    private final String instance;


    /**
     * Parses the string form "entity" or "entity/instance".
     */
    public Gui5Ref( String ref ) {
        int index = ref.indexOf( SEPARATOR );
        if( index < 0 ) {
            this.entity = ref;
            this.instance = null;
        }
        else {
            this.entity = ref.substring( 0, index );
            this.instance = ref.substring( index + SEPARATOR.length() );
        }
    }

    /**
     * A ref of the given entity; instance may be null.
     */
    public Gui5Ref( String entity, String instance ) {
        this.entity = entity;
        this.instance = instance;
    }

    /**
     * The instance is the string form of a link to the document.
     */
    public Gui5Ref( String entity, Document document ) {
        this( entity, new DocumentLink( document ).toString() );
    }

    /**
     * The entity is the simple name of the view class.
     */
    public Gui5Ref( Class<?> viewClass ) {
        this( viewClass.getSimpleName(), (String) null );
    }

    public Gui5Ref( Class<?> viewClass, String instance ) {
        this( viewClass.getSimpleName(), instance );
    }

    /**
     * The ref of the view of a document: the entity is the string form of its link.
     */
    public Gui5Ref( Document document ) {
        this( new DocumentLink( document ).toString(), (String) null );
    }

    public Gui5Ref( DocumentLink link ) {
        this( link.toString(), (String) null );
    }


    public String getEntity() {
        return entity;
    }

    /**
     * The instance, or null for a ref without one.
     */
    public String getInstance() {
        return instance;
    }

    public boolean hasInstance() {
        return instance != null;
    }

    /**
     * True for refs whose instance is a generated unique id (see UidRef, NiceUidRef, NewGui5Ref).
     */
    public boolean isUIDRef() {
        return false;
    }

    /**
     * The ref of the same entity without instance.
     */
    public Gui5Ref withoutInstance() {
        return instance == null ? this : new Gui5Ref( entity, (String) null );
    }

    /**
     * A ref of the same entity with the given instance.
     */
    public Gui5Ref newInstance( String instance ) {
        return new Gui5Ref( entity, instance );
    }

    /**
     * A ref of the same entity whose instance is the string form of the link.
     */
    public Gui5Ref newInstance( DocumentLink link ) {
        return new Gui5Ref( entity, link.toString() );
    }

    /**
     * A ref of the same entity whose instance is the string form of a link to the document.
     */
    public Gui5Ref newInstance( Document document ) {
        return new Gui5Ref( entity, document );
    }


    /**
     * Refs are compared by their string form, so a ref built from its parts equals the ref parsed
     * from its string even where the entity holds a "/" itself.
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !( obj instanceof Gui5Ref ) ) {
            return false;
        }
        return toString().equals( obj.toString() );
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * The string form, "entity" or "entity/instance".
     */
    @Override
    public String toString() {
        return instance == null ? entity : entity + SEPARATOR + instance;
    }
}
