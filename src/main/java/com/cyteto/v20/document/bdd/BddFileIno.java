/*
 * Header record written first in a BDD stream, mapped to short XML element names, holding the
 * format version, row count, datastore name and document type.
 */
package com.cyteto.v20.document.bdd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("FileInfo")
public class BddFileIno {

	@XStreamAlias("Version")
	public int version = 1; 
	
	@XStreamAlias("RowCount")
	public int rowCount = 0;
	
	@XStreamAlias("DatastoreName")
	public String datastoreName;
	
	@XStreamAlias("DocumentType")
	public String documentType;
	
}
