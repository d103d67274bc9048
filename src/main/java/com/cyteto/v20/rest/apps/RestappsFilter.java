/*
 * Rewrites requests whose path runs projectile, restapps, an application id, then more elements
 * into internal forwards to /rest/ plus the remaining elements. The forward adds the application
 * id and that application's key as request headers, so downstream REST handling sees them. Any
 * other URI passes unchanged down the filter chain. Per-application AppProperties are cached in a
 * static map that reload empties, and the filter registers itself as a reload hook in init.
 */
package com.cyteto.v20.rest.apps;

import com.cyteto.bsmcommons.file.FilePath;
import com.cyteto.resthelper.AppProperties;
import com.cyteto.resthelper.BaseDir;
import com.cyteto.resthelper.RequestWithAddedHeaders;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestappsFilter implements Filter, ReloadHook {


    public static final String HTTP_HEADER_REST_APPLICATION_ID = "x-rest-application-id";


    @Override
	public void destroy() {

	}


	@Override
	public void doFilter( ServletRequest servletRequest, ServletResponse response, FilterChain chain )
	                                                                                                  throws IOException,
	            ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		FilePath path = FilePath.parse( request.getRequestURI() );
		if ( path.getElement( 0 ).equals( "projectile" ) ) {
			path = path.removeFirst();
			if ( path.getElement( 0 ).equals( "restapps" ) ) {
				path = path.removeFirst();
				// A path that ends at restapps, with no application id after it, is not rewritten
				// and falls through to the chain.
				if ( !path.isBase() ) {
					String applicationId = path.getElement( 0 );
					AppProperties appProperties = getAppProperties( applicationId );
					String applicationKey = appProperties.getApplicationKey();
					RequestWithAddedHeaders newRequest = new RequestWithAddedHeaders( request );
					newRequest.addHeader( HTTP_HEADER_REST_APPLICATION_ID, applicationId );
					newRequest.addHeader( "x-application-key", applicationKey );
					RequestWithAddedHeaders headers = newRequest;
					// nosniff is set only on HTTP responses, and it is set before the forward
					// writes anything.
					if ( response instanceof HttpServletResponse ) {
						HttpServletResponse httpServletResponse = (HttpServletResponse) response;
						httpServletResponse.setHeader( "X-Content-Type-Options", "nosniff" );
					}
					// This drops the application id so that only the remaining elements form the
					// target. For elements projectile, restapps, shop, orders, 7 the forward goes
					// to /rest/orders/7.
					path = path.removeFirst();
					String newURI = "/rest/" + path.toString();
					newRequest.getRequestDispatcher( newURI ).forward( headers,
							response );
					// Returning here keeps the chain from also handling a request that has already
					// been forwarded.
					return;
				}
			}
		}
		chain.doFilter( servletRequest, response );
	}


	private static Map<String, AppProperties> allApps = new HashMap<String, AppProperties>();
	/**
	 * AppProperties is built from the base directory on the first use of an id, then reused until
	 * reload clears the map.
	 */
	public static AppProperties getAppProperties( String applicationId ) {
		AppProperties appProperties = allApps.get( applicationId );
		if ( appProperties == null ) {
			File baseDir = BaseDir.getBaseDir( null );
			appProperties = new AppProperties( baseDir, applicationId );
			allApps.put( applicationId, appProperties );
		}
		return appProperties;
	}


	@Override
	public void init( FilterConfig arg0 ) throws ServletException {
		ReloadManager.register( this );
	}


	@Override
	public String getUniqueId() {
		return getClass().getSimpleName();
	}


	@Override
	public int compareTo( ReloadHook o ) {
		return Integer.MIN_VALUE;
	}


	@Override
	public void reload() {
		allApps.clear();
	}


}
