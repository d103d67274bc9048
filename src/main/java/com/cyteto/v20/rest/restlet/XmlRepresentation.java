package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.pojo.CanCreateXML;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;
import com.cyteto.v20.util.xml.XmlStyle;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaBean;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;
import org.w3c.dom.Element;

/**
 * Creates the XML representation of an object that implements {@code CanCreateXML}: the first
 * element it creates becomes the root of the document.
 */
public class XmlRepresentation extends WriterRepresentation {

    private final CanCreateXML item;

    public XmlRepresentation( CanCreateXML item, Date expires, Date modified ) {
        super( MediaType.TEXT_XML );
        this.item = item;
        setExpirationDate( expires );
        setModificationDate( modified );
    }


    @Override
    public void write( Writer writer ) throws IOException {
        try {
            Xml xml = new Xml();
            Collection<Element> elements = item.createXml( xml.getDocument() );
            if ( !elements.isEmpty() ) {
                xml.setRoot( elements.iterator().next() );
            }
            xml.format( writer, XmlStyle.DEFAULT() );
        } catch ( ParserConfigurationException ex ) {
            throw new IOException( ex.getMessage(), ex );
        } catch ( TransformerException ex ) {
            throw new IOException( ex.getMessage(), ex );
        }
        writer.flush();
    }


    /**
     * One "Entry" element per entry, owned by the document of xml. An entry implementing
     * {@code CanCreateXML} creates its own elements; of any other entry each non-null property
     * becomes a child element, a list property one with an "Item" child per element.
     */
    public static List<Element> createXml( Xml xml, Iterable<?> entries ) {
        List<Element> result = new ArrayList<Element>();
        for ( Object entry : entries ) {
            if ( entry instanceof CanCreateXML ) {
                result.addAll( ( (CanCreateXML) entry ).createXml( xml.getDocument() ) );
                continue;
            }
            XmlNode node = xml.create( "Entry" );
            for ( Map.Entry<String, Object> property : properties( entry ).entrySet() ) {
                String name = property.getKey();
                Object value = property.getValue();
                if ( value instanceof Iterable ) {
                    XmlNode items = node.add( name );
                    for ( Object item : (Iterable<?>) value ) {
                        items.addSimple( "Item", item == null ? "" : "" + item );
                    }
                } else {
                    node.addSimple( name, "" + value );
                }
            }
            result.add( node.getElement() );
        }
        return result;
    }


    /**
     * The non-null bean properties of an entry by name, in the order of its class, without "class";
     * the JSON representation writes the same properties.
     */
    static Map<String, Object> properties( Object entry ) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        DynaBean bean = entry instanceof DynaBean ? (DynaBean) entry : new WrapDynaBean( entry );
        for ( DynaProperty property : bean.getDynaClass().getDynaProperties() ) {
            String name = property.getName();
            Object value = bean.get( name );
            if ( !name.equals( "class" ) && value != null ) {
                result.put( name, value );
            }
        }
        return result;
    }


}
