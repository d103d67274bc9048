package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.gui5.Gui5Application;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The document the mobile client works on, one per session. A request with the parameter "link"
 * sets it, one without asks for it; both are answered with the current link and its caption.
 */
public class MobileContext {

	private final Gui5Application application;

	private DocumentLink context;


	private MobileContext( Gui5Application application ) {
		this.application = application;
	}


	public static MobileContext getInstance( Gui5Application application ) {
		return new MobileContext( application );
	}


	public DocumentLink getContext() {
		return context;
	}


	public void setContext( DocumentLink context ) {
		this.context = context;
	}


	/**
	 * Answers the request; returns true when the response has been written.
	 */
	public boolean handle( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		String link = request.getParameter( "link" );
		if ( link != null ) {
			try {
				setContext( link.isEmpty() ? null : new DocumentLink( link ) );
			} catch ( MalformedDocumentLinkException ex ) {
				response.sendError( HttpServletResponse.SC_BAD_REQUEST, "malformed link" );
				return true;
			}
		}

		try {
			JSONObject json = new JSONObject();
			json.put( "link", context == null ? JSONObject.NULL : context.toString() );
			json.put( "caption", context == null ? JSONObject.NULL : application.getCaption( context, false ) );
			response.setContentType( "application/json" );
			response.setCharacterEncoding( "UTF-8" );
			response.getWriter().write( json.toString() );
		} catch ( JSONException ex ) {
			throw new IOException( ex );
		}
		return true;
	}

}
