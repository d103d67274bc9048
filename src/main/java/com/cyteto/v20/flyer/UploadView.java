/*
 * Builds an upload form for the folder shown by a folder view and uploads the chosen files into
 * that folder. The constructor resolves the folder and its optional host, prepares an Upload
 * document and fills a per-folder collection of existing subdirectories. Only after that does it
 * lay out the form in update() and register itself as action listener. An Upload action gathers
 * the files the file manager holds for each UploadFile field, pairs each file with its prefix and
 * passes both lists to the folder. It then closes this view and notifies the folder view. A
 * CreateDirectory action adds a typed name to the collection that backs the UploadDirectory
 * choices.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.DefaultDocumentLayout;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadView extends View implements ExtendedActionListener
{

	private View folderView;
	private Folder folder;
	private String collectionName;
	private String uploadFilenamePrefixCollection;
	
	/**
	 * True when the flyer backend supports versioning; the Comment caption is then shown in dark
	 * red and an empty comment blocks the upload.
	 */
	private boolean needComment = false;
	
	
	
	public UploadView( View folderView )
	{
		super( folderView.getApplication(), new UidRef() );

		this.folderView = folderView;

		setRef( new Gui5Ref( "Folder", folderView.getDocument().stringValue( "Id" ) ) );
		
		folder = new Folder( folderView.getDocument() );
		
		// A missing linked document leaves the folder without a host.
		try
		{
			DocumentLink link = folderView.getDocument().documentLinkValue( "Document" );
			if( link != null )
			{
				Document host = application.load( link );
				folder.setHost( host );
			}
		}
		catch( DataNotFoundException e )
		{
			// ignore, simply don't set a host
		}

		setCaption( Loc.name( "Upload" ) );
		setIcon( "upload" );
		
		needComment = folder.getFlyer().getBackend().getSupportsVersioning();

		Document document = getDocument();
		document.setType( "Upload" );
		document.setProperty( "Multipart", new Value( "1" ) );
		
		try
		{
			// Records the current user's id as the Upload value; a duplicate is ignored.
			document.addValue( "Upload", new Value( application.getUser().getId().intValue() ), true );
		}
		catch( DuplicateValueException e )	
		{
			// ignore
		}

		// May be null, in which case update() adds no prefix fields and every file is paired with
		// a null prefix.
		uploadFilenamePrefixCollection = folder.getFlyer().getFlyerConfig().getUploadFilenamePrefixCollection();
		
		// One collection per folder, e.g. folder Id 42 gives "FlyerDirs_42". It must be set before
		// fetchDirs() and update(), which both use it.
		collectionName = "FlyerDirs_" + folder.getDocument().intValue( "Id" );
		fetchDirs();
		
		update();
		
		// Clears what the file manager holds for this document; actionPerformed later reads files
		// back from it per UploadFile field.
		Server.getServer().getFileManager().clear( document );
		
		setActionListener( this );

	}
	

	
	/**
	 * Lays out the form row by row in a grid. Each field value is added only when missing, so
	 * values already entered survive a repeated call.
	 */
	private void update()
	{
		Document document = getDocument();
		
		VisualConfig visualConfig = application.getComponentOfType( VisualConfig.class );
		
		int row = 0; 
		ViewComponent c = createViewComponent( (byte) 1, "Caption_Upload", 1, row, 14, 1 );
		((LabelComponent)c).setCaption( "<em>" 
			+ application.getCaption( "Flyer", "Upload" ) + "</em><BR>"
			+ "<span style=\"font-size:small\">" + folder.getDocument().getDisplayName() + "</span>" );
		((LabelComponent)c).setFontSize( 3 );
		
		c.setBackgroundColor( visualConfig.getThemeDark() );
		row += 2;
		
		
		String field = "CreateDirectory";
		c = createViewComponent( (byte) 1, "Caption_" + field, 1, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Flyer", "Create sub directory" ) );
		row ++;
		
		c = createViewComponent( (byte) 3, field, 1, row, 1, 1 );
		c = createViewComponent( (byte) 2, "Button_" + field, 2, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Intro", "Create" ) );
		((ButtonComponent)c).setOnAction( "actionEvent:" + field );
		c = createViewComponent( (byte) 1, "Empty1", 3, row, 4, 1 );
		row += 2;
		
		
		field = "UploadDirectory";
		c = createViewComponent( (byte) 1, "Caption_" + field, 1, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Flyer", "Upload sub directory" ) );
		row ++;
		
		// The Collection property ties this field's choices to collectionName, which fetchDirs
		// fills and CreateDirectory extends.
		if( !document.hasValue( field ) )
		{
			try
			{
				document.addValue( field, new Value( "" ), false );
			}
			catch( Exception e )
			{
				// ignore
			}
			document.setProperty( field, "Collection", new Value( collectionName ) );
		}
		c = createViewComponent( (byte) 3, field, 1, row, 1, 1 );
		row += 2;

		
		field = "Comment";
		c = createViewComponent( (byte) 1, "Caption_" + field, 1, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Document", "Comment" ) );
		if( needComment )
		{
			((LabelComponent)c).setForegroundColor( DefaultDocumentLayout.darkRed );
		}
		row ++;
		
		if( !document.hasValue( field ) )
		{
			// Defaults to a "No comment" caption, so the needComment check fails only when the
			// user empties the field.
			document.addValue( field, new Value( application.getCaption( "Workflow", "No comment" ) ), false );
		}
		c = createViewComponent( (byte) 3, field, 1, row, 1, 1 );
		((FieldComponent)c).setTextRows( 2 );
		((FieldComponent)c).setTextColumns( 60 );
		
		row ++;
		
		
		addLabel( new Geometry( 1, 1, 0, row ), "&nbsp;" );
		
		row ++;
		
		c = createViewComponent( (byte) 2, "Button_Upload1", 1, row, 1, 1 );
		((LabelComponent)c).setCaption( "Upload" );
		((ButtonComponent)c).setOnAction( "actionEvent:Upload" );
		row ++;
		
		// The number of file rows comes from the system property bsm.flyer.upload.fieldCount; a
		// missing or unparsable value leaves 5.
		int uploadFields = 5;
		try
		{
			uploadFields = Value.toInt( System.getProperty( "bsm.flyer.upload.fieldCount", "5" ) );
		}
		catch( Exception ex )
		{
			// ignore
		}
		
		for( int i = 0; i < uploadFields; ++i )
		{
			c = createViewComponent( (byte) 1, "Caption_File_" + i, 0, row, 1, 1 );
			((LabelComponent)c).setCaption( "<div align=\"right\">" + ( i + 1 ) + " &nbsp;&nbsp; </div>", true );
			((LocalizeableComponent)c).setAutoTranslate( false );
			field = "UploadFile_" + i;
			
			if( !document.hasValue( field ) )
			{
				try
				{
					document.addValue( field, new Value( "" ), false );
				}
				catch( Exception e )
				{
					// ignore
				}
				document.setProperty( field, "ShowLoadButton", new Value( true ) );				
			}
			
			c = createViewComponent( (byte) 3, field, 1, row, 3, 1 );
			// A prefix column is added only when the flyer config names a prefix collection; each
			// prefix field picks from that collection.
			if( uploadFilenamePrefixCollection != null )
			{
				c = createViewComponent( (byte) 0, "Space_" + i, 4, row, 1, 1 );
				field = "UploadFilePrefix_" + i;
				
				if( !document.hasValue( field ) )
				{
					try
					{
						document.addValue( field, new Value( "" ), false );
					}
					catch( Exception e )
					{
						// ignore
					}
					document.setProperty( field, "Collection", new Value( uploadFilenamePrefixCollection ) );
				}
				c = createViewComponent( (byte) 3, field, 5, row, 1, 1 );
			}
			row ++;
		}
		
		row ++;
		c = createViewComponent( (byte) 2, "Button_Upload2", 1, row, 1, 1 );
		((LabelComponent)c).setCaption( "Upload" );
		((ButtonComponent)c).setOnAction( "actionEvent:Upload" );
	}

	
	
	/**
	 * For every file in the folder's file system, adds each ancestor directory of its relative
	 * path, e.g. a/b/c.txt adds "a/b" and then "a". Any exception ends the scan and keeps what was
	 * added so far.
	 */
	private void fetchDirs()
	{
		ValueList dirNames = application.getCollectionManager().getCollection( collectionName );
		dirNames.clear();
		dirNames.setLifetime( Lifetime.Transaction );

		try
		{
			FileSystem fileSystem = folder.getFileSystem( false ); 
			
			if( fileSystem != null )
			{
				for( FileHistory fileHistory : fileSystem )
				{
					File file = fileHistory.getRelativeFile().getRelativeFile();
					
					file = file.getParentFile();
					
					while( file != null )
					{
						dirNames.add( new Value( file.getPath() ) );
						file = file.getParentFile();
					}
				}
			}
		}
		catch( Exception e )
		{
			// ignore
		}
	}
	
	
	
	@Override
	public void actionPerformed( ActionEvent e ) throws Exception
	{
		Document document = getDocument();

		if( e.getActionCommand().equals( "Upload" ) )
		{
			FileManager fileManager = Server.getServer().getFileManager();
			String subdir = document.stringValue( "UploadDirectory" );
			List<File> files = new ArrayList<File>();
			List<String> prefixes = new ArrayList<String>();

			// Scans UploadFile_0 to UploadFile_9.
			for( int i = 0; i < 10; ++i )
			{
				String field = "UploadFile_" + i;
				File[] currentFiles = fileManager.getFileObjects( document, field );
				
				int count = 0;
				
				for( int j = 0; currentFiles != null && j < currentFiles.length; ++j )
				{
					files.add( currentFiles[ j ] );
					count ++;
				}
				
				// Keeps prefixes parallel to files, one entry per file. For example, field 0 with
				// two files and prefix "X" adds ["X","X"]; a field without a prefix value adds
				// nulls.
				if( document.hasValue( "UploadFilePrefix_" + i ) )
				{
					for( int j = 0; j < count; ++j )
					{
						prefixes.add( document.stringValue( "UploadFilePrefix_" + i ) );
					}
				}
				else
				{
					for( int j = 0; j < count; ++j )
					{
						prefixes.add( null );
					}
				}
			}
			
			String comment = document.stringValue( "Comment" );

			// Checked after the files are collected but before anything is uploaded; returning
			// leaves this view open with the error.
			if( needComment && StringUtils.isEmpty( comment ) )
			{
				showError( 
					application.getCaption( "Validity", "Field has to be set:" )
					+ " " 
					+ application.getCaption( "Document", "Comment" ) );

				return;
			}
			
			MemoryLog uploadLog = new MemoryLog( application );
			
			folder.upload( files, prefixes, uploadLog, subdir, application.getUser(), comment );		
			
			// This view closes first, then FilesChanged is run on the folder view.
			application.close( this );
			application.performViewAction( folderView, "actionEvent:FilesChanged" );
			
			// Outside gui5 the whole upload log is shown. In gui5 errors are collected into a
			// separate log, and other messages become bubbles.
			if( !application.gui5() )
			{
				folderView.showLog( uploadLog, false, true );
			}
			else
			{
				// log messages other than errors are shown as bubbles
				// this is a nicer feedback for ajax users
				
				FlyerUtils.updateFilesListInFolder( folderView );
				
				MemoryLog log = new MemoryLog( application );
				
				for( LogMessage message : uploadLog )
				{
					Severity severity = Severity.forLogLevel( message.getLevel() );
					
					if( severity == Severity.Error )
					{
						log.log( message );
					}
					else
					{
						application.bubble( severity, message.getMessage() );
					}
				}
				
				if( !log.isEmpty() )
				{
					folderView.showLog( log );
				}
			}
		}
		else if( e.getActionCommand().equals( "CreateDirectory" ) )
		{
			// Adds a non-null name to the UploadDirectory choices unless it is already there.
			ValueList dirNames = application.getCollectionManager().getCollection( collectionName );
			Value dirName = document.getValue( "CreateDirectory" );
			
			if( !dirName.isNull() )
			{
				if( !dirNames.contains( dirName ) )
				{
					dirNames.add( dirName );
				}
			}
		}
	}	
}
