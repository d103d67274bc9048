/*
 * Renders a content window: a full-width, one-cell table whose white cell holds a single
 * replaceable pane, titled from the wrapped view's caption. The constructor fills the fields and
 * then calls init, which registers the window, builds the table and picks the help document. Two
 * static mapping tables are read from config files on first need and shared by every instance.
 * show registers the window again, refreshes the title and may wrap the output in a themed div.
 * handle reacts to request parameters addressed to this window's id by closing, opening, toggling
 * the sidebar or switching to fullscreen.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.html.Tablecell;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;

public class WindowTag extends PaneImpl implements InteractiveTag {


	protected ServletApplication application;
	protected Table table;
	protected Tablecell contentCell;
	protected Pane content;
	protected ViewTag viewTag;
	/**
	 * Public, and also set through setId; handle and getTagId read it through getId.
	 */
	public String id;

	/**
	 * Taken from the view document's Documentation property in init, or index.html when that is
	 * absent.
	 */
	private String helpDocument;
	private String docAlias;
	/**
	 * Result of HtmlUtils.createWindowTitle; stays null until a view caption is set, and
	 * getContentTitle then supplies a localized default.
	 */
	private String contentTitle;
    private SystemConfig systemConfig;

	/**
	 * Static and shared by all windows; holds entries from config/doc2wiki.mapping and is null
	 * until the first reloadHelpMap.
	 */
	private static Map<String, String> helpMap;
	/**
	 * Filled from config/language2wiki.mapping by the same reload that fills helpMap.
	 */
	private static Map<String, String> languageMap;

	public WindowTag( ServletApplication application, ViewTag viewTag, VisualConfig visualConfig,
                      SystemConfig systemConfig ) {
		super();
		// These fields must be assigned before init, because init reads application and viewTag.
		this.application = application;
		this.viewTag = viewTag;
        this.systemConfig = systemConfig;
		init();
		// The first window triggers the load of both static maps; later windows reuse them.
		if( helpMap == null ) {
			reloadHelpMap();
		}
	}

	/**
	 * Replaces both static maps with freshly read contents. Each map is swapped for a new empty
	 * map before its file is read, so a missing or unreadable file leaves that map empty or partly
	 * filled. The error is logged and never thrown. Each key and value passes through J.toString
	 * and J.trim before it is stored.
	 */
	public static void reloadHelpMap() {

		{
			helpMap = new HashMap<String, String>();
			Properties mapping = new Properties();
			String filename = Fullname.fullname( "config/doc2wiki.mapping" );

			Reader in = null;

			try {
				in = new FileReader( new File( filename ) );
				mapping.load( in );

				for( Map.Entry<Object, Object> entry : mapping.entrySet() ) {
					helpMap.put( J.trim( J.toString( entry.getKey() ) ), J.trim( J.toString( entry.getValue() ) ) );
				}
			} catch( Exception ex ) {
				BsmLogger.logger.fatal( "Error loading " + filename, ex );
			} finally {
				// The reader is closed whether or not loading succeeded; a failing close is
				// ignored.
				if( in != null ) {
					try {
						in.close();
					} catch( IOException ex ) {
						//ignore
					}
				}
			}
		}


		{
			// Same procedure for the language mapping; a failure here does not affect helpMap.
			languageMap = new HashMap<String, String>();
			Properties mapping = new Properties();
			String filename = Fullname.fullname( "config/language2wiki.mapping" );

			Reader in = null;

			try {
				in = new FileReader( new File( filename ) );
				mapping.load( in );

				for( Map.Entry<Object, Object> entry : mapping.entrySet() ) {
					languageMap.put( J.trim( J.toString( entry.getKey() ) ), J.trim( J.toString( entry.getValue() ) ) );
				}
			} catch( Exception ex ) {
				BsmLogger.logger.fatal( "Error loading " + filename, ex );
			} finally {
				if( in != null ) {
					try {
						in.close();
					} catch( IOException ex ) {
						//ignore
					}
				}
			}
		}
	}

	/**
	 * Loads lazily on first access. After that it returns the shared map object itself, so a
	 * change made by one caller is seen by every window.
	 */
	public static Map<String, String> getHelpMap() {
		if( helpMap == null ) {
			reloadHelpMap();
		}
		return helpMap;
	}
	
	public static Map<String, String> getLanguageMap() {
		if( languageMap == null ) {
			// Reloads both maps, not only the language map.
			reloadHelpMap();
		}
		return languageMap;
	}	

	protected void init() {
		// Registers the window during construction; show registers it again through
		// addInteractiveTag.
		application.registerInteractiveTag( this, (byte) 1 );
		
		table = new Table();
		table.setWSize( "100%" );

		//getting help helpDocument/table

		this.docAlias = application.getSystemProperty( "DocAlias" ).stringValue();
		this.helpDocument = null;
		// Falls back to index.html when there is no view tag, when the view has no document, or
		// when the document lacks a Documentation property.
		if( viewTag != null && viewTag.getView().getDocument() != null
			&& viewTag.getView().getDocument().getProperty( "Documentation" ) != null ) {
			this.helpDocument = viewTag.getView().getDocument().getProperty( "Documentation" ).stringValue();
		} else {
			this.helpDocument = "index.html";
		}

		//content  table cell  
		this.content = new PaneImpl();
		contentCell = new Tablecell( 0, 0, this.content );
		contentCell.setBgcolor( Color.WHITE );
		contentCell.setSize( "100%" );
		// The cell is attached to the table, and the table is then attached to this pane through
		// super.add, because the overriding add below would put it inside the content pane
		// instead.
		table.addCell( 0, 0, contentCell );

		//super calls add( Pane )
		super.add( this.table );

		updateTitle();
	}

	/**
	 * update the title of this tile.
	 */
	public void updateTitle() {

		// Without a view tag the title is left unchanged, so getContentTitle keeps its localized
		// fallback.
		if( getViewTag() != null ) {
			setTitle( viewTag.getView().getCaption( true ) );
		}
	}

	public void add( Pane sub ) {
		// Content holds exactly one child: the previous pane is removed before the new one is
		// added.
		content.clear();
		content.add( sub );
	}


	private void setTitle( String title ) {
        contentTitle = HtmlUtils.createWindowTitle( title );
	}

	public String getTitle() {

		return getContentTitle();

	}


	/**
	 * Looks the link up in the shared helpMap and returns the link itself when it has no mapping;
	 * for example, x.html with no entry stays x.html.
	 */
	private String mapOldNew( String oldLink ) {
		String newLink = helpMap.get( oldLink );
		return ( newLink == null ) ? oldLink : newLink;

	}

	public ViewTag getViewTag() {
		return viewTag;
	}

	public View getView() {
		if( viewTag == null ) {
			return null;
		}
		return viewTag.getView();
	}


    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra,
                      boolean supportGui4 ) throws GuiRuntimeException {

		boolean fullscreen = false;
		// Fullscreen is chosen only when the request's cmd parameter is exactly Fullscreen; null
		// or any other value keeps normal rendering.
		String cmd = guiRuntime.getBSMRequestFacade().get( "cmd" );
		
		if( cmd != null && cmd.equals( "Fullscreen" )) {
			fullscreen = true; 
		}
			
		//if this is IntroView, pass in selected tab enum
		if( J.isEmpty( extra ) && application.getCurrentView() instanceof IntroView
			&& ! guiRuntime.isGui3()
			&& fullscreen ) {

			// For the intro view in fullscreen, outside GUI3 and with no extra from the caller,
			// extra becomes the region name of the tab currently selected in IntroTabs.
			extra = BorderView.tabRegionName( application.getGuiStateObject().getSelectedTab( "IntroTabs" ) );
		}

        // Registration and the title refresh run on every render, so caption changes made since
        // construction are picked up.
        application.addInteractiveTag( this );		
		updateTitle();

		if( viewTag == null ) {
            super.show( guiRuntime, parentContext, extra, supportGui4 );

		} else {

			try {

				VisualConfig visualConfig = VisualConfig.getInstance( application );
				// The themed wrapper needs product level 4 or above, the gui4 front end and the
				// ExtJS theme setting, and it is never used in fullscreen.
				boolean newLook = BsmVersion.getProduct() >= 4
					&& application.gui4()
					&& visualConfig.getUseExtJSTheme();

				if( fullscreen ) {
					newLook = false;
				}

				if( newLook ) {
					Color background = visualConfig.getThemeDefault();
					// The opening div gives the content full height, the theme background colour
					// and scrolling on overflow; the matching close follows the rendering.
					guiRuntime.getOut().println( "<div style='height:100%;background-color:"
						+ HtmlUtils.format( background ) + ";overflow: auto;'>" );
				}
                super.show( guiRuntime, parentContext, extra, supportGui4 );
				if( newLook ) {
					guiRuntime.getOut().println( "</div>" );
				}

			} catch( Exception e ) {
				// A rendering failure is printed into the page as text in place of the content,
				// and the exception does not propagate.
				guiRuntime.getOut().print( "Error rendering Content tile." );
			}

		}
	}

	public String getId() {
		return id;
	}

	/**
	 * Sets the new Id of this tile. the id is unique
	 */
	public void setId( String id ) {
		this.id = id;
	}

	/**
	 * Scans parameter names of the form prefix, id, dot, action, where the id runs from index 3 to
	 * the first dot and must equal this window's id. For example, with id W5, the name xyzW5.Close
	 * yields id W5 and action Close. The first parameter that matches an action ends the scan.
	 * Names without a dot, names for other windows and names with an unknown action are skipped.
	 */
	public void handle( Request request ) {

		/*
		 * this is a all-in-one handler
		 */
		for( String name : request.getParameterNames() ) {
			if( name.indexOf( "." ) == -1 ) {
				continue;
			}
			String id = name.substring( 3, name.indexOf( "." ) );
			if( id.equals( getId() ) ) {
				name = name.substring( name.indexOf( "." ) + 1 );
			} else {
				continue;
			}

			if( name.startsWith( "Close" ) ) {

                application.getGuiHistoryManager().close( viewTag.getView(), false, true );

                break;
			}
			if( name.startsWith( "Open" ) ) {
				// Hands this window to the history manager's show.
				application.getGuiHistoryManager().show( this );
                break;
			}

			if( name.startsWith( "ToggleSidebar" ) ) {
				// The sidebar and fullscreen actions apply only when the window has a view; the
				// loop stops either way.
				View view = getView();
				if( view != null ) {
					application.toggleSidebar();
				}
                break;
			}
			
			if( name.startsWith( "Fullscreen" ) ) {
				View view = getView();
				if( view != null ) {
					
					application.getDesktop().setViewmode( (byte) 2 );
				}
                break;
			}			
		}
	}


	public String toString() {
		return getTitle();
	}

	/**
	 * Necessary for a unique ExtJS DIV-tagid
	 */
	public String getTagId() {
		// Id W5 gives Id_W5; a null id gives Id_null through string concatenation.
		return "Id_" + getId();
	}

	public String getContentTitle() {
        // The localized New window text stands in while no title has been set.
        return contentTitle != null ? contentTitle : Loc.system( "New window" ).toString( application );
	}

	/**
	 * @deprecated use equals( WindowTag ) instead
	 */
	@Deprecated
	public boolean equals( View view ) {
		// True when the view tag's view is the same object as view or equals it; always false
		// without a view tag.
		return getViewTag() != null &&
			( getViewTag().getView() == view || getViewTag().getView().equals( view ) );
	}

	/**
	 * Compares by view only, so two windows showing equal views are equal. Both equals methods are
	 * overloads chosen at compile time, so a call through an Object-typed reference does not reach
	 * them.
	 */
	public boolean equals( WindowTag otherTile ) {
		View view = otherTile.getView();
		return equals( view );
	}

}
