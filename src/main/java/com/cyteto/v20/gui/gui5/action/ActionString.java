package com.cyteto.v20.gui.gui5.action;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Refs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An action as the client knows it, in its string form:
 * <pre>/ref?Field=field&amp;Action=action&amp;name=value...</pre>
 * An open action has no action name and opens the view of its ref; a global action has no ref
 * and is looked up by its action name. Field, action and parameters are url encoded.
 */
public class ActionString {

	public static final String PREFIX = "/";

	private static final String FIELD = "Field";

	private static final String ACTION = "Action";

	private static final String ENCODING = "UTF-8";

	private final Gui5Ref ref;

	private final String fieldName;

	private final String actionName;

	private final Map<String,Value> parameters;


	/**
	 * @param open true for an action that opens the view of the ref; the action name is then ignored
	 */
	public ActionString( boolean open, Gui5Ref ref, String fieldName, String actionName, Map<String,Value> parameters ) {
		this.ref = ref;
		this.fieldName = J.isEmpty( fieldName ) ? null : fieldName;
		this.actionName = open || J.isEmpty( actionName ) ? null : actionName;
		this.parameters = parameters == null ? new LinkedHashMap<String,Value>()
			: new LinkedHashMap<String,Value>( parameters );
	}


	public static ActionString open( Gui5Ref ref ) {
		return new ActionString( true, ref, null, null, null );
	}


	public static ActionString open( DocumentLink link ) {
		return open( new Gui5Ref( link ) );
	}


	/**
	 * An action of the view itself, not bound to a field.
	 */
	public static ActionString viewAction( Gui5Ref ref, String actionName ) {
		return new ActionString( false, ref, null, actionName, null );
	}


	public static ActionString viewAction( Gui5Ref ref, String actionName, Map<String,Value> parameters ) {
		return new ActionString( false, ref, null, actionName, parameters );
	}


	public static ActionString fieldAction( Gui5Ref ref, String fieldName, String actionName ) {
		return new ActionString( false, ref, fieldName, actionName, null );
	}


	public static ActionString action( Gui5Ref ref, String fieldName, String actionName ) {
		return new ActionString( false, ref, fieldName, actionName, null );
	}


	public static ActionString action( Gui5Ref ref, String fieldName, String actionName, Map<String,Value> parameters ) {
		return new ActionString( false, ref, fieldName, actionName, parameters );
	}


	/**
	 * Parses the string form made by toString(). The leading "/" may be missing.
	 */
	public static ActionString parse( String text ) throws JSONException, UnsupportedValueTypeException {
		if ( text == null ) {
			throw new JSONException( "Cannot parse a null action string" );
		}
		String rest = text.startsWith( PREFIX ) ? text.substring( PREFIX.length() ) : text;

		String query = null;
		int index = rest.indexOf( '?' );
		if ( index >= 0 ) {
			query = rest.substring( index + 1 );
			rest = rest.substring( 0, index );
		}

		Gui5Ref ref = rest.isEmpty() ? null : new Gui5Ref( rest );
		String fieldName = null;
		String actionName = null;
		Map<String,Value> parameters = new LinkedHashMap<String,Value>();

		if ( query != null && !query.isEmpty() ) {
			for ( String pair : query.split( "&" ) ) {
				if ( pair.isEmpty() ) {
					continue;
				}
				int eq = pair.indexOf( '=' );
				String name = decode( eq < 0 ? pair : pair.substring( 0, eq ) );
				String value = eq < 0 ? null : decode( pair.substring( eq + 1 ) );
				if ( FIELD.equals( name ) ) {
					fieldName = value;
				} else if ( ACTION.equals( name ) ) {
					actionName = value;
				} else {
					parameters.put( name, value == null ? new Value( (byte) 0 ) : new Value( value ) );
				}
			}
		}

		return new ActionString( actionName == null, ref, fieldName, actionName, parameters );
	}


	public Gui5Ref getRef() {
		return ref;
	}


	public String getFieldName() {
		return fieldName;
	}


	public String getActionName() {
		return actionName;
	}


	/**
	 * The parameters by name; never null.
	 */
	public Map<String,Value> getParameters() {
		return Collections.unmodifiableMap( parameters );
	}


	/**
	 * An open action shows the view of its ref.
	 */
	public boolean isOpenAction() {
		return actionName == null;
	}


	/**
	 * A global action has no ref; its action name names a timeline action.
	 */
	public boolean isGlobalAction() {
		return ref == null && actionName != null;
	}


	/**
	 * The caption of this action, with or without the type of its view.
	 */
	public String getCaption( Application application, boolean withType, String defaultCaption ) {
		return Refs.getCaption( this, application, withType, defaultCaption );
	}


	@Override
	public String toString() {
		StringBuilder result = new StringBuilder( PREFIX );
		if ( ref != null ) {
			result.append( ref.toString() );
		}
		char separator = '?';
		if ( fieldName != null ) {
			result.append( separator ).append( FIELD ).append( '=' ).append( encode( fieldName ) );
			separator = '&';
		}
		if ( actionName != null ) {
			result.append( separator ).append( ACTION ).append( '=' ).append( encode( actionName ) );
			separator = '&';
		}
		for ( Map.Entry<String,Value> entry : parameters.entrySet() ) {
			result.append( separator ).append( encode( entry.getKey() ) );
			Value value = entry.getValue();
			if ( value != null && !value.isNull() ) {
				result.append( '=' ).append( encode( value.toString() ) );
			}
			separator = '&';
		}
		return result.toString();
	}


	@Override
	public boolean equals( Object obj ) {
		return obj instanceof ActionString && toString().equals( obj.toString() );
	}


	@Override
	public int hashCode() {
		return toString().hashCode();
	}


	private static String encode( String text ) {
		try {
			return URLEncoder.encode( text, ENCODING );
		} catch ( UnsupportedEncodingException ex ) {
			throw new RuntimeException( ex );
		}
	}


	private static String decode( String text ) {
		try {
			return URLDecoder.decode( text, ENCODING );
		} catch ( UnsupportedEncodingException ex ) {
			throw new RuntimeException( ex );
		}
	}

}
