package com.cyteto.v20.bean;

import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * The DynaClass of the documents of a template: one property per field, named as the field with
 * its first letter in lower case (or as the mapping exceptions say). Links are strings, value
 * lists lists of strings, dates and times Dates. Link and list fields also get a
 * "&lt;property&gt;_caption" property holding their display values.
 */
public class DocumentTemplateDynaClass implements DynaClass {

    private String documentType;

    private Map<String,DynaProperty> properties = new LinkedHashMap<String,DynaProperty>();

    public DocumentTemplateDynaClass( DocumentTemplate template ) {
        this( template, null );
    }

    public DocumentTemplateDynaClass( DocumentTemplate template, MappingExceptions mappingExceptions ) {
        if( mappingExceptions == null ) {
            mappingExceptions = new MappingExceptions();
        }
        this.documentType = template.getType();
        for( DocumentField field : template ) {
            String name = mappingExceptions.getPropertyName( field.getName() );
            byte type = field.getType();
            properties.put( name, new DynaProperty( name, javaType( type ) ) );
            if( type == Type.DOCUMENT_LINK ) {
                properties.put( name + "_caption", new DynaProperty( name + "_caption", String.class ) );
            } else if( type == Type.COLLECTION ) {
                properties.put( name + "_caption", new DynaProperty( name + "_caption", List.class ) );
            }
        }
    }

    private static Class<?> javaType( byte type ) {
        switch( type ) {
            case Type.INTEGER:
                return Long.class;
            case Type.FLOAT:
                return Double.class;
            case Type.BOOLEAN:
                return Boolean.class;
            case Type.DATE:
            case Type.DATETIME:
            case Type.TIME:
                return Date.class;
            case Type.COLLECTION:
                return List.class;
            default:
                return String.class;
        }
    }

    public String getDocumentType() {
        return documentType;
    }

    @Override
    public String getName() {
        return documentType;
    }

    @Override
    public DynaProperty getDynaProperty( String name ) {
        return properties.get( name );
    }

    @Override
    public DynaProperty[] getDynaProperties() {
        return new ArrayList<DynaProperty>( properties.values() ).toArray( new DynaProperty[0] );
    }

    /**
     * Beans of this class need a document; use {@link BeanHelper#createBean}.
     */
    @Override
    public DynaBean newInstance() throws IllegalAccessException, InstantiationException {
        throw new InstantiationException( "A document bean needs a document" );
    }

}
