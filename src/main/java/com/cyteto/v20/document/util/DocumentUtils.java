package com.cyteto.v20.document.util;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueSpectrum;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.cache.SimpleDocumentPool;
import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.report.MultiClientAuthentication;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DirDiff;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.diffpatch.impl.DocumentDiff;
import com.cyteto.v20.workflow.eventlog.EventLog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class DocumentUtils {

	private static final Logger logger = Logger.getLogger( "bsm" );
	
	public static final String RI_PREFIX = "RI_", XI_PREFIX = "XI_", XI_RELATION_SUFFIX = "Relation";

	
	/**
	 * Flattens a document into a map for zip. Collection fields (type 7, read through
	 * collectionValue) become a list of SerializedValue, so each entry keeps its own type. Every
	 * other field is stored as its string value and gets its type back from the target field in
	 * readValues.
	 */
	public static void storeValues( Document document, 
			Map<String,Object> map ) {
		IndividualAccessRights accessRights = document.getAccessRights();
		if ( accessRights != null ) {
			// This key shares the map with the field names, so no field may be called
			// Property.AccessRights.
			map.put( "Property.AccessRights", accessRights.toString() );
		}
		for ( int i=0; i<document.size(); i++ ) {
			Value value = document.getValue( i );
			if ( value.getType() == 7 ) {
				ValueList collection = value.collectionValue();
				List<SerializedValue> list = new ArrayList<SerializedValue>();
				for ( int c=0; c<collection.size(); c++ ) {
					list.add( new SerializedValue( collection.get(c) ) );
				}
				map.put( document.getName(i), list );
			} else {
				map.put( document.getName(i), document.stringValue(i) );
			}
		}
	}
	
	@SuppressWarnings( "unchecked" )
	public static void readValues( Document document, Map map ) {
		String accessRights = (String) map.get( "Property.AccessRights" );
		if ( accessRights != null ) {
			try {
				document.setAccessRights( new IndividualAccessRights( accessRights ) );
			} catch ( ParseException ex ) {
				// An unparsable rights string is logged, and the document keeps the access rights
				// it already had.
				logger.fatal( "Warning: cannot parse individual access rights '" + accessRights + "'. Continue with default." );
			}
		}
		for ( int i=0; i<document.size(); i++ ) {
			String name = document.getName(i);
			if ( map.containsKey( name ) ) {
				if ( document.getValue(i).getType() == 7 ) {
					List list = (List) map.get( name );
					ValueList collection = document.collectionValue(i);
					// Cleared first so the collection ends up equal to the stored list instead of
					// being appended to.
					collection.clear();
					for ( int c=0; c<list.size(); c++ ) {
						collection.add( ((SerializedValue) list.get(c)).toValue() );
					}
				} else {
					String value = (String) map.get( name );
					document.setValue( i, value );
				}
			}
		}
	}
	
	public static void zip( String clientId,
	                        Query query, 
	                        Datastore datastore, 
	                        OutputStream out ) throws IOException {
		Set<Datastore> datastores = new HashSet<Datastore>();
		datastores.add( datastore );
		zip( clientId, query, datastores, out );
	}
	
	/**
	 * Writes every document matched by the query in every datastore as one entry each. An empty
	 * set returns before the ZipOutputStream is created, so nothing is written and out stays open.
	 * Otherwise, closing zout at the end also closes out.
	 */
	public static void zip( String clientId,
	                        Query query, 
	                        Set<Datastore> datastores, 
	                        OutputStream out ) throws IOException {
		if ( datastores.size() == 0 ) return;
		Application application = new ComponentApplication( clientId );
		final ZipOutputStream zout = new ZipOutputStream( out );
		// This is set on the caller's query, so the query object keeps the property after the
		// call.
		query.setSpecialProperty( "SQL_LoadAll", new Value(true) );
		int datastoreIndex=0;
		for ( final Datastore datastore : datastores ) {
			logger.fatal( "Zipping datastore " + (datastoreIndex+1) + "/" + datastores.size() + ": " + datastore.getName() );
			datastoreIndex++;
			// A mutable Value serves as the counter because the anonymous iterator can only
			// capture effectively final locals.
			final Value documentCount = new Value(0);
			// The first pass only counts the matches, so the progress log can show "n/total". The
			// second pass writes the entries.
			datastore.query( query, new QueryResultIterator( application, false ) {

				public boolean iterateImpl( Document document ) {
					documentCount.setValue( documentCount.intValue()+1 );
					return true;
				}

			} );
			datastore.query( query, new QueryResultIterator( application, false ) {
	
				int documentIndex=0;
				
				public boolean iterateImpl( Document document ) {
					try {
						document.setApplication( this.application );
						logger.fatal( "Zip document " + (documentIndex+1) + "/" + documentCount + ": " + document );
						documentIndex++;
						zip( document, zout );
						return true;
					} catch ( IOException ex ) {
						// iterateImpl declares no checked exceptions here, so write failures leave
						// as a RuntimeException wrapping the IOException.
						throw new RuntimeException( ex );
					}
				}
	
			} );
		}
		zout.close();
		logger.fatal( "Zipping OK." );
	}
	

	public static void zip( CollectionDocument documents,
							OutputStream out ) throws IOException {
		ZipOutputStream zout = new ZipOutputStream( out );
		for ( int i=0; i<documents.getDocumentCount(); i++ ) {
			zip( documents.getDocument(i), zout );
		}
		// Closing zout also closes out.
		zout.close();
	}

	public static void zip( Document document,
							ZipOutputStream zout ) throws IOException {
		Map<String,Object> map = new HashMap<String,Object>();
		storeValues( document, map );
		// The entry name is the document link in text form. unzip parses it back with new
		// DocumentLink(name) to find the datastore and type, so this text must stay readable by
		// that constructor.
		ZipEntry entry = new ZipEntry( document.createDocumentLink().toString() );
		zout.putNextEntry( entry );
		// Each entry gets its own ObjectOutputStream, so each entry starts with its own stream
		// header. This is why unzip opens a fresh ObjectInputStream for every entry.
		ObjectOutputStream oout = new ObjectOutputStream( zout );
		oout.writeObject( map );
	}
	
	public static void unzip( Application application,
	                          InputStream in, boolean overwrite ) throws IOException {
		// The cast picks the four-argument overload; null imports all datastores.
		unzip( application, in, overwrite, (Set<String>) null );
	}
	
	/**
	 * Imports every entry of a zip written by zip. A null datastoreNames imports all datastores;
	 * otherwise entries of other datastores are skipped. Existing documents are replaced only when
	 * overwrite is true. Failures of the caught kinds are logged and the next entry is read, while
	 * an IOException ends the import.
	 */
	public static void unzip( Application application,
							  InputStream in, boolean overwrite, Set<String> datastoreNames ) throws IOException {
		ZipInputStream zin = new ZipInputStream( in );
		ZipEntry entry;
		int counter = 1;
		long t0 = System.currentTimeMillis();
		while ( ( entry = zin.getNextEntry() ) != null ) {
			try {
				DocumentLink link = new DocumentLink( entry.getName() );
				String datastoreName = link.getDatastore();
				if ( datastoreNames != null ) {
					if ( !datastoreNames.contains( datastoreName ) ) {
						continue;
					}
				}
				// The application's datastore is tried first, then the server-wide one. An entry
				// whose datastore is found in neither is logged and skipped.
				Datastore datastore = application.getDatastore( datastoreName );
				if ( datastore == null ) {
					datastore = Server.getServer().getDatastore( datastoreName );
				}
				if ( datastore == null ) {
					logger.fatal( "Skipping " + link + ". Reason: datastore " + link.getDatastore() + " not found." );
					continue;
				}
				ObjectInputStream oin = createValuesInputStream( zin );
				Map map = (Map) oin.readObject();
				// Actions and cache are remembered here and restored to their previous state after
				// the save. Auto numbers and history are switched back on unconditionally.
				boolean actionsActivated = datastore.actionsActivated();
				datastore.activateActions( false );
				boolean useCache = datastore.getUseCache();
				datastore.setUseCache( false );
				application.setAutoNumbersActive( false );
				datastore.setHistoryOn( false );
				Document document = null;
				try {
					// Access control is off for this lookup, so an existing document is found
					// whatever the current user may read.
					link.setAccessControl( false );
					document = application.getDocument( link );
					if ( document != null ) {
						if ( !overwrite ) {
							continue;
						}
					}
				} catch ( DataNotFoundException ex ) {
					// Not found means the document is new; it is created from the template below.
					;
				}
				if ( document == null ) {
					document = Templates.getTemplate( application, datastore.getName(), link.getDocumentType() )
					                    .createQuietly( application, datastore );
				}
				// Notification stays off while readValues writes every field and is switched back
				// on after the save.
				document.setNotifyOn( false );
				readValues( document, map );
				long t1 = System.currentTimeMillis();
				// The logged time is the interval since the previous logged entry, including
				// reading and parsing.
				logger.fatal( counter + " (" + ( t1 - t0 ) + "ms) document=" + document );
				t0 = t1;
				counter++;
				document.save( true );
				datastore.setHistoryOn( true );
				application.setAutoNumbersActive( true );
				document.setNotifyOn( true );
				datastore.activateActions( actionsActivated );
				datastore.setUseCache( useCache );
				// counter has already been incremented, so profiling runs when it reaches 1000,
				// 2000 and so on, that is after 999, 1999 and so on saved documents.
				if ( counter % 1000 == 0 ) {
					Server.getServer().profile( "" + counter );
				}
			} catch ( MalformedDocumentLinkException ex ) {
				logger.fatal( ex );
			} catch ( DatastoreException ex ) {
				logger.fatal( ex );
			} catch ( ClassNotFoundException ex ) {
				logger.fatal( ex );
			} catch ( AccessException ex ) {
				logger.fatal( ex );
			} catch ( ApplicationException ex ) {
				logger.fatal( ex );
			}
		}
		zin.close();
		DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
		SimpleDocumentPool.getInstance( application, poolConfig ).clear();
	}

	/**
	 * Object input stream restricted to the classes written by zip( Document, ZipOutputStream ).
	 */
	private static ObjectInputStream createValuesInputStream( InputStream in ) throws IOException {
		// These four names are exactly the classes that storeValues puts into the map written by
		// zip: the HashMap itself, the ArrayList of collection entries, String values and
		// SerializedValue. A new class in that map, or a new non-primitive field in
		// SerializedValue, must be added here, or every entry holding it is rejected on read.
		final Set<String> allowedClasses = new HashSet<String>( Arrays.asList(
				HashMap.class.getName(), ArrayList.class.getName(),
				String.class.getName(), SerializedValue.class.getName() ) );
		return new ObjectInputStream( in ) {
			@Override
			protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
				// Any other class raises InvalidClassException. That is an IOException, which the
				// per-entry catches in unzip do not handle, so it ends the whole unzip call
				// instead of skipping the entry.
				if ( !allowedClasses.contains( desc.getName() ) ) {
					throw new InvalidClassException( desc.getName(), "Unexpected class in document entry" );
				}
				return super.resolveClass( desc );
			}
		};
	}

	/**
	 * Serialized form of one collection entry: its string form plus its type byte, which is enough
	 * for toValue to rebuild the Value on import.
	 */
	private static class SerializedValue implements Serializable {
		
		/**
		 * Archives written by zip hold serialized instances of this class, so changing this number
		 * or the field layout makes existing archives unreadable.
		 */
		private static final long serialVersionUID = 1;
		
		private String value;
		private byte type;
		
		public SerializedValue( Value value ) {
			this.type = value.getType();
			this.value = value.stringValue();
		}
		
		public SerializedValue( String value, byte type ) {
			this.value = value;
			this.type = type;
		}
		
		public Value toValue() {
			return new Value( this.value, this.type );
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public byte getType() {
			return type;
		}

		public void setType(byte type) {
			this.type = type;
		}
		
	}
	
	/**
	 * Checks whether value may be added to a collection field and returns the first failing rule,
	 * in this order: duplicate, document type, nested collection, circular reference, file type.
	 * quickCheckMode skips the duplicate and circle checks, and a null document also skips the
	 * circle check.
	 */
	public static CollectionReturnCode checkAdd( ValueList collection, Document document, int fieldIndex, Value value,
												 boolean quickCheckMode, FieldProperties properties ) {
		if ( !quickCheckMode ) {
			if ( !properties.getAllowDuplicates() ) {
				if ( collection.contains( value ) ) {
					return CollectionReturnCode.DUPLICATE_ENTRY;
				}
			}
		}
		if ( properties.hasAllowedDocumentType() ) {
			// When a document type is required, any value other than type 8 (read through
			// documentLinkValue) fails here.
			if ( value.getType() != 8 ) {
				return CollectionReturnCode.WRONG_DOCUMENT_TYPE;
			} else {
				// AllowedDocumentType is either "Type" or "Datastore.Type", split at the first
				// dot. "Default.Task" accepts only links to Task in datastore Default, while
				// "Task" accepts Task in any datastore.
				String allowed = (String) properties.getAllowedDocumentType();
				DocumentLink link = value.documentLinkValue();
				String type = link.getType();
				int index = allowed.indexOf( "." );
				if ( index > -1 ) {
					String datastore = link.getDatastore();
					if ( !allowed.substring( 0, index ).equals( datastore ) || !allowed.substring( index+1 ).equals( type ) ) {
						return CollectionReturnCode.WRONG_DOCUMENT_TYPE;
					}
				} else {
					if ( !allowed.equals( type ) ) {
						return CollectionReturnCode.WRONG_DOCUMENT_TYPE;
					}
				}
			}
		}
		if ( value.getType() == 7 ) {
			return CollectionReturnCode.NESTED_COLLECTION;
		}
		if ( document != null && !quickCheckMode ) {
			if ( !properties.getAllowCircles() ) {
				if ( collection.checkCircles( document, document.getName(fieldIndex), value ) ) {
					return CollectionReturnCode.CIRCULAR_REFERENCE;
				}
			}
		}
		if ( properties.getPreferUrl() ) {
			// A null or empty extension set means file types are not restricted.
			Set allowedExtensions = properties.getAllowedExtensions();
			if ( allowedExtensions != null ) {
				if ( allowedExtensions.size() > 0 ) {
					boolean ok = false;
					String url = "" + value;
					int extensionIndex = url.lastIndexOf( '.' );
					// if extension is not specified, this is wrong.
					if ( extensionIndex != -1 ) {
						// The comparison ignores case, so "Report.PDF" matches an allowed
						// extension "pdf".
						String newExtension = url.substring( extensionIndex+1 ).toLowerCase();
						for ( Iterator i=allowedExtensions.iterator(); i.hasNext(); ) {
							String extension = (String) i.next();
							if ( extension.toLowerCase().equals( newExtension ) ) {
								ok = true;
								break;
							}
						}
					}
					if ( !ok ) {
						return CollectionReturnCode.INVALID_FILETYPE;
					}
				}
			}
		}
		return CollectionReturnCode.OK;
	}
	
	/**
	 * Get all fields in the order of their display order. Sort by caption instead of DisplayOrder is supported.
	 * @param template the document template that fields should be sorted
	 * @param translator the translator for generating captions if needed
	 * @return the sorted list of fields
	 */
	public static List<DocumentField> getFieldsInOrder( DocumentTemplate template, Translator translator ) {
		SortedMap<Comparable,DocumentField> displayOrders = new TreeMap<Comparable,DocumentField>();
		
		if ( template.getProperty( "UseDisplayOrder" ) != null &&
				template.getProperty( "UseDisplayOrder" ).booleanValue() ) {
			// consider DisplayOrder properties
			for ( int i = 0; i < template.size(); i++ ) {
				DocumentField field = template.getField( i );
				Value displayOrder = field.getProperty( "DisplayOrder" );
				if ( displayOrder != null ) {
					// DisplayOrder is taken as a string so these keys stay comparable with the
					// caption keys below. Mixing Integer and String keys in the TreeMap would
					// throw ClassCastException. As strings, "10" sorts before "9".
					displayOrders.put( displayOrder.stringValue(), field );
				} else {
					displayOrders.put( field.getCaption().toString( translator ), field );
				}
			}
		} else {
			// keep the order of the template
			for ( int i = 0; i < template.size(); i++ ) {
				// Integer keys in index order reproduce the template's own field order.
				Integer displayOrder = i;
				displayOrders.put( displayOrder, template.getField( i ) );
			}
		}
		
		return new ArrayList<DocumentField>( displayOrders.values() );
	}
	
	/**
	 * Get the documents found by the queries named in the document properties of the form RI_.*
	 * @param document the Document in question
	 * @param useAccessRights don't consider anything where the current user is not allowed to read
	 * @param fullyLoad If true, a full load of the referred documents is performed
	 * @return the map of referred document values (as a collection of DocumentLink)
	 *    indexed by document type.
	 */
	public static Map getRI( Document document, boolean useAccessRights, boolean fullyLoad ) {
		return getReferredDocuments( document, useAccessRights, true, false, fullyLoad );
	}
	
	/**
	 * Get the documents found by the queries named in the document properties of the form XI_.*
	 * @param document the Document in question
	 * @param useAccessRights don't consider anything where the current user is not allowed to read
	 * @param fullyLoad If true, a full load of the referred documents is performed
	 * @return the map of referred document values (as a collection of DocumentLink)
	 *    indexed by document type.
	 */
	public static Map<String,ValueList> getXI( Document document, final boolean useAccessRights, boolean fullyLoad ) {
		return getReferredDocuments( document, useAccessRights, false, true, fullyLoad );
	}

	/**
	 * Get the documents found by the queries named in the document properties of the form RI_.* or XI_.*
	 * @param document the Document in question
	 * @param useAccessRights don't consider anything where the current user is not allowed to read
	 * @param loadRI whether the RI_ queries should be performed
	 * @param loadXI whether the XI_ queries should be performed
	 * @param fullyLoad If true, a full load of the referred documents is performed
	 * @return the map of referred document values (as a collection of DocumentLink)
	 *    indexed by document type.
	 */
	public static Map<String,ValueList> getReferredDocuments( 
			Document document, final boolean useAccessRights, 
			boolean loadRI, boolean loadXI, boolean fullyLoad ) {
		// Each RI_ or XI_ property holds the name of a query that is run with the document as its
		// context. Results are grouped by document type. The TreeMap returns the types in
		// alphabetical order, and a document found by several queries is listed once per type.
		Application application = document.getApplication();
		SortedMap<String,ValueList> documentTypes = new TreeMap<String,ValueList>();
		for ( String propertyName : document.getProperties().keySet() ) {
			if ( ( loadRI && propertyName.startsWith( RI_PREFIX ) ) ||
					( loadXI && propertyName.startsWith( XI_PREFIX ) ) ) {
				String queryName = document.getProperty( propertyName ).stringValue();
				Query query = application.getQueryManager().getQuery( document.getApplication(). getClientId(), queryName );
				query.setContext( document );
				query.setAccessControl( useAccessRights );
				
				if ( fullyLoad )
					query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				CollectionDocument documents = application.performQuery( query );
				for ( int i=0; i<documents.getDocumentCount(); i++ ) {
					Document currentDocument = documents.getDocument(i);
					
					String documentType = currentDocument.getType();
					ValueList documentsOfType = documentTypes.get( documentType );
					if ( documentsOfType == null ) {
						documentsOfType = new ValueList();
						documentTypes.put( documentType, documentsOfType );
					}
					
					Value newValue = new Value( new DocumentLink( currentDocument ) );
					if ( !documentsOfType.contains( newValue ) ) {
						documentsOfType.add( newValue );
					}
				}
			}
		}
		return documentTypes;
	}
	

	/**
	 * Get the icon for the given DocumentLink (and application)
	 */
	public static String getIcon( Application application, DocumentLink documentLink ) {
		String icon = null;
		
		if ( ( documentLink != null ) && ( documentLink.isValid() ) ) {
			icon = getIcon( application, documentLink.getDatastore(), documentLink.getType() );
		}
		
		return icon;
	}
	
	/**
	 * Get the icon for the given DocType in the given Datastore.
	 * @param application the current application
	 * @param datastore the name of the datastore in which the document type resides
	 * @param documentType the type of the document the icon shall be returned for
	 */
	public static String getIcon( Application application, String datastore, String documentType ) {
		String icon = null;
		
		DocumentTemplate template = application.getTemplate( datastore, documentType );
		if ( template != null ) {
			icon = template.getIcon();
		}
		
		return icon;
	}
	
	/**
	 * Get the icon for the given document.
	 * @param document the document which icon is needed
	 */
	public static String getIcon( Document document ) {
		String icon = null;
		
		if ( document instanceof RowDocument ) {
			icon = ( (RowDocument) document ).getIcon();
		} else {
			DocumentTemplate template = document.getTemplate();
			if ( template != null ) {
				icon = template.getIcon();
			}
		}
		
		return icon;
	}
	
	/**
	 * Synchronize properties of the target document in such a way, that all properties of the
	 * source document are present in the target document.
	 * @param master The properties to be inherited
	 * @param slave The properties to be updated
	 * @return true if properties have changed, false otherwise
	 */
	public static boolean inheritProperties( Document master, Document slave ) {
		
		boolean changes = false;
		
		// get the property sets (empty if missing)
		Map masterProperties = master.getProperties();
		if ( masterProperties == null ) { masterProperties = Collections.emptyMap(); }
		
		Map slaveProperties = slave.getProperties();
		if ( slaveProperties == null ) { slaveProperties = Collections.emptyMap(); }

		// Keys only in the slave are removed and keys only in the master are added. Shared keys
		// are overwritten when their values differ. A null property map counts as empty.
		Collection removeables = CollectionUtils.subtract( slaveProperties.keySet(), masterProperties.keySet() );
		Collection addables = CollectionUtils.subtract( masterProperties.keySet(), slaveProperties.keySet() );
		Collection compareables = CollectionUtils.intersection( masterProperties.keySet(), slaveProperties.keySet() );
		
		// update document level properties
		for ( Iterator removeIterator = removeables.iterator(); removeIterator.hasNext(); ) {
			slave.removeProperty( (String) removeIterator.next() );
			changes = true;
		}
		
		for ( Iterator addIterator = addables.iterator(); addIterator.hasNext(); ) {
			String name = (String) addIterator.next();
			slave.setProperty( name, master.getProperty( name ) );
			changes = true;
		}
		
		for ( Iterator compareIterator = compareables.iterator(); compareIterator.hasNext(); ) {
			String name = (String) compareIterator.next();
			Value masterValue = (Value) masterProperties.get( name );
			if ( !masterValue.equals( slaveProperties.get( name ) ) ) {
				slave.setProperty( name, masterValue );
				changes = true;
			}
		}
		
		// update field level properties
		for ( int f = 0; f < slave.size(); f++ ) {
			String fieldName = slave.getName( f );
			
			// get the property sets (empty if missing)
			masterProperties = master.getProperties( fieldName );
			if ( masterProperties == null ) { masterProperties = Collections.emptyMap(); }
			
			slaveProperties = slave.getProperties( f );
			if ( slaveProperties == null ) { slaveProperties = Collections.emptyMap(); }

			removeables = CollectionUtils.subtract( slaveProperties.keySet(), masterProperties.keySet() );
			addables = CollectionUtils.subtract( masterProperties.keySet(), slaveProperties.keySet() );
			compareables = CollectionUtils.intersection( masterProperties.keySet(), slaveProperties.keySet() );
			
			for ( Iterator removeIterator = removeables.iterator(); removeIterator.hasNext(); ) {
				slave.removeProperty( f, (String) removeIterator.next() );
				changes = true;
			}
			
			for ( Iterator addIterator = addables.iterator(); addIterator.hasNext(); ) {
				String name = (String) addIterator.next();
				slave.setProperty( f, name, master.getProperty( fieldName, name ) );
				changes = true;
			}
			
			for ( Iterator compareIterator = compareables.iterator(); compareIterator.hasNext(); ) {
				String name = (String) compareIterator.next();
				Value masterValue = (Value) masterProperties.get( name );
				if ( !masterValue.equals( slaveProperties.get( name ) ) ) {
					slave.setProperty( f, name, masterValue );
					changes = true;
				}
			}

		}
		
		return changes;
	}
	
	
	
	/**
	 * Format and localize a value according to a field description.
	 * @param translator the translator used for localization
	 * @param value the value to be localized and formatted
	 * @param field the document field description (template)
	 * @return the localized value
	 */
	public static String formatAndLocalize( Translator translator, Value value, DocumentField field ) {
		// A null Value, a null value and a null text all render as an empty string.
		if ( ( value == null ) || value.isNull() || ( value.stringValue() == null ) ) return "";

		// decimal numbers should be localized
		if ( value.getType() == 2 ) {
			// The numeric branch calls the translator without a null check, so numeric values need
			// a translator; only the later branches tolerate null. Infinity and NaN are looked up
			// as captions in category System, keyed by their text.
			if ( Double.isInfinite( value.doubleValue() ) || Double.isNaN( value.doubleValue() ) ) {
				return translator.getCaption( "System", value.toString() );
			}
			NumberFormat userNumberFormat = NumberFormat.getNumberInstance( translator.getLocale() );
			
			Value subType = field.getProperty( "SubType" );
			if ( subType != null && subType.stringValue().equals( "MONEY" ) ) {
				return translator.formatInDefaultCurrency( value.doubleValue(), userNumberFormat );
			} else if ( subType != null && subType.stringValue().equals( "DURATION" ) ) {
				Value durationInList = field.getProperty( "DurationInList" );
				if ( durationInList != null ) {
					// Hours per working day default to 8.0, unless the translator is an
					// Application, which supplies the user's own figure.
					double workingHoursDay = 8.0;
					if ( translator instanceof Application ) {
						workingHoursDay = ( (Application) translator ).getUserHoursPerDay();
					}
					Duration duration = new Duration( workingHoursDay, value.doubleValue() );
					// HoursAndDays maps to format mode 3, Days to 2, and any other DurationInList
					// value to 1.
					if ( durationInList.stringValue().equals( "HoursAndDays" ) ) {
						return duration.format( (byte) 3, userNumberFormat ).toString( translator );
					} else if ( durationInList.stringValue().equals( "Days" ) ) {
						return duration.format( (byte) 2, userNumberFormat ).toString( translator );
					} else {
						return duration.format( (byte) 1, userNumberFormat ).toString( translator );
					}
				} else {
					// A duration field without DurationInList is shown as a plain number with two
					// decimals.
					return StringUtils.printPrecision( value.doubleValue(), 2, null, userNumberFormat );
				}
			} else {
				// try to render precision if defined for the field
				Value precision = field.getProperty( "Precision" );
				if ( precision != null ) {
					return StringUtils.printPrecision( value.doubleValue(), precision.intValue(), null, userNumberFormat );
				}
				// simply render
				String text = value.stringValue();
				if ( userNumberFormat != null )
					text = userNumberFormat.format( value.doubleValue() );
				return text;
			}
		}

		Value autoTranslate = field.getProperty( "AutoTranslate" );
		// There is no caption lookup when AutoTranslate is explicitly false or when the field or
		// the value is of type 8. Links are then shown by their caption, and everything else by
		// its stored text.
		if ( ( autoTranslate != null && !autoTranslate.booleanValue() ) || field.getType() == 8 || value.getType() == 8 ) {
			if ( ( value.getType() == 8 ) && 
					( value.documentLinkValue() != null ) && 
					( translator != null ) ) {
				boolean showType = showDocumentTypes( field );
				
				return translator.getCaption( value.documentLinkValue(), showType );
			} else {
				return value.stringValue();
			}
		} else if ( value.getType() == 7 ) {
			// Each collection entry is formatted with the same field description, and the results
			// are joined with ", ".
			List<String> result = new ArrayList<String>();
			ValueList collection = value.collectionValue();
			for ( int i = 0; i < collection.size(); i++ ) {
				result.add( formatAndLocalize( translator, collection.get( i ), field ) );
			}
			return CollectionUtils.toString( result, ", " );
		} else if ( translator != null ) {
			// Plain values are translated as caption keys in the field's captions category.
			return translator.getCaption( field.getCaptionsCategory(), value.stringValue() );
		} else {
			return value.stringValue();
		}	
	}

	/**
	 * Format and localize a value according to a field description.
	 * @param language the user language, like de, en, ...
	 * @param value the value to be localized and formatted
	 * @param field the document field description (template)
	 * @return the localized value
	 */
	public static String formatAndLocalize( String language, Value value, DocumentField field ) {
		if ( ( value == null ) || value.isNull() || ( value.stringValue() == null ) ) return "";

		// decimal numbers should be localized
		if ( value.getType() == 2 ) {
			// Without a translator there is no locale formatting. MONEY and DURATION both become
			// two decimals, and other numbers keep their stored text unless Precision is set.
			Value subType = field.getProperty( "SubType" );
			if ( subType != null && subType.stringValue().equals( "MONEY" ) ) {
				return StringUtils.printPrecision( value.doubleValue(), 2 );
			} else if ( subType != null && subType.stringValue().equals( "DURATION" ) ) {
				return StringUtils.printPrecision( value.doubleValue(), 2 );
			} else {
				// try to render precision if defined for the field
				Value precision = field.getProperty( "Precision" );
				if ( precision != null ) {
					return StringUtils.printPrecision( value.doubleValue(), precision.intValue() );
				}
				// simply render
				return value.stringValue();
			}
		}

		Value autoTranslate = field.getProperty( "AutoTranslate" );
		if ( ( autoTranslate != null && !autoTranslate.booleanValue() ) || field.getType() == 8 || value.getType() == 8 ) {
			if ( ( value.getType() == 8 ) && 
					( value.documentLinkValue() != null ) && 
					( language != null ) ) {
				boolean showType = showDocumentTypes( field );
				
				return value.documentLinkValue().toString( language, showType );
			} else {
				return value.stringValue();
			}
		} else if ( value.getType() == 7 ) {
			List<String> result = new ArrayList<String>();
			ValueList collection = value.collectionValue();
			for ( int i = 0; i < collection.size(); i++ ) {
				result.add( formatAndLocalize( language, collection.get( i ), field ) );
			}
			return CollectionUtils.toString( result, ", " );
		} else if ( language != null ) {
			return Captions.getInstance().get( field.getCaptionsCategory(), value.stringValue(), language );
		} else {
			return value.stringValue();
		}	
	}

	/**
	 * Retranslate a localized value of a field to the original language to store in the datastore.
	 * This is the opposite to formatAndLocalize
	 */
	public static String delocalizeValue( String localizedValue, DocumentField field, Application application ) {
		// Reverses the caption lookup of formatAndLocalize. A text with no matching caption is
		// returned unchanged, and a null text becomes "".
		if ( localizedValue == null ) return "";

		if ( ( ( field.getProperty( "AutoTranslate" ) != null ) && 
			   ( !field.getProperty( "AutoTranslate" ).booleanValue() ) ) ||
			 ( field.getType() == 8 ) ) {
			return localizedValue;
		} else {
			String result = application.getCaptionBack( field.getCaptionsCategory(), localizedValue );	
			if ( result != null ) {
				return result;
			} else {
				return localizedValue;
			}
		}
	}

	/**
	 * Compare the XMLs of two directories (and subdirectories) against each other and generate a report.
	 * @param dirFile1 the first document directory
	 * @param dirFile2 the second document directory
	 * @param out the writer that the report shall be written to
	 * @param diffStorage if not null, the changes will be stored in descriptor files in the folder given
	 * @throws IOException if writing the output file fails, or if the input files cannot be read
	 * @throws SAXException if reading the input file fails, or if generating the diff definition file fails
	 * @throws ParserConfigurationException
	 */
	public static void dirDiff( File dirFile1, File dirFile2, PrintWriter out, File diffStorage ) throws IOException, SAXException, ParserConfigurationException {
		// Only files present on both sides are compared. Same-named subdirectories are compared
		// recursively, and each recursive call prints its own summary, so the counts here cover
		// this directory's files only.
		DirDiff dirDiff = new DirDiff( dirFile1, dirFile2 );
		
		if ( dirDiff.getLeftOnly().size() > 0 ) {
			out.println( "" + dirDiff.getLeftOnly().size() + " only in " + dirFile1.getAbsolutePath() + ":\n" +
						 CollectionUtils.toString( dirDiff.getLeftOnly(), "\n" ) + "\n" );
		}
		
		if ( dirDiff.getRightOnly().size() > 0 ) {
			out.println( "" + dirDiff.getRightOnly() + " only in " + dirFile2.getAbsolutePath() + ":\n" +
						 CollectionUtils.toString( dirDiff.getRightOnly(), "\n" ) + "\n" );
		}
		
		int docDiffs = 0;
		
		for ( Iterator i = dirDiff.getBoth().iterator(); i.hasNext(); ) {
			String name = (String) i.next();
			File file1 = new File( dirFile1, name );
			File file2 = new File( dirFile2, name );
			if ( file1.isDirectory() && file2.isDirectory() ) {
				dirDiff( file1, file2, out, new File( diffStorage, file1.getName() ) );
			} else {
				System.out.println( "Read " + file1.getAbsolutePath() );
				Document document1 = XmlReader.read( file1, "0" );
				System.out.println( "Read " + file2.getAbsolutePath() );
				Document document2 = XmlReader.read( file2, "0" );
				DocumentDiff docDiff = new DocumentDiff( document1, document2 );
				docDiffs += docDiff.getDiffCount();
				if ( docDiff.getDiffType() != DiffType.EQUAL ) {
					out.println( "\nDifference in " + name );
					out.println( docDiff.describe( "\t" ) );
					if ( diffStorage != null ) {
						diffStorage.mkdirs();
						Document diffDefinition = docDiff.store();
						XmlWriter xml = new XmlWriter( diffDefinition );
						// The diff file takes the name of the compared file, which is how
						// patchXmlDir later pairs it with the file to patch.
						xml.write( new FileWriter( new File( diffStorage, file1.getName() ) ), true );
					}
				}
			}
		}
		
		out.println( "" );
		out.println( "Summary:" );
		out.println( "  Left only documents : " + dirDiff.getLeftOnly().size() );
		out.println( "  Right only documents: " + dirDiff.getRightOnly().size() );
		out.println( "  " + docDiffs + " changes in " + dirDiff.getBoth().size() + " documents" );
		
	}
	
	/**
	 * Patch a directory with contained XML files.
	 * @param patchDirFile the directory to be patched
	 * @param diffDirFile the directory containing the patch information
	 * @param recursive whether subdirectories should be patched as well
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public static void patchXml( File patchDirFile, File diffDirFile, boolean recursive ) throws IOException, SAXException, ParserConfigurationException {
		
		// first, patch for the given directories's files
		patchXmlDir( patchDirFile, diffDirFile );

		// second, patch for subdirs
		if ( recursive ) {
			// Files of this directory are patched before its subdirectories. A subdirectory of the
			// diff tree is used only when the patch tree has a directory of the same name.
			File[] files = diffDirFile.listFiles();
			for ( int f = 0; files != null && f < files.length; f++ ) {
				File subDiffDir = files[ f ];
				if ( subDiffDir.isDirectory() ) {
					File subPatchDir = new File( patchDirFile, subDiffDir.getName() );
					if ( subPatchDir.exists() && subPatchDir.isDirectory() ) {
						patchXml( subPatchDir, subDiffDir, recursive );
					}
				}
			}
		}
	}
	
	
	/**
	 * Patch a directory with contained XML files.
	 * @param patchDirFile the directory to be patched
	 * @param diffDirFile the directory containing the patch information
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public static void patchXmlDir( File patchDirFile, File diffDirFile ) throws IOException, SAXException, ParserConfigurationException {
		
		File[] diffFiles = diffDirFile.listFiles();
		
		for ( int f = 0; diffFiles != null && f < diffFiles.length; f++ ) {
			
			File diffFile = diffFiles[ f ];
			File patchFile = new File( patchDirFile, diffFile.getName() );
			
			// Diff files without a same-named file in the patch directory are ignored.
			if ( diffFile.isFile() && patchFile.isFile() && patchFile.exists() ) {
				patchXmlDoc( patchFile, diffFile );
			}
			
		}
	}

	/**
	 * Patch a specified XML file.
	 * @param patchFile the document file to be patched
	 * @param diffFile the diff data file
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public static void patchXmlDoc( File patchFile, File diffFile ) throws IOException, SAXException, ParserConfigurationException {
		
		DocumentDiff documentDiff = new DocumentDiff( XmlReader.read( diffFile, "0" ) );
		Document document = XmlReader.read( patchFile, "0" );
		
		documentDiff.patch( document );
		
		XmlWriter xml = new XmlWriter( document );
		// The patched document overwrites the patch file in place.
		xml.write( new FileWriter( patchFile ), true );
		
	}
	
	/**
	 * Checks whether the given string occurs anywhere in the given dataItem
	 * Note: Only displayed fields are checked, if enabled in the DataItem
	 * @param item the DataItem (e.g. Document)
	 * @param freetext the freetext search term, case may be ignored
	 * @param caseSensitive If false, the string values are converted to lower case first
	 * @return true if one of the (string based) values in the DataItem contains the freetext value
	 */
	public static boolean containsFreetext( DataItem item, String freetext, boolean caseSensitive ) {
		return containsFreetext( item, freetext, caseSensitive, false, false, null );
	}
	  
	/**
	 * Checks whether the given string occurs anywhere in the given dataItem
	 * @param item the DataItem (e.g. Document)
	 * @param freetext the freetext search term, case may be ignored
	 * @param caseSensitive If false, the string values are converted to lower case first
	 * @param localizedOnly if true, no direct value but only the value returned by DataItem.getLocalizedValue is used
	 * @param forceDisplayedFieldsOnly if true, only fields are checked that name is in displayFields or which are marked as "InSearchResult" in the DataItem
	 * @param displayedFields the list of fieldnames that may (but not must) used
	 * @return true if one of the (string based) values in the DataItem contains the freetext value
	 */
	public static boolean containsFreetext( DataItem item, String freetext, boolean caseSensitive, boolean localizedOnly, boolean forceDisplayedFieldsOnly, List<String> displayedFields ) {
		// The term is lowercased once here. The per-field overload compares it against lowercased
		// text without lowering it again, so direct callers of that overload must pass a
		// lowercased term when caseSensitive is false.
		if ( !caseSensitive ) {
			freetext = freetext.toLowerCase();
		}
		
		for ( Iterator<String> i = item.getNames(); i.hasNext(); ) {
			String name = i.next();
			
			// only field names that appear on the result set are searched
			if ( forceDisplayedFieldsOnly || item.searchDisplayedFieldsOnly() ) {
				boolean isDisplayed = ( ( displayedFields != null ) && displayedFields.contains( name ) ) || 
						item.isInSearchResult( name );
				
				if ( !isDisplayed ) continue;
			}
			
			Value value = item.get( name );
			
			// Null values are skipped before the searchable check.
			if ( value.isNull() ) continue;
			
			// only fields that are freetext searchable are considered
			if ( item.isFreetextSearchable( name ) ) {
				if ( containsFreetext( item, name, freetext, caseSensitive, localizedOnly ) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean containsFreetext( DataItem item, String fieldName, String freetext, boolean caseSensitive ) {
		return containsFreetext(item, fieldName, freetext, caseSensitive, false);
	}
	
	public static boolean containsFreetext( DataItem item, String fieldName, String freetext, boolean caseSensitive, boolean localizedOnly ) {
		Value value = item.get( fieldName );
		
		if ( !localizedOnly ) {
			if ( value.containsFreetext( freetext, caseSensitive ) ) {
				return true;
			}
		}
		
		// check if the localized caption contains the search string as well
		// this may be necessary if a translated caption is searched for
		String textValue = item.getLocalizedValue( fieldName );
		if ( caseSensitive ) {
			if ( textValue.indexOf( freetext ) != -1 ) {
				return true;
			}
		} else {
			// freetext is not lowercased here; it must arrive lowercased when caseSensitive is
			// false.
			if ( textValue.toLowerCase().indexOf( freetext ) != -1 ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Obtain the name of the document state field.
	 * Read from the template if there is one, otherwise from the document; return null if not existent
	 */
	public static String getStateField( Document document ) {
		// A template's StateField takes precedence. The document's own property is used only for
		// documents without a template.
		DocumentTemplate template = document.getTemplate();
		
		if ( template == null ) {
			Value stateFieldProperty = document.getProperty( "StateField" );
			return ( stateFieldProperty == null ) ? null : stateFieldProperty.stringValue();
		} else {
			return getStateField( template );
		}
	 }
	
	 /**
	 * Obtain the name of the document state field.
	 */
	public static String getStateField( DocumentTemplate template ) {
		Value stateFieldProperty = template.getProperty( "StateField" );
		return ( stateFieldProperty == null ) ? null : stateFieldProperty.stringValue();
	 }
	
	public static void setPropertiesFrom( Document document, String name, DocumentField field ) {
		// Copies every property of field onto the document field called name. Properties already
		// set there and absent from field are kept.
		for ( Iterator i =  field.getPropertiesMap().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			document.setProperty( name, (String) entry.getKey(), (Value) entry.getValue() );
		}
	}
	
 	/**
 	 * Finds all fields that will take their values from another table when changed
 	 * @param document The document object to be processed
 	 * @param field The linked field whose changed should start the process of change inheritance
 	 * @return a HashMap of all fields that inherit from the changed field, key: local fieldname, value: fieldname within the linked master table;
 	 *    null if there are none
 	 */
 	public static Map<String,String> findInheritedFields( Document document, String field ) {
 		
 		// Returns null, not an empty map, when no field inherits, so callers must check for null.
 		Map<String,String> inheritedFields = null;
 		String path;
 		
 		for( int i = 0; i < document.size(); i++ ) {
 			Value inheritOnChange = document.getProperty( i, "InheritOnChange" );
 			if( inheritOnChange != null ) {
 				path = inheritOnChange.stringValue();
 				// InheritOnChange holds "linkField.masterField". The dot in the prefix keeps field
 				// "Customer" from matching "CustomerGroup.Name". For "Customer.Name", the entry
 				// maps this field's name to "Name".
 				if( path.startsWith( field + '.' ) ) {
 					if( inheritedFields == null ) {
 						// init HashMap - maybe never
 						inheritedFields = new HashMap();
 					}
 					inheritedFields.put( document.getName( i ), StringUtils.after( path, field + '.' ) );
 				}
 			}
 		}
 		
 		return inheritedFields;
 	}
 	
 	/**
 	 * Tries to calculate a "sensible" maximum length value for the given field in the given document.
 	 * First, a check is made whether {@link DocumentField#getSize()} returns a non-null size -
 	 * if not, the value 255 is used. If the field contains the property
 	 * {@link FieldProperty#MaxLength}, the minimum of this value and the size as determined above is used.
 	 * @param document The document object to be processed
 	 * @param fieldName 
 	 * @return a "sensible" maximum length value for the field
 	 */
 	public static int calculateMaxLength( Document document, String fieldName ) {
 		DocumentField field = document.getField( fieldName );
 		
 		// Only type 0 fields get a length; every other type returns 0.
 		if ( field.getType() != 0 ) {
 			return 0;
 		}
 		
 		int maxLength = 255;
 		
 		Integer size = field.getSize();
 		if ( size != null ) {
 			maxLength = size.intValue();
 		} 
 		
 		Value maxLengthProperty = field.getProperty( "MaxLength" );
 		if ( maxLengthProperty != null ) {
 			// The smaller limit wins. Size 100 with MaxLength 50 gives 50, and no size with
 			// MaxLength 300 gives 255.
 			maxLength = Math.min( maxLength, maxLengthProperty.intValue() );
 		}
 		
 		return maxLength;
 	}
 	
 	
 	/**
 	 * Exports all documents of the specified datastores into a zip file.
 	 * 
 	 * @param datastoreNames the names of the datastores to export from
 	 * @param outputFile the export file
 	 * @param application
 	 * @throws Exception
 	 */
 	public void zipAll( List<String> datastoreNames, File outputFile, Application application ) throws Exception {
 		ZipOutputStream zout = new ZipOutputStream( new FileOutputStream( outputFile ) );
 		
 		for ( int di = 0; di < datastoreNames.size(); di++ ) {
 			String datastoreName = datastoreNames.get( (int) di );
 			
 			List links = new ArrayList();
 			
 			// first get a list of handles to ensure that adding new documents during this loop
 			// will not influence it
 			Query query = new Query();
 			// Access control is off and all clients are included, so every document of the
 			// datastore is exported regardless of the current user.
 			query.setAccessControl( false );
 			query.setClientAccess( AllClients.ALL_CLIENTS );
 			query.setDatastore( datastoreName );
 			CollectionDocument documents = application.perform( query );
 			for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
 				Document document = documents.getDocument( i );
 				DocumentLink link = new DocumentLink( document );
 				// The link is detached from the result document, so the list keeps only
 				// identifiers and each document is loaded again before it is written.
 				link.setDocument( null );
 				links.add( link );
 			}
 			
 			for ( int i = 0; i < links.size(); i++ ) {

 				DocumentLink link = (DocumentLink) links.get( i );
                Document document = application.load( link );
                zip( document, zout );
 			}
 		}
 		// Closing zout also closes the file stream.
 		zout.close();
 	}
 	
 	/**
 	 * Add a field change to the workflow event log.
 	 */
 	public static void addFieldChangeToEventLog( Document document, String fieldName ) {
 		
 		// Only fields of documents that are already persistent are logged. A new document or an
 		// unknown field logs nothing.
 		if ( !document.hasValue( fieldName ) || !document.getChangeState().isPersistent() ) return;
 		
 		Application application = document.getApplication();
 		EventLog eventLog = application.getComponentOfType( EventLog.class );
 		
 		// get user
 		User user = application.getUser();
 		
 		String type = null;					// not available here
 		String name = document.getCaption( fieldName );
 		// for going back in history, a quick reload of the document has to be performed
 		Document oldDocument = new Document( document, true, false );
 		oldDocument.setNotifyOn( false );
 		try {
 			oldDocument.reload();
 		} catch ( DatastoreException ex ) {
 			application.log( ex );
 		}
 		String oldContent = oldDocument.getLocalizedValue( fieldName ); 
 		String newContent = document.getLocalizedValue( fieldName );
 		// Type 3 values are shown through the Value.Boolean captions on both sides.
 		if ( document.getField( fieldName ).getType() == 3 ) {
 			oldContent = application.getCaption( "Value.Boolean", oldContent );
 			newContent = application.getCaption( "Value.Boolean", newContent );
 		}
 		// The entry text has the form "old -> new".
 		String description = oldContent + " -> " + newContent;
 		String description2 = null;			// not available here		
 		String description3 = null;			// not available here
 		
 		eventLog.log( user, user.getDescription(), type, name,
 				description, description2, description3, new DocumentLink( document ), document.getAccessRights() );
 	}
 	
 	/**
 	 * Retrieve the target template defined by the allowed document type of the given field.
 	 * Returns null if the template cannot be found.
 	 */
 	public static DocumentTemplate findTargetTemplate( TemplateResolver templateResolver, DocumentField field, String datastoreName ) {
 		String allowedDocumentType = field.getAllowedDocumentType();
 		return getTargetTemplate( templateResolver, allowedDocumentType, datastoreName );
 	}
 	
 	/**
 	 * Retrieve the target templates defined by the comma separated allowed document types of the given field.
 	 * Returns an empty set if there is no comma separated list.
 	 */
 	public static Set<DocumentTemplate> findTargetTemplates( TemplateResolver templateResolver, DocumentField field, String datastoreName ) {
 		Set<DocumentTemplate> templates = new HashSet<DocumentTemplate>();
 		String allowedDocumentType = field.getAllowedDocumentTypes();
 		// Only a comma-separated list is handled here; a single type gives an empty set and is
 		// resolved through findTargetTemplate. Tokens are split at spaces and commas, so "Task,
 		// Bug" yields Task and Bug.
 		if ( allowedDocumentType != null && allowedDocumentType.contains( "," ) ) {
	 		for ( StringTokenizer i = new StringTokenizer(allowedDocumentType, " ,"); i.hasMoreTokens(); ) {
	 			String type = i.nextToken();
	 			DocumentTemplate template = getTargetTemplate(templateResolver, type, datastoreName);
	 			templates.add(template);
	 		}
 		}
 		return templates;
 	}

	private static DocumentTemplate getTargetTemplate( TemplateResolver templateResolver, String allowedDocumentType, String datastoreName ) {
		DocumentTemplate targetTemplate = null;
		// Without a datastore name the lookup uses Default. A "Datastore.Type" value overrides it,
		// so "Sales.Order" resolves Order in Sales.
		if ( datastoreName == null )
			datastoreName = "Default";

		if ( allowedDocumentType != null ) {
			if ( allowedDocumentType.indexOf( '.' ) != -1 )
			{
				datastoreName = StringUtils.beforeFirst( allowedDocumentType, '.' );
				allowedDocumentType = StringUtils.afterFirst( allowedDocumentType, '.' );
				
				targetTemplate = templateResolver.getTemplate( datastoreName, allowedDocumentType );
			} else {
				
				targetTemplate = templateResolver.getTemplate( datastoreName, allowedDocumentType );
			}
		}
		return targetTemplate;
	}
 	
 	/**
 	 * Initialize NewDocumentCreator based on field properties of given document
 	 * Returns null if the needed properties are missing
 	 */
 	public static NewDocumentCreator getNewDocumentCreator( Document document, int index, boolean createBacklink ) {
		NewDocumentCreator newDocumentCreator = null;
		
		// first, check if the minimum properties are set for an action
 		DocumentBasedField field = new DocumentBasedField( document, index );
    	String allowedDocumentType = field.getAllowedDocumentType();
 		
    	// Returns null when the field has no AllowedDocumentType.
    	if ( allowedDocumentType != null ) {
    		newDocumentCreator = new DocumentBasedNewDocumentCreator( document, index, createBacklink );
    	}

		return newDocumentCreator;
	}
 	
	public static boolean showDocumentTypes( Document document, int index ) {
		return showDocumentTypes( new DocumentBasedField( document, index ) );
	}
	
	public static boolean showDocumentTypes( DocumentField field ) {
		boolean showDocumentTypes = false;
		
		// show document types if ShowDocumentTypes is set explicitly
		Value showDocumentType = field.getProperty( "ShowDocumentTypes" );
		// An explicit ShowDocumentTypes wins. Without it, types are shown only when
		// AllowedDocumentType is absent.
		if ( showDocumentType != null ) {
			return showDocumentType.booleanValue();
		}
		
		// if AllowedDocumentType is not set, all document types are referenced and so types will be displayed
		Value allowedDocumentType = field.getProperty( "AllowedDocumentType" );
		if ( allowedDocumentType == null ) {
			return true;
		}
		
		return showDocumentTypes;
	}
 	
 	/**
 	 * Creates conditional row actions specified by documentTemplate.
 	 * @param list list field as specified by field listFieldName 
 	 * @param application
 	 * @return the conditional row actions, or null if there are none
 	 */
 	public static ConditionalRowActions getConditionalRowActions( ValueList list, Application application ) {
 		Set<DocumentType> documentTypes = CollectionDocument.getDocumentTypes( list );
 		// Row actions are derived only when every entry has the same document type, and the first
 		// entry's document stands for all rows. A load failure leaves rowDocument null and yields
 		// null.
 		if ( documentTypes.size() == 1 && list.size() > 0 ) {
 			DocumentLink link = list.get( 0 ).documentLinkValue();
 			if ( link != null ) {
 				Document rowDocument = link.checkDocument();
 				if ( rowDocument == null ) {
 					try {
 						rowDocument = application.getDocument( link );
 					} catch ( BsmException ex ) {
 						// ignore
 					}
 				}
 				if ( rowDocument != null ) {
 					return getConditionalRowActions( rowDocument );
 				}
 			}
 		}
		return null;
 	}
 	
 	public static ConditionalRowActions getConditionalRowActions( Document document ) {
		Value conditionalRowActionsProperty = document.getProperty( "ConditionalRowActions" );
		if ( J.notNull( conditionalRowActionsProperty ) ) {
			try {
                @SuppressWarnings( "unchecked" )
				Class<ConditionalRowActions> c = (Class<ConditionalRowActions>) Class.forName( conditionalRowActionsProperty.stringValue() );
				return c.newInstance();
			} catch( Exception ex ) {
				BsmLogger.log( ex );
			}
		}
		return null;
 	}
 	
 	/**
 	 * Creates a ValueList of DocumentLinks from a collection of IDs. Target Datastore 
 	 * and Template are taken from the given fieldName. If there is no target Template,
 	 * this method will throw a RuntimeException.
 	 * @param document
 	 * @param fieldName
 	 * @param ids
 	 * @return the list of links
 	 */
 	public static ValueList createLinks( Document document, String fieldName, Collection<Long> ids ) {
 		DocumentField field = document.getField( fieldName );
 		String targetType = field.getTargetDocumentType();
 		if ( targetType == null )
 			throw new RuntimeException( "Cannot create links when no allowed document type is defined" );
 		String targetDatastore = field.getTargetDatastore();
 		// Without a target datastore, the links point into the source document's datastore.
 		if ( targetDatastore == null ) {
 			targetDatastore = document.getDatastoreName();
 		}
 		ValueList links = new ValueList();
 		for ( Long id : ids ) {
 			links.add( new DocumentLink( targetDatastore, targetType, id.longValue() ) );
 		}
 		return links;
 	}
 	
 	public static void assignSeparateApplicationsForClients( Application application,
 			CollectionDocument result, MultiClientAuthentication multiClientAuthentication ) {
		String defaultClient = application.getClientId();
 		// assign applications for documents from other clients
 		for ( Document document : result ) {
 			String clientId = document.getClientId();
 			// Documents of the application's own client keep their application. Documents of other
 			// clients get that client's application with access control switched off.
 			if ( !J.equal( defaultClient, clientId ) ) {
 				Application clientApplication = multiClientAuthentication.getApplication( clientId );
 				clientApplication.setAccessControl( false );
 				document.setApplication( clientApplication );
 			}
 		}
 	}
 	
 	/**
 	 * Returns the field names of all fields that are descriptive, ordered
 	 * by the order they are descriptive.
 	 * 
 	 * @param document
 	 * @param useStateField whether the value of the property StateField 
 	 *  will be used whether it is descriptive or not
 	 * @return the ordered field names
 	 */
 	public static List<String> getDescriptiveNames( Document document, boolean useStateField ) {
 		String stateField = null;
 		if ( useStateField ) {
 			Value stateFieldProperty = document.getProperty( "StateField" );
 			if ( stateFieldProperty != null )
 				stateField = stateFieldProperty.stringValue();
 		}
 		SortedMap<Comparable<?>, String> sorted = new TreeMap<Comparable<?>, String>();
 		for ( DocumentField field : document.getFields() ) {
 			Value property = field.getProperty( FieldProperty.Descriptive );
 			boolean isStateField = J.equal( stateField, field.getName() );
 			// && binds tighter than ||. A key field without Descriptive is ranked 1, and so is the
 			// state field when it has no Descriptive or a Descriptive of zero.
 			if ( ( field.isKey() && J.isNull( property ) ) || isStateField && ( J.isNull( property ) || property.intValue() == 0 ) )
 				property = new Value("1");
 			if ( J.notNull( property ) && property.intValue() > 0 ) {
				// The insertion count as the second part keeps keys distinct, so fields of equal
				// rank are all kept, in field order. Example: A ranked 2, B ranked 1 and a key
				// field C without rank give B, C, A.
				Comparable<?> key = new SimpleCompoundComparable( Integer.valueOf( property.intValue() ), Integer.valueOf( sorted.size() ) );
 				sorted.put( key, field.getName() );
 			}
 		}
 		return new ArrayList<String>( sorted.values() );
 	}
 	
 	/**
 	 * Convert an object to a value of a field.
 	 * @param field the field that this value shall belong to
 	 * @param object the object in its natural format (see Value class for more info on native types)
 	 * @return the value resulting of the conversion
 	 */
 	public static Value boxValue( DocumentField field, Object object ) {
 		byte type = field.getType();
 		// AllowedDocumentType "Datastore.Type" is split at the first dot; without a dot the
 		// datastore is Default.
 		String allowedDatastore = "Default";
 		String allowedDocumentType = field.getAllowedDocumentType();
 		
 		if ( allowedDocumentType != null && allowedDocumentType.indexOf( '.' ) != -1 ) {
 			allowedDatastore = J.beforeFirst( allowedDocumentType, "." );
 			allowedDocumentType = J.afterFirst( allowedDocumentType, "." );
 		}
 		
 		byte collectionEntryType = field.getDefaultType();
 		return Value.boxValue(object, type, allowedDatastore, allowedDocumentType, collectionEntryType);
 	}

 	/**
 	 * Preset the specified document fields if
 	 * - currently null
 	 * - and both visible and enabled (ignored if force=true)
 	 * - and only one of the availableValues is returned
 	 */
 	public static void presetFields( Document document, boolean force, String... fields ) {
 		for ( String field : fields ) {
 			// Only null values that are visible and enabled are preset, unless force is set.
 			// Fields the document lacks are skipped.
 			if ( document.hasValue( field ) && document.getValue( field ).isNull() && ( force || document.isVisible( field ) && document.isEnabled( field ) ) ) {
 				ValueList availableValues = document.getField( field ).getAvailableValues( document.getApplication() );
 				// A value is set only when exactly one choice exists; zero or several choices
 				// leave the field null.
 				if ( availableValues.size() == 1 ) {
 					document.setValue( field, availableValues.get( 0 ) );
 				}
 			}
 		}
 	}
 	
 	/**
 	 * Preset the specified document fields if
 	 * - currently null
 	 * - and both visible and enabled
 	 * - and only one of the availableValues is returned
 	 */
 	public static void presetFields( Document document, String... fields ) {
 		presetFields( document, false, fields );
 	}
 	
 	/**
 	 * Edit a list of fields of the document, via the simple input dialog. 
 	 * @param document
 	 * @param fields
 	 */
 	public static void editFields( Document document, boolean force, String... fields ) {
 		editFields( document, force, false, null, fields );
 	}
 	

 	/**
 	 * Edit a list of fields of the document, via the simple input dialog. 
 	 * @param document
 	 * @param fields
 	 */
 	public static void editFields( Document document, boolean force, boolean quiet, final Consumer<Boolean> callback, String... fields ) {
 		final Application application = document.getApplication();
 		String title = Phrase.edit( document.getDisplayName() ).toString( application );
 		Document data = new Document( application );
 		// The target document, force and quiet travel in the dialog's data document as hidden
 		// values, so the listener reads them back from the view.
 		data.addValue( "document", new Value( document ) );
 		data.addValue( "force", new Value( force ) );
 		data.addValue( "quiet", new Value( quiet ) );
 		data.setProperty( "document", "Visible", false );
 		data.setProperty( "force", "Visible", false );
 		data.setProperty( "quiet", "Visible", false );
 		for ( String field : fields ) {
 			int index = document.getIndex( field );
 			// Key fields and non-persistent fields are never offered, and unknown names are
 			// skipped.
 			if ( index != -1 && !document.isKey( index ) && document.isPersistent( index ) ) {
	 			data.addValue( field, document.getValue( index ), false, document.getTemplate().
	     			   getField( index ).getPropertiesMap() );
	     		// Listed fields are made editable in the dialog whatever their template's enabled
	     		// settings.
	     		data.setProperty( field, "Enabled", true );
	     		data.removeProperty( data.getIndex( field ), "EnabledCondition" );
 			}
     	}
 		
 		SimpleInputDialog dialog = new SimpleInputDialog( data, title, new ExtendedActionListener() {

 			public void actionPerformed( ActionEvent actionEvent ) throws Exception {
 				View view = (View) actionEvent.getSource();
 				String cmd = actionEvent.getActionCommand();

 				if ( cmd.equals( "OK" ) ) {

 					Document data = view.getDocument();
 					Document document = data.documentLinkValue( "document" ).checkDocument();
 					boolean force = data.booleanValue( "force" );
 					boolean quiet = data.booleanValue( "quiet" );
 					if ( document != null ) {
 						for ( String field : data.getFieldNames() ) {
 							// Only visible fields are written back, which leaves out the hidden
 							// document, force and quiet entries.
 							if ( data.isVisible( field ) ) {
 								document.setValue( field, data.getValue( field ) );
 							}
 						}
 						// The callback runs only after a successful save. It is not called when
 						// nothing changed, on failure or on Cancel.
 						if ( document.needSave() ) {
 							// With force the document is saved without running DocumentValidator;
 							// quiet selects saveQuietly.
 							if ( force ) {
 								if ( quiet ) {
 									document.saveQuietly();
 								} else {
 									document.save( true, false );
 								}
 								if ( callback != null )
 									callback.accept( true );
 							} else {
	 							DocumentValidator validator = new DocumentValidator();
	 							DocumentValidity validity = validator.validate( document );
	 							// On a validation failure the log is shown and the document is
	 							// reloaded to drop the edited values. The dialog stays open
	 							// because close is never reached.
	 							if ( validity != null ) {
	 								
	 								// write the error as log message and reset the document to prevent that errors are displayed
	 								view.showLog( validity.createLog( document ) );
	 								document.reload();
	 								return;
	 								
	 							} else if ( !document.save( false ) ) {
	 								validity = document.getValidity( false );
	 								if ( validity != null ) {
	 									view.showLog( validity.createLog( document ) );
	 								}
	 								document.reload();
	 								return;
	 							} else {
		 							if ( callback != null )
		 								callback.accept( true );
	 							}
 							}
 						}
 					}

 					view.close();

 				} else if ( cmd.equals( "Cancel" ) ) {

 					view.close();

 				}
 			}
 			
 		} );
 		
 		application.show( dialog );
 	}
 	
 	/**
 	 * Sum the specified numeric fields, following links up to maxdepth levels.
 	 */
 	public static double sum( Document document, String fields, int maxdepth ) {
 		//maximale rekursionstiefe
 		maxdepth = Math.max( (int)1, Math.min( (int)maxdepth, (int)5 ) );
 		// maxdepth is clamped to 1..5 above, so 0 becomes 1 and 9 becomes 5. fields is a comma
 		// list of "field", "link.path" or "collection.path", which are followed into linked
 		// documents, and "collection:itemField", which is summed over the collection entries.
 		Application application = document.getApplication();
 		double result = 0;
 		if ( fields != null ) {
 			String[] names = fields.split( "," );
 			for ( int i = 0; i < names.length; i++ ) {
 				// The part before ":" names the path. For "Order.Items:Amount" the target is
 				// Order, and the recursion receives "Items:Amount" and sums Amount over Items.
 				String name = StringUtils.beforeFirst( names[ i ], ":" );
 				String target = StringUtils.beforeFirst( name, "." );
 				byte type = document.getType( target );
 				if ( name.indexOf( "." ) != -1 ) {
 					try {
 						// A collection is followed only when it declares AllowedDocumentType or
 						// DefaultType DOCUMENT_LINK. Documents that cannot be loaded are skipped
 						// without notice.
 						if ( type == 8 && document.documentLinkValue( target ) != null ) {
 							Document subDoc = application.load( document.documentLinkValue( target ) );
 							// At depth 1 a linked path adds 0 instead of following the link.
 							result += maxdepth == 1 ? 0 : sum(subDoc, StringUtils.afterFirst( names[ i ], "." ), maxdepth-1 );
 						} else if ( type == 7 && 
 								( document.getProperty( target, "AllowedDocumentType" ) != null || 
 								( document.getProperty( target, "DefaultType" ) != null && 
 								document.getProperty( target, "DefaultType" ).stringValue().equals( "DOCUMENT_LINK" ) ) ) ) {
 							for ( Value v : document.collectionValue( target ) ) {
 								Document item = application.load( v.documentLinkValue() );
 								result += maxdepth == 1 ? 0 :sum(item, StringUtils.afterFirst( names[ i ], "." ), maxdepth-1 );
 							}
 						}
 					} catch ( Exception e ) {
 						// object does not exist
 					}
 				} else if ( type == 2 || type == 1 ) {
 					// Only types 1 and 2 are summed, using the field's view value.
 					result += document.getValueForView( document.getIndex( name ), true ).doubleValue();
 				} else if ( type == 7 ) {
 					String itemField = StringUtils.afterFirst( names[ i ], ":" );
 					if ( itemField != null ) {
 						for ( Value v : document.collectionValue( name ) ) {
 							try {
 								Document item = application.load( v.documentLinkValue() );
 								if ( item.hasValue( itemField ) ) {
 									byte typeOfField = item.getType( itemField );
 									if ( typeOfField == 2 || typeOfField == 1 ) {
 										result += item.getValueForView( item.getIndex( itemField ), true ).doubleValue();
 									}
 								}
 							} catch ( Exception e ) {
 								// object does not exist
 							}
 						}
 					}
 				}
 			}
 		}
 		return result;
 	}

 	/**
 	 * Get the value type of a ValueSpectrum.
 	 * 
 	 * Defines whether a property holds String, float, or boolean values depending on its ValueType. Should be used for headline columns, filters etc.
 	 */
	public static ValueType valueTypeForSpectrum( ValueSpectrum spectrum ) {
		ValueType type;
		// Size and OrderParamater are numeric, TrueOrFalse is boolean, and every other spectrum is
		// a string.
		switch ( spectrum ) {
			case Size:
			case OrderParamater:
				type = ValueType.FLOAT;
				break;
			case TrueOrFalse:
				type = ValueType.BOOLEAN;
				break;
			default:
				type = ValueType.STRING;
				break;
		}
		return type;
	}

 	/**
 	 * Get the name of the ValueType used in ValueSpectrum.
 	 * 
 	 * Value types can be STRING, FLOAT or BOOLEAN.
 	 */
	public static String typeNameForSpectrum( ValueSpectrum spectrum ) {
		return valueTypeForSpectrum( spectrum ).name();
	}
	
	/**
	 * Properties in this list are never editable, whatever the field type, because
	 * editableFieldProperty checks the list last.
	 */
	private final static List<FieldProperty> restrictedFieldProperties = new ArrayList<>();
	
	static { addPropertyRestriction( FieldProperty.Type ); }
	
	/**
	 * The list must be created before the static block that fills it. Static initializers run in
	 * textual order, so moving the block above the declaration gives a NullPointerException.
	 */
	private static void addPropertyRestriction( FieldProperty... propertyName ) {
		Collections.addAll( restrictedFieldProperties, propertyName );
	}
	
	/**
	 * Returns true if a field has the potential for using the specified property.
	 * <p />	
	 * Note: Whatever this method returns, it depends on available values, context and other properties
	 * whether the field property is set.
	 * @param field
	 * @param property property name
	 * @return true if the field suits for editing the property
	 */
	public static boolean editableFieldProperty(DocumentField field, String property) {
		// An unknown property name makes valueOf throw IllegalArgumentException.
		return editableFieldProperty( field, FieldProperty.valueOf( property ) );
	}

	/**
	 * Returns true if a field has the potential for using the specified property.
	 * <p />	
	 * Note: Whatever this method returns, it depends on available values, context and other properties
	 * whether the field property is set.
	 * @param field
	 * @param property the property that is checked
	 * @return true if the field suits for editing the property
	 */
	public static boolean editableFieldProperty( DocumentField field, FieldProperty property ) {
		ValueType type = field.getValueType();
		// Each branch rejects a property that cannot apply to the field's value type. Properties
		// with no branch fall through to the restriction list.
		if ( property == FieldProperty.Size || property == FieldProperty.TextColumns || property == FieldProperty.TextRows ) {
			if ( notOfType( type, ValueType.STRING ) ) {
				return false;
			}
		} else if ( property == FieldProperty.DefaultType || property == FieldProperty.AllowedDocumentType 
				|| property == FieldProperty.BackLink || property == FieldProperty.OpenAction ) {
			if ( notOfType( type, ValueType.DOCUMENT_LINK, ValueType.COLLECTION ) ) {
				return false;
			}
		} else if ( property == FieldProperty.ColumnConfig || property == FieldProperty.ForceReadOnlyList
				|| property == FieldProperty.FullWidth || property == FieldProperty.ImportantList
				|| property == FieldProperty.IsSelectBox || property == FieldProperty.CaptionsCategory ) {
			if ( notOfType( type, ValueType.COLLECTION ) ) {
				return false;
			}
		} else if ( property == FieldProperty.MustBeInCollection ) {
			// MustBeInCollection needs a Collection or a Query to check against.
			if ( nullVal( field.getProperty( FieldProperty.Collection ), field.getProperty( FieldProperty.Query ) ) ) {
				return false;
			}
		} else if ( property == FieldProperty.Collection ) {
			// Collection and Query exclude each other; each is editable only while the other is
			// unset.
			if ( notOfType( type, ValueType.COLLECTION, ValueType.STRING, ValueType.DOCUMENT_LINK ) 
					|| !nullVal( field.getProperty( FieldProperty.Query ) ) ) {
				return false;
			}
		} else if ( property == FieldProperty.Query ) {
			if ( notOfType( type, ValueType.COLLECTION, ValueType.DOCUMENT_LINK ) 
					|| !nullVal( field.getProperty( FieldProperty.Collection ) ) ) {
				return false;
			}
		} else if ( property == FieldProperty.Precision ) {
			if ( notOfType( type, ValueType.FLOAT ) ) {
				return false;
			}
		} else if ( property == FieldProperty.Unit ) {
			if ( notOfType( type, ValueType.FLOAT, ValueType.INTEGER ) ) {
				return false;
			}
		} else if ( property == FieldProperty.UnspecifiedLinkType ) {
			if ( notOfType( type, ValueType.DOCUMENT_LINK, ValueType.COLLECTION ) 
					&& ( type != ValueType.COLLECTION || field.getProperty ( FieldProperty.DefaultType ) != null ) ) {
				return false;
			}
		} else if ( property == FieldProperty.AutoNumberAfterCreate ) {
			if ( nullVal( field.getProperty( FieldProperty.AutoNumber ) ) ) {
				return false;
			}
		} else if ( property == FieldProperty.InitialValueOverwrite ) {
			if ( nullVal( field.getProperty( FieldProperty.InitialValue ) ) ) {
				return false;
			}
		} else if ( property == FieldProperty.IsKey ) {
			// an activated IsKey property cannot be edited
			if ( field.getProperty( FieldProperty.IsKey.name(), new Value(false) ).booleanValue() ) {
				return false;
			}
		}
		return !restrictedFieldProperties.contains( property );
	}
	
	/**
	 * True when fieldType matches none of types; an empty list gives true.
	 */
	private static boolean notOfType( ValueType fieldType, ValueType... types ) {
		for ( ValueType type : types )
			if ( fieldType == type )
				return false;
		return true;
	}
	
	/**
	 * True when every value is null; an empty list gives true.
	 */
	private static boolean nullVal( Value... values ) {
		for ( Value v : values )
			if ( v != null )
				return false;
		return true;
	}
	
	public static List<Document> resolveDocumentLinks( Application application, DocumentLink... links ) {
		return resolveDocumentLinks( application, Arrays.asList( links ) );
	}

	public static List<Document> resolveDocumentLinks( Application application, Iterable<DocumentLink> links ) {
		List<Document> documents = new ArrayList<>();
		// Documents that cannot be found are logged and left out, so the result can be shorter
		// than links and positions need not match.
		for ( DocumentLink link : links ) {
			try {
				documents.add( application.load( link ) );
			} catch ( DataNotFoundException ex ) {
				application.log( ex, "Error while resolving DocumentLink:" );
			}
		}
		return documents;
	}
	
	/**
	 * Get the value of a column configured by columnName.
	 * 
	 * The Template defines a field the document is to be listed by by the property <code>columnName</code>.
	 * The value returned is what should be shown in this column.
	 * 
	 * @param document Document that is listed
	 * @param columnName a property containing the field to use for this column
	 * @param type the value type that the value should have
	 * @return the Value that can be shown in a table cell
	 */
	public static Value getColumnValue( Document document, String columnName, Byte type ) {
		// The property holds one field name, or several separated by spaces or commas.
		Value property = document.getProperty( columnName );
		if ( property != null ) {
			String columnConfig = property.stringValue();
			if ( columnConfig != null ) {
				if ( columnConfig.indexOf( ' ' ) == -1 && columnConfig.indexOf( ',' ) == -1 ) {
					// Requests for null, 0, 7 and 8 get the localized text. Other types get the
					// raw value converted to that type.
					if ( type == null || type.byteValue() == 0 || type.byteValue() == 8 || type.byteValue() == 7 ) {
						return getLocalizedValue( document, columnConfig, false );
					} else {
						Value value = getValue( document, columnConfig, false );
						value.convertTo( type );
						return value;
					}
				} else {
					// Several fields give their localized texts joined by single spaces, with null
					// values left out: "Code,Title" can become "A1 Setup".
					StringList list = new StringList( " " );
					for ( StringTokenizer i = new StringTokenizer( columnConfig, " ," ); i.hasMoreTokens(); ) {
						String fieldName = i.nextToken();
						Value value = getLocalizedValue( document, fieldName, false );
						if ( value != null && !value.isNull() ) {
							list.add( value.stringValue() );
						}
					}
					return new Value( list.toString() );
				}
			}
		} 
		// A missing property, or one without text, gives a new Value of type 0.
		return new Value( (byte) 0 );
	}
	
	/**
	 * Calculates the the label of a column from the property containing it's field
	 * @param document
	 * @param columnName
	 * @return the field name, or null if the column combines several fields
	 */
	public static String getCommonColumnName( Document document, String columnName ) {
		String name = null;
		Value property = document.getProperty( columnName );
		if ( property != null ) {
			String columnConfig = property.stringValue();
			if ( columnConfig != null ) {
				if ( columnConfig.indexOf( ' ' ) == -1 && columnConfig.indexOf( ',' ) == -1 ) {
					name = columnConfig;
				} else {
					// A column that combines several fields has no single name.
					return null;
				}
			}
		} 
		return name;
	}
	
	/**
	 * Verifies whether all given templates share the referenced 
	 * field and their type. 
	 * @param templates
	 * @param columnName the property that refers to the field in that document this method is about
	 * @return returns the type of all values in the column if they share it, otherwise returns null
	 */
	public static Byte getCommonColumnType( Set<DocumentTemplate> templates, String columnName ) {
		Byte type = null;
		// Templates without the property are ignored. Differing date types combine to 5 and
		// differing number types to 2. Anything else gives null, as does a template whose column
		// combines several fields.
		for ( DocumentTemplate template : templates ) {
			Value property = template.getProperty( columnName );
			if ( property != null ) {
				String fieldName = property.stringValue();
				if ( fieldName != null ) {
					if ( fieldName.indexOf( ' ' ) == -1 && fieldName.indexOf( ',' ) == -1 ) {
						Byte thisType = getFieldType( template, fieldName );
						if ( type == null ) {
							type = thisType;
							continue;
						} else if ( thisType != null && type != thisType ) {
							if ( Value.isDate( type.byteValue() ) && Value.isDate( thisType.byteValue() ) ) {
								type = (byte) 5;
								continue;
							} else if ( Value.isNumber( type ) && Value.isNumber( thisType ) ) {
								type = (byte) 2;
								continue;
							} else {
								return null;
							}
						}
						continue;
					}
					return null;
				}
			}
		}
		return type;
	}
	
	public static Byte getFieldType( DocumentTemplate template, String fieldName ) {
		// A dotted name is followed through link fields: "Customer.City" resolves City in the
		// template linked from Customer.
		if ( fieldName.indexOf( "." ) == -1 && template.hasValue( fieldName ) )
			return template.getType( fieldName );
			
		String first = StringUtils.beforeFirst( fieldName, '.' );
		String last = StringUtils.afterFirst( fieldName, '.' );
		if ( template.hasValue( first ) ) {
			int index = template.getIndex( first );
			DocumentTemplate target = template.followLink( index );
			if ( target != null ) {
				return getFieldType( target, last );
			}
		}
		return null;
	}
	
	/**
	 * Resolve a field configuration for columns in the document and retrieve the value for that field.
	 * If the fieldName contains a dot, caution: The relation instances are not cached, and one
	 * database access will be performed for each row.
	 * @param fieldName The name of the field, possibly in an RI chain.
	 * @return the resolved value (or null if the value cannot be retrieved)
	 */
	public static Value getValue( Document document, String fieldName, boolean recalculateFigure ) {
		try {
			// Plain non-Figure fields are read directly. Dotted names and Figure fields go through
			// followLinks and the figure calculation.
			if ( fieldName.indexOf( "." ) == -1 && document.hasValue( fieldName ) && document.getProperty( fieldName, "Figure" ) == null ) {
				int index = document.getIndex( fieldName );
				byte access = document.getAccess( index );
                // Access 0 always hides the value, and access 1 shows it only for descriptive
                // fields. Denied fields yield the text "Access denied" instead of null.
                if ( access != 0 && ( access != 1 || document.isDescriptive(index) ) ) {
                    return document.getValue( index );
                }
                return new Value( "Access denied" );
			} else {
				Document linkedDocument = document.followLinks( fieldName, false, false, false, false );
				int index = document.getLinkedIndex( null, fieldName, false, false );
				if ( index == -1 ) {
					return null;
				}
				byte access = linkedDocument.getAccess( index );
				if ( access == 0 || ( access == 1 && !linkedDocument.isDescriptive(index) ) ) {
					return new Value( "Access denied" );
				}
                FigureParam figureParam = BasicParam.total(linkedDocument, false);
                FigureAgeDefinition maxAge = new FigureAgeDefinition(FigureAgeMode.VIEW_DISPLAY);
                if (recalculateFigure) {
                    // recalculateFigure sets the maximum age to 0.0 instead of the view display
                    // age.
                    maxAge = new FigureAgeDefinition(0.0);
                }

                DatedValue datedValue = linkedDocument.getValue(index, figureParam, maxAge);
				if ( datedValue == null ) {
					return null;
				}
				return datedValue.getValue();
			}
		} catch(Exception e){
			// in most cases, a document cannot be loaded or contents of Figure fields cannot be calculated
			// suppress error message
			return null;
		}
	}
	
	public static Value getLocalizedValue( Document document, String fieldName, boolean recalculateFigure ) {
		try {
			Application application = document.getApplication();
			if ( fieldName.indexOf( "." ) == -1 && document.hasValue( fieldName ) && document.getProperty( fieldName, "Figure" ) == null ) {
				int index = document.getIndex( fieldName );
				byte access = document.getAccess( index );
                if ( access != 0
                		&& ( access != 1 || document.isDescriptive(index) || document.isReadableWithExistence( index ) ) ) {
					Value value = document.getValue( index );
					return new Value( document.getDisplayValue( index, value ).toString( application ) );
                }
                return new Value( Loc.access( "Access denied" ).toString( application ) );
			} else {
				Document linkedDocument = document.followLinks( fieldName, false, false, false, false );
				int index = document.getLinkedIndex( null, fieldName, false, false );
				if ( index == -1 ) {
					return null;
				}
				byte access = linkedDocument.getAccess( index );
				if ( access == 0 || ( access == 1 && !linkedDocument.isDescriptive(index) ) ) {
					return new Value( Loc.access( "Access denied" ).toString( linkedDocument.getApplication() ) );
				}
				
                FigureParam figureParam = BasicParam.total(linkedDocument, false);
                FigureAgeDefinition maxAge = new FigureAgeDefinition(FigureAgeMode.VIEW_DISPLAY);
                if (recalculateFigure) {
                    maxAge = new FigureAgeDefinition(0.0);
                }
                
                DatedValue datedValue = linkedDocument.getValue(index, figureParam, maxAge);
				if ( datedValue == null ) {
					return null;
				}
				
				Value value = datedValue.getValue();
				return new Value( linkedDocument.getDisplayValue( index, value ).toString( application ) );
			}
		} catch(Exception e){
			// in most cases, a document cannot be loaded or contents of Figure fields cannot be calculated
			// suppress error message
			return null;
		}
	}
	
	public static boolean storeLinkCaptionInXML( Application application, DocumentLink link ) {
		if ( application != null && link != null ) {
			DocumentTemplate template = Templates.getTemplate(application, link.getDatastore(), link.getType());
			if( template != null ) {
				Value property = template.getProperty( "StoreLinkCaptionInXML" );
				if( property != null ) {
					return property.booleanValue();
				}
			}
		}
		// Defaults to true unless the link's template sets StoreLinkCaptionInXML. A null
		// application or link also gives true.
		return true;
	}

	/**
	 * Return all links of the document in the given field, up to the apex of the hierarchy tree.<br>
	 * Note: make sure there are no circular references!
	 * @param document the document whose hierarchy is needed
     * @param field the (RI) field on the document
	 * @return the hierarchically ordered list of Document instances (first-level parent at index zero ... top parent at last index)
	 */
	public static List<Document> getHierarchy(Document document, String field) {

		List<Document> result = new ArrayList<>();
		if(document == null || field == null || !document.hasValue(field))
			return result;

        // Any failure to follow a link returns an empty list, not the part collected so far.
        while (!document.isNull(field)){

				try {
					document = document.followLink(field);
				} catch (DataNotFoundException | AccessException ex) {
					BsmLogger.log("Could not create document hierarchy.", ex);
					return Collections.emptyList();
				}
                result.add(document);
            }

		return result;

	}

	/**
	 * Return all links of the document in the given field, up to the apex of the hierarchy tree.<br>
	 * In contrast to {@link #getHierarchy(Document, String)}, the given Document is part of the list at index 0.
	 * @param document the document whose hierarchy is needed
	 * @param field the (RI) field on the document
	 * @return the hierarchically ordered list of Document instances (the given document at index zero,
	 * followed by the first-level parent ... top parent at last index)
	 */
	public static List<Document> getHierarchyWithDocument(Document document, String field){

		List<Document> result = new ArrayList<>(getHierarchy(document, field));
		// With a null document the result is a list that holds only null.
		result.add(0, document);
		return result;

	}

	/**
	 * Return all instances that link to the given document in the hierarchical structure.<p>
	 * Calling this method is expensive!
	 * @param root the document whose sub-instances are needed
	 * @param field the (XI) backlink on the document
	 * @return the hierarchically unordered list of Document instances
	 */
	public static List<Document> getSubHierarchy(Document root, String field){

		List<Document> result = new ArrayList<>();
		// There is no visited set, so the links must form a tree; otherwise the loop does not end.
		// A document reachable by two paths is listed twice.
		Stack<Document> flaggedDocuments = new Stack<>();
		flaggedDocuments.addAll(root.followAllLinks(field));

		while (!flaggedDocuments.empty()){
			// Depth first through the stack, which is why the result is unordered.
			Document processingDocument = flaggedDocuments.pop();
			result.add(processingDocument);
			flaggedDocuments.addAll(processingDocument.followAllLinks(field));
		}
		return result;
	}

	/**
	 * Retrieve the localized caption of the template field with the specified name.
	 * @param field
	 * @return the localized caption
	 */
	public static String getCaption( Translator translator, DocumentTemplate template, String field ) {
		return getCaption( translator, template, template.getIndex( field ) );
	}

	/**
	 * Retrieve the localized caption of the template field under the specified index.
	 * @param index
	 * @return the localized caption
	 */
	public static String getCaption( Translator translator, DocumentTemplate template, int index ) {
		DocumentField field = template.getField( index );
		Value property = field.getProperty( "Caption" );
		String name;
		// The Caption property wins over the field name; either is looked up in the Document
		// caption category.
		if ( property != null && !property.isNull() ) {
			name = property.stringValue();
		} else {
			name = field.getName();
		}
		return translator.getCaption( "Document", name );
	}

	/**
	 * Copy all eligible values from the source to the destination
	 * and skip the blacklisted fields.
	 */
   public static void copyValues(Document source, Document destination, String... blacklisted) {
       CopyValuesOptions options = new CopyValuesOptions();
       options.blacklisted = blacklisted;
       copyValues(source, destination, options);
   }
   
   public final static class CopyValuesOptions {
       public String[] blacklisted = new String[0];
       /** whether any fields that are linked with a BackLink property shall be skipped */
       public boolean skipBackLinkFields = false;
   }

   /**
    * Copy all eligible values from the source to the destination
	 * @param options
    */
   public static void copyValues(Document source, Document destination, CopyValuesOptions options) {
       if (source == null || destination == null) return;
       Set<String> blacklist = new HashSet<>(Arrays.asList(options.blacklisted));
       for (DocumentField field : source.getFields()) {
           // A field is skipped when it is blacklisted, a key, not persistent or missing in the
           // destination, or when it is a BackLink field and skipBackLinkFields is set.
           if (blacklist.contains(field.getName()) || field.isKey() || !field.isPersistent()
               || !destination.hasValue(field.getName())
               || options.skipBackLinkFields && Value.notNull(field.getProperty("BackLink"))) continue;

           Value copyToDuplicate = field.getProperty("CopyToDuplicate");
           // CopyToDuplicate set to false excludes a field; an absent property allows the copy.
           if (Value.notNull(copyToDuplicate) && (!copyToDuplicate.booleanValue())) continue;

           // Types must match on both sides, and collections with a DefaultType other than 0 are
           // never copied.
           if (field.getType() != destination.getType(field.getName())
              || field.getType() == 7
                  && field.getDefaultType() != 0) continue;

           Value value = source.getValue(field.getName());
           if (value.getType() == 7) value = new Value(value);
           destination.setValue(field.getName(), value);
       }
   }
	
 	/** Compares the given fields between the two documents and returns whether they have the same value */
	public static boolean fieldsEqual( Document a, Document b, String fieldName ) {
		// Two null documents count as equal and one null document as different. Two null values
		// also count as equal.
		if ( a == null && b == null ) return true;
		if ( a == null ^ b == null ) return false;
		Value valA = a.get( fieldName );
		Value valB = b.get( fieldName );
		if ( Value.isNull( valA ) && Value.isNull( valB ) ) return true;
		if ( Value.isNull( valA ) ) return false;
		return valA.equals( valB );
	}

	/**
	 * Get all Related Documents of a Document
	 *
	 * @param application current Application
	 * @param document Document one of the related documents is wanted of
	 *
	 * @return A CollectionValue containing all Related Documents
	 */
	public static ValueList getRelatedDocuments(Application application, Document document) {
		// This also guards against the null that getDocumentRelations returns for a null
		// application.
		if (document == null || application == null) {
			return new ValueList();
		}

		Value documentValue = new Value(document);
		CollectionDocument documentRelations = getDocumentRelations(application, document);
		ValueList relatedDocuments = new ValueList();
		for (Document documentRelation : documentRelations) {
			Value sourceDocument = documentRelation.getValue("SourceDocument");
			Value relatedDocument = documentRelation.getValue("RelatedDocument");
			// Each relation yields its other end: the related document when this one is the
			// source, otherwise the source.
			if (sourceDocument.equals(documentValue)) {
				relatedDocuments.add(relatedDocument);
			} else {
				relatedDocuments.add(sourceDocument);
			}
		}

		return relatedDocuments;
	}

	/**
	 * Get all Document Relations of a Document
	 *
	 * @param application application that should be used to make the query
	 * @param document Document one of the related documents is wanted of
	 *
	 * @return A CollectionDocument containing all Document Relations that the given Document is part of.
	 */
	public static CollectionDocument getDocumentRelations(Application application, Document document) {
		// A null application gives null, and a null document gives an empty collection.
		if (application == null) return null;
		if (document == null) return new CollectionDocument(application);

		Value documentValue = new Value(document);
		// One query matches relations where the document is on either side.
		Query relationsQuery = Query.create("DocumentRelation", false);
		relationsQuery.add(Query.or(
				Query.exp("SourceDocument", "=", documentValue),
				Query.exp("RelatedDocument", "=", documentValue)));

		return application.perform(relationsQuery);
	}

}
