/*
 * Exposes a file on disk as MimeTypeData. The MIME type is guessed once from the file name, and
 * date, name and size are read from the file on each call.
 */
package com.cyteto.v20.pojo;

import com.cyteto.v20.util.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class FileBasedMimeTypeData implements MimeTypeData {


    private File file;
    
    
    private String mimeType;
    
    
    /**
     * Only the stream from the latest getInputStream call is kept, and finalize closes only that
     * one.
     */
    private FileInputStream inputStream;
    
    
    public FileBasedMimeTypeData( File file ) {
        this.file = file;
        this.mimeType = MimeTypes.getMimeType( file.getName() );
    }
    

    /**
     * Opens a new stream on every call; a missing file surfaces as a RuntimeException that wraps
     * the FileNotFoundException.
     */
    @Override
    public InputStream getInputStream() {
        try {
            this.inputStream = new FileInputStream( file );
            return inputStream;
        } catch ( FileNotFoundException ex ) {
            throw new RuntimeException( ex );
        }
    }
    
    
    public void setMimeTime( String mimeType ) {
        this.mimeType = mimeType;
    }


    @Override
    public String getMimeType() {
        return mimeType;
    }


    @Override
    public Date getCreatedDate() {
        // Uses the last-modified time; File.lastModified returns 0 for a missing file, which gives
        // the epoch.
        return new Date( file.lastModified() );
    }


    @Override
    public String getFileName() {
        return file.getName();
    }


    @Override
    public Long getSize() {
        return file.length();
    }
    
    
    @Override
    public void finalize() {
        if ( inputStream != null ) {
            try {
                inputStream.close();
            } catch ( IOException ignore ) {
            }
        }
    }
    


}
