/*
 * Parses an XML source, selects nodes with an XPath expression and exposes each selected node as
 * an XmlItem built with the given mapping. read does all parsing and selection eagerly and stores
 * an iterator over the resulting items; hasMore and next walk that iterator and close drops it.
 * Every read, successful or not, ends by sending the flow log's messages to the system health
 * logger.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.health.SystemHealthLogger;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.item.XmlItem;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlTap extends AbstractStorageBasedTap {

  private Iterator<DataItem> entries;
  /**
   * The source is held as given and parsed again on each call to read.
   */
  private InputSource inputSource;
  private XmlItem.Mapping xmlMapping;
  private String xPathExpression;


  public XmlTap( Target target,
      Actor onSuccessActor, Actor onFailureActor,
      InputSource inputSource, String xPathExpression, XmlItem.Mapping xmlMapping ) {
    super( target, onSuccessActor, onFailureActor );
    this.inputSource = inputSource;
    this.xPathExpression = xPathExpression;
    this.xmlMapping = xmlMapping;
  }


  protected void read( FlowContext context ) {

    List<DataItem> result = new ArrayList<DataItem>();
    try {
      DocumentBuilderFactory documentBuilderFactory = XMLUtils.createDocumentBuilderFactory();
      DocumentBuilder documentBuilder = XMLUtils.createDocumentBuilder( documentBuilderFactory );
      Document xmlDocument = XMLUtils.parse( documentBuilder, inputSource );

      // This local shadows the field of the same name; the catch blocks below see only the field,
      // so their error messages show the expression text.
      XPathExpression xPathExpression = XMLUtils.createPathExpression( this.xPathExpression );
      // NODESET evaluation returns the matches as a NodeList; an expression that matches nothing
      // gives an empty list and no items.
      NodeList nodeList = (NodeList) xPathExpression.evaluate( xmlDocument, XPathConstants.NODESET );
      for ( int i = 0; i < nodeList.getLength(); i++ ) {
        Node node = nodeList.item(i);
        // One item is created per selected node, and every item shares the same mapping.
        DataItem item = new XmlItem( node, xmlMapping );
        result.add( item );
      }

    } catch ( NullPointerException ex ) {
      // Each caught failure is written to both the application logger and the flow log instead of
      // propagating out of read.
      BsmLogger.logger.error("Error while connecting to sql server", ex );
      context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Sql", "Error while connecting to sql server" ), ex ) );
    } catch ( ParserConfigurationException ex ) {
      BsmLogger.logger.error("Error creating xml parser", ex );
      context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Xml", "Error creating xml parser" ), ex ) );
    } catch ( IOException ex ) {
      BsmLogger.logger.error("Error accessing xml data", ex );
      context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Xml", "Error accessing xml data" ), ex ) );
    } catch ( SAXException ex ) {
      BsmLogger.logger.error("Error parsing xml data", ex );
      context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Xml", "Error parsing xml data" ), ex ) );
    } catch ( XPathExpressionException ex ) {
      BsmLogger.logger.error("Error in xPath expression '" + xPathExpression + "'", ex );
      context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Xml", "Error in xPath expression '" + xPathExpression + "'" ), ex ) );
    } finally {
      // This runs even when nothing failed, and gathers every message in the context log, not only
      // those from this read, one per line and localized for the application.
      Application application = context.getApplication();
      StringBuilder logBuilder = new StringBuilder();
      Iterator<LogMessage> messages = context.getLog().getMessages();
      while ( messages.hasNext() ) {
        LogMessage logMessage = messages.next();
        logBuilder.append( logMessage.getMessage().toString( application ) ).append( "\n" );
      }
      SystemHealthLogger.logError( "Flow XML", logBuilder.toString(), application );
    }
    // This is assigned after the finally block, so a failure before any node is processed leaves
    // an empty iterator and hasMore returns false.
    entries = result.iterator();
  }
  

  protected void close( FlowContext context ) {

    entries = null;
  }


  protected boolean hasMore( FlowContext context ) {
    return entries != null && entries.hasNext();
  }


  protected DataItem next( FlowContext context ) {
    return entries.next();
  }

}
