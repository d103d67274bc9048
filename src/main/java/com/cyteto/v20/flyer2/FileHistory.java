package com.cyteto.v20.flyer2;

import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * All revisions of one file of a folder. The current revision (version -1) is the file itself;
 * older revisions are numbered from 0 (the first one) and kept in the history directory, together
 * with the metadata of every revision and the lock of the file.
 */
public class FileHistory implements Iterable<FileRevision> {

    static final String CURRENT = "current";

    private static final String METADATA = "revisions.properties";

    private final FileSystem fileSystem;
    private final RelativeFile relativeFile;

    FileHistory( FileSystem fileSystem, RelativeFile relativeFile ) {
        this.fileSystem = fileSystem;
        this.relativeFile = relativeFile;
    }

    public RelativeFile getRelativeFile() {
        return relativeFile;
    }

    File getFile() {
        return new File( fileSystem.getDirectory(), relativeFile.getRelativeFile().getPath() );
    }

    private File getHistoryDir() {
        return new File( fileSystem.getHistoryDirectory(), relativeFile.getRelativeFile().getPath() );
    }

    File getRevisionFile( int version ) {
        return version == -1 ? getFile() : new File( getHistoryDir(), "" + version );
    }

    private int countOldRevisions() {
        int count = 0;
        while ( getRevisionFile( count ).isFile() )
            count++;
        return count;
    }

    /**
     * @return the number of revisions, the current one included
     */
    public int size() {
        return countOldRevisions() + ( getFile().isFile() ? 1 : 0 );
    }

    /**
     * @return the current revision, or null if the file was deleted or never stored
     */
    public FileRevision getCurrent() {
        return getFile().isFile() ? new FileRevision( this, -1 ) : null;
    }

    /**
     * @param version -1 for the current revision, else the number of an older one
     * @return the revision, or null if there is none of that number
     */
    public FileRevision getRevision( int version ) {
        if ( version == -1 )
            return getCurrent();
        return version >= 0 && getRevisionFile( version ).isFile() ? new FileRevision( this, version ) : null;
    }

    /**
     * The current revision first, then the older ones, newest first.
     */
    @Override
    public Iterator<FileRevision> iterator() {
        List<FileRevision> revisions = new ArrayList<FileRevision>();
        FileRevision current = getCurrent();
        if ( current != null )
            revisions.add( current );
        for ( int version = countOldRevisions() - 1; version >= 0; version-- )
            revisions.add( new FileRevision( this, version ) );
        return revisions.iterator();
    }

    /**
     * Stores the content as new current revision; the previous current revision becomes the
     * newest older one.
     *
     * @throws LockException if another user holds the lock of the file
     */
    public synchronized FileRevision commit( InputStream content, Date time, String comment, String clientId, String userId )
        throws IOException {

        checkLock( clientId, userId );

        Properties metadata = readMetadata();
        File file = getFile();
        if ( file.isFile() ) {
            int version = countOldRevisions();
            File target = getRevisionFile( version );
            target.getParentFile().mkdirs();
            if ( !file.renameTo( target ) )
                throw new IOException( "Could not keep revision " + version + " of " + file );
            for ( String key : new String[] { "time", "comment", "client", "user" } ) {
                String value = metadata.getProperty( CURRENT + "." + key );
                if ( value != null )
                    metadata.setProperty( version + "." + key, value );
            }
        }

        file.getParentFile().mkdirs();
        try ( OutputStream out = new FileOutputStream( file ) ) {
            byte[] buffer = new byte[ 8192 ];
            int read;
            while ( ( read = content.read( buffer ) ) > 0 )
                out.write( buffer, 0, read );
        }
        finally {
            content.close();
        }

        setOrRemove( metadata, CURRENT + ".time", "" + ( time == null ? new Date() : time ).getTime() );
        setOrRemove( metadata, CURRENT + ".comment", comment );
        setOrRemove( metadata, CURRENT + ".client", clientId );
        setOrRemove( metadata, CURRENT + ".user", userId );
        writeMetadata( metadata );

        return new FileRevision( this, -1 );
    }

    /**
     * Removes the file with all its revisions.
     *
     * @throws LockException if another user holds the lock of the file
     * @throws BackendProblem if the files could not be removed
     */
    public synchronized void delete( String clientId, String userId ) {
        checkLock( clientId, userId );
        FileSystem.delete( getHistoryDir() );
        FileSystem.delete( getFile() );
    }

    /**
     * @return the lock of the file, or null if it is not locked
     */
    public Lock getLock() {
        Properties metadata = readMetadata();
        String user = metadata.getProperty( "lock.user" );
        if ( user == null )
            return null;
        String time = metadata.getProperty( "lock.time" );
        return new Lock(
            relativeFile.getRelativeFile(),
            metadata.getProperty( "lock.client" ),
            user,
            time == null ? null : new Date( Long.parseLong( time ) ),
            metadata.getProperty( "lock.comment" ) );
    }

    /**
     * Locks the file for the given user.
     *
     * @param force take over a lock of another user
     * @throws LockException if another user holds the lock and force is not set
     */
    public synchronized void lock( String clientId, String userId, String comment, Date time, boolean force ) {
        if ( !force )
            checkLock( clientId, userId );
        Properties metadata = readMetadata();
        setOrRemove( metadata, "lock.client", clientId );
        setOrRemove( metadata, "lock.user", userId );
        setOrRemove( metadata, "lock.comment", comment );
        setOrRemove( metadata, "lock.time", "" + ( time == null ? new Date() : time ).getTime() );
        writeMetadata( metadata );
    }

    /**
     * Removes the lock of the file.
     *
     * @param force remove a lock of another user
     * @throws LockException if another user holds the lock and force is not set
     */
    public synchronized void unlock( String clientId, String userId, boolean force ) {
        if ( !force )
            checkLock( clientId, userId );
        Properties metadata = readMetadata();
        for ( String key : new String[] { "lock.client", "lock.user", "lock.comment", "lock.time" } )
            metadata.remove( key );
        writeMetadata( metadata );
    }

    private void checkLock( String clientId, String userId ) {
        Lock lock = getLock();
        if ( lock != null && !lock.isOwner( clientId, userId ) )
            throw new LockException( lock );
    }

    private static void setOrRemove( Properties properties, String key, String value ) {
        if ( value == null )
            properties.remove( key );
        else
            properties.setProperty( key, value );
    }

    Properties readMetadata() {
        Properties metadata = new Properties();
        File file = new File( getHistoryDir(), METADATA );
        if ( file.isFile() ) {
            try ( InputStream in = new FileInputStream( file ) ) {
                metadata.load( in );
            }
            catch ( IOException ex ) {
                throw new BackendProblem( ex );
            }
        }
        return metadata;
    }

    private void writeMetadata( Properties metadata ) {
        File dir = getHistoryDir();
        dir.mkdirs();
        try ( OutputStream out = new FileOutputStream( new File( dir, METADATA ) ) ) {
            metadata.store( out, null );
        }
        catch ( IOException ex ) {
            throw new BackendProblem( ex );
        }
    }

}
