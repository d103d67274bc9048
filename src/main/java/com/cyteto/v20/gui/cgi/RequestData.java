package com.cyteto.v20.gui.cgi;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.WebBasedApplication;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Everything a GUI element needs to answer one request: the servlet request and response, the
 * parsed request parameters and the GUI level the answer is rendered in.
 */
public class RequestData implements GuiRuntime {

	private final WebBasedApplication application;
	private final HttpServletRequest req;
	private final HttpServletResponse res;
	private final long maxRequestSize;
	private final GuiLevel guiLevel;
	private Request request;
	private PrintWriter out;

	/**
	 * @param application the session's application; null before login
	 * @param guiLevel the GUI level of this call; null takes the application's level
	 */
	public RequestData( WebBasedApplication application, HttpServletRequest req, HttpServletResponse res,
			long maxRequestSize, GuiLevel guiLevel ) {
		this.application = application;
		this.req = req;
		this.res = res;
		this.maxRequestSize = maxRequestSize;
		this.guiLevel = guiLevel;
	}

	/**
	 * The parameters of the request, parsed on first use. A body that cannot be read, or that is
	 * larger than the maximum request size, fails the request.
	 */
	public Request getBSMRequestFacade() {
		if ( request == null ) {
			try {
				request = new Request( req, maxRequestSize );
			} catch ( IOException ex ) {
				throw new IllegalStateException( ex.getMessage(), ex );
			}
		}
		return request;
	}

	public HttpServletResponse getServletResponse() {
		return res;
	}

	public HttpSession getSession() {
		return req.getSession();
	}

	/**
	 * The writer of the response; the response is opened on first use.
	 */
	public PrintWriter getOut() {
		if ( out == null ) {
			try {
				out = res.getWriter();
			} catch ( IOException ex ) {
				throw new IllegalStateException( ex );
			}
		}
		return out;
	}

	public void addCookie( Cookie cookie ) {
		res.addCookie( cookie );
	}

	public GuiLevel getGuiLevel() {
		if ( guiLevel == null && application != null ) {
			return application.getGuiLevel();
		}
		return guiLevel;
	}

	public boolean isGui3() {
		return getGuiLevel() == GuiLevel.THREE;
	}

}
