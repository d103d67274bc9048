package com.cyteto.v20.scripting;

import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.lang.reflect.Constructor;

/**
 *
 * Utility functions and definitions for scripting.
 *
 */
public class ScriptUtils {


    /**
     *
     * Gets the standard constructor available in all scripts:
     * <pre>
     * public ClassName( ContextParameters params ) 
     * </pre>
     *
     * @param scriptClass Class implementing a potential script.
     *
     * @return Standard script constructor or null when implementation
     *      does not support the standard script constructor.
     */
    public static Constructor<?> getStandardConstructor( Class<?> scriptClass ) {
        // Only a public constructor taking exactly ContextParameters counts. A missing constructor
        // and a refused reflective lookup both yield null, so callers test for null instead of
        // catching.
        try {
            return scriptClass.getConstructor( ContextParameters.class );
        }
        catch( NoSuchMethodException ex ) {
            return null;
        }
        catch( SecurityException ex ) {
            return null;
        }
    }

}
