/*
 * Configures the cached SQL datastore named Mail on the Default JDBC connection, with mail
 * prefixes, ml and mlxref multi-client prefixes, structure checks enabled and client
 * initialisation off.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class MailerDatastoreConfiguration 
	extends SnapshotDatastoreConfiguration
{

	private static final long serialVersionUID = 1L;
	
	public MailerDatastoreConfiguration()
	{
		setType( DatastoreType.SQL );
		setName("Mail");
		setJDBC("Default");
		setTablePrefix("mail");
		setColumnPrefix("mail");
		setSystemPrefix( "mail" );
		setMultiClientTablePrefix("ml");
		setMultiClientSystemPrefix("mlxref");
		setFullFeatured(true);
		setUseCache(true);
		setDocumentActions("com.cyteto.v20.mail");
		setSupportCheckStructure(true);
		setInitClient(false);
		
	}

}
