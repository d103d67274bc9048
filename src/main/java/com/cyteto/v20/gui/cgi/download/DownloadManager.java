package com.cyteto.v20.gui.cgi.download;

import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.util.HtmlUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * The download manager makes it possible to create URLs
 * that are handled not by subclasses of CGIhandler, but by
 * the FileHandler.
 *
 * This class generates the URLs - that are handled specially
 * and numbers them - so given such an ID, one can get the
 * associated downloadable.
 */
public class DownloadManager {


    /**
     * The prefix used to identify download URLs, configurable
     * by a system property.
     */
    public static String urlPrefix = System.getProperty( "bsm.gui.download.urlPrefix", "$DWNLD" );


    /**
     * URL rewriter...
     */
    private final URLRewriter urlRewriter;


    /**
     * Random numbers...
     */
    private final Random random = new SecureRandom();


    /**
     * IDs mapped to weakly referenced download providers
     */
    Map< Integer, DownloadProvider > ids = new ReferenceMap( ReferenceMap.HARD, ReferenceMap.WEAK );

    /**
     * Names are held strongly, unlike the providers in ids. getDownload reads a name only while
     * its provider is still present.
     */
    Map< Integer, String > callbackNames = new HashMap<>();


    /**
     * Constructor injecting the URL rewriter.
     *
     * @param urlRewriter the URL rewriter
     */
    public DownloadManager( URLRewriter urlRewriter ) {
        this.urlRewriter = urlRewriter;
    }


    /**
     * Create a download id.
     * @param downloadProvider the download provider
     * @param callbackName the callback name
     * @return the download id
     */
    public String createDownloadId( DownloadProvider downloadProvider, String callbackName ) {
        Integer id;
        do {
            // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, so the id never carries a minus
            // sign into the URL. The loop redraws while the id is taken by a provider still
            // present.
            id = random.nextInt( Integer.MAX_VALUE );
        } while ( ids.containsKey( id ));
        ids.put( id, downloadProvider );
        callbackNames.put( id, callbackName );
        String encodedFilename = HtmlUtils.encodeNonLettersAndDigits( callbackName );
        // The URL has the form <application URL>File?d=<prefix>_<id>_<encoded name>, for example
        // File?d=$DWNLD_12345_report. The id comes before the name, so underscores in the name
        // come after it.
        String downloadUrl = urlRewriter.getApplicationURL() + "File?d=" + urlPrefix + "_" + id + "_" + encodedFilename;
        downloadUrl = urlRewriter.rewrite( downloadUrl );
        return downloadUrl;
    }


    /**
     * Get a download from an ID.
     *
     * @param id the ID
     * @return the download or null
     */
    public Download getDownload( Integer id ) throws IOException {
        // Weak values: once the caller drops its provider, the garbage collector can clear it, and
        // the id then yields null.
        DownloadProvider downloadProvider = ids.get( id );
        if ( downloadProvider != null ) {
            String callbackName = callbackNames.get( id );
            // The provider is asked on every call, so each lookup may produce a new Download.
            return downloadProvider.getDownload( callbackName );
        }
        return null;
    }

}
