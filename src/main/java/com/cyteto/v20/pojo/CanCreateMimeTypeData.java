/*
 * Contract for producers that take a request form and build MimeTypeData for an application.
 */
package com.cyteto.v20.pojo;

import com.cyteto.v20.application.Application;

import org.restlet.data.Form;

public interface CanCreateMimeTypeData {

    
    void requestParameters( Form form );
    
    
    MimeTypeData createData( Application application ) throws Exception;
    
}
