/*
 * Keeps an in-memory list of user-preference reset keys, each a Date and StateId read from
 * documents whose links are given in system properties. The shared instance loads at class
 * initialization and registers with ReloadManager, whose reload call clears and refills the same
 * list.
 */
package com.cyteto.v20.userpref.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.util.ArrayList;
import java.util.List;

public class UserPrefDeletionCache implements ReloadHook {
    
    
    private List<UserPrefDeletionKey> cache = 
        new ArrayList<UserPrefDeletionKey>();
    
    private static UserPrefDeletionCache instance =
        new UserPrefDeletionCache();
    
    
    /**
     * Each construction registers one more reload hook and loads its own copy of the list.
     */
    public UserPrefDeletionCache() {
        
        ReloadManager.register( this );
        
        load( 0, new ComponentApplication( "0" ) );
        
    }
    
    
    
    /**
     * Reads ResetUserPrefs.0, .1, ... in turn and stops at the first missing property. A link that
     * fails to parse or load also ends the chain silently, so later counters are never read.
     */
    private void load( int counter, Application app ) {
        
        // use the system properties for that ...
        
        String current = System.getProperty( "ResetUserPrefs." + counter );
        
        if (current != null) {
            
            try {

                Document document = app.load( DocumentLink.parse( current ) );

                cache.add(
                        new UserPrefDeletionKey(
                                document.longValue( "Date" ),
                                document.stringValue( "StateId" )
                        )
                );
                
                load( counter+1, app );

            } catch (Exception ex) {
                // the id is wrong - ignore
            }
            
        }
        
    }
    
    
    
    /**
     * Returns the live list, which reload clears and refills in place.
     */
    public List<UserPrefDeletionKey> get() {
        return cache;
    }

    
    
    @Override
    public String getUniqueId() {
        return UserPrefDeletionCache.class.getSimpleName();
    }

    
    
    @Override
    public int compareTo( ReloadHook other ) {
        return Integer.MAX_VALUE; // always sorts last in the hook list
    }

    
    
    @Override
    public void reload() {
        cache.clear();
        load( 0, new ComponentApplication( "0" ) );
    }
    
    public static UserPrefDeletionCache getInstance() {
        return instance;
    }
    
    
    @Override
    public String toString() {
        return cache.toString();
    }

}
