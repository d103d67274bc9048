package com.cyteto.v20.document.util;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.access.DocumentActionKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the documents that refer to a document: all documents linking to it, and the named
 * reference finders its XI_ properties define (a query name, or a relation id for names ending in
 * "Relation").
 */
public class Referrers {

	private Referrers() {
	}


	/**
	 * One named way to find referrers, defined by an XI_ property of a document.
	 */
	public static class ReferenceFinder {

		private final String documentType;
		private final String name;

		public ReferenceFinder( String documentType, String name ) {
			this.documentType = documentType;
			this.name = name;
		}

		/**
		 * The property name, e.g. "XI_Orders".
		 */
		public String getName() {
			return name;
		}

		/**
		 * The property name without its XI_ prefix.
		 */
		public String getCaption() {
			return name.startsWith( DocumentUtils.XI_PREFIX ) ? name.substring( DocumentUtils.XI_PREFIX.length() ) : name;
		}

		public String getIcon() {
			return "find";
		}

		/**
		 * One action key per document type and finder.
		 */
		public AccessControlKey getAcl() {
			return new DocumentActionKey( documentType, name );
		}

	}


	/**
	 * All documents whose link fields or collections refer to the document.
	 */
	public static CollectionDocument findAllReferrers( Document document ) {
		return new CollectionDocument( document.getApplication(), "Referrers", document.getLinksInOtherDocuments() );
	}


	/**
	 * The reference finders of the document's XI_ properties, in property order.
	 */
	public static List<ReferenceFinder> getReferenceFinders( Document document ) {
		List<ReferenceFinder> result = new ArrayList<ReferenceFinder>();
		if( document.getProperties() != null ) {
			for( String propertyName : document.getProperties().keySet() ) {
				if( propertyName.startsWith( DocumentUtils.XI_PREFIX ) )
					result.add( new ReferenceFinder( document.getType(), propertyName ) );
			}
		}
		return result;
	}

}
