package com.cyteto.v20.gui.cgi.download;

import java.io.IOException;

/**
 * A download provider.
 */
public interface DownloadProvider {

    /**
     * Provide a download.
     *
     * @param callbackName the callback name
     * @return the download
     * @throws IOException if an IO error occurs
     */
    Download getDownload( String callbackName ) throws IOException;

}
