package com.cyteto.v20.saml;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.application.impl.DefaultSystemConfig;

public class SamlModule extends SimpleModule {

    public static final String MODULE_NAME = "Saml";

    private static final String POSTFIX_URL_REGEX = "(/start)?/*$"; // removes a trailing "/start" and trailing slashes from the application URL
    
    /**
     * Create a new SAML module.
     * 
     * @param application Application the module belongs to.
     * @param config Configuration of the module.
     */
    public SamlModule( Application application, DocumentBasedSamlConfig config ) {
        
        super( application, config );
        
    }

    public static boolean isAvailable() {
        Server server = Server.getServer();
        return server.hasModule( MODULE_NAME );
    }

    public static String createServerAddress() {
        SystemConfig systemConfig = DefaultSystemConfig.getInstance();
        String url = systemConfig.getApplicationURL();
        return url.replaceAll( POSTFIX_URL_REGEX, "" );
    }

    public static boolean shouldGenerateCertificate() {
        Server server = Server.getServer();
        SamlModule module = (SamlModule) server.getModule( MODULE_NAME );
        return ( (DocumentBasedSamlConfig) module.config ).shouldGenerateCertificate();
    }
    
}
