/*
 * Serves an existing file as a download. The size and the data are read from the file on each call
 * rather than stored, while the alias and the finish callback are kept as given.
 */
package com.cyteto.v20.gui.cgi.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * File download.
 */
public class FileDownload implements Download {

    /**
     * The file.
     */
    private final File file;

    /**
     * The alias.
     */
    private final String alias;

    /**
     * The 'isFinished' callback.
     */
    private Runnable isFinishedCallback;

    /**
     * Constructor.
     * @param file the to be downloaded
     * @param alias the alias
     * @param isFinishedCallback the 'isFinished' callback
     */
    public FileDownload( File file, String alias, Runnable isFinishedCallback ) {
        this.file = file;
        this.alias = alias;
        this.isFinishedCallback = isFinishedCallback;
    }

    @Override
    public long getSize() {
        try {
            return Files.size( file.toPath() );
        } catch ( IOException ex ) {
            // A file that cannot be sized, for example because it is missing, reports 0 instead of
            // failing.
            return 0;
        }
    }

    @Override
    public String getFilename() {
        // Only the last path element is returned, not the full path.
        return file.getName();
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public InputStream getData() throws IOException {
        // Each call opens a new stream that the caller must close; a missing file throws here.
        return new FileInputStream( file );
    }

    @Override
    public Runnable getIsFinishedCallback() {
        return isFinishedCallback;
    }

}
