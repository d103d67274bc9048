/*
 * Validates XML against W3C XML Schema with a validating, namespace-aware SAX parser and sends
 * each parse problem to a handler. The convenience overloads route problems into a MemoryLog and
 * either return its text or fill a log the caller passes in. Each problem becomes one message
 * giving its line, column and parser text.
 */
package com.cyteto.v20.util.xsd;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XsdUtils {


	/**
	 * Standard JAXP property keys for choosing the schema language and the schema location.
	 */
	public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";



	/**
	 * Problems are collected rather than handled by the caller; the log is rendered with a null
	 * translator.
	 */
	public static String validate( InputStream xmlFile, URL schemaSource )
			throws SAXException, IOException, ParserConfigurationException {

		var log = new MemoryLog();
		validate( xmlFile, schemaSource, new SimpleDefaultHandler( log ) );
		return log.toString( (Translator) null );

	}


	public static void validate( InputStream xmlFile, URL schemaSource, MemoryLog log )
			throws SAXException, IOException, ParserConfigurationException {

		validate( xmlFile, schemaSource, new SimpleDefaultHandler( log ) );

	}


	public static void validate( InputStream xmlFile, URL schemaSource, DefaultHandler handler )
			throws SAXException, IOException, ParserConfigurationException {

		SAXParserFactory factory = XMLUtils.createSaxParserFactory();
		// Both flags are set before newSAXParser because they configure the parser it creates.
		factory.setValidating( true );
		factory.setNamespaceAware( true );
		SAXParser saxParser = factory.newSAXParser();
		// With the schema-language property set, validation follows XML Schema instead of a DTD.
		// With no schemaSource, the document's own schema location hints are used.
		saxParser.setProperty( JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA );
		if ( schemaSource != null ) {
			saxParser.setProperty( JAXP_SCHEMA_SOURCE, schemaSource.toString() );
		}
		saxParser.parse( xmlFile, handler );

	}



	public static void validate( File xmlFile, URL schemaLocation )
			throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {

		XsdUtils.validate( new FileInputStream( xmlFile ), schemaLocation );

	}



	/**
	 * Records warnings, errors and fatal errors alike as log entries, instead of DefaultHandler's
	 * behaviour of ignoring the first two and throwing on fatal errors.
	 */
	private static class SimpleDefaultHandler extends DefaultHandler {


		private MemoryLog log;



		public SimpleDefaultHandler( MemoryLog log ) {
			this.log = log;
		}



		@Override
		public void error( SAXParseException ex ) {
			log( ex );
		}


		@Override
		public void fatalError( SAXParseException ex ) {
			log( ex );
		}


		@Override
		public void warning( SAXParseException ex ) {
			log( ex );
		}



		/**
		 * Produces messages such as "line:12 pos:5 problem: …"; with no log, they go to the
		 * application logger at fatal level.
		 */
		private void log( SAXParseException ex ) {
			String message = "line:" + ex.getLineNumber()
					+ " pos:" + ex.getColumnNumber()
					+ " problem: " + ex.getMessage();

			if ( log == null ) {
				BsmLogger.logger.fatal( message );
			} else {
				log.error( Loc.untranslated( message ) );
			}
		}


	}




}
