package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.layouts.custom.CustomLayout;
import com.cyteto.v20.gui.layouts.custom.xml.LayoutXml;
import com.cyteto.v20.util.xml.XStreamFile;

import java.io.File;
import java.io.IOException;

/**
 * Finds the layout of a document form. A custom layout is an XML file (see LayoutXml) named
 * after the document type, or after a layout name, in the layout folder of the client, e.g.
 * "layouts/0/Invoice.xml", or else in the layout folder itself. Without such a file the standard
 * layout built from the document's properties is used. The folder is set by the system property
 * bsm.gui.layoutDir and defaults to "layouts".
 */
public class LayoutManager implements ServerComponent {

	private static final String EXTENSION = ".xml";


	public static LayoutManager getInstance( Application application ) {
		return application.getComponentOfType( LayoutManager.class );
	}


	/**
	 * The layout of the document: its custom layout if one exists, else the standard layout.
	 */
	public Layout get( String clientId, Document document ) {
		return get( clientId, document, document.getType() );
	}


	/**
	 * The custom layout of the given name, on top of the document's standard layout; the standard
	 * layout if there is no such custom layout or it cannot be read.
	 */
	public Layout get( String clientId, Document document, String layoutName ) {
		Layout standardLayout = new StandardLayout( document, document.getApplication() );
		File file = findFile( clientId, layoutName );
		if ( file != null ) {
			try {
				CustomLayout layout = CustomLayout.load( standardLayout, file, clientId, document );
				layout.setDocumentType( document.getType() );
				return layout;
			}
			catch ( Exception ex ) {
				BSM.fatal( ex, "Cannot read layout " + file + ", using the standard layout" ); // Will not stop.
			}
		}
		return standardLayout;
	}


	/**
	 * Writes the document's current layout as its custom layout of the client, unless the client
	 * has one already, so that it can be edited.
	 *
	 * @return the file of the custom layout
	 */
	public File createCustomLayout( String clientId, Document document ) throws IOException {
		File file = getFile( clientId, document.getType() );
		if ( !file.exists() ) {
			Layout layout = get( clientId, document );
			File folder = file.getParentFile();
			if ( !folder.isDirectory() && !folder.mkdirs() ) {
				throw new IOException( "Cannot create layout folder " + folder );
			}
			new LayoutXml( layout, file.getName() ).marshal( new XStreamFile( file ) );
		}
		return file;
	}


	private File findFile( String clientId, String layoutName ) {
		File file = getFile( clientId, layoutName );
		if ( file.isFile() ) {
			return file;
		}
		file = new File( getFolder(), layoutName + EXTENSION );
		return file.isFile() ? file : null;
	}


	private File getFile( String clientId, String layoutName ) {
		return new File( new File( getFolder(), clientId ), layoutName + EXTENSION );
	}


	private File getFolder() {
		return new File( System.getProperty( "bsm.gui.layoutDir", "layouts" ) );
	}

}
