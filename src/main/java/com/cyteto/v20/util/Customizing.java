package com.cyteto.v20.util;

import com.cyteto.v20.BSM;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

/**
 * Convenience class to get customizing configured for a 
 * per-application basis.
 */
public class Customizing extends Properties
{
    
    private static final String PROPERTIES_FILE_PATH = "config/customizing.properties";

    private boolean isInitialized;
    
    
    private Customizing() {}
    
    
    private static final class Holder
    {
        private static final Customizing INSTANCE = new Customizing();
    }
    
    
    /**
     * Gets the singular instance of customizing.
     * 
     * @return Singular instance. Cannot be null.
     */
    public static Customizing getInstance() 
    {
        Customizing instance = Holder.INSTANCE;
        
        if(!instance.isInitialized) {
            instance.isInitialized = true;
            File customizingFile = new File( PROPERTIES_FILE_PATH );
            if(customizingFile.exists()) {
                try ( FileReader in = new FileReader( customizingFile ) ) {
                    instance.load(in);
                }
                catch(Exception ex) {
                    String message = String.format( "Could not load %s.", PROPERTIES_FILE_PATH );
                    BSM.getLogger().log(message, ex);
                }
            }
        }
        
        return instance;
    }

    
    /**
     * Parses and gets a boolean property value for the given key. If there is
     * no such property, false is returned. If there are several parameters for
     * that key, the first one is used.
     * 
     * @param key The key to the value.
     * @return The value. Can only be true or false. Cannot be null.
     */
    public boolean getBoolean(String key)
    {
        return StringUtils.toBoolean(getProperty(key));
    }
    
    
    /**
     * Parses and gets a boolean property value for the given key. If there is
     * no such property, the defaultValue is returned. If there are several 
     * parameters for that key, the first one is used.
     * 
     * @param key The key to the value.
     * @param defaultValue If there is no such key, this value will be returned.
     * @return The value. Can only be true or false.
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        return StringUtils.toBoolean(this.getProperty(key, defaultValue ? "true" : "false"));
    }
    
    
    /**
     * Gets, if the property for the given key is defined with a true boolean
     * parameter. If the property does not exist, false is returned. If there
     * are several parameters for that key, the first one is used.
     * 
     * @param key The key to search for. Should not start with "bsm." .
     * @return True, if this is enabled, false otherwise.
     */
    public static boolean isEnabled(String key)
    {
        return Customizing.getInstance().getBoolean(key);
    }

    
    /**
     * Gets, if the property for the given key is defined with a true boolean
     * parameter. If the property does not exist, the defaultValue is returned.
     * If there are several parameters for that key, the first one is used.
     * 
     * @param key The key to search for. Should not start with "bsm." .
     * @param defaultValue If no config is found for that key, this value will be returned.
     * @return True, if this is enabled, false otherwise.
     */
    public static boolean isEnabled(String key, boolean defaultValue)
    {
        return Customizing.getInstance().getBoolean(key, defaultValue);
    }
    
    
    @Override
    public synchronized void clear() {
        super.clear();
        this.isInitialized = false;
    }
    
}
