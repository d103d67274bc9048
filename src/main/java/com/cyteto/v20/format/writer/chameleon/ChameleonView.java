/*
 * Web view that lists the files inside one chameleon archive as download links. It also offers a
 * button for each download format not yet present, plus a link to download the whole archive.
 * Between requests the archive is kept closed: update, getDownload and transformTo each open it
 * for their work and close it afterwards. The file lists rely on the format index that
 * ChameleonFile keeps after closing. Pressing a format button converts the data file into that
 * format, stores the result in the archive and rebuilds the view.
 */
package com.cyteto.v20.format.writer.chameleon;

import com.cyteto.v20.J;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.format.writer.WriterFileFormat;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.download.Download;
import com.cyteto.v20.gui.cgi.download.DownloadManager;
import com.cyteto.v20.gui.cgi.download.DownloadProvider;
import com.cyteto.v20.gui.cgi.download.FileDownload;
import com.cyteto.v20.gui.cgi.download.StreamDownload;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.report.ReportManagerPlus;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChameleonView
	extends View
	implements DownloadProvider {
	
	
	
	private final ChameleonFile chameleonFile;

	private final WebBasedApplication webBasedApplication;
	
	
	
	public ChameleonView(
			final WebBasedApplication application,
			final File chameleonZipFile ) throws IOException {
		
		super( application );
		
		this.webBasedApplication = application;
		
		// Opened with keepOpen true, so update finds it already open; update closes it when done.
		this.chameleonFile = new ChameleonFile( chameleonZipFile, false, true );
		
		update();
		
		setActionListener( new ActionListenerHelper( this ) );
		
	}
	
	
	private void update() {
		
		// The view is cleared and its layout reloaded on every update, so rebuilding after a
		// transform starts from an empty view instead of adding to the old one.
		clear();
		
		loadRav();
		
		DownloadManager downloadManager = webBasedApplication.getDownloadManager();
		
		try {
		
			if ( !chameleonFile.isOpen() ) {
				
				chameleonFile.open();
				
			};
			
			setCaption( J.beforeLast( chameleonFile.getChameleonDataFileName(), "." ) );
			
		} catch ( ChameleonFileIsNotOpenException ex ) {

			// We tried to open the file ourselves, so this should be pretty impossible.	
			application.log( ex );
			
		} catch ( IOException ex ) {

			application.show( ex );
			
		} finally {

			// Closed whether or not the caption could be set; everything below reads only the
			// in-memory index, which close leaves intact.
			try {
				
				chameleonFile.close();
				
			} catch ( IOException ex ) {
				
				application.log( ex );
				
			};
		
		};
	
	
		Geometry g = new Geometry();		
		
		Set<WriterFileFormat> generatedFormats = chameleonFile.getFormats();			
		
		for ( WriterFileFormat format : generatedFormats ) {
			
			if ( format == WriterFileFormat.CHAMELEON_DATA ) {
				
				// Do not provide download of internal data file.
				
			} else {
				
				for ( String filename: chameleonFile.getFilesForFormat( format ) ) {
					
					String downloadLink = createDownloadLink( downloadManager, filename );
					
					addHtml( g, downloadLink, "FILES" );
					
					g = g.newLine();
					
				};
				
			};
			
		};			
		
		List<String> creatableFormats = new ArrayList<String>();
	
		for ( String format : ReportManagerPlus.getDownloadFormats( application ) ) {
			
			// Offered formats are matched to WriterFileFormat by constant name; a name with no
			// matching constant is logged and skipped instead of aborting the view.
			try {
				
				if ( !generatedFormats.contains( WriterFileFormat.valueOf( format ) ) ) {
					
					creatableFormats.add( format );
					
				};
				
			} catch ( IllegalArgumentException ex ) {
				
				application.log( ex );
				
			};
			
		};
		
		// The add-formats heading and buttons are only set up when at least one offered format has
		// no file yet.
		if ( !creatableFormats.isEmpty() ) {
		
			g = new Geometry();
			
			LabelComponent Add_formats = ( LabelComponent ) getFromTab( null, "Add_formats" );
			Add_formats.setCaption( Phrase.add( Loc.local( "System", "OutputFormat" ) ).toString( application ) );
			
			for ( String format : creatableFormats ) {
				
				// Each button's action name embeds the format name, e.g. a format named FOO yields
				// the action TransformTo_FOO.
				addButton( g, format, null, null, "actionEvent:TransformTo_" + format, "FORMATS" );
				
				g = g.next();
				
			};
			
		};
		
		g = new Geometry();
		
		LabelComponent Download_all = ( LabelComponent ) getFromTab( null, "Download_all" );
		Download_all.setCaption( Phrase.download( Phrase.all( Loc.name( 2, "File" ) ) ).toString( application ) );
		
		// The whole-archive link uses the ZIP file's own name, which getDownload serves directly
		// when it ends in .chameleon.zip.
		String downloadLink = createDownloadLink( downloadManager, chameleonFile.getZipFile().getName() );
		addHtml( g, downloadLink, "LOADALL" );
					
	}
	
	
	private String createDownloadLink( DownloadManager downloadManager,
			String filename ) {

		String downloadUrl = downloadManager.createDownloadId( this, filename );
		
		String downloadLink = "<a href=\"" + downloadUrl + "\" STYLE=\"text-decoration:none\"";
		
		// For browser class 1 the link also gets a target attribute, falling back to "none" when
		// the value taken from the file name is empty.
		if ( application.getBrowserClass() == 1 ) {
			
			String target = J.afterLast( filename, "." );
			
			if ( J.isEmpty( target ) ) {
				
				target = "none";
				
			};
			
			downloadLink += " target=\"" + target + "\"";
			
		};
		
		downloadLink +=
				">"
				+ filename
				+ "</a>";
		return downloadLink;
		
	}
	
	
	@Override
	public Download getDownload(
			final String callbackName ) throws IOException {
		
		// Names ending in .chameleon.zip, in any letter case, are served as the archive file
		// itself; any other name is read as an entry inside the archive.
		if ( callbackName.toLowerCase().endsWith( ".chameleon.zip" ) ) {
			
			File file = chameleonFile.getZipFile();
			return new FileDownload( file, file.getName(), null );
			
		} else {
			
			// The archive is left open for the stream, and StreamDownload is handed a callback
			// that closes it and ignores any error doing so.
			chameleonFile.open();
			
			try {
				
				return new StreamDownload(
						callbackName,
						callbackName,
						chameleonFile.getFileSize( callbackName ),
						chameleonFile.getFileData( callbackName ),
						() -> { try { chameleonFile.close(); } catch ( IOException e ) {} } );
				
			} catch ( ChameleonFileIsNotOpenException ex ) {
				
				// We opened it ourselves before.
				throw new RuntimeException( ex );
				
			}
			
		}
		
	}
	
	
	private void loadRav() {

		try {
		
			Set<String> definitions = new HashSet<String>();
			
			RapidView rapidView =
					new RapidView(
							application,
							this, "ChameleonView.rav", definitions );
					
			rapidView.install( this );
			
		} catch ( IOException ex ) {
			
			application.log( ex );
			
		};
		
	}
	
	
	public void transformTo(
			final ActionEvent actionEvent,
			final View view,
			final String format ) throws Exception {
		
		EncodingManager encodingManager = EncodingManager.getInstance();
		
		boolean addToFile = true;
		WriterFileFormat targetFormat = WriterFileFormat.valueOf( format );
		
		// Opened only for the conversion and closed in finally, so a failed conversion does not
		// leave the archive open; update then reads the refreshed index.
		chameleonFile.open();
		
		try {
		
			ChameleonUtils.transform( chameleonFile, targetFormat, addToFile, encodingManager );
			
		} finally {
			
			chameleonFile.close();
			
		};
		
		update();
		
		redisplay( false, true );
		
	}
	

}
