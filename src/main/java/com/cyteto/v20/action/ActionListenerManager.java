/*
 * Finds and caches the ExtendedActionListener class for a document type, either backend (per
 * datastore and type) or frontend (per view or type). A class named by the DocumentActionListener
 * or ViewActionListener property is loaded directly. Otherwise, candidate class names are built
 * from the SystemConfig classpaths, the datastore's classpaths and the type name, and tried with
 * Class.forName. Results, misses included, are held in two maps that reload clears. The public
 * lookups and getListener share these maps, so a class found by one is seen by the others under
 * the same key.
 */
package com.cyteto.v20.action;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ActionListenerManager implements ServerComponent {
	
	
	
	/**
	 * Backend selects the document listener lookup and cache; Frontend selects the view ones.
	 */
	public static enum ListenerType {
		Backend,
		Frontend
	}
	
	
	
	/**
	 * Keyed by datastore name plus '_' plus document type, e.g. 'Default_Order'. An empty adapter
	 * is cached for a type without a listener, so the class search is not repeated until reload.
	 */
	private Map<String,SimpleObjectAdapter<Class<ExtendedActionListener>>> documentActionListeners = new HashMap<String, SimpleObjectAdapter<Class<ExtendedActionListener>>>();
	/**
	 * Keyed by view name in getViewActionListener but by document type in getListener, within this
	 * one map.
	 */
	private Map<String,SimpleObjectAdapter<Class<ExtendedActionListener>>> viewActionListeners = new HashMap<String, SimpleObjectAdapter<Class<ExtendedActionListener>>>();
	/**
	 * Package prefixes from SystemConfig. getDocumentActionListener adds an empty entry the first
	 * time it runs, and from then on that entry also takes part in view searches.
	 */
	private List<String> systemClasspaths = new ArrayList<String>();



	/**
	 * Splits the configured classpath on spaces and commas, so 'ext.a, ext.b' gives [ext.a,
	 * ext.b], and keeps no empty tokens.
	 */
	public ActionListenerManager( SystemConfig systemConfig ) {
		String systemClasspath = systemConfig.getClasspath();
		if ( systemClasspath != null ) {
			StringTokenizer st = new StringTokenizer( systemClasspath, " ," );
			while ( st.hasMoreTokens() ) {
				String s = st.nextToken();
				if ( ! StringUtils.isEmpty( s ) ) {
					systemClasspaths.add( s );
				}
			}
		}
	}

	
	
	/**
	 * A missing class named by the property is logged as fatal and cached as an empty adapter, so
	 * the classpath search is not tried for that type either.
	 */
	@SuppressWarnings("unchecked")
	public Class<ExtendedActionListener> getDocumentActionListener( Document document ) {
		String documentType = document.getType();
		String datastore = document.getDatastoreName();
		String key = datastore + "_" + documentType;
		SimpleObjectAdapter<Class<ExtendedActionListener>> listenerC = documentActionListeners.get( key );
		if ( listenerC == null ) {
			String packageName = "";
			Value actionListenerProperty = document.getProperty( DocumentProperty.DocumentActionListener );
			if ( actionListenerProperty != null ) {
				packageName = actionListenerProperty.stringValue();
				try {
					Class<ExtendedActionListener> c = (Class<ExtendedActionListener>)Class.forName( packageName );
					listenerC = new SimpleObjectAdapter<Class<ExtendedActionListener>>( c );
				} 
				catch ( ClassNotFoundException e ) {
					BsmLogger.logger.fatal( e.getMessage() );
				}
			}
			else {
				Application a = document.getApplication();
				listenerC = getDocumentActionListener( a, datastore, documentType );
			}
			if ( listenerC == null ) {
				listenerC = new SimpleObjectAdapter<Class<ExtendedActionListener>>();
			}
			documentActionListeners.put( key, listenerC );
		}
		return listenerC.get();
	}
	

	
	/**
	 * Unlike the document lookup, a missing property class is ignored silently here. The cache key
	 * is the view name alone, so documents shown in views of the same name share one entry.
	 */
	@SuppressWarnings("unchecked")
	public Class<ExtendedActionListener> getViewActionListener( Document displayedDocument, String viewName ) {
		String key = viewName;
		SimpleObjectAdapter<Class<ExtendedActionListener>> listenerC = viewActionListeners.get( key );
		if ( listenerC == null ) {
			String packageName = "";
			Value actionListenerProperty = displayedDocument.getProperty( DocumentProperty.ViewActionListener );
			if ( actionListenerProperty != null ) {
				packageName = actionListenerProperty.stringValue();
				try {
					Class<ExtendedActionListener> c = (Class<ExtendedActionListener>)Class.forName( packageName );
					listenerC = new SimpleObjectAdapter<Class<ExtendedActionListener>>( c );
				} 
				catch ( ClassNotFoundException e ) { /* ignore this */ }
			}
			else {
				listenerC = getViewActionListener( viewName );
			}
			if ( listenerC == null ) {
				listenerC = new SimpleObjectAdapter<Class<ExtendedActionListener>>();
			}
			viewActionListeners.put( key, listenerC );
		}
		return listenerC.get();
	}
	

	
	/**
	 * Drops both caches so the next lookup reloads properties and classes; systemClasspaths stays
	 * as it is.
	 */
	@Override
	public void reload() {
		documentActionListeners.clear();
		viewActionListeners.clear();
	}
	
	
	
	/**
	 * Defaults the datastore to Default and reads the listener property from that datastore's
	 * template rather than from a document. The result is put back into the chosen cache on every
	 * call, cache hits included.
	 */
	@SuppressWarnings("unchecked")
	public Class<ExtendedActionListener> getListener( Application application, String datastoreName, String documentType, ListenerType listenerType ) {
		if (datastoreName == null) {
			datastoreName = "Default";
		}
		
		DocumentTemplate t = application.getTemplate(datastoreName, documentType);
		
		SimpleObjectAdapter<Class<ExtendedActionListener>> listenerC = null;
		Value actionListenerProperty = null;
				
		if (listenerType == ListenerType.Frontend) {
			listenerC = viewActionListeners.get( documentType );
			actionListenerProperty = t.getProperty(DocumentProperty.ViewActionListener);
		} 
		else if (listenerType == ListenerType.Backend) {
			listenerC = documentActionListeners.get( datastoreName + "_" + documentType );
			actionListenerProperty = t.getProperty( DocumentProperty.DocumentActionListener );
		}
		if ( listenerC == null ) {
			String packageName = "";
			if ( actionListenerProperty != null ) {
				packageName = actionListenerProperty.stringValue();
				try {
					Class<ExtendedActionListener> c = (Class<ExtendedActionListener>) Class.forName( packageName );
					listenerC = new SimpleObjectAdapter<Class<ExtendedActionListener>>( c );
				} 
				catch ( ClassNotFoundException e ) {
					BsmLogger.logger.fatal( e.getMessage() );
				}
			}
			else {
				if (listenerType == ListenerType.Frontend) {
					listenerC = getViewActionListener( documentType );
				}
				else if (listenerType == ListenerType.Backend) {
					listenerC = getDocumentActionListener( application, datastoreName, documentType );
				}
			}
		}
		if ( listenerC == null ) {
			listenerC = new SimpleObjectAdapter<Class<ExtendedActionListener>>();
		}
		if (listenerType == ListenerType.Frontend) {
			viewActionListeners.put( documentType, listenerC );
		}
		else if (listenerType == ListenerType.Backend) {
			documentActionListeners.put( datastoreName + "_" + documentType, listenerC );
		}
		
		return listenerC.get();
	}



	/**
	 * Tries every system prefix against every datastore classpath, joins the non-empty parts with
	 * '.', and returns the first class found. For system prefix 'ext', datastore classpath 'crm'
	 * and type Order, it tries ext.crm.ActionListener_Order and ext.crm.BackendListener_Order.
	 * Returns null when the datastore is unknown or nothing matches.
	 */
	private SimpleObjectAdapter<Class<ExtendedActionListener>> getDocumentActionListener( Application application, String datastoreName, String documentType ) {
		Datastore ds = application.getDatastore( datastoreName );
		if ( ds != null ) {
			// The empty prefix lets the search also try the datastore classpath alone, or the
			// default package when both parts are empty.
			if ( ! systemClasspaths.contains( "" ) ) {
				systemClasspaths.add( "" );
			}
			for ( String systemClassPath : systemClasspaths ) {
				for ( String datastoreClassPath : ds.getClasspaths() ) {
					String packageName = "";
					String sep = "";
					if ( ! StringUtils.isEmpty( systemClassPath ) ) {
						packageName += systemClassPath;
						sep = ".";
					}
					if ( ! StringUtils.isEmpty( datastoreClassPath ) ) {
						packageName += sep + datastoreClassPath;
						sep = ".";
					}
					Class<ExtendedActionListener> c = getListenerClass( packageName, documentType, sep, ListenerType.Backend );
					if ( c != null ) {
						return new SimpleObjectAdapter<Class<ExtendedActionListener>>( c );
					}
				}
			}
		}
		return null;
	}

	
	
	/**
	 * Searches '<prefix>.views' under each system prefix, e.g. ext.views.FrontendListener_Order
	 * for prefix 'ext', and returns the first class found, or null.
	 */
	private SimpleObjectAdapter<Class<ExtendedActionListener>> getViewActionListener( String documentType ) {
		for ( String systemClassPath : systemClasspaths ) {
			String packageName = "";
			String sep = "";
			if ( ! StringUtils.isEmpty( systemClassPath ) ) {
				packageName += systemClassPath;
				sep = ".";
			}
			packageName += sep + "views";
			Class<ExtendedActionListener> c = getListenerClass( packageName, documentType, sep, ListenerType.Frontend );
			if ( c != null ) {
				return new SimpleObjectAdapter<Class<ExtendedActionListener>>( c );
			}
		}
		return null;
	}

	
	
	/**
	 * Tries ActionListener_<type> first and then <Backend|Frontend>Listener_<type>. When both
	 * exist the second wins; when only the first exists, it is kept.
	 */
	@SuppressWarnings("unchecked")
	private Class<ExtendedActionListener> getListenerClass( String packageName, String typeName, String sep, ListenerType listenerType ) {
		Class<ExtendedActionListener> c = null;
		try {
			c = (Class<ExtendedActionListener>) Class.forName( packageName + sep + "ActionListener_" + typeName );
		} 
		catch ( ClassNotFoundException e ) { /* ignore this */ }
		try {
			c = (Class<ExtendedActionListener>) Class.forName( packageName + sep + listenerType.name() + "Listener_" + typeName );
		} 
		catch ( ClassNotFoundException e ) { /* ignore this */ }
		return c;
	}

	
	
}
