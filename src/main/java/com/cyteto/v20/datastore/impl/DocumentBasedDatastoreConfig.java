/*
 * Reads datastore settings from a configuration Document and falls back to per-type defaults when
 * an entry is absent. create picks a validation string by the document's "Type", and the
 * constructor splits that string into a map from setting name to default. Most getters go through
 * get, which prefers the document's value, then the map's default, and throws when the default is
 * the marker *must*. Boolean getters then pass that through toBoolean, with a fallback for names
 * that neither source has. A few settings, such as InitOrder, XrefPrefix, Schema and Unicode, skip
 * this path and read the document directly with fixed defaults.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.TemplateFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This serializable document based DatastoreConfiguration gets parameterized
 * via a String holding the standard properties with validating entries which do not
 * exist in the Document supplied.
 */
public class DocumentBasedDatastoreConfig implements DatastoreConfiguration, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Comma-separated Name=default pairs. "*must*" marks a required entry, an empty value after
	 * "=" gives an empty-string default, and a name not listed at all gives null from get. For
	 * example, a JDBC document without "TablePrefix" returns "p" from getTablePrefix, while one
	 * without "JDBC" makes getJDBC throw.
	 */
	public final static String VALIDITY_SQL_JDBC_REF = "Name=*must*,JDBC=*must*,TablePrefix=p,MultiClientTablePrefix=m,ColumnPrefix=p,SystemPrefix=sys,MultiClientSystemPrefix=mcl,FullFeatured=1,UseCache=1,AutoFillDatastore=,DocumentActions=,ExternalDatastoreName=,SupportHistory=1,SupportArchive=1,MultiClient=1,InitClient=1"; 
	
	public final static String VALIDITY_GENERIC = "Name=*must*,Class=*must*,DocumentActions=,SupportHistory=0,SupportArchive=0,SupportCheckStructure=0,MultiClient=0,InitClient=0";

	/**
	 * "ItemSeparator=" and "StringDelimiter=" default to an empty string, not null, when a CSV
	 * document omits them.
	 */
	public final static String VALIDITY_CSV = "Name=*must*,Path=*must*,ItemSeparator=,StringDelimiter=,HeaderLine=*must*,Encoded=*must*,EncodedHeaderLine=*must*,StringForced=*must*,UseCache=1,DocumentActions=,CreateMostLikely=1,SupportHistory=0,SupportArchive=0,SupportCheckStructure=0,MultiClient=0,InitClient=0"; 

	public final static String VALIDITY_FIXEDLENGTH = "Name=*must*,Path=*must*,FilenameSuffix=,Header=,Tail=,Mask=,Intermediate=,UseLines=1,DocumentActions=,SupportHistory=0,SupportArchive=0,SupportCheckStructure=0,MultiClient=0,InitClient=0";
	/**
	 * Memory stores list no UseCache, DocumentActions or SupportArchive, so those getters return
	 * false, null and false unless the document sets them.
	 */
	public final static String VALIDITY_MEMORY = "Name=*must*,SupportHistory=0,SupportCheckStructure=0,MultiClient=0,InitClient=0";
	
	public final static String VALIDITY_LDAP = "Name=*must*,TemplateDirectory=*must*,Type=*must*,LdapConfigPath=*must*,MappingProcessorConfigPath=*must*,UseCache=0,DocumentActions=,SupportHistory=0,SupportArchive=0,SupportCheckStructure=0,MultiClient=0,InitClient=0";



	public static
	DocumentBasedDatastoreConfig
	create( Document document ) throws ClassNotFoundException {
		
		// forName may throw ClassNotFoundException, which create passes on to its caller.
		DatastoreType type = DatastoreType.forName(document.stringValue("Type"));
		
		if ( type == DatastoreType.CSV ){
			return new DocumentBasedDatastoreConfig(document, VALIDITY_CSV);
		} else if ( type == DatastoreType.FIXEDLENGTH ){
			return new DocumentBasedDatastoreConfig(document, VALIDITY_FIXEDLENGTH);
		} else if ( type == DatastoreType.GENERIC ){
			return new DocumentBasedDatastoreConfig(document, VALIDITY_GENERIC);
		} else if ( type == DatastoreType.LDAP ){
			return new DocumentBasedDatastoreConfig(document, VALIDITY_LDAP);
		} else if ( type == DatastoreType.MEMORY ){
			return new DocumentBasedDatastoreConfig(document, VALIDITY_MEMORY);
		} else {
			// Any type not matched above gets the SQL/JDBC validation set.
			return new DocumentBasedDatastoreConfig(document, VALIDITY_SQL_JDBC_REF);
		}

	}
	
	
	
	
	/**
	 * Description and actual values of this document are stored.
	 */
	private Document document;
	
	
	
	/**
	 * Default per setting name, filled once by the constructor. A name repeated later in the
	 * validation string replaces the earlier default.
	 */
	private Map<String,String> properties = new HashMap<>();
	
	
	
	public
	DocumentBasedDatastoreConfig(
			Document document,
			String validationProperties ){
		
		this.document = document;
		
		
		// Tokens are split on commas and then on the first "=". A default may therefore contain
		// "=" but not a comma. A token without "=" aborts construction with a RuntimeException
		// that quotes the token.
		StringTokenizer tokenizer = new StringTokenizer(validationProperties, ",");
		while ( tokenizer.hasMoreTokens() ){
			
			String token = tokenizer.nextToken();
			if ( token.indexOf("=")==-1 ){
				throw new RuntimeException("Fatal error: Missing '=' in '"+token+"' of '"+validationProperties+"'");
			}
			String name = token.substring(0,token.indexOf("="));
			String value = token.substring(token.indexOf("=")+1);
			properties.put(name, value);

		}
		
	}
	
	
	
	/**
	 * Returns the Document this configuration is based on.
	 * 
	 * @return the Document
	 */
	@Deprecated
	public Document getDocument() {
		
		return document;
		
	}
	
	

	/**
	 * Returns the datastore name.
	 */
	@Override
	public String getName() {
		
		// Name is *must* in every validation set defined here, so this throws when the document
		// lacks a Name.
		return get("Name");
		
	}
	
	

	@Override
	public DatastoreType getType() {
		
		try {
			// Read straight from the document. A type that forName rejects surfaces as a
			// RuntimeException wrapping its ClassNotFoundException.
			return DatastoreType.forName(document.stringValue("Type"));
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}

	}



	/**
	 * Returns the name of the template datastore of this datastore.
	 */
	public String getTemplateDatastore() {
		
		return get("TemplateDatastore");
		
	}



	/**
	 * Returns the path to the template directory used by this datastore.
	 */
	@Override
	public String getTemplateDirectory() {
		
		return get("TemplateDirectory");
		
	}

	

	/**
	 * Returns the path to the LDAP configuration.
	 */
	@Override
	public String getLdapConfigPath() {
		
		return get("LdapConfigPath");
		
	}

	

	/**
	 * Returns the path to the mapping processor configuration
	 */
	@Override
	public String getMappingProcessorConfigPath() {
		
		return get("MappingProcessorConfigPath");
		
	}
	


	
	/**
	 * Returns the Replacements.
	 */
	@Override
	public ValueList getReplacements() {
		
		// Read directly from the document, with no default and no *must* check.
		return document.collectionValue("Replacements");
		
	}


	
	/**
	 * Returns the JDBC driver class
	 */
	@Override
	public String getJDBC() {
		
		return get("JDBC");
		
	}



	/**
	 * Return whether or not mapping is enabled
	 */
	@Override
	public boolean getMappingEnabled() {
		
		// MappingEnabled appears in no validation set, so it is false unless the document sets it.
		return toBoolean(get("MappingEnabled"),false);
		
	}
	
	
	
	/**
	 * Returns the path to the folder holding the datastore.
	 */
	@Override
	public String getPath() {
		
		return get("Path");
		
	}
	
	
	
	/**
	 * Returns the String delimiter.
	 */
	@Override
	public String getStringDelimiter() {
		
		return get("StringDelimiter");
		
	}
	
	
	
	/**
	 * Returns the item separator.
	 */
	@Override
	public String getItemSeparator() {
		
		return get("ItemSeparator");
		
	}
	
	
	
	/**
	 * Returns whether header line exists.
	 */
	@Override
	public boolean getHeaderLine() {
		
		return toBoolean(get("HeaderLine"),false);
		
	}
	
	
	
	/**
	 * Returns whether strings are encoded.
	 */
	@Override
	public boolean getEncoded() {
		
		return toBoolean(get("Encoded"),false);
			
	}
	
	
	@Override
	public boolean getStringForced() {
		
		return toBoolean(get("StringForced"),false);
			
	}
	
	
	
	/**
	 * Returns whether header line is encoded.
	 */
	@Override
	public boolean getEncodedHeaderLine() {
		
		return toBoolean(get("EncodedHeaderLine"),false);
			
	}
	
	
	
	/**
	 * Returns whether type is established dynamically.
	 */
	@Override
	public boolean getCreateMostLikely() {
		
		return toBoolean(get("CreateMostLikely"),false);
			
	}
	
	
	
	/**
	 * Returns the Classname property.
	 */
	@Override
	public String getClassname() {
		
		// "Classname" wins over "Class", and "Class" is consulted only when "Classname" is null.
		// The generic set marks "Class" as *must*, so a generic document with neither entry throws
		// here.
		String classname;
		
		classname = get("Classname");
		if ( classname==null ){
			classname = get("Class");
		}
		
		return classname;
		
	}



	@Override
	public String getDocumentActions() {
		
		return get("DocumentActions"); 
		
	}



	@Override
	public String getServer() {
		
		return get("Server");
		
	}



	@Override
	public String getPort() {

		return get("Port"); 
		
	}



	@Override
	public String getTemplate() {
		
		return get("Template");
		
	}



	@Override
	public boolean getUseCache() {
		
		return toBoolean(get("UseCache"),false); // returns false if unknown
		
	}



	@Override
	public String getTablePrefix() {
		
		return get("TablePrefix");
		
	}



	@Override
	public String getMultiClientTablePrefix() {
		 
		return get("MultiClientTablePrefix");
		
	}



	@Override
	public String getColumnPrefix() {
		 
		return get("ColumnPrefix");
		
	}



	@Override
	public String getSystemPrefix() {
		 
		return get("SystemPrefix");
		
	}



	@Override
	public String getMultiClientSystemPrefix() {
		 
		return get("MultiClientSystemPrefix");
		
	}



	@Override
	public boolean getFullFeatured() {
		
		// The true fallback applies only when neither the document nor the validation set names
		// FullFeatured; the JDBC set defaults it to "1".
		return toBoolean(get("FullFeatured"),true);
		
	}



	@Override
	public String getAutoFillDatastore() {
		
		return get("AutoFillDatastore");
		
	}



	@Override
	public String getFilenameSuffix() {
		
		return get("FilenameSuffix");
		
	}



	@Override
	public String getHeader() {
		
		return get("Header");
		
	}



	@Override
	public String getTail() {
		
		return get("Tail");
		
	}



	@Override
	public String getMask() {
		 
		return get("Mask");
		
	}



	@Override
	public String getIntermediate() {
		 
		return get("Intermediate");
		
	}



	@Override
	public boolean getUseLines() {
		 
		return toBoolean(get("UseLines"),false);
		
	}



	@Override
	public String getExternalDatastoreName() {
		 
		return get("ExternalDatastoreName");
		
	}



	@Override
	public boolean getSupportCompoundDocuments() {
		 
		// SupportCompoundDocuments appears in no validation set, so it is true unless the document
		// says otherwise.
		return toBoolean(get("SupportCompoundDocuments"),true);
		
	}
	
	
	
	private
	String get( String name ){
		
		String result;
		
		// The document's value wins even when the name is marked *must*; the marker is checked
		// only when the document has no value.
		if ( document.hasValue(name) ){
			
			result = document.stringValue(name);
			
		} else {
			
			String value;
			
			value = properties.get(name);
			// The comparison trims and lower-cases, so " *MUST* " also counts as required. The
			// error message includes the document's string form.
			if ( value!=null && value.trim().toLowerCase().equals("*must*") ){
				throw new RuntimeException("Field '"+name+"' missing in datastore definition "+document);
			}
			
			result = value;
			
		}
		
		return result;

	}
	
	
	
	/**
	 * input is null only when neither source has the name. Any non-null string, including an empty
	 * default, goes to Value.toBoolean, so an empty default never falls back to defaultValue.
	 */
	private
	boolean toBoolean( String input, boolean defaultValue ){
		
		if ( input==null ){
			return defaultValue;
		}
		
		return Value.toBoolean(input);
		
	}



	public TemplateFactory getTemplateContainer() {

		return null;
		
	}



	@Override
	public boolean getSupportHistory() {

		return toBoolean(get("SupportHistory"),false);
		
	}
	
	
	
	@Override
	public boolean getSupportArchive() {

		return toBoolean(get("SupportArchive"),false);
		
	}
	
	
	
	@Override
	public boolean getSupportCheckStructure(){
		
		return toBoolean(get("SupportCheckStructure"),false);
		
	}
	
	
	
	@Override
	public boolean getMultiClientDatastore(){
		
		// The true fallback here and in getInitClient matters only for validation strings that
		// omit the name; every set defined here gives MultiClient and InitClient explicit values.
		return toBoolean(get("MultiClient"),true);
		
	}
	
	
	
	@Override
	public boolean getInitClient(){
		
		return toBoolean(get("InitClient"),true);
		
	}
	
	
	
	@Override 
	public int getInitOrder(){
		
		// From here on, settings are read with document.has instead of get, so the validation
		// defaults and *must* checks do not apply.
		if ( document.has("InitOrder") ){
			return document.intValue("InitOrder");
		} else {
			return 0;
		}
		
	}
	
	
	
	@Override
	public String getXrefPrefix(){
		
		if ( document.has("XrefPrefix") ){
			return document.stringValue("XrefPrefix");
		} else {
			return "x";
		}
		
	}
	
	
	
	@Override
	public String getSchema(){
		
		if ( document.has("Schema") ){
			return document.stringValue("Schema");
		} else {
			return null;
		}
		
	}
	
	
	
	@Override
	public void setSchema( String schema ){
		
		if ( document.has("Schema") ){
			// Updates the entry in place when it exists and otherwise adds it. Either way the
			// change goes into the Document object passed to the constructor.
			document.set("Schema", schema);
		} else {
			document.addValue("Schema", schema);
		}
		
	}
	
	
	
	@Override
	public boolean getUnicode(){
		
		if ( document.has("Unicode") ){
			return document.booleanValue("Unicode");
		} else {
			return false;
		}
		
	}
	
	
	
	@Override
	public boolean getCreateDescriptiveIndexes(){
		
		if ( document.has("CreateDescriptiveIndexes") ){
			return document.booleanValue("CreateDescriptiveIndexes");
		} else if ( getName().equals("Default") ){
			return true;
		} else {
			return false;
		}
		
	}
	
	
	
	@Override
	public String getMysqlEngine(){
		
		if ( document.has("MysqlEngine") ){
			return document.stringValue("MysqlEngine");
		} else {
			return null; // use default
		}
		
	}
	
	
	
	@Override
	public String getTemplateFactoryName(){
		
		if ( document.has("TemplateFactoryName") ){
			return document.stringValue("TemplateFactoryName");
		} else {
			return null; 
		}
		
	}
	
	
	
	@Override
	public String
	toString(){
		
		// Calls getName and getType, so toString throws for a document that lacks Name or has a
		// Type that forName rejects.
		return "name: "+getName()+", type:"+getType();
		
	}
	

}
