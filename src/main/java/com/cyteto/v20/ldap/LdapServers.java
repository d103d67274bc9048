package com.cyteto.v20.ldap;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured LDAP servers, read from the config documents of type DOCUMENTTYPE
 * (config/LdapServer_&lt;name&gt;.xml), by name.
 *
 */
public class LdapServers {

    public static final String DOCUMENTTYPE = "LdapServer";

    private static Map<String, LdapServerConfig> servers = new HashMap<String, LdapServerConfig>();

    /**
     * Rereads all server configs. A config that cannot be read is logged and left out.
     */
    public static void reload() {
        Map<String, LdapServerConfig> result = new HashMap<String, LdapServerConfig>();
        for( String name : ConfigDatastore.findAll( DOCUMENTTYPE ) ) {
            try {
                LdapServerConfig config =
                        new LdapServerConfig( ConfigDatastore.readConfigDocument( DOCUMENTTYPE, name ) );
                if( config.getName() == null ) {
                    config.setName( name );
                }
                result.put( name, config );
            }
            catch( Exception ex ) {
                BsmLogger.logger.error( "Cannot read LDAP server config '" + name + "'", ex );
            }
        }
        synchronized( LdapServers.class ) {
            servers = result;
        }
    };

    /**
     * The config of the server with the given name, null if there is none.
     */
    public static synchronized LdapServerConfig get( String name ) {
        return name == null ? null : servers.get( name );
    };

};
