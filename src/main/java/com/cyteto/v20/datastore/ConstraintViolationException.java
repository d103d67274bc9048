package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import java.sql.SQLException;

/**
 * Thrown when the database rejects a change of a document because it violates a constraint. The
 * SQL state, vendor code and message of the database are kept for the error report.
 */
public class ConstraintViolationException
	extends DatastoreException {

	private static final long serialVersionUID = 1L;

	private String sqlState;

	private int vendorCode;

	private String systemMessage;


	public ConstraintViolationException( Document document, SQLException rootCause ) {
		super( rootCause, new LocalizedString( "Error", "Database constraint violated by document '$0'", String.valueOf( document ) ) );
		this.sqlState = rootCause.getSQLState();
		this.vendorCode = rootCause.getErrorCode();
		this.systemMessage = rootCause.getMessage();
	}


	public String getSQLState() {
		return sqlState;
	}


	public int getVendorCode() {
		return vendorCode;
	}


	public String getSystemMessage() {
		return systemMessage;
	}

}
