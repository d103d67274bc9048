/*
 * Bundles the settings for reading a BDD stream: where to log, how to treat fields missing from
 * the target template, an optional fallback template, and a callback that receives each created
 * document. Without a callback, the documents are gathered in memory and returned by getDocuments.
 */
package com.cyteto.v20.document.bdd;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.log.MemoryLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class BddReadAction {
	
	
	
	public static enum OnFieldNotFound {
		
		Warn,
		Error,
		AddField,
		Ignore;
		
		public boolean doLog(){
			// Only Warn and Error produce a log entry; AddField and Ignore are handled by the
			// reader without logging.
			return this==Warn || this==Error;
		}
		
	}
	
	
	
	/**
	 * Default callback that keeps every document and always answers true, so reading never stops
	 * early.
	 */
	private static class Documents implements Function<Document, Boolean> {
		
		private List<Document> documents = new ArrayList<>();
		
		@Override
		public Boolean apply( Document document ){
			documents.add(document);
			return true;
		}
		
		public List<Document> getDocuments(){
			return documents;
		}

	}
	
	
	
	private MemoryLog log = new MemoryLog();
	private OnFieldNotFound onFieldNotFound = OnFieldNotFound.Ignore;
	private final Function<Document, Boolean> iterator;
	private DocumentTemplate alternativeTemplate;
	
	
	
	public BddReadAction( 
		Function<Document, Boolean> iterator ){
		// A null callback selects the collecting default.
		this.iterator = iterator == null ? new Documents() : iterator;
	}
	
	
	
	public void setLog( MemoryLog log ) {
		this.log = log;
	}



	public void setOnFieldNotFound( OnFieldNotFound onFieldNotFound ) {
		this.onFieldNotFound = onFieldNotFound;
	}



	public OnFieldNotFound getOnFieldNotFound(){
		return onFieldNotFound;
	}
	
	
	
	public MemoryLog getLog(){
		return log;
	}



	public Function<Document, Boolean> getIterator(){
		return iterator;
	}



	public List<Document> getDocuments() {
		if ( iterator instanceof Documents ) {
			return ((Documents)iterator).getDocuments();
		} else {
			// A custom callback keeps no documents, so a new empty list is returned on each call.
			return new ArrayList<>();
		}
	}



	/**
	 * Alternative template, if the imported datastore and type names do not match existing ones.
	 */
	public DocumentTemplate getAlternativeTemplate() {
		return alternativeTemplate;
	}


	/**
	 * Set an alternative, if the imported datastore and type names do not match existing ones.
	 */
	public void setAlternativeTemplate( DocumentTemplate alternativeTemplate ) {
		this.alternativeTemplate = alternativeTemplate;
	}

	
	
}
