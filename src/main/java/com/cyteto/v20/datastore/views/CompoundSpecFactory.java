package com.cyteto.v20.datastore.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the compound specs of document types from their templates. A template with the property
 * "DataViewType" describes a compound document that is stored only as the documents of that base
 * type: the base documents whose link field (template property "DataViewLink", by default the
 * compound type followed by "Id", e.g. "ProcessId") holds the compound key belong to it. Fields
 * with the property "DataViewFunction" (Min, Max, Sum, Count) are calculated from the base field
 * named by "DataViewField" (by default the same name).
 */
public class CompoundSpecFactory implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Application application;

	/**
	 * Null means the application's current datastore.
	 */
	private String datastoreName;


	public CompoundSpecFactory( Application application ) {
		this( application, null );
	}


	public CompoundSpecFactory( Application application, String datastoreName ) {
		this.application = application;
		this.datastoreName = datastoreName;
	}


	public String getDatastoreName() {
		return datastoreName;
	}


	/**
	 * The spec of a compound type; null for a type that is stored as it is.
	 */
	public CompoundSpec getSpec( String documentType ) {
		if ( documentType == null ) {
			return null;
		}
		DocumentTemplate template = datastoreName != null
			? Templates.getGlobalTemplate( datastoreName, documentType )
			: application != null ? application.getTemplate( documentType ) : null;
		if ( template == null ) {
			return null;
		}
		Value baseType = template.getProperty( "DataViewType" );
		if ( baseType == null || baseType.isNull() ) {
			return null;
		}
		Value link = template.getProperty( "DataViewLink" );
		String keyField = template.getKeyIndexes().isEmpty() ? null : template.getName( template.getKeyIndexes().get( 0 ) );
		CompoundSpec spec = new CompoundSpec( documentType, baseType.stringValue(),
			link == null || link.isNull() ? documentType + "Id" : link.stringValue(), keyField );
		for ( DocumentField field : template ) {
			Value function = field.getProperty( "DataViewFunction" );
			if ( function != null && ! function.isNull() ) {
				Value source = field.getProperty( "DataViewField" );
				spec.calculated.put( field.getName(), new String[] {
					function.stringValue(), source == null || source.isNull() ? field.getName() : source.stringValue() } );
			}
		}
		return spec;
	}


	/**
	 * How a compound type is built from its base documents.
	 */
	public static class CompoundSpec implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String documentType;
		private final String baseType;
		private final String linkField;
		private final String keyField;

		/**
		 * Field name -> { function, base field }.
		 */
		private final Map<String, String[]> calculated = new LinkedHashMap<String, String[]>();


		CompoundSpec( String documentType, String baseType, String linkField, String keyField ) {
			this.documentType = documentType;
			this.baseType = baseType;
			this.linkField = linkField;
			this.keyField = keyField;
		}


		public String getDocumentType() {
			return documentType;
		}


		public String getBaseType() {
			return baseType;
		}


		public String getLinkField() {
			return linkField;
		}


		public String getKeyField() {
			return keyField;
		}


		public Map<String, String[]> getCalculatedFields() {
			return calculated;
		}

	}


}
