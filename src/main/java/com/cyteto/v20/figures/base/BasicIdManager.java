/*
 * Turns textual figure identifiers into FigureId objects, and request names into FigureRequest
 * objects, and remembers each result per input string in a synchronized map. getId and getRequest
 * look in their cache first and call parse or parseRequest only on a miss. parse chooses a form by
 * prefix (expression, bsh script, Java class) or else splits an underscore-separated name. Type
 * and source names are then resolved through the injected FigureType and FigureSource factories by
 * the five-argument getId or the two-argument getRequest. Failures surface as InvalidIdException
 * and leave nothing in the cache; reload clears the id cache but not the request cache.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureIdManager;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FigureUtils;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.collections.SoftHashMap;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.StringTokenizer;

public class BasicIdManager implements FigureIdManager, ServerComponent {

	/**
	 * Source names longer than this are only logged as an InvalidIdException; the id is still
	 * built and returned.
	 */
	private static final int MAX_LENGTH_FIGURE_SOURCE = 50;
	/**
	 * Keyed by the exact string given to getId, prefix included. The synchronized wrapper guards
	 * single get and put calls, not the get-then-put pair, so two threads may both parse one name
	 * and the later put replaces the earlier entry.
	 */
	private Map<String, FigureId> cache;
	private Map<String, FigureRequest> requestCache;
	/**
	 * Used only as a factory whose create(name) resolves a type name; a null return is treated as
	 * a missing figure class.
	 */
	private FigureType figureTypes;
	private FigureSource figureSources;


	public BasicIdManager( FigureType figureType, FigureSource figureSource ) {
		cache = Collections.synchronizedMap( new SoftHashMap<String, FigureId>() );
		requestCache = Collections.synchronizedMap( new SoftHashMap<String, FigureRequest>() );
		figureTypes = figureType;
		figureSources = figureSource;
	}

	/* 
	 * @see com.cyteto.v20.figures.FigureIdManager#getId(java.lang.String)
	 */
	public FigureId getId( String idName ) throws InvalidIdException {

		FigureId id = cache.get( idName );

		// A miss parses the name; if parse throws, nothing is stored, so an invalid id is parsed
		// again, and fails again, on every call.
		if( id == null ) {
			id = parse( idName );
			cache.put( idName, id );
		}

		return id;

	}

	/* 
	 * @see com.cyteto.v20.figures.FigureIdManager#getRequest(java.lang.String)
	 */
	@Override
	public FigureRequest getRequest( String requestName )
		throws InvalidIdException {

		FigureRequest request = requestCache.get( requestName );

		// Same memoizing pattern as getId, but for the two-part request names.
		if( request == null ) {
			request = parseRequest( requestName );
			requestCache.put( requestName, request );
		}

		return request;

	}

	/* 
	 * @see com.cyteto.v20.figures.FigureIdManager#parse(java.lang.String)
	 */
	public FigureId parse( String idName ) throws InvalidIdException {
		
		// Expression ids skip the type and source lookup entirely and carry only the expression
		// text.
		if( FigureUtils.isExpression( idName ) ) {
			idName = J.after( idName, "expression:" );
			return new ExpressionFigureId( idName );
		}
		else if( FigureUtils.isBsh( idName ) ) {
			idName = J.after( idName, "bshclass:" );
			// The script path is built under "scripts/" and passed through Fullname; only the
			// file's name becomes the document type, while type "bsh" and source "figure" are
			// fixed.
			File bshFile = new File( Fullname.fullname( "scripts/" + idName ) );
			String figureTypeName = "bsh";
			String figureSourceName = "figure";
			String documentType = bshFile.getName();
			return getId( bshFile, null, figureTypeName, figureSourceName, documentType );
		}
		else if( FigureUtils.isJava( idName ) ) {
			idName = J.after( idName, "java:" );
			String figureTypeName = "java";
			String figureSourceName = "figure";
			JavaFigure javaFigure = null;

			try {

				String className = idName;
				// When a '?' is present only the className copy is changed; idName itself stays
				// whole and is what gets passed on as the document type.
				if( className.indexOf( '?' ) != -1 ) {
					className = J.beforeFirst( className, "?" );
				}
				// Loads the class by name and builds it through its no-argument constructor; each
				// of the three reflective failures caught below is wrapped in InvalidIdException.
				Class< ? extends JavaFigure > c = (Class<? extends JavaFigure>)Class.forName( className );
				javaFigure = c.newInstance();
			}
			catch( ClassNotFoundException ex ) {
				throw new InvalidIdException( ex );
			}
			catch( InstantiationException ex ) {
				throw new InvalidIdException( ex );
			}
			catch( IllegalAccessException ex ) {
				throw new InvalidIdException( ex );
			}

			return getId( null, javaFigure, figureTypeName, figureSourceName, idName );
		}
		else {
			String figureTypeName = null;
			String figureSourceName = null;
			String documentType = null;

			// Plain ids have the form type_source_documentType, e.g. "sales_db_invoice" gives type
			// "sales", source "db", document type "invoice". Tokens past the third are ignored,
			// StringTokenizer skips empty tokens so "a__b" yields only "a" and "b", and any
			// missing part stays null for the checks in the five-argument getId.
			StringTokenizer tokens = new StringTokenizer( idName, "_" );

			if( tokens.hasMoreTokens() ) {
				figureTypeName = tokens.nextToken();
			}
			if( tokens.hasMoreTokens() ) {
				figureSourceName = tokens.nextToken();
			}
			if( tokens.hasMoreTokens() ) {
				documentType = tokens.nextToken();
			}

			return getId( figureTypeName, figureSourceName, documentType );
		}

	}

	/* 
	 * @see com.cyteto.v20.figures.FigureIdManager#parseRequest(java.lang.String)
	 */
	public FigureRequest parseRequest( String requestName ) throws InvalidIdException {

		String figureTypeName = null;
		String figureSourceName = null;

		// Same underscore split as plain ids, limited to two parts: "sales_db" gives type "sales"
		// and source "db", and any further tokens are ignored.
		StringTokenizer tokens = new StringTokenizer( requestName, "_" );

		if( tokens.hasMoreTokens() ) {
			figureTypeName = tokens.nextToken();
		}
		if( tokens.hasMoreTokens() ) {
			figureSourceName = tokens.nextToken();
		}

		return getRequest( figureTypeName, figureSourceName );

	}

	/**
	 * Clear local cache
	 */
	public void reload() {
		// Only the id cache is emptied; FigureRequest entries stay cached.
		cache.clear();
	}

	public FigureId getId( String figureTypeName, String figureSourceName, String documentType )
		throws InvalidIdException {
		// Entry for plain ids: with neither a script file nor a Java figure the result is a
		// SimpleFigureId.
		return getId( null, null, figureTypeName, figureSourceName, documentType );
	}

	public FigureId getId( File bshFile, JavaFigure javaFigure, String figureTypeName, String figureSourceName, String documentType )
		throws InvalidIdException {

		FigureType figureType = null;
		FigureSource figureSource = null;

		try {
			// A ClassNotFoundException here becomes "Invalid figure class"; a null result is only
			// reported after both lookups have run.
			figureType = this.figureTypes.create( figureTypeName );
		}
		catch( ClassNotFoundException ex ) {
			throw new InvalidIdException( ex, new LocalizedString( "System", "Invalid figure class" ) );
		}

		try {
			figureSource = this.figureSources.create( figureSourceName );
			// The length check runs only after the source was created and never stops the build.
			if( figureSourceName != null && MAX_LENGTH_FIGURE_SOURCE < figureSourceName.length() ) {
				BsmLogger.log( new InvalidIdException(
					new LocalizedString( "System", "Figure source name too long: "
					+ figureSourceName ) ) );
			}
		}
		catch( ClassNotFoundException ex ) {
			throw new InvalidIdException( ex, new LocalizedString( "System", "Invalid figure source" ) );
		}

		// Both lookups run before these checks, so a lookup exception takes precedence; among the
		// checks a missing document type is reported before a missing class or source.
		if( documentType == null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing document type" ) );
		}

		if( figureType == null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing figure class" ) );
		}

		if( figureSource == null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing figure source" ) );
		}

		// A script file takes precedence over a Java figure if both are given.
		if( bshFile != null ) {
			return new BshFigureId( bshFile, figureType, figureSource, documentType );
		}
		else if( javaFigure != null ) {
			return new JavaFigureId( javaFigure, figureType, figureSource, documentType );
		}
		else {
			return new SimpleFigureId( figureType, figureSource, documentType );
		}
	}

	/**
	 * Resolves names with the same error texts as the five-argument getId, but has no document
	 * type and no source length check.
	 */
	public FigureRequest getRequest( String figureTypeName, String figureSourceName ) throws InvalidIdException {

		FigureType figureType = null;
		FigureSource figureSource = null;

		try {
			figureType = this.figureTypes.create( figureTypeName );
		}
		catch( ClassNotFoundException ex ) {
			throw new InvalidIdException( ex, new LocalizedString( "System", "Invalid figure class" ) );
		}

		try {
			figureSource = this.figureSources.create( figureSourceName );
		}
		catch( ClassNotFoundException ex ) {
			throw new InvalidIdException( ex, new LocalizedString( "System", "Invalid figure source" ) );
		}

		if( figureType == null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing figure class" ) );
		}

		if( figureSource == null ) {
			throw new InvalidIdException( new LocalizedString( "System", "Missing figure source" ) );
		}

		return new FigureRequest( figureType, figureSource );

	}

}
