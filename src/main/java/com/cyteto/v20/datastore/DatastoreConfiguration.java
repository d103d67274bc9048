/*
 * Read access to the settings of one datastore: its name and type, connection and file details,
 * table, column and system prefixes, and feature flags, with DEFAULT_ constants for many of the
 * flags and prefixes. Apart from setSchema, the interface only reads values.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.ValueList;

public interface
DatastoreConfiguration {

    /**
     * Default values that implementations may fall back to when a setting is not given; the
     * single-client and multi-client prefixes are kept as separate pairs.
     */
    public final static boolean DEFAULT_MAPPING_ENABLED = false;
    public final static boolean DEFAULT_HEADER_LINE = false;
    public final static boolean DEFAULT_ENCODED = false;
    public final static boolean DEFAULT_ENCODED_HEADER_LINE = false;
    public final static boolean DEFAULT_STRING_FORCED = false;
    public final static boolean DEFAULT_CREATE_MOST_LIKELY = false;
    public final static boolean DEFAULT_USE_CACHE = false;
    public final static boolean DEFAULT_FULL_FEATURED = true;
    public final static boolean DEFAULT_USE_LINES = false;
    public final static boolean DEFAULT_TABLE_NAMES_LOWER_CASE = true;
    public final static boolean DEFAULT_SUPPORT_COMPOUND_DOCUMENTS = true;
    public final static boolean DEFAULT_SUPPORT_HISTORY = false;
    public final static boolean DEFAULT_SUPPORT_ARCHIVE = false;
    public final static boolean DEFAULT_SUPPORT_CHECK_STUCTURE = false;
    public final static String
        DEFAULT_SINGLE_CLIENT_SYSTEM_PREFIX = "sys",
        DEFAULT_MULTI_CLIENT_SYSTEM_PREFIX = "mcl",
        DEFAULT_SINGLE_CLIENT_TABLE_PREFIX = "p",
        DEFAULT_MULTI_CLIENT_TABLE_PREFIX = "m";

    public final static boolean
        DEFAULT_MULTI_CLIENT_DATASTORE = true,
        DEFAULT_INIT_CLIENT = true;

    public final static int
        DEFAULT_INIT_ORDER = 0;

    public final static String
        DEFAULT_XREF_PREFIX = "x";


    /**
     * Key under which DatastoreConfigs stores this configuration and by which DatastoreContainer
     * creates and looks up the matching datastore.
     */
    public String getName();


    public String getTemplateFactoryName();


    /**
     * Template configurations derived by DatastoreConfigs report XML here.
     */
    public DatastoreType getType();


    /**
     * Read by DatastoreConfigs on reload; a value that resolves to an existing directory produces
     * an extra "<name> Templates" configuration.
     */
    public String getTemplateDirectory();


    public String getLdapConfigPath();


    public String getMappingProcessorConfigPath();


    public ValueList getReplacements();


    public String getJDBC();


    public boolean getMappingEnabled();


    /**
     * For derived template configurations this holds the template directory exactly as this
     * configuration returns it, unresolved.
     */
    public String getPath();


    public String getStringDelimiter();


    public String getItemSeparator();


    public boolean getHeaderLine();


    public boolean getEncoded();


    public boolean getStringForced();


    public boolean getEncodedHeaderLine();


    public boolean getCreateMostLikely();


    public String getClassname();


    public String getServer();


    public String getPort();


    public String getTemplate();


    public boolean getUseCache();


    public String getTablePrefix();


    public String getMultiClientTablePrefix();


    public String getColumnPrefix();


    public String getSystemPrefix();


    public String getMultiClientSystemPrefix();


    public boolean getFullFeatured();


    public String getAutoFillDatastore();


    public String getFilenameSuffix();


    public String getHeader();


    public String getTail();


    public String getMask();


    public String getIntermediate();


    public boolean getUseLines();


    public String getExternalDatastoreName();


    public String getDocumentActions();


    public boolean getSupportCompoundDocuments();


    public boolean getSupportHistory();


    public boolean getSupportArchive();


    public boolean getSupportCheckStructure();


    public boolean getMultiClientDatastore();


    /**
     * Derived template configurations return false here.
     */
    public boolean getInitClient();


    public int getInitOrder();


    public String getXrefPrefix();


    public String getSchema();


    /**
     * The one mutator in the interface, so a configuration's schema can change after the
     * configuration has been registered.
     */
    public void setSchema( String schema );


    public boolean getUnicode();


    public boolean getCreateDescriptiveIndexes();


    public String getMysqlEngine();

}
