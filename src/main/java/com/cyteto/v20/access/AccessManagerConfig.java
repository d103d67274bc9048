/*
 * Holds the access configuration for one application. It is built from a config document whose
 * fields become dynamic bean properties that the getters read back by name. The AccessRightsConfig
 * documents linked from it are kept in a map keyed by datastore and template. getInstance caches
 * the built object in the application's data under the class name, and first creates and saves a
 * config document named Default in the Clients datastore when ClientsDatastore returns none.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.bean.DocumentBean;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.LazyDynaBean;

/**
 * 
 * Access manager configuration
 * <p>
 * This class provides default values for new documents 
 * 
 *
 */
public class AccessManagerConfig extends LazyDynaBean {
    
    
    private static final long                   serialVersionUID = 1L;
    
    
    /**
     * Keyed by AccessRightsConfig.getKey(); the lookups below build the key as datastoreName + "."
     * + templateName, so the two must agree.
     */
    private Map<String,AccessRightsConfig>      accessRightConfigs = new HashMap<>();
    
    
    public AccessManagerConfig() {
    }
    
    
    public AccessManagerConfig( Document configDocument ) {

        Application
                application = configDocument.getApplication();

        DocumentBean
                documentBean = new DocumentBean( configDocument, null );

        try {
            // LazyDynaBean adds each property as it is set, so after this copy the getters find
            // values under the property names DocumentBean exposes; any copy failure aborts
            // construction as a RuntimeException.
            BeanUtils.copyProperties( this, documentBean );
        } catch ( Exception ex ) {
            throw new RuntimeException( ex );
        }
        
        for ( Value value: configDocument.collectionValue( "AccessRightsConfigs" ) ) {
            
            // A link that fails to load or convert is skipped silently, so one broken
            // AccessRightsConfig does not stop the others from being registered.
            try {
                
                Document
                        document = application.load( value.documentLinkValue() );
                
                AccessRightsConfig
                        config = new AccessRightsConfig( document );
                
                this.accessRightConfigs.put( config.getKey(), config );
            } catch ( Exception ex ) {
                // ignore
            }
            
        }

    }
    
    
    
    public String getAdminUser() {
       return (String)get( "adminUser" );
    }
    
    
    
    public String getAdminGroup() {
        return (String)get( "adminGroup" );
    }
    
    
    
    public String getAbstractUser() {
        return (String)get( "abstractUser" );
    }

    
    
    public String getDefaultOwner() {
        return (String)get( "defaultOwner" );
    }
    
    
    
    public String getDefaultRelatives() {
        return (String)get("defaultRelatives");
    }
    


    public String getDefaultFriends() {
        return (String)get("defaultFriends");
    }
    
    
    
    public String getProjectManagerGroup() {
        return (String)get("projectManagerGroup");
    }
    
    
    
    public String getUnitManagerGroup() {
        return (String)get("unitManagerGroup");
    }
    
    
    
    public boolean getEnableFlyerInResctrictedBillingDocuments() {
        
        Boolean
                value = (Boolean)get("enableFlyerInResctrictedBillingDocuments");
        
        // A property that was never set reads as null here and is treated as false.
        return value != null && value;
    }
    
    
    
    /**
     * 
     * Get invoice restriction datetime
     * 
     * @return        may be <code>null</code>
     * 
     */
    public DateTime getInvoiceRestrictionDate() {
        
        PureDate
                date = (PureDate)get( "invoiceRestrictionDate" );
        
        return date != null ? date.getDateTime() : null;
    }
    
    
    
    public CreateAccessRights getCreateAccessRights(
        String datastoreName, String templateName
    ) {
        
        CreateAccessRights
                car = null;
        
        // For datastore "Clients" and template "Person" the property looked up is
        // "clients_Person_CreateAccessRights"; only the first character is lowercased.
        String
                fieldName = J.uncapital( datastoreName + "_" + templateName + "_CreateAccessRights" );
        
        String
                rights = (String)this.get( fieldName );
        
        // A property on the config document takes precedence over the linked AccessRightsConfig;
        // if it is present but fails to parse, the result is null and the linked config is not
        // consulted.
        if ( rights != null ) {
            
            try {
                car = new CreateAccessRights( rights );
            } catch ( ParseException ex ) {
                // ignore
            }
            
        } else {
        
            AccessRightsConfig
                    config = this.accessRightConfigs.get( datastoreName + "." + templateName );
            
            if ( config != null ) {
                car = config.getCreateAccessRights();
            }
            
        }
        
        return car;
    }
    
    
    
    public GeneralAccessRights getGeneralAccessRights(
        String datastoreName, String templateName
    ) {
        
        GeneralAccessRights
                gar = null;
        
        // Unlike create rights, general rights come only from the linked AccessRightsConfig
        // documents, and a missing key gives null.
        AccessRightsConfig
                config = this.accessRightConfigs.get( datastoreName + "." + templateName );
        
        if ( config != null ) {
            gar = config.getGeneralAccessRights();
        }
        
        return gar;
    }
    


    public void registerInstance( Application application ) {        
        application.putData( AccessManagerConfig.class.getName(), this );
    }
    
    
    
    public static AccessManagerConfig getInstance( Application application ) {
        
        AccessManagerConfig
                config = (AccessManagerConfig)application.getData( AccessManagerConfig.class.getName() );
        
        // While Server.isTableCheck() is true, nothing is built or cached and callers may receive
        // null; otherwise the first call per application loads or creates the config, and later
        // calls return the cached object.
        if ( config == null && !Server.isTableCheck() ) {
            
            ClientsDatastore
                    clientsDatastore = ClientsDatastore.getInstance( application );
            
            Document
                    configDocument = clientsDatastore.getConfigDocument("AccessManagerConfig", "Default");
            
            if ( configDocument == null ) {
                
                configDocument = application.create( "Clients", "AccessManagerConfig" );
                configDocument.set( "Name", "Default" );
                
                try {
                    // A failed save is only logged, and the unsaved document is still used to
                    // build the configuration.
                    configDocument.save( true );
                } catch ( Exception ex ) {
                    BsmLogger.log( ex );
                }
                
            }
            
            config = new AccessManagerConfig( configDocument );
            config.registerInstance( application );
        }
        
        return config;
    }
    
    
    
    public static AccessManagerConfig getInstance( Application application, boolean reload ) {

        // Dropping the cached entry forces getInstance to rebuild the configuration from the
        // config document on this call.
        application.removeData( AccessManagerConfig.class.getName() );
        
        return getInstance( application );
    }
    
    
}
