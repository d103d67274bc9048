/*
 * Rewrites link targets in HTML so that they pass through a URLRewriter. The print method walks a
 * W3C DOM tree recursively, rewriting every HREF and SRC attribute while re-serializing elements
 * and text, and can drop the HTML, HEAD and BODY wrappers. The filterHTMLFast methods instead
 * stream tokens from an htmlparser Lexer, rewriting HREF on A tags and SRC on IMG and INPUT tags,
 * and echo every token. The URL variant reads the page text first and hands it to the string
 * variant.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.FileUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLFileRewriter {


    /**
     * Print a DOM node, filtering all URL's using the given URL rewriter.
     *
     * @param node
     *            the DOM node
     * @param out
     *            the output PrintWriter
     * @param rewriter
     *            the URLRewriter
     * @param bodyOnly
     *            if true, no HEAD, HTML and BODY tags will be printed
     */
    public static void print( Node node, PrintWriter out, URLRewriter rewriter, boolean bodyOnly ) {

        if ( node == null ) return;

        if ( node.getNodeName() == null ) return;

        int type = node.getNodeType();
        // The name is upper-cased once so the tag checks below ignore case, while the original
        // spelling is what gets printed.
        String NODENAME = node.getNodeName().toUpperCase();

        switch ( type ) {
            case Node.ELEMENT_NODE:
                // In body-only mode the whole HEAD subtree is skipped, children included, and the
                // closing-tag step below leaves HEAD out as well.
                if ( bodyOnly && NODENAME.equals( "HEAD" ) ) {
                    break;
                }
                // HTML and BODY opening tags are suppressed only in body-only mode, and their
                // children are still walked, so <html><body><p>x</p></body></html> prints just the
                // P element with its text.
                if ( !bodyOnly ||  bodyOnly && ( !NODENAME.equals( "HTML" ) && !NODENAME.equals( "BODY" ) ) ) {
                    out.print( '<' );
                    out.print( node.getNodeName() );
                    NamedNodeMap attrs = node.getAttributes();
                    for ( int i = 0; i < attrs.getLength(); i++ )
                    {
                        String name = attrs.item( i ).getNodeName();
                        String NAME = name.toUpperCase();
                        String value = attrs.item( i ).getNodeValue();
                        // Attribute names are compared ignoring case, so href or Src are rewritten
                        // too, and each value is printed inside double quotes.
                        if ( NAME.equals( "HREF" ) || NAME.equals( "SRC" ) ) {
                            value = rewriter.rewrite( value );
                        }
                        out.print( ' ' );
                        out.print( name );
                        out.print( "=\"" );
                        out.print( value );
                        out.print( '"' );
                    }
                    out.print( '>' );
                    // A line break follows each opening tag, which adds whitespace to the output.
                    out.println();
                }
                NodeList children = node.getChildNodes();
                if ( children != null ) {
                    int len = children.getLength();
                    for ( int i = 0; i < len; i++ ) {
                        print( children.item( i ), out, rewriter, bodyOnly );
                    }
                }
                break;

            case Node.TEXT_NODE:
                out.print( node.getNodeValue() );
                break;

            case Node.DOCUMENT_NODE:
                // A document is printed through its root element.
                print( ( (Document) node ).getDocumentElement(), out, rewriter, bodyOnly );
                out.flush();
                break;

            // Comments, CDATA and any other node types print nothing.
            default:
                break;
        }

        // Closing tags are written for printed elements except META, IMG and BR, and in body-only
        // mode also except HTML, HEAD and BODY.
        if ( ( type == Node.ELEMENT_NODE ) && ( !NODENAME.equals( "META" ) ) && ( !NODENAME.equals( "IMG" ) )
                && ( !NODENAME.equals( "BR" ) ) && ( !bodyOnly || bodyOnly && ( !NODENAME.equals( "HTML" ) && !NODENAME.equals( "HEAD" ) && !NODENAME.equals( "BODY" ) ) ) ) {
            out.print( "</" );
            out.print( node.getNodeName() );
            out.print( '>' );
            out.println();
        }

        // Output is flushed after every node, so it appears as the walk proceeds.
        out.flush();

    }


    /**
     * Filter URL's, but do NOT assure, that the parsed and rewritten
     * HTML file is valid HTML. Just fast filtering!
     *
     * @param url
     *            the URL
     * @param out
     *            the PrintWriter
     * @param rewriter
     *            the URL rewriter
     */
    public static void filterHTMLFast( URL url, PrintWriter out, URLRewriter rewriter ) throws IOException {
        URLConnection connection = url.openConnection();
        try {
            // The whole response is read into memory using the platform default charset before
            // filtering.
            String text = IOUtils.toString( new InputStreamReader( connection.getInputStream() ));
            filterHTMLFast( text, out, rewriter );
        } catch ( ParserException ex ) {
            BsmLogger.logger.fatal( "Cannot rewrite URL's in '" + url + "'. Will use unfiltered result.", ex );
            // If parsing fails, the connection's input stream is piped to the output without any
            // rewriting.
            FileUtils.pipe( connection.getInputStream(), out );
        }
    }


    /**
     * Filter URL's, but do NOT assure, that the parsed and rewritten
     * HTML file is valid HTML. Just fast filtering!
     *
     * @param text HTML text
     * @param out the PrintWriter
     * @param rewriter the URL rewriter
     */
    public static void filterHTMLFast( String text, PrintWriter out, URLRewriter rewriter ) throws ParserException {
        try {
            Lexer lexer = new Lexer( text );
            org.htmlparser.Node node = lexer.nextNode();
            while ( node != null ) {
                // Only tags are inspected; text, comments and other tokens are echoed as parsed.
                if ( node instanceof Tag ) {
                    Tag tag = (Tag) node;
                    String tagName = tag.getTagName();
                    if ( tagName.equals( "A" ) ) {
                        String link = tag.getAttribute( "HREF" );
                        // A tag without the attribute is left untouched.
                        if ( link != null ) {
                            link = rewriter.rewrite( link );
                            tag.setAttribute( "HREF", link );
                        }
                    } else if ( tagName.equals( "IMG" ) || ( tagName.equals( "INPUT" )) ) {
                        String link = tag.getAttribute( "SRC" );
                        if ( link != null ) {
                            link = rewriter.rewrite( link );
                            tag.setAttribute(
                                    "SRC",
                                    link );
                        }
                    }
                }
                // toHtml re-serializes the token, including any attribute just changed.
                out.print( node.toHtml() );
                node = lexer.nextNode();
            }
        } catch ( ParserException ex ) {
            // Parse failures are rethrown with a generic message, which lets the URL variant fall
            // back to unfiltered output.
            throw new ParserException( "Could not parse text.", ex );
        }

    }

}
