package com.cyteto.v20.figures.config;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;

/**
 * The realm of the figures configurations: the configuration documents of the "Config" datastore,
 * found by their field "Name" and wrapped as entities of their document type.
 */
public class FiguresConfigRealm extends AbstractEntityRealm implements ServerComponent {


    public FiguresConfigRealm() {
        super( ConfigDatastore.DATASTORE_NAME );
    }


    @Override
    protected AbstractEntityImpl create( Document document ) {
        return new FiguresConfigEntry( this, document );
    }


    @Override
    public void reload() {
    }


    /**
     * One configuration document, named by its field "Name".
     */
    private static class FiguresConfigEntry extends AbstractEntityImpl {

        private static final long serialVersionUID = 1L;


        FiguresConfigEntry( FiguresConfigRealm realm, Document document ) {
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
