package com.cyteto.v20.flyer2;

import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The file storage of one Flyer folder: a directory holding the current version of each file
 * (sub directories allowed), with the older revisions, their metadata and the locks kept in the
 * hidden sub directory {@value #HISTORY_DIR}.
 */
public class FileSystem implements Iterable<FileHistory> {

    static final String HISTORY_DIR = ".history";

    private final File directory;

    public FileSystem( File directory ) {
        this.directory = directory;
    }

    File getDirectory() {
        return directory;
    }

    File getHistoryDirectory() {
        return new File( directory, HISTORY_DIR );
    }

    /**
     * @param relativeFile file relative to the folder
     * @param createIfNecessary whether to return a new, empty history for a file not stored yet
     * @return the history of the file, or null if the file is not stored and none was requested
     */
    public FileHistory getFileHistory( RelativeFile relativeFile, boolean createIfNecessary ) {
        FileHistory history = new FileHistory( this, relativeFile );
        if ( history.size() == 0 && !createIfNecessary )
            return null;
        return history;
    }

    /**
     * @return the number of stored files
     */
    public int size() {
        return list().size();
    }

    @Override
    public Iterator<FileHistory> iterator() {
        return list().iterator();
    }

    private List<FileHistory> list() {
        List<FileHistory> result = new ArrayList<FileHistory>();
        collect( directory, null, result );
        return result;
    }

    private void collect( File dir, String prefix, List<FileHistory> result ) {
        File[] files = dir.listFiles();
        if ( files == null )
            return;
        for ( File file : files ) {
            if ( prefix == null && file.getName().equals( HISTORY_DIR ) )
                continue;
            String name = prefix == null ? file.getName() : prefix + "/" + file.getName();
            if ( file.isDirectory() )
                collect( file, name, result );
            else
                result.add( new FileHistory( this, new RelativeFile( new File( name ) ) ) );
        }
    }

    /**
     * Removes the directory of the folder with all files and revisions.
     *
     * @throws BackendProblem if something could not be removed
     */
    public void purge() {
        delete( directory );
    }

    static void delete( File file ) {
        File[] children = file.listFiles();
        if ( children != null )
            for ( File child : children )
                delete( child );
        if ( file.exists() && !file.delete() )
            throw new BackendProblem( new java.io.IOException( "Could not remove " + file ) );
    }

}
