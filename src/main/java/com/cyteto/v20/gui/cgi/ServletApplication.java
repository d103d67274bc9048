package com.cyteto.v20.gui.cgi;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.LoginStatus;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.cgi.impl.WindowTag;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The application of a GUI 3/4 session: a desktop of window tiles, one per open view, rendered
 * as one HTML form per request. Every element that takes part in a request is an interactive tag
 * with an id; the form sends its commands as "Id_" + id + "." + command, and work() hands the
 * request to each addressed tag before the page is rendered again.
 */
public class ServletApplication extends WebBasedApplication {

	/**
	 * Tag lifetime: the tag takes part in the requests of the page it was rendered on.
	 */
	public static final byte PAGE = 0;

	/**
	 * Tag lifetime: the tag takes part in all requests of the session.
	 */
	public static final byte SESSION = 1;

	/**
	 * The application that serves the login page, before any user has logged in.
	 */
	public static final LoginPageApplication loginPageApp = new LoginPageApplication();

	private final Map<String, InteractiveTag> sessionTags = new LinkedHashMap<String, InteractiveTag>();
	private final Map<String, InteractiveTag> pageTags = new LinkedHashMap<String, InteractiveTag>();
	private long nextTagId = 1;

	private final List<WindowTag> tiles = new ArrayList<WindowTag>();
	private WindowTag currentTile;
	private final GuiHistoryManager guiHistoryManager = new GuiHistoryManager();
	private final Desktop desktop = new Desktop();
	private final GuiStateObject guiStateObject = new GuiStateObject();
	private MultiSelectPane multiSelectPane;
	private boolean sidebarVisible = true;

	/**
	 * A new session before login.
	 */
	public ServletApplication( HttpServletRequest req, HttpServletResponse res, Servlet servlet, GuiLevel guiLevel ) {
		super( guiLevel, req );
	}

	/**
	 * The session of a user who has just logged in.
	 */
	public ServletApplication( GuiRuntime request, User user, GuiLevel guiLevel, LoginStatus loginStatus ) {
		super( guiLevel, request.getBSMRequestFacade().getServletRequest() );
		setLoginStatus( loginStatus );
		loggedIn( user, request );
	}

	/*---------------------------------------------------------------------+
	 | request cycle                                                       |
	 +---------------------------------------------------------------------*/

	/**
	 * Starts the transaction of one HTTP request of this session.
	 */
	public void startHttpTransaction() {
		startTransaction( "HTTP " + toString() );
	}

	/**
	 * Answers one request: hands it to the addressed tags, then renders the page.
	 *
	 * @return false if the session has ended with this request
	 */
	public boolean work( HttpServletRequest req, HttpServletResponse res ) throws IOException, GuiRuntimeException {
		setRewriter( res );
		detectBrowser( req );
		// A session without a user shows the login page; logging in creates a new application.
		if ( !isLoggedIn() ) {
			Servlet.showUniLogin( req, res, false, req.getParameter( "client" ), false );
			return true;
		}
		GuiRuntime guiRuntime = createRequestInformation( this, req, res, getGuiLevel() );
		Request request = guiRuntime.getBSMRequestFacade();

		dispatch( request );

		if ( logoutPending() ) {
			HttpSession session = req.getSession( false );
			String logoutURL = getLogoutURL();
			beforeLogout();
			cleanup();
			if ( session != null ) {
				WebBasedApplication.clearSession( session, req, res );
			}
			res.sendRedirect( res.encodeRedirectURL( logoutURL ) );
			return false;
		}
		if ( !isValid() ) {
			return false;
		}

		render( guiRuntime );
		return true;
	}

	/**
	 * Hands the request to every tag that one of its parameters addresses, once per tag.
	 */
	private void dispatch( Request request ) {
		Map<String, InteractiveTag> addressed = new LinkedHashMap<String, InteractiveTag>();
		for ( String name : request.getParameterNames() ) {
			int dot = name.indexOf( '.' );
			if ( !name.startsWith( "Id_" ) || dot < 3 ) {
				continue;
			}
			String id = name.substring( 3, dot );
			InteractiveTag tag = pageTags.get( id );
			if ( tag == null ) {
				tag = sessionTags.get( id );
			}
			if ( tag != null ) {
				addressed.put( id, tag );
			}
		}
		for ( InteractiveTag tag : addressed.values() ) {
			try {
				tag.handle( request );
			} catch ( Exception ex ) {
				log( ex );
				show( ex );
			}
		}
	}

	/**
	 * Renders the page: one form holding the multi select pane and the current tile.
	 */
	private void render( GuiRuntime guiRuntime ) throws GuiRuntimeException {
		pageTags.clear();
		HttpServletResponse res = guiRuntime.getServletResponse();
		res.setContentType( "text/html; charset=UTF-8" );
		PrintWriter out = guiRuntime.getOut();
		out.println( "<html><head>" );
		out.println( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" );
		out.println( "<title>" + getFullApplicationTitle() + "</title>" );
		out.println( "<script type=\"text/javascript\">" );
		out.println( "function submitNow(name) {" );
		out.println( "  var form = document.bsmform;" );
		out.println( "  var input = document.createElement('input');" );
		out.println( "  input.type = 'hidden'; input.name = name; input.value = '1';" );
		out.println( "  form.appendChild(input); form.submit();" );
		out.println( "}" );
		out.println( "</script>" );
		out.println( "</head><body>" );
		out.println( "<form name=\"bsmform\" method=\"post\" action=\"" + rewrite( getServletURL() ) + "\">" );
		out.println( "<input type=\"hidden\" name=\"CurrentFocusField\" value=\"\">" );
		if ( multiSelectPane != null ) {
			multiSelectPane.show( guiRuntime, null, null, gui4() );
		}
		WindowTag tile = currentTile;
		if ( tile == null ) {
			View view = getCurrentView();
			tile = view == null ? null : tileOf( view, true );
		}
		if ( tile != null ) {
			tile.show( guiRuntime, null, null, gui4() );
		}
		out.println( "</form>" );
		out.println( "</body></html>" );
		out.flush();
	}

	/*---------------------------------------------------------------------+
	 | interactive tags                                                    |
	 +---------------------------------------------------------------------*/

	/**
	 * Gives the tag an id, if it has none, and registers it for the given lifetime (PAGE or
	 * SESSION).
	 */
	public void registerInteractiveTag( InteractiveTag tag, byte lifetime ) {
		if ( tag.getId() == null ) {
			tag.setId( Long.toString( nextTagId++ ) );
		}
		if ( lifetime == SESSION ) {
			sessionTags.put( tag.getId(), tag );
		} else {
			pageTags.put( tag.getId(), tag );
		}
	}

	/**
	 * Registers a tag rendered on the current page, so that the next request reaches it.
	 */
	public void addInteractiveTag( InteractiveTag tag ) {
		registerInteractiveTag( tag, PAGE );
	}

	/*---------------------------------------------------------------------+
	 | desktop                                                             |
	 +---------------------------------------------------------------------*/

	private WindowTag tileOf( View view, boolean create ) {
		for ( WindowTag tile : tiles ) {
			if ( tile.getView() == view ) {
				return tile;
			}
		}
		if ( !create ) {
			return null;
		}
		WindowTag tile = new WindowTag( this, new ViewTag( view ), VisualConfig.getInstance( this ),
				SystemConfig.getInstance() );
		tiles.add( tile );
		return tile;
	}

	@Override
	public void showView( View view, boolean newTab ) {
		currentTile = tileOf( view, true );
	}

	@Override
	public void replace( View oldView, View newView ) {
		WindowTag newTile = tileOf( newView, true );
		WindowTag oldTile = tileOf( oldView, false );
		// The new tile takes the place of the old one.
		if ( oldTile != null && oldTile != newTile ) {
			tiles.remove( newTile );
			tiles.set( tiles.indexOf( oldTile ), newTile );
			sessionTags.remove( oldTile.getId() );
		}
		currentTile = newTile;
	}

	@Override
	public boolean close( View view, boolean force ) {
		WindowTag tile = tileOf( view, false );
		if ( tile == null ) {
			return false;
		}
		int index = tiles.indexOf( tile );
		tiles.remove( index );
		sessionTags.remove( tile.getId() );
		view.closeMultiSelects();
		if ( currentTile == tile ) {
			currentTile = tiles.isEmpty() ? null : tiles.get( Math.max( 0, index - 1 ) );
		}
		return true;
	}

	@Override
	public boolean closeAll() {
		for ( WindowTag tile : new ArrayList<WindowTag>( tiles ) ) {
			close( tile.getView(), true );
		}
		return true;
	}

	@Override
	public View getCurrentView() {
		return currentTile == null ? null : currentTile.getView();
	}

	@Override
	public Document getCurrentDocument() {
		View view = getCurrentView();
		return view == null ? null : view.getDocument();
	}

	@Override
	public List<View> getViews() {
		List<View> views = new ArrayList<View>();
		for ( WindowTag tile : tiles ) {
			views.add( tile.getView() );
		}
		return views;
	}

	@Override
	public List<Document> getOpenDocuments() {
		List<Document> documents = new ArrayList<Document>();
		for ( View view : getViews() ) {
			if ( view.getDocument() != null && !documents.contains( view.getDocument() ) ) {
				documents.add( view.getDocument() );
			}
		}
		return documents;
	}

	@Override
	public Collection<View> getViewsImplementing( Class<? extends View> viewType ) {
		List<View> views = new ArrayList<View>();
		for ( View view : getViews() ) {
			if ( viewType.isAssignableFrom( view.getClass() ) ) {
				views.add( view );
			}
		}
		return views;
	}

	/**
	 * The GUI 4 desktop has no navigator tree; the document is shown instead.
	 */
	@Override
	public void showNavigator( Document document ) {
		try {
			show( document, false );
		} catch ( Exception ex ) {
			log( ex );
			show( ex );
		}
	}

	/**
	 * Validation runs on the document alone; there is no view state to take into account.
	 */
	@Override
	public ValidationContext findValidationContext( Document document ) {
		return null;
	}

	public GuiHistoryManager getGuiHistoryManager() {
		return guiHistoryManager;
	}

	public Desktop getDesktop() {
		return desktop;
	}

	public GuiStateObject getGuiStateObject() {
		return guiStateObject;
	}

	/**
	 * The pane showing the open multi selects of the session, created on first use.
	 */
	public MultiSelectPane getMultiSelectPane() {
		if ( multiSelectPane == null ) {
			multiSelectPane = new MultiSelectPane();
		}
		return multiSelectPane;
	}

	/**
	 * Shows or hides the sidebar of the desktop.
	 */
	public void toggleSidebar() {
		sidebarVisible = !sidebarVisible;
	}

	public boolean isSidebarVisible() {
		return sidebarVisible;
	}

	/**
	 * The URL prefix of the images, e.g. "images/".
	 */
	public String getImageAlias() {
		return System.getProperty( "ImageAlias", "images/" );
	}

	/*---------------------------------------------------------------------+
	 | nested types                                                        |
	 +---------------------------------------------------------------------*/

	/**
	 * Opens and closes the tiles of the desktop.
	 */
	public class GuiHistoryManager {

		/**
		 * Closes the tile of the view.
		 *
		 * @param force close even if the view has unsaved changes
		 * @param showPrevious make the tile before it the current one
		 */
		public void close( View view, boolean force, boolean showPrevious ) {
			WindowTag current = currentTile;
			ServletApplication.this.close( view, force );
			if ( !showPrevious && current != null && current.getView() != view ) {
				currentTile = current;
			}
		}

		/**
		 * Makes the tile the current one.
		 */
		public void show( WindowTag tile ) {
			if ( !tiles.contains( tile ) ) {
				tiles.add( tile );
			}
			currentTile = tile;
		}

	}

	/**
	 * The desktop state: how the current tile is shown.
	 */
	public static class Desktop {

		/** The current tile is shown among the others. */
		public static final byte NORMAL = 1;

		/** The current tile fills the window. */
		public static final byte FULLSCREEN = 2;

		private byte viewmode = NORMAL;

		public byte getViewmode() {
			return viewmode;
		}

		public void setViewmode( byte viewmode ) {
			this.viewmode = viewmode;
		}

	}

	/**
	 * The GUI state the session keeps between requests: the selected tab of each tab set.
	 */
	public static class GuiStateObject {

		private final Map<String, Integer> selectedTabs = new HashMap<String, Integer>();

		/**
		 * The selected tab of the tab set; null if none was selected.
		 */
		public Integer getSelectedTab( String tabStateId ) {
			return selectedTabs.get( tabStateId );
		}

		public void setSelectedTab( String tabStateId, Integer selectedTab ) {
			selectedTabs.put( tabStateId, selectedTab );
		}

	}

	/**
	 * Holds the application that serves the login page. It is created on first use and works for
	 * the default client.
	 */
	public static class LoginPageApplication {

		private Application application;

		public synchronized Application getApplication() {
			if ( application == null ) {
				application = new ComponentApplication( "0" );
			}
			return application;
		}

	}

}
