/*
 * Builds a GUI view that lists a set of files with open and save links, lets the user copy files
 * into configured public directories one by one or all together, shows inline previews of images
 * and HTML pages, and offers extra buttons for report export, a chameleon view and a zip download.
 * The constructor does all the layout work. It installs the "FilesetView.rav" layout, refills the
 * shared "FilesetView.PublicDirectories" collection, and then adds components to the FILES,
 * PREVIEWS and EXTRAS tabs with Geometry cursors that move on with next() and newLine(). Each
 * listed file is registered with the application, and the ids kept in fileIds are used in the
 * download URLs and released in finalize. Commands start with "actionEvent:". actionPerformed
 * handles the "SavePublic_" commands itself and passes every other command to
 * ActionListenerHelper; report, chameleon, allSavePublic and zip are public methods whose names
 * match the other commands.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SearchConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.format.writer.chameleon.ChameleonView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportManagerPlus;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.image.ImageUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  View set of documents
 */
public class FilesetView extends View implements com.cyteto.v20.application.Constants, ExtendedActionListener {
    
    /**
     * Registration ids from application.registerFile, indexed like files. In preview-only mode the
     * file table is skipped, so only image previews fill their entries.
     */
    private long [] fileIds;
    
    private ActionListenerHelper actionListenerHelper;
    
    /**
     * The order of this fileset fixes the index i used in the "PublicDirectory_i" value names and
     * the "SavePublic_i" commands, so both refer to files.get(i).
     */
    private Fileset files;
    
    /**
     * Temporary directory of the last zip download. cleanupZip deletes it before a new zip is
     * built and when the view is finalized.
     */
    private File baseDirZip;
    
    private final FilesetViewConfiguration config;
    
    /**
     * Passes the title with previews and dependent-file previews on, HTML-only preview mode off,
     * print on and no comment.
     */
    public FilesetView( Application application,
                        String title,
                        Fileset fileset,
                        String target ) {
        this( application, fileset, new FilesetViewConfiguration (
                title, 
                null, 
                true, 
                true, 
                false, 
                true, 
                null ) );
    }
    
    /**
     * Non-null only when the application is a WebBasedApplication. While it is set, every
     * generated file URL goes through its rewrite, and chameleon passes it to ChameleonView.
     */
    private WebBasedApplication webBasedApplication = null;
    
    /**
     * Like the title-only constructor, but the caller sets the link target, the HTML-only preview
     * mode and whether dependent files appear in previews.
     */
    public FilesetView( Application application,
                        String title,
                        Fileset files,
                        String target,
                        boolean previewOnlyIfHtml,
                        boolean showDependentFilesInPreview ) {
        
        this ( 
            application, 
            files,
            new FilesetViewConfiguration ( 
                title, 
                target, 
                true, 
                showDependentFilesInPreview, 
                previewOnlyIfHtml, 
                true, 
                null ) );
        
    }
    
    /**
     * With the default configuration previews, print and zip are on, and the missing title makes
     * the caption fall back to the localized "Document"/"Fileset" text.
     */
    public FilesetView( Application application, Fileset files ) {
        this( application, files, new FilesetViewConfiguration() );
    }
    
    /**
     * The fileset must not be null, because it is iterated several times while the three tabs are
     * built.
     */
    public FilesetView( Application application, Fileset files, FilesetViewConfiguration config ) {
        super( application );
        this.files = files;
        this.config = config;
        if ( application instanceof WebBasedApplication )
            webBasedApplication = (WebBasedApplication)application;
        setRef( new UidRef( "FilesetView" ) );
        
        // previewOnly is true only when HTML-only mode is configured and every file ends in .jpg,
        // .gif, .png, .html, .htm or .svg. The first other extension clears it, for example
        // "data.csv". An empty fileset leaves it true.
        boolean previewOnly = false;
        if ( config.getPreviewOnlyIfHtml() ) {
            previewOnly = true;
            for ( File file : files ) {
                String f = file.getName().toLowerCase();
                if
                ( !  ( f.endsWith( ".jpg" ) || f.endsWith( ".gif" ) || f.endsWith( ".png" ) || f.endsWith( ".html" ) 
                || f.endsWith(  ".svg" ) || f.endsWith( ".htm" ) ) ) {
                    previewOnly = false;
                    break;
                }
            }
        }
        
        actionListenerHelper = new ActionListenerHelper( this );
        setActionListener( this );
        
        // The collection is looked up by name, so every view shares it. It is cleared and refilled
        // with the current public directory names, so the directory choice fields bound to it
        // through the "Collection" property offer the current list.
        ValueList pubdirs = application.getCollectionManager().get( "FilesetView.PublicDirectories" );
        pubdirs.clear();
        for ( String name: application.getPublicDirectories().getNames() ) {
            pubdirs.add( new Value( name ) );
        }
        
        // Installs the layout before the components below are looked up by name with getFromTab.
        loadRav();
        
        // kilo keeps up to two decimals and bytes none. For example, 1536 bytes shows as "1.5 kB
        // (1,536)".
        DecimalFormat kilo = new DecimalFormat( "#,##0.##" );
        DecimalFormat bytes = new DecimalFormat( "#,##0" );
        
        setComponentSpacing( 2 );
        
        setName( "Fileset" );
        setCaption ( config.getTitle() != null ? 
            config.getTitle() : 
                application.getCaption( "Document","Fileset" ) );
        
        fileIds = new long[files.size()];
        // Cursor for the FILES tab. Each table cell advances it with next(), and each row ends
        // with newLine().
        Geometry g = new Geometry( 1,1,0,1 );
        int num = 0;
        
        Document document = getDocument();
        // Print visibility is decided from previewOnly before the HTML size check below can clear
        // it.
        getFromTab( null, "PRINT" ).setVisible( config.getShowPrint() && previewOnly && application.gui5() );
        getFromTab( null, "lSpacer" ).setVisible( config.getShowPrint() );
        
        // Any HTML file above the size cap cannot be previewed, so it forces the full file table.
        for ( int i = 0; i < files.size(); i++ ) {
            File file = files.get( i );
            
            String f = file.getName().toLowerCase();
            
            if ( ( f.endsWith( ".html" ) || f.endsWith( ".htm" ) ) && !htmlPreviewSizeOk( file ) ) {
                previewOnly = false;
                break;
            }
        }
        
        if ( previewOnly ) {
            getFromTab( null, "FILES" ).setVisible( false );
        } else {
            
            // With no public directories configured, the lPub label is blanked.
            if ( pubdirs.size() == 0 ) {
                LabelComponent lPub = (LabelComponent)getFromTab( null, "lPub" );
                lPub.setCaption( "" );
                
            }
            
            // The "all files" row appears only for two or more files when a public directory
            // exists. Its three empty cells line up with the number, open and save columns of the
            // file rows.
            if ( files.size() > 1 && pubdirs.size() > 0 ) {
                
                addLabel( g, "", "FILES" );
                g = g.next();
                addLabel( g, "", "FILES" );
                g = g.next();
                addLabel( g, "", "FILES" );
                g = g.next();
                
                if ( pubdirs.size() > 0 ) {
                    String publicDirectoryVarname = "PublicDirectory_All";
                    try {
                        // The byte 0 is the initial value. The "Collection" property ties the
                        // field to the shared directory list, and a name already present in the
                        // document is only logged.
                        document.addValue( publicDirectoryVarname, new Value( (byte)0 ), false );
                        document.setProperty( publicDirectoryVarname, "Collection", new Value( "FilesetView.PublicDirectories" ) );
                    } catch ( DuplicateValueException ex ) {
                        application.log( ex );
                    }
                    
                    addField( g, publicDirectoryVarname, "FILES" );
                    g = g.next();
                    
                    addButton( g, null, "save_database_b1_lightgray_22.gif", "Save to public directory", "actionEvent:AllSavePublic", "FILES" );
                    g = g.next();
                } else {
                    g = g.next().next();
                }
                
                // Text placed inside the <nobr> markup is escaped before it is added to the label.
                addLabel( g, "<nobr>"
                        + HtmlUtils.escapeXss( application.getCaption( "System","All files" ) )
                        + "</nobr>", "FILES", true );
                g = g.next();
                
                // The total is the sum of File.length, which is 0 for a file that does not exist.
                long filesize = 0;
                
                for ( File file : files ) {
                    filesize += file.length();
                }
                
                // Below 1024 bytes the text is just "N Byte". Below 1,048,576 bytes it shows kB,
                // and above that MB, each followed by the exact byte count. For example, 3,500,000
                // gives "3.34 MB  (3,500,000)".
                String fss = "  (" + bytes.format( filesize ) + ")";
                if ( filesize < 1024 )
                    fss = filesize + " Byte";
                else if ( filesize < 1048576 )
                    fss = kilo.format( filesize / 1024.0 ) + " kB" + fss;
                else
                    fss = kilo.format( filesize / 1048576.0 ) + " MB" + fss;
                
                addLabel( g, "<nobr>" + HtmlUtils.escapeXss( fss ) + "</nobr>","FILES" );
                g = g.next();
                
                addLabel( g, "", "FILES" );
                g = g.next();
                
                g = g.newLine();
            }
            
            // Each row holds the 1-based number, the open link, the save link, a directory choice
            // with its save button (or two skipped cells), then the name, size and modification
            // time.
            for( int i = 0; i < files.size(); i++ ) {
                File file = files.get( i );
                // The id returned here is embedded in both URLs as "$APPREG_<id>_<encoded name>".
                fileIds[i] = application.registerFile( file );
                String fn = file.getName();
                String f = fn.toLowerCase();
                
                // num counts the files the preview loop below will show: HTML files within the
                // size cap and images that pass the dependent-file rule. It decides whether the
                // PREVIEWS section is built outside preview-only mode.
                if ( f.endsWith( ".html" ) || f.endsWith( ".htm" ) ) {
                    if ( htmlPreviewSizeOk( file ) )
                        num++;
                }
                
                if ( f.endsWith( ".jpg" ) || f.endsWith( ".gif" ) || f.endsWith( ".png" ) ) {
                    if ( config.getShowDependentFilesInPreview() || ! files.isDependentFile( file ) ||
                            config.getShowDependentFilesInPreview() ) {
                        num++;
                    }
                }
                
                String encodedFn = HtmlUtils.encodeNonLettersAndDigits( fn );
                // The two URLs differ only in the query parameter, f or d. The first backs the
                // open icon and the second the save icon.
                String url = application.getApplicationURL()
                        + "File?f=$APPREG_" + fileIds[i] + "_" + encodedFn;
                if ( webBasedApplication != null )
                    url = webBasedApplication.rewrite( url );
                
                String url2 = application.getApplicationURL()
                        + "File?d=$APPREG_" + fileIds[i] + "_" + encodedFn;
                if ( webBasedApplication != null )
                    url2 = webBasedApplication.rewrite( url2 );
                
                addLabel( g, "" + ( i + 1 ),"FILES" );
                g = g.next();
                
                // When no target is configured, the open link uses the window name "download".
                String link
                        = "<a href=\"" + url + "\" STYLE=\"text-decoration:none\"target=\""
                        + ( config.getTarget() != null ? config.getTarget() : "download" ) + "\" ><img src=\"images/new_b1_lightgray_22.gif\" border=\"0\" ></a>";
                
                addHtml( g, link, "FILES" );
                
                g = g.next();
                
                String link2
                        = "<a href=\"" + url2 + "\" STYLE=\"text-decoration:none\"";
                
                // The save link gets a target attribute only for browser class 1.
                if ( application.getBrowserClass() == 1 )
                    link2 += " target=\"" + config.getTarget() + "\"";
                
                link2 += "><img src=\"images/save_b1_lightgray_22.gif\" border=\"0\" ></a>";
                
                addHtml( g, link2, "FILES" );
                g = g.next();
                
                if ( pubdirs.size() > 0 ) {
                    // The value name uses the same index i that actionPerformed parses back from
                    // "SavePublic_i" to find both the chosen directory and the file.
                    String publicDirectoryVarname = "PublicDirectory_" + i;
                    try {
                        document.addValue( publicDirectoryVarname, new Value( (byte)0 ), false );
                        document.setProperty( publicDirectoryVarname, "Collection", new Value( "FilesetView.PublicDirectories" ) );
                    } catch ( DuplicateValueException ex ) {
                        application.log( ex );
                    }
                    
                    addField( g, publicDirectoryVarname, "FILES" );
                    g = g.next();
                    
                    addButton( g, null, "save_database_b1_lightgray_22.gif", "Save to public directory", "actionEvent:SavePublic_" + i, "FILES" );
                    g = g.next();
                } else {
                    g = g.next().next();
                }
                
                filesLabel: {
                    addLabel( g, "<nobr>"
                            + HtmlUtils.escapeXss( fn )
                            + "</nobr>",
                            "FILES", true );
                    
                    g = g.next();
                    
                    long filesize = file.length();
                    String fss = "  (" + bytes.format( filesize ) + ")";
                    if ( filesize < 1024 )
                        fss = filesize + " Byte";
                    else if ( filesize < 1048576 )
                        fss = kilo.format( filesize / 1024.0 ) + " kB" + fss;
                    else
                        fss = kilo.format( filesize / 1048576.0 ) + " MB" + fss;
                    
                    addLabel( g, "<nobr>" + HtmlUtils.escapeXss( fss ) + "</nobr>","FILES", true );
                    g = g.next();
                    
                    // File.lastModified returns 0 for a missing file, so that time is then shown.
                    DateTime modDate = new DateTime( file.lastModified() );
                    addLabel( g, "<nobr>"
                            + HtmlUtils.escapeXss( modDate.getDateTimeString() )
                            + "</nobr>", "FILES", true );
                }
                
                g = g.newLine();
            }
        }
        
        // Separate cursor for the PREVIEWS tab.
        g = new Geometry( 1,1,0,0 );
        
        // Preview-only mode always adds the heading. The loop adds entries only when showPreviews
        // is set, so with previews off only the heading appears.
        if ( previewOnly || ( config.getShowPreviews() && num > 0 ) ) {
            
            addLabel( g, "Previews", "PREVIEWS" ).setAutoTranslate( true );
            
            for( int i = 0; config.getShowPreviews() && i < files.size(); i++ ) {
                File file = files.get( i );
                String fn = file.getName();
                String f = fn.toLowerCase();
                
                // The filter repeats the counting rules above. Images are skipped when they are
                // dependent and dependent files are hidden, and every other file is skipped unless
                // it is HTML within the size cap.
                if( f.endsWith( ".jpg" ) || f.endsWith( ".gif" ) || f.endsWith( ".png" ) ) {
                    if ( config.getShowDependentFilesInPreview() || ! files.isDependentFile( file ) ||
                            config.getShowDependentFilesInPreview() ) {
                        ;
                    } else continue;
                } else {
                    if ( ( f.endsWith( ".html" ) || f.endsWith( ".htm" ) ) && htmlPreviewSizeOk( file ) ) {
                        ;
                    } else continue;
                }
                
                if ( f.endsWith( ".html" ) || f.endsWith( ".htm" ) ) {
                    
                    // In preview-only mode the file name caption is left out, so only the content
                    // shows.
                    if ( !previewOnly ) {
                        addLabel( g, fn + ":","PREVIEWS" );
                        g = g.newLine();
                    }
                    
                    WebPage wp;
                    
                    // In gui5 the page is built from the file alone; otherwise it also receives
                    // the whole fileset.
                    if ( application.gui5() )
                        wp = new WebPage( file );
                    else
                        wp = new WebPage( file, files );
                    
                    addWebPage( g, wp, "PREVIEWS" );
                    
                    g = g.newLine();
                    
                } else if( f.endsWith( ".jpg" ) || f.endsWith( ".gif" ) || f.endsWith( ".png" ) ) {
                    
                    // Images are registered again here, so they get an id even in preview-only
                    // mode, where the file table loop does not run. This overwrites any id that
                    // loop stored.
                    fileIds[i] = application.registerFile( file );
                    
                    String encodedFn = HtmlUtils.encodeNonLettersAndDigits( fn );
                    
                    String url = application.getApplicationURL()
                            + "File?f=$APPREG_" + fileIds[i] + "_" + encodedFn;
                    
                    if ( webBasedApplication != null ) {
                        url = webBasedApplication.rewrite( url );
                    }
                    
                    if ( !previewOnly ) {
                        addLabel( g, fn + ":","PREVIEWS" );
                        g = g.newLine();
                    }
                    
                    Dimension dim
                            = null;
                    
                    try {
                        dim = ImageUtils.getImageDimension( file );
                    } catch ( IOException ex ) {
                        // without dimensions the image is shown in its natural size
                    }
                    
                    String link = "<img src=\"" + url + "\" border=\"0\"";
                    
                    // Width and height attributes are written only when positive, so the browser
                    // sizes any missing dimension itself.
                    if ( dim != null ) {
                        if ( dim.width > 0 )
                            link += " width=\"" + dim.width + "\"";
                        
                        if ( dim.height > 0 )
                            link += " height=\"" + dim.height + "\"";
                    }
                    
                    link += ">";
                    
                    addHtml( g, link,"PREVIEWS" );
                    g = g.newLine();
                }
            }
        }
        
        Geometry gt = new Geometry();
        
        // Extra buttons exist only when the fileset carries a report, a chart or a query to export
        // again.
        if ( files.getReport() != null || files.getChart() != null || files.getQuery() != null ) {
            TableComponent tx = (TableComponent)getFromTab( null, "EXTRAS" );
            List<String> downloadFormats = ReportManagerPlus.getDownloadFormats ( application );
            // An empty or missing format list adds no buttons.
            if ( ! J.notEmpty ( downloadFormats ) )
                ; 
            else {
                
                // Without a chameleon zip file, each format gets its own button "Report_<ext>",
                // whose extension reaches report as the format. With one, a single text button
                // opens the chameleon view.
                if ( config.getChameleonZipFile() == null ) {
                    for ( String ext: downloadFormats ) {
                        addButton( gt, ext, null, null, "actionEvent:Report_" + ext, tx );
                        gt = gt.next(); 
                    }
                } else {
                    String otherFormats = Loc.system( "Other formats" ).toString( application );
                    
                    addButton( gt, otherFormats, null, null, "actionEvent:Chameleon", tx ).setShowButtonAsText( true );
                    gt = gt.next(); 
                }
                
            }
        }
        
        // The zip button needs more than one file, no preview-only mode, the config switch, and
        // the system property bsm.gui.fileset.showZip not set to false (it defaults to "true").
        if ( files.size() > 1 && ! previewOnly 
                && config.getShowZipFile() 
                && Value.toBoolean( System.getProperty( "bsm.gui.fileset.showZip", "true" ) ) ) {
            TableComponent tx = (TableComponent)getFromTab( null, "EXTRAS" );
            addButton( 
                gt, 
                Phrase.download( Phrase.all( Loc.name( 2, "File" ) ) ).toString( application ), 
                "famfamfam/compress.png", 
                null, 
                "actionEvent:Zip", tx );
        }
        
    }
    
    /**
     * Produces the fileset's content again in the requested format. A report is duplicated for
     * that format and generated into the first downloadable charts directory. Otherwise a query is
     * loaded, given the Format value and run as a list without tools. Otherwise a chart is
     * executed in that format, and its report is regenerated if it came out in another format.
     * File results open in a new FilesetView with target "new".
     */
    public void report( ActionEvent ae, View vs, String format ) throws Exception {
        OutputFormat of = OutputFormat.forName( format );
        
        String [] oodirs = application.getDownloadableDirectories( "./charts","$charts",true );
        String outdir = oodirs[0];
        
        Report r = files.getReport();
        
        View result = null;
        
        if ( r == null ) {
            DocumentLink query = files.getQuery();
            DocumentLink chart = files.getChart();
            
            if ( query != null ) {
                
                SearchConfig sc = new SearchConfig();
                sc.onSingleResult = QueryManager.OnSingleResult.List;
                sc.showTools = false;
                
                Document d = application.load( query );
                d.setValue( "Format", format );
                
                result = QueryManager.createSearchResult( d, sc );
                
            } else if ( chart != null ) {
                
                ChartResult cr = ChartUtils.execute( application.load( chart ), application, format );
                Fileset fsresult = cr.getFiles();
                
                r = fsresult.getReport();
                
                if ( r != null && r.getOutputFormat() != of ) {
                    r = r.duplicate( application, of );
                    fsresult = r.generate( outdir );
                }
                
                result = new FilesetView( 
                    application,
                    null,
                    fsresult,
                    "new" );
                
            }
            
        } else {
            r = r.duplicate( application, of );
            Fileset fsresult = r.generate( outdir );
            
            result = new FilesetView ( 
                application,
                null,
                fsresult,
                "new" );
            
        }
        
        application.show( result );
    }
    
    /**
     * The cap in bytes comes from bsm.gui.preview.html.maxSize, default 10,000,000, and any value
     * of 0 or less removes the limit. For example, with the default a 12,000,000-byte file gives
     * false.
     */
    private static boolean htmlPreviewSizeOk ( File htmlFile ) {
        long cap = Value.toLong( System.getProperty( "bsm.gui.preview.html.maxSize","10000000" ) );
        return cap <= 0 || (
            htmlFile.length() <= cap
        );
    }
    
    /**
     * Two views are equal only when they are the same instance.
     */
    public boolean equals( Object o ) {
        return o instanceof FilesetView && this == o;
    }
    
    /**
     * Removes the zip temp directory and unregisters every stored file id.
     */
    protected void finalize() throws Throwable {
        cleanupZip();
        for ( int i = 0; application != null && fileIds != null && i < fileIds.length; i++ ) {
            application.unregisterFile( fileIds[i] );
        }
        super.finalize();
    }
    
    /**
     * When a data creation comment is configured, "COMMENT" is passed to RapidView and lblComment
     * shows the localized text. If the layout cannot be read, the IOException is only logged.
     */
    private void loadRav() {
        try {
            Set<String> comments = new HashSet<String>();
            if ( config.getDataCreationTimeComment() != null ) {
                comments.add( "COMMENT" );
            }
            RapidView rv = new RapidView( application, this, "FilesetView.rav", comments );
            rv.install( this );
            
            if ( config.getDataCreationTimeComment() != null )
                ((LabelComponent)getFromTab( null,"lblComment" )).setCaption( config.getDataCreationTimeComment().toString( application ) );
            
            redisplay();
        } catch ( IOException ex ) {
            application.log( ex );
        }
        
    }
    
    /**
     * A "SavePublic_<n>" command copies files.get(n) into the directory chosen in
     * "PublicDirectory_<n>", or warns when none is chosen. A suffix that is not numeric throws
     * NumberFormatException. Every other command goes to the helper.
     */
    public void actionPerformed( ActionEvent ae ) throws Exception {
        Document doc = getDocument();
        
        if ( ae.getActionCommand().startsWith( "SavePublic_" ) ) {
            
            int num = Integer.parseInt( StringUtils.after( ae.getActionCommand(), "SavePublic_" ) );
            String dir
                    = doc.stringValue( "PublicDirectory_" + num );
            
            if ( dir == null ) {
                showWarning( application.getCaption( "System","Please select a public directory" ) );
            } else {
                MemoryLog log = new MemoryLog( application );
                
                File path = application.getPublicDirectories().getPath( doc.stringValue( "PublicDirectory_" + num ) );
                copyToPublic( files.get( num ), path, log );
                showLog( log, false );
            }
        } else {
            actionListenerHelper.handle( ae );
        }
    }
    
    /**
     * Opens a ChameleonView on the configured zip file. The field passed in is null when the
     * application is not web based.
     */
    public void chameleon( ActionEvent ae, View vs ) throws IOException {
        application.show ( new ChameleonView ( 
            webBasedApplication,
            config.getChameleonZipFile() ) );
    }    
    
    /**
     * Copies every file into the directory chosen in the "all files" row. Each copy logs its own
     * success or error into one MemoryLog, so one failure does not stop the rest, and the log is
     * shown at the end.
     */
    public void allSavePublic( ActionEvent ae, View vs ) {
        Document doc = getDocument();
        
        String dir
                = doc.stringValue( "PublicDirectory_All" );
        
        if ( dir == null ) {
            showWarning( application.getCaption( "System","Please select a public directory" ) );
        } else {
            
            File path = application.getPublicDirectories().getPath( dir );
            MemoryLog log = new MemoryLog( application );
            
            for ( int i = 0; i < files.size(); i++ ) {
                copyToPublic( files.get( i ), path, log );
            }
            
            showLog( log, false );
        }
        
    }
    
    /**
     * Creates the target directory if needed. A failed copy is logged as an error naming the file.
     * If the directory cannot be created, an error bubble is shown and nothing goes into the log.
     */
    private void copyToPublic( File file, File path, com.cyteto.v20.log.Log log ) {
        try {
            if ( path.isDirectory() || path.mkdirs() ) {
                FileUtils.copy( file, path );
                log.log( com.cyteto.v20.log.Log.INFO, new LocalizedString( "System","Copied file $0", file.getName() ) );
            } else {
                application.bubble( Phrase.errorWhile( Phrase.create( "" + path ) ) );
            }
        } catch ( IOException ex ) {
            log.log( new LogMessage(
                com.cyteto.v20.log.Log.ERROR,
                new LocalizedString( "System","Error copying file $0", file.getName() ),
                new BsmException( ex ) ) );
        }
    }
    
    /**
     * Shows a download view for one file.
     */
    public static void showDownload( Application application, File file ) {
        showDownload( application, Collections.singleton( file ) );
    }
    
    private static void showDownload ( Application application, Collection<File> files ) {
        application.show ( createDownload( application, files ) );
    }
    
    public static View createDownload( Application application, File file ) {
        return createDownload( application, Collections.singleton( file ) );
    }
    
    /**
     * Wraps the files in a new Fileset with the default configuration, the localized "Download"
     * title and target "download". The array overload below does the same.
     */
    public static View createDownload( Application application, Collection<File> files ) {
        Fileset fileset = new Fileset( false );
        for ( File file: files ) fileset.add( file );
        FilesetViewConfiguration filesetViewConfiguration = new FilesetViewConfiguration();
        filesetViewConfiguration.setTitle( application.getCaption( "System","Download" ) );
        filesetViewConfiguration.setTarget( "download" );
        return new FilesetView ( application, fileset, filesetViewConfiguration );
    }    
    
    public static View createDownload( Application application, File [] files ) {
        Fileset fileset = new Fileset( false );
        for ( File file: files ) fileset.add( file );
        FilesetViewConfiguration filesetViewConfiguration = new FilesetViewConfiguration();
        filesetViewConfiguration.setTitle( application.getCaption( "System","Download" ) );
        filesetViewConfiguration.setTarget( "download" );
        return new FilesetView ( application, fileset, filesetViewConfiguration );
    }
    
    /**
     * Copies every file into a subdirectory named by the localized "Fileset" caption, zips it into
     * "<name>.zip" next to it and starts the download. File.deleteOnExit deletes in reverse order
     * of registration, so the directories registered first are removed after the files inside
     * them.
     */
    public void zip( ActionEvent ae, View vs ) throws Exception {
        
        cleanupZip();
        baseDirZip
                = FileUtils.createTempDir( "zip-","-tmp" );
        baseDirZip.deleteOnExit();
        
        File dir = new File( baseDirZip,application.getCaption( "Document","Fileset" ) );
        // mkdirs fails only when the subdirectory cannot be created in the fresh temp directory.
        // Then an error bubble is shown and no zip is built.
        if ( dir.mkdirs() ) {
            dir.deleteOnExit();
            
            for ( int i = 0; i < files.size(); i++ ) {
                File file = files.get( i );
                File copy = new File( dir, file.getName() );
                copy.deleteOnExit();
                FileUtils.copy( file, copy );
            }
            
            File zipfile
                    = new File( baseDirZip,dir.getName() + ".zip" );
            
            ZipUtils.zip( dir, zipfile );
            BSM.download( application,zipfile );
            
        } else {
            application.bubble( Phrase.errorWhile( Phrase.create( "" + dir ) ) );
        }
    }
    
    /**
     * Errors from deleting the directory are logged and not rethrown, so zip and finalize carry
     * on.
     */
    private void cleanupZip() {
        if ( baseDirZip != null && baseDirZip.exists() ) {
            try {
                FileUtils.rmdir( baseDirZip );
            } catch ( Exception ex ) {
                application.log( ex,"Will continue normally." );
            }
        }
    }
}
