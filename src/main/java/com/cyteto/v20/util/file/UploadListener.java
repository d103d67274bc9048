package com.cyteto.v20.util.file;

import com.cyteto.v20.application.Application;

import java.io.File;
import java.util.Collection;

/**
 * Receives the files of an upload once the user has finished it.
 */
public interface UploadListener {

	void uploadFinished( Application application, Collection<File> files );

}
