/*
 * Converts between documents and the BDD format. Writing derives one column per template field,
 * then emits one row per document with its values in the same column order. Reading resolves a
 * template for the stored datastore and type, fills a new document per row by column index, and
 * passes it to the read action's callback until the callback returns false or the rows run out.
 */
package com.cyteto.v20.document.bdd;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class BddUtils {

	/**
	 * Writes the documents into a file in BDD format.
	 */
	public static void writeToFile( 
		Iterable<Document> documents, 
		DocumentTemplate template,
		Integer count,
		File file )
		throws IOException {
		
		FileOutputStream fout = new FileOutputStream( file );
		writeToFile(documents, template, count, fout);
	}


	
	/**
	 * Writes the documents into an output stream in BDD format.
	 * The stream will be closed.
	 */
	public static void writeToFile( 
		Iterable<Document> documents, 
		DocumentTemplate template,
		Integer count,
		OutputStream out )
		throws IOException {
		
		// Define the document fields to export
		Iterable fieldNames = template.getNamesAsList();
		// Each column records the field type and the default type, which the reader needs to turn
		// stored strings back into typed values.
		BddHeadRow headRow = new BddHeadRow();
		Iterator i = fieldNames.iterator();
		while ( i.hasNext() ) {
			String fieldName = (String) i.next();
			DocumentField field = template.getField( fieldName );
			BddColumn cell = new BddColumn(fieldName, field.getType(), field.getDefaultType());
			headRow.addCell(cell);
		}
		BddWriter writer = new BddWriter(
			out, count, template.getDatastore(), template.getType(), headRow);
		
		// Convert and write lines
		Iterator j = documents.iterator();
		while ( j.hasNext() ) {
			Document document = (Document) j.next();
			BddRow row = writer.currentRow();
			// Fields are walked in the same order as the head row, since the reader matches values
			// to columns purely by position.
			Iterator k = fieldNames.iterator();
			while ( k.hasNext() ) {
				String fieldName = (String) k.next();
				BddValue bddValue = new BddValue(document.get(fieldName));
				row.addValue(bddValue);
			}
			// Writes the filled row and starts a new one for the next document.
			writer.newLine();
		}
		
		// Write to file
		writer.close();
	}



	public static void readFromFile( 
		Application application,
		BddReadAction readAction,
		File file )
		throws IOException {
		FileInputStream in = new FileInputStream(file);
		readFromFile(application, readAction, in);
	}



	public static void readFromFile( 
		Application application,
		BddReadAction readAction,
		InputStream in )
		throws IOException {
		
		try {
		
			// Without an application, documents get the client id "0" and no datastore or template
			// is looked up.
			String clientId = application == null ? "0" : application.getClientId();
			
			BddReader bdd = new BddReader( in );
			BddHeadRow headRow = bdd.getHeadRow();
			
			// Find the datastore template
			String datastoreName = bdd.getHeader().datastoreName;
			String documentType = bdd.getHeader().documentType;
			// A missing datastore name in the header falls back to "Default".
			if ( datastoreName == null ) datastoreName = "Default";
			Datastore datastore = application == null ?
				null :
				application.getDatastore(datastoreName);
			DocumentTemplate template =
				application == null ?
					null :
					application.getTemplate(datastoreName, documentType);
			if ( template == null ) {
				template = readAction.getAlternativeTemplate();
			}
			// With no template and no alternative, one error is logged and no rows are read.
			if ( template == null ) {
				readAction.getLog().error( 
					Phrase.notFound(Loc.name("DocumentTemplate").append(
						" ", Loc.untranslated(datastoreName).append(".", Loc.untranslated(documentType)))));
			} else {
				
				boolean continueLoop = true;
				
				while ( bdd.hasNext() & continueLoop ) {
					BddRow row = bdd.next();
					Document document = template.createQuietly(
						application, datastore, clientId);
					// Column i of the head row describes value i of each row; a null value leaves
					// the field as createQuietly set it.
					for ( int i=0; i<headRow.size(); i++ ) {
						BddColumn headCell = headRow.getCell(i);
						BddValue value = row.getCell(i);
						if ( value != null ) {
							String fieldName = headCell.getName();
							// Field exists in template
							if ( document.has( fieldName ) ) {
								document.setValue(
										fieldName, value.toValue(headCell.getType(), headCell.getDefaultType()));
							} else 
								// Field does not yet exist in data
								if ( readAction.getOnFieldNotFound().doLog() ) {
									LocalizedString message = Phrase.notFound(
										Loc.name("Field").append(
											" ", Loc.name(fieldName)));
									if ( readAction.getOnFieldNotFound() == BddReadAction.OnFieldNotFound.Warn ) {
										readAction.getLog().warn( message );
									} else {
										readAction.getLog().error( message );
									}
								} else 
									if ( readAction.getOnFieldNotFound() == BddReadAction.OnFieldNotFound.AddField ) {
										document.addValue(fieldName, value.toValue(headCell.getType(), headCell.getDefaultType()));
									}
						}
					}
					// The callback decides whether reading goes on; returning false stops after
					// this document.
					continueLoop = readAction.getIterator().apply(document);
				}
				
			}
			
		} finally {
			// Should always be closed, even if exceptions occured
			try {
				// Closes the input stream whether reading succeeded or failed, and discards any
				// error from close.
				in.close();
			} catch ( Throwable t ) {
				// Ignore
			}
		}
	}



}
