package com.cyteto.v20.bean;

import com.cyteto.v20.util.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.LazyDynaBean;

/**
 * DynaBean holding the child elements of an XML element, as XmlRepresentation writes beans: an
 * element with text only is a string property, one whose children are all "Item" elements a list
 * of their texts, any other an XmlBean. Without a DynaClass the properties are the children.
 */
public class XmlBean extends LazyDynaBean {

    private static final long serialVersionUID = 1L;

    public XmlBean( XmlNode node, DynaClass dynaClass ) {
        super( dynaClass == null ? node.getName() : dynaClass.getName() );
        for( int i = 0; i < node.size(); i++ ) {
            XmlNode child = node.getChild( i );
            String name = child.getName();
            if( dynaClass != null && dynaClass.getDynaProperty( name ) == null ) {
                continue;
            }
            set( name, value( child ) );
        }
    }

    private static Object value( XmlNode node ) {
        if( node.size() == 0 ) {
            return node.getText();
        }
        List<XmlNode> items = node.findChildren( "Item" );
        if( items.size() == node.size() ) {
            List<String> list = new ArrayList<String>();
            for( XmlNode item : items ) {
                list.add( item.getText() );
            }
            return list;
        }
        return new XmlBean( node, null );
    }

}
