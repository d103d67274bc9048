package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Restlet;

/**
 * Base of the pages of the REST documentation (below /doc of the REST application).
 */
public abstract class AbstractDoc extends Restlet {

	protected ModuleContainer moduleContainer;

	protected String title;

	protected Collection<String> apiPackages;

	public AbstractDoc( Context context,
	                    ModuleContainer moduleContainer,
	                    String title,
	                    Collection<String> apiPackages ) {

		super( context );
		this.moduleContainer = moduleContainer;
		this.title = title;
		this.apiPackages = apiPackages;

	}

	/**
	 * Joins the parts with "/"; see {@link Html#url(String...)}.
	 */
	protected static String url( String... parts ) {

		return Html.url( parts );

	}

	/**
	 * Writes the navigation bar: links to the start page and the module overview and, for pages
	 * below a module, to the page of that module (path attribute "module").
	 */
	protected void navigation( Html html, Request request, boolean withModule ) {

		String rootUrl = "" + request.getRootRef();

		html.s( "div", "class=navigation" );
		html.link( rootUrl + "/", title );
		html.text( " | " );
		html.link( url( rootUrl, "doc" ), "Modules" );

		String moduleName = J.safe( (String) request.getAttributes().get( "module" ) );
		if ( withModule && J.notEmpty( moduleName ) ) {

			html.text( " | " );
			html.link( url( rootUrl, "doc", moduleName.toLowerCase() ), moduleName );

		}
		html.e( "div" );

	}

	/**
	 * True if the class lies in one of the API packages, so its documentation may be shown.
	 */
	protected boolean isApi( String className ) {

		if ( apiPackages != null ) {
			for ( String apiPackage : apiPackages ) {
				if ( className.startsWith( apiPackage + "." ) ) {
					return true;
				}
			}
		}
		return false;

	}

}
