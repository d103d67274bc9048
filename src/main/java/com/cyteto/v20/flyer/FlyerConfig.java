package com.cyteto.v20.flyer;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ModuleConfig;
import com.cyteto.v20.datastore.DatastoreException;

/**
 * Settings of the Flyer module.
 */
public interface FlyerConfig extends ModuleConfig {

    /**
     * @return the directory holding the files of all folders
     */
    String getFilesRoot();

    /**
     * @return the version of the stored Flyer data
     */
    int getVersion() throws DatastoreException, ApplicationException;

    void setVersion( int currentVersion ) throws DatastoreException, ApplicationException;

    boolean getFolderNavigation();

    /**
     * @return the name of the collection offering upload file name prefixes, or null
     */
    String getUploadFilenamePrefixCollection();

    boolean getArchiveFeature();

}
