package com.cyteto.v20.figures.cache;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;

/**
 * The realm of the cached figures: the documents of the "Figures" datastore, found by their field
 * "Name" and wrapped as entities of their document type.
 */
public class FiguresCacheRealm extends AbstractEntityRealm implements ServerComponent {


    public FiguresCacheRealm() {
        super( FiguresDatastoreConfiguration.DATASTORE_NAME );
    }


    @Override
    protected AbstractEntityImpl create( Document document ) {
        return new CachedFigure( this, document );
    }


    @Override
    public void reload() {
    }


    /**
     * One document of the "Figures" datastore, named by its field "Name".
     */
    private static class CachedFigure extends AbstractEntityImpl {

        private static final long serialVersionUID = 1L;


        CachedFigure( FiguresCacheRealm realm, Document document ) {
            super( realm, document.getType(), new DocumentNamedDataSupport( realm, document ), "Name" );
        }


        @Override
        public String getId() {
            return data.stringValue( nameField );
        }


        @Override
        public void setId( String value ) {
            data.setValue( nameField, value );
        }

    }

}
