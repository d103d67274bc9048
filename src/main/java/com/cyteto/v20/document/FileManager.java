package com.cyteto.v20.document;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Keeps files uploaded into the fields of documents until the views that asked for them take them
 * over. The files of a field of a document lie in the folder &lt;dir&gt;/&lt;document&gt;/&lt;field&gt;;
 * the document folder is named after the document object, since uploads mostly go to documents
 * that are not stored yet.
 */
public class FileManager {

    private final File dir;


    public FileManager( File dir ) {
        this.dir = dir;
        dir.mkdirs();
    }


    /**
     * The folder that holds all uploaded files.
     */
    public File getDir() {
        return dir;
    }


    private File getDocumentDir( Document document ) {
        return new File( dir, document.getType() + "_" + Integer.toHexString( System.identityHashCode( document ) ) );
    }


    private File getFieldDir( Document document, String field ) {
        return new File( getDocumentDir( document ), new File( field ).getName() );
    }


    /**
     * Moves the file into the field's folder under the given name; only the last part of a path
     * given as name is used.
     */
    public void newFile( Document document, String field, File file, String fileName ) throws IOException {
        File fieldDir = getFieldDir( document, field );
        if ( ! fieldDir.isDirectory() && ! fieldDir.mkdirs() ) {
            throw new IOException( "Cannot create directory " + fieldDir );
        }
        File target = new File( fieldDir, new File( fileName ).getName() );
        Files.move( file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }


    /**
     * The files uploaded into the field, sorted by name; an empty array if there are none.
     */
    public File[] getFileObjects( Document document, String field ) {
        File[] files = getFieldDir( document, field ).listFiles( File::isFile );
        if ( files == null ) {
            return new File[0];
        }
        Arrays.sort( files );
        return files;
    }


    public void deleteFiles( Document document, String field ) {
        delete( getFieldDir( document, field ) );
    }


    /**
     * Deletes the files of all fields of the document.
     */
    public void clear( Document document ) {
        delete( getDocumentDir( document ) );
    }


    private static void delete( File file ) {
        File[] children = file.listFiles();
        if ( children != null ) {
            for ( File child : children ) {
                delete( child );
            }
        }
        file.delete();
    }

}
