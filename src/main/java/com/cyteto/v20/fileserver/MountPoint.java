package com.cyteto.v20.fileserver;

import com.cyteto.v20.document.Document;

/**
 * A directory published by the directory servlet: a "MountPoint" document of the Clients
 * datastore, whose name is the first path step after "dirs/" and whose Url names the directory.
 */
public class MountPoint {

	private final String url;

	private MountPoint( String url ) {
		this.url = url;
	}

	public static MountPoint fromDocument( Document document ) {
		return new MountPoint( document.stringValue( "Url" ) );
	}

	/**
	 * @return the published directory, relative to the installation unless absolute
	 */
	public String getUrl() {
		return url;
	}

}
