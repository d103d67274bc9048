/*
 * Writes static HTML preview pages for a document into a per-page directory under the web
 * application's preview folder and returns the page URL. createPage reuses the page id found in
 * the URL already stored in the document's URL field, or picks a random one. It then writes
 * index.html, copies attached files into a files subfolder and records a creation timestamp in a
 * meta file. cleanup later reads those meta files and deletes page directories older than its
 * limit, so both methods depend on the same date format and directory layout.
 */
package com.cyteto.v20.preview;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Creates static preview web pages for documents.
 *
 */
public class Preview {


    private static final String TOMCAT_ROOT_DIRECTORY =
            "thirdparty/tomcat/webapps/projectile";


    public static final String GLOBAL_PREVIEW_DIRECTORY = "data/preview";


    /**
     * Pages are written on disk under this path, but their URL is built from the application root
     * plus the literal data/preview, which matches GLOBAL_PREVIEW_DIRECTORY.
     */
    public static final String PREVIEW_DIRECTORY =
            TOMCAT_ROOT_DIRECTORY + "/" + GLOBAL_PREVIEW_DIRECTORY;


    /**
     * Relative to index.html, which sits three levels below the web root (data/preview/<id>), so
     * the icon resolves to that root's images folder.
     */
    private static final String FAVICON = "../../../images/favicon.ico";




    /**
     * Creates a web page and updates document field.
     * @param document document
     * @param urlField field that stores the URL
     * @param title title of the page. If null, the document name will be used.
     * @param fields all fields to show.
     * @param embeddedLinks links shown in iframes.
     * @param links all links.
     * @param files all files.
     * @return the URL to the page.
     */
    public static String createPage( Document document, String urlField, String title,
            List<String> fields, List<String> embeddedLinks, Map<String,String> links,
            Map<String,File> files ) {

        String oldURL = null;

        String id = null;
        if ( urlField != null && document.hasValue( urlField ) ) {
            oldURL = document.stringValue( urlField );
            if ( oldURL != null ) {
                // The id is the second-to-last path segment. For example,
                // .../data/preview/abc123/index.html?v=17 yields abc123, so regenerating the page
                // overwrites the same directory.
                String[] parts = oldURL.split( "/" );
                if ( parts.length > 1 ) {
                    id = parts[ parts.length - 2 ];
                }
            }
        }

        if ( id == null ) {
            // 30 characters drawn from 62 letters and digits, used when no id could be taken from
            // an old URL.
            id = RandomStringUtils.random( 30, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" );
        }

        File dir = new File( Fullname.fullname( PREVIEW_DIRECTORY + "/" + id + "/" ) );
        // Creates the page directory and any missing parents; an existing directory is reused.
        dir.mkdirs();

        StringBuilder page = new StringBuilder();
        page.append( "<html>" );
        addHead( page );
        page.append( "<body>" );

        if ( title == null ) {
            title = document.getDisplayName();
        }
        // Every document-derived string passes through escape, so markup in titles, captions and
        // values shows as text.
        page.append( "<h2>" ).append( escape( title ) ).append( "</h2>" );

        if ( fields != null && fields.size() > 0 ) {
            page.append( "<table>" );
            for ( String field : fields ) {
                page.append( "<tr>" );
                page.append( "<td>" ).append( escape( document.getCaption( field ) ) ).append( "</td>" );
                page.append( "<td>" ).append( escape( document.getLocalizedValue( field ) ) ).append( "</td>" );
                page.append( "</tr>" );
            }
            page.append( "</table>" );
        }

        if ( embeddedLinks != null && embeddedLinks.size() > 0 ) {
            page.append( "<p>" );
            for ( String link : embeddedLinks ) {
                page.append( "<span style=\"padding: 10px;\">" );
                // An entry that already begins with an iframe tag is inserted as raw HTML; any
                // other entry becomes the escaped src of a new iframe.
                if ( link.startsWith( "<iframe " ) ) {
                    page.append( link );
                } else {
                    page.append( "<iframe src=\"" + escape( link ) + "\"></iframe>" );
                }
                page.append( "</span>" );
            }
            page.append( "</p>" );
        }

        if ( links != null && links.size() > 0 ) {
            page.append( "<fieldset>" );
            page.append( "<legend>" ).append( "Links" ).append( "</legend>" );
            // Keys are URLs and values are link texts; a null text falls back to showing the URL.
            // Links appear in the map's iteration order.
            for ( String link : links.keySet() ) {
                page.append( "<p>" );
                addLink( page, link, links.get( link ) );
                page.append( "</p>" );
            }
            page.append( "</fieldset>" );
        }

        if ( files != null && files.size() > 0 ) {
            page.append( "<fieldset>" );
            page.append( "<legend>" ).append( "Dateien" ).append( "</legend>" );
            // Here the key is the display name and the value is the source file. Each file is
            // copied into files/ under its own name, so two files with the same name end up as one
            // copy. A file whose copy fails gets no link.
            for ( String name : files.keySet() ) {
                try {
                    File file = files.get( name );
                    FileInputStream fis = new FileInputStream( file );
                    File fileDir = new File( dir, "files" );
                    fileDir.mkdir();
                    FileOutputStream fos = new FileOutputStream( new File( fileDir, file.getName() ) );
                    FileUtils.pipe( fis, fos );
                    fis.close();
                    fos.close();
                    // The link is relative to index.html, which sits next to the files folder.
                    String url = "files/" + file.getName();
                    page.append( "<p>" );
                    addLink( page, url, name );
                    page.append( "</p>" );
                } catch ( IOException ignore ) { }
            }
            page.append( "</fieldset>" );
        }

        page.append( "</body>" );
        page.append( "</html>" );

        File file = new File( dir, "index.html" );
        try {
            FileWriter fw = new FileWriter( file );
            fw.write( page.toString() );
            fw.flush();
            fw.close();
        } catch ( IOException ignore ) { }

        // meta holds a single created=... line in GUI5's date format; cleanup parses it with
        // parseDate using the same two flags, so both calls must stay in step.
        file = new File( dir, "meta" );
        String content = "created=" + GUI5.formatDate( new Date(), true, true );
        try {
            FileUtils.setText( file, content );
        } catch ( IOException ignore ) { }

        String url = Server.getServer().getApplicationURL();
        if ( url.endsWith( "/start" ) ) {
            url = url.substring( 0, url.length() - 5 );
        }

        url = url + "data/preview/" + id + "/index.html";
        // The URL is stored in the document only when the field already has a value. The v
        // parameter changes on every run, so browsers load the regenerated page instead of a
        // cached copy.
        if ( urlField != null && document.hasValue( urlField ) ) {
            url = url + "?v=" + System.currentTimeMillis();
            document.setValue( urlField, url );
        }

        return url;

    }



    private static void addHead( StringBuilder page ) {
        page.append( "<head>" );
        page.append( "<title>Projectile</title>" );
        page.append( "<meta http-equiv=\"pragma\" content=\"no-cache\">" );
        page.append( "<meta http-equiv=\"expires\" content=\"0\">" );
        page.append( "<link rel=\"shortcut icon\" type=\"image/x-icon\" href=\"" + FAVICON + "\">" );
        page.append( "</head>" );
    }



    private static void addLink( StringBuilder page, String link, String text ) {
        page.append( "<a target=\"_blank\" href=\"" ).append( escape( link ) ).append( "\">" );
        if ( text != null ) {
            page.append( escape( text ) );
        } else {
            page.append( escape( link ) );
        }
        page.append( "</a>" );
    }



    private static String escape( Object value ) {
        // String.valueOf turns null into the text "null", so a missing caption or value prints
        // that word instead of failing.
        return StringEscapeUtils.escapeHtml4( String.valueOf( value ) );
    }



    /**
     * Deletes preview directories whose meta creation date is earlier than limit. Directories
     * without a meta file, or whose file can't be read or parsed, are kept, and deletion errors
     * are ignored.
     */
    public static void cleanup() {

        DateTime limit = new DateTime();
        limit.add( 5, -180 );
        File dir = new File( Fullname.fullname( PREVIEW_DIRECTORY ) );
        if ( dir.exists() ) {
            for ( File subDir : dir.listFiles() ) {
                if ( subDir.exists() && subDir.isDirectory() ) {
                    File meta = new File( subDir, "meta" );
                    if ( meta.exists() ) {
                        try {
                            Properties properties = new Properties();
                            properties.load( new FileReader( meta ) );
                            String created = properties.getProperty( "created" );
                            try {
                                Date date = GUI5.parseDate( created, true, true );
                                if ( date.compareTo( limit.getTime() ) < 0 ) {
                                    try {
                                        FileUtils.rm( subDir );
                                    } catch ( Exception ignore ) { }
                                }
                            } catch ( ParseException ignore ) { }
                        } catch ( IOException ignore ) { }
                    }
                }
            }
        }

    }


}
