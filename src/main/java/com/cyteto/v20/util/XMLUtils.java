/*
 * Static helpers that build XML parser, transformer and XPath objects, parse and write DOM
 * documents, and read the declared charset from a prologue line or a file. Whenever
 * EmergencyFlags.xmlXXEPrevention is set, the methods harden each new factory before use: DOM and
 * SAX factories reject DOCTYPE declarations and ignore XInclude, the StAX factory drops DTD
 * support and the transformer factory blocks external DTD and stylesheet access. The usual order
 * is createDocumentBuilderFactory, then createDocumentBuilder on that factory, then parse with the
 * resulting builder.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.util.xml.XmlStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.digester.Digester;
import org.apache.commons.io.input.BOMInputStream;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class XMLUtils {

    public static void main( String[] p_args ) throws Exception {
        // Only the argument load, in any letter case, does anything: the file named by the second
        // argument is then parsed by testXML.
        if (p_args[0].toLowerCase().equals( "load" )) {
            testXML( new FileInputStream( p_args[1] ) );
        }
    }

    public static DocumentBuilderFactory createDocumentBuilderFactory() {
        DocumentBuilderFactory rv = DocumentBuilderFactory.newInstance();
        // The flag is read on every call, so factories created before and after it changes are
        // configured differently.
        if ( EmergencyFlags.xmlXXEPrevention ) {
            preventXXE( rv );
        }
        return rv;
    }


    /**
     * Creates and returns a DocumentBuilder from the given factory.
     * It may throw a ParserConfigurationException when an implementation
     * is requested that cannot be provided.
     */
    public static DocumentBuilder createDocumentBuilder( DocumentBuilderFactory p_factory )
        throws ParserConfigurationException {
        DocumentBuilder rv;

        rv = p_factory.newDocumentBuilder();

        return( rv );
    }


    /**
     * Parses the document of the given InputSource and returns the resulting
     * Document. The given DocumentBuilder should not be used by
     * other threads at the same time.
     */
    public static Document parse( DocumentBuilder p_cruncher, InputSource p_input )
            throws IOException, SAXException {
        Document rv;

        rv = p_cruncher.parse( p_input );

        return( rv );
    }


    public static void testXML( InputStream p_in )
        throws IOException, SAXException {
        Digester digester = new Digester();

        digester.setValidating( false );

        // A plain root object is placed on the Digester stack; no rules are added, so parsing the
        // stream only surfaces parse errors.
        digester.push( new Object() );

        digester.parse( p_in );
    }


    public static XPathExpression createPathExpression( String p_path )
        throws XPathExpressionException {
        XPath xpath;

        // A fresh XPath is made per call, so no XPath object is shared between callers; XPath
        // objects are not thread-safe.
        xpath = XPathFactory.newInstance().newXPath();
        return( xpath.compile( p_path ) );
    }


    /**
     * Return the charset set by the p_prologueLine.
     */
    public static String getCharsetFromPrologueLine( String p_prologueLine ) {
        String rv;

        // Example: <?xml version="1.0" encoding="UTF-8"?> becomes UTF-8"?> after this step and
        // UTF-8 after the next.
        p_prologueLine = StringUtils.afterFirst( p_prologueLine, "encoding=\"" );
        p_prologueLine = StringUtils.beforeFirst( p_prologueLine, "\"" );
        rv = p_prologueLine;

        return( rv );
    }


    /**
     * Returns true if the p_line looks like it is an XML prologue.
     * It may be false for some prologues.
     */
    public static boolean isXmlPrologue( String p_line ) {
        boolean rv;

        // Leading blanks are trimmed, so "  <?xml version" counts, but the test is case-sensitive,
        // so "<?XML" does not; null or empty lines give false.
        rv = StringUtils.isNotEmpty( p_line ) && p_line.trim().startsWith( "<?xml" );

        return( rv );
    }


    /**
     * Return the charset from the given file.
     */
    public static String findCharsetName( File p_file )
            throws IOException {
        String rv = null;

        try {
            XMLInputFactory factory;
            XMLStreamReader reader;
            BOMInputStream bis;

            // we wrap it in a BOMInputStream to be able to pass on this
            // to the Reader
            bis = BOMInputStream.builder().setInputStream( new FileInputStream( p_file ) ).get();
            factory = XMLInputFactory.newInstance();
            if ( EmergencyFlags.xmlXXEPrevention ) {
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            }
            reader = factory.createXMLStreamReader( bis );

            // Gives the encoding named in the XML declaration, or null if none is named; a stream
            // error is logged and also leaves null.
            rv = reader.getCharacterEncodingScheme();
        } catch ( XMLStreamException ex ) {
            BsmLogger.log( ex );
        }

        return (rv);
    }


    /**
     * Writes the given Document using the given XmlStyle to p_writer.
     */
    public static void writeXml( Document p_doc, Writer p_writer, XmlStyle p_style )
        throws IOException, TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        // Factory attributes must be set before newTransformer, since they apply to transformers
        // created afterwards; unsupported ones are only logged or ignored, so writing still
        // proceeds.
        if (EmergencyFlags.xmlXXEPrevention) {
            try {
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            } catch (Exception ex) {
                BsmLogger.logger.warn("XMLConstants.ACCESS_EXTERNAL_DTD not supported");
            }
            try {
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (Exception ex) {
                BsmLogger.logger.warn("XMLConstants.ACCESS_EXTERNAL_STYLESHEET not supported");
            }
        }
        if ( p_style.getIndent() > 0 ) {
            try {
                factory.setAttribute( "indent-number", p_style.getIndent() );
            } catch ( Exception ex ) {
                // ignored if not supported by the transformer
            }
        }
        Transformer t = factory.newTransformer();

        if ( p_style.getIndent() > 0 ) {
            t.setOutputProperty( OutputKeys.INDENT, "yes" );

            try {
                // This output property is specific to the Apache-derived transformer; other
                // implementations may reject it, and that is ignored.
                t.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "" + p_style.getIndent() );
            } catch ( Exception ex ) {
                // ignored if not supported by the transformer
            }
        }
        // With a Writer target the characters are encoded by p_writer itself; this property mainly
        // names the encoding in the declaration.
        t.setOutputProperty( OutputKeys.ENCODING, p_style.getCharset().toString() );
        if ( !p_style.getPrintHeader() ) {
            t.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
        } else {
            t.setOutputProperty( OutputKeys.DOCTYPE_PUBLIC, "yes" );
        }

        DOMSource source = new DOMSource( p_doc );
        StreamResult result = new StreamResult( p_writer );
        t.transform( source, result );
    }


    public static String createXmlHeader( Charset p_charset ) {
        return( createXmlHeader( p_charset.displayName() ) );
    }


    public static String createXmlHeader( String p_charsetName ) {
        // Example: UTF-8 yields <?xml version="1.0" encoding="UTF-8"?>; the Charset overload
        // passes displayName().
        return( "<?xml version=\"1.0\" encoding=\"" + p_charsetName + "\"?>" );
    }

    public static void preventXXE(DocumentBuilderFactory factory) {
        String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
        try {
            // With this feature the parser fails on any document carrying a DOCTYPE; the checked
            // exception is wrapped so callers such as createDocumentBuilderFactory need not
            // declare it.
            factory.setFeature(FEATURE, true);
        } catch ( ParserConfigurationException ex ) {
            throw new RuntimeException( ex );
        }
        factory.setXIncludeAware(false);
    }
    public static void preventXXE(SAXParserFactory factory)
            throws SAXNotSupportedException, SAXNotRecognizedException {
        String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
        try {
            // Here setFeature may also throw the SAX exceptions this method declares, which pass
            // to the caller unchanged.
            factory.setFeature(FEATURE, true);
        } catch ( ParserConfigurationException ex ) {
            throw new RuntimeException( ex );
        }
        factory.setXIncludeAware(false);
    }

    public static SAXParserFactory createSaxParserFactory()
        throws SAXNotSupportedException, SAXNotRecognizedException {
        SAXParserFactory rv;

        rv = SAXParserFactory.newInstance();
        if ( EmergencyFlags.xmlXXEPrevention ) {
            preventXXE( rv );
        }

        return (rv);
    }

}
