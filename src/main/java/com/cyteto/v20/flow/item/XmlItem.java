package com.cyteto.v20.flow.item;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.util.XMLUtils;

import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Flow item built from one XML node: one text field per entry of the mapping, whose value is the
 * text the entry's XPath expression selects, relative to the node.
 */
public class XmlItem extends SimpleItem {

    /**
     * Field names and the XPath expressions that give their values.
     */
    public static class Mapping {

        private Map<String, String> xPaths;


        public Mapping( Map<String, String> xPaths ) {
            this.xPaths = xPaths;
        }

    }


    public XmlItem( Node node, Mapping mapping ) throws XPathExpressionException {

        super( node.getNodeName(), node.getNodeName() );

        for ( Map.Entry<String, String> entry : mapping.xPaths.entrySet() ) {
            String text = XMLUtils.createPathExpression( entry.getValue() ).evaluate( node );
            set( entry.getKey(), new Value( text ) );
        }
    }

}
