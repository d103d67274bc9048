package com.cyteto.v20.gui.cgi.download;

import java.io.IOException;
import java.io.InputStream;

/**
 * A download.
 */
public interface Download {

    /**
     * Return the size of the file in bytes.
     *
     * @return the size in bytes
     */
    long getSize();


    /**
     * Get the real filename of the download.
     *
     * @return the filename
     */
    String getFilename();


    /**
     * Get the alias, that is, the name, that
     * is offered to the user.
     *
     * @return the alias
     */
    String getAlias();


    /**
     * Get the actual download data.
     *
     * @return input stream with the download data
     */
    InputStream getData() throws IOException;


    /**
     * Get the callback, that informs the creator of the
     * download, when the download was finished.
     *
     * @return the callback
     */
    Runnable getIsFinishedCallback();

}
