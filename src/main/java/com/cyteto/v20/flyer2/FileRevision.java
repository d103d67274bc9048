package com.cyteto.v20.flyer2;

import com.cyteto.v20.application.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * One revision of a file of a folder, with the time, committer and comment of its commit.
 */
public class FileRevision {

    /**
     * Where the content of a revision is stored.
     */
    public static class Location {

        private final File file;

        Location( File file ) {
            this.file = file;
        }

        public File getAbsoluteLocation() {
            return file.getAbsoluteFile();
        }

    }

    private final FileHistory history;
    private final int version;

    FileRevision( FileHistory history, int version ) {
        this.history = history;
        this.version = version;
    }

    /**
     * @return -1 for the current revision, else the number of the older revision (from 0)
     */
    public int getVersion() {
        return version;
    }

    public boolean isCurrent() {
        return version == -1;
    }

    private String metadata( String key ) {
        Properties metadata = history.readMetadata();
        return metadata.getProperty( ( isCurrent() ? FileHistory.CURRENT : "" + version ) + "." + key );
    }

    public Location getLocation() {
        return new Location( history.getRevisionFile( version ) );
    }

    public long getFileSize() {
        return history.getRevisionFile( version ).length();
    }

    /**
     * @return the commit time; the file's modification time if none was recorded
     */
    public Date getTime() {
        String time = metadata( "time" );
        return new Date( time != null ? Long.parseLong( time ) : history.getRevisionFile( version ).lastModified() );
    }

    public String getClientId() {
        return metadata( "client" );
    }

    /**
     * @return the id of the committing user, or null if unknown
     */
    public String getUser() {
        return metadata( "user" );
    }

    public String getComment() {
        return metadata( "comment" );
    }

    /**
     * @return the name of the file, relative to its folder
     */
    public String getFileName() {
        return history.getRelativeFile().getRelativeFile().getPath();
    }

    /**
     * Opens the content of the revision; the caller closes the stream.
     *
     * @throws BackendProblem if the content cannot be read
     */
    public InputStream getContent() {
        try {
            return new FileInputStream( history.getRevisionFile( version ) );
        }
        catch ( IOException ex ) {
            throw new BackendProblem( ex );
        }
    }

    /**
     * Registers the content of the revision for download in the application under the given name.
     *
     * @return the id of the registered file
     */
    public long registerFile( Application application, String alias ) {
        return application.registerFile( history.getRevisionFile( version ).getAbsoluteFile(), alias );
    }

}
