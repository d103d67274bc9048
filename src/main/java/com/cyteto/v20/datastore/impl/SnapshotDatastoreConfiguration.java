package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.document.ValueList;

import java.io.Serializable;

/**
 * Mutable settings bean for a datastore. No setter validates its argument, so any String property
 * may be null, and no property depends on another. Fields without an initializer start as null or
 * false.
 */
public class SnapshotDatastoreConfiguration implements DatastoreConfiguration,Serializable {

    /**
     * Kept fixed so stored instances remain readable after fields are added. Deserialization does
     * not run field initializers: a field absent from the stream reads as null, false or 0, not as
     * its declared default. For example, tablePrefix comes back null, not "p".
     */
    private static final long        serialVersionUID = 1L;

    private String name;
    private DatastoreType type;
    private String templateDatastore;
    private String templateDirectory;
    private String ldapConfigPath;
    private String mappingProcessorConfigPath;
    private ValueList replacements;
    private String jdbc;
    /**
     * Leaves every property at its declared default.
     */
    public SnapshotDatastoreConfiguration() {}
    /**
     * Calls the overridable setName during construction.
     */
    public SnapshotDatastoreConfiguration( String name ) {
        setName( name );
    }
    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return the type
     */
    @Override
    public DatastoreType getType() {
        return type;
    }
    /**
     * @param type the type to set
     */
    public void setType(DatastoreType type) {
        this.type = type;
    }
    /**
     * @return the templateDatastore
     */
    @Deprecated
    public String getTemplateDatastore() {
        return templateDatastore;
    }
    /**
     * @param templateDatastore the templateDatastore to set
     */
    @Deprecated
    public void setTemplateDatastore(String templateDatastore) {
        this.templateDatastore = templateDatastore;
    }
    /**
     * @return the templateDirectory
     */
    @Override
    public String getTemplateDirectory() {
        return templateDirectory;
    }
    /**
     * @param templateDirectory the templateDirectory to set
     */
    public void setTemplateDirectory(String templateDirectory) {
        this.templateDirectory = templateDirectory;
    }
    /**
     * @return the ldapConfigPath
     */
    @Override
    public String getLdapConfigPath() {
        return ldapConfigPath;
    }
    /**
     * @param ldapConfigPath the ldapConfigPath to set
     */
    public void setLdapConfigPath(String ldapConfigPath) {
        this.ldapConfigPath = ldapConfigPath;
    }
    /**
     * @return the mappingProcessorConfigPath
     */
    @Override
    public String getMappingProcessorConfigPath() {
        return mappingProcessorConfigPath;
    }
    /**
     * @param mappingProcessorConfigPath the mappingProcessorConfigPath to set
     */
    public void setMappingProcessorConfigPath(String mappingProcessorConfigPath) {
        this.mappingProcessorConfigPath = mappingProcessorConfigPath;
    }
    /**
     * @return the replacements
     */
    @Override
    public ValueList getReplacements() {
        // Returns the stored list itself, so changes made through it affect this configuration.
        return replacements;
    }
    /**
     * @param replacements the replacements to set
     */
    public void setReplacements(ValueList replacements) {
        // Keeps the caller's list without copying it.
        this.replacements = replacements;
    }
    /**
     * @return the jdbc
     */
    @Override
    public String getJDBC() {
        return jdbc;
    }
    /**
     * @param jdbc the jdbc to set
     */
    public void setJDBC(String jdbc) {
        this.jdbc = jdbc;
    }
    private boolean mappingEnabled = false;
    private String path;
    private String stringDelimiter;
    private String itemSeparator;
    /**
     * @return the mappingEnabled
     */
    @Override
    public boolean getMappingEnabled() {
        return mappingEnabled;
    }
    /**
     * @param mappingEnabled the mappingEnabled to set
     */
    public void setMappingEnabled(boolean mappingEnabled) {
        this.mappingEnabled = mappingEnabled;
    }
    /**
     * @return the path
     */
    @Override
    public String getPath() {
        return path;
    }
    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }
    /**
     * @return the stringDelimiter
     */
    @Override
    public String getStringDelimiter() {
        return stringDelimiter;
    }
    /**
     * @param stringDelimiter the stringDelimiter to set
     */
    public void setStringDelimiter(String stringDelimiter) {
        this.stringDelimiter = stringDelimiter;
    }
    /**
     * @return the itemSeparator
     */
    @Override
    public String getItemSeparator() {
        return itemSeparator;
    }
    /**
     * @param itemSeparator the itemSeparator to set
     */
    public void setItemSeparator(String itemSeparator) {
        this.itemSeparator = itemSeparator;
    }
    private boolean headerLine = false;
    /**
     * @return the headerLine
     */
    @Override
    public boolean getHeaderLine() {
        return headerLine;
    }
    /**
     * @param headerLine the headerLine to set
     */
    public void setHeaderLine(boolean headerLine) {
        this.headerLine = headerLine;
    }
    private boolean encoded = false;
    /**
     * @return the encoded
     */
    @Override
    public boolean getEncoded() {
        return encoded;
    }
    /**
     * @param encoded the encoded to set
     */
    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }
    private boolean stringForced = false;
    /**
     * @return the stringForced
     */
    @Override
    public boolean getStringForced() {
        return stringForced;
    }
    /**
     * @param stringForced the stringForced to set
     */
    public void setStringForced(boolean stringForced) {
        this.stringForced = stringForced;
    }
    private boolean encodedHeaderLine = false;
    /**
     * @return the encodedHeaderLine
     */
    @Override
    public boolean getEncodedHeaderLine() {
        return encodedHeaderLine;
    }
    /**
     * @param encodedHeaderLine the encodedHeaderLine to set
     */
    public void setEncodedHeaderLine(boolean encodedHeaderLine) {
        this.encodedHeaderLine = encodedHeaderLine;
    }
    private boolean createMostLikely = false;
    private String classname;
    private String server;
    /**
     * The port is kept as text and is never parsed or range-checked here.
     */
    private String port;
    private String template;
    /**
     * @return the createMostLikely
     */
    @Override
    public boolean getCreateMostLikely() {
        return createMostLikely;
    }
    /**
     * @param createMostLikely the createMostLikely to set
     */
    public void setCreateMostLikely(boolean createMostLikely) {
        this.createMostLikely = createMostLikely;
    }
    /**
     * @return the classname
     */
    @Override
    public String getClassname() {
        return classname;
    }
    /**
     * @param classname the classname to set
     */
    public void setClassname(String classname) {
        this.classname = classname;
    }
    /**
     * @return the server
     */
    @Override
    public String getServer() {
        return server;
    }
    /**
     * @param server the server to set
     */
    public void setServer(String server) {
        this.server = server;
    }
    /**
     * @return the port
     */
    @Override
    public String getPort() {
        return port;
    }
    /**
     * @param port the port to set
     */
    public void setPort(String port) {
        this.port = port;
    }
    /**
     * @return the template
     */
    @Override
    public String getTemplate() {
        return template;
    }
    /**
     * @param template the template to set
     */
    public void setTemplate(String template) {
        this.template = template;
    }
    private boolean useCache = false;
    /**
     * @return the useCache
     */
    @Override
    public boolean getUseCache() {
        return useCache;
    }
    /**
     * @param useCache the useCache to set
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
    /**
     * Defaults to "p". The multi-client counterpart below defaults to "m", and columnPrefix has no
     * default, starting as null.
     */
    private String tablePrefix = "p";
    /**
     * @return the tablePrefix
     */
    @Override
    public String getTablePrefix() {
        return tablePrefix;
    }
    /**
     * @param tablePrefix the tablePrefix to set
     */
    public void setTablePrefix(String tablePrefix) {
        this.tablePrefix = tablePrefix;
    }
    private String multiClientTablePrefix = "m";
    private String columnPrefix;
    /**
     * @return the multiClientTablePrefix
     */
    @Override
    public String getMultiClientTablePrefix() {
        return multiClientTablePrefix;
    }
    /**
     * @param multiClientTablePrefix the multiClientTablePrefix to set
     */
    public void setMultiClientTablePrefix(String multiClientTablePrefix) {
        this.multiClientTablePrefix = multiClientTablePrefix;
    }
    /**
     * @return the columnPrefix
     */
    @Override
    public String getColumnPrefix() {
        return columnPrefix;
    }
    /**
     * @param columnPrefix the columnPrefix to set
     */
    public void setColumnPrefix(String columnPrefix) {
        this.columnPrefix = columnPrefix;
    }
    /**
     * Defaults to "sys". The multi-client counterpart below defaults to "mcl".
     */
    private String systemPrefix = "sys";
    /**
     * @return the systemPrefix
     */
    @Override
    public String getSystemPrefix() {
        return systemPrefix;
    }
    /**
     * @param systemPrefix the systemPrefix to set
     */
    public void setSystemPrefix(String systemPrefix) {
        this.systemPrefix = systemPrefix;
    }
    private String multiClientSystemPrefix = "mcl";
    /**
     * @return the multiClientSystemPrefix
     */
    @Override
    public String getMultiClientSystemPrefix() {
        return multiClientSystemPrefix;
    }
    /**
     * @param multiClientSystemPrefix the multiClientSystemPrefix to set
     */
    public void setMultiClientSystemPrefix(String multiClientSystemPrefix) {
        this.multiClientSystemPrefix = multiClientSystemPrefix;
    }
    /**
     * fullFeatured starts true. autoFillDatastore, filenameSuffix, header, tail, mask and
     * intermediate all start as null.
     */
    private boolean fullFeatured = true;
    private String autoFillDatastore;
    private String filenameSuffix;
    private String  header;
    private String  tail;
    private String  mask;
    private String  intermediate;
    /**
     * @return the fullFeatured
     */
    @Override
    public boolean getFullFeatured() {
        return fullFeatured;
    }
    /**
     * @param fullFeatured the fullFeatured to set
     */
    public void setFullFeatured(boolean fullFeatured) {
        this.fullFeatured = fullFeatured;
    }
    /**
     * @return the autoFillDatastore
     */
    @Override
    public String getAutoFillDatastore() {
        return autoFillDatastore;
    }
    /**
     * @param autoFillDatastore the autoFillDatastore to set
     */
    public void setAutoFillDatastore(String autoFillDatastore) {
        this.autoFillDatastore = autoFillDatastore;
    }
    /**
     * @return the filenameSuffix
     */
    @Override
    public String getFilenameSuffix() {
        return filenameSuffix;
    }
    /**
     * @param filenameSuffix the filenameSuffix to set
     */
    public void setFilenameSuffix(String filenameSuffix) {
        this.filenameSuffix = filenameSuffix;
    }
    /**
     * @return the header
     */
    @Override
    public String getHeader() {
        return header;
    }
    /**
     * @param header the header to set
     */
    public void setHeader(String header) {
        this.header = header;
    }
    /**
     * @return the tail
     */
    @Override
    public String getTail() {
        return tail;
    }
    /**
     * @param tail the tail to set
     */
    public void setTail(String tail) {
        this.tail = tail;
    }
    /**
     * @return the mask
     */
    @Override
    public String getMask() {
        return mask;
    }
    /**
     * @param mask the mask to set
     */
    public void setMask(String mask) {
        this.mask = mask;
    }
    /**
     * @return the intermediate
     */
    @Override
    public String getIntermediate() {
        return intermediate;
    }
    /**
     * @param intermediate the intermediate to set
     */
    public void setIntermediate(String intermediate) {
        this.intermediate = intermediate;
    }
    private boolean useLines = false;
    private String externalDatastoreName;
    /**
     * @return the useLines
     */
    @Override
    public boolean getUseLines() {
        return useLines;
    }
    /**
     * @param useLines the useLines to set
     */
    public void setUseLines(boolean useLines) {
        this.useLines = useLines;
    }
    /**
     * @return the externalDatastoreName
     */
    @Override
    public String getExternalDatastoreName() {
        return externalDatastoreName;
    }
    /**
     * @param externalDatastoreName the externalDatastoreName to set
     */
    public void setExternalDatastoreName(String externalDatastoreName) {
        this.externalDatastoreName = externalDatastoreName;
    }
    private String documentActions;
    /**
     * @return the documentActions
     */
    @Override
    public String getDocumentActions() {
        return documentActions;
    }
    /**
     * @param documentActions the documentActions to set
     */
    public void setDocumentActions(String documentActions) {
        this.documentActions = documentActions;
    }
    /**
     * Starts true, unlike history, archive and structure checking, which all start false.
     */
    private boolean supportCompoundDocuments = true;
    /**
     * @return the supportCompoundDocuments
     */
    @Override
    public boolean getSupportCompoundDocuments() {
        return supportCompoundDocuments;
    }
    /**
     * @param supportCompoundDocuments the supportCompoundDocuments to set
     */
    public void setSupportCompoundDocuments(boolean supportCompoundDocuments) {
        this.supportCompoundDocuments = supportCompoundDocuments;
    }
    private boolean supportHistory = false;
    /**
     * @return the supportHistory
     */
    @Override
    public boolean getSupportHistory() {
        return supportHistory;
    }
    /**
     * @param supportHistory the supportHistory to set
     */
    public void setSupportHistory(boolean supportHistory) {
        this.supportHistory = supportHistory;
    }
    private boolean supportArchive = false;
    /**
     * @return the supportArchive
     */
    @Override
    public boolean getSupportArchive() {
        return supportArchive;
    }
    /**
     * @param supportArchive the supportArchive to set
     */
    public void setSupportArchive(boolean supportArchive) {
        this.supportArchive = supportArchive;
    }
    private boolean supportCheckStructure = false;
    /**
     * @return the supportCheckStructure
     */
    @Override
    public boolean getSupportCheckStructure() {
        return supportCheckStructure;
    }
    /**
     * @param supportCheckStructure the supportCheckStructure to set
     */
    public void setSupportCheckStructure(boolean supportCheckStructure) {
        this.supportCheckStructure = supportCheckStructure;
    }
    /**
     * Multi-client use and client initialisation both start enabled.
     */
    private boolean multiClientDatastore = true;
    /**
     * @return the multiClientDatastore
     */
    @Override
    public boolean getMultiClientDatastore() {
        return multiClientDatastore;
    }
    /**
     * @param multiClientDatastore the multiClientDatastore to set
     */
    public void setMultiClientDatastore(boolean multiClientDatastore) {
        this.multiClientDatastore = multiClientDatastore;
    }
    private boolean initClient = true;
    /**
     * @return the initClient
     */
    @Override
    public boolean getInitClient() {
        return initClient;
    }
    /**
     * @param initClient the initClient to set
     */
    public void setInitClient(boolean initClient) {
        this.initClient = initClient;
    }
    /**
     * initOrder starts at 0, and no range is enforced, so negative values are kept as given.
     * xrefPrefix defaults to "x".
     */
    private int initOrder = 0;
    private String xrefPrefix = "x";

    @Override
    public int getInitOrder() {
        return initOrder;
    }
    public void setInitOrder(int initOrder) {
        this.initOrder = initOrder;
    }
    @Override
    public String getXrefPrefix() {
        return xrefPrefix;
    }
    public void setXrefPrefix(String xrefPrefix) {
        this.xrefPrefix = xrefPrefix;
    }
    private String schema;

    @Override
    public String getSchema() {
        return schema;
    }

    /**
     * Unlike the other setters, this one is declared by DatastoreConfiguration, so schema can be
     * changed through the interface.
     */
    @Override
    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public String toString() {
        // Only name and type are shown, e.g. "name: main, type:null" when no type has been set.
        return "name: " + getName() + ", type:" + getType();
    }
    private boolean unicode = false;

    @Override
    public boolean getUnicode() {
        return unicode;
    }
    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }
    private boolean createDescriptiveIndexes = false;
    /**
     * Both start as null; there is no default.
     */
    private String mysqlEngine;
    private String templateFactoryName;

    @Override
    public boolean getCreateDescriptiveIndexes() {
        return createDescriptiveIndexes;
    }
    public void setCreateDescriptiveIndexes(boolean createDescriptiveIndexes) {
        this.createDescriptiveIndexes = createDescriptiveIndexes;
    }
    @Override
    public String getMysqlEngine() {
        return mysqlEngine;
    }
    public void setMysqlEngine(String mysqlEngine) {
        this.mysqlEngine = mysqlEngine;
    }

    @Override
    public String getTemplateFactoryName() {
        return templateFactoryName;
    }

    public void setTemplateFactoryName(String templateFactoryName) {
        this.templateFactoryName = templateFactoryName;
    }
}
