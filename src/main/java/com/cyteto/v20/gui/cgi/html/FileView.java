package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.VelocityContext;

/**
 * Displays (optionally, rewrites) a page of the application.
 */
public class FileView extends PaneImpl {


    /**
     * Constructor.
     *
     * @param filename the filename of the file to display and rewrite
     */
    public FileView( String filename ) {
        this.filename = filename;
    }


    /**
     * With a rewriter, the whole file is read into memory and its links are rewritten. Without
     * one, it is copied line by line.
     */
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
            throws GuiRuntimeException {
        try {
            if ( rewriter != null ) {
                FileInputStream in = new FileInputStream( filename );
                // No charset is given, so the reader uses the platform default encoding, as
                // FileReader below also does.
                String text = IOUtils.toString( new InputStreamReader( in ));
                HTMLFileRewriter.filterHTMLFast( text, guiRuntime.getOut(), rewriter );
            } else {
                BufferedReader in = new BufferedReader( new FileReader( filename ));
                for ( String line = in.readLine(); line != null; line = in.readLine() ) {
                    // println ends each line with the platform separator, whatever the file used.
                    guiRuntime.getOut().println( line );
                }
            }
        } catch ( FileNotFoundException ex ) {
            // Any failure prints "* * *" in place of the rest. Lines already written stay, and
            // errors other than a missing file also go to standard output.
            guiRuntime.getOut().println( "* * *" );
        } catch ( Exception ex ) {
            System.out.println( ex );
            guiRuntime.getOut().println( "* * *" );
        } catch ( Throwable ex ) {
            System.out.println( ex );
            guiRuntime.getOut().println( "* * *" );
        }
    }


    /**
     * Tell the GUI entity to rewrite URLs in displayed HTML code
     * using the given rewriter.
     *
     * @param rewriter
     *            the URL rewriter
     */
    public void rewriteURLs( URLRewriter rewriter ) {
        this.rewriter = rewriter;
    }


    /** File name. */
    protected String filename;


    /** URL rewriter. */
    protected URLRewriter rewriter;

}
