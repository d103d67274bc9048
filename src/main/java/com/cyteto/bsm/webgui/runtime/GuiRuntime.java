package com.cyteto.bsm.webgui.runtime;

import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.gui.cgi.Request;

import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * What a GUI element needs while it answers one web request: the request's parameters, the
 * response and its writer, the session and the GUI level the answer is rendered in.
 */
public interface GuiRuntime {

	/**
	 * The parsed parameters of the request; the servlet request stands behind it.
	 */
	Request getBSMRequestFacade();

	HttpServletResponse getServletResponse();

	HttpSession getSession();

	/**
	 * The writer the answer is rendered to.
	 */
	PrintWriter getOut();

	void addCookie( Cookie cookie );

	GuiLevel getGuiLevel();

	/**
	 * True if the answer is rendered for GUI level three.
	 */
	boolean isGui3();

}
