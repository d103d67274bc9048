/*
 * A Gui5Ref whose id comes from one static NiceIdGenerator shared by all instances. The entity is
 * "UID", a given string or a view class, and isUIDRef returns true.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.util.NiceIdGenerator;

public class NiceUidRef extends Gui5Ref {

    private static NiceIdGenerator id;

    static {
        id = new NiceIdGenerator();
    }

    public NiceUidRef() {
        super( "UID", id.newId() );
    }

    public NiceUidRef( String entity ) {
        super( entity, id.newId() );
    }

    public NiceUidRef( Class<?> viewClass ) {
        super( viewClass, id.newId() );
    }

    @Override
    public boolean isUIDRef() {
        return true;
    }
}
