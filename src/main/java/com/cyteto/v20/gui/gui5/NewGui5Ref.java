/*
 * A Gui5Ref for a newly created document, whose entity is the document link string. A static
 * SimpleIdGenerator shared by all instances supplies the id as a string, and isUIDRef returns
 * true.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.SimpleIdGenerator;

public class NewGui5Ref extends Gui5Ref {

    private static SimpleIdGenerator id;

    static {
        id = new SimpleIdGenerator();
    }

    public NewGui5Ref( Document entity ) {
        super( new DocumentLink( entity).toString(), "" + id.newId() );
    }

    public NewGui5Ref( DocumentLink entity ) {
        super( entity.toString(), "" + id.newId() );
    }

    @Override
    public boolean isUIDRef() {
        return true;
    }
}
