/*
 * Read-only view of content: its stream, MIME type, creation date, file name and size.
 */
package com.cyteto.v20.pojo;

import java.io.InputStream;
import java.util.Date;

public interface MimeTypeData {

    
    InputStream getInputStream();

    
    String getMimeType();

    
    Date getCreatedDate();

    
    String getFileName();

    
    Long getSize();

    
}
