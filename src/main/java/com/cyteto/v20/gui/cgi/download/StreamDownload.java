/*
 * Wraps an already open stream as a download, with the size, names and finish callback supplied by
 * the creator and returned unchanged.
 */
package com.cyteto.v20.gui.cgi.download;

import java.io.InputStream;

/**
 * Stream download.
 */
public class StreamDownload implements Download {

    private final String filename;

    private final String alias;

    private final long size;

    private final InputStream data;

    private final Runnable isFinishedCallback;

    public StreamDownload( String filename, String alias, long size, InputStream data, Runnable isFinishedCallback ) {
        this.filename = filename;
        this.alias = alias;
        // The size is taken as given and is not checked against the stream's actual length.
        this.size = size;
        this.data = data;
        this.isFinishedCallback = isFinishedCallback;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public InputStream getData() {
        // The same stream instance is handed out on every call, never a fresh one.
        return data;
    }

    @Override
    public Runnable getIsFinishedCallback() {
        return isFinishedCallback;
    }

}
